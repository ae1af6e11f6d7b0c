/*
 * Shows the recorder settings screen and offers static getters that read those settings from the
 * default SharedPreferences. onCreate puts the preference list under a toolbar and shows each
 * current choice as its summary. It hides the raw save-path text field behind a folder-picker
 * entry and drops the MP3 options while the format value is "0". The picker launches
 * OpenFileActivity; the returned folder is checked for existence and write access, then written
 * through the hidden field. While the screen is resumed, onSharedPreferenceChanged refreshes
 * summaries and recreates the activity when the format changes, which shows or removes the MP3
 * options.
 */
package com.ixvovio.recorder;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvovio.Analytics;
import com.ixvovio.App;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.settings.CheckData;

import java.io.File;

public class SoundRecorderPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Stored as strings in the mode list and parsed to int by getMode; MONO is also the default when
   * no mode is saved.
   */
  public static final String MONO = "16";
  public static final String STEREO = "12";

  private static final String CUSTOM_FOLDER_SELECT = "custom_folder_select";
  private static final int REQUEST_CODE_PICK_FOLDER = 343267;
  private static final String GROUP_SETTINGS_GENERAL = "group_settings_general";
  private static final String DEFAULT_REC_DIR = "Sound Recorder";
  private static final String MODE = "rec_mode";
  private static final String SAMPLE_RATE = "rec_sample_rate";
  private static final String SAVE_TO_CUR_DIR = "rec_save_to_current_dir";
  private static final String SAVE_PATH = "rec_save_path";
  private static final String RECORD_TYPE = "pref_key_record_type";
  private static final String MP3_SET_QUALITY = "rec_mp3_set_quality";
  private static final String MP3_SPEED = "rec_mp3_speed";

  String mCustomFolder;
  private ListPreference lpRecType, lpMP3Quality, lpMP3Speed;
  private EditTextPreference etSaveDir;
  private Preference mPrefDirSelect;
  private CheckBoxPreference cbSaveToCurDir;

  /**
   * Fills checkData with the no-write-access title and message only on failure; on success
   * checkData is left as it was.
   */
  public static boolean checkAccess(final Context context, final String path, final CheckData checkData) {
    final boolean b = Helper.isFolderWritable(path);
    if (!b) {
      checkData.title = context.getString(R.string.saveas_no_write_access);
      checkData.message = context.getString(R.string.saveas_no_write_access_description);
    }
    return b;
  }

  /**
   * One trailing slash is trimmed first, e.g. "/sdcard/Rec/" becomes "/sdcard/Rec". Returns true
   * only for an existing directory; otherwise checkData gets a warning title and a not-exist
   * message.
   */
  public static boolean checkDirExist(final Context context, String path, final CheckData checkData) {
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    final File file = new File(path);
    if (file.exists() && file.isDirectory()) {
      return true;
    }
    checkData.title = context.getString(R.string.warning);
    checkData.message = context.getString(R.string.saveas_dir_not_exist);
    return false;
  }

  public static int getMP3Bitrate(Context context) {
    return 0;
  }

  public static int getMP3Mode(Context context) {
    return 0;
  }

  /**
   * List preferences store their values as strings, so the getters below parse them; a stored
   * value that is not a number makes Integer.parseInt throw NumberFormatException. Defaults are
   * quality 1 and speed 0.
   */
  public static int getMP3Quality(Context context) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return Integer.parseInt(defaultSharedPreferences.getString(MP3_SET_QUALITY, "1"));
  }

  public static int getMP3Speed(Context context) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return Integer.parseInt(defaultSharedPreferences.getString(MP3_SPEED, "0"));
  }

  public static int getMode(Context context) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return Integer.parseInt(defaultSharedPreferences.getString(MODE, MONO));
  }

  /**
   * Same stored value as getMode, returned without parsing.
   */
  public static String getModeString(Context context) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return defaultSharedPreferences.getString(MODE, MONO);
  }

  /**
   * Falls back to 8000 when no rate has been saved.
   */
  public static int getSampleRate(Context context) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return Integer.parseInt(defaultSharedPreferences.getString(SAMPLE_RATE, "8000"));
  }

  /**
   * With the save-to-current-dir box checked (the default) the result is App.curDir. Otherwise it
   * is the saved custom path, defaulting to DEFAULT_REC_DIR under external storage. A value with
   * no slash is read as a folder name under external storage, e.g. "Rec" becomes <external>/Rec.
   */
  public static String getSavePath(Context context) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    final boolean saveToCurDir = defaultSharedPreferences.getBoolean(SAVE_TO_CUR_DIR, true);
    if (saveToCurDir) {
      return App.curDir;
    } else {
      String savePath = defaultSharedPreferences.getString(SAVE_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DEFAULT_REC_DIR);
      if (!savePath.contains("/")) {
        savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + savePath;
      }
      return savePath;
    }
  }

  /**
   * True when the stored format value is "0", which is also the default; any other value gives
   * false.
   */
  public static boolean getIsWav(Context context) {
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return defaultSharedPreferences.getString(RECORD_TYPE, "0").equals("0");
  }

  private PreferenceGroup getParent(Preference preference) {
    return getParent(getPreferenceScreen(), preference);
  }

  /**
   * Depth-first search for the group that directly contains preference, compared by identity.
   * Nested groups are searched recursively, and null means no group holds it.
   */
  private PreferenceGroup getParent(android.preference.PreferenceGroup preferenceGroup, Preference preference) {
    for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
      Preference preference2 = preferenceGroup.getPreference(i);
      if (preference2 == preference) {
        return preferenceGroup;
      }
      if (android.preference.PreferenceGroup.class.isInstance(preference2)) {
        PreferenceGroup parent = getParent((android.preference.PreferenceGroup) preference2, preference);
        if (parent != null) {
          return parent;
        }
      }
    }
    return null;
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_PICK_FOLDER && resultCode == Activity.RESULT_OK && data != null) {
      String path = data.getDataString();
      if (path != null) {
        if (path.startsWith("file://")) {
          path = path.substring(7);
        }
        // checkPath only shows a warning dialog here; the picked path is stored whether or not it
        // passes.
        checkPath(this, path, App.curDirSize);
        mCustomFolder = path;
        // setText on the EditTextPreference stores the value under SAVE_PATH, which is where
        // getSavePath reads it; the visible picker entry's summary is updated separately.
        etSaveDir.setText(mCustomFolder);
        mPrefDirSelect.setSummary(mCustomFolder);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Analytics.init(getApplication());

    // The activity's preference list is moved into the inflated activity_prefs layout so a toolbar
    // sits above it; the toolbar lookup below depends on this step.
    ViewGroup root = findViewById(android.R.id.content);
    View content = root.getChildAt(0);
    LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

    root.removeAllViews();
    toolbarContainer.addView(content);
    root.addView(toolbarContainer);

    Toolbar toolbar = toolbarContainer.findViewById(R.id.toolbar);
    toolbar.setTitle(getString(R.string.recorder_preferences_title));
    toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    addPreferencesFromResource(R.xml.recorder_preferences);

    // Each entry shows its current choice as its summary; onSharedPreferenceChanged keeps these
    // summaries in step after later changes.
    ListPreference lpSampleRate = (ListPreference) findPreference(SAMPLE_RATE);
    lpSampleRate.setSummary(lpSampleRate.getEntry());
    ListPreference lpMono = (ListPreference) findPreference(MODE);
    lpMono.setSummary(lpMono.getEntry());
    ListPreference lpType = (ListPreference) findPreference(RECORD_TYPE);
    lpType.setSummary(lpType.getEntry());
    EditTextPreference etPath = (EditTextPreference) findPreference(SAVE_PATH);
    etPath.setSummary(etPath.getText());
    ListPreference lpQuality = (ListPreference) findPreference(MP3_SET_QUALITY);
    lpQuality.setSummary(lpQuality.getEntry());
    ListPreference lpSpeed = (ListPreference) findPreference(MP3_SPEED);
    lpSpeed.setSummary(lpSpeed.getEntry());

    cbSaveToCurDir = (CheckBoxPreference) findPreference(SAVE_TO_CUR_DIR);
    etSaveDir = (EditTextPreference) findPreference(SAVE_PATH);
    // Same default and no-slash rule as getSavePath, so the picker shows and starts from the
    // folder that would actually be used.
    String defPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DEFAULT_REC_DIR;
    mCustomFolder = PreferenceManager.getDefaultSharedPreferences(this).getString(SAVE_PATH, defPath);
    if(!mCustomFolder.contains("/")){
      mCustomFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mCustomFolder;
    }
    // The text field is filled and then taken off the screen; it still holds the path, while the
    // custom_folder_select entry is what the user taps.
    etSaveDir.setText(mCustomFolder);
    ((PreferenceGroup) findPreference(GROUP_SETTINGS_GENERAL)).removePreference(etSaveDir);

    mPrefDirSelect = findPreference(CUSTOM_FOLDER_SELECT);
    mPrefDirSelect.setSummary(mCustomFolder);
    // The picker is usable only while saving to the current directory is off; the checkbox
    // listener below reapplies this on each click.
    mPrefDirSelect.setEnabled(!cbSaveToCurDir.isChecked());
    mPrefDirSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        String folder = mCustomFolder;
        // An empty folder falls back to "/" so the picker always gets a start path.
        if (mCustomFolder.isEmpty()) {
          folder = "/";
        }
        pickFolder(folder);
        return false;
      }
    });

    cbSaveToCurDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        // The checkbox has already toggled when this listener runs, so isChecked is the new value.
        mPrefDirSelect.setEnabled(!cbSaveToCurDir.isChecked());
        return false;
      }
    });

    lpRecType = (ListPreference) findPreference(RECORD_TYPE);
    lpMP3Quality = (ListPreference) findPreference(MP3_SET_QUALITY);
    lpMP3Speed = (ListPreference) findPreference(MP3_SPEED);
    // The group found for the quality entry is also used to remove the speed entry. Both are
    // removed while the format value is "0" and come back only when a format change triggers
    // recreate.
    final PreferenceGroup parent = getParent(lpMP3Quality);

    if (lpRecType.getValue().equalsIgnoreCase("0")) {
      parent.removePreference(lpMP3Quality);
      parent.removePreference(lpMP3Speed);
    }
  }

  protected void onPause() {
    super.onPause();
    // Registered in onResume and unregistered here, so summaries update only while this screen is
    // in front.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  protected void onResume() {
    super.onResume();

    Analytics.sendScreenName("Recorder Settings");

    // we must register for preference changes and update the summary to reflect the true value
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  /**
   * Each key refreshes its own summary from the newly chosen entry, and sample rate, mode and
   * format also report an analytics event. A format change recreates the activity so onCreate
   * reruns the MP3 show-or-hide logic. SAVE_PATH uses the held etSaveDir because the field was
   * removed from the screen and findPreference no longer finds it.
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
    if (SAMPLE_RATE.equals(str)) {
      ListPreference lpSampleRate = (ListPreference) findPreference(SAMPLE_RATE);
      String entry = lpSampleRate.getEntry().toString();
      lpSampleRate.setSummary(entry);
      Analytics.sendCategory("Recorder-Settings", "Sample Rate", entry);
    } else if (MODE.equals(str)) {
      Analytics.sendCategory("Recorder-Settings", "Mode");
      ListPreference lpMode = (ListPreference) findPreference(MODE);
      lpMode.setSummary(lpMode.getEntry().toString());
    } else if (RECORD_TYPE.equals(str)) {
      Analytics.sendCategory("Recorder-Settings", "Format");
      ListPreference lpType = (ListPreference) findPreference(RECORD_TYPE);
      lpType.setSummary(lpType.getEntry().toString());
      recreate();
    } else if (SAVE_PATH.equals(str)) {
      EditTextPreference etPath = etSaveDir;
      etPath.setSummary(etPath.getText());
    } else if (MP3_SET_QUALITY.equals(str)) {
      ListPreference lpQuality = (ListPreference) findPreference(MP3_SET_QUALITY);
      lpQuality.setSummary(lpQuality.getEntry());
    } else if (MP3_SPEED.equals(str)) {
      ListPreference lpSpeed = (ListPreference) findPreference(MP3_SPEED);
      lpSpeed.setSummary(lpSpeed.getEntry());
    }
  }

  private boolean checkPath(Context ctx, String path, long bytes) {
    boolean ok = true;

    CheckData checkData = new CheckData();

    // Existence is checked first, and write access only if the directory exists, so checkData
    // carries the message of the first check that failed.
    if (!checkDirExist(ctx, path, checkData) || !checkAccess(ctx, path, checkData)) {
      ok = false;
    }

    if (!ok) {
      DialogHelper.showWarning(ctx, checkData.title, checkData.message);
    }

    return ok;
  }

  public void pickFolder(final String str) {
    final Intent intent = new Intent(SoundRecorderPreferenceActivity.this, OpenFileActivity.class);
    intent.setData(Uri.parse("file://" + str));
    intent.putExtra("picker", true);
    intent.putExtra("folderPicker", true);
    intent.putExtra("title", getResources().getString(R.string.saveas_select_folder));
    startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
  }
}
