/*
 * Turns microphone buffers into a live spectrum and power display, split between two threads. The
 * recording thread delivers each buffer through mReader to addSamples, which averages samples into
 * the fill block and, once it is full, copies it to mBlock, sets mBlockReady and notifies mLock.
 * The drawing thread in drawLoop waits on mLock, copies the ready block out, then windows it, runs
 * the FFT, averages power spectra over a ring of recent blocks, and draws the result in dB.
 * Buffers are only accepted while mThread is set, so surfaceStart must run before anything is
 * analysed, and onStop ends both the intake and the drawing thread.
 */
package com.ixvovio.recorder.audio_analyse;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixvovio.recorder.RecorderService;
import com.ixvovio.recorder.utils.dsp.Window;

import java.util.Arrays;
import java.util.Locale;

/**
 * Live panel of the analyse page: the spectrum of the microphone signal and its power, drawn on
 * the surface by a thread of its own from the mono buffers RecorderService hands to its reader
 * while recording. The signal is decimated (averaged over decimation samples) into blocks of
 * blockSize samples; each block is windowed and transformed, and the spectrum shown is the mean
 * of the last averageLen blocks.
 */
public class InstrumentPanel extends SurfaceView {

    /**
     * Chooses what draw shows: SPECTRUM fills the height, POWER shows only the bar, and
     * SPECTRUM_AND_POWER gives the spectrum the top four fifths with the bar below it.
     */
    public enum Instruments {
        SPECTRUM,
        POWER,
        SPECTRUM_AND_POWER
    }

    // Levels at the bottom of the spectrum and at the left end of the power bar, in dB of full scale
    private static final float SPECTRUM_MIN_DB = -100f;
    private static final float POWER_MIN_DB = -80f;
    /**
     * The magnitude of Short.MIN_VALUE, so dividing a 16-bit sample by it maps full scale to 1.
     */
    private static final float FULL_SCALE = 32768f;

    /**
     * Written by the UI setters and read by the drawing thread once per block, without taking
     * mLock.
     */
    private volatile int mSampleRate = 8000;
    private volatile Window.Function mWindowFunc = Window.Function.BLACKMAN_HARRIS;
    private volatile int mAverageLen = 4;
    private volatile Instruments mInstruments = Instruments.SPECTRUM_AND_POWER;
    private volatile boolean mResetAverage;
    /**
     * Also serves as the run flag: drawLoop exits once this no longer refers to its own thread,
     * and addSamples drops buffers while it is null.
     */
    private volatile Thread mThread;

    // Guarded by mLock: the block filled from the recorder and the last full one
    private final Object mLock = new Object();
    private int mDecimation = 2;
    private float[] mFill = new float[256];
    private float[] mBlock = new float[256];
    /**
     * These counters persist across calls, so one block, and even one decimation group, can span
     * several recorder buffers.
     */
    private int mFillPos;
    private float mDecimSum;
    private int mDecimCount;
    private double mPowerSum;
    private int mPowerCount;
    private float mBlockPower;
    /**
     * The decimation in force when the block completed, so the frequency label still matches if
     * setDecimation changes it before the block is drawn.
     */
    private int mBlockDecimation = 2;
    /**
     * A one-slot handoff: if drawing falls behind, the next full block overwrites mBlock and the
     * earlier one is never shown.
     */
    private boolean mBlockReady;

    private final Paint mSpectrumPaint = new Paint();
    private final Paint mPowerPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RecorderService.Listener mReader = new RecorderService.Listener() {
        @Override
        public void onReadComplete(short[] drawData) {
            addSamples(drawData);
        }

        @Override
        public void onReadError(int error) {
        }
    };

    public InstrumentPanel(Activity activity) {
        super(activity);
        mSpectrumPaint.setColor(Color.GREEN);
        mPowerPaint.setColor(Color.YELLOW);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * Samples per transform, taken down to a power of two (at least 32).
     */
    public void setBlockSize(int blockSize) {
        // highestOneBit rounds down, as the FFT needs: 1000 becomes 512, and 20 is first raised to
        // 32.
        final int size = Integer.highestOneBit(Math.max(32, blockSize));
        synchronized (mLock) {
            // A partly filled block is discarded here because its length no longer matches.
            if (size != mFill.length) {
                mFill = new float[size];
                mBlock = new float[size];
                mFillPos = 0;
                mBlockReady = false;
            }
        }
    }

    public void setWindowFunc(Window.Function windowFunc) {
        mWindowFunc = windowFunc;
    }

    public void setDecimation(int decimation) {
        synchronized (mLock) {
            // At least 1, so each sample can be its own group.
            mDecimation = Math.max(1, decimation);
        }
    }

    public void setAverageLen(int averageLen) {
        // At least 1, so history has a row and the modulo in drawLoop never divides by zero.
        mAverageLen = Math.max(1, averageLen);
    }

    public void setInstruments(Instruments instruments) {
        mInstruments = instruments;
    }

    /**
     * From now on the recorder's buffers come to this panel. The service keeps one reader for all
     * its instances, so a new instance hands it over.
     */
    public void onStart() {
        new RecorderService().startReader(mReader);
    }

    public void onResume() {
        // The next analysed block restarts the average, so spectra from before the pause are not
        // mixed in.
        mResetAverage = true;
    }

    /**
     * Starts the drawing thread, which draws each analysed block.
     */
    public void surfaceStart() {
        // Only one drawing thread runs at a time; after onStop clears mThread, a later call starts
        // a fresh one.
        if (mThread != null) {
            return;
        }
        mThread = new Thread(this::drawLoop, "InstrumentPanel");
        mThread.start();
    }

    /**
     * Ends the drawing thread; buffers arriving meanwhile are dropped.
     */
    public void onStop() {
        synchronized (mLock) {
            mThread = null;
            // Wakes a waiting drawLoop, which sees that mThread is no longer its own and returns.
            // A thread busy drawing returns after finishing that block.
            mLock.notifyAll();
        }
    }

    // Runs on the recording thread
    private void addSamples(short[] data) {
        synchronized (mLock) {
            if (mThread == null) {
                return;
            }
            for (short s : data) {
                // Power uses the raw samples before decimation, summed in double so long runs of
                // squares up to 2^30 do not overflow.
                mPowerSum += (double) s * s;
                mPowerCount++;
                mDecimSum += s;
                if (++mDecimCount < mDecimation) {
                    continue;
                }
                // mDecimCount equals mDecimation here; with decimation 2, samples 100 and 300
                // store 200.
                mFill[mFillPos++] = mDecimSum / mDecimCount;
                mDecimSum = 0;
                mDecimCount = 0;
                if (mFillPos == mFill.length) {
                    System.arraycopy(mFill, 0, mBlock, 0, mFill.length);
                    // Mean square over every raw sample since the last block; with 256 slots and
                    // decimation 2 this is about 512 samples.
                    mBlockPower = (float) (mPowerSum / mPowerCount);
                    mBlockDecimation = mDecimation;
                    mFillPos = 0;
                    mPowerSum = 0;
                    mPowerCount = 0;
                    mBlockReady = true;
                    mLock.notifyAll();
                }
            }
        }
    }

    private void drawLoop() {
        // Kept so the loop can tell whether onStop or a newer surfaceStart has replaced it.
        final Thread me = Thread.currentThread();
        float[] re = new float[0];
        float[] im = new float[0];
        float[][] history = null;
        int historyPos = 0;
        int historyCount = 0;
        Window window = null;

        while (true) {
            final float power;
            final int decimation;
            synchronized (mLock) {
                // Looping guards against spurious wakeups and lets onStop end the wait.
                while (mThread == me && !mBlockReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (mThread != me) {
                    return;
                }
                if (re.length != mBlock.length) {
                    re = new float[mBlock.length];
                    im = new float[mBlock.length];
                }
                // The block is copied under the lock so the analysis runs outside it while the
                // recorder fills the next block.
                System.arraycopy(mBlock, 0, re, 0, re.length);
                power = mBlockPower;
                decimation = mBlockDecimation;
                mBlockReady = false;
            }

            final int n = re.length;
            final int bins = n / 2;
            // The window is cached and rebuilt only when the block size or the chosen function
            // changes.
            if (window == null || window.size() != n || window.getFunction() != mWindowFunc) {
                window = new Window(n, mWindowFunc);
            }
            final int averageLen = mAverageLen;
            // The history is rebuilt, dropping old rows, when the averaging length or bin count
            // changes or a reset is requested.
            if (mResetAverage || history == null || history.length != averageLen || history[0].length != bins) {
                history = new float[averageLen][bins];
                historyPos = 0;
                historyCount = 0;
                mResetAverage = false;
            }

            // The input is real, and the in-place FFT left im filled from the previous block.
            Arrays.fill(im, 0f);
            window.transform(re);
            fft(re, im);
            // A full-scale sine comes out at 0 dB
            final float scale = 1f / (bins * window.gain() * FULL_SCALE);
            final float[] current = history[historyPos];
            for (int k = 0; k < bins; k++) {
                final float r = re[k] * scale;
                final float i = im[k] * scale;
                current[k] = r * r + i * i;
            }
            // With averageLen 4, after 6 blocks historyPos is 2 and historyCount is 4.
            historyPos = (historyPos + 1) % averageLen;
            historyCount = Math.min(historyCount + 1, averageLen);

            final float[] spectrumDb = new float[bins];
            for (int k = 0; k < bins; k++) {
                float sum = 0;
                // Until the ring is full, the rows filled so far are exactly 0 to historyCount-1,
                // because historyPos starts at 0.
                for (int j = 0; j < historyCount; j++) {
                    sum += history[j][k];
                }
                // The 1e-20 floor keeps log10 away from zero; the result is at least -200 dB and
                // is drawn clamped at SPECTRUM_MIN_DB.
                spectrumDb[k] = (float) (10 * Math.log10(sum / historyCount + 1e-20));
            }
            // Relative to full-scale mean square: a full-scale square wave reads 0 dB and a
            // full-scale sine about -3 dB.
            final float powerDb = (float) (10 * Math.log10(power / (FULL_SCALE * FULL_SCALE) + 1e-20));
            // The Nyquist frequency of the decimated stream; for example 8000 Hz with decimation 2
            // gives 2000 Hz.
            draw(spectrumDb, powerDb, mSampleRate / decimation / 2);
        }
    }

    /**
     * Draws on the surface; with no surface to draw on (lockCanvas gives null) the block is
     * skipped.
     */
    private void draw(float[] spectrumDb, float powerDb, int maxFrequency) {
        final SurfaceHolder holder = getHolder();
        final Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            final int width = canvas.getWidth();
            final int height = canvas.getHeight();
            final Instruments instruments = mInstruments;
            final float textSize = mTextPaint.getTextSize();

            float spectrumBottom = 0;
            if (instruments != Instruments.POWER) {
                // spectrumBottom stays 0 when no spectrum is drawn, which tells the power bar to
                // start at the top.
                spectrumBottom = instruments == Instruments.SPECTRUM ? height : height * 4 / 5f;
                final float barWidth = (float) width / spectrumDb.length;
                // Starting at 1 skips the DC bin; bar k begins at k·barWidth, so the leftmost slot
                // stays empty.
                for (int k = 1; k < spectrumDb.length; k++) {
                    // Maps -100 to 0 dB onto 0 to 1 of the height; for example -40 dB gives 0.6.
                    final float level = clamp((spectrumDb[k] - SPECTRUM_MIN_DB) / -SPECTRUM_MIN_DB);
                    canvas.drawRect(k * barWidth, spectrumBottom * (1 - level), (k + 1) * barWidth, spectrumBottom, mSpectrumPaint);
                }
                final String label = maxFrequency + " Hz";
                canvas.drawText(label, width - mTextPaint.measureText(label) - 4, textSize, mTextPaint);
            }
            if (instruments != Instruments.SPECTRUM) {
                final float top = spectrumBottom == 0 ? 0 : spectrumBottom + 4;
                // Maps -80 to 0 dB onto the width; for example -20 dB fills 0.75 of it.
                final float level = clamp((powerDb - POWER_MIN_DB) / -POWER_MIN_DB);
                canvas.drawRect(0, top, level * width, height, mPowerPaint);
                canvas.drawText(String.format(Locale.US, "%.1f dB", powerDb), 4, (top + height + textSize) / 2, mTextPaint);
            }
        } finally {
            // Posting in finally releases the canvas even if drawing throws; otherwise the surface
            // would stay locked.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * In-place radix-2 FFT; the length is a power of two.
     */
    private static void fft(float[] re, float[] im) {
        final int n = re.length;
        // Bit-reversal permutation: j follows the bit-reversed value of i by clearing its set top
        // bits and then setting the first clear one. For n = 8, i = 1, 2, 3 give j = 4, 2, 6.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            // Swapping only when i < j exchanges each pair once.
            if (i < j) {
                float t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        // Each stage doubles the butterfly span; the twiddle cr + i·ci is advanced by the rotation
        // (wr, wi) at each k rather than recomputed, and it is kept in double to limit drift.
        for (int len = 2; len <= n; len <<= 1) {
            final double angle = -2 * Math.PI / len;
            final double wr = Math.cos(angle);
            final double wi = Math.sin(angle);
            final int half = len / 2;
            for (int start = 0; start < n; start += len) {
                double cr = 1;
                double ci = 0;
                for (int k = 0; k < half; k++) {
                    final int a = start + k;
                    final int b = a + half;
                    // t = twiddle · x[b], and the butterfly forms x[a] − t and x[a] + t in place.
                    final double tr = re[b] * cr - im[b] * ci;
                    final double ti = re[b] * ci + im[b] * cr;
                    re[b] = (float) (re[a] - tr);
                    im[b] = (float) (im[a] - ti);
                    re[a] = (float) (re[a] + tr);
                    im[a] = (float) (im[a] + ti);
                    final double next = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = next;
                }
            }
        }
    }
}
