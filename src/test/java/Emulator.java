import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts Book in MicroEmulator as the emulator does (Headless, the 101x80 device, Book.jad), in a
 * scratch folder that stands for the memory card, and drives it through its screens' commands and
 * its keys.
 */
public class Emulator {
    public static File card;

    /** A new, empty memory card; the File stand-in works in user.dir. */
    public static File newCard() throws Exception {
        card = Files.createTempDirectory("card").toFile();
        System.setProperty("user.dir", card.getPath());
        return card;
    }

    public static Book start() throws Exception {
        Headless.main(new String[] { "--quiet", "--appclassloader", "system", "--resizableDevice", "101", "80",
                "--device", "siemens/device.xml", "Book", "--propertiesjad", new File("Book.jad").getAbsolutePath() });
        Book book = Book.instance;
        long end = System.currentTimeMillis() + 10000;
        // The history is rebuilt in the background; the search form is made first there.
        while (book.searcher == null || current() != book.reader) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Book did not start");
            Thread.sleep(20);
        }
        // ...and its rows are all in the File menu: Exit, Open... and each book but the current one.
        waitWhile(() -> book.fileMenu.size() < book.fileList.size() + 1);
        return book;
    }

    /** A new card holding a.txt with this text, opened by File... > Open... after the start. */
    public static PageReader startWithBook(String text) throws Exception {
        newCard();
        write("a.txt", text);
        start();
        open("a");
        return Book.instance.reader;
    }

    public static Book restart() throws Exception {
        exit();
        return start();
    }

    /** File... > Exit. */
    public static void exit() {
        select(command(Book.instance.reader, "File..."), "Exit");
    }

    /** The screen shown once the display's pending events have run. */
    public static Displayable current() {
        for (int n = 0; n < 3; n++)
            onEventThread(() -> {
            });
        return Book.instance.disp.getCurrent();
    }

    /** The screen's command with this label, run as the user would choose it. */
    public static Displayable command(Displayable d, String label) {
        Command c = find(d, label);
        if (c == null)
            throw new AssertionError("No command " + label + " on " + d.getTitle());
        listener(d).commandAction(c, d);
        return Book.instance == null ? null : current();
    }

    /** The listener the screen's commands go to, as the emulator hands them on. */
    public static CommandListener listener(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommandListener");
            m.setAccessible(true);
            return (CommandListener) m.invoke(d);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Command find(Displayable d, String label) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector v = (Vector) m.invoke(d);
            for (int i = 0; i < v.size(); i++)
                if (((Command) v.elementAt(i)).getLabel().equals(label))
                    return (Command) v.elementAt(i);
            return null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Chooses row i of an implicit list. */
    public static Displayable select(Displayable list, int i) {
        ((List) list).setSelectedIndex(i, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
        return Book.instance == null ? null : current();
    }

    public static int row(Displayable list, String item) {
        List l = (List) list;
        for (int i = 0; i < l.size(); i++)
            if (l.getString(i).equals(item))
                return i;
        throw new AssertionError("No row " + item + " in " + l.getTitle());
    }

    public static Displayable select(Displayable list, String item) {
        return select(list, row(list, item));
    }

    /** Runs r on the display's event thread, as the emulator delivers keys and paints, and waits. */
    public static void onEventThread(final Runnable r) {
        final Throwable[] failure = new Throwable[1];
        final Object done = new Object();
        synchronized (done) {
            Book.instance.disp.callSerially(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done.notify();
                }
            });
            try {
                done.wait(10000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        if (failure[0] != null)
            throw new RuntimeException(failure[0]);
    }

    /** A short key press on the reading screen; returns the message it shows over the page, if any. */
    public static String key(final int keyCode) {
        return press(keyCode, false);
    }

    /** A long key press: pressed, repeated, released. */
    public static String longKey(final int keyCode) {
        return press(keyCode, true);
    }

    private static String press(final int keyCode, final boolean repeated) {
        final PageReader reader = Book.instance.reader;
        final String[] message = new String[1];
        onEventThread(() -> {
            reader.keyPressed(keyCode);
            if (repeated)
                reader.keyRepeated(keyCode);
            reader.keyReleased(keyCode);
            // A message page is shown for one paint only, and the paint comes after this.
            if (reader.messagePage != null)
                message[0] = reader.messagePage.getText();
        });
        // At a person's pace the next page has been loaded in the background before the next key.
        try {
            waitWhile(() -> reader.loading);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        current();
        return message[0];
    }

    /** The reading screen as painted, 101x80. */
    public static Image screen() {
        final Image image = Image.createImage(101, 80);
        onEventThread(() -> Book.instance.reader.paintPage(image.getGraphics()));
        return image;
    }

    /** Moves the text box's cursor, as the user would. */
    public static void caret(TextBox box, int position) throws Exception {
        java.lang.reflect.Field f = TextBox.class.getDeclaredField("tf");
        f.setAccessible(true);
        Method m = javax.microedition.lcdui.TextField.class.getDeclaredMethod("setCaretPosition", int.class);
        m.setAccessible(true);
        m.invoke(f.get(box), position);
    }

    /** Waits while the flag holds, for a search or download thread. */
    public static void waitWhile(java.util.function.BooleanSupplier busy) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (busy.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Still busy");
            Thread.sleep(20);
        }
    }

    /** Types into the text box shown, as Ctrl+V pastes in the emulator's window. */
    public static void type(String text) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste(text);
    }

    /** File... > Open..., typing this name. */
    public static Displayable open(String name) {
        TextBox box = (TextBox) command(command(Book.instance.reader, "File..."), "Open...");
        type(name);
        return command(box, "OK");
    }

    public static String page() {
        return Book.instance.reader.currentPage.getText();
    }

    public static File write(String name, String text) throws Exception {
        return write(name, text.getBytes("ISO-8859-1"));
    }

    public static File write(String name, byte[] data) throws Exception {
        File f = new File(card, name);
        Files.write(f.toPath(), data);
        return f;
    }

    public static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(card, name).toPath()), "ISO-8859-1");
    }

    /** The little-endian ints of a .bmk file: offset, furthest read, then the bookmarks. */
    public static int[] bookmarks(String name) throws Exception {
        byte[] b = read(name).getBytes("ISO-8859-1");
        int[] v = new int[b.length / 4];
        for (int i = 0; i < v.length; i++)
            for (int j = 3; j >= 0; j--)
                v[i] = (v[i] << 8) | (b[i * 4 + j] & 0xFF);
        return v;
    }

    /** A book of numbered lines, "line 1" to "line n". */
    public static String lines(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++)
            sb.append("line ").append(i).append('\n');
        return sb.toString();
    }

    /** Runs r and returns what it printed on standard output. */
    public static String output(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }
}
