package com.ixvovio.openfile.services;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.filesystem.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes files and folders with all they hold, then sends the "loadlist" broadcast for the
 * folder of the first file.
 */
public class DeleteTask extends AsyncTask<ArrayList<BaseFile>, Void, Boolean> {

  private Context context;
  private ArrayList<BaseFile> files;

  /**
   * The callers pass a null resolver: local files are deleted through FileUtil with context.
   */
  public DeleteTask(ContentResolver contentResolver, Context context) {
    this.context = context;
  }

  @Override
  protected Boolean doInBackground(ArrayList<BaseFile>... params) {
    files = params[0];
    boolean ok = true;

    for (BaseFile file : files) {
      ok &= FileUtil.delete(new File(file.getPath()), context);
    }
    return ok;
  }

  @Override
  protected void onPostExecute(Boolean ok) {
    if (!ok)
      CopyService.showFailure(context);
    CopyService.sendLoadList(context, new File(files.get(0).getPath()).getParent(), null);
  }
}
