/*
 * Writes a copy of the file in which the chosen frames go through processMonoSilence on each
 * enabled channel, while the other frames are copied unchanged. Normally the selection is
 * processed and the frames around it kept; an ISingleBase whose isInverted is true flips this and
 * processes everything outside the selection. The optional base operation also supplies the names
 * and description. EndProcess either commits the undo step and swaps in the equal-length output,
 * or drops the step and deletes the output.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.edit_operations.single_base.ISingleBase;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class SilenceAudio extends Operation {

    /**
     * A startByteBlock of -1 ends the read with failure; otherwise the block is processed and
     * progress reported, and a failure in either step returns false.
     */
    protected SoundFile.ReadFloatBlockListener processListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] byteData, float[] floatData, int startByteBlock, int startBlockFrame, int allFrames, int bytewidth, int blockFrames, int lastActiveBlock) {
            if (startByteBlock != -1)
                if (doReadBlock(byteData, floatData, startByteBlock, startBlockFrame, allFrames, bytewidth, blockFrames)) {
                    if (doProgressListener(startBlockFrame))
                        return true;
                }
            return false;
        }
    };
    /**
     * May be null, and then the silence strings name the operation.
     */
    private ISingleBase mBaseOperation;

    public SilenceAudio(Activity act, String fileName, ISingleBase baseOperation) {
        super(act, fileName);
        mBaseOperation = baseOperation;
    }

    /**
     * Decodes a block to floats, applies processMonoSilence in place to each enabled channel over
     * the block's sample count, then hands the block to saveProcessData.
     */
    protected boolean doReadBlock(byte[] byteData, float[] floatData, int startByteBlock, int startBlockFrame, int allFrames, int bytewidth, int blockFrames) {
        boolean isSuccess;
        //Convert bytes to float array
        isSuccess = WavReader.byte2f_array(bytewidth, byteData, startByteBlock, floatData, 0);
        if (!isSuccess)
            return false;
        //check if reaching end of input
        boolean isEOF = mHasEnd && (startByteBlock / blockFrames + startBlockFrame) == allFrames;
        //Do processing
        for (int i = 0; i < mChannels; i++) {
            if (mSoundFile.isChannelEnabled(i)) {
                isSuccess = processMonoSilence(floatData, startByteBlock / bytewidth, i);
                if (!isSuccess)
                    return false;
            }
        }
        //Do write wave to file
        isSuccess = saveProcessData(byteData, floatData, (startByteBlock), bytewidth, isEOF);
        if (!isSuccess)
            return false;
        return true;
    }

    @Override
    public boolean EndProcess(boolean isDoOperation) {
        // Committing closes the writer and swaps in the output with setInputFileWithEqualSize, as
        // processing keeps the frame count; cancelling returns whether the output file was
        // deleted.
        try {
            if (isDoOperation) {
                mSoundFile.applyUndo();
                mCurWavWriter.closeWaveFile();
                mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName());
            } else {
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
    public String GetOperationDescription() {
        double startTime = (1.0 * mStartFrame / mSoundFile.getSampleRate());
        double endTime = (1.0 * mEndFrame / mSoundFile.getSampleRate());
        if (mBaseOperation != null)
            return mBaseOperation.GetOperationDescription(startTime, endTime);
        return String.format(mActivity.getResources().getString(R.string.operation_description_silence), startTime, endTime);
    }

    @Override
    public String GetOperationName() {
        if (mBaseOperation != null)
            return mBaseOperation.GetOperationName();
        return mActivity.getResources().getString(R.string.operation_name_silence);
    }

    @Override
    public String GetProcessName() {
        // With a base operation, its operation name also serves as the process name.
        if (mBaseOperation != null)
            return mBaseOperation.GetOperationName();
        return mActivity.getResources().getString(R.string.operation_process_silence);
    }

    @Override
    public boolean InitProcess() {
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null)
            return false;
        mSoundFile.beginUndo(GetOperationName(), false);
        return true;
    }

    @Override
    public boolean InvalidateMenu() {
        return true;
    }

    @Override
    protected boolean Process() {
        try {
            // A single pass over mFrames makes up the whole progress.
            mAllFrames = mFrames;
            // Inverted: frames outside the selection are processed and the selection itself is
            // copied unchanged.
            if (mBaseOperation != null && mBaseOperation.isInverted()) {
                mSoundFile.ResetDrawPosition();
                if (!processPass(0, mStartFrame - 1))
                    return false;
                if (!saveUnchangedSound(mStartFrame, mEndFrame, mStartFrame - 1, mEndFrame == mFrames - 1))
                    return false;
                mStartFrameOffset = mEndFrame + 1;
                if (!processPass(mEndFrame + 1, mFrames - 1))
                    return false;
            } else {
                // Normal order: frames before the selection are copied, the selection is
                // processed, and the rest is copied.
                if (!saveUnchangedSoundStart(0, false))
                    return false;
                mStartFrameOffset = mStartFrame - 1;
                if (!processPass(mStartFrame, mEndFrame))
                    return false;
                if (!saveUnchangedSoundEnd(mEndFrame, true))
                    return false;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean RefreshDisplay() {
        return true;
    }

    protected boolean processPass(int start, int end) throws IOException {
        // Only a range that covers the last frame is marked as reaching the end, so isEOF can be
        // true for its final block.
        mHasEnd = end == mFrames - 1;
        mSoundFile.setReadFloatBlockListener(processListener);
        boolean isSuccess = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(start, end));
        if (!isSuccess)
            return false;
        return true;
    }
}
