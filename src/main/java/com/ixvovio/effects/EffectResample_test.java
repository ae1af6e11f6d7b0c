/*
 * Resamples the whole sound to the rate held in mNewSampleRate, which Init loads from shared
 * preferences and AfterPromptUser saves back. InitProcess must run first: it creates the WAV
 * writer at the new rate and opens an undo step. Process then builds one resampler per channel and
 * reads the file in float blocks. Each block goes through doReadBlock, which resamples every
 * channel, interleaves the results and saves them to the writer. EndProcess commits the undo step
 * on success, or reverts it and deletes the output file.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectResample_test extends Effect {

	/**
	 * One resampler per channel, all built in initVariables with the same factor, so each channel
	 * keeps its own state across blocks.
	 */
	private Resample[] mResample;
	private double mFactor;
	private int mOutBufferLen;
	private float[] mOutFloatBuffer;
	private float[] tempProcessBuffer;
	private int[] bufferRest;
	private int[] curReadCount;
	private boolean mResetAudioTrack;
	
	
	protected int mNewSampleRate = 44100;

	SharedPreferences mPreferences;
	

	public EffectResample_test(Activity activity, String tempDirName) {
		super(activity, tempDirName);
	}

	@Override
	public String GetEffectDescription() {
		return String.format(mParentActivity.getResources().getString(R.string.effect_resample_description), GetEffectName(), mNewSampleRate);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString((R.string.effect_resample_name));
	}

	@Override
	public String GetEffectMenuName() {		
		return mParentActivity.getResources().getString((R.string.effect_resample_menu_name));
	}
	
	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString((R.string.effect_resample_process));
	}

	@Override
	public boolean Process() {
		boolean ok = false;
		
		try {
			if (!initVariables())
				return false;
		
			mAllFrames = mFrames;
			mStartFrameOffset = 0;
			
			ok = processPass();

			if (!ok)
				return false;

			if (!isPreview) {

				// finish processing
				mCurWavWriter.closeWaveFile();

				mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());
				// redraw sound first time
				drawSound(0, mSoundFile.getFileFrames() - 1, 0, true, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		}

		return ok;

	}

	@Override
	public boolean PreviewProcess() {
		return true;
	}

		
	
	private boolean initVariables() {

		
		mChannels = mSoundFile.getChannels();
		mFrames = mSoundFile.getFileFrames();
		mSampleRate = mSoundFile.getSampleRate();
		
	
		// Output-to-input rate ratio; for example 44100 / 22050 gives 2.0.
		mFactor  = 1.0 *mNewSampleRate / mSampleRate;
		// The int cast covers only the product plus 10, before dividing by channels: a 4096
		// buffer, factor 2.0 and stereo give (8192 + 10) / 2 = 4101 frames per channel.
		mOutBufferLen = (int)(mSoundFile.getCurBufferLen() * mFactor+10) / mChannels;

		mOutFloatBuffer = new float[mOutBufferLen];
		// Holds interleaved output together with frames carried over from the previous block.
		tempProcessBuffer = new float[mOutBufferLen*mChannels*4];
		// todo free when end
		bufferRest = new int[mChannels];
		curReadCount = new int[mChannels];
		
		mResample = new Resample[mChannels];
		for (int i=0; i<mChannels; i++){
			mResample[i] = new Resample();
			if (!mResample[i].init(true, mFactor, mFactor))
				return false;
			bufferRest[i] = 0;
			curReadCount[i] = 0;			
		}

		return true;
	}
	
	private boolean processPass() throws IOException {
		
		mHasEnd = true;

		mSoundFile.setReadFloatBlockListener(processListener);
		return mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(0, mFrames-1));

	}
	

	@Override
	protected boolean doReadBlock(byte[] byteData, float[] floatbuff,
			final int readCount, final int frameOffset, final int frames,
			final int bytewidth, final int framebytes) {
		
		
		boolean ok = true;


		if (!WavReader.byte2f_array(bytewidth, byteData, readCount, floatbuff, 0)) {
			return false;
		} 

		
		// The last block is the one whose frames end exactly at the file's frame count; for
		// example, an offset of 900 plus 100 frames read in a 1000-frame file.
		boolean lastBlock = (mHasEnd && (readCount / framebytes + frameOffset) == frames);
		// process frame 
		
		if (mChannels == 1){
			// Mono needs no interleaving, so the resampled floats are saved straight from
			// mOutFloatBuffer.
			int floatReadCount = mResample[0].process(mFactor, floatbuff, readCount/bytewidth, lastBlock, mOutFloatBuffer, mOutBufferLen,0,0);
			if (floatReadCount<0)
				return false;
			//write
			byte[] outByteBuffer = new byte[floatReadCount * bytewidth];
			if (!saveProcessData(outByteBuffer, mOutFloatBuffer,floatReadCount * bytewidth, bytewidth,false, false))
				return false;
		} else {
			
			// todo  res  samples
			int lastStreamFrame = mOutBufferLen;
			for (int i=0; i<mChannels; i++){
				// New frames for this channel go after the frames it carried over from the
				// previous block.
				int startIdx = bufferRest[i]*mChannels;
				
				
				int floatReadCount = mResample[i].process(mFactor, floatbuff, readCount/bytewidth, lastBlock, mOutFloatBuffer, mOutBufferLen,mChannels,i);
				
				
				for (int idx=0; idx < floatReadCount; idx++){
					tempProcessBuffer[mChannels*idx+i+startIdx] = mOutFloatBuffer[idx]; //interleave
				}
				
				// Only frames that every channel has produced can be written, so the smallest
				// total across channels wins.
				lastStreamFrame = Math.min(bufferRest[i]+floatReadCount, lastStreamFrame);
				curReadCount[i] = floatReadCount;
			}
			
			//write
			byte[] outByteBuffer = new byte[mChannels * lastStreamFrame * bytewidth];
			if (!saveProcessData(outByteBuffer, tempProcessBuffer,mChannels * lastStreamFrame * bytewidth, bytewidth, false,false))
				return false;
			
			//clear buffer and get rest size
			int maxRest = 0;
			// Example: totals of 100 and 98 frames give lastStreamFrame 98, so the rests become 2
			// and 0 and maxRest is 2.
			for (int i=0; i<mChannels; i++){			
				int fullRest = bufferRest[i] + curReadCount[i];
				if (fullRest > lastStreamFrame){
					bufferRest[i] = fullRest - lastStreamFrame;
				} else {
					bufferRest[i] = 0;
				}
				if (bufferRest[i] > maxRest)
					maxRest = bufferRest[i];
			}
			//copy data to start array for next block

			if (maxRest > 0) {
				// Moves the unwritten tail to the start of the buffer; with maxRest 2 in stereo, 4
				// floats from index 196 move to index 0.
				int srcPos = lastStreamFrame * mChannels;
				for (int desPos = 0; desPos < mChannels * maxRest; desPos++) {
					tempProcessBuffer[desPos] = tempProcessBuffer[srcPos];
					srcPos++;
				}
			}
		}
		
		

		return ok;

	}

	@Override
	public boolean InitProcess() {
		mResetAudioTrack = false;
		// Process writes to this writer, and EndProcess deletes its file when processing failed.
		mCurWavWriter = CreateWavWriter();
		if (mCurWavWriter == null)
			return false;
		
		mCurWavWriter.setSampleRate(mNewSampleRate);
		
		// add for undo
		mSoundFile.beginUndo(GetEffectName(), true, true);

		return true;
	}

	
	@Override
	public boolean EndProcess(boolean processOK) {

		try {
			if (processOK) {
				mResetAudioTrack = true;
				mSoundFile.applyUndo();			
			} else {
				// On failure the sound is reverted and the partial output file is deleted.
				mSoundFile.undoWithoutRedo();				
				return mCurWavWriter.deleteWaveFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean Init() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		// Falls back to 44100 when no rate has been stored yet.
		mNewSampleRate = mPreferences.getInt("Resample_NewSampleRate",44100);
		return true;
	}

	public boolean AfterPromptUser()
	{
	  // Stores the chosen rate so that the next Init reads it back.
	  SharedPreferences.Editor editor = mPreferences.edit();
	  editor.putInt("Resample_NewSampleRate", mNewSampleRate);
	  editor.apply();
	  return true;
	}
	/**
	 * Resets the view to the start at scale 1.0, showing the resampled sound up to its maximum
	 * screen frame.
	 */
	@Override
	public SoundViewParams afterEffect(int curScreenOffset,
			double curScale, int selectStartFrame, int selectEndFrame,
			int offsetCenterFrame, boolean isPlaying) {
		
		// scroll to start
				return new SoundViewParams(0, 1.0, 0, mSoundFile.getMaxScreenFrame(),0,isPlaying);
	}

	@Override
	public boolean ResetAudioTrack() {
		// True only after a successful EndProcess, because the new sample rate needs a fresh audio
		// track.
		return mResetAudioTrack;
	}

}
