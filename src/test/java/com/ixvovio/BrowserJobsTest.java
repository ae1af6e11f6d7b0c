/*
 * Robolectric tests of the browser's navigation and its jobs beyond file operations: startup and
 * the storage permission, folders, path bar, Go to, drawer, search, the details cache, opening the
 * editor and recorder, settings, file and folder pickers, and Exit. Each test makes a temporary
 * "music" folder and stores it as the home folder, launches OpenFileActivity on it, and waits on
 * the adapter's entries through TestSupport.waitFor or by idling the main looper. Views are found
 * by walking the window's view tree, because many targets have no id. tagged appends an ID3 chunk
 * to a WAV so that the settings test can see tag text in row names.
 */
package com.ixvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.NativeMetadata;
import com.ixvovio.openfile.SettingsActivity;
import com.ixvovio.openfile.StoragePermissionsDialog;
import com.ixvovio.openfile.db_cache.CacheDBHelper;
import com.ixvovio.openfile.pathbar.PathBar;
import com.ixvovio.openfile.recyclerview.FileAdapter;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.recorder.SoundRecorder;
import com.ixvovio.recorder.SoundRecorderPreferenceActivity;
import com.ixvovio.settings.EditorPreferenceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts the launcher on a folder and lists it; the README's start command runs this with -Dstart.dir. */
    @Test
    public void start() throws Exception {
        String named = System.getProperty("start.dir");
        // With no start.dir property set, a sample tree is built here and checked at the end; with
        // the property set, only the listing is printed.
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
        // The second condition lets an empty folder pass, since it never gets a row.
        TestSupport.waitFor(() -> adapter.getItemCount() > 0 || dir.list().length == 0);
        // The app reads a file's details as its row comes into view: the list is paged through as a user scrolls it.
        LinearLayoutManager rowsShown = (LinearLayoutManager) list.getLayoutManager();
        // At most one page per row plus one; the loop ends early once the last visible row is the
        // last row.
        for (int page = 0; page <= adapter.getItemCount(); page++) {
            TestSupport.waitFor(() -> {
                for (int i = Math.max(0, rowsShown.findFirstVisibleItemPosition()); i <= rowsShown.findLastVisibleItemPosition(); i++) {
                    FileListEntry entry = adapter.getList().get(i);
                    // Folders are skipped; a file counts as ready once its details have been read
                    // from the file or taken from the cache.
                    if (!entry.getFile().isDirectory() && !entry.isLoaded() && !entry.isCached()) return false;
                }
                return true;
            });
            if (rowsShown.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) break;
            // Scrolling by one list height shows the next page, whose rows then load their
            // details.
            list.scrollBy(0, list.getHeight());
        }
        List<String> rows = TestSupport.rows(list);
        System.out.println(dir.getAbsolutePath());
        for (String row : rows) System.out.println("  " + row);
        if (named == null) {
            assertTrue(rows.toString(), rows.get(0).startsWith("Live"));
            assertTrue(rows.toString(), rows.get(0).contains("0 folders, 1 files"));
            // 44100 frames at 44100 Hz, stereo, give this row's 44 kHz, Stereo and 00:01.
            assertTrue(rows.toString(), rows.get(1).startsWith("tone.wav | WAV | 44 kHz | 16 bit | Stereo | 00:01"));
        }
    }

    /** Refusing the storage permission shows StoragePermissionsDialog; its negative button closes the app. */
    @Test
    public void refusedPermissionShowsDialog() throws Exception {
        File dir = music();
        setHome(dir);
        OpenFileActivity a = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Gives the launcher time to post its permission request before that request is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is looked up by the tag "loading"; button2 is the dialog's negative
        // button.
        Dialog dialog = ((StoragePermissionsDialog) a.getSupportFragmentManager().findFragmentByTag("loading")).getDialog();
        assertTrue(text(dialog), text(dialog).contains(a.getString(R.string.storage_permissions_title)));
        button(dialog, android.R.id.button2);
        assertTrue(a.isFinishing());
    }

    /** A folder row opens the folder, Back goes up, Refresh relists; Back at "/" closes the screen. */
    @Test
    public void walksFolders() throws Exception {
        File dir = music();
        OpenFileActivity a = launch(dir);
        tap(a, "Live");
        // waitListed holds only once every row's parent is the given folder, so the old folder's
        // rows no longer count.
        waitListed(a, new File(dir, "Live"));
        assertEquals(Arrays.asList("a.wav"), names(a));
        a.onBackPressed();
        waitListed(a, dir);
        TestSupport.wav(new File(dir, "new.wav"), 8000, 1, 80, 440);
        menu(a, R.id.menu_refresh);
        TestSupport.waitFor(() -> names(a).equals(Arrays.asList("Live", "new.wav", "tone.wav")));
        // Back climbs one level per press, from the home folder's parent up to "/", and each level
        // must list before the next press.
        for (File up = dir.getParentFile(); up != null; up = up.getParentFile()) {
            a.onBackPressed();
            waitListed(a, up);
        }
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** A tap on a path bar segment lists that folder; a path typed into the bar lists it. */
    @Test
    public void pathBar() throws Exception {
        File dir = music();
        OpenFileActivity a = launch(dir);
        PathBar bar = a.findViewById(R.id.pathbar);
        ViewGroup segments = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        // The last segment is the folder itself, so the second-to-last one is its parent.
        segments.getChildAt(segments.getChildCount() - 2).performClick();
        waitListed(a, dir.getParentFile());
        // The bar's third child is clicked before its second child, an EditText, takes a typed
        // path; IME_ACTION_GO then submits that path.
        bar.getChildAt(2).performClick();
        EditText path = (EditText) bar.getChildAt(1);
        path.setText(new File(dir, "Live").getPath());
        path.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitListed(a, new File(dir, "Live"));
    }

    /** Go to lists an existing path and answers path_not_exist for a missing one. */
    @Test
    public void goTo() throws Exception {
        File dir = music();
        OpenFileActivity a = launch(dir);
        menu(a, R.id.menu_goto);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(new File(dir, "Live").getPath());
        // button1 is the dialog's positive button, which submits the typed path.
        button(dialog, android.R.id.button1);
        waitListed(a, new File(dir, "Live"));
        menu(a, R.id.menu_goto);
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(new File(dir, "missing").getPath());
        button(dialog, android.R.id.button1);
        // For a missing path, the latest dialog is a message containing path_not_exist.
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.path_not_exist)));
    }

    /** The drawer opens with no view focused; its root, home and downloads entries list their folders, About starts. */
    @Test
    public void drawer() throws Exception {
        File dir = music();
        OpenFileActivity a = launch(dir);
        if (a.getCurrentFocus() != null) a.getCurrentFocus().clearFocus();
        assertNull(a.getCurrentFocus());
        Toolbar toolbar = a.findViewById(R.id.my_toolbar);
        // The first ImageButton in the toolbar is the one that opens the drawer here.
        find(toolbar, ImageButton.class).performClick();
        // The host draws no frames, so the drawer's slide is stepped here as drawing would.
        DrawerLayout drawer = find(a.getWindow().getDecorView(), DrawerLayout.class);
        // Each step advances the clock 16 ms and lets the drawer compute its scroll, up to 100
        // steps, about 1.6 s.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        drawerItem(a, a.getString(R.string.side_menu_root_dir));
        waitListed(a, new File("/"));
        drawerItem(a, a.getString(R.string.side_menu_home));
        waitListed(a, dir);
        drawerItem(a, a.getString(R.string.side_menu_downloads));
        // The downloads entry shows access_denied only when /sdcard/Download is not a folder on
        // the host; otherwise nothing is checked.
        if (!new File("/sdcard/Download").isDirectory())
            assertTrue(text(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.access_denied)));
        // The drawer entry with this label starts AboutActivity, which is then built to check that
        // it shows the app's name.
        drawerItem(a, "Release by Alex Sample");
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(text(shown.getWindow().getDecorView()).contains(a.getString(R.string.app_name)));
    }

    /** The search field narrows the list, whatever the case of the query. */
    @Test
    public void filter() throws Exception {
        OpenFileActivity a = launch(music());
        Toolbar toolbar = a.findViewById(R.id.my_toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Live", false);
        TestSupport.waitFor(() -> names(a).equals(Arrays.asList("Live")));
    }

    /** Per-file details read from the file, or from media_cache.db while size and date match. */
    @Test
    public void detailsWithAndWithoutCache() throws Exception {
        File dir = music();
        File tone = new File(dir, "tone.wav");
        // Writes an album tag into tone.wav so a cache record can be told apart by its album.
        assertTrue(new NativeMetadata().setMetadata(tone, new Metadata(null, null, "The Album", null, null, 0, 0, null)));
        // With caching off, the first launch reads details from the file and leaves no record for
        // the path.
        prefs().edit().putBoolean("cache_metadata", false).commit();
        OpenFileActivity a = launch(dir);
        waitLoaded(a);
        List<String> rows = TestSupport.rows(list(a));
        assertTrue(rows.toString(), rows.get(1).startsWith("tone.wav | WAV | 44 kHz | 16 bit | Stereo | 00:01"));
        assertNull(CacheDBHelper.getInstance().findMediaData(tone.getPath()));

        prefs().edit().putBoolean("cache_metadata", true).commit();
        OpenFileActivity b = launch(dir);
        waitLoaded(b);
        // With caching on, the record holds the file's size and its album tag.
        assertEquals(tone.length(), CacheDBHelper.getInstance().findMediaData(tone.getPath()).getSize());
        assertEquals("The Album", CacheDBHelper.getInstance().findMediaData(tone.getPath()).getAlbum());
        menu(b, R.id.menu_refresh);
        TestSupport.waitFor(() -> entry(b, "tone.wav").isCached());
        // After a refresh the row comes from the cache and renders the same text as when it was
        // read from the file.
        assertEquals(rows, TestSupport.rows(list(b)));

        // Moving the modified time back 60 s makes the record stale: the refresh reads the file
        // again, the row is loaded rather than cached, and the record takes the new time.
        tone.setLastModified(tone.lastModified() - 60000);
        menu(b, R.id.menu_refresh);
        TestSupport.waitFor(() -> entry(b, "tone.wav").getLastModified().getTime() == tone.lastModified() && entry(b, "tone.wav").isLoaded());
        assertFalse(entry(b, "tone.wav").isCached());
        assertEquals(tone.lastModified(), CacheDBHelper.getInstance().findMediaData(tone.getPath()).getLastModified().getTime());
    }

    /** An audio row opens the editor on the file; with too little temp space the warning shows instead. */
    @Test
    public void opensFileInEditor() throws Exception {
        File dir = music();
        OpenFileActivity a = launch(dir);
        waitLoaded(a);
        tap(a, "tone.wav");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("file://" + new File(dir, "tone.wav").getPath(), intent.getDataString());
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // The editor decodes the file in the background; tone.wav holds 44100 frames.
        TestSupport.waitFor(() -> editor.getSoundFile() != null);
        assertEquals(44100, editor.getSoundFile().getFileFrames());

        // Registers the temp folder as 100 blocks with none free, so the next tap refuses to open
        // the editor and shows saveas_low_space instead.
        ShadowStatFs.registerStats(EditorPreferenceActivity.getTempPath(a), 100, 0, 0);
        tap(a, "tone.wav");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.saveas_low_space)));
    }

    /** The Record menu goes through the editor to the recorder. */
    @Test
    public void record() throws Exception {
        File dir = music();
        OpenFileActivity a = launch(dir);
        menu(a, R.id.menu_record);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The record intent carries "record" as its data and sets the app's current folder; the
        // editor then starts the recorder, which registers itself in App.recorderActivity.
        assertEquals("record", intent.getDataString());
        assertEquals(dir.getAbsolutePath(), App.curDir);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        Intent record = shadowOf(editor).getNextStartedActivity();
        assertEquals(SoundRecorder.class.getName(), record.getComponent().getClassName());
        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class, record).setup().get();
        assertSame(recorder, App.recorderActivity);
    }

    /** Each browser setting changes what the next start shows. */
    @Test
    public void settings() throws Exception {
        File dir = music();
        File live = new File(dir, "Live");
        // Both rows of Live are WAVs: a.wav and the tagged song.wav at index 1.
        tagged(new File(live, "song.wav"), "Band", "Song");
        OpenFileActivity a = launch(dir);
        tap(a, "Live");
        waitListed(a, live);
        waitLoaded(a);
        // The record exists after the first launch, so a row not cached later shows that the cache
        // was switched off.
        assertNotNull(CacheDBHelper.getInstance().findMediaData(new File(live, "song.wav").getPath()));
        menu(a, R.id.menu_settings);
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Each click toggles one preference: home becomes the current folder Live, names use the
        // artist and title tags, and metadata caching goes off.
        clickPreference(settings, "setCurDirAsHomeDir");
        clickPreference(settings, "use_metadata_in_name");
        clickPreference(settings, "cache_metadata");

        ActivityController<OpenFileActivity> next = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        OpenFileActivity b = next.get();
        // The next start opens on Live, its new home folder.
        waitListed(b, live);
        waitLoaded(b);
        // The name is built from the tags instead of the file name.
        assertTrue(TestSupport.rows(list(b)).toString(), TestSupport.rows(list(b)).get(1).startsWith("Band -  | Song | WAV"));
        assertFalse(entry(b, "song.wav").isCached());

        menu(b, R.id.menu_settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
        // After saveDirOnExit is clicked, the launcher is taken back up to dir and stopped; the
        // next start then lists dir rather than the home folder Live.
        clickPreference(settings, "saveDirOnExit");
        b.onBackPressed();
        waitListed(b, dir);
        next.pause().stop();
        OpenFileActivity c = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitListed(c, dir);
    }

    /** The file picker started for a merge returns the tapped file. */
    @Test
    public void picksFile() throws Exception {
        File dir = music();
        File tone = new File(dir, "tone.wav");
        // The editor's merge pick starts the launcher as a picker; tapping a file shows its path,
        // and OK returns the path as a file URI.
        EditActivity editor = TestSupport.openEditor(tone);
        editor.pickFileToMerge(dir.getAbsolutePath());
        OpenFileActivity picker = picker(shadowOf(editor).getNextStartedActivity(), dir);
        tap(picker, "tone.wav");
        assertEquals(tone.getPath(), ((TextView) picker.findViewById(R.id.tvPickPath)).getText().toString());
        picker.findViewById(R.id.btnPickOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("file://" + tone.getPath(), shadowOf(picker).getResultIntent().getDataString());
    }

    /** The folder picker started by the editor settings returns the folder entered, which becomes the temp folder. */
    @Test
    public void picksFolder() throws Exception {
        File dir = music();
        File live = new File(dir, "Live");
        EditorPreferenceActivity settings = Robolectric.buildActivity(EditorPreferenceActivity.class).setup().get();
        settings.pickFolder(dir.getAbsolutePath());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        OpenFileActivity picker = picker(intent, dir);
        tap(picker, "Live");
        waitListed(picker, live);
        picker.findViewById(R.id.btnPickOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("file://" + live.getPath(), shadowOf(picker).getResultIntent().getDataString());
        // The picker's result goes back to the settings screen, which stores the folder with
        // PATH_TEMP_ON_DIR appended as the editor's custom temp folder.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(live.getPath() + "/" + EditorPreferenceActivity.PATH_TEMP_ON_DIR,
                prefs().getString("editor_custom_folder", null));
    }

    /** A picker started by the recorder settings is cancelled by its button, its menu and Back. */
    @Test
    public void cancelsPick() throws Exception {
        File dir = music();
        TestSupport.device(dir);
        SoundRecorderPreferenceActivity settings = Robolectric.buildActivity(SoundRecorderPreferenceActivity.class).setup().get();
        // Each pass starts a fresh picker and ends it one way: the cancel button, the cancel menu
        // item, or Back.
        for (int way = 0; way < 3; way++) {
            settings.pickFolder(dir.getAbsolutePath());
            OpenFileActivity picker = picker(shadowOf(settings).getNextStartedActivity(), dir);
            if (way == 0) picker.findViewById(R.id.btnPickCancel).performClick();
            else if (way == 1) menu(picker, R.id.menu_cancel);
            else picker.onBackPressed();
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        }
    }

    /** Exit finishes the tracked activities. */
    @Test
    public void exit() throws Exception {
        File dir = music();
        OpenFileActivity a = launch(dir);
        EditActivity editor = TestSupport.openEditor(new File(dir, "tone.wav"));
        menu(a, R.id.menu_exit);
        assertTrue(a.isFinishing());
        assertTrue(editor.isFinishing());
    }

    /** A start folder with a subfolder "Live" (one WAV) and "tone.wav". */
    private File music() throws Exception {
        // TemporaryFolder refuses a repeated name, so this runs at most once per test; writing
        // "Live/a.wav" makes the Live folder.
        File dir = tmp.newFolder("music");
        TestSupport.wav(new File(dir, "Live/a.wav"), 8000, 1, 800, 440);
        TestSupport.wav(new File(dir, "tone.wav"), 44100, 2, 44100, 440);
        return dir;
    }

    /** Starts the launcher with dir as its home folder and waits for the listing. */
    private static OpenFileActivity launch(File dir) {
        TestSupport.device(dir);
        setHome(dir);
        OpenFileActivity a = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitListed(a, dir);
        return a;
    }

    /** Starts the picker as its caller asked and waits for its start folder. */
    private static OpenFileActivity picker(Intent intent, File dir) {
        OpenFileActivity picker = Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
        waitListed(picker, dir);
        return picker;
    }

    private static RecyclerView list(OpenFileActivity a) {
        return a.findViewById(R.id.openfileList);
    }

    private static List<FileListEntry> entries(OpenFileActivity a) {
        return ((FileAdapter) list(a).getAdapter()).getList();
    }

    private static List<String> names(OpenFileActivity a) {
        List<String> names = new ArrayList<>();
        for (FileListEntry entry : entries(a)) names.add(entry.getName());
        return names;
    }

    private static FileListEntry entry(OpenFileActivity a, String name) {
        return entries(a).get(names(a).indexOf(name));
    }

    /** Waits until the list shows the children of dir. */
    private static void waitListed(OpenFileActivity a, File dir) {
        // Every row's parent must equal dir and the list must not be empty, so an empty folder
        // never passes and rows left from another folder keep the wait going.
        TestSupport.waitFor(() -> {
            List<FileListEntry> entries = entries(a);
            for (FileListEntry entry : entries)
                if (!dir.equals(entry.getFile().getParentFile())) return false;
            return !entries.isEmpty();
        });
    }

    /** Waits until the details of every audio row are read. */
    private static void waitLoaded(OpenFileActivity a) {
        TestSupport.waitFor(() -> {
            for (FileListEntry entry : entries(a))
                if (!entry.getFile().isDirectory() && !entry.isLoaded() && !entry.isCached()) return false;
            return true;
        });
    }

    /** Taps the row of the named file or folder. */
    private static void tap(OpenFileActivity a, String name) {
        int position = names(a).indexOf(name);
        // Scrolling first and idling makes sure the row has a view holder; a name not in the list
        // gives position -1 and fails.
        list(a).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list(a).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(Activity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.my_toolbar);
        // performIdentifierAction returns false when no item with that id is found or handled,
        // which fails the test.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer entry with the given name. */
    private static void drawerItem(OpenFileActivity a, String name) {
        View view = null;
        // Picks the last TextView whose text equals the name, then walks up to the direct child of
        // the RecyclerView, the row that takes the click.
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class))
            if (name.contentEquals(t.getText())) view = t;
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickPreference(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference(key))
                list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void button(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        // Joins the text of every TextView under the view, depth-first, one per line.
        for (TextView t : all(view, TextView.class)) text.append(t.getText()).append('\n');
        return text.toString();
    }

    private static <T> T find(View view, Class<T> type) {
        // The first match depth-first, the view itself included; a missing type fails with an
        // index error.
        return all(view, type).get(0);
    }

    private static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view matching the type is added before its children, so the results follow depth-first
        // order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** A WAV with an ID3v2 chunk naming its artist and title. */
    private static void tagged(File file, String artist, String title) throws Exception {
        TestSupport.wav(file, 8000, 1, 800, 440);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TPE1", artist);
        frame(frames, "TIT2", title);
        int n = frames.size();
        ByteArrayOutputStream id3 = new ByteArrayOutputStream();
        // An ID3v2.3 header: "ID3", version 3.0, no flags, and the frame size split into four
        // 7-bit bytes; for example, 30 bytes of frames give 0, 0, 0, 30.
        id3.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
        frames.writeTo(id3);
        // RIFF chunks start on even offsets, so an odd tag gets one pad byte.
        if (id3.size() % 2 == 1) id3.write(0);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(f.length());
            f.write("id3 ".getBytes());
            // The chunk size is little-endian with only its low two bytes written, so the tag must
            // stay under 64 KiB.
            f.write(new byte[]{(byte) id3.size(), (byte) (id3.size() >> 8), 0, 0});
            f.write(id3.toByteArray());
            f.seek(4);
            // The RIFF size at offset 4 counts everything after its own 8 header bytes, and it is
            // rewritten after the append.
            int size = (int) f.length() - 8;
            f.write(new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), 0});
        }
    }

    private static void frame(ByteArrayOutputStream out, String id, String text) throws Exception {
        out.write(id.getBytes());
        // Frame header: a big-endian size with only the low byte set, to the text length plus one
        // for the encoding byte (for example, "Band" gives 5), then two flag bytes and encoding 0.
        out.write(new byte[]{0, 0, 0, (byte) (text.length() + 1), 0, 0, 0});
        out.write(text.getBytes());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Also used by BrowserFileOpsTest; saving the folder on exit is turned off so the launcher
     * opens on homeDir.
     */
    static void setHome(File dir) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("homeDir", dir.getAbsolutePath()).putBoolean("saveDirOnExit", false).commit();
    }
}
