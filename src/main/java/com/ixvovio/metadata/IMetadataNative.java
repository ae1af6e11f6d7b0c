/*
 * Contract for reading a file's tags into Metadata and writing them back.
 */
package com.ixvovio.metadata;

import java.io.File;

public interface IMetadataNative
{
    Metadata getMetadata(File file);
    boolean setMetadata(File file, Metadata metadata);
}
