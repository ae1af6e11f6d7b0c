/*
 * Shows the editor's temporary directory and the free space there, with a button that measures the
 * space again. The path is read from EditorPreferenceActivity once in onCreateDialog and kept in
 * mTempDir, so every refresh queries the same directory. The OK button does nothing beyond the
 * dialog closing, and a boolean array is carried through the bundles under the key "mChannels".
 */
package com.ixvovio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.settings.EditorPreferenceActivity;

public class TestSpaceDialog extends DialogFragment
        implements DialogInterface.OnClickListener {
    private final String TAG = "TestSpace";

    private Activity        mActivity;
    TextView tvTempDir;
    String mTempDir;
    TextView tvFreeSpace;
    private boolean mBlockChanges;
    private boolean[] mChannels;

    public static TestSpaceDialog newInstance() {
        TestSpaceDialog fragment = new TestSpaceDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void setDataFromBundle(Bundle savedInstanceState) {
        mChannels = savedInstanceState.getBooleanArray("mChannels");
    }

    /**
     * Asks Helper for the bytes available under mTempDir and shows them formatted by
     * Helper.bytes2String. It needs tvFreeSpace and mTempDir set first, which is why
     * onCreateDialog assigns both before the first call.
     */
    private void setFreeSpace() {
        final float freeSpace = Helper.getBytesAvailable(mTempDir);
        String str = Helper.bytes2String(mActivity, (long) freeSpace);
        tvFreeSpace.setText(str);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case  DialogInterface.BUTTON_POSITIVE:{
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }

        mActivity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.test_space_dialog, null);
        builder
                .setView(v)
                .setTitle(R.string.test_space)
                .setPositiveButton(R.string.button_ok, this);

        tvTempDir = (TextView) v.findViewById(R.id.tvTempDir);
        mTempDir = EditorPreferenceActivity.getTempPathSimple(mActivity);
        tvTempDir.setText(mTempDir);

        tvFreeSpace = (TextView) v.findViewById(R.id.tvFreeSpace);
        setFreeSpace();


        // Each press measures again, so space freed or used while the dialog is open shows up.
        Button btnRefreshSpace = (Button) v.findViewById(R.id.btnRefreshSpace);
        btnRefreshSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFreeSpace();
            }
        });


        mBlockChanges = false;

        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);
        setRetainInstance(false);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same key that setDataFromBundle reads on recreation.
        outState.putBooleanArray("mChannels", mChannels);
    }
}
