/*
 * Averages interleaved multichannel float samples down to mono in place, then divides the read
 * count by the channel count.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

public class ChannelsToMonoConvert implements IConvertOperation {
    private int mChannels;

    public ChannelsToMonoConvert(int channels){
        mChannels = channels;
    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public boolean execute(ConvertParameters params) {
        int start = 0;
        int k = 0;
        // Output index k never passes the current frame start, so each write lands on samples
        // already read; for example, stereo 0.2 and 0.4 become 0.3 in slot 0.
        while (start < params.workingFloatReadCount){
            float sum = 0;
            for (int j = 0; j < mChannels; j++) {
                sum += params.workingFloatbuff[start + j];
            }
            params.workingFloatbuff[k] = sum / mChannels;
            start += mChannels;
            k ++;
        }
        params.workingFloatReadCount /= mChannels;
        return true;
    }

    @Override
    public int setNewBufferSize(int val) {
        return val;
    }
}
