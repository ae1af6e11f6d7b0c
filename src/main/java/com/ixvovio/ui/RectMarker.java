package com.ixvovio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvovio.helper.Helper;

/**
 * Implementation of Maker to managed selection according to rect
 */
public class RectMarker implements Marker {

    public enum MarkerArrow {
        None,
        Top,
        Bottom,
        Both
    };

    /** Stroke width of the focus border */
    final float BORDER_WIDTH = 4f;
    /** Height of the top and bottom triangle */
    final int CURSOR_HEIGHT = 8;
    /** Width of the top and bottom triangle */
    final int CURSOR_WIDTH = 8;

    /** position of the marker */
    private long x = -1, y = -1;
    /** Duration in ms associated with the position */
    private long nbMs = -1;

    /** Scale to convert the width/height -> dp to px */
    private float mScale;

    /**
     * Both widths are in px after scaling. mOutWidth is the full draggable width, and mInWidth is
     * the inner gap between the two side bands.
     */
    private int mOutWidth, mInWidth;

    private int mHeight;

    /** Paint used to draw the rect */
    private Paint mBorderPaint = new Paint(), mBodyPaint = new Paint(), mBodyLine = new Paint();

    /** Marker has the focus */
    private boolean isFocused = false;
    /** Marker is visible */
    private boolean isVisible = false;

    /**
     * Extra touch margin in px added on every side in isCollision. It is 0 until setDelta is
     * called.
     */
    private long delta;

    private MarkerArrow mMarkerArrow;

    /**
     * Constructor
     * @param widthIn Inner width of the marker
     * @param widthOut Width which is dragabble
     * @param height Height of the maker
     * @param scale Scale used to convert the dp to px
     * @param colorBorder Color of the focus border
     * @param colorBody Color of the marker body
     * @param markerArrow Which triangles are drawn
     */
    public RectMarker(int widthIn, int widthOut, int height, float scale, int colorBorder, int colorBody, MarkerArrow markerArrow) {
        // Sizes are given in dp and converted to px once here, truncated by the int cast. Example:
        // 20 dp at scale 1.5 gives 30 px.
        this.mOutWidth = (int) (widthOut * scale);
        this.mInWidth = (int) (widthIn * scale);
        this.mHeight = (int) (height * scale);
        this.mScale = scale;
        this.mMarkerArrow = markerArrow;

        mBorderPaint.setColor(colorBorder);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        mBodyPaint.setColor(colorBody);
        mBodyPaint.setStrokeWidth(1);
        mBodyPaint.setAntiAlias(true);
        mBodyPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mBodyLine.setColor(colorBody);
        mBodyLine.setStrokeWidth(2);
        mBodyLine.setAntiAlias(true);
        mBodyLine.setStyle(Paint.Style.STROKE);

    }

    @Override
    public void draw(Canvas canvas) {
        if (isVisible) {
            // Center on x, y

            float startX = x - mOutWidth/2f, stopX = x + mOutWidth/2f;
            // Width of each filled side band. Example: out 30 px and in 10 px give a 10 px band on
            // each side.
            float width = (mOutWidth - mInWidth)/2f;
            // The body is inset by half the border stroke. The focus rect drawn 2 px outside it
            // then sits exactly on y +/- mHeight/2.
            float startY = y - mHeight/2f + BORDER_WIDTH /2f, stopY = y + mHeight/2f - BORDER_WIDTH /2f;

            // Draw rects
            canvas.drawRect(startX, startY, startX+width, stopY, mBodyPaint);
            canvas.drawRect(stopX-width, startY, stopX, stopY, mBodyPaint);
            canvas.drawRect(startX, startY, stopX, stopY, mBodyLine);

            // Draw triangles according to the arrow setting
            if (mMarkerArrow == MarkerArrow.Both || mMarkerArrow == MarkerArrow.Bottom) {
                // Triangles are centred on x and anchored to the body edges. CURSOR_WIDTH and
                // CURSOR_HEIGHT are not multiplied by mScale.
                Helper.drawMarkerTriangleBottom(canvas, x, stopY, CURSOR_WIDTH, CURSOR_HEIGHT, mBodyPaint);
            }
            if (mMarkerArrow == MarkerArrow.Both || mMarkerArrow == MarkerArrow.Top) {
                Helper.drawMarkerTriangleTop(canvas, x, startY, CURSOR_WIDTH, CURSOR_HEIGHT, mBodyPaint);
            }

            if (isFocused) {
                canvas.drawRect(startX-2, startY-2, stopX +2, stopY+2, mBorderPaint);
            }
        }

    }

    @Override
    public boolean getFocused() {
        return isFocused;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public long getNbMs() {
        return nbMs;
    }

    @Override
    public int getWidth() {
        return mOutWidth;
    }

    @Override
    public long getX() {
        return x;
    }

    @Override
    public long getY() {
        return y;
    }

    @Override
    public boolean isCollision(float screenX, float screenY) {
        if (!isVisible)
            return false;
        // The hit area is the outer rect grown by delta on each side. Halves use integer division,
        // and the comparisons are strict, so exact edges do not hit. A hidden marker never
        // collides.
        return screenX > x - delta - mOutWidth/2 && screenX < x + delta + mOutWidth/2 && screenY > y - delta - mHeight/2 && screenY < y + delta + mHeight/2;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public void setDelta(long delta) {
        // delta arrives in dp and is stored in px. Example: 10 at scale 2 gives 20.
        this.delta = (long)(delta * mScale);
    }

    @Override
    public void setFocused(boolean focused) {
        this.isFocused = focused;
    }

    @Override
    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    @Override
    public void setX(long x) {
        this.x = x;
    }

    @Override
    public void setX(long x, long duration) {
        // Only this overload updates nbMs. setX(long) leaves the previous duration in place.
        this.x = x;
        this.nbMs = duration;
    }

    @Override
    public void setY(long y) {
        this.y = y;
    }
}
