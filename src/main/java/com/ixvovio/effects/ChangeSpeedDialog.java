/*
 * Lets the user set a speed change, in percent, for the current change-speed effect, using an edit
 * box and a slider that stay in step. The value comes from the effect into the argument bundle in
 * newInstance. onCreateDialog reads it back, or reads saved state after recreation, and
 * transferDataToWindow shows it. The user can then change it with either control. The
 * mBlockTextChange flag stops one control's programmatic update from running the other control's
 * handler. Preview and OK parse the box and copy the value back into the effect before handing it
 * on.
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
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class ChangeSpeedDialog extends EffectDialog  implements  EditTextExtended.TextWatcherExtendedListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * These bounds are used by the input filter, the slider and the parse step. The lower bound of
	 * -99 keeps 100 + percent in onPositiveButton at 1 or more, so the length factor there never
	 * divides by zero.
	 */
	final int SPEED_MIN = -99;
	final int SPEED_MAX = 400;
	
    String [] vinylrpm_array;


	public ChangeSpeedDialog() {
		super();
	}

	public static ChangeSpeedDialog newInstance(EffectChangeSpeed effect) {
    	
    	double mPercentChange = effect.m_PercentChange;
		
		ChangeSpeedDialog f = new ChangeSpeedDialog();

		Bundle args = new Bundle();
        args.putDouble("mPercentChange", mPercentChange);
        f.setArguments(args);
		
		return f;
	}

	
	boolean mBlockTextChange = false;	//sometimes we manually change the text and need to prevent spin offs
	double mPercentChange;
	
	private DialogClickListener callback;
	
	private EffectChangeSpeed 	mEffect;
	
	private EditTextExtended  	etSpeed;
	
	private MinMaxSeekBar		sbSpeed;

	private void onMoveSlider(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sbChangeSpeed_Speed: 
            	onSpeedSeekBar();
                break;
        }
	}

	
	private void onSpeedSeekBar(){
		// Setting the text below fires the text listener. That listener returns early while this
		// flag is true, so the slider value is not parsed back and applied to the slider again.
		mBlockTextChange = true;
		mPercentChange = sbSpeed.getDoubleValue();
		// The value is formatted to three decimals in the default locale, which may use a comma as
		// the decimal separator. The parse paths replace commas for that reason.
		etSpeed.setText(String.format("%.3f", mPercentChange));
		mBlockTextChange = false;
	}


	private void onSpeedText() {
    	// With the flag set, the onProgressChanged fired by setDoubleValue does not overwrite the
    	// text being typed with the slider's value.
    	mBlockTextChange = true;
		try{
			String pval = etSpeed.getText().toString();
			pval = pval.replace(",", ".");
			mPercentChange = Effect.TrapDouble(Double.parseDouble(pval), SPEED_MIN, SPEED_MAX);
			sbSpeed.setDoubleValue(mPercentChange);
		} catch (NumberFormatException nfe) {
			mBlockTextChange = false;
			return;
		}
		mBlockTextChange = false;
	}
	
	

	private void setDataFromBundle(Bundle data) {
		mPercentChange = data.getDouble("mPercentChange");
	}
	

	@Override
	protected void OnPreview(){
		// The parse result is not checked, so unparsable text previews with the last good
		// mPercentChange.
		transferDataFromWindow();
		mEffect.m_PercentChange = mPercentChange;
		Preview(mEffect);
	}


	AlertDialog alertDialog;
	


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		// Saved state is read before the arguments, so a recreated dialog shows the value the user
		// had reached, not the effect's starting value.
		if (savedInstanceState != null)
			setDataFromBundle(savedInstanceState);
		else if (getArguments() != null)
			setDataFromBundle(getArguments());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View rootView = inflater.inflate(R.layout.change_speed_dialog, null);

		FragmentActivity parent = getActivity();
		callback    = (DialogClickListener)parent;
		mEffect  = (EffectChangeSpeed) ((EditActivity)parent).getCurEffect();
		// With no current effect there is nothing to edit. The fragment dismisses itself and still
		// returns a dialog, as onCreateDialog must.
		if (mEffect==null){
	        dismiss();
	        return builder.create();
		}
		mEffect.setParentActivity(parent);

		etSpeed = (EditTextExtended) rootView.findViewById(R.id.etChangeSpeed_Speed);
		etSpeed.setFilters(new InputFilter[]{ new InputFilterDoubleSignedMinMax(SPEED_MIN, SPEED_MAX) });
		// The comma is accepted so that users can type it as a decimal separator; the parse steps
		// turn it into a point.
		etSpeed.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
		etSpeed.setExtendedTextChangedListener(this);
		sbSpeed = (MinMaxSeekBar) rootView.findViewById(R.id.sbChangeSpeed_Speed);
		sbSpeed.setMinimumValue(SPEED_MIN);
		sbSpeed.setMaximumValue(SPEED_MAX);
		sbSpeed.setOnSeekBarChangeListener(this);

		builder.setView(rootView)
		.setTitle(mEffect.GetEffectName())
		.setNeutralButton(R.string.effect_listen, this)
		.setPositiveButton(R.string.button_ok, this)
		.setNegativeButton(R.string.button_cancel, this);

    	alertDialog = builder.create();
    	//End visual elements////////////////////////
    	
    	transferDataToWindow();

		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}
	
	
	@Override
	public void onExtendTextChanged(View editText, Editable s) {
        if (mBlockTextChange) return;
		final EditTextExtended etView = (EditTextExtended) editText;
		switch (etView.getId()) {
			case R.id.etChangeSpeed_Speed: 
				onSpeedText();
				break;
		}
	}


	@Override
	protected void onPositiveButton(){
		if (!transferDataFromWindow())
			return;
		mEffect.m_PercentChange = mPercentChange;
		// Turns the percent change into a length factor. For example, +100% gives 100/200 = 0.5
		// (half as long), and -50% gives 100/50 = 2 (twice as long).
		double percent = (100/(100 + mPercentChange));
		int newlen = (int) ((mEffect.mEndFrame-mEffect.mStartFrame)* percent);
		int minsize = mEffect.getSoundFile().getMinAudioBufferSize();
		
		// If the new selection length would fall below the sound file's minimum audio buffer size,
		// a toast is shown and the callback is not called.
		if (newlen < minsize) {
			String setsizeis = getString(R.string.too_small_error);
			Toast.makeText(getContext(), setsizeis, Toast.LENGTH_SHORT).show();
		} else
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
        // Only the percent is saved; onCreateDialog rebuilds the widgets from it.
        outState.putDouble("mPercentChange", mPercentChange);
	}

	@Override
	protected boolean transferDataFromWindow(){
		try{
			String pval = etSpeed.getText().toString();
			pval = pval.replace(",", ".");
			mPercentChange = Effect.TrapDouble(Double.parseDouble(pval), SPEED_MIN, SPEED_MAX);
	    } catch (NumberFormatException nfe) {
	    	ThrowableExtension.printStackTrace(nfe);
	        return false; 
	    }
		return true;

	}
	
	@Override
	protected boolean transferDataToWindow(){
		// Both widgets are set with the block flag on, so neither setter triggers the other
		// control's handler.
		mBlockTextChange = true;
		sbSpeed.setDoubleValue(mPercentChange);
		etSpeed.setText(String.format("%.3f", mPercentChange));
		mBlockTextChange = false;
		return true;
	}
	

}
