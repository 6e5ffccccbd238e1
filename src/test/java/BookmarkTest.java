/*
 * Drives the bookmark list of a 200-line book through its commands and keys, and checks both the
 * list screen and the a.bmk file after each step. Each test starts from startWithBook, so a.txt is
 * open at offset 0 with no bookmarks. In the ints that bookmarks() reads, index 2 is the first
 * bookmark, and the length is the two header ints plus one per bookmark.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Job 4: bookmarks. Pages start at 0, 42, 87 .. in a book of "line 1\n" .. "line 200\n". */
public class BookmarkTest extends Emulator {
    PageReader reader;

    @Before
    public void setUp() throws Exception {
        reader = startWithBook(lines(200));
    }

    @Test
    public void addJumpClearAndClearAllKeepTheBookmarkFile() throws Exception {
        // Moves to the second page, at offset 42, so the bookmark added next is stored there and
        // its row shows that page's first words.
        key('6');
        List marks = (List) command(reader, "Add bookmark");
        assertEquals("Bookmarks (1)", marks.getTitle());
        assertTrue(marks.getString(0).startsWith("line 7 line 8"));
        assertEquals(42, bookmarks("a.bmk")[2]);
        command(marks, "Cancel");
        // Cancel returns to the reader; this '6' moves to 87, and the list then opens with the new
        // row 1 selected.
        key('6');
        marks = (List) command(reader, "Add bookmark");
        assertEquals(1, marks.getSelectedIndex());
        marks = (List) command(marks, "Add");
        assertEquals("Bookmarks (2)", marks.getTitle());
        assertEquals(4, bookmarks("a.bmk").length);

        assertEquals(reader, select(marks, 0));
        assertEquals(42, reader.getOffset());
        marks = (List) command(reader, "Add bookmark");
        marks.setSelectedIndex(0, true);
        // Clear removes only row 0 (offset 42), so the bookmark at 87 moves up to index 2 of the
        // file.
        marks = (List) command(marks, "Clear");
        assertEquals("Bookmarks (1)", marks.getTitle());
        assertEquals(87, bookmarks("a.bmk")[2]);
        marks = (List) command(marks, "Clear all");
        assertEquals("Bookmarks (0)", marks.getTitle());
        assertEquals(2, bookmarks("a.bmk").length);
    }

    @Test
    public void keysSevenThreeAndOneSetTheMarkerAndOpenTheList() throws Exception {
        key('6');
        key('7');
        assertEquals(42, reader.selectedOffset);
        // The stored value is the same offset with its top bit set.
        assertEquals(42 | 0x80000000, bookmarks("a.bmk")[2]);

        key('6');
        // '3' opens the list on the newest row; '1' opens it on row 0.
        key('3');
        List marks = (List) current();
        assertEquals("Bookmarks (2)", marks.getTitle());
        assertEquals(1, marks.getSelectedIndex());
        command(marks, "Cancel");
        key('1');
        marks = (List) current();
        assertEquals("Bookmarks (2)", marks.getTitle());
        assertEquals(0, marks.getSelectedIndex());
    }

}
