/*
 * Rebuilds the display data by reading the whole file through drawOnlyListener, writing no output.
 * When that rebuild resets the draw data, afterEffect returns a new view for the selection.
 * doOperation must run first, because afterEffect uses the screen frame count it saved.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundViewParams;

import java.io.IOException;

public class Refresh extends Operation {

    private boolean mResetPosition;
    private int mOldScreenFrames;

    public Refresh(Activity act, String fileName) {
        super(act, fileName);
    }

    @Override
    public String GetOperationDescription() {
        return mActivity.getResources().getString(R.string.operation_name_refresh);
    }

    @Override
    public String GetOperationName() {
        return mActivity.getResources().getString(R.string.operation_name_refresh);
    }

    @Override
    public String GetProcessName() {
        return mActivity.getResources().getString(R.string.operation_process_refresh);
    }

    @Override
    public boolean InvalidateMenu() {
        return true;
    }

    @Override
    public boolean RefreshDisplay() {
        return true;
    }

    @Override
    public SoundViewParams afterEffect(int screenOffset, double scale, int minPos, int maxPos, int touchpos, boolean shouldPaste) {
        // Null leaves the view as it is when ReinitDrawData reported no reset.
        if (!mResetPosition)
            return null;
        maxPos = mSoundFile.fileFrameToScreenFrame(mEndFrame);
        minPos = mSoundFile.fileFrameToScreenFrame(mStartFrame);
        maxPos = mSoundFile.trapScreenFrames(maxPos);
        minPos = mSoundFile.trapScreenFrames(minPos);
        // This keeps the scroll offset in proportion when screen frames change, e.g. 2000 old and
        // 1000 new frames halves the offset.
        double preScale = ((1.0 * mSoundFile.getScreenFrames()) / mOldScreenFrames);
        screenOffset *= preScale;
        return new SoundViewParams(screenOffset, scale, minPos, maxPos, touchpos, shouldPaste);
    }

    @Override
    public boolean doOperation() {
        try {
            // Saved before ReinitDrawData, which may change the screen frame count.
            mOldScreenFrames = mSoundFile.getScreenFrames();
            boolean hasReset = mSoundFile.ReinitDrawData(mSoundFile.getFileFrames());
            if (hasReset) {
                Log.i("refresh", "reinit data");
                mResetPosition = true;
            }
            // One read pass over all frames from offset 0 makes up the whole progress.
            mStartFrameOffset = 0;
            mAllFrames = mSoundFile.getFileFrames();
            mSoundFile.ResetDrawPosition();
            mSoundFile.setReadFloatBlockListener(drawOnlyListener);
            return mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isCancelable() {
        return false;
    }
}
