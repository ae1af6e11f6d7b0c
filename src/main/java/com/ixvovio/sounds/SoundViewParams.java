/*
 * Holds one snapshot of the sound view's display state: window offset, zoom, selection bounds,
 * playback frame and whether the selection is shown. The constructor is the only place values are
 * set, and there are only getters, so an instance does not change after it is built.
 */
package com.ixvovio.sounds;

public class SoundViewParams {
    /**
     * Takes the offset first and the zoom second, which is the reverse of the field order below.
     */
    public SoundViewParams(int mOffset, double mZoom, int mStartScreenPos, int mEndScreenPos,
                           int mPlayFileFrame, boolean mShowSelection) {
        this.mOffset = mOffset;
        this.mZoom = mZoom;
        this.mStartScreenPos = mStartScreenPos;
        this.mEndScreenPos = mEndScreenPos;
        this.mPlayFileFrame = mPlayFileFrame;
        this.mShowSelection = mShowSelection;
    }
    /*************************************************************************************************
    * Параметры отображения экранного окна.
    *************************************************************************************************/
    private double mZoom;
    private int mOffset; // Смещение экранного окна относительно начала файла
    private int mStartScreenPos;  // Параметры экранного выделения
    private int mEndScreenPos;
    private int mPlayFileFrame; // Кадр воспроизведения
    private boolean mShowSelection;

    public int getEndScreenPos() {
        return mEndScreenPos;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getPlayFileFrame() {
        return mPlayFileFrame;
    }

    public int getStartScreenPos() {
        return mStartScreenPos;
    }

    public double getZoom() {
        return mZoom;
    }

    public boolean isShowSelection() {
        return mShowSelection;
    }
}
