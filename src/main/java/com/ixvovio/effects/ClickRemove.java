/*
 * Removes short clicks from audio. Interleaved samples are buffered until a batch of nine
 * 8192-frame windows, or the end of the range, is reached, and then each enabled channel is
 * cleaned on its own. doReadBlock converts each read to floats and appends it to mTempBuffer. Once
 * a batch is full, it copies one channel at a time into mChannelBuffer, runs processMono over
 * half-overlapping windows, and writes changed channels back. It then saves the batch and moves
 * any unprocessed frames to the head of the buffer. removeClicks compares the power of short
 * stretches with a moving average of power and draws a straight line across stretches that rise
 * too high for too short a time. Init reads the threshold and width from shared preferences, and
 * AfterPromptUser writes them back.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.sounds.wav.WavReader;

public class ClickRemove extends EffectSimpleMono {


    float[] mTempBuffer;
    byte[] mResByteData;
    /**
     * Counts the frames carried over from the previous read that wait at the head of mTempBuffer.
     */
    int mCurOffset;
    float[] mChannelBuffer;
    boolean mbDidSomething;
    float[] mDatawindow;
    SharedPreferences mPreferences;
    final int windowNumber = 9;
    int windowSize = 8192;
    /**
     * The ratio, in tenths, of stretch power to average power at which a stretch counts as loud.
     * The default of 200 means 20 times the local mean power.
     */
    int mThresholdLevel;
    /**
     * The longest click to repair, in samples. It also sets the stretch lengths that removeClicks
     * tests.
     */
    int mClickWidth;
    /**
     * The length of the moving average. removeClicks overwrites it with the power of two its
     * doubling loop reaches, which is 4096 when starting from 2049.
     */
    int sep = 2049;

    @Override
    protected boolean newSimpleMono(int mCurChannel){
        // Buffers are allocated only once, on the first channel. Their size comes from the current
        // buffer length, raised to at least nine windows of interleaved frames, then multiplied by
        // four.
        if (mCurChannel==0)
            {
      // initial mem
    	  int curlen = mSoundFile.getCurBufferLen();	  
    	  if (curlen < windowSize*mChannels*windowNumber) curlen= windowSize*mChannels*windowNumber;
    	  int nl = curlen * 4;
    	  mTempBuffer = new float [nl];
          mDatawindow = new float[windowSize];
          mChannelBuffer = new float [nl/mChannels];
          mResByteData = new byte[mSoundFile.getBytewidth()*nl];
            }
        return true;
    }

    
    private void setChannelFromBuffer(float[] in, int totalLength, int idx ){
    	int loc = 0;
    	// Walks the interleaved buffer with a stride of mChannels. For example, in stereo, idx 1
    	// picks samples 1, 3, 5 and so on into consecutive slots.
    	for (int i = 0; i < totalLength; i += mChannels){
    		mChannelBuffer[loc] = in[i + idx];
    		loc++;
    	}
    }

    
    private void updateBufferFromChannel(float[] data, int totalLength, int idx ){
    	int loc = 0;
    	for (int i = 0; i < totalLength; i+= mChannels){
    		data[i+idx] = mChannelBuffer[loc];
    		loc++;
    	}
    }

    
	@Override
	protected boolean doReadBlock(byte [] readBuffer, float [] data, int bytesRead, int offset, int totalLength, int bytewidth, int fbl){
        if (!WavReader.byte2f_array(bytewidth, readBuffer, bytesRead, data, 0)) return false;  //float data is now complete for all channels

    	final boolean isLastFile;
        // The output is marked as the last part only when the range has an end and this read
        // reaches it.
        if (!mHasEnd) isLastFile = false;
        else isLastFile = (offset+bytesRead/fbl) == totalLength;
     	
        	
        final int actualLen = bytesRead/fbl;
        int processLen;
        int remainLen;
        boolean isLastRead;
        if (offset+actualLen==totalLength) isLastRead = true;
        else isLastRead = false;
          
        
        // mCurOffset counts frames, so it is scaled by the channel count to find where new
        // interleaved samples go after the carried-over ones.
        int tempoff = mCurOffset * mChannels;
    	for (int i = 0;i < bytesRead/bytewidth; i++){
    		mTempBuffer[tempoff] = data[i];
    		tempoff++;
    	}
    	
    	int newCurOffset = mCurOffset + actualLen;
    	// Example: 70000 carried frames plus 10000 read gives 80000. A batch is 9 × 8192 = 73728
    	// frames, so 73728 are processed and 6272 are kept for the next call. On the last read
    	// every buffered frame is processed.
    	if (isLastRead || newCurOffset >= windowSize*windowNumber){
    		if (isLastRead) {
        		processLen = newCurOffset;
        		remainLen = 0;
    		}
    		else {
        		processLen = newCurOffset - newCurOffset%(windowSize*windowNumber);
        		remainLen = newCurOffset % (windowSize*windowNumber);
    		}
        }
        else {
        	// There is not yet enough for a full batch, so the method keeps accumulating and
        	// writes nothing.
        	mCurOffset = newCurOffset;
        	return true;
        }

        for (int i = 0; i < mChannels; i++){
            if (mSoundFile.isChannelEnabled(i)){
            	setChannelFromBuffer(mTempBuffer, mChannels * processLen, i);    //updates mChannelBuffer from selected channel
            	// A channel is copied back only if a click was repaired; otherwise mTempBuffer
            	// still holds its original samples.
            	if (processMono(mChannelBuffer, processLen)) {
            		updateBufferFromChannel(mTempBuffer, mChannels * processLen, i);    //updates temp buffer from mChannelBuffer for selected channel
            	}
            }
        }

    	if (!saveProcessData(mResByteData, mTempBuffer, processLen * fbl, bytewidth, isLastFile, true))
    		return false;
    	
    	// Moves the remainder to the front. The source index is always ahead of the destination,
    	// so copying forward does not overwrite samples before they are read.
    	for (int i = 0; i < remainLen*mChannels; i++){
    		mTempBuffer[i] = mTempBuffer[i+processLen*mChannels];		//copy unprocessed samples to head of buffer
    	}
    	mCurOffset = remainLen;
    	
        return true;
	}

	
    /**
     * Windows step by half their size, so each sample passes through two windows. Results are
     * written back before the next window copies its data, so the second window works on already
     * repaired samples. A short final window is padded with zeros.
     */
    protected boolean processMono(float[] data, int length) {


    	mbDidSomething = false;

        // For example, a length of 73728 gives offsets 0, 4096, …, 65536, and the last window ends
        // exactly at the end of the data.
        for (int offset=0; offset < length-windowSize/2; offset+=windowSize/2) {
        	int windowActual = windowSize;
        	if (offset + windowActual > length)
        		windowActual = length - offset;

        	for (int i = 0; i < windowActual; i++){
        		mDatawindow[i] = data[i + offset];    		
        	}
        	for (int i = windowActual; i <windowSize; i++){
        		mDatawindow[i] = 0;    	//pad it with zeros		
        	}

        	mbDidSomething |= removeClicks(mDatawindow, windowSize);

        	for (int i = 0; i < windowActual; i++){
        		data[i+offset] =  mDatawindow[i];   		
        	}

        }
        return mbDidSomething;

    }

    boolean removeClicks(float data[], int len)
    {
        int i, j;
        float[] sqData;
        float[] avg;
        float clickStart, clickEnd;
        int blue, yellow;


            // With the default width of 20 this is 5. Widths below 4 give 0, so the pass loop
            // below never runs and nothing changes.
            int maxCount = mClickWidth/4;

            boolean didSomething = false;

            //
            // Half of the separation, taken before it is rounded up to a power of two below
            //

            int halfSep = sep/2;

            sqData =  new float[len];
            avg =  new float[len];

            for (i = 0; i < len; i++)
            {
                // The squared samples serve as power per sample, both for the moving average and
                // for the stretch test.
                sqData[i] = data[i] * data[i];
            }

            for (i = 0; i < len; i++)
            {
                avg[i] = sqData[i];
            }

            //
            // Compute moving averages
            //
            for (i = 1; i < sep; i = 2 * i)
            {
                // Each pass adds the partial sum that starts i samples later. After passes i = 1,
                // 2, …, 2048, avg[j] holds the sum of 4096 squared samples starting at j. Entries
                // near the end get fewer terms and are not used below.
                for (j = 0; j < len - i; j++)
                {
                    avg[j] += avg[j + i];
                }
            }

            //
            // Turn sums into averages
            //
            sep = i;
            // Only positions with a full 4096-sample sum are divided, and only these positions are
            // scanned below.
            for (j = 0; j < len - sep; j++)
            {
                avg[j] /= sep;
            }


            //
            // Remove any clicks wrt the level of the signal
            //
            blue = 0;
            while(maxCount >= 1)
            {
                // Stretch lengths grow from pass to pass. For width 20, maxCount takes the values
                // 5, 2 and 1, which gives stretches of 4, 10 and 20 samples.
                i = mClickWidth / maxCount;

                for (j = 0; j < len - sep; j++)
                {
                    // Look for a block of "maxCount" consecutive samples where
                    // root mean square exceeds threshold
                    float rms = 0;

                    for (int k = 0; k < i; k++)
                    {
                           // The tested stretch starts halfSep samples into the averaging span
                           // rather than at its start, so its power is compared with the samples
                           // around it.
                           rms += sqData[j + halfSep + k];
                    }

                    rms /= i;

                    // The threshold is in tenths: 200 flags a stretch whose mean power is at least
                    // 20 times the average. A threshold of 0 flags every stretch.
                    if (rms >= (avg[j] * (float)mThresholdLevel / 10))
                    {
                        if (blue == 0)
                        {
                            // blue marks the start of a run of loud stretches. The value 0 means
                            // no run is open, which is unambiguous because a real start is always
                            // at least halfSep.
                            blue = j + halfSep;
                        }
                    }
                    else
                    {
                        if (blue != 0)
                        {
                            // This is a blob of length (j - blue + halfSep) so if we considered
                            // it too high above background...
                            if (j - blue + halfSep <= i * 2)
                            {
                                // Only runs no longer than twice the stretch length count as
                                // clicks; longer loud runs are left alone as signal. The repair
                                // extends one stretch past the current position.
                                yellow = j + i + halfSep;

                                // linear fill-in between the click boundaries
                                clickStart = data[blue];
                                clickEnd = data[yellow];
                                for (int k = blue; k < yellow; ++k) {
                                    // Linear interpolation: at k = blue the value equals
                                    // clickStart, and it moves toward clickEnd as k approaches
                                    // yellow. sqData is updated so that later passes test the
                                    // repaired samples.
                                    data[k] = ((k - blue) * clickEnd + (yellow - k) * clickStart) / (yellow - blue);
                                    sqData[k] = data[k] * data[k];
                                    didSomething = true;
                                }
                            }

                            blue = 0;
                        }
                    }
                }

                /* setup for next round */
                maxCount = maxCount / 2;
            }

            return didSomething;
    }


    
    
	/**
	 * Stores the values the dialog placed in the fields so that the next Init starts from them.
	 * The method always returns true.
	 */
	public boolean AfterPromptUser() {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("ClickRemoval_ClickThresholdLevel", mThresholdLevel);
		ed.putInt("ClickRemoval_ClickWidth", mClickWidth);
		ed.apply();
		return true;
	}

	public ClickRemove(Activity parentActivity, String name) {
		super(parentActivity, name);

	}

	@Override
	public String GetEffectDescription() {
		return String.format(mParentActivity.getResources().getString(R.string.effect_clickremove_description),
				GetEffectName(), mThresholdLevel, mClickWidth);
	}

	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_clickremove_menu_name);
	}

	@Override
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_clickremove_name);
	}

	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_clickremove_name_eng);
	}


	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_clickremove_process);
	}

	@Override
	public boolean Init() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		// These defaults apply until AfterPromptUser has stored values.
		mThresholdLevel= mPreferences.getInt("ClickRemoval_ClickThresholdLevel", 200);
		mClickWidth= mPreferences.getInt("ClickRemoval_ClickWidth", 20);

		return true;
	}


	@Override
	public DialogFragment getDialog(){
		return ClickRemoveDialog.newInstance(this);
	}
}
