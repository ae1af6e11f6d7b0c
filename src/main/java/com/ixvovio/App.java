package com.ixvovio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.File;

/**
 * Silences lint's "Registered" manifest-registration check for this class.
 */
@SuppressLint("Registered")
public class App extends Application {

    /**
     * Declared final, so branches guarded by DEBUG are fixed at build time.
     */
    public static final boolean DEBUG = false;

    public static final int PLAY_ICON_SIZE = 18;
    public static final int ICON_SIZE = 24;
    public static final int IMAGE_ICON_SIZE = 30;

    // global default file properties
    public static String curDir = null;
    public static long curDirSize = 0;

    public static String mBufferFileName = null;
    public static File mBufferFile = null;

    public static boolean showFreeLimitsMessage = true;

    public static boolean holdSelRangeOnStartMove = true; // set "true" to hold selection range. Otherwise keep one position and move only slider

    public static int curFileFrames = 0; // used in Frequency analysis dialog

    // current activities - to close them on exit from app
    public static Activity browserActivity = null;
    public static Activity editorActivity = null;
    public static Activity pickerActivity = null;
    public static Activity recorderActivity = null;
    public static Activity activity5 = null;

    /**
     * Finishes the tracked activities from activity5 down to browserActivity, skipping empty
     * slots. The fields keep their references; finish() only asks the system to close each activity.
     */
    public static void close() {
        if (activity5 != null) activity5.finish();
        if (recorderActivity != null) recorderActivity.finish();
        if (pickerActivity != null) pickerActivity.finish();
        if (editorActivity != null) editorActivity.finish();
        if (browserActivity != null) browserActivity.finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
