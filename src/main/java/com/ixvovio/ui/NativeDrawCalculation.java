/*
 * Declares JNI entry points into the native "calculation" library, which compute waveform drawing
 * data from 16-bit samples and render waveforms into Android bitmaps. The library is loaded in the
 * static initializer, before any native method can run. Two public wrappers check the bitmap, its
 * size and the frame range, then delegate to the matching native render method, so bad input fails
 * with an Exception before reaching native code.
 */
package com.ixvovio.ui;

import android.graphics.Bitmap;

public class NativeDrawCalculation {
    public static native float[] calculatewave(short[] samples,int minPositionOnGraph, int maxPositionOnGraph, int width, int height, int channel, int zoom,float startGainChannel,boolean normalize);
    public static native float[] calculatewaveminmax(short[] samplesMin,short[] samplesMax, int minPositionOnGraph, int maxPositionOnGraph, int width, int height, int channel, int zoom,float startGainChannel,boolean normalize);
    public static native void connectInBitmap(Bitmap bmp, int width, int height);
    public static native void renderWave(Bitmap bmp, short[] samples, int nbChannels, int nbFrames, int offset,int width, int height, int channel, float gain, boolean normalize, int offsetY);
    public static native void renderWaveMinMax(Bitmap bmp, short[] samplesMin,short[] samplesMax, int nbChannels, int nbFrames, int offset,int width, int height, int channel, float gain, boolean normalize, int offsetY);

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
        // and no method here is usable.
        System.loadLibrary("calculation");
    }

    public static void renderWave(Bitmap bmp, short[] samples, int nbChannels, int nbFrames, int offset,int width, int height, int channel, float gain, boolean normalize, int offsetY,int maxFrames) throws Exception {
        if(bmp==null)
            throw new Exception("Bitmap null");
        // The bitmap must match width and height exactly; a larger bitmap is rejected too.
        if(bmp.getWidth()!=width || bmp.getHeight()!=height)
            throw new Exception("Size wrong");
        // Example: offset 100 with nbFrames 50 needs maxFrames of at least 150; a maxFrames of 120
        // throws.
        if(offset<0 || offset+nbFrames>maxFrames)
            throw new Exception("Wrong offset "+offset+" or frames = "+nbFrames+" max frames = "+maxFrames);
        // This call has eleven arguments and no maxFrames, so it resolves to the native overload
        // rather than recursing.
        renderWave(bmp,samples,nbChannels,nbFrames,offset,width,height,channel,gain,normalize,offsetY);
    }

    public static void renderWaveMinMax(Bitmap bmp, short[] samplesMin, short[] samplesMax, int nbChannels, int nbFrames, int offset,int width, int height, int channel, float gain, boolean normalize, int offsetY,int maxFrames) throws Exception {
        if(bmp==null)
            throw new Exception("Bitmap null");
        if(bmp.getWidth()!=width || bmp.getHeight()!=height)
            throw new Exception("Size wrong");
        if(offset<0 || offset+nbFrames>maxFrames)
            throw new Exception("Wrong offset "+offset+" or frames = "+nbFrames+" max frames = "+maxFrames);
        // Same checks as renderWave; passes both the min and max sample arrays to the native
        // min/max renderer.
        renderWaveMinMax(bmp,samplesMin,samplesMax,nbChannels,nbFrames,offset,width,height,channel,gain,normalize,offsetY);
    }
}
