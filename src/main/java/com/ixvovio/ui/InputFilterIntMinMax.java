/*
 * Accepts an edit only if the whole resulting text parses as an int within min and max, and
 * refuses it otherwise by returning an empty replacement.
 */
package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Фильтр для произвольного ввода целого числа без знака в заданном диапазоне
 * 
 */
public class InputFilterIntMinMax implements InputFilter {
	
	private int min, max;	
	
	public InputFilterIntMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}
	
	private boolean isInRange(int a, int b, int c) {  
	    return b > a ? (c >= a && c <= b) : (c >= b && c <= a );  
	}  
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		try {
			String oldStr = source.subSequence(start, end).toString();
		    // The text the field would hold after the edit; typing 9 into "5" at index 1 of a 0 to
		    // 59 field gives "59", which is accepted, and then typing 7 gives "597", which is
		    // refused.
		    String newVal = dest.subSequence(0, dstart).toString() + oldStr + dest.subSequence(dend, dest.length()).toString();
		    
		    // Blocks a second leading zero, as in "00".
		    if ((source.equals("0")) && (newVal.length() > 0) && (newVal.charAt(0) == '0') && (dstart == 1)) {
		    	return "";
		    }
		    
		    // A lone minus sign does not parse, so it is refused.
		    int input = Integer.parseInt(newVal);
		    if(isInRange(min, max, input))  
		        return null;
		} catch (NumberFormatException nfe) { }
		
		// A deletion that empties the field fails to parse and gets here, but since its
		// replacement is already empty the deletion still goes through.
		return "";
	}
}
