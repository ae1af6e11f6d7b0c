/*
 * Mixes a two-channel file down to one channel by averaging each left/right pair. The effect is
 * only offered for stereo files and always covers the full file. InitProcess opens a one-channel
 * writer, starts an undo step and resets the draw data for the channel change. Process reads every
 * block through doReadBlock, which halves each block and saves it, and EndProcess rebuilds draw
 * data and flags the audio track for a reset when the change is kept.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectStereoToMono extends Effect{
	
	private boolean mResetAudioTrack;
	public EffectStereoToMono(Activity parentActivity, String effectTitle) {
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
	public boolean EndProcess(boolean reset) {
		// A kept result changes the channel count, so draw data is rebuilt and the audio track
		// must be recreated.
		if (reset){
			mResetAudioTrack = true;
			mSoundFile.ReinitFromDrawDataAfterChannelsChange();
		}
		return super.EndProcess(reset);
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_stereotomono_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_stereotomono_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_stereotomono_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_stereotomono_process);
	}

	@Override
	public boolean InitProcess() {
     	mResetAudioTrack = false;
		mCurWavWriter = CreateWavWriter();
		if (mCurWavWriter == null) {
			return false;
		}
		// Output is written with one channel.
		mCurWavWriter.setChannels(1);
		mSoundFile.beginUndo(GetEffectName(), false, true);
		mSoundFile.ResetDrawDataStereoToMono();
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
	public boolean ResetAudioTrack() {
		return mResetAudioTrack;
	}
	
	@Override
	protected boolean doReadBlock(byte[] blockData, float[] resBuffer,
			int blockTotal, int block, int bl, int bytewidth, int nbpf) {
    	boolean endEffect = (mHasEnd && blockTotal / nbpf + block == bl);

    	if (!WavReader.byte2f_array(bytewidth, blockData, blockTotal, resBuffer, 0)){
			return false;
		}

    	if (!processOne( resBuffer, blockTotal / bytewidth)){
    		return false;
    	}

		// Half the samples remain after mixing, so half the bytes are saved.
		if (!saveProcessData(blockData, resBuffer, blockTotal / 2, bytewidth, endEffect, true)){
			return false;
		}
		return true;
	}

	protected boolean processOne(float[] data, int samplesRead) {
		for (int i=0,osi = 0;i<samplesRead; i+=2,osi++) {
			// Averages each pair in place, e.g. left 0.5 and right -0.1 give 0.2; osi never passes
			// i, so no pair is overwritten before it is read.
			data[osi] = (data[i] + data[i + 1]) / 2;
		}
		return true;
	}
}
