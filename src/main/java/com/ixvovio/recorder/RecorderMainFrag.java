/*
 * Drives the main recording screen: it turns recorder state into which buttons, labels, LED, timer
 * and level meter are shown, and turns button taps into recorder calls. Button taps pass through a
 * click-timing filter in onClick before reaching the recorder actions. State changes come back as
 * UpdateUiEvent on the event bus and are redrawn in updateMainUi. The timer and level meter then
 * keep themselves running by reposting runnables on mHandler while recording or playing. Format,
 * channel and sample-rate buttons follow reactive preferences that are subscribed on resume and
 * dropped on pause, and writing those preferences is how the buttons change settings.
 */
package com.ixvovio.recorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.f2prateek.rx.preferences2.Preference;
import com.ixvovio.Analytics;
import com.ixvovio.R;
import com.ixvovio.recorder.event_bus.Events;
import com.ixvovio.recorder.event_bus.UpdateUiEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen fragment for recording, pausing, playing back, naming and saving a sample; it is its own
 * click listener for every control bound below.
 */
public class RecorderMainFrag extends BaseRecorderFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the starting recorder state.
     */
    static final String ARGUMENT_RECORDER_STATE = "arg_recorder_state";
    /**
     * Reactive wrapper for the "rec_sample_rate" preference; assigned in initButtonSettings and
     * subscribed to in setStateSettingsBtn.
     */
    private Preference<String> rate;
    /**
     * Reactive wrapper for the "pref_key_record_type" preference, whose codes "0" and "1" are
     * labelled WAV and MP3.
     */
    private Preference<String> format;
    /**
     * Reactive wrapper for the "rec_mode" preference, whose codes "16" and "12" are labelled mono
     * and stereo.
     */
    private Preference<String> type;
    /**
     * Holds the preference subscriptions; a new instance is made in each onResume and disposed in
     * onPause, so it must not be used outside that window.
     */
    private CompositeDisposable disposables;

    @BindView(R.id.btnEdit)            ImageButton btnEdit;
    @BindView(R.id.recordButton)       ImageButton mRecordButton;
    @BindView(R.id.pauseButton)        ImageButton mPauseButton;
    @BindView(R.id.playButton)         ImageButton mPlayButton;
    @BindView(R.id.stopButton)         ImageButton mStopButton;
    @BindView(R.id.btnGoToAnalyse)     ImageButton btnGoNextPage;
    @BindView(R.id.timerView)          TextView mTimerView;
    @BindView(R.id.stateLED)           ImageView mStateLED;
    @BindView(R.id.text_file_name_main) EditText mFileNameEditText;
    @BindView(R.id.btnSave)            ImageButton btnSave;
    @BindView(R.id.vumeter_layout_top) LinearLayout mVUMeterLayoutTop;
    @BindView(R.id.changeFormatButton) Button changeFormatButton;
    @BindView(R.id.changeTypeButton)   Button changeTypeButton;
    @BindView(R.id.changeFrequencyButton) Button changeFrequencyButton;

    @BindView(R.id.recProgressWheel)   ProgressBar recProgress;
    @BindView(R.id.stateProgressBar)   ProgressBar mStateProgressBar;

    /**
     * Starting labels for the three settings buttons, read in onCreate and shown until the
     * preference subscriptions relabel the buttons.
     */
    private String def_format;
    private String def_type;
    private String def_rate;
    


    /**
     * Timer refresh step that updateTimerView reposts every 500 ms; the mStopUiUpdate check ends
     * the loop without removing queued callbacks.
     */
    private Runnable mUpdateTimer = new Runnable() {
        public void run() {
            if(!mStopUiUpdate)updateTimerView();
        }
    };

    /**
     * Level meter refresh step that updateVUMeterView reposts every 100 ms while recording,
     * stopped the same way by mStopUiUpdate.
     */
    private Runnable mUpdateVUMetur = new Runnable() {
        @Override
        public void run() {
            if(!mStopUiUpdate) updateVUMeterView();
        }
    };

    /**
     * Factory that puts the recorder state into the fragment arguments, which the framework keeps
     * when it recreates the fragment.
     */
    static RecorderMainFrag newInstance(int recorderState) {
        RecorderMainFrag f = new RecorderMainFrag();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_RECORDER_STATE, recorderState);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs ButterKnife binding and mTimerFormat's resources, so it runs from onCreateView after
     * bind; the click time and last button id are zeroed so the first tap is not filtered.
     */
    private void initMainViews() {
        mStateLED.setAlpha(0.2f);
        mLastClickTime = 0;
        mLastButtonId  = 0;

        mRecordButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnGoNextPage.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        changeFormatButton.setText(def_format);
        changeFormatButton.setOnClickListener(this);
        changeTypeButton.setText(def_type);
        changeTypeButton.setOnClickListener(this);
        changeFrequencyButton.setText(def_rate);
        changeFrequencyButton.setOnClickListener(this);
        mTimerFormat = getResources().getString(R.string.timer_format);
        recProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop means bus events, including
        // UpdateUiEvent, reach this fragment only while it is visible.
        super.onStart();
        //init eventBus
        if(!eventBus.isRegistered(this))eventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        //cancel eventBus
        if(eventBus.isRegistered(this))eventBus.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends all preference subscriptions so no label updates or UpdateVizPrefsEvent posts
        // happen while paused.
        disposables.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh container is needed because a disposed CompositeDisposable cannot take new
        // subscriptions; it must exist before setStateSettingsBtn adds to it.
        disposables = new CompositeDisposable();
        setStateSettingsBtn();
    }

    /**
     * Subscribes to one preference and, for each value it emits, sets the button label from the
     * code: "0" to WAV, "1" to MP3, "16" to mono, "12" to stereo, and the listed sample rates to
     * their own digits. An unlisted value leaves the text as it was. Every emission, matched or
     * not, posts UpdateVizPrefsEvent(true), so other listeners hear of each settings change.
     */
    void bindPreferenceForBtn(final Button button, final Preference<String> preference) {
        disposables.add(preference.asObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    switch (s) {
                        case "0":
                            button.setText(R.string.recorder_setting_wav);
                            break;
                        case "1":
                            button.setText(R.string.recorder_setting_mp3);
                            break;
                        case "16":
                            button.setText(R.string.recorder_setting_mono);
                            break;
                        case "12":
                            button.setText(R.string.recorder_setting_stereo);
                            break;
                        case "8000":
                            button.setText("8000");
                            break;
                        case "11025":
                            button.setText("11025");
                            break;
                        case "12000":
                            button.setText("12000");
                            break;
                        case "16000":
                            button.setText("16000");
                            break;
                        case "22050":
                            button.setText("22050");
                            break;
                        case "24000":
                            button.setText("24000");
                            break;
                        case "32000":
                            button.setText("32000");
                            break;
                        case "44100":
                            button.setText("44100");
                            break;
                        case "48000":
                            button.setText("48000");
                            break;
                        default:
                    }
                    eventBus.post(new Events.UpdateVizPrefsEvent(true));
                })
        );
    }

    /**
     * Depends on initButtonSettings having set the three Preference fields and on onResume having
     * made the container, which holds because onCreateView runs before onResume.
     */
    void setStateSettingsBtn() {
        bindPreferenceForBtn(changeFormatButton, format);
        bindPreferenceForBtn(changeTypeButton, type);
        bindPreferenceForBtn(changeFrequencyButton, rate);
    }

    /**
     * The three keys are the same ones that onCreate reads for the defaults and the
     * setRecorderAudio methods write.
     */
    private void initButtonSettings() {
        format = rxPreferences.getString("pref_key_record_type");
        type   = rxPreferences.getString("rec_mode");
        rate   = rxPreferences.getString("rec_sample_rate");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the def_* labels are ready when initMainViews sets
        // the button text. A missing preference falls back to the WAV label, the mono label, or
        // "8000".
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        def_format = defaultPrefs.getString("pref_key_record_type", getString(R.string.recorder_setting_wav));
        def_type = defaultPrefs.getString("rec_mode", getString(R.string.recorder_setting_mono));
        def_rate = defaultPrefs.getString("rec_sample_rate", "8000");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters: views must be bound before initMainViews touches them, and the
        // Preference fields must exist before onResume binds them.
        final View view = inflater.inflate(R.layout.recorder_main, container, false);

        ButterKnife.bind(this, view);

        initMainViews();
        initButtonSettings();
        changeStateListener(mFileNameEditText);
        setBitrate();
        registerExternalStorageListener();
        return view;
    }

    /**
     * Chooses live position while recording or playing, otherwise total sample length, and writes
     * it as hours, minutes and seconds. For 3725 s the arguments are 1, 2 and 5.
     */
    private void updateTimerView() {

        int state = mRecorder.state();

        // 1 = recording, 2 = playing
        boolean ongoing = state == Recorder.RECORDING_STATE ||
                          state == Recorder.PLAYING_STATE;
        long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
        // The arguments are time/3600, time/60%60 and time%60 in seconds. For example, 125 s gives
        // 0, 2 and 5.
        String timerViewUpdate = String.format(mTimerFormat, time/3600, time/60%60, time%60);
        mTimerView.setText(timerViewUpdate);

        switch (state) {
            //change TimerView in PlayState
            case Recorder.PLAYING_STATE:
                // Playback progress as a percentage of the sample; 30 s played of a 120 s sample
                // gives 100 * 30 / 120 = 25.
                mStateProgressBar.setProgress((int) (100 * time / mRecorder.sampleLength()));
                break;
            case Recorder.RECORDING_STATE:
                updateTimeRemaining();
                break;
            default:
                break;
        }
        // Repolls only while recording or playing, so the loop stops on its own once the state
        // changes.
        if (ongoing) mHandler.postDelayed(mUpdateTimer, 500);
    }

    /**
     * Redraws the 11-bar level meter from scratch each call. Bars stay lit only while the meter is
     * visible and the recorder is recording.
     */
    private void updateVUMeterView() {
        boolean[] barOn = new boolean[11];

        if (mVUMeterLayoutTop.getVisibility() == View.VISIBLE &&
                mRecorder.state() == Recorder.RECORDING_STATE) {
            // Scales the peak amplitude onto bar indices 0 to 10. For example 16384 * 11 / 32768 =
            // 5 lights bars 0 to 5, and any peak of 32768 or more is clamped to 10. A zero peak
            // still lights bar 0.
            int amplitude = mRecorder.getMaxAmplitude() * 11 / 32768;

            if (amplitude >= 11) {
                amplitude = 10;
            }

            for (int i = 0; i < 11; i++) {
                if (i <= amplitude) {
                    barOn[i] = true;
                } else {
                    barOn[i] = false;
                }
            }
            // Only the recording branch reschedules, so the meter stops polling as soon as
            // recording ends or the meter is hidden.
            mHandler.postDelayed(mUpdateVUMetur, 100);
        } else if (mVUMeterLayoutTop.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < 11; i++) {
                barOn[i] = false;
            }
        }

        if (mVUMeterLayoutTop.getVisibility() == View.VISIBLE) {
            // Child views are removed and recreated every pass rather than recoloured, so the
            // layout always ends with exactly 11 equal-weight bars.
            mVUMeterLayoutTop.removeAllViews();

            int i = 0;
            for (boolean value : barOn) {
                View v = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                params.setMargins(5, 0, 0, 0);
                v.setLayoutParams(params);
                // Lit bars 0 to 3 are green, 4 to 7 yellow and 8 to 10 red; unlit bars are dark
                // grey.
                if (value) {
                    if (i > 7) {
                        v.setBackgroundColor(Color.RED);
                    } else if (i > 3) {
                        v.setBackgroundColor(Color.YELLOW);
                    } else {
                        v.setBackgroundColor(Color.GREEN);
                    }
                } else {
                    v.setBackgroundColor(Color.DKGRAY);
                }
                mVUMeterLayoutTop.addView(v);
                i++;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any tap within 300 ms of the last accepted tap is ignored, as is a tap on a disabled
        // view.
        if (System.currentTimeMillis() - mLastClickTime < 300) return;
        if(!v.isEnabled())return;
        if (v.getId() == R.id.recordButton) {
            // Record and stop need 1500 ms since the last accepted tap on any button; for example,
            // play at 0 ms and then record at 1000 ms drops the record tap.
            if (System.currentTimeMillis() - mLastClickTime < 1500) return;
        }
        if (v.getId() == R.id.stopButton) {
            if (System.currentTimeMillis() - mLastClickTime < 1500) return;
        }
        // Only accepted taps update the time and id, so ignored taps do not push the window
        // forward.
        mLastClickTime = System.currentTimeMillis();
        mLastButtonId = v.getId();

        switch (v.getId()) {
            case R.id.btnEdit:
                edit();
                break;
            case R.id.recordButton:
                record();
                break;
            case R.id.playButton:
                play();
                break;
            case R.id.stopButton:
                stop();
                break;
            case R.id.pauseButton:
                pause();
                break;
            case R.id.btnSave:
                save();
                break;
            case R.id.btnGoToAnalyse:
                goNextPage();
                break;
            case R.id.changeFormatButton:
                setRecorderAudioFormat();
                break;
            case R.id.changeTypeButton:
                setRecorderAudioType();
                 break;
            case R.id.changeFrequencyButton:
                setRecorderAudioFrequency();
                break;
            default:
                break;
        }
    }

    /**
     * The action methods below are thin wrappers that pass the bound views to the inherited
     * recorder operations.
     */
    void play() { startPlayer(); }

    void edit() { onEdit(mFileNameEditText);}

    void record() {
        onRecord();
    }

    void pause() {
        pausePlayer();
    }

    void stop() {stopRecord();}

    void save() {
        onSave(mFileNameEditText);
    }

    /**
     * Stop and save take turns in the same place: saving is offered only once there is a finished
     * sample.
     */
    private void disableSaveButton() {
        btnSave.setVisibility(View.GONE);
        mStopButton.setVisibility(View.VISIBLE);
    }

    private void enableSaveButton() {
        mStopButton.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
    }
    /**
     * Hides only when the event flag is true; a false flag leaves the name field as it is. This
     * fragment also receives the HideButtonEvents it posts itself from updateMainUi.
     */
    @Subscribe
    public void hideExitButtons(Events.HideButtonEvents event) {
        if(event.isHide()) {
            mFileNameEditText.setVisibility(View.GONE);
            mShowFinishButtons = false; }
    }

    /**
     * Reverses hideExitButtons and is called when a sample exists or is playing.
     */
    private void showExitButtons() {
        mFileNameEditText.setVisibility(View.VISIBLE);
        mShowFinishButtons = true;
    }

    /**
     * Play and pause take turns in one place, with pause shown only during playback.
     */
    private void enablePlayerPauseButton() {
        mPlayButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
    }

    private void disablePlayerPauseButton() {
        mPauseButton.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the stored format code between "0" and "1". Any other stored value is left
     * unchanged. With no stored value, the "0" default means the first tap writes "1".
     */
    protected void setRecorderAudioFormat() {
        Analytics.sendCategory("Recorder", "btn changeFormat");
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String newFormat = preferences.getString("pref_key_record_type", "0");
        if (newFormat.equalsIgnoreCase("0")) {
            preferences.edit().putString("pref_key_record_type", "1").apply();

        } else if (newFormat.equalsIgnoreCase("1")) {
            preferences.edit().putString("pref_key_record_type", "0").apply();
        }
    }

    /**
     * Toggles the stored channel code between "16" and "12". Other values are left alone, and the
     * "16" default means the first tap writes "12".
     */
    protected void setRecorderAudioType() {
        Analytics.sendCategory("Recorder", "btn changeType");
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String newAudioType = preferences.getString("rec_mode", "16");
        if (newAudioType.equalsIgnoreCase("16")) {
            preferences.edit().putString("rec_mode", "12").apply();

        } else if (newAudioType.equalsIgnoreCase("12")) {
            preferences.edit().putString("rec_mode", "16").apply();
        }
    }

    /**
     * Shows the sample-rate dialog through a zero-delay post, so it opens after the current click
     * handling returns. Any exception from showing it is printed instead of thrown.
     */
    protected void setRecorderAudioFrequency() {
        Analytics.sendCategory("Recorder", "btn changeRate");
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            try {
                final RecorderAudioRateDialog dialog = new RecorderAudioRateDialog();
                dialog.show(getFragmentManager(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, 0);
    }

    /**
     * The record button doubles as pause while recording; these two swap its icon.
     */
    private void changeRecordToPauseBtn(){
        mRecordButton.setImageResource(R.drawable.ic_pause_white_48dp);
    }

    private void changePauseToRecordBtn() {
        mRecordButton.setImageResource(R.drawable.ic_mic_white_48dp);
    }
    /**
     * Moves soundRecorder's pager to item 1 with a smooth scroll.
     */
    protected void goNextPage() { soundRecorder.viewPager.setCurrentItem(1,true);}
    /**
     * Empties the name field when asked; onBack posts this event itself after renaming the sample.
     */
    @Subscribe
    public void clearFileName(Events.ClearFileNameEvent event) {
        if(event.isClear())mFileNameEditText.setText("");
    }

    /**
     * Acts only on the "onbck_main_event" tag. It asks whether to keep the current sample: OK
     * keeps it under the typed name, and Cancel deletes it. Both end the activity with
     * RESULT_CANCELED. Dismissing the dialog only resets mLastButtonId.
     */
    @Subscribe
    public void onBack(Events.OnBackEvent event) {
        if (event.getOnBack().equals("onbck_main_event")) {
            Log.i("onBack", "TRUE");
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setTitle(R.string.delete_dialog_title);
            dialog.setPositiveButton(android.R.string.ok, (dialog1, whichButton) -> {
                Log.i("PositiveButton", "CLICKED");
                String newFileName =  mFileNameEditText.getText().toString();
                // The extension is .mp3 when mRequestedType is "audio/mpeg" and .wav otherwise. If
                // the name is already taken, a second dialog must confirm the overwrite before
                // renaming.
                if (mRecorder.isRecordExisted(newFileName + ("audio/mpeg".equals(mRequestedType) ? ".mp3" : ".wav"))) {
                    Log.i("DIALOG", "File Already Existed");
                    AlertDialog.Builder overwriteDialog = new AlertDialog.Builder(getContext());
                    overwriteDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    overwriteDialog.setTitle(getString(R.string.overwrite_dialog_title, newFileName));
                    overwriteDialog.setMessage(getString(R.string.overwrite_dialog_message));
                    overwriteDialog.setPositiveButton(android.R.string.ok, (dialog11, whichButton1) -> {
                        mRecorder.renameSampleFile(newFileName);
                        eventBus.post(new Events.ClearFileNameEvent(true));
                        mRecorder.reset();
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    });
                    // Backing out of the overwrite prompt clears mLastButtonId and leaves the
                    // activity open with the sample kept.
                    overwriteDialog.setNegativeButton(android.R.string.cancel, (dialog12, whichButton12) -> mLastButtonId  = 0);
                    overwriteDialog.setOnCancelListener(dialog13 -> mLastButtonId  = 0);
                    overwriteDialog.show();
                } else {
                    // A name that is not taken is used at once. The recorder is then reset and
                    // forced to idle before the activity closes.
                    mRecorder.renameSampleFile(newFileName);
                    eventBus.post(new Events.ClearFileNameEvent(true));
                    mRecorder.reset();
                    dialog1.cancel();
                    dialog1.dismiss();
                    mRecorder.setState(Recorder.IDLE_STATE);
                    state = mRecorder.state();
                    Log.i("RECORDER STATE", String.valueOf(state));
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }

            });
            dialog.setNegativeButton(android.R.string.cancel, (dialog14, whichButton13) -> {
                Log.i("NegativeButton", "CLICKED");
                // Cancel on the keep dialog throws the recording away before finishing.
                mRecorder.delete();
                getActivity().setResult(Activity.RESULT_CANCELED);
                dialog14.dismiss();
                getActivity().finish();
            });
            dialog.setOnCancelListener(dialog15 -> mLastButtonId  = 0);
            dialog.show();
        }
    }

    /**
     * Runs on the main thread because it changes views. It stops early when the fragment is
     * detached, because getResources and getActivity need it attached, or when the event's flag is
     * false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateMainUi(UpdateUiEvent event) {
        boolean updateUiEnable = event.isUpdate();
        if (!isAdded() || !updateUiEnable) return;

        Resources res = getResources();

        switch (mRecorder.state()) {
            // Idle falls into the paused-playback case on purpose: both show the "ready" layout
            // and differ only in the reset done here.
            case Recorder.IDLE_STATE: {
                mLastButtonId = 0;
                disablePlayerPauseButton();
            }
            // falls through
            case Recorder.PLAYING_PAUSED_STATE: {
                // A zero sample length means nothing is recorded yet, so only record and the
                // settings are usable and the meter is shown. Otherwise playback, edit and save
                // are offered and the meter is hidden.
                if (mRecorder.sampleLength() == 0) {
                    enableButton(mRecordButton);
                    changePauseToRecordBtn();
                    disablePlayerPauseButton();
                    enableSettingsButton(changeFormatButton);
                    enableSettingsButton(changeTypeButton);
                    enableSettingsButton(changeFrequencyButton);
                    disableButton(mPlayButton);
                    disableButton(mStopButton);
                    disableButton(btnEdit);
                    disableSaveButton();
                    mRecordButton.requestFocus();
                    mTimerView.setTextColor(getResources().getColor(R.color.record_timer_color_def));
                    mStateLED.setVisibility(View.VISIBLE);
                    mStateLED.setAlpha(0.2f);
                    mStateLED.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_white_36dp));
                    eventBus.post(new Events.HideButtonEvents(true));
                    mVUMeterLayoutTop.setVisibility(View.VISIBLE);
                    mStateProgressBar.setVisibility(View.GONE);
                    getActivity().setTitle(res.getString(R.string.record_your_message));
                } else {
                    disablePlayerPauseButton();
                    enableButton(mRecordButton);
                    changePauseToRecordBtn();
                    enableButton(mPlayButton);
                    enableButton(btnEdit);
                    enableSettingsButton(changeFormatButton);
                    enableSettingsButton(changeTypeButton);
                    enableSettingsButton(changeFrequencyButton);
                    disableButton(mStopButton);
                    enableSaveButton();
                    mStateLED.setVisibility(View.GONE);
                    showExitButtons();
                    mVUMeterLayoutTop.setVisibility(View.GONE);
                    mStateProgressBar.setVisibility(View.GONE);
                    getActivity().setTitle(res.getString(R.string.message_recorded));
                }
                mFileNameEditText.setEnabled(true);
                mFileNameEditText.clearFocus();
                stopRecProgressAnim(recProgress);
                // An interrupted sample hides the LED even in the empty-sample branch that showed
                // it just above.
                if(mSampleInterrupted){
                    mStateLED.setVisibility(View.GONE);
                }
                break;
            }
            // While recording, settings, playback, edit and save are locked; only pause (the
            // record button) and stop stay usable.
            case Recorder.RECORDING_STATE: {
                changeRecordToPauseBtn();
                disableButton(mPlayButton);
                disableButton(btnEdit);
                disableSaveButton();
                disableSettingsButton(changeFormatButton);
                disableSettingsButton(changeTypeButton);
                disableSettingsButton(changeFrequencyButton);
                enableButton(mStopButton);
                mStateLED.setVisibility(View.VISIBLE);
                mStateLED.setAlpha(1.0f);
                mStateLED.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_36dp));
                mTimerView.setTextColor(Color.WHITE);
                eventBus.post(new Events.HideButtonEvents(true));
                mVUMeterLayoutTop.setVisibility(View.VISIBLE);
                mStateProgressBar.setVisibility(View.GONE);
                startRecProgressAnim(recProgress);
                getActivity().setTitle(res.getString(R.string.recording_message));
                break;
            }
            // During playback everything but pause and stop is locked, and the progress bar
            // replaces the level meter.
            case Recorder.PLAYING_STATE: {
                enablePlayerPauseButton();
                disableButton(mRecordButton);
                disableButton(mPlayButton);
                disableButton(btnEdit);
                disableSaveButton();
                disableSettingsButton(changeFormatButton);
                disableSettingsButton(changeTypeButton);
                disableSettingsButton(changeFrequencyButton);
                enableButton(mStopButton);
                mStateLED.setVisibility(View.GONE);
                showExitButtons();
                mVUMeterLayoutTop.setVisibility(View.GONE);
                mStateProgressBar.setVisibility(View.VISIBLE);
                stopRecProgressAnim(recProgress);
                getActivity().setTitle(res.getString(R.string.review_message));
                break;
            }
            // Paused recording matches recording except that the icon, LED image and title change
            // and the progress spinner stops.
            case Recorder.RECORDING_PAUSED_STATE: {
                changePauseToRecordBtn();
                stopRecProgressAnim(recProgress);
                disableButton(mPlayButton);
                disableButton(btnEdit);
                disableSaveButton();
                disableSettingsButton(changeFormatButton);
                disableSettingsButton(changeTypeButton);
                disableSettingsButton(changeFrequencyButton);
                enableButton(mStopButton);
                mStateLED.setVisibility(View.VISIBLE);
                mStateLED.setAlpha(1.0f);
                mStateLED.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_white_36dp));
                mTimerView.setTextColor(Color.WHITE);
                eventBus.post(new Events.HideButtonEvents(true));
                mVUMeterLayoutTop.setVisibility(View.VISIBLE);
                mStateProgressBar.setVisibility(View.GONE);
                getActivity().setTitle(res.getString(R.string.record_your_message_pause));
                break;
            }
            default:
                    break;
            }
        // Both updates run after the switch so the new visibility is in place. They restart the
        // timer and meter polling loops when the new state needs them.
        updateTimerView();
        updateVUMeterView();
        getActivity().invalidateOptionsMenu();
    }
}
