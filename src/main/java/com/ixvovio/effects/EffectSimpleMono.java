/*
 * Base for effects that change each channel of the selection on its own. processPass first calls
 * newSimpleMono once per channel, then reads the selection; doReadBlock converts each block to
 * interleaved floats, calls processSimpleMono for every enabled channel and saves the block.
 * Process writes the unchanged start, the selection and the unchanged end, while PreviewProcess
 * only processes the selection. Both hooks return true and change nothing here, so a subclass
 * supplies the actual effect.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectSimpleMono extends Effect {

	public EffectSimpleMono(Activity parentActivity, String effectTitle) {
		super(parentActivity, effectTitle);
	}

	private boolean initVariables(){
     	mChannels = mSoundFile.getChannels();
     	mFrames = mSoundFile.getFileFrames();
     	mSampleRate = mSoundFile.getSampleRate();
		return true;
		}
	
	@Override
	public boolean PreviewProcess() {
        try {
    	    if (!initVariables()) {
    	    	return false;
    	    }
    	       
    	    // Selection length is inclusive, e.g. frames 10 to 19 give 10 frames.
    	    mAllFrames = (mEndFrame - mStartFrame + 1); 
        	mStartFrameOffset = 0;
        	boolean res = processPass();
        	if (!res) {
        		return false;
        	}
        } catch (IOException e) {
        	e.printStackTrace();
			return false;
        }
		return true;
	}

	@Override
	public boolean Process() {
       try {
    	    if (!initVariables()) {
    	    	return false;
    	    }
        	   
        	mAllFrames = mFrames;
        	if ( !saveUnchangedSoundStart( 0, false ) ) {
        		return false;
        	}
                   
        	mStartFrameOffset = mStartFrame-1;//чтобы полностью прочитать все фреймы нужно << end, если он браться не отсчетом от нуля, а отсчетом от оффсета
        	boolean res = processPass();
        	if (!res) {
        		return false;
        	}
        	
        	// Copies the rest of the file after mEndFrame once the selection is written.
        	if ( !saveUnchangedSoundEnd( mEndFrame, true ) ) {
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
		if (!WavReader.byte2f_array(bytewidth, blockData, blockTotal, resBuffer, 0)){
			return false;
		}
    	boolean endEffect = (mHasEnd && blockTotal / nbpf + block == bl);
    	for (int ch = 0; ch < mChannels; ch ++){
    		// Disabled channels are not passed to the hook, so their samples are saved as read.
    		if (mSoundFile.isChannelEnabled(ch)){
    			if (!processSimpleMono(resBuffer, blockTotal / bytewidth, ch)){
    				return false;
    			}
    		}
    	}
    	if ( !saveProcessData( blockData, resBuffer, blockTotal, bytewidth, endEffect, true )){
        	return false;
    	}
    	return true;
	}

	/**
	 * Per-channel setup hook run before any block is read; returning false aborts the pass.
	 */
	protected boolean newSimpleMono(int channel){
		return true;
	}

	protected boolean processPass() throws IOException {
		for (int ch=0; ch < mChannels; ch ++){
			if (!newSimpleMono(ch))
				return false;
		}
    	// The end of the effect is only signalled when the selection reaches the last frame of the
    	// file.
    	mHasEnd = (mEndFrame == mFrames-1);
		mSoundFile.setReadFloatBlockListener(processListener);
		Blocks largeSelectionBlocks = mSoundFile.getBlocks().copy(mStartFrame, mEndFrame);
		if (!mSoundFile.ReadFileFloatBlocks(largeSelectionBlocks)){
			return false;
		}
		
		return true;
	}

	/**
	 * Per-block hook; data is interleaved, so a subclass steps through it from channel by the
	 * channel count.
	 */
	protected boolean processSimpleMono(float[] data, int samplesRead, int channel) {
		return true;
	}
}
