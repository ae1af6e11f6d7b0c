package com.ixvovio.openfile;

import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.util.List;

/**
 * A folder's listing made by Finder: its shown children and whether it holds a ".nomedia" file.
 */
public class FileListing {

  private List<FileListEntry> children;
  private boolean excludeFromMedia;

  public FileListing(List<FileListEntry> children, boolean excludeFromMedia) {
    this.children = children;
    this.excludeFromMedia = excludeFromMedia;
  }

  public List<FileListEntry> getChildren() {
    return children;
  }

  public boolean isExcludeFromMedia() {
    return excludeFromMedia;
  }
}
