/*
 * Draws a two-part time ruler for a track measured in frames and turns touches on it into listener
 * callbacks. The top strip maps the whole track to the view width and shows the visible window,
 * the selection, the cursor and the playback position. The area below it holds a time scale drawn
 * by a Ruler, with a bar over the selection that can be dragged. The host pushes state through
 * SetParameters and the setters. onDraw then recomputes the width, the scale range and the bar
 * bounds on every pass, and onTouchEvent relies on those bounds and on mWidth from the last draw.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.helper.Helper;

public class MainTimeRuler extends View {
    private Paint mZoomedSpacePaint;
    private Paint mPlaybackTrianglePaint;
    private Paint mPlaybackLinePaint;
    private Paint mSelectionMarkPaint;
    private Paint mBorderLinePaint;
    private Paint mCursorTrianglePaint;
    private Paint mCursorLinePaint;
    private boolean mShowSelection;
    private boolean mShowCursor;
    /**
     * Selection, cursor, offset and playback values are absolute frame indices into the track;
     * mOffset is the first frame of the visible window.
     */
    private int mSelectionStart;
    private int mSelectionEnd;
    private int mCursorPos;
    private int mOffset;
    private int mPlaybackPos;
    private RulerListener mListener;
    private GestureDetector mGestureDetector;
    /**
     * maxFrames is the track length in frames; mZoom is the fraction of it that is visible, so 1.0
     * shows the whole track and 0.25 shows a quarter of it.
     */
    private int maxFrames;
    private double mZoom;
    private int mSampleRate;
    private int mBorderLeft;
    private int mBorderTop;
    private int mBorderRight;
    private int mBorderBottom;

    /**
     * The top strip is mScrollHeight pixels tall, and the time scale starts mScrollHeight +
     * mRulerSpacing below the top border.
     */
    final int mScrollHeight = 10;
    final int mPlaybackHeight = 10;
    /**
     * Used both as the stroke width of the zoom line and as the length of each mark; marks start 2
     * px below the strip top, so they span 2..8 inside the 10 px strip.
     */
    final int mScrollContentHeight = 6;
    final int mRulerSpacing = 6;

    private Paint mMoveSelectButtonPaint;
    private Paint mMoveSelectButtonFocusedPaint;
    private Paint mVertlinePaint;
    private Paint mVertlineShadowPaint;
    private Paint mSelectionLinePaint;
    /**
     * if touch event position is in this range then user click to move selection
     */
    private int mMoveButtonDelta = 10;
    /**
     * Bar bounds are written by onDraw and read by isPosOnMoveButton, so hit testing always
     * reflects the last drawn frame.
     */
    private int mMoveButtonStartPos;
    private int mMoveButtonEndPos;
    private int mMoveButtonTop;
    private int mMoveButtonBottom;
    private boolean isMoveButtonFocused;
    private boolean isFocusEnable = true;
    private boolean isMoveButtonVisible;

    /**
     * The grip is 23 px wide, with a group of three 1 px lines starting every 5 px, which leaves a
     * 2 px gap between groups.
     */
    final int moveMarkerWidth = 23;
    final int moveMarkerStep = 5; // visble line is three, will use small padding here
    final int moveMarkerYBorder = 2; // paddings in pixels
    /**
     * Set only in onDraw and 0 before the first draw; framesToPixels and the rulerTouchEnd
     * fraction both divide by it.
     */
    private int mWidth;

    public interface RulerListener {
        void rulerTouchStart(float x);
        void rulerTouchMove(float x);
        void rulerTouchEnd(float x);
        void rulerFling(float velocity);
        void moveSelectionTouchStart(float x);
        void moveSelectionTouchMove(float x);
        void moveSelectionTouchEnd();
    }

    /**
     * Fixed at 1.0 in the constructor, so every stroke width and triangle size below is in raw
     * pixels.
     */
    private float mDensity;
    Context mContext;

    /**
     * Maps a frame count within the zoomed window to pixels: with mWidth 1000, maxFrames 48000 and
     * zoom 0.5, 24000 frames fill the width, so 12000 frames give 500 px.
     */
    private int framesToPixels(int frames){
        return (int)Math.round(((double)frames*mWidth) / (maxFrames*mZoom));
    }

    /**
     * Ignores zoom and maps the whole track onto the width, so with mWidth 1000 and maxFrames
     * 48000, frame 12000 lands at 250 px on the top strip.
     */
    private int framesToPixelsOnZoomline(int frames){
        return (int)Math.round(((double)frames*mWidth) / (maxFrames));
    }

    /**
     * mSampleRate starts at 1, so until SetParameters runs, seconds equal frames.
     */
    private double framesToSeconds(int frames){
        return (double)frames / (1.0 * mSampleRate);
    }

    public MainTimeRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The ruler must exist before onMeasure, which sizes the view from the ruler's label
        // height.
        timeRuler = new Ruler(this);
        timeRuler.SetFormat(Ruler.RulerFormat.TimeFormat);
        // Only the horizontal fling velocity is forwarded. Returning true makes the detector
        // report the up event as handled, which onTouchEvent uses to end the gesture as a fling.
        mGestureDetector = new GestureDetector(
                context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(
                            MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        if (mListener !=null)
                            mListener.rulerFling(vx);
                        return true;
                    }
                }
        );

        mOffset = 0;
        // The playback position starts at -1, before any position has been set.
        mPlaybackPos = -1;
        mSelectionStart = 0;
        mSelectionEnd = 0;

        mDensity = 1.0f;

        mZoom = 1.0;

        mBorderLeft = 0;
        mBorderTop = 0;
        mBorderRight = 0;
        mBorderBottom = 0;

        mSampleRate = 1;

        mZoomedSpacePaint = new Paint();
        mZoomedSpacePaint.setAntiAlias(true);
        mZoomedSpacePaint.setStrokeWidth(mScrollContentHeight);
        mZoomedSpacePaint.setAlpha(255);
        mZoomedSpacePaint.setColor(ContextCompat.getColor(mContext, R.color.timeruler_screen));

        mPlaybackTrianglePaint = new Paint();
        mPlaybackTrianglePaint.setAntiAlias(false);
        mPlaybackTrianglePaint.setColor(ContextCompat.getColor(mContext, R.color.playback_indicator));

        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(false);
        mPlaybackLinePaint.setStrokeWidth(3 * mDensity);
        mPlaybackLinePaint.setColor(ContextCompat.getColor(mContext, R.color.playback_indicator));

        mSelectionMarkPaint = new Paint();
        mSelectionMarkPaint.setAntiAlias(false);
        mSelectionMarkPaint.setStrokeWidth(3 * mDensity);
        mSelectionMarkPaint.setColor(ContextCompat.getColor(mContext, R.color.selection_onruler));

        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(false);
        mBorderLinePaint.setStrokeWidth(1 * mDensity);
        mBorderLinePaint.setColor(ContextCompat.getColor(mContext, R.color.selection_border));
        mBorderLinePaint.setStyle(Paint.Style.STROKE);

        mCursorTrianglePaint = new Paint();
        mCursorTrianglePaint.setAntiAlias(false);
        mCursorTrianglePaint.setColor(ContextCompat.getColor(mContext, R.color.cursor_indicator));

        mCursorLinePaint = new Paint();
        mCursorLinePaint.setAntiAlias(false);
        mCursorLinePaint.setStrokeWidth(2 * mDensity);
        mCursorLinePaint.setColor(ContextCompat.getColor(mContext, R.color.cursor_indicator));

        initMoveButtonPaints(context);
    }

    private void initMoveButtonPaints(Context context) {
        mMoveSelectButtonPaint = new Paint();
        mMoveSelectButtonPaint.setStyle(Paint.Style.FILL);
        mMoveSelectButtonPaint.setColor(ContextCompat.getColor(context, R.color.move_button));
        mMoveSelectButtonPaint.setStrokeWidth(1 * mDensity);
        mMoveSelectButtonFocusedPaint = new Paint();
        mMoveSelectButtonFocusedPaint.setStyle(Paint.Style.FILL);
        mMoveSelectButtonFocusedPaint.setColor(ContextCompat.getColor(context, R.color.move_button_focused));
        mMoveSelectButtonFocusedPaint.setStrokeWidth(1 * mDensity);
        mVertlinePaint = new Paint();
        mVertlinePaint.setStyle(Paint.Style.STROKE);
        mVertlinePaint.setColor(ContextCompat.getColor(context, R.color.move_button_vertline));
        mVertlinePaint.setStrokeWidth(1 * mDensity);
        mVertlineShadowPaint = new Paint();
        mVertlineShadowPaint.setStyle(Paint.Style.STROKE);
        mVertlineShadowPaint.setColor(ContextCompat.getColor(context, R.color.move_button_vertline_shadow));
        mVertlineShadowPaint.setStrokeWidth(1 * mDensity);
        mSelectionLinePaint = new Paint();
        mSelectionLinePaint.setAntiAlias(false);
        mSelectionLinePaint.setColor(ContextCompat.getColor(mContext, R.color.selection_onruler));
    }

    Ruler timeRuler;

    /**
     * The scale sits below the top strip and spacing. Its range covers the visible window in
     * seconds: offset 44100, rate 44100, maxFrames 441000 and zoom 0.1 give start 1.0 and end 1.0
     * + 1.0 = 2.0.
     */
    private void initTimeRuler(int measuredWidth, int measuredHeight) {
        timeRuler.SetBounds(mBorderLeft, mBorderTop+mScrollHeight+mRulerSpacing,
                measuredWidth-mBorderRight-1, measuredHeight-mBorderBottom-1);
        double start = framesToSeconds(mOffset);
        double end = framesToSeconds((int)Math.round(maxFrames*mZoom)) + start;
        Log.i("Ruler", "Start " + start + " End " + end);
        timeRuler.SetRange(start, end);
        timeRuler.Update();
    }

    /**
     * Values are only stored and no redraw is requested, so the caller must invalidate the view to
     * see them.
     */
    public void SetParameters(int start, int end, int cursor,
                              int offset, double zoom, int trackFrames, int sampleRate) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mCursorPos = cursor;
        mOffset = offset;
        mZoom = zoom;
        maxFrames = trackFrames;
        mSampleRate = sampleRate;
    }

    /**
     * The x test widens the bar by mMoveButtonDelta on each side. The y test spans from -10 to the
     * height + 10, so in practice any touch within the view's height counts. A hidden bar never
     * matches.
     */
    public boolean isPosOnMoveButton(float x, float y) {
        return (this.isMoveButtonVisible)
                && (x > this.mMoveButtonStartPos - this.mMoveButtonDelta)
                && (x < this.mMoveButtonEndPos + this.mMoveButtonDelta)
                && (y > 0 - this.mMoveButtonDelta)
                && (y < this.getMeasuredHeight() + this.mMoveButtonDelta);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Re-run on every draw so that the scale follows the latest offset, zoom and size.
        initTimeRuler(this.getMeasuredWidth(), this.getMeasuredHeight());
        this.timeRuler.getHeight("0,0");
        int measuredWidth = this.getMeasuredWidth();
        int left = 0;
        int right = measuredWidth;
        // left is 0, so mWidth is the width minus both side borders, for example 1080 - 10 - 10 =
        // 1060.
        mWidth = right - mBorderLeft - mBorderRight - left;

        // draw top scrollbar border
        canvas.drawRect(
                mBorderLeft,
                mBorderTop,
                mBorderLeft+mWidth,
                mBorderTop+mScrollHeight,
                mBorderLinePaint);

        int tmp_y = mBorderTop+2;
        // draw zoomline for the window visible area
        int tmp_x1 = framesToPixelsOnZoomline(mOffset);
        // The window end is the offset plus the visible frame count, truncated to int before
        // conversion.
        int tmp_x2 = framesToPixelsOnZoomline((int)(mOffset+maxFrames*mZoom));
        canvas.drawLine(
                tmp_x1 + mBorderLeft,
                mBorderTop+mScrollHeight/2,
                tmp_x2 + mBorderLeft,
                mBorderTop+mScrollHeight/2,
                mZoomedSpacePaint);
        // draw selection marks left and right
        if(mShowSelection) {
            tmp_x1 = framesToPixelsOnZoomline(mSelectionStart);
            canvas.drawLine(
                    tmp_x1 + mBorderLeft,
                    tmp_y,
                    tmp_x1 + mBorderLeft,
                    tmp_y + mScrollContentHeight,
                    mSelectionMarkPaint);

            tmp_x1 = framesToPixelsOnZoomline(mSelectionEnd);
            canvas.drawLine(
                    tmp_x1 + mBorderLeft,
                    tmp_y,
                    tmp_x1 + mBorderLeft,
                    tmp_y + mScrollContentHeight,
                    mSelectionMarkPaint);
        }

        if(mShowCursor) {
            // display cursor on the marks scrollbar
            tmp_x1 = framesToPixelsOnZoomline(mCursorPos);
            canvas.drawLine(
                    tmp_x1 + mBorderLeft,
                    tmp_y,
                    tmp_x1 + mBorderLeft,
                    tmp_y + mScrollContentHeight,
                    mCursorLinePaint);

            // triangle on the time ruler
            int ct = framesToPixels(mCursorPos - mOffset);
            // The cursor triangle is drawn only when the cursor falls inside the visible window,
            // measured from the left border.
            if(ct >= 0 && ct <= mWidth){
                Helper.drawMarkerTriangleBottom(canvas,
                        mBorderLeft+ct,
                        getMeasuredHeight()-mBorderBottom,
                        12f * mDensity,
                        11f * mDensity,
                        mCursorTrianglePaint);
            }
        }
        // draw playback position on the marks scrollbar
        tmp_x1 = framesToPixelsOnZoomline(mPlaybackPos);
        // Unlike the cursor, the playback mark on the strip has no enable flag and is drawn on
        // every pass.
        canvas.drawLine(
                tmp_x1 + mBorderLeft,
                tmp_y,
                tmp_x1 + mBorderLeft,
                tmp_y + mScrollContentHeight,
                mPlaybackLinePaint);

        // currently playing position on the time ruler (triangle)
        int ps = framesToPixels(mPlaybackPos - mOffset);
        if(ps >= 0 && ps <= mWidth){
            Helper.drawMarkerTriangleBottom(canvas,
                    mBorderLeft+ps,
                    getMeasuredHeight()-mBorderBottom,
                    10f * mDensity,
                    10f * mDensity,
                    mPlaybackTrianglePaint);
        }

        // draw scale bar
        timeRuler.Draw(canvas);

        // draw move button
        this.isMoveButtonVisible = false;
        // Visibility is reset before this block so that a hidden selection also disables hit
        // testing of the bar.
        if(mShowSelection) {
            int leftSelectionPos = framesToPixels(mSelectionStart - mOffset) + mBorderLeft;
            int rightSelectionPos = framesToPixels(mSelectionEnd - mOffset) + mBorderLeft;
            int absLeft = mBorderLeft;
            // absRight is the last pixel column of the ruler area, which is why the right-edge
            // checks use <= and the grip uses <.
            int absRight = mWidth + mBorderLeft - 1;
            // if selection is visibel on the screen
            if (((leftSelectionPos >= absLeft && leftSelectionPos <= absRight)
                    || (rightSelectionPos >= absLeft && rightSelectionPos <= absRight))
                    && !(mSelectionStart == 0 && mSelectionEnd == maxFrames-1)) {
                // The bar shows when either edge is on screen, unless the selection is exactly
                // 0..maxFrames-1. With start <= end, at most one edge can be off screen, so one
                // clamp is enough.
                this.isMoveButtonVisible = true;
                this.mMoveButtonStartPos = leftSelectionPos;
                this.mMoveButtonEndPos = rightSelectionPos;
                if (this.mMoveButtonStartPos < absLeft){
                    this.mMoveButtonStartPos = absLeft;
                }
                else if (this.mMoveButtonEndPos > absRight) {
                    this.mMoveButtonEndPos = absRight;
                }
                // The bar covers the scale area, from below the top strip to the bottom of the
                // view.
                this.mMoveButtonTop = mBorderTop + mScrollHeight;
                this.mMoveButtonBottom = getMeasuredHeight();
                // The focused colour applies while a drag that started on the bar is in progress.
                Paint paint = (isMoveButtonFocused && isFocusEnable) ? mMoveSelectButtonFocusedPaint : mMoveSelectButtonPaint;
                canvas.drawRect(this.mMoveButtonStartPos, this.mMoveButtonTop,
                        this.mMoveButtonEndPos, this.mMoveButtonBottom, paint);
                // Edge lines are drawn only for edges inside the view, so a clamped side shows no
                // line.
                if (leftSelectionPos >= absLeft) {
                    canvas.drawLine(
                            leftSelectionPos,
                            this.mMoveButtonTop,
                            leftSelectionPos,
                            this.mMoveButtonBottom,
                            mSelectionLinePaint);
                }
                if (rightSelectionPos <= absRight) {
                    canvas.drawLine(
                            rightSelectionPos,
                            this.mMoveButtonTop,
                            rightSelectionPos,
                            this.mMoveButtonBottom,
                            mSelectionLinePaint);
                }
                // The grip is drawn only when the unclamped selection is at least 23 px wide. It
                // sits in the bottom border band, inset 2 px at each end.
                if ((rightSelectionPos - leftSelectionPos) >= moveMarkerWidth){
                    int topLine = getMeasuredHeight() - mBorderBottom + moveMarkerYBorder;
                    int bottomLine = getMeasuredHeight() - moveMarkerYBorder;
                    // Centres the grip on the selection: with edges at 100 and 300, (400 - 23) / 2
                    // = 188, so the lines fall between 188 and 210.
                    int startPos = (rightSelectionPos + leftSelectionPos - moveMarkerWidth)/2;
                    for (int i = 0; i < moveMarkerWidth;i+=moveMarkerStep){
                        for (int j=0;j<3;j++) {
                            int pos = startPos + i + j;
                            // Lines outside the ruler columns are skipped, so a grip centred near
                            // a clamped edge is clipped rather than overflowing.
                            if ((pos < absLeft) || (pos >= absRight)) {
                                continue;
                            }
                            Paint currLinePaint = mVertlinePaint;
                            // The third line in each group of three uses the shadow colour.
                            if (j == 2) {
                                currLinePaint = mVertlineShadowPaint;
                            }
                            canvas.drawLine(pos, topLine, pos, bottomLine, currLinePaint);
                        }
                    }
                }
            }
            else {
                this.isMoveButtonVisible = false;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The desired height is the scale's label height for the sample text plus the borders,
        // strip and spacing.
        int s0 = timeRuler.getHeight("0,0");
        int desiredHeight = s0 +
                mBorderTop +
                mScrollHeight +
                mRulerSpacing +
                mBorderBottom;

        // Width has no intrinsic size; AT_MOST is capped at 100 px and UNSPECIFIED uses 100 px.
        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(100, widthSize);
        }
        else
            width = 100;

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        }
        else
            height = desiredHeight;

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Captured before any branch clears focus, because moveSelectionTouchEnd depends on
        // whether the gesture began on the bar.
        boolean wasMoveButtonFocused = this.isMoveButtonFocused;
        // A fling is reported on the up event and ends the gesture with rulerFling instead of
        // rulerTouchEnd; a drag that started on the bar still gets moveSelectionTouchEnd.
        boolean isDone = mGestureDetector.onTouchEvent(event);
        if(isDone) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setMoveButtonFocused(false);
                if (wasMoveButtonFocused && mListener != null)
                    mListener.moveSelectionTouchEnd();
            }
            return true;
        }
        // Actions are compared without masking, so a cancel or pointer event matches no case,
        // calls nothing and is still consumed.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Focus set here decides how the following move events are routed; a down
                // elsewhere clears it and starts a ruler drag.
                if (isPosOnMoveButton(event.getX(), event.getY())){
                    setMoveButtonFocused(true);
                    if (mListener != null)
                        mListener.moveSelectionTouchStart(event.getX());
                    break;

                }
                setMoveButtonFocused(false);
                if (mListener != null)
                    mListener.rulerTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:

                // Routing follows the focus chosen at down, even if the finger leaves the bar.
                if (this.isMoveButtonFocused) {
                    if (mListener != null)
                        mListener.moveSelectionTouchMove(event.getX());
                }
                else {
                    if (mListener != null)
                        mListener.rulerTouchMove(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                setMoveButtonFocused(false);
                // moveSelectionTouchEnd fires only if the drag started on the bar; rulerTouchEnd
                // fires on every up event.
                if (wasMoveButtonFocused && mListener != null){
                    mListener.moveSelectionTouchEnd();
                }
                // Unlike the other callbacks, which pass raw x, this passes a fraction of the
                // ruler width: x 510 with border 10 and mWidth 1000 gives 0.5.
                if (mListener != null)
                    mListener.rulerTouchEnd((float)(((double)(event.getX() -
                            mBorderLeft) / mWidth)));
                break;
        }
        // Every event is consumed so that the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Borders are stored only; they take effect on the next measure and draw, and onMeasure counts
     * the top and bottom ones.
     */
    public void	setBorders (int left, int top, int right, int bottom){
        mBorderLeft = left;
        mBorderTop = top;
        mBorderRight = right;
        mBorderBottom = bottom;
    }
    public void setCursorMarkerEnabled(boolean value){
        mShowCursor = value;
    }

    public void setCursorPos(int x){
        mCursorPos = x;
    }

    public void	setListener(RulerListener rulerListener){
        mListener = rulerListener;
    }

    /**
     * Redraws only when focus actually changes, so repeated calls during a gesture cost nothing.
     */
    public void setMoveButtonFocused (boolean isMoveButtonFocused) {
        if (this.isMoveButtonFocused != isMoveButtonFocused) {
            this.isMoveButtonFocused = isMoveButtonFocused;
            this.invalidate();
        }
    }

    /**
     * Stored only; the caller must invalidate for the new position to be drawn.
     */
    public void setPlayback(int playbackPos){
        mPlaybackPos = playbackPos;
    }

    /**
     * Controls the selection marks on the strip and whether the bar can appear; stored without a
     * redraw.
     */
    public void	setShowSelection(boolean value) {
        mShowSelection = value;
    }
}
