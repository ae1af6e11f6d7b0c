/*
 * Draws a spectrogram of the attached sound file inside a plot area, with a kHz ruler on its left
 * and a time ruler along its bottom. Callers attach a SoundFile, set borders, then call
 * SetParameters, which sizes the buffers, builds the analysis window and runs Recalc whenever
 * anything affecting the image changed. Recalc reads one window of samples per pixel column,
 * passes non-silent windows to Spectrum to fill magSpec, tracks the peak magnitude and renders
 * mPixels. onDraw only blits mPixels and draws the rulers; when the view is not initialised or its
 * size changed, it asks the listener for an update instead.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.analysis.FFT;
import com.ixvovio.analysis.Spectrum;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;
import java.util.Arrays;

/**
 * Spectrum analyzer
 */
public class SpectrumView extends View {

    public final int VRULER_WIDTH = 20;
    private final int HRULER_HEIGHT = 10;
    int mWindowFunc;
    int mWindowSize;
    /**
     * One flag per pixel column, set to 1 by Recalc when that column's whole sample window is
     * zero.
     */
    byte[] emptyData;
    boolean isKeepUpdating;
    private Context context;
    private Paint mGridPaint;
    private boolean mDrawGrid;
    private float mSpecFloorDb; // floor of spectrogram
    private boolean mGrayScale;
    private SoundFile mSoundFile;
    private Spectrum mSpectrum;
    private FFT mFFT;
    private float[] mWin;
    /**
     * ARGB colours of the plot, mCurWidth by mCurHeight, stored row by row with a stride of
     * mCurWidth.
     */
    private int[] mPixels;
    private int mSampleRate;
    /**
     * Fraction of the file's frames spread across the plot width: 1 shows the whole file, 0.5
     * shows half of it.
     */
    private double mZoom;
    /**
     * Screen frame position, converted to the first visible file frame by the sound file.
     */
    private int mOffset;
    /**
     * Edges of the plot rectangle in view pixels, set by initSize from the borders and ruler
     * sizes.
     */
    private int mFreqLeft;
    private int mFreqRight;
    private int mFreqTop;
    private int mFreqBottom;
    private int mCurWidth;
    private int mCurHeight;
    /**
     * Magnitudes for every plot pixel, mCurWidth * mCurHeight entries, filled column by column
     * through Spectrum.
     */
    private float[] magSpec;
    /**
     * Measured size seen by the last initSize; onDraw compares it with the current measured size
     * to detect a resize.
     */
    private int oldWidth;
    private int oldHeight;
    /**
     * Largest magnitude returned for any non-silent column in the last Recalc, passed to
     * rendering.
     */
    float mMaxMag;
    private int mBorderLeft;
    private int mBorderRight;
    private int mBorderTop;
    private int mBorderBottom;
    private int maxFrames;
    private int mChannel;
    private float mDensity;
    private Ruler hRuler;
    private Ruler vRuler;
    private int mVRulerWidth;
    private int mHRulerHeight;
    /**
     * Result of the last SetParameters; onDraw draws nothing until it is true.
     */
    boolean initialased;
    private SpectrumViewListener mSpectrumViewListener;

    public SpectrumView(Context context) {
        super(context);

        init();
    }

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * A new bitmap is created on every call; pixels needs at least w * h entries laid out with row
     * stride w.
     */
    private void drawSpectrogramm(Canvas canvas, int x, int y, int w, int h,
                                  int[] pixels) {

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        bmp.setPixels(pixels, 0, w, 0, 0, w, h);

        canvas.drawBitmap(bmp, x, y, null);

    }

    /**
     * mSampleRate is set by SetParameters; for example 22050 frames at 44100 Hz give 0.5 s.
     */
    private double framesToSeconds(int f) {
        return (f * 1.0) / mSampleRate;
    }


    /**
     * The vertical ruler's width is measured from the sample label "22,0" so the plot area can be
     * placed before any data exists; a floor of -120 dB and zoom 1 are the starting view.
     */
    private void init() {
        context = getContext();

        mDensity = context.getResources().getDisplayMetrics().density;

        vRuler = new Ruler(this);
        vRuler.SetOrientation(Ruler.Orientation.VERTICAL);
        vRuler.SetFormat(Ruler.RulerFormat.RealFormat);
        vRuler.SetLog(false);
        vRuler.SetUnits(context.getResources().getString(R.string.unit_khz));
        vRuler.SetUnitEdges(true, true);
        vRuler.SetMinor(false);
        mVRulerWidth = vRuler.getWidth("22,0");

        hRuler = new Ruler(this);
        hRuler.SetOrientation(Ruler.Orientation.HORIZONTAL);
        hRuler.SetLog(false);
        hRuler.SetFormat(Ruler.RulerFormat.TimeFormat);
        hRuler.SetFlip(true);
        hRuler.SetLabelEdges(false);
        mHRulerHeight = vRuler.getHeight("0,0");

        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setColor(getResources().getColor(R.color.grid_line));
        mGridPaint.setStrokeWidth(2f);

        mFFT = new FFT();
        mSpectrum = new Spectrum();

        mGrayScale = false;
        mSpecFloorDb = -120;
        mOffset = 0;
        mZoom = 1.;
        isKeepUpdating = true;


    }

    /**
     * Records the measured size even when it is zero, then lays out the plot between the borders
     * and rulers. For example, width 500, no borders and a 40 px vertical ruler give mFreqLeft 40
     * and mCurWidth 460.
     */
    private boolean initSize() {
        boolean retval = false;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        oldWidth = width;
        oldHeight = height;
        if (width != 0 && height != 0) {
            mDensity = context.getResources().getDisplayMetrics().density;

            mFreqLeft = mBorderLeft + mVRulerWidth;
            mFreqTop = mBorderTop;
            mFreqRight = width - mBorderRight;
            mFreqBottom = height - mBorderBottom - mHRulerHeight;
            vRuler.SetBounds(mBorderLeft, mBorderTop, mBorderLeft
                    + mVRulerWidth, height - mBorderBottom - mHRulerHeight);
            hRuler.SetBounds(mFreqLeft, mFreqBottom, mFreqRight, height
                    - mBorderBottom);
            mCurWidth = mFreqRight - mFreqLeft;
            mCurHeight = mFreqBottom - mFreqTop;
            retval = true;
        } else {
            Log.i("Spectr", "width = " + width + " height = " + height);
            retval = false;
        }

        return retval;
    }

    /**
     * Centres a window of readframes frames on the file frame that column curx maps to. For
     * example, curx 100 of 400 with 40000 visible frames, offset 0 and 1024 frames gives frnr
     * 10000 - 512 = 9488. For curx 0 frnr is -512, so the first 512 slots are zeroed and the
     * remaining 512 frames are read from the file start into data at index 512; the return value
     * is the number of frames requested from the file.
     */
    private int read_mono_audio(int offset, int maxframes, float[] data, int readframes,
                                int curx, int maxscreenx) throws IOException {


        int frnr = (int) ((curx / (double) maxscreenx) * maxframes) + offset
                - ((readframes / 2));
        if (frnr >= 0) {
            mSoundFile.ReadFileData(data, frnr, readframes, mChannel, 0);
        } else {
            // window starts before the file: pad the missing part with silence
            int vsthalf = -frnr;
            readframes -= vsthalf;
            for (int i = 0; i < vsthalf; i++) {
                data[i] = 0;
            }
            mSoundFile.ReadFileData(data, 0, readframes, mChannel, vsthalf);
        }
        return readframes;
    }

    /**
     * Returns false when there is no sound file, the view has no size yet, the keep-updating flag
     * was cleared, or reading fails. It relies on mWin, magSpec and emptyData, which SetParameters
     * allocates.
     */
    public boolean Recalc() {
        if (mSoundFile == null || !initSize()) {
            return false;
        }
        Log.i("spectr", "mCurWidth = " + mCurWidth + " mCurHeight ="
                + mCurHeight);
        Log.i("spectr", "mWindowSize = " + mWindowSize + " mWindowFunc ="
                + mWindowFunc);
        Log.i("spectr", "mOffset = " + mOffset + " mZoom =" + mZoom);
        Log.i("spectr", "mChannel = " + mChannel);

        // Number of file frames spread over the plot width, rounded to nearest.
        int visframes = (int) (mSoundFile.getFileFrames() * mZoom + 0.5);
        int firstframe = mSoundFile.screenFrameToFileFrameWithCorrection(mOffset);

        float[] t = new float[mWindowSize];
        long ms = System.currentTimeMillis();
        mMaxMag = 0;
        Arrays.fill(emptyData, (byte) 0);
        //Find empty frames
        for (int i = 0; i < mCurWidth; i++) {

            // Checked once per column so clearing the flag stops a long calculation early.
            if (!isKeepUpdating) {
                return false;
            }

            try {
                read_mono_audio(firstframe, visframes, t, mWindowSize, i,
                        mCurWidth);
            } catch (IOException e1) {
                return false;
            }
            // Scan for the first nonzero sample; if none is found the column is marked silent and
            // its magSpec column is left untouched.
            int j = 0;
            while (j < mWindowSize) {
                if (t[j] != 0) {
                    break;
                }
                j++;
            }
            if (j == mWindowSize) {
                emptyData[i] = 1;
                continue;
            }

            float max;
            max = mSpectrum.calculatemagnitude(mWindowSize, mWin, t, magSpec,
                    i, mCurHeight);
            mMaxMag = Math.max(mMaxMag, max);

        }
        long dur = System.currentTimeMillis() - ms;
        Log.i("Spectr", "Max mag = " + mMaxMag + " Recalc ms = " + dur);
        renderSpectrogramm();

        return true;
    }

    /**
     * wf selects the window function, ws the window size, ch the channel, o the offset and z the
     * zoom. The sound file must be attached first, since its frame count and sample rate are read
     * straight away. rc collects every reason to recalculate; when nothing changed, the old image
     * is kept and true is returned.
     */
    public boolean SetParameters(int wf, int ws, int ch, int o, double z) {
        maxFrames = mSoundFile.getFileFrames();
        mSampleRate = mSoundFile.getSampleRate();

        int szold_width = mCurWidth;
        int szold_height = mCurHeight;
        if (!initSize()) {
            return false;
        }

        boolean rc = false;
        if (mWin == null || magSpec == null || mPixels == null || !initialased) {
            rc = true;
        }

        // The window is refilled with 1 before the window function is applied to it, so a new size
        // or function starts from a flat window.
        if (rc || mWindowSize != ws || wf != mWindowFunc) {
            mWindowSize = ws;
            mWin = new float[mWindowSize];
            for (int i = 0; i < mWindowSize; i++) {
                mWin[i] = 1.f;
            }
            rc = true;
        }

        // Runs whenever the block above ran, because that block sets rc.
        if (rc || wf != mWindowFunc) {
            mWindowFunc = wf;
            mFFT.WindowFunc(mWindowFunc, mWindowSize, mWin);
            rc = true;
        }

        if (magSpec == null || szold_width != mCurWidth
                || szold_height != mCurHeight) {
            magSpec = new float[mCurWidth * mCurHeight];
            rc = true;
        }

        // Reallocated only when the pixel count changes; the contents are rewritten by the next
        // render.
        if (mPixels == null || szold_height * szold_width != mCurWidth
                * mCurHeight) {
            mPixels = new int[mCurWidth * mCurHeight];
        }


        if (emptyData == null || szold_width != mCurWidth) {
            emptyData = new byte[mCurWidth];
        }

        if (mOffset != o) {
            mOffset = o;
            rc = true;
        }

        if (mZoom != z) {
            mZoom = z;
            rc = true;
        }

        if (mChannel != ch) {
            mChannel = ch;
            rc = true;
        }

        // A floor set by setSpecFloorDbNoUpdate forces a recalculation here; the pending flag is
        // cleared only if that succeeds.
        if (toupdateFloorDb) {
            rc = true;
        }

        boolean result = true;
        if (rc) {
            result = Recalc();
        }

        if (result) {
            toupdateFloorDb = false;
        }

        initialased = result;
        return result;
    }

    public int getCurHeight() {
        return mCurHeight;
    }

    public int getCurWidth() {
        return mCurWidth;
    }

    public int getHRulerHeight() {
        return mHRulerHeight;
    }

    public int getVRulerWidth() {
        return mVRulerWidth;
    }

    public boolean isInitialased() {
        return initialased;
    }

    public boolean isKeepUpdating() {
        return isKeepUpdating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d("Spectr", Helper.buildStackTraceString(Thread.currentThread().getStackTrace()));

        // Drawing never recalculates; a stale state or a resize is handed to the listener, which
        // is expected to call SetParameters again.
        if (!initialased || oldWidth != getMeasuredWidth()
                || oldHeight != getMeasuredHeight()) {
            if (mSpectrumViewListener != null)
                mSpectrumViewListener.onNeedUpdate();
            return;
        }


        drawSpectrogramm(canvas, mFreqLeft, mFreqTop, mCurWidth, mCurHeight,
                mPixels);

        // Top frequency in kHz uses integer halving of the window size; for example, 1024 frames
        // at 44100 Hz give 511 * 44100 / 1024 ≈ 22007 Hz, about 22.0 kHz.
        float maxf = (mWindowSize / 2 - 1) * 1f * mSoundFile.getSampleRate()
                / mWindowSize;
        maxf /= 1000f;
        vRuler.SetRange(maxf, 0);
        double firstSec = framesToSeconds(mSoundFile
                .screenFrameToFileFrameWithCorrection(mOffset));
        // End time is the start plus the duration of the visible frames; for example, 88200 frames
        // at zoom 0.5 and 44100 Hz add 1 s.
        double lastSec = firstSec
                + framesToSeconds((int) Math.round(maxFrames * mZoom));
        hRuler.SetRange(firstSec, lastSec);

        vRuler.Update();
        hRuler.Update();

        vRuler.Draw(canvas);
        hRuler.Draw(canvas);

        canvas.drawLine(mFreqLeft, mFreqTop, mFreqRight, mFreqTop, mGridPaint); // top
        canvas.drawLine(mFreqRight, mFreqTop, mFreqRight, mFreqBottom, mGridPaint); // right

        if (mDrawGrid) {
            hRuler.DrawGrid(canvas, mFreqBottom - mFreqTop, true, true,
                    mFreqLeft, mFreqTop);
            vRuler.DrawGrid(canvas, mFreqRight - mFreqLeft, true, true,
                    mFreqLeft, mFreqTop);
        }
    }

    /**
     * Defaults are 100 px wide and 300 dp high, so density 2 gives 600 px; EXACTLY takes the given
     * size, AT_MOST caps the default, and UNSPECIFIED keeps the default.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int defaultHeightDp = 300;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int minHeightPx = (int) (metrics.density * defaultHeightDp);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int minWidth = 100;

        if (widthMode == MeasureSpec.EXACTLY) {
            minWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            minWidth = Math.min(minWidth, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            minHeightPx = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            minHeightPx = Math.min(minHeightPx, heightSize);
        }

        setMeasuredDimension(minWidth, minHeightPx);
    }

    /**
     * Turns the stored magnitudes into pixels using the current floor and peak without re-reading
     * audio, so it can be repeated cheaply after a floor change.
     */
    public void renderSpectrogramm() {
        long ms = System.currentTimeMillis();
        mSpectrum.renderspectrogram(mSpecFloorDb, magSpec, mMaxMag, mCurWidth,
                mCurHeight, mGrayScale, mPixels, emptyData);
        long dur = System.currentTimeMillis() - ms;
        Log.i("Spectr", "render ms = " + dur);
    }

    public void setBorders(int left, int top, int right, int bottom) {
        mBorderLeft = left;
        mBorderTop = top;
        mBorderRight = right;
        mBorderBottom = bottom;
    }

    public void setDrawGrid(boolean enable) {
        mDrawGrid = enable;
        invalidate();
    }

    public void setDrawGridNoUpdate(boolean enable) {
        mDrawGrid = enable;
        invalidate();
    }

    public void setKeepUpdating(boolean isKeepUpdating) {
        this.isKeepUpdating = isKeepUpdating;
    }

    public void setSoundFile(SoundFile sf) {
        mSoundFile = sf;
    }

    /**
     * Re-renders from the existing magSpec at once, so the buffers must already exist from a
     * successful SetParameters.
     */
    public void setSpecFloorDb(float minDb) {
        mSpecFloorDb = minDb;
        renderSpectrogramm();
        invalidate();
    }

    private boolean toupdateFloorDb = false;

    /**
     * Only records the floor; the next SetParameters recalculates and renders with it.
     */
    public void setSpecFloorDbNoUpdate(float minDb) {
        mSpecFloorDb = minDb;
        toupdateFloorDb = true;
    }

    public void setSpectrumViewListener(SpectrumViewListener spectrumViewListener) {
        mSpectrumViewListener = spectrumViewListener;
    }

    /**
     * Called from onDraw when the view needs SetParameters before it can draw.
     */
    public interface SpectrumViewListener {
        public void onNeedUpdate();
    }

}
