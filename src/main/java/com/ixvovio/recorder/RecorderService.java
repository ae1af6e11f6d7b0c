/*
 * Records microphone audio in a started Android service, writing 16-bit PCM either through
 * MP3Encoder into an MP3 file or through WavWriter into a WAV file. Callers send intents built by
 * the static start, resume, pause and stop helpers, and onStartCommand reads the action code and
 * calls localStartRecording or localStopRecording. A start opens an AudioRecord, stores it in the
 * static aRecorder and launches a worker thread. That thread loops while aRecorder is non-null,
 * converting each read to shorts, updating the amplitude, broadcasting the samples and writing
 * them out. A stop releases and nulls aRecorder, which ends the loop so the worker flushes and
 * closes the file; a pause is a stop with isPaused set, and a later resume reopens the same path
 * to add to it.
 */
package com.ixvovio.recorder;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixvovio.R;
import com.ixvovio.recorder.utils.RemainingTimeCalculator;
import com.ixvovio.sounds.mp3.MP3Encoder;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static fields carry the session state, so the static getters and the worker threads see the same
 * recorder, buffer size and amplitude. onBind returns null, so control comes in through intents
 * handled by onStartCommand.
 */
public class RecorderService extends Service implements MediaRecorder.OnErrorListener {

    /**
     * Action codes read from the ACTION_NAME extra; ACTION_INVALID and any unknown code fall
     * through the switch doing nothing, but the method still returns START_STICKY.
     */
    public static final int ACTION_INVALID = 0;
    public static final int ACTION_START_RECORDING = 1;
    public static final int ACTION_STOP_RECORDING = 2;
    public static final int ACTION_ENABLE_MONITOR_REMAIN_TIME = 3;
    public static final int ACTION_DISABLE_MONITOR_REMAIN_TIME = 4;
    public static final int ACTION_PAUSE_RECORDING= 5;
    public static final int ACTION_RESUME_RECORDING= 6;

    /**
     * Extra keys shared by the static intent builders and onStartCommand; a key missing from the
     * bundle reads back as 0, false or null.
     */
    public static final String ACTION_NAME = "action_type";
    public static final String ACTION_PARAM_PATH = "path";
    public static final String ACTION_PARAM_MAX_FILE_SIZE = "max_file_size";
    public static final String ACTION_PARAM_BITRATE = "bitrate";
    public static final String ACTION_PARAM_CHANNEL_CONFIG = "channel_config";
    public static final String ACTION_PARAM_WAV = "iswav";
    public static final String ACTION_PARAM_SAMPLE_RATE = "sample_rate";
    public static final String ACTION_PARAM_MODE = "mode";
    public static final String ACTION_PARAM_QUALITY = "quality";
    public static final String ACTION_PARAM_SPEED = "speed";


    /**
     * Every broadcast is sent with setPackage, so only this app's receivers get it. The
     * paused-state broadcast uses RECORDING_SERVICE_BROADCAST_PAUSED_STATE as both its action and
     * its extra key, while the others use RECORDER_SERVICE_BROADCAST_NAME.
     */
    public static final String RECORDER_SERVICE_BROADCAST_NAME = "com.android.misoundrecorder.broadcast";
    public static final String RECORDER_SERVICE_BROADCAST_STATE = "is_recording";
    public static final String RECORDING_SERVICE_BROADCAST_PAUSED_STATE = "is_paused";
    public static final String RECORDER_SERVICE_BROADCAST_ERROR = "error_code";
    public static final String RECORDER_SERVICE_BROADCAST_AUDIO_LEFT = "audio_data_left";
    public static final String RECORDER_SERVICE_BROADCAST_AUDIO_RIGHT = "audio_data_rigth";

    /**
     * One ID serves the recording, low-storage and stopped notifications, so each one replaces the
     * one shown before it.
     */
    public static final int NOTIFICATION_ID = 62343234;

    /**
     * Non-null while a session is active. The worker loops, isRecording and getMaxAmplitude all
     * test it, and setting it to null in localStopRecording is what ends the worker thread.
     */
    public static AudioRecord aRecorder = null;

    /**
     * Set from AudioRecord.getMinBufferSize at each start and also passed as the AudioRecord
     * buffer size; the worker threads size their byte, short and encoder arrays from it.
     */
    private static int numSamples = 0; //how many samples to read in a short array
    /**
     * Written by the worker thread on each read; a zero or negative value ends its loop.
     */
    private static int bytesRead = 0; //how many bytes were read in the byte array
    private static String mFilePath;
    /**
     * Wall-clock time of the latest start or resume, so each resume resets it.
     */
    private static long mStartTime;

    /**
     * isPaused stays true through a resume and is cleared only by a stop action, which is how
     * recordWav knows to append rather than create a new file.
     */
    public static boolean isPaused = false;
    public static boolean isResumed = false;
    /**
     * Mean absolute left-channel sample of the latest read, times 8, written by the worker thread.
     */
    private static float amplitude;

    public static boolean isRecording() {
        return aRecorder != null;
    }

    public static String getFilePath() {
        return mFilePath;
    }

    public static long getStartTime() {
        return mStartTime;
    }

    /**
     * Returns 0 when idle, so callers polling between sessions see silence rather than the last
     * value.
     */
    public static int getMaxAmplitude() {
        if (aRecorder != null)
            return (int) amplitude;
        else
            return 0;
    }

    private NotificationManager mNotifiManager;
    private Notification mLowStorageNotification;
    private RemainingTimeCalculator mRemainingTimeCalculator;
    private boolean mNeedUpdateRemainingTime;
    private PowerManager.WakeLock mWakeLock;
    private KeyguardManager mKeyguardManager;

    /**
     * Ringing or an active call, meaning any state other than idle, stops the recording and the
     * service.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                localStopRecording();
            }
        }
    };

    private final Handler mHandler = new Handler();

    /**
     * Runs on the main thread through mHandler. It rechecks the recorder and the flag because a
     * stop or a disable request can arrive between posting and running.
     */
    private Runnable mUpdateRemainingTime = new Runnable() {
        public void run() {
            if (aRecorder != null && mNeedUpdateRemainingTime) {
                updateRemainingTime();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Resets the static recorder reference, since a static can outlive an earlier instance of
        // the service in the same process.
        aRecorder = null;
        mLowStorageNotification = null;
        mRemainingTimeCalculator = new RemainingTimeCalculator();
        mNeedUpdateRemainingTime = false;
        mNotifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");
        // Not reference-counted, so the acquire made at each start or resume is undone by the
        // single release in onDestroy.
        mWakeLock.setReferenceCounted(false);
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
}

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Stop requests end in stopSelf, so this is where the wake lock taken in
        // localStartRecording is let go.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    /*
     * MediaRecorder.OnErrorListener callback
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Reports INTERNAL_ERROR and then tears the session down like a stop request.
        sendErrorBroadcast(Recorder.INTERNAL_ERROR);
        localStopRecording();
    }

    @Override
    public void onLowMemory() {
        // Ends any session so the recorder is released.
        localStopRecording();
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when the system restarts a sticky service, carries no
        // action, so the default behaviour is used.
        if(intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Bundle bundle = intent.getExtras();
        // Intents without ACTION_NAME are not treated as commands.
        if(bundle != null && bundle.containsKey(ACTION_NAME )) {

            switch (bundle.getInt(ACTION_NAME, ACTION_INVALID)) {
                case ACTION_PAUSE_RECORDING:
                    // Set before stopping so localStopRecording sends the paused-state broadcast
                    // instead of the recording-state one.
                    isPaused=true;
                    localStopRecording();
                    break;
                case ACTION_RESUME_RECORDING:
                    // isPaused is left true, so a WAV resume appends to the existing file;
                    // recordMP3 opens its file in append mode in every case.
                    isResumed=true;
                    localStartRecording(bundle.getString(ACTION_PARAM_PATH),
                            bundle.getLong(ACTION_PARAM_MAX_FILE_SIZE),
                            bundle.getInt(ACTION_PARAM_CHANNEL_CONFIG),
                            bundle.getInt(ACTION_PARAM_SAMPLE_RATE),
                            bundle.getBoolean(ACTION_PARAM_WAV),
                            bundle.getInt(ACTION_PARAM_MODE),
                            bundle.getInt(ACTION_PARAM_BITRATE),
                            bundle.getInt(ACTION_PARAM_QUALITY),
                            bundle.getInt(ACTION_PARAM_SPEED));
                    break;
                case ACTION_START_RECORDING:
                    localStartRecording(bundle.getString(ACTION_PARAM_PATH),
                            bundle.getLong(ACTION_PARAM_MAX_FILE_SIZE),
                            bundle.getInt(ACTION_PARAM_CHANNEL_CONFIG),
                            bundle.getInt(ACTION_PARAM_SAMPLE_RATE),
                            bundle.getBoolean(ACTION_PARAM_WAV),
                            bundle.getInt(ACTION_PARAM_MODE),
                            bundle.getInt(ACTION_PARAM_BITRATE),
                            bundle.getInt(ACTION_PARAM_QUALITY),
                            bundle.getInt(ACTION_PARAM_SPEED));
                    break;
                case ACTION_STOP_RECORDING:
                    // Clearing both flags makes the next start create a fresh WAV file.
                    isPaused = false;
                    isResumed=false;
                    localStopRecording();
                    break;
                case ACTION_ENABLE_MONITOR_REMAIN_TIME:
                    // Monitoring starts only while recording; the posted runnable then keeps
                    // rescheduling itself about every 500 ms through updateRemainingTime.
                    if (aRecorder != null) {
                        mNeedUpdateRemainingTime = true;
                        mHandler.post(mUpdateRemainingTime);
                    }
                    break;
                case ACTION_DISABLE_MONITOR_REMAIN_TIME:
                    // Turning the flag off stops that rescheduling, and reposting the recording
                    // notification replaces any low-storage warning shown under the same ID.
                    mNeedUpdateRemainingTime = false;
                    if (aRecorder != null) {
                        showRecordingNotification();
                    }
                    break;
                default:
                    break;
            }
            // START_STICKY asks the system to recreate the service after a kill, in which case
            // onStartCommand receives a null intent.
            return START_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Created anew for each MP3 session in recordMP3 and used by its worker thread.
     */
    MP3Encoder mp3Encoder;

    /**
     * If a recorder already exists, the setup block is skipped, but the path, start time, wake
     * lock, broadcast and notification are still refreshed. When setup fails, the method returns
     * early with an error broadcast, before any of that.
     */
    private void localStartRecording(String path, long maxFileSize, int channelCfg, int sampleRate, boolean isWav, int mode, int bitrate, int quality, int speed) {
        if (aRecorder == null) {
            mRemainingTimeCalculator.reset(); //reseta o RemainingTimeCalculator

            // A value of -1 means no size limit; a null path also skips the limit.
            if (maxFileSize != -1 && path != null) {
                mRemainingTimeCalculator.setFileSizeLimit(new File(path), maxFileSize);
            }

            // Raw PCM bit rate: sample rate times 16 bits times the channel count, e.g. 44100 Hz
            // stereo gives 44100 × 16 × 2 = 1411200.
            mRemainingTimeCalculator.setBitRate(sampleRate * 16 * (channelCfg == AudioFormat.CHANNEL_IN_MONO ? 1 : 2));
            try {
                // Get the size of the buffer
                numSamples = AudioRecord.getMinBufferSize(sampleRate, channelCfg, AudioFormat.ENCODING_PCM_16BIT);

                //Check buffer validity
                if (numSamples != AudioRecord.ERROR_BAD_VALUE) {
                    aRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            sampleRate,
                            channelCfg,
                            AudioFormat.ENCODING_PCM_16BIT,
                            numSamples);
                }

                //No recorder, the buffer size was invalid
                if (aRecorder == null) {
                    // Nothing has been acquired yet, so returning here leaves no wake lock or
                    // notification behind.
                    sendErrorBroadcast(Recorder.INTERNAL_ERROR);
                    return;
                }

                //start recording in MP3 or WAV
                if (isWav) {
                    // Capture is started before recordWav or recordMP3 is called, since their
                    // worker threads read from aRecorder straight away.
                    aRecorder.startRecording();
                    recordWav(path,sampleRate, channelCfg);
                } else {
                    aRecorder.startRecording();
                    recordMP3(path,mode,bitrate,speed,sampleRate,quality,channelCfg);
                }
            } catch (Exception e) {
                // recordWav and recordMP3 throw IllegalStateException when the output file cannot
                // be opened. The audio mode decides whether the failure is reported as an in-call
                // error or as an internal one.
                boolean mInCallMode = (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL);
                if (mInCallMode)
                    sendErrorBroadcast(Recorder.IN_CALL_RECORD_ERROR);
                else {
                    sendErrorBroadcast(Recorder.INTERNAL_ERROR);
                }
                // The recorder may already be capturing here, so it is released and nulled to keep
                // isRecording false.
                if (aRecorder != null) {
                    aRecorder.release();
                }
                aRecorder = null;
                return;
            }
        }

        mFilePath = path;
        mStartTime = System.currentTimeMillis();

        // acquire runs on every start, including a repeated one; with reference counting off,
        // extra calls need no matching releases.
        mWakeLock.acquire(); //start wake lock
        // Remaining-time monitoring is off after each start and must be turned on by a separate
        // ACTION_ENABLE_MONITOR_REMAIN_TIME intent.
        mNeedUpdateRemainingTime = false;
        sendStateBroadcast(); // sends broadcast
        showRecordingNotification(); //show notification
    }

    /**
     * Runs on the main thread or on worker threads, when a write fails or the remaining time
     * reaches zero. stopSelf is called even when no session is active.
     */
    private void localStopRecording() {
        if (aRecorder != null) {
            mNeedUpdateRemainingTime = false;
            try {
                // stop throws if the recorder never reached the recording state; ignoring that
                // lets release still run.
                aRecorder.stop();
            } catch (RuntimeException ignored) {
            }
            aRecorder.release();
            // Nulling the shared reference is the signal the worker loop waits for: its next
            // isRecording check fails and it closes the output file.
            aRecorder = null;
            // A pause request reports through the paused-state broadcast; any other stop reports
            // the plain recording state.
            if(isPaused())
                sendPausedStateBroadcast();
            else
                sendStateBroadcast();
            showStoppedNotification();
        }
        stopSelf();
    }

    private void sendErrorBroadcast(final int error) {
        // Each broadcast is sent from its own short-lived thread, so the order in which separate
        // broadcasts arrive is not fixed.
        new Thread(() -> {
            Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
            intent.putExtra(RECORDER_SERVICE_BROADCAST_ERROR, error);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }).start();
    }

    /*
     * Sends the recording state broadcast
     */
    private void sendStateBroadcast() {
        new Thread(() -> {
            Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
            // aRecorder is read when the thread runs, not when the method is called, so the flag
            // reflects the state at send time.
            intent.putExtra(RECORDER_SERVICE_BROADCAST_STATE, aRecorder != null);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }).start();
    }

    private void sendPausedStateBroadcast() {
        new Thread(() -> {
            Intent intent = new Intent(RECORDING_SERVICE_BROADCAST_PAUSED_STATE);
            intent.putExtra(RECORDING_SERVICE_BROADCAST_PAUSED_STATE, isPaused());
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }).start();
    }

    private void showStoppedNotification() {
        int icon = R.drawable.stat_sys_call_record;
        CharSequence tickerText = getString(R.string.notification_stopped);
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = getString(R.string.notification_stopped);

        android.app.Notification notification;

        // Drops the ongoing recording or low-storage notification before posting a dismissible
        // one.
        stopForeground(true);

        // Clearing the cache makes the next low-storage warning be built again with a fresh minute
        // count.
        mLowStorageNotification = null;

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setType("audio/*");
        notificationIntent.setDataAndType(Uri.fromFile(new File(mFilePath)), "audio/*");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setTicker(tickerText)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build();
        // Auto-cancel removes it when tapped; unlike the recording notification, it is not
        // ongoing.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        mNotifiManager.notify(NOTIFICATION_ID, notification);
    }

    private void showRecordingNotification() {
        int icon = R.drawable.stat_sys_call_record;
        CharSequence tickerText = getString(R.string.notification_recording);
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = getString(R.string.notification_recording);

        Notification notification;

        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setTicker(tickerText)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // Keeps the service in the foreground while recording; calling it again with the same ID
        // replaces the shown notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    /*
     * Updates remaining time
     */
    private void updateRemainingTime() {
        // The remaining-time calculation runs off the main thread; only the rescheduling goes back
        // through mHandler.
        new Thread(() -> {
            long t = mRemainingTimeCalculator.timeRemaining();

            // Zero or less remaining ends the session through the normal stop path.
            if (t <= 0) {
                localStopRecording();
                return;
            }

            // At 1800 seconds or less, when the nearer limit is not the file size limit, a warning
            // shows the minutes rounded up, e.g. t = 125 gives ceil(2.08) = 3.
            if (t <= 1800 && mRemainingTimeCalculator.currentLowerLimit() != RemainingTimeCalculator.FILE_SIZE_LIMIT) {
                int min = (int) Math.ceil(t / 60.0);
                RecorderService.this.showLowStorageNotification(min);
            }

            // Posting the runnable rather than looping here means each check starts a new thread,
            // about every 500 ms, until the flag clears or recording stops.
            if (aRecorder != null && mNeedUpdateRemainingTime) {
                mHandler.postDelayed(mUpdateRemainingTime, 500L);
            }
        }).start();
    }

    private void showLowStorageNotification(int min) {
        // No warning is shown while the keyguard restricts input.
        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
            return;
        }

        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, SoundRecorder.class), 0);

        // Built once and reused by later calls, so its text keeps the minute count from the first
        // warning until showStoppedNotification clears the cache.
        if (mLowStorageNotification == null) {
            mLowStorageNotification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.stat_sys_call_record_full)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.notification_recording))
                    .setContentText(getString(R.string.notification_warning, min))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .build();
            mLowStorageNotification.flags = Notification.FLAG_ONGOING_EVENT;
        }

        // Replaces the recording notification under the same ID, keeping the service in the
        // foreground.
        startForeground(NOTIFICATION_ID, mLowStorageNotification);
    }

    /**
     * Keys must match the getters in the ACTION_START_RECORDING branch; a maxFileSize of -1
     * disables the size limit.
     */
    public static void startRecording(Context context, String path, long maxFileSize, int channelConfig, int sampleRate, boolean isWav, int mode, int bitrate, int quality, int speed){
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra(ACTION_NAME, ACTION_START_RECORDING);
        intent.putExtra(ACTION_PARAM_PATH, path);
        intent.putExtra(ACTION_PARAM_MAX_FILE_SIZE, maxFileSize);
        intent.putExtra(ACTION_PARAM_BITRATE, bitrate);
        intent.putExtra(ACTION_PARAM_CHANNEL_CONFIG, channelConfig);
        intent.putExtra(ACTION_PARAM_MODE, mode);
        intent.putExtra(ACTION_PARAM_QUALITY, quality);
        intent.putExtra(ACTION_PARAM_SPEED, speed);
        intent.putExtra(ACTION_PARAM_WAV, isWav);
        intent.putExtra(ACTION_PARAM_SAMPLE_RATE, sampleRate);
        context.startService(intent);
    }

    /**
     * Same extras as startRecording; the service leaves isPaused set, so the same path is added
     * to.
     */
    public static void resumeRecording(Context context, String path, long maxFileSize, int channelConfig, int sampleRate, boolean isWav, int mode, int bitrate, int quality, int speed){
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra(ACTION_NAME, ACTION_RESUME_RECORDING);
        intent.putExtra(ACTION_PARAM_PATH, path);
        intent.putExtra(ACTION_PARAM_MAX_FILE_SIZE, maxFileSize);
        intent.putExtra(ACTION_PARAM_BITRATE, bitrate);
        intent.putExtra(ACTION_PARAM_CHANNEL_CONFIG, channelConfig);
        intent.putExtra(ACTION_PARAM_MODE, mode);
        intent.putExtra(ACTION_PARAM_QUALITY, quality);
        intent.putExtra(ACTION_PARAM_SPEED, speed);
        intent.putExtra(ACTION_PARAM_WAV, isWav);
        intent.putExtra(ACTION_PARAM_SAMPLE_RATE, sampleRate);
        context.startService(intent);
    }

    /**
     * Carries only the action code; the service stops capture and sets isPaused so a later resume
     * continues the file.
     */
    public static void pauseRecording(Context context){
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra(ACTION_NAME, ACTION_PAUSE_RECORDING);
        context.startService(intent);
    }

    /**
     * Also clears the paused and resumed flags.
     */
    public static void stopRecording(Context context){
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra(ACTION_NAME, ACTION_STOP_RECORDING);
        context.startService(intent);
    }

    public static boolean isPaused() {
        return isPaused;
    }

    public static boolean isIsResumed() {
        return isResumed;
    }

    public static void setIsResumed(boolean isResumed) {
        RecorderService.isResumed = isResumed;
    }

    /*
     * Converts 2 bytes into one short (Little Endian) E.g. useful for converting
     * to short array.
     */
    private static short byteToShortLE(byte b1, byte b2) {
        // The masks stop sign extension: without them a byte 0xFF would widen to -1 and fill the
        // upper bits. For example, b1 = 0x34 and b2 = 0x12 give 0x1234.
        return (short) ((b1 & 0xFF) | (b2 & 0xFF) << 8);
    }

    /*
     * Converts a little-endian 16 bit byte[] buffer to a mono short[] buffer
     */
    private int fillMono(byte[] in, short[] out, int length) throws IOException {
        // Returns -1 once a stop has nulled the recorder; the worker loops ignore the returned
        // count.
        if (aRecorder == null) {
            // recording has stopped
            return -1;
        }
        int j = 0;
        // Reads 2 × length bytes, so in needs at least that many bytes and out at least length
        // slots; e.g. length 3 uses bytes 0 to 5.
        for (int i = 0; i < (length * 2); i += 2) {
            out[j++] = byteToShortLE(in[i], in[i + 1]);
        }
        return j;
    }

    private int fillStereo(byte[] in, short[] outL, short[] outR, int length) throws IOException {
        if (aRecorder == null) {
            // recording has stopped
            return -1;
        }
        int j = 0;
        // Input is interleaved left/right frames of 4 bytes: the pair at an offset divisible by 4
        // goes to outL[j], the next pair goes to outR[j], and then j advances. E.g. bytes 0-1 give
        // left[0], 2-3 give right[0] and 4-5 give left[1]; the result is the frame count.
        for (int i = 0; i < (length * 4); i += 2) {
            short value = byteToShortLE(in[i], in[i + 1]);
            if (i % 4 == 0) {
                outL[j] = value;
            } else {
                outR[j++] = value;
            }
        }
        return j;
    }

    public void recordMP3(final String mFilePath, final int mode, final int bitrate, final int speed, final int sampleRate, final int quality, final int channelConfig) {
        BufferedOutputStream mBosMp3 = null;
        FileOutputStream mFosMp3 = null;
        try {
            // Append mode lets a resumed session add to the MP3 written before the pause. An open
            // failure becomes an IllegalStateException, which localStartRecording catches and
            // reports.
            mFosMp3 = new FileOutputStream(new File(mFilePath), true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        mBosMp3 = new BufferedOutputStream(mFosMp3, numSamples);
        if (mBosMp3 == null) {
            return;
        }
        int channels = (channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2;

        mp3Encoder = new MP3Encoder();
        // The encoder is set up on the calling thread before the worker starts, using the channel
        // count derived from the channel config.
        mp3Encoder.Initialize(sampleRate, channels, mode, quality, speed, bitrate);
        BufferedOutputStream finalMBosMp = mBosMp3;
        new Thread(() -> {

            try {
                // Runs the read loop at urgent audio priority; if the priority cannot be set,
                // recording continues at the default one.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Exception e) {
            }
            byte[] buffer = new byte[numSamples * 2 * channels];
            // Encoder output room is 1.25 bytes per sample plus 7200, e.g. numSamples 3584 gives
            // 4480 + 7200 = 11680 bytes.
            byte[] encodByte = new byte[(int) (7200 + numSamples * 1.25)];
            short[] mInLeft = new short[numSamples];
            short[] mInRight 		= new short[numSamples];

            int encodeResult = 0;
            while (isRecording()) {
                // A local copy, so a stop from another thread between the check and the read
                // cannot null the reference mid-call.
                AudioRecord recorder = aRecorder;
                if (recorder == null) {
                    break;
                }
                // Returns the byte count or a negative error code; zero or less ends the loop
                // below.
                bytesRead = recorder.read(buffer, 0, numSamples * 2 * channels);
                try {
                    // Only the mono path feeds the drawing listener; in mono, mInRight is never
                    // filled and stays zero.
                    if (channels == 1) {
                        fillMono(buffer, mInLeft, numSamples);
                        readDataForDrawing(mInLeft);
                    } else {
                        fillStereo(buffer, mInLeft, mInRight, numSamples);
                    }
                } catch (IOException e) {
                    continue;
                }

                if (bytesRead > 0) {
                    sendAudioBroadcast(mInLeft, mInRight);
                    // Frames in this read, e.g. 7168 bytes in stereo gives 7168 / 4 = 1792.
                    int readSize = bytesRead / (channels * 2);
                    int sum 	= 0;
                    int maximum = 0;
                    for (int i = 0; i < readSize; i++) {

                        short v = mInLeft[i];
                        int value = Math.abs((int) (v));

                        if (value > maximum) {
                            maximum = value;
                        }

                        sum += value;
                    }

                    // Integer mean of the absolute left values, times 8; e.g. 100, -200, 300 and
                    // -400 give 1000 / 4 = 250, then 2000.
                    amplitude = ((sum / readSize) * 8);

                    // Mono passes mInLeft as both channels.
                    encodeResult = mp3Encoder.encodeShort(mInLeft, (channels == 1) ? mInLeft : mInRight, readSize, encodByte, encodByte.length);

                    // A result of -1 from the encoder ends the loop, which still flushes and
                    // closes below.
                    if (encodeResult == -1) {
                        break;
                    }
                    try {
                        finalMBosMp.write(encodByte, 0, encodeResult);
                    } catch (IOException e) {
                        sendErrorBroadcast(Recorder.INTERNAL_ERROR);
                        localStopRecording();
                        break;
                    }

                } else {
                    break;
                }
            }
            try {
                // Writes out the frames the encoder still holds, then closes; the finally block
                // closes again in case the write or flush threw.
                encodeResult = mp3Encoder.flushEncoder(encodByte, encodByte.length);
                finalMBosMp.write(encodByte, 0, encodeResult);
                finalMBosMp.flush();
                finalMBosMp.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    finalMBosMp.close();
                } catch (IOException ignored) {
                }
            }

            // Released only after the stream is closed, on the worker thread.
            mp3Encoder.closeEncoder();

        }).start();

    }

    public void recordWav(final String mFilePath, final int sampleRate, final int channelConfig) {
        int channels = (channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2;

        WavWriter writer = new WavWriter(mFilePath, sampleRate, channels, 16);

        if(writer == null)
            return;
        try {
            // isPaused is still true after a pause and resume, so the existing file is extended;
            // otherwise a new one is created.
            if(isPaused())
                writer.appendWaveFile(); //continue record
            else
                writer.createWaveFile();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        new Thread(() -> {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Exception e) {
            }
            byte[] buffer = new byte[numSamples * 2 * channels];

            short[] mInLeft = new short[numSamples];
            short[] mInRight 		= new short[numSamples];

            while (isRecording()) {
                AudioRecord recorder = aRecorder;
                if (recorder == null) {
                    break;
                }
                bytesRead = recorder.read(buffer, 0, numSamples * 2 * channels);

                try {
                    if (channels == 1) {
                        fillMono(buffer, mInLeft, numSamples);
                        readDataForDrawing(mInLeft);
                    } else {
                        fillStereo(buffer, mInLeft, mInRight, numSamples);
                    }
                } catch (IOException e) {
                    continue;
                }
                if (bytesRead > 0) {
                    sendAudioBroadcast(mInLeft, mInRight);
                    int readSize = bytesRead / (channels * 2);
                    int sum 	= 0;
                    int maximum = 0;
                    for (int i = 0; i < readSize; i++) {
                        short v = mInLeft[i];
                        int value = Math.abs((int) (v));
                        if (value > maximum) {
                            maximum = value;
                        }
                        sum += value;
                    }
                    amplitude = ((sum / readSize) * 8);
                   try {
                            // The interleaved bytes are written exactly as read; the short arrays
                            // only feed the amplitude, the drawing listener and the broadcast.
                            writer.write(buffer,0,bytesRead);
                        } catch (IOException e) {
                            sendErrorBroadcast(Recorder.INTERNAL_ERROR);
                            localStopRecording();
                            break;
                        }
                } else {
                    break;
                }
            }

            try {
                // Runs however the loop ended.
                writer.closeWaveFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }).start();
    }

    private void sendAudioBroadcast(final short[] leftData, final short[] rightData){
        // Copies are taken because the worker overwrites these arrays on its next read while the
        // broadcast thread may still be packing them. Each broadcast carries the full
        // numSamples-length arrays, even when fewer samples were read.
        final short[] left = leftData.clone();
        final short[] right = rightData.clone();
        new Thread(() -> {
            Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
            intent.putExtra(RECORDER_SERVICE_BROADCAST_AUDIO_LEFT, left);
            intent.putExtra(RECORDER_SERVICE_BROADCAST_AUDIO_RIGHT, right);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }).start();
    }

    /*
     * Listener interface to get informed when data is available
     */
    public static abstract class Listener {

        public final static int ERR_OK        = 0;
        public final static int ERR_INIT_FAILED = 1;
        public final static int ERR_READ_FAILED = 2;


        /**
         * Called on the worker thread with the live mInLeft array, which the next read overwrites,
         * so a listener must copy anything it keeps.
         */
        public abstract void onReadComplete(short[] drawData);


        public abstract void onReadError(int error);

    }

    /**
     * Static, so it is shared by every instance and read by the worker threads without the lock
     * taken in startReader.
     */
    private static Listener inputListener;

    public void startReader(Listener inputListener) {
        synchronized (this) {
            this.inputListener = inputListener;
        }
    }

    /**
     * Called only from the mono branch of each worker loop.
     */
    private void readDataForDrawing(short[] drawData) {
        if(inputListener != null) {
            readDone(drawData);
        }
    }

    private void readDone(short[] drawData) {
        inputListener.onReadComplete(drawData);
    }

    private void readError(int error) {
        inputListener.onReadError(error);
    }
}
