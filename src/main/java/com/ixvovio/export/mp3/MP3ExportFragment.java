/*
 * Shows and stores the MP3 export settings (mode, quality, variable-speed routine, bitrate) and
 * starts an MP3EncodeTask with them. newInstance copies the last saved choices from the default
 * SharedPreferences into fragment arguments, and onCreate loads them, or the saved instance state,
 * into fields. onCreateView builds the spinners and pushes the fields to them through
 * transferDataToWindow. A change on the mode spinner swaps the quality list at once, but quality
 * and routine are read back only in saveDataFromWindow, which also persists them. execute uses the
 * fields as they stand at that moment.
 */
package com.ixvovio.export.mp3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableRow;

import com.ixvovio.R;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MP3ExportFragment extends ExportFragment implements AdapterView.OnItemSelectedListener {
    /**
     * Nine accepted rates. checkSampleRate scans this array, and getValidSampleRates returns this
     * same array object, so any change to it affects both.
     */
    public static int[] validSampleRates = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    /**
     * Fixed bitrate values, in the same order as the fixed quality list. In modes 2 and 3 the
     * quality index selects both the spinner label and the bitrate; for example, index 11 gives
     * "128" and a bitrate of 128.
     */
    private static final String[] fixRates = {"8", "16", "24", "32", "40", "48", "56", "64", "80", "96", "112", "128",
            "144", "160", "192", "224", "256", "320"};

    private int mMode;
    private int mQuality;
    private int mRoutine;
    /**
     * Recalculated only when the mode is 2 or 3. In other modes it keeps its last value, which
     * newInstance sets to 0.
     */
    private int mBitrate;

    private Spinner spMp3Mode;
    private Spinner spMp3Quality;
    private Spinner spMp3VarSpeed;
    private TableRow trMp3VarSpeed;

    /**
     * The three quality lists are kept as fields because onModeChanged swaps them into
     * spMp3Quality after the view is created.
     */
    private ArrayAdapter setRatesAdapter;
    private ArrayAdapter varRatesAdapter;
    private ArrayAdapter fixRatesAdapter;

    /**
     * Create factory for MP3ExportFragment
     *
     * @return factory
     */
    public static IExportFactory getFactory() {
        // create goes through newInstance, so each fragment it makes starts from the preferences
        // stored at that moment.
        return new IExportFactory() {
            @Override
            public ExportFragment create(Activity activity) {
                return MP3ExportFragment.newInstance(activity);
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[]{"mp3"};
            }
        };
    }

    /**
     * Create new instance of MP3ExportFragment
     *
     * @param activity parent activity
     * @return new MP3ExportFragment
     */
    public static MP3ExportFragment newInstance(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Every setting defaults to 0 when no preference has been stored yet.
        int mode = prefs.getInt("ExportMP3Mode", 0);
        int quality = prefs.getInt("ExportMP3Quality", 0);
        int varSpeed = prefs.getInt("ExportMP3VarSpeed", 0);
        // In modes 2 and 3 the quality value indexes fixRates directly, so it must be below 18
        // there; mode 3 with quality 0 gives a bitrate of 8. Every other mode gives 0.
        int bitrate = (mode == 2 || mode == 3) ? Integer.parseInt(fixRates[quality]) : 0;

        MP3ExportFragment fragment = new MP3ExportFragment();
        Bundle args = new Bundle();
        // These keys match the ones onCreate and onSaveInstanceState use.
        args.putInt("mMode", mode);
        args.putInt("mQuality", quality);
        args.putInt("mRoutine", varSpeed);
        args.putInt("mBitrate", bitrate);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Update data on mode change
     */
    private void onModeChanged() {
        // Modes 0 and 1 each have their own quality list and show the variable-speed row. Any
        // other mode value falls to the fixed bitrate list and hides the row.
        switch (mMode) {
            case 0:
                spMp3Quality.setAdapter(setRatesAdapter);
                trMp3VarSpeed.setVisibility(View.VISIBLE);
                break;
            case 1:
                spMp3Quality.setAdapter(varRatesAdapter);
                trMp3VarSpeed.setVisibility(View.VISIBLE);
                break;
            default:
                Log.i("mp3", "set fix adapter");
                spMp3Quality.setAdapter(fixRatesAdapter);
                trMp3VarSpeed.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Transfer data to current window
     */
    private void transferDataToWindow() {
        Log.i("mp3", " mMode = " + mMode + " mQuality = " + mQuality + " mRoutine = " + mRoutine);
        spMp3Mode.setSelection(mMode, false);
        // The quality adapter is swapped before its selection is set. mQuality is a position in
        // the list chosen by the mode, and setting a new adapter replaces the current selection.
        onModeChanged();
        spMp3Quality.setSelection(mQuality, false);
        spMp3VarSpeed.setSelection(mRoutine, false);
    }

    // ====================================================================
    // Interface for ExportFragment
    // ====================================================================

    @Override
    public boolean checkChannels(int channels) {
        // Only mono or stereo, matching the limit getMaxChannels reports.
        return channels == 1 || channels == 2;
    }

    @Override
    public boolean checkSampleRate(int sampleRate) {
        for (int i = 0; i < validSampleRates.length; i++) {
            if (sampleRate == validSampleRates[i])
                return true;
        }

        return false;
    }

    @Override
    public void execute(Activity activity, SoundFile sourceSoundFile, File targetFile, int beginSelection, int endSelection, boolean saveSelectionOnly) {
        MP3EncodeTask task;

        // The task gets the fields as they are now. Choices still shown on the spinners take
        // effect only after saveDataFromWindow has copied them.
        task = new MP3EncodeTask(activity, sourceSoundFile, targetFile,
                mMode, mQuality, mRoutine, mBitrate,
                beginSelection, endSelection, saveSelectionOnly);

        task.setSaveEndedListener(saveEndedListener);
        // This returns once the task has started; the end of the save is reported through the
        // inherited saveEndedListener.
        task.execute();
    }

    @Override
    public int getMaxChannels() {
        return 2;
    }

    @Override
    public String[] getSupportedExtensions() {
        return new String[]{"mp3"};
    }

    @Override
    public int[] getValidSampleRates() {
        return validSampleRates;
    }

    // ====================================================================
    // Events for ExportFragment
    // ====================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the creation arguments. With neither, all four fields
        // stay 0.
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt("mMode");
            mQuality = savedInstanceState.getInt("mQuality");
            mRoutine = savedInstanceState.getInt("mRoutine");
            mBitrate = savedInstanceState.getInt("mBitrate");
        } else {
            if (getArguments() != null) {
                mMode = getArguments().getInt("mMode");
                mQuality = getArguments().getInt("mQuality");
                mRoutine = getArguments().getInt("mRoutine");
                mBitrate = getArguments().getInt("mBitrate");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mp3_export_fragment, null);

        // get layout components
        spMp3Mode = rootView.findViewById(R.id.spExportMP3_Mode);
        spMp3Quality = rootView.findViewById(R.id.spExportMP3_Quality);
        spMp3VarSpeed = rootView.findViewById(R.id.spExportMP3_VarSpeed);
        trMp3VarSpeed = rootView.findViewById(R.id.trExportMP3_VarSpeedRow);

        String[] modesStr = getResources().getStringArray(R.array.exportmp3_mode_array);
        ArrayList<String> mp3Modes = new ArrayList<>();
        Collections.addAll(mp3Modes, modesStr);
        // The mode and variable-speed adapters stay local because they are never swapped later.
        // Only the mode spinner gets this fragment as its selection listener.
        ArrayAdapter<String> mModeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mp3Modes);
        mModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMp3Mode.setAdapter(mModeAdapter);
        spMp3Mode.setOnItemSelectedListener(this);

        String[] varspeedStr = getResources().getStringArray(R.array.exportmp3_varspeed_array);
        ArrayList<String> mp3VarSpeeds = new ArrayList<>();
        Collections.addAll(mp3VarSpeeds, varspeedStr);
        ArrayAdapter<String> mVarSpeedAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mp3VarSpeeds);
        mVarSpeedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMp3VarSpeed.setAdapter(mVarSpeedAdapter);

        String[] setRatesStr = getResources().getStringArray(R.array.exportmp3_setrates_array);
        ArrayList<String> mp3SetRates = new ArrayList<>();
        Collections.addAll(mp3SetRates, setRatesStr);
        setRatesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mp3SetRates);
        setRatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String[] varRatesStr = getResources().getStringArray(R.array.exportmp3_varrates_array);
        ArrayList<String> mp3VarRates = new ArrayList<>();
        Collections.addAll(mp3VarRates, varRatesStr);
        varRatesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mp3VarRates);
        varRatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayList<String> fixRatesList = new ArrayList<>();
        String kbps = getResources().getString(R.string.unit_kbps);
        // Each label is a fixRates entry followed by the unit string, so position i in this list
        // stands for fixRates[i].
        for (String fixRate : fixRates) fixRatesList.add(fixRate + kbps);
        fixRatesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, fixRatesList);
        fixRatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The set-rate list is only a starting point; transferDataToWindow below replaces it to
        // match mMode.
        spMp3Quality.setAdapter(setRatesAdapter);

        // update layout data
        transferDataToWindow();

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is read from the mode spinner itself, not from the callback arguments. The
        // comparison stops a report of the position already held from swapping the quality list
        // again and losing its selection.
        int selectedIndex = spMp3Mode.getSelectedItemPosition();
        if (mMode != selectedIndex) {
            mMode = selectedIndex;
            onModeChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same keys that onCreate reads back when the fragment is re-created.
        outState.putInt("mMode", mMode);
        outState.putInt("mQuality", mQuality);
        outState.putInt("mRoutine", mRoutine);
        outState.putInt("mBitrate", mBitrate);
    }

    @Override
    public void saveDataFromWindow(Activity activity) {
        // For an ArrayAdapter the item id equals the position, so these values are list indexes.
        // All three spinners must already exist, so this works only after onCreateView.
        mMode = (int) spMp3Mode.getSelectedItemId();
        mQuality = (int) spMp3Quality.getSelectedItemId();
        mRoutine = (int) spMp3VarSpeed.getSelectedItemId();
        // For example, mode 2 with the fixed list at position 14 gives fixRates[14] = "192", a
        // bitrate of 192.
        if (mMode == 2 || mMode == 3)
            mBitrate = Integer.parseInt(fixRates[mQuality]);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // The bitrate is not stored; newInstance works it out again from the saved mode and
        // quality.
        editor.putInt("ExportMP3Mode", mMode);
        editor.putInt("ExportMP3Quality", mQuality);
        editor.putInt("ExportMP3VarSpeed", mRoutine);
        editor.apply();
    }
}
