/*
 * Supports .opus files by decoding them with OpusDecoder into a temporary WAV and loading that WAV
 * through the SoundFile base class. The factory fills file list entries from the decoder's format
 * and creates instances. Compute runs DecodeFile, then swaps mInputFile to the WAV path before
 * OpenFile, initAllData and UpdateDrawData. Decoding streams 64 KiB buffers from the decoder into
 * a WavWriter until decode returns zero or less, or the progress listener declines.
 */
package com.ixvovio.sounds.opus;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class OpusSoundFile extends SoundFile
{
    /**
     * Temporary WAV path, assigned by DecodeFile once the input opens.
     */
    private String mWavFile;
    private static String[] extentions = new String[] {"opus"};

    public static String[] getFiletype()
    {
        return extentions;
    }

    public static ISoundFactory getFactory()
    {
        return new ISoundFactory() {
            @Override
            public boolean FillFileListEntry(FileListEntry entry) {
                if(!entry.getFile().exists())
                    return false;

                OpusDecoder opusReader = new OpusDecoder();

                if(!opusReader.open(entry.getFile()))
                {
                    return false;
                }

                entry.setFrames(opusReader.getAudioFormat().getFrames());
                entry.setSampleRate(opusReader.getAudioFormat().getSampleRate());
                entry.setChannels(opusReader.getAudioFormat().getChannels());
                entry.setBitDepth(opusReader.getAudioFormat().getBitdepth());
                // Duration in milliseconds is 1000 * frames / sample rate, e.g. 96000 frames at
                // 48000 Hz gives 2000.
                entry.setDuration((long)(1000.0 * entry.getFrames() / entry.getSampleRate()));

                opusReader.close();

                return true;
            }

            @Override
            public FileListEntry GetFileListEntry(String path) {
                FileListEntry entry = new FileListEntry(path);
                // Returns null when the file is missing or cannot be opened.
                if(FillFileListEntry(entry))
                    return entry;
                return null;
            }

            @Override
            public SoundFile create() {
                return new OpusSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return OpusSoundFile.getFiletype();
            }
        };
    }

    @Override
    protected boolean Compute() throws IOException
    {
        if(!DecodeFile())
            return false;

        // From here the base class works on the decoded WAV, not the .opus file.
        mInputFile = new File(mWavFile);

        OpenFile();

        initAllData();

        UpdateDrawData();

        return true;

    }

    public boolean DecodeFile() throws IOException
    {
        OpusDecoder opusReader = new OpusDecoder();

        if(opusReader.open(mInputFile))
        {
            mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
            // The total frame count is the progress denominator, so reported progress is decoder
            // position divided by frames.
            int inputLength = opusReader.getAudioFormat().getFrames();
            AudioFormat format = opusReader.getAudioFormat();
            long start = System.currentTimeMillis();
            try
            {
                WavWriter wavWriter = new WavWriter(mWavFile, format.getSampleRate(), format.getChannels(), format.getBitdepth());
                // The inner finally finishes the WAV and the outer one closes the decoder. If the
                // WavWriter constructor throws, only the decoder is closed.
                try
                {
                    wavWriter.createWaveFile();
                    byte[] buffer = new byte[65536];
                    int l;
                    // A false from the progress listener ends the loop early, yet the method still
                    // returns true.
                    while((l = opusReader.decode(buffer)) > 0 && (mProgressListener == null || mProgressListener.reportProgress(1.0 * opusReader.get_position() / inputLength)))
                    {
                        wavWriter.write(buffer, 0, l);
                    }
                }
                finally
                {
                    wavWriter.closeWaveFile();
                }
            }
            finally
            {
                opusReader.close();
            }
            Log.d("opus", "time to decode: " + (System.currentTimeMillis() - start));

            return true;
        }

        // Reached only when the decoder cannot open the input.
        return false;
    }
}
