/*
 * Holds one row of a file list: a file's path, size and modification time, plus audio properties
 * and tags once they are loaded. loadData decides whether the entry needs fresh data. It then
 * either fills the fields from a matching database cache row or starts a DataLoadTask. The task
 * reads the file through a sound factory and the native metadata reader off the main thread.
 * onPostExecute copies the result into this entry, inserts or updates the cache row, and tells the
 * registered UpdateFileListener to refresh or remove the entry. The loading flag, checked and set
 * under this entry's monitor, lets only one task load a given entry at a time.
 */
package com.ixvovio.openfile.recyclerview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.NativeMetadata;
import com.ixvovio.openfile.db_cache.CacheDBHelper;
import com.ixvovio.openfile.db_cache.MediaData;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFactory;

import java.io.File;
import java.util.Date;

public class FileListEntry {

    /**
     * Callbacks from the loading code. The two on-methods report a finished load or cache hit (by
     * absolute path) or a load that produced nothing. isFileVisible and getCurDirectory are
     * queried from the background thread to skip work that is no longer needed.
     */
    public interface UpdateFileListener {
        void onUpdateFileListEntry(String filePath);
        void onRemoveFileListEntry(FileListEntry entry);
        boolean isFileVisible(String filePath);
        String getCurDirectory();
    }

    private File file;
    private String name;
    private long size; // for detecting modified files
    private Date lastModified;

    /**
     * Audio properties and tags, filled either by setFromCache or by a finished DataLoadTask.
     */
    private long frames;
    private int sampleRate;
    private int channels;
    private int bitDepth;
    private long bitrate;
    private Bitmap image;
    private long duration;
    private Metadata metadata;

    private int dirsNumber;
    private int filesNumber;

    private boolean checked;
    private boolean playing;
    private boolean paused;
    private int position;

    /**
     * While cached is true, the artist, title and album getters return these fields instead of
     * reading metadata.
     */
    private boolean cached;
    private Bitmap cachedImage;
    private String cachedArtist;
    private String cachedTitle;
    private String cachedAlbum;

    private boolean loading; // file loads data
    private boolean loaded; // file metadata is loaded

    /**
     * Replaced on every loadData call; both the background task and onPostExecute read it, so the
     * latest listener gets the result.
     */
    private UpdateFileListener updateListener;

    public FileListEntry(String filePath) {
        // Size defaults to 0 when the caller does not know it.
        this(filePath, 0);
    }

    public FileListEntry(String filePath, long size) {
        file = new File(filePath);
        name = file.getName();
        this.size = size;
    }

    private void loadDataAsync(boolean useCache, int dbCacheId) {
        // The thread-pool executor lets many entries load in parallel instead of queuing on
        // AsyncTask's serial executor.
        new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LoadDataInitials(file, useCache, dbCacheId));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileListEntry other = (FileListEntry) obj;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        if (lastModified == null) {
            if (other.lastModified != null)
                return false;
        } else if (!lastModified.equals(other.lastModified))
            return false;
        return true;
    }

    /**
     * Cached values win over metadata even when both exist.
     */
    public String getAlbum() {
        if (cached)
            return cachedAlbum;
        if (metadata != null)
            return metadata.getAlbum();
        return null;
    }

    public String getArtist() {
        if (cached)
            return cachedArtist;
        if (metadata != null)
            return metadata.getArtist();
        return null;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public long getBitrate() {
        return bitrate;
    }

    public String getCachedArtist() {
        return cachedArtist;
    }

    public Bitmap getCachedImage() {
        return cachedImage;
    }

    public String getCachedTitle() {
        return cachedTitle;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * Memoizes the first non-null cover into image, so later cache or metadata changes do not
     * replace it; a null result is retried on the next call.
     */
    public Bitmap getCover() {
        if (image == null) {
            if (cached)
                image = cachedImage;
            else if (metadata != null)
                image = metadata.getAlbumArtBitmap();
        }
        return image;
    }

    public int getDirsNumber() {
        return dirsNumber;
    }

    public long getDuration() {
        return duration;
    }

    public File getFile() {
        return file;
    }

    public int getFilesNumber() {
        return filesNumber;
    }

    public long getFrames() {
        return frames;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }

    /**
     * This absolute path is also the cache lookup key and the string passed to the listener.
     */
    public String getPath() {
        return file.getAbsolutePath();
    }

    public int getPosition() {
        return position;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        if (cached)
            return cachedTitle;
        if (metadata != null)
            return metadata.getTitle();
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        result = prime * result + ((lastModified == null) ? 0 : lastModified.hashCode());
        return result;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Runs under this entry's monitor so the listener update and the cache check are not
     * interleaved with another caller's.
     */
    public void loadData(UpdateFileListener updateListener, boolean allowLoadFromCache) {
        synchronized (this) {
            this.updateListener = updateListener;
            // Because && binds tighter than ||, this reads: (not loaded and the file exists) or
            // (loaded and the file's length or modification time differs from the stored size and
            // lastModified).
            if (!isLoaded() && (file != null) && file.exists() || isLoaded()
                    && ((file.length() != size) || (file.lastModified() != lastModified.getTime()))) {
                if (allowLoadFromCache) {
                    // An entry already filled from the cache is not looked up or reloaded again.
                    if (!isCached()) {
                        MediaData mediaData = CacheDBHelper.getInstance().findMediaData(file.getAbsolutePath());
                        // A row counts only if both length and modification time still match; for
                        // example, a file that grew from 1000 to 1200 bytes gets a fresh load
                        // instead.
                        if (mediaData != null && (file.length() == mediaData.getSize())
                                && (file.lastModified() == mediaData.getLastModified().getTime())) {
                            setFromCache(mediaData);
                            if (updateListener != null)
                                updateListener.onUpdateFileListEntry(file.getAbsolutePath());
                        } else {
                            // A stale row's id is passed on so the load updates that row instead
                            // of adding a duplicate; -1 means no row exists and a new one is
                            // inserted.
                            cached = false;
                            if (mediaData != null)
                                loadDataAsync(true, mediaData.getId());
                            else
                                loadDataAsync(true, -1);
                        }
                    }
                } else
                    loadDataAsync(false, -1);
            }
        }
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDirsNumber(int dirsNumber) {
        this.dirsNumber = dirsNumber;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFilesNumber(int filesNumber) {
        this.filesNumber = filesNumber;
    }

    public void setFrames(long frames) {
        this.frames = frames;
    }

    /**
     * Copies every tag and audio field from the row and sets cached, but leaves loaded false;
     * getCover returns cachedImage only if no image was memoized yet.
     */
    public void setFromCache(MediaData mediaData) {

        cached = true;
        cachedImage = mediaData.getImage();
        cachedArtist = mediaData.getArtist();
        cachedTitle = mediaData.getTitle();
        cachedAlbum = mediaData.getAlbum();
        duration = mediaData.getDuration();
        frames = mediaData.getFrames();
        channels = mediaData.getChannels();
        bitDepth = mediaData.getBitDepth();
        sampleRate = mediaData.getSampleRate();
        bitrate = mediaData.getBitrate();
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Also copies the bitrate from metadata, which is how a factory-built entry carries a bitrate
     * that onPostExecute later reads back.
     */
    public void setMetadata(Metadata metadata) {
        Log.i(DataLoadTask.class.getSimpleName(), "set metadata for " + name);
        this.metadata = metadata;
        if (metadata != null) {
            bitrate = metadata.getBitrate();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // Appends artist, title and album only when metadata has been set; cached tags are not
        // included.
        return name + (metadata != null ?
                " " + metadata.getArtist() + " " +
                metadata.getTitle() + " " + metadata.getAlbum() : "");
    }

    /**
     * Arguments for one DataLoadTask run; a dbCacheId below 0 means there is no existing cache
     * row.
     */
    class LoadDataInitials {

        private File file;
        private boolean useDbCache;
        private int dbCacheId;

        public LoadDataInitials(File file, boolean useDbCache, int dbCacheId) {
            this.file = file;
            this.useDbCache = useDbCache;
            this.dbCacheId = dbCacheId;
        }

        public int getDbCacheId() {
            return dbCacheId;
        }

        public File getFile() {
            return file;
        }

        public boolean isUseDbCache() {
            return useDbCache;
        }
    }

    /**
     * The no-argument form marks a skipped or failed run. A non-canceled result with a null entry
     * means no usable entry came back, which leads to removal from the list.
     */
    private class QueryResult {

        boolean canceled;
        FileListEntry entry;

        public QueryResult(FileListEntry entry) {
            this.entry = entry;
            this.canceled = false;
        }

        public QueryResult() {
            this.canceled = true;
        }
    }

    private class DataLoadTask extends AsyncTask<LoadDataInitials, String, QueryResult> {

        /**
         * Copied from the initials in doInBackground so that onPostExecute, on the main thread,
         * knows whether and how to write the cache.
         */
        boolean useDbCache;
        int dbCacheId;
        /**
         * True only for the task that set loading, so a task that bailed out early never clears
         * another task's flag.
         */
        boolean ownsLoading;

        @Override
        protected QueryResult doInBackground(LoadDataInitials... params) {

            try {
                LoadDataInitials initials = params[0];
                File file = initials.getFile();
                String filePath = file.getAbsolutePath();
                Log.i(DataLoadTask.class.getSimpleName(), "Attempting to load file: " +
                        file.getName());
                String dirPath = file.getParent();
                useDbCache = initials.isUseDbCache();
                dbCacheId = initials.getDbCacheId();

                // Check and set happen under one lock, so of two tasks started for the same entry
                // only the first proceeds.
                synchronized (FileListEntry.this) {
                    if (isLoaded() || isLoading()) {
                        return new QueryResult();
                    }

                    loading = true;
                    ownsLoading = true;
                }

                if ((updateListener != null)) {
                    // The playing file is compared by absolute path, so it is loaded even when
                    // scrolled out of view or in another directory.
                    boolean isPlayingFile = (AudioWrapper.getInstance().getFileName() != null)
                            && AudioWrapper.getInstance().getFileName().equals(filePath);

                    // skip files that are neither visible nor playing, or that left the current directory
                    if (!updateListener.isFileVisible(filePath) && !isPlayingFile)
                        return new QueryResult();
                    if (!updateListener.getCurDirectory().equals(dirPath) && !isPlayingFile)
                        return new QueryResult();
                }

                // The factory is chosen from the path; a null factory leaves entry null and the
                // row is removed.
                ISoundFactory factory = SoundFactory.getFactoryForFile(filePath);
                FileListEntry entry = null;

                if (factory != null) {
                    // The factory builds a separate FileListEntry whose fields are copied into
                    // this one in onPostExecute.
                    entry = factory.GetFileListEntry(filePath);
                    if (entry != null)
                        entry.setMetadata(new NativeMetadata().getMetadata(entry.getFile()));
                }
                return new QueryResult(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new QueryResult();
        }

        @Override
        protected void onPostExecute(QueryResult queryResult) {

            // Cleared by the task that set it, even for canceled results, so a later loadData can
            // start again.
            synchronized (FileListEntry.this) {
                if (ownsLoading)
                    loading = false;
            }

            if (queryResult.canceled)
                return;

            // Runs on the main thread, so the field writes here do not race with the getters
            // called by the list UI.
            if (queryResult.entry != null) {
                loaded = true;
                frames = queryResult.entry.getFrames();
                sampleRate = queryResult.entry.getSampleRate();
                channels = queryResult.entry.getChannels();
                bitDepth = queryResult.entry.getBitDepth();
                duration = queryResult.entry.getDuration();
                metadata = queryResult.entry.getMetadata();
                bitrate = queryResult.entry.getBitrate();

                // Tags are mirrored into the cached fields before the row is built; cachedImage
                // keeps its previous value when the metadata has no album art.
                if (useDbCache) {
                    CacheDBHelper dbHelper = CacheDBHelper.getInstance();

                    if (metadata != null) {
                        if (metadata.getAlbumArtBitmap() != null)
                            cachedImage = metadata.getAlbumArtBitmap();
                        cachedArtist = metadata.getArtist();
                        cachedTitle = metadata.getTitle();
                        cachedAlbum = metadata.getAlbum();
                    }

                    if (dbCacheId < 0) {
                        // The row records this entry's stored size and lastModified fields, which
                        // are what later cache checks compare against the file.
                        MediaData mediaData = new MediaData(file.getAbsolutePath(), size, lastModified,
                                duration, frames, channels, bitDepth, sampleRate, bitrate,
                                cachedImage, cachedArtist, cachedTitle, cachedAlbum);
                        dbHelper.addMediaData(mediaData);
                    } else {
                        MediaData mediaData = new MediaData(dbCacheId, file.getAbsolutePath(), size, lastModified,
                                duration, frames, channels, bitDepth, sampleRate, bitrate,
                                cachedImage, cachedArtist, cachedTitle, cachedAlbum);
                        dbHelper.updateMediaData(mediaData);
                    }
                }

                if (updateListener != null)
                    updateListener.onUpdateFileListEntry(file.getAbsolutePath());
            } else if (updateListener != null)
                updateListener.onRemoveFileListEntry(FileListEntry.this);
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }
    }
}
