/*
 * Callback through which a finished merge reports its result and flags.
 */
package com.ixvovio.merge;

public interface MergeTaskEndedListener {
	
	public void reportMergeEnded(Merge merge, boolean reset_audio_track, boolean ok);
	

}
