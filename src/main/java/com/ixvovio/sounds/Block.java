/*
 * Mutable span of audio frames with a start frame, a length, visibility and mark flags, and a
 * separate current frame and index that callers set.
 */
package com.ixvovio.sounds;

public class Block {

	private int frame;
	private int length;
	private boolean visible;
	private boolean marked;
	private int currentFrame;
    private int currentIndex;

	public Block(int frame, int length) {
		super();
		this.frame = frame;
		this.length = length;
		visible = true;
	}

	public Block(int frame, int length, boolean visible, boolean del) {
		super();
		this.frame = frame;
		this.length = length;
		this.visible = visible;
	}

    public int getCurrentFrame() {
        return currentFrame;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Inclusive last frame, counted from currentFrame rather than frame: currentFrame 100 and
     * length 50 give 149.
     */
    public int getEndFrame()
    {
        return currentFrame + length - 1;
    }

	public int getFrame() {
		return frame;
	}

	public int getLength() {
		return length;
	}

	public boolean isMarked() {
		return marked;
	}

	public boolean isVisible() {
		return visible;
	}

    public void setCurrentFrame(int currentFrame) {
        this.currentFrame = currentFrame;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return String.format("frame = %d, length = %d, visible = %b, marked = %b", frame, length, visible, marked);
	}

    /**
     * Moves the start by delta and shrinks the length by the same amount, so the end stays fixed:
     * frame 10, length 20, delta 5 give frame 15, length 15.
     */
    public void trimDelta(int delta) {
        this.frame += delta;
        this.length -= delta;
    }
}
