/*
 * Binds FileListEntry items to rows inflated from fm_item and renders each one as a folder, an
 * audio file that SoundFactory accepts, or any other file. mArrayList holds the full set and
 * mFilteredList holds the rows the RecyclerView shows. getFilter narrows the full set by a
 * case-insensitive substring match, swaps in the result and asks the listener to refresh. Row
 * taps, long taps and play-button taps reach FileAdapterListener as adapter positions, which index
 * the displayed list. For audio rows, the play icon and the row background follow the shared
 * AudioWrapper's current file and play state.
 */
package com.ixvovio.openfile.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.Util;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.sounds.SoundFactory;
import com.ixvovio.ui.AntonIcons;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> implements Filterable {

    private Context mContext;
    /**
     * This is the list the RecyclerView displays; getItemCount, getItem and binding all read it.
     */
    private List<FileListEntry> mFilteredList;
    /**
     * This is the unfiltered source that every filter pass searches.
     */
    private List<FileListEntry> mArrayList;
    private FileAdapterListener onClickListener;
    /**
     * When true, audio rows show the artist and title from metadata instead of the file name; the
     * change applies from the next bind.
     */
    private boolean mUseMetadataInName;

    /**
     * Both fields start as the same list object that the caller passed in, until setList runs or a
     * filter publishes.
     */
    public FileAdapter(Context context, List<FileListEntry> list, FileAdapterListener listener) {
        mArrayList = list;
        mFilteredList = list;
        this.mContext = context;
        this.onClickListener = listener;
    }

    private Context getContext() {
        return mContext;
    }

    private void setDefaultIcon(FileViewHolder holder) {
        holder.mIcon.setImageDrawable(new IconicsDrawable(mContext)
                .icon(AntonIcons.Icon.as_audio_file)
                .color(Color.LTGRAY).sizeDp(30));
    }

    @Override
    public Filter getFilter() {
        // Filter calls performFiltering on a worker thread and publishResults on the UI thread;
        // mFilteredList is assigned only in publishResults.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence filterPattern) {
                String charString = filterPattern.toString().toLowerCase();

                List<FileListEntry> result;
                // An empty pattern yields the full list itself, not a copy. Otherwise, a pattern
                // such as "ab" keeps an entry whose toString is "Abba.mp3".
                if (charString.isEmpty()) {
                    result = mArrayList;
                } else {
                    ArrayList<FileListEntry> filteredList = new ArrayList<>();

                    for (FileListEntry listEntry : mArrayList) {

                        // Each entry's toString and the pattern are lowercased and then matched as a substring.
                        if (listEntry.toString().toLowerCase().contains(charString)) {

                            filteredList.add(listEntry);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Only the displayed list is replaced, so the next pattern still searches every
                // entry. Refreshing the view is left to the listener's updateList.
                mFilteredList = (ArrayList<FileListEntry>) filterResults.values;
                onClickListener.updateList();
            }
        };
    }

    /**
     * Returns null only when no displayed list is set. The index must lie from 0 to getItemCount()
     * - 1, because List.get checks the range.
     */
    public FileListEntry getItem(int index) {
        if (mFilteredList == null) {
            return null;
        }
        return mFilteredList.get(index);
    }

    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }

    /**
     * Returns the displayed list itself, so changes to it show up in the adapter.
     */
    public List<FileListEntry> getList() {
        return mFilteredList;
    }

    public List<FileListEntry> getOriginalList() {
        return mArrayList;
    }

    @Override
    public void onBindViewHolder(FileViewHolder viewHolder, int i) {
        // Positions outside the displayed list are skipped, which leaves the holder's previous
        // contents in place.
        if (i < 0 || i >= mFilteredList.size())
            return;

        FileListEntry entry = mFilteredList.get(i);
        viewHolder.mModifiedDate.setText(Helper.getFormattedModificationDate(
                mContext, entry.getLastModified()));
        // Folder rows hide the artist line and the play button, clear the size, and describe the
        // counts of subfolders and files.
        if (entry.getFile().isDirectory()) {
            viewHolder.mTitle.setText(entry.getName());
            viewHolder.mSize.setText("");
            viewHolder.mDescription.setText(mContext.getResources().getString(
                    R.string.fm_folder_item_description,
                    entry.getDirsNumber(),
                    entry.getFilesNumber()));
            viewHolder.mName.setVisibility(View.GONE);
            viewHolder.mDescription.setVisibility(View.VISIBLE);
            viewHolder.mPlayButton.setVisibility(View.GONE);
            IconicsDrawable drawable;
            // The protected check runs first, so a folder that is both protected and an SD card
            // gets the system-folder icon.
            if (Util.isProtected(entry.getFile()))
                drawable = new IconicsDrawable(mContext)
                        .icon(AntonIcons.Icon.as_folder_system)
                        .color(Color.LTGRAY).sizeDp(24);
            else if (Util.isSdCard(entry.getFile()))
                drawable = new IconicsDrawable(mContext)
                        .icon(AntonIcons.Icon.as_icon_sd)
                        .color(Color.LTGRAY).sizeDp(24);
            else
                drawable = new IconicsDrawable(mContext)
                        .icon(AntonIcons.Icon.as_folder)
                        .color(Color.LTGRAY).sizeDp(24);

            if (entry.isChecked()) {
                viewHolder.mLinearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.file_select));
            } else {
                viewHolder.mLinearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.file_background));
            }
            viewHolder.mIcon.setImageDrawable(drawable);

        } else if (SoundFactory.isFilenameSupported(entry.getName())) {
            // The play button carries the file's absolute path as its tag.
            viewHolder.mPlayButton.setTag(entry.getFile().getAbsolutePath());

            Metadata metadata = entry.getMetadata();
            String artist = null;
            String title = null;

            // Loaded metadata wins over cached values. Empty strings are turned into null so that
            // the file-name fallback below applies.
            if (mUseMetadataInName) {
                if (metadata != null) {
                    artist = metadata.getArtist();
                    title = metadata.getTitle();
                } else if (entry.isCached()) {
                    artist = entry.getCachedArtist();
                    title = entry.getCachedTitle();
                }

                if (artist == null || artist.isEmpty())
                    artist = null;
                if (title == null || title.isEmpty())
                    title = null;
            }

            // Artist and title are shown only when both are present; for example, artist "X" with
            // an empty title shows the file name and clears the title line.
            if (artist != null && title != null) {
                viewHolder.mName.setText(artist + " - ");
                viewHolder.mTitle.setText(title);
            } else {
                viewHolder.mName.setText(entry.getName());
                viewHolder.mTitle.setText("");
            }

            AudioWrapper audioWrapper = AudioWrapper.getInstance();
            // playingFileName stays null when there is no wrapper or nothing is playing, which
            // makes both path comparisons below false.
            String playingFileName = null;
            if (audioWrapper != null && audioWrapper.isPlaying())
                playingFileName = audioWrapper.getFileName();

            String fileDescription = FMHelper.getFileDescriptionString(mContext, entry, true);
            viewHolder.mDescription.setText(fileDescription);
            viewHolder.mSize.setText(Util.prepareSize(entry, mContext));
            viewHolder.mName.setVisibility(View.VISIBLE);
            viewHolder.mDescription.setVisibility(View.VISIBLE);
            viewHolder.mPlayButton.setVisibility(View.VISIBLE);
            viewHolder.mPlayButton.setFocusable(false);
            // The pause icon appears only on the row whose absolute path matches the playing file
            // while it is playing and not paused; every other audio row shows the play icon.
            if (playingFileName != null && playingFileName.contentEquals(entry.getFile().getAbsolutePath()) &&
                    audioWrapper.isPlaying() && !audioWrapper.isPaused()) {
                viewHolder.mPlayButton.setImageDrawable(new IconicsDrawable(mContext)
                        .icon(AntonIcons.Icon.as_pause)
                        .color(ContextCompat.getColor(mContext, R.color.file_play_button))
                        .sizeDp(18));
            } else {
                viewHolder.mPlayButton.setImageDrawable(new IconicsDrawable(mContext)
                        .icon(AntonIcons.Icon.as_play)
                        .color(ContextCompat.getColor(mContext, R.color.file_play_button))
                        .sizeDp(18));
            }

            // The selection colour takes precedence over the highlight for the current track.
            if (entry.isChecked()) {
                viewHolder.mLinearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.file_select));
            } else {
                if (playingFileName != null && playingFileName.contentEquals(entry.getFile().getAbsolutePath())
                        && (audioWrapper.isPlaying() || audioWrapper.isPaused())) {
                    viewHolder.mLinearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.file_play_background));
                } else {
                    viewHolder.mLinearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.file_background));
                }
            }

            // The icon is chosen in this order: loaded album art, then the cached image, then the
            // default audio icon.
            if (entry.isLoaded() && entry.getMetadata() != null && entry.getMetadata().getAlbumArt() != null) {
                viewHolder.mIcon.setImageBitmap(entry.getMetadata().getAlbumArtBitmap());
            } else if (entry.isCached() && entry.getCachedImage() != null) {
                viewHolder.mIcon.setImageBitmap(entry.getCachedImage());
            } else {
                setDefaultIcon(viewHolder);
            }



        } else {
            // Other files get no icon. The description is made INVISIBLE so that it keeps its
            // space, and the size is shown.
            viewHolder.mTitle.setText(entry.getName());
            viewHolder.mName.setVisibility(View.GONE);
            viewHolder.mPlayButton.setVisibility(View.GONE);
            viewHolder.mIcon.setImageDrawable(null);
            viewHolder.mDescription.setVisibility(View.INVISIBLE);
            viewHolder.mSize.setVisibility(View.VISIBLE);
            viewHolder.mSize.setText(Util.prepareSize(entry, mContext));
            viewHolder.mLinearLayout.setBackgroundColor(
                    ContextCompat.getColor(mContext, R.color.file_background));
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        // attachToRoot is false, so the parent supplies the layout params while RecyclerView adds
        // the view itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fm_item, viewGroup, false);

        return new FileViewHolder(v);
    }

    /**
     * The entries are copied into two separate new lists, so later filtering does not touch the
     * caller's list. No notify call is made here, so the caller must refresh the RecyclerView.
     */
    public void setList(List<FileListEntry> list) {
        mArrayList = new ArrayList<FileListEntry>();
        mArrayList.addAll(list);
        mFilteredList = new ArrayList<FileListEntry>();
        mFilteredList.addAll(list);
    }

    public void setUseMetadataInName(boolean value) {
        mUseMetadataInName = value;
    }

    /**
     * updateList runs after a filter result is published. The other callbacks receive positions
     * from getAdapterPosition, which can be NO_POSITION while adapter changes are pending.
     */
    public interface FileAdapterListener {
        void updateList();

        void playButtonOnClick(int index);

        void rowOnClick(int index);

        void rowOnLongClick(int index);
    }

    class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView mIcon;
        ImageView mCheckIcon;
        ImageButton mPlayButton;
        LinearLayout mLinearLayout;
        TextView mName;
        TextView mTitle;
        TextView mDescription;
        TextView mSize;
        TextView mModifiedDate;
        Space mPaddingRight;

        /**
         * The views are looked up once per holder. Row clicks and play-button clicks share onClick
         * and are told apart by view id.
         */
        FileViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.openfile_img);
            mName = view.findViewById(R.id.openfile_artist);
            mTitle = view.findViewById(R.id.openfile_title);
            mDescription = view.findViewById(R.id.openfile_description);
            mSize = view.findViewById(R.id.openfile_size);
            mModifiedDate = view.findViewById(R.id.openfile_date);
            mPlayButton = view.findViewById(R.id.openfile_play_button);
            mCheckIcon = view.findViewById(R.id.openfile_check_icon);
            mLinearLayout = view.findViewById(R.id.openfile_layout);
            mPaddingRight = view.findViewById(R.id.spPaddingRight);
            mPlayButton = (ImageButton) view.findViewById(R.id.openfile_play_button);

            view.setOnClickListener(this);
            mPlayButton.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.openfile_play_button) {
                onClickListener.playButtonOnClick(this.getAdapterPosition());
            } else {
                onClickListener.rowOnClick(this.getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            onClickListener.rowOnLongClick(this.getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }
}
