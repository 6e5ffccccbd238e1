/*
 * Tests the Setup list and the character-set list. A change takes effect and is written to
 * prefs.cfg only on OK, Cancel leaves the options array as it was, and a restart reads the saved
 * values back into Book.options, the reader and Book.charset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Job 9: Setup and the character set, saved in prefs.cfg. */
public class SetupTest extends Emulator {
    static final String RUSSIAN = "\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440! \u0401\u0451";

    @Before
    public void setUp() throws Exception {
        newCard();
        // The test book is encoded in windows-1251, so it only reads back correctly when that map
        // is in force.
        write("ru.txt", (RUSSIAN + "\n").getBytes("windows-1251"));
        // Cleared so that Automatic does not pick up a language left behind by the last test.
        System.clearProperty("com.siemens.language");
    }

    @Test
    public void optionsAreSavedAndInForceAfterARestartAndCancelChangesNothing() throws Exception {
        Book book = start();
        boolean[] before = book.options.clone();
        List setup = (List) command(book.reader, "Setup...");
        setup.setSelectedIndex(4, true);
        command(setup, "Cancel");
        assertArrayEquals(before, book.options);

        setup = (List) command(book.reader, "Setup...");
        setup.setSelectedIndex(4, true); // Full screen
        setup.setSelectedIndex(6, true); // Match case
        setup.setSelectedIndex(7, true); // Line space
        command(setup, "OK");
        // The fields are separated by "|": the character set, one digit per option, then the last
        // book. Options 4, 6 and 7 are now 1, and digits 2 and 5 were already 1 before this
        // change.
        assertTrue(read("prefs.cfg").startsWith("Automatic|001011110000|Readme.1.1.txt|"));
        assertTrue(book.reader.fullScreen);
        assertTrue(book.reader.lineGap > 0);

        book = restart();
        assertTrue(book.options[4] && book.options[6] && book.options[7]);
        assertTrue(book.reader.fullScreen);
        assertTrue(book.reader.lineGap > 0);
    }

    @Test
    public void aChosenCharacterSetReadsTheBookAndSurvivesARestart() throws Exception {
        Book book = start();
        open("ru");
        // Under Automatic with no phone language set, the windows-1251 bytes do not decode to the
        // Cyrillic first letter.
        assertTrue(page().charAt(0) != '\u041f');
        List setup = (List) command(book.reader, "Setup...");
        List charsets = (List) command(setup, "Character set...");
        assertEquals("Automatic", charsets.getString(0));
        charsets.setSelectedIndex(row(charsets, "cp1251"), true);
        command(charsets, "OK");
        assertTrue(page().startsWith(RUSSIAN + "\n"));

        book = restart();
        // The choice lives in the static Book.charset, and after a restart it heads the list in
        // place of "Automatic".
        assertEquals("cp1251", Book.charset);
        assertTrue(page().startsWith(RUSSIAN + "\n"));
        charsets = (List) command(command(book.reader, "Setup..."), "Character set...");
        assertEquals("cp1251", charsets.getString(0));
    }

    @Test
    public void automaticTakesTheMapOfThePhonesLanguage() throws Exception {
        // The phone's language "ru" alone is enough to make Automatic decode the windows-1251
        // file.
        System.setProperty("com.siemens.language", "ru");
        start();
        open("ru");
        assertTrue(page().startsWith(RUSSIAN + "\n"));
    }
}
