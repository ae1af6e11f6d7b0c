/*
 * Callback that receives a loaded sound and a success flag.
 */
package com.ixvovio.merge;

import com.ixvovio.sounds.SoundFile;

public interface OpenEndedListener {
    void reportOpenEnded(SoundFile soundFile, boolean result);
}
