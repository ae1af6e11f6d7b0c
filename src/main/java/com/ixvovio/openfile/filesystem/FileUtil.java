package com.ixvovio.openfile.filesystem;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import com.ixvovio.openfile.StorageHelper;
import com.ixvovio.openfile.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * File checks and writes that fall back to the storage tree granted under the "URI" preference
 * when a folder on the external SD card cannot be written directly.
 */
public class FileUtil {

  /**
   * Copies a file, or a folder with all it holds, to target. Stops at the first failure.
   */
  public static boolean copy(File source, File target, Context context) {
    if (source.isDirectory()) {
      if (!target.isDirectory() && !target.mkdir() && getDocumentFile(target, true, context) == null)
        return false;

      File[] children = source.listFiles();
      if (children == null)
        return false;

      for (File child : children) {
        if (!copy(child, new File(target, child.getName()), context))
          return false;
      }
      return true;
    }

    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(source);
      out = getOutputStream(target, context);
      IOUtils.copy(in, out);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * Deletes a file or a whole folder, through the granted tree when a direct delete fails.
   */
  public static boolean delete(File file, Context context) {
    if (Util.delete(file))
      return true;

    DocumentFile document = file.exists() ? getDocumentFile(file, file.isDirectory(), context) : null;
    return document != null && document.delete();
  }

  /**
   * Walks the granted tree down to file, creating the folders and the file that are missing.
   * Returns null when file is not on the external SD card or no tree was granted.
   */
  public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
    String root = getExtSdCardFolder(file);
    String treeUri = PreferenceManager.getDefaultSharedPreferences(context).getString("URI", null);
    if (root == null || treeUri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
      return null;

    String[] parts;
    try {
      parts = file.getCanonicalPath().substring(root.length()).split("/");
    } catch (IOException e) {
      return null;
    }

    DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
    for (int i = 0; i < parts.length && document != null; i++) {
      if (parts[i].isEmpty())
        continue;

      DocumentFile next = document.findFile(parts[i]);
      if (next == null) {
        if (i < parts.length - 1 || isDirectory)
          next = document.createDirectory(parts[i]);
        else
          next = document.createFile("application/octet-stream", parts[i]);
      }
      document = next;
    }
    return document;
  }

  /**
   * The canonical root of the external SD card holding file, or null.
   */
  private static String getExtSdCardFolder(File file) {
    File card = StorageHelper.getInstance().getExternalSD();
    if (card == null)
      return null;

    try {
      String root = card.getCanonicalPath();
      String path = file.getCanonicalPath();
      if (path.equals(root) || path.startsWith(root + "/"))
        return root;
    } catch (IOException ignored) {
    }
    return null;
  }

  private static OutputStream getOutputStream(File target, Context context) throws IOException {
    try {
      return new FileOutputStream(target);
    } catch (FileNotFoundException e) {
      DocumentFile document = getDocumentFile(target, false, context);
      if (document == null)
        throw e;
      return context.getContentResolver().openOutputStream(document.getUri());
    }
  }

  /**
   * True when file lies on the removable card, not on primary storage.
   */
  public static boolean isOnExtSdCard(File file, Context context) {
    return getExtSdCardFolder(file) != null;
  }

  /**
   * Tries to create file and removes it again if it was not there before.
   */
  public static boolean isWritable(File file) {
    boolean existed = file.exists();
    try {
      new FileOutputStream(file, true).close();
    } catch (IOException e) {
      return false;
    }
    if (!existed)
      file.delete();
    return true;
  }

  /**
   * True when folder can be written directly or through the granted tree.
   */
  public static boolean isWritableNormalOrSaf(File folder, Context context) {
    if (folder == null || !folder.isDirectory())
      return false;
    if (isWritable(new File(folder, "DummyFile")))
      return true;

    DocumentFile document = getDocumentFile(folder, true, context);
    return document != null && document.canWrite();
  }
}
