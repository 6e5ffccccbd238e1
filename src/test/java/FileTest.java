/*
 * Tests opening, reopening from the history, renaming and deleting books on a card holding a.txt
 * (200 lines) and b.txt (50 lines). Each test checks reader.fileName and the offset, which files
 * exist on the card, and the rows of the File list. The offsets 42 and 87 are the second and third
 * page starts of the numbered-line book.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 (open) and 12 (rename, delete). */
public class FileTest extends Emulator {
    PageReader reader;

    @Before
    public void setUp() throws Exception {
        newCard();
        write("a.txt", lines(200));
        write("b.txt", lines(50));
        start();
        reader = Book.instance.reader;
    }

    @Test
    public void openFindsNameTxtThenName() throws Exception {
        // With both x.txt and x present, open prefers the .txt name; only after x.txt is deleted
        // does "x" open the bare file.
        write("x.txt", "text x\n");
        write("x", "plain x\n");
        open("x");
        assertEquals("x.txt", reader.fileName);
        new File(card, "x.txt").delete();
        open("x");
        assertEquals("x", reader.fileName);
        assertTrue(page().startsWith("plain x\n"));
    }

    @Test
    public void anUnknownNameCreatesTheBookAndOpensTheEditor() throws Exception {
        // An unknown name creates name.txt holding the name itself and opens the editor on it.
        TextBox editor = (TextBox) open("notes");
        assertEquals("Edit [notes]", editor.getTitle());
        assertEquals("notes", editor.getString());
        assertEquals("notes", read("notes.txt"));
        assertEquals("notes.txt", reader.fileName);
    }

    @Test
    public void badCharactersAndAnEmptyNameKeepTheBox() {
        TextBox box = (TextBox) command(command(reader, "File..."), "Open...");
        for (int i = 0; i < 7; i++) {
            // Each of the seven characters in this string is rejected: OK returns the same box, as
            // it does for an empty name.
            box.setString("a" + "*:<>\"?|".charAt(i) + "b");
            assertEquals(box, command(box, "OK"));
        }
        box.setString("");
        assertEquals(box, command(box, "OK"));
        assertEquals("File name:", box.getTitle());
    }

    @Test
    public void aHistoryEntryReopensItsBookAtItsOwnPage() {
        open("a");
        key('6');
        key('6');
        open("b");
        assertEquals(0, reader.getOffset());
        List files = (List) command(reader, "File...");
        // After b is opened, a.txt sits at row 2; choosing it returns to offset 87, where a was
        // left, and b takes row 2.
        assertEquals("a.txt", files.getString(2));
        select(files, "a.txt");
        assertEquals("a.txt", reader.fileName);
        assertEquals(87, reader.getOffset());
        assertEquals("b.txt", ((List) command(reader, "File...")).getString(2));
    }

    @Test
    public void renameTakesTheBookmarksAlongAndKeepsTheHistory() throws Exception {
        open("a");
        key('6');
        command(reader, "Add bookmark");
        TextBox box = (TextBox) command(command(reader, "File..."), "Rename...");
        assertEquals("a", box.getString());
        box.setString("b");
        // Renaming to an existing book keeps the box shown with the title "File exists".
        assertEquals(box, command(box, "OK"));
        assertEquals("File exists", box.getTitle());
        box.setString("c");
        List files = (List) command(box, "OK");
        // The rename moves both the text and the .bmk file, keeps the offset and puts the new name
        // in prefs.cfg.
        assertFalse(new File(card, "a.txt").exists() || new File(card, "a.bmk").exists());
        assertEquals(42, bookmarks("c.bmk")[2]);
        assertEquals("c.txt", reader.fileName);
        assertEquals(42, reader.getOffset());
        assertEquals("File [c]", files.getTitle());
        assertTrue(read("prefs.cfg").contains("|c.txt|"));
    }

    @Test
    public void deleteRemovesTheBookAndItsBookmarksUnlessKept() throws Exception {
        open("b");
        command(reader, "Add bookmark");
        open("a");
        command(reader, "Add bookmark");
        List files = (List) command(reader, "File...");
        // Delete... acts on the selected row of the File list; plain OK removes both the text and
        // its bookmarks.
        files.setSelectedIndex(row(files, "b.txt"), true);
        Form form = (Form) command(files, "Delete...");
        command(form, "OK");
        assertFalse(new File(card, "b.txt").exists() || new File(card, "b.bmk").exists());

        form = (Form) command(files, "Delete...");
        // "Keep bookmarks" stays on the form; the OK after it deletes a.txt but leaves a.bmk.
        assertEquals(form, command(form, "Keep bookmarks"));
        files = (List) command(form, "OK");
        assertFalse(new File(card, "a.txt").exists());
        assertTrue(new File(card, "a.bmk").exists());
        // With the open book deleted, the reader is on Readme.1.1.txt; the two rows left offer no
        // Delete... command.
        assertEquals("Readme.1.1.txt", reader.fileName);
        assertEquals(2, files.size());
        assertTrue(Emulator.find(files, "Delete...") == null);
    }
}
