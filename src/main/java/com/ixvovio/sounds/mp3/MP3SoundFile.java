/*
 * Opens MP3 files by decoding them into a temporary WAV and loading that WAV through the SoundFile
 * base class. The factory uses MP3Decoder only to read the format and fill file list entries.
 * Compute calls DecodeFile, which streams decoded bytes into a WavWriter. It then points
 * mInputFile at the WAV before OpenFile, initAllData and UpdateDrawData run.
 */
package com.ixvovio.sounds.mp3;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class MP3SoundFile extends SoundFile {
    private static String[] extentions = new String[]{"mp3"};
    private String mWavFile;

    public static ISoundFactory getFactory() {
        return new ISoundFactory() {
            @Override
            public boolean FillFileListEntry(FileListEntry entry) {
                if (!entry.getFile().exists()) return false;
                MP3Decoder dec = new MP3Decoder();
                if (!dec.open(entry.getFile())) return false;

                entry.setFrames(dec.getAudioFormat().getFrames());
                entry.setSampleRate(dec.getAudioFormat().getSampleRate());
                entry.setChannels(dec.getAudioFormat().getChannels());
                entry.setBitDepth(dec.getAudioFormat().getBitdepth());
                // Duration in milliseconds, e.g. 441000 frames at 44100 Hz gives 10000.
                entry.setDuration((long) (1000.0 * entry.getFrames() / entry.getSampleRate()));

                dec.close();
                return true;
            }

            @Override
            public FileListEntry GetFileListEntry(String filename) {
                FileListEntry entry = new FileListEntry(filename);
                if (FillFileListEntry(entry))
                    return entry;
                return null;
            }

            @Override
            public SoundFile create() {
                return new MP3SoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return getFiletype();
            }
        };
    }

    public static String[] getFiletype() {
        return extentions;
    }

    @Override
    protected boolean Compute() throws IOException {
        if (!DecodeFile())
            return false;
        // The following calls read the decoded WAV, not the MP3, so this reassignment must come
        // after a successful DecodeFile.
        mInputFile = new File(mWavFile);
        OpenFile();
        initAllData();
        UpdateDrawData();
        return true;
    }

    public boolean DecodeFile() throws IOException {
        MP3Decoder dec = new MP3Decoder();
        if (!dec.open(mInputFile))
            return false;
        // The WAV gets a unique name in the temp directory.
        mWavFile = Helper.getUniqueName("jdoe", "wav", mTempDir);

        long total_length = dec.get_length();
        AudioFormat format = dec.getAudioFormat();
        WavWriter waveWriter = null;
        boolean cancelled = false;
        long finalTime, now;
        now = System.currentTimeMillis();
        try {
            waveWriter = new WavWriter(mWavFile, format.getSampleRate(), format.getChannels(), format.getBitdepth());
            waveWriter.createWaveFile();
            byte[] buf = new byte[65536];
            int l;
            int start;
            int numBytes;
            // decode returns the number of bytes placed in buf; any negative value ends the loop.
            while ((l = dec.decode(buf)) >= 0) {

                start = 0;
                if ((numBytes = l - start) < 0) {
                    start = -numBytes;
                    continue;
                }

                if (mProgressListener != null) {
                    // Progress is the decoder's position over the total length it reported before
                    // decoding began.
                    double fractionComplete = dec.get_position() * 1.0 / total_length;
                    if (!mProgressListener.reportProgress(fractionComplete)) {
                        // Cancelling stops decoding; both files are still closed and the method
                        // returns false.
                        cancelled = true;
                        break;
                    }
                }

                waveWriter.write(buf, start, numBytes);
            }
        } finally {
            dec.close();
            if (waveWriter != null)
                waveWriter.closeWaveFile();
        }
        finalTime = System.currentTimeMillis() - now;
        Log.d("mp3", "time to decode: " + finalTime);
        // A cancel gives false; a normal end of the loop gives true.
        return !cancelled;
    }

}
