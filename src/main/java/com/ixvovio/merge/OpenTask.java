/*
 * Loads a sound file into a SoundFile on a background thread behind a cancellable progress dialog
 * titled with the file's name, then reports it to an OpenEndedListener on the UI thread.
 * mKeepGoing starts true and is cleared by Cancel or Back, and the load reads it as the return
 * value of each progress report. Orientation is locked from construction until onPostExecute.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;

public class OpenTask extends AsyncTask<Void, Double, Boolean> {

    private final String TAG = "OpenTask";

    /**
     * Loaded sound; it stays null if SoundFile.create throws.
     */
    protected SoundFile mMergeSoundFile;
    protected File mOpenFile;
    private ProgressDialog mProgressDialog;
    private Activity mAtivity;
    private long mLoadingLastUpdateTime;
    protected boolean mKeepGoing;
    protected SaveErrorType errorCode;
    private OpenEndedListener mOpenEndedListener;
    private String mTempDir;

    public OpenTask(Activity activity, File openFile, String tmpDir) {
        mAtivity = activity;
        mOpenFile = openFile;
        mTempDir = tmpDir;

        Helper.lockOrientation(mAtivity);
        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mAtivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        errorCode = SaveErrorType.None;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Load the sound file, reporting progress through the listener.
            mMergeSoundFile = SoundFile.create(mOpenFile.getAbsolutePath(), mTempDir, new SoundFile.SoundFileProgressListener() {
                public boolean reportProgress(double fractionComplete) {
                    publishProgress(fractionComplete);
                    return mKeepGoing;
                }
            }, null);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Any error from dismissing is ignored, and the dialog field is cleared either way before
        // the listener runs.
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            mProgressDialog = null;
        }

        Log.i(TAG, "onPostExecute: mKeepGoing" + mKeepGoing);
        if (mOpenEndedListener != null) {
            // The listener gets the loaded sound and whether the user let the load run;
            // MergeDialog counts a load as good only when the sound is non-null and the flag is
            // true.
            mOpenEndedListener.reportOpenEnded(mMergeSoundFile, mKeepGoing);
        }

        Helper.unlockOrientation(mAtivity);
    }

    @Override
    protected void onPreExecute() {
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mProgressDialog.setTitle(mAtivity.getResources().getString(R.string.merge_dialog_loading)
                + " " + mOpenFile.getName() + "...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAtivity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mKeepGoing = false;
                    }
                });
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mKeepGoing = false;
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Double... value) {
        final long now = System.currentTimeMillis();
        // Updates are limited to one per 100 ms, so a fast load redraws the bar only a few times a
        // second.
        if (now - mLoadingLastUpdateTime > 100) {
            mProgressDialog.setProgress((int) (mProgressDialog.getMax() * value[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    public void setOpenEndedListener(OpenEndedListener listener) {
        mOpenEndedListener = listener;
    }
}
