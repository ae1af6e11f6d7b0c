package com.ixvovio.sounds.wv;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

/**
 * Wraps the native WavPack decoder. decode fills the buffer with little-endian PCM of the bit
 * depth in getAudioFormat (8 bits unsigned, floating-point files as 32-bit integers) and returns
 * the bytes written, or a negative value at the end of the stream.
 */
public class WavPackDecoder {
    static {
        System.loadLibrary("wavpack");
    }

    private int handle;
    private AudioFormat audioFormat;

    private native int open(String path, int[] audioFormat);

    private native int decode(int handle, byte[] buffer, int length);

    private native double progress(int handle);

    private native void close(int handle);

    public boolean open(File file) {
        int[] format = new int[4];
        handle = open(file.getAbsolutePath(), format);
        audioFormat = new AudioFormat(format[0], format[1], format[2], format[3]);
        return handle != 0;
    }

    public int decode(byte[] buffer) {
        return decode(handle, buffer, buffer.length);
    }

    /**
     * The fraction of the file decoded so far, 0 to 1.
     */
    public double get_progress() {
        return progress(handle);
    }

    public void close() {
        close(handle);
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }
}
