/*
 * Lists the dB choices offered for the leveler's silence threshold and, at matching indices, their
 * linear amplitudes.
 */
package com.ixvovio.effects;

public class LevelerEnums {

    /**
     * Leveler.Init resets any stored index outside 0 to 12 back to 0.
     */
    static final int NumDbChoices = 13;
    static final String[] DbChoices = new String[] {
            "-20 dB",
            "-25 dB",
            "-30 dB",
            "-35 dB",
            "-40 dB",
            "-45 dB",
            "-50 dB",
            "-55 dB",
            "-60 dB",
            "-65 dB",
            "-70 dB",
            "-75 dB",
            "-80 dB"
    };

    /**
     * Entry i is the amplitude for DbChoices[i]: index 4, -40 dB, gives 10^(-40/20) = 0.01.
     */
    static final double[] Db2Signal = new double[] {
            0.1,        // Zero must be last
            0.0562,
            0.0316,
            0.0178,
            0.01,
            0.00562,
            0.00316,
            0.00178,
            0.001,
            0.000562,
            0.000316,
            0.000178,
            0.0001,
            0.0
    };

    static String[] GetDbChoices() {
        return DbChoices;
    }

}
