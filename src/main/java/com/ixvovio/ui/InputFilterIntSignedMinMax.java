/*
 * Input filter for a signed integer field. An edit is kept only if the text it would produce
 * parses as an int within [min, max], in either bound order, or if the text is a lone minus while
 * some bound is negative. Rejected insertions are dropped by returning an empty string; deletions
 * are never blocked, since their replacement is already empty.
 */
package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Фильтр для произвольного ввода знакового целого числа в заданном диапазоне
 * 
 */
public class InputFilterIntSignedMinMax implements InputFilter {
	
	private int min, max;	
	
	public InputFilterIntSignedMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}
	
	public InputFilterIntSignedMinMax(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}
	
	private boolean isInRange(int a, int b, int c) {  
	    return b > a ? (c >= a && c <= b) : (c >= b && c <= a );  
	}  
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		try {
			String oldStr = source.subSequence(start, end).toString();
		    String newVal = dest.subSequence(0, dstart).toString() + oldStr + dest.subSequence(dend, dest.length()).toString();
		    
		    // Rejects a second leading zero, whether the text would be "00" or "-00".
		    if ((source.equals("0")) && (((newVal.length() > 0) && (newVal.charAt(0) == '0') && (dstart == 1)) || ((newVal.length() > 1) && (newVal.charAt(0) == '-') && (newVal.charAt(1) == '0') && (dstart == 2)))) {
		    	return "";
		    }
		    
		    // A lone minus cannot be parsed, so it is kept as partial input only when a negative
		    // value is possible.
		    if (newVal.equals("-")) {
		    	if (min < 0 || max < 0) {
		    		return null;
		    	}
		    }
		    
		    // Digits beyond int range, such as "99999999999", throw here and are rejected like any
		    // other unparseable text.
		    int input = Integer.parseInt(newVal);
		    if(isInRange(min, max, input))  
		        return null;
		} catch (NumberFormatException nfe) { }
		
		return "";
	}
}
