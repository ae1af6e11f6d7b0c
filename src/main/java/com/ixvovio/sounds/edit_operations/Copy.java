/*
 * Copies an inclusive frame range of the loaded sound into a new temporary WAV file, whose name
 * getBufferFileName returns. InitProcess creates the writer with only the active channels. Process
 * streams the range block by block through one of two listeners. EndProcess then keeps or deletes
 * the file. The sound itself is not changed and no undo step is opened.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;

public class Copy extends Operation {
    /**
     * Used when some channels are disabled, with blocks interleaved at frameLen bytes per frame
     * and frameStep bytes per sample. For example, with 2 channels of 16-bit samples and only
     * channel 1 enabled, frameLen is 4 and frameStep is 2. Bytes 2–3 of each frame move to 0–1,
     * then 6–7 move to 2–3, and so on. Packing in place works because the write index never passes
     * the read index.
     */
    protected SoundFile.ReadFloatBlockListener copyListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] result, int bytesCount, int currentFrame, int framesCount, int frameStep, int frameLen, int cacheBlock) {
            int buffer_pos = 0;

            // compact the block in place, keeping only the bytes of enabled channels
            for (int pos = 0; pos < bytesCount; pos += frameLen) {
                for (int chan_offset = 0; chan_offset < mChannels; chan_offset++) {
                    if (mSoundFile.isChannelEnabled(chan_offset)) {
                        for (int byteOffset = 0; byteOffset < frameStep; byteOffset++)
                            buffer[buffer_pos++] = buffer[pos + chan_offset * frameStep + byteOffset];
                    }
                }
            }

            // Only the first buffer_pos bytes are valid after packing, so only those are written.
            if (!saveDataToWav(buffer, 0, buffer_pos))
                return false;

            if (!doProgressListener(currentFrame))
                return false;

            return true;
        }
    };

    public Copy(Activity activity, String tempDir) {
        super(activity, tempDir);
    }

    @Override
    public boolean EndProcess(boolean success) {
        try {
            if (success) {
                mCurWavWriter.closeWaveFile();
            } else {
                mCurWavWriter.deleteWaveFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String GetOperationDescription() {
        return String.format(mActivity.getResources().getString(R.string.operation_description_copy), mStartFrame * 1.0 / mSoundFile.getSampleRate(), mEndFrame * 1.0 / mSoundFile.getSampleRate());
    }

    @Override
    public String GetOperationName() {
        return mActivity.getResources().getString(R.string.operation_name_copy);
    }

    @Override
    public String GetProcessName() {
        return mActivity.getResources().getString(R.string.operation_process_copy);
    }

    @Override
    protected boolean InitProcess() {
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null) {
            return false;
        }
        // The file header must describe the packed data, which holds only the active channels.
        mCurWavWriter.setChannels(mSoundFile.getActiveChannels());
        return true;
    }

    @Override
    public boolean InvalidateMenu() {
        return true;
    }

    @Override
    protected boolean Process() {
        // The range is inclusive, so 100..199 gives 100 frames, and progress is currentFrame /
        // mAllFrames with no offset.
        mAllFrames = mEndFrame - mStartFrame + 1;
        mStartFrameOffset = 0;

        boolean rslt;
        try {
            // With every channel enabled, the block bytes already have the output layout and are
            // written raw.
            if (mSoundFile.isAllChannelsEnabled()) {
                mSoundFile.setReadFloatBlockListener(saveOnlyListener);
            } else {
                mSoundFile.setReadFloatBlockListener(copyListener);
            }

            rslt = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));

            if (!rslt)
                return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    @Override
    public String getBufferFileName() {
        if (mCurWavWriter != null) {
            return mCurWavWriter.getOutFileName();
        } else return null;
    }
}
