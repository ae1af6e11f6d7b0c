/*
 * Opens FLAC files by having native decoding write every decoded block into a temporary WAV, which
 * the SoundFile base class then loads. The factory reads only the header via FlacDecoder.readhead
 * to fill file list entries. DecodeFile creates a FlacDecoder with this object as its listener. On
 * each onWrite call, the first block creates the WavWriter; every block reports progress and is
 * appended. DecodeFile closes the writer once decoding returns.
 */
package com.ixvovio.sounds.flac;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class FlacSoundFile extends SoundFile implements FlacDecoder.DecoderListener {
    private static String[] extentions = new String[]{"flac"};
    private String mWavFile;
    /**
     * Created in onWrite on the first block and closed by DecodeFile. It stays null if no block is
     * ever written.
     */
    WavWriter waveWriter;
    FlacDecoder decoder;

    public static ISoundFactory getFactory() {
        return new ISoundFactory() {
            @Override
            public boolean FillFileListEntry(FileListEntry entry) {
                if (!entry.getFile().exists()) return false;
                FlacDecoder dec = new FlacDecoder();
                // Only the header is read here; a false result or a null format rejects the entry.
                if (!dec.readhead(entry.getFile().getAbsolutePath())) {
                    return false;
                }
                AudioFormat format = dec.getAudioFormat();
                if (format == null)
                    return false;
                entry.setFrames(format.getFrames());
                entry.setSampleRate(format.getSampleRate());
                entry.setChannels(format.getChannels());
                entry.setBitDepth(format.getBitdepth());
                // Duration in milliseconds, e.g. 441000 frames at 44100 Hz gives 10000.
                entry.setDuration((long) (1000.0 * entry.getFrames() / entry.getSampleRate()));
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
                return new FlacSoundFile();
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
        // Points the input at the decoded WAV so the following calls load it; this relies on
        // DecodeFile having set mWavFile.
        mInputFile = new File(mWavFile);
        OpenFile();
        initAllData();
        UpdateDrawData();
        return true;
    }

    public boolean DecodeFile() throws IOException {
        // onWrite reads the audio format through this field, so the decoder is stored here before
        // decoding starts.
        decoder = new FlacDecoder(this);
        boolean status = true;

        long now = System.currentTimeMillis();
        status = decoder.decode(mInputFile);
        long finalTime = System.currentTimeMillis() - now;
        // The writer is closed after decode returns, whether decoding succeeded or not.
        if(waveWriter != null)
            waveWriter.closeWaveFile();
        Log.d("flac", "time to decode: " + finalTime);
        return status;
    }

    final int FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE = 0;
    final int FLAC__STREAM_DECODER_WRITE_STATUS_ABORT = 1;

    @Override
    public int onWrite(int numBytes, int[] buffer, int size) {

        try {
            // numBytes of 0 marks the first block, so the WAV file and writer are created here
            // from decoder.getAudioFormat().
            if (numBytes == 0) {
                mWavFile = Helper.getUniqueName("jdoe", "wav", mTempDir);
                AudioFormat format = decoder.getAudioFormat();
                waveWriter = new WavWriter(mWavFile, format.getSampleRate(), format.getChannels(), format.getBitdepth());
                waveWriter.createWaveFile();
            }

            if (mProgressListener != null) {
                // numBytes is divided by total frames, e.g. 22050 of 44100 frames gives 0.5.
                double fractionComplete = numBytes * 1.0 / decoder.getAudioFormat().getFrames();
                if (!mProgressListener.reportProgress(fractionComplete)) {
                    // We are asked to stop reading the file. Return immediately.
                    return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
                }
            }
            // A failed write, like an IOException, returns ABORT so the native decoder stops.
            if (waveWriter.writeIntByChannels(buffer, 0, size)) {
                return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
            }
        } catch (IOException e) {
            return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
        }
        return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    }
}
