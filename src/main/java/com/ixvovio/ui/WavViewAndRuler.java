/*
 * Hosts a waveform view and a time ruler and keeps them on one shared viewport, described by a
 * zoom factor (the visible fraction of all screen frames) and an offset (the screen frame at the
 * left edge). Touch, fling, pinch and marker callbacks from both child views update the selection
 * start and end, the cursor, the zoom, the offset goal and the fling velocity. updateDisplay()
 * then eases the offset toward its goal or along a fling, pushes every value to both views and
 * invalidates them. WaveformView's draw callback (waveformDraw) calls updateDisplay again while
 * motion or playback continues, so each frame schedules the next one. State changes are reported
 * to one optional WavAndRulerListener.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.ixvovio.App;
import com.ixvovio.R;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;

public class WavViewAndRuler extends LinearLayout
  implements WaveformView.WaveformListener, MainTimeRuler.RulerListener
{
  /**
   * Fling speed is divided by this value in updateDisplay to get the per-update offset step.
   */
  public static final int FlingRate = 3;
  private final String TAG = "WaveViewAndRuler";
  private final int FlingSlowdown = 20;
  private final int OffsetMoveSlowdown = 5;
  private Handler mHandler;
  private WavAndRulerListener mWavAndRulerListener;
  private int mBorderLeft;
  private int mBorderRight;
  private int mBorderTop;
  private int mBorderBottom;
  private WaveformView mWaveformView;
  private MainTimeRuler mTimeRuler;
  private SoundFile mSoundFile;
  private int mMaxScreenFrame;
  private boolean mStartVisible;
  private boolean mEndVisible;
  private boolean mCursorVisible;
  private boolean mShowSelection;
  /**
   * Visible fraction of mMaxScreenFrame: 1.0 shows everything, and smaller values zoom in. zoom()
   * keeps it within [mMinZoom, 1.0].
   */
  private double mZoom;
  private double mMinZoom;
  private int mStartScreenPos;
  private int mEndScreenPos;
  /**
   * Screen frame shown at the left edge of the waveform. trapOffset keeps it in
   * 0..mMaxScreenFrame*(1-mZoom).
   */
  private int mOffset;
  /**
   * Target offset that updateDisplay moves mOffset toward, a fifth of the remaining distance per
   * call.
   */
  private int mOffsetGoal;
  /**
   * Offset speed in screen frames. It decays in updateDisplay and is zeroed on touch or when an
   * edge is reached.
   */
  private int mFlingVelocity;
  private boolean mTouchDragging;
  private boolean mScaleJustEnded;
  /**
   * Touch-down position in screen frames, measured from the left edge of the visible area rather
   * than from the file start.
   */
  private int mTouchStart;
  private int mTouchInitialStartPos;
  private int mTouchInitialEndPos;
  private int mTouchInitialOffset;
  private int mTouchInitialCursor;
  private long mWaveformTouchStartMsec;
  /**
   * Read-and-clear flag: isResetDraw returns it once, then it is false until resetDraw sets it
   * again.
   */
  private boolean mResetDraw;
  private long lastUpdateTime;
  private int mCursorScreenPos;
  private boolean mCursorMarkerEnabled;
  /**
   * Stays -1 until setScreenVariables measures the waveform; pixel/frame conversions depend on it.
   */
  private int mMaxPixelWidth = -1;
  /**
   * True while a drag moves the whole selection instead of panning the view.
   */
  boolean mMoveSelection = false;

  public WavViewAndRuler(Context context)
  {
    super(context);
    init();
  }

  public WavViewAndRuler(Context context, AttributeSet attrs, int defStyleAttr) {//defstyle from styles.xml
    super(context, attrs, defStyleAttr);
    init();
  }

  public WavViewAndRuler(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  /**
   * Leaves move-selection mode and removes focus from the ruler's move button; most touch paths
   * call this first.
   */
  private void clearTimeRulesFocus()
  {
    this.mTimeRuler.setMoveButtonFocused(false);
    this.mMoveSelection = false;
  }

  /**
   * Example: 22050 file frames at a 44100 Hz sample rate gives 0.5 s.
   */
  private double fileFramesToSeconds(int fileframes)
  {
    if (this.mSoundFile == null)
      return 0.0D;
    return 1.0 * fileframes / this.mSoundFile.getSampleRate();
  }

  /**
   * Converts a screen frame to a file frame through SoundFile's correction, then to whole
   * milliseconds, truncating.
   */
  private int frameToMillisec(int screenFrame)
  {
    if (this.mSoundFile == null)
      return 0;
    return (int)(1000.0 * fileFramesToSeconds(this.mSoundFile.screenFrameToFileFrameWithCorrection(screenFrame)));
  }

  private void init()
  {
    // Borders are still zero at this point; setBorders later pushes the real values. The ruler
    // gets 10 extra pixels at the top and the waveform 10 extra at the bottom.
    inflate(getContext(), R.layout.wavviewandruler, this);
    setFocusable(false);
    this.mWaveformView = ((WaveformView)findViewById(R.id.waveform));
    this.mWaveformView.setListener(this);
    this.mWaveformView.setBorders(this.mBorderLeft, 0, this.mBorderRight, 10 + this.mBorderBottom);
    this.mWaveformView.setStartMarkerVisible(true);
    this.mWaveformView.setEndMarkerVisible(true);
    this.mWaveformView.setCursorMarkerVisible(true);
    this.mStartVisible = true;
    this.mEndVisible = true;
    this.mCursorVisible = true;
    this.mTimeRuler = ((MainTimeRuler)findViewById(R.id.timeruler));
    this.mTimeRuler.setBorders(this.mBorderLeft, 10 + this.mBorderTop, this.mBorderRight, 20);
    this.mTimeRuler.setListener(this);
    // Created on the constructing thread; resetAfterOrientationChange posts deferred work to it.
    this.mHandler = new Handler();
    this.mResetDraw = true;
    this.lastUpdateTime = System.currentTimeMillis();
  }

  private void resetPositions()
  {
    // Collapses the selection to zero length at the centre of the visible area: offset plus half
    // the screen width in frames.
    setStartScreenPos(this.mOffset + pixelsToScreenFrames(this.mMaxPixelWidth / 2));
    setEndScreenPos(this.mStartScreenPos);
  }

  /**
   * This and the other private setters below notify the listener only when the value actually
   * changes. The *Pub variants write the field directly without notifying.
   */
  private void setCursorScreenPos(int pos)
  {
    if (this.mCursorScreenPos != pos)
    {
      this.mCursorScreenPos = pos;
      if (this.mWavAndRulerListener != null)
        this.mWavAndRulerListener.onCursorScreenPosChanged(pos);
    }
  }

  private void setOffset(int offset)
  {
    if (this.mOffset != offset)
    {
      this.mOffset = offset;
      if (this.mWavAndRulerListener != null)
        this.mWavAndRulerListener.onOffsetChanged(offset);
    }
  }

  private void setPlayFileFrameNoUpdate(int fileframe)
  {
    setPlayFileFramePub(fileframe);
  }

  private void setScreenVariables()
  {
    // Drawable width is the measured waveform width minus the side borders. mMinZoom is recomputed
    // because it depends on that width.
    this.mMaxPixelWidth = (this.mWaveformView.getMeasuredWidth() - this.mBorderLeft - this.mBorderRight);
    this.mMinZoom = getMinZoom();
    Log.i("WavView", "setScreenVariables: mMaxPixelWidth = " + this.mMaxPixelWidth);
  }

  private void setShowSelection(boolean showsel)
  {
    setShowSelectionPub(showsel);
    if (this.mWavAndRulerListener != null)
      this.mWavAndRulerListener.onShowSelectionChanged(showsel);
  }

  /**
   * Only changes marker visibility and the selection flag in both views; it neither redraws nor
   * notifies the listener.
   */
  private void setShowSelectionNoUpdate(boolean showsel)
  {
    if (showsel)
    {
      this.mWaveformView.setStartMarkerVisible(true);
      this.mWaveformView.setEndMarkerVisible(true);
    }
    else
    {
      this.mWaveformView.setStartMarkerVisible(false);
      this.mWaveformView.setEndMarkerVisible(false);
    }
    this.mShowSelection = showsel;
    this.mWaveformView.setShowSelection(this.mShowSelection);
    this.mTimeRuler.setShowSelection(this.mShowSelection);
  }

  private void setStartScreenPos(int pos)
  {
    if (this.mStartScreenPos != pos)
    {
      this.mStartScreenPos = pos;
      if (this.mWavAndRulerListener != null)
        this.mWavAndRulerListener.onStartScreenPosChanged(pos);
    }
  }

  private void setZoom(double zoom)
  {
    if (this.mZoom != zoom)
    {
      this.mZoom = zoom;
      if (this.mWavAndRulerListener != null)
        this.mWavAndRulerListener.onZoomChanged(zoom);
    }
  }

  private int trapOffset(int pos)
  {
    // Largest allowed offset keeps the right edge of the view at mMaxScreenFrame. Example: 1000
    // frames at zoom 0.25 allows offsets 0..750.
    int i = this.mMaxScreenFrame - (int)(this.mMaxScreenFrame * this.mZoom);
    if (pos < 0)
      return 0;
    if (pos > i)
      return i;
    return pos;
  }

  private int trapScreenFrame(int VerticalPixelPos)
  {
    if (VerticalPixelPos < 0)
      return 0;
    if (VerticalPixelPos > this.mMaxScreenFrame)
      return this.mMaxScreenFrame;
    return VerticalPixelPos;
  }

  private int trapScreenPixel(int VerticalPixelPos)
  {
    if (VerticalPixelPos < 0)
      return 0;
    if (VerticalPixelPos > -1 + this.mMaxPixelWidth)
      return -1 + this.mMaxPixelWidth;
    return VerticalPixelPos;
  }

  /**
   * Zooms about the centre of the view. Example: 1000 frames, zoom 0.5, offset 200 (view 200..700,
   * centre 450) and target 0.25 gives offset 200+0.25*1000/2 = 325, view 325..575, same centre.
   * The result is then clamped to the file.
   */
  private void zoom(double zoom)
  {
    double d = zoom;
    int i;
    if (d > 1.0)
      d = 1.0;
    if (d < this.mMinZoom)
      d = this.mMinZoom;

    // An unchanged zoom, including a request clamped back to the current value, returns early
    // without redrawing.
    if (d == this.mZoom)
      return;
    // Requires a sound file to be set; this dereferences mSoundFile without a check.
    i = this.mSoundFile.getMaxScreenFrame();
    int j = (int)(mOffset + (mZoom - d) * i / 2.0);
    double k = i * d;
    if (j + k > i)
      j = i - (int)k;
    if (j < 0)
      j = 0;
    this.mOffsetGoal = j;
    setOffset(this.mOffsetGoal);
    setZoom(d);
    updateDisplayWithDrawReset();
  }

  public boolean canFitSelection()
  {
    // True only when a selection is shown and it is not already the whole file. The short-circuit
    // means mSoundFile is read only when a selection exists.
    return (this.mShowSelection) && ((this.mStartScreenPos != 0) || (this.mEndScreenPos != this.mSoundFile.getMaxScreenFrame()));
  }

  //implements WaveformView.WaveformListener
  @Override
  public void channelActionUp(int channel)
  {
    if (this.mWavAndRulerListener != null)
    {
      this.mWavAndRulerListener.onChannelActionUp(channel);
    }
  }

  public void fitProject()
  {
    setZoom(1.0);
    this.mOffsetGoal = 0;
    setOffset(this.mOffsetGoal);
    updateDisplay();
  }

  /**
   * Zooms so the selection fills the width, starting at the selection's start frame. If that would
   * exceed the deepest zoom, it zooms to mMinZoom and centres the selection instead. Example: 1000
   * frames, mMinZoom 0.1, selection 100..120 gives 100 visible frames, margin (100-20)/2 = 40,
   * offset 60, view 60..160.
   */
  public void fitSelection() {
    double d;
    int i;
    if (canFitSelection())
    {
      d = 1.0 * (this.mEndScreenPos - this.mStartScreenPos) / this.mMaxScreenFrame;
      if (d < this.mMinZoom)
      {
        setZoom(this.mMinZoom);
        i = (int)((this.mMaxScreenFrame * this.mZoom - this.mEndScreenPos + this.mStartScreenPos) / 2.0);
        if (this.mStartScreenPos < i) //too close to left - set 0
          this.mOffsetGoal = 0;
        else
          this.mOffsetGoal = trapOffset(this.mStartScreenPos - i);
      }
      else
      {
        setZoom(d);
        this.mOffsetGoal = this.mStartScreenPos;
      }
        setOffset(this.mOffsetGoal);
        updateDisplay();
    }
  }

  public int framesToPixels(int frames)
  {
    if (this.mSoundFile == null)
      return 0;
    // Inverse of pixelsToScreenFrames: the visible frame span maps onto pixels
    // 0..mMaxPixelWidth-1, rounded. Negative or out-of-view frame counts give pixels outside that
    // range, which updateDisplay uses to hide markers.
    return (int)Math.round(1.0D * frames * (this.mMaxPixelWidth - 1) / (this.mSoundFile.getMaxScreenFrame() * this.mZoom));
  }

  public int getHalfDisplayFrames()
  {
    return pixelsToScreenFrames(this.mMaxPixelWidth / 2);
  }

  public int getMaxOffset()
  {
    return this.mMaxScreenFrame - (int)(this.mMaxScreenFrame * this.mZoom);
  }

  public int getMaxScreenFrame()
  {
    return this.mMaxScreenFrame;
  }

  public int getMaxScreenWidth()
  {
    return pixelsToScreenFrames(this.mMaxPixelWidth);
  }

  /**
   * Deepest zoom allowed. In draw mode 0 it is a fifth of the value used by other modes, so
   * zooming can go five times further.
   */
  public double getMinZoom()
  {
    if (this.mSoundFile == null)
      return 1.0;
    if (this.mSoundFile.getDrawMode() != 0)
      return 1.0 * this.mMaxPixelWidth / this.mSoundFile.getScreenFrames();
    return 0.2 * this.mMaxPixelWidth / this.mSoundFile.getScreenFrames();
  }

  public boolean hasSoundFile()
  {
    return this.mSoundFile != null;
  }

  @Override
  public boolean isResetDraw()
  {
    // Consumed by WaveformView: returns true once after each resetDraw and then clears the flag.
    boolean bool = this.mResetDraw;
    this.mResetDraw = false;
    return bool;
  }

  public boolean isZoomMax()
  {
    // Exact comparison; it holds after zoom() clamps to the minimum, because that clamp assigns
    // mMinZoom itself.
    return this.mZoom == getMinZoom();
  }

  public boolean isZoomMin()
  {
    return this.mZoom == 1.0;
  }

  @Override
  public void markerLongPress(int marker) {
    this.clearTimeRulesFocus();
    if (marker == WaveformView.START_MARKER) {
      if (this.mWavAndRulerListener != null) {
        this.mWavAndRulerListener.onStartMarkerLongPress();
      }
    }
    else if ((marker == WaveformView.END_MARKER) && (this.mWavAndRulerListener != null))
        this.mWavAndRulerListener.onEndMarkerLongPress();
  }

  @Override
  public void markerTouchEnd(int marker) {
    Log.i(TAG, "markerTouchEnd: ");
    this.clearTimeRulesFocus();
    this.mTouchDragging = false;
    if (marker == WaveformView.START_MARKER)
      setOffsetGoalStart();
    else if (marker == WaveformView.END_MARKER) {
      setOffsetGoalEnd();
    }
    else {
      setOffsetGoalCursor();
    }
  }

  @Override
  public void markerTouchMove(int marker, float x) {
    Log.i(TAG, "markerTouchMove: ");
    // Finger movement since markerTouchStart, in screen frames, at the current zoom.
    int delta = pixelsToScreenFrames(Math.round(x - this.mBorderLeft)) - this.mTouchStart;
    Log.i("WavView", "markerTouchMove: delta = " + (pixelsToScreenFrames(Math.round(x - this.mBorderLeft)) - this.mTouchStart));
    Log.i("WavView", "markerTouchMove: delta trap = " + delta);
    if (marker == WaveformView.START_MARKER)
    {
      // With App.holdSelRangeOnStartMove set, the end follows the start so the length stays fixed,
      // clamped to the file. Otherwise the end is pushed along only when the start passes it.
      int i = this.mTouchInitialEndPos - this.mTouchInitialStartPos;//old selection length
      setStartScreenPos(trapScreenFrame(this.mTouchInitialStartPos + delta));
      if (App.holdSelRangeOnStartMove) {//marker 1

        setEndScreenPos(trapScreenFrame(this.mStartScreenPos + i));//hold old selection range
      }
      else if (this.mStartScreenPos > this.mEndScreenPos) {
        this.setEndScreenPos(this.mStartScreenPos);//set end = start
      }
    }
    else if (marker == WaveformView.END_MARKER)
    {
      setEndScreenPos(trapScreenFrame(this.mTouchInitialEndPos + delta));
      // The end cannot cross the start: with the hold flag the end snaps back to the start,
      // otherwise the start is dragged down to meet the end.
      if (this.mEndScreenPos < this.mStartScreenPos) {
        if (App.holdSelRangeOnStartMove)
          setEndScreenPos(this.mStartScreenPos);
        else
          setStartScreenPos(this.mEndScreenPos);
      }
    }

    else {
      Log.i("WavView", "markerTouchMove: maxFrame = " + this.mMaxScreenFrame + " max = " + this.mSoundFile.getMaxScreenFrame());
      Log.i("WavView", "markerTouchMove: pos = " + (this.mTouchInitialCursor + delta));
      Log.i("WavView", "markerTouchMove: pos = " + trapScreenFrame(this.mTouchInitialCursor + delta));
      // Any marker other than start or end is treated as the cursor.
      setCursorScreenPos(trapScreenFrame(this.mTouchInitialCursor + delta));
    }
    updateDisplay();
  }

  @Override
  public void markerTouchStart(int marker, float x) {
    Log.i(TAG, "markerTouchStart: ");
    clearTimeRulesFocus();
    this.mTouchDragging = true;
    // Records the touch point and the initial marker positions; markerTouchMove applies later
    // deltas to these snapshots, not to the moving values.
    this.mTouchStart = pixelsToScreenFrames(Math.round(x - this.mBorderLeft));
    this.mTouchInitialStartPos = this.mStartScreenPos;
    this.mTouchInitialEndPos = this.mEndScreenPos;
    this.mTouchInitialCursor = this.mCursorScreenPos;
  }

  @Override
  public void moveSelectionTouchEnd()
  {
    Log.i(TAG, "moveSelectionTouchEnd: ");
    clearTimeRulesFocus();
    this.mTouchDragging = false;
    // Setting the goal to the current offset stops any pending eased scroll once the drag ends.
    this.mOffsetGoal = this.mOffset;
    updateDisplay();
  }

  @Override
  public void moveSelectionTouchMove(float x) {
    // Shares the waveform drag path; mMoveSelection, set in moveSelectionTouchStart, makes it move
    // the selection instead of panning.
    waveformTouchMove(x); }

  @Override
  public void moveSelectionTouchStart(float x) {
    Log.i(TAG, "moveSelectionTouchStart: ");
    this.mTouchStart = pixelsToScreenFrames(trapScreenPixel(Math.round(x - this.mBorderLeft)));
    this.mMoveSelection = true;
    this.mTouchInitialStartPos = this.mStartScreenPos;
    this.mTouchInitialEndPos = this.mEndScreenPos;
    this.mTouchDragging = true;
    this.mFlingVelocity = 0;
    updateDisplay();
  }

  public int pixelsToScreenFrames(int pixels)//timescreen
  {
    if ((mMaxPixelWidth == 0) || (this.mSoundFile == null))
      return 0;
    // Example: 1000 screen frames, zoom 0.5, width 501 px; 250 px gives 250*1000*0.5/500 = 250
    // frames. Returns 0 before the width is known or without a sound file.
    return (int)Math.round(1.0 * pixels * this.mSoundFile.getMaxScreenFrame() * this.mZoom / (this.mMaxPixelWidth - 1));
  }

  /**
   * Restores the viewport, selection, cursor and play position from the container, then defers
   * measuring and the first redraw.
   */
  public void resetAfterOrientationChange(BundleContainer container) {
    this.mSoundFile = container.getSoundFile();
    setSoundFile(this.mSoundFile);
    this.mMaxScreenFrame = this.mSoundFile.getMaxScreenFrame();
    this.mZoom = container.getZoom();
    this.mStartScreenPos = container.getStartScreenPos();
    this.mEndScreenPos = container.getEndScreenPos();
    this.mOffset = container.getOffset();
    this.mOffsetGoal = this.mOffset;
    setPlayFileFrameNoUpdate(container.getPlayFileFrame());
    this.mFlingVelocity = 0;
    setShowSelectionNoUpdate(container.isShowSelection());
    this.mStartVisible = true;
    this.mEndVisible = true;
    this.mCursorVisible = true;
    this.mCursorScreenPos = container.getCursorPos();
    // Posted through the handler so measuring runs after the current message, when the waveform's
    // measured width is read into mMaxPixelWidth.
    this.mHandler.postDelayed(new Runnable()
    {
      public void run()
      {
        WavViewAndRuler.this.setScreenVariables();
        WavViewAndRuler.this.updateDisplayWithDrawReset();
        if (WavViewAndRuler.this.mWavAndRulerListener != null)
          WavViewAndRuler.this.mWavAndRulerListener.onFirstDisplayUpdate();
      }
    }
    , 1L);
  }

  public void resetDraw()
  {
    this.mResetDraw = true;
  }

  public void resetShowSelectionPub(boolean showsel)
  {
    // Showing the selection again first collapses it to the centre of the view.
    if (showsel)
      resetPositions();
    setShowSelectionNoUpdate(showsel);
    updateDisplay();
  }

  @Override
  public void rulerFling(float velocity) {
    waveformFling(velocity);
  }

  @Override
  public void rulerTouchEnd(float position) {
    this.mTouchDragging = false;
    this.mOffsetGoal = this.mOffset;
    // A tap shorter than 200 ms, timed from waveformTouchStart (reached via rulerTouchStart),
    // recentres the view on the tapped point.
    if (System.currentTimeMillis() - this.mWaveformTouchStartMsec < 200L)
    {
      // The position is scaled by mMaxScreenFrame, and half the visible span is subtracted to
      // centre it. Example: 0.5 on 1000 frames at zoom 0.2 gives offset 500-100 = 400.
      this.mOffsetGoal = trapOffset((int)(position*mMaxScreenFrame - mMaxScreenFrame*mZoom/2.0));

      setOffset(this.mOffsetGoal);
      updateDisplay();
    }
  }

  @Override
  public void rulerTouchMove(float x) {
    waveformTouchMove(x);
  }

  @Override
  public void rulerTouchStart(float x) {
    waveformTouchStart(x);
  }

  public void selectAll()
  {
    setStartScreenPos(0);
    setEndScreenPos(this.mMaxScreenFrame);
    setShowSelection(true);
  }

  public void selectToEnd()
  {
    if (this.mShowSelection)
    {
      setEndScreenPos(this.mMaxScreenFrame);
      updateDisplay();
      return;
    }
    // With no selection shown, the new selection runs from the left edge of the view to the end of
    // the file.
    setStartScreenPos(this.mOffset);
    setEndScreenPos(this.mMaxScreenFrame);
    setShowSelection(true);
  }

  public void selectToStart()
  {
    if (this.mShowSelection)
    {
      setStartScreenPos(0);
      updateDisplay();
      return;

    }
    setStartScreenPos(0);
    // With no selection shown, the new selection runs from the file start to the right edge of the
    // view (offset plus visible frames).
    setEndScreenPos((int)(this.mOffset + this.mMaxScreenFrame * this.mZoom));
    setShowSelection(true);
  }

  public void setBorders(int borderLeft, int borderTop, int borderRight, int borderBottom)
  {
    this.mBorderLeft = borderLeft;
    this.mBorderTop = borderTop;
    this.mBorderRight = borderRight;
    this.mBorderBottom = borderBottom;
    this.mTimeRuler.setBorders(this.mBorderLeft, this.mBorderTop + 10, this.mBorderRight, 20);
    this.mWaveformView.setBorders(this.mBorderLeft, 0, this.mBorderRight, 10 + this.mBorderBottom);
  }

  public void setChannel(int channel)
  {
    // Requests a full redraw before switching the displayed channel.
    resetDraw();
    this.mWaveformView.setChannel(channel);
  }

  public void setChannelButtonsEnabled(boolean enable)
  {
    this.mWaveformView.setChannelButtonsEnabled(enable);
  }

  public void setCursorMarkerEnabled(boolean enable)
  {
    this.mCursorMarkerEnabled = enable;
    this.mWaveformView.setCursorMarkerEnabled(enable);
    this.mTimeRuler.setCursorMarkerEnabled(enable);
  }

  public void setCursorPosPub(int pos)
  {
    this.mCursorScreenPos = pos;
    updateDisplay();
  }

  public void setEndScreenPos(int pos)
  {
    if (this.mEndScreenPos != pos)
    {
      this.mEndScreenPos = pos;
      if (this.mWavAndRulerListener != null)
        this.mWavAndRulerListener.onEndScreenPosChanged(pos);
    }
  }

  public void setEndScreenPosPub(int pos)
  {
    this.mEndScreenPos = pos;
    updateDisplay();
  }

  public void setNarrowMode(boolean narrowmode)
  {
    if (narrowmode)
      this.mWaveformView.setTicks(false);
    this.mWaveformView.setNarrowMode(narrowmode);
  }

  public void setOffsetGoal(int offset)
  {
    setOffsetGoalNoUpdate(offset);
    updateDisplay();
  }

  public void setOffsetGoalCursor()
  {
    setOffsetGoal(this.mCursorScreenPos - pixelsToScreenFrames(this.mMaxPixelWidth / 2));
  }

  public void setOffsetGoalEnd()
  {
    setOffsetGoal(this.mEndScreenPos - pixelsToScreenFrames(this.mMaxPixelWidth / 2));
  }

  /**
   * Ignored while a finger drags the view, so eased scrolling cannot fight the touch. Goals are
   * clamped to the valid offset range.
   */
  public void setOffsetGoalNoUpdate(int offset) {
    if (this.mTouchDragging)
      return;
    this.mOffsetGoal = trapOffset(offset);
  }

  public void setOffsetGoalPub(int offset)
  {
    // Centres the view on the given screen frame by moving it left by half the visible width.
    setOffsetGoal(offset - pixelsToScreenFrames(this.mMaxPixelWidth / 2));
  }

  public void setOffsetGoalStart()
  {
    setOffsetGoal(this.mStartScreenPos - pixelsToScreenFrames(this.mMaxPixelWidth / 2));
  }

  /**
   * Jumps immediately: setting goal and offset to the same value means no easing step follows.
   */
  public void setOffsetPub(int offset)
  {
    this.mOffset = offset;
    this.mOffsetGoal = this.mOffset;
    updateDisplay();
  }

  public void setPlayControlListener(WavAndRulerListener listener)
  {
    this.mWavAndRulerListener = listener;
  }

  public void setPlayFileFramePub(int fileframe)
  {
    // Requires a sound file; the waveform takes a screen frame, while the ruler takes the file
    // frame directly.
    this.mWaveformView.setPlayScreenFrame(this.mSoundFile.fileFrameToScreenFrame(fileframe));
    this.mTimeRuler.setPlayback(fileframe);
  }

  public void setShowSelectionPub(boolean showsel)
  {
    setShowSelectionNoUpdate(showsel);
    updateDisplay();
  }

  public void setSoundFile(SoundFile soundFile)
  {
    this.mSoundFile = soundFile;
    this.mWaveformView.setSoundFile(soundFile);
    if (soundFile != null)
      this.mMaxScreenFrame = soundFile.getMaxScreenFrame();
  }

  public void setSoundViewParams(SoundViewParams bundle)
  {
    if (bundle != null)
    {
      // Requires setSoundFile beforehand, as mSoundFile is dereferenced. The offset is clamped
      // with the restored zoom only because mZoom is assigned first.
      this.mMaxScreenFrame = this.mSoundFile.getMaxScreenFrame();
      this.mZoom = bundle.getZoom();
      this.mStartScreenPos = bundle.getStartScreenPos();
      this.mEndScreenPos = bundle.getEndScreenPos();
      this.mOffset = trapOffset(bundle.getOffset());
      this.mOffsetGoal = this.mOffset;
      setPlayFileFrameNoUpdate(bundle.getPlayFileFrame());
      this.mFlingVelocity = 0;
      setShowSelectionNoUpdate(bundle.isShowSelection());
      updateDisplay();
    }
  }

  public void setStartScreenPosPub(int pos)
  {
    this.mStartScreenPos = pos;
    updateDisplay();
  }

  public void setZoomPub(double zoom)
  {
    zoom(zoom);
    updateDisplay();
  }

  public void updateDisplay() {
    synchronized (this) {
      // Logs the caller's stack trace on every call, which runs each animation frame.
      Log.d("WavViewAndRuler", Helper.buildStackTraceString(Thread.currentThread().getStackTrace()));
    // The first call after construction measures the width, since mMaxPixelWidth starts at -1.
    if (this.mMaxPixelWidth <= 0)
      setScreenVariables();
    if (this.mWavAndRulerListener != null)
      this.mWavAndRulerListener.onWavViewDisplayUpdate();
    // Milliseconds since the previous update, used to scale the fling decay to the frame rate.
    long lastUpd = System.currentTimeMillis() - this.lastUpdateTime;
    //interpolation offset
    if (!this.mTouchDragging)
      if (this.mFlingVelocity != 0)
      {
        int i = this.mFlingVelocity;
        // Decay per update: 20 frames per 50 ms elapsed. Example: 25 ms gives 10. The step j uses
        // the speed before decay, so 300 moves 100 frames and leaves 290.
        int delta = (int)(20L * lastUpd / 50L);//fling slowdown scaled by elapsed time
        int j = this.mFlingVelocity / 3;
        if (this.mFlingVelocity > delta)
          this.mFlingVelocity -= delta;
        else if (this.mFlingVelocity < -delta)
          this.mFlingVelocity += delta;
        else
          this.mFlingVelocity = 0;
        int k = this.mOffset + j;
        // Reaching either end of the file clamps the offset and stops the fling at once.
        if (k > this.mMaxScreenFrame - (int)(this.mMaxScreenFrame * this.mZoom))
        {
          k = this.mMaxScreenFrame - (int)(this.mMaxScreenFrame * this.mZoom);
          this.mFlingVelocity = 0;
        }
        if (k < 0)
        {
          k = 0;
          this.mFlingVelocity = 0;
        }
        this.mOffsetGoal = k;
        setOffset(k);
      }
      else
      {//interpolate offset to move waveview smoothly
        // Eases toward mOffsetGoal by a fifth of the gap, with a minimum of one frame. Example: a
        // gap of 23 steps 4, a gap of 3 steps 1, a gap of -23 steps -4.
        int delta = this.mOffsetGoal - this.mOffset;
        int i = 0;
        if (delta > OffsetMoveSlowdown)
          i = delta / OffsetMoveSlowdown;
        else if (delta > 0)
          i = 1;
        else if (delta < -OffsetMoveSlowdown)
          i = delta / OffsetMoveSlowdown;//on next loop it can be = 0
        else if (delta < 0)
          i = -1;
        setOffset(this.mOffset + i);//interpolate step
      }
    //update waveform
    this.mWaveformView.setParameters(this.mStartScreenPos, this.mEndScreenPos, this.mCursorScreenPos, this.mOffset, this.mZoom);
    if (this.mSoundFile != null) {
      // The ruler works in file frames, so each screen position is converted through SoundFile's
      // correction before being passed.
      this.mTimeRuler.SetParameters(
              this.mSoundFile.screenFrameToFileFrameWithCorrection(this.mStartScreenPos),
              this.mSoundFile.screenFrameToFileFrameWithCorrection(this.mEndScreenPos),
              this.mSoundFile.screenFrameToFileFrameWithCorrection(this.mCursorScreenPos),
              this.mSoundFile.screenFrameToFileFrameWithCorrection(this.mOffset),
              this.mZoom,
              this.mSoundFile.getFileFrames(),
              this.mSoundFile.getSampleRate());
    }
    //if pointer is not visible at screen
    int start = framesToPixels(this.mStartScreenPos - this.mOffset);
    int end = framesToPixels(this.mEndScreenPos - this.mOffset);
    if (this.mShowSelection) {
      // Markers outside 0..mMaxPixelWidth are hidden; the view setters are called only when
      // visibility actually changes.
      if ((start < 0) || (start > this.mMaxPixelWidth)) {//out of screen
        if (this.mStartVisible) {
          this.mStartVisible = false;
          this.mWaveformView.setStartMarkerVisible(false);
        }
      } else if (!this.mStartVisible) {
        this.mStartVisible = true;
        this.mWaveformView.setStartMarkerVisible(true);
      }
      if ((end < 0) || (end > this.mMaxPixelWidth)) {
        if (this.mEndVisible) {
          this.mEndVisible = false;
          this.mWaveformView.setEndMarkerVisible(false);
        }
      } else if (!this.mEndVisible) {
        this.mEndVisible =
          true;
        this.mWaveformView.setEndMarkerVisible(true);
      }
    }
    if (this.mSoundFile != null) {
      this.mWaveformView.setStartMarkerX(start + this.mBorderLeft, mSoundFile.screenFrameToTime(this.mStartScreenPos));
      this.mWaveformView.setEndMarkerX(end + this.mBorderLeft, mSoundFile.screenFrameToTime(this.mEndScreenPos));
    }
    int j = framesToPixels(this.mCursorScreenPos - this.mOffset);
    // Cursor visibility is managed only while the cursor marker is enabled, but its X position is
    // always updated.
    if(mCursorMarkerEnabled) {
      if ((j < 0) || (j > this.mMaxPixelWidth)) {//out of screen
        if (this.mCursorVisible) {
          this.mCursorVisible = false;
          this.mWaveformView.setCursorMarkerVisible(false);
        }
      } else if (!this.mCursorVisible) {
        this.mCursorVisible = true;
        this.mWaveformView.setCursorMarkerVisible(true);
      }
    }
    this.mWaveformView.setCursorMarkerX(j + this.mBorderLeft);
    // Invalidating triggers a redraw, whose waveformDraw callback may call updateDisplay again and
    // continue the animation.
    this.mWaveformView.invalidate();
    this.mTimeRuler.invalidate();
    this.lastUpdateTime = System.currentTimeMillis();
    }//sync
  }

  public void updateDisplayWithDrawReset()
  {
    resetDraw();
    updateDisplay();
  }

  public void updateMaxScreenFrames()
  {
    this.mMaxScreenFrame = this.mSoundFile.getMaxScreenFrame();
    this.mMinZoom = getMinZoom();
  }

  //waveformview
  @Override
  public void waveformDraw()
  {
    // Re-measures on every draw, then schedules another update only while easing toward the goal,
    // while playing or while flinging; otherwise the loop stops.
    setScreenVariables();
    if (this.mOffsetGoal != this.mOffset)
    {
      updateDisplay();
      return;
    }//recall draw when offset update
    if ((this.mWavAndRulerListener != null) && (this.mWavAndRulerListener.isPlaying()))
    {
      updateDisplay();
      return;
    }
    if (this.mFlingVelocity != 0)
    {
      updateDisplay();
      return;
    }
  }

  @Override
  public void waveformFling(float x)
  {
    Log.i(TAG, "waveformFling: ");
    // Flings are ignored while moving the selection, and at zoom 1.0 because the whole file is
    // already visible.
    if(mMoveSelection)
    {
      clearTimeRulesFocus();
      return;
    }
    clearTimeRulesFocus();
    if (this.mZoom == 1.0)
      return;
    this.mTouchDragging = false;
    this.mOffsetGoal = this.mOffset;
    // Sign is inverted so a leftward fling scrolls forward, and speed is scaled by sqrt(zoom).
    // Example: zoom 0.25 halves the speed.
    this.mFlingVelocity = (int)(-x * Math.sqrt(this.mZoom));
    updateDisplay();
  }

  @Override
  public void waveformTouchEnd() {
    Log.i(TAG, "waveformTouchEnd: ");
    this.mTouchDragging = false;
    this.mOffsetGoal = this.mOffset;
    clearTimeRulesFocus();

    // A touch shorter than 200 ms counts as a tap: a selection drag is undone and the listener
    // gets the file frame under the finger.
    if (System.currentTimeMillis() - this.mWaveformTouchStartMsec < 200L)//short touch
    {
      if (this.mMoveSelection)
      {
        this.setStartScreenPos(trapScreenFrame(this.mTouchInitialStartPos));
        this.setEndScreenPos(trapScreenFrame(this.mTouchInitialEndPos));
      }
      if (mWavAndRulerListener != null)
        mWavAndRulerListener.onShortTouch(mSoundFile.screenFrameToFileFrameWithCorrection(mTouchStart + mOffset));
    }
  }

  @Override
  public void waveformTouchMove(float x) {
    Log.i(TAG, "waveformTouchMove: ");
    if (this.mMoveSelection)
    {
      // After a pinch the touch anchor is re-based to the current finger position so the selection
      // does not jump.
      if (this.mScaleJustEnded)
      {
        this.mTouchStart = pixelsToScreenFrames(trapScreenPixel(Math.round(x - this.mBorderLeft)));
        this.mScaleJustEnded = false;
      }
      int delta = pixelsToScreenFrames(Math.round(x - this.mBorderLeft)) - this.mTouchStart;
      this.setStartScreenPos(trapScreenFrame(this.mTouchInitialStartPos + delta));
      this.setEndScreenPos(trapScreenFrame(this.mTouchInitialEndPos + delta));
      updateDisplay();
    } else //move display view
    {
      clearTimeRulesFocus();
      if (this.mScaleJustEnded)
      {
        this.mTouchInitialOffset = this.mOffset;
        this.mTouchStart = pixelsToScreenFrames(trapScreenPixel(Math.round(x - this.mBorderLeft)));
        this.mScaleJustEnded = false;
      }
      // Panning follows the finger: offset = initial offset + touch-down frame - current frame.
      // Example: dragging right by 50 frames lowers the offset by 50.
      int newOffset = trapOffset(this.mTouchInitialOffset + this.mTouchStart - pixelsToScreenFrames(trapScreenPixel(Math.round(x - this.mBorderLeft))));
      if (newOffset != this.mOffset)
      {
        this.mOffsetGoal = newOffset;
        setOffset(this.mOffsetGoal);
        updateDisplay();
      }
    }
  }

  @Override
  public void waveformTouchStart(float x)
  {
    Log.i(TAG, "waveformTouchStart: ");
    this.mTouchStart = pixelsToScreenFrames(trapScreenPixel(Math.round(x - this.mBorderLeft)));

    // Dragging moves the selection only at full zoom out, with a partial selection shown and a
    // touch strictly inside it. Otherwise the touch pans the view.
    if ((this.mZoom == 1.0) && (this.mShowSelection) && (this.mTouchStart > this.mStartScreenPos) && (this.mTouchStart < this.mEndScreenPos) && ((this.mStartScreenPos != 0) || (this.mEndScreenPos != this.mMaxScreenFrame)))
    {
      this.mMoveSelection = true;
      this.mTouchInitialStartPos = this.mStartScreenPos;
      this.mTouchInitialEndPos = this.mEndScreenPos;
      this.mTimeRuler.setMoveButtonFocused(true);
    }
    else
    {
      this.mMoveSelection = false;
      this.mTouchInitialOffset = this.mOffset;
      clearTimeRulesFocus();
    }
    this.mTouchDragging = true;
    this.mFlingVelocity = 0;
    this.mWaveformTouchStartMsec = System.currentTimeMillis();
  }

  @Override
  public void waveformZoom(double scale, float x, float y) {
    Log.i(TAG, "waveformZoom: ");
    int i = this.mSoundFile.getMaxScreenFrame();
    //logical offset of touch point from left edge of waveform
    int framesFromLeft = pixelsToScreenFrames(Math.round(x - this.mBorderLeft));
    //offset from lower edge of waveform
    int framesFromDown = pixelsToScreenFrames(Math.round(y));

    double d = i * this.mZoom;
    // New zoom is scale times the visible span minus the y position converted to frames, divided
    // by that span, then clamped to [mMinZoom, 1.0].
    d = scale * ((i * this.mZoom) - framesFromDown) / d;
    if (d > 1.0)
      d = 1.0;
    if (d < this.mMinZoom)
      d = this.mMinZoom;
    if (d == this.mZoom)
      return;
    setZoom(d);
    // Keeps the frame under the finger fixed. Example: 1000 frames, width 501, finger at 250 px;
    // at zoom 0.5 that frame is offset+250, and at zoom 0.25 the new offset is offset+125, so
    // offset+125+125 is still under the finger.
    int j = this.mOffset + framesFromLeft - pixelsToScreenFrames(Math.round(x - this.mBorderLeft));
    double k = this.mZoom * i;
    if (j + k > i)
      j = i - (int)k;
    if (j < 0)
      j = 0;
    this.mOffsetGoal = j;
    setOffset(this.mOffsetGoal);
    updateDisplayWithDrawReset();
  }

  @Override
  public void waveformZoomEnd() {
    // Tells the next drag move to re-anchor its start point, since pinching changed the scale of
    // the pixel/frame mapping.
    this.mScaleJustEnded = true;
  }

  public void zoomIn() {
    // Halves or doubles the visible span about the centre; zoom() clamps the result to [mMinZoom,
    // 1.0].
    zoom(this.mZoom / 2.0D);
  }

  public void zoomOut()
  {
    zoom(this.mZoom * 2.0D);
  }



  /**
   * Receives state changes from WavViewAndRuler. The position setters fire their callbacks only
   * when a value actually changes.
   */
  public static abstract interface WavAndRulerListener
  {
    public abstract void onChannelActionUp(int channel);

    public abstract void onCursorScreenPosChanged(int pos);

    public abstract void onEndMarkerLongPress();

    public abstract void onEndScreenPosChanged(int pos);

    public abstract void onFirstDisplayUpdate();

    public abstract void onOffsetChanged(int offset);

    /**
     * Receives the file frame under a tap shorter than 200 ms.
     */
    public abstract void onShortTouch(int frames);

    public abstract void onShowSelectionChanged(boolean selectionshow);

    public abstract void onStartMarkerLongPress();

    public abstract void onStartScreenPosChanged(int pos);

    public abstract void onWavViewDisplayUpdate();

    public abstract void onZoomChanged(double zoom);


    /**
     * Polled by waveformDraw; while true, every draw triggers another display update so the play
     * position keeps moving.
     */
    public abstract boolean isPlaying();
  }
}
