package com.ixvovio.helper;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Warning dialogs with an OK button that only closes them. The framework dialog is used because
 * some callers are preference screens without an AppCompat theme.
 */
public class DialogHelper {

    public static void showWarning(Context context, int titleId, int messageId) {
        showWarning(context, context.getString(titleId), context.getString(messageId));
    }

    public static void showWarning(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
