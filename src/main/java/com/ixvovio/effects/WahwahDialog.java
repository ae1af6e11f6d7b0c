/*
 * Dialog for editing a wah-wah effect's five parameters: frequency, frequency offset, start phase,
 * depth and resonance. Each parameter has a text field and a slider kept in step, and the dialog
 * holds the values in user units (percent, degrees). newInstance converts the effect's fractions
 * and radians into these units, and OnPreview and onPositiveButton convert them back before
 * writing to the effect. The mBlockTextChange flag is raised while code writes one control from
 * the other, so the slider listener ignores those writes instead of echoing them back. The values
 * survive recreation through the Bundle keys that newInstance and onSaveInstanceState share.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleMinMax;
import com.ixvovio.ui.InputFilterIntMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class WahwahDialog extends EffectDialog implements EditTextExtended.TextWatcherExtendedListener, SeekBar.OnSeekBarChangeListener
{
	//callback для передачи обновлённых данных эффекта при возврате в главное окно
	private DialogClickListener callback;
	AlertDialog alertDialog;
	// Effect
	private Wahwah mEffect;
	// Число ад 0.1 да 4
	float mFreq;
	// Число ад 0 да 100
	float mFreqOff;
	// Фаза ад 0 да 360, захоўваецца ў градусах
	float mStartPhase;
	// Рэзанансны фактар ад 0 да 10
	float mResonance;
	// Глыбіня ад 0 да 100
	float mDepth;

	/**
	 * Each limit is used three times: for the text field's input filter, the slider's range, and
	 * the clamp applied after parsing.
	 */
	final double FREQ_MIN = 0.1;
	final double FREQ_MAX = 4;
	final int FREQOFF_MIN = 0;
	final int FREQOFF_MAX = 100;
	final int PHASE_MIN = 0;
	final int PHASE_MAX = 360;
	final int DEPTH_MIN = 0;
	final int DEPTH_MAX = 100;
	final float RES_MIN = 0.1f; // the filter divides by the resonance
	final int RES_MAX = 10;
	/**
	 * While true, onProgressChanged ignores slider moves, because they come from code syncing a
	 * slider to its text or to saved values.
	 */
	boolean mBlockTextChange = false;

	private EditTextExtended etFreq;
	private MinMaxSeekBar    sbFreq;
	private EditTextExtended etFreqOff;
	private MinMaxSeekBar    sbFreqOff;
	private EditTextExtended etPhase;
	private MinMaxSeekBar    sbPhase;
	private EditTextExtended etDepth;
	private MinMaxSeekBar    sbDepth;
	private EditTextExtended etResonance;
	private MinMaxSeekBar    sbResonance;

	/**
	 * Converts effect units to dialog units, for example freqofs 0.5 becomes 50 and startphase PI
	 * becomes 180 degrees. The keys must match those read by setDataFromBundle.
	 */
	public static WahwahDialog newInstance(Wahwah effect)
	{
		float freq = effect.freq;
		float freqOff = effect.freqofs * 100.f;
		
		//перевод в градусы
		float startPhase = (float)(effect.startphase * 180. / Math.PI);

		float res = effect.res;
		float depth = effect.depth * 100.f;

		WahwahDialog frag = new WahwahDialog();
		Bundle args = new Bundle();
		args.putFloat("mFreq", freq);
		args.putFloat("mFreqOff", freqOff);
		args.putFloat("mStartPhase", startPhase);
		args.putFloat("mResonance", res);
		args.putFloat("mDepth", depth);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * The int cast truncates rather than rounds, so a slider value of 42.7 shows as "42" while
	 * mDepth keeps 42.7.
	 */
	private void onDepthSeekBar()
	{
		mBlockTextChange = true;
		mDepth = (float)sbDepth.getDoubleValue();
		etDepth.setText(String.format("%d", (int)(mDepth)));
		mBlockTextChange = false;
	}

	/**
	 * Text that does not parse, such as an empty field, is skipped, so mDepth and the slider keep
	 * their last values. Parsed values are clamped to 0..100 before the slider follows.
	 */
	private void onDepthText()
	{
		mBlockTextChange = true;
		try
		{
			mDepth = mEffect.TrapFloat(Float.parseFloat(etDepth.getText().toString()), DEPTH_MIN, DEPTH_MAX);
			sbDepth.setDoubleValue(mDepth);
		}
		catch (NumberFormatException e)
		{
		}
		
		mBlockTextChange = false;
	}
	
	private void onFreqOffSeekBar()
	{
		mBlockTextChange = true;
		mFreqOff = (float)sbFreqOff.getDoubleValue();
		etFreqOff.setText(String.format("%d", (int)(mFreqOff)));
		mBlockTextChange = false;
	}
	
	private void onFreqOffText()
	{
		mBlockTextChange = true;
		try
		{
			mFreqOff = mEffect.TrapFloat(Float.parseFloat(etFreqOff.getText().toString()), FREQOFF_MIN, FREQOFF_MAX);
			sbFreqOff.setDoubleValue(mFreqOff);
		}
		catch (NumberFormatException e)
		{
		}
		
		mBlockTextChange = false;
	}
	
	/**
	 * "%.1f" uses the default locale and may write a comma, which is why the text handlers replace
	 * commas before parsing.
	 */
	private void onFreqSeekBar()
	{
		mBlockTextChange = true;
		mFreq = (float)sbFreq.getDoubleValue();
		Log.i("wahwah", "mFreq = " + mFreq);
		etFreq.setText(String.format("%.1f", mFreq));
		mBlockTextChange = false;
	}
	
	/**
	 * The comma replacement lets "1,5" parse as 1.5. The result is clamped to 0.1..4.
	 */
	private void onFreqText()
	{
		mBlockTextChange = true;
		try
		{
			mFreq = (float)Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);
			sbFreq.setDoubleValue(mFreq);
		}
		catch (NumberFormatException e)
		{
		}
		
		mBlockTextChange = false;
	}
	
	/**
	 * Routes a slider event to its parameter's handler by view id. Unknown ids are ignored.
	 */
	private void onMoveSlider(SeekBar seekBar)
	{
		switch(seekBar.getId())
		{
		case R.id.sbWahwahFreq:
			onFreqSeekBar();
			break;

		case R.id.sbWahwahFreqOffset:
			onFreqOffSeekBar();
			break;

		case R.id.sbWahwahPhase:
			onPhaseSeekBar();
			break;

		case R.id.sbWahwahDepth:
			onDepthSeekBar();
			break;

		case R.id.sbWahwahResonance:
			onResonanceSeekBar();
			break;
		}
	}

	/**
	 * Rounds to a whole degree, so 179.6 becomes 180 in both the field and mStartPhase.
	 */
	private void onPhaseSeekBar()
	{
		mBlockTextChange = true;
		mStartPhase = (float)Math.round(sbPhase.getDoubleValue());
		etPhase.setText(String.format("%d", (int)(mStartPhase)));
		mBlockTextChange = false;
	}
	
	private void onPhaseText()
	{
		mBlockTextChange = true;
		try
		{
			mStartPhase = mEffect.TrapFloat(Float.parseFloat(etPhase.getText().toString()), PHASE_MIN, PHASE_MAX);
			sbPhase.setDoubleValue(mStartPhase);
		}
		catch (NumberFormatException e)
		{
		}
		
		mBlockTextChange = false;
	}
	
	private void onResonanceSeekBar()
	{
		mBlockTextChange = true;
		mResonance = (float)sbResonance.getDoubleValue();
		etResonance.setText(String.format("%.1f", mResonance));
		mBlockTextChange = false;
	}
	
	private void onResonanceText()
	{
		mBlockTextChange = true;
		try
		{
			mResonance = mEffect.TrapFloat(Float.parseFloat(etResonance.getText().toString().replace(",", ".")), RES_MIN, RES_MAX);
			sbResonance.setDoubleValue(mResonance);
		}
		catch (NumberFormatException e)
		{
		}
		
		mBlockTextChange = false;
	}
	/**
	 * Bundle.getFloat returns 0 for a missing key, so any absent parameter starts at zero.
	 */
	private void setDataFromBundle(Bundle data)
	{
		mFreq = data.getFloat("mFreq");
		mFreqOff = data.getFloat("mFreqOff");
		mStartPhase = data.getFloat("mStartPhase");
		mResonance = data.getFloat("mResonance");
		mDepth = data.getFloat("mDepth");

	}

	@Override
	protected void OnPreview()
	{
		// Reads the fields first so the preview uses what is typed even if no listener has fired.
		// The boolean result is not checked here.
		transferDataFromWindow();
		mEffect.freq = mFreq;
		// Converts back to effect units: an offset of 50 becomes 0.5, a depth of 75 becomes 0.75,
		// and 90 degrees becomes PI/2 radians.
		mEffect.freqofs = mFreqOff/100.f;
		//перевод в радианы
		mEffect.startphase = (float)(mStartPhase*Math.PI/180.);
		mEffect.res = mResonance;
		mEffect.depth = mDepth/100.0f;

		Preview(mEffect);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Saved state takes precedence over the creation arguments, so edits made before
		// recreation are kept.
		if (savedInstanceState != null)
		{
			setDataFromBundle(savedInstanceState);
		}
		else
		{
			if(getArguments() != null)
				setDataFromBundle(getArguments());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.wahwah_dialog, null);

		//получаем эффект для окна
		FragmentActivity activity = getActivity();
		// The host activity must implement DialogClickListener and be an EditActivity, otherwise
		// these casts throw ClassCastException.
		callback = (DialogClickListener)activity;
		mEffect = (Wahwah)((EditActivity)activity).getCurEffect();

		//если по какой либо причине эффект не определён - закрываем окно
		if(mEffect == null)
		{
			dismiss();
			// Returns an empty dialog because onCreateDialog must return one, even though dismiss
			// has already been requested.
			return builder.create();
		}

		mEffect.setParentActivity(activity);
		
		etFreq = (EditTextExtended) view.findViewById(R.id.etWahwahFreq);
		etFreq.setFilters(new InputFilter[] { new InputFilterDoubleMinMax(FREQ_MIN, FREQ_MAX) });
		// Decimal fields accept commas as well as periods, and the parsers convert them.
		etFreq.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
		etFreq.setExtendedTextChangedListener(this);
		sbFreq = (MinMaxSeekBar) view.findViewById(R.id.sbWahwahFreq);
		sbFreq.setMinimumValue(FREQ_MIN);
		sbFreq.setMaximumValue(FREQ_MAX);
		sbFreq.setOnSeekBarChangeListener(this);
		
		etFreqOff = (EditTextExtended) view.findViewById(R.id.etWahwahFreqOffset);
		etFreqOff.setFilters(new InputFilter[] { new InputFilterIntMinMax(FREQOFF_MIN, FREQOFF_MAX) });
		etFreqOff.setExtendedTextChangedListener(this);
		sbFreqOff = (MinMaxSeekBar) view.findViewById(R.id.sbWahwahFreqOffset);
		sbFreqOff.setMinimumValue(FREQOFF_MIN);
		sbFreqOff.setMaximumValue(FREQOFF_MAX);
		sbFreqOff.setOnSeekBarChangeListener(this);

		etPhase = (EditTextExtended) view.findViewById(R.id.etWahwahPhase);
		etPhase.setFilters(new InputFilter[] { new InputFilterIntMinMax(PHASE_MIN, PHASE_MAX) });
		etPhase.setExtendedTextChangedListener(this);
		sbPhase = (MinMaxSeekBar) view.findViewById(R.id.sbWahwahPhase);
		sbPhase.setMinimumValue(PHASE_MIN);
		sbPhase.setMaximumValue(PHASE_MAX);
		sbPhase.setOnSeekBarChangeListener(this);

		etDepth = (EditTextExtended) view.findViewById(R.id.etWahwahDepth);
		etDepth.setFilters(new InputFilter[] { new InputFilterIntMinMax(DEPTH_MIN, DEPTH_MAX) });
		etDepth.setExtendedTextChangedListener(this);
		sbDepth = (MinMaxSeekBar) view.findViewById(R.id.sbWahwahDepth);
		sbDepth.setMinimumValue(DEPTH_MIN);
		sbDepth.setMaximumValue(DEPTH_MAX);
		sbDepth.setOnSeekBarChangeListener(this);

		etResonance = (EditTextExtended) view.findViewById(R.id.etWahwahResonance);
		etResonance.setFilters(new InputFilter[] { new InputFilterDoubleMinMax(RES_MIN, RES_MAX) });
		etResonance.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
		etResonance.setExtendedTextChangedListener(this);
		sbResonance = (MinMaxSeekBar) view.findViewById(R.id.sbWahwahResonance);
		sbResonance.setMinimumValue(RES_MIN);
		sbResonance.setMaximumValue(RES_MAX);
		sbResonance.setOnSeekBarChangeListener(this);

		builder.setView(view).setTitle(mEffect.GetEffectName())
			.setNeutralButton(R.string.effect_listen, this)
			.setPositiveButton(R.string.button_ok, this)
			.setNegativeButton(R.string.button_cancel, this);

		alertDialog = builder.create();

		// Runs only after all ten widgets are found, because it writes to every one of them.
		transferDataToWindow();
		
		//запрещаем выход из модального окна при нажатии на затенённый фон

		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	/**
	 * Dispatches text edits by the field's id. Each handler sets mBlockTextChange itself, so its
	 * slider update is not sent back to the text.
	 */
	@Override
	public void onExtendTextChanged(View view, Editable editable)
	{
		switch(((EditTextExtended)view).getId())
		{
		case R.id.etWahwahFreq:
			onFreqText();
			break;

		case R.id.etWahwahFreqOffset:
			onFreqOffText();
			break;

		case R.id.etWahwahPhase:
			onPhaseText();
			break;

		case R.id.etWahwahDepth:
			onDepthText();
			break;

		case R.id.etWahwahResonance:
			onResonanceText();
			break;
		}
	}

	@Override
	protected void onPositiveButton()
	{
		// If any field does not parse, the effect is left unchanged and the callback is not
		// called.
		if (!transferDataFromWindow())
			return;

		mEffect.freq = mFreq;
		mEffect.freqofs = mFreqOff/100.f;
		//перевод в радианы
		mEffect.startphase = (float)(mStartPhase*Math.PI/180.);
		mEffect.res = mResonance;
		mEffect.depth = mDepth/100.0f;
		callback.onEffectDialogOkClick(mEffect);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only slider moves made while no sync is in progress are handled, whether they come from
		// the user or not.
		if(mBlockTextChange == false)
			onMoveSlider(seekBar);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putFloat("mFreq", mFreq);
		outState.putFloat("mFreqOff", mFreqOff);
		outState.putFloat("mStartPhase", mStartPhase);
		outState.putFloat("mResonance", mResonance);
		outState.putFloat("mDepth", mDepth);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Parses all five fields in order and clamps each to its range. On the first
	 * NumberFormatException it returns false, and fields parsed before the failure keep their new
	 * values.
	 */
	@Override
	protected boolean transferDataFromWindow()
	{
		try
		{
			mFreq = (float)Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);
			mFreqOff = mEffect.TrapFloat(Float.parseFloat(etFreqOff.getText().toString()), FREQOFF_MIN, FREQOFF_MAX);
			mStartPhase = mEffect.TrapFloat(Float.parseFloat(etPhase.getText().toString()), PHASE_MIN, PHASE_MAX);
			mDepth = mEffect.TrapFloat(Float.parseFloat(etDepth.getText().toString()), DEPTH_MIN, DEPTH_MAX);
			// Resonance is parsed as a float and then clamped as a double, in the range 0.1 to 10.
			mResonance = (float)Effect.TrapDouble(Float.parseFloat(etResonance.getText().toString().replace(",", ".")), RES_MIN, RES_MAX);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected boolean transferDataToWindow()
	{
		// Sliders are set before text so their change events, which are blocked here, cannot
		// overwrite the formatted text. Both are written from the same fields, so they agree
		// afterwards.
		mBlockTextChange = true;
		
		sbFreq.setDoubleValue(mFreq);
		sbFreqOff.setDoubleValue(mFreqOff);
		sbDepth.setDoubleValue(mDepth);
		sbPhase.setDoubleValue(mStartPhase);
		sbResonance.setDoubleValue(mResonance);
		
		etFreq.setText(String.format("%.1f", mFreq));
		// Offset, depth and phase are shown as truncated integers, matching the integer input
		// filters on those fields.
		etFreqOff.setText(String.format("%d", (int)(mFreqOff)));
		etDepth.setText(String.format("%d", (int)(mDepth)));
		etPhase.setText(String.format("%d", (int)(mStartPhase)));
		etResonance.setText(String.format("%.1f", mResonance));
		
		mBlockTextChange = false;
		
		return true;
	}
}
