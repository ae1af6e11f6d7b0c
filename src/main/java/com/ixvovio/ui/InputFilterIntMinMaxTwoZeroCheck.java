package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Фильтр для ввода целого числа в заданном диапазоне,
 * специфический для ввода часов, минут и секунд
 * 
 */
public class InputFilterIntMinMaxTwoZeroCheck implements InputFilter{
	
	private int min, max;  
	  
	public InputFilterIntMinMaxTwoZeroCheck(int min, int max) {  
	    this.min = min;  
	    this.max = max;  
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
		    int input = Integer.parseInt(newVal);
	    	
	    	// Stops a zero from growing a "00" prefix, such as typing 0 into "00" to get "000".
	    	if (source.equals("0") && (newVal.length() > 2) && (newVal.substring(0, 2).equalsIgnoreCase("00")) && ((dstart >= 0) && (dstart <= 2))) {
	    		return "";
	    	}
	    	
	    	// Stops a non-zero digit after "00", such as "00" becoming "005", even though 5 itself
	    	// is in range.
	    	if (!source.equals("0") && dest.length() == 2 && dest.toString().substring(0, 2).equalsIgnoreCase("00") && dstart == 2) {
	    		return "";
	    	}
	  
    		if(isInRange(min, max, input))  
    			return null;  
	    } catch (NumberFormatException nfe) { }
	    
	    return "";  
	} 
}
