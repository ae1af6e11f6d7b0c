package com.ixvovio.recorder.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Estimates how many seconds of recording are left, from the free space of the recording folder
 * and, when one is set, the file size limit. currentLowerLimit() tells which of the two is nearer.
 */
public class RemainingTimeCalculator {

    public static final int DISK_SPACE_LIMIT = 0;
    public static final int FILE_SIZE_LIMIT = 1;

    private int mCurrentLowerLimit = DISK_SPACE_LIMIT;
    private File mRecordingFile;
    private long mMaxBytes = -1;
    private long mBytesPerSecond = 1;

    /**
     * Forgets the file and its size limit. The bit rate stays.
     */
    public void reset() {
        mCurrentLowerLimit = DISK_SPACE_LIMIT;
        mRecordingFile = null;
        mMaxBytes = -1;
    }

    /**
     * The file being recorded, whose folder is the disk that is watched, and its largest allowed
     * size in bytes; -1 means no size limit.
     */
    public void setFileSizeLimit(File file, long maxBytes) {
        mRecordingFile = file;
        mMaxBytes = maxBytes;
    }

    /**
     * Bits per second the recording writes.
     */
    public void setBitRate(int bitRate) {
        mBytesPerSecond = Math.max(1, bitRate / 8);
    }

    /**
     * Seconds left before the disk is full or the file reaches its size limit.
     */
    public long timeRemaining() {
        File dir = mRecordingFile != null ? mRecordingFile.getAbsoluteFile().getParentFile() : null;
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory();
        }
        final long diskTime = new StatFs(dir.getAbsolutePath()).getAvailableBytes() / mBytesPerSecond;

        mCurrentLowerLimit = DISK_SPACE_LIMIT;
        if (mRecordingFile != null && mMaxBytes != -1) {
            final long fileTime = (mMaxBytes - mRecordingFile.length()) / mBytesPerSecond;
            if (fileTime < diskTime) {
                mCurrentLowerLimit = FILE_SIZE_LIMIT;
                return fileTime;
            }
        }
        return diskTime;
    }

    /**
     * Which limit the last timeRemaining() call found nearer: DISK_SPACE_LIMIT or FILE_SIZE_LIMIT.
     */
    public int currentLowerLimit() {
        return mCurrentLowerLimit;
    }
}
