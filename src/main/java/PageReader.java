/*
 * A text reader canvas that pages through a file held open in the platform's File store. openFile
 * restores the saved offset and bookmarks; loadPage reads up to 512 bytes at an offset, and
 * layoutPage word-wraps them into a TextBuffer of linesPerPage lines using the pixel widths in
 * charWidths. Visited pages sit on the history stack at historyIndex so paging back and forth can
 * reuse them, and nextPage and prevPage spin while the volatile loading flag is set until
 * pushHistory clears it. The key handlers drive paging, timed auto-repeat, bookmarks, font cycling
 * and a keyboard lock, while paint draws currentPage or a one-shot messagePage with a scrollbar.
 * Static tables filled by loadFontMap are shared by decodeText and encodeText, which saveText and
 * the SMS splitting use to write text back.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageReader extends Canvas implements Runnable {
	/**
	 * Resets charMap and reverseCharMap to identity, then reads res/<charset>.map: a zero byte, a
	 * count byte, and count triples of (file byte, high, low) that map a file byte to a 16-bit
	 * char. If the first byte is not zero it returns at once, skipping the flag and renderer
	 * updates at the end.
	 */
	public final void loadFontMap( String charset ) {
		hasWideMap6 = hasWideMap5 = false;
		extraMap = null;
		// Starts above every 16-bit code so that the first entry lowers it; encodeText skips the
		// extraMap search for chars below this value.
		minMappedChar = 0x1000000;
		for( char i = 0; i < 256; i++ ) {
			charMap[i] = i;
			reverseCharMap[i] = i;
		}
		if( charset != null ) {
			try {
				InputStream input =
					this.getClass().getResourceAsStream( "res/" + charset + ".map" );
				if( input != null ) {
					if( input.read() != 0 ) {
						input.close();
						return;
					}
					// The count is one unsigned byte, so a map holds at most 255 entries of 3
					// bytes each.
					int length = input.read();
					byte [] data = new byte [length * 3];
					input.read( data );
					int src = 0;
					for( int count = length; count > 0; count-- ) {
						int ch = data[src++] & 0xff;
						int high = data[src++] & 0xff;
						int code = ( high << 8 ) | ( data[src++] & 0xff );
						// Only targets below 256 get a reverse entry; encodeText finds higher
						// targets by scanning extraMap.
						if( code < 256 )
							reverseCharMap[ code ] = ( char ) ch;
						if( code < minMappedChar )
							minMappedChar = code;
						// Targets in the 0x05xx or 0x06xx range set flags that make paintPage
						// right-align the text and make layoutFont widen the right margin.
						if( high == 0x05 )
							hasWideMap5 = true;
						else if( high == 0x06 )
							hasWideMap6 = true;
						charMap[ch] = ( char ) code;
						// Measures the glyph actually shown, so that layout uses the width of the
						// mapped character rather than the raw byte.
						charWidths[ch] = ( byte ) textRenderer.charWidth( ( char ) code );
					}
					// The raw triples are kept so that encodeText can map 16-bit chars back to
					// file bytes.
					extraMap = data;
					input.close();
				}
			} catch( Exception x ) {
			}
		}
		hasMappedChars = hasWideMap5 || hasWideMap6;
		if( bookFormat ) {
			textRenderer.setHyp( charMap, hyphenClass );
		}
		if( customWidths )
			textRenderer.setWidth( charMap, charWidths, breakChars );
	}

	/**
	 * Sets the defaults, then calls applySettings, which needs lineScroll and the flags above, and
	 * only then openFile, whose layout depends on the font metrics. readBuffer matches the
	 * 512-byte read in loadPage; lineBuffer has 20 extra slots for the spaces, hyphens and
	 * newlines that layout inserts.
	 */
	public PageReader( String fileName, boolean[] options ) {
		currentPage = new TextBuffer( 0 );
		pageLoader = new TextBuffer( 0 );
		messagePage = null;
		loading = false;
		historyIndex = 0;
		highWater = 0;
		timerActive = false;
		repeatTimer = null;
		readingRate = 600;
		longPress = false;
		wideLayout = false;
		threadedPaint = true;
		historyEnabled = true;
		fullScreen = false;
		lineScroll = false;
		readBuffer = new byte [512];
		lineBuffer = new char [532];
		offset = 0;
		lastActivity = 0L;
		menuPending = false;
		expanded = false;
		// The static instance gives other code access to this single reader.
		instance = this;
		history = new Stack();
		applySettings( options );
		openFile( fileName );
	}

	public final int seekFile( int offset ) throws IOException {
		return fileStore.seek( fileHandle, offset );
	}

	/**
	 * Option slots: 0 bold, 1 large font, 3 line scroll, 4 full screen, 5 smart format, 7 extra
	 * line gap, 8 book format, and 9 or 10 custom widths. layoutFont must run before
	 * updateWrapFlags, because the font map it loads sets the flags that layout uses.
	 */
	public final void applySettings( boolean[] options ) {
		textRenderer.set( options[9], options[10], options[7], options[0] );
		bookFormat = options[8];
		customWidths = options[9] || options[10];
		extraLineGap = options[7];
		fullScreen = options[4];
		bold = options[0];
		largeFont = options[1];
		smartFormat = options[5];
		layoutFont( bold, largeFont );
		setLineScroll( options[3] );
		updateWrapFlags();
	}

	/**
	 * Uses the static fileLength, so openFile calls this again once the length is known. For
	 * example, with smart format a 2048-byte file is not wrapped but a 2049-byte file is.
	 */
	public final void updateWrapFlags() {
		// Word-wrapping is necessary for book format or for smart format:
		wrapWords = bookFormat || ( smartFormat && fileLength > 2048 );
		// 'Soft' (partial) word-wrapping is optional:
		softBreak = wrapWords && !lineScroll;
	}

	/**
	 * Loads or measures the width table for the chosen font, then derives every piece of page
	 * geometry: lines per page, line gap, top margin, right edges and the scrollbar sprite.
	 */
	public final void layoutFont( boolean bold, boolean largeFont ) {
		String charset = Book.findCharsetFor();
		int fontIndex = largeFont ? 1 : 0;
		PageReader.largeFont = largeFont;
		textRenderer.getFont( Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSizes[fontIndex] );
		int minWidth = 1000, w, c, i;
		File fd = new File();
		try {
			// The cache file name encodes bold (0/1) and the size index; it holds 256 widths plus
			// the minimum nonzero width at index 256, 257 bytes in all.
			i = fd.open( "Fontw" + ( bold ? "1" : "0" ) + fontIndex );
			// A cache of any other length is rebuilt by measuring every byte value and is then
			// written back.
			if( fd.length( i ) != 257 ) {
				// Full scan is needed
				for( c = 0; c < 256; c++ ) {
					w = textRenderer.charWidth( ( char ) c );
					if( w < minWidth && w > 0 )
						minWidth = w;
					charWidths[c] = ( byte ) w;
				}
				charWidths[256] = ( byte ) minWidth;
				fd.write( i, charWidths, 0, 257 );
			} else {
				fd.read( i, charWidths, 0, 257 );
				minWidth = charWidths[256];
			}
			fd.close( i );
		} catch( Exception x ) {
		}
		spaceWidth = charWidths[' '];
		dashWidth = charWidths['-'];
		// Bit 7 makes these widths negative bytes, so layoutPage sends break characters to its
		// switch instead of the plain-letter path. The true width comes back with & 0x3F.
		// spaceWidth and dashWidth must be read before this loop.
		for( i = breakChars.length - 1; i >= 0; i-- )
			charWidths[breakChars[i]] |= 0x80;
		// Runs after the bit-7 marking, so mapped characters get widths measured for their mapped
		// glyphs.
		loadFontMap( charset );
		// Colour displays paint on the calling thread and get the colour margins below.
		boolean color = Book.instance.disp.isColor();
		if(color) {
			threadedPaint = false;
			Book.notSiemens = true;
		}
		int h = getHeight();
		int fontHeight = textRenderer.getHeight();
		// Example without custom widths: h 80, font height 13, gap 1 gives 80 / 14 = 5 lines and
		// lastLine 4. With custom widths the count is 80 / 13 - 1 = 5.
		lineGap = ( byte ) ( extraLineGap ? 1 : 0 );
		if( customWidths ) {
			linesPerPage = ( h / fontHeight ) - lineGap;
		} else {
			linesPerPage = h / ( fontHeight + lineGap );
		}
		lastLine = linesPerPage - 1;
		// Tight character and line spacing:
		int textHeight = linesPerPage * ( fontHeight + lineGap ) - lineGap;
		// Stretched vertical line spacing:
		if( extraLineGap && ( textHeight + lastLine < h ) ) {
			lineGap++;
			textHeight = linesPerPage * ( fontHeight + lineGap ) - lineGap;
		}
		// Centres the text in the height left after 3 reserved pixels on mono displays without
		// full screen. Example: (80 - 3 - 73) / 2 = 2. On colour the result is at least 1.
		topMargin = Math.max(color?1:0, ( h - ( fullScreen ? 0 : (color?0:3) ) - textHeight ) / 2);
		int textBottom = topMargin + textHeight;
		// textRightEdge bounds the lines above the last one; rightLimit bounds the last line of a
		// page.
		textRightEdge = rightLimit = getWidth();
		wideLayout = Book.notSiemens || hasWideMap6 || hasWideMap5;
		int minimal = getWidth() - 9;
		if( !fullScreen ) {
			textRightEdge -= 4;
			// When the text ends within 4 px of the bottom, the last line is narrowed to width
			// minus 9.
			rightLimit = textBottom < h - 4 ? textRightEdge : minimal;
			// Increase right margin in case of oversized characters:
			if( hasWideMap5 || hasWideMap6 )
				rightLimit = textRightEdge = minimal;
		} else if( wideLayout ) {
			// Increase right margin:
			if(color) textRightEdge--;
			// Make sure the right margin leaves space for the scrollbar:
			if( textBottom >= h - 4 )
				rightLimit = minimal;
		}
		// make scroll sprite:
		scrollLength = h - 6;
		scrollbarImage = null;
		// The sprite is 8 px wide and scrollLength high, and paintPage blits it at the right edge.
		scrollbarImage = new ExtendedImage( Image.createImage( 8, scrollLength ) );
		final byte[] buf = Book.buff;
		buf[0] = 0x55;
		buf[1] = ( byte ) 0xaa;
		// Each copy doubles the filled prefix of alternating 0x55/0xAA bytes. The last copy can
		// reach nearly 2 * scrollLength bytes, so Book.buff must be that long: scrollLength 74
		// fills up to byte 127.
		for( i = 2; i < scrollLength; i <<= 1 )
			System.arraycopy( buf, 0, buf, i, i );
		// The alternating 0x55/0xAA bytes give the scrollbar track a checkered pattern.
		scrollbarImage.setPixels( buf, 0, 0, 8, scrollLength );
	}

	public final int getFileLength() {
		return fileLength;
	}

	/**
	 * Switching between whole-page and line stepping empties the history down to the current page,
	 * because pages stored in the other mode follow each other by a different amount.
	 */
	public final void setHistoryMode( boolean historyEnabled ) {
		if( historyEnabled != this.historyEnabled ) {
			history.removeElement( currentPage );
			history.removeAllElements();
			history.addElement( currentPage );
			historyIndex = 0;
		}
		// Unlike updateWrapFlags, this derives softBreak from the history mode rather than from
		// lineScroll.
		softBreak = wrapWords && historyEnabled;
		this.historyEnabled = historyEnabled;
	}

	/**
	 * The same two key codes serve as line keys in line scroll mode and as page keys otherwise;
	 * the unused pair is set to 0 so it matches no real key.
	 */
	public final void setLineScroll( boolean lineScroll ) {
		this.lineScroll = lineScroll;
		if( lineScroll ) {
			prevLineKey = -59;
			nextLineKey = -60;
			nextPageKey = 0;
			prevPageKey = 0;
		} else {
			prevPageKey = -59;
			nextPageKey = -60;
			nextLineKey = 0;
			prevLineKey = 0;
		}
	}

	/**
	 * Clearing loading releases nextPage and prevPage, which yield in a loop while it is set.
	 */
	public final void pushHistory( TextBuffer text ) {
		history.addElement( text );
		loading = false;
	}

	/**
	 * Schedules one PollTask after the time it would take to read the current page at readingRate;
	 * keyPressed schedules the next one on each turn.
	 */
	public final synchronized void startRepeat() {
		timerActive = true;
		repeatTimer = new Timer();
		// readingRate is in characters per minute: a 300-char page at 600 waits 30000 ms.
		repeatTimer.schedule( new PollTask( this ), currentPage.length() * ( 60 * 1000 ) / readingRate );
	}

	/**
	 * Returns whether auto-repeat was running; keyPressed uses this to treat a key as steering the
	 * repeat rather than as a plain command.
	 */
	public final synchronized boolean cancelRepeat() {
		boolean wasTimerActive = timerActive;
		timerActive = false;
		if( repeatTimer != null ) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
		return wasTimerActive;
	}

	public final int getOffset() {
		return offset;
	}

	public final void closeFile() {
		try {
			if( fileHandle >= 0 )
				fileStore.close( fileHandle );
		} catch( Exception x ) {
		}
		fileHandle = -1;
	}

	/**
	 * fileLength is 1 until the open succeeds, and is set back to 1 on failure. readBookmarks sets
	 * offset before gotoOffset uses it. Any failure leaves fileHandle at -1, so loadPage returns
	 * empty pages, and shows an error text as the page.
	 */
	public final void openFile( String fileName ) {
		this.fileName = fileName;
		fileLength = 1;
		crlfSeen = hardBreakSeen = false;
		selectedOffset = -1;
		try {
			closeFile();
			fileHandle = fileStore.open( this.fileName );
			fileLength = fileStore.length( fileHandle );
			updateWrapFlags();
			readBookmarks();
			gotoOffset( offset );
		} catch( Exception x ) {
			fileHandle = -1;
			fileLength = 1;
			currentPage = new TextBuffer( 0 );
			currentPage.setText( this.fileName + ":\nCannot open.\nTip: File must be\nwriteable?" );
		}
	}

	/**
	 * Also stores the result in this.offset. An offset at or past the last byte is pulled back 64
	 * bytes from the end: with fileLength 1000, 999 becomes 936. A negative result becomes 0, so a
	 * 30-byte file always starts at 0.
	 */
	private final int clampOffset( int offset ) {
		this.offset = offset;
		if( this.offset >= fileLength - 1 )
			this.offset = fileLength - 64;
		if( this.offset < 0 )
			this.offset = 0;
		return this.offset;
	}

	/**
	 * Discards the history and runs the collector before building the new page. linesToSkip lets
	 * layoutPage search that many leading bytes for a line start, so offset ends at the adjusted
	 * page.start rather than at the requested value.
	 */
	public final void gotoOffset( int offset, char linesToSkip ) {
		clampOffset( offset );
		currentPage = null;
		history.removeAllElements();
		System.gc();
		currentPage = loadPage( this.offset, linesToSkip );
		historyIndex = 0;
		history.addElement( currentPage );
		this.offset = currentPage.start;
	}

	public final void gotoOffset( int offset ) {
		gotoOffset( offset, ( char ) 0 );
	}

	public final void gotoLastPosition() {
		gotoOffset( highWater );
	}

	/**
	 * Draws messagePage instead of the page when one is set, clears it after one paint, and then
	 * draws the scrollbar and the selected-mark indicator.
	 */
	public final void paintPage( Graphics graphics ) {
		int w = getWidth(), h = getHeight(), c, x = 0;
		TextBuffer text = currentPage;
		if( messagePage != null )
			text = messagePage;
		c = text.length();
		graphics.setColor( 0xFFFFFF );
		graphics.fillRect( 0, 0, w, h );
		textRenderer.setFont( graphics );
		graphics.setColor( 0 );
		int y, inc, px = Graphics.TOP | Graphics.LEFT;
		if( hasWideMap5 || hasWideMap6 ) {
			px = Graphics.TOP | Graphics.RIGHT;
			x = textRightEdge;
		}
		if( c > 0 ) {
			// Drawing stops at the last newline, so any characters after it are not drawn;
			// layoutPage ends its pages with a newline.
			if( lineGap > 0 && !customWidths ) {
				y = topMargin;
				inc = ( textRenderer.getHeight() + lineGap );
				char [] chars = text.getChars();
				final int length = c;
				// Draw line by line with extra line spacing:
				for( int i, j = 0; j < length; j = i + 1 ) {
					for( i = j; i < length; i++ ) {
						if( chars[i] == '\n' ) {
							textRenderer.drawChars( chars, j, i - j + 1, x, y, px );
							y += inc;
							break;
						}
					}
				}
			} else
				textRenderer.drawChars( text.getChars(), 0, c, x, topMargin, px );
		}
		if( !fullScreen ) {
			scrollbarImage.blitToScreen( w - 2, 0 );
			// Thumb position and size scale with the file. Example: scrollLength 74, offset 5000,
			// fileLength 10000 gives fy 37; a 300-byte page at h 80 gives fh 3 + 2 = 5.
			// text.length is the page's byte count, not its char count.
			int d = Math.max( 1, fileLength );
			int fy = ( scrollLength * offset / d );
			int fh = ( 3 + ( h * text.length / d ) );
			graphics.setColor( 0xFFFFFF );
			graphics.fillRect( w - 2, fy - 1, 2, ( fh ) + 2 );
			graphics.setColor( 0 );
			graphics.fillRect( w - 2, fy, 2, fh );
		}
		// Shows the marker when the page start and the selected mark fall in the same 16-byte
		// block: 0x1234 and 0x123F both shift to 0x123. A selectedOffset of -1 shifts to -1, which
		// no page start matches.
		if( ( text.start >> 4 ) == ( selectedOffset >> 4 ) ) {
			graphics.setColor( 0xFFFFFF );
			graphics.fillRect( w - 4, 0, 4, 9 );
			graphics.setColor( 0 );
			graphics.drawRect( w - 3, 0, 2, 6 );
		}
		// highWater tracks the furthest page start ever painted; gotoLastPosition returns to it.
		if( currentPage.start > highWater )
			highWater = currentPage.start;
		if( messagePage == text )
			messagePage = null;
		Book.openPendingFile();
	}

	/**
	 * Threaded painting hands the Graphics to run() through the static paintGraphics and draws on
	 * a new thread.
	 */
	public final void paint( Graphics graphics ) {
		if( threadedPaint && ( fullScreen || currentPage.ready ) ) {
			paintGraphics = graphics;
			( new Thread( this ) ).start();
		} else
			paintPage( graphics );
	}

	public final void run() {
		paintPage( paintGraphics );
	}

	/**
	 * Reads a file of 4-byte ints: slot 0 is the reading offset, slot 1 highWater, and the rest
	 * are bookmarks. A missing or short file leaves buf at its two zeros. Every value is clamped
	 * against the current fileLength; clampOffset overwrites offset along the way, so offset is
	 * reassigned at the end.
	 */
	private final void readBookmarks() {
		offset = 0;
		highWater = 0;
		bookmarks = new Vector();
		byte[] data = Book.readFile( Book.bookmarkFileName( fileName ) );
		int n = data.length / 4, i, v;
		int [] buf = new int [Math.max( 2, n )];
		for( i = 0; i < n; i++ ) {
			v = textRenderer.readInt( data, i );
			// The high bit marks the selected position:
			if( ( v & 0x80000000 ) != 0 ) {
				v &= 0x7FFFFFFF;
				selectedOffset = v;
			}
			if( v < 0 )
				break;
			v = clampOffset( v );
			buf[i] = v;
			// Slots 0 and 1 are the two positions, not marks.
			if( i > 1 )
				bookmarks.addElement( new Integer( v ) );
		}
		offset = buf[0];
		highWater = buf[1];
		if( offset > highWater )
			highWater = offset;
	}

	/**
	 * Returns -1 for an index past the end of the list.
	 */
	public final int getBookmark( int i ) {
		return i < bookmarks.size() ? ( ( Integer ) bookmarks.elementAt( i ) ).intValue() : -1;
	}

	/**
	 * Places the mark at the first non-space within 128 bytes of offset. The insertion scan stops
	 * at the first larger mark: with marks [100, 500] and k 300 it inserts at index 1. Returns the
	 * index of the mark, whether new or already present.
	 */
	public final int addBookmark( boolean saveImmediately ) {
		byte buf [] = readBytes( offset, 128 );
		int i, j, k = offset + textRenderer.findNonSpace( buf, ( char ) 0, ( char ) buf.length );
		if( saveImmediately )
			selectedOffset = k;
		Integer v = new Integer( k ), u;
		j = bookmarks.indexOf( v );
		// bookmarks stays ascending, and an equal mark is not added twice.
		if( j < 0 ) {
			j = bookmarks.size();
			// Sort
			for( i = 0; i < j; i++ ) {
				u = ( Integer ) bookmarks.elementAt( i );
				if( k < u.intValue() )
					break;
			}
			j = i;
			bookmarks.insertElementAt( v, j );
			saveOffsets( true, false );
		} else
			saveOffsetsIfOpen();
		return j;
	}

	/**
	 * After an edit at offset changes the length by amount, marks past offset move with the text:
	 * marks 100 and 600 with an edit at 400 growing by 20 become 100 and 620. selectedOffset
	 * follows its mark; highWater follows a mark only when that mark is not the selected one.
	 */
	private final void shiftBookmarks( int offset, int amount ) {
		Integer vInt;
		int v;
		for( int i = bookmarks.size() - 1; i >= 0; i-- ) {
			vInt = ( Integer ) bookmarks.elementAt( i );
			if( ( v = vInt.intValue() ) > offset ) {
				int moved = v + amount;
				bookmarks.setElementAt( new Integer( moved ), i );
				if( v == selectedOffset ) {
					selectedOffset = moved;
				} else if( v == highWater )
					highWater = moved;
			}
		}
		saveOffsets( true, false );
	}

	/**
	 * A negative offset removes every mark. Removing the mark at highWater resets highWater to the
	 * current offset. The file is written only when saveImmediately is set and a mark was actually
	 * removed.
	 */
	public final void removeBookmark( int offset, boolean saveImmediately ) {
		Integer integer = new Integer( offset );
		int i;
		if( offset == selectedOffset )
			selectedOffset = -1;
		int size = bookmarks.size();
		if( offset >= 0 ) {
			if( ( i = bookmarks.lastIndexOf( integer ) ) >= 0 )
				bookmarks.removeElementAt( i );
			if( offset == highWater )
				highWater = this.offset;
		} else {
			bookmarks.removeAllElements();
			highWater = this.offset;
			selectedOffset = -1;
		}
		if( saveImmediately && bookmarks.size() != size )
			saveOffsets( true, true );
	}

	/**
	 * Stamps lastActivity, which keyReleased uses to flush to flash after 30 seconds. The selected
	 * mark is stored with its high bit set.
	 */
	public final synchronized void saveOffsets( boolean withMarks, boolean writeImmediately ) {
		if( bookmarks != null ) {
			lastActivity = System.currentTimeMillis();
			int size = bookmarks.size();
			// This is the layout readBookmarks reads. With withMarks false only the first 8 bytes
			// are written; with 3 marks, 20 bytes.
			byte[] dst = new byte [( 2 + size ) * 4];
			textRenderer.writeInt( offset, dst, 0 );
			textRenderer.writeInt( highWater, dst, 1 );
			if( withMarks ) {
				int v;
				for( int i = 0; i < size; i++ ) {
					v = ( ( Integer ) bookmarks.elementAt( i ) ).intValue();
					if( v == selectedOffset )
						v |= 0x80000000;
					textRenderer.writeInt( v, dst, i + 2 );
				}
				size += 2;
			} else
				size = 2;
			Book.writeFile( Book.bookmarkFileName( fileName ), dst, size * 4, writeImmediately );
		}
	}

	/**
	 * A file that failed to open has no valid positions, so nothing is saved.
	 */
	public final void saveOffsetsIfOpen() {
		if( fileHandle >= 0 )
			saveOffsets( false, false );
	}

	/**
	 * Turns text back into file bytes, the reverse of decodeText. A CR is written before each
	 * newline if the file has shown CRLF pairs, or has shown no newline at all yet. The output
	 * array is sized for the worst case and trimmed to the bytes used.
	 */
	public static byte[] encodeText( String text ) {
		boolean addCR = crlfSeen || !hardBreakSeen;
		int length = text.length(), code = 0;
		byte[] out;
		if( utf16Mode ) {
			// Little-endian 16 bit characters:
			out = new byte [length * 4];
			for( int i = 0; i < length; i++ ) {
				char c = text.charAt( i );
				if( addCR && c == '\n' ) {
					out[code++] = 0x0D;
					out[code++] = 0;
				}
				out[code++] = ( byte ) ( c & 0xff );
				out[code++] = ( byte ) ( c >> 8 );
			}
		} else {
			out = new byte [length + length];
			for( int i = 0; i < length; i++ ) {
				char c = text.charAt( i );
				if( addCR && c == '\n' )
					out[code++] = 0x0D;
				byte v = ( byte ) ( c & 0xff );
				byte[] map = extraMap;
				byte v1 = ( byte ) ( c >> 8 );
				if( v1 == 0 ) {
					v = ( byte ) reverseCharMap[c];
				} else if( c >= minMappedChar && c > 0x7A ) {
					for( int j = 0; j < map.length; j += 3 )
						if( map[j + 2] == v && map[j + 1] == v1 ) {
							v = map[j];
							break;
						}
				}
				out[code++] = v;
			}
		}
		byte[] trimmed = new byte [code];
		System.arraycopy( out, 0, trimmed, 0, code );
		return trimmed;
	}

	/**
	 * Temporarily forces utf16Mode, so the text is written as little-endian 16-bit units whatever
	 * the file's encoding, then restores the mode.
	 */
	public static byte[] encodeAscii(String text) {
		boolean saved = utf16Mode;
		utf16Mode = true;
		byte[] out = encodeText(text);
		utf16Mode = saved;
		return out;
	}

	/**
	 * In 16-bit mode each little-endian pair forms one char (0x41, 0x00 gives 'A'), and an odd
	 * trailing byte is ignored. In 8-bit mode each byte goes through charMap. Both modes drop
	 * 0x0D, so the result may be shorter than the input.
	 */
	public static char[] decodeText( byte [] bytes ) {
		int length = bytes.length;
		char[] chars = new char [length];
		int j = 0;
		if( utf16Mode ) {
			for( int i = 1; i < length; i += 2 ) {
				char a = ( char ) ( bytes[i - 1] & 0xFF );
				char c = ( char ) ( ( ( char ) ( bytes[i] & 0xFF ) ) << 8 | a & 0xFF );
				if( c != 0x0D ) // Carriage returns are dropped
					chars[j++] = c;
			}
		} else {
			for( int i = 0; i < length; i++ ) {
				char c = ( char ) ( bytes[i] & 0xFF );
				if( c != 0x0D )
					chars[j++] = charMap[c];
			}
		}
		char[] trimmed = new char [j];
		System.arraycopy( chars, 0, trimmed, 0, j );
		return trimmed;
	}

	/**
	 * Decodes as 16-bit little-endian whatever the current mode, mirroring encodeAscii.
	 */
	public static String decodeAscii(byte[] bytes) {
		boolean saved = utf16Mode;
		utf16Mode = true;
		char[] chars = decodeText(bytes);
		utf16Mode = saved;
		return new String(chars);
	}

	/**
	 * Finds a place to start a page within [start, end): past the next space, past the whitespace
	 * after it, and, without mapped chars, on to the first letter or digit. If the search reaches
	 * end, start is returned so the page begins where asked.
	 */
	public final char findLineStart( byte [] buf, char start, char end ) {
		char i = textRenderer.findSpace( buf, start, end );
		if( i > start ) {
			i = textRenderer.findNonSpace( buf, i, end );
			if( !hasMappedChars ) {
				// Skip to the first letter or digit:
				for( ; i < end; i++ ) {
					char c = charMap[buf[i] & 0x000000FF];
					if( Character.isLowerCase( c ) || Character.isUpperCase( c ) ||
						Character.isDigit( c ) )
						break;
				}
			}
		}
		return i >= end ? start : i;
	}

	/**
	 * Clips the request to the bytes left in the file and returns only the bytes read; any failure
	 * gives an empty array.
	 */
	public final byte[] readBytes( int offset, int length ) {
		byte [] buffer = new byte [length];
		int bytesRead;
		try {
			seekFile( offset );
			length = Math.min( length, fileLength - offset );
			bytesRead = fileStore.read( fileHandle, buffer, 0, length );
		} catch( Exception x ) {
			return new byte [0];
		}
		byte[] ret = new byte [bytesRead];
		System.arraycopy( buffer, 0, ret, 0, bytesRead );
		return ret;
	}

	public final String readText( int offset, int length ) {
		return new String( decodeText( readBytes( offset, length ) ) );
	}

	/**
	 * Reads at most 512 bytes, fewer near the end: with fileLength 1000 and new_pos 800 it reads
	 * 200. A closed file, an empty read or an exception gives an empty page at new_pos.
	 */
	public final TextBuffer loadPage( int new_pos, char lineAdjust ) {
		if( fileHandle >= 0 ) {
			try {
				seekFile( new_pos );
				int bytesRead = 512;
				if( new_pos + bytesRead > fileLength )
					bytesRead = fileLength - new_pos;
				if( bytesRead > 0 )
					bytesRead = fileStore.read( fileHandle, readBuffer, 0, bytesRead );
				if( bytesRead > 0 )
					return layoutPage( readBuffer, new_pos, lineAdjust, ( char ) bytesRead );
			} catch( Exception x ) {}
		}
		TextBuffer page = new TextBuffer( new_pos );
		page.setText( "" );
		return page;
	}

	/**
	 * Wraps raw bytes into display lines. Inside the loop, break skipChar drops the byte; break
	 * emitChar writes it without recording a break point; falling out of the switch writes it and
	 * records a word end. page.limit is the byte after the first line, which line stepping uses;
	 * page.length is the number of bytes consumed.
	 */
	public final TextBuffer layoutPage( byte [] buf, int new_pos,
		char lineAdjust, char bytesRead ) {
		TextBuffer page = new TextBuffer( new_pos );
		int offset = 0;
		char displayLines = 0;
		int lastBreak = -1;
		// lastBreak is the break candidate's index in lineBuffer and lastBreakPos its index in
		// buf; breakWidth is the line width up to it, and curWordWidth the width since it.
		char lastBreakPos = 0xFFFF, curLineWidth = 0, curWordWidth = 0, skipped = 0;
		int quoteStart = 0;
		char quoteIndex = 0;
		int softBreakPos = 0;
		char breakWidth = 0;
		// indent carries a paragraph indent set while laying out the previous page; in book format
		// it becomes two leading spaces.
		if( bookFormat && indent > 0) {
			lineBuffer[offset++] = ' ';
			lineBuffer[offset++] = ' ';
		}
		if( bytesRead > 0 ) {
			int lastIndex = bytesRead - 1;
			char i;
			// Get start-position:
			if( lineAdjust != 0 && new_pos != 0 ) {
				i = findLineStart( buf, ( char ) 0, lineAdjust );
				page.start += i;
				page.limit = page.start + 1;
				skipped = i;
			} else
				i = 0;
			char lastChar = 0;
			// Start wordwrap process:
			while( i < bytesRead && displayLines < linesPerPage ) {
				char ch = ( char ) ( buf[i] & 0x000000FF );
				// Break characters have bit 7 set in their width, which makes the byte negative
				// and sends them to the switch below.
				byte chWidth = charWidths[ch];
				char outch = charMap[ch];
				boolean wasEOL = false;
				skipChar: {
					emitChar: {
						if( chWidth > 0 ) {
							curLineWidth += chWidth;
							curWordWidth += chWidth;
							// Possible hyphenation point inside a word:
							if( bookFormat && i > 0 && hyphenClass[ch] > 0 && i + 2 < bytesRead &&
								curLineWidth + dashWidth + indent <
									( displayLines < lastLine ? textRightEdge : rightLimit ) &&
								( hyphenClass[buf[i - 1] & 0x000000FF] > 0 ) &&
								( hyphenClass[buf[i + 2] & 0x000000FF] > 0 ) ) {
								char next = ( char ) ( buf[i + 1] & 0x000000FF );
								if( hyphenClass[next] > 0 && ( hyphenClass[ch] == 2 && hyphenClass[next] == 2 ||
									hyphenClass[ch] == 1 ) ) {
									lastBreak = offset;
									lastBreakPos = i;
									breakWidth = curLineWidth;
									curWordWidth = 0;
								}
							}
						} else {
							// Upper 2 bits are flags:
							chWidth &= 0x3F;
							switch( outch ) {
								case '\t':
									outch = ' ';
									chWidth = spaceWidth;
									// fall through
								case ' ': {
									// Drops a space at the start of a wrapped line, and in book
									// format drops a space that follows another space.
									if( wrapWords && curLineWidth == 0 ||
										bookFormat && offset > 0 && lastChar == ' ' )
										break skipChar;
									char next = 0;
									if( i < lastIndex )
										next = ( char ) buf[i + 1];
									// Drop spaces before an explicit line end:
									if( next == '\r' || next == '\n' )
										break skipChar;
									break;
								}
								// A newline in the file either joins the next line as a space or
								// ends the display line. With mapped chars it joins before a
								// lowercase or wide-range char. In book format it joins unless the
								// next byte is whitespace or a line end, and a following space or
								// tab marks an indented paragraph. Otherwise it joins before
								// lowercase.
								case '\n': {
									lastBreak = offset;
									lastBreakPos = i;
									boolean join = false;
									hardBreakSeen = true;
									// Decide whether the explicit newline joins
									// the next line:
									if( wrapWords && ( i + 1 < bytesRead ) ) {
										char next = ( char ) ( buf[i + 1] & 0x000000FF );
										if( hasMappedChars ) {
											if( hasWideMap6 ) {
												next = charMap[next];
												join = next >> 8 == 0x06;
											} else if( hasWideMap5 ) {
												next = charMap[next];
												join = next >> 8 == 0x05;
											}
											join = join || Character.isLowerCase( next );
										} else if( bookFormat ) {
											if( next != ' ' && next != '\t' ) {
												if( next != '\n' && next != '\r' )
													join = true;
											} else {
												// Indented paragraph:
												wasEOL = true;
												indent = ( byte ) ( spaceWidth + spaceWidth );
											}
										} else
											join = Character.isLowerCase( charMap[next] );
									}
									if( join ) {
										outch = ' ';
										chWidth = spaceWidth;
										curLineWidth += chWidth;
										breakWidth = curLineWidth;
									} else {
										// A kept newline ends the display line; after the first
										// line, page.limit points just past it.
										curLineWidth = 0;
										breakWidth = 0;
										lastBreak = -1;
										displayLines++;
										if( displayLines == 1 )
											page.limit = new_pos + lastBreakPos + 1;
									}
									curWordWidth = 0;
									break emitChar;
								}
								// Records CRLF files so that encodeText writes CRs back.
								case '\r':
									crlfSeen = true;
									break skipChar;
								// A dash is emitted and becomes a break point after itself, like a
								// space.
								case '-':
									break;
								// Characters with width 0 reach here too, and are written without
								// becoming a break point.
								default:
									break emitChar;
							}
							// Remember the end of this word:
							lastBreak = offset;
							lastBreakPos = i;
							curLineWidth += chWidth;
							breakWidth = curLineWidth;
							curWordWidth = 0;
						}
					}
					lineBuffer[offset++] = outch;
					if( wasEOL ) {
						lineBuffer[offset++] = ' ';
						lineBuffer[offset++] = ' ';
					}
					// Lines above the last one wrap at textRightEdge minus the indent.
					if( displayLines < lastLine ) {
						if( curLineWidth > textRightEdge - indent ) {
							char nextChar = i;
							// The line can break at lastBreak only if the current word is not the
							// whole line; nextChar is the first byte of the new line and feeds
							// page.limit.
							if( lastBreak > 0 && curWordWidth + chWidth < curLineWidth ) {
								nextChar = ( char ) ( lastBreakPos + 1 );
								char atBreak = lineBuffer[lastBreak];
								// When the break is the dash just read, a run of 3 or more dashes
								// is treated as a rule line: it is skipped together with its CR/LF
								// bytes. Otherwise a newline is inserted after the dash by
								// shifting the rest of the line.
								if( atBreak == '-' ) {
									boolean dashesSkipped = false;
									if( i == lastBreakPos ) {
										lastBreak--;
										nextChar--;
										curWordWidth = ( char ) chWidth;
										char end = skipDashes( buf, i, bytesRead );
										if( end > i ) {
											i = end;
											nextChar = ( char ) ( end + 1 );
											curWordWidth = 0;
											dashesSkipped = true;
										}
									}
									if( !dashesSkipped ) {
										System.arraycopy( lineBuffer, lastBreak + 1, lineBuffer, lastBreak + 2, offset - lastBreak );
										offset++;
									}
									lineBuffer[lastBreak + 1] = '\n';
									indent = 0;
									curLineWidth = curWordWidth;
								} else if( ( atBreak >= '\u0410' && atBreak <= '\u044f' ) || ( atBreak >= 'A' && atBreak <= 'Z' ) ||
									( atBreak >= 'a' && atBreak <= 'z' ) || atBreak == '\u00cb' || atBreak == '\u00eb' ) {
									// Break inside a word: insert a hyphen
									System.arraycopy( lineBuffer, lastBreak + 1, lineBuffer, lastBreak + 3, offset - lastBreak );
									lineBuffer[lastBreak + 1] = '-';
									lineBuffer[lastBreak + 2] = '\n';
									indent = 0;
									offset += 2;
									curLineWidth = curWordWidth;
								} else {
									lineBuffer[lastBreak] = '\n';
									indent = 0;
									curLineWidth = curWordWidth;
								}
							} else {
								// No break point: move the last character to the next line
								lineBuffer[offset] = lineBuffer[offset - 1];
								lineBuffer[offset - 1] = '\n';
								indent = 0;
								curWordWidth = ( char ) chWidth;
								curLineWidth = curWordWidth;
								offset++;
							}
							lastBreak = -1;
							displayLines++;
							if( displayLines == 1 )
								page.limit = new_pos + nextChar;
						}
					} else if( curLineWidth > rightLimit - indent ) {
						// Last line of the page:
						int maxWidth;
						// page.ready ends true only in line scroll or full screen mode and when
						// the cut is not at a fitting break; paint reads it when choosing threaded
						// drawing.
						if( !lineScroll && !fullScreen )
							maxWidth = rightLimit - indent;
						else {
							page.ready = true;
							maxWidth = ( wideLayout ? rightLimit : textRightEdge ) - indent;
						}
						if( curLineWidth > maxWidth ) {
							// Prefers the sentence-end candidate found below, if there is one past
							// the last quote position.
							if( softBreak && softBreakPos > quoteStart ) {
								lastBreak = softBreakPos + 1;
								breakWidth = 0;
							}
							int nextChar = i;
							if( lastBreak > 0 ) {
								nextChar = lastBreakPos + 1;
								offset = lastBreak + 1;
								outch = lineBuffer[lastBreak];
								if( outch == '-' && i == lastBreakPos ) {
									lastBreak--;
									nextChar--;
									char end = skipDashes( buf, i, bytesRead );
									if( end > nextChar )
										nextChar = end + 1;
								} else if( ( outch >= '\u0410' && outch <= '\u044f' ) || ( outch >= 'A' && outch <= 'Z' ) ||
									( outch >= 'a' && outch <= 'z' ) || outch == '\u00cb' || outch == '\u00eb' ) {
									lineBuffer[offset++] = '-';
								}
							} else {
								breakWidth = ( char ) ( curLineWidth - chWidth );
								offset--;
							}
							if( breakWidth > 0 && breakWidth <= rightLimit - indent )
								page.ready = false;
							i = ( char ) nextChar;
							indent = 0;
							break;
						}
					} else if( softBreak && !bookFormat ) {
						// Look for a good place to end the page early, i.e.
						// after a sentence, a comma or semicolon, or a quote.
						int quarter = ( textRightEdge - indent ) >> 2;
						if( curLineWidth > quarter ) {
							if( outch != '.' && outch != '!' && outch != '?' &&
								( curLineWidth <= textRightEdge - indent - quarter || outch != ',' && outch != ';' ) ) {
								// quoteIndex is the byte index of the mark. A quote right after
								// the mark moves the candidate past it. A space
								// or newline there ends the page at the candidate, and i resumes
								// after the mark.
								if( offset == quoteStart + 1 && ( outch == '\'' || outch == '"' ) ) {
									quoteStart = offset;
									quoteIndex = i;
								} else if( offset == quoteStart + 1 && ( outch == ' ' || outch == '\n' ) ) {
									softBreakPos = offset;
									i = quoteIndex;
									offset = softBreakPos;
									displayLines = ( char ) linesPerPage;
								}
							} else {
								quoteStart = offset;
								quoteIndex = i;
							}
						}
					}
				}
				i++;
				lastChar = outch;
			}
			if( offset > 0 ) {
				// Terminate the last line:
				lineBuffer[offset++] = '\n';
				page.setChars( lineBuffer, offset );
			} else
				page.setText( "" );
			// Return valid page bytes read
			bytesRead = ( char ) ( textRenderer.findNonSpace( buf, i, bytesRead ) - skipped );
		}
		page.length = bytesRead;
		return page;
	}

	/**
	 * Needs the dash at i plus at least two more. Example: "---\r\nX" at i 0 counts 3, then k
	 * moves from the CR at 3 to the LF at 4 and returns 4, so callers resume at 5, the 'X'. With
	 * fewer dashes, or without wrapping, it returns i.
	 */
	public final char skipDashes( byte [] buf, char i, char bytesRead ) {
		if( !wrapWords )
			return i;
		char j, l;
		for( j = i, l = 1; j + l < bytesRead && buf[j + l] == '-'; l++ )
			;
		if( l >= 3 ) {
			char k;
			for( k = ( char ) ( j + l ); k + 1 < bytesRead &&
				( buf[k + 1] == 0x0D || buf[k + 1] == 0x0A ); k++ )
				;
			return k;
		}
		return i;
	}

	/**
	 * Page numbers count 128-byte blocks, capped at the last block: offset 300 is page 3, and a
	 * 1000-byte file has at most 8.
	 */
	public final static int pageNumber( int offset ) {
		return Math.min( offset / 128 + 1, fileLength / 128 + 1 );
	}

	/**
	 * Shows the last number once the current page reaches the end of the file.
	 */
	public final String getPageInfo() {
		int n = fileLength / 128 + 1, i;
		i = pageNumber( offset );
		if( currentPage.length + offset >= fileLength )
			i = n;
		return i + "/" + n;
	}

	/**
	 * Returns false at the end of the file. If it had to wait for the loader, no new prefetch
	 * starts. History holds at most maxHistory pages, and the oldest is dropped first. Forward
	 * history is reused before new pages are loaded, and the next page is prefetched only when
	 * this one is the newest.
	 */
	public final synchronized boolean nextPage( boolean wholePage ) {
		if( currentPage.length + offset >= fileLength )
			return false;
		lastKeyTime = System.currentTimeMillis();
		boolean prefetch = true;
		while( loading ) {
			prefetch = false;
			Thread.currentThread().yield();
		}
		setHistoryMode( wholePage );
		if( historyIndex >= maxHistory - 1 ) {
			history.removeElementAt( 0 );
			historyIndex--;
		}
		historyIndex++;
		if( historyIndex < history.size() ) {
			currentPage = ( TextBuffer ) history.elementAt( historyIndex );
			offset = currentPage.start;
		} else {
			// With wholePage the next page follows the whole current page. Without it, the page
			// starts at the second line (limit).
			currentPage = loadPage( wholePage ? currentPage.start +
					currentPage.length : currentPage.limit, ( char ) 0 );
			offset = currentPage.start;
			history.addElement( currentPage );
		}
		if( prefetch )
			if( historyIndex == history.size() - 1 )
				pageLoader.start( this, wholePage ? currentPage.start + currentPage.length : currentPage.limit );
		repaint();
		return true;
	}

	/**
	 * Without earlier history, it reloads from 128 bytes back (18 in line mode) and searches those
	 * bytes for a line start. For example, offset 1000 becomes gotoOffset(872, 128), which also
	 * resets the history.
	 */
	public final synchronized boolean prevPage( boolean wholePage ) {
		if( offset <= 0 )
			return false;
		while( loading )
			Thread.currentThread().yield();
		setHistoryMode( wholePage );
		if( historyIndex > 0 ) {
			historyIndex--;
			currentPage =
				( ( TextBuffer ) history.elementAt( historyIndex ) );
			offset = currentPage.start;
		} else {
			int i = wholePage ? 128 : 18;
			gotoOffset( offset - i, ( char ) i );
		}
		repaint();
		return true;
	}

	/**
	 * While auto-repeat runs, a back key steps back and slows the rate, and a forward key adjusts
	 * the rate from the time taken and advances; both then restart the timer. Otherwise keys map
	 * straight to commands.
	 */
	public final synchronized void keyPressed( int keyCode ) {
		if( lock ) {
			if( keyCode != '#' ) {
				messagePage = new TextBuffer( 0 );
				messagePage.setText( "Keyboard locked\n" );
				repaint();
			}
			return;
		}
		Book book = Book.instance;
		long lastTime = System.currentTimeMillis(), d;
		boolean repeatable =
			( keyCode == nextPageKey || keyCode == -62 ||
				keyCode == -14 || keyCode == '6' );
		boolean upRepeatable =
			( keyCode == prevPageKey || keyCode == -61 ||
				keyCode == -13 || keyCode == '4' );
		if( cancelRepeat() ) {
			if( keyCode == -63 || keyCode == -5 )
				repeatable = true;
			d = lastTime - lastKeyTime;
			if( upRepeatable ) {
				prevPage( true );
				longPress = true;
				// Each step back during auto-repeat makes readingRate 13% smaller, down to 300.
				readingRate = Math.max( readingRate * 87 / 100, 300 );
				lastKeyTime = lastTime;
			}
			if( repeatable ) {
				// rate is the reading rate implied by the time since the last turn, in chars
				// per minute. Below 3000 it is blended 3:1 into readingRate. Example: 300 chars in
				// 20000 ms is 900, so a rate of 600 becomes 825.
				int rate = currentPage.length() * (60 * 1000) / (int)d;
				if( !longPress && rate < 3000 )
					readingRate = ( rate * 3 + readingRate ) / 4;
				// After a back step, longPress forces the next advance even when the measured rate
				// is 3000 or more.
				if( longPress || rate < 3000 ) {
					lastKeyTime = lastTime;
					nextPage( true );
				}
				longPress = false;
			}
			if( upRepeatable || repeatable )
				startRepeat();
		} else if( repeatable ) {
			// Key -14 is ignored within 500 ms of the last page turn.
			if( keyCode == -14 && System.currentTimeMillis() - lastKeyTime < 500L )
				return;
			nextPage( true );
		} else if( upRepeatable )
			prevPage( true );
		else if( keyCode == nextLineKey || keyCode == '8' )
			nextPage( false );
		else if( keyCode == prevLineKey || keyCode == '2' )
			prevPage( false );
		else if( keyCode == -1 ) {
			book.showGotoScreen();
		} else if( keyCode == '5' ) {
			// Show file name, page and time:
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get( Calendar.HOUR_OF_DAY ), minute =
				calendar.get( Calendar.MINUTE );
			String time = "" +
				( ( hour >= 10 ) ? ( "" + hour ) : ( "0" + hour ) ) + ":" +
				( ( minute >= 10 ) ? ( "" + minute ) : ( "0" + minute ) );
			// The info text is encoded like file bytes so that layoutPage can lay it out; book
			// format is switched off meanwhile, so it gets no indent or hyphenation.
			byte[] infoBytes = encodeText( "File: " + fileName +
				"\nPage " + getPageInfo() + "\n--- Time: " + time + " ---" );
			boolean formatEnabled = bookFormat;
			bookFormat = false;
			TextBuffer infoPage = layoutPage( infoBytes, 0, ( char ) 0, ( char ) infoBytes.length );
			bookFormat = formatEnabled;
			// Reloads the current page and puts the info lines before it in a one-shot message.
			messagePage = loadPage( offset, ( char ) 0 );
			String text = infoPage.getText() + messagePage.getText();
			messagePage.setText( text );
			repaint();
		} else if( keyCode == -12 ) {
			saveOffsetsIfOpen();
			book.showEditor( false );
		} else if( keyCode == '0' ) {
			boolean useBacklight = book.toggleBacklight();
			messagePage = new TextBuffer( 0 );
			messagePage.setText( useBacklight ? "Backlight on\n" : "Backlight off\n" );
			repaint();
			book.savePrefs(false);
		}
		// Start repeat-mode:
		else if( keyCode == -63 || keyCode == -5 ) {
			longPress = false;
			nextPage( true );
			startRepeat();
		} else if( keyCode == '7' ) {
			// Insert/remove position-marker:
			if( selectedOffset >= 0 )
				removeBookmark( selectedOffset, false );
			addBookmark( true );
			// The jump goes to the new selected mark, which addBookmark placed at the first
			// non-space.
			gotoOffset( selectedOffset );
			repaint();
		} else if( keyCode == -6 ) {
			// Toggle display of scrollbar:
			fullScreen = !( fullScreen );
			book.options[4] = fullScreen;
			applySettings( book.options );
			gotoOffset( offset );
			repaint();
			book.savePrefs(false);
		} else if(keyCode == -11) {
			// Display wait-icon:
			showWaitIcon();
			expanded = false;
		} else if(keyCode == '9') {
			// Advance to the next line:
			gotoOffset(offset + 1, (char)20);
			repaint();
		}
		book.applyBacklight();
	}

	/**
	 * Holding '#' only shows the lock message and sets repeat; keyReleased does the toggle.
	 * Holding '*' sets repeat so that the release toggles book format. Holding '3' sets
	 * menuPending so that the release opens the search form. The listed keys are ignored on
	 * repeat, and other keys repeat their press action.
	 */
	public final void keyRepeated( int keyCode ) {
		if( keyCode == '#' ) {
			repeat = true;
			messagePage = new TextBuffer( 0 );
			messagePage.setText( lock ? "Lock off\n" : "Lock on\n" );
			repaint();
			return;
		}
		if( lock ) {
			keyPressed( keyCode );
			return;
		}
		switch( keyCode ) {
			case -63:
			case -14:
			case -13:
			case -5:
			case '0':
			case '5':
				break;
			case -11: // MENU key long press started
				if( !expanded ) {
					expanded = true;
					keyReleased( keyCode );
				}
				break;
			case '*':
				messagePage = new TextBuffer( 0 );
				messagePage.setText( bookFormat ?
					"Book format off\n" :
					"Book format on\n" );
				repeat = true;
				repaint();
				break;
			case '1':
				if( offset != 0 ) {
					gotoOffset( 0 );
					repaint();
				}
				break;
			case '3':
				menuPending = true;
				break;
			default:
				keyPressed( keyCode );
				break;
		}
	}

	/**
	 * The lock toggles only on a '#' release after a hold. While locked, the light timer stops and
	 * no other key acts.
	 */
	public final void keyReleased( int keyCode ) {
		boolean wasRepeat = repeat;
		// Flush bookmarks to flash after 30 seconds:
		if( System.currentTimeMillis() - lastActivity > 30 * 1000 ) {
			saveOffsetsIfOpen();
		}
		if( keyCode == '#' && repeat ) {
			if( lock ) {
				Book.instance.applyBacklight();
			}
			lock = !lock;
			repeat = false;
		}
		if( lock ) {
			LightTimer.stop();
			repaint();
			return;
		}
		Book book = Book.instance;
		switch( keyCode ) {
			case -11: {
				saveOffsetsIfOpen();
				book.showSendSms();
				break;
			}
			case '#':
				// A short '#' press reloads from one byte further on; after a hold it only
				// repaints.
				if( !wasRepeat )
					gotoOffset( offset + 1, ( char ) 0 );
				repaint();
				break;
			case Canvas.KEY_STAR:
				if( repeat ) {
					bookFormat = !bookFormat;
					book.options[8] = bookFormat;
					updateWrapFlags();
					textRenderer.setHyp( charMap, hyphenClass );
					repeat = false;
				} else {
					// Bit 2 is the large font, bit 1 the extra line gap, bit 0 bold. The cycle is
					// 0..7 plain, then 0..3 with options[10], then 0..3 with options[9], then back
					// to plain 0.
					int i =
						( ( largeFont ? 4 : 0 ) + ( lineGap == 0 ? 0 : 2 ) + ( bold ? 1 : 0 ) );
					if( i >= 3 ) {
						if( book.options[10] ) {
							book.options[10] = false;
							book.options[9] = true;
							i = 7;
						} else if( book.options[9] ) {
							book.options[9] = false;
							i = 7;
						} else if( i == 7 ) {
							book.options[10] = true;
						}
					}
					i++;
					i &= 7;
					book.options[1] = ( i & 4 ) != 0; // Bit 2: large font
					book.options[0] = ( i & 1 ) != 0; // Bit 0: bold
					book.options[7] = ( i & 2 ) != 0; // Bit 1: line space
					applySettings( book.options );
				}
				gotoOffset( offset );
				repaint();
				book.savePrefs(false);
				break;
			case '0':
			case Canvas.KEY_NUM5:
				repaint();
				break;
			// A '1' release at offset 0 does nothing; otherwise it shares '3''s handling, and the
			// mark menu gets true only for '3'.
			case '1':
				if( offset == 0 ) {
					break;
				}
				// fall through
			case '3':
				if( menuPending ) {
					menuPending = false;
					book.showSearchForm();
				} else
					book.showMarkMenu( keyCode == '3' );
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the editable copy of the current page. Truncated mode caps it at 160 chars, and reads
	 * 200 bytes when expanded. Unless the page reaches the end of the file, trailing whitespace is
	 * trimmed from both counts. Example in 8-bit CRLF mode: a 300-byte page ending "x\r\n  " drops
	 * 1 + 1 + 2 bytes to 296, and len ends just after 'x'.
	 */
	public final TextBuffer readPageText( boolean truncated ) {
		int byteLength = currentPage.length;
		if( truncated && expanded )
			byteLength = 200;
		char[] chars = decodeText( readBytes( offset, byteLength ) );
		int len = chars.length;
		if( truncated && len > 160 )
			len = 160;
		// Each decoded char stands for 2 bytes in 16-bit mode and 1 otherwise; the CRs removed by
		// decodeText are added back when crlfSeen is set.
		byte add = ( byte ) ( utf16Mode ? 2 : 1 );
		if( offset + byteLength < fileLength ) {
			// Adjust page length for trailing whitespace:
			for( ; --len > 0; ) {
				char c = chars[len];
				if( c != ' ' && c != '\n' && c != '\r' && c != '\t' )
					break;
				if( crlfSeen && c == '\n' )
					byteLength -= add;
				byteLength -= add;
			}
			len++;
		}
		TextBuffer page = new TextBuffer( offset );
		page.setChars( chars, len );
		page.length = byteLength;
		return page;
	}

	/**
	 * Replaces page.length bytes at offset with buf. Same size, or growth at the end of the file,
	 * is written in place. With less free space than fileLength + 2048 (but at least 2048) the
	 * tail is shifted in place; otherwise the file is rebuilt through a temp file. Returns null on
	 * success, or an error text.
	 */
	public final synchronized String saveText( TextBuffer page, byte[] buf ) {
		String tempName = "~" + fileName + ".tmp";
		String backupName = fileName + ".bak";
		int curpos = offset;
		boolean ok;
		try {
			if( Book.fileExists( tempName ) )
				File.delete( tempName );
			// Delete already existing backup file:
			if( Book.fileExists( backupName ) )
				File.delete( backupName );
			int offsetDiff = buf.length - page.length;
			if( offsetDiff == 0 || ( offsetDiff > 0 &&
					curpos + page.length >= fileLength ) ) {
				// Update file directly.
				seekFile( curpos );
				ok = fileStore.write( fileHandle, buf, 0, buf.length ) == buf.length;
			} else {
				int d = File.spaceAvailable(), h;
				File tmpStore;
				if( d < ( fileLength + 2048 ) ) {
					if( d < ( 2048 ) )
						return "Not enough space!";
					// Not enough space for a copy: move the rest of
					// the file in place, then write the page.
					boolean moved = copyTail( fileStore, fileHandle, curpos +
							page.length, offsetDiff );
					seekFile( curpos );
					ok = moved && fileStore.write( fileHandle, buf, 0, buf.length ) == buf.length;
				} else {
					// Copy everything into a temporary file, then
					// replace the original with it.
					tmpStore = new File();
					h = tmpStore.open( tempName );
					seekFile( 0 );
					lastProgress = System.currentTimeMillis();
					ok = copyRange( fileStore, fileHandle, 0, curpos, tmpStore, h ) &&
						tmpStore.write( h, buf, 0, buf.length ) == buf.length;
					if( ok ) {
						curpos += page.length;
						seekFile( curpos );
						ok = copyRange( fileStore, fileHandle, curpos, fileLength - curpos,
								tmpStore, h );
					}
					tmpStore.close( h );
					fileStore.close( fileHandle );
					fileHandle = -1;
					// The original is renamed to the backup first so its name is free for the temp
					// file; the backup is deleted only when both renames succeed.
					ok = ok && File.rename( fileName, backupName ) > 0 &&
						File.rename( tempName, fileName ) > 0;
					if( ok )
						File.delete( backupName );
					else
						File.delete( tempName );
					// Assume we can open the file again, inspite of errors
					fileHandle = fileStore.open( fileName );
				}
				// Bookmarks move only after a successful length change; curpos lies past the
				// edited range here on the temp-file path.
				if( ok )
					shiftBookmarks( curpos, offsetDiff );
			}
			fileLength = fileStore.length( fileHandle );
		} catch( Exception x ) {
			ok = false;
		}
		return ok ? null : "Could not save!";
	}

	/**
	 * Shifts the bytes from offset to the end by diff. When growing, it copies chunks from the end
	 * backwards so that no unread bytes are overwritten. Example: fileLength 10000, offset 4000, a
	 * 512-byte buffer: the reads start at 9488, and after 11 chunks writepos is clamped to 4000
	 * for the last 368 bytes. Shares Book.buff with layoutFont's scrollbar pattern.
	 */
	public final boolean copyTail( File source, int srcId, int offset,
		int diff ) {
		byte[] dat = Book.buff;
		boolean isFirst;
		int bytesRead, remaining, writepos, flen;
		remaining = fileLength - offset;
		writepos = offset;
		flen = Math.min( dat.length, remaining );
		isFirst = true;
		if( diff > 0 )
			writepos = fileLength - flen;
		int count;
		try {
			while( remaining > 0 ) {
				count = Math.min( flen, remaining );
				source.seek( srcId, writepos );
				bytesRead = source.read( srcId, dat, 0, count );
				if( bytesRead > 0 ) {
					source.seek( srcId, writepos + diff );
					int writeCount = bytesRead;
					// Strip trailing EOF padding of the last chunk:
					if( isFirst && diff > 0 ) {
						isFirst = false;
						while( writeCount > 0 && dat[writeCount - 1] == ( byte ) 26 )
							writeCount--;
					}
					if( source.write( srcId, dat, 0, writeCount ) != writeCount )
						return false;
					long now = System.currentTimeMillis();
					if( ( now - lastProgress ) > 1000 ) {
						lastProgress = now;
						Book.showSaveProgress( fileLength - offset - remaining, fileLength - offset );
					}
				}
				if( bytesRead != count )
					break;
				remaining -= count;
				writepos = ( diff > 0 ) ? writepos - count : writepos + count;
				writepos = Math.max( writepos, offset );
			}
			// Pad file
			if( diff < 0 ) {
				diff = -diff;
				source.seek( srcId, fileLength - diff );
				for( writepos = 0; writepos < diff; writepos++ )
					dat[writepos] = 26;
				fileStore.write( fileHandle, dat, 0, diff );
				return true;
			}
			return true;
		} catch( Exception x ) {
			return false;
		}
	}

	/**
	 * A short read ends the copy and still returns true; only a short write or an exception
	 * returns false.
	 */
	public final boolean copyRange( File source, int srcId, int position, int remaining,
		File target, int targetId ) {
		byte[] dat = Book.buff;
		int bytesRead;
		int flen = dat.length;
		try {
			while( remaining > 0 ) {
				int count = Math.min( flen, remaining );
				// Reads continue from the source's current position, so callers seek first. position
				// only feeds the progress display.
				bytesRead = source.read( srcId, dat, 0, count );
				if( bytesRead > 0 ) {
					if( target.write( targetId, dat, 0, bytesRead ) != bytesRead )
						return false;
					long now = System.currentTimeMillis();
					if( ( now - lastProgress ) > 1000 ) {
						lastProgress = now;
						Book.showSaveProgress( position, fileLength );
					}
				}
				if( bytesRead != count )
					break;
				remaining -= count;
				position += count;
			}
			return true;
		} catch( Exception x ) {
			return false;
		}
	}

	/**
	 * Loads the gsm0338 map for encoding, and switches to 16-bit parts of 70 chars if any char is
	 * above 255 or reverse-maps above 0x80; otherwise parts are 160 chars. Example: 350 plain
	 * chars give (349 / 160) + 1 = 3 parts of 160, 160 and 30. out needs a slot per part. A failed
	 * write returns -1. layoutFont restores the reading font map.
	 */
	public final synchronized int splitSms( String smsText, String[] out, boolean writeToDisk ) {
		boolean unicode = false, savedBreak = crlfSeen, savedHardBreak = hardBreakSeen;
		int charlim = 160, i, n, l, smsPartNo;
		char ch;
		// Clears crlfSeen and sets hardBreakSeen so encodeText adds no CR bytes, keeping one byte
		// per char as sendSmsPart's packing loop expects.
		hardBreakSeen = true;
		crlfSeen = false;
		loadFontMap( "gsm0338" );
		l = smsText.length();
		for( i = 0; i < l; i++ ) {
			ch = smsText.charAt( i );
			if( ch > 255 || reverseCharMap[ch] > 0x80 ) {
				unicode = true;
				charlim = 70;
				break;
			}
		}
		n = ( ( l - 1 ) / charlim ) + 1;
		for( smsPartNo = 0; smsPartNo < n; smsPartNo++ ) {
			l = Math.min( smsText.length(), charlim );
			String part = smsText.substring( 0, l );
			smsText = smsText.substring( l );
			out[smsPartNo] = part;
			if( writeToDisk ) {
				if( ! sendSmsPart( "0" + smsPartNo + "SMS.smo", part, unicode ) ) {
					n = -1;
					break;
				}
			}
		}
		hardBreakSeen = savedHardBreak;
		crlfSeen = savedBreak;
		layoutFont( bold, largeFont );
		return n;
	}

	/**
	 * Builds a 181-byte record: the header, a coding byte (8 for 16-bit, 0 otherwise) at header
	 * length minus 2, a length byte right after the header, then the payload, with 0xFF in every
	 * byte not written.
	 */
	public final boolean sendSmsPart( String outputFileName, String smsText, boolean unicode ) {
		int smsByteLen, n, l;
		byte[] data = new byte [181];
		smsByteLen = smsText.length();
		System.arraycopy( smsHeader, 0, data, 0, smsHeader.length );
		data[smsHeader.length - 2] = ( byte ) ( unicode ? 8 : 0 );
		for( n = smsHeader.length; n < 181; n++ )
			data[n] = ( byte ) 0xff;
		n = smsHeader.length + 1;
		// 16-bit text is written big-endian, and the length byte counts bytes.
		if( unicode ) {
			for( l = 0; l < smsByteLen; l++ ) {
				char c = smsText.charAt( l );
				data[n++] = ( byte ) ( c >> 8 );
				data[n++] = ( byte ) ( c & 0xff );
			}
			smsByteLen *= 2;
		} else {
			byte[] charBuf = encodeText( smsText );
			// Pack 7-bit characters:
			int packBuf = 0, bp = 0;
			// Packs 7-bit septets into bytes: "hi" (0x68, 0x69) gives 0x68 | 0x69 << 7 = 0x34E8,
			// so 0xE8 is written, and the leftover 0x34 is flushed after the loop. After 8 chars
			// the carry is empty, and bp restarts at 7.
			for( l = 0; l < smsByteLen; ) {
				int v = charBuf[l++];
				if( v < 0 ) v = 256 + v;
				if( bp == 0 ) {
					packBuf = v;
					bp = 7;
				} else {
					v = packBuf | ( v << bp );
					data[n++] = ( byte ) ( v & 0xff );
					packBuf = ( v >> 8 );
					bp--;
				}
			}
			if( bp != 0 ) {
				data[n++] = ( byte ) ( packBuf & 0xff );
			}
		}
		data[smsHeader.length] = ( byte ) smsByteLen;
		return Book.writeFile( outputFileName, data, 181, true );
	}

	/**
	 * Blits the image straight to the screen, roughly centred; any failure to load it is ignored.
	 */
	public final void showWaitIcon() {
		Image image;
		try {
			image = Image.createImage( "res/wait.png" );
			new ExtendedImage( image ).blitToScreen( getWidth() / 2 - 6, getHeight() / 2 - 9 );
		} catch( Exception x ) {
		}
	}

	/**
	 * One static File store and fileHandle serve every read and write; a fileHandle of -1 means no
	 * file is open.
	 */
	public static File fileStore = new File();
	public TextBuffer currentPage, pageLoader, messagePage;
	/**
	 * Set while the prefetch loader is running; nextPage and prevPage wait on it.
	 */
	public volatile boolean loading;
	private BookFont textRenderer = new BookFont();
	public int historyIndex, linesPerPage, lastLine, textRightEdge;
	/**
	 * The most pages kept in history.
	 */
	public static byte maxHistory = 15;
	public int highWater;
	public boolean timerActive;
	public long lastKeyTime;
	public Timer repeatTimer;
	/**
	 * Reading speed in chars per minute; it sets the auto-repeat delay and is tuned by keyPressed.
	 */
	public int readingRate;
	public boolean longPress, wideLayout, threadedPaint,
		historyEnabled, fullScreen, smartFormat, wrapWords, softBreak,
		extraLineGap, bookFormat, customWidths;
	public byte lineGap;
	public boolean lineScroll;
	/**
	 * These get bit 7 set in charWidths so that layoutPage treats them as break characters.
	 */
	public final static char[] breakChars = {
		' ', '\n', '\r', '-', '\t' };
	public static boolean bold, largeFont;
	public int prevPageKey, nextPageKey, prevLineKey, nextLineKey, rightLimit;
	public ExtendedImage scrollbarImage;
	public int scrollLength, topMargin;
	/**
	 * Raw bytes of the page being laid out; 512 matches loadPage.
	 */
	public byte[] readBuffer;
	public char[] lineBuffer;
	public int offset;
	/**
	 * Static file length, 1 when no file is open; pageNumber and encodeText-side callers read it
	 * without an instance.
	 */
	public static int fileLength = 1;
	public static int fileHandle = -1;
	public long lastActivity;
	/**
	 * Position of the selected mark, or -1 when none is selected.
	 */
	public int selectedOffset;
	public boolean menuPending;
	public boolean hasWideMap5, hasWideMap6, hasMappedChars;
	public static boolean utf16Mode = false;
	/**
	 * Describe how the file ends lines; layoutPage sets them and encodeText reads them.
	 */
	public static boolean hardBreakSeen, crlfSeen;
	public static boolean lock = false;
	public static boolean repeat = false;
	public Stack history;
	/**
	 * 256 pixel widths plus the minimum nonzero width at index 256; break characters carry bit 7.
	 */
	public static byte[] charWidths = new byte [257];
	public static char[] charMap = new char [256],
		reverseCharMap = new char [256];
	/**
	 * Per-byte class read by layoutPage: 0 means no hyphenation, and 1 or 2 select the break rule.
	 */
	public static byte[] hyphenClass = new byte [256];
	/**
	 * Raw map triples (file byte, high, low) from the last loaded map, or null.
	 */
	public static byte[] extraMap;
	public static int minMappedChar;
	public Vector bookmarks;
	public byte spaceWidth, dashWidth;
	public String fileName;
	public static PageReader instance;
	public boolean expanded;
	public final static int[] fontSizes = {
		Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
	/**
	 * Graphics handed from paint() to run() for threaded drawing.
	 */
	public static Graphics paintGraphics;
	/**
	 * Time of the last progress report, which limits save-progress updates to about once a second.
	 */
	public long lastProgress;
	/**
	 * Copied to the start of every SMS record; sendSmsPart overwrites the coding byte and appends
	 * the length byte.
	 */
	public final static byte smsHeader[] =
		{
		0x0B, 0x0B, 0, 0, 0, 7, 6, (byte)0x91, 0x66, 0x31, 1, (byte)0x81, 0, 0x11, 0, 0, (byte)0x81,
		0, 0, (byte)0xff
	};
	/**
	 * Paragraph indent in pixels, carried from one layoutPage call to the next and cleared after
	 * each wrapped line.
	 */
	private byte indent = 0;
}
