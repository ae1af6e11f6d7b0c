/*
 * Static helpers for the file browser: classifying paths (root, SD card mount, symbolic link,
 * protected), working out sizes by walking folders or by running du, building the text lines of
 * the properties dialog, showing the go-to-path dialog, and holding a process-wide clipboard for
 * copy or move. The clipboard list and paste mode are static state. setPasteSrcFiles writes them,
 * and getFilesToPaste, getPasteMode and canPaste read them, each under a lock on the class.
 * Property lines start in getFilesProperties, which sorts entries into folders and files and then
 * calls getFileProperties and the size helpers. Those format their output through getSize and
 * getDateTime.
 */
package com.ixvovio.openfile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * <p>Description: Contains a collection of utility
 *     methods for the {@link com.ixvovio.openfile}
 *     package.</p>
 *
 */
public final class Util
{

    /**
     * Log tag, the fully qualified class name.
     */
    private static final String TAG =
            Util.class.getName();
    /**
     * Known mount paths that isSdCard treats as SD card roots; filled once in the static
     * initializer and only read afterwards.
     */
    private static ArrayList<String> sdcards;
    /**
     * Files marked for the next paste. This is null until setPasteSrcFiles is first called, and
     * canPaste answers false while it is null. The caller's list is stored by reference, so later
     * changes to that list show here.
     */
    private static ArrayList<File> COPIED_FILES;
    /**
     * Current paste mode, PASTE_MODE_COPY or PASTE_MODE_MOVE, starting as move; read and written
     * only inside blocks synchronized on Util.class.
     */
    private static int pasteMode = Util.PASTE_MODE_MOVE;

    public static final int PASTE_MODE_COPY = 0;
    public static final int PASTE_MODE_MOVE = 1;

    private Util()
    {
        // Prevent instantiation
    }

    /**
     * Builds the SD card path list once, at class load: first a fixed set of common mount points,
     * then any paths given by the SECONDARY_STORAGE environment variable when it is set.
     */
    static
    {
        sdcards = new ArrayList<> (
                Arrays.asList (
                        "/sdcard",
                        "/sdcard0",
                        "/sdcard1",
                        "/sdcard2",
                        "/mnt/sdcard",
                        "/mnt/sdcard-ext",
                        "/mnt/sdcard0",
                        "/mnt/sdcard1",
                        "/mnt/sdcard2",
                        "/storage/sdcard0",
                        "/storage/sdcard1",
                        "/storage/sdcard2"));

        final String secondaryStorage =
                System.getenv ("SECONDARY_STORAGE");

        if (secondaryStorage != null)
        {
            // The variable may list several paths separated by colons, each added as an entry.
            sdcards.addAll (Arrays.asList (secondaryStorage.split (":")));
        }
    }

    /**
     * Decides whether the clipboard contents may be pasted into path. Only folders among the
     * copied files can block the paste, since plain files are skipped. A folder blocks it when
     * path is that folder or lies below it, unless path has the same parent as the folder.
     */
    public static boolean canPaste (final File path)
    {
        final ArrayList<File> copiedFiles = Util.getFilesToPaste ();

        // With no clipboard set there is nothing to paste.
        if (copiedFiles == null)
        {
            return false;
        }

        for (final File src : copiedFiles)
        {
            if (src.isFile ())
            {
                continue;
            }

            try
            {
                // Canonical paths resolve links and ".." so the test works on real locations. The
                // destination must be the source or lie below it, so /a/bc does not match /a/b.
                if (path.getCanonicalPath ().equals (src.getCanonicalPath ())
                        || path.getCanonicalPath ()
                        .startsWith (src.getCanonicalPath () + File.separator))
                {
                    // A destination inside a copied folder is refused unless it has the same
                    // parent as that folder. Source /a/b with destination /a/b/c gives parents
                    // /a/b and /a, so this returns false. A destination equal to the source has
                    // the same parent and passes.
                    if (!path.getParentFile ()
                            .equals (src.getParentFile ()))
                    {
                        return false;
                    }
                }
            }
            catch (final Exception e)
            {
                // Any failure while testing, such as an IOException from resolving a canonical
                // path, refuses the paste.
                return false;
            }
        }

        // Reached when the list is empty, holds only files, or no copied folder contains the
        // destination.
        return true;
    }

    /**
     * Deletes a file, or a folder with all its contents, through FileUtils.forceDelete. Any
     * IOException is turned into false instead of being thrown on.
     */
    public static boolean delete (final File file)
    {
        try
        {
            FileUtils.forceDelete (file);

            return true;
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /**
     * Wraps the formatted modification date in the mtime_is template for the properties dialog.
     */
    private static String getDateTime (final Date date,
                                       final OpenFileActivity context)
    {
        return context.getString (R.string.mtime_is,
                                  Helper.getFormattedModificationDate (context,
                                                                       date));
    }

    /**
     * Computes the size of the folder recursively by
     * iterating over files and folders contained in
     * it.
     *
     * @param folder the folder for which the size
     *               should be determined
     * @return the size of the folder
     */
    public static long getDirSize (final File folder)
    {
        // Null, missing paths and non-directories count as zero, which also ends the recursion for
        // entries that are neither files nor folders.
        if (!Util.isValidDir (folder))
        {
            return 0;
        }

        final File[] files = folder.listFiles ();

        // listFiles gives null when the folder cannot be listed, so an unreadable folder adds
        // nothing.
        if (files == null)
        {
            return 0;
        }

        long size = 0;

        for (final File file : files)
        {
            if (file.isFile ())
            {
                size += file.length ();
            }
            else
            {
                try
                {
                    // Links to folders are not followed, so a link pointing back up the tree
                    // cannot recurse forever and linked content is not counted twice. When the
                    // link test itself throws, the entry is skipped.
                    if (!Util.isSymlink (file))
                    {
                        size += Util.getDirSize (file);
                    }
                }
                catch (final IOException ignored) {}
            }
        }

        return size;
    }

    /**
     * Computes the total size of all files from all given directories. Be aware that this routine needs to
     * access every file in the directories and sub-directories so it takes a while.
     *
     * @param dirs - list of directories who's size we are going to know
     *
     * @return total size of all files in the given directory list (or 0 if directory list is empty)
     */
    public static long getDirSize (final ArrayList<FileListEntry> dirs)
    {
        long size = 0;
        File dir;

        for (final FileListEntry entry : dirs)
        {
            dir = entry.getFile ();

            // Folders are walked recursively. Anything else uses File.length, which gives 0 for a
            // path that does not exist.
            if (dir.isDirectory ())
            {
                size += Util.getDirSize (dir);
            }
            else
            {
                size += dir.length ();
            }
        }

        return size;
    }

    /**
     * Asks the system du tool for the byte size of folder and of each direct child, and returns a
     * map from each path, as du prints it, to its size. du runs with an empty environment and the
     * system root directory as its working directory. The folder is passed in canonical form, so
     * keys start with the canonical path, not the one the caller gave.
     */
    public static Map<String, Long> getDirSizes (final File folder)
    {
        final Map<String, Long> sizes = new HashMap<> ();
        
        try
        {
            final Process process =
                    Runtime.getRuntime ().exec (
                            new String[] {"/system/bin/du", "-b", "-d1",
                                          folder.getCanonicalPath ()},
                            new String[0],
                            Environment.getRootDirectory ());

            final BufferedReader reader =
                    new BufferedReader (
                            new InputStreamReader (
                                    process.getInputStream ()));

            String      line;

            try
            {
                while ((line = reader.readLine ()) != null)
                {
                    // The line is split into at most two parts, so a path containing spaces stays
                    // whole in the second column; a line "4096<tab>/a/b c" gives size 4096 and key
                    // "/a/b c".
                    final String[]  columns =
                            line.split ("\\s+", 2);

                    final Long      size =
                            Long.parseLong (columns[0]);

                    sizes.put (columns[1], size);
                }
            }
            finally
            {
                // The process is stopped and the reader closed even when parsing throws.
                process.destroy ();
                reader.close ();
            }
        }
        catch (final IOException e)
        {
            // If du cannot be started or read, the failure is logged and the sizes gathered so
            // far, possibly none, are returned.
            Log.w (Util.TAG,
                   "Could not execute DU command for "
                   + folder.getAbsolutePath (),
                   e);
        }

        return sizes;
    }

    public static File getDownloadsFolder ()
    {
        // Builds the path from a fixed /sdcard prefix rather than asking the platform for the
        // storage location.
        return new File ("/sdcard/" + Environment.DIRECTORY_DOWNLOADS);
    }

    public static File getExternalFilesDir (final String folder)
    {
        // Uses the same fixed /sdcard prefix, with folder appended as a relative name.
        return new File ("/sdcard/" + folder);
    }

    /**
     * Builds the properties lines for one entry from the first case that matches. An SD card mount
     * shows total capacity and free space. An entry with loaded or cached audio data shows path,
     * date, size and its audio fields. A plain file shows path, date and size, and a folder shows
     * path, date and its recursive size. Anything else shows only path and date.
     */
    public static CharSequence[] getFileProperties (final FileListEntry entry,
                                                    final OpenFileActivity context)
    {
        // For SD cards, show the total capacity and free
        // space instead of the size.
        if (Util.isSdCard (entry.getFile ()))
        {
            // The figures come from the mount point of the selected card.
            final StatFs stats =
                    new StatFs (entry.getFile ()
                            .getPath ());

            // Block counts are cast to long before multiplying because the int product can
            // overflow: 1,000,000 blocks of 4096 bytes is 4,096,000,000, above the int maximum of
            // 2,147,483,647.
            final long freeSpace =
                    (long) stats.getAvailableBlocks ()
                    * stats.getBlockSize ();

            return new CharSequence[] {
                    context.getString (R.string.total_capacity,
                                       Util.getSize (
                                               (long) stats.getBlockCount ()
                                               * stats.getBlockSize (),
                                               context)),
                    context.getString (R.string.free_space,
                                       Util.getSize (freeSpace, context))
            };
        }
        else if (entry.isLoaded () || entry.isCached ())
        {
            final String format;
            final int channels = entry.getChannels ();

            // One and two channels have fixed mono and stereo wording. Any other count, 6 for
            // instance, is filled into the generic channels template.
            if (channels == 1)
            {
                format = context
                             .getResources ()
                             .getString (R.string.file_description_mono);
            }
            else if (channels == 2)
            {
                format = context
                             .getResources ()
                             .getString (R.string.file_description_stereo);
            }
            else
            {
                format = context
                             .getResources ()
                             .getString (R.string.file_description_channels,
                                         channels);
            }

            return new CharSequence[] {
                    context.getString (R.string.filepath_is,
                                       entry.getFile ().getAbsolutePath ()),
                    Util.getDateTime (entry.getLastModified (), context),
                    Util.getSize (entry.getSize (), context),
                    context.getString (
                            R.string.duration_is,
                            Helper.formatMsToTextHMSMs (
                                    context,
                                    entry.getDuration ())),
                    context.getString (R.string.channels_is, format),
                    context.getString (R.string.samplerate_is, entry.getSampleRate ()),
                    context.getString (R.string.bitdepth_is, entry.getBitDepth ()),
                    context.getString (R.string.bitrate_is, entry.getBitrate ())
            };
        }
        else if (entry.getFile ().isFile ())
        {
            return new CharSequence[] {
                    context.getString (R.string.filepath_is,
                                       entry.getFile ().getAbsolutePath ()),
                    Util.getDateTime (entry.getLastModified (), context),
                    Util.getSize (entry.getSize (), context)
            };
        }
        else if (entry.getFile ().isDirectory ())
        {
            // The folder's size is found by walking it at call time, so a large tree makes this
            // slow.
            return new CharSequence[] {
                    context.getString (R.string.filepath_is,
                                       entry.getFile ().getAbsolutePath ()),
                    Util.getDateTime (entry.getLastModified (), context),
                    Util.getSize (Util.getDirSize (entry.getFile ()), context)
            };
        }

        // Reached for paths that are neither files nor folders, for example ones that no longer
        // exist.
        return new CharSequence[] {
                context.getString (R.string.filepath_is,
                                   entry.getFile ().getAbsolutePath ()),
                Util.getDateTime (entry.getLastModified (), context)
        };
    }

    /**
     * Builds the properties lines for a selection of several entries. Entries are split into
     * folders and everything else. A group with more than one member gets a count heading and a
     * combined size. A group with exactly one member gets a named heading followed by that entry's
     * own lines from getFileProperties. Folder lines come before file lines, and an empty group
     * adds nothing.
     */
    public static CharSequence[] getFilesProperties (final ArrayList<FileListEntry> entries,
                                                     final OpenFileActivity context)
    {
        final ArrayList<CharSequence>   properties = new ArrayList<> ();
        final ArrayList<FileListEntry>  files = new ArrayList<> ();
        final ArrayList<FileListEntry>  folders = new ArrayList<> ();

        for (final FileListEntry entry : entries)
        {
            if (entry.getFile ().isDirectory ())
            {
                folders.add (entry);
            }
            else
            {
                // Anything that is not a folder, including a path that has vanished, is counted as
                // a file.
                files.add (entry);
            }
        }

        if (folders.size () > 1)
        {
            properties.add (context.getString (R.string.folders_properties,
                                               folders.size ()));
            properties.add (Util.getSize (Util.getDirSize (folders), context));
        }
        else if (folders.size () == 1)
        {
            properties.add (context.getString (R.string.folder_properties,
                                               folders.get (0).getName ()));

            for (final CharSequence property : Util.getFileProperties (folders.get (0),
                                                                       context))
            {
                properties.add (property);
            }

        }

        if (files.size () > 1)
        {
            long totalDuration = 0;

            properties.add (context.getString (R.string.files_properties,
                                               files.size ()));
            properties.add (Util.getSize (Util.getDirSize (files), context));

            // The duration line sums getDuration over every file in the group; files of 90000 ms
            // and 30000 ms give 120000 ms.
            for (final FileListEntry entry : files)
            {
                totalDuration += entry.getDuration ();
            }

            properties.add (context.getString (R.string.duration_is,
                                               Helper.formatMsToTextHMSMs (context,
                                                                           totalDuration)));
        }
        else if (files.size () == 1)
        {
            properties.add (context.getString (R.string.file_properties,
                                               files.get (0).getName ()));

            for (final CharSequence property : Util.getFileProperties (files.get (0),
                                                                       context))
            {
                properties.add (property);
            }
        }

        return properties.toArray (new CharSequence[properties.size ()]);
    }

    public static ArrayList<File> getFilesToPaste ()
    {
        // The shared list itself is returned, not a copy; the lock only makes sure the latest
        // reference is seen.
        synchronized (Util.class)
        {
            return Util.COPIED_FILES;
        }
    }

    /**
     * Recursive size like getDirSize, but it descends into any path that reports being a
     * directory, links included. A folder that cannot be listed counts as zero.
     */
    public static long getFolderSize (final File path)
    {
        long size = 0;
        File[] children;

        if (path.isDirectory ())
        {
            children = path.listFiles ();

            if (children == null)
            {
                return 0;
            }

            for (final File child : children)
            {
                size += Util.getFolderSize (child);
            }
        }
        else
        {
            size = path.length ();
        }

        return size;
    }

    public static int getPasteMode ()
    {
        synchronized (Util.class)
        {
            return Util.pasteMode;
        }
    }

    /**
     * Formats a size as the size_is line with the readable value, followed by the exact byte count
     * in parentheses.
     */
    private static String getSize (final long size,
                                   final OpenFileActivity context)
    {
        return context.getString (
                       R.string.size_is,
                       Helper.bytes2String (context, size))
               + " ("
               + Helper.bytes2StringBytes (context, size)
               + ")";
    }

    /**
     * Method to show a dialog which asks the user for a path of a
     * folder to which OpenFileActivity is supposed to navigate detailed
     * file and folder contents.
     *
     * @param path The default path for which the dialog is to be shown.
     * @param context The activity which acts as the context of this call.
     */
    public static void gotoPath (final String path, final OpenFileActivity context)
    {
        Util.gotoPath (path, context, null);
    }

    /**
     * Method to show a dialog which asks the user for a path of a
     * folder to which OpenFileActivity is supposed to navigate detailed
     * file and folder contents.
     *
     * @param path The default path for which the dialog is to be shown.
     * @param mContext The activity which acts as the context of this call.
     * @param onCancelCallback The callback which is called when the dialog
     *                         is cancelled.
     */
    public static void gotoPath (final String path, final OpenFileActivity mContext,
                                 final CancellationCallback onCancelCallback)
    {
        // Single-line input field with URI input type that holds the target path.
        final EditText input = new EditText (mContext);

        input.setInputType (InputType.TYPE_TEXT_VARIATION_URI);

        input.setSingleLine ();

        new AlertDialog.Builder (mContext)
                .setTitle (mContext.getString (R.string.goto_path))
                .setView (input)
                .setPositiveButton (
                        android.R.string.ok,
                        new DialogInterface.OnClickListener ()
                        {
                            @Override
                            public void onClick (final DialogInterface dialogInterface,
                                                 final int i)
                            {
                                // The field is read at click time, so it holds the user's edits
                                // rather than the default path.
                                final CharSequence path = input.getText ();

                                try
                                {
                                    final File file = new File (path.toString ());

                                    // Anything that is not an existing directory goes through the
                                    // same catch as real errors, so the user sees one "path does
                                    // not exist" message. Exceptions thrown by listContents land
                                    // there too.
                                    if (!file.isDirectory () || !file.exists ())
                                    {
                                        throw new FileNotFoundException ();
                                    }

                                    mContext.listContents (file);
                                }
                                catch (final Exception e)
                                {
                                    Log.e (Util.TAG,
                                           "Error navigating to path" + path,
                                           e);

                                    new AlertDialog.Builder (mContext)
                                            .setTitle (mContext.getString (R.string.error))
                                            .setMessage (mContext.getString (R.string.path_not_exist))
                                            .show ();
                                }
                            }
                        })
                .setNegativeButton (
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener ()
                        {
                            @Override
                            public void onClick (final DialogInterface dialogInterface,
                                                 final int i)
                            {
                                // The cancel callback is run only from this button.
                                dialogInterface.dismiss ();

                                if (onCancelCallback != null)
                                {
                                    onCancelCallback.onCancel ();
                                }
                            }
                        })
                .show ();

        // The field is filled after show; it was already placed in the dialog, so the dialog
        // appears prefilled with path as an editable default.
        input.setText (path);
    }

    public static boolean isProtected (final File path)
    {
        // A path counts as protected only when it can be neither read nor written; having either
        // permission makes it unprotected.
        return !path.canRead () && !path.canWrite ();
    }

    public static boolean isRoot (final File file)
    {
        // True only when the absolute path is "/". A relative path is first resolved against the
        // working directory.
        return file.getAbsolutePath ().equals ("/");
    }

    /**
     * Utility method to check whether the given file f is an
     * SD card or not.
     *
     * @param f the file to check
     *
     * @return {@code true} if f is an SD card, {@code false}
     *         otherwise.
     */
    public static boolean isSdCard (final File f)
    {
        try
        {
            // The primary external storage is compared in canonical form on both sides, so a link
            // to it matches. Entries in the sdcards list are compared as they are written.
            return f.getCanonicalPath ().equals (
                           Environment.getExternalStorageDirectory ()
                            .getCanonicalPath ())
                   || Util.sdcards.contains (
                            f.getCanonicalPath ());
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /**
     * Reports whether the last component of file is a symbolic link. The parent is resolved to
     * canonical form first, so links higher up the path do not count, and then the canonical form
     * is compared with the absolute one. With /x/link pointing to /y, the parent /x resolves to
     * itself and the canonical file is /y. Since /y differs from /x/link, the result is true.
     */
    public static boolean isSymlink (File file) throws IOException
    {
        if (file.getParent () != null)
        {
            file = new File (file.getParentFile ().getCanonicalFile (),
                             file.getName ());
        }

        return !file.getCanonicalFile ().equals (file.getAbsoluteFile ());
    }

    private static boolean isValidDir (final File dir)
    {
        // Null-safe check that stops getDirSize on missing or non-folder paths.
        return dir != null
               && dir.exists ()
               && dir.isDirectory ();
    }

    public static String prepareSize (final FileListEntry entry,
                                      final Context context)
    {
        // Short size text for a list row. A protected path gives the system_path text and a
        // regular file gives its formatted size. Folders give an empty string, as does any check
        // that throws, in which case the exception is logged.
        final File file = entry.getFile ();

        try
        {
            if (Util.isProtected (file))
            {
                return context.getString (R.string.system_path);
            }
            else if (entry.getFile ().isFile ())
            {
                return Helper.bytes2String (context, entry.getSize ());
            }
        }
        catch (final Exception e)
        {
            Log.e (Util.class.getName (), e.getMessage ());
        }

        return "";
    }

    public static String prepareSizeWithTitle (final FileListEntry entry,
                                               final Context context)
    {
        // Same cases as prepareSize, but a file's size is wrapped in the size_is template.
        final File file = entry.getFile ();

        try
        {
            if (Util.isProtected (file))
            {
                return context.getString (R.string.system_path);
            }
            else if (entry.getFile ().isFile ())
            {
                return context.getString (R.string.size_is,
                                          Helper.bytes2String (context,
                                                               entry.getSize ()));
            }
        }
        catch (final Exception e)
        {
            Log.e (Util.class.getName (), e.getMessage ());
        }

        return "";
    }

    public static void setPasteSrcFiles (final ArrayList<File> files, final int pasteMode)
    {
        // Both values are set under the same lock on Util.class that the getters take.
        synchronized (Util.class)
        {
            Util.COPIED_FILES = files;
            // The mode is reduced modulo 2, so 2 becomes PASTE_MODE_COPY and 3 becomes
            // PASTE_MODE_MOVE.
            Util.pasteMode = pasteMode % 2;
        }
    }
}
