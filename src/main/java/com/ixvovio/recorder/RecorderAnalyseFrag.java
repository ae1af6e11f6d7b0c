/*
 * Drives the analyse page of the recorder's view pager: it records, plays back and saves audio,
 * and shows a live instrument panel while recording in mono. Button clicks pass through a debounce
 * in onClick and then go to recording and playback methods inherited from BaseRecorderFragment.
 * Recorder state changes arrive as UpdateUiEvent, and updateAnalyseUi rebuilds every button,
 * indicator and title from mRecorder.state(). It then restarts a timer chain that reposts itself
 * every 500 ms. Event bus registration lasts from onStart to onStop, and onCreateView must run
 * first because it creates the mInstrumentPanel that the later lifecycle methods use.
 * Visualisation preferences and a screen wake lock are applied whenever an UpdateVizPrefsEvent
 * arrives, which includes every onResume.
 */
package com.ixvovio.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixvovio.R;
import com.ixvovio.recorder.audio_analyse.InstrumentPanel;
import com.ixvovio.recorder.event_bus.Events;
import com.ixvovio.recorder.event_bus.UpdateUiEvent;
import com.ixvovio.recorder.utils.dsp.Window;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecorderAnalyseFrag extends BaseRecorderFragment implements View.OnClickListener {

    // region BIND VIEW
    @BindView(R.id.stateProgressBarViz) ProgressBar mStateProgressBarViz;
    /**
     * Like mStateProgressBarViz above, these views are injected by ButterKnife.bind in
     * onCreateView and stay null until it runs.
     */
    @BindView(R.id.recProgressWheelViz) ProgressBar recProgressViz;
    @BindView(R.id.playButtonViz) ImageButton mPlayButtonViz;
    @BindView(R.id.stopButtonViz) ImageButton mStopButtonViz;
    @BindView(R.id.pauseButtonViz) ImageButton mPauseButtonViz;
    @BindView(R.id.btnGoToMain) ImageButton btnGoToMain;
    @BindView(R.id.btnSaveViz) ImageButton btnSaveViz;
    @BindView(R.id.btnEditViz) ImageButton btnEditViz;
    @BindView(R.id.text_file_name_analyse) EditText mFileNameEditTextAnalyse;
    @BindView(R.id.timerViewViz) TextView mTimerViewViz;
    @BindView(R.id.push_btn_analyse_txt) TextView mPushBtnTxt;
    @BindView(R.id.stateLEDViz) ImageView mStateLEDViz;
    @BindView(R.id.recordButtonViz) ImageButton mRecordButtonViz;
    /**
     * Container that initAnalyseViews adds the instrument panel to; it becomes visible only in the
     * mono recording state of updateAnalyseUi.
     */
    @BindView(R.id.panelLayout) FrameLayout layout;
    // endregion
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Set in onCreateView; updateVizPrefs needs it before it can create the wake lock.
     */
    protected PowerManager powerManager = null;
    /**
     * Created lazily in updateVizPrefs, released in onStop, and set back to null when keepAwake is
     * turned off.
     */
    protected PowerManager.WakeLock wakeLock = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * mUpdateTimer runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Created in initAnalyseViews; onStart, onResume, onStop and updateVizPrefs call it without a
     * null check.
     */
    private InstrumentPanel mInstrumentPanel;
    /**
     * Refreshed from preferences on each pager scroll and each panel show/hide event, so a mode
     * change in settings is picked up without restarting.
     */
    int channelConfig;

    /**
     * Used only as a Runnable posted to mHandler, never started as a thread. Each run calls
     * updateTimerView, which posts this object again while recording or playing.
     */
    private Thread mUpdateTimer = new Thread()
    {
        public void run()
        {
            // mStopUiUpdate breaks the 500 ms chain, because updateTimerView is the only place
            // that reschedules this runnable.
            if (!mStopUiUpdate) updateTimerView();
        }
    };


    /**
     * The record button doubles as pause while recording; this restores its microphone icon.
     */
    private void changePauseToRecordBtn() {
        mRecordButtonViz.setImageResource(R.drawable.ic_mic_white_36dp);
    }


    private void changeRecordToPauseBtn() {
        mRecordButtonViz.setImageResource(R.drawable.ic_pause_white_36dp);
    }


    /**
     * Play/pause and stop/save are swapped pairs: each helper below hides one view of a pair and
     * shows the other, so only one of a pair is ever visible.
     */
    private void disableAnalysePlayerPauseButton() {
        mPauseButtonViz.setVisibility(View.GONE);
        mPlayButtonViz.setVisibility(View.VISIBLE);
    }


    private void disableAnalyseSaveButton() {
        btnSaveViz.setVisibility(View.GONE);
        mStopButtonViz.setVisibility(View.VISIBLE);
    }


    private void enableAnalyseSaveButton() {
        mStopButtonViz.setVisibility(View.GONE);
        btnSaveViz.setVisibility(View.VISIBLE);
    }


    private void enablePlayerPauseButton() {
        mPlayButtonViz.setVisibility(View.GONE);
        mPauseButtonViz.setVisibility(View.VISIBLE);
    }


    /**
     * Zeroing mLastClickTime makes the first click pass the debounce in onClick, because the
     * current time minus zero is far above 1500 ms.
     */
    private void initAnalyseViews() {
        mStateLEDViz.setAlpha(0.2f);
        recProgressViz.setVisibility(View.VISIBLE);
        mTimerFormat = getResources().getString(R.string.timer_format);
        mLastClickTime = 0;
        mLastButtonId = 0;

        mRecordButtonViz.setOnClickListener(this);
        mStopButtonViz.setOnClickListener(this);
        mPauseButtonViz.setOnClickListener(this);
        mPlayButtonViz.setOnClickListener(this);
        btnEditViz.setOnClickListener(this);
        btnGoToMain.setOnClickListener(this);
        btnSaveViz.setOnClickListener(this);

        // A new panel is made on every view creation and attached to the bound container;
        // setZOrderOnTop places its surface above the fragment's other views.
        mInstrumentPanel = new InstrumentPanel(getActivity());
        layout.addView(mInstrumentPanel);
        mInstrumentPanel.setZOrderOnTop(true);
    }


    /**
     * The page number goes into the arguments bundle, which Android keeps when it recreates the
     * fragment.
     */
    static RecorderAnalyseFrag newInstance(int page) {
        RecorderAnalyseFrag fragment = new RecorderAnalyseFrag();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PAGE_NUMBER, page);
        fragment.setArguments(args);
        return fragment;
    }


    /* Refreshes the channel mode and the hint text whenever the pager scrolls. */
    private void pageChangeListener() {
        // The pager holds a single listener of this kind, so setting it replaces any earlier one.
        // In stereo mode the scroll callback hides the panel and shows a warning; in mono it
        // restores the hint text only and leaves the panel's visibility to updateAnalyseUi.
        soundRecorder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                /* Get current channel mode */
                channelConfig = SoundRecorderPreferenceActivity.getMode(getContext());
                if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                    mPushBtnTxt.setText(R.string.stereo_mode_not_working_accurately);
                    layout.setVisibility(View.GONE);
                } else {
                    mPushBtnTxt.setText(R.string.push_btn_analyse_txt);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    private void showExitButtons() {
        mFileNameEditTextAnalyse.setVisibility(View.VISIBLE);
        mShowFinishButtons = true;
    }


    /**
     * Formats hours, minutes and seconds from the recorder's progress or total length. For
     * example, time 3725 gives 1, 2 and 5 to mTimerFormat. During playback, 30 out of a 120 sample
     * length sets the bar to 25.
     */
    private void updateTimerView() {
        int state = mRecorder.state();

        // 1 = recording, 2 = playing
        boolean ongoing = state == Recorder.RECORDING_STATE || state == Recorder.PLAYING_STATE;

        // While idle or paused, the timer shows the whole sample length instead of the position.
        long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
        String timeStr = String.format(mTimerFormat, time / 3600, (time / 60) % 60, time % 60);
        mTimerViewViz.setText(timeStr);

        if (state == Recorder.PLAYING_STATE) {
            mStateProgressBarViz.setProgress((int) (100 * time / mRecorder.sampleLength()));
        } else if (state == Recorder.RECORDING_STATE) {
            updateTimeRemaining();
        }

        // Rescheduling happens only while recording or playing, so the chain ends by itself on any
        // other state. updateAnalyseUi calls this method on each state change to start it again.
        if (ongoing)
            mHandler.postDelayed(mUpdateTimer, 500);
    }


    @Subscribe
    public void clearFileName(Events.ClearFileNameEvent clearFileNameEvent) {
        // A false flag leaves the field untouched.
        if (clearFileNameEvent.isClear()) {
            mFileNameEditTextAnalyse.setText("");
        }
    }


    void edit() {
        // Renaming is delegated to the base class, using the text in the file name field.
        onEdit(mFileNameEditTextAnalyse);
    }


    void goPreviousPage() {
        // Smooth-scrolls the shared pager back to the first page.
        soundRecorder.viewPager.setCurrentItem(0, true);
    }


    @Subscribe
    public void hideExitButtons(Events.HideButtonEvents event) {
        // Only a true flag hides the field; nothing re-shows it here except showExitButtons.
        if (event.isHide()) {
            mFileNameEditTextAnalyse.setVisibility(View.GONE);
            mShowFinishButtons = false;
        }
    }


    /* Shows a confirmation dialog when going back from the analyse page */
    @Subscribe
    public void onBack(Events.OnBackEvent onBackEvent) {
        // Reacts only to the analyse page's back key. OK keeps the recording under the typed name
        // and cancel deletes it; both finish the activity with RESULT_CANCELED. Dismissing the
        // dialog in any other way only resets mLastButtonId.
        if (onBackEvent.getOnBack().equals("onbck_analyse_event")) {
            // Create alert dialog
            final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getContext());
            deleteDialog.setIcon(android.R.drawable.ic_dialog_alert);
            deleteDialog.setTitle(R.string.delete_dialog_title);
            deleteDialog.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {

                        String name = mFileNameEditTextAnalyse.getText().toString();
                        // The extension follows mRequestedType. For example, "memo" with
                        // "audio/mpeg" gives "memo.mp3", and any other type, null included, gives
                        // "memo.wav". Calling equals on the literal keeps a null type from
                        // throwing.
                        String filename = name + ("audio/mpeg".equals(mRequestedType) ? ".mp3" : ".wav");
                        // The existence check uses the name with its extension, while
                        // renameSampleFile below receives the bare name.
                        if (mRecorder.isRecordExisted(filename)) {
                            AlertDialog.Builder overwriteDialog = new AlertDialog.Builder(getContext());
                            overwriteDialog.setIcon(android.R.drawable.ic_dialog_alert);
                            overwriteDialog.setTitle(getString(R.string.overwrite_dialog_title, name));
                            overwriteDialog.setMessage(getString(R.string.overwrite_dialog_message));
                            overwriteDialog.setPositiveButton(android.R.string.ok,
                                    (dialog1, which1) -> {
                                        mRecorder.renameSampleFile(name);

                                        // Clear file text event
                                        eventBus.post(new Events.ClearFileNameEvent(true));

                                        // Reset recorder state
                                        mRecorder.reset();

                                        getActivity().setResult(Activity.RESULT_CANCELED);
                                        getActivity().finish();
                                    });
                            overwriteDialog.setNegativeButton(android.R.string.cancel,
                                    (dialog12, which12) -> mLastButtonId = 0);
                            overwriteDialog.setOnCancelListener(
                                    dialog13 -> mLastButtonId = 0);
                            overwriteDialog.show();
                        } else {
                            mRecorder.renameSampleFile(name);

                            // Clear file text event
                            eventBus.post(new Events.ClearFileNameEvent(true));

                            // Reset recorder state
                            mRecorder.reset();

                            getActivity().setResult(Activity.RESULT_CANCELED);
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }
            );

            deleteDialog.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {
                        // The button labelled cancel discards the recording itself, not just the
                        // dialog.
                        mRecorder.delete();

                        getActivity().setResult(Activity.RESULT_CANCELED);
                        dialog.dismiss();
                        getActivity().finish();
                    }
            );

            // Back or outside touch only closes the dialog; the recording stays and the activity
            // keeps running.
            deleteDialog.setOnCancelListener(dialog -> mLastButtonId = 0);

            deleteDialog.show();
        }
    }


    @Override
    public void onClick(View view) {

        // debounce
        if (System.currentTimeMillis() - mLastClickTime < 300) {
            return;
        }
        if (!view.isEnabled()) {
            return;
        }
        if (view.getId() == R.id.recordButtonViz && System.currentTimeMillis() - mLastClickTime < 1500) {
            return;
        }
        if (view.getId() == R.id.stopButtonViz && System.currentTimeMillis() - mLastClickTime < 1500) {
            return;
        }

        // Only accepted clicks move the timestamp, so a burst of rejected taps does not extend the
        // lockout.
        mLastClickTime = System.currentTimeMillis();
        mLastButtonId = view.getId();

        switch (view.getId()) {
            case R.id.playButtonViz:
                play();
                break;
            case R.id.btnSaveViz:
                save();
                break;
            case R.id.btnGoToMain:
                goPreviousPage();
                break;
            case R.id.btnEditViz:
                edit();
                break;
            case R.id.recordButtonViz:
                record();
                break;
            case R.id.stopButtonViz:
                stop();
                break;
            case R.id.pauseButtonViz:
                pause();
                break;
            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views must be bound before initAnalyseViews uses them, and powerManager
        // must be set before the first UpdateVizPrefsEvent arrives in onResume.
        View view = inflater.inflate(R.layout.recorder_analyse, container, false);
        ButterKnife.bind(this, view);
        setBitrate();
        initAnalyseViews();
        registerExternalStorageListener();
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        pageChangeListener();
        changeStateListener(mFileNameEditTextAnalyse);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The fragment was registered in onStart, so with the default thread mode updateVizPrefs
        // runs on this thread before onResume returns.
        eventBus.post(new Events.UpdateVizPrefsEvent(true)); // Fragment is running again, update its prefs
        mInstrumentPanel.onResume();
        mInstrumentPanel.surfaceStart();
    }


    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so the check makes a repeated
        // onStart harmless.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        mInstrumentPanel.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Events posted while stopped are missed; the prefs event in onResume and the next UI
        // event bring the page back in sync.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        mInstrumentPanel.onStop();
        // The lock is released but kept; since it is no longer held, the next prefs event with
        // keepAwake on acquires it again.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    void pause() {
        pausePlayer();
    }


    void play() {
        startPlayer();
    }


    void record() {
        // Show update panel event
        eventBus.post(new Events.ShowHidePanelEvent(true));

        onRecord();
    }


    void save() {
        onSave(mFileNameEditTextAnalyse);
    }


    /* Show or hide the instrument panel */
    @Subscribe
    public void showHidePanel(Events.ShowHidePanelEvent showHidePanelEvent) {
        /* Get current channel mode */
        channelConfig = SoundRecorderPreferenceActivity.getMode(getContext());
        // Stereo mode always hides the panel, even when the event asks to show it.
        if (showHidePanelEvent.isShow() && channelConfig != AudioFormat.CHANNEL_IN_STEREO) {
            mInstrumentPanel.setVisibility(View.VISIBLE);
        } else {
            mInstrumentPanel.setVisibility(View.GONE);
        }
    }


    void stop() {

        // Hide update panel event
        eventBus.post(new Events.ShowHidePanelEvent(false));

        stopRecord();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateAnalyseUi(UpdateUiEvent uiEvent) {
        boolean doUpdate = uiEvent.isUpdate();

        // getResources and getActivity need the fragment to be attached, so events arriving while
        // detached are skipped.
        if (!isAdded() || !doUpdate) {
            return;
        }

        final Resources res = getResources();
        switch (mRecorder.state()) {
            // Idle resets the remembered button and falls through to the paused-playback case.
            // Both choose between a fresh-start layout and a review layout by whether a sample
            // exists.
            case Recorder.IDLE_STATE: // idle
                mLastButtonId = 0;

                disableAnalysePlayerPauseButton();
                // intentional fall-through
            case Recorder.PLAYING_PAUSED_STATE:
                // No sample yet: only recording is possible, so play, stop, edit and save are
                // disabled and the hint text returns.
                if (mRecorder.sampleLength() == 0) {
                    enableButton(mRecordButtonViz);
                    changePauseToRecordBtn();
                    disableAnalysePlayerPauseButton();
                    disableButton(mPlayButtonViz);
                    disableButton(mStopButtonViz);
                    disableButton(btnEditViz);
                    disableAnalyseSaveButton();
                    mRecordButtonViz.requestFocus();
                    mStateLEDViz.setVisibility(View.VISIBLE);
                    mStateLEDViz.setAlpha(0.2f);
                    mStateLEDViz.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_white_36dp));
                    mTimerViewViz.setTextColor(getResources().getColor(R.color.record_timer_color_def));
                    mPushBtnTxt.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.GONE);
                    // Handled by hideExitButtons on this fragment, which hides the file name
                    // field.
                    eventBus.post(new Events.HideButtonEvents(true));
                    mStateProgressBarViz.setVisibility(View.GONE);
                    getActivity().setTitle(res.getString(R.string.record_your_message));
                } else {
                    disableAnalysePlayerPauseButton();
                    enableButton(mRecordButtonViz);
                    changePauseToRecordBtn();
                    enableButton(mPlayButtonViz);
                    enableButton(btnEditViz);
                    disableButton(mStopButtonViz);
                    enableAnalyseSaveButton();
                    mStateLEDViz.setVisibility(View.GONE);
                    mPushBtnTxt.setVisibility(View.GONE);
                    showExitButtons();
                    mStateProgressBarViz.setVisibility(View.GONE);
                    layout.setVisibility(View.GONE);
                    getActivity().setTitle(res.getString(R.string.message_recorded));
                }
                mFileNameEditTextAnalyse.setEnabled(true);
                mFileNameEditTextAnalyse.clearFocus();
                stopRecProgressAnim(recProgressViz);
                // After an interrupted sample, the state LED is hidden whichever branch ran.
                if (mSampleInterrupted) {
                    mStateLEDViz.setVisibility(View.GONE);
                }
                break;
            case Recorder.RECORDING_STATE: // recording
                // The record button now acts as pause; play, edit and save stay off until
                // recording ends.
                changeRecordToPauseBtn();
                disableButton(mPlayButtonViz);
                disableButton(btnEditViz);
                disableAnalyseSaveButton();
                enableButton(mStopButtonViz);
                mStateLEDViz.setVisibility(View.VISIBLE);
                mStateLEDViz.setAlpha(1f);
                mStateLEDViz.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_36dp));
                mTimerViewViz.setTextColor(Color.WHITE);
                eventBus.post(new Events.HideButtonEvents(true));
                mStateProgressBarViz.setVisibility(View.GONE);
                startRecProgressAnim(recProgressViz);
                // The panel is shown only for mono input; stereo shows the warning text in its
                // place.
                if (SoundRecorderPreferenceActivity.getMode(getContext()) == AudioFormat.CHANNEL_IN_STEREO) {
                    layout.setVisibility(View.GONE);
                    mPushBtnTxt.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                    mPushBtnTxt.setVisibility(View.GONE);
                }
                getActivity().setTitle(res.getString(R.string.recording_message));
                break;
            case Recorder.PLAYING_STATE: // playing
                // The net effect is pause visible and play hidden: the first call shows play and
                // enablePlayerPauseButton then swaps it back.
                disableAnalysePlayerPauseButton();
                disableButton(mRecordButtonViz);
                enablePlayerPauseButton();
                disableButton(mPlayButtonViz);
                disableButton(btnEditViz);
                disableAnalyseSaveButton();
                enableButton(mStopButtonViz);
                mStateLEDViz.setVisibility(View.GONE);
                mPushBtnTxt.setVisibility(View.GONE);
                showExitButtons();
                layout.setVisibility(View.GONE);
                mStateProgressBarViz.setVisibility(View.VISIBLE);
                stopRecProgressAnim(recProgressViz);
                getActivity().setTitle(res.getString(R.string.review_message));
                break;
            case Recorder.RECORDING_PAUSED_STATE: // recording paused
                // Paused recording keeps stop enabled so the take can still be finished, and shows
                // the mic-off LED at full opacity.
                changePauseToRecordBtn();
                disableButton(mPlayButtonViz);
                disableButton(btnEditViz);
                disableAnalyseSaveButton();
                enableButton(mStopButtonViz);
                mStateLEDViz.setVisibility(View.VISIBLE);
                mStateLEDViz.setAlpha(1.0f);
                mStateLEDViz.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_white_36dp));
                mTimerViewViz.setTextColor(Color.WHITE);
                eventBus.post(new Events.HideButtonEvents(true));
                layout.setVisibility(View.GONE);
                mPushBtnTxt.setVisibility(View.VISIBLE);
                mStateProgressBarViz.setVisibility(View.GONE);
                stopRecProgressAnim(recProgressViz);
                getActivity().setTitle(res.getString(R.string.record_your_message_pause));
                break;
            default:
                break;
        }

        // Refreshes the timer once and, if recording or playing, restarts its 500 ms chain.
        updateTimerView();

        // Asks the activity to rebuild its options menu for the new state.
        getActivity().invalidateOptionsMenu();
    }


    @Subscribe
    public void updateVizPrefs(Events.UpdateVizPrefsEvent updateVizPrefsEvent) {

        // Each setting falls back to its default when the key is missing or unparsable.
        // Integer.valueOf on a null string throws NumberFormatException, which the empty catch
        // absorbs.
        boolean doUpdate = updateVizPrefsEvent.isUpdate();

        if (!doUpdate) {
            return;
        }

        int rate = 8000;
        try {
            rate = Integer.valueOf(preferences.getString("rec_sample_rate", null));
        } catch (Exception e) {
        }
        // The sample rate has a floor of 8000: "44100" stays 44100, while "4000", a missing key or
        // a bad value all give 8000.
        if (rate < 8000) {
            rate = 8000;
        }
        mInstrumentPanel.setSampleRate(rate);

        int sz = 256;
        try {
            sz = Integer.valueOf(preferences.getString("blockSize", null));
        } catch (Exception e) {
        }
        // Block size, decimation and averaging length are passed on without any range check here.
        mInstrumentPanel.setBlockSize(sz);

        Window.Function wf = Window.Function.BLACKMAN_HARRIS;
        try {
            // The stored name must match an enum constant exactly. A null name makes Enum.valueOf
            // throw, which keeps Blackman-Harris.
            wf = Window.Function.valueOf(preferences.getString("windowFunc", null));
        } catch (Exception e) {
        }
        mInstrumentPanel.setWindowFunc(wf);

        int decim = 2;
        try {
            decim = Integer.valueOf(preferences.getString("decimateRate", null));
        } catch (Exception e) {
        }
        mInstrumentPanel.setDecimation(decim);

        int len = 4;
        try {
            len = Integer.valueOf(preferences.getString("averageLen", null));
        } catch (Exception e) {
        }
        mInstrumentPanel.setAverageLen(len);

        InstrumentPanel.Instruments mm = InstrumentPanel.Instruments.SPECTRUM_AND_POWER;
        try {
            String mode = preferences.getString("instruments", null);
            // Here null is checked explicitly, but an unknown name still throws and keeps
            // SPECTRUM_AND_POWER.
            if (mode != null) {
                mm = InstrumentPanel.Instruments.valueOf(mode);
            }
        } catch (Exception e) {
        }
        mInstrumentPanel.setInstruments(mm);

        boolean keepAwake = false;

        try {
            // Any failure while reading the flag leaves keepAwake false, which releases the lock
            // below.
            keepAwake = preferences.getBoolean("keepAwake", false);
        } catch (Exception e) {

        }

        // The lock is created once and acquired only when it is not already held, so repeated
        // prefs events do not stack acquisitions. The lock has no timeout; it is released when
        // keepAwake is turned off here or when the fragment stops.
        if (keepAwake) {
            if (wakeLock == null) {
                // SCREEN_DIM_WAKE_LOCK keeps the screen on at reduced brightness.
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            // Dropping the reference means the next time keepAwake is turned on, a new lock is
            // created.
            wakeLock = null;
        }
    }
}
