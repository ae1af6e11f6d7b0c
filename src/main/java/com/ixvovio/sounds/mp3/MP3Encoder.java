/*
 * Encodes a SoundFile's audio to MP3 through a native encoder addressed by an int handle.
 * Initialize creates the handle and stores the channel count. Encode opens the output stream,
 * sizes a shared output buffer and reads the sound file block by block. Each block's bytes are
 * converted to floats, encoded into mMp3Buf and written to mOutStream. After the last block, the
 * encoder is flushed into the same buffer. Cleanup closes the stream and the native encoder.
 * Progress and cancellation go through the optional progress listener.
 */
package com.ixvovio.sounds.mp3;

import android.util.Log;

import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Encoder {
    static {
        System.loadLibrary("lame");
    }

    private static final String TAG = "MP3Encoder";

    /**
     * Native encoder handle; 0 means initialization failed.
     */
    private int handle;
    /**
     * Length of both mMp3Buf and the output stream's buffer; set in Encode.
     */
    private int mCurBufLength;
    private byte[] mMp3Buf;
    private BufferedOutputStream mOutStream;
    SoundFile.SoundFileProgressListener mProgressListener;
    private SoundFile mSoundFile;
    private File mOutFile;
    private int mStartFrame;
    private int mEndFrame;
    private boolean mSaveSelectionOnly;
    /**
     * 1 when encoding a single channel and 0 otherwise. It is derived from mChannels in Encode and
     * passed to each native encode call.
     */
    private int isMono;
    private int mChannels;

    public MP3Encoder() {

    }

    public MP3Encoder(SoundFile mSoundFile, File mOutFile, int mStartFrame, int mEndFrame, boolean mSaveSelectionOnly) {
        this.mSoundFile = mSoundFile;
        this.mOutFile = mOutFile;
        this.mStartFrame = mStartFrame;
        this.mEndFrame = mEndFrame;
        this.mSaveSelectionOnly = mSaveSelectionOnly;
    }


    private native int initializeEncoder(int inSamplerate, int outChannels, int outSamplerate,
                                         int outBitrate, int quality, int qualityMore);

    private native int encode(int handle, float[] pcmbuf, int numSamples, byte[] buf, int bufSize, int mono);

    private native int encodeShort(int handle, short[] pcmbufLeft, short[] pcmbufRight, int numSamples, byte[] buf, int bufSize);

    private native int flushEncoder(int handle, byte[] buf, int bufSize);

    private native int closeEncoder(int handle);

    /**
     * A failure to close the stream is only printed, so the native encoder is still closed
     * afterwards.
     */
    public void Cleanup() {
        try {
            if (mOutStream != null)
                mOutStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeEncoder();
    }

    public boolean Encode() throws IOException {
        // mChannels is set only by Initialize, so Initialize must run before Encode for this flag
        // to be right.
        isMono = mChannels == 1 ? 1 : 0;
        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
            @Override
            public boolean reportReadBlock(byte[] readblock, float[] samples,
                                        int readCount, int frames_read,
                                        int num_frames, int bytewidth,
                                        int framebytes, int totalreadFrames) {
                if (readCount == -1) {
                    return false;
                }
                // Converts readCount bytes of bytewidth-sized samples into the float array; a
                // failed conversion stops reading with false.
                if (!WavReader.byte2f_array(bytewidth, readblock, readCount, samples, 0)) {
                    return false;
                }
                Log.i(TAG, "reportReadBlock: readCount = " + readCount + " framebytes = " + framebytes +
                        " bytewidth = " + bytewidth);
                // readCount over framebytes gives the sample frames in the block, e.g. 8192 bytes
                // with 4-byte frames is 2048.
                int encodedBytes = MP3Encoder.this.encode(samples, readCount / framebytes, mMp3Buf, mCurBufLength);
                try {
                    // Only the byte count the encoder reported is written, since the same buffer
                    // is reused for every block.
                    mOutStream.write(mMp3Buf, 0, encodedBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                if (mProgressListener != null) {
                    // Progress is frames read over total frames; a false reply from the listener
                    // stops reading.
                    double fractionComplete = frames_read * 1.0 / num_frames;
                    if (!mProgressListener.reportProgress(fractionComplete)) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Sized from the sound file's current buffer length, e.g. 4096 gives 1.25 × 4096 + 7200 =
        // 12320. The cast truncates any fraction.
        mCurBufLength = (int) (1.25 * mSoundFile.getCurBufferLen() + 7200);
        // The listener writes through mOutStream and mMp3Buf, so both are created here, before
        // reading starts.
        mOutStream = new BufferedOutputStream(new FileOutputStream(mOutFile), mCurBufLength);

        boolean successValue = false;
        mMp3Buf = new byte[mCurBufLength];
        if (!mSaveSelectionOnly) {
            successValue = mSoundFile.ReadFileFloatBlocks(
                    mSoundFile.getBlocks());
        } else {
            successValue = mSoundFile.ReadFileFloatBlocksActive(
                    mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
        }

        // A failed or cancelled read skips the flush and leaves the stream open for Cleanup.
        if (!successValue)
            return false;

        // Flushing drains output the encoder still holds into mMp3Buf. The stream is flushed but
        // stays open until Cleanup.
        int outputAmount = flushEncoder(mMp3Buf, mMp3Buf.length);
        mOutStream.write(mMp3Buf, 0, outputAmount);
        mOutStream.flush();
        return true;
    }

    public boolean Initialize(int intSamplerate, int numChannels, int outSamplerate,
                                int outBitrate, int quality, int qualityMore)
    {
        Log.i(TAG, "Initialize: numChannels = " + numChannels);
        mChannels = numChannels;
        // A zero handle from the native initializer means failure.
        handle = initializeEncoder(intSamplerate, numChannels, outSamplerate, outBitrate, quality, qualityMore);
        return handle != 0;
    }


    public int closeEncoder() {
        return closeEncoder(handle);
    }

    public int encode(float[] pcmbuf, int numSamples, byte[] buf, int bufSize) {
        return encode(handle, pcmbuf, numSamples, buf, bufSize, isMono);
    }

    public int encodeShort(short[] pcmbufLeft, short[] pcmbufRight, int numSamples, byte[] buf, int bufSize) {
        return encodeShort(handle, pcmbufLeft, pcmbufRight, numSamples, buf, bufSize);
    }

    public int flushEncoder(byte[] buf, int bufSize) {
        return flushEncoder(handle, buf, bufSize);
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener progressListener) {
        mProgressListener = progressListener;
    }
}
