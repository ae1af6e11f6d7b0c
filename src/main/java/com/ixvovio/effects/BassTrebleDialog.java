/*
 * Edits a BassTreble effect's bass, treble and output level values plus a normalize flag, showing
 * each number as both a text field and a seek bar that are kept in step. newInstance packs the
 * effect's current values into the fragment arguments, and onCreateDialog restores them from saved
 * state or those arguments, wires the views and posts transferDataToWindow to run shortly after
 * the dialog is built. Every edit handler sets mBlockTextChange while it writes the partner
 * control, so the listener callbacks this triggers return early instead of bouncing back. UpdateUI
 * re-parses the fields to enable or disable the OK and Listen buttons and set a message. OK and
 * Listen copy the parsed values into the effect before handing it on.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class BassTrebleDialog extends  EffectDialog 
                             implements EditTextExtended.TextWatcherExtendedListener,
                                        SeekBar.OnSeekBarChangeListener,
                                        CheckBox.OnCheckedChangeListener {

    /**
     * Kept so UpdateUI can reach the dialog's buttons; it is assigned in onCreateDialog and stays
     * null if the effect lookup fails there.
     */
    AlertDialog         alertDialog;
    /**
     * The hosting activity cast to DialogClickListener; it receives the effect once OK succeeds.
     */
    private DialogClickListener callback;

    private EditTextExtended    etBass, etTreble, etLevel;
    private CheckBox            cbNormalize;
    private MinMaxSeekBar       sbBass, sbTreble, sbLevel;
    private TextView            tvMessage;

    /**
     * These bounds feed the text input filters, the seek bar ranges and every TrapDouble clamp, so
     * changing one pair changes all three places.
     */
    final int BASS_MIN   = -15;
    final int BASS_MAX   =  15;
    final int TREBLE_MIN = -15;
    final int TREBLE_MAX =  15;
    final int LEVEL_MIN = -30;
    final int LEVEL_MAX =   0;
    
    /**
     * Last accepted values; they round-trip through onSaveInstanceState and setDataFromBundle
     * under the same key names.
     */
    double      mBass,      mTreble,      mLevel;
    boolean     mbNormalize;
    private BassTreble  mEffect;

    /**
     * True while code itself writes to a control, so the text, seek bar and checkbox listeners
     * ignore those programmatic changes.
     */
    boolean          mBlockTextChange  =  false;

    // -------------------------------------------------------------------------------------------------------------------
    private void UpdateUI () {
        double db_bass, db_treble, db_level;
        boolean normalize;
        try {
            // Commas become dots before parsing because the "%.1f" formatting elsewhere follows
            // the default locale; a partly typed field such as "" or "-" throws and leaves the
            // buttons as they were.
            db_bass    = Effect.TrapDouble(Double.parseDouble(etBass.getText().toString().replace(",",".")),    BASS_MIN, BASS_MAX);
            db_treble  = Effect.TrapDouble(Double.parseDouble(etTreble.getText().toString().replace(",",".")),  TREBLE_MIN, TREBLE_MAX);
            db_level   = Effect.TrapDouble(Double.parseDouble(etLevel.getText().toString().replace(",",".")),   LEVEL_MIN, LEVEL_MAX);
            normalize  = cbNormalize.isChecked();
        } catch (NumberFormatException e) {
            return;
        }

        // The level only matters with normalize on, so its field and seek bar are greyed out
        // otherwise.
        etLevel.setEnabled(normalize);
        sbLevel.setEnabled(normalize);

        Button okButton      = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button previewButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Zero bass, zero treble and no normalize would leave the audio unchanged, so OK is
        // disabled while Listen stays available.
        if(db_bass==0.0 && db_treble==0.0 && !normalize) {
            okButton.setEnabled(false);
            previewButton.setEnabled(true);
            tvMessage.setText(R.string.effect_basstreble_nochange);
        }
        else
        if(db_level>0.0 && normalize) {
            okButton.setEnabled(false);
            previewButton.setEnabled(false);
            tvMessage.setText(R.string.effect_basstreble_max0db);
        }
        else{
            // Any other combination is accepted and clears the message left by an earlier state.
            okButton.setEnabled(true);
            previewButton.setEnabled(true);
            tvMessage.setText("");
        }
    }

    /**
     * Stores the effect's values as arguments under the same keys that setDataFromBundle reads
     * back.
     */
    public static BassTrebleDialog newInstance (BassTreble effect) {
        double  bass    = effect.dB_bass,
                treble  = effect.dB_treble,
                level   = effect.dB_level;
        boolean normalize = effect.mbNormalize;
        BassTrebleDialog dialog = new BassTrebleDialog();
        Bundle args = new Bundle();

        args.putDouble( "mBass", bass);
        args.putDouble( "mTreble", treble);
        args.putDouble( "mLevel", level);
        args.putBoolean("mbNormalize", normalize);
        dialog.setArguments(args);

        return dialog;
    }
    // -------------------------------------------------------------------------------------------------------------------
    private void onBassSeekBar () {
        // Without the flag, the setText below would fire onExtendTextChanged, which would parse
        // the text and write the seek bar again.
        mBlockTextChange = true;
        mBass = sbBass.getDoubleValue();
        // One decimal place in the default locale, so 3.0 may show as "3,0"; the text handlers
        // accept either separator.
        etBass.setText(String.format("%.1f", mBass));
        mBlockTextChange = false;
    }
    private void onBassText () {
        mBlockTextChange = true;
        try {
            // Parses and clamps the text (for example "20" becomes 15) before moving the seek bar;
            // an unparseable value leaves mBass and the seek bar untouched.
            mBass = Effect.TrapDouble(Double.parseDouble(etBass.getText().toString().replace(",", ".")), BASS_MIN, BASS_MAX);
            sbBass.setDoubleValue(mBass);
        }
        catch (NumberFormatException e) {
            // silently ignore exception for text editor
        }
        mBlockTextChange = false;
    }

    private void onLevelSeekBar () {
        mBlockTextChange = true;
        mLevel = sbLevel.getDoubleValue();
        etLevel.setText(String.format("%.1f", mLevel));
        mBlockTextChange = false;
    }
    private void onLevelText () {
        mBlockTextChange = true;
        try {
            // Same as the bass path but clamped to LEVEL_MIN..LEVEL_MAX, so the level never rises
            // above 0.
            mLevel = Effect.TrapDouble(Double.parseDouble(etLevel.getText().toString().replace(",", ".")), LEVEL_MIN, LEVEL_MAX);
            sbLevel.setDoubleValue(mLevel);
        }
        catch (NumberFormatException e) {
            // silently ignore exception for text editor
        }
        mBlockTextChange = false;
    }
    private void onMoveSlider (SeekBar seekBar) {
        // Dispatches on the view id; an unknown seek bar returns before UpdateUI.
        switch (seekBar.getId()) {
            case R.id.sbBassTreble_Bass:
                onBassSeekBar();
                break;
            case R.id.sbBassTreble_Treble:
                onTrebleSeekBar();
                break;
            case R.id.sbBassTreble_Level:
                onLevelSeekBar();
                break;
            default:
                return;
        }
        UpdateUI();
    }

    private void onTrebleSeekBar () {
        mBlockTextChange = true;
        mTreble = sbTreble.getDoubleValue();
        etTreble.setText(String.format("%.1f", mTreble));
        mBlockTextChange = false;
    }
    private void onTrebleText () {
        mBlockTextChange = true;
        try {
            mTreble = Effect.TrapDouble(Double.parseDouble(etTreble.getText().toString().replace(",", ".")), TREBLE_MIN, TREBLE_MAX);
            sbTreble.setDoubleValue(mTreble);
        }
        catch (NumberFormatException e) {
            // silently ignore exception for text editor
        }
        mBlockTextChange = false;
    }
    // -------------------------------------------------------------------------------------------------------------------
    private void setDataFromBundle (Bundle data) {
        // A missing key yields Bundle's default of 0.0 or false.
        mBass       = data.getDouble("mBass");
        mTreble     = data.getDouble("mTreble");
        mLevel      = data.getDouble("mLevel");
        mbNormalize = data.getBoolean("mbNormalize");
    }
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    protected void OnPreview() {	// NEUTRAL button
        // The result is ignored, so if a field does not parse the effect is previewed with
        // whatever values were accepted last.
        transferDataFromWindow();
        mEffect.dB_bass     = mBass;
        mEffect.dB_treble   = mTreble;
        mEffect.dB_level    = mLevel;
        mEffect.mbNormalize = mbNormalize;
        Preview (mEffect);
    }
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Ignored during transferDataToWindow, which calls UpdateUI itself once all controls are
        // filled.
        if(mBlockTextChange)
            return;
        mbNormalize = cbNormalize.isChecked();
        UpdateUI ();
    }
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {

        // Saved state wins over arguments, so edits survive a configuration change instead of
        // reverting to the effect's original values.
        if (savedInstanceState != null )
            setDataFromBundle(savedInstanceState);
        else if (getArguments() != null )
            setDataFromBundle(getArguments());

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater     = getActivity().getLayoutInflater();    // inflater from activity
        View view                   = inflater.inflate(R.layout.basstreble_dialog, null);

        FragmentActivity activity = getActivity();
        // The activity must implement DialogClickListener, or this cast throws.
        callback    = (DialogClickListener)activity;

        // With no current effect the dialog dismisses itself and returns an empty dialog; no views
        // or listeners are set up in that case.
        mEffect = (BassTreble)((EditActivity) activity).getCurEffect();
        if(mEffect == null) {
            dismiss();
            return builder.create();
        }
        mEffect.setParentActivity(activity);

        etBass     = (EditTextExtended)view.findViewById(R.id.etBassTreble_Bass);
        // The filter bounds what may be typed and the key listener admits only digits, both
        // decimal separators and the minus sign.
        etBass.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(BASS_MIN, BASS_MAX)});
        etBass.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etBass.setExtendedTextChangedListener(this);
        sbBass     = (MinMaxSeekBar)view.findViewById(R.id.sbBassTreble_Bass);
        sbBass.setMinimumValue(BASS_MIN);
        sbBass.setMaximumValue(BASS_MAX);
        sbBass.setOnSeekBarChangeListener(this);

        etTreble   = (EditTextExtended)view.findViewById(R.id.etBassTreble_Treble);
        etTreble.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(TREBLE_MIN, TREBLE_MAX)});
        etTreble.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etTreble.setExtendedTextChangedListener(this);
        sbTreble = (MinMaxSeekBar)view.findViewById(R.id.sbBassTreble_Treble);
        sbTreble.setMinimumValue(TREBLE_MIN);
        sbTreble.setMaximumValue(TREBLE_MAX);
        sbTreble.setOnSeekBarChangeListener(this);

        etLevel = (EditTextExtended)view.findViewById(R.id.etBassTreble_Level);
        etLevel.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(LEVEL_MIN, LEVEL_MAX)});
        etLevel.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etLevel.setExtendedTextChangedListener(this);
        sbLevel = (MinMaxSeekBar)view.findViewById(R.id.sbBassTreble_Level);
        sbLevel.setMinimumValue(LEVEL_MIN);
        sbLevel.setMaximumValue(LEVEL_MAX);
        sbLevel.setOnSeekBarChangeListener(this);

        cbNormalize = (CheckBox)view.findViewById(R.id.cbBassTrebleNormalize);
        cbNormalize.setOnCheckedChangeListener(this);

        tvMessage = (TextView)view.findViewById(R.id.tvBassTrebleMessage);

        // This fragment is registered as the click listener for all three buttons.
        builder.setView(view)
               .setTitle(mEffect.GetEffectName())
               .setNeutralButton(R.string.effect_listen, this)
               .setPositiveButton(R.string.button_ok, this)
               .setNegativeButton(R.string.button_cancel, this);


        alertDialog = builder.create();

        // The transfer is posted 10 ms later on the current thread so the dialog's views and
        // buttons that UpdateUI touches exist by then.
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
        // Programmatic setText calls arrive here too and are dropped while the flag is set.
        if(mBlockTextChange)
            return;
        switch (textEdit.getId()) {
            case R.id.etBassTreble_Bass:
                onBassText();
                break;
            case R.id.etBassTreble_Treble:
                onTrebleText();
                break;
            case R.id.etBassTreble_Level:
                onLevelText();
                break;
            default:
                return;
        }
        UpdateUI ();
    }
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPositiveButton () {
        // If any field fails to parse, or the effect's AfterPromptUser returns false, the callback
        // is never notified.
        if (!transferDataFromWindow())
            return;
        mEffect.dB_bass     = mBass;
        mEffect.dB_treble   = mTreble;
        mEffect.dB_level    = mLevel;
        mEffect.mbNormalize = mbNormalize;
        if (!mEffect.AfterPromptUser())
            return;
        callback.onEffectDialogOkClick (mEffect);
    }

// -------------------------------------------------------------------------------------------------------------------
    // ------ SeekBar calbacks -----
    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setDoubleValue calls also raise this callback; the flag filters them out.
        if(mBlockTextChange)
            return;
        onMoveSlider(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
    }

// -------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState (Bundle outState) {
        // The keys must match those read in setDataFromBundle.
        super.onSaveInstanceState(outState);
        // Save the dialog's state here
        outState.putDouble( "mBass",    mBass);
        outState.putDouble( "mTreble",  mTreble);
        outState.putDouble( "mLevel",   mLevel);
        outState.putBoolean("mbNormalize", mbNormalize);

    }
// -------------------------------------------------------------------------------------------------------------------
    @Override
    protected boolean transferDataFromWindow() {
        try {
            // Fields are assigned one by one, so if the treble text fails to parse mBass has
            // already been overwritten while mTreble and mLevel keep their old values.
            mBass       = Effect.TrapDouble(Double.parseDouble(etBass.getText().toString().replace(",", ".")), BASS_MIN,    BASS_MAX);
            mTreble     = Effect.TrapDouble(Double.parseDouble(etTreble.getText().toString().replace(",", ".")), TREBLE_MIN, TREBLE_MAX);
            mLevel      = Effect.TrapDouble(Double.parseDouble(etLevel.getText().toString().replace(",", ".")), LEVEL_MIN, LEVEL_MAX);
            mbNormalize = cbNormalize.isChecked();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected boolean transferDataToWindow() {
        // All seven writes happen under the flag; UpdateUI then runs once after the flag is
        // cleared, reading the freshly written text back.
        mBlockTextChange = true;
        sbBass.setDoubleValue(mBass);
        sbTreble.setDoubleValue(mTreble);
        sbLevel.setDoubleValue(mLevel);
        etBass.setText(String.format("%.1f", mBass));
        etTreble.setText(String.format("%.1f", mTreble));
        etLevel.setText(String.format("%.1f", mLevel));
        cbNormalize.setChecked(mbNormalize);
        mBlockTextChange = false;
        UpdateUI ();
        return true;
    }
}
