/*
 * Encodes a SoundFile, whole or over a frame range, to FLAC on a background thread through
 * FlacEncoder at a chosen compression level. doInBackground builds the encoder with the channel
 * count, forwards progress to publishProgress, and returns mKeepGoing so encoding can stop early.
 * It then initializes with the level and encodes. Failures are recorded in errorCode, and the
 * encoder is closed on every path after a successful initialization.
 */
package com.ixvovio.export.flac;

import android.app.Activity;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.flac.FlacEncoder;

import java.io.File;
import java.io.IOException;

public class FlacEncodeTask
        extends EncodeTask {
    private FlacEncoder mFlacEncoder;
    private int         mLevel;

    public FlacEncodeTask(Activity activity, SoundFile soundFile, File outfile, int level, int startFrame, int endFrame, boolean saveSelectionOnly) {
        super(activity, soundFile, outfile, startFrame, endFrame, saveSelectionOnly);
        mLevel = level;
        mEncodedFile = outfile;
    }

    protected Void doInBackground(Void... voids) {
        // Unlike the AAC path, the channel count goes to the constructor, so Initialize only needs
        // the level.
        mFlacEncoder = new FlacEncoder(mSoundFile, mOutFile, mStartFrame, mEndFrame, mSaveSelectionOnly, mChannels);
        mFlacEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
            @Override
            public boolean reportProgress(final double time) {
                publishProgress(time);
                return mKeepGoing;
            }
        });

        // A failed initialization returns without calling Close.
        if (!mFlacEncoder.Initialize(mLevel )) {
            errorCode = SaveErrorType.ErrorInitialization;
            return null;
        }
        try {
            if (!mFlacEncoder.Encode()) {
                errorCode = SaveErrorType.ErrorEncode;
                mFlacEncoder.Close();
                return null;
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            errorCode = SaveErrorType.ExceptionEncode;
            mFlacEncoder.Close();
            return null;
        }
        mFlacEncoder.Close();

        return null;
    }


}
