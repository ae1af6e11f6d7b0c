/*
 * Gathers a file browser's state into one holder, which the constructor fills and getters read
 * back; it has no setters. That state covers the current folder, the listed entries, the search
 * text, the pick target, the metadata flags, the scroll position, the paused storage operation,
 * the copy list and the path bar mode. The only derived values are the pick directory and file
 * name, split from one path string.
 */
package com.ixvovio.openfile;

import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BundleOpenFileContainer {
  File mCurrentFolder;
  List<FileListEntry> mFiles;
  // last searched name
  String mSearchString;
  // parent directory of the pick path, null if no pick path was given
  File mPickDir;
  // file name of the pick path, null if no pick path was given
  String mPickFileName;
  boolean mCacheMetadata;
  boolean mUseMetadataInName;
  int mFirstVisiblePosition;
  ArrayList<BaseFile> oparrayList;
  /**
   * Operation code of the paused storage action; FMHelper stores 0 for delete, 3 for folder
   * creation and 4 for rename.
   */
  int operation;
  String oppathe, oppathe1;

  ArrayList<java.io.File> copyFiles;
  int copyMode;
  boolean pathbarManualInput;

  /**
   * Constructor.
   *
   * @param pickPath path that is split into a directory and a file name, may be null
   */
  public BundleOpenFileContainer(File currentFolder, List<FileListEntry> files, String searchString,
                                 String pickPath, boolean cacheMetadata, boolean useMetadataInName,
                                 int firstVisiblePosition, ArrayList<BaseFile> oparrayList,
                                 String oppathe, String oppathe1, int operation,
                                 ArrayList<java.io.File> copyFiles,
                                 int copyMode, boolean pathbarManualInput) {
    mCurrentFolder = currentFolder;
    mFiles = files;
    mSearchString = searchString;
    // A null pickPath sets both pick fields to null, so callers must check either one before use.
    if (pickPath == null) {
      mPickDir = null;
      mPickFileName = null;
    } else {
      // For "/sdcard/Music/a.wav" this gives mPickDir /sdcard/Music and mPickFileName a.wav. A
      // bare "a.wav" has no parent, so mPickDir becomes null while the name is kept.
      java.io.File pickFile = new File(pickPath);
      mPickDir = pickFile.getParentFile();
      mPickFileName = pickFile.getName();
    }
    mCacheMetadata = cacheMetadata;
    mUseMetadataInName = useMetadataInName;
    mFirstVisiblePosition = firstVisiblePosition;
    this.oparrayList = oparrayList;
    this.oppathe = oppathe;
    this.oppathe1 = oppathe1;
    this.operation = operation;
    this.copyFiles = copyFiles;
    this.copyMode = copyMode;
    this.pathbarManualInput = pathbarManualInput;
  }

  public ArrayList<java.io.File> getCopyFiles() {
    return copyFiles;
  }

  public int getCopyMode() {
    return copyMode;
  }

  public java.io.File getCurrentFolder() {
    return mCurrentFolder;
  }

  /**
   * Returns the same list object given to the constructor, so changes made through it show up for
   * everyone holding this container.
   */
  public List<FileListEntry> getFiles() {
    return mFiles;
  }

  public int getFirstVisible() {
    return mFirstVisiblePosition;
  }

  public ArrayList<BaseFile> getOparrayList() {
    return oparrayList;
  }

  public int getOperation() {
    return operation;
  }

  public String getOppathe() {
    return oppathe;
  }

  public String getOppathe1() {
    return oppathe1;
  }

  public File getPickDir() {
    return mPickDir;
  }

  public String getPickFileName() {
    return mPickFileName;
  }

  public String getSearchString() {
    return mSearchString;
  }

  public boolean isCacheMetadata() {
    return mCacheMetadata;
  }

  public boolean isPathbarManualInput() {
    return pathbarManualInput;
  }

  public boolean isUseMetadataInName() {
    return mUseMetadataInName;
  }
}
