package com.ixvovio.effects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.MinMaxSeekBar;

/**
 * Edits the compressor settings in dB and seconds, then copies them into the effect on preview and
 * on OK.
 */
public class CompressorDialog extends EffectDialog
        implements SeekBar.OnSeekBarChangeListener, CheckBox.OnCheckedChangeListener {

    private Compressor mEffect;
    private TextView tvThreshold;
    private TextView tvNoiseFloor;
    private TextView tvRatio;
    private TextView tvAttack;
    private TextView tvDecay;

    private MinMaxSeekBar sbThreshold;
    private MinMaxSeekBar sbNoiseFloor;
    private MinMaxSeekBar sbRatio;
    private MinMaxSeekBar sbAttack;
    private MinMaxSeekBar sbDecay;

    private CheckBox cbUseGain;
    private CheckBox cbUsePeak;

    private DialogClickListener callback;

    /**
     * Slider limits. The ratio minimum of 1.5 keeps the effect's ratio above 1, so compression is
     * never switched off from here.
     */
    final int THRESHOLD_MIN = -60;
    final int THRESHOLD_MAX = -1;
    final int THRESHOLD_STEP = 1;
    final int NOISE_MIN = -80;
    final int NOISE_MAX = -20;
    final int NOISE_STEP = 5;
    final double RATIO_MIN = 1.5;
    final double RATIO_MAX = 10;
    final double RATIO_STEP = 0.5;
    final double ATTACK_MIN = 0.1;
    final double ATTACK_MAX = 5;
    final double ATTACK_STEP = 0.1;
    final int DECAY_MIN = 1;
    final int DECAY_MAX = 30;
    final int DECAY_STEP = 1;

    /**
     * Set while transferDataToWindow fills the controls, so slider callbacks during that fill
     * cannot rewrite the fields.
     */
    boolean mBlockTextChange = false;

    AlertDialog alertDialog;

    // Settings
    double mThreshold;
    double mNoiseFloor;
    double mRatio;
    double mAttack;
    double mDecay;
    boolean mUseGain;
    boolean mUsePeak;

    // get the instance of Dialog with its parameters
    public static CompressorDialog newInstance(Compressor effect) {

        // The dB values are copied, not the effect's linear mThreshold. The keys must match
        // setDataFromBundle and onSaveInstanceState.
        double mThreshold = effect.mThresholdDB;
        double mNoiseFloor = effect.mNoiseFloorDB;
        double mRatio = effect.mRatio;
        double mAttack = effect.mAttackTime;
        double mDecay = effect.mDecayTime;
        boolean mUseGain = effect.mNormalize;
        boolean mUsePeak = effect.mUsePeak;

        CompressorDialog sampleDialog = new CompressorDialog();

        // assign values to its parameters using a bundle
        Bundle args = new Bundle();
        args.putDouble("mThreshold", mThreshold);
        args.putDouble("mNoiseFloor", mNoiseFloor);
        args.putDouble("mRatio", mRatio);
        args.putDouble("mAttack", mAttack);
        args.putDouble("mDecay", mDecay);
        args.putBoolean("mUseGain", mUseGain);
        args.putBoolean("mUsePeak", mUsePeak);

        sampleDialog.setArguments(args);

        return sampleDialog;
    }

    // update labels for SeekBars
    private void onMoveSlider(SeekBar seekBar) {
        Activity context = mEffect.getParentActivity();
        // Do something based on who has been tweaked.
        switch (seekBar.getId()) {
            case R.id.sbCompressor_AttackTime:
                mAttack = sbAttack.getDoubleValue();
                // String.format uses the default locale, so the decimal separator can differ
                // between devices.
                tvAttack.setText(String.format("%.1f  %s",mAttack,context.getResources().getString(R.string.unit_secs)));
                break;
            case R.id.sbCompressor_DecayTime:
                mDecay = sbDecay.getDoubleValue();
                tvDecay.setText(String.format("%.1f  %s",mDecay,context.getResources().getString(R.string.unit_secs)));
                break;
            case R.id.sbCompressor_NoiseFloor:
                mNoiseFloor = sbNoiseFloor.getDoubleValue();
                // The cast truncates, so -12.0 is shown as "-12 dB".
                tvNoiseFloor.setText(String.format("%3d %s",(int)mNoiseFloor,context.getResources().getString(R.string.unit_db)));
                break;
            case R.id.sbCompressor_Ratio:
                mRatio = sbRatio.getDoubleValue();
                tvRatio.setText(String.format("%.1f:1",mRatio));
                break;
            case R.id.sbCompressor_Threshold:
                mThreshold = sbThreshold.getDoubleValue();
                tvThreshold.setText(String.format("%3d %s",(int)mThreshold,context.getResources().getString(R.string.unit_db)));
                break;
        }
    }

    // extract data values from bundle to its parameters
    private void setDataFromBundle(Bundle args) {
        mThreshold = args.getDouble("mThreshold");
        mNoiseFloor = args.getDouble("mNoiseFloor");
        mRatio = args.getDouble("mRatio");
        mAttack = args.getDouble("mAttack");
        mDecay = args.getDouble("mDecay");
        mUseGain = args.getBoolean("mUseGain");
        mUsePeak = args.getBoolean("mUsePeak");
    }

    @Override
    protected void OnPreview() {
        transferDataFromWindow();

        // Sets the effect for previewing only. Preferences are written only from onPositiveButton,
        // through AfterPromptUser.
        mEffect.mAttackTime = mAttack;
        mEffect.mDecayTime = mDecay;
        mEffect.mThresholdDB = mThreshold;
        mEffect.mNoiseFloorDB = mNoiseFloor;
        mEffect.mRatio = mRatio;
        mEffect.mNormalize = mUseGain;
        mEffect.mUsePeak = mUsePeak;

        Preview(mEffect);
    }

    // called when any switches of CheckBox have changed
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Do something based on who has been tweaked.
        switch (compoundButton.getId()) {
            case R.id.cbCompressor_UseGain:
                // Keeps the fields current so a configuration change saves the latest choice.
                mUseGain = cbUseGain.isChecked();
                break;
            case R.id.cbCompressor_UsePeak:
                mUsePeak = cbUsePeak.isChecked();
                break;
        }
    }

    // to instantiate views in a View and return a Dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Saved state wins over the arguments, so slider changes survive recreation instead of
        // reverting to the effect's values.
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else {
            if (getArguments() != null) {
                setDataFromBundle(getArguments());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // get a ready-to-use layout that you have already defined in XML
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.compressor_dialog, null);

        // We need an Activity to use it later to get string resources
        Activity context = getActivity();

        // connect to Parent Activity to use it later
        callback = (DialogClickListener)context;
        mEffect = (Compressor) ((EditActivity) context).getCurEffect();

        // With no current effect there is nothing to edit, so an empty dialog is returned and
        // dismissed.
        if (mEffect == null) {
            dismiss();
            return builder.create();
        } else {
            // Points the effect at the live activity, so its resource lookups do not use a
            // destroyed one.
            mEffect.setParentActivity(context);
        }

        // identify all views of the layout to get of them its values
        tvThreshold = layout.findViewById(R.id.tvCompressor_Threshold);
        tvNoiseFloor = layout.findViewById(R.id.tvCompressor_NoiseFloor);
        tvRatio = layout.findViewById(R.id.tvCompressor_Ratio);
        tvAttack = layout.findViewById(R.id.tvCompressor_AttackTime);
        tvDecay = layout.findViewById(R.id.tvCompressor_DecayTime);

        sbThreshold = layout.findViewById(R.id.sbCompressor_Threshold);
        sbThreshold.setMinimumValue(THRESHOLD_MIN);
        sbThreshold.setMaximumValue(THRESHOLD_MAX);
        sbThreshold.setStep(THRESHOLD_STEP);
        sbThreshold.setOnSeekBarChangeListener(this);
        sbNoiseFloor = layout.findViewById(R.id.sbCompressor_NoiseFloor);
        sbNoiseFloor.setMinimumValue(NOISE_MIN);
        sbNoiseFloor.setMaximumValue(NOISE_MAX);
        sbNoiseFloor.setStep(NOISE_STEP);
        sbNoiseFloor.setOnSeekBarChangeListener(this);
        sbRatio = layout.findViewById(R.id.sbCompressor_Ratio);
        sbRatio.setMinimumValue(RATIO_MIN);
        sbRatio.setMaximumValue(RATIO_MAX);
        sbRatio.setStep(RATIO_STEP);
        sbRatio.setOnSeekBarChangeListener(this);
        sbAttack = layout.findViewById(R.id.sbCompressor_AttackTime);
        sbAttack.setMinimumValue(ATTACK_MIN);
        sbAttack.setMaximumValue(ATTACK_MAX);
        sbAttack.setStep(ATTACK_STEP);
        sbAttack.setOnSeekBarChangeListener(this);
        sbDecay = layout.findViewById(R.id.sbCompressor_DecayTime);
        sbDecay.setMinimumValue(DECAY_MIN);
        sbDecay.setMaximumValue(DECAY_MAX);
        sbDecay.setStep(DECAY_STEP);
        sbDecay.setOnSeekBarChangeListener(this);

        cbUseGain = layout.findViewById(R.id.cbCompressor_UseGain);
        cbUseGain.setOnCheckedChangeListener(this);
        cbUsePeak = layout.findViewById(R.id.cbCompressor_UsePeak);
        cbUsePeak.setOnCheckedChangeListener(this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(layout)
                .setTitle(mEffect.GetEffectName())
                .setNeutralButton(R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);
        alertDialog = builder.create();

        // Use values to initialize the controls of the window
        transferDataToWindow();

        // An outside tap would otherwise close the dialog without either button.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    // keep a retained dialog from being dismissed by its dismiss message
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained instance, clearing the dismiss message keeps the recreated dialog from
        // being closed when the old view goes away.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    // used to run an action by clicking on the Positive Button
    @Override
    protected void onPositiveButton() {
        // first re-take the values from the window to its parameters
        transferDataFromWindow();

        // set the effect parameters to the values of dialog parameters
        mEffect.mThresholdDB = mThreshold;
        mEffect.mNoiseFloorDB = mNoiseFloor;
        mEffect.mRatio = mRatio;
        mEffect.mAttackTime = mAttack;
        mEffect.mDecayTime = mDecay;
        mEffect.mNormalize = mUseGain;
        mEffect.mUsePeak = mUsePeak;

        // execute an action of the Effect then do a callback to set Audio data by this Effect
        if (mEffect.AfterPromptUser()) {
            callback.onEffectDialogOkClick(mEffect);
        }
    }

    // called on change any Progress of SeekBars
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!mBlockTextChange)
            onMoveSlider(seekBar);
    }

    // called on first touching screen of SeekBars
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // called on stop touching screen of SeekBars
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // save effect data to parameters of Dialog
    protected boolean transferDataFromWindow() {
        // Re-reading the sliders picks up values rounded to each slider's step.
        mThreshold = sbThreshold.getDoubleValue();
        mNoiseFloor = sbNoiseFloor.getDoubleValue();
        mRatio = sbRatio.getDoubleValue();
        mAttack = sbAttack.getDoubleValue();
        mDecay = sbDecay.getDoubleValue();

        mUseGain = cbUseGain.isChecked();
        mUsePeak = cbUsePeak.isChecked();

        return true;
    }

    // Fill values of Controls in dialog window
    protected boolean transferDataToWindow() {
        // Must be cleared again at the end, or later user moves would stop updating the labels.
        mBlockTextChange = true;

        sbThreshold.setDoubleValue(mThreshold);
        sbNoiseFloor.setDoubleValue(mNoiseFloor);
        sbRatio.setDoubleValue(mRatio);
        sbAttack.setDoubleValue(mAttack);
        sbDecay.setDoubleValue(mDecay);

        Activity context = mEffect.getParentActivity();
        tvThreshold.setText(String.format("%3d %s",(int)mThreshold,context.getResources().getString(R.string.unit_db)));
        tvNoiseFloor.setText(String.format("%3d %s",(int)mNoiseFloor,context.getResources().getString(R.string.unit_db)));
        tvRatio.setText(String.format("%.1f:1",mRatio));
        tvAttack.setText(String.format("%.1f  %s",mAttack,context.getResources().getString(R.string.unit_secs)));
        tvDecay.setText(String.format("%.1f  %s",mDecay,context.getResources().getString(R.string.unit_secs)));

        cbUseGain.setChecked(mUseGain);
        cbUsePeak.setChecked(mUsePeak);

        mBlockTextChange = false;
        return true;
    }

    // to save instance of Dialog to a bundle on change its configuration
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current settings
        outState.putDouble("mThreshold", mThreshold);
        outState.putDouble("mNoiseFloor", mNoiseFloor);
        outState.putDouble("mRatio", mRatio);
        outState.putDouble("mAttack", mAttack);
        outState.putDouble("mDecay", mDecay);
        outState.putBoolean("mUseGain", mUseGain);
        outState.putBoolean("mUsePeak", mUsePeak);

    }

}
