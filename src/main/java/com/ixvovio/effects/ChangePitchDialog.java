/*
 * Edits a pitch shift whose only stored value is mSemitones, showing it both as semitones and as a
 * percent change with a text field and a seek bar for each. Changing any of the four controls
 * converts the value with semitonesFromPercent or percentsFromSemitones and writes the other
 * controls while mBlockTextChange is set, so their listeners stay quiet. checkZero then disables
 * OK and Listen whenever the shift is exactly zero. The lifecycle is the same as the other effect
 * dialogs: arguments or saved state fill mSemitones, onCreateDialog wires the views, and a delayed
 * transferDataToWindow fills them.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class ChangePitchDialog extends EffectDialog implements SeekBar.OnSeekBarChangeListener,
                                                               EditTextExtended.TextWatcherExtendedListener {

    private AlertDialog                 alertDialog;
    private DialogClickListener         callback;
    private EffectChangePitch           mEffect;

    /**
     * The single piece of state; the percent value is always derived from it and never stored.
     */
    private double mSemitones;
    private EditTextExtended            etPercents, etSemitones;
    private MinMaxSeekBar               sbPercents, sbSemitones;

    /**
     * The two ranges match: 2^(-24/12) = 0.25 gives -75 percent and 2^(24/12) = 4 gives +300
     * percent.
     */
    private final int    SEMITONES_MIN = -24,
                         SEMITONES_MAX =  24,
                         PERCENTS_MIN  = -75,
                         PERCENTS_MAX  = 300;
    /**
     * Passed to both seek bars' setStep.
     */
    private final double SB_STEP       = 0.1;
    private final String TAG           = "ChangePitchDial";

    // -------------------------------------------------------------------------------------------------------------------
    public static ChangePitchDialog newInstance (EffectChangePitch effect) {
        double semitones = effect.mSemitones;

        ChangePitchDialog dialog = new ChangePitchDialog();
        Bundle args = new Bundle();

        args.putDouble("mSemitones", semitones);
        dialog.setArguments(args);

        return dialog;
    }

    // -------------------------------------------------------------------------------------------------------------------
    private void setDataFromBundle (Bundle data) {
        mSemitones = data.getDouble("mSemitones");
    }

    // -------------------------------------------------------------------------------------------------------------------
    // mathemagic
    double semitonesFromPercent (double percent) {
        // Semitones equal 12 times log2 of the frequency ratio 1 + percent/100, so 100 percent
        // gives 12 and -50 percent gives -12; a percent of -100 or below gives negative infinity
        // or NaN.
        return 12.0 * Math.log((percent + 100.0) / 100.0) / Math.log(2.0);
    }
    // mathemagic
    double percentsFromSemitones (double semitones) {
        // Inverse of semitonesFromPercent: 7 semitones gives 100 * (2^(7/12) - 1), about 49.8
        // percent.
        return 100.0 * (Math.pow(2, semitones / 12.0) - 1.0);
    }

    boolean mBlockTextChange  =  false;

    // -------------------------------------------------------------------------------------------------------------------
    private void onChangePercents () {
        boolean error = false;
        // An unparseable entry such as "" or "-" falls back to 0, which also zeroes the shift and
        // so disables the buttons through checkZero.
        String s = etPercents.getText().toString();
        double percents;
        try {
            percents = Double.parseDouble(s.replace(",", "."));
        }catch (Exception e) { error = true; percents = 0; }

        mBlockTextChange = true;
        // The semitone value is taken straight from the converted percent without a TrapDouble
        // clamp.
        mSemitones = semitonesFromPercent(percents);
        etSemitones.setText (String.format("%.1f", mSemitones));

        sbSemitones.setDoubleValue(mSemitones);
        sbPercents.setDoubleValue(percents);

        // A valid entry is left as typed, so the user's own text is not reformatted while they
        // type.
        if(error)
            etPercents.setText(String.format("%.1f", percents));    // update text on error only

        mBlockTextChange = false;
        checkZero ();
    }
    private void onChangeSemitones () {
        boolean error = false;
        String s = etSemitones.getText().toString();
        double semitones;
        try {
            // Mirrors onChangePercents: a parse failure falls back to 0 semitones and rewrites the
            // field.
            semitones = Double.parseDouble(s.replace(",", "."));
        }catch (Exception e) { error = true; semitones = 0; }

        mBlockTextChange = true;
        mSemitones = semitones;

        double percents = percentsFromSemitones(mSemitones);
        etPercents.setText (String.format("%.1f", percents));
        sbPercents.setDoubleValue(percents);
        sbSemitones.setDoubleValue(mSemitones);

        if(error)
            etSemitones.setText(String.format("%.1f", semitones));    // update text on error only
        mBlockTextChange = false;
        checkZero ();
    }
    // -------------------------------------------------------------------------------------------------------------------
    private void onMovePercents () {
        // The percent seek bar already holds the value, so only the semitone controls and the
        // percent text are written.
        double percents = sbPercents.getDoubleValue();

        mBlockTextChange = true;
        mSemitones = semitonesFromPercent(percents);
        etSemitones.setText (String.format("%.1f", mSemitones));
        sbSemitones.setDoubleValue(mSemitones);
        etPercents.setText (String.format("%.1f", percents));
        mBlockTextChange = false;
        checkZero ();
    }
    private void onMoveSemitones () {
        // mSemitones is set before the flag because reading the seek bar triggers no listener.
        mSemitones = sbSemitones.getDoubleValue();

        mBlockTextChange = true;
        double percents = percentsFromSemitones(mSemitones);
        etPercents.setText (String.format("%.1f", percents));
        sbPercents.setDoubleValue(percents);
        etSemitones.setText (String.format("%.1f", mSemitones));
        mBlockTextChange = false;
        checkZero ();
    }
    // -------------------------------------------------------------------------------------------------------------------
    private void checkZero () {
        // The comparison is exact: a percent of 0 gives log(1) = 0 and disables both buttons,
        // while 0.1 percent gives about 0.017 semitones and enables them.
        Button okButton      = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button previewButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if(mSemitones == 0.0) {
            okButton.setEnabled(false);
            previewButton.setEnabled(false);
        }
        else{
            okButton.setEnabled(true);
            previewButton.setEnabled(true);
        }
    }
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    protected void OnPreview() {	// NEUTRAL button
        // A value that does not parse leaves the previous mSemitones.
        transferDataFromWindow();
        mEffect.mSemitones = mSemitones;
        Preview (mEffect);
    }
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // Logged under TAG, as is the dismiss below.
        Log.i(TAG, "OnCreateDialog");
        if (savedInstanceState != null )
            setDataFromBundle(savedInstanceState);
        else if (getArguments() != null )
            setDataFromBundle(getArguments());

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater     = getActivity().getLayoutInflater();    // inflater from activity
        View view                   = inflater.inflate(R.layout.change_pitch_dialog, null);

        FragmentActivity activity = getActivity();
        callback    = (DialogClickListener)activity;

        // With no current effect the dialog dismisses itself and returns an empty dialog without
        // wiring any views.
        mEffect = (EffectChangePitch)((EditActivity) activity).getCurEffect();
        if(mEffect == null) {
            Log.i(TAG, "dismiss");
            dismiss();
            return builder.create();
        }
        mEffect.setParentActivity(activity);

        etSemitones = (EditTextExtended)view.findViewById(R.id.etChangePitch_Semitones);
        // Each text field's filter uses the same bounds as its seek bar.
        etSemitones.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(SEMITONES_MIN, SEMITONES_MAX)});
        etSemitones.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etSemitones.setExtendedTextChangedListener(this);
        etPercents = (EditTextExtended)view.findViewById(R.id.etChangePitch_Percents);
        etPercents.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(PERCENTS_MIN, PERCENTS_MAX)});
        etPercents.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etPercents.setExtendedTextChangedListener(this);

        sbSemitones = (MinMaxSeekBar)view.findViewById(R.id.sbChangePitch_Semitones);
        sbSemitones.setMinimumValue(SEMITONES_MIN);
        sbSemitones.setMaximumValue(SEMITONES_MAX);
        sbSemitones.setStep(SB_STEP);
        sbSemitones.setOnSeekBarChangeListener(this);
        sbPercents = (MinMaxSeekBar)view.findViewById(R.id.sbChangePitch_Percents);
        sbPercents.setMinimumValue(PERCENTS_MIN);
        sbPercents.setMaximumValue(PERCENTS_MAX);
        sbPercents.setStep(SB_STEP);
        sbPercents.setOnSeekBarChangeListener(this);

        // This fragment is registered as the click listener for all three buttons.
        builder.setView(view)
                .setTitle(mEffect.GetEffectName())
                .setNeutralButton (R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);


        alertDialog = builder.create();

        // Posted 10 ms later so the dialog's buttons used by checkZero exist when
        // transferDataToWindow runs.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {	// #### tranfer data AFTER Window is created!!!
            public void run() {
                transferDataToWindow();
            } };
        handler.postDelayed(r, 10);

        // Create the AlertDialog object and return it
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    // -------------------------------------------------------------------------------------------------------------------
    @Override
    public void onExtendTextChanged(View textEdit, Editable s) {
        // Programmatic text writes are dropped here; each handler calls checkZero itself, so
        // nothing runs after the switch.
        if(mBlockTextChange)
            return;
        switch (textEdit.getId()) {
            case R.id.etChangePitch_Percents:
                onChangePercents();
                break;
            case R.id.etChangePitch_Semitones:
                onChangeSemitones();
                break;
            default:
                return;
        }
    }
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPositiveButton () {
        // Unparseable semitone text returns without notifying the callback.
        if (!transferDataFromWindow())
            return;
        mEffect.mSemitones = mSemitones;
        callback.onEffectDialogOkClick (mEffect);
    }

    // ---- SeekBar calbacks -----
    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setDoubleValue calls also arrive here and are ignored while the flag is
        // set.
        if(mBlockTextChange)
            return;
        switch (seekBar.getId()) {
            case R.id.sbChangePitch_Percents:
                onMovePercents();
                break;
            case R.id.sbChangePitch_Semitones:
                onMoveSemitones();
                break;
            default:
                return;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
    }

    // -------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState (Bundle outState) {
        // The key must match the one read in setDataFromBundle.
        super.onSaveInstanceState(outState);
        // Save the dialog's state here
        outState.putDouble("mSemitones", mSemitones);
    }

// -------------------------------------------------------------------------------------------------------------------
    @Override
    protected boolean transferDataFromWindow() {
        try {
            // Only the semitone field is read, since the percent field is derived from it; the
            // result is clamped to -24..24, and any exception leaves mSemitones unchanged and
            // returns false.
            double d = Double.parseDouble(etSemitones.getText().toString().replace(",","."));
            mSemitones = Effect.TrapDouble(d, SEMITONES_MIN, SEMITONES_MAX);
        } catch (Exception e) { return false; }
        return true;
    }

    @Override
    protected boolean transferDataToWindow() {
        // The percent controls are recomputed from mSemitones, so 12 semitones shows as 100.0
        // percent.
        mBlockTextChange = true;

        etSemitones.setText(String.format("%.1f", mSemitones));
        sbSemitones.setDoubleValue(mSemitones);
        double percents = percentsFromSemitones(mSemitones);
        etPercents.setText(String.format("%.1f", percents));
        sbPercents.setDoubleValue(percents);

        mBlockTextChange = false;
        checkZero ();
        return true;
    }


}
