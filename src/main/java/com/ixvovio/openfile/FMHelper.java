/*
 * Gathers UI-side file helpers for an ActivitySDCard: dp/pixel conversion, bitmap byte encoding,
 * media description text, write-access checks, and the delete, create-folder and rename flows.
 * checkFolder may find an SD-card folder that is not writable. In that case it shows a dialog
 * whose Open button starts the folder picker with REQUEST_CODE_LEXA. The calling flow then parks
 * the pending paths and an operation code (0 delete, 3 mkdir, 4 rename) on the activity's public
 * fields, so the activity can resume after the picker returns. Folder creation loops: mkdir's name
 * dialog calls mkDir, which reopens mkdir when the name already exists.
 */
package com.ixvovio.openfile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.filesystem.FileUtil;
import com.ixvovio.openfile.filesystem.HFile;
import com.ixvovio.openfile.filesystem.Operations;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.openfile.services.DeleteTask;
import com.ixvovio.openfile.utils.OpenMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * ************* HELPER METHODS FOR MANIPULATING FILES ****************************
 */

public class FMHelper {


  /*
   * Indicates the folder doesn't exist or isn't writable
   */
  public static final int DOESNT_EXIST = 0;

  /**
   * Folder is on the external SD card and needs storage access to be granted.
   */
  public static final int CAN_CREATE_FILES = 2;
  /**
   * Folder is on the external SD card or is writable.
   */
  public static final int WRITABLE_OR_ON_SDCARD = 1;
  /**
   * Request code given to startActivityForResult for the folder picker; the activity tells the
   * picker's result apart by this value.
   */
  public static final int REQUEST_CODE_LEXA = 3;
  /**
   * Activity that hosts the dialogs and toasts, launches the picker and holds the
   * pending-operation fields written here.
   */
  private ActivitySDCard mainActivity;
  public FMHelper(ActivitySDCard mainActivity) {
    this.mainActivity = mainActivity;
  }

  /**
   * Converts dp to pixel
   */
  public static float convertDpToPixel(float dp, Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // densityDpi / 160 is the density scale, since 160 dpi is Android's baseline; at 480 dpi, 10
    // dp gives 10 * 3 = 30 px.
    float px = dp * (metrics.densityDpi / 160f);
    return px;
  }

  /**
   * Converts pixel to dp
   */
  public static float convertPixelsToDp(float px, Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Inverse of convertDpToPixel: at 320 dpi, 50 px gives 50 / 2 = 25 dp.
    float dp = px / (metrics.densityDpi / 160f);
    return dp;
  }

  public static byte[] getBytes(Bitmap bitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // JPEG at quality 80 is lossy and keeps no alpha channel, so getImage(getBytes(b)) gives a
    // close copy rather than the same pixels.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
    return stream.toByteArray();
  }

  @NonNull
  public static String getFileDescriptionString(Context context, FileListEntry listEntry,
                                                boolean withDuration) {
    // The extension is upper-cased for display, so "take.wav" shows as "WAV".
    String upperExt = FilenameUtils.getExtension(listEntry.getName())
            .toUpperCase();
    String channelsStr;
    int channels = listEntry.getChannels();
    // Counts 1 and 2 get the mono and stereo words; any other count, including 0, goes into the
    // numeric channels format.
    if (channels == 1) {
      channelsStr = context.getResources().getString(R.string.file_description_mono);
    } else if (channels == 2) {
      channelsStr = context.getResources().getString(R.string.file_description_stereo);
    } else {
      channelsStr = context.getResources().getString(R.string.file_description_channels, channels);
    }
    String description = context.getResources().getString(R.string.fm_mediafile_description,
            upperExt, listEntry.getSampleRate() / 1000, listEntry.getBitDepth(), channelsStr);

    // Both branches append the bitrate and its unit; only withDuration inserts the formatted
    // length between, giving "<base> | <duration> | 320 <unit>" for a 320 bitrate.
    if (withDuration) {
      description = description + " | " + Helper.formatMsToTextSec_HoursCheck(listEntry.getDuration())
              + " | " + listEntry.getBitrate() + " " +
              context.getResources().getString(R.string.fm_bitrate_unit);
    } else {
      description = description + " | " + listEntry.getBitrate() + " " +
              context.getResources().getString(R.string.fm_bitrate_unit);
    }
    return description;
  }

  public static Bitmap getImage(byte[] image) {
    // Decodes the whole array; BitmapFactory returns null when the bytes are not a decodable
    // image.
    return BitmapFactory.decodeByteArray(image, 0, image.length);
  }

  /**
   * Launches the SAF chooser to pick a writable path
   */
  private void triggerStorageAccessFramework() {
    // ACTION_OPEN_DOCUMENT_TREE lets the user choose a folder tree to grant access to; the choice
    // arrives in the activity's onActivityResult under REQUEST_CODE_LEXA.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    mainActivity.startActivityForResult(intent, REQUEST_CODE_LEXA);
  }

  /**
   * Ensures the folder is able to write files on it
   *
   * @param folder
   * @return {@value DOESNT_EXIST}, {@value WRITABLE_OR_ON_SDCARD} or {@value CAN_CREATE_FILES}
   */
  public int checkFolder(final File folder, Context context) {
    // Lollipop and later treat external SD-card folders apart, because plain file writes there may
    // fail and storage access is checked too.
    boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    if (lollipop) {
      boolean isOnExtSdCard = FileUtil.isOnExtSdCard(folder, context);
      if (isOnExtSdCard) {
        // A missing path or a plain file on the SD card gives DOESNT_EXIST and shows no dialog.
        if (!folder.exists() || !folder.isDirectory()) {
          return DOESNT_EXIST;
        } else {
          // When neither normal nor storage-access writing works, the guide dialog is shown here
          // as a side effect before CAN_CREATE_FILES is returned, so callers do not show it
          // themselves.
          if (!FileUtil.isWritableNormalOrSaf(folder, context)) {
            guideDialogForLEXA(folder.getPath());
            return CAN_CREATE_FILES;
          }
          return WRITABLE_OR_ON_SDCARD;
        }
      } else {
        // Off the SD card, writability is probed through a child named DummyFile in the folder;
        // the answer only picks WRITABLE_OR_ON_SDCARD or DOESNT_EXIST.
        if (FileUtil.isWritable(new File(folder, "DummyFile")))
          return WRITABLE_OR_ON_SDCARD;
        else
          return DOESNT_EXIST;
      }
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
      // Assume that Kitkat workaround works
      if (FileUtil.isOnExtSdCard(folder, context))
        return WRITABLE_OR_ON_SDCARD;
      else if (FileUtil.isWritable(new File(folder, "DummyFile")))
        return WRITABLE_OR_ON_SDCARD;
      else
        return DOESNT_EXIST;
    } else {
      // Remaining API levels, below KitKat and the one between KitKat and Lollipop, get no SD-card
      // case; only the probe decides.
      if (FileUtil.isWritable(new File(folder, "DummyFile")))
        return WRITABLE_OR_ON_SDCARD;
      else
        return DOESNT_EXIST;
    }
  }

  public void deleteFiles(final ArrayList<BaseFile> files) {
    // A null list is ignored, but an empty list throws at get(0). The first entry alone picks the
    // route for the whole batch.
    if (files == null) return;
    // SMB files skip the local write check and go straight to DeleteTask.
    if (files.get(0).isSmb()) {
      new DeleteTask(null, mainActivity).execute(files);
      return;
    }
    // The first file's parent folder is checked, and checkFolder may already have shown the access
    // dialog.
    int mode = checkFolder(new File(files.get(0).getPath()).getParentFile(), mainActivity);
    // Access is pending, so the list and operation code 0 are parked on the activity to resume
    // after the picker; nothing is deleted now.
    if (mode == CAN_CREATE_FILES) {
      mainActivity.oparrayList = files;
      mainActivity.operation = 0;
    } else if (mode == WRITABLE_OR_ON_SDCARD || mode == DOESNT_EXIST) {
      new DeleteTask(null, mainActivity).execute(files);
    } else {
      Toast.makeText(mainActivity, R.string.not_allowed, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Builds a MaterialDialog from the lexadrawer layout, whose text wraps path between two string
   * resources. Open launches the picker. Cancel only shows an error toast and leaves any parked
   * operation fields as they are.
   */
  public void guideDialogForLEXA(final String path) {
    MaterialDialog.Builder x = new MaterialDialog.Builder(mainActivity);
    x.title(R.string.needsaccess);
    LayoutInflater layoutInflaterAndroid = (LayoutInflater)
            mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View dialogView = layoutInflaterAndroid.inflate(R.layout.lexadrawer, null);
    x.customView(dialogView, true);
    // textview
    TextView textView = (TextView) dialogView.findViewById(R.id.description);
    textView.setText(mainActivity.getResources().getString(R.string.needsaccesssummary) + path
            + mainActivity.getResources().getString(R.string.needsaccesssummary1));
    ImageView imageView = (ImageView) dialogView.findViewById(R.id.icon);
    imageView.setImageResource(R.drawable.sd_operate_step);
    x.positiveText(R.string.open);
    x.negativeText(R.string.cancel);
    x.callback(new MaterialDialog.ButtonCallback() {
      @Override
      public void onNegative(MaterialDialog dialog) {
        Toast.makeText(mainActivity, R.string.error, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onPositive(MaterialDialog dialog) {
        triggerStorageAccessFramework();
      }
    });
    MaterialDialog dialog = x.build();
    dialog.show();
  }

  /**
   * Asks Operations to create f and routes each outcome. Success refreshes the activity's list, an
   * existing name reopens the name dialog, a storage-access need parks the path with operation 3,
   * and an invalid name shows a toast.
   */
  public void mkDir(final HFile f) {
    final Toast toast = Toast.makeText(mainActivity,
            mainActivity.getString(R.string.creatingfolder), Toast.LENGTH_SHORT);
    // The progress toast is kept so the non-success paths can cancel it before showing their own
    // message; on success it is left to expire.
    toast.show();
    Operations.mkdir(f, mainActivity, new Operations.ErrorCallBack() {
      @Override
      public void done(final HFile f, final boolean b) {
        mainActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (b) {
              mainActivity.updateList();
            } else {
              Toast.makeText(mainActivity, mainActivity.getString(R.string.operationunsuccesful),
                      Toast.LENGTH_SHORT).show();
            }
          }
        });
      }

      @Override
      public void exists(final HFile f) {
        mainActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (toast != null) {
              toast.cancel();
            }
            Toast.makeText(mainActivity, mainActivity.getString(R.string.folderexist),
                    Toast.LENGTH_SHORT).show();
            // Reopens the name dialog in the same mode and parent folder so the user can try
            // another name, which comes back into mkDir on OK.
            mkdir(f.getMode(), f.getParent());
          }
        });
      }

      @Override
      public void launchSAF(HFile hFile) {
        if (toast != null) {
          toast.cancel();
        }
        mainActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Stores the outer f, the folder that was requested, rather than the callback's hFile
            // argument.
            mainActivity.oppathe = f.getPath();
            mainActivity.operation = 3;
            guideDialogForLEXA(mainActivity.oppathe);
          }
        });
      }

      @Override
      public void launchSAF(HFile f, HFile hFile) {

      }

      @Override
      public void invalidName(final HFile f) {
        mainActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (toast != null) {
              toast.cancel();
            }
            Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_name) + ": "
                    + f.getName(), Toast.LENGTH_LONG).show();
          }
        });
      }
    });
  }

  /**
   * Shows a folder-name dialog whose OK joins path + "/" + name and passes it to mkDir, so
   * /sdcard/Music and Loops give /sdcard/Music/Loops. The name is not trimmed or checked here; bad
   * names come back through mkDir's invalidName callback.
   */
  public void mkdir(final OpenMode openMode, final String path) {
    android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(mainActivity);
    builder.setTitle(mainActivity.getString(R.string.create_folder));
    final EditText input = new EditText(mainActivity);
    input.setHint(mainActivity.getString(R.string.enter_folder_name));
    input.setSingleLine();
    builder.setView(input);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface p1, int p2) {
        Editable v = input.getText();
        mkDir(new HFile(openMode, path + "/" + v));
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    // The dialog is created before the watcher is added so that handleText can reach its positive
    // button.
    final android.support.v7.app.AlertDialog alertDialog = builder.create();
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        handleText();
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

      }

      private void handleText() {
        Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK is enabled only while the field holds at least one character; spaces alone count as a
        // name.
        if (input.getText().length() == 0) {
          ok.setEnabled(false);
        } else {
          ok.setEnabled(true);
        }
      }
    });
    alertDialog.show();
    // AlertDialog buttons exist only once the dialog is shown, so OK is disabled after show(); the
    // dialog opens with the empty name not accepted.
    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
  }

  /**
   * If file is on ext sd card >= KitKat then move operations must take place with proper
   * workarounds
   */
  public boolean needMove(File file, Context context) {
    // True on KitKat, or on Lollipop and later, for SD-card files. The level between them and all
    // older levels give false.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ||
            Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) &&
            FileUtil.isOnExtSdCard(file, context);
  }

  /**
   * Renames oldPath to newPath, both in the same mode. Success sends a local "loadlist" broadcast
   * instead of calling updateList, so the list is refreshed only by a receiver for that action.
   */
  public void rename(final OpenMode mode, final String oldPath, final String newPath, final
  Activity context) {
    final Toast toast = Toast.makeText(context, context.getString(R.string.renaming),
            Toast.LENGTH_SHORT);
    toast.show();
    Operations.rename(new HFile(mode, oldPath), new HFile(mode, newPath), context,
            new Operations.ErrorCallBack() {
              public void done(final HFile hFile, final boolean b) {
                context.runOnUiThread(new Runnable() {
                  public void run() {
                    if (b) {
                      Intent loadList = new Intent("loadlist");
                      LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(loadList);
                    } else
                      Toast.makeText(context, context.getString(R.string.operationunsuccesful),
                              Toast.LENGTH_SHORT).show();
                  }
                });
              }

              public void exists(final HFile hFile) {
                context.runOnUiThread(new Runnable() {
                  public void run() {
                    if (toast != null) toast.cancel();
                    Toast.makeText(mainActivity, context.getString(R.string.fileexist),
                            Toast.LENGTH_SHORT).show();
                  }
                });
              }

              public void launchSAF(HFile hFile) {

              }

              public void launchSAF(final HFile hFile, final HFile hFile1) {
                context.runOnUiThread(new Runnable() {
                  public void run() {
                    if (toast != null) toast.cancel();
                    // Both old and new paths are parked with operation code 4, and the dialog
                    // names the new path from oppathe1.
                    mainActivity.oppathe = hFile.getPath();
                    mainActivity.oppathe1 = hFile1.getPath();
                    mainActivity.operation = 4;
                    guideDialogForLEXA(mainActivity.oppathe1);
                  }
                });
              }

              public void invalidName(final HFile hFile) {
                context.runOnUiThread(new Runnable() {
                  public void run() {
                    if (toast != null) toast.cancel();
                    Toast.makeText(context, context.getString(R.string.invalid_name) + ": " +
                            hFile.getName(), Toast.LENGTH_LONG).show();
                  }
                });
              }
            });
  }

}
