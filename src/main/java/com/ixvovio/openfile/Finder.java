package com.ixvovio.openfile;

import android.os.AsyncTask;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.SoundFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists a folder in the background: its visible subfolders, with their own folder and file
 * counts, and its supported audio files, sorted by FileListSorter. The listing is handed to the
 * activity only if the folder is still the one it asked for last.
 */
public class Finder extends AsyncTask<FinderInputData, Void, FileListing> {

  private OpenFileActivity activity;
  private File dir;

  /**
   * panelExpanded tells whether the player panel is open; the listing is the same either way.
   */
  public Finder(OpenFileActivity activity, boolean panelExpanded) {
    this.activity = activity;
  }

  /**
   * Hidden files are left out, and so are files that no sound factory reads.
   */
  private static boolean isShown(File file) {
    return !file.isHidden() && (file.isDirectory() || SoundFactory.isFilenameSupported(file.getName()));
  }

  @Override
  protected FileListing doInBackground(FinderInputData... params) {
    dir = params[0].getFile();
    List<FileListEntry> children = new ArrayList<>();

    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (!isShown(file))
          continue;

        FileListEntry entry = new FileListEntry(file.getAbsolutePath(), file.length());
        entry.setLastModified(new Date(file.lastModified()));

        if (file.isDirectory()) {
          int dirsNumber = 0;
          int filesNumber = 0;
          File[] content = file.listFiles();
          if (content != null) {
            for (File child : content) {
              if (!isShown(child))
                continue;
              if (child.isDirectory())
                dirsNumber++;
              else
                filesNumber++;
            }
          }
          entry.setDirsNumber(dirsNumber);
          entry.setFilesNumber(filesNumber);
        }
        children.add(entry);
      }
    }

    Collections.sort(children, new FileListSorter(activity));
    return new FileListing(children, new File(dir, ".nomedia").exists());
  }

  @Override
  protected void onPostExecute(FileListing listing) {
    if (dir.getAbsolutePath().equals(activity.getCurDirectory()))
      activity.setCurrentDirAndChilren(dir, listing);
  }
}
