/*
 * Supplies an existing WAV file as the paste source for PasteBase. prepareBuffer opens the file
 * and fills the buffer fields, reading its blocks with the sound's maximum frame buffer length.
 * closeBuffer closes that same reader, so prepareBuffer must run first.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.sounds.wav.WavReader;

import java.io.File;
import java.io.IOException;

public class Paste extends PasteBase {
    private File mPasteFile;
    private WavReader mBufferWavReader;

    public Paste(Activity activity, String tempDir, File f) {
        super(activity, tempDir);

        mPasteFile = f;
    }

    @Override
    protected void closeBuffer() throws IOException {
        mBufferWavReader.CloseFile();
    }

    @Override
    protected void prepareBuffer() throws IOException {
        mBufferWavReader = new WavReader(mPasteFile);

        mBufferWavReader.Open();

        mBufferBlocks = mBufferWavReader.getAllBlocks(mSoundFile.getBlocks().getMaxFramesBufLen());

        mBufferFrames = mBufferWavReader.getFrames();

        mBufferFloatBlockReader = mBufferWavReader;
    }
}
