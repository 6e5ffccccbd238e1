import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Save webpage as a text file.
 */
public class DownloadForm extends Form implements Runnable, CommandListener  {
    public Gauge progressBar = null; // Show progress
    public StringItem statusItem;      // Show estimated time to completion
    public StringItem sizeItem;        // Show downloaded size
    public File file;
    public int handle = -1;
    public String url;
    public String fileName;
    public long totalLength;
    public long startTime;
    public long lastUpdate;
    public String errorMessage;
    
    public long bytesDone;

    public boolean cancelled;
    public boolean knownLength;
    public boolean resuming;        // Target file already has content
    // Range-based download. rangeEnd = 0 means up to the free space
    public int rangeStart;
    public int rangeEnd;
    
    public int gaugeMax = 100;

    /** Returns the last path part of the URL */
    public static String fileNameOf(String url) {
        int end = url.length();
        int sq = url.indexOf('?');
        if(sq > 0) end = sq;    // Ignore the query string
        
        // With no slash, the name starts at index 0.
        int lastSlash = url.lastIndexOf('/', end);
        if(lastSlash == end - 1) {  // URL ends with '/'
            end = lastSlash;
            int prev = url.lastIndexOf('/', lastSlash - 1);
            return url.substring(prev + 1, end);
        }
        return url.substring(lastSlash+1, end);
    }

    /** start and end give the byte range to request; both 0 requests the whole file */
    public DownloadForm(
        String anUrl, String aFileName, int start, int end)
    {
        super("");
        // Both 0 sends no Range header; rangeEnd 0 with a nonzero rangeStart requests as many
        // bytes as fit in the free space.
        rangeStart = start;
        rangeEnd = end;
        url = anUrl;

        // Default name: use the URL
        if(aFileName.length() == 0)
            fileName = fileNameOf(url);
        else
            fileName = aFileName;
        errorMessage = null;
        file = new File();
        cancelled = false;
        bytesDone = 0;
        // Does target file already exist
        try {
            // Try to open the existing file
            handle = file.open(fileName);
            // An existing non-empty file marks this as resuming; its length also counts as free
            // space in download.
            totalLength = file.length(handle);
            resuming = totalLength > 0;
            // will close file in thread
        }
        catch(Exception ex) {
            // If the file cannot be opened, run skips the download but still reports through
            // onDownloadDone.
            cancelled = true;
        }
        // Display progress bar
        setTitle("Downloading...");
        statusItem = new StringItem(fileName, "   Connecting...");
        sizeItem = new StringItem("", " ");
        progressBar = new Gauge("", false, 100, 0);
        append(statusItem);
        append(progressBar);
        append(sizeItem);

        this.addCommand(new Command("Cancel", Command.CANCEL, 1));
        this.setCommandListener(this);
        lastUpdate = System.currentTimeMillis();
        // Started last, once the form is built, because the thread updates its items.
        new Thread(this).start();
    }

    // User pressed CANCEL
    final public void commandAction(Command c, Displayable d) {
        cancelled = true;
    }
    
    public final void updateProgress(int progress) {
        long millis = 0;
        long curTime = System.currentTimeMillis();
        // Redraws at most once a second.
        if(curTime - lastUpdate < 1000L)
            return;     // Too soon to update
        lastUpdate = curTime;
        
        long remaining;
        millis = curTime - startTime;
        remaining = totalLength - progress;
        
        // Until 4 s and 4000 bytes have passed, 900 bytes/s is assumed; the measured rate is never
        // taken below 100. Example: 60000 bytes in 12000 ms gives 5000/s, so 240000 bytes left
        // shows "0:48".
        long perSecond = 900;
        if((millis > 4000L) && (progress > 4000L)) {
            // millis / 1000 is at least 4 here, so there is no division by zero.
            perSecond = progress / (millis / 1000L);
            if(perSecond < 100)
                perSecond = 100;
        }
        
        // Estimate the remaining time
        long seconds = remaining/perSecond;
        millis = seconds%60;
        seconds = seconds/60;
        
        String secString;
        if(!knownLength)    // length not reported by the server
            secString = "?";
        else if(millis < 10)
            secString = ""+seconds+":0"+millis;
        else
            secString = ""+seconds+":"+millis;
        statusItem.setText(" Remaining: "+secString);
        // gaugeMax is the expected total, so the gauge shows percent.
        progressBar.setValue(progress * 100 / gaugeMax);
        sizeItem.setText("      "+(progress/1024)+ "/"+
            (totalLength/1024) + " k");
    }

    // Download thread: waits until downloading is allowed, then reports the result
    final public void run() {
        Book book = Book.instance;
        if(!cancelled) {
            // Busy-waits, yielding, until Book sets downloading.
            while(!book.downloading) {
                Thread.currentThread().yield();
            }
            download(url);
        }
        book.onDownloadDone(this, fileName, cancelled, errorMessage);
    }

    private final long download(String url) {
        HttpConnection c = null;
        InputStream is = null;
        byte data[] = new byte[512];
        long length = 0;
        boolean header = false;
        boolean ok = true;
        int chars, b = 0;
        knownLength = true;
        
        transfer:
        try {
            int sz;
            // Bytes already in the target file count as available.
            int freeSpace = File.spaceAvailable() + (int)totalLength;

            c = (HttpConnection)Connector.open(url);
            if((rangeStart + rangeEnd) != 0) {
                // Example: rangeStart 20000 with 100000 free requests "bytes=20000-120000". An
                // explicit rangeEnd clears ok, so the file gets the aborted header at the end.
                if(rangeEnd == 0) { // To end of file
                    rangeEnd = rangeStart + freeSpace;
                }
                else ok = false;
                c.setRequestProperty("Range", "bytes="+rangeStart+"-"+rangeEnd);
            }
            if(c == null) {
                errorMessage = "Connection failed";   
            }
            else {
                try {
                    is = c.openInputStream();
                }
                catch(IOException ex) {
                    // The emulator's connection has no stream for an error answer, whose status
                    // is read below; any other failure throws again there.
                    is = new ByteArrayInputStream(new byte[0]);
                }
                if(is == null) {
                    errorMessage = "No inputstream";
                }
                else {
                    // Get the status code, causing the connection to be made
                    int code = c.getResponseCode();
                    // Both 200 and 206 (partial content) are accepted.
                    if(((code != HttpConnection.HTTP_OK) && (code != HttpConnection.HTTP_PARTIAL))) {
                        if(code == HttpConnection.HTTP_NOT_FOUND)
                            errorMessage = "Not found (404)";
                        else
                            errorMessage = "Http error "+code;
                    }
                    else {
                        length = c.getLength();   // -1 if server does not provide the length
                        totalLength = length;

                        if(totalLength > freeSpace) {
                            // Too big: the transfer is cut to the free space less 4096 bytes, at
                            // least 1024, and ok is cleared so the file is marked aborted.
                            errorMessage = "Need "+(totalLength/1024)+"k free";
                            setTitle(errorMessage);
                            totalLength = freeSpace - 4096; // Assume header is 4k max on Siemens
                            totalLength = Math.max(1024L, totalLength);
                            length = totalLength;
                            ok = false;
                        }
                        else if(length <= 0) {
                            // Server does not provide the length. Set to max.
                            length = freeSpace - 4096; // Assume header is 4k max on Siemens
                            // Unknown length: read up to the free space less 4096, byte by byte
                            // until the stream ends.
                            knownLength = false;
                            totalLength = length;
                        }

                        // Fails only when fewer than 1024 bytes are free, since every branch above
                        // keeps totalLength within freeSpace except the 1024 minimum.
                        if(totalLength <= freeSpace) {
                            startTime = System.currentTimeMillis();
                            gaugeMax = (int)totalLength;
                            while(bytesDone < length) {
                                // Leaves the try; the cleanup below still runs. The message is set
                                // only when nothing arrived, so a partial file is kept and marked.
                                if(cancelled) { // User pressed cancel
                                    if(bytesDone == 0)
                                        errorMessage = "Download cancelled";
                                    break transfer;
                                }
                                sz = (int)(length - bytesDone);
                                if(sz > data.length)
                                    sz = data.length;
                                if(!knownLength) {
                                    b = 0;
                                    try {
                                        Thread.yield();
                                    }
                                    catch(Exception exx) {
                                    }
                                    // b < 0 marks end of stream; it is checked again below to end
                                    // the outer loop.
                                    for(chars = 0; (b >= 0) && (chars < sz); ++chars) {
                                        if((b = is.read()) < 0)
                                            break;
                                        data[chars] = (byte)(b & 0xFF);
                                    }
                                    // Will return from is.read() when connection closed
                                }
                                else {
                                    // May return fewer than sz bytes, or -1 at end of stream.
                                    chars = is.read(data, 0, sz);
                                }
                                
                                if(chars > 0) {
                                    bytesDone += chars;
                                    // Done once, on the first data received.
                                    if(header == false) {
                                        Book book = Book.instance;
                                        if(rangeStart > 0) {
                                            // A header is written only for a 206 answer to a
                                            // nonzero rangeStart; a resumed file is first closed,
                                            // deleted and reopened empty.
                                            if(code == HttpConnection.HTTP_PARTIAL) {
                                                // 206: partial content replaces the existing file
                                                if(resuming) {
                                                    try {
                                                        // Close file handle
                                                        file.close(handle);
                                                        // Close in memory handle
                                                        book.reader.closeFile();
                                                        book.deleteFile(fileName, false);
                                                        handle = file.open(fileName);
                                                    }
                                                    catch(Exception ex) {
                                                    }
                                                }
                                                // Header page is rangeStart / 128 + 1, e.g. 25600
                                                // gives page 201.
                                                writeHeader("", 0);
                                            }
                                        }
                                        // The book opens the file before the first bytes are
                                        // written to it.
                                        book.openFile(fileName);
                                        header = true;
                                    }
                                    file.write(handle, data, 0,chars);
                                }
                                if(chars < 0)
                                    break;
                                if(b < 0)         // EOF sign in data
                                    break;
                                updateProgress((int)bytesDone);
                            }
                            // The byte count received becomes the expected total, so the cleanup
                            // check compares against it.
                            if(!knownLength)
                                // Server did not report the file size
                                totalLength = bytesDone;
                        }   // if contentLength ok
                        else {
                            errorMessage = "MMC is full!";
                        }
                    }   // if responseCode ok
                }   // if open httpConnection OK
            }
        }   // end try
        catch(IOException ex) {
            errorMessage = "IO Error";
        }
        catch(IllegalArgumentException ex) {
            errorMessage = "Cannot open";
        }
        catch(Exception ex) {
            errorMessage = "Unknown error";
        }
        
        // Close the file and the connection
        try {
            // Runs after success, error or cancel alike.
            int written = file.length(handle);
            // An empty target file is removed rather than kept.
            if(written == 0) { // Nothing downloaded
                file.close(handle);
                File.delete(fileName);    // Destroy the empty file
            }
            else {
                if((written < totalLength)  // Download was interrupted
                    || !ok)                 // Incomplete file downloaded
                {
                    // Example: rangeStart 0 and 51200 bytes give (51200-128)/128+1, page 400.
                    // A failed write still lets the file and the connection close below.
                    try {
                        writeHeader("\r\n<aborted>>\r\n", bytesDone - 128);
                    } catch(Exception ex) {   }
                }
                file.close(handle);
            }
            c.close();
            is.close();
        }
        catch(Exception ex) {   }
        return bytesDone;
    }
    
    // Write the message, the URL and the page number of textLength to the file
    public final void writeHeader(String msg, long textLength)
        throws IOException
    {
        byte header[];
        // Example: textLength 0 with rangeStart 25600 gives "Page 201".
        long pnum = (textLength + rangeStart) / 128L + 1L;
        String text = msg;
        
        text += url + "\r\nPage ";
        text += pnum + "\r\n\r\n";
        
        // getBytes uses the platform default encoding.
        header = text.getBytes();
        file.write(handle, header,0, header.length);
    }
}
