/*
 * Encodes audio from a SoundFile into a Vorbis output file through native code from the ogg and
 * vorbis libraries. Initialize opens the native encoder and keeps its handle. Encode registers a
 * block listener on the SoundFile that converts each raw block to floats and passes it to the
 * native encoder. Close releases the handle, so the calls must go Initialize, Encode, Close.
 * Depending on the selection flag, either the whole block list or a copy limited to the start and
 * end frames is read.
 */
package com.ixvovio.sounds.ogg;

import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.File;
import java.io.IOException;

public class VorbisEncoder
{
    static
    {
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
    }

    private SoundFile mSoundFile;
    /**
     * Native encoder handle set by Initialize, where zero means init failed; every native call
     * here receives it.
     */
    private int handle;
    private int mEndFrame;
    private int mStartFrame;
    private boolean mSaveSelectionOnly;
    SoundFile.SoundFileProgressListener mProgressListener;

    public VorbisEncoder(SoundFile soundFile, int startFrame, int endFrame, boolean saveSelectionOnly)
    {
        mSoundFile = soundFile;
        mStartFrame = startFrame;
        mEndFrame = endFrame;
        mSaveSelectionOnly = saveSelectionOnly;
    }

    private native int init(String pathIn, int channels, int rate, int quality);
    private native void encode(int handle, float[] buffer, int frames);
    private void encode(float[] buffer, int frames)
    {
        encode(handle, buffer, frames);
    }
    private native void close(int handle);
    public void Close()
    {
        close(handle);
    }
    public boolean Encode() throws IOException
    {
        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
            @Override
            public boolean reportReadBlock(byte[] blockBuffer, float[] floatBlockBuffer, int numFrames, int offset, int duration, int bitdepth, int mNumBytesPerSample, int blockSize) {
                if(numFrames == -1)
                    return false;   //last frame

                if(!WavReader.byte2f_array(bitdepth, blockBuffer, numFrames, floatBlockBuffer, 0))
                    return false;   //error occured

                // The frame count passed is numFrames divided by bytes per sample, e.g. 4096 with
                // 2 bytes per sample gives 2048.
                VorbisEncoder.this.encode(floatBlockBuffer, numFrames / mNumBytesPerSample);
                // Returns false to stop when a progress listener is set and declines offset /
                // duration, e.g. offset 500 of 1000 reports 0.5.
                return !(mProgressListener != null && !mProgressListener.reportProgress(1.0 * offset / duration));
            }
        });

        return !mSaveSelectionOnly? mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks()) :
                mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
    }

    public boolean Initialize(File outputFile, int channels, int sampleRate, int quality)
    {
        handle = init(outputFile.getAbsolutePath(), channels, sampleRate, quality);
        // Encode depends on this handle, so a false result means Encode should not run.
        return handle != 0;
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener progressListener)
    {
        this.mProgressListener = progressListener;
    }
}
