package com.ixvovio.recorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.ixvovio.R;
import com.ixvovio.recorder.event_bus.Events;
import com.ixvovio.recorder.event_bus.UpdateUiEvent;
import com.ixvovio.recorder.utils.Constans;
import com.ixvovio.recorder.utils.RemainingTimeCalculator;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;

/**
 * What both recorder pages share: the recorder, the buttons' actions on the take, the state the
 * pages keep and the watch on the storage while recording.
 */
public abstract class BaseRecorderFragment extends Fragment {

    // Highest MP3 bit rate, the most an MP3 take can write per second
    private static final int MP3_MAX_BIT_RATE = 320000;

    protected Recorder mRecorder;
    protected EventBus eventBus;
    protected SharedPreferences preferences;
    protected RxSharedPreferences rxPreferences;
    protected Handler mHandler;
    protected SoundRecorder soundRecorder;

    protected String mTimerFormat;
    protected long mLastClickTime = 0;
    protected int mLastButtonId = 0;
    protected boolean mStopUiUpdate = false;
    protected boolean mShowFinishButtons = false;
    protected String mRequestedType = Constans.AUDIO_WAV;
    protected boolean mSampleInterrupted = false;
    protected int state;

    private final RemainingTimeCalculator mRemainingTimeCalculator = new RemainingTimeCalculator();
    private BroadcastReceiver mStorageReceiver;
    private EditText mFileNameField;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundRecorder = (SoundRecorder) getActivity();
        mRecorder = Recorder.getInstance(soundRecorder);
        eventBus = EventBus.getDefault();
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        rxPreferences = RxSharedPreferences.create(preferences);
        mHandler = new Handler();
    }

    /**
     * The first setState of the activity comes before the pages listen, so each page asks for its
     * first drawing here.
     */
    @Override
    public void onResume() {
        super.onResume();
        mStopUiUpdate = false;
        mRecorder.monitorRemainingTime(false);
        eventBus.post(new UpdateUiEvent(true));
    }

    @Override
    public void onPause() {
        super.onPause();
        mStopUiUpdate = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mRecorder.monitorRemainingTime(true);
    }

    @Override
    public void onDestroy() {
        if (mStorageReceiver != null) {
            getActivity().unregisterReceiver(mStorageReceiver);
            mStorageReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * The record button: a new take when idle, pause while recording, resume while paused.
     */
    protected void onRecord() {
        if (!soundRecorder.checkPermission()) {
            return;
        }
        switch (mRecorder.state()) {
            case Recorder.RECORDING_STATE:
                mRecorder.pauseRecording();
                break;
            case Recorder.RECORDING_PAUSED_STATE:
                mRecorder.resumeRecording();
                break;
            default:
                mSampleInterrupted = false;
                setBitrate();
                mRecorder.startRecording();
                mRemainingTimeCalculator.reset();
                mRemainingTimeCalculator.setFileSizeLimit(mRecorder.sampleFile(), Recorder.MAX_FILE_SIZE);
                break;
        }
    }

    protected void stopRecord() {
        mRecorder.stop();
    }

    protected void startPlayer() {
        mRecorder.startPlayback();
    }

    protected void pausePlayer() {
        mRecorder.pausePlayback();
    }

    /**
     * Hands the take, under the name typed, to the editor that started the recorder.
     */
    protected void onEdit(EditText editText) {
        keepSample(editText, true);
    }

    /**
     * Keeps the take under the name typed in its folder and leaves the recorder.
     */
    protected void onSave(EditText editText) {
        keepSample(editText, false);
    }

    private void keepSample(EditText editText, final boolean edit) {
        final String name = editText.getText().toString();
        if (mRecorder.isRecordExisted(name + (Constans.AUDIO_MP3.equals(mRequestedType)
                ? Constans.FILE_EXTENSION_MP3 : Constans.FILE_EXTENSION_WAV))) {
            AlertDialog.Builder overwriteDialog = new AlertDialog.Builder(getContext());
            overwriteDialog.setIcon(android.R.drawable.ic_dialog_alert);
            overwriteDialog.setTitle(getString(R.string.overwrite_dialog_title, name));
            overwriteDialog.setMessage(getString(R.string.overwrite_dialog_message));
            overwriteDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> finishWithSample(name, edit));
            overwriteDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> mLastButtonId = 0);
            overwriteDialog.setOnCancelListener(dialog -> mLastButtonId = 0);
            overwriteDialog.show();
        } else {
            finishWithSample(name, edit);
        }
    }

    /**
     * The editor reads the take's path from the result data after "file://", so the path goes in
     * as it is, not URI-encoded.
     */
    private void finishWithSample(String name, boolean edit) {
        mRecorder.renameSampleFile(name);
        final File file = mRecorder.sampleFile();
        eventBus.post(new Events.ClearFileNameEvent(true));
        mRecorder.reset();
        if (edit && file != null) {
            getActivity().setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + file.getAbsolutePath())));
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
        getActivity().finish();
    }

    /**
     * Reads the format of the next take, and the bits per second it writes, from the recorder
     * preferences.
     */
    protected void setBitrate() {
        final Context context = getContext();
        final boolean isWav = SoundRecorderPreferenceActivity.getIsWav(context);
        mRequestedType = isWav ? Constans.AUDIO_WAV : Constans.AUDIO_MP3;
        final int channels = SoundRecorderPreferenceActivity.getMode(context) == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        mRemainingTimeCalculator.setBitRate(isWav
                ? SoundRecorderPreferenceActivity.getSampleRate(context) * 16 * channels
                : MP3_MAX_BIT_RATE);
    }

    /**
     * Stops the recording when the storage is ejected, and lets a new take start once it is back.
     */
    protected void registerExternalStorageListener() {
        if (mStorageReceiver != null) {
            return;
        }
        mStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                    mSampleInterrupted = true;
                    mRecorder.stop();
                } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                    mSampleInterrupted = false;
                }
                eventBus.post(new UpdateUiEvent(true));
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        getActivity().registerReceiver(mStorageReceiver, filter);
    }

    /**
     * The name field shows the take's own name as its hint: left empty, the take keeps that name.
     */
    protected void changeStateListener(EditText editText) {
        mFileNameField = editText;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecorderStateChanged(UpdateUiEvent event) {
        final File sample = mRecorder.sampleFile();
        if (sample != null) {
            mRequestedType = sample.getName().endsWith(Constans.FILE_EXTENSION_MP3) ? Constans.AUDIO_MP3 : Constans.AUDIO_WAV;
        }
        if (mFileNameField != null) {
            mFileNameField.setHint(sample != null ? FilenameUtils.getBaseName(sample.getName()) : null);
        }
    }

    /**
     * Called while recording: stops the take when the storage has no room left.
     */
    protected void updateTimeRemaining() {
        if (mRemainingTimeCalculator.timeRemaining() <= 0) {
            mSampleInterrupted = true;
            mRecorder.stop();
        }
    }

    protected void enableButton(ImageButton button) {
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }

    protected void disableButton(ImageButton button) {
        button.setEnabled(false);
        button.setAlpha(0.2f);
    }

    protected void enableSettingsButton(Button button) {
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }

    protected void disableSettingsButton(Button button) {
        button.setEnabled(false);
        button.setAlpha(0.2f);
    }

    protected void startRecProgressAnim(ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void stopRecProgressAnim(ProgressBar progressBar) {
        progressBar.setVisibility(View.INVISIBLE);
    }
}
