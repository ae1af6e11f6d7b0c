package com.ixvovio.export;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.ixvovio.sounds.SampleRate;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.util.List;

/**
 * Base of the per-format export fragments: the fragment shows the format's options inside the
 * Save As dialog and starts the encoding task.
 */
public abstract class ExportFragment extends Fragment {
    protected SaveEndedListener saveEndedListener;

    public void setSaveEndedListener(SaveEndedListener listener) {
        saveEndedListener = listener;
    }

    public abstract boolean checkChannels(int channels);

    public abstract boolean checkSampleRate(int sampleRate);

    /**
     * Encodes the sound, or with saveSelectionOnly only frames startFrame to endFrame, into
     * outFile. The fragment need not be shown.
     */
    public abstract void execute(Activity activity, SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean saveSelectionOnly);

    public abstract int getMaxChannels();

    public abstract String[] getSupportedExtensions();

    public abstract int[] getValidSampleRates();

    /**
     * Reads the options from the fragment's views and keeps them in the preferences.
     */
    public abstract void saveDataFromWindow(Activity activity);

    protected static int[] convertIntegers(List<Integer> integers) {
        return SampleRate.convertIntegers(integers);
    }
}
