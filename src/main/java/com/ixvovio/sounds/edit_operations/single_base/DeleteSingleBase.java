/*
 * Supplies the localized name, process label and time-range description for the delete edit from
 * the parent activity's resources. isInverted returns false, unlike the trim variant.
 */
package com.ixvovio.sounds.edit_operations.single_base;

import android.app.Activity;

import com.ixvovio.R;

public class DeleteSingleBase implements ISingleBase {
    private Activity mParentActivity;

    public DeleteSingleBase(Activity parentActivity){
        mParentActivity = parentActivity;
    }

    @Override
    public String GetOperationDescription(double startTime, double endTime) {
        // Start and end times go into the resource template as doubles, so its format specifiers
        // must accept floating-point values.
        return String.format(mParentActivity.getResources().getString(R.string.operation_description_delete), startTime, endTime);
    }

    @Override
    public String GetOperationName() {
        return mParentActivity.getResources().getString(R.string.operation_name_delete);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.operation_process_delete);
    }

    @Override
    public boolean isInverted() {
        return false;
    }
}
