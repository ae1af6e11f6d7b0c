package com.ixvovio.export;

import com.ixvovio.export.aac.AacExportFragment;
import com.ixvovio.export.flac.FlacExportFragment;
import com.ixvovio.export.mp3.MP3ExportFragment;
import com.ixvovio.export.vorbis.VorbisExportFragment;
import com.ixvovio.export.wav.WavExportFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the export factory for a file name, path or bare ".ext" by its extension.
 */
public class ExportFactory {

    private static final IExportFactory[] factories = new IExportFactory[] {
            WavExportFragment.getFactory(),
            MP3ExportFragment.getFactory(),
            FlacExportFragment.getFactory(),
            VorbisExportFragment.getFactory(),
            AacExportFragment.getFactory()
    };

    /**
     * Returns null when no exporter supports the extension.
     */
    public static IExportFactory createExportFromFile(String filename) {
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return null;

        String ext = name.substring(dot + 1).toLowerCase();
        for (IExportFactory factory : factories)
            for (String supported : factory.getSupportedExtensions())
                if (supported.equals(ext))
                    return factory;

        return null;
    }

    public static boolean isFilenameSupported(String filename) {
        return createExportFromFile(filename) != null;
    }

    /**
     * The extensions without a dot, in the order the Save As dialog offers them.
     */
    public static String[] getSupportedExtensions() {
        List<String> extensions = new ArrayList<>();
        for (IExportFactory factory : factories)
            Collections.addAll(extensions, factory.getSupportedExtensions());

        return extensions.toArray(new String[0]);
    }
}
