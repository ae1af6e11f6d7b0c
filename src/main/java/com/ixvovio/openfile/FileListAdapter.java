/*
 * Binds a list of FileListEntry objects to list rows. Folders show an icon and a count line. Audio
 * files show format details, duration, size and a play or pause button. Other files show only
 * their size. Two lists are kept: originalList, a private copy of every entry that filtering
 * searches, and filteredList, which the rows are read from. FileFilter matches the lowercased
 * constraint against each entry's toString text and then swaps filteredList and rebuilds the base
 * ArrayAdapter contents. remove changes both lists, and reads and writes of originalList in remove
 * and filtering are guarded by the adapter's own monitor.
 */
package com.ixvovio.openfile;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.ionicons_typeface_library.Ionicons;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.sounds.SoundFactory;
import com.ixvovio.ui.AntonIcons;

import java.util.ArrayList;
import java.util.List;

/**
  * Adapter for Openfile listview.
  */
public class FileListAdapter extends ArrayAdapter<FileListEntry> {

    private static final String TAG = FileListAdapter.class.getName();

    private OpenFileActivity mContext;
    private LayoutInflater mInflater;
    /**
     * Created lazily by getFilter and reused for every later filter call.
     */
    private FileFilter filter;
    /**
     * The list every row is read from. At first it is the same list object the caller passed in.
     * After filtering it is either the new result list or originalList itself.
     */
    private List <FileListEntry> filteredList;
    /**
     * A separate copy, so entries later added to the caller's list are searchable only after
     * setOriginalList is called again.
     */
    private List <FileListEntry> originalList;

    /**
     * Read on every getView call, so a change shows only on rows that are bound again after it.
     */
    private boolean mPaddingRight;

    public void setPaddingRight(boolean paddingRight){
        mPaddingRight=paddingRight;
    }

    /**
     * The base adapter and filteredList both hold the caller's list, while originalList gets its
     * own copy of the entries.
     */
    public FileListAdapter(OpenFileActivity context, int resourceId,List<FileListEntry>fileList) {
        super(context, resourceId,fileList);

        this.mContext = context;
        filteredList=fileList;
        setOriginalList(fileList);
        mInflater=mContext.getLayoutInflater();
    }

    public void setOriginalList(List<FileListEntry> fileList){
        // Always a fresh copy, so later changes to fileList do not reach the searchable list.
        originalList=new ArrayList<FileListEntry>();
        originalList.addAll(fileList);
    }

    public List <FileListEntry>getOriginalList(){
        return originalList;
    }

    @Override
    public int getCount() {
        // Counting filteredList rather than the base adapter's list makes the list view follow the
        // current filter result.
        return (filteredList == null)?0:filteredList.size();

    }

    @Override
    public FileListEntry getItem(int position) {
        // A position past the end of filteredList throws, as List.get does.
        return (filteredList==null)?null:filteredList.get(position);
    }

    public List <FileListEntry>getItems(){
        return filteredList;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when filtering reorders or drops
        // entries.
        return position;
    }

    /**
     * View Holder to speed up scrolling.
     */
    public static class ViewHolder
    {
        public ImageView resIcon;
        public TextView resName;
        public TextView resDescription;
        public TextView resModified;
        public LinearLayout resLinearLayout;
        public TextView resDuratiion;
        public TextView resSize;
        public ImageButton resPlayButton;
        public Space resPaddingRight;
    }




    /**
     * Inflates a row only when no recycled view is offered, and caches the child lookups in a
     * ViewHolder kept as the view's tag. Because rows are reused, each branch below resets
     * visibility, text, icon and background, or a recycled row would keep the previous entry's
     * look.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.openfile_item, parent, false);

            holder=new ViewHolder();
            holder.resIcon=(ImageView)convertView.findViewById(R.id.openfile_img);
            holder.resName=(TextView)convertView.findViewById(R.id.openfile_name);
            holder.resDescription=(TextView)convertView.findViewById(R.id.openfile_description);
            holder.resSize=(TextView)convertView.findViewById(R.id.openfile_size);
            holder.resDuratiion=(TextView)convertView.findViewById(R.id.openfile_duration);
            holder.resModified=(TextView)convertView.findViewById(R.id.openfile_modified);
            holder.resPlayButton=(ImageButton)convertView.findViewById(R.id.ibnPlayItem);
            holder.resLinearLayout=(LinearLayout)convertView.findViewById(R.id.openfile_layout);
            holder.resPaddingRight=(Space)convertView.findViewById(R.id.spPaddingRight);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, because a recycled row may carry the visibility from an earlier
        // setting.
        holder.resPaddingRight.setVisibility((mPaddingRight)?View.VISIBLE:View.GONE);

        FileListEntry curFile= filteredList.get(position);
        holder.resName.setText(curFile.getName());

        holder.resModified.setText(Helper.getFormattedModificationDate(mContext, curFile.getLastModified()));

        Drawable drawable;

        if (curFile.getFile().isDirectory()) {

            // The entry's size value is formatted into the files_is string for folders.
            holder.resSize.setText(mContext.getResources().getString(R.string.files_is,  curFile.getSize()));

            holder.resDescription.setVisibility(View.GONE);
            holder.resDuratiion.setVisibility(View.GONE);
            holder.resPlayButton.setVisibility(View.GONE);

            // The folder branch paints both the row view and the inner layout.
            convertView.setBackgroundColor(Color.BLACK);

            //choose the icon for protected folders, sd cards or plain folders
            if ( Util.isProtected( curFile.getFile()) ){
                drawable = new IconicsDrawable(mContext)
                        .icon(AntonIcons.Icon.as_folder_system)
                        .color(Color.LTGRAY)
                        .sizeDp(24);

            }else if (  Util.isSdCard( curFile.getFile()) ){
                drawable = new IconicsDrawable(mContext)
                        .icon(AntonIcons.Icon.as_icon_sd)
                        .color(Color.LTGRAY)
                        .sizeDp(24);

            }else{
                drawable = new IconicsDrawable(mContext)
                        .icon(AntonIcons.Icon.as_folder)
                        .color(Color.LTGRAY)
                        .sizeDp(24);
            }

            // The checked highlight replaces the plain black background.
            if(curFile.isChecked()){
                holder.resLinearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.file_select));

            }else{
                holder.resLinearLayout.setBackgroundColor(Color.BLACK);
            }

            holder.resIcon.setImageDrawable(drawable);



        } else{

            // Audio handling is chosen from the file name alone, through SoundFactory.
            if(SoundFactory.isFilenameSupported( curFile.getName() )){

                // Only audio rows carry the file path as the button's tag; the non-audio branch
                // clears it.
                holder.resPlayButton.setTag(curFile.getFile().getAbsolutePath());

                // Stays null unless the shared player exists and is currently playing, so it names
                // the file now in the player.
                String curPlayFile=null;
                AudioWrapper mAudioWrapper=AudioWrapper.getInstance();

                if(mAudioWrapper!=null && mAudioWrapper.isPlaying()){
                  curPlayFile=mAudioWrapper.getFileName();
                }

                // The sample rate and bit depth are filled into the resource string, for example
                // 44100 and 16. Both stay 0 until the entry's background load has finished.
                String description=mContext.getResources().getString(R.string.file_description_hz_bitdepth, curFile.getSampleRate(), curFile.getBitDepth());

                int channels=curFile.getChannels();
                String descChannel=null;

                // 1 gives the mono text and 2 the stereo text. Any other count, such as 6, or 0
                // before loading, goes into the generic channels string.
                if(channels==1)
                    descChannel=mContext.getResources().getString(R.string.file_description_mono);

                else if( channels==2)
                    descChannel=mContext.getResources().getString(R.string.file_description_stereo);

                else
                    descChannel=mContext.getResources().getString(R.string.file_description_channels, channels);

                description=description+" - "+descChannel;

                holder.resDescription.setText(description);
                holder.resDuratiion.setText(Helper.formatMsToTextSec(curFile.getDuration()));
                holder.resSize.setText(Util.prepareSize( curFile, mContext));

                holder.resDescription.setVisibility(View.VISIBLE);
                holder.resDuratiion.setVisibility(View.VISIBLE);
                holder.resPlayButton.setVisibility(View.VISIBLE);

                // A non-focusable button lets the row itself still receive list item clicks.
                holder.resPlayButton.setFocusable(false);

                // Shows the pause icon only for the file the player is on while it plays and is
                // not paused; every other audio row gets the play icon.
                if(curPlayFile!=null && curPlayFile.contentEquals(curFile.getFile().getAbsolutePath()) && mAudioWrapper.isPlaying() && !mAudioWrapper.isPaused()){
                    holder.resPlayButton.setImageDrawable(
                            new IconicsDrawable(mContext)
                                .icon(FontAwesome.Icon.faw_pause)
                                .color(ContextCompat.getColor(mContext, R.color.mint))
                                .sizeDp(24)
                    );

                }else {
                    holder.resPlayButton.setImageDrawable(
                            new IconicsDrawable(mContext)
                                .icon(Ionicons.Icon.ion_ios_play)
                                .color(ContextCompat.getColor(mContext, R.color.mint))
                                .sizeDp(24)
                    );
                }

                // A checked row keeps the selection color. Otherwise the row of the file the
                // player is on is marked dark gray.
                if(curFile.isChecked()){
                    holder.resLinearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.file_select));

                }else{

                    if(curPlayFile!=null && curPlayFile.contentEquals(curFile.getFile().getAbsolutePath()) &&
                            (mAudioWrapper.isPlaying() ||mAudioWrapper.isPaused() )){

                        holder.resLinearLayout.setBackgroundColor(Color.DKGRAY);

                    }else{
                        holder.resLinearLayout.setBackgroundColor(Color.BLACK);
                    }
                }

                // Album art from the loaded metadata is preferred; without metadata or art, a 30dp
                // default audio icon is used.
                if(curFile.getMetadata()!=null && curFile.getMetadata().getAlbumArt()!=null){
                    holder.resIcon.setImageBitmap(curFile.getMetadata().getAlbumArtBitmap());

                }else{
                    //no album art: show the default audio file icon
                    holder.resIcon.setImageDrawable(
                            new IconicsDrawable(mContext)
                                .icon(AntonIcons.Icon.as_audio_file)
                                .color(Color.LTGRAY)
                                .sizeDp(30)
                    );
                }
            }else{
                // INVISIBLE rather than GONE keeps the row's layout space, so non-audio rows line
                // up with audio rows.
                holder.resDescription.setVisibility(View.INVISIBLE);
                holder.resDuratiion.setVisibility(View.INVISIBLE);
                holder.resSize.setVisibility(View.VISIBLE);
                holder.resSize.setText(Util.prepareSize( curFile, mContext));
                holder.resPlayButton.setVisibility(View.INVISIBLE);
                holder.resPlayButton.setTag(null);
                // Clearing the icon stops a recycled row from showing a previous entry's album
                // art.
                holder.resIcon.setImageDrawable(null);
                holder.resLinearLayout.setBackgroundColor(curFile.isChecked() ? ContextCompat.getColor(mContext, R.color.file_select) : Color.BLACK);
            }
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if(filter == null) {
            filter = new FileFilter();
        }
        return filter;
    }

    /**
     * originalList is changed under the adapter's lock because performFiltering reads it on a
     * worker thread. No notify call is made here, so the list view redraws only when something
     * else triggers it.
     */
    @Override
    public void remove(FileListEntry object) {
        synchronized(this){
            originalList.remove(object);
        }
        // Removal relies on FileListEntry.equals, which compares only the File. The first entry
        // with the same path is removed.
        filteredList.remove(object);
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    private class FileFilter extends Filter{

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both sides makes the match case-insensitive.
            String filterString = (constraint == null) ? null : constraint.toString().toLowerCase();
            Filter.FilterResults results = new Filter.FilterResults();

            // A null or empty constraint returns originalList itself, not a copy, so filteredList
            // then shares it.
            if (filterString != null && filterString.toString().length() > 0){

                ArrayList<FileListEntry> tmpFilterList = new ArrayList<FileListEntry>();
                synchronized(FileListAdapter.this){
                int countList=originalList.size();

                for(int i=0; i<countList; i++){

                    FileListEntry curEntry=originalList.get(i);
                    // The searched text is the name plus artist, title and album when metadata is
                    // loaded. For example, "song.flac Artist Title Album" matches "title".
                    String curString=curEntry.toString().toLowerCase();
                    // check if the itemName  contains the filterString
                    if(curString.contains(filterString)){
                        // add the item
                        tmpFilterList.add(curEntry);
                    }

                }
                }
                // set the Filtered result to return
                results.count = tmpFilterList.size();
                results.values = tmpFilterList;
            } else {
                synchronized(FileListAdapter.this){
                    results.values = originalList;
                    results.count = originalList.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Replaces the list the rows are read from with the result list.
            filteredList = (ArrayList<FileListEntry>) results.values;

            notifyDataSetChanged();
            // clear and add rewrite the base adapter's own list, which is the list given to the
            // constructor, so it ends up holding the filtered entries.
            clear();
            int size=filteredList.size();
            for(int i = 0, l = size; i < l; i++)
                add(filteredList.get(i));
            // Tells the list view to rebuild from scratch after the contents were replaced.
            notifyDataSetInvalidated();

        }
    }
}
