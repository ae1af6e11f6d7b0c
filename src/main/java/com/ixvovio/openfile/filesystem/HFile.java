package com.ixvovio.openfile.filesystem;

import com.ixvovio.openfile.utils.OpenMode;

import java.io.File;
import java.io.Serializable;

/**
 * A path together with the mode it is reached in.
 */
public class HFile implements Serializable {

  private OpenMode mode;
  private String path;

  public HFile(OpenMode mode, String path) {
    this.mode = mode;
    this.path = path;
  }

  public OpenMode getMode() {
    return mode;
  }

  public String getName() {
    return new File(path).getName();
  }

  /**
   * The parent folder's path, or null for the root.
   */
  public String getParent() {
    return new File(path).getParent();
  }

  public String getPath() {
    return path;
  }
}
