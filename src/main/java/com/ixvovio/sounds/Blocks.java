package com.ixvovio.sounds;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ordered list of blocks that together form one sequence of frames. Each block keeps its own
 * source frame offset, so frame ranges here are positions in the whole sequence, and they are
 * inclusive at both ends.
 */
public class Blocks implements Iterable<Block> {
	
	private ArrayList<Block> mBlocks;
	/**
	 * Total length in frames, equal to the sum of every block's length. add, delete and trim keep
	 * it in step. silence and tile leave it alone because they never change the total.
	 */
	private int mSize;
	private int mMaxFramesBufLen;
	
	public Blocks(int maxFramesBufLen) {
		mBlocks = new ArrayList<Block>();
		mSize = 0;
		mMaxFramesBufLen = maxFramesBufLen;
	}
	
	/**
	 * Linear scan for the block that holds the given position. As a side effect it stores that
	 * block's list index and first position on the block itself, and callers read them straight
	 * after the call. Returns null outside 0..mSize-1.
	 */
	private Block getBlockInFrame(int frame) {
		
		if (frame < 0 || frame >= mSize) {
			return null;
		}
		
		int tmpFrames = 0;
		int tmpBlock = 0;
		int lastFrame = 0;
		
		Iterator<Block> i = mBlocks.iterator();
		while (i.hasNext()) {
			
			Block b = i.next();
			
			// Example: blocks of 100 and 50 frames cover positions 0..99 and 100..149.
			lastFrame = (tmpFrames + b.getLength()) - 1;
			
			if (tmpFrames <= frame && lastFrame >= frame) {
				b.setCurrentIndex(tmpBlock);
				b.setCurrentFrame(tmpFrames);
				
				return b;
			}
			
			tmpFrames += b.getLength();
			tmpBlock++;
		}
		
		return null;
	}
	
	public void add(int index, Block block) {
		
		if (block != null) {
			
			// Blocks longer than the buffer limit are refused, and mSize is left unchanged.
			if (block.getLength() > mMaxFramesBufLen) {
				throw new IllegalArgumentException(
					String.format("Block length %d outside of max buffer length %d", 
						block.getLength(), mMaxFramesBufLen));
			}
			
			mBlocks.add(index, block);
			mSize += block.getLength();
			
		} else {
			throw new IllegalArgumentException("Block is null");
		}
	}
	
	public void add(Block block) {
		
		if (block != null) {
			
			if (block.getLength() > mMaxFramesBufLen) {
				throw new IllegalArgumentException(
					String.format("Block length %d outside of max buffer length %d", 
						block.getLength(), mMaxFramesBufLen));
			}
			
			mBlocks.add(block);
			mSize += block.getLength();
			
		} else {
			throw new IllegalArgumentException("Block is null");
		}
	}
	
	/**
	 * Deep copy: each block is rebuilt from its fields, so visibility changes made on the copy do
	 * not reach this list.
	 */
	public Blocks copy() {
		
		Blocks bs = new Blocks(mMaxFramesBufLen);
		
		Iterator<Block> i = mBlocks.iterator();
		while (i.hasNext()) {
			Block b = i.next();
			
			bs.add(new Block(b.getFrame(), b.getLength(), 
					b.isVisible(), b.isMarked()));
		}
		
		return bs;
	}
	
	/**
	 * Returns a new list covering startFrame..endFrame inclusive, or null if the range is empty, a
	 * single frame, or out of bounds. Example: blocks of 100+100, copy(50,149) gives a 50-frame
	 * tail of block 0 plus a 50-frame head of block 1.
	 */
	public Blocks copy(int startFrame, int endFrame) {
		
		if (startFrame >= endFrame) {
			return null;
		}
		
		Block startBlock = getBlockInFrame(startFrame);
		Block endBlock = getBlockInFrame(endFrame);
		
		if (startBlock == null || endBlock == null) {
			return null;
		}
		
		int startBlockIndex = startBlock.getCurrentIndex();
		int endBlockIndex = endBlock.getCurrentIndex();
		
		Blocks newBlocks;
		
		//4 cases:
		//	Blocks don't match, start = start frame,		end = end frame
		//	Blocks don't match,	start != start frame,		end = end frame
		//	Blocks don't match,	start = start frame,		end != end frame
		//	Blocks don't match,	start != start frame,		end != end frame
		if (startBlockIndex != endBlockIndex) {
			
			if (startBlock.getCurrentFrame() != startFrame) {
				
				int startDelta = startFrame - startBlock.getCurrentFrame();
				
				startBlock = new Block(startBlock.getFrame() + startDelta, 
						startBlock.getLength() - startDelta,
						startBlock.isVisible(),
						startBlock.isMarked());
			}
			
			if (endBlock.getEndFrame() != endFrame) {
				
				int endDelta = (endFrame - endBlock.getCurrentFrame()) + 1;
				
				endBlock = new Block(endBlock.getFrame(),
						endDelta,
						endBlock.isVisible(),
						endBlock.isMarked());
			}
			
			newBlocks = new Blocks(mMaxFramesBufLen);
			
			newBlocks.add(new Block(startBlock.getFrame(), startBlock.getLength(),
					startBlock.isVisible(), startBlock.isMarked()));
			
			for (int i = startBlockIndex + 1; i < endBlockIndex; i++) {
				// Inner blocks are rebuilt from their fields, so the result shares no block
				// objects with this list.
				Block b = mBlocks.get(i);
				newBlocks.add(new Block(b.getFrame(), b.getLength(), b.isVisible(), b.isMarked()));
			}
			
			newBlocks.add(new Block(endBlock.getFrame(), endBlock.getLength(),
					endBlock.isVisible(), endBlock.isMarked()));
			
		} else {
		//Blocks match
			Block newBlock = new Block(
					startBlock.getFrame() + (startFrame - startBlock.getCurrentFrame()),
					(endFrame - startFrame) + 1, 
					startBlock.isVisible(),
					startBlock.isMarked());
			
			newBlocks = new Blocks(mMaxFramesBufLen);
			newBlocks.add(newBlock);
		}
		
		return newBlocks;
	}
	
	/**
	 * Removes startFrame..endFrame inclusive. Partly covered edge blocks are replaced by their
	 * uncovered remainders. Example: one 100-frame block, delete(10,19) leaves a 10-frame head and
	 * an 80-frame tail starting 20 frames in.
	 */
	public boolean delete(int startFrame, int endFrame) {
		
		if (startFrame >= endFrame) {
			return false;
		}
		
		Block startBlock = getBlockInFrame(startFrame);
		Block endBlock = getBlockInFrame(endFrame);
		
		if (startBlock == null || endBlock == null) {
			return false;
		}
		
		int startBlockIndex = startBlock.getCurrentIndex();
		int endBlockIndex = endBlock.getCurrentIndex();
		
		//4 cases:
		//	Blocks don't match, start = start frame,		end = end frame
		//	Blocks don't match,	start != start frame,		end = end frame
		//	Blocks don't match,	start = start frame,		end != end frame
		//	Blocks don't match,	start != start frame,		end != end frame
		if (startBlockIndex != endBlockIndex) {
			
			Block startBlockNew = null;
			Block endBlockNew = null;
			
			//Trim the first block, IF start != start frame
			if (startBlock.getCurrentFrame() == startFrame) {
				startBlockNew = null;
			} else {
				int startDelta = startFrame - startBlock.getCurrentFrame();
				
				startBlockNew = new Block(startBlock.getFrame(), 
						startDelta,
						startBlock.isVisible(),
						startBlock.isMarked());
			}
			
			//Trim the last block, IF end != end frame
			if (endBlock.getEndFrame() == endFrame) {
				endBlockNew = null;
			} else {
				// The first endDelta frames of the end block are removed, so the remainder starts
				// that far into its source.
				int endDelta = (endFrame - endBlock.getCurrentFrame()) + 1;
				
				endBlockNew = new Block(endBlock.getFrame() + endDelta,
						endBlock.getLength() - endDelta,
						endBlock.isVisible(),
						endBlock.isMarked());
			}
			
			//Remove all the blocks
			for (int i = endBlockIndex; i >= startBlockIndex; i--) {
				// Removing from the highest index down keeps the lower indices valid while the
				// loop runs.
				mBlocks.remove(i);
			}
			
			//Add the end block, if it exists
			if (endBlockNew != null) {
				mBlocks.add(startBlockIndex, endBlockNew);
			}
			
			//Add the start block, if it exists
			if (startBlockNew != null) {
				// Both remainders go in at startBlockIndex. The end remainder is inserted first,
				// so the start remainder ends up in front of it.
				mBlocks.add(startBlockIndex, startBlockNew);
			}
			
		} else {
		//Blocks match
			int startDelta = startFrame - startBlock.getCurrentFrame();
			
			Block startBlockNew;
			if (startDelta == 0) {
				//No block
				startBlockNew = null;
			} else {
				startBlockNew = new Block(startBlock.getFrame(), 
						startDelta,
						startBlock.isVisible(),
						startBlock.isMarked());
			}
			
			int endDelta = endFrame - endBlock.getCurrentFrame();
			
			Block endBlockNew;
			if (endBlock.getEndFrame() == endFrame) {
				endBlockNew = null;
			} else {
				endBlockNew = new Block(endBlock.getFrame() + (endDelta + 1),
						endBlock.getLength() - (endDelta + 1),
						endBlock.isVisible(),
						endBlock.isMarked());
			}
			
			//Remove the original block
			mBlocks.remove(startBlockIndex);
			
			//Add the end block, if it exists
			if (endBlockNew != null) {
				mBlocks.add(startBlockIndex, endBlockNew);
			}
			
			//Add the start block, if it exists
			if (startBlockNew != null) {
				mBlocks.add(startBlockIndex, startBlockNew);
			}
		}
		
		// One more than the difference, because both ends are inclusive.
		mSize -= (endFrame - startFrame) + 1;
		
		return true;
	}
	
	public Block getBlock(int index) {
		if (index >= 0 && index < mBlocks.size()) {
			return mBlocks.get(index);
		}
		return null;
	}

	public int getCount() {
		return mBlocks.size();
	}
	
	public int getFrames() {
		return mSize;
	}

	public int getMaxFramesBufLen() {
		return mMaxFramesBufLen;
	}
	
	@Override
	public Iterator<Block> iterator() {
		return mBlocks.iterator();
	}
	
	/**
	 * Marks startFrame..endFrame inclusive as not visible and splits edge blocks where needed. The
	 * frame count does not change. An edge block that is fully covered is changed in place rather
	 * than replaced.
	 */
	public boolean silence(int startFrame, int endFrame) {
		
		if (startFrame >= endFrame) {
			return false;
		}
		
		Block startBlock = getBlockInFrame(startFrame);
		Block endBlock = getBlockInFrame(endFrame);
		
		if (startBlock == null || endBlock == null) {
			return false;
		}
		
		int startBlockIndex = startBlock.getCurrentIndex();
		int endBlockIndex = endBlock.getCurrentIndex();
		
		Log.i("blocks", "startBlockIndex = " + startBlockIndex);
		Log.i("blocks", "startBlock.getCurrentFrame() = " + startBlock.getCurrentFrame());
		Log.i("blocks", "endBlockIndex = " + endBlockIndex);
		Log.i("blocks", "endBlock.getEndFrame() = " + endBlock.getEndFrame());
		
		//4 cases:
		//	Blocks don't match, start = start frame,		end = end frame
		//	Blocks don't match,	start != start frame,		end = end frame
		//	Blocks don't match,	start = start frame,		end != end frame
		//	Blocks don't match,	start != start frame,		end != end frame
		if (startBlockIndex != endBlockIndex) {
			
			//Create the blocks for the silencing, if needed
			Block startBlockNewNormal = null;
			
			Block startBlockNewSilence = null;
			Block endBlockNewSilence = null;
			
			Block endBlockNewNormal = null;
			
			//Silence the first block, splitting it if start != start frame
			if (startBlock.getCurrentFrame() == startFrame) {
				startBlock.setVisible(false);
				startBlockNewSilence = startBlock;
			} else {
				int startDelta = startFrame - startBlock.getCurrentFrame();
				
				//Make the first block split into two
				startBlockNewNormal = new Block(startBlock.getFrame(), 
						startDelta,
						startBlock.isVisible(),
						startBlock.isMarked());
				
				startBlockNewSilence = new Block(startBlock.getFrame() + startDelta, 
						startBlock.getLength() - startDelta,
						false,
						startBlock.isMarked());
			}
			
			if (endBlock.getEndFrame() == endFrame) {
				endBlock.setVisible(false);
				endBlockNewSilence = endBlock;
			} else {
				int endDelta = (endFrame - endBlock.getCurrentFrame()) + 1;
				
				endBlockNewSilence = new Block(endBlock.getFrame(),
						endDelta,
						false,
						endBlock.isMarked());
				
				endBlockNewNormal = new Block(endBlock.getFrame() + endDelta,
						endBlock.getLength() - endDelta,
						endBlock.isVisible(),
						endBlock.isMarked());
			}
			
			//Make the blocks between the first and last invisible
			for (int i = startBlockIndex + 1; i < endBlockIndex; i++) {
				
				Block b = mBlocks.get(i);
				
				b.setVisible(false);
			}
			
			//Replace the last block with its parts, in the appropriate order
			mBlocks.remove(endBlockIndex);
			
			//Add the last block
			if (endBlockNewNormal != null) {
				// The end block is replaced before the start block. Because endBlockIndex is
				// larger, inserting there does not move startBlockIndex.
				mBlocks.add(endBlockIndex, endBlockNewNormal);
			}
			
			mBlocks.add(endBlockIndex, endBlockNewSilence);
			
			//Replace the first block with its parts
			mBlocks.remove(startBlockIndex);
			
			// The silent part is inserted first and the normal head is then put in front of it,
			// which keeps the original order.
			mBlocks.add(startBlockIndex, startBlockNewSilence);
			
			if (startBlockNewNormal != null) {
				mBlocks.add(startBlockIndex, startBlockNewNormal);
			}
			
		} else {
		//Blocks match
			int startDelta = startFrame - startBlock.getCurrentFrame();
			
			Block startBlockNew;
			if (startDelta == 0) {
				//No block
				startBlockNew = null;
			} else {
				startBlockNew = new Block(startBlock.getFrame(), 
						startDelta,
						startBlock.isVisible(),
						startBlock.isMarked());
			}
			
			int endDelta = endFrame - endBlock.getCurrentFrame();
			
			Block endBlockNew;
			if (endBlock.getEndFrame() == endFrame) {
				endBlockNew = null;
			} else {
				endBlockNew = new Block(endBlock.getFrame() + (endDelta + 1),
						endBlock.getLength() - (endDelta + 1),
						endBlock.isVisible(),
						endBlock.isMarked());
			}
			
			//Create the new split block, make it silent
			Block middleBlock = new Block(startBlock.getFrame() + startDelta,
					(endFrame - startFrame) + 1,
					false,
					startBlock.isMarked());
			
			//Remove the original block
			mBlocks.remove(startBlockIndex);
			
			//Add the end block, if it exists
			if (endBlockNew != null) {
				mBlocks.add(startBlockIndex, endBlockNew);
			}
			
			//Add the middle block
			mBlocks.add(startBlockIndex, middleBlock);
			
			//Add the start block, if it exists
			if (startBlockNew != null) {
				mBlocks.add(startBlockIndex, startBlockNew);
			}
		}
		
		return true;
	}

	/**
	 * Tile a block into two blocks, and return the new block
	 * @param index The index of the block
	 * @param delta How long into the block to tile, inside the block coordinates
	 * @return The new block that is tiled
	 */
	public Block tile(int index, int delta) {
		
		// Splits the block at delta. The new head is inserted at index and the shortened original
		// moves to index+1. Total frames are unchanged.
		Block b = mBlocks.get(index);
		
		//Create the new tile
		Block tileB = new Block(b.getFrame(), delta, b.isVisible(), b.isMarked());
		
		//Set the old block to be less than the tile
		b.trimDelta(delta);
		
		//Insert the tile before the old block
		mBlocks.add(index, tileB);
		
		return tileB;
	}
	
	/**
	 * Keeps only startFrame..endFrame inclusive and discards everything else. It returns false and
	 * leaves the list untouched for the same inputs that copy rejects.
	 */
	public boolean trim(int startFrame, int endFrame) {
		
		if (startFrame >= endFrame) {
			return false;
		}
		
		Block startBlock = getBlockInFrame(startFrame);
		Block endBlock = getBlockInFrame(endFrame);
		
		if (startBlock == null || endBlock == null) {
			return false;
		}
		
		int startBlockIndex = startBlock.getCurrentIndex();
		int endBlockIndex = endBlock.getCurrentIndex();
		
		//4 cases:
		//	Blocks don't match, start = start frame,		end = end frame
		//	Blocks don't match,	start != start frame,		end = end frame
		//	Blocks don't match,	start = start frame,		end != end frame
		//	Blocks don't match,	start != start frame,		end != end frame
		if (startBlockIndex != endBlockIndex) {
			
			if (startBlock.getCurrentFrame() != startFrame) {
				
				int startDelta = startFrame - startBlock.getCurrentFrame();
				
				startBlock = new Block(startBlock.getFrame() + startDelta, 
						startBlock.getLength() - startDelta,
						startBlock.isVisible(),
						startBlock.isMarked());
			}
			
			if (endBlock.getEndFrame() != endFrame) {
				
				int endDelta = (endFrame - endBlock.getCurrentFrame()) + 1;
				
				endBlock = new Block(endBlock.getFrame(),
						endDelta,
						endBlock.isVisible(),
						endBlock.isMarked());
			}
			
			ArrayList<Block> tmpBlocks = new ArrayList<Block>();
			tmpBlocks.add(startBlock);
			
			for (int i = startBlockIndex + 1; i < endBlockIndex; i++) {
				tmpBlocks.add(mBlocks.get(i));
			}
			
			tmpBlocks.add(endBlock);
			
			mBlocks = tmpBlocks;
			
		} else {
		//Blocks match
			Block newBlock = new Block(
					startBlock.getFrame() + (startFrame - startBlock.getCurrentFrame()),
					(endFrame - startFrame) + 1, 
					startBlock.isVisible(),
					startBlock.isMarked());
			
			ArrayList<Block> tmpBlocks = new ArrayList<Block>();
			tmpBlocks.add(newBlock);
			
			mBlocks = tmpBlocks;
		}
		
		// The remaining length is the inclusive range size. Example: trim(50,149) leaves 100
		// frames.
		mSize = (endFrame - startFrame) + 1;
		
		return true;
	}
}
