package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;

/**
 * NormalizeDialog<br />
 * Dialog panels for effect Normalize<br />
 */
public class NormalizeDialog extends EffectDialog implements CompoundButton.OnCheckedChangeListener, EditTextExtended.TextWatcherExtendedListener {

    private EffectNormalize mEffect;

    /**
     * The level is a dB target for normalizing gain. Input is held to -50..0 by both the input
     * filter and TrapDouble.
     */
    private final int LEVEL_MIN = -50;
    private final int LEVEL_MAX =   0;
    private boolean mDC;
    private boolean mGain;
    private boolean mStereoInd;
    private double mLevel;

    private DialogClickListener callback;

    private CheckBox cbDC;
    private CheckBox cbGain;
    private CheckBox cbStereoInd;
    private EditTextExtended etLevel;
    private TextView tvWarning;
    private AlertDialog alertDialog;
    /**
     * Set while transferDataToWindow fills the widgets, so the listeners fired by setChecked and
     * setText do not overwrite the member fields.
     */
    boolean mBlockTextChange = false;

    /**
     * Create our fragment dialog<br />
     *
     * @param effect The effect to work on
     *
     * @return The new Fragment
     */
    public static NormalizeDialog newInstance(EffectNormalize effect) {

        boolean DC = effect.mDC;
        boolean Gain = effect.mGain;
        boolean StereoInd = effect.mStereoInd;
        double Level = effect.mLevel;

        NormalizeDialog f = new NormalizeDialog();

        // Store values in the arguments, to be used by onCreate()
        Bundle args = new Bundle();
        args.putBoolean("mDC", DC);
        args.putBoolean("mGain", Gain);
        args.putBoolean("mStereoInd", StereoInd);
        args.putDouble("mLevel", Level);
        f.setArguments(args);

        return f;
    }

    private void setDataFromBundle(Bundle savedInstanceState) {
        mDC = savedInstanceState.getBoolean("mDC");
        mGain = savedInstanceState.getBoolean("mGain");
        mStereoInd = savedInstanceState.getBoolean("mStereoInd");
        mLevel = savedInstanceState.getDouble("mLevel");
    }

    /**
     * Preview the effect with the values currently shown in the dialog
     */
    @Override
    protected void OnPreview() {
        // Reads the widgets first, so the preview uses what is shown even if a listener was
        // skipped.
        transferDataFromWindow();

        mEffect.mDC = mDC;
        mEffect.mGain = mGain;
        mEffect.mStereoInd = mStereoInd;
        mEffect.mLevel = mLevel;

        Preview(mEffect);
    }

    /**
     * Update the enabled state of the widgets and buttons and the warning text
     */
    void UpdateUI() {

        boolean Gain = cbGain.isChecked();

        // The level and stereo options only matter when gain normalization is on, so they follow
        // that checkbox.
        etLevel.setEnabled(Gain);
        cbStereoInd.setEnabled(Gain);

        // AlertDialog creates its buttons only once the dialog is shown. This method is therefore
        // reached through the delayed fill in onCreateDialog, not directly from it.
        Button okbutton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        Button prebutton = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
        boolean DC = cbDC.isChecked();

        // With neither DC removal nor gain selected the effect would do nothing, so OK and Listen
        // are disabled.
        if (Gain | DC) {
            okbutton.setEnabled(true);
            prebutton.setEnabled(true);
        } else {
            okbutton.setEnabled(false);
            prebutton.setEnabled(false);
        }

        // String.format in transferDataToWindow can write a comma in locales that use it as the
        // decimal mark. The key listener also accepts commas, so they are turned into dots before
        // parsing.
        String required = etLevel.getText().toString().replace(",", ".");
        double ResultDouble;
        try {
            ResultDouble = Effect.TrapDouble(Double.parseDouble(required), LEVEL_MIN, LEVEL_MAX);
        } catch (NumberFormatException e) {
            // Not convertible to double
            e.printStackTrace();
            // On unparsable text the buttons keep the state set above and the warning stays as it
            // was.
            return;
        }

        // A level above 0 disables OK and Listen and shows the warning, even if a checkbox would
        // allow them.
        if (ResultDouble > 0) {
            okbutton.setEnabled(false);
            prebutton.setEnabled(false);
            tvWarning.setVisibility(View.VISIBLE);
        } else {
            tvWarning.setVisibility(View.GONE);
        }
    }

    /**
     * A checkbox was changed
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Ignores events raised by setChecked while transferDataToWindow is filling the widgets.
        if (mBlockTextChange)       // Do not process this while widgets are being filled
            return ;

        switch(buttonView.getId()) {

            case R.id.cbNormalize_MaxAmplitude:
                mGain = cbGain.isChecked();
                break;

            case R.id.cbNormalize_RemoveDC:
                mDC = cbDC.isChecked();
                break;

            case R.id.cbNormalize_StereoIndependet:
                mStereoInd = cbStereoInd.isChecked();
                break;
        }
        // The enabled state of the buttons depends on the checkboxes, so it is refreshed after
        // every change.
        UpdateUI();
    }

        /**
         * This creates the objects needed to populate the dialog
         *
         * @param savedInstanceState
         * @return
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Load initial data
            if (savedInstanceState != null) {
                // A saved state wins over the arguments, so edits made before a configuration
                // change survive it.
                setDataFromBundle(savedInstanceState);
            } else if (getArguments() != null) {
                setDataFromBundle(getArguments());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.normalize_dialog, null);

            // Remember who to call back with the final data or cancel
            FragmentActivity activity = getActivity();
            callback = (DialogClickListener) activity;
            mEffect = (EffectNormalize) ((EditActivity)activity).getCurEffect();
            // Without the effect nothing can be shown. An empty dialog is returned because
            // onCreateDialog must not return null.
            if (mEffect == null) {  // Probably fragment was recreated by OS without our mEffect object
                dismiss();
                return builder.create();
            }
            // The effect may belong to an earlier activity instance, so it is pointed at the
            // current one before use.
            mEffect.setParentActivity(activity);

            etLevel = (EditTextExtended) view.findViewById(R.id.etNormalize_Level);
            // Limit the edit box input to the allowed level range
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilterDoubleSignedMinMax(LEVEL_MIN, LEVEL_MAX);
            etLevel.setFilters(filters);

            // The minus sign is allowed because valid levels run from -50 to 0.
            etLevel.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));

            etLevel.setExtendedTextChangedListener(this);

            cbDC = (CheckBox) view.findViewById(R.id.cbNormalize_RemoveDC);
            cbDC.setOnCheckedChangeListener(this);

            cbGain = (CheckBox) view.findViewById(R.id.cbNormalize_MaxAmplitude);
            cbGain.setOnCheckedChangeListener(this);

            cbStereoInd = (CheckBox) view.findViewById(R.id.cbNormalize_StereoIndependet);
            cbStereoInd.setOnCheckedChangeListener(this);

            final SoundFile sndFile = mEffect.getSoundFile();
            // Independent per-channel gain is offered only when the file has several channels and
            // all of them are being edited.
            if (sndFile.getChannels() == 1 || !sndFile.isAllChannelsEnabled()) {
                cbStereoInd.setVisibility(View.GONE);
            }

            tvWarning = (TextView) view.findViewById(R.id.tvNormalize_Warning);

            builder.setView(view)
                    .setTitle(mEffect.GetEffectName())
                    .setNeutralButton(R.string.effect_listen, this)
                    .setPositiveButton(R.string.button_ok, this)
                    .setNegativeButton(R.string.button_cancel, this);
            alertDialog = builder.create();

            // Fill the widgets shortly after the dialog has been created
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    transferDataToWindow();
                }
            }, 10);


            //This makes it so they have to press a button to Close it, not just press outside of it
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }

    /**
     * Called anytime a change takes place in the edit text
     * @param view
     * @param s
     */
    @Override
    public void onExtendTextChanged(View view, Editable s)
    {
        // Ignores events raised by setText while transferDataToWindow is filling the widgets.
        if (mBlockTextChange)   // Do not process this while widgets are being filled
            return ;

        String required = etLevel.getText().toString().replace(",", ".");
        try {
            // Partial input such as "-" or "" fails to parse. mLevel then keeps its last valid
            // value and the UI is not refreshed.
            mLevel = Effect.TrapDouble(Double.parseDouble(required), LEVEL_MIN, LEVEL_MAX);
        } catch (NumberFormatException e) {
            // Not a number, keep the previous value in mLevel
            return;
        }

        UpdateUI();
    }

    /**
     * This overrides EffectDialog.onPositiveButton() which is the result of pressing the OK button<br />
     * <br />
     * Any data that the user can manipulate with this dialog needs to be put into the Effect object so it
     * can be re-created next time thru if the fragment gets killed on a state change
     *
     */
    @Override
    protected void onPositiveButton() {
        // Reads the widgets first, then copies every field into the effect, so the effect holds
        // the final choices.
        transferDataFromWindow();

        mEffect.mDC = mDC;
        mEffect.mGain = mGain;
        mEffect.mStereoInd = mStereoInd;
        mEffect.mLevel = mLevel;

        // The callback runs only when AfterPromptUser returns true.
        if (mEffect.AfterPromptUser()) {
            callback.onEffectDialogOkClick(mEffect);    // dismiss fragment and call application callback with effect
        }
    }

    /**
     * This saves the data when OS is changing state
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Member fields are kept current by the listeners, so they can be saved without reading
        // the widgets.
        savedInstanceState.putBoolean("mDC", mDC);
        savedInstanceState.putBoolean("mGain", mGain);
        savedInstanceState.putBoolean("mStereoInd", mStereoInd);
        savedInstanceState.putDouble("mLevel", mLevel);
    }

    /**
     * Move data from window back to effect.
     */
    @Override
    protected boolean transferDataFromWindow() {

        mDC = cbDC.isChecked();
        mGain = cbGain.isChecked();
        mStereoInd = cbStereoInd.isChecked();

        String required = etLevel.getText().toString().replace(",", ".");
        // Prep so that the fall-thru case does not change the current value
        try {
            // If the text does not parse, mLevel keeps its previous value.
            mLevel = Effect.TrapDouble(Double.parseDouble(required), LEVEL_MIN, LEVEL_MAX);
        } catch (NumberFormatException e) {

        }
        return true;
    }

    /**
     * Loads data into user interface widgets
     * @return Whether successful
     */
    @Override
    protected boolean transferDataToWindow() {

         // Must be cleared again below. While it is set, every checkbox and text listener returns
         // early.
         mBlockTextChange = true;

        cbDC.setChecked(mDC);
        cbGain.setChecked(mGain);
        cbStereoInd.setChecked(mStereoInd);

        // Show only 2 decimal places
        etLevel.setText(String.format("%.2f", (float) mLevel));

        mBlockTextChange = false;
        // Called explicitly, because the guarded listeners did not refresh the UI while the
        // widgets were being filled.
        UpdateUI();

        return true;
    }

}
