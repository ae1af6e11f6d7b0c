/*
 * Handles the libsndfile extensions by decoding through SndfDecoder into a temporary WAV and
 * loading it through the SoundFile base class, with the same Compute sequence as the other
 * formats. DecodeFile reads blocks sized to a 64 KiB buffer. 16-bit data is written as read, while
 * any other bit depth arrives as little-endian floats and is converted to the target sample size
 * before writing. Progress is decoder position over total frames, and a false from the listener
 * stops decoding early.
 */
package com.ixvovio.sounds.snd;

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

public class SndfSoundFile extends SoundFile
{
    private String mWavFile;
    private static String[] extentions = new String[] {"aif", "aiff", "au", "mat4", "mat5", "pvf", "sf", "snd", "w64", "wav", "paf"};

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

                SndfDecoder sndfReader = new SndfDecoder();

                if(!sndfReader.open(entry.getFile()))
                {
                    return false;
                }

                entry.setFrames(sndfReader.getAudioFormat().getFrames());
                entry.setSampleRate(sndfReader.getAudioFormat().getSampleRate());
                entry.setChannels(sndfReader.getAudioFormat().getChannels());
                entry.setBitDepth(sndfReader.getAudioFormat().getBitdepth());
                // Milliseconds are 1000 * frames / sample rate, e.g. 22050 frames at 22050 Hz
                // gives 1000.
                entry.setDuration((long)(1000.0 * entry.getFrames() / entry.getSampleRate()));

                sndfReader.close();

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
                return new SndfSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return SndfSoundFile.getFiletype();
            }
        };
    }

    @Override
    protected boolean Compute() throws IOException
    {
        if(!DecodeFile())
            return false;

        // The base class calls below read the decoded WAV instead of the source file.
        mInputFile = new File(mWavFile);

        OpenFile();

        initAllData();

        UpdateDrawData();

        return true;
    }

    public boolean DecodeFile() throws IOException
    {
        SndfDecoder sndfReader = new SndfDecoder();

        if(sndfReader.open(mInputFile))
        {
            mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
            AudioFormat format = sndfReader.getAudioFormat();
            long start = System.currentTimeMillis();
            WavWriter wavWriter = null;
            try
            {
            wavWriter = new WavWriter(mWavFile, format.getSampleRate(), format.getChannels(), format.getBitdepth());
            wavWriter.createWaveFile();

            byte[] buffer = new byte[65536];
            int l;
            // Bytes per sample come from bit depth, e.g. 16 gives 2 and 24 gives 3.
            int mNumBytesPerSample = sndfReader.getAudioFormat().getBitdepth() / 8;
            sndfReader.getAudioFormat().getChannels();
            int inputLength = sndfReader.getAudioFormat().getFrames();
            int mNumFramesPerBlock;
            // The request fills the buffer: 65536 / 2 = 32768 for 16-bit, otherwise 65536 / 4 =
            // 16384, because those samples come back as 4-byte floats.
            if(mNumBytesPerSample == 2)
                mNumFramesPerBlock = buffer.length / 2;
            else
                mNumFramesPerBlock = buffer.length / 4;

            while(true)
            {
                l = sndfReader.decode(buffer, mNumFramesPerBlock);

                // non-16-bit data arrives as floats and is converted to the target sample size
                if(mNumBytesPerSample != 2)
                {
                    // The floats are first copied into temp, so rewriting buffer from offset 0
                    // with narrower samples cannot overwrite unread input.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                    float[] temp = new float[l];
                    for(int i = 0; i < temp.length; i++)
                    {
                        temp[i] = byteBuffer.getFloat();
                    }
                    WavReader.f2byte_array(mNumBytesPerSample, temp, l, buffer, 0);
                }

                // The end check comes after the conversion, so a final call returning 0 only runs
                // an empty conversion before the loop ends.
                if(l <= 0)
                    break;

                // If the listener declines, the loop stops and the method still returns true with
                // a partial WAV.
                if(mProgressListener != null && !mProgressListener.reportProgress(1.0 * sndfReader.get_position() / inputLength))
                    break;

                // Bytes written are samples times bytes per sample, e.g. 16384 samples at 3 bytes
                // gives 49152.
                wavWriter.write(buffer, 0, l * mNumBytesPerSample);
            }

            }
            finally
            {
                // Closes the decoder and finishes the WAV even when a step throws; the WAV is
                // skipped if its writer was never built.
                sndfReader.close();

                if(wavWriter != null)
                    wavWriter.closeWaveFile();
            }
            Log.d("sndfile", "time to decode: " + (System.currentTimeMillis() - start));
            return true;
        }

        // False only when SndfDecoder cannot open the input.
        return false;
    }
}
