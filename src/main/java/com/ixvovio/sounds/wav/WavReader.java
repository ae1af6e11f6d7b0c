/*
 * Parses the header of a PCM WAV file and reads its sample data, either as raw bytes or converted
 * to floats. Open must run first: it checks the RIFF, WAVE and fmt chunks, skips any chunks before
 * the data chunk, and sets the channel count, sample width, data offset and frame count that every
 * read method depends on. The read methods take a Blocks list and walk it block by block. Visible
 * blocks are read from the file, and hidden blocks are filled with silence. The static helpers
 * convert between little-endian 8, 16, 24 and 32-bit samples and normalized floats.
 */
package com.ixvovio.sounds.wav;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ixvovio.sounds.Block;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.IFloatBlockReader;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reader bound to one file, with one open RandomAccessFile shared by every read method, so all
 * reads move the same file pointer.
 */
public class WavReader implements IFloatBlockReader {
    private static final int WAV_HEADER_CHUNK_ID = 0x52494646; // "RIFF"
    private static final int WAV_FORMAT_CHUNK_ID = 0x666D7420; // "fmt "
    private static final int WAV_DATA_CHUNK_ID = 0x64617461; // "data"
    private static final int WAV_FORMAT = 0x57415645; // "WAVE"

    /**
     * Opened in Open and shared by all reads and seeks; it stays null until Open runs.
     */
    private RandomAccessFile randomAccessFile;

    /**
     * All of these stay zero until Open fills them, except mCurBufferLen, which only getAllBlocks
     * sets. mDataOffset is the absolute byte position of the first sample, and mFramebytes is the
     * number of bytes in one interleaved frame.
     */
    private int mSampleRate, mFileSize, mChannels, mBitDepth, mNumFrames, mFramebytes, mBytewidth, mDataSize, mDataOffset, mCurBufferLen;
    private File mInputFile;
    /**
     * Receives each block's raw bytes in ReadFileFloatBlocks and ReadFileFloatChannel's sibling
     * reads; without it those block reads return false.
     */
    private SoundFile.ReadFloatBlockListener mReadFloatBlockListener = null;

    public WavReader(File inputFile) {
        mInputFile = inputFile;
    }

    /**
     * Converts len bytes of packed samples to normalized floats, with dstOffset counted in
     * samples. Width 1 is unsigned with a 128 midpoint, and widths 2 to 4 are signed
     * little-endian. It returns false and writes nothing for any other width.
     */
    public static boolean byte2f_array(int bytewidth, byte[] src, int len, float[] dst, int dstOffset) {
        if (bytewidth == 1) {
            uc2f_array(src, len, dst, dstOffset, true);
            return true;
        } else if (bytewidth == 2) {
            les2f_array(src, len, dst, dstOffset, true);
            return true;
        } else if (bytewidth == 3) {
            let2f_array(src, len, dst, dstOffset, true);
            return true;
        } else if (bytewidth != 4) {
            return false;
        } else {
            lei2f_array(src, len, dst, dstOffset, true);
            return true;
        }
    }

    /**
     * Same dispatch as byte2f_array, but it keeps raw integer sample values and does not scale
     * them.
     */
    public static boolean byte2i_array(int bytewidth, byte[] src, int len, int[] dst, int dstOffset) {
        if (bytewidth == 1) {
            uc2i_array(src, len, dst, dstOffset);
            return true;
        } else if (bytewidth == 2) {
            les2i_array(src, len, dst, dstOffset);
            return true;
        } else if (bytewidth == 3) {
            let2i_array(src, len, dst, dstOffset);
            return true;
        } else if (bytewidth != 4) {
            return false;
        } else {
            lei2i_array(src, len, dst, dstOffset);
            return true;
        }
    }

    /**
     * Assembles four bytes with the first as the lowest, so 0x01,0x00,0x00,0x80 gives 0x80000001,
     * which is negative.
     */
    private static int byteToIntLE(byte byteVal0, byte byteVal1, byte byteVal2, byte byteVal3) {
        return (byteVal0 & 255) | ((byteVal1 & 255) << 8) | ((byteVal2 & 255) << 16) | ((byteVal3 & 255) << 24);
    }

    /**
     * The cast to short keeps the sign, so 0x00,0x80 gives -32768.
     */
    private static short byteToShortLE(byte byteVal0, byte byteVal1) {
        return (short) ((byteVal0 & 255) | ((byteVal1 & 255) << 8));
    }

    /**
     * Inverse of byte2f_array: len counts float samples, and dstOffset counts samples in the
     * output width, not bytes.
     */
    public static boolean f2byte_array(int bytewidth, float[] src, int len, byte[] dst, int dstOffset) {
        if (bytewidth == 1) {
            f2uc_array(src, len, dst, dstOffset, true);
            return true;
        } else if (bytewidth == 2) {
            f2les_array(src, len, dst, dstOffset, true);
            return true;
        } else if (bytewidth == 3) {
            f2let_array(src, len, dst, dstOffset, true);
            return true;
        } else if (bytewidth != 4) {
            return false;
        } else {
            f2lei_array(src, len, dst, dstOffset, true);
            return true;
        }
    }

    /**
     * Scales by 2^31. Java's float-to-int cast saturates, so an input of 1.0 becomes
     * Integer.MAX_VALUE instead of wrapping.
     */
    private static void f2lei_array(float[] src, int len, byte[] dst, int dstOffset, boolean normalize) {
        int next;
        // The output byte index is pos plus dstOffset*4, because dstOffset is a sample index and
        // each sample takes 4 bytes.
        float factor = normalize ? 2.14748365E9f : 1.0f;
        int pos = 0;
        for (int idx = 0; idx < len; idx = next) {
            int sample = (int) (src[idx] * factor);
            int pos1 = pos + 1;
            dst[pos + (dstOffset * 4)] = (byte) (sample & 255);
            int pos2 = pos1 + 1;
            dst[pos1 + (dstOffset * 4)] = (byte) ((sample >> 8) & 255);
            int pos3 = pos2 + 1;
            dst[pos2 + (dstOffset * 4)] = (byte) ((sample >> 16) & 255);
            pos = pos3 + 1;
            dst[pos3 + (dstOffset * 4)] = (byte) ((sample >> 24) & 255);
            next = idx + 1;
        }
    }

    private static void f2les_array(float[] src, int len, byte[] dst, int dstOffset, boolean normalize) {
        int next;
        // Scales by 32767, so 1.0 becomes 0x7FFF and 0.5 becomes 16383, written low byte first.
        float factor = normalize ? 32767.0f : 1.0f;
        int pos = 0;
        for (int idx = 0; idx < len; idx = next) {
            int sample = (int) (src[idx] * factor);
            int pos1 = pos + 1;
            dst[pos + (dstOffset * 2)] = (byte) (sample & 255);
            pos = pos1 + 1;
            dst[pos1 + (dstOffset * 2)] = (byte) ((sample >> 8) & 255);
            next = idx + 1;
        }
    }

    // 24-bit output keeps the upper three bytes of a 32-bit scaled sample
    private static void f2let_array(float[] src, int len, byte[] dst, int dstOffset, boolean normalize) {
        int next;
        // The same 2^31 scale as the 32-bit path, so dropping the low byte leaves a 24-bit value.
        // For example, 0.5 gives 0x40000000, and the bytes written are 0x00, 0x00, 0x40.
        float factor = normalize ? 2.14748365E9f : 1.0f;
        int pos = 0;
        for (int idx = 0; idx < len; idx = next) {
            int sample = (int) (src[idx] * factor);
            int pos1 = pos + 1;
            dst[pos + (dstOffset * 3)] = (byte) ((sample >> 8) & 255);
            int pos2 = pos1 + 1;
            dst[pos1 + (dstOffset * 3)] = (byte) ((sample >> 16) & 255);
            pos = pos2 + 1;
            dst[pos2 + (dstOffset * 3)] = (byte) ((sample >> 24) & 255);
            next = idx + 1;
        }
    }

    private static void f2uc_array(float[] src, int len, byte[] dst, int dstOffset, boolean normalize) {
        // Signed values become unsigned around 128. For example, 0.5*127 = 63 gives byte 191, and
        // -1.0 gives 1.
        float factor = normalize ? 127.0f : 1.0f;
        for (int idx = 0; idx < len; idx++) {
            dst[idx + dstOffset] = (byte) ((((int) (src[idx] * factor)) + 128) & 255);
        }
    }

    private static void lei2f_array(byte[] src, int len, float[] dst, int dstOffset, boolean normalize) {
        int next;
        // Scales by 1/2^31, so 32-bit ints map into [-1, 1). len is in bytes and advances 4 per
        // sample, while dst advances 1 per sample.
        float factor = normalize ? 4.656613E-10f : 1.0f;
        int out = 0;
        for (int pos = 0; pos < len; pos = next) {
            dst[out + dstOffset] = ((float) byteToIntLE(src[pos], src[pos + 1], src[pos + 2], src[pos + 3])) * factor;
            next = pos + 4;
            out++;
        }
    }

    /**
     * len is a byte count that should be a multiple of 4. Each step reads src[pos..pos+3], so a
     * trailing partial sample would index past the bytes given.
     */
    private static void lei2i_array(byte[] src, int len, int[] dst, int dstOffset) {
        int next;
        int out = 0;
        for (int pos = 0; pos < len; pos = next) {
            dst[out + dstOffset] = byteToIntLE(src[pos], src[pos + 1], src[pos + 2], src[pos + 3]);
            next = pos + 4;
            out++;
        }
    }

    private static void les2f_array(byte[] src, int len, float[] dst, int dstOffset, boolean normalize) {
        int next;
        // Scales by 1/32768, so 0x8000 maps to exactly -1.0 and 0x7FFF maps to about 0.99997.
        float factor = normalize ? 3.0517578E-5f : 1.0f;
        int out = 0;
        for (int pos = 0; pos < len; pos = next) {
            dst[out + dstOffset] = ((float) byteToShortLE(src[pos], src[pos + 1])) * factor;
            next = pos + 2;
            out++;
        }
    }

    private static void les2i_array(byte[] src, int len, int[] dst, int dstOffset) {
        int next;
        int out = 0;
        for (int pos = 0; pos < len; pos = next) {
            dst[out + dstOffset] = byteToShortLE(src[pos], src[pos + 1]);
            next = pos + 2;
            out++;
        }
    }

    /**
     * Public 16-bit variant with a short output. It copies the raw values with no scaling.
     */
    public static void les2s_array(byte[] src, int len, short[] dst, int dstOffset) {
        int next;
        int out = 0;
        for (int pos = 0; pos < len; pos = next) {
            dst[out + dstOffset] = byteToShortLE(src[pos], src[pos + 1]);
            next = pos + 2;
            out++;
        }
    }

    // 24-bit samples are placed in the upper three bytes of an int
    private static void let2f_array(byte[] src, int len, float[] dst, int dstOffset, boolean normalize) {
        int next;
        // A zero low byte is added so the sign comes from the third input byte. The 1/2^31 factor
        // then gives the same [-1, 1) range as 32-bit data.
        float factor = normalize ? 4.656613E-10f : 1.0f;
        int out = 0;
        for (int pos = 0; pos < len; pos = next) {
            dst[out + dstOffset] = ((float) byteToIntLE((byte) 0, src[pos], src[pos + 1], src[pos + 2])) * factor;
            next = pos + 3;
            out++;
        }
    }

    /**
     * Only the top byte is left unmasked, so its sign extends through the upper bits and the
     * result is the signed 24-bit value, from -8388608 to 8388607.
     */
    private static void let2i_array(byte[] src, int len, int[] dst, int dstOffset) {
        int next;
        int out = 0;
        for (int pos = 0; pos < len; pos = next) {
            dst[out + dstOffset] = (src[pos] & 255) | ((src[pos + 1] & 255) << 8) | (src[pos + 2] << 16);
            next = pos + 3;
            out++;
        }
    }

    /**
     * Big-endian, which is used for the four-character chunk IDs so they compare against the
     * constants above. It returns -1 only when nothing could be read, and a partial read leaves
     * the missing bytes as zero.
     */
    private static int readUnsignedInt(RandomAccessFile randomAccessFile) throws IOException {
        byte[] bytes = new byte[4];
        if (randomAccessFile.read(bytes) == -1) {
            return -1;
        }
        return ((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8) | (bytes[3] & 255);
    }

    /**
     * Little-endian, which is used for the numeric header fields such as sizes and the sample
     * rate.
     */
    private static int readUnsignedIntLE(RandomAccessFile randomAccessFile) throws IOException {
        byte[] bytes = new byte[4];
        if (randomAccessFile.read(bytes) == -1) {
            return -1;
        }
        return (bytes[0] & 255) | ((bytes[1] & 255) << 8) | ((bytes[2] & 255) << 16) | ((bytes[3] & 255) << 24);
    }

    /**
     * Returns a short, so a field of 0x8000 or more comes back negative. This is what lets the
     * channel check in Open reject such counts.
     */
    private static short readUnsignedShortLE(RandomAccessFile randomAccessFile) throws IOException {
        byte[] bytes = new byte[2];
        if (randomAccessFile.read(bytes, 0, 2) == -1) {
            return -1;
        }
        return byteToShortLE(bytes[0], bytes[1]);
    }

    /**
     * count is in samples, and the byte budget is 4*count. The 16384-byte chunk is a multiple of
     * 4, so a full chunk never splits a sample.
     */
    private int read_lei2f(float[] dst, int count, int dstOffset) throws IOException {
        int chunk = 16384;
        byte[] buffer = new byte[16384];
        int remaining = 4 * count;
        int total = 0;
        while (remaining > 0) {
            if (remaining < chunk) {
                chunk = remaining;
            }
            int read = this.randomAccessFile.read(buffer, 0, chunk);
            lei2f_array(buffer, read, dst, (total / 4) + dstOffset, true);
            total += read;
            // A short read means the end of the file was reached, so the loop stops instead of
            // waiting for bytes that will not come.
            if (read < chunk) {
                break;
            }
            remaining -= read;
        }
        // Rounds the byte total up to whole samples. For example, 10 bytes report 3 samples.
        return ((total + 4) - 1) / 4;
    }

    private int read_les2f(float[] dst, int count, int dstOffset) throws IOException {
        // The 16384-byte chunk is a multiple of 2, which keeps 16-bit samples whole across chunks.
        int chunk = 16384;
        byte[] buffer = new byte[16384];
        int remaining = 2 * count;
        int total = 0;
        while (remaining > 0) {
            if (remaining < chunk) {
                chunk = remaining;
            }
            int read = this.randomAccessFile.read(buffer, 0, chunk);
            les2f_array(buffer, read, dst, (total / 2) + dstOffset, true);
            total += read;
            if (read < chunk) {
                break;
            }
            remaining -= read;
        }
        return ((total + 2) - 1) / 2;
    }

    private int read_let2f(float[] dst, int count, int dstOffset) throws IOException {
        // 16386 is used instead of 16384 because it is divisible by 3 (5462 samples), so 24-bit
        // samples never straddle two chunks.
        int chunk = 16386;
        byte[] buffer = new byte[16386];
        int remaining = 3 * count;
        int total = 0;
        while (remaining > 0) {
            if (remaining < chunk) {
                chunk = remaining;
            }
            int read = this.randomAccessFile.read(buffer, 0, chunk);
            // total/3 is the number of samples already written, which places this chunk right
            // after the previous one in dst.
            let2f_array(buffer, read, dst, (total / 3) + dstOffset, true);
            total += read;
            if (read < chunk) {
                break;
            }
            remaining -= read;
        }
        return ((total + 3) - 1) / 3;
    }

    /**
     * For 8-bit data, bytes and samples match one to one, so count is used directly as the byte
     * budget and total is returned unchanged.
     */
    private int read_uc2f(float[] dst, int count, int dstOffset) throws IOException {
        int chunk = 16384;
        byte[] buffer = new byte[16384];
        int total = 0;
        while (count > 0) {
            if (count < chunk) {
                chunk = count;
            }
            int read = this.randomAccessFile.read(buffer, 0, chunk);
            uc2f_array(buffer, read, dst, dstOffset + total, true);
            total += read;
            if (read < chunk) {
                break;
            }
            count -= read;
        }
        return total;
    }

    private static void uc2f_array(byte[] src, int len, float[] dst, int dstOffset, boolean normalize) {
        // 1/128 maps unsigned bytes to [-1, 1). For example, 0x00 gives -1.0 and 0xFF gives about
        // 0.992.
        float factor = normalize ? 0.0078125f : 1.0f;
        for (int idx = 0; idx < len; idx++) {
            dst[idx + dstOffset] = ((float) ((src[idx] & 255) - 128)) * factor;
        }
    }

    private static void uc2i_array(byte[] src, int len, int[] dst, int dstOffset) {
        for (int idx = 0; idx < len; idx++) {
            dst[idx + dstOffset] = (src[idx] & 255) - 128;
        }
    }

    /**
     * Keeps the raw signed offset from 128 in a short, for example 0xFF gives 127, with no
     * scaling.
     */
    public static void uc2s_array(byte[] src, int len, short[] dst, int dstOffset) {
        for (int idx = 0; idx < len; idx++) {
            dst[idx + dstOffset] = (short) ((src[idx] & 255) - 128);
        }
    }

    /**
     * Safe to call before Open, because the null check skips the close.
     */
    public void CloseFile() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
    }

    /**
     * Must be called before any read or getter that depends on the header. It leaves the file
     * pointer wherever header parsing stopped, which is why every block read seeks to mDataOffset
     * first.
     */
    public void Open() throws IOException {
        randomAccessFile = new RandomAccessFile(mInputFile.getAbsolutePath(), "r");

        mFileSize = (int) mInputFile.length();

        // 128 is a fixed lower limit on the file length. Files shorter than that are refused
        // before any header field is read.
        if (mFileSize < 128) {
            throw new IOException("File too small to parse");
        }

        // - "RIFF" chunk -
        int unsignedInt = readUnsignedInt(randomAccessFile);
        if (unsignedInt != WAV_HEADER_CHUNK_ID) {
            throw new IOException(String.format("Invalid WAVE header chunk ID: %d", unsignedInt));
        }
        // The RIFF size field is read only to move past it; the size actually used is the file
        // length from the File object.
        readUnsignedIntLE(randomAccessFile);
        if (readUnsignedInt(randomAccessFile) != WAV_FORMAT) {
            throw new IOException("Invalid WAVE format");
        }
        // - "fmt " chunk -
        if (readUnsignedInt(randomAccessFile) != WAV_FORMAT_CHUNK_ID) {
            throw new IOException("Invalid WAVE format chunk ID");
        }
        int unsignedIntLE = readUnsignedIntLE(randomAccessFile);
        // The fmt body must be 16 to 1024 bytes. Its length sets where the next chunk starts, so a
        // corrupt size cannot push the search far away.
        if (unsignedIntLE < 16 || unsignedIntLE > 1024) {
            throw new IOException("WAV file has bad fmt chunk");
        }
        short unsignedShortLE = readUnsignedShortLE(randomAccessFile);
        if (unsignedShortLE != 1) {
            throw new IOException("Not PCM WAVE format");
        }

        // Channel count, the next fmt field after the format tag. Negative values from
        // readUnsignedShortLE fail this check along with zero.
        mChannels = readUnsignedShortLE(randomAccessFile);
        if (mChannels <= 0) {
            throw new IOException("WAV file has bad channel count");
        }

        mSampleRate = readUnsignedIntLE(randomAccessFile);

        // Byte rate and then block align, the next two fmt fields; both are skipped unused.
        readUnsignedIntLE(randomAccessFile);

        readUnsignedShortLE(randomAccessFile);
        // - bit depth -
        mBitDepth = readUnsignedShortLE(randomAccessFile);
        // Depths from 1 to 32 are allowed, and a depth that is not a multiple of 8 is rounded up
        // to whole bytes further down.
        if (mBitDepth < 1 || mBitDepth > 32) {
            throw new IOException("WAV file has unsupported bit depth");
        }

        // 44 is the data position when the fmt body is 16 bytes (12 + 8 + 16 + 8). Any extra fmt
        // bytes move it later, and backing up 8 lands on the next chunk header.
        mDataOffset = (unsignedIntLE - 16) + 44;
        randomAccessFile.seek(mDataOffset - 8);
        // - "data" chunk, other chunks before it are skipped -
        int chunkId = readUnsignedInt(randomAccessFile);
        while (chunkId != WAV_DATA_CHUNK_ID) {
            int chunkSize = readUnsignedIntLE(randomAccessFile);
            // -1 means the end of the file was hit before a data chunk was found. A size larger
            // than the remaining file would seek past the end, so both cases stop the search.
            if (chunkId == -1 || chunkSize < 0 || chunkSize > mFileSize - mDataOffset) {
                throw new IOException("Invalid WAVE data chunk ID");
            }
            // Skips one chunk, adding a pad byte for odd sizes. For example, from offset 44, a
            // 25-byte chunk moves the offset to 44 + 25 + 1 + 8 = 78, and the next header is read
            // at 70.
            mDataOffset += chunkSize + (chunkSize & 1) + 8;
            randomAccessFile.seek(mDataOffset - 8);
            chunkId = readUnsignedInt(randomAccessFile);
        }
        mDataSize = readUnsignedIntLE(randomAccessFile);
        // A data size that is negative or larger than the bytes left after mDataOffset is clamped,
        // so a truncated file still reads what it has.
        int availableDataSize = Math.max(0, mFileSize - mDataOffset);
        if (mDataSize < 0 || mDataSize > availableDataSize) {
            mDataSize = availableDataSize;
        }

        // Rounds up to whole bytes, so 12-bit data takes 2 bytes per sample and 20-bit data takes
        // 3.
        mBytewidth = ((mBitDepth + 7) / 8);

        mFramebytes = mBytewidth * mChannels;

        if (mFramebytes != 0) {
            // The integer division drops any trailing partial frame. For example, 1002 bytes of
            // stereo 16-bit data give 250 frames.
            mNumFrames = mDataSize / mFramebytes;
        }
    }

    /**
     * Passes straight through to the shared file and returns bytes read, or -1 at the end of the
     * file.
     */
    public int Read(byte[] buffer, int offset, int len) throws IOException {
        return randomAccessFile.read(buffer, offset, len);
    }

    /**
     * Copies raw bytes into dst. A channel of 0 or more takes that one channel from multi-channel
     * data, and a negative channel keeps all channels interleaved. It returns the byte count for
     * one channel or for all channels, and -1 if blocks is null or dst is too small.
     */
    public int ReadFileByteChannel(byte[] dst, Blocks blocks, int channel, int frames) throws IOException {
        if (blocks == null || channel > mChannels) {
            return -1;
        }
        // Sized for the largest block over all channels, so one buffer is reused for every block.
        byte[] rawBuf = new byte[blocks.getMaxFramesBufLen() * mChannels * mBytewidth];
        int totalBytes = blocks.getFrames() * mFramebytes;
        if (totalBytes > dst.length) {
            Log.e("WavReader", "ReadFileByteChannel: buffer size error");
            return -1;
        }
        seekFile(mDataOffset);
        Iterator<Block> it = blocks.iterator();
        int outputOffset = 0;
        int visibleRead = 0;
        while (it.hasNext()) {
            Block next = it.next();
            int readBytes;
            if (next.isVisible()) {
                int frame = next.getFrame() * mFramebytes;
                // visibleRead counts visible bytes read so far. A seek happens only when a block's
                // byte offset differs from it, so visible blocks that follow on from the start are
                // read without seeking.
                if (frame != visibleRead) {
                    seekFile(mDataOffset + frame);
                }
                readBytes = Read(rawBuf, 0, next.getLength() * mFramebytes);
                visibleRead += readBytes;
            } else {
                // Hidden blocks become silence. Unsigned 8-bit silence is 0x80 (written as byte
                // -128), and for wider signed samples it is zero.
                if (mBytewidth == 1) {
                    Arrays.fill(rawBuf, (byte) -128);
                } else {
                    Arrays.fill(rawBuf, (byte) 0);
                }
                readBytes = next.getLength() * mFramebytes;
            }
            if (mChannels != 1 && channel >= 0) {
                // Stride through the frames. For stereo 16-bit and channel 1, this copies bytes
                // 2-3, 6-7 and so on, and the output moves by half of readBytes.
                int index = channel * mBytewidth;
                int offset = 0;
                while (index < readBytes) {
                    System.arraycopy(rawBuf, index, dst, outputOffset + offset, mBytewidth);
                    index += mFramebytes;
                    offset += mBytewidth;
                }
                outputOffset += readBytes / mChannels;
            } else {
                System.arraycopy(rawBuf, 0, dst, outputOffset, readBytes);
                outputOffset += readBytes;
            }
        }
        int channelBytes = totalBytes / mChannels;
        return channel < 0 ? totalBytes : channelBytes;
    }

    @Override
    public boolean ReadFileFloatBlocks(Blocks blocks) throws IOException {
        // With no blocks there is nothing to read, and this counts as success.
        if (blocks == null) {
            return true;
        }
        int bufSamples = blocks.getMaxFramesBufLen() * mChannels;
        byte[] rawBuf = new byte[mBytewidth * bufSamples];
        // Raw bytes and this float scratch buffer are handed to the listener for each block. The
        // reader itself does no conversion on this path.
        float[] floatBuf = new float[bufSamples * 2];
        seekFile(mDataOffset);
        int numFrames = blocks.getFrames();
        Iterator<Block> it = blocks.iterator();
        int visibleRead = 0;
        int frameOffset = 0;
        int blockIndex = 0;
        while (it.hasNext()) {
            Block next = it.next();
            int readBytes;
            if (next.isVisible()) {
                int frame = next.getFrame() * mFramebytes;
                if (frame != visibleRead) {
                    seekFile(mDataOffset + frame);
                }
                readBytes = Read(rawBuf, 0, next.getLength() * mFramebytes);
                visibleRead += readBytes;
            } else {
                if (mBytewidth == 1) {
                    Arrays.fill(rawBuf, (byte) -128);
                } else {
                    Arrays.fill(rawBuf, (byte) 0);
                }
                readBytes = next.getLength() * mFramebytes;
            }
            SoundFile.ReadFloatBlockListener readFloatBlockListener = this.mReadFloatBlockListener;
            if (readFloatBlockListener != null) {
                // The listener gets the running frame offset and the block index. A false result
                // aborts the read, and so does a missing listener.
                if (!readFloatBlockListener.reportReadBlock(rawBuf, floatBuf, readBytes, frameOffset, numFrames, mBytewidth, mFramebytes, blockIndex)) {
                    return false;
                }
                frameOffset += readBytes / mFramebytes;
                blockIndex++;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Like ReadFileFloatBlocks, but before each block goes to the listener it is repacked so
     * frames hold only the channels flagged in activeChannels. activeCount must equal the number
     * of true flags.
     */
    public boolean ReadFileFloatBlocksActiveChannel(Blocks blocks, boolean[] activeChannels, int activeCount) throws IOException {
        if (blocks == null) {
            return true;
        }
        byte[] rawBuf = new byte[blocks.getMaxFramesBufLen() * mChannels * mBytewidth];
        int activeSamples = blocks.getMaxFramesBufLen() * activeCount;
        byte[] activeBuf = new byte[mBytewidth * activeSamples];
        float[] floatBuf = new float[activeSamples * 2];
        seekFile(mDataOffset);
        int numFrames = blocks.getFrames();
        // bytes per frame containing only the active channels
        int activeFramebytes = activeCount * mBytewidth;
        Iterator<Block> it = blocks.iterator();
        int visibleRead = 0;
        int frameOffset = 0;
        int blockIndex = 0;
        while (it.hasNext()) {
            Block next = it.next();
            int readBytes;
            if (next.isVisible()) {
                int frame = next.getFrame() * mFramebytes;
                if (frame != visibleRead) {
                    seekFile(mDataOffset + frame);
                }
                readBytes = Read(rawBuf, 0, next.getLength() * mFramebytes);
                visibleRead += readBytes;
            } else {
                if (mBytewidth == 1) {
                    Arrays.fill(rawBuf, (byte) -128);
                } else {
                    Arrays.fill(rawBuf, (byte) 0);
                }
                readBytes = next.getLength() * mFramebytes;
            }
            int activeIndex = 0;
            // Packs active channels in their original order. For example, with 4 channels, 2-byte
            // samples and active channels {0, 2}, channel 0 goes from bytes 0-1 to 0-1, and
            // channel 2 goes from bytes 4-5 to 2-3, in 4-byte output frames.
            for (int ch = 0; ch < mChannels; ch++) {
                if (activeChannels[ch]) {
                    int src = mBytewidth * ch;
                    int dst = mBytewidth * activeIndex;
                    while (src < readBytes) {
                        System.arraycopy(rawBuf, src, activeBuf, dst, mBytewidth);
                        src += mFramebytes;
                        dst += activeFramebytes;
                    }
                    activeIndex++;
                }
            }
            // The byte count after packing. For example, 800 raw bytes over 4 channels with 2
            // active gives 400.
            int activeBytes = readBytes / mChannels * activeCount;
            SoundFile.ReadFloatBlockListener readFloatBlockListener = this.mReadFloatBlockListener;
            if (readFloatBlockListener != null) {
                if (!readFloatBlockListener.reportReadBlock(activeBuf, floatBuf, activeBytes, frameOffset, numFrames, mBytewidth, activeFramebytes, blockIndex)) {
                    return false;
                }
                // frameOffset moves by frames read from the file, not by packed bytes, so it stays
                // in file frame units.
                frameOffset += readBytes / mFramebytes;
                blockIndex++;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the listed blocks into a byte buffer for one channel or for all channels, then
     * converts them to floats in floatBuf. It returns the number of float samples written.
     */
    public int ReadFileFloatChannel(float[] floatBuf, Blocks blocks, int channel, int offsetInBuf) throws IOException {
        int visibleNumFrames;
        if (blocks == null || channel > mChannels) {
            return -1;
        }

        byte[] rawBuf = new byte[blocks.getMaxFramesBufLen() * mChannels * mBytewidth];
        int byteWidthVisible = blocks.getFrames() * mFramebytes;
        // Holds the bytes of every frame in the list, so all blocks are gathered first and
        // converted in one call at the end.
        byte[] channelBuf = new byte[byteWidthVisible];
        seekFile(mDataOffset);
        Iterator<Block> it = blocks.iterator();
        int visibleRead = 0;
        int outputOffset = 0;
        int readBytes;
        while (true) {
            boolean hasNext = it.hasNext();

            if (!hasNext) {
                break;
            }
            Block tempblock = it.next();

            // если блок видимый, отрисовывается как сигнал
            if (tempblock.isVisible()) {
                int offsetInBytes = tempblock.getFrame() * mFramebytes;
                if (offsetInBytes != visibleRead) {
                    seekFile(mDataOffset + offsetInBytes);
                }

                readBytes = Read(rawBuf, 0, tempblock.getLength() * mFramebytes);
                visibleRead += readBytes;
            } else {
                if (mBytewidth == 1) {
                    Arrays.fill(rawBuf, (byte) -128);
                } else {
                    Arrays.fill(rawBuf, (byte) 0);
                }
                readBytes = tempblock.getLength() * mFramebytes;
            }

            // файл не моно и выбран конкретный канал
            if (mChannels != 1 && channel >= 0) {
                int index = mBytewidth * channel;
                int offset = 0;
                // выбор канала
                while (index < readBytes) {
                    System.arraycopy(rawBuf, index, channelBuf, outputOffset + offset, mBytewidth);
                    index += mFramebytes;
                    offset += mBytewidth;
                }
                outputOffset += readBytes / mChannels;
            } else {
                // иначе копируем данные из блока в массив байт
                System.arraycopy(rawBuf, 0, channelBuf, outputOffset, readBytes);
                outputOffset += readBytes;
            }
        }

        // Despite its name, numFrames is the byte count for one channel. For example, 1000 frames
        // of stereo 16-bit data give 4000 bytes in total and 2000 bytes per channel.
        int numFrames = byteWidthVisible / mChannels;
        if (channel >= 0) {
            visibleNumFrames = numFrames;
        } else {
            visibleNumFrames = byteWidthVisible;
        }
        // The length passed is in bytes. offsetInBuf counts frames, so it is multiplied by the
        // channel count when all channels are interleaved.
        byte2f_array(mBytewidth, channelBuf, visibleNumFrames, floatBuf, offsetInBuf * (channel < 0 ? mChannels : 1));
        // Bytes divided by width gives floats written. Continuing the example, that is 1000 for
        // one channel or 2000 for all channels.
        return visibleNumFrames / mBytewidth;
    }

    /**
     * Reads count samples from the current file position, not from a block list, and returns
     * samples read rounded up. Widths outside 1 to 4 return 0.
     */
    public int ReadFloat(float[] dst, int count, int dstOffset) throws IOException {
        int bytewidth = mBytewidth;
        if (bytewidth == 1) {
            return read_uc2f(dst, count, dstOffset);
        }
        if (bytewidth == 2) {
            return read_les2f(dst, count, dstOffset);
        }
        if (bytewidth == 3) {
            return read_let2f(dst, count, dstOffset);
        }
        if (bytewidth != 4) {
            return 0;
        }
        return read_lei2f(dst, count, dstOffset);
    }

    /**
     * Closes the file before deleting it and returns File.delete's result, where false means the
     * file was not removed.
     */
    public boolean deleteWaveFile() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }

        File waveFile = new File(mInputFile.getAbsolutePath());

        return waveFile.delete();
    }

    /**
     * Splits all frames into blocks of blockLength, with a shorter last block. For example, 10
     * frames with length 4 give (0,4), (4,4), (8,2), and zero frames give an empty list.
     */
    public Blocks getAllBlocks(int blockLength) {
        int count;
        // Samples in one full block over all channels, as reported by getCurBufferLen.
        mCurBufferLen = mChannels * blockLength;
        Blocks blocks = new Blocks(blockLength);
        int i = 0;
        while (i < mNumFrames) {
            if (i + blockLength > mNumFrames) {
                count = mNumFrames - i;
            } else {
                count = blockLength;
            }
            blocks.add(new Block(i, count));
            i += count;
        }
        return blocks;
    }

    public int getBitDepth() {
        return mBitDepth;
    }

    @Override
    public int getBytewidth() {
        return mBytewidth;
    }

    @Override
    public int getChannels() {
        return mChannels;
    }

    @Override
    public int getCurBufferLen() {
        return mCurBufferLen;
    }

    public int getDataOffset() {
        return mDataOffset;
    }

    public int getDataSizeBytes() {
        return mDataSize;
    }

    public int getFramebytes() {
        return mFramebytes;
    }

    public int getFrames() {
        return mNumFrames;
    }

    public File getInputFile() {
        return mInputFile;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSizeBytes() {
        return mFileSize;
    }

    /**
     * Swallows IOException and only prints its trace. After a failed seek, the next read continues
     * from the old position.
     */
    public void seekFile(int position) {
        try {
            randomAccessFile.seek(position);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void setReadFloatBlockListener(SoundFile.ReadFloatBlockListener readFloatBlockListener) {
        mReadFloatBlockListener = readFloatBlockListener;
    }
}
