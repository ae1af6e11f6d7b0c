/*
 * Edits the click-removal threshold and the maximum click width, each through an integer edit box
 * paired with a slider. newInstance copies both values from the effect into the arguments.
 * onCreateDialog restores them from saved state or the arguments, builds the widgets and shows the
 * values through transferDataToWindow. The text and slider handlers update each pair with
 * mBlockTextChange set, so a programmatic change does not bounce back. Preview and OK parse both
 * boxes into the effect, and OK also saves them through AfterPromptUser before reporting to the
 * activity.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterIntMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class ClickRemoveDialog extends EffectDialog implements  EditTextExtended.TextWatcherExtendedListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * The threshold is in tenths, so 900 allows up to 90 times the average power. The width is in
	 * samples; widths from 0 to 3 make ClickRemove change nothing, because its pass count becomes
	 * 0.
	 */
	final int THRESHOLD_MIN = 0;
	final int THRESHOLD_MAX = 900;
	final int WIDTH_MIN = 0;
	final int WIDTH_MAX = 40;


	public ClickRemoveDialog() {
		super();
	}

	public static ClickRemoveDialog newInstance(ClickRemove effect) {

		int mThreshold = effect.mThresholdLevel;
		int mWidth = effect.mClickWidth;

		ClickRemoveDialog f = new ClickRemoveDialog();

		Bundle args = new Bundle();
		args.putInt("mThreshold", mThreshold);
		args.putInt("mWidth", mWidth);
		f.setArguments(args);

		return f;
	}


	boolean mBlockTextChange = false;	//sometimes we manually change the text and need to prevent spin offs
	int mThreshold;
	int mWidth;

	private DialogClickListener callback;

	private ClickRemove mEffect;

	private EditTextExtended etThreshold;
	private MinMaxSeekBar sbThreshold;
	/**
	 * This edit box and the slider below edit the click width, which is held in mWidth.
	 */
	private EditTextExtended etMaxSpike;
	private MinMaxSeekBar sbMaxSpike;

	private void onMoveSlider(SeekBar seekBar) {
		switch (seekBar.getId()) {
			case R.id.sbClickRemoval_Threshold:
				onThresholdSeekBar();
				break;
			case R.id.sbClickRemoval_Width:
				onWidthSeekBar();
				break;
		}
	}


	private void onThresholdSeekBar() {
		mBlockTextChange = true;
		// The slider's double value is truncated toward zero to an int.
		mThreshold = (int) sbThreshold.getDoubleValue();
		etThreshold.setText(String.format("%d", mThreshold));
		mBlockTextChange = false;
	}


	private void onThresholdText() {
		mBlockTextChange = true;
		try {
			// Integer.parseInt rejects empty text, a lone minus sign or decimals. When that
			// happens, the catch keeps the previous value and slider position.
			mThreshold = ClickRemove.TrapInt(Integer.parseInt(etThreshold.getText().toString()), THRESHOLD_MIN, THRESHOLD_MAX);
			sbThreshold.setDoubleValue(mThreshold);
		} catch (NumberFormatException nfe) {
			mBlockTextChange = false;
			return;
		}
		mBlockTextChange = false;
	}





	private void onWidthSeekBar() {
		mBlockTextChange = true;
		mWidth = (int) sbMaxSpike.getDoubleValue();
		etMaxSpike.setText(String.format("%d", mWidth));
		mBlockTextChange = false;
	}


	private void onWidthText() {
		mBlockTextChange = true;
		try {
			mWidth = ClickRemove.TrapInt(Integer.parseInt(etMaxSpike.getText().toString()), WIDTH_MIN, WIDTH_MAX);
			sbMaxSpike.setDoubleValue(mWidth);
		} catch (NumberFormatException nfe) {
			mBlockTextChange = false;
			return;
		}
		mBlockTextChange = false;
	}				




	private void setDataFromBundle(Bundle data) {
		mThreshold = data.getInt("mThreshold");
		mWidth = data.getInt("mWidth");
	}



	@Override
	protected void OnPreview(){
		// The parse result is ignored, so a box that fails to parse keeps the last good value for
		// the preview.
		transferDataFromWindow();
		mEffect.mThresholdLevel =  mThreshold;
		mEffect.mClickWidth = mWidth;
		Preview(mEffect);
	}




	AlertDialog alertDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state is read first, so values the user changed survive recreation of the dialog.
		if (savedInstanceState != null)
			setDataFromBundle(savedInstanceState);
		else if (getArguments() != null)
			setDataFromBundle(getArguments());

		// Use the Builder class to create the dialog window
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View rootView = inflater.inflate(R.layout.clickremove_dialog, null);


		FragmentActivity parent = getActivity();
		callback   = (DialogClickListener)parent;
		mEffect  = (ClickRemove) ((EditActivity) parent).getCurEffect();
        // With no current effect, the fragment dismisses itself and returns an empty dialog.
        if (mEffect==null){
            dismiss();
            return builder.create();
        }        
        mEffect.setParentActivity(parent);

		etThreshold = (EditTextExtended) rootView.findViewById(R.id.etClickRemoval_Threshold);
		// The filter is built from the same bounds as the slider and the parse step.
		etThreshold.setFilters( new InputFilter[]{ new InputFilterIntMinMax(THRESHOLD_MIN, THRESHOLD_MAX)  } );
		etThreshold.setExtendedTextChangedListener(this);
		sbThreshold = (MinMaxSeekBar) rootView.findViewById(R.id.sbClickRemoval_Threshold);
		sbThreshold.setMinimumValue(THRESHOLD_MIN);
		sbThreshold.setMaximumValue(THRESHOLD_MAX);
		sbThreshold.setOnSeekBarChangeListener(this);

		etMaxSpike = (EditTextExtended) rootView.findViewById(R.id.etClickRemoval_Width);
		etMaxSpike.setFilters( new InputFilter[]{ new InputFilterIntMinMax(WIDTH_MIN, WIDTH_MAX) } );
		etMaxSpike.setExtendedTextChangedListener(this);
		sbMaxSpike = (MinMaxSeekBar) rootView.findViewById(R.id.sbClickRemoval_Width);
		sbMaxSpike.setMinimumValue(WIDTH_MIN);
		sbMaxSpike.setMaximumValue(WIDTH_MAX);
		sbMaxSpike.setOnSeekBarChangeListener(this);

		builder.setView(rootView)
				.setTitle(mEffect.GetEffectName())
				.setNeutralButton(R.string.effect_listen, this)
				.setPositiveButton(R.string.button_ok, this)
				.setNegativeButton(R.string.button_cancel, this);


		alertDialog = builder.create();

		//end visual elements////////////////////////////////////////////
		transferDataToWindow();
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	@Override
	public void onExtendTextChanged(View editText, Editable s) {
		if (mBlockTextChange) return;
		final EditTextExtended etView = (EditTextExtended) editText;
		switch (etView.getId()) {
			case R.id.etClickRemoval_Threshold:
				onThresholdText();
				break;	
			case R.id.etClickRemoval_Width:
				onWidthText();
				break;
		}
	}


	@Override
	protected void onPositiveButton(){
		// If either box fails to parse, nothing is applied and the activity is not called.
		if (!transferDataFromWindow())
			return;
		mEffect.mThresholdLevel =  mThreshold;
		mEffect.mClickWidth = mWidth;
		// AfterPromptUser writes both values to shared preferences and returns true, so the
		// callback follows.
		if (mEffect.AfterPromptUser())
			callback.onEffectDialogOkClick(mEffect);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!mBlockTextChange) 
			onMoveSlider(seekBar);
	}


	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are saved so onCreateDialog can rebuild the widgets after recreation.
		outState.putInt("mThreshold", mThreshold);
		outState.putInt("mWidth", mWidth);
	}

	@Override
	protected boolean transferDataFromWindow(){
		try{
			    // The threshold is assigned before the width is parsed. If only the width fails,
			    // mThreshold already holds the new value when false is returned.
			    mThreshold = ClickRemove.TrapInt(Integer.parseInt(etThreshold.getText().toString()), THRESHOLD_MIN, THRESHOLD_MAX);
			    mWidth = ClickRemove.TrapInt(Integer.parseInt(etMaxSpike.getText().toString()), WIDTH_MIN, WIDTH_MAX);
	    } catch (NumberFormatException nfe) {
	    	ThrowableExtension.printStackTrace(nfe);
	        return false; 
	    }
		return true;

	}
	
	@Override
	protected boolean transferDataToWindow(){
		// All four widgets are set with the block flag on, so no setter calls another widget's
		// handler.
		mBlockTextChange = true;
		sbThreshold.setDoubleValue(mThreshold);
		sbMaxSpike.setDoubleValue(mWidth);
		etThreshold.setText(String.format("%d", mThreshold));
		etMaxSpike.setText(String.format("%d", mWidth));
		mBlockTextChange = false;
		return true;
	}
	




}
