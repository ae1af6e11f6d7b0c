/*
 * Draws the waveform of a SoundFile onto an Android Canvas, showing either one channel or all
 * channels stacked vertically. Each channel gets selection masks, cursor and playback lines, a
 * zero axis and an optional dashed border with amplitude ticks. Callers set state through the
 * setters and SetParameters, then call Draw, which converts frame positions to pixels, picks a
 * render mode per channel and passes the work to render_waveform and render_wav_border. In draw
 * mode 0, when the visible frames fit in the width, the samples are drawn as connected lines.
 * Otherwise each channel keeps a cached bitmap filled by NativeDrawCalculation, which is either
 * fully redrawn or shifted sideways with only the newly exposed strip rendered. The old* fields
 * record what the cached bitmaps show, so a bitmap is reused only while zoom, frame count and
 * drawing size stay the same.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;
import java.util.Arrays;

public class RenderWave {

    private static final int TICK_LEN = 6; //length of ticks
    private static final int TXT_TICK_LEN = 8; //length of ticks with text
    /**
     * Used both as the label text size and as the horizontal gap between a tick's start and its
     * label.
     */
    private static final int NORMAL_FONT_SIZE = 12;

    Context mContext;
    NativeDrawCalculation mDrawCalculation;

    private boolean mHasBorder = true;
    private boolean mHasTicks = true;
    /**
     * Selects the logarithmic tick layout in render_wav_ticks and is also passed to the native
     * bitmap renderers.
     */
    private boolean logscale = false;

    /**
     * Border insets, subtracted from the drawing area only while mHasBorder is set.
     */
    private int mBorderLeft = 0;
    private int mBorderTop = 0;
    private int mBorderRight = 0;
    private int mBorderBottom = 0;

    /**
     * Drawing area from the most recent Draw; the frame/pixel conversion methods read it, so their
     * results follow the size of the last Draw.
     */
    int mCurWidth, mCurHeight;

    private Paint mGridPaint;
    private Paint mSelectedLinePaint;
    private Paint mUnselectedLinePaint;
    private Paint mUnselectedBkgndLinePaint;
    private Paint mBorderLinePaint;
    private Paint mPlaybackLinePaint;
    private Paint mTimecodePaint;
    private Paint mSelectionLinePaint;
    private Paint mUnselectedMaskPaint;
    private Paint mDisabledChannelMaskPaint;
    private Paint mCursorLinePaint;

    /**
     * Selection edges in screen frames; Draw converts them to pixel columns relative to mOffset.
     */
    private int mStartScreenFrame, mEndScreenFrame;
    /**
     * Pixel columns that may be negative or past the width when an edge is off screen;
     * render_waveform clamps the masks and skips the edge lines in that case.
     */
    int startSelection, endSelection;
    /**
     * Screen frame shown at the left edge; it is subtracted from every position before conversion
     * and compared with oldOffset to detect scrolling.
     */
    private int mOffset;
    private int mPlayScreenFrame;
    private int mCursorScreenFrame;
    private double mZoom;
    private boolean mShowSelection;
    private boolean mCursorMarkerEnabled;
    private Bitmap[] mBitmap;

    //SoundFile
    SoundFile mSoundFile;
    /**
     * Read from the sound file on every Draw: 0 uses the per-frame gains and allows line drawing,
     * any other value makes the native renderer use the min/max gain arrays.
     */
    int mDrawMode;
    /**
     * Also the stride between interleaved samples of one channel in the gains array.
     */
    int channels;
    /**
     * Number of screen frames spread over the view width after applying mZoom.
     */
    int frames;

    private int mChannel = -1;

    /**
     * The gap is subtracted from the height before it is split among channels.
     */
    int channel_separation = 12; // pixels

    //Playback
    int playPos;
    /**
     * Pixel column of the cursor; the line is drawn only when it falls in [0, width).
     */
    int cursorPos;

    /**
     * Zoom draws lines straight to the canvas, Reset renders a full bitmap, and
     * RefreshRight/RefreshLeft shift the cached bitmap and render only the exposed strip. Unknown
     * means undecided; if it reaches render_waveform, the cached bitmap is drawn unchanged.
     */
    private enum RenderWaveMode {Unknown, Zoom, Reset, RefreshRight, RefreshLeft}
    /**
     * Per channel, the screen frame that the left column of that channel's cached bitmap
     * corresponds to.
     */
    private int[] oldOffset;
    /**
     * Zoom, frame count and size are shared by all channels and are recorded once at the end of
     * Draw.
     */
    private double oldZoom;
    private int oldFrames;
    private float oldWidth;
    private float oldHeight;

    /**
     * calculate_ticks fills divisions + 1 entries: value in axis units and distance in pixels
     * measured up from the bottom edge.
     */
    class TICKS {
        public double[] value;
        public double[] distance;

        TICKS() {
            value = new double[15];
            distance = new double[15];
        }
    }

    /**
     * Starts at zoom 1 and offset 0; the -1 entries in oldOffset fail the >= 0 test in Draw, so
     * the first Draw renders every channel with Reset.
     */
    public RenderWave(Context context) {
        mContext = context;
        mDrawCalculation = new NativeDrawCalculation();
        setColors();

        mStartScreenFrame = 0;
        mEndScreenFrame = 0;
        mOffset = 0;
        mZoom = 1;
        // One cached bitmap and last drawn offset per channel, 7 until a file with more channels
        // is drawn; -1 marks no valid bitmap and forces a Reset.
        mBitmap = new Bitmap[7];
        oldOffset = new int[7];
        for (int i = 0; i < 7; i++)
            oldOffset[i] = -1;
        oldZoom = -1;
        oldFrames = -1;
        oldWidth = -1;
        oldHeight = -1;
    }

    /**
     * Passing wResize as true makes every channel skip the cache and Reset. Without a sound file
     * nothing is drawn.
     */
    public void Draw(final Canvas canvas, int width, int height, boolean wResize) throws IOException {
        if (mSoundFile == null)
            return;

        channels = mSoundFile.getChannels();
        // The arrays only grow; the fresh array holds no bitmaps, so every channel is fully
        // rendered on this call.
        if (channels > mBitmap.length) {
            mBitmap = new Bitmap[channels];
            oldOffset = new int[channels];
            Arrays.fill(oldOffset, -1);
        }

        // A negative channel means all channels. An index at or past the channel count closes the
        // sound file before throwing.
        if (mChannel >= channels) {
            try {
                mSoundFile.closeFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            throw new IOException(String.format("Error: channel parameter must be in range [%d, %d]\n",
                    - 1, channels - 1));
        }

        // With a 10-pixel border on each side, an 820x420 view leaves an 800x400 drawing area.
        if (mHasBorder) {
            mCurWidth = width - mBorderLeft - mBorderRight;
            mCurHeight = height - mBorderTop - mBorderBottom;
        } else {
            mCurWidth = width;
            mCurHeight = height;
        }

        // For example, 2000 screen frames at zoom 0.5 give 1000 frames across the view.
        frames = (int) (mSoundFile.getScreenFrames() * mZoom);
        // Positions are shifted by mOffset first, so a frame left of the view gets a negative
        // column.
        startSelection = framesToPixels(mStartScreenFrame - mOffset);
        endSelection = framesToPixels(mEndScreenFrame - mOffset);
        playPos = framesToPixels(mPlayScreenFrame - mOffset);

        mDrawMode = mSoundFile.getDrawMode();

        cursorPos = framesToPixels(mCursorScreenFrame - mOffset);
        RenderWaveMode renderWaveMode = RenderWaveMode.Unknown;

        // Zoom needs at least one pixel column per frame and draw mode 0; once chosen it stays for
        // every channel, because first_cycle remains false.
        if (frames <= mCurWidth && mDrawMode == 0)
            renderWaveMode = RenderWaveMode.Zoom;

        if (mChannel < 0) {
            //generate bitmap with all channels
            float hpc = (float) ((mCurHeight - (float) (channels - 1) * channel_separation) / ((double) channels * 1.0)); // Height per Channel
            int offset_start = 0;
            int draw_deltapix = 0;
            int off_pixel_delta = 0;
            int off_selection_Start = 0;
            for (int i = 0; i < channels; i++) {
                // mode has to be recalculated for the next channel
                boolean first_cycle = false;
                if (renderWaveMode == RenderWaveMode.Unknown) {
                    first_cycle = true;
                    // The cached bitmap is reused only if nothing but the offset changed since it
                    // was drawn.
                    if (!wResize && mBitmap[i] != null && mZoom == oldZoom && frames == oldFrames &&
                            oldOffset[i] >= 0 && mCurWidth == oldWidth && mCurHeight == oldHeight) {
                        // Splits the scroll into a whole-pixel shift and a sub-pixel remainder
                        // converted back to frames. At 10 frames per pixel, a 23-frame scroll
                        // gives p_d 2.3, a 2-pixel shift, remainder 0.3 and off_frame_delta 3.
                        double p_d = framesToPixelsDouble(mOffset - oldOffset[i]);
                        off_pixel_delta = framesToPixels(mOffset - oldOffset[i]);
                        double remainder = p_d - off_pixel_delta;
                        int off_frame_delta = pixelsDoubleToFrames(remainder);
                        // The absolute scroll in frames, passed to render_waveform as the frame
                        // count of the strip to render.
                        off_selection_Start = Math.abs(mOffset - oldOffset[i]);
                        // A scroll under half a pixel leaves oldOffset untouched, so small scrolls
                        // add up until they reach a whole pixel, and the bitmap is shown as is.
                        if (off_pixel_delta == 0)
                            renderWaveMode = RenderWaveMode.Unknown;
                        else if (mOffset > oldOffset[i]) {
                            //shift right
                            offset_start = oldOffset[i] + frames - off_frame_delta;
                            // Clamping keeps the strip inside [0, screen frames]; when clamped at
                            // 0, the strip's frame count shrinks by the amount cut off.
                            if (offset_start < 0) {
                                off_selection_Start = off_selection_Start - (0 - offset_start);
                                offset_start = 0;
                            } else if (offset_start + off_selection_Start > mSoundFile.getScreenFrames())
                                offset_start = mSoundFile.getScreenFrames() - off_selection_Start;
                            draw_deltapix = off_pixel_delta;
                            renderWaveMode = RenderWaveMode.RefreshRight;
                            // Records the frame that matches the whole-pixel shift actually
                            // applied: in the 23-frame example, old + 20, which is 2 pixels of 10
                            // frames.
                            oldOffset[i] = mOffset - off_frame_delta;
                        } else {
                            //shift left
                            offset_start = mOffset - off_frame_delta;
                            if (offset_start < 0) {
                                off_selection_Start = off_selection_Start - (0 - offset_start);
                                offset_start = 0;
                            } else if (offset_start + off_selection_Start > mSoundFile.getScreenFrames())
                                offset_start = mSoundFile.getScreenFrames() - off_selection_Start;
                            // off_pixel_delta is negative when scrolling left, so the negation
                            // gives the strip's width in pixels.
                            draw_deltapix = -off_pixel_delta;
                            renderWaveMode = RenderWaveMode.RefreshLeft;
                            oldOffset[i] = mOffset - off_frame_delta;
                        }
                    } else {
                        // Any change of zoom, frame count, size or cache state redraws the whole
                        // bitmap from the current offset.
                        renderWaveMode = RenderWaveMode.Reset;
                        oldOffset[i] = mOffset;
                    }
                }

                //draw all channels
                render_waveform(canvas,
                        mHasBorder ? mBorderLeft : 0,
                        (int) ((mHasBorder ? mBorderTop : 0) + (hpc + channel_separation) * (i * 1.0)),
                        mCurWidth,
                        (int) hpc,
                        i,
                        1,
                        renderWaveMode,
                        offset_start,
                        draw_deltapix,
                        off_pixel_delta,
                        off_selection_Start);

                // Without a border, the channel_separation gap above each channel after the first
                // is outlined with the dashed border paint.
                if (mHasBorder)
                    render_wav_border(canvas, mBorderLeft, mCurWidth, mBorderTop + (hpc + channel_separation) * (1.0f * i), hpc, 1);
                else if (channel_separation > 0 && i > 0)
                    canvas.drawRect(0, (float) ((hpc + channel_separation) * (i * 1.0) - channel_separation), width, (float) ((hpc + channel_separation) * (i * 1.0)), mBorderLinePaint);

                // Restores Unknown so the next channel decides from its own cached bitmap and
                // oldOffset.
                if (first_cycle)
                    renderWaveMode = RenderWaveMode.Unknown;
            }
        } else {
            int offset_start = 0;
            int draw_deltapix = 0;
            int off_pixel_delta = 0;
            int off_selection_Start = 0;
            // The same cache decision as the loop above, made only for mChannel, which then fills
            // the whole drawing area.
            if (renderWaveMode == RenderWaveMode.Unknown) {
                if (!wResize && mBitmap[mChannel] != null && mZoom == oldZoom && frames == oldFrames &&
                        oldOffset[mChannel] >= 0 && mCurWidth == oldWidth && mCurHeight == oldHeight) {
                    double p_d = framesToPixelsDouble(mOffset - oldOffset[mChannel]);
                    off_pixel_delta = framesToPixels(mOffset - oldOffset[mChannel]);
                    double remainder = p_d - off_pixel_delta;
                    int off_frame_delta = pixelsDoubleToFrames(remainder);
                    off_selection_Start = Math.abs(mOffset - oldOffset[mChannel]);
                    if (off_pixel_delta == 0)
                        renderWaveMode = RenderWaveMode.Unknown;
                    else if (mOffset > oldOffset[mChannel]) {
                        //shift right
                        offset_start = oldOffset[mChannel] + frames - off_frame_delta;
                        if (offset_start < 0) {
                            off_selection_Start = off_selection_Start - (0 - offset_start);
                            offset_start = 0;
                        } else if (offset_start + off_selection_Start > mSoundFile.getScreenFrames())
                            offset_start = mSoundFile.getScreenFrames() - off_selection_Start;
                        draw_deltapix = off_pixel_delta;
                        renderWaveMode = RenderWaveMode.RefreshRight;
                        oldOffset[mChannel] = mOffset - off_frame_delta;
                    } else {
                        //shift left
                        offset_start = mOffset - off_frame_delta;
                        if (offset_start < 0) {
                            off_selection_Start = off_selection_Start - (0 - offset_start);
                            offset_start = 0;
                        } else if (offset_start + off_selection_Start > mSoundFile.getScreenFrames())
                            offset_start = mSoundFile.getScreenFrames() - off_selection_Start;
                        draw_deltapix = -off_pixel_delta;
                        renderWaveMode = RenderWaveMode.RefreshLeft;
                        oldOffset[mChannel] = mOffset - off_frame_delta;
                    }
                } else {
                    renderWaveMode = RenderWaveMode.Reset;
                    oldOffset[mChannel] = mOffset;
                }
            }
            render_waveform(canvas,
                    mHasBorder ? mBorderLeft : 0,
                    mHasBorder ? mBorderTop : 0,
                    mCurWidth,
                    mCurHeight,
                    mChannel,
                    1,
                    renderWaveMode,
                    offset_start,
                    draw_deltapix,
                    off_pixel_delta,
                    off_selection_Start);

            if (mHasBorder)
                render_wav_border(canvas, mBorderLeft, mCurWidth, mBorderTop, (float) mCurHeight, 1);
        }
        // Stored only after every channel is drawn; the next Draw compares against these to decide
        // whether the caches still match.
        oldZoom = mZoom;
        oldFrames = frames;
        oldWidth = (float) mCurWidth;
        oldHeight = (float) mCurHeight;
    }

    /**
     * Only stores the values; the next Draw converts them to pixels and compares the offset with
     * the cache.
     */
    public void SetParameters(int startScreenFrame, int StopScreenFrame, int cursorScreenFrame, int mariginOnFrame, double zoom) {
        mStartScreenFrame = startScreenFrame;
        mEndScreenFrame = StopScreenFrame;
        mOffset = mariginOnFrame;
        mZoom = zoom;
        mCursorScreenFrame = cursorScreenFrame;
    }

    public void setHasBorder(boolean value) {
        mHasBorder = value;
    }

    public void setTicks(boolean value) {
        mHasTicks = value;
    }

    public void setCursorMarkerEnabled(boolean value) {
        mCursorMarkerEnabled = value;
    }

    public void setShowSelection(boolean value) {
        mShowSelection = value;
    }

    public void setPlayScreenFrame(int playScreenFrame) {
        mPlayScreenFrame = playScreenFrame;
    }

    public void setBorders(int left, int top, int right, int bottom) {
        mBorderLeft = left;
        mBorderTop = top;
        mBorderRight = right;
        mBorderBottom = bottom;
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    public void setLogscale(boolean value) {
        logscale = value;
    }

    public int getChannel_separation() {
        return channel_separation;
    }

    /**
     * The border paint is also used for ticks, the zero axis and channel separators; colors come
     * from app resources through the context.
     */
    private void setColors() {
        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setColor(ContextCompat.getColor(mContext,R.color.grid_line));

        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(false);
        mSelectedLinePaint.setColor(ContextCompat.getColor(mContext,R.color.waveform_selected));

        mUnselectedLinePaint = new Paint();
        mUnselectedLinePaint.setAntiAlias(false);
        mUnselectedLinePaint.setColor(ContextCompat.getColor(mContext,R.color.waveform_unselected));

        mUnselectedBkgndLinePaint = new Paint();
        mUnselectedBkgndLinePaint.setAntiAlias(false);
        mUnselectedBkgndLinePaint.setColor(ContextCompat.getColor(mContext,R.color.waveform_unselected_bkgnd));

        mUnselectedMaskPaint = new Paint();
        mUnselectedMaskPaint.setAntiAlias(false);
        mUnselectedMaskPaint.setColor(ContextCompat.getColor(mContext,R.color.waveform_unselected_bkgnd_overlay));

        mDisabledChannelMaskPaint = new Paint();
        mDisabledChannelMaskPaint.setAntiAlias(false);
        mDisabledChannelMaskPaint.setColor(ContextCompat.getColor(mContext,R.color.waveform_disable_chennel_bkgnd_overlay));

        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(true);
        mBorderLinePaint.setStrokeWidth(1.5f);
        // Dashes are 3 pixels on and 2 off.
        mBorderLinePaint.setPathEffect(new DashPathEffect(new float[] { 3.0f, 2.0f }, 0.0f));
        mBorderLinePaint.setColor(ContextCompat.getColor(mContext,R.color.selection_border));
        mBorderLinePaint.setStyle(Paint.Style.STROKE);

        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(false);
        mPlaybackLinePaint.setColor(ContextCompat.getColor(mContext,R.color.playback_indicator));

        mTimecodePaint = new Paint();
        mTimecodePaint.setTextSize(NORMAL_FONT_SIZE);
        mTimecodePaint.setAntiAlias(true);
        mTimecodePaint.setColor(ContextCompat.getColor(mContext,R.color.timecode));

        mSelectionLinePaint = new Paint();
        mSelectionLinePaint.setAntiAlias(false);
        mSelectionLinePaint.setColor(ContextCompat.getColor(mContext,R.color.selection_onruler));

        mCursorLinePaint = new Paint();
        mCursorLinePaint.setAntiAlias(false);
        mCursorLinePaint.setStrokeWidth(3);
        mCursorLinePaint.setColor(ContextCompat.getColor(mContext,R.color.cursor_indicator));
    }

    /**
     * Maps mCurWidth - 1 pixels onto maxScreenFrame * zoom frames. With width 1001, 10000 max
     * frames and zoom 1, that is 10 frames per pixel, so 25 frames give round(2.5) = 3 pixels.
     */
    public int framesToPixels(int frames) {
        if (mSoundFile == null)
            return 0;
        return (int) Math.round((double) frames * (mCurWidth - 1) / (mSoundFile.getMaxScreenFrame() * mZoom));
    }

    /**
     * Unrounded version, which Draw uses to find the sub-pixel remainder of a scroll.
     */
    public double framesToPixelsDouble(double frames) {
        if (mSoundFile == null)
            return 0;
        return frames * (mCurWidth - 1) / (mSoundFile.getMaxScreenFrame() * mZoom);
    }

    /**
     * Inverse of framesToPixels: at 10 frames per pixel, 3 pixels give 30 frames.
     */
    public int pixelsToFrames(int pixels) {
        if (mSoundFile == null)
            return 0;
        return (int) Math.round((double) pixels * (mSoundFile.getMaxScreenFrame() * mZoom) / (mCurWidth - 1));
    }

    public int pixelsDoubleToFrames(double pixels) {
        if (mSoundFile == null)
            return 0;
        return (int) Math.round(pixels * (mSoundFile.getMaxScreenFrame() * mZoom) / (mCurWidth - 1));
    }

    /**
     * Below lower_db the meter is 0; otherwise the position in the dB range is raised to
     * non_linearity, which compresses quiet levels toward 0.
     */
    private float _log_meter (float db, double lower_db, double upper_db, double non_linearity)
    {
        if (db < lower_db) return 0.0f;

        return (float) Math.pow ((db - lower_db) / (upper_db - lower_db), non_linearity);
    }

    /**
     * Covers -192 to 0 dB with exponent 8: -6 dB gives (186/192)^8, about 0.776.
     */
    private float alt_log_meter (float db)
    {
        return _log_meter (db, -192.0, 0.0, 8.0);
    }

    /**
     * A coefficient of 0.5 gives about -6.02 dB; 0 gives negative infinity, which _log_meter turns
     * into 0.
     */
    private float coefficient_to_dB (float coeff)
    {
        return (float) (20.0 * Math.log10 (coeff));
    }

    /**
     * Starts from linear ticks and moves each one to its meter position. Without arrange, the axis
     * runs from -1 at the bottom to 1 at the top around a center offset of half of max; with
     * arrange, it runs from 0 to 1.
     */
    private int calculate_log_ticks(boolean arrange, double max, float upper, TICKS ticks) throws InvalidRenderException {
        int divisions;
        double offset;
        float  tick_db;

        divisions = calculate_ticks (0.0, arrange ? 1 : 2, max, ticks);

        offset = arrange ? 0 : 0.5 * max;

        for (int i = 0; i < divisions; i++) {
            // Normalizes the tick's pixel distance to an amplitude coefficient in [-1, 1] scaled
            // by upper.
            double tick_distance = (ticks.distance[i] - (arrange ? 0 : offset)) / (arrange ? max : 0.5 * max) * upper;

            if (tick_distance > 0) {
                tick_db = coefficient_to_dB ((float) tick_distance);
                ticks.distance[i] = alt_log_meter (tick_db) * (arrange ? max : 0.5 * max) + (arrange ? 0 : offset);
            } else {
                // Negative amplitudes are mirrored below the center using the meter value of their
                // magnitude; the zero tick maps to the center itself.
                ticks.distance[i] = -alt_log_meter (coefficient_to_dB ((float) -tick_distance)) * (arrange ? max : 0.5 * max) + (arrange ? 0 : offset);
            }
        }

        return divisions;
    }

    /**
     * Draws the dashed frame of one channel and, when enabled, the ticks along its right edge.
     */
    private void render_wav_border(Canvas canvas, float x, float width, float y, float height, float scale) throws InvalidRenderException {
        canvas.drawRect(x, y, x + width, y + height, mBorderLinePaint);
        if (mHasTicks)
            render_wav_ticks(canvas, x, width, y, height, scale);
    }

    /**
     * Ticks run up the right edge from the bottom, alternating long labelled ones at even indices
     * with short plain ones at odd indices.
     */
    private void render_wav_ticks(Canvas canvas, double x, double width, double y, double height, float scale) throws InvalidRenderException {
        double Xx; // Tick X
        double Yy; // Tick Y

        Rect bounds = new Rect();

        int divisions;

        if (logscale) {
            TICKS ticks = new TICKS();
            divisions = calculate_log_ticks(false, height, scale, ticks);

            for (int i = 0; i < divisions; i++) {
                // Only the log layout can push a tick outside the channel height, so only it skips
                // ticks.
                if (ticks.distance[i] < 0 || ticks.distance[i] > height) // out of range
                    continue;

                Xx = x + width;
                Yy = y + height - ticks.distance[i];

                double tick_len = ((i % 2) != 0) ? TICK_LEN: TXT_TICK_LEN;
                x_line(canvas, Xx, Yy, tick_len, mBorderLinePaint);

                if ((i % 2) != 1) {
                    // Tick values run 0..2, so subtracting 1 labels the axis from -1 to 1.
                    String legend = str_print_value(ticks.value[i] - 1);
                    mTimecodePaint.getTextBounds(legend, 0, legend.length(), bounds);
                    // The label sits NORMAL_FONT_SIZE pixels right of the tick, with its baseline
                    // lowered by a fraction of the text height to roughly center it on the tick.
                    canvas.drawText(legend, (int) (Xx + (double)NORMAL_FONT_SIZE), (int) (y + height - ticks.distance[i] + (bounds.height() / 4.5)), mTimecodePaint);
                }
            }
        }
        else {
            TICKS ticks = new TICKS();
            // For a 194-pixel channel, this gives 9 ticks every 24.25 pixels with values 0 to 2 in
            // steps of 0.25, so the labels read -1.0, -0.50, 0, 0.50 and 1.0.
            divisions = calculate_ticks(0, 2, height, ticks);

            for (int i = 0; i < divisions; i++) {
                Xx = x + width;
                Yy = y + height - ticks.distance[i];

                double tick_len = ((i % 2) != 0) ? TICK_LEN: TXT_TICK_LEN;
                x_line(canvas, Xx, Yy, tick_len, mBorderLinePaint);

                if ((i % 2) != 1) {
                    String legend = str_print_value((ticks.value[i] - 1) / scale);
                    mTimecodePaint.getTextBounds(legend, 0, legend.length(), bounds);
                    canvas.drawText(legend, (int) (Xx + (double)NORMAL_FONT_SIZE), (int) (y + height - ticks.distance[i] + (bounds.height() / 4.5)), mTimecodePaint);
                }
            }
        }
    }

    /**
     * Draws one channel into the box (x, y, width, height). draw_off is the first frame of the
     * exposed strip, draw_deltapix its width in pixels, draw_startpix the signed whole-pixel
     * scroll, and draw_deltaframes the strip's frame count; only the Refresh modes read these four
     * values.
     */
    private void render_waveform(Canvas canvas, int x, int y, int width, int height, int channel, float scale,
                                 RenderWaveMode renderWaveMode, int draw_off, int draw_deltapix, int draw_startpix, int draw_deltaframes) throws IOException {
        if ((width > 0) && (height > 0)) {
            if (renderWaveMode == RenderWaveMode.Zoom) {
                // Gains are interleaved, so frame f of channel c is at index f * channels + c.
                int startoff = mOffset * channels; // Frames to sample frames
                short[] sample_frames = mSoundFile.getGains();

                float  cent_coeff = (float)(height*0.5);   // zero line coeff   = (height/2)
                // For example, 800 pixels and 400 frames give 2 pixels per frame.
                float  spp_coeff = 1.0f * width / frames;  // pixels per frame
                float  MAX = 32768;

                int o = startoff + channel;
                float lx = 0;
                // Samples are scaled by 1/32768 times half the height and subtracted from the
                // center line, so positive samples are drawn above the axis.
                float ly = sample_frames[o] * (1.0f / MAX) * cent_coeff;

                // Draws frames - 1 segments, each joining a frame to the previous one.
                for (int cnt = 1; cnt < frames; cnt++) {
                    float fx = lx + spp_coeff;
                    float fy = sample_frames[channels * cnt + o] * (1.0f / MAX) * cent_coeff;

                    canvas.drawLine(x + lx, y + cent_coeff - ly, x + fx, y + cent_coeff - fy, mSelectedLinePaint);

                    lx = fx;
                    ly = fy;
                }

                // Outside the selection, the channel is covered with the unselected overlay,
                // clamped to the box; a disabled channel is covered entirely instead.
                if (mSoundFile.isChannelEnabled(channel)) {
                    if (mShowSelection) {
                        // Selection
                        if (startSelection > 0)
                            canvas.drawRect(x, y, (startSelection > width) ? x + width : x + startSelection, y + height, mUnselectedMaskPaint);

                        if (endSelection < width)
                            canvas.drawRect((endSelection < 0) ? x : x + endSelection, y, x + width, y + height, mUnselectedMaskPaint);
                    }
                } else {
                    // Disabled channel
                    canvas.drawRect(x, y, x + width, y + height, mDisabledChannelMaskPaint);
                }

            } else {
                //Zoomed out display, render Bitmap
                int frames_offset = mOffset;

                if (renderWaveMode == RenderWaveMode.Reset) {
                    // The bitmap is replaced only when missing or resized; otherwise it is cleared
                    // and redrawn in place.
                    if (mBitmap[channel] == null || mBitmap[channel].getWidth() != width || mBitmap[channel].getHeight() != height)
                        mBitmap[channel] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    else
                        mBitmap[channel].eraseColor(Color.TRANSPARENT);

                    try {
                        // Any exception from the native renderer is printed and swallowed, leaving
                        // the bitmap as far as it was drawn.
                        if (mDrawMode == 0)
                            NativeDrawCalculation.renderWave(mBitmap[channel], mSoundFile.getGains(), channels, frames, frames_offset, width, height, channel, scale, logscale, mSelectedLinePaint.getColor(), mSoundFile.getScreenFrames());
                        else
                            NativeDrawCalculation.renderWaveMinMax(mBitmap[channel], mSoundFile.getMinGains(), mSoundFile.getMaxGains(), channels, frames, frames_offset, width, height, channel, scale, logscale, mSelectedLinePaint.getColor(), mSoundFile.getScreenFrames());
                    } catch (Exception e) {e.printStackTrace();}
                } else if (renderWaveMode == RenderWaveMode.RefreshRight || renderWaveMode == RenderWaveMode.RefreshLeft) {
                    //All pixels can be moved, rendering needed only for missing
                    Bitmap newBmp = Bitmap.createBitmap(draw_deltapix, height, Bitmap.Config.RGB_565);
                    try {
                        if (mDrawMode == 0)
                            NativeDrawCalculation.renderWave(newBmp, mSoundFile.getGains(), channels, draw_deltaframes, draw_off, draw_deltapix, height, channel, scale, logscale, mSelectedLinePaint.getColor(), mSoundFile.getScreenFrames());
                        else
                            NativeDrawCalculation.renderWaveMinMax(newBmp, mSoundFile.getMinGains(), mSoundFile.getMaxGains(), channels, draw_deltaframes, draw_off, draw_deltapix, height, channel, scale, logscale, mSelectedLinePaint.getColor(), mSoundFile.getScreenFrames());
                    } catch (Exception e) {e.printStackTrace();}

                    Bitmap tmpBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    Canvas tmpCanvas = new Canvas(tmpBmp);
                    if (renderWaveMode == RenderWaveMode.RefreshRight) {
                        // For a right scroll of 3 pixels, the old image moves 3 columns left and
                        // the new strip fills the last 3 columns; connectInBitmap then joins the
                        // waveform across the seam column.
                        tmpCanvas.drawBitmap(mBitmap[channel], -draw_startpix, 0, null);
                        tmpCanvas.drawBitmap(newBmp, width - draw_startpix, 0, null);
                        NativeDrawCalculation.connectInBitmap(tmpBmp, width - draw_startpix - 1, mSelectedLinePaint.getColor());
                    } else {
                        // For a left scroll, draw_startpix is negative, so the old image moves
                        // right and the new strip fills the left columns; the seam is at the
                        // strip's last column.
                        tmpCanvas.drawBitmap(mBitmap[channel], -draw_startpix, 0, null);
                        tmpCanvas.drawBitmap(newBmp, 0, 0, null);
                        NativeDrawCalculation.connectInBitmap(tmpBmp, -draw_startpix - 1, mSelectedLinePaint.getColor());
                    }
                    // The strip is released once copied, and the composed bitmap becomes this
                    // channel's cache for the next Draw.
                    newBmp.recycle();
                    mBitmap[channel] = tmpBmp;
                }
                //copy bitmap
                canvas.drawBitmap(mBitmap[channel], x, y, null);

                //At second - draw selection
                if (mSoundFile.isChannelEnabled(channel)) {
                    if (mShowSelection) {
                        // Selection
                        if (startSelection > 0)
                            canvas.drawRect(x, y, (startSelection > width) ? x + width : x + startSelection, y + height, mUnselectedMaskPaint);

                        if (endSelection < width)
                            canvas.drawRect((endSelection < 0) ? x : x + endSelection, y, x + width, y + height, mUnselectedMaskPaint);
                    }
                } else {
                    // Disabled channel
                    canvas.drawRect(x, y, x + width, y + height, mDisabledChannelMaskPaint);
                }
            }

            //At second - draw Play Cursor Position
            if (mCursorMarkerEnabled) {
                // The cursor marker and the playback line are drawn over the masks so they stay
                // visible inside unselected areas.
                if (cursorPos >= 0 && cursorPos < width)
                    canvas.drawLine(x + cursorPos, y, x + cursorPos, y + height, mCursorLinePaint);
            }

            if (playPos >= 0 && playPos < width)
                canvas.drawLine(x + playPos, y, x + playPos, y + height, mPlaybackLinePaint);

            //At last - draw edge selection lines
            if (mShowSelection) {
                // Selection marks
                if (startSelection >= 0 && startSelection < width)
                    canvas.drawLine(x + startSelection, y, x + startSelection, y + height, mSelectionLinePaint);

                if (endSelection >= 0 && endSelection < width)
                    canvas.drawLine(x + endSelection, y, x + endSelection, y + height, mSelectionLinePaint);
            }

            //draw zero axis
            canvas.drawLine(x, (float)((y + height * 0.5) - 0.5), x + width, (float)((y + height * 0.5) + 0.5), mBorderLinePaint);
        }
    }

    //
    // Calculating functions
    //

    // tick divisions, indexed by the rounded normalized range
    private final static int[] ntick = {10, 10, 8, 6, 8, 10, 6, 7, 8, 9, 10, 11, 12, 12, 7, 14, 8, 8, 9};

    /**
     * Picks a rounded step so the range splits into a readable number of divisions. With range
     * 250, scale becomes 0.01 and round(2.5) = 3 selects 6 divisions with step 50, giving values 0
     * to 300. Returns divisions + 1.
     */
    int calculate_ticks(double min, double max, double width, TICKS ticks) throws InvalidRenderException {
        double range = max - min;
        // A reversed range is rejected before the scaling loops run.
        if (range < 0)
        {
            throw new InvalidRenderException("Error in calculate ticks: max < 0");
        }
        int i;
        int divisions;
        double step;
        double scale = 1.0;

        // Scales the range by powers of ten into [1, 19) so it can index ntick after rounding.
        while (scale * range >= ntick.length){
            scale *= 0.1;
        }
        while (scale * range < 1)
        {
            scale *= 10;
        }
        divisions = ntick[(int)Math.round(scale*range) % ntick.length];
        step = Math.round(scale*range) / scale / divisions;

        // The largest ntick entry is 14, which fits in the 15-slot TICKS arrays, since the loop
        // writes divisions + 1 entries.
        if(divisions > ticks.value.length - 1)
        {
            throw new InvalidRenderException(String.format("Error: divisions (%d) > ARRAY_LEN (ticks->value) (%d)", divisions, ticks.value.length));
        }
        for (i = 0; i <= divisions; i++) {
            ticks.value[i] = (double)i*step;
            // Distances are proportional to value over range, so a value equal to the range lands
            // exactly at width.
            ticks.distance[i] = ticks.value[i] * width / range;
        }

        return (divisions + 1);
    }

    /**
     * Draws a horizontal line of the given length, starting at (x, y) and extending to the right.
     */
    private void x_line(Canvas canvas, double x, double y, double length, Paint color)
    {
        canvas.drawLine((float)x, (float)y, (float)(x + length), (float)y, color);
    }

    /**
     * Values within 1e-10 of zero print as "0"; magnitudes of 10 or more get no decimals, those of
     * 1 or more get one, and smaller ones get two, so -0.5 prints as -0.50.
     */
    private String str_print_value(double d){
        if( Math.abs(d) < 1e-10)
            return "0";

        String format;
        if (Math.abs(d) >= 10) format = "%1.0f"; // 0 decimals.
        else if (Math.abs(d) >= 1) format = "%3.1f"; // 1 decimal places.
        else format = "%4.2f"; // 2 decimal places.

        return String.format(format, d);
    }
}
