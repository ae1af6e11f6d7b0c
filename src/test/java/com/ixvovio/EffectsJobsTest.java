/*
 * Robolectric tests that drive the audio editor's Effects menu as a user would, then check either
 * the edited file or the audio played during a preview. Each test builds a WAV file from a Sig
 * function with open(), which passes it to TestSupport. It then picks a menu entry with menu(),
 * fills the effect's dialog through type, slide and select, and presses a button with press().
 * Results are read back with samples(), or from played(), which holds every byte written to any
 * shadow AudioTrack. The amp, peak and rms helpers turn those samples into the levels the
 * assertions check. The listener that fills played is added before each test and removed after it,
 * and played is reset before a preview so that only that preview's audio is counted.
 */
package com.ixvovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.ui.MinMaxSeekBar;
import com.ixvovio.ui.MinMaxVerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;

@RunWith(RobolectricTestRunner.class)
public class EffectsJobsTest {
    /**
     * Each test gets a fresh directory; every call of open() in a test uses the same path, in.wav,
     * inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Default sample rate for the generated files; sin() always computes its phase at this rate,
     * whatever rate the file is opened with.
     */
    private static final int RATE = 22050;
    /**
     * Frame count of the short ramp files; the fade expectations divide by N - 1 so that the last
     * frame gets the full weight.
     */
    private static final int N = 4000;

    /**
     * Raw bytes of everything played; played() decodes them as interleaved 16-bit samples.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Appends the whole buffer of each write to any shadow AudioTrack, so previews from any effect
     * end up in played.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0, data.length);

    /**
     * Source signal for open(): the value of one channel at one frame, scaled so that -1..1 spans
     * the 16-bit range.
     */
    interface Sig {
        double at(int frame, int ch);
    }

    @Before
    public void listen() {
        // The listener is registered through a static ShadowAudioTrack method, so unlisten() must
        // remove it again after each test.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void unlisten() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /** Left a ramp, right a smaller ramp of the other sign: every frame and channel differs. */
    private static short in(int frame, int ch) {
        // A ramp of step 7 that wraps every 20000: frame 0 gives -10000, frame 1000 gives -3000,
        // and frame 2000 gives 4000.
        int v = (frame * 7) % 20000 - 10000;
        // The right channel is the left one negated and halved, so frame 0 gives 5000; both
        // channels stay well inside the short range.
        return (short) (ch == 0 ? v : -v / 2);
    }

    private static double sin(double hz, int frame) {
        // Example: at 441 Hz and RATE 22050 one period lasts 50 frames, which is why 441 Hz is
        // used where a steady RMS is needed.
        return Math.sin(2 * Math.PI * hz * frame / RATE);
    }

    private EditActivity open(int rate, int channels, int frames, Sig sig) throws Exception {
        short[] s = new short[frames * channels];
        // Samples are interleaved, so index i is frame i / channels and channel i % channels.
        // Values of sig must stay within -1..1 because the short cast wraps. in(f, c) / 32767.0
        // rounds back to exactly in(f, c).
        for (int i = 0; i < s.length; i++) s[i] = (short) Math.round(32767 * sig.at(i / channels, i % channels));
        return TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "in.wav"), rate, channels, s));
    }

    /**
     * Returns the Effects submenu entry with the given title. A missing Effects item ends the test
     * with a NullPointerException, and a missing entry gives null.
     */
    private static MenuItem item(EditActivity a, int name) {
        MenuBuilder menu = new MenuBuilder(a);
        // Create and then prepare run in the same order as on a device, so the enabled state of
        // each entry matches the current file; the reverb test relies on this.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        MenuItem effects = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(a.getString(R.string.menu_effects))) effects = menu.getItem(i);
        for (int i = 0; i < effects.getSubMenu().size(); i++)
            if (effects.getSubMenu().getItem(i).getTitle().equals(a.getString(name))) return effects.getSubMenu().getItem(i);
        return null;
    }

    /** Picks an item of the editor's Effects menu as the user does; returns its dialog, or null when it runs at once. */
    private static DialogFragment menu(EditActivity a, int name) {
        MenuItem item = item(a, name);
        // A disabled entry fails here instead of doing nothing.
        assertTrue(item.isEnabled());
        a.onOptionsItemSelected(item);
        // Idling lets the fragment transaction commit. Effects that run without a dialog leave no
        // "MyDialog" fragment, so null is returned.
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MyDialog");
    }

    private static void idle() {
        // Advances the main looper by 100 ms of virtual time, running posted tasks and any delayed
        // tasks that become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View view(DialogFragment d, int id) {
        return d.getDialog().findViewById(id);
    }

    private static View button(DialogFragment d, int which) {
        return ((AlertDialog) d.getDialog()).getButton(which);
    }

    /** Presses a button of the effect's dialog and waits for the effect (or its preview) to end. */
    private static void press(DialogFragment d, int which) {
        // A click on a disabled button would not reach the dialog, so the enabled state is checked
        // first.
        assertTrue(button(d, which).isEnabled());
        button(d, which).performClick();
        waitDone();
    }

    private static void waitDone() {
        idle();
        // An effect that runs in the background shows a ProgressDialog; the test polls until it
        // hides. The second idle lets results posted back to the main thread be applied before the
        // samples are read.
        final Dialog progress = ShadowDialog.getLatestDialog();
        if (progress instanceof ProgressDialog) TestSupport.waitFor(() -> !progress.isShowing());
        idle();
    }

    /** Types into a field as the keyboard does, through its input filters. */
    private static void type(DialogFragment d, int id, String text) {
        type((TextView) view(d, id), text);
    }

    private static void type(TextView field, String text) {
        ((android.text.Editable) field.getText()).replace(0, field.length(), text);
        idle();
    }

    private static String text(DialogFragment d, int id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    private static void slide(DialogFragment d, int id, double value) {
        View bar = view(d, id);
        // Only the two seek bar classes are handled; any other view throws ClassCastException.
        if (bar instanceof MinMaxSeekBar) ((MinMaxSeekBar) bar).setDoubleValue(value);
        else ((MinMaxVerticalSeekBar) bar).setDoubleValue(value);
        idle();
    }

    private static void select(DialogFragment d, int id, int position) {
        ((Spinner) view(d, id)).setSelection(position);
        idle();
    }

    private static short[] samples(EditActivity a) throws Exception {
        return TestSupport.samples(a.getSoundFile());
    }

    private short[] played() {
        byte[] b = played.toByteArray();
        short[] s = new short[b.length / 2];
        // Little-endian: the low byte is masked to 0..255 and the high byte keeps its sign through
        // the shift. Example: bytes 0x34 and 0x12 give 4660, and bytes 0xFF and 0xFF give -1. An
        // odd trailing byte is dropped.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        return s;
    }

    /** Amplitude (0..1) of the hz component of one channel over frames [from, to). */
    private static double amp(short[] s, int channels, int ch, int rate, double hz, int from, int to) {
        // Correlates the window with a cosine and a sine at hz, which is a single DFT bin.
        double re = 0, im = 0;
        for (int f = from; f < to; f++) {
            re += s[f * channels + ch] / 32768.0 * Math.cos(2 * Math.PI * hz * f / rate);
            im += s[f * channels + ch] / 32768.0 * Math.sin(2 * Math.PI * hz * f / rate);
        }
        // The factor 2 / n maps a sine of amplitude A to about A when the window holds many
        // periods. At hz 0 the result is twice the absolute mean, so normalize() only uses it to
        // check that the DC is near zero.
        return 2 * Math.hypot(re, im) / (to - from);
    }

    private static double peak(short[] s, int channels, int ch, int from, int to) {
        double p = 0;
        for (int f = from; f < to; f++) p = Math.max(p, Math.abs(s[f * channels + ch] / 32768.0));
        return p;
    }

    private static double rms(short[] s, int channels, int ch, int from, int to) {
        double sum = 0;
        for (int f = from; f < to; f++) sum += Math.pow(s[f * channels + ch] / 32768.0, 2);
        // A sine of amplitude A gives about A / sqrt(2); for example, 0.8 gives 0.566.
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void effectsWithoutDialog() throws Exception {
        // menu name, channels, channel 1 disabled, expected sample (frame, channel) for the whole file
        Object[][] cases = {
                {R.string.effect_invert_name, 2, false, (IntBinaryOperator) (f, c) -> -in(f, c)},
                {R.string.effect_fadein_name, 2, false, (IntBinaryOperator) (f, c) -> (int) ((long) in(f, c) * f / (N - 1))},
                {R.string.effect_fadeout_name, 2, false, (IntBinaryOperator) (f, c) -> (int) ((long) in(f, c) * (N - 2 - f) / (N - 1))},
                {R.string.effect_reverse_name, 2, false, (IntBinaryOperator) (f, c) -> in(N - 1 - f, c)},
                {R.string.effect_reverse_name, 2, true, (IntBinaryOperator) (f, c) -> c == 1 ? in(f, c) : in(N - 1 - f, c)},
                {R.string.effect_stereotomono_name, 2, false, (IntBinaryOperator) (f, c) -> (in(f, 0) + in(f, 1)) / 2},
                {R.string.effect_monotostereo_name, 1, false, (IntBinaryOperator) (f, c) -> in(f, 0)},
        };
        // Each case opens its own file at 44100 Hz; the expectations depend only on frame
        // positions, not on the rate.
        for (Object[] k : cases) {
            EditActivity a = open(44100, (Integer) k[1], N, (f, c) -> in(f, c) / 32767.0);
            // The table's third column marks channel 1 as disabled; the reverse case then expects
            // channel 1 unchanged.
            if ((Boolean) k[2]) a.onChannelActionUp(1);
            // Effects in this table run straight from the menu, so no dialog fragment may appear.
            assertNull(menu(a, (Integer) k[0]));
            waitDone();
            // Only stereo-to-mono ends with one channel; mono-to-stereo expects both output
            // channels to copy the mono input.
            int channels = k[0].equals(R.string.effect_stereotomono_name) ? 1 : 2;
            assertEquals(channels, a.getSoundFile().getChannels());
            short[] out = samples(a);
            assertEquals(N * channels, out.length);
            for (int i = 0; i < out.length; i++)
                assertEquals(a.getString((Integer) k[0]) + " " + i,
                        ((IntBinaryOperator) k[3]).applyAsInt(i / channels, i % channels), out[i], 1);
        }
    }

    @Test
    public void listenPlaysTheEffectAndKeepsTheFileAndTheDialog() throws Exception {
        // menu name, what the user sets first so that Listen does something
        Object[][] cases = {
                {R.string.effect_amplify_menu_name, (Consumer<DialogFragment>) d -> { }},
                {R.string.effect_leveler_menu_name, (Consumer<DialogFragment>) d -> { }},
                {R.string.effect_wahwah_menu_name, (Consumer<DialogFragment>) d -> { }},
                {R.string.effect_phaser_menu_name, (Consumer<DialogFragment>) d -> { }},
                {R.string.effect_basstreble_menu_name, (Consumer<DialogFragment>) d -> type(d, R.id.etBassTreble_Bass, "6")},
                {R.string.effect_compressor_menu_name, (Consumer<DialogFragment>) d -> { }},
                {R.string.effect_echo_menu_name, (Consumer<DialogFragment>) d -> type(d, R.id.etEcho_Delay, "0.2")},
                {R.string.effect_changespeed_menu_name, (Consumer<DialogFragment>) d -> type(d, R.id.etChangeSpeed_Speed, "50")},
                {R.string.effect_normalize_menu_name, (Consumer<DialogFragment>) d -> { }},
                {R.string.effect_reverb_menu_name, (Consumer<DialogFragment>) d -> { }},
                {R.string.effect_clickremove_menu_name, (Consumer<DialogFragment>) d -> { }},
                {R.string.effect_equalizer_menu_name, (Consumer<DialogFragment>) d -> slide(d, R.id.sbEq_band5, 6)},
                {R.string.effect_changepitch_menu_name, (Consumer<DialogFragment>) d -> type(d, R.id.etChangePitch_Semitones, "5")},
        };
        for (Object[] k : cases) {
            // a quiet tone with a click in the middle
            EditActivity a = open(RATE, 2, RATE, (f, c) -> f >= RATE / 2 && f < RATE / 2 + 4 ? 0.9 : 0.05 * sin(440, f));
            short[] before = samples(a);
            DialogFragment d = menu(a, (Integer) k[0]);
            ((Consumer<DialogFragment>) k[1]).accept(d);
            // Cleared after the dialog's setup so that only the preview's audio is compared.
            played.reset();
            press(d, DialogInterface.BUTTON_NEUTRAL);
            String name = a.getString((Integer) k[0]);
            // The preview must leave the dialog open and the file on disk unchanged.
            assertTrue(name, d.getDialog().isShowing());
            assertArrayEquals(name, before, samples(a));
            short[] heard = played();
            // heard is interleaved, so more than RATE samples is more than half of the one-second
            // stereo file.
            assertTrue(name + " " + heard.length, heard.length > RATE);
            boolean changed = false;
            // Compared sample by sample from the start; any difference above 2 counts as a change.
            for (int i = 0; i < Math.min(heard.length, before.length); i++) changed |= Math.abs(heard[i] - before[i]) > 2;
            assertTrue(name, changed);
        }
    }

    @Test
    public void amplify() throws Exception {
        EditActivity a = open(RATE, 2, N, (f, c) -> in(f, c) / 32767.0);
        DialogFragment d = menu(a, R.string.effect_amplify_menu_name);
        type(d, R.id.etAmplifyAmpl, "-6");
        press(d, DialogInterface.BUTTON_POSITIVE);
        short[] out = samples(a);
        // -6 dB is a factor of 10^(-0.3), about 0.501, so the ramp value -10000 becomes about
        // -5012, within 2.
        for (int i = 0; i < out.length; i++) assertEquals(in(i / 2, i % 2) * Math.pow(10, -6 / 20.0), out[i], 2);

        d = menu(a, R.string.effect_amplify_menu_name);
        type(d, R.id.etAmplifyAmpl, "0");
        // The test expects the field to refuse "60", so the earlier "0" stays.
        type(d, R.id.etAmplifyAmpl, "60");
        assertEquals("0", text(d, R.id.etAmplifyAmpl));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // A gain of 0 dB is expected to show the nothing-done toast and leave the samples
        // untouched.
        assertEquals(a.getString(R.string.effect_amplify_nothing_done), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(out, samples(a));

        // the default gain brings the loudest sample of any channel to full scale
        a = open(RATE, 2, N, (f, c) -> c == 1 && f == N - 2 ? 0.9 : 0.25);
        // Peak 0.9 needs 20 * log10(1 / 0.9), about 0.915 dB, which the field shows as "0.9".
        assertEquals("0.9", text(menu(a, R.string.effect_amplify_menu_name), R.id.etAmplifyAmpl));
    }

    @Test
    public void leveler() throws Exception {
        EditActivity a = open(RATE, 2, N, (f, c) -> 0.25);
        DialogFragment d = menu(a, R.string.effect_leveler_menu_name);
        // Position 0 of each spinner is the setting that the expected value below was computed
        // for.
        select(d, R.id.spLevellerNumPasses, 0);
        select(d, R.id.spLevellerDbSilenceThreshold, 0);
        // one pass with a -20 dB silence threshold maps 0.25 to 0.25 * 1.2 - 0.02002
        short expected = (short) (32768 * (0.25 * 1.2 - 0.02002));
        press(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(expected, played()[100], 2);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The preview and the applied effect must give the same value at sample 100.
        assertEquals(expected, samples(a)[100], 2);

        d = menu(a, R.string.effect_leveler_menu_name);
        // Reopening the dialog must restore both spinner positions.
        assertEquals(0, ((Spinner) view(d, R.id.spLevellerNumPasses)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) view(d, R.id.spLevellerDbSilenceThreshold)).getSelectedItemPosition());
    }

    @Test
    public void bassAndTreble() throws Exception {
        // Equal 0.1 tones at 100 Hz and 5000 Hz, so that bass and treble can be measured apart.
        EditActivity a = open(RATE, 2, RATE, (f, c) -> 0.1 * sin(100, f) + 0.1 * sin(5000, f));
        DialogFragment d = menu(a, R.string.effect_basstreble_menu_name);
        ((CheckBox) view(d, R.id.cbBassTrebleNormalize)).setChecked(false);
        type(d, R.id.etBassTreble_Bass, "0");
        // 0 dB bass with the dialog's other settings expects the no-change message and a disabled
        // OK.
        assertFalse(button(d, DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(a.getString(R.string.effect_basstreble_nochange), text(d, R.id.tvBassTrebleMessage));
        type(d, R.id.etBassTreble_Bass, "12");
        press(d, DialogInterface.BUTTON_POSITIVE);
        short[] out = samples(a);
        // Measured over the second half only. A 12 dB boost is a factor of about 3.98, so 100 Hz
        // should rise above 0.3 while 5000 Hz stays near 0.1.
        assertTrue(amp(out, 2, 0, RATE, 100, RATE / 2, RATE) > 0.3);
        assertEquals(0.1, amp(out, 2, 0, RATE, 5000, RATE / 2, RATE), 0.015);

        d = menu(a, R.string.effect_basstreble_menu_name);
        // Reopening must restore the bass value and the unchecked normalize box.
        assertEquals("12.0", text(d, R.id.etBassTreble_Bass));
        assertFalse(((CheckBox) view(d, R.id.cbBassTrebleNormalize)).isChecked());
        ((CheckBox) view(d, R.id.cbBassTrebleNormalize)).setChecked(true);
        type(d, R.id.etBassTreble_Bass, "0");
        type(d, R.id.etBassTreble_Level, "-6");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // With normalize on, a -6 dB level puts the peak at about 0.501.
        assertEquals(Math.pow(10, -6 / 20.0), peak(samples(a), 2, 0, 0, RATE), 0.01);
    }

    @Test
    public void compressorUsesTheSettingsOfEachRun() throws Exception {
        // a quiet second, then a loud one; RMS over 100 samples of 441 Hz is steady
        EditActivity a = open(RATE, 2, 2 * RATE, (f, c) -> (f < RATE ? 0.05 : 0.8) * sin(441, f));
        DialogFragment d = menu(a, R.string.effect_compressor_menu_name);
        // A -20 dB threshold is 0.1 RMS. The quiet part has an RMS of 0.05 / sqrt(2), about 0.035,
        // which is below it; the loud part has an RMS of about 0.566, which is above it.
        slide(d, R.id.sbCompressor_Threshold, -20);
        slide(d, R.id.sbCompressor_Ratio, 1.5);
        ((CheckBox) view(d, R.id.cbCompressor_UseGain)).setChecked(false);
        // the loud part's gain is (0.1 / 0.566) ^ (1 - 1 / ratio)
        press(d, DialogInterface.BUTTON_NEUTRAL);
        // Checked over the last half second, after the attack has settled: (0.1 / 0.566)^(1 / 3)
        // is about 0.561.
        assertEquals(0.8 * 0.561, peak(played(), 2, 0, 3 * RATE / 2, 2 * RATE), 0.05);
        // The same dialog is reused with a new ratio; the applied result must use 10, not the 1.5
        // of the preview.
        slide(d, R.id.sbCompressor_Ratio, 10);
        press(d, DialogInterface.BUTTON_POSITIVE);
        short[] out = samples(a);
        // With ratio 10 the exponent is 0.9, and 0.177^0.9 is about 0.210.
        assertEquals(0.8 * 0.210, peak(out, 2, 0, 3 * RATE / 2, 2 * RATE), 0.03);
        // Below the threshold the quiet tone must keep its 0.05 peak.
        assertEquals(0.05, peak(out, 2, 0, RATE / 4, RATE / 2), 0.005);

        d = menu(a, R.string.effect_compressor_menu_name);
        // The ratio label is restored as "10.0:1".
        assertEquals("10.0:1", text(d, R.id.tvCompressor_Ratio));

        // a loud part that starts a block (the file is read in blocks of 8192 frames) keeps its level while a slow attack begins
        a = open(RATE, 2, 4 * 8192, (f, c) -> f < 8192 ? 0.05 * sin(441, f) : 0.8);
        d = menu(a, R.string.effect_compressor_menu_name);
        slide(d, R.id.sbCompressor_AttackTime, 5);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Only the first 100 frames of the loud part are checked, before the slow attack can pull
        // the level down.
        assertTrue(peak(samples(a), 2, 0, 8192, 8292) > 0.6);
    }

    @Test
    public void echo() throws Exception {
        EditActivity a = open(RATE, 2, RATE, (f, c) -> in(f, c) / 32767.0);
        DialogFragment d = menu(a, R.string.effect_echo_menu_name);
        type(d, R.id.etEcho_Delay, "0.05");
        // The test expects a 0.05 s delay to be refused, disabling OK.
        assertFalse(button(d, DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(d, R.id.etEcho_Delay, "0.5");
        type(d, R.id.etEcho_Decay, "0.5");
        press(d, DialogInterface.BUTTON_POSITIVE);
        short[] out = samples(a);
        for (int i = 0; i < out.length; i++) {
            int f = i / 2, c = i % 2;
            // 0.5 s is RATE / 2 = 11025 frames, and the echo is halved. Example: frame 11025 of
            // channel 0 expects 7175 + (-10000 / 2) = 2175.
            assertEquals(in(f, c) + (f >= RATE / 2 ? in(f - RATE / 2, c) / 2.0 : 0), out[i], 1);
        }
        d = menu(a, R.string.effect_echo_menu_name);
        assertEquals("0.5", text(d, R.id.etEcho_Delay));
    }

    @Test
    public void changeSpeed() throws Exception {
        EditActivity a = open(RATE, 2, RATE, (f, c) -> 0.5 * sin(441, f));
        DialogFragment d = menu(a, R.string.effect_changespeed_menu_name);
        type(d, R.id.etChangeSpeed_Speed, "100");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // 100 percent faster halves the length to about 11025 frames, give or take 20.
        assertEquals(RATE / 2, a.getSoundFile().getFileFrames(), 20);
        short[] out = samples(a);
        // The 441 Hz tone becomes 882 Hz and keeps its 0.5 amplitude; here the right channel is
        // checked.
        assertEquals(0.5, amp(out, 2, 1, RATE, 882, 1000, 10000), 0.02);
        // The dialog shows the stored speed with three decimals.
        assertEquals("100.000", text(menu(a, R.string.effect_changespeed_menu_name), R.id.etChangeSpeed_Speed));
    }

    @Test
    public void normalize() throws Exception {
        // Each channel is a 0.1 DC offset plus a sine of 0.2 on the left and 0.1 on the right.
        EditActivity a = open(RATE, 2, RATE, (f, c) -> 0.1 + (c == 0 ? 0.2 : 0.1) * sin(441, f));
        DialogFragment d = menu(a, R.string.effect_normalize_menu_name);
        ((CheckBox) view(d, R.id.cbNormalize_RemoveDC)).setChecked(false);
        ((CheckBox) view(d, R.id.cbNormalize_MaxAmplitude)).setChecked(false);
        // With both normalize options off there is nothing to do, so OK is expected to be
        // disabled.
        assertFalse(button(d, DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) view(d, R.id.cbNormalize_RemoveDC)).setChecked(true);
        ((CheckBox) view(d, R.id.cbNormalize_MaxAmplitude)).setChecked(true);
        ((CheckBox) view(d, R.id.cbNormalize_StereoIndependet)).setChecked(true);
        type(d, R.id.etNormalize_Level, "-6");
        press(d, DialogInterface.BUTTON_POSITIVE);
        short[] out = samples(a);
        for (int c = 0; c < 2; c++) {
            assertEquals(Math.pow(10, -6 / 20.0), peak(out, 2, c, 0, RATE), 0.01);
            // amp at 0 Hz is twice the mean, so near zero means the DC offset was removed.
            assertEquals(0, amp(out, 2, c, RATE, 0, 0, RATE), 0.002);
        }
        d = menu(a, R.string.effect_normalize_menu_name);
        assertEquals("-6.00", text(d, R.id.etNormalize_Level));
    }

    @Test
    public void reverb() throws Exception {
        // a 10 ms burst, then silence
        EditActivity a = open(RATE, 2, RATE, (f, c) -> f < 220 ? 0.5 * sin(1000, f) : 0);
        DialogFragment d = menu(a, R.string.effect_reverb_menu_name);
        // Preset position 9 is expected to fill in a room size of 90 and a dry gain of -20.
        select(d, R.id.spReverb_Presets, 9);
        assertEquals("90", text(d, R.id.etReverb_RoomSize));
        assertEquals("-20", text(d, R.id.etReverb_DryGain));
        press(d, DialogInterface.BUTTON_POSITIVE);
        short[] out = samples(a);
        // the dry sound at -20 dB before the wet one starts, and a tail after the burst
        assertEquals(0.05, peak(out, 2, 0, 0, 200), 0.01);
        // Frames 2000 to 6000, about 91 to 272 ms, come after the burst ends, so any level there
        // is reverb tail.
        assertTrue(rms(out, 2, 0, 2000, 6000) > 0.002);

        d = menu(a, R.string.effect_reverb_menu_name);
        assertEquals("90", text(d, R.id.etReverb_RoomSize));
        type(d, R.id.etReverb_RoomSize, "33");
        // Save stores 33; typing 44 and then Load must bring 33 back.
        view(d, R.id.btnReverb_Save).performClick();
        type(d, R.id.etReverb_RoomSize, "44");
        view(d, R.id.btnReverb_Load).performClick();
        idle();
        assertEquals("33", text(d, R.id.etReverb_RoomSize));

        // one or two channels only
        assertFalse(item(open(RATE, 4, N, (f, c) -> 0), R.string.effect_reverb_menu_name).isEnabled());
    }

    @Test
    public void clickRemoval() throws Exception {
        // Two seconds of a 0.05 tone with a 4-frame click at 0.9 starting at frame 20000.
        EditActivity a = open(RATE, 2, 2 * RATE, (f, c) -> f >= 20000 && f < 20004 ? 0.9 : 0.05 * sin(440, f));
        DialogFragment d = menu(a, R.string.effect_clickremove_menu_name);
        type(d, R.id.etClickRemoval_Threshold, "300");
        type(d, R.id.etClickRemoval_Width, "30");
        press(d, DialogInterface.BUTTON_POSITIVE);
        short[] out = samples(a);
        // The click area must drop below 0.1, while the tone far from the click keeps its 0.05
        // peak.
        assertTrue(peak(out, 2, 0, 19990, 20010) < 0.1);
        assertEquals(0.05, peak(out, 2, 0, 30000, 40000), 0.002);
        d = menu(a, R.string.effect_clickremove_menu_name);
        assertEquals("300", text(d, R.id.etClickRemoval_Threshold));
        assertEquals("30", text(d, R.id.etClickRemoval_Width));
    }

    @Test
    public void equalizer() throws Exception {
        EditActivity a = open(RATE, 2, RATE, (f, c) -> 0.1 * sin(1000, f) + 0.1 * sin(125, f));
        DialogFragment d = menu(a, R.string.effect_equalizer_menu_name);
        // A flat curve changes nothing, so OK starts disabled.
        assertFalse(button(d, DialogInterface.BUTTON_POSITIVE).isEnabled());
        select(d, R.id.spEq_Presets, 1);
        // Preset position 1 is expected to set band 6 to -4 dB and band 9 to -5 dB.
        assertEquals("-4 " + a.getString(R.string.unit_db), text(d, R.id.tvEq_band6));
        assertEquals("-5 " + a.getString(R.string.unit_db), text(d, R.id.tvEq_band9));
        view(d, R.id.btnEq_Save).performClick();
        view(d, R.id.btnEq_Reset).performClick();
        idle();
        // Reset flattens every band, so OK must be disabled again until Load restores the saved
        // preset.
        assertEquals("+0 " + a.getString(R.string.unit_db), text(d, R.id.tvEq_band9));
        assertFalse(button(d, DialogInterface.BUTTON_POSITIVE).isEnabled());
        view(d, R.id.btnEq_Load).performClick();
        idle();
        assertEquals("-5 " + a.getString(R.string.unit_db), text(d, R.id.tvEq_band9));
        view(d, R.id.btnEq_Reset).performClick();
        // The test expects band 5 to cover 1000 Hz but not 125 Hz.
        slide(d, R.id.sbEq_band5, 12);
        press(d, DialogInterface.BUTTON_POSITIVE);
        short[] out = samples(a);
        // A 12 dB boost is about a factor of 4, so 1000 Hz should exceed 0.3 while 125 Hz stays
        // near 0.1.
        assertTrue(amp(out, 2, 0, RATE, 1000, RATE / 2, RATE) > 0.3);
        assertEquals(0.1, amp(out, 2, 0, RATE, 125, RATE / 2, RATE), 0.02);
        d = menu(a, R.string.effect_equalizer_menu_name);
        assertEquals("+12 " + a.getString(R.string.unit_db), text(d, R.id.tvEq_band5));
    }

    @Test
    public void resample() throws Exception {
        EditActivity a = open(RATE, 2, RATE, (f, c) -> 0.5 * sin(441, f));
        DialogFragment d = menu(a, R.string.effect_resample_menu_name);
        // Position 1 is expected to be 11025 Hz, half of RATE.
        select(d, R.id.spResampeNewSampleRate, 1);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(11025, a.getSoundFile().getSampleRate());
        // Halving the rate halves the frame count; amp is then computed at 11025 Hz so that the
        // tone still reads as 441 Hz.
        assertEquals(RATE / 2, a.getSoundFile().getFileFrames(), 10);
        assertEquals(0.5, amp(samples(a), 2, 0, 11025, 441, 1000, 10000), 0.02);
        // The editor's info line must show the new rate.
        assertTrue(((TextView) a.findViewById(R.id.info)).getText().toString().contains("11025 Hz"));
        d = menu(a, R.string.effect_resample_menu_name);
        assertEquals(1, ((Spinner) view(d, R.id.spResampeNewSampleRate)).getSelectedItemPosition());
    }

    @Test
    public void changePitch() throws Exception {
        // the file is read in blocks of 8192 frames: the last block is too short to give any output
        int frames = 2 * 8192 + 10;
        EditActivity a = open(RATE, 2, frames, (f, c) -> 0.5 * sin(441, f));
        DialogFragment d = menu(a, R.string.effect_changepitch_menu_name);
        type(d, R.id.etChangePitch_Semitones, "");
        // An empty field is shown back as "0.0", and OK stays disabled for a zero shift.
        assertEquals("0.0", text(d, R.id.etChangePitch_Semitones));
        assertFalse(button(d, DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(d, R.id.etChangePitch_Semitones, "12");
        // 12 semitones is one octave, 2^(12 / 12) - 1 = 100 percent, shown in the linked percent
        // field.
        assertEquals("100.0", text(d, R.id.etChangePitch_Percents));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The length must stay within 1 percent, here 164 frames.
        assertEquals(frames, a.getSoundFile().getFileFrames(), frames / 100);
        short[] out = samples(a);
        assertTrue(amp(out, 2, 0, RATE, 882, 5000, 15000) > 0.3);
        // The octave moves the tone from 441 Hz to 882 Hz, so little must remain at 441 Hz.
        assertTrue(amp(out, 2, 0, RATE, 441, 5000, 15000) < 0.05);
        assertEquals("12.0", text(menu(a, R.string.effect_changepitch_menu_name), R.id.etChangePitch_Semitones));

        // with the right channel off, its samples stay as they were
        a = open(RATE, 2, frames, (f, c) -> 0.5 * sin(441, f));
        short[] before = samples(a);
        a.getSoundFile().setChannelEnabled(1, false);
        d = menu(a, R.string.effect_changepitch_menu_name);
        type(d, R.id.etChangePitch_Semitones, "5");
        press(d, DialogInterface.BUTTON_POSITIVE);
        out = samples(a);
        assertEquals(before.length, out.length);
        // Odd indices are the right channel in interleaved stereo.
        for (int i = 1; i < out.length; i += 2) assertEquals(before[i], out[i], 1);
    }

    @Test
    public void noiseRemoval() throws Exception {
        // 32.5 s: a tone in noise, then the noise alone; the view holds half as many screen frames as the file has frames
        final int rate = 8000, frames = 260000;
        // A fixed seed makes the noise the same in every run.
        Random random = new Random(1);
        double[] noise = new double[2 * frames];
        for (int i = 0; i < noise.length; i++) noise[i] = random.nextDouble() - 0.5;
        // Noise of ±0.05 per channel. sin(pi * f / 4) repeats every 8 frames, which is 1000 Hz at
        // 8000 Hz; the tone fills the first 130000 frames.
        EditActivity a = open(rate, 2, frames, (f, c) -> 0.1 * noise[2 * f + c] + (f < frames / 2 ? 0.3 * Math.sin(Math.PI * f / 4) : 0));
        assertEquals(frames / 2, a.getSoundFile().getScreenFrames());
        short[] before = samples(a);
        DialogFragment d = markNoise(a);
        // step 2: the parameters, then OK reduces the noise of the selection (the whole file)
        type(d, R.id.etNoiseRem_Gain, "20");
        // Step 2 uses the dialog's own OK button view, not an AlertDialog button.
        view(d, R.id.button_ok).performClick();
        waitDone();
        short[] out = samples(a);
        // Frames 140000 to 250000 hold noise only; its RMS must fall below a quarter of the
        // input's.
        assertTrue(rms(out, 2, 0, 140000, 250000) < rms(before, 2, 0, 140000, 250000) / 4);
        // The tone region must keep its 0.3 amplitude within 0.03.
        assertEquals(0.3, amp(out, 2, 0, rate, 1000, 20000, 120000), 0.03);
        // Reopening needs step 1 again before the stored gain field appears.
        assertEquals("20.0", text(markNoise(a), R.id.etNoiseRem_Gain));
    }

    /** Step 1 of Noise Removal: the noise is marked from 25 s to 30 s in the dialog's own wave view, then Next. */
    private static DialogFragment markNoise(EditActivity a) {
        DialogFragment d = menu(a, R.string.effect_noise_removal_menu_name);
        idle();
        // 30 s and 25 s are frames 240000 and 200000, inside the noise-only second half.
        type((TextView) view(d, R.id.etSelectionEnd).findViewById(R.id.ettSeconds), "30");
        type((TextView) view(d, R.id.etSelectionStart).findViewById(R.id.ettSeconds), "25");
        view(d, R.id.button_ok).performClick();
        // Next builds step 2 asynchronously; polling for its sensitivity field waits until it
        // exists.
        TestSupport.waitFor(() -> view(d, R.id.etNoiseRem_Sensitivity) != null);
        idle();
        return d;
    }

    @Test
    public void wahwahAndPhaserSweepEachChannel() throws Exception {
        Object[][] cases = {
                {R.string.effect_wahwah_menu_name, R.id.etWahwahFreq},
                {R.string.effect_phaser_menu_name, R.id.etPhaserFreq},
        };
        for (Object[] k : cases) {
            // A steady 1000 Hz tone for two seconds, so level changes can only come from the
            // sweep.
            EditActivity a = open(RATE, 2, 2 * RATE, (f, c) -> 0.3 * sin(1000, f));
            DialogFragment d = menu(a, (Integer) k[0]);
            // A 1 Hz sweep runs twice over the two seconds.
            type(d, (Integer) k[1], "1.0");
            press(d, DialogInterface.BUTTON_POSITIVE);
            short[] out = samples(a);
            // the level of a steady tone follows the 1 Hz sweep; the right channel sweeps half a turn later
            double min = 1, max = 0, apart = 0;
            // Windows of RATE / 20 = 1102 frames (50 ms), 40 in all; each yields left and right
            // RMS.
            for (int w = 0; w + RATE / 20 <= 2 * RATE; w += RATE / 20) {
                double l = rms(out, 2, 0, w, w + RATE / 20), r = rms(out, 2, 1, w, w + RATE / 20);
                min = Math.min(min, l);
                max = Math.max(max, l);
                apart = Math.max(apart, Math.abs(l - r));
            }
            String name = a.getString((Integer) k[0]);
            // The left level must swing by more than a factor of 2 across the sweep.
            assertTrue(name + " " + min + " " + max, max > 2 * min);
            // Channels sweeping out of phase must differ somewhere by more than a third of the
            // largest level.
            assertTrue(name, apart > max / 3);
            d = menu(a, (Integer) k[0]);
            assertEquals(name, "1.0", text(d, (Integer) k[1]));
        }
        // the lowest resonance the wahwah dialog takes still passes sound
        EditActivity a = open(RATE, 1, RATE / 10, (f, c) -> 0.3 * sin(1000, f));
        DialogFragment d = menu(a, R.string.effect_wahwah_menu_name);
        type(d, R.id.etWahwahResonance, "0");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rms(samples(a), 1, 0, 0, RATE / 10) > 0.01);
    }
}
