/*
 * Runs the noise-profile preparation of an EffectNoiseReduction over a frame range on a background
 * thread while a cancellable horizontal progress dialog is shown. onPreExecute connects
 * progressListener to the effect and shows the dialog. The effect's progress reports pass through
 * publishProgress to onProgressUpdate, and each report returns mKeepGoing, which cancelling the
 * dialog sets to false. onPostExecute closes the dialog, hands the result and cancel state to the
 * listener, and releases the orientation lock taken in the constructor.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixvovio.ProgressListener;
import com.ixvovio.R;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.helper.Helper;

public class PrepareNoiseTask extends AsyncTask<Void, Double, Boolean> {

    private final String TAG = "PrepareNoiseTask";
    private Activity mAtivity;
    private EffectNoiseReduction mEffectNoiseReduction;
    private int mStartFrame;
    private int mEndFrame;
    private IPrepareNoiseEndListener mPrepareNoiseEndListener;
    private ProgressDialog mProgressDialog;
    /**
     * Written on the UI thread by the dialog's cancel handlers and read on the worker thread
     * through progressListener.
     */
    protected boolean mKeepGoing;
    /**
     * Time of the last progress update that was applied, used to limit how often the dialog is
     * redrawn.
     */
    private long mLoadingLastUpdateTime;

    protected SaveErrorType errorCode;

    public PrepareNoiseTask(Activity activity, EffectNoiseReduction anr, int startFrame, int endFrame) {
        mAtivity = activity;
        Helper.lockOrientation(mAtivity);//lock screen orientation for non-stop background work when phone is rotated

        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mAtivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        errorCode = SaveErrorType.None;

        mEffectNoiseReduction = anr;
        mStartFrame = startFrame;
        mEndFrame = endFrame;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The task's result is exactly the boolean that PrepareNoiseProfile returns for the stored
        // frame range.
        if (!mEffectNoiseReduction.PrepareNoiseProfile(mStartFrame, mEndFrame))
            return false;
        else
            return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            // Any exception from dismissing is ignored, and the reference is cleared either way.
            mProgressDialog = null;
        }

        if (mPrepareNoiseEndListener != null) {
            // Both the success flag and mKeepGoing are passed, so a false result after the user
            // cancelled can be told apart from other outcomes.
            mPrepareNoiseEndListener.reportPrepareNoiseEnded(success, mKeepGoing);
        }
        Helper.unlockOrientation(mAtivity);
    }

    @Override
    protected void onPreExecute() {
        mEffectNoiseReduction.setProgressListener(progressListener);
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mProgressDialog.setTitle(R.string.effect_noise_removal_getting_noise_profile);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAtivity.getResources()
                .getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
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
    protected void onProgressUpdate(Double... values) {
        long now = System.currentTimeMillis();
        // Reports that arrive within 100 ms of the last applied one are dropped; for example, a
        // fraction of 0.37 with the default maximum of 100 sets the bar to 37.
        if (now - mLoadingLastUpdateTime > 100) {
            mProgressDialog.setProgress((int) (mProgressDialog.getMax() * values[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    final ProgressListener progressListener = new ProgressListener() {
        public boolean reportProgress(double fractionComplete) {
            publishProgress(fractionComplete);
            return mKeepGoing;
        }
    };

    public void setPrepareNoiseEndListener(IPrepareNoiseEndListener listener) {
        mPrepareNoiseEndListener = listener;
    }
}
