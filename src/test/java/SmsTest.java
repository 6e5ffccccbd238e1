/*
 * Tests SMS sending, the recent-contacts list, the call key and splitSms. The SMS and Call stubs
 * print one line per action, and output(...) captures those lines. The test's own stub text then
 * compares them with the expected message parts and numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Job 8: SMS and calls, through the SMS and Call stand-ins, which print what the phone does. */
public class SmsTest extends Emulator {
    PageReader reader;

    @Before
    public void setUp() throws Exception {
        // One page holding two numbers: one with a plus sign, spaces, brackets and a dash, and one
        // short bare number.
        reader = startWithBook("Call +49 (89) 1234-5678 or 55512 today.\nMore text.\n");
    }

    private static String repeat(char c, int n) {
        // Makes n copies of c by replacing the zero chars of a new array.
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void sendSmsEditsThePageTextAndSendsEveryPartToANewNumber() throws Exception {
        TextBox box = (TextBox) command(reader, "Send SMS...");
        // The box starts with the page text, and its title shows the box size.
        assertEquals("Call +49 (89) 1234-5678 or 55512 today.\nMore text.\n", box.getString());
        assertEquals("SMS (" + box.size() + ")", box.getTitle());
        // 200 GSM characters, which should go out as a 160-character part and a 40-character part.
        final String text = repeat('a', 160) + repeat('b', 40);
        box.setString("");
        type(text);
        final List recipients = (List) command(box, "Save");
        assertEquals("Recipient", recipients.getTitle());
        TextBox number = (TextBox) select(recipients, "<New number>");
        // OK on an empty number keeps the number box open.
        assertEquals(number, command(number, "OK"));
        number.setString("0123456789");
        final List list = (List) command(number, "OK");
        assertEquals("0123456789", list.getString(1));

        // Picking the number sends each part as its own SMS, in order.
        String sent = output(() -> select(list, 1));
        assertEquals("SMS to 0123456789: " + repeat('a', 160) + "\nSMS to 0123456789: " + repeat('b', 40) + "\n", sent);
        assertEquals("Message sent!", list.getTitle());
        // The new number ends up first in contacts.cfg, before a "|" separator, with a NUL after
        // each character as read.
        assertTrue(read("contacts.cfg").startsWith("0\0001\0002\0003\0004\0005\0006\0007\0008\0009\0|\0"));
    }

    @Test
    public void contactsKeepTheTenLastNumbersNewestFirst() throws Exception {
        // Eleven numbers go in, but only the ten newest stay, newest first, so 5550100 drops.
        for (int i = 0; i < 11; i++)
            Book.instance.addContact("5550" + (100 + i));
        java.util.Vector v = Book.readList("contacts.cfg", true);
        assertEquals(10, v.size());
        assertEquals("5550110", v.elementAt(0));
        assertEquals("5550101", v.elementAt(9));
    }

    @Test
    public void callKeyOffersTheNumbersOfThePageAndCallsTheChosenOne() {
        // The key press already prints a call to the first number, with the spaces, brackets and
        // dash removed. It then leaves a "Call" list of the page's numbers starting at row 1.
        String called = output(() -> key(-11));
        assertEquals("Call +498912345678\n", called);
        final List list = (List) current();
        assertEquals("Call", list.getTitle());
        assertEquals("+498912345678", list.getString(1));
        assertEquals("55512", list.getString(2));
        assertEquals("Call 55512\n", output(() -> select(list, 2)));
    }

    @Test
    public void splitSmsUsesTheGsmAlphabetAndSeventyCharacterPartsOutsideIt() {
        String[] parts = new String[4];
        // 161 GSM characters give 160 plus 1, and the return value is the part count.
        assertEquals(2, reader.splitSms(repeat('x', 161), parts, false));
        assertEquals(repeat('x', 160), parts[0]);
        assertEquals("x", parts[1]);
        // These accented and symbol characters count as GSM, so 155 characters still fit one part.
        assertEquals(1, reader.splitSms("@_\u00e9\u00e8\u00c5" + repeat('x', 150), parts, false));
        // The euro sign moves the text to 70-character parts, so 100 characters become 70 plus 30.
        assertEquals(2, reader.splitSms("\u20ac" + repeat('x', 99), parts, false));
        assertEquals(70, parts[0].length());
        assertEquals(30, parts[1].length());
    }
}
