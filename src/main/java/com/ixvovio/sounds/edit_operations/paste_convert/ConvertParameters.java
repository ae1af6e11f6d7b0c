/*
 * Mutable state passed through each conversion step; a step may replace the buffer and change the
 * count.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

public class ConvertParameters {
    public boolean isEnd;
    public float[] workingFloatbuff;
    public int workingFloatReadCount;
    public byte[] workingByteData;
}
