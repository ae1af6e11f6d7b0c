/*
 * Reverses the selected frame range, either for all channels or only for the enabled ones. With
 * all channels enabled the selection's blocks are read in reversed order and each block's frames
 * are reversed in place, so the whole range comes out reversed. Otherwise it builds one merged
 * block list in which groups of forward source blocks alternate with equal-length groups of marked
 * blocks from the reversed order. processDifficultListener then copies disabled channels from the
 * forward blocks and reversed enabled channels from the marked blocks into one shared temp buffer,
 * which is flushed after each pair of groups. Process writes the unchanged start, the processed
 * range and then the unchanged end.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.Block;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectReverse extends Effect {

	/**
	 * Merged read list for the partial-channel case; marked entries come from the reversed order.
	 */
	private Blocks mAllBlocks;
	private float []mTempFloatBuffer;
	private byte [] mTempByteBuffer;
	/**
	 * Write position in the temp buffer for reversed data; reset on every unmarked block.
	 */
	private int mCurReversePos;
	/**
	 * Write position in the temp buffer for forward data; reset on every marked block.
	 */
	private int mCurDirectPos;

	protected SoundFile.ReadFloatBlockListener processDifficultListener = new SoundFile.ReadFloatBlockListener() {
		@Override
		public boolean reportReadBlock(
				byte[] blockData, float[] resBuffer,
				int blocktotal, int block, int bl, int bytewidth, int nbpf, int current_block_number){
			// A block total of -1 stops the read.
			if (blocktotal != -1){
				if (!doReadDifficultBlock(blockData, resBuffer, blocktotal, block, bl, bytewidth, nbpf, current_block_number)){
					return false;
				}
				if (!doProgressListener(block))
					return false;
				return true;
			} else{
				return false;
			}
		}
	};

	public EffectReverse(Activity parentActivity, String effectTitle) {
		super(parentActivity, effectTitle);
	}
	
	private boolean doReadDifficultBlock(byte[] blockData, float[] resBuffer, int blocktotal, int block, int bl, int bytewidth, int nbpf, int current_block_number){
		if (!WavReader.byte2f_array(bytewidth, blockData, blocktotal, resBuffer, 0)){
			return false;
		}
    	boolean endEffect = (mHasEnd && blocktotal / nbpf + block == bl);
    	// Marked block: only enabled channels are reversed into the temp buffer, on top of the
    	// forward data copied from the group before.
    	if (mAllBlocks.getBlock(current_block_number).isMarked()){
    		mCurDirectPos = 0;
    		for (int ch = 0; ch < mChannels; ch ++){
    			if (mSoundFile.isChannelEnabled(ch)){
    				if (!processReverse(resBuffer, blocktotal / bytewidth, ch)){
    					return false;
    				}
    			}
    		}
    		mCurReversePos += blocktotal / bytewidth;
    		// The last block of the read has no later unmarked block to trigger a flush, so the
    		// buffer is saved here.
    		if (block + blocktotal / nbpf == bl){
    			if (!saveProcessData(mTempByteBuffer, mTempFloatBuffer, mCurReversePos*bytewidth, bytewidth, endEffect, true)){
    				return false;
    			}
    		}
    	} else {
    		if (current_block_number != 0){
    			if (mCurDirectPos == 0){ //вышли из буфера обратно
    				// The first unmarked block after a marked group saves the buffer filled by the
    				// previous pair of groups.
    				if ( !saveProcessData( mTempByteBuffer, mTempFloatBuffer, mCurReversePos * bytewidth, bytewidth, endEffect,true )){
    					return false;
    				}
    			}
    		}
    		mCurReversePos = 0;
    		// Unmarked block: only disabled channels are copied, so they keep their original
    		// order.
    		for (int ch = 0; ch < mChannels; ch ++){
    			if (!mSoundFile.isChannelEnabled(ch)){
    				if (!processDirect(resBuffer, blocktotal / bytewidth, ch)){
    					return false;
    				}
    			}
    		}
    		mCurDirectPos += blocktotal / bytewidth;
    	}
		return true;
	}
	
	private boolean processDirect(float[] data, int samplesRead, int channel) {
		int pos = mCurDirectPos;
		// Each channel's samples keep their interleaved positions, shifted by mCurDirectPos.
		for (int i=channel;i<samplesRead;i+=mChannels) {
			mTempFloatBuffer[pos+i] = data[i];
		}
		return true;
	}

	private boolean processOne(float[] data, int samplesRead, int channel) {
		for (int i=channel;i<samplesRead/2;i+=mChannels) {
			// Mirrors frame positions within the block, e.g. stereo with 8 samples: channel 0
			// swaps 0 with 6 and 2 with 4, channel 1 swaps 1 with 7 and 3 with 5.
			int k = samplesRead - i + 2 * channel - mChannels;
			float t = data[i]; 
			data[i] = data[k];
			data[k] = t;
		}
		return true;
	}

	private boolean processPass() throws IOException {
    	mStartFrameOffset = mStartFrame-1;//чтобы полностью прочитать все фреймы нужно << end, если он браться не отсчетом от нуля, а отсчетом от оффсета
    	mHasEnd = (mEndFrame == mFrames-1);//если сайз выделения == размеру файла*, то есть конец
		Blocks largeSelectionBlocks = mSoundFile.getBlocks().copy(mStartFrame, mEndFrame);
		// Adding each block at index 0 builds the selection's block list in reversed order.
		Blocks largeSelectionBlocksReverse = new Blocks(largeSelectionBlocks.getMaxFramesBufLen());

		for (Block c : largeSelectionBlocks) {
			largeSelectionBlocksReverse.add(0, c);
		}
		if (mSoundFile.isAllChannelsEnabled()){
			mSoundFile.setReadFloatBlockListener(processListener);
			if (!mSoundFile.ReadFileFloatBlocks(largeSelectionBlocksReverse)){
				return false;
			}
		} else {
			Blocks sourseBlockArray = largeSelectionBlocks.copy();
			Blocks destBlockArray = largeSelectionBlocksReverse.copy();

			mSoundFile.setReadFloatBlockListener(processDifficultListener);
			// Each group of source or marked blocks is limited to this many frames, the size of
			// the temp buffer.
			int maxFrameCount = sourseBlockArray.getMaxFramesBufLen();
			int maxSize = maxFrameCount * mChannels;
			mTempFloatBuffer = new float[maxSize];
			mTempByteBuffer = new byte[maxSize * mSoundFile.getBytewidth()];
			mAllBlocks = new Blocks(sourseBlockArray.getMaxFramesBufLen());
			//заметка - если записывать не во флоат а сразу в байт ничего не выйдет
			//потому что обратный реверс требует данные сначала каналов читать потом в обратном порядке писать

			int cntSource = sourseBlockArray.getCount();
			// The reversed list holds the same blocks as the source list, so both counts start
			// equal.
			int cntDest = sourseBlockArray.getCount();
			
			// Each pass takes as many source blocks as fit in maxFrameCount, then as many reversed
			// blocks, and pads the shorter group by diff frames so both groups cover the same
			// frame count.
			for (int srcOffset = 0, destOffset = 0; srcOffset < cntSource && destOffset < cntDest;){
				int srcIter = 0;
				int destIter = 0;
				int frameOffset = 0;
				int sizeOfSrc = 0;
				while(srcOffset+srcIter < cntSource && (frameOffset = sourseBlockArray.getBlock(srcOffset+srcIter).getLength()) + sizeOfSrc <= maxFrameCount){
					Block block = sourseBlockArray.getBlock(srcOffset+srcIter);
					mAllBlocks.add(block);
					srcIter++;
					sizeOfSrc += frameOffset;
				}
				int c = mAllBlocks.getCount();
				int sizeOfDest = 0;
				while (destOffset+destIter < cntDest && (frameOffset = destBlockArray.getBlock(destOffset+destIter).getLength()) + sizeOfDest <= maxFrameCount){
					Block block = destBlockArray.getBlock(destOffset+destIter);
					block.setMarked(true);
					mAllBlocks.add(block);
					
					destIter++;
					sizeOfDest += frameOffset;
				}
				int diff = Math.abs(sizeOfSrc - sizeOfDest);
				if (sizeOfSrc < sizeOfDest){
					Block block = sourseBlockArray.tile(srcOffset + srcIter, diff);
					// The padding source block goes at index c, after the source group and before
					// the marked group, so each pass stays source-then-marked.
					mAllBlocks.add(c, block);
					srcIter++;
					cntSource++;
				} else if (sizeOfSrc>sizeOfDest){
					Block block = destBlockArray.tile(destOffset + destIter, diff);
					block.setMarked(true);
					mAllBlocks.add(block);
					destIter++;
					// Counter and iterator both step by one for the added padding block, so the
					// next pass starts after it.
					cntDest++;
				}

				srcOffset += srcIter;
				destOffset += destIter;
			}

			if (!mSoundFile.ReadFileFloatBlocks(mAllBlocks)){
				return false;
			}
		}
		return true;
	}
	
	private boolean processReverse(float[] data, int samplesRead, int channel) {
		int pos = mCurReversePos;
		// The inclusive bound also writes the middle pair; each step writes both mirrored
		// positions, using the same index math as processOne.
		for (int i=channel;i<=samplesRead/2;i+=mChannels) {
			int k = samplesRead - i + 2*channel - mChannels;
			mTempFloatBuffer[pos+i] = data[k];
			mTempFloatBuffer[pos+k]= data[i];
		}
		return true;
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_reverse_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_reverse_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_reverse_name_eng);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_reverse_process);
	}

	
	@Override
	public boolean Process() {
		try {
			mChannels = mSoundFile.getChannels();
			mFrames = mSoundFile.getFileFrames();
			// In the partial-channel case the selection is read twice, once forward and once
			// reversed, e.g. selection 100 to 300 adds 200 frames to the total and moves the end
			// frame for the tail copy to 500.
			int e = mEndFrame;
			mAllFrames = mFrames;
	    	if (!mSoundFile.isAllChannelsEnabled()){
	    		mAllFrames = mFrames + mEndFrame - mStartFrame;
	    		e = 2*mEndFrame - mStartFrame;
	    	}

			if ( !saveUnchangedSoundStart( 0, false ) ) {
				return false;
			}
			if (!processPass()) {
				return false;
			}
			if ( !saveUnchangedSoundEnd( e, true ) ) {
				return false;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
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
    		// All channels are reversed, which together with the reversed block order reverses the
    		// whole selection.
    		if (!processOne(resBuffer, blockTotal / bytewidth, ch)){
    			return false;
    		}
    	}
		// The reversed floats are saved through the original byte buffer with the unchanged byte
		// length.
		if (!saveProcessData(blockData, resBuffer, blockTotal, bytewidth, endEffect, true)){
			return false;
		}
		return true;
	}
}
