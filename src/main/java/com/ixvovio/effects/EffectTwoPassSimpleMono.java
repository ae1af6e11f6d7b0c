/*
 * Applies an audio effect to a selected frame range in two passes over the samples. Pass one reads
 * the range from the sound file, and its output file is then reopened as a WavReader for pass two.
 * Each block goes through doReadBlock, which converts it to floats and gives the per-channel hooks
 * the previous block plus the current one, so a subclass can look one block ahead; the previous
 * block is saved after that. Process and PreviewProcess run initVariables, initPass1,
 * processPassInit and process1, then set mPass to 1. They then either copy the pass-one result
 * unchanged, if disableSecondPass was called, or run initPass2, processPassInit and process2.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

public class EffectTwoPassSimpleMono extends Effect
{
  /**
   * Number of frames in the inclusive selected range; for example, start 100 and end 199 give 100.
   */
  private int additionFrames;
  /**
   * 0 while the first pass runs and 1 during the second; it picks which hooks the dispatch methods
   * call.
   */
  int mPass;
  /**
   * Reset to false at the start of every run; disableSecondPass sets it so the second pass is
   * replaced by an unchanged copy.
   */
  boolean mSecondPassDisabled;
  /**
   * Float copy of the previous block, kept so it can be processed and saved once the next block is
   * known.
   */
  private float[] mLastReadBuffer;
  private WavWriter mWavWriterTemp;
  private WavReader mCurProcessWavReader;
  /**
   * Number of samples (not frames) held in mLastReadBuffer.
   */
  private int mLastReadFloatLen;
  /**
   * Buffer size in samples, used to size mLastReadBuffer, which must hold one full block.
   */
  protected int maxBufferLen;
  protected int maxFramesBufLen;


  public EffectTwoPassSimpleMono(Activity activity, String file)
  {
    super(activity, file);
  }

  private boolean initVariables()
  {
    mChannels = mSoundFile.getChannels();
    mFrames = mSoundFile.getFileFrames();
    mSampleRate = mSoundFile.getSampleRate();
    additionFrames = mEndFrame - mStartFrame + 1;
    maxFramesBufLen = mSoundFile.getBlocks().getMaxFramesBufLen();
    // Frames times channels; for example, 4096 frames in stereo give 8192 samples.
    maxBufferLen = maxFramesBufLen * mChannels;
    return true;
  }

  private boolean process1() throws IOException
  {
    // In two-pass mode the real end of the output is written by pass two, so pass one marks the
    // file end only when pass two is skipped and the range reaches the last frame.
    mHasEnd = mSecondPassDisabled && (mEndFrame == mFrames - 1);
    mSoundFile.setReadFloatBlockListener(processListener);
    // Only a copy of the block list limited to the selected range is read.
    return mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
  }

  private boolean process2() throws IOException
  {
    mHasEnd = (mEndFrame == mFrames - 1);
    mCurProcessWavReader.setReadFloatBlockListener(processListener);
    // Pass two reads the whole pass-one file in blocks of maxFramesBufLen frames.
    return mCurProcessWavReader.ReadFileFloatBlocks(mCurProcessWavReader.getAllBlocks(maxFramesBufLen));
  }

  private boolean processPassInit() throws IOException
  {
    // Calls the per-channel init hook for the current pass on each enabled channel, stopping at
    // the first failure.
    for (int channel = 0; channel < mChannels; channel++) {
      if (mSoundFile.isChannelEnabled(channel))
        if (mPass == 0) {
          if (!newTrackPass1(channel)) return false;
        }
        else if (!newTrackPass2(channel)) return false;
    }
    return true;
  }

  private boolean savePassProcessData(byte[] bytes, float[] floatBuf, int bytesPerSample, boolean existEnd, int len) {

    // len counts samples, so it is multiplied by bytesPerSample to give a byte count; the last
    // flag tells saveProcessData whether this is the second pass.
    return saveProcessData(bytes, floatBuf, len * bytesPerSample, bytesPerSample, existEnd, mPass == 1);

  }

  /**
   * buffer1 is the previous block and buffer2 the one after it; buffer1 is null for the first call
   * of a read and buffer2 is null for the last.
   */
  private boolean twoBufferProcessPass(float[] buffer1, int len1, float[] buffer2, int len2) {
    for (int channel = 0; channel < mChannels; channel++) {
      if (mSoundFile.isChannelEnabled(channel))
        if (mPass == 0) {
          if (!twoBufferProcessPass1(buffer1, len1, buffer2, len2, channel)) return false;
        }
        else
          if (!twoBufferProcessPass2(buffer1, len1, buffer2, len2, channel)) return false;
    }
    return true;
  }

  protected boolean newTrackPass1(int channel)
  {
    return true;
  }
  protected boolean newTrackPass2(int channel)
  {
    return true;
  }

  protected boolean twoBufferProcessPass1(float[] buffer1, int len1, float[] buffer2, int len2, int channel)
  {
    // By default look-ahead is ignored, and each block is processed once as buffer1, one call
    // after it was read.
    if (buffer1 != null) return processPass1(buffer1, len1, channel);
    return true;
  }

  protected boolean twoBufferProcessPass2(float[] buffer1, int len1, float[] buffer2, int len2, int channel)
  {
    if (buffer1 != null) return processPass2(buffer1, len1, channel);
    return true;
  }
  protected boolean initPass1()
  {
    return true;
  }

  protected boolean initPass2()
  {
    return true;
  }

  protected boolean processPass1(float[] buffer, int len, int channel)
  {
    return true;
  }

  protected boolean processPass2(float[] buffer, int len, int channel)
  {
    return true;
  }

  @Override
  protected boolean doReadBlock(byte[] bytes, float[] floatBuf, int len, int frameOffset, int numFrames, int bytesPerSample, int frameBytes)
  {
    // Trace with numFrames 10000 and 4096-frame blocks: offsets 0, 4096 and 8192, the last reading
    // 1808 frames, so only that call has hasNextData false.
    int numFramesRead = len / frameBytes;
    // Set only for the final block, and only when the pass decided in process1 or process2 that
    // the output reaches the file end.
    boolean existEnd = (frameOffset + numFramesRead == numFrames) && mHasEnd;
    boolean hasNextData = (frameOffset + numFramesRead != numFrames);
    int samplesCntRead = len / bytesPerSample;
    if (!WavReader.byte2f_array(bytesPerSample, bytes, len, floatBuf, 0)) return false;
    if (frameOffset == 0)
    {
      // The first block has no predecessor, so it is only offered as look-ahead and nothing is
      // saved yet.
      if (!twoBufferProcessPass(null, 0, floatBuf, samplesCntRead)) return false;
      else {
        // Allocated once per read, at offset 0, before any copy into it.
        mLastReadBuffer = new float[maxBufferLen];
      }
    } else if (!(twoBufferProcessPass(mLastReadBuffer, mLastReadFloatLen, floatBuf, samplesCntRead) &&
            savePassProcessData(bytes, mLastReadBuffer, bytesPerSample, false, mLastReadFloatLen))) return false;
    // samplesCntRead must not exceed maxBufferLen; the private copy lets the block be processed
    // and saved on the next call.
    System.arraycopy(floatBuf, 0, mLastReadBuffer, 0, samplesCntRead);
    mLastReadFloatLen = samplesCntRead;
    // When the range fits in one block, this same call continues below and flushes the block
    // straight away.
    if (hasNextData)
    {
      return true;
    }
    // The last block has no following buffer
    if (!twoBufferProcessPass(mLastReadBuffer, mLastReadFloatLen, null, 0) ||
            !savePassProcessData(bytes, mLastReadBuffer, bytesPerSample, existEnd, mLastReadFloatLen)) return false;
    return true;
  }

  @Override
  public boolean EndPreviewProcess(boolean needPreview)
  {
    try
    {
      // A writer still set means pass one had not finished, so its file is removed; otherwise the
      // pass-one file now held by the reader is removed.
      if (mCurWavWriter != null) mCurWavWriter.deleteWaveFile();
      else if (mCurProcessWavReader != null) mCurProcessWavReader.deleteWaveFile();
    } catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public boolean EndProcess(boolean needPreview)
  {
    try
    {
      if (needPreview)
      {
        // On the preview path, the undo step is applied, the pass-one file is removed, and the
        // finished writer's output becomes the sound file's input. mCurWavWriter must be non-null
        // by then.
        mSoundFile.applyUndo();
        if (mCurProcessWavReader != null) mCurProcessWavReader.deleteWaveFile();
        if (mCurWavWriter != null) mCurWavWriter.closeWaveFile();
        mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName());
      } else
      {
        // When nothing is kept, the undo step is dropped and every temporary file still referenced
        // is deleted.
        mSoundFile.undoWithoutRedo();
        if (mWavWriterTemp != null) mWavWriterTemp.deleteWaveFile();
        else if (mCurProcessWavReader != null) mCurProcessWavReader.deleteWaveFile();
        if (mCurWavWriter != null) mCurWavWriter.deleteWaveFile();
      }
    } catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }


  @Override
  public boolean InitPreviewProcess()
  {
    mCurWavWriter = CreateWavWriter();
    return (mCurWavWriter != null);
  }

  @Override
  public boolean InitProcess()
  {
    // The writer that receives pass-one output; the undo step is named after the effect.
    mWavWriterTemp = CreateWavWriter();
    if (mWavWriterTemp == null) return false;
    mSoundFile.beginUndo(GetEffectName(), false);
    return true;
  }

  @Override
  public boolean PreviewProcess()
  {
    try
    {
      isPreview = false;
      if (!initVariables()) return false;
      // Progress counts the range twice, once per pass; 100 selected frames give 200.
      mAllFrames = additionFrames * 2;
      mPass = 0;
      mSecondPassDisabled = false;
      if (!initPass1()) return false;
      mStartFrameOffset = 0;
      if (!processPassInit()) return false;
      if (process1())
      {
        // Pass-one output is reopened for reading; the writer is nulled so EndPreviewProcess
        // deletes the reader's file instead.
        mCurProcessWavReader = new WavReader(mCurWavWriter.getOutFile());
        mCurWavWriter.closeWaveFile();
        mCurWavWriter = null;
        mCurProcessWavReader.Open();
        isPreview = true;
        mPass = 1;
        mStartFrameOffset = additionFrames - 1;
        if (mSecondPassDisabled)
        {
          return saveUnchangedSound(mCurProcessWavReader, maxFramesBufLen, additionFrames, mEndFrame == mFrames - 1, true);
        }
        if (!initPass2()) return false;
        if (!processPassInit()) return false;
        return process2();
      } else return false;
    } catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public boolean Process()
  {
    try
    {
      if (!initVariables()) return false;
      // Progress covers the whole output file plus one pass over the range.
      mAllFrames = mFrames +additionFrames;
      mPass = 0;
      mSecondPassDisabled = false;
      if (!initPass1()) return false;
      mCurWavWriter = mWavWriterTemp;
      mStartFrameOffset = 0;
      if (!processPassInit()) return false;
      if (process1())
      {
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null) return false;
        mCurProcessWavReader = new WavReader(mWavWriterTemp.getOutFile());
        mWavWriterTemp.closeWaveFile();
        mWavWriterTemp = null;
        mCurProcessWavReader.Open();
        mPass = 1;
        // Frames before the selection are copied first, so pass-two output lands at its original
        // position.
        if (!saveUnchangedSoundStart(additionFrames, false)) return false;
        mStartFrameOffset = mStartFrame - 1 + additionFrames;
        if (mSecondPassDisabled)
        {
          // Without a second pass, the pass-one range is copied as-is, followed by the frames
          // after the selection.
          return saveUnchangedSound(mCurProcessWavReader, maxFramesBufLen, mStartFrame - 1 + additionFrames, mEndFrame == mFrames - 1, true) && saveUnchangedSoundEnd(mEndFrame + additionFrames, true);
        }
        if (!initPass2()) return false;
        if (!processPassInit()) return false;
        if (!process2()) return false;
        return saveUnchangedSoundEnd(mEndFrame + additionFrames, true);
      } else return false;
    } catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * For subclasses, during pass one, to skip pass two; it must be called before process1 returns,
   * since mSecondPassDisabled is checked right after.
   */
  protected void disableSecondPass()
  {
    mSecondPassDisabled = true;
  }
  @Override
  public long getNeedSize()
  {
    // Space for the whole output file plus the temporary pass-one file covering the range.
    return mSoundFile.getSizeToSave() + mSoundFile.getSizeToSave(mStartFrame, mEndFrame);
  }
}
