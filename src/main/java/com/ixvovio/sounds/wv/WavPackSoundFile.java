/*
 * Plugs WavPack files into the sound framework by decoding them to a temporary WAV and then
 * loading that WAV like a plain one. The static factory reports the "wv" extension and fills a
 * FileListEntry from the AudioFormat of WavPackDecoder. Compute runs DecodeFile, points mInputFile
 * at the WAV it produced, and then calls the inherited OpenFile, initAllData and UpdateDrawData.
 */
package com.ixvovio.sounds.wv;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class WavPackSoundFile extends SoundFile {

    private static String[] extentions = {"wv"};

    public static ISoundFactory getFactory() {
        return new ISoundFactory() {
            @Override
            public String[] getSupportedExtensions() {
                return WavPackSoundFile.getFiletype();
            }

            @Override
            public SoundFile create() {
                return new WavPackSoundFile();
            }

            // Returns false when the file is missing or the decoder cannot open it. Duration is in
            // milliseconds as for WAV: 88200 frames at 44100 Hz give 2000.
            @Override
            public boolean FillFileListEntry(FileListEntry fileListEntry) {
                if(!fileListEntry.getFile().exists())
                    return false;

                WavPackDecoder wavPackDecoder = new WavPackDecoder();
                if(wavPackDecoder.open(fileListEntry.getFile())){
                    fileListEntry.setFrames(wavPackDecoder.getAudioFormat().getFrames());
                    fileListEntry.setSampleRate(wavPackDecoder.getAudioFormat().getSampleRate());
                    fileListEntry.setChannels(wavPackDecoder.getAudioFormat().getChannels());
                    fileListEntry.setBitDepth(wavPackDecoder.getAudioFormat().getBitdepth());
                    fileListEntry.setDuration((long)(1000.0 * fileListEntry.getFrames() / fileListEntry.getSampleRate()));
                    wavPackDecoder.close();
                    return true;
                }

                return false;
            }

            @Override
            public FileListEntry GetFileListEntry(String filePath) {
                FileListEntry result = new FileListEntry(filePath);

                if(FillFileListEntry(result)){
                    return result;
                }

                return null;
            }
        };
    }

    public static String[] getFiletype() {
        return extentions;
    }

    private String mWavFile;

    protected boolean Compute() throws IOException {

        if (!DecodeFile())
            return false;

        // Swaps the input to the decoded WAV so that the inherited loading steps read PCM rather
        // than the wv file.
        mInputFile = new File(mWavFile);
        OpenFile();
        initAllData();
        UpdateDrawData();
        return true;

    }

    /**
     * Returns false only when the decoder fails to open. A cancelled decode still returns true,
     * with a WAV holding the bytes written so far. Once the writer exists, the finally block
     * closes the decoder and writes the header even if an exception is thrown.
     */
    public boolean DecodeFile() throws IOException {
        WavPackDecoder wavPackDecoder = new WavPackDecoder();

        if(!wavPackDecoder.open(mInputFile))
            return false;

        mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);

        AudioFormat audioFormat = wavPackDecoder.getAudioFormat();
        WavWriter wavWriter = null;

        int start = 0, readlen, down;
        byte buff[] = new byte[65536];
        long startTime = System.currentTimeMillis();

        try {
            wavWriter = new WavWriter(mWavFile, audioFormat.getSampleRate(), audioFormat.getChannels(), audioFormat.getBitdepth());
            wavWriter.createWaveFile();

            // Loops until decode returns a negative length. While start is 0, each pass hands
            // write the end index readlen, so the first readlen bytes of buff are appended.
            while ((readlen = wavPackDecoder.decode(buff)) >= 0) {
                down = readlen - start;

                if (down < 0)
                    start = -down;
                else {
                    // Progress is reported before each chunk is written, so a false reply drops
                    // the current chunk as well as the rest.
                    if (mProgressListener != null) {
                        // stop decoding when the listener asks to cancel
                        if (mProgressListener.reportProgress(wavPackDecoder.get_progress()))
                            wavWriter.write(buff, start, down);
                        else
                            break;
                    }
                    else {
                        wavWriter.write(buff, start, down);
                    }
                    start = 0;
                }
            }
        } finally {
            wavPackDecoder.close();
            if (wavWriter != null)
                wavWriter.closeWaveFile();
        }

        long decodeTime = System.currentTimeMillis() - startTime;

        Log.d("wavpack", "time to decode: " + decodeTime);

        return true;
    }
}
