/*
 * Lets the user turn the channels of the current EditActivity's SoundFile on or off, with one
 * checkbox per channel and an "enable all" checkbox. The channel flags travel as one boolean
 * array. newInstance puts it in the arguments, and onCreateDialog reads it from there or from the
 * saved state to build the checkboxes. onSaveInstanceState writes the current checkbox states back
 * under the same key. On OK, each flag that differs from the sound file is applied, and the
 * activity redraws.
 */
package com.ixvovio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.util.ArrayList;

public class SelectChannelDialog extends DialogFragment
        implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private final String TAG = "SelectChannelDial";

    private Activity        mActivity;
    private SoundFile mSoundFile;
    /**
     * One flag per channel, indexed like cbChannelsList; it needs at least as many entries as the
     * sound file has channels, since the checkbox loop and transferWindowToData both index into
     * it.
     */
    private boolean[] mChannels;
    private CheckBox cbEnableAll;
    private ArrayList<CheckBox> cbChannelsList;
    private LinearLayout llChannels;
    private boolean mBlockChanges;


    public static SelectChannelDialog newInstance(boolean[] channels) {
        SelectChannelDialog fragment = new SelectChannelDialog();
        Bundle args = new Bundle();
        args.putBooleanArray("mChannels", channels);
        fragment.setArguments(args);
        return fragment;
    }

    private void setDataFromBundle(Bundle savedInstanceState) {
        mChannels = savedInstanceState.getBooleanArray("mChannels");
    }

    /**
     * Copies checkbox states in list order, so index i of mChannels always matches channel i.
     */
    private void transferWindowToData(){
        int i=0;
        for (CheckBox cb: cbChannelsList){
            mChannels[i++] = cb.isChecked();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mBlockChanges) return;
        int id = buttonView.getId();

        // Checking "enable all" checks every channel; unchecking it leaves the channels unchanged.
        // Any channel change recomputes "enable all" so it is checked only when every channel is;
        // that setChecked call re-enters this method, where a true value just re-checks boxes that
        // are already checked.
        if (id == R.id.Channels_cbEnableAll){
            if (isChecked) {
                for (CheckBox cb : cbChannelsList) {
                    cb.setChecked(true);
                }
            }
        }else{
            boolean isAll = true;
            for (CheckBox cb: cbChannelsList){
                if (!cb.isChecked()) {
                    isAll = false;
                    break;
                }
            }
            cbEnableAll.setChecked(isAll);
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case  DialogInterface.BUTTON_POSITIVE:{
                transferWindowToData();

                // At least one channel must stay on; with none checked a toast is shown and the
                // sound file is left untouched.
                boolean oneOn = false;
                for (boolean bChan: mChannels) {
                    if (bChan) {
                        oneOn = true;
                        break;
                    }
                }
                if (!oneOn){
                    Toast.makeText(mActivity, R.string.channels_must_ackivate_channel, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only differing flags are written, and the display is refreshed only when one
                // was, e.g. flags {true, false} against a file with both channels enabled change
                // channel 1 alone.
                boolean isModified = false;
                for (int i = 0; i < mChannels.length; i++) {
                    if (mSoundFile.isChannelEnabled(i) != mChannels[i]){
                        mSoundFile.setChannelEnabled(i, mChannels[i]);
                        isModified = true;
                    }
                }
                if (isModified){
                    ((EditActivity)getActivity()).updateDisplayWithotReset();
                }
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }

        mActivity = getActivity();
        mSoundFile = ((EditActivity)getActivity()).getSoundFile();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.channels_dialog, null);
        builder.setView(v)
                .setTitle(R.string.channels_enable_title)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        llChannels = (LinearLayout) v.findViewById(R.id.Channels_llChannels);
        cbEnableAll = (CheckBox) v.findViewById(R.id.Channels_cbEnableAll);
        cbEnableAll.setOnCheckedChangeListener(this);
        final int channels = mSoundFile.getChannels();
        String[] names;
        // Two channels use the stereo names from resources; any other count uses the generic label
        // plus a zero-based index, so three channels get labels ending in 0, 1 and 2.
        if (channels == 2){
            names = getResources().getStringArray(R.array.channels_stereo_names_array);
        }else{
            names = new String[channels];
            String cName = getResources().getString(R.string.channels_enable_cannel);
            for (int i=0; i < channels; i++){
                names[i] = String.format( "%s %d", cName, i);
            }

        }
        CheckBox cb;
        boolean isAll = true;
        cbChannelsList = new ArrayList<CheckBox>();

        // Without the block, each setChecked below would run onCheckedChanged against a partly
        // built cbChannelsList and flip cbEnableAll mid-loop.
        mBlockChanges = true;
        for (int i=0; i < channels; i++){
            cb = new CheckBox(mActivity);
            cb.setText(names[i]);
            cb.setOnCheckedChangeListener(this);
            cb.setChecked(mChannels[i]);
            llChannels.addView(cb);
            cbChannelsList.add(cb);
            if (!cb.isChecked()){
                isAll = false;
            }
        }
        cbEnableAll.setChecked(isAll);
        mBlockChanges = false;

        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);
        setRetainInstance(false);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live checkboxes first so recreation keeps edits that were not yet confirmed.
        transferWindowToData();
        outState.putBooleanArray("mChannels", mChannels);
    }
}
