/*
 * Plays a list of audio files through one shared NativePlayer. It keeps the playlist, an optional
 * shuffled copy, the current index and the loop mode, and tells registered listeners about each
 * state change. Callers load a list with setPlayFile(list, position) and move through it with
 * playNext and playPrevious. These skip entries that fail to open, then wrap or stop depending on
 * the loop mode and the hardPlay flag. mFilePosition indexes whichever list getCurList returns.
 * While audio plays, a Handler posts a progress runnable every 500 ms.
 */
package com.ixvovio.player;

import android.os.Handler;
import android.util.Log;

import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Singleton reached through getInstance; the private constructor throws if an instance already
 * exists.
 */
public class AudioWrapper
{
	private static final String TAG = "AudioWrapper";
	/**
	 * Milliseconds between progress reports, passed to Handler.postDelayed.
	 */
	private static final int AUDIO_PROGRESS_UPDATE_TIME = 500;

	private static AudioWrapper mAudioWripper;

	/**
	 * Static and set by init; play throws while it is still null, so init must run before the
	 * first play.
	 */
	private static String mFileName;

	private static Random sRandom;

	private NativePlayer mNativePlayer;

	/**
	 * Index into getCurList(). During a wrap in playNext or playPrevious it briefly holds -1 or
	 * the list size.
	 */
	private int mFilePosition;

	private FileListEntry mCurFileEntry;

	private Loop mLoop = Loop.NONE;

	private List<FileListEntry> mPlayList = new ArrayList<>();

	/**
	 * Shuffled copy of mPlayList, rebuilt by setShuffle, setPlayFile and updatePlaylist; null
	 * until shuffle is first used.
	 */
	private List<FileListEntry> mShuffleList;

	private boolean mShuffle;

	/**
	 * Replaced on every init. A no-argument Handler binds to the calling thread's Looper, so init
	 * needs a thread with one.
	 */
	private Handler mProgressUpdateHandler;

	private ArrayList<AudioWrapperListener> mAudioWrapperListeners = new ArrayList<AudioWrapperListener>();

	/**
	 * Reschedules itself only while the player is playing and not paused, so a pause or stop ends
	 * the chain until play posts it again.
	 */
	private Runnable mUpdateProgress = new Runnable()
	{

		@Override
		public void run()
		{
			if (mProgressUpdateHandler != null && mNativePlayer.isPlaying() && !mNativePlayer.isPaused())
			{
				// The first tick after a seek sends no time report; the flag is cleared either
				// way, so the next tick reports again.
				if (!afterSeek)
				{
					for (AudioWrapperListener listener : mAudioWrapperListeners)
					{
						listener.onAudioPlayTimeChanged(getCurrentFile(), mNativePlayer.getCurrentTime());
					}
				}
				afterSeek = false;
				mProgressUpdateHandler.postDelayed(this, AUDIO_PROGRESS_UPDATE_TIME);
			}
		}

	};

	public static AudioWrapper getInstance()
	{
		synchronized (AudioWrapper.class)
		{
			if (mAudioWripper == null)
			{
				mAudioWripper = new AudioWrapper();
			}
			return mAudioWripper;
		}
	}

	private AudioWrapper()
	{
		if (mAudioWripper != null)
			throw new IllegalStateException("Already instantiated");
		mNativePlayer = NativePlayer.getInstance();
		// Completion is only forwarded to listeners; the wrapper does not advance to the next file
		// by itself.
		mNativePlayer.setOnCompletitionListener(new NativePlayer.OnPlaybackCompletedListener()
		{
			@Override
			public void onPlaybackCompleted(NativePlayer player)
			{
				for (AudioWrapperListener listener : mAudioWrapperListeners)
				{
					listener.onAudioPlayCompletion(player);
				}
			}
		});
	}

	/**
	 * One lazily created generator shared by all shuffling in this class.
	 */
	public static Random getRandom()
	{
		if (sRandom == null)
		{
			sRandom = new Random();
		}
		return sRandom;
	}

	/**
	 * Loads the entry at mFilePosition from getCurList and returns false for a directory or a
	 * failed init, so callers can try the next index. A null oldEntry fires onAudioFileOpen;
	 * otherwise onAudioFileChange fires.
	 */
	private boolean setPlayFile(FileListEntry oldEntry)
	{
		if (mNativePlayer != null)
		{
			mNativePlayer.stop();
		}

		mCurFileEntry = getCurList().get(mFilePosition);

		if (mCurFileEntry.getFile().isDirectory())
			return false;
		String name = mCurFileEntry.getFile().getAbsolutePath();
		Log.i(TAG, "setPlayFile name = " + name);
		if (!init(name))
		{
			return false;
		}
		else
		{
			if (oldEntry == null)
			{
				for (AudioWrapperListener listener : mAudioWrapperListeners)
				{
					listener.onAudioFileOpen(mCurFileEntry);
				}
			}
			else
			{
				for (AudioWrapperListener listener : mAudioWrapperListeners)
				{
					listener.onAudioFileChange(oldEntry, mCurFileEntry);
				}
			}
		}
		if (!isPlaying() || isPaused())
		{
			play();
		}
		return true;
	}

	// Shuffles the list and moves the entry at oldposition to pos
	private int shuffleFiles(int pos, int oldposition)
	{

		// With fewer than two entries nothing is shuffled and oldposition is returned, ignoring
		// pos.
		if (mShuffleList.size() < 2)
			return oldposition;

		// The entry is taken before shuffling because indices change; it is found again by
		// reference. Example: [A,B,C] with oldposition 1 and pos 0 shuffles to [C,A,B]; B is found
		// at 2 and swapped to give [B,A,C]; 0 is returned.
		FileListEntry oldObj = getCurList().get(oldposition);

		Collections.shuffle(mShuffleList, getRandom());

		for (int i = 0; i < mShuffleList.size(); i++)
		{
			if (mShuffleList.get(i) == oldObj)
			{
				if (pos != i)
				{
					FileListEntry toSwap = mShuffleList.get(pos);
					mShuffleList.set(pos, oldObj);
					mShuffleList.set(i, toSwap);
				}
				break;
			}
		}
		return pos;
	}

	public void addAudioWrapperListener(AudioWrapperListener listener)
	{
		mAudioWrapperListeners.add(listener);
	}

	/**
	 * Jumps 10 seconds without notifying listeners or setting afterSeek, unlike seek.
	 */
	public void forward()
	{
		mNativePlayer.seekTo(mNativePlayer.getCurrentTime() + 10000);
	}

	public int getCurFilePlayNumber()
	{
		return mFilePosition;
	}

	public String getCurFilePlayNumberString()
	{
		// One-based for display: position 0 gives "1".
		return String.valueOf(mFilePosition + 1);
	}

	public List<FileListEntry> getCurList()
	{
		return mShuffle ? mShuffleList : mPlayList;
	}

	public FileListEntry getCurrentFile()
	{
		return mCurFileEntry;
	}

	public long getCurrentTime()
	{
		return mNativePlayer.getCurrentTime();
	}

	public long getDuration()
	{
		return mNativePlayer.getDuration();
	}

	public String getFileName()
	{
		return mFileName;
	}

	/**
	 * mPlayList holds only non-directory entries, because every path that fills it filters them
	 * out.
	 */
	public int getFilePlayCount()
	{
		return mPlayList.size();
	}

	public Loop getLoop()
	{
		return mLoop;
	}

	public boolean init(String fileName)
	{
		if (null == fileName)
		{
			throw new IllegalArgumentException("Uri cannot be null");
		}
		if (mAudioWripper == null)
		{
			mAudioWripper = new AudioWrapper();
		}
		AudioWrapper.mFileName = fileName;
		// Cancels pending ticks on the old handler so only one progress chain runs after the
		// handler is replaced.
		if (mProgressUpdateHandler != null)
		{
			mProgressUpdateHandler.removeCallbacks(mUpdateProgress);
		}
		mProgressUpdateHandler = new Handler();
		// True when the native open returned a non-zero handle.
		return mNativePlayer.init(mFileName);
	}

	public boolean isPaused()
	{
		return mNativePlayer.isPaused();
	}

	public boolean isPlaying()
	{
		return mNativePlayer.isPlaying();
	}

	public boolean isShuffle()
	{
		return mShuffle;
	}

	public void pause()
	{
		if (mNativePlayer == null)
		{
			return;
		}
		// Listeners hear onAudioPause only when a pause was actually issued.
		if (mNativePlayer.isPlaying())
		{
			mNativePlayer.pause();
			for (AudioWrapperListener listener : mAudioWrapperListeners)
			{
				listener.onAudioPause(getCurrentFile());
			}
		}
	}

	public void play()
	{
		Log.i(TAG, "play wrapper");
		if (mFileName == null)
		{
			throw new IllegalStateException("Uri cannot be null. Call init() before calling this method");
		}
		if (mNativePlayer == null)
		{
			throw new IllegalStateException("Call init() before calling this method");
		}
		// A paused player passes this check and is resumed by start.
		if (mNativePlayer.isPlaying() && !mNativePlayer.isPaused())
		{
			return;
		}
		// Removing first keeps a single progress chain even when play is called repeatedly.
		mProgressUpdateHandler.removeCallbacks(mUpdateProgress);
		mProgressUpdateHandler.postDelayed(mUpdateProgress, AUDIO_PROGRESS_UPDATE_TIME);
		mNativePlayer.start();
		for (AudioWrapperListener listener : mAudioWrapperListeners)
		{
			listener.onAudioPlay(getCurrentFile());
		}
	}

	/**
	 * hardPlay marks a user request: it bypasses the SINGLE repeat and wraps even under Loop.NONE.
	 */
	public void playNext(boolean hardPlay)
	{
		FileListEntry oldObj = getCurrentFile();
		if (mLoop == Loop.SINGLE && !hardPlay)
		{
			setPlayFile(oldObj);
		}
		else
		{
			if (mPlayList.isEmpty())
				return;
			int oldposition = mFilePosition;
			mFilePosition++;
			// Skips entries that setPlayFile rejects. Example: size 3 at index 1 with entry 2
			// unplayable ends at 3 and leaves the loop.
			while (mFilePosition < mPlayList.size())
			{
				if (setPlayFile(oldObj))
					break;
				Log.i(TAG, "playNext try filepos = " + mFilePosition + " oldposition = " + oldposition);
				mFilePosition++;
			}
			if (mFilePosition >= mPlayList.size())
			{
				// oldposition below zero means this pass already started from a wrap and found
				// nothing playable, so it stops instead of recursing again.
				if ((mLoop == Loop.NONE && !hardPlay) || oldposition < 0)
				{
					Log.e(TAG, "playNext after last");
					// The position stays on the last entry, a valid index for shuffleFiles.
					mFilePosition = mPlayList.size() - 1;
					stop();
				}
				else
				{
					// Moves a random entry to index 0 of a fresh shuffle and sets the position to
					// -1, so the recursive call's increment lands on 0.
					if (mShuffle)
					{
						mFilePosition = getRandom().nextInt(mPlayList.size());
						mFilePosition = shuffleFiles(0, mFilePosition);
						mFilePosition--;
					}
					else
					{
						mFilePosition = -1;
					}
					playNext(hardPlay);
				}
			}
		}
	}

	/**
	 * oldObj is set only while a file is loaded, so after a stop listeners get onAudioFileOpen
	 * rather than a change.
	 */
	public void playPrevious(boolean hardPlay)
	{
		FileListEntry oldObj = null;
		if (isPaused() || isPlaying())
		{
			oldObj = getCurrentFile();
		}
		if (mLoop == Loop.SINGLE && !hardPlay)
		{
			setPlayFile(oldObj);
		}
		else
		{
			if (mPlayList.isEmpty())
				return;
			int oldposition = mFilePosition;
			mFilePosition--;
			while (mFilePosition >= 0)
			{
				if (setPlayFile(oldObj))
					break;
				Log.i(TAG, "playNext try filepos = " + mFilePosition + " oldposition = " + oldposition);
				mFilePosition--;

			}
			if (mFilePosition < 0)
			{
				// oldposition at or past the size marks a failed wrap pass and ends the recursion.
				if ((mLoop == Loop.NONE && !hardPlay) || oldposition >= mPlayList.size())
				{
					Log.e(TAG, "playPrevious before first");
					stop();
				}
				else
				{
					// Mirror of playNext: the random entry goes to the last slot and the position
					// to size, so the decrement lands on size - 1.
					if (mShuffle)
					{
						mFilePosition = getRandom().nextInt(mPlayList.size());
						mFilePosition = shuffleFiles(mPlayList.size() - 1, mFilePosition);
						mFilePosition++;
					}
					else
					{
						mFilePosition = mPlayList.size();
					}
					playPrevious(hardPlay);
				}
			}
		}
	}

	/**
	 * Afterwards pause and stop return early and play throws IllegalStateException.
	 */
	void release()
	{
		if (mNativePlayer != null)
		{
			mNativePlayer.stop();
			mNativePlayer.release();
			mNativePlayer = null;
			mProgressUpdateHandler = null;
		}
	}

	public void removeAudioWrapperListener(AudioWrapperListener listener)
	{
		mAudioWrapperListeners.remove(listener);
	}

	public void rewind()
	{
		mNativePlayer.seekTo(mNativePlayer.getCurrentTime() - 10000);
	}

	/**
	 * Set by seek, read and cleared by the progress runnable.
	 */
	boolean afterSeek = false;

	public void seek(long msec)
	{
		Log.i(TAG, "seek msec = " + msec);
		// Listeners receive the requested msec before NativePlayer clamps negative values to 0.
		for (AudioWrapperListener listener : mAudioWrapperListeners)
		{
			listener.onAudioSeeked(getCurrentFile(), msec);
		}
		mNativePlayer.seekTo(msec);
		afterSeek = true;
	}

	public void setLoop(Loop loop)
	{
		// Listeners are told only on an actual change.
		if (mLoop != loop)
		{
			mLoop = loop;
			for (AudioWrapperListener listener : mAudioWrapperListeners)
			{
				listener.onAudioLoopChange(mLoop);
			}
		}
	}

	/**
	 * position indexes the raw list, directories included, and is translated into newpList.
	 * Example: [dir, a, b] with position 2 gives newpList [a, b] and pos 1.
	 */
	public boolean setPlayFile(List<FileListEntry> list, int position)
	{
		Log.i(TAG, "setPlayFile pos= " + position);
		if (list.size() != 0 && position >= 0 && position < list.size())
		{
			List<FileListEntry> newpList = new ArrayList<>();

			int ii = 0;
			int pos = 0;
			for (FileListEntry file : list)
			{
				if (!file.getFile().isDirectory())
				{
					newpList.add(file);
					if (ii == position)
					{
						pos = newpList.size() - 1;
					}
				}
				ii++;
			}
			FileListEntry oldObj = null;
			if (isPaused() || isPlaying())
			{
				oldObj = getCurrentFile();
			}
			// Comparison uses List.equals element by element; a different list replaces the
			// playlist and stops the player.
			if (!mPlayList.equals(newpList))
			{
				if (mNativePlayer != null)
				{
					mNativePlayer.stop();
				}
				mPlayList.clear();
				mPlayList.addAll(newpList);
				if (!mShuffle)
				{
					String name = newpList.get(pos).getPath();
					int index = 0;
					for (FileListEntry file : mPlayList)
					{
						if (file.getPath().equals(name))
						{
							mFilePosition = index;
							break;
						}
						index++;
					}
				}
				else
				{
					// Fresh shuffle with the chosen entry moved to index 0.
					mShuffleList = new ArrayList<>(mPlayList);
					mFilePosition = shuffleFiles(0, pos);
				}
			}
			else
			{
				int index = 0;

				if (mShuffle)
				{
					// Found by path in the existing shuffle, which is then reshuffled with that
					// entry first.
					String name = newpList.get(pos).getPath();
					for (FileListEntry file : mShuffleList)
					{
						if (file.getPath().equals(name))
						{
							mFilePosition = index;
							break;
						}
						index++;
					}
					mFilePosition = shuffleFiles(0, mFilePosition);
				}
				else
				{
					mFilePosition = pos;
				}
				// Reference check: choosing the loaded entry toggles play and pause instead of
				// reloading it.
				if (oldObj == newpList.get(pos))
				{
					if (isPaused())
					{
						play();
					}
					else
					{
						pause();
					}
					return true;
				}
			}
			return setPlayFile(oldObj);

		}
		else
		{
			return false;
		}
	}

	public void setShuffle(boolean shuffle)
	{
		if (mShuffle != shuffle)
		{

			// mShuffle is assigned only after this branch, so shuffleFiles still reads
			// mFilePosition through mPlayList as a plain-list index.
			if (!shuffle)
			{
				int index = 0;
				for (FileListEntry file : mPlayList)
				{
					// Turning shuffle off finds the current entry by reference in the plain list.
					if (file == mCurFileEntry)
					{
						mFilePosition = index;
						break;
					}
					index++;
				}
			}
			else
			{
				mShuffleList = new ArrayList<>(mPlayList);
				mFilePosition = shuffleFiles(0, mFilePosition);
			}
			mShuffle = shuffle;
			for (AudioWrapperListener listener : mAudioWrapperListeners)
			{
				listener.onAudioShuffleChange(mShuffle);
			}
		}
	}

	public void stop()
	{
		Log.i(TAG, "stop play");
		if (mNativePlayer == null)
		{
			return;
		}
		mNativePlayer.stop();
		for (AudioWrapperListener listener : mAudioWrapperListeners)
		{
			listener.onAudioStop(getCurrentFile());
		}
	}

	/**
	 * Replaces the playlist with the new non-directory entries while trying to keep the current
	 * file selected.
	 */
	public void updatePlaylist(List<FileListEntry> list)
	{
		List<FileListEntry> newTest = new ArrayList<>();

		for (FileListEntry file : list)
		{
			if (!file.getFile().isDirectory())
			{
				newTest.add(file);
			}
		}

		if (!mPlayList.equals(newTest))
		{

			// While a file is loaded, it is found by path in the new list; if it is absent,
			// playback stops and the old list stays.
			if (isPaused() || isPlaying())
			{
				FileListEntry oldObj = getCurList().get(mFilePosition);
				List<FileListEntry> shuffle = new ArrayList<>(newTest);
				Collections.shuffle(shuffle, getRandom());
				List<FileListEntry> test = mShuffle ? shuffle : newTest;
				int pos = -1;
				String name = oldObj.getPath();
				int index = 0;
				for (FileListEntry file : test)
				{
					if (file.getPath().equals(name))
					{
						pos = index;
						break;
					}
					index++;
				}

				if (pos == -1)
				{
					Log.i(TAG, "update list stop");
					stop();
					return;
				}
				else
				{
					mPlayList.clear();
					mPlayList.addAll(newTest);
					if (mShuffle)
					{
						// In shuffle mode the current entry is swapped to the front of the new
						// shuffle and the position becomes 0.
						if (pos != 0)
						{
							FileListEntry tmp = shuffle.get(0);
							shuffle.set(0, shuffle.get(pos));
							shuffle.set(pos, tmp);
						}
						pos = 0;
					}
					mFilePosition = pos;
					mShuffleList = shuffle;

				}
			}
			else
			{
				mPlayList.clear();
				mPlayList.addAll(newTest);
				// Clamps the index when idle; an empty list leaves it at -1.
				if (mFilePosition >= mPlayList.size())
				{
					mFilePosition = mPlayList.size() - 1;
				}
				if (mShuffle)
				{
					mShuffleList = new ArrayList<FileListEntry>(mPlayList);
					Collections.shuffle(mShuffleList, getRandom());
				}

			}
			// Fires only when the filtered list differed from the current one.
			for (AudioWrapperListener listener : mAudioWrapperListeners)
			{
				listener.onPositionChange();
			}
		}

	}

	/**
	 * Callbacks run synchronously in registration order; progress reports arrive on the Handler's
	 * thread.
	 */
	public interface AudioWrapperListener
	{
		public void onAudioFileChange(FileListEntry oldEntry, FileListEntry newEntry);

		public void onAudioFileOpen(FileListEntry nextFile);

		public void onAudioLoopChange(Loop mLoop);

		public void onAudioPause(FileListEntry currentFile);

		public void onAudioPlay(FileListEntry currentFile);

		public void onAudioPlayCompletion(NativePlayer player);

		public void onAudioPlayTimeChanged(FileListEntry file, long msec);

		public void onAudioSeeked(FileListEntry currentFile, long msec);

		public void onAudioShuffleChange(boolean mShuffle);

		public void onAudioStop(FileListEntry currentFile);

		public void onPositionChange();
	}

	/**
	 * Each mode carries an int. getLoop maps an int back to a mode and returns NONE for an unknown
	 * value such as 5.
	 */
	public enum Loop
	{
		NONE(0), SINGLE(1), MULTIPLE(2);

		int value;

		Loop(int i)
		{
			value = i;
		}

		public static Loop getLoop(int value)
		{
			Loop[] array = Loop.values();

			for (int ii = 0; ii < array.length; ii++)
			{
				if (array[ii].Compare(value))
					return array[ii];
			}
			return Loop.NONE;
		}

		public boolean Compare(int i)
		{
			return value == i;
		}

		public int getValue()
		{
			return value;
		}
	}
}
