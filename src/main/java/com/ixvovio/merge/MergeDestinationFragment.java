/*
 * Shows the merge destination sound file as a waveform with a cursor marker and lets the user
 * place that cursor by touch, by the to-start and to-end buttons or by typing a time, and plays a
 * range of the file on a background thread. Cursor, view offset, zoom and play marker live in
 * fields that are saved to a Bundle, restored in onCreate and pushed into the WavViewAndRuler
 * after the view is created. onPlay picks start and end file frames and starts a PlayThread, while
 * onWavViewDisplayUpdate polls the audio track's playback head to move the play marker and stop at
 * the end frame. Errors from the thread are posted back to the UI thread through mHandler, and the
 * view reports cursor, offset, zoom and touch changes back through the listener methods.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.ui.EditTextTime;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.WavViewAndRuler;

/**
 * Receives callbacks from the WavViewAndRuler for cursor, offset, zoom, touch and redraws, and
 * from the EditTextTime for focus loss and the Done action, so state here is changed both by its
 * own buttons and by the view.
 */
public class MergeDestinationFragment extends Fragment implements INeedStop, View.OnClickListener,
        WavViewAndRuler.WavAndRulerListener, EditTextTime.TextTimeFocusChangeListener,
        EditTextTime.EditorActionListener {
    private final String TAG = "MergeSource";
    private WavViewAndRuler mWavViewAndRuler;
    private SoundFile mDestinationSoundFile;
    private ImageButtonWithInactive ibnZoomIn, ibnZoomOut, ibnZoomFit;
    private ImageButton ibnPlay, btnStart, btnEnd, ibnPrevious, ibnNext;
    private View lastFocused;
    /**
     * Cursor position in screen frames, not file frames; it is the value handed out by
     * getCursorPos and converted with the correction helpers whenever a file frame is needed.
     */
    private int mCursorPos;
    private boolean mIsPlaying;
    /**
     * Last file frame of the current playback, set by onPlay and compared against the polled play
     * position to detect the end.
     */
    private int mPlayEndFrame;
    /**
     * File frame where the current playback began; the audio track's head position counts from
     * zero, so this is added to turn it into a file frame.
     */
    private int mPlayStartFileFrame;
    private EditTextTime etMergeTime;
    /**
     * Raised while this class itself pushes values into the views, so onFocusChange ignores the
     * focus changes that those updates cause and does not re-read the time field.
     */
    private boolean mBlockChanges;
    /**
     * Play marker in file frames; it is both the start point for the next playback and the
     * position shown while playing.
     */
    private int mPlayFileFrame;
    private int mOffset;
    private double mZoom;
    /**
     * Created on the UI thread in onCreateView; used for the delayed first display and for posting
     * PlayThread failures back to the UI thread.
     */
    private Handler mHandler;
    /**
     * Counts successive display updates during playback in which the play position did not move.
     */
    private int playHoldCount;
    private Activity mActivity;
    private TextView mInfo;

    public MergeDestinationFragment()
    {
    }

    /**
     * Shows the original file name and the file description; skipped when the fragment is no
     * longer attached, since the description needs the activity.
     */
    private void UpdateFileInfo()
    {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String fileInfo = mDestinationSoundFile.getOriginalFile().getName() + " - " + Helper.getFileDescription(activity, mDestinationSoundFile);
            mInfo.setText(fileInfo);
        }
    }

    /**
     * Only swaps the play button between play and pause icons according to mIsPlaying.
     */
    private void enableDisableButtons() {
        if (mIsPlaying) {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_pause));
        } else {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        }
    }

    private Drawable getIconFontDrawable(IIcon icon) {
        return new IconicsDrawable(getActivity())
                .icon(icon)
                .color(Color.LTGRAY)
                .sizeDp(24);
    }

    /**
     * Stops the audio track only when playback is running, then clears the flag; it locks the same
     * monitor as the synchronized onPlay, so a stop cannot interleave with a start.
     */
    private void handleStopPlay() {
        synchronized (this) {
            if (mDestinationSoundFile.getAudioTrack() != null) {
                if (mIsPlaying)
                    mDestinationSoundFile.getAudioTrack().stop();
            }
            mIsPlaying = false;
            enableDisableButtons();
        }
    }

    /**
     * Marks zoom buttons active or inactive from the view's limits; zoom-fit shares zoom-out's
     * condition, so both go inactive together at minimum zoom.
     */
    private void invalidateOptionsMenu() {
        ibnZoomIn.setStateActive(!mWavViewAndRuler.isZoomMax());
        ibnZoomOut.setStateActive(!mWavViewAndRuler.isZoomMin());
        ibnZoomFit.setStateActive(!mWavViewAndRuler.isZoomMin());
    }

    /**
     * Bundle keys must match those read in setDataFromBundle and written in onSaveInstanceState.
     */
    public static MergeDestinationFragment newInstance(int mCursorPos, int mOffset, double mZoom, int mPlayFileFrame) {
        MergeDestinationFragment f = new MergeDestinationFragment();
        Bundle b = new Bundle();
        b.putInt("mCursorPos", mCursorPos);
        b.putInt("mOffset", mOffset);
        b.putDouble("mZoom", mZoom);
        b.putInt("mPlayFileFrame", mPlayFileFrame);
        f.setArguments(b);
        return f;
    }

    /**
     * Steps the play marker forward: to the cursor if the marker is before it, otherwise to the
     * last file frame. With the cursor at file frame 1000, a marker at 400 goes to 1000, and a
     * second press goes to getFileFrames() - 1. The view is then scrolled towards the new marker.
     */
    private void onEndPlayPos() {
        if (mIsPlaying) {
            handleStopPlay();
        }
        int pos_file_frame_with_correction = mDestinationSoundFile.screenFrameToFileFrameWithCorrection(mCursorPos);
        if (mPlayFileFrame < pos_file_frame_with_correction) {
            setPlayFileFrame(pos_file_frame_with_correction);
        } else {
            setPlayFileFrame(mDestinationSoundFile.getFileFrames() - 1);
        }
        mWavViewAndRuler.setOffsetGoalPub(mDestinationSoundFile.fileFrameToScreenFrame(mPlayFileFrame));
    }

    /**
     * Steps the play marker back: if it is at or before the cursor it goes to frame 0, otherwise
     * to the cursor. With the cursor at 1000, a marker at 1500 goes to 1000, and the next press
     * goes to 0.
     */
    private void onStartPlayPos() {
        if (mIsPlaying) {
            handleStopPlay();
        }
        int pos_file_frame_with_correction = mDestinationSoundFile.screenFrameToFileFrameWithCorrection(mCursorPos);
        if (mPlayFileFrame <= pos_file_frame_with_correction) {
            setPlayFileFrame(0);
        } else {
            setPlayFileFrame(pos_file_frame_with_correction);
        }
        mWavViewAndRuler.setOffsetGoalPub(mDestinationSoundFile.fileFrameToScreenFrame(mPlayFileFrame));
    }

    private void resetShowSelection(boolean show_selection) {
        mWavViewAndRuler.resetShowSelectionPub(show_selection);
        onShowSelectionChanged(show_selection);
    }

    /**
     * Keeps field, cursor marker and time text in step; used by the to-start and to-end buttons.
     */
    private void setCursorPos(int frame) {
        mCursorPos = frame;
        mWavViewAndRuler.setCursorPosPub(mCursorPos);
        setCursorText();
    }

    private void setCursorText() {
        // Shows the cursor as milliseconds, converted from screen frames by the sound file.
        etMergeTime.setTimeMilliseconds(mDestinationSoundFile.screenFrameToTime(mCursorPos));
    }

    /**
     * Keys absent from the Bundle read as 0 or 0.0; a zoom of 0 is later raised to the view's
     * minimum zoom in onCreateView.
     */
    private void setDataFromBundle(Bundle b) {
        mOffset = b.getInt("mOffset");
        mZoom = b.getDouble("mZoom");
        mPlayFileFrame = b.getInt("mPlayFileFrame");
        mCursorPos = b.getInt("mCursorPos");
    }

    /**
     * Stores the offset before moving the view.
     */
    private void setOffset(int offset) {
        onOffsetChanged(offset);
        mWavViewAndRuler.setOffsetPub(offset);
    }

    private void setPlayFileFrame(int playFileFrame) {
        mPlayFileFrame = playFileFrame;
        mWavViewAndRuler.setPlayFileFramePub(playFileFrame);
    }

    /**
     * Clamps the typed time into 0..getMaxTime(), writes the clamped value back to the field and
     * moves the cursor there. Typing a negative time gives 0; typing past the end gives the
     * maximum time.
     */
    private void setPositionTime() {
        long time = etMergeTime.getTimeMilliseconds();
        long maxEndTime = mDestinationSoundFile.getMaxTime();
        if (time < 0)
            time = 0;
        else if (time > maxEndTime) {
            time = maxEndTime;
        }
        etMergeTime.setTimeMilliseconds(time);
        mCursorPos = mDestinationSoundFile.timeToScreenFrame(time);
        mWavViewAndRuler.setCursorPosPub(mDestinationSoundFile.timeToScreenFrame(time));
    }

    /**
     * Hands file, offset, zoom, play frame and cursor to the view in one container; mBlockChanges
     * stays raised while the time text is set, so the resulting focus events are not parsed as
     * user input.
     */
    private void transferDataToWindow() {
        mBlockChanges = true;
        mWavViewAndRuler.resetAfterOrientationChange(new BundleContainer(mDestinationSoundFile, 0, 0,
                mOffset, mZoom, false, mPlayFileFrame, mCursorPos));

        setCursorText();
        UpdateFileInfo();
        mBlockChanges = false;
    }

    public int getCursorPos() {
        return mCursorPos;
    }

    /**
     * Like handleStopPlay, but also re-sends mPlayFileFrame to the view so the marker stays where
     * playback stopped.
     */
    @Override
    public void handlePause() {
        synchronized (this) {
            if (mDestinationSoundFile.getAudioTrack() != null) {
                if (mIsPlaying)
                    mDestinationSoundFile.getAudioTrack().stop();
            }
            setPlayFileFrame(mPlayFileFrame);
            mIsPlaying = false;
            enableDisableButtons();
        }
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void onChannelActionUp(int ach) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ibnMainZoomFit:
                mWavViewAndRuler.fitProject();
                break;
            case R.id.ibnMainZoomIn:
                mWavViewAndRuler.zoomIn();
                break;
            case R.id.ibnMainZoomOut:
                mWavViewAndRuler.zoomOut();
                break;
            case R.id.ibnMainPlay:
                onPlay();
                break;
            case R.id.ibnMainPrevious:
                onStartPlayPos();
                break;
            case R.id.ibnMainNext:
                onEndPlayPos();
                break;
            case R.id.ibnMainZoomSel:
                mWavViewAndRuler.fitSelection();
                break;
            case R.id.btnToStart:
                setCursorPos(0);
                break;
            case R.id.btnToEnd:
                setCursorPos(mDestinationSoundFile.getMaxScreenFrame());
                break;
        }
    }

    /**
     * Saved state wins over the creation arguments, so after recreation the latest cursor, zoom
     * and play position are used rather than the initial ones.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "OnCreateDialog");

        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else {
            if (getArguments() != null) {
                setDataFromBundle(getArguments());
            }
        }
    }

    /**
     * Returns no view when there is no activity or the activity has no sound file; the host must
     * be an EditActivity, since the activity is cast to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() == null)
            return null;
        mActivity = getActivity();
        mDestinationSoundFile = ((EditActivity) getActivity()).getSoundFile();
        if (mDestinationSoundFile == null)
            return null;

        // The audio track and play listener are set up before any button can start playback.
        mDestinationSoundFile.initAudioTrack();
        mDestinationSoundFile.setPlayListener(playListener);
        View r = inflater.inflate(R.layout.merge_destination_fragment, null);
        mWavViewAndRuler = (WavViewAndRuler) r.findViewById(R.id.wavview_and_ruler);
        mWavViewAndRuler.setPlayControlListener(this);
        mWavViewAndRuler.setSoundFile(mDestinationSoundFile);
        mWavViewAndRuler.setNarrowMode(true);
        mWavViewAndRuler.setBorders(15, 0, 15, 0);
        mWavViewAndRuler.setCursorMarkerEnabled(true);

        ibnPlay = (ImageButton) r.findViewById(R.id.ibnMainPlay);
        ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        ibnPlay.setOnClickListener(this);
        ibnPrevious = (ImageButton) r.findViewById(R.id.ibnMainPrevious);
        ibnPrevious.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_backward));
        ibnPrevious.setOnClickListener(this);
        ibnNext = (ImageButton) r.findViewById(R.id.ibnMainNext);
        ibnNext.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_forward));
        ibnNext.setOnClickListener(this);
        ibnZoomIn = (ImageButtonWithInactive) r.findViewById(R.id.ibnMainZoomIn);
        ibnZoomIn.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
        ibnZoomIn.setOnClickListener(this);
        ibnZoomOut = (ImageButtonWithInactive) r.findViewById(R.id.ibnMainZoomOut);
        ibnZoomOut.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
        ibnZoomOut.setOnClickListener(this);
        ibnZoomFit = (ImageButtonWithInactive) r.findViewById(R.id.ibnMainZoomFit);
        ibnZoomFit.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_all));
        ibnZoomFit.setOnClickListener(this);
        btnStart = (ImageButton) r.findViewById(R.id.btnToStart);
        btnStart.setImageDrawable(getIconFontDrawable(MaterialDesignIconic.Icon.gmi_long_arrow_tab));
        btnStart.setOnClickListener(this);
        btnEnd = (ImageButton) r.findViewById(R.id.btnToEnd);
        btnEnd.setImageDrawable(getIconFontDrawable(MaterialDesignIconic.Icon.gmi_long_arrow_tab));
        btnEnd.setOnClickListener(this);
        etMergeTime = (EditTextTime) r.findViewById(R.id.etSelectionStart);
        etMergeTime.setFocusChangedListener(this);
        etMergeTime.setEditorActionListener(this);
        mInfo = (TextView) r.findViewById(R.id.info);

        mIsPlaying = false;
        mHandler = new Handler();
        // Two chained 10 ms delays: the first pushes the stored state into the view, the second
        // then reads the view's minimum zoom and raises a smaller stored zoom, such as 0 from
        // missing arguments, before redrawing and updating the zoom buttons.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                transferDataToWindow();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        double minZoom = mWavViewAndRuler.getMinZoom();
                        Log.i(TAG, "onCreate: zoom = " + mZoom + " minZoom = " + minZoom);
                        if (mZoom < minZoom) {
                            mZoom = minZoom;
                            mWavViewAndRuler.setZoomPub(mZoom);
                        }
                        mWavViewAndRuler.updateDisplay();
                        invalidateOptionsMenu();
                    }
                }, 10);
            }
        }, 10);

        return r;
    }

    /**
     * Called by the view when the user moves the cursor; it updates only the field and text, not
     * the view, because the view already shows the new position.
     */
    @Override
    public void onCursorScreenPosChanged(int pos) {
        Log.i(TAG, "onCursorScreenPosChanged: screenFrames = " + mDestinationSoundFile.getScreenFrames());
        Log.i(TAG, "onCursorScreenPosChanged: pos = " + pos);
        mCursorPos = pos;
        invalidateOptionsMenu();
        setCursorText();
    }

    @Override
    public boolean onEditorAction(EditTextTime v, TextView textView, int actionId, KeyEvent event) {
        // Only the Done action on the time field applies the typed time.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            switch (v.getId())
            {
                case R.id.etSelectionStart:
                    Log.i(TAG, "enter start");
                    setPositionTime();
                    break;
            }
        }
        return false;
    }

    @Override
    public void onEndMarkerLongPress() {

    }

    @Override
    public void onEndScreenPosChanged(int pos) {

    }

    @Override
    public void onFirstDisplayUpdate() {
        Log.i(TAG, "onFirstDisplayUpdate: ");
    }

    /**
     * Gaining focus records the field; losing focus applies the typed time unless a programmatic
     * update is under way, and the flag is raised during the change so nested focus events return
     * early.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v instanceof EditTextTime)
                lastFocused = v;
        } else {
            Log.i(TAG, "onFocusChange v.id = " + v.getId());
            if (mBlockChanges)
                return;
            mBlockChanges = true;
            switch (v.getId()) {
                case R.id.etSelectionStart:
                    Log.i(TAG, "onFocusChange setPosition");
                    setPositionTime();
                    break;
            }
            mBlockChanges = false;
        }
    }

    @Override
    public void onOffsetChanged(int offset) {
        // copy offset to file data;
        mOffset = offset;
    }

    /**
     * Toggles playback: a second call while playing pauses. Playback is silently refused when
     * there is no audio track or the byte width is outside 0..4.
     */
    public synchronized void onPlay() {
        if (mIsPlaying) {
            handlePause();
            return;
        }
        if (mDestinationSoundFile.getAudioTrack() == null) {
            return;
        }
        int bpf = mDestinationSoundFile.getBytewidth();
        if (bpf < 0 || bpf > 4)
        {
            return;
        }

        // if at end of file, start from beginning;
        mPlayStartFileFrame = mPlayFileFrame;
        int pos_file_frame_with_correction = mDestinationSoundFile.screenFrameToFileFrameWithCorrection(mCursorPos);
        if ((mPlayStartFileFrame == mDestinationSoundFile.getFileFrames() - 1) ||
                ((mPlayStartFileFrame == pos_file_frame_with_correction) &&
                        (mCursorPos == mDestinationSoundFile.getMaxScreenFrame()))) {
            mPlayStartFileFrame = 0;
        }

        // end at cursor or at end of file;
        if (mPlayStartFileFrame < pos_file_frame_with_correction) {
            mPlayEndFrame = pos_file_frame_with_correction;
        } else {
            mPlayEndFrame = mDestinationSoundFile.getFileFrames() - 1;
        }

        // if too shot buffer crash
        if ((mPlayEndFrame - mPlayStartFileFrame) * mDestinationSoundFile.getChannels() * 2 < mDestinationSoundFile.getMinAudioBufferSize()) {
            Toast.makeText(getActivity(), R.string.too_shot_play, Toast.LENGTH_SHORT).show();
            return;
        }

        // The thread plays only the blocks between the start and end frames.
        Blocks playBlocks = mDestinationSoundFile.getBlocks().copy(mPlayStartFileFrame, mPlayEndFrame);
        PlayThread t = new PlayThread(playBlocks);
        // The flag is set before the thread starts, so the play listener and the display polling
        // see playback as running from the first buffer.
        mIsPlaying = true;
        enableDisableButtons();
        mWavViewAndRuler.updateDisplay();
        Log.i(TAG, "onPlay: mPlayStartFileFrame = " + mPlayStartFileFrame + " mPlayEndFrame = " + mPlayEndFrame);
        Log.i(TAG, "Play from " + 1.0 * mPlayStartFileFrame / mDestinationSoundFile.getSampleRate() + " to " +
                1.0 * mPlayEndFrame / mDestinationSoundFile.getSampleRate());
        t.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mCursorPos", mCursorPos);
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
    }

    /**
     * A tap on the waveform pauses any playback and moves the play marker to the tapped file
     * frame.
     */
    @Override
    public void onShortTouch(int file_frame) {
        // handle click on wav
        if (mIsPlaying) {
            handlePause();
        }
        setPlayFileFrame(file_frame);
        mWavViewAndRuler.updateDisplay();
    }

    @Override
    public void onShowSelectionChanged(boolean show) {

    }

    @Override
    public void onStartMarkerLongPress() {

    }

    @Override
    public void onStartScreenPosChanged(int pos) {

    }

    /**
     * During playback each redraw reads the track's head position, scales it by the sample rate
     * factor when resampling online, and adds the start frame. Starting at 44100 with head 22050
     * and no resampling gives 66150. The view is then aimed so the marker sits half a display
     * width from the left edge.
     */
    @Override
    public void onWavViewDisplayUpdate() {
        Log.i(TAG, "onWavViewDisplayUpdate: ");
        if (mIsPlaying) {
            Log.i(TAG, "onWavViewDisplayUpdate: playing");
            int oldPlayFileFrame = mPlayFileFrame;
            int previousPosition = mDestinationSoundFile.getAudioTrack().getPlaybackHeadPosition();
            if (mDestinationSoundFile.isOnlineResample())
                previousPosition *= mDestinationSoundFile.getSampleRateFactor();
            previousPosition += mPlayStartFileFrame;
            setPlayFileFrame(previousPosition);
            int screenPos = mDestinationSoundFile.fileFrameToScreenFrame(mPlayFileFrame);
            mWavViewAndRuler.setOffsetGoalNoUpdate(screenPos - mWavViewAndRuler.getHalfDisplayFrames());
            // Reaching the end frame stops playback and clamps the marker exactly to the end
            // frame, since polling can overshoot it.
            if (mPlayFileFrame >= mPlayEndFrame) {
                // selection play end
                Log.i(TAG, "onWavViewDisplayUpdate: play end");
                handleStopPlay();
                setPlayFileFrame(mPlayEndFrame);
            } else if (oldPlayFileFrame == mPlayFileFrame) {
                // may be select underfined area or handset not play it
                playHoldCount++;
                if (playHoldCount > 500) {
                    Log.i(TAG, "onWavViewDisplayUpdate: too long play nothing");
                    handleStopPlay();
                    playHoldCount = 0;
                }
            } else {
                playHoldCount = 0;
            }
        }

    }

    /**
     * Stores the zoom for saving and refreshes which zoom buttons are active.
     */
    @Override
    public void onZoomChanged(double zoom) {
        mZoom = zoom;
        invalidateOptionsMenu();
    }

    /**
     * Reads the typed time into the cursor without the clamping that setPositionTime applies.
     */
    public void transferWindowToData() {
        mCursorPos = mDestinationSoundFile.timeToScreenFrame(etMergeTime.getTimeMilliseconds());
    }

    /**
     * Answers with mIsPlaying, so once pause or stop clears the flag the sound file is told
     * playback is no longer running.
     */
    final SoundFile.SoundFilePlayListener playListener = new SoundFile.SoundFilePlayListener() {
        public boolean reportBufferUpdate() {
            return mIsPlaying;
        }
    };

    /**
     * Runs the blocking audio output off the UI thread; anything touching views is posted back
     * through mHandler.
     */
    private class PlayThread extends Thread {
        private Blocks playBlocks;

        public PlayThread(Blocks _blocks) {
            playBlocks = _blocks;
        }

        @Override
        public void run() {
            // Low priority keeps the audio feed from competing with the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                mDestinationSoundFile.getAudioTrack().play();
                Log.i(TAG, "run: playBocks count = " + playBlocks.getCount());
                // A false result from PlaySound pauses only if playback was not already stopped
                // from the UI side.
                if (!mDestinationSoundFile.PlaySound(playBlocks)) {
                    if (mIsPlaying) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handlePause();
                                Log.e(TAG, "run: play Error");
                            }
                        };
                        mHandler.post(runnable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        handlePause();
                    }
                };
                mHandler.post(runnable);
                return;
            }
        }

    }

}
