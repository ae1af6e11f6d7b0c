/*
 * Runs MP3 encoding of a SoundFile, or of its selected frame range, into the output file as a
 * background task. doInBackground builds an MP3Encoder, passes its progress reports through
 * publishProgress, then calls Initialize and Encode in that order. When either step fails it
 * records a SaveErrorType in errorCode. The mode, quality, routine and bitrate given to the
 * constructor reach Initialize unchanged.
 */
package com.ixvovio.export.mp3;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.mp3.MP3Encoder;

import java.io.File;
import java.io.IOException;

/**
 * MP3EncodeTask - encoder background task
 */
public class MP3EncodeTask extends EncodeTask {
    private MP3Encoder mLameEncoder;

    private int mMode;

    private int mQuality;

    private int mRoutine;

    // bitrate - 8 - 320
    private int mBitrate;


    public MP3EncodeTask(Activity activity, SoundFile soundFile, File outputFile,
                         int mode, int quality, int routine, int bitrate,
                         int startFrame, int endFrame, boolean saveSelectionOnly) {

        super(activity, soundFile, outputFile, startFrame, endFrame, saveSelectionOnly);

        mMode = mode;
        mQuality = quality;
        mRoutine = routine;
        mBitrate = bitrate;
        mEncodedFile = outputFile;
    }

    @Override
    protected Void doInBackground(Void... params) {

        mLameEncoder = new MP3Encoder(mSoundFile, mOutFile, mStartFrame, mEndFrame, mSaveSelectionOnly);

        mLameEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {

                //noinspection unchecked
                publishProgress(fractionComplete);
                // The listener returns the task's mKeepGoing flag, so the encoder receives that
                // flag with every progress report.
                return mKeepGoing;
            }
        });

        // The output file was already given to the encoder constructor, so Initialize takes only
        // format settings. A failure here returns before any Cleanup call.
        if (!mLameEncoder.Initialize(mSoundFile.getSampleRate(), mChannels, mMode, mQuality, mRoutine, mBitrate)) {
            errorCode = SaveErrorType.ErrorInitialization;
            return null;
        }

        try {
            if (!mLameEncoder.Encode()) {
                errorCode = SaveErrorType.ErrorEncode;
                // Cleanup runs on every path after a successful Initialize: when Encode returns
                // false, when it throws IOException, and when it succeeds.
                mLameEncoder.Cleanup();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SaveErrorType.ExceptionEncode;
            mLameEncoder.Cleanup();
            return null;
        }
        mLameEncoder.Cleanup();

        return null;
    }
}
