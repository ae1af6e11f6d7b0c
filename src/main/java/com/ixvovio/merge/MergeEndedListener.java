/*
 * Callback that receives the view parameters when a merge ends.
 */
package com.ixvovio.merge;

import com.ixvovio.sounds.SoundViewParams;

public interface MergeEndedListener {
    void reportMergeEnded(SoundViewParams viewParams);
}
