/*
 * Dialog for editing the equalizer's eleven gains, from -12 to +12 dB, on vertical sliders. mBands
 * is the working copy: it is filled from saved state or arguments, pushed to the sliders by
 * transferDataToWindow and read back by transferDataFromWindow. Listen and OK copy it into the
 * current Equalizer from EditActivity. A preset spinner, plus Save, Load and Reset buttons backed
 * by SharedPreferences keys EQ_0 to EQ_10, change it as well. mBlockTextChange keeps programmatic
 * slider updates from resetting the preset choice.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.MinMaxVerticalSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EqualizerDialog extends EffectDialog implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener
{

  /**
   * These two arrays run in parallel with mBands; index 0 is the preamp and both must hold
   * BANDS_NUM entries.
   */
  private static final int[] sliders = {R.id.sbEq_preamp, R.id.sbEq_band0, R.id.sbEq_band1, R.id.sbEq_band2, R.id.sbEq_band3, R.id.sbEq_band4, R.id.sbEq_band5, R.id.sbEq_band6, R.id.sbEq_band7, R.id.sbEq_band8, R.id.sbEq_band9};
  private static final int[] values = {R.id.tvEq_preamp, R.id.tvEq_band0, R.id.tvEq_band1, R.id.tvEq_band2, R.id.tvEq_band3, R.id.tvEq_band4, R.id.tvEq_band5, R.id.tvEq_band6, R.id.tvEq_band7, R.id.tvEq_band8, R.id.tvEq_band9};
  private final int DB_MIN = -12;
  private final int DB_MAX = 12;
  private AlertDialog alertDialog;
  private MinMaxVerticalSeekBar[] mSeekBars;
  private Equalizer mEffect;
  private DialogClickListener callback;
  private TextView[] tvValues;
  private int[] mBands;

  /**
   * True while transferDataToWindow moves the sliders, so onProgressChanged does not clear the
   * preset.
   */
  boolean mBlockTextChange = false;

  static public final int BANDS_NUM = 11;

  private Spinner spPresets;
  String[] presets_array;
  private Button btnSavePreset;
  private Button btnLoadPreset;
  private Button btnResetPreset;
  /**
   * Spinner position; 0 means no preset is applied.
   */
  private int mCurPresetNum;

  private void ClearPreset()
  {
    mCurPresetNum = 0;
    spPresets.setSelection(mCurPresetNum, false);
  }

  /**
   * OK and Listen are enabled only when at least one of the eleven values is nonzero.
   */
  private void checkDoNothing()
  {
    Button btnOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    Button btnListen = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    boolean nulls = true;
    for (int i = 0; i < BANDS_NUM; i++)
    {
      if (mBands[i] != 0)
      {
        nulls = false;
        break;
      }

    }
    if (nulls)
    {
      btnOk.setEnabled(false);
      btnListen.setEnabled(false);
    } else
    {
      btnOk.setEnabled(true);
      btnListen.setEnabled(true);

    }

  }


  public EqualizerDialog()
  {
  }

  public static EqualizerDialog newInstance(Equalizer effect)
  {
    int[] bands = effect.mBands;
    // A new dialog always starts with no preset selected.
    int cur_preset_num = 0;
    EqualizerDialog dialog = new EqualizerDialog();
    Bundle args = new Bundle();
    args.putIntArray("mBands", bands);
    args.putInt("mCurPresetNum", cur_preset_num);
    dialog.setArguments(args);
    return dialog;
  }

  private void setDataFromBundle(Bundle args)
  {
    mBands = args.getIntArray("mBands");
    mCurPresetNum = args.getInt("mCurPresetNum");
  }

  public void LoadSettings()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    for (int i = 0; i < BANDS_NUM; i++)
    {
      // Missing keys read as 0 dB.
      mBands[i] = prefs.getInt("EQ_" + Integer.toString(i), 0);
    }
  }

  @Override
  protected void OnPreview()
  {
    // Preview uses the current slider positions rather than the last stored values.
    transferDataFromWindow();
    mEffect.mBands = mBands;
    Preview(mEffect);
  }

  public void Reset()
  {
    for (int i = 0; i < BANDS_NUM; ++i)
    {
      mBands[i] = 0;
    }
  }

  public void SaveSettings()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor editor = prefs.edit();
    for (int i = 0; i < BANDS_NUM; i++)
    {
      editor.putInt("EQ_" + Integer.toString(i), mBands[i]);
    }
    editor.apply();
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btnEq_Save:
        transferDataFromWindow();
        SaveSettings();
        break;
      case R.id.btnEq_Load:
        LoadSettings();
        // Loaded or reset values no longer match a preset, so the spinner goes back to position 0.
        ClearPreset();
        transferDataToWindow();
        break;
      case R.id.btnEq_Reset:
        Reset();
        ClearPreset();
        transferDataToWindow();
        break;
    }

  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {

    // Saved state is preferred over arguments, so edits survive re-creation of the dialog.
    if (savedInstanceState != null)
    {
      setDataFromBundle(savedInstanceState);
    } else if (getArguments() != null)
    {
      setDataFromBundle(getArguments());
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View rootView = inflater.inflate(R.layout.equalizer_dialog, null);

    Activity activity = getActivity();
    callback = (DialogClickListener) activity;
    mEffect = (Equalizer) ((EditActivity) activity).getCurEffect();
    // With no current effect, the dialog is dismissed and an empty one is returned.
    if (mEffect == null)
    {
      dismiss();
      return builder.create();
    }
    mEffect.setParentActivity(activity);
    mSeekBars = new MinMaxVerticalSeekBar[BANDS_NUM];
    tvValues = new TextView[BANDS_NUM];
    for (int i = 0; i < BANDS_NUM; i++)
    {
      mSeekBars[i] = (MinMaxVerticalSeekBar) rootView.findViewById(sliders[i]);
      mSeekBars[i].setMinimumValue(DB_MIN);
      mSeekBars[i].setMaximumValue(DB_MAX);
      mSeekBars[i].setOnSeekBarChangeListener(this);
      tvValues[i] = (TextView) rootView.findViewById(values[i]);
    }

    presets_array = activity.getResources().getStringArray(R.array.effect_equalizer_array);
    List<String> list = new ArrayList<String>();
    Collections.addAll(list, presets_array);
    spPresets = (Spinner) rootView.findViewById(R.id.spEq_Presets);
    ArrayAdapter<String> adp2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);
    adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spPresets.setAdapter(adp2);
    spPresets.setOnItemSelectedListener(this);
    btnSavePreset = (Button) rootView.findViewById(R.id.btnEq_Save);
    btnSavePreset.setOnClickListener(this);
    btnLoadPreset = (Button) rootView.findViewById(R.id.btnEq_Load);
    btnLoadPreset.setOnClickListener(this);
    btnResetPreset = (Button) rootView.findViewById(R.id.btnEq_Reset);
    btnResetPreset.setOnClickListener(this);

    builder.setView(rootView).setTitle(mEffect.GetEffectName()).setNeutralButton(R.string.effect_listen, this).setPositiveButton(R.string.button_ok, this).setNegativeButton(R.string.button_cancel, this);
    alertDialog = builder.create();
    // Posted to run after creation, because checkDoNothing needs the dialog's buttons, and
    // AlertDialog provides them only once shown.
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        transferDataToWindow();
      }
    }, 10);
    alertDialog.setCanceledOnTouchOutside(false);
    return alertDialog;


  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    int[] bands;
    switch (position)
    {
      case 1:
        bands = new int[]{50, 50, 50, 50, 50, 50, 50, 35, 35, 35, 30};
        break;
      case 2:
        bands = new int[]{50, 75, 75, 75, 65, 55, 45, 35, 25, 25, 25,
        };
        break;
      case 3:
        bands = new int[]{50, 25, 25, 25, 45, 55, 75, 80, 80, 80,
                90,
        };
        break;
      case 4:
        bands = new int[]{50, 40, 50, 60, 63, 65, 67, 65, 60, 60,
                60,
        };
        break;
      default:
        return;
    }
    for (int i = 0; i < BANDS_NUM; ++i)
    {
      // Maps a percentage to dB by truncating value*24/100 and then subtracting 12: 50 gives 0, 35
      // gives 8.4, then 8, then -4, and 75 gives 6.
      mBands[i] = (int) ((double) bands[i] * 24 / 100.0) - 12;
      Log.i("EQ", "band: " + i + " value = " + mBands[i]);
    }
    mCurPresetNum = position;
    transferDataToWindow();
  }

  @Override
  protected void onNegativeButton()
  {
    // Cancel zeroes the working gains and the preset choice.
    Arrays.fill(mBands, 0);
    mCurPresetNum = 0;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {

  }

  @Override
  protected void onPositiveButton()
  {
    transferDataFromWindow();
    mEffect.mBands = mBands;
    callback.onEffectDialogOkClick(mEffect);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    for (int i = 0; i < BANDS_NUM; i++)
    {
      if (seekBar == mSeekBars[i])
      {
        // The slider's double value is rounded to whole dB and shown with an explicit sign, for
        // example "+3 ".
        mBands[i] = (int) Math.round(mSeekBars[i].getDoubleValue());
        tvValues[i].setText(String.format("%+d ", mBands[i]) + getResources().getString(R.string.unit_db));
        // Only a slider move made outside transferDataToWindow drops the preset choice.
        if (!mBlockTextChange) ClearPreset();
        break;
      }
    }
    checkDoNothing();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putIntArray("mBands", mBands);
    savedInstanceState.putInt("mCurPresetNum", mCurPresetNum);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    final Dialog dialog = getDialog();
    if (dialog != null)
    {
      int width = ViewGroup.LayoutParams.MATCH_PARENT;
      int height = ViewGroup.LayoutParams.MATCH_PARENT;
      // The dialog is made to fill the screen in both directions.
      dialog.getWindow().setLayout(width, height);
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {

  }

  protected boolean transferDataFromWindow()
  {
    for (int i = 0; i < BANDS_NUM; ++i)
    {
      mBands[i] = (int) Math.round(mSeekBars[i].getDoubleValue());
      Log.i("EQ from window", "band: " + i + " value = " + mBands[i]);
    }
    return true;
  }

  @Override
  protected boolean transferDataToWindow()
  {
    mBlockTextChange = true;
    for (int i = 0; i < BANDS_NUM; i++)
    {
      // The block flag stays set for the whole update, including the spinner change, and is
      // cleared only after checkDoNothing has run.
      mSeekBars[i].setDoubleValue(mBands[i]);
      Log.i("EQ to windows", "band: " + i + " value = " + mBands[i]);
    }
    spPresets.setSelection(mCurPresetNum, false);
    checkDoNothing();
    mBlockTextChange = false;
    return true;
  }
}
