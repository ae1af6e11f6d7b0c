/*
 * Drives a save of a SoundFile to an output file behind a cancellable progress dialog, then writes
 * metadata and reports the outcome. The constructor records the frame range and channel count and
 * locks screen orientation. onPreExecute shows a dialog titled with the output file name.
 * onPostExecute closes the dialog and writes the sound file's metadata into mOutFile unless the
 * save was cancelled or metadata is disallowed. It then calls the SaveEndedListener with the error
 * code, cancel state, encoded file and frame count before unlocking orientation. doInBackground
 * here does no work and returns null.
 */
package com.ixvovio.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.IMetadataNative;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.MetadataFactory;
import com.ixvovio.sounds.SoundFile;

import java.io.File;

public class EncodeTask extends AsyncTask<Void, Double, Void> {
    protected Activity mActivity;
    protected File mOutFile;
    protected SoundFile mSoundFile;
    protected int mStartFrame;
    protected int mEndFrame;
    protected int mChannels;
    protected boolean mSaveSelectionOnly;

    protected SaveErrorType errorCode;
    protected File mEncodedFile;

    private SaveEndedListener mSaveEndedListener;
    private long mLoadingLastUpdateTime;
    private ProgressDialog mProgressDialog;
    /**
     * Set to false on the UI thread by the dialog's Cancel button or by cancelling the dialog.
     */
    protected boolean mKeepGoing;

    public EncodeTask(Activity activity, SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean saveSelectionOnly) {
        this.mActivity = activity;
        this.mSoundFile = soundFile;
        this.mOutFile = outFile;
        // Selection-only saves use the active channel count, and full saves use the file's total
        // channel count.
        if (saveSelectionOnly)
            mChannels = this.mSoundFile.getActiveChannels();
        else
            mChannels = this.mSoundFile.getChannels();
        this.mStartFrame = startFrame;
        this.mEndFrame = endFrame;
        this.mSaveSelectionOnly = saveSelectionOnly;

        Helper.lockOrientation(this.mActivity);//lock screen orientation for non-stop background work when phone is rotated

        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        errorCode = SaveErrorType.None;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    /**
     * Returns true when the sound file has no metadata, and false when the factory finds no editor
     * for the file name or any exception is thrown. Otherwise it returns the editor's own
     * setMetadata result.
     */
    private boolean saveMetadata(File file){
        try {
            Metadata metadata = mSoundFile.getMetadata();
            if(metadata != null){
                IMetadataNative metadataEditor = MetadataFactory.createMetadataReaderFromFile(file.getName());
                if(metadataEditor == null) //audio type with no metadata support
                    return false;

                return metadataEditor.setMetadata(file,metadata);
            }

            return true; //no metadata, so just return true
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Always true here, so metadata is written whenever the save was not cancelled.
     */
    protected boolean isSaveMetadataAllowed(){
        return true;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            mProgressDialog = null;
        }

        if(mKeepGoing && isSaveMetadataAllowed()) {
            // A metadata failure only shows a toast; errorCode is left unchanged and the listener
            // is still called.
            if(!saveMetadata(mOutFile))
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.saveas_metadata_canceled), Toast.LENGTH_SHORT).show();
        }

        // Selection saves report the range length, so frames 1000 to 4000 give 3000; full saves
        // report the whole file's frame count.
        int fileframes = mSaveSelectionOnly ? mEndFrame - mStartFrame : mSoundFile.getFileFrames();

        if (mSaveEndedListener != null) {
            mSaveEndedListener.reportSaveEnded(errorCode, mKeepGoing, mEncodedFile, mSaveSelectionOnly, fileframes);
        }
        Helper.unlockOrientation(mActivity);
    }

    @Override
    protected void onPreExecute() {
        mLoadingLastUpdateTime = System.currentTimeMillis();
        // The title is the process string, a space, the output file name and an ellipsis.
        mProgressDialog.setTitle(mActivity.getResources().getString(R.string.saveas_menu_process) + " " + mOutFile.getName() + "...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getResources()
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
        // Same 100 ms limit: updates closer together are dropped and not replayed, so the bar
        // keeps its older value until a later report passes the check.
        if (now - mLoadingLastUpdateTime > 100) {
            mProgressDialog.setProgress((int) (mProgressDialog.getMax() * values[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    public void setSaveEndedListener(SaveEndedListener listener){
        mSaveEndedListener = listener;
    }
}
