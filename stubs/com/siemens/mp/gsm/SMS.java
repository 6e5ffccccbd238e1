/*
 * Plain stand-in for the Siemens phone API class com.siemens.mp.gsm.SMS (the phone's radio): it
 * prints one line saying what the phone would send.
 */
package com.siemens.mp.gsm;

public class SMS {
    public static int send(String number, String text) {
        System.out.println("SMS to " + number + ": " + text);
        return text.length();
    }
}
