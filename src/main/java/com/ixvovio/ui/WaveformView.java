/*
 * Shows an audio waveform with selection and cursor markers and turns touch input into callbacks
 * on a WaveformListener. Drawing goes through onDraw: RenderWave paints the wave, then optional
 * channel buttons, the start and end markers, the cursor, and finally waveformDraw is called.
 * Touch events go first to a ScaleGestureDetector for pinch zoom, then to a GestureDetector for
 * fling and long press, and the rest is a down/move/up state machine keyed by which marker was
 * hit. The host keeps the view in sync by calling setParameters, setSoundFile and the marker
 * setters, usually from inside those callbacks.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;
import java.util.ArrayList;

/**
 * WaveformView is an Android view that displays a visual representation
 * of an audio waveform together with selection and cursor markers.
 *
 * Touch, fling and scale gestures are reported through the
 * WaveformListener interface.  The class that embeds this view should
 * add itself as a listener and make the needed updates when the user
 * interacts.
 */
public class WaveformView extends View {

  private final String TAG = "Waveform";
  //Host activity
  private Context context;

  /**
   * Hit-test results from getSender; the same values are passed to the listener as the sender
   * argument of the marker callbacks.
   */
  public static final int NOT_MARKER = 0;
  public static final int START_MARKER = 1;
  public static final int END_MARKER = 2;
  public static final int CURSOR_MARKER = 3;

  /**
   * Border sizes forwarded to RenderWave by setBorders; the top and bottom ones also place the
   * channel buttons and centre the cursor marker vertically.
   */
  private int mTopBorder;
  private int mBottomBorder;
  private int mLeftBorder;
  private int mRightBorder;

  //Sound data
  SoundFile mSoundFile;
  //Render elements
  RenderWave mRenderWave;

  //Display elements
  private Marker mStartMarker;
  private Marker mEndMarker;
  private RectMarker mCursorMarker;
  private GestureDetector mGestureDetector;
  private ScaleGestureDetector mScaleGestureDetector;
  private WaveformListener mListener;
  //Channel buttons
  private boolean mChannelButtonsEnabled;
  /**
   * Rebuilt only when the channel count to draw changes; otherwise the existing buttons are moved
   * and relabelled in place.
   */
  private ArrayList<ChannelButton> mChannelButtons = new ArrayList<ChannelButton>(2);
  int chButtonBackColor;
  int chButtonTextColor;
  int chButtonTextDisabledColor;
  float chButtonWidth;
  float chButtonHeight;
  float textSize;
  /**
   * Labels used when exactly one or two channels are drawn; indexed by channel number.
   */
  private static final String[] channal2Names = {"L", "R"};
  //Display state
  private int mOffset;
  private int mStartScreenFrame; //SelectionStart
  private int mEndScreenFrame; //SelectionEnd
  private int mCursorScreenFrame;
  private double mZoom; //ZoomLevel

  private float mDensity;

  /**
   * A negative value means every channel of the sound file is shown; any other value is the single
   * channel selected through setChannel.
   */
  private int mChannel = -1;

  private float mInitialScaleSpan;//开始缩放是两指之间的距离
  private boolean mScaleInProgress;//是否为缩放手势
  private double mInitalZoom;//开始的zoom
  private boolean mIsNarrow;//是否是窄模式
  private float mDeltaCursor;//当前触点与CursorMarker中心的偏移量
  private float mDeltaStart;
  private float mDeltaEnd;
  private boolean mShowCursor;//是否显示光标
  private boolean mShowSelection;//是否显示区域选择

  //记录上一次绘制的按钮有几个channels
  private int curChannels;

  /**
   * mDensity must be read before initMarkers, because the markers are sized with it; mIsNarrow is
   * still false here, so sprite markers are built first.
   */
  public WaveformView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFocusable(false);
    this.context = context;
    mRenderWave = new RenderWave(context);
    mDensity = context.getResources().getDisplayMetrics().density;
    initMarkers();
    //初始化手势检测
    mGestureDetector = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {
              //滑动操作
              @Override
              public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A fling that starts or ends on a marker is refused, so a quick marker drag is
                // not turned into a waveform scroll.
                int sender = getSender(e2);
                if (sender != NOT_MARKER) return false;
                if (mListener != null) {
                  mListener.waveformFling(vx);
                }
                return true;
              }
              
              //长按操作
              @Override
              public void onLongPress(MotionEvent e) {
                int sender = getSender(e);
                if (sender == NOT_MARKER || mListener == null) return;
                mListener.markerLongPress(sender);
              }
            });
    // Zoom is reported in steps: a step is only sent once the horizontal finger span has changed
    // by more than 40 px since the last step, then the baseline span and zoom are moved forward.
    // Example: span starts at 200, grows to 250, delta is 50, waveformZoom runs and 250 becomes
    // the new baseline.
    mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        float spanX = detector.getFocusX();
        float newSpan = detector.getCurrentSpanX();
        float delta = newSpan - mInitialScaleSpan;
        if (Math.abs(delta) > 40) {
          mListener.waveformZoom(mInitalZoom, spanX, delta);
          // Rebases on mZoom, which holds the value the listener last pushed through
          // setParameters, so the next delta is measured from the updated zoom.
          mInitalZoom = mZoom;
          mInitialScaleSpan = newSpan;
        }
        return true;
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Sets mScaleInProgress, which makes onTouchEvent skip its down/move/up handling until
        // onScaleEnd clears it.
        mInitialScaleSpan = Math.abs(detector.getCurrentSpanX());
        mInitalZoom = mZoom;
        mScaleInProgress = true;
        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        mScaleInProgress = false;
        mListener.waveformZoomEnd();

      }
    });

    mSoundFile = null;
    mOffset = 0;
    mStartScreenFrame = 0;
    mEndScreenFrame = 0;
    mCursorScreenFrame = 0;
    mZoom = 1.0;

    initChannelButtons();
  }

  //绘制声道按钮
  private void drawChannelButtons(Canvas canvas) {
    // The local curChannels is the count wanted this frame, while this.curChannels is the count
    // the cached buttons were built for; comparing them decides whether the buttons are rebuilt.
    int curChannels, i;
    float buttonY, channelSeparation, parentChannelHeight;
    String s;

    //保证单声道音频不绘制Buttons
    if (mSoundFile.getChannels() == 1 && mChannel < 0) return;
    //获得当前声道数量
    if (mChannel > 0) curChannels = mChannel;
    else curChannels = mSoundFile.getChannels();
    //得到view的宽度、高度、按钮的x坐标
    int viewWidth = getMeasuredWidth();
    // Only the area between the top and bottom borders is split into channel rows.
    int viewHeight = getMeasuredHeight() - mTopBorder - mBottomBorder;
    // Buttons are placed at the right edge, with chButtonWidth / 2 used as the offset of buttonX
    // from the view width.
    float buttonX = viewWidth - chButtonWidth / 2;
    //声道间距
    channelSeparation = mRenderWave.getChannel_separation();

    //声道数变化时重新创建按钮
    boolean recreateButtons = false;
    if (this.curChannels != curChannels) {
      this.curChannels = curChannels;
      mChannelButtons.clear();
      recreateButtons = true;
    }
    if (this.curChannels != 1) {
      // Each channel row gets an equal share of the height after removing the gaps between rows.
      // Example: 300 px, two channels, 10 px separation gives (300 - 10) / 2 = 145 px per row.
      parentChannelHeight = (float) ((viewHeight - (this.curChannels - 1) * channelSeparation) / (this.curChannels * 1.0));
    } else {
      parentChannelHeight = viewHeight;
    }


    for (i = 0; i < this.curChannels; i++) {
      //确定展示的字符串
      if (mChannel < 0) {
        // Many channels are labelled by number from 1, while one or two channels use the L/R
        // names.
        if (this.curChannels > 2) s = Integer.toString(i + 1);
        else s = channal2Names[i];
      } else {
        if (this.curChannels > 2) s = Integer.toString(mChannel);
        else s = channal2Names[mChannel];
      }
      //计算y坐标
      if (curChannels == 1) {
        buttonY = mTopBorder + parentChannelHeight * 3 / 8;
      } else {
        // Each button sits 3/8 of the way down its own row. Example with 145 px rows and 10 px
        // separation: channel 1 is at mTopBorder + 155 + 54.375.
        buttonY = mTopBorder + ((parentChannelHeight + channelSeparation) * i) + parentChannelHeight * 3 / 8;
      }
      ChannelButton cb = null;
      if (recreateButtons) {
        cb = new ChannelButton(i, buttonX, buttonY, chButtonWidth,
                chButtonHeight, 10 * mDensity, chButtonBackColor,
                chButtonTextColor, chButtonTextDisabledColor, s, textSize, curChannels != 1);
        mChannelButtons.add(cb);
      } else {
        cb = mChannelButtons.get(i);
        cb.setProperties(i, buttonX, buttonY, s);
      }
      // The enabled state is read from the sound file on every draw, so toggling a channel in
      // SoundFile shows up on the next redraw.
      cb.setEnable(mSoundFile.isChannelEnabled(i));
      cb.draw(canvas);
    }
  }

  /**
   * Markers are tested in a fixed order, start, end, then cursor, so where they overlap the start
   * marker wins and the cursor marker loses.
   */
  private int getSender(MotionEvent event) {
    if (mStartMarker.isCollision(event.getX(), event.getY()))
      return START_MARKER;
    if (mEndMarker.isCollision(event.getX(), event.getY()))
      return END_MARKER;
    if (mCursorMarker.isCollision(event.getX(), event.getY()))
      return CURSOR_MARKER;
    return NOT_MARKER;
  }

  //初始化声道按钮参数
  private void initChannelButtons() {
    // One size of 40 is shared by the button width, height and label text size.
    chButtonWidth = chButtonHeight = textSize = 40;
    chButtonBackColor = ContextCompat.getColor(context, R.color.sysGray);
    chButtonTextColor = ContextCompat.getColor(context, R.color.sysWhite);
    chButtonTextDisabledColor = ContextCompat.getColor(context, R.color.sysBlack);
  }

  //初始化标记
  private void initMarkers() {
    // Normal mode uses bitmap sprite markers for the selection edges; narrow mode uses small
    // rectangle markers whose arrows point down for the start and up for the end, with a delta of
    // 10.
    if (mIsNarrow == false) {
      mStartMarker = new SpriteMarker(
              BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_left_normal),
              BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_left_focused),
              mDensity,
              ContextCompat.getColor(context, R.color.WaveTimeCode));
      mEndMarker = new SpriteMarker(
              BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_right_normal),
              BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_right_focused),
              mDensity,
              ContextCompat.getColor(context, R.color.WaveTimeCode));
    } else {
      mStartMarker = new RectMarker(20, 40, 14, mDensity,
              ContextCompat.getColor(context, R.color.frequency_cursor2_focused),
              ContextCompat.getColor(context, R.color.frequency_cursor2_circle),
              RectMarker.MarkerArrow.Bottom);
      mStartMarker.setDelta(10L);
      mEndMarker = new RectMarker(20, 40, 14, mDensity,
              ContextCompat.getColor(context, R.color.frequency_cursor2_focused),
              ContextCompat.getColor(context, R.color.frequency_cursor2_circle),
              RectMarker.MarkerArrow.Top);
      mEndMarker.setDelta(10L);
    }
    // The cursor marker is built the same way in both modes, yet it is still recreated every time
    // initMarkers runs.
    mCursorMarker = new RectMarker(20, 40, 14, mDensity,
            ContextCompat.getColor(context, R.color.frequency_cursor_focused),
            ContextCompat.getColor(context, R.color.frequency_cursor_circle),
            RectMarker.MarkerArrow.Both);
  }

  private void unfocusAllMarkers() {
    mStartMarker.setFocused(false);
    mEndMarker.setFocused(false);
    mCursorMarker.setFocused(false);
  }

  public int getEndMarkerHeight() {
    return mEndMarker.getHeight();
  }

  public int getEndMarkerWidth() {
    return mEndMarker.getWidth();
  }

  /**
   * Returns 0 when no sound file is set, so callers can clamp positions before loading.
   */
  public int getMaxFrame() {
    if (mSoundFile == null) return 0;
    return mSoundFile.getScreenFrames();
  }

  public int getStartMarkerHeight() {
    return mStartMarker.getHeight();
  }

  public int getStartMarkerWidth() {
    return mStartMarker.getWidth();
  }

  public boolean hasSoundFile() {
    return mSoundFile != null;
  }

  public boolean isEndMarkerVisible() {
    return mEndMarker.isVisible();
  }

  public boolean isStartMarkerVisible() {
    return mStartMarker.isVisible();
  }

  //绘制view
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // With no sound file nothing is drawn, which also keeps drawChannelButtons from reading a null
    // file.
    if (mSoundFile == null) return;
    int measuredWidth = getMeasuredWidth();
    int measuredHeight = getMeasuredHeight();
    // Without a listener every frame is a full reset draw.
    boolean reset = true;
    try {
      if (mListener != null)
        reset = mListener.isResetDraw();
      mRenderWave.Draw(canvas, measuredWidth, measuredHeight, reset);
    } catch (IOException e) {
      e.printStackTrace();
    }
    //绘制声道按钮
    if (mChannelButtonsEnabled)
      drawChannelButtons(canvas);
    //绘制markers
    if (mShowSelection) {
      // Marker Y positions are worked out again on every draw from the measured height. Example in
      // normal mode with density 2 and a 30 px start marker: padding 8 px, so the start marker
      // centre is at 8 + 15 = 23.
      if (mIsNarrow == false) {
        int edgePadding = (int) (4.0f * mDensity);
        setStartMarkerY(edgePadding + getStartMarkerHeight() / 2);
        setEndMarkerY(measuredHeight - getEndMarkerHeight() / 2 - edgePadding);
      } else {
        setStartMarkerY(getStartMarkerHeight() / 2);
        setEndMarkerY(measuredHeight - getEndMarkerHeight() / 2);
      }

      if (mStartMarker.isVisible())
        mStartMarker.draw(canvas);
      if (mEndMarker.isVisible())
        mEndMarker.draw(canvas);
    }
    if (mShowCursor && mCursorMarker.isVisible()) {
      // Centres the cursor between the borders. Example: height 200, top 20, bottom 40 gives (200
      // + 20 - 40) / 2 = 90, the middle of the 20..160 band.
      setCursorMarkerY((measuredHeight + mTopBorder - mBottomBorder) / 2);
      mCursorMarker.draw(canvas);
    }
    // Called last, after all painting, so the host can react to a completed frame.
    if (mListener != null) {
      mListener.waveformDraw();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Without an exact size the view is 100 px, or less when AT_MOST allows less: AT_MOST 60 gives
    // 60, AT_MOST 500 gives 100, UNSPECIFIED gives 100.
    int measuredWidth = 100;
    int measuredHeight = 100;

    if (widthMode == MeasureSpec.EXACTLY) {
      measuredWidth = widthSize;
    } else if (widthMode == MeasureSpec.AT_MOST) {
      measuredWidth = Math.min(100, widthSize);
    }
    if (heightMode == MeasureSpec.EXACTLY) {
      measuredHeight = heightSize;
    } else if (heightMode == MeasureSpec.AT_MOST) {
      measuredHeight = Math.min(100, heightSize);
    }
    setMeasuredDimension(measuredWidth, measuredHeight);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The scale detector sees every event first so it can follow pointer counts even when the
    // gesture detector consumes the event.
    mScaleGestureDetector.onTouchEvent(event);
    // When the gesture detector reports the event as handled, for example a fling away from the
    // markers, all markers lose focus and the event goes no further.
    if (mGestureDetector.onTouchEvent(event)) {
      unfocusAllMarkers();
      return true;
    }
    if (mScaleInProgress) return true;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        Log.i("wave", "down x = " + event.getX());
        int sender = getSender(event);
        // Focus is cleared before the hit marker is focused, so at most one marker drags at a
        // time.
        unfocusAllMarkers();
        switch (sender) {
          case NOT_MARKER:
            mListener.waveformTouchStart(event.getX());
            break;
          case START_MARKER:
            mStartMarker.setFocused(true);
            mListener.markerTouchStart(sender, mStartMarker.getX());
            // Stores the offset between the marker centre and the finger so the marker does not
            // jump to the touch point. Example: marker at 100, touch at 106, delta -6; a later
            // move to 150 reports 144.
            mDeltaStart = mStartMarker.getX() - event.getX();
            break;
          case END_MARKER:
            mEndMarker.setFocused(true);
            mListener.markerTouchStart(sender, mEndMarker.getX());
            mDeltaEnd = mEndMarker.getX() - event.getX();
            break;
          case CURSOR_MARKER:
            mCursorMarker.setFocused(true);
            mListener.markerTouchStart(sender, mCursorMarker.getX());
            mDeltaCursor = mCursorMarker.getX() - event.getX();
            Log.i(TAG, "onTouchEvent: delta = " + mDeltaCursor + " mCursorMarker.getX() = " + mCursorMarker.getX());
            break;
        }
        break;


      case MotionEvent.ACTION_MOVE:
        Log.i("wave", "move x = " + event.getX());
        // The marker focused on ACTION_DOWN decides what a move means; with none focused, the move
        // scrolls the waveform.
        if (mStartMarker.getFocused()) {
          mListener.markerTouchMove(START_MARKER, event.getX() + mDeltaStart);
        } else if (mEndMarker.getFocused()) {
          mListener.markerTouchMove(END_MARKER, event.getX() + mDeltaEnd);
        } else if (mCursorMarker.getFocused()) {
          Log.i(TAG, "onTouchEvent: getX = " + event.getX() + " delta = " + mDeltaCursor);
          mListener.markerTouchMove(CURSOR_MARKER, event.getX() + mDeltaCursor);
        } else {
          mListener.waveformTouchMove(event.getX());
        }
        break;
      case MotionEvent.ACTION_UP:
        // The sender is tested again at the lift point, not where the touch began, so
        // markerTouchEnd fires whenever the finger lifts over a marker.
        sender = getSender(event);
        unfocusAllMarkers();
        boolean b = false;
        if (sender == NOT_MARKER) {
          // Channel buttons are only checked when the lift is not over a marker; a button hit
          // replaces waveformTouchEnd with channelActionUp.
          if (mChannelButtonsEnabled) {
            for (ChannelButton button : mChannelButtons) {
              if (button.isCollision(event.getX(), event.getY())) {
                mListener.channelActionUp(button.getChannel());
                b = true;
                break;
              }
            }
          }
        } else {
          mListener.markerTouchEnd(sender);
          b = true;
        }
        if (!b) {
          mListener.waveformTouchEnd();
        }
        break;
    }
    return true;
  }

  public void setBorder(boolean b) {
    mRenderWave.setHasBorder(b);
  }

  /**
   * Borders are kept both here and in RenderWave; the local copies are used for button rows and
   * cursor centring.
   */
  public void setBorders(int startBorder, int topBorder, int endBorder, int bottomBorder) {
    mRenderWave.setBorders(startBorder, topBorder, endBorder, bottomBorder);
    mTopBorder = topBorder;
    mBottomBorder = bottomBorder;
    mLeftBorder = startBorder;
    mRightBorder = endBorder;
  }

  /**
   * Also changes which button labels drawChannelButtons shows and how many it draws.
   */
  public void setChannel(int channel) {
    mChannel = channel;
    mRenderWave.setChannel(channel);
  }

  public void setChannelButtonsEnabled(boolean b) {
    mChannelButtonsEnabled = b;
  }

  public void setCursorDelta(int cursorDelta) {
    mCursorMarker.setDelta(cursorDelta);
  }

  public void setCursorMarkerEnabled(boolean b) {
    mShowCursor = b;
    mRenderWave.setCursorMarkerEnabled(b);
  }

  public void setCursorMarkerVisible(boolean b) {
    Log.i(TAG, "setCursorMarkerVisible: state = " + b);
    mCursorMarker.setVisible(b);
  }

  public void setCursorMarkerX(int x) {
    mCursorMarker.setX(x);
  }

  public void setCursorMarkerY(int y) {
    mCursorMarker.setY(y);
  }

  public void setEndMarkerVisible(boolean b) {
    mEndMarker.setVisible(b);
  }

  public void setEndMarkerX(int x, long timeMs) {
    mEndMarker.setX(x, timeMs);
  }

  public void setEndMarkerY(int y) {
    mEndMarker.setY(y);
  }

  public void setListener(WaveformListener waveformListener) {
    mListener = waveformListener;
  }

  public void setLogscale(boolean b) {
    mRenderWave.setLogscale(b);
  }

  /**
   * Markers are rebuilt because initMarkers picks sprite or rectangle markers from mIsNarrow, so
   * the flag has to be set before the call. Position, time and visibility are saved from the old
   * objects and restored onto the new ones. Focus is not carried over, and Y positions are set
   * again on the next onDraw.
   */
  public void setNarrowMode(boolean b) {
    if (mIsNarrow == b) return;
    boolean startVisible, endVisible, cursorVisible;
    long startPos, startNbMs;
    long endPos, endNbMs;
    long cursorPos;
    startVisible = mStartMarker.isVisible();
    endVisible = mEndMarker.isVisible();
    cursorVisible = mCursorMarker.isVisible();
    startPos = mStartMarker.getX();
    startNbMs = mStartMarker.getNbMs();
    endPos = mEndMarker.getX();
    endNbMs = mEndMarker.getNbMs();
    cursorPos = mCursorMarker.getX();
    mIsNarrow = b;
    initMarkers();
    mStartMarker.setX(startPos, startNbMs);
    mEndMarker.setX(endPos, endNbMs);
    mCursorMarker.setX(cursorPos);
    mStartMarker.setVisible(startVisible);
    mEndMarker.setVisible(endVisible);
    mCursorMarker.setVisible(cursorVisible);
  }

  //设置当前界面参数
  public void setParameters(int start, int end, int cursor, int offset, double zoomLevel) {
    mStartScreenFrame = start;
    mEndScreenFrame = end;
    mCursorScreenFrame = cursor;
    mOffset = offset;
    mZoom = zoomLevel;
    mRenderWave.SetParameters(mStartScreenFrame, mEndScreenFrame, mCursorScreenFrame, mOffset, mZoom);
  }

  public void setPlayScreenFrame(int playEndFrame) {
    mRenderWave.setPlayScreenFrame(playEndFrame);
  }

  public void setShowSelection(boolean b) {
    mShowSelection = b;
    mRenderWave.setShowSelection(mShowSelection);
  }

  //更新音频信息
  public void setSoundFile(SoundFile soundFile) {
    mSoundFile = soundFile;
    mRenderWave.setSoundFile(mSoundFile);
  }

  public void setStartMarkerVisible(boolean b) {
    mStartMarker.setVisible(b);
  }

  public void setStartMarkerX(int x, long timeMs) {
    mStartMarker.setX(x, timeMs);
  }

  public void setStartMarkerY(int y) {
    mStartMarker.setY(y);
  }

  //设置绘制坐标轴
  public void setTicks(boolean b) {
    mRenderWave.setTicks(b);
  }

  /**
   * Callbacks run from the view's touch and draw handlers. The sender arguments are the marker
   * constants above, and x values are in view pixels; for markerTouchMove the x already includes
   * the grab offset, so it is the new marker centre. isResetDraw is queried at the start of every
   * onDraw.
   */
  public interface WaveformListener {

    void markerLongPress(int sender);

    void markerTouchEnd(int sender);

    void markerTouchMove(int sender, float x);

    void markerTouchStart(int sender, float x);

    void waveformDraw();

    void waveformFling(float x);

    void waveformTouchEnd();

    void waveformTouchMove(float x);

    void waveformTouchStart(float x);

    void waveformZoom(double startZoom, float xPos, float delta);

    void waveformZoomEnd();

    boolean isResetDraw();

    void channelActionUp(int index);
  }
}
