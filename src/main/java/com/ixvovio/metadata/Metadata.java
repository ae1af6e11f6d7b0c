/*
 * Holds one track's tags as plain fields, built by the native readers and by the edit dialog and
 * read by the writers. Those readers and writers treat a null string, and a track or year of 0, as
 * a tag that is not set. Album art stays as raw bytes. A small thumbnail is decoded from them on
 * first request and cached, while a full-size decode is made again on each call.
 */
package com.ixvovio.metadata;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.ixvovio.helper.Helper;

public class Metadata
{
    /**
     * Names the value that stands for an unset track or year, but the dialog and the writers
     * compare against the literal 0.
     */
    public static final int NULL_INT = 0;

    private String mArtist;
    private String mTitle;
    private String mAlbum;
    private String mComment;
    private String mGenre;
    private int mTrack;
    private int mYear;
    private byte[] mAlbumArt;
    /**
     * Only the nine-argument constructor sets this. There is no setter, so every other instance
     * keeps 0.
     */
    private int bitrate;
    /**
     * Thumbnail cache filled by getAlbumArtBitmap. The art bytes have no setter, so the cache
     * cannot fall out of step with them.
     */
    private Bitmap bitmap;

    public Metadata()
    {

    }

    public Metadata(String artist, String title, String album, String comment, String genre, int track, int year, byte[] albumArt)
    {
        // Bitrate is left at 0 for callers that have none, such as the dialog and the MP4 reader.
        this(artist, title, album, comment, genre, track, year, albumArt, 0);
    }

    public Metadata(String artist, String title, String album, String comment, String genre, int track, int year, byte[] albumArt, int bitrate)
    {
        mArtist = artist;
        mTitle = title;
        mAlbum = album;
        mComment = comment;
        mGenre = genre;
        mTrack = track;
        mYear = year;
        mAlbumArt = albumArt;
        this.bitrate = bitrate;
    }

    public String getAlbum()
    {
        return mAlbum;
    }

    public byte[] getAlbumArt()
    {
        return mAlbumArt;
    }

    public Bitmap getAlbumArtBitmap()
    {
        byte[] arr = getAlbumArt();

        if(arr == null)
            return null;

        // Example: densityDpi 480 gives 3.0, so 120 by 120 pixels is requested. Later calls return
        // the same cached Bitmap.
        if(bitmap == null)
        {
            // thumbnail of 40dp, decoded once and cached
            float density = Resources.getSystem().getDisplayMetrics().densityDpi / 160f;
            int size = (int) (40 * density);
            bitmap = Helper.decodeSampledBitmapFromResource(arr, size, size);
        }

        return bitmap;
    }

    /**
     * Not cached: each call decodes the bytes again at the size the caller asks for.
     */
    public Bitmap getAlbumArtFullBitmap(int size_x, int size_y)
    {
        byte[] arr = getAlbumArt();

        if(arr == null)
            return null;

        return Helper.decodeSampledBitmapFromResource(arr, size_x, size_y);
    }

    public String getArtist()
    {
        return mArtist;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    public String getComment()
    {
        return mComment;
    }

    public String getGenre()
    {
        return mGenre;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public int getTrack()
    {
        return mTrack;
    }

    public int getYear()
    {
        return mYear;
    }

    public void setAlbum(String album)
    {
        mAlbum = album;
    }

    public void setArtist(String artist)
    {
        mArtist = artist;
    }

    public void setComment(String comment)
    {
        mComment = comment;
    }

    public void setGenre(String genre)
    {
        mGenre = genre;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setTrack(int track)
    {
    }

    public void setYear(int year)
    {
        mYear = year;
    }

    @Override
    public String toString()
    {
        return mArtist + " " + mTitle + " " + mAlbum + " " + mComment + " " + mYear + " " + mTrack;
    }
}
