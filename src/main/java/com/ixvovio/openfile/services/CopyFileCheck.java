package com.ixvovio.openfile.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.openfile.ActivitySDCard;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.utils.OpenMode;
import com.ixvovio.openfile.utils.ServiceWatcherUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Prepares a paste into path: drops files that are already there (move) or would go into
 * themselves, gives a file whose name is taken in path a free name such as "a(2).mp3", then starts
 * CopyService or MoveFiles. If the folder needs storage access first, the operation is saved in
 * the activity (1 copy, 2 move) to be replayed once access is granted.
 */
public class CopyFileCheck extends AsyncTask<ArrayList<BaseFile>, Void, ArrayList<BaseFile>> {

  private String path;
  private boolean move;
  private ActivitySDCard activity;
  private OpenMode mode;

  public CopyFileCheck(String path, boolean move, ActivitySDCard activity, OpenMode mode) {
    this.path = path;
    this.move = move;
    this.activity = activity;
    this.mode = mode;
  }

  private static String getFreeName(File folder, String name) {
    String baseName = FilenameUtils.getBaseName(name);
    String extension = FilenameUtils.getExtension(name);
    String freeName;
    int counter = 2;
    do {
      freeName = baseName + "(" + counter++ + ")" + (extension.isEmpty() ? "" : "." + extension);
    } while (new File(folder, freeName).exists());
    return freeName;
  }

  @Override
  protected ArrayList<BaseFile> doInBackground(ArrayList<BaseFile>... params) {
    File target = new File(path);
    ArrayList<BaseFile> files = new ArrayList<>();

    for (BaseFile file : params[0]) {
      File source = new File(file.getPath());
      if (move && target.equals(source.getParentFile()))
        continue;
      if ((target.getAbsolutePath() + "/").startsWith(source.getAbsolutePath() + "/"))
        continue;

      if (new File(target, source.getName()).exists())
        file.setNewName(getFreeName(target, source.getName()));
      files.add(file);
    }
    return files;
  }

  @Override
  protected void onPostExecute(ArrayList<BaseFile> files) {
    if (files.isEmpty())
      return;

    int folderMode = new FMHelper(activity).checkFolder(new File(path), activity);

    if (folderMode == FMHelper.CAN_CREATE_FILES) {
      activity.oparrayList = files;
      activity.oppathe = path;
      activity.operation = move ? 2 : 1;
    } else if (folderMode == FMHelper.WRITABLE_OR_ON_SDCARD) {
      if (move) {
        ArrayList<ArrayList<BaseFile>> batches = new ArrayList<>();
        batches.add(files);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        new MoveFiles(batches, activity, mode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);
      } else {
        Intent intent = new Intent(activity, CopyService.class);
        intent.putExtra("FILE_PATHS", files);
        intent.putExtra("COPY_DIRECTORY", path);
        ServiceWatcherUtil.runService(activity, intent);
      }
    } else {
      Toast.makeText(activity, R.string.not_allowed, Toast.LENGTH_SHORT).show();
    }
  }
}
