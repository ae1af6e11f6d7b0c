/*
 * Shows the averaged power spectrum of a selected range of a sound file as a bar plot, with a dB
 * ruler on the left and a frequency ruler below, on a linear or logarithmic axis. After
 * setSoundFile, SetParameters reads and mixes the samples, Recalc turns them into a dB spectrum,
 * and PlotPaint places a cursor and the nearest peak and formats their readouts. onDraw renders
 * everything from that shared state. Touch drags the cursor or pans the view, pinches change
 * mZoomX, and updatePos keeps the markers on their frequencies as mOffsetX and mZoomX change.
 * Nothing is drawn until a SetParameters call has succeeded.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.analysis.FFT;
import com.ixvovio.analysis.PitchName;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;

public class FrequencyView extends View {
    /**
     * Return values of getSender: whether a touch lands on the cursor marker or elsewhere in the
     * plot.
     */
    public final static int NOT_MARKER = 0;
    public final static int CURSOR_MARKER = 1;
    private CircleMarker mCursor;
    private Context context;
    private Ruler vRuler;
    private Ruler hRuler;
    private int mHRulerHeight;
    private int mVRulerWidth;
    /**
     * Floor of the vertical scale in dB, as a positive number. Recalc clamps mYMin to -dBRange and
     * lifts mYMax to -dBRange+10 when the whole spectrum lies below it.
     */
    private int dBRange = 90;
    private float mDensity;
    /**
     * Fraction of the full frequency width that is shown: 1.0 shows mFreqMin to mFreqMax, and
     * onZoom keeps the value between mMinZoomX and 1.
     */
    private double mZoomX;          /* zoom factor for x */
    private float mInitialScaleSpanX;   /* for pinch zoom */
    private double mInitalZoomX;      /* for pinch zoom */
    /**
     * True between onScaleBegin and onScaleEnd; onTouchEvent ignores all other handling while it
     * is set.
     */
    private boolean mScaleInProgress;
    private ScaleGestureDetector mScaleGestureDetector;
    private Paint mGridPaint;
    private Paint mSelectedLinePaint;
    private Paint mCursorPaint;
    private Paint mMaxMarkPaint;
    private Paint mCusorStrPaint;
    private String mCursorStr;
    private Paint mPeakStrPaint;
    private String mPeakStr;
    private boolean inited;
    private boolean initialased;
    /**
     * Set when a pinch ends, so that the next drag move re-anchors its pan start instead of
     * jumping by the distance covered during the pinch.
     */
    private boolean mScaleJustEnded;
    private int mWindowFunc;
    private int mWindowSize;
    /**
     * Averaged spectrum in dB after Recalc. The array has mWindowSize entries, but only the first
     * mProcessedSize (half the window) are filled and read.
     */
    private float[] mProcessed;
    private int mProcessedSize;
    private float mYMin;
    private float mYMax;
    private boolean mLogAxis;
    private boolean mDrawGrid;
    /**
     * Frequency range of the data in Hz, set by SetParameters: from one bin width up to half the
     * sample rate. mFreqWidth is their difference.
     */
    private double mFreqMin;
    private double mFreqMax;
    private double mFreqWidth;
    /**
     * Cursor and peak frequencies in Hz saved by PlotPaint, so that updatePos can put both markers
     * back on screen after a pan or zoom.
     */
    private double mCursorFreq;
    private double mPeakFreq;
    /**
     * Plot rectangle in view pixels, recomputed by initRulers. mMaxPixelWidth counts its columns
     * including both edges.
     */
    private int mFreqLeft;
    private int mFreqTop;
    private int mFreqRight;
    private int mFreqBottom;
    private int mMaxPixelWidth;
    /**
     * Pixel position of the peak marker drawn by drawMax.
     */
    private int xMaxMark;
    private int yMaxMark;
    /**
     * Lowest visible frequency in Hz, which trapOffset keeps within the data range.
     */
    private double mOffsetX;
    private int mBorderLeft;
    private int mBorderTop;
    private int mBorderRight;
    private int mBorderBottom;
    private final int VRULER_WIDTH = 15;
    private final int HRULER_HEIGHT = 10;
    private final int CURSOR_DELTA = 50;
    private final double mMinZoomX = 0.2;
    private SoundFile mSoundFile;
    private FFT mFFT;
    private double mRate;           /* sample rate */
    /**
     * Pan anchor set on touch down: the frequency distance of the finger from the left edge, the
     * offset at that moment, and the time used to detect taps.
     */
    private double mTouchStart;
    private double mTouchInitialOffsetX;
    private long mTouchStartMsec;
    /**
     * Horizontal distance from the finger to the cursor when the cursor is grabbed, so that
     * dragging does not make it jump under the finger.
     */
    private float mDeltaCursor;

    public FrequencyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrequencyView(Context context) {
        super(context);
        init();
    }

    /**
     * Fits the cubic through the points at x = 0, 1, 2, 3 and solves its derivative 3b x^2 + 2c x
     * + d = 0. For y = 0, 2, 3, 0 this gives b = -0.5, c = 1, d = 1.5, discriminant 13 and roots
     * -0.535 and 1.869. The second derivative is negative only at 1.869, so coef = 1.869 and value
     * ≈ 3.03. A negative discriminant means there is no turning point: coef becomes -1 and value
     * keeps whatever the caller put there.
     */
    private void CubicMaximize(float y0,float y1, float y2, float y3, Cubic output) {
        // Find the extrema of the cubic defined by the four y values and
        // place the x value of the maximum in output.coef and the
        // maximum itself in output.value.
        double b = y0 / -6. + y1 / 2. - y2 / 2. + y3 / 6.;
        // Together with b above, c and d are the square and linear coefficients of the cubic whose
        // constant term is y0, the same polynomial that CubicInterpolate evaluates.
        double c = y0 - 5. * y1 / 2. + 2. * y2 - y3 / 2.;
        double d = -11. * y0 / 6. + y1 * 3. - y2 * 3. / 2. + y3 / 3.;
        double f = 3. * b;
        double g = 2. * c;
        double i = g * g - 4. * f * d;
        if (i < 0.) {
            output.coef = -1.0f;
            return;
        }

        // Roots of the first derivative; the maximum is where the second derivative is negative
        double h = 2. * f;
        double x1 = (-g + Math.sqrt(i)) / h;
        double x2 = (-g - Math.sqrt(i)) / h;
        // A negative second derivative h*x + g marks the maximum; otherwise the other root is
        // taken.
        double x = (h * x1 + g < 0) ? x1 : x2;

        output.value = (float)(b * x * x * x + c * x * x + d * x + y0);
        output.coef = (float)x;
    }

    /**
     * Returns the spectrum level in dB for the frequency range x0..x1 in Hz, by converting both
     * ends to fractional bin numbers (f * mWindowSize / mRate).
     */
    private float GetProcessedValue(double x0, double x1){
        double bin0 = x0 * mWindowSize/mRate;
        double bin1 = x1 * mWindowSize/mRate;

        // A range narrower than one bin is sampled at its midpoint with a cubic through four bins
        // starting one below it. With 44100 Hz and a 1024 window, 100..120 Hz gives bins
        // 2.32..2.79, midpoint 2.55, index 1 and mu 1.55.
        if (bin1-bin0 < 1) {
            double bin = (bin0+bin1)/2.0;
            // Keeping index at least 1 and at most mProcessedSize-4 keeps all four neighbours
            // inside the filled part of mProcessed.
            int index = Math.max(1, (int)bin-1);
            if (index >= mProcessedSize-3)
                index = mProcessedSize-4;
            return CubicInterpolate(mProcessed[index], mProcessed [index+1],
                    mProcessed[index+2],mProcessed[index+3],(float)(bin-index));
        }

        // Wider ranges average the bins, each weighted by how much of it the range covers: bins
        // 2.5..4.25 give (0.5*p[2] + p[3] + 0.25*p[4]) / 1.75.
        float sum = 0;

        int start = (int)bin0;
        int end = (int)bin1;
        if (end > start) {
            sum += mProcessed[start] * (start+1-bin0);
        }

        for (int i = start+1; i < end; i++) {
            sum += mProcessed[i];
        }

        return (float)((float)(sum + mProcessed[end] * (bin1 - end)) / (bin1 - bin0));
    }

    /**
     * The visible span is the full data width scaled by the zoom factor, starting at mOffsetX.
     */
    private double getCurMaxFreq() {
        return mOffsetX + mFreqWidth * mZoomX;
    }

    private double getCurMinFreq() {
        return mOffsetX;
    }

    /**
     * A touch counts as the cursor when it hits the marker circle or falls within 25 dp on either
     * side of the cursor line, at any height.
     */
    private int getSender(MotionEvent event) {
        if (mCursor.isCollision(event.getX(), event.getY())|| (event.getX() < mCursor.getX() + mDensity * 25.0) &&
                (event.getX() > mCursor.getX() - 25.0 * mDensity))
            return CURSOR_MARKER;
        return NOT_MARKER;
    }

    /**
     * Builds the rulers, paints, cursor marker, FFT helper and pinch detector. Sizes that depend
     * on layout are left to initRulers.
     */
    private void init() {
        context = getContext();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDensity = metrics.density;

        /* Create vertical ruler */
        vRuler = new Ruler(this);
        vRuler.SetOrientation(Ruler.Orientation.VERTICAL);
        vRuler.SetFormat(Ruler.RulerFormat.LinearDBFormat);
        vRuler.SetUnits(context.getResources().getString(R.string.unit_db));
        vRuler.SetUnitEdges(true, true);
        vRuler.SetLabelEdges(false);
        // Ruler sizes are measured from sample labels, so the plot rectangle leaves room for the
        // labels.
        mVRulerWidth = vRuler.getWidth("-90");

        /* Create horizontal ruler */
        hRuler = new Ruler(this);
        hRuler.SetOrientation(Ruler.Orientation.HORIZONTAL);
        hRuler.SetLog(false);
        hRuler.SetFormat(Ruler.RulerFormat.RealFormat);
        hRuler.SetUnits(context.getResources().getString(R.string.unit_khz));
        hRuler.SetUnitEdges(true, false);
        hRuler.SetFlip(true);
        hRuler.SetLabelEdges(false);
        mHRulerHeight = vRuler.getHeight("0,0");

        /* Create paints */
        mCursorPaint = new Paint();
        mCursorPaint.setColor(ContextCompat.getColor(context, R.color.frequency_cursor1_line));
        mCursorPaint.setAntiAlias(true);

        mMaxMarkPaint = new Paint();
        mMaxMarkPaint.setColor(ContextCompat.getColor(context, R.color.frequency_cursor2_line));
        mMaxMarkPaint.setAntiAlias(true);

        /* Create cursor */
        mCursor = new CircleMarker(6, 14, mDensity,
                ContextCompat.getColor(context, R.color.frequency_cursor1_line),
                ContextCompat.getColor(context, R.color.frequency_cursor1_circle));
        mCursor.setShowInternalRing(false);
        // This starting cursor position is provisional; PlotPaint moves the cursor once a spectrum
        // exists.
        mCursor.setX(300);
        mCursor.setY(300);
        mCursor.setVisible(true);
        mCursor.setDelta(15);

        initPaints();

        /* Create an object to calculate the FFT */
        mFFT = new FFT();

        // inited alone does not allow drawing; isReadyToDraw also needs a successful
        // SetParameters.
        inited = true;
        mZoomX = 1.0;
        mOffsetX = 0.0;

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float focusX = detector.getFocusX();
                float spanX = detector.getCurrentSpanX();
                float begin = mInitialScaleSpanX;

                // Zoom is applied in steps. It changes only once the span has moved more than 40
                // px from the last applied value, after which that span and the resulting zoom
                // become the new baseline.
                if (Math.abs(spanX - begin) > 40) {
                    onZoom(mInitalZoomX, focusX, spanX - begin);
                    mInitalZoomX = mZoomX;
                    mInitialScaleSpanX = spanX;
                }
                return true;
            }


            public boolean onScaleBegin(ScaleGestureDetector d) {
                mInitialScaleSpanX = d.getCurrentSpanX();
                mInitalZoomX = mZoomX;
                mScaleInProgress = true;
                return true;
            }


            // Flags the end of the pinch so that onTouchEvent re-anchors a pan that continues with
            // the remaining finger.
            public void onScaleEnd(ScaleGestureDetector d) {
                mScaleInProgress = false;
                mScaleJustEnded = true;
            }
        });

    }

    private void initPaints(){
        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setColor(ContextCompat.getColor(context, R.color.grid_line));
        mGridPaint.setStrokeWidth(2);

        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(false);
        mSelectedLinePaint.setColor(ContextCompat.getColor(context, R.color.waveform_selected));

        mCusorStrPaint = new Paint();
        mCusorStrPaint.setTextSize(12 * mDensity);
        mCusorStrPaint.setAntiAlias(true);
        mCusorStrPaint.setColor(ContextCompat.getColor(context, R.color.frequency_cursor1_line));

        mPeakStrPaint = new Paint();
        mPeakStrPaint.setTextSize(12 * mDensity);
        mPeakStrPaint.setAntiAlias(true);
        mPeakStrPaint.setColor(ContextCompat.getColor(context, R.color.frequency_cursor2_line));
    }



    /**
     * Derives the plot rectangle from the measured size, the borders and the ruler sizes, and
     * hands each ruler its area. It runs from PlotPaint and onDraw, so it follows size or border
     * changes.
     */
    private void initRulers() {
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDensity = metrics.density;

        mFreqLeft = mVRulerWidth + mBorderLeft;
        mFreqTop = mBorderTop;
        mFreqRight = measuredWidth - mBorderRight;
        mFreqBottom = measuredHeight - mHRulerHeight - mBorderBottom;

        // Example: left 60 and right 1060 give 1001 columns.
        mMaxPixelWidth = mFreqRight - mFreqLeft + 1;

        vRuler.SetBounds(mBorderLeft, mBorderTop, mBorderLeft + mVRulerWidth,
                measuredHeight - mHRulerHeight - mBorderBottom);
        hRuler.SetBounds(mFreqLeft, mFreqBottom, mFreqRight, measuredHeight - mBorderBottom);
    }

    /**
     * Clamps to a valid column index in 0..mMaxPixelWidth-1.
     */
    private int trapScreenPixel(int pixel) {
        if (pixel < 0) {
            return 0;
        }
        if (pixel > (mMaxPixelWidth -1)) {
            return mMaxPixelWidth -1;
        }
        return pixel;
    }

    /**
     * Converts a pixel distance to a frequency distance on a linear scale at the current zoom, and
     * returns 0 before layout. With 22007 Hz of width, zoom 1 and 1001 columns, one pixel is 22
     * Hz.
     */
    public double pixelsToFrequency(float pixels) {
        if (mMaxPixelWidth == 0)
            return 0.0;
        return pixels * mFreqWidth * mZoomX / (mMaxPixelWidth - 1);
    }

    /**
     * Draws the cursor and peak description strings at the top right of the plot.
     */
    private void drawCursorAndPeak(Canvas canvas) {
        /* Cursor screen string */
        Rect bounds = new Rect();
        // Both strings are right-aligned to the plot edge; the peak line sits below the cursor
        // line, offset by the peak text's own height.
        mCusorStrPaint.getTextBounds(mCursorStr, 0, mCursorStr.length(), bounds);
        drawText(canvas, mCursorStr, mFreqRight - bounds.width(), mFreqTop, mCusorStrPaint);

        /* Peak screen string */
        mPeakStrPaint.getTextBounds(mPeakStr, 0, mPeakStr.length(), bounds);
        drawText(canvas, mPeakStr, mFreqRight - bounds.width(), mFreqTop + bounds.height(), mPeakStrPaint);
    }


    /**
     * The cursor's vertical line is drawn when its x lies in the plot, and its horizontal line
     * when its y is above the bottom. The dot and the marker are drawn only when both hold.
     */
    private void drawMarker(Canvas c) {
        boolean isX = false;
        boolean isY = false;
        if (!mCursor.isVisible()) return;
        float x = mCursor.getX();
        float y = mCursor.getY();
        if (x >= mFreqLeft && x <= mFreqRight) {
            isX = true;
            c.drawLine(x, mFreqTop, x, mFreqBottom, mCursorPaint);
        }
        if (y < mFreqBottom) {
            isY = true;
            c.drawLine(mFreqLeft, y, mFreqRight, y, mCursorPaint);
        }
        if (isX && isY) {
            c.drawCircle(x, y, 5, mCursorPaint);
            mCursor.draw(c);
        }
    }

    /*
       Draw the x-axis position of the freq with the greatest amplitude
    */
    private void drawMax(Canvas c) {
        boolean isX = false;
        boolean isY = false;

        // Same visibility rules as drawMarker, applied to the peak position and without a marker
        // object.
        if (xMaxMark >= mFreqLeft && xMaxMark <= mFreqRight) {
            isX = true;
            c.drawLine(xMaxMark, mFreqTop, xMaxMark, mFreqBottom, mMaxMarkPaint);
        }
        if (yMaxMark < mFreqBottom) {
            isY = true;
            c.drawLine(mFreqLeft, yMaxMark, mFreqRight, yMaxMark, mMaxMarkPaint);
        }
        if (isX && isY)
            c.drawCircle(xMaxMark, yMaxMark, 5, mMaxMarkPaint);
    }

    /**
     * Draws the text to the canvas.
     *
     * @param canvas the canvas to which we draw the text
     * @param text the text we are going to draw
     * @param x the x-coordinate of the left edge of our text
     * @param y the y-coordinate of the top edge of our text
     * @param paint the object with the text properties
     */
    private void drawText(Canvas canvas, String text, int x, int y, Paint paint) {
        // Shifts the text by its bounds so that x and y give its top-left corner instead of its
        // baseline origin.
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, x - bounds.left, y - bounds.top, paint);
    }

    /**
     * Keeps the visible window inside the data: the left edge no lower than mFreqMin, and the
     * right edge no further than mFreqMax.
     */
    private double trapOffset(double offset) {
        double maxOffset = mFreqMax - mZoomX * mFreqWidth;
        if (offset < mFreqMin) {
            return mFreqMin;
        }
        if (offset > maxOffset) {
            return maxOffset;
        }
        return offset;
    }


    /**
     * Recomputes the pixel columns of the saved cursor and peak frequencies after mOffsetX or
     * mZoomX has changed. The y positions stay as they are.
     */
    private void updatePos() {
        int mpw = mMaxPixelWidth;
        double min = getCurMinFreq();
        double max = getCurMaxFreq();
        double ratio = max / min;

        double offset;
        // On a log axis each column multiplies the frequency by the same step, ratio^(1/mpw); on a
        // linear axis each column adds (max-min)/mpw.
        if (mLogAxis)
            offset = Math.pow(2.0, (Math.log(ratio)/Math.log(2.0))/mpw);
        else
            offset = (max - min) / mpw;

        int xp;
        int xt;

        // On a log axis the column of frequency f is log(f/min)/log(step); on a linear axis it is
        // f's share of max-min times mpw. The cursor column is rounded and the peak column
        // truncated.
        if (mLogAxis) {
            xp = (int)(Math.log(mPeakFreq / min) / Math.log(offset));
            xt = (int)(Math.log(mCursorFreq / min) / Math.log(offset));
        }
        else {
            xp = (int)(mpw * (mPeakFreq - min) / (max - min));
            xt = (int)(mpw * (mCursorFreq - min) / (max - min));
        }
        mCursor.setX((int)(mFreqLeft + xt + 0.5));
        xMaxMark = mFreqLeft + xp;
    }

    /**
     * Recomputes the cursor and peak for the cursor's current column, for use after new data.
     */
    public void PlotPaint() {
        float x = mCursor.getX() - mFreqLeft;
        PlotPaint(x);
    }

    /**
     * Plot paint (choose point)
     * @param xPos - position in 0...mMaxPixelWidth where 0 is mFreqLeft
     */
    void PlotPaint(float xPos) {
        // Lays out first, so the column count and plot edges match the current size.
        initRulers();
        int mpw = mMaxPixelWidth;
        double min = getCurMinFreq();
        double max = getCurMaxFreq();
        double offset;
        if (mLogAxis)
            offset = Math.pow(2.0, (Math.log(max / min) / Math.log(2.0)) / mpw);
        else
            offset = (max - min) / mpw;

        // A cursor outside the plot clears both strings and leaves the markers and saved
        // frequencies unchanged.
        if (xPos < 0 || xPos >= mpw) {
            mCursorStr = "";
            mPeakStr = "";
            return;
        }
        double cx;
        // Cursor frequency from its column. Log example: min 43.07 Hz, max 22050 Hz and 1000
        // columns give step 2^(9/1000), and column 500 maps to 43.07*2^4.5 ≈ 975 Hz.
        if (mLogAxis)
            cx = min * Math.pow(offset, xPos);
        else
            cx = min + xPos * offset;

        /* Find the peak closest to the cursor frequency */
        boolean rising1 = mProcessed[1] > mProcessed[0];
        boolean rising;

        double peakFreq = 0;
        double peakValue = 0;
        double delta = 1000000;
        for (int j = 2; j < mProcessedSize; j++, rising1 = rising) {
            rising = mProcessed[j] > mProcessed[j - 1];
            if (rising || !rising1)
                continue;
            // The cubic runs through bins j-2..j+1 (starting no lower than bin 1), and its maximum
            // is converted back to Hz with (k + coef) * rate / window size.
            int k = j - 2;
            if (k < 1)
                k = 1;
            Cubic output = new Cubic();
            output.value = (float)0.;
            CubicMaximize(mProcessed[k], mProcessed[k+1], mProcessed[k+2], mProcessed[k+3], output);
            double py = output.value;
            double pcx = (k+output.coef) * mRate / mWindowSize;

            // The peak closest to the cursor so far is kept, together with its interpolated level
            // as the peak value.
            if (Math.abs(pcx - cx) < delta) {
                delta = Math.abs(pcx - cx);
                peakFreq = pcx;
                peakValue = py;
                /* peaks further up are farther from the cursor */
                if (pcx > cx)
                    break;
            }
        }
        int xp;
        double tx;
        if (mLogAxis) {
            tx = min * Math.pow(offset, xPos);
            xp = (int) (Math.log(peakFreq / min) / Math.log(offset));
        }
        else {
            tx = min + xPos * offset;
            xp = (int) (mpw * (peakFreq - min) / (max - min));
        }
        // The cursor level is the spectrum averaged over the one-pixel frequency slice of the
        // cursor column.
        double cy;
        if (mLogAxis) {
            cy = GetProcessedValue(tx, offset * tx);
        }
        else {
            cy = GetProcessedValue(tx, (tx + offset));
        }
        cx = tx;

        // The cursor's pixel positions are rounded, while the peak column from xp is truncated, as
        // in updatePos.
        mCursor.setX((int)(mFreqLeft + xPos + 0.5));
        mCursor.setY((int) (dBToPixelY((float)cy) + 0.5));
        xMaxMark = mFreqLeft + xp;
        yMaxMark = (int) (dBToPixelY((float)peakValue) + 0.5);


        // Note names come from the MIDI note nearest each frequency. The strings show the rounded
        // Hz value, the note and the dB level.
        String note1 = PitchName.getPitchNameAbsolute(PitchName.FreqToMIDInote(cx), false);
        String note2 = PitchName.getPitchNameAbsolute(PitchName.FreqToMIDInote(peakFreq), false);

        mCursorStr = String.format(context.getResources().getString(R.string.frequencyanalysis_cursor),
                (int)(cx + 0.5), note1, cy);
        mPeakStr = String.format(context.getResources().getString(R.string.frequencyanalysis_peak),
                (int)(peakFreq + 0.5), note2, peakValue);
        // Saved so that updatePos can reposition the markers without repeating the peak search.
        mCursorFreq = cx;
        mPeakFreq = peakFreq;
    }





    /**
     * Recalculates the averaged power spectrum in dB.
     */
    private boolean Recalc(final float[] samplesBuffer, final int samplesAvailable) {
        Log.i("FreqView", "Recalc: ");

        if (samplesAvailable < mWindowSize)
            return false;

        mProcessed = new float[mWindowSize];
        for (int i = 0; i < mWindowSize; i++)
            mProcessed[i] = 0;

        float[] fftIn = new float[mWindowSize];
        float[] fftOut = new float[mWindowSize];
        // The window shape comes from applying the window function to an array of ones.
        float[] window = new float[mWindowSize];
        for (int i = 0; i < mWindowSize; i++) {
            window[i] = 1.0f;
        }
        mFFT.WindowFunc(mWindowFunc, mWindowSize, window);

        // Apply Window correction.
        double sum = 0.0;
        for (int i = 0; i < mWindowSize; i++)
            sum += window[i];
        // Normalizes the power by the square of the window sum, times 4. A rectangular 1024-point
        // window gives 4/1048576.
        double correction;
        if (sum > 0.0) {
            correction = 4.0 / (sum * sum);
        } else {
            correction = 1.0f;
        }

        int offset = 0;
        int counter = 0;
        // Example: 4096 samples and a 1024 window give frames at 0, 512, ... 3072, so counter ends
        // at 7.
        while (offset + mWindowSize <= samplesAvailable) {
            for (int i = 0; i < mWindowSize; i++) {
                fftIn[i] = window[i] * samplesBuffer[offset+i];
            }
            mFFT.PowerSpectrum(mWindowSize, fftIn, fftOut);
            // Only the first half of the power spectrum, up to half the sample rate, is
            // accumulated.
            for (int i = 0; i < mWindowSize/2; i++) {
                mProcessed[i] += fftOut[i];
            }
            offset += mWindowSize/2;
            counter++;
        }

        mYMin = 1000000;
        mYMax = -mYMin;
        for (int i = 0; i < mWindowSize/2; i++) {
            // Divides by the frame count to average, converts to dB, and tracks the extremes.
            mProcessed[i] = (float)(10*Math.log10(mProcessed[i] * (correction / counter)));
            if (mProcessed[i] > mYMax) {
                mYMax = mProcessed[i];
            }
            if (mProcessed[i] < mYMin) {
                mYMin = mProcessed[i];
            }
        }
        // The display range stops dBRange below 0 dB. If even the maximum is below that floor, a
        // 10 dB span is kept; otherwise 0.5 dB of headroom is added on top.
        if (mYMin < -dBRange)
            mYMin = -dBRange;
        if (mYMax <= -dBRange)
            mYMax = -dBRange+10;
        else
            mYMax += 0.5;


        mProcessedSize = mWindowSize/2;
        return true;
    }

    /**
     * Maps dB linearly to a row: mYMin to the bottom row and mYMax to the top, with values above
     * mYMax clamped to the top row. Example: top 0, bottom 401 and range -90..0.5 put -45 dB at
     * row ≈ 201.
     */
    private float dBToPixelY(float db) {
        float height = mFreqBottom - mFreqTop;
        float value = (db - mYMin) * (height-1) / (mYMax - mYMin);
        if (value > height - 1)
            value = height - 1;
        return mFreqTop + height - 1 - value;
    }




    /**
     * Cubic structure. Used by cubic interpolation
     */
    class Cubic {
        public float value;
        public float coef;
        public Cubic() {}
    }

    /**
     * Cubic interpolation method.
     */
    float CubicInterpolate(float y0,float y1, float y2, float y3, float mu) {
        double m0, m1, mu2, mu3;
        double a2, a3;

        mu2 = mu * mu;
        mu3 = (float)(mu2 * mu);
        m0 = y0 / -6. + y1 / 2. - y2 / 2. + y3 / 6.;
        m1 = y0 - 5. * y1 / 2. + 2. * y2 - y3 / 2.;
        a2 = -11. * y0 / 6. + y1 * 3. - y2 * 3. / 2. + y3 / 3.;
        a3 = y0;

        return (float)(m0 * mu3 + m1 * mu2 + a2 * mu + a3);
    }

    /**
     * Sets parameters from sound file record and pixel line number.
     *
     * @param wf Window function
     * @param ws FFT window size
     * @param selectedChannelIndex current stereo channel
     * @param frameStart  starting sound file record number
     * @param frameEnd  stopping sound file record number
     * @param isLogEnabled is log view enabled
     * @return true if the spectrum was calculated
     */
    public boolean SetParameters(int wf, int ws, int selectedChannelIndex, int frameStart, int frameEnd, boolean isLogEnabled) {
        // Reads the selected frames, builds the spectrum and places the cursor. setSoundFile must
        // be called first, because this uses mSoundFile and mRate.
        mLogAxis = isLogEnabled;
        mWindowFunc = wf;
        mWindowSize = ws;

        int firstFrame = mSoundFile.screenFrameToFileFrameWithCorrection(frameStart);
        int lastFrame = mSoundFile.screenFrameToFileFrameWithCorrection(frameEnd);
        int numFrames = lastFrame - firstFrame;

        // If the selection is smaller than one FFT window, read a whole window
        if (numFrames < mWindowSize)
            numFrames = mWindowSize;
        // All-channel reads are interleaved, so they need the channel count times the frame count;
        // a single channel needs only the frame count.
        float[] sBuffer = new float[selectedChannelIndex < 0 ? mSoundFile.getChannels() * numFrames : numFrames];

        // Place audio frames in sBuffer
        int read;
        try {
            if (selectedChannelIndex >= 0) {
                // Single channel
                read = mSoundFile.ReadFileData(sBuffer, firstFrame, numFrames, selectedChannelIndex, 0);
                if (read <= 0)
                    return false;
            } else {
                // All channels, mixed into the start of sBuffer
                double gain = 1.0;
                int channels = mSoundFile.getChannels();
                // With -1, every channel is divided by the channel count (the average). Any other
                // negative index sums the channels at full level.
                if (selectedChannelIndex == -1)
                    gain = channels;

                int readAll = mSoundFile.ReadFileData(sBuffer, firstFrame, numFrames, -1, 0);
                Log.i("freq", "read = " + readAll);
                if (readAll <= 0)
                    return false;
                // Mixes in place into the first read entries. Writing index i only reads from
                // i*channels upward, which has not yet been overwritten.
                read = readAll / channels;
                for (int i = 0; i < read; i++) {
                    int base = i * channels;
                    sBuffer[i] = (float)(sBuffer[base] / gain);
                    for (int j = 1; j < channels; j++) {
                        sBuffer[i] = (float)(sBuffer[i] + sBuffer[base + j] / gain);
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        // The data range runs from one bin width up to half the sample rate; 44100 Hz with a 4096
        // window gives 10.77 Hz to 22050 Hz. The view pans back to the start but keeps its zoom.
        mFreqMin = mRate / mWindowSize;
        mFreqMax = mRate / 2.0;
        mFreqWidth = mFreqMax - mFreqMin;
        mOffsetX = mFreqMin;

        boolean result = Recalc(sBuffer, read);
        Log.i("FreqView", "SetParameters: recalc ok");
        if (result)
            PlotPaint();
        // Drawing stays off until a spectrum has been computed.
        initialased = result;
        return result;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the rulers, borders, optional grid and the spectrum as one bar per column, then
        // the cursor, the peak marker and their labels.
        super.onDraw(canvas);

        if (!isReadyToDraw())
            return;
        long t1 = System.currentTimeMillis();

        initRulers();

        float dBf = mYMax - mYMin;

        vRuler.SetFormat(Ruler.RulerFormat.LinearDBFormat);
        vRuler.SetRange(mYMax, mYMin);

        int mpw = mMaxPixelWidth;
        double min = getCurMinFreq();
        double max = getCurMaxFreq();
        double ratio = max/min;

        double offset;
        if (mLogAxis) {
            offset = Math.pow(2.0, ( Math.log(ratio) / Math.log(2.0) ) / mpw);
            hRuler.SetLog(true);
            // The ruler range stops one step below max because the last column starts there. The
            // log axis is labelled in Hz, the linear axis in kHz.
            hRuler.SetRange(min, max - offset);
            hRuler.SetUnits(context.getResources().getString(R.string.unit_hz));
        }
        else {
            offset = (max - min) / mpw;
            hRuler.SetLog(false);
            hRuler.SetRange(min / 1000.0, (max - offset) / 1000.0);
            hRuler.SetUnits(context.getResources().getString(R.string.unit_khz));
        }
        vRuler.Update();
        hRuler.Update();
        vRuler.Draw(canvas);
        hRuler.Draw(canvas);

        /* Draw borders */
        canvas.drawLine(mFreqLeft, mFreqTop, mFreqRight, mFreqTop, mGridPaint);
        canvas.drawLine(mFreqRight, mFreqTop, mFreqRight, mFreqBottom, mGridPaint);

        /* Draw grid */
        if (mDrawGrid) {
            hRuler.DrawGrid(canvas, mFreqBottom - mFreqTop, true, true,
                    mFreqLeft, mFreqTop);
            vRuler.DrawGrid(canvas, mFreqRight - mFreqLeft, true, true,
                    mFreqLeft, mFreqTop);
        }

        int height = mFreqBottom - mFreqTop + 1;
        // Each column takes the level over its frequency slice, [min, min*step] or [min,
        // min+step], then advances min by that step.
        for (int i = 0; i < mpw; i++) {
            float value;

            if (mLogAxis)
                value = GetProcessedValue(min, min*offset);
            else
                value = GetProcessedValue(min, min+offset);

            float v = (value - mYMin) / dBf;
            int alpha = (int)((height - 1) * v);
            if (alpha > height-1)
                alpha = height - 1;
            // Columns at or below mYMin draw nothing. Other bars rise from the bottom row in
            // proportion to the level within mYMin..mYMax.
            if (v > 0.0)
                canvas.drawLine(mFreqLeft + i, mFreqTop + height - 1 - alpha, mFreqLeft + i, mFreqTop + height - 1,
                        mSelectedLinePaint);
            if (mLogAxis)
                min *= offset;
            else
                min += offset;
        }

        drawMarker(canvas);

        drawMax(canvas);
        drawCursorAndPeak(canvas);
        Log.i("FreqView", "onDraw: " + (System.currentTimeMillis() - t1));
    }

    public boolean isReadyToDraw() {
        return initialased && inited;
    }

    private boolean isKeepUpdating;

    public boolean isKeepUpdating() {
        return isKeepUpdating;
    }

    public void setKeepUpdating(boolean keepUpdating) {
        this.isKeepUpdating = keepUpdating;
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Exact sizes are taken as given. Otherwise defaults of 100 px wide and 300 dp high are
        // used, capped by any AT_MOST limit.
        final Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;

        int defaultWidth = 100;
        int defaultHeight = (int)(300 * density);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(defaultWidth, widthSize);
            } else {
                width = defaultWidth;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(defaultHeight, heightSize);
            } else {
                height = defaultHeight;
            }
        }
        setMeasuredDimension(width, height);
    }




    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event first. While a pinch runs, or when the touch lies
        // outside the plot, the event is consumed with no other effect.
        mScaleGestureDetector.onTouchEvent(event);
        if (mScaleInProgress) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();

        if (x < mFreqLeft || x > mFreqRight || y < mFreqTop || y > mFreqBottom)
            return true;

        boolean invalidate = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int sender = getSender(event);
                mScaleJustEnded = false;
                // A touch away from the cursor starts a pan: it stores the offset and the
                // frequency distance under the finger, and drops cursor focus.
                if (sender != CURSOR_MARKER) {
                    mTouchInitialOffsetX = mOffsetX;
                    int ixp = trapScreenPixel(Math.round(x - mBorderLeft));
                    mTouchStart = pixelsToFrequency(ixp);
                    if (mCursor.getFocused()) {
                        mCursor.setFocused(false);
                        invalidate = true;
                    }
                }
                else {
                    // Grabbing the cursor focuses it for dragging.
                    if (!mCursor.getFocused()) {
                        mCursor.setFocused(true);
                        invalidate = true;
                    }
                    mDeltaCursor = mCursor.getX() - event.getX();
                }
                mTouchStartMsec = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCursor.getFocused()) {
                    // The dragged cursor keeps its distance from the finger, and PlotPaint
                    // recomputes its readouts.
                    float xPos = event.getX() + mDeltaCursor;
                    PlotPaint(xPos - mFreqLeft);
                    invalidate = true;
                }
                else {
                    if (mScaleJustEnded) {
                        mTouchInitialOffsetX = mOffsetX;
                        int ixp = trapScreenPixel(Math.round(x - mBorderLeft));
                        mTouchStart = pixelsToFrequency(ixp);
                        mScaleJustEnded = false;
                    }
                    // Pan: the offset moves by the frequency distance the finger travelled, with
                    // the opposite sign, so the spectrum follows the finger. At 22 Hz per pixel, a
                    // 100 px drag to the right lowers the offset by 2200 Hz before trapOffset
                    // clamps it.
                    double offset = mTouchInitialOffsetX + mTouchStart - pixelsToFrequency(trapScreenPixel(Math.round(x - mBorderLeft)));
                    double freqOffset = trapOffset(offset);
                    if (mOffsetX != freqOffset) {
                        mOffsetX = freqOffset;
                        updatePos();
                        invalidate = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCursor.getFocused()) {
                    mCursor.setFocused(false);
                    invalidate = true;
                }
                // A touch shorter than 200 ms counts as a tap and moves the cursor to the tapped
                // column.
                long dt = System.currentTimeMillis() - mTouchStartMsec;
                if (dt < 200) {
                    PlotPaint(event.getX() - mFreqLeft);
                    invalidate = true;
                }
                break;
        }
        if (invalidate)
            invalidate();
        return true;
    }

    /**
     * Changes the zoom level around the focal point x according to
     * the change of the pinch span.
     */
    void onZoom(double initialZoom, float x, float radius) {
        // Spreading the fingers (positive radius) shrinks the span. With 22007 Hz shown on 1001
        // columns, a 100 px spread is 2200.7 Hz, so the zoom becomes 0.9 of its starting value
        // before being clamped to mMinZoomX..1. focusFreq is taken at the old zoom.
        double focusFreq = pixelsToFrequency(x - mBorderLeft);
        double radiusFreq = pixelsToFrequency(radius);
        double span = mFreqWidth * mZoomX;
        double zoomX = initialZoom * (span - radiusFreq) / span;

        if (zoomX > 1.0)
            zoomX = 1;
        if (zoomX < mMinZoomX)
            zoomX = mMinZoomX;
        if (zoomX == mZoomX)
            return;

        mZoomX = zoomX;

        /* Adjust the offset so that the pixel we're zooming around is
         * at the same location on the screen after zooming.
         */
        double newMinFreq = mOffsetX + focusFreq -
                pixelsToFrequency(Math.round(x - mBorderLeft));
        // These clamps keep the zoomed window inside the data on both sides; the markers are then
        // repositioned.
        double maxFreq = mFreqWidth * mZoomX;
        if (newMinFreq + maxFreq > mFreqMax) {
            newMinFreq = mFreqMax - (int)maxFreq;
        }
        if (newMinFreq < mFreqMin) {
            newMinFreq = mFreqMin;
        }
        mOffsetX = newMinFreq;
        updatePos();
        invalidate();
    }


    public void setSoundFile(SoundFile soundFile) {
        // The sample rate read here sets the bin spacing for SetParameters and every frequency
        // conversion.
        mSoundFile = soundFile;
        mRate = mSoundFile.getSampleRate();
    }

    public void setBorders(int f_border_left, int f_border_top, int f_border_right, int f_border_bottom) {
        // Borders take effect at the next initRulers, which runs in PlotPaint and onDraw.
        mBorderLeft = f_border_left;
        mBorderTop = f_border_top;
        mBorderRight = f_border_right;
        mBorderBottom = f_border_bottom;
    }

    public void setDrawGrid(boolean mDrawGrid) {
        // Changes whether the grid is drawn and requests a redraw.
        this.mDrawGrid = mDrawGrid;
        invalidate();
    }

    public void setDrawGridNoUpdate(boolean mDrawGrid) {
        this.mDrawGrid = mDrawGrid;
        invalidate();
    }

}
