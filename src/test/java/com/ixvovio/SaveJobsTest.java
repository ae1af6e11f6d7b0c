package com.ixvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.export.ExportFactory;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.NativeMetadata;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.SeekbarWithIntervals;
import com.ixvovio.ui.SeekbarWithMinMaxText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Save As to each format and option, into a folder picked through the picker; each file decodes to the tone. */
    @Test
    public void saveAsEachFormat() throws Exception {
        File out = tmp.newFolder("out");
        EditActivity activity = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "in/tone.wav"), 44100, 2, 44100, 441));
        TestSupport.device(out);
        // codec, option view id, option position, name, MP3 quality position (modes 2 and 3: index of the kbps)
        Object[][] saves = {{"wav", 0, 0, "w", 0}, {"mp3", R.id.spExportMP3_Mode, 0, "m0", 2}, {"mp3", R.id.spExportMP3_Mode, 1, "m1", 4},
                {"mp3", R.id.spExportMP3_Mode, 2, "m2", 11}, {"mp3", R.id.spExportMP3_Mode, 3, "m3", 3}, {"flac", R.id.spExportFlac_Level, 8, "f", 0},
                {"ogg", R.id.sbExportVorbis_Quality, 3, "o", 0}, {"aac", R.id.sbExportAac_Quality, 200, "a", 0}};
        for (Object[] save : saves) {
            View dialog = saveAsDialog(activity, activity.SAVE_AS);
            ((View) dialog.findViewById(R.id.btnSaveChangeFolder)).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(OpenFileActivity.class.getName(), picker.getComponent().getClassName());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + out)));
            assertEquals(out + "/", ((TextView) dialog.findViewById(R.id.tvSavePath)).getText().toString());
            View options = codec(dialog, (String) save[0]);
            int id = (Integer) save[1];
            if (id == R.id.spExportMP3_Mode) {
                ((Spinner) options.findViewById(id)).setSelection((Integer) save[2]);
                idle();
                ((Spinner) options.findViewById(R.id.spExportMP3_Quality)).setSelection((Integer) save[4]);
            } else if (id == R.id.spExportFlac_Level) {
                ((Spinner) options.findViewById(id)).setSelection((Integer) save[2]);
            } else if (id == R.id.sbExportVorbis_Quality) {
                ((SeekbarWithIntervals) options.findViewById(id)).setProgress((Integer) save[2]);
            } else if (id == R.id.sbExportAac_Quality) {
                ((SeekbarWithMinMaxText) options.findViewById(id)).setDoubleValue((Integer) save[2]);
            }
            File file = new File(out, save[3] + "." + save[0]);
            ok(activity, dialog, (String) save[3]);
            assertEquals(file.getPath(), activity.getSoundFile().getOriginalFile().getPath());
            assertTone(activity, file, 2, 44100, 44100);
            if (save[3].equals("m3"))
                assertEquals(32, new NativeMetadata().getMetadata(file).getBitrate());
        }
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(3, prefs.getInt("ExportMP3Mode", -1));
        assertEquals(8, prefs.getInt("ExportFlacLevel", -1));
        assertEquals(3, prefs.getInt("ExportVorbisQuality", -1));
        assertEquals(200, prefs.getInt("ExportAacQuality", -1));
    }

    /** Save As's rules: the name filter, the overwrite prompt, the encoder's channel limit and the space check. */
    @Test
    public void saveAsChecks() throws Exception {
        File src = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 8000, 3, 8000, 441);
        File existing = TestSupport.wav(new File(tmp.getRoot(), "tone2.wav"), 8000, 1, 10, 441);
        EditActivity activity = TestSupport.openEditor(src);
        View dialog = saveAsDialog(activity, activity.SAVE_AS);
        assertEquals("tone-1", ((EditText) dialog.findViewById(R.id.etExportMP3_OutputFile)).getText().toString());
        EditText name = dialog.findViewById(R.id.etExportMP3_OutputFile);
        name.setText("tone");
        name.append("?");
        name.append("2");
        assertEquals("tone2", name.getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Overwrite " + existing + "?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(64, existing.length());
        dialog.findViewById(R.id.button_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SaveDialog") == null);
        assertTone(activity, existing, 3, 8000, 8000);

        dialog = saveAsDialog(activity, activity.SAVE_AS);
        codec(dialog, "mp3");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("The audio has 3 channels, but this encoder supports at most 2.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowStatFs.registerStats(tmp.getRoot(), 100, 0, 0);
        codec(dialog, "flac");
        dialog.findViewById(R.id.button_ok).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("(estimated)"));
        codec(dialog, "wav");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("Not enough space", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String wavMessage = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(wavMessage, wavMessage.startsWith("Available: ") && !wavMessage.contains("(estimated)"));
        assertFalse(new File(tmp.getRoot(), "tone-1.wav").exists());
    }

    /** Save selection as writes only the selected frames of the enabled channels, and reports how many it saved. */
    @Test
    public void saveSelectionAs() throws Exception {
        short[] samples = new short[2 * 8000];
        for (int i = 0; i < 8000; i++) {
            samples[2 * i] = (short) i;
            samples[2 * i + 1] = (short) -i;
        }
        File src = TestSupport.wav(new File(tmp.getRoot(), "ramp.wav"), 8000, 2, samples);
        EditActivity activity = TestSupport.openEditor(src);
        activity.setStartFileTime(250);
        activity.setEndFileTime(750);
        activity.setShowSelection(true);
        shadowOf(activity).clickMenuItem(activity.CHANNELS);
        idle();
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) ((ViewGroup) channels.findViewById(R.id.Channels_llChannels)).getChildAt(0)).setChecked(false);
        channels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        View dialog = saveAsDialog(activity, activity.SAVE_SELECTION_AS);
        codec(dialog, "wav");
        ok(activity, dialog, "part");
        assertEquals(src, activity.getSoundFile().getOriginalFile());
        SoundFile part = SoundFile.create(new File(tmp.getRoot(), "part.wav").getPath(), activity.getTempDir(), null, null);
        assertEquals(1, part.getChannels());
        short[] saved = TestSupport.samples(part);
        assertTrue(saved[0] + " " + saved.length, Math.abs(saved[0] + 2000) < 50 && Math.abs(saved.length - 4000) < 100);
        for (int i = 1; i < saved.length; i++) assertEquals(saved[0] - i, saved[i]);

        final int[] reported = {0};
        ExportFragment wav = ExportFactory.createExportFromFile("frames.wav").create(activity);
        wav.setSaveEndedListener((error, completed, file, selection, frames) -> reported[0] = frames);
        wav.execute(activity, activity.getSoundFile(), new File(tmp.getRoot(), "frames.wav"), 1000, 3000, true);
        TestSupport.waitFor(() -> reported[0] != 0);
        assertEquals(2000, reported[0]);
    }

    /** Save overwrites the original in its own format with the settings last saved, from the menu and from Back's prompt. */
    @Test
    public void save() throws Exception {
        File wav = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 2, 88200, 441);
        EditActivity activity = TestSupport.openEditor(wav);
        deleteFirst(activity, 1000);
        shadowOf(activity).clickMenuItem(activity.SAVE);
        TestSupport.waitFor(() -> !activity.getSoundFile().isChanged());
        assertTone(activity, wav, 2, 44100, 44100);

        View dialog = saveAsDialog(activity, activity.SAVE_AS);
        ((SeekbarWithMinMaxText) codec(dialog, "aac").findViewById(R.id.sbExportAac_Quality)).setDoubleValue(100);
        ok(activity, dialog, "tone");
        File aac = new File(tmp.getRoot(), "tone.aac");
        deleteFirst(activity, 500);
        shadowOf(activity).clickMenuItem(activity.SAVE);
        TestSupport.waitFor(() -> !activity.getSoundFile().isChanged());
        assertTone(activity, aac, 2, 44100, 22050);
        assertTrue(aac.length() + "", aac.length() > 6000); // quality 100: 128 kbit/s

        dialog = saveAsDialog(activity, activity.SAVE_AS);
        View options = codec(dialog, "mp3");
        ((Spinner) options.findViewById(R.id.spExportMP3_Mode)).setSelection(3);
        idle();
        ((Spinner) options.findViewById(R.id.spExportMP3_Quality)).setSelection(3);
        ok(activity, dialog, "tone");
        File mp3 = new File(tmp.getRoot(), "tone.mp3");
        deleteFirst(activity, 250);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertFalse(activity.getSoundFile().isChanged());
        assertTone(activity, mp3, 2, 44100, 11025);
        assertEquals(32, new NativeMetadata().getMetadata(mp3).getBitrate());
    }

    static void deleteFirst(EditActivity activity, long ms) {
        int frames = activity.getSoundFile().getFileFrames();
        activity.setStartFileTime(0);
        activity.setEndFileTime(ms);
        activity.setShowSelection(true);
        shadowOf(activity).clickMenuItem(activity.EDIT_DELETE);
        TestSupport.waitFor(() -> activity.getSoundFile().getFileFrames() < frames);
        assertTrue(activity.getSoundFile().isChanged());
    }

    // ---------------------------------------------------------------------------------------------

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens Save As (or Save selection as) from the File menu and returns the dialog's view once it is filled. */
    static View saveAsDialog(EditActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SaveDialog");
        assertNotNull(dialog);
        return dialog.getView();
    }

    /** Picks a codec in the dialog's spinner and returns its options fragment's view. */
    static View codec(View dialog, String codec) {
        Spinner codecs = dialog.findViewById(R.id.spSaveAs_Codecs);
        for (int i = 0; i < codecs.getCount(); i++)
            if (codecs.getItemAtPosition(i).equals(codec))
                codecs.setSelection(i);
        idle();
        assertEquals("." + codec, ((TextView) dialog.findViewById(R.id.tvSaveExtention)).getText().toString());
        return dialog.findViewById(R.id.frgmCont);
    }

    /** Types the name, presses OK and waits until the save has ended. */
    static void ok(EditActivity activity, View dialog, String name) {
        ((EditText) dialog.findViewById(R.id.etExportMP3_OutputFile)).setText(name);
        dialog.findViewById(R.id.button_ok).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SaveDialog") == null);
    }

    /** Decodes a saved file through the app's decoders and checks its format and that it holds the 441 Hz tone. */
    static void assertTone(EditActivity activity, File file, int channels, int rate, int frames) throws Exception {
        SoundFile sound = SoundFile.create(file.getPath(), activity.getTempDir(), null, null);
        assertNotNull(file.getName(), sound);
        assertEquals(file.getName(), channels, sound.getChannels());
        assertEquals(file.getName(), rate, sound.getSampleRate());
        assertTrue(file.getName() + " " + sound.getFileFrames(), Math.abs(sound.getFileFrames() - frames) < 3000);
        double[] c0 = channel(sound, 0);
        // 441 Hz, amplitude 0.5: two sign changes a period in the middle half
        int crossings = 0;
        double peak = 0;
        for (int i = frames / 4; i < frames * 3 / 4; i++) {
            if ((c0[i] < 0) != (c0[i + 1] < 0)) crossings++;
            peak = Math.max(peak, Math.abs(c0[i]));
        }
        assertTrue(file.getName() + " " + crossings, Math.abs(crossings - 441.0 * frames / rate) <= 4);
        assertTrue(file.getName() + " " + peak, Math.abs(peak - 0.5) < 0.05);
    }

    /** One channel of a SoundFile, as -1..1, at any bit depth. */
    static double[] channel(SoundFile sound, int channel) throws Exception {
        final List<Double> out = new ArrayList<>();
        sound.setReadFloatBlockListener((raw, floats, numread, framesRead, numFrames, bytewidth, framebytes, block) -> {
            for (int f = 0; f + framebytes <= numread; f += framebytes) {
                int at = f + channel * bytewidth;
                long v = raw[at + bytewidth - 1];
                for (int b = bytewidth - 2; b >= 0; b--) v = (v << 8) | (raw[at + b] & 0xff);
                out.add(v / Math.pow(2, 8 * bytewidth - 1));
            }
            return true;
        });
        sound.ReadFileFloatBlocks(sound.getBlocks());
        double[] d = new double[out.size()];
        for (int i = 0; i < d.length; i++) d[i] = out.get(i);
        return d;
    }
}
