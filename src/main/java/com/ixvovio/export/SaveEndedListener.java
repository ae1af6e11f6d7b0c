package com.ixvovio.export;

import java.io.File;

/**
 * Callback the exporter uses to report that a save has finished, failed or been canceled.
 */
public interface SaveEndedListener {
    /**
     * @param errorType - as indicated
     * @param completed - false if saving was canceled
     * @param outFile - output file
     * @param saveSelectionOnly - flag set to true if only a portion of the wave file was saved
     */
    public void reportSaveEnded(SaveErrorType errorType, boolean completed, File outFile,
                                boolean saveSelectionOnly, int selectedFrames);
}
