/*
 * Shows a full-screen dialog with a frequency spectrum of the current sound file, above a narrow
 * waveform-and-ruler strip that sets the zoom, offset, selection and channel. onCreateDialog loads
 * state from saved state or from the arguments built by newInstance, then builds the widgets and
 * posts transferDataToWindow to push that state into them. Spinner, checkbox, text and waveform
 * callbacks update the fields and go through updateDisplay, which starts an Updater AsyncTask,
 * polls while one is still running, or reveals the refresh button. The OK button saves the
 * settings to default shared preferences and reports the view position back to the host activity.
 */
package com.ixvovio.analysis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.App;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.SpectrumView;
import com.ixvovio.ui.WavViewAndRuler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment itself is the single listener for its buttons, checkboxes, spinners, floor-dB text
 * field, waveform strip and spectrum view; the handlers tell sources apart by view id.
 */
public class SpectrumAnalysisDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, WavViewAndRuler.WavAndRulerListener, CompoundButton.OnCheckedChangeListener, TextWatcher, AdapterView.OnItemSelectedListener, SpectrumView.SpectrumViewListener {
    /**
     * Left and right margins given to both plots; the waveform strip's left margin also adds the
     * spectrum's vertical ruler width, so both plots start at the same x position.
     */
    private final int BORDER_LEFT = 5;
    private final int BORDER_RIGHT = 15;
    private CheckBox cbGrid;
    private CheckBox cbMenu;
    /**
     * FFT window length, one of FFT.getWindowSizes(); onCreateDialog lowers it to maxSize when the
     * file is shorter than the stored size.
     */
    private int mWindowSize;
    /**
     * One-based window function number; the function spinner's position is this value minus one.
     */
    private int mWindowFuncNum;
    private SoundFile mSoundFile;
    private WavViewAndRuler mWavViewAndRuler;
    private SpectrumView mSpectrumView;
    private Spinner spChannel;
    private Spinner spWindowSize;
    private Spinner spWindowFunction;
    private TextView tvEndPos;
    private TextView tvStartPos;
    private ImageButton ibnPreferences;
    private ImageButton ibnRefresh;
    private LinearLayout llSettingsMenu;
    private ImageButtonWithInactive ibnZoomIn;
    private ImageButtonWithInactive ibnZoomOut;
    private ImageButtonWithInactive ibnZoomSel;
    private ImageButton ibnSelection;
    private LinearLayout llSelectionValues;
    private View vSelectedEnd;
    private AnalysisEndListener mEndListener;
    private String mChannelsNames[];
    private EditText etFloorDb;
    /**
     * The offset, zoom, selection bounds and play frame mirror the waveform strip through its
     * callbacks, and are returned to the caller in SoundViewParams on OK.
     */
    private int mOffset;
    private double mZoom;
    private int mStartScreenPos;
    private int mEndScreenPos;
    private int mCurChannel;
    private int mPlayFileFrame;
    private boolean mShowSelection;
    private boolean mDrawGrid;
    private float mSpecFloorDb;
    private boolean mShowSettings;
    /**
     * Set when the settings activity is opened; onResume reloads the stored settings only while
     * this is true.
     */
    private boolean mSettingsChanged;
    private Activity mActivity;
    /**
     * Largest FFT window size that does not exceed the file's frame count; it stays 0 if the file
     * is shorter than every size.
     */
    private int maxSize;
    private Handler mHandler;
    /**
     * Set by onFirstDisplayUpdate and onNeedUpdate so that updateDisplay starts a computation by
     * itself; a successful Updater clears it, and later changes only reveal the refresh button.
     */
    private boolean mFirstUpdate;

    private Drawable getIconFontDrawable(Context context, IIcon icon) {
        return new IconicsDrawable(context).icon(icon).color(Color.LTGRAY).sizeDp(24);
    }

    /**
     * Linear search of FFT.getWindowSizes() for an exact match; returns -1 when the size is not in
     * the list, and the caller then leaves the spinner as it is.
     */
    private int getWindowSizePos(int windowSize) {
        for (int i = 0; i < FFT.getWindowSizes().length; i++) {
            if (FFT.getWindowSizes()[i] == windowSize) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Enables the zoom-in and zoom-out buttons unless the waveform is already at that zoom limit,
     * and enables zoom-to-selection only when the selection can be fitted. It also swaps the
     * selection icon and shows or hides the start/end time fields. The end marker view becomes
     * INVISIBLE rather than GONE, so it keeps its layout space.
     */
    private void invalidateOptionsMenu() {
        boolean active = !mWavViewAndRuler.isZoomMax();
        ibnZoomIn.setStateActive(active);
        active = !mWavViewAndRuler.isZoomMin();
        ibnZoomOut.setStateActive(active);
        active = mWavViewAndRuler.canFitSelection();
        ibnZoomSel.setStateActive(active);
        if (mShowSelection) {
            ibnSelection.setImageDrawable(getIconFontDrawable(mActivity, AntonIcons.Icon.as_remove_selection));
            llSelectionValues.setVisibility(View.VISIBLE);
            vSelectedEnd.setVisibility(View.VISIBLE);
        } else {
            ibnSelection.setImageDrawable(getIconFontDrawable(mActivity, AntonIcons.Icon.as_select));
            llSelectionValues.setVisibility(View.GONE);
            vSelectedEnd.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the persisted spectrum settings through SpectrumSettingsActivity and packs them with
     * the caller's view state under keys named like the fields, which setDataFromBundle reads
     * back. mSettingsChanged and mCurChannel are not stored here, so a new dialog starts on
     * channel 0.
     */
    public static SpectrumAnalysisDialog newInstance(Activity activity, int offset, double zoom, int startPos, int endPos, int playPos, boolean showSelection) {
        int windowSize = SpectrumSettingsActivity.getWindowsSize(activity);
        int windowFuncNum = SpectrumSettingsActivity.getWindowFuncNum(activity);
        boolean drawGrid = SpectrumSettingsActivity.getDrawGrid(activity);
        boolean showSettingsInMenu = SpectrumSettingsActivity.getShowSettingsInMenu(activity);
        float specFloorDb = SpectrumSettingsActivity.getSpecFloorDb(activity);

        SpectrumAnalysisDialog f = new SpectrumAnalysisDialog();

        Bundle args = new Bundle();
        args.putInt("mOffset", offset);
        args.putDouble("mZoom", zoom);
        args.putInt("mStartScreenPos", startPos);
        args.putInt("mEndScreenPos", endPos);
        args.putInt("mPlayFileFrame", playPos);
        args.putBoolean("mShowSelection", showSelection);
        args.putInt("mWindowSize", windowSize);
        args.putInt("mWindowFuncNum", windowFuncNum);
        args.putBoolean("mDrawGrid", drawGrid);
        args.putBoolean("mShowSettings", showSettingsInMenu);
        args.putFloat("mSpecFloorDb", specFloorDb);
        f.setArguments(args);
        // The frameless style combined with onStart's MATCH_PARENT layout makes the dialog fill
        // the screen.
        f.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

        return f;
    }

    /**
     * Creates a new Updater each time because an AsyncTask instance can be executed only once.
     */
    private void onRefresh() {
        Updater updater = new Updater(mActivity, mSpectrumView);
        updater.execute();
    }

    /**
     * Updates this dialog's flag and buttons first, then tells the waveform strip, so both sides
     * agree on whether the selection is shown.
     */
    private void resetShowSelection(boolean showSelection) {
        onShowSelectionChanged(showSelection);
        mWavViewAndRuler.resetShowSelectionPub(showSelection);
    }

    /**
     * Window size, window function and floor dB are stored as strings and the two flags as
     * booleans; apply() commits the edit asynchronously.
     */
    private void savePreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SpectrumAnalysis_WindowSize", Integer.toString(mWindowSize));
        editor.putString("SpectrumAnalysis_WindowFunction", Integer.toString(mWindowFuncNum));
        editor.putString("SpectrumAnalysis_Range", Float.toString(mSpecFloorDb));
        editor.putBoolean("SpectrumAnalysis_DrawGrid", mDrawGrid);
        editor.putBoolean("SpectrumAnalysis_ShowSettingsInMenu", mShowSettings);
        editor.apply();
    }

    /**
     * Keys missing from the bundle read as 0 or false; for example, arguments from newInstance
     * give mCurChannel 0 and mSettingsChanged false.
     */
    private void setDataFromBundle(Bundle bundle) {
        Log.i(TAG, "setDataFromBundle: ");
        mOffset = bundle.getInt("mOffset");
        mZoom = bundle.getDouble("mZoom");
        mStartScreenPos = bundle.getInt("mStartScreenPos");
        mEndScreenPos = bundle.getInt("mEndScreenPos");
        mPlayFileFrame = bundle.getInt("mPlayFileFrame");
        mShowSelection = bundle.getBoolean("mShowSelection");
        mWindowSize = bundle.getInt("mWindowSize");
        mWindowFuncNum = bundle.getInt("mWindowFuncNum");
        mDrawGrid = bundle.getBoolean("mDrawGrid");
        mShowSettings = bundle.getBoolean("mShowSettings");
        mSpecFloorDb = bundle.getFloat("mSpecFloorDb");
        mSettingsChanged = bundle.getBoolean("mSettingsChanged");
        mCurChannel = bundle.getInt("mCurChannel");
    }

    /**
     * Converts the end screen frame to a file frame, then to milliseconds as 1000 × frame / sample
     * rate, computed in double and truncated. For example, frame 66150 at 44100 Hz gives 1500 ms.
     */
    private void setEndSelectionText() {
        String duration;
        long ms;
        ms = (long)((1000.0 * mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos)) / mSoundFile.getSampleRate());
        duration = Helper.formatMsToTextMsLongFormat(ms);
        tvEndPos.setText(duration);
    }

    /**
     * Formats with one decimal in the default locale, which can produce a comma; afterTextChanged
     * turns a comma back into a dot before parsing.
     */
    private void setFloorDb() {
        etFloorDb.setText(String.format("%.1f", mSpecFloorDb));
    }

    /**
     * Either the inline settings panel or the gear button is visible, never both. The menu
     * checkbox is kept in step, and onCheckedChanged ignores this echo because the value already
     * matches.
     */
    private void setMenuSettingsVisibility() {
        if (mShowSettings) {
            llSettingsMenu.setVisibility(View.VISIBLE);
            ibnPreferences.setVisibility(View.GONE);
            cbMenu.setChecked(true);
        } else {
            llSettingsMenu.setVisibility(View.GONE);
            ibnPreferences.setVisibility(View.VISIBLE);
            cbMenu.setChecked(false);
        }
    }

    private void setPlayFileFrame(int frame) {
        mPlayFileFrame = frame;
        mWavViewAndRuler.setPlayFileFramePub(frame);
    }

    /**
     * Same conversion as setEndSelectionText, applied to the selection start.
     */
    private void setStartSelectionText() {
        String duration;
        long ms;
        ms = (long)((1000.0 * mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos)) / mSoundFile.getSampleRate());
        duration = Helper.formatMsToTextMsLongFormat(ms);
        tvStartPos.setText(duration);
    }

    /**
     * Raised while transferDataToWindow writes values into the widgets, so afterTextChanged and
     * onCheckedChanged ignore those programmatic changes.
     */
    private boolean mBlockTextChange = false;

    private void transferDataToWindow() {
        Log.i(TAG, "transferDataToWindow: ");
        mBlockTextChange = true;

        // Passing false to setSelection skips the selection animation; onItemSelected also ignores
        // these echoes because the positions match the current fields.
        spChannel.setSelection(mCurChannel, false);
        int pos = getWindowSizePos(mWindowSize);
        if (pos >= 0 && pos < spWindowSize.getCount()) {
            spWindowSize.setSelection(pos, false);
        }
        // Converts the one-based function number to a zero-based spinner position.
        spWindowFunction.setSelection(mWindowFuncNum - 1, false);
        setFloorDb();
        Log.i(TAG, "transferDataToWindow: mSpecFloorDb = " + mSpecFloorDb);
        // The NoUpdate setters only store the floor and grid flag in the spectrum view; the redraw
        // is left to the following updateDisplay or Updater run.
        mSpectrumView.setSpecFloorDbNoUpdate(mSpecFloorDb);
        cbGrid.setChecked(mDrawGrid);
        mSpectrumView.setDrawGridNoUpdate(mDrawGrid);
        setMenuSettingsVisibility();

        // Restores the waveform strip from the saved screen state in one call, after the widget
        // values above have been set.
        mWavViewAndRuler.resetAfterOrientationChange(new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos, mOffset, mZoom, mShowSelection, mPlayFileFrame, 0));

        setStartSelectionText();
        setEndSelectionText();

        mBlockTextChange = false;
    }

    /**
     * True from Updater.onPreExecute to onPostExecute; it is read and written only on the main
     * thread.
     */
    private boolean updating = false;

    /**
     * Polls every 10 ms while a computation is running and starts a fresh refresh once it ends. A
     * change made during a run therefore cancels that run and is then computed with the latest
     * fields.
     */
    private Runnable mRepeater = new Runnable() {
        @Override
        public void run() {
            if (!updating) {
                onRefresh();
            } else {
                updateDisplay();
            }
        }
    };

    /**
     * Three cases. If a run is in progress, it asks the spectrum view to stop and schedules
     * mRepeater. If an automatic update is pending, it starts a refresh after 10 ms. Otherwise it
     * only shows the refresh button, leaving the user to start the recomputation.
     */
    private void updateDisplay() {
        if (updating) {
            mSpectrumView.setKeepUpdating(false);
            mHandler.postDelayed(mRepeater, 10);
        } else if (mFirstUpdate) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 10);
        } else {
            ibnRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the floor with a comma accepted as the decimal mark. Unparsable or empty text is
     * replaced at once with the current value; that rewrite calls this method again, but the
     * parsed value then matches and the method returns. Once the spectrum is computed, only the
     * floor is redrawn; before that, a full update is requested.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (mBlockTextChange) {
            return;
        }
        String strValue = etFloorDb.getText().toString();
        float value;
        try {
            value = Float.parseFloat(strValue.replace(",", "."));
        } catch (Exception e) {
            setFloorDb();
            return;
        }
        if (value == mSpecFloorDb) {
            return;
        }
        mSpecFloorDb = value;
        if (mSpectrumView.isInitialased()) {
            mSpectrumView.setSpecFloorDb(mSpecFloorDb);
        } else {
            updateDisplay();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Tells the waveform strip that nothing is playing.
     */
    @Override
    public boolean isPlaying() {
        return false;
    }

    /**
     * Keeps the host activity for the dialog, the preferences and the Updater; onCreateDialog
     * casts it to EditActivity and AnalysisEndListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach: ");
        mActivity = activity;
    }

    @Override
    public void onChannelActionUp(int channel) {

    }

    /**
     * The equality checks skip calls where the value already matches, such as the
     * cbMenu.setChecked echo from setMenuSettingsVisibility.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mBlockTextChange) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.cbGrid:
                if (isChecked == mDrawGrid) {
                    return;
                }
                mDrawGrid = isChecked;
                mSpectrumView.setDrawGrid(mDrawGrid);
                break;
            case R.id.cbSettingInMenu:
                if (isChecked == mShowSettings) {
                    return;
                }
                mShowSettings = isChecked;
                setMenuSettingsVisibility();
                break;
        }
    }

    /**
     * Only the positive button saves settings and reports the view state; cancel closes the dialog
     * without reporting.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            savePreferences();
            mEndListener.reportEnd(new SoundViewParams(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection));
        }
    }

    /**
     * Zoom and selection buttons act on the waveform strip, whose callbacks then update this
     * dialog's fields.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibnRefresh:
                onRefresh();
                break;
            case R.id.ibnMainZoomIn:
                mWavViewAndRuler.zoomIn();
                break;
            case R.id.ibnMainZoomOut:
                mWavViewAndRuler.zoomOut();
                break;
            case R.id.ibnMainZoomSel:
                mWavViewAndRuler.fitSelection();
                break;
            case R.id.ibnMainSelection:
                resetShowSelection(!mShowSelection);
                break;
            case R.id.ibnAnalysis_Preferences:
                // Saves the current values first so the settings activity starts from them;
                // mSettingsChanged makes onResume reload them on return, and the frame count is
                // published through App.curFileFrames.
                savePreferences();
                Intent intent = new Intent(mActivity, SpectrumSettingsActivity.class);
                startActivity(intent);
                Log.i(TAG, "onClick: start settings activity");
                mSettingsChanged = true;
                App.curFileFrames = mSoundFile.getFileFrames();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateDialog");
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View myView = inflater.inflate(R.layout.spectrumanalysis_dialog, null);

        mEndListener = (AnalysisEndListener)mActivity;

        mSoundFile = ((EditActivity)mActivity).getSoundFile();
        if (mSoundFile == null) {
            dismiss();
            return alertDialogBuilder.create();
        }

        // set our dialog layout
        alertDialogBuilder.setView(myView).setCustomTitle(null)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);


        // prepare spectrum view
        mSpectrumView = (SpectrumView)myView.findViewById(R.id.spectrum);
        mSpectrumView.setSoundFile(mSoundFile);
        mSpectrumView.setBorders(BORDER_LEFT, 10, BORDER_RIGHT, 10);
        mSpectrumView.setSpectrumViewListener(this);

        // prepare wav view and ruler
        mWavViewAndRuler = (WavViewAndRuler)myView.findViewById(R.id.wavview_and_ruler);
        mWavViewAndRuler.setPlayControlListener(this);
        mWavViewAndRuler.setSoundFile(mSoundFile);
        mWavViewAndRuler.setNarrowMode(true);
        int vRulerWidth = mSpectrumView.getVRulerWidth();
        // Adds the spectrum's vertical ruler width so both plots share the same horizontal origin.
        mWavViewAndRuler.setBorders(BORDER_LEFT + vRulerWidth, 0, BORDER_RIGHT, 0);
        mWavViewAndRuler.setChannel(mCurChannel);

        ibnZoomIn = (ImageButtonWithInactive)myView.findViewById(R.id.ibnMainZoomIn);
        ibnZoomIn.setImageDrawable(getIconFontDrawable(mActivity, FontAwesome.Icon.faw_search_plus));
        ibnZoomIn.setOnClickListener(this);

        ibnZoomOut = (ImageButtonWithInactive)myView.findViewById(R.id.ibnMainZoomOut);
        ibnZoomOut.setImageDrawable(getIconFontDrawable(mActivity, FontAwesome.Icon.faw_search_minus));
        ibnZoomOut.setOnClickListener(this);

        ibnZoomSel = (ImageButtonWithInactive)myView.findViewById(R.id.ibnMainZoomSel);
        ibnZoomSel.setImageDrawable(getIconFontDrawable(mActivity, AntonIcons.Icon.as_show_selected));
        ibnZoomSel.setOnClickListener(this);

        ibnSelection = (ImageButton)myView.findViewById(R.id.ibnMainSelection);
        ibnSelection.setImageDrawable(getIconFontDrawable(mActivity, AntonIcons.Icon.as_select));
        ibnSelection.setOnClickListener(this);
        llSelectionValues = (LinearLayout)myView.findViewById(R.id.llSelectionValues);

        cbGrid = (CheckBox)myView.findViewById(R.id.cbGrid);
        cbGrid.setOnCheckedChangeListener(this);

        etFloorDb = (EditText)myView.findViewById(R.id.etSpectrum_FloorDb);
        etFloorDb.addTextChangedListener(this);
        llSettingsMenu = (LinearLayout)myView.findViewById(R.id.llSettingsMenu);

        tvStartPos = (TextView)myView.findViewById(R.id.tvAnalysis_StartPos);
        tvEndPos = (TextView)myView.findViewById(R.id.tvAnalysis_EndPos);
        vSelectedEnd = myView.findViewById(R.id.vSelectionEnd);

        // prepare channel selector
        int channels = mSoundFile.getChannels();
        // Names channels by zero-based index after the localized "channel" word; the spinner
        // position is therefore the channel number used elsewhere.
        mChannelsNames = new String[channels];
        for (int i = 0; i < channels; i++) {
            mChannelsNames[i] = getResources().getString(R.string.channel) + " " + Integer.toString(i);
        }
        List<String> strings = new ArrayList<>();
        Collections.addAll(strings, mChannelsNames);
        spChannel = (Spinner) myView.findViewById(R.id.spAnalysis_Channel);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spChannel.setAdapter(adapter);
        spChannel.setOnItemSelectedListener(this);

        // prepare window size selector
        strings = new ArrayList<>();
        int[] sizes = FFT.getWindowSizes();
        // Leaves out window sizes longer than the file while tracking the largest one kept. For
        // example, with a 3000-frame file, a 4096 window is skipped and a 2048 window is listed.
        for (int size : sizes) {
            if (mSoundFile.getFileFrames() < size) {
                continue;
            }
            strings.add(Integer.toString(size));
            if (size > maxSize) {
                maxSize = size;
            }
        }
        spWindowSize = (Spinner) myView.findViewById(R.id.spAnalysis_WindowSize);
        adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWindowSize.setAdapter(adapter);
        spWindowSize.setOnItemSelectedListener(this);
        if (mWindowSize > maxSize) {
            mWindowSize = maxSize;
        }

        // prepare window function selector
        strings = new ArrayList<>();
        String[] funcNames = FFT.getWindowFunctions();
        Collections.addAll(strings, funcNames);
        spWindowFunction = (Spinner) myView.findViewById(R.id.spAnalysis_WindowFunction);
        adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWindowFunction.setAdapter(adapter);
        spWindowFunction.setOnItemSelectedListener(this);

        // prepare menu stuff

        ibnPreferences = (ImageButton)myView.findViewById(R.id.ibnAnalysis_Preferences);
        ibnPreferences.setImageDrawable(getIconFontDrawable(mActivity, FontAwesome.Icon.faw_cog));
        ibnPreferences.setOnClickListener(this);

        cbMenu = (CheckBox)myView.findViewById(R.id.cbSettingInMenu);
        cbMenu.setOnCheckedChangeListener(this);

        ibnRefresh = (ImageButton)myView.findViewById(R.id.ibnRefresh);
        ibnRefresh.setImageDrawable(getIconFontDrawable(mActivity, FontAwesome.Icon.faw_refresh));
        ibnRefresh.setOnClickListener(this);

        final AlertDialog result = alertDialogBuilder.create();

        // transferDataToWindow runs from a later main-thread message instead of inside
        // onCreateDialog. The nested post reads the waveform's minimum zoom only after that
        // restore has run, and raises mZoom to that minimum if it is lower, before refreshing the
        // buttons.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                transferDataToWindow();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        double minZoom = mWavViewAndRuler.getMinZoom();
                        Log.i(TAG, "onCreate: zoom = " + mZoom + " minZoom = " + minZoom);
                        if (mZoom < minZoom) {
                            mZoom = minZoom;
                            mWavViewAndRuler.setZoomPub(mZoom);
                        }

                        Log.i(TAG, "run: before invalidate menu");
                        invalidateOptionsMenu();
                    }
                }, 10);
            }
        }, 10);

        return result;
    }

    @Override
    public void onCursorScreenPosChanged(int screenPos) {

    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onEndMarkerLongPress() {

    }

    @Override
    public void onEndScreenPosChanged(int endScreenPos) {
        mEndScreenPos = endScreenPos;
        invalidateOptionsMenu();
        setEndSelectionText();
    }

    @Override
    public void onFirstDisplayUpdate() {
        Log.i(TAG, "onFirstDisplayUpdate: ");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFirstUpdate = true;
                updateDisplay();
            }
        }, 1);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spAnalysis_Channel:
                if (mCurChannel != position) {
                    mCurChannel = position;
                    mWavViewAndRuler.setChannel(mCurChannel);
                    mWavViewAndRuler.updateDisplay();
                    updateDisplay();
                }
                break;
            case R.id.spAnalysis_WindowSize:
                if (mWindowSize != FFT.getWindowSizes()[position]) {
                    mWindowSize = FFT.getWindowSizes()[position];
                    mWavViewAndRuler.updateDisplay();
                    updateDisplay();
                }
                break;
            case R.id.spAnalysis_WindowFunction:
                if (mWindowFuncNum != position + 1) {
                    mWindowFuncNum = position + 1;
                    mWavViewAndRuler.updateDisplay();
                    updateDisplay();
                }
                break;
        }
    }

    @Override
    public void onNeedUpdate() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFirstUpdate = true;
                updateDisplay();
            }
        }, 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onOffsetChanged(int offset) {
        mOffset = offset;
        updateDisplay();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause: ");
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            imm.hideSoftInputFromWindow(etFloorDb.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");

        if (!mSettingsChanged) {
            if (mSpectrumView.getCurWidth() != mSpectrumView.getMeasuredWidth() || mSpectrumView.getCurHeight() != mSpectrumView.getMeasuredHeight()) {
                transferDataToWindow();
                updateDisplay();
            }
            return;
        }
        mSettingsChanged = false;
        boolean needUpdate = false;

        int windowSize = SpectrumSettingsActivity.getWindowsSize(mActivity);
        if (mWindowSize != windowSize) {
            mWindowSize = windowSize;
            needUpdate = true;
        }
        int windowFuncNum = SpectrumSettingsActivity.getWindowFuncNum(mActivity);
        if (mWindowFuncNum != windowFuncNum) {
            mWindowFuncNum = windowFuncNum;
            needUpdate = true;
        }
        boolean drawGrid = SpectrumSettingsActivity.getDrawGrid(mActivity);
        if (mDrawGrid != drawGrid) {
            mDrawGrid = drawGrid;
            needUpdate = true;
        }
        boolean showSettingsInMenu = SpectrumSettingsActivity.getShowSettingsInMenu(mActivity);
        if (mShowSettings != showSettingsInMenu) {
            mShowSettings = showSettingsInMenu;
            needUpdate = true;
        }
        float specFloorDb = SpectrumSettingsActivity.getSpecFloorDb(mActivity);
        Log.i(TAG, "onResume: specFloorDb = " + specFloorDb + " mSpecFloorDb = " + mSpecFloorDb);
        if (mSpecFloorDb != specFloorDb) {
            mSpecFloorDb = specFloorDb;
            needUpdate = true;
        }
        if (needUpdate) {
            transferDataToWindow();
            updateDisplay();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState: ");
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
        outState.putBoolean("mShowSelection", mShowSelection);
        outState.putInt("mWindowSize", mWindowSize);
        outState.putInt("mWindowFuncNum", mWindowFuncNum);
        outState.putBoolean("mDrawGrid", mDrawGrid);
        outState.putBoolean("mShowSettings", mShowSettings);
        outState.putFloat("mSpecFloorDb", mSpecFloorDb);
        outState.putBoolean("mSettingsChanged", mSettingsChanged);
        outState.putInt("mCurChannel", mCurChannel);
    }

    @Override
    public void onShortTouch(int screenPosX) {
        setPlayFileFrame(screenPosX);
        mWavViewAndRuler.updateDisplay();
    }

    @Override
    public void onShowSelectionChanged(boolean showSelection) {
        mShowSelection = showSelection;
        invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onStartMarkerLongPress() {

    }

    @Override
    public void onStartScreenPosChanged(int startScreenPos) {
        mStartScreenPos = startScreenPos;
        invalidateOptionsMenu();
        setStartSelectionText();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop: ");
        super.onStop();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onWavViewDisplayUpdate() {

    }

    @Override
    public void onZoomChanged(double zoom) {
        mZoom = zoom;

        invalidateOptionsMenu();
        updateDisplay();
    }

    private final String TAG = "SpectrDial";
    /**
     * AsyncTask для выполнения обновления отображения спектра в отдельном потоке
     */
    class Updater extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the activity and spectrum view passed in at creation, apart from the outer fields
         * of the same names.
         */
        private Activity mActivity;
        private SpectrumView mSpectrumView;
        private ProgressDialog mProgressDialog;

        public Updater(Activity activity, SpectrumView spectrumView) {
            mActivity = activity;
            mSpectrumView = spectrumView;
            // Built in the constructor, which runs on the main thread, and shown in onPreExecute.
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return mSpectrumView.SetParameters(mWindowFuncNum, mWindowSize, mCurChannel, mOffset, mZoom);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            if (result && mSpectrumView.isKeepUpdating()) {
                mFirstUpdate = false;
                mSpectrumView.invalidate();
            } else {
                ibnRefresh.setVisibility(View.VISIBLE);
            }

            updating = false;
            Helper.unlockOrientation(mActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Helper.lockOrientation(mActivity);
            ibnRefresh.setVisibility(View.INVISIBLE);
            mSpectrumView.setKeepUpdating(true);
            updating = true;

            mProgressDialog.setTitle("");
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false); // чтобы нельзя было закрыть диалог при нажатии вне ProgressDialog
            // setting Cancel button
            final String cancel = getResources().getString(R.string.cancel);
            mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mSpectrumView.setKeepUpdating(false);
                        }
                    });
            // Listener если задумал закрыть BackKey
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mSpectrumView.setKeepUpdating(false);
                }
            });
            mProgressDialog.setMessage(mActivity.getString(R.string.updating));
            mProgressDialog.show();
        }
    }
}
