package com.ixvovio.ui;

import java.io.IOException;

/** 
 * Исключение для случаев, когда заданы неверные параметры рендеринга 
 * 
 */ 
public class InvalidRenderException extends IOException { 

	/**
	 * As an IOException it is checked, and handlers for other I/O failures also catch it.
	 */
	public InvalidRenderException () { 
        super(); 
    } 

    public InvalidRenderException (String message) { 
        super (message); 
    } 
}
