/*
 * Base for audio effects that write their output to a new WAV file and then make it the sound
 * file's input; in preview mode, blocks go to the sound file's fillSoundBuffer instead. doEffect
 * runs InitProcess, Process and EndProcess. InitProcess opens an undo step and a WavWriter.
 * EndProcess then either applies the undo and adopts the written file, or rolls back and deletes
 * it. Subclasses override the name, check and process hooks and reuse the read-block listeners to
 * copy, redraw or process frames. These listeners share mStartFrameOffset, mHasEnd and mAllFrames
 * for end detection and progress.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.ProgressListener;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

public class Effect {
    public SoundFile mSoundFile;
    protected String mTempDirName;
    protected int mID;
    protected ProgressListener mProgressListener = null;
    protected WavWriter mCurWavWriter;
    protected Activity mParentActivity;

    /**
     * Inclusive bounds of the range the effect applies to, set by SetEffectApplyRange. The
     * unchanged start copies frames before mStartFrame, and the unchanged end copies frames after
     * mEndFrame.
     */
    protected int mStartFrame;
    protected int mEndFrame;
    /**
     * Denominator of the progress fraction in doProgressListener.
     */
    protected int mAllFrames;

    /**
     * Frames already handled before the current read; added to each block's start frame when
     * progress is reported.
     */
    protected int mStartFrameOffset;
    /**
     * Whether the current read reaches the end of the output. The save-with-draw and draw-only
     * listeners flag a block as last only when this is set.
     */
    protected boolean mHasEnd;
    protected int mFrames;
    protected int mChannels;
    protected int mSampleRate;
    /**
     * Set by doEffect or doPreview. When false, saveData and saveProcessData send blocks to the
     * WAV writer; when true, they send them to fillSoundBuffer.
     */
    protected boolean isPreview;


    public Effect(Activity activity, String tempDir)  {
        mTempDirName = tempDir;
        mParentActivity = activity;
    }

    /**
     * Any exception while creating the output file is printed and turned into null, which
     * InitProcess treats as failure.
     */
    protected WavWriter CreateWavWriter() {
        WavWriter wr = new WavWriter(mTempDirName, mSoundFile);
        try {
            wr.createWaveFile();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return wr;
    }

    public int GetID() {
        return mID;
    }

    public void SetID(int ID) {
        mID = ID;
    }

    public String GetEnglishName() {
        return null;
    }

    public String GetEffectMenuName() {
        return null;
    }


    public String GetEffectName() {
        return null;
    }

    public String GetProcessName() {
        return null;
    }

    public String GetEffectDescription() {
        return String.format("Applied effect: %s", GetEffectName());
    }
    public boolean Init() {
        return true;
    }


    public boolean askBefore() {
        return true;
    }


    public boolean CheckWhetherSkipInMenu(SoundFile sf) {
     return false;
    }

    public boolean CheckWhetherSkipEffect(SoundFile sf) {
        return false;
    }

    public boolean CheckWhetherFullRange() {
        return false;
    }

    public boolean ResetAudioTrack() {return false;}

    public boolean isHeedCheckSizeOnOpen() { return true;}

    public boolean isHeedCheckSizeOnStart() { return false;}

    public long getNeedSize() {
        return mSoundFile.getSizeToSave();
    }

    /**
     * The writer is created before the undo step begins, so a failure here leaves no undo step
     * open.
     */
    public boolean InitProcess() {
        mCurWavWriter = CreateWavWriter();
        if(mCurWavWriter == null) {
            return false;
        }
        mSoundFile.beginUndo(GetEffectName(), false);
        return true;
    }

    public boolean Process() {
        return true;
    }

    public boolean InitPreviewProcess() {
        return true;
    }

    public boolean PreviewProcess() {
        return true;
    }

    public boolean EndPreviewProcess(boolean ok) {
        return true;
    }

    /**
     * On success, the undo step is applied and the writer closed before the sound file switches
     * its input to the written file. On failure, the step is rolled back with undoWithoutRedo and
     * the temporary file is deleted. An IOException or a failed delete returns false.
     */
    public boolean EndProcess(boolean ok) {
        try {
            if (ok) {
                mSoundFile.applyUndo();
                mCurWavWriter.closeWaveFile();
                mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName());
            } else {
                mSoundFile.undoWithoutRedo();
                if(!mCurWavWriter.deleteWaveFile()) {
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public Activity getParentActivity() {
        return mParentActivity;
    }

    public void setParentActivity(Activity parentActivity) {
        mParentActivity = parentActivity;
    }

    public void SetEffectApplyRange(int startFrame, int endFrame) {
        mStartFrame = startFrame;
        mEndFrame = endFrame;
    }

    public void setProgressListener(ProgressListener Listener) {
        mProgressListener = Listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
    }

    public void setTempDir(String tempDirName) {
        mTempDirName = tempDirName;
    }

    /**
     * Clamps val into [min, max]; for example, TrapInt(15, 0, 10) gives 10 and TrapInt(-3, 0, 10)
     * gives 0. The min test runs first, so when min exceeds max, any val at or below min yields
     * min.
     */
    static public int TrapInt(int val,int min,int max) {
        if(val<=min) {
            return min;
        }
        else if(val>=max) {
            return max;
        }
        else {
            return val;
        }
    }

    /**
     * Same clamping as TrapInt; TrapFloat and TrapDouble below repeat it for their types.
     */
    static public long TrapLong(long val,long min,long max) {
        if(val<=min) {
            return min;
        }
        else if(val>=max) {
            return max;
        }
        else {
            return val;
        }
    }

    static public float TrapFloat(float val,float min,float max) {
        if(val<=min) {
            return min;
        }
        else if(val>=max) {
            return max;
        }
        else {
            return val;
        }
    }

    static public double TrapDouble(double val,double min,double max) {
        if(val<=min) {
            return min;
        }
        else if(val>=max) {
            return max;
        }
        else {
            return val;
        }
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public SoundFile getSoundFile() {
        return mSoundFile;
    }

    public DialogFragment getDialog() {
        return null;
    }

    public SoundViewParams afterEffect(int width, double time, int centerPos, int startPos, int endPos, boolean scaled) {
        return null;
    }

    /**
     * Reports overall progress as (mStartFrameOffset + frame) / mAllFrames; for example, offset
     * 1000, frame 500 and 3000 frames give 0.5. A false answer from the listener makes the calling
     * block listener return false. With no listener set, the read always continues.
     */
    protected boolean doProgressListener(int frame) {
        if(mProgressListener != null) {
            return mProgressListener.reportProgress((double)(mStartFrameOffset + frame)/(double)mAllFrames);
        } else {
            return true;
        }
    }

    /**
     * Hook called by processListener; the default accepts every block without doing anything.
     */
    protected boolean doReadBlock(byte [] buffer, float[] fbuffer, int bufSize, int start, int offset, int size, int blockSize) {
        return true;
    }

    /**
     * Blocks with size 0 or less are skipped without touching the writer; an IOException from the
     * write returns false.
     */
    protected boolean saveDataToWav(byte[] buffer, int start, int size) {
        if(size > 0) {
            try {
                mCurWavWriter.write(buffer, start, size);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Outside preview, raw bytes are written to the WAV file; when withDrawUpdate is set, they are
     * first converted to floats for PrepareToDraw. In preview, bytes and floats go to
     * fillSoundBuffer. bufSize / buffer_step is the sample count handed to drawing.
     */
    protected boolean saveData(byte[] byte_buffer, float[] buffer, int bufSize, int buffer_step, boolean isLast, boolean withDrawUpdate) {
        if(!isPreview) {
            if(withDrawUpdate) {
                if (!WavReader.byte2f_array(buffer_step, byte_buffer, bufSize, buffer, 0)) {
                    return false;
                }
                mSoundFile.PrepareToDraw(buffer, bufSize / buffer_step, isLast);
            }
            if(!saveDataToWav(byte_buffer, 0, bufSize)) {
                return false;
            }
        } else {
            if(!mSoundFile.fillSoundBuffer(byte_buffer, buffer, bufSize, buffer_step, isLast)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works in the opposite direction to saveData: processed floats are first converted into
     * byte_buffer, so writing, drawing and preview all use the processed samples.
     */
    protected boolean saveProcessData(byte[] byte_buffer, float[] buffer, int bufSize, int buffer_step, boolean isLast, boolean withDrawUpdate) {
        int count = bufSize / buffer_step;
        if(!WavReader.f2byte_array(buffer_step, buffer, count, byte_buffer, 0)) {
            return false;
        }
        if(!isPreview) {
            if(withDrawUpdate) {
                mSoundFile.PrepareToDraw(buffer, count, isLast);
            }
            if(!saveDataToWav(byte_buffer, 0, bufSize)) {
                return false;
            }
        } else {
            if(!mSoundFile.fillSoundBuffer(byte_buffer, buffer, bufSize, buffer_step, isLast)) {
                return false;
            }
        }
        return true;
    }

    protected SoundFile.ReadFloatBlockListener saveWithDrawUpdateListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] fbuffer, int bufSize, int start, int offset, int size,
                                       int blockSize, int unused) {

            // Flags the block as last when mHasEnd is set and bufSize / blockSize + start equals
            // offset. For example, 4096 bytes with blockSize 4 at start 1000 is last when offset
            // is 2024.
            boolean last = mHasEnd && (((bufSize / blockSize) + start) == offset);
            if(!saveData(buffer, fbuffer, bufSize, size, last, true)) {
                return false;
            }
            if(!doProgressListener(start)) {
                return false;
            }
            return true;
        }
    };

    /**
     * Like saveWithDrawUpdateListener, but never converts, draws or flags a last block.
     */
    protected SoundFile.ReadFloatBlockListener saveOnlyListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] fbuffer, int bufSize, int start, int offset, int size,
                                       int blockSize, int unused) {

            if(!saveData(buffer, fbuffer, bufSize, size, false, false)) {
                return false;
            }
            if(!doProgressListener(start)) {
                return false;
            }
            return true;
        }
    };

    /**
     * Reads only for redrawing: each block is converted to floats and passed to PrepareToDraw, and
     * nothing is written.
     */
    protected SoundFile.ReadFloatBlockListener drawOnlyListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] fbuffer, int bufSize, int start, int offset, int size,
                                       int blockSize, int unused) {

            boolean last = mHasEnd && (((bufSize / blockSize) + start) == offset);
            if(!WavReader.byte2f_array(size, buffer, bufSize, fbuffer, 0)) {
                return false;
            }
            mSoundFile.PrepareToDraw(fbuffer, bufSize / size, last);
            if(!doProgressListener(start)) {
                return false;
            }
            return true;
        }
    };

    protected SoundFile.ReadFloatBlockListener processListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] fbuffer, int bufSize, int start, int offset, int size,
                                       int blockSize, int unused) {
            // A bufSize of -1 stops the read by returning false without calling doReadBlock.
            if(bufSize != -1) {
                if (!doReadBlock(buffer, fbuffer, bufSize, start, offset, size, blockSize)) {
                    return false;
                }
                if (!doProgressListener(start)) {
                    return false;
                }
                return true;
            }
            return false;
        }
    };

    protected boolean saveUnchangedSound(int fromFrame, int toFrame, int startFrameOffset, boolean hasEnd,
                                         boolean updateDraw) throws IOException {

        // The listeners read these fields during ReadFileFloatBlocks, so they must be set before
        // the read starts.
        mStartFrameOffset = startFrameOffset;
        mHasEnd = hasEnd;
        if(updateDraw) {
            mSoundFile.setReadFloatBlockListener(saveWithDrawUpdateListener);
        } else {
            mSoundFile.setReadFloatBlockListener(saveOnlyListener);
        }
        // Reads the blocks for frames fromFrame to toFrame; the listener chosen above saves each
        // one.
        if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(fromFrame, toFrame))) {
            return false;
        }
        return true;
    }

    /**
     * Variant that reads the blocks of a separate WavReader from fromFrame, with the same listener
     * choice.
     */
    protected boolean saveUnchangedSound(WavReader wr, int fromFrame, int startFrameOffset, boolean hasEnd,
                                         boolean updateDraw) throws IOException {

        mStartFrameOffset = startFrameOffset;
        mHasEnd = hasEnd;
        if(updateDraw) {
            wr.setReadFloatBlockListener(saveWithDrawUpdateListener);
        } else {
            wr.setReadFloatBlockListener(saveOnlyListener);
        }
        if (!wr.ReadFileFloatBlocks(wr.getAllBlocks(fromFrame))) {
            return false;
        }
        return true;
    }

    /**
     * Redraw-only pass over fromFrame to toFrame; when resetPosition is set, drawing restarts
     * before the read.
     */
    protected boolean drawSound(int fromFrame, int toFrame, int startFrameOffset, boolean hasEnd,
                                boolean resetPosition) throws IOException {
        if(resetPosition) {
            mSoundFile.ResetDrawPosition();
        }
        mStartFrameOffset = startFrameOffset;
        mHasEnd = hasEnd;
        mSoundFile.setReadFloatBlockListener(drawOnlyListener);
        if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(fromFrame, toFrame))) {
            return false;
        }
        return true;
    }

    /**
     * The draw position is reset because this is the first part of the output. Frames 0 through
     * mStartFrame - 1 are then copied and redrawn.
     */
    protected boolean saveUnchangedSoundStart(int startFrameOffset, boolean hasEnd) throws IOException {
        mSoundFile.ResetDrawPosition();
        Log.i("Effect", "saveUnchangedSoundStart: from 0 to " + (mStartFrame - 1));
        if (!saveUnchangedSound(0, mStartFrame - 1, startFrameOffset, hasEnd, true)) {
            return false;
        }
        return true;
    }

    /**
     * Copies frames mEndFrame + 1 through the last file frame. Drawing continues where the
     * previous part stopped, since the position is not reset here.
     */
    protected boolean saveUnchangedSoundEnd(int startFrameOffset, boolean hasEnd) throws IOException {
        Log.i("Effect", "saveUnchangedSoundStart: from " + (mEndFrame + 1) + " to " + (mSoundFile.getFileFrames() - 1));
        if (!saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, startFrameOffset, hasEnd, true)) {
            return false;
        }
        return true;
    }

    /**
     * isPreview is cleared first so that saveData and saveProcessData write to the WAV file. A
     * skipped effect counts as success.
     */
    public boolean doEffect() {
        isPreview = false;
        if(CheckWhetherSkipEffect(mSoundFile)) {
            return true;
        }
        if(!InitProcess()) {
            return false;
        }
        // EndProcess runs even when Process fails, so the undo step is rolled back and the partial
        // file removed.
        boolean ok = Process();

        // The caller sees failure if either Process or EndProcess fails.
        boolean ended = EndProcess(ok);
        return ok && ended;
    }

    public boolean doPreview() {
        isPreview = true;
        if(CheckWhetherSkipEffect(mSoundFile)) {
            return true;
        }
        if(!InitPreviewProcess()) {
            return false;
        }
        boolean ok = PreviewProcess();

        // Only the preview's own result is returned; the outcome of EndPreviewProcess is ignored.
        EndPreviewProcess(ok);
        return ok;
    }
}
