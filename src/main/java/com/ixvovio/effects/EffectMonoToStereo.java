/*
 * Turns a mono file into stereo by writing every sample twice, once per output channel, across the
 * whole file. InitProcess sets up a two-channel writer, output buffers and an undo step, and
 * resets the draw data. Process streams all blocks through doReadBlock. A committed EndProcess
 * rebuilds the draw data and makes ResetAudioTrack return true.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectMonoToStereo extends Effect{
	
	private float[] mOutFloatBuffer;
	private byte[] mOutByteBuffer;
	private boolean mResetAudioTrack;
	
	public EffectMonoToStereo(Activity activity, String path)
	{
		super(activity, path);
	}
	
	@Override
	public boolean CheckWhetherFullRange(){
		return true;
	}
	

	@Override
	public boolean CheckWhetherSkipInMenu(SoundFile file) {
		// Offered only for files with exactly one channel; Process rechecks this and fails
		// otherwise.
		if (file == null || file.getChannels() != 1)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean EndProcess(boolean bChange) {
		if (bChange){
			mResetAudioTrack = true;
			mSoundFile.ReinitFromDrawDataAfterChannelsChange();
		}		
		return super.EndProcess(bChange);
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_monotostereo_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_monotostereo_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_monotostereo_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_monotostereo_process);
	}
		
	@Override
	public boolean InitProcess() {
		mResetAudioTrack = false;
		mCurWavWriter = CreateWavWriter();
		if (mCurWavWriter==null) return false;
		// The output holds two samples per input sample, so the buffers are twice the current
		// buffer length; the byte buffer also scales by bytes per sample.
		int localFramesLen = mSoundFile.getCurBufferLen() * 2;
		mOutFloatBuffer = new float[localFramesLen];
		mOutByteBuffer = new byte[localFramesLen * mSoundFile.getBytewidth()];
		mCurWavWriter.setChannels(2);
		
		mSoundFile.beginUndo(GetEffectName(), false, true);
		mSoundFile.ResetDrawDataMonoToStereo();
		return true;
	}
	
	@Override
	public boolean Process() {
		try {
			if (mSoundFile.getChannels()!=1) return false;
			mFrames = mSoundFile.getFileFrames(); mAllFrames = mFrames;
			mSoundFile.ResetDrawPosition();
			mSoundFile.setReadFloatBlockListener(processListener);
			mStartFrameOffset = 0;
			// The whole file is processed from frame 0 to the last frame, so the final block
			// always ends the output.
			mHasEnd = true;
			
			if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks()))
				return false;
			else
				return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}


	@Override
	protected boolean doReadBlock(byte[] buffer, float[] floatbuffer, int size,
			int frameOffset, int endFrame, int bytePerSample,
			int bytePerReadBatch) {
		boolean isLastBatch = (mHasEnd && (size/bytePerReadBatch+frameOffset == endFrame))? true:false;
		if (!WavReader.byte2f_array(bytePerSample, buffer, size, floatbuffer, 0))
			return false;
		
		if (!processOne(floatbuffer, size/bytePerSample)){
			return false;
		}		
		// Saves the duplicated buffers, whose byte size is twice the input block's.
		if (!saveProcessData(mOutByteBuffer, mOutFloatBuffer, size*2, bytePerSample, isLastBatch, true))
			return false;		
		return true;
	}


	protected boolean processOne(float[] pSamples, int numFrames){
		// i advances two slots per input sample: input [a, b] becomes [a, a, b, b].
		for (int i = 0,j=0; j < numFrames;j++) {
			float sample = pSamples[j];
			mOutFloatBuffer[i++] = sample;
			mOutFloatBuffer[i++] = sample;
		}
		
		return true;
	}


	@Override
	public boolean ResetAudioTrack() {
		return mResetAudioTrack;
	}
}
