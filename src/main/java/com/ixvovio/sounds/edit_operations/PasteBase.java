/*
 * Pastes a clipboard buffer into the open sound file by streaming a new WAV file. It writes the
 * frames before mStartFrame, then the buffer, then the frames after the replaced span. The new
 * file then replaces the input and is read again to redraw. copyBuffer builds a chain of
 * resampling and channel-mixing converters when the buffer's rate or channel count differs from
 * the file's, and copies directly when rate, channels and byte width all match. With every channel
 * enabled the paste replaces the selection and may change the file length; otherwise only enabled
 * channels are overwritten from mStartFrame, and addDisabledChannelData merges in the existing
 * data of the disabled channels.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.IFloatBlockReader;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.edit_operations.paste_convert.ChannelsToMonoConvert;
import com.ixvovio.sounds.edit_operations.paste_convert.ConvertParameters;
import com.ixvovio.sounds.edit_operations.paste_convert.ConvertPaste;
import com.ixvovio.sounds.edit_operations.paste_convert.IConvertOperation;
import com.ixvovio.sounds.edit_operations.paste_convert.MonoToChannelsConvert;
import com.ixvovio.sounds.edit_operations.paste_convert.ResampleConvert;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;
import java.util.Arrays;

public class PasteBase extends Operation {

    /**
     * Blocks, reader and frame count of the clipboard; prepareBuffer must fill them, since Process
     * reads them right after calling it.
     */
    protected Blocks mBufferBlocks;
    protected IFloatBlockReader mBufferFloatBlockReader;
    protected int mBufferFrames;
    /**
     * Ratio of file to clipboard sample rate, set only when the two differ; afterEffect multiplies
     * mBufferFrames by it to get the pasted length, e.g. 22050 Hz into 44100 Hz gives 2.0.
     */
    private double mFactor = 1.0;
    /**
     * Ratio of all channels to active channels, e.g. 4 channels with 2 enabled gives 2.0; it sizes
     * mResultByteBuffer and turns converted sample counts into frames.
     */
    private double mChannelFactor = 1.0;
    /**
     * Bytes in one full output frame across all mChannels; addDisabledChannelData steps by it in
     * mResultByteBuffer.
     */
    private int resFrameBytes;
    private int resByteWidth;
    private ConvertParameters mConvertParameters;
    private ConvertPaste mConvertPaste;
    private boolean fileIsReplaced;
    /**
     * One block of converted samples, encoded at the file's byte width before it is written or
     * merged.
     */
    private byte[] mConvertOutByteData;
    /**
     * Full-width frames for the disabled-channel case, allocated in copyBuffer only when some
     * channel is disabled; it is filled with existing file data and the pasted channels are laid
     * over it.
     */
    private byte[] mResultByteBuffer;
    /**
     * Running total of frames the converters have produced, giving each converted block its offset
     * from mStartFrame.
     */
    private int mConvertedFrames;
    /**
     * Used when every channel is enabled: it decodes the block to floats, runs the converters over
     * it in list order, encodes the result at the file's byte width and appends it to the output.
     * workingFloatReadCount enters as the block's sample count and the converters may change it,
     * so the bytes written follow the converted count.
     */
    protected SoundFile.ReadFloatBlockListener processAndSaveListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] byteData, float[] floatData, int startByteBlock, int startBlockFrame, int allFrames, int bytewidth, int blockFrames, int lastActiveBlock) {
            if (!WavReader.byte2f_array(bytewidth, byteData, startByteBlock, floatData, 0))
                return false;
            mConvertParameters.workingFloatbuff = floatData;
            mConvertParameters.workingFloatReadCount = startByteBlock / bytewidth;
            mConvertParameters.workingByteData = byteData;
            // isEnd is true only for the block that ends at allFrames, and only while mHasEnd is
            // set.
            mConvertParameters.isEnd = mHasEnd && (((startByteBlock / blockFrames + startBlockFrame) == allFrames));
            for (IConvertOperation op : mConvertPaste.getOperations()) {
                if (!op.execute(mConvertParameters))
                    return false;
            }
            if (!WavReader.f2byte_array(resByteWidth, mConvertParameters.workingFloatbuff, mConvertParameters.workingFloatReadCount, mConvertOutByteData, 0))
                return false;
            if (!saveDataToWav(mConvertOutByteData, 0, mConvertParameters.workingFloatReadCount * resByteWidth))
                return false;
            if (!doProgressListener(startBlockFrame))
                return false;
            return true;
        }
    };
    /**
     * Used when some channels are disabled: it converts like processAndSaveListener, but the
     * converted samples hold only the active channels, so addDisabledChannelData widens them to
     * full frames before writing.
     */
    protected SoundFile.ReadFloatBlockListener processAndSaveDifficultListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] byteData, float[] floatData, int startByteBlock, int startBlockFrame, int allFrames, int bytewidth, int blockFrames, int lastActiveBlock) {
            if (!WavReader.byte2f_array(bytewidth, byteData, startByteBlock, floatData, 0))
                return false;
            mConvertParameters.workingFloatbuff = floatData;
            mConvertParameters.workingFloatReadCount = startByteBlock / bytewidth;
            mConvertParameters.workingByteData = byteData;
            mConvertParameters.isEnd = mHasEnd && (((startByteBlock / blockFrames + startBlockFrame) == allFrames));
            for (IConvertOperation op : mConvertPaste.getOperations()) {
                if (!op.execute(mConvertParameters))
                    return false;
            }
            if (!WavReader.f2byte_array(resByteWidth, mConvertParameters.workingFloatbuff, mConvertParameters.workingFloatReadCount, mConvertOutByteData, 0))
                return false;
            // Converted samples scaled up to all channels and divided by mChannels give frames,
            // e.g. 1000 samples with 2 of 4 channels active gives 1000 * 2.0 / 4 = 500.
            int frameCount = (int) ((mConvertParameters.workingFloatReadCount * mChannelFactor) / mChannels);
            // A converted block need not be as long as the clipboard block it came from, so its
            // place in the file is the count of frames converted before it.
            mConvertedFrames += frameCount;
            return addDisabledChannelData(mConvertOutByteData, frameCount, mConvertedFrames - frameCount, resByteWidth, resFrameBytes);
        }
    };
    /**
     * Direct-copy path with disabled channels: the block's byte count over blockFrames gives its
     * frame count, and because nothing is resampled the block keeps its clipboard position
     * startBlockFrame.
     */
    protected SoundFile.ReadFloatBlockListener saveOnlyDifficultListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] byteData, float[] floatData, int startByteBlock, int startBlockFrame, int allFrames, int bytewidth, int blockFrames, int lastActiveBlock) {
            int frameCount = startByteBlock / blockFrames;
            return addDisabledChannelData(byteData, frameCount, startBlockFrame, bytewidth, resFrameBytes);
        }
    };

    public PasteBase(Activity act, String fileName) {
        super(act, fileName);
    }

    /**
     * Builds full output frames for frameCount pasted frames whose bytes hold only the enabled
     * channels, writes them, then reports progress. startBlockFrame is relative to mStartFrame,
     * and resBlockFrame is the byte size of a full output frame.
     */
    private boolean addDisabledChannelData(byte[] byteData, int frameCount, int startBlockFrame, int bytewidth, int resBlockFrame) {
        //Read disabled channel data
        try {
            //Deal with case that out of source frames range
            int startAbsoluteFrame = startBlockFrame + mStartFrame;
            // Past the source end there is no data to keep, so the disabled channels become
            // silence: 128 for 8-bit samples, which are unsigned, and 0 for wider ones.
            if (startAbsoluteFrame > mFrames)
                if (bytewidth == 1)
                    Arrays.fill(mResultByteBuffer, (byte) 128);
                else
                    Arrays.fill(mResultByteBuffer, (byte) 0);
            else {
                int readFrameCount = frameCount;
                // A block that crosses the file end reads only the frames that exist, and the
                // buffer is silenced first so the rest stays silent, e.g. 1000 frames, absolute
                // start 950 and 100 frames reads 50.
                if ((startAbsoluteFrame + readFrameCount) > mFrames) {
                    readFrameCount = mFrames - startAbsoluteFrame;
                    if (bytewidth == 1)
                        Arrays.fill(mResultByteBuffer, (byte) 128);
                    else
                        Arrays.fill(mResultByteBuffer, (byte) 0);
                }
                //Read disabled channel data
                mSoundFile.ReadFileData(mResultByteBuffer, startAbsoluteFrame, readFrameCount, -1, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //Copy processed channel data to output byte array
        int postition = 0;
        // jump is the byte size of one pasted frame, which holds only the active channels;
        // postition is the current enabled channel's offset inside it.
        int jump = mSoundFile.getActiveChannels() * bytewidth;
        int max = frameCount * jump;
        int mergePosition = 0;
        // Each enabled channel takes the next slot of the pasted frame and lands in its own slot
        // of the full frame, e.g. 3 channels with 0 and 2 enabled and 2-byte samples: pasted bytes
        // 0-1 go to 0-1 and bytes 2-3 go to 4-5 of each 6-byte frame.
        for (int i = 0; i < mChannels; i++) {
            if (mSoundFile.isChannelEnabled(i)) {
                mergePosition = i * bytewidth;
                for (int j = postition; j < max; j += jump) {
                    System.arraycopy(byteData, j, mResultByteBuffer, mergePosition, bytewidth);
                    mergePosition += resBlockFrame;
                }
                postition += bytewidth;
            }
        }
        //save result to wav file
        if (!saveDataToWav(mResultByteBuffer, 0, frameCount * resBlockFrame))
            return false;
        //progress listener
        if (!doProgressListener(startBlockFrame))
            return false;
        return true;
    }

    /**
     * closeBuffer runs first on both paths; committing keeps the undo step, while cancelling drops
     * it and deletes the output file when a writer exists.
     */
    @Override
    public boolean EndProcess(boolean isDoOperation) {
        try {
            closeBuffer();
            if (isDoOperation)
                mSoundFile.applyUndo();
            else {
                mSoundFile.undoWithoutRedo();
                if (mCurWavWriter != null)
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
        // Start and end frames are shown in seconds, e.g. frame 88200 at 44100 Hz is 2.0.
        return String.format(mActivity.getResources().getString(R.string.operation_description_paste), (1.0 * mStartFrame / mSoundFile.getSampleRate()), (1.0 * mEndFrame / mSoundFile.getSampleRate()));
    }

    @Override
    public String GetOperationName() {
        return mActivity.getResources().getString(R.string.operation_name_paste);
    }

    @Override
    public String GetProcessName() {
        return mActivity.getResources().getString(R.string.operation_process_paste);
    }

    @Override
    protected boolean InitProcess() {
        // Without an output writer no undo step is begun and the operation fails.
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null)
            return false;
        mSoundFile.beginUndo(GetOperationName(), true);
        return true;
    }

    @Override
    protected boolean Process() {
        try {
            if (mSoundFile.isAllChannelsEnabled()) {
                //file maybe enlarged or not change (only replace part of file), handle differently
                // A range cursor..cursor is an insertion point and replaces no frame.
                int selectedFrames = mEndFrame > mStartFrame ? mEndFrame - mStartFrame + 1 : 0;
                fileIsReplaced = false;
                //prepare buffer
                prepareBuffer();
                // Must come after prepareBuffer, whose fields it reads.
                int pastedFrames = getPastedFrames();

                //start read and replace stream
                int resFrames = mSoundFile.getFileFrames() + pastedFrames - selectedFrames;
                // The new length is the old length plus pasted minus replaced frames, e.g. 1000
                // frames with 100 selected and 300 pasted gives 1200. mAllFrames counts it twice,
                // once for writing the output and once for reading it back to redraw.
                mAllFrames = 2 * resFrames;
                mSoundFile.ReinitDrawData(resFrames);
                //copy frames before selected frames start to output
                if (!saveUnchangedSound(0, mStartFrame - 1, 0))
                    return false;
                //copy clipboard content to output
                if (!copyBuffer())
                    return false;
                //copy frames after selected frames to output
                mStartFrameOffset = mStartFrame - 1 + pastedFrames;
                // The tail source skips the replaced frames, e.g. start 100 with 100 selected
                // resumes at 200, while its destination follows the pasted frames.
                if (!saveUnchangedSound(mStartFrame + selectedFrames, mSoundFile.getFileFrames() - 1, mStartFrameOffset))
                    return false;
                //save file
                mCurWavWriter.closeWaveFile();
                // The length may have changed, so the input is swapped with the size-changing call
                // and the whole new file is read through drawOnlyListener to rebuild the display.
                mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());
                fileIsReplaced = true;
                // Redraw progress continues after the resFrames already counted for writing.
                mStartFrameOffset = resFrames;
                mSoundFile.ResetDrawPosition();
                mSoundFile.setReadFloatBlockListener(drawOnlyListener);
                boolean isSuccessful = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
                if (!isSuccessful)
                    return false;
            } else {
                fileIsReplaced = false;
                //prepare buffer
                prepareBuffer();
                int pastedFrames = getPastedFrames();
                // With some channels disabled, the pasted frames overwrite from mStartFrame onward
                // and the selection end is not used. The file grows only if they run past its
                // end, e.g. 1000 frames, start 900, 300 pasted gives 1200.
                int outFileFrames = mSoundFile.getFileFrames();
                boolean needExtendFile = false;
                if ((mStartFrame + pastedFrames) > mSoundFile.getFileFrames()) {
                    outFileFrames = mStartFrame + pastedFrames;
                    needExtendFile = true;
                }
                mAllFrames = 2 * outFileFrames;
                mSoundFile.ReinitDrawData(outFileFrames);
                //copy frames before selected frames start to output
                if (!saveUnchangedSound(0, mStartFrame - 1, 0))
                    return false;
                //copy clipboard content to output
                if (!copyBuffer())
                    return false;
                // When the paste runs past the old end no old frame follows it, so no tail is
                // copied.
                if (!needExtendFile) {
                    //copy frames after selected frames to output
                    mStartFrameOffset = mStartFrame - 1 + pastedFrames;
                    // The tail resumes right after the overwritten frames, since none were
                    // removed.
                    if (!saveUnchangedSound(mStartFrame + pastedFrames, mSoundFile.getFileFrames() - 1, mStartFrameOffset))
                        return false;
                }
                //save file
                mCurWavWriter.closeWaveFile();
                mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());
                fileIsReplaced = true;
                mStartFrameOffset = outFileFrames;
                mSoundFile.ResetDrawPosition();
                mSoundFile.setReadFloatBlockListener(drawOnlyListener);
                boolean isSuccessful = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
                if (!isSuccessful)
                    return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean RefreshDisplay() {
        return true;
    }

    @Override
    public SoundViewParams afterEffect(int screenOffset, double scale, int minPos, int maxPos, int touchpos, boolean shouldPaste) {
        int pos;
        // A touch inside the replaced span moves to its start, and a touch after it shifts by the
        // change in length, e.g. start 100, end 199, 50 pasted frames and touch 300 gives 300 -
        // 199 + 100 - 1 + 50 = 250. A touch before the span is kept.
        if (touchpos > mStartFrame && touchpos <= mEndFrame)
            pos = mStartFrame;
        else if (touchpos > mEndFrame)
            pos = touchpos - mEndFrame + mStartFrame - 1 + ((int) (mBufferFrames * mFactor));
        else pos = touchpos;
        int newMaxPos;
        // The new selection covers the pasted frames, from mStartFrame to mStartFrame plus the
        // pasted length minus one, in screen frames.
        int newMinPos = mSoundFile.fileFrameToScreenFrame(mStartFrame);
        newMaxPos = mSoundFile.fileFrameToScreenFrame((int) (mBufferFrames * mFactor) + mStartFrame - 1);
        return new SoundViewParams(screenOffset, scale, newMinPos, newMaxPos, pos, shouldPaste);
    }

    /**
     * Does nothing here; EndProcess calls it before it settles the undo step.
     */
    protected void closeBuffer() throws IOException {
    }

    /**
     * Streams the clipboard through mBufferFloatBlockReader into the output at mStartFrame. It
     * chooses the listener by whether the formats match and whether all channels are enabled.
     */
    protected boolean copyBuffer() throws IOException {
        int bufferChannels = mBufferFloatBlockReader.getChannels();
        int soundChannels = mSoundFile.getActiveChannels();
        int bufferSample = mBufferFloatBlockReader.getSampleRate();
        int soundSample = mSoundFile.getSampleRate();
        mConvertPaste = new ConvertPaste(mBufferFloatBlockReader.getCurBufferLen());
        resByteWidth = mSoundFile.getBytewidth();
        resFrameBytes = resByteWidth * mChannels;
        //Choose convert operation
        if (bufferChannels != soundChannels && bufferSample != soundSample) {
            mFactor = (1.0d * soundSample) / bufferSample;
            // Resampling runs on the side with fewer channels: a mono buffer is resampled before
            // being spread, and a multi-channel buffer is mixed to mono before resampling into a
            // mono file.
            if (bufferChannels == 1) {
                mConvertPaste.add(new ResampleConvert(bufferChannels, mFactor));
                mConvertPaste.add(new MonoToChannelsConvert(soundChannels));
            } else if (soundChannels == 1) {
                mConvertPaste.add(new ChannelsToMonoConvert(bufferChannels));
                mConvertPaste.add(new ResampleConvert(soundChannels, mFactor));
            } else {
                // Between two different multi-channel counts the data passes through mono, so it
                // is resampled as one channel.
                mConvertPaste.add(new ChannelsToMonoConvert(bufferChannels));
                mConvertPaste.add(new ResampleConvert(1, mFactor));
                mConvertPaste.add(new MonoToChannelsConvert(soundChannels));
            }
        } else if (bufferChannels != soundChannels) {
            if (bufferChannels == 1) {
                mConvertPaste.add(new MonoToChannelsConvert(soundChannels));
            } else if (soundChannels == 1) {
                mConvertPaste.add(new ChannelsToMonoConvert(bufferChannels));
            } else {
                // Different multi-channel counts are mixed to mono and spread out again.
                mConvertPaste.add(new ChannelsToMonoConvert(bufferChannels));
                mConvertPaste.add(new MonoToChannelsConvert(soundChannels));
            }
        } else if (bufferSample != soundSample) {
            mFactor = (1.0d * soundSample) / bufferSample;
            mConvertPaste.add(new ResampleConvert(bufferChannels, mFactor));
        } else if (mBufferFloatBlockReader.getBytewidth() == resByteWidth) {
            //If sample rate, channel count and bytewidth match, copy directly
            mStartFrameOffset = mStartFrame - 1;
            // Blocks are written as read, with no float round trip.
            if (mSoundFile.isAllChannelsEnabled())
                mBufferFloatBlockReader.setReadFloatBlockListener(saveOnlyListener);
            else {
                mChannelFactor = (1.0f * mSoundFile.getChannels()) / mSoundFile.getActiveChannels();
                // Sized for one clipboard block widened to all channels, e.g. 4096 samples with 2
                // of 4 channels active gives 8192 samples times the byte width.
                mResultByteBuffer = new byte[((int) Math.ceil(mBufferFloatBlockReader.getCurBufferLen() * mChannelFactor)) * resByteWidth];
                mBufferFloatBlockReader.setReadFloatBlockListener(saveOnlyDifficultListener);
            }
            boolean isSuccess = mBufferFloatBlockReader.ReadFileFloatBlocks(mBufferBlocks);
            if (!isSuccess)
                return false;
            else return true;
        }
        //Init conversion
        mConvertParameters = new ConvertParameters();
        // Sized from the converter chain's buffer size at the file's byte width.
        mConvertOutByteData = new byte[mConvertPaste.getCurBufferSize() * resByteWidth];
        // When rate and channels match but byte width differs, no operation was added and the
        // listener's float round trip alone changes the sample size. A failed init stops the paste
        // before any read.
        for (IConvertOperation op : mConvertPaste.getOperations())
            if (!op.init())
                return false;
        mStartFrameOffset = mStartFrame - 1;
        // The clipboard is read to its end, so the converters see its last block and flush.
        mHasEnd = true;
        if (mSoundFile.isAllChannelsEnabled())
            mBufferFloatBlockReader.setReadFloatBlockListener(processAndSaveListener);
        else {
            mChannelFactor = (1.0f * mSoundFile.getChannels()) / mSoundFile.getActiveChannels();
            // Widened to all channels, as in the direct-copy case.
            mResultByteBuffer = new byte[((int) Math.ceil((mConvertPaste.getCurBufferSize() * mChannelFactor))) * resByteWidth];
            mBufferFloatBlockReader.setReadFloatBlockListener(processAndSaveDifficultListener);
        }
        boolean isSuccess = mBufferFloatBlockReader.ReadFileFloatBlocks(mBufferBlocks);
        if (!isSuccess)
            return false;
        return true;
    }

    /**
     * The buffer's length at this file's sample rate, the number of frames the paste writes, e.g.
     * 1000 frames from 22050 Hz into 44100 Hz give 2000.
     */
    private int getPastedFrames() {
        // The cast truncates, e.g. 1001 frames from 44100 Hz into 22050 Hz gives 500.
        return (int) (mBufferFrames * ((1.0d * mSoundFile.getSampleRate()) / mBufferFloatBlockReader.getSampleRate()));
    }

    /**
     * Does nothing here; Process calls it before reading mBufferFrames, mBufferFloatBlockReader
     * and mBufferBlocks, so an override must set them.
     */
    protected void prepareBuffer() throws IOException {
    }

    /**
     * Copies file frames start to end unchanged to the output; dstStart goes into
     * mStartFrameOffset, from which saveOnlyListener places and reports them.
     */
    protected boolean saveUnchangedSound(final int start, final int end, final int dstStart) throws IOException {
        mStartFrameOffset = dstStart;
        mSoundFile.setReadFloatBlockListener(saveOnlyListener);
        if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(start, end)))
            return false;
        return true;
    }
}
