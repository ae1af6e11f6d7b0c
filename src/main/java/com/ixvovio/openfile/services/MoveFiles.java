package com.ixvovio.openfile.services;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.filesystem.FileUtil;
import com.ixvovio.openfile.utils.OpenMode;

import java.io.File;
import java.util.ArrayList;

/**
 * Moves batch i of the files into folder i of the paths given to execute, each under its new name
 * if one is set. A file already at the target is replaced. Across volumes the file is copied and
 * then deleted. Ends with the "loadlist" broadcast when every file was moved, which the editor
 * takes as the end of a save; otherwise a failure toast is shown.
 */
public class MoveFiles extends AsyncTask<ArrayList<String>, Void, Boolean> {

  private ArrayList<ArrayList<BaseFile>> files;
  private Context context;
  private ArrayList<String> paths;

  public MoveFiles(ArrayList<ArrayList<BaseFile>> files, Context context, OpenMode mode) {
    this.files = files;
    this.context = context;
  }

  @Override
  protected Boolean doInBackground(ArrayList<String>... params) {
    paths = params[0];
    boolean ok = true;

    for (int i = 0; i < paths.size(); i++) {
      for (BaseFile file : files.get(i)) {
        File source = new File(file.getPath());
        File target = new File(paths.get(i), file.getNewName() != null ? file.getNewName() : source.getName());

        if (target.getAbsolutePath().equals(source.getAbsolutePath()))
          continue;
        if (target.exists() && !FileUtil.delete(target, context)) {
          ok = false;
          continue;
        }
        if (!source.renameTo(target))
          ok &= FileUtil.copy(source, target, context) && FileUtil.delete(source, context);
      }
    }
    return ok;
  }

  @Override
  protected void onPostExecute(Boolean ok) {
    if (ok)
      CopyService.sendLoadList(context, new File(files.get(0).get(0).getPath()).getParent(), paths.get(0));
    else
      CopyService.showFailure(context);
  }
}
