/*
 * Runs a Merge on a background thread behind a cancellable horizontal progress dialog and hands
 * the result to an IMergeTaskEndedListener on the UI thread. Cancel or Back on the progress dialog
 * clears mKeepGoing, and progressListener returns that flag to the Merge on its next report.
 * Screen orientation is locked from construction until onPostExecute.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixvovio.ProgressListener;
import com.ixvovio.R;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

public class MergeTask extends AsyncTask<Void, Double, Boolean> {

    private final String TAG = "MergeTask";

    private Merge mergeOperation;
    private ProgressDialog mProgressDialog;
    private Activity mAtivity;
    private long mLoadingLastUpdateTime;
    /**
     * Stays true until the user cancels; returned from each progress report and passed to the end
     * listener.
     */
    protected boolean mKeepGoing;
    protected SaveErrorType errorCode;
    private IMergeTaskEndedListener mMergeTaskEndedListener;

    public MergeTask(Activity activity, String tempDir,
                     SoundFile mergeFile, int mergeStart, int mergeEnd,
                     SoundFile mOriginalData, int cursorPos) {
        mAtivity = activity;
        Helper.lockOrientation(mAtivity);
        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mAtivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        errorCode = SaveErrorType.None;

        // progressListener is a field initializer, so it already exists when the constructor body
        // hands it to Merge.
        mergeOperation = new Merge(mAtivity, tempDir, mergeFile, mergeStart, mergeEnd, mOriginalData, cursorPos);
        mergeOperation.setProgressListener(progressListener);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (!mergeOperation.doOperation())
            return false;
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

        if (mMergeTaskEndedListener != null) {
            mMergeTaskEndedListener.reportMergeEnded(mergeOperation, result, mKeepGoing);
        }

        Helper.unlockOrientation(mAtivity);
    }

    @Override
    protected void onPreExecute() {
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mProgressDialog.setTitle(mergeOperation.GetProcessName());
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
        // Updates are limited to one per 100 ms; a fraction of 0.25 with the default max of 100
        // sets the progress to 25.
        if (now - mLoadingLastUpdateTime > 100) {
            mProgressDialog.setProgress((int) (mProgressDialog.getMax() * value[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    final ProgressListener progressListener =
            new ProgressListener() {
                public boolean reportProgress(double fractionComplete) {
                    publishProgress(fractionComplete);
                    return mKeepGoing;
                }
            };

    public void setMergeEndedListener(IMergeTaskEndedListener listener) {
        mMergeTaskEndedListener = listener;
    }

}
