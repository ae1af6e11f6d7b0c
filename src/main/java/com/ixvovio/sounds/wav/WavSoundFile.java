/*
 * Plugs WAV files into the sound framework. The static factory reports the "wav" extension, makes
 * new instances, and fills a FileListEntry with frame count, sample rate, channels and bit depth
 * read through WavReader. Compute loads the file through the inherited OpenFile, initAllData and
 * UpdateDrawData steps, in that order.
 */
package com.ixvovio.sounds.wav;

import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;

public class WavSoundFile extends SoundFile {

    private static String[] extentions = {"wav"};

    public static ISoundFactory getFactory() {
        return new ISoundFactory() {
            @Override
            public String[] getSupportedExtensions() {
                return WavSoundFile.getFiletype();
            }

            @Override
            public SoundFile create() {
                return new WavSoundFile();
            }

            // Returns false when the file is missing or WavReader throws an IOException, which is
            // printed and swallowed. After such a failure the entry may already hold the fields
            // that were set before it.
            @Override
            public boolean FillFileListEntry(FileListEntry fileListEntry) {
                if(!fileListEntry.getFile().exists())
                    return false;

                WavReader wavReader = new WavReader(fileListEntry.getFile());
                try {
                    wavReader.Open();
                    fileListEntry.setFrames(wavReader.getFrames());
                    fileListEntry.setSampleRate(wavReader.getSampleRate());
                    fileListEntry.setChannels(wavReader.getChannels());
                    fileListEntry.setBitDepth(wavReader.getBitDepth());
                    // Duration is in milliseconds: 441000 frames at 44100 Hz gives 1000.0 * 441000
                    // / 44100 = 10000.
                    fileListEntry.setDuration((long)(1000.0 * fileListEntry.getFrames() / fileListEntry.getSampleRate()));
                    wavReader.CloseFile();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return false;
            }

            // Yields null rather than a partly filled entry when FillFileListEntry fails.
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

    protected boolean Compute() throws IOException {
        OpenFile();
        initAllData();
        UpdateDrawData();
        return true;
    }
}
