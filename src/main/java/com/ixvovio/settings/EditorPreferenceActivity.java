/*
 * Settings screen for the audio editor, plus static helpers that other code uses to read and write
 * the same default SharedPreferences. onCreate wraps the preference list under a toolbar, fills
 * the temp-folder mode list and hides the raw folder text field, leaving a clickable entry that
 * opens a folder picker instead. The picker's result comes back through onActivityResult, which
 * stores the chosen folder plus PATH_TEMP_ON_DIR and creates it. While the screen is resumed,
 * preference changes reach onSharedPreferenceChanged, which logs analytics and, for the mode key,
 * refreshes the summary and checks the target folder. getTempPath resolves the working directory
 * from the stored mode and falls back to the app cache.
 */
package com.ixvovio.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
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
import android.widget.Toast;

import com.ixvovio.Analytics;
import com.ixvovio.App;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.StorageHelper;

import java.io.File;
import java.util.ArrayList;

public class EditorPreferenceActivity
		extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Relative subfolder appended to whichever base is in use: the app cache dir, the external SD
     * root or the folder the user picked.
     */
    public static final String PATH_TEMP_ON_DIR = "DoninnAudioEditor/Temp";
    
    /**
     * findPreference looks these up by key, so they must match the keys in the editor_preferences
     * XML; the static getters and setters read and write the same keys.
     */
    private static final String 
        TEMP_DIR_MODE = "temp_dir_mode",
        CUSTOM_FOLDER = "editor_custom_folder",
        LOOP = "loop_enabled",
        LOOP_BUTTON = "loop_button",
        UNDO_REDO_ENABLE = "undo_redo_enable",
        HOLD_SEL_RANGE = "hold_sel_range_on_start_move",
        CUSTOM_FOLDER_SELECT = "custom_folder_select",
        GROUP_TEMP_FILES = "group_temp_files";
    
    /**
     * Mode list whose values are the Modes constants.
     */
    private ListPreference lpTempDirMode;
    /**
     * Stays attached as a field after being removed from its group, so setText can still store the
     * custom folder under CUSTOM_FOLDER.
     */
    private EditTextPreference etTempDir;
    private CheckBoxPreference cbUndoRedoEnable, cbLoopButton;
    private static final int 
        REQUEST_CODE_PICK_FOLDER = 343242;
    /**
     * Full custom temp path, including the PATH_TEMP_ON_DIR suffix.
     */
    private String mCustomFolder;
    private Preference mPrefDirSelect;
    /**
     * Null when no external SD card is detected; set in setListPreferenceModeData.
     */
    private File mExtSDCard;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    Analytics.init(getApplication());

	    // Moves the activity's existing content view into the inflated toolbar layout. It has to
	    // be removed from root first, because a view that already has a parent cannot be added to
	    // another.
	    ViewGroup
	        root = (ViewGroup) findViewById(android.R.id.content);
	    View
	        content = root.getChildAt(0);
	    LinearLayout
	        toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

	    root.removeAllViews();

	    toolbarContainer.addView(content);
	    root.addView(toolbarContainer);

	    Toolbar
	        toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
	    toolbar.setTitle(getString(R.string.editor_settings_preferences));

	    toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
	    toolbar.setNavigationOnClickListener(new View.OnClickListener()
				      		{
				      			@Override
				      			public void onClick(View v)
				      			{
				      				finish();
				      			}
				      }
	    );

		// The mode list must be populated before its value is read below, and that step also sets
		// mExtSDCard, which the SD_CARD branch needs.
		addPreferencesFromResource(R.xml.editor_preferences);
		
		lpTempDirMode = (ListPreference) findPreference(TEMP_DIR_MODE);
        setListPreferenceModeData(lpTempDirMode);

		etTempDir = (EditTextPreference) findPreference(CUSTOM_FOLDER);
		// Defaults to PATH_TEMP_ON_DIR on primary external storage when no custom folder was
		// stored yet.
		String
		    pathDef = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
		mCustomFolder = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(CUSTOM_FOLDER, pathDef);
		etTempDir.setText(mCustomFolder);

		PreferenceGroup
		    pg = (PreferenceGroup) findPreference(GROUP_TEMP_FILES);
		String
		    pathExample = null;
        // Builds the path shown after the mode label: the stored folder for custom mode, the SD
        // path for SD mode, none for cache.
        if (lpTempDirMode.getValue().equals(Modes.CUSTOM_FOLDER))
            pathExample = etTempDir.getText();
        else if (lpTempDirMode.getValue().equals(Modes.SD_CARD) && mExtSDCard != null)
            pathExample = mExtSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
        
        setSummuryForTempDirMode(lpTempDirMode, pathExample);
        // Hides the text field so the folder can only be changed through the picker entry below.
        pg.removePreference(etTempDir);

        mPrefDirSelect = findPreference(CUSTOM_FOLDER_SELECT);
        mPrefDirSelect.setSummary(mCustomFolder);
        // The picker entry is only usable in custom-folder mode.
        mPrefDirSelect.setEnabled(lpTempDirMode.getValue().equalsIgnoreCase(Modes.CUSTOM_FOLDER));
        
        mPrefDirSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            // Opens the picker at the parent of the temp subfolder, e.g.
                            // "/storage/emulated/0/DoninnAudioEditor/Temp" opens at
                            // "/storage/emulated/0". If the stored path was just the suffix
                            // itself, the empty result becomes "/".
                            String
                                folder = mCustomFolder.replace("/" + PATH_TEMP_ON_DIR, "");
                            if (folder.isEmpty())
                                folder = "/";
                            pickFolder(folder);
                            return false;
                        }
                    }
        );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	    Analytics.sendScreenName("Editor Settings");
		// Registered only while visible and unregistered in onPause, so edits made elsewhere while
		// paused do not trigger the checks here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	    ListPreference
	        lp = null;
	    String
	        pathExample = null;
	    boolean
	        isCustom = false;
	    switch (key)
	    {
	    case UNDO_REDO_ENABLE:
            Analytics.sendCategory("Menu-Settings", "Undo Redo");
            break;
        case LOOP_BUTTON:
            Analytics.sendCategory("Menu-Settings", "Loop");
            break;
	    case TEMP_DIR_MODE:
	        Analytics.sendCategory("Menu-Settings", "Temp Dir Mode");
	        lp = (ListPreference) findPreference(key);

            // In cache mode the label alone is shown, but pathExample is still filled so the
            // folder is created and checked below.
            if (lp.getValue().equals(Modes.CUSTOM_FOLDER))
            {
                pathExample = etTempDir.getText();
                isCustom = true;
                setSummuryForTempDirMode(lp, pathExample);
            }
            else if (lp.getValue().equals(Modes.SD_CARD))
            {
                pathExample = mExtSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
                setSummuryForTempDirMode(lp, pathExample);
            }
            else // cache folder
            {
                pathExample = getApplicationContext().getCacheDir().toString() + "/" + PATH_TEMP_ON_DIR;
                setSummuryForTempDirMode(lp, null);
            }
            
            // The folder is created and checked after every mode switch. A failed check only shows
            // a warning; the new mode stays stored.
            File
                temp = new File(pathExample);
            Helper.createDirIfNotExists(temp);
            checkPath(this, pathExample, App.curDirSize);
	        mPrefDirSelect.setEnabled(isCustom);
	        break;
	    }
	}

	/**
	 * entries and entryValues are parallel lists, matched by index. The SD option comes third and
	 * is only offered when an external SD card is found.
	 */
	private void setListPreferenceModeData(ListPreference lp)
	{
	    ArrayList<String>
	        entries = new ArrayList<>(),
	        entryValues = new ArrayList<>();
	    
	    entries.add(getString(R.string.editor_settings_custom_folder_list_cache));
	    entries.add(getString(R.string.editor_settings_custom_folder_list_folder));
	    entryValues.add(Modes.CACHE);
	    entryValues.add(Modes.CUSTOM_FOLDER);
	    
	    mExtSDCard = StorageHelper.getInstance().getExternalSD();
	    if (mExtSDCard != null)
	    {
	        entries.add(getString(R.string.editor_settings_custom_folder_list_sdcard));
            entryValues.add(Modes.SD_CARD);
	    }
	    
	    lp.setEntries(entries.toArray(new String[0]));
	    lp.setEntryValues(entryValues.toArray(new String[0]));
    }

    /**
     * getEntry gives the label for the current value, e.g. "<custom folder label>
     * \"/sdcard/x/DoninnAudioEditor/Temp\"".
     */
    private void setSummuryForTempDirMode(ListPreference lp, String pathExample)
	{
        if (pathExample == null)
            lp.setSummary(lp.getEntry());
        else
            lp.setSummary(lp.getEntry() + " \"" + pathExample + "\"");
        
    }

    /**
     * Starts the file browser in folder-picking mode at initialFolder. The result comes back to
     * onActivityResult under REQUEST_CODE_PICK_FOLDER.
     */
    public void pickFolder(String initialFolder)
    {
        Intent
            picker = new Intent(this, OpenFileActivity.class);
        picker.setData(Uri.parse("file://" + initialFolder));
        picker.putExtra("picker", true);
        picker.putExtra("folderPicker", true);
        picker.putExtra("title", getResources().getString(R.string.saveas_select_folder));
        startActivityForResult(picker, REQUEST_CODE_PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_PICK_FOLDER && //Only want results from the folder picker
                    resultCode == RESULT_OK && //Only care if it was successful
                    data != null)
        {
            Analytics.sendCategory("Menu-Settings", "Custom dir");
            String
                folderName = data.getDataString();
            Log.i("prefedit", "get folderName = " + folderName);
            if (folderName != null)
            {
                if (folderName.startsWith("file://"))
                    folderName = folderName.substring("file://".length());
                checkPath(this, folderName, App.curDirSize);
            
                // Ensures exactly one separator before the suffix, e.g. "/storage/x" becomes
                // "/storage/x/DoninnAudioEditor/Temp".
                if (!folderName.endsWith("/"))
                    folderName += "/";
                if (folderName.isEmpty())
                    folderName = "/";
                mCustomFolder = folderName + PATH_TEMP_ON_DIR;
                // setText also saves the value under CUSTOM_FOLDER, which is where getTempPath
                // reads it.
                etTempDir.setText(mCustomFolder);

                mPrefDirSelect.setSummary(mCustomFolder);
                setSummuryForTempDirMode(lpTempDirMode, mCustomFolder);
                
                File
                    tempDir = new File(mCustomFolder);
                Helper.createDirIfNotExists(tempDir);
            }
        }
    }

    /**
     * Fills cd with a warning and returns false when the path is missing or is not a directory. A
     * trailing slash is removed before the File is built.
     */
    public static boolean checkDirExist(Context c, String path, CheckData cd)
	{
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        File
            f = new File(path);
        if (!f.exists() || !f.isDirectory())
        {
            cd.title = c.getString(R.string.warning);
            cd.message = c.getString(R.string.saveas_dir_not_exist);
            return false;
        }
        return true;
    }
	
	/**
	 * Writability is decided by Helper.isFolderWritable. On failure, cd gets the no-write-access
	 * texts.
	 */
	public static boolean checkAccess(Context c, String path, CheckData cd)
	{
	    if (!Helper.isFolderWritable(path))
        {
            cd.title = c.getString(R.string.saveas_no_write_access);
            cd.message = c.getString(R.string.saveas_no_write_access_description);
            return false;
        }
        return true;
    }
	
	/**
	 * Compares the free bytes at path with size, e.g. 50 MB free against 80 MB needed fails and
	 * the message names both amounts. avail is a float, so it is cast back to long for display.
	 */
	public static boolean checkSpace(Context c, String path, long size, CheckData cd)
	{
	    if (path.endsWith("/"))
	        path = path.substring(0, path.length() - 1);
	    float
            avail = Helper.getBytesAvailable(path);
	    if (avail < size)
	    {
	        String
	            ssize = Helper.bytes2String(c, size);
            cd.title = c.getString(R.string.saveas_low_space);
            cd.message = c.getString(R.string.saveas_low_space_description,
                        Helper.bytes2String(c, (long) avail), ssize);
            return false;
        }
        return true;
    }
    /**
     * && stops at the first failing check, so cd holds only that check's texts when the warning
     * dialog is shown. Returns true with no dialog when all three pass.
     */
    private boolean checkPath(Context c, String path, long size)
    {
        CheckData
            cd = new CheckData();
        if (checkDirExist(c, path, cd) &&
                    checkAccess(c, path, cd) &&
                    checkSpace(c, path, size, cd))
            return true;
        DialogHelper.showWarning(c, cd.title, cd.message);
        return false;
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean getIsLoopButtonEnabled(Context _c)
	{
		return PreferenceManager.getDefaultSharedPreferences(_c).getBoolean(LOOP_BUTTON, true);
	}
	
	public static void setLoopEnabled(Context _c, boolean en)
	{
		SharedPreferences.Editor
				editor = PreferenceManager.getDefaultSharedPreferences(_c).edit();
		editor.putBoolean(LOOP, en);
		editor.apply();
	}
	
	/**
	 * Loop counts as on only when the loop flag (default false) and the loop button setting
	 * (default true) are both set, so disabling the button also disables looping.
	 */
	public static boolean getIsLoopEnabled(Context _c)
	{
		SharedPreferences
				prefs = PreferenceManager.getDefaultSharedPreferences(_c);
        return prefs.getBoolean(LOOP, false) && prefs.getBoolean(LOOP_BUTTON, true);
    }

    public static boolean getIsHoldSelRangeOnStartMove(Context _c)
	{
		SharedPreferences
				prefs = PreferenceManager.getDefaultSharedPreferences(_c);
		return prefs.getBoolean(HOLD_SEL_RANGE, true);
	}

	public static void setHoldSelRangeOnStartMove(Context _c, boolean en)
	{
		SharedPreferences.Editor
				editor = PreferenceManager.getDefaultSharedPreferences(_c).edit();
		editor.putBoolean(HOLD_SEL_RANGE, en);
		editor.apply();
	}
	
	public static String getTempDirMode(Context _c)
	{
		SharedPreferences
				prefs = PreferenceManager.getDefaultSharedPreferences(_c);
		// Cache mode is the default when nothing is stored.
		return prefs.getString(TEMP_DIR_MODE, Modes.CACHE);
	}

	public static void setTempDirMode(Context _c, String mode)
	{
		SharedPreferences.Editor
				editor = PreferenceManager.getDefaultSharedPreferences(_c).edit();
		editor.putString(TEMP_DIR_MODE, mode);
		editor.apply();
	}

	public static void setTempDirToCache(Context _c)
	{
		SharedPreferences.Editor
				editor = PreferenceManager.getDefaultSharedPreferences(_c).edit();
		editor.putString(TEMP_DIR_MODE, Modes.CACHE);
		editor.apply();
	}

	public static void setCustomFolder(Context _c, String folder)
	{
		SharedPreferences.Editor
				editor = PreferenceManager.getDefaultSharedPreferences(_c).edit();
		editor.putString(CUSTOM_FOLDER, folder);
		editor.apply();
	}
	
	public static boolean getIsUndoRedoEnabled(Context _c)
    {
        return PreferenceManager.getDefaultSharedPreferences(_c).getBoolean(UNDO_REDO_ENABLE, true);
    }

	public static String getTempDirAsCache(Context _c)
	{
	    return _c.getApplicationContext().getCacheDir() + "/" + PATH_TEMP_ON_DIR;
    }
	
	/**
	 * Resolution order: a custom or SD path from the stored mode; if that folder cannot be
	 * created, the mode is reset to cache and a toast is shown; then the cache temp path; and if
	 * even that cannot be created, the bare cache dir.
	 */
	public static String getTempPath(Context _c)
	{
        Context
            context = _c;
        String
            tempDirectory = null;
        SharedPreferences
            pref = PreferenceManager.getDefaultSharedPreferences(_c);

        String
                mode = pref.getString(TEMP_DIR_MODE, Modes.CACHE);

        if (mode.equals(Modes.CUSTOM_FOLDER))
        {
            // Null when no custom folder was ever stored; then the cache path is used without
            // resetting the mode.
            tempDirectory = pref.getString(EditorPreferenceActivity.CUSTOM_FOLDER, null);
        }
        else if (mode.equals(Modes.SD_CARD))
        {
            File
                    externalSD = StorageHelper.getInstance().getExternalSD();
            // A missing SD card leaves tempDirectory null, so the cache path is used without a
            // toast.
            if (externalSD != null)
            {
                tempDirectory = externalSD.getAbsolutePath() + "/" + EditorPreferenceActivity.PATH_TEMP_ON_DIR;
            }
        }

        if (tempDirectory != null && !Helper.createDirIfNotExists(new File(tempDirectory)))
        // Something wrong, remove settings and use defaults.
        {
            EditorPreferenceActivity.setTempDirToCache(context);
            Toast.makeText(context, context.getString(R.string.dir_was_changed_to_cache), Toast.LENGTH_SHORT).show();
            tempDirectory = null;
        }

        if (tempDirectory == null)
        {
            tempDirectory = getTempDirAsCache(context);
        }
        if (!Helper.createDirIfNotExists(new File(tempDirectory)))
            return context.getApplicationContext().getCacheDir().toString();

        return tempDirectory;
	}

    /**
     * Returns the custom folder or SD card temp path if configured, or the cache temp path otherwise.
     */
	public static String getTempPathSimple(Context _c)
	{
        Context
            context = _c;
        String
            tempDirectory = null;
        SharedPreferences
            pref = PreferenceManager.getDefaultSharedPreferences(_c);

        String
                mode = pref.getString(TEMP_DIR_MODE, Modes.CACHE);

        if (mode.equals(Modes.CUSTOM_FOLDER))
        {
            tempDirectory = pref.getString(EditorPreferenceActivity.CUSTOM_FOLDER, null);
        }
        else if (mode.equals(Modes.SD_CARD))
        {
            File
                externalSD = StorageHelper.getInstance().getExternalSD();
            if (externalSD != null)
            {
                tempDirectory = externalSD.getAbsolutePath() + "/" + EditorPreferenceActivity.PATH_TEMP_ON_DIR;
            }
        }

        if (tempDirectory == null)
            tempDirectory = getTempDirAsCache(context);
        return tempDirectory;
	}

    /**
     * Stored as strings because they are the ListPreference entry values written to TEMP_DIR_MODE.
     */
    public interface Modes
    {
        public static final String
            CACHE = "0",
            CUSTOM_FOLDER = "1",
            SD_CARD = "2";
    }
}
