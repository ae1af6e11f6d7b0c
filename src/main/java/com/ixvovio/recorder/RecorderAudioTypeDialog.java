/*
 * Shows a two-choice dialog, mono or stereo, and stores the pick under the rec_mode preference as
 * the string MONO or STEREO. onCreateDialog reads the stored value to pre-check a radio button and
 * only then attaches the listener. After that, each tap saves at once and OK just closes the
 * dialog. The fragment is retained across configuration changes.
 */
package com.ixvovio.recorder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixvovio.R;

public class RecorderAudioTypeDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    private static final String AUDIO_TYPE = "rec_mode";
    /**
     * These are stored values, not labels. The listener writes exactly these strings, and
     * onCreateDialog compares the stored value against them.
     */
    public static final String MONO = "16";
    public static final String STEREO = "12";

    private AlertDialog alertDialog;
    private RadioGroup rg;

    private SharedPreferences prefs;

    private RadioButton monoRb;
    private RadioButton stereoRb;


    /**
     * Writes MONO or STEREO with apply() whenever the checked id changes, and ignores any other
     * id. It needs prefs and rg from onCreateDialog, so it is called only at the end of that
     * method.
     */
    private void radioGroupCheckedLstr(){
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.mono_rb:
                        prefs.edit().putString(AUDIO_TYPE, MONO).apply();
                        break;
                    case R.id.stereo_rb:
                        prefs.edit().putString(AUDIO_TYPE, STEREO).apply();
                        break;
                }
            }
        });
    }

    /**
     * Реализация интерфейса OnClickListener
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The mode is already saved on each selection, so OK only dismisses the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE)
            dialog.dismiss();
    }

    @SuppressLint("NewApi")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.audio_type_dialog, null);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        rg = (RadioGroup) view.findViewById(R.id.audio_type_rg);
        monoRb = (RadioButton) view.findViewById(R.id.mono_rb);
        stereoRb = (RadioButton) view.findViewById(R.id.stereo_rb);

            // The default "16" equals MONO, so with nothing stored the mono button starts checked.
            // Any stored string other than the two constants checks neither button.
            String mode = prefs.getString(AUDIO_TYPE, "16");
            if(mode.equalsIgnoreCase(MONO)){
                rg.check(R.id.mono_rb);
            }else if(mode.equalsIgnoreCase(STEREO)){
                rg.check(R.id.stereo_rb);
            }

        builder.setView(view)
                .setTitle(R.string.pref_title_mode)
                .setPositiveButton("Ок", this);
        alertDialog = builder.create();

        // Attached after the initial check, so restoring the saved mode does not rewrite the
        // preference.
        radioGroupCheckedLstr();

        /**
         * Сохраняет экземпляр диалога при смене ориентации экрана
         */
        setRetainInstance(true);


        return alertDialog;
    }

    @Override
    public void onDestroyView() {

        /**
         * При смене ориентации экрана,
         * не дает диалогу закрываться
         */
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
