/*
 * Adds one echo to the selection: each frame from one delay (sampleRate × delay frames) into the
 * selection gets the frame one delay earlier, times decay, added to it and clamped to [-1, 1]. The
 * first effectLen − delay selection frames are first copied to a temporary file. The output is
 * then written in order: frames before the selection, the first delay frames unchanged, the mixed
 * remainder, and the frames after the selection. During the mix, doReadBlock reads the temporary
 * file in step with the selection. An Init method must run first, and the matching End method
 * deletes the leftover files.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

public class EffectEcho extends Effect {
	
	private int mDelayFrames;
	private int mEffectLen;
	private int additionFrames;
	private int maxBufferLen;
	
	private float[] mTempReadBuffer;
	private WavWriter mWavWriterTemp;
	private WavReader mCurProcessWavReader;
	
	float delay = 1F;
	float decay = 0.5F;
	
	public EffectEcho(Activity activity, String path)
	{
		super(activity, path);
	}
	
	
	private boolean initVariables(){
		
		mChannels = mSoundFile.getChannels();
		mFrames = mSoundFile.getFileFrames();
		mSampleRate = mSoundFile.getSampleRate();

		mEffectLen = mEndFrame - mStartFrame + 1;
		// With delay 1 s at 44100 Hz this is 44100 frames, so a 100000-frame selection gives
		// additionFrames = 55900: the count of frames that both feed and receive the echo.
		mDelayFrames = (int)(mSampleRate * delay);
		
		// Fails when the selection is shorter than one delay, since no frame would have an earlier
		// frame to echo.
		if (mDelayFrames > mEffectLen)
			return false;
		
		additionFrames = mEffectLen - mDelayFrames;
		maxBufferLen = mSoundFile.getBlocks().getMaxFramesBufLen() * mChannels;
		return true;
	}
	
	
	private boolean processPass() throws IOException{
		mHasEnd = (mEndFrame == mFrames-1)? true:false;
		mSoundFile.setReadFloatBlockListener(processListener);
		mCurProcessWavReader.seekFile(mCurProcessWavReader.getDataOffset());
		// Reads from start + delay to the end: additionFrames frames, exactly the length of the
		// temporary file.
		if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame + mDelayFrames, mEndFrame)))
			return false;
		else 
			return true;
	}
	

	@Override
	public boolean EndPreviewProcess(boolean changed) {
		try {
			// After PreviewProcess the writer is closed and nulled and its file is held by
			// mCurProcessWavReader, so whichever one still holds the preview file deletes it.
			if (mCurWavWriter != null){
				mCurWavWriter.deleteWaveFile();
			}
			else if (mCurProcessWavReader!=null){
				mCurProcessWavReader.deleteWaveFile();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}


	@Override
	public boolean EndProcess(boolean changed) {
		try {
			// On commit the temporary file is deleted and the closed output becomes the sound
			// file's input. Otherwise the undo is rolled back and both files are deleted: the
			// temporary one through its writer if it was never reopened, else through its reader.
			if (changed){
				mSoundFile.applyUndo();
				if (mCurProcessWavReader!=null) mCurProcessWavReader.deleteWaveFile();
				if (mCurWavWriter!=null) mCurWavWriter.closeWaveFile();
				mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName());
			}
			else
			{
				mSoundFile.undoWithoutRedo();
				if (mWavWriterTemp!=null)
					mWavWriterTemp.deleteWaveFile();
				else if (mCurProcessWavReader!=null)
					mCurProcessWavReader.deleteWaveFile();
				if (mCurWavWriter!=null) mCurWavWriter.deleteWaveFile();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}


	@Override
	public String GetEffectDescription() {
		String description = String.format(mParentActivity.getResources().getString(R.string.effect_echo_description),
				GetEffectName(), delay, decay);		
		return description;
	}


	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_echo_menu_name);
	}


	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_echo_name);
	}


	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_echo_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_echo_process);
	}

	@Override
	public boolean InitPreviewProcess() {
		mCurWavWriter = CreateWavWriter();
		if (mCurWavWriter==null) return false;
		return true;
	}


	@Override
	public boolean InitProcess() {
		mWavWriterTemp = CreateWavWriter();
		if (mWavWriterTemp==null) return false;
		mSoundFile.beginUndo(GetEffectName(), false);
		return true;
	}
	
	
	@Override
	public boolean PreviewProcess() {
		try {
			isPreview = false;
			if(!initVariables())
				return false;

			mAllFrames = mEffectLen + additionFrames;
			/////////////////1. DRY SOURCE: 0 ->Start[len-delays]////////////////
			if (!saveUnchangedSound(mStartFrame, mStartFrame+mEffectLen-mDelayFrames-1, 0, false, false)){
				return false;
			}
			//////////////////*End 1////////////////////////////////////////

			isPreview = true;
			/////////////////2. WET SOURCE: 0 ->Start[delays] + (delays)////////////////
			if (!saveUnchangedSound(mStartFrame, mStartFrame+mDelayFrames-1, additionFrames-1, mEndFrame == mFrames-1, true)){
				return false;
			}			
			//////////////////*End 2////////////////////////////////////////
			
			mTempReadBuffer = new float[maxBufferLen];
			// The preview writer's own file becomes the delayed source; nulling the writer makes
			// EndPreviewProcess delete that file through the reader.
			mCurProcessWavReader = new WavReader(mCurWavWriter.getOutFile());
			mCurWavWriter.closeWaveFile();
			mCurWavWriter = null;
			mCurProcessWavReader.Open();
			//3. Last Pass: Start : Start:
			mStartFrameOffset = additionFrames + mDelayFrames - 1;
			if (!processPass()){
				return false;
			}
			//*End Last Pass.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}


	@Override
	public boolean Process() {
		try {		
			Log.i("Echo effect",  "Process ");
			/////////////////1. DRY SOURCE: 0 ->Start[len-delays]////////////////
			if(!initVariables())
				return false;

			// Progress total is additionFrames copied to the temporary file plus every output
			// frame. Each later offset is the frame count already done, e.g. additionFrames +
			// mStartFrame before the unchanged delay frames.
			mAllFrames = mFrames + additionFrames;
			// Step 1 writes through mCurWavWriter, so it points at the temporary writer until the
			// output writer is created.
			mCurWavWriter = mWavWriterTemp;
			if (!saveUnchangedSound(mStartFrame, mStartFrame+mEffectLen-mDelayFrames-1, 0, false, false)){
				return false;
			}
			//////////////////* End 1 ////////////////////////////////////////
			
			mCurWavWriter = CreateWavWriter();
			if (mCurWavWriter==null) return false;
			/////////////////2. UNCHANGED SOURCE BEFORE SELECTION////////////////
						
			if (!saveUnchangedSoundStart(additionFrames, false)){
				return false;
			}
			//////////////////* End 2 ////////////////////////////////////////
			
			/////////////////3. WET SOURCE: 0 ->Start[delays] + (delays)////////////////
			if (!saveUnchangedSound(mStartFrame, mStartFrame+mDelayFrames-1, additionFrames+mStartFrame, mEndFrame == mFrames-1, true)){
				return false;
			}			
			//3.1. alloc space
			mTempReadBuffer = new float[maxBufferLen];
			//3.2. Open readable file:
			mCurProcessWavReader = new WavReader(mWavWriterTemp.getOutFile());
			// The temporary file is closed before it is read back; nulling mWavWriterTemp makes
			// EndProcess delete it through the reader instead.
			mWavWriterTemp.closeWaveFile();
			mWavWriterTemp = null;
			mCurProcessWavReader.Open();
			//4. APPLY: Start : *End
			mStartFrameOffset = additionFrames + mStartFrame + mDelayFrames;
			if (!processPass()){
				return false;
			}
			/////////////////4. end wet////////////////////////////////////////
			
			/////////////////5. DRY SOURCE: *End ->INF////////////////
			if (!saveUnchangedSoundEnd(mEndFrame + additionFrames, true)){
				return false;
			}
			/////////////////* End 5////////////////////////////////////////
			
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
		if (!WavReader.byte2f_array(bytePerSample, buffer, size, floatbuffer, 0))
			return false;		
		// True only when the selection reaches the file end and this block ends at endFrame;
		// size/bytePerReadBatch is the block's frame count.
		boolean isLastBatch = (mHasEnd && (size/bytePerReadBatch+frameOffset == endFrame))? true:false;
		// realFrames is the block's interleaved sample count, and the same count is read from the
		// temporary file so both buffers line up sample for sample.
		int realFrames = size/bytePerSample;
		try {
			mCurProcessWavReader.ReadFloat(mTempReadBuffer, realFrames, 0);
		} catch (IOException e) {
			return false;
		}
		for (int channel=0; channel < mChannels; channel++){
			if (mSoundFile.isChannelEnabled(channel)){				
				if (!processOne(floatbuffer, realFrames, mTempReadBuffer, channel)){
					return false;
				}
			}
		}
		if (!saveProcessData(buffer, floatbuffer, size, bytePerSample, isLastBatch, true))
			return false;	
		else
			return true;
	}
	
	
	protected boolean processOne(float[] in, int size, float delayedSampleBuffer[], int start)
	{
		// Steps through one channel's interleaved samples. With decay 0.5: 0.8 + 0.6 × 0.5 = 1.1,
		// clamped to 1.0.
		for (int sample = start; sample < size; sample += mChannels) {
			in[sample] = TrapFloat(in[sample] + delayedSampleBuffer[sample] * decay, -1.0f, 1.0f);
		}
		return true;
	}
	
	@Override
	public DialogFragment getDialog() {
		return EchoDialog.newInstance(this);
	}
}
