package com.ixvovio.openfile;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

/**
 * Media store helpers for the browser's file actions.
 */
public class FileActionsHelper {

  /**
   * Asks the media scanner to rescan the shared storage, after a ".nomedia" file was added or
   * removed.
   */
  public static void rescanMedia(Context context) {
    MediaScannerConnection.scanFile(context,
            new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()}, null, null);
  }
}
