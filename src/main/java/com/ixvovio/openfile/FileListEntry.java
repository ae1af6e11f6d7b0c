/*
 * Holds one directory listing entry: its file, name, size and modification date, plus audio
 * details, metadata and UI flags. loadData starts a DataLoadTask. On a worker thread, the task
 * asks the UpdateFileListener whether the file is still wanted, builds a temporary entry through
 * the file's SoundFactory and reads its metadata. onPostExecute then copies the audio fields in
 * and reports an update. When no entry could be built, it reports a removal instead. equals and
 * hashCode depend only on the File, so entries for the same path are equal whatever their load
 * state.
 */
package com.ixvovio.openfile;

import android.os.AsyncTask;

import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.NativeMetadata;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFactory;

import java.io.File;
import java.util.Date;

/**
 * A particular file entry in a directory listing.
 *
 */
public class FileListEntry {

    /**
     * isFileVisible and getCurDirectory are called from the worker thread. The update and remove
     * callbacks run from onPostExecute on the UI thread.
     */
    public interface UpdateFileListener {

        /**
         * Update fileListener when file was loaded
         * @param filename Filename
         */
        void onUpdateFileListEntry(String filename);

        /**
         * remove file from filelist when could not loaded successfully
         * @param fle FileListEntry Entry was removed
         */
        void onRemoveFileListEntry(FileListEntry fle);

        /**
         * get the current displayed directory
         * @return directoryname
         */
        String getCurDirectory();

        /**
         * Is file visiable in current filelist?
         * @param filename Filename
         */
        boolean isFileVisible(String filename);
    }

    /**
     * Replaced by each loadData call and read by the running task.
     */
    private UpdateFileListener udateListener;

    private String name;            // File name (sans directory).
    private File   file;            // File object
    private Date lastModified;      // Can be null.
    /**
     * Also compared with the current file length in loadData to detect a changed file, and
     * refreshed there.
     */
    private long   size;            // File size in bytes.

    /**
     * These audio fields stay 0 until a background load succeeds.
     */
    private long duration; //duration in milliseconds
    private long frames;
    private int sampleRate;
    private int channels;
    private int bitDepth;

    private Metadata metadata;

    /**
     * Set only after a successful load. loadData resets it when the file length changes.
     */
    private boolean loaded;
    /**
     * Set on the worker thread at the start of a load and cleared in onPostExecute.
     */
    private boolean loading;
    private boolean checked;

    private int position;
    private boolean playing;
    private boolean paused;

    public FileListEntry(String fqpath) {
        // The size starts at 0, so a loaded entry with a non-empty file is reloaded on the next
        // loadData call.
        this(fqpath, 0L);
    }

    public FileListEntry(String fqpath, long size) {
        super();

        this.file = new File(fqpath);
        // The last path segment, as File.getName gives it.
        this.name = file.getName();
        this.size = size;
    }

    public Metadata getMetadata(){
        return metadata;
    }

    public void setMetadata(Metadata metadata){
        this.metadata=metadata;
    }

    public long getDuration(){
        return duration;
    }

    public void setDuration(long duration){
        this.duration=duration;
    }

    public long getFrames(){
        return frames;
    }

    public void setFrames(long frames){
        this.frames=frames;
    }

    public int getChannels(){
        return channels;
    }

    public void setChannels(int channels){
        this.channels=channels;
    }

    public int getBitDepth(){
        return bitDepth;
    }

    public void setBitDepth(int bitDepth){
        this.bitDepth=bitDepth;
    }

    public int getSampleRate(){
        return sampleRate;
    }

    public void setSampleRate(int sampleRate){
        this.sampleRate=sampleRate;
    }

    public File getFile(){
        return file;
    }

    public void setFile(File file){
        this.file=file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name=name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isLoaded(){
        return loaded;
    }

    public boolean isLoading(){
        return loading;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the file is hashed, matching equals, so lookups in lists and sets work by path.
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final FileListEntry other = (FileListEntry) obj;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        return true;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position=position;
    }

    public boolean isPaused(){
        return paused;
    }

    public void setPaused(boolean paused){
        this.paused=paused;
    }

    public boolean isPlaying(){
        return playing;
    }

    public void setPlaying(boolean playing){
        this.playing=playing;
    }

    @Override
    public String toString() {
        // Example: "song.flac Artist Title Album". Without metadata it is just the name.
        // FileListAdapter's filter searches this text.
        return name+((metadata!=null)?" "+metadata.getArtist()+" "+metadata.getTitle()+" "+metadata.getAlbum():"");
    }

    /**
     * Load data from file in a background task.
     * @param udateListener UpdateFileListener
     */
    public synchronized void loadData(UpdateFileListener udateListener){
        this.udateListener=udateListener;

        // Loads when the entry is not loaded and the file exists, or when it is loaded but the
        // file length now differs from the stored size. For example, a stored 0 against a
        // 1000-byte file triggers a reload.
        if((!isLoaded() && file!=null && file.exists()) || ( isLoaded() && file.length()!=size)){
            //load when not loaded yet or when the file size changed
            size=file.length();
            // Reset so the new task does not stop at its isLoaded check.
            loaded=false;
            DataLoadTask task=new DataLoadTask();
            // Passes the absolute path and the parent directory. The parent is compared with the
            // listener's current directory before loading.
            task.execute(file.getAbsolutePath(), file.getParent());
        }
    }


    public boolean isChecked(){
        return checked;
    }

    public void setChecked(boolean checked){
        this.checked=checked;
    }

    /**
     * Result of a background load; canceled when nothing should be applied.
     */
    private class QueryResult {
        /**
         * A canceled result makes onPostExecute apply nothing. A result that is not canceled but
         * holds a null entry means the file is removed from the list.
         */
        boolean canceled;
        FileListEntry entry;

        public QueryResult(FileListEntry loadedEntry) {
            this.entry=loadedEntry;
            canceled=false;
        }

        public QueryResult() {
            canceled=true;
        }
    }

    /**
     * Load audio file data and metadata in the background to refresh the UI seamlessly.
     */
    private class DataLoadTask extends AsyncTask<String, String, QueryResult> {

        @Override
        protected QueryResult doInBackground(String...param) {

            QueryResult queryResult;

            try {

                String fileName= param[0];
                String path=param[1];

                // A second task started while one is loading, or after loading, returns a canceled
                // result.
                if(isLoaded() || isLoading()){
                    queryResult = new QueryResult();

                }else{
                    // Set before the checks, so an early return still leaves loading true until
                    // onPostExecute clears it.
                    loading=true;

                    //check if in visible folder
                    if(udateListener!=null){
                        //should file data load besides it is not in the folder
                        boolean isPlayed=( AudioWrapper.getInstance().getFileName()!=null && AudioWrapper.getInstance().getFileName().equals(fileName) );

                        //check file is still visible in current directory
                        if(!udateListener.isFileVisible(fileName) && !isPlayed){
                            return new QueryResult();
                        }

                        String curDir=udateListener.getCurDirectory();

                        // For example, a file under /music/a while /music/b is shown is not
                        // loaded. A null directory throws and is caught below as canceled.
                        if(!curDir.equals(path)){
                            //stop loading file, because directory changed
                            return new QueryResult();
                        }

                    }


                    // An unsupported file yields no factory, so the entry stays null and the
                    // result asks for removal.
                    ISoundFactory soundFactory = SoundFactory.getFactoryForFile(fileName);
                    FileListEntry entry=null;

                    if(soundFactory!=null) {
                        entry=soundFactory.GetFileListEntry(fileName);

                        if(entry!=null) {
                            //read metadata
                            NativeMetadata data=new NativeMetadata();
                            // Metadata is read here on the worker thread, so the UI thread only
                            // copies the finished object.
                            entry.setMetadata(data.getMetadata(entry.getFile()));
                        }

                    }

                    queryResult = new QueryResult(entry);

                }



            }catch (Exception e){
                e.printStackTrace();
                // Any exception becomes a canceled result, so a failing file is left in the list
                // unchanged.
                queryResult = new QueryResult();
            }

            return queryResult;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(QueryResult ret) {
            // Cleared on the UI thread whatever the result, so a later loadData can run again.
            loading=false;

            if (!ret.canceled) {
                if(ret.entry!=null){
                    // Only the audio fields and metadata are copied from the temporary entry;
                    // name, file and size stay as they were.
                    loaded=true;
                    frames=ret.entry.getFrames();
                    sampleRate=ret.entry.getSampleRate();
                    channels=ret.entry.getChannels();
                    bitDepth=ret.entry.getBitDepth();
                    duration=ret.entry.getDuration();
                    metadata=ret.entry.getMetadata();

                    if(udateListener!=null)
                        udateListener.onUpdateFileListEntry(file.getAbsolutePath());

                }else{
                    //remove item from list
                    if(udateListener!=null)
                        udateListener.onRemoveFileListEntry(FileListEntry.this);

                }
            }
        }
    }
}
