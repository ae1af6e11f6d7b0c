/*
 * Shifts the pitch of the selected frame range by mSemitones with SoundTouch and writes the
 * result, between the unchanged parts before and after the selection, through the WAV writer.
 * InitProcess opens the writer and an undo step. Process, or PreviewProcess for the selection
 * alone, builds the SoundTouch state in initVariables and reads the selection block by block.
 * EndProcess closes SoundTouch and commits or rolls back the undo. With every channel enabled, one
 * multi-channel SoundTouch handles interleaved blocks in doReadBlock; otherwise each enabled
 * channel gets a mono SoundTouch, and doReadDifficultBlock aligns shifted and untouched channels
 * of differing lengths through a shared interleaved buffer that carries leftover frames between
 * blocks.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

/**
 * Calculate only basic things and do reading. Realisation effect in SoundTouch library.
 *  Read samples by blocks (see doReadBlock in base class).
 */
public class EffectChangePitch extends Effect
{
   private final String TAG = "EffectChanngePitch";
   protected double mSemitones;
   /**
    * Single multi-channel processor, created only when all channels are enabled; doReadBlock
    * depends on it.
    */
   SoundTouch mSoundTouch;
   // per-channel processors, used when only some of the channels are enabled
   SoundTouch mSoundTouches[];
   /**
    * Holds one channel's deinterleaved samples for a block, sized to the block length divided by
    * the channel count.
    */
   private float mInBuffer[];
   private int mInBufferLen;
   private int bufferRest[]; // buffer left from previous reading
   private int curReadCount[]; // buffer read count after changing pitch, by number of frames
   /**
    * Interleaved staging area: each channel's leftover frames sit at its start and new output
    * follows; grown on demand, and its length caps how many frames one block can emit.
    */
   private float tempProcessBuffer[];
   
   public EffectChangePitch(Activity activity, String fileName)
   {
      super(activity, fileName);
   }
   
   /**
    * Block callback for the partial-channel path; returning false at any step stops
    * ReadFileFloatBlocks.
    */
   private SoundFile.ReadFloatBlockListener processDifficultListener = new SoundFile.ReadFloatBlockListener()
   {
      @Override
      public boolean reportReadBlock(byte[] buffer, float[] f_buffer, int bytesRead,
                                    int globalOffset, int fileLen, int bytewidth, int channels, int blocklen)
      {
         // reading stopped
         if (bytesRead == -1)
            return false;
   
         if (!doReadDifficultBlock(buffer, f_buffer, bytesRead, globalOffset, fileLen, bytewidth, channels))
            return false;
   
         // Progress is reported with the block's start offset only after the block's data has been
         // written.
         if (!doProgressListener(globalOffset))
            return false;
   
         return true;
      }
   };
   
   /**
    * Pitch-shifts enabled channels one at a time through their mono SoundTouch, copies disabled
    * channels unchanged, and writes only as many interleaved frames as every channel can fill,
    * keeping each channel's surplus in bufferRest for the next block. Example with two channels,
    * no rests, channel 0 shifted to 900 samples and channel 1 untouched with 1000: 900 frames are
    * written and channel 1 keeps a rest of 100.
    */
   private boolean doReadDifficultBlock(byte[] buffer, float[] f_buffer, int bytesRead, int globalOffset, int fileLen, int bytewidth, int channels)
   {
      if(!WavReader.byte2f_array(bytewidth, buffer, bytesRead, f_buffer, 0))
         return false;
      
      // bytesRead / channels is the count handed to each mono SoundTouch and compared with fileLen
      // to detect the last block.
      int frames = bytesRead / channels;
      
      boolean isOneBlockOfChannelFile = globalOffset + frames == fileLen;
      // Starts at the buffer capacity so the per-channel minimum below can only lower it.
      int bufferLen = tempProcessBuffer.length; // max number of frames read count (common for all channels)
      for (int curChannel = 0; curChannel < mChannels; curChannel++)
      {
         // Sample offset where this channel's new data begins: a rest of R frames fills
         // interleaved frames 0..R-1, so new frame i lands in slot (R + i) * mChannels +
         // curChannel.
         int needToRead = bufferRest[curChannel] * mChannels;
         int readCount = 0;
         if (mSoundFile.isChannelEnabled(curChannel))
         {
            int in_sample = 0;
            // Deinterleave by taking every mChannels-th sample starting at this channel.
            for (int i = curChannel; i < bytesRead / bytewidth; i += mChannels)
               mInBuffer[in_sample++] = f_buffer[i];
            // SoundTouch buffers input, so the returned count can differ from the frames given;
            // null means failure.
            float tempBuffer[] = mSoundTouches[curChannel].process(mInBuffer, frames, 1);
            if (tempBuffer == null)
               return false;
            readCount = tempBuffer.length;
            // increase buffer size
            int sampleLength = needToRead + mChannels * readCount;
            if (sampleLength > tempProcessBuffer.length)
            {
               Log.i(TAG, "doReadDifficultBlock: need: " + sampleLength + " has: " + tempProcessBuffer.length);
               // Growing keeps the old contents at the same indices, so the rests already at the
               // start survive.
               increaseTempBufferSize(sampleLength);
            }
            
            // place samples after the rest of the previous block
            for (int i = 0; i < tempBuffer.length; i++)
               tempProcessBuffer[i * mChannels + curChannel + needToRead] = tempBuffer[i];
         }
         else
         {
            // is not changing sound
            readCount = frames;
            // increase buffer size
            int sampleLength = needToRead + mChannels * readCount;
            if (sampleLength > tempProcessBuffer.length)
            {
               Log.i(TAG, "doReadDifficultBlock: need: " + sampleLength + " has: " + tempProcessBuffer.length);
               increaseTempBufferSize(sampleLength);
            }
            // place samples after the rest of the previous block
            for (int i = curChannel; i < mChannels * frames; i += mChannels)
               tempProcessBuffer[i + needToRead] = f_buffer[i];
         }
         // Output length is the minimum over channels of rest plus new frames, so each written
         // frame has a sample for every channel.
         bufferLen = Math.min(bufferRest[curChannel] + readCount, bufferLen);
         curReadCount[curChannel] = readCount;
      }
   
      byte out_data[] = new byte[bufferLen * mChannels * bytewidth];
      if(!saveProcessData(out_data, tempProcessBuffer, bufferLen * mChannels * bytewidth, bytewidth, false, false))
         return false;
   
      // set rest and changing f_buffer here
      int maxRest = 0;
      for (int curChannel = 0; curChannel < mChannels; curChannel++)
      {
         // Frames this channel held that were not written this block become its new rest.
         int rest = curReadCount[curChannel] + bufferRest[curChannel];
         if (rest > bufferLen)
         {
            bufferRest[curChannel] = rest - bufferLen;
         }
         else
            bufferRest[curChannel] = 0;
         if (bufferRest[curChannel] > maxRest)
            maxRest = bufferRest[curChannel];
      }
      // move rest to start of buffer
      if (maxRest > 0)
      {
         // Surplus starts right after the written part; copying maxRest whole interleaved frames
         // to index 0 carries every channel's rest, and slots beyond a shorter channel's rest are
         // overwritten next block. In the 900/1000 example, samples 1800..1999 move to 0..199.
         int startCopiedPosition = bufferLen * mChannels;
         int curRestFrame = 0;
         while (curRestFrame < maxRest * mChannels)
         {
            tempProcessBuffer[curRestFrame] = tempProcessBuffer[startCopiedPosition];
            startCopiedPosition++;
            curRestFrame++;
         }
      }
      
      // On the block that reaches fileLen, drain what each mono SoundTouch still holds and place
      // it after the rests.
      if (isOneBlockOfChannelFile)
      {
         // flush changing sound; the min below starts again from the buffer capacity
         bufferLen = tempProcessBuffer.length;
         for (int curChannel = 0; curChannel < mChannels; curChannel++)
         {
            int needToRead = bufferRest[curChannel] * mChannels;
            int readCount = 0;
            if (mSoundFile.isChannelEnabled(curChannel))
            {
               // Returns the mono samples SoundTouch was still holding; null means failure.
               float tempBuffer[] = mSoundTouches[curChannel].flush(1);
               if (tempBuffer == null)
               {
                  return false;
               }
               readCount = tempBuffer.length;
               // increase buffer size
               int sampleLength = needToRead + mChannels * readCount;
               if (sampleLength > tempProcessBuffer.length)
               {
                  Log.i(TAG, "doReadDifficultBlock: need: " + sampleLength + " has: " + tempProcessBuffer.length);
                  increaseTempBufferSize(sampleLength);
               }
               
               // fill buffer with rest of pitch changing
               for (int i = 0; i < tempBuffer.length; i++)
                  tempProcessBuffer[i * mChannels + curChannel + needToRead] = tempBuffer[i];
            }
            else
            {
               // is not changing sound; its current block was already placed above, only its rest remains
               readCount = 0;
               // increase buffer size
               int sampleLength = needToRead + mChannels * readCount;
               if (sampleLength > tempProcessBuffer.length)
               {
                  Log.i(TAG, "doReadDifficultBlock: need: " + sampleLength + " has: " + tempProcessBuffer.length);
                  increaseTempBufferSize(sampleLength);
               }
               // place samples after the rest of the previous block
               for (int i = curChannel; i < mChannels * readCount; i += mChannels)
                  tempProcessBuffer[i + needToRead] = f_buffer[i];
            }
            curReadCount[curChannel] = readCount;
            // As above, this final write covers only the frames every channel can fill.
            bufferLen = Math.min(curReadCount[curChannel] + bufferRest[curChannel], bufferLen);
         }
         out_data = new byte[bufferLen * mChannels * bytewidth];
         if(!saveProcessData(out_data, tempProcessBuffer, bufferLen * mChannels * bytewidth, bytewidth, false, false))
            return false;
      }
      return true;
   }
   
   /**
    * Swaps in a buffer of exactly newSize floats, copying the old contents to the same indices.
    */
   private void increaseTempBufferSize(int newSize)
   {
      float newBuffer[] = new float[newSize];
      System.arraycopy(tempProcessBuffer, 0, newBuffer, 0, tempProcessBuffer.length);
      tempProcessBuffer = newBuffer;
   }
   
   /**
    * Reads the format from the sound file and builds SoundTouch state for the current channel
    * selection; must run before reading, and fails if any SoundTouch init fails.
    */
   private boolean initVariables()
   {
      mChannels = mSoundFile.getChannels();
      mFrames = mSoundFile.getFileFrames();
      mSampleRate = mSoundFile.getSampleRate();
      if (mSoundFile.isAllChannelsEnabled())
      {
         mSoundTouch = new SoundTouch();
         if (!mSoundTouch.init())
         {
            return false;
         }
         mSoundTouch.setChannels(mChannels);
         mSoundTouch.setPitchSemiTones(mSemitones);
         mSoundTouch.setSampleRate(mSampleRate);
      }
      else
      {
         // for files which has changing sound only in some of channels
         mInBufferLen = mSoundFile.getCurBufferLen() / mChannels;
         mInBuffer = new float[mInBufferLen];
         // Starts at eight blocks of interleaved samples, giving room for rests and output longer
         // than input before increaseTempBufferSize is needed.
         tempProcessBuffer = new float[mInBufferLen * mChannels * 8];
         bufferRest = new int[mChannels];
         curReadCount = new int[mChannels];
         // Disabled channels keep a null slot; only enabled ones are processed, flushed and
         // closed.
         mSoundTouches= new SoundTouch[mChannels];
         for (int i = 0; i < mChannels; i++)
         {
            if (mSoundFile.isChannelEnabled(i))
            {
               mSoundTouches[i] = new SoundTouch();
               if (!mSoundTouches[i].init())
               {
                  return false;
               }
               mSoundTouches[i].setChannels(1);
               mSoundTouches[i].setPitchSemiTones(mSemitones);
               mSoundTouches[i].setSampleRate(mSampleRate);
               bufferRest[i] = 0;
               curReadCount[i] = 0;
            }
         }
      }
      return true;
   }
   
   // true, if need to ignore selected effect in menu
   @Override
   public boolean CheckWhetherSkipInMenu(SoundFile soundFile)
   {
      // Hidden when there is no file or the file is neither mono nor stereo.
      if (soundFile == null || soundFile.getChannels() < 1 || soundFile.getChannels() > 2)
         return true;
      return false;
   }
   
   // finish process: keep the result or roll it back
   @Override
   public boolean EndProcess(boolean success)
   {
      if(mSoundTouch != null)
         mSoundTouch.close();
      if (mSoundTouches != null)
      {
         for (int i = 0; i < mSoundTouches.length; i++)
            if (mSoundTouches[i] != null)
               mSoundTouches[i].close();
         mSoundTouches = null;
      }
      try {
         // On success the undo step opened in InitProcess is committed; otherwise it is dropped
         // and the partly written output file deleted.
         if(success)
         {
            mSoundFile.applyUndo();
            return true;
         }
         else
         {
            mSoundFile.undoWithoutRedo();
            return mCurWavWriter.deleteWaveFile();
         }
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
   }
   
   @Override
   public String GetEffectDescription()
   {
      // Semitones are cast to float for the format string.
      return String.format(this.mParentActivity.getResources().getString(R.string.effect_changepitch_description), GetEffectName(), (float)mSemitones);
   }
   
   @Override
   public String GetEffectMenuName()
   {
      return this.mParentActivity.getResources().getString(R.string.effect_changepitch_menu_name);
   }
   
   @Override
   public String GetEffectName()
   {
      return mParentActivity.getResources().getString(R.string.effect_changepitch_name);
   }
   
   @Override
   public String GetEnglishName()
   {
      return mParentActivity.getResources().getString(R.string.effect_changepitch_name_eng);
   }
   
   @Override
   public String GetProcessName()
   {
      return mParentActivity.getResources().getString(R.string.effect_changepitch_process);
   }
   
   // initialize output file
   @Override
   public boolean InitProcess()
   {
      // Must run before Process, which writes through mCurWavWriter and relies on the undo step
      // opened here.
      this.mCurWavWriter = CreateWavWriter();
      if (mCurWavWriter == null)
         return false;
      mSoundFile.beginUndo(GetEffectName(), true);
      
      return true;
   }
   
   // Control efect processing
   @Override
   public boolean PreviewProcess()
   {
      try {
         if(!initVariables())
            return false;
         
         // Preview covers only the selection: progress is measured against its frame count from
         // offset zero, and no unchanged parts are written.
         mAllFrames = mEndFrame - mStartFrame + 1;
         mStartFrameOffset = 0;
         if(!processPass())
            return false;
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
      return true;
   }
   
   @Override
   public boolean Process()
   {
      try {
         if(!initVariables())
            return false;
         // A full run measures progress against every frame in the file.
         mAllFrames = mFrames;
         
         // first part: before selected area
         if(!saveUnchangedSound(0, mStartFrame - 1, 0, false, false))
            return false;
         mStartFrameOffset = mStartFrame - 1;
         
         
         // changing process in selected area
         if(!processPass())  // read and process selected area
            return false;
         
         // last part: after selected area
         if(!saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, mEndFrame, false, false))
            return false;
         
         mCurWavWriter.closeWaveFile();
         // Called once the writer is closed, so the finished output becomes the sound file's input
         // before the whole file is redrawn.
         mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());  // open after read is finished
         drawSound(0, mSoundFile.getFileFrames() - 1, 0, true, true);
         
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
      return true;
   }
   
   @Override
   public SoundViewParams afterEffect(int dstWidth, double zoomLevel, int startIndex, int uiEndIndex, int mEndIndex, boolean updateSelectionAndToolBar)
   {
      // edge case, when almost all sound is selected
      if(uiEndIndex > mSoundFile.getMaxScreenFrame())
         uiEndIndex = mSoundFile.getMaxScreenFrame();
      // Keep the end index within the last frame of the resulting file.
      if (mEndIndex >= mSoundFile.getFileFrames())
         mEndIndex = mSoundFile.getFileFrames() - 1;
      return new SoundViewParams(dstWidth, zoomLevel, startIndex, uiEndIndex, mEndIndex, updateSelectionAndToolBar);
   }
   
   @Override
   protected boolean doReadBlock(byte[] buffer, float[] f_buffer, int bytesRead, int globalOffset, int fileLen, int bytewidth, int channels)
   {
      // read file to f_buffer
      byte[] data = buffer;
      if (!WavReader.byte2f_array(bytewidth, buffer, bytesRead, f_buffer, 0))
         return false;
      
      // True for the block whose end reaches fileLen; only then is SoundTouch flushed.
      boolean isOneBlockOfChannelFile = globalOffset + (bytesRead / channels) == fileLen;
      // changing pitch itself
      float tempBuffer[] = mSoundTouch.process(f_buffer, bytesRead / channels, this.mChannels);
      if (tempBuffer == null)
      {
         return false;
      }
   
      // The length counts interleaved samples, so bytes written are length times bytewidth.
      int bufferLen = tempBuffer.length;
      // SoundTouch can hold input back and return nothing for a block; the last block still flushes.
      if (bufferLen == 0 && !isOneBlockOfChannelFile)
         return true;
      // Reuses the input byte array when the result fits and allocates otherwise; e.g. a 4096-byte
      // input at 2 bytes per sample with 2500 output samples needs 5000 bytes, so a new array is
      // made.
      byte out_data[] = data;
      if (bufferLen * bytewidth > data.length)  // if changing pitch lengthen sound, we need to increase buffer of out_data
         out_data = new byte[bufferLen * bytewidth];
      if(!saveProcessData(out_data, tempBuffer, bufferLen * bytewidth, bytewidth, false, false))
         return false;
      
      if(isOneBlockOfChannelFile)
      {
         // Drains the samples SoundTouch still holds for all channels after the last input.
         float bufferEnd[] = mSoundTouch.flush(this.mChannels);
         if(bufferEnd == null)
            return false;

         int bufferEndLen = bufferEnd.length;
         if (bufferEndLen == 0)
            return true;
         byte out_end_data[] = data;
         if (bufferEndLen * bytewidth > data.length)
            out_end_data = new byte[bufferEndLen * bytewidth];
         if(!saveProcessData(out_end_data, bufferEnd, bufferEndLen * bytewidth, bytewidth, false, false))
            return false;
      }
      return true;
   }
   
   @Override
   public DialogFragment getDialog()
   {
      return ChangePitchDialog.newInstance(this);
   }
   
   protected boolean processPass() throws IOException
   {
      // Records whether the selection reaches the file's last frame.
      mHasEnd = mEndFrame == mFrames - 1;
   
      // doReadBlock needs the single mSoundTouch built only when every channel is enabled, so the
      // other case takes the per-channel listener.
      if (mSoundFile.isAllChannelsEnabled())
         mSoundFile.setReadFloatBlockListener(processListener);
      else
         mSoundFile.setReadFloatBlockListener(processDifficultListener);
   
      // Reads only the blocks covering mStartFrame..mEndFrame.
      if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))
         return false;
   
      return true;
   }
}
