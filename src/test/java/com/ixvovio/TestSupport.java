package com.ixvovio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvovio.sounds.SoundFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the device gives the app (storage and record permission, free space), test files, and waiting for background work. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Grants the permissions and registers free space for every folder the app writes to, as a device has them. */
    public static void device(File... folders) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        List<File> all = new ArrayList<>();
        for (File f : folders) all.add(f);
        all.add(app.getCacheDir());
        all.add(app.getExternalCacheDir());
        all.add(android.os.Environment.getExternalStorageDirectory());
        for (File f : all) {
            // getExternalCacheDir can return null when external storage is unavailable, so such
            // entries are skipped rather than dereferenced.
            if (f == null) continue;
            f.mkdirs();
            // Registers 1 << 20 blocks in total, with 1 << 19 free and 1 << 19 available. The
            // figures go under both the File and its absolute path string, so a lookup by either
            // form finds them.
            ShadowStatFs.registerStats(f, 1 << 20, 1 << 19, 1 << 19);
            ShadowStatFs.registerStats(f.getAbsolutePath(), 1 << 20, 1 << 19, 1 << 19);
        }
    }

    /** Idles the main looper until the condition holds, letting background tasks run (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is checked only after the condition. A condition that holds on a pass
        // returns even when time has run out, and the AssertionError comes only after one more
        // idle and check past the deadline.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Idling runs work posted to the main thread, such as results handed back by
                // background tasks; the sleep gives worker threads time between checks.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens a file in the editor as the browser does (data file://path) and waits until it is loaded. */
    public static EditActivity openEditor(File file) {
        device(file.getParentFile());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .setData(Uri.parse("file://" + file.getAbsolutePath()));
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // The first wait ends when loading has produced a SoundFile or the activity has given up
        // and is finishing. The second then waits for that SoundFile's draw data; with no
        // SoundFile it passes at once.
        waitFor(() -> activity.getSoundFile() != null || activity.isFinishing());
        waitFor(() -> activity.getSoundFile() == null || activity.getSoundFile().getDrawData() != null);
        // A final idle runs any UI updates posted after the draw data appeared, before the test
        // inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The 16-bit samples a SoundFile holds now (all channels, interleaved), read through its block list. */
    public static short[] samples(SoundFile soundFile) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the raw bytes of each block are kept, numread long; the float view and the other
        // arguments are ignored, and the listener returns true for every block.
        soundFile.setReadFloatBlockListener((raw, floats, numread, framesRead, numFrames, bytewidth, channels, rate) -> {
            bytes.write(raw, 0, numread);
            return true;
        });
        soundFile.ReadFileFloatBlocks(soundFile.getBlocks());
        byte[] b = bytes.toByteArray();
        short[] samples = new short[b.length / 2];
        // The low byte is masked to 0..255 and the high byte is sign-extended, so bytes 0x00, 0x80
        // give -32768. A trailing odd byte is dropped by the division above.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        return samples;
    }

    /** Writes a 16-bit PCM WAV of a sine (amplitude 0.5) at the given rate and channel count. */
    public static File wav(File file, int rate, int channels, int frames, double hz) throws IOException {
        short[] samples = new short[frames * channels];
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++)
                samples[i * channels + c] = (short) (16383 * Math.sin(2 * Math.PI * hz * i / rate));
        return wav(file, rate, channels, samples);
    }

    /**
     * Writes a 44-byte header: the RIFF size is 36 plus the data bytes, then a 16-byte format
     * chunk with format 1 (PCM), byte rate rate*channels*2, block align channels*2 and 16 bits per
     * sample. Stereo at 44100 Hz gives byte rate 176400 and block align 4.
     */
    public static File wav(File file, int rate, int channels, short[] samples) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int data = samples.length * 2;
        out.write("RIFF".getBytes());
        le(out, 36 + data, 4);
        out.write("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, channels, 2);
        le(out, rate, 4);
        le(out, rate * channels * 2, 4);
        le(out, channels * 2, 2);
        le(out, 16, 2);
        out.write("data".getBytes());
        le(out, data, 4);
        // le keeps the low 16 bits of the sign-extended short, so -1 writes ff ff.
        for (short s : samples) le(out, s, 2);
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
        return file;
    }

    /**
     * Writes the lowest `bytes` bytes of v, least significant first; for example v = 0x12345678
     * with 4 bytes writes 78 56 34 12.
     */
    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }

    /** The text of each row a RecyclerView's adapter shows, the visible TextViews of a row joined by " | ". */
    @SuppressWarnings("unchecked")
    public static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so rows that are off screen
            // are included and nothing depends on layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            texts(holder.itemView, texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with all its children. A TextView subclass
        // such as a Button also counts, and empty text adds nothing, so a row may be an empty
        // string.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
