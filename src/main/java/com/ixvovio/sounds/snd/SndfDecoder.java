/*
 * Wraps native libsndfile calls, loading the ogg, vorbis, FLAC and sndfile libraries first. open
 * builds the AudioFormat from four ints filled by native code and keeps the returned handle, which
 * every other method passes back to native code.
 */
package com.ixvovio.sounds.snd;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

public class SndfDecoder
{
    private int handle;
    private AudioFormat audioFormat;
    static
    {
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("FLAC");
        System.loadLibrary("sndfile");
    }

    private native int open(String path, int[] audioFormat);
    private native int decode(int handle, byte[] buffer, int length);
    private native int position(int handle);
    private native int seek(int handle, int seek);
    private native int close(int handle);

    public boolean open(File file)
    {
        int[] format = new int[4];
        handle = open(file.getAbsolutePath(), format);
        // The AudioFormat is built even when open fails and returns a zero handle.
        audioFormat = new AudioFormat(format[0], format[1], format[2], format[3]);
        return handle != 0;
    }

    public void close()
    {
        close(handle);
    }

    public int decode(byte[] buffer, int numFramestoRead)
    {
        // SndfSoundFile treats the result as a sample count and stops on zero or less.
        return decode(handle, buffer, numFramestoRead);
    }

    public int get_position()
    {
        return position(handle);
    }

    public void seek(int seek)
    {
        seek(handle, seek);
    }

    public AudioFormat getAudioFormat()
    {
        return audioFormat;
    }
}
