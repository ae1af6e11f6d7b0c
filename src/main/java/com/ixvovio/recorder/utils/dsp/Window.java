package com.ixvovio.recorder.utils.dsp;

/**
 * Window function applied to a block of samples before the spectrum of the analyse page is taken.
 * The function is chosen by the name stored under the "windowFunc" preference.
 */
public final class Window {

    public enum Function {
        RECTANGULAR,
        HAMMING,
        HANN,
        BLACKMAN,
        BLACKMAN_HARRIS
    }

    private final Function function;
    private final float[] coeffs;

    public Window(int size, Function function) {
        this.function = function;
        coeffs = new float[size];
        final double step = 2 * Math.PI / Math.max(1, size - 1);
        for (int i = 0; i < size; i++) {
            final double x = step * i;
            double w;
            switch (function) {
                case HAMMING:
                    w = 0.54 - 0.46 * Math.cos(x);
                    break;
                case HANN:
                    w = 0.5 - 0.5 * Math.cos(x);
                    break;
                case BLACKMAN:
                    w = 0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2 * x);
                    break;
                case BLACKMAN_HARRIS:
                    w = 0.35875 - 0.48829 * Math.cos(x) + 0.14128 * Math.cos(2 * x) - 0.01168 * Math.cos(3 * x);
                    break;
                default:
                    w = 1;
                    break;
            }
            coeffs[i] = (float) w;
        }
    }

    public Function getFunction() {
        return function;
    }

    public int size() {
        return coeffs.length;
    }

    /**
     * Multiplies the first size() values of data by the window, in place.
     */
    public void transform(float[] data) {
        for (int i = 0; i < coeffs.length; i++) {
            data[i] *= coeffs[i];
        }
    }

    /**
     * Mean of the coefficients, the factor by which the window scales a steady tone.
     */
    public float gain() {
        float sum = 0;
        for (float c : coeffs) {
            sum += c;
        }
        return coeffs.length == 0 ? 1 : sum / coeffs.length;
    }
}
