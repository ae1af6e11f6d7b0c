/*
 * Compresses audio dynamics in two passes per channel. Pass 1 builds an envelope from the peak or
 * running RMS level, shapes it with attack and decay, and scales each sample by (threshold /
 * envelope) raised to the compression exponent. Pass 2 runs only when normalizing and divides the
 * samples by the largest compressed magnitude. Init loads the settings from shared preferences and
 * AfterPromptUser stores them back. initPass1 clears initialazed so that the first newTrackPass1
 * of each run rebuilds the linear values from the dB settings.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;

public class Compressor extends EffectTwoPassSimpleMono {

    boolean mNormalize = true;
    boolean mUsePeak = false;
    /**
     * Linear amplitude; newTrackPass1 overwrites it from mThresholdDB, e.g. -12 dB gives about
     * 0.251.
     */
    double mThreshold = 0.25;
    double mAttackTime = 0.2; // seconds
    double mDecayTime = 1.0; // seconds
    double mRatio = 2.0;
    double mCompression = 0.5;
    double mThresholdDB = -12.0;
    double mNoiseFloorDB = -40.0;
    double mNoiseFloor = 0.01;

    /**
     * Capacity of mFollow1 and mFollow2; twoBufferProcessPass1 refuses longer buffers.
     */
    int mFollowLen = 0;
    boolean initialazed;
    double[] mRMSSum;
    double[] mLastLevel;
    /**
     * One 100-entry ring of squared samples per channel, used for the running RMS.
     */
    double[][] mCircle;
    int mCircleSize;
    int[] mCirclePos;
    int[] mNoiseCounter;
    double mAttackFactor;
    double mAttackInverseFactor;
    double mDecayFactor;
    /**
     * Shared by all channels, which use interleaved indices; mFollow1 holds the envelope of the
     * buffer being compressed, and mFollow2 holds the envelope of the lookahead buffer.
     */
    float[] mFollow1;
    float[] mFollow2;
    /**
     * Largest compressed magnitude per channel, used as the pass 2 divisor.
     */
    double[] mMax;

    SharedPreferences mPreferences;

    public Compressor(Activity activity, String filename) {
        super(activity,filename);
    }

    @Override
    public boolean Init() {
        // Key names must match those written in AfterPromptUser; values are stored as floats.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        mThresholdDB = mPreferences.getFloat("Compressor_ThresholdDB", -12.0F);
        mNoiseFloorDB = mPreferences.getFloat("Compressor_NoiseFloorDB", -40.0F);
        mRatio = mPreferences.getFloat("Compressor_Ratio", 2.0F);
        mAttackTime = mPreferences.getFloat("Compressor_AttackTime", 0.2F);
        mDecayTime = mPreferences.getFloat("Compressor_DecayTime", 1.0F);

        mNormalize = mPreferences.getBoolean("Compressor_Normalize", true);
        mUsePeak = mPreferences.getBoolean("Compressor_UsePeak", false);

        initialazed = false;

        return true;
    }

    /**
     * In RMS mode the envelope is clamped at mThreshold or above, so the gain is at most 1. For
     * example, with mThreshold 0.251, compression 0.5 and envelope 1.0, a sample is multiplied by
     * about 0.501.
     */
    private float DoCompression(float value, double thresh, int channel) {
        float res;
        if (mUsePeak) {
            // Use the peak value to obtain the amount to compress by (0.0-1.0)
            res = (float) (value * Math.pow(1 / thresh, mCompression));
        } else {
            // Use the RMS value to obtain the amount to compress by (0.0-1.0)
            res = (float) (value * Math.pow(mThreshold / thresh, mCompression));
        }
        if (mMax[channel] < Math.abs(res))
            mMax[channel] = Math.abs(res);

        return res;
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_compressor_name);
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_compressor_menu_name);
    }

    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_compressor_name_eng);
    }

    @Override
    public String GetEffectDescription() {
        return "";
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_compressor_process);
    }

    // Running RMS over a circular buffer of squared samples
    float AvgCircle(float avg, int channel) {
        // Subtract the squared sample leaving the ring before storing the new one, so the sum
        // always covers the latest 100 squares.
        mRMSSum[channel] -= mCircle[channel][mCirclePos[channel]];
        mCircle[channel][mCirclePos[channel]] = avg * avg;
        mRMSSum[channel] += mCircle[channel][mCirclePos[channel]];
        avg = (float) Math.sqrt(mRMSSum[channel] / mCircleSize);
        mCirclePos[channel] = (mCirclePos[channel] + 1) % mCircleSize;

        return avg;
    }

    /**
     * Rebuilds the sum from the ring entries, discarding rounding error built up by repeated add
     * and subtract in AvgCircle.
     */
    void FreshenCircle(int channel) {
        mRMSSum[channel] = 0;

        for (int i = 0; i < mCircleSize; i++)
            mRMSSum[channel] += mCircle[channel][i];
    }

    // Is executed also in case of stereo
    private void Follow(float[] buffer, float[] outputFollow, int len,
                        float[] previousFollow, int previousLen,
                        int channel) {
        double level;

        if (!mUsePeak)
            FreshenCircle(channel);
        level = mLastLevel[channel];

        for (int i = channel; i < len; i += mChannels) {
            double curlevel;
            if (mUsePeak)
                curlevel = Math.abs(buffer[i]);
            else
                curlevel = AvgCircle(buffer[i], channel);

            // Counts consecutive samples below the noise floor; any louder sample resets the
            // count.
            if (curlevel < mNoiseFloor)
                mNoiseCounter[channel]++;
            else
                mNoiseCounter[channel]=0;

            // At 100 or more quiet samples the envelope is held rather than decayed. newTrackPass1
            // starts the count at 100, so the level stays frozen until a sample reaches the floor.
            if (mNoiseCounter[channel] < 100) {
                level *= mDecayFactor;
                if (level < mThreshold)
                    level = mThreshold;
                if (curlevel > level)
                    level = curlevel;
            }
            outputFollow[i] = (float) level;
        }
        mLastLevel[channel] = level;

        // Apply attack to "turn off" the beginning of song for the
        // very first block in the group of blocks that will have
        // compression applied
        level = mLastLevel[channel];
        // Walks backward from the last sample of this channel, letting a later loud level fade by
        // the attack factor. This raises the envelope ahead of an onset, so gain reduction starts
        // before the peak.
        for (int i = len - mChannels + channel; i >= channel; i -= mChannels) {
            level *= mAttackInverseFactor;
            if (level < mThreshold)
                level = mThreshold;
            if (outputFollow[i] < level)
                outputFollow[i] = (float) level;
            else
                level = outputFollow[i];
        }

        // Apply attack to all previous blocks
        if (previousFollow != null && previousLen > 0) {
            // Do reverse end of previous that overlaps
            // just before the beginning of the attack
            for (int i = previousLen - mChannels + channel; i > channel; i -= mChannels) {
                level *= mAttackInverseFactor;
                if (level < mThreshold)
                    level = mThreshold;
                // Stops at the first previous value already at or above the fading level. The
                // return also skips the forward passes and the mLastLevel update below.
                if (previousFollow[i] < level)
                    previousFollow[i] = (float) level;
                else
                    return;
            }

            // Do forward end of previous that overlaps
            // the attack
            level = previousFollow[channel];
            for (int i = channel + mChannels; i < previousLen; i += mChannels) {
                level *= mAttackFactor;

                // Forward pass limits how fast the envelope may rise, growing by mAttackFactor per
                // sample from the first previous value.
                if (previousFollow[i] > level)
                    previousFollow[i] = (float) level;
                else
                    return;
            }

            // Do the current buffer
            for (int i = channel; i < len; i += mChannels) {
                level *= mAttackFactor;

                if (outputFollow[i] > level)
                    outputFollow[i] = (float) level;
                else
                    return;
            }
            // Reached only when no early return occurred.
            mLastLevel[channel] = level;
        }
    }

    public boolean AfterPromptUser() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat("Compressor_ThresholdDB", (float) mThresholdDB);
        editor.putFloat("Compressor_NoiseFloorDB", (float) mNoiseFloorDB);
        editor.putFloat("Compressor_Ratio", (float) mRatio);
        editor.putFloat("Compressor_AttackTime", (float) mAttackTime);
        editor.putFloat("Compressor_DecayTime", (float) mDecayTime);

        editor.putBoolean("Compressor_Normalize", mNormalize);
        editor.putBoolean("Compressor_UsePeak", mUsePeak);
        editor.apply();
        return true;
    }

    @Override
    protected boolean initPass1() {
        // Each run (preview or apply) recomputes the derived values from the current settings.
        initialazed = false;
        // Without normalization, the framework is told to skip the second pass entirely.
        if (!mNormalize)
            disableSecondPass();

        mFollow1 = new float[maxBufferLen];
        mFollow2 = new float[maxBufferLen];
        mFollowLen = maxBufferLen;

        return true;
    }

    @Override
    protected boolean initPass2() {
        return mNormalize;
    }

    @Override
    protected boolean newTrackPass1(int channel) {
        if (!initialazed) {
            mLastLevel = new double[mChannels];
            mRMSSum = new double[mChannels];
            mCirclePos = new int[mChannels];
            mCircle = new double[mChannels][];
            mNoiseCounter = new int[mChannels];

            // dB to linear amplitude: -12 dB gives about 0.251 and -40 dB gives 0.01.
            mThreshold = Math.pow(10.0, mThresholdDB / 20.0);
            mNoiseFloor = Math.pow(10.0, mNoiseFloorDB / 20.0);

            Log.i("Compressor", "mThreshold = "+mThreshold);
            Log.i("Compressor", "mRatio = "+mRatio);

            // Per-sample factor whose product over the attack time equals mThreshold. For example,
            // at 44100 Hz and 0.2 s: ln(0.251) / 8820.5 is about -1.57e-4, a factor of about
            // 0.99984.
            mAttackInverseFactor = Math.exp(Math.log(mThreshold) / (mSampleRate * mAttackTime + 0.5));
            mAttackFactor = 1.0 / mAttackInverseFactor;
            // Same construction over the decay time, e.g. 1.0 s gives 44100.5 steps.
            mDecayFactor = Math.exp(Math.log(mThreshold) / (mSampleRate * mDecayTime + 0.5));

            // Ratio 2 gives exponent 0.5; a ratio of 1 or below gives 0, making every gain pow(x,
            // 0) = 1.
            if (mRatio > 1)
                mCompression = 1.0 - (1.0 / mRatio);
            else
                mCompression = 0.0;

            mMax = new double[mChannels];
            initialazed = true;
        }

        //initialize all channel variables individually
        mNoiseCounter[channel] = 100;
        // Start the envelope at the threshold, which is its floor.
        mLastLevel[channel] = mThreshold;

        // Create and clear circular buffer for this channel
        mCircleSize = 100;
        mCircle[channel] = new double[mCircleSize];
        for (int i = 0; i < mCircleSize; i++)
            mCircle[channel][i] = 0.0;

        mCirclePos[channel] = 0;
        mRMSSum[channel] = 0.0;
        mMax[channel] = 0.0;    // Needed for the normalization scheme

        return true;
    }

    @Override
    protected boolean processPass2(float[] buffer, int len, int channel) {
        // A silent channel keeps mMax at 0 and is left untouched instead of being divided by zero.
        // Otherwise, a max of 0.5 doubles every sample, so the peak becomes 1.0.
        if (mMax[channel] != 0) {
            for (int i = channel; i < len; i += mChannels)
                buffer[i] /= mMax[channel];
        }
        return true;
    }

    @Override
    protected boolean twoBufferProcessPass1(float[] buffer, int previousLen,
                                            float[] nextBuffer, int nextLen,
                                            int channel) {
        // Follow arrays are sized by maxBufferLen in initPass1; larger buffers fail the pass.
        if (previousLen > mFollowLen || nextLen > mFollowLen)
            return false;

        // A null current buffer marks the first call. The starting level is seeded with the larger
        // of mThreshold and the lookahead's highest absolute sample.
        if (buffer == null) {
            mLastLevel[channel] = mThreshold;
            for (int i = channel; i < nextLen; i += mChannels)
                if (mLastLevel[channel] < Math.abs(nextBuffer[i]))
                    mLastLevel[channel] = Math.abs(nextBuffer[i]);
        }

        // The lookahead's envelope goes into mFollow2 while Follow may still adjust mFollow1's
        // attack. mFollow1 was computed on the previous call for the buffer now being compressed.
        // Copying mFollow2 over mFollow1 waits until the last active channel, because every
        // channel shares these arrays.
        if (nextBuffer != null)
            Follow(nextBuffer, mFollow2, nextLen, mFollow1, previousLen, channel);

        // Now apply the compression or expansion to the current buffer

        // compress or expand
        if (buffer != null)
            for (int i = channel; i < previousLen; i += mChannels) {
                buffer[i] = DoCompression(buffer[i], mFollow1[i], channel);
            }

        // Move follow 2 to follow 1 to be used when this buffer is
        // processed since at that time it will have just been marked
        // as active
        if (mSoundFile.isLastActive(channel))
            System.arraycopy(mFollow2, 0, mFollow1, 0, nextLen);

        return true;
    }


    @Override
    public DialogFragment getDialog() {
        return CompressorDialog.newInstance(this);
    }
}
