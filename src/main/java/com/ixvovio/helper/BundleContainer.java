/*
 * Holds a snapshot of editor state: the sound file, a second sound file, screen positions, offset,
 * zoom, play frame, cursor, current effect, save-end callback, loop and settings flags, and a
 * temp-dir mode string. Every field is set once in the full constructor, and the class itself
 * offers only getters. The two shorter constructors delegate to it with defaults: no effect,
 * SaveEnd.NONE, temp-dir mode "0", and in the first also no second sound file and both flags
 * false.
 */
package com.ixvovio.helper;

import com.ixvovio.EditActivity;
import com.ixvovio.effects.Effect;
import com.ixvovio.sounds.SoundFile;

public class BundleContainer {
    private int mCursorPos;
    private int mEndPos;
    private Effect mCurEffect;

    private SoundFile mSecondSoundFile;
    private boolean mSettingsChanged;
    private boolean mLoop;
    private int mOffset;
    private int mPlayFrame;
    private boolean mShowSelection;
    private double mZoom;
    private String mTempDirMode;
    private EditActivity.SaveEnd mSaveEndCallback;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    SoundFile mSoundFile;
    private int mStartPos;

    public BundleContainer(SoundFile soundFile, int mStartPos, int mEndPos, int mOffset, double mZoom, boolean showSelection, int mPlayFrame, int cursorPos) {
        // Defaults here: no effect, SaveEnd.NONE, no second file, settings unchanged, no loop,
        // temp-dir mode "0".
        this(soundFile, mStartPos, mEndPos, mOffset, mZoom, showSelection, mPlayFrame, cursorPos, null, EditActivity.SaveEnd.NONE, null, false, false, "0");
    }

    public BundleContainer(SoundFile soundFile, int mStartPos, int mEndPos, int mOffset, double mZoom, boolean showSelection, int mPlayFrame, int cursorPos,
                           SoundFile secondSoundFile, boolean settingsChanged, boolean loop) {
        // Like the first constructor, but keeps the second file and both flags from the caller.
        this(soundFile, mStartPos, mEndPos, mOffset, mZoom, showSelection, mPlayFrame, cursorPos, null, EditActivity.SaveEnd.NONE, secondSoundFile, settingsChanged, loop, "0");
    }

    public BundleContainer(SoundFile soundFile, int mStartPos, int mEndPos, int mOffset, double mZoom,
                           boolean showSelection, int mPlayFrame, int cursorPos, Effect effect, EditActivity.SaveEnd saveEndCallback,
                           SoundFile secondSoundFile, boolean settingsChanged, boolean loop, String tempDirMode) {
        mSoundFile = soundFile;
        this.mStartPos = mStartPos;
        this.mEndPos = mEndPos;
        this.mOffset = mOffset;
        this.mZoom = mZoom;
        mShowSelection = showSelection;
        this.mPlayFrame = mPlayFrame;
        mCurEffect = effect;
        mSaveEndCallback = saveEndCallback;
        mCursorPos = cursorPos;
        mSecondSoundFile = secondSoundFile;
        mSettingsChanged = settingsChanged;
        mLoop = loop;
        mTempDirMode = tempDirMode;
    }

    public Effect getCurEffect() {
        return mCurEffect;
    }

    public int getCursorPos() {
        return mCursorPos;
    }

    /**
     * Returns the mEndPos given to the constructor; getStartScreenPos does the same for mStartPos.
     */
    public int getEndScreenPos() {
        return mEndPos;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Returns the value passed as mPlayFrame.
     */
    public int getPlayFileFrame() {
        return mPlayFrame;
    }

    public EditActivity.SaveEnd getSaveEndCallback() {
        return mSaveEndCallback;
    }

    public SoundFile getSecondSoundFile() {
        return mSecondSoundFile;
    }

    public SoundFile getSoundFile() {
        return mSoundFile;
    }

    public int getStartScreenPos() {
        return mStartPos;
    }

    public String getTempDirMode() {
        return mTempDirMode;
    }

    public double getZoom() {
        return mZoom;
    }

    public boolean isLoop() {
        return mLoop;
    }

    public boolean isSettingsChanged() {
        return mSettingsChanged;
    }

    public boolean isShowSelection() {
        return mShowSelection;
    }
}
