/*
 * Holds the Vorbis quality setting, shows it on a seekbar labelled 0 to 10, and starts a
 * VorbisEncodeTask with it. newInstance loads the last quality from the default SharedPreferences
 * into the arguments, and onCreate moves it, or the saved state, into mQuality. onCreateView
 * pushes it to the seekbar, and saveDataFromWindow reads the seekbar back and persists it. The
 * channel and sample-rate checks test ranges rather than fixed lists.
 */
package com.ixvovio.export.vorbis;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvovio.R;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SampleRate;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.SeekbarWithIntervals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VorbisExportFragment extends ExportFragment {
    private int mQuality;
    private SeekbarWithIntervals sbVorbisLevel;

    /**
     * Create factory for Vorbis Export Fragment
     *
     * @return new factory
     */
    public static IExportFactory getFactory() {
        return new IExportFactory() {
            @Override
            public ExportFragment create(Activity activity) {
                return VorbisExportFragment.newInstance(activity);
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[]{"ogg"};
            }
        };
    }

    /**
     * Create intervals for range
     *
     * @return labels of quality levels 0 - 10
     */
    private List<String> getIntervals() {
        // Eleven labels, "0" through "10", one for each quality level.
        ArrayList<String> intervals = new ArrayList<>();

        for (int i = 0; i < 11; i++)
            intervals.add(Integer.toString(i));

        return intervals;
    }

    /**
     * Create new instance of VorbisExportFragment
     *
     * @param activity parent activity
     * @return new VorbisExportFragment
     */
    public static VorbisExportFragment newInstance(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Quality 5 is used until a value has been saved.
        int quality = prefs.getInt("ExportVorbisQuality", 5);

        VorbisExportFragment fragment = new VorbisExportFragment();
        Bundle args = new Bundle();
        args.putInt("mQuality", quality);
        fragment.setArguments(args);

        return fragment;
    }

    // ====================================================================
    // Interface for ExportFragment
    // ====================================================================

    @Override
    public boolean checkChannels(int channels) {
        // Accepts any value below 255, the same ceiling that getMaxChannels reports as 254.
        return channels < 255;
    }

    @Override
    public boolean checkSampleRate(int sampleRate) {
        // Both bounds are inclusive, so 8000 and 192000 pass. getValidSampleRates applies the same
        // test.
        return 8000 <= sampleRate && sampleRate <= 192000;
    }

    @Override
    public void execute(Activity activity, SoundFile sourceSoundFile, File targetFile, int beginSelection, int endSelection, boolean saveSelectionOnly) {
        VorbisEncodeTask task;

        task = new VorbisEncodeTask(activity, sourceSoundFile, targetFile,
                mQuality, beginSelection, endSelection, saveSelectionOnly);

        task.setSaveEndedListener(saveEndedListener);
        // This returns once the task has started; the end of the save is reported through the
        // inherited saveEndedListener.
        task.execute();
    }

    @Override
    public int getMaxChannels() {
        return 254;
    }

    @Override
    public String[] getSupportedExtensions() {
        return new String[]{"ogg"};
    }

    @Override
    public int[] getValidSampleRates() {
        // Filters the shared SampleRate table with the same bounds checkSampleRate uses, so the
        // two agree; an entry of 6000, for instance, would be dropped. The inherited
        // convertIntegers turns the list into an int array.
        ArrayList<Integer> validSampleRates = new ArrayList<>();

        for (int i = 0; i < SampleRate.validSampleRates.length; i++) {
            int sr = SampleRate.validSampleRates[i];
            if (8000 <= sr && sr <= 192000)
                validSampleRates.add(sr);
        }

        return convertIntegers(validSampleRates);
    }

    // ====================================================================
    // Events for ExportFragment
    // ====================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments. With neither, mQuality stays 0.
        if (savedInstanceState != null) {
            mQuality = savedInstanceState.getInt("mQuality");
        } else {
            if (getArguments() != null) {
                mQuality = getArguments().getInt("mQuality");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vorbis_export_fragment, null);
        sbVorbisLevel = rootView.findViewById(R.id.sbExportVorbis_Quality);

        List<String> intervals = getIntervals();
        sbVorbisLevel.setIntervals(intervals);

        // update layout data
        transferDataToWindow();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mQuality", mQuality);
    }

    @Override
    public void saveDataFromWindow(Activity activity) {
        // The seekbar's progress is taken directly as the quality level. Like
        // transferDataToWindow, this needs the view built in onCreateView.
        mQuality = sbVorbisLevel.getProgress();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ExportVorbisQuality", mQuality);
        editor.apply();
    }

    /**
     * Uses sbVorbisLevel, so it works only after onCreateView has assigned it.
     */
    public void transferDataToWindow() {
        sbVorbisLevel.setProgress(mQuality);
    }
}
