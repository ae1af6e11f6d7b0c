/*
 * Provides the AAC export options panel: a single quality slider backed by mQuality. The value is
 * seeded from the shared preference ExportAacQuality (default 5), carried through fragment
 * arguments or saved state, shown by transferDataToWindow, and written back to preferences by
 * saveDataFromWindow. execute starts an AacEncodeTask in quality mode with the current value and
 * hands it the inherited saveEndedListener. The channel and sample-rate checks accept every value.
 */
package com.ixvovio.export.aac;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvovio.R;
import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.SeekbarWithMinMaxText;

import java.io.File;

public class AacExportFragment extends ExportFragment {
    private int mQuality;
    private SeekbarWithMinMaxText sbAacQuality;

    /**
     * The factory reports the aac extension without creating a fragment, so callers can match a
     * file type before building the panel.
     */
    public static IExportFactory getFactory() {
        return new IExportFactory() {
            @Override
            public ExportFragment create(Activity a) {
                return AacExportFragment.newInstance(a);
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[]{"aac"};
            }
        };
    }

    public AacExportFragment() {
    }

    public static AacExportFragment newInstance(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int qaulity = prefs.getInt("ExportAacQuality", 5);

        final AacExportFragment f = new AacExportFragment();
        // Supply quality input as an argument.
        final Bundle args = new Bundle();
        // The preference value travels as an argument so that onCreate can read it after the
        // framework instantiates the fragment.
        args.putInt("mQuality", qaulity);
        f.setArguments(args);
        return f;
    }

    @Override
    public boolean checkChannels(int mChannels) {
        return true;
    }

    @Override
    public boolean checkSampleRate(int sampleRate) {
        return true;
    }

    @Override
    public void execute(Activity activity, SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean saveSelectionOnly) {
        // The true flag makes AacEncodeTask pass mQuality to the encoder, so the bitrate of 0 is
        // not used.
        EncodeTask aacEncodeTask = new AacEncodeTask(activity, soundFile, outFile, mQuality, true, 0, startFrame, endFrame, saveSelectionOnly);
        aacEncodeTask.setSaveEndedListener(saveEndedListener);
        aacEncodeTask.execute();

    }

    @Override
    public int getMaxChannels() {
        return 0;
    }

    @Override
    public String[] getSupportedExtensions() {
        return new String[]{"aac"};
    }

    @Override
    public int[] getValidSampleRates() {
        return new int[0];
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over arguments, so a value changed on the slider survives
        // recreation.
        if (savedInstanceState != null)
            mQuality = savedInstanceState.getInt("mQuality");
        else if (getArguments() != null)
            mQuality = getArguments().getInt("mQuality");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {

        View view = inflater.inflate(R.layout.aac_export_fragment, null);
        sbAacQuality = (SeekbarWithMinMaxText) view.findViewById(R.id.sbExportAac_Quality);
        // The slider covers 10 to 500 in steps of 10, giving 50 selectable values: 10, 20, through
        // 500.
        sbAacQuality.setMinimumValue(10);
        sbAacQuality.setMaximumValue(500);
        sbAacQuality.setStep(10);

        // Must run after sbAacQuality is found in the inflated view, since it writes to that
        // slider.
        transferDataToWindow();
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle args) {
        super.onSaveInstanceState(args);
        args.putInt("mQuality", mQuality);
    }

    public void saveDataFromWindow(Activity activity) {
        // The slider's double is truncated to an int, so 120.0 becomes 120. The value is stored in
        // both the field and the preference, and the next newInstance starts from it.
        mQuality = (int) sbAacQuality.getDoubleValue();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ExportAacQuality", mQuality);
        editor.apply();
    }

    public void transferDataToWindow() {
        sbAacQuality.setDoubleValue(mQuality);
    }
}
