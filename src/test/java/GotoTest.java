/*
 * Tests each entry of the Go to list on a 200-line book, checking the reader's offset after each
 * jump. The offsets 42 and 87 are the second and third page starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Job 6: Go to. Pages start at 0, 42, 87 .. in a book of "line 1\n" .. "line 200\n". */
public class GotoTest extends Emulator {
    PageReader reader;

    @Before
    public void setUp() throws Exception {
        reader = startWithBook(lines(200));
    }

    private Displayable goTo(String item) {
        return select(command(reader, "Go to..."), item);
    }

    @Test
    public void firstFurthestAndLastPage() {
        key('6');
        key('6');
        assertEquals(87, reader.getOffset());
        goTo("First page");
        assertEquals(0, reader.getOffset());
        // Furthest read returns to 87 even after going back to the first page.
        goTo("Furthest read");
        assertEquals(87, reader.getOffset());
        goTo("Last page");
        // The last page starts 64 bytes before the end.
        assertEquals(PageReader.fileLength - 64, reader.getOffset());
        assertTrue(page().contains("line 198\n"));
    }

    @Test
    public void pageNumberGoesToItsPageAndKeepsTheBoxForANonNumber() {
        TextBox box = (TextBox) goTo("Page number...");
        box.setString("");
        // An empty number keeps the box on screen; after "3" is typed, Go to returns to the
        // reader.
        assertEquals(box, command(box, "Go to"));
        type("3");
        assertEquals(reader, command(box, "Go to"));
        // Page 3 starts at byte 256, in "line 34"; the page starts at the next word.
        assertEquals(260, reader.getOffset());
        // pageNumber maps offset 260 back to page 3.
        assertEquals(3, PageReader.pageNumber(reader.getOffset()));
        assertTrue(page().startsWith("34\nline 35\n"));
    }

    @Test
    public void bookmarkRandomPageAndSlideShow() {
        assertEquals("Bookmarks (0)", goTo("Bookmark").getTitle());
        command(current(), "Cancel");
        goTo("Random page");
        // Random page lands inside the file, and Slide show starts the reader's timer.
        assertTrue(reader.getOffset() < PageReader.fileLength);
        goTo("Slide show");
        assertTrue(reader.timerActive);
    }
}
