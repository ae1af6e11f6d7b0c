/*
 * Applies a linear fade-in by multiplying each channel's samples by a per-channel counter divided
 * by the selection length, so the gain rises from zero across the range. newSimpleMono must run
 * for channel 0 before the other channels, because that call allocates the counters that
 * processSimpleMono then advances.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;

/*
 * linear fade in effect
 */
public class FadeIn extends EffectSimpleMono {
    
    protected int mLen;
    protected int[] mSample;
    
    public FadeIn(Activity context, String fileName) {
        super(context, fileName);
    }
    
    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_fadein_name);
    }

    @Override
    public String GetEffectName() {

        return mParentActivity.getResources().getString(R.string.effect_fadein_name);
    }
    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_fadein_process_eng);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_fadein_process);
    }

    

    @Override
    protected boolean newSimpleMono(int channel) {
    if (channel == 0 ) {
        // Span in frames: with mLen 4, the gains run 0, 0.25, 0.5 and 0.75.
        mLen = mEndFrame - mStartFrame;
        mSample = new int[mChannels];
    }
    mSample[channel] = 0;
    return true;
    }

    
    @Override
    protected boolean processSimpleMono(float[] buffer, int len, int channel) {

        // Walks one channel of the interleaved buffer, from offset channel up to len in
        // steps of mChannels.
        for(int i = channel; i < len; i += mChannels) {
            // The counter is not reset between calls, so the ramp carries on across successive
            // buffers from where the previous one ended.
            buffer[i] = ((buffer[i] * (mSample[channel]++)) / mLen);
        }
        return true;
    }

  
}
