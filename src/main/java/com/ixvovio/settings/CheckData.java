/*
 * Plain holder for the title and message of a failed path check.
 */
package com.ixvovio.settings;

public class CheckData{
    public String 
    title,
    message;
}
