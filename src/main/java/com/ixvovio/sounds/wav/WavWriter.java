/*
 * Writes PCM WAV files. createWaveFile opens a fresh file with 44 zero bytes reserved for the
 * header, and the write methods append little-endian sample bytes while counting them in
 * mBytesWritten. closeWaveFile flushes the stream and then overwrites the reserved bytes with a
 * header sized from that count. appendWaveFile reopens an existing file and restores the count
 * from a static field stored by the last closeWaveFile, so calls go create or append, then writes,
 * then close.
 */
package com.ixvovio.sounds.wav;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavWriter {

    private static final int OUTPUT_STREAM_BUFFER = 16384;
    /**
     * Shared by all instances: closeWaveFile stores its data byte count here and appendWaveFile
     * copies it back, so an append continues the count of whichever writer closed last;
     * createWaveFile resets it to 0.
     */
    private static int mTempBytesWritten = 0;
    private BufferedOutputStream mOutStream;
    public File mOutFile;
    /**
     * Counts audio data bytes only, not the 44 header bytes; both size fields of the header are
     * derived from it.
     */
    private int mBytesWritten;
    private int mSampleRate;
    private int mChannels;
    private int mSampleBits;

    public WavWriter(File file, int sampleRate, int channels, int sampleBits)  {
        mOutFile = file;
        mSampleRate = sampleRate;
        mChannels = channels;
        mSampleBits = sampleBits;
        mBytesWritten = 0;
    }

    public WavWriter(String filename, int sampleRate, int channels, int sampleBits)  {
        this(new File(filename), sampleRate, channels, sampleBits);
        Log.i("FILE_NAME", String.valueOf(filename));

    }

    /**
     * Takes rate, channels and bit depth from the sound file and places the output under a unique
     * wav name in tempDir.
     */
    public WavWriter(String tempDir, SoundFile soundFile) {
        mOutFile = new File(Helper.getUniqueName("doninn", "wav", tempDir));
        mSampleRate = soundFile.getSampleRate();
        mChannels = soundFile.getChannels();
        mSampleBits = soundFile.getBitDepth();
        mBytesWritten = 0;
    }

    /**
     * Like the other private sample writers, this loops from offset up to but not including count,
     * so count is an end index: offset 2 with count 5 writes three samples, here 12 bytes.
     */
    private void writeInt(int[] data, int offset, int count) throws IOException {
        for (int i = offset; i < count; i++) {
            writeIntLE(mOutStream, data[i]);
            mBytesWritten += 4;
        }
    }
    private static void writeIntLE(BufferedOutputStream outputStream, int value)
            throws IOException
    {
        outputStream.write((byte) (value & 0xFF));
        outputStream.write((byte)((value >> 8) & 0xFF));
        outputStream.write((byte)((value >> 16) & 0xFF));
        outputStream.write((byte)((value >> 24) & 0xFF));
    }


    private void writeIntToByte(int[] data, int offset, int count) throws IOException {
        for (int i = offset; i < count; i++) {
            // The (byte) cast binds before the addition, so a signed value is shifted into
            // unsigned 8-bit range: -128 becomes 0, 0 becomes 128, 127 becomes 255.
            mOutStream.write((byte)data[i] + 128);
            mBytesWritten += 1;
        }
    }

    private void writeIntToShort(int[] data, int offset, int count) throws IOException {
        for (int i = offset; i < count; i++) {
            writeUnsignedShortLE(mOutStream, (short)data[i]);
            mBytesWritten += 2;
        }
    }


    /**
     * 24-bit samples keep only the low three bytes of each int, least significant first.
     */
    private void writeTInt(int[] data, int offset, int count) throws IOException {
        for (int i = offset; i < count; i++) {
            writeTIntLE(mOutStream, data[i]);
            mBytesWritten += 3;
        }
    }

    private static void writeTIntLE(BufferedOutputStream outputStream, int value)
            throws IOException
    {
        outputStream.write((byte) (value & 0xFF));
        outputStream.write((byte)((value >> 8) & 0xFF));
        outputStream.write((byte)((value >> 16) & 0xFF));
    }

    private static void writeUnsignedShortLE(BufferedOutputStream outputStream, short value)
            throws IOException
    {
        outputStream.write((byte) (value & 0xFF));
        outputStream.write((byte)((value >> 8) & 0xFF));
    }

    /**
     * Opens the file separately from mOutStream, so the stream must already be flushed and closed,
     * as closeWaveFile does, before the first 44 bytes are rewritten in place.
     */
    private void writeWaveHeader()
            throws IOException {

        // This is the standard 44-byte header for a PCM WAV file.
        //
        //   OFFSET  SIZE   NOTES
        //
        //        0     4   ChunkID "RIFF"
        //        4     4   ChunkSize (total file length - 8)
        //        8     4   Format "WAVE"
        //       12     4   Subchunk1ID "fmt "
        //       16     4   Subchunk1Size 16 for PCM.  This is the size of the
        //                  rest of the Subchunk which follows this number.
        //       20     2   AudioFormat PCM = 1
        //       22     2   NumChannels Mono = 1, Stereo = 2, etc.
        //       24     4   SampleRate 8000, 44100, etc.
        //       28     4   ByteRate = SampleRate * NumChannels * BytesPerSample
        //       32     2   BlockAlign = NumChannels * BytesPerSample
        //       34     2   BitsPerSample 8 bits = 8, 16 bits = 16, etc.
        //       36     4   Subchunk2ID "data"
        //       40     4   Subchunk2Size = number of data bytes written
        //       44         Data

        RandomAccessFile rfile = new RandomAccessFile(mOutFile, "rw");
        rfile.seek(0);

        // The number of bytes used to store a single sample of one channel.
        int bytesPerSample = (mSampleBits + 7) / 8;

        // RandomAccessFile writes ints and shorts big-endian, so each value is byte-reversed into
        // WAV's little-endian order. bytesPerSample rounds bits up to whole bytes: 24 gives 3, 12
        // gives 2.
        rfile.writeBytes("RIFF");                              //  0
        // ChunkSize covers the 36 remaining header bytes plus data, so 1000 data bytes give 1036.
        rfile.writeInt(Integer.reverseBytes(mBytesWritten + 36)); //  4,  ChunkSize
        rfile.writeBytes("WAVE");                              //  8
        rfile.writeBytes("fmt ");                              // 12
        rfile.writeInt(Integer.reverseBytes(16));              // 16,  Subchunk1Size
        rfile.writeShort(Short.reverseBytes((short) 1));       // 20,  AudioFormat  PCM=1
        rfile.writeShort(Short.reverseBytes((short) mChannels)); // 22,  NumChannels
        rfile.writeInt(Integer.reverseBytes(mSampleRate));     // 24,  SampleRate
        // 28,  ByteRate
        rfile.writeInt(Integer.reverseBytes(mSampleRate * mChannels * bytesPerSample));
        // For 44100 Hz stereo 16-bit, the ByteRate above is 44100*2*2 = 176400 and BlockAlign is
        // 4.
        rfile.writeShort(Short.reverseBytes(                   // 32,  BlockAlign
                (short) (mChannels * bytesPerSample)));
        rfile.writeShort(Short.reverseBytes((short) mSampleBits)); // 34,  BitsPerSample
        rfile.writeBytes("data");                              // 36
        rfile.writeInt(Integer.reverseBytes(mBytesWritten));       // 40,  Subchunk2Size

        rfile.close();
    }

    /**
     * Opens in append mode and resumes the count from the static field, so the next closeWaveFile
     * writes a header covering old and new data. Returns false, opening no stream, when the file
     * is missing.
     */
    public boolean appendWaveFile() throws IOException {

        if (mOutFile.exists()) {

            Log.e("mOutFile", "exists");

            FileOutputStream fos = new FileOutputStream(mOutFile, true);
            mOutStream = new BufferedOutputStream(fos, OUTPUT_STREAM_BUFFER);
            mBytesWritten = mTempBytesWritten;
            return  true;
        } else {

            return false;
        }
    }

    public void closeWaveFile() throws IOException {
        if (mOutStream != null) {
            mOutStream.flush();
            mOutStream.close();
            mOutStream = null;
        }
        // Stored before the header is written so that a later appendWaveFile continues from this
        // total.
        mTempBytesWritten = mBytesWritten;
        writeWaveHeader();
        Log.e("mOutFile Length 1", String.valueOf(mOutFile.length()));
    }

    /**
     * Leaves the header bytes on disk as they are and does not update the static count.
     */
    public void closeWaveFileNoHeader() throws IOException {
        if (mOutStream != null) {
            mOutStream.flush();
            mOutStream.close();
            mOutStream = null;
        }
        Log.e("mOutFile Length 2", String.valueOf(mOutFile.length()));
    }

    /**
     * Any existing file is deleted first; returns false, with no stream open, when createNewFile
     * fails.
     */
    public boolean createWaveFile() throws IOException {
        if (mOutFile.exists()) { //delete if already exist
            mOutFile.delete();
        }
        mTempBytesWritten = 0;
        if (mOutFile.createNewFile()) {
            FileOutputStream fos = new FileOutputStream(mOutFile, true);
            mOutStream = new BufferedOutputStream(fos, OUTPUT_STREAM_BUFFER);
            // Zeros reserve header space; they are not counted in mBytesWritten and are replaced
            // by writeWaveHeader.
            mOutStream.write(new byte[44]);
            return true;
        }
        else {
            return false;
        }
    }

    public boolean deleteWaveFile() throws IOException {
        if (mOutStream != null) {
            mOutStream.flush();
            mOutStream.close();
            mOutStream = null;
        }
        return mOutFile.delete();
    }

    public File getOutFile() {
        return mOutFile;
    }

    public String getOutFileName() {
        return mOutFile.getAbsolutePath();
    }

    /**
     * These setters change the header values, mSampleBits picks the encoder in writeIntByChannels,
     * and mChannels gates the mono and stereo writers.
     */
    public void setChannels(int channels) {
        mChannels = channels;
    }

    public void setSampleBits(int sampleBits) {
        mSampleBits = sampleBits;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * Copies raw bytes from offset up to the end index count; an offset past count throws, and an
     * offset equal to count writes nothing.
     */
    public void write(byte[] data, int offset, int count) throws IOException {

        if (offset > count)
            throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, count));
        for (int i = offset; i < count; i++) {
            if (mOutStream == null) {
                Log.e("mOutStream", "NULL");
            }
            mOutStream.write(data[i]);
            mBytesWritten += 1;
        }
    }

    /**
     * Picks the sample width from mSampleBits, or returns false without writing for any depth
     * other than 8, 16, 24 or 32. Each int becomes one sample in turn, so data must already be in
     * the order the file needs.
     */
    public boolean writeIntByChannels(int[] data, int offset, int count) throws IOException {

        if (offset > count)
            throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, count));
        switch (mSampleBits) {
            case 8: writeIntToByte(data, offset, count); break;
            case 16: writeIntToShort(data, offset, count); break;
            case 24: writeTInt(data, offset, count); break;
            case 32: writeInt(data, offset, count); break;
            default: return false;
        }
        return true;
    }

    /**
     * Silently does nothing unless the writer is set to one channel.
     */
    public void writeShortMono(short[] data, int offset, int count) throws IOException {

        if (mChannels != 1)
            return;

        if (offset > count)
            throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, count));

        for (int i = offset; i < count; i++) {
            writeUnsignedShortLE(mOutStream, data[i]);
            mBytesWritten += 2;
        }
    }

    /**
     * Does nothing unless set to two channels. For each index it writes left then right, the
     * interleaved frame order of stereo WAV.
     */
    public void writeShortStereo(short[] data_left, short[] data_right, int offset, int count) throws IOException {

        if (mChannels != 2)
            return;

        if (offset > count)
            throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, count));

        for (int i = offset; i < count; i++) {
            writeUnsignedShortLE(mOutStream, data_left[i]);
            writeUnsignedShortLE(mOutStream, data_right[i]);
            mBytesWritten += 4;
        }
    }
}
