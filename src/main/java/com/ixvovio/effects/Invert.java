package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;

public class Invert extends EffectSimpleMono {
	
	/**
	 * Invert keeps no per-channel state, so the default newSimpleMono is left as is.
	 */
	public Invert(Activity parentActivity, String name)	{
		super(parentActivity, name);
	}

    @Override
	public String GetEffectMenuName()
	{
		return mParentActivity.getResources().getString(R.string.effect_invert_name);
	}

    @Override	    
	public String GetEnglishName()
	{
		return mParentActivity.getResources().getString(R.string.effect_invert_name_eng);
	}
	
	@Override
	public String GetEffectName()
	{
		return mParentActivity.getResources().getString(R.string.effect_invert_name);
	}

    @Override
	public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_invert_process);
    }

	@Override
	protected boolean processSimpleMono(float[] buffer, int len, int channel) {

        // Visits one channel of the interleaved buffer, from offset channel up to len in
        // steps of mChannels.
        for (int j = channel; j < len; j += mChannels) {
            // Flips polarity only. 0.5 becomes -0.5, and running the effect twice restores the
            // original samples.
            buffer[j] = -buffer[j];
        }
        return true;
	}
	
	//No need to overide the default DialogFragment getDialog() function as the default implementation  is OK.

}
