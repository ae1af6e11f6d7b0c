/*
 * Shows a single-choice dialog of recording sample rates and saves the chosen rate as a decimal
 * string under the rec_sample_rate preference. onCreateDialog inflates the layout, reads the
 * stored value to pre-check the matching radio button, and only then attaches the change listener.
 * As a result, each later tap writes the new rate immediately and the OK button only closes the
 * dialog. The fragment is retained across configuration changes, and onDestroyView keeps that
 * retained dialog open while its view is torn down.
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

public class RecorderAudioRateDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * This key is written by the listener and read by onCreateDialog. Its values are strings such
     * as "44100", not ints.
     */
    private static final String SAMPLE_RATE = "rec_sample_rate";

    private AlertDialog alertDialog;
    private RadioGroup rg;

    private SharedPreferences prefs;

    private RadioButton rb_48000;
    private RadioButton rb_44100;
    private RadioButton rb_32000;
    private RadioButton rb_24000;
    private RadioButton rb_22050;
    private RadioButton rb_16000;
    private RadioButton rb_12000;
    private RadioButton rb_11025;
    private RadioButton rb_8000;


    /**
     * Maps each of the nine button ids to its rate string and writes it with apply(), which
     * updates the in-memory preferences at once and saves to disk in the background. Any other id
     * matches no case, so nothing is written. The listener uses both prefs and rg, so it can only
     * be attached after onCreateDialog has set them.
     */
    private void radioGroupCheckedLstr(){
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_48000:
                        prefs.edit().putString(SAMPLE_RATE, "48000").apply();
                        break;
                    case R.id.rb_44100:
                        prefs.edit().putString(SAMPLE_RATE, "44100").apply();
                        break;
                    case R.id.rb_32000:
                        prefs.edit().putString(SAMPLE_RATE, "32000").apply();
                        break;
                    case R.id.rb_24000:
                        prefs.edit().putString(SAMPLE_RATE, "24000").apply();
                        break;
                    case R.id.rb_22050:
                        prefs.edit().putString(SAMPLE_RATE, "22050").apply();
                        break;
                    case R.id.rb_16000:
                        prefs.edit().putString(SAMPLE_RATE, "16000").apply();
                        break;
                    case R.id.rb_12000:
                        prefs.edit().putString(SAMPLE_RATE, "12000").apply();
                        break;
                    case R.id.rb_11025:
                        prefs.edit().putString(SAMPLE_RATE, "11025").apply();
                        break;
                    case R.id.rb_8000:
                        prefs.edit().putString(SAMPLE_RATE, "8000").apply();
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
        // Nothing is saved here because every selection was already stored when it was checked.
        // Pressing OK just dismisses the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE)
            dialog.dismiss();
    }

    @SuppressLint("NewApi")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.audio_rate_dialog, null);

        // prefs must be set before the stored rate is read below and before the listener can fire.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        rg = (RadioGroup) view.findViewById(R.id.audio_rate_rg);

        rb_48000 = (RadioButton) view.findViewById(R.id.rb_48000);
        rb_44100 = (RadioButton) view.findViewById(R.id.rb_44100);
        rb_32000 = (RadioButton) view.findViewById(R.id.rb_32000);
        rb_24000 = (RadioButton) view.findViewById(R.id.rb_24000);
        rb_22050 = (RadioButton) view.findViewById(R.id.rb_22050);
        rb_16000 = (RadioButton) view.findViewById(R.id.rb_16000);
        rb_12000 = (RadioButton) view.findViewById(R.id.rb_12000);
        rb_11025 = (RadioButton) view.findViewById(R.id.rb_11025);
        rb_8000 = (RadioButton) view.findViewById(R.id.rb_8000);

            // With no stored value the default is "8000", so rb_8000 starts checked. A stored
            // "22050" checks rb_22050. A value matching none of the nine strings, for example
            // "96000", checks no button and leaves the preference unchanged until the user taps
            // one.
            String get_sther = prefs.getString(SAMPLE_RATE, "8000");
            if(get_sther.equalsIgnoreCase("48000")){
                rg.check(R.id.rb_48000);
            }else if(get_sther.equalsIgnoreCase("44100")){
                rg.check(R.id.rb_44100);
            }else if(get_sther.equalsIgnoreCase("32000")){
                rg.check(R.id.rb_32000);
            }else if(get_sther.equalsIgnoreCase("24000")){
                rg.check(R.id.rb_24000);
            }else if(get_sther.equalsIgnoreCase("22050")){
                rg.check(R.id.rb_22050);
            }else if(get_sther.equalsIgnoreCase("16000")){
                rg.check(R.id.rb_16000);
            }else if(get_sther.equalsIgnoreCase("12000")){
                rg.check(R.id.rb_12000);
            }else if(get_sther.equalsIgnoreCase("11025")){
                rg.check(R.id.rb_11025);
            }else if(get_sther.equalsIgnoreCase("8000")){
                rg.check(R.id.rb_8000);
            }

        builder.setView(view)
                .setTitle(R.string.pref_title_samplerate)
                .setPositiveButton("Ок", this);
        alertDialog = builder.create();

        // Attached only after the initial rg.check call, so restoring the saved choice does not
        // fire the listener and rewrite the same preference.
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
