package com.ixvovio.sounds;

import com.ixvovio.sounds.ffmpeg.FfmpegSoundFile;
import com.ixvovio.sounds.flac.FlacSoundFile;
import com.ixvovio.sounds.mp3.MP3SoundFile;
import com.ixvovio.sounds.ogg.VorbisSoundFile;
import com.ixvovio.sounds.opus.OpusSoundFile;
import com.ixvovio.sounds.snd.SndfSoundFile;
import com.ixvovio.sounds.wav.WavSoundFile;
import com.ixvovio.sounds.wv.WavPackSoundFile;

/**
 * Picks the SoundFile factory for a file name or path by its extension. The first factory that
 * lists the extension wins, so "wav" goes to WavSoundFile, which reads the file in place.
 */
public class SoundFactory {

    private static final ISoundFactory[] factories = new ISoundFactory[] {
            WavSoundFile.getFactory(),
            MP3SoundFile.getFactory(),
            FlacSoundFile.getFactory(),
            VorbisSoundFile.getFactory(),
            OpusSoundFile.getFactory(),
            WavPackSoundFile.getFactory(),
            SndfSoundFile.getFactory(),
            FfmpegSoundFile.getFactory()
    };

    /**
     * Returns null when the name has no extension or no factory supports it.
     */
    public static ISoundFactory getFactoryForFile(String filename) {
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return null;

        String ext = name.substring(dot + 1).toLowerCase();
        for (ISoundFactory factory : factories)
            for (String supported : factory.getSupportedExtensions())
                if (supported.equals(ext))
                    return factory;

        return null;
    }

    public static boolean isFilenameSupported(String filename) {
        return getFactoryForFile(filename) != null;
    }
}
