/*
 * Static helpers for an Android audio app: formatting byte counts and durations, sizing and
 * sampling bitmaps, probing, copying, naming and deleting files, locking screen orientation,
 * reading English strings, and resampling float data. The external SD card flow ties several
 * methods together: checkFolder shows guideDialogForLEXA when a Lollipop-or-later external folder
 * isn't writable. The dialog's OK button calls triggerStorageAccessFramework, which opens the
 * document-tree picker under LEXA_ACTIVITY_REQUEST_CODE. The host activity must pass its result to
 * onLEXAActivityResult, which saves the chosen tree URI under preference key "URI" and takes
 * persistable permission. The class holds only constants, so no state is shared between calls.
 */
package com.ixvovio.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovio.ProgressListener;
import com.ixvovio.R;
import com.ixvovio.openfile.filesystem.FileUtil;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class Helper {
    /**
     * Request code sent with the tree-picker intent in triggerStorageAccessFramework;
     * onLEXAActivityResult acts only on results carrying this same value.
     */
    final static public int LEXA_ACTIVITY_REQUEST_CODE = 333333;

    /**
     * Binary unit thresholds used by bytes2String; each is 1024 times the previous, so SPACE_TB is
     * 1024^4 = 1,099,511,627,776.
     */
    public static final double SPACE_KB = 1024;
    public static final double SPACE_MB = 1024 * SPACE_KB;
    public static final double SPACE_GB = 1024 * SPACE_MB;
    public static final double SPACE_TB = 1024 * SPACE_GB;

    // ---get a spinner to select the desired item
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
         // The cast requires the spinner's adapter to be an ArrayAdapter; any other adapter type
         // throws ClassCastException here.
         ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
         for (int position = 0; position < adapter.getCount(); position++) {
              // Items are matched by their toString() ignoring case, and the first match wins; if
              // nothing matches, the current selection is left unchanged.
              if(adapter.getItem(position).toString().equalsIgnoreCase(value)) {
                   spnr.setSelection(position);
                   return;
              }
         }
   }

    /**
     * Simple static method to build a stack trace string out of a throwable's stack trace
     * helps when debugging
     */
    public static String buildStackTraceString(StackTraceElement[] stackTraceElements) {
        StringBuilder builder =  new StringBuilder();
        if (stackTraceElements != null && stackTraceElements.length > 0) {
            for (StackTraceElement traceElement : stackTraceElements) {
                // Elements are appended with no separator between them; a null or empty array
                // yields "".
                builder.append(traceElement.toString());
            }
        }
        return builder.toString();
    }

    // returns a string for the provided bytes wit added unit depending on rule (i.e 500 Bytes)

    public static String bytes2String(final Context context, final long bytes) {
        // Default-locale DecimalFormat with at most two fraction digits, so grouping and decimal
        // symbols follow the device locale.
        final NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);
        try {
            // The first threshold the value is below picks the unit; negative values are always
            // below SPACE_KB and print as bytes.
            if (bytes < SPACE_KB) {
                return nf.format(bytes) + " " + context.getString(R.string.unit_byte);
            } else if (bytes < SPACE_MB) {
                // Example: 1536 bytes is not below SPACE_KB but is below SPACE_MB, giving 1536 /
                // 1024 = 1.5 and "1.5" plus the kB unit string.
                return nf.format(bytes / SPACE_KB) + " " + context.getString(R.string.unit_kb);
            } else if (bytes < SPACE_GB) {
                // Example: 1,500,000 bytes / 1,048,576 = 1.4305..., printed as "1.43" plus the MB
                // unit string.
                return nf.format(bytes / SPACE_MB) + " " + context.getString(R.string.unit_mb);
            } else if (bytes < SPACE_TB) {
                return nf.format(bytes / SPACE_GB) + " " + context.getString(R.string.unit_gb);
            } else {
                return nf.format(bytes / SPACE_TB) + " " + context.getString(R.string.unit_tb);
            }
        } catch (final Exception e) {
            // If formatting or resource lookup throws, falls back to the raw count with the byte
            // unit.
            return bytes + " " + context.getString(R.string.unit_byte);
        }
    }

    // returns a string for the provided bytes (like 2,356,785,687 Bytes)
    public static String bytes2StringBytes(final Context context, final long bytes) {
        // The long value has no fraction, so only the thousands grouping of the pattern shows,
        // e.g. 2356785687 becomes 2,356,785,687 in the locale's grouping symbol.
        return new DecimalFormat("#,##0.#").format(bytes) + " " + context.getString(R.string.unit_byte);
    }

    /**
     * Needs options whose outWidth and outHeight were filled by a bounds-only decode; returns a
     * power of two, or 1 when the image already fits.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        int inSampleSize = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static boolean canWriteFile(final String path) {
        final File file = new File(path);
        try {
            // Opening creates the file, or truncates any existing file at this path, before the
            // test lines are written.
            final FileOutputStream output = new FileOutputStream(file);
            final PrintWriter printWriter = new PrintWriter(output);
            printWriter.println("Hi , How are you");
            printWriter.println("Hello");
            printWriter.flush();
            printWriter.close();
            output.close();
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        }
        // The delete result is ignored; true only means the write and close succeeded.
        file.delete();
        return true;
    }

    /**
     * Returns 1 when the folder is writable or assumed writable, 2 when the access dialog was
     * shown, and 0 when the folder is not writable.
     */
    public static int checkFolder(final File folder, final Activity context) {
        final boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        final boolean external = FileUtil.isOnExtSdCard(folder, context);
        if (lollipop && external) {
            // On Lollipop and later, a folder on the external card counts as writable through a
            // normal write or the Storage Access Framework; if neither works, the user is guided
            // to grant access.
            if (!FileUtil.isWritableNormalOrSaf(folder, context)) {
                guideDialogForLEXA(folder.getPath(), context);
                return 2;
            }
            return 1;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && FileUtil.isOnExtSdCard(folder, context)) {
            return 1;
        } else if (FileUtil.isWritable(new File(folder, "DummyFile"))) {
            return 1;
        } else {
            return 0;
        }
    }

    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android's baseline density is 160 dpi, so at densityDpi 480 the factor is 3 and 10 dp
        // becomes 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at densityDpi 480, 30 px becomes 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    // copies one file to another
    // progessListener is optional parameter to provide progress for longer operations

    public static long copyFile(final File sourceFile, final File destFile, final long copyRealStartByte, final long copyRealEndByte, final int blockSize, final ProgressListener progressListener) {

        // With a factor of 1, progress is (copyRealStartByte + written) / copyRealEndByte. This
        // lets one copy report inside a larger operation: start 1000, end 5000 and 1000 bytes
        // written report 0.4. The whole source is copied whatever the start and end values.
        final double progressListenerScaleFactor = 1;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        long totalBytesWritten = 0;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destFile);
            // blockSize sets the read buffer length and must be positive.
            final byte[] buffer = new byte[blockSize];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                totalBytesWritten += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                // A listener that returns false cancels the copy and the method returns -1; the
                // partly written destination stays on disk, and finally still closes both streams.
                if (progressListener != null && !progressListener.reportProgress(((copyRealStartByte + totalBytesWritten) * progressListenerScaleFactor) / copyRealEndByte) ) {
                    // the operation was cancelled
                    return -1;
                }
            }
            // Streams are closed here on success and again in finally; closing file streams a
            // second time has no effect.
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (final IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        // Number of bytes copied, which is the source length when the copy completes.
        return totalBytesWritten;
    }

    //create folder if folder doesnt exist
    public static boolean createDirIfNotExists(final File path) {
        boolean ret = true;

        // An existing path returns true even if it is a file rather than a directory.
        if (!path.exists()) {
            path.mkdirs();
            // The mkdirs result is not used; the method checks again whether the path exists.
            ret = path.exists();
        }
        return ret;
    }

    /**
     * Interpolates cubic
     */
    static float cubic(final float t, final float xm1, final float x0, final float x1, final float x2) {
        // Catmull-Rom cubic through four consecutive samples: t = 0 returns x0, t = 1 returns x1,
        // and xm1 and x2 shape the slopes.
        final float a = (3 * (x0 - x1) - xm1 + x2) / 2;
        final float b = 2 * x1 + xm1 - (5 * x0 + x2) / 2;
        final float c = (x1 - xm1) / 2;

        return (((a * t) + b) * t + c) * t + x0;
    }

    public static Bitmap decodeSampledBitmapFromResource(final byte[] in, final int reqWidth, final int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the sample
        // size can be chosen before the real decode.
        BitmapFactory.decodeByteArray(in, 0, in.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Second pass decodes pixels at the reduced size, e.g. inSampleSize 2 halves each
        // dimension.
        return BitmapFactory.decodeByteArray(in, 0, in.length, options);
    }

    public static boolean deleteEmptyDirectory(final File dir) {

        if (dir.exists() && dir.isDirectory()) {
            // directory exists and it is a folder
            // if directory is empty, listFiles() returns an empty array
            final File[] files = dir.listFiles();
            // True only when the directory existed, had no entries, and the delete succeeded.
            if (files.length == 0) {
                return dir.delete();
            } else {
                return false;
            }
        }
        return false;
    }

    public static boolean deleteFolderContent(final File dir) {
        if (dir.exists() && dir.isDirectory()) {
            final File[] files = dir.listFiles();
            for (final File file : files) {
                // Stops at the first entry that fails to delete; entries removed before it stay
                // removed, and the directory itself is always kept.
                if (!deleteRecursive(file)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean deleteRecursive(final File path) {
        boolean ret = true;
        if (path.exists()) {
            if (path.isDirectory()) {
                for (final File f : path.listFiles()) {
                    // Because && short-circuits, once one child fails the remaining children are
                    // not visited.
                    ret = ret && deleteRecursive(f);
                }
            }
            // A directory is removed only after all its children were removed; a path that does
            // not exist returns false.
            ret = ret && path.delete();
            return ret;
        }
        return false;
    }

    public static void drawMarkerTriangleBottom(final Canvas c, final float left, final float top, final float size, final float height, final Paint marker_selected_paint) {
        final float halfSize = size / 2f;
        // Base of width size is centered on left at y = top, and the apex points down to top +
        // height.
        drawPlayTriangle(c, left - halfSize, top, left + halfSize, top, left, top + height, marker_selected_paint);
    }

    public static void drawMarkerTriangleTop(final Canvas c, final float left, final float top, final float size, final float height, final Paint marker_selected_paint) {
        final float halfSize = size / 2f;
        // Same triangle as the bottom marker, but the apex points up to top - height.
        drawPlayTriangle(c, left - halfSize, top, left + halfSize, top, left, top - height, marker_selected_paint);

    }

    public static void drawPlayTriangle(final Canvas c, final float x1, final float y1, final float x2, final float y2, final float x3, final float y3, final Paint playTimeCursor) {
        final Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // The path starts and ends at the third vertex (the apex for the marker helpers); close()
        // seals the outline before filling with the given paint.
        path.moveTo(x3, y3);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();

        c.drawPath(path, playTimeCursor);
    }

    public static String formatMsToTextHMSMs(final Context context, final long milliseconds) {
        // Splits the value step by step: millisec holds the seconds part and minutes holds the
        // minute part, both still in milliseconds, until they are divided below.
        final long millis = milliseconds % 1000;
        long seconds = (milliseconds - millis);
        final long millisec = seconds % 60000;
        seconds = seconds - millisec;
        final long minutes = seconds % 3600000;
        seconds = seconds - minutes;
        final long hours = seconds / 3600000;

        final long secs = millisec / 1000;
        final long min = minutes / 60000;

        // Example: 3723004 splits into 1 hour, 2 min, 3 s and 4 ms, giving "1 h 2 m 3 s 4 ms" with
        // the unit strings. Zero parts are left out, so 0 gives "".
        return (hours > 0 ? Long.toString(hours) + " " + context.getString(R.string.unit_h) + " " : "") + (min > 0 ? Long.toString(min) + " " + context.getString(R.string.unit_m) + " " : "") + (secs > 0 ? Long.toString(secs) + " " + context.getString(R.string.unit_s) + " " : "") + (millis > 0 ? Long.toString(millis) + " " + context.getString(R.string.unit_ms) : "");
    }

    public static String formatMsToTextMs(final long milliseconds) {
        final long millis = milliseconds % 1000;
        long seconds = (milliseconds - millis);
        final long millisec = seconds % 60000;
        seconds = seconds - millisec;
        final long minutes = seconds % 3600000;
        seconds = seconds - minutes;
        final long hours = seconds / 3600000;

        // Only milliseconds are padded: 3723004 gives "1:2:3:004".
        return String.format("%d:%d:%d:%03d", hours, minutes / 60000, millisec / 1000, millis);
    }

    public static String formatMsToTextMsLongFormat(final long milliseconds) {
        final long millis = milliseconds % 1000;
        long seconds = (milliseconds - millis);
        final long millisec = seconds % 60000;
        seconds = seconds - millisec;
        final long minutes = seconds % 3600000;
        seconds = seconds - minutes;
        final long hours = seconds / 3600000;

        // Two-digit padding throughout: 3723004 gives "01:02:03:004"; hours above 99 simply widen.
        return String.format("%02d:%02d:%02d:%03d", hours, minutes / 60000, millisec / 1000, millis);
    }

    public static String formatMsToTextSec(final long milliseconds) {
        final long millisec = (milliseconds % 1000);
        long seconds = (milliseconds - millisec);
        // For example, 3723004 gives "01:02:03". Milliseconds are dropped.
        final long secondsMs = seconds % 60000;
        seconds = seconds - secondsMs;
        final long minutesMs = seconds % 3600000;
        seconds = seconds - minutesMs;
        final long hours = seconds / 3600000;

        // Hours are not wrapped into days, so 100 hours prints "100:00:00".
        return String.format("%02d:%02d:%02d", hours, minutesMs / 60000, secondsMs / 1000);
    }


    // returns milliseconds formatted as mm_ss or h_mm_ss if more than one hour
    public static String formatMsToTextSec_HoursCheck(final long milliseconds) {
        final long millisec = (milliseconds % 1000);
        long seconds = (milliseconds - millisec);
        final long secondsMs = seconds % 60000;
        seconds = seconds - secondsMs;
        final long minutesMs = seconds % 3600000;
        seconds = seconds - minutesMs;
        final long hours = seconds / 3600000;

        // Here seconds holds only the whole-hours part in milliseconds, so the short form is used
        // exactly when hours is 0: 125000 gives "02:05" and 3725000 gives "01:02:05".
        if (seconds < 3600000)
            return String.format("%02d:%02d", minutesMs/60000,secondsMs/1000);
        else
            return String.format("%02d:%02d:%02d", hours, minutesMs / 60000, secondsMs / 1000);
    }

    /**
     * Takes seconds, not milliseconds, and adds a day prefix when at least one full day has
     * passed.
     */
    public static String formatPlayerTime(final long seconds) {
        String time = "";
        long secondsTemp = seconds;
        long secondsCounter;
        long minutesCounter;
        long hoursCounter;
        long daysCounter;

        long minutes;
        long hours;
        long days;

        minutes = secondsTemp / 60;
        hours = minutes / 60;
        days = hours / 24;

        // Example: 90061 s gives 1501 minutes, 25 hours and 1 day, leaving 1 s, 1 min and 1 h, so
        // the result is "1d 01:01:01".
        secondsCounter = secondsTemp % 60;
        minutesCounter = minutes % 60;
        hoursCounter = hours % 24;

        String sec = String.valueOf(secondsCounter);
        String min = String.valueOf(minutesCounter);
        String hour = String.valueOf(hoursCounter);

        if (secondsCounter < 10) {
            sec = "0" + secondsCounter;
        }
        if (minutesCounter < 10) {
            min = "0" + minutesCounter;
        }
        if (hoursCounter < 10) {
            hour = "0" + hoursCounter;
        }

        if (days > 0) {
            time += days + "d ";
        }
        // The hour field appears only when the hour of the day is non-zero, so 86400 s gives "1d
        // 00:00" and 125 s gives "02:05".
        if (hoursCounter > 0) {
            time += hour + ":";
        }
        time += min + ":" + sec;

        return time;
    }

    public static String formatSToTextHMS(final long seconds) {
        final long sec = seconds % 60;
        // Takes seconds: 3725 gives sec 5, minutes 120 and hours 1, so the result is "01:02:05";
        // hours are not wrapped into days.
        final long minutes = (seconds - sec) % 3600;
        final long s1 = seconds - sec - minutes;
        final long hours = s1 / 3600;
        final long min = minutes / 60;

        return (hours < 10 ? "0" : "") + Long.toString(hours) + ":" + (min < 10 ? "0" : "") + Long.toString(min) + ":" + (sec < 10 ? "0" : "") + Long.toString(sec);
    }

    public static int getBitmapHeightFromWidth(final int width, final byte[] in) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(in, 0, in.length, options);
        // Keeps the aspect ratio and truncates: an 800x600 image with width 400 gives 300.
        return (int) ((1.0 * width * options.outHeight) / options.outWidth);
    }

    public static int getBitmapWidthFromHeight(final int height, final byte[] in) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set to true the
        // decoder will return null (no Bitmap), but the out... fields will still be set, allowing the caller to query the Bitmap without having to allocate the memory for its pixels.
        options.inJustDecodeBounds = true;
        // Decode. Note that BitmapFactory.decodeFile(), BitmapFactory.decodeByteArray(), BitmapFactory.decodeStream() and others all respect the inJustDecodeBounds field.
        BitmapFactory.decodeByteArray(in, 0, in.length, options);
        int heq = options.outHeight;
        int weq = options.outWidth;
        // Keeps the aspect ratio and truncates: an 800x600 image with height 300 gives 400.
        return (int) (1.0 * height * weq / heq);
    }

    /**
     * The byte count is returned as a float, so very large values keep only about seven
     * significant digits.
     */
    public static float getBytesAvailable(final String Path) {
        long retval = 0;

        final StatFs stat = new StatFs(Path);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // generates error for API level 18 and above
            retval = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        } else {
            retval = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        return retval;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Configuration getEnglishConfiguration(final Context context) {
        // Copies the current configuration so only the locale differs from the caller's resources.
        final Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(new Locale("en"));
        return conf;
    }

    public static String getEnglishString(final Activity context, final int resId) {
        // Before API 17 the activity's shared Resources are switched to English for the lookup and
        // then restored, so anything reading them in between sees English.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final Resources res = context.getResources();
            // Change locale settings in the app.
            final Configuration conf = res.getConfiguration();
            final Locale savedLocale = conf.locale;
            conf.locale = new Locale("en");
            res.updateConfiguration(conf, null);
            // Retrieve resources from desired locale
            final String str = res.getString(resId);
            // restore original locale
            conf.locale = savedLocale;
            res.updateConfiguration(conf, null);

            return str;
        } else {
            // From API 17 a separate context carries the English configuration, leaving the
            // activity's own resources untouched.
            final Context configurationContext = context.createConfigurationContext(getEnglishConfiguration(context));
            return configurationContext.getResources().getString(resId);
        }
    }

    // returns a description of the sound file's sample rate, bit depth and channels

    public static String getFileDescription(final Activity context, final SoundFile soundFile) {
        final Resources res = context.getResources();
        // The format resource receives sample rate and bit depth as its arguments; the channel
        // label is added after " - ".
        final String format = res.getString(R.string.file_description_hz_bitdepth, soundFile.getSampleRate(), soundFile.getBitDepth());
        final int channels = soundFile.getChannels();

        return format
                + " - "
                + (channels == 1 ? res.getString(R.string.file_description_mono)
                : channels == 2 ? res.getString(R.string.file_description_stereo)
                : res.getString(R.string.file_description_channels, channels));
    }

    public static String getFormattedModificationDate(final Context context, final Date date) {
        // Date and time patterns come from the user's system settings, joined by a space.
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    // creates unique path for a sound in folder //Example : existing my1.m4a will become my1(2).m4a
    public static String getUniqueName(final String path) {

        String retval = "";
        int counter = 2;
        // An empty path returns "" and the file system is not touched.
        if (path.isEmpty()) {
            return "";
        }

        final String extension = FilenameUtils.getExtension(path);
        final String filepath = FilenameUtils.getFullPath(path);
        final String basename = FilenameUtils.getBaseName(path);

        retval = path;

        File file = new File(retval);
        while (file.exists()) {
            // Candidates are built from the directory, base name and extension, adding "(2)", then
            // "(3)" and so on until no file exists at that path.
            retval = filepath + "/" + basename + "(" + counter + ")" + "." + extension;
            counter++;
            file = new File(retval);
        }
        return retval;
    }

    // creates unique path for a sound in a folder
    public static String getUniqueName(final String wordpart, final String ext, final String recordingFolderPath) {
        String retval = recordingFolderPath;
        // hh is the 12-hour clock field, so morning and evening times with the same digits give
        // the same timestamp text.
        final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss.SSS");

        final String strDate = sdf.format(new Date());
        int counter = 2;


        final String formatS = "%s_%s";
        final String s = String.format(formatS, wordpart, strDate);

        // Example: wordpart "rec" and ext "m4a" give folder + "/rec_" + timestamp + ".m4a".
        retval = recordingFolderPath + "/" + s + "." + ext;

        File file = new File(retval);
        while (file.exists()) {
            // The counter is raised before its first use, so the first fallback suffix is "_3".
            counter++;
            retval = recordingFolderPath + "/" + s + "_" + counter + "." + ext;
            file = new File(retval);
        }
        return retval;
    }

    public static void guideDialogForLEXA(final String path, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflated without a parent because the dialog takes ownership of the view through
        // setView.
        View rootView = LayoutInflater.from(activity).inflate(R.layout.lexadrawer, null);
        builder.setView(rootView);
        builder.setTitle(R.string.needsaccess);
        final TextView textView = (TextView) rootView.findViewById(R.id.description);
        // The text is two string resources with the folder path placed between them.
        textView.setText(activity.getString(R.string.needsaccesssummary) + path + activity.getString(R.string.needsaccesssummary1));
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.sd_operate_step);
        builder.setCancelable(true);
        // OK opens the document-tree picker, whose result must reach onLEXAActivityResult; Cancel
        // only shows an error toast.
        builder.setMessage(activity.getString(R.string.open)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Helper.triggerStorageAccessFramework(activity);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    // Returns true if file name wil be considered valid
    public static boolean isFilenameValid(String filename) {
        File file = new File(filename);
        try {
            // Only checks that the path can be canonicalized; nothing is created and neither
            // existence nor writability is tested.
            file.getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // returns true if the provided folder is deemed writable .... it tries creating a test file
    public static boolean isFolderWritable(final String folderPath) {
        String pathToCheck = folderPath;

        // One trailing slash is removed because getUniqueName inserts its own "/" between folder
        // and name.
        if (pathToCheck.endsWith("/")){
            pathToCheck = pathToCheck.substring(0,pathToCheck.length()-1);
        }

        // Probes with a timestamped "file_....test" name, which canWriteFile creates and then
        // deletes.
        return canWriteFile(Helper.getUniqueName("file", "test", pathToCheck));
    }

    /**
     * Interpolates linearly
     * @param t is a value between 0 and 1
     */
    static float linear(final float t, final float x0, final float x1) {
        // t = 0 returns x0 and t = 1 returns x1; e.g. t = 0.25 between 2 and 6 gives 3.
        return x0 + t * (x1 - x0);
    }

    /**
     * Is responsible for locking the activity orientation to either Portrait or landscape based on which have been detected when it is called
     * @param activity	The activity that will go into locked orientation mode
     */
    public static void lockOrientation(final Activity activity) {
        final Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int rotation = display.getRotation();
        final int currentOrientation = activity.getResources().getConfiguration().orientation;
        int orientation = 0;
        // Landscape at rotation 0 or 90 keeps the normal landscape direction and other rotations
        // reverse it; portrait does the same with 0 or 270, so the screen stays as the user sees
        // it.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        // If the orientation is neither landscape nor portrait, 0 is passed, which is the value of
        // SCREEN_ORIENTATION_LANDSCAPE.
        activity.setRequestedOrientation(orientation);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void onLEXAActivityResult(final Activity activity, final int requestCode, final int responseCode, final Intent data) {
        // Results with other request codes are ignored, so an activity can forward all its results
        // here.
        if (requestCode == LEXA_ACTIVITY_REQUEST_CODE) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            Uri treeUri = null;
            // The previously saved URI is read before any new value replaces it.
            final String searchUriPrefs = prefs.getString("URI", null);
            Uri searchUri = null;
            if (searchUriPrefs != null) {
                searchUri = Uri.parse(searchUriPrefs);
            }
            if (responseCode == Activity.RESULT_OK) {
                // Get Uri from Storage Access Framework.
                treeUri = data.getData();
                if (treeUri != null) {
                    // Persist URI in shared preference so that you can use it later.
                    prefs.edit().putString("URI", treeUri.toString()).apply();
                }
            }
            // Any non-OK result returns here without taking permissions.
            if (responseCode != Activity.RESULT_OK) {
                // If the user doesn't pick a directory and just hits back, the old URI is returned again, so, put old value again to preferences. It can be null, also (then this does nothing).
                if (treeUri != null) {
                    prefs.edit().putString("URI", searchUri.toString()).apply();
                }
                return;
            }
            // Grants and then persists read and write access to the chosen tree, using the flags
            // from the result intent, so access survives restarts.
            activity.grantUriPermission(activity.getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(final View view, final ViewTreeObserver.OnGlobalLayoutListener victim) {

        // Before API 16 only the deprecated removal method exists, so the SDK level picks the
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(victim);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(victim);
        }
    }

    public static String replaceExtention(final String path, final String newExtension) {
        // Only the last extension is replaced: "a.tar.gz" with "zip" becomes "a.tar.zip", and a
        // path with no extension gets one appended.
        final String basename = FilenameUtils.removeExtension(path);
        return basename + "." + newExtension;
    }

//    Opens the Storage Access Framework in order to search for the external SD card folder
    private static void triggerStorageAccessFramework(final Activity activity) {
        // ACTION_OPEN_DOCUMENT_TREE needs API 21; checkFolder opens this dialog flow only on
        // Lollipop and later.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, LEXA_ACTIVITY_REQUEST_CODE);
    }

    public static void unlockOrientation(final Activity activity) {
        // Undoes lockOrientation by letting the system choose again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Interpolates lines
     * @param out The place to store result
     * @param ofs output offset for out array
     * @param length of the output
     * @param in	input array
     * @param inLength len of input
     * @param type types 0 for nearest, 1 for linear, 2 for cubic
     */
    void interp(final float[] out, final int ofs, final int length, final float[] in, final int inLength, final int type) {

        // Sample positions run from 1 upward in steps of dw, so the cubic case can read one sample
        // before and two after each position. Example: inLength 11 and length 4 give dw 2 and
        // positions 1, 3, 5, 7, so the highest read is in[9].
        final float dw = (float) (inLength - 3) / (float) length;
        int j = 0;

        for (int i = 0; i < length; i++) {
            final float w = 1.0f + i * dw;
            final int x = (int) w;
            final float t = w - x;
            float v;

            switch (type) {
                case NEAREST:
                    // Nearest sample: t rounds to 0 or 1, choosing in[x] or in[x + 1].
                    v = in[x + (int) (t + 0.5)];
                    break;
                case BILINEAR:
                    v = linear(t, in[x], in[x + 1]);
                    break;
                case BICUBIC:
                    v = cubic(t, in[x - 1], in[x], in[x + 1], in[x + 2]);
                    break;
                default:
                    v = 0;
                    break;
            }
            // Results are written consecutively from out[ofs]; an unknown type writes 0.
            out[j + ofs] = v;
            j++;
        }
    }

    /**
     * Interpolates an image, scaling to a non-square size
     * @param outArr	image is stored here
     * @param outtotalN	number of interpolated points per row
     * @param outlenN	number of rows
     * @param in	input image
     * @param inbiggerN input row length
     * @param intotalN input row count
     * @param type 0 for nearest, 1 for linear, 2 for cubic
     */
    void interp0(final float[] outArr, final int outtotalN, final int outlenN, final float in[][], final int inbiggerN, final int intotalN, final int type) {

        // Each axis uses the same stepping as interp: positions start at 1 and end before count -
        // 2, keeping the 4x4 cubic neighbourhood inside the input.
        final float dy = (float) (intotalN - 3) / (float) outlenN;
        final float dx = (float) (inbiggerN - 3) / (float) outtotalN;

        int k = 0;

        // Output is row-major: outlenN rows of outtotalN values, and the input is indexed
        // in[row][column].
        for (int j = 0; j < outlenN; j++) {
            final float y = j * dy + 1.0f;
            final int iy = (int) y;
            final float ty = y - iy;

            for (int i = 0; i < outtotalN; i++) {
                final float x = i * dx + 1.0f;
                final int ix = (int) x;
                final float tx = x - ix;

                float v;

                switch (type) {
                    case NEAREST:
                        // Choose the nearest
                        v = in[iy + (int) (ty + .5)][ix + (int) (tx + .5)];
                        break;
                    case BILINEAR:
                        // Linear interpolation

                        v = linear(ty, //
                                linear(tx, in[iy + 0][ix + 0], //
                                        in[iy + 0][ix + 1]), //
                                linear(tx, in[iy + 1][ix + 0], //
                                        in[iy + 1][ix + 1]));
                        break;

                    case BICUBIC:
                        // Cubic interpolation

                        v = cubic(ty, //
                                cubic(tx, in[iy - 1][ix - 1], //
                                        in[iy - 1][ix + 0], //
                                        in[iy - 1][ix + 1], //
                                        in[iy - 1][ix + 2]),//
                                cubic(tx, in[iy + 0][ix - 1], //
                                        in[iy + 0][ix + 0], in[iy + 0][ix + 1], in[iy + 0][ix + 2]),//
                                cubic(tx, in[iy + 1][ix - 1], //
                                        in[iy + 1][ix + 0],//
                                        in[iy + 1][ix + 1],//
                                        in[iy + 1][ix + 2]),//
                                cubic(tx, in[iy + 2][ix - 1], //
                                        in[iy + 2][ix + 0], //
                                        in[iy + 2][ix + 1], //
                                        in[iy + 2][ix + 2]));
                        break;
                    default:
                        v = 0;
                        break;
                }
                outArr[k] = v;
                k++;
            }
        }
    }

    /**
     * Interpolation kinds used as switch labels in interp and interp0; any other value produces 0.
     */
    static final int NEAREST = 0;
    static final int BILINEAR = 1;
    static final int BICUBIC = 2;
}
