/*
 * A dialog that lets the user edit the tags of the sound file that the hosting EditActivity holds.
 * onCreateDialog inflates the fields and fills them. It uses the file's in-memory metadata if
 * there is any, and otherwise tags read from the original file through MetadataFactory. The genre
 * text field and the genre spinner mirror each other. While the fields are being filled,
 * mBlockTextChange stops that mirroring. On OK, an undo step is recorded and a new Metadata built
 * from the fields replaces the file's metadata. Album art has no field; mAlbumArt carries it
 * through unchanged.
 */
package com.ixvovio.metadata;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.util.ArrayList;
import java.util.Collections;

public class MetadataDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher
{
    /**
     * Fetched from the activity in onCreateDialog; null there closes the dialog at once.
     */
    protected SoundFile mSoundFile;

    /**
     * Backing list for the spinner adapter, seeded from the genre string array. A genre read from
     * the file that is not in the array is appended here.
     */
    private ArrayList<String> mGenreSpinnerItems;
    /**
     * True only while transferDataToWindow runs. Both listeners check it, so filling one genre
     * view does not rewrite the other.
     */
    private boolean mBlockTextChange;

    private EditText etArtist;
    private EditText etTitle;
    private EditText etAlbum;
    private EditText etTrack;
    private EditText etYear;
    private EditText etGenre;
    private EditText etComment;
    private Spinner spGenre;
    /**
     * Raw art bytes with no view. They are passed back unchanged into the Metadata built on OK.
     */
    private byte[] mAlbumArt;

    private void setDataFromBundle(Bundle savedInstanceState)
    {
        // The dialog has no view for album art, so a non-retained instance keeps its bytes across
        // recreation here. The key must match onSaveInstanceState.
        if (savedInstanceState.containsKey("mAlbumArt"))
            mAlbumArt = savedInstanceState.getByteArray("mAlbumArt");
    }

    /**
     * Builds Metadata with bitrate 0 from the current field text. Empty fields become empty
     * strings, not null, so the writers store them as empty tags.
     */
    private Metadata transferDataFromWindow()
    {
        String artist = etArtist.getText().toString();
        String title = etTitle.getText().toString();
        String album = etAlbum.getText().toString();
        String comment = etComment.getText().toString();
        String genre = etGenre.getText().toString();

        // A blank or non-numeric entry such as "7a" fails parseInt and leaves 0, which the writers
        // skip as unset.
        int track = 0;
        try
        {
            track = Integer.parseInt(etTrack.getText().toString());
        }
        catch (NumberFormatException ignored)
        {
        }

        int year = 0;
        try
        {
            year = Integer.parseInt(etYear.getText().toString());
        }
        catch (Exception ignored)
        {
        }

        return new Metadata(artist, title, album, comment, genre, track, year, mAlbumArt);
    }

    /**
     * Fills the fields from metadata already edited in this session, or else from the file's own
     * tags. A null string or a 0 number leaves its field blank.
     */
    private void transferDataToWindow()
    {
        mBlockTextChange = true;
        Metadata mdt = mSoundFile.getMetadata();

        if (mdt != null)
        {
            String artist = mdt.getArtist();
            if (artist != null)
                etArtist.setText(artist);

            String title = mdt.getTitle();
            if (title != null)
                etTitle.setText(title);

            String album = mdt.getAlbum();
            if (album != null)
                etAlbum.setText(album);

            int track = mdt.getTrack();
            if (track != 0)
                etTrack.setText(Integer.toString(track));

            int year = mdt.getYear();
            if (year != 0)
                etYear.setText(Integer.toString(year));

            String genre = mdt.getGenre();
            if (genre != null)
            {
                etGenre.setText(genre);

                // Appended so the file's genre is among the spinner's values before selection is
                // attempted.
                if (!mGenreSpinnerItems.contains(genre))
                    mGenreSpinnerItems.add(genre);

                Helper.SelectSpinnerItemByValue(spGenre, genre);
            }

            String comment = mdt.getComment();
            if (comment != null)
                etComment.setText(comment);

            // Kept even though nothing shows it, so that pressing OK writes the same art back.
            mAlbumArt = mdt.getAlbumArt();
        }
        else
        {
            // The reader is chosen from the extension of the original file's name. It is null only
            // when the name has no usable extension, and the read gives null if the native open
            // fails. In both cases the fields stay blank.
            IMetadataNative mdtNative = MetadataFactory.createMetadataReaderFromFile(mSoundFile.getOriginalFile().getName());

            if(mdtNative != null)
            {
                mdt = mdtNative.getMetadata(mSoundFile.getOriginalFile());

                if (mdt != null)
                {
                    String artist = mdt.getArtist();
                    if (artist != null)
                        etArtist.setText(artist);

                    String title = mdt.getTitle();
                    if (title != null)
                        etTitle.setText(title);

                    String album = mdt.getAlbum();
                    if (album != null)
                        etAlbum.setText(album);

                    int track = mdt.getTrack();
                    if (track != 0)
                        etTrack.setText(Integer.toString(track));

                    int year = mdt.getYear();
                    if (year != 0)
                        etYear.setText(Integer.toString(year));

                    String genre = mdt.getGenre();
                    if (genre != null)
                    {
                        etGenre.setText(genre);

                        if (!mGenreSpinnerItems.contains(genre))
                            mGenreSpinnerItems.add(genre);

                        Helper.SelectSpinnerItemByValue(spGenre, genre);
                    }

                    String comment = mdt.getComment();
                    if (comment != null)
                        etComment.setText(comment);

                    mAlbumArt = mdt.getAlbumArt();
                }
            }
        }

        // Cleared only after every field is set, so user edits from now on sync the genre views.
        mBlockTextChange = false;
    }

    /**
     * Typing a genre selects the spinner entry with the same value.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        if(!mBlockTextChange)
        {
            String genre = etGenre.getText().toString();
            Helper.SelectSpinnerItemByValue(spGenre, genre);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Cancel does nothing, so the sound file keeps its metadata.
        if (which == Dialog.BUTTON_POSITIVE)
        {
            // The undo step is recorded before setMetadata replaces the current metadata.
            mSoundFile.addUndoMetadata(getResources().getString(R.string.metadata_operation));
            mSoundFile.setMetadata(transferDataFromWindow());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Restores album art saved by a non-retained instance. transferDataToWindow may replace it
        // later if it finds metadata.
        if (savedInstanceState != null)
            setDataFromBundle(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.metadata_dialog, null);

        // Assumes the host is EditActivity; any other host makes this cast throw
        // ClassCastException.
        mSoundFile = ((EditActivity)getActivity()).getSoundFile();

        // onCreateDialog must still return a Dialog, so an empty one is built while the fragment
        // dismisses itself.
        if (mSoundFile == null)
        {
            this.dismiss();
            return builder.create();
        }

        etArtist = (EditText) v.findViewById(R.id.etMetadata_Artist);
        etTitle = (EditText) v.findViewById(R.id.etMetadata_Title);
        etAlbum = (EditText) v.findViewById(R.id.etMetadata_Album);
        etTrack = (EditText) v.findViewById(R.id.etMetadata_Track);
        etYear = (EditText) v.findViewById(R.id.etMetadata_Year);
        etGenre = (EditText) v.findViewById(R.id.etMetadata_Genre);
        // Attached before transferDataToWindow sets the genre text, which is why that method
        // raises mBlockTextChange.
        etGenre.addTextChangedListener(this);
        etComment = (EditText) v.findViewById(R.id.etMetadata_Comments);
        spGenre = (Spinner) v.findViewById(R.id.spMetadata_Genre);

        String[] genre = getActivity().getResources().getStringArray(R.array.metadata_genreis);
        // Copied into a mutable list so that an unknown genre from the file can be appended.
        mGenreSpinnerItems = new ArrayList<String>();
        Collections.addAll(mGenreSpinnerItems, genre);

        ArrayAdapter<String> spinnerDataAdapterGenre = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mGenreSpinnerItems);
        spinnerDataAdapterGenre.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGenre.setAdapter(spinnerDataAdapterGenre);
        // The first item is selected without animation before the listener is attached.
        spGenre.setSelection(0, false);
        spGenre.setOnItemSelectedListener(this);

        builder.setView(v).setTitle(R.string.metadata_name).setPositiveButton(R.string.button_ok, this).setNegativeButton(R.string.button_cancel, this);

        final AlertDialog ad = builder.create();

        // Runs only after every field and the spinner adapter exist, since it writes into all of
        // them.
        transferDataToWindow();

        ad.setCanceledOnTouchOutside(false);

        // The fragment survives configuration changes, so its fields, including mAlbumArt, persist
        // and onSaveInstanceState skips the bundle copy.
        setRetainInstance(true);

        return ad;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message stops a retained dialog from being dismissed when its view
        // is torn down on rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Picking a spinner entry copies its text into the genre field unless the fields are being
        // filled.
        if(!mBlockTextChange)
            etGenre.setText(spGenre.getSelectedItem().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Read back by setDataFromBundle under the same key. A retained instance keeps the bytes
        // in its field instead.
        if (!getRetainInstance())
            savedInstanceState.putByteArray("mAlbumArt", mAlbumArt);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
