package com.ixvovio.openfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Reads the browser settings from the default SharedPreferences. "homeDir" and "saveDirOnExit"
 * are the keys SettingsActivity writes.
 */
public class PreferenceHelper {

  public enum SortField {
    NAME, MTIME, SIZE
  }

  private static final String HOME_DIR = "homeDir";
  private static final String SAVE_DIR_ON_EXIT = "saveDirOnExit";
  private static final String LAST_DIR = "lastDir";
  private static final String USE_BACK_NAVIGATION = "useBackNavigation";
  private static final String MEDIA_EXCLUSION = "mediaExclusion";
  private static final String DIRS_ON_TOP = "dirsOnTop";
  private static final String SORT_FIELD = "sortField";
  private static final String SORT_ASCENDING = "sortAscending";

  private SharedPreferences preferences;

  public PreferenceHelper(Context context) {
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * 1 for ascending order, -1 for descending.
   */
  public int getSortDir() {
    return preferences.getBoolean(SORT_ASCENDING, true) ? 1 : -1;
  }

  public SortField getSortField() {
    return SortField.valueOf(preferences.getString(SORT_FIELD, SortField.NAME.name()));
  }

  /**
   * With "save folder on exit" (on unless turned off, as in the settings screen) the last folder
   * saved by saveLastDir, else the home folder ("/" until one is set). A folder that is gone gives
   * "/".
   */
  public File getStartDir() {
    String path = null;
    if (preferences.getBoolean(SAVE_DIR_ON_EXIT, true))
      path = preferences.getString(LAST_DIR, null);
    if (path == null)
      path = preferences.getString(HOME_DIR, "/");

    File dir = new File(path);
    return dir.isDirectory() ? dir : new File("/");
  }

  public boolean isMediaExclusionEnabled() {
    return preferences.getBoolean(MEDIA_EXCLUSION, true);
  }

  public boolean isShowDirsOnTop() {
    return preferences.getBoolean(DIRS_ON_TOP, true);
  }

  public void saveLastDir(String path) {
    preferences.edit().putString(LAST_DIR, path).apply();
  }

  public boolean useBackNavigation() {
    return preferences.getBoolean(USE_BACK_NAVIGATION, true);
  }
}
