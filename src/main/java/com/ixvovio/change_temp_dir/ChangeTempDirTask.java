/*
 * Moves working files from an old temp directory to a new one on a background thread, behind a
 * cancellable progress dialog. The constructor sizes the job: it asks the optional SoundFile to
 * prepare the new directory and adds the global App buffer file when its path starts with the old
 * temp dir's directory part, summing lengths into mFilesLength. doInBackground copies the sound
 * file, then the buffer, reporting progress as bytes done over that total through
 * progressListener. A negative offset means cancel or failure and removes the new copies;
 * otherwise the old copies are deleted. onPostExecute dismisses the dialog, removes the unused
 * directory if empty, notifies the listener and unlocks the orientation locked in the constructor.
 */
package com.ixvovio.change_temp_dir;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvovio.App;
import com.ixvovio.ProgressListener;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ChangeTempDirTask extends AsyncTask<Void, Double, Boolean> {

    private final String TAG = "ChangeTempDirTask";
    private final int bufferSize = 1024;
    /**
     * Cleared by the dialog's cancel button or cancel listener; progressListener returns it to the
     * copy routines, and false makes them stop.
     */
    protected boolean mKeepGoing;
    private ProgressDialog mProgressDialog;
    private long mLoadingLastUpdateTime;
    private IChangeTempDirTaskEndedListener mChangeTempDirTaskEndedListener;
    private Activity mAtivity;

    private String mOldTempDir;
    private String mNewTempDir;
    private SoundFile mSoundFile;
    /**
     * Total bytes to copy, used as the denominator of every progress fraction.
     */
    private long mFilesLength;

    private boolean mMoveBuffer;
    private File newBufferFile;
    private File oldBufferFile;

    public ChangeTempDirTask(Activity activity, String oldTempDir, String newTempDir, SoundFile keepSoundFile) {
        mAtivity = activity;
        // The orientation stays locked from here until onPostExecute unlocks it.
        Helper.lockOrientation(mAtivity);
        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mAtivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mSoundFile = keepSoundFile;
        mNewTempDir = newTempDir;
        mOldTempDir = oldTempDir;
        mFilesLength = 0;
        if (mSoundFile != null) {
            // The value returned by prepareTempDir is added to the total as the sound file's
            // share.
            mFilesLength += mSoundFile.prepareTempDir(newTempDir);
        }
        String projectDirName = FilenameUtils.getFullPathNoEndSeparator(mOldTempDir);
        if (App.mBufferFileName != null && App.mBufferFile != null &&
                App.mBufferFile.exists() && App.mBufferFileName.startsWith(projectDirName)) {
            // prepareBuffer must run here, because it sets newBufferFile and oldBufferFile, which
            // doInBackground and the delete helpers use later.
            mFilesLength += prepareBuffer();
            mMoveBuffer = true;
        }
    }

    final ProgressListener progressListener =
            new ProgressListener() {
                @Override
                public boolean reportProgress(double fractionComplete) {
                    ChangeTempDirTask.this.publishProgress(fractionComplete);
                    return mKeepGoing;
                }
            };

    /**
     * Returns the new cumulative byte offset, or -1 on cancel or IOException. A file of at most
     * bufferSize bytes is copied in one call with a single progress report: a 700-byte buffer
     * after 10000 sound bytes out of 10700 reports 1.0. Larger files go through Helper.copyFile,
     * whose result is added to the offset.
     */
    private long copyBufferToTempDir (long offset, long filesLength) {
        try {
            long byteLength = oldBufferFile.length();
            if (byteLength <= bufferSize) {
                offset += byteLength;
                FileUtils.copyFile(oldBufferFile, newBufferFile);
                if (progressListener != null) {
                    if (!progressListener.reportProgress(offset * 1.0 / filesLength)) {
                        return -1;
                    }
                }
            } else {
                long cur = Helper.copyFile(oldBufferFile, newBufferFile, offset, filesLength,
                        bufferSize, progressListener);
                if (cur < 0) {
                    return -1;
                }
                offset += cur;
            }
            return offset;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The parent directory is tried only after the temp dir itself was deleted as empty.
     */
    private void deleteEmptyTempDir(File tempDir) {
        if (!Helper.deleteEmptyDirectory(tempDir)) {
            Log.i(TAG, "delete filed: " + tempDir);
        } else {
            File projectDir = tempDir.getParentFile();
            if (!Helper.deleteEmptyDirectory(projectDir)) {
                Log.i(TAG, "delete filed: " + projectDir);
            }
        }
    }

    private void deleteFromNewTempDir() {
        newBufferFile.delete();
    }

    /**
     * App's global buffer name and File are pointed at the new copy before the old file is
     * removed.
     */
    private void deleteFromOldTempDir() {
        App.mBufferFileName = newBufferFile.getAbsolutePath();
        App.mBufferFile = new File(App.mBufferFileName);
        oldBufferFile.delete();
    }

    /**
     * If the new temp dir's last component is "Temp" in any case, the buffer goes into its parent:
     * "/x/proj/Temp" gives "/x/proj/" plus the buffer's name. The old file's length is returned
     * for the total.
     */
    private long prepareBuffer() {
        String bufferFileName = FilenameUtils.getName(App.mBufferFileName);
        String tempDir;
        if (FilenameUtils.getName(mNewTempDir).equalsIgnoreCase("Temp")) {
            tempDir = FilenameUtils.getFullPathNoEndSeparator(mNewTempDir);
        } else {
            tempDir = mNewTempDir;
        }
        newBufferFile = new File(tempDir, bufferFileName);
        oldBufferFile = new File(App.mBufferFileName);
        return oldBufferFile.length();
    }

    /**
     * Every copy finishes before any old file is deleted, so a cancel or failure partway leaves
     * the old directory intact.
     */
    protected Boolean doInBackground(Void... params) {
        long offset = 0;
        // copy sound file
        if (mSoundFile != null) {
            offset = mSoundFile.copyToTempDir(0, mFilesLength, bufferSize, progressListener);
            if (offset < 0) {
                mSoundFile.deleteFromNewTempDir();
                return false;
            }
        }
        // copy or move buffer file
        if (mMoveBuffer) {
            // The offset carries on from the sound file's bytes, so progress runs continuously
            // across both files.
            offset = copyBufferToTempDir(offset, mFilesLength);
            if (offset < 0) {
                if (mSoundFile != null) {
                    mSoundFile.deleteFromNewTempDir();
                }
                deleteFromNewTempDir();
                return false;
            }

        }
        // removing old temp dir
        if (mSoundFile != null) {
            mSoundFile.deleteFromOldTempDir();
        }
        if (mMoveBuffer) {
            deleteFromOldTempDir();
        }

        return true;
    }

    public String getNewTempDir() {
        return mNewTempDir;
    }

    public String getOldTempDir() {
        return mOldTempDir;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // Any exception from dismissing is ignored, and the dialog reference is dropped either
            // way.
            if ((mProgressDialog != null) && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
        } catch(Exception e){
            // nothing
        } finally {
            mProgressDialog = null;
        }
        // On success the old directory is removed if empty, on failure the new one.
        if (result) {
            deleteEmptyTempDir(new File(mOldTempDir));
        } else {
            deleteEmptyTempDir(new File(mNewTempDir));
        }
        if (mChangeTempDirTaskEndedListener != null) {
            // keepGoing lets the listener tell a user cancel (false) from a failure that happened
            // without one.
            mChangeTempDirTaskEndedListener.reportChangeTempDirEnded(this, result, mKeepGoing);
        }
        Helper.unlockOrientation(mAtivity);
    }

    @Override
    protected void onPreExecute() {
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mProgressDialog.setTitle(mAtivity.getResources().getString(R.string.move_to_new_temp_dir));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAtivity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mKeepGoing = false;
                    }
                });
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mKeepGoing = false;
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        long now = System.currentTimeMillis();
        // Updates are throttled to one every 100 ms and the fractions in between are dropped; a
        // fraction of 0.25 with the default max of 100 sets 25.
        if (now - mLoadingLastUpdateTime > 100) {
            mProgressDialog.setProgress((int) (mProgressDialog.getMax() * values[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    public void setChangeTempDirTaskEndedListener(IChangeTempDirTaskEndedListener changeTempDirTaskEndedListener){
        mChangeTempDirTaskEndedListener = changeTempDirTaskEndedListener;
    }
}
