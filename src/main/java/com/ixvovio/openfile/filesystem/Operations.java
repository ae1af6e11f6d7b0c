package com.ixvovio.openfile.filesystem;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * Creates and renames files off the UI thread and reports through an ErrorCallBack, whose methods
 * are therefore called on a worker thread.
 */
public class Operations {

  public interface ErrorCallBack {
    void done(HFile hFile, boolean b);

    void exists(HFile file);

    /**
     * Access to the folder of file must be granted first.
     */
    void launchSAF(HFile file);

    /**
     * Access must be granted first to rename file to file1.
     */
    void launchSAF(HFile file, HFile file1);

    void invalidName(HFile file);
  }

  /**
   * An empty name, "." and "..", and names with characters that the SD card's file system
   * refuses, are invalid.
   */
  private static boolean isValidName(String name) {
    return !name.isEmpty() && !name.equals(".") && !name.equals("..")
            && !name.matches(".*[\\\\/:*?\"<>|].*");
  }

  public static void mkdir(final HFile file, final Context context, final ErrorCallBack errorCallBack) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        File folder = new File(file.getPath());

        if (!isValidName(file.getName())) {
          errorCallBack.invalidName(file);
        } else if (folder.exists()) {
          errorCallBack.exists(file);
        } else if (folder.mkdir()) {
          errorCallBack.done(file, true);
        } else if (FileUtil.isOnExtSdCard(folder, context)) {
          if (!FileUtil.isWritableNormalOrSaf(folder.getParentFile(), context))
            errorCallBack.launchSAF(file);
          else
            errorCallBack.done(file, FileUtil.getDocumentFile(folder, true, context) != null);
        } else {
          errorCallBack.done(file, false);
        }
      }
    }).start();
  }

  public static void rename(final HFile oldFile, final HFile newFile, final Context context,
                            final ErrorCallBack errorCallBack) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        File from = new File(oldFile.getPath());
        File to = new File(newFile.getPath());

        if (!isValidName(newFile.getName())) {
          errorCallBack.invalidName(newFile);
        } else if (to.exists()) {
          errorCallBack.exists(newFile);
        } else if (from.renameTo(to)) {
          errorCallBack.done(newFile, true);
        } else if (FileUtil.isOnExtSdCard(from, context)) {
          DocumentFile document = null;
          if (FileUtil.isWritableNormalOrSaf(from.getParentFile(), context))
            document = FileUtil.getDocumentFile(from, from.isDirectory(), context);

          if (document == null)
            errorCallBack.launchSAF(oldFile, newFile);
          else
            errorCallBack.done(newFile, document.renameTo(newFile.getName()));
        } else {
          errorCallBack.done(newFile, false);
        }
      }
    }).start();
  }
}
