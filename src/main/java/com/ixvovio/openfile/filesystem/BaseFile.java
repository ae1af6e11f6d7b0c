package com.ixvovio.openfile.filesystem;

import com.ixvovio.openfile.utils.OpenMode;

/**
 * A file handed to the copy, move and delete tasks. Lists of it travel in Intents, so it stays
 * Serializable through HFile.
 */
public class BaseFile extends HFile {

  /**
   * Name to give the file at its destination; null keeps its own name.
   */
  private String newName;

  public BaseFile(String path) {
    super(OpenMode.FILE, path);
  }

  public String getNewName() {
    return newName;
  }

  public boolean isSmb() {
    return getPath().startsWith("smb://");
  }

  public void setNewName(String newName) {
    this.newName = newName;
  }
}
