/*
 * Searches the open book file for a query, forward or backward from a byte offset, on its own
 * thread, while the form shows a progress bar, a maximum remaining time and the current page.
 * startSearch fixes the query, direction and case mode, then starts the thread. run waits until
 * Book.instance.searching is set, calls search and passes the found offset, or -1, to
 * onSearchDone. search reads the file in blocks into the shared Book.buff, screens positions by
 * their first one or two bytes and confirms them with matchesAt, which also checks that the
 * query's other words follow. Cancel only sets a flag, which the search loops check once per
 * block.
 */
import com.siemens.mp.io.File;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class SearchForm extends Form implements Runnable, CommandListener  {
    public Gauge progressBar;          // Show progress
    public StringItem statusItem;      // Show estimated time to completion
    public StringItem pageItem;        // Show page number
    public File file;
    public int handle = -1;
    public int fileSize;
    public long startTime;
    public String query;               // Possibly more than one word
    /**
     * File offset the search starts from; run replaces it with the search result.
     */
    public int startOffset;
    /**
     * Query words; element 0 is matched byte by byte, the rest are looked for by matchesAt in the
     * text after a match.
     */
    public Vector wordList;
    public long lastUpdate;
    /**
     * Full scale of the progress bar, in bytes the search may cover; search sets it before
     * scanning.
     */
    public int gaugeMax = 100;
    
    public boolean forward;
    public boolean cancelled;
    public boolean caseSensitive;

    public SearchForm() {
        super("");
        file = PageReader.fileStore;
        
        statusItem = new StringItem("", "");
        pageItem = new StringItem("", "");
        progressBar = new Gauge("", false, 100, 0);
        append(statusItem);
        append(progressBar);
        append(pageItem);

        setCommandListener(this);
        this.addCommand(new Command("Cancel", Command.BACK, 1));
    }

    public final void startSearch(String q, String fileName,
        int start, boolean forward)
    {
        this.setTitle("Search "+q);
        
        query = q;
        startOffset = start;
        this.forward = forward;
        cancelled = false;
        caseSensitive = Book.instance.options[6];
        if(!caseSensitive) {
            String u = query.toUpperCase();
            String l = query.toLowerCase();
            if(u.equals(l))
                caseSensitive = true;   // Non-letters only. Force case-sensitive search
            else
                query = l;              // Convert to lower case for searching
        }
        // The file PageReader already has open is searched; if its length can't be read, cancelled
        // makes search return -1 at its first block.
        try {
            handle = PageReader.fileHandle;
            fileSize = file.length(handle);
        }
        catch(Exception ex) {
            cancelled = true;
        }
        statusItem.setText("  Please wait");
        pageItem.setText(" ");
        progressBar.setValue(0);
        new Thread(this).start();
    }
    
    // User pressed CANCEL
    final public void commandAction(Command c, Displayable d) {
        cancelled = true;
    }
    
    public final void updateProgress(int offset) {
        long seconds, millis;
        long curTime = System.currentTimeMillis();
        if(curTime - lastUpdate < 1000L)
            return;     // Too soon to update
        lastUpdate = curTime;
        
        int done;
        int remaining;
        millis = curTime - startTime;
        
        // Example: forward from 10000 in a 60000-byte file at offset 20000 gives remaining 40000
        // and done 10000.
        if(forward) {
            // Forward, the bytes still ahead of offset; backward, the bytes before it.
            remaining = fileSize - offset;
            done = offset - startOffset;
        }
        else {
            remaining = offset;
            done = startOffset - offset;
        }
        if(done==0) // Avoid division by zero on the first pass
            done = 1;
        
        // Estimate the worst case remaining time
        seconds = remaining*millis/done/1000;
        millis = seconds%60;
        seconds = seconds/60;
        
        String secString;
        if(millis < 10) {
            if(millis < 0) millis = 0;
            secString = " Max time: "+seconds+":0"+millis;
        }
        else
            secString = " Max time: "+seconds+":"+millis;
        statusItem.setText(secString);
        pageItem.setText(" Page "+PageReader.pageNumber(offset)+"/"+
            (PageReader.fileLength / 128 + 1));
        
        // done stays at most gaugeMax, so the bar runs from 0 to 100.
        progressBar.setValue(done * 100 / gaugeMax);
    }

    // Search thread: waits until searching is allowed, then reports the result
    final public void run() {
        Book book = Book.instance;
        // Busy-waits, yielding, until Book allows the search to run.
        while(!book.searching) {
            Thread.currentThread().yield();
        }
        startOffset = search(query, startOffset);
        book.onSearchDone(this, query, startOffset, cancelled);
        // Free memory
        wordList.removeAllElements();
        wordList = null;
        query = null;
    }
    
    // offset: position in buffer, start: file position of the buffer
    private final boolean matchesAt(byte pattern[], byte buffer[],
        int offset, int start)
    {
        int c;
        boolean match = true;
        int last = pattern.length - 1;
        
        // Compares from the last byte down; callers have already matched the first one or two
        // bytes.
        if(caseSensitive) {
            for(c = last; c >= 0; --c)
                if(pattern[c] != buffer[c+offset])
                    return false;
        }
        else {
            // First word in lower-case, search as is
            for(c = last; c >= 0; --c) {
                byte b = buffer[c + offset];
                // Only ASCII A to Z are folded in the buffer; the pattern is already lower case
                // from startSearch, so other bytes must equal it exactly.
                if(b >= 'A' && b <= 'Z')
                    b += 'a' - 'A';
                if(pattern[c] != b)
                    return false;
            }
        }
        
        // Other words must appear in the text that follows
        if(this.wordList.size() > 1) {
            // Reads 80 characters from the match's file position, so the text includes the first
            // word; each later word need only occur somewhere in it, in any order.
            String text = PageReader.instance.readText(offset + start, 80);
            if(!caseSensitive)
                text = text.toLowerCase();
            for(c = 1; match && (c < wordList.size()); ++c) {
                if(text.indexOf((String)wordList.elementAt(c)) < 0)
                    match = false;
            }
        }
        return match; // matched!
    }
    
    private final int search(String query, int start) {
        startTime = System.currentTimeMillis();
        lastUpdate = startTime;
        byte buffer[] = Book.buff;
        int bufLength = buffer.length;
        int c;
        byte b;
        try {
            int patLength;
            byte pattern[];
            int offset = start;
            int fileLength = fileSize;
            // First word in lower-case, search as is
            this.wordList = Book.split(query + " ", ' ', 0);
            if(offset > fileLength)
                return -1;
            int toRead;   // Bytes to read
            
            // The first word, turned into the file's byte encoding, is what the loops scan for.
            pattern = PageReader.encodeText((String)wordList.elementAt(0));
            patLength = pattern.length;
            // First letter may be converted to lower-case or upper-case
            byte pat0 = pattern[0];
            // Case variants of the first byte, read as a character from 0 to 255; the loops test
            // them only when the search ignores case.
            byte pat0lower = (byte)Character.toLowerCase((char)(pat0 & 0xFF));
            byte pat0upper = (byte)Character.toUpperCase((char)(pat0 & 0xFF));
            byte pat1lower = 0;
            byte pat1upper = 0;
            byte pat1 = 0;
            // A second byte is only screened when the pattern has one; the pat1 variants stay 0 in
            // case-sensitive mode, where pat1 itself is compared.
            if(patLength >= 2) {
                pat1 = pattern[1];
                if(!caseSensitive) {
                    pat1lower = (byte)Character.toLowerCase((char)(pat1 & 0xFF));
                    pat1upper = (byte)Character.toUpperCase((char)(pat1 & 0xFF));
                }
            }
            
            if(forward) {
                int fileEnd = fileLength;
                gaugeMax = fileEnd - offset;
                while(offset + patLength <= fileEnd) {
                    if(cancelled)   // User pressed cancel
                        return -1;
                    toRead = bufLength;
                    file.seek(handle, offset);
                    if(toRead > fileEnd - offset)
                        toRead = fileEnd - offset;
                    // toRead becomes the number of start positions whose whole pattern lies in the
                    // block. Example: 1024 bytes read with a 5-byte pattern give 1020 positions.
                    toRead = file.read(handle, buffer,0, toRead) - patLength + 1;
                    // buffer[c+1] is always inside the bytes read, because c+1 < c+patLength.
                    if(patLength >= 2) {
                        if(caseSensitive) {
                            for(c = 0; c < toRead; ++c) {
                                if(pat0 == buffer[c])
                                    if(pat1 == buffer[c+1])
                                        if(matchesAt(pattern, buffer, c, offset))
                                            return offset + c;
                            }
                        }
                        else {
                            for(c = 0; c < toRead; ++c) {
                                b = buffer[c];
                                if(b == pat0upper || b == pat0lower) {
                                    b = buffer[c+1];
                                    if(b == pat1lower || b == pat1upper)
                                        if(matchesAt(pattern, buffer, c, offset))
                                            return offset + c;
                                }
                            }
                        }
                    }
                    else {
                        if(caseSensitive) {
                            for(c = 0; c < toRead; ++c) {
                                if(pat0 == buffer[c])
                                    if(matchesAt(pattern, buffer, c, offset))
                                        return offset + c;
                            }
                        }
                        else {
                            for(c = 0; c < toRead; ++c) {
                                b = buffer[c];    
                                if((pat0lower == b) || (pat0upper == b))
                                    if(matchesAt(pattern, buffer, c, offset))
                                        return offset + c;
                            }
                        }
                    }
                    // Advancing by the position count rereads the block's last patLength-1 bytes,
                    // so a match across two blocks is still found.
                    offset += toRead;
                    updateProgress(offset);
                }
                return -1;
            }
            else { 
                // Backward, the bytes between the start and the file's beginning are the most that
                // can be covered.
                gaugeMax = offset;
                // The window is placed so its last candidate position is the start itself.
                // Example: start 5000, buffer 1024, pattern 4 give offset 3980 and candidates 3980
                // to 5000.
                offset -= bufLength - patLength;
                if(offset < 0) {
                    // Near the file's beginning the window shrinks by the overshoot. Example:
                    // start 600 gives offset -420, so 604 bytes are read from 0.
                    bufLength += offset;
                    offset = 0;
                }
                // Searching backwards and reading forwards
                while(offset >= 0) {
                    if(cancelled)   // User pressed cancel
                        return -1;
                    toRead = bufLength;
                    file.seek(handle, offset);
                    if(toRead > fileLength - offset)
                        toRead = fileLength - offset;
                    toRead = file.read(handle, buffer,0, toRead);
                    if(caseSensitive) {
                        c = toRead - patLength;
                        // The first hit from the end is the match nearest before the start.
                        for(; c >= 0; --c) {   // Must start from end for backward search
                            if(pat0 == buffer[c])
                                if(matchesAt(pattern, buffer, c, offset))
                                    return offset + c;
                        }
                    }
                    else {
                        c = toRead - patLength;
                        for(; c >= 0; --c) {   // Must start from end for backward search
                            b = buffer[c];
                            if((pat0lower == b) || (pat0upper == b))
                                if(matchesAt(pattern, buffer, c, offset))
                                    return offset + c;
                        }
                    }
                    updateProgress(offset);
                    if(offset == 0)
                        break;
                    // The next window ends patLength bytes past the old offset, so its last
                    // candidate is the position the previous window began with and no position is
                    // skipped.
                    offset -= bufLength - patLength;
                    if(offset < 0) {
                        bufLength += offset;
                        offset = 0;
                    }
                }
            }
        }
        catch(Exception ex) {
        }
        // Reached on an exception, including a query with no words or the file failing to read.
        return -1;
    }
}
