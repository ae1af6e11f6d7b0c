package com.ixvovio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * {@link LinearLayout} with a row of labels over a {@link SeekBar} that has one position per
 * label; the progress is the index of the chosen label.
 */
public class SeekbarWithIntervals extends LinearLayout {

    private LinearLayout mLabels;
    private SeekBar mSeekbar;

    public SeekbarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        mLabels = new LinearLayout(context);
        mLabels.setOrientation(HORIZONTAL);
        addView(mLabels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSeekbar = new SeekBar(context);
        addView(mSeekbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIntervals(List<String> intervals) {
        mLabels.removeAllViews();
        for (String interval : intervals) {
            TextView tv = new TextView(getContext());
            tv.setText(interval);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            mLabels.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        mSeekbar.setMax(intervals.size() - 1);
        alignSeekbar(getWidth());
    }

    public int getProgress() {
        return mSeekbar.getProgress();
    }

    public void setProgress(int progress) {
        mSeekbar.setProgress(progress);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                alignSeekbar(w);
            }
        });
    }

    /**
     * The track runs from the centre of the first label to the centre of the last one, so each
     * position of the thumb sits under its label.
     */
    private void alignSeekbar(int width) {
        int count = mLabels.getChildCount();
        if (count == 0 || width == 0)
            return;

        int pad = width / (2 * count);
        mSeekbar.setPadding(pad, mSeekbar.getPaddingTop(), pad, mSeekbar.getPaddingBottom());
    }
}
