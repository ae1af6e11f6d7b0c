/*
 * Asks the user to allow audio recording and reports the outcome through the
 * PermissionDialogListener given to setPermissionDialogListener, which may be null and is checked
 * before each call. onCreateDialog builds a two-button dialog, and onResume then puts its own
 * handler on the positive button so that a press runs performOkButtonAction rather than closing
 * the dialog at once.
 */
package com.ixvovio.recorder;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.ixvovio.PermissionDialogListener;
import com.ixvovio.R;

/**
 * This class displays dialog if the record audio permission isn't
 * granted. Pressing the positive button checks the permission state,
 * invokes the PermissionDialogListener methods and closes the dialog when appropriate.
 */
public class RecordPermissionsDialog extends DialogFragment
        implements DialogInterface.OnClickListener {
    
    private PermissionDialogListener mPermissionDialogListener;

    /**
     * There are three outcomes. If the permission is granted, it calls onPermissionEnabled and
     * closes. If a rationale should be shown, it calls onPermissionPositive and closes. Otherwise
     * it calls onPermissionPositive and the dialog stays open for another press.
     */
    private void performOkButtonAction() { 
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) { 
            if (mPermissionDialogListener != null) {
                mPermissionDialogListener.onPermissionEnabled();
            }
            dismiss();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.RECORD_AUDIO)) { 
            if (mPermissionDialogListener != null) {
                mPermissionDialogListener.onPermissionPositive();
            }
            dismiss();
        } else {
            if (mPermissionDialogListener != null) {
                mPermissionDialogListener.onPermissionPositive();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The positive case falls through to onPermissionNegative. Once onResume has replaced
            // the positive button's handler, clicks on that button no longer reach this method.
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEGATIVE:
                if (mPermissionDialogListener != null) {
                    mPermissionDialogListener.onPermissionNegative();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View customView = getActivity().getLayoutInflater()
                .inflate(R.layout.record_permissions_dialog, null);

        builder.setView(customView)
                .setTitle(R.string.record_permissions_title)
                .setPositiveButton(R.string.record_permissions_positive, this)
                .setNegativeButton(R.string.record_permissions_negative, this);

        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();


        alertDialog.setCanceledOnTouchOutside(false);

        // The fragment object, and with it mPermissionDialogListener, survives a configuration
        // change.
        setRetainInstance(true);

        return alertDialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The buttons exist only once the dialog is shown, which DialogFragment does in onStart,
        // so getButton is called here rather than in onCreateDialog.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performOkButtonAction();
            }
        });
    }

    public void setPermissionDialogListener(PermissionDialogListener listener) {
        mPermissionDialogListener = listener;
    }
}
