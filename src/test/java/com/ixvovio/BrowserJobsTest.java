package com.ixvovio;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ixvovio.openfile.recyclerview.FileAdapter;
import com.ixvovio.openfile.recyclerview.FileListEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts the launcher on a folder and lists it; the README's start command runs this with -Dstart.dir. */
    @Test
    public void start() throws Exception {
        String named = System.getProperty("start.dir");
        File dir = named != null ? new File(named) : tmp.newFolder("music");
        if (named == null) {
            new File(dir, "Live").mkdirs();
            TestSupport.wav(new File(dir, "Live/a.wav"), 8000, 1, 800, 440);
            TestSupport.wav(new File(dir, "tone.wav"), 44100, 2, 44100, 440);
        }
        TestSupport.device(dir);
        setHome(dir);
        OpenFileActivity activity = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final RecyclerView list = activity.findViewById(R.id.openfileList);
        final FileAdapter adapter = (FileAdapter) list.getAdapter();
        TestSupport.waitFor(() -> adapter.getItemCount() > 0 || dir.list().length == 0);
        TestSupport.waitFor(() -> {
            for (FileListEntry entry : adapter.getList())
                if (!entry.getFile().isDirectory() && !entry.isLoaded()) return false;
            return true;
        });
        List<String> rows = TestSupport.rows(list);
        System.out.println(dir.getAbsolutePath());
        for (String row : rows) System.out.println("  " + row);
        if (named == null) {
            assertTrue(rows.toString(), rows.get(0).startsWith("Live"));
            assertTrue(rows.toString(), rows.get(0).contains("0 folders, 1 files"));
            assertTrue(rows.toString(), rows.get(1).startsWith("tone.wav | WAV | 44 kHz | 16 bit | Stereo | 00:01"));
        }
    }

    static void setHome(File dir) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("homeDir", dir.getAbsolutePath()).putBoolean("saveDirOnExit", false).commit();
    }
}
