/*
 * A two-step noise reduction dialog. In the first step the user marks a noise range on the sound's
 * screen. Next starts a PrepareNoiseTask over that range, and only a successful report swaps in
 * the parameters step, whose OK copies the values into the effect and notifies the activity. Step,
 * parameters and view position live in fields that are saved and restored with instance state and
 * passed to each child fragment through its factory. One child fragment at a time sits in the
 * container under a single tag. The host must be an EditActivity that is also a
 * DialogClickListener and whose current effect is an EffectNoiseReduction.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.effects.DialogClickListener;
import com.ixvovio.effects.EffectDialog;
import com.ixvovio.sounds.SoundFile;

public class NoiseReductionDialog extends EffectDialog
        implements View.OnClickListener, IPrepareNoiseEndListener {
    /**
     * Tag under which the single child fragment is added. It lets transferDataToWindow find a
     * fragment the manager already restored.
     */
    final String INITIAL_FRAG = "initial_fragment";
    private final String TAG = "NoiseReductionDialog";
    /**
     * Non-null only when the view was rebuilt from saved state, and in that case setFirstStep does
     * not show the help dialog again.
     */
    private Bundle mSavedInstanceState = null;
    static final int FIRST_STEP = 0;
    static final int SECOND_STEP = 1;
    private Activity mActivity;
    boolean mBlockTextChange;
    private Button btnOk;
    private Button btnCancel;
    private Button btnNeutral;
    public CheckBox dontShowAgain;
    /**
     * Current step, either FIRST_STEP or SECOND_STEP. It selects which fragment getFragment builds
     * and how onClick reads the buttons.
     */
    private int mCurSelection;
    /**
     * The child fragment last attached. onClick casts it to the fragment type that matches
     * mCurSelection.
     */
    private Fragment mFragment;
    private Handler mHandler;
    private DialogClickListener callback;


    private double mSensitivity;
    private double mGain;
    private double mFreq;

    private EffectNoiseReduction mEffect;
    private SoundFile mSoundFile;
    private int mOffset;
    /**
     * Screen positions of the noise selection. The value -1 means not chosen yet, and getFragment
     * then sets a default.
     */
    private int mStartScreenPos;
    private int mEndScreenPos;
    private double mZoom;
    private int mPlayFileFrame;
    private int mCurTimeMode;
    private boolean mLeaveNoise;

    public NoiseReductionDialog() {
    }

    /**
     * Builds a new fragment for the step from the current fields, or returns null for any other
     * value. When the positions are unset and a sound file is loaded, both are placed at the
     * middle. For example, a max screen frame of 1000 gives 500 and 500, an empty range that OK
     * rejects until the user widens it.
     */
    private Fragment getFragment(int selection) {
        switch (selection) {
            case FIRST_STEP:
                if (mSoundFile != null && (mStartScreenPos == -1 || mEndScreenPos == -1)) {
                    mStartScreenPos = (mSoundFile.getMaxScreenFrame() / 2);
                    mEndScreenPos = (mSoundFile.getMaxScreenFrame() / 2);
                }
                Log.i(TAG, "getFragment: select noise");
                return NoiseReductionSelNoiseFragment.newInstance(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mCurTimeMode);

            case SECOND_STEP:
                Log.i(TAG, "getFragment: remove parameters");
                return NoiseReductionParamsFragment.newInstance(mSensitivity, mGain, mFreq, mLeaveNoise);

            default:
                return null;
        }
    }

    /**
     * Only the three numeric parameters come from the effect. onCreateView sets every other field
     * to its fresh-start default.
     */
    public static NoiseReductionDialog newInstance(EffectNoiseReduction effectNoiseReduction) {
        NoiseReductionDialog fragment = new NoiseReductionDialog();
        Bundle args = new Bundle();
        args.putDouble("mSensitivity", effectNoiseReduction.mSensitivity);
        args.putDouble("mGain", effectNoiseReduction.mNoiseGain);
        args.putDouble("mFreq", effectNoiseReduction.mFreqSmoothingHz);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acts only when setSelection has just set SECOND_STEP. It puts the step back to FIRST_STEP so
     * the dialog stays on the selection step until the task reports through
     * reportPrepareNoiseEnded. The screen positions are converted to file frames for the task.
     */
    private void prepareNoise() {
        if (mCurSelection == SECOND_STEP) {
            mCurSelection = FIRST_STEP;
            PrepareNoiseTask prepareNoiseTask = new PrepareNoiseTask(getActivity(), mEffect,
                    mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos), mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos));
            prepareNoiseTask.setPrepareNoiseEndListener(this);
            prepareNoiseTask.execute();
        } else {
            Log.e(TAG, "prepareNoise: error - wrong state");
        }
    }

    /**
     * Keys match onSaveInstanceState. A missing step defaults to FIRST_STEP, and every other
     * missing key reads as 0 or false.
     */
    private void setDataFromBundle(Bundle savedInstanceState) {
        mCurSelection = savedInstanceState.getInt("mCurSelection", FIRST_STEP);
        mSensitivity = savedInstanceState.getDouble("mSensitivity");
        mGain = savedInstanceState.getDouble("mGain");
        mFreq = savedInstanceState.getDouble("mFreq");
        mOffset = savedInstanceState.getInt("mOffset");
        mZoom = savedInstanceState.getDouble("mZoom");
        mStartScreenPos = savedInstanceState.getInt("mStartScreenPos");
        mEndScreenPos = savedInstanceState.getInt("mEndScreenPos");
        mPlayFileFrame = savedInstanceState.getInt("mPlayFileFrame");
        mCurTimeMode = savedInstanceState.getInt("mCurTimeMode");
        mLeaveNoise = savedInstanceState.getBoolean("mLeaveNoise");
    }

    /**
     * Hides Back and turns OK into Next. The help prompt appears only on a fresh open, not after
     * recreation.
     */
    private void setFirstStep(int prevSelection) {
        Log.i(TAG, "setFirstStep: ");
        btnNeutral.setVisibility(View.GONE);
        btnOk.setText(R.string.next);
        getDialog().setTitle(R.string.effect_noise_removal_first_step_title);
        if (mSavedInstanceState == null) {
            showHelpDialog();
        }
    }

    /**
     * Builds a fresh fragment for the current step and adds it when none is attached, replaces the
     * old one otherwise, or removes the old one when the new one is null. mFragment is updated
     * right away, while the transaction itself runs later, as commit schedules it.
     */
    private void setFragmentFromSelection() {
        Fragment frag = getFragment(mCurSelection);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Log.i(TAG, "setSelection: " + "frag == null " + (mFragment == null) + " new frag == null " + (frag == null));
        if (frag == null && mFragment != null) {
            ft.remove(mFragment);
        } else if (mFragment == null) {
            ft.add(R.id.frgmCont, frag, INITIAL_FRAG);
        } else {
            ft.replace(R.id.frgmCont, frag, INITIAL_FRAG);
        }

        ft.commit();
        mFragment = frag;
    }

    /**
     * Shows the neutral button as Back and restores the normal OK label.
     */
    private void setSecondStep() {
        Log.i(TAG, "setSecondStep: ");
        btnNeutral.setVisibility(View.VISIBLE);
        btnNeutral.setText(R.string.back);
        btnOk.setText(R.string.button_ok);
        getDialog().setTitle(R.string.effect_noise_removal_second_step_title);
    }

    /**
     * For SECOND_STEP, prepareNoise has already reverted the step. The fragment built here is
     * therefore a new selection fragment that carries the positions just read, and the switch to
     * parameters waits for reportPrepareNoiseEnded.
     */
    private void setSelection(int newSelection) {
        final int prevSelection = mCurSelection;
        mCurSelection = newSelection;
        switch (mCurSelection) {
            case FIRST_STEP:
                setFirstStep(prevSelection);
                break;
            case SECOND_STEP:
                prepareNoise();
                break;
        }
        setFragmentFromSelection();
    }

    /**
     * The checkbox state is stored on OK under the preference key. The prompt is shown only while
     * that preference is false or absent.
     */
    private void showHelpDialog() {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View checkBoxView = inflater.inflate(R.layout.checkbox, null);
        dontShowAgain = (CheckBox) checkBoxView.findViewById(R.id.skip_next_time);
        helpBuilder.setView(checkBoxView);
        helpBuilder
                .setTitle(R.string.effect_noise_removal_help_step1_title)
                .setMessage(R.string.effect_noise_removal_help_step1)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        final boolean skipPrompt = dontShowAgain.isChecked();
                        final SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(getActivity());
                        final SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("skipNoiseReductionHelpMessage", skipPrompt);
                        edit.apply();
                    }
                });


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!prefs.getBoolean("skipNoiseReductionHelpMessage", false)) {
            helpBuilder.show();
        }
    }

    /**
     * Cancel is handled the same in both steps. Otherwise the meaning of OK and of the other
     * buttons depends on the current step.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cancel) {
            onNegativeButton();
            return;
        }

        switch (mCurSelection) {
            case FIRST_STEP:
                if (v.getId() == R.id.button_ok) {
                    NoiseReductionSelNoiseFragment noiseReductionSelNoiseFragment = (NoiseReductionSelNoiseFragment) mFragment;
                    noiseReductionSelNoiseFragment.transferDataFromWindow();
                    mStartScreenPos = noiseReductionSelNoiseFragment.getStartScreenPos();
                    mEndScreenPos = noiseReductionSelNoiseFragment.getEndScreenPos();
                    mOffset = noiseReductionSelNoiseFragment.getOffset();
                    mZoom = noiseReductionSelNoiseFragment.getZoom();
                    mCurTimeMode = noiseReductionSelNoiseFragment.getCurTimeMode();
                    mPlayFileFrame = noiseReductionSelNoiseFragment.getPlayFileFrame();
                    // Equal ends mean an empty noise range, for instance the 500 and 500 default.
                    // A toast is shown and the dialog stays on step one.
                    if (mStartScreenPos == mEndScreenPos) {
                        Toast.makeText(getActivity(), R.string.merge_zero_range, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    setSelection(SECOND_STEP);
                }
                break;
            case SECOND_STEP:
                if (v.getId() == R.id.button_ok) {
                    NoiseReductionParamsFragment frag = (NoiseReductionParamsFragment) mFragment;
                    frag.transferDataFromWindow();
                    mSensitivity = frag.getSensitivity();
                    mGain = frag.getGain();
                    mFreq = frag.getFreq();
                    mLeaveNoise = frag.isLeaveNoise();
                    onPositiveButton();
                } else
                    setSelection(FIRST_STEP);
                break;
            default:
                break;
        }
    }

    /**
     * The casts throw if the activity is not an EditActivity and DialogClickListener, or if its
     * effect is another type. A missing effect dismisses the dialog, but a dialog is still
     * returned.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        mEffect = (EffectNoiseReduction) ((EditActivity) activity).getCurEffect();
        callback = (DialogClickListener) activity;

        if (mEffect == null) {
            dismiss();
        } else {
            mEffect.setParentActivity(activity);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes precedence over arguments. On a fresh start the positions are -1 so
        // that getFragment picks the middle later.
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            mCurSelection = FIRST_STEP;
            mSensitivity = getArguments().getDouble("mSensitivity");
            mGain = getArguments().getDouble("mGain");
            mFreq = getArguments().getDouble("mFreq");
            mOffset = 0;
            mZoom = 1.0;
            mPlayFileFrame = 0;
            mStartScreenPos = -1;
            mEndScreenPos = -1;
            mCurTimeMode = 0;
            mLeaveNoise = false;
        }

        View view = inflater.inflate(R.layout.noise_removal_dialog, null);
        mActivity = getActivity();

        mSoundFile = ((EditActivity) mActivity).getSoundFile();

        btnOk = (Button) view.findViewById(R.id.button_ok);
        btnOk.setOnClickListener(this);

        btnCancel = (Button) view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(this);

        btnNeutral = (Button) view.findViewById(R.id.button_neutral);
        btnNeutral.setOnClickListener(this);
        btnNeutral.setVisibility(View.GONE);

        // Runs transferDataToWindow from the handler once onCreateView has returned, so the view
        // exists when it adds the child fragment and sets the dialog title.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                transferDataToWindow();
            }
        }, 10);

        return view;
    }

    @Override
    protected void onNegativeButton() {
        ((EditActivity) getActivity()).resetPlayListener();
        dismiss();
    }

    /**
     * The four values are written into the effect before AfterPromptUser runs. The activity
     * callback fires only if that returns true, and the dialog is dismissed either way.
     */
    @Override
    protected void onPositiveButton() {
        mEffect.mSensitivity = mSensitivity;
        mEffect.mNoiseGain = mGain;
        mEffect.mFreqSmoothingHz = mFreq;
        mEffect.mbLeaveNoise = mLeaveNoise;

        if (mEffect.AfterPromptUser())
            callback.onEffectDialogOkClick(mEffect);

        ((EditActivity) getActivity()).resetPlayListener();
        dismiss();
    }

    /**
     * Stretches the dialog window to fill the screen in both directions before the normal resume.
     */
    @Override
    public void onResume() {
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);

        super.onResume();
    }

    /**
     * Every key written here is read back by setDataFromBundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mCurSelection", mCurSelection);
        outState.putDouble("mSensitivity", mSensitivity);
        outState.putDouble("mGain", mGain);
        outState.putDouble("mFreq", mFreq);
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
        outState.putInt("mCurTimeMode", mCurTimeMode);
        outState.putBoolean("mLeaveNoise", mLeaveNoise);
    }

    /**
     * Both flags must be true to advance. On failure the step stays FIRST_STEP, which prepareNoise
     * already set, and only a log line is written.
     */
    @Override
    public void reportPrepareNoiseEnded(boolean success, boolean isNoiseFrameExistNotZero) {
        if (success && isNoiseFrameExistNotZero) {
            Log.i(TAG, "reportPrepareNoiseEnded: ok");
            mCurSelection = SECOND_STEP;
            setSecondStep();
            setFragmentFromSelection();
        } else {
            Log.i(TAG, "reportPrepareNoiseEnded: error");
        }
    }

    /**
     * After recreation the manager may already hold the tagged fragment, so it is reused rather
     * than added a second time. Then the buttons and title are set for the current step. Always
     * returns true.
     */
    @Override
    public boolean transferDataToWindow() {
        Log.i(TAG, "start transferDataToWindow");
        mBlockTextChange = true;
        if (getChildFragmentManager().findFragmentByTag(INITIAL_FRAG) == null) {
            mFragment = getFragment(mCurSelection);
            if (mFragment != null) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.frgmCont, mFragment, INITIAL_FRAG).commit();
            }
        } else {
            mFragment = getChildFragmentManager().findFragmentByTag(INITIAL_FRAG);
        }
        switch (mCurSelection) {
            case FIRST_STEP:
                setFirstStep(mCurSelection);
                break;
            case SECOND_STEP:
                setSecondStep();
                break;
        }

        return true;
    }
}
