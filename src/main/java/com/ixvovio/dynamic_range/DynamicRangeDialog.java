/*
 * Shows the dynamic range of the host `EditActivity`'s sound file in a dialog: the overall DR plus
 * DR, peak and RMS for channels 0 and 1. Finished results are kept in fields and saved to the
 * instance state, so a recreated dialog shows them again instead of recomputing. Without results,
 * an `Updater` task runs a fresh `DynamicRangeCalculation` in the background and shows a
 * cancellable progress dialog. The task's listener converts each block read by the sound file and
 * feeds it to the calculation, calling `finish` on the last block. Its result is copied into the
 * fields only when the run succeeded and was not cancelled.
 */
package com.ixvovio.dynamic_range;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class DynamicRangeDialog extends AppCompatDialogFragment {

    /**
     * A new instance is created for each background run; `onPostExecute` reads its results.
     */
    DynamicRangeCalculation mDrCalculation;
    private double mDrLeft;
    private double mDrRight;
    private double mPeakLeft;
    private double mPeakRight;
    private double mRmsLeft;
    private double mRmsRight;
    private int mDrRes;
    /**
     * Set only after a successful, uncancelled run; decides whether reopening shows values or
     * recalculates.
     */
    private boolean mCalculated;

    private TextView tvDrResult;
    private TextView tvDrLeft;
    private TextView tvDrRight;
    private TextView tvPeakLeft;
    private TextView tvPeakRight;
    private TextView tvRmsLeft;
    private TextView tvRmsRight;
    protected SoundFile mSoundFile;

    /**
     * Magnitudes below 0.01 print as zero, so -0.004 shows as "    0.00" rather than a negative
     * zero.
     */
    private String getValueString(double value) {
        if (Math.abs(value) < 0.01)
            value = 0;
        return String.format("%8.2f", value);
    }

    /**
     * The keys must match those written in `onSaveInstanceState`. A missing key yields 0 or false,
     * which leads to a new calculation.
     */
    private void setDataFromBundle(Bundle savedInstanceState) {
        mDrLeft = savedInstanceState.getDouble("mDrLeft");
        mDrRight = savedInstanceState.getDouble("mDrRight");
        mPeakLeft = savedInstanceState.getDouble("mPeakLeft");
        mPeakRight = savedInstanceState.getDouble("mPeakRight");
        mRmsLeft = savedInstanceState.getDouble("mRmsLeft");
        mRmsRight = savedInstanceState.getDouble("mRmsRight");
        mDrRes = savedInstanceState.getInt("mDrRes");
        mCalculated = savedInstanceState.getBoolean("mCalculated");
    }

    private void setResults() {
        tvDrResult.setText("DR" + mDrRes);

        tvDrLeft.setText(getValueString(mDrLeft));
        tvDrRight.setText(getValueString(mDrRight));
        tvPeakLeft.setText(getValueString(mPeakLeft));
        tvPeakRight.setText(getValueString(mPeakRight));
        tvRmsLeft.setText(getValueString(mRmsLeft));
        tvRmsRight.setText(getValueString(mRmsRight));
    }

    private void transferDataToWindow() {
        // if we have already calculated results
        if (mCalculated) {
            setResults();
        } else {
            // A new task each time, because an `AsyncTask` instance can run only once.
            new Updater(getActivity()).execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater().inflate(R.layout.dynamic_range_dialog, null);
        // The host activity must be an `EditActivity`, or this cast throws `ClassCastException`.
        mSoundFile = ((EditActivity) getActivity()).getSoundFile();

        // With no sound file the fragment dismisses itself and returns a bare dialog, so no view
        // fields are set.
        if (mSoundFile == null) {
            this.dismiss();
            return builder.create();
        }
        tvDrLeft = (TextView) v.findViewById(R.id.tvDRdrLeft);
        tvDrRight = (TextView) v.findViewById(R.id.tvDRdrRight);
        tvPeakLeft = (TextView) v.findViewById(R.id.tvDRpeakLeft);
        tvPeakRight = (TextView) v.findViewById(R.id.tvDRpeakRight);
        tvRmsLeft = (TextView) v.findViewById(R.id.tvDRrmsLeft);
        tvRmsRight = (TextView) v.findViewById(R.id.tvDRrmsRight);
        tvDrResult = (TextView) v.findViewById(R.id.tvDrResult);
        builder.setView(v)
                .setTitle(R.string.dr_name)
                .setPositiveButton(R.string.button_ok, null);

        final AlertDialog dialog = builder.create();
        // Runs after this method returns, so the dialog and its text views exist before results
        // are written or the progress dialog appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                transferDataToWindow();
            }
        }, 10);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the fields lets a recreated dialog skip the calculation when `mCalculated` is
        // true.
        super.onSaveInstanceState(outState);
        outState.putDouble("mDrLeft", mDrLeft);
        outState.putDouble("mDrRight", mDrRight);
        outState.putDouble("mPeakLeft", mPeakLeft);
        outState.putDouble("mPeakRight", mPeakRight);
        outState.putDouble("mRmsLeft", mRmsLeft);
        outState.putDouble("mRmsRight", mRmsRight);
        outState.putInt("mDrRes", mDrRes);
        outState.putBoolean("mCalculated", mCalculated);
    }

    /**
     * Progress is published as a `Double` fraction from 0 to 1; the `Boolean` result says whether
     * reading and calculation succeeded.
     */
    class Updater extends AsyncTask<Void, Double, Boolean> {
        private Activity mActivity;
        private ProgressDialog mProgressDialog;
        /**
         * Cleared by the progress dialog's cancel button or its cancel event on the UI thread. The
         * read listener returns it and `onPostExecute` tests it.
         */
        private boolean mKeepGoing;
        private long mLoadingLastUpdateTime;

        protected SoundFile.ReadFloatBlockListener processListener =
                new SoundFile.ReadFloatBlockListener() {
                    @Override
                    public boolean reportReadBlock(byte[] byte_in,
                                                   float[] float_in, int n_read,
                                                   int start, int end,
                                                   int sampleSize, int channel,
                                                   int sampleRate) {
                        // An `n_read` of -1 makes the listener return false. Otherwise it returns
                        // false if converting or feeding the block fails, and otherwise returns
                        // `mKeepGoing`, so it reports false once cancelled.
                        if (n_read != -1) {
                            if (!doReadBlock(byte_in, float_in, n_read, start,
                                    end, sampleSize, channel))
                                return false;
                            // Example: start 22050 and end 88200 publish 0.25.
                            double fractionProcessed = 1.0 * start / end;
                            publishProgress(fractionProcessed);
                            return mKeepGoing;
                        } else {
                            return false;
                        }
                    }
                };

        /**
         * Builds the progress dialog here because the constructor runs on the UI thread; it is
         * shown in `onPreExecute`.
         */
        public Updater(Activity activity) {
            mActivity = activity;
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        /**
         * Returns false when init fails, reading fails or a block is refused. Results are used only when
         * true and not cancelled.
         */
        private boolean processCalculation() {
            mDrCalculation = new DynamicRangeCalculation();
            // Returns false without reading when `init` refuses the channel count.
            if (mDrCalculation.init(mSoundFile.getChannels(), mSoundFile.getSampleRate())) {
                mSoundFile.setReadFloatBlockListener(processListener);
                boolean result;
                try {
                    result = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                if (!result)
                    return false;
                return true;
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return processCalculation();
        }

        protected boolean doReadBlock(byte[] byte_in, float[] float_in,
                                      int n_read, int start, int end,
                                      int sampleSize, int channel) {
            // The bytes are converted into `float_in`; a failed conversion stops the block.
            if (!WavReader.byte2f_array(sampleSize, byte_in, n_read, float_in, 0))
                return false;
            // Computed before feeding. `finish` runs after this block has been fed, so the last
            // samples are included in the statistics.
            boolean isFinishing = ((start + n_read / channel) == end);
            // `n_read / sampleSize` is the count of interleaved samples, which `feed` divides by
            // the channel count.
            if (!mDrCalculation.feed(float_in, n_read / sampleSize))
                return false;
            if (isFinishing) {
                mDrCalculation.finish();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Dismissal errors are ignored and the reference is cleared in every case, so the
            // later steps always run.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (final Exception e) {
                // Catch any exception
            } finally {
                mProgressDialog = null;
            }
            // Index 1 is read even for mono input; the calculation's arrays have 32 slots, so the
            // right-channel values are then 0.
            if (aBoolean && mKeepGoing) {
                mDrRes = mDrCalculation.getDrRes();
                mDrLeft = mDrCalculation.getDr()[0];
                mDrRight = mDrCalculation.getDr()[1];
                mPeakLeft = mDrCalculation.getPeak()[0];
                mPeakRight = mDrCalculation.getPeak()[1];
                mRmsLeft = mDrCalculation.getRms()[0];
                mRmsRight = mDrCalculation.getRms()[1];
                mCalculated = true;
                setResults();
            }
            // Restores rotation in every outcome, matching the lock taken in `onPreExecute`.
            Helper.unlockOrientation(mActivity);
            // A cancelled run closes this dialog as well, without showing partial results.
            if (!mKeepGoing) {
                DynamicRangeDialog.this.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starting the clock here makes any progress update within the first 100 ms be
            // skipped.
            mLoadingLastUpdateTime = System.currentTimeMillis();
            Helper.lockOrientation(mActivity);
            mKeepGoing = true;
            mProgressDialog.setTitle("");
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // The button only clears `mKeepGoing`; the background work ends when the read listener
            // returns that value.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    DynamicRangeDialog.this.getResources().getString(R.string.cancel), new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mKeepGoing = false;
                                }
                            });
            mProgressDialog.setOnCancelListener(new
                                                        DialogInterface.OnCancelListener() {
                                                            public void onCancel(DialogInterface dialog) {
                                                                mKeepGoing = false;
                                                            }
                                                        });
            mProgressDialog.setMessage(mActivity.getString(R.string.dr_calculating));
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            long currentTime = System.currentTimeMillis();
            // Throttles the bar to at most one change per 100 ms. Example: with a maximum of 100
            // and a fraction of 0.25, progress becomes 25.
            if (currentTime - mLoadingLastUpdateTime > 100) {
                mProgressDialog.setProgress((int) (mProgressDialog.getMax() *
                        values[0]));
                mLoadingLastUpdateTime = currentTime;
            }
        }
    }
}
