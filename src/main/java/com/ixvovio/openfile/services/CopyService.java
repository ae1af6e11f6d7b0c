package com.ixvovio.openfile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.filesystem.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Copies the files in the "FILE_PATHS" extra into the folder in "COPY_DIRECTORY" on a worker
 * thread, each under its new name if one is set, then sends the "loadlist" broadcast.
 */
public class CopyService extends Service {

  /**
   * Tells the browser to relist: sourcePath is the folder the files came from, destinationPath
   * the folder they went to, or null.
   */
  static void sendLoadList(Context context, String sourcePath, String destinationPath) {
    Intent intent = new Intent("loadlist");
    intent.putExtra("source_path", sourcePath);
    intent.putExtra("destination_path", destinationPath);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Shows the failure toast on the main thread.
   */
  static void showFailure(final Context context) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, R.string.operationunsuccesful, Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    final ArrayList<BaseFile> files = (ArrayList<BaseFile>) intent.getSerializableExtra("FILE_PATHS");
    final String targetPath = intent.getStringExtra("COPY_DIRECTORY");

    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean ok = true;
        for (BaseFile file : files) {
          File source = new File(file.getPath());
          String name = file.getNewName() != null ? file.getNewName() : source.getName();
          ok &= FileUtil.copy(source, new File(targetPath, name), CopyService.this);
        }

        if (!ok)
          showFailure(CopyService.this);
        sendLoadList(CopyService.this, new File(files.get(0).getPath()).getParent(), targetPath);
        stopSelf(startId);
      }
    }).start();

    return START_NOT_STICKY;
  }
}
