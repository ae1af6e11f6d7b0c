package com.ixvovio.openfile.filesystem;

import java.io.File;

/**
 * Builds BaseFile objects for local files.
 */
public class RootHelper {

  /**
   * Returns null for a hidden file when showHidden is false. The file need not exist yet: a
   * folder still to be created is passed too.
   */
  public static BaseFile generateBaseFile(File file, boolean showHidden) {
    if (!showHidden && file.isHidden())
      return null;

    return new BaseFile(file.getPath());
  }
}
