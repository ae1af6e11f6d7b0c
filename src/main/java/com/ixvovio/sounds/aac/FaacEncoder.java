/*
 * Encodes a SoundFile's audio, either all of it or a frame range, into an AAC file through native
 * faac calls that share one handle. Initialize creates the handle, Encode streams each decoded
 * block through the native encoder and then flushes whatever the encoder still holds, and Close
 * releases the handle. The expected order is Initialize, an optional setProgressListener, Encode,
 * then Close.
 */
package com.ixvovio.sounds.aac;

import com.ixvovio.sounds.SoundFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//Encodes the blocks of a SoundFile to AAC using the native faac library

public class FaacEncoder {

    final String LOG_TAG = "faac-enc";
    private File mOutFile;
    private int mStartFrame;
    private SoundFile mSoundFile;
    BufferedOutputStream mOutStream;
    private int mEndFrame;
    private byte[] mByteBuffer;
    private static final int OUTPUT_STREAM_BUFFER = 16384;
    private boolean mSaveSelectionOnly;
    /**
     * Native encoder handle returned by init; 0 means initialization failed, and every native call
     * takes it.
     */
    private int handle;
    SoundFile.SoundFileProgressListener mProgressListener;

    static {
        System.loadLibrary("faac");
    }


    public FaacEncoder(SoundFile in_soundFile, File destFile,int startFrame,int endFrame,boolean saveSelectionOnly) {
        mSoundFile = in_soundFile;
        mOutFile = destFile;
        mStartFrame = startFrame;
        mEndFrame = endFrame;
        mSaveSelectionOnly = saveSelectionOnly;
    }

    private void addEmptyID3tag() throws IOException {
        byte[] id3b4 = {'I', 'D', '3',0x03,0x00,0x00,0x00,0x00,0x00,0x0F,'T','P','E','1',0x00,0x00,0x00,
                0x05,0x00,0x00,0x01,(byte) 0xFF,(byte) 0xFE,'t',0x00};

        mOutStream.write(id3b4, 0, id3b4.length);
    }


    private native int maxBytesOutput(int handle);

    private int maxBytesOutput() {
        return maxBytesOutput(handle);
    }
    
    //Native functions
    private native int encode(int handle,byte[] in,int size, byte[] out);
    
    private native int flush(int handle,byte[] out, int size);
    
    private int flush(byte[] out, int size) {
         return flush(handle,out,size);
    }
    
    private native int getBufferSize(int handle,int out);
    
    private int getBufferSize(int out) {
         return getBufferSize(handle,out);
    }

    private native void close(int handle);
    
    private native int init(int channels, int sampleRate, int channelsType, boolean mpeg2, int bit_rate);
    
    public void Close() {
    	  close(handle);

    }

    public boolean Encode() throws IOException {

        // Called for each block read. The sample count passed to encode is bufferLen divided by
        // channels, so 2048 interleaved stereo values give 1024. Returning false on a write
        // failure or when the progress listener declines hands that result back to the reader.
        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
			@Override
			public boolean reportReadBlock(byte[] shortBuffer,
					float[] buffer, int bufferLen,
					int progressCounter, int numFrames, int channels,int curFrame,int framesToRead) {
				if (bufferLen == -1) return false;
				int out_bytes = encode(shortBuffer, bufferLen/channels, mByteBuffer);
                try {
                    mOutStream.write(mByteBuffer, 0, out_bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;

                }
                if (mProgressListener != null)
				    return mProgressListener.reportProgress(progressCounter * 1.0 / numFrames);
				return true;
			}
		});
        // Sized by the native encoder from the current block length; it must exist before reading
        // starts because the listener writes into it.
        mByteBuffer = new byte[getBufferSize(mSoundFile.getCurBufferLen())];


        FileOutputStream fOutStream = new FileOutputStream(mOutFile);
        mOutStream = new BufferedOutputStream(fOutStream,
                OUTPUT_STREAM_BUFFER);


        boolean readResult = false;
        // The selection case encodes a copy of the blocks covering mStartFrame to mEndFrame, not
        // the whole block list.
        if( !mSaveSelectionOnly) {
            readResult = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        }else
        {
            readResult = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame,mEndFrame));
        }

        if (!readResult) {
            mOutStream.close();
            return false;
        }

        //write out the data still buffered in the encoder
        int max_out = maxBytesOutput() * 2;
        // Twice the native maximum output size; the loop keeps flushing until the encoder returns
        // 0 or fewer bytes.
        byte[] out_bstream = new byte[max_out];
        while(true){
            int out_bytes = flush(out_bstream, max_out);
            if (out_bytes > 0) {
                try {
                    mOutStream.write(out_bstream, 0, out_bytes);
                } catch (IOException e) {
                    fOutStream.close();
                    return false;
                }
            }else break;
        }
        mOutStream.close();
        fOutStream.close();
        return true;
    }

    /**
     * A zero handle is reported as false, so callers should not call Encode in that case.
     */
    public boolean Initialize(int channels, int sampleRate, int channelsType, boolean mpeg2, int bit_rate) {
        handle = init(channels, sampleRate, channelsType, mpeg2, bit_rate);
        return handle != 0;



    }
    
    /**
     * Public form of encode that supplies the handle stored by Initialize.
     */
    public int encode(byte[] in,int size, byte[] out) {
       return encode(handle,in,size,out);
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener listener) {
        mProgressListener = listener;
    }
}
