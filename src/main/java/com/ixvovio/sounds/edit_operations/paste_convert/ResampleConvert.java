/*
 * Resamples float audio by a fixed factor with one Resample instance per channel, writing into a
 * buffer this step owns and hands on through the parameters. setNewBufferSize must run before init
 * so the output array has its size.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

import com.ixvovio.effects.Resample;

public class ResampleConvert implements IConvertOperation {
    private double mFactor;
    private int mChannels;
    private float[] mOutFloatBuffer;
    private Resample []mResample;
    private int mBufferSize;

    public ResampleConvert(int channels, double factor){
        mFactor = factor;
        mChannels = channels;
    }

    @Override
    public boolean init() {
        mOutFloatBuffer = new float[mBufferSize];
        mResample = new Resample[mChannels];
        for (int i = 0; i < mChannels; i++) {
            mResample[i] = new Resample();
            // If any channel fails to initialize, the whole step fails, and the later channels are
            // left unbuilt.
            if (!mResample[i].init(true, mFactor, mFactor)){
                return false;
            }
        }
        return true;
    }

    private int processMono(float[] input, int inLength, boolean isEnd, int ch){
        final int outLength = (int) (inLength * mFactor + 10);
        return mResample[ch].process(mFactor, input, inLength, isEnd, mOutFloatBuffer, outLength, mChannels, ch);
    }

    @Override
    public boolean execute(ConvertParameters params) {
        int generatedMonoSamples = 0;
        // Every channel reads the same input buffer and count. The new read count is the sum of
        // all channel outputs, and any negative result aborts the step.
        for (int i = 0; i < mChannels; i++) {
            int res = processMono(params.workingFloatbuff, params.workingFloatReadCount, params.isEnd, i);
            if (res < 0){
                return false;
            }
            generatedMonoSamples += res;
        }
        params.workingFloatbuff = mOutFloatBuffer;
        params.workingFloatReadCount = generatedMonoSamples;
        return true;
    }

    @Override
    public int setNewBufferSize(int val) {
        // The scaled size gets a margin of 10; for example, 1024 at factor 2.0 gives 2058.
        mBufferSize = (int) (val * mFactor + 10);
        return mBufferSize;
    }
}
