package com.ixvovio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvovio.R;

/**
 * {@link RelativeLayout} with a {@link MinMaxSeekBar} and text for minimum and maximum
 *
 */
public class SeekbarWithMinMaxText extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;

    private MinMaxSeekBar mSeekbar;
    private TextView tvMin;
    private TextView tvMax;
    private TextView tvValue;
    /**
     * Number of decimals used in all three labels. It stays 0 until setFraction is called, so
     * values show as integers.
     */
    private int mFraction;

    public SeekbarWithMinMaxText(Context context) {
        super(context);
        init(null);
    }

    public SeekbarWithMinMaxText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekbarWithMinMaxText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The layout must be inflated before the lookups below. It must contain MinMaxSeekBar
        // minmaxSeekbar and the three TextViews.
        inflate(getContext(), R.layout.seekbar_with_minmax_text, this);

        mSeekbar = (MinMaxSeekBar) findViewById(R.id.minmaxSeekbar);
        mSeekbar.setOnSeekBarChangeListener(this);

        tvMin = (TextView)findViewById(R.id.tvMin);
        tvMax = (TextView)findViewById(R.id.tvMax);
        tvValue = (TextView)findViewById(R.id.tvValue);
    }

    public double getDoubleValue() {
        return mSeekbar.getDoubleValue();
    }

    public double getMaximumValue() {
        return mSeekbar.getMaximumValue();
    }

    public double getMinimumValue() {
        return mSeekbar.getMinimumValue();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The label shows the mapped double value, not the raw progress. String.format uses the
        // default locale for the decimal separator.
        tvValue.setText(String.format("%."+Integer.toString(mFraction)+"f", mSeekbar.getDoubleValue()));

        if (mSeekBarChangeListener != null) {
            // Listeners always receive the inner MinMaxSeekBar, the only bar registered with this
            // class.
            mSeekBarChangeListener.onProgressChanged(mSeekbar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mSeekBarChangeListener != null) {
            mSeekBarChangeListener.onStartTrackingTouch(mSeekbar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mSeekBarChangeListener != null) {
            mSeekBarChangeListener.onStopTrackingTouch(mSeekbar);
        }
    }

    /**
     * Sets the progress state of this seekbar
     * @param value The number to progress this seekbar to
     */
    public void setDoubleValue(double value) {
        mSeekbar.setDoubleValue(value);
    }

    /**
     * Only affects later formatting. Call it before setMinimumValue and setMaximumValue, because
     * their labels are formatted once and are not refreshed here.
     */
    public void setFraction(int fraction) {
        mFraction = fraction;
    }

    /**
     * Maximum value to be read from the seekbar
     * @param value Max value of the seekbar
     */
    public void setMaximumValue(double value) {
        mSeekbar.setMaximumValue(value);
        // The label is read back from the seekbar, not from the argument.
        tvMax.setText(String.format("%."+Integer.toString(mFraction)+"f", mSeekbar.getMaximumValue()));
    }

    /**
     * Minimum value to be read from the seekbar
     * @param value Minimum value of the seekbar
     */
    public void setMinimumValue(double value) {
        mSeekbar.setMinimumValue(value);
        tvMin.setText(String.format("%."+Integer.toString(mFraction)+"f", mSeekbar.getMinimumValue()));
    }

    /**
     * Sets the {@link android.widget.SeekBar.OnSeekBarChangeListener} notified of seekbar changes
     * @param onSeekBarChangeListener {@link android.widget.SeekBar.OnSeekBarChangeListener} that can be manage by the activity to perform some actions.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        // Only one listener is kept. A new one replaces the previous, and null stops forwarding.
        mSeekBarChangeListener = onSeekBarChangeListener;
    }

    /**
     * Sets the step of the seekbar
     * @param step Value to increase each step
     */
    public void setStep(double step) {
        mSeekbar.setStep(step);
    }
}
