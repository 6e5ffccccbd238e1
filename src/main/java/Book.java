/*
 * Runs a paged text reader as the phone application. The reader screen (PageReader) is linked to
 * menus for files, bookmarks, search, go-to, setup, download, editing and SMS. Every command
 * passes through commandAction, which picks a handler by the screen that raised it; a handler
 * returns the next screen, or null to keep the current one. State is shared through fields:
 * fileList keeps recent files with the open one at index 0, saved with the flags and charset in
 * prefs.cfg, and small '|'-separated files hold search history and contacts. startApp builds
 * everything, then a low-priority thread fills the file menu; searches and downloads report back
 * through onSearchDone and onDownloadDone.
 */
import com.siemens.mp.gsm.Call;
import com.siemens.mp.gsm.SMS;
import com.siemens.mp.io.File;

import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Book extends MIDlet implements CommandListener, Runnable {
	/**
	 * True while the edit box is composing an SMS rather than page text; it decides what Save does
	 * in handleEditor.
	 */
	public static boolean smsEdit;
	/**
	 * Recipient picked before the message text was written; when set, saving the SMS sends
	 * straight to it.
	 */
	public String pendingNumber;
	/**
	 * Message pieces filled by reader.splitSms (four slots); smsPartCount says how many of them
	 * sendSms sends.
	 */
	public static String[] smsParts;
	public static int smsPartCount;
	/**
	 * Parts sent since the last recipient action; handleRecipientCommand resets it and shows
	 * "Message sent!" when it is above zero.
	 */
	public int smsSentCount;
	/**
	 * True when the text is written first and the recipient is chosen afterwards; false when the
	 * list offers numbers to call.
	 */
	public static boolean recipientMode;
	public TextBox newNumberBox;
	/**
	 * Numbers found on the current page; showRecipientList lists them before saved contacts, then
	 * drops them.
	 */
	public Vector recentNumbers;
	public List charsetList;
	public static Form downloadForm, changedForm;
	public static TextBox editBox;
	/**
	 * Page text as read for editing; Save compares the box against it and hands it to
	 * reader.saveText.
	 */
	public TextBuffer editBuffer;
	/**
	 * Edit box command labels; addCommands gives each one its index as priority, and handleEditor
	 * matches these same literals.
	 */
	public static final String[] editCommands = {"Save", "Line feed", "Cancel", "Mark", "Cut", "Copy",};
	/**
	 * editedText keeps the box text from Cancel until the Yes or No answer on changedForm.
	 */
	public String clipboard, editedText;
	public Command pasteCommand;
	public boolean pasteEnabled;
	public Form deleteForm;
	/**
	 * Set by "Keep bookmarks" on the delete form and reset each time that form is shown.
	 */
	public boolean keepBookmarks;
	public TextBox renameBox;
	public String renameBase, renameTarget;
	public static boolean notSiemens;
	/**
	 * Shared 4096-byte scratch buffer for copyResource and savePrefs.
	 */
	public static byte[] buff;
	/**
	 * Flag i belongs to setupLabels[i]: index 2 is Backlight and index 6 Match case; prefs.cfg
	 * stores the flags as a string of '0' and '1'.
	 */
	public boolean options[] = { false, false, true, false, false, true, false, false, false, false, false, false,};
	public static final String setupLabels[] = { "Bold font", "Large font", "Backlight", "Line scroll", "Full screen",
			"Smart format", "Match case", "Line space", "Book format", "Small font", "Narrow font",};
	public static final String mainMenu[] = { "File...", "Add bookmark", "Search...", "Go to...", "Edit...", "Send SMS...",
			"Setup...", "Help", };
	public Command okCommand, cancelCommand;
	/**
	 * The running MIDlet, reached by static code such as openPendingFile.
	 */
	public static Book instance;
	public Display disp;
	public PageReader reader;

	public TextBox searchBox, nameBox, pageNumberBox;
	public List recipientList, bookmarkList, fileMenu, downloadList, setupList, gotoMenu;
	public String curFile;
	public Vector fileList, searchHistory;
	public SearchForm searcher;
	/**
	 * Volatile because other threads can read these flags while a search or download runs.
	 */
	public volatile boolean searching, downloading;
	public DownloadForm downloader;
	/**
	 * Holds one URL for each row of downloadList, in the same order.
	 */
	public Vector downloadUrlList;
	/**
	 * defaultUrl prefills the download form; downloadDir is the base URL put before relative list
	 * entries.
	 */
	public String defaultUrl, downloadDir;
	public static final String gotoItems[] = { "First page", "Bookmark", "Page number...", "Furthest read", "Last page",
			"Random page", "Slide show", };
	/**
	 * Characters that end a URL in extractUrl.
	 */
	public static final char urlTerminators[] = { '"', '\t', ' ', '\r', '\n', '\'', '\0', };

	public static final String fileMenuItems[] = { "Open...", "Download...", "Rename...", "Edit...", "Cancel", };
	public Command deleteCommand;
	/**
	 * File chosen from the file menu whose move to the front of the history waits: showFile skips
	 * openFile while this is set, and openPendingFile finishes the move.
	 */
	public static String pendingFile = null;

	/**
	 * Edit box position set by Mark; Copy and Cut take the text between the caret and this
	 * position.
	 */
	public int markPos;

	/* Midlet control. */

	public Book() {
		// Placeholder until loadPrefs replaces it with the saved history.
		fileList = new Vector();
		defaultUrl = "http://";
		instance = this;
	}

	/**
	 * Runs on the background thread started by startApp. It builds the search form and go-to menu,
	 * then appends history entries from index 1 to the file menu, because entry 0 is the open
	 * file. It drops entries whose file is gone and entries that already appear earlier in the
	 * list.
	 */
	public final void run() {
		searcher = new SearchForm();
		showGotoMenu();
		// The lock is taken per entry, so openFile on the UI thread can interleave; the size is
		// read again after each step for that reason.
		for (int i = 1, size = fileList.size(); i < size; i++) {
			synchronized (fileList) {
				String fileName = (String) fileList.elementAt(i);
				Thread.yield();
				boolean remove = !fileExists(fileName);
				Thread.yield();
				// indexOf finds the first occurrence, so a different index means this name is a
				// duplicate of an earlier entry.
				remove = remove || (fileList.indexOf(fileName) != i);
				if (remove) {
					fileList.removeElementAt(i);
					// Removal shifts the next entry into slot i, so slot i is checked again.
					i--;
				} else
					fileMenu.append(fileName, null);
				size = fileList.size();
			}
		}
		// Delete is offered only when the history holds a file other than the open one, since
		// removeFromHistory never removes entry 0.
		if (fileList.size() > 1)
			fileMenu.addCommand(deleteCommand);
	}

	public final void startApp() {
		// On a resume after pauseApp all is in place, and the display keeps its current screen.
		if (reader != null)
			return;
		// The order matters: buff must exist before openFile, whose savePrefs writes through it,
		// and fileMenu is built by showFileMenu before the thread that appends to it starts.
		System.gc();
		initEditor();
		buff = new byte[4096];
		disp = Display.getDisplay(this);
		loadPrefs();
		applyBacklight();
		if (fileList.size() > 0)
			curFile = (String) fileList.firstElement();
		else
			openFile(createReadmeFile());
		reader = new PageReader(curFile, options);
		okCommand = new Command("OK", Command.OK, 0);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		// The main menu becomes commands on the reader screen; commandAction reaches them through
		// its label checks, because the reader is none of the screens it tests first.
		addCommands(mainMenu, mainMenu.length, reader);
		showFileMenu();
		reader.setCommandListener(this);
		disp.setCurrent(reader);
		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		// The file menu and go-to menu are finished by run on this thread, at minimum priority so
		// the reader stays responsive.
		t.start();
	}

	/**
	 * Drops the screens and the reader, clears the display and tells the application manager the
	 * MIDlet has ended.
	 */
	public final void destroyApp(boolean unconditional) {
		gotoMenu = null;
		setupList = null;
		nameBox = null;
		pageNumberBox = null;
		searchBox = null;
		reader = null;
		searcher = null;
		fileList = null;
		curFile = null;
		instance = null;
		disp.setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp() {
		notifyPaused();
	}

	/* Utilities. */

	// Read the specified file; return its content as a byte array.
	public static byte[] readFile(String path) {
		// Any failure leaves this empty array, so callers treat a missing or unreadable file as
		// empty.
		byte[] data = new byte[0];
		File f = new File();
		try {
			int fd = f.open(path);
			int length = f.length(fd);
			data = new byte[length];
			f.read(fd, data, 0, length);
			f.close(fd);
		} catch (Exception ex) {
		}
		return data;
	}

	// Write the content of the given byte array to a file.
	public static boolean writeFile(String path, byte[] data, int length, boolean overwrite) {
		// Only the first length bytes of data are written. With overwrite, any existing file is
		// deleted first and a failed delete is ignored; false means opening or writing failed.
		File f = new File();
		if (overwrite)
			try {
				File.delete(path);
			} catch (Exception ex) {
			}
		try {
			int fd = f.open(path);
			f.write(fd, data, 0, length);
			f.close(fd);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	// Read the specified resource file and copy it to a disk file.
	public final boolean copyResource(String name) {
		// Copies a bundled resource, byte by byte through the shared buffer, into a disk file of
		// the same name; false when the resource is absent or any step fails.
		saveReaderPosition();
		InputStream in;
		try {
			in = this.getClass().getResourceAsStream(name);
			if (in != null) {
				int offset = 0, c;
				byte[] bb = buff;
				File f = new File();
				int fd = f.open(name);
				while ((c = in.read()) >= 0)
					bb[offset++] = (byte) (c & 0xFF);
				in.close();
				f.write(fd, bb, 0, offset);
				f.close(fd);
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	// Return true if the specified disk file exists, false otherwise.
	public static boolean fileExists(String name) {
		try {
			// The platform File.exists result counts as present when it is non-negative; an
			// exception counts as absent.
			return File.exists(name) >= 0;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * options[2] is the Backlight flag; while it is on, each call restarts LightTimer.
	 */
	public final void applyBacklight() {
		if (options[2])
			LightTimer.touch();
	}

	/**
	 * Returns the new state: true when the backlight was just turned on, false when it was turned
	 * off and its timer stopped.
	 */
	public final boolean toggleBacklight() {
		options[2] = !options[2];
		if (!options[2])
			LightTimer.stop();
		else
			return true;
		return false;
	}

	/**
	 * Prefers the ".txt" form: "notes" gives "notes.txt" when that exists, otherwise "notes" when
	 * that exists, otherwise null.
	 */
	public static String resolveFileName(String n) {
		String f = n + ".txt";
		return fileExists(f) ? f : fileExists(n) ? n : null;
	}

	/**
	 * Removes the directory part and a ".txt" that starts at the last dot: "dir/book.txt" gives
	 * "book", while "a.b" stays "a.b" and ".txt" stays, since the dot must not be first.
	 */
	public static String baseName(String f) {
		int i = f.lastIndexOf('/');
		i = (i < 0) ? 0 : (i + 1);
		f = f.substring(i);
		i = f.lastIndexOf('.');
		if (i > 0 && f.indexOf(".txt", i) == i)
			f = f.substring(0, i);
		return f;
	}

	/**
	 * "dir/book.txt" gives "book.bmk", with no directory.
	 */
	public static String bookmarkFileName(String n) {
		return baseName(n) + ".bmk";
	}

	public final String titleWithFile(String s) {
		// "File" with the open file "dir/book.txt" gives "File [book]".
		return s + " [" + baseName(curFile) + "]";
	}

	// Re-apply the reader's current offset.
	public final void saveReaderPosition() {
		// No-op while the reader does not exist yet, as when startApp copies the readme before
		// building it.
		if (reader != null) {
			int o = reader.getOffset();
			reader.gotoOffset(o);
		}
	}

	// Save the given list to a file as '|'-separated entries.
	public final void saveList(Vector v, String name) {
		// Each entry gets a trailing '|' and the whole ends with '\0', the terminator split stops
		// at: ["a","b"] is stored as "a|b|" then '\0'.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			sb.append((String) v.elementAt(i));
			sb.append('|');
		}
		sb.append('\0');
		byte[] data = PageReader.encodeAscii(sb.toString());
		writeFile(name, data, data.length, false);
	}

	/**
	 * Collects the pieces between separators, starting at index start. It stops at the end, at a
	 * '\0', or when no later separator exists, so text after the last separator is not returned:
	 * "a|b|c" gives [a, b].
	 */
	public static Vector split(String s, char sep, int start) {
		Vector v = new Vector();
		int i, from = start, to = s.length();
		while ((from < to) && (s.charAt(from) != '\0')) {
			i = s.indexOf(sep, from);
			if (i <= 0)
				break;
			v.addElement(s.substring(from, i));
			from = i + 1;
		}
		return v;
	}

	public static Vector readList(String name, boolean isAscii) {
		byte[] data = readFile(name);
		// A file starting with the bytes FF FE is read with decodeAscii, and splitting starts at
		// index 1 to pass over its first decoded character.
		boolean isUnicode = (data.length > 1) && ((data[0] & 0xFF) == 0xFF) && ((data[1] & 0xFF) == 0xFE);
		String s = (isAscii || isUnicode) ? PageReader.decodeAscii(data) : new String(data);
		return split(s, '|', isUnicode ? 1 : 0);
	}

	/* Preference settings. */

	public static String charsetMap, charset = "Automatic";

	private final void loadPrefs() {
		// Charset-map is an application property; when it is missing an empty map is used, so
		// findCharsetFor finds nothing.
		charsetMap = this.getAppProperty("Charset-map");
		if (charsetMap == null)
			charsetMap = "";
		charset = "Automatic";
		if (System.getProperty("com.siemens.OSVersion") == null)
			notSiemens = true;
		// prefs.cfg is laid out as savePrefs writes it: charset|flags|file0|file1|...
		Vector v = readList("prefs.cfg", false);
		if (v.size() > 0) {
			String s = (String) v.elementAt(0);
			char c = s.charAt(0);
			// The first entry counts as the charset name only when it does not start with a digit;
			// otherwise it is read as the flag string.
			if (!Character.isDigit(c)) {
				charset = s;
				v.removeElementAt(0);
			}
		}
		if (v.size() > 0) {
			String s = (String) v.elementAt(0);
			int i = options.length;
			if (s.length() < i)
				i = s.length();
			for (int j = 0; j < i; j++)
				options[j] = s.charAt(j) != '0';
			v.removeElementAt(0);
		}
		// Leading history entries whose file is gone are dropped; later entries are checked by
		// run.
		while ((v.size() > 0) && !fileExists((String) v.elementAt(0)))
			v.removeElementAt(0);
		fileList = v;
	}

	/**
	 * Returns the text between the first '=' at or after start and the next ';', or null. In
	 * "%en=A;%de=B;" a call from 0 gives "A", and "x=;" gives an empty string.
	 */
	public static String extractValue(String s, int start) {
		String value = null;
		int begin = s.indexOf('=', start);
		if (begin >= 0) {
			int end = s.indexOf(';', begin);
			if (end > begin)
				value = s.substring(begin + 1, end);
		}
		return value;
	}

	/**
	 * With "Automatic", the key is "%" plus the phone language, or the locale when no language
	 * property exists; otherwise the chosen charset name itself is the key. The value is read from
	 * one position before the key. With map "%en=A;%de=B;" and language "de", "%de" is found at 6
	 * and the value read from 5 is "B". A chosen charset "B" is found at 10, and reading from 9
	 * starts on its own '=', so it maps to itself.
	 */
	public static String findCharsetFor() {
		String value = null;
		String lang = charset;
		if (lang.equals("Automatic")) {
			lang = System.getProperty("com.siemens.language");
			if (lang == null)
				lang = System.getProperty("microedition.locale");
			lang = "%" + lang;
		}
		int i = charsetMap.indexOf(lang);
		if (i >= 0)
			value = extractValue(charsetMap, i - 1);
		return value;
	}

	/**
	 * Writes charset|flags| and, with saveFiles, each history entry plus '|' and a final '\0',
	 * through the shared buffer. The default flags give "Automatic|001001000000|" followed by the
	 * files.
	 */
	public synchronized final void savePrefs(boolean saveFiles) {
		int i, offset = 0;
		byte[] buf = buff;
		byte[] arr = charset.getBytes();
		System.arraycopy(arr, 0, buf, offset, arr.length);
		offset += arr.length;
		buf[offset++] = '|';
		for (i = 0; i < options.length; i++)
			buf[offset++] = (byte) (options[i] ? '1' : '0');
		buf[offset++] = '|';
		if (saveFiles) {
			for (i = 0; i < fileList.size(); i++) {
				arr = ((String) fileList.elementAt(i)).getBytes();
				System.arraycopy(arr, 0, buf, offset, arr.length);
				offset += arr.length;
				buf[offset++] = '|';
			}
			buf[offset++] = '\0';
		}
		writeFile("prefs.cfg", buf, offset, false);
	}

	/**
	 * Reads properties URL-1 to URL-8, each "label=url", into a flat list [label1, url1, label2,
	 * url2, ...]. Values without '=' or starting with it are skipped. Callers find a label with
	 * indexOf and take the next element as its URL.
	 */
	public final Vector getUrlPairs() {
		Vector v = new Vector();
		for (int i = 1; i < 9; i++) {
			String name = "URL-" + i;
			String value = this.getAppProperty(name);
			if (value != null) {
				int eq = value.indexOf('=');
				if (eq > 0) {
					v.addElement(value.substring(0, eq));
					v.addElement(value.substring(eq + 1));
				}
			}
		}
		return v;
	}

	/* File-related actions. */
	private final Displayable showNameBox(String s, String path) {
		// Built once and reused for file names, URLs and download error titles; its commands are
		// Cancel, OK and one per URL label.
		if (nameBox == null) {
			nameBox = new TextBox("", null, 100, TextField.URL);
			nameBox.addCommand(okCommand);
			nameBox.addCommand(new Command("Cancel", Command.CANCEL, 1));
			addUrlCommands(nameBox);
		}
		nameBox.setTitle(s);
		if (path != null)
			nameBox.setString(path);
		disp.setCurrent(nameBox);
		nameBox.setCommandListener(this);
		// Null because the screen and listener are already set here.
		return null;
	}

	/**
	 * Moves path to the front of the history and mirrors the move in the file menu. The menu rows
	 * are Exit, Open... and then entry k at row k+1. Example: [a,b,c] and opening c removes row 3,
	 * makes [c,a,b] and inserts a at row 2.
	 */
	public final void openFile(String path) {
		synchronized (fileList) {
			int i = fileList.indexOf(path);
			// Already the current file: nothing changes and no prefs are written.
			if (i == 0)
				return;
			if (i > 0) {
				fileList.removeElementAt(i);
				if (fileMenu != null)
					fileMenu.delete(i + 1);
			}
			fileList.insertElementAt(path, 0);
			if (fileMenu != null) {
				fileMenu.insert(2, curFile, null);
				// A new file that brings the history to two entries makes Delete useful.
				if (i < 0 && fileList.size() == 2)
					fileMenu.addCommand(deleteCommand);
			}
			curFile = path;
			savePrefs(true);
		}
	}

	public final void removeFromHistory(String path) {
		int i = fileList.indexOf(path);
		// Index 0, the open file, is never removed here; Delete goes away when only that entry is
		// left.
		if (i > 0) {
			fileList.removeElementAt(i);
			if (fileMenu != null) {
				fileMenu.delete(i + 1);
				if (fileList.size() == 1)
					fileMenu.removeCommand(deleteCommand);
			}
			savePrefs(true);
		}
	}

	public final void showFile(String path) {
		// Offsets of the file being left are saved before the reader switches.
		reader.saveOffsetsIfOpen();
		reader.openFile(path);
		// The history update waits when the file menu started this; openPendingFile does it later.
		if (pendingFile == null)
			openFile(path);
	}

	/* Search implementation. */

	public synchronized final void onSearchDone(SearchForm s, String text, int offset, boolean aborted) {
		// A non-negative offset is a match and the reader jumps there; an abort returns to the
		// reader; otherwise the search box comes back titled "Not found" so the pattern can be
		// changed.
		if (offset >= 0) {
			reader.gotoOffset(offset);
			disp.setCurrent(reader);
		} else if (aborted)
			disp.setCurrent(reader);
		else {
			searchBox.setTitle("Not found");
			disp.setCurrent(searchBox);
		}
		applyBacklight();
		searching = false;
	}

	public final Displayable continueSearch(boolean forward) {
		if (searchBox != null) {
			String pattern = searchBox.getString();
			if (pattern.length() > 0) {
				int offset = reader.getOffset();
				if (forward)
					offset = (reader.currentPage.limit > offset) ? reader.currentPage.limit : offset;
				else
					offset = (offset > 0) ? (offset - 1) : offset;
				saveReaderPosition();
				searcher.startSearch(pattern, curFile, offset, forward);
				searching = true;
				disp.setCurrent(searcher);
				return null;
			}
		}
		// With no box or an empty pattern, the search form is shown instead.
		return showSearchForm();
	}

	public final void updateSearchTitle() {
		// options[6] is the Match case flag.
		boolean match = instance.options[6];
		String title = "Find " + (match ? " (Match case)" : "");
		searchBox.setTitle(title);
	}

	public final Displayable showSearchForm() {
		int i = 0;
		if (searchHistory == null)
			searchHistory = readList("srch.cfg", true);
		int count = searchHistory.size();
		searchBox = new TextBox("", null, 80, TextField.ANY);
		Command searchCommand = new Command("Search", Command.OK, i++);
		// Priority count + 3 puts Reverse search after the history commands, which use priorities
		// 3 to count + 1.
		Command reverseCommand = new Command("Reverse search", Command.OK, count + 3);
		searchBox.addCommand(searchCommand);
		searchBox.addCommand(new Command("Search Name", Command.OK, i++));
		String cmdText = instance.options[6] ? "Ignore case" : "Match case";
		searchBox.addCommand(new Command(cmdText, Command.OK, i++));
		searchBox.addCommand(reverseCommand);
		searchBox.addCommand(cancelCommand);
		if (count > 0) {
			// The newest entry prefills the box; older ones become commands with quoted labels.
			// History [x,y,z] gives the box "x" and commands "\"y\"" and "\"z\"".
			searchBox.setString((String) searchHistory.elementAt(0));
			for (i = 1; i < count; i++) {
				String s = "\"" + searchHistory.elementAt(i) + "\"";
				searchBox.addCommand(new Command(s, Command.OK, i + 2));
			}
		}
		updateSearchTitle();
		disp.setCurrent(searchBox);
		searchBox.setCommandListener(this);
		return null;
	}

	private final void addSearchHistory() {
		// Moves the box text to the front, dropping an older copy, and keeps at most six entries;
		// only Search and Reverse search save the list.
		String s = searchBox.getString();
		searchHistory.removeElement(s);
		searchHistory.insertElementAt(s, 0);
		if (searchHistory.size() > 6)
			searchHistory.removeElementAt(6);
	}

	private final Displayable handleSearchCommand(String label) {
		if ((label == "Search") || (label == "Reverse search")) {
			addSearchHistory();
			saveList(searchHistory, "srch.cfg");
			return continueSearch(label == "Search");
		} else if (label == "Cancel")
			return reader;
		else if (label == "Search Name") {
			String s = searchBox.getString();
			// The trailing space makes split return the last word, since it drops text after the
			// last separator.
			s = s.toLowerCase().trim() + " ";
			Vector v = Book.split(s, ' ', 0);
			s = "";
			for (int i = 0; i < v.size(); i++) {
				String word = (String) v.elementAt(i);
				// Two spaces in a row give an empty word.
				if (word.length() == 0)
					continue;
				char c = Character.toUpperCase(word.charAt(0));
				word = word.substring(1);
				// Each word is capitalised after lowercasing: "  jOHN   smith" becomes "John
				// Smith"; the case-sensitive search then runs.
				s += " " + c + word;
			}
			searchBox.setString(s.trim());
			instance.options[6] = true;
			return handleSearchCommand("Search");
		} else if (label == "Match case" || label == "Ignore case") {
			// Toggling rebuilds the form so the command shows the opposite choice.
			instance.options[6] = !instance.options[6];
			addSearchHistory();
			return showSearchForm();
		} else {
			// A quoted history command: the quotes are stripped, the term moves to the front and
			// the rebuilt form shows it in the box.
			searchBox.setString(label.substring(1, label.length() - 1));
			addSearchHistory();
			return showSearchForm();
		}
	}

	/* Goto menu implementation. */

	private final Displayable showGotoMenu() {
		// Built once; row 1, Bookmark, is preselected. Callers set the listener.
		if (gotoMenu == null) {
			gotoMenu = new List("", List.IMPLICIT, gotoItems, null);
			gotoMenu.addCommand(cancelCommand);
		}
		gotoMenu.setTitle("Go to");
		gotoMenu.setSelectedIndex(1, true);
		return gotoMenu;
	}

	private final Displayable handleGotoCommand(String label) {
		if (label != "Cancel") {
			showWaitTitle(gotoMenu);
			// The action follows the selected row, not the command label.
			String item = gotoMenu.getString(gotoMenu.getSelectedIndex());
			if (item == "Page number...")
				return showPageNumberBox();
			else if (item == "Bookmark")
				return showBookmarks(-1);
			else if (item == "Furthest read")
				reader.gotoLastPosition();
			else if (item == "Last page")
				reader.gotoOffset(PageReader.fileLength - 64, '?');
			else if (item == "Random page") {
				int i = new Random().nextInt();
				// A random byte offset inside the file: nextInt -7 with a 5000-byte file gives 7.
				reader.gotoOffset(Math.abs(i) % reader.getFileLength(), '\u0080');
			} else if (item == "First page")
				reader.gotoOffset(0);
			else if (item == "Slide show") {
				// The slide show starts from now as the last key time.
				reader.lastKeyTime = System.currentTimeMillis();
				reader.startRepeat();
			}
			reader.saveOffsetsIfOpen();
		}
		return reader;
	}

	// Bookmark menu implementation.
	private final Displayable showBookmarks(int selected) {
		// selected -1 selects the bookmark at reader.selectedOffset; -2 is the help mode, titled
		// "Help topics"; 0 or more selects that row.
		int count = reader.bookmarks.size();
		String name = "Bookmarks";
		if (selected == -2)
			name = "Help topics";
		bookmarkList = new List(name + " (" + count + ")", List.IMPLICIT);
		for (int i = 0; i < count; i++) {
			int off = reader.getBookmark(i);
			if ((selected < 0) && (off == reader.selectedOffset))
				selected = i;
			// Each row shows 30 characters from the bookmark. In help mode only the first line is
			// kept; otherwise the first line break becomes a space.
			String s = reader.readText(off, 30);
			int j = s.indexOf('\n');
			if (j > 0) {
				if (selected == -2)
					s = s.substring(0, j);
				else
					s = s.substring(0, j) + " " + s.substring(j + 1);
			}
			bookmarkList.append(s, null);
		}
		bookmarkList.addCommand(new Command("Add", Command.OK, 0));
		if (count > 0) {
			bookmarkList.addCommand(new Command("Clear", Command.OK, 0));
			bookmarkList.addCommand(new Command("Clear all", Command.OK, 0));
		}
		bookmarkList.addCommand(cancelCommand);
		if (selected >= 0)
			bookmarkList.setSelectedIndex(selected, true);
		return bookmarkList;
	}

	private final Displayable handleBookmarkCommand(String label) {
		if (label != "Cancel") {
			if (label == "Add")
				return showBookmarks(reader.addBookmark(false));
			int i = bookmarkList.getSelectedIndex();
			int off = reader.getBookmark(i);
			if (label == "Clear all") {
				// Offset -1 makes removeBookmark clear all bookmarks.
				off = -1;
				label = "Clear";
			}
			if (label == "Clear") {
				reader.removeBookmark(off, true);
				return showBookmarks(-1);
			} else
				reader.gotoOffset(off);
		}
		// Dropping the list makes commandAction stop matching it.
		bookmarkList = null;
		return reader;
	}

	/* Setup implementation. */

	private final Displayable showSetup() {
		// A MULTIPLE list whose check marks start from options.
		setupList = new List("Setup", List.MULTIPLE, setupLabels, null);
		setupList.setSelectedFlags(options);
		setupList.addCommand(okCommand);
		setupList.addCommand(new Command("Character set...", Command.OK, 0));
		setupList.addCommand(cancelCommand);
		return setupList;
	}

	private final Displayable handleSetupCommand(String label) {
		if (label == "OK") {
			showWaitTitle(setupList);
			// OK from the charset list also lands here, while setupList still holds the user's
			// checks, so flags and charset are applied and saved together.
			setupList.getSelectedFlags(options);
			if (!options[2])
				LightTimer.stop();
			if (charsetList != null) {
				int sel = charsetList.getSelectedIndex();
				charset = charsetList.getString(sel);
				showWaitTitle(charsetList);
			}
			reader.applySettings(options);
			reader.gotoOffset(reader.getOffset());
			savePrefs(true);
		} else if (label == "Character set...") {
			charsetList = new List("Character set", List.EXCLUSIVE);
			charsetList.addCommand(okCommand);
			charsetList.addCommand(cancelCommand);
			charsetList.append("Automatic", null);
			// Lists each value in the map, the text from an '=' up to the next ';'. The current
			// charset moves to the top and is selected; otherwise "Automatic" is. Map
			// "%en=A;%de=B;" with charset B lists B, Automatic, A.
			for (int i = 0; (i = charsetMap.indexOf('=', i + 1)) > 0; ) {
				String s = extractValue(charsetMap, i);
				if (s == null)
					continue;
				if (charset.equals(s))
					charsetList.insert(0, s, null);
				else
					charsetList.append(s, null);
			}
			charsetList.setSelectedIndex(0, true);
			return charsetList;
		}
		// Cancel on either list also ends here, so nothing is applied.
		setupList = null;
		charsetList = null;
		return reader;
	}

	/* Download list implementation. */

	private final Displayable startDownload(String url, String fileName, int from, int bytesToRead) {
		saveReaderPosition();
		// The reader's file is closed before the download starts; onDownloadDone opens the result.
		reader.closeFile();
		downloader = new DownloadForm(url, fileName, from, bytesToRead);
		downloading = true;
		disp.setCurrent(downloader);
		return null;
	}

	private final boolean parseDownloadList() {
		saveReaderPosition();
		downloadUrlList = new Vector();
		downloadList = new List("Download", List.IMPLICIT);
		// Reads 300 characters from the current offset, with line breaks turned into spaces.
		String s = reader.readText(reader.getOffset(), 300);
		s = s.replace('\n', ' ');

		// Entries look like "T: title F: [url]"; the title runs up to "F: [", so "T: One F: [b1]"
		// gives the title "One " and the URL "b1".
		String tag = "T: ", url = "F: [";
		final char ending = ']';
		int next, i, j = 0;

		// The first URL near the top of the file becomes the base for relative entries.
		downloadDir = extractUrl(reader.readText(0, 200));
		// The next title is searched from the start of the previous URL.
		while ((i = s.indexOf(tag, j)) >= j) {
			j = s.indexOf(url, i);
			if (j < i)
				break;
			next = s.indexOf(ending, j);
			if (next < j)
				break;
			String title = s.substring(i + tag.length(), j);
			downloadList.append(title, null);
			downloadUrlList.addElement(s.substring(j + url.length(), next));
		}
		downloadList.addCommand(cancelCommand);
		if (downloadUrlList.size() == 0) {
			// With no entries, the first URL on the page becomes the download form's default.
			String a = extractUrl(s);
			if (a != null)
				defaultUrl = a;
			return false;
		}
		return true;
	}

	// Find the first URL-like string in the given string, and return it.
	public final String extractUrl(String s) {
		String protocol = "http://";
		int i, j, k = s.indexOf(protocol), t = s.length();
		if (k >= 0) {
			for (i = 0; i < urlTerminators.length; i++) {
				j = s.indexOf(urlTerminators[i], k);
				if ((j > k) && (j < t))
					t = j;
			}
			// A URL that ends a sentence loses its final period.
			if (s.charAt(t - 1) == '.')
				t--;
			s = s.substring(k, t);
		} else
			s = null;
		return s;
	}

	public final void addUrlCommands(Screen s) {
		Vector v = getUrlPairs();
		for (int i = 0; i < v.size(); i += 2) {
			// Priority i + 5 puts URL commands after the fixed commands.
			Command cmd = new Command((String) v.elementAt(i), Command.OK, i + 5);
			s.addCommand(cmd);
		}
	}

	private final Displayable showDownloadForm() {
		Form f = new Form("Download");
		// The four fields are read back by position 0 to 3 in handleDownloadForm.
		f.append(new TextField("URL", defaultUrl, 256, TextField.URL));
		f.append(new TextField("Save as", DownloadForm.fileNameOf(defaultUrl), 32, TextField.URL));
		f.append(new TextField("First page", "1", 7, TextField.NUMERIC));
		f.append(new TextField("#of pages (0=all)", "0", 7, TextField.NUMERIC));
		f.addCommand(okCommand);
		f.addCommand(cancelCommand);
		addUrlCommands(f);
		downloadForm = f;
		return f;
	}

	private final Displayable showDownloadStart() {
		if (parseDownloadList())
			return downloadList;
		else
			return showDownloadForm();
	}

	private final Displayable handleDownloadForm(String cmd) {
		Displayable dst = reader;
		TextField urlField = (TextField) downloadForm.get(0);
		TextField fileField = (TextField) downloadForm.get(1);
		if (cmd == "OK") {
			String url = urlField.getString();
			// Auto-add "http://".
			if (!url.startsWith("http://"))
				url = "http://" + url;
			if (url.length() < ("http://".length() + 5))
				return null;
			TextField startField = (TextField) downloadForm.get(2);
			TextField countField = (TextField) downloadForm.get(3);
			int start = 1, pages = 0;
			String s = startField.getString();
			if (s.length() > 0)
				start = Integer.parseInt(s);
			s = countField.getString();
			if (s.length() > 0)
				pages = Integer.parseInt(s);
			// A page is 128 bytes: first page 3 and 2 pages give bytes 256 to 511; 0 pages stays
			// 0, which the form labels as all.
			start = (start - 1) * 128;
			if (pages > 0)
				pages = start + (pages * 128) - 1;
			dst = startDownload(url, fileField.getString(), start, pages);
		} else if (cmd != "Cancel") {
			Vector v = getUrlPairs();
			int i = v.indexOf(cmd);
			if (i >= 0) {
				// A URL label command fills both fields and keeps the form up.
				String url = (String) v.elementAt(i + 1);
				urlField.setString(url);
				fileField.setString(DownloadForm.fileNameOf(url));
				return null;
			}
		}
		downloadForm = null;
		return dst;
	}

	private final Displayable handleDownloadList(String cmd) {
		Displayable dst = reader;
		if (cmd != "Cancel") {
			int i = downloadList.getSelectedIndex();
			String url = (String) downloadUrlList.elementAt(i);
			// A relative entry gets the directory from parseDownloadList and ".txt" when it has no
			// dot: "b1" becomes that directory plus "b1.txt".
			if (url.indexOf("http://") != 0) {
				if ((downloadDir != null)) {
					if (url.lastIndexOf('.') < 0)
						url += ".txt";
					url = downloadDir + url;
				}
			}
			defaultUrl = url;
			// The form opens prefilled, so the URL can still be changed.
			dst = showDownloadForm();
		}
		downloadUrlList = null;
		downloadList = null;
		return dst;
	}

	/* Phone number parser. */

	public final Vector findPhoneNumbers() {
		// Scans the page text for number-like runs that start with '+' or a digit.
		String s = reader.readPageText(false).getText();
		int i, length = s.length(), numLength;
		Vector v = new Vector();
		Stack shortNumbers = new Stack();
		char c;
		for (i = 0; i < length; i++) {
			char last = '\0';
			StringBuffer num = new StringBuffer();
			c = s.charAt(i);
			if ((c == '+') || Character.isDigit(c)) {
				num.append(c);
				for (i++; i < length; i++) {
					last = c;
					c = s.charAt(i);

					// Spaces, parentheses, dashes and dots inside a run are skipped; any other
					// non-digit ends it.
					if (" ()-.".indexOf(c) >= 0)
						continue;

					if (!Character.isDigit(c))
						break;
					num.append(c);
				}
				numLength = num.length();
				// A run counts only when it reaches the end of the text, follows a space, or stops
				// at a comma, tab or line break. Eight or more characters, '+' included, is a full
				// number; five to seven is a short one.
				if ((i != length) && (last != ' ') && (" .,\t\r\n".indexOf(c) < 0))
					;
				else if (numLength >= 8)
					v.addElement(num.toString());
				else if (numLength >= 5)
					shortNumbers.insertElementAt(num.toString(), 0);
			}
		}
		// Inserting at 0 and popping from the top puts short numbers after full ones in page
		// order.
		while (shortNumbers.size() > 0)
			v.addElement(shortNumbers.pop());
		return v;
	}

	public final void addContact(String number) {
		// Keeps contacts newest first, without duplicates, ten at most.
		Vector v = Book.readList("contacts.cfg", true);
		v.removeElement(number);
		v.insertElementAt(number, 0);
		if (v.size() > 10)
			v.removeElementAt(10);
		saveList(v, "contacts.cfg");
	}

	/* SMS implementation. */

	public final Displayable showSendSms() {
		saveReaderPosition();
		smsParts = new String[4];
		recentNumbers = findPhoneNumbers();
		// With no numbers on the page, or when reader.expanded is set, the text is written first
		// and the recipient chosen afterwards.
		recipientMode = (recentNumbers.size() <= 0) || reader.expanded;
		if (recipientMode) {
			pendingNumber = null;
			smsParts = null;
			return showEditor(true);
		}
		showRecipientList();
		// Otherwise the numbers are listed and the first found, preselected at row 1, is called at
		// once.
		handleRecipientCommand("Call");
		return null;
	}

	public final Displayable showRecipientList() {
		Vector contacts = readList("contacts.cfg", true);
		int offset = contacts.size(), n = (recentNumbers != null) ? recentNumbers.size() : 0;
		recipientList = new List(recipientMode ? "Recipient" : "Call", List.IMPLICIT);
		recipientList.addCommand(new Command("SMS", Command.OK, 0));
		recipientList.addCommand(new Command("Call", Command.OK, 0));
		recipientList.addCommand(cancelCommand);
		// Row 0 opens a box for a new number; the page's numbers follow, then saved contacts not
		// already listed.
		recipientList.append("<New number>", null);
		for (int i = 0; i < n; i++)
			recipientList.append((String) recentNumbers.elementAt(i), null);
		for (int i = 0; i < offset; i++) {
			String n2 = (String) contacts.elementAt(i);
			if (recentNumbers == null || !recentNumbers.contains(n2))
				recipientList.append(n2, null);
		}
		if (recipientList.size() > 1)
			recipientList.setSelectedIndex(1, true);
		recipientList.setCommandListener(this);
		disp.setCurrent(recipientList);
		// Page numbers are used once, so later lists show contacts only.
		recentNumbers = null;
		saveReaderPosition();
		return null;
	}

	private final Displayable handleRecipientCommand(String cmd) {
		String n = null;
		smsSentCount = 0;
		int i = recipientList.getSelectedIndex();
		if (i >= 0)
			n = recipientList.getString(i);
		if (cmd != "Cancel") {
			try {
				if (n != null) {
					showWaitTitle(recipientList);
					// Row 0 hands over to newNumberBox; commandAction rebuilds this list after it.
					if (i == 0) {
						newNumberBox = new TextBox("New number", "", 30, TextField.PHONENUMBER);
						newNumberBox.addCommand(okCommand);
						newNumberBox.addCommand(cancelCommand);
						recipientList = null;
						saveReaderPosition();
						return newNumberBox;
					}
					addContact(n);
					// A plain select on the list means SMS in write-first mode and Call otherwise.
					if (cmd != "Call" && cmd != "SMS")
						cmd = recipientMode ? "SMS" : "Call";
					if (cmd == "Call")
						Call.start(n);
					else if (recipientMode) {
						sendSms(n);
						pendingNumber = null;
					} else if (pendingNumber == null) {
						// Choosing SMS in call mode keeps the number and opens an empty SMS
						// editor; Save sends to it.
						pendingNumber = n;
						smsEdit = true;
						recipientList = null;
						return showEditor(true);
					}
				}
			} catch (Exception ex) {
				// A failed call or send keeps the list up with no pending number.
				pendingNumber = null;
			}
			recipientList.setTitle(recipientMode ? (smsSentCount <= 0 ? "Recipient" : "Message sent!") : "Call");
			return recipientList;
		}
		smsParts = null;
		pendingNumber = null;
		recipientList = null;
		saveReaderPosition();
		return reader;
	}

	public final void sendSms(String number) {
		try {
			// Sending stops at the first failing part; smsSentCount counts the parts that went
			// out.
			for (int i = 0; i < smsPartCount; i++) {
				SMS.send(number, smsParts[i]);
				smsSentCount++;
			}
		} catch (Exception ex) {
		}
		pendingNumber = null;
	}

	/* Download completion. */
	public final synchronized void onDownloadDone(DownloadForm d, String file, boolean aborted, String cause) {
		// A failure shows the name box titled with the cause and holding the file name; the box
		// also takes a URL for another try.
		if (cause != null)
			showNameBox(cause, file);
		else {
			if (Book.fileExists(file)) {
				openFileName(file);
				disp.setCurrent(reader);
			}
		}
		downloader = null;
		downloading = false;
		applyBacklight();
	}

	private final String createReadmeFile() {
		String fileName = "Readme.1.1.txt";
		copyResource(fileName);
		// The readme and its bookmark file both come from the bundled resources.
		copyResource(bookmarkFileName(fileName));
		return fileName;
	}

	// Help file implementation.
	private final Displayable showHelp(String cmd) {
		String fileName = "Readme.1.1.txt";
		if (!fileExists(fileName))
			createReadmeFile();
		openFileName(fileName);
		// The readme's bookmarks serve as the help topic list.
		return showBookmarks(-2);
	}

	/* File menu implementation. */

	private final void showWaitTitle(Screen s) {
		String title = "Please wait...";
		s.setTitle(title);
	}

	public final void addCommands(String[] items, int count, Displayable d) {
		for (int i = 0; i < count; i++) {
			String item = items[i];
			// Each item becomes a command with its position as priority; "Cancel" gets the CANCEL
			// type. The labels are the array's literals, as the == checks in the handlers need.
			d.addCommand(new Command(item, ((item == "Cancel") ? Command.CANCEL : Command.OK), i));
		}
	}

	private final List showFileMenu() {
		if (fileMenu == null) {
			// Rows are Exit and Open..., then history entries added by run and openFile. Delete is
			// created here but added only when the history holds more than one file.
			fileMenu = new List("", List.IMPLICIT);
			fileMenu.append("Exit", null);
			int count = fileMenuItems.length;
			addCommands(fileMenuItems, count, fileMenu);
			deleteCommand = new Command("Delete...", Command.OK, count);
			fileMenu.append("Open...", null);
		}
		fileMenu.setTitle(titleWithFile("File"));
		fileMenu.setSelectedIndex(1, true);
		return fileMenu;
	}

	private final Displayable handleFileMenu(String cmd) {
		if (cmd != "Cancel") {
			int index = fileMenu.getSelectedIndex();
			String item = fileMenu.getString(index);
			String f = item;
			// Rows that are not history files (Exit, Open...) make commands act on the current
			// file.
			if (!fileList.contains(item))
				f = curFile;

			if (cmd == "Edit...") {
				if (!f.equals(curFile)) {
					showWaitTitle(fileMenu);
					openFileName(f);
				}
				return showEditor(false);
			} else if (cmd == "Delete...")
				return showDeleteForm(f);
			else if (cmd == "Rename...")
				return showRenameBox(f);
			else if (cmd == "Download...")
				return showDownloadStart();
			else if (cmd == "Open..." || item == "Open...")
				return showNameBox("File name:", "");
			else if (item == "Exit") {
				reader.showWaitIcon();
				reader.saveOffsetsIfOpen();
				destroyApp(false);
			} else {
				showWaitTitle(fileMenu);
				// A plain select on a history row opens it now and leaves the history reorder to
				// openPendingFile.
				pendingFile = f;
				openFileName(f);
			}
		}
		return reader;
	}

	public static void openPendingFile() {
		if (pendingFile != null) {
			instance.openFile(pendingFile);
			pendingFile = null;
		}
	}

	public final boolean isValidFileName(String s) {
		// Rejects any of * : < > " ? |; slashes are allowed, and the caller handles the empty
		// case.
		String illegalChars = "*:<>\"?|";
		for (int i = s.length() - 1; i >= 0; i--)
			if (illegalChars.indexOf(s.charAt(i)) >= 0)
				return false;
		return true;
	}

	private final Displayable handleFileNameBox(String cmd) {
		if (cmd == "OK") {
			String s = nameBox.getString();
			if (s.length() == 0) {
				nameBox.setTitle("File name:");
				return null;
			} else if (s.indexOf("http://") == 0) {
				reader.saveOffsetsIfOpen();
				if (s.length() < ("http://".length() + 5))
					return null;
				defaultUrl = s;
				return startDownload(s, "", 0, 0);
			} else if (!isValidFileName(s))
				return null;

			showWaitTitle(nameBox);
			if (!openFileName(s)) {
				// When no file exists under that name, with or without ".txt", a new one is made:
				// "notes" creates "notes.txt" holding the typed text and opens it in the editor.
				String name = baseName(s) + ".txt";
				byte[] b = PageReader.encodeText(s);
				writeFile(name, b, b.length, false);
				if (fileExists(name) && openFileName(name))
					return showEditor(false);
				else {
					nameBox.setTitle("Cannot open");
					return null;
				}
			}
		} else if (cmd != "Cancel") {
			// A URL label command puts its URL in the box and keeps it up.
			Vector v = getUrlPairs();
			int i = v.indexOf(cmd);
			if (i >= 0) {
				nameBox.setString((String) v.elementAt(i + 1));
				return null;
			}
			return fileMenu;
		}
		return reader;
	}

	private final boolean openFileName(String name) {
		String path = resolveFileName(name);
		if (path != null) {
			showFile(path);
			return true;
		}
		return false;
	}

	private final Displayable handleDeleteForm(String cmd) {
		// Keep bookmarks only sets the flag; the form stays until OK or Cancel.
		if (cmd == "Keep bookmarks") {
			keepBookmarks = true;
			return null;
		} else if (cmd != "Cancel")
			if (fileList.size() > 1)
				try {
					showWaitTitle(deleteForm);
					String name = ((StringItem) deleteForm.get(0)).getText();
					// removeFromHistory never removes entry 0, so deleting the open file first
					// switches to entry 1, which pushes this file to index 1.
					if (name.equals(curFile))
						openFileName((String) fileList.elementAt(1));
					deleteFile(name, keepBookmarks);
				} catch (Exception ex) {
				}
		deleteForm = null;
		return showFileMenu();
	}

	public final void deleteFile(String name, boolean keepMarks) {
		try {
			// Failed deletes are ignored, so the history entry is removed even when the file could
			// not be.
			File.delete(name);
		} catch (Exception ex) {
		}
		removeFromHistory(name);
		if (!keepMarks)
			try {
				File.delete(bookmarkFileName(name));
			} catch (Exception ex) {
			}
	}

	private final Displayable showDeleteForm(String name) {
		keepBookmarks = false;
		deleteForm = new Form("Delete");
		// Item 0 holds the file name that handleDeleteForm reads back.
		deleteForm.insert(0, new StringItem("File:", name));
		deleteForm.addCommand(cancelCommand);
		deleteForm.addCommand(new Command("Keep bookmarks", Command.STOP, 0));
		deleteForm.addCommand(okCommand);
		return deleteForm;
	}

	private final Displayable showPageNumberBox() {
		if (pageNumberBox == null) {
			// Built once; a page here is 128 bytes, as in the download form.
			pageNumberBox = new TextBox("Page number:", null, 10, TextField.NUMERIC);
			Command command = new Command("Go to", Command.OK, 0);
			pageNumberBox.addCommand(command);
			pageNumberBox.addCommand(cancelCommand);
		}
		return pageNumberBox;
	}

	private final Displayable handlePageNumber(String cmd) {
		if (cmd == "Go to") {
			String s = pageNumberBox.getString();
			try {
				// Page 5 gives offset 512; text that is not a number keeps the box up.
				int page = Integer.parseInt(s) - 1;
				int off = page * 128;
				reader.gotoOffset(off, ' ');
			} catch (Exception ex) {
				return pageNumberBox;
			}
		}
		return reader;
	}

	public final void showGotoScreen() {
		Displayable dst = showGotoMenu();
		// showGotoMenu leaves the listener to its caller.
		dst.setCommandListener(this);
		disp.setCurrent(dst);
		System.gc();
	}

	// Keys '1' and '3': the bookmark list; '3' first adds a bookmark here, as "Add bookmark" does.
	public final void showMarkMenu(boolean add) {
		Displayable dst = showBookmarks(add ? reader.addBookmark(false) : -1);
		dst.setCommandListener(this);
		disp.setCurrent(dst);
	}

	public final Displayable showRenameBox(String path) {
		renameTarget = path;
		// The box starts with the base name, with no directory or ".txt".
		renameBase = baseName(path);
		String prompt = "Rename " + renameBase;
		renameBox = new TextBox(prompt, "", 30, TextField.URL);
		try {
			renameBox.setString(renameBase);
		} catch (Exception ex) {
		}
		renameBox.addCommand(okCommand);
		renameBox.addCommand(cancelCommand);
		return renameBox;
	}

	public final Displayable handleRenameBox(String cmd) {
		// The row is saved first so the menu entry can be updated and selected again afterwards.
		int fileIndex = fileMenu.getSelectedIndex();
		if (cmd != "Cancel") {
			cmd = renameBox.getString();
			if (!isValidFileName(cmd))
				return null;
			// ".txt" is added when the old path differed from its base name and the new name lacks
			// it: renaming "book.txt" to "novel" gives "novel.txt", and "book.bmk" becomes
			// "novel.bmk".
			if (!renameTarget.equals(renameBase))
				if (cmd.indexOf(".txt") != (cmd.length() - 4))
					cmd += ".txt";
			String name = baseName(cmd);
			if (!cmd.equals(renameTarget)) {
				String bkmName = bookmarkFileName(name);
				if (fileExists(cmd)) {
					renameBox.setTitle("File exists");
					return null;
				}
				try {
					showWaitTitle(renameBox);
					int i = fileList.indexOf(renameTarget);
					// The open file is closed before renaming and reopened afterwards under the
					// new name.
					if (i == 0)
						reader.closeFile();
					// The bookmark file is renamed first; a failed rename ends the step silently,
					// leaving the menu unchanged.
					File.rename(bookmarkFileName(renameTarget), bkmName);
					File.rename(renameTarget, cmd);
					if (i >= 0) {
						fileList.setElementAt(cmd, i);
						savePrefs(true);
						if (i == 0)
							reader.openFile(curFile = cmd);
						else
							fileMenu.set(fileIndex, cmd, null);
					}
				} catch (Exception ex) {
				}
			}
		}
		renameBox = null;
		renameTarget = null;
		fileMenu = showFileMenu();
		fileMenu.setSelectedIndex(fileIndex, true);
		return fileMenu;
	}

	/* Edit implementation. */

	public final boolean updatePasteCommand() {
		// Paste is offered only while the clipboard is non-empty and fits with the box text under
		// 256 characters; pasteEnabled prevents adding the command twice.
		if ((clipboard != null) && (clipboard.length() > 0)
				&& (clipboard.length() + editBox.size()) < 256) {
			if (!pasteEnabled) {
				editBox.addCommand(pasteCommand);
				pasteEnabled = true;
			}
		} else {
			if (pasteEnabled) {
				editBox.removeCommand(pasteCommand);
				pasteEnabled = false;
			}
		}
		return pasteEnabled;
	}

	public final void initEditor() {
		// One edit box, at most 256 characters, serves both page editing and SMS writing.
		editBox = new TextBox("", "", 256, TextField.ANY);
		addCommands(editCommands, editCommands.length, editBox);
		// Priority 6 puts Paste after the six edit commands.
		pasteCommand = new Command("Paste", Command.OK, 6);
		changedForm = new Form("");
		changedForm.append(new StringItem("", "Save changes?"));
		changedForm.addCommand(new Command("Yes", Command.OK, 1));
		changedForm.addCommand(new Command("No", Command.OK, 0));
	}

	public final Displayable showEditor(boolean clear) {
		smsEdit = clear;
		saveReaderPosition();
		editBuffer = reader.readPageText(clear);
		// A new SMS written after choosing a recipient starts empty; in write-first mode and in
		// page editing the box gets the page text.
		if (clear && !recipientMode)
			editBuffer.setText("");
		else {
			editBox.setTitle(titleWithFile("Edit"));
			editBox.setString(editBuffer.getText());
		}
		updatePasteCommand();
		editBox.setCommandListener(this);
		// The mark starts at the end, so Copy with the caret at the end takes the whole text.
		markPos = editBox.size();
		if (clear)
			editBox.setTitle("SMS (" + markPos + ")");
		disp.setCurrent(editBox);
		return null;
	}

	public static void showSaveProgress(int current, int expected) {
		// Progress as a percentage: 3 of 4 gives "75% saved", on the edit box and on the save
		// question.
		String title = (current * 100 / expected) + "% saved";
		editBox.setTitle(title);
		changedForm.setTitle(title);
	}

	public final Displayable handleEditor(String cmd) {
		Displayable dst = reader;
		int offset = editBox.getCaretPosition();
		// Yes on the save question saves the text captured when Cancel was chosen.
		if (cmd == "Yes") {
			showWaitTitle(changedForm);
			cmd = "Save";
		}
		if (cmd == "Save") {
			if (editedText == null)
				editedText = editBox.getString();
			String text = editedText;
			if (smsEdit) {
				showWaitTitle(editBox);
				smsParts = new String[4];
				boolean sl45 = System.getProperty("microedition.platform").equals("SL45i");
				// The text is split into at most four message parts; the platform check passes the
				// device model to splitSms.
				smsPartCount = reader.splitSms(text, smsParts, sl45);
			} else if (!text.equals(editBuffer.getText())) {
				showWaitTitle(editBox);
				byte[] bytes = PageReader.encodeText(text);
				// A non-null result is an error message; the editor stays with it as title.
				String err = reader.saveText(editBuffer, bytes);
				if (err != null) {
					editBox.setTitle(err);
					// The next Save reads the box again, with any corrections made since.
					editedText = null;
					return editBox;
				}
				char textToCheck[] = editBuffer.getChars();
				int start = editBuffer.start;
				int textLength = text.length();
				int oldLength = editBuffer.length();
				int scrollOffset = bytes.length - editBuffer.length;
				char lineAdjust = 0;
				// When the text grew, compare old and new text from the end.
				check: if (scrollOffset > 0) {
					int lines = reader.layoutPage(bytes, 0, '\0', (char) bytes.length).countLines();
					if (lines >= reader.lastLine) {
						int i = oldLength, j = textLength;
						do {
							if (--i < 0 || --j < oldLength)
								break check;
						} while (textToCheck[i] == text.charAt(j));
						start += scrollOffset;
						lineAdjust = (char) Math.min(scrollOffset + 16, textLength);
					}
				}
				reader.gotoOffset(start, lineAdjust);
			}
		} else if (cmd == "Cancel") {
			editedText = editBox.getString();
			// Unchanged text closes the editor without a question.
			if (!editedText.equals(editBuffer.getText())) {
				changedForm.setTitle("Text changed");
				return changedForm;
			}
		} else if (cmd != "No") {
			if (cmd == "Line feed") {
				editBox.insert("\n", offset);
				markPos = editBox.size();
			} else if (cmd == "Copy" || cmd == "Cut") {
				String all = editBox.getString();
				int length = all.length(), start, stop;
				// The selection runs from the caret to the mark. With the caret on the mark it
				// runs from 0 to the mark, or covers all text when the mark is 0. Mark 5 and caret
				// 12 copy characters 5 to 11.
				markPos = Math.min(markPos, length);
				if (offset != markPos) {
					start = offset;
					stop = markPos;
				} else {
					start = 0;
					stop = (markPos != 0) ? markPos : length;
				}
				if (start > stop) {
					int i = start;
					start = stop;
					stop = i;
				}
				clipboard = all.substring(start, stop);
				if (cmd == "Cut") {
					editBox.delete(start, stop - start);
					markPos = editBox.size();
				}
			} else if (cmd == "Mark") {
				markPos = offset;
			} else if (cmd == "Paste") {
				if (updatePasteCommand()) {
					editBox.insert(clipboard, offset);
					markPos = editBox.size();
				}
			}
			updatePasteCommand();
			if (smsEdit)
				editBox.setTitle("SMS (" + editBox.size() + ")");
			// Editing commands keep the box up; in SMS mode the title shows the character count.
			return null;
		}
		editedText = null;
		editBox.setString("");
		editBuffer = null;
		if (smsEdit && (cmd == "Save")) { // Send an SMS or choose recipient.
			saveReaderPosition();
			// A recipient picked first gets the message now; otherwise the list opens to pick one.
			if (pendingNumber != null)
				sendSms(pendingNumber);
			else
				dst = showRecipientList();
			smsEdit = false;
		}
		return dst;
	}

	/* Command dispatch. */

	public final void commandAction(Command c, Displayable d) {
		// Any command stops a running slide show, refreshes the backlight and saves the position
		// before the handler runs.
		searching = false;
		String cmd = c.getLabel();
		reader.cancelRepeat();
		Displayable dst = reader;
		applyBacklight();
		saveReaderPosition();
		// Command labels are compared with ==, so each handled label must come from the same
		// string literal as its comparison. The only runtime-built labels are the quoted
		// search-history commands, which reach the final else of handleSearchCommand. A handler
		// that returns null, or the screen the command came from, leaves the current screen up.
		if (d == fileMenu)
			dst = handleFileMenu(cmd);
		else if ((d == setupList) || (d == charsetList))
			dst = handleSetupCommand(cmd);
		else if (d == downloadList)
			dst = handleDownloadList(cmd);
		else if (d == downloadForm)
			dst = handleDownloadForm(cmd);
		else if (d == pageNumberBox)
			dst = handlePageNumber(cmd);
		else if (d == nameBox)
			dst = handleFileNameBox(cmd);
		else if (d == searchBox)
			dst = handleSearchCommand(cmd);
		else if (d == gotoMenu)
			dst = handleGotoCommand(cmd);
		else if (d == deleteForm)
			dst = handleDeleteForm(cmd);
		else if (d == recipientList)
			dst = handleRecipientCommand(cmd);
		else if (d == newNumberBox) {
			// An empty number keeps the box up; a valid one is saved as a contact, and the rebuilt
			// list, which also follows Cancel, shows it.
			boolean valid = true;
			if (cmd == "OK") {
				String s = newNumberBox.getString();
				if (s.length() <= 0)
					valid = false;
				else
					addContact(s);
			}
			if (valid) {
				newNumberBox = null;
				dst = showRecipientList();
			} else
				dst = null;
		} else if (d == editBox)
			dst = handleEditor(cmd);
		else if (d == changedForm)
			dst = handleEditor(cmd);
		else if (d == renameBox)
			dst = handleRenameBox(cmd);
		else if (d == bookmarkList)
			dst = handleBookmarkCommand(cmd);
		else if (cmd == "Add bookmark")
			dst = showBookmarks(reader.addBookmark(false));
		else if (cmd == "Search...")
			dst = showSearchForm();
		else if (cmd == "Go to...")
			dst = showGotoMenu();
		else if (cmd == "Edit...")
			dst = showEditor(false);
		else if (cmd == "Send SMS...") {
			// Setting expanded makes showSendSms take the write-first path.
			reader.expanded = true;
			dst = showSendSms();
		} else if (cmd == "File...")
			dst = showFileMenu();
		else if (cmd == "Setup...")
			dst = showSetup();
		else if (cmd == "Help") {
			reader.showWaitIcon();
			dst = showHelp(null);
		}
		applyBacklight();
		// Each new screen gets this listener, so its commands come back here.
		if (dst != null && dst != d) {
			dst.setCommandListener(this);
			disp.setCurrent(dst);
		}
	}
}
