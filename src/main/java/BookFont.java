import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text with a bitmap font loaded from MMC or resources,
 * or with a platform font.
 */
public class BookFont {
    /** Target graphics */
    private Graphics graphics = null;
    /** If true, a bitmap font is used and javaFont is null */
    private boolean bitmapFont = false;
    private boolean small = false;
    private boolean narrow = false;
    private boolean extraLineGap = false;
    private boolean bold = false;
    /**
     * Static, so all instances share the loaded glyph tables and image.
     */
    private static ExtendedImage glyphImage = null;
    private static byte fontHeight;
    private static byte glyphWidths[] = new byte[225];
    private static byte font[][] = new byte[225][8];
    private static byte oneByte[] = new byte[1];
    public Font javaFont;
    
    public final void set(boolean small,
        boolean narrow, boolean extraLineGap, boolean bold)
    {
        this.small = small;
        this.narrow = narrow;
        this.extraLineGap = extraLineGap;
        this.bold = bold;
        // Bitmap fonts are used only for small or narrow; bold picks the "b" variant, e.g.
        // "narrowb.fnt".
        bitmapFont = small | narrow;
    }
    
    public final void getFont(int face, int style, int size) {
        int c;
        javaFont = null;
        // Made again at the next bitmap draw, with this font's height.
        glyphImage = null;
        if(bitmapFont)
        {
            String resName = narrow ? "narrow" : "small";
            if(bold)
                resName += "b";
            resName += ".fnt";
            // Try to load from MMC
            if(File.exists(resName) >= 0) 
            {
                File file = new File();
                try {
                    // Layout: one height byte, 225 widths, then 225 glyphs of 8 bytes, 2026 bytes
                    // in all.
                    int handle = file.open(resName);
                    file.read(handle, oneByte, 0, 1);
                    fontHeight = oneByte[0];
                    
                    file.read(handle, glyphWidths, 0, 225);
                    for(c = 0; c < 225; ++c)
                        file.read(handle, font[c], 0, 8);
                    file.close(handle);
                    // On success javaFont stays null.
                    return;  // Success
                }
                catch(Exception ex) {
                    // Will fall back onto embedded resource
                }
            }
            // Try to load embedded resource
            try {
                InputStream fis = getClass().getResourceAsStream(
                    "res/"+resName);
                if(fis != null) {
                    fontHeight = (byte)fis.read();  // may be negative
                    fis.read(glyphWidths);  // -1 on error
                    for(c = 0; c < 225; ++c)
                        fis.read(font[c]);
                    fis.close();
                    return;
                }
            }
            catch(Exception ex) {   }
            // When neither source loads, the platform font is used with face, style and size.
            bitmapFont = false;
        }
        javaFont = Font.getFont(face, style, size);
    }

    public final int charWidth(char ch) {
        if(bitmapFont) {
            // Map Cyrillic letters and Ë/ë to the font's 8-bit code page
            if(ch >= '\u0410')
                ch -= 848;
            else if(ch == '\u00cb')
                ch -= 35;
            else if(ch == '\u00eb')
                ch -= 51;
            // Example: 'A' (65) gives 34; U+0410 becomes 192, then 161; U+00CB becomes 168, then
            // 137; U+00EB becomes 184, then 153.
            ch -= 31;      // First character code == 1
            // Index 0 and codes past 224 get width 3.
            if((ch > 0) && (ch <= 224))
                return glyphWidths[ch];
            return 3;
        }
        else return javaFont.charWidth(ch);
    }

    public final int getHeight() {
        if(bitmapFont)
            return fontHeight;
        else
            return javaFont.getHeight();
    }

    /** Draw a part of a character array on a canvas */
    public void drawChars(char []c, int first, int chars, int x, int y, int ac) {
        int ch;
        if(bitmapFont)
        {
            // Created at the first bitmap draw after getFont; its height is that font's.
            if(glyphImage == null)
                glyphImage = new ExtendedImage(Image.createImage(8, fontHeight));
            
            graphics.setColor(0xFFFFFF);

            // Clear the text area
            graphics.fillRect(0, 0, 101, 80);

            for(int ct = 0; ct < chars; ++ct)
            {
                ch = c[first + ct];
                if(ch == '\n') {
                    y += fontHeight;
                    if(extraLineGap)
                        ++y;
                    x = 0;
                }
                else
                {
                    // Copy the glyph to an image
                    if(ch >= '\u0410')
                        ch -= 848;
                    else if(ch == '\u00cb')
                        ch -= 35;
                    else if(ch == '\u00eb')
                        ch -= 51;
                    ch -= 31;
                    // Unmapped codes draw glyph 0.
                    if((ch < 0) || (ch > 224))
                        ch = 0;
                    glyphImage.setPixels(font[ch], 0, 0, 8, fontHeight);
                    glyphImage.blitToScreen(x, y);
                    x += glyphWidths[ch];
                }
            }   
        }
        else {
            // The platform font draws '\n' as nothing, so each line is drawn on its own, as
            // above.
            int end = first + chars;
            for(int ct = first; ct <= end; ++ct) {
                if(ct == end || c[ct] == '\n') {
                    graphics.drawChars(c, first, ct - first, x, y, ac);
                    y += javaFont.getHeight();
                    if(extraLineGap)
                        ++y;
                    first = ct + 1;
                }
            }
        }
    }

    public void setFont(Graphics g) {
        // Must be set before drawChars; javaFont is null in bitmap mode.
        graphics = g;
        graphics.setFont(javaFont);
    }

    // Hyphenator data: 1 for vowels, 2 for other letters, 0 for the rest
    public void setHyp(char[] c, byte []m) {
        // c and m need 256 entries. Lower-case Cyrillic and Latin letters are folded to upper case
        // before the vowel test.
        for(int ch = 0; ch < 256; ++ch) {
            char cc = c[ch];
            if((cc >= '\u0410') && (cc <= '\u044f')) {
                if((cc) >= '\u0430')
                    cc += '\u0410' - '\u0430';
                if((cc == '\u0410')||(cc == '\u0415')
                    || (cc == '\u0418')||(cc == '\u0419')
                    || (cc == '\u041e')||(cc == '\u0423')|| (cc == '\u042b')
                    || (cc == '\u042c')|| (cc == '\u042a')
                    || (cc == '\u042d')|| (cc == '\u042e')|| (cc == '\u042f'))
                {
                    m[ch] = 1;
                }
                else
                    m[ch] = 2;
            }
            else if(((cc >= 'A') && (cc<='Z'))
                || ((cc >= 'a') && (cc<='z')))
            {
                if((cc) >= 'a')
                    cc += 'A' - 'a';
                if((cc == 'E')||(cc == 'U')
                    || (cc == 'I')||(cc == 'O')
                    ||(cc == 'A'))
                {
                    m[ch] = 1;
                }
                else
                    m[ch] = 2;
            }
            else {
                if((cc == '\u00eb')||(cc == '\u00cb'))
                    m[ch] = 1;    // Yo
                else
                    m[ch] = 0;
            }
        }
    }

    /** Fills the width table for the bitmap font and sets bit 7
      * of the width of every character listed in breakChars. */
    public void setWidth(char c[], byte []charWidth, char[] breakChars) {
        if(bitmapFont) {
            int i;
            // Only entries 32 to 191 are filled; charWidth needs 192 entries and an index for
            // every char in breakChars.
            for(i = ' '; i < 192; ++i) {
                charWidth[i] = (byte)(charWidth(c[i]));
            }
            for(i = 0; i < breakChars.length; ++i)
            {
                // Bit 7 marks break characters, so bitmap widths must stay below 128.
                charWidth[breakChars[i]] |= 0x80;
            }
        }
    }

    public final char findSpace(byte []data, char p, char totalEndPos) {
        char pp = p;
        // Indices are chars, so positions past 65535 cannot be reached.
        for(;pp<totalEndPos;++pp) {
            if(data[pp] == ' ' || data[pp] == '\n'
                || data[pp] == '\r' || data[pp] == '\t')
            {
                return pp;
            }
        }
        // p is also the result when data[p] itself is whitespace.
        return p;  // not found
    }

    public final char findNonSpace(byte []data, char p, char totalEndPos)
    {
        char pp;
        byte b;
        for(pp = p;pp<totalEndPos;++pp) {
            if((b = data[pp]) != ' ' && b != '\n'
                && b != '\r' && b != '\t')
            {
                return pp;
            }
        }
        // p is also the result when data[p] itself is not whitespace.
        return p;  // not found
    }

    // Read number in intel (reverse byte) order
    public final int readInt(byte[] data, int index) {
        int r = 0;
        // index counts 4-byte words. Example: bytes 01 02 00 00 read as 513.
        int p = index * 4;
        for(int j = 3; j >= 0; --j)
            r = (r<<8) | (((int)data[j + p]) & 255);
        return r;
    }

    // Write number in intel (reverse byte) order
    public final void writeInt(int n, byte []data, int index) {
        // Writes the lowest byte first, the inverse of readInt.
        int pp = index * 4;
        for(int j = 4; j > 0; --j, n >>= 8)
            data[pp++] = (byte)(n&255);
    }

}
