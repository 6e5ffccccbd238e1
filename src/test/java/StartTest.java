/*
 * Tests start-up and help. On an empty card, the first start writes the bundled help book with a
 * 24-byte bookmark file and opens it. A restart reopens the last book at its saved offset.
 * Resuming after a pause rebuilds the file menu in the background without duplicating it, and the
 * help list opens a chosen topic in the reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1 (start) and 10 (help). */
public class StartTest extends Emulator {
    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty card, so the first start behaves as on a new phone.
        newCard();
    }

    @Test
    public void firstStartWritesTheHelpBookAndLaterStartsReopenTheLastBookAtItsPage() throws Exception {
        Book book = start();
        // ISO-8859-1 turns each byte into one char, so the comparison checks the written file byte
        // for byte.
        String help = new String(java.nio.file.Files.readAllBytes(new java.io.File("src/main/resources/Readme.1.1.txt").toPath()), "ISO-8859-1");
        assertEquals(help, read("Readme.1.1.txt"));
        assertTrue(read("Readme.1.1.bmk").length() == 24);
        assertEquals("Readme.1.1.txt", book.reader.fileName);
        assertTrue(page().startsWith("Book reader help\n"));

        // Two presses of '6' move the reader past the first page, which gives a nonzero offset to
        // restore.
        key('6');
        key('6');
        int offset = book.reader.getOffset();
        assertTrue(offset > 0);
        book = restart();
        assertEquals("Readme.1.1.txt", book.reader.fileName);
        assertEquals(offset, book.reader.getOffset());
    }

    @Test
    public void historyIsRebuiltInTheBackgroundAndReopensTheLastBook() throws Exception {
        write("a.txt", lines(200));
        start();
        open("a");
        key('6');
        int offset = Book.instance.reader.getOffset();
        Book book = restart();
        assertEquals("a.txt", book.reader.fileName);
        assertEquals(offset, book.reader.getOffset());
        List files = (List) command(book.reader, "File...");
        // The rebuilt file menu shows the help book at row 2.
        assertEquals("Readme.1.1.txt", files.getString(2));

        // A resume after a pause (an incoming call) runs startApp again.
        book.pauseApp();
        // startApp runs again on the event thread. The sleep gives the background rebuild time to
        // finish, and the same List still has three rows, with no duplicates and no new menu.
        onEventThread(book::startApp);
        Thread.sleep(500);
        assertEquals(3, files.size());
        assertEquals(files, book.fileMenu);
    }

    @Test
    public void helpListsTheTopicsAndOpensOne() throws Exception {
        Book book = start();
        key('6');
        List topics = (List) command(book.reader, "Help");
        // The title carries the topic count.
        assertEquals("Help topics (4)", topics.getTitle());
        assertEquals("Reading keys", topics.getString(0));
        assertEquals("Download", topics.getString(3));
        // Picking topic 1 returns to the reader showing that topic's page.
        assertEquals(book.reader, select(topics, 1));
        assertTrue(page().startsWith("Menus\n"));
    }
}
