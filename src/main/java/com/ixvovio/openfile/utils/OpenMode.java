package com.ixvovio.openfile.utils;

/**
 * Where a file operation works. Only local files are handled.
 */
public enum OpenMode {
  FILE
}
