/*
 * Normalizes the selection in two read passes. An analysis pass records each channel's minimum and
 * maximum, its sample sum and count, or both. A processing pass then adds a DC offset and
 * multiplies by a gain so the peak meets the target level. Options load from shared preferences in
 * Init, and AfterPromptUser saves them back. Process copies the frames outside the selection
 * unchanged around both passes, while PreviewProcess runs only the passes. Channels that are not
 * enabled are neither measured nor changed.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectNormalize extends Effect {

	protected boolean mDC;//Remove DC Offset
	protected boolean mGain;//Normalize Maximum Amplitude
	protected double mLevel;//decibel
	protected boolean mStereoInd;
	private boolean mAllChannelsEnabled;

	private final int NORMALIZE_DB_MIN = -145;
	private final int NORMALIZE_DB_MAX = 60;
	
	SharedPreferences mPreferences;
	int mEffectFrame;
	
	//DC offset
	double[] mSum;
	int[] mCount;

	//Normalize Max amplitude	
	/** Array[channel] of minimum values */
	float[] mMin;
	/** Array[channel] of maximum values */
	float[] mMax;
	/** Array[channel] of values to add to each sample, for DC removal if requested */
	float[] mOffset;
	/** Array[1 or channel] of values to multiply each sample by, for gain adjustment if requested. */
	float[] mMult;
	
	public EffectNormalize(Activity activity, String path)
	{
		super(activity, path);
	}	
	
	SoundFile.ReadFloatBlockListener analyzeListener = new SoundFile.ReadFloatBlockListener(){
		@Override
		public boolean reportReadBlock(byte[] buffer, float[] floatbuffer, int size, int frameOffset, int endFrame, int bytePerSample, int bytePerReadBatch, int count){
			// A size of -1 ends the read with failure.
			if (size != -1) {
				boolean result = WavReader.byte2f_array(bytePerSample, buffer, size, floatbuffer, 0);
				if (!result)
					return false;

				// This is the interleaved sample count; analyzeMono strides by mChannels from the
				// channel index.
				int frames = size / bytePerSample;
				for (int channel = 0; channel < mChannels; channel ++){
					if (mSoundFile.isChannelEnabled(channel))
						analyzeMono(floatbuffer, frames, channel);
				}
				
				if (!doProgressListener(frameOffset))
					return false;
				else
					return true;
			}
			else
				return false;
		}
	};
	
	
	private void analyzeDC(float[] pSamples, int numSamples, int x) {
		for (int i = x; i < numSamples; i += mChannels) {
			mSum[x] += pSamples[i];
			mCount[x]++;
		}
	}
	
	private void analyzeMinMax(float[] pSamples, int numSamples, int x) {
		for (int i = x; i < numSamples; i += mChannels) {
			float sample = pSamples[i];
			if (sample < mMin[x])
				mMin[x] = sample;
			if (sample > mMax[x])
				mMax[x] = sample;
		}
	}
	
	
	private void analyzeMono(float[] pSamples, int fillEnd, int x){
		if (mGain)
			analyzeMinMax(pSamples, fillEnd, x);
		if (mDC)
			analyzeDC(pSamples, fillEnd, x);
	}

	
	private boolean analyze() throws IOException{
		//Init
		for (int i=0;i<mChannels;i++){
			// Max starts at -1 and min at 1, so the first sample in range replaces both.
			mMax[i] = -1;
			mMin[i] = 1;
			mOffset[i] = 0;
			mSum[i] = 0;
			mCount[i] = 0;
		}
		mSoundFile.setReadFloatBlockListener(analyzeListener);
		if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))
			return false;
		// Without gain the range is set to full scale; processPass then keeps the multiplier at 1
		// anyway.
		if (!mGain){
			for (int i=0;i<mChannels;i++){
				mMin[i] = -1;
				mMax[i] = 1;
			}
		}
		if (mDC)
		{
			for (int i=0; i<mChannels;i++){
				// The offset is minus the mean, and the range shifts with it so the gain uses
				// post-DC peaks: mean 0.1, max 0.6, min -0.4 give offset -0.1 and a range of -0.5
				// to 0.5.
				mOffset[i] = (float)(-mSum[i]/mCount[i]);
				mMin[i] += mOffset[i];
				mMax[i] += mOffset[i];
			}
		}
		return true;
	}
	
	private boolean initVariables(){
		mChannels = mSoundFile.getChannels();
		mFrames = mSoundFile.getFileFrames();
		mSampleRate = mSoundFile.getSampleRate();
		
		mEffectFrame = mEndFrame - mStartFrame + 1;
		
		mMax = new float[mChannels];
		mMin = new float[mChannels];;
		mOffset = new float[mChannels];
		mSum = new double[mChannels];
		mCount = new int[mChannels];
		
		mMult = new float[mChannels];
		
		this.mAllChannelsEnabled = mSoundFile.isAllChannelsEnabled();

		return true;
	}

	private boolean processPass() throws IOException{
		// Apply the desired gain as a multiplier to each sample.
		float m = 1.0f;
		if (mGain) {
			// Converts decibels to amplitude after clamping to [-145, 60]: -1 dB gives 10^(-0.05)
			// ≈ 0.891.
			m = (float) Math.pow(10, TrapDouble(mLevel, NORMALIZE_DB_MIN, NORMALIZE_DB_MAX) / 20.0f);
		}
		mHasEnd = (mEndFrame == mFrames-1)? true:false;
		
		// Each channel is scaled by its own peak when independent scaling is chosen or some
		// channels are disabled. Otherwise one multiplier from the loudest peak over all channels
		// goes in mMult[0], and processMono uses it for every channel.
		if (mStereoInd || !this.mAllChannelsEnabled) {
			// Normalize each channel within itself. 
			for (int i=0;i<mChannels;i++){
				float mult = Math.max(Math.abs(mMax[i]), Math.abs(mMin[i]));
				if (mult > 0  && mGain) {
					// With m = 0.891 and a peak of 0.5 the multiplier is about 1.78; a silent
					// channel (peak 0) keeps 1 instead of dividing by zero.
					mMult[i] = m / mult;
				}
				else
					mMult[i] = 1;
			}
		} else {
			// Normalize all channels together. 
			float min = 1.0f;
			float max = -1.0f;
			for (int i=0;i<mChannels;i++){
				if (max < mMax[i]) max = mMax[i];
				if (min > mMin[i]) min = mMin[i];
			}
			float mult = Math.max(Math.abs(min), Math.abs(max));
			if (mult > 0 && mGain)
				mMult[0] = m / mult;
			else
				mMult[0] = 1.0f;
		}
		
		mSoundFile.setReadFloatBlockListener(processListener);
		if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))
			return false;
		else
			return true;
	}
	
	@Override
	public boolean CheckWhetherSkipEffect(SoundFile file) {
		if (!this.mGain && !this.mDC)
			return true;
		else
			return false;
	}

	@Override
	public String GetEffectDescription(){
		String TrueStr = String.format(mParentActivity.getResources().getString(R.string.effect_true));
		String FalseStr = String.format(mParentActivity.getResources().getString(R.string.effect_false));
		
		String mainStr = String.format(mParentActivity.getResources().getString(R.string.effect_normalize_description),
				GetEffectName(),
				mDC?TrueStr:FalseStr, mGain?TrueStr:FalseStr, mStereoInd?TrueStr:FalseStr);
		if (mGain){
			mainStr += String.format(mParentActivity.getResources().getString(R.string.effect_normalize_maxamplitude), this.mLevel);
		}
		return mainStr;
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_normalize_menu_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_normalize_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_normalize_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_normalize_process);
	}
	
	
	@Override
	public boolean Init() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		mDC = mPreferences.getBoolean("Normalize_RemoveDcOffset", true);
		mGain = mPreferences.getBoolean("Normalize_Normalize", true);
		mLevel = mPreferences.getFloat("Normalize_Level", -1.0f);
		// Stored levels are treated as non-positive: 3 becomes -3.
		if (mLevel > 0.0) {
			mLevel = -mLevel;
		}
		mStereoInd = mPreferences.getBoolean("Normalize_StereoIndependent", true);
		return true;
	}
	
	public boolean AfterPromptUser() {
		SharedPreferences.Editor prefEditor = mPreferences.edit();
		prefEditor.putBoolean("Normalize_RemoveDcOffset", mDC);
		prefEditor.putBoolean("Normalize_Normalize", mGain);
		prefEditor.putFloat("Normalize_Level", (float)mLevel);
		prefEditor.putBoolean("Normalize_StereoIndependent", mStereoInd);
		prefEditor.apply();
		return true;
	}

	@Override
	public boolean PreviewProcess() {
		try {
			if (!initVariables())
				return false;

			// Progress covers the selection twice, once per pass.
			mAllFrames = mEffectFrame * 2;
			mStartFrameOffset = 0;
			if (!analyze()){
				return false;
			}
			mStartFrameOffset = mEffectFrame;
			if (!processPass()){
				return false;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean Process() {
		try {
			if (!initVariables())
				return false;
			
			// With neither option there is nothing to write, so success is returned at once.
			if (!mGain && !mDC)
				return true;

			// The whole file is written once, and the selection is read once more for analysis.
			mAllFrames = mFrames + mEffectFrame;
			if (!saveUnchangedSoundStart(0, false)){
				return false;
			}
			mStartFrameOffset = mStartFrame - 1;
			if (!analyze()){
				return false;
			}
			mStartFrameOffset = mStartFrame - 1 + mEffectFrame;
			if (!processPass()){
				return false;
			}
			if (!saveUnchangedSoundEnd(mStartFrame - 1 + 2*mEffectFrame, true)){
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	@Override
	protected boolean doReadBlock(byte[] buffer, float[] floatbuffer, int size,
			int frameOffset, int endFrame, int bytePerSample,
			int bytePerReadBatch) {
		if (!WavReader.byte2f_array(bytePerSample, buffer, size, floatbuffer, 0))
			return false;
		boolean isLastBatch = (mHasEnd && (size/bytePerReadBatch+frameOffset == endFrame))? true:false;
		
		for (int channel = 0; channel < mChannels; channel ++){
			if (mSoundFile.isChannelEnabled(channel))
				if (!processMono(floatbuffer, size/bytePerSample, channel)){
					return false;
				}
		}
		
		if (!saveProcessData(buffer, floatbuffer, size, bytePerSample, isLastBatch, true))
			return false;	
		else
			return true;
	}

	@Override
	public DialogFragment getDialog() {
		return NormalizeDialog.newInstance(this);
	}
	
	protected boolean processMono(float[] in, int size, int start)
	{
		// This must match the branch taken in processPass, since mMult[0] alone is filled when
		// channels are scaled together.
		float mult = (!mStereoInd && this.mAllChannelsEnabled) ? mMult[0] : mMult[start];
		for (int i=start;i<size;i+=mChannels){
			// The DC offset is added before scaling, matching the shifted range the multiplier was
			// computed from.
			in[i] = (in[i] + mOffset[start]) * mult;
		}
		return true;
	}
}
