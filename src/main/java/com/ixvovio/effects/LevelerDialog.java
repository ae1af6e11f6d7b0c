package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Leveler Effects Dialog
 */
public class LevelerDialog extends EffectDialog implements AdapterView.OnItemSelectedListener {
    /**
     * Fetched from the activity in onCreateDialog rather than from the arguments. A recreated
     * fragment therefore finds it only if the activity still holds the effect.
     */
    private Leveler mEffect;
    private DialogClickListener callback;

    String[] numpasses_array;   // To populate Spinners
    Spinner spLevellerNumPasses;
    int mLevellerNumPassesChoiceIndex;
    Spinner spLevellerDbSilenceThreshold;
    int mLevellerDbChoiceIndex;

    AlertDialog alertDialog;

    /**
     * Create our fragment dialog using passed in Leveler instance
     * @param effect The Leveler instance to gather info from
     * @return
     */
    public static LevelerDialog newInstance(Leveler effect) {
        int Db = effect.mLevellerDbChoiceIndex;
        // Converts the effect's 1-based pass count to the 0-based spinner position, e.g. 2 passes
        // becomes position 1.
        int Passes = effect.mLevellerNumPasses - 1 ; // -1 because effect.mLevellerNumPasses is numpasses 1 to 5, but we need index 0 to 4

        LevelerDialog f = new LevelerDialog();

        // Store values in the arguments, to be used by onCreate()
        Bundle args = new Bundle();
        args.putInt("mLevellerDbChoiceIndex", Db);
        args.putInt("mLevellerNumPassesChoiceIndex", Passes);
        f.setArguments(args);

        return f;
    }

    /**
     * Pull contents of Bundle into member variables
     * @param savedInstanceState
     */
    private void setDataFromBundle(Bundle savedInstanceState) {
        mLevellerDbChoiceIndex = savedInstanceState.getInt("mLevellerDbChoiceIndex");
        mLevellerNumPassesChoiceIndex = savedInstanceState.getInt("mLevellerNumPassesChoiceIndex");
    }

    /**
     * Preview effect
     */
    @Override
    protected void OnPreview() {
        // Reads the spinners first, so the preview uses what is currently shown rather than the
        // last stored selection.
        transferDataFromWindow();

        // Use mEffect values as it is what actually runs the leveler
        mEffect.mLevellerDbChoiceIndex = mLevellerDbChoiceIndex;
        // The spinner position is 0-based and the effect counts passes from 1.
        mEffect.mLevellerNumPasses = mLevellerNumPassesChoiceIndex + 1;
        mEffect.mLevellerDbSilenceThreshold = LevelerEnums.Db2Signal[mLevellerDbChoiceIndex];
        mEffect.CalcLevellerFactors();
        Preview(mEffect);
    }

    /**
     * This creates the objects needed to populate the dialog, similar to Activity.onCreate()
     *
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Load initial data
        if (savedInstanceState != null) {
            // A saved state wins over the arguments, so choices made before a configuration change
            // survive it.
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.leveler_dialog, null);

        Activity activity = getActivity();
        callback = (DialogClickListener) activity;
        mEffect = (Leveler) ((EditActivity)activity).getCurEffect();
        // Without the effect nothing can be shown. An empty dialog is returned because
        // onCreateDialog must not return null.
        if (mEffect == null) {  // Probably fragment was recreated by OS without our mEffect object
            dismiss();
            return builder.create();
        }
        // The effect may have been created under an earlier activity instance, so it is pointed at
        // the current one before its resources are used.
        mEffect.setParentActivity(activity);

        // Load passes choices
        numpasses_array = activity.getResources().getStringArray(R.array.effect_leveler_numpasses);
        ArrayList<String> arraylist_NumPasses = new ArrayList<String>();
        Collections.addAll(arraylist_NumPasses, numpasses_array);

        spLevellerNumPasses = (Spinner) view.findViewById(R.id.spLevellerNumPasses);
        ArrayAdapter<String> adapterNumPasses = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, arraylist_NumPasses);
        adapterNumPasses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLevellerNumPasses.setAdapter(adapterNumPasses);
        // Spinner selections are mirrored into the member indices so onSaveInstanceState always
        // holds the current choices.
        spLevellerNumPasses.setOnItemSelectedListener(this);

        // Load Dbs choices
        ArrayList<String> arraylistDbs = new ArrayList<String>();
        Collections.addAll(arraylistDbs, LevelerEnums.GetDbChoices());

        spLevellerDbSilenceThreshold = (Spinner) view.findViewById(R.id.spLevellerDbSilenceThreshold);
        // mEffect's parent activity was just set to this same activity, so both adapters use one
        // context.
        ArrayAdapter<String> adapterDbs = new ArrayAdapter<String>(mEffect.getParentActivity(), android.R.layout.simple_spinner_item, arraylistDbs);
        adapterDbs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLevellerDbSilenceThreshold.setAdapter(adapterDbs);
        spLevellerDbSilenceThreshold.setOnItemSelectedListener(this);

        // Put up the 3 buttons
        builder.setView(view)
                    .setTitle(mEffect.GetEffectName())
                    .setNeutralButton(R.string.effect_listen, this)
                    .setPositiveButton(R.string.button_ok, this)
                    .setNegativeButton(R.string.button_cancel, this);
        alertDialog = builder.create();


        // Move data from Effect to the widget
        transferDataToWindow();

        //This makes it so they have to press a button to Close it, not just press outside of it
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * Called when user makes selection from the passes or dB controls
     * @param parent
     * @param view
     * @param pos
     * @param id
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
        // One listener serves both spinners, and the view id tells them apart.
        switch (parent.getId()) {
            case R.id.spLevellerNumPasses:
                mLevellerNumPassesChoiceIndex = spLevellerNumPasses.getSelectedItemPosition();
                break;

            case R.id.spLevellerDbSilenceThreshold:
                mLevellerDbChoiceIndex = spLevellerDbSilenceThreshold.getSelectedItemPosition();
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * User pressed OK. Copy window data into our effect object
     */
    @Override
    protected void onPositiveButton() {
        // Reads the spinners first, then copies the values into the effect.
        transferDataFromWindow();
        mEffect.mLevellerNumPasses = mLevellerNumPassesChoiceIndex + 1;
        mEffect.mLevellerDbChoiceIndex = mLevellerDbChoiceIndex;
        // The threshold has to be set here, because AfterPromptUser recomputes the factors from it
        // and not from the index.
        mEffect.mLevellerDbSilenceThreshold = LevelerEnums.Db2Signal[mLevellerDbChoiceIndex];

        if (mEffect.AfterPromptUser()) {
            // The callback runs only when AfterPromptUser returns true.
            callback.onEffectDialogOkClick(mEffect);    // dismiss fragment and call application callback with effect
        }
    }

    /**
     * Save contents of dialog
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores under the same keys as newInstance, so setDataFromBundle can read either.
        savedInstanceState.putInt("mLevellerDbChoiceIndex", mLevellerDbChoiceIndex);
        savedInstanceState.putInt("mLevellerNumPassesChoiceIndex", mLevellerNumPassesChoiceIndex);
    }

    @Override
    protected boolean transferDataFromWindow() {
        mLevellerNumPassesChoiceIndex = spLevellerNumPasses.getSelectedItemPosition();
        mLevellerDbChoiceIndex = spLevellerDbSilenceThreshold.getSelectedItemPosition();
        return true;
    }

    /**
     * Loads data into user interface widgets
     * @return
     */
    @Override
    protected boolean transferDataToWindow() {
        // Positions are 0-based: passes 0..4 and dB 0..12.
        spLevellerNumPasses.setSelection(mLevellerNumPassesChoiceIndex);
        spLevellerDbSilenceThreshold.setSelection(mLevellerDbChoiceIndex);
        return true;
    }
}
