/*
 * Writes a sound file's audio, either all of it or only a frame range, to a WAV file on a
 * background task. doInBackground sets a progress listener, creates the wave file, then registers
 * a block listener that writes every byte block the sound file reads and reports progress.
 * Starting the read drives that listener, and the file is closed afterwards. Failures set
 * errorCode instead of throwing, and the shared mKeepGoing flag lets both listeners stop the read.
 */
package com.ixvovio.export.wav;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class WavEncodeTask extends EncodeTask {

    public WavEncodeTask(Activity context, SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean saveSelectionOnly) {
        super(context, soundFile, outFile, startFrame, endFrame, saveSelectionOnly);
        // Blocks are written straight to outFile, so the encoded file and the output file are the
        // same.
        mEncodedFile = outFile;
    }

    @Override
    protected boolean isSaveMetadataAllowed() {
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mSoundFile.setProgressListener(new SoundFile.SoundFileProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {
                publishProgress(fractionComplete);
                // Returning mKeepGoing lets a cancel stop the sound file's work.
                return mKeepGoing;
            }
        });
        // The header takes the sound file's sample rate and bit depth, but the channel count comes
        // from the task's mChannels.
        final WavWriter wavWriter = new WavWriter(mOutFile, mSoundFile.getSampleRate(), mChannels, mSoundFile.getBitDepth());
        try {
            wavWriter.createWaveFile();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SaveErrorType.ExceptionIO;
            // Returns before any listener is set or block read, so there is nothing to close.
            return null;
        }

        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
            @Override
            public boolean reportReadBlock(byte[] byteBuffer, float[] floatBuffer, int bufferSizeConsumed, int progress, int totalProgress, int currentBlock, int totalBlocks, int blockSize) {
                // A consumed size of -1 ends reading without writing.
                if (bufferSizeConsumed == -1) {
                    return false;
                }
                try {
                    wavWriter.write(byteBuffer, 0, bufferSizeConsumed);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write failure is printed and turned into a false return, the same signal
                    // as a cancel.
                    return false;
                }
                // Multiplying by 1.0 forces floating-point division: progress 50 of 200 gives
                // 0.25, where integer division would give 0.
                publishProgress(progress * 1.0 / totalProgress);
                if (!mKeepGoing) {
                    return false;
                }
                return true;
            }
        });
        try {
            boolean result;
            if (!mSaveSelectionOnly) {
                result = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
            } else {
                // Reads only a copy of the block list cut to mStartFrame..mEndFrame.
                result = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
            }
            if (!result) {
                errorCode = SaveErrorType.ErrorEncodeIO;
            }
            // The file is closed even when result is false. An exception thrown while reading
            // closes it in the catch below.
            wavWriter.closeWaveFile();
        } catch (IOException e) {
            errorCode = SaveErrorType.ErrorEncodeIO;
            try {
                wavWriter.closeWaveFile();
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
