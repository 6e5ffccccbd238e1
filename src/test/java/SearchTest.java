/*
 * Tests the text search from end to end. Each test starts the reader on BOOK and opens the find
 * box through the reader's "Search..." command. It then fires a search command and waits for
 * Book.instance.searching to drop before it checks the screen and the reader's offset. Between
 * cases the tests go back to the first page with "Go to...", so the next search starts over from
 * the top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Job 5: search, on its own thread behind a progress form. */
public class SearchTest extends Emulator {
    /**
     * The hits come in this order: the capital "Quick hare", then the lower-case "john smithy",
     * then the line with "quick fox", "John Smith" and "dog". Filler from lines(n) separates them,
     * so the offset alone tells which hit was found.
     */
    static final String BOOK = lines(100) + "A fox and the Quick hare.\n" + lines(100) + "john smithy\n"
            + lines(30) + "The quick fox met John Smith and a dog.\n" + lines(100);
    PageReader reader;

    @Before
    public void setUp() throws Exception {
        reader = startWithBook(BOOK);
    }

    /**
     * Gives a fresh box on each call, because the box is whatever screen is current after the
     * command.
     */
    private TextBox box() {
        command(reader, "Search...");
        return (TextBox) current();
    }

    /** Runs a search command and waits for its thread to end. */
    private Object search(TextBox box, String label) throws Exception {
        command(box, label);
        // The search runs on its own thread, so current() is only read once the flag drops. It is
        // the reader on a hit and the box itself on a miss.
        waitWhile(() -> Book.instance.searching);
        return current();
    }

    @Test
    public void forwardAndReverseSearchShowTheNextAndPreviousHit() throws Exception {
        TextBox box = box();
        box.setString("quick");
        // Case is ignored here, so the first hit from the top is the capital "Quick hare".
        assertEquals(reader, search(box, "Search"));
        assertEquals(BOOK.indexOf("Quick hare"), reader.getOffset());
        box = box();
        // The box comes back holding the last query.
        assertEquals("quick", box.getString());
        search(box, "Search");
        assertEquals(BOOK.indexOf("quick fox"), reader.getOffset());
        assertTrue(page().startsWith("quick fox met"));
        // Searching backwards from "quick fox" lands on the earlier hit again.
        search(box(), "Reverse search");
        assertEquals(BOOK.indexOf("Quick hare"), reader.getOffset());
    }

    @Test
    public void matchCaseSearchNameAndSeveralWords() throws Exception {
        TextBox box = box();
        box.setString("quick");
        command(box, "Match case");
        box = (TextBox) current();
        // "Match case" gives a new current box whose title names the mode.
        assertEquals("Find  (Match case)", box.getTitle());
        search(box, "Search");
        // With case matched, "Quick hare" is skipped.
        assertEquals(BOOK.indexOf("quick fox"), reader.getOffset());

        select(command(reader, "Go to..."), "First page");
        command(box(), "Ignore case");
        box = (TextBox) current();
        // Leading and doubled spaces are collapsed, and the words are capitalised in the box. The
        // earlier "john smithy" is passed over.
        box.setString(" john  smith");
        search(box, "Search Name");
        assertEquals("John Smith", box.getString());
        assertEquals(BOOK.indexOf("John Smith"), reader.getOffset());

        select(command(reader, "Go to..."), "First page");
        command(box(), "Ignore case");
        box = (TextBox) current();
        // The line with "A fox" has no "dog", so the hit is the fox of the line that holds both
        // words.
        box.setString("fox dog");
        search(box, "Search");
        assertEquals(BOOK.indexOf("fox met"), reader.getOffset());
    }

    @Test
    public void notFoundKeepsTheBoxAndTheHistoryKeepsSix() throws Exception {
        TextBox box = box();
        // Seven misses in a row. Each one leaves the box current and titled "Not found".
        for (int i = 1; i <= 7; i++) {
            box.setString("zebra" + i);
            assertEquals(box, search(box, "Search"));
            assertEquals("Not found", box.getTitle());
        }
        // The history is stored newest first and capped at six, so zebra1 drops out.
        Vector history = Book.readList("srch.cfg", true);
        assertEquals(6, history.size());
        assertEquals("zebra7", history.elementAt(0));
        assertEquals("zebra2", history.elementAt(5));

        command(reader, "Search...");
        box = (TextBox) current();
        assertEquals("zebra7", box.getString());
        // History entries show up as quoted commands that only refill the box; no search thread
        // starts.
        command(box, "\"zebra4\"");
        assertEquals("zebra4", ((TextBox) current()).getString());
        assertFalse(Book.instance.searching);
    }
}
