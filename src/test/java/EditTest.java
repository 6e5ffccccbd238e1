/*
 * Tests the page editor opened by "Edit..." on a 200-line a.txt, checking the file bytes and the
 * bookmark offsets in a.bmk after each save. setUp adds a bookmark at offset 87 and returns to the
 * first page, so the editor starts on PAGE, the first 41 bytes of the book. Saves that keep the
 * length are checked against the file rewritten in place; saves that change it must leave no
 * temporary or backup file and must shift later bookmarks by the difference.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Job 7: editing a page. Pages start at 0, 42, 87 .. in a book of "line 1\n" .. "line 200\n". */
public class EditTest extends Emulator {
    static final String PAGE = "line 1\nline 2\nline 3\nline 4\nline 5\nline 6";
    static final String BOOK = lines(200);
    PageReader reader;

    @Before
    public void setUp() throws Exception {
        reader = startWithBook(BOOK);
        // Two page keys reach offset 87, where the bookmark goes; "First page" then brings the
        // reader back to 0.
        key('6');
        key('6');
        command(reader, "Add bookmark");
        select(command(reader, "Go to..."), "First page");
    }

    private TextBox editor() {
        TextBox box = (TextBox) command(reader, "Edit...");
        assertEquals("Edit [a]", box.getTitle());
        assertEquals(PAGE, box.getString());
        return box;
    }

    @Test
    public void saveWritesTheSameLengthInPlaceAndOtherLengthsThroughACopyMovingTheBookmarks() throws Exception {
        TextBox box = editor();
        // Same length, so the file becomes the upper-cased 41 bytes followed by the untouched
        // rest.
        box.setString(PAGE.toUpperCase());
        assertEquals(reader, command(box, "Save"));
        assertEquals(PAGE.toUpperCase() + BOOK.substring(41), read("a.txt"));

        box = (TextBox) command(reader, "Edit...");
        caret(box, 0);
        // Inserting 4 bytes moves the bookmark at 87 to 91.
        type("new\n");
        command(box, "Save");
        assertEquals("new\n" + PAGE.toUpperCase() + BOOK.substring(41), read("a.txt"));
        assertEquals(87 + 4, bookmarks("a.bmk")[2]);
        assertFalse(new File(card, "~a.txt.tmp").exists() || new File(card, "a.txt.bak").exists());

        box = (TextBox) command(reader, "Edit...");
        String before = read("a.txt"), page = box.getString();
        assertTrue(before.startsWith(page));
        box.setString("x");
        command(box, "Save");
        assertEquals("x" + before.substring(page.length()), read("a.txt"));
        // The page shrinks from page.length() bytes to 1, so the bookmark moves from 91 by 1 -
        // page.length().
        assertEquals(87 + 4 + 1 - page.length(), bookmarks("a.bmk")[2]);
    }

    @Test
    public void aFailedSaveKeepsTheBoxAndTheNextSaveTakesTheTextAsCorrected() throws Exception {
        // A folder in the temporary copy's place makes the copy fail.
        File folder = new File(card, "~a.txt.tmp"), inside = new File(folder, "x");
        // The child file keeps the folder from being empty; it is deleted first so the folder can
        // be removed later.
        inside.mkdirs();
        TextBox box = editor();
        box.setString("x" + PAGE);
        // A failed save keeps the box on screen with a new title and leaves a.txt unchanged.
        assertEquals(box, command(box, "Save"));
        assertEquals("Could not save!", box.getTitle());
        assertEquals(BOOK, read("a.txt"));
        inside.delete();
        folder.delete();
        // The next save uses the text as it stands now, so the file gains only the one extra byte.
        box.setString("y" + PAGE);
        assertEquals(reader, command(box, "Save"));
        assertEquals("y" + BOOK, read("a.txt"));
    }

    @Test
    public void markCopyPasteCutAndLineFeedActOnTheBox() throws Exception {
        TextBox box = editor();
        box.setString("hello world");
        caret(box, 5);
        command(box, "Mark");
        caret(box, 11);
        // Copy takes " world", from the mark at 5 to the caret at 11, and Paste inserts it at the
        // caret.
        command(box, "Copy");
        assertNotNull(find(box, "Paste"));
        command(box, "Paste");
        assertEquals("hello world world", box.getString());
        caret(box, 0);
        command(box, "Cut");
        assertEquals("", box.getString());
        // The Cut empties the box, and this Paste restores the whole text, so Cut kept what it
        // removed.
        command(box, "Paste");
        assertEquals("hello world world", box.getString());
        caret(box, 17);
        command(box, "Line feed");
        assertEquals("hello world world\n", box.getString());
    }

    @Test
    public void cancelOnAChangedTextAsksAndYesSavesNoDrops() throws Exception {
        TextBox box = editor();
        // Cancel on unchanged text returns to the reader without asking.
        assertEquals(reader, command(box, "Cancel"));
        box = editor();
        box.setString("dropped");
        Form ask = (Form) command(box, "Cancel");
        assertEquals("Text changed", ask.getTitle());
        assertEquals(reader, command(ask, "No"));
        assertEquals(BOOK, read("a.txt"));

        box = editor();
        box.setString("kept");
        // Yes saves the changed text in place of the first 41 bytes of the file.
        command(command(box, "Cancel"), "Yes");
        assertEquals("kept" + BOOK.substring(41), read("a.txt"));
    }

    @Test
    public void theInPlaceTailShiftMovesTheTailBothWays() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 1000; i++)
            sb.append(i % 10 == 9 ? '\n' : (char) ('a' + i % 26));
        // Ten copies of a 1000-byte pattern, with a line feed every tenth byte, give a 10,000-byte
        // file.
        final String text = sb.toString() + sb + sb + sb + sb + sb + sb + sb + sb + sb;
        write("big.txt", text);
        open("big");
        // Shifting the tail from offset 100 by +7 repeats bytes 100 to 106 and grows the file by
        // 7.
        assertTrue(reader.copyTail(PageReader.fileStore, PageReader.fileHandle, 100, 7));
        assertEquals(text.substring(0, 107) + text.substring(100), read("big.txt"));
        // a is reopened and big.txt rewritten, so the second shift starts from the original text.
        reader.closeFile();
        open("a");
        write("big.txt", text);
        open("big");
        // Shifting by -7 drops bytes 93 to 99, keeps the length and fills the last 7 bytes with
        // \032.
        assertTrue(reader.copyTail(PageReader.fileStore, PageReader.fileHandle, 100, -7));
        assertEquals(text.substring(0, 93) + text.substring(100) + "\032\032\032\032\032\032\032", read("big.txt"));
    }
}
