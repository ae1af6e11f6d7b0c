/*
 * Callback told when a Merge ends, with save and wait flags.
 */
package com.ixvovio.merge;

public interface IMergeTaskEndedListener {
    void reportMergeEnded(Merge merge, boolean saveFile, boolean isNeedWait);
}
