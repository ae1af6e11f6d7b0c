/*
 * Callback that receives the SoundViewParams once an analysis finishes.
 */
package com.ixvovio.analysis;

import com.ixvovio.sounds.SoundViewParams;

public interface AnalysisEndListener {

    void reportEnd(SoundViewParams svp);

}
