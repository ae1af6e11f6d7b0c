package com.ixvovio.openfile;

/**
 * Generic callback for handling successful completion or failure of an operation
 */
public interface OperationCallback<T> {
  /**
   * Will be called when the operation fails
   */
  void onFailure(Throwable e);

  /**
   * Will be called on successful completion of the transaction
   * @return an object
   */
  T onSuccess();
}
