package com.ixvovio.sounds;

/**
 * One channel of a SoundFile. A track starts enabled; playback and the effects skip disabled ones.
 */
public class Track {

    private boolean mEnabled = true;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
