/*
 * Plain stand-in for the Siemens phone API class com.siemens.mp.gsm.Call (the phone's radio): it
 * prints one line saying which number the phone would call.
 */
package com.siemens.mp.gsm;

public class Call {
    public static void start(String number) {
        System.out.println("Call " + number);
    }
}
