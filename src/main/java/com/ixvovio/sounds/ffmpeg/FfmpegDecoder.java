/*
 * Java side of a native FFmpeg decoder. open or readhead fills a four-int array that becomes the
 * AudioFormat, decode runs on the stored handle, and decoded bytes reach the listener through
 * WriteCallback. Call open before decode and close, because both use the handle that open stores.
 */
package com.ixvovio.sounds.ffmpeg;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

public class FfmpegDecoder {

    public interface FfmpedDecoderListener {
        int onWrite(long position, byte[] data, int len);
    }

    private FfmpedDecoderListener mDelegateListener;
    private int handle;
    private AudioFormat audioFormat;

    public int WriteCallback(long position, byte[] data, int len) {
        if (mDelegateListener != null)
            return mDelegateListener.onWrite(position, data, len);
        return 1;   // non 0 means error or cancel
    }

    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ffmpeg-jni");
    }

    private native int open(String path, int[] params);

    private native int decode(int handle);

    private native int readhead(String path, int[] params);

    private native void close(int handle);

    public FfmpegDecoder() {
    }

    public FfmpegDecoder(FfmpedDecoderListener delegate) {
        mDelegateListener = delegate;
    }

    public boolean open(File file) {
        int[] params = new int[4];
        handle = open(file.getAbsolutePath(), params);
        // The AudioFormat is built even when open fails and returns a handle of 0.
        audioFormat = new AudioFormat(params[0], params[1], params[2], params[3]);
        return handle != 0;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public boolean readhead(String path) {
        int[] params = new int[4];
        int res = readhead(path, params);
        // Unlike open, readhead keeps the previous AudioFormat when it fails.
        if (res != 0)
            return false;
        audioFormat = new AudioFormat(params[0], params[1], params[2], params[3]);
        return true;
    }

    public boolean decode() {
		// 0 means success
        return decode(handle) == 0;
    }

    public void close() {
        close(handle);
    }
}
