/*
 * Base for edit operations that stream a frame range of a SoundFile through block listeners into a
 * temporary WAV file. setSoundFile and SetOperatinApplyRange must be called before doOperation,
 * because the channel count, frame count and range are cached in fields. doOperation runs
 * InitProcess, Process and EndProcess in that order. Subclasses override these and choose among
 * the shared listeners, which write raw bytes, refresh drawing data or both, and report progress
 * through doProgressListener. The default InitProcess opens an undo step that the default
 * EndProcess commits or rolls back.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.ProgressListener;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

public class Operation {
    protected boolean mHasEnd;
    protected SoundFile mSoundFile;
    protected WavWriter mCurWavWriter;
    protected int mChannels, mFrames;
    protected int mStartFrame, mEndFrame, mStartFrameOffset, mAllFrames;
    protected ProgressListener mProgressListener = null;
    protected String mTempDirName;
    protected Activity mActivity;
    /**
     * Only refreshes drawing data and writes nothing. last_block is true when mHasEnd holds and
     * the frames of this block reach framesCount.
     */
    protected SoundFile.ReadFloatBlockListener drawOnlyListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] result, int bytesCount, int currentFrame, int framesCount, int frameStep, int frameLen, int cacheBlock) {
            boolean last_block = mHasEnd && ((bytesCount / frameLen + currentFrame) == framesCount);

            if (!WavReader.byte2f_array(frameStep, buffer, bytesCount, result, 0))
                return false;

            mSoundFile.PrepareToDraw(result, bytesCount / frameStep, last_block);

            if (!doProgressListener(currentFrame))
                return false;

            return true;
        }
    };
    /**
     * Writes the block bytes unchanged, with no decoding and no drawing.
     */
    protected SoundFile.ReadFloatBlockListener saveOnlyListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] result, int bytesCount, int currentFrame, int framesCount, int frameStep, int frameLen, int cacheBlock) {
            if (!saveDataToWav(buffer, 0, bytesCount))
                return false;

            if (!doProgressListener(currentFrame))
                return false;

            return true;
        }
    };
    /**
     * Writes the unchanged bytes and passes their decoded floats to drawing; the
     * saveUnchangedSound passes select it.
     */
    protected SoundFile.ReadFloatBlockListener saveWithDrawUpdateListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] result, int bytesCount, int currentFrame, int framesCount, int frameStep, int frameLen, int cacheBlock) {
            boolean last_block = mHasEnd && ((currentFrame + bytesCount / frameLen) == framesCount);

            if (!saveData(buffer, result, bytesCount, frameStep, last_block))
                return false;

            if (!doProgressListener(currentFrame))
                return false;

            return true;
        }
    };

    public Operation(Activity activity, String tempDir) {
        mTempDirName = tempDir;
        mActivity = activity;
    }

    /**
     * Returns null instead of throwing when the file cannot be created, and the callers shown here
     * check for null.
     */
    protected WavWriter CreateWavWriter() {
        WavWriter wavWriter = new WavWriter(mTempDirName, mSoundFile);

        try {
            wavWriter.createWaveFile();
            return wavWriter;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean EndProcess(boolean success) {

        try {
            if (success) {
                mSoundFile.applyUndo();
                mCurWavWriter.closeWaveFile();
            } else {
                mSoundFile.undoWithoutRedo();
                mCurWavWriter.deleteWaveFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String GetOperationDescription() {
        return "";
    }

    public String GetOperationName() {
        return "";
    }

    public String GetProcessName() {
        return "";
    }

    protected boolean InitProcess() {
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null) {
            return false;
        }
        mSoundFile.beginUndo(GetOperationName(), false);
        return true;
    }

    public boolean InvalidateMenu() {
        return false;
    }


    public boolean isCancelable() {
        return true;
    }

    protected boolean Process() {
        return true;
    }

    public boolean RefreshDisplay() {
        return false;
    }

    /**
     * Both ends are inclusive; subclasses count mEndFrame - mStartFrame + 1 frames.
     */
    public void SetOperatinApplyRange(int startFrame, int endFrame) {
        mStartFrame = startFrame;
        mEndFrame = endFrame;
    }

    public SoundViewParams afterEffect(int prevViewMode, double prevZoomLevel, int prevScreenStartPixel, int prevScreenEndPixel, int prevCursorFrame, boolean prevKeepPosition) {
        return null;
    }

    public boolean doOperation() {
        if (!InitProcess()) {
            return false;
        }
        // EndProcess runs even when Process fails, so cleanup always happens once InitProcess
        // succeeded. The caller sees failure if either Process or EndProcess fails.
        boolean success = Process();
        boolean ended = EndProcess(success);
        return success && ended;
    }

    protected boolean doProgressListener(int currentFrame) {
        // For example, an offset of 500, currentFrame 250 and mAllFrames 1000 give 0.75. With no
        // listener set, processing always continues. A false return from the listener becomes the
        // return value of reportReadBlock.
        return mProgressListener == null || mProgressListener.reportProgress((mStartFrameOffset + currentFrame) * 1.0 / mAllFrames);
    }

    public String getBufferFileName() {
        return null;
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * The counts are captured here, so a later change to the sound is not seen until this is
     * called again.
     */
    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;

        mChannels = mSoundFile.getChannels();
        mFrames = mSoundFile.getFileFrames();
    }

    // zero every sample of one channel in an interleaved float buffer
    protected boolean processMonoSilence(float[] result, int frames, int channel) {
        // Stepping by mChannels from channel reaches only that channel's samples; for example,
        // with 2 channels, channel 1 and a bound of 6, it clears 1, 3 and 5. The bound is an
        // interleaved index, so callers pass the total sample count.
        for (int i = channel; i < frames; i += mChannels) {
            result[i] = 0.f;
        }

        return true;
    }

    /**
     * Drawing needs floats, but the original bytes are what gets written, so the output matches
     * the input.
     */
    protected boolean saveData(byte[] buffer, float[] result, int bytesCount, int frameStep, boolean last_block) {
        if (!WavReader.byte2f_array(frameStep, buffer, bytesCount, result, 0))
            return false;

        mSoundFile.PrepareToDraw(result, bytesCount / frameStep, last_block);

        if (!saveDataToWav(buffer, 0, bytesCount))
            return false;

        return true;
    }

    protected boolean saveDataToWav(byte[] buffer, int offset, int len) {
        try {
            // A zero-length write is skipped, as happens when packing kept no bytes.
            if (len > 0) {
                mCurWavWriter.write(buffer, offset, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The reverse of saveData: floats already changed by the caller are encoded back into buffer
     * before drawing and writing.
     */
    protected boolean saveProcessData(byte[] buffer, float[] result, int bytesCount, int frameStep, boolean last_block) {
        if (!WavReader.f2byte_array(frameStep, result, bytesCount / frameStep, buffer, 0))
            return false;

        mSoundFile.PrepareToDraw(result, bytesCount / frameStep, last_block);

        if (!saveDataToWav(buffer, 0, bytesCount))
            return false;

        return true;
    }


    /**
     * Each pass resets the progress offset, the last-block flag and the listener, so passes can be
     * chained one after another.
     */
    protected boolean saveUnchangedSound(int startFrame, int endFrame, int offset, boolean last_block) throws IOException {
        mStartFrameOffset = offset;
        mHasEnd = last_block;
        mSoundFile.setReadFloatBlockListener(saveWithDrawUpdateListener);

        return mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(startFrame, endFrame));
    }

    protected boolean saveUnchangedSoundEnd(int offset, boolean last_block) throws IOException {
        return saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, offset, last_block);
    }

    protected boolean saveUnchangedSoundStart(int offset, boolean last_block) throws IOException {
        // Drawing restarts from the beginning because the leading pass is the first to feed
        // PrepareToDraw.
        mSoundFile.ResetDrawPosition();
        return saveUnchangedSound(0, mStartFrame - 1, offset, last_block);
    }
}
