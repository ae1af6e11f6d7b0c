/*
 * Runs the audio editor screen: it opens a file named by the launching intent, or first starts the
 * recorder and then opens its result, draws it in a WavViewAndRuler and applies cuts, pastes,
 * trims, silence, effects, analysis, merge, save and ringtone export to it. View state (selection
 * bounds and offset in screen frames, zoom, cursor in file frames) is kept in fields that the
 * view's callbacks update and the menu, toolbar buttons and operations read. Screen positions are
 * converted to file frames through SoundFile before any edit. Loading, edit operations, effects,
 * previews and playback run on background threads that report progress through shared listeners,
 * check the mLoadingKeepGoing cancel flag, and post their UI updates through mHandler. Orientation
 * stays locked until that posted update runs, and state survives a configuration change through a
 * BundleContainer that onCreate reads back.
 */
package com.ixvovio;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.ixvovio.analysis.AnalysisEndListener;
import com.ixvovio.analysis.FrequencyAnalysisDialog;
import com.ixvovio.analysis.SpectrumAnalysisDialog;
import com.ixvovio.change_temp_dir.ChangeTempDirTask;
import com.ixvovio.change_temp_dir.IChangeTempDirTaskEndedListener;
import com.ixvovio.dialogs.SelectChannelDialog;
import com.ixvovio.dialogs.StartEndSelectionDialog;
import com.ixvovio.dialogs.TestSpaceDialog;
import com.ixvovio.dynamic_range.DynamicRangeDialog;
import com.ixvovio.effects.Amplify;
import com.ixvovio.effects.BassTreble;
import com.ixvovio.effects.ClickRemove;
import com.ixvovio.effects.Compressor;
import com.ixvovio.effects.DialogClickListener;
import com.ixvovio.effects.Effect;
import com.ixvovio.effects.EffectChangePitch;
import com.ixvovio.effects.EffectChangeSpeed;
import com.ixvovio.effects.EffectEcho;
import com.ixvovio.effects.EffectManager;
import com.ixvovio.effects.EffectMonoToStereo;
import com.ixvovio.effects.EffectNormalize;
import com.ixvovio.effects.EffectResample;
import com.ixvovio.effects.EffectReverse;
import com.ixvovio.effects.EffectStereoToMono;
import com.ixvovio.effects.EffectSwapChannels;
import com.ixvovio.effects.Equalizer;
import com.ixvovio.effects.FadeIn;
import com.ixvovio.effects.FadeOut;
import com.ixvovio.effects.Invert;
import com.ixvovio.effects.Leveler;
import com.ixvovio.effects.Phaser;
import com.ixvovio.effects.Reverb;
import com.ixvovio.effects.Wahwah;
import com.ixvovio.effects.noise.EffectNoiseReduction;
import com.ixvovio.export.ExportFactory;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.export.SaveAsDialog;
import com.ixvovio.export.SaveEndedListener;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.merge.MergeDialog;
import com.ixvovio.merge.MergeEndedListener;
import com.ixvovio.metadata.MetadataDialog;
import com.ixvovio.openfile.ActivitySDCard;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.recorder.SoundRecorder;
import com.ixvovio.settings.CheckData;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.DrawData;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.UndoRedoData;
import com.ixvovio.sounds.edit_operations.Copy;
import com.ixvovio.sounds.edit_operations.Cut;
import com.ixvovio.sounds.edit_operations.Operation;
import com.ixvovio.sounds.edit_operations.Paste;
import com.ixvovio.sounds.edit_operations.Refresh;
import com.ixvovio.sounds.edit_operations.SilenceAudio;
import com.ixvovio.sounds.edit_operations.single_base.DeleteSingleBase;
import com.ixvovio.sounds.edit_operations.single_base.ISingleBase;
import com.ixvovio.sounds.edit_operations.single_base.TrimSingleBase;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.WavViewAndRuler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class EditActivity extends ActivitySDCard
                          implements DialogClickListener, View.OnClickListener, AnalysisEndListener,
                          WavViewAndRuler.WavAndRulerListener, SaveEndedListener, MergeEndedListener,
                          IChangeTempDirTaskEndedListener {
    /**
     * Put in front of the caption by setChangedFileName whenever the sound file reports unsaved
     * changes; setUnchangedFileName shows the caption without it.
     */
    public static final String CHANGED_FILE_MARK = "* ";
    private static final String TAG = "IxvoVio";
    /**
     * Fragment tags used to find the open save-as and merge dialogs again when a picker activity
     * returns its result in onActivityResult.
     */
    private static final String SAVE_DIALOG = "SaveDialog";
    public static final String MERGE_DIALOG = "MergeDialog";
    /**
     * Request codes for startActivityForResult; the folder-pick result goes to the SaveAsDialog
     * and the merge-file result to the MergeDialog, and REQUEST_CODE_RECORD leads to loading the
     * recorded file.
     */
    public static final int REQUEST_CODE_PICK_FOLDER = 12769;
    public static final int REQUEST_CODE_MERGE_FILE = 19798;
    private static final int REQUEST_CODE_RECORD = 1;
    private static final int REQUEST_CODE_STORAGE_ACCESS = 145;
    /**
     * Matched in onRequestPermissionsResult; a grant for this code goes on to onRington.
     */
    private static final int REQUEST_RINGTONE = 115;
    /**
     * setRington uses the mp3 type for a file with an mp3 extension and the wav type for any other
     * extension.
     */
    private static final String AUDIO_MP3 = "audio/mpeg";
    private static final String AUDIO_WAV = "audio/wav";
    private ImageButton ibnPlay;
    private ImageButton ibnPrevious;
    private ImageButton ibnNext;
    /**
     * Buttons of this type are ignored by onClick while their state is inactive;
     * onPrepareOptionsMenu sets their state in step with the matching menu items.
     */
    private ImageButtonWithInactive ibnZoomIn;
    private ImageButtonWithInactive ibnZoomOut;
    private ImageButton ibnSelection;
    private ImageButton ibnSaveAs;
    private ImageButton ibnLoop;
    private ImageButtonWithInactive ibnUndo;
    private ImageButtonWithInactive ibnRedo;
    private View vUndoRedoSeparator;
    private ImageButtonWithInactive ibnZoomSel;
    private ImageButtonWithInactive ibnZoomFit;
    private ImageButtonWithInactive ibnTrim;
    private ImageButtonWithInactive ibnDelete;
    private ImageButtonWithInactive ibnCut;
    private ImageButtonWithInactive ibnSilence;
    private ImageButtonWithInactive ibnCopy;
    private ImageButtonWithInactive ibnPaste;
    private ImageButton ibnFrequencyAnalysis;
    private ImageButton ibnSpectrumAnalysis;
    private WavViewAndRuler mWavViewAndRuler;
    /**
     * Selection bounds in screen frames; every edit converts them to file frames with
     * screenFrameToFileFrameWithCorrection before use.
     */
    private int mStartScreenPos;
    private int mEndScreenPos;
    /**
     * Set when the settings screen is opened, so that onResume re-reads the preferences once on
     * return and then clears it.
     */
    private boolean mSettingsChanged;
    /**
     * Mirrors of the view's scroll offset and zoom, updated by onOffsetChanged and onZoomChanged
     * and passed to dialogs and operations.
     */
    private int mOffset;
    private double mZoom;
    private SoundFile mSoundFile;
    /**
     * Held here only so it can be carried across a configuration change in the BundleContainer;
     * other code sets and reads it through the public accessors.
     */
    private SoundFile mSecondSoundFile;
    /**
     * Set by loadFromFile and read by its background thread for the path and for the name shown in
     * load errors.
     */
    private File mFile; // File to open
    private String mTempDir;
    private String mTempDirMode;
    private boolean mShowSelection;
    /**
     * Cursor position in file frames; setPlayFileFrame keeps this field and the view in step, so
     * assign it through that method.
     */
    private int mPlayFileFrame;
    /**
     * Non-null when the file came from the recorder and that name has not been cleared by a save
     * or the exit dialog; finish returns it as the "name" extra with RESULT_OK.
     */
    private String mRecordingFilename;
    /**
     * Created on the UI thread in onCreate; every background thread in this class posts its UI
     * work through it.
     */
    private Handler mHandler;
    private TextView mInfo;
    /**
     * One dialog field shared by loading, operations, effects and previews; each starts a new
     * dialog and replaces the field, and the progress listeners write into whichever is current.
     */
    private ProgressDialog mProgressDialog;
    private boolean mLoopRangeReset;
    /**
     * Progress listener throttle: an update is written only when more than 100 ms have passed
     * since the last one.
     */
    private long mLoadingStartTime;
    private long mLoadingLastUpdateTime;
    /**
     * Cancel flag: the dialogs' cancel button and cancel listener set it false, the progress
     * listeners return it to the worker, and each worker thread checks it afterwards to choose
     * between applying the result and rolling back.
     */
    private boolean mLoadingKeepGoing;
    /**
     * mIsPlaying is the UI-side play state; mPlayThreadRunning is true while a PlayThread is
     * inside run, and handleLoopPlay uses it to choose between flagging the running thread and
     * starting a new one.
     */
    private boolean mIsPlaying;
    private boolean mPlayThreadRunning;
    /**
     * File frame that AudioTrack head position zero (after mLoopPosCorrection) maps to, so
     * getCurPosition plus this value gives the cursor frame.
     */
    private int mPlayStartFileFrame;
    /**
     * File frame each loop pass restarts from; set together with mPlayEndFrame by onPlay and
     * loopReset.
     */
    private int mPlayFrameLoopStart;

    /**
     * Tells loopReset which selection property changed, so it recomputes only the loop bounds that
     * depend on it.
     */
    private enum ChangedSource {StartPosition, EndPosition, Selection}

    ;
    /**
     * Part of the file that playback covers relative to the selection: Start is from the file
     * start to the selection start, Selected is the selection, End is from the selection end to
     * the last frame, and All is the whole file with no selection.
     */
    private enum PlaySector {Start, Selected, End, All}

    ;

    /**
     * Action run by executeSaveEndCallback once a save ends: BACK finishes the activity, EXIT
     * calls App.close, RINGTON sets the saved file as ringtone, and NONE or SELECTED do nothing
     * more.
     */
    public enum SaveEnd {NONE, BACK, EXIT, RINGTON, SELECTED}

    ;
    private PlaySector mPlaySector;
    /**
     * File frame at which onWavViewDisplayUpdate stops playback or, with looping on, restarts it.
     */
    private int mPlayEndFrame;
    /**
     * Set when a loop restart is requested while the play thread runs; the thread then restarts
     * from mPlayFrameLoopStart on its next pass and clears it, and the play listener suppresses
     * buffer updates while it is set.
     */
    private boolean mIsLooped;
    /**
     * AudioTrack head position captured at a loop restart and subtracted in getCurPosition, so the
     * position counts from the new start instead of from the first play.
     */
    private int mLoopPosCorrection;
    /**
     * Whether playback loops, read from and written back to the preferences; it only changes
     * through onLoop while mLoopButtonEnabled is true.
     */
    private boolean mLoopEnabled;
    private Effect mCurEffect;
    /**
     * Time of the last accepted button click, used by onClick for its one-second debounce.
     */
    private long mLastClickTime;
    /**
     * Counts consecutive display updates in which the cursor did not move; past 500
     * onWavViewDisplayUpdate stops playback.
     */
    private int playHoldCount;
    private EffectManager mEffectManager; // holds all the effects of the editor
    /**
     * Changed state last shown in the caption, so UpdateFileChangedMark rewrites the text only
     * when the state flips.
     */
    private boolean mCurFileChanged;
    /**
     * Set before each save starts and read when it ends to choose the follow-up action; it is
     * carried in the BundleContainer across configuration changes.
     */
    SaveEnd mSaveEndCallback;
    private boolean mLoopButtonEnabled;

    public FMHelper fmHelper;

    /**
     * Menu ids; each group constant is also the id of its submenu's own item, which
     * onOptionsItemSelected ignores because opening a submenu is not an action.
     */
    final int FILE_GROUP = 1;
    final int VIEW_GROUP = 3;
    final int EDIT_GROUP = 5;
    final int EFFECTS_GROUP = 7;
    final int MERGE = 8;
    final int SETTINGS = 9;
    final int TEST_SPACE = 1000;
    final int SAVE = 10;
    final int SAVE_AS = 11;
    final int SAVE_SELECTION_AS = 12;
    final int METADATA = 13;
    final int RINGTON = 14;
    final int EXIT = 15;
    final int SHOW_SELECTION = 30;
    final int SELECT_ALL = 31;
    final int SELECT_TO_START = 32;
    final int SELECT_TO_END = 33;
    final int FIT_SELECTION = 34;
    final int FIT_PROJECT = 35;
    final int ZOOM_IN = 36;
    final int ZOOM_OUT = 37;
    final int FREQUENCY = 38;
    final int SPECTRUM = 39;
    final int REFRESH = 40;
    final int SET_RANGE = 41;
    final int CHANNELS = 42;
    final int DYNAMIC_RANGE = 43;
    final int EDIT_UNDO = 50;
    final int EDIT_REDO = 51;
    final int EDIT_CUT = 52;
    final int EDIT_COPY = 53;
    final int EDIT_PASTE = 54;
    final int EDIT_DELETE = 55;
    final int EDIT_TRIM = 56;
    final int EDIT_TRIM_START = 57;
    final int EDIT_TRIM_END = 58;
    final int EDIT_SILENCE = 59;
    final int SWAP_CHANNALS = 60;
    /**
     * Example: an effect whose GetID is 3 gets menu item 503, and onOptionsItemSelected subtracts
     * 500 to find it again through EffectManager.GetEffect.
     */
    final int EFFECTS_ID_ADD = 500; // the menu item id of an effect is its id plus this value
    /**
     * Saved by the save code and replayed once to onEndCallback when the "loadlist" broadcast
     * calls updateList; null when no save is waiting for its move.
     */
    private String fileUpdate;
    /**
     * The other two arguments saved with fileUpdate and replayed to onEndCallback by updateList.
     */
    private boolean saveSelectionOnlyUpdate;
    private int saveFramesUpdate;

    /**
     * Registered for local "loadlist" broadcasts in onResume and unregistered in onPause, so a
     * waiting save completion is replayed only while the activity is in the foreground.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    /**
     * File name plus description, built by UpdateFileInfo and shown in mInfo with or without the
     * changed mark.
     */
    private String mCaption = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate())); // Iconics Layout Inflater, must be before super.onCreate
        super.onCreate(icicle);

        mSoundFile = null;
        mIsPlaying = false;

        final Intent intent = getIntent();
        // The launching intent must carry data; its string form is compared with "record" to
        // choose between recording and opening a file.
        String uri1 = intent.getData().toString();
        boolean loadFile = false;
        mRecordingFilename = null;

        // Handle intent
        if (getLastCustomNonConfigurationInstance() == null) { // loading a new file
            // Recording: the recorder's result arrives in onActivityResult under
            // REQUEST_CODE_RECORD, which loads the recorded file; nothing is loaded here unless
            // starting the recorder throws.
            if (uri1.equalsIgnoreCase("record")) {

                try {
                    Intent recordIntent = new Intent(this, SoundRecorder.class);
                    startActivityForResult(recordIntent, REQUEST_CODE_RECORD);
                } catch (Exception e) {
                    showFinalAlert(e, getResources().getText(R.string.record_error));
                    loadFile = true;
                }
            } else {
                String filepath = null;
                // An empty data string shows an error dialog whose OK button finishes the
                // activity.
                if (uri1.isEmpty()) {
                    onInputFileError(getString(R.string.no_file_name));
                    return;
                }
                if (intent.getData() != null) {
                    Uri fileUri = intent.getData();
                    if ("file".equals(fileUri.getScheme())) {
                        filepath = fileUri.getEncodedPath(); // filePath
                    } else {
                        filepath = fileUri.toString();
                    }
                }

                // URLDecoder also turns '+' into a space, so a name such as a+b.mp3 decodes to a
                // path that may not exist; the fallback below retries with the raw text.
                try {
                    uri1 = URLDecoder.decode(filepath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                File file = new File(uri1);
                if (!file.exists()) // if not found, try the path from the uri string
                {
                    Uri fileUri = intent.getData();
                    if ("file".equals(fileUri.getScheme()))
                    {
                        String uriString = fileUri.toString(); // filePath
                        String asFile = uriString.substring(7,uriString.length());

                        File fileN = new File(asFile);
                        if(fileN.exists()) {
                            uri1 = asFile;
                        } else {
                            onInputFileError(getString(R.string.file_not_exist, uri1)); // only if path are not exist, show error
                            return;
                        }
                    } else {
                        onInputFileError(getString(R.string.file_not_exist, uri1)); // only if path are not exist, show error

                        return;
                    }
                }
                loadFile = true;
            }
        }

        // Created before loading starts, because the loading thread posts its result through this
        // handler.
        mHandler = new Handler();
        // The layout and mWavViewAndRuler must exist before resetAfterOrientationChange or
        // loadFromFile, since both use the view.
        loadGui();
        if (getLastCustomNonConfigurationInstance() != null) {
            resetAfterOrientationChange((BundleContainer) getLastCustomNonConfigurationInstance());
        } else if (loadFile) {
            loadFromFile(uri1);
        }
        mLastClickTime = 0;
        playHoldCount = 0;
        fmHelper = new FMHelper(this);
        // Initialize Analytics
        Analytics.init(getApplication());


    }

    /**
     * Updates the activity's selection state and loop bounds first, then tells the view;
     * setShowSelection does the same through a different view call.
     */
    private void resetShowSelection(boolean showSelection) {
        onShowSelectionChanged(showSelection);
        mWavViewAndRuler.resetShowSelectionPub(showSelection);
    }


    /**
     * Non-cancelable error dialog; its only button finishes the activity, so the editor is never
     * left open without a file.
     */
    private void onInputFileError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error))
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passes the current view state so the merge dialog can hand back view parameters; the outcome
     * arrives in reportMergeEnded.
     */
    private void onMerge() {

        MergeDialog mergeDialog = MergeDialog.newInstance(mSoundFile.getOriginalFile().getAbsolutePath(),
                mTempDir,
                mOffset,
                mZoom,
                mStartScreenPos,
                mEndScreenPos,
                mPlayFileFrame,
                mShowSelection
        );
        mergeDialog.setMergeEndedListener(this);
        mergeDialog.show(getSupportFragmentManager(), MERGE_DIALOG);
    }

    /**
     * Opens the file browser in file-picker mode at the given folder; the chosen file returns
     * under REQUEST_CODE_MERGE_FILE and is handed to the merge dialog found by its tag.
     */
    public void pickFileToMerge(String startPath) {

        Intent intent = new Intent(this, OpenFileActivity.class);
        intent.setData(Uri.parse("file://" + startPath));

        intent.putExtra("picker", true);
        intent.putExtra("filePicker", true);
        intent.putExtra("title", getResources().getString(R.string.merge_source_file));
        intent.putExtra("button_ok", getResources().getString(R.string.next));


        startActivityForResult(intent, REQUEST_CODE_MERGE_FILE);
    }

    /**
     * Same browser in folder-picker mode; the chosen folder returns under REQUEST_CODE_PICK_FOLDER
     * and is handed to the open save-as dialog.
     */
    public void pickFolder(String startPath) {
        Intent intent = new Intent(this, OpenFileActivity.class);
        intent.setData(Uri.parse("file://" + startPath));

        intent.putExtra("picker", true);
        intent.putExtra("folderPicker", true);
        intent.putExtra("title", getResources().getString(R.string.saveas_select_folder));

        startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
    }

    /**
     * Create menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each submenu is added with its group constant as item id; the menu is then enabled and
        // disabled item by item in onPrepareOptionsMenu, which looks the items up by these ids.
        SubMenu menuSample = menu.addSubMenu(Menu.NONE, FILE_GROUP, Menu.NONE, R.string.menu_file);
        menuSample.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuSample.add(FILE_GROUP, SAVE, Menu.NONE, R.string.save_menu_name);
        menuSample.add(FILE_GROUP, SAVE_AS, Menu.NONE, R.string.saveas_menu_name).setIcon(getIconFontDrawable(AntonIcons.Icon.as_save));
        menuSample.add(FILE_GROUP, SAVE_SELECTION_AS, Menu.NONE, R.string.save_sel_as_menu_name);
        menuSample.add(FILE_GROUP, METADATA, Menu.NONE, R.string.metadata_menu_name);
        menuSample.add(FILE_GROUP, RINGTON, Menu.NONE, R.string.ringtone_menu_name);
        menuSample.add(FILE_GROUP, EXIT, Menu.NONE, R.string.menu_exit).setIcon(getIconFontDrawable(FontAwesome.Icon.faw_sign_out));

        SubMenu viewSample = menu.addSubMenu(Menu.NONE, VIEW_GROUP, Menu.NONE, R.string.menu_view);
        viewSample.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        viewSample.add(VIEW_GROUP, SHOW_SELECTION, Menu.NONE, R.string.menu_show_selection).setIcon(getIconFontDrawable(AntonIcons.Icon.as_select));
        viewSample.add(VIEW_GROUP, SELECT_ALL, Menu.NONE, R.string.menu_select_all);
        viewSample.add(VIEW_GROUP, SELECT_TO_START, Menu.NONE, R.string.menu_select_to_start);
        viewSample.add(VIEW_GROUP, SELECT_TO_END, Menu.NONE, R.string.menu_select_to_end);
        viewSample.add(VIEW_GROUP, SET_RANGE, Menu.NONE, R.string.set_range_menu);
        viewSample.add(VIEW_GROUP, FIT_SELECTION, Menu.NONE, R.string.menu_fit_selection).setIcon(getIconFontDrawable(AntonIcons.Icon.as_show_selected));
        viewSample.add(VIEW_GROUP, FIT_PROJECT, Menu.NONE, R.string.menu_fit_project).setIcon(getIconFontDrawable(AntonIcons.Icon.as_show_all));
        viewSample.add(VIEW_GROUP, ZOOM_IN, Menu.NONE, R.string.menu_zoom_in).setIcon(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
        viewSample.add(VIEW_GROUP, ZOOM_OUT, Menu.NONE, R.string.menu_zoom_out).setIcon(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
        viewSample.add(VIEW_GROUP, CHANNELS, Menu.NONE, R.string.channels_enable_menu);
        viewSample.add(VIEW_GROUP, DYNAMIC_RANGE, Menu.NONE, R.string.dr_menu);
        viewSample.add(VIEW_GROUP, FREQUENCY, Menu.NONE, R.string.frequencyanalysis_menu_name).setIcon(getIconFontDrawable(AntonIcons.Icon.as_freq_analysis));
        viewSample.add(VIEW_GROUP, SPECTRUM, Menu.NONE, R.string.spectrum_menu_name).setIcon(getIconFontDrawable(AntonIcons.Icon.as_spectral_analysis));

        SubMenu editSample = menu.addSubMenu(Menu.NONE, EDIT_GROUP, Menu.NONE, R.string.menu_edit);
        editSample.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        editSample.add(EDIT_GROUP, EDIT_UNDO, Menu.NONE, R.string.menu_undo).setIcon(getIconFontDrawable(GoogleMaterial.Icon.gmd_undo));
        editSample.add(EDIT_GROUP, EDIT_REDO, Menu.NONE, R.string.menu_redo).setIcon(getIconFontDrawable(GoogleMaterial.Icon.gmd_redo));
        editSample.add(EDIT_GROUP, EDIT_CUT, Menu.NONE, R.string.menu_cut).setIcon(getIconFontDrawable(GoogleMaterial.Icon.gmd_content_cut));
        editSample.add(EDIT_GROUP, EDIT_COPY, Menu.NONE, R.string.menu_copy).setIcon(getIconFontDrawable(GoogleMaterial.Icon.gmd_content_copy));
        editSample.add(EDIT_GROUP, EDIT_PASTE, Menu.NONE, R.string.menu_paste).setIcon(getIconFontDrawable(AntonIcons.Icon.as_icon_paste));
        editSample.add(EDIT_GROUP, EDIT_DELETE, Menu.NONE, R.string.menu_delete).setIcon(getIconFontDrawable(AntonIcons.Icon.as_delete));
        editSample.add(EDIT_GROUP, EDIT_TRIM, Menu.NONE, R.string.menu_trim).setIcon(getIconFontDrawable(AntonIcons.Icon.as_trim));
        editSample.add(EDIT_GROUP, EDIT_TRIM_START, Menu.NONE, R.string.menu_trim_start);
        editSample.add(EDIT_GROUP, EDIT_TRIM_END, Menu.NONE, R.string.menu_trim_end);
        editSample.add(EDIT_GROUP, EDIT_SILENCE, Menu.NONE, R.string.menu_silence).setIcon(getIconFontDrawable(AntonIcons.Icon.as_fill_silence));
        editSample.add(EDIT_GROUP, SWAP_CHANNALS, Menu.NONE, R.string.effect_swap_channels_name);

        SubMenu effectsMenu = menu.addSubMenu(Menu.NONE, EFFECTS_GROUP, Menu.NONE, R.string.menu_effects);
        effectsMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The effects submenu is built from mEffectManager, so CreateEffectManager (called from
        // loadGui) must have run before the menu is created.
        for (Effect effect : mEffectManager) {
            effectsMenu.add(EFFECTS_GROUP, effect.GetID() + EFFECTS_ID_ADD, Menu.NONE, effect.GetEffectMenuName());
        }

        // Merge and Settings get no child items, so selecting the submenu item itself reaches the
        // MERGE or SETTINGS case in onOptionsItemSelected.
        SubMenu mergeMenu = menu.addSubMenu(Menu.NONE, MERGE, Menu.NONE, R.string.menu_merge);
        mergeMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SubMenu Settings = menu.addSubMenu(Menu.NONE, SETTINGS, Menu.NONE, R.string.menu_setting);
        Settings.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle "what to do when menu item is selected" events.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than opening one of the four groups pauses playback first, so edits,
        // saves and dialogs start with the audio stopped.
        int itemId = item.getItemId();
        Log.i(TAG, "onOptionsItemSelected: id =" + itemId);
        switch (itemId) {
            case FILE_GROUP:
            case VIEW_GROUP:
            case EDIT_GROUP:
            case EFFECTS_GROUP:
                break;
            default:
                if (mIsPlaying) {
                    handlePause();
                }
        }
        // Effect path: look up the effect by menu id, set its range from the selection, attach the
        // sound file, optionally check temp space, Init, then run it or show its dialog.
        if (item.getGroupId() == EFFECTS_GROUP) {
            mCurEffect = mEffectManager.GetEffect(item.getItemId() - EFFECTS_ID_ADD);
            Analytics.sendCategory("Effects", mCurEffect.GetEnglishName());
            setEffectRange(mCurEffect);
            mCurEffect.setSoundFile(mSoundFile);
            // For effects that ask for it, the space they report as needed is checked against free
            // bytes in the temp folder; a shortfall shows a warning and nothing runs.
            if (mCurEffect.isHeedCheckSizeOnOpen()) {
                if (!isEnoghSize(mCurEffect.getNeedSize(), Helper.getBytesAvailable(mTempDir))) {
                    return true;
                }
            }
            if (!mCurEffect.Init()) {
                handleError(getResources().getString(R.string.effect_init_error));
                return true;
            }

            // When askBefore returns false the click ends here and this method runs nothing for
            // the effect.
            boolean showDialog = mCurEffect.askBefore();
            if (!showDialog) {
                return true;
            }

            // With a dialog, execution waits for onEffectDialogOkClick; an effect without a dialog
            // runs at once.
            DialogFragment dialog = mCurEffect.getDialog();
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "MyDialog");
            } else {
                executeEffect(mCurEffect);
            }
        } else {
            switch (itemId) {
                case FILE_GROUP:
                    break;
                case MERGE:
                    Analytics.sendCategory("Menu-Merge", "Merge");
                    onMerge();
                    break;
                case SAVE:
                    Analytics.sendCategory("Saving", "Save");
                    save(SaveEnd.NONE);
                    break;
                case SAVE_AS:
                    Analytics.sendCategory("Saving", "Save as (Menu - Fail)");
                    saveAs(SaveEnd.NONE);
                    break;
                case SAVE_SELECTION_AS:
                    Analytics.sendCategory("Saving", "Save selection as");
                    saveAs(SaveEnd.SELECTED);
                    break;
                case METADATA:
                    Analytics.sendCategory("Menu-File", "Metadata");
                    onMetadata();
                    break;
                case RINGTON:
                    Analytics.sendCategory("Menu-File", "Rington");
                    onRingtonWithPermissions();
                    break;
                case EXIT:
                    onExit();
                    break;
                case SETTINGS:
                    onSettings();
                    break;
                case TEST_SPACE:

                    onTestSpace();
                break;
                case VIEW_GROUP:
                    break;
                case SHOW_SELECTION:
                    resetShowSelection(!mShowSelection);
                    break;
                case SELECT_ALL:
                    mWavViewAndRuler.selectAll();
                    break;
                case SELECT_TO_START:
                    mWavViewAndRuler.selectToStart();
                    break;
                case SELECT_TO_END:
                    mWavViewAndRuler.selectToEnd();
                    break;
                case SET_RANGE:
                    Analytics.sendCategory("Menu-View", "Set Range");
                    showSelectionDialog();
                    break;
                case FIT_SELECTION:
                    mWavViewAndRuler.fitSelection();
                    break;
                case FIT_PROJECT:
                    mWavViewAndRuler.fitProject();
                    break;
                case ZOOM_IN:
                    mWavViewAndRuler.zoomIn();
                    break;
                case ZOOM_OUT:
                    mWavViewAndRuler.zoomOut();
                    break;
                case CHANNELS:
                    Analytics.sendCategory("Menu-View", "Channels");
                    onChannels();
                    break;
                case DYNAMIC_RANGE:
                    Analytics.sendCategory("Menu-View", "DynamicRange");
                    onDynamicRange();
                    break;
                case FREQUENCY:
                    Analytics.sendCategory("Menu-View", "Frequency Analysis");
                    frequencyAnalysis();
                    break;
                case SPECTRUM:
                    Analytics.sendCategory("Menu-View", "Spectrum Analysis");
                    spectrumAnalysis();
                    break;
                case REFRESH:
                    refreshDrawData();
                    break;
                case EDIT_GROUP:
                    break;
                case EDIT_UNDO:
                    editUndo();
                    break;
                case EDIT_REDO:
                    editRedo();
                    break;
                case EDIT_CUT:
                    editCut();
                    break;
                case EDIT_COPY:
                    editCopy();
                    break;
                case EDIT_PASTE:
                    editPaste();
                    break;
                case EDIT_DELETE:
                    editDelete();
                    break;
                case EDIT_TRIM:
                    editTrim();
                    break;
                case EDIT_TRIM_START:
                    editTrimStart();
                    break;
                case EDIT_TRIM_END:
                    editTrimEnd();
                    break;
                case EDIT_SILENCE:
                    editSilenceAudio(null, mStartScreenPos, mEndScreenPos);
                    break;
                case SWAP_CHANNALS:
                    Analytics.sendCategory("Menu-Edit", "Swap Channels");
                    onSwapChannels();
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * From Android M the app needs the write-settings permission to change the ringtone; without
     * it the system settings screen for this package opens and the user has to pick the menu item
     * again afterwards.
     */
    private void onRingtonWithPermissions() {
        boolean needPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needPermission = !Settings.System.canWrite(this);
        }

        if (needPermission) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } else {
            onRington();
        }
    }

    /**
     * Builds a unique name in the original file's folder: "Rington" plus "_title" when the
     * metadata has a title, with a wav extension for wav originals and mp3 otherwise; e.g.
     * /music/song.wav titled Intro gives /music/Rington_Intro.wav or a unique variant from
     * Helper.getUniqueName.
     */
    private void onRington() {
        String path;
        String fileNameOriginal = mSoundFile.getOriginalFile().getAbsolutePath();
        path = FilenameUtils.getFullPath(fileNameOriginal);
        String extension = FilenameUtils.getExtension(fileNameOriginal);
        String defaultExt = "mp3";
        if (extension.equalsIgnoreCase("wav")) {
            defaultExt = "wav";
        }
        mSoundFile.refreshMetadata(); // refresh metadata so the title can be used in the new name
        String newName = "Rington" + ((mSoundFile.getMetadata() == null
                || mSoundFile.getMetadata().getTitle().isEmpty()) ? "" : "_" + mSoundFile.getMetadata().getTitle());
        String uniqueName = Helper.getUniqueName(path + "/" + newName + "." + defaultExt);
        // Copies the file byte for byte only when it is an mp3 or wav and has no unsaved changes;
        // in every other case the current audio is exported, and the RINGTON callback sets the
        // ringtone once the export ends.
        if (!(!extension.equalsIgnoreCase("mp3") && !extension.equalsIgnoreCase("wav") || mSoundFile.isChanged())) {
            File f = new File(uniqueName);
            try {
                FileUtils.copyFile(mSoundFile.getOriginalFile(), f);
                setRington(f);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                DialogHelper.showWarning(EditActivity.this, R.string.alert_title_failure, R.string.saveas_exception_io);
            }
        } else {
            mSaveEndCallback = SaveEnd.RINGTON;
            IExportFactory exportFactory = ExportFactory.createExportFromFile(uniqueName);
            if (exportFactory != null) {
                ExportFragment exportFragment = exportFactory.create(EditActivity.this);
                exportFragment.setSaveEndedListener(EditActivity.this);
                // Exports the whole file: the range arguments are 0 and 0 with isSelection false.
                exportFragment.execute(this, mSoundFile, new File(uniqueName), 0, 0, false);
            }
        }
    }

    /**
     * Turns the selection on first, so the dialog is always created with mShowSelection true.
     */
    private void frequencyAnalysis() {
        if(!mShowSelection) {
            resetShowSelection(true);
        }

        FrequencyAnalysisDialog frequencyAnalysisDialog;
        frequencyAnalysisDialog = FrequencyAnalysisDialog.newInstance(this, mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
        frequencyAnalysisDialog.show(getSupportFragmentManager(), "MyDialog");

    }

    /**
     * Reads the frame count from the clipboard buffer's WAV header; an IOException gives -1, which
     * editPaste treats as a stale buffer and clears.
     */
    private int getBufferFrames() {
        WavReader wavReader = new WavReader(App.mBufferFile);
        try {
            wavReader.Open();
            int frames = wavReader.getFrames();
            wavReader.CloseFile();
            return frames;
        } catch (IOException ex) {
            ThrowableExtension.printStackTrace(ex);
            return -1;
        }
    }


    private void spectrumAnalysis() {
        SpectrumAnalysisDialog spectrumAnalysisDialog;
        spectrumAnalysisDialog = SpectrumAnalysisDialog.newInstance(this, mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
        spectrumAnalysisDialog.show(getSupportFragmentManager(), "MyDialog");
    }


    private void onTestSpace() {
        TestSpaceDialog.newInstance().show(getSupportFragmentManager(), "TestDialog");
    }

    private void onMetadata() {
        MetadataDialog metadataDialog = new MetadataDialog();
        metadataDialog.show(getSupportFragmentManager(), null);
    }

    private void onDynamicRange() {
        DynamicRangeDialog dynamicRangeDialog = new DynamicRangeDialog();
        dynamicRangeDialog.show(getSupportFragmentManager(), null);
    }

    private void onExit() {
        onExitSave(SaveEnd.EXIT);
    }

    /**
     * Stores the current temp data size for the settings screen, and flags onResume to re-read the
     * preferences when the user comes back.
     */
    private void onSettings() {
        App.curDirSize = getTempDirSize();
        startActivity(new Intent(this, EditorPreferenceActivity.class));
        mSettingsChanged = true;
    }

    /**
     * Channel selection is offered only for files with more than one channel.
     */
    private void onChannels() {
        if (mSoundFile.getChannels() > 1) {
            SelectChannelDialog selectChannelDialog = SelectChannelDialog.newInstance(mSoundFile.getChannelsEnables());
            selectChannelDialog.show(getSupportFragmentManager(), "MyDialog");
        }

    }

    private void refreshDrawData() {
        executeRefresh();
    }

    /**
     * Redraws without resetting the draw data, unlike updateDisplay, which calls
     * updateDisplayWithDrawReset.
     */
    public void updateDisplayWithotReset() {
        mWavViewAndRuler.updateDisplay();
        invalidateOptionsMenu();
    }

    /**
     * Bytes a temp-folder move has to carry: undo/redo files plus the clipboard buffer; onResume
     * checks the new folder's free space against this.
     */
    private long getTempDirSize() {
        return mSoundFile.getUndoRedoFilesSize() + getBufferSize();
    }

    private long getBufferSize() {
        return App.mBufferFile != null ? App.mBufferFile.length() : 0;
    }

    /**
     * Rejects a result whose frame count is at or below the minimum audio buffer size; e.g. with a
     * minimum of 4096, 4096 is refused and 4097 accepted.
     */
    private boolean checkResultSize(int resultFrames) {
        if (resultFrames <= mSoundFile.getMinAudioBufferSize()) {/* too small selection */
            new AlertDialog.Builder(EditActivity.this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Needs a visible, non-empty selection; the free-space check uses the selection's save size,
     * and executeOperation later moves the Copy's output into the clipboard buffer file.
     */
    private void editCopy() {
        if (mShowSelection && mStartScreenPos < mEndScreenPos) {
            int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
            int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
            long requiredSize = mSoundFile.getSizeToSave(startFileFrame, endFileFrame);

            float bytesAvailable = Helper.getBytesAvailable(mTempDir);
            if (!isEnoghSize(requiredSize, bytesAvailable)) {
                return;
            }

            Copy copy = new Copy(this, mTempDir);
            copy.setProgressListener(progressListener);
            copy.setSoundFile(mSoundFile);
            copy.SetOperatinApplyRange(startFileFrame, endFileFrame);
            executeOperation(copy);
        }
    }

    /**
     * Example: a 10000-frame file cut from 2000 to 5000 leaves 7000 frames, and 6999 goes to
     * checkResultSize; the space check uses the size of the cut range.
     */
    private void editCut() {
        if (mShowSelection && mStartScreenPos < mEndScreenPos) {
            int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
            int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);

            long requiredSize = mSoundFile.getSizeToSave(startFileFrame, endFileFrame);
            float bytesAvailable = Helper.getBytesAvailable(mTempDir);
            if (!isEnoghSize(requiredSize, bytesAvailable)) {
                return;
            }
            int saveFrames = mSoundFile.getFileFrames() - (endFileFrame - startFileFrame);
            if (!checkResultSize(saveFrames - 1)) {
                return;
            }

            Cut cut = new Cut(this, mTempDir);
            cut.setProgressListener(progressListener);
            cut.setSoundFile(mSoundFile);
            cut.SetOperatinApplyRange(startFileFrame, endFileFrame);
            executeOperation(cut);
        }
    }

    /**
     * With all channels enabled, the delete runs at once in SoundFile; with only some channels,
     * the range is handled by a DeleteSingleBase silence operation in the background.
     */
    private void editDelete() {
        if (mShowSelection) {
            int startFileFrame;
            int endFileFrame;
            if (mSoundFile.isAllChannelsEnabled()) {
                startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
                endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
                int saveFrames = mSoundFile.getFileFrames() - (endFileFrame - startFileFrame);
                if (!checkResultSize(saveFrames - 1)) /* too small result */ {
                    return;
                }
                // Predicts the draw mode for the shorter result; if it differs from the current
                // mode, a Refresh rebuilds the draw data after the delete.
                int saveFramesSecondMode = new DrawData(mSoundFile.getChannels(), saveFrames - 1, true).getDrawMode();

                int mode = mSoundFile.getDrawMode();

                if (mSoundFile.editDelete(getResources().getString(R.string.menu_delete), mStartScreenPos, mEndScreenPos)) {
                    int playFrame;
                    // The cursor is kept on the same audio. Inside the deleted range it moves to
                    // the range start. After the range it shifts left. Example: deleting 100..200
                    // with the cursor at 250 → 250 − 100 − 1 = 149.
                    if (mPlayFileFrame > startFileFrame && mPlayFileFrame <= endFileFrame) {
                        playFrame = startFileFrame;
                    } else if (mPlayFileFrame > endFileFrame) {
                        playFrame = mPlayFileFrame - (endFileFrame - startFileFrame) - 1;
                    } else {
                        playFrame = mPlayFileFrame;
                    }
                    mWavViewAndRuler.resetDraw();
                    // The selection collapses to its start, with start and end both set to
                    // mStartScreenPos.
                    SoundViewParams soundViewParams = new SoundViewParams(mOffset, mZoom, mStartScreenPos, mStartScreenPos, playFrame, mShowSelection);
                    setSoundViewParams(soundViewParams);
                    if (saveFramesSecondMode != mode) {
                        executeRefresh();
                    }
                }
            } else {
                editSilenceAudio(new DeleteSingleBase(this), mStartScreenPos, mEndScreenPos);
            }
        }
    }

    /**
     * After an undo whose data asks for a screen reset, zoom, offset, cursor and selection go back
     * to their defaults before the caption and view are refreshed.
     */
    private void editUndo() {
        if (mSoundFile != null) {
            if (mSoundFile.getUndoSize() > 0) {
                UndoRedoData undoRedoData = mSoundFile.undo();
                if (undoRedoData != null) {
                    if (undoRedoData.isScreenReset()) {
                        initDefaultSoundFileProperties();
                    }
                    UpdateFileInfo();
                    updateDisplay();
                }
            }
        }
    }

    /**
     * Mirror of editUndo for the redo stack.
     */
    private void editRedo() {
        if (mSoundFile != null) {
            if (mSoundFile.getRedoSize() > 0) {
                UndoRedoData undoRedoData = mSoundFile.redo();
                if (undoRedoData != null) {
                    if (undoRedoData.isScreenReset()) {
                        initDefaultSoundFileProperties();
                    }
                    UpdateFileInfo();
                    updateDisplay();
                }
            }
        }
    }

    /**
     * Pastes the clipboard buffer file: over the selection when one is shown, else at the cursor;
     * with only some channels enabled it always inserts at a single frame.
     */
    private void editPaste() {
        if (mSoundFile != null && !isBufferEmpty()) {
            int screenStart = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
            int screenEnd = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
            Paste paste = new Paste(this, mTempDir, getBufferFile());
            int frames = getBufferFrames();
            // A buffer that cannot be read or has no frames is dropped, so the paste item and
            // button turn inactive.
            if (frames <= 0) {
                App.mBufferFile = null;
                invalidateOptionsMenu();
                return;
            }
            paste.setProgressListener(progressListener);
            paste.setSoundFile(mSoundFile);
            if (mSoundFile.isAllChannelsEnabled()) {
                // Example: 44100 buffer frames in stereo at 2 bytes per sample give 44100 × 2 × 2
                // = 176400 bytes.
                long pasteSize = frames * mSoundFile.getChannels() * mSoundFile.getBytewidth();
                if (mShowSelection) {
                    // Replacing the selection: the result size is the whole file minus the
                    // selection plus the pasted audio.
                    long requiredSize = mSoundFile.getSizeToSave() - mSoundFile.getSizeToSave(screenStart, screenEnd) + pasteSize;
                    float bytesAvailable = Helper.getBytesAvailable(mTempDir);
                    if (!isEnoghSize(requiredSize, bytesAvailable)) {
                        return;
                    }
                    paste.SetOperatinApplyRange(screenStart, screenEnd);
                } else {
                    long requiredSize = mSoundFile.getSizeToSave() + pasteSize;
                    float bytesAvailable = Helper.getBytesAvailable(mTempDir);
                    if (!isEnoghSize(requiredSize, bytesAvailable)) {
                        return;
                    }
                    paste.SetOperatinApplyRange(mPlayFileFrame, mPlayFileFrame);
                }
                executeOperation(paste);
            } else {
                // Partial channels: the paste starts at the cursor, or at the selection start when
                // shown, and the file grows only if the paste runs past its end; e.g. 500 frames
                // at frame 800 of a 1000-frame file need room for 1300 frames of the active
                // channels.
                int insertFrame;
                if(!mShowSelection) {
                    insertFrame = mPlayFileFrame;
                } else {
                    insertFrame = screenStart;
                }

                long requiredSize = mSoundFile.getSizeToSave();
                if(insertFrame + frames > mSoundFile.getFileFrames()) {
                    requiredSize = (insertFrame + frames) * mSoundFile.getActiveChannels() * mSoundFile.getBytewidth();
                }

                float bytesAvailable = Helper.getBytesAvailable(mTempDir);
                if (!isEnoghSize(requiredSize, bytesAvailable)) {
                    return;
                }
                paste.SetOperatinApplyRange(insertFrame, insertFrame);
                executeOperation(paste);
            }
        }
    }

    private void editTrim() {
        if (mShowSelection) {
            editTrim(mStartScreenPos, mEndScreenPos);
        }
    }

    /**
     * Keeps only the given range; the cursor keeps its place in the audio if inside, else goes to
     * 0, e.g. trimming to 1000..5000 moves a cursor at 1500 to 500 and one at 6000 to 0.
     */
    private void editTrim(int startScreenPos, int endScreenPos) {
        if (mSoundFile.isAllChannelsEnabled()) {
            int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(startScreenPos);
            int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(endScreenPos);
            if (!checkResultSize(endFileFrame - startFileFrame + 1)) {
                return;
            }
            int saveFrames = endFileFrame - startFileFrame + 1;
            int saveFramesSecondMode = new DrawData(mSoundFile.getChannels(), saveFrames, true).getDrawMode();
            int mode = mSoundFile.getDrawMode();

            if (mSoundFile.editTrim(getResources().getString(R.string.menu_trim), startScreenPos, endScreenPos)) {
                int playFrame = 0;
                if (mPlayFileFrame <= endFileFrame && mPlayFileFrame >= startFileFrame) {
                    playFrame = mPlayFileFrame - startFileFrame;
                }

                mWavViewAndRuler.updateMaxScreenFrames();
                int maxPos = mWavViewAndRuler.getMaxScreenFrame();
                mWavViewAndRuler.resetDraw();
                // After a trim the view resets to zoom 1.0, offset 0 and a selection covering the
                // whole result.
                SoundViewParams soundViewParams = new SoundViewParams(0, 1.0, 0, maxPos, playFrame, mShowSelection);
                setSoundViewParams(soundViewParams);
                if (saveFramesSecondMode != mode) {
                    executeRefresh();
                }
            }
        } else {
            // With only some channels enabled, the trim runs as a TrimSingleBase silence operation
            // instead.
            editSilenceAudio(new TrimSingleBase(this), startScreenPos, endScreenPos);
        }
    }

    /**
     * Keeps the audio from the selection end to the last screen frame.
     */
    private void editTrimEnd() {
        if (mShowSelection) {
            editTrim(mEndScreenPos, mWavViewAndRuler.getMaxScreenFrame());
        }
    }

    /**
     * Keeps the audio from the first frame to the selection start.
     */
    private void editTrimStart() {
        if (mShowSelection) {
            editTrim(0, mStartScreenPos);
        }
    }


    /**
     * The iSingleBase argument is null for a plain silence and a Delete or Trim variant for
     * partial-channel edits; with all channels enabled, the silence runs at once on the current
     * selection.
     */
    private void editSilenceAudio(ISingleBase iSingleBase, int startScreenPos, int endScreenPos) {
        if (mShowSelection) {
            if (mSoundFile.isAllChannelsEnabled()) {
                if (mSoundFile.editSilence(getResources().getString(R.string.menu_silence), mStartScreenPos, mEndScreenPos)) {
                    updateDisplay();
                }
            } else {
                int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(startScreenPos);
                int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(endScreenPos);
                float bytesAvailable = Helper.getBytesAvailable(mTempDir);
                // The free-space check for the background operation uses the size of saving the
                // whole file.
                long requiredSize = mSoundFile.getSizeToSave();
                if (!isEnoghSize(requiredSize, bytesAvailable)) {
                    return;
                }

                SilenceAudio silenceAudio = new SilenceAudio(this, mTempDir, iSingleBase);
                silenceAudio.setProgressListener(progressListener);
                silenceAudio.setSoundFile(mSoundFile);
                silenceAudio.SetOperatinApplyRange(startFileFrame, endFileFrame);
                executeOperation(silenceAudio);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean writeAllowed(File f) {
        Uri uri = Uri.fromFile(f.getParentFile());
        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void triggerStorageAccessFramework() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
    }

    /**
     * Stores the chosen tree URI in the default preferences under "URI" and takes a persistable
     * grant using only the read and write bits of the result's flags; a cancelled result does
     * nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestOnExternalSD(int resultCode, Intent result) {
        // Android5 file request
        if (resultCode == RESULT_OK) {
            Uri treeUri = result.getData();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (treeUri != null) {
                prefs.edit().putString("URI", treeUri.toString()).commit();
            }
            final int takeFlags = result.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        } else {
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    onRington();

                } else {

                    Toast.makeText(EditActivity.this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();


                }
                return;
            }
        }


    }

    /**
     * Records the option for the save-end handler; SELECTED makes the dialog save only the
     * selection.
     */
    private void saveAs(SaveEnd option) {
        boolean isSelection = option == SaveEnd.SELECTED;
        mSaveEndCallback = option;
        SaveAsDialog saveAsDialog = SaveAsDialog.newInstance(mSoundFile.getOriginalFile().getAbsolutePath(), mStartScreenPos, mEndScreenPos, isSelection);
        saveAsDialog.show(getSupportFragmentManager(), SAVE_DIALOG);
    }


    /**
     * A file whose extension cannot be exported falls back to save-as; otherwise the audio is
     * written back over the original file in its own format.
     */
    private void save(SaveEnd option) {
        boolean isSelection = option == SaveEnd.SELECTED;
        if (!ExportFactory.isFilenameSupported(mSoundFile.getOriginalFile().getName())) {
            saveAs(option);
            return;
        }
        mSaveEndCallback = option;
        mSoundFile.refreshMetadata();
        IExportFactory exportFactory = ExportFactory.createExportFromFile(mSoundFile.getOriginalFile().getName());
        if (exportFactory != null) {
            ExportFragment exportFragment = exportFactory.create(EditActivity.this);
            exportFragment.onCreate(null); // never attached: reads the saved settings from its arguments
            exportFragment.setSaveEndedListener(EditActivity.this);
            // The selection is converted to file frames here, but the export uses it only when
            // isSelection is true.
            exportFragment.execute(this, mSoundFile, mSoundFile.getOriginalFile(),
                    mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                    mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos),
                    isSelection);
        }
    }

    /**
     * Logs the exception and shows the alert that finishes the activity, with details as its
     * message.
     */
    private void handleFatalError(final CharSequence errorInfo, final CharSequence details, final Exception e) {
        ThrowableExtension.printStackTrace(e);
        showFinalAlert(e, details);
    }

    /**
     * Show a "final" alert dialog that will exit the activity
     * after the user clicks on the OK button.  If an exception
     * is passed, it's assumed to be an error condition, and the
     * dialog is presented as an error.  If there's no exception,
     * it's a success message.
     */
    private void showFinalAlert(Exception e, CharSequence message) {
        CharSequence title;
        if (e != null) {
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            title = getResources().getText(R.string.alert_title_success);
        }

        new AlertDialog.Builder(EditActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Times come from the current selection, cursor and file length; the dialog's choices come
     * back through setStartFileTime, setEndFileTime and setPlayFileTime.
     */
    private void showSelectionDialog() {
        StartEndSelectionDialog startEndSelectionDialog;
        startEndSelectionDialog = StartEndSelectionDialog.newInstance(EditActivity.this,
                mSoundFile.screenFrameToTime(mStartScreenPos), mSoundFile.screenFrameToTime(mEndScreenPos),
                mSoundFile.getMaxTime(), mSoundFile.getTimeFromFileFrame(mPlayFileFrame));
        startEndSelectionDialog.show(getSupportFragmentManager(), "MyDialog");
    }


    /**
     * Play shows a pause icon while playing; the loop button is visible only while playing and
     * only if the loop-button preference is on.
     */
    private void enableDisableButtons() {
        if (mIsPlaying) {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_pause));
            if (mLoopButtonEnabled) {
                ibnLoop.setVisibility(View.VISIBLE);
            }
        } else {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
            ibnLoop.setVisibility(View.GONE);
        }
    }

    /**
     * 24 dp light-grey icon font drawable shared by the menu and the toolbar buttons.
     */
    private Drawable getIconFontDrawable(IIcon iIcon) {
        return new IconicsDrawable(EditActivity.this).icon(iIcon).color(Color.LTGRAY).sizeDp(24);
    }


    /**
     * Called on touch and short touch
     *
     * @param frame - new cursor file position
     */
    @Override
    public void onShortTouch(int frame) {
        // A tap pauses playback and moves the cursor to the touched frame.
        if (mIsPlaying) {
            handlePause();
        }
        Log.i(TAG, "onShortTouch: ");
        setPlayFileFrame(frame);
        mWavViewAndRuler.updateDisplay();
    }


    @Override
    public void onStartMarkerLongPress() {
        Analytics.sendCategory("Waveform", "Selection");
        showSelectionDialog();
    }

    @Override
    public void onEndMarkerLongPress() {
        Analytics.sendCategory("Waveform", "Selection");
        showSelectionDialog();
    }

    @Override
    public void onChannelActionUp(int channel) {
        Analytics.sendCategory("Waveform", "Channel", Integer.toString(channel));
        Log.i(TAG, "onChannelActionUp: channel = " + channel);
        // Toggles the touched channel; the waveform is redrawn only when SoundFile accepts the
        // change.
        boolean isSelect = !mSoundFile.isChannelEnabled(channel);
        if (mSoundFile.setChannelEnabled(channel, isSelect)) {
            updateDisplayWithotReset();
        }
    }

    @Override
    public void onShowSelectionChanged(boolean show) {
        // The menu is rebuilt and the loop bounds recomputed whenever the selection is shown or
        // hidden.
        mShowSelection = show;
        invalidateOptionsMenu();
        loopReset(ChangedSource.Selection);
    }

    @Override
    public void onStartScreenPosChanged(int startScreenPos) {
        mStartScreenPos = startScreenPos;
        invalidateOptionsMenu();
        loopReset(ChangedSource.StartPosition);
    }

    @Override
    public void onEndScreenPosChanged(int endScreenPos) {
        mEndScreenPos = endScreenPos;
        invalidateOptionsMenu();
        loopReset(ChangedSource.EndPosition);
    }

    /**
     * While playing with looping on, recomputes the loop bounds for the current sector after a
     * selection change and restarts from the new loop start when the cursor no longer fits; e.g.
     * Selected playing 1000..5000 with the cursor at 3000 and the end moved to 2500 restarts at
     * 1000.
     */
    private void loopReset(ChangedSource changeSource) {
        synchronized (this) {
            if (!(isPlaying() && mLoopEnabled)) {
                return;
            }

            int start = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
            int end = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
            boolean result = true;
            Log.i(TAG, "loopReset: source = " + changeSource + " sector = " + mPlaySector);
            // Start sector: the region now ends at the new selection start; a cursor already past
            // it restarts at 0, otherwise playback continues.
            if (changeSource == ChangedSource.StartPosition && mPlaySector == PlaySector.Start) {
                mPlayEndFrame = start;
                if (mPlayFileFrame >= start) {
                    mPlayFrameLoopStart = 0;
                } else {
                    result = false;
                }
            } else if ((changeSource == ChangedSource.StartPosition || changeSource == ChangedSource.EndPosition) && mPlaySector == PlaySector.Selected) {
                mPlayEndFrame = end;
                mPlayFrameLoopStart = start;
                if (mPlayFileFrame < end && mPlayFileFrame >= start) {
                    result = false;
                }
            } else if (changeSource == ChangedSource.EndPosition && mPlaySector == PlaySector.End) {
                mPlayFrameLoopStart = end;
                if (mPlayFileFrame < end) {
                    mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                } else {
                    result = false;
                }
            } else if (changeSource == ChangedSource.Selection) {
                if (!mShowSelection) {
                    mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                    mPlayFrameLoopStart = 0;
                    mPlaySector = PlaySector.All;
                } else {
                    mPlayEndFrame = end;
                    mPlayFrameLoopStart = start;
                    mPlaySector = PlaySector.Selected;
                    if (mPlayFileFrame < end && mPlayFileFrame >= start) {
                        result = false;
                    }
                }
            } else {
                result = false;
            }
            if (result) {
                mPlayStartFileFrame = mPlayFrameLoopStart;
                handleLoopPlay();
            }
        }
    }

    @Override
    public void onZoomChanged(double zoom) {
        mZoom = zoom;
        invalidateOptionsMenu();
    }

    /**
     * Called every time the wave view display is redrawn,
     * in order to update pointer position during playback.
     * All updates are synchronized to the waveView display.
     */
    @Override
    public void onWavViewDisplayUpdate() {
        // Cursor frame is the head position (see getCurPosition) plus the play start; the view
        // scrolls to centre it unless the whole loop region is on screen, e.g. offset 0, 1000
        // screen frames and zoom 1.0 with a loop at 200..800 gives no scrolling.
        if (!mIsPlaying) {
            return;
        }
        Log.i(TAG, "onWavViewDisplayUpdate: ");
        int lastPreviousFrame = this.mPlayFileFrame;
        setPlayFileFrame(getCurPosition() + mPlayStartFileFrame);
        int screenPos = mSoundFile.fileFrameToScreenFrame(this.mPlayFileFrame);
        boolean ensureFrameInView = !(mLoopEnabled
                && mSoundFile.fileFrameToScreenFrame(mPlayFrameLoopStart) >= mOffset
                && mSoundFile.fileFrameToScreenFrame(mPlayEndFrame) <= mOffset + mSoundFile.getMaxScreenFrame() * mZoom);
        if (ensureFrameInView) {
            mWavViewAndRuler.setOffsetGoalNoUpdate(screenPos - mWavViewAndRuler.getHalfDisplayFrames());
        }

        // At the end frame a looping play asks for one restart, since mIsLooped blocks repeats
        // until the thread clears it; otherwise playback stops and the cursor is placed on the end
        // frame.
        if (this.mPlayFileFrame >= mPlayEndFrame) {
            if (mLoopEnabled) {
                if (!mIsLooped) {
                    handleLoopPlay();
                }
            } else {
                handleStopPlay();
                setPlayFileFrame(mPlayEndFrame);
            }
        } else {
            // If the cursor does not move for more than 500 consecutive updates, playback is
            // stopped.
            if (lastPreviousFrame == this.mPlayFileFrame) {
                playHoldCount++;
                if (playHoldCount > 500) {
                    handleStopPlay();
                    playHoldCount = 0;
                }
            } else {
                playHoldCount = 0;
            }
        }

    }

    /**
     * A running play thread only gets the restart flag and handles it after its current PlaySound
     * call; with no thread, the head position is saved as the correction and a new thread plays
     * the loop region.
     */
    private void handleLoopPlay() {
        Log.i(TAG, "Loop End Restart");
        if (mPlayThreadRunning) {
            mIsLooped = true;
        } else {
            setPlayFileFrame(mPlayFrameLoopStart);
            mLoopPosCorrection = mSoundFile.getAudioTrack().getPlaybackHeadPosition();
            Log.i(TAG, "handleLoopPlay: ls = " + mPlayFrameLoopStart + " playEnd = " + mPlayEndFrame + " mPlayFileFrame " + mPlayFileFrame);

            startPlayThread(mPlayFrameLoopStart, mPlayEndFrame);
        }
    }

    /**
     * Synchronized on the activity like onPlay, handlePause and loopReset, so a stop cannot
     * interleave with a loop restart.
     */
    private void handleStopPlay() {
        synchronized (this) {
            Log.i(TAG, "Stop");
            if (mSoundFile.getAudioTrack() != null && mIsPlaying) {
                mSoundFile.getAudioTrack().stop();
            }
            mIsLooped = false;
            mIsPlaying = false;
            mLoopPosCorrection = 0;
            enableDisableButtons();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateListReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.sendScreenName("Editor");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateListReceiver, new IntentFilter("loadlist"));
        // Preferences are re-read only after the settings screen was opened.
        if (!mSettingsChanged) {
            return;
        }
        mSettingsChanged = false;
        // The loop preferences are re-read only when the loop-button preference itself changed.
        boolean isLoopButtonPrefEnabled = EditorPreferenceActivity.getIsLoopButtonEnabled(this);
        if (mLoopButtonEnabled != isLoopButtonPrefEnabled) {
            mLoopButtonEnabled = isLoopButtonPrefEnabled;
            mLoopEnabled = EditorPreferenceActivity.getIsLoopEnabled(this);
            Log.i(TAG, "onResume: mLoopEnabled = " + mLoopEnabled);
            if (mLoopButtonEnabled) {
                setLoopImage();
            }
        }

        App.holdSelRangeOnStartMove = EditorPreferenceActivity.getIsHoldSelRangeOnStartMove(this);

        boolean isUndoRedoEnabled = EditorPreferenceActivity.getIsUndoRedoEnabled(this);
        if (mSoundFile != null && mSoundFile.isUndoRedoEnabled() != isUndoRedoEnabled) {
            mSoundFile.setUndoRedoEnabled(isUndoRedoEnabled);
        }

        invalidateOptionsMenu();
        // A new temp folder must exist, be writable and have room for the current temp data; if
        // any check fails, the cache folder is used and a warning names the failed check.
        String newTempDir = EditorPreferenceActivity.getTempPathSimple(this);
        if (!newTempDir.equals(mTempDir)) {
            CheckData checkData = new CheckData();
            boolean success = EditorPreferenceActivity.checkDirExist(this, newTempDir, checkData) &&
                    EditorPreferenceActivity.checkAccess(this, newTempDir, checkData)
                    && EditorPreferenceActivity.checkSpace(this, newTempDir, getTempDirSize(), checkData);
            if (!success) {
                EditorPreferenceActivity.setTempDirToCache(this);
                newTempDir = EditorPreferenceActivity.getTempDirAsCache(this);
                DialogHelper.showWarning(EditActivity.this, getString(R.string.warning), checkData.message + ". " + getString(R.string.dir_was_changed_to_cache));
            }

            // ChangeTempDirTask moves the data; reportChangeTempDirEnded then applies or rolls
            // back the preference.
            if (!newTempDir.equals(mTempDir)) {
                ChangeTempDirTask changeTempDirTask = new ChangeTempDirTask(this, mTempDir, newTempDir, mSoundFile);
                changeTempDirTask.setChangeTempDirTaskEndedListener(this);
                changeTempDirTask.execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) {
        switch (requestCode) {
            case REQUEST_CODE_RECORD:
                if (resultCode == RESULT_OK && resultIntent != null) {
                    mRecordingFilename = resultIntent.getDataString();
                    if (mRecordingFilename != null) {
                        if (mRecordingFilename.startsWith("file://")) {
                            mRecordingFilename = mRecordingFilename.substring(7);
                        }
                    }
                    loadFromFile(mRecordingFilename);
                } else {
                    finish();
                }
                break;
            case REQUEST_CODE_PICK_FOLDER: {
                if (resultCode == RESULT_OK && resultIntent != null) {
                    String filename = resultIntent.getDataString();
                    if (filename != null) {
                        if (filename.startsWith("file://")) {
                            filename = filename.substring(7);
                        }
                        SaveAsDialog saveAsDialog = (SaveAsDialog) getSupportFragmentManager().findFragmentByTag(SAVE_DIALOG);
                        if (saveAsDialog != null) {
                            saveAsDialog.setFolder(filename);
                        }
                    }
                }
                break;
            }
            // Result of the storage-access request started through FMHelper.
            case FMHelper.REQUEST_CODE_LEXA: {
                requestOnExternalSD(resultCode, resultIntent);
                break;
            }
            case REQUEST_CODE_MERGE_FILE: {
                if (resultCode == RESULT_OK && resultIntent != null) {
                    String filename = resultIntent.getDataString();
                    Log.i("merge", "get filename = " + filename);
                    if (filename != null) {
                        if (filename.startsWith("file://")) {
                            filename = filename.substring(7);
                        }
                        MergeDialog mergeDialog = (MergeDialog) getSupportFragmentManager().findFragmentByTag(MERGE_DIALOG);
                        if (mergeDialog != null) {
                            mergeDialog.setFile(filename);
                        } else {
                            Log.e(TAG, "onActivityResult: mergeDialog == null");
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MergeDialog mergeDialog = (MergeDialog) getSupportFragmentManager().findFragmentByTag(MERGE_DIALOG);
                            reportMergeEnded(null);
                            if (mergeDialog != null) {
                                mergeDialog.dismiss();
                            }
                        }
                    }, 1);
                }
                break;
            }


        }
    }

    /**
     * Restores the state saved by onRetainCustomNonConfigurationInstance; with no sound file in
     * the container, only the loop, settings and second-file fields are restored.
     */
    private void resetAfterOrientationChange(BundleContainer bundleContainer) {
        mLoopEnabled = bundleContainer.isLoop();
        Log.i(TAG, "resetAfterOrientationChange: mLoopEnabled = " + mLoopEnabled);
        mSettingsChanged = bundleContainer.isSettingsChanged();
        mSecondSoundFile = bundleContainer.getSecondSoundFile();
        mSoundFile = bundleContainer.getSoundFile();
        if (mSoundFile == null) {
            return;
        }
        mSoundFile.setPlayListener(playListener);
        mWavViewAndRuler.resetAfterOrientationChange(bundleContainer);
        mStartScreenPos = bundleContainer.getStartScreenPos();
        mEndScreenPos = bundleContainer.getEndScreenPos();
        mOffset = bundleContainer.getOffset();

        mZoom = bundleContainer.getZoom();
        mTempDirMode = bundleContainer.getTempDirMode();

        mPlayFileFrame = bundleContainer.getPlayFileFrame();
        mShowSelection = bundleContainer.isShowSelection();
        mCurEffect = bundleContainer.getCurEffect();
        // Playback was paused before the state was saved, so the new instance starts stopped.
        mIsPlaying = false;

        mSaveEndCallback = bundleContainer.getSaveEndCallback();

        // After 10 ms the zoom is raised to the view's minimum if it is below it, then the menu
        // and caption are refreshed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                double minZoom = mWavViewAndRuler.getMinZoom();
                if (mZoom < minZoom) {
                    mZoom = minZoom;
                    mWavViewAndRuler.setZoomPub(mZoom);
                }

                invalidateOptionsMenu();
                UpdateFileInfo();
            }
        }, 10); // with delay
    }

    /**
     * Handle button clicks.
     */
    public void onClick(View sender) {
        // Inactive buttons do nothing; other buttons except zoom in and out are ignored within one
        // second of the last accepted click, e.g. a second Trim tap 600 ms after the first is
        // dropped.
        if (sender instanceof ImageButtonWithInactive) {
            ImageButtonWithInactive button = (ImageButtonWithInactive) sender;
            boolean state = button.isStateActive();
            if (!state) {
                return;
            }
        }
        if (sender.getId() != R.id.ibnMainZoomIn && sender.getId() != R.id.ibnMainZoomOut) {
            if (System.currentTimeMillis() - mLastClickTime < 1000) {
                return;
            }
        }
        mLastClickTime = System.currentTimeMillis();

        // Edits, analysis, undo and redo pause playback first; play, navigation, zoom, selection,
        // save and loop clicks leave it running.
        if (mIsPlaying) {
            switch (sender.getId()) {
                case R.id.ibnMainDelete:
                case R.id.ibnMainCut:
                case R.id.ibnMainTrim:
                case R.id.ibnMainSilence:
                case R.id.ibnMainPaste:
                case R.id.ibnFreqAnalyse:
                case R.id.ibnSpectrumAnalyse:
                case R.id.ibnMainUndo:
                case R.id.ibnMainRedo: {
                    handlePause();
                    break;
                }
                default:
                    break;
            }
        }

        switch (sender.getId()) {
            case R.id.ibnMainPlay:
                Analytics.sendCategory("Tools", "Play");
                onPlay();
                break;
            case R.id.ibnMainPrevious: {
                Analytics.sendCategory("Tools", "Step-backward");
                onStartPlayPos();
                break;
            }
            case R.id.ibnMainNext: {
                Analytics.sendCategory("Tools", "Step-foward");
                onEndPlayPos();
                break;
            }
            case R.id.ibnMainZoomIn: {
                Analytics.sendCategory("Tools", "ZoomIn");
                mWavViewAndRuler.zoomIn();
                break;
            }
            case R.id.ibnMainZoomOut: {
                Analytics.sendCategory("Tools", "ZoomOut");
                mWavViewAndRuler.zoomOut();
                break;
            }
            case R.id.ibnMainSelection: {
                Analytics.sendCategory("Tools", "ShowSelection");
                resetShowSelection(!mShowSelection);
                break;
            }
            case R.id.ibnMainSave: {
                Analytics.sendCategory("Saving", "Save as (Tools)");
                saveAs(SaveEnd.NONE);
                break;
            }
            case R.id.ibnMainUndo:
                Analytics.sendCategory("Tools", "Undo");
                editUndo();
                break;
            case R.id.ibnMainRedo:
                Analytics.sendCategory("Tools", "Redo");
                editRedo();
                break;
            case R.id.ibnMainZoomSel:
                Analytics.sendCategory("Tools", "ZoomSelected");
                mWavViewAndRuler.fitSelection();
                break;
            case R.id.ibnMainZoomFit:
                Analytics.sendCategory("Tools", "ZoomFit");
                mWavViewAndRuler.fitProject();
                break;
            case R.id.ibnMainTrim:
                Analytics.sendCategory("Tools", "Trim");
                editTrim();
                break;
            case R.id.ibnMainDelete:
                Analytics.sendCategory("Tools", "Delete");
                editDelete();
                break;
            case R.id.ibnMainCut:
                Analytics.sendCategory("Tools", "Cut");
                editCut();
                break;
            case R.id.ibnMainCopy:
                Analytics.sendCategory("Tools", "Copy");
                editCopy();
                break;
            case R.id.ibnMainSilence:
                Analytics.sendCategory("Tools", "Silence");
                editSilenceAudio(null, mStartScreenPos, mEndScreenPos);
                break;
            case R.id.ibnMainPaste:
                Analytics.sendCategory("Tools", "Paste");
                editPaste();
                break;
            case R.id.ibnFreqAnalyse:
                Analytics.sendCategory("Tools", "Frequency Analysis");
                frequencyAnalysis();
                break;
            case R.id.ibnSpectrumAnalyse:
                Analytics.sendCategory("Tools", "Spectrum Analysis");
                spectrumAnalysis();
                break;
            case R.id.ibnLoop:
                Analytics.sendCategory("Waveform", "Loop");
                onLoop();
                break;

            }
    }

    /**
     * Flips looping, stores it in the preferences and recolours the loop button; nothing happens
     * if the loop-button preference is off.
     */
    private void onLoop() {
        Log.i(TAG, "onLoop: ");
        if (!mLoopButtonEnabled) {
            return;
        }
        mLoopEnabled = !mLoopEnabled;
        Log.i(TAG, "onLoop: mLoopEnabled = " + mLoopEnabled);
        saveLoopEnableToPref();
        setLoopImage();
    }

    /**
     * Steps the cursor backwards: with no selection to the file start; with one, from inside it to
     * its start, from at or before its start to the file start, and from past its end to its end;
     * e.g. selection 1000..5000 and cursor 3000 give 1000, then 0.
     */
    private void onStartPlayPos() {
        if (mIsPlaying) {
            handleStopPlay();
        }
        if (!mShowSelection) {
            setPlayFileFrame(0);
            setOffset(0);
            mWavViewAndRuler.updateDisplay();
        } else {
            int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
            int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
            if (mPlayFileFrame <= startFileFrame) {
                setPlayFileFrame(0);
                mWavViewAndRuler.setOffsetGoal(0);
            } else if (mPlayFileFrame > endFileFrame) {
                setPlayFileFrame(endFileFrame);
                mWavViewAndRuler.setOffsetGoalEnd();
            } else {
                setPlayFileFrame(startFileFrame);
                mWavViewAndRuler.setOffsetGoalStart();
            }
            mWavViewAndRuler.updateDisplay();
        }
    }

    /**
     * Mirror of onStartPlayPos going forward; e.g. selection 1000..5000 and cursor 3000 give 5000,
     * then the last frame.
     */
    private void onEndPlayPos() {
        if (mIsPlaying) {
            handleStopPlay();
        }
        if (!mShowSelection) {
            int maxOffset = mWavViewAndRuler.getMaxOffset();
            setPlayFileFrame(mSoundFile.getFileFrames() - 1);
            setOffset(maxOffset);
            mWavViewAndRuler.updateDisplay();
        } else {
            int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
            int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
            if (mPlayFileFrame < startFileFrame) {
                setPlayFileFrame(startFileFrame);
                mWavViewAndRuler.setOffsetGoalStart();
            } else if (mPlayFileFrame >= endFileFrame) {
                setPlayFileFrame(mSoundFile.getFileFrames() - 1);
                mWavViewAndRuler.setOffsetGoal(mSoundFile.getMaxScreenFrame());
            } else {
                setPlayFileFrame(endFileFrame);
                mWavViewAndRuler.setOffsetGoalEnd();
            }
            mWavViewAndRuler.updateDisplay();
        }
    }

    /**
     * Because the background threads can't directly interact with
     * the UI, here's a set of callbacks that can.
     */
    ProgressListener progressListener = new ProgressListener() {
        public boolean reportProgress(
                final double fractionComplete) {
            final long now = System.currentTimeMillis();
            if (now - mLoadingLastUpdateTime > 100) { // 0.1 sec
                mProgressDialog.setProgress(
                        (int) (mProgressDialog.getMax() * fractionComplete));
                mLoadingLastUpdateTime = now;

            }
            return mLoadingKeepGoing;
        }
    };

    /**
     * Rebuilds the caption and shows it with or without the changed mark according to the sound
     * file's state.
     */
    private void UpdateFileInfo() {
        mCaption =
                mSoundFile.getOriginalFile().getName() + " - " + Helper.getFileDescription(this, mSoundFile);
        mCurFileChanged = mSoundFile.isChanged();
        if (mCurFileChanged) {
            setChangedFileName();
        } else {
            setUnchangedFileName();
        }
    }

    private void setOffset(int offset) {
        onOffsetChanged(offset);
        mWavViewAndRuler.setOffsetPub(offset);
    }

    /**
     * With non-null params the activity fields are updated first; the view is given the params
     * even when they are null.
     */
    private void setSoundViewParams(SoundViewParams soundViewParams) {
        if (soundViewParams != null) {
            mZoom = soundViewParams.getZoom();
            mStartScreenPos = soundViewParams.getStartScreenPos();
            mEndScreenPos = soundViewParams.getEndScreenPos();
            mOffset = soundViewParams.getOffset();
            setPlayFileFrame(soundViewParams.getPlayFileFrame());
            mShowSelection = soundViewParams.isShowSelection();
            invalidateOptionsMenu();
        }
        mWavViewAndRuler.setSoundViewParams(soundViewParams);

    }

    @Override
    public void onOffsetChanged(int offset) {
        mOffset = offset;
    }

    /**
     * The only place the cursor field and the view's cursor are set together.
     */
    public void setPlayFileFrame(int frame) {
        Log.i(TAG, "setPlayFileFrame: frame = " + frame);
        mPlayFileFrame = frame;
        mWavViewAndRuler.setPlayFileFramePub(frame);

    }

    // Inherited from Selection Listener
    @Override
    public void onCursorScreenPosChanged(int newPlayScreenPos) {

    }

    /**
     * Toggles play and pause; needs an audio track and a sample width of 0 to 4 bytes, and picks
     * the sector from the cursor and selection, e.g. selection 1000..5000: cursor 200 plays
     * 200..1000 (Start), 3000 plays 3000..5000 (Selected), 6000 plays to the end (End) and loops
     * from 5000.
     */
    public void onPlay() {
        synchronized (this) {
            if (mIsPlaying) {
                handlePause();
                return;
            }
            if (mSoundFile.getAudioTrack() == null) {
                return;
            }
            int bitWidth = mSoundFile.getBytewidth();
            if (bitWidth < 0 || bitWidth > 4) {
                return;
            }
            mPlayStartFileFrame = mPlayFileFrame;
            if (!mShowSelection) {
                mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                // A cursor on the last frame, or on a selection end at the last screen frame,
                // starts playback from 0 instead.
                if (mPlayStartFileFrame == mPlayEndFrame) {
                    mPlayStartFileFrame = 0;
                }
                mPlayFrameLoopStart = 0;
                mPlaySector = PlaySector.All;
            } else {
                int start = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
                int end = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
                if (mPlayStartFileFrame == mSoundFile.getFileFrames() - 1) {
                    mPlayStartFileFrame = 0;
                } else if (mPlayStartFileFrame == mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) && mEndScreenPos == mSoundFile.getMaxScreenFrame()) {
                    mPlayStartFileFrame = 0;
                }
                if (mPlayStartFileFrame < start) {
                    mPlayEndFrame = start;
                    mPlayFrameLoopStart = 0;
                    mPlaySector = PlaySector.Start;
                } else if (mPlayStartFileFrame >= end) {
                    mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                    mPlayFrameLoopStart = end;
                    mPlaySector = PlaySector.End;
                } else {
                    mPlayEndFrame = end;
                    mPlayFrameLoopStart = start;
                    mPlaySector = PlaySector.Selected;
                }
            }

            startPlayThread(mPlayStartFileFrame, mPlayEndFrame);
        }
    }

    /**
     * A region too short for the audio buffer shows a toast and stops; otherwise play state is set
     * before the thread starts, so display updates see mIsPlaying.
     */
    private void startPlayThread(int fileFrameStart, int fileFrameEnd) {
        Log.i(TAG, "startPlayThread: ");
        if (isTooShort(fileFrameStart, fileFrameEnd)) {
            Toast.makeText(EditActivity.this, R.string.too_shot_play, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "Too short");
            handleStopPlay();
            return;
        }
        PlayThread playThread = new PlayThread(fileFrameStart, fileFrameEnd);
        mIsPlaying = true;
        enableDisableButtons();
        mLoopPosCorrection = 0;
        mIsLooped = false;
        mWavViewAndRuler.updateDisplay();
        playThread.start();
    }


    /**
     * Stops the track but keeps the cursor where playback reached and pushes it to the view.
     */
    private void handlePause() {
        synchronized (this) {
            Log.i(TAG, "Pause");
            if (mSoundFile.getAudioTrack() != null) {
                if (mIsPlaying) {
                    mSoundFile.getAudioTrack().stop();

                }
            }
            setPlayFileFrame(mPlayFileFrame);
            mIsLooped = false;
            mIsPlaying = false;
            mLoopPosCorrection = 0;
            enableDisableButtons();
        }
    }

    @Override
    public void onFirstDisplayUpdate() {

    }


    /**
     * Plays block copies of the sound file; with looping on it repeats, taking new bounds from the
     * shared loop fields on each pass.
     */
    class PlayThread extends Thread {
        private int playStartFileFrame;
        private int playEndFrame;
        private int playFrameLoopStart;

        public PlayThread(int playStartFrame, int playEndFileFrame) {

            playStartFileFrame = playStartFrame;
            playEndFrame = playEndFileFrame;
        }

        public void run() {
            // Playback runs at minimum thread priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            mPlayThreadRunning = true;
            try {
                mSoundFile.initPlayResample();
                mSoundFile.getAudioTrack().play();
                do {
                    // A loop region too short for the audio buffer ends the thread; the stop and
                    // toast are posted to the UI thread.
                    if (isTooShort(mPlayFrameLoopStart, mPlayEndFrame)) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(EditActivity.this, R.string.too_shot_play, Toast.LENGTH_SHORT).show();
                                Log.i(TAG, "Too short");
                                handleStopPlay();
                            }
                        };
                        mHandler.post(runnable);
                        mPlayThreadRunning = false;
                        return;
                    }

                    Blocks blocks = mSoundFile.getBlocks().copy(playStartFileFrame, playEndFrame);
                    boolean result = mSoundFile.PlaySound(blocks);
                    // A failed PlaySound is reported only when playback is still on, no loop
                    // restart is pending and mLoopRangeReset is false; then pause and an error
                    // alert are posted.
                    if (!result && mIsPlaying && !mIsLooped && !mLoopRangeReset) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handlePause();
                                handleError(getResources().getString(R.string.play_error));
                            }
                        };
                        mHandler.post(runnable);

                        mPlayThreadRunning = false;
                        Log.i(TAG, "play thread exeption");
                        return;
                    }

                    Log.i(TAG, "loop in thread");

                    // Looping: the next pass starts at the current position, or at the loop start
                    // once the end is reached or a restart was requested; the head position
                    // becomes the new correction so getCurPosition counts from the new start.
                    if (mLoopEnabled) {
                        playStartFileFrame = getCurPosition() + mPlayStartFileFrame;
                        if (playStartFileFrame >= mPlayEndFrame || mIsLooped) {
                            Log.i(TAG, "run: reset");
                            playStartFileFrame = mPlayFrameLoopStart;
                        }
                        mPlayStartFileFrame = playStartFileFrame;
                        playEndFrame = mPlayEndFrame;
                        mLoopPosCorrection = mSoundFile.getAudioTrack().getPlaybackHeadPosition();
                    }

                    if (mIsLooped) {
                        Log.i(TAG, "run: Looped");
                        mIsLooped = false;
                    }
                } while (mLoopEnabled && mIsPlaying);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        handleExeption(getResources().getString(R.string.play_exception), e);
                    }
                };
                mHandler.post(runnable);
            }
            mPlayThreadRunning = false;
            Log.i(TAG, "end play thread");
        }
    }

    /**
     * Head position minus the loop correction, scaled by the sample rate factor under online
     * resampling; e.g. head 30000, correction 10000 and factor 2 give 40000 file frames.
     */
    private int getCurPosition() {
        int pos = mSoundFile.getAudioTrack().getPlaybackHeadPosition() - mLoopPosCorrection;
        return mSoundFile.isOnlineResample() ? pos * mSoundFile.getSampleRateFactor() : pos;
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Error alerts with an OK button that only closes the dialog, unlike showFinalAlert, which
     * finishes the activity.
     */
    private void handleError(String errorMsg) {
        showAlert(getResources().getString(R.string.error), errorMsg);
    }

    private void handleExeption(String errorMsg, Exception e) {
        ThrowableExtension.printStackTrace(e);
        showAlert(getResources().getString(R.string.exception), errorMsg);
    }

    private void showAlert(String title, String errorMsg) {
        new AlertDialog.Builder(EditActivity.this)
                .setTitle(title).setMessage(errorMsg)
                .setPositiveButton(R.string.alert_ok_button, null)
                .setCancelable(false)
                .show();
    }

    /**
     * This is called when a sound file has been loaded, run in the UI thread
     * after the progress dialog goes away.
     */
    private void finishOpeningSoundFile() {
        mWavViewAndRuler.setSoundFile(mSoundFile);
        // A new file opens with the selection shown, covering the whole file after
        // initDefaultSoundFileProperties.
        mShowSelection = true;
        mSoundFile.setUndoRedoEnabled(EditorPreferenceActivity.getIsUndoRedoEnabled(this));
        initDefaultSoundFileProperties();
        UpdateFileInfo();
        updateDisplay();
    }


    /**
     * Resets the view to zoom 1.0, offset 0, cursor 0 and a selection over all screen frames; e.g.
     * 800 screen frames give a selection of 0..799.
     */
    public void initDefaultSoundFileProperties() {
        mZoom = 1.0;
        mOffset = 0;
        setPlayFileFrame(0);
        int maxPos = mSoundFile.getScreenFrames();
        mStartScreenPos = 0;
        mEndScreenPos = maxPos - 1;
        SoundViewParams soundViewParams = new SoundViewParams(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
        mWavViewAndRuler.setSoundViewParams(soundViewParams);
        updateDisplay();
    }

    public double getZoom() {
        return mZoom;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getEndScreenPos() {
        return mEndScreenPos;
    }

    public int getStartScreenPos() {
        return mStartScreenPos;
    }

    public SoundFile getSoundFile() {
        return mSoundFile;
    }

    public String getTempDir() {
        return mTempDir;
    }

    // moves the new buffer file to the buffer location
    public void setBufferFile(String newAudioFilename) {

        // The old buffer is deleted first, then the new file is renamed onto the buffer path; if
        // rename fails it is copied and the source deleted.
        if (App.mBufferFile != null) { // delete the old buffer if has
            if (App.mBufferFile.exists()) {
                App.mBufferFile.delete();
            }
        }

        File oldBuffer = new File(newAudioFilename);
        File newBuffer = new File(App.mBufferFileName);
        // copy the file if rename did not work
        if (!oldBuffer.renameTo(newBuffer)) {
            try {
                FileUtils.copyFile(oldBuffer, newBuffer);
                oldBuffer.delete();
            } catch (IOException e) {
                // If the copy fails too, the buffer name switches to the new file's own path, so
                // the clipboard stays usable from there.
                App.mBufferFileName = newAudioFilename; // set new buffer filename
                ThrowableExtension.printStackTrace(e);
            }

        }
        App.mBufferFile = new File(App.mBufferFileName);

    }

    public void setOriginalFile(File originalFile) {
        mSoundFile.setOriginalFile(originalFile);
        UpdateFileInfo();
    }

    public void setFileSaved() {
        if (mSoundFile != null) {
            mSoundFile.setFileSaved();
            invalidateOptionsMenu();
        }
    }

    public int getPlayFileFrame() {
        return mPlayFileFrame;
    }


    public File getBufferFile() {
        return App.mBufferFile;
    }

    /**
     * Stages a save completion that updateList replays to onEndCallback when the "loadlist"
     * broadcast arrives.
     */
    public void setFileUpdate(String path) {
        fileUpdate = path;
    }

    public void setSaveSelectionOnlyUpdate(boolean saveSelectionOnly) {
        this.saveSelectionOnlyUpdate = saveSelectionOnly;
    }

    public void setSaveFramesUpdate(int numSaveFrames) {
        this.saveFramesUpdate = numSaveFrames;
    }

    /**
     * Times are in milliseconds; the view and loop bounds follow the new selection start.
     */
    public void setStartFileTime(long time) {
        mStartScreenPos = mSoundFile.timeToScreenFrame(time);
        mWavViewAndRuler.setStartScreenPosPub(mStartScreenPos);
        invalidateOptionsMenu();
        loopReset(ChangedSource.StartPosition);
    }

    public void setEndFileTime(long time) {
        mEndScreenPos = mSoundFile.timeToScreenFrame(time);
        mWavViewAndRuler.setEndScreenPosPub(mEndScreenPos);
        invalidateOptionsMenu();
        loopReset(ChangedSource.EndPosition);
    }

    public void setPlayFileTime(long time) {
        setPlayFileFrame(getFileFrameFromTime(time));
    }

    /**
     * Milliseconds to file frames, rounded; e.g. 2500 ms at 44100 Hz gives 110250.
     */
    private int getFileFrameFromTime(long time) {
        return (int) Math.round((double) time / 1000 * mSoundFile.getSampleRate());
    }

    /**
     * Warns with both sizes and returns false when free bytes are below the requirement; exactly
     * equal sizes pass.
     */
    private boolean isEnoghSize(long requiredSize, float bytesAvailable) {
        if (bytesAvailable < requiredSize) {
            String sizeString = Helper.bytes2String(this, requiredSize);
            String spaceString = Helper.bytes2String(this, (long) bytesAvailable);
            String description = getString(R.string.saveas_low_space_description,  spaceString, sizeString);
            DialogHelper.showWarning(this, getString(R.string.saveas_low_space), description);
            return false;
        }
        return true;
    }

    /**
     * No selection, or an effect that requires the whole file, gives 0..last frame (e.g. 0..9999
     * for 10000 frames); otherwise the selection in file frames.
     */
    private void setEffectRange(Effect effect) {
        if (!mShowSelection || effect.CheckWhetherFullRange()) {
            effect.SetEffectApplyRange(0, mSoundFile.getFileFrames() - 1);
        } else {
            effect.SetEffectApplyRange(mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                    mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos));
        }
    }

    private void executeSaveEndCallback(SaveEnd saveEnd, String file) {
        switch (saveEnd) {
            case BACK:
                finish();
                break;
            case EXIT:
                App.close();
                break;
            case RINGTON:
                setRington(file);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the draw data through a Refresh operation over the selection range.
     */
    private void executeRefresh() {
        Refresh refresh = new Refresh(this, mTempDir);
        refresh.setProgressListener(progressListener);
        refresh.setSoundFile(mSoundFile);
        refresh.SetOperatinApplyRange(mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos));
        executeOperation(refresh);

    }

    /**
     * Locks orientation, snapshots draw data for rollback, then runs the operation on a worker
     * thread; each exit path posts a runnable that unlocks orientation again.
     */
    public void executeOperation(final Operation operation) {
        Helper.lockOrientation(this);
        final DrawData oldDrawData = mSoundFile.getDrawData().copy();
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mLoadingKeepGoing = true;
        // Creating progress Dialog
        mProgressDialog = new ProgressDialog(EditActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(operation.GetProcessName() + "...");
        mProgressDialog.setCancelable(operation.isCancelable());
        mProgressDialog.setCanceledOnTouchOutside(false);

        if (operation.isCancelable()) {
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mLoadingKeepGoing = false;
                        }
                    }
            );
        }
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mLoadingKeepGoing = false;
            }
        });
        mProgressDialog.show();

        Thread operationThread = new Thread() {
            public void run() {
                boolean result;
                try {
                    result = operation.doOperation();
                    // A false result counts as an error only if the user did not cancel; a
                    // cancelled false result falls through to the rollback branch.
                    if (!result && mLoadingKeepGoing) {
                        mProgressDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handleError(getResources().getText(R.string.operation_error) + " \"" + operation.GetOperationName() + "\"");
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        };
                        mHandler.post(runnable);

                        return;
                    }

                } catch (final Exception e) {
                    // After an exception the operation is ended unsuccessfully before the dialog
                    // closes and the error is shown.
                    operation.EndProcess(false);
                    mProgressDialog.dismiss();
                    ThrowableExtension.printStackTrace(e);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            handleExeption(getResources().getString(R.string.operation_exception) + " \"" + operation.GetOperationName() + "\"", e);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    };
                    mHandler.post(runnable);
                    return;
                }
                mProgressDialog.dismiss();

                if (mLoadingKeepGoing) {
                    // Because we can't touch the UI thread, here's a helper to
                    // post
                    // the update + reset in a runnable on the UI thread
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The operation may return new view parameters; if not, the display is
                            // redrawn only when the operation asks for it.
                            SoundViewParams boundsParam = operation.afterEffect(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
                            if (boundsParam != null) {
                                mWavViewAndRuler.resetDraw();
                                setSoundViewParams(boundsParam);
                            } else {
                                if (operation.RefreshDisplay()) {
                                    mWavViewAndRuler.updateDisplayWithDrawReset();
                                }
                            }
                            if (operation.InvalidateMenu()) {
                                invalidateOptionsMenu();
                            }

                            // An operation that produced a new clipboard file has it moved into
                            // the buffer location.
                            String newBufferName = operation.getBufferFileName();
                            if (newBufferName != null) {
                                setBufferFile(newBufferName);
                            }
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    };
                    mHandler.post(runnable);

                } else {
                    // Cancelled: restore the old draw data
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Cancelled: the snapshot is restored only for operations that refresh
                            // the display.
                            if (operation.RefreshDisplay()) {
                                mSoundFile.setDrawData(oldDrawData);
                            }

                            updateDisplay();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                        }
                    };
                    mHandler.post(runnable);

                }
            }
        };
        operationThread.start();
    }

    /**
     * Starts the audio track before the preview runs and stops it afterwards, on success, failure
     * or exception; the waveform and view are not touched.
     */
    public void executePreview(final Effect effect) {
        mSoundFile.initPlayResample();
        mSoundFile.getAudioTrack().play();
        Helper.lockOrientation(this);
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mLoadingKeepGoing = true;
        effect.setProgressListener(progressListener);
        // Creating progress Dialog
        mProgressDialog = new ProgressDialog(EditActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(getResources().getString(R.string.effect_listen) + " " + effect.GetEffectName() + "...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mLoadingKeepGoing = false;
                    }
                }
        );

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mLoadingKeepGoing = false;
            }
        });
        mProgressDialog.show();

        Thread effectThread = new Thread() {
            public void run() {
                boolean result;
                try {

                    result = effect.doPreview();
                    mSoundFile.getAudioTrack().stop();
                    if (!result && mLoadingKeepGoing) {
                        mProgressDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handleError(getResources().getString(R.string.effect_listen_error) + " \"" + effect.GetEffectName() + "\"");
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        };
                        mHandler.post(runnable);
                        return;
                    }

                } catch (final Exception e) {
                    mProgressDialog.dismiss();
                    ThrowableExtension.printStackTrace(e);
                    mSoundFile.getAudioTrack().stop();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            handleExeption(getResources().getString(R.string.effect_listen_exception) + " \"" + effect.GetEffectName() + "\"", e);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    };
                    mHandler.post(runnable);
                    return;
                }
                mProgressDialog.dismiss();


                // Because we can't touch the UI thread, here's a helper to
                // post
                // the update + reset in a runnable on the UI thread
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                };
                mHandler.post(runnable);
            }
        };
        effectThread.start();
    }

    /**
     * Same flow as executeOperation for effects; cancelling always restores the draw data snapshot
     * and clears mCurEffect.
     */
    private void executeEffect(final Effect effect) {
        Helper.lockOrientation(this);
        final DrawData oldDrawData = mSoundFile.getDrawData().copy();
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mLoadingKeepGoing = true;
        effect.setProgressListener(progressListener);
        // Creating progress Dialog
        mProgressDialog = new ProgressDialog(EditActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(effect.GetProcessName() + "...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mLoadingKeepGoing = false;
                    }
                }
        );

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mLoadingKeepGoing = false;
            }
        });
        mProgressDialog.show();

        Thread effectThread = new Thread() {
            public void run() {
                boolean result;
                try {

                    result = effect.doEffect();
                    if (!result && mLoadingKeepGoing) {
                        mProgressDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handleError(getResources().getString(R.string.effect_error) + " \"" + effect.GetEffectName() + "\"");
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        };
                        mHandler.post(runnable);

                        return;
                    }

                } catch (final Exception e) {
                    effect.EndProcess(false);
                    mProgressDialog.dismiss();
                    ThrowableExtension.printStackTrace(e);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mCurEffect = null;

                            handleExeption(getResources().getString(R.string.effect_exception) + " \"" + effect.GetEffectName() + "\"", e);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    };
                    mHandler.post(runnable);
                    return;
                }

                mProgressDialog.dismiss();

                if (mLoadingKeepGoing) {
                    // Because we can't touch the UI thread, here's a helper to
                    // post
                    // the update + reset in a runnable on the UI thread
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            SoundViewParams boundsParam = effect.afterEffect(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
                            if (boundsParam != null) {
                                mWavViewAndRuler.resetDraw();
                                setSoundViewParams(boundsParam);
                                invalidateOptionsMenu();
                            } else {
                                updateDisplay();
                            }

                            // Effects that ask for it get a new audio track, then the caption and
                            // view are refreshed.
                            if (effect.ResetAudioTrack()) {
                                mSoundFile.initAudioTrack();
                                UpdateFileInfo();
                                updateDisplay();
                            }
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    };
                    mHandler.post(runnable);

                } else {
                    // Cancelled: restore the old draw data
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mCurEffect = null;
                            mSoundFile.setDrawData(oldDrawData);
                            updateDisplay();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    };
                    mHandler.post(runnable);

                }
            }
        };
        effectThread.start();
    }

    /**
     * Byte length of the region assuming 2 bytes per sample, compared with the minimum buffer
     * size; e.g. 1000 stereo frames give 4000 bytes, too short against 4096.
     */
    private boolean isTooShort(int playStartFileFrame, int playEndFileFrame) {
        int shortBufferLen = (playEndFileFrame - playStartFileFrame) * mSoundFile.getChannels() * 2;
        return shortBufferLen < mSoundFile.getMinAudioBufferSize();
    }

    public void setCurEffect(Effect mCurEffect) {
        this.mCurEffect = mCurEffect;
    }


    /**
     * Loads on a worker thread with a cancelable progress dialog; orientation is unlocked right
     * after SoundFile.create returns.
     */
    private void loadFromFile(String filename) {
        Helper.lockOrientation(this);
        mFile = new File(filename);
        mLoadingStartTime = System.currentTimeMillis();
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mLoadingKeepGoing = true;
        // Creating progress Dialog
        mProgressDialog = new ProgressDialog(EditActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.progress_dialog_loading);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mLoadingKeepGoing = false;
                    }
                }
        );
        mProgressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mLoadingKeepGoing = false;
                    }
                }
        );
        mProgressDialog.show();

        final SoundFile.SoundFileProgressListener listener =
                new SoundFile.SoundFileProgressListener() {
                    public boolean reportProgress(double fractionComplete) {
                        long now = System.currentTimeMillis();
                        if (now - mLoadingLastUpdateTime > 100) { // 0.1 sec
                            mProgressDialog.setProgress(
                                    (int) (mProgressDialog.getMax() * fractionComplete));
                            mLoadingLastUpdateTime = now;
                        }
                        return mLoadingKeepGoing;
                    }
                };

        // Load the sound file in a background thread
        Thread loadSoundFileThread = new Thread() {
            public void run() {
                try {
                    mSoundFile = SoundFile.create(mFile.getAbsolutePath(), mTempDir, listener, playListener);

                    // Because we can't touch the UI thread, here's a helper to
                    // post
                    // the update.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                        }
                    };
                    mHandler.post(runnable);

                    // Cancelled during load: the loaded file is deleted and the editor finishes.
                    if (!mLoadingKeepGoing) {
                        if (mSoundFile != null) {
                            mSoundFile.delete();
                        }
                        mSoundFile = null;
                        finish();

                        return;
                    }
                    if (mSoundFile == null) {
                        mProgressDialog.dismiss();
                        // A name without a dot-separated extension gets the extension error, e.g.
                        // "track" or "track."; otherwise the bad-file error with the name, e.g.
                        // "track.xyz".
                        final String finalErr = mFile.getName().toLowerCase().split("\\.").length < 2 ? getResources().getString(R.string.no_extension_error) : getResources().getString(R.string.bad_file_error) + " " + mFile.getName();
                        Runnable runnable1 = new Runnable() {
                            @Override
                            public void run() {
                                handleFatalError(
                                        "UnsupportedExtension",
                                        finalErr,
                                        new Exception());
                            }
                        };
                        mHandler.post(runnable1);

                        return;
                    }
                } catch (final Exception e) {
                    mProgressDialog.dismiss();
                    ThrowableExtension.printStackTrace(e);
                    Runnable runnable1 = new Runnable() {
                        @Override
                        public void run() {
                            handleFatalError(
                                    "ReadError",
                                    getResources().getText(R.string.read_error),
                                    e);
                        }
                    };
                    mHandler.post(runnable1);

                    return;
                }
                // On success the rest of the opening runs on the UI thread in
                // finishOpeningSoundFile.
                mProgressDialog.dismiss();
                if (mLoadingKeepGoing) {
                    Runnable runnable1 = new Runnable() {
                        @Override
                        public void run() {
                            finishOpeningSoundFile();
                        }
                    };
                    mHandler.post(runnable1);

                } else {
                    finish();
                }
            }
        };
        loadSoundFileThread.start();
    }

    /**
     * Pauses playback and packs the editing state into a BundleContainer that onCreate reads back
     * through resetAfterOrientationChange.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (mIsPlaying) {
            handlePause();
        }
        BundleContainer bundleContainer = new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos, mOffset, mZoom,
                mShowSelection, mPlayFileFrame, 0, mCurEffect, mSaveEndCallback, mSecondSoundFile, mSettingsChanged,
                mLoopEnabled, mTempDirMode);
        return bundleContainer;
    }

    /**
     * Called when the activity is finally destroyed.
     */
    @Override
    protected void onDestroy() {
        // Clears the global reference only if it still points here, since a newer instance sets
        // itself in onStart.
        if (App.editorActivity == this) {
            App.editorActivity = null;
        }
        // Stops a track that is still playing.
        if (mSoundFile != null && mSoundFile.getAudioTrack() != null && mSoundFile.getAudioTrack().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mIsPlaying = false;
            mSoundFile.getAudioTrack().stop();
        }
        // Temp files are removed only when the activity is really finishing, not on a
        // configuration change. The temp folder is emptied only if no other editor instance has
        // registered itself in App.editorActivity.
        if (isFinishing()) {
            if (mSoundFile != null) {
                mSoundFile.delete();
            }
            if (App.editorActivity == null) {
                try {
                    boolean res = Helper.deleteFolderContent(new File(mTempDir));
                    if (!res) {
                        Log.i(TAG, "onDestroy: delete Temp content error");
                    }
                } catch (Exception ex) {
                    Log.i(TAG, "onDestroy: delete Temp content error");
                }
            }
            mSoundFile = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the recording name with RESULT_OK while it is still set, else RESULT_CANCELED.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        if (mRecordingFilename != null) {
            intent.putExtra("name", mRecordingFilename);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this instance globally; onDestroy checks this before emptying the temp folder.
        App.editorActivity = this;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as Exit, with BACK finishing the
        // activity afterwards.
        onExitSave(SaveEnd.BACK);
    }

    /**
     * A full save makes the output the new original and marks it saved; the recording name is kept
     * after a selection save and after a ringtone save to a different name, and cleared otherwise.
     */
    public void onEndCallback(String fileName, boolean isSelection, int saveFrames) {
        if (!isSelection) {
            setOriginalFile(new File(fileName));
            setFileSaved();
        }

        Toast.makeText(EditActivity.this,
                getResources().getString(R.string.saveas_end_msg) + " " + fileName,
                Toast.LENGTH_SHORT).show();
        // Integer seconds from frames; e.g. 220500 frames at 44100 Hz give 5.
        String time = Helper.formatPlayerTime(saveFrames / mSoundFile.getSampleRate());
        Analytics.sendCategory("Saving", "Formats", FilenameUtils.getExtension(fileName));
        Analytics.sendCategory("Saving", "Saved (All)", time + " s");

        SaveEnd callback = mSaveEndCallback;
        if (mSaveEndCallback == SaveEnd.SELECTED || mSaveEndCallback == SaveEnd.RINGTON) {
            if (callback == SaveEnd.RINGTON) { // just save new ringtone
                if (mRecordingFilename != null && mRecordingFilename.equals(fileName)) {
                    mRecordingFilename = null;
                }
            }
        } else {
            mRecordingFilename = null;
        }
        executeSaveEndCallback(callback, fileName);


    }

    private void setRington(String s) {
        File k = new File(s);
        setRington(k);
    }

    /**
     * Adds a MediaStore row flagged as ringtone and notification but not alarm or music, with
     * times in seconds from milliseconds, and sets its URI as the default ringtone.
     */
    private void setRington(File k) {
        // Set the system setting to make this the current ringtone
        String mimeType;
        String ext = FilenameUtils.getExtension(k.getName());
        if (ext.equalsIgnoreCase("mp3")) {
            mimeType = AUDIO_MP3;
        } else {
            mimeType = AUDIO_WAV;
        }
        long now = System.currentTimeMillis();
        long lastModified = k.lastModified();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, k.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (now / 1000));
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, (int) (lastModified / 1000));
        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
        Uri newUri = this.getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(
                EditActivity.this, RingtoneManager.TYPE_RINGTONE,
                newUri);

        Toast.makeText(EditActivity.this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();

    }

    /**
     * Does nothing while no file is loaded; otherwise decides between asking to save, asking about
     * an unsaved recording, or running the follow-up at once.
     */
    public void onExitSave(final SaveEnd saveEndCallback) {
        if (mSoundFile == null)
            return;
        if (mSoundFile.isChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.ask_before_closing)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_yes_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes saves with the callback, so back or exit runs only after the
                            // save ends in onEndCallback.
                            save(saveEndCallback);
                        }

                    })
                    .setNegativeButton(getResources().getString(R.string.alert_no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // No discards the changes and runs the follow-up at once.
                            executeSaveEndCallback(saveEndCallback, null);
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setTitle(R.string.unsaved_changes);
            AlertDialog alert = builder.create();
            alert.show();
        } else if (mRecordingFilename != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.ask_before_closing)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_yes_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // For an unchanged recording, Yes clears the recording name so finish
                            // returns RESULT_CANCELED; No keeps it, so finish returns it with
                            // RESULT_OK.
                            mRecordingFilename = null;
                            executeSaveEndCallback(saveEndCallback, null);
                        }

                    })
                    .setNegativeButton(getResources().getString(R.string.alert_no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            executeSaveEndCallback(saveEndCallback, null);
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setTitle(R.string.unsaved_changes);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            executeSaveEndCallback(saveEndCallback, null);
        }
    }


    public boolean isShowSelection() {
        return mShowSelection;
    }

    /**
     * Rewrites the caption only when the changed state flipped since the last check.
     */
    private void UpdateFileChangedMark() {
        if (mSoundFile != null) {
            if (mSoundFile.isChanged() && !mCurFileChanged) {
                setChangedFileName();
            } else if (!mSoundFile.isChanged() && mCurFileChanged) {
                setUnchangedFileName();
            }
            mCurFileChanged = mSoundFile.isChanged();
        }
    }

    /**
     * Sets each menu item and its matching toolbar button from the same condition, so both always
     * agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String show_selection;
        AntonIcons.Icon show_selection_icon;

        int maxDisplay = mWavViewAndRuler.getMaxScreenFrame();

        if (mShowSelection) {
            show_selection = getResources().getString(R.string.menu_hide_selection);
            show_selection_icon = AntonIcons.Icon.as_remove_selection;
            ibnSelection.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_remove_selection));
        } else {
            show_selection = getResources().getString(R.string.menu_show_selection);
            show_selection_icon = AntonIcons.Icon.as_select;
            ibnSelection.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_select));
        }
        menu.findItem(SHOW_SELECTION).setTitle(show_selection).setIcon(getIconFontDrawable(show_selection_icon));

        // Saving the selection needs the selection width, converted as a screen position, to reach
        // the minimum buffer size.
        boolean sub2 = mShowSelection && mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos - mStartScreenPos + 1) >= mSoundFile.getMinAudioBufferSize();
        setMenuItemEnabled(menu.findItem(SAVE_SELECTION_AS), sub2);


        sub2 = mShowSelection && mStartScreenPos != 0;
        setMenuItemEnabled(menu.findItem(SELECT_TO_START), sub2);

        sub2 = mShowSelection && mEndScreenPos != (mSoundFile.getMaxScreenFrame());
        setMenuItemEnabled(menu.findItem(SELECT_TO_END), sub2);

        boolean canFitSelection = mWavViewAndRuler.canFitSelection();
        setMenuItemEnabled(menu.findItem(FIT_SELECTION), canFitSelection);
        ibnZoomSel.setStateActive(canFitSelection);

        boolean canFitProject = !(mWavViewAndRuler.isZoomMin());
        setMenuItemEnabled(menu.findItem(FIT_PROJECT), canFitProject);
        ibnZoomFit.setStateActive(canFitProject);

        boolean canZoomIn = (mSoundFile != null) && !(mWavViewAndRuler.isZoomMax());
        setMenuItemEnabled(menu.findItem(ZOOM_IN), canZoomIn);
        ibnZoomIn.setStateActive(canZoomIn);

        boolean canZoomOut = !(mWavViewAndRuler.isZoomMin());
        setMenuItemEnabled(menu.findItem(ZOOM_OUT), canZoomOut);
        ibnZoomOut.setStateActive(canZoomOut);

        if (mSoundFile != null && mSoundFile.isUndoRedoEnabled()) {
            menu.findItem(EDIT_UNDO).setVisible(true);
            ibnUndo.setVisibility(View.VISIBLE);
            vUndoRedoSeparator.setVisibility(View.VISIBLE);
            if (mSoundFile.getUndoSize() > 0) {
                setMenuItemEnabled(menu.findItem(EDIT_UNDO), true);
                menu.findItem(EDIT_UNDO).setTitle(getResources().getString(R.string.menu_undo) + " \"" + mSoundFile.getLastUndoName() + "\"");
                ibnUndo.setStateActive(true);
            } else {
                setMenuItemEnabled(menu.findItem(EDIT_UNDO), false);
                menu.findItem(EDIT_UNDO).setTitle(getResources().getString(R.string.menu_undo));
                ibnUndo.setStateActive(false);
            }
        } else {
            menu.findItem(EDIT_UNDO).setVisible(false);
            ibnUndo.setVisibility(View.GONE);
            vUndoRedoSeparator.setVisibility(View.GONE);
        }

        if (mSoundFile != null && mSoundFile.isUndoRedoEnabled()) {
            menu.findItem(EDIT_REDO).setVisible(true);
            ibnRedo.setVisibility(View.VISIBLE);
            if (mSoundFile.getRedoSize() > 0) {
                setMenuItemEnabled(menu.findItem(EDIT_REDO), true);
                menu.findItem(EDIT_REDO).setTitle(getResources().getString(R.string.menu_redo) + " \"" + mSoundFile.getLastRedoName() + "\"");
                ibnRedo.setStateActive(true);
            } else {
                setMenuItemEnabled(menu.findItem(EDIT_REDO), false);
                menu.findItem(EDIT_REDO).setTitle(getResources().getString(R.string.menu_redo));
                ibnRedo.setStateActive(false);
            }
        } else {
            menu.findItem(EDIT_REDO).setVisible(false);
            ibnRedo.setVisibility(View.GONE);
        }

        setMenuItemEnabled(menu.findItem(CHANNELS), (mSoundFile != null && mSoundFile.getChannels() > 1));

        setMenuItemEnabled(menu.findItem(SWAP_CHANNALS), (mSoundFile != null && mSoundFile.getChannels() == 2));
        sub2 = mShowSelection && mStartScreenPos != mEndScreenPos;
        setMenuItemEnabled(menu.findItem(EDIT_SILENCE), sub2);
        ibnSilence.setStateActive(sub2);

        setMenuItemEnabled(menu.findItem(EDIT_COPY), sub2);
        ibnCopy.setStateActive(sub2);

        // Trim needs a selection narrower than the display and, with all channels enabled, wide
        // enough for the minimum buffer; with some channels disabled any non-empty selection is
        // enough.
        sub2 = mShowSelection &&
                ((!mSoundFile.isAllChannelsEnabled() && mEndScreenPos != mStartScreenPos) ||
                        mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos - mStartScreenPos + 1) >= mSoundFile.getMinAudioBufferSize()) &&
                mEndScreenPos - mStartScreenPos < maxDisplay;
        setMenuItemEnabled(menu.findItem(EDIT_TRIM), sub2);
        ibnTrim.setStateActive(sub2);

        menu.findItem(EDIT_TRIM_START).setEnabled(mShowSelection &&
                (mStartScreenPos != 0) &&
                (!mSoundFile.isAllChannelsEnabled() || mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos) >= mSoundFile.getMinAudioBufferSize())
        );

        menu.findItem(EDIT_TRIM_END).setEnabled(mShowSelection &&
                (mEndScreenPos != maxDisplay) &&
                (!mSoundFile.isAllChannelsEnabled() || mSoundFile.screenFrameToFileFrameWithCorrection(maxDisplay - mEndScreenPos) >= mSoundFile.getMinAudioBufferSize())
        );

        sub2 = (mSoundFile != null && !isBufferEmpty());
        setMenuItemEnabled(menu.findItem(EDIT_PASTE), sub2);
        ibnPaste.setStateActive(sub2);

        // Cut and delete check what remains: e.g. 1000 display frames and selection 200..700 leave
        // 1000 − 700 + 200 − 1 = 499, converted and compared with the minimum buffer.
        sub2 = mShowSelection && mStartScreenPos != mEndScreenPos &&
                (!mSoundFile.isAllChannelsEnabled() || mSoundFile.screenFrameToFileFrameWithCorrection(maxDisplay - mEndScreenPos + mStartScreenPos - 1) >= mSoundFile.getMinAudioBufferSize());
        setMenuItemEnabled(menu.findItem(EDIT_CUT), sub2);
        ibnCut.setStateActive(sub2);

        sub2 = mShowSelection && mStartScreenPos != mEndScreenPos &&
                (!mSoundFile.isAllChannelsEnabled() || mSoundFile.screenFrameToFileFrameWithCorrection(maxDisplay - mEndScreenPos + mStartScreenPos - 1) >= mSoundFile.getMinAudioBufferSize());
        setMenuItemEnabled(menu.findItem(EDIT_DELETE), sub2);
        ibnDelete.setStateActive(sub2);

        // Effects are enabled unless they skip this file or the selection is shown but empty.
        for (Effect effect : mEffectManager) {
            menu.findItem(effect.GetID() + EFFECTS_ID_ADD)
                    .setEnabled(!effect.CheckWhetherSkipInMenu(mSoundFile) &&
                            ((!mShowSelection) ||
                                    (mShowSelection &&
                                            mStartScreenPos != mEndScreenPos)));
        }

        UpdateFileChangedMark();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks only for null; a buffer file that is gone or unreadable is cleared later by
     * editPaste's frame check.
     */
    public boolean isBufferEmpty() {
        if (App.mBufferFile == null) {
            return true;
        }
        return false;
    }

    private void setLoopImage() {
        if (mLoopButtonEnabled) {
            // Light grey when looping is on, black when off.
            ibnLoop.setImageDrawable(new IconicsDrawable(EditActivity.this).icon(MaterialDesignIconic.Icon.gmi_repeat).color(mLoopEnabled ? Color.LTGRAY : Color.BLACK).sizeDp(24));
        }
    }


    private void saveLoopEnableToPref() {
        EditorPreferenceActivity.setLoopEnabled(this, mLoopEnabled);
    }

    /**
     * Disabled items also get their icon's alpha lowered from 255 to 100 so they look dimmed.
     */
    private void setMenuItemEnabled(MenuItem menuItem, boolean enable) {
        if (enable) {
            menuItem.setEnabled(true);
            if (menuItem.getIcon() != null) {
                menuItem.getIcon().setAlpha(255);
            }
        } else {
            menuItem.setEnabled(false);
            if (menuItem.getIcon() != null) {
                menuItem.getIcon().setAlpha(100);
            }
        }
    }

    public Effect getCurEffect() {
        return mCurEffect;
    }

    public void setSecondSoundFile(SoundFile mSecondSoundFile) {
        this.mSecondSoundFile = mSecondSoundFile;
    }

    public SoundFile getSecondSoundFile() {
        return mSecondSoundFile;
    }

    /**
     * Updates activity state and loop bounds, then the view through setShowSelectionPub, unlike
     * resetShowSelection.
     */
    public void setShowSelection(boolean showSelection) {
        onShowSelectionChanged(showSelection);
        mWavViewAndRuler.setShowSelectionPub(showSelection);
    }

    /**
     * Rebuilds the audio track and reattaches this activity's play listener.
     */
    public void resetPlayListener() {
        mSoundFile.initAudioTrack();
        mSoundFile.setPlayListener(playListener);

    }

    /**
     * Runs the channel swap directly, without the effect manager, a dialog or a space check.
     */
    private void onSwapChannels() {
        Effect effect = new EffectSwapChannels(this, mTempDir);
        setEffectRange(effect);
        effect.setSoundFile(mSoundFile);
        executeEffect(effect);
    }

    /* Play listener */
    final SoundFile.SoundFilePlayListener playListener = new SoundFile.SoundFilePlayListener() {
        @Override
        public boolean reportBufferUpdate() {
            // Asked by SoundFile before buffer updates; it answers false when stopped or while a
            // loop restart is pending.
            return mIsPlaying && !mIsLooped; // no update while looping
        }

    };

    @Override
    public void reportSaveEnded(
            SaveErrorType errorType,
            boolean saveInterrupted,
            File outFile, boolean isSelection, int saveFrames) {
        // An error without interruption deletes the output file and shows the canceled toast.
        if (errorType != SaveErrorType.None && !saveInterrupted) {
            outFile.delete();
        }
        // With no error, the result is treated as saved only when saveInterrupted is true; a
        // ringtone save skips the toast here, and onEndCallback then runs the follow-up.
        if (errorType == SaveErrorType.None) {
            if (saveInterrupted) {
                if (mSaveEndCallback != SaveEnd.RINGTON) {
                    if (!isSelection) {
                        setOriginalFile(outFile);
                        setFileSaved();
                    }
                    CharSequence message = getResources().getString(R.string.saveas_end_msg) + " " + outFile.getName();
                    Toast.makeText(EditActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                onEndCallback(outFile.getAbsolutePath(), isSelection, saveFrames);
            }
        } else {
            if (!saveInterrupted) {
                Toast.makeText(EditActivity.this, getResources().getString(R.string.saveas_canceled), Toast.LENGTH_SHORT).show();
            } else {
                // With interruption and an error, the output is kept and a warning for the error
                // type is shown.
                switch (errorType) {
                    case ErrorInitialization:
                        DialogHelper.showWarning(EditActivity.this, R.string.alert_title_failure, R.string.saveas_error_init);
                        break;
                    case ExceptionIO:
                        DialogHelper.showWarning(EditActivity.this, R.string.alert_title_failure, R.string.saveas_exception_io);
                        break;
                    case ErrorEncodeIO:
                        DialogHelper.showWarning(EditActivity.this, R.string.alert_title_failure, R.string.saveas_error_encode_io);
                        break;
                    case ErrorEncode:
                        DialogHelper.showWarning(EditActivity.this, R.string.alert_title_failure, R.string.saveas_error_encode);
                        break;
                    case ExceptionEncode:
                        DialogHelper.showWarning(EditActivity.this, R.string.alert_title_failure, R.string.saveas_exception_encode);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public void reportEnd(SoundViewParams soundViewParams) {
        // Applies view parameters handed back by the analysis dialogs after resetting the draw
        // data.
        mWavViewAndRuler.resetDraw();
        setSoundViewParams(soundViewParams);
    }

    @Override
    public void reportMergeEnded(SoundViewParams soundViewParams) {
        // Null params mean no view change; the audio track and play listener are rebuilt in every
        // case.
        if (soundViewParams != null) {
            mWavViewAndRuler.resetDraw();
            setSoundViewParams(soundViewParams);
        }
        mSoundFile.initAudioTrack();
        mSoundFile.setPlayListener(playListener);
    }

    @Override
    public void reportChangeTempDirEnded(ChangeTempDirTask changeTempDirTask, boolean notCanceled, boolean dirWasChanged) {
        // On success the editor and all effects use the new temp folder.
        if (notCanceled) {
            mTempDir = changeTempDirTask.getNewTempDir();
            mEffectManager.SetTempDir(mTempDir);
            Toast.makeText(EditActivity.this, getString(R.string.dir_was_changed_to, mTempDir), Toast.LENGTH_SHORT).show();
        } else {
            // On failure the preference is rolled back: the old custom folder if the mode is
            // unchanged, else the old mode.
            String newTempDirMode = EditorPreferenceActivity.getTempDirMode(this);
            if (mTempDirMode.equalsIgnoreCase(newTempDirMode)) {
                EditorPreferenceActivity.setCustomFolder(this, changeTempDirTask.getOldTempDir());
            } else {
                EditorPreferenceActivity.setTempDirMode(this, mTempDirMode);
            }
            Toast.makeText(EditActivity.this, getString(R.string.dir_was_not_changed), Toast.LENGTH_SHORT).show();
        }
    }

    /* Updates all the views */
    private void updateDisplay() {
        // Pass the updates on the the main wave view and ruler view
        mWavViewAndRuler.updateDisplayWithDrawReset();
        // The menu is rebuilt so items and toolbar buttons follow the new state.
        invalidateOptionsMenu();
    }

    private void setChangedFileName() {
        mInfo.setText(CHANGED_FILE_MARK + mCaption);
    }

    private void setUnchangedFileName() {
        mInfo.setText(mCaption);
    }

    @Override
    public void updateList() {
        Log.i(TAG, "update");
        // Replays a staged save completion once, then clears it; with nothing staged it does
        // nothing.
        if (fileUpdate == null)
            return;

        onEndCallback(fileUpdate, saveSelectionOnlyUpdate, saveFramesUpdate);
        fileUpdate = null;
    }

    @Override
    public void onEffectDialogOkClick(final Effect effect) {
        // The space check uses mCurEffect while the effect passed in is the one executed.
        if (mCurEffect.isHeedCheckSizeOnStart()) {
            if (!isEnoghSize(mCurEffect.getNeedSize(), Helper.getBytesAvailable(mTempDir))) {
                return;
            }
        }
        executeEffect(effect);
    }

    private void loadGui() {
        // Builds the toolbar buttons, loop state and waveform view, and picks the temp folder and
        // clipboard buffer path.
        setContentView(R.layout.editor);

        setSupportActionBar((Toolbar) findViewById(R.id.editor_toolbar));

        ibnPlay = (ImageButton) findViewById(R.id.ibnMainPlay);
        ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        ibnPlay.setOnClickListener(this);
        ibnPrevious = (ImageButton) findViewById(R.id.ibnMainPrevious);
        ibnPrevious.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_backward));
        ibnPrevious.setOnClickListener(this);
        ibnNext = (ImageButton) findViewById(R.id.ibnMainNext);
        ibnNext.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_forward));
        ibnNext.setOnClickListener(this);
        ibnZoomIn = (ImageButtonWithInactive) findViewById(R.id.ibnMainZoomIn);
        ibnZoomIn.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
        ibnZoomIn.setOnClickListener(this);
        ibnZoomOut = (ImageButtonWithInactive) findViewById(R.id.ibnMainZoomOut);
        ibnZoomOut.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
        ibnZoomOut.setOnClickListener(this);

        ibnSelection = (ImageButton) findViewById(R.id.ibnMainSelection);
        ibnSelection.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_select));
        ibnSelection.setOnClickListener(this);
        ibnSaveAs = (ImageButton) findViewById(R.id.ibnMainSave);
        ibnSaveAs.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_save));
        ibnSaveAs.setOnClickListener(this);

        ibnUndo = (ImageButtonWithInactive) findViewById(R.id.ibnMainUndo);
        ibnUndo.setImageDrawable(getIconFontDrawable(GoogleMaterial.Icon.gmd_undo));
        ibnUndo.setOnClickListener(this);
        ibnRedo = (ImageButtonWithInactive) findViewById(R.id.ibnMainRedo);
        ibnRedo.setImageDrawable(getIconFontDrawable(GoogleMaterial.Icon.gmd_redo));
        ibnRedo.setOnClickListener(this);
        vUndoRedoSeparator = findViewById(R.id.vUndoRedoSeparator);

        ibnZoomSel = (ImageButtonWithInactive) findViewById(R.id.ibnMainZoomSel);
        ibnZoomSel.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_selected));
        ibnZoomSel.setOnClickListener(this);
        ibnZoomFit = (ImageButtonWithInactive) findViewById(R.id.ibnMainZoomFit);
        ibnZoomFit.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_all));
        ibnZoomFit.setOnClickListener(this);

        ibnTrim = (ImageButtonWithInactive) findViewById(R.id.ibnMainTrim);
        ibnTrim.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_trim));
        ibnTrim.setOnClickListener(this);

        ibnDelete = (ImageButtonWithInactive) findViewById(R.id.ibnMainDelete);
        ibnDelete.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_delete));
        ibnDelete.setOnClickListener(this);
        ibnCut = (ImageButtonWithInactive) findViewById(R.id.ibnMainCut);
        ibnCut.setImageDrawable(getIconFontDrawable(GoogleMaterial.Icon.gmd_content_cut));
        ibnCut.setOnClickListener(this);
        ibnSilence = (ImageButtonWithInactive) findViewById(R.id.ibnMainSilence);
        ibnSilence.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_fill_silence));
        ibnSilence.setOnClickListener(this);

        ibnCopy = (ImageButtonWithInactive) findViewById(R.id.ibnMainCopy);
        ibnCopy.setImageDrawable(getIconFontDrawable(GoogleMaterial.Icon.gmd_content_copy));
        ibnCopy.setOnClickListener(this);
        ibnPaste = (ImageButtonWithInactive) findViewById(R.id.ibnMainPaste);
        ibnPaste.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_icon_paste));
        ibnPaste.setOnClickListener(this);

        ibnFrequencyAnalysis = (ImageButton) findViewById(R.id.ibnFreqAnalyse);
        ibnFrequencyAnalysis.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_freq_analysis));
        ibnSpectrumAnalysis = (ImageButton) findViewById(R.id.ibnSpectrumAnalyse);
        ibnSpectrumAnalysis.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_spectral_analysis));
        ibnFrequencyAnalysis.setOnClickListener(this);
        ibnSpectrumAnalysis.setOnClickListener(this);

        ibnLoop = (ImageButton) findViewById(R.id.ibnLoop);
        ibnLoop.setOnClickListener(this);
        ibnLoop.setVisibility(View.GONE);

        mLoopButtonEnabled = EditorPreferenceActivity.getIsLoopButtonEnabled(this);
        mLoopEnabled = EditorPreferenceActivity.getIsLoopEnabled(this);
        Log.i(TAG, "loadGui: mLoopEnabled = " + mLoopEnabled);
        setLoopImage();

        App.holdSelRangeOnStartMove = EditorPreferenceActivity.getIsHoldSelRangeOnStartMove(this);

        mWavViewAndRuler = (WavViewAndRuler) findViewById(R.id.wavview_and_ruler);
        mWavViewAndRuler.setPlayControlListener(this);
        mWavViewAndRuler.setBorders(20, 0, 55, 0);
        mWavViewAndRuler.setChannelButtonsEnabled(true);
        mInfo = (TextView) findViewById(R.id.info);
        mInfo.setText(mCaption);
        mTempDir = EditorPreferenceActivity.getTempPath(this);
        mTempDirMode = EditorPreferenceActivity.getTempDirMode(this);
        if (App.mBufferFileName == null) {
            // The buffer path is chosen once per process: beside a folder named "Temp", else
            // inside the temp folder; e.g. /data/x/Temp gives /data/x/Buffer.wav and /data/x/cache
            // gives /data/x/cache/Buffer.wav.
            if (FilenameUtils.getName(mTempDir).equalsIgnoreCase("Temp")) {
                App.mBufferFileName = FilenameUtils.getFullPathNoEndSeparator(mTempDir) + "/Buffer.wav";
            } else {
                App.mBufferFileName = mTempDir + "/Buffer.wav";
            }

            App.mBufferFile = new File(App.mBufferFileName);
            // A buffer file that does not exist yet leaves the clipboard empty, so paste starts
            // disabled.
            if (!App.mBufferFile.exists())
                App.mBufferFile = null;
        }

        // add all the effects
        CreateEffectManager(mTempDir);

        invalidateOptionsMenu();
    }

    /**
     * Registers each effect with the temp folder; the effects menu adds them in the manager's
     * iteration order, and reportChangeTempDirEnded updates their folder later.
     */
    private void CreateEffectManager(String tempDirOfApp) {
        // add all the effects
        mEffectManager = new EffectManager();
        Amplify amplify = new Amplify(this, tempDirOfApp);
        mEffectManager.RegisterEffect(amplify);
        mEffectManager.RegisterEffect(new FadeIn(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new FadeOut(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new Invert(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectStereoToMono(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectReverse(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new Leveler(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new Wahwah(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new Phaser(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new BassTreble(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new Compressor(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectEcho(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectChangeSpeed(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectNormalize(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new Reverb(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new ClickRemove(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new Equalizer(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectResample(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectNoiseReduction(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectMonoToStereo(this, tempDirOfApp));
        mEffectManager.RegisterEffect(new EffectChangePitch(this, tempDirOfApp));
    }


}
