/*
 * Resamples the selected range by mFactor = 100 / (m_PercentChange + 100), scaling its frame count
 * by that factor, and writes it between the unchanged parts through the WAV writer. InitProcess
 * opens the writer and an undo step. Process or PreviewProcess builds one resampler per channel in
 * initVariables and reads the selection block by block. doReadBlock sends every channel through
 * its resampler into a shared output buffer. EndProcess closes the resamplers and commits or rolls
 * back, and afterEffect maps the selection and end index onto the resized timeline.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectChangeSpeed extends Effect
{
   protected double m_PercentChange = 0; // params
   byte[]            mOutByteData; // output buffer of processMono
   float[]           mOutFloatBuffer; // output buffer of processMono
   Resample[]        mResample; // effect itself
   private double    mFactor;
   
   public EffectChangeSpeed(Activity activity, String fileName)
   {
      super(activity, fileName);
   }
   
   private boolean initVariables()
   {
      mChannels = mSoundFile.getChannels();
      mFrames = mSoundFile.getFileFrames();
      mSampleRate = mSoundFile.getSampleRate();
      // Example: 25 percent gives 100 / 125 = 0.8, so 1000 frames become about 800; -50 percent
      // gives 2.
      mFactor = 100.0 / (m_PercentChange + 100.0);
      // One read block scaled by mFactor plus 10 spare; e.g. 4096 at 0.8 gives 3286.
      int tempBufferSize = (int) (mSoundFile.getCurBufferLen() * mFactor + 10);
      mOutFloatBuffer = new float[tempBufferSize];
      mOutByteData = new byte[tempBufferSize * mSoundFile.getBytewidth()];
      
      // One independent resampler per channel; a failed init aborts the run.
      mResample = new Resample[mChannels];
      for (int i = 0; i < mChannels; i++)
      {
         mResample[i] = new Resample();
         if (!mResample[i].init(true, mFactor, mFactor))
         {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Resamples one channel of an interleaved block; every channel's call gets the same
    * mOutFloatBuffer together with mChannels and curChannel, and a negative return is treated as
    * failure by doReadBlock.
    */
   private int processMono(float[] inBuffer, int inBytesCount, boolean hasEnd, int curChannel)
   {
      // TODO move mOutFloatBuffer to parameter
      int likelyOutputSize = (int) (mFactor * (double) inBytesCount + 10);
      return mResample[curChannel].process(mFactor, inBuffer, inBytesCount,
                                          hasEnd, mOutFloatBuffer,
                                          likelyOutputSize, mChannels, curChannel);
   }
   
   private boolean processPass() throws IOException
   {
      // Records whether the selection reaches the file's last frame, used to end resampling.
      mHasEnd = mEndFrame == mFrames - 1;
      mSoundFile.setReadFloatBlockListener(processListener);
      
      if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))
         return false;
      
      return true;
   }
   
   @Override
   public boolean EndProcess(boolean success)
   {
      if (mResample != null)
      {
         for (Resample resample : mResample)
            if (resample != null)
               resample.close();
         mResample = null;
      }
      try
      {
         // On success the undo step from InitProcess is committed; otherwise it is dropped and the
         // partial output deleted.
         if (success)
         {
            mSoundFile.applyUndo();
            return true;
         }
         else
         {
            mSoundFile.undoWithoutRedo();
            return mCurWavWriter.deleteWaveFile();
         }
      } catch (IOException e)
      {
         e.printStackTrace();
         return false;
      }
   }
   
   @Override
   public String GetEffectDescription()
   {
      return String.format(mParentActivity.getResources().getString(R.string.effect_changespeed_description), this.GetEffectName(), m_PercentChange);
   }
   
   @Override
   public String GetEffectMenuName()
   {
      return this.mParentActivity.getResources().getString(R.string.effect_changespeed_menu_name);
   }
   
   @Override
   public String GetEffectName()
   {
      return mParentActivity.getResources().getString(R.string.effect_changespeed_name);
   }
   
   @Override
   public String GetEnglishName()
   {
      return mParentActivity.getResources().getString(R.string.effect_changespeed_name_eng);
   }
   
   @Override
   public String GetProcessName()
   {
      return mParentActivity.getResources().getString(R.string.effect_changespeed_process);
   }
   
   // initialize output file
   @Override
   public boolean InitProcess()
   {
      mCurWavWriter = CreateWavWriter();
      if (mCurWavWriter == null)
      {
         return false;
      }
      mSoundFile.beginUndo(GetEffectName(), true);
      return true;
   }
   
   @Override
   public boolean PreviewProcess()
   {
      try
      {
         if (!initVariables())
            return false;
         
         // Preview covers only the selection, with progress from offset zero and no unchanged
         // parts written.
         mAllFrames = mEndFrame - mStartFrame + 1;
         mStartFrameOffset = 0;
         if (!processPass())
         {
            return false;
         }
      } catch (IOException e)
      {
         e.printStackTrace();
         return false;
      }
      return true;
      
   }
   
   // Control effect processing
   @Override
   public boolean Process()
   {
      try
      {
         if (!initVariables())
            return false;
         mAllFrames = mFrames;
         
         // first part: before selected area
         if (!saveUnchangedSound(0, mStartFrame - 1, 0, false, false))
            return false;
         mStartFrameOffset = mStartFrame - 1;
         
         // changing process in selected area
         if (!processPass())  // read and process selected area
            return false;
         
         // last part: after selected area
         if (!saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, mEndFrame, false, false))
            return false;
         
         // Only a non-preview run closes the output, swaps it in as the sound file's input and
         // redraws.
         if (!isPreview)
         {
            mCurWavWriter.closeWaveFile();
            mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());  // open after read is finished
            
            drawSound(0, mSoundFile.getFileFrames() - 1, 0, true, true);
         }
         return true;
      } catch (IOException e)
      {
         e.printStackTrace();
         return false;
      }
   }
   
   @Override
   public SoundViewParams afterEffect(int dstWidth, double zoomLevel, int startIndex, int uiEndIndex, int mEndIndex, boolean updateSelectionAndToolBar)
   {
      // An end index inside the selection is scaled about mStartFrame; one past it is shifted by
      // the change in selection length. Example: start 1000, end 2000, factor 0.5: index 1500
      // becomes 1250, and index 3000 becomes 2500.
      if (mEndIndex > mStartFrame && mEndIndex <= mEndFrame)
      {
         mEndIndex = (int) ((mEndIndex - (double) mStartFrame) * mFactor + mStartFrame);
      }
      else if (mEndIndex > mEndFrame)
         mEndIndex = (int) (mEndIndex - mEndFrame + mStartFrame + (mEndFrame - (double) mStartFrame) * mFactor);
      
      // New end of the selection in file frames, 1500 in that example, then converted to screen
      // frames.
      int newEndTimeFrame = (int) (mStartFrame + (mEndFrame - (double) mStartFrame) * mFactor);
      Log.i("Change speed", "mEndFrame =  " + mEndFrame + " endFileFrame = " + newEndTimeFrame + " mFactor = " + mFactor);
      int newUiEndIndex = mSoundFile.fileFrameToScreenFrame(newEndTimeFrame);
      int newStartIndex = mSoundFile.fileFrameToScreenFrame(mStartFrame);
      // Width 0 and zoom 1 replace the passed values, and the start index is recomputed from
      // mStartFrame.
      return new SoundViewParams(0, 1, newStartIndex, newUiEndIndex, mEndIndex, updateSelectionAndToolBar);
   }
   
   @Override
   protected boolean doReadBlock(byte[] buffer, float[] f_buffer, int bytesRead, int globalOffset, int fileLen, int bytewidth, int channels)
   {
      // read file to f_buffer
      byte[] data = buffer;
      if (!WavReader.byte2f_array(bytewidth, data, bytesRead, f_buffer, 0))
         return false;
      
      // Resamplers are told the input ends only on the block reaching fileLen, and only when the
      // selection runs to the file's last frame.
      boolean hasEnd = mHasEnd && ((globalOffset + (bytesRead / channels)) == fileLen);
      // changing speed itself
      int totalOutputSize = 0;
      for (int i = 0; i < mChannels; i++)
      {
         // one resampler per channel
         int outputSize = processMono(f_buffer, bytesRead / bytewidth, hasEnd, i);
         if (outputSize < 0)
            return false;
         // The summed counts times bytewidth give the bytes written from mOutFloatBuffer.
         totalOutputSize += outputSize;
      }
   
      // mOutByteData is reused for every block.
      if (!saveProcessData(mOutByteData, mOutFloatBuffer, totalOutputSize * bytewidth, bytewidth, false, false))
      {
         return false;
      }
      return true;
   }
   
   @Override
   public DialogFragment getDialog()
   {
      return ChangeSpeedDialog.newInstance(this);
   }
   
   @Override
   public long getNeedSize()
   {
      // Current save size scaled by mFactor, e.g. 10 MB at +100 percent gives 5 MB.
      return (long) ((double) mSoundFile.getSizeToSave() * (100 / (m_PercentChange + 100)));
   }
   
   // need to make accurate estimation, because it can change size of file
   @Override
   public boolean isHeedCheckSizeOnStart()
   {
      return true;
   }
   
   @Override
   public boolean isHeedCheckSizeOnOpen()
   {
      return false;
   }
   
}
