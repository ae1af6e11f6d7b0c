/*
 * Translates broadcast intents into state and error updates on the Recorder given at construction.
 * Extras are checked in a fixed order, so only the first matching extra in an intent is acted on.
 */
package com.ixvovio.recorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvovio.recorder.Recorder;

public class RecorderReceiver extends BroadcastReceiver {

    private Recorder mRecorder;

    public RecorderReceiver(Recorder recorder) {
        this.mRecorder = recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Recorder states: 1 = recording, 4 = paused, 0 = idle
        if (intent.hasExtra("is_recording")) {
            boolean status = intent.getBooleanExtra("is_recording", false);
            // A false flag sets idle rather than keeping the previous state.
            mRecorder.setState(status ? Recorder.RECORDING_STATE : Recorder.IDLE_STATE);
        } else if (intent.hasExtra("is_paused")) {
            boolean status = intent.getBooleanExtra("is_paused", false);
            // Clearing the pause flag likewise lands in idle, not back in recording.
            mRecorder.setState(status ? Recorder.RECORDING_PAUSED_STATE : Recorder.IDLE_STATE);
        } else if (intent.hasExtra("error_code")) {
            // hasExtra has already passed, so the default 0 applies only when the extra is not an
            // int.
            int code = intent.getIntExtra("error_code", 0);
            mRecorder.setError(code);
        } else if (intent.hasExtra("audio_data_left")
                && intent.hasExtra("audio_data_rigth")) {
            intent.getShortArrayExtra("audio_data_left");
            intent.getShortArrayExtra("audio_data_rigth");
        }

    }
}
