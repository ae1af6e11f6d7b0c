package com.ixvovio.sounds.mp3;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

/**
 * Wraps the native MP3 decoder. decode fills the buffer with 16-bit little-endian PCM and returns
 * the bytes written, or a negative value at the end of the stream. Length and position are in
 * frames.
 */
public class MP3Decoder {
    static {
        System.loadLibrary("mpg123");
    }

    private int handle;
    private AudioFormat audioFormat;

    private native int open(String path, int[] audioFormat);

    private native int decode(int handle, byte[] buffer, int length);

    private native long length(int handle);

    private native long position(int handle);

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

    public long get_length() {
        return length(handle);
    }

    public long get_position() {
        return position(handle);
    }

    public void close() {
        close(handle);
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }
}
