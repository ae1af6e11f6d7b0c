/*
 * Swaps the left and right channels of a two-channel file. The effect is only offered for stereo
 * files and always covers the full file. InitProcess opens a writer and starts an undo step.
 * Process reads every block through doReadBlock, which converts the block to floats, swaps each
 * pair and saves it back with the same length.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectSwapChannels extends Effect{
	public EffectSwapChannels(Activity parentActivity, String effectTitle) {
		super(parentActivity, effectTitle);
	}
	
	@Override
	public boolean CheckWhetherFullRange() {
		return true;
	}
	
	@Override
	public boolean CheckWhetherSkipInMenu(SoundFile mCurrentSound) {
		// Hidden from the menu unless a sound is loaded and it has exactly two channels.
		return mCurrentSound == null || mCurrentSound.getChannels() != 2;
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_swap_channels_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_swap_channels_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_swap_channels_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_swap_channels_process);
	}

	@Override
	public boolean InitProcess() {
		mCurWavWriter = CreateWavWriter();
		if (mCurWavWriter == null) {
			return false;
		}
		mSoundFile.beginUndo(GetEffectName(), false, true);
		return true;
	}

	@Override
	public boolean Process() {
		try {
	    	// Refuses to run on anything but stereo input.
	    	if (mSoundFile.getChannels() != 2){
	    		return false;
	    	}
	       	mFrames = mSoundFile.getFileFrames();
	       	mAllFrames = mFrames;
	       	
			mSoundFile.ResetDrawPosition();
			mSoundFile.setReadFloatBlockListener(processListener);
	       	mStartFrameOffset = 0;
        	mHasEnd = true;
        	// Reads every block of the file, since the effect has no selection range.
        	if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks())){
        		return false;
        	}
	    
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean doReadBlock(byte[] blockData, float[] resBuffer,
			int blockTotal, int block, int bl, int bytewidth, int nbpf) {
    	boolean endEffect = (mHasEnd && blockTotal / nbpf + block == bl);

    	if (!WavReader.byte2f_array(bytewidth, blockData, blockTotal, resBuffer, 0))
			return false;

    	if ( !processOne( resBuffer, blockTotal / bytewidth )){
    		return false;
    	}

		// Swapping keeps the sample count, so the block is saved with its original byte length.
		if (!saveProcessData(blockData, resBuffer, blockTotal, bytewidth, endEffect, true)){
			return false;
		}
		return true;
	}

	protected boolean processOne(float[] data, int samplesRead) {
		// Swaps each interleaved pair, e.g. [L0, R0, L1, R1] becomes [R0, L0, R1, L1].
		for (int i=0;i<samplesRead;i+=2) {
			float t = data[i];
			data[i] = data[i+1]; 
			data[i+1] = t;
		}
		return true;
	}

}
