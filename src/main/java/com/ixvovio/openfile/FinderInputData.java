package com.ixvovio.openfile;

import java.io.File;

/**
 * Holds input data for path to search on and whether to use the metadata cache
 */
public class FinderInputData {
  /**
   * Folder to search; useCache chooses whether metadata comes from the cache.
   */
  private File file;
  private boolean useCache;

  public FinderInputData(File file, boolean useCache) {
    this.file = file;
    this.useCache = useCache;
  }

  public File getFile() {
    return file;
  }

  public boolean isUseCache() {
    return useCache;
  }
}
