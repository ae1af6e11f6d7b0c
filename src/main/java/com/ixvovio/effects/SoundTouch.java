/*
 * Thin wrapper over the native SoundTouch library holding one native instance as a long handle.
 * init must return true before the setters, process or flush are used. Each public method forwards
 * the handle to its native counterpart. close deletes the instance and resets the handle.
 */
package com.ixvovio.effects;

public class SoundTouch {
  /**
   * Zero means no native instance exists; init sets it and close clears it.
   */
  long handle = 0;

  static {
    System.loadLibrary("soundtouch");
  }

  private native void deleteInstance(long soundTouchID);

  private native float[] flush(long soundTouchID, int maxFrames);

  private native long newInstance();

  private native float[] process(long soundTouchID, float[] samplesLeft, int samplesCount, int samplesIsTail);

  private native void setChannels(long soundTouchID, int numChannels);

  private native void setPitchSemiTones(long soundTouchID, double newPitch);

  private native void setSampleRate(long soundTouchID, int newRate);

  private native void setSpeed(long soundTouchID, float newSpeed);

  private native void setTempo(long soundTouchID, float newTempo);

  public void close() {
    deleteInstance(handle);
    // Cleared after deletion so the field again reads as having no instance.
    handle = 0;
  }

  public float[] flush(int maxFrames) {
    return flush(handle, maxFrames);
  }

  public boolean init() {
    handle = newInstance();
    return handle != 0;
  }

  public float[] process(float[] samplesLeft, int sampleCount, int isTail) {
    return process(handle, samplesLeft, sampleCount, isTail);
  }

  public void setChannels(int numChannels) {
    setChannels(handle, numChannels);
  }

  public void setPitchSemiTones(double newPitch) {
    setPitchSemiTones(handle, newPitch);
  }

  public void setSampleRate(int newRate) {
    setSampleRate(handle, newRate);
  }

  public void setSpeed(float newSpeed) {
    setSpeed(handle, newSpeed);
  }

  public void setTempo(float newTempo) {
    setTempo(handle, newTempo);
  }
}
