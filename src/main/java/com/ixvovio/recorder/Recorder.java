package com.ixvovio.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.recorder.event_bus.UpdateUiEvent;
import com.ixvovio.recorder.receiver.RecorderReceiver;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * The one take the recorder pages work on: recorded by RecorderService, whose broadcasts set the
 * state through RecorderReceiver, and played back with a MediaPlayer. Every state change posts
 * UpdateUiEvent, on which both pages redraw.
 * States: 0 idle, 1 recording, 2 playing, 3 playback paused, 4 recording paused.
 */
public class Recorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;
    public static final int PLAYING_PAUSED_STATE = 3;
    public static final int RECORDING_PAUSED_STATE = 4;

    // Error codes RecorderService sends
    public static final int INTERNAL_ERROR = 2;
    public static final int IN_CALL_RECORD_ERROR = 3;

    // RecorderService takes -1 as "no file size limit"
    public static final long MAX_FILE_SIZE = -1;

    private static final String DEFAULT_REC_DIR = "Sound Recorder";

    private static Recorder sInstance;

    private final Context mContext;
    private int mState = IDLE_STATE;
    private File mSampleFile;
    // Milliseconds recorded before the running part of the take
    private long mRecordedMs;
    private MediaPlayer mPlayer;
    private boolean mMonitoring;

    /**
     * One recorder for the application; it keeps the application context and registers its
     * receiver there, for the recording state and errors and, under its own action, the pause
     * state.
     */
    public static synchronized Recorder getInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Recorder(appContext);
        }
        return sInstance;
    }

    private Recorder(Context context) {
        mContext = context;
        final IntentFilter filter = new IntentFilter(RecorderService.RECORDER_SERVICE_BROADCAST_NAME);
        filter.addAction(RecorderService.RECORDING_SERVICE_BROADCAST_PAUSED_STATE);
        context.registerReceiver(new RecorderReceiver(this), filter);
    }

    public int state() {
        return mState;
    }

    /**
     * Leaving state 1 adds the part just recorded to the take's length. Leaving a paused recording
     * for idle ends the take in the service, which keeps its pause flag until then.
     */
    public void setState(int state) {
        if (mState == RECORDING_STATE && state != RECORDING_STATE) {
            mRecordedMs += System.currentTimeMillis() - RecorderService.getStartTime();
            // A stopped recording is no longer watched by the service
            mMonitoring = false;
        }
        if (mState == RECORDING_PAUSED_STATE && state == IDLE_STATE) {
            RecorderService.stopRecording(mContext);
        }
        mState = state;
        EventBus.getDefault().post(new UpdateUiEvent(true));
    }

    /**
     * Tells the user what went wrong and returns to idle. A take whose file was never made is
     * forgotten.
     */
    public void setError(int code) {
        Toast.makeText(mContext, code == IN_CALL_RECORD_ERROR ? R.string.record_error_in_call : R.string.record_error,
                Toast.LENGTH_LONG).show();
        if (mSampleFile != null && !mSampleFile.exists()) {
            mSampleFile = null;
            mRecordedMs = 0;
        }
        setState(IDLE_STATE);
    }

    /**
     * Length of the take in seconds; at least 1 once anything has been recorded.
     */
    public long sampleLength() {
        long ms = mRecordedMs;
        if (mState == RECORDING_STATE) {
            ms += System.currentTimeMillis() - RecorderService.getStartTime();
        }
        if (mSampleFile == null || ms <= 0) {
            return 0;
        }
        return Math.max(1, ms / 1000);
    }

    /**
     * Seconds recorded so far while recording, seconds played while playing back.
     */
    public long progress() {
        if (mState == RECORDING_STATE) {
            return (mRecordedMs + System.currentTimeMillis() - RecorderService.getStartTime()) / 1000;
        }
        if ((mState == PLAYING_STATE || mState == PLAYING_PAUSED_STATE) && mPlayer != null) {
            return mPlayer.getCurrentPosition() / 1000;
        }
        return 0;
    }

    public int getMaxAmplitude() {
        return RecorderService.getMaxAmplitude();
    }

    public File sampleFile() {
        return mSampleFile;
    }

    /**
     * Whether another file of this name (with its extension) is in the take's folder.
     */
    public boolean isRecordExisted(String fileName) {
        final File file = new File(mSampleFile != null ? mSampleFile.getParent() : getSaveDir(), fileName);
        return file.exists() && !file.equals(mSampleFile);
    }

    /**
     * Gives the take the name typed, keeping its folder and extension and replacing a file of
     * that name. An empty name keeps the name it has.
     */
    public void renameSampleFile(String name) {
        if (mSampleFile == null || name == null || name.trim().isEmpty()) {
            return;
        }
        final File file = new File(mSampleFile.getParent(),
                name.trim() + "." + FilenameUtils.getExtension(mSampleFile.getName()));
        if (!file.equals(mSampleFile) && mSampleFile.renameTo(file)) {
            mSampleFile = file;
        }
    }

    /**
     * Forgets the take and keeps its file.
     */
    public void reset() {
        stopPlayback();
        mSampleFile = null;
        mRecordedMs = 0;
        setState(IDLE_STATE);
    }

    /**
     * Deletes the take's file and forgets it.
     */
    public void delete() {
        stopPlayback();
        if (mSampleFile != null) {
            mSampleFile.delete();
        }
        reset();
    }

    /**
     * Ends the recording or the playback. A running recording goes idle when the service reports
     * it stopped.
     */
    public void stop() {
        switch (mState) {
            case RECORDING_STATE:
                RecorderService.stopRecording(mContext);
                break;
            case RECORDING_PAUSED_STATE:
                setState(IDLE_STATE);
                break;
            case PLAYING_STATE:
            case PLAYING_PAUSED_STATE:
                stopPlayback();
                setState(IDLE_STATE);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new take in the save folder, with the format, channels, rate and MP3 settings of the
     * recorder preferences. A take not kept before is deleted.
     */
    public void startRecording() {
        stopPlayback();
        if (mSampleFile != null) {
            mSampleFile.delete();
        }
        final String dir = getSaveDir();
        new File(dir).mkdirs();
        final boolean isWav = SoundRecorderPreferenceActivity.getIsWav(mContext);
        mSampleFile = new File(Helper.getUniqueName("Recording", isWav ? "wav" : "mp3", dir));
        mRecordedMs = 0;
        RecorderService.startRecording(mContext, mSampleFile.getAbsolutePath(), MAX_FILE_SIZE,
                SoundRecorderPreferenceActivity.getMode(mContext),
                SoundRecorderPreferenceActivity.getSampleRate(mContext), isWav,
                SoundRecorderPreferenceActivity.getMP3Mode(mContext),
                SoundRecorderPreferenceActivity.getMP3Bitrate(mContext),
                SoundRecorderPreferenceActivity.getMP3Quality(mContext),
                SoundRecorderPreferenceActivity.getMP3Speed(mContext));
    }

    public void pauseRecording() {
        RecorderService.pauseRecording(mContext);
    }

    /**
     * Continues the paused take in the same file.
     */
    public void resumeRecording() {
        RecorderService.resumeRecording(mContext, mSampleFile.getAbsolutePath(), MAX_FILE_SIZE,
                SoundRecorderPreferenceActivity.getMode(mContext),
                SoundRecorderPreferenceActivity.getSampleRate(mContext),
                SoundRecorderPreferenceActivity.getIsWav(mContext),
                SoundRecorderPreferenceActivity.getMP3Mode(mContext),
                SoundRecorderPreferenceActivity.getMP3Bitrate(mContext),
                SoundRecorderPreferenceActivity.getMP3Quality(mContext),
                SoundRecorderPreferenceActivity.getMP3Speed(mContext));
    }

    /**
     * While a recording runs with the pages out of sight, the service watches the free space, warns
     * when it runs low and stops when it is gone; in sight, the pages watch it themselves.
     */
    public void monitorRemainingTime(boolean enable) {
        if (enable == mMonitoring || !RecorderService.isRecording()) {
            return;
        }
        mMonitoring = enable;
        final Intent intent = new Intent(mContext, RecorderService.class);
        intent.putExtra(RecorderService.ACTION_NAME, enable
                ? RecorderService.ACTION_ENABLE_MONITOR_REMAIN_TIME
                : RecorderService.ACTION_DISABLE_MONITOR_REMAIN_TIME);
        mContext.startService(intent);
    }

    /**
     * Plays the take from the start, or on from where playback was paused.
     */
    public void startPlayback() {
        if (mState == PLAYING_PAUSED_STATE && mPlayer != null) {
            mPlayer.start();
            setState(PLAYING_STATE);
            return;
        }
        stopPlayback();
        if (mSampleFile == null) {
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mSampleFile.getAbsolutePath());
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopPlayback();
            Toast.makeText(mContext, R.string.play_error, Toast.LENGTH_LONG).show();
            setState(IDLE_STATE);
            return;
        }
        setState(PLAYING_STATE);
    }

    public void pausePlayback() {
        if (mState == PLAYING_STATE && mPlayer != null) {
            mPlayer.pause();
            setState(PLAYING_PAUSED_STATE);
        }
    }

    private void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
        setState(IDLE_STATE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        Toast.makeText(mContext, R.string.play_error, Toast.LENGTH_LONG).show();
        setState(IDLE_STATE);
        return true;
    }

    /**
     * The folder of the recorder preferences; the default recording folder when they name none
     * (the browser sets the current folder only when it starts the recorder).
     */
    private String getSaveDir() {
        final String path = SoundRecorderPreferenceActivity.getSavePath(mContext);
        if (path != null) {
            return path;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DEFAULT_REC_DIR;
    }
}
