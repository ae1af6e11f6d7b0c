/*
 * Tests the editor's saving: Save As to each codec and its options, the checks Save As makes,
 * saving a selection, plain Save, resampling to a rate a format accepts, and metadata tags. Each
 * test builds a tone WAV with TestSupport.wav, opens it in the editor, and drives the dialogs
 * through the static helpers saveAsDialog, codec, mp3 and ok. ok treats the disappearance of the
 * "SaveDialog" fragment as the end of a save. assertTone then decodes the output with the app's
 * SoundFile and counts zero crossings of channel 0 to confirm the 441 Hz tone at amplitude 0.5
 * survived.
 */
package com.ixvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import com.ixvovio.openfile.recyclerview.FileAdapter;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.SeekbarWithIntervals;
import com.ixvovio.ui.SeekbarWithMinMaxText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Save As to each format and option, into a folder picked through the picker; each file decodes to the tone. */
    @Test
    public void saveAsEachFormat() throws Exception {
        File out = tmp.newFolder("out");
        // A one-second 44100 Hz stereo tone, as the assertTone call below checks.
        EditActivity activity = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "in/tone.wav"), 44100, 2, 44100, 441));
        TestSupport.device(out);
        // codec, name, the option (MP3 mode, FLAC level, Vorbis quality, AAC quality), MP3 quality position (modes 2 and 3: the kbps)
        Object[][] saves = {{"wav", "w", 0, 0}, {"mp3", "m0", 0, 2}, {"mp3", "m1", 1, 4}, {"mp3", "m2", 2, 11}, {"mp3", "m3", 3, 3},
                {"flac", "f", 8, 0}, {"ogg", "o", 3, 0}, {"aac", "a", 200, 0}};
        for (Object[] save : saves) {
            // ok closes the dialog, so each save opens a new one.
            View dialog = saveAsDialog(activity, activity.SAVE_AS);
            dialog.findViewById(R.id.btnSaveChangeFolder).performClick();
            // Change folder starts the file browser for a result.
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(OpenFileActivity.class.getName(), picker.getComponent().getClassName());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + out)));
            // The chosen folder is shown with a trailing slash.
            assertEquals(out + "/", ((TextView) dialog.findViewById(R.id.tvSavePath)).getText().toString());
            View options = codec(dialog, (String) save[0]);
            int option = (Integer) save[2];
            if (save[0].equals("mp3"))
                mp3(options, option, (Integer) save[3]);
            else if (save[0].equals("flac"))
                ((Spinner) options.findViewById(R.id.spExportFlac_Level)).setSelection(option);
            else if (save[0].equals("ogg"))
                ((SeekbarWithIntervals) options.findViewById(R.id.sbExportVorbis_Quality)).setProgress(option);
            else if (save[0].equals("aac"))
                ((SeekbarWithMinMaxText) options.findViewById(R.id.sbExportAac_Quality)).setDoubleValue(option);
            File file = new File(out, save[1] + "." + save[0]);
            ok(activity, dialog, (String) save[1]);
            // After Save As, the editor works on the saved file.
            assertEquals(file.getPath(), activity.getSoundFile().getOriginalFile().getPath());
            assertTone(activity, file, 2, 44100, 44100);
            // The m3 row is CBR at quality position 3, which gives 32 kbit/s.
            if (save[1].equals("m3"))
                assertEquals(32, new NativeMetadata().getMetadata(file).getBitrate());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preferences keep the options last used per codec; for example, MP3 mode 3 comes from
        // the final mp3 row.
        assertEquals(3, prefs.getInt("ExportMP3Mode", -1));
        assertEquals(8, prefs.getInt("ExportFlacLevel", -1));
        assertEquals(3, prefs.getInt("ExportVorbisQuality", -1));
        assertEquals(200, prefs.getInt("ExportAacQuality", -1));
    }

    /** Save As's rules: the name filter, the overwrite prompt, the encoder's channel limit and the space check. */
    @Test
    public void saveAsChecks() throws Exception {
        // 8000 frames of 3 channels at 8000 Hz. The existing file has 10 mono frames: 44 header
        // bytes plus 20 data bytes, the 64 bytes checked below.
        File src = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 8000, 3, 8000, 441);
        File existing = TestSupport.wav(new File(tmp.getRoot(), "tone2.wav"), 8000, 1, 10, 441);
        EditActivity activity = TestSupport.openEditor(src);
        View dialog = saveAsDialog(activity, activity.SAVE_AS);
        // The suggested name differs from the source file's name.
        assertEquals("tone-1", ((EditText) dialog.findViewById(R.id.etExportMP3_OutputFile)).getText().toString());
        EditText name = dialog.findViewById(R.id.etExportMP3_OutputFile);
        name.setText("tone");
        // The filter drops '?', so the name becomes tone2 and clashes with the existing file.
        name.append("?");
        name.append("2");
        assertEquals("tone2", name.getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Overwrite " + existing + "?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves the existing file untouched at 64 bytes.
        assertEquals(64, existing.length());
        dialog.findViewById(R.id.button_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SaveDialog") == null);
        assertTone(activity, existing, 3, 8000, 8000);

        dialog = saveAsDialog(activity, activity.SAVE_AS);
        codec(dialog, "mp3");
        dialog.findViewById(R.id.button_ok).performClick();
        // MP3 is refused for 3-channel audio with this message.
        assertEquals("The audio has 3 channels, but this encoder supports at most 2.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Registers no free blocks for the folder, so any save there fails the space check.
        ShadowStatFs.registerStats(tmp.getRoot(), 100, 0, 0);
        codec(dialog, "flac");
        dialog.findViewById(R.id.button_ok).performClick();
        // FLAC's output size can only be estimated, and the message says so; WAV's size is exact,
        // so its message does not.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("(estimated)"));
        codec(dialog, "wav");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("Not enough space", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String wavMessage = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(wavMessage, wavMessage.startsWith("Available: ") && !wavMessage.contains("(estimated)"));
        // No file was written under the suggested name.
        assertFalse(new File(tmp.getRoot(), "tone-1.wav").exists());
    }

    /** Save selection as writes only the selected frames of the enabled channels, and reports how many it saved. */
    @Test
    public void saveSelectionAs() throws Exception {
        // A ramp: left sample i is i and right is -i, so each saved value shows its frame and
        // channel.
        short[] samples = new short[2 * 8000];
        for (int i = 0; i < 8000; i++) {
            samples[2 * i] = (short) i;
            samples[2 * i + 1] = (short) -i;
        }
        File src = TestSupport.wav(new File(tmp.getRoot(), "ramp.wav"), 8000, 2, samples);
        EditActivity activity = TestSupport.openEditor(src);
        // Selecting 250 to 750 ms covers frames 2000 to 6000 at 8000 Hz.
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
        // Save selection as leaves the editor on the source file.
        assertEquals(src, activity.getSoundFile().getOriginalFile());
        SoundFile part = SoundFile.create(new File(tmp.getRoot(), "part.wav").getPath(), activity.getTempDir(), null, null);
        assertEquals(1, part.getChannels());
        short[] saved = TestSupport.samples(part);
        // The first saved value is the right channel at frame 2000, about -2000, and about 4000
        // frames (0.5 s) are saved.
        assertTrue(saved[0] + " " + saved.length, Math.abs(saved[0] + 2000) < 50 && Math.abs(saved.length - 4000) < 100);
        // The values fall by exactly one per frame, so the ramp is unbroken.
        for (int i = 1; i < saved.length; i++) assertEquals(saved[0] - i, saved[i]);

        final int[] reported = {0};
        ExportFragment wav = ExportFactory.createExportFromFile("frames.wav").create(activity);
        wav.setSaveEndedListener((error, completed, file, selection, frames) -> reported[0] = frames);
        // Exports frames 1000 to 3000 directly, without a dialog; the listener should report 3000
        // - 1000 = 2000.
        wav.execute(activity, activity.getSoundFile(), new File(tmp.getRoot(), "frames.wav"), 1000, 3000, true);
        TestSupport.waitFor(() -> reported[0] != 0);
        assertEquals(2000, reported[0]);
    }

    /** Save overwrites the original in its own format with the settings last saved, from the menu and from Back's prompt. */
    @Test
    public void save() throws Exception {
        // 88200 frames is 2 s at 44100 Hz.
        File wav = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 2, 88200, 441);
        EditActivity activity = TestSupport.openEditor(wav);
        // a list update sent from outside the app ends no save
        activity.sendBroadcast(new Intent("loadlist"));
        shadowOf(Looper.getMainLooper()).idle();
        // Removing 1000 ms takes 44100 frames away, leaving the 44100 that assertTone expects.
        deleteFirst(activity, 1000);
        shadowOf(activity).clickMenuItem(activity.SAVE);
        TestSupport.waitFor(() -> !activity.getSoundFile().isChanged());
        assertTone(activity, wav, 2, 44100, 44100);

        // Save As to AAC under the same name, so later Saves go to tone.aac in that format.
        View dialog = saveAsDialog(activity, activity.SAVE_AS);
        ((SeekbarWithMinMaxText) codec(dialog, "aac").findViewById(R.id.sbExportAac_Quality)).setDoubleValue(100);
        ok(activity, dialog, "tone");
        File aac = new File(tmp.getRoot(), "tone.aac");
        // Removing 500 ms leaves 22050 frames.
        deleteFirst(activity, 500);
        shadowOf(activity).clickMenuItem(activity.SAVE);
        TestSupport.waitFor(() -> !activity.getSoundFile().isChanged());
        assertTone(activity, aac, 2, 44100, 22050);
        assertTrue(aac.length() + "", aac.length() > 6000); // quality 100: 128 kbit/s

        dialog = saveAsDialog(activity, activity.SAVE_AS);
        // CBR at quality position 3, which gives 32 kbit/s, as checked at the end.
        mp3(codec(dialog, "mp3"), 3, 3);
        ok(activity, dialog, "tone");
        File mp3 = new File(tmp.getRoot(), "tone.mp3");
        // Removing 250 ms leaves 11025 frames.
        deleteFirst(activity, 250);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertFalse(activity.getSoundFile().isChanged());
        assertTone(activity, mp3, 2, 44100, 11025);
        assertEquals(32, new NativeMetadata().getMetadata(mp3).getBitrate());
    }

    /** A rate the format does not take: the resample dialog offers the format's rates, the sound is resampled, then saved. */
    @Test
    public void resampleOnSave() throws Exception {
        // 96000 Hz mono, 48000 frames (0.5 s); MP3 does not take this rate.
        EditActivity activity = TestSupport.openEditor(TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 96000, 1, 48000, 441));
        View dialog = saveAsDialog(activity, activity.SAVE_AS);
        codec(dialog, "mp3");
        // OK opens the resample dialog, tagged "MyDialog", instead of saving.
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
        DialogFragment resample = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MyDialog");
        Spinner rates = resample.getDialog().findViewById(R.id.spResampeNewSampleRate);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < rates.getCount(); i++) offered.add(rates.getItemAtPosition(i));
        assertEquals("[8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000]", offered.toString());
        // Position 4 in the offered list is 22050.
        rates.setSelection(4);
        ((AlertDialog) resample.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until resampling has finished and the new drawing data is ready.
        TestSupport.waitFor(() -> activity.getSoundFile().getSampleRate() == 22050 && activity.getSoundFile().getDrawData() != null);
        ok(activity, dialog, "tone");
        // 0.5 s at 22050 Hz is 11025 frames.
        assertTone(activity, new File(tmp.getRoot(), "tone.mp3"), 1, 22050, 11025);
    }

    /** Tags edited in the metadata dialog (undo and redo restore them) go into the next save of each tagged format; the browser shows them. */
    @Test
    public void tags() throws Exception {
        File dir = tmp.newFolder("music");
        EditActivity activity = TestSupport.openEditor(TestSupport.wav(new File(dir, "tone.wav"), 44100, 2, 44100, 441));
        String[] tags = {"Ann", "Song", "Disc", "3", "2001", "Lo-fi", "a note"};
        // A new WAV shows empty fields; Cancel leaves them that way.
        assertEquals("[, , , , , , ]", Arrays.toString(metadataDialog(activity, null)));
        metadataDialog(activity, tags);
        // Undo restores the empty tags and redo brings the typed ones back, so tag changes are
        // undo steps.
        shadowOf(activity).clickMenuItem(activity.EDIT_UNDO);
        assertEquals("[, , , , , , ]", Arrays.toString(metadataDialog(activity, null)));
        shadowOf(activity).clickMenuItem(activity.EDIT_REDO);
        assertEquals(Arrays.toString(tags), Arrays.toString(metadataDialog(activity, null)));

        for (String codec : new String[]{"mp3", "flac", "ogg", "aac", "wav"}) {
            View dialog = saveAsDialog(activity, activity.SAVE_AS);
            codec(dialog, codec);
            ok(activity, dialog, "song");
            Metadata m = new NativeMetadata().getMetadata(new File(dir, "song." + codec));
            String read = m.getArtist() + "|" + m.getTitle() + "|" + m.getAlbum() + "|" + m.getTrack() + "|" + m.getYear() + "|" + m.getGenre() + "|" + m.getComment();
            // Read back, WAV shows empty text fields and 0 for track and year; each other format
            // keeps all seven tags.
            assertEquals(codec, codec.equals("wav") ? "|||0|0||" : "Ann|Song|Disc|3|2001|Lo-fi|a note", read);
        }
        // Reopening the MP3 shows the tags read from the file.
        EditActivity mp3 = TestSupport.openEditor(new File(dir, "song.mp3"));
        assertEquals(Arrays.toString(tags), Arrays.toString(metadataDialog(mp3, null)));

        // Turning this preference on makes the browser's rows show the artist and title.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_metadata_in_name", true).commit();
        BrowserJobsTest.setHome(dir);
        OpenFileActivity browser = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        RecyclerView list = browser.findViewById(R.id.openfileList);
        FileAdapter adapter = (FileAdapter) list.getAdapter();
        // Waits for the browser to list six entries with the third one loaded.
        TestSupport.waitFor(() -> adapter.getItemCount() == 6 && adapter.getList().get(2).isLoaded());
        String row = TestSupport.rows(list).get(2);
        assertTrue(row, row.startsWith("Ann -  | Song | MP3 | 44 kHz | 16 bit | Stereo | 00:01 | "));
    }

    /** Opens the metadata dialog from the File menu and returns its fields; with tags, types them and presses OK, else Cancel. */
    static String[] metadataDialog(EditActivity activity, String[] tags) {
        // The genre spinner and field mirror each other; a device's spinner, unlike Robolectric's default, reports only changes
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            shadowOf(activity).clickMenuItem(activity.METADATA);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            int[] ids = {R.id.etMetadata_Artist, R.id.etMetadata_Title, R.id.etMetadata_Album, R.id.etMetadata_Track, R.id.etMetadata_Year,
                    R.id.etMetadata_Genre, R.id.etMetadata_Comments};
            String[] shown = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                EditText field = dialog.findViewById(ids[i]);
                shown[i] = field.getText().toString();
                // The field is read before it is typed over, so the returned values are the ones
                // the dialog showed.
                if (tags != null) field.setText(tags[i]);
            }
            dialog.getButton(tags != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            return shown;
        } finally {
            // Cleared in finally, so other tests get Robolectric's default spinner behavior even
            // when this one fails.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /**
     * Selects the first ms milliseconds, deletes them, and waits until the frame count has
     * dropped.
     */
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
        // Advances the clock by 50 ms rather than only idling, so short delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens Save As (or Save selection as) from the File menu and returns the dialog's view once it is filled. */
    static View saveAsDialog(EditActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        // The Save As dialog is found by its fragment tag "SaveDialog"; this is the same tag ok
        // waits to see gone.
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
        // The extension label confirms the codec change reached the dialog.
        assertEquals("." + codec, ((TextView) dialog.findViewById(R.id.tvSaveExtention)).getText().toString());
        // This container holds the selected codec's options fragment.
        return dialog.findViewById(R.id.frgmCont);
    }

    /** Sets the MP3 options: mode (0 preset, 1 VBR, 2 ABR, 3 CBR) and the quality list's position. */
    static void mp3(View options, int mode, int quality) {
        ((Spinner) options.findViewById(R.id.spExportMP3_Mode)).setSelection(mode);
        // Idling between the two steps lets the mode fill its quality list before a position is
        // picked.
        idle();
        ((Spinner) options.findViewById(R.id.spExportMP3_Quality)).setSelection(quality);
    }

    /** Types the name, presses OK and waits until the save has ended. */
    static void ok(EditActivity activity, View dialog, String name) {
        ((EditText) dialog.findViewById(R.id.etExportMP3_OutputFile)).setText(name);
        dialog.findViewById(R.id.button_ok).performClick();
        // Save As removes the dialog once saving has ended, so its absence marks completion.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SaveDialog") == null);
    }

    /** Decodes a saved file through the app's decoders and checks its format and that it holds the 441 Hz tone. */
    static void assertTone(EditActivity activity, File file, int channels, int rate, int frames) throws Exception {
        SoundFile sound = SoundFile.create(file.getPath(), activity.getTempDir(), null, null);
        assertNotNull(file.getName(), sound);
        assertEquals(file.getName(), channels, sound.getChannels());
        assertEquals(file.getName(), rate, sound.getSampleRate());
        // Allows 3000 frames of difference for a codec's padding or trimming.
        assertTrue(file.getName() + " " + sound.getFileFrames(), Math.abs(sound.getFileFrames() - frames) < 3000);
        double[] c0 = channel(sound, 0);
        // 441 Hz, amplitude 0.5: two sign changes a period in the middle half
        int crossings = 0;
        double peak = 0;
        // Checks only the middle half, which skips the encoder's start and end. At 2 crossings a
        // period, that half should hold 441 × frames / rate crossings; for example, 441 for 44100
        // frames at 44100 Hz.
        for (int i = frames / 4; i < frames * 3 / 4; i++) {
            if ((c0[i] < 0) != (c0[i + 1] < 0)) crossings++;
            peak = Math.max(peak, Math.abs(c0[i]));
        }
        assertTrue(file.getName() + " " + crossings, Math.abs(crossings - 441.0 * frames / rate) <= 4);
        // The tone's amplitude is 0.5; the 0.08 margin allows for lossy coding.
        assertTrue(file.getName() + " " + peak, Math.abs(peak - 0.5) < 0.08);
    }

    /** One channel of a SoundFile, as -1..1, at any bit depth. */
    static double[] channel(SoundFile sound, int channel) throws Exception {
        final List<Double> out = new ArrayList<>();
        sound.setReadFloatBlockListener((raw, floats, numread, framesRead, numFrames, bytewidth, framebytes, block) -> {
            // framebytes is one whole frame; the loop stops before a partial frame at the end of a
            // block.
            for (int f = 0; f + framebytes <= numread; f += framebytes) {
                int at = f + channel * bytewidth;
                // The sample's top byte comes in as a signed Java byte, which sign-extends the
                // value.
                long v = raw[at + bytewidth - 1];
                // The lower bytes are added below it unsigned, in little-endian order.
                for (int b = bytewidth - 2; b >= 0; b--) v = (v << 8) | (raw[at + b] & 0xff);
                // Divides by 2 to the power of (bits - 1); for 16-bit samples that is 32768, which
                // gives -1..1.
                out.add(v / Math.pow(2, 8 * bytewidth - 1));
            }
            return true;
        });
        // Reading every block feeds the whole file through the listener above.
        sound.ReadFileFloatBlocks(sound.getBlocks());
        double[] d = new double[out.size()];
        for (int i = 0; i < d.length; i++) d[i] = out.get(i);
        return d;
    }
}
