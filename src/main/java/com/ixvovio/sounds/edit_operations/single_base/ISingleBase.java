/*
 * Localized labels and an inversion flag for an edit over one time range.
 */
package com.ixvovio.sounds.edit_operations.single_base;

public interface ISingleBase {
    String GetOperationDescription(double startTime, double endTime);
    String GetOperationName();
    String GetProcessName();
    boolean isInverted();
}
