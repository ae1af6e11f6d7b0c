/*
 * Encodes a SoundFile's audio into a FLAC file through a native encoder addressed by an int
 * handle. Initialize must run first; it creates the handle from the output path, the channel count
 * and the sound file's sample rate and bit depth. Encode then registers a block listener on the
 * SoundFile and reads either all blocks or a copied frame range. Each raw byte block goes to the
 * native process call. Close finishes and then deletes the native encoder.
 */
package com.ixvovio.sounds.flac;

import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;

public class FlacEncoder {
    static {
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("FLAC");
    }

    /**
     * Native encoder handle. 0 means initialization failed or has not run, so Encode depends on a
     * successful Initialize.
     */
    private int handle;
    SoundFile.SoundFileProgressListener mProgressListener;
    private SoundFile mSoundFile;
    private File outFile;
    private int mChannels;
    private int mStartFrame;
    private int mEndFrame;
    private boolean mSaveSelectionOnly;

    public FlacEncoder(SoundFile mSoundFile, File outFile,
                       int mStartFrame, int mEndFrame, boolean mSaveSelectionOnly, int mChannels) {
        this.mSoundFile = mSoundFile;
        this.outFile = outFile;
        this.mStartFrame = mStartFrame;
        this.mEndFrame = mEndFrame;
        this.mSaveSelectionOnly = mSaveSelectionOnly;
        this.mChannels = mChannels;
    }

    private native int initialize(String outFile, int channels, int sampleRate, int bits, int compression_level);
    private native boolean process(int handle, byte[] readBlock, int readCount, int framebytes, int channels);
    private native int delete(int handle);
    private native int finish(int handle);

    private void encoder_delete() {
       delete(handle);
    }

    private void encoder_finish() {
        finish(handle);
    }

    /**
     * Finish still uses the handle, so it runs before delete releases it.
     */
    public void Close() {
        encoder_finish();
        encoder_delete();
    }

    public boolean Encode() throws IOException {
        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
            @Override
            public boolean reportReadBlock(byte[] readblock, float[] samples,
                                        int readCount, int frames_read,
                                        int num_frames, int bytewidth,
                                        int framebytes, int totalreadFrames) {
                // A readCount of -1 from the reader ends encoding with false.
                if (readCount == -1) {
                    return false;
                }
                // Passes the raw bytes rather than the float samples, along with the block's byte
                // width and the channel count given to the constructor.
                if (!FlacEncoder.this.encode(readblock, readCount, bytewidth, mChannels)) {
                    return false;
                }

                if (mProgressListener != null) {
                    // Progress is frames read over total frames, e.g. 1000 of 4000 frames gives
                    // 0.25. A false reply from the listener stops reading with false.
                    double fractionComplete = frames_read * 1.0 / num_frames;
                    if (!mProgressListener.reportProgress(fractionComplete)) {
                        return false;
                    }
                }
                return true;
            }
        });
        boolean successValue = false;
        // With mSaveSelectionOnly set, only the block range copied from mStartFrame to mEndFrame
        // is read; otherwise every block is read.
        if (!mSaveSelectionOnly) {
            successValue = mSoundFile.ReadFileFloatBlocks(
                    mSoundFile.getBlocks());
        } else {
            successValue = mSoundFile.ReadFileFloatBlocksActive(
                    mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
        }
        return successValue;
    }

    public boolean Initialize(int compression_level) {
        handle = initialize(outFile.getAbsolutePath(), mChannels, mSoundFile.getSampleRate(),
                            mSoundFile.getBitDepth(), compression_level);
        // A zero handle from the native initializer is reported as failure.
        return handle != 0;
    }

    public boolean encode(byte[] readblock, int readCount, int framebytes, int channels) {
        return process(handle, readblock, readCount, framebytes, channels);
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener progressListener) {
        mProgressListener = progressListener;
    }
}
