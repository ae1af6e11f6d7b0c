/*
 * Builds the About screen in code, with no layout file: a vertical LinearLayout centres the app
 * name in large text above a line reading "v" plus the installed versionName.
 */
package com.ixvovio;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The drawer's About screen: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the package lookup fails, version stays empty and the second line reads just "v".
        String version = "";
        try {
            // Flags 0 ask for no extra PackageInfo sections; only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        // A bare number sets the size in scaled pixels, so 24 follows the user's font size
        // setting.
        name.setTextSize(24);
        name.setGravity(Gravity.CENTER);

        TextView versionView = new TextView(this);
        versionView.setText("v" + version);
        versionView.setGravity(Gravity.CENTER);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Gravity on the layout centres both rows as a block in the screen.
        layout.setGravity(Gravity.CENTER);
        layout.addView(name);
        layout.addView(versionView);
        setContentView(layout);
    }
}
