/*
 * Converts between frequency in Hz and MIDI note numbers, with A4 = 440 Hz = note 69, and names
 * notes by letter, sharp or flat, and octave. Fractional notes are rounded to the nearest integer,
 * halves away from zero, before they are named.
 */
package com.ixvovio.analysis;

public class PitchName {

    //=========================================================
    // Constants
    private static final char FLAT = 'b';
    private static final char SHARP = '#';
    private static final char UNISON = 'C';

    //=========================================================
    public static int PitchIndex(double midiNote) {
        // The cast truncates toward zero, so the offset takes the note's sign: 60.5 becomes 61 and
        // -0.5 becomes -1.
        int roundNote = (int) (midiNote + (midiNote < 0 ? -0.5 : 0.5));
        int rc = roundNote % 12;
        // Java % keeps the dividend's sign, so -1 % 12 is -1; adding 12 maps it to 11, which names
        // B.
        if (rc < 0) rc += 12;
        return rc;
    }

    public static int PitchOctave(double midiNote) {
        int roundNote = (int) (midiNote + (midiNote < 0 ? -0.5 : 0.5));
        // Example: note 69 gives 5 - 1 = 4 (A4); note 0 gives -1.
        return roundNote / 12 - 1;
    }

    //=========================================================
    public static double FreqToMIDInote(double freq) {
        // Example: 880 Hz gives 69 + 12·log2(2) = 81. A freq of 0 gives -Infinity and a negative
        // freq gives NaN.
        double midiNote = 69. + 12.
                * (Math.log(freq / 440.) / Math.log(2.));
        return midiNote;
    }

    //==========================================================
    public static double MIDInoteToFreq(double midiNote) {
        double freq = 440. * Math.pow(2., (midiNote - 69.) / 12.);
        return freq;
    }

    //==========================================================
    double PitchToMIDInote(int index, int Octave) {
        // Inverse of PitchIndex and PitchOctave: index 9 with octave 4 gives 9 + 5·12 = 69.
        return index + (Octave + 1.) * 12.;
    }

    //==========================================================
    double PitchToFreq(int index, int Octave) {
        // Example: index 0 with octave 4 gives note 60, about 261.63 Hz.
        return MIDInoteToFreq(PitchToMIDInote(index, Octave));
    }

    //==========================================================
    public static String getPitchName(double midiNote, boolean flat) {
        StringBuilder pitch = new StringBuilder();

        // Letters are offsets from 'C': C+1 to C+4 give D to G, and C-2 and C-1 give A and B,
        // because those letters precede C in character codes.
        switch (PitchIndex(midiNote)) {
            case 0:
                pitch.append(UNISON);
                break;

            case 1:
                if (flat) {
                    // Flat spelling uses the next letter up, so index 1 gives "Db" while sharp
                    // spelling gives "C#".
                    pitch.append((char) (UNISON + 1));
                    pitch.append(FLAT);
                } else {
                    pitch.append(UNISON);
                    pitch.append(SHARP);
                }
                break;

            case 2:
                pitch.append((char) (UNISON + 1));
                break;

            case 3:
                if (flat) {
                    pitch.append((char) (UNISON + 2));
                    pitch.append(FLAT);
                } else {
                    pitch.append((char) (UNISON + 1));
                    pitch.append(SHARP);
                }
                break;

            case 4:
                pitch.append((char) (UNISON + 2));
                break;

            case 5:
                pitch.append((char) (UNISON + 3));
                break;

            case 6:
                if (flat) {
                    pitch.append((char) (UNISON + 4));
                    pitch.append(FLAT);
                } else {
                    pitch.append((char) (UNISON + 3));
                    pitch.append(SHARP);
                }
                break;

            case 7:
                pitch.append((char) (UNISON + 4));
                break;

            case 8:
                if (flat) {
                    pitch.append((char) (UNISON - 2));
                    pitch.append(FLAT);
                } else {
                    pitch.append((char) (UNISON + 4));
                    pitch.append(SHARP);
                }
                break;

            case 9:
                pitch.append((char) (UNISON - 2));
                break;

            case 10:
                if (flat) {
                    pitch.append((char) (UNISON - 1));
                    pitch.append(FLAT);
                } else {
                    pitch.append((char) (UNISON - 2));
                    pitch.append(SHARP);
                }
                break;

            case 11:
                pitch.append((char) (UNISON - 1));
                break;

            default:
                break;
        }

        return pitch.toString();
    }

    //==========================================================
    public static String getPitchNameAbsolute(double midiNote, boolean flat) {
        // Example: 61.0 gives "Db4" with flat true and "C#4" with flat false.
        return String.format("%s%d", getPitchName(midiNote, flat), PitchOctave(midiNote));
    }

}
