/*
 * Measures the dynamic range of interleaved float audio. `init` sizes the buffers. Each `feed`
 * splits samples into 3-second fragments, keeping a running sum of squares and a peak per channel.
 * Each finished fragment stores its RMS and peak. `finish` ranks those values and turns them into
 * a per-channel DR in dB (second-largest peak over the RMS of the loudest fifth of fragments),
 * plus an overall rounded DR. Calls must go `init`, then `feed` any number of times, then
 * `finish`, then the getters.
 */
package com.ixvovio.dynamic_range;

import android.util.Log;

import java.util.Arrays;

public class DynamicRangeCalculation {
    private static final int MAX_CHANNELS = 32;
    private static final int FRAGMENT_LENGTH = 3000;
    private static final int MAX_FRAGMENTS = 32768;
    private final String TAG = "DynamicRangeCalc";
    private int channels;
    int fragment_size;
    int fragment_read;            // frames read in current fragment
    private double[] sum;           // sum of squares in fragment
    private double[] peak;
    private double[][] rms_values;
    private double[][] peak_values;
    int fragment;                 // number of fragments
    boolean fragment_started;

    private double[] mDr; // resulting DR value for each channel
    private int mDrRes;   // overall DR
    private double mPeak[];
    private double mRms[];

    /**
     * Stores the current fragment's values at index `fragment` and advances it. The factor 2 gives
     * a full-scale sine an RMS of 1: its mean square is 0.5, so sqrt(2 * 0.5) = 1.
     */
    private void fragment_finish() {
        for (int ch = 0; ch < channels; ++ch) {
            rms_values[ch][fragment] = Math.sqrt(2.0 * sum[ch] / fragment_read);
            peak_values[ch][fragment] = peak[ch];
        }
        fragment += 1;
        fragment_started = false;
    }

    private boolean fragment_start() {
        // The store arrays hold `MAX_FRAGMENTS` entries, so the limit is 32768 * 3 s = 98304 s of
        // audio; past that, `feed` returns false.
        if (fragment >= MAX_FRAGMENTS) {
            Log.e(TAG, "fragment_start: FATAL ERROR: Input too long! Max length: " +
                    MAX_FRAGMENTS * FRAGMENT_LENGTH / 1000);
            return false;
        }

        for (int ch = 0; ch < channels; ++ch) {
            sum[ch] = 0.0;
            peak[ch] = 0.0;
        }

        fragment_read = 0;
        fragment_started = true;
        return true;
    }

    /**
     * Reverses the array in place; paired with an ascending `Arrays.sort`, this gives descending
     * order.
     */
    private void mirror(double[] mas) {
        for (int i = 0; i < mas.length / 2; i++) {
            double tmp = mas[i];
            mas[i] = mas[mas.length - i - 1];
            mas[mas.length - i - 1] = tmp;
        }
    }

    private void scan_internal(float[] data, int frames, int offset) {
        for (int f = 0; f < frames; ++f) {
            for (int ch = 0; ch < channels; ++ch) {
                // `offset` counts interleaved samples already consumed from `data`, so frame `f`
                // of channel `ch` sits `f * channels + ch` beyond it.
                double current_sample = data[f * channels + offset + ch];
                sum[ch] += current_sample * current_sample;
                double current_sample_abs = Math.abs(current_sample);
                if (peak[ch] < current_sample_abs)
                    peak[ch] = current_sample_abs;
            }
        }
    }

    double to_db(double amplitude) {
        return 20.0 * Math.log10(amplitude);
    }

    /**
     * Closes a partly filled fragment first, so trailing audio shorter than 3 seconds still
     * counts.
     */
    public void finish() {
        if (fragment_started) fragment_finish();

        Log.i(TAG, "finish: Doing some statistics...");

        double top_20pc_rms[] = new double[channels];
        double total_rms[] = new double[channels];

        double second_peak[] = new double[channels];
        double dr_per_channel[] = new double[channels];

        double dr_total_sum = 0;
        int no_sound_channels_cnt = 0;

        for (int ch = 0; ch < channels; ++ch) {
            // The whole 32768-entry array is sorted, but unused slots are 0 and RMS values are
            // never negative, so after reversal the real fragments occupy indices 0 to `fragment -
            // 1`, loudest first.
            Arrays.sort(rms_values[ch]);
            mirror(rms_values[ch]);
            // Averages only the loudest fifth of the fragments, e.g. 100 fragments use the top 20;
            // fewer than 10 fragments use the loudest one.
            int top_20pc_bucket_n = Math.max(1, fragment / 5);

            double sum_rms = 0.0;
            for (int f = 0; f < top_20pc_bucket_n; ++f) {
                sum_rms += rms_values[ch][f] * rms_values[ch][f];
            }
            sum_rms /= top_20pc_bucket_n;
            top_20pc_rms[ch] = Math.sqrt(sum_rms);

            sum_rms = 0.0;
            for (int f = 0; f < fragment; ++f) {
                sum_rms += rms_values[ch][f] * rms_values[ch][f];
            }
            sum_rms /= fragment;
            total_rms[ch] = Math.sqrt(sum_rms);

            Arrays.sort(peak_values[ch]);
            mirror(peak_values[ch]);
            // Uses the second-largest fragment peak, so a single extreme peak does not set the
            // result; a single fragment uses its own peak.
            second_peak[ch] = peak_values[ch][Math.min(1, fragment - 1)];

            // A channel whose largest peak is below 0.001 is treated as silent: its outputs are 0
            // and it is excluded from the overall average.
            if (Math.abs(peak_values[ch][0]) < 0.001) {
                dr_per_channel[ch] = mDr[ch] = 0.0;

                mPeak[ch] = 0.0;
                mRms[ch] = 0.0;
                no_sound_channels_cnt++;
            } else {
                // Calculating DR per channel
                mDr[ch] = dr_per_channel[ch] =
                        to_db(second_peak[ch] / top_20pc_rms[ch]);

                mPeak[ch] = to_db(peak_values[ch][0]);

                mRms[ch] = to_db(total_rms[ch]);
            }

            String res = String.format("Ch. %2d:"
                            + "  Peak %8.2f (%8.2f)"
                            + "   RMS %8.2f (%8.2f)"
                            + "   DR = %6.2f",
                    ch, mPeak[ch], to_db(second_peak[ch]),
                    mRms[ch], to_db(top_20pc_rms[ch]),
                    mDr[ch]);
            dr_total_sum += dr_per_channel[ch];
            Log.i(TAG, "finish: " + res);
        }

        // Calculating overall DR
        mDrRes = 0;
        // Averages only the non-silent channels, e.g. 10.4 and 11.8 give 11.1, rounded to 11; with
        // all channels silent the overall result stays 0.
        if (channels != no_sound_channels_cnt)
            mDrRes = (int) Math.round(dr_total_sum / (channels - no_sound_channels_cnt));
        Log.i(TAG, "finish: Overall dynamic range: DR" + mDrRes);
    }

    public double[] getDr() {
        return mDr;
    }

    public int getDrRes() {
        return mDrRes;
    }

    public double[] getPeak() {
        return mPeak;
    }

    public double[] getRms() {
        return mRms;
    }

    /**
     * Returns false for more than 32 channels. The output arrays always have 32 slots, so indices
     * beyond `channels` read 0.
     */
    public boolean init(int _channels, int _sample_rate) {
        if (_channels > MAX_CHANNELS) {
            Log.e(TAG, "init: FATAL ERROR: Too many channels! Max channels: " + MAX_CHANNELS);
            return false;
        }

        rms_values = new double[_channels][];
        peak_values = new double[_channels][];
        sum = new double[_channels];
        peak = new double[_channels];
        mDrRes = 0;
        mDr = new double[MAX_CHANNELS];
        mPeak = new double[MAX_CHANNELS];
        mRms = new double[MAX_CHANNELS];

        for (int ch = 0; ch < _channels; ++ch) {
            rms_values[ch] = new double[MAX_FRAGMENTS];
            peak_values[ch] = new double[MAX_FRAGMENTS];
            sum[ch] = 0.0;
            peak[ch] = 0.0;
        }

        channels = _channels;
        fragment = 0;
        // Frames per 3-second fragment, e.g. 48000 Hz gives 144000. At 44100 Hz the product is
        // 132300, which the next lines replace with 132480.
        fragment_size = _sample_rate * FRAGMENT_LENGTH / 1000;
        if (fragment_size == 132300)
            fragment_size = 132480;

        fragment_read = 0;
        // Counts as already started, so the first `feed` scans into fragment 0 without calling
        // `fragment_start`.
        fragment_started = true;
        return true;
    }

    /**
     * `frames` here counts interleaved samples; dividing by `channels` gives frames, e.g. 4096
     * stereo samples are 2048 frames.
     */
    public boolean feed(float[] data, int frames) {
        int proceed = frames / channels;
        int offset = 0;
        while (proceed > 0) {
            if (!fragment_started) {
                if (!fragment_start()) {
                    return false;
                }
            }

            // Takes at most what the current fragment still needs. Example: size 144000, 143000
            // already read, 2048 pending: 1000 frames complete the fragment, and the next pass
            // starts a new fragment with the remaining 1048.
            int next = Math.min(fragment_size - fragment_read, proceed);
            scan_internal(data, next, offset);
            offset += next * channels;
            fragment_read += next;
            proceed -= next;

            if (fragment_size <= fragment_read)
                fragment_finish();
        }
        return true;
    }
}
