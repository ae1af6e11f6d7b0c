/*
 * Lets the user mark a range of the sound file held by the hosting EditActivity on a waveform
 * view, play from a cursor, and type the range as a start time plus either an end time or a
 * duration. The selection, scroll offset, zoom, play cursor and time mode live in fields. onCreate
 * restores them from saved state or arguments, and onCreateView pushes them into the views through
 * a delayed post. The waveform view reports drags, zoom and scrolling back through listener
 * callbacks. Playback runs on a PlayThread, while each display update polls the AudioTrack head to
 * move the cursor and stop at the chosen end frame.
 */
package com.ixvovio.effects.noise;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.Helper;
import com.ixvovio.merge.INeedStop;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.ui.EditTextTime;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.WavViewAndRuler;

import java.util.ArrayList;
import java.util.Collections;

public class NoiseReductionSelNoiseFragment extends Fragment implements INeedStop, View.OnClickListener, WavViewAndRuler.WavAndRulerListener,
        EditTextTime.TextTimeFocusChangeListener, AdapterView.OnItemSelectedListener, EditTextTime.EditorActionListener {
    private final String TAG = "NoiseSelect";
    /**
     * True from the moment onPlay starts a PlayThread until handlePause or handleStopPlay clears
     * it. The playback thread, the play listener and the display updates all read it.
     */
    private boolean mIsPlaying;
    private SoundFile mSoundFile;
    /**
     * Created in onCreateView on the UI thread, so runnables posted from PlayThread, such as
     * handlePause, run there. It also carries the delayed setup steps.
     */
    private Handler mHandler;

    /**
     * Offset and zoom mirror the waveform view: they are updated from its onOffsetChanged and
     * onZoomChanged callbacks and saved with the instance state.
     */
    private int mOffset;
    /**
     * Selection borders are kept in screen frames. Playback code converts them to file frames with
     * screenFrameToFileFrameWithCorrection before comparing them with the cursor.
     */
    private int mStartScreenPos;
    private int mEndScreenPos;
    private double mZoom;

    /**
     * File frame where the current playback began. The AudioTrack head position is added to it to
     * find the cursor.
     */
    private int mPlayStartFileFrame;
    /**
     * Current cursor in file frames. Change it through setPlayFileFrame so the waveform view shows
     * the same position.
     */
    private int mPlayFileFrame;
    /**
     * Exclusive stop point chosen by onPlay. onWavViewDisplayUpdate stops playback once the cursor
     * reaches it.
     */
    private int mPlayEndFrame;


    private WavViewAndRuler mWavViewAndRuler;
    private ImageButton ibnPlay, ibnPrevious, ibnNext;
    private ImageButtonWithInactive ibnZoomIn, ibnZoomOut, ibnZoomSel, ibnZoomFit;
    private TextView mInfo;
    private EditTextTime etStartTime, etSecondTime;
    /**
     * Set while fields are filled in code and while a focus-loss edit is applied, so onFocusChange
     * does nothing during those updates instead of recursing.
     */
    private boolean mBlockChanges;
    private Spinner spSecondTime;
    /**
     * Decides whether etSecondTime holds an end time or a duration. Its value doubles as the
     * spinner position and as the saved int.
     */
    private TimeMode mCurTimeMode;
    /**
     * Counts consecutive display updates during playback in which the cursor did not move. Past
     * 500, playback is treated as stalled.
     */
    private int playHoldCount;
    private View lastFocused;
    private Activity mActivity;

    /**
     * Registered on the sound file in onCreateView. It answers with the playing flag, so it
     * reports false as soon as playback is paused or stopped.
     */
    final SoundFile.SoundFilePlayListener playListener = new SoundFile.SoundFilePlayListener() {
        @Override
        public boolean reportBufferUpdate() {
            return mIsPlaying;
        }
    };

    /**
     * The int value of each mode matches its spinner position (0 end time, 1 duration) and the
     * value stored under "mCurTimeMode".
     */
    private enum TimeMode {
        EndTime(0),
        Duration(1);

        private final int value;

        /**
         * Linear search over the modes. For example 1 gives Duration, while a value with no match,
         * such as 5, gives null, which onCreateView later replaces with EndTime.
         */
        public static TimeMode fromValue(int Value)
        {
            //iterate over all time mode instances
            for(TimeMode timeMode: TimeMode.values()) {
                //check if the value is the same
                if(timeMode.getValue() == Value)
                    return timeMode;
            }
            return null;
        }

        private TimeMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Shows the source file name joined with its description. It is skipped while the fragment is
     * detached, because the description needs an activity.
     */
    private void UpdateFileInfo() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String sourceFileName = mSoundFile.getOriginalFile().getName() + " - " + Helper.getFileDescription(activity, mSoundFile);
            mInfo.setText(sourceFileName);
        }
    }


    /**
     * Plays a copied block range off the UI thread at minimum priority. A failed or thrown
     * playback posts handlePause to the handler so the flag and the button icon are reset on the
     * UI thread.
     */
    private class PlayThread extends Thread {
        private Blocks playBlocks;

        public PlayThread(Blocks blocks) {
            this.playBlocks = blocks;
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                mSoundFile.getAudioTrack().play();
                // A false result only triggers a pause if the fragment still thinks it is playing.
                // After a user pause the flag is already false and nothing is posted.
                if (!mSoundFile.PlaySound(playBlocks)) {
                    if (mIsPlaying) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                handlePause();
                            }
                        };
                        mHandler.post(runnable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                Runnable runnable = new Runnable() {
                    public void run() {
                        handlePause();
                    }
                };
                mHandler.post(runnable);
            }
        }
    }

    /**
     * Only the play button reflects the state, switching between the pause and play icons.
     */
    private void enableDisableButtons() {
        if (mIsPlaying) {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_pause));
        } else {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        }
    }

    private Drawable getIconFontDrawable(IIcon icon) {
        return new IconicsDrawable(getActivity()).icon(icon).color(Color.LTGRAY).sizeDp(24);
    }

    /**
     * Stops the AudioTrack only if playback is running, and unlike handlePause it leaves the
     * cursor untouched. It locks on the fragment, as onPlay and handlePause do, so a toggle cannot
     * interleave with it.
     */
    private void handleStopPlay() {
        synchronized (this) {
            if (mSoundFile.getAudioTrack() != null) {
                if (mIsPlaying) {
                    mSoundFile.getAudioTrack().stop();
                }
            }
            mIsPlaying = false;
            enableDisableButtons();
        }
    }


    /**
     * Despite its name, this touches no menu: it marks the four zoom buttons active or inactive
     * from the waveform view's limits. Fit-to-project is available exactly when zooming out is.
     */
    private void invalidateOptionsMenu() {
        final boolean canZoomIn = !mWavViewAndRuler.isZoomMax();
        ibnZoomIn.setStateActive(canZoomIn);
        final boolean canZoomOut = !mWavViewAndRuler.isZoomMin();
        ibnZoomOut.setStateActive(canZoomOut);
        final boolean canShowSel = mWavViewAndRuler.canFitSelection();
        ibnZoomSel.setStateActive(canShowSel);
        final boolean canShowAll = !mWavViewAndRuler.isZoomMin();
        ibnZoomFit.setStateActive(canShowAll);
    }


    /**
     * The argument keys match those written by onSaveInstanceState, so setDataFromBundle reads
     * both the same way. curTimeMode takes a TimeMode value, 0 or 1.
     */
    public static NoiseReductionSelNoiseFragment newInstance(int offset, double zoom,
                                                             int startScreenPos, int endScreenPos,
                                                             int playFileFrame, int curTimeMode) {
        NoiseReductionSelNoiseFragment fragment = new NoiseReductionSelNoiseFragment();
        Bundle args = new Bundle();

        args.putInt("mOffset", offset);
        args.putDouble("mZoom", zoom);
        args.putInt("mStartScreenPos", startScreenPos);
        args.putInt("mEndScreenPos", endScreenPos);
        args.putInt("mPlayFileFrame", playFileFrame);
        args.putInt("mCurTimeMode", curTimeMode);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnMainPrevious:
                onStartPlayPos();
                break;
            case R.id.ibnMainNext:
                onEndPlayPos();
                break;
            case R.id.ibnMainPlay:
                onPlay();
                break;
            case R.id.ibnMainZoomIn:
                mWavViewAndRuler.zoomIn();
                break;
            case R.id.ibnMainZoomOut:
                mWavViewAndRuler.zoomOut();
                break;
            case R.id.ibnMainZoomSel:
                mWavViewAndRuler.fitSelection();
                break;
            case R.id.ibnMainZoomFit:
                mWavViewAndRuler.fitProject();
                break;
        }
    }


    /**
     * Steps the cursor forward to the next landmark. Example with the selection covering file
     * frames 1000–5000: a cursor at 500 goes to 1000, at 3000 to 5000, and at 5000 or beyond to
     * the last frame of the file, with the view scrolled to match.
     */
    private void onEndPlayPos() {
        if (mIsPlaying) {
            handleStopPlay();
        }
        int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
        if (mPlayFileFrame < startFileFrame) {
            setPlayFileFrame(startFileFrame);
            mWavViewAndRuler.setOffsetGoalStart();
        } else if (mPlayFileFrame >= endFileFrame) {
            setPlayFileFrame(mSoundFile.getFileFrames()-1);
            mWavViewAndRuler.setOffsetGoal(mSoundFile.getMaxScreenFrame());
        } else {
            setPlayFileFrame(endFileFrame);
            mWavViewAndRuler.setOffsetGoalEnd();
        }
        mWavViewAndRuler.updateDisplay();
    }

    /**
     * Mirror of onEndPlayPos, stepping backward. With a selection of 1000–5000, a cursor at 1000
     * or earlier goes to 0, a cursor inside goes to 1000, and a cursor past 5000 goes to 5000.
     */
    private void onStartPlayPos() {
        if (mIsPlaying) {
            handleStopPlay();
        }
        int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
        if (mPlayFileFrame <= startFileFrame) {
            setPlayFileFrame(0);
            mWavViewAndRuler.setOffsetGoal(0);
        } else if (mPlayFileFrame > endFileFrame) {
            setPlayFileFrame(endFileFrame);
            mWavViewAndRuler.setOffsetGoalEnd();
        } else {
            setPlayFileFrame(startFileFrame);
            mWavViewAndRuler.setOffsetGoalStart();
        }
        mWavViewAndRuler.updateDisplay();
    }


    @Override
    public void onWavViewDisplayUpdate() {
        Log.i(TAG, "onWavViewDisplayUpdate: ");
        if (mIsPlaying) {
            Log.i(TAG, "onWavViewDisplayUpdate: playing");
        int lastPlay = mPlayFileFrame;
        int audioTrackPlayPos = mSoundFile.getAudioTrack().getPlaybackHeadPosition();
        // With online resampling the head counts output frames, so it is scaled back to file
        // frames. For example, a head at 2000 with a factor of 2 and a start of 10000 puts the
        // cursor at 14000.
        if (mSoundFile.isOnlineResample()) {
            audioTrackPlayPos *= mSoundFile.getSampleRateFactor();
        }
        setPlayFileFrame(audioTrackPlayPos + mPlayStartFileFrame);

        int screenPlayPos = mSoundFile.fileFrameToScreenFrame(mPlayFileFrame);
        // Offset goal is the cursor's screen frame minus half the displayed frames, which keeps
        // the cursor in the middle of the view while it plays.
        mWavViewAndRuler.setOffsetGoalNoUpdate(screenPlayPos - mWavViewAndRuler.getHalfDisplayFrames());

        // The head can pass the end frame between refreshes, so after stopping the cursor is
        // clamped back to mPlayEndFrame.
        if (mPlayFileFrame >= mPlayEndFrame) {
            handleStopPlay();
            setPlayFileFrame(mPlayEndFrame);
        } else {
            // An unchanged cursor counts toward the stall limit, and any movement resets the
            // count. After more than 500 frozen updates in a row, playback is stopped.
            if (lastPlay == mPlayFileFrame) {
                playHoldCount++;
                if (playHoldCount > 500) {
                    handleStopPlay();
                    playHoldCount = 0;
                }
            } else {
                playHoldCount = 0;
            }
        }
        }
    }

    @Override
    public void onOffsetChanged(int offsetFrames) {
        this.mOffset = offsetFrames;
    }

    @Override
    public void onZoomChanged(double zoomLevel) {
        // A new zoom level can reach or leave the zoom limits, so the zoom buttons are
        // re-evaluated.
        this.mZoom = zoomLevel;

        invalidateOptionsMenu();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "OnCreateFragment");
        if (savedInstanceState != null) {
            Log.i(TAG, "onCreate: mZoom = " + mZoom);
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }
    }

    /**
     * Requires mWavViewAndRuler, so it may only run after onCreateView has found the view.
     */
    private void setPlayFileFrame(int playFileFrame) {
        this.mPlayFileFrame = playFileFrame;
        mWavViewAndRuler.setPlayFileFramePub(playFileFrame);
    }

    private void setOffset(int mOffset) {
        this.onOffsetChanged(mOffset);

        mWavViewAndRuler.setOffsetPub(mOffset);
    }


    private void resetShowSelection(boolean showSelection) {
        this.onShowSelectionChanged(showSelection);

        mWavViewAndRuler.resetShowSelectionPub(showSelection);
    }

    /**
     * Missing int keys read as 0. The mode read here can be null for an unknown value, which
     * onCreateView then replaces.
     */
    private void setDataFromBundle(Bundle savedInstanceState) {
        mOffset = savedInstanceState.getInt("mOffset");
        mZoom = savedInstanceState.getDouble("mZoom");
        mStartScreenPos = savedInstanceState.getInt("mStartScreenPos");
        mEndScreenPos = savedInstanceState.getInt("mEndScreenPos");
        mPlayFileFrame = savedInstanceState.getInt("mPlayFileFrame");
        mCurTimeMode = TimeMode.fromValue(savedInstanceState.getInt("mCurTimeMode", 0));
    }

    /**
     * In end-time mode the field shows the time of the end marker. In duration mode it shows the
     * time of the span between the markers.
     */
    private void setSecondSelectionText() {
        if (mCurTimeMode == TimeMode.EndTime) {
            long duration = mSoundFile.screenFrameToTime(mEndScreenPos);
            etSecondTime.setTimeMilliseconds(duration);
        } else if (mCurTimeMode == TimeMode.Duration) {
            long duration = mSoundFile.screenFrameToTime(mEndScreenPos - mStartScreenPos);
            etSecondTime.setTimeMilliseconds(duration);
        }
    }

    /**
     * Moving the start changes the duration, so in duration mode the second field is refreshed as
     * well. The end-time field does not depend on the start.
     */
    private void setStartSelectionText() {
        long time = mSoundFile.screenFrameToTime(mStartScreenPos);
        etStartTime.setTimeMilliseconds(time);

        if (mCurTimeMode == TimeMode.Duration) {
            long duration = mSoundFile.screenFrameToTime(mEndScreenPos - mStartScreenPos);
            etSecondTime.setTimeMilliseconds(duration);
        }
    }

    /**
     * Pushes all stored state into the waveform view through a BundleContainer, then sets the
     * spinner and both time fields. mBlockChanges stays set for the whole sequence so the
     * programmatic updates are not taken as user edits.
     */
    private void transferDataToWindow() {
        mBlockChanges = true;
        BundleContainer bundleContainer = new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos, mOffset, mZoom, true, mPlayFileFrame, 0);
        mWavViewAndRuler.resetAfterOrientationChange(bundleContainer);
        // Passing false skips the animation. The matching mode makes onItemSelected see no change.
        spSecondTime.setSelection(mCurTimeMode.getValue(), false);
        setStartSelectionText();
        setSecondSelectionText();
        UpdateFileInfo();
        mBlockChanges = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null instead of a view when the fragment is detached or the host has no sound
        // file loaded. The host must be an EditActivity for the cast to succeed.
        Log.i(TAG, "OnCreateView");
        Log.i(TAG, "onCreateView: mZoom = " + mZoom);
        if (getActivity() == null) {
            // fragment is not attached
            return null;
        }

        mActivity = getActivity();
        mSoundFile = ((EditActivity) getActivity()).getSoundFile();
        if (mSoundFile == null) {
            // no sound file loaded
            return null;
        }

        // The AudioTrack has to exist before onPlay, handlePause and the display updates query it.
        mSoundFile.initAudioTrack();
        mSoundFile.setPlayListener(playListener);

        View v = inflater.inflate(R.layout.merge_source_fragment, null);
        mWavViewAndRuler = (WavViewAndRuler) v.findViewById(R.id.wavview_and_ruler);
        mWavViewAndRuler.setPlayControlListener(this);
        mWavViewAndRuler.setSoundFile(mSoundFile);
        mWavViewAndRuler.setNarrowMode(true);
        mWavViewAndRuler.setBorders(15, 0, 15, 0);

        ibnPlay = (ImageButton) v.findViewById(R.id.ibnMainPlay);
        ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        ibnPlay.setOnClickListener(this);

        ibnPrevious = (ImageButton) v.findViewById(R.id.ibnMainPrevious);
        ibnPrevious.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_backward));
        ibnPrevious.setOnClickListener(this);

        ibnNext = (ImageButton) v.findViewById(R.id.ibnMainNext);
        ibnNext.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_forward));
        ibnNext.setOnClickListener(this);


        ibnZoomIn = (ImageButtonWithInactive) v.findViewById(R.id.ibnMainZoomIn);
        ibnZoomIn.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
        ibnZoomIn.setOnClickListener(this);

        ibnZoomOut = (ImageButtonWithInactive) v.findViewById(R.id.ibnMainZoomOut);
        ibnZoomOut.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
        ibnZoomOut.setOnClickListener(this);

        ibnZoomSel = (ImageButtonWithInactive) v.findViewById(R.id.ibnMainZoomSel);
        ibnZoomSel.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_selected));
        ibnZoomSel.setOnClickListener(this);

        ibnZoomFit = (ImageButtonWithInactive) v.findViewById(R.id.ibnMainZoomFit);
        ibnZoomFit.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_all));
        ibnZoomFit.setOnClickListener(this);

        etStartTime = (EditTextTime) v.findViewById(R.id.etSelectionStart);
        etStartTime.setFocusChangedListener(this);
        etStartTime.setEditorActionListener(this);

        etSecondTime = (EditTextTime) v.findViewById(R.id.etSelectionEnd);
        etSecondTime.setFocusChangedListener(this);
        etSecondTime.setEditorActionListener(this);

        mInfo = (TextView) v.findViewById(R.id.info);

        // The order of these strings must follow the TimeMode values, because onItemSelected maps
        // position 1 to Duration and every other position to EndTime.
        String[] timeModesArray = getResources().getStringArray(R.array.merge_time_array);
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, timeModesArray);

        spSecondTime = (Spinner) v.findViewById(R.id.spSecondTime);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,R.layout.spinner_item, list);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSecondTime.setAdapter(adapter);
        spSecondTime.setOnItemSelectedListener(this);

        // A view without a restored or requested mode begins in end-time mode.
        if (mCurTimeMode == null) {
            mCurTimeMode = TimeMode.EndTime;
        }

        mIsPlaying = false;

        // Two chained posts of 10 ms each: the first hands the state to the view after creation,
        // and the second then clamps the zoom to the view's minimum and refreshes the zoom
        // buttons.
        mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {
            public void run() {
                transferDataToWindow();

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        double minZoom = mWavViewAndRuler.getMinZoom();
                        Log.i(TAG, "onCreate: zoom = " + mZoom + " minZoom = " + minZoom);
                        // A restored zoom below the view's current minimum is raised to it. For
                        // example, a saved 0.5 against a minimum of 1.0 becomes 1.0, and the view
                        // is told.
                        if (mZoom < minZoom) {
                            mZoom = minZoom;
                            mWavViewAndRuler.setZoomPub(mZoom);
                        }

                        invalidateOptionsMenu();
                    }
                }, 10);

            }
        }, 10);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState: mZoom = " + mZoom);
        // Writes the same keys that newInstance uses, so a recreated fragment resumes with the
        // same selection, view, cursor and mode.
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
        outState.putInt("mCurTimeMode", mCurTimeMode.getValue());
    }

    @Override
    public void onStartScreenPosChanged(int pos) {
        this.mStartScreenPos = pos;
        invalidateOptionsMenu();

        setStartSelectionText();
    }

    @Override
    public void onEndScreenPosChanged(int pos) {
        this.mEndScreenPos = pos;
        invalidateOptionsMenu();

        setSecondSelectionText();
    }

    @Override
    public void onShowSelectionChanged(boolean showSelection) {
    }

    @Override
    public void onChannelActionUp(int channelHeight) {

    }

    @Override
    public void onShortTouch(int screenFrame) {
        if (mIsPlaying) {
            handlePause();
        }
        setPlayFileFrame(screenFrame);
        mWavViewAndRuler.updateDisplay();
    }

    @Override
    public void onStartMarkerLongPress() {
    }

    @Override
    public void onEndMarkerLongPress() {
    }

    @Override
    public void onCursorScreenPosChanged(int curPos) {

    }

    @Override
    public void onFirstDisplayUpdate() {
        Log.i(TAG, "onFirstDisplayUpdate: ");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v instanceof EditTextTime) {
                lastFocused = v;
            }
            return;
        }
        Log.i(TAG, "onFocusChange v.id = " + v.getId());
        if (mBlockChanges) {
            return;
        }
        mBlockChanges = true;
        switch (v.getId()) {
            case R.id.etSelectionStart:
                Log.i(TAG, "onFocusChange start");
                setStartTime();
                break;
            case R.id.etSelectionEnd:
                Log.i(TAG, "onFocusChange end");
                if (mCurTimeMode == TimeMode.EndTime) {
                    setEndTime();
                } else if (mCurTimeMode == TimeMode.Duration) {
                    setDuration();
                }
                break;
        }
        mBlockChanges = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        TimeMode newTimeMode;
        if (i != 1) {
            newTimeMode = TimeMode.EndTime;
        } else {
            newTimeMode = TimeMode.Duration;
        }
        if (mCurTimeMode != newTimeMode) {
            mCurTimeMode = newTimeMode;
            // обновим вторую позицию
            setSecondSelectionText();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onEditorAction(EditTextTime v, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            switch (v.getId()) {
                case R.id.etSelectionStart:
                    Log.i(TAG, "enter start");
                    setStartTime();
                    break;
                case R.id.etSelectionEnd:
                    Log.i(TAG, "enter end");
                    if (mCurTimeMode == TimeMode.EndTime) {
                        setEndTime();
                    } else if (mCurTimeMode == TimeMode.Duration) {
                        setDuration();
                    }
                    break;
            }
        }
        return false;
    }


    /**
     * Clamps the typed start to 0..maxTime and then adjusts the second value to fit. It returns
     * true only if nothing had to be corrected. Duration example with maxTime 10000 ms: start 8000
     * and duration 5000 give end 13000, which is cut to 10000, so the duration becomes 2000 and
     * the method returns false.
     */
    public boolean setStartTime() {
        long newStartTime = etStartTime.getTimeMilliseconds();
        long maxTime = mSoundFile.getMaxTime();
        long endTime;

        boolean startChanged = false;
        boolean secondChanged = false;
        if (mCurTimeMode == TimeMode.EndTime) {
            endTime = etSecondTime.getTimeMilliseconds();
            if (newStartTime < 0) {
                // коррекция до 0
                newStartTime = 0;
                startChanged = true;
            } else if (newStartTime > maxTime) {
                // коррекция до макс. продолжительности
                newStartTime = maxTime;
                startChanged = true;
            }

            // In end-time mode an end before the new start is pushed up to the start, and the end
            // marker is only moved when that happens.
            if (endTime < newStartTime) {
                // коррекция позиции конца
                endTime = newStartTime;
                secondChanged = true;
            }

            // устанавливаем новые позиции во время начала и конца
            if (secondChanged) {
                etSecondTime.setTimeMilliseconds(endTime);
                mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(endTime));
                mEndScreenPos = mSoundFile.timeToScreenFrame(endTime);
            }

        } else { // Duration  mode
            long duration = etSecondTime.getTimeMilliseconds();
            if (newStartTime < 0) {
                // коррекция до 0
                newStartTime = 0;
                startChanged = true;
            } else if (newStartTime > maxTime) {
                // коррекция до макс. продолжительности
                newStartTime = maxTime;
                startChanged = true;
            }

            // In duration mode the duration is kept and the end follows the start unless it runs
            // past maxTime.
            endTime = newStartTime + duration;

            if (endTime > maxTime) {
                // коррекция продолжительности
                duration = maxTime - newStartTime;
                secondChanged = true;
                endTime = maxTime;
            }

            // устанавливаем новые позиции во время начала и конца
            if (secondChanged) {
                etSecondTime.setTimeMilliseconds(duration);
            }
            // The end marker always moves here, since it follows the start even when the duration
            // is unchanged.
            mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(endTime));
            mEndScreenPos = mSoundFile.timeToScreenFrame(endTime);
        }

        // The field is rewritten with the clamped value, and both the stored and the displayed
        // start marker are moved to it.
        etStartTime.setTimeMilliseconds(newStartTime);
        mStartScreenPos = mSoundFile.timeToScreenFrame(newStartTime);
        mWavViewAndRuler.setStartScreenPosPub(mSoundFile.timeToScreenFrame(newStartTime));
        invalidateOptionsMenu();
        return !startChanged && !secondChanged;
    }

    /**
     * Clamps the typed end to 0..maxTime and then to no earlier than the start. For example, start
     * 3000 and typed end 2000 become end 3000, and the method returns false. Only the end marker
     * is sent to the view, while the start position is recomputed from its field.
     */
    public boolean setEndTime() {
        Log.i(TAG, "setEndTime: ");
        long startTime = this.etStartTime.getTimeMilliseconds();
        long endTime = this.etSecondTime.getTimeMilliseconds();
        long maxTime = mSoundFile.getMaxTime();

        boolean endChanged = false;
        // проверяем позиции на корректность
        if (endTime < 0) {
            endTime = 0;
            endChanged = true;
        } else if (endTime > maxTime) {
            endTime = maxTime;
            endChanged = true;
        }

        if (endTime < startTime) {
            endTime = startTime;
            endChanged = true;
        }

        // устанавливаем новые позиции во время начала и конца
        etSecondTime.setTimeMilliseconds(endTime);
        mStartScreenPos = mSoundFile.timeToScreenFrame(startTime);
        mEndScreenPos = mSoundFile.timeToScreenFrame(endTime);
        mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(endTime));

        invalidateOptionsMenu();
        return !endChanged;
    }

    /**
     * Keeps the typed duration where it can, by shifting the start back instead of shortening the
     * range. With maxTime 10000, start 8000 and duration 5000 become start 5000 and end 10000,
     * returning true. Duration 12000 at start 0 becomes 10000, returning false. The result
     * reflects only a duration change, not a moved start.
     */
    public boolean setDuration() {
        Log.i(TAG, "setDuration: ");
        long pos1 = this.etSecondTime.getTimeMilliseconds();
        long pos0 = this.etStartTime.getTimeMilliseconds();
        long maxTime = mSoundFile.getMaxTime();

        boolean pos0Changed = false;
        boolean durationChanged = false;

        long endTime = pos0 + pos1;
        if (endTime > maxTime) {
            endTime = maxTime;
        }

        long newStartTime = endTime - pos1;
        if (newStartTime < 0) {
            newStartTime = 0;
        }

        if (pos0 != newStartTime) {
            pos0 = newStartTime;
            pos0Changed = true;
        }

        long duration = endTime - pos0;
        if (pos1 != duration) {
            pos1 = duration;
            durationChanged = true;
        }

        // устанавливаем новые позиции во время начала и конца
        if (pos0Changed) {
            this.etStartTime.setTimeMilliseconds(pos0);
            mWavViewAndRuler.setStartScreenPosPub(mSoundFile.timeToScreenFrame(pos0));
            mStartScreenPos = mSoundFile.timeToScreenFrame(pos0);
        }

        this.etSecondTime.setTimeMilliseconds(pos1);

        mEndScreenPos = mSoundFile.timeToScreenFrame(endTime);
        mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(endTime));
        invalidateOptionsMenu();
        return !durationChanged;
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * These getters return the same values newInstance accepts, so the state can be handed to a
     * new instance.
     */
    public int getEndScreenPos() {
        return mEndScreenPos;
    }

    public int getPlayFileFrame() {
        return mPlayFileFrame;
    }

    public int getStartScreenPos() {
        return mStartScreenPos;
    }

    public double getZoom() {
        return mZoom;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getCurTimeMode() {
        return mCurTimeMode.getValue();
    }

    /**
     * Reads the typed times back into screen positions without clamping. In duration mode the end
     * is the start plus the screen frames of the duration.
     */
    public void transferDataFromWindow() {
        mStartScreenPos = mSoundFile.timeToScreenFrame(this.etStartTime.getTimeMilliseconds());
        if (mCurTimeMode == TimeMode.EndTime) {
            mEndScreenPos = mSoundFile.timeToScreenFrame(this.etSecondTime.getTimeMilliseconds());
        } else {
            mEndScreenPos = mStartScreenPos + mSoundFile.timeToScreenFrame(this.etSecondTime.getTimeMilliseconds());
        }
    }

    /**
     * Toggles playback: a second call while playing pauses. It returns without playing if the
     * sample width is outside 0..4.
     */
    public void onPlay() {
        synchronized (this) {
            if (!mIsPlaying) {
                    if (mSoundFile.getAudioTrack() != null) {
                        if (mSoundFile.getBytewidth() < 0 || mSoundFile.getBytewidth() > 4) {
                            return;
                        }
                        mPlayStartFileFrame = mPlayFileFrame;
                        int screenStartPos = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
                        int screenEndPos = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);

                        // A cursor on the last file frame, or on the selection end when the
                        // selection reaches the end of the file, restarts from frame 0 instead of
                        // playing nothing.
                        if (mPlayStartFileFrame == mSoundFile.getFileFrames() - 1 || (mPlayStartFileFrame == screenEndPos && mEndScreenPos == mSoundFile.getMaxScreenFrame())) {
                            mPlayStartFileFrame = 0;
                        }

                        // The end frame depends on where the cursor is. With a selection of
                        // 1000–5000, a cursor at 500 plays to 1000, at 3000 plays to 5000, and at
                        // 5000 or later plays to the end of the file.
                        if (mPlayStartFileFrame < screenStartPos) {
                            mPlayEndFrame = screenStartPos;
                        } else if (mPlayStartFileFrame >= screenEndPos) {
                            mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                        } else {
                            mPlayEndFrame = screenEndPos;
                        }

                        // The range is measured as frames × channels × 2 and compared with the
                        // minimum AudioTrack buffer size. For example, 100 stereo frames give 400,
                        // and a range below the minimum only shows a toast.
                        if ((mPlayEndFrame - mPlayStartFileFrame) * (mSoundFile.getChannels() * 2) < mSoundFile.getMinAudioBufferSize()) {
                            Toast.makeText(getActivity(), R.string.too_shot_play, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The thread receives its own copy of the block range from the start to
                        // the end frame.
                        Blocks playBlocks = mSoundFile.getBlocks().copy(mPlayStartFileFrame, mPlayEndFrame);

                        PlayThread playThread = new PlayThread(playBlocks);
                        // The flag is set before the thread starts, so the play listener and the
                        // first display update already see playback as running.
                        mIsPlaying = true;
                        enableDisableButtons();
                        mWavViewAndRuler.updateDisplay();
                        playThread.start();

                    } else {
                        //player not initialized
                        return;
                    }
            } else {
                handlePause();
            }
        }
    }

    @Override
    public void handlePause() {
        synchronized (this) {
            if (mSoundFile.getAudioTrack() != null) {
                if (mIsPlaying) {
                    mSoundFile.getAudioTrack().stop();
                }
            }
            setPlayFileFrame(mPlayFileFrame);
            mIsPlaying = false;
            enableDisableButtons();
        }
    }

}
