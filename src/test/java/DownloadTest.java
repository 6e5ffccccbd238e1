/*
 * Tests downloads against a local HttpServer on a free port, checking the saved file on the
 * scratch card, the reader's file name and the Range header of the last request. The handler first
 * counts down requested and then waits on release, so a test can hold a response until it has
 * acted. It answers 404 with no body for /missing.txt, 206 with the requested slice when a Range
 * header is present, and 200 with the whole book otherwise.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 11: downloads, from an HTTP server on this machine. */
public class DownloadTest extends Emulator {
    static final String BOOK = lines(100);
    HttpServer server;
    String site, range;
    /**
     * release starts at count 0, so await returns at once unless a test swaps in a latch of 1;
     * requested lets a test wait until the server has received a request.
     */
    CountDownLatch release = new CountDownLatch(0), requested = new CountDownLatch(1);
    PageReader reader;

    @Before
    public void setUp() throws Exception {
        newCard();
        // Port 0 lets the system pick a free port; site is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException ex) {
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = BOOK.getBytes("ISO-8859-1");
            int code = 200;
            // Kept in a field so tests can check which range, if any, the download asked for; it
            // stays null when no header was sent.
            range = exchange.getRequestHeaders().getFirst("Range");
            if (path.equals("/missing.txt")) {
                code = 404;
                body = new byte[0];
            } else if (range != null) {
                // Skips "bytes=" (six characters) and splits the two ends. The end is clamped to
                // the last byte, so a range past the end returns only what exists; "bytes=256-511"
                // gives BOOK.substring(256, 512).
                String[] ends = range.substring(6).split("-");
                int from = Integer.parseInt(ends[0]), to = Math.min(Integer.parseInt(ends[1]), body.length - 1);
                body = BOOK.substring(from, to + 1).getBytes("ISO-8859-1");
                code = 206;
            }
            // A length of -1 tells HttpServer there is no body, which is the 404 case.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        start();
        reader = Book.instance.reader;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Form form() {
        Form form = (Form) command(command(reader, "File..."), "Download...");
        assertEquals("Download", form.getTitle());
        return form;
    }

    private Object download(Form form) throws Exception {
        command(form, "OK");
        // OK starts the download on its own thread; the test waits for the downloading flag to
        // drop before taking the shown screen.
        waitWhile(() -> Book.instance.downloading);
        return current();
    }

    @Test
    public void theFormDownloadsAFileAndOpensIt() throws Exception {
        Form form = form();
        ((TextField) form.get(0)).setString(site + "web.txt");
        // An empty first page is the first one.
        ((TextField) form.get(2)).setString("");
        assertEquals(reader, download(form));
        assertEquals(BOOK, read("web.txt"));
        assertEquals("web.txt", reader.fileName);
        assertTrue(page().startsWith("line 1\n"));
        assertEquals(null, range);
    }

    @Test
    public void anHttpNameInOpenDownloadsIt() throws Exception {
        open(site + "opened.txt");
        waitWhile(() -> Book.instance.downloading);
        assertEquals("opened.txt", reader.fileName);
        assertEquals(BOOK, read("opened.txt"));
    }

    @Test
    public void firstPageAndPagesAskForARangeAndMarkTheFile() throws Exception {
        Form form = form();
        ((TextField) form.get(0)).setString(site + "part.txt");
        ((TextField) form.get(2)).setString("3");
        ((TextField) form.get(3)).setString("2");
        download(form);
        // A first page of 3 and a page count of 2 give this single 256-byte range.
        assertEquals("bytes=256-511", range);
        String url = site + "part.txt";
        // The saved file wraps the slice: a header with the URL and first page, the received
        // bytes, an "<aborted>>" line, and a second header naming page 4.
        assertEquals(url + "\r\nPage 3\r\n\r\n" + BOOK.substring(256, 512) + "\r\n<aborted>>\r\n" + url
                + "\r\nPage 4\r\n\r\n", read("part.txt"));
        assertEquals("part.txt", reader.fileName);
    }

    @Test
    public void theEntriesOfThePageBecomeTheDownloadList() throws Exception {
        // Entries in the open page have the form "T: title F: [file]"; a bare name gets the site
        // prefix and ".txt", as the form fields checked below show.
        write("index.txt", "Books at " + site + "\nT: One F: [one]\nT: Two F: [" + site + "two.txt]\n");
        open("index");
        List list = (List) command(command(reader, "File..."), "Download...");
        assertEquals("One ", list.getString(0));
        assertEquals("Two ", list.getString(1));
        Form form = (Form) select(list, 0);
        assertEquals(site + "one.txt", ((TextField) form.get(0)).getString());
        assertEquals("one.txt", ((TextField) form.get(1)).getString());
        download(form);
        assertEquals("one.txt", reader.fileName);
    }

    @Test
    public void aMissingFileShowsNotFoundInTheNameBox() throws Exception {
        Form form = form();
        ((TextField) form.get(0)).setString(site + "missing.txt");
        TextBox box = (TextBox) download(form);
        // A 404 opens a name box titled with the status and holding the file name, and no file is
        // written; typed text is appended to the name.
        assertEquals("Not found (404)", box.getTitle());
        type("2");
        assertEquals("missing.txt2", box.getString());
        assertFalse(new File(card, "missing.txt").exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // A latch of 1 holds the server's answer, so the download is still running when Cancel is
        // chosen.
        release = new CountDownLatch(1);
        Form form = form();
        ((TextField) form.get(0)).setString(site + "slow.txt");
        command(form, "OK");
        Form progress = (Form) current();
        assertEquals("Downloading...", progress.getTitle());
        // Cancel as a person would, once the download is under way.
        requested.await();
        command(progress, "Cancel");
        // Releasing after Cancel lets the handler finish, so the download thread can end and drop
        // the downloading flag.
        release.countDown();
        waitWhile(() -> Book.instance.downloading);
        assertEquals("Download cancelled", current().getTitle());
        assertFalse(new File(card, "slow.txt").exists());
    }
}
