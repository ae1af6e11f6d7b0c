package com.ixvovio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar holding a double between minimumValue and maximumValue as integer progress 0..getMax().
 * E.g. range 0..10 with getMax 100: 7.5 gives progress 75.
 */
public class MinMaxSeekBar extends SeekBar {

    private final double INITIAL_MINIMUM_VALUE = 0.0;
    private final double INITIAL_MAXIMUM_VALUE = 10.0;
    private final double INITIAL_FLOAT_VALUE = 7.5;

    private double minimumValue = INITIAL_MINIMUM_VALUE;
    private double maximumValue = INITIAL_MAXIMUM_VALUE;

    /**
     * initializes the double values.
     */
    private void initialize() {
        // Runs after super(), once the field initializers have set the range.
        this.setDoubleValue(INITIAL_FLOAT_VALUE);
    }

    public double getMaximumValue() {
        return this.maximumValue;
    }

    public double getMinimumValue() {
        return this.minimumValue;
    }

    public void setMaximumValue (double maxValue) {
        this.maximumValue = maxValue < this.minimumValue ?
                this.minimumValue : maxValue;
        // Both calls use the new range, so the progress fraction is kept and the double value
        // moves with the range.
        this.setDoubleValue(this.getDoubleValue());
    }

    public void setMinimumValue (double minValue) {
        this.minimumValue = minValue > this.maximumValue ?
                this.maximumValue : minValue;
        this.setDoubleValue(this.getDoubleValue());
    }

    //get the current percentage of the value.
    private double currentPercentage () {
        double max = this.getMax();
        double current = this.getProgress();

        return current / max;
    }

    //returns the range of the values.
    private double currentRange () {
        return this.maximumValue - this.minimumValue;
    }

    /**
     * This method returns the double value which is between (or equal to)
     * highest and minimum values.
     * @return the current double value.
     */
    public double getDoubleValue () {
        return this.currentPercentage() * this.currentRange() +this.minimumValue;
    }

    /**
     * use this function to set the current value shown by the seekbar.
     * @param value is the double value to set.
     */
    public void setDoubleValue (double value) {
        if (value < this.minimumValue) {
            value = this.minimumValue;
        }
        if (value > this.maximumValue) {
            value = this.maximumValue;
        }
        // When min equals max this is 0/0; (int) of NaN is 0, so progress becomes 0.
        double percentage = (value - this.minimumValue) / this.currentRange();
        this.setProgress((int) (percentage * this.getMax()));
    }

    /**
     * {@inheritDoc}
     */
    public MinMaxSeekBar (Context context) {
        super(context);

        this.initialize();
    }

    /**
     * {@inheritDoc}
     */
    public MinMaxSeekBar (Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initialize();
    }

    /**
     * {@inheritDoc}
     */
    public MinMaxSeekBar (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initialize();
    }

    public void setStep(double step) {
        double range = Math.abs(maximumValue - minimumValue);
        // Sets the number of steps, e.g. range 10 with step 0.5 gives max 20. Progress is not
        // rescaled, so the double value can change.
        int max = (int)(range / step);
        setMax(max);
    }
}
