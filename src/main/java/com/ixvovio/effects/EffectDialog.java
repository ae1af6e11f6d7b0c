package com.ixvovio.effects;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.ixvovio.EditActivity;

/**
 * Base of the effect dialogs. The dialogs pass this fragment as the listener of their buttons:
 * OK goes to onPositiveButton, Cancel to onNegativeButton and Listen (neutral) to OnPreview.
 * Listen leaves the dialog open, so the user can listen again or press OK.
 */
public class EffectDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public EffectDialog() {
    }

    /**
     * Plays the effect on the current selection through the host EditActivity.
     */
    protected void Preview(Effect effect) {
        ((EditActivity) getActivity()).executePreview(effect);
    }

    protected void OnPreview() {
    }

    protected void onPositiveButton() {
    }

    protected void onNegativeButton() {
    }

    protected boolean transferDataFromWindow() {
        return true;
    }

    protected boolean transferDataToWindow() {
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onPositiveButton();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onNegativeButton();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                OnPreview();
                break;
        }
    }

    /**
     * An AlertDialog closes on any of its buttons. The Listen button gets its own click listener
     * once the dialog is shown, so it reaches onClick without closing the dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() instanceof AlertDialog) {
            final AlertDialog dialog = (AlertDialog) getDialog();
            Button listen = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (listen != null) {
                listen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EffectDialog.this.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                });
            }
        }
    }
}
