/*
 * Input filter for a three-digit integer field. It keeps an edit only when the resulting text
 * parses as an int within [min, max], and it also rejects edits that would extend a "000" prefix.
 * Every rejection returns an empty string, which drops inserted text. A deletion always goes
 * through, because its replacement text is already empty.
 */
package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * Фильтр для ввода целого числа в заданном диапазоне,
 * специфический для ввода миллисекунд 
 * 
 */
public class InputFilterIntMinMaxThreeZeroCheck implements InputFilter{
	
	private int min, max;  
	  
	public InputFilterIntMinMaxThreeZeroCheck(int min, int max) {  
	    this.min = min;  
	    this.max = max;  
	}  
	  
	public InputFilterIntMinMaxThreeZeroCheck(String min, String max) {  
	    this.min = Integer.parseInt(min);  
	    this.max = Integer.parseInt(max);  
	}  
	  
	private boolean isInRange(int a, int b, int c) {  
	    return b > a ? (c>=a && c<=b) : (c>=b && c<=a);  
	}  
	  
	@Override  
	public CharSequence filter(CharSequence source, int start, int end,  
	        Spanned dest, int dstart, int dend) {  
	    try {  
	    	String oldStr = source.subSequence(start, end).toString();
		    String newVal = dest.subSequence(0, dstart).toString() + oldStr + dest.subSequence(dend, dest.length()).toString();
		    // Parsing comes before the zero checks, so non-numeric text skips them and ends in the
		    // final rejection.
		    int input = Integer.parseInt(newVal);
		    
		    Log.i("Filter", "filter: " + "newVal = " + newVal + " dest = " + dest + " dstart = " + dstart + " dend = " + dend + " source = " + source + " start = " + start + " end = " + end);
	    	
	    	// Typing "0" anywhere in the first four positions of "000" would give "0000", whose
	    	// first three characters are still "000", so it is rejected.
	    	if (source.equals("0") && (newVal.length() > 3) && (newVal.substring(0, 3).equalsIgnoreCase("000")) && ((dstart >= 0) && (dstart <= 3))) {
	    		return "";
	    	}
	    	
	    	// With the field holding exactly "000", any other character typed at the end is
	    	// rejected: "5" would make "0005".
	    	if (!source.equals("0") && dest.length() == 3 && dest.toString().substring(0, 3).equalsIgnoreCase("000") && dstart == 3) {
	    		return "";
	    	}
	  
    		// For a range of 0–999, "1000" falls outside and reaches the final return.
    		if(isInRange(min, max, input))  
    			return null;  
	    } catch (NumberFormatException nfe) { }
	    
	    return "";  
	} 
}
