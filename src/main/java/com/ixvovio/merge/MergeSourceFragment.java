/*
 * Shows a second sound file (taken from EditActivity.getSecondSoundFile) in a waveform view with a
 * start/end selection, a play cursor, zoom buttons and two time fields. Selection bounds are kept
 * as screen frames and the play cursor as a file frame; every conversion goes through SoundFile.
 * These fields, with scroll offset, zoom and the end-field mode, are read from arguments or saved
 * state in onCreate. onCreateView wires the views, then pushes that state into them after two
 * short handler delays. Edits to the time fields, marker moves in the view and button clicks all
 * write back into the same fields. Playback copies the blocks for a range, plays them on a
 * PlayThread, and advances the cursor from the AudioTrack head on each display update.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.ui.EditTextTime;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.WavViewAndRuler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeSourceFragment extends Fragment implements INeedStop, View.OnClickListener,
        WavViewAndRuler.WavAndRulerListener,
        EditTextTime.TextTimeFocusChangeListener,
        AdapterView.OnItemSelectedListener,
        EditTextTime.EditorActionListener {

    /**
     * Log tag used by every Log.i call in this fragment.
     */
    final private String TAG = "MergeSource";

    private Activity mActivity;
    private TextView mInfo;
    private EditTextTime etStartTime;
    private EditTextTime etSecondTime;
    private WavViewAndRuler mWavViewAndRuler;
    private ImageButton ibnPlay;
    private ImageButton ibnPrevious;
    private ImageButton ibnNext;
    private ImageButtonWithInactive ibnZoomIn;
    private ImageButtonWithInactive ibnZoomOut;
    private ImageButtonWithInactive ibnZoomSel;
    private ImageButtonWithInactive ibnZoomFit;
    private Spinner spSecondTime;


    /**
     * Scroll offset last reported by the waveform view, kept only so it can be saved and restored.
     */
    private int mOffset;
    private double mZoom;
    /**
     * Selection start in screen frames; converted to file frames for playback and to milliseconds
     * for the start field.
     */
    private int mStartScreenPos;
    private int mEndScreenPos;
    /**
     * Play cursor in file frames; setPlayFileFrame keeps it in step with the view.
     */
    private int mPlayFileFrame;
    /**
     * True while values are pushed into the widgets or a field is being applied; onFocusChange
     * returns early while it is set.
     */
    private boolean mBlockChanges;
    private View lastFocused;
    private TimeMode mCurTimeMode;
    private boolean mIsPlaying;
    /**
     * File frame where the current playback run began; the AudioTrack head position is added to it
     * to get the cursor.
     */
    private int mPlayStartFileFrame;
    /**
     * File frame at which onWavViewDisplayUpdate stops the current playback run.
     */
    private int mPlayEndFrame;
    /**
     * Consecutive display updates during playback in which the cursor did not move.
     */
    private int playHoldCount;

    private SoundFile mSoundFile;

    private Handler mHandler;

    /**
     * Builds the argument bundle with the same keys that setDataFromBundle reads and
     * onSaveInstanceState writes: offset 0, zoom 1, cursor 0 and mode 0, which is
     * TimeMode.EndTime.
     */
    public static MergeSourceFragment newInstance(int startScreenFrame, int stopScreenFrame) {
        MergeSourceFragment f = new MergeSourceFragment();

        Bundle args = new Bundle();

        args.putInt("mOffset", 0);
        args.putDouble("mZoom", 1);
        args.putInt("mStartScreenPos", startScreenFrame);
        args.putInt("mEndScreenPos", stopScreenFrame);
        args.putInt("mPlayFileFrame", 0);
        args.putInt("mCurTimeMode", 0);

        f.setArguments(args);

        return f;
    }

    /**
     * Step-forward button: moves the cursor to the next boundary. With a selection of file frames
     * 1000..5000, a cursor at 300 goes to 1000, a cursor at 3000 goes to 5000, and a cursor at or
     * past 5000 goes to the last frame of the file. A running playback is stopped first.
     */
    private void onEndPlayPos() {
        if (mIsPlaying)
            handleStopPlay();
        int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
        if (mPlayFileFrame < startFileFrame) {
            setPlayFileFrame(startFileFrame);
            mWavViewAndRuler.setOffsetGoalStart();
        }
        else if (mPlayFileFrame >= endFileFrame) {
            // The last valid index is frames minus one; the view is scrolled to its maximum screen
            // frame.
            setPlayFileFrame(mSoundFile.getFileFrames() - 1);
            mWavViewAndRuler.setOffsetGoal(mSoundFile.getMaxScreenFrame());
        }
        else {
            setPlayFileFrame(endFileFrame);
            mWavViewAndRuler.setOffsetGoalEnd();
        }
        mWavViewAndRuler.updateDisplay();
    }

    /**
     * Step-back button, the mirror of onEndPlayPos. With a selection of 1000..5000, a cursor at
     * 3000 goes to 1000, one at or before 1000 goes to 0, and one past 5000 goes back to 5000.
     */
    private void onStartPlayPos() {
        if (mIsPlaying)
            handleStopPlay();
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

    /**
     * The int values are what is saved in the bundle and match the spinner positions: 0 is end
     * time, 1 is duration.
     */
    private enum TimeMode {
        EndTime(0),
        Duration(1);

        private final int value;

        TimeMode(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for an unknown value; onCreateView replaces a null mode with EndTime.
         */
        public static TimeMode fromValue(int i) {
            for (TimeMode value : TimeMode.values()) {
                if (value.getValue() == i) {
                    return value;
                }
            }
            return null;
        }
    }

    public int getEndScreenPos() {
        return mEndScreenPos;
    }

    public int getStartScreenPos() {
        return mStartScreenPos;
    }

    /**
     * Returns without effect while the fragment has no activity, because the file description
     * needs a context.
     */
    private void UpdateFileInfo() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        String buffer = mSoundFile.getOriginalFile().getName() + " - " + Helper.getFileDescription(activity, mSoundFile);
        mInfo.setText(buffer);
    }

    /**
     * Only switches the play button between the pause and play icons according to mIsPlaying.
     */
    private void enableDisableButtons() {
        if (mIsPlaying) {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_pause));
        } else {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        }
    }

    /**
     * Every button icon is built here as a light-gray 24dp font icon.
     */
    private Drawable getIconFontDrawable(IIcon icon) {
        return new IconicsDrawable(getActivity()).icon(icon).color(Color.LTGRAY).sizeDp(24);
    }

    private void resetShowSelection(boolean showSelection) {
        onShowSelectionChanged(showSelection);
        mWavViewAndRuler.resetShowSelectionPub(showSelection);
    }

    /**
     * Stops the track only if playback is running, then pushes mPlayFileFrame to the view again so
     * the cursor stays where playback had reached. It synchronizes on the fragment, as onPlay and
     * handleStopPlay do.
     */
    @Override
    public void handlePause() {
        synchronized (this) {
            if (mSoundFile.getAudioTrack() != null && mIsPlaying)
                mSoundFile.getAudioTrack().stop();
            setPlayFileFrame(mPlayFileFrame);
            mIsPlaying = false;
            enableDisableButtons();
        }
    }

    /**
     * Same as handlePause but leaves the cursor alone; callers set the cursor themselves
     * afterwards.
     */
    private void handleStopPlay() {
        synchronized (this) {
            if (mSoundFile.getAudioTrack() != null && mIsPlaying)
                mSoundFile.getAudioTrack().stop();
            mIsPlaying = false;
            enableDisableButtons();
        }
    }


    /**
     * Despite its name, only enables or disables the four zoom buttons from the view's zoom state.
     * Zoom-out and zoom-fit share one condition: both are active whenever the view is not at
     * minimum zoom.
     */
    private void invalidateOptionsMenu() {
        boolean hasItem;
        hasItem = !mWavViewAndRuler.isZoomMax();
        ibnZoomIn.setStateActive(hasItem);
        hasItem = !mWavViewAndRuler.isZoomMin();
        ibnZoomOut.setStateActive(hasItem);
        hasItem = mWavViewAndRuler.canFitSelection();
        ibnZoomSel.setStateActive(hasItem);
        hasItem = !mWavViewAndRuler.isZoomMin();
        ibnZoomFit.setStateActive(hasItem);
    }

    private void setDataFromBundle(Bundle bundle) {
        mOffset = bundle.getInt("mOffset");
        mZoom = bundle.getDouble("mZoom");
        mStartScreenPos = bundle.getInt("mStartScreenPos");
        mEndScreenPos = bundle.getInt("mEndScreenPos");
        mPlayFileFrame = bundle.getInt("mPlayFileFrame");
        // A missing key falls back to EndTime; an unknown stored int gives null here.
        mCurTimeMode = TimeMode.fromValue(bundle.getInt("mCurTimeMode", TimeMode.EndTime.getValue()));
    }

    private void setOffset(int offset) {
        onOffsetChanged(offset);
        mWavViewAndRuler.setOffsetPub(offset);
    }

    /**
     * Every cursor change in this fragment goes through here so the field and the view never
     * disagree.
     */
    private void setPlayFileFrame(int playFileFrame) {
        mPlayFileFrame = playFileFrame;
        mWavViewAndRuler.setPlayFileFramePub(playFileFrame);
    }

    /**
     * In EndTime mode the field shows the end position; in Duration mode it shows end minus start,
     * for example screen frames 1000 and 3000 give the time of 2000 screen frames.
     */
    private void setSecondSelectionText() {
        if (mCurTimeMode == TimeMode.EndTime) {
            etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos));
        } else if (mCurTimeMode == TimeMode.Duration) {
            etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos - mStartScreenPos));
        }
    }

    /**
     * The duration depends on the start, so in Duration mode the second field is refreshed as
     * well; in EndTime mode the end value is unaffected.
     */
    private void setStartSelectionText() {
        etStartTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mStartScreenPos));

        if (mCurTimeMode == TimeMode.Duration) {
            etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos - mStartScreenPos));
        }
    }

    /**
     * Pushes the stored fields into the view and the widgets as one block, with mBlockChanges set
     * so onFocusChange ignores anything that happens meanwhile.
     */
    private void transferDataToWindow() {
        mBlockChanges = true;
        BundleContainer container = new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos,
                mOffset, mZoom, true, mPlayFileFrame, 0);
        mWavViewAndRuler.resetAfterOrientationChange(container);
        // Passing false selects the item without animating the spinner.
        spSecondTime.setSelection(mCurTimeMode.getValue(), false);
        setStartSelectionText();
        setSecondSelectionText();
        UpdateFileInfo();
        mBlockChanges = false;
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void onChannelActionUp(int channel) {

    }

    /**
     * Dispatches the seven transport and zoom buttons by view id; the zoom calls report back
     * through onZoomChanged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnMainPlay:
                onPlay();
                break;
            case R.id.ibnMainPrevious:
                onStartPlayPos();
                break;
            case R.id.ibnMainNext:
                onEndPlayPos();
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "OnCreateFragment");

        // Saved state takes priority over the creation arguments. The log line before
        // setDataFromBundle prints the field's value from before the bundle is read.
        if (savedInstanceState != null) {
            Log.i(TAG, "onCreate: mZoom = " + mZoom);
            setDataFromBundle(savedInstanceState);

        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        Log.i(TAG, "OnCreateView");

        Log.i(TAG, "onCreateView: mZoom = " + mZoom);

        // Returns no view when there is no activity or no second sound file, so nothing below runs
        // in those cases.
        if (getActivity() == null)
            return null;

        mActivity = getActivity();
        mSoundFile = ((EditActivity) getActivity()).getSecondSoundFile();
        if (mSoundFile == null)
            return null;

        // The audio track and play listener are set up before any view exists, so onPlay can check
        // getAudioTrack later.
        mSoundFile.initAudioTrack();
        mSoundFile.setPlayListener(playListener);


        View v = inflater.inflate(R.layout.merge_source_fragment, null);

        mWavViewAndRuler = (WavViewAndRuler) v.findViewById(R.id.wavview_and_ruler);
        mWavViewAndRuler.setPlayControlListener(this);
        mWavViewAndRuler.setSoundFile(mSoundFile);
        mWavViewAndRuler.setNarrowMode(true);
        // Leaves a 15-unit border at the left and right edges of the waveform view and none at the
        // top or bottom.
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

        // The spinner entries come from a resource array, and their order must match TimeMode
        // values because onItemSelected maps position 1 to Duration.
        String[] timeModeArray = getResources().getStringArray(R.array.merge_time_array);
        List<String> timeModes = new ArrayList<String>();
        Collections.addAll(timeModes, timeModeArray);

        spSecondTime = (Spinner) v.findViewById(R.id.spSecondTime);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, timeModes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spSecondTime.setAdapter(adapter);
        spSecondTime.setOnItemSelectedListener(this);

        // When nothing set a valid mode, EndTime is used so later comparisons and
        // mCurTimeMode.getValue() have a value.
        if (mCurTimeMode == null)
            mCurTimeMode = TimeMode.EndTime;
        mIsPlaying = false;

        // Both steps run from the handler 10 ms apart, after onCreateView has returned. The inner
        // step raises a restored zoom that is below the view's minimum: for example a stored zoom
        // of 1 with a minimum of 2.5 becomes 2.5. It then refreshes the zoom buttons.
        mHandler = new Handler();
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
                        invalidateOptionsMenu();
                    }
                }, 10);
            }
        }, 10);

        return v;
    }

    @Override
    public void onCursorScreenPosChanged(int frame) {

    }

    @Override
    public boolean onEditorAction(EditTextTime v, TextView textView, int actionId, KeyEvent event) {


        // Only the Done action applies a value; the method returns false in every case.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // the done button was pressed, apply the entered value
            switch (v.getId()) {
                case R.id.etSelectionEnd:
                    Log.i(TAG, "enter end");
                    // In Duration mode the end field holds a length, so it is applied through
                    // setDuration instead of setEndTime.
                    if (mCurTimeMode == TimeMode.EndTime) {
                        setEndTime();
                    } else if (mCurTimeMode == TimeMode.Duration) {
                        setDuration();
                    }
                    break;
                case R.id.etSelectionStart:
                    Log.i(TAG, "enter start");
                    setStartTime();
                    break;

            }
        }
        return false;
    }

    @Override
    public void onEndMarkerLongPress() {

    }

    /**
     * Called by the waveform view when the end marker moves; the second field is then reformatted
     * for the current mode.
     */
    @Override
    public void onEndScreenPosChanged(int screenPos) {
        mEndScreenPos = screenPos;
        invalidateOptionsMenu();
        setSecondSelectionText();
    }

    @Override
    public void onFirstDisplayUpdate() {
        Log.i(TAG, "onFirstDisplayUpdate: ");
    }

    /**
     * Listen when one of the fields loses focus so that the validation can happen
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus only records the field. The value is applied when focus is lost, so a
        // half-typed time is not validated.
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

        // Set while a field is applied, so a focus change caused by that work is not handled
        // again.
        mBlockChanges = true;

        switch (v.getId()) {
            case R.id.etSelectionEnd:
                Log.i(TAG, "onFocusChange end");
                if (mCurTimeMode == TimeMode.EndTime) {
                    setEndTime();
                } else if (mCurTimeMode == TimeMode.Duration) {
                    setDuration();
                }
                break;
            case R.id.etSelectionStart:
                Log.i(TAG, "onFocusChange start");
                setStartTime();
                break;

        }

        mBlockChanges = false;
    }

    /**
     * Changing the mode only reformats the second field; the selection stays the same. A selection
     * of 2 s to 5 s shows 5 s in EndTime mode and 3 s in Duration mode.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        TimeMode timeMode = position == 1 ? TimeMode.Duration : TimeMode.EndTime;
        if (mCurTimeMode != timeMode) {
            mCurTimeMode = timeMode;
            setSecondSelectionText();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onOffsetChanged(int offset) {
        mOffset = offset;
    }

    /**
     * Toggles playback: a second press pauses. Playback starts only when an audio track exists and
     * the byte width is between 0 and 4.
     */
    public void onPlay() {
        synchronized (this) {
            if (mIsPlaying) {
                handlePause();
                return;
            }
            if (mSoundFile.getAudioTrack() == null) {
                return;
            }
            int bytewidth = mSoundFile.getBytewidth();
            if ((bytewidth >= 0) && (bytewidth <= 4)) {
                mPlayStartFileFrame = mPlayFileFrame;
                int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
                int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
                // Restarts from the beginning when the cursor is on the last file frame, or on the
                // selection end while that end is at the maximum screen frame.
                if (mPlayStartFileFrame == mSoundFile.getFileFrames() - 1 ||
                        (mPlayStartFileFrame == mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) &&
                                mEndScreenPos == mSoundFile.getMaxScreenFrame())) {
                    mPlayStartFileFrame = 0;
                }
                // The end frame follows the same boundary rule as onEndPlayPos. With a selection
                // of 1000..5000, a cursor at 300 plays to 1000 and a cursor at 3000 plays to 5000.
                if (mPlayStartFileFrame < startFileFrame) {
                    mPlayEndFrame = startFileFrame;
                }
                else if (mPlayStartFileFrame >= endFileFrame) {
                    mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                }
                else {
                    mPlayEndFrame = endFileFrame;
                }
                // This size counts two bytes per sample per channel. For example 100 frames with 2
                // channels give 400 bytes, which is refused with a toast when the minimum buffer
                // is 1024.
                int sizeInBytes = (mPlayEndFrame - mPlayStartFileFrame) * mSoundFile.getChannels() * 2;
                if (sizeInBytes < mSoundFile.getMinAudioBufferSize()) {
                    Toast.makeText(getActivity(), R.string.too_shot_play, Toast.LENGTH_SHORT).show();
                    return;
                }
                Blocks blocks = mSoundFile.getBlocks().copy(mPlayStartFileFrame, mPlayEndFrame);
                PlayThread playThread = new PlayThread(blocks);
                // The flag is set before the thread starts, so playListener reports true from the
                // first buffer on.
                mIsPlaying = true;
                enableDisableButtons();
                mWavViewAndRuler.updateDisplay();
                playThread.start();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState: mZoom = " + mZoom);

        // Uses the same keys as newInstance and setDataFromBundle; the mode is stored by its int
        // value.
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
        outState.putInt("mCurTimeMode", mCurTimeMode.getValue());
    }

    /**
     * A tap on the waveform pauses any playback and moves the cursor to the tapped file frame.
     */
    @Override
    public void onShortTouch(int fileFrame) {
        if (mIsPlaying) {
            handlePause();
        }
        setPlayFileFrame(fileFrame);
        mWavViewAndRuler.updateDisplay();
    }

    @Override
    public void onShowSelectionChanged(boolean showSelection) {

    }

    @Override
    public void onStartMarkerLongPress() {

    }

    /**
     * Called by the waveform view when the start marker moves.
     */
    @Override
    public void onStartScreenPosChanged(int screenPos) {
        mStartScreenPos = screenPos;
        invalidateOptionsMenu();
        setStartSelectionText();
    }

    @Override
    public void onWavViewDisplayUpdate() {
        Log.i(TAG, "onWavViewDisplayUpdate: ");
        // During playback the cursor is the AudioTrack head position added to the start frame.
        // With online resampling the head is first multiplied by the rate factor: start 1000, head
        // 441 and factor 2 give 1882.
        if (mIsPlaying) {
            Log.i(TAG, "onWavViewDisplayUpdate: playing");
            int prevPlayFileFrame = mPlayFileFrame;
            int playbackHeadPosition = mSoundFile.getAudioTrack().getPlaybackHeadPosition();
            if (mSoundFile.isOnlineResample()) {
                setPlayFileFrame(playbackHeadPosition * mSoundFile.getSampleRateFactor() + mPlayStartFileFrame);
            } else {
                setPlayFileFrame(playbackHeadPosition + mPlayStartFileFrame);
            }
            int screenFrame = mSoundFile.fileFrameToScreenFrame(mPlayFileFrame);
            // Scrolls so that the cursor sits half a display width from the left edge, which is
            // the middle of the view.
            mWavViewAndRuler.setOffsetGoalNoUpdate(screenFrame - mWavViewAndRuler.getHalfDisplayFrames());
            // Stops once the end frame is reached, and clamps the cursor to it so it never shows
            // past the end.
            if (mPlayFileFrame >= mPlayEndFrame) {
                handleStopPlay();
                setPlayFileFrame(mPlayEndFrame);
            } else if (prevPlayFileFrame == mPlayFileFrame) {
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

    @Override
    public void onZoomChanged(double zoom) {
        mZoom = zoom;
        invalidateOptionsMenu();
    }

    /**
     * Applies a typed duration. The end is start plus duration, capped at the file length, and the
     * start is moved back so the duration is kept. With a 10000 ms file, start 8000 and duration
     * 5000 give end 10000 and start 5000, and the method returns true. With duration 12000 the
     * start would be -2000, so it becomes 0 and the duration shrinks to 10000, and the method
     * returns false.
     */
    public boolean setDuration() {
        Log.i(TAG, "setDuration: ");
        boolean success = true;

        // Selection is now "start + duration", so duration is used to determine
        // the ending of the selection.
        long timeDuration = etSecondTime.getTimeMilliseconds();
        long timeStart = etStartTime.getTimeMilliseconds();
        long timeMax = mSoundFile.getMaxTime();

        long timeEnd = timeStart + timeDuration <= timeMax ?
                timeStart + timeDuration :
                timeMax;
        long timeStartNew = timeEnd - timeDuration;

        if (timeStartNew < 0) {
            timeStartNew = 0;
        }

        boolean startChanged = false;
        if (timeStart != timeStartNew) {
            startChanged = true;
            timeStart = timeStartNew;
        }

        long timeDurationNew = timeEnd - timeStart;
        if (timeDuration != timeDurationNew) {
            success = false;
            timeDuration = timeDurationNew;
        }

        // The start field and marker are touched only when the start moved; the end is always
        // recomputed from the final start and duration.
        if (startChanged) {
            etStartTime.setTimeMilliseconds(timeStart);
            mWavViewAndRuler.setStartScreenPosPub(mSoundFile.timeToScreenFrame(timeStart));
            mStartScreenPos = mSoundFile.timeToScreenFrame(timeStart);
        }

        etSecondTime.setTimeMilliseconds(timeDuration);
        timeEnd = timeStart + timeDuration;
        mEndScreenPos = mSoundFile.timeToScreenFrame(timeEnd);
        mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(timeEnd));
        invalidateOptionsMenu();
        return success;
    }

    /**
     * Clamps the typed end into [0, file length] and then to no earlier than the start, returning
     * false if any clamp applied. Start 4000 with end 2000 gives end 4000. The start is only
     * re-read here: mStartScreenPos is recomputed but the view's start marker is not set.
     */
    public boolean setEndTime() {
        Log.i(TAG, "setEndTime: ");
        boolean success = true;
        long timeStart = etStartTime.getTimeMilliseconds();
        long timeEnd = etSecondTime.getTimeMilliseconds();
        long timeMax = mSoundFile.getMaxTime();
        if (timeEnd < 0) {
            timeEnd = 0;
            success = false;
        } else if (timeEnd > timeMax) {
            timeEnd = timeMax;
            success = false;
        }
        if (timeEnd < timeStart) {
            timeEnd = timeStart;
            success = false;
        }
        etSecondTime.setTimeMilliseconds(timeEnd);
        mStartScreenPos = mSoundFile.timeToScreenFrame(timeStart);
        mEndScreenPos = mSoundFile.timeToScreenFrame(timeEnd);
        mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(timeEnd));
        invalidateOptionsMenu();
        return success;
    }

    /**
     * Clamps the typed start into [0, file length] and returns false if it or the end had to
     * change.
     */
    public boolean setStartTime() {
        boolean success = true;
        long timeStart = etStartTime.getTimeMilliseconds();
        long timeMax = mSoundFile.getMaxTime();
        if (mCurTimeMode == TimeMode.EndTime) {
            long timeEnd = etSecondTime.getTimeMilliseconds();
            if (timeStart < 0) {
                timeStart = 0;
                success = false;
            } else if (timeStart > timeMax) {
                timeStart = timeMax;
                success = false;
            }
            boolean endChanged = false;
            // In EndTime mode the end is pushed up to the start when it falls before it, and stays
            // unchanged otherwise.
            if (timeEnd < timeStart) {
                timeEnd = timeStart;
                endChanged = true;
                success = false;
            }
            if (endChanged) {
                etSecondTime.setTimeMilliseconds(timeEnd);
                mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(timeEnd));
                mEndScreenPos = mSoundFile.timeToScreenFrame(timeEnd);
            }
        } else {
            long duration = etSecondTime.getTimeMilliseconds();
            if (timeStart < 0) {
                timeStart = 0;
                success = false;
            } else if (timeStart > timeMax) {
                timeStart = timeMax;
                success = false;
            }
            boolean endChanged = false;
            // In Duration mode the length is kept unless it would pass the file end. With a 10000
            // ms file, start 7000 and duration 5000 give duration 3000. The end always moves with
            // the start, so it is set in every case.
            if (timeStart + duration > timeMax) {
                duration = timeMax - timeStart;
                endChanged = true;
                success = false;
            }
            long timeEnd = timeStart + duration;
            if (endChanged) {
                etSecondTime.setTimeMilliseconds(duration);
            }
            mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(timeEnd));
            mEndScreenPos = mSoundFile.timeToScreenFrame(timeEnd);
        }
        etStartTime.setTimeMilliseconds(timeStart);
        mStartScreenPos = mSoundFile.timeToScreenFrame(timeStart);
        mWavViewAndRuler.setStartScreenPosPub(mSoundFile.timeToScreenFrame(timeStart));
        invalidateOptionsMenu();
        return success;
    }

    /**
     * Reads both fields back into screen positions without clamping; in Duration mode the end is
     * the start plus the duration converted to screen frames.
     */
    public void transferWindowToData() {
        mStartScreenPos = mSoundFile.timeToScreenFrame(etStartTime.getTimeMilliseconds());
        if (mCurTimeMode == TimeMode.EndTime) {
            mEndScreenPos = mSoundFile.timeToScreenFrame(etSecondTime.getTimeMilliseconds());
        } else {
            mEndScreenPos = mStartScreenPos + mSoundFile.timeToScreenFrame(etSecondTime.getTimeMilliseconds());
        }
    }

    /**
     * Plays one copied block range, so later edits to the selection do not change the running
     * playback.
     */
    private class PlayThread extends Thread {
        private Blocks playBlocks;

        public PlayThread(Blocks blocks) {
            playBlocks = blocks;
        }

        @Override
        public void run() {
            // Playback runs at minimum priority so it competes less with the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                mSoundFile.getAudioTrack().play();
                // If PlaySound reports failure while the fragment still counts as playing,
                // playback is paused on the main thread.
                if (!mSoundFile.PlaySound(playBlocks)) {
                    if (mIsPlaying) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handlePause();
                            }
                        };
                        mHandler.post(runnable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception pauses playback on the main thread, whatever the flag says,
                // because handlePause updates views.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        handlePause();
                    }
                };
                mHandler.post(runnable);
            }
        }
    }

    /**
     * Answers the sound file's buffer-update check with the playing flag, so it reports false as
     * soon as handlePause or handleStopPlay clears mIsPlaying.
     */
    final SoundFile.SoundFilePlayListener playListener = new SoundFile.SoundFilePlayListener() {
        @Override
        public boolean reportBufferUpdate() {
            return mIsPlaying;
        }
    };
}
