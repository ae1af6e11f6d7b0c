/*
 * Runs a three-step merge wizard in a full-screen dialog: choose a second sound file, choose a
 * range of it, then choose where in the open sound to insert it. mCurSelection records the step.
 * setSelection sets the buttons and title for a step and swaps the matching child fragment into
 * frgmCont, while onClick moves between steps from the OK, Back and Cancel buttons. A chosen path
 * enters through setFile, which starts an OpenTask whose reportOpenEnded moves on to the source
 * step. OK on the destination step starts a MergeTask, whose reportMergeEnded hands the new view
 * parameters to EditActivity and closes the dialog.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;

import java.io.File;

public class MergeDialog extends AppCompatDialogFragment implements View.OnClickListener, OpenEndedListener, IMergeTaskEndedListener {

    private final String TAG = "MergeDialog";

    /**
     * Last path accepted by setFile. It is empty until a file is chosen, and after that it is
     * where the picker starts.
     */
    private String mFileName;
    private String mStartPath;
    private String mTempDir;

    /**
     * Second sound, taken from EditActivity in onCreateView and replaced when an OpenTask
     * finishes; it may be null before any file has loaded.
     */
    private SoundFile mMergeSoundFile;
    /**
     * Sound open in the editor, into which the chosen range is inserted.
     */
    private SoundFile mOriginalSoundFile;

    /**
     * Step numbers kept in mCurSelection and in saved state; getFragment, setSelection,
     * transferDataToWindow and onClick all switch on them.
     */
    static final int FILE_SELECTION = 0;
    static final int SELECT_SOURCE = 1;
    static final int SELECT_DESTINATION = 2;

    boolean mBlockTextChange;

    private int mCurSelection;
    /**
     * Chosen range of the second sound, in its screen frames; -1 in either bound means no range
     * yet, so getFragment falls back to the whole sound.
     */
    private int mSourceStart;
    private int mSourceEnd;
    /**
     * Editor view state passed in by newInstance. The destination step starts from mOffset, mZoom
     * and mPlayFileFrame, and all of these go to Merge.afterEffect after a successful merge.
     */
    private int mOffset;
    private double mZoom;
    private int mStartScreenPos;
    private int mEndScreenPos;
    private int mPlayFileFrame;
    private boolean mShowSelection;

    private MergeEndedListener mMergeEndedListener;

    /**
     * Non-null only when onCreateView ran from saved state, which stops the file step from
     * reopening the picker after recreation.
     */
    private Bundle mSavedInstanceState = null;
    private Button btnOk;
    private Button btnCancel;
    private Button btnNeutral;
    /**
     * Child fragment now in frgmCont, or null on the file step; onClick casts it to the fragment
     * type of the current step.
     */
    private Fragment mFragment;
    private Activity mActivity;

    /**
     * Tag given to every child fragment so transferDataToWindow can find the one the
     * FragmentManager restored.
     */
    final String INITIAL_FRAG = "initial_fragment";


    /**
     * Converts the source range to file frames and checks that the temp directory can hold the
     * whole original plus that range. It then reads the destination cursor and starts a MergeTask
     * whose outcome arrives in reportMergeEnded.
     */
    private void executeMerge() {
        int startFileFrame = mMergeSoundFile.screenFrameToFileFrameWithCorrection(mSourceStart);
        int endFileFrame = mMergeSoundFile.screenFrameToFileFrameWithCorrection(mSourceEnd);

        long mergeFileSize = mOriginalSoundFile.getSizeToSave() + mMergeSoundFile.getSizeToSave(startFileFrame, endFileFrame);
        // With too little space a warning is shown and the dialog stays on the destination step.
        if (!isEnoghSize(getActivity(), mergeFileSize, Helper.getBytesAvailable(mTempDir))) {
            return;
        }

        MergeDestinationFragment fragment = (MergeDestinationFragment) mFragment;
        fragment.transferWindowToData();
        int destination = fragment.getCursorPos();
        int destinationFramePos = mOriginalSoundFile.screenFrameToFileFrameWithCorrection(destination);

        MergeTask mergeTask = new MergeTask(mActivity, mTempDir, mMergeSoundFile, startFileFrame, endFileFrame,
                mOriginalSoundFile, destinationFramePos);
        mergeTask.setMergeEndedListener(this);
        mergeTask.execute();
    }

    /**
     * Builds the child fragment for a step. The file step has none, and the null result tells
     * setSelection to empty the container.
     */
    private Fragment getFragment(int step) {
        Fragment result = null;
        switch (step) {
            case FILE_SELECTION:
                break;
            case SELECT_SOURCE:
                // After newInstance, or after Back to the file step, both bounds are -1, so a
                // freshly loaded sound starts with its whole range 0..getMaxScreenFrame selected.
                // A range kept from Back out of the destination step is reused as is.
                if (mMergeSoundFile != null && ((mSourceStart == -1) || (mSourceEnd == -1))) {
                    mSourceStart = 0;
                    mSourceEnd = mMergeSoundFile.getMaxScreenFrame();
                }

                result = MergeSourceFragment.newInstance(mSourceStart, mSourceEnd);
                break;
            case SELECT_DESTINATION:
                // Example: 1000 screen frames at zoom 2.0 with offset 50 gives 1000 * 2.0 / 2 + 50
                // = 1050 as the initial cursor.
                int startPos = (int) (mOriginalSoundFile.getScreenFrames() * mZoom / 2 + mOffset);
                result = MergeDestinationFragment.newInstance(startPos, mOffset, mZoom, mPlayFileFrame);
                break;
        }
        return result;
    }

    /**
     * Returns false and shows a low-space warning with both sizes when availableSize is below
     * mergeFileSize; equal sizes pass.
     */
    private boolean isEnoghSize(Activity activity, long mergeFileSize, float availableSize) {
        if (availableSize < mergeFileSize) {
            String fileNeedsize = Helper.bytes2String(activity, mergeFileSize);
            DialogHelper.showWarning(activity,
                    getString(R.string.saveas_low_space),
                    getString(R.string.saveas_low_space_description,
                            Helper.bytes2String(activity, (long) availableSize),
                            fileNeedsize));
            return false;
        }
        return true;
    }

    /**
     * Puts all state in the arguments, so setDataFromBundle reads it the same way from arguments
     * or from saved state. A run always starts at FILE_SELECTION with no source range.
     */
    public static MergeDialog newInstance(String startPath, String tmpDir, int offset, double zoom, int startScreenPos,
                                          int endScreenPos, int playFileFrame, boolean showSelection) {
        MergeDialog dialog = new MergeDialog();

        Bundle args = new Bundle();
        args.putString("mFileName", "");
        args.putString("mStartPath", startPath);
        args.putString("mTempDir", tmpDir);
        args.putInt("mCurSelection", FILE_SELECTION);
        args.putInt("mSourceStart", -1);
        args.putInt("mSourceEnd", -1);
        args.putInt("mOffset", offset);
        args.putDouble("mZoom", zoom);
        args.putInt("mStartScreenPos", startScreenPos);
        args.putInt("mEndScreenPos", endScreenPos);
        args.putInt("mPlayFileFrame", playFileFrame);
        args.putBoolean("mShowSelection", showSelection);
        dialog.setArguments(args);

        return dialog;
    }

    private void pickFile() {
        // The picker starts at the last chosen file or, before any file has been chosen, at
        // mStartPath.
        String directory = mFileName.isEmpty() ? mStartPath : mFileName;
        EditActivity activity = (EditActivity) getActivity();
        activity.pickFileToMerge(directory);
    }

    /**
     * Keys must match those written by newInstance and onSaveInstanceState; missing bounds default
     * to -1 and missing paths to "/".
     */
    private void setDataFromBundle(Bundle bundle) {
        mFileName = bundle.getString("mFileName");
        mCurSelection = bundle.getInt("mCurSelection", FILE_SELECTION);
        mStartPath = bundle.getString("mStartPath", "/");
        mTempDir = bundle.getString("mTempDir", "/");
        mSourceStart = bundle.getInt("mSourceStart", -1);
        mSourceEnd = bundle.getInt("mSourceEnd", -1);
        mOffset = bundle.getInt("mOffset");
        mZoom = bundle.getDouble("mZoom");
        mStartScreenPos = bundle.getInt("mStartScreenPos");
        mEndScreenPos = bundle.getInt("mEndScreenPos");
        mPlayFileFrame = bundle.getInt("mPlayFileFrame");
        mShowSelection = bundle.getBoolean("mShowSelection");
    }

    private void setFileSelectionStep(int prevSelection) {
        Log.i(TAG, "setFileSelectionStep: ");
        // On the file step OK is hidden, so Back and Cancel are the only ways on.
        btnOk.setVisibility(View.GONE);

        btnNeutral.setVisibility(View.VISIBLE);
        btnNeutral.setText(R.string.back);

        getDialog().setTitle(R.string.merge_source_file);

        // The picker opens on a fresh start or on Back from the source step, but not when the
        // dialog is rebuilt from saved state on this step.
        if (mSavedInstanceState == null || prevSelection == SELECT_SOURCE) {
            pickFile();
        }
    }

    private void setSelectDestinationStep() {
        btnNeutral.setVisibility(View.VISIBLE);
        btnNeutral.setText(R.string.back);

        btnOk.setVisibility(View.VISIBLE);

        getDialog().setTitle(R.string.merge_destination);
    }

    private void setSelectSourceStep() {
        btnNeutral.setVisibility(View.VISIBLE);
        btnNeutral.setText(R.string.back);

        btnOk.setVisibility(View.VISIBLE);

        getDialog().setTitle(R.string.merge_source);
    }

    /**
     * prevSelection is kept so the file step can tell a Back from the source step apart from other
     * entries.
     */
    private void setSelection(int selection) {
        int prevSelection = mCurSelection;
        mCurSelection = selection;
        switch (mCurSelection) {
            case FILE_SELECTION:
                setFileSelectionStep(prevSelection);
                break;
            case SELECT_SOURCE:
                setSelectSourceStep();
                break;
            case SELECT_DESTINATION:
                setSelectDestinationStep();
                break;
            default: {
            }
        }

        Fragment fragment = getFragment(mCurSelection);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        Log.i(TAG, "setSelection: frag == null " + (mFragment == null) + " new frag == null " + (fragment == null));
        // Going to the file step removes the old fragment; otherwise the new one is added to an
        // empty container or replaces the current one, always under INITIAL_FRAG.
        if (fragment == null && mFragment != null) {
            fragmentTransaction.remove(mFragment);
        } else if (mFragment == null) {
            fragmentTransaction.add(R.id.frgmCont, fragment, INITIAL_FRAG);
        } else {
            fragmentTransaction.replace(R.id.frgmCont, fragment, INITIAL_FRAG);
        }
        fragmentTransaction.commit();
        mFragment = fragment;
    }

    /**
     * Runs once per view creation and rebuilds the child fragment and buttons for mCurSelection
     * without the step change that setSelection makes.
     */
    private void transferDataToWindow() {
        Log.i(TAG, "start transferDataToWindow");
        mBlockTextChange = true;

        // After recreation the FragmentManager has already restored the tagged child, so it is
        // reused and no second copy is added.
        if (getChildFragmentManager().findFragmentByTag(INITIAL_FRAG) == null) {
            mFragment = getFragment(mCurSelection);
            if (mFragment != null) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.frgmCont, mFragment, INITIAL_FRAG)
                        .commit();
            }
        } else {
            mFragment = getChildFragmentManager().findFragmentByTag(INITIAL_FRAG);
        }

        switch (mCurSelection) {
            case FILE_SELECTION:
                // Passing the current step as the previous one means the picker opens only on a
                // fresh start.
                setFileSelectionStep(mCurSelection);
                break;
            case SELECT_SOURCE:
                setSelectSourceStep();
                break;
            case SELECT_DESTINATION:
                setSelectDestinationStep();
                break;
            default:

        }
    }

    @Override
    public void onClick(View view) {
        // Every button first pauses playback in a child fragment that can play sound.
        if (mFragment instanceof INeedStop) {
            INeedStop fragment1 = (INeedStop) mFragment;
            if (fragment1.isPlaying()) {
                fragment1.handlePause();
            }
        }
        // Cancel tells EditActivity the merge ended with no result, then dismisses.
        if (view.getId() == R.id.button_cancel) {
            ((EditActivity) getActivity()).reportMergeEnded(null);
            this.dismiss();
            return;
        }

        switch (mCurSelection) {
            case FILE_SELECTION:
                // Only Back and Cancel are visible on this step, so this reopens the picker.
                pickFile();
                break;
            case SELECT_SOURCE:
                if (view.getId() == R.id.button_ok) {
                    MergeSourceFragment fragment = (MergeSourceFragment) mFragment;
                    fragment.transferWindowToData();
                    mSourceStart = fragment.getStartScreenPos();
                    mSourceEnd = fragment.getEndScreenPos();
                    // An empty range is refused with a toast, and the dialog stays on the source
                    // step.
                    if (mSourceStart == mSourceEnd) {
                        Toast.makeText(getActivity(), R.string.merge_zero_range, Toast.LENGTH_SHORT).show();
                    } else {
                        setSelection(SELECT_DESTINATION);
                    }
                } else {
                    // Back clears the range so the next loaded file starts with its whole range
                    // selected.
                    mSourceStart = -1;
                    mSourceEnd = -1;
                    setSelection(FILE_SELECTION);
                }
                break;
            case SELECT_DESTINATION:
                if (view.getId() == R.id.button_ok) {
                    executeMerge();
                } else {
                    // Back keeps the chosen range, which getFragment passes to the new source
                    // fragment.
                    setSelection(SELECT_SOURCE);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state wins over arguments, so a recreated dialog resumes at its step with its
        // range.
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
            setDataFromBundle(savedInstanceState);
        } else {
            if (getArguments() != null) {
                setDataFromBundle(getArguments());
            }
        }

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }

        View view = inflater.inflate(R.layout.merge_dialog, null);

        mActivity = getActivity();
        // Both sounds are read from EditActivity, which reportOpenEnded also gives the second
        // sound, so a recreated dialog gets it back.
        mOriginalSoundFile = ((EditActivity) mActivity).getSoundFile();
        mMergeSoundFile = ((EditActivity) mActivity).getSecondSoundFile();

        if (mOriginalSoundFile != null) {
            Log.i(TAG, "onCreateView: originalFileName = " + mOriginalSoundFile.getOriginalFile().getName());
        }
        if (mMergeSoundFile != null) {
            Log.i(TAG, "onCreateView: mergeFileName = " + mMergeSoundFile.getOriginalFile().getName());
        }

        btnOk = (Button) view.findViewById(R.id.button_ok);
        btnOk.setOnClickListener(this);
        btnCancel = (Button) view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(this);
        btnNeutral = ((Button) view.findViewById(R.id.button_neutral));
        btnNeutral.setOnClickListener(this);
        // Back stays hidden until transferDataToWindow sets the buttons for the current step.
        btnNeutral.setVisibility(View.GONE);
        transferDataToWindow();
        return view;
    }

    /**
     * Back or a touch outside ends the merge as Cancel does, so the editor gets its play listener back.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((EditActivity) getActivity()).reportMergeEnded(null);
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to fill the screen in both directions before the fragment
        // resumes.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys as newInstance so setDataFromBundle can restore them.
        outState.putString("mFileName", mFileName);
        outState.putString("mStartPath", mStartPath);
        outState.putString("mTempDir", mTempDir);
        outState.putInt("mCurSelection", mCurSelection);
        outState.putInt("mSourceStart", mSourceStart);
        outState.putInt("mSourceEnd", mSourceEnd);
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
        outState.putBoolean("mShowSelection", mShowSelection);

    }

    @Override
    public void reportMergeEnded(Merge merge, boolean result, boolean keepGoing) {
        Log.i(TAG, "reportMergeEnded: result = " + result);
        SoundViewParams viewParams = null;
        // On success Merge.afterEffect turns the editor view state captured at open into view
        // parameters for the merged sound; on failure EditActivity gets null. Either way the
        // dialog closes.
        if (result) {
            viewParams = merge.afterEffect(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
        }

        EditActivity activity = (EditActivity) getActivity();
        activity.reportMergeEnded(viewParams);
        this.dismiss();
    }

    @Override
    public void reportOpenEnded(SoundFile mergeSoundFile, boolean result) {
        // A failed or cancelled load sends the user back to the picker.
        if (mergeSoundFile == null || !result) {
            //if an error, or loading canceled
            Log.i(TAG, "reportOpenEnded: load error");
            pickFile();
        } else {
            Log.i(TAG, "reportOpenEnded: load ok");
            mMergeSoundFile = mergeSoundFile;
            ((EditActivity) getActivity()).setSecondSoundFile(mMergeSoundFile);
            setSelection(SELECT_SOURCE);
        }
    }

    /**
     * Accepts a path only on the file step. It estimates the decoded size from the file's
     * channels, bit depth and frame count, then either warns about low space in the temp directory
     * or starts an OpenTask that reports to reportOpenEnded.
     */
    public void setFile(String soundFile) {
        if (mCurSelection == FILE_SELECTION) {
            mFileName = soundFile;
            Activity activity = getActivity();
            ISoundFactory sounfFactory = SoundFactory.getFactoryForFile(soundFile);

            if (sounfFactory != null) {
                FileListEntry lastEntry = sounfFactory.GetFileListEntry(soundFile);
                // Example: 2 channels, 16 bits and 44100 frames give 2 * 16 / 8 * 44100 = 176400
                // bytes.
                long fileSize = lastEntry.getChannels() * lastEntry.getBitDepth() / 8 * lastEntry.getFrames();
                float availableSize = Helper.getBytesAvailable(mTempDir);
                if (availableSize < fileSize) {
                    String fileNeedsize = Helper.bytes2String(activity, fileSize);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The warning can't be cancelled, and its OK button reopens the picker.
                    builder.setMessage(getString(R.string.saveas_low_space_description, Helper.bytes2String(activity, (long) availableSize), fileNeedsize))
                            .setTitle(getString(R.string.saveas_low_space))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            pickFile();
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    File outputFile = new File(mFileName);
                    OpenTask task = new OpenTask(activity, outputFile, mTempDir);
                    task.setOpenEndedListener(this);
                    task.execute();
                }
            }
        } else {
            Log.e(TAG, "setFile: setFile error - wrong state");
        }
    }

    public void setMergeEndedListener(MergeEndedListener listener) {
        mMergeEndedListener = listener;
    }
}
