/*
 * Provides the FLAC export options panel: a spinner of compression levels 0 to 8 whose choice is
 * kept in mLevel. The value is seeded from the preference ExportFlacLevel (default 5), carried
 * through arguments or saved state, and stored back by saveDataFromWindow. The channel check, the
 * sample-rate check and getValidSampleRates share the same limits: at most 8 channels and 655350
 * Hz. execute starts a FlacEncodeTask with the chosen level and the inherited saveEndedListener.
 */
package com.ixvovio.export.flac;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ixvovio.R;
import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SampleRate;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FlacExportFragment extends ExportFragment {
    private Spinner spFlacLevel;
    private int mLevel;

    /**
     * Spinner position i maps to level mLavels[i]; with these values, position and level are
     * equal.
     */
    static int[] mLavels = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    public static IExportFactory getFactory() {
        return new IExportFactory() {
            @Override
            public ExportFragment create(Activity activity) {
                return FlacExportFragment.newInstance(activity);
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[]{"flac"};
            }
        };
    }

    /**
     * Returns the index of the first element equal to value, or -1 when none matches; for example,
     * value 5 gives 5.
     */
    private int getItemPos(int[] arg, int value) {
        int i = 0;
        for (int item : arg)
            if (item == value)
                return i;
            else
                i++;
        return -1;
    }


    public FlacExportFragment() {
        super();
    }

    public static FlacExportFragment newInstance(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int level = prefs.getInt("ExportFlacLevel", 5);

        final FlacExportFragment f = new FlacExportFragment();
        // Supply level input as an argument.
        final Bundle args = new Bundle();
        args.putInt("mLevel", level);

        f.setArguments(args);
        return f;
    }

    private void transferDataToWindow() {
        // Converts the stored level into a spinner position through mLavels, the reverse of the
        // mapping in saveDataFromWindow.
        spFlacLevel.setSelection(getItemPos(mLavels, mLevel));
    }

    @Override
    public boolean checkChannels(int mChannels) {
        //The FLAC format supports from 1 to 8 channels.
        if (mChannels > 8)
            return false;
        else
            return true;
    }

    @Override
    public boolean checkSampleRate(int hz) {
        //The FLAC format supports from 1 to 655350 Hz.
        if (hz > 655350)
            return false;
        else
            return true;
    }

    @Override
    public void execute(Activity activity, SoundFile soundFile, File OutFile, int startFrame, int endFrame, boolean saveSelectionOnly) {
        EncodeTask flacEncodeTask = new FlacEncodeTask(activity, soundFile, OutFile, mLevel, startFrame, endFrame, saveSelectionOnly);
        flacEncodeTask.setSaveEndedListener(saveEndedListener);
        flacEncodeTask.execute();
    }

    @Override
    public int getMaxChannels() {
        return 8;
    }

    @Override
    public String[] getSupportedExtensions() {
        return new String[]{"flac"};
    }

    @Override
    public int[] getValidSampleRates() {
        ArrayList<Integer> sampleRates = new ArrayList<>();
        // Keeps only the shared rates that pass the same 655350 Hz bound as checkSampleRate, so
        // the list offered and the check agree; the kept rates are passed to convertIntegers.
        for (int i = 0; i < SampleRate.validSampleRates.length; i++) {
            int hz = SampleRate.validSampleRates[i];
            if (hz <= 655350)
                sampleRates.add(hz);
        }
        return convertIntegers(sampleRates);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over arguments, so a level chosen before recreation is kept.
        if (savedInstanceState != null)
            mLevel = savedInstanceState.getInt("mLevel");
        else if (getArguments() != null)
            mLevel = getArguments().getInt("mLevel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flac_export_fragment, null);
        spFlacLevel = (Spinner) view.findViewById(R.id.spExportFlac_Level);
        // The labels are shown in resource order, and positions are mapped through mLavels in both
        // directions, so this array's order must match mLavels.
        String[] lavels = getResources().getStringArray(R.array.exportflac_level_array);
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, lavels);
        ArrayAdapter<String> objAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
        objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFlacLevel.setAdapter(objAdapter);
        // Runs after the adapter is set, so the selection refers to the filled list.
        transferDataToWindow();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("mLevel", mLevel);
    }

    @Override
    public void saveDataFromWindow(Activity activity) {
        // The adapter is an ArrayAdapter, whose item id equals the position, so the selected id
        // indexes mLavels directly; for example, position 3 stores level 3.
        mLevel = mLavels[(int) spFlacLevel.getSelectedItemId( )];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ExportFlacLevel", mLevel);
        editor.apply();
    }

}
