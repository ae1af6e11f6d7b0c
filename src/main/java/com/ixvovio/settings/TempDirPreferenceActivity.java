/*
 * Settings screen for choosing where temporary files go: the app cache, a custom folder picked in
 * a file browser, or a subfolder on an external SD card. Static helpers read the same default
 * SharedPreferences keys, so other code can resolve the temp path without opening this screen.
 * onCreate wraps the preference list in a toolbar layout and fills the mode list. It also hides
 * the raw folder text field, so the folder is chosen only through pickFolder and returned in
 * onActivityResult. While the screen is resumed, mode changes refresh the summaries and enable the
 * picker only for custom-folder mode. They also run the exist, write and space checks, which show
 * a warning dialog on failure.
 */
package com.ixvovio.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvovio.App;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class TempDirPreferenceActivity extends PreferenceActivity 
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "prefedit";

    /**
     * Request code that links the picker result in onActivityResult back to pickFolder.
     */
    private static final int REQUEST_CODE_PICK_FOLDER = 343242;

    /**
     * Subpath appended to each base directory (cache, SD card root or picked folder) to form the
     * temp directory; the picker click strips it again to recover the chosen parent.
     */
    public static final String PATH_TEMP_ON_DIR = "DoninnAudioEditor/Temp";

    // List of keys
    private static final String TEMP_DIR_MODE = "temp_dir_mode";
    private static final String CUSTOM_FOLDER = "editor_custom_folder";
    private static final String CUSTOM_FOLDER_SELECT = "custom_folder_select";
    
    /**
     * Key of the preference group from which the raw folder text field is removed.
     */
    private static final String GROUP_TEMP_FILES = "group_temp_files";
    private static final String CUR_FILE_SIZE = "cur_file_size";

    private EditTextPreference etTempDir;
    private ListPreference lpTempDirMode;
    private Preference mPrefDirSelect;
    /**
     * Set by setListPreferenceModeData; null when no external SD card was found, in which case the
     * SD card mode is not offered.
     */
    private File mExtSDCard;
    /**
     * Full custom temp path including the subpath, as shown in the picker summary and stripped
     * again when the picker opens.
     */
    private String mCustomFolder;

    /**
     * String values stored under the mode key; getTempDirMode parses them with Integer.parseInt,
     * so they must stay numeric.
     */
    public interface Modes {
        String CACHE = "0";
        String CUSTOM_FOLDER = "1";
        String SD_CARD = "2";
    }

    /**
     * Returns false and fills ch with the no-write-access title and message when the folder is not
     * writable; on success ch is left untouched.
     */
    public static boolean checkAccess(Context context, String _fileName, CheckData ch) {
        boolean res = true;

        if (!Helper.isFolderWritable(_fileName)) {
            res = false;
            ch.title = context.getString(R.string.saveas_no_write_access);
            ch.message = context.getString(R.string.saveas_no_write_access_description);
        }

        return res;
    }

    /**
     * Fails unless the path names an existing directory, so a regular file at that path also
     * fails.
     */
    public static boolean checkDirExist(Context context, String _fileName, CheckData ch) {
        boolean res = true;
        File f = new File(_fileName);

        if ( !f.exists() || !f.isDirectory() ) {
            res = false;
            ch.title = context.getString(R.string.warning);
            ch.message = context.getString(R.string.saveas_dir_not_exist);
        }

        return res;
    }

    /**
     * Runs the exist, write and space checks in that order and stops at the first failure, so ch
     * holds only that failure's text, which is then shown as a warning dialog; sizeMemory is the
     * number of bytes needed.
     */
    private boolean checkPath(Context context, String path, long sizeMemory) {
        boolean res = true;
        CheckData ch = new CheckData();

        res = TempDirPreferenceActivity.checkDirExist(context, path, ch);

        if (res) {
            res = TempDirPreferenceActivity.checkAccess(context, path, ch);
        }

        if (res) {
            res = TempDirPreferenceActivity.checkSpace(context, path, sizeMemory, ch);
        }

        if (!res) {
            DialogHelper.showWarning(context, ch.title, ch.message);
        }

        return res;
    }

    /**
     * Free space is measured on the parent of _fileName, because getFullPathNoEndSeparator drops
     * the last segment: for "/mnt/x/Temp" it measures "/mnt/x". The message gives free bytes
     * first, then required bytes.
     */
    public static boolean checkSpace(Context context, String _fileName, long sizeMemory, CheckData ch) {
        boolean res = true;
        float sizeFreeMemory = Helper.getBytesAvailable(FilenameUtils.getFullPathNoEndSeparator(_fileName));

        if (sizeFreeMemory < sizeMemory) {
            res = false;
            String sizeStr = Helper.bytes2String(context, sizeMemory);
            ch.title = context.getString(R.string.saveas_low_space);
            ch.message = context.getString(R.string.saveas_low_space_description, Helper.bytes2String(context, (long) sizeFreeMemory), sizeStr);
        }

        return res;
    }

    /**
     * Returns the stored mode as an int, 0 (cache) when unset; a non-numeric stored value makes
     * parseInt throw NumberFormatException.
     */
    public static int getTempDirMode(Context context) {

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);

        String tempDirMode = sharedPref.getString(TEMP_DIR_MODE, Modes.CACHE);

        return Integer.parseInt(tempDirMode);
    }

    /**
     * Resolves the temp directory by mode and creates it. It falls back to the cache subpath when
     * the mode is cache, no folder is stored, no card is found or creation fails, and as a last
     * resort returns the bare cache directory.
     */
    public static String getTempPath(Context context) {

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String tempDirMode = sharedPref.getString(TEMP_DIR_MODE, Modes.CACHE);

        String saveToPath = null;

        if (tempDirMode.equals(Modes.CUSTOM_FOLDER)) {// folder selected = 1
            saveToPath = sharedPref.getString(CUSTOM_FOLDER, null);
        } else if (tempDirMode.equals(Modes.SD_CARD)) {// sd card = 2
            File sdCard = StorageHelper.getInstance().getExternalSD();

            if (sdCard != null)
                saveToPath = sdCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
        }

        // A chosen path that cannot be created is dropped, so the cache fallback below applies.
        if (saveToPath != null)
            if (!Helper.createDirIfNotExists(new File(saveToPath)))
                saveToPath = null;

        if (saveToPath == null) {
            saveToPath = context.getApplicationContext().getCacheDir().toString() + "/" +PATH_TEMP_ON_DIR;
        }

        if (!Helper.createDirIfNotExists(new File(saveToPath)))
            //noinspection ConstantConditions
            saveToPath = context.getApplicationContext().getCacheDir().toString();

        return saveToPath;
    }

    /**
     * Same mode resolution as getTempPath, but with no directory creation and no fallback on
     * failure, so the returned path may not exist yet.
     */
    public static String getTempPathSimple(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String tempDirMode = sharedPref.getString(TEMP_DIR_MODE, Modes.CACHE);

        String saveToPath = null;

        if (tempDirMode.equals(Modes.CUSTOM_FOLDER)) {
            saveToPath = sharedPref.getString(CUSTOM_FOLDER, null);
        } else if (tempDirMode.equals(Modes.SD_CARD)) {
            File sdCard = StorageHelper.getInstance().getExternalSD();

            if (sdCard != null)
                saveToPath = sdCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
        }

        if (saveToPath == null) {
            saveToPath = context.getApplicationContext().getCacheDir().toString() + "/" + PATH_TEMP_ON_DIR;
        }

        return saveToPath;
    }

    /**
     * Builds entries and values in step so their indexes match. The SD card option is appended
     * last and only when a card is detected, which also caches mExtSDCard for onCreate and
     * onSharedPreferenceChanged.
     */
    private void setListPreferenceModeData(ListPreference lp) {
        List<String> entries = new ArrayList<String>();
        entries.add(getString(R.string.editor_settings_custom_folder_list_cache));
        entries.add(getString(R.string.editor_settings_custom_folder_list_folder));

        List<String> entryValues = new ArrayList<String>();
        entryValues.add(Modes.CACHE);
        entryValues.add(Modes.CUSTOM_FOLDER);

        mExtSDCard = StorageHelper.getInstance().getExternalSD();
        if (mExtSDCard != null) {
            entries.add(getString(R.string.editor_settings_custom_folder_list_sdcard));
            entryValues.add(Modes.SD_CARD);
        }

        CharSequence[] entriesArr = entries.toArray(new String[]{});
        CharSequence[] entriesValuesArr = entryValues.toArray(new String[]{});

        lp.setEntries(entriesArr);
        lp.setEntryValues(entriesValuesArr);
    }

    /**
     * Summary is the selected entry's label, followed by the path in double quotes when a path is
     * given.
     */
    private void setSummuryForTempDirMode(ListPreference lpTempDirMode,
                                          String pathTempDir) {
        if (pathTempDir == null) {
            lpTempDirMode.setSummary(lpTempDirMode.getEntry());
        } else {
            lpTempDirMode.setSummary(lpTempDirMode.getEntry() + " \""
                    + pathTempDir + "\"");
        }
    }

    /**
     * Resets only the mode; the stored custom folder is kept, so switching back to custom mode
     * restores it.
     */
    public static void setTempDirToCache(Context context) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TEMP_DIR_MODE, Modes.CACHE);
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from pickFolder are handled; a cancelled picker leaves the settings
        // unchanged.
        if (requestCode == REQUEST_CODE_PICK_FOLDER && resultCode == RESULT_OK) {
            if (data != null) {
                // обработка данных
                String s = data.getDataString();
                Log.i(TAG, "get folderName = " + s);
                if (s == null)
                    return;

                // Strips the file scheme that pickFolder put on the data URI, leaving a plain
                // path.
                if (s.startsWith("file://"))
                    s = s.substring(7);

                // Checks the picked parent folder, before the subpath is appended, against the
                // size held in App.curDirSize; a failure shows a warning dialog.
                checkPath(this, s, App.curDirSize);

                // Ensures exactly one separator before the subpath, e.g. "/storage/abc" becomes
                // "/storage/abc/".
                if (!s.endsWith("/"))
                    s += "/";

                if (s.isEmpty())
                    s = "/";

                mCustomFolder = s + PATH_TEMP_ON_DIR;

                // Setting the text stores it under the custom-folder key, so getTempPath picks up
                // the new folder; both summaries are refreshed to match.
                etTempDir.setText(mCustomFolder);
                mPrefDirSelect.setSummary(mCustomFolder);
                setSummuryForTempDirMode(lpTempDirMode, mCustomFolder);

                Helper.createDirIfNotExists(new File(mCustomFolder));

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Moves the original preference content into the inflated layout, which then replaces it,
        // so the list appears below the toolbar.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        View originalContent = contentView.getChildAt(0);
        LinearLayout root = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);
        contentView.removeAllViews();
        root.addView(originalContent);
        contentView.addView(root);
        Toolbar bar = (Toolbar) root.findViewById(R.id.toolbar);
        bar.setTitle(getString(R.string.editor_settings_preferences));
        bar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Preferences must be loaded before any findPreference call below.
        addPreferencesFromResource(R.xml.editor_preferences);

        lpTempDirMode = (ListPreference) findPreference(TEMP_DIR_MODE);
        // Entries are set before the mode value is read below, since the SD card option depends on
        // detection.
        setListPreferenceModeData(lpTempDirMode);

        etTempDir = (EditTextPreference) findPreference(CUSTOM_FOLDER);
        // Default custom folder when none is stored: the subpath on primary external storage.
        String defaultTempDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        etTempDir.setText(sharedPref.getString(CUSTOM_FOLDER,
                defaultTempDir));

        PreferenceGroup tempFilesPrefsGroups = (PreferenceGroup) findPreference(GROUP_TEMP_FILES);

        mCustomFolder = etTempDir.getText();
        String pathTempDirSelected = null;

        // Path for the initial summary: the custom folder, the SD card subpath when a card exists,
        // or none in cache mode.
        if (lpTempDirMode.getValue().equals(Modes.CUSTOM_FOLDER)) {
            pathTempDirSelected = etTempDir.getText();
        } else if (lpTempDirMode.getValue().equals(Modes.SD_CARD) && mExtSDCard != null) {
            pathTempDirSelected = mExtSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
        }

        setSummuryForTempDirMode(lpTempDirMode, pathTempDirSelected);
        // the folder text field is hidden; the folder is chosen via the picker preference
        tempFilesPrefsGroups.removePreference(etTempDir);

        mPrefDirSelect = findPreference(CUSTOM_FOLDER_SELECT);
        mPrefDirSelect.setSummary(mCustomFolder);
        // The picker is usable only in custom-folder mode; onSharedPreferenceChanged keeps this in
        // sync.
        mPrefDirSelect.setEnabled(lpTempDirMode.getValue().equalsIgnoreCase(Modes.CUSTOM_FOLDER));

        mPrefDirSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Removes the subpath so the picker opens at the parent folder; if nothing is
                // left, the folder was the subpath at root and "/" is used.
                String curPath = mCustomFolder.replace("/" + PATH_TEMP_ON_DIR, "");
                if (curPath.isEmpty())
                    curPath = "/";
                pickFolder(curPath);
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering here, paired with registering in onResume, means mode changes are handled
        // only while the screen is in front.
        getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

        // Only mode changes are handled; other keys, including the custom folder written after
        // picking, are ignored here.
        if (key.equals(TEMP_DIR_MODE)) {

            ListPreference lpTempDirMode = (ListPreference) findPreference(TEMP_DIR_MODE);
            String tempDirPath = null;
            boolean enablePickDir = false;

            if (lpTempDirMode.getValue().equals(Modes.CUSTOM_FOLDER)) {
                tempDirPath = etTempDir.getText();
                enablePickDir = true;
            } else if (lpTempDirMode.getValue().equals(Modes.SD_CARD)) {
                tempDirPath = mExtSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
            }

            // Cache mode yields no path, so no directory is created and no checks run for it.
            if (tempDirPath != null) {
                Helper.createDirIfNotExists(new File(tempDirPath));
                checkPath(this, tempDirPath, App.curDirSize);
            }
            
            setSummuryForTempDirMode(lpTempDirMode, tempDirPath);
            mPrefDirSelect.setEnabled(enablePickDir);
        }
    }

    /**
     * Opens the file browser as a folder picker at curPath, given as a file URI; the chosen folder
     * comes back in onActivityResult.
     */
    public void pickFolder(String curPath) {
        Intent intent = new Intent(this, OpenFileActivity.class);
        intent.setData(Uri.parse("file://" + curPath));
        intent.putExtra("picker", true);
        intent.putExtra("folderPicker", true);
        intent.putExtra("title", getResources().getString(R.string.saveas_select_folder));
        startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
    }
}
