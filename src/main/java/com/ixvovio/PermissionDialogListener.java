/*
 * Callback interface with three hooks for a permission dialog's outcomes.
 */
package com.ixvovio;

public interface PermissionDialogListener {
    public void onPermissionPositive();
    public void onPermissionEnabled();
    public void onPermissionNegative();
}
