/*
 * Wraps native FLAC decoding. readhead fills a four-int header array that becomes an AudioFormat.
 * decode(File) runs the native decoder, which hands each decoded block to WriteCallback and on to
 * the listener given at construction. audioFormat is shared state, set by readhead or
 * MetaDataCallback and read through getAudioFormat.
 */
package com.ixvovio.sounds.flac;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

public class FlacDecoder {
    static {
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("FLAC");
    }

    private DecoderListener mDelegateListener;
    private AudioFormat audioFormat;

    public interface DecoderListener {
        int onWrite(int numBytes, int[] buffer, int size);
    }

    public FlacDecoder() {
    }

    public FlacDecoder(DecoderListener listener) {
        mDelegateListener = listener;
    }

    private native boolean readhead(String infile, int[] info);

    private native int decode(String outfile);

    private native boolean readmetadata(String outfile);

    /**
     * Builds audioFormat from the first four ints of data, in the same order readhead uses, and
     * replaces any earlier value.
     */
    public void MetaDataCallback(int[] data) {
        audioFormat = new AudioFormat(data[0], data[1], data[2], data[3]);
    }

    final int FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE = 0;
    final int FLAC__STREAM_DECODER_WRITE_STATUS_ABORT = 1;

    /**
     * Returns the listener's status. With no listener every block gets ABORT (1), so decoding
     * stops at the first block.
     */
    public int WriteCallback(int numBytes, int[] buffer, int size) {
        if (mDelegateListener != null)
            return mDelegateListener.onWrite(numBytes, buffer, size);
        return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    }

    public boolean decode(File inFile) {
        // A native result of 0 means success; any other value gives false.
        int retVal = decode(inFile.getAbsolutePath());
        return retVal == 0;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }


    public boolean readhead(String filename) {
        boolean result = false;
        int[] data = new int[4];

        // audioFormat is replaced from data even when the native call returns false.
        result = readhead(filename, data);
        audioFormat = new AudioFormat(data[0], data[1], data[2], data[3]);
        return result;
    }

}
