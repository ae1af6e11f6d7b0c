/*
 * Runs the recorder screen: a toolbar and a ViewPager whose pages react to a shared Recorder
 * singleton. The recorder's state decides what the back button does and whether the options menu
 * appears. Some back presses stop the recorder directly; others post an OnBackEvent on the default
 * EventBus, tagged with the visible page, and leave the next step to subscribers. checkPermission
 * locks the orientation while RECORD_AUDIO is requested. onRequestPermissionsResult then unlocks
 * it, or shows a dialog that asks again or opens the app's system settings page. onStart and
 * onDestroy set and clear App.recorderActivity.
 */
package com.ixvovio.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvovio.Analytics;
import com.ixvovio.App;
import com.ixvovio.PermissionDialogListener;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.recorder.event_bus.Events;

import org.greenrobot.eventbus.EventBus;

public class SoundRecorder extends AppCompatActivity {
  private static final int REQUEST_MICROPHONE = 110;
  /**
   * Static, so it is shared across activity instances; it is assigned in onCreate, and
   * onBackPressed and onPrepareOptionsMenu assume onCreate has already run.
   */
  private static Recorder mRecorder = null;
  private RecorderPagerAdapter adapter;
  private EventBus eventBus;

  protected ViewPager viewPager;

  /**
   * Returns true at once if RECORD_AUDIO is granted. Otherwise it locks orientation, starts the
   * request and returns false; the outcome arrives later in onRequestPermissionsResult, which is
   * where the orientation is unlocked again.
   */
  public boolean checkPermission() {
    final boolean b = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    if (!b) {
      Helper.lockOrientation(this);
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
    }
    return b;
  }

  /**
   * Recording: hides the panel, then stops. Idle with an empty sample: finishes. Idle with a
   * sample, or paused playback: posts OnBackEvent tagged by page (0 main, 1 analyse) and closes
   * nothing itself. Playing: stops. Paused recording: only resets the state to idle. Any other
   * page index does nothing.
   */
  @Override
  public void onBackPressed() {
    if (mRecorder.state() == Recorder.RECORDING_STATE) {
      eventBus.post(new Events.ShowHidePanelEvent(false));
      mRecorder.stop();
    } else if (mRecorder.state() == Recorder.IDLE_STATE) {
      if (mRecorder.sampleLength() == 0) {
        finish();
      } else if (viewPager.getCurrentItem() == 0) {
        EventBus.getDefault().post(new Events.OnBackEvent("onbck_main_event"));
      } else if (viewPager.getCurrentItem() == 1) {
        EventBus.getDefault().post(new Events.OnBackEvent("onbck_analyse_event"));
      }
    } else if (mRecorder.state() == Recorder.PLAYING_STATE) {
      mRecorder.stop();
    } else if (mRecorder.state() == Recorder.PLAYING_PAUSED_STATE) {
      if (viewPager.getCurrentItem() == 0) {
        EventBus.getDefault().post(new Events.OnBackEvent("onbck_main_event"));
      } else if (viewPager.getCurrentItem() == 1) {
        EventBus.getDefault().post(new Events.OnBackEvent("onbck_analyse_event"));
      }
    } else if (mRecorder.state() == Recorder.RECORDING_PAUSED_STATE) {
      mRecorder.setState(Recorder.IDLE_STATE);
    }
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    Analytics.init(getApplication());
    getWindow().setFormat(PixelFormat.TRANSLUCENT);
    setContentView(R.layout.recorder);

    Toolbar toolbar = findViewById(R.id.recorder_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The same default bus that onBackPressed also reaches through EventBus.getDefault().
    eventBus = EventBus.getDefault();

    // Each create rebinds the static field and forces the state to idle, so a recreated activity
    // never starts in a recording or playing state.
    mRecorder = Recorder.getInstance(this);
    mRecorder.setState(Recorder.IDLE_STATE);

    /*start-viewPager*/
    viewPager = findViewById(R.id.viewPager);
    adapter = new RecorderPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(adapter);
    viewPager.requestTransparentRegion(viewPager);
    /*ends-viewPager*/

    setResult(Activity.RESULT_CANCELED);
  }

  public void onDestroy() {
    // App.recorderActivity is set in onStart and cleared only here, so it still points at this
    // activity while it is stopped.
    App.recorderActivity = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
    } else if (id == R.id.menu_setting) {
      startActivity(new Intent(SoundRecorder.this, SoundRecorderPreferenceActivity.class));
    }
    return true;
  }

  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Clearing first and then returning false while recording, playing or recording-paused hides
    // the menu; in other states it is inflated fresh each time.
    menu.clear();
    if (mRecorder.state() == Recorder.RECORDING_STATE ||
            mRecorder.state() == Recorder.PLAYING_STATE ||
            mRecorder.state() == Recorder.RECORDING_PAUSED_STATE) {
      return false;
    }
    // Inflate the menu from xml.
    getMenuInflater().inflate(R.menu.recorder_menu, menu);
    return true;
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results for any other request code go only to super.
    if (requestCode == REQUEST_MICROPHONE) {
      // An empty grantResults, as when the request is interrupted, takes the denial path below.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Helper.unlockOrientation(this);
      } else {
        // The zero-delay post shows the dialog after this callback has returned rather than inside
        // it.
        new Handler().postDelayed(() ->
        {
          try {
            final RecordPermissionsDialog recordPermissionsDialog = new RecordPermissionsDialog();
            recordPermissionsDialog.setPermissionDialogListener(new PermissionDialogListener() {
              @Override
              public void onPermissionEnabled() {
                Helper.unlockOrientation(SoundRecorder.this);
              }

              @Override
              public void onPermissionNegative() {
                Helper.unlockOrientation(SoundRecorder.this);
              }

              @Override
              public void onPermissionPositive() {
                // While the system still offers a rationale, the permission can be requested
                // again; otherwise the app's details page in system settings is opened so the user
                // can grant it there.
                if (ActivityCompat.shouldShowRequestPermissionRationale(SoundRecorder.this, Manifest.permission.RECORD_AUDIO)) {
                  checkPermission();
                } else {
                  final Intent intent = new Intent();
                  intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  final Uri uri = Uri.fromParts("package", getPackageName(), null);
                  intent.setData(uri);
                  startActivity(intent);
                }
              }
            });
            recordPermissionsDialog.show(getSupportFragmentManager(), null);
          } catch (Exception e) {
            e.printStackTrace();
            Helper.unlockOrientation(this);
          }
        }, 0);
      }
    }
  }

  protected void onResume() {
    super.onResume();

    Analytics.sendScreenName("Recorder");
  }

  @Override
  public void onSaveInstanceState(Bundle bundle, PersistableBundle persistableBundle) {
    super.onSaveInstanceState(bundle, persistableBundle);
  }

  public void onStart() {
    super.onStart();
    App.recorderActivity = this;
  }

  protected void onStop() {
    super.onStop();
  }
}
