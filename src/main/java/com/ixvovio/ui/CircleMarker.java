/*
 * Draws a ring-shaped marker at integer coordinates (x, y) and reports whether a touch point falls
 * within its outer radius plus a tolerance. Radii and tolerance are multiplied by the scale factor
 * when they are stored, so callers pass unscaled values. The ring is a single circle whose stroke
 * is exactly as thick as the gap between the scaled radii; it uses the ring colour while focused
 * and the body colour otherwise. A new marker starts hidden, unfocused and at (-1, -1), so it must
 * be positioned and made visible before it draws or collides.
 */
package com.ixvovio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CircleMarker {
	private int mInRadius;
	private int mOutRadius;
	final float BORDER_WIDTH = 5;
	private float mScale;
	private float mBodyRadus;
	private int delta;
	
	private Paint BorderPaint = new Paint();
	private Paint BodyPaint = new Paint();
	private Paint BodySelectedPaint = new Paint();
	
	private boolean isFocused;
	private boolean isVisible;
	private boolean showInternalRing;
	
	private long x;
	private long y;
	
	public CircleMarker(int inRadius, int outRadius, float scale, int ringColor, int bodyColor){
		this.isFocused = false;
		this.isVisible = false;
		this.x= -1;
		this.y = -1;
		
		// The cast truncates the scaled radius: 25 at scale 1.5 gives 37.
		mInRadius = (int) (inRadius * scale);
		mOutRadius = (int) (outRadius * scale);
		mScale = scale;
		// This is the integer midpoint of the band, rounded up. Radii 20 and 30 give (11 / 2) + 20
		// = 25, so a stroke 10 wide centred at 25 covers 20 to 30 exactly.
		mBodyRadus = ((mOutRadius - mInRadius + 1) / 2) + mInRadius;
		
		BorderPaint.setColor(ringColor);
		BorderPaint.setStrokeWidth(BORDER_WIDTH);
		BorderPaint.setAntiAlias(true);
		BorderPaint.setStyle(Paint.Style.STROKE);
		
		BodyPaint.setColor(bodyColor);
		BodyPaint.setStrokeWidth(mOutRadius - mInRadius);
		BodyPaint.setAntiAlias(true);
		BodyPaint.setStyle(Paint.Style.STROKE);
		
		BodySelectedPaint.setColor(ringColor);
		BodySelectedPaint.setStrokeWidth(mOutRadius - mInRadius);
		BodySelectedPaint.setAntiAlias(true);
		BodySelectedPaint.setStyle(Paint.Style.STROKE);
	}
	
	public void draw(Canvas c){
		if(isVisible){
			if (isFocused)
				c.drawCircle(x, y, mBodyRadus, BodySelectedPaint);
			else
				c.drawCircle(x, y, mBodyRadus, BodyPaint);
		
			if (showInternalRing)
				c.drawCircle(x, y, mInRadius + 2.5f, BorderPaint);
		}
	}
	
	public boolean getFocused(){
		return isFocused;
	}

	/**
	 * @return the mHeight
	 */
	public int getHeight() {
		return 2 * mOutRadius;
	}
		
	public int getWidth() {
		return 2 * mOutRadius;
	}

	public long getX(){
		return x;
	}

	public long getY(){
		return y;
	}
	
	public boolean isCollision(float cx, float cy){
		// The test is inclusive, and delta stays 0 until setDelta is called. At (100, 100) with
		// outRadius 30 and delta 10, a touch at (130, 130) is about 42.4 away and misses.
		double d = Math.sqrt( Math.pow ( x - cx, 2 ) + Math.pow ( y - cy, 2 ) );
		if(isVisible)
			if(d <= mOutRadius + delta)
				return true;
		return false;
	}

	/**
	 * @return the isVisible
	 */
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * @param delta the delta to set
	 */
	public void setDelta(int delta) {
		// Scaled and truncated like the radii: 7 at scale 1.5 becomes 10.
		this.delta = (int)(delta * mScale);
	}

	
	public void setFocused(boolean flg){
		isFocused = flg;
	}
	
	/**
	 * @param showInternalRing the showInternalRing to set
	 */
	public void setShowInternalRing(boolean showInternalRing) {
		this.showInternalRing = showInternalRing;
	}

	/**
	 * @param isVisible the isVisible to set
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void setX(long i){
		x = i;
	}
	
	public void setY(long y){
		this.y = y;
	}
}
