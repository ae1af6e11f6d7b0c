/*
 * Edits the six phaser parameters in a dialog where each value has a text field and a slider kept
 * in step. newInstance packs the effect's current values into the fragment arguments, and
 * onCreateDialog restores them (saved state first), wires the widgets and fills them through
 * transferDataToWindow. Each text or slider handler updates its field and mirrors it to the
 * partner widget while mBlockTextChange suppresses the echoed callback. Preview and OK read the
 * text fields back and copy the values into the Phaser, converting start phase from degrees to
 * radians, then preview it or pass it to the activity.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleMinMax;
import com.ixvovio.ui.InputFilterIntMinMax;
import com.ixvovio.ui.InputFilterIntSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class PhaserDialog extends EffectDialog
	implements EditTextExtended.TextWatcherExtendedListener,
		SeekBar.OnSeekBarChangeListener{

	private EditTextExtended etFreq;
	private MinMaxSeekBar sbFreq;
	private EditTextExtended etPhase;
	private MinMaxSeekBar sbPhase;
	private EditTextExtended etDepth;
	private MinMaxSeekBar sbDepth;
	private EditTextExtended etDrywet;
	private MinMaxSeekBar sbDrywet;
	private EditTextExtended etFeedback;
	private MinMaxSeekBar sbFeedback;
	private EditTextExtended etStage;
	private MinMaxSeekBar sbStage;
	/**
	 * These limits are shared by the input filters, the slider ranges and the clamping on parse.
	 * STAGES_MAX matches the 24 state slots each Phaser channel allocates.
	 */
	final double FREQ_MIN = 0.1;
	final double FREQ_MAX = 4.0;
	final int PHASE_MIN = 0;
	final int PHASE_MAX = 359;
	final int DEPTH_MIN = 0;
	final int DEPTH_MAX = 100;
	final int STAGES_MIN = 2;
	final int STAGES_MAX = 24;
	final int DRYWET_MIN = 0;
	final int DRYWET_MAX = 255;
	final int FB_MIN = -100;
	final int FB_MAX = 100;
	
	// User data
	float mFreq;
	/**
	 * Start phase is held in degrees here and in radians in the Phaser.
	 */
	float mStartPhase;
	float mFeedback;
	int mDepth;
	int mStages;
	int mDrywet;

	private Phaser mEffect;
	AlertDialog alertDialog;
	
	/**
	 * Set while code writes to a slider or text field, so the listener callbacks those writes
	 * trigger are not fed back into the partner widget.
	 */
	boolean mBlockTextChange = false;

	private DialogClickListener callback;

	/**
	 * Reads the effect's fields directly and stores them under the keys that setDataFromBundle and
	 * onSaveInstanceState also use. Startphase goes from radians to degrees, so π/2 becomes 90.
	 */
	public static PhaserDialog newInstance(Phaser effect) {
		float mFreq = effect.freq;
		float mStartPhase = (float) (effect.startphase * 180.f / Math.PI);
		float mFeedback =  effect.fb;
		int mDepth =  effect.depth;
		int mStages =  effect.stages;
		int mDrywet =  effect.drywet;
		
        PhaserDialog frag = new PhaserDialog();
        Bundle args = new Bundle();
        args.putFloat("mFreq", mFreq);
        args.putFloat("mStartPhase", mStartPhase);
        args.putFloat("mFeedback", mFeedback);
        args.putInt("mDepth", mDepth);
        args.putInt("mStages", mStages);
        args.putInt("mDrywet", mDrywet);
        frag.setArguments(args);
        return frag;
    }
	

	/**
	 * Takes the slider value as the depth and rewrites the text field, with the flag set so that
	 * text change is ignored.
	 */
	private void onDepthSeekBar() {
		mBlockTextChange = true;
		mDepth = (int) sbDepth.getDoubleValue();
		etDepth.setText(String.format("%d", mDepth));
		mBlockTextChange = false;
	}

	/**
	 * Parses and clamps the text to 0..100, then moves the slider. Partial input such as an empty
	 * field throws NumberFormatException, which is swallowed, so the previous value and slider
	 * position stay.
	 */
	private void onDepthText() {
		mBlockTextChange = true;
		try {
			mDepth = Effect.TrapInt(Integer.parseInt(etDepth.getText().toString()), DEPTH_MIN, DEPTH_MAX);
			sbDepth.setDoubleValue((double) mDepth);
		} catch (NumberFormatException nfe) {}
		mBlockTextChange = false;
	}

	private void onDryWetSeekBar() {
		mBlockTextChange = true;
		mDrywet = (int) sbDrywet.getDoubleValue();
		etDrywet.setText(String.format("%d", mDrywet));
		mBlockTextChange = false;
	}

	private void onDryWetText() {
		mBlockTextChange = true;
		try {
			mDrywet = Effect.TrapInt(Integer.parseInt(etDrywet.getText().toString()), DRYWET_MIN, DRYWET_MAX);
			sbDrywet.setDoubleValue((double) mDrywet);
		} catch (NumberFormatException nfe) {}
		mBlockTextChange = false;
	}

	private void onFeedbackSeekBar() {
		mBlockTextChange = true;
		mFeedback = (float) sbFeedback.getDoubleValue();
		// Feedback is shown truncated to an int, so a fractional slider value such as 37.8
		// displays as 37.
		etFeedback.setText(String.format("%d", (int)mFeedback));
		mBlockTextChange = false;
	}

	private void onFeedbackText() {
		mBlockTextChange = true;
		try {
			mFeedback = Effect.TrapFloat(Float.parseFloat(etFeedback.getText().toString()), FB_MIN, FB_MAX);
			sbFeedback.setDoubleValue((double) mFeedback);
		} catch (NumberFormatException nfe) {}
		mBlockTextChange = false;
	}

	private void onFreqSeekBar() {
		mBlockTextChange = true;
		mFreq = (float) sbFreq.getDoubleValue();
		// Formats to one decimal in the default locale, which may produce a comma. That is why
		// onFreqText and transferDataFromWindow turn commas into dots before parsing.
		etFreq.setText(String.format("%.1f", mFreq));
		mBlockTextChange = false;
	}

	private void onFreqText() {
		mBlockTextChange = true;
		try {
			// The comma-to-dot replacement lets "0,5" parse as 0.5 before it is clamped to
			// FREQ_MIN..FREQ_MAX.
			mFreq = (float) Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);
			sbFreq.setDoubleValue((double) mFreq);
		} catch (NumberFormatException nfe) {}
		mBlockTextChange = false;
	}

	/**
	 * Dispatches on the slider's view id; an id not listed does nothing.
	 */
	private void onMoveSlider(SeekBar seekBar) {
		switch(seekBar.getId()) {
    	case R.id.sbPhaserDepth:
    		onDepthSeekBar();
    		break;
    	case R.id.sbPhaserDryWet:
    		onDryWetSeekBar();
    		break;
    	case R.id.sbPhaserFeedback:
    		onFeedbackSeekBar();
    		break;
    	case R.id.sbPhaserFreq:
    		onFreqSeekBar();
    		break;
    	case R.id.sbPhaserStage:
    		onStageSeekBar();
    		break;
    	case R.id.sbPhaserStartPhase:
    		onPhaseSeekBar();
    		break;
    	default:
    		break;
		}
	}

	private void onPhaseSeekBar() {
		mBlockTextChange = true;
		mStartPhase = (float) sbPhase.getDoubleValue();
		// Whole degrees only: 45.7 displays as 45.
		etPhase.setText(String.format("%d", (int)mStartPhase));
		mBlockTextChange = false;
	}

	private void onPhaseText() {
		mBlockTextChange = true;
		try {
			mStartPhase = Effect.TrapFloat(Float.parseFloat(etPhase.getText().toString()), PHASE_MIN, PHASE_MAX);
			sbPhase.setDoubleValue((double) mStartPhase);
		} catch (NumberFormatException nfe) {}
		mBlockTextChange = false;
	}

	private void onStageSeekBar() {
		mBlockTextChange = true;
		mStages = (int) sbStage.getDoubleValue();
		etStage.setText(String.format("%d", mStages));
		mBlockTextChange = false;
	}

	private void onStageText() {
		mBlockTextChange = true;
		try {
			mStages = Effect.TrapInt(Integer.parseInt(etStage.getText().toString()), STAGES_MIN, STAGES_MAX);
			sbStage.setDoubleValue((double) mStages);
		} catch (NumberFormatException nfe) {}
		mBlockTextChange = false;
	}
	/**
	 * Expects the six keys written by newInstance or onSaveInstanceState; a Bundle without them
	 * yields 0 for each value.
	 */
	private void setDataFromBundle(Bundle savedInstanceState) {
		mFreq = savedInstanceState.getFloat("mFreq");
		mStartPhase = savedInstanceState.getFloat("mStartPhase");
		mFeedback = savedInstanceState.getFloat("mFeedback");
		mDepth = savedInstanceState.getInt("mDepth");
		mStages = savedInstanceState.getInt("mStages");
		mDrywet = savedInstanceState.getInt("mDrywet");
	}
	@Override
	protected void OnPreview() {
    	// The parse result is not checked. Fields parsed before a failing one are updated, the
    	// rest keep their last values, and all of them are then previewed.
    	transferDataFromWindow();
    	mEffect.freq = mFreq;
    	mEffect.startphase = (float) (mStartPhase * Math.PI / 180.f);
    	mEffect.fb = mFeedback;
    	mEffect.depth = mDepth;
    	mEffect.stages = mStages;
    	mEffect.drywet = mDrywet;
    	Preview(mEffect);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state takes precedence over the arguments, so edits survive the fragment being
		// recreated.
		if (savedInstanceState != null)
			setDataFromBundle(savedInstanceState);
		else if (this.getArguments() != null)
			setDataFromBundle(this.getArguments());
			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.phaser_dialog, null);
		
		FragmentActivity curActivity = getActivity();
		// The host activity must implement DialogClickListener and be an EditActivity, or these
		// casts throw ClassCastException.
		callback = (DialogClickListener) curActivity;
		
		mEffect = (Phaser)((EditActivity)curActivity).getCurEffect();
		// With no current effect the dialog dismisses itself but still returns an empty dialog,
		// because onCreateDialog must return one.
		if (mEffect == null) {
			this.dismiss();
			return builder.create();
		}
		mEffect.setParentActivity(curActivity);
		
		etFreq = (EditTextExtended) view.findViewById(R.id.etPhaserFreq);
		etFreq.setFilters(new InputFilter[]{new InputFilterDoubleMinMax(FREQ_MIN, FREQ_MAX)});
		// Both comma and dot are accepted so either decimal separator can be typed.
		etFreq.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
		etFreq.setExtendedTextChangedListener(this);
		sbFreq = (MinMaxSeekBar) view.findViewById(R.id.sbPhaserFreq);
		sbFreq.setMinimumValue(FREQ_MIN);
		sbFreq.setMaximumValue(FREQ_MAX);
		sbFreq.setOnSeekBarChangeListener(this);

		etPhase = (EditTextExtended) view.findViewById(R.id.etPhaserStartPhase);
		etPhase.setFilters(new InputFilter[]{new InputFilterIntMinMax(PHASE_MIN, PHASE_MAX)});
		etPhase.setExtendedTextChangedListener(this);
		sbPhase = (MinMaxSeekBar) view.findViewById(R.id.sbPhaserStartPhase);
		sbPhase.setMinimumValue(PHASE_MIN);
		sbPhase.setMaximumValue(PHASE_MAX);
		sbPhase.setOnSeekBarChangeListener(this);

		etDepth = (EditTextExtended) view.findViewById(R.id.etPhaserDepth);
		etDepth.setFilters(new InputFilter[]{new InputFilterIntMinMax(DEPTH_MIN, DEPTH_MAX)});
		etDepth.setExtendedTextChangedListener(this);
		sbDepth = (MinMaxSeekBar) view.findViewById(R.id.sbPhaserDepth);
		sbDepth.setMinimumValue(DEPTH_MIN);
		sbDepth.setMaximumValue(DEPTH_MAX);
		sbDepth.setOnSeekBarChangeListener(this);

		etDrywet = (EditTextExtended) view.findViewById(R.id.etPhaserDryWet);
		etDrywet.setFilters(new InputFilter[]{new InputFilterIntMinMax(DRYWET_MIN, DRYWET_MAX)});
		etDrywet.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		etDrywet.setExtendedTextChangedListener(this);
		sbDrywet = (MinMaxSeekBar) view.findViewById(R.id.sbPhaserDryWet);
		sbDrywet.setMinimumValue(DRYWET_MIN);
		sbDrywet.setMaximumValue(DRYWET_MAX);
		sbDrywet.setOnSeekBarChangeListener(this);

		etFeedback = (EditTextExtended) view.findViewById(R.id.etPhaserFeedback);
		// Uses the signed filter because feedback runs from -100 to 100.
		etFeedback.setFilters(new InputFilter[]{new InputFilterIntSignedMinMax(FB_MIN, FB_MAX)});
		etFeedback.setExtendedTextChangedListener(this);
		sbFeedback = (MinMaxSeekBar) view.findViewById(R.id.sbPhaserFeedback);
		sbFeedback.setMinimumValue(FB_MIN);
		sbFeedback.setMaximumValue(FB_MAX);
		sbFeedback.setOnSeekBarChangeListener(this);

		etStage = (EditTextExtended) view.findViewById(R.id.etPhaserStage);
		etStage.setFilters(new InputFilter[]{new InputFilterIntMinMax(STAGES_MIN, STAGES_MAX)});
		etStage.setExtendedTextChangedListener(this);
		sbStage = (MinMaxSeekBar) view.findViewById(R.id.sbPhaserStage);
		sbStage.setMinimumValue(STAGES_MIN);
		sbStage.setMaximumValue(STAGES_MAX);
		sbStage.setOnSeekBarChangeListener(this);
		
		// Set the layout for the dialog
		builder.setView(view).setTitle(mEffect.GetEffectName())
		// Add action button
		.setNeutralButton(R.string.effect_listen, this)
		.setPositiveButton(R.string.button_ok, this)
		.setNegativeButton(R.string.button_cancel, this);
		
		// The dialog is built before any values are pushed into the widgets. All three buttons
		// report to this fragment as their click listener.
		alertDialog = builder.create(); 

		transferDataToWindow(); 
		
		// Touching outside the dialog does not cancel it, so a stray tap cannot discard the edits.
		alertDialog.setCanceledOnTouchOutside(false);
		
		return alertDialog;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	    // Skips slider moves made by the text handlers or by transferDataToWindow, so the text the
	    // user is typing is not rewritten under them.
	    if (!mBlockTextChange)
	    	onMoveSlider(seekBar);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onExtendTextChanged(View view, Editable s) {
		// Ignores text set by code. Only user edits are parsed and mirrored to the slider.
		if (mBlockTextChange)
			return;
		
	    switch(((EditTextExtended)view).getId()) {
	    	case R.id.etPhaserDepth:
	    		onDepthText();
	    		break;
	    	case R.id.etPhaserDryWet:
	    		onDryWetText();
	    		break;
	    	case R.id.etPhaserFeedback:
	    		onFeedbackText();
	    		break;
	    	case R.id.etPhaserFreq:
	    		onFreqText();
	    		break;
	    	case R.id.etPhaserStage:
	    		onStageText();
	    		break;
	    	case R.id.etPhaserStartPhase:
	    		onPhaseText();
	    		break;
	    	default:
	    		break;
	    }
	}

	@Override
	protected void onPositiveButton() {
    	// A non-numeric field stops OK here: the effect keeps its old values and the callback is
    	// not called.
    	if (!transferDataFromWindow())
    		return;
    	mEffect.freq = mFreq;
    	mEffect.startphase = (float) (mStartPhase * Math.PI / 180.);
    	mEffect.fb = mFeedback;
    	mEffect.depth = mDepth;
    	mEffect.stages = mStages;
    	mEffect.drywet = mDrywet;
		// The activity receives the effect only after all six fields are copied into it.
		callback.onEffectDialogOkClick(mEffect);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the current values under the argument keys so onCreateDialog can restore them.
		super.onSaveInstanceState(outState);
        outState.putFloat("mFreq", mFreq);
        outState.putFloat("mStartPhase", mStartPhase);
        outState.putFloat("mFeedback", mFeedback);
        outState.putInt("mDepth", mDepth);
        outState.putInt("mStages", mStages);
        outState.putInt("mDrywet", mDrywet);
	}

	@Override
	protected boolean transferDataFromWindow() {
		try {
			// Fields are parsed in this order, and the first failure skips the rest, so earlier
			// fields are already updated when false is returned.
			mFreq = (float) Effect.TrapDouble(Float.parseFloat(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);
			mStartPhase = Effect.TrapFloat(Float.parseFloat(etPhase.getText().toString()), PHASE_MIN, PHASE_MAX);
			mDepth = Effect.TrapInt(Integer.parseInt(etDepth.getText().toString()), DEPTH_MIN, DEPTH_MAX);
			mFeedback = Effect.TrapFloat(Float.parseFloat(etFeedback.getText().toString()), FB_MIN, FB_MAX);
			mDrywet = Effect.TrapInt(Integer.parseInt(etDrywet.getText().toString()), DRYWET_MIN, DRYWET_MAX);
			mStages = Effect.TrapInt(Integer.parseInt(etStage.getText().toString()), STAGES_MIN, STAGES_MAX);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected boolean transferDataToWindow() {
		// Blocks the listener echo while both widgets of each pair are set, sliders first and then
		// texts.
		mBlockTextChange = true;

		sbFreq.setDoubleValue((double)mFreq);
		sbDepth.setDoubleValue((double)mDepth);
    	sbPhase.setDoubleValue((double) mStartPhase);
    	sbFeedback.setDoubleValue((double) mFeedback);
    	sbDrywet.setDoubleValue((double) mDrywet);
    	sbStage.setDoubleValue((double) mStages);

	    etFreq.setText(String.format("%.1f", mFreq));		
	    etDepth.setText(String.format("%d", mDepth));				
	    // Start phase is truncated for display, so 89.9 degrees shows as 89.
	    etPhase.setText(String.format("%d", (int) mStartPhase));		
	    etFeedback.setText(String.format("%d", (int)mFeedback));		
	    etDrywet.setText(String.format("%d", mDrywet));		
	    etStage.setText(String.format("%d", mStages));		

	    mBlockTextChange = false;
		return true;
	}
}
