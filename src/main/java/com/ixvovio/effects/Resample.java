/*
 * Wraps a native resampler reached through JNI. init creates a native instance and keeps its int
 * handle, and process and close forward that handle, so init must succeed before the other calls.
 * The static block loads the library when the class is first initialized.
 */
package com.ixvovio.effects;

public class Resample {
	
	private int handle = 0;

	private native int init(int attr, double delvalue, double algobw);
	private native int process(int handle, double factor, float[] inBuffer, int inBufferPos, boolean endFlag, float[] outBuffer, int outBufferPos, int inSamplesNeededCount, int inSamplesNeededMax);
	private native int close(int handle);

	public void close() {
		close(handle);
	}
	
	public boolean init(boolean attr, double delvalue, double algobw) {
		handle = init(attr ? 1 : 0, delvalue, algobw);
		// A zero handle is reported as failure.
		return handle != 0;
	}
	
	public int process(double factor, float[] inBuffer, int inBufferPos, boolean endFlag, float[] outBuffer, int outBufferPos, int inSamplesNeededCount, int inSamplesNeededMax) {
		return process(handle, factor, inBuffer, inBufferPos, endFlag, outBuffer, outBufferPos, inSamplesNeededCount, inSamplesNeededMax);
	}

	static {
		System.loadLibrary("resample");
	}
}
