/*
 * Supplies the WAV exporter to ExportFactory through an anonymous IExportFactory whose create
 * builds a new fragment and whose only extension is "wav". The fragment accepts every channel
 * count and sample rate. On execute it passes the range and the stored listener to a WavEncodeTask
 * and starts it.
 */
package com.ixvovio.export.wav;

import android.app.Activity;

import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SampleRate;
import com.ixvovio.sounds.SoundFile;

import java.io.File;

/**
 * WAV export: no options, so the fragment has no view. Any channel count and sample rate is
 * written as it is.
 */
public class WavExportFragment extends ExportFragment {

    public static IExportFactory getFactory() {
        return new IExportFactory() {
            @Override
            public ExportFragment create(Activity activity) {
                return new WavExportFragment();
            }

            @Override
            public String[] getSupportedExtensions() {
                // ExportFactory matches file names against this list, not the fragment's, so the
                // two lists must stay the same.
                return new String[]{"wav"};
            }
        };
    }

    @Override
    public boolean checkChannels(int channels) {
        return true;
    }

    @Override
    public boolean checkSampleRate(int sampleRate) {
        return true;
    }

    @Override
    public void execute(Activity activity, SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean saveSelectionOnly) {
        WavEncodeTask wavEncodeTask = new WavEncodeTask(activity, soundFile, outFile, startFrame, endFrame, saveSelectionOnly);
        // The listener is attached before the task starts; it is whatever setSaveEndedListener
        // stored, null if it was never called.
        wavEncodeTask.setSaveEndedListener(saveEndedListener);
        wavEncodeTask.execute();
    }

    /**
     * The channel count field of a WAV header is 16 bits wide.
     */
    @Override
    public int getMaxChannels() {
        return 65535;
    }

    @Override
    public String[] getSupportedExtensions() {
        return new String[]{"wav"};
    }

    @Override
    public int[] getValidSampleRates() {
        return SampleRate.validSampleRates;
    }

    /**
     * There are no options, so there is nothing to read or keep.
     */
    @Override
    public void saveDataFromWindow(Activity activity) {
    }
}
