/*
 * Ten-band equalizer whose filtering runs in the native library loaded at class load.
 * newSimpleMono creates a single native instance when channel 0 starts, passing the channel count,
 * sample rate, gains and frequency table. processSimpleMono then hands each channel's buffer to
 * native code with the stored handle, and EndProcess closes that handle before the base cleanup.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

public class Equalizer extends EffectSimpleMono
{

  static
  {
    System.loadLibrary("equalizer");
  }

  protected final float[] mFreq = {15.75f, 31.5f, 63.0f, 125.0f, 250.0f, 500.0f, 1000.0f, 2000.0f, 4000.0f, 8000.0f, 16000.0f, 32000.0f};

  protected final int mBandsNum = 10;
  /**
   * Eleven gains in dB: index 0 is the preamp and indices 1 to 10 are the bands, matching the
   * dialog's slider order.
   */
  protected int[] mBands = new int[mBandsNum + 1];

  /**
   * Native instance handle; 0 means initialization failed.
   */
  private int handle;

  private native int initialaze(int channel, float sample_rate, int[] bands, float[] freq, int bandsNum);

  private native int processchannel(int handle, float[] buffer, int len, int channel);
  private native int close(int handle);
  public Equalizer(Activity activity, String file)
  {
    super(activity, file);
  }

  @Override
  public boolean EndProcess(boolean needPreview)
  {
    // Releases native state first, then lets the base class finish the file work.
    close();
    return super.EndProcess(needPreview);
  }

  @Override
  public String GetEffectMenuName()
  {
    return mParentActivity.getResources().getString(R.string.effect_equalizer_menu_name);
  }

  @Override
  public String GetEffectName()
  {
    return mParentActivity.getResources().getString(R.string.effect_equalizer_name);
  }

  @Override
  public String GetEnglishName()
  {
    return mParentActivity.getResources().getString(R.string.effect_equalizer_name_eng);
  }

  @Override
  public String GetProcessName()
  {
    return mParentActivity.getResources().getString(R.string.effect_equalizer_process);
  }
  public void close()
  {
    close(handle);
  }

  @Override
  public DialogFragment getDialog()
  {
    return EqualizerDialog.newInstance(this);
  }
  public boolean init(int channel, float sample_rate, int[] bands, float[] freq, int bandsNum)
  {
    handle = initialaze(channel, sample_rate, bands, freq, bandsNum);
    return handle != 0;
  }

  @Override
  protected boolean newSimpleMono(int channel)
  {
    // Only channel 0 creates the native instance; the other channels share it, so this always
    // succeeds for them.
    return (channel != 0) || init(mChannels, mSampleRate, mBands, mFreq, mBandsNum);
  }

  @Override
  protected boolean processSimpleMono(float[] buffer, int len, int channel)
  {
    // The native return value is ignored, so this always reports success.
    process_channel(buffer, len, channel);
    return true;
  }

  public void process_channel(float[] buffer, int len, int channel)
  {
    processchannel(handle, buffer, len, channel);
  }

}
