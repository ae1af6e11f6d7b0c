package com.ixvovio;

/**
 * fractionComplete runs from 0.0 toward 1.0; for example 0.25 once a quarter of the work is done.
 */
public interface ProgressListener {

    /**
     * Will be called during the file-reading process to indicate progress.
     * 
     * @param fractionComplete
     *            a double indicating what fraction of the work has been
     *            completed.
     * @return true to continue loading the file, or false to cancel.
     */
    boolean reportProgress(double fractionComplete);
}
