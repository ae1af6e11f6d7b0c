package com.ixvovio.openfile;

/**
 * Generic callback for handling cancellation of tasks
 */

public interface CancellationCallback {
  /**
   * Callback for when the task is cancelled
   */
  void onCancel();
}
