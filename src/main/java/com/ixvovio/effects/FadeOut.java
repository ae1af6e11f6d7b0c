/*
 * Applies a linear fade-out, the mirror of the fade-in: a per-channel counter, zeroed by
 * newSimpleMono, steps the gain down from (mLen-1)/mLen to zero across the selection. Channel 0
 * must be set up first, because that call allocates the counter array.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;

public class FadeOut extends EffectSimpleMono {

    protected int mLen;
    protected int[] mSample;
    
    public FadeOut(Activity context, String  fileName) {
        super(context, fileName);
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_fadeout_name);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_fadeout_name);
    }
    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_fadeout_name_eng);
    }
    
    
    @Override
    public String GetProcessName() {

        return mParentActivity.getResources().getString(R.string.effect_fadeout_process);
    }

    @Override
    protected boolean newSimpleMono(int channel) {
    if (channel == 0) {
        mLen = mEndFrame - mStartFrame;
        mSample = new int[mChannels];
    }
    mSample[channel] = 0;
    return true;
    }

    @Override
    protected boolean processSimpleMono(float[] buffer, int len, int channel) {

        for(int i = channel; i < len; i += mChannels) {
            // With mLen 4, the gains are 0.75, 0.5, 0.25 and 0, so the last frame reaches silence.
            buffer[i] = ((buffer[i] * (mLen - 1 - (mSample[channel]++))) / mLen);
        }
        return true;
    }
    

}
