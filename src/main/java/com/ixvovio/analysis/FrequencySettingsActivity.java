/*
 * Preference screen for frequency-analysis settings, plus static getters that read those settings
 * from the default shared preferences with fallback values. onCreate wraps the preference page in
 * a layout that has a toolbar. It then limits the window-size choices to the FFT sizes that fit in
 * App.curFileFrames, and clamps a saved size that is too large. While the screen is resumed, it
 * listens for preference changes and refreshes the summaries of the two list preferences.
 */
package com.ixvovio.analysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvovio.App;
import com.ixvovio.R;

import java.util.ArrayList;

public class FrequencySettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String FREQUENCY_ANALYSIS_WINDOW_FUNCTION = "FrequencyAnalysis_WindowFunction";
    public static final String FREQUENCY_ANALYSIS_WINDOW_SIZE = "FrequencyAnalysis_WindowSize";
    public static final String FREQUENCY_ANALYSIS_DRAW_GRID = "FrequencyAnalysis_DrawGrid";
    public static final String FREQUENCY_ANALYSIS_LOG_AXIS = "FrequencyAnalysis_LogAxis";
    public static final String FREQUENCY_ANALYSIS_SHOW_SETTINGS_IN_MENU = "FrequencyAnalysis_ShowSettingsInMenu";

    public static boolean getDrawGrid(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(FREQUENCY_ANALYSIS_DRAW_GRID, false);
    }

    public static boolean getLogAxis(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(FREQUENCY_ANALYSIS_LOG_AXIS, true);
    }

    public static int getWindowsSize(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // List preferences store strings, so the size is parsed; a non-numeric stored value
            // such as "abc" falls into the catch and yields 1024.
            return Integer.parseInt(prefs.getString(FREQUENCY_ANALYSIS_WINDOW_SIZE, "1024"));
        } catch (Exception e) { return 1024; } // set default value if error in preferences
    }

    public static int getWindowFuncNum(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Stored as a string index; a parse failure returns 5, the same as the missing-key
            // default.
            return Integer.parseInt(prefs.getString(FREQUENCY_ANALYSIS_WINDOW_FUNCTION, "5"));
        } catch (Exception e) { return 5; } // set default value if error in preferences
    }

    public static boolean getShowSettingsInMenu(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(FREQUENCY_ANALYSIS_SHOW_SETTINGS_IN_MENU, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // After super.onCreate, android.R.id.content holds the view built by PreferenceActivity;
        // its first child is the preference page.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);

        // Inflate our UI from its XML layout description.
        LinearLayout result = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

        // Move the existing content into the result View
        View holderPage = contentView.getChildAt(0);
        // The page must be detached from contentView before result can adopt it, because a view
        // can have only one parent.
        contentView.removeAllViews();
        result.addView(holderPage);

        // Finally attach the result view to the activity
        contentView.addView(result);

        // activity_prefs must contain a Toolbar with this id; the back arrow simply finishes the
        // activity.
        Toolbar toolbar = (Toolbar) result.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.frequencyanalysis_preferences_title));
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Load the preferences from XML
        addPreferencesFromResource(R.xml.frequency_preferences);

        // Function preference summary
        ListPreference pref = (ListPreference) findPreference(FREQUENCY_ANALYSIS_WINDOW_FUNCTION);
        // Shows the readable entry for the saved value; getEntry returns null when the value
        // matches no entry.
        pref.setSummary(pref.getEntry());

        // Window size preference: offer only sizes not larger than the current file
        pref = (ListPreference) findPreference(FREQUENCY_ANALYSIS_WINDOW_SIZE);

        ArrayList<CharSequence> values = new ArrayList<>();

        int max=0;
        for (int s : FFT.getWindowSizes()) {
            // Example: with curFileFrames 3000, sizes 128 to 2048 are kept and max becomes 2048,
            // while 4096 and larger are dropped.
            if (App.curFileFrames >= s) {
                values.add(Integer.toString(s));
                if (max<s) max=s;
            }
        }

        // Entries and values are the same strings, so the list shows the sizes themselves.
        CharSequence[] array = values.toArray(new CharSequence[values.size()]);
        pref.setEntryValues(array);
        pref.setEntries(array);

        int last = getWindowsSize(getApplicationContext());
        // A saved 4096 with max 2048 is rewritten to 2048. If the file has under 128 frames, the
        // list is empty and max stays 0, so any saved size becomes "0".
        if (last>max) {
            pref.setValue(Integer.toString(max));
        }

        // Summary is read after the possible clamp so that it matches the stored value.
        pref.setSummary(pref.getEntry());
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so change callbacks arrive only while the
        // screen is in front.
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two list preferences have summaries to refresh; changes to the boolean keys
        // need no update here.
        if (key.equals(FREQUENCY_ANALYSIS_WINDOW_FUNCTION)) {
            ListPreference listPreference = (ListPreference) findPreference(FREQUENCY_ANALYSIS_WINDOW_FUNCTION);
            listPreference.setSummary(listPreference.getEntry());
        } else if (key.equals(FREQUENCY_ANALYSIS_WINDOW_SIZE)) {
            ListPreference listPreference = (ListPreference) findPreference(FREQUENCY_ANALYSIS_WINDOW_SIZE);
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
