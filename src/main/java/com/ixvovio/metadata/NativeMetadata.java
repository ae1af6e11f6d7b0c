/*
 * A JNI bridge to the native "tag" library for files outside the MP4 family. Each public call
 * opens the file, which stores a native handle in the instance. It then works through that handle
 * and closes it before returning, so calls must follow the order open, reads or writes, save,
 * close. Because the handle is one shared field, one instance should not serve two calls at once.
 * The private setters skip a null string and a 0 number. As a result, a blank value keeps the
 * file's existing tag rather than clearing it.
 */
package com.ixvovio.metadata;

import java.io.File;

public class NativeMetadata implements IMetadataNative
{
    /**
     * Set by each open; 0 means the native open failed. It is not reset by close.
     */
    private long handle;

    static
    {
        // Runs once when the class is initialised. If the library cannot be loaded, first use of
        // the class throws UnsatisfiedLinkError.
        System.loadLibrary("tag");
    }

    private native long open(String filename);
    private native boolean save(long handle);
    private native void close(long handle);

    private native String getAlbum(long handle);
    private native String getArtist(long handle);
    private native String getComment(long handle);
    private native String getGenre(long handle);
    private native String getTitle(long handle);
    private native int getTrack(long handle);
    private native int getYear(long handle);
    private native byte[] getAlbumArt(long handle);
    private native void print(long handle);
    private native int getBitrate(long handle);

    private native void setAlbum(long handle, String album);
    private native void setArtist(long handle, String artist);
    private native void setComment(long handle, String comment);
    private native void setGenre(long handle, String genre);
    private native void setTitle(long handle, String title);
    private native void setTrack(long handle, int track);
    private native void setYear(long handle, int year);
    private native void setAlbumArt(long handle, byte[] data);

    /**
     * Success is judged only by a nonzero handle from the native open.
     */
    private boolean open(File file)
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

    private int getBitrate()
    {
        return getBitrate(handle);
    }

    private void print()
    {
        print(handle);
    }

    /**
     * Each setter ignores null, or 0 for numbers, leaving that tag as the file has it.
     */
    private void setAlbum(String album)
    {
        if(album != null)
            setAlbum(handle, album);
    }

    private void setAlbumArt(byte[] arr)
    {
        if(arr != null)
            setAlbumArt(handle, arr);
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
        // A file that cannot be opened yields null, so no handle is closed.
        if (!open(file))
            return null;

        // Every getter runs before close, while the handle is still valid.
        Metadata mdt = new Metadata(getArtist(), getTitle(), getAlbum(), getComment(), getGenre(), getTrack(), getYear(), getAlbumArt(), getBitrate());
        close();

        return mdt;
    }

    @Override
    public boolean setMetadata(File file, Metadata mdt)
    {
        boolean ret;

        // Returns false without writing anything if the file cannot be opened.
        if (!open(file))
            return false;

        String artist = mdt.getArtist();
        // Null strings and a 0 track or year keep the file's values, but empty strings are written
        // and so replace the old tags.
        if(artist != null)
            setArtist(artist);

        String title = mdt.getTitle();
        if(title != null)
            setTitle(title);

        String album = mdt.getAlbum();
        if(album != null)
            setAlbum(album);

        int track = mdt.getTrack();
        if(track != 0)
            setTrack(track);

        int year = mdt.getYear();
        if(year != 0)
            setYear(year);

        String genre = mdt.getGenre();
        if(genre != null)
            setGenre(genre);

        String comment = mdt.getComment();
        if(comment != null)
            setComment(comment);

        byte[] arr = mdt.getAlbumArt();
        // Album art is written only when the metadata has bytes; null keeps the file's picture.
        if(arr != null)
            setAlbumArt(arr);

        // The save result is returned, and close runs whether or not the save succeeded.
        ret = save();
        close();
        return ret;
    }
}
