/*
 * Plain stand-in for the Siemens phone API class com.siemens.mp.game.Light (the backlight): it
 * prints one line saying what the phone would do.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("Backlight on");
    }

    public static void setLightOff() {
        System.out.println("Backlight off");
    }
}
