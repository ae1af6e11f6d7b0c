/*
 * A JNI bridge to the native "tag" library for MP4-family files, with the handle held as an int.
 * Each public call opens the file, works through the stored handle, and closes it. Reads return no
 * bitrate, so Metadata keeps 0. Writes cover text fields, track and year but not album art.
 * Writing saves once before any change, so a file that cannot be saved is rejected before its tags
 * are touched.
 */
package com.ixvovio.metadata;

import java.io.File;

public class NativeMetadataMP4 implements IMetadataNative
{
    /**
     * Set by each open; 0 means the native open failed. It is shared by all calls on the instance.
     */
    private int handle;

    static
    {
        System.loadLibrary("tag");
    }

    private native int open(String filename);
    private native boolean save(int handle);
    private native void close(int handle);

    private native String getAlbum(int handle);
    private native String getArtist(int handle);
    private native String getComment(int handle);
    private native String getGenre(int handle);
    private native String getTitle(int handle);
    private native int getTrack(int handle);
    private native int getYear(int handle);
    private native byte[] getAlbumArt(long ptr);

    private native void setAlbum(int handle, String album);
    private native void setArtist(int handle, String artist);
    private native void setComment(int handle, String comment);
    private native void setGenre(int handle, String genre);
    private native void setTitle(int handle, String title);
    private native void setTrack(int handle, int track);
    private native void setYear(int handle, int year);

    private boolean open(File file, boolean toWrite)
    {
        handle = open(file.getAbsolutePath());
        return handle != 0;
    }

    private boolean save()
    {
        return save(handle);
    }

    private void close()
    {
        close(handle);
    }

    private String getAlbum()
    {
        return getAlbum(handle);
    }

    private byte[] getAlbumArt()
    {
        // The int handle widens to long for this native call.
        return getAlbumArt(handle);
    }

    private String getArtist()
    {
        return getArtist(handle);
    }

    private String getComment()
    {
        return getComment(handle);
    }

    private String getGenre()
    {
        return getGenre(handle);
    }

    private String getTitle()
    {
        return getTitle(handle);
    }

    private int getTrack()
    {
        return getTrack(handle);
    }

    private int getYear()
    {
        return getYear(handle);
    }

    /**
     * Each setter ignores null, or 0 for numbers, so a blank value keeps the file's tag.
     */
    private void setAlbum(String album)
    {
        if(album != null)
            setAlbum(handle, album);
    }

    private void setArtist(String artist)
    {
        if(artist != null)
            setArtist(handle, artist);
    }

    private void setComment(String comment)
    {
        if(comment != null)
            setComment(handle, comment);
    }

    private void setGenre(String genre)
    {
        if(genre != null)
            setGenre(handle, genre);
    }

    private void setTitle(String title)
    {
        if(title != null)
            setTitle(handle, title);
    }

    private void setTrack(int track)
    {
        if(track != 0)
            setTrack(handle, track);
    }

    private void setYear(int year)
    {
        if(year != 0)
            setYear(handle, year);
    }

    @Override
    public Metadata getMetadata(File file)
    {
        if (!open(file, false))
            return null;

        // The eight-argument constructor leaves bitrate at 0.
        Metadata mdt = new Metadata(getArtist(), getTitle(), getAlbum(), getComment(), getGenre(), getTrack(), getYear(), getAlbumArt());
        close();

        return mdt;
    }

    @Override
    public boolean setMetadata(File file, Metadata mdt)
    {
        boolean ret;

        // Returns false without changes if the file cannot be opened.
        if (!open(file, false))
            return false;

        // A save attempted before any change. If it fails, the handle is closed and false is
        // returned with no tags set.
        if (!save())
        {
            close();
            return false;
        }

        // No album art is passed on, so the file's picture is left to the native side.
        setArtist(mdt.getArtist());
        setTitle(mdt.getTitle());
        setAlbum(mdt.getAlbum());
        setComment(mdt.getComment());
        setGenre(mdt.getGenre());
        setTrack(mdt.getTrack());
        setYear(mdt.getYear());

        // The second save result is what the caller sees. Close runs in both cases.
        ret = save();
        close();
        return ret;
    }
}
