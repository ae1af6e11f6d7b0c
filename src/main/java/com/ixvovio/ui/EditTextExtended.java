package com.ixvovio.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that reports each change of its text to one listener, naming itself as the source,
 * so that one handler can serve several fields by switching on the view id.
 */
public class EditTextExtended extends EditText {

	public interface TextWatcherExtendedListener {
		void onExtendTextChanged(View view, Editable s);
	}

	private TextWatcherExtendedListener mListener = null;

	public EditTextExtended(Context context) {
		super(context);
		init();
	}

	public EditTextExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mListener != null)
					mListener.onExtendTextChanged(EditTextExtended.this, s);
			}
		});
	}

	public void setExtendedTextChangedListener(TextWatcherExtendedListener listener) {
		mListener = listener;
	}
}
