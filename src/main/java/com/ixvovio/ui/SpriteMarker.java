/*
 * Draws a marker bitmap centred on a point, with a time label whose baseline sits at that point,
 * and hit-tests touches against the bitmap bounds. A marker stays hidden and never collides until
 * setVisible(true); setX(x, nbMs) places it and sets the time its label shows. The Paint is
 * static, so every instance shares one colour and text size, and each new marker overwrites them
 * for all markers.
 */
package com.ixvovio.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvovio.helper.Helper;

public class SpriteMarker implements Marker {

    private static final Paint SpriteMarkerPaint = new Paint();
    private Bitmap markerBitmap;
    private Bitmap markerBitmapFocused;
    /**
     * Time shown in the label, -1 until set through setX(x, nbMs).
     */
    private long nbMs;
    private boolean isFocused;
    private boolean isVisible;
    private float scale;

    //Global x and y
    private long x;
    private long y;

    //Collision boundaries
    private long delta;

    /**
     * scale multiplies both the label text size (9 * scale) and any later hit margin.
     */
    public SpriteMarker(Bitmap bitmap, Bitmap focusedBitmap, float scale, int color) {

        this.delta = 0;

        this.isFocused = false;
        this.isVisible = false;

        this.nbMs = -1;

        this.x = -1;
        this.y = -1;

        this.markerBitmap = bitmap;

        this.markerBitmapFocused = focusedBitmap;

        this.scale = scale;

        SpriteMarkerPaint.setColor(color);
        SpriteMarkerPaint.setTextSize(9f * this.scale);
        SpriteMarkerPaint.setAntiAlias(true);

    }

    @Override
    public void draw(Canvas c) {
        if (isVisible) {
            //Draw sprite
            if (!isFocused)
                c.drawBitmap(markerBitmap, x - markerBitmap.getWidth() / 2, y - markerBitmap.getHeight() / 2, SpriteMarkerPaint);
            else
                c.drawBitmap(markerBitmapFocused, x - markerBitmap.getWidth() / 2, y - markerBitmap.getHeight() / 2, SpriteMarkerPaint);
            //Draw text
            String s = Helper.formatMsToTextMs(nbMs);
            // Centred horizontally on x with its baseline at y.
            c.drawText(s, x - SpriteMarkerPaint.measureText(s) / 2, y, SpriteMarkerPaint);
        }
    }

    @Override
    public boolean getFocused() {
        return isFocused;
    }

    @Override
    public int getHeight() {
        return markerBitmap.getHeight();
    }

    @Override
    public long getNbMs() {
        return nbMs;
    }

    @Override
    public int getWidth() {
        return markerBitmap.getWidth();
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
    public boolean isCollision(float x1, float y1) {
        // Strict bounds around the unfocused bitmap widened by delta; for example, a 40 px bitmap
        // at x 100 with delta 5 accepts x1 strictly between 75 and 125.
        return (this.isVisible && x1 > this.x - this.delta - this.markerBitmap.getWidth() / 2 && x1 < this.x + this.delta + this.markerBitmap.getWidth() / 2 && y1 > this.y - this.delta - this.markerBitmap.getHeight() / 2 && y1 < this.y + this.delta + this.markerBitmap.getHeight() / 2);
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public void setDelta(long delta) {
        // Scaled and truncated toward zero; for example, 10 at scale 1.5 becomes 15, and 3 at
        // scale 0.5 becomes 1.
        this.delta = (long) (delta * scale);
    }

    @Override
    public void setFocused(boolean flag) {
        this.isFocused = flag;
    }

    @Override
    public void setVisible(boolean flag) {
        this.isVisible = flag;
    }

    @Override
    public void setX(long x) {
        this.x = x;
    }

    @Override
    public void setX(long x, long nbMs) {
        this.x = x;
        this.nbMs = nbMs;
    }

    @Override
    public void setY(long y) {
        this.y = y;
    }

}
