/*
 * Resamples the whole file to mNewSampleRate and replaces the sound with the result. Init loads
 * the stored target rate and AfterPromptUser stores it back. InitProcess opens a writer at the new
 * rate and starts an undo step. Process sizes one resampler per channel and the output buffers,
 * then streams every frame through doReadBlock, which converts bytes to floats, passes each
 * channel through its resampler into one shared output buffer and saves it. Outside preview the
 * file is then reopened from the writer's output and redrawn, and EndProcess releases the
 * resamplers and either applies or rolls back the undo.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectResample extends Effect {
	public int mNewSampleRate = 44100;
	private double mFactor;
	private float[] mOutFloatBuffer;
	private byte[] mOutByteData;
	private int mOutBufferLen;
	private Resample[] mResample;
	private boolean mResetAudioTrack;
	SharedPreferences mPreferences;

	public EffectResample(Activity parentActivity, String effectTitle) {
		super(parentActivity, effectTitle);
	}
	
	private boolean initVariables(){
     	mChannels = mSoundFile.getChannels();
     	mFrames = mSoundFile.getFileFrames();
     	mSampleRate = mSoundFile.getSampleRate();
   	
    	// Ratio of output to input rate, e.g. 22050 Hz to 44100 Hz gives 2.0 and 48000 Hz to 44100
    	// Hz gives 0.91875.
    	mFactor = 1. * mNewSampleRate / mSampleRate;
    	// Output can be up to mFactor times the input buffer, plus 10 values of slack; e.g. a
    	// 4096-value buffer at factor 2.0 gives 8202.
    	mOutBufferLen = (int) (mSoundFile.getCurBufferLen() * mFactor + 10);
    	mOutFloatBuffer = new float[mOutBufferLen];
    	int bw = mSoundFile.getBytewidth();
    	// Room for every float of the output buffer once it is packed back into bytewidth-sized
    	// samples.
    	mOutByteData = new byte[mOutBufferLen * bw];
       	
    	mResample = new Resample[mChannels];
    	for (int i = 0; i < mChannels; i++) {
    	    mResample[i] = new Resample();
    	    // Stops at the first resampler that fails; the ones already created stay in mResample
    	    // and are closed by EndProcess.
    	    if (!mResample[i].init(true, mFactor, mFactor)){
    	    	return false;
    	    }
    	}
		return true;
	}
	
	private int processMono(float[] data, int samplesRead, boolean end, int channel) {
    	// Every channel writes into the same mOutFloatBuffer; the result is the number of values
    	// produced, and doReadBlock treats a negative value as failure.
    	return mResample[channel].process(mFactor, data, samplesRead, end,  mOutFloatBuffer, mOutBufferLen, mChannels, channel);
	}



	private boolean processPass() throws IOException {
		
    	// The whole file is read, so the last block always ends the effect.
    	mHasEnd = true;
		mSoundFile.setReadFloatBlockListener(processListener);
		// Frames 0 to mFrames-1 inclusive, i.e. every frame of the file.
		Blocks largeSelectionBlocks = mSoundFile.getBlocks().copy(0, mFrames - 1);
		if (!mSoundFile.ReadFileFloatBlocks(largeSelectionBlocks)) {
			return false;
		}
		
		
		return true;
	}

	public boolean AfterPromptUser() {
		SharedPreferences.Editor ed = mPreferences.edit();
    	ed.putInt("Resample_NewSampleRate", mNewSampleRate);
    	ed.apply();
    	return true;
	}

	@Override
	public boolean EndProcess(boolean reset) {
		if (mResample != null) {
			for (Resample resample : mResample)
				if (resample != null)
					resample.close();
			mResample = null;
		}
		try {
			// On reset the undo step is applied and the audio track is flagged for rebuilding;
			// otherwise the file is rolled back and the written output is deleted.
			if (reset) {
				mResetAudioTrack = true;
				mSoundFile.applyUndo();
			} else {
				mSoundFile.undoWithoutRedo();
				if (!mCurWavWriter.deleteWaveFile()) {
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public String GetEffectDescription() {
		String descriptionFormat = mParentActivity.getResources().getString(R.string.effect_resample_description);
		return String.format(descriptionFormat, GetEffectName(), mNewSampleRate);
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_resample_menu_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_resample_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_resample_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_resample_process);
	}

	@Override
	public boolean Init() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		// Falls back to 44100 Hz when no rate has been stored yet.
		mNewSampleRate = mPreferences.getInt("Resample_NewSampleRate", 44100);
		return true;
	}

	@Override
	public boolean InitProcess() {
     	mResetAudioTrack = false;
     	mCurWavWriter = CreateWavWriter();
     	if (mCurWavWriter == null) {
     		return false;
     	}
     	// The writer gets the target rate before any data reaches it.
     	mCurWavWriter.setSampleRate(mNewSampleRate);
     	mSoundFile.beginUndo(GetEffectName(), true, true);
		return true;
	}

	@Override
	public boolean PreviewProcess() {
		return true;
	}

	@Override
	public boolean Process() {
    	try {
    	    if (!initVariables()) {
    	    	return false;
    	    }
        	mAllFrames = mFrames;
        	mStartFrameOffset = 0;
         	if (!processPass()) {
        		return false;
        	}

         	if (!isPreview){
	        	mCurWavWriter.closeWaveFile();
				// The new file has a different frame count, so it is reopened with the
				// size-changing call and redrawn over its full length.
				mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());
				int filesize = mSoundFile.getFileFrames();
				drawSound(0, filesize - 1, 0, true, true);
         	}
        } catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean ResetAudioTrack() {
		return mResetAudioTrack;
	}

	@Override
	public SoundViewParams afterEffect(
			int prevMaxAmpl, double prevScalePixelsInFrame,
			int prevOffsetFrames, int prevSelectionStart, int prevSelectionEnd,
			boolean fitToRect
			) {
		double newScalePixelsInFrame = 1.f;
		int newOffsetFrames = 0;
		// The view is reset to the start at scale 1 because the old offsets and selection refer to
		// the old frame count.
		return new SoundViewParams( 0, newScalePixelsInFrame, newOffsetFrames, mSoundFile.getMaxScreenFrame(), 0, fitToRect);
	}
	@Override
	protected boolean doReadBlock(byte[] blockData, float[] resBuffer,
			int blockTotal, int block, int bl, int bytewidth, int nbpf) {
		if (!WavReader.byte2f_array(bytewidth, blockData, blockTotal, resBuffer, 0)){
			return false;
		}
    	// Only the block that reaches the last block index (block + blockTotal/nbpf == bl) marks
    	// the end, and only because mHasEnd is set.
    	boolean endEffect = (mHasEnd && blockTotal / nbpf + block == bl);
    	int outputFrames = 0;
    	for (int ch = 0; ch < mChannels; ch++) {
    	    // blockTotal/bytewidth is the number of float samples converted from this block.
    	    int outAfterProcess = processMono(resBuffer, blockTotal/bytewidth, endEffect, ch);
    	    if (outAfterProcess < 0)
    	    	return false;
    	    else
    	    	outputFrames += outAfterProcess;
    	}
    	
    	// The byte length is outputFrames * bytewidth, taken from the resampled buffer rather than
    	// the input block.
    	if ( !saveProcessData( mOutByteData, mOutFloatBuffer, outputFrames * bytewidth, bytewidth, false, false )){
        	return false;
    	}
    	return true;
	}

	@Override
	public DialogFragment getDialog() {
		return ResampleDialog.newInstance(this);
	}

	@Override
	public long getNeedSize() {
		// Scales the size to save by the rate ratio, e.g. 10,000,000 bytes at 22050 Hz to 44100 Hz
		// needs 20,000,000.
		return (long) ((mSoundFile.getSizeToSave()* 1. *mNewSampleRate)/mSoundFile.getSampleRate());
	}

	@Override
	public boolean isHeedCheckSizeOnStart() {
		return true;
	}

	@Override
	public boolean isHeedCheckSizeOnOpen() {
		return false;
	}
}
