/*
 * Orders file list entries using the sort field, direction and directories-first flag read once
 * from PreferenceHelper in the constructor. A sorter built before a preference change keeps the
 * old order.
 */
package com.ixvovio.openfile;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.util.Comparator;

/**
 * Sorter class for FileList entities
 */

public class FileListSorter implements Comparator<FileListEntry> {
  private int dir;
  private PreferenceHelper.SortField sortField;
  private boolean dirsOnTop = false;

  private OpenFileActivity mContext;

  public FileListSorter(OpenFileActivity context) {
    mContext = context;

    PreferenceHelper helper = new PreferenceHelper(mContext);
    dirsOnTop = helper.isShowDirsOnTop();
    sortField = helper.getSortField();
    dir = helper.getSortDir();
  }

  @Override
  public int compare(FileListEntry listEntry1, FileListEntry listEntry2) {
    // With dirsOnTop, a directory sorts before a file whatever the field. Two directories or two
    // files fall through to the field comparison.
    if(dirsOnTop){
      if (listEntry1.getFile().isDirectory() && !listEntry2.getFile().isDirectory()) return -1;
      else if (listEntry2.getFile().isDirectory() && !listEntry1.getFile().isDirectory()) return 1;
    }

    switch (sortField) {
      case NAME:
        // dir scales every field comparison, so its sign sets the direction; -1 turns an ascending
        // name order into a descending one.
        return dir * listEntry1.getName().compareToIgnoreCase(listEntry2.getName());
      case MTIME:
        return dir * listEntry1.getLastModified().compareTo(listEntry2.getLastModified());
      case SIZE:
        return dir * Long.valueOf(listEntry1.getSize()).compareTo(listEntry2.getSize());
    }
    // A field not matched above leaves both entries equal, so their order is left to the sort.
    return 0;
  }
}
