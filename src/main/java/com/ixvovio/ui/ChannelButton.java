/*
 * Draws a rounded, filled rectangle centred on (X, Y) with a text label centred inside it, and
 * tests touch points against that rectangle grown by a margin on each side. The position, size and
 * label fields are read by both draw and isCollision, so setProperties, setX and setY move the
 * drawn area and the touchable area together. A hidden button is neither drawn nor hit. A disabled
 * button is still drawn and still hit; only its label switches to the disabled text paint.
 */
package com.ixvovio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class ChannelButton {
	private int mChannel;
	private float X;
	private float Y;
	private float mWidth;
	private float mHeight;
	/**
	 * Margin added to each half-extent in isCollision only; drawing ignores it.
	 */
	private float delta;
	private String mText;
	private float mTextSize;
	private Paint mBodyPaint = new Paint();
	private Paint mTextPaint = new Paint();
	private Paint mTextDisabledPaint = new Paint();
	/**
	 * Reused by drawTextCentred on each call to hold the measured label bounds.
	 */
	private final Rect textBounds = new Rect();
	private boolean isEnable;
	private boolean isVisible;
	
	public ChannelButton(int channel, float x, float y, float width, float height, float delta, int color, int textColor, int textDisabledColor, String text, float textSize, boolean enable){
		this.mChannel = channel;
		this.X = x;
		this.Y = y;
		this.mWidth = width;
		this.mHeight = height;
		this.delta = delta;
		this.mText = text;
		this.isEnable = enable;
		this.isVisible = true;
		mTextSize = textSize;
		
		mTextPaint.setColor(textColor);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);
		
		mTextDisabledPaint.setColor(textDisabledColor);
		mTextDisabledPaint.setAntiAlias(true);
		mTextDisabledPaint.setTextSize(mTextSize);
		mTextDisabledPaint.setAntiAlias(true);
		
		mBodyPaint.setColor(color);
		mBodyPaint.setStrokeWidth(1.0f);
		mBodyPaint.setAntiAlias(true);
		mBodyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	public void draw(Canvas c){
		if(isVisible){
			// X and Y are the centre: width 80 and height 40 at (100, 50) give a rectangle from 60
			// to 140 across and 30 to 70 down.
			float halfWidth = mWidth / 2;
			float halfHeight = mHeight / 2;
		
			float left = X  - halfWidth;
			float right = X + halfWidth;
			float top = Y - halfHeight;
			float bottom = Y + halfHeight;
		
			RectF rec = new RectF(left, top, right, bottom);
		
			// Corners are rounded with a radius of 3 in both axes.
			c.drawRoundRect(rec, 3, 3, mBodyPaint);
			drawTextCentred(c, isEnable ? mTextPaint : mTextDisabledPaint, mText, X, Y);
		}
	}

	public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
	    // Text bounds are measured relative to the baseline origin, so subtracting their exact
	    // centre puts the glyph box centre on (cx, cy). For example, bounds with top -20 and
	    // bottom 0 have centre -10, so the baseline lands at cy + 10.
	    paint.getTextBounds(text, 0, text.length(), textBounds);
	    canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
	}


	/**
	 * @return the mChannel
	 */
	public int getChannel() {
		return mChannel;
	}

	/**
	 * @return the mHeight
	 */
	public float getHeight() {
		return mHeight;
	}

	public float getWidth() {
		return mWidth;
	}

	/**
	 * All four comparisons are strict, so a point exactly on the enlarged edge misses. With X 100,
	 * width 80 and delta 5, cx must lie strictly between 55 and 145.
	 */
	public boolean isCollision(float cx, float cy){
		if(isVisible)
			if((cx > X - delta - mWidth / 2) && (cx < X + delta + mWidth / 2) && (cy > Y - delta - mHeight / 2)&& (cy < Y + delta + mHeight / 2) )
				return true;
		return false;
	}

	/**
	 * @return the isEnable
	 */
	public boolean isEnable() {
		return isEnable;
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
	public void setDelta(float delta) {
		this.delta = delta;
	}

	/**
	 * @param isEnable the isEnable to set
	 */
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	
	public void setProperties(int channel, float x, float y, String text){
		mChannel = channel;
		X = x;
		Y = y;
		mText = text;
	}

	
	public void setText(String text){
		mText = text;
	}

	/**
	 * @param isVisible the isVisible to set
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void setX(float x){
		X = x;
	}

	public void setY(float y){
		Y = y;
	}
}
