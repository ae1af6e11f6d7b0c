/*
 * Holds one cached media row. Both constructors fill every field, and the getters return them
 * unchanged; there are no setters, so new values for a file need a new instance.
 */
package com.ixvovio.openfile.db_cache;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One row of the media cache: a file's absolute path, size and modification time, its audio
 * details and tags. The id is -1 until the row is read back from the database.
 */
public class MediaData {

    /**
     * Only the constructor that takes an id replaces the -1.
     */
    private int id = -1;
    private String name;
    private long size;
    /**
     * The Date object is stored and handed out as it is, not copied.
     */
    private Date lastModified;
    private long duration;
    private long frames;
    private int channels;
    private int bitDepth;
    private int sampleRate;
    private long bitrate;
    private Bitmap image;
    private String artist;
    private String title;
    private String album;

    /**
     * For rows built from a file before they are stored; id keeps -1.
     */
    public MediaData(String name, long size, Date lastModified, long duration, long frames,
                     int channels, int bitDepth, int sampleRate, long bitrate, Bitmap image,
                     String artist, String title, String album) {
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
        this.duration = duration;
        this.frames = frames;
        this.channels = channels;
        this.bitDepth = bitDepth;
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.image = image;
        this.artist = artist;
        this.title = title;
        this.album = album;
    }

    public MediaData(int id, String name, long size, Date lastModified, long duration, long frames,
                     int channels, int bitDepth, int sampleRate, long bitrate, Bitmap image,
                     String artist, String title, String album) {
        // Delegates so that both constructors fill the fields the same way, then sets id; passing
        // 7 makes getId() return 7.
        this(name, size, lastModified, duration, frames, channels, bitDepth, sampleRate, bitrate,
                image, artist, title, album);
        this.id = id;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public long getBitrate() {
        return bitrate;
    }

    public int getChannels() {
        return channels;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * frames and duration are kept as separate values; neither is derived from the other here.
     */
    public long getFrames() {
        return frames;
    }

    public int getId() {
        return id;
    }

    public Bitmap getImage() {
        return image;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }
}
