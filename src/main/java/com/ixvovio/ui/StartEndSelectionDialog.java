/*
 * Lets the user edit a selection's start, end and duration and a playback position, all in
 * milliseconds, and passes the result to EditActivity when OK is pressed. Values arrive in the
 * newInstance argument bundle, or in the saved state after recreation, and are written into four
 * EditTextTime fields shortly after the dialog is built. When a field loses focus, its setter
 * clamps the value to 0..mMaxTime and keeps start, end and duration consistent. A lock icon
 * toggles whether the duration is held while start or end moves, and that choice is kept in the
 * default shared preferences.
 */
package com.ixvovio.ui;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.EditActivity;
import com.ixvovio.R;

/**
 * Listens both to the OK/Cancel buttons and to focus changes of the four time fields.
 */
public class StartEndSelectionDialog extends DialogFragment implements DialogInterface.OnClickListener,
        EditTextTime.TextTimeFocusChangeListener {

    private final String TAG = "SelectionDial";
    private long mStartTime;
    private long mEndTime;
    private long mMaxTime;
    private long mPlayTime;
    /**
     * When true, editing start moves end, and editing end moves start, so that the length stays
     * the same.
     */
    private boolean mHoldDuration;
    private Activity mActivity;
    private EditTextTime etStartTime;
    private EditTextTime etEndTime;
    private EditTextTime etDuration;
    private EditTextTime etPlayTime;

    private ImageView ivHoldDuration;
    public static final int ICON_SIZE = 24;
    /**
     * Last EditTextTime that gained focus; checkTimes uses it to apply an edit that is still in a
     * focused field when OK is pressed, because no focus-loss event has run for it yet.
     */
    private View lastFocused;
    /**
     * Set while the code itself writes into fields, so onFocusChange does not run the setters
     * again from inside a setter or a refill.
     */
    private boolean mBlockChanges;
    private Handler mHandler;

    /**
     * The hold flag is read from the same preference key that savePreferences writes, so the lock
     * state carries over between dialogs.
     */
    public static StartEndSelectionDialog newInstance(Activity activity, long mStartTime, long mEndTime,
                                                      long mMaxTime, long mPlayTime) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean mHoldDuration = sharedPreferences.getBoolean("Selection_HoldDuration", false);

        StartEndSelectionDialog dialogFragment = new StartEndSelectionDialog();
        Bundle args = new Bundle();
        args.putBoolean("mHoldDuration", mHoldDuration);
        args.putLong("mStartTime", mStartTime);
        args.putLong("mEndTime", mEndTime);
        args.putLong("mMaxTime", mMaxTime);
        args.putLong("mPlayTime", mPlayTime);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Copies the current field contents into the fields first, so text the user typed but has not
     * committed survives recreation; mMaxTime is not editable and is saved as is.
     */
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

    private void setDataFromBundle(Bundle savedInstanceState) {
        mStartTime = savedInstanceState.getLong("mStartTime");
        mEndTime = savedInstanceState.getLong("mEndTime");
        mMaxTime = savedInstanceState.getLong("mMaxTime");
        mPlayTime = savedInstanceState.getLong("mPlayTime");
        mHoldDuration = savedInstanceState.getBoolean("mHoldDuration");
    }

    /**
     * Saved state takes priority over the arguments, because it holds the user's edits rather than
     * the initial values.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }
        mActivity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.selection_dialog, null);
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

        ivHoldDuration = (ImageView)v.findViewById(R.id.cbSelectionHoldDuration);
        ivHoldDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHoldDuration = !mHoldDuration;
                ivHoldDuration.setImageDrawable(getIconFontDrawable(mHoldDuration ? FontAwesome.Icon.faw_lock : FontAwesome.Icon.faw_unlock_alt));
            }
        });

        AlertDialog dlg = builder.create();

        // Fill the fields shortly after the dialog has been built
        mHandler = new Handler();
        // The fields are filled by a runnable run 10 ms later rather than directly, after the
        // dialog has been created.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                transferDataToWindow();
            }
        }, 10);

        setRetainInstance(false);
        return dlg;
    }

    private Drawable getIconFontDrawable(IIcon icon) {
        return new IconicsDrawable(getContext()).icon(icon).color(Color.LTGRAY).sizeDp(ICON_SIZE);
    }

    /**
     * Duration is not stored; it is always shown as end minus start.
     */
    private void transferDataToWindow() {
        mBlockChanges = true;
        etStartTime.setTimeMilliseconds(mStartTime);
        etEndTime.setTimeMilliseconds(mEndTime);
        etDuration.setTimeMilliseconds(mEndTime - mStartTime);
        etPlayTime.setTimeMilliseconds(mPlayTime);
        ivHoldDuration.setImageDrawable(getIconFontDrawable(mHoldDuration ? FontAwesome.Icon.faw_lock : FontAwesome.Icon.faw_unlock_alt));
        mBlockChanges = false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
        case Dialog.BUTTON_POSITIVE:
            // Applies the text of the last focused field; a false result means a value was clamped
            // or moved, which the toast reports, but the values are still accepted.
            if (!checkTimes())
                Toast.makeText(mActivity, R.string.some_values_changed, Toast.LENGTH_SHORT).show();
            savePreferences();
            // The host activity must be an EditActivity, or this cast fails.
            EditActivity ea = (EditActivity)getActivity();
            ea.setStartFileTime(mStartTime);
            ea.setEndFileTime(mEndTime);
            ea.setPlayFileTime(mPlayTime);
            ea.setShowSelection(true);
            ea.invalidateOptionsMenu();
            break;
        case Dialog.BUTTON_NEGATIVE:
            break;
        }
    }

    private void savePreferences() {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        SharedPreferences.Editor ed = mPreferences.edit();
        ed.putBoolean("Selection_HoldDuration", mHoldDuration);
        ed.apply();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v instanceof EditTextTime) lastFocused = v;
        } else {
            Log.i(TAG, "onFocusChange v.id = " + v.getId());
            if (!mBlockChanges) {
                mBlockChanges = true;
                switch (v.getId()) {
                    case R.id.etSelectionStart:
                        Log.i(TAG, "onFocusChange start");
                        setStartTime();
                        break;
                    case R.id.etSelectionEnd:
                        Log.i(TAG, "onFocusChange end");
                        setEndTime();
                        break;
                    case R.id.etSelectionDuration:
                        Log.i(TAG, "onFocusChange duration");
                        setDuration();
                        break;
                    case R.id.etAudioPosition:
                        Log.i(TAG, "onFocusChange play");
                        setPlayTime();
                        break;
                }
                mBlockChanges = false;
            }
        }
    }

    /**
     * Example with start 10000, end 30000, max 60000 and hold on: typing 50000 gives end 70000,
     * which is capped at 60000, so start becomes 40000 and the result is false. With hold off,
     * typing 40000 pulls end up to 40000, a duration of 0, and also returns false.
     */
    public boolean setStartTime() {
        boolean changeEnd = false, changeStart = false;
        long newStart = etStartTime.getTimeMilliseconds();
        long length = mEndTime-mStartTime;

        if (newStart < 0l) {
            newStart = 0l;
            changeStart = true;
        } else if (newStart > mMaxTime) {
            newStart = mMaxTime;
            changeStart = true;
        }

        if (mHoldDuration) {
            mEndTime = newStart + length;
            if (mEndTime > mMaxTime) {
                mEndTime = mMaxTime;
                newStart = mEndTime - length;
                changeStart = true;
            }
            changeEnd = true;
        }
        if (mEndTime < newStart) {
            mEndTime = newStart;
            changeEnd = true;
        }
        // The duration field is updated before mStartTime is overwritten, because the comparison
        // needs the old start.
        if (mStartTime!=newStart || changeEnd) {
            etDuration.setTimeMilliseconds(mEndTime - newStart);
        }

        mStartTime = newStart;
        if (changeEnd) {
            etEndTime.setTimeMilliseconds(mEndTime);
        }
        if (changeStart) {
            etStartTime.setTimeMilliseconds(mStartTime);
        }
        // True only when the typed start was kept and, without hold, end did not have to move;
        // under hold, moving end is expected and does not count as a change.
        return !(changeStart || (changeEnd && !mHoldDuration));
    }

    /**
     * Mirrors setStartTime. Example with start 10000, end 30000 and hold on: typing 15000 gives
     * start -5000, which is raised to 0, so end becomes 20000 and the result is false. Without
     * hold, an end below start is raised to start.
     */
    public boolean setEndTime() {
        boolean changeEnd = false, changeStart = false;
        long newEnd = etEndTime.getTimeMilliseconds();
        long length = mEndTime-mStartTime;

        if (newEnd < 0l) {
            newEnd = 0l;
            changeEnd = true;
        } else if (newEnd > mMaxTime) {
            newEnd = mMaxTime;
            changeEnd = true;
        }

        if (mHoldDuration) {
            mStartTime = newEnd-length;
            if (mStartTime < 0l) {
                mStartTime = 0l;
                newEnd = mStartTime + length;
                changeEnd = true;
            }
            changeStart = true;
        } else {
            if (newEnd < mStartTime) {
                newEnd = mStartTime;
                changeEnd = true;
            }
        }
        // Uses the old mEndTime for the comparison, so it must run before mEndTime is assigned.
        if (mEndTime!=newEnd || changeStart) {
            etDuration.setTimeMilliseconds(newEnd - mStartTime);
        }

        mEndTime = newEnd;
        if (changeEnd) {
            etEndTime.setTimeMilliseconds(mEndTime);
        }
        if (changeStart) {
            etStartTime.setTimeMilliseconds(mStartTime);
        }
        // True only when the typed end was kept and, without hold, start did not have to move.
        return !(changeEnd || (changeStart && !mHoldDuration));
    }

    /**
     * Clamps the play position to 0..mMaxTime and writes the field back only when it was clamped;
     * returns false in that case.
     */
    public boolean setPlayTime() {
        boolean changePlayTime = false;
        mPlayTime = etPlayTime.getTimeMilliseconds();
        if (mPlayTime < 0l) {
            mPlayTime = 0l;
            etPlayTime.setTimeMilliseconds(0l);
            changePlayTime = true;
        } else if (mPlayTime > mMaxTime) {
            mPlayTime = mMaxTime;
            etPlayTime.setTimeMilliseconds(mPlayTime);
            changePlayTime = true;
        }
        return !changePlayTime;
    }

    /**
     * Keeps start and extends end, and moves start back when end hits mMaxTime. Example with start
     * 50000 and max 60000: duration 20000 gives end 60000 and start 40000, and returns true.
     * Duration 80000 gives end 60000 and a start of -20000, raised to 0, so the duration shrinks
     * to 60000 and the result is false.
     */
    public boolean setDuration() {
        boolean changedDur = false;
        long newDuration = etDuration.getTimeMilliseconds();
        long oldDuration = mEndTime-mStartTime;

        mEndTime = mStartTime + newDuration;
        if (mEndTime > mMaxTime) {
            mEndTime = mMaxTime;
        }

        long newStart = mEndTime - newDuration;
        if (newStart < 0l) {
            newStart = 0l;
        }
        if (newDuration!=mEndTime-newStart) {
            changedDur = true;
            newDuration = mEndTime - newStart;
        }
        if (newStart != mStartTime) {
            mStartTime = newStart;
            etStartTime.setTimeMilliseconds(newStart);
        }
        if (changedDur) {
            etDuration.setTimeMilliseconds(newDuration);
        }
        // End is always written back, since it is derived from start and the new duration.
        etEndTime.setTimeMilliseconds(mEndTime);
        // True only when the typed length was kept.
        return !changedDur;
    }

    /**
     * Returns true when no time field has gained focus, since nothing is pending then.
     */
    boolean checkTimes() {
        boolean result = true;
        if (lastFocused == etStartTime) {
            Log.i(TAG, "checkTimes: lastfocused = start");
            result = setStartTime();
        } else if (lastFocused == etEndTime) {
            Log.i(TAG, "checkTimes: lastfocused = end");
            result = setEndTime();
        } else if (lastFocused == etDuration) {
            Log.i(TAG, "checkTimes: lastfocused = duration");
            result = setDuration();
        } else if (lastFocused == etPlayTime) {
            Log.i(TAG, "checkTimes: lastfocused = play");
            result = setPlayTime();
        }
        return result;
    }

    /**
     * Reads the raw field values without clamping; duration is not read because it is derived from
     * start and end.
     */
    private void transferWindowToData() {
        mStartTime = etStartTime.getTimeMilliseconds();
        mEndTime = etEndTime.getTimeMilliseconds();
        mPlayTime = etPlayTime.getTimeMilliseconds();
    }
}
