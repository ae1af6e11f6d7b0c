/*
 * Robolectric tests that drive the audio editor the way a user does: through toolbar buttons, menu
 * items, dialogs and touches on the waveform. Each test writes its input files into a per-test
 * temporary folder, opens the editor on one, runs a job, and checks the decoded samples,
 * selection, zoom or play position. Most inputs are stereo ramps whose left channel holds each
 * frame's own index, so every expected result is built with ramp() and join(). The helpers
 * choose() and tap() wait for the edit to finish before returning, so asserts that follow always
 * see the finished result. The lastTap field persists from one test to the next, spacing out
 * button taps.
 */
package com.ixvovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvovio.export.ExportFactory;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.WaveformView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/**
 * Runs each test on Robolectric's JVM version of the Android framework, so activities, dialogs,
 * views and the main looper work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    /**
     * A new folder is made before each test and deleted after it, so files such as ramp.wav never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each test is a new start of the app: no clipboard yet. */
    @Before
    public void newProcess() {
        // These App fields are static and outlive a single test in the same JVM, so a copy made in
        // one test would otherwise be pasteable in the next.
        App.mBufferFileName = null;
        App.mBufferFile = null;
    }

    @Test
    public void openWav() throws Exception {
        // 22050 stereo frames at 44100 Hz of a 440 Hz tone, half a second long.
        File file = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 2, 22050, 440);
        EditActivity activity = TestSupport.openEditor(file);
        SoundFile soundFile = activity.getSoundFile();
        // Frames count per channel, so 22050 frames of two channels decode to 44100 interleaved
        // shorts.
        assertEquals(22050, soundFile.getFileFrames());
        assertEquals(2, soundFile.getChannels());
        short[] samples = TestSupport.samples(soundFile);
        assertEquals(44100, samples.length);
        // Index 201 is the second channel of frame 100 in the interleaved array; the expected
        // value is a half-scale sine at 440 Hz sampled at that frame.
        assertEquals((short) (16383 * Math.sin(2 * Math.PI * 440 * 100 / 44100)), samples[201]);
        String caption = ((TextView) activity.findViewById(R.id.info)).getText().toString();
        assertTrue(caption, caption.equals("tone.wav - 44100 Hz, 16 bit - Stereo"));

        // a LIST chunk between fmt and data, as many recorders write, is passed over
        byte[] wav = FileUtils.readFileToByteArray(file);
        // The copy is 12 bytes longer: bytes before offset 36 stay in place, the 12 new bytes go
        // at 36, and the rest shifts up by 12.
        byte[] list = new byte[wav.length + 12];
        System.arraycopy(wav, 0, list, 0, 36);
        System.arraycopy("LIST\4\0\0\0INFO".getBytes(), 0, list, 36, 12);
        System.arraycopy(wav, 36, list, 48, wav.length - 36);
        // The RIFF size at byte offset 4 is little-endian and counts everything after its own 8
        // bytes, so it must grow with the inserted chunk for the file to stay consistent.
        ByteBuffer.wrap(list).order(ByteOrder.LITTLE_ENDIAN).putInt(4, list.length - 8);
        File listed = new File(tmp.getRoot(), "listed.wav");
        FileUtils.writeByteArrayToFile(listed, list);
        // The file with the extra chunk must decode to exactly the same samples as the plain one.
        assertArrayEquals(samples, TestSupport.samples(TestSupport.openEditor(listed).getSoundFile()));

        // eight channels, as in a 7.1 recording, draw one above the other
        WaveformView wave = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "eight.wav"), 8000, 8, 800, 440)).findViewById(R.id.waveform);
        // Drawing onto a bitmap the view's own size makes the eight stacked channels render; the
        // step passes if drawing throws nothing.
        wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** mp3, flac, ogg and aac come from the app's own exporters, au is written here, opus and wv are tiny resources. */
    @Test
    public void openEachFormat() throws Exception {
        // 4000 mono frames at 8000 Hz, so every exported copy should last about 0.5 seconds.
        EditActivity source = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "src/tone.wav"), 8000, 1, 4000, 400));
        for (String ext : new String[]{"mp3", "flac", "ogg", "aac"}) {
            // The exporter is picked by the extension of the name given, and it writes the open
            // source file to tone.<ext> in the temp root.
            ExportFragment export = ExportFactory.createExportFromFile("x." + ext).create(source);
            boolean[] done = new boolean[1];
            // A one-element array is used because the lambda can only capture an effectively final
            // local; the listener marks the export as ended whatever its outcome.
            export.setSaveEndedListener((error, completed, out, selection, frames) -> done[0] = true);
            export.execute(source, source.getSoundFile(), new File(tmp.getRoot(), "tone." + ext), 0, 0, false);
            // Exports end asynchronously, so the next format starts only after this one's listener
            // has run.
            TestSupport.waitFor(() -> done[0]);
        }
        // A 24-byte header followed by 8000 data bytes.
        byte[] au = new byte[24 + 8000];
        System.arraycopy(new byte[]{'.', 's', 'n', 'd', 0, 0, 0, 24, 0, 0, 0x1f, 0x40, 0, 0, 0, 3, 0, 0, 0x1f, 0x40, 0, 0, 0, 1}, 0, au, 0, 24);
        // Even data offsets get 4000 values alternating between 64 and -64 in runs of ten; odd
        // offsets stay zero.
        for (int i = 0; i < 4000; i++) au[24 + 2 * i] = (byte) (i % 20 < 10 ? 64 : -64);
        FileUtils.writeByteArrayToFile(new File(tmp.getRoot(), "tone.au"), au);
        // These two files are read from test resources next to this class; a missing resource
        // makes the stream null and the copy fails.
        for (String name : new String[]{"tone.opus", "tone.wv"})
            try (InputStream in = getClass().getResourceAsStream(name)) {
                FileUtils.copyInputStreamToFile(in, new File(tmp.getRoot(), name));
            }

        // Every file is opened by name alone, so the editor must pick its decoder from the file.
        for (String ext : new String[]{"mp3", "flac", "ogg", "aac", "au", "opus", "wv"}) {
            EditActivity activity = TestSupport.openEditor(new File(tmp.getRoot(), "tone." + ext));
            SoundFile soundFile = activity.getSoundFile();
            assertNotNull(ext, soundFile);
            // Duration in seconds as frames over rate, e.g. 4000 frames at 8000 Hz gives 0.5.
            double seconds = 1.0 * soundFile.getFileFrames() / soundFile.getSampleRate();
            // mp3 keeps the encoder's delay and padding
            assertEquals(ext, ext.equals("opus") || ext.equals("wv") ? 0.1 : 0.5, seconds, 0.2);
            int peak = 0;
            for (short v : TestSupport.samples(soundFile)) peak = Math.max(peak, Math.abs(v));
            // A peak above 4000 shows the decoder produced the signal, not silence or
            // near-silence.
            assertTrue(ext + " " + peak, peak > 4000);
            String caption = ((TextView) activity.findViewById(R.id.info)).getText().toString();
            // The info caption must start with the file name and the decoded sample rate, whatever
            // the format.
            assertTrue(caption, caption.startsWith("tone." + ext + " - " + soundFile.getSampleRate() + " Hz"));
            // Checks that the native draw step wrote at least one coloured pixel for the first
            // channel.
            assertTrue(ext, drawnPixels(activity) > 0);
        }
    }

    @Test
    public void aFileNoDecoderTakesShowsTheError() throws Exception {
        // A text file and a text file named as mp3: neither holds audio the decoders accept.
        for (String name : new String[]{"notes.txt", "broken.mp3"}) {
            File file = new File(tmp.getRoot(), name);
            FileUtils.writeStringToFile(file, "not a sound", "UTF-8");
            // Prepared for the folder before each open, as open() does for the file's parent.
            TestSupport.device(tmp.getRoot());
            // Built by hand, not with open(), because open() waits for decoded draw data that
            // never comes for these files.
            EditActivity activity = Robolectric.buildActivity(EditActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                    .setData(Uri.parse("file://" + file.getAbsolutePath()))).setup().get();
            // Decoding fails off the main thread, so the test waits until an AlertDialog is both
            // created and showing.
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
            // Either message is accepted: one naming the file, or the generic read error string.
            assertTrue(message, message.contains(name) || message.equals(activity.getString(R.string.read_error)));
            // Confirming the error must close the editor; idling the looper lets the finish
            // request run.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void selection() throws Exception {
        // 800 frames, so the selection spans the frames 0 to 799, with the end marker on the last
        // frame.
        EditActivity activity = openRamp(800);
        assertEquals(0, activity.getStartScreenPos());
        assertEquals(799, activity.getEndScreenPos());
        // drag the start marker to the middle of the view
        WaveformView wave = activity.findViewById(R.id.waveform);
        // The marker is read from a private field and its position taken by reflection, so the
        // drag starts exactly on it.
        Object startMarker = field(wave, "mStartMarker");
        float x = ((Number) startMarker.getClass().getMethod("getX").invoke(startMarker)).floatValue();
        float y = ((Number) startMarker.getClass().getMethod("getY").invoke(startMarker)).floatValue();
        touch(wave, MotionEvent.ACTION_DOWN, x, y);
        // Moving half the view width puts the start near the middle of the 800 frames; the assert
        // allows 300 to 700 for marker width and rounding.
        touch(wave, MotionEvent.ACTION_MOVE, x + wave.getWidth() / 2f, y);
        touch(wave, MotionEvent.ACTION_UP, x + wave.getWidth() / 2f, y);
        assertTrue(activity.getStartScreenPos() > 300 && activity.getStartScreenPos() < 700);
        assertEquals(799, activity.getEndScreenPos());

        // Select to start moves the selection start back to frame 0 and leaves the end.
        choose(activity, activity.SELECT_TO_START);
        assertEquals(0, activity.getStartScreenPos());
        // 10 to 20 ms at 8 frames per ms selects frames 80 to 160; Select to end then keeps 80 and
        // moves the end to the last frame, 799.
        setRange(activity, 10, 20);
        choose(activity, activity.SELECT_TO_END);
        assertEquals(80, activity.getStartScreenPos());
        assertEquals(799, activity.getEndScreenPos());
        // The selection button toggles display; once hidden, the menu offers the show selection
        // item instead.
        tap(activity, R.id.ibnMainSelection);
        assertFalse(activity.isShowSelection());
        assertEquals(activity.getString(R.string.menu_show_selection), menu(activity).findItem(activity.SHOW_SELECTION).getTitle());
        // Select all both shows the selection again and spans the whole file.
        choose(activity, activity.SELECT_ALL);
        assertTrue(activity.isShowSelection());
        assertEquals(0, activity.getStartScreenPos());
        assertEquals(799, activity.getEndScreenPos());

        // a start typed after the end moves the end with it
        setRange(activity, 30, 20);
        // 30 ms is frame 240; the typed end of 160 lies before it, so the end is pulled up to 240,
        // leaving an empty selection.
        assertEquals(240, activity.getStartScreenPos());
        assertEquals(240, activity.getEndScreenPos());
    }

    @Test
    public void zoom() throws Exception {
        // 8000 frames of 8000 Hz, one second.
        EditActivity activity = openRamp(8000);
        // Each zoom in halves the zoom and each zoom out doubles it, from 1.0 for the whole file.
        tap(activity, R.id.ibnMainZoomIn);
        assertEquals(0.5, activity.getZoom(), 1e-9);
        choose(activity, activity.ZOOM_IN);
        assertEquals(0.25, activity.getZoom(), 1e-9);
        tap(activity, R.id.ibnMainZoomOut);
        assertEquals(0.5, activity.getZoom(), 1e-9);
        // 100 to 300 ms is frames 800 to 2400, a span of 1600 frames.
        setRange(activity, 100, 300);
        tap(activity, R.id.ibnMainZoomSel);
        // Zoom to selection gives span over last frame index, 1600 / 7999, and scrolls so the view
        // starts at frame 800.
        assertEquals(1600.0 / 7999, activity.getZoom(), 1e-9);
        assertEquals(800, activity.getOffset());
        // Fit project goes back to zoom 1 and offset 0; at that zoom Zoom out is disabled because
        // the whole file is already shown.
        choose(activity, activity.FIT_PROJECT);
        assertEquals(1.0, activity.getZoom(), 1e-9);
        assertEquals(0, activity.getOffset());
        assertFalse(menu(activity).findItem(activity.ZOOM_OUT).isEnabled());
    }

    @Test
    public void playPauseAndJump() throws Exception {
        EditActivity activity = openRamp(8000);
        // 200 to 600 ms selects frames 1600 to 4800.
        setRange(activity, 200, 600);
        // from the cursor before the selection the play runs to the start marker; each redraw moves the cursor on
        tap(activity, R.id.ibnMainPlay);
        assertTrue(activity.isPlaying());
        // The loop button is visible only while playing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ibnLoop).getVisibility());
        // Playback moves forward only as the waveform redraws, so frames() keeps drawing until
        // playing stops.
        frames(activity.findViewById(R.id.waveform), () -> !activity.isPlaying());
        // Starting from frame 0, before the selection, playback stops at the start marker, 1600.
        assertEquals(1600, activity.getPlayFileFrame());

        // Previous and Next step through the stops 0, selection start 1600, selection end 4800 and
        // the last frame 7999.
        tap(activity, R.id.ibnMainPrevious);
        assertEquals(0, activity.getPlayFileFrame());
        tap(activity, R.id.ibnMainNext);
        assertEquals(1600, activity.getPlayFileFrame());
        tap(activity, R.id.ibnMainNext);
        assertEquals(4800, activity.getPlayFileFrame());
        tap(activity, R.id.ibnMainNext);
        // The last stop is the last frame index, 7999 of 8000 frames.
        assertEquals(7999, activity.getPlayFileFrame());
        tap(activity, R.id.ibnMainPrevious);
        assertEquals(4800, activity.getPlayFileFrame());

        // a device's track counts from zero again after stop(); Robolectric's needs a flush
        activity.getSoundFile().getAudioTrack().flush();
        // The first tap starts playback and the second stops it, which hides the loop button
        // again.
        tap(activity, R.id.ibnMainPlay);
        assertTrue(activity.isPlaying());
        tap(activity, R.id.ibnMainPlay);
        assertFalse(activity.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.ibnLoop).getVisibility());
    }

    @Test
    public void copyAndPasteAtTheCursor() throws Exception {
        EditActivity activity = openRamp(800);
        // Frames 80 to 160 inclusive, 81 frames, go to the clipboard.
        setRange(activity, 10, 20);
        choose(activity, activity.EDIT_COPY);
        // With the selection hidden, a tap on the waveform places the play cursor rather than a
        // marker.
        tap(activity, R.id.ibnMainSelection);
        int cursor = tapWave(activity, 0.5f);
        // A tap at half the width of 800 frames lands near frame 400; the range allows for view
        // padding.
        assertTrue(cursor > 300 && cursor < 500);
        tap(activity, R.id.ibnMainPaste);
        // Paste inserts at the cursor: frames before it, the 81 copied frames holding 80 to 160,
        // then the rest shifted by 81.
        assertArrayEquals(join(ramp(0, cursor), ramp(80, 161), ramp(cursor, 800)), left(activity));
        // Afterwards the pasted frames are selected, start at the cursor and inclusive end 80
        // frames later.
        assertEquals(cursor, activity.getStartScreenPos());
        assertEquals(cursor + 80, activity.getEndScreenPos());
    }

    @Test
    public void pasteOverASelectionConvertsRateAndChannels() throws Exception {
        // 400 mono frames of constant value 1000 at 4000 Hz.
        short[] clip = new short[400];
        java.util.Arrays.fill(clip, (short) 1000);
        EditActivity clipEditor = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "clip.wav"), 4000, 1, clip));
        choose(clipEditor, clipEditor.EDIT_COPY);

        EditActivity activity = openRamp(800);
        setRange(activity, 10, 20);
        // The 81 selected frames 80 to 160 are replaced by the clip resampled to 8000 Hz and
        // copied to both channels.
        choose(activity, activity.EDIT_PASTE);
        short[] all = TestSupport.samples(activity.getSoundFile());
        // 800 frames minus the 81 replaced, plus 800 pasted (400 frames at 4000 Hz become 800 at
        // 8000 Hz), times two channels.
        assertEquals(2 * (800 - 81 + 800), all.length);
        // Frame 79 is the last untouched frame before the paste.
        assertEquals(79, all[2 * 79]);
        // Inside the pasted part both channels hold about 1000; resampling may shift values
        // slightly, hence the tolerance of 20.
        assertEquals(1000, all[2 * 480], 20);
        assertEquals(1000, all[2 * 480 + 1], 20);
        // Frame 880 is 80 + 800, the first frame after the pasted block, and holds the old frame
        // 161.
        assertEquals(161, all[2 * 880]);
        assertEquals(-161, all[2 * 880 + 1]);

        // with the right channel off, a clip of several blocks covers twice its length of the left channel
        java.util.Arrays.fill(clip = new short[12000], (short) 1000);
        clipEditor = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "long.wav"), 4000, 1, clip));
        choose(clipEditor, clipEditor.EDIT_COPY);
        activity = openRamp(30000);
        choose(activity, activity.CHANNELS);
        AlertDialog dialog = dialog(activity);
        ((CheckBox) ((LinearLayout) dialog.findViewById(R.id.Channels_llChannels)).getChildAt(1)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        setRange(activity, 10, 20);
        choose(activity, activity.EDIT_PASTE);
        all = TestSupport.samples(activity.getSoundFile());
        // With a channel off, paste overwrites instead of inserting, so the length stays 30000
        // frames.
        assertEquals(2 * 30000, all.length);
        assertEquals(1000, all[2 * 20000], 20);
        // The disabled right channel keeps its ramp value at frame 20000.
        assertEquals(-20000, all[2 * 20000 + 1], 1);
        // Frame 24080 is 80 + 24000, the first left sample past the pasted clip, so it keeps its
        // ramp value.
        assertEquals(24080, all[2 * 24080], 1);
    }

    @Test
    public void cutDeleteTrimAndSilence() throws Exception {
        EditActivity activity = openRamp(30000);
        // 100 to 200 ms is frames 800 to 1600, 801 frames inclusive.
        setRange(activity, 100, 200);
        choose(activity, activity.EDIT_CUT);
        assertArrayEquals(join(ramp(0, 800), ramp(1601, 30000)), left(activity));
        // the cut leaves an empty selection at the cut point, where Paste inserts
        assertEquals(800, activity.getStartScreenPos());
        assertEquals(800, activity.getEndScreenPos());
        tap(activity, R.id.ibnMainPaste);
        // Pasting the cut frames back at 800 restores the original ramp.
        assertArrayEquals(ramp(0, 30000), left(activity));

        setRange(activity, 100, 200);
        tap(activity, R.id.ibnMainDelete);
        assertArrayEquals(join(ramp(0, 800), ramp(1601, 30000)), left(activity));
        setRange(activity, 100, 200);
        tap(activity, R.id.ibnMainSilence);
        // After the delete, frames 800 to 1600 hold values 1601 to 2401; silencing zeroes those
        // 801 frames, and 2402 follows.
        assertArrayEquals(join(ramp(0, 800), new short[801], ramp(2402, 30000)), left(activity));
        // Frames 400 to 16000: trim keeps just that inclusive span, 15601 frames, whose last value
        // is 16801.
        setRange(activity, 50, 2000);
        tap(activity, R.id.ibnMainTrim);
        assertArrayEquals(join(ramp(400, 800), new short[801], ramp(2402, 16802)), left(activity));
        setRange(activity, 1500, 1600);
        // Frames 12000 to 12800; Trim start keeps frames 0 to 12000 and drops the rest, so the
        // last value is 2402 + 12000 - 1201 = 13201.
        choose(activity, activity.EDIT_TRIM_START);
        assertArrayEquals(join(ramp(400, 800), new short[801], ramp(2402, 13202)), left(activity));
        setRange(activity, 100, 200);
        // Frames 800 to 1600; Trim end drops everything before frame 1600, whose value is 2402 +
        // 1600 - 1201 = 2801.
        choose(activity, activity.EDIT_TRIM_END);
        assertArrayEquals(ramp(2801, 13202), left(activity));
    }

    @Test
    public void undoAndRedo() throws Exception {
        EditActivity activity = openRamp(30000);
        Menu menu = menu(activity);
        // There is nothing to undo yet, so the item is disabled.
        assertFalse(menu.findItem(activity.EDIT_UNDO).isEnabled());
        setRange(activity, 100, 200);
        choose(activity, activity.EDIT_DELETE);
        // Deleting frames 800 to 1600 removes 801 frames: 30000 - 801 = 29199.
        assertEquals(29199, activity.getSoundFile().getFileFrames());
        String delete = activity.getString(R.string.menu_delete);
        // The undo item names the job it reverses, in quotes.
        assertEquals(activity.getString(R.string.menu_undo) + " \"" + delete + "\"", menu(activity).findItem(activity.EDIT_UNDO).getTitle());
        // A leading asterisk in the caption marks unsaved changes.
        assertTrue(((TextView) activity.findViewById(R.id.info)).getText().toString().startsWith("* "));

        choose(activity, activity.EDIT_UNDO);
        assertArrayEquals(ramp(0, 30000), left(activity));
        assertEquals(activity.getString(R.string.menu_redo) + " \"" + delete + "\"", menu(activity).findItem(activity.EDIT_REDO).getTitle());
        tap(activity, R.id.ibnMainRedo);
        assertArrayEquals(join(ramp(0, 800), ramp(1601, 30000)), left(activity));

        // Undo is a stack: the first undo reverts the silence and the second the delete.
        setRange(activity, 100, 200);
        choose(activity, activity.EDIT_SILENCE);
        tap(activity, R.id.ibnMainUndo);
        assertArrayEquals(join(ramp(0, 800), ramp(1601, 30000)), left(activity));
        tap(activity, R.id.ibnMainUndo);
        assertArrayEquals(ramp(0, 30000), left(activity));
    }

    @Test
    public void channels() throws Exception {
        // 800 stereo frames, so 1600 interleaved shorts.
        EditActivity activity = openRamp(800);
        choose(activity, activity.CHANNELS);
        AlertDialog dialog = dialog(activity);
        LinearLayout boxes = dialog.findViewById(R.id.Channels_llChannels);
        ((CheckBox) boxes.getChildAt(0)).setChecked(false);
        ((CheckBox) boxes.getChildAt(1)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.channels_must_ackivate_channel), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSoundFile().isAllChannelsEnabled());

        choose(activity, activity.CHANNELS);
        dialog = dialog(activity);
        boxes = dialog.findViewById(R.id.Channels_llChannels);
        ((CheckBox) boxes.getChildAt(1)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSoundFile().isChannelEnabled(1));

        setRange(activity, 10, 20);
        choose(activity, activity.EDIT_SILENCE);
        short[] all = TestSupport.samples(activity.getSoundFile());
        assertEquals(1600, all.length);
        // Frames 80 to 160 are silenced on the left only; frame 100's left sample is 0 while its
        // right keeps -100.
        assertEquals(0, all[2 * 100]);
        // the rewritten samples pass through floats and may lose their last bit
        assertEquals(-100, all[2 * 100 + 1], 1);
        // Frame 200 lies outside the selection and keeps its value.
        assertEquals(200, all[2 * 200], 1);

        // Paste over a selection of the same length writes the left channel alone
        setRange(activity, 30, 40);
        choose(activity, activity.EDIT_COPY);
        // Copies frames 240 to 320 and pastes over 480 to 560, both 81 frames; the left becomes
        // 240 + i and the right keeps -480 - i.
        setRange(activity, 60, 70);
        choose(activity, activity.EDIT_PASTE);
        all = TestSupport.samples(activity.getSoundFile());
        assertEquals(1600, all.length);
        for (int i = 0; i <= 80; i++) {
            assertEquals(240 + i, all[2 * (480 + i)], 1);
            assertEquals(-480 - i, all[2 * (480 + i) + 1], 1);
        }

        // After the swap frame 300 holds -300 on the left and 300 on the right.
        choose(activity, activity.SWAP_CHANNALS);
        all = TestSupport.samples(activity.getSoundFile());
        assertEquals(-300, all[2 * 300], 1);
        assertEquals(300, all[2 * 300 + 1], 1);
    }

    @Test
    public void settingsAndTempFolder() throws Exception {
        ActivityController<EditActivity> editor = open(ramp(30000));
        EditActivity activity = editor.get();
        setRange(activity, 10, 20);
        choose(activity, activity.EDIT_COPY);
        // Copy and paste over the same selection make the editor write a working copy into its
        // temp folder without changing the ramp.
        choose(activity, activity.EDIT_PASTE);
        String oldTemp = activity.getTempDir();

        // The editor is paused behind the settings screen, as it would be on a device.
        ActivityController<EditorPreferenceActivity> prefs = settings(editor);
        EditorPreferenceActivity screen = prefs.get();
        ((CheckBoxPreference) screen.findPreference("undo_redo_enable")).setChecked(false);
        ((CheckBoxPreference) screen.findPreference("loop_button")).setChecked(false);
        // Switches to a custom temp folder chosen through the folder picker.
        File folder = customTempFolder(screen);
        // Ending the settings screen and resuming the editor lets it apply the new settings.
        prefs.pause().stop().destroy();

        editor.resume();
        // The move runs in the background, so the test waits until the temp path changes, then
        // idles the looper.
        TestSupport.waitFor(() -> !activity.getTempDir().equals(oldTemp));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getTempDir(), activity.getTempDir().startsWith(folder.getAbsolutePath()));
        // The working copy must now be in the new folder as at least one wav file.
        assertTrue(FileUtils.listFiles(new File(activity.getTempDir()), new String[]{"wav"}, true).size() > 0);
        // The old folder is either gone or holds no wav files.
        assertTrue(!new File(oldTemp).exists() || FileUtils.listFiles(new File(oldTemp), new String[]{"wav"}, true).isEmpty());
        // Undo was turned off in settings, so its toolbar button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ibnMainUndo).getVisibility());
        choose(activity, activity.SELECT_ALL);
        tap(activity, R.id.ibnMainPlay);
        assertTrue(activity.isPlaying());
        // Loop was turned off too, so its button stays hidden even while playing.
        assertEquals(View.GONE, activity.findViewById(R.id.ibnLoop).getVisibility());
        tap(activity, R.id.ibnMainPlay);

        setRange(activity, 30, 40);
        choose(activity, activity.EDIT_DELETE);
        // 30 to 40 ms is frames 240 to 320, and deleting them shows the moved working copy still
        // holds the full ramp.
        assertArrayEquals(join(ramp(0, 240), ramp(321, 30000)), left(activity));
    }

    /** Before any edit writes a working copy the editor reads the opened file: a temp folder move leaves it in place. */
    @Test
    public void tempFolderMoveKeepsTheOpenedFile() throws Exception {
        File file = ramp(30000);
        // The opened file's bytes before any edit, to prove the move leaves it untouched.
        byte[] before = FileUtils.readFileToByteArray(file);
        ActivityController<EditActivity> editor = open(file);
        EditActivity activity = editor.get();
        setRange(activity, 10, 20);
        // Deletes frames 80 to 160 before the move.
        choose(activity, activity.EDIT_DELETE);
        String oldTemp = activity.getTempDir();

        ActivityController<EditorPreferenceActivity> prefs = settings(editor);
        customTempFolder(prefs.get());
        prefs.pause().stop().destroy();
        editor.resume();
        TestSupport.waitFor(() -> !activity.getTempDir().equals(oldTemp));
        shadowOf(Looper.getMainLooper()).idle();
        // The original file is byte for byte unchanged after the move.
        assertArrayEquals(before, FileUtils.readFileToByteArray(file));
        // The edit survives the move, and the undo below shows the undo history does too.
        assertArrayEquals(join(ramp(0, 80), ramp(161, 30000)), left(activity));
        choose(activity, activity.EDIT_UNDO);
        assertArrayEquals(ramp(0, 30000), left(activity));
    }

    @Test
    public void backExitAndRotation() throws Exception {
        ActivityController<EditActivity> editor = open(ramp(30000));
        EditActivity activity = editor.get();
        setRange(activity, 10, 20);
        choose(activity, activity.EDIT_DELETE);

        // Recreate destroys the activity and makes a new one, as a rotation does; the 50 ms idle
        // lets it restore.
        editor.recreate();
        EditActivity rotated = editor.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(rotated != activity);
        // 30000 minus the 81 deleted frames; the selection start and the one-entry undo history
        // come back as well.
        assertEquals(29919, rotated.getSoundFile().getFileFrames());
        assertEquals(80, rotated.getStartScreenPos());
        assertEquals(1, rotated.getSoundFile().getUndoSize());

        // Back with unsaved changes asks first; the neutral button cancels and keeps the editor
        // open.
        rotated.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rotated.isFinishing());
        rotated.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rotated.isFinishing());

        EditActivity second = open(ramp(800)).get();
        // Exit finishes an unmodified editor at once, with no dialog.
        choose(second, second.EXIT);
        assertTrue(second.isFinishing());
    }

    /**
     * Robolectric's MediaStore refuses the file path column that an app of target SDK 28 may still set on a device;
     * this one takes it, as the device's does.
     */
    public static class MediaStoreDouble extends android.content.ContentProvider {
        /**
         * Values of the latest insert, null until one arrives; the test reads them after the
         * editor sets a ringtone.
         */
        ContentValues inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 7, so the test can predict the URI the editor receives.
            return ContentUris.withAppendedId(uri, 7);
        }

        /**
         * The other operations do nothing and return null or zero; the ringtone job relies only on
         * insert.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setAsRingtone() throws Exception {
        // Registers the double under the media authority, so MediaStore calls made by the editor
        // reach it.
        MediaStoreDouble media = Robolectric.setupContentProvider(MediaStoreDouble.class, "media");
        EditActivity activity = openRamp(30000);
        choose(activity, activity.RINGTON);
        File copy = new File(tmp.getRoot(), "Rington.wav");
        // An unchanged WAV file is copied byte for byte to Rington.wav in the same folder.
        assertTrue(FileUtils.contentEquals(copy, new File(tmp.getRoot(), "ramp.wav")));
        // The insert carries the copy's absolute path and the ringtone flag.
        assertEquals(copy.getAbsolutePath(), media.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The default ringtone is set to the MediaStore URI for that path with the double's id 7
        // appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), 7),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // The edited file is exported beside the first ringtone under the next free name.
        setRange(activity, 10, 20);
        choose(activity, activity.EDIT_DELETE);
        choose(activity, activity.RINGTON);
        File second = new File(tmp.getRoot(), "Rington(2).wav");
        // An edited file is exported in the background, so the test waits until the insert names
        // the second file.
        TestSupport.waitFor(() -> second.getAbsolutePath().equals(media.inserted.getAsString(MediaStore.MediaColumns.DATA)));
        // More than 44 bytes, the size of a canonical WAV header with no samples, so the export
        // holds audio.
        assertTrue(second.length() > 44);

        // an unchanged WAV file with an upper-case extension is copied as a WAV ringtone too
        File upper = ramp(800);
        assertTrue(upper.renameTo(new File(tmp.getRoot(), "UPPER.WAV")));
        // The upper-case extension must still be treated as WAV, giving the third free name.
        choose(TestSupport.openEditor(new File(tmp.getRoot(), "UPPER.WAV")), activity.RINGTON);
        assertTrue(FileUtils.contentEquals(new File(tmp.getRoot(), "UPPER.WAV"), new File(tmp.getRoot(), "Rington(3).wav")));
    }

    // --- how the user reaches the editor's jobs ---

    private File ramp(int frames) throws Exception {
        // Interleaved stereo: left holds i and right -i; the casts to short wrap for indexes above
        // 32767, so ramps stay below that.
        short[] s = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            s[2 * i] = (short) i;
            s[2 * i + 1] = (short) -i;
        }
        // Every call writes the same file name in the temp root, overwriting any earlier ramp.
        return TestSupport.wav(new File(tmp.getRoot(), "ramp.wav"), 8000, 2, s);
    }

    /** 8000 Hz stereo, left = frame index, right = minus the index: each frame can be told apart. */
    private EditActivity openRamp(int frames) throws Exception {
        return TestSupport.openEditor(ramp(frames));
    }

    /** As TestSupport.openEditor, keeping the controller for the lifecycle. */
    private static ActivityController<EditActivity> open(File file) {
        // Prepared for the file's folder before opening, as the tests above do.
        TestSupport.device(file.getParentFile());
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).setData(Uri.parse("file://" + file.getAbsolutePath()))).setup();
        // Opening counts as done once the file is decoded and its draw data exists, after which
        // the looper runs pending UI work.
        TestSupport.waitFor(() -> controller.get().getSoundFile() != null && controller.get().getSoundFile().getDrawData() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the editor's settings from its menu, the editor paused behind them. */
    private static ActivityController<EditorPreferenceActivity> settings(ActivityController<EditActivity> editor) {
        // The settings item only requests the activity; its Intent is taken from the shadow and
        // started by hand.
        choose(editor.get(), editor.get().SETTINGS);
        Intent settings = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(EditorPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // Pausing the editor first matches the order a device uses when a new activity covers it.
        editor.pause();
        return Robolectric.buildActivity(EditorPreferenceActivity.class, settings).setup();
    }

    /** Sets a custom temp folder on the settings screen through its folder picker. */
    private File customTempFolder(EditorPreferenceActivity screen) throws Exception {
        ((ListPreference) screen.findPreference("temp_dir_mode")).setValue("1");
        // Clicking the folder item starts a picker activity instead of choosing the folder itself.
        screen.findPreference("custom_folder_select").getOnPreferenceClickListener().onPreferenceClick(screen.findPreference("custom_folder_select"));
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertTrue(picker.getBooleanExtra("folderPicker", false));
        File folder = tmp.newFolder("custom");
        TestSupport.device(folder);
        // Feeds the picker's result back as though the user chose the new folder.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + folder.getAbsolutePath())));
        return folder;
    }

    /**
     * Even indexes of the interleaved samples are the left channel.
     */
    private static short[] left(EditActivity activity) throws Exception {
        short[] all = TestSupport.samples(activity.getSoundFile());
        short[] l = new short[all.length / 2];
        for (int i = 0; i < l.length; i++) l[i] = all[2 * i];
        return l;
    }

    private static short[] ramp(int from, int to) {
        // The end is exclusive: ramp(80, 161) yields 81 values, 80 to 160.
        short[] r = new short[to - from];
        for (int i = from; i < to; i++) r[i - from] = (short) i;
        return r;
    }

    /**
     * Concatenates the arrays in order; with no arguments it returns an empty array.
     */
    private static short[] join(short[]... parts) {
        int n = 0;
        for (short[] p : parts) n += p.length;
        short[] r = new short[n];
        n = 0;
        for (short[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    private static Menu menu(EditActivity activity) {
        // Idles first so pending menu updates, such as enabled states and titles, are applied
        // before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.editor_toolbar)).getMenu();
    }

    /** Waits for an edit the editor runs behind its progress dialog. */
    private static void settle(EditActivity activity) {
        // Uses the requested orientation returning to unspecified or unset as the sign that the
        // edit is done.
        TestSupport.waitFor(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSET);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an enabled menu item. */
    private static void choose(EditActivity activity, int id) {
        Menu menu = menu(activity);
        // Fails early on a disabled item, which would otherwise silently do nothing.
        assertTrue("menu item " + id + " enabled", menu.findItem(id).isEnabled());
        menu.performIdentifierAction(id, 0);
        settle(activity);
    }

    /**
     * Static, so the one-second spacing also holds between taps in different tests.
     */
    private static long lastTap;

    /** Taps a toolbar button; the editor takes one tap a second. */
    private static void tap(EditActivity activity, int id) throws InterruptedException {
        // Sleeps until 1010 ms after the last tap, 10 ms over the second the editor needs between
        // taps.
        long wait = lastTap + 1010 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        assertTrue(activity.findViewById(id).performClick());
        lastTap = System.currentTimeMillis();
        settle(activity);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys; idling after each event lets
        // the view react before the next.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short tap on the waveform at a fraction of its width; returns where the play cursor went. */
    private static int tapWave(EditActivity activity, float fraction) {
        View wave = activity.findViewById(R.id.waveform);
        touch(wave, MotionEvent.ACTION_DOWN, wave.getWidth() * fraction, wave.getHeight() / 2f);
        touch(wave, MotionEvent.ACTION_UP, wave.getWidth() * fraction, wave.getHeight() / 2f);
        // Reading the play frame right after the up event gives where the tap put the cursor.
        return activity.getPlayFileFrame();
    }

    /** Lets the screen redraw, frame by frame, until the condition holds. */
    private static void frames(View view, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 2000 rounds, each advancing the looper 17 ms, about one screen frame, then
        // drawing once.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            view.draw(screen);
            Thread.sleep(1);
        }
        // Fails if the condition still does not hold after the last round.
        assertTrue(condition.call());
    }

    private static AlertDialog dialog(EditActivity activity) {
        // 100 ms lets the dialog fragment commit and show its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MyDialog")).getDialog();
    }

    /** Sets the selection through the Set range dialog, typing milliseconds (8 frames each at 8000 Hz). */
    private static void setRange(EditActivity activity, int startMs, int endMs) {
        // Milliseconds become frames at 8 per ms: 10 ms is frame 80 and 20 ms is frame 160.
        choose(activity, activity.SET_RANGE);
        AlertDialog alert = dialog(activity);
        type(alert.findViewById(R.id.etSelectionStart), startMs);
        type(alert.findViewById(R.id.etSelectionEnd), endMs);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View time, int ms) {
        TextView field = time.findViewById(R.id.ettMilliseconds);
        // Robolectric measures text fields zero wide, and a view without a size takes no focus.
        field.layout(0, 0, 40, 40);
        // The milliseconds field takes focus before the seconds are set, so both texts are typed
        // while it is focused.
        field.requestFocus();
        ((TextView) time.findViewById(R.id.ettSeconds)).setText(String.format("%02d", ms / 1000));
        field.setText(String.format("%03d", ms % 1000));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the object's own class, not its superclasses; an
        // unknown name throws.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Pixels NativeDrawCalculation set in the first channel's waveform image when the view drew. */
    private static int drawnPixels(EditActivity activity) throws Exception {
        WaveformView wave = activity.findViewById(R.id.waveform);
        wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)));
        // Takes the first channel's bitmap out of the renderer's private array.
        Bitmap image = ((Bitmap[]) field(field(wave, "mRenderWave"), "mBitmap"))[0];
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getPixel(x, y) & 0xffffff) != 0) n++;
        return n;
    }
}
