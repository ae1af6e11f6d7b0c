/*
 * Input filter that lets a field accept only text that parses as a double within [min, max], with
 * the bounds given in either order. For each edit it builds the text that would result, reading
 * commas as decimal points. It returns null to keep the edit, an empty string to drop inserted
 * text, or the replaced slice of the old text to undo a rejected replacement.
 */
package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * Фильтр для произвольного ввода чисел с плавающей точкой в заданном диапазоне
 * 
 */
public class InputFilterDoubleMinMax implements InputFilter {
	
	private double min, max;  
	 
	public InputFilterDoubleMinMax(double min, double max) {  
	    this.min = min;  
	    this.max = max;  
	}  
	  
	public InputFilterDoubleMinMax(String min, String max) {  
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
		try
	    {
			String oldStr = source.subSequence(start, end).toString();
		    // This is the field's text with [dstart, dend) replaced by the inserted slice: dest
		    // "1.5" with "2" typed at 3 gives "1.52".
		    String newVal = dest.subSequence(0, dstart).toString() + oldStr + dest.subSequence(dend, dest.length()).toString();
		    newVal = newVal.replace(",", ".");
		    Log.i("Filter", "old = " + source + " new = " + newVal + " dest = " + dest);
		    
		    // Blocks a second leading zero: typing "0" after an existing "0" would give "00".
		    if ((newVal.length() > 0) && ((source.equals("0")) && (newVal.charAt(0) == '0') && (dstart == 1))) {
		    	return "";
		    }
		    
		    // A lone "." does not parse, so it and a lone "0" are kept as partial input whenever
		    // either bound is below 1.
		    if (newVal.equals(".") || newVal.equals("0")) {
		    	if (min < 1 || max < 1) {
		    		return null;
		    	}
		    }
		  
		    double input = Double.parseDouble(newVal);
		    if(isInRange(min, max, input))  
		        return null;
		    // For a pure insertion dstart equals dend, so this slice is empty and the typed text
		    // is dropped. With range 0–10, typing "2" after "1" is dropped this way.
		    return dest.subSequence(dstart, dend).toString();
	    }   
	    catch(NumberFormatException nfe) {
	    	// Unparseable text such as "1..2" is dropped.
	    	return "";
	    }
	}
}
