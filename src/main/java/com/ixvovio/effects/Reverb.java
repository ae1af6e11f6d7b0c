/*
 * Applies a reverb to one or two enabled channels of a sound through a native library. The native
 * instance is addressed by an int handle. processPass first calls newSimple, which picks the
 * channels and creates the instance with the current parameters. It then reads the frame range in
 * float blocks through the process listener. Each block is decoded, split into per-channel
 * buffers, reverberated natively, clamped to [-1, 1], written back and saved. EndProcess releases
 * the native instance before the base class finishes.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class Reverb extends EffectSimpleMono {
  float[] mBufferLeft;
  float[] mBufferRight;
  int mChannel1;
  int mChannel2;
  private int handle;

  /**
   * Reverb parameters are passed to the native initializer in the order of init's signature and
   * are also formatted into the description.
   */
  double mRoomSize = 75;

  double mDelay = 10;

  double mReverberance = 50;

  double mHfDamping = 50;

  double mToneLow = 100;

  double mToneHigh = 100;

  double mWetGain = -1;

  double mDryGain = -1;

  double mStereoWidth = 100;

  boolean mWetOnly = false;

  public Reverb(Activity activity, String sound) {
    super(activity, sound);
  }

  @Override
  public boolean CheckWhetherSkipEffect(SoundFile sf) {
    return isSkip(sf);
  }

  @Override
  public boolean CheckWhetherSkipInMenu(SoundFile sf) {
    return isSkip(sf);
  }

  @Override
  public boolean EndProcess(boolean critFail) {
    close();
    return super.EndProcess(critFail);
  }

  /**
   * Null sounds and sounds with fewer than one or more than two channels are skipped both in the
   * menu and at processing time.
   */
  private boolean isSkip(SoundFile sf) {
    return (sf == null) || (sf.getChannels() < 1) || (sf.getChannels() > 2);
  }

  public String GetEffectDescription() {
    // Arguments must match the placeholders of the description resource in order; mWetOnly is
    // passed as the text "true" or "false".
    return String.format(mParentActivity.getResources()
                    .getString(R.string.effect_reverb_description),
            GetEffectName(), mRoomSize, mDelay, mReverberance, mHfDamping, mToneLow, mToneHigh, mWetGain, mDryGain, mStereoWidth, mWetOnly ? "true" : "false");
  }

  public String GetEffectMenuName() {
    return mParentActivity.getResources().getString(
            R.string.effect_reverb_menu_name);
  }

  public String GetEffectName() {
    return mParentActivity.getResources().getString(R.string.effect_reverb_name);
  }

  public String GetEnglishName() {
    return mParentActivity.getResources().getString(R.string.effect_reverb_name_eng);
  }

  public String GetProcessName() {
    return mParentActivity.getResources().getString(R.string.effect_reverb_process);
  }

  public void close() {
    close(handle);
  }

  protected boolean doReadBlock(byte[] buffer,
                                float[] samples,
                                int fileOffset,
                                int startFrame,
                                int endFrame,
                                int countBytes,
                                int channels) {
    if (!WavReader.byte2f_array(countBytes, buffer, fileOffset, samples, 0))
      return false;

    // Only true when processPass has flagged that the range ends at the last frame and this block
    // reaches mEndFrame.
    boolean isEnd = (mHasEnd) && (startFrame + fileOffset / channels == endFrame);

    // Decoding, processing and saving run in that order, and a failure at any step stops the block
    // with false.
    if (!processSimple(samples, fileOffset / countBytes))
      return false;

    if (!saveProcessData(buffer, samples, fileOffset, countBytes, isEnd, true))
      return false;

    return true;
  }

  @Override
  public DialogFragment getDialog() {
    return ReverbDialog.newInstance(this);
  }

  public boolean init(double sampleRate, double roomSize,
                      double delay, double reverberance, double hfDamping,
                      double toneLow, double toneHigh, double wetGain,
                      double dryGain, double stereoWidth,
                      boolean mbWetOnly, boolean stereo, int blockSize) {
    // A zero handle means the native side could not create an instance.
    handle = initialaze(sampleRate, roomSize, delay, reverberance, hfDamping,
            toneLow, toneHigh, wetGain, dryGain, stereoWidth,
            mbWetOnly, stereo, blockSize);
    return handle != 0;
  }

  /**
   * Create a new simple process
   *
   * @return true if new process is construct
   */
  public boolean newSimple() {
    // Determine which channels should be processed; one or two enabled
    // channels are supported, two are processed as stereo.
    mChannel1 = -1;
    // The first enabled channel goes to mChannel1 and any later one to mChannel2; for example, a
    // stereo file with only channel 1 enabled gives mChannel1 = 1 and mChannel2 = -1, which is
    // processed as mono.
    mChannel2 = -1;
    int selectedChannels = 0;
    for (int ch = 0; ch < mChannels; ch++) {
      if (mSoundFile.isChannelEnabled(ch)) {
        selectedChannels++;
        if (mChannel1 == -1)
          mChannel1 = ch;
        else
          mChannel2 = ch;
      }
    }
    // More than two enabled channels, or none, aborts before any native state is created.
    if (selectedChannels > 2 || selectedChannels == 0)
      return false;

    // Both buffers hold one value per frame, sized to the sound's current buffer length, which
    // also becomes the native block size.
    int bufferLen = mSoundFile.getCurBufferLen();
    if (!init(mSampleRate,
            mRoomSize,
            mDelay,
            mReverberance,
            mHfDamping,
            mToneLow,
            mToneHigh,
            mWetGain,
            mDryGain,
            mStereoWidth,
            mWetOnly,
            mChannel2 != -1,
            bufferLen))
      return false;

    mBufferLeft = new float[bufferLen];
    mBufferRight = new float[bufferLen];
    return true;
  }

  public void process(float[] left, float[] right, int blockSize) {
    process(handle, left, right, blockSize);
  }

  protected boolean processPass() throws IOException {
    if (!newSimple())
      return false;

    // Marks whether the selected range runs to the file's final frame, which doReadBlock uses to
    // flag the last block.
    mHasEnd = mEndFrame == mFrames - 1;

    mSoundFile.setReadFloatBlockListener(processListener);
    if (!mSoundFile.ReadFileFloatBlocks(
            mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))
      return false;

    return true;
  }

  /**
   * size counts interleaved samples; for stereo with size 8, each buffer gets 4 values and the
   * native call processes 4 frames.
   */
  protected boolean processSimple(float[] samples, int size) {
    // Put selected channels into mono buffers
    for (int i = 0, ch = 0; ch < size; ch += mChannels, i++)
      mBufferLeft[i] = samples[ch + mChannel1];

    if (mChannel2 != -1) {
      for (int i = 0, ch = 0; ch < size; ch += mChannels, i++)
        mBufferRight[i] = samples[ch + mChannel2];

      // The right buffer is passed only when a second channel exists, matching the stereo flag
      // given to init.
      process(mBufferLeft, mBufferRight, size / mChannels);
    } else
      process(mBufferLeft, null, size / mChannels);

    // Write mono buffers back to selected channels
    for (int i = 0, ch = 0; ch < size; ch += mChannels, i++)
      samples[ch + mChannel1] = TrapFloat(mBufferLeft[i], -1.0f, 1.0f);

    // Output is clamped to [-1, 1] before it replaces the interleaved samples, and channels that
    // were not selected stay untouched.
    if (mChannel2 != -1) {
      for (int i = 0, ch = 0; ch < size; ch += mChannels, i++)
        samples[ch + mChannel2] = TrapFloat(mBufferRight[i], -1.0f, 1.0f);
    }
    return true;
  }

  private native int close(int handle);

  private native int initialaze(double sampleRate, double roomSize,
                                double delay, double reverberance, double hfDamping,
                                double toneLow, double toneHigh, double wetGain,
                                double dryGain, double stereoWidth,
                                boolean wetOnly, boolean  stereo, int blockSize);

  private native int process(int handle, float[] left, float[] right, int blockSize);

  static {
    // The static initializer loads the library when the class is first initialized, before any
    // native method can run.
    System.loadLibrary("reverb");
  }
}
