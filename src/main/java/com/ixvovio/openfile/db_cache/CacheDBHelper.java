/*
 * Caches media file metadata in one SQLite table, keyed by file path, so the data can be reused
 * without reading the file again. A single helper is created by initializeInstance with the
 * application context and fetched through getInstance, which throws until that call has run.
 * Writes turn a MediaData into ContentValues through getContentValues. Reads turn each cursor row
 * back into a MediaData by column position. The column order in DATABASE_CREATE and in the two row
 * readers must therefore stay in step. Folder lookups and deletes match the stored path by prefix
 * with LIKE.
 */
package com.ixvovio.openfile.db_cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixvovio.openfile.FMHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class helps to work with SQLite database
 */
public class CacheDBHelper extends SQLiteOpenHelper {

    private static final String TAG = CacheDBHelper.class.getName();

    /**
     * Table and column names shared by DATABASE_CREATE and every query; the name column holds the
     * file's full path.
     */
    private static final String TABLE_CACHE_MEDIA = "media";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_MODIFIED = "modified";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_FRAMES = "frames";
    private static final String COLUMN_CHANNELS = "channels";
    private static final String COLUMN_BIT_DEPTH = "bit_depth";
    private static final String COLUMN_SAMPLE_RATE = "sample_rate";
    private static final String COLUMN_BITRATE = "bitrate";
    private static final String COLUMN_IMAGE = "image";

    private static final String COLUMN_ARTIST = "artist";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_ALBUM = "album";

    /**
     * The order of columns here fixes the positions 0 to 13 that getMediaDatas and findMediaData
     * read from select *. The modified column holds the milliseconds from Date.getTime().
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CACHE_MEDIA + "( " + COLUMN_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME + " VARCHAR(4096), "
            + COLUMN_SIZE + " INT, "
            + COLUMN_MODIFIED + " INT, "
            + COLUMN_DURATION + " INT, "
            + COLUMN_FRAMES + " INT, "
            + COLUMN_CHANNELS + " INT, "
            + COLUMN_BIT_DEPTH + " INT, "
            + COLUMN_SAMPLE_RATE + " INT, "
            + COLUMN_BITRATE + " INT, "
            + COLUMN_IMAGE + " BLOB, "
            + COLUMN_ARTIST + " VARCHAR(1024) NULL, "
            + COLUMN_TITLE + " VARCHAR(1024) NULL, "
            + COLUMN_ALBUM + " VARCHAR(1024) NULL);";

    private static final String DATABASE_NAME = "media_cache.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the cached rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Set once by initializeInstance and returned by getInstance.
     */
    private static CacheDBHelper mDatabaseInstance;

    private CacheDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @NonNull
    private ContentValues getContentValues(MediaData mediaData) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mediaData.getName());
        values.put(COLUMN_SIZE, mediaData.getSize());
        values.put(COLUMN_MODIFIED, mediaData.getLastModified().getTime());
        values.put(COLUMN_DURATION, mediaData.getDuration());
        values.put(COLUMN_FRAMES, mediaData.getFrames());
        values.put(COLUMN_CHANNELS, mediaData.getChannels());
        values.put(COLUMN_BIT_DEPTH, mediaData.getBitDepth());
        values.put(COLUMN_SAMPLE_RATE, mediaData.getSampleRate());
        values.put(COLUMN_BITRATE, mediaData.getBitrate());

        // Image, artist, title and album are left out when null, so those columns stay NULL.
        if (mediaData.getImage() != null) {
            // The Bitmap is stored as the bytes from FMHelper.getBytes and turned back into an
            // image with FMHelper.getImage when read.
            values.put(COLUMN_IMAGE, FMHelper.getBytes(mediaData.getImage()));
        }

        if (mediaData.getArtist() != null) {
            values.put(COLUMN_ARTIST, mediaData.getArtist());
        }

        if (mediaData.getTitle() != null) {
            values.put(COLUMN_TITLE, mediaData.getTitle());
        }

        if (mediaData.getAlbum() != null) {
            values.put(COLUMN_ALBUM, mediaData.getAlbum());
        }

        return values;
    }

    public static CacheDBHelper getInstance() {
        synchronized (CacheDBHelper.class) {
            if (mDatabaseInstance == null) {
                throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                        +
                        " is not initialized, call initializeInstance(..) method first.");
            }

            return mDatabaseInstance;
        }
    }

    /**
     * Runs query with selectionArgs bound to its ? marks and builds one MediaData per row. Numeric
     * columns are read as strings and parsed, so a NULL in columns 0 to 9 would raise
     * NumberFormatException; rows written through getContentValues always fill them. An empty
     * result gives an empty list, not null.
     */
    @NonNull
    private List<MediaData> getMediaDatas(String query, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        List<MediaData> dataList = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, selectionArgs);
        if (cursor.moveToFirst()) {
            do {
                int id = Integer.parseInt(cursor.getString(0));
                String name = cursor.getString(1);
                long size = Long.parseLong(cursor.getString(2));
                Date modified = new Date(Long.parseLong(cursor.getString(3)));
                long duration = Long.parseLong(cursor.getString(4));
                long frames = Long.parseLong(cursor.getString(5));
                int channels = Integer.parseInt(cursor.getString(6));
                int bitDepth = Integer.parseInt(cursor.getString(7));
                int sampleRate = Integer.parseInt(cursor.getString(8));
                int bitrate = Integer.parseInt(cursor.getString(9));

                // The image column is NULL when no image was stored, and then image stays null.
                byte[] bArray = cursor.getBlob(10);
                Bitmap image = null;
                if (bArray != null) {
                    image = FMHelper.getImage(bArray);
                }

                String artist = cursor.getString(11);
                String title = cursor.getString(12);
                String album = cursor.getString(13);

                MediaData mediaData = new MediaData(id, name, size, modified,
                        duration, frames, channels, bitDepth, sampleRate, bitrate,
                        image, artist, title, album);

                dataList.add(mediaData);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return dataList;
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold an
     * activity; calls after the first are ignored.
     */
    public static void initializeInstance(Context context) {
        synchronized (CacheDBHelper.class) {
            if (mDatabaseInstance == null) {
                mDatabaseInstance = new CacheDBHelper(context.getApplicationContext());
            }
        }
    }

    // Adding new entry
    public void addMediaData(MediaData mediaData) {
        // Each call inserts a new row even when a row with the same name already exists;
        // updateMediaData changes an existing row by its id.
        ContentValues values = getContentValues(mediaData);
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(TABLE_CACHE_MEDIA, null, values);
    }

    public void deleteAllFromFolder(String folderName) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // Deletes by path prefix: folder "/music" removes /music/a.mp3, everything in its
        // subfolders, and any path starting with the same text, such as /music2/b.mp3.
        String like = "name    LIKE ?";
        String[] args = {folderName + "%"};

        db.delete(TABLE_CACHE_MEDIA, like, args);
    }

    /**
     * Loads every row under the folder prefix, then deletes, one statement per row, each of a
     * file directly in the folder whose name does not appear in list. A row's name is its path.
     */
    public void deleteAllFromFolderNotInList(String folderName, List<String> list) {
        List<MediaData> mediaDataList = mDatabaseInstance.getMediaDataListDir(folderName);

        for (MediaData mediaData : mediaDataList) {
            File rowFile = new File(mediaData.getName());
            // The getParent check keeps only files directly inside the folder, because the prefix
            // query also returns deeper and look-alike paths; list holds bare file names, compared
            // against rowFile.getName().
            if (folderName.equals(rowFile.getParent()) && !list.contains(rowFile.getName())) {
                deleteMediaData(mediaData.getId());
            }
        }
    }

    // Delete entry
    public void deleteMediaData(int id) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CACHE_MEDIA,
                COLUMN_ID + "    = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Looks a row up by exact path; returns null when none matches, and only the first row when
     * several share the name.
     */
    public MediaData findMediaData(String pattern) {
        String query = "Select * FROM " + TABLE_CACHE_MEDIA + " WHERE " + COLUMN_NAME +
                " = ?;";

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // read the first matching row
        MediaData mediaData = null;
        Cursor cursor = db.rawQuery(query, new String[]{pattern});
        if (cursor.moveToFirst()) {
            int id = Integer.parseInt(cursor.getString(0));
            String name = cursor.getString(1);
            long size = Long.parseLong(cursor.getString(2));
            Date modified = new Date(Long.parseLong(cursor.getString(3)));
            long duration = Long.parseLong(cursor.getString(4));
            long frames = Long.parseLong(cursor.getString(5));
            int channels = Integer.parseInt(cursor.getString(6));
            int bitDepth = Integer.parseInt(cursor.getString(7));
            int sampleRate = Integer.parseInt(cursor.getString(8));
            int bitrate = Integer.parseInt(cursor.getString(9));

            byte[] bArray = cursor.getBlob(10);
            Bitmap image = null;
            if (bArray != null) {
                image = FMHelper.getImage(bArray);
            }

            String artist = cursor.getString(11);
            String title = cursor.getString(12);
            String album = cursor.getString(13);

            mediaData = new MediaData(id, name, size, modified,
                    duration, frames, channels, bitDepth, sampleRate, bitrate,
                    image, artist, title, album);

        }
        cursor.close(); //and close the cursor

        return mediaData;
    }

    /**
     * Size in bytes of the database file; File.length gives 0 when the file has not been created
     * yet.
     */
    public long getDbSize(Context context) {
        File dbFile = context.getDatabasePath(DATABASE_NAME);

        return dbFile.length();
    }

    public List<MediaData> getMediaDataListAll() {
        return getMediaDatas("select * from media", null);
    }


    /**
     * Prefix match as in deleteAllFromFolder, so results include subfolders; a % or _ in
     * folderName also acts as a LIKE wildcard.
     */
    public List<MediaData> getMediaDataListDir(String folderName) {
        String like = "name LIKE ?";
        String[] args = {folderName + "%"};

        return getMediaDatas("select * from media WHERE " + like, args);
    }

    /**
     * SQLiteOpenHelper calls this the first time the database is opened and the file does not
     * exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // The table is dropped and recreated, so every cached row is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE_MEDIA);
        onCreate(db);
    }

    public void updateMediaData(MediaData mediaData) {
        ContentValues values = getContentValues(mediaData);

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // Updates the row whose _id equals mediaData.getId(). Image, artist, title and album keep
        // their old values when the new ones are null, because getContentValues leaves those
        // columns out.
        db.update(TABLE_CACHE_MEDIA, values,
                COLUMN_ID + "    = ?",
                new String[]{String.valueOf(mediaData.getId())});
    }
}
