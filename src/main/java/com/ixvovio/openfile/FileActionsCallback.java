/*
 * Builds the contextual action bar for the browser's checked rows and carries out the chosen
 * action. Each action reads the checked rows afresh from the adapter's list. Copy and cut store
 * the files as the paste source through Util. Delete and rename ask in a dialog before calling
 * into OpenFileActivity. Properties shows Util's descriptions. Rename's visibility is recomputed
 * whenever the mode is prepared.
 */
package com.ixvovio.openfile;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.openfile.recyclerview.FileAdapter;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.io.File;
import java.util.ArrayList;

/**
 * The action mode over the checked rows: copy, cut, delete, rename (one row only), select all and
 * properties.
 */
public class FileActionsCallback implements ActionMode.Callback {

  /**
   * The ids only need to differ from each other; onActionItemClicked switches on them and
   * onPrepareActionMode finds MENU_RENAME by its id.
   */
  private static final int MENU_COPY = 1;
  private static final int MENU_CUT = 2;
  private static final int MENU_DELETE = 3;
  private static final int MENU_RENAME = 4;
  private static final int MENU_SELECT_ALL = 5;
  private static final int MENU_PROPERTIES = 6;

  private OpenFileActivity activity;
  private FileAdapter adapter;

  public FileActionsCallback(OpenFileActivity activity, FileAdapter adapter) {
    this.activity = activity;
    this.adapter = adapter;
  }

  private void addItem(Menu menu, int id, int titleRes, IIcon icon) {
    // Icons are drawn from the Material icon font, dark grey at 24 dp, so no bitmap resources are
    // needed.
    Drawable drawable = new IconicsDrawable(activity).icon(icon).color(Color.DKGRAY).sizeDp(24);
    // Items sit in the bar while they fit; the rest go to the overflow menu.
    menu.add(Menu.NONE, id, Menu.NONE, titleRes).setIcon(drawable)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }

  /**
   * Walks the whole adapter list in order, so the result keeps list order; it is empty when
   * nothing is checked.
   */
  private ArrayList<FileListEntry> getCheckedEntries() {
    ArrayList<FileListEntry> entries = new ArrayList<>();
    for (FileListEntry entry : adapter.getList()) {
      if (entry.isChecked())
        entries.add(entry);
    }
    return entries;
  }

  private ArrayList<File> getCheckedFiles() {
    ArrayList<File> files = new ArrayList<>();
    for (FileListEntry entry : getCheckedEntries()) {
      files.add(entry.getFile());
    }
    return files;
  }

  @Override
  public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case MENU_COPY:
      case MENU_CUT:
        // Copy and cut share this branch and differ only in the paste mode; the options menu is
        // rebuilt after the paste source changes, then the mode ends.
        Util.setPasteSrcFiles(getCheckedFiles(),
                item.getItemId() == MENU_COPY ? Util.PASTE_MODE_COPY : Util.PASTE_MODE_MOVE);
        activity.supportInvalidateOptionsMenu();
        mode.finish();
        return true;
      case MENU_DELETE: {
        // The list is taken before the dialog opens, so OK deletes exactly the files whose names
        // were shown.
        final ArrayList<File> files = getCheckedFiles();
        StringBuilder names = new StringBuilder();
        for (File file : files) {
          // One name per line, and trim drops the last newline: a.wav and b.mp3 give
          // "a.wav\nb.mp3".
          names.append(file.getName()).append('\n');
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_delete)
                .setMessage(names.toString().trim())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    activity.deleteFiles(files);
                    // The mode ends only on OK; Cancel keeps the selection.
                    mode.finish();
                  }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
      }
      case MENU_RENAME: {
        // Relies on rename being visible only while exactly one row is checked, as
        // onPrepareActionMode arranges.
        final File file = getCheckedFiles().get(0);
        final EditText input = new EditText(activity);
        input.setSingleLine();
        // The field starts with the current name, extension included.
        input.setText(file.getName());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_rename)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // The typed text goes to activity.rename as it is.
                    activity.rename(file, input.getText().toString());
                    mode.finish();
                  }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
      }
      case MENU_SELECT_ALL:
        // Select all leaves the action mode open, unlike copy, cut, delete and rename.
        activity.selectAll();
        return true;
      case MENU_PROPERTIES:
        new AlertDialog.Builder(activity)
                .setItems(Util.getFilesProperties(getCheckedEntries(), activity), null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
    // Unknown ids return false, leaving the click unhandled.
    return false;
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    addItem(menu, MENU_COPY, R.string.menu_copy, GoogleMaterial.Icon.gmd_content_copy);
    addItem(menu, MENU_CUT, R.string.menu_cut, GoogleMaterial.Icon.gmd_content_cut);
    addItem(menu, MENU_DELETE, R.string.menu_delete, GoogleMaterial.Icon.gmd_delete);
    addItem(menu, MENU_RENAME, R.string.menu_rename, GoogleMaterial.Icon.gmd_edit);
    addItem(menu, MENU_SELECT_ALL, R.string.menu_select_all, GoogleMaterial.Icon.gmd_select_all);
    addItem(menu, MENU_PROPERTIES, R.string.menu_properties, GoogleMaterial.Icon.gmd_info_outline);
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
  }

  /**
   * Rename is offered only while exactly one row is checked.
   */
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // With two checked rows this hides rename; with one it shows it.
    menu.findItem(MENU_RENAME).setVisible(getCheckedEntries().size() == 1);
    return true;
  }
}
