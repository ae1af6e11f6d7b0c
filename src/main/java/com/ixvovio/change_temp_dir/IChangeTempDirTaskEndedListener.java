/*
 * Callback that ChangeTempDirTask invokes once the move ends, with its result.
 */
package com.ixvovio.change_temp_dir;

public interface IChangeTempDirTaskEndedListener {
    void reportChangeTempDirEnded(ChangeTempDirTask task, boolean result, boolean keepGoing);
}
