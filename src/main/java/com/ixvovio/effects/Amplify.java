package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

/**
 * Single gain applied to every channel of the selection; Init measures the peak, and the dialog
 * sets ratio.
 */
public class Amplify extends EffectSimpleMono {
	protected double peak;
	protected double ratio;

	public Amplify(Activity parentActivity, String path) {
		super(parentActivity, path);
	}

	@Override
	public boolean Init() {

		int nChannels = mSoundFile.getChannels();
		int windowStart = mStartFrame;
		int windowEnd = mEndFrame;
		windowStart = mSoundFile.fileFrameToScreenFrame(windowStart);
		// The end maps the frame after the last one and steps back, so every screen frame of the
		// last file frame is scanned.
		windowEnd = mSoundFile.fileFrameToScreenFrame(windowEnd + 1) - 1;

		int pos = windowStart * nChannels;
		int max = (windowEnd + 1) * nChannels - 1;

		// kept as int so that a full-scale negative sample (-32768) does not overflow
		int maxPeak = 0;

		if (mSoundFile.getDrawMode() == 0) {
			int value;
			short[] gains = mSoundFile.getGains();
			for (; pos <= max; pos++) {
				if (maxPeak < (value = Math.abs(gains[pos]))) {
					maxPeak = value;
				}
			}
		} else {
			int value;
			short[] minGains = mSoundFile.getMinGains();
			short[] maxGains = mSoundFile.getMaxGains();
			for (; pos <= max; pos++) {
				if (maxPeak < (value = Math.abs(minGains[pos]))) {
					maxPeak = value;
				}
				if (maxPeak < (value = Math.abs(maxGains[pos]))) {
					maxPeak = value;
				}
			}
		}

		// Peak is normalised so -32768 gives 1.0; a peak of 16384 gives 0.5.
		peak = maxPeak / (float) 32768;
		// Unity gain until the dialog sets a ratio.
		ratio = 1.0f;
		return true;
	}

	@Override
	public DialogFragment getDialog() {
		return AplifyDialog.newInstance(this);
	}

	@Override
	protected boolean processSimpleMono(float[] buffer, int len, int pos) {
		// pos is the start offset in the interleaved buffer and len the exclusive limit;
		// stepping by mChannels stays on one channel.
		while(pos < len)
		{
		// Gains above full scale clip to [-1, 1].
		buffer[pos]=TrapFloat((float) (buffer[pos]*ratio), -1.0f, 1.0f);
		pos+=mChannels;
		}
		return true;
	}

	@Override
	public String GetEffectDescription() {
		return String.format(
				mParentActivity.getResources().getString(
						R.string.effect_amplify_description),
				GetEffectName(), (float) (20 * Math.log10(ratio)));
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(
				R.string.effect_amplify_menu_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(
				R.string.effect_amplify_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(
				R.string.effect_amplify_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(
				R.string.effect_amplify_process);
	}

}
