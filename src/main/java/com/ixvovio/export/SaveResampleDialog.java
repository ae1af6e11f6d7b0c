/*
 * Shows a dialog for choosing one of a supplied list of sample rates, and applies the choice to
 * the resample effect that the hosting EditActivity reports as current. newInstance stores the
 * index of the effect's present rate, plus the rate array, as arguments. onCreateDialog restores
 * both, giving saved state priority, fills the spinner and selects the stored index. Preview and
 * OK both read the spinner position back and map it through mValidSampleRates to a rate on the
 * effect. OK passes the effect to the activity's DialogClickListener only when that rate differs
 * from the sound file's own rate and the effect's user prompt returns true.
 */
package com.ixvovio.export;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.effects.DialogClickListener;
import com.ixvovio.effects.EffectDialog;
import com.ixvovio.effects.EffectResample;

import java.util.ArrayList;
import java.util.List;

public class SaveResampleDialog
        extends EffectDialog
        implements AdapterView.OnItemSelectedListener {
    private EffectResample mEffect;
    private DialogClickListener callback;
    Spinner spSampleRates;
    TextView tvCheckSampleRate;
    AlertDialog alertDialog;
    int mNewSampleRateChoiceIndex;
    int[] mValidSampleRates;

    /**
     * Linear search that returns the index of the first entry equal to sampleRate, or 0 when there
     * is no match, so an unlisted rate preselects the first entry. For example, 44100 in {22050,
     * 44100, 48000} gives 1, and 32000 gives 0.
     */
    private static int getPositionSampleRate(int sampleRate, final int[] sampleRates) {

        for (int i = 0; i < sampleRates.length; i++) {
            if (sampleRate == sampleRates[i])
                return i;
        }
        return 0;
    }

    /**
     * Only the position is kept, not the rate itself; it is later used to index the same array
     * that is stored alongside it.
     */
    public static SaveResampleDialog newInstance(final EffectResample effect, final int[] sampleRates) {
        int sel = getPositionSampleRate(effect.mNewSampleRate, sampleRates);
        final SaveResampleDialog f = new SaveResampleDialog();
        final Bundle args = new Bundle();
        args.putInt("mNewSampleRateChoiceIndex", sel);
        args.putIntArray("mValidSampleRates", sampleRates);
        f.setArguments(args);
        return f;
    }

    /**
     * These keys must match the ones written in newInstance and onSaveInstanceState.
     */
    private void setDataFromBundle(final Bundle bundle) {
        mNewSampleRateChoiceIndex = bundle.getInt("mNewSampleRateChoiceIndex");
        mValidSampleRates = bundle.getIntArray("mValidSampleRates");
    }

    @Override
    protected void OnPreview() {
        // The spinner is read before indexing so that the preview uses the rate on screen, not a
        // stale index.
        transferDataFromWindow();
        mEffect.mNewSampleRate = mValidSampleRates[mNewSampleRateChoiceIndex];
        Preview(mEffect);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Saved state is checked first so that a selection changed before the activity was
        // recreated is not overwritten by the original arguments.
        if (savedInstanceState != null)
            setDataFromBundle(savedInstanceState);
        else if (getArguments() != null)
            setDataFromBundle(getArguments());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.save_resample_dialog, null);

        Activity a = getActivity();
        // Both casts require the host to be an EditActivity that implements DialogClickListener
        // and whose current effect is an EffectResample; any other host throws ClassCastException
        // here.
        callback = (DialogClickListener) a;
        mEffect = (EffectResample) ((EditActivity) a).getCurEffect();
        // With no current effect the dialog dismisses itself and returns an empty dialog before
        // any code that dereferences mEffect runs.
        if (mEffect == null) {
            dismiss();
            return builder.create();
        }
        mEffect.setParentActivity(a);
        List<String> list = new ArrayList<>();
        // Labels are added in array order, so a spinner position equals an index into
        // mValidSampleRates.
        for (int i : mValidSampleRates)
            list.add(Integer.toString(i));
        spSampleRates = (Spinner) view.findViewById(R.id.spResampeNewSampleRate);
        ArrayAdapter<String> objAdapter = new ArrayAdapter<>(a, android.R.layout.simple_spinner_item, list);
        objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSampleRates.setAdapter(objAdapter);
        spSampleRates.setOnItemSelectedListener(this);

        tvCheckSampleRate = (TextView) view.findViewById(R.id.tvCheckSampleRate);
        // Inserts the sound file's current rate into the description, so the user sees the rate
        // they are converting from.
        tvCheckSampleRate.setText(a.getString(R.string.saveas_encoders_sample_rate_descr, mEffect.mSoundFile.getSampleRate()));

        builder.setView(view)
                .setTitle(R.string.saveas_encoders_warning)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        alertDialog = builder.create();
        // Runs after spSampleRates is assigned, because it sets the spinner to the restored index.
        transferDataToWindow();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The id check limits the update to the sample-rate spinner; the index is taken from the
        // spinner, not from the position argument.
        if (adapterView.getId() == R.id.spResampeNewSampleRate)
            mNewSampleRateChoiceIndex = spSampleRates.getSelectedItemPosition();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void onPositiveButton() {
        transferDataFromWindow();
        mEffect.mNewSampleRate = mValidSampleRates[mNewSampleRateChoiceIndex];
        // For example, with a 44100 Hz file, picking 44100 does nothing, while picking 48000 asks
        // the effect to prompt and notifies the listener only if that prompt returns true.
        if ((mEffect.mSoundFile.getSampleRate() != mEffect.mNewSampleRate)
                && mEffect.AfterPromptUser())
            callback.onEffectDialogOkClick(mEffect);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both values are saved so that onCreateDialog can rebuild the same list and selection
        // after recreation.
        savedInstanceState.putInt("mNewSampleRateChoiceIndex", mNewSampleRateChoiceIndex);
        savedInstanceState.putIntArray("mValidSampleRates", mValidSampleRates);
    }

    @Override
    protected boolean transferDataFromWindow() {
        mNewSampleRateChoiceIndex = spSampleRates.getSelectedItemPosition();
        return true;
    }

    @Override
    protected boolean transferDataToWindow() {
        spSampleRates.setSelection(mNewSampleRateChoiceIndex);
        return true;
    }

}
