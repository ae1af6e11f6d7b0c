/*
 * Shows a message dialog whose checkbox lets the user turn that message off. The checkbox starts
 * from the "Show_Free_Limits" preference, which defaults to shown, and each toggle writes the
 * inverse of its state straight back, so closing the dialog saves nothing. The fragment is kept
 * across configuration changes, and onDestroyView stops that kept dialog from being dismissed
 * along with its view.
 */
package com.ixvovio.openfile.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixvovio.R;

public class FreeLimitsDialog  extends DialogFragment implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private CheckBox cbCancel;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        Log.i("Free Limits", "onCheckedChanged: " + value);
        // A checked box means the message should no longer be shown
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Stored inverted: a checked box saves false.
        editor.putBoolean("Show_Free_Limits", !value);
        editor.apply();
    }

    /**
     * The OK button needs no work here, since AlertDialog buttons close the dialog on their own.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.free_limits_dialog, null);

        cbCancel = (CheckBox) view.findViewById(R.id.cbCancelMessage);
        cbCancel.setOnCheckedChangeListener(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener is already attached, so when the stored value is false this call fires
        // onCheckedChanged, which writes the same false again.
        cbCancel.setChecked(!preferences.getBoolean("Show_Free_Limits", true));
        builder.setView(view)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.button_ok, this);

        AlertDialog dlg = builder.create();
        setRetainInstance(true);
        return dlg;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from closing
        // when its view is torn down, for example on rotation.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
