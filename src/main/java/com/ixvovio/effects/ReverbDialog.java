/*
 * Shows a dialog for editing a reverb effect: nine numeric parameters, each a text field paired
 * with a MinMaxSeekBar, plus a wet-only check box, a preset spinner, and load and save buttons
 * backed by the default SharedPreferences. newInstance packs an effect's values into the
 * arguments, and onCreateDialog restores them from saved state or those arguments, binds the
 * views, then calls transferDataToWindow to push the fields into the controls. An edit in either
 * control of a pair updates the matching double field and mirrors it into the other control, and
 * mBlockTextChange keeps those programmatic writes from echoing back. The OK and Listen buttons
 * re-read the text fields, copy the values into the host activity's current Reverb, and pass it to
 * the callback or to Preview.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterIntMinMax;
import com.ixvovio.ui.InputFilterIntSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

import java.util.ArrayList;
import java.util.Collections;

public class ReverbDialog extends EffectDialog implements
		DialogInterface.OnClickListener, EditTextExtended.TextWatcherExtendedListener,
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Bounds for each parameter, shared by the text filters, the seek bar limits, and the range
	 * arguments in the text handlers and transferDataFromWindow; the gains (-20..10) are the only
	 * signed ranges, which is why their fields get the signed filter and a key listener that
	 * accepts '-'.
	 */
	final int ROOM_MIN = 0;
	final int ROOM_MAX = 100;
	final int DELAY_MIN = 0;
	final int DELAY_MAX = 200;
	final int REVERB_MIN = 0;
	final int REVERB_MAX = 100;
	final int DAMP_MIN = 0;
	final int DAMP_MAX = 100;
	final int TLOW_MIN = 0;
	final int TLOW_MAX = 100;
	final int THIGH_MIN = 0;
	final int THIGH_MAX = 100;
	final int WETGAIN_MIN = -20;
	final int WETGAIN_MAX = 10;
	final int DRYGAIN_MIN = -20;
	final int DRYGAIN_MAX = 10;
	final int STEREO_MIN = 0;
	final int STEREO_MAX = 100;

	AlertDialog alertDialog;
	/**
	 * Working copies of the parameters; the controls edit these, and only the OK and Listen
	 * buttons copy them into mEffect.
	 */
	double mRoomSize;
	double mDelay;
	double mReverberance;
	double mHfDamping;
	double mToneLow;
	double mToneHigh;
	double mWetGain;
	double mDryGain;
	double mStereoWidth;
	boolean mWetOnly;

	/**
	 * Spinner position of the active preset; 0 means no preset, and 1 to 9 pick the value sets
	 * hard-coded in onItemSelected.
	 */
	private int mCurPresetNum;

	/**
	 * Taken from the host activity's getCurEffect in onCreateDialog, not from the object given to
	 * newInstance, which only seeds the arguments.
	 */
	private Reverb mEffect;

	private EditTextExtended etRoomSize;
	private MinMaxSeekBar sbRoomSize;
	private EditTextExtended etDelay;
	private MinMaxSeekBar sbDelay;
	private EditTextExtended etReverberance;
	private MinMaxSeekBar sbReverberance;
	private EditTextExtended etHfDamping;
	private MinMaxSeekBar sbHfDamping;
	private EditTextExtended etToneLow;
	private MinMaxSeekBar sbToneLow;
	private EditTextExtended etToneHigh;
	private MinMaxSeekBar sbToneHigh;
	private EditTextExtended etWetGain;
	private MinMaxSeekBar sbWetGain;
	private EditTextExtended etDryGain;
	private MinMaxSeekBar sbDryGain;
	private EditTextExtended etStereoWidth;
	private MinMaxSeekBar sbStereoWidth;
	private CheckBox cbWetOnly;
	private Button btnSavePreset;
	private Button btnLoadPreset;
	private Spinner spPresets;
	private DialogClickListener callback;
	/**
	 * Spinner labels read from a resource array; a label's index must line up with the matching
	 * case in onItemSelected.
	 */
	String presets_array[];

	/**
	 * Runs after any manual edit so the spinner no longer claims a preset the values no longer
	 * match; position 0 falls into the default branch of onItemSelected, so selecting it changes
	 * no values.
	 */
	private void ClearPreset() {
		mCurPresetNum = 0;
		spPresets.setSelection(mCurPresetNum, false);
		Log.i("reverb", "reset mCurPresetNum = " + mCurPresetNum);
	}

	/**
	 * Writes under the same keys that setDataFromBundle reads; the preset number is always 0, so
	 * the spinner opens on no preset.
	 */
	public static ReverbDialog newInstance(Reverb effect) {
		double mRoomSize = effect.mRoomSize;
		double mDelay = effect.mDelay;
		double mReverberance = effect.mReverberance;
		double mHfDamping = effect.mHfDamping;
		double mToneLow = effect.mToneLow;
		double mToneHigh = effect.mToneHigh;
		double mWetGain = effect.mWetGain;
		double mDryGain = effect.mDryGain;
		double mStereoWidth = effect.mStereoWidth;
		boolean mWetOnly = effect.mWetOnly;

		ReverbDialog dialog = new ReverbDialog();

		// save parameters to bundle
		Bundle dlgParams = new Bundle();
		dlgParams.putDouble("mRoomSize", mRoomSize);
		dlgParams.putDouble("mDelay", mDelay);
		dlgParams.putDouble("mReverberance", mReverberance);
		dlgParams.putDouble("mHfDamping", mHfDamping);
		dlgParams.putDouble("mToneLow", mToneLow);
		dlgParams.putDouble("mToneHigh", mToneHigh);
		dlgParams.putDouble("mWetGain", mWetGain);
		dlgParams.putDouble("mDryGain", mDryGain);
		dlgParams.putDouble("mStereoWidth", mStereoWidth);
		dlgParams.putBoolean("mWetOnly", mWetOnly);
		dlgParams.putInt("mCurPresetNum", 0);
		dialog.setArguments(dlgParams);

		return dialog;
	}

	/**
	 * True while this class writes into its own controls, so the resulting text-change and
	 * progress callbacks neither re-run a handler nor clear the preset.
	 */
	boolean mBlockTextChange = false;

	/**
	 * Each slider handler follows this pattern: slider to field, then field to text as a truncated
	 * integer. If the slider yields 37.6, mDelay holds 37.6 while the text reads "37", and because
	 * OK re-parses the text, 37 is what gets committed.
	 */
	private void onDelaySeekBar() {
		mBlockTextChange = true;
		mDelay = sbDelay.getDoubleValue();
		etDelay.setText(String.format("%d", (int) mDelay));
		mBlockTextChange = false;
	}

	/**
	 * Each text handler follows this pattern: commas become dots, so "12,5" parses as 12.5, and
	 * the value is passed through the range bounds before it moves the slider. Empty or half-typed
	 * text throws NumberFormatException, which is swallowed, so the field and the slider keep
	 * their previous values.
	 */
	private void onDelayText() {
		mBlockTextChange = true;
		try {
			String s = etDelay.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mDelay = Effect.TrapDouble(value, DELAY_MIN, DELAY_MAX);
			sbDelay.setDoubleValue(mDelay);
		} catch (NumberFormatException e) {
		}
		mBlockTextChange = false;
	}

	/**
	 * The int cast truncates toward zero, so a dry gain of -5.7 is shown as "-5".
	 */
	private void onDryGainSeekBar() {
		mBlockTextChange = true;
		mDryGain = sbDryGain.getDoubleValue();
		etDryGain.setText(String.format("%d", (int) mDryGain));
		mBlockTextChange = false;
	}

	/**
	 * A lone "-" typed at the start of a negative gain fails to parse and is ignored until a digit
	 * follows.
	 */
	private void onDryGainText() {
		mBlockTextChange = true;
		try {
			String s = etDryGain.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mDryGain = Effect.TrapDouble(value, DRYGAIN_MIN, DRYGAIN_MAX);
			sbDryGain.setDoubleValue(mDryGain);
		} catch (NumberFormatException e) {
		}

		mBlockTextChange = false;
	}

	/**
	 * Same slider-to-text pattern as onDelaySeekBar, for high-frequency damping.
	 */
	private void onHfDampingSeekBar() {
		mBlockTextChange = true;
		mHfDamping = sbHfDamping.getDoubleValue();
		etHfDamping.setText(String.format("%d", (int) mHfDamping));
		mBlockTextChange = false;
	}

	/**
	 * Same parsing pattern as onDelayText, bounded by DAMP_MIN and DAMP_MAX.
	 */
	private void onHfDampingText() {
		mBlockTextChange = true;
		try {
			String s = etHfDamping.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mHfDamping = Effect.TrapDouble(value, DAMP_MIN, DAMP_MAX);
			sbHfDamping.setDoubleValue(mHfDamping);
		} catch (NumberFormatException e) {
		}

		mBlockTextChange = false;
	}

	/**
	 * Dispatches on the view id; an unknown id returns before ClearPreset, so only the nine known
	 * sliders reset the preset.
	 */
	private void onMoveSlider(SeekBar seekBar) {
		int id = seekBar.getId();
		switch (id) {
		case R.id.sbReverb_Damping:
			onHfDampingSeekBar();
			break;
		case R.id.sbReverb_DryGain:
			onDryGainSeekBar();
			break;
		case R.id.sbReverb_PreDelay:
			onDelaySeekBar();
			break;
		case R.id.sbReverb_Reverb:
			onReverberanceSeekBar();
			break;
		case R.id.sbReverb_RoomSize:
			onRoomSizeSeekBar();
			break;
		case R.id.sbReverb_StereoWidth:
			onStereoWidthSeekBar();
			break;
		case R.id.sbReverb_ToneHigh:
			onToneHighSeekBar();
			break;
		case R.id.sbReverb_ToneLow:
			onToneLowSeekBar();
			break;
		case R.id.sbReverb_WetGain:
			onWetGainSeekBar();
			break;
		default:
			return;
		}
		ClearPreset();
	}

	/**
	 * Same slider-to-text pattern, for reverberance.
	 */
	private void onReverberanceSeekBar() {
		mBlockTextChange = true;
		mReverberance = sbReverberance.getDoubleValue();
		etReverberance.setText(String.format("%d", (int) mReverberance));
		mBlockTextChange = false;
	}

	/**
	 * Same parsing pattern, bounded by REVERB_MIN and REVERB_MAX.
	 */
	private void onReverberanceText() {
		mBlockTextChange = true;
		try {
			String s = etReverberance.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mReverberance = Effect.TrapDouble(value, REVERB_MIN, REVERB_MAX);
			sbReverberance.setDoubleValue(mReverberance);
		} catch (NumberFormatException e) {
		}

		mBlockTextChange = false;
	}

	/**
	 * Same slider-to-text pattern, for room size.
	 */
	private void onRoomSizeSeekBar() {
		mBlockTextChange = true;
		mRoomSize = sbRoomSize.getDoubleValue();
		etRoomSize.setText(String.format("%d", (int) mRoomSize));
		mBlockTextChange = false;
	}

	/**
	 * Same parsing pattern, bounded by ROOM_MIN and ROOM_MAX.
	 */
	private void onRoomSizeText() {
		mBlockTextChange = true;
		try {
			String s = etRoomSize.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mRoomSize = Effect.TrapDouble(value, ROOM_MIN, ROOM_MAX);
			sbRoomSize.setDoubleValue(mRoomSize);
		} catch (NumberFormatException e) {
		}
		mBlockTextChange = false;
	}

	private void onStereoWidthSeekBar() {
		mBlockTextChange = true;
		mStereoWidth = sbStereoWidth.getDoubleValue();
		etStereoWidth.setText(String.format("%d", (int) mStereoWidth));
		mBlockTextChange = false;
	}

	/**
	 * Same parsing pattern, bounded by STEREO_MIN and STEREO_MAX.
	 */
	private void onStereoWidthText() {
		mBlockTextChange = true;
		try {
			String s = etStereoWidth.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mStereoWidth = Effect.TrapDouble(value, STEREO_MIN, STEREO_MAX);
			sbStereoWidth.setDoubleValue(mStereoWidth);
		} catch (NumberFormatException e) {
		}

		mBlockTextChange = false;
	}

	private void onToneHighSeekBar() {
		mBlockTextChange = true;
		mToneHigh = sbToneHigh.getDoubleValue();
		etToneHigh.setText(String.format("%d", (int) mToneHigh));
		mBlockTextChange = false;
	}

	/**
	 * Same parsing pattern, bounded by THIGH_MIN and THIGH_MAX.
	 */
	private void onToneHighText() {
		mBlockTextChange = true;
		try {
			String s = etToneHigh.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mToneHigh = Effect.TrapDouble(value, THIGH_MIN, THIGH_MAX);
			sbToneHigh.setDoubleValue(mToneHigh);
		} catch (NumberFormatException e) {
		}
		mBlockTextChange = false;
	}

	private void onToneLowSeekBar() {
		mBlockTextChange = true;
		mToneLow = sbToneLow.getDoubleValue();
		etToneLow.setText(String.format("%d", (int) mToneLow));
		mBlockTextChange = false;
	}

	/**
	 * Same parsing pattern, bounded by TLOW_MIN and TLOW_MAX.
	 */
	private void onToneLowText() {
		mBlockTextChange = true;
		try {
			String s = etToneLow.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mToneLow = Effect.TrapDouble(value, TLOW_MIN, TLOW_MAX);
			sbToneLow.setDoubleValue(mToneLow);
		} catch (NumberFormatException e) {
		}
		mBlockTextChange = false;
	}

	private void onWetGainSeekBar() {
		mBlockTextChange = true;
		mWetGain = sbWetGain.getDoubleValue();
		etWetGain.setText(String.format("%d", (int) mWetGain));
		mBlockTextChange = false;
	}

	/**
	 * Unlike the other text handlers, this one clears the flag in a finally block, so the flag
	 * resets even if an exception other than NumberFormatException escapes.
	 */
	private void onWetGainText() {
		mBlockTextChange = true;
		try {
			String s = etWetGain.getText().toString();
			s = s.replace(",", ".");
			double value = Double.parseDouble(s);
			mWetGain = Effect.TrapDouble(value, WETGAIN_MIN, WETGAIN_MAX);
			sbWetGain.setDoubleValue(mWetGain);
		} catch (NumberFormatException e) {
		} finally {
			mBlockTextChange = false;
		}
	}

	/**
	 * Keys must match those written by newInstance and onSaveInstanceState; a missing key yields
	 * Bundle's defaults of 0.0, false or 0.
	 */
	private void setDataFromBundle(Bundle savedInstanceState) {
		mRoomSize = savedInstanceState.getDouble("mRoomSize");
		mDelay = savedInstanceState.getDouble("mDelay");
		mReverberance = savedInstanceState.getDouble("mReverberance");
		mHfDamping = savedInstanceState.getDouble("mHfDamping");
		mToneLow = savedInstanceState.getDouble("mToneLow");
		mToneHigh = savedInstanceState.getDouble("mToneHigh");
		mWetGain = savedInstanceState.getDouble("mWetGain");
		mDryGain = savedInstanceState.getDouble("mDryGain");
		mStereoWidth = savedInstanceState.getDouble("mStereoWidth");

		mWetOnly = savedInstanceState.getBoolean("mWetOnly");
		mCurPresetNum = savedInstanceState.getInt("mCurPresetNum");
	}

	/**
	 * Reads the stored values under keys prefixed "Reverv_", falling back to fixed defaults such
	 * as room size 75 and gains of -1 when a key is absent. The floats widen to doubles, and
	 * getActivity must be non-null, so the fragment has to be attached.
	 */
	public void LoadSettings() {
		Context context = getActivity();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		mRoomSize = sp.getFloat("Reverv_RoomSize", 75.0f);
		mDelay = sp.getFloat("Reverv_Delay", 10.0f);
		mReverberance = sp.getFloat("Reverv_Reverberance", 50.0f);
		mHfDamping = sp.getFloat("Reverv_HfDamping", 50.0f);
		mToneLow = sp.getFloat("Reverv_ToneLow", 100.0f);
		mToneHigh = sp.getFloat("Reverv_ToneHigh", 100.0f);
		mWetGain = sp.getFloat("Reverv_WetGain", -1.0f);
		mDryGain = sp.getFloat("Reverv_DryGain", -1.0f);
		mStereoWidth = sp.getFloat("Reverv_StereoWidth", 100.0f);
		mWetOnly = sp.getBoolean("Reverv_WetOnly", false);
	}

	/**
	 * Re-reads the text fields first so the preview uses what the text shows; the boolean result
	 * is ignored, so after a parse failure the fields assigned before the failing one are updated
	 * and the rest keep their prior values.
	 */
	@Override
	protected void OnPreview() {

		transferDataFromWindow();

		mEffect.mRoomSize = mRoomSize;
		mEffect.mDelay = mDelay;
		mEffect.mReverberance = mReverberance;
		mEffect.mHfDamping = mHfDamping;
		mEffect.mToneLow = mToneLow;
		mEffect.mToneHigh = mToneHigh;
		mEffect.mWetGain = mWetGain;
		mEffect.mDryGain = mDryGain;
		mEffect.mStereoWidth = mStereoWidth;
		mEffect.mWetOnly = mWetOnly;

		Preview(mEffect);
	}

	/**
	 * Narrows each double to float under the same keys LoadSettings reads; commit writes
	 * synchronously.
	 */
	public void SaveSettings() {
		Context context = getActivity();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor spe = sp.edit();

		spe.putFloat("Reverv_RoomSize", (float) mRoomSize);
		spe.putFloat("Reverv_Delay", (float) mDelay);
		spe.putFloat("Reverv_Reverberance", (float) mReverberance);
		spe.putFloat("Reverv_HfDamping", (float) mHfDamping);
		spe.putFloat("Reverv_ToneLow", (float) mToneLow);
		spe.putFloat("Reverv_ToneHigh", (float) mToneHigh);
		spe.putFloat("Reverv_WetGain", (float) mWetGain);
		spe.putFloat("Reverv_DryGain", (float) mDryGain);
		spe.putFloat("Reverv_StereoWidth", (float) mStereoWidth);
		spe.putBoolean("Reverv_WetOnly", mWetOnly);

		spe.commit();
	}

	/**
	 * Reads the check box instead of the isChecked argument; the two agree, and the value also
	 * reaches the effect through transferDataFromWindow.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.mWetOnly = cbWetOnly.isChecked();
	}

	/**
	 * Positive copies the edited values into mEffect and hands it to the host's callback, negative
	 * does nothing, and neutral is the Listen button, which previews.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			transferDataFromWindow();

			mEffect.mRoomSize = mRoomSize;
			mEffect.mDelay = mDelay;
			mEffect.mReverberance = mReverberance;
			mEffect.mHfDamping = mHfDamping;
			mEffect.mToneLow = mToneLow;
			mEffect.mToneHigh = mToneHigh;
			mEffect.mWetGain = mWetGain;
			mEffect.mDryGain = mDryGain;
			mEffect.mStereoWidth = mStereoWidth;
			mEffect.mWetOnly = mWetOnly;

			callback.onEffectDialogOkClick(mEffect);
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			// cancel

			break;
		case DialogInterface.BUTTON_NEUTRAL:

			OnPreview();

			break;
		}
	}

	/**
	 * Handles the in-dialog load and save buttons, which are separate from the three AlertDialog
	 * buttons.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.btnReverb_Load:
			// ClearPreset must run before transferDataToWindow, because that call pushes
			// mCurPresetNum into the spinner, and loaded values belong to no preset.
			LoadSettings();
			ClearPreset();
			transferDataToWindow();
			break;

		case R.id.btnReverb_Save:
			// Reading the text first makes the stored values match what the fields display.
			transferDataFromWindow();
			SaveSettings();
			break;

		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Saved state takes priority over the arguments, so edits made before a recreation survive
		// it.
		if (savedInstanceState != null) {
			setDataFromBundle(savedInstanceState);
		} else if (getArguments() != null) {
			setDataFromBundle(getArguments());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.reverb_dialog, null);

		Activity act = getActivity();
		// The host activity must implement DialogClickListener and be an EditActivity, otherwise
		// these casts throw ClassCastException.
		callback = (DialogClickListener) act;
		mEffect = (Reverb) ((EditActivity) act).getCurEffect();
		// With no current effect the dialog dismisses itself and returns an empty dialog before
		// any view is bound, so none of the handlers may run.
		if (mEffect == null) {
			this.dismiss();
			return builder.create();
		}

		mEffect.setParentActivity(act);

		// Each parameter gets a text filter and a slider limited to the same pair of bounds, and
		// this fragment listens to both.
		etRoomSize = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_RoomSize);
		etRoomSize.setFilters(new InputFilter[] { new InputFilterIntMinMax(
				ROOM_MIN, ROOM_MAX) });
		etRoomSize.setExtendedTextChangedListener(this);

		sbRoomSize = (MinMaxSeekBar) dialogView
				.findViewById(R.id.sbReverb_RoomSize);
		sbRoomSize.setMinimumValue(ROOM_MIN);
		sbRoomSize.setMaximumValue(ROOM_MAX);
		sbRoomSize.setOnSeekBarChangeListener(this);

		etDelay = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_PreDelay);
		etDelay.setFilters(new InputFilter[] { new InputFilterIntMinMax(
				DELAY_MIN, DELAY_MAX) });
		etDelay.setExtendedTextChangedListener(this);

		sbDelay = (MinMaxSeekBar) dialogView.findViewById(R.id.sbReverb_PreDelay);
		sbDelay.setMinimumValue(DELAY_MIN);
		sbDelay.setMaximumValue(DELAY_MAX);
		sbDelay.setOnSeekBarChangeListener(this);

		etReverberance = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_Reverb);
		etReverberance.setFilters(new InputFilter[] { new InputFilterIntMinMax(
				REVERB_MIN, REVERB_MAX) });
		etReverberance.setExtendedTextChangedListener(this);

		sbReverberance = (MinMaxSeekBar) dialogView
				.findViewById(R.id.sbReverb_Reverb);
		sbReverberance.setMinimumValue(REVERB_MIN);
		sbReverberance.setMaximumValue(REVERB_MAX);
		sbReverberance.setOnSeekBarChangeListener(this);

		etHfDamping = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_Damping);
		etHfDamping.setFilters(new InputFilter[] { new InputFilterIntMinMax(
				DAMP_MIN, DAMP_MAX) });
		etHfDamping.setExtendedTextChangedListener(this);

		sbHfDamping = (MinMaxSeekBar) dialogView
				.findViewById(R.id.sbReverb_Damping);
		sbHfDamping.setMinimumValue(DAMP_MIN);
		sbHfDamping.setMaximumValue(DAMP_MAX);
		sbHfDamping.setOnSeekBarChangeListener(this);

		etToneLow = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_ToneLow);
		etToneLow.setFilters(new InputFilter[] { new InputFilterIntMinMax(
				TLOW_MIN, TLOW_MAX) });
		etToneLow.setExtendedTextChangedListener(this);

		sbToneLow = (MinMaxSeekBar) dialogView.findViewById(R.id.sbReverb_ToneLow);
		sbToneLow.setMinimumValue(TLOW_MIN);
		sbToneLow.setMaximumValue(TLOW_MAX);
		sbToneLow.setOnSeekBarChangeListener(this);

		etToneHigh = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_ToneHigh);
		etToneHigh.setFilters(new InputFilter[] { new InputFilterIntMinMax(
				THIGH_MIN, THIGH_MAX) });
		etToneHigh.setExtendedTextChangedListener(this);

		sbToneHigh = (MinMaxSeekBar) dialogView.findViewById(R.id.sbReverb_ToneHigh);
		sbToneHigh.setMinimumValue(THIGH_MIN);
		sbToneHigh.setMaximumValue(THIGH_MAX);
		sbToneHigh.setOnSeekBarChangeListener(this);

		etDryGain = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_DryGain);
		etDryGain.setFilters(new InputFilter[] { new InputFilterIntSignedMinMax(
				DRYGAIN_MIN, DRYGAIN_MAX) });
		// Restricts typing to digits and '-' so negative gains can be entered; the signed filter
		// checks the range.
		etDryGain.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
		etDryGain.setExtendedTextChangedListener(this);

		sbDryGain = (MinMaxSeekBar) dialogView.findViewById(R.id.sbReverb_DryGain);
		sbDryGain.setMinimumValue(DRYGAIN_MIN);
		sbDryGain.setMaximumValue(DRYGAIN_MAX);
		sbDryGain.setOnSeekBarChangeListener(this);

		etWetGain = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_WetGain);
		etWetGain.setFilters(new InputFilter[] { new InputFilterIntSignedMinMax(
				WETGAIN_MIN, WETGAIN_MAX) });
		etWetGain.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
		etWetGain.setExtendedTextChangedListener(this);

		sbWetGain = (MinMaxSeekBar) dialogView.findViewById(R.id.sbReverb_WetGain);
		sbWetGain.setMinimumValue(WETGAIN_MIN);
		sbWetGain.setMaximumValue(WETGAIN_MAX);
		sbWetGain.setOnSeekBarChangeListener(this);

		etStereoWidth = (EditTextExtended) dialogView
				.findViewById(R.id.etReverb_StereoWidth);
		etStereoWidth.setFilters(new InputFilter[] { new InputFilterIntMinMax(
				STEREO_MIN, STEREO_MAX) });
		etStereoWidth.setExtendedTextChangedListener(this);

		sbStereoWidth = (MinMaxSeekBar) dialogView
				.findViewById(R.id.sbReverb_StereoWidth);
		sbStereoWidth.setMinimumValue(STEREO_MIN);
		sbStereoWidth.setMaximumValue(STEREO_MAX);
		sbStereoWidth.setOnSeekBarChangeListener(this);

		// The labels are copied into an ArrayList for the adapter; the position order drives
		// onItemSelected.
		presets_array = act.getResources().getStringArray(
				R.array.effect_reverb_array);

		ArrayList<String> reverb_presets = new ArrayList<String>();
		Collections.addAll(reverb_presets, presets_array);

		spPresets = (Spinner) dialogView.findViewById(R.id.spReverb_Presets);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(act,
				android.R.layout.simple_spinner_item, reverb_presets);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spPresets.setAdapter(dataAdapter);
		spPresets.setOnItemSelectedListener(this);

		cbWetOnly = (CheckBox) dialogView.findViewById(R.id.cbReverb_WetOnly);
		cbWetOnly.setOnCheckedChangeListener(this);

		btnSavePreset = (Button) dialogView.findViewById(R.id.btnReverb_Save);
		btnSavePreset.setOnClickListener(this);

		btnLoadPreset = (Button) dialogView.findViewById(R.id.btnReverb_Load);
		btnLoadPreset.setOnClickListener(this);

		// neutral button starts the preview
		builder.setView(dialogView)
				.setTitle(mEffect.GetEffectName())
				.setNeutralButton(R.string.effect_listen, this)
				.setPositiveButton(R.string.button_ok, this)
				.setNegativeButton(R.string.button_cancel, this);

		alertDialog = builder.create();

		// Runs after every control is bound and has its listener, because it dereferences each
		// control and relies on mBlockTextChange to silence those listeners.
		transferDataToWindow();

		// Touching outside the dialog does not cancel it, so edits are dropped only through the
		// cancel button.
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	/**
	 * Returns at once while this class is writing into the fields itself. Otherwise it routes the
	 * change to the handler for that field id, and an unknown id returns before ClearPreset.
	 */
	@Override
	public void onExtendTextChanged(View v, Editable text) {

		if (mBlockTextChange)
			return;

		int id = ((EditTextExtended) v).getId();
		switch (id) {

		case R.id.etReverb_Damping:
			onHfDampingText();
			break;
		case R.id.etReverb_DryGain:
			onDryGainText();
			break;
		case R.id.etReverb_PreDelay:
			onDelayText();
			break;
		case R.id.etReverb_Reverb:
			onReverberanceText();
			break;
		case R.id.etReverb_RoomSize:
			onRoomSizeText();
			break;
		case R.id.etReverb_StereoWidth:
			onStereoWidthText();
			break;
		case R.id.etReverb_ToneHigh:
			onToneHighText();
			break;
		case R.id.etReverb_ToneLow:
			onToneLowText();
			break;
		case R.id.etReverb_WetGain:
			onWetGainText();
			break;
		default:
			return;
		}
		// Each handler clears the flag before returning, so this check passes and every user edit
		// of a known field resets the preset.
		if (!mBlockTextChange)
			ClearPreset();
	}

	/**
	 * Positions 1 to 9 overwrite the nine numeric parameters but not mWetOnly, so choosing
	 * position 3, for example, sets room 16, delay 8 and wet gain -6. Any other position returns
	 * without touching the values or mCurPresetNum, and the flag in transferDataToWindow keeps the
	 * resulting control updates from clearing the selection just made.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		switch (pos) {
		case 1:
			mRoomSize = 70;
			mHfDamping = 99.0;
			mDelay = 20.0;
			mReverberance = 40.0;
			mToneLow = 100.0;
			mToneHigh = 50.0;
			mWetGain = -12.0;
			mDryGain = 0.0;
			mStereoWidth = 70.0;
			break;
		case 2:
			mRoomSize = 50.0;
			mHfDamping = 99.0;
			mDelay = 0.0;
			mReverberance = 50.0;
			mToneLow = 50.0;
			mToneHigh = 100.0;
			mWetGain = -1.0;
			mDryGain = -1.0;
			mStereoWidth = 70.0;
			break;
		case 3:
			mRoomSize = 16.0;
			mHfDamping = 0.0;
			mDelay = 8.0;
			mReverberance = 80.0;
			mToneLow = 0.0;
			mToneHigh = 100.0;
			mWetGain = -6.0;
			mDryGain = 0.0;
			mStereoWidth = 100.0;
			break;
		case 4:
			mRoomSize = 30.0;
			mHfDamping = 50.0;
			mDelay = 10.0;
			mReverberance = 50.0;
			mToneLow = 50.0;
			mToneHigh = 100.0;
			mWetGain = -1.0;
			mDryGain = -1.0;
			mStereoWidth = 100.0;
			break;
		case 5:
			mRoomSize = 30.0;
			mHfDamping = 50.0;
			mDelay = 10.0;
			mReverberance = 50.0;
			mToneLow = 100.0;
			mToneHigh = 0.0;
			mWetGain = -1.0;
			mDryGain = -1.0;
			mStereoWidth = 100.0;
			break;
		case 6:
			mRoomSize = 75.0;
			mHfDamping = 50.0;
			mDelay = 10.0;
			mReverberance = 40.0;
			mToneLow = 100.0;
			mToneHigh = 70.0;
			mWetGain = -1.0;
			mDryGain = -1.0;
			mStereoWidth = 70.0;
			break;
		case 7:
			mRoomSize = 85.0;
			mHfDamping = 50.0;
			mDelay = 10.0;
			mReverberance = 40.0;
			mToneLow = 100.0;
			mToneHigh = 80.0;
			mWetGain = 0.0;
			mDryGain = -6.0;
			mStereoWidth = 90.0;
			break;
		case 8:
			mRoomSize = 90.0;
			mHfDamping = 50.0;
			mDelay = 32.0;
			mReverberance = 60.0;
			mToneLow = 100.0;
			mToneHigh = 50.0;
			mWetGain = 0.0;
			mDryGain = -12.0;
			mStereoWidth = 100.0;
			break;
		case 9:
			mRoomSize = 90.0;
			mHfDamping = 50.0;
			mDelay = 16.0;
			mReverberance = 90.0;
			mToneLow = 100.0;
			mToneHigh = 0.0;
			mWetGain = 0.0;
			mDryGain = -20.0;
			mStereoWidth = 100.0;
			break;
		default:
			return;
		}
		mCurPresetNum = pos;
		transferDataToWindow();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Skipped while the flag is set, so changes made by transferDataToWindow or a text handler
	 * never reach onMoveSlider and clear the preset.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!mBlockTextChange)
			onMoveSlider(seekBar);
	}

	/**
	 * Writes the same keys setDataFromBundle reads, but stores the preset number as 0, so after
	 * recreation the spinner shows no preset even if one had been chosen.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putDouble("mRoomSize", mRoomSize);
		savedInstanceState.putDouble("mDelay", mDelay);
		savedInstanceState.putDouble("mReverberance", mReverberance);
		savedInstanceState.putDouble("mHfDamping", mHfDamping);
		savedInstanceState.putDouble("mToneLow", mToneLow);
		savedInstanceState.putDouble("mToneHigh", mToneHigh);
		savedInstanceState.putDouble("mWetGain", mWetGain);
		savedInstanceState.putDouble("mDryGain", mDryGain);
		savedInstanceState.putDouble("mStereoWidth", mStereoWidth);
		savedInstanceState.putBoolean("mWetOnly", mWetOnly);
		savedInstanceState.putInt("mCurPresetNum", 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Calls onMoveSlider without checking the flag, re-syncing the text and clearing the preset
	 * whenever the user ends a drag.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		onMoveSlider(seekBar);
	}

	/**
	 * Parses each field with Float.parseFloat, without the comma replacement the per-field
	 * handlers apply, and uses Reverb.TrapFloat with the same bounds. Assignments run in order, so
	 * a parse failure leaves the later fields and mWetOnly unchanged and returns false.
	 */
	@Override
	protected boolean transferDataFromWindow() // from dialog controls to fields
	{

		try {
			mRoomSize = Reverb.TrapFloat(Float.parseFloat(etRoomSize.getText()
					.toString()), ROOM_MIN, ROOM_MAX);
			mDelay = Reverb.TrapFloat(Float.parseFloat(etDelay.getText()
					.toString()), DELAY_MIN, DELAY_MAX);
			mReverberance = Reverb.TrapFloat(Float
					.parseFloat(etReverberance.getText().toString()),
					REVERB_MIN, REVERB_MAX);
			mHfDamping = Reverb.TrapFloat(Float.parseFloat(etHfDamping
					.getText().toString()), DAMP_MIN, DAMP_MAX);
			mToneLow = Reverb.TrapFloat(Float.parseFloat(etToneLow.getText()
					.toString()), TLOW_MIN, TLOW_MAX);
			mToneHigh = Reverb.TrapFloat(Float.parseFloat(etToneHigh.getText()
					.toString()), THIGH_MIN, THIGH_MAX);
			mWetGain = Reverb.TrapFloat(Float.parseFloat(etWetGain.getText()
					.toString()), WETGAIN_MIN, WETGAIN_MAX);
			mDryGain = Reverb.TrapFloat(Float.parseFloat(etDryGain.getText()
					.toString()), DRYGAIN_MIN, DRYGAIN_MAX);
			mStereoWidth = Reverb.TrapFloat(Float.parseFloat(etStereoWidth
					.getText().toString()), STEREO_MIN, STEREO_MAX);

			mWetOnly = cbWetOnly.isChecked();

			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Sets the flag first so that each setDoubleValue and setText below is ignored by the change
	 * listeners. Sliders get the full double and the text fields get the truncated integer;
	 * onCheckedChanged merely re-reads the same check box value, and the spinner is moved without
	 * animation to mCurPresetNum.
	 */
	@Override
	protected boolean transferDataToWindow() // from fields to dialog controls
	{
		mBlockTextChange = true;
		this.sbRoomSize.setDoubleValue(mRoomSize);
		this.sbDelay.setDoubleValue(mDelay);
		this.sbReverberance.setDoubleValue(mReverberance);
		this.sbHfDamping.setDoubleValue(mHfDamping);
		this.sbToneLow.setDoubleValue(mToneLow);
		this.sbToneHigh.setDoubleValue(mToneHigh);
		this.sbWetGain.setDoubleValue(mWetGain);
		this.sbDryGain.setDoubleValue(mDryGain);
		this.sbStereoWidth.setDoubleValue(mStereoWidth);

		this.etRoomSize.setText(String.format("%d", (int) mRoomSize));
		this.etDelay.setText(String.format("%d", (int) mDelay));
		this.etReverberance.setText(String.format("%d", (int) mReverberance));
		this.etHfDamping.setText(String.format("%d", (int) mHfDamping));
		this.etToneLow.setText(String.format("%d", (int) mToneLow));
		this.etToneHigh.setText(String.format("%d", (int) mToneHigh));
		this.etWetGain.setText(String.format("%d", (int) mWetGain));
		this.etDryGain.setText(String.format("%d", (int) mDryGain));
		this.etStereoWidth.setText(String.format("%d", (int) mStereoWidth));

		Log.i("reverb", "mCurPresetNum = " + mCurPresetNum);
		this.cbWetOnly.setChecked(mWetOnly);

		spPresets.setSelection(mCurPresetNum, false);
		mBlockTextChange = false;
		return true;
	}

}
