/*
 * Plain stand-in for the Siemens phone API class com.siemens.mp.game.ExtendedImage (the phone's
 * direct screen blit): it draws nothing on the emulator.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

public class ExtendedImage {
    public ExtendedImage(Image image) {
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
    }

    public void blitToScreen(int x, int y) {
    }
}
