/*
 * Shows a dialog with a radio group for choosing WAV or MP3 as the recording format, stored as the
 * string "0" or "1" under one key in the default shared preferences. onCreateDialog reads the
 * stored value to preselect a button, then attaches a change listener that saves each new choice
 * at once. The fragment is retained across recreation.
 */
package com.ixvovio.recorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixvovio.R;

public class RecordAudioFormatDialog extends DialogFragment implements
        DialogInterface.OnClickListener {
    private AlertDialog alertDialog;
    private RadioGroup radioGroup;
    private RadioButton wavRb;
    private RadioButton mp3Rb;
    private static final String FILE_TYPE = "pref_key_record_type";
    private static final String WAV = "0";
    private static final String MP3 = "1";
    private SharedPreferences prefs;

    /**
     * Each change is saved asynchronously with apply(). Nothing is written unless the newly
     * checked id is one of the two format buttons.
     */
    private void radioGroupCheckedLstr() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.wav_rb:
                        prefs.edit().putString(FILE_TYPE, WAV).apply();
                        break;
                    case R.id.mp3_rb:
                        prefs.edit().putString(FILE_TYPE, MP3).apply();
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The choice is already saved by the radio listener, so the positive button only needs to
        // close the dialog.
        if (i == AlertDialog.BUTTON_POSITIVE) {
            dialogInterface.dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.audio_format_dialog, null);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        radioGroup = (RadioGroup) dialogView.findViewById(R.id.audio_format_rg);
        wavRb = (RadioButton) dialogView.findViewById(R.id.wav_rb);
        mp3Rb = (RadioButton) dialogView.findViewById(R.id.mp3_rb);

        // A missing key defaults to "0", so WAV is preselected. Any stored value other than "0" or
        // "1" leaves no button checked.
        String fileType = prefs.getString(FILE_TYPE, "0");
        if (fileType.equalsIgnoreCase(WAV)) {
            radioGroup.check(R.id.wav_rb);
        } else if (fileType.equalsIgnoreCase(MP3)) {
            radioGroup.check(R.id.mp3_rb);
        }

        builder.setView(dialogView)
                .setTitle(R.string.pref_title_record_type)
                .setPositiveButton("\u041e\u043a", this);
        alertDialog = builder.create();
        // The listener is attached after the initial check() call, so preselecting the stored
        // value does not write it back to preferences.
        radioGroupCheckedLstr();
        setRetainInstance(true);
        return alertDialog;
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when the view is recreated
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
