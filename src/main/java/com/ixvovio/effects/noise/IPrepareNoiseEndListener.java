/*
 * Callback reporting whether noise profile preparation succeeded, plus a sound flag.
 */
package com.ixvovio.effects.noise;

public interface IPrepareNoiseEndListener {
    void reportPrepareNoiseEnded(boolean bResult, boolean sound);
}
