/*
 * Input filter that keeps an edit only if the resulting text parses as a double within [min, max],
 * with either bound order, reading commas as decimal points. When either bound is negative, it
 * also keeps partial negative entries that cannot be range-checked yet. Its return values follow
 * the usual filter contract: null keeps the edit, an empty string drops inserted text, and the
 * replaced slice undoes a rejected replacement.
 */
package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * Фильтр для ввода произвольного числа с плавающей точкой в заданном диапазоне
 * 
 */
public class InputFilterDoubleSignedMinMax implements InputFilter {

	private double min, max;
	
	public InputFilterDoubleSignedMinMax(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public InputFilterDoubleSignedMinMax(String min, String max) {
		this.min = Double.parseDouble(min);
		this.max = Double.parseDouble(max);
	}
	
	private boolean isInRange(double a, double b, double c) {
		if (b > a) {
			return c >= a && c <= b ? true : false;
		}
		return c >= b && c <= a ? true : false;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		try {
			String oldStr = source.subSequence(start, end).toString();
			String newVal = dest.subSequence(0, dstart).toString() + oldStr + dest.subSequence(dend, dest.length()).toString();
			newVal = newVal.replace(",", ".");
			Log.i("Filter", "old = " + source + " new = " + newVal + " dest = " + dest);
			
			// Rejects a second leading zero in both signs: "0" becoming "00", and "-0" becoming
			// "-00" when typed at position 2.
			if ((source.equals("0")) && (((newVal.length() > 0) && (newVal.charAt(0) == '0') && (dstart == 1)) || ((newVal.length() > 1) && (newVal.charAt(0) == '-') && (newVal.charAt(1) == '0') && (dstart == 2)))) {
				return "";
			}
			
			// A lone minus does not parse, so it is kept as the start of a negative number only
			// when some bound is negative.
			if (newVal.equals("-")) {
				if (min < 0 || max < 0) {
					return null;
				}
			}
			
		    // A lone "." or "0" is kept without a range check when either bound is below 1.
		    if (newVal.equals(".") || newVal.equals("0")) {
		    	if (min < 1 || max < 1) {
		    		return null;
		    	}
		    }
		    
		    // These partial negatives are kept whenever either bound is negative, before any range
		    // check is applied.
		    if (newVal.equals("-.") || newVal.equals("-0.")) {
		    	if (min < 0 || max < 0) {
		    		return null;
		    	}
		    }
			  
			double input = Double.parseDouble(newVal);
			if (isInRange(min, max, input)) {
				return null;
			}
			// A rejected insertion returns an empty slice, which drops the typed text; a rejected
			// replacement puts back the text it would have overwritten.
			return dest.subSequence(dstart, dend).toString();
		} catch (NumberFormatException nfe) {
			return "";
		}
	}
}
