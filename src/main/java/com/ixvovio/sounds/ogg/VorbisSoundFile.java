/*
 * Supports .ogg files by decoding them with VorbisDecoder into a temporary WAV file and then
 * loading that WAV through the SoundFile base class. The factory from getFactory fills file list
 * entries from the decoder's format with frame count, sample rate, channels, bit depth and a
 * millisecond duration, and creates new instances. Compute runs DecodeFile first and then points
 * mInputFile at the decoded WAV before OpenFile, initAllData and UpdateDrawData, so the base class
 * reads only WAV data.
 */
package com.ixvovio.sounds.ogg;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class VorbisSoundFile extends SoundFile
{
    /**
     * Path of the temporary WAV written by DecodeFile, set only once the input opens.
     */
    private String mWavFile;
    private static String[] extentions = new String[] {"ogg"};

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

                VorbisDecoder vorbisReader = new VorbisDecoder();

                if(!vorbisReader.open(entry.getFile()))
                {
                    return false;
                }

                entry.setFrames(vorbisReader.getAudioFormat().getFrames());
                entry.setSampleRate(vorbisReader.getAudioFormat().getSampleRate());
                entry.setChannels(vorbisReader.getAudioFormat().getChannels());
                entry.setBitDepth(vorbisReader.getAudioFormat().getBitdepth());
                // Milliseconds are 1000 * frames / sample rate, e.g. 441000 frames at 44100 Hz
                // gives 10000; the cast truncates any fraction.
                entry.setDuration((long)(1000.0 * entry.getFrames() / entry.getSampleRate()));

                vorbisReader.close();

                return true;
            }

            @Override
            public FileListEntry GetFileListEntry(String path) {
                FileListEntry entry = new FileListEntry(path);
                // Returns null rather than a partly filled entry when the file is missing or
                // cannot be opened.
                if(FillFileListEntry(entry))
                    return entry;
                return null;
            }

            @Override
            public SoundFile create() {
                return new VorbisSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return VorbisSoundFile.getFiletype();
            }
        };
    }

    @Override
    protected boolean Compute() throws IOException
    {
        if(!DecodeFile())
            return false;

        // Reassigning mInputFile makes the following base class calls open the decoded WAV instead
        // of the .ogg input.
        mInputFile = new File(mWavFile);
        OpenFile();
        initAllData();
        UpdateDrawData();
        return true;

    }

    public boolean DecodeFile() throws IOException
    {
        VorbisDecoder vorbisReader = new VorbisDecoder();
        if(vorbisReader.open(mInputFile))
        {
            // The output WAV path is built in mTempDir with a wav extension.
            mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
            long inputLength = mInputFile.length();
            AudioFormat format = vorbisReader.getAudioFormat();
            long start = System.currentTimeMillis();
            WavWriter wavWriter = null;
            try
            {
                wavWriter = new WavWriter(mWavFile, format.getSampleRate(), format.getChannels(), format.getBitdepth());
                wavWriter.createWaveFile();

                byte[] buffer = new byte[65536];
                int bytesRead;
                // Stops when decode returns zero or less, or when the progress listener returns
                // false. Progress is the decoder position divided by the input length in bytes. A
                // stopped decode still returns true.
                while((bytesRead = vorbisReader.decode(buffer)) > 0 && (mProgressListener == null ||
                        mProgressListener.reportProgress(vorbisReader.get_position() * 1.0 / inputLength)))
                {
                    wavWriter.write(buffer, 0, bytesRead);
                }
            }
            finally
            {
                // Closes the decoder and finishes the WAV even if writing throws; wavWriter stays
                // null if its constructor failed.
                vorbisReader.close();
                if(wavWriter != null)
                    wavWriter.closeWaveFile();
            }
            Log.d("ogg", "time to decode: " + (System.currentTimeMillis() - start));
            return true;
        }
        // False only when the decoder cannot open the input file.
        return false;
    }
}
