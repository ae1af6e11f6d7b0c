package com.ixvovio.sounds;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class SampleRate {
    /**
     * Unboxes each element, so a null element throws NullPointerException.
     */
    static public int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        for (int i=0; i < ret.length; i++)
        {
            ret[i] = integers.get(i);
        }
        return ret;
    }

    // Возвращает множитель, на который входной sampleRate превышает максимальный поддерживаемый;
    // 0 если sampleRate меньше минимального или множитель не подобран, иначе 1
    public static int getSampleRateFactor(int numChannels, int inputSampleRate)
    {
        // Relies on the list being ascending. An empty list throws ArrayIndexOutOfBoundsException
        // here.
        int[] sampleRates = getSupportedSampleRates(numChannels);
        int minSampleRate = sampleRates[0];
        int maxSampleRate = sampleRates[sampleRates.length-1];

        int i;
        if(inputSampleRate < minSampleRate)
            return 0;
        else if (inputSampleRate > maxSampleRate)
        {
            // Searching from the highest rate gives the smallest whole factor. Example: 352800 is
            // not divisible by 192000 but is by 176400, giving 2 if that rate is supported.
            for(i = sampleRates.length-1; i >= 0; i--) {
                if(inputSampleRate%sampleRates[i] == 0)
                    break;
            }
            if(i < 0)
                return 0; // Не сумели подобрать коэфициент
            else
                return inputSampleRate/sampleRates[i];
        }
        else
            return 1;
    }

    public static int[] getSupportedSampleRates(int numChannels)
    {
        // The first result is cached, so numChannels only matters on the first call.
        if(supportedSampleRates != null)
            return supportedSampleRates;
        // A sample rate is supported if AudioTrack.getMinBufferSize returns a positive buffer size for it
        ArrayList<Integer> availableSampleRates = new ArrayList<Integer>(); // Supported sample rates
        for(int i = 0; i < validSampleRates.length; i++) {
            int result = AudioTrack.getMinBufferSize(validSampleRates[i], numChannels==1?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (result != AudioTrack.ERROR && result != AudioTrack.ERROR_BAD_VALUE && result > 0) // buffer size is valid, Sample rate supported
                availableSampleRates.add(validSampleRates[i]);
        }
        supportedSampleRates = convertIntegers(availableSampleRates);
        return supportedSampleRates;
    }

    private static int[] supportedSampleRates;
    /**
     * Must stay ascending, because the filtered list keeps this order and its ends are read as min
     * and max.
     */
    public static int[] validSampleRates = new int[] {8000, 11025, 12000, 16000, 22050, 24000, 32000, 37800, 44056, 44100, 47250, 48000, 50000, 50400, 88200, 96000, 176400, 192000, 352800, 2822400};
}
