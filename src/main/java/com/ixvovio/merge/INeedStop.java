/*
 * Lets callers check whether playback runs and pause it.
 */
package com.ixvovio.merge;

public interface INeedStop {
    boolean isPlaying();
    void handlePause();
}
