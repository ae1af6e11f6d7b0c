/*
 * Shows a dialog where the user picks a folder, base name and codec for exporting the sound file
 * held by EditActivity, then runs that export. The folder, name, extension and selection range
 * come from the arguments or from saved state. A delayed post then fills the widgets and adds a
 * child ExportFragment for the chosen codec. An OK click runs its checks in a fixed order and
 * either opens a resample dialog or starts the exporter, asking first before it overwrites a file.
 * The exporter reports back through reportSaveEnded, which deletes failed output, moves temporary
 * output where needed, shows errors and dismisses the dialog.
 */
package com.ixvovio.export;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.effects.EffectResample;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.filesystem.RootHelper;
import com.ixvovio.openfile.services.MoveFiles;
import com.ixvovio.openfile.utils.OpenMode;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;

public class SaveAsDialog extends AppCompatDialogFragment implements SaveEndedListener,
        AdapterView.OnItemSelectedListener, TextWatcher, View.OnClickListener {
    private Activity mActivity;
    private Handler mHandler;
    /**
     * Non-null only while an export writes to a temporary file; reportSaveEnded then moves that
     * file to this full path.
     */
    private String mMoveDestinationFullName;
    /**
     * Set for the length of onClick so that a second click arriving during handling is ignored.
     */
    private boolean clickBlocked;

    /**
     * Fragments are recreated through a public no-argument constructor, so all data travels in the
     * arguments Bundle instead.
     */
    public SaveAsDialog() {

    }

    private Button btnSelectOutputFolder;

    private boolean mSaveSelectionOnly;
    /**
     * Screen positions of the selection; save and checkSpace convert them to file frames with
     * screenFrameToFileFrameWithCorrection.
     */
    private int mStartScreenPos;
    private int mEndScreenPos;

    protected SoundFile mSoundFile;
    private ExportFragment mExporter;
    /**
     * Always includes the leading dot, for example ".wav", because the codec list entries are
     * stored without it.
     */
    private String mExtention;
    private String mFolder, mFileName;
    private ArrayList<String> mCodecItems;
    private Spinner mSpinnerCodec;
    private EditText etOutputFile;
    private TextView tvExtention, tvFolder;
    private Button btnOk;
    private Button btnCancel;
    /**
     * True while this class sets the widgets itself, so afterTextChanged and onItemSelected do not
     * treat those changes as user edits.
     */
    private boolean mBlockTextChange;
    /**
     * Index into mCodecItems; -1 when the current extension is not in the list.
     */
    private int mCurSelection;
    /**
     * Tag of the child exporter fragment, used to find it again after the dialog is recreated.
     */
    final String INITIAL_FRAG = "initial_fragment";

    /**
     * Create a new instance of the dialog.
     */

    public static SaveAsDialog newInstance(String absolutePath) {
        // Whole-file export: both positions are 0 and the selection flag is false.
        return newInstance(absolutePath, 0, 0, false);
    }

    public static SaveAsDialog newInstance(String absolutePath, int startScreenPos,
                                                       int endScreenPos, boolean saveSelectionOnly) {

        SaveAsDialog dialog = new SaveAsDialog();
        // For "/sdcard/a/song.mp3" this gives ".mp3", folder "/sdcard/a" and base name "song".
        String extention = "." + FilenameUtils.getExtension(absolutePath);
        String srcFolder = FilenameUtils.getFullPathNoEndSeparator(absolutePath);
        String fileName = FilenameUtils.getBaseName(absolutePath);

        Bundle args = new Bundle();

        // An unsupported extension falls back to ".wav", so both the unique-name check and the
        // later exporter lookup use a supported format.
        if (!ExportFactory.isFilenameSupported(absolutePath))
            extention = ".wav";
        // The name is made unique against the source folder using the final extension, so the
        // default choice does not overwrite an existing file.
        fileName = getUniqueName(srcFolder, fileName, extention);


        // These keys must match setDataFromBundle and onSaveInstanceState.
        args.putString("mFolder", srcFolder);
        args.putString("mFileName", fileName);
        args.putString("mExtention", extention);
        args.putBoolean("mSaveSelectionOnly", saveSelectionOnly);
        args.putInt("mStartScreenPos", startScreenPos);
        args.putInt("mEndScreenPos", endScreenPos);
        dialog.setArguments(args);

        return dialog;
    }

    public void setFolder(String folder) {
        mFolder = folder;
        File file = new File(mFolder);
        // Falls back to the original file's folder. This needs mSoundFile, which is only assigned in
        // onCreateView, so calling earlier throws NullPointerException.
        if (!file.isDirectory())
            mFolder = mSoundFile.getOriginalFile().getParent();
        // Uses tvFolder, so it also needs the view to have been created.
        setFolderText();
    }


    /**
     * The system calls this to get the DialogFragment's layout, regardless
     * of whether it's being displayed as a dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A tap outside the dialog does not cancel it, so a half-filled form is not lost.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(false);

        // Restore the fragment's state here
        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments, so a name the user edited survives
            // recreation.
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null)
            setDataFromBundle(getArguments());

        if (mSaveSelectionOnly)
            getDialog().setTitle(R.string.save_sel_as_name);
        else
            getDialog().setTitle(R.string.saveas_name);

        View view = inflater.inflate(R.layout.saveas_dialog, null);

        mActivity = getActivity();

        // The host must be EditActivity; any other activity makes this cast throw
        // ClassCastException.
        EditActivity activity = (EditActivity)mActivity;
        mSoundFile = activity.getSoundFile();

        // Populate codec spinner
        mCodecItems = new ArrayList<>();

        // Entries have no leading dot; getCodecPos and onItemSelected add "." when comparing or
        // building mExtention.
        Collections.addAll(mCodecItems, ExportFactory.getSupportedExtensions());

        mSpinnerCodec = (Spinner) view.findViewById(R.id.spSaveAs_Codecs);
        ArrayAdapter<String> codecAdapter = new ArrayAdapter<>(mActivity,
                android.R.layout.simple_spinner_item,
                mCodecItems);
        codecAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCodec.setAdapter(codecAdapter);

        // Registered before transferDataToWindow runs; that method sets the selection while
        // mBlockTextChange is true, so the call is not seen as a user choice.
        mSpinnerCodec.setOnItemSelectedListener(this);

        // add listeners
        etOutputFile = (EditText) view.findViewById(R.id.etExportMP3_OutputFile);
        // The filter strips forbidden path characters as they are typed.
        etOutputFile.setFilters(new InputFilter[]{fileNameFilter});
        etOutputFile.addTextChangedListener(this);

        // select folder button
        btnSelectOutputFolder = (Button) view.findViewById(R.id.btnSaveChangeFolder);
        btnSelectOutputFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Folder choice is handed to the activity.
                pickFolder(mFolder);
            }
        });

        tvExtention = (TextView) view.findViewById(R.id.tvSaveExtention);
        tvFolder = (TextView)view.findViewById(R.id.tvSavePath);

        // Ok button
        btnOk = (Button) view.findViewById(R.id.button_ok);
        btnOk.setOnClickListener(this);

        // cancel button
        btnCancel = (Button) view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(this);

        // Transfer data to the window delayed by 10 msec
        mHandler = new Handler();
        // Filling the widgets and adding the exporter fragment into frgmCont run later on the main
        // thread, after this method has returned the view that holds those widgets.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Update GUI fields when screen is created
                transferDataToWindow();
            }
        }, 10); // 10 mSecond delay

        return view;
    }

    // Returns a unique name, with incremented number if the base name exists already
    private static String getUniqueName(String baseFolder, String baseFileName, String extension){

        String newName = baseFileName;
        String fullFilename = baseFolder + "/" + baseFileName + extension;
        int index = 1;

        // Check if file exists, if so add -1 to make it unique
        File file = new File(fullFilename);
        while (file.exists()) {
            newName = baseFileName + "-" + index;
            fullFilename = baseFolder + "/" + newName + extension;
            file = new File(fullFilename);
            index++;
        }
        return newName;
    }

    private void savedSuccessful(File outFile, boolean saveSelectionOnly, Activity activity,
                                 int savedFrames) {
        // The activity callback receives the absolute output path, the selection flag and the
        // saved frame count.
        final String path = outFile.getAbsolutePath();
        ((EditActivity)activity).onEndCallback(path, saveSelectionOnly, savedFrames);
    }

    private void pickFolder(String mFolder) {

        EditActivity activity = (EditActivity)getActivity();

        activity.pickFolder(mFolder);
    }

    /**
     * Case-insensitive match against "." plus each entry: ".MP3" with items ["wav","mp3"] returns
     * 1.
     */
    private int getCodecPos(String extension) {
        int curPos = 0;
        for (String codec : mCodecItems) {
            if (extension.equalsIgnoreCase("." + codec))
                return curPos;
            curPos++;
        }
        return -1;
    }

    private void setCurExporterFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // replace keeps the same tag, so after recreation transferDataToWindow finds whichever
        // exporter the user selected last.
        transaction.replace(R.id.frgmCont, mExporter, INITIAL_FRAG);

        transaction.commit();
    }

    /**
     * Shows exactly one trailing slash: "/sdcard/Music" is displayed as "/sdcard/Music/".
     */
    private void setFolderText() {
        if (mFolder.endsWith("/"))
            tvFolder.setText(mFolder);
        else
            tvFolder.setText(mFolder + "/");
    }

    /**
     * Reads the same keys that newInstance and onSaveInstanceState write.
     */
    private void setDataFromBundle(Bundle args) {
        mFolder = args.getString("mFolder");
        mFileName = args.getString("mFileName");
        mExtention = args.getString("mExtention");
        mSaveSelectionOnly = args.getBoolean("mSaveSelectionOnly");
        mStartScreenPos = args.getInt("mStartScreenPos");
        mEndScreenPos = args.getInt("mEndScreenPos");
    }

    private void transferDataToWindow() {
        // Blocks the listeners while setText and setSelection below fire their callbacks.
        mBlockTextChange = true;

        // After recreation the existing child exporter is reused with its own state. Otherwise a
        // new one is built from the name and extension, falling back to ".wav" when the factory
        // returns null.
        ExportFragment currFragment = (ExportFragment) getChildFragmentManager().findFragmentByTag(INITIAL_FRAG);
        if (currFragment == null) {
            IExportFactory exportFactory = ExportFactory.createExportFromFile(mFileName + mExtention);
            if (exportFactory == null) {
                mExtention = ".wav";
                exportFactory = ExportFactory.createExportFromFile(mFileName + mExtention);
            }
            mExporter = exportFactory.create(getActivity());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.frgmCont, mExporter, INITIAL_FRAG).commit();
        }
        else
            mExporter = (ExportFragment) getChildFragmentManager().findFragmentByTag(INITIAL_FRAG);

        // The callback from setText is ignored because of the block, but mFileName already holds
        // this value.
        etOutputFile.setText(mFileName);
        setFolderText();
        tvExtention.setText(mExtention);
        mCurSelection = getCodecPos(mExtention);
        // Passing false selects without animation; a -1 position comes from an extension that is
        // not in the codec list.
        mSpinnerCodec.setSelection(mCurSelection, false);
        mBlockTextChange = false;
        // The OK button starts out disabled when the restored name is invalid.
        checkOkButton();
    }

    public void saveDataFromWindow() {
        // The exporter reads its own settings widgets; onClick calls this just before each export.
        mExporter.saveDataFromWindow(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // default implementation save all the view state
        super.onSaveInstanceState(outState);
        // Same keys as newInstance, so setDataFromBundle can read either Bundle.
        outState.putString("mFolder", mFolder);
        outState.putString("mFileName", mFileName);
        outState.putString("mExtention", mExtention);
        outState.putBoolean("mSaveSelectionOnly", mSaveSelectionOnly);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
    }

    InputFilter fileNameFilter = new InputFilter() {
        // Only the last character of the inserted text is checked, and if it is forbidden that one
        // character is dropped: typing "?" inserts nothing.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Returning null accepts the change as is; deletions arrive with an empty source.
            if(source.length() < 1) return null;

            final String prohibited = "?:\"*|/\\<>";
            if( prohibited.indexOf( source.charAt( source.length() - 1 ) ) > -1 ) {
                return source.subSequence( 0, source.length() - 1 );
            }
            return null;
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.i("save", "afterExtendTextChanged mBlockTextChange = " + mBlockTextChange);
        // Only user edits update mFileName and re-validate the name.
        if (!mBlockTextChange) {
            mFileName = etOutputFile.getText().toString();
            checkOkButton();
        }
    }

    private void checkOkButton() {
        // Keeps the OK button in step with isNameOk after each accepted edit.
        if (!isNameOk())
            btnOk.setEnabled(false);
        else
            btnOk.setEnabled(true);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Log.i("save", "onItemSelected");
        if (!mBlockTextChange) {
            // Selecting the item that is already selected changes nothing.
            if (i != mCurSelection) {
                mCurSelection = i;
                mExtention = "." + mCodecItems.get(mCurSelection);
                // Blocked while the extension label and exporter fragment are swapped.
                mBlockTextChange = true;
                tvExtention.setText(mExtention);
                // Switch the exporter to the one for the selected extension
                IExportFactory exportFactory = ExportFactory.createExportFromFile(mExtention);
                if (exportFactory != null)
                    mExporter = exportFactory.create(getActivity());
                setCurExporterFragment();
                mBlockTextChange = false;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // not interested
    }

    private boolean isNameOk() {
        // Rejects empty names and names starting with a dot, such as ".hidden"; everything else is
        // judged by Helper.isFilenameValid on the name with its extension.
        if ((mFileName.isEmpty()) || (mFileName.startsWith(".")))
            return false;

        return Helper.isFilenameValid(mFileName + mExtention);

    }

    /**
     * Saving happens only on the positive button; Cancel leaves the save dialog open so the name
     * can be changed.
     */
    private void confirmOverWrite(final String targetFileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.saveas_file_exist));
        builder.setMessage(getString(R.string.saveas_overwrite_file, targetFileName));
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                save(targetFileName);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void save(String targetFileName) {

        // When no move is needed the exporter writes straight to the target. Otherwise it writes a
        // uniquely named .tmp file in the activity's temp dir, and reportSaveEnded moves it. Both
        // branches differ only in the final selection flag.
        if (!checkNeedMove(mFolder)) {
            mMoveDestinationFullName = null;
            if (mSaveSelectionOnly)
                mExporter.execute(getActivity(), mSoundFile, new File(targetFileName),
                        mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                        mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos),
                        true);
            else
                mExporter.execute(getActivity(), mSoundFile, new File(targetFileName),
                        mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                        mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos),
                        false);
        } else {

            EditActivity editActivity = (EditActivity) getActivity();

            // Target "/x/song.mp3" with temp dir "/t" gives "/t/song.tmp", or "/t/song-1.tmp" if
            // that file is taken.
            String fileName = FilenameUtils.getBaseName(targetFileName);
            String tempDir = editActivity.getTempDir();
            String uniqueName = getUniqueName(tempDir, fileName, ".tmp");
            File tempFile = new File(tempDir + File.separator + uniqueName + ".tmp");
            // Recorded before the export starts so reportSaveEnded knows it has to move the file.
            mMoveDestinationFullName = targetFileName;
            if (mSaveSelectionOnly) {
                mExporter.execute(getActivity(), mSoundFile, tempFile,
                        mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                        mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos), true);
            } else {
                mExporter.execute(getActivity(), mSoundFile, tempFile,
                        mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                        mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos), false);
            }
        }
    }

    @Override
    public void reportSaveEnded(SaveErrorType errorType, boolean completed, File outFile,
                                boolean saveSelectionOnly, int savedFrames) {

        // Any error or cancellation deletes the partial output, whether it is the target or the
        // temporary file.
        if ((errorType != SaveErrorType.None) || (! completed) )
            if (outFile.exists())
                outFile.delete();

        Activity activity = getActivity();

        if (!completed)
            Toast.makeText(activity, activity.getResources().getString(R.string.saveas_canceled),
                    Toast.LENGTH_SHORT).show();
        else {
            switch (errorType) {
                case None:
                    // The temporary file is renamed to the destination's name and moved with
                    // MoveFiles on the thread pool. Before the move, the activity is given the
                    // destination, the selection flag and the frame count. If generateBaseFile
                    // returns null, no move or callback happens.
                    if (mMoveDestinationFullName != null) {
                        ArrayList<ArrayList<BaseFile>> movedFiles = new ArrayList<>();

                        BaseFile baseFile = RootHelper.generateBaseFile(outFile, true);
                        if (baseFile != null) {

                            EditActivity editActivity = (EditActivity)activity;
                            editActivity.setFileUpdate(mMoveDestinationFullName);
                            editActivity.setSaveSelectionOnlyUpdate(saveSelectionOnly);
                            editActivity.setSaveFramesUpdate(savedFrames);

                            baseFile.setNewName(FilenameUtils.getName(mMoveDestinationFullName));

                            ArrayList<BaseFile> sourceFiles = new ArrayList<>();
                            sourceFiles.add(baseFile);

                            movedFiles.add(sourceFiles);

                            ArrayList<String> targetPath = new ArrayList<>();
                            targetPath.add(FilenameUtils.getFullPathNoEndSeparator(mMoveDestinationFullName));

                            MoveFiles moveFiles = new MoveFiles(movedFiles, activity, OpenMode.FILE);
                            moveFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetPath);
                        }
                    } else
                        savedSuccessful(outFile, saveSelectionOnly, activity, savedFrames);
                    break;
                // Each error code maps to its own failure message.
                case ExceptionIO:
                    DialogHelper.showWarning(activity, R.string.alert_title_failure, R.string.saveas_exception_io);
                    break;
                case ErrorEncodeIO:
                    DialogHelper.showWarning(activity, R.string.alert_title_failure,
                            R.string.saveas_error_encode_io);
                    break;
                case ErrorInitialization:
                    DialogHelper.showWarning(activity, R.string.alert_title_failure,
                            R.string.saveas_error_init);
                    break;
                case ErrorEncode:
                    DialogHelper.showWarning(activity, R.string.alert_title_failure,
                            R.string.saveas_error_encode);
                    break;
                case ExceptionEncode:
                    DialogHelper.showWarning(activity, R.string.alert_title_failure,
                            R.string.saveas_exception_encode);
                    break;
            }
        }

        // Reached on every outcome, so the dialog closes after success, cancellation or error.
        dismiss();
    }

    private boolean checkChannels() {
        // Uses only the enabled channels when some are disabled: a stereo file with one channel
        // enabled counts as 1.
        int channels;
        if (mSoundFile.isAllChannelsEnabled())
            channels = mSoundFile.getChannels();
        else
            channels = mSoundFile.getActiveChannels();

        boolean encoderCheck = mExporter.checkChannels(channels);
        if (!encoderCheck) {
            Activity activity = getActivity();
            // The warning shows both the channel count of the sound and the encoder's maximum.
            int encoderChannels = mExporter.getMaxChannels();
            DialogHelper.showWarning(activity, activity.getString(R.string.saveas_encoders_warning),
                    activity.getString(R.string.saveas_encoders_channels_descr, channels,
                            encoderChannels));
        }
        return encoderCheck;
    }

    /**
     * Returns the FMHelper code. onClick proceeds only on WRITABLE_OR_ON_SDCARD, and a warning is
     * shown here only for DOESNT_EXIST.
     */
    private int checkSDCardPermissions(String targetDir) {

        EditActivity editActivity = (EditActivity)getActivity();
        File file = new File(targetDir);
        int result = editActivity.fmHelper.checkFolder(file, editActivity);
        if (result == FMHelper.DOESNT_EXIST) {
            DialogHelper.showWarning(getActivity(), R.string.saveas_no_write_access,
                    R.string.saveas_no_write_access_description);
        }
        return result;
    }

    private boolean checkSampleRate() {
        int sampleRate = mSoundFile.getSampleRate();
        // False sends onClick to the resample path instead of saving.
        return mExporter.checkSampleRate(sampleRate);
    }

    private boolean checkSpace(String targetFile) {
        String path = FilenameUtils.getFullPathNoEndSeparator(targetFile);
        // Free space is measured on the target's folder and compared with the size of either the
        // selection or the whole file.
        float bytesAvalliable = Helper.getBytesAvailable(path);

        long bytesRequired;
        if (mSaveSelectionOnly)
            bytesRequired = mSoundFile.getSizeToSaveActive(
                    mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                    mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos));
        else
            bytesRequired = mSoundFile.getSizeToSave();

        if (bytesAvalliable < bytesRequired) {
            String bytesRequiredDesc = Helper.bytes2String(getActivity(), bytesRequired);


            String message;

            // The warning text for ".wav" uses a different string resource from the other formats.
            if (mExtention.equalsIgnoreCase(".wav"))
                message = getString(R.string.saveas_low_space_description,
                        Helper.bytes2String(getActivity(), (long) bytesAvalliable), bytesRequiredDesc);
            else
                message = getString(R.string.saveas_low_space_description1,
                        Helper.bytes2String(getActivity(), (long) bytesAvalliable),
                        bytesRequiredDesc);
            DialogHelper.showWarning(getActivity(), getString(R.string.saveas_low_space), message);
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Each break below leaves only the switch, so the flag is always cleared at the end of
        // this method.
        if (clickBlocked)
            return;

        clickBlocked = true;

        switch (v.getId()) {
            case R.id.button_cancel:
                dismiss();
                break;
            case R.id.button_ok:
                if (isNameOk()) {
                    // A missing folder returns false even when the user chooses to create it, so
                    // OK must be pressed again afterwards.
                    if (checkDirExist(mFolder)) {
                        String targetFullPath;
                        String fullPath = mFolder;
                        // Joins the folder and file name with exactly one slash.
                        if (fullPath.endsWith("/"))
                            targetFullPath = fullPath + mFileName + mExtention;
                        else
                            targetFullPath = fullPath + "/" + mFileName + mExtention;
                        // The checks run in order and stop at the first failure: channels, then
                        // write access, then free space. Each one shows its own warning.
                        if (!checkChannels() || (checkSDCardPermissions(mFolder) != FMHelper.WRITABLE_OR_ON_SDCARD)
                                || (!checkSpace(targetFullPath)))
                            break;
                        // The sample rate does not suit the encoder, so an EffectResample becomes
                        // the activity's current effect and a SaveResampleDialog is offered the
                        // exporter's valid rates. This dialog stays open.
                        if (!checkSampleRate()) {

                            EditActivity editActivity = (EditActivity)getActivity();
                            if (editActivity == null)
                                break;

                            EffectResample mEffect = new EffectResample(editActivity, editActivity.getTempDir());
                            editActivity.setCurEffect(mEffect);

                            mEffect.setSoundFile(mSoundFile);
                            if (!mEffect.Init()) {
                                DialogHelper.showWarning(getActivity(), R.string.error, R.string.effect_init_error);
                                break;
                            }
                            SaveResampleDialog resampleDialog =
                                    SaveResampleDialog.newInstance(mEffect, mExporter.getValidSampleRates());
                            resampleDialog.show(((EditActivity)getActivity()).getSupportFragmentManager(),
                                        "MyDialog");
                        } else {
                            // Metadata and the exporter settings are refreshed and the listener is
                            // attached before saving, so the result reaches reportSaveEnded.
                            mSoundFile.refreshMetadata();
                            saveDataFromWindow();
                            mExporter.setSaveEndedListener(this);
                            if (new File(targetFullPath).exists())
                                confirmOverWrite(targetFullPath);
                            else
                                save(targetFullPath);
                        }
                    }
                }
                break;
        }
        clickBlocked = false;
    }

    private boolean checkDirExist(final String dirName) {
        final File dir = new File(dirName);

        // A path that exists as a plain file also counts as missing.
        if (dir.exists() && dir.isDirectory())
            return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.saveas_dir_not_exist));
        builder.setMessage(getString(R.string.saveas_create_dir));
        builder.setPositiveButton(getString(R.string.button_create), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mkdirs also creates any missing parent folders; a failure is reported only by a
                // toast.
                if (!dir.mkdirs()) {
                    Activity activity = getActivity();
                    Toast.makeText(activity, activity.getResources().getString(R.string.saveas_can_not_create_dir),
                            Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

        return false;
    }

    private boolean checkNeedMove(String targetDir) {
        EditActivity editActivity = (EditActivity)getActivity();
        // The activity's FMHelper decides whether this folder needs the temp-file-then-move path.
        return editActivity.fmHelper.needMove(new File(targetDir), editActivity);
    }
}
