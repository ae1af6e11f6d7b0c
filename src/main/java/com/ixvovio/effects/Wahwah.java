/*
 * Wah-wah effect that runs each channel through a biquad filter whose coefficients are recomputed
 * from a cosine LFO. newSimpleMono is called per channel index. At index 0 it allocates the
 * per-channel state arrays, and for every index it resets that channel's state. processSimpleMono
 * filters one channel of an interleaved block in place, and the filter history carries over
 * between blocks. Channel 1 starts half an LFO cycle after channel 0.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

public class Wahwah extends EffectSimpleMono {
  float freq = 1.5f;
  float startphase = 0;
  float depth = 0.7f;
  float freqofs = 0.3f;
  float res = 2.5f;

  private float[] a0;
  private float[] a1;
  private float[] a2;

  private float[] b0;
  private float[] b1;
  private float[] b2;

  /**
   * Coefficients are recomputed only every 30 samples of a channel, not on every sample.
   */
  final int lfoskipsamples = 30;
  private float[] lfoskip;
  private long[] skipcount;
  private float[] phase;
  private float[] xn1;
  private float[] xn2;
  private float[] yn1;
  private float[] yn2;

  public Wahwah(Activity activity, String sound) {
    super(activity, sound);
  }

  public String GetEffectDescription() {
    // startphase is kept in radians but shown in degrees; depth and freqofs are shown as
    // percentages, so depth 0.7 appears as 70.
    return String.format(mParentActivity.getResources()
                    .getString(R.string.effect_wahwah_description),
            GetEffectName(), freq, (float) (180 * startphase / Math.PI), 100 * depth,
            res, 100 * freqofs);
  }

  public String GetEffectMenuName() {
    return mParentActivity.getResources().getString(
            R.string.effect_wahwah_menu_name);
  }

  public String GetEffectName() {
    return mParentActivity.getResources().getString(R.string.effect_wahwah_name);
  }

  public String GetEnglishName() {
    return mParentActivity.getResources().getString(R.string.effect_wahwah_name_eng);
  }

  public String GetProcessName() {
    return mParentActivity.getResources().getString(
            R.string.effect_wahwah_process);
  }

  public DialogFragment getDialog() {
    return WahwahDialog.newInstance(this);
  }

  protected boolean newSimpleMono(int idx) {
    // The arrays are allocated only on index 0, so channel 0 must be initialized before any other
    // channel.
    if (idx == 0) {
      lfoskip = new float[mChannels];
      skipcount = new long[mChannels];
      xn1 = new float[mChannels];
      xn2 = new float[mChannels];
      yn1 = new float[mChannels];
      yn2 = new float[mChannels];
      b0 = new float[mChannels];
      b1 = new float[mChannels];
      b2 = new float[mChannels];
      a0 = new float[mChannels];
      a1 = new float[mChannels];
      a2 = new float[mChannels];
      phase = new float[mChannels];
    }

    // LFO phase advance per sample; for example, 1.5 Hz at 44100 Hz gives 1.5 * 2π / 44100 ≈
    // 0.000214 radians.
    lfoskip[idx] = (float)(freq * 2 * Math.PI / mSampleRate);
    skipcount[idx] = 0;
    xn1[idx] = 0;
    xn2[idx] = 0;
    yn1[idx] = 0;
    yn2[idx] = 0;
    b0[idx] = 0;
    b1[idx] = 0;
    b2[idx] = 0;
    a0[idx] = 0;
    a1[idx] = 0;
    a2[idx] = 0;
    phase[idx] = startphase;

    // Offsetting the second channel by π makes its sweep run opposite to the first channel's.
    if (idx == 1)
      phase[idx] += (float)Math.PI;

    return true;
  }

  protected boolean processSimpleMono(float[] samples, int size, int idx) {
    double omega;
    float sn, cs, alpha;
    float in, out;

    // Starting at idx and stepping by mChannels visits only this channel's interleaved samples.
    for (int i = idx; i < size; i += mChannels) {
      in = samples[i];

      // Do RBJ BPF Evaluation of new coeffs when relevant
      if ((skipcount[idx]++) % lfoskipsamples == 0) {
        // (1 + cos)/2 lies in 0..1 and is scaled by depth*(1 - freqofs) plus freqofs - 1, then by
        // 6 and exponentiated. With the defaults the exponent runs from -4.2 to -1.26, so omega/π
        // sweeps about 0.015 to 0.284.
        omega =  (float) Math.exp(((float) ((1 + Math.cos(skipcount[idx] * lfoskip[idx] +
                        phase[idx])) / 2) * depth * (1.0f - freqofs) + freqofs - 1.0f) * 6.0f);

        omega = (float) (Math.PI * omega);
        sn = (float) Math.sin(omega);
        cs = (float) Math.cos(omega);
        // res divides sin(omega), so a larger res gives a smaller alpha.
        alpha = sn / (2 * res);

        b0[idx] = (1 - cs) / 2;
        b1[idx] = 1 - cs;
        b2[idx] = (1 - cs) / 2;
        a0[idx] = 1 + alpha;
        a1[idx] = -2 * cs;
        a2[idx] = 1 - alpha;
      }
      // Difference equation over the current input, two past inputs and two past outputs,
      // normalized by a0; the four assignments below shift that history.
      out = (b0[idx] * in + b1[idx] * xn1[idx] + b2[idx] * xn2[idx] - a1[idx]
              * yn1[idx] - a2[idx] * yn2[idx]) / a0[idx];

      xn2[idx] = xn1[idx];
      xn1[idx] = in;
      yn2[idx] = yn1[idx];
      yn1[idx] = out;

      // The filtered value is clamped to [-1, 1] and written back in place.
      samples[i] = TrapFloat(out, -1.0f, 1.0f);
    }
    return true;
  }
}
