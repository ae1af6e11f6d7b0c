/*
 * Inserts a frame range of a second sound file into the main sound file at a start frame, through
 * PasteBase's paste steps. prepareBuffer supplies the pasted data as a copy of the merge file's
 * block list cut to that range. The merge file itself serves as the reader for those blocks, so no
 * separate buffer is opened and closeBuffer has nothing to release.
 */
package com.ixvovio.merge;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.edit_operations.PasteBase;

import java.io.IOException;

public class Merge extends PasteBase{

    private SoundFile mMergeFile;
    private int mStartMergeFrame;
    private int mEndMergeFrame;

    public Merge(Activity activity, String progressDialogTitle, SoundFile mergeFile, int startMergeFrame, int endMergeFrame,
                 SoundFile mainFile, int startFrame) {
        super(activity, progressDialogTitle);
        mMergeFile = mergeFile;
        mStartMergeFrame = startMergeFrame;
        mEndMergeFrame = endMergeFrame;
        setSoundFile(mainFile);
        mStartFrame = startFrame;
        // Start and end are equal, so the target range in the main file is empty and the merged
        // audio is inserted at startFrame.
        mEndFrame = startFrame;
    }

    @Override
    protected void closeBuffer() throws IOException {
        // Nothing to do
    }

    @Override
    protected void prepareBuffer() throws IOException {
        mBufferBlocks = mMergeFile.getBlocks().copy(mStartMergeFrame, mEndMergeFrame);
        mBufferFrames = mBufferBlocks.getFrames();
        mBufferFloatBlockReader = mMergeFile;
    }

    @Override
    public String GetOperationDescription() {
        // Frames become seconds by dividing by the main file's sample rate: frame 88200 at 44100
        // Hz gives 2.0.
        return String.format(mActivity.getResources().getString(R.string.operation_description_merge),
                mMergeFile.getOriginalFile().getName(),
                ((double) mStartMergeFrame * 1. / mSoundFile.getSampleRate()),
                ((double) mEndMergeFrame * 1. / mSoundFile.getSampleRate()),
                mSoundFile.getOriginalFile().getName(),
                ((double) mStartFrame * 1. / mSoundFile.getSampleRate()));
    }

    @Override
    public String GetOperationName() {
        return mActivity.getResources().getString(R.string.merge_name);
    }

    @Override
    public String GetProcessName() {
        return mActivity.getResources().getString(R.string.merge_merging);
    }
}
