/*
 * Tests the sound recorder screen the way a user drives it: through its buttons, menus, dialogs
 * and settings screen, while the Microphone class stands in for the device and feeds a 440 Hz sine
 * at real-time pace. The tests share a temporary folder that becomes App.curDir, the list of
 * recorder controllers that tearDown pauses and stops, and a RecorderService controller that
 * serve() creates, feeds each started-service intent to, and destroys once it stops itself.
 * Recording runs on a real thread, so the helpers wait by sleeping and advancing the main looper
 * in step with the wall clock. click waits out the debounce time, record chains record, stop and
 * waitClosed, and assertTake decodes a take with the app's SoundFile to check its rate, channels
 * and length.
 */
package com.ixvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvovio.recorder.RecordPermissionsDialog;
import com.ixvovio.recorder.Recorder;
import com.ixvovio.recorder.RecorderService;
import com.ixvovio.recorder.SoundRecorder;
import com.ixvovio.recorder.SoundRecorderPreferenceActivity;
import com.ixvovio.recorder.audio_analyse.InstrumentPanel;
import com.ixvovio.sounds.SoundFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecorderJobsTest {
    /**
     * Frequency of the sine that Microphone produces; recordWav and analysePanelFollowsMonoTake
     * check for it.
     */
    private static final double HZ = 440;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until serve() sees a start intent; it is set back to null once the service stops
     * itself, so the next intent builds a fresh service.
     */
    private ServiceController<RecorderService> service;
    /**
     * Incremented before each startCommand, so every command the service receives has a new id.
     */
    private int startId;
    /**
     * Every recorder built by start(), kept so tearDown can pause and stop each one.
     */
    private final List<ActivityController<SoundRecorder>> opened = new ArrayList<>();
    private File dir;
    /** Peak of the signal the microphone gives from its next start on. */
    private volatile double level = 8000;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("rec");
        TestSupport.device(dir);
        // The recorder's current folder; tearDown sets it back to null so one test's folder does
        // not reach the next.
        App.curDir = dir.getAbsolutePath();
        // Each new AudioRecord gets its own Microphone, built with the level at that moment, so a
        // change to level only affects recordings started after it.
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record, level));
    }

    /** The pages leave the event bus, as they do when the recorder goes; the browser's folder is forgotten. */
    @After
    public void tearDown() {
        for (ActivityController<SoundRecorder> controller : opened) controller.pause().stop();
        App.curDir = null;
    }

    /** A mono WAV take at the default 8000 Hz holds the microphone's signal, sample for sample. */
    @Test
    public void recordWav() throws Exception {
        // record waits 500 ms and then the 1600 ms debounce before stop, which gives about 2.1 s
        // of audio, comfortably above the 1.5 s required.
        short[] samples = assertTake(record(open(), 500), 8000, 1, 1.5);
        // The first second must match the sine exactly, so the take starts at the microphone's
        // frame 0 and no sample is lost or altered; the cast truncates the same way Microphone's
        // does.
        for (int i = 0; i < 8000; i++) assertEquals((short) (8000 * Math.sin(2 * Math.PI * HZ * i / 8000)), samples[i]);
    }

    /** The format and type toggles and the rate dialog give a stereo MP3 take at the rate picked. */
    @Test
    public void recordMp3StereoAtPickedRate() throws Exception {
        SoundRecorder recorder = open();
        // One click on each toggle moves format and channels away from the defaults; the awaited
        // label text below confirms they read MP3 and Stereo.
        click(recorder, R.id.changeFormatButton);
        click(recorder, R.id.changeTypeButton);
        click(recorder, R.id.changeFrequencyButton);
        // Picks the 22050 radio button in the rate dialog and then closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_22050).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // The labels can update after the click's idle, so the test waits for all three to agree.
        await(() -> "MP3 Stereo 22050".equals(text(recorder, R.id.changeFormatButton) + " "
                + text(recorder, R.id.changeTypeButton) + " " + text(recorder, R.id.changeFrequencyButton)));
        File take = record(recorder, 500);
        assertTrue(take.getName(), take.getName().endsWith(".mp3"));
        short[] samples = assertTake(take, 22050, 2, 1.5);
        int left = 0, right = 0;
        // Samples are interleaved left, right; a stereo take has an even count, so i + 1 stays in
        // range.
        for (int i = 0; i < samples.length; i += 2) {
            left = Math.max(left, Math.abs(samples[i]));
            right = Math.max(right, Math.abs(samples[i + 1]));
        }
        // Microphone writes the sine to the left channel and half of it (s >> 1) to the right, so
        // the peaks are about 8000 and 4000; the 10% margin allows for MP3's lossy coding.
        assertEquals(8000, left, 800);
        assertEquals(4000, right, 400);
    }

    /** The record button pauses (state 4 from the "is_paused" broadcast) and resumes into the same file. */
    @Test
    public void pauseAndResumeMakeOneTake() throws Exception {
        SoundRecorder recorder = open();
        Recorder rec = Recorder.getInstance(app);
        click(recorder, R.id.recordButton);
        // State 1 is recording.
        await(() -> rec.state() == 1);
        pause(1000);
        click(recorder, R.id.recordButton);
        // State 4 is paused.
        await(() -> rec.state() == 4);
        assertEquals(app.getString(R.string.record_your_message_pause), recorder.getTitle().toString());
        // Resuming builds a new AudioRecord, so the second part of the take comes from a
        // Microphone with peak 16000.
        level = 16000;
        click(recorder, R.id.recordButton);
        await(() -> rec.state() == 1);
        pause(1000);
        click(recorder, R.id.stopButton);
        await(() -> rec.state() == 0);
        waitClosed(rec.sampleFile());
        // Each segment lasts about 1000 ms plus the 1600 ms click debounce, roughly 5 s in total,
        // so 2.5 s is a safe minimum.
        short[] samples = assertTake(rec.sampleFile(), 8000, 1, 2.5);
        // The first 0.5 s (4000 samples) peaks at 8000 and the last 0.5 s at 16000. Both segments
        // are therefore in one file, in order.
        assertEquals(8000, peak(samples, 0, 4000), 10);
        assertEquals(16000, peak(samples, samples.length - 4000, samples.length), 10);
    }

    /** While recording the timer counts and the VU meter lights its bars; stop ends the take. */
    @Test
    public void timerAndMeterMoveUntilStop() throws Exception {
        level = 2000; // 8 x mean |level| = 10186, 10186 * 11 / 32768 = 3: bars 0 to 3 lit
        SoundRecorder recorder = open();
        Recorder rec = Recorder.getInstance(app);
        LinearLayout meter = recorder.findViewById(R.id.vumeter_layout_top);
        click(recorder, R.id.recordButton);
        // Waits for the timer to show two seconds elapsed.
        await(() -> "00:00:02".equals(text(recorder, R.id.timerView)));
        // Four lit bars matches the computation on the level line above.
        await(() -> litBars(meter) == 4);
        click(recorder, R.id.stopButton);
        await(() -> rec.state() == 0);
        assertEquals(app.getString(R.string.message_recorded), recorder.getTitle().toString());
        // The meter is hidden once recording stops.
        assertEquals(View.GONE, meter.getVisibility());
        assertTrue(recorder.findViewById(R.id.playButton).isEnabled());
        // The timer reached 2 s and the stop click then waits another 1600 ms, so the take is at
        // least 3 s long.
        assertTrue(rec.sampleLength() >= 3);
        waitClosed(rec.sampleFile());
    }

    /** Play runs the take back (state 2) and the progress bar follows it to the end. */
    @Test
    public void playBackWithProgress() throws Exception {
        SoundRecorder recorder = open();
        Recorder rec = Recorder.getInstance(app);
        File take = record(recorder, 500);
        // 8000 Hz 16-bit mono is 16000 bytes a second after the 44-byte header; for example, 40044
        // bytes gives 2500 ms.
        int ms = (int) ((take.length() - 44) * 1000 / 16000);
        // ShadowMediaPlayer needs media info registered for a path before it can play it; this
        // registers the take's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        click(recorder, R.id.playButton);
        // State 2 is playing.
        assertEquals(2, rec.state());
        ProgressBar bar = recorder.findViewById(R.id.stateProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Advances the main looper past the first one-second tick; the bar then shows 100 /
        // sampleLength in integer division, for example 50 for a 2 s take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(100 / rec.sampleLength(), bar.getProgress());
        // Advancing by the whole duration lets the player complete, which returns the recorder to
        // idle (0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        assertEquals(0, rec.state());
        assertTrue(take.exists());

        // played again, Pause shows and holds it
        click(recorder, R.id.playButton);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.pauseButton).getVisibility());
        click(recorder, R.id.pauseButton);
        // State 3 is paused playback.
        assertEquals(3, rec.state());
    }

    /** From the program's start (browser Record menu, editor, recorder): the take goes to the editor under the
     * typed name; kept on leaving the editor, the browser lists it. */
    @Test
    public void editOpensTakeThenBrowserListsIt() throws Exception {
        BrowserJobsTest.setHome(dir);
        OpenFileActivity browser = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The browser's Record menu starts the editor, and the editor's setup starts the recorder
        // in turn, as open() also relies on.
        shadowOf(browser).clickMenuItem(R.id.menu_record);
        Intent toEditor = shadowOf(browser).getNextStartedActivity();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, toEditor).setup().get();
        Intent toRecorder = shadowOf(editor).getNextStartedActivity();
        SoundRecorder recorder = start(toRecorder);
        record(recorder, 500);
        ((EditText) recorder.findViewById(R.id.text_file_name_main)).setText("memo");
        click(recorder, R.id.btnEdit);
        assertTrue(recorder.isFinishing());
        // Robolectric does not route activity results by itself, so the recorder's result is
        // handed to the editor here.
        shadowOf(editor).receiveResult(toRecorder, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        await(() -> editor.getSoundFile() != null && editor.getSoundFile().getDrawData() != null);
        assertEquals(new File(dir, "memo.wav").getAbsolutePath(), editor.getSoundFile().getOriginalFile().getAbsolutePath());
        // 12000 frames is 1.5 s at 8000 Hz.
        assertTrue(editor.getSoundFile().getFileFrames() >= 12000);
        editor.onBackPressed();
        // The positive button on the editor's leaving prompt keeps the take.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        // The editor's result goes back to the browser, which should then list the new file.
        shadowOf(browser).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        RecyclerView list = browser.findViewById(R.id.openfileList);
        await(() -> TestSupport.rows(list).toString().contains("memo.wav | WAV | 8 kHz"));
    }

    /** Save keeps the take under the typed name; a name taken asks first and then replaces that file. */
    @Test
    public void saveUnderTypedNameAndOverwrite() throws Exception {
        File memo = new File(dir, "memo.wav");
        // The first pass saves a 500 ms take under the free name memo. The second pass records a
        // longer take, hits the existing name and confirms the overwrite.
        for (int i = 0; i < 2; i++) {
            SoundRecorder recorder = open();
            File take = record(recorder, 500 + 2000 * i);
            ((EditText) recorder.findViewById(R.id.text_file_name_main)).setText("memo");
            click(recorder, R.id.btnSave);
            if (i == 1) {
                // The existing memo.wav stops the save at a prompt, so the recorder stays open.
                assertTrue(memo.exists() && !recorder.isFinishing());
                press(DialogInterface.BUTTON_POSITIVE);
            }
            assertTrue(recorder.isFinishing());
            // Saving moves the take: the working file is gone and memo.wav exists.
            assertTrue(!take.exists() && memo.exists());
        }
        // Only the second take (about 2.5 s plus 1.6 s of debounce) is longer than 3.5 s, which
        // proves the file was replaced rather than kept.
        assertTake(memo, 8000, 1, 3.5);
        assertEquals(1, dir.list().length);
    }

    /** Back with a take asks to keep it: OK keeps it under the typed name, Cancel deletes it. */
    @Test
    public void backKeepsOrDeletesTheTake() throws Exception {
        // OK first, which keeps the take as kept.wav; then Cancel, which deletes the second take,
        // so no name clash arises.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            SoundRecorder recorder = open();
            File take = record(recorder, 500);
            ((EditText) recorder.findViewById(R.id.text_file_name_main)).setText("kept");
            recorder.onBackPressed();
            // The keep prompt may appear after the back press, so the test waits until it is
            // shown.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            press(button);
            assertTrue(recorder.isFinishing());
            assertTrue(!take.exists());
        }
        // Only the take kept by OK remains.
        assertEquals("[kept.wav]", Arrays.toString(dir.list()));
    }

    /** On the analyse page a mono take feeds the panel, in blocks of the size and decimation the preferences give. */
    @Test
    public void analysePanelFollowsMonoTake() throws Exception {
        // The preferences are written before the recorder opens, so it reads these block and
        // decimation values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("blockSize", "512").putString("decimateRate", "4").commit();
        SoundRecorder recorder = open();
        Recorder rec = Recorder.getInstance(app);
        click(recorder, R.id.btnGoToAnalyse);
        await(() -> recorder.findViewById(R.id.recordButtonViz).isShown());
        FrameLayout panelLayout = recorder.findViewById(R.id.panelLayout);
        // The panel is the first child of the panel layout.
        InstrumentPanel panel = (InstrumentPanel) panelLayout.getChildAt(0);
        click(recorder, R.id.recordButtonViz);
        await(() -> rec.state() == 1);
        assertTrue(panelLayout.isShown() && panel.getVisibility() == View.VISIBLE);
        pause(1500);
        // mBlock is private, so it is read through reflection.
        float[] block = (float[]) field(panel, "mBlock");
        assertEquals(512, block.length);
        int crossings = 0;
        for (int i = 1; i < block.length; i++) if ((block[i - 1] < 0) != (block[i] < 0)) crossings++;
        // A 512-sample block decimated by 4 spans 2048 input samples, 0.256 s at 8000 Hz; two
        // crossings a period gives 2 × 440 × 0.256 ≈ 225.
        assertEquals(2 * HZ * 512 * 4 / 8000, crossings, 3); // 0.256 s of the sine
        click(recorder, R.id.stopButtonViz);
        await(() -> rec.state() == 0);
        assertEquals(View.GONE, panel.getVisibility());
        waitClosed(rec.sampleFile());
    }

    /** The settings screen sets format, rate, MP3 quality and speed, and the save folder through the picker. */
    @Test
    public void settingsScreenSetsTheNextTake() throws Exception {
        SoundRecorder recorder = open();
        shadowOf(recorder).clickMenuItem(R.id.menu_setting);
        // Builds the settings screen from the intent the menu item started.
        ActivityController<SoundRecorderPreferenceActivity> screen = Robolectric.buildActivity(SoundRecorderPreferenceActivity.class,
                shadowOf(recorder).getNextStartedActivity()).setup();
        choose(screen.get(), "pref_key_record_type", 1);
        choose(screen.get(), "rec_sample_rate", 3);
        choose(screen.get(), "rec_mp3_set_quality", 2);
        choose(screen.get(), "rec_mp3_speed", 1);
        // Toggles saving to the current folder, so that the custom folder chosen next is used.
        tap(screen.get(), "rec_save_to_current_dir");
        tap(screen.get(), "custom_folder_select");
        // The folder picker is started with the folderPicker extra set to true.
        Intent picker = shadowOf(screen.get()).getNextStartedActivity();
        assertTrue(picker.getBooleanExtra("folderPicker", false));
        File other = tmp.newFolder("other");
        TestSupport.device(other);
        // Returns the chosen folder to the screen as a file Uri, the way the picker's result
        // arrives.
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals(other.getAbsolutePath(), screen.get().findPreference("custom_folder_select").getSummary());
        // The values read back are WAV off (MP3), 16000 Hz, quality 2, speed 1 and the picked
        // folder.
        assertEquals("false 16000 2 1 " + other, SoundRecorderPreferenceActivity.getIsWav(app) + " " + SoundRecorderPreferenceActivity.getSampleRate(app)
                + " " + SoundRecorderPreferenceActivity.getMP3Quality(app) + " " + SoundRecorderPreferenceActivity.getMP3Speed(app)
                + " " + SoundRecorderPreferenceActivity.getSavePath(app));
        screen.get().finish();
        File take = record(recorder, 500);
        // The next take lands in the folder chosen on the settings screen.
        assertEquals(other, take.getParentFile());
        assertTake(take, 16000, 1, 1.5);
    }

    /** With the microphone refused, the record button asks for it and a refusal shows RecordPermissionsDialog. */
    @Test
    public void refusedMicrophoneShowsPermissionDialog() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SoundRecorder recorder = open();
        click(recorder, R.id.recordButton);
        // With the permission refused, pressing record does not start recording.
        assertEquals(0, Recorder.getInstance(app).state());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the refusal is delivered to the
        // recorder directly.
        recorder.onRequestPermissionsResult(110, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling lets the recorder show its dialog fragment.
        shadowOf(Looper.getMainLooper()).idle();
        RecordPermissionsDialog dialog = null;
        for (Fragment f : recorder.getSupportFragmentManager().getFragments())
            if (f instanceof RecordPermissionsDialog) dialog = (RecordPermissionsDialog) f;
        assertTrue(dialog.getDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system's app details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(recorder).getNextStartedActivity().getAction());
    }

    /** With the recorder out of sight the service watches the storage: 16 MB left is 1000 s of 8000 Hz 16-bit mono. */
    @Test
    public void lowStorageWarningFromService() throws Exception {
        SoundRecorder recorder = open();
        ActivityController<SoundRecorder> controller = opened.get(0);
        for (File f : new File[]{dir, Environment.getExternalStorageDirectory()})
            ShadowStatFs.registerStats(f, 3906, 3906, 3906);
        click(recorder, R.id.recordButton);
        await(() -> Recorder.getInstance(app).state() == 1);
        // Stopping the screen puts the recorder out of sight; serve() then runs any service start
        // this caused.
        controller.pause().stop();
        serve();
        String warning = app.getString(R.string.notification_warning, 17);
        // The warning arrives as the service's foreground notification, so the test waits until
        // its text matches.
        await(() -> warning.equals(shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText()));
        controller.start().resume();
        click(recorder, R.id.stopButton);
        await(() -> Recorder.getInstance(app).state() == 0);
        waitClosed(Recorder.getInstance(app).sampleFile());
    }

    /** The recorder as the editor starts it for its "record" data. */
    private SoundRecorder open() {
        // An editor opened with the data "record" starts the recorder during setup; that started
        // intent is used to build the recorder.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).setData(Uri.parse("record"))).setup().get();
        return start(shadowOf(editor).getNextStartedActivity());
    }

    private SoundRecorder start(Intent intent) {
        // setup() runs create, start and resume; the controller is kept so tearDown can stop it.
        ActivityController<SoundRecorder> controller = Robolectric.buildActivity(SoundRecorder.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static String text(SoundRecorder recorder, int id) {
        return ((TextView) recorder.findViewById(id)).getText().toString();
    }

    private static int litBars(LinearLayout meter) {
        int lit = 0;
        for (int i = 0; i < meter.getChildCount(); i++)
            if (((ColorDrawable) meter.getChildAt(i).getBackground()).getColor() != Color.DKGRAY) lit++;
        return lit;
    }

    private static int peak(short[] samples, int from, int to) {
        int peak = 0;
        for (int i = from; i < to; i++) peak = Math.max(peak, Math.abs(samples[i]));
        return peak;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not its superclasses.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Taps a preference of the settings screen as a user does. */
    private static void tap(SoundRecorderPreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) list.performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list preference and picks the entry at index in its dialog. */
    private static void choose(SoundRecorderPreferenceActivity screen, String key, int index) {
        tap(screen, key);
        // Picks the entry in the list dialog that the tap opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button as a user does, after the recorder's debounce time (1500 ms after record or stop, else 300). */
    private void click(SoundRecorder recorder, int id) {
        // Waits 100 ms more than the debounce time: 1600 ms around record and stop, 400 ms
        // otherwise.
        pause(id == R.id.recordButton || id == R.id.stopButton || id == R.id.recordButtonViz || id == R.id.stopButtonViz ? 1600 : 400);
        View button = recorder.findViewById(id);
        // Fails with the id when the button is disabled, since a click on it would do nothing.
        assertTrue("enabled " + id, button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs any service start the click caused, so the recorder's work actually happens.
        serve();
    }

    /** Presses a button of the dialog shown last. */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records for ms milliseconds and the debounce time; returns the closed take. */
    private File record(SoundRecorder recorder, int ms) {
        Recorder rec = Recorder.getInstance(app);
        click(recorder, R.id.recordButton);
        await(() -> rec.state() == 1);
        pause(ms);
        click(recorder, R.id.stopButton);
        await(() -> rec.state() == 0);
        File take = rec.sampleFile();
        waitClosed(take);
        return take;
    }

    /** Runs the recorder service on each intent the app started it with, as the system does. */
    private void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is created on the first intent and reused for later ones while it keeps
            // running.
            if (service == null) service = Robolectric.buildService(RecorderService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed, matching what the system does; the next
            // intent then creates a new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Waits until the condition holds (at most 20 s), the main looper running in step with the clock, as on a device. */
    private static void await(BooleanSupplier condition) {
        // The timeout is checked against last, so the loop ends within about 10 ms after 20 s.
        long end = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis();
        // Idling first lets pending main-thread work run before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (last > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            // Advances the main looper by exactly the real time elapsed, so delayed tasks such as
            // the timer ticks fire on the same clock as the recording thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Built on await, so the main looper keeps running while the test waits.
        await(() -> System.currentTimeMillis() >= end);
    }

    /** Waits until the recording thread has written its last bytes (no growth for a second). */
    private static void waitClosed(File take) {
        // last holds the last length seen and the time it changed; the -1 makes the first reading
        // count as a change.
        long[] last = {-1, System.currentTimeMillis()};
        await(() -> {
            if (take.length() != last[0]) {
                last[0] = take.length();
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 1000;
        });
    }

    /** The take, read with the app's own decoders, has the rate and channels and at least seconds of the microphone's sine. */
    private static short[] assertTake(File take, int rate, int channels, double seconds) throws Exception {
        SoundFile sound = SoundFile.create(take.getAbsolutePath(), take.getParent(), f -> true, null);
        assertEquals(rate, sound.getSampleRate());
        assertEquals(channels, sound.getChannels());
        short[] samples = TestSupport.samples(sound);
        // Frames are samples divided by channels; for example, 1.5 s at 8000 Hz needs at least
        // 12000.
        assertTrue("frames " + samples.length / channels, samples.length / channels >= seconds * rate);
        return samples;
    }

    /** The device's microphone: a sine on the left, half of it on the right, delivered at the recording's pace. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private final int channels;
        private final double peak;
        /**
         * The time of creation, which paces the delivered frames against real time.
         */
        private final long start = System.nanoTime();
        /**
         * Counts frames across calls, so the sine continues without a jump from one read to the
         * next.
         */
        private long frame;

        Microphone(AudioRecord record, double peak) {
            this.rate = record.getSampleRate();
            this.channels = record.getChannelCount();
            this.peak = peak;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Fills whole frames only; each frame takes 2 bytes for each channel.
            for (int i = offset; i + 2 * channels <= offset + size; i += 2 * channels, frame++) {
                short s = (short) (peak * Math.sin(2 * Math.PI * HZ * frame / rate));
                for (int c = 0; c < channels; c++) {
                    // Channel c gets the sample shifted right by c, so the left channel carries
                    // the full sine and the right carries half of it.
                    short v = (short) (s >> c);
                    // Writes little-endian 16-bit PCM: low byte first, then high byte.
                    data[i + 2 * c] = (byte) v;
                    data[i + 2 * c + 1] = (byte) (v >> 8);
                }
            }
            // The milliseconds until frame should be due; sleeping that long holds reads to real
            // time, which the timer and pause checks depend on.
            long wait = (start + frame * 1_000_000_000L / rate - System.nanoTime()) / 1_000_000;
            try {
                if (wait > 0) Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than swallowing the interrupt.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }
}
