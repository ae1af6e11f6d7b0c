/*
 * Robolectric tests that drive two screens through their own views, buttons and menus: the
 * editor's merge dialog and the file browser's player. The merge tests open the dialog with
 * openMerge, set times with type and check the zoom buttons with zoom. They then read the merged
 * samples back through TestSupport. The player tests start the browser on a temporary folder with
 * startBrowser and act on the player singleton AudioWrapper, whose state outlives each activity;
 * closeBrowser therefore stops it and tears the browser down after every test. idle and until
 * advance the paused main looper in step with wall-clock time, so posted UI updates keep pace with
 * playback that runs in real time.
 */
package com.ixvovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.merge.INeedStop;
import com.ixvovio.merge.MergeDialog;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.NativeMetadata;
import com.ixvovio.openfile.SettingsActivity;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.EditTextTime;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Merge in the editor and the browser's player, each from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MergePlayerJobsTest {
    /**
     * Each test writes its WAV files into a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by startBrowser, so closeBrowser skips the merge tests.
     * loopModesAndShuffleKeptInSettings also calls closeBrowser in the middle and then points this
     * field at a second controller.
     */
    private ActivityController<OpenFileActivity> browser;

    @After
    public void closeBrowser() {
        // The player is a process-wide singleton: stop it and unhook this browser before the next test.
        if (browser != null) {
            // Stopping the singleton before the activity is destroyed means the next test starts
            // with nothing playing, whatever this one left running.
            AudioWrapper.getInstance().stop();
            browser.pause().stop().destroy();
        }
    }

    // ---------------------------------------------------------------- merge

    @Test
    public void mergeInsertsPickedRangeAtPosition() throws Exception {
        // A ramp from -16000 rising by 4 per frame: frame 0 is -16000 and frame 7999 is 15996.
        // Every frame is distinct, so an off-by-one in the merged range changes the compared
        // array.
        short[] src = new short[8000];
        for (int i = 0; i < src.length; i++) src[i] = (short) (i * 4 - 16000);
        File source = TestSupport.wav(new File(tmp.getRoot(), "src.wav"), 8000, 1, src);
        EditActivity editor = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "dest.wav"), 8000, 1, 8000, 440));
        // The destination samples are read back as the editor decoded them, so the expected array
        // is built from the same values the merge works on.
        short[] dest = TestSupport.samples(editor.getSoundFile());

        View dialog = openMerge(editor, source);
        EditTextTime start = dialog.findViewById(R.id.etSelectionStart);
        EditTextTime end = dialog.findViewById(R.id.etSelectionEnd);
        // The dialog starts with the whole source picked: 8000 frames at 8000 Hz is 0 to 1000 ms.
        assertEquals(0, start.getTimeMilliseconds());
        assertEquals(1000, end.getTimeMilliseconds());
        // 250 ms and 500 ms at 8000 Hz are frames 2000 and 4000.
        type(start, 250);
        type(end, 500);
        // The first OK leaves the source step; the idle lets the position step build its views.
        dialog.findViewById(R.id.button_ok).performClick();
        idle(100);
        // On the position step the start field is the insert position: 100 ms is frame 800.
        type(dialog.findViewById(R.id.etSelectionStart), 100);
        dialog.findViewById(R.id.button_ok).performClick();
        // The dialog is dismissed once the merge has finished, so this wait also waits for the
        // merged data.
        TestSupport.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("MergeDialog") == null);

        // The range holds both its ends (frames 2000..4000); every frame of the destination stays.
        short[] expected = new short[10001];
        // Destination frames 0..799 come first, unchanged.
        System.arraycopy(dest, 0, expected, 0, 800);
        // 2001 source frames, 2000 through 4000 inclusive, land at 800..2800.
        System.arraycopy(src, 2000, expected, 800, 2001);
        // The remaining 7200 destination frames follow at 2801..10000: 800 + 2001 + 7200 = 10001.
        System.arraycopy(dest, 800, expected, 2801, 7200);
        assertEquals(10001, editor.getSoundFile().getFileFrames());
        assertArrayEquals(expected, TestSupport.samples(editor.getSoundFile()));
    }

    @Test
    public void mergeStepsPreviewZoomAndTypedTimes() throws Exception {
        File source = TestSupport.wav(new File(tmp.getRoot(), "src.wav"), 8000, 1, 8000, 300);
        EditActivity editor = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "dest.wav"), 8000, 1, 8000, 440));
        View dialog = openMerge(editor, source);
        MergeDialog merge = (MergeDialog) editor.getSupportFragmentManager().findFragmentByTag("MergeDialog");
        EditTextTime start = dialog.findViewById(R.id.etSelectionStart);
        EditTextTime second = dialog.findViewById(R.id.etSelectionEnd);

        // An empty range stays on the source step.
        type(second, 0);
        // With a zero-length range OK shows a toast instead of moving on; spSecondTime still being
        // found proves the dialog stayed on the source step.
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals(editor.getString(R.string.merge_zero_range), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog.findViewById(R.id.spSecondTime));

        // Duration mode: a duration past the end pulls the start back.
        ((Spinner) dialog.findViewById(R.id.spSecondTime)).setSelection(1);
        idle(50);
        // Start 250 ms plus a 900 ms duration ends at 1150 ms, past the 1000 ms source, so the
        // start is pulled back to 1000 - 900 = 100 ms.
        type(start, 250);
        type(second, 900);
        assertEquals(100, start.getTimeMilliseconds());
        assertEquals(900, second.getTimeMilliseconds());

        // The source step has a selection, so the zoom-to-selection button is checked too.
        zoom(dialog, true);
        // The play cursor jumps to the range start, and the preview plays the range.
        AudioTrack track = editor.getSecondSoundFile().getAudioTrack();
        dialog.findViewById(R.id.ibnMainNext).performClick();
        dialog.findViewById(R.id.ibnMainPlay).performClick();
        // The range 100..1000 ms is frames 800..7999, 7200 frames, so a head position of 7199
        // means the preview has reached its end.
        TestSupport.waitFor(() -> track.getPlaybackHeadPosition() >= 7199);
        // The player fragment inside the dialog reports playing through INeedStop.
        assertTrue(((INeedStop) merge.getChildFragmentManager().findFragmentByTag("initial_fragment")).isPlaying());
        // A second press on Play stops the preview, and the track reports stopped at once.
        dialog.findViewById(R.id.ibnMainPlay).performClick();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

        // OK moves on to the position step.
        dialog.findViewById(R.id.button_ok).performClick();
        idle(100);
        EditTextTime position = dialog.findViewById(R.id.etSelectionStart);
        // To End sets the insert position to the destination's end, 1000 ms.
        dialog.findViewById(R.id.btnToEnd).performClick();
        assertEquals(1000, position.getTimeMilliseconds());
        // The position step has no selection, so only zoom in and fit are checked.
        zoom(dialog, false);
        // On this step Play plays the editor's own file, 8000 frames, whose last frame is 7999.
        AudioTrack editorTrack = editor.getSoundFile().getAudioTrack();
        dialog.findViewById(R.id.ibnMainPlay).performClick();
        TestSupport.waitFor(() -> editorTrack.getPlaybackHeadPosition() >= 7999);

        // The last OK runs the merge.
        dialog.findViewById(R.id.button_ok).performClick();
        TestSupport.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("MergeDialog") == null);
        // Frames 800 (100 ms) up to the last one, 7999.
        assertEquals(8000 + 7199, editor.getSoundFile().getFileFrames());
    }

    @Test
    public void editorPlaysAfterMergeDismissedByBack() throws Exception {
        File source = TestSupport.wav(new File(tmp.getRoot(), "src.wav"), 8000, 1, 8000, 300);
        // A two-channel destination, so the editor's playback is checked on stereo data after the
        // dialog has come and gone.
        EditActivity editor = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "dest.wav"), 8000, 2, 40000, 440));
        View dialog = openMerge(editor, source);
        // OK first, so Back is pressed on the position step, not the source step.
        dialog.findViewById(R.id.button_ok).performClick();
        idle(100);
        MergeDialog merge = (MergeDialog) editor.getSupportFragmentManager().findFragmentByTag("MergeDialog");
        // Back on the dialog closes it without merging.
        merge.getDialog().onBackPressed();
        idle(50);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("MergeDialog"));

        editor.findViewById(R.id.ibnMainPlay).performClick();
        AudioTrack track = editor.getSoundFile().getAudioTrack();
        // The loop ends either when the head reaches 40000 or when the editor stops playing; the
        // assertion that follows then requires that playback reached all 40000 frames.
        TestSupport.waitFor(() -> track.getPlaybackHeadPosition() >= 40000 || !editor.isPlaying());
        assertEquals(40000, track.getPlaybackHeadPosition());
    }

    /** Menu Merge, then the file picked in the picker as it answers; returns the dialog at the source step. */
    private static View openMerge(EditActivity editor, File source) throws Exception {
        shadowOf(editor).clickMenuItem(8);
        idle(50);
        // The editor starts the browser for a result, in picker mode, to choose the source file.
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(OpenFileActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getBooleanExtra("filePicker", false));
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file://" + source.getAbsolutePath())));
        // The dialog opens only after the editor has loaded the picked file as its second sound
        // file.
        TestSupport.waitFor(() -> editor.getSecondSoundFile() != null);
        idle(100);
        MergeDialog merge = (MergeDialog) editor.getSupportFragmentManager().findFragmentByTag("MergeDialog");
        // The dialog's decor view lets findViewById reach every view in the dialog window.
        return merge.getDialog().getWindow().getDecorView();
    }

    /** Zoom in, fit, zoom to the selection where the step has it; the zoom-out button is dimmed only when all is shown. */
    private static void zoom(View dialog, boolean selection) throws Exception {
        ImageButtonWithInactive zoomOut = dialog.findViewById(R.id.ibnMainZoomOut);
        // With the whole file shown, zoom-out starts dimmed; zoom in makes it active and fit dims
        // it again.
        assertFalse(zoomOut.isStateActive());
        dialog.findViewById(R.id.ibnMainZoomIn).performClick();
        assertTrue(zoomOut.isStateActive());
        dialog.findViewById(R.id.ibnMainZoomFit).performClick();
        assertFalse(zoomOut.isStateActive());
        // Only steps with a selection can zoom to it.
        if (selection) {
            dialog.findViewById(R.id.ibnMainZoomSel).performClick();
            assertTrue(zoomOut.isStateActive());
        }
    }

    /** Types a time into the seconds and milliseconds fields and presses Done. */
    private static void type(EditTextTime field, long ms) {
        ((EditText) field.findViewById(R.id.ettSeconds)).setText(String.format("%02d", ms / 1000));
        EditText milli = field.findViewById(R.id.ettMilliseconds);
        milli.setText(String.format("%03d", ms % 1000));
        // Done on the milliseconds field is what commits the typed time to the field.
        milli.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    // ---------------------------------------------------------------- player

    @Test
    public void playPauseStopAndPlayAgain() throws Exception {
        File dir = tmp.newFolder("music");
        // Two files of 16000 frames at 8000 Hz last 2 s each, hence the "00:02" total time below.
        TestSupport.wav(new File(dir, "a.wav"), 8000, 1, 16000, 440);
        TestSupport.wav(new File(dir, "b.wav"), 8000, 1, 16000, 440);
        OpenFileActivity activity = startBrowser(dir, false);
        AudioWrapper player = AudioWrapper.getInstance();

        playButton(activity, 0).performClick();
        // Waiting until half a second has played means the bar and the labels are filled in before
        // they are checked.
        TestSupport.waitFor(() -> player.getCurrentTime() >= 500);
        assertEquals(new File(dir, "a.wav").getAbsolutePath(), player.getFileName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playFragment).getVisibility());
        assertEquals("a.wav", text(activity, R.id.tvPlayerSongName));
        assertEquals("00:02", text(activity, R.id.tvPlayerTotalTime));

        // The row's play button pauses the file it is already playing.
        playButton(activity, 0).performClick();
        assertTrue(player.isPaused());
        long held = player.getCurrentTime();
        Thread.sleep(300);
        // While paused, the position does not move during a 300 ms sleep.
        assertEquals(held, player.getCurrentTime());
        // The bar's pause button resumes; the big panel's button toggles pause both ways.
        activity.findViewById(R.id.ibnPlayerPause).performClick();
        TestSupport.waitFor(() -> player.getCurrentTime() > held);
        activity.findViewById(R.id.ibnPlayerBigPause).performClick();
        assertTrue(player.isPaused());
        activity.findViewById(R.id.ibnPlayerBigPause).performClick();
        assertFalse(player.isPaused());

        activity.findViewById(R.id.ibnPlayerStop).performClick();
        assertFalse(player.isPlaying());
        // Stop hides the player bar.
        assertEquals(View.GONE, activity.findViewById(R.id.playFragment).getVisibility());
        // Play after Stop opens the same file again.
        activity.findViewById(R.id.ibnPlayerPause).performClick();
        TestSupport.waitFor(() -> player.isPlaying() && player.getCurrentTime() > 0);
        assertEquals(new File(dir, "a.wav").getAbsolutePath(), player.getFileName());
    }

    @Test
    public void nextPreviousAndAutoAdvanceToTheEnd() throws Exception {
        File dir = tmp.newFolder("music");
        // Three files of 4000 frames at 8000 Hz, half a second each, so auto-advance through all
        // of them takes about 1.5 s.
        for (String name : new String[]{"a", "b", "c"})
            TestSupport.wav(new File(dir, name + ".wav"), 8000, 1, 4000, 440);
        OpenFileActivity activity = startBrowser(dir, false);
        AudioWrapper player = AudioWrapper.getInstance();

        playButton(activity, 0).performClick();
        activity.findViewById(R.id.ibnPlayerNext).performClick();
        // The big panel shows the playing file's place in the list as "index / count".
        assertPlaying(activity, dir, "b.wav", "2 / 3");
        activity.findViewById(R.id.ibnPlayerBigNext).performClick();
        assertPlaying(activity, dir, "c.wav", "3 / 3");
        activity.findViewById(R.id.ibnPlayerBigPrevious).performClick();
        // Previous on the big panel and then on the bar goes back from c to b to a.
        activity.findViewById(R.id.ibnPlayerPrevious).performClick();
        assertPlaying(activity, dir, "a.wav", "1 / 3");

        // Left alone, playback advances a, b, c and then stops, and the bar is hidden again.
        TestSupport.waitFor(() -> player.getFileName().endsWith("b.wav"));
        TestSupport.waitFor(() -> player.getFileName().endsWith("c.wav"));
        TestSupport.waitFor(() -> !player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.playFragment).getVisibility());
        // Shuffle after the end puts the last file first.
        activity.findViewById(R.id.ibnPlayerShuffle).performClick();
        assertEquals("c.wav", player.getCurList().get(0).getName());
    }

    @Test
    public void loopModesAndShuffleKeptInSettings() throws Exception {
        File dir = tmp.newFolder("music");
        for (String name : new String[]{"a", "b", "c"})
            TestSupport.wav(new File(dir, name + ".wav"), 8000, 1, 4000, 440);
        // Shuffle is saved as on before the browser starts.
        OpenFileActivity activity = startBrowser(dir, true);
        AudioWrapper player = AudioWrapper.getInstance();

        // Shuffle is on by default; off plays in list order, on again puts the playing file first.
        activity.findViewById(R.id.ibnPlayerShuffle).performClick();
        assertFalse(SettingsActivity.isPlayShuffleEnabled(activity));
        playButton(activity, 2).performClick();
        // With shuffle off, c keeps its list position, index 2.
        assertEquals("c.wav", player.getCurList().get(2).getName());
        activity.findViewById(R.id.ibnPlayerBigShuffle).performClick();
        assertTrue(SettingsActivity.isPlayShuffleEnabled(activity));
        // Turning shuffle on moves the playing file, c, to the top of the list.
        assertEquals("c.wav", player.getCurList().get(0).getName());
        // Shuffle goes off again, so the wrap from the last file lands on a.
        activity.findViewById(R.id.ibnPlayerBigShuffle).performClick();

        // NONE -> MULTIPLE: the end of the last file goes on with the first.
        activity.findViewById(R.id.ibnPlayerLoop).performClick();
        assertEquals(AudioWrapper.Loop.MULTIPLE, SettingsActivity.getPlayLoop(activity));
        // c is the last file, so with MULTIPLE its end wraps round to a.
        TestSupport.waitFor(() -> player.getFileName().endsWith("a.wav"));

        // MULTIPLE -> SINGLE: the file plays again.
        activity.findViewById(R.id.ibnPlayerBigLoop).performClick();
        assertEquals(AudioWrapper.Loop.SINGLE, SettingsActivity.getPlayLoop(activity));
        // The files last 500 ms: crossing 256 ms, dropping below it and crossing it again shows
        // that a restarted from its beginning.
        TestSupport.waitFor(() -> player.getCurrentTime() >= 256);
        TestSupport.waitFor(() -> player.getCurrentTime() < 256);
        TestSupport.waitFor(() -> player.getCurrentTime() >= 256);
        assertTrue(player.getFileName().endsWith("a.wav"));

        // The loop button cycles NONE, MULTIPLE, SINGLE and back to NONE.
        activity.findViewById(R.id.ibnPlayerLoop).performClick();
        assertEquals(AudioWrapper.Loop.NONE, SettingsActivity.getPlayLoop(activity));

        // A new start of the program takes both from the settings.
        activity.findViewById(R.id.ibnPlayerLoop).performClick();
        closeBrowser();
        // The player is set to the opposite of the saved values, so the asserts below can only
        // pass if the new browser read the settings; null leaves the saved shuffle untouched.
        player.setLoop(AudioWrapper.Loop.NONE);
        player.setShuffle(true);
        startBrowser(dir, null);
        assertEquals(AudioWrapper.Loop.MULTIPLE, player.getLoop());
        assertFalse(player.isShuffle());
    }

    @Test
    public void seekBarsAndTenSecondSkips() throws Exception {
        File dir = tmp.newFolder("music");
        // 8000 * 40 frames at 8000 Hz is a 40 s file.
        TestSupport.wav(new File(dir, "long.wav"), 8000, 1, 8000 * 40, 440);
        OpenFileActivity activity = startBrowser(dir, false);
        AudioWrapper player = AudioWrapper.getInstance();
        playButton(activity, 0).performClick();
        TestSupport.waitFor(() -> player.getCurrentTime() > 0);

        // Progress is per mille: 500 of 1000 is half of 40 s, 20000 ms, within 300 ms.
        drag(activity.findViewById(R.id.sbPlayerProgress), 500);
        assertEquals(20000, player.getCurrentTime(), 300);
        assertEquals("00:20", text(activity, R.id.tvPlayerCurTime));
        // 250 per mille of 40 s is 10000 ms.
        drag(activity.findViewById(R.id.sbPlayerBigProgress), 250);
        assertEquals(10000, player.getCurrentTime(), 300);
        assertEquals("00:10", text(activity, R.id.tvPlayerBigCurrentTime));

        // Forward adds 10 s, taking 10 s to 20 s; two rewinds of 10 s each bring it back to 0.
        activity.findViewById(R.id.ibnPlayerBigForward).performClick();
        assertEquals(20000, player.getCurrentTime(), 300);
        activity.findViewById(R.id.ibnPlayerBigRewind).performClick();
        activity.findViewById(R.id.ibnPlayerBigRewind).performClick();
        assertEquals(0, player.getCurrentTime(), 300);

        // The position goes on in real time, and the bar follows it.
        until(() -> text(activity, R.id.tvPlayerCurTime).equals("00:01"));
        assertTrue(((SeekBar) activity.findViewById(R.id.sbPlayerProgress)).getProgress() > 0);
    }

    @Test
    public void trackInfoCoverAndBlurredBackground() throws Exception {
        File dir = tmp.newFolder("music");
        File tagged = TestSupport.wav(new File(dir, "a.wav"), 8000, 1, 8000, 440);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x40 cover, red on the left half and blue on the right, encoded as PNG.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, x < 20 ? 0xff0000 : 0x0000ff);
        ImageIO.write(image, "png", png);
        // The title, artist, album and cover are written into a.wav itself; b.wav stays without
        // tags.
        assertTrue(new NativeMetadata().setMetadata(tagged, new Metadata("The Artist", "The Title", "The Album", null, null, 0, 0, png.toByteArray())));
        TestSupport.wav(new File(dir, "b.wav"), 8000, 1, 8000, 440);
        OpenFileActivity activity = startBrowser(dir, false);

        playButton(activity, 0).performClick();
        // The loop waits, with the looper running, until the tagged title replaces whatever the
        // bar showed first.
        until(() -> text(activity, R.id.tvPlayerSongName).equals("The Title"));
        assertEquals("The Artist", text(activity, R.id.tvPlayerArtist));
        assertEquals("The Title", text(activity, R.id.pl_big_songtitle));
        assertEquals("The Album", text(activity, R.id.pl_big_albumname));
        assertEquals("The Artist", text(activity, R.id.pl_big_artistname));
        assertEquals("a.wav", text(activity, R.id.pl_big_filename));
        // 8000 Hz * 16 bit * 1 channel is 128000 bit/s, shown as 128 kbps.
        assertEquals("WAV | 8 kHz | 16 bit | Mono | 128 kbps", text(activity, R.id.pl_big_description));
        assertEquals("1 / 2", text(activity, R.id.tvPlayerBigPlayPos));
        ImageView blur = activity.findViewById(R.id.pl_big_albumcover_blur);
        // A file with a cover shows a blurred copy of it behind the big panel.
        assertEquals(View.VISIBLE, blur.getVisibility());
        assertNotNull(blur.getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.pl_big_albumcover)).getDrawable());

        // A file without tags shows its name, no artist and no blurred cover.
        activity.findViewById(R.id.ibnPlayerNext).performClick();
        assertEquals("b.wav", text(activity, R.id.tvPlayerSongName));
        assertEquals("", text(activity, R.id.pl_big_artistname));
        assertEquals(View.INVISIBLE, blur.getVisibility());
    }

    @Test
    public void swipeUpOpensPanelAndMenuShowsPlaying() throws Exception {
        File dir = tmp.newFolder("music");
        // The playing file sits in the subfolder Live, so returning to it from the parent folder
        // needs the menu.
        TestSupport.wav(new File(dir, "Live/x.wav"), 8000, 1, 80000, 440);
        TestSupport.wav(new File(dir, "top.wav"), 8000, 1, 8000, 440);
        OpenFileActivity activity = startBrowser(new File(dir, "Live"), false);
        playButton(activity, 0).performClick();
        idle(100);

        // A fling upwards on the bar.
        View bar = activity.findViewById(R.id.playFragment);
        // Every event of the gesture shares the down time t; the finger moves from y 300 to 0
        // within 40 ms.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 150, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 0, 0));
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        slide(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        // The first Back only collapses the open panel.
        activity.onBackPressed();
        slide(panel, SlidingUpPanelLayout.PanelState.COLLAPSED);

        // Up to the parent folder, then back to the playing file from the menu.
        activity.onBackPressed();
        RecyclerView list = activity.findViewById(R.id.openfileList);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Show-playing goes back to Live, whose single row is x.wav.
        shadowOf(activity).clickMenuItem(R.id.menu_show_playing);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(TestSupport.rows(list).get(0).startsWith("x.wav"));
    }

    /** Starts the launcher on dir, as BrowserJobsTest does, with shuffle set (null: as saved), and waits for the rows. */
    private OpenFileActivity startBrowser(File dir, Boolean shuffle) throws Exception {
        TestSupport.device(dir);
        BrowserJobsTest.setHome(dir);
        // Written with commit so the value is stored before the activity reads it in setup.
        if (shuffle != null)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("play_shuffle_enabled", shuffle).commit();
        // Browsers that other test classes left open would still hear the player: this screen is the only one.
        ReflectionHelpers.<List<?>>getField(AudioWrapper.getInstance(), "mAudioWrapperListeners").clear();
        // setup takes the activity through create, start and resume, as a launch does.
        browser = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        OpenFileActivity activity = browser.get();
        RecyclerView list = activity.findViewById(R.id.openfileList);
        // Every entry of the folder, files and subfolders alike, is expected as a row.
        int files = dir.list().length;
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == files);
        idle(100);
        return activity;
    }

    private static View playButton(OpenFileActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.openfileList);
        // The play button is looked up inside the row's own view holder, so it belongs to that
        // row.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.openfile_play_button);
    }

    private static void assertPlaying(OpenFileActivity activity, File dir, String name, String position) {
        AudioWrapper player = AudioWrapper.getInstance();
        assertEquals(new File(dir, name).getAbsolutePath(), player.getFileName());
        assertTrue(player.isPlaying() && !player.isPaused());
        assertEquals(name, text(activity, R.id.tvPlayerSongName));
        assertEquals(position, text(activity, R.id.tvPlayerBigPlayPos));
    }

    /** Lets the panel slide until it reaches the state; nothing draws here, so the frames' scroll step is run by hand. */
    private static void slide(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) throws Exception {
        until(() -> {
            panel.computeScroll();
            return panel.getPanelState() == state;
        });
    }

    /** The user's drag of a seek bar to a per-mille position. */
    private static void drag(SeekBar bar, int progress) {
        // The listener is called directly, in the order a touch would produce: start tracking,
        // change with fromUser true, stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // The bar's own progress is set first, so getProgress agrees with what the listener is
        // told.
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the condition while the main looper runs with its clock (at most 20 s). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Wall-clock limit, so a condition that never comes true fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each failed check lets 10 ms of looper clock and of real time pass before the next
            // one.
            idle(10);
        }
    }

    /** Runs the main looper for at least ms of its clock and of real time, so delayed posts and frames run as on a device. */
    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Both limits must be met: for ms = 100 there are at least 10 rounds, and more if real
        // time falls behind the looper's clock.
        for (long clock = 0; clock < ms || System.currentTimeMillis() < end; clock += 10) {
            // The paused looper's clock moves only by idleFor; the sleep lets playback outside the
            // main looper move on in real time as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
