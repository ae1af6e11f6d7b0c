/*
 * Applies a phaser to interleaved audio one channel at a time. newSimpleMono builds and resets the
 * per-channel state, then processSimpleMono runs each of that channel's samples through a chain of
 * first-order all-pass stages. The stage coefficient follows a slow cosine LFO, the last output is
 * fed back into the input, and the result is blended with the dry sample. The per-channel arrays
 * are allocated only while channel 0 is set up, so channel 0 must be initialized before any other
 * channel.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

public class Phaser extends EffectSimpleMono {
	
	final int lfoskipsamples = 20;
	final float phaserlfoshape = 4.0f;
	
	float freq = 0.4f;
	float startphase = 0.f;
	float fb = 0;
	int depth = 100;
	int stages = 2;
	int drywet = 128;
	
	private int[] skipcount;
	private float[][] old;
	private float[] gain;
	private float[] fbout;
	private float[] lfoskip;
	private float[] phase;

	public Phaser(Activity parent, String effectname) {
		super(parent, effectname);
	}
	
	@Override
	public String GetEffectDescription() {
		// The dry/wet percent uses integer division before the cast, so drywet 128 gives 12800/255
		// = 50 and is shown as 50.0. Startphase is stored in radians and converted to degrees for
		// display.
		return String.format(mParentActivity.getResources().getString(R.string.effect_phaser_description), GetEffectName(), stages, (float) (drywet * 100 / 255), freq, (float) (startphase * 180.f / Math.PI), depth, fb);
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_phaser_menu_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_phaser_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_phaser_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_phaser_process);
	}

	@Override
	public DialogFragment getDialog() {
		return PhaserDialog.newInstance(this);
	}
	
	@Override
	protected boolean newSimpleMono(int channel)
	{
		if (channel == 0)
		{
			skipcount = new int[mChannels];
			// Each channel gets 24 state slots, so stages must stay at or below 24 for the loops
			// below.
			old = new float[mChannels][];
			for (int i = 0; i < mChannels; i++)
				old[i] = new float[24];
			gain = new float[mChannels];
			fbout = new float[mChannels];
			lfoskip = new float[mChannels];
			phase = new float[mChannels];
		}
		
		for (int i = 0; i < stages; i++)
		{
			old[channel][i] = 0.f;
		}
		
		skipcount[channel] = 0;
		gain[channel] = 0.f;		// all-pass coefficient
		fbout[channel] = 0.f;		// last output, fed back into the input
	
		// LFO step in radians per sample: 0.4 Hz at 44100 Hz gives about 5.7e-5.
		lfoskip[channel] = (float) (freq * 2.f * Math.PI / mSampleRate);
		phase[channel] = startphase;
	
		// Second channel runs the LFO half a period apart
		if (channel == 1)
			phase[channel] += (float)Math.PI;
		
		return true;
	}
	
	@Override
	protected boolean processSimpleMono(float[] buffer, int len, int channel)
	{
		// Samples are interleaved: this channel's samples sit at channel, channel+mChannels, and
		// so on below len.
		for (int index = channel; index < len; index += mChannels)
		{		
			float inSample = buffer[index];
			float m;
	
			// Calculate sample at next delay
			m = inSample + fbout[channel] * fb / 100.f;
	
			// Update the LFO gain every lfoskipsamples samples
			if ((skipcount[channel]++) % lfoskipsamples == 0)
			{	
				// The test above has already incremented skipcount, so the angle is the sample
				// count times lfoskip plus the start phase. The cosine is then mapped into 0..1.
				gain[channel] = (float)(0.5*(1.0+Math.cos((float)skipcount[channel]*lfoskip[channel]+phase[channel])));
				// Shapes the 0..1 value exponentially with phaserlfoshape 4: an input of 0.5
				// becomes (e^2-1)/(e^4-1), about 0.12, so the sweep spends more time near the low
				// end.
				gain[channel] = (float)((Math.exp(gain[channel] * phaserlfoshape) - 1.0) / (Math.exp(phaserlfoshape) - 1.0));
	
				// Depth over 255 scales the swing: at depth 100 the coefficient ranges from 1 down
				// to about 0.61, and at depth 0 it stays at 1.
				gain[channel] = 1.f - gain[channel] / 255.f * depth;
			}
	
			for (int j = 0; j < stages; j++)
			{
				float tmp = old[channel][j];
				// A first-order all-pass: the slot stores g times its previous value plus the
				// stage input, and the stage output is the previous value minus g times the new
				// slot.
				old[channel][j] = gain[channel] * tmp + m;
				m = -gain[channel] * old[channel][j] + tmp;
			}

			// Save sample for feedback
			fbout[channel] = m;

			// Mix dry and wet signal
			buffer[index] = TrapFloat(((drywet * m) + (255 - drywet) * inSample) / 255.f, -1.0f, 1.0f);
		}
		return true;
	}
}
