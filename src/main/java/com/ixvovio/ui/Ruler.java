package com.ixvovio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ixvovio.R;

/**
 * Computes tick positions and labels for one axis covering the value range mMin..mMax over mLength
 * pixels, then draws the ticks, labels and grid lines. Setters only record changes and recompute
 * mLength, so Update must run before Draw or DrawGrid will show the new settings.
 */
public class Ruler {
    int mLeft;
    int mTop;
    int mRight;
    int mBottom;
    double mMin;
    double mMax;
    private Orientation mOrientation;
    private int mSpacing;
    private boolean mHasSetSpacing;
    RulerFormat mFormat;
    private boolean mFlip;
    private boolean mLog;
    private boolean mLabelEdges;
    private String mUnits;
    private boolean mUnitEdges;
    private boolean mUnitEdgesMin;
    public boolean mbTicksOnly;
    public boolean mbTicksAtExtremes;
    Label mMajorLabels[];
    Label mMinorLabels[];
    Label mMinorMinorLabels[];
    int mNumMajor;
    int mNumMinor;
    int mNumMinorMinor;
    int mLengthOld;
    int mLength;
    boolean mValid;
    private boolean mbMinor;
    int mMajorLen;
    int mMinorLen;
    View mParentView;
    final int TEXT_SPACING = 7; // extra spacing before and after text
    public Rect mRect;
    private int mBits[];
    int mMaxWidth;
    int mMaxHeight;
    double mMinor;  // The value step between minor ticks.
    int mGridLineLength;
    boolean mMajorGrid;
    boolean mMinorGrid;
    double mMajor;  // The value step between major ticks.
    int mDigits;  // The number of decimal places to print
    private Paint mZeroLinePaint;
    private Paint mGridPaint;
    private Paint mInternalGridPaint;
    private Paint mTimecodePaint;

    // Simple class to hold the label of a tick mark

    class Label {
        public int pos;
        public int lx;
        public int ly;
        public String text;
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public enum RulerFormat {
        IntFormat,
        RealFormat,
        RealLogFormat,
        TimeFormat,
        LinearDBFormat
    }

    // Constructor
    public Ruler(View parent) {
        mParentView = parent;

        mLeft = 0;
        mTop = 0;
        mRight = 0;
        mBottom = 0;
        mMin = 0.0f;
        mMax = 100.0f;
        mOrientation = Orientation.HORIZONTAL;
        mSpacing = 6;
        mHasSetSpacing = false;
        mFormat = RulerFormat.TimeFormat;
        mFlip = false;
        mLog = false;
        mLabelEdges = false;
        mUnits = "";
        mUnitEdges = false;
        mUnitEdgesMin = false;
        mbTicksOnly = false;
        mbTicksAtExtremes = false;
        mMajorLabels = null;
        mMinorLabels = null;
        mMinorMinorLabels = null;
        mLengthOld = 0;
        mLength = 0;
        initPaints();
        mValid = false;

        mbMinor = true;
        mMajorLen = 6;
        mMinorLen = 4;
    }

    private void FindLinearTickSizes(double pixelsPerUnit) {
        // pixelsPerUnit is actually value per pixel (mLittle), so units is the value range covered
        // by 16 pixels. The minor step is the first candidate step not below it.
        double units = 16 * Math.abs(pixelsPerUnit);       // units spanned by 16 pixels
        mDigits = 0;
        switch (mFormat) {
            case IntFormat: {
                // Always show at least one unit per tic
                double step = 1.0;
                while (units >= step) {
                    double fiveStep = 5.0 * step;
                    if (units < fiveStep) {
                        mMinor = fiveStep;
                        mMajor = 2 * mMinor;  // 2 minor tics per major tic
                        return;
                    }
                    step = 2.0 * fiveStep;
                }
                mMinor = step;
                mMajor = 5 * mMinor;  // 5 minor tics per major tic
                break;
            }
            case LinearDBFormat:
                if (units < 0.001) {
                    mMinor = 0.001;  // .001 units per minor tic
                    mMajor = 5 * mMinor;  // .005 units per major tic
                } else if (units < 0.010) {
                    mMinor = 0.010;  // .01 units per minor tic
                    mMajor = 5 * mMinor;  // .05 units per major tic
                } else if (units < 0.100) {
                    mMinor = 0.100;  // .1 units per minor tic
                    mMajor = 5 * mMinor;  // .5 units per major tic
                } else if (units < 1.0) {
                    mMinor = 1.000;  // 1 unit per minor tic
                    mMajor = 6 * mMinor;  // 6 units per major tic
                } else if (units < 3.0) {
                    mMinor = 3.000;  // 3 unit per minor tic
                    mMajor = 4 * mMinor;  // 12 units per major tic
                } else if (units < 6.0) {
                    mMinor = 6.000;  // 6 unit per minor tic
                    mMajor = 4 * mMinor;  // 24 units per major tic
                } else if (units < 12.0) {
                    mMinor = 12.000;  // 12 unit per minor tic
                    mMajor = 4 * mMinor;  // 48 units per major tic
                } else if (units < 24.0) {
                    mMinor = 24.000;  // 24 unit per minor tic
                    mMajor = 4 * mMinor;  // 96 units per major tic
                } else {
                    // Beyond 24, steps go 20, 200 and so on. For example, units=50 gives minor 100
                    // and major 500.
                    double step = 20.0;
                    while (units >= step) {
                        double fiveStep = 5.0 * step;
                        if (units < fiveStep) {
                            mMinor = fiveStep;
                            mMajor = 5 * mMinor;
                            return;
                        }
                        step = 2.0 * fiveStep;
                    }
                    mMinor = step;
                    mMajor = 5 * mMinor;
                }
                break;
            case TimeFormat:
                if (units > 0.5) {
                    if (units < 1.0) {  // 1 unit per minor tic, 5 units per major tic.
                        mMinor = 1.0;
                        mMajor = 5 * mMinor;
                        return;
                    }
                    if (units < 5.0) {  // 5 units per minor tic, 15 units per major tic.
                        mMinor = 5.0;
                        mMajor = 3 * mMinor;
                        return;
                    }
                    if (units < 10.0) {  // 10 units per minor tic, 30 units per major tic.
                        mMinor = 10.0;
                        mMajor = 3 * mMinor;
                        return;
                    }
                    if (units < 15.0) {  // 15 units per minor tic, 60 units per major tic.
                        mMinor = 15.0;
                        mMajor = 4 * mMinor;
                        return;
                    }
                    if (units < 30.0) {  // 30 units per minor tic, 60 units per major tic.
                        mMinor = 30.0;
                        mMajor = 2 * mMinor;
                        return;
                    }
                    if (units < 60.0) {  // 1 minute per minor tic, 5 minutes per major tic.
                        mMinor = 60.0;
                        mMajor = 5 * mMinor;
                        return;
                    }
                    if (units < 300.0) {  // 5 minutes per minor tic, 15 minutes per major tic.
                        mMinor = 300.0;
                        mMajor = 3 * mMinor;
                        return;
                    }
                    if (units < 600.0) {  // 10 minutes per minor tic, 30 minutes per major tic.
                        mMinor = 600.0;
                        mMajor = 3 * mMinor;
                        return;
                    }
                    if (units < 900.0) {  // 15 minutes per minor tic, 60 minutes per major tic.
                        mMinor = 900.0;
                        mMajor = 4 * mMinor;
                        return;
                    }
                    if (units < 1800.0) {  // 30 minutes per minor tic, 60 minutes per major tic.
                        mMinor = 1800.0;
                        mMajor = 2 * mMinor;
                        return;
                    }
                    if (units < 3600.0) {  // 1 hour per minor tic, 6 per major tic.
                        mMinor = 3600.0;
                        mMajor = 6 * mMinor;
                        return;
                    }
                    if (units < 21600.0) {  // 6 hours per minor tic, 24 per major tic.
                        mMinor = 21600.0;
                        mMajor = 4 * mMinor;
                        return;
                    }
                    if (units < 86400.0) {  // 24 hours per minor tic, 7 per major tic.
                        mMinor = 86400.0;
                        mMajor = 7 * mMinor;
                        return;
                    }
                    mMinor = 86400 * 7.0;
                    mMajor = mMinor;
                }
                // Falls through: sub-second and very long spans use decimal tick sizes
            case RealFormat: {
                // Smallest units per tick is 1e-6
                double step = 0.000001;
                mDigits = 6;  // Number of decimal places to display
                while (true) {
                    if (units < step) {
                        mMinor = step;
                        mMajor = 5 * mMinor;
                        return;
                    }
                    double fiveStep = 5.0 * step;
                    if (units < fiveStep) {
                        mMinor = fiveStep;
                        mMajor = 2 * mMinor;
                        return;
                    }
                    step = 2.0 * fiveStep;
                    mDigits--;
                    // Stops once mDigits passes -10 so that huge spans cannot loop without end.
                    if (mDigits < -10) {
                        mMinor = step;
                        mMajor = 2 * mMinor;
                        break;
                    }
                }
                break;
            }
            case RealLogFormat: {
                double step = 0.000001;
                mDigits = 6;  // Number of decimal places to display
                do {
                    if (units < step) {
                        mMinor = step;
                        mMajor = 5 * mMinor;
                        return;
                    }
                    double fiveStep = 5.0 * step;
                    if (units < fiveStep) {
                        mMinor = fiveStep;
                        mMajor = 2 * mMinor;
                        return;
                    }
                    step = 2.0 * fiveStep;
                    mDigits--;
                } while (mDigits >= -10);
                // The loop exits with mDigits one below -10. It is moved back up to match the last
                // step.
                mDigits++;
                mMinor = step;
                mMajor = 2 * mMinor;
                break;
            }
        }
    }

    /**
     * Look for a zero crossing among the numbers in the given label array.
     *
     * @param l     - array of Labels
     * @param index - number of Labels in the array to search
     * @return the position of the zero label, or -1 if there is none
     */
    private int FindZero(Label l[], int index) {
        int n = 0;
        String s;
        double value;

        // Time labels such as "1:15" are not plain numbers and cannot be parsed, so no zero line
        // is drawn for them.
        if (mFormat == RulerFormat.TimeFormat)
            return -1;   // No zero value
        if (index <= 0)
            return -1;

        do {
            s = l[n].text;
            int i = s.lastIndexOf(mUnits);
            if (i != -1)
                s = s.substring(0, i);  // Remove units from the string
            // Labels are built with String.format in the default locale, which may use a comma as
            // the decimal separator, so the comma is turned back into a point before parsing. A
            // label with no digits left counts as non-zero.
            value = !s.isEmpty() ? Double.parseDouble(s.replace(",", ".")) : 1.0;
        } while (++n < index && value != 0.0);

        if (value == 0.0)
            return l[n - 1].pos;  // Return actual position of the zero crossing
        else
            return -1;
    }

    //This method is called whenever a change is made which requires a redraw.
    private void Invalidate() {
        mValid = false;
        if (mOrientation == Orientation.HORIZONTAL)
            mLength = mRight - mLeft;
        else
            mLength = mBottom - mTop;
    }

    /**
     * @param d     - value to be formatted into the string
     * @param ticks - true if the label belongs to a major tick
     * @return The formatted string representing value d.
     */
    private String LabelString(double d, boolean ticks) {
        int units;
        String s;

        // Round-off 0 to avoid negative zeros
        if (d < 0.0 && d + mMinor > 0.0)
            d = 0.0;

        switch (mFormat) {
            case TimeFormat:  // Time
                if (ticks) {
                    s = "";
                    if (d < 0.0) {
                        s += "-";
                        d = -d;
                    }
                    // Minor steps of an hour or more show whole hours, for example 7200 s gives
                    // "2:00:00". Minute steps round to minutes, for example 4500 s gives
                    // "1:15:00". Second steps give "1:02:05" for 3725 s.
                    if (mMinor >= 3600.0f)
                        s += String.format("%d:00:00", (int) (d / 3600.0 + 0.5));
                    else if (mMinor >= 60.0f) {
                        units = (int) (d / 60.0 + 0.5);
                        if (units >= 60)
                            s += String.format("%d:%02d:00", units / 60, units % 60);
                        else
                            s += String.format("%d:00", units);
                    }
                    else if (mMinor >= 1.0f) {
                        units = (int) (d + 0.5);
                        if (units >= 3600)
                            s += String.format("%d:%02d:%02d", units / 3600, (units / 60) % 60, units % 60);
                        else if (units >= 60)
                            s += String.format("%d:%02d", units / 60, units % 60);
                        else
                            s += String.format("%d", units);
                    } else {
                        {
                            float seconds = (float) d;
                            int wholeSeconds = (int) seconds;
                            String t = "";
                            if (wholeSeconds >= 3600)
                                t = String.format("%d:%02d:", wholeSeconds / 3600, (wholeSeconds / 60) % 60);
                            else if (wholeSeconds >= 60)
                                t = String.format("%d:", wholeSeconds / 60);

                            String e;
                            // The field width is mDigits+3, which fits two digits of seconds, the
                            // point and the decimals. Once minutes are shown the seconds are
                            // zero-padded. For example, mDigits=1 and d=75.5 give "1:" + "%04.1f"
                            // of 15.5 = "1:15.5".
                            if (wholeSeconds >= 60)
                                e = String.format("%%0%d.%df", mDigits + 3, mDigits);
                            else
                                e = String.format("%%%d.%df", mDigits + 3, mDigits);
                            // IEEEremainder rounds the quotient to the nearest integer, so the
                            // result can be negative. For example, 45 s gives 45-60 = -15, which
                            // the next line brings back to 45.
                            double t0 = Math.IEEEremainder(seconds, 60.0);
                            if (t0 < 0.0)
                                t0 += 60.0;
                            s += t + String.format(e, t0);
                        }
                    }
                } else
                    s = "";
                break;
            case RealFormat:
                if (mMinor >= 1.0f) {
                    s = String.format("%d", (int) Math.floor(d + 0.5));
                } else {
                    String t = String.format("%%.%df", mDigits);
                    s = String.format(t, d);
                }
                break;
            case RealLogFormat:
                if (mMinor >= 1.0f) {
                    s = String.format("%d", (int) Math.floor(d + 0.5));
                } else {
                    String t = String.format("%%.%df", mDigits);
                    s = String.format(t, d);
                }
                break;
            case LinearDBFormat:
                if (mMinor >= 1.0f) {
                    s = String.format("%d", (int) Math.floor(d + 0.5));
                } else {
                    // For example, a minor step of 0.01 gives 2 decimals.
                    int precision = (int) -Math.log10(mMinor);
                    String t = String.format("%%.%df", precision);
                    s = String.format(t, d);
                }
                break;
            case IntFormat:
                s = String.format("%d", (int) Math.floor(d + 0.5));
                break;

            default:
                s = "";
        }

        // When the units are drawn at an edge instead, they are left off each label.
        if (!mUnits.isEmpty() && !mUnitEdges)
            s += mUnits;

        return s;
    }

    private void Tick(int pos, double d, boolean major, boolean minor) {
        if (isOutsideLabelArrays()) return;

        String s = LabelString(d, major);
        Tick(pos, s, major, minor);
    }

    private void Tick(int pos, String string, boolean major, boolean minor) {
        if (isOutsideLabelArrays()) return;

        Label l = new Label();  // Create a new Label and ...
        l.pos = pos;  // ... initialize the Label's fields
        l.lx = mLeft - 1000;
        l.ly = mTop - 1000;
        l.text = "";  // Its text is initially blank, but if we locate where to draw it...

        Rect r = new Rect(0, 0, 0, 0);  // ...we assign its text memeber later.
        if (!string.isEmpty()) {
            mTimecodePaint.getTextBounds(string, 0, string.length(), r);
        }
        int textHeight = r.height();
        int textWidth = r.width();

        // Where are we going to draw the text?
        int x;  // across
        int y;  // down
        int start;  // first position of the label along the ruler
        int extent;  // size of the label along the ruler

        if (mOrientation == Orientation.HORIZONTAL) {
            // Calculate Label's text position starting location (x), by centering
            // it at the tick mark. This may get over-ridden if it's too close
            // to the left or right boundaries.
            x = pos - textWidth / 2;
            if (x < 0)  // too close to left?
                x = 0;  // stays at left
            if (x + textWidth >= mLength)  // too close to right?
                x = mLength - textWidth;  // stays at right

            start = x;
            extent = textWidth;

            x += mLeft;  // increment by the starting position of the ruler

            // Now, the y position
            if (mFlip)
                y = mTop + TEXT_SPACING;
            else
                y = -(textHeight + TEXT_SPACING);

            // Keep track of the maximum label height
            mMaxHeight = Math.max(mMaxHeight, textHeight + 2 * TEXT_SPACING);
        } else {
            y = pos - textHeight / 2;
            if (y < 0)
                y = 0;
            if (y + textHeight >= mLength)
                y = mLength - textHeight;

            start = y;
            extent = textHeight;

            y += mTop;

            if (mFlip)
                x = mLeft + TEXT_SPACING;
            else
                x = -(textWidth + TEXT_SPACING);

            // Keep track of the maximum label width
            mMaxWidth = Math.max(mMaxWidth, textWidth + 2 * TEXT_SPACING);
        }

        // Add the Label to the appropriate array
        if (major)
            mMajorLabels[mNumMajor++] = l;
        else if (minor)
            mMinorLabels[mNumMinor++] = l;
        else
            mMinorMinorLabels[mNumMinorMinor++] = l;

        // A label wider than the whole ruler is clamped to a negative start. Its text is then left
        // blank here, before it can index mBits below zero.
        if (start < 0)
            return;

        // Step through positions that would be filled by this label
        for (int i = 0; i < extent; i++) {
            // If position is already filled, don't draw the label text and leave.
            if (mBits[start + i] == 1)
                return;
        }

        // Fill in the Label
        l.lx = x;  // ...pixel across
        l.ly = y;  // ...pixel down
        l.text = string;  // ...string to draw

        // For each position this label would be drawn at, set a bit
        // (plus some padding before and after).
        int before = mSpacing;
        int after = mSpacing;
        if (start < before)
            before = start;
        if (start + extent > mLength - mSpacing)
            after = mLength - start - extent;
        for (int i = -before; i < extent + after; i++)
            mBits[start + i] = 1;

        // mRect accumulates the extent of all placed labels. Update and getWidth/getHeight use it.
        Rect labelRect = new Rect(x, y,x+textWidth,y+textHeight);
        mRect.union(labelRect);
    }

    private void drawText(Canvas canvas, String s, int x, int y) {
        Rect textRect = new Rect();
        mTimecodePaint.getTextBounds(s, 0, s.length(), textRect);
        // Offsetting by the text bounds makes (x, y) the top-left corner of the drawn text rather
        // than its baseline.
        canvas.drawText(s, x - textRect.left, y - textRect.top, mTimecodePaint);
    }

    private void inflateRect(Rect r, int x, int y)
    {
        // Grows each side by 2*x and 2*y. For example, TEXT_SPACING 7 adds 14 pixels to each side.
        r.inset(-2*x, -2*y);
    }

    private void initPaints() {
        mZeroLinePaint = new Paint();
        mZeroLinePaint.setAntiAlias(false);
        mZeroLinePaint.setColor(mParentView.getResources().getColor(R.color.zero_line));
        mZeroLinePaint.setStrokeWidth(2);

        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setColor(mParentView.getResources().getColor(R.color.grid_line));
        mGridPaint.setStrokeWidth(2);

        mInternalGridPaint = new Paint();
        mInternalGridPaint.setAntiAlias(false);
        mInternalGridPaint.setColor(mParentView.getResources().getColor(R.color.internal_grid_line));
        mInternalGridPaint.setStrokeWidth(2);

        mTimecodePaint = new Paint();
        mTimecodePaint.setTextSize(12);
        mTimecodePaint.setAntiAlias(true);
        mTimecodePaint.setColor(mParentView.getResources().getColor(R.color.timecode));
    }

    /**
     * Counts are capped at mLength, so the label arrays of mLength+1 entries cannot overflow.
     * Further ticks are silently ignored.
     */
    private boolean isOutsideLabelArrays() {
        return    mNumMinorMinor >= mLength
                || mNumMinor >= mLength
                || mNumMajor>= mLength;
    }

    public void Draw(Canvas canvas) {
        if (mLength <= 0)
            return;

        if (!mbTicksOnly) {
            if (mOrientation == Orientation.HORIZONTAL) {
                if (mFlip)
                    canvas.drawLine(mLeft, mTop, mRight, mTop, mGridPaint);
                else
                    canvas.drawLine(mLeft, mBottom, mRight, mBottom, mGridPaint);
            }
            else {
                if (mFlip)
                    canvas.drawLine(mLeft, mTop, mLeft, mBottom - 1, mGridPaint);
                else
                    canvas.drawLine(mRight, mTop, mRight, mBottom - 1, mGridPaint);
            }
        }

        // Draw major labels...
        int len = (mOrientation == Orientation.HORIZONTAL) ? mRight : (mBottom - 5);
        for (int i = 0; i < mNumMajor; i++) {
            int p = mMajorLabels[i].pos;
            if (mbTicksAtExtremes || (p != 0 && p != len)) {
                if (mOrientation == Orientation.HORIZONTAL) {
                    if (mFlip)
                        canvas.drawLine(mLeft + p, mTop, mLeft + p, mTop + mMajorLen, mGridPaint);
                    else
                        canvas.drawLine(mLeft + p, mBottom - mMajorLen, mLeft + p, mBottom, mGridPaint);
                }
                else {
                    if (mFlip)
                        canvas.drawLine(mLeft, mTop + p, mLeft + mMajorLen, mTop + p, mGridPaint);
                    else
                        canvas.drawLine(mRight - mMajorLen, mTop + p, mRight, mTop + p, mGridPaint);
                }
            }
            if (!mMajorLabels[i].text.isEmpty()) {
                drawText(canvas, mMajorLabels[i].text, mMajorLabels[i].lx, mMajorLabels[i].ly);
            }
        }

        // Only if "minor ruling" is turned on (between numbers)...
        if (mbMinor) {
            // Draw minor labels...
            for (int i = 0; i < mNumMinor; i++) {
                int p = mMinorLabels[i].pos;
                if (mbTicksAtExtremes || (p != 0 && p != len)) {
                    if (mOrientation == Orientation.HORIZONTAL) {
                        if (mFlip)
                            canvas.drawLine(mLeft + p, mTop, mLeft + p, mTop + mMinorLen, mGridPaint);
                        else
                            canvas.drawLine(mLeft + p, mBottom - mMinorLen, mLeft + p, mBottom, mGridPaint);
                    }
                    else {
                        if (mFlip)
                            canvas.drawLine(mLeft, mTop + p, mLeft + mMinorLen, mTop + p, mGridPaint);
                        else
                            canvas.drawLine(mRight - mMinorLen, mTop + p, mRight, mTop + p, mGridPaint);
                    }
                }

                if (!mMinorLabels[i].text.isEmpty()) {
                    drawText(canvas, mMinorLabels[i].text, mMinorLabels[i].lx, mMinorLabels[i].ly);
                }
            }
        }

        // Draw minor minor labels...
        for (int i = 0; i < mNumMinorMinor; i++) {
            if (!mMinorMinorLabels[i].text.isEmpty()) {
                int p = mMinorMinorLabels[i].pos;
                if (mbTicksAtExtremes || (p != 0 && p != len)) {
                    if (mOrientation == Orientation.HORIZONTAL) {
                        if (mFlip)
                            canvas.drawLine(mLeft + p, mTop, mLeft + p, mTop + mMinorLen, mGridPaint);
                        else
                            canvas.drawLine(mLeft + p, mBottom - mMinorLen, mLeft + p, mBottom, mGridPaint);
                    }
                    else {
                        if (mFlip)
                            canvas.drawLine(mLeft, mTop + p, mLeft + mMinorLen, mTop + p, mGridPaint);
                        else
                            canvas.drawLine(mRight - mMinorLen, mTop + p, mRight, mTop + p, mGridPaint);
                    }
                }

                drawText(canvas, mMinorMinorLabels[i].text, mMinorMinorLabels[i].lx, mMinorMinorLabels[i].ly);
            }
        }
    }

    void DrawGrid(Canvas canvas, int gridlineLength, boolean minor, boolean major, int left, int top){

        mGridLineLength=gridlineLength;
        mMajorGrid=major;
        mMinorGrid=minor;

        int p;
        // Minor grid lines need both the minor ruling and the minor grid flag.
        if(mbMinor && mMinorGrid && mGridLineLength!=0)
        {
            for(int i=0;i<mNumMinor;i++)
            {
                p=mMinorLabels[i].pos;
                if(mOrientation== Orientation.HORIZONTAL)
                {
                    if(p!=0 && p!=mGridLineLength)
                        canvas.drawLine(left+p,top,left+p,top+mGridLineLength,mInternalGridPaint);

                }
                else
                {
                    if(p!=0 && p!=mGridLineLength)
                        canvas.drawLine(left,top+p,left+mGridLineLength,top+p,mInternalGridPaint);

                }
            }
        }

        if(mMajorGrid && mGridLineLength!=0)
        {
            for(int i=0;i<mNumMajor;i++)
            {
                p=mMajorLabels[i].pos;

                if(mOrientation== Orientation.HORIZONTAL)
                {
                    if(p!=0 && p!=mGridLineLength)
                        canvas.drawLine(left+p,top,left+p,top+mGridLineLength,mGridPaint);


                }
                else
                {
                    if(p!=0 && p!=mGridLineLength)
                        canvas.drawLine(left,top+p,left+mGridLineLength,top+p,mGridPaint);

                }
            }
            // The zero line is drawn after the major lines so it stays on top. It is never drawn
            // at pixel 0.
            p = GetZeroPosition();
            if (p > 0)
            {
                if(mOrientation== Orientation.HORIZONTAL)
                {
                    if(p!=mGridLineLength)
                        canvas.drawLine(left+p,top,left+p,top+mGridLineLength,mZeroLinePaint);
                }
                else
                {
                    if(p!=mGridLineLength)
                        canvas.drawLine(left,top+p,left+mGridLineLength,top+p,mZeroLinePaint);
                }

            }
        }

    }

    /**
     * Major labels are searched first and the minor labels only when no major label reads zero.
     */
    int GetZeroPosition() {
        int i = FindZero(mMajorLabels, mNumMajor);
        if (i < 0)
            i = FindZero(mMinorLabels, mNumMinor);
        return i;
    }

    public void SetBounds(int left, int top, int right, int bottom) {
        if (mLeft != left || mTop != top || mRight != right || mBottom != bottom) {
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;

            Invalidate();
        }
    }

    public void SetFlip(boolean flip) {
        if (mFlip != flip) {
            mFlip = flip;
            Invalidate();
        }
    }

    public void SetFormat(RulerFormat format) {
        if (mFormat != format) {
            mFormat = format;
            Invalidate();
        }
    }

    /**
     * Edge value labels and an edge units label compete for the same end pixels, so turning one on
     * clears the other.
     */
    public void SetLabelEdges(boolean labelEdges) {
        if (mLabelEdges != labelEdges) {
            mLabelEdges = labelEdges;
            mUnitEdges = false;
            Invalidate();
        }
    }

    public void SetLog(boolean log) {
        if (mLog != log) {
            mLog = log;
            Invalidate();
        }
    }

    /**
     * mbMinor only affects drawing. Minor labels are always computed by Update.
     */
    public void SetMinor(boolean minor) {
        mbMinor = minor;
        // No invalidate needed here
    }

    public void SetOrientation(Orientation orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;

            // Default spacing changes depending on orientation...
            if (mOrientation == Orientation.VERTICAL && !mHasSetSpacing)
                mSpacing = 2;

            Invalidate();
        }
    }

    public void SetRange(double min, double max) {
        if (mMin != min || mMax != max) {
            mMin = min;
            mMax = max;
            Invalidate();
        }
    }

    public void SetSpacing(int spacing) {
        // Recorded even when the value is unchanged, so a later orientation change never overrides
        // an explicit spacing.
        mHasSetSpacing = true;
        if (mSpacing != spacing) {
            mSpacing = spacing;
            Invalidate();
        }
    }

    public void SetUnitEdges(boolean unitEdges, boolean minEdge) {
        if (mUnitEdges != unitEdges) {
            mUnitEdges = unitEdges;
            mLabelEdges = false;  // If the unit edge is to be labeled, don't label the normal edges
            mUnitEdgesMin = minEdge;
            Invalidate();
        }
    }

    public void SetUnits(String units) {
        if (mUnits != units) {
            mUnits = units;
            Invalidate();
        }
    }

    public void Update()
    {
        double left = mMin;
        double right = mMax;

        // With no length there is nothing to place, and mRect keeps its previous value.
        if(mLength<=0)
           return;

        if (mOrientation == Orientation.HORIZONTAL){
            mMaxWidth = mLength;
            mMaxHeight = 0;
            mRect = new Rect(0,0,mLength,0);
        }
        else {

            mMaxWidth = 0;
            mMaxHeight = mLength;
            mRect = new Rect(0,0,0,mLength);
        }

        // Reset the number of each type of Label.
        mNumMajor = 0;
        mNumMinor = 0;
        mNumMinorMinor = 0;

        // If the number of label pixels has changed update the storage array for Labels
        if(mLength != mLengthOld)
        {
            mMajorLabels = new Label[mLength+1];
            mMinorLabels = new Label[mLength+1];
            mMinorMinorLabels = new Label[mLength+1];
            mLengthOld = mLength;
        }

        // A fresh occupancy map for each layout.
        mBits = new int[mLength+1];
        for(int i=0;i<=mLength;i++)
            mBits[i]=0;

        if(!mLog){   // Linear

            double mBig = right - left;
            double mLittle = mBig / mLength;  // value per pixel
            double mAdjustment = mLittle / 2.0;  // half a pixel

            FindLinearTickSizes(mLittle);

            // Edge labels are ticked before any value tick so the end values claim their pixels
            // first.
            if (mLabelEdges)
            {
                Tick(0, left, true, false);
                Tick(mLength, right, true, false);
            }

            if (mUnitEdges)
            {
                if (mUnitEdgesMin)
                    Tick(0, mUnits, true, false);
                else
                    Tick(mLength, mUnits, true, false);
            }

            // If it spans zero...
            if ((left * right) < 0.0) {
                // ...label zero.
                int zp = (int) (mLength * (left / (left - right)) + 0.5);
                Tick(zp, 0.0, true, false);
            }

            double sign = (mLittle > 0.0)?1.0:-1.0;

            // Major ticks
            double d = left - mAdjustment;

            // When max < min, mLittle is negative. Multiplying by sign makes the scanned value
            // increase with i, so floor() steps up once each time a multiple of mMajor is crossed.
            // The tick value is turned back with the same sign.
            double slit=sign*d;
            double dmajor=slit/mMajor;
            double floor=Math.floor(dmajor);


            for (int i = 0; i <= mLength + 1; i++) {

                d += mLittle;
                slit = sign*d;
                dmajor = slit/mMajor;
                double f=Math.floor(dmajor);
                if(f>floor)
                {
                    floor=f;
                    Tick(i, sign*floor*mMajor, true, false);
                }
            }

            //Minor ticks
            d = left - mAdjustment;
            double dminor = sign*d;
            double fminor=Math.floor(dminor/mMinor);
            for (int i = 0; i <= mLength + 1; i++) {
                d += mLittle;
                dminor = sign*d;
                double f = Math.floor(dminor/mMinor);
                if(f>fminor)
                {
                    fminor = f;
                    Tick(i, sign*fminor*mMinor, false, true);
                }
            }


            if (mLabelEdges)
            {
                Tick(0, left, true, false);
                Tick(mLength, right, true, false);
            }

            if (mUnitEdges)
            {
                if (mUnitEdgesMin)
                    Tick(0, mUnits, true, false);
                else
                    Tick(mLength, mUnits, true, false);
            }
        }
        else {
            if (mUnitEdges) {
                if (mUnitEdgesMin)
                    Tick(0, mUnits, true, false);
                else
                    Tick(mLength, mUnits, true, false);
            }


            // Log labels use two decimal places for values under one.
            mDigits = 2;

            // Log_10 of left and right
            double blt = Math.log10(left);
            double brt = Math.log10(right);

            double lrange = brt - blt;
            double scale = mLength / lrange;  // pixels per decade

            // Power of 10 at or below the left end
            double ll = Math.pow(10.0, (int) Math.floor(blt));

            double sf = Math.abs(lrange);  // number of decades
            double f;
            if (lrange >= 0)
                f = 10.0;// next decade up
            else
                f = 0.1;// next decade down

            double min = Math.min(left, right);
            double max = Math.max(left, right);

            // Major TICKS
            // Major ticks are every power of 10, and are labelled.
            double v = ll;
            for (int i = 0; i <= sf + 1.0; i++) {
                if (v > min && v < max) {
                    int p = (int) ((Math.log10(v) - blt) * scale + 0.5);
                    Tick(p, v, true, false);
                }
                v *= f;
            }

            // MINOR ticks
            // Minor ticks are from 2*10^x to 9*10^x, where 10^x is
            // the major tick spacing.
            int start, last, step;
            if (lrange > 0) {
                start = 2;
                last = 10;
                step = 1;
            } else {
                // For a reversed range the multipliers run 9 down to 2, so ticks keep increasing
                // in pixel position.
                start = 9;
                last = 1;
                step = -1;
            }

            double decades = sf + 1.0;
            double base = ll;
            for (int i = 0; i <= decades; i++) {
                for (int j = start; j != last; j += step) {
                    v = j * base;
                    // The lower bound is inclusive here, unlike the major ticks, so a minor value
                    // equal to the minimum is still ticked.
                    if (v >= min && v < max) {
                        int p = (int) ((Math.log10(v) - blt) * scale + 0.5);
                        Tick(p, v, false, true);
                    }
                }
                base *= f;
            }

            // MINOR MINOR ticks
            // Steps of a tenth of the decade that are not minor ticks
            int mmStart, mmLast, mmStep;
            if (lrange > 0) {
                mmStart = 10;
                mmLast = 100;
                mmStep = 1;
            } else {
                mmStart = 100;
                mmLast = 10;
                mmStep = -1;
            }

            for (int i = 0; i <= decades + 1.0; i++) {
                for (int j = mmStart; j != mmLast; j += mmStep) {
                    // Values j*ll/10 for j = 11..99, skipping multiples of 10, give 1.1, 1.2 ...
                    // 9.9 times each decade. This loop consumes ll, which must come last after the
                    // major and minor passes.
                    if (j % 10 != 0) {
                        v = j * ll / 10.0;
                        if (v >= min && v < max) {
                            int p = (int) ((Math.log10(v) - blt) * scale + 0.5);
                            Tick(p, v, false, false);
                        }
                    }
                }
                ll *= f;
            }
        }

        int dx = 0;
        int dy = 0;

        // Unflipped labels were placed on the negative side of the ruler. They are shifted past
        // the ruler and mRect is grown by the same offset. Flipped labels already include mTop or
        // mLeft.
        if (!mFlip) {
            if (mOrientation == Orientation.HORIZONTAL) {
                dy = mTop + mRect.height() + TEXT_SPACING;
                mRect.offset(0,dy);
                inflateRect(mRect, 0, TEXT_SPACING);
            } else {
                dx = mRight;
                mRect.offset(dx,0);
                inflateRect(mRect, TEXT_SPACING, 0);
            }
        } else if (mOrientation == Orientation.HORIZONTAL) {
            inflateRect(mRect, 0, TEXT_SPACING);
        }

        // Now that we know how many labels are in each category
        // position them appropriately depending on orientation and flip
        for (int i = 0; i < mNumMajor; i++) {
            mMajorLabels[i].lx += dx;
            mMajorLabels[i].ly += dy;
        }
        for (int i = 0; i < mNumMinor; i++) {
            mMinorLabels[i].lx += dx;
            mMinorLabels[i].ly += dy;
        }
        for (int i = 0; i < mNumMinorMinor; i++) {
            mMinorMinorLabels[i].lx += dx;
            mMinorMinorLabels[i].ly += dy;
        }

        // The extents are taken from the final, offset and inflated label rectangle.
        mMaxWidth = mRect.width();
        mMaxHeight = mRect.height();

        mValid = true;
    }

    public int getHeight() {
        return mRect.height();
    }
    public int getHeight(String s){
        Rect r = new Rect(0,0,0,0);
        mTimecodePaint.getTextBounds(s, 0, s.length(), r);
        return r.height()+TEXT_SPACING;
    }

    public int getWidth() {

        return mRect.width();
    }
    public int getWidth(String s) {
        Rect r = new Rect(0,0,0,0);
        mTimecodePaint.getTextBounds(s, 0, s.length(), r);
        return r.width()+TEXT_SPACING;
    }
}
