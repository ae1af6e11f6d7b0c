/*
 * Java binding to native FFT routines in the fft library, plus the tables of window sizes and
 * window-function names that settings screens offer.
 */
package com.ixvovio.analysis;

public class FFT {
    public native void WindowFunc(
        int whichFunction, int len,
        float[] buffer);
    public native void PowerSpectrum(
        int len,
        float[] in, float[] out);

    /**
     * Powers of two from 128 to 65536; the getters return these same arrays, so a caller's edits
     * change the shared table.
     */
    public static int[] mWindowSizes = {128, 256, 512, 1024, 2048, 4096,
            8192, 16384, 32768, 65536};

    public static String[] mWindowFunctions = {
            "Bartlett", "Hamming", "Hanning", "Blackman", "Blackman-Harris",
            "Welch", "Gaussian (a=2.5)", "Gaussian (a=3.5)", "Gaussian (a=4.5)"
    };

    public static String[] getWindowFunctions() {
        return mWindowFunctions;
    }

    public static int[] getWindowSizes() {
        return mWindowSizes;
    }

    static {
        // A failed load throws during class initialization, so no FFT method can be used
        // afterwards.
        System.loadLibrary("fft");
    }

}
