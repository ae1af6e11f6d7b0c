/*
 * Callback for a processed block with its samples, file offset, byte count and end flag.
 */
package com.ixvovio.effects;

public interface SaveProcessBlockListener {
  boolean reportSaveBlock(byte[] buffer,
                          float[] samples,
                          int fileOffset,
                          int countBytes,
                          boolean isEnd);
}
