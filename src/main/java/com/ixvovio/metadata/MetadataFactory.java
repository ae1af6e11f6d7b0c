/*
 * Chooses a tag reader and writer from a file name's last extension. MP4-family extensions get
 * NativeMetadataMP4 and anything else gets NativeMetadata.
 */
package com.ixvovio.metadata;

public class MetadataFactory
{
    public static IMetadataNative createMetadataReaderFromFile(String fileName)
    {
        // Example: "Song.M4A" gives ["song", "m4a"] and the MP4 reader. "README" or "track." gives
        // one element, since split drops trailing empty strings, so the result is null.
        String[] ext = fileName.toLowerCase().split("\\.");

        if(ext.length < 2)
            return null;

        String f = ext[ext.length - 1];

        if(f.equalsIgnoreCase("m4a") ||
                f.equalsIgnoreCase("aac") ||
                f.equalsIgnoreCase("m4b") ||
                f.equalsIgnoreCase("m4p") ||
                f.equalsIgnoreCase("mp4") ||
                f.equalsIgnoreCase("m4v") ||
                f.equalsIgnoreCase("mp4v"))
            return new NativeMetadataMP4();
        else
            return new NativeMetadata();
    }
}
