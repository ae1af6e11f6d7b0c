/*
 * Java binding to native spectrum routines in the drawspectrum library, which is loaded at class
 * initialization: a magnitude calculation and spectrogram rendering into a byte bitmap.
 */
package com.ixvovio.analysis;

public class Spectrum {

    public native float calculatemagnitude(
            int shift, float[] re, float[] im, float[] dB, int start, int width);

    public native void renderspectrogram(
            float gain, float[] re, float noisefloor,
            int width, int height, boolean bFast, int[] paletteValues, byte[] imageBitmap);

    static {
        System.loadLibrary("drawspectrum");
    }

}
