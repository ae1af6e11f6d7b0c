/*
 * A parameter editor for the second step. Sensitivity, gain and frequency smoothing each appear
 * both as a text field and as a MinMaxSeekBar kept in step, plus a keep-noise flag. Values come
 * from saved state or arguments in onCreate and are pushed into the views by transferDataToWindow.
 * The dialog reads them back through transferDataFromWindow and the getters. The shared
 * mBlockTextChange flag stops a control's listener from reacting while code is updating it from
 * its paired control.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.ixvovio.R;
import com.ixvovio.effects.Effect;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class NoiseReductionParamsFragment extends Fragment
        implements EditTextExtended.TextWatcherExtendedListener, SeekBar.OnSeekBarChangeListener {
    private final String TAG = "NoiseRemoveParams";
    private EditTextExtended etSensitivity;
    private EditTextExtended etGain;
    private EditTextExtended etFreq;

    private MinMaxSeekBar sbSensitivity;
    private MinMaxSeekBar sbGain;
    private MinMaxSeekBar sbFreq;

    private RadioButton rbKeepSignal;
    private RadioButton rbKeepNoise;
    private RadioGroup rgKeepSignalOrNoise;


    /**
     * The same bounds feed the text input filters, the slider ranges and the Effect.TrapDouble
     * calls. Sensitivity is the only range below zero, from -20 to 20.
     */
    private final int SENSITIVITY_MIN = -20;
    private final int SENSITIVITY_MAX = 20;
    private final int GAIN_MIN = 0;
    private final int GAIN_MAX = 48;
    private final int FREQ_MIN = 0;
    private final int FREQ_MAX = 1000;

    /**
     * True while code writes into a text field or slider. Both listener entry points return early
     * then, so the paired control is not rewritten in a loop.
     */
    private boolean mBlockTextChange;

    private Activity mActivity;

    private double mSensitivity;
    private double mGain;
    private double mFreq;
    private boolean mbLeaveNoise;

    public NoiseReductionParamsFragment() {
        // Required empty public constructor
    }

    /**
     * Keys match setDataFromBundle, so one method reads both the arguments and saved state.
     */
    public static NoiseReductionParamsFragment newInstance(double sensitivity, double gain, double freq, boolean keepNoise) {
        NoiseReductionParamsFragment fragment = new NoiseReductionParamsFragment();
        Bundle args = new Bundle();
        args.putDouble("mSensitivity", sensitivity);
        args.putDouble("mGain", gain);
        args.putDouble("mFreq", freq);
        args.putBoolean("mbLeaveNoise", keepNoise);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the slider value into the text with one decimal under the block flag, so the text
     * listener does not parse it back.
     */
    private void onFreqSeekBar() {
        mBlockTextChange = true;
        mFreq = sbFreq.getDoubleValue();
        etFreq.setText(String.format("%.1f", mFreq));
        mBlockTextChange = false;
    }

    /**
     * Commas become dots before parsing, so "12,5" parses as 12.5. The value passes through
     * Effect.TrapDouble with the frequency bounds before moving the slider. Unparsable text such
     * as "" or "-" leaves mFreq and the slider unchanged. The flag is cleared on that path as
     * well, so later edits are still handled.
     */
    private void onFreqText() {
        mBlockTextChange = true;
        String str = etFreq.getText().toString();
        str = str.replace(",", ".");
        try {
            mFreq = Effect.TrapDouble(Double.parseDouble(str), FREQ_MIN, FREQ_MAX);
            sbFreq.setDoubleValue(mFreq);
        } catch (NumberFormatException e) {
            mBlockTextChange = false;
            return;
        }
        mBlockTextChange = false;
    }

    /**
     * Same slider-to-text update for gain, with one decimal under the block flag.
     */
    private void onGainSeekBar() {
        mBlockTextChange = true;
        mGain = sbGain.getDoubleValue();
        etGain.setText(String.format("%.1f", mGain));
        mBlockTextChange = false;
    }

    /**
     * Same parse for gain: comma to dot, then Effect.TrapDouble over 0 to 48 before the slider
     * moves. Unparsable text changes nothing.
     */
    private void onGainText() {
        mBlockTextChange = true;
        String str = etGain.getText().toString();
        str = str.replace(",", ".");
        try {
            mGain = Effect.TrapDouble(Double.parseDouble(str), GAIN_MIN, GAIN_MAX);
            sbGain.setDoubleValue(mGain);
        } catch (NumberFormatException e) {
            mBlockTextChange = false;
            return;
        }
        mBlockTextChange = false;
    }


    /**
     * Dispatches by slider id. A seek bar with another id is ignored.
     */
    private void onMoveSlider(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sbNoiseRem_Sensitivity:
                onSensitivitySeekBar();
                break;
            case R.id.sbNoiseRem_Gain:
                onGainSeekBar();
                break;
            case R.id.sbNoiseRem_Freq:
                onFreqSeekBar();
                break;
        }
    }

    /**
     * Same slider-to-text update for sensitivity, which can write a negative value.
     */
    private void onSensitivitySeekBar() {
        mBlockTextChange = true;
        mSensitivity = sbSensitivity.getDoubleValue();
        etSensitivity.setText(String.format("%.1f", mSensitivity));
        mBlockTextChange = false;
    }

    /**
     * Same parse for sensitivity over -20 to 20. The key listener admits '-', so input such as
     * "-7,5" becomes -7.5.
     */
    private void onSensitivityText() {
        mBlockTextChange = true;
        String str = etSensitivity.getText().toString();
        str = str.replace(",", ".");
        try {
            mSensitivity = Effect.TrapDouble(Double.parseDouble(str), SENSITIVITY_MIN, SENSITIVITY_MAX);
            sbSensitivity.setDoubleValue(mSensitivity);
        } catch (NumberFormatException e) {
            mBlockTextChange = false;
            return;
        }
        mBlockTextChange = false;
    }

    /**
     * Missing keys read as 0 or false.
     */
    private void setDataFromBundle(Bundle savedInstanceState) {
        mSensitivity = savedInstanceState.getDouble("mSensitivity");
        mGain = savedInstanceState.getDouble("mGain");
        mFreq = savedInstanceState.getDouble("mFreq");
        mbLeaveNoise = savedInstanceState.getBoolean("mbLeaveNoise");
    }

    public double getFreq() {
        return mFreq;
    }

    public double getGain() {
        return mGain;
    }

    public double getSensitivity() {
        return mSensitivity;
    }

    public boolean isLeaveNoise() {
        return mbLeaveNoise;
    }

    /**
     * Saved state first, otherwise arguments. With neither, all values stay 0 and false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view while detached, before any field is assigned.
        if (getActivity() == null) {
            return null;
        }
        mActivity = getActivity();

        View view = inflater.inflate(R.layout.noise_removal_params_fragment, null);

        // Each text field gets a range filter, a key listener limited to digits, dot, comma and
        // minus, and this fragment as its change listener.
        etSensitivity = (EditTextExtended) view.findViewById(R.id.etNoiseRem_Sensitivity);
        etSensitivity.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(SENSITIVITY_MIN, SENSITIVITY_MAX)});
        etSensitivity.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etSensitivity.setExtendedTextChangedListener(this);

        etGain = (EditTextExtended) view.findViewById(R.id.etNoiseRem_Gain);
        etGain.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(GAIN_MIN, GAIN_MAX)});
        etGain.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etGain.setExtendedTextChangedListener(this);

        etFreq = (EditTextExtended) view.findViewById(R.id.etNoiseRem_Freq);
        etFreq.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(FREQ_MIN, FREQ_MAX)});
        etFreq.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etFreq.setExtendedTextChangedListener(this);

        // Each slider is given the same bounds as its text field.
        sbSensitivity = (MinMaxSeekBar) view.findViewById(R.id.sbNoiseRem_Sensitivity);
        sbSensitivity.setMinimumValue(SENSITIVITY_MIN);
        sbSensitivity.setMaximumValue(SENSITIVITY_MAX);
        sbSensitivity.setOnSeekBarChangeListener(this);

        sbGain = (MinMaxSeekBar) view.findViewById(R.id.sbNoiseRem_Gain);
        sbGain.setMinimumValue(GAIN_MIN);
        sbGain.setMaximumValue(GAIN_MAX);
        sbGain.setOnSeekBarChangeListener(this);

        sbFreq = (MinMaxSeekBar) view.findViewById(R.id.sbNoiseRem_Freq);
        sbFreq.setMinimumValue(FREQ_MIN);
        sbFreq.setMaximumValue(FREQ_MAX);
        sbFreq.setOnSeekBarChangeListener(this);


        rgKeepSignalOrNoise = (RadioGroup) view.findViewById(R.id.rgNoiseRem_KeepSignalOrNoise);
        rbKeepSignal = (RadioButton) view.findViewById(R.id.rbNoiseRem_KeepSignal);
        rbKeepNoise = (RadioButton) view.findViewById(R.id.rbNoiseRem_KeepNoise);

        // the keep signal / keep noise choice is hidden
        rgKeepSignalOrNoise.setVisibility(View.GONE);

        // Must come after every view field is assigned, because it writes to all of them.
        transferDataToWindow();

        return view;
    }

    /**
     * Ignored while the block flag is set. Otherwise it dispatches to the handler for the field's
     * id.
     */
    @Override
    public void onExtendTextChanged(View view, Editable s) {
        if (mBlockTextChange) {
            return;
        }
        switch (((EditTextExtended) view).getId()) {
            case R.id.etNoiseRem_Sensitivity:
                onSensitivityText();
                break;
            case R.id.etNoiseRem_Gain:
                onGainText();
                break;
            case R.id.etNoiseRem_Freq:
                onFreqText();
                break;
        }
    }

    /**
     * fromUser is not checked. Programmatic setDoubleValue calls are filtered by the block flag
     * instead.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!mBlockTextChange) {
            onMoveSlider(seekBar);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("mSensitivity", mSensitivity);
        outState.putDouble("mGain", mGain);
        outState.putDouble("mFreq", mFreq);
        outState.putBoolean("mbLeaveNoise", mbLeaveNoise);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Reparses every field the same way as the text handlers. A field that fails to parse keeps
     * its previous value and only prints the stack trace.
     */
    public void transferDataFromWindow() {
        try {
            mSensitivity = Effect.TrapDouble(Double.parseDouble(etSensitivity.getText().toString().replace(",", ".")), SENSITIVITY_MIN, SENSITIVITY_MAX);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            mGain = Effect.TrapDouble(Double.parseDouble(etGain.getText().toString().replace(",", ".")), GAIN_MIN, GAIN_MAX);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            mFreq = Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The radio group is hidden and transferDataToWindow sets these buttons from mbLeaveNoise,
        // so this reads back the passed or restored choice.
        mbLeaveNoise = rbKeepNoise.isChecked();
    }

    /**
     * Sets the sliders, then the text, all under the block flag so that neither listener rewrites
     * the other. The two radio buttons mirror mbLeaveNoise. Always returns true.
     */
    protected boolean transferDataToWindow() {
        mBlockTextChange = true;
        sbSensitivity.setDoubleValue(mSensitivity);
        sbGain.setDoubleValue(mGain);
        sbFreq.setDoubleValue(mFreq);

        etSensitivity.setText(String.format("%.1f", mSensitivity));
        etGain.setText(String.format("%.1f", mGain));
        etFreq.setText(String.format("%.1f", mFreq));
        rbKeepSignal.setChecked(!mbLeaveNoise);
        rbKeepNoise.setChecked(mbLeaveNoise);
        mBlockTextChange = false;
        return true;
    }
}
