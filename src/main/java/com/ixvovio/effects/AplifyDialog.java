package com.ixvovio.effects;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class AplifyDialog extends EffectDialog implements CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener, EditTextExtended.TextWatcherExtendedListener {

    private final int AMP_MIN = -50;
    private final int AMP_MAX = 50;

    private final double SB_STEP = 0.1;

	private final String TAG = "AmplDial";

	private AlertDialog alertDialog;

    private EditTextExtended etAmplitude;
    private EditTextExtended etPeak;
    private MinMaxSeekBar sbAmplitude;

    private CheckBox cbClip;

	private double mPeak;
	private boolean mNoclip;
	private double mRatio;
	boolean mBlockTextChange = false;

	private DialogClickListener callback;
	private Amplify mEffect;

    private void Validate() {
		transferDataFromWindow();
		if (mNoclip) {
			// When mNoclip is set, the ratio is lowered so the scaled peak lands exactly on full
			// scale; a peak of 0.5 caps the ratio at 2.0.
			if (mRatio * mPeak > 1.0) {
				mRatio = 1.0 / mPeak;
			}
		}
	}

	private void checkClip() {
		final Button ok = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		final Button preview = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);

		// With the box unchecked, OK and preview are enabled only while the amplified peak stays
		// at or below full scale.
		if (!cbClip.isChecked()) {
			boolean enOk = (mRatio * mPeak) <= 1.0;
			ok.setEnabled(enOk);
			preview.setEnabled(enOk);

		} else {
			ok.setEnabled(true);
			preview.setEnabled(true);

		}
	}
    
	public static AplifyDialog newInstance(Amplify effect) {
		final double peak = effect.peak;
		// The default gain brings the peak to full scale; a peak of 0.25 gives 4.0, about +12 dB.
		// A silent selection keeps unity gain, which avoids dividing by zero.
		final double ratio = peak > 0 ? 1.0 / peak : 1.0;

		AplifyDialog d = new AplifyDialog();
		final Bundle args = new Bundle();
		args.putDouble("mPeak", peak);
		args.putDouble("mRatio", ratio);
		args.putBoolean("mNoclip", true);
		d.setArguments(args);
		return d;
	}

	private void onChangeAmplitude() {
		String s = etAmplitude.getText().toString();
		// Text that doesn't parse, such as empty or "-", falls back to 1.0, read as dB. A comma is
		// accepted as the decimal separator.
		double v = 1.0;
		try {
			v = Double.parseDouble(s.replace(",", "."));
		} catch (Exception e) {

		}
        v = Effect.TrapDouble(v, AMP_MIN,AMP_MAX);
		// Converts dB to a linear ratio; +6 dB gives about 2.0.
		mRatio = Math.pow(10, v / 20);
		// This blocks the listeners while fields are set from code, so one field's update does not
		// re-enter the other field's handler.
		mBlockTextChange = true;
		sbAmplitude.setDoubleValue(20 * Math.log10(mRatio));
		// The peak field shows the resulting peak in dB; a peak of 0.5 at unity gain shows about
		// -6.0.
		v = 20 * Math.log10(mPeak * mRatio);
		setPeakText(v);
		mBlockTextChange = false;
		checkClip();
	}

	private void onChangePeak() {
		String s = etPeak.getText().toString();
		double v = 0.0;
		try {
			v = Double.parseDouble(s.replace(",", "."));
		} catch (Exception e) {
		}
		// The ratio needed to reach the typed peak level; a target of 0 dB with a peak of 0.5
		// gives 2.0.
		mRatio = Math.pow(10, v / 20) / mPeak;

		// The gain is held to the same -50..50 dB range as the slider.
		v = Effect.TrapDouble(20 * Math.log10(mRatio), -50, 50);

		mRatio = Math.pow(10, v / 20);

		mBlockTextChange = true;
		sbAmplitude.setDoubleValue(v);
		etAmplitude.setText(String.format("%.1f", v));
		mBlockTextChange = false;
		checkClip();
	}

	private void onMoveSlider() {
		double value;
		value = sbAmplitude.getDoubleValue();
		mRatio = Math.pow(10, Effect.TrapDouble(value, -50, 50) / 20);
		// Gain one dB below the slider position. The snap to exactly full scale happens only when
		// this step crosses 1.0, so the slider can still move past it.
		double lastratio = Math.pow(10, Effect.TrapDouble(value - 1, -50, 50) / 20);
		if (!cbClip.isChecked()) {
			if (mRatio * mPeak > 1.0 && lastratio * mPeak < 1.0) {
				mRatio = 1.0 / mPeak;
			}
		}

		value = 20 * Math.log10(mRatio * mPeak);
		mBlockTextChange = true;
		etAmplitude.setText(String.format("%.1f", 20 * Math.log10(mRatio)));
		setPeakText(value);
		mBlockTextChange = false;
		checkClip();
	}

	private void setDataFromBundle(Bundle savedInstanceState) {
		mPeak = savedInstanceState.getDouble("mPeak");
		mRatio = savedInstanceState.getDouble("mRatio");
		mNoclip = savedInstanceState.getBoolean("mNoclip");
	}

    private void setPeakText(double d) {
		// Values within 0.01 dB show as 0 rather than a tiny signed number.
		if (Math.abs(d) < .01)
			d = 0;

		etPeak.setText(String.format("%.1f", d));
	}
	
	@Override
	protected void OnPreview() {
		Validate();
		// The dialog values are copied into the effect so the preview uses them.
		mEffect.ratio=mRatio;
		mEffect.peak=mPeak;
		Preview(mEffect);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!mBlockTextChange) {
			mNoclip = !cbClip.isChecked();
			checkClip();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i(TAG, "OnCreateDialog");
		if (savedInstanceState != null) {
			setDataFromBundle(savedInstanceState);
		} else if (getArguments() != null) {
			setDataFromBundle(getArguments());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.amplify_dialog, null);

		FragmentActivity pActivity = getActivity();
		callback = (DialogClickListener) pActivity;
		// The host activity must be both an EditActivity and a DialogClickListener. With no
		// current effect the dialog dismisses itself and returns an empty dialog.
		mEffect = (Amplify) (((EditActivity) pActivity).getCurEffect());
		if (mEffect == null) {
			Log.i(TAG, "dismiss");
			this.dismiss();
			return builder.create();
			}
		mEffect.setParentActivity(pActivity);
		
		etAmplitude = (EditTextExtended) view.findViewById(R.id.etAmplifyAmpl);
        etAmplitude.setFilters(new InputFilter[] { new InputFilterDoubleSignedMinMax(AMP_MIN,AMP_MAX) });
        etAmplitude.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etAmplitude.setExtendedTextChangedListener(this);

		etPeak = (EditTextExtended) view.findViewById(R.id.etAmplifyPeak);
        etPeak.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etPeak.setExtendedTextChangedListener(this);

        sbAmplitude = (MinMaxSeekBar) view.findViewById(R.id.sbAmplifyAmpl);
        sbAmplitude.setMinimumValue(AMP_MIN);
        sbAmplitude.setMaximumValue(AMP_MAX);
        sbAmplitude.setStep(SB_STEP);
        sbAmplitude.setOnSeekBarChangeListener(this);

		cbClip = (CheckBox) view.findViewById(R.id.cbAmplifyClip);
		cbClip.setOnCheckedChangeListener(this);

		  builder.setView(view).setTitle(mEffect.GetEffectName())
          .setNeutralButton(R.string.effect_listen, this)
          .setPositiveButton(R.string.button_ok, this)
          .setNegativeButton(R.string.button_cancel, this);
      alertDialog = builder.create();
      Handler handler=new Handler();
      Runnable r=new Runnable() {
		
		@Override
		public void run() {
			transferDataToWindow();
			}
		};
	
	// Filling the fields is deferred until after the dialog is shown. checkClip needs the buttons,
	// and AlertDialog.getButton returns them only after that.
	handler.postDelayed(r, 10); 
	
	alertDialog.setCanceledOnTouchOutside(false);
      return alertDialog;
	}

	@Override
	public void onExtendTextChanged(View v, Editable s) {
		if (mBlockTextChange) {
			return;
		}
		switch(((EditTextExtended)v).getId()) {
		case R.id.etAmplifyAmpl:
			onChangeAmplitude();
			break;
		case R.id.etAmplifyPeak:
			onChangePeak();
			break;
			}
	}

	@Override
	protected void onPositiveButton() {
		Validate();
		mEffect.ratio=mRatio;
		mEffect.peak=mPeak;
		// A ratio within 1e-5 of 1.0 counts as no change: a toast is shown and the effect is not
		// applied.
		if (Math.abs(mRatio-1.0)<0.00001)
		{
			Activity pActivity = getActivity();
	        Toast.makeText(pActivity, pActivity.getResources().getString(R.string.effect_amplify_nothing_done), Toast.LENGTH_SHORT).show(); 
		} else
		callback.onEffectDialogOkClick(mEffect);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!mBlockTextChange) {
			onMoveSlider();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Uses the same keys as the newInstance arguments, so setDataFromBundle reads either
		// bundle.
		savedInstanceState.putDouble("mPeak", mPeak);
		savedInstanceState.putDouble("mRatio", mRatio);
		savedInstanceState.putBoolean("mNoclip", mNoclip);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	protected boolean transferDataFromWindow() {
		String s = etAmplitude.getText().toString();
		double v;
		try {
			v = Double.parseDouble(s.replace(",", "."));
			// Non-numeric text returns false and leaves mRatio and mNoclip unchanged.
			mRatio = Math.pow(10, Effect.TrapDouble(v, -50, 50) / 20);
			mNoclip = !cbClip.isChecked();
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
		
	} 
@Override
protected boolean transferDataToWindow() {
	// The round trip through dB clamps a restored ratio to -50..50 dB, about 0.00316 to 316.
	mRatio = Math.pow(10, Effect.TrapDouble(20 * Math.log10(mRatio), AMP_MIN, AMP_MAX) / 20);

	mBlockTextChange = true;
	sbAmplitude.setDoubleValue(20 * Math.log10(mRatio));
	etAmplitude.setText(String.format("%.1f", 20 * Math.log10(mRatio)));
	double d = 20 * Math.log10(mPeak * mRatio);

	setPeakText(d);

	cbClip.setChecked(!mNoclip);

	mBlockTextChange = false;
	checkClip();
	return true;
	
}


}
