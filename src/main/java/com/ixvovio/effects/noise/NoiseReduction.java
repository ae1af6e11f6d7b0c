/*
 * Wraps one native noise reducer reached through a long handle, which init obtains and every other
 * call passes back. A zero handle means creation failed, and close resets the handle to zero after
 * releasing it. The public methods forward their arguments to the matching native methods, and
 * setParameters also logs the values.
 */
package com.ixvovio.effects.noise;

import android.util.Log;

public class NoiseReduction{

    /**
     * Zero until init succeeds, and zero again after close.
     */
    long handle = 0;
    private final String TAG = this.getClass().getSimpleName();

    public NoiseReduction() {

    }

    private native long initialaze();
    private native void close(long handle);
    private native void setProfile(long handle, boolean profileFile);
    private native void setParameters(long handle, double mSensitivity, double mNoiseGain, double mAttackTime,
                                      double mReleaseTime, double mFreqSmoothingHz, boolean mbLeaveNoise,
                                      int mSampleRate);
    private native void initProcess(long handle);
    private native void processProfile(long handle, float[] inBuffer, int readedSamples, int curChannel,
                                       int mChannels);
    private native void finishTrackStatistics(long handle);
    private native float[] processFinish(long handle);
    private native float[] process(long handle, float[] inBuffer, int readedSamples, int curChannel,
                                   int mChannels);

    static {
        // Loads both native libraries once, when the class is first initialised, fft before
        // noisereduction; a missing library throws at that point.
        System.loadLibrary("fft");
        System.loadLibrary("noisereduction");
    }

    public void close(){
        this.close(handle);
        handle = 0;
    }

    /**
     * Returns false when the native side gives a zero handle, which EffectNoiseReduction treats as
     * failure.
     */
    public boolean init(){
        handle = initialaze();
        return (handle != 0);
    }

    public void setProfile(boolean profileFile){
        this.setProfile(handle, profileFile);
    }

    public void setParameters(double mSensitivity, double mNoiseGain, double mAttackTime,
                              double mReleaseTime, double mFreqSmoothingHz, boolean mbLeaveNoise,
                              int mSampleRate){
        this.setParameters(handle, mSensitivity, mNoiseGain, mAttackTime, mReleaseTime,
                mFreqSmoothingHz, mbLeaveNoise, mSampleRate);

        Log.i(TAG, String.format("setParameters: sensitivity %.2f, noiseGain %.2f, attackTime %.2f, releaseTime %.2f, "
                        + "freqSmoothingHz %.2f, leaveNoise %b, sampleRate %d", mSensitivity, mNoiseGain,
                mAttackTime, mReleaseTime, mFreqSmoothingHz, mbLeaveNoise, mSampleRate));
    }

    public void initProcess(){
        this.initProcess(handle);
    }

    /**
     * The caller passes the whole interleaved block with its total sample count, plus the channel
     * index and channel count.
     */
    public void processProfile(float[] inBuffer, int readedSamples, int curChannel,
                                     int mChannels){
        this.processProfile(handle, inBuffer, readedSamples, curChannel, mChannels);
    }

    public void finishTrackStatistics(){
        this.finishTrackStatistics(handle);
    }

    /**
     * Returns the remaining output after the last block; the caller treats null as failure.
     */
    public float[] processFinish(){
        return processFinish(handle);
    }

    /**
     * The output may hold a different number of samples than the channel contributed, and the
     * caller balances this across channels.
     */
    public float[] process(float[] inBuffer, int readedSamples, int curChannel, int mChannels){
        return process(handle, inBuffer, readedSamples, curChannel, mChannels);
    }
}
