/*
 * Backs the preferences screen and gives the rest of the app static access to the same default
 * SharedPreferences keys. The static getters and setters read and write playback and metadata
 * flags with fixed defaults, so callers need no activity instance. onCreate wraps the framework's
 * preference list in a layout with a toolbar and loads the XML preferences. It then links two
 * items: the save-on-exit checkbox and the item that stores the browser's current folder as the
 * home folder. A save through that item writes the stored "homeDir" value, the mHomeDir field and
 * the summary text together.
 */
package com.ixvovio.openfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvovio.App;
import com.ixvovio.R;
import com.ixvovio.player.AudioWrapper;

public class SettingsActivity extends PreferenceActivity {

    private static final String CACHE_METADATA = "cache_metadata";
    private static final String PLAY_LOOP_ENABLED = "play_loop_enabled";
    private static final String PLAY_SHUFFLE_ENABLED = "play_shuffle_enabled";
    private static final String USE_METADATA_IN_NAME = "use_metadata_in_name";
    private static final String HOME_DIR = "homeDir";
    /**
     * SAVE_CURRENT and SAVE_ON_EXIT must match keys declared in openfile_preferences, because
     * findPreference looks the items up by these strings and returns null for an unknown key.
     */
    private static final String SAVE_CURRENT = "setCurDirAsHomeDir";
    private static final String SAVE_ON_EXIT = "saveDirOnExit";

    /**
     * Folder the browser was showing when this screen opened, copied once in onCreate from
     * App.curDir; it is the value the set-home item saves.
     */
    private String mCurDir;
    /**
     * Home folder as last read from or written to HOME_DIR; setHomeDirToSummary shows it.
     */
    private String mHomeDir;

    private CheckBoxPreference cbSaveDirOnExit;
    private Preference prSaveCurrent;

    private SharedPreferences preferences;

    /**
     * The loop mode is stored as its integer value, and an unset key gives 0 to
     * AudioWrapper.Loop.getLoop; setPlayLoop writes the same key with loop.getValue().
     */
    public static AudioWrapper.Loop getPlayLoop(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        int loops = shp.getInt(PLAY_LOOP_ENABLED, 0);
        return AudioWrapper.Loop.getLoop(loops);
    }

    /**
     * Metadata caching counts as on until something stores false, because the default is true.
     */
    public static boolean isCacheMetadata(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getBoolean(CACHE_METADATA, true);
    }

    /**
     * Shuffle also defaults to true when the key has never been written.
     */
    public static boolean isPlayShuffleEnabled(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getBoolean(PLAY_SHUFFLE_ENABLED, true);
    }

    /**
     * Unlike the other flags, this one defaults to false.
     */
    public static boolean isUseMetadataInName(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getBoolean(USE_METADATA_IN_NAME, false);
    }

    /**
     * The summary shows the description and, on its own line, the home folder only while the item
     * is enabled; when save-on-exit disables it, the summary is blank.
     */
    private void setHomeDirToSummary() {
        if(prSaveCurrent.isEnabled())
        prSaveCurrent.setSummary(getString(R.string.pref_set_cur_folder_desc) + "\n" + mHomeDir);
        else prSaveCurrent.setSummary("");
    }

    /**
     * apply() writes to disk in the background, but later reads through the default
     * SharedPreferences already see the new value.
     */
    public static void setPlayLoop(Context context, AudioWrapper.Loop loop) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putInt(PLAY_LOOP_ENABLED, loop.getValue());
        editor.apply();
    }

    public static void setPlayShuffleEnabled(Context context, boolean state){
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putBoolean(PLAY_SHUFFLE_ENABLED, state);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wrap preference content in a LinearLayout
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Child 0 of the content frame is the layout PreferenceActivity installed for its list; it
        // is moved into activity_prefs so the toolbar sits above it.
        View oldContent = content.getChildAt(0); // PreferenceScreen
        LinearLayout newContent = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);
        // The old view must be detached here before it is added to the new layout, because a view
        // can have only one parent.
        content.removeAllViews();
        newContent.addView(oldContent); // add PreferenceScreen to LinearLayout
        content.addView(newContent);

        // Initialize Toolbar
        Toolbar toolbar = (Toolbar) newContent.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.open_preferences_title));
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.openfile_preferences);

        mCurDir = App.curDir;
        // findPreference only finds items after addPreferencesFromResource has run, so these
        // lookups must stay below it.
        cbSaveDirOnExit = (CheckBoxPreference) findPreference(SAVE_ON_EXIT);
        prSaveCurrent = findPreference(SAVE_CURRENT);

        // Save-on-exit and a manually chosen home folder exclude each other: the set-home item is
        // enabled only while the checkbox is unchecked, both at start and after each checkbox
        // click.
        prSaveCurrent.setEnabled(!cbSaveDirOnExit.isChecked());
        cbSaveDirOnExit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                prSaveCurrent.setEnabled(!cbSaveDirOnExit.isChecked());
                setHomeDirToSummary();
                // Returning false lets the preference's default click handling continue after this
                // listener.
                return false;
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The home folder defaults to "/" when nothing was saved yet; it must be loaded before the
        // first setHomeDirToSummary call.
        mHomeDir = preferences.getString(HOME_DIR, "/");
        setHomeDirToSummary();

        prSaveCurrent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // With an empty current folder the click saves nothing, yet true is
                        // returned either way, marking the click as handled.
                        if(!mCurDir.isEmpty()) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(HOME_DIR, mCurDir);
                            editor.apply();

                            mHomeDir = mCurDir;
                            Log.i("Open Pref", "onPreferenceClick: save dir = " + mHomeDir);

                            setHomeDirToSummary();
                        }
                        return true;
                    }
                }
        );
    }
}
