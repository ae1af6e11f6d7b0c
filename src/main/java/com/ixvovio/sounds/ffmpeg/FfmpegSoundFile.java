/*
 * Decodes files with the listed extensions through FfmpegDecoder into a temporary WAV file, then
 * opens that WAV through the inherited SoundFile loading steps. The decoder sends blocks to
 * onWrite. onWrite reports progress, converts the samples when the output width is not 16-bit, and
 * appends them to the WavWriter. The factory reads only headers to fill file list entries.
 */
package com.ixvovio.sounds.ffmpeg;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FfmpegSoundFile extends SoundFile implements FfmpegDecoder.FfmpedDecoderListener {
    /**
     * onWrite returns these values; 1 matches the decoder's non-zero error-or-cancel code.
     */
    final int DECODER_WRITE_STATUS_CONTINUE = 0;
    final int DECODER_WRITE_STATUS_ABORT = 1;

    private static String[] extentions = new String[]{
            "aac", "ac3", "avi", "m4a", "mkv", "mov", "mp2", "mp4", "rm", "wma", "wmv", "amr", "3gp", "flv", "gsm"
    };

    WavWriter waveWriter;
    FfmpegDecoder decoder;
    /**
     * Bytes per output sample, set from the source bit depth before decoding starts; onWrite
     * depends on it.
     */
    int bytewidth;
    private String mWavFile;
    private long mInputFileSize;

    public static ISoundFactory getFactory() {
        return new ISoundFactory() {
            @Override
            public FileListEntry GetFileListEntry(String path) {
                FileListEntry res = new FileListEntry(path);
                if (FillFileListEntry(res))
                    return res;
                return null;
            }

            @Override
            public boolean FillFileListEntry(FileListEntry res) {
                File f = res.getFile();
                if (f.exists()) {
                    FfmpegDecoder decoder = new FfmpegDecoder();
                    // Only the header is read here; listing a file does no decoding and creates no
                    // temp file.
                    if (!decoder.readhead(res.getFile().getAbsolutePath())) {
                        return false;
                    }
                    res.setFrames(decoder.getAudioFormat().getFrames());
                    res.setSampleRate(decoder.getAudioFormat().getSampleRate());
                    res.setChannels(decoder.getAudioFormat().getChannels());
                    res.setBitDepth(decoder.getAudioFormat().getBitdepth());
                    // Duration is in milliseconds; for example, 441000 frames at 44100 Hz gives
                    // 10000.
                    res.setDuration((long) (1000.0 * res.getFrames() / res.getSampleRate()));
                    return true;
                }
                return false;
            }

            @Override
            public SoundFile create() {
                return new FfmpegSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return FfmpegSoundFile.getFiletype();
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

        // From here on, the object reads the decoded WAV instead of the original file.
        mInputFile = new File(mWavFile);
        OpenFile();

        initAllData();

        UpdateDrawData();
        return true;
    }

    public boolean DecodeFile() throws IOException {
        decoder = new FfmpegDecoder(this);
        long start = System.currentTimeMillis();
        // Stored before decoding so that onWrite can turn decoder positions into a progress
        // fraction.
        mInputFileSize = mInputFile.length();
        if (!decoder.open(mInputFile))
            return false;


        mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);

        AudioFormat format = decoder.getAudioFormat();
        try {
            waveWriter = new WavWriter(mWavFile, format.getSampleRate(), format.getChannels(), format.getBitdepth());
            waveWriter.createWaveFile();
        } catch (IOException e) {
            decoder.close();
            throw e;
        }
        bytewidth = format.getBitdepth() / 8;
        boolean res = decoder.decode();
        // The decoder and the WAV file are closed whatever decode returned, and then the decode
        // result is returned.
        decoder.close();
        long now = System.currentTimeMillis();
        if (waveWriter != null)
            waveWriter.closeWaveFile();
        Log.d("ffmpeg", "time to decode: " + (now - start));
        return res;
    }

    @Override
    public int onWrite(long position, byte[] data, int len) {
        try {
            if (mProgressListener != null) {
                // A false return from the progress listener cancels decoding by returning the
                // abort code.
                if (!mProgressListener.reportProgress(position * 1.0 / mInputFileSize))
                    return DECODER_WRITE_STATUS_ABORT;
            }

            int outLen = len;
            // For widths other than 16-bit, the bytes are read as little-endian 32-bit floats and
            // converted back into data at the target width. For example, len 4096 holds 1024
            // floats, and with 3-byte samples 3072 bytes are written.
            if (bytewidth != 2) {
                ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                float[] fval = new float[len / 4];
                for (int i = 0; i < fval.length; ++i)
                    fval[i] = bb.getFloat();

                WavReader.f2byte_array(bytewidth, fval, len / 4, data, 0);
                outLen = len / 4 * bytewidth;
            }

            // Sixteen-bit data is written unchanged.
            waveWriter.write(data, 0, outLen);
            return DECODER_WRITE_STATUS_CONTINUE;
        } catch (IOException e) {
            // A write failure returns the abort code instead of throwing.
            return DECODER_WRITE_STATUS_ABORT;
        }
    }
}
