package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;

/**
 * Leveler Effect<br />
 * <br />
 * Leveler modifies each sample to see how far away from zero it, duplicates what a skilled audio operator would do with a pot<br />
 */
public class Leveler extends EffectSimpleMono {

    private final int NUM_PASSES_CHOICES = 5;
    private final int LEVELER_FACTORS = 6;

    protected int mLevellerNumPasses;
    protected int mLevellerDbChoiceIndex;
    protected double mLevellerDbSilenceThreshold;

    /**
     * Upper amplitude bounds of six buckets, tested in ascending order. Entry 1 is replaced by the
     * silence threshold in CalcLevellerFactors.
     */
    private double[] gLimit = {0.0001, 0.0, 0.1, 0.3, 0.5, 1.0};
    private double[] gAdjLimit = new double[LEVELER_FACTORS];
    private double[] gAddOnValue = new double[LEVELER_FACTORS];
    /**
     * Slope per bucket. Near-silence and samples above 0.5 are scaled down, while samples between
     * the threshold and 0.5 are raised by 1.2.
     */
    private double[] gAdjFactor = {0.8, 1.0, 1.2, 1.2, 1.0, 0.8};

    SharedPreferences mPreferences;

    public Leveler(Activity parentActivity, String FileName) {
        super(parentActivity, FileName);
    }

    /**
     * Maps one sample through the piecewise-linear curve of the first bucket whose limit is not
     * below its magnitude.
     */
    private float LevelOneFrame (float in) {

        float out, sign;
        float cur;

        //TODO: Edge case of NaN and INF should not occur here

        if (in < 0){
            sign = -1.0f;
        } else {
            sign = 1.0f;
        }

        cur = Math.abs(in);

        for (int index = 0; index < LEVELER_FACTORS; index++){
            if (cur <= gLimit[index]) {
                // The offset is applied with the sample's sign, so negative samples get the mirror
                // of the positive curve.
                out = in * (float) gAdjFactor[index] + (float) (gAddOnValue[index] * sign);
                return out;
            }
        }
        // No limits were matched, seem to fall right through to here
        return 0.99f;
    }

    /**
     * Persists the chosen passes and dB index. mLevellerDbSilenceThreshold must already be set,
     * because the recalculation reads it rather than the index.
     */
    public boolean AfterPromptUser() {
        // Save the values so we remember next time
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("LevellerNumPasses", mLevellerNumPasses);
        editor.putInt("LevellerDbChoiceIndex", mLevellerDbChoiceIndex);
        editor.commit();
        CalcLevellerFactors();
        return true;
    }

    /**
     * Chooses each bucket's offset so the curve is continuous: at the previous limit, the new
     * bucket yields exactly the previous adjusted limit.
     */
    public void CalcLevellerFactors() {

        // Fill in boundaries - low value
        gLimit[1] = mLevellerDbSilenceThreshold;

        //boundary zero is always zero
        double prevLimit;

        gAddOnValue[0] = 0;
        gAdjLimit[0] = gLimit[0] * gAdjFactor[0];

        // index == 5  Bucket only entered if above 0.5
        for (int index = 1; index < LEVELER_FACTORS; index++) {
            // Worked example with threshold 0.01: gAdjLimit[0] = 0.00008. Bucket 1 offset =
            // 0.00008 - 0.0001 = -0.00002, and gAdjLimit[1] = 0.00998. Bucket 2 offset = 0.00998 -
            // 0.012 = -0.00202.
            prevLimit = gLimit[index - 1] * gAdjFactor[index];                  // upper point of previous bucket
            gAddOnValue[index] = gAdjLimit[index - 1] - prevLimit;     // adjusted upper limit of previous bucket
            gAdjLimit[index] = gLimit[index]  * gAdjFactor[index] + gAddOnValue[index];
        }
    }

    /**
     * @return true if user chose to Skip Effect (i.e., 0 passes chosen), false otherwise
     */
    public boolean CheckWhetherSkipEffect() {
        if (mLevellerNumPasses == 0)    // If user chose 0 passes, skip effect
            return true;
        else
            return false;
    }

    //
    // This group of methods just overrides the menu name used for this effect
    //
    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_leveler_menu_name);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_leveler_name);
    }

    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_leveler_name_eng);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_leveler_process);
    }

    /**
     * Get values from the effects preferences<br />
     */
    @Override
    public boolean Init() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        SharedPreferences.Editor editor = mPreferences.edit();

        // Stored pass counts outside 1..NUM_PASSES_CHOICES are reset to 1 and written back. A
        // missing value defaults to 2.
        mLevellerNumPasses = mPreferences.getInt("LevellerNumPasses", 2);
        if (mLevellerNumPasses <= 0  ||  mLevellerNumPasses > NUM_PASSES_CHOICES) {
            mLevellerNumPasses = 1;
            editor.putInt("LevellerNumPasses", mLevellerNumPasses);
        }
        Log.i("leveler", "Get LevellerNumPasses = " + mLevellerNumPasses);

        mLevellerDbChoiceIndex = mPreferences.getInt("LevellerDbChoiceIndex", 10);
        // A stored index outside the DbChoices range is reset to 0 (-20 dB). This keeps the lookup
        // into Db2Signal below in bounds.
        if (mLevellerDbChoiceIndex < 0  ||  mLevellerDbChoiceIndex >= LevelerEnums.NumDbChoices) {
            mLevellerDbChoiceIndex = 0;
            editor.putInt("LevellerDbChoiceIndex", mLevellerDbChoiceIndex);
        }
        Log.i("leveler", "Get LevellerDbChoiceIndex = " + mLevellerDbChoiceIndex);

        editor.commit();
        // The threshold must be set before CalcLevellerFactors, which copies it into gLimit[1].
        mLevellerDbSilenceThreshold = LevelerEnums.Db2Signal[mLevellerDbChoiceIndex];

        CalcLevellerFactors();
        return true;
    }

    /**
     * Get our effect UI
     * @return
     */
    @Override
    public DialogFragment getDialog() {
        return LevelerDialog.newInstance(this);
    }

    @Override
    protected boolean processSimpleMono(float[] buffer, int curFrame, int endFrame) {
        // Each pass runs over the output of the previous one, so the curve compounds with the
        // number of passes.
        for (int pass = 0; pass < mLevellerNumPasses; pass++) {   // Make multiple passes over audio if chosen
            for (int j = endFrame; j < curFrame; j+=mChannels) {
                buffer[j] = LevelOneFrame(buffer[j]);
            }
        }
        return true;
    }
}
