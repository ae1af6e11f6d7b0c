/*
 * Plain holder for an audio stream's sample rate, channel count, bit depth and frame count, set
 * once in the constructor and only read afterwards.
 */
package com.ixvovio.sounds;

public class AudioFormat {

    private int sampleRate;
    private int channels;
    private int bitdepth;
    private int frames;

    public AudioFormat(int sampleRate, int channels, int bitdepth, int frames) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitdepth = bitdepth;
        this.frames = frames;
    }

    public int getBitdepth() {
        return bitdepth;
    }

    public int getChannels() {
        return channels;
    }

    public int getFrames() {
        return frames;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
