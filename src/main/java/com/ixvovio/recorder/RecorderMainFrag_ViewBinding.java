/*
 * Connects a RecorderMainFrag to sixteen views of its inflated layout through the Butterknife
 * Unbinder contract. The constructor looks up each id in source, casts the view to its widget
 * class and writes it straight into the fragment's field. unbind nulls the same fields and drops
 * the fragment. Bind once after the layout is inflated and unbind at most once, because a second
 * call throws.
 */
package com.ixvovio.recorder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixvovio.R;

public class RecorderMainFrag_ViewBinding implements Unbinder {
  /**
   * Kept only for unbind. It is null after the first unbind, which is how a repeated call is
   * caught.
   */
  private RecorderMainFrag target;

  @UiThread
  public RecorderMainFrag_ViewBinding(RecorderMainFrag target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another class, and it
    // names the quoted field in the message. A layout change that drops or retypes one of these
    // views therefore fails here rather than at first use.
    target.mTimerView = Utils.findRequiredViewAsType(source, R.id.timerView, "field 'mTimerView'", TextView.class);
    target.mRecordButton = Utils.findRequiredViewAsType(source, R.id.recordButton, "field 'mRecordButton'", ImageButton.class);
    target.mPlayButton = Utils.findRequiredViewAsType(source, R.id.playButton, "field 'mPlayButton'", ImageButton.class);
    target.mStopButton = Utils.findRequiredViewAsType(source, R.id.stopButton, "field 'mStopButton'", ImageButton.class);
    target.mPauseButton = Utils.findRequiredViewAsType(source, R.id.pauseButton, "field 'mPauseButton'", ImageButton.class);
    // The field name and the id differ here: btnGoNextPage is bound to R.id.btnGoToAnalyse.
    // Renaming either side must keep this pairing.
    target.btnGoNextPage = Utils.findRequiredViewAsType(source, R.id.btnGoToAnalyse, "field 'btnGoNextPage'", ImageButton.class);
    target.btnEdit = Utils.findRequiredViewAsType(source, R.id.btnEdit, "field 'btnEdit'", ImageButton.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btnSave, "field 'btnSave'", ImageButton.class);
    target.mStateLED = Utils.findRequiredViewAsType(source, R.id.stateLED, "field 'mStateLED'", ImageView.class);
    target.changeFormatButton = Utils.findRequiredViewAsType(source, R.id.changeFormatButton, "field 'changeFormatButton'", Button.class);
    target.changeTypeButton = Utils.findRequiredViewAsType(source, R.id.changeTypeButton, "field 'changeTypeButton'", Button.class);
    target.changeFrequencyButton = Utils.findRequiredViewAsType(source, R.id.changeFrequencyButton, "field 'changeFrequencyButton'", Button.class);
    target.mFileNameEditText = Utils.findRequiredViewAsType(source, R.id.text_file_name_main, "field 'mFileNameEditText'", EditText.class);
    target.mVUMeterLayoutTop = Utils.findRequiredViewAsType(source, R.id.vumeter_layout_top, "field 'mVUMeterLayoutTop'", LinearLayout.class);
    target.recProgress = Utils.findRequiredViewAsType(source, R.id.recProgressWheel, "field 'recProgress'", ProgressBar.class);
    target.mStateProgressBar = Utils.findRequiredViewAsType(source, R.id.stateProgressBar, "field 'mStateProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RecorderMainFrag target = this.target;
    // Unbinding twice throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The local copy keeps the fragment reachable after this.target is cleared. Every field set in
    // the constructor is nulled here, so a field added above needs a matching line.
    target.mTimerView = null;
    target.mRecordButton = null;
    target.mPlayButton = null;
    target.mStopButton = null;
    target.mPauseButton = null;
    target.btnGoNextPage = null;
    target.btnEdit = null;
    target.btnSave = null;
    target.mStateLED = null;
    target.changeFormatButton = null;
    target.changeTypeButton = null;
    target.changeFrequencyButton = null;
    target.mFileNameEditText = null;
    target.mVUMeterLayoutTop = null;
    target.recProgress = null;
    target.mStateProgressBar = null;
  }
}
