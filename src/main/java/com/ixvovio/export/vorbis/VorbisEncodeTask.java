/*
 * Runs Ogg Vorbis encoding of a SoundFile, or of its selected frame range, as a background task at
 * the quality level given to the constructor. doInBackground creates a VorbisEncoder, forwards its
 * progress through publishProgress, then calls Initialize and Encode. When either step fails it
 * sets errorCode to that step's SaveErrorType.
 */
package com.ixvovio.export.vorbis;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.ogg.VorbisEncoder;

import java.io.File;
import java.io.IOException;

/**
 * VorbisEncodeTask - encoder background task
 */
public class VorbisEncodeTask extends EncodeTask {
    private int mQuality;
    private VorbisEncoder mVorbisEncoder;

    public VorbisEncodeTask(Activity activity, SoundFile soundFile, File outputFile,
                            int quality, int startFrame, int endFrame, boolean saveSelectionOnly) {

        super(activity, soundFile, outputFile, startFrame, endFrame, saveSelectionOnly);

        mQuality = quality;
        mEncodedFile = outputFile;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mVorbisEncoder = new VorbisEncoder(mSoundFile, mStartFrame, mEndFrame, mSaveSelectionOnly);

        mVorbisEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {

                //noinspection unchecked
                publishProgress(fractionComplete);
                // The task's mKeepGoing flag goes back to the encoder with every progress report.
                return mKeepGoing;
            }
        });

        // The output file is passed here rather than to the encoder constructor. A failed
        // Initialize returns without calling Close.
        if (!mVorbisEncoder.Initialize(mOutFile, mChannels, mSoundFile.getSampleRate(), mQuality)) {
            errorCode = SaveErrorType.ErrorInitialization;
            return null;
        }

        try {
            if (!mVorbisEncoder.Encode()) {
                errorCode = SaveErrorType.ErrorEncode;
                // Close is called on every path after Initialize succeeds: encode failure,
                // IOException and success.
                mVorbisEncoder.Close();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SaveErrorType.ExceptionEncode;
            mVorbisEncoder.Close();
            return null;
        }
        mVorbisEncoder.Close();

        return null;
    }
}
