/*
 * Supplies the localized name, process label and range description for the trim edit from the
 * parent activity's resources. It mirrors DeleteSingleBase except for its strings and for
 * isInverted returning true.
 */
package com.ixvovio.sounds.edit_operations.single_base;

import android.app.Activity;

import com.ixvovio.R;

public class TrimSingleBase implements ISingleBase {
    private Activity mParentActivity;

    public TrimSingleBase(Activity parentActivity){
        mParentActivity = parentActivity;
    }

    @Override
    public String GetOperationDescription(double startTime, double endTime) {
        // Start and end times go into the template as doubles, so it needs floating-point or
        // string specifiers.
        return String.format(mParentActivity.getResources().getString(R.string.operation_description_trim), startTime, endTime);
    }

    @Override
    public String GetOperationName() {
        return mParentActivity.getResources().getString(R.string.operation_name_trim);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.operation_process_trim);
    }

    @Override
    public boolean isInverted() {
        return true;
    }
}
