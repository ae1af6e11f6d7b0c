package com.ixvovio.openfile.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the file services.
 */
public class ServiceWatcherUtil {

  /**
   * Starts the service named by intent. The callers run in the visible activity, so a plain start
   * is allowed on every version.
   */
  public static void runService(Context context, Intent intent) {
    context.startService(intent);
  }
}
