/*
 * Robolectric tests that drive the file browser the way a user would: each test builds a fresh
 * temporary folder, launches OpenFileActivity on it, then long-presses and taps rows, picks
 * action-mode or toolbar items and confirms dialogs. The checks look at the adapter's entries, the
 * files on disk and the shared player. All waiting goes through settle, which runs the main looper
 * in bounded batches, because a showing player keeps posting frames and the looper never goes
 * idle. tearDown resets the shared player and the removable-card field so they do not carry over
 * into the next test.
 */
package com.ixvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixvovio.openfile.StorageHelper;
import com.ixvovio.openfile.recyclerview.FileAdapter;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.openfile.services.CopyService;
import com.ixvovio.player.AudioWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The browser's file operations, from the launcher and its action mode over the checked rows. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFileOpsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OpenFileActivity activity;

    /**
     * Stops the shared player and clears the card field set by setExternalSd, so no track keeps
     * playing and no card is assumed in the next test.
     */
    @After
    public void tearDown() throws Exception {
        AudioWrapper.getInstance().stop();
        setExternalSd(null);
    }

    @Test
    public void selectRows() throws Exception {
        // A name ending in "/" makes a folder, so "sub/" lists as the folder "sub" next to the two
        // WAV rows.
        File dir = folder("a.wav", "b.wav", "sub/");
        launch(dir);
        longPress("a.wav");
        // A long press starts the action mode with the pressed row checked; its title counts the
        // checked rows.
        assertEquals("1 selected", activity.mCurrentActionMode.getTitle());
        assertTrue(actionItem(R.string.menu_rename).isVisible());
        tap("b.wav");
        assertEquals("2 selected", activity.mCurrentActionMode.getTitle());
        assertFalse("rename needs one row", actionItem(R.string.menu_rename).isVisible());
        // With a and b checked, select all adds sub for 3; the three taps below uncheck them one
        // by one, and the last uncheck ends the action mode.
        action(R.string.menu_select_all);
        assertEquals("3 selected", activity.mCurrentActionMode.getTitle());
        for (FileListEntry entry : adapter().getList()) assertTrue(entry.isChecked());
        tap("a.wav");
        tap("b.wav");
        tap("sub");
        assertEquals(null, activity.mCurrentActionMode);
        for (FileListEntry entry : adapter().getList()) assertFalse(entry.isChecked());
    }

    @Test
    public void copyAndPaste() throws Exception {
        File dir = folder("a.wav", "dst/a.wav");
        // Rewrites the top-level a.wav with 800 frames while dst/a.wav keeps the short default, so
        // the two sizes differ and show which file each name holds.
        TestSupport.wav(new File(dir, "a.wav"), 8000, 1, 800, 440);
        long taken = new File(dir, "dst/a.wav").length();
        launch(dir);
        longPress("a.wav");
        action(R.string.menu_copy);
        assertEquals(null, activity.mCurrentActionMode);
        tap("dst");
        waitListed("a.wav");
        // In dst, the paste item offered after the copy; ok() confirms the question dialog.
        menu(R.id.menu_paste);
        ok(); // "Paste a.wav here?"
        // The paste only starts CopyService, and Robolectric runs no started service by itself, so
        // the test waits for the start intent and then builds and runs the service with it by
        // hand.
        settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(CopyService.class, intent).create().startCommand(0, 1);
        waitListed("a(2).wav", "a.wav");
        // The name a.wav is taken in dst, so the copy lands as a(2).wav with the source's size,
        // and the existing dst/a.wav keeps its own size.
        assertEquals(new File(dir, "a.wav").length(), new File(dir, "dst/a(2).wav").length());
        assertEquals(taken, new File(dir, "dst/a.wav").length());
        assertTrue(new File(dir, "a.wav").exists());
        assertFalse("paste is offered once", menuItem(R.id.menu_paste).isVisible());
    }

    @Test
    public void cutAndPaste() throws Exception {
        // No CopyService is run here: the test only waits for dst's listing to show a.wav, then
        // checks the file left its old place.
        File dir = folder("a.wav", "dst/");
        launch(dir);
        longPress("a.wav");
        action(R.string.menu_cut);
        tap("dst");
        menu(R.id.menu_paste);
        ok();
        waitListed("a.wav");
        assertTrue(new File(dir, "dst/a.wav").exists());
        assertFalse(new File(dir, "a.wav").exists());
    }

    /** A copy leaves a paused track alone; a move of that track stops it first. */
    @Test
    public void pasteStopsThePausedTrackOnlyForAMove() throws Exception {
        File dir = folder("dst/");
        // 80000 frames at 8000 Hz give a 10 s track, which is long enough to still be paused while
        // the rest of the test runs.
        TestSupport.wav(new File(dir, "a.wav"), 8000, 1, 80000, 440);
        launch(dir);
        // Folders are listed first, so a.wav is the row at index 1, which the play check below
        // reads.
        waitListed("dst", "a.wav");
        row("a.wav").findViewById(R.id.openfile_play_button).performClick();
        // While the player shows, its frames keep the main looper busy: let it run for bounded spans.
        settle(() -> AudioWrapper.getInstance().isPlaying() && adapter().getList().get(1).isPlaying());
        // Waits until the adapter's play-state update has been laid out, so the second click
        // reaches the row's current view and pauses the track.
        settle(() -> !((RecyclerView) activity.findViewById(R.id.openfileList)).hasPendingAdapterUpdates());
        row("a.wav").findViewById(R.id.openfile_play_button).performClick();
        assertTrue(AudioWrapper.getInstance().isPaused());

        longPress("a.wav");
        action(R.string.menu_copy);
        tap("dst");
        menu(R.id.menu_paste);
        ok();
        // For the copy, the service start intent is taken here without running it; the paused
        // track is still paused afterwards.
        settle(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
        assertTrue(AudioWrapper.getInstance().isPaused());

        // Back leaves dst for its parent, and the wait holds until that two-row listing, with
        // a.wav at index 1, has been rebuilt before the next long press.
        activity.onBackPressed();
        settle(() -> adapter().getList().size() == 2 && adapter().getList().get(1).getName().equals("a.wav"));
        longPress("a.wav");
        action(R.string.menu_cut);
        tap("dst");
        menu(R.id.menu_paste);
        ok();
        // Right after the move is confirmed the track is no longer paused, meaning it was stopped
        // before the file was moved.
        assertFalse(AudioWrapper.getInstance().isPaused());
        settle(() -> new File(dir, "dst/a.wav").exists());
    }

    /**
     * An SD card the app may not write to directly: the delete is kept, the guide asks for the card, the
     * tree picker is started, and its grant replays the delete.
     */
    @Test
    public void sdCardWriteGrant() throws Exception {
        File card = folder("a.wav", "b.wav");
        // The card's write probe fails, as on a removable card before the grant.
        new File(card, "DummyFile").mkdir();
        setExternalSd(card);
        launch(card);
        longPress("a.wav");
        action(R.string.menu_delete);
        ok();
        // The guide dialog names the card's path so the user can choose that card in the tree
        // picker.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) guide.findViewById(R.id.description)).getText().toString().contains(card.getPath()));
        ((MaterialDialog) guide).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(3, picker.requestCode);
        // Until the grant comes back, the delete has not touched the file.
        assertTrue(new File(card, "a.wav").exists());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // The picker's answer carries the tree URI with read and write grants; the app stores it
        // under "URI", persists the permission, and then replays the kept delete.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("URI", null));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The card now lists the probe folder and b.wav, without a.wav.
        waitListed("DummyFile", "b.wav");
        assertFalse(new File(card, "a.wav").exists());
    }

    @Test
    public void delete() throws Exception {
        File dir = folder("a.wav", "b.wav", "sub/c.wav");
        launch(dir);
        longPress("a.wav");
        // The tap adds the folder sub to the selection started by the long press, so one delete
        // removes a.wav and sub together with the c.wav inside it.
        tap("sub");
        action(R.string.menu_delete);
        ok();
        waitListed("b.wav");
        assertFalse(new File(dir, "sub").exists());
    }

    /** A free name renames the file; a taken one is refused with the message and changes nothing. */
    @Test
    public void rename() throws Exception {
        // Rename is offered only while exactly one row is checked; type() fills the name field of
        // the latest dialog.
        File dir = folder("a.wav", "c.wav");
        launch(dir);
        longPress("a.wav");
        action(R.string.menu_rename);
        type("b.wav");
        ok();
        waitListed("b.wav", "c.wav");

        longPress("b.wav");
        action(R.string.menu_rename);
        type("c.wav");
        ok();
        // Renaming to the existing c.wav only shows the fileexist toast; b.wav stays and the
        // listing is unchanged.
        settle(() -> activity.getString(R.string.fileexist).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(dir, "b.wav").exists());
        waitListed("b.wav", "c.wav");
    }

    /** OK waits for a name; a taken name tells so and asks again. */
    @Test
    public void newFolder() throws Exception {
        File dir = folder("a.wav");
        launch(dir);
        menu(R.id.menu_newfolder);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button stays disabled while the name field is empty, and becomes enabled
        // once text is typed.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type("Live");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ok();
        waitListed("Live", "a.wav");
        assertTrue(new File(dir, "Live").isDirectory());

        menu(R.id.menu_newfolder);
        type("Live");
        ok();
        // A second "Live" is refused: a new name dialog, different from the first, shows again
        // together with the folderexist toast.
        settle(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.folderexist).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mediaExclusion() throws Exception {
        File dir = folder("a.wav");
        launch(dir);
        assertTrue(menuItem(R.id.menu_media_exclusion).isVisible());
        assertFalse(menuItem(R.id.menu_media_exclusion).isChecked());
        menu(R.id.menu_media_exclusion);
        // Checking the item creates .nomedia in the listed folder and asks the media scanner to
        // rescan; the listing still shows only a.wav.
        assertTrue(new File(dir, ".nomedia").exists());
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        waitListed("a.wav");
        // menuItem rebuilds the options menu, so the checked state reflects the .nomedia file now
        // present.
        assertTrue(menuItem(R.id.menu_media_exclusion).isChecked());
        menu(R.id.menu_media_exclusion);
        assertFalse(new File(dir, ".nomedia").exists());

        // With the mediaExclusion preference off, the next rebuild of the menu hides the item.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("mediaExclusion", false).commit();
        assertFalse(menuItem(R.id.menu_media_exclusion).isVisible());
    }

    @Test
    public void properties() throws Exception {
        File dir = tmp.newFolder("music");
        // 44100 frames at 22050 Hz, stereo: the expected lines below follow from these arguments
        // and the asserts.
        TestSupport.wav(new File(dir, "a.wav"), 22050, 2, 44100, 440);
        launch(dir);
        // Waits until the row's details have been read from the file, because the properties lines
        // include them.
        settle(() -> adapter().getList().get(0).isLoaded());
        List<String> lines = properties("a.wav");
        String all = lines.toString();
        assertEquals(all, 9, lines.size());
        assertEquals("File a.wav", lines.get(0));
        assertEquals("Path: " + new File(dir, "a.wav").getAbsolutePath(), lines.get(1));
        assertTrue(all, lines.get(2).startsWith("Modified: "));
        // 44100 frames times 2 channels times 2 bytes is 176,400 B; 176,444 B leaves 44 B for the
        // header, and 176,444 / 1024 is 172.31 KB.
        assertEquals("Size: 172.31 KB (176,444 B)", lines.get(3));
        assertEquals("Duration: 2 s", lines.get(4).trim());
        assertEquals("Channels: Stereo", lines.get(5));
        assertEquals("Sample rate: 22050 Hz", lines.get(6));
        assertEquals("Bit depth: 16 bit", lines.get(7));
        // 22050 Hz times 2 channels times 16 bit is 705,600 bit/s, shown rounded as 706 kbps.
        assertEquals("Bitrate: 706 kbps", lines.get(8));

        // After a refresh the row is filled from the details cache: the same lines.
        activity.mCurrentActionMode.finish();
        menu(R.id.menu_refresh);
        settle(() -> adapter().getList().get(0).isCached());
        assertEquals(lines, properties("a.wav"));
    }

    /** The lines of the Properties dialog of one row. */
    private List<String> properties(String name) {
        // Checks only this row, opens Properties and reads each list item of the dialog as one
        // line, in order; the action mode stays open afterwards.
        longPress(name);
        action(R.string.menu_properties);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            lines.add(dialog.getListView().getAdapter().getItem(i).toString());
        return lines;
    }

    // ---- the launcher, as a user drives it

    /** A folder holding the given names; a name ending in "/" is a folder, any other a short WAV. */
    private File folder(String... names) throws Exception {
        // TemporaryFolder refuses a name it has already created, so each test calls this at most
        // once.
        File dir = tmp.newFolder("music");
        for (String name : names) {
            File f = new File(dir, name);
            if (name.endsWith("/")) f.mkdirs();
            else TestSupport.wav(f, 8000, 1, 80, 440);
        }
        return dir;
    }

    private void launch(File dir) {
        // Stores dir as the home folder with saving on exit turned off, so the launcher opens on
        // dir; the wait needs at least one row, so dir must not be empty.
        TestSupport.device(dir);
        BrowserJobsTest.setHome(dir);
        activity = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestSupport.waitFor(() -> adapter().getItemCount() > 0);
    }

    /** The removable card, which a device names in SECONDARY_STORAGE. */
    private static void setExternalSd(File card) throws Exception {
        // Writes the private externalSD field of the StorageHelper instance; null takes the card
        // away again.
        Field field = StorageHelper.class.getDeclaredField("externalSD");
        field.setAccessible(true);
        field.set(StorageHelper.getInstance(), card);
    }

    /**
     * Like TestSupport.waitFor, but runs at most 100 main-looper tasks a step: once the player shows,
     * its frames follow each other without end and the looper never idles.
     */
    private static void settle(Callable<Boolean> condition) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        try {
            for (int i = 0; i < 2000; i++) {
                // getNextScheduledTaskTime is zero only when nothing is queued; otherwise at most
                // 100 tasks run per step, so a looper that never idles still returns control to
                // the check.
                for (int k = 0; k < 100 && looper.getNextScheduledTaskTime().toMillis() > 0; k++)
                    looper.runOneTask();
                if (condition.call()) return;
                // 2000 steps with 10 ms sleeps give up after about 20 s of sleeping plus task
                // time; a failing condition call is rethrown as an unchecked exception.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("timed out");
    }

    private FileAdapter adapter() {
        return (FileAdapter) ((RecyclerView) activity.findViewById(R.id.openfileList)).getAdapter();
    }

    private void waitListed(String... names) {
        settle(() -> {
            List<String> listed = new ArrayList<>();
            for (FileListEntry entry : adapter().getList()) listed.add(entry.getName());
            // Compares names in listing order, so the names passed must be given in the order the
            // adapter shows them.
            return listed.equals(Arrays.asList(names));
        });
    }

    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.openfileList);
        List<FileListEntry> entries = adapter().getList();
        for (int i = 0; i < entries.size(); i++) {
            if (!entries.get(i).getName().equals(name)) continue;
            // findViewHolderForAdapterPosition gives no holder while a layout or adapter update is
            // pending, so the wait comes first; a name missing from the list fails as an
            // assertion.
            settle(() -> !list.isLayoutRequested() && !list.hasPendingAdapterUpdates());
            return list.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError(name + " not listed");
    }

    private void longPress(String name) {
        row(name).performLongClick();
        // A condition that is always true runs one batch of queued main-looper tasks, enough for
        // the click's posted work to take effect.
        settle(() -> true);
    }

    private void tap(String name) {
        row(name).performClick();
        settle(() -> true);
    }

    private android.view.MenuItem actionItem(int title) {
        // Items are found by their shown title, which is compared with the string of the given
        // resource; this only works while an action mode is open.
        Menu menu = activity.mCurrentActionMode.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(activity.getString(title))) return menu.getItem(i);
        throw new AssertionError("no action " + activity.getString(title));
    }

    private void action(int title) {
        activity.mCurrentActionMode.getMenu().performIdentifierAction(actionItem(title).getItemId(), 0);
        settle(() -> true);
    }

    private android.view.MenuItem menuItem(int id) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // Forces the toolbar menu to be rebuilt so visibility and checked state match the current
        // folder and preferences.
        activity.supportInvalidateOptionsMenu();
        settle(() -> true);
        return toolbar.getMenu().findItem(id);
    }

    private void menu(int id) {
        // Fails if the item is hidden, just as a user could not pick it.
        assertTrue(menuItem(id).isVisible());
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(id, 0);
        settle(() -> true);
    }

    private static void type(String text) {
        // Fills the first EditText found depth-first in the latest dialog's window.
        EditText input = editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        input.setText(text);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
    }
}
