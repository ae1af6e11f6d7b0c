/*
 * Creates SoundFile objects, builds or fills file-list entries and lists supported extensions.
 */
package com.ixvovio.sounds;

import com.ixvovio.openfile.recyclerview.FileListEntry;

public interface ISoundFactory {
    boolean FillFileListEntry(FileListEntry record);

    FileListEntry GetFileListEntry(String filename);

    String[] getSupportedExtensions();

    SoundFile create();
}
