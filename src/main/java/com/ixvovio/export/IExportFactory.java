/*
 * Creates export fragments for an activity and lists the file extensions it supports.
 */
package com.ixvovio.export;

import android.app.Activity;

public interface IExportFactory {
    ExportFragment create(Activity activity);
    String[] getSupportedExtensions();
}
