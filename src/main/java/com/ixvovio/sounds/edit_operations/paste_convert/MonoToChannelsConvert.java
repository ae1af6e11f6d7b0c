/*
 * Copies each mono sample to every channel in an interleaved buffer that this step owns and reuses
 * on every call.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

public class MonoToChannelsConvert implements IConvertOperation {
    private int mChannels;
    private float[] mOutFloatBuffer;
    private int mBufferSize;

    public MonoToChannelsConvert(int channels){
        mChannels = channels;
    }

    @Override
    public boolean init() {
        // The size comes from mBufferSize, so setNewBufferSize must run first or the array has
        // length zero.
        mOutFloatBuffer = new float[mBufferSize];
        return true;
    }

    @Override
    public boolean execute(ConvertParameters params) {
        for (int i = 0; i < params.workingFloatReadCount; i++) {
            int k = i * mChannels;
            for (int j = 0; j < mChannels; j++) {
                mOutFloatBuffer[k + j] = params.workingFloatbuff[i];
            }
        }
        params.workingFloatbuff = mOutFloatBuffer;
        params.workingFloatReadCount *= mChannels;
        return true;
    }

    @Override
    public int setNewBufferSize(int val) {
        // Interleaving multiplies the length: 1024 mono samples with 2 channels need 2048 slots.
        mBufferSize = val * mChannels;
        return mBufferSize;
    }
}
