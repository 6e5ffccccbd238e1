/**
 * Holds one page of text as a char array along with its file position; start marks the owner as
 * loading, then a new thread runs owner.loadPage for that position and hands the result to
 * owner.pushHistory. setText and setChars replace the array, and countLines counts newlines plus
 * one.
 */
public class TextBuffer implements Runnable {
    public int start;              // start of buffer in file
    public int length;             // bytes of the file the page covers
    public int limit;
    public char chars[];           // text of the buffer
    public PageReader owner;
    public boolean ready;
    
    public TextBuffer(int start) {
        this.start = start;
        length = 0;
        limit = start + 1;
        chars = null;
        ready = false;
    }
    
    public final void setText(String text) {
        length = text.length();
        chars = new char[length];
        text.getChars(0,length, chars,0);
    }
    
    public final String getText() {
        return new String(chars);
    }
    
    public final char[] getChars() {
        return chars;
    }
    
    public final void setChars(char[] c, int sz) {
        chars = new char[sz];
        System.arraycopy(c,0,chars,0,sz);
    }
    
    /**
     * Counts the array, unlike the length field, which setChars leaves unchanged.
     */
    public final int length() {
        return chars.length;
    }
    
    // Loads the page at start in a background thread
    public final void start(PageReader owner, int start) {
        this.start = start;
        this.owner = owner; 
        owner.loading = true;
        new Thread(this).start();
    }
    
    final public void run() {
        owner.pushHistory(owner.loadPage(start, '\0'));
    }
    
    public final int countLines() {
        // Lines are newlines plus one: "a\nb" gives 2.
        int cc = 1;
        for(int j = chars.length - 1; j >= 0; --j)
            if(chars[j] == '\n')    ++cc;
        return cc;
    }
}
