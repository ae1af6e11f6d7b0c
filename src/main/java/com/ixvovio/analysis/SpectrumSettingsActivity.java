/*
 * Spectrum-analysis settings screen, plus static readers that return each stored setting or a
 * fallback when the stored text does not parse. onCreate wraps the framework's preference list in
 * a layout with a toolbar and loads the preference XML. It then limits the window-size choices to
 * FFT sizes that fit in App.curFileFrames and fills in the summaries. While resumed, the activity
 * listens for changes so it can refresh summaries and rewrite the range text as a normalized
 * float; mBlockChanges stops that rewrite from being handled a second time.
 */
package com.ixvovio.analysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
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
import java.util.List;

public class SpectrumSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String SPECTRUM_ANALYSIS_WINDOW_FUNCTION = "SpectrumAnalysis_WindowFunction";
    public static final String SPECTRUM_ANALYSIS_RANGE = "SpectrumAnalysis_Range";
    public static final String SPECTRUM_ANALYSIS_DRAW_GRID = "SpectrumAnalysis_DrawGrid";
    public static final String SPECTRUM_ANALYSIS_SHOW_SETTINGS_IN_MENU = "SpectrumAnalysis_ShowSettingsInMenu";
    public static final String SPECTRUM_ANALYSIS_WINDOW_SIZE = "SpectrumAnalysis_WindowSize";

    /**
     * Set only around the setText in onSharedPreferenceChanged: writing the normalized range fires
     * the listener again for the same key, and this flag makes that nested call skip the range
     * branch.
     */
    private boolean mBlockChanges = false;

    public static boolean getDrawGrid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SpectrumSettingsActivity.SPECTRUM_ANALYSIS_DRAW_GRID, false);
    }

    public static boolean getShowSettingsInMenu(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SpectrumSettingsActivity.SPECTRUM_ANALYSIS_SHOW_SETTINGS_IN_MENU, true);
    }

    /**
     * The range is stored as text; swapping a comma for a dot accepts decimal-comma input, so
     * "-90,5" reads as -90.5, and any parse failure returns -120.
     */
    public static float getSpecFloorDb(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String s = prefs.getString(SpectrumSettingsActivity.SPECTRUM_ANALYSIS_RANGE, "-120.0f");
            return Float.parseFloat(s.replace(",", "."));
        } catch (Exception e) {
            return -120.0f;
        }
    }

    /**
     * ListPreference values are strings, so the index is parsed here; non-numeric text yields 5.
     */
    public static int getWindowFuncNum(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String s = prefs.getString(SpectrumSettingsActivity.SPECTRUM_ANALYSIS_WINDOW_FUNCTION, "5");
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Same string-to-int pattern as the window function, with 1024 as the fallback.
     */
    public static int getWindowsSize(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String s = prefs.getString(SpectrumSettingsActivity.SPECTRUM_ANALYSIS_WINDOW_SIZE, "1024");
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 1024;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // change layout

        final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // The existing first child of the content frame is detached and re-added inside the
        // inflated toolbar layout, so the preference list sits in the same container as the
        // toolbar.
        View content = contentView.getChildAt(0);
        LinearLayout contentWithToolbar = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);
        contentView.removeAllViews();
        contentWithToolbar.addView(content);
        contentView.addView(contentWithToolbar);

        Toolbar toolbar = (Toolbar) contentWithToolbar.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.spectrum_preferences_title));
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Preferences must be loaded before the findPreference lookups below, or they return null
        // and the casts and setSummary calls fail.
        addPreferencesFromResource(R.xml.spectrum_preferences);

        ListPreference windowFunctionPref = (ListPreference) findPreference(SPECTRUM_ANALYSIS_WINDOW_FUNCTION);
        windowFunctionPref.setSummary(windowFunctionPref.getEntry());

        ListPreference windowSizePref = (ListPreference) findPreference(SPECTRUM_ANALYSIS_WINDOW_SIZE);
        List<String> windowSizes = new ArrayList<>();
        int maxWindowsSize = 0;
        // Only FFT sizes no larger than the current file's frame count are offered: with sizes 512
        // to 4096 and 3000 frames, 4096 is dropped and maxWindowsSize ends at 2048.
        int totalFrames = App.curFileFrames;
        for (int windowSize : FFT.getWindowSizes()) {
            if (totalFrames >= windowSize) {
                windowSizes.add(Integer.toString(windowSize));
                if (windowSize > maxWindowsSize) {
                    maxWindowsSize = windowSize;
                }
            }
        }
        // The same strings serve as entries and entry values, so the shown label equals the stored
        // number.
        CharSequence[] values = windowSizes.toArray(new CharSequence[windowSizes.size()]);
        windowSizePref.setEntryValues(values);
        windowSizePref.setEntries(values);
        // A stored size above the largest allowed one is clamped to that maximum so the list has a
        // matching entry; if no size fits, the list is empty and the value becomes "0".
        if (SpectrumSettingsActivity.getWindowsSize(getApplicationContext()) > maxWindowsSize) {
            windowSizePref.setValue(Integer.toString(maxWindowsSize));
        }
        windowSizePref.setSummary(windowSizePref.getEntry());

        EditTextPreference rangePref = (EditTextPreference) findPreference(SPECTRUM_ANALYSIS_RANGE);
        rangePref.setSummary(rangePref.getText());
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, so summaries are refreshed
        // only while the screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(SPECTRUM_ANALYSIS_WINDOW_FUNCTION)) {
            ListPreference pref = (ListPreference) findPreference(SPECTRUM_ANALYSIS_WINDOW_FUNCTION);
            pref.setSummary(pref.getEntry());
        } else if (key.equals(SPECTRUM_ANALYSIS_WINDOW_SIZE)) {
            ListPreference pref = (ListPreference) findPreference(SPECTRUM_ANALYSIS_WINDOW_SIZE);
            pref.setSummary(pref.getEntry());
        } else if (key.equals(SPECTRUM_ANALYSIS_RANGE) && !mBlockChanges) {
            EditTextPreference pref = (EditTextPreference) findPreference(SPECTRUM_ANALYSIS_RANGE);
            float f;
            try {
                f = Float.parseFloat(pref.getText().toString().replace(",", "."));
            } catch (Exception e) {
                f = -120.0f;
            }
            mBlockChanges = true;
            pref.setText(Float.toString(f));
            mBlockChanges = false;
            pref.setSummary(pref.getText());
        }
    }

}
