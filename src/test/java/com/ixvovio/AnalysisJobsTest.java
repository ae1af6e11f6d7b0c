/*
 * Opens generated WAV files in the editor under Robolectric, starts its frequency, spectrum and
 * dynamic-range analyses, and checks the figures and pixels they produce, the state they hand back
 * to the editor, and how their settings screens carry over. settle drives the main looper in
 * simulated time while sleeping in real time, so background analysis and posted UI work both
 * advance until a condition holds. The other helpers pick menu items, wait for a dialog fragment,
 * press its buttons, tap the frequency plot at a chosen frequency, and pause and resume the editor
 * so it reloads its preferences.
 */
package com.ixvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixvovio.analysis.FrequencySettingsActivity;
import com.ixvovio.analysis.SpectrumSettingsActivity;
import com.ixvovio.ui.FrequencyView;
import com.ixvovio.ui.SpectrumView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AnalysisJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the main looper, its delayed posts included, while background tasks run, until the condition holds (at most 20 s). */
    private static void settle(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each step, so a condition that already holds returns at
        // once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advancing the looper clock by 10 ms runs delayed posts, while the sleep gives
            // background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Chooses the item titled by the string resId in one of the editor's submenus, as the user does. */
    private static void menu(EditActivity activity, int resId) {
        Menu menu = new MenuBuilder(activity);
        // The options menu is built and prepared the way the framework does, so items hidden or
        // disabled by the editor's state behave as they would for the user.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Only submenu items are searched; the inner loop ends at once for a top-level item
        // without a submenu.
        for (int i = 0; i < menu.size(); i++)
            for (int j = 0; menu.getItem(i).hasSubMenu() && j < menu.getItem(i).getSubMenu().size(); j++) {
                MenuItem item = menu.getItem(i).getSubMenu().getItem(j);
                // Titles are compared with the resource string in the test's locale, so a renamed
                // item fails here with its name rather than silently choosing something else.
                if (activity.getString(resId).equals(item.getTitle().toString())) {
                    activity.onOptionsItemSelected(item);
                    return;
                }
            }
        throw new AssertionError("no menu item " + activity.getString(resId));
    }

    /** The analysis dialog the editor shows, once it is up. */
    private static DialogFragment dialog(EditActivity activity, String tag) throws Exception {
        // The dialog fragment is added asynchronously, so it is looked up by tag only after it
        // appears.
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Presses a button of an analysis dialog. */
    private static void press(DialogFragment dialog, int which) {
        // The dialog is either a framework AlertDialog or a support AlertDialog; both return their
        // buttons from the same DialogInterface constants.
        Dialog d = dialog.getDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        // Idling after the click lets dismissal and any posted results reach the editor before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the frequency view where its axis shows the frequency hz, and returns the cursor and peak lines it then shows. */
    private static String tap(FrequencyView view, double hz) {
        // The plot's geometry and axis range are read from private fields, since no public API
        // exposes them.
        int left = ReflectionHelpers.getField(view, "mFreqLeft");
        int width = ReflectionHelpers.getField(view, "mMaxPixelWidth");
        double min = ReflectionHelpers.getField(view, "mFreqMin"), max = ReflectionHelpers.getField(view, "mFreqMax");
        // On the logarithmic axis, x = left + width * ln(hz/min) / ln(max/min); with min 20 and
        // max 20000, 632 Hz lands about halfway across, and y is the vertical middle.
        float x = left + (float) (width * Math.log(hz / min) / Math.log(max / min)), y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The cursor and peak strings are joined with " | " so one assertion can match both.
        return ReflectionHelpers.getField(view, "mCursorStr") + " | " + ReflectionHelpers.getField(view, "mPeakStr");
    }

    /** Pauses and resumes the editor, as coming back from a settings screen does. */
    private static void comeBack(EditActivity activity) throws Exception {
        // Going through pause and resume makes the editor re-read the preferences changed on the
        // settings screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void frequencyAnalysis() throws Exception {
        // One second of a 440 Hz tone at 44100 Hz, mono.
        File file = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 1, 44100, 440);
        EditActivity activity = TestSupport.openEditor(file);
        menu(activity, R.string.frequencyanalysis_menu_name);
        DialogFragment dialog = dialog(activity, "MyDialog");
        FrequencyView view = dialog.getDialog().findViewById(R.id.frequency);
        // the editor's selection becomes the whole second, longer than is analysed on the main thread
        settle(view::isReadyToDraw);
        // A progress dialog was shown and has already closed, which shows that the analysis ran on
        // the background path.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));

        String shown = tap(view, 440);
        // The cursor frequency and level may vary with the tap position, but the peak must be
        // exactly 440 Hz, A4, at -6.0 dB.
        assertTrue(shown, shown.matches("Cursor: \\d+ Hz \\(A4\\) -\\d+\\.\\d dB \\| Peak: 440 Hz \\(A4\\) -6\\.0 dB"));

        dialog.getDialog().findViewById(R.id.ibnMainZoomIn).performClick();
        // Zooming in the dialog changes only the dialog's own zoom until the positive button hands
        // it back to the editor.
        double zoom = ReflectionHelpers.getField(dialog, "mZoom");
        assertNotEquals(activity.getZoom(), zoom, 0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(zoom, activity.getZoom(), 0);
    }

    @Test
    public void frequencyAverageAndSum() throws Exception {
        File file = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 2, 22050, 440);
        EditActivity activity = TestSupport.openEditor(file);
        // The toolbar button is a second way into the same dialog.
        activity.findViewById(R.id.ibnFreqAnalyse).performClick();
        DialogFragment dialog = dialog(activity, "MyDialog");
        FrequencyView view = dialog.getDialog().findViewById(R.id.frequency);
        settle(view::isReadyToDraw);
        Spinner channel = dialog.getDialog().findViewById(R.id.spAnalysis_Channel);
        // both channels hold the same sine at -6 dB: their average is that sine, their sum twice it
        channel.setSelection(2);
        // The spinner reports its selection through a posted callback, so the looper is idled
        // before reading results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Average", channel.getSelectedItem());
        assertTrue(tap(view, 440).endsWith("Peak: 440 Hz (A4) -6.0 dB"));
        channel.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Summing two equal sines doubles the amplitude, adding 6.02 dB, so -6 dB becomes 0.0 dB.
        assertTrue(tap(view, 440).endsWith("Peak: 440 Hz (A4) 0.0 dB"));
    }

    @Test
    public void spectrum() throws Exception {
        File file = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 1, 44100, 5000);
        EditActivity activity = TestSupport.openEditor(file);
        activity.findViewById(R.id.ibnSpectrumAnalyse).performClick();
        DialogFragment dialog = dialog(activity, "MyDialog");
        SpectrumView view = dialog.getDialog().findViewById(R.id.spectrum);
        settle(view::isInitialased);
        ((EditText) dialog.getDialog().findViewById(R.id.etSpectrum_FloorDb)).setText("-60");
        // The rendered pixel buffer is read directly from the view.
        int w = view.getCurWidth(), h = view.getCurHeight();
        int[] pixels = ReflectionHelpers.getField(view, "mPixels");
        // rows run from the top (highest frequency) down to 0 Hz, window 1024
        int band = h - 1 - (int) (5000.0 * 1024 / 44100 * h / 512);
        for (int row = 0; row < h; row++) {
            int sum = 0;
            for (int x = 0; x < w; x++) sum += (pixels[row * w + x] >> 16 & 255) + (pixels[row * w + x] >> 8 & 255) + (pixels[row * w + x] & 255);
            // A pixel's R+G+B is at most 765, so a mean above 700 means the tone's row is nearly
            // white, while rows more than one away must be nearly black; the neighbouring rows are
            // left unchecked for leakage.
            if (row == band) assertTrue(sum / w > 700);
            else if (Math.abs(row - band) > 1) assertTrue("row " + row, sum / w < 10);
        }

        boolean shown = ReflectionHelpers.getField(activity, "mShowSelection");
        // The selection button toggles the editor's selection display, which takes effect once the
        // dialog is accepted.
        dialog.getDialog().findViewById(R.id.ibnMainSelection).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(!shown, ReflectionHelpers.getField(activity, "mShowSelection"));
    }

    @Test
    public void dynamicRangeOfAShortFile() throws Exception {
        // one second: left a sine at -12 dB, right at -6 dB, both with one full-scale sample
        short[] samples = new short[2 * 44100];
        for (int i = 0; i < 44100; i++) {
            // 8191 is about a quarter of full scale, -12.04 dB, and 16383 about half, -6.02 dB.
            samples[2 * i] = (short) (8191 * Math.sin(2 * Math.PI * 440 * i / 44100));
            samples[2 * i + 1] = (short) (16383 * Math.sin(2 * Math.PI * 440 * i / 44100));
        }
        // Samples 2000 and 2001 are both channels of one frame, so each channel peaks at full
        // scale, 0.00 dB.
        samples[2000] = samples[2001] = 32767;
        EditActivity activity = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "short.wav"), 44100, 2, samples));
        menu(activity, R.string.dr_menu);
        settle(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        // This dialog is found by position rather than by tag, as the only fragment present.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The result field fills only when the background computation has finished.
        settle(() -> dialog.getDialog() != null && ((TextView) dialog.getDialog().findViewById(R.id.tvDrResult)).length() > 0);
        String[] shown = new String[7];
        int[] ids = {R.id.tvDrResult, R.id.tvDRdrLeft, R.id.tvDRdrRight, R.id.tvDRpeakLeft, R.id.tvDRpeakRight, R.id.tvDRrmsLeft, R.id.tvDRrmsRight};
        for (int i = 0; i < ids.length; i++) shown[i] = ((TextView) dialog.getDialog().findViewById(ids[i])).getText().toString().trim();
        // The expected RMS figures equal each sine's amplitude level. Each channel's DR is peak
        // minus RMS, 12.04 and 6.02, and their mean of 9.03 is shown as DR9.
        assertEquals("[DR9, 12.04, 6.02, 0.00, 0.00, -12.04, -6.02]", Arrays.toString(shown));
    }

    @Test
    public void frequencySettings() throws Exception {
        File file = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 1, 5000, 440);
        EditActivity activity = TestSupport.openEditor(file);
        menu(activity, R.string.frequencyanalysis_menu_name);
        DialogFragment dialog = dialog(activity, "MyDialog");
        FrequencyView view = dialog.getDialog().findViewById(R.id.frequency);
        settle(view::isReadyToDraw);
        // Ticking the in-menu setting before opening preferences makes the editor start the
        // settings screen.
        dialog.getDialog().findViewById(R.id.cbSettingInMenu).performClick();
        dialog.getDialog().findViewById(R.id.ibnAnalysis_Preferences).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the started activity without running it, so the screen is built from
        // the captured intent.
        PreferenceActivity screen = Robolectric.buildActivity(FrequencySettingsActivity.class, intent).setup().get();
        ListPreference size = (ListPreference) screen.findPreference("FrequencyAnalysis_WindowSize");
        assertEquals("[128, 256, 512, 1024, 2048, 4096]", Arrays.toString(size.getEntries()));
        size.setValue("4096");
        ((ListPreference) screen.findPreference("FrequencyAnalysis_WindowFunction")).setValue("3");
        ((CheckBoxPreference) screen.findPreference("FrequencyAnalysis_DrawGrid")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("FrequencyAnalysis_LogAxis")).setChecked(false);
        screen.finish();
        comeBack(activity);
        // With a 4096-point window at 44100 Hz, the lowest bin, and so the axis minimum, is 44100
        // / 4096, about 10.77 Hz.
        assertEquals(44100 / 4096.0, (double) ReflectionHelpers.getField(view, "mFreqMin"), 1e-9);
        assertFrequencySettings(dialog);

        // the next time the dialog opens it starts from them
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The old fragment must be gone before reopening, or the new one could not be told apart
        // by its tag.
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("MyDialog") == null);
        menu(activity, R.string.frequencyanalysis_menu_name);
        assertFrequencySettings(dialog(activity, "MyDialog"));
    }

    private static void assertFrequencySettings(DialogFragment dialog) throws Exception {
        // The spinners fill after the dialog is created, and the extra 50 ms lets their posted
        // selections apply.
        settle(() -> dialog.getDialog() != null && ((Spinner) dialog.getDialog().findViewById(R.id.spAnalysis_WindowSize)).getCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("4096", ((Spinner) dialog.getDialog().findViewById(R.id.spAnalysis_WindowSize)).getSelectedItem());
        // The value "3" chosen on the settings screen appears here as Hanning.
        assertEquals("Hanning", ((Spinner) dialog.getDialog().findViewById(R.id.spAnalysis_WindowFunction)).getSelectedItem());
        assertTrue(((CheckBox) dialog.getDialog().findViewById(R.id.cbGrid)).isChecked());
        assertFalse(((CheckBox) dialog.getDialog().findViewById(R.id.cbLogAxis)).isChecked());
    }

    @Test
    public void spectrumSettings() throws Exception {
        File file = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 1, 3000, 440);
        EditActivity activity = TestSupport.openEditor(file);
        activity.findViewById(R.id.ibnSpectrumAnalyse).performClick();
        DialogFragment dialog = dialog(activity, "MyDialog");
        SpectrumView view = dialog.getDialog().findViewById(R.id.spectrum);
        settle(view::isInitialased);
        dialog.getDialog().findViewById(R.id.cbSettingInMenu).performClick();
        dialog.getDialog().findViewById(R.id.ibnAnalysis_Preferences).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity screen = Robolectric.buildActivity(SpectrumSettingsActivity.class, intent).setup().get();
        ListPreference size = (ListPreference) screen.findPreference("SpectrumAnalysis_WindowSize");
        assertEquals("[128, 256, 512, 1024, 2048]", Arrays.toString(size.getEntries()));
        size.setValue("2048");
        ((ListPreference) screen.findPreference("SpectrumAnalysis_WindowFunction")).setValue("1");
        ((CheckBoxPreference) screen.findPreference("SpectrumAnalysis_DrawGrid")).setChecked(true);
        EditTextPreference range = (EditTextPreference) screen.findPreference("SpectrumAnalysis_Range");
        range.setText("-60");
        // The preference stores the range as a float in text form, so "-60" reads back as "-60.0".
        assertEquals("-60.0", range.getText());
        screen.finish();
        comeBack(activity);
        // A new window size makes the view recompute, so the test waits for both the new size and
        // a finished pass.
        settle(() -> (int) ReflectionHelpers.getField(view, "mWindowSize") == 2048 && view.isInitialased());
        assertSpectrumSettings(dialog);

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("MyDialog") == null);
        Thread.sleep(1000); // the editor ignores a second tap within a second
        activity.findViewById(R.id.ibnSpectrumAnalyse).performClick();
        assertSpectrumSettings(dialog(activity, "MyDialog"));
    }

    private static void assertSpectrumSettings(DialogFragment dialog) throws Exception {
        // The floor field is filled after the dialog appears, so its text is awaited before being
        // compared.
        settle(() -> dialog.getDialog() != null && ((EditText) dialog.getDialog().findViewById(R.id.etSpectrum_FloorDb)).length() > 0);
        assertEquals("-60.0", ((EditText) dialog.getDialog().findViewById(R.id.etSpectrum_FloorDb)).getText().toString());
        assertEquals("2048", ((Spinner) dialog.getDialog().findViewById(R.id.spAnalysis_WindowSize)).getSelectedItem());
        assertEquals("Bartlett", ((Spinner) dialog.getDialog().findViewById(R.id.spAnalysis_WindowFunction)).getSelectedItem());
        assertTrue(((CheckBox) dialog.getDialog().findViewById(R.id.cbGrid)).isChecked());
    }
}
