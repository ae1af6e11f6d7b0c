/*
 * Records one undoable step. It holds either a snapshot of audio blocks and drawing data with the
 * file name and reset flags, or a Metadata object for tag edits. isNewMetadata tells which kind an
 * instance holds; fields of the other kind stay null or false.
 */
package com.ixvovio.sounds;

import com.ixvovio.metadata.Metadata;

public class UndoRedoData {
    public UndoRedoData(Blocks oBlocks, DrawData oDrawData, String oOperationName, String oInputFile, boolean Newfile)
    {
        mBlocks = oBlocks.copy();
        // DrawData.copy builds new arrays, so later edits to the live drawing data do not alter
        // this snapshot.
        mDrawData = oDrawData.copy();
        mOperationName = oOperationName;
        mFileName = new String(oInputFile);
        mScreenReset = Newfile;
        // This form never asks for a full audio reset; use the six-argument constructor for that.
        mAudioReset = false;
    }

    public UndoRedoData(Blocks oBlocks, DrawData oDrawData, String oOperationName, String oInputFile,
                        boolean Newfile, boolean FullReset)
    {
        mBlocks = oBlocks.copy();
        mDrawData = oDrawData.copy();
        mOperationName = oOperationName;
        mFileName = new String(oInputFile);
        mScreenReset = Newfile;
        mAudioReset = FullReset;
    }

    // Конструируем undo для редактирования метатегов
    public UndoRedoData(String oOperationName, Metadata metadata)
    {
        // Blocks, DrawData and file name stay null, and both reset flags stay false. The Metadata
        // reference is stored as given.
        mOperationName = oOperationName;
        mMetadata = metadata;
        newMetadata = true;
    }

    public Blocks getBlocks() {
        return mBlocks;
    }

    public DrawData getDrawData() {
        return mDrawData;
    }

    public String getFileName() {
        return mFileName;
    }

    public Metadata getMetadata()
    {
       return mMetadata;
    }

    public String getOperationName() {
        return mOperationName;
    }

    public boolean isAudioReset() {
        return mAudioReset;
    }

    public boolean isNewMetadata()
    {
        return newMetadata;
    }

    public boolean isScreenReset() {
        return mScreenReset;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    private Blocks mBlocks;
    private DrawData mDrawData;
    private Metadata mMetadata;

    private boolean mScreenReset; // Сбрасывать экранный формат представления данных
    private boolean mAudioReset; // Требуется полный сброс аудиоданных
    private boolean newMetadata; // Были изменены метаданные
    private String mOperationName;

    private String mFileName;
}
