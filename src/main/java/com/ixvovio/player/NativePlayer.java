package com.ixvovio.player;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * Singleton Java front for the native decoder. Every call passes the handle of the file last
 * opened by init().
 */
public class NativePlayer
{

	/**
	 * Any library that cannot be found throws UnsatisfiedLinkError when this class is first used.
	 * "player" is loaded last, after the codec libraries.
	 */
	static
	{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("FLAC");
		System.loadLibrary("sndfile");
		System.loadLibrary("mpg123");
		System.loadLibrary("wavpack");
		System.loadLibrary("opus");
		System.loadLibrary("opuscodec");
		System.loadLibrary("player");
	}

	private static final String TAG = "NativePlayer";

	/**
	 * Interface definition of a callback to be invoked when playback of a media
	 * source has completed.
	 */
	public interface OnPlaybackCompletedListener
	{
		/**
		 * Called when the end of a media source has been reached during
		 * playback.
		 * 
		 * @param mp
		 *            the NativePlayer that reached the end of the file
		 */
		void onPlaybackCompleted(NativePlayer mp);
	}

	private static NativePlayer instance;

	public static NativePlayer getInstance()
	{
		synchronized (NativePlayer.class)
		{
			if (instance == null)
			{
				instance = new NativePlayer();
			}
			return instance;
		}
	}

	// Constants used by events raised in native code and handled by the
	// EventHandler
	private static final int AUDIO_NOP = 0;
	/**
	 * These values must match the codes native code passes to callBack().
	 */
	private static final int AUDIO_PREPARED = 1;
	private static final int AUDIO_PLAYBACK_COMPLETE = 2;

	public static native int CheckFile(String path);

	String mFileName;
	// Handle of the file opened by the native code
	private long mFile = 0;
	private final EventHandler mEventHandler;
	/**
	 * Static, so only one completion listener exists; each set replaces the previous one.
	 */
	private static OnPlaybackCompletedListener mListener;

	/**
	 * Throws if an instance already exists; use getInstance().
	 */
	public NativePlayer()
	{
		if (instance != null)
			throw new IllegalStateException("Already instantiated");

		// The no-argument Handler binds to the constructing thread's Looper. The first
		// getInstance() call must come from a Looper thread, and native events are delivered
		// there.
		mEventHandler = new EventHandler(this);
	}

	private class EventHandler extends Handler
	{
		private final NativePlayer mAudioDecoder;

		public EventHandler(NativePlayer decoder)
		{
			mAudioDecoder = decoder;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case AUDIO_NOP:
				Log.i(TAG, "Interface test message");
				return;
			case AUDIO_PREPARED:
				Log.i(TAG, "SaskenDecoder prepared");
				return;
			case AUDIO_PLAYBACK_COMPLETE:
				Log.i(TAG, "Playback complete");
				if (mListener != null)
				{
					mListener.onPlaybackCompleted(mAudioDecoder);
				}
				return;
			default:
				Log.e(TAG, "Unknown message type " + msg.what);
				return;
			}
		}
	}

	/**
	 * Decodes audio data in the buffer
	 * 
	 * @param buffer
	 *            Buffer into which the decoded data is written
	 * @return Number of bytes decoded
	 * @throws IOException
	 *             Throws an IOException when an IO error occurs.
	 */
	public int Decode(byte[] buffer) throws IOException
	{
		return ReadSamples(mFile, buffer);
	}

	/**
	 * Returns the native handle of the opened file.
	 */
	public long GetId()
	{
		return mFile;
	}

	/**
	 * Returns the number of channels contained in the current audio stream
	 */
	public int GetNumberOfChannels()
	{
		return GetNumChannels(mFile);
	}

	/**
	 * Returns the sample rate of the current audio stream
	 */
	public int GetSampleRateInHz()
	{
		return GetRate(mFile);
	}

	/**
	 * Closes the opened audio file
	 * 
	 * @throws IOException
	 */
	public void Release() throws IOException
	{
		CloseFile(mFile);
	}

	/**
	 * Sets buffer size to use during decoding
	 * 
	 * @param size
	 *            The new buffer size
	 * @return True if the buffer size was set successfully
	 */
	public boolean SetBufferSize(int size)
	{
		return SetBufferSize(mFile, size);
	}

	// Called from native code to post an event to the EventHandler
	public void callBack(int what)
	{
		Log.i("SaskenDecoder", "Callback reached");

		if (mEventHandler != null)
		{
			Message msg = mEventHandler.obtainMessage(what);
			mEventHandler.sendMessage(msg);
		}
	}

	private native void CloseFile(long ptr);

	private native long GetCurrentPosition(long file);

	private native long GetCurrentTime(long file);

	private native long GetDuration(long file);

	private native long GetLength(long id);

	/**
	 * Returns the number of channels contained in the current audio stream
	 */
	private native int GetNumChannels(long id);

	/**
	 * Returns the rate of the current audio stream
	 */
	private native int GetRate(long id);

	private native long OpenFile(String filename);

	/**
	 * Reads audio samples from the audio stream
	 * 
	 * @param id
	 *            Identifies the instance of the object
	 * @param buffer
	 *            Buffer into which the decoded data is written
	 * @return Number of bytes written into the buffer
	 */
	private native int ReadSamples(long id, byte[] buffer);

	/**
	 * Sets the position of the next sample to be played back.
	 * 
	 * @param seektime
	 *            A playback time which indicates the position of the next
	 *            sample to be played back, in milliseconds
	 */
	private native void SeekTo(long id, long seektime);

	/**
	 * Sets buffer size to use during decoding
	 * 
	 * @param id
	 *            Identifies the instance of the object
	 * @param size
	 *            The new buffer size
	 * @return True if the buffer size was set successfully
	 */
	private native boolean SetBufferSize(long id, int size);

	private native void Start(long file);

	private native void Stop(long file);

	public long getCurrentPosition()
	{
		return GetCurrentPosition(mFile);
	}

	public long getCurrentTime()
	{
		return GetCurrentTime(mFile);
	}

	public long getDuration()
	{
		return GetDuration(mFile);
	}

	public String getFileName()
	{
		return mFileName;
	}

	public long getLength()
	{
		return GetLength(mFile);
	}

	public boolean init(String fileName)
	{
		mFileName = fileName;
		// A result of 0 means the open failed. mFile is overwritten either way.
		mFile = OpenFile(mFileName);
		return mFile != 0;
	}

	private native boolean isPaused(long file);

	public boolean isPaused()
	{
		return isPaused(mFile);
	}

	private native boolean isPlaying(long id);

	public boolean isPlaying()
	{
		return isPlaying(mFile);
	}

	private native void Pause(long file);

	public void pause()
	{
		Pause(mFile);
	}

	/**
	 * Does nothing; the native file is closed only by Release().
	 */
	public void release()
	{
	}

	/**
	 * Negative times clamp to 0. Example: rewind at 4000 ms asks for -6000 and seeks to 0.
	 */
	public void seekTo(long timeMs)
	{
		if (timeMs < 0)
		{
			timeMs = 0;
		}
		Log.i("NativePlayer", "player seekTo msec =" + timeMs);
		SeekTo(mFile, timeMs);
	}

	public void setOnCompletitionListener(OnPlaybackCompletedListener listener)
	{
		mListener = listener;
	}

	public void start()
	{
		Log.i("NativePlayer", "Starting...");
		Start(mFile);
	}

	public void stop()
	{
		Stop(mFile);
	}
}
