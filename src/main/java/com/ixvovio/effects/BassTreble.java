package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

/**
 * Bass and treble shelving filters in series for each channel. An optional second pass scales the
 * output peak to dB_level.
 */
public class BassTreble extends EffectTwoPassSimpleMono {

	double dB_bass;
	double dB_treble;
	double dB_level;
	double mPreGain;
	boolean mbNormalize;
	SharedPreferences mPreferences;

    double mMax;
	boolean initialazed;
	float[] xn1Bass, xn2Bass, yn1Bass, yn2Bass; // history
	float[] a0Bass, a1Bass, a2Bass, b0Bass, b1Bass, b2Bass; // bass Coefficents                                                       	
	float[] xn1Treble, xn2Treble, yn1Treble, yn2Treble; // history
	float[] a0Treble, a1Treble, a2Treble, b0Treble, b1Treble, b2Treble; // treble
																		// Coefficents

	static final int bassType = 0;
	static final int trebleType = 1;

	public BassTreble(Activity parentActivity, String path) {
		super(parentActivity, path);
	}



	private void Coefficents(double Frequency, float BandWidth,
			double gainValue, int type, float[] a0, float[] a1, float[] a2,
			float[] b0, float[] b1, float[] b2, int channel) {

		// Centre frequency in radians per sample; 250 Hz at 44100 Hz gives about 0.0356.
		final double Fc = Frequency * 2 * Math.PI / mSampleRate;
		// A = 10^(gain/40), the square root of the linear gain; +12 dB gives about 1.995.
		final double A = Math.exp(gainValue / 40 * Math.log(10));

		// BandWidth sets the shelf slope; with 0.4 and 0 dB gain, _beta = sqrt(5), about 2.236.
		final double _beta = Math.sqrt((A * A + 1) / BandWidth
				- (A - 1) * (A - 1));
		// bassType builds the low-shelf form and every other type the high-shelf form. They differ
		// only in the signs of the cos terms.
		if (type == bassType) {
			b0[channel] = (float) (A * ((A + 1) - (A - 1) * Math.cos(Fc) + _beta
					* Math.sin(Fc)));
			b1[channel] = (float) (2 * A * ((A - 1) - (A + 1) * Math.cos(Fc)));
			b2[channel] = (float) (A * ((A + 1) - (A - 1) * Math.cos(Fc) - _beta
					* Math.sin(Fc)));
			a0[channel] = (float) ((A + 1) + (A - 1) * Math.cos(Fc) + _beta
					* Math.sin(Fc));
			a1[channel] = (float) (-2 * ((A - 1) + (A + 1) * Math.cos(Fc)));
			a2[channel] = (float) ((A + 1) + (A - 1) * Math.cos(Fc) - _beta
					* Math.sin(Fc));
		} else {

			b0[channel] = (float) (A * ((A + 1) + (A - 1) * Math.cos(Fc) + _beta
					* Math.sin(Fc)));
			b1[channel] = (float) (-2 * A * ((A - 1) + (A + 1) * Math.cos(Fc)));
			b2[channel] = (float) (A * ((A + 1) + (A - 1) * Math.cos(Fc) - _beta
					* Math.sin(Fc)));
			a0[channel] = (float) ((A + 1) - (A - 1) * Math.cos(Fc) + _beta
					* Math.sin(Fc));
			a1[channel] = (float) (2 * ((A - 1) - (A + 1) * Math.cos(Fc)));
			a2[channel] = (float) ((A + 1) - (A - 1) * Math.cos(Fc) - _beta
					* Math.sin(Fc));

		}

	}

	/**
	 * Two direct-form biquads, bass then treble, each divided by a0. The history advances on every
	 * call, so samples of a channel must arrive in order.
	 */
	private float DoFilter(float x0, int channel) {

		float y0 = (b0Bass[channel] * x0 + b1Bass[channel]
				* xn1Bass[channel] + b2Bass[channel] * xn2Bass[channel]
				- a1Bass[channel] * yn1Bass[channel] - a2Bass[channel]
				* yn2Bass[channel])
				/ a0Bass[channel];

		xn2Bass[channel] = xn1Bass[channel];
		xn1Bass[channel] = x0;
		yn2Bass[channel] = yn1Bass[channel];
		yn1Bass[channel] = y0;

		x0 = y0;
		y0 = (b0Treble[channel] * x0 + b1Treble[channel] * xn1Treble[channel]
				+ b2Treble[channel] * xn2Treble[channel] - a1Treble[channel]
				* yn1Treble[channel] - a2Treble[channel] * yn2Treble[channel])
				/ a0Treble[channel];

		xn2Treble[channel] = xn1Treble[channel];
		xn1Treble[channel] = x0;
		yn2Treble[channel] = yn1Treble[channel];
		yn1Treble[channel] = y0;

		// Tracks the absolute peak over all channels, taken before the pass-1 division by mPreGain
		// and before clipping.
		if (mMax < Math.abs(y0))
			mMax = Math.abs(y0);
		return y0;

	}

	public boolean AfterPromptUser() {
		SharedPreferences.Editor Editor = mPreferences.edit();
		Editor.putFloat("BassTreble_Bass", (float) dB_bass);
		Editor.putFloat("BassTreble_Treble", (float) dB_treble);
		Editor.putFloat("BassTreble_Level", (float) dB_level);
		Editor.putBoolean("BassTreble_Normalize", mbNormalize);
		Editor.apply();
		return true;
	}

	@Override
	public DialogFragment getDialog() {
		return BassTrebleDialog
				.newInstance(this);
	}

	@Override
	public String GetEffectDescription() {
		if (mbNormalize)
			return String.format(mParentActivity.getResources().getString(
					R.string.effect_basstreble_description),
					GetEffectName(), (float) dB_bass, (float) dB_treble,
					(float) dB_level);
		else
			return String
					.format(mParentActivity
							.getResources()
							.getString(
									R.string.effect_basstreble_description1),
							GetEffectName(), (float) dB_bass,
							(float) dB_treble);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(
				R.string.effect_basstreble_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(
				R.string.effect_basstreble_name_eng);
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(
				R.string.effect_basstreble_menu_name);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(
				R.string.effect_basstreble_process);
	}

	@Override
	public boolean Init() {
		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(mParentActivity);
		dB_bass = mPreferences.getFloat("BassTreble_Bass", 0);
		dB_treble = mPreferences.getFloat("BassTreble_Treble", 0);
		dB_level = mPreferences.getFloat("BassTreble_Level", -1);
		mbNormalize = mPreferences.getBoolean("BassTreble_Normalize", true);
		// A positive target level is clamped to 0 dB.
		dB_level = dB_level > 0 ? 0 : dB_level;
		initialazed = false;
		return true;
	}

	@Override
	protected boolean initPass1() {
		mMax = 0;
		if (mbNormalize) {
			// Headroom in dB for the expected boost: the treble boost plus 6, or the bass boost if
			// larger, and at least 6 when bass is cut. Bass +9 with treble +4 gives 10 dB, about
			// 3.16.
			mPreGain = dB_treble > 0 ? dB_treble + 6 : 0;
			mPreGain = dB_bass >= 0 ? (mPreGain > dB_bass ? mPreGain : dB_bass)
					: (mPreGain > 6 ? mPreGain : 6);
			mPreGain = Math.exp(mPreGain / 20 * Math.log(10)); 
		}
		else mPreGain = 1; 
		// Without normalising, only the first pass runs.
		if (!mbNormalize)
			disableSecondPass();
		return true;
	}

	@Override
	protected boolean initPass2() {
		return mbNormalize;
	}

	@Override
	protected boolean newTrackPass1(int channel) {
		// The arrays are sized once, on the first channel. History is reset on every track so
		// filter state does not carry between channels.
		if (!initialazed) {
			xn1Bass =new float [mChannels];
			xn2Bass =new float [mChannels];
			yn1Bass =new float [mChannels];
			yn2Bass =new float [mChannels];
			a0Bass =new float [mChannels];
			a1Bass =new float [mChannels];
			a2Bass =new float [mChannels];
			b0Bass =new float [mChannels];
			b1Bass =new float [mChannels];
			b2Bass =new float [mChannels];
			xn1Treble =new float [mChannels];
			xn2Treble =new float [mChannels];
			yn1Treble =new float [mChannels];
			yn2Treble =new float [mChannels];
			b0Treble =new float [mChannels];
			b1Treble =new float [mChannels];
			b2Treble =new float [mChannels];
			a0Treble =new float [mChannels];
			a1Treble =new float [mChannels];
			a2Treble =new float [mChannels];
			initialazed = true;
		}
		xn1Bass[channel] = 0;
		xn2Bass[channel] = 0;
		yn1Bass[channel] = 0;
		yn2Bass[channel] = 0;

		xn1Treble[channel] = 0;
		xn2Treble[channel] = 0;
		yn1Treble[channel] = 0;
		yn2Treble[channel] = 0;

		// The bass shelf sits at 250 Hz and the treble shelf at 4000 Hz, both with slope 0.4.
		Coefficents(250, (float) 0.4, dB_bass, bassType, a0Bass,
				a1Bass, a2Bass, b0Bass, b1Bass, b2Bass, channel);
		Coefficents(4000, (float) 0.4, dB_treble, trebleType, a0Treble,
				a1Treble, a2Treble, b0Treble, b1Treble, b2Treble, channel);

		return true;
	}

	@Override
	protected boolean processPass1(float[] buffer, int len, int channel) {
		// channel is also the start offset in the interleaved buffer
		for (int pos = channel; pos < len; pos += mChannels) {
			buffer[pos] = TrapFloat((float) (DoFilter(buffer[pos],
					channel) / mPreGain), -1.0f, 1.0f);
		}

		return true;
	}

	@Override
	protected boolean processPass2(float[] buffer, int len, int pos) {
		// A silent result (mMax of 0) is left as it is, which avoids dividing by zero.
		if (mMax != 0) {
			// mPreGain undoes the pass-1 division, and deltaDB moves the peak to dB_level. At -1
			// dB with mMax 1.5, deltaDB is about 0.594, giving a peak of about 0.891.
			float deltaDB = (float) (Math.pow(10, dB_level / 20) / mMax);

			while (pos < len) {
				buffer[pos] = TrapFloat((float) (buffer[pos] * (mPreGain * deltaDB)),
						-1.0f, 1.0f);
				pos += mChannels;
			}
		}
		return true;
	}
}
