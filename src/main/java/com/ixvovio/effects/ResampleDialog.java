/*
 * Lets the user pick a new sample rate for a resample effect, keeping the choice as an index into
 * SampleRate.validSampleRates. The index comes from the arguments built by newInstance or from
 * saved state. It is pushed into the spinner when the dialog is built and read back from the
 * spinner before preview or confirmation. The effect itself is fetched from the hosting activity,
 * which must be both a DialogClickListener and an EditActivity because of the casts. On OK the
 * callback fires only if the rate actually changes and the effect's user prompt passes.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SampleRate;

import java.util.ArrayList;

public class ResampleDialog extends EffectDialog
        implements AdapterView.OnItemSelectedListener {
  /**
   * Linear search over the valid rates; a rate not in the list falls back to index 0, so it
   * preselects the first entry.
   */
  private static int getPositionSampleRate(int curSampleRate) {
    int curPosition = 0;
    for (int i = 0; i < SampleRate.validSampleRates.length; i++) {
      if (curSampleRate == SampleRate.validSampleRates[i]) {
        curPosition = i;
        break;
      }
    }
    return curPosition;
  }

  /**
   * Only the index goes into the arguments; the effect object is looked up again from the activity
   * in onCreateDialog.
   */
  public static ResampleDialog newInstance(EffectResample effect) {

    int mNewSampleRateChoiceIndex = getPositionSampleRate(effect.mNewSampleRate);
    ResampleDialog frag = new ResampleDialog();
    Bundle args = new Bundle();
    args.putInt("mNewSampleRateChoiceIndex", mNewSampleRateChoiceIndex);
    frag.setArguments(args);
    return frag;
  }

  private DialogClickListener callback;
  private EffectResample mEffect;

  /**
   * Index into SampleRate.validSampleRates, matching the spinner position because the spinner
   * lists the rates in the same order.
   */
  int mNewSampleRateChoiceIndex;
  Spinner spSampleRates;
  TextView tvCurSampleRate;

  AlertDialog alertDialog;

  /**
   * Bundle.getInt gives 0 when the key is absent, which selects the first rate.
   */
  private void setDataFromBundle(Bundle savedInstanceState) {
    mNewSampleRateChoiceIndex =
            savedInstanceState.getInt("mNewSampleRateChoiceIndex");
  }

  @Override
  protected void OnPreview() {
    // Reading the spinner first makes the preview use the rate currently shown.
    transferDataFromWindow();
    mEffect.mNewSampleRate =
            SampleRate.validSampleRates[mNewSampleRateChoiceIndex];
    Preview(mEffect);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Saved state wins over the original arguments, so a recreated dialog keeps the user's latest
    // choice.
    if (savedInstanceState != null)
      setDataFromBundle(savedInstanceState);
    else if (getArguments() != null)
      setDataFromBundle(getArguments());

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();

    View view = inflater.inflate(R.layout.resample_dialog, null);

    final FragmentActivity activity = getActivity();
    callback = (DialogClickListener)activity;
    mEffect = (EffectResample) ((EditActivity)activity).getCurEffect();

    // With no current effect the fragment is dismissed and an empty dialog is returned, so the
    // code below never sees a null effect.
    if ( mEffect == null) {
      dismiss();
      return builder.create();
    }

    mEffect.setParentActivity(activity);

    // Labels are the rates as decimal text, so a spinner position equals an index into
    // validSampleRates.
    ArrayList<String> newRatesList = new ArrayList<String>();
    for (int mRate : SampleRate.validSampleRates) {
      newRatesList.add(Integer.toString(mRate));
    }

    spSampleRates = (Spinner)view.findViewById(R.id.spResampeNewSampleRate);
    ArrayAdapter<String> ratesAdapter = new ArrayAdapter<String>(activity,
            android.R.layout.simple_spinner_item, newRatesList);
    ratesAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);
    spSampleRates.setAdapter(ratesAdapter);
    spSampleRates.setOnItemSelectedListener(this);

    tvCurSampleRate = (TextView)view.findViewById(R.id.tvResampleCurrentRate);
    tvCurSampleRate.setText(Integer.toString(mEffect.mSoundFile.getSampleRate()));

    builder.setView(view).setTitle(mEffect.GetEffectName())
            .setPositiveButton(R.string.button_ok, this)
            .setNegativeButton(R.string.button_cancel, this);

    alertDialog = builder.create();

    // Must come after the spinner is created and given its adapter, because it sets the spinner's
    // selection.
    transferDataToWindow();

    // Disable outside touch events
    alertDialog.setCanceledOnTouchOutside(false);

    return alertDialog;
  }

  @Override
  public void onItemSelected(AdapterView<?> spinner,
                             View view, int pos, long parent) {
    switch (spinner.getId()) {

      case R.id.spResampeNewSampleRate:
        // Keeping the field in step with the spinner means onSaveInstanceState saves the visible
        // choice.
        mNewSampleRateChoiceIndex = spSampleRates.getSelectedItemPosition();
        break;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  protected void onPositiveButton() {
    transferDataFromWindow();
    mEffect.mNewSampleRate =
            SampleRate.validSampleRates[mNewSampleRateChoiceIndex];
    // If the chosen rate equals the sound's current rate, nothing is reported to the activity.
    if ((mEffect.mSoundFile.getSampleRate() !=
            mEffect.mNewSampleRate) && mEffect.AfterPromptUser()) {
      callback.onEffectDialogOkClick(mEffect);
    }
  }

  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("mNewSampleRateChoiceIndex",
            mNewSampleRateChoiceIndex);
  }

  protected boolean transferDataFromWindow() {
    mNewSampleRateChoiceIndex = spSampleRates.getSelectedItemPosition();
    return true;
  }

  protected boolean transferDataToWindow() {
    spSampleRates.setSelection(mNewSampleRateChoiceIndex);
    return true;
  }
}
