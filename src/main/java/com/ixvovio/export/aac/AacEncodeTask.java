/*
 * Encodes a SoundFile, whole or over a frame range, to AAC on a background thread through
 * FaacEncoder, recording any failure in errorCode. doInBackground creates the encoder, routes its
 * progress to publishProgress, and lets it stop early through mKeepGoing. It then initializes and
 * encodes, closing the encoder on every path after a successful initialization. The quality and
 * bitrate settings stay fixed from the constructor onward.
 */
package com.ixvovio.export.aac;

import android.app.Activity;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.aac.FaacEncoder;

import java.io.File;
import java.io.IOException;

public class AacEncodeTask
        extends EncodeTask {
    private FaacEncoder mFaacEncoder;
    private int         mBitrate;
    private int         mQuality;
    private boolean     mSetQuality;

    public AacEncodeTask(Activity activity, final SoundFile soundFile, final File outfile, int quality, boolean setQuality,
                         int bitrate, int startFrame, int endFrame, boolean saveSelectionOnly) {
        super(activity, soundFile, outfile, startFrame, endFrame, saveSelectionOnly);
        mQuality = quality;
        mSetQuality = setQuality;
        mBitrate = bitrate;
        // Marks the output file as the file this task produces.
        mEncodedFile = outfile;
    }

    protected Void doInBackground(Void... voids) {
        mFaacEncoder = new FaacEncoder(mSoundFile, mOutFile, mStartFrame, mEndFrame, mSaveSelectionOnly);
        // Returning mKeepGoing lets the encoder loop stop as soon as the task clears that flag.
        mFaacEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
            @Override
            public boolean reportProgress(final double time) {
                publishProgress(time);
                return mKeepGoing;
            }
        });

        // When mSetQuality is true, the quality value is sent in place of the bitrate and the flag
        // tells the encoder which one it got. A failed initialization returns without calling
        // Close.
        if (!mFaacEncoder.Initialize(mChannels, mSoundFile.getSampleRate(), mSetQuality ? mQuality : mBitrate, mSetQuality, mSoundFile.getBitDepth())) {
            errorCode = SaveErrorType.ErrorInitialization;
            return null;
        }
        try {
            // A false result and an IOException are recorded as different error types.
            if (!mFaacEncoder.Encode()) {
                errorCode = SaveErrorType.ErrorEncode;
                mFaacEncoder.Close();
                return null;
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            errorCode = SaveErrorType.ExceptionEncode;
            mFaacEncoder.Close();
            return null;
        }
        mFaacEncoder.Close();
        return null;
    }


}
