/*
 * Models an editable sound file: a WAV reader over a working file, an ordered list of frame blocks
 * that describes the current edit, and per-screen-frame drawing data. create checks that the file
 * exists, picks a subclass factory by file name, wires the listeners and files, runs the
 * subclass's Compute, and only then attaches an undo manager. Delete, trim and silence map
 * screen-frame selections to file frames, change the blocks and then the draw data, and either
 * commit with beginUndo/applyUndo or roll back with undoWithoutRedo. Redraw and playback both
 * stream through the reader's float-block callback, and the listener set just before
 * ReadFileFloatBlocks decides whether blocks reach the draw data or the AudioTrack. A temp-dir
 * move runs prepareTempDir, then copyToTempDir, then deleteFromOldTempDir to commit or
 * deleteFromNewTempDir to roll back.
 */
package com.ixvovio.sounds;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.ixvovio.ProgressListener;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.MetadataFactory;
import com.ixvovio.sounds.wav.WavReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class SoundFile implements IFloatBlockReader
{
    /**
     * Lower bound for mCurBufferLen, which ReinitFromDrawData sets to the larger of this value
     * (16384) and the screen frame length.
     */
    private final int NORMAL_BUFFLEN = 1024 * 16;
    private final String TAG = "SoundFile";
    /**
     * The format fields from here through mFrames are copied from the reader in OpenFile. After an
     * edit or undo, mFrames is replaced by the blocks' frame count.
     */
    protected int mFramebytes;
    protected int mBytewidth;
    /**
     * One Track per channel. The enabled flags mute channels in fillSoundBuffer and choose the
     * channels for active-channel reads and sizes.
     */
    protected Track[] mTracks;
    /**
     * Set by create only after Compute succeeds; every undo, redo and temp-dir method dereferences
     * it without a null check.
     */
    protected UndoRedoManager mUndoRedoManager;
    protected SoundFileProgressListener mProgressListener = null;
    protected SoundFilePlayListener mPlayListener = null;
    protected int mDataSize;
    protected int mDataOffset;
    protected int mFileSize;
    /**
     * Sets the block size in initBlocks and the size of the resample scratch array, so it must be
     * set by ReinitFromDrawData before either of them runs.
     */
    private int mCurBufferLen;
    protected int mSampleRate;
    protected int mChannels;
    protected int mBitDepth;
    protected int mFrames;
    /**
     * Counted in interleaved samples across all channels, as the ceiling divisions in
     * prepareScreenSelectionDelete and prepareScreenSelectionTrim show.
     */
    private int mScreenFrameLength;
    /**
     * Draw data size divided by the channel count. The screen/file/time conversions below scale by
     * mFrames / mNumScreenFrames.
     */
    private int mNumScreenFrames;
    /**
     * The working file the reader is opened on. After edits or undo it can be a different file
     * from mOriginalFile.
     */
    protected File mInputFile = null;
    private WavReader mInputWavReader = null;

    private DrawData mDrawData;
    /**
     * The file passed to create. delete() never removes the reader's file when its path equals
     * this one.
     */
    private File mOriginalFile;

    /**
     * Ordered frame ranges of the working file that make up the current sound. Edits change these
     * ranges, and reads, saves and playback copy them.
     */
    private Blocks mBlocks;

    AudioTrack mAudioTrack;

    Metadata mMetadata;

    private int minAudioBufferSize;

    /**
     * Divisor obtained from SampleRate in initAudioTrack. A value of 1 plays directly, any other
     * value takes the averaging path in fillSoundBuffer, and 0 makes initAudioTrack give up.
     */
    private int mSampleRateFactor;

    /**
     * Count of float samples carried over at the front of mTempFloatArray between fillSoundBuffer
     * calls. It is a multiple of mChannels and smaller than mSampleRateFactor * mChannels.
     */
    private int playResampleOffset;

    float[] mTempFloatArray;

    /**
     * Redraw listener. It converts each block's bytes to floats, feeds them to the draw data and
     * reports progress. Returning false stops the reading.
     */
    protected ReadFloatBlockListener mDrawDataListener = new ReadFloatBlockListener()
    {
        @Override
        public boolean reportReadBlock(byte [] byteBuffer, float[] floatBuffer, int numread, int frames_read,
                                       int numFrames, int bytewidth, int n_channels, int sample_rate)
        {
            // A numread of -1 is how a failed read arrives here, so drawing stops.
            if (numread == -1)
                return false;

            boolean finish = ((frames_read + (numread / n_channels)) == numFrames);
            if(!WavReader.byte2f_array(bytewidth, byteBuffer, numread, floatBuffer, 0))
                return false;
            // numread is a byte count, so dividing by bytewidth gives the number of float samples.
            // For example, 4096 bytes of 16-bit audio give 2048 floats.
            PrepareToDraw(floatBuffer, numread / bytewidth, finish);
            // Without a listener, reading continues. Otherwise the listener's answer can cancel
            // it. The fraction is frames_read / mFrames, for example 22050 of 44100 frames gives
            // 0.5.
            return mProgressListener == null ||
                    mProgressListener.reportProgress(frames_read * 1.0 / mFrames);
        }
    };

    /**
     * Playback listener. Each block is converted and written to the AudioTrack, then the play
     * listener can stop playback by returning false.
     */
    protected ReadFloatBlockListener mSndPlayListener = new ReadFloatBlockListener()
    {
        @Override
        public boolean reportReadBlock(byte [] byteBuffer, float[] floatBuffer, int numread, int frames_read,
                                       int numFrames, int bytewidth, int n_channels, int sample_rate)
        {
            boolean finish = ((frames_read + (numread / n_channels)) == numFrames);
            if(!fillSoundBuffer(byteBuffer, floatBuffer, numread, bytewidth, finish)) {
                Log.e(TAG, "Fill sound buffer error");
                return false;
            }

            if(mPlayListener != null) {
                if(!mPlayListener.reportBufferUpdate()) {
                    Log.e(TAG, "reportReadBlock: Break play");
                    return false;
                }
            }

            return true;
        }
    };

    /**
     * Static, so one value is shared by every SoundFile. It is set by create and by
     * deleteFromOldTempDir. prepareTempDir replaces this string inside the working file path.
     */
    static protected String mTempDir;

    public SoundFile()
    {
    }

    public static SoundFile create(String filename,
                                   String temDir,
                                   SoundFileProgressListener progressListener,
                                   SoundFilePlayListener playListener
                                   ) throws IOException
    {
        // First check that we have the file
        File f = new File(filename);
        Log.i("sndfile", "fileName = " + filename);
        // A missing file throws, while an unknown file type or a failed Compute return null
        // instead.
        if (!f.exists())
        {
            throw new FileNotFoundException(filename);
        }

        ISoundFactory factory = SoundFactory.getFactoryForFile(filename);

        if(factory == null)
        {
            return null;
        }

        // Set before factory.create and Compute run, so the subclass sees the new temp dir.
        mTempDir = temDir;

        SoundFile soundFile = factory.create();

        soundFile.setProgressListener(progressListener);
        soundFile.setPlayListener(playListener);
        // The original file and the input file start out as the same file; delete() relies on that
        // comparison to avoid removing the user's file.
        soundFile.setOriginalFile(f);
        soundFile.setInputFile(f);

        if(!soundFile.Compute())
        {
            return null;
        }

        // Only created after a successful Compute, so a null result never leaves a half-built undo
        // manager behind.
        soundFile.setUndoRedoManager(new UndoRedoManager(f));

        return soundFile;
    }

    public static String[] getFiletype()
    {
        return null;
    }

    /**
     * Subclass hook run by create after the files and listeners are set. Returning false makes
     * create return null.
     */
    protected abstract boolean Compute() throws IOException;

    /**
     * Opens a new reader on mInputFile and copies its format into the fields, replacing any
     * previous reader without closing it; callers close first.
     */
    public void OpenFile() throws IOException
    {
        mInputWavReader = new WavReader(mInputFile);
        mInputWavReader.Open();

        // mChannels starts at 0, so the first open builds the tracks. Later opens with the same
        // channel count keep the existing enable flags.
        if (mChannels != mInputWavReader.getChannels())
            initTracks(mInputWavReader.getChannels());

        mSampleRate = mInputWavReader.getSampleRate();
        mChannels = mInputWavReader.getChannels();
        mBitDepth = mInputWavReader.getBitDepth();
        mFileSize = mInputWavReader.getSizeBytes();
        mDataSize = mInputWavReader.getDataSizeBytes();
        mDataOffset = mInputWavReader.getDataOffset();
        mFramebytes = mInputWavReader.getFramebytes();
        mBytewidth = mInputWavReader.getBytewidth();
        mFrames = mInputWavReader.getFrames();
        Log.i("snd","sample rate = " + mSampleRate);
        Log.i("snd","channels = " + mChannels);
        Log.i("snd","bit depth = " + mBitDepth);
        Log.i("snd","file size = " + mFileSize);
        Log.i("snd","data size = " + mDataSize);
        Log.i("snd","frame bytes = " + mFramebytes);
        Log.i("snd","byte width = " + mBytewidth);
        Log.i("snd","frames =" + mFrames);
    }

    /**
     * Copies the blocks covering frames i through i + numFrames - 1 inclusive. For example, i =
     * 100 and numFrames = 50 give frames 100..149, which are then read into allSamples.
     */
    public int ReadFileData(byte[] allSamples,
                            int i, int numFrames, int offset, int numSamples) throws IOException
    {
        Blocks save = mBlocks.copy(i, i + numFrames - 1);
        return mInputWavReader.ReadFileByteChannel(allSamples, save, offset, numSamples);
    }

    public int ReadFileData(float[] allSamples,
                            int i, int numFrames, int offset, int numSamples) throws IOException
    {
        Blocks save = mBlocks.copy(i, i + numFrames - 1);
        return mInputWavReader.ReadFileFloatChannel(allSamples, save, offset, numSamples);
    }

    /**
     * When initAudioTrack bailed out and there is no track, nothing is played and the call still
     * returns true.
     */
    public boolean PlaySound(Blocks save) throws IOException
    {
        if(mAudioTrack != null)
        {
            // The reader has one listener slot, shared with redraw, so it is switched to playback
            // right before reading.
            setReadFloatBlockListener(mSndPlayListener);
            if(!ReadFileFloatBlocks(save))
            {
                Log.i(TAG, "PlaySound: read blocks error");
                return false;
            }
        }
        return true;
    }

    /**
     * Converts one block to 16-bit little-endian PCM, because the AudioTrack is always created
     * with ENCODING_PCM_16BIT. Disabled channels are written as zeros.
     */
    public boolean fillSoundBuffer(byte[] sb, float[] sf, int numread, int bytewidth, boolean finish)
    {
        if(numread == -1)
            return false;

        // A factor of 1 means the data is written at the file rate, only narrowed or widened to 16
        // bits.
        if(!isOnlineResample())
        {
            switch (bytewidth)
            {
                // 8-bit samples are unsigned. Subtracting 128 gives a signed byte that goes into
                // the high byte while the low byte stays 0. For example, 200 becomes 72, which is
                // 18432 as a 16-bit sample.
                case 1:
                {
                    byte[] temp = new byte[numread * 2];
                    if (isAllChannelsEnabled())
                        for (int i = 0; i < numread; ++i)
                            temp[2 * i + 1] = (byte) ((sb[i] - 128));

                    else
                        for (int i = 0; i < numread; i += mChannels)
                            for (int j = 0; j < mChannels; ++j)
                                if (isChannelEnabled(j))
                                    temp[(j + i) * 2 + 1] = (byte) ((sb[j + i] - 128));
                                else
                                    temp[(j + i) * 2 + 1] = 0;

                    mAudioTrack.write(temp, 0, temp.length);
                    break;
                }
                // Already 16-bit, so only the two bytes of each disabled channel are zeroed in
                // place in sb.
                case 2:
                {
                    if (!isAllChannelsEnabled())
                        for (int i = 0; i < numread; i += 2 * mChannels)
                            for (int j = 0; j < mChannels; ++j)
                                if (!isChannelEnabled(j))
                                    sb[j * 2 + i] = sb[j * 2 + i + 1] = 0;

                    mAudioTrack.write(sb, 0, numread);
                    break;
                }
                // Keeps the upper two bytes of each 3-byte little-endian sample and drops the
                // lowest one, so 9 input bytes become 6 output bytes. Disabled channels just
                // advance j, leaving zeros.
                case 3:
                {
                    byte[] temp = new byte[2 * numread / 3];
                    int j = 0;
                    int i = 0;
                    if (isAllChannelsEnabled())
                        for (; i < numread; i += 3)
                        {
                            temp[j++] = sb[i + 1];
                            temp[j++] = sb[i + 2];
                        }
                    else
                        for (; i < numread; i += 3 * mChannels)
                            for (int k = 0; k < mChannels; ++k)
                                if (isChannelEnabled(k))
                                {
                                    temp[j++] = sb[k * 3 + i + 1];
                                    temp[j++] = sb[k * 3 + i + 2];
                                }
                                else
                                    j += 2;

                    mAudioTrack.write(temp, 0, temp.length);
                    break;
                }
                // Keeps bytes 2 and 3, the upper half of each 4-byte little-endian sample, so the
                // output is half the input length.
                case 4:
                {
                    byte[] temp = new byte[numread / 2];
                    int j = 0;
                    int i = 0;
                    if (isAllChannelsEnabled())
                        for (; i < numread; i += 4)
                        {
                            temp[j++] = sb[i + 2];
                            temp[j++] = sb[i + 3];
                        }
                    else
                        for (; i < numread; i += 4 * mChannels)
                            for (int k = 0; k < mChannels; ++k)
                                if (isChannelEnabled(k))
                                {
                                    temp[j++] = sb[k * 4 + i + 2];
                                    temp[j++] = sb[k * 4 + i + 3];
                                }
                                else
                                    j += 2;

                    mAudioTrack.write(temp, 0, temp.length);
                    break;
                }
            }
        }
        else
        {
            // New floats are written after the samples carried over from the last call.
            if(!WavReader.byte2f_array(bytewidth, sb, numread, mTempFloatArray, playResampleOffset))
                return false;

            // Counts carried plus new frames. Frames that do not fill a whole group of
            // mSampleRateFactor are kept for the next call. For example, with factor 2, stereo,
            // 16-bit, offset 0 and 4100 bytes: 2050 floats make 1025 frames, so 1 frame (offset 2)
            // is carried and 2048 samples are used.
            int frameCount = (numread / bytewidth + playResampleOffset) / mChannels;
            playResampleOffset = (frameCount % mSampleRateFactor) * mChannels;
            int numSamples = frameCount * mChannels - playResampleOffset;
            int j = 0;
            // Each output frame averages mSampleRateFactor consecutive input frames per channel,
            // so i advances by mChannels * mSampleRateFactor samples.
            for(int i = 0; i < numSamples;i += mChannels * mSampleRateFactor)
            {
                for(int channel = 0; channel < mChannels; channel++)
                {
                    if(isChannelEnabled(channel))
                    {
                        float samples = 0;
                        for(int k = channel; k < mSampleRateFactor * mChannels; k += mChannels)
                            samples += mTempFloatArray[k + i];

                        // Scales the average by 32767. For example, with factor 2, the values 0.5
                        // and 0.3 average to 0.4, which gives 13106.
                        int sample = (int)(32767 * samples / mSampleRateFactor);
                        // Written back into sb low byte first, matching little-endian PCM.
                        sb[j++] = (byte)(sample & 0x00ff);
                        sb[j++] = (byte)((sample & 0xff00) >> 8);
                    }
                    else
                    {
                        sb[j++] = 0;
                        sb[j++] = 0;
                    }
                }
            }
            mAudioTrack.write(sb, 0, j);
            // Moves the leftover samples to the front so the next call starts with them.
            System.arraycopy(mTempFloatArray, numSamples, mTempFloatArray, 0, playResampleOffset);
        }

        return true;
    }

    /**
     * Order matters: initDrawData sets mCurBufferLen through ReinitFromDrawData, and both
     * initBlocks and initAudioTrack read it.
     */
    protected void initAllData()
    {
        initDrawData();
        initBlocks();
        initAudioTrack();
    }

    /**
     * Builds a per-channel mask from the track flags and passes the enabled count, so only enabled
     * channels are read.
     */
    public boolean ReadFileFloatBlocksActive(Blocks save) throws IOException
    {
        int nChannels = getActiveChannels();
        Log.i("SoundFile", "ReadFileFloatBlocksActive: mChannels = " + nChannels);

        boolean[] cs = new boolean[mChannels];
        for (int i = 0; i < mChannels; ++i)
            if (isChannelEnabled(i))
                cs[i] = true;

        return mInputWavReader.ReadFileFloatBlocksActiveChannel(save, cs, nChannels);
    }

    @Override
    public boolean ReadFileFloatBlocks(Blocks save) throws IOException
    {
        Log.i("SoundFile", "ReadFileFloatBlocks: mChannels = " + mChannels);
        return mInputWavReader.ReadFileFloatBlocks(save);
    }

    public void ResetDrawDataMonoToStereo()
    {
        mDrawData.ResetMonoToStereo();
    }

    public void ResetDrawDataStereoToMono()
    {
        mDrawData.ResetStereoToMono();
    }

    public void ResetDrawPosition()
    {
        mDrawData.resetDrawPosition();
    }

    /**
     * The position is reset and the draw listener installed before reading all blocks, so the draw
     * data is rebuilt from the start of the current edit.
     */
    public boolean UpdateDrawData() throws IOException
    {
        ResetDrawPosition();
        setReadFloatBlockListener(mDrawDataListener);
        return ReadFileFloatBlocks(mBlocks);
    }

    @Override
    public void setReadFloatBlockListener(ReadFloatBlockListener listener)
    {
        mInputWavReader.setReadFloatBlockListener(listener);
    }

    public void PrepareToDraw(float[] floatBuffer, int numFloats, boolean finish)
    {
        mDrawData.PrepareGainToDraw(floatBuffer, numFloats, finish);
    }

    /**
     * Builds a candidate draw data. When its draw mode equals the current one, the candidate is
     * dropped and false is returned. Otherwise it replaces the current draw data and the screen
     * fields are recomputed.
     */
    public boolean ReinitDrawData(int drawChannels, int frames)
    {
        DrawData newDrawData = new DrawData(drawChannels, frames, true);
        if (newDrawData.getDrawMode() == mDrawData.getDrawMode())
            return false;

        else
        {
            mDrawData = newDrawData;
            ReinitFromDrawData();
        }

        return true;
    }

    public boolean ReinitDrawData(int frames)
    {
        return ReinitDrawData(mChannels, frames);
    }

    /**
     * For example, a screen frame length of 512 gives a buffer length of 16384, while 40000 gives
     * 40000. The screen frame count is the draw data size divided by mChannels.
     */
    public void ReinitFromDrawData()
    {
        mScreenFrameLength = mDrawData.getScreenFrameLength();
        mCurBufferLen = Math.max(mScreenFrameLength, NORMAL_BUFFLEN);
        mNumScreenFrames = mDrawData.getSize() / mChannels;
    }

    /**
     * Same as ReinitFromDrawData but leaves mNumScreenFrames unchanged.
     */
    public void ReinitFromDrawDataAfterChannelsChange()
    {
        mScreenFrameLength = mDrawData.getScreenFrameLength();
        mCurBufferLen = Math.max(mScreenFrameLength, NORMAL_BUFFLEN);
    }

    /**
     * Records the current blocks, draw data and working file path under undoName in a single step.
     */
    public void addUndo(String undoName, boolean updateSavePosition)
    {
        mUndoRedoManager.addUndo(
                mBlocks, mDrawData, undoName, mInputFile.getAbsolutePath(), updateSavePosition);
    }

    public void addUndo(String undoName, boolean updateSavePosition, boolean audioReset)
    {
        mUndoRedoManager.addUndo(
                mBlocks,
                mDrawData,
                undoName,
                mInputFile.getAbsolutePath(),
                updateSavePosition,
                audioReset);
    }

    public void addUndoMetadata(String undoName)
    {
        mUndoRedoManager.addUndo(undoName, mMetadata);
    }

    /**
     * The manager receives the current state and returns the state to restore. A null result means
     * there was nothing to undo, and no field has changed at that point.
     */
    public UndoRedoData undo()
    {
        UndoRedoData data = mUndoRedoManager.Undo(mBlocks, mDrawData,
                mInputFile.getAbsolutePath(), mMetadata);

        if(data == null)
            return null;

        if(!data.isNewMetadata()) {

            Log.i("Undo", "before mScreenFrameLength =" + mScreenFrameLength);
            Log.i("Undo", "before mNumScreenFrames =" + mNumScreenFrames);
            Log.i("Undo", "before filename =" + mInputFile.getName());
            Log.i("Undo", "before mFrames =" + mFrames);

            // An audio reset reopens the file and runs initAllData, which builds new draw data and
            // blocks. That is why the restored draw data and blocks are assigned only afterwards.
            if(data.isAudioReset())
                setInputFile(data.getFileName());

            mDrawData = data.getDrawData();
            // When the path already matches, this does nothing. Otherwise it reopens and rebuilds
            // only the blocks, which the next line replaces.
            setInputFileWithEqualSize(data.getFileName());
            mBlocks = data.getBlocks();
            // The frame count comes from the restored blocks, not from the reader, because the
            // edit can be shorter than the working file.
            mFrames = mBlocks.getFrames();
            ReinitFromDrawData();

            Log.i("Undo", "after mScreenFrameLength =" + mScreenFrameLength);
            Log.i("Undo", "after mNumScreenFrames =" + mNumScreenFrames);
            Log.i("Undo", "after filename =" + mInputFile.getName());
            Log.i("Undo", "after mFrames =" + mFrames);
        }
        else {
            mMetadata = data.getMetadata();
        }

        return data;
    }

    /**
     * Mirrors undo(): restores the returned state in the same order so that initAllData and
     * initBlocks cannot overwrite it.
     */
    public UndoRedoData redo()
    {
        UndoRedoData data = mUndoRedoManager.Redo(
                mBlocks, mDrawData, mInputFile.getAbsolutePath(), mMetadata);

        if(data == null)
            return null;

        if(!data.isNewMetadata()) {
            Log.i("Redo", "before filename =" + mInputFile.getName());
            if (data.isAudioReset())
                setInputFile(data.getFileName());

            mDrawData = data.getDrawData();
            setInputFileWithEqualSize(data.getFileName());
            mBlocks = data.getBlocks();
            mFrames = mBlocks.getFrames();
            ReinitFromDrawData();
            Log.i("Redo", "after filename =" + mInputFile.getName());
        }
        else {
            mMetadata = data.getMetadata();
        }

        return data;
    }

    /**
     * Used by the edit methods to roll back a begun undo when a step fails. It returns false when
     * the manager has nothing to undo.
     */
    public boolean undoWithoutRedo()
    {
        UndoRedoData data = mUndoRedoManager.UndoWithoutRedo();

        if(data == null)
            return false;

        if(!data.isNewMetadata()) {
            if (data.isAudioReset())
                setInputFile(data.getFileName());

            mDrawData = data.getDrawData();
            setInputFileWithEqualSize(data.getFileName());
            mBlocks = data.getBlocks();
            mFrames = mBlocks.getFrames();
            ReinitFromDrawData();
        }
        else {
            mMetadata = data.getMetadata();
        }

        return true;
    }

    /**
     * Starts an undo step. The edit methods then call applyUndo on success or undoWithoutRedo on
     * failure.
     */
    public void beginUndo(String undoName, boolean updateSavePosition)
    {
        mUndoRedoManager.beginUndo(
                mBlocks, mDrawData, undoName, mInputFile.getAbsolutePath(), updateSavePosition);
    }

    public void beginUndo(String undoName, boolean updateSavePosition, boolean audioReset)
    {
        mUndoRedoManager.beginUndo(
                mBlocks,
                mDrawData,
                undoName,
                mInputFile.getAbsolutePath(),
                updateSavePosition,
                audioReset);
    }

    public void beginUndoMetadata(String undoName)
    {
        mUndoRedoManager.beginUndo(undoName, mMetadata);
    }

    public void applyUndo()
    {
        mUndoRedoManager.applyUndo();
    }

    public String getLastUndoName()
    {
        return mUndoRedoManager.getLastUndoName();
    }

    public String getLastRedoName()
    {
        return mUndoRedoManager.getLastRedoName();
    }

    public boolean isUndoRedoEnabled()
    {
        return mUndoRedoManager.isEnabled();
    }

    public void setUndoRedoEnabled(boolean enabled)
    {
        mUndoRedoManager.setEnabled(enabled);
    }

    public boolean isChanged()
    {
        return mUndoRedoManager.isChanged();
    }

    public void setFileSaved()
    {
        mUndoRedoManager.setFileSaved();
    }

    /**
     * The range is inclusive, copied from the blocks. For example, 44100 frames of stereo 16-bit
     * audio give 352800 bytes. A start at or after the end returns 0.
     */
    public long getSizeToSave(int start, int end)
    {
        if(start >= end)
            return 0;

        Blocks save = mBlocks.copy(start, end);
        Log.i("SoundFile", "getSizeToSave: saveFrames = " + save.getFrames());

        long result = save.getFrames() * mChannels * mBytewidth;
        Log.i("SoundFile", "getSizeToSave: result = " + result);
        return result;
    }

    /**
     * Same as getSizeToSave, but counts only enabled channels.
     */
    public long getSizeToSaveActive(int start, int end)
    {
        if(start >= end)
            return 0;

        Blocks save = mBlocks.copy(start, end);
        Log.i("SoundFile", "getSizeToSave: saveFrames = " + save.getFrames());

        long result = save.getFrames() * getActiveChannels() * mBytewidth;
        Log.i("SoundFile", "getSizeToSave: result = " + result);

        return result;
    }

    public long getSizeToSave()
    {
        return mBlocks.getFrames() * mChannels * mBytewidth;
    }

    public void closeFile() throws IOException
    {
        if(mInputWavReader != null)
            mInputWavReader.CloseFile();
    }

    /**
     * Clears the undo data, then deletes the reader's file only when its path differs from the
     * original file's path.
     */
    public void delete()
    {
        if(mUndoRedoManager != null)
            mUndoRedoManager.clearAll();

        if(mInputWavReader != null) {
            if (!mInputWavReader.getInputFile().getAbsolutePath().equals(getOriginalFile().getAbsolutePath())) {
                try {
                    mInputWavReader.deleteWaveFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Set by prepareTempDir. A null value means the working file stays where it is during the
     * move.
     */
    private File mNewInputFile;
    private String mNewTempDir;

    /**
     * Commits the move. It closes the reader, deletes the old working file, and reopens on the
     * copy without rebuilding data because the contents are the same. The undo manager and the
     * shared temp dir follow. An IOException is only printed, and the rest still runs.
     */
    public void deleteFromOldTempDir()
    {
        if(mNewInputFile != null) {
            try {
                closeFile();
                mInputFile.delete();
                setInputFile(mNewInputFile);
                mInputWavReader = new WavReader(mInputFile);
                mInputWavReader.Open();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mUndoRedoManager.deleteFromOldTempDir();
        mTempDir = mNewTempDir;
    }

    /**
     * Rolls the move back by removing the copies in the new dir. mTempDir is left unchanged.
     */
    public void deleteFromNewTempDir()
    {
        if(mNewInputFile != null)
            mNewInputFile.delete();
        mUndoRedoManager.deleteFromNewTempDir();
    }

    /**
     * Returns the running byte total for progress, or -1 on failure or cancel. currentFroZeroSpace
     * is the number of bytes already counted. For example, starting at 1000 with a 3000-byte file
     * that fits in one buffer reports 4000 / totalBytesToCopy.
     */
    public long copyToTempDir(long currentFroZeroSpace, long totalBytesToCopy,
                              int bufferSize, ProgressListener progressListener)
    {
        long currentTotal;

        try
        {
            long audioFileLength= mInputFile.length();
            // A working file outside the old temp dir stays where it is. Files no larger than one
            // buffer are copied in one call, with a single progress report.
            if(mNewInputFile == null)
            {
                currentTotal = currentFroZeroSpace;
            }
            else if(audioFileLength <= bufferSize)
            {
                FileUtils.copyFile(mInputFile, mNewInputFile);
                currentTotal = currentFroZeroSpace + audioFileLength;

                if(progressListener != null) {
                    if(!progressListener.reportProgress(currentTotal * 1.0 / totalBytesToCopy))
                        return -1;
                }
            }
            else {
                long tempFileCopied = Helper.copyFile(mInputFile, mNewInputFile,
                        currentFroZeroSpace, totalBytesToCopy, bufferSize, progressListener);
                // A negative result from the chunked copy is treated as failure or cancel.
                if(tempFileCopied < 0)
                    return -1;

                currentTotal = currentFroZeroSpace + tempFileCopied;

            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return -1;
        }

        // Undo files are copied after the working file, continuing the same running total.
        long undoRedoCopied = mUndoRedoManager.copyToTempDir(currentTotal, totalBytesToCopy,
                bufferSize, progressListener);
        if(undoRedoCopied < 0)
            return -1;

        return currentTotal + undoRedoCopied;
    }

    /**
     * First step of a temp-dir move. It returns the total bytes to copy (undo files plus the
     * working file) for progress reporting. A working file outside the old temp dir (the opened
     * file itself) is not moved: mNewInputFile is then null.
     */
    public long prepareTempDir(String newTempDir)
    {
        long totalSizeToCopy = mUndoRedoManager.prepareSetTempDir(mTempDir, newTempDir);

        File inputFile = new File(mInputFile.getAbsolutePath());
        // Plain string replacement of the old temp dir. When the old dir does not occur in the
        // path, the path is unchanged and the comparison below sees equality.
        mNewInputFile = new File(mInputFile.getAbsolutePath().replace(mTempDir, newTempDir));

        if (mNewInputFile.getAbsolutePath().equals(inputFile.getAbsolutePath()))
            mNewInputFile = null;
        else
            totalSizeToCopy += inputFile.length();
        // Held until deleteFromOldTempDir commits it into the shared mTempDir.
        mNewTempDir = newTempDir;

        return totalSizeToCopy;
    }

    /**
     * Deletes a selection given in screen frames and records it as one undo step. It returns false
     * for an empty or reversed selection or when any step fails.
     */
    public boolean editDelete(final String name, final int startScreen, final int endScreen)
    {
        if(startScreen >= endScreen)
            return false;

        beginUndo(name, true);
        // The corrected conversion maps the last screen frame to the last file frame, so a
        // selection reaching the end covers the whole tail.
        int fileFrameFirst = screenFrameToFileFrameWithCorrection(startScreen);
        int fileFrameSecond = screenFrameToFileFrameWithCorrection(endScreen);

        if(!mBlocks.delete(fileFrameFirst, fileFrameSecond)) {
            undoWithoutRedo();
            return false;
        }

        int newFrames = mBlocks.getFrames();

        // The blocks are changed first because the draw-data range depends on the new frame count.
        Range range = prepareScreenSelectionDelete(newFrames, startScreen, endScreen);

        // Draw data is indexed per channel, so screen frames are multiplied by mChannels.
        if(!mDrawData.delete(range.startScreenFrame * mChannels,
                             range.endScreenFrame * mChannels))
        {
            undoWithoutRedo();
            return false;
        }

        mFrames = newFrames;
        mNumScreenFrames = mDrawData.getSize() / mChannels;
        applyUndo();
        return true;
    }

    /**
     * Deletes by file frames without recording an undo step and without rolling back the blocks if
     * the draw-data delete fails; callers manage undo.
     */
    public boolean editDelete(final int startFileFrame, final int endFileFrame)
    {
        Log.i("trim","startFileFrame = " + startFileFrame +
                " endFileFrame = " + endFileFrame + " mFrames = " + mFrames);

        if(startFileFrame >= endFileFrame)
            return false;

        if(!mBlocks.delete(startFileFrame, endFileFrame))
            return false;
        Log.i("delete","ok1");
        int startScreen = fileFrameToScreenFrame(startFileFrame);
        int endScreen = fileFrameToScreenFrame(endFileFrame);
        int newFrames = mBlocks.getFrames();
        Range range = prepareScreenSelectionDelete(newFrames, startScreen, endScreen);

        Log.i("delete", "mScreenFrameLength = " + mScreenFrameLength);
        Log.i("delete", "newFrames = " + newFrames + " mNumScreenFrames = " + mNumScreenFrames);
        Log.i("delete", "startScreenFrame = " + startScreen + " endScreenFrame = " + endScreen);
        Log.i("delete", "range.startScreenFrame = " + range.startScreenFrame +
                " range.endScreenFrame = " + range.endScreenFrame +
                " mDrawData.getSize() / mChannels = " + mDrawData.getSize() / mChannels);

        if(!mDrawData.delete(range.startScreenFrame * mChannels,
                range.endScreenFrame * mChannels))
            return false;
        Log.i("delete","ok2");
        mFrames = newFrames;
        mNumScreenFrames = mDrawData.getSize() / mChannels;

        return true;
    }

    /**
     * Keeps only the selection. It follows the same sequence as editDelete: undo start, block
     * trim, draw-data trim, then the frame and screen counts.
     */
    public boolean editTrim(final String name, final int startScreen, final int endScreen)
    {
        Log.i("trim","startScreenFrame = " + startScreen +
                " endScreenFrame = " + endScreen + " mNumScreenFrames = " + mNumScreenFrames);

        if(startScreen >= endScreen)
            return false;

        beginUndo(name, true);
        int fileFrameFirst = screenFrameToFileFrameWithCorrection(startScreen);
        int fileFrameSecond = screenFrameToFileFrameWithCorrection(endScreen);

        if(!mBlocks.trim(fileFrameFirst, fileFrameSecond)) {
            undoWithoutRedo();
            return false;
        }

        Log.i("trim","ok1");
        int newFrames = mBlocks.getFrames();
        Range range = prepareScreenSelectionTrim(newFrames, startScreen, endScreen);

        Log.i("trim", "range.startScreenFrame = " + range.startScreenFrame +
                " range.endScreenFrame = " + range.endScreenFrame +
                " mDrawData.getSize() / mChannels = " + mDrawData.getSize() / mChannels);

        if(!mDrawData.trim(range.startScreenFrame * mChannels,
                range.endScreenFrame * mChannels)) {
            undoWithoutRedo();
            return false;
        }

        Log.i("trim","ok2");
        mFrames = newFrames;
        mNumScreenFrames = mDrawData.getSize() / mChannels;
        applyUndo();
        return true;
    }

    /**
     * Silencing keeps the frame count, so mFrames and mNumScreenFrames are not updated. The draw
     * data is silenced on the raw screen indices times mChannels.
     */
    public boolean editSilence(final String name, final int startScreen, final int endScreen)
    {
        if(startScreen >= endScreen)
            return false;

        beginUndo(name, true);
        int fileFrameFirst = screenFrameToFileFrameWithCorrection(startScreen);
        int fileFrameSecond = screenFrameToFileFrameWithCorrection(endScreen);

        if(!mBlocks.silence(fileFrameFirst, fileFrameSecond)) {
            undoWithoutRedo();
            return false;
        }

        if(!mDrawData.silence(startScreen * mChannels, endScreen * mChannels)) {
            undoWithoutRedo();
            return false;
        }

        applyUndo();
        return true;
    }

    public int getMaxScreenFrame() {
        return mNumScreenFrames - 1;
    }

    public int getScreenFrames() {
        return mNumScreenFrames;
    }

    /**
     * The last screen frame returns the exact end time. Other frames use 1000 * screenFrame *
     * mFrames / mNumScreenFrames / mSampleRate. For example, frame 50 of 100 with 441000 frames at
     * 44100 Hz gives 5000 ms.
     */
    public long screenFrameToTime(int screenFrame)
    {
        if(screenFrame == mNumScreenFrames - 1)
            return getMaxTime();
        else
            return Math.round(1000.0*screenFrame*mFrames/mNumScreenFrames/mSampleRate);
    }

    /**
     * The time of the last file frame. For example, 44100 frames at 44100 Hz give 44099 / 44100 s,
     * which rounds to 1000 ms.
     */
    public long getMaxTime()
    {
        return getTimeFromFileFrame(getFileFrames() - 1);
    }

    /**
     * Inverse of screenFrameToTime, clamped to valid screen frames.
     */
    public int timeToScreenFrame(long time)
    {
        return trapScreenFrames((int)Math.round(1.0 * time / 1000.0 *
                mSampleRate*mNumScreenFrames/mFrames));
    }

    public long getTimeFromFileFrame(int frame)
    {
        return Math.round(frame/(1.0*getSampleRate())*1000.0);
    }

    /**
     * For example, screen frame 25 of 100 with 1000 file frames gives 250. The result is clamped
     * to 0..mFrames-1.
     */
    public int screenFrameToFileFrame(int screenFrame)
    {
        return trapFrames((int)Math.round(1.0 * screenFrame * mFrames / mNumScreenFrames));
    }

    public int screenFrameToFileFrameWithCorrection(int screenFrame)
    {
        if(screenFrame == getMaxScreenFrame())
            //last corrected frame equal last file frame
            return mFrames - 1;
        else
            return trapFrames((int)Math.round(1.0 * screenFrame * mFrames / mNumScreenFrames));
    }

    public int fileFrameToScreenFrame(int frame)
    {
        return trapScreenFrames((int)Math.round(1.0 * frame * mNumScreenFrames / mFrames));
    }

    public short[] getMaxGains()
    {
        return mDrawData.getMaxGains();
    }

    public short[] getMinGains()
    {
        return mDrawData.getMinGains();
    }

    public short[] getGains()
    {
        return mDrawData.getGains();
    }

    public Metadata getMetadata()
    {
        return mMetadata;
    }

    public void setMetadata(Metadata metadata)
    {
        mMetadata = metadata;
    }

    /**
     * Loads metadata only when none is set, using a reader chosen by the original file's name. A
     * null result leaves the metadata unset.
     */
    public void refreshMetadata()
    {
        if(getMetadata() == null)
        {
            Metadata metadata = MetadataFactory.createMetadataReaderFromFile(getOriginalFile().getName())
                    .getMetadata(getOriginalFile());
            if (metadata != null)
                setMetadata(metadata);
        }
    }

    /**
     * Clamps a to [min, max], checking min first.
     */
    public int trapInt(int a, int min, int max)
    {
        if(a <= min)
            return min;
        else
        if(a >= max)
            return max;
        else
            return a;
    }

    public int trapScreenFrames(int a)
    {
        return trapInt(a, 0, mNumScreenFrames - 1);
    }

    public int trapFrames(int a)
    {
        return trapInt(a, 0, mFrames - 1);
    }

    public int getMinAudioBufferSize()
    {
        return minAudioBufferSize;
    }

    /**
     * Stops any playing or paused track, then builds a new 16-bit streaming track. It logs and
     * returns early for byte widths outside 1..4, for more than two channels, or for a factor of
     * 0.
     */
    public void initAudioTrack()
    {
        try
        {
            if (mAudioTrack != null && (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                    || mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)) {
                mAudioTrack.stop();
            }
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }

        int sampleRate = mSampleRate;

        switch(mBytewidth)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                Log.e(TAG, "Cann't play " + mBytewidth + " bytes audio");
                return;
        }

        int channelConfig;
        switch(mChannels)
        {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            default:
                Log.e(TAG, "Cann't play " + mChannels + " channels");
                return;
        }

        mSampleRateFactor = SampleRate.getSampleRateFactor(channelConfig, sampleRate);
        if(mSampleRateFactor == 0)
        {
            Log.e(TAG, "Cann't play " + sampleRate + " sampleRate");
            return;
        }

        // The track plays at the file rate divided by the factor. With a factor of 2, for example,
        // 96000 Hz plays at 48000 Hz.
        if(mSampleRateFactor != 1)
            sampleRate /= mSampleRateFactor;

        Log.i(TAG, "initAudioTrack: sampleRate = " + sampleRate);

        // Room for up to factor - 1 carried frames' worth of samples plus the buffer, which is why
        // mCurBufferLen must already be set.
        if(isOnlineResample())
            mTempFloatArray = new float[mSampleRateFactor - 1 + getCurBufferLen() * 2];

        // The platform minimum for the reduced rate is multiplied by the factor.
        minAudioBufferSize = mSampleRateFactor * AudioTrack.getMinBufferSize(sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        if (mAudioTrack != null)
            mAudioTrack.release();

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minAudioBufferSize, AudioTrack.MODE_STREAM);

        if (mAudioTrack == null)
        {
            Log.e(TAG, "audio track is not initialised ");
            return;
        }
    }

    public AudioTrack getAudioTrack()
    {
        return mAudioTrack;
    }

    /**
     * Returning false cancels the operation in progress, as in redraw and temp-dir copying.
     */
    public interface SoundFileProgressListener
    {
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Asked after each playback buffer is written. Returning false stops playback.
     */
    public interface SoundFilePlayListener
    {
        boolean reportBufferUpdate();
    }

    public interface ReadIntBlockListener
    {
        boolean reportReadBlock(byte [] byteBuffer, int[] intBuffer, int numread, int frames_read,
                                int numFrames, int bytewidth, int n_channels);
    }

    /**
     * The listeners in this class return false on error or cancel to stop reading. numread is a
     * byte count.
     */
    public interface ReadFloatBlockListener
    {
        boolean reportReadBlock(byte [] byteBuffer, float[] floatBuffer, int numread, int frames_read,
                                int numFrames, int bytewidth, int n_channels, int sample_rate);
    }

    public File getOriginalFile() {
        return mOriginalFile;
    }

    public void setOriginalFile(File mOriginalFile) {
        this.mOriginalFile = mOriginalFile;
    }

    /**
     * Splits the whole file into consecutive blocks of bufferLen frames, with a shorter last
     * block. For example, 16384 samples in stereo give 8192 frames per block, so 20000 frames
     * become 8192, 8192 and 3616. The local mChannels shadows the field with the same value.
     */
    private void initBlocks()
    {
        int mChannels = getChannels();
        int bufferLen = getCurBufferLen() / mChannels;
        int maxFrames = getFileFrames();
        int maxSaveFrames = bufferLen;
        mBlocks = new Blocks(bufferLen);
        for (int i = 0; i < maxFrames;)
        {
            int numFrames;
            if (i + maxSaveFrames > maxFrames)
                numFrames = maxFrames - i;
            else
                numFrames = maxSaveFrames;

            mBlocks.add(new Block(i, numFrames));
            i += numFrames;
        }
    }

    public Blocks getBlocks() {
        return mBlocks;
    }

    /**
     * Screen-frame bounds passed to the draw-data delete or trim.
     */
    class Range
    {
        public int startScreenFrame;
        public int endScreenFrame;
    }

    /**
     * newScreenFrames is a ceiling division. For example, 1000 frames in stereo with a length of
     * 512 give (2000 + 511) / 512 = 4. With 10 old screen frames and start 3, the end is 3 + 10 -
     * 1 - 4 = 8. A selection past the last screen frame instead takes the range from
     * newScreenFrames to the last old frame.
     */
    private Range prepareScreenSelectionDelete(int newFrames, int startScreen, int endScreen)
    {
        int newScreenFrames = (newFrames * mChannels + mScreenFrameLength - 1) / mScreenFrameLength;
        Log.i("prep_delete", "newFrames = " + newFrames);
        Log.i("prep_delete", "newScreenFrames = " + newScreenFrames);
        Log.i("prep_delete", "mScreenFrameLength = " + mScreenFrameLength);
        Range range = new Range();

        range.startScreenFrame = startScreen;
        range.endScreenFrame = startScreen + mNumScreenFrames - 1 - newScreenFrames;

        if(endScreen > mNumScreenFrames - 1) {
            range.endScreenFrame = mNumScreenFrames - 1;
            range.startScreenFrame = newScreenFrames;
        }

        return range;
    }

    /**
     * Keeps newScreenFrames frames starting at startScreen. For example, new 4 and start 2 give
     * 2..5. A selection past the last screen frame ends the range at the last old frame instead.
     */
    private Range prepareScreenSelectionTrim(int newFrames, int startScreen, int endScreen)
    {
        int newScreenFrames = (newFrames * mChannels + mScreenFrameLength - 1) / mScreenFrameLength;
        Range range = new Range();

        range.startScreenFrame = startScreen;
        range.endScreenFrame = startScreen + newScreenFrames - 1;

        if(endScreen > mNumScreenFrames - 1) {
            range.endScreenFrame = mNumScreenFrames - 1;
            range.startScreenFrame = endScreen - newScreenFrames;
        }

        return range;
    }

    public int getFileFrames() {
            return mFrames;
    }

    @Override
    public int getCurBufferLen()
    {
        return mCurBufferLen;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    public void setFileSampleRate(int sampleRate)
    {
        mSampleRate = sampleRate;
    }

    public int getDrawMode()
    {
        return mDrawData.getDrawMode();
    }

    public int getRedoSize()
    {
        return mUndoRedoManager.GetRedoSize();
    }

    public int getUndoSize()
    {
        return mUndoRedoManager.GetUndoSize();
    }

    public long getUndoRedoFilesSize()
    {
        return mUndoRedoManager.getUndoRedoFilesSize();
    }

    public int getSampleRateFactor()
    {
        return mSampleRateFactor;
    }

    public int getActiveChannels()
    {
        int activeChannels = 0;
        for (Track t : mTracks)
            if (t.isEnabled())
                ++activeChannels;

        return activeChannels;
    }

    public boolean[] getChannelsEnables()
    {
        boolean[] result = new boolean[mTracks.length];
        int i = 0;
        for (Track t : mTracks)
            result[i++] = t.isEnabled();

        return result;
    }

    public boolean isChannelEnabled(int channel)
    {
        if(channel >= 0 && channel < mTracks.length)
            return mTracks[channel].isEnabled();

        Log.e("SoundFile", "isChannelEnabled: wrong channel nummer: " + channel);
        return false;
    }

    /**
     * Returns false when the flag is already set. Disabling the only active channel first enables
     * the next channel, wrapping to 0, so at least one channel always stays on. For example,
     * stereo with only channel 1 on: disabling 1 turns on 0.
     */
    public boolean setChannelEnabled(int channel, boolean enable)
    {
        if(channel >= 0 && channel < mTracks.length)
        {
            if(mTracks[channel].isEnabled() == enable)
                return false;

            if (!enable && getActiveChannels() == 1)
            {
                int j;
                if (channel < mChannels - 1)
                    j = channel + 1;
                else
                    j = 0;

                mTracks[j].setEnabled(true);
            }

            mTracks[channel].setEnabled(enable);
            return true;
        }

        Log.e("SoundFile", "isChannelEnabled: wrong channel nummer: " + channel);
        return false;
    }

    /**
     * The loop walks down from the last track and stops on reaching channel, so only enabled
     * tracks with higher indices are counted. For example, in stereo, channel 1 always gives true.
     */
    public boolean isLastActive(int channel)
    {
        int others = 0;
        for (int i = mTracks.length - 1; i >= 0 && channel != i; --i)
            if (mTracks[i].isEnabled())
                ++others;

        if(others == 0)
            return true;

        else
            return false;
    }

    public boolean isAllChannelsEnabled()
    {
        for(Track track : mTracks)
            if(!track.isEnabled())
                return false;

        return true;
    }

    public int getBitDepth() {
        return mBitDepth;
    }

    public DrawData getDrawData() {
        return mDrawData;
    }

    public void setDrawData(DrawData drawData)
    {
        mDrawData = drawData;
    }

    /**
     * Builds draw data for the full frame count, then derives the buffer length and screen-frame
     * count from it.
     */
    private void initDrawData()
    {
        mDrawData = new DrawData(mChannels, mFrames, true);
        ReinitFromDrawData();
    }


    public void setInputFile(File inputFile) {
        mInputFile = inputFile;
    }

    private void initTracks(int channels)
    {
        mTracks = new Track[channels];
        for (int i = 0; i < channels; ++i)
            mTracks[i] = new Track();
    }

    /**
     * Reopens on the given file with a full rebuild of draw data, blocks and audio track. It
     * returns false when opening throws, after the previous reader has already been closed.
     */
    public boolean setInputFile(String fileName)
    {
        try {
            closeFile();
            mInputFile = new File(fileName);
            OpenFile();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        initAllData();
        return true;
    }

    /**
     * When the path already matches, nothing is reopened. Otherwise only the blocks are rebuilt,
     * and the draw data and audio track are kept.
     */
    public boolean setInputFileWithEqualSize(String fileName)
    {
        if (mInputFile.getAbsolutePath().equals(fileName))
            return true;

        try {
            closeFile();
            mInputFile = new File(fileName);
            OpenFile();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        initBlocks();
        return true;
    }

    /**
     * Same check as setInputFileWithEqualSize, but a changed file gets the full rebuild.
     */
    public boolean setInputFileWithDifferentSize(String fileName)
    {
        if (mInputFile.getAbsolutePath().equals(fileName))
            return true;

        try {
            closeFile();
            mInputFile = new File(fileName);
            OpenFile();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        initAllData();
        return true;
    }

    @Override
    public int getBytewidth()
    {
        return mBytewidth;
    }

    @Override
    public int getChannels() {
        return mChannels;
    }

    public void setProgressListener(SoundFileProgressListener progressListener)
    {
        mProgressListener = progressListener;
    }

    public void setPlayListener(SoundFilePlayListener playListener)
    {
        mPlayListener = playListener;
    }

    public void setUndoRedoManager(UndoRedoManager undoRedoManager)
    {
        mUndoRedoManager = undoRedoManager;
    }

    /**
     * Before initAudioTrack sets the factor it is 0, which also counts as resampling here.
     */
    public boolean isOnlineResample()
    {
        return mSampleRateFactor != 1;
    }

    /**
     * Clears the carried-over samples so a new playback does not average in leftovers from the
     * previous one.
     */
    public void initPlayResample()
    {
        if (isOnlineResample())
            playResampleOffset = 0;
    }

}
