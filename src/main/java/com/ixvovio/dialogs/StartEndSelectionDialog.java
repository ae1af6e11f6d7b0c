/*
 * Edits the selection's start, end and duration and the playback position, all in milliseconds,
 * and hands them to the hosting EditActivity on OK. Each time field reports focus changes here.
 * Gaining focus records the field as lastFocused. Losing focus runs the matching setter, which
 * clamps the value to 0..mMaxTime and rewrites dependent fields, with the hold-duration lock
 * moving start and end together. On OK, checkTimes reruns the setter for the last focused field,
 * and state is kept in the m-fields, round-tripped through the arguments and the saved state under
 * matching keys.
 */
package com.ixvovio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextTime;

public class StartEndSelectionDialog extends DialogFragment
        implements DialogInterface.OnClickListener,
        EditTextTime.TextTimeFocusChangeListener {
    private final String TAG = "SelectionDial";

    private Activity        mActivity;
    /**
     * While true, focus-loss events are ignored, both during transferDataToWindow and while a
     * setter is rewriting fields.
     */
    private boolean         mBlockChanges;
    private EditTextTime  etStartTime;
    private EditTextTime  etEndTime;
    private EditTextTime  etDuration;
    private EditTextTime  etPlayTime;
    private ImageView ivHoldDuration;
    private long    mStartTime;
    private long    mEndTime;
    private long    mMaxTime;
    private long    mPlayTime;
    /**
     * When true, editing start or end shifts the other by the same amount so the span stays fixed;
     * toggled by the lock icon and stored in preferences only on OK.
     */
    private boolean mHoldDuration;


    /**
     * The lock state is read from the default shared preferences key "Selection_HoldDuration",
     * which savePreferences writes, so a confirmed lock carries over to the next dialog.
     */
    public static StartEndSelectionDialog newInstance(Activity activity,
                                                      long mStartTime,
                                                      long mEndTime,
                                                      long mMaxTime,
                                                      long mPlayTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        boolean HoldDuration = settings.getBoolean("Selection_HoldDuration", false);

        StartEndSelectionDialog fragment = new StartEndSelectionDialog();
        Bundle args = new Bundle();
        args.putBoolean("mHoldDuration", HoldDuration);
        args.putLong("mStartTime", mStartTime);
        args.putLong("mEndTime", mEndTime);
        args.putLong("mMaxTime", mMaxTime);
        args.putLong("mPlayTime", mPlayTime);
        fragment.setArguments(args);
        return fragment;
    }

    private void savePreferences(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("Selection_HoldDuration", mHoldDuration);

        editor.apply();
    }

    private void setDataFromBundle(Bundle savedInstanceState) {
        mStartTime = savedInstanceState.getLong("mStartTime");
        mEndTime = savedInstanceState.getLong("mEndTime");
        mMaxTime = savedInstanceState.getLong("mMaxTime");
        mPlayTime = savedInstanceState.getLong("mPlayTime");
        mHoldDuration = savedInstanceState.getBoolean("mHoldDuration");
    }

    /**
     * Duration is derived as end minus start rather than stored; the flag keeps these writes from
     * triggering the setters.
     */
    private void transferDataToWindow(){
        mBlockChanges = true;
        etStartTime.setTimeMilliseconds(mStartTime);
        etEndTime.setTimeMilliseconds(mEndTime);
        etDuration.setTimeMilliseconds(mEndTime-mStartTime);
        etPlayTime.setTimeMilliseconds(mPlayTime);
        ivHoldDuration.setImageDrawable(getIconFontDrawable(mHoldDuration ? FontAwesome.Icon.faw_lock : FontAwesome.Icon.faw_unlock_alt));
        mBlockChanges = false;
    }

    /**
     * Copies raw field contents without clamping; mMaxTime and mHoldDuration have no editable
     * field and stay as they are.
     */
    private void transferWindowToData(){
        mStartTime = etStartTime.getTimeMilliseconds();
        mEndTime = etEndTime.getTimeMilliseconds();
        mPlayTime = etPlayTime.getTimeMilliseconds();
    }



    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case  DialogInterface.BUTTON_POSITIVE: {
                // False means a value was clamped or a linked field was moved; the user is told,
                // but the adjusted values are still applied below.
                if (!checkTimes()) {
                    Toast.makeText(mActivity, R.string.some_values_changed, Toast.LENGTH_SHORT).show();
                }
                savePreferences();
                EditActivity activity = (EditActivity)getActivity();
                activity.setStartFileTime(mStartTime);
                activity.setEndFileTime(mEndTime);
                activity.setPlayFileTime(mPlayTime);
                activity.setShowSelection(true);
                activity.invalidateOptionsMenu();
                break;
            }
        }
    }

    /**
     * The time field that most recently gained focus, which tells checkTimes which edit may still
     * be unprocessed.
     */
    private View lastFocused;
    private Handler mHandler;

    private Drawable getIconFontDrawable(IIcon icon) {
        return new IconicsDrawable(getContext()).icon(icon).color(Color.LTGRAY).sizeDp(ICON_SIZE);
    }

    public static final int ICON_SIZE = 24;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }

        mActivity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.selection_dialog, null);
        builder.setView(v)
                .setTitle(R.string.selection_name)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        etStartTime = (EditTextTime) v.findViewById(R.id.etSelectionStart);
        etStartTime.setFocusChangedListener(this);
        etEndTime = (EditTextTime) v.findViewById(R.id.etSelectionEnd);
        etEndTime.setFocusChangedListener(this);
        etDuration = (EditTextTime) v.findViewById(R.id.etSelectionDuration);
        etDuration.setFocusChangedListener(this);
        etPlayTime = (EditTextTime) v.findViewById(R.id.etAudioPosition);
        etPlayTime.setFocusChangedListener(this);
        ivHoldDuration = (ImageView) v.findViewById(R.id.cbSelectionHoldDuration);
        ivHoldDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHoldDuration = !mHoldDuration;
                ivHoldDuration.setImageDrawable(getIconFontDrawable(mHoldDuration ? FontAwesome.Icon.faw_lock : FontAwesome.Icon.faw_unlock_alt));
            }
        });

        AlertDialog dialog = builder.create();


        // The fields are filled 10 ms later through a handler on the creating thread rather than
        // here, so until then they show the layout's contents.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                transferDataToWindow();
            }
        }, 10);

        dialog.setCanceledOnTouchOutside(false);
        setRetainInstance(false);

        return dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus only records the field; recalculation happens when the field loses focus.
        if (hasFocus){
            if (v instanceof EditTextTime) {
                lastFocused = v;
            }
            return;
        }
        Log.i(TAG, "onFocusChange v.id = "  + v.getId());
        if (mBlockChanges) return;

        mBlockChanges = true;
        switch (v.getId()) {
            case R.id.etSelectionStart:{
                Log.i(TAG, "onFocusChange start");
                setStartTime();
                break;
            }
            case R.id.etSelectionEnd:{
                Log.i(TAG, "onFocusChange end");
                setEndTime();
                break;
            }
            case R.id.etSelectionDuration:{
                Log.i(TAG, "onFocusChange duration");
                setDuration();
                break;
            }
            case R.id.etAudioPosition:{
                Log.i(TAG, "onFocusChange play");
                setPlayTime();
                break;
            }
        }
        mBlockChanges = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState ");
        transferWindowToData();
        outState.putLong("mStartTime", mStartTime);
        outState.putLong("mEndTime", mEndTime);
        outState.putLong("mMaxTime", mMaxTime);
        outState.putLong("mPlayTime", mPlayTime);
        outState.putBoolean("mHoldDuration", mHoldDuration);
    }


    /**
     * Pressing OK gives the focused field no focus-loss event, so its setter is run here; if no
     * field ever gained focus there is nothing to check.
     */
    boolean checkTimes() {
        if (lastFocused == etStartTime){
            Log.i(TAG, "checkTimes: lastfocused = start");
            return setStartTime();
        }else if (lastFocused == etEndTime){
            Log.i(TAG, "checkTimes: lastfocused = end");
            return setEndTime();
        }else if (lastFocused == etDuration){
            Log.i(TAG, "checkTimes: lastfocused = duration");
            return setDuration();
        }else if (lastFocused == etPlayTime){
            Log.i(TAG, "checkTimes: lastfocused = play");
            return setPlayTime();
        }else {
            return true;
        }
    }

    /**
     * Example with mMaxTime 10000, start 2000, end 5000: typing 9000 with hold on gives end 12000,
     * capped at 10000, so start falls back to 7000. With hold off the end stays 5000, which now
     * precedes the start, so it is raised to 9000 for a zero duration.
     */
    public boolean setStartTime() {
        long newEndTime;
        long oldDuration = mEndTime - mStartTime;
        long newDuration;
        long newStartTime = etStartTime.getTimeMilliseconds();

        boolean isClean = true;
        boolean isEnChanged = false;

        if (newStartTime < 0) {
            newStartTime = 0;
            isClean = false;
        }else if (newStartTime > mMaxTime){
            newStartTime = mMaxTime;
            isClean = false;
        }

        if (mHoldDuration){
            isEnChanged = true;
            newEndTime = newStartTime + oldDuration;
            if (newEndTime > mMaxTime) {
                newEndTime = mMaxTime;
                newStartTime = newEndTime - oldDuration;
                isClean = false;
            }
        }else{
            newEndTime = mEndTime;
        }

        if (newEndTime < newStartTime) {
            isEnChanged = true;
            newEndTime = newStartTime;
        }
        newDuration = newEndTime - newStartTime;

        if (( mStartTime != newStartTime ) || isEnChanged ){
            etDuration.setTimeMilliseconds(newDuration);
        }
        mStartTime = newStartTime;

        if (isEnChanged) {
            mEndTime = newEndTime;
            etEndTime.setTimeMilliseconds(mEndTime);
        }
        if (!isClean) {
            etStartTime.setTimeMilliseconds(mStartTime);
        }
        // True only when the typed start was in range and the end was not touched; with hold on
        // isEnChanged is always set, so the result is then false.
        return isClean && !isEnChanged;
    }

    /**
     * Mirror of setStartTime for the end. Example with start 2000, end 5000: typing 1000 with hold
     * on gives start -2000, floored to 0, so end becomes 3000. With hold off an end below the
     * start is raised to the start.
     */
    public boolean setEndTime() {
        long newEndTime = etEndTime.getTimeMilliseconds();
        long oldDuration = mEndTime - mStartTime;
        long newStartTime;
        long newDuration;

        boolean isClean = true;
        boolean isStChanged = false;

        if (newEndTime < 0) {
            newEndTime = 0;
            isClean = false;
        }else if (newEndTime > mMaxTime){
            newEndTime = mMaxTime;
            isClean = false;
        }

        if (mHoldDuration){
            isStChanged = true;
            newStartTime = newEndTime - oldDuration;
            if (newStartTime < 0) {
                newStartTime = 0;
                newEndTime = newStartTime + oldDuration;
                isClean = false;
            }
        }else{
            newStartTime = mStartTime;
            // the end may not move before the unchanged start
            if (newEndTime < newStartTime) {
                isClean = false;
                newEndTime = newStartTime;
            }
        }
        newDuration = newEndTime-newStartTime;

        if (( mEndTime != newEndTime) || isStChanged ){
            etDuration.setTimeMilliseconds(newDuration);
        }
        mEndTime = newEndTime;

        if (!isClean) {
            etEndTime.setTimeMilliseconds(mEndTime);
        }
        if (isStChanged){
            mStartTime = newStartTime;
            etStartTime.setTimeMilliseconds(mStartTime);
        }

        // As in setStartTime, hold on always yields false because the start is moved.
        return isClean && !isStChanged;
    }

    /**
     * Clamps the play position into 0..mMaxTime and rewrites the field only when clamping
     * happened.
     */
    public boolean setPlayTime() {
        mPlayTime = etPlayTime.getTimeMilliseconds();

        boolean isClean = true;

        if (mPlayTime < 0) {
            mPlayTime = 0;
            etPlayTime.setTimeMilliseconds(mPlayTime);
            isClean = false;
        } else if (mPlayTime > mMaxTime) {
            mPlayTime = mMaxTime;
            etPlayTime.setTimeMilliseconds(mPlayTime);
            isClean = false;
        }
        return isClean;
    }

    /**
     * Keeps the start and extends the end; an end past mMaxTime is capped and the start moved
     * back, floored at 0. Example with mMaxTime 10000 and start 8000: duration 4000 gives end
     * 10000, start 6000. Duration 15000 gives end 10000, start 0, and the duration field rewritten
     * to 10000.
     */
    public boolean setDuration() {
        long newDuration = etDuration.getTimeMilliseconds();
        long oldDuration = mEndTime - mStartTime;

        long tempDuration;
        long newStartTime;


        boolean isClean = true;
        boolean isEnChanged = false;

        mEndTime = mStartTime+newDuration;
        if (mEndTime > mMaxTime) {
            mEndTime = mMaxTime;
        }

        newStartTime = mEndTime - newDuration;

        if (newStartTime < 0) {
            newStartTime = 0;
        }

        tempDuration = mEndTime-newStartTime;
        if (newDuration != tempDuration) {
            isEnChanged = true;
            newDuration = mEndTime - newStartTime;
        }

        if (mStartTime != newStartTime) {
            mStartTime = newStartTime;
            etStartTime.setTimeMilliseconds(mStartTime);
        }

        if (isEnChanged) {
            etDuration.setTimeMilliseconds(newDuration);
        }
        etEndTime.setTimeMilliseconds(mEndTime);

        // True only when the resulting span equals the previous one, so any accepted duration
        // change also counts as a correction for checkTimes.
        if (oldDuration != newDuration){
            isClean = false;
        }
        return isClean;
    }


}
