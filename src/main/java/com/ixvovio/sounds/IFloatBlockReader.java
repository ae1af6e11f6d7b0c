/*
 * Reads audio into Blocks as float data and reports sample width, rate, channels and buffer
 * length.
 */
package com.ixvovio.sounds;

import java.io.IOException;

public interface IFloatBlockReader {

    public boolean ReadFileFloatBlocks(Blocks oBlocks) throws IOException;

    public void setReadFloatBlockListener(SoundFile.ReadFloatBlockListener listener);

    public int getBytewidth();

    public int getSampleRate();

    public int getChannels();

    int getCurBufferLen();
}
