/*
 * Removes noise from a selected range of a sound file in two passes, using one native
 * NoiseReduction per enabled channel. PrepareNoiseProfile first builds the reducers, sets them to
 * profile mode and streams a noise sample range through prepareNoiseProcessListener to gather
 * statistics. Process or PreviewProcess then switches the reducers to processing mode and streams
 * the selection block by block, and doReadBlock reassembles each channel's output into interleaved
 * frames for the WAV writer. Init loads the settings from shared preferences and AfterPromptUser
 * stores them back. InitProcess must run before Process to create the writer and open an undo
 * step, which EndProcess either keeps or rolls back.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.effects.Effect;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectNoiseReduction extends Effect {
    /**
     * Tuning values loaded in Init and saved in AfterPromptUser; changes take effect at the next
     * setParameters call in initVariables or initProcess.
     */
    public double mSensitivity;
    public double mNoiseGain;
    public double mFreqSmoothingHz;
    private double mAttackTime;
    private double mReleaseTime;
    public boolean mbLeaveNoise;

    /**
     * One reducer per channel index; entries for disabled channels stay null, so every use first
     * checks isChannelEnabled or null.
     */
    private NoiseReduction[] mNoiseReduction;

    /**
     * bufferRest counts, per channel, the processed samples staged in tempProcessBuffer but not
     * yet written because another channel had produced fewer; curReadCount is the number produced
     * in the current block.
     */
    private int[] bufferRest, curReadCount;
    /**
     * Interleaved staging area of processed samples, where channel i of frame f sits at f *
     * mChannels + i.
     */
    private float[] tempProcessBuffer;

    SharedPreferences mPreferences;

    public EffectNoiseReduction(Activity parentActivity, String parentSoundFileName)
    {
        super(parentActivity, parentSoundFileName);
    }

    /**
     * Grows the staging buffer and keeps its current contents, so carried-over samples survive;
     * bufferSize must not be smaller than the current length, or arraycopy throws.
     */
    private void increaseTempBufferSize(int bufferSize){
        float[] temp = new float[bufferSize];
        System.arraycopy(tempProcessBuffer, 0, temp, 0, tempProcessBuffer.length);
        tempProcessBuffer = temp;
    }

    /**
     * Puts every enabled reducer into processing mode with the current settings and clears the
     * carry-over counts; it needs PrepareNoiseProfile to have filled mNoiseReduction first.
     */
    private boolean initProcess(){
        bufferRest = new int[mChannels];
        curReadCount = new int[mChannels];
        for(int i = 0; i < mChannels; i++){
            if(mSoundFile.isChannelEnabled(i)) {
                mNoiseReduction[i].setParameters(mSensitivity, mNoiseGain, mAttackTime, mReleaseTime,
                        mFreqSmoothingHz, mbLeaveNoise, mSampleRate);
                mNoiseReduction[i].setProfile(false);
                mNoiseReduction[i].initProcess();
            }
            bufferRest[i] = 0;
            curReadCount[i] = 0;
        }
        // Starting capacity is four times the current read buffer length; doReadBlock grows it
        // when a reducer returns more.
        tempProcessBuffer = new float[mSoundFile.getCurBufferLen() * 4];
        return true;
    }

    /**
     * Reads the format from the sound file, creates a reducer per enabled channel and configures
     * each for profiling. All reducers are created before any is configured, so a native init
     * failure returns false before any profiling setup.
     */
    private boolean initVariables() {
        mChannels = mSoundFile.getChannels();
        mFrames = mSoundFile.getFileFrames();
        mSampleRate = mSoundFile.getSampleRate();

        mNoiseReduction = new NoiseReduction[mChannels];
        for (int i = 0; i < mChannels; i++)
        {
            if(mSoundFile.isChannelEnabled(i)) {
                mNoiseReduction[i] = new NoiseReduction();
                if (!mNoiseReduction[i].init())
                    return false;
            }
        }
        for (int i = 0; i < mChannels; i++)
        {
            if(mSoundFile.isChannelEnabled(i)) {
                mNoiseReduction[i].setParameters(mSensitivity, mNoiseGain, mAttackTime, mReleaseTime,
                        mFreqSmoothingHz, mbLeaveNoise, mSampleRate);
                mNoiseReduction[i].setProfile(true);
                mNoiseReduction[i].initProcess();
            }
        }
        return true;
    }

    /**
     * Receives blocks of the noise sample range, converts raw bytes to interleaved floats and
     * hands the whole block to each enabled reducer together with the channel index and channel
     * count. Returning false stops the read.
     */
    SoundFile.ReadFloatBlockListener prepareNoiseProcessListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] inputBuffer, float[] outputBuffer, int readedBytes,
                                       int start, int end, int bytesPerSample, int bytesPerFrame,
                                       int headerLength) {
            // A byte count of -1 ends the read with failure.
            if(readedBytes != -1) {
                if(!WavReader.byte2f_array(bytesPerSample, inputBuffer, readedBytes, outputBuffer, 0))
                    return false;
                // Frame index just past this block: with start 0 and 8192 bytes at 4 bytes per
                // frame it is 2048, and when that equals end this is the final block.
                int blockEnd = readedBytes/bytesPerFrame + start;
                boolean bLastBlock = false;
                if(blockEnd == end) bLastBlock = true;
                for(int i = 0; i < mChannels; i++){
                    if(mSoundFile.isChannelEnabled(i)) {
                        // The count passed is the total of interleaved samples, not frames.
                        mNoiseReduction[i].processProfile(outputBuffer, readedBytes / bytesPerSample,
                                i, mChannels);
                    }
                }
                if(bLastBlock){
                    for(int i = 0; i < mChannels; i++){
                        if(mSoundFile.isChannelEnabled(i)) {
                            // Statistics are finalised once, after the last block has been fed, so
                            // the profile covers the whole range.
                            mNoiseReduction[i].finishTrackStatistics();
                        }
                    }
                }
                if (!doProgressListener(start))
                    return false;
            }else
                return false;
            return true;
        }
    };

    private boolean prepareNoiseProfileProcess(int start, int end) throws IOException{
        // prepare for processing
        mSoundFile.setReadFloatBlockListener(prepareNoiseProcessListener);
        // Reads only the given frame range, taken from a copy of the file's block list.
        if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(start, end))) {
            return false;
        }
        return true;
    }

    /**
     * Stores the current settings under the same keys that Init reads; the values are narrowed to
     * float, so precision beyond float is lost between sessions.
     */
    public boolean AfterPromptUser() {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat("NoiseRemoval_Sensitivity", (float)mSensitivity);
        editor.putFloat("NoiseRemoval_NoiseGain", (float)mNoiseGain);
        editor.putFloat("NoiseRemoval_FreqSmoothingHz", (float)mFreqSmoothingHz);
        editor.putFloat("NoiseRemoval_AttackTime", (float)mAttackTime);
        editor.putFloat("NoiseRemoval_ReleaseTime", (float)mReleaseTime);
        editor.putBoolean("NoiseRemoval_LeaveNoise", mbLeaveNoise);
        editor.apply();

        return true;
    }

    @Override
    public boolean EndProcess(boolean bUseEffect) {
        // Releases the native handle of each channel that has one; disabled channels hold null.
        for(int i = 0; i < this.mChannels; i++){
            if(mNoiseReduction[i] != null) mNoiseReduction[i].close();
        }
        try {
            // Keeping the effect commits the undo step opened in InitProcess; discarding it rolls
            // back without a redo entry and deletes the output WAV, and the result of that
            // deletion becomes the return value.
            if(bUseEffect) {
                mSoundFile.applyUndo();
            } else{
                mSoundFile.undoWithoutRedo();
                return mCurWavWriter.deleteWaveFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_noise_removal_menu_name);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_noise_removal_name);
    }

    @Override
    public String GetEnglishName(){
        return mParentActivity.getResources().getString(R.string.effect_noise_removal_name_eng);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_noise_removal_process);
    }

    @Override
    public boolean Init() {
        // Defaults when nothing is saved: sensitivity 6, noise gain 12, frequency smoothing 150
        // Hz, attack 0.02, release 0.1, leave noise off.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        mSensitivity = (double)mPreferences.getFloat("NoiseRemoval_Sensitivity", 6.0f);
        mNoiseGain = (double)mPreferences.getFloat("NoiseRemoval_NoiseGain", 12.0f);
        mFreqSmoothingHz = (double)mPreferences.getFloat("NoiseRemoval_FreqSmoothingHz", 150.0f);
        mAttackTime = (double)mPreferences.getFloat("NoiseRemoval_AttackTime", 0.02f);
        mReleaseTime = (double)mPreferences.getFloat("NoiseRemoval_ReleaseTime", 0.1f);
        mbLeaveNoise = mPreferences.getBoolean("NoiseRemoval_LeaveNoise", false);
        return true;
    }

    @Override
    public boolean InitProcess() {
        // Without a writer the undo step is not opened and processing cannot start.
        mCurWavWriter = CreateWavWriter();
        if(mCurWavWriter != null){
            mSoundFile.beginUndo(GetEffectName(), true);
        } else{
            return false;
        }
        return true;
    }

    /**
     * Must succeed before Process or PreviewProcess, because those use the reducers created here;
     * frames from startFrame to endFrame serve as the noise sample.
     */
    public boolean PrepareNoiseProfile(int startFrame, int endFrame){
        boolean bResult = true;
        try {
            bResult = initVariables();
            if(!bResult)
                return false;

            bResult = prepareNoiseProfileProcess(startFrame, endFrame);
            if(!bResult)
                return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean PreviewProcess() {
        boolean bResult = true;
        try {
            // initialise effect
            bResult = initProcess();
            if(!bResult){
                return false;
            }

            // Preview counts only the selection (frames 1000 to 1999 give 1000) and writes it from
            // offset 0, with no unchanged prefix.
            mAllFrames = mEndFrame - mStartFrame + 1;
            mStartFrameOffset = 0;

            //filter
            bResult = processPass();
            if (!bResult) {
                return false;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean Process() {
        boolean bResult = true;
        try {
            bResult = initProcess();
            if(!bResult){
                return false;
            }

            // A full run counts the whole file, because the unchanged frames before and after the
            // selection are also written.
            mAllFrames = mFrames;

            // copy sound to new wav file
            bResult = saveUnchangedSound(0, mStartFrame - 1, 0, false, false);
            if (!bResult) {
                return false;
            }

            mStartFrameOffset = mStartFrame - 1;

            //filter
            bResult = processPass();
            if (!bResult) {
                return false;
            }

            // copy sound to new wav file
            bResult = saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, mEndFrame, false, false);
            if (!bResult) {
                return false;
            }

            // set output file to input
            mCurWavWriter.closeWaveFile();
            mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());
            drawSound(0, mSoundFile.getFileFrames() - 1, 0, true, true);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public SoundViewParams afterEffect(int mNewPlayStartFrame, double mPixelsPerFrame, int mPlayEndOffset,
            int mMaxPos, int mPlayEndFrame, boolean mNavigateToStart) {
        // Clamps the view values to the file; for example, a play end of 5000 in a 5000-frame file
        // becomes 4999.
        if(mMaxPos > mSoundFile.getMaxScreenFrame()) mMaxPos = mSoundFile.getMaxScreenFrame();
        // if hit end of file, set play end marker appropriately.
        if(mPlayEndFrame >= mSoundFile.getFileFrames())
            mPlayEndFrame = mSoundFile.getFileFrames() - 1;
        return new SoundViewParams(mNewPlayStartFrame, mPixelsPerFrame, mPlayEndOffset, mMaxPos,
                mPlayEndFrame, mNavigateToStart);
    }

    /**
     * Turns one block of the selection into output. A reducer may return a different number of
     * samples than it was given, and channels may differ from one another, so samples are staged
     * per channel and only frames that every channel has filled are written. The surplus is
     * carried over to the next block.
     */
    @Override
    protected boolean doReadBlock(byte[] inBuffer, float[] outBuffer, int readedBytes, int start,
                                  int allFrames, int bytesPerSample, int bytesPerFrame) {
        if(!WavReader.byte2f_array(bytesPerSample, inBuffer, readedBytes, outBuffer, 0))
            return false;
        int blockEnd = readedBytes/bytesPerFrame + start;
        boolean bLastBlock = false;
        if(blockEnd == allFrames) bLastBlock = true;

        float[] processBuffer = null;
        int curProcessCount = 0;
        // Starts at the buffer capacity so the first min below has a bound to compare against;
        // after the loop it holds the number of frames complete in all channels.
        int tempProcessBufferSize = tempProcessBuffer.length;
        for(int i = 0; i < mChannels; i++){
            // New samples of channel i go after its carried-over ones, starting at frame
            // bufferRest[i].
            int restOffset = bufferRest[i] * mChannels;
            if(mSoundFile.isChannelEnabled(i)) {
                processBuffer = mNoiseReduction[i].process(outBuffer,
                        readedBytes / bytesPerSample, i, mChannels);
                if (processBuffer == null)
                    return false;
                curProcessCount = processBuffer.length;
                int newSize = curProcessCount * mChannels + restOffset;
                if (newSize > tempProcessBuffer.length)
                    increaseTempBufferSize(newSize);
                for (int j = 0; j < curProcessCount; j++) {
                    tempProcessBuffer[mChannels * j + i + restOffset] = processBuffer[j];
                }
            } else{
                // Disabled channels pass their input through unchanged, one sample per frame.
                curProcessCount = readedBytes/bytesPerFrame;
                int newSize = curProcessCount * mChannels + restOffset;
                if (newSize > tempProcessBuffer.length)
                    increaseTempBufferSize(newSize);
                for(int j = i; j < curProcessCount * mChannels; j+=mChannels){
                    tempProcessBuffer[j + restOffset] = outBuffer[j];
                }
            }
            curReadCount[i] = curProcessCount;
            // Worked case with two channels: channel 0 carries 0 and gets 1024, channel 1 carries
            // 256 and gets 512, so 768 complete frames are written.
            tempProcessBufferSize = Math.min(bufferRest[i] + curProcessCount, tempProcessBufferSize);
        }

        // Byte size of the complete frames at the file's sample width.
        byte[] data = new byte[tempProcessBufferSize * mChannels * bytesPerSample];
        if(!saveProcessData(data, tempProcessBuffer, data.length,
                bytesPerSample, false, false))
            return false;

        int minRestCount = 0;
        for(int i = 0; i < mChannels; i++){
            // Continuing the example, channel 0 keeps 256 unwritten samples and channel 1 keeps
            // none.
            if(bufferRest[i] + curReadCount[i] > tempProcessBufferSize){
                bufferRest[i] = bufferRest[i] + curReadCount[i] - tempProcessBufferSize;
            } else{
                bufferRest[i] = 0;
            }
            // Despite its name this ends as the largest carry-over, so the shift below moves
            // enough frames for every channel.
            if(bufferRest[i] > minRestCount) minRestCount = bufferRest[i];
        }

        // move the unsaved samples to the start of the buffer
        if(minRestCount > 0) {
            // Moves the frames from index tempProcessBufferSize onward to the front of the buffer,
            // 256 frames in the example.
            for (int i = tempProcessBufferSize * mChannels, l = 0; (i < tempProcessBufferSize * mChannels + minRestCount * mChannels); i++, l++)
                tempProcessBuffer[l] = tempProcessBuffer[i];
        }

        // On the final block each enabled reducer is drained with processFinish and the remaining
        // complete frames are written; disabled channels add nothing here.
        if(bLastBlock){
            // Read out further data from DSP

            // Prepare buffer for all remaining samples; the min below starts again from the
            // buffer capacity
            tempProcessBufferSize = tempProcessBuffer.length;
            for(int i = 0; i < mChannels; i++){
                int restOffset = bufferRest[i] * mChannels;
                if(mSoundFile.isChannelEnabled(i)) {
                    processBuffer = mNoiseReduction[i].processFinish();
                    if (processBuffer == null)
                        return false;

                    curProcessCount = processBuffer.length;
                    int newSize = curProcessCount * mChannels + restOffset;
                    if (newSize > tempProcessBuffer.length)
                        increaseTempBufferSize(newSize);
                    for (int j = 0; j < curProcessCount; j++) {
                        tempProcessBuffer[mChannels * j + i + restOffset] = processBuffer[j];
                    }
                } else{
                    curProcessCount = 0;
                    int newSize = curProcessCount * mChannels + restOffset;
                    if (newSize > tempProcessBuffer.length)
                        increaseTempBufferSize(newSize);
                    for(int j = i; j < curProcessCount * mChannels; j+=mChannels){
                        tempProcessBuffer[j + restOffset] = outBuffer[j];
                    }
                }
                curReadCount[i] = curProcessCount;
                tempProcessBufferSize = Math.min(curProcessCount + bufferRest[i], tempProcessBufferSize);
            }

            // Process full out buffer
            data = new byte[tempProcessBufferSize * mChannels * bytesPerSample];
            if(!saveProcessData(data, tempProcessBuffer,
                    data.length, bytesPerSample, false, false))
                return false;
        }

        return true;
    }

    @Override
    public DialogFragment getDialog(){
        return NoiseReductionDialog.newInstance(this);
    }

    /**
     * mHasEnd is true when the selection reaches the last frame of the file.
     */
    protected boolean processPass() throws IOException {

        mHasEnd = mEndFrame == mFrames - 1;

        // prepare for processing
        mSoundFile.setReadFloatBlockListener(processListener);
        // Reads the selection's frame range from a copy of the block list, with processListener
        // set as the block handler.
        if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame))) {
            return false;
        }
        return true;
    }
}
