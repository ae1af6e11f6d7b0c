/*
 * Composite view that inflates four numeric fields for hours, minutes, seconds and milliseconds,
 * and converts between their text and a single millisecond count. Each field gets a range filter
 * (0–23, 0–59, 0–59 and 0–999), and this view registers itself as each field's text, focus and
 * editor-action listener. It forwards those events to one outside listener per kind, reporting
 * this composite view as the source. setTimeMilliseconds splits a count into the four zero-padded
 * fields, and getTimeMilliseconds sums them back.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvovio.R;

public class EditTextTime extends LinearLayout implements EditTextExtended.TextWatcherExtendedListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
	
	public interface EditorActionListener {
		boolean onEditorAction(EditTextTime etcTime, TextView view, int actionId, KeyEvent event);
	}
	
	public interface TextTimeFocusChangeListener {
		void onFocusChange(View v, boolean hasFocus);
	}
	
	interface TextTimeWacherListener {
		void onTextChanged(View v);
	}
	
	private final String TAG = getClass().getSimpleName();
	
	private TextTimeWacherListener mWatchListener = null;
	private TextTimeFocusChangeListener mFocusListener = null;
	/**
	 * Null until setEditorActionListener is called, and so are the other two listeners.
	 */
	private EditorActionListener mEditorActionListener;
	
	private EditTextExtended eteHours;
	private EditTextExtended eteMinutes;
	private EditTextExtended eteSeconds;
	private EditTextExtended eteMillisecons;
	
	public EditTextTime(Context context) {
		super(context);
		init();
	}

	public EditTextTime(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Inflation must come first: the lookups below need the layout to hold these four ids as
		// EditTextExtended views.
		inflate(getContext(), R.layout.edit_text_time, this);
		
		eteHours = (EditTextExtended) findViewById(R.id.ettHours);
		// setFilters replaces the field's filter array, so this range filter becomes the field's
		// only filter.
		eteHours.setFilters(new InputFilter[] {  new InputFilterIntMinMaxTwoZeroCheck(0, 23) });
		eteHours.setInputType(InputType.TYPE_CLASS_NUMBER);
		eteHours.setExtendedTextChangedListener(this);
		eteHours.setOnFocusChangeListener(this);
		eteHours.setOnEditorActionListener(this);
		
		eteMinutes = (EditTextExtended) findViewById(R.id.ettMinutes);
		eteMinutes.setFilters(new InputFilter[] {  new InputFilterIntMinMaxTwoZeroCheck(0, 59) });
		eteMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
		eteMinutes.setExtendedTextChangedListener(this);
		eteMinutes.setOnFocusChangeListener(this);
		eteMinutes.setOnEditorActionListener(this);
		
		eteSeconds = (EditTextExtended) findViewById(R.id.ettSeconds);
		eteSeconds.setFilters(new InputFilter[] {  new InputFilterIntMinMaxTwoZeroCheck(0, 59) });
		eteSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
		eteSeconds.setExtendedTextChangedListener(this);
		eteSeconds.setOnFocusChangeListener(this);
		eteSeconds.setOnEditorActionListener(this);
		
		eteMillisecons = (EditTextExtended) findViewById(R.id.ettMilliseconds);
		eteMillisecons.setFilters(new InputFilter[] {  new InputFilterIntMinMaxThreeZeroCheck(0, 999) });
		eteMillisecons.setInputType(InputType.TYPE_CLASS_NUMBER);
		eteMillisecons.setExtendedTextChangedListener(this);
		eteMillisecons.setOnFocusChangeListener(this);
		eteMillisecons.setOnEditorActionListener(this);
	}
	
	/**
	 * Sums the four fields as "01", "02", "03", "004" → 3600000 + 120000 + 3000 + 4 = 3723004. A
	 * field that fails to parse, such as an empty one, adds 0 and is reset to zeros, so reading
	 * the value can change the displayed text.
	 */
	public long getTimeMilliseconds() {
		long result = 0;
		
		try {
			// The long literal makes the multiplication happen in long arithmetic.
			result += 3600000L*Integer.parseInt(eteHours.getText().toString());
		}
		catch (NumberFormatException e) {
			eteHours.setText("00");
		}
		
		try {
			result += 60000L*Integer.parseInt(eteMinutes.getText().toString());
		}
		catch (NumberFormatException e) {
			eteMinutes.setText("00");
		}
		
		try {
			result += 1000*Integer.parseInt(eteSeconds.getText().toString());
		}
		catch (NumberFormatException e) {
			eteSeconds.setText("00");
		}
		
		try {
			result += Integer.parseInt(eteMillisecons.getText().toString());
		}
		catch (NumberFormatException e) {
			eteMillisecons.setText("000");
		}
		
		return result;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false when no listener is set lets the field's default action handling go
		// ahead.
		if (mEditorActionListener != null)
			return mEditorActionListener.onEditorAction(EditTextTime.this, v, actionId, event); 
		return false;
	}
	
	@Override
	public void onExtendTextChanged(View v, Editable s) {
		if (mWatchListener != null)
			mWatchListener.onTextChanged(EditTextTime.this);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (mFocusListener != null)
			mFocusListener.onFocusChange(EditTextTime.this, hasFocus);
	}
	
	public void setEditorActionListener(EditorActionListener l) {
		
		mEditorActionListener = l;
	}
	
	public void setFocusChangedListener(TextTimeFocusChangeListener l) {
		
		mFocusListener = l;
	}
	
	public void setTextTimeChangedListener(TextTimeWacherListener l) {
		
		mWatchListener = l;
	}
	
	/**
	 * Peels off each unit by remainder and subtraction, then divides. For 3723004: millis 4, rest
	 * 3723000; seconds 3000, rest 3720000; minutes 120000; hours 3600000. That gives 1, 2, 3 and
	 * 4.
	 */
	public void setTimeMilliseconds(long time) {
		long millis = time % 1000;
		long rest = time - millis;
		long seconds = rest % 60000;
		rest -= seconds;
		long minutes = rest % 3600000;
		long hours = rest - minutes;
		
		hours /= 3600000;
		minutes /= 60000;
		seconds /= 1000;
		
		// Hours, minutes and seconds are padded to two digits and milliseconds to three, the same
		// widths the range filters expect.
		eteHours.setText(String.format("%02d", hours));
		eteMinutes.setText(String.format("%02d", minutes));
		eteSeconds.setText(String.format("%02d", seconds));
		eteMillisecons.setText(String.format("%03d", millis));
	}
}
