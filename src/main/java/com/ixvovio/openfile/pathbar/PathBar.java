/*
 * Keeps one current folder that cd sets, and draws it either as tappable segments or as an
 * editable path, switching between the two with the trailing button. Every route to a new folder
 * (a tapped segment, a confirmed typed path, or a call from outside) goes through cd, which
 * rebuilds the segments and then tells the listener unless told not to. The two modes share one
 * layout slot, and mManualMode decides what the button does.
 */
package com.ixvovio.openfile.pathbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;

/**
 * Shows the current folder as one tappable segment per path element ("/", "storage/", ...), or,
 * in manual mode, as a text field where a path is typed. The button at the end switches to manual
 * mode and, like the keyboard's Go key, confirms the typed path. Every change of folder is reported to the
 * OnDirectoryChangedListener, which lists it.
 */
public class PathBar extends LinearLayout {

  /**
   * Called from cd only when notify is true, after the segments have been rebuilt for the new
   * folder.
   */
  public interface OnDirectoryChangedListener {
    void directoryChanged(File newCurrentDir);
  }

  /**
   * Root until cd is first called; the segments stay empty until then, because the constructor
   * never calls updateSegments.
   */
  private File mCurrentDirectory = new File("/");
  private OnDirectoryChangedListener mListener;
  /**
   * True while the edit field is shown; the button then confirms the typed path instead of opening
   * the field.
   */
  private boolean mManualMode;

  private HorizontalScrollView mSegmentsScroll;
  private LinearLayout mSegments;
  private EditText mPathEdit;
  private ImageButton mSwitchButton;

  public PathBar(Context context) {
    this(context, null);
  }

  public PathBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);

    mSegmentsScroll = new HorizontalScrollView(context);
    mSegmentsScroll.setHorizontalScrollBarEnabled(false);
    mSegments = new LinearLayout(context);
    mSegmentsScroll.addView(mSegments);
    // Width 0 with weight 1 lets the scroll and the edit field fill the room the button leaves;
    // only one of them is visible at a time.
    addView(mSegmentsScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

    mPathEdit = new EditText(context);
    mPathEdit.setSingleLine();
    mPathEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
    mPathEdit.setVisibility(GONE);
    // Any editor action, not only Go, confirms the path, and returning true consumes it.
    mPathEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        goToTypedPath();
        return true;
      }
    });
    addView(mPathEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

    mSwitchButton = new ImageButton(context);
    mSwitchButton.setBackgroundColor(Color.TRANSPARENT);
    mSwitchButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mManualMode)
          goToTypedPath();
        else
          switchToManualInput();
      }
    });
    addView(mSwitchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    switchToStandardInput();
  }

  /**
   * Leaves manual mode, moving to the typed path if it is a folder.
   */
  private void goToTypedPath() {
    // Manual mode is left even when the text is not a folder; a missing or non-folder path leaves
    // the current folder and the listener untouched.
    File dir = new File(mPathEdit.getText().toString());
    switchToStandardInput();
    if (dir.isDirectory())
      cd(dir.getAbsolutePath());
  }

  /**
   * Rebuilds the segments for the current folder and scrolls to its end.
   */
  private void updateSegments() {
    mSegments.removeAllViews();
    String path = mCurrentDirectory.getAbsolutePath();
    // 8 dp in pixels: segments get 8 dp above and below and 4 dp on each side.
    int padding = (int) (8 * getResources().getDisplayMetrics().density);
    int start = 0;
    while (start < path.length()) {
      // For "/storage/emulated": end 1 gives "/" leading to "/", end 9 gives "storage/" leading to
      // "/storage/", then no slash, so end 17 gives "emulated" leading to the full path.
      int end = path.indexOf('/', start);
      end = end == -1 ? path.length() : end + 1;
      final String segmentPath = end == 1 ? "/" : path.substring(0, end);

      TextView segment = new TextView(getContext());
      segment.setText(path.substring(start, end));
      segment.setPadding(padding / 2, padding, padding / 2, padding);
      // New segments copy the bar's state, since setEnabled reaches only the segments present when
      // it is called.
      segment.setEnabled(isEnabled());
      segment.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          cd(segmentPath);
        }
      });
      mSegments.addView(segment);
      start = end;
    }
    mPathEdit.setText(path);

    // Posted so the scroll runs after the new segments are laid out, bringing the last one into
    // view.
    mSegmentsScroll.post(new Runnable() {
      @Override
      public void run() {
        mSegmentsScroll.fullScroll(FOCUS_RIGHT);
      }
    });
  }

  public void cd(String path) {
    cd(path, true);
  }

  /**
   * Moves the bar to path; with notify false the listener is not called, so nothing is relisted.
   */
  public void cd(String path, boolean notify) {
    // The path is not checked here; a typed path reaches this only after isDirectory passed.
    mCurrentDirectory = new File(path);
    updateSegments();
    if (notify && mListener != null)
      mListener.directoryChanged(mCurrentDirectory);
  }

  public boolean isManualMode() {
    return mManualMode;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (int i = 0; i < mSegments.getChildCount(); i++) {
      mSegments.getChildAt(i).setEnabled(enabled);
    }
    mPathEdit.setEnabled(enabled);
    mSwitchButton.setEnabled(enabled);
  }

  public void setInitialDirectory(String path) {
    // Goes through cd with notify true, so the listener lists the first folder too.
    cd(path);
  }

  public void setOnDirectoryChangedListener(OnDirectoryChangedListener listener) {
    mListener = listener;
  }

  private void switchToStandardInput() {
    mManualMode = false;
    mPathEdit.setVisibility(GONE);
    mSegmentsScroll.setVisibility(VISIBLE);
    mSwitchButton.setImageDrawable(new IconicsDrawable(getContext())
            .icon(GoogleMaterial.Icon.gmd_keyboard).color(Color.DKGRAY).sizeDp(24));
  }

  public void switchToManualInput() {
    mManualMode = true;
    mSegmentsScroll.setVisibility(GONE);
    mPathEdit.setVisibility(VISIBLE);
    // Refills the field with the current folder, dropping any text typed before.
    mPathEdit.setText(mCurrentDirectory.getAbsolutePath());
    mSwitchButton.setImageDrawable(new IconicsDrawable(getContext())
            .icon(GoogleMaterial.Icon.gmd_check).color(Color.DKGRAY).sizeDp(24));
  }
}
