/*
 * Removes an inclusive frame range and saves the removed samples to a temporary WAV file, whose
 * name getBufferFileName returns. InitProcess opens an undo step and caches whether all channels
 * are enabled, and that flag chooses the path in Process, EndProcess and afterEffect. With all
 * channels enabled, the range is copied raw and then deleted from the sound. Otherwise the length
 * is kept: the whole sound is rewritten into mCurWavWriter with the enabled channels silenced
 * inside the range, while the packed removed samples go to mWavWriter. EndProcess commits or rolls
 * back the undo step together with the files.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.DrawData;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

public class Cut extends Operation {
    /**
     * Second output, created only when some channels are disabled, which receives the packed
     * enabled-channel samples of the range.
     */
    private WavWriter mWavWriter;
    private boolean isAllChannelsEnabled;
    protected SoundFile.ReadFloatBlockListener processListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] result, int bytesCount, int currentFrame, int framesCount, int frameStep, int frameLen, int cacheBlock) {
            // A count of -1 is treated as a read failure, and the pass stops.
            if (bytesCount == -1)
                return false;

            if (!doReadBlock(buffer, result, bytesCount, currentFrame, framesCount, frameStep, frameLen)) {
                return false;
            }

            return doProgressListener(currentFrame);
        }
    };

    public Cut(Activity activity, String tempDir) {
        super(activity, tempDir);
    }

    private boolean saveDataToCopyWav(byte[] buffer, int offset, int len) {
        try {
            if (len > 0) {
                mWavWriter.write(buffer, offset, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean EndProcess(boolean success) {
        try {
            if (isAllChannelsEnabled) {
                if (success) {
                    mSoundFile.applyUndo();
                    mCurWavWriter.closeWaveFile();
                } else {
                    mSoundFile.undoWithoutRedo();
                    mCurWavWriter.deleteWaveFile();
                }
            } else {
                // On success, the sound switches to the rewritten full-length file before the file
                // of removed samples is finalized. On failure, both temporary files are deleted
                // along with the undo step.
                if (success) {
                    mSoundFile.applyUndo();
                    mCurWavWriter.closeWaveFile();
                    mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName());
                    mWavWriter.closeWaveFile();
                } else {
                    mSoundFile.undoWithoutRedo();
                    mCurWavWriter.deleteWaveFile();
                    mWavWriter.deleteWaveFile();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public String GetOperationDescription() {
        return String.format(mActivity.getResources().getString(
                R.string.operation_description_cut),
                mStartFrame * 1.0 / mSoundFile.getSampleRate(),
                mEndFrame * 1.0 / mSoundFile.getSampleRate());
    }

    @Override
    public String GetOperationName() {
        return mActivity.getResources().getString(R.string.operation_name_cut);
    }

    @Override
    public String GetProcessName() {
        return mActivity.getResources().getString(R.string.operation_process_cut);
    }

    @Override
    protected boolean InitProcess() {
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null) {
            return false;
        }
        mSoundFile.beginUndo(GetOperationName(), true);
        isAllChannelsEnabled = mSoundFile.isAllChannelsEnabled();
        if (!isAllChannelsEnabled) {
            mWavWriter = CreateWavWriter();
            // doOperation skips EndProcess when InitProcess fails, so the undo step and the first
            // file must be rolled back here.
            if (mWavWriter == null) {
                try {
                    mSoundFile.undoWithoutRedo();
                    mCurWavWriter.deleteWaveFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            // mCurWavWriter keeps every channel for the rewritten sound, while this writer holds
            // only the active ones.
            mWavWriter.setChannels(mSoundFile.getActiveChannels());
        }
        return true;
    }

    @Override
    public boolean InvalidateMenu() {
        return true;
    }

    @Override
    protected boolean Process() {
        try {
            if (isAllChannelsEnabled) {
                int cutFrames = mEndFrame - mStartFrame + 1;
                // The draw mode is computed for the length after removal; if it differs from the
                // current mode, the whole remaining file must be redrawn.
                int nextDrawMode = new DrawData(mSoundFile.getChannels(), mSoundFile.getFileFrames() - cutFrames, true).getDrawMode();
                int prevDrawMode = mSoundFile.getDrawMode();

                mStartFrameOffset = 0;

                // When a redraw follows, the copy pass reports frames 0..cutFrames and the redraw
                // continues from cutFrames, so the total is the original length. For example, with
                // 1000 frames and 100 cut, the copy covers 0–100 and the redraw of the remaining
                // 900 frames covers 100–1000.
                if (prevDrawMode != nextDrawMode)
                    mAllFrames = mSoundFile.getFileFrames();
                else
                    mAllFrames = cutFrames;

                mSoundFile.setReadFloatBlockListener(saveOnlyListener);
                // The copy must finish before editDelete, because after the delete those frames
                // are no longer in the block list.
                if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame))) {
                    Log.i("cut", "copy error");
                    return false;
                }
                if (!mSoundFile.editDelete(mStartFrame, mEndFrame)) {
                    Log.i("cut", "delete error");
                    return false;
                }

                // draw mode changed: redraw the whole remaining file
                if (prevDrawMode != nextDrawMode) {
                    mSoundFile.ReinitDrawData(mSoundFile.getFileFrames());
                    mStartFrameOffset = cutFrames;
                    mSoundFile.ResetDrawPosition();
                    mSoundFile.setReadFloatBlockListener(drawOnlyListener);
                    if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks())) {
                        Log.i("cut", "refresh error");
                        return false;
                    }
                }
            } else {
                mAllFrames = mSoundFile.getFileFrames();

                // Three passes run in order: the frames before the range unchanged, then the range
                // processed, then the frames after it unchanged with last_block set so that
                // drawing completes. Each pass sets its own listener and progress offset.
                boolean success = saveUnchangedSoundStart(0, false);
                if (!success)
                    return false;

                // Progress continues from roughly where the leading pass stopped, which was about
                // mStartFrame frames in.
                mStartFrameOffset = mStartFrame - 1;
                success = cutProcessPass();
                if (!success)
                    return false;

                success = saveUnchangedSoundEnd(mEndFrame, true);
                if (!success)
                    return false;

            }
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    @Override
    public boolean RefreshDisplay() {
        return true;
    }

    @Override
    public SoundViewParams afterEffect(int prevViewMode, double prevZoomLevel, int prevScreenStartPixel, int prevScreenEndPixel, int prevCursorFrame, boolean prevKeepPosition) {
        // With some channels disabled the length does not change, so no new view parameters are
        // returned.
        if (!isAllChannelsEnabled)
            return null;

        // A cursor at or before mStartFrame stays where it is, and a cursor inside the removed
        // range moves to mStartFrame. A cursor after the range shifts left by the cut length. For
        // example, cutting 100..199 moves a cursor at 250 to 250 - 199 + 100 - 1 = 150.
        int startFrame = prevCursorFrame;
        if ((prevCursorFrame > mStartFrame) && (prevCursorFrame <= mEndFrame)) {
            startFrame = mStartFrame;
        } else if (prevCursorFrame > mEndFrame) {
            startFrame = prevCursorFrame - mEndFrame + mStartFrame - 1;
        }

        // Both screen edges are set to the pixel of the cut point, and the previous pixel
        // arguments are ignored.
        int startPixel = mSoundFile.fileFrameToScreenFrame(mStartFrame);

        return new SoundViewParams(
                prevViewMode,
                prevZoomLevel,
                startPixel,
                startPixel,
                startFrame,
                prevKeepPosition
        );
    }

    protected boolean cutProcessPass() throws IOException {
        // The range pass finishes drawing only if the range reaches the last frame; otherwise the
        // trailing pass does.
        mHasEnd = mEndFrame == (mFrames - 1);

        mSoundFile.setReadFloatBlockListener(processListener);

        return mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
    }

    protected boolean doReadBlock(byte[] buffer, float[] result, int bytesCount, int currentFrame, int framesCount, int frameStep, int frameLen) {
        // Samples are decoded to floats before packing, because packing overwrites the interleaved
        // bytes.
        if (!WavReader.byte2f_array(frameStep, buffer, bytesCount, result, 0))
            return false;

        boolean last_block = mHasEnd && ((currentFrame + bytesCount / frameLen) == framesCount);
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

        // The packed copy must be written before saveProcessData encodes the floats back into this
        // same buffer.
        if (!saveDataToCopyWav(buffer, 0, buffer_pos))
            return false;

        for (int i = 0; i < mChannels; i++) {
            if (mSoundFile.isChannelEnabled(i)) {
                // bytesCount / frameStep counts samples over all channels, and that is the
                // interleaved index bound processMonoSilence compares against.
                if (!processMonoSilence(result, bytesCount / frameStep, i)) {
                    return false;
                }
            }
        }

        // The silenced floats are encoded and written at full channel width, which keeps the
        // rewritten file the same length as the source.
        if (!saveProcessData(buffer, result, bytesCount, frameStep, last_block))
            return false;

        return true;
    }

    @Override
    public String getBufferFileName() {
        // The reported file always holds the removed samples: the first writer when every channel
        // was cut, the second one otherwise.
        if (isAllChannelsEnabled) {
            if (mCurWavWriter != null) {
                return mCurWavWriter.getOutFileName();
            }
        } else {
            if (mWavWriter != null) {
                return mWavWriter.getOutFileName();
            }
        }
        return null;
    }
}
