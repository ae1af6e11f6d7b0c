/*
 * Connects a RecorderAnalyseFrag to the views of its inflated layout through the Butterknife
 * Unbinder contract. The constructor looks up each id in the source view, casts the view to its
 * widget class and writes it straight into the fragment's field. unbind later clears those same
 * fields and drops the fragment. Build the binding once, after the layout exists, and unbind it at
 * most once, because a second call throws.
 */
package com.ixvovio.recorder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixvovio.R;

public class RecorderAnalyseFrag_ViewBinding implements Unbinder {
  /**
   * Kept only so unbind can reach the fragment's fields. It is set to null on the first unbind,
   * which is how a repeated call is detected.
   */
  private RecorderAnalyseFrag target;

  @UiThread
  public RecorderAnalyseFrag_ViewBinding(RecorderAnalyseFrag target, View source) {
    this.target = target;

    // Every lookup is required. findRequiredViewAsType throws if the id is missing from source or
    // the view has another class, and the quoted text names the field in that error. A layout
    // change that drops or retypes one of these views fails here rather than later.
    target.mRecordButtonViz = Utils.findRequiredViewAsType(source, R.id.recordButtonViz, "field 'mRecordButtonViz'", ImageButton.class);
    target.mPlayButtonViz = Utils.findRequiredViewAsType(source, R.id.playButtonViz, "field 'mPlayButtonViz'", ImageButton.class);
    target.mStopButtonViz = Utils.findRequiredViewAsType(source, R.id.stopButtonViz, "field 'mStopButtonViz'", ImageButton.class);
    target.mPauseButtonViz = Utils.findRequiredViewAsType(source, R.id.pauseButtonViz, "field 'mPauseButtonViz'", ImageButton.class);
    target.btnGoToMain = Utils.findRequiredViewAsType(source, R.id.btnGoToMain, "field 'btnGoToMain'", ImageButton.class);
    target.btnEditViz = Utils.findRequiredViewAsType(source, R.id.btnEditViz, "field 'btnEditViz'", ImageButton.class);
    target.btnSaveViz = Utils.findRequiredViewAsType(source, R.id.btnSaveViz, "field 'btnSaveViz'", ImageButton.class);
    target.mStateLEDViz = Utils.findRequiredViewAsType(source, R.id.stateLEDViz, "field 'mStateLEDViz'", ImageView.class);
    target.mStateProgressBarViz = Utils.findRequiredViewAsType(source, R.id.stateProgressBarViz, "field 'mStateProgressBarViz'", ProgressBar.class);
    target.mTimerViewViz = Utils.findRequiredViewAsType(source, R.id.timerViewViz, "field 'mTimerViewViz'", TextView.class);
    target.mPushBtnTxt = Utils.findRequiredViewAsType(source, R.id.push_btn_analyse_txt, "field 'mPushBtnTxt'", TextView.class);
    target.mFileNameEditTextAnalyse = Utils.findRequiredViewAsType(source, R.id.text_file_name_analyse, "field 'mFileNameEditTextAnalyse'", EditText.class);
    target.recProgressViz = Utils.findRequiredViewAsType(source, R.id.recProgressWheelViz, "field 'recProgressViz'", ProgressBar.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.panelLayout, "field 'layout'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RecorderAnalyseFrag target = this.target;
    // The local copy keeps the fragment reachable after this.target is cleared. A second call
    // finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All fourteen fields set in the constructor are nulled here, so the fragment holds no views
    // once its layout is gone. A field added above needs a matching line here.
    target.mRecordButtonViz = null;
    target.mPlayButtonViz = null;
    target.mStopButtonViz = null;
    target.mPauseButtonViz = null;
    target.btnGoToMain = null;
    target.btnEditViz = null;
    target.btnSaveViz = null;
    target.mStateLEDViz = null;
    target.mStateProgressBarViz = null;
    target.mTimerViewViz = null;
    target.mPushBtnTxt = null;
    target.mFileNameEditTextAnalyse = null;
    target.recProgressViz = null;
    target.layout = null;
  }
}
