/*
 * Tests the reading screen's keys on a 200-line book: page and line moves, the info message on
 * '5', the key lock, the font and option toggles, line-by-line drawing and the backlight timer.
 * key returns the message a press shows over the page, and options[] and prefs.cfg show which
 * setting a key changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Job 2: reading. The book has 6 lines a page: "line 1\n" .. "line 200\n". */
public class ReadTest extends Emulator {
    PageReader reader;

    @Before
    public void setUp() throws Exception {
        reader = startWithBook(lines(200));
    }

    @Test
    public void pageAndLineKeysMoveThroughTheBookAndTheExitSavesThePosition() throws Exception {
        // '4' on the first page stays at 0, '6' moves by the current page's length, '8' moves one
        // line to 7 and '2' moves back.
        key('4');
        assertEquals(0, reader.getOffset());
        int length = reader.currentPage.length;
        key('6');
        assertEquals(length, reader.getOffset());
        assertTrue(page().startsWith("line 7\nline 8\n"));
        key('4');
        assertEquals(0, reader.getOffset());
        key('8');
        assertEquals(7, reader.getOffset());
        assertTrue(page().startsWith("line 2\n"));
        key('2');
        assertEquals(0, reader.getOffset());

        // Pressing '6' until the offset stops changing reaches the last page, whose start plus its
        // length is the file length.
        int last = -1;
        while (last != reader.getOffset()) {
            last = reader.getOffset();
            key('6');
        }
        assertTrue(page().startsWith("line 199\nline 200\n"));
        assertEquals(last + reader.currentPage.length, read("a.txt").length());

        key('4');
        int offset = reader.getOffset();
        exit();
        // Exit stores the current offset as the first int of a.bmk.
        assertEquals(offset, bookmarks("a.bmk")[0]);
    }

    @Test
    public void thePageIsDrawnLineByLine() {
        Image screen = screen();
        // Each text line gets an equal band of the 80-pixel height, and each band must have a
        // black pixel in its first 90 columns.
        int height = 80 / reader.linesPerPage;
        for (int line = 0; line < reader.linesPerPage; line++) {
            boolean ink = false;
            int[] row = new int[101];
            for (int y = line * height; y < (line + 1) * height; y++) {
                screen.getRGB(row, 0, 101, 0, y, 101, 1);
                for (int x = 0; x < 90; x++)
                    ink |= (row[x] & 0xFFFFFF) == 0;
            }
            assertTrue("line " + line, ink);
        }
    }

    @Test
    public void fiveShowsFilePageAndTimeOverTheCurrentPage() {
        key('6');
        key('6');
        String info = key('5');
        // After two page moves the message gives the file and page, then the time, then the
        // current page's text.
        assertTrue(info, info.startsWith("File: a.txt\nPage 1/14\n--- Time: "));
        assertTrue(info, info.contains(" ---\nline 13\nline 14\n"));
    }

    @Test
    public void longHashLocksTheKeysAndStarCyclesTheFont() throws Exception {
        assertEquals("Lock on\n", longKey('#'));
        // While locked, '6' only shows a message and the page stays at 0.
        assertEquals("Keyboard locked\n", key('6'));
        assertEquals(0, reader.getOffset());
        assertEquals("Lock off\n", longKey('#'));
        key('6');
        assertEquals(42, reader.getOffset());
        // A short '#' moves from 42 to 43.
        key('#');
        assertEquals(43, reader.getOffset());

        key('*');
        // '*' sets options[0] and saves prefs.cfg; a long '*' sets options[8].
        assertTrue(Book.instance.options[0]);
        assertTrue(read("prefs.cfg").startsWith("Automatic|1"));
        assertEquals("Book format on\n", longKey('*'));
        assertTrue(Book.instance.options[8]);
    }

    @Test
    public void bookFormatKeepsTheSpaceAfterAOneLetterWordMovedByAWrap() throws Exception {
        longKey('*');
        byte[] text = "Go to...: first page, a bookmark, a page number.".getBytes("ISO-8859-1");
        // The whole text is laid out as one page; the wraps fall after "page," and before
        // "number.", and "a" stays at a line start with its space.
        String laid = reader.layoutPage(text, 0, '\0', (char) text.length).getText();
        assertEquals("Go to...: first page,\na bookmark, a page\nnumber.\n", laid);
    }

    @Test
    public void zeroAndMinusSixSwitchBacklightAndScrollbarAndTheSlideShowRunsUntilAnotherKey() {
        assertEquals("Backlight off\n", key('0'));
        assertFalse(Book.instance.options[2]);
        assertEquals("Backlight on\n", key('0'));
        // Key -6 turns on full screen and sets options[4]; key -5 turns to 42 and starts the
        // timer, which '5' then stops with no message.
        key(-6);
        assertTrue(reader.fullScreen && Book.instance.options[4]);

        key(-5);
        assertEquals(42, reader.getOffset());
        assertTrue(reader.timerActive);
        assertNull(key('5'));
        assertFalse(reader.timerActive);
    }

    @Test
    public void theBacklightTimerEndsItsThreadWhenItSwitchesTheLightOff() throws Exception {
        // Any running timer is stopped and the threads are recorded first, so the thread made by
        // scheduleOff can be found by its name.
        LightTimer.stop();
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        LightTimer.lastActivity = 0;
        LightTimer.scheduleOff(50);
        Thread light = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Timer"))
                light = t;
        // The test waits up to 3 seconds for that thread to end, then checks that it ended and
        // that the timer field is null.
        light.join(3000);
        assertFalse(light.isAlive());
        assertNull(LightTimer.timer);
    }
}
