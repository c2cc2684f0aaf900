/*
 * A background worker turns a byte buffer of entries into wrapped TextLine rows and
 * double-buffered frames for the view. startRender only flags a request; the worker's run loop
 * then calls renderAll, which clears the ring, lays out entries from the source position until the
 * window is filled, draws the back image and swaps it to the front for paint. Entries are split on
 * byte -128 and end at -1, and layoutBytes splits each one further on marker bytes into a heading,
 * bracketed spans, comma lists and blocks whose three-byte keys fetch text from the other source.
 * Scrolling adds or drops whole entries at either end of the ring, with topIndex marking the first
 * visible row. The rendering, locked and cancelled flags stop caret moves and taps from changing
 * the ring during a render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable paged text view with async line rendering and caret navigation.
 * Lines are stored in a fixed ring buffer.
 */
public final class PagedTextView extends BaseView implements Runnable {

    /**
     * Ring index of the line being written; it is -1 in renderAll until the first line is started,
     * and appendSegment and layoutBytes check for that before appending.
     */
    private int currentLine;
    /**
     * Buffer position just past the last entry laid out below the window; layoutNextEntry reads
     * from here, and scrollUp rewinds it when it drops entries below the window.
     */
    private int resumePos;
    /**
     * Two sources are read: sources[sourceIndex] holds the entries, and the other one supplies the
     * chunks that appendBlock looks up by key.
     */
    public PagedFile[] sources;
    public byte sourceIndex;
    /**
     * A fresh array of scratchSize bytes is allocated before each chunk read in appendBlock.
     */
    private byte[] scratch;
    private int scratchSize;

    /**
     * True from the start of a render until the caret is placed after it; cancelRender acts only
     * while it is set, and paint shows the wait image during it when hints are on.
     */
    public boolean rendering;
    /**
     * Set only while renderAll runs; caret moves and handlePointer return at once while it is
     * true.
     */
    private boolean locked;
    /**
     * Set after a render that was not cancelled; takeReadyFlag consumes it.
     */
    private boolean ready;
    /**
     * Polled by the layout loops and appendBlock to stop early; while set it also makes caret
     * moves and taps return.
     */
    private boolean cancelled;
    /**
     * Set by startRender and cleared by the worker when it begins the render, so several requests
     * before the next poll lead to one render.
     */
    private boolean refreshPending;
    /**
     * Set by paint when it drew the wait image over the frame.
     */
    public boolean hasOverlay;
    private int scrolledLines;
    public TextLine[] lines;
    /**
     * paint shows frontImage; renderFrame draws into backImage and then swaps, so the newly drawn
     * frame becomes the front one.
     */
    private Image frontImage;
    private Image backImage;
    private Thread worker;

    public long lastDrawTime;
    /**
     * Character position inside the caret row, passed to the line's word lookups.
     */
    public int caretChar;
    /**
     * Row offset from topIndex, not a ring index.
     */
    public int caretLine;
    public boolean caretVisible;

    public PagedTextView(int x, int y, int width, int height, PagedFile[] sources) {
        super(null, x, y, width, height);
        currentLine = 0;
        resumePos = 0;
        sourceIndex = 0;
        rendering = false;
        locked = false;
        ready = false;
        cancelled = false;
        refreshPending = false;
        hasOverlay = false;
        scrolledLines = 0;
        frontImage = null;
        backImage = null;
        worker = null;
        lastDrawTime = 0;
        caretChar = 0;
        caretLine = 0;
        caretVisible = true;

        extraRender = 150;
        // The ring holds visibleLines plus 100 more lines, room for rows kept above the window and
        // rows laid out below it while scrolling.
        ringSize = (byte) (50 + visibleLines + 50);
        lines = new TextLine[ringSize];
        topIndex = 0;
        this.sources = sources;
        // scratch must hold a chunk from either source, so it takes the larger chunkSize;
        // sources[0] and sources[1] are both read here, so the array needs at least two entries.
        scratchSize = Math.max(this.sources[0].chunkSize, this.sources[1].chunkSize);
        scratch = new byte[scratchSize];
        // Starts the worker thread; nothing is laid out until startRender sets refreshPending.
        createBuffers();
    }

    /**
     * Recomputes ringSize from the new visibleLines; a new, empty line array is made only when the
     * ring grows, and a smaller ring keeps using the first ringSize slots of the old array.
     */
    public final void relayout() {
        super.relayout();
        byte oldRingSize = ringSize;
        ringSize = (byte) (50 + visibleLines + 50);
        if (oldRingSize < ringSize) {
            lines = new TextLine[ringSize];
        }
    }

    /**
     * Appends label, the raw bytes and suffix as one unit in a pronunciation font, normal or bold
     * by useNormal; if the unit would overflow the text width it first starts a line indented 15,
     * even when the current line is empty, and none of its bytes are caret stops.
     */
    private void appendSpan(String label, byte[] raw, int start, int len,
                            String suffix, int direction, boolean useNormal) {
        BitmapFont font = useNormal ? AppState.getPronunciationFont() : AppState.getBoldPronunciationFont();
        int labelWidth = font.stringWidth(label);
        int spanWidth = font.bytesWidthRange(raw, start, len);
        int suffixWidth = font.stringWidth(suffix);

        if (lines[currentLine].width + (labelWidth + spanWidth + suffixWidth) > getTextWidth()) {
            startLine(direction);
            lines[currentLine].setIndent(15);
        }

        lines[currentLine].appendString(font, label, labelWidth, false);
        lines[currentLine].appendBytes(font, raw, start, len, spanWidth, false);
        lines[currentLine].appendString(font, suffix, suffixWidth, false);
    }

    /**
     * Works like appendSpan, but the caller chooses the font, the indent of an overflow line and
     * whether the bytes are caret stops.
     */
    private void appendSegment(String label, byte[] raw, int start, int len,
                               String suffix, int direction, BitmapFont font,
                               int overflowIndent, boolean caretStop) {
        int labelWidth = font.stringWidth(label);
        int spanWidth = font.bytesWidthRange(raw, start, len);
        int suffixWidth = font.stringWidth(suffix);
        int totalWidth = labelWidth + spanWidth + suffixWidth;

        // No line exists yet when renderAll has not started one; the widths above are computed but
        // nothing is appended.
        if (currentLine == -1) {
            return;
        }

        // Wraps only a non-empty line, so a unit wider than the whole text width still goes onto
        // the current empty line instead of starting another.
        if (lines[currentLine].width + totalWidth > getTextWidth() && lines[currentLine].width > 0) {
            startLine(direction);
            lines[currentLine].setIndent(overflowIndent);
        }

        lines[currentLine].appendString(font, label, labelWidth, false);
        lines[currentLine].appendBytes(font, raw, start, len, spanWidth, caretStop);
        lines[currentLine].appendString(font, suffix, suffixWidth, false);
    }

    /**
     * Splits the len bytes at each byte of value 62, which is not copied, and appends each piece
     * through appendSegment followed by a space, so a wrap can only fall between pieces. Indexes
     * wrap at doubleBufferSize, so a run may cross the end of the source buffer. Example: bytes a
     * b 62 c with len 4 give the pieces a b and c.
     */
    private void appendWords(String label, byte[] raw, int start, int len,
                             String suffix, int direction, BitmapFont font,
                             int overflowIndent, boolean caretStop) {
        int segmentStart = 0;

        for (int i = 0; i < len; i++) {
            if (raw[(i + start) % AppState.doubleBufferSize] != 62) {
                continue;
            }
            appendSegment(segmentStart == start ? label : "",
                    raw, (segmentStart + start) % AppState.doubleBufferSize,
                    i - segmentStart, "", direction, font, overflowIndent, caretStop);
            // The space is appended to whatever line the piece ended on, without a width check.
            int wordWidth = font.stringWidth(" ");
            lines[currentLine].appendString(font, " ", wordWidth, false);
            segmentStart = i + 1;
        }

        appendSegment("", raw, (segmentStart + start) % AppState.doubleBufferSize,
                len - segmentStart, suffix, direction, font, overflowIndent, caretStop);
    }

    /**
     * Moves currentLine one slot forward for direction 0 or back for 1, wrapping around the ring,
     * and puts a fresh TextLine there; any other direction replaces the current line in place.
     */
    private void startLine(int direction) {
        if (direction == 0) {
            currentLine = (currentLine + 1) % ringSize;
        } else if (direction == 1) {
            currentLine = ((currentLine - 1) + ringSize) % ringSize;
        }
        lines[currentLine] = new TextLine(20);
    }

    // combines three consecutive bytes into a lookup key, seven bits apart
    private static int decodeKey(byte[] raw, int offset) {
        // Each byte is first mapped to 0..255 by (b + 256) % 256; for example bytes 1, 2, 3 give
        // ((1 << 7) + 2) << 7 + 3 = 16643. Only the next two indexes are wrapped here, so offset
        // must already be below doubleBufferSize.
        return ((((raw[offset] + 256) % 256) << 7)
                + (((raw[(offset + 1) % AppState.doubleBufferSize] + 256) % 256)) << 7)
                + (((raw[(offset + 2) % AppState.doubleBufferSize] + 256) % 256));
    }

    /**
     * Treats the bytes as consecutive three-byte keys; each key fetches a chunk from the other
     * source into scratch, which is laid out as caret-stop words in the normal font on a line
     * indented 10, with ", " between chunks. Example: len 9 gives keys at 0, 3 and 6; the first
     * gets a comma appended after it, the second gets ", " as suffix because 3 < 6, and the last
     * gets none.
     */
    private void appendBlock(byte[] raw, int start, int len, int direction) {
        startLine(direction);
        lines[currentLine].setIndent(10);

        scratch = new byte[scratchSize];
        int byteCount = sources[(sourceIndex + 1) % 2].readChunk(
                decodeKey(raw, start), scratch);
        // Yields after each read so the UI thread can run, then stops if the render was cancelled
        // meanwhile.
        Thread.yield();
        if (cancelled) {
            return;
        }

        appendWords("", scratch, 0, byteCount, "", direction, AppState.getNormalFont(), 10, true);

        if (len > 3) {
            int commaWidth = AppState.getNormalFont().stringWidth(", ");
            lines[currentLine].appendString(AppState.getNormalFont(), ", ", commaWidth, false);
        }

        for (int next = 3; next < len; next += 3) {
            int pos = (next + start) % AppState.doubleBufferSize;
            scratch = new byte[scratchSize];
            byteCount = sources[(sourceIndex + 1) % 2].readChunk(
                    decodeKey(raw, pos), scratch);
            Thread.yield();
            if (cancelled) {
                return;
            }

            appendWords("", scratch, 0, byteCount,
                    next < len - 3 ? ", " : "", direction,
                    AppState.getNormalFont(), 10, true);
        }
    }

    /**
     * Walks one entry and, at each marker byte from -127 to -123, lays out the bytes since the
     * previous marker in the style that marker selects; the segment left after the loop goes out
     * in the normal font. The heading line gets boundary 0 and the entry's last line boundary 2,
     * which scrollUp and scrollDown use to find where entries start and end.
     */
    private void layoutBytes(byte[] raw, int start, int len, int direction) {
        // marker holds the last marker seen; -128 means none yet, so the text before the first
        // marker is the heading.
        byte marker = -128;
        int segStart = 0;

        for (int i = 0; i < len && !cancelled; i++) {
            int pos = (start + i) % AppState.doubleBufferSize;

            if (raw[pos] == -127 || raw[pos] == -126
                    || raw[pos] == -125 || raw[pos] == -124
                    || raw[pos] == -123) {
                // A segment after -125 has no case, so its bytes are not laid out; a -124 segment
                // ends with ", " so runs of -124 segments read as a list.
                switch (marker) {
                    case -128:
                        startLine(direction);
                        lines[currentLine].boundary = 0;
                        appendWords("", raw,
                                (segStart + start) % AppState.doubleBufferSize,
                                i - segStart, "", direction,
                                AppState.getBoldFont(), 0, false);
                        break;
                    case -127:
                        appendSpan(" [", raw,
                                (segStart + start) % AppState.doubleBufferSize,
                                i - segStart, "]", direction, true);
                        break;
                    case -126:
                        appendSpan(" [", raw,
                                (segStart + start) % AppState.doubleBufferSize,
                                i - segStart, "]", direction, false);
                        break;
                    case -124:
                        appendWords("", raw,
                                (segStart + start) % AppState.doubleBufferSize,
                                i - segStart, ", ", direction,
                                AppState.getNormalFont(), 10, true);
                        break;
                }

                // Only the first -124 of a run starts a new indented line; later ones keep
                // appending to it.
                if (marker != -124 && raw[pos] == -124) {
                    startLine(direction);
                    lines[currentLine].setIndent(10);
                }

                marker = raw[pos];
                segStart = i + 1;
            }

            // -123 hands the rest of the entry to appendBlock as keys and ends the entry there,
            // skipping the final segment below.
            if (raw[pos] == -123) {
                Thread.yield();
                appendBlock(raw, (segStart + start) % AppState.doubleBufferSize,
                        len - segStart, direction);
                lines[currentLine].boundary = 2;
                return;
            }

            // Yields once per byte so a long entry doesn't hold the CPU away from the UI thread.
            Thread.yield();
        }

        // Reached in renderAll when the entry had no marker and so started no line; there is
        // nothing to append to.
        if (currentLine < 0) {
            return;
        }
        appendWords("", raw, (segStart + start) % AppState.doubleBufferSize,
                len - segStart, "", direction, AppState.getNormalFont(), 10, true);
        lines[currentLine].boundary = 2;
    }

    // lays out the entry after resumePos, starting from the last visible line
    private boolean layoutNextEntry() {
        // Starts from the last visible row, so the first startLine in layoutBytes writes the row
        // just below the window.
        currentLine = (topIndex + visibleLines - 1) % ringSize;

        byte[] buf = sources[sourceIndex].buffer;
        int pos = resumePos;
        int run = 0;

        // Scans at most one buffer length for the entry's end at -128 or -1; a -1 at the start
        // means no entries remain, and an entry with no terminator within that length is not laid
        // out.
        while (run < AppState.doubleBufferSize) {
            byte b = buf[(run + pos) % AppState.doubleBufferSize];
            if (b == -1 && run == 0) {
                return false;
            }
            if (b == -128 || b == -1) {
                layoutBytes(buf, pos % AppState.doubleBufferSize, run, 0);
                // resumePos skips the terminator byte, so the next call starts at the following
                // entry.
                resumePos = (run + 1 + pos) % AppState.doubleBufferSize;
                // Records where the next entry starts, so scrollUp can restore resumePos from
                // this line.
                lines[currentLine].sourcePos = resumePos;
                return true;
            }
            run++;
        }

        return false;
    }

    // lays out the entry at the source position above the top line, then
    // reverses the backward-built lines into reading order
    private boolean layoutPreviousEntry() {
        // layoutBytes gets direction 1 below, so each new line steps backward from topIndex.
        // The entry is written upward, then reversed.
        currentLine = topIndex;
        byte[] buf = sources[sourceIndex].buffer;
        // Reads from the source's position, which scrollUp has just moved back with seekBackward.
        int pos = sources[sourceIndex].position;
        int len = 0;

        while (len < AppState.doubleBufferSize) {
            byte b = buf[(len + pos) % AppState.doubleBufferSize];
            if (b == -1 && len == 0) {
                return false;
            }
            if (b == -128 || b == -1) {
                // Direction 1 writes the heading to topIndex - 1 and each later line one slot
                // higher up.
                layoutBytes(buf, pos, len, 1);
                // The topmost line built here is the entry's last line; it records the position
                // after the terminator.
                lines[currentLine].sourcePos = (len + pos) % AppState.doubleBufferSize + 1;
                break;
            }
            len++;
        }

        // currentLine may have wrapped past index 0 to the top of the ring; subtracting ringSize
        // makes topIndex - currentLine the line count. Example: topIndex 1, ringSize 110, three
        // lines end at 108, which becomes -2, so offset is 3.
        if (currentLine > topIndex) {
            currentLine -= ringSize;
        }
        int offset = topIndex - currentLine;

        // Swaps pairs from both ends of the range topIndex - offset to topIndex - 1, so the
        // heading moves to the top of the range and the last line sits just above topIndex; with
        // offset 3 only slots topIndex - 1 and topIndex - 3 swap.
        for (int i = 1; i <= offset / 2; i++) {
            TextLine tmp = lines[(topIndex - i + ringSize) % ringSize];
            lines[(topIndex - i + ringSize) % ringSize] = lines[(topIndex - (offset + 1) + i + ringSize) % ringSize];
            lines[(topIndex - (offset + 1) + i + ringSize) % ringSize] = tmp;
        }

        return true;
    }

    /**
     * Moves the window down one row, laying out the next entry when no row waits below the window;
     * it fails only when nothing was laid out and the last visible row is empty.
     */
    private boolean scrollDown() {
        if (lines[(topIndex + visibleLines) % ringSize] == null) {
            if (!layoutNextEntry() && lines[(topIndex + visibleLines - 1) % ringSize] == null) {
                return false;
            }
        }

        // When the top row is an entry's last line, that entry is released back to its heading
        // (boundary 0) and the source steps forward, the counterpart of seekBackward in scrollUp.
        // Example: an entry in slots 3, 4 and 5 with topIndex 5 frees 5, 4 and 3, then topIndex
        // becomes 6.
        if (lines[topIndex] != null && lines[topIndex].boundary == 2) {
            sources[sourceIndex].seekForward();
            int i = topIndex;
            while (true) {
                if (lines[i].boundary == 0) {
                    lines[i].release();
                    lines[i] = null;
                    break;
                }
                lines[i].release();
                lines[i] = null;
                i = ((i - 1) + ringSize) % ringSize;
            }
        }

        topIndex = (topIndex + 1) % ringSize;
        scrolledLines++;

        // Collects garbage when less than 1024 bytes are free, since each scroll may release and
        // create lines.
        if (Runtime.getRuntime().freeMemory() < 1024L) {
            System.gc();
        }

        return true;
    }

    /**
     * Moves the window up one row; when the slot above is empty it steps the source back and lays
     * out the previous entry there, failing if either step fails.
     */
    private boolean scrollUp() {
        if (lines[(topIndex - 1 + ringSize) % ringSize] == null) {
            if (!sources[sourceIndex].seekBackward()) {
                return false;
            }
            if (!layoutPreviousEntry()) {
                return false;
            }
        }

        // If an entry starts just below the window, it is dropped through its last line. resumePos
        // goes back to the end of the last visible line's entry, so layoutNextEntry reads it again
        // later.
        if (lines[(topIndex + visibleLines) % ringSize] != null
                && lines[(topIndex + visibleLines) % ringSize].boundary == 0) {
            int i = topIndex;
            int offset = visibleLines;
            while (true) {
                int idx = (i + offset) % ringSize;
                if (lines[idx].boundary == 2) {
                    lines[idx].release();
                    lines[idx] = null;
                    resumePos = lines[(topIndex + visibleLines - 1) % ringSize].sourcePos;
                    break;
                }
                lines[idx].release();
                lines[idx] = null;
                i = idx;
                offset = 1;
            }
        }

        topIndex = (topIndex - 1 + ringSize) % ringSize;
        scrolledLines--;

        if (Runtime.getRuntime().freeMemory() < 1024L) {
            System.gc();
        }

        return true;
    }

    /**
     * Moves the caret to the previous word, scrolling up past the top row. When
     * AppState.isCrossSearchEnabled() is false, it only scrolls up one line. Ignored while a render
     * runs or the wait image shows.
     */
    public final void moveCaretUp() {
        if (cancelled || locked || AppState.getScreen().waitImage.active) {
            return;
        }

        if (!AppState.isCrossSearchEnabled()) {
            scrollUp();
            renderFrame(backImage.getGraphics());
            return;
        }

        // Searches backward from caretChar for a word; a row with none moves the search to the row
        // above, or scrolls up on row 0 (the row number stays 0 but now shows the line above), and
        // that row is then searched from its end (charCount).
        int charPos = -1;
        int startChar = caretChar;
        int line = caretLine;

        while (charPos < 0) {
            charPos = lines[(topIndex + line + ringSize) % ringSize].previousWord(startChar);

            if (charPos < 0) {
                if (line <= 0) {
                    // At the start of the text the frame is redrawn, and if the caret is still on
                    // row 0 moveCaretDown is called to move it forward.
                    if (!scrollUp()) {
                        renderFrame(backImage.getGraphics());
                        if (caretLine == 0) {
                            moveCaretDown();
                        }
                        return;
                    }
                } else {
                    line--;
                }

                startChar = lines[(topIndex + line + ringSize) % ringSize].charCount;
            } else {
                startChar = charPos;
            }
        }

        caretLine = line;
        caretChar = startChar;
        renderFrame(backImage.getGraphics());
    }

    /**
     * Moves the caret to the next word; when AppState.isCrossSearchEnabled() is false, it only
     * scrolls down one line.
     */
    public final void moveCaretDown() {
        if (cancelled || locked || AppState.getScreen().waitImage.active) {
            return;
        }

        if (!AppState.isCrossSearchEnabled()) {
            scrollDown();
            renderFrame(backImage.getGraphics());
            return;
        }

        // Searches forward from caretChar; a row with no next word moves the search to the next
        // row starting from -1, and from row visibleLines - 2 onward it scrolls instead, so this
        // search doesn't move the caret past that row.
        int charPos = -1;
        int startChar = caretChar;
        int line = caretLine;

        while (charPos < 0) {
            // An empty row is the end of the laid-out text; the method returns without moving the
            // caret or redrawing.
            if (lines[(topIndex + line) % ringSize] == null) {
                return;
            }

            charPos = lines[(topIndex + line) % ringSize].nextWord(startChar);

            if (charPos < 0) {
                if (line >= visibleLines - 2) {
                    if (!scrollDown()) {
                        renderFrame(backImage.getGraphics());
                        return;
                    }
                } else {
                    line++;
                }
                startChar = -1;
            } else {
                startChar = charPos;
            }
        }

        caretLine = line;
        caretChar = startChar;
        renderFrame(backImage.getGraphics());
    }

    /**
     * scrolledLines is the net number of lines scrolled since the last renderAll, so this is false
     * at the rendered start position.
     */
    public final boolean hasScrolled() {
        return scrolledLines != 0;
    }

    /**
     * Shows the frame renderFrame drew last; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        g.drawImage(frontImage, offsetX + x, offsetY + getY(), 20);

        // The wait image sits 4 pixels in from the bottom-right corner while a render runs with
        // hints on or while the screen's wait image is active.
        if ((AppState.hintsVisible && rendering) || AppState.getScreen().waitImage.active) {
            g.drawImage(AppState.getWaitImage(),
                    offsetX + x + width - AppState.getWaitImage().getWidth() - 4,
                    offsetY + getY() + height - AppState.getWaitImage().getHeight() - 4,
                    20);
            hasOverlay = true;
        } else {
            hasOverlay = false;
        }
        lastDrawTime = System.currentTimeMillis();
    }

    private void swapBuffers() {
        Image temp = backImage;
        backImage = frontImage;
        frontImage = temp;
    }

    /**
     * Clears the frame, draws a two-tone border and the icon, paints the visible lines, then swaps
     * so paint shows the result; every caller passes the back image's Graphics.
     */
    private void renderFrame(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);

        g.setColor(4473924);
        g.drawLine(0, 0, width, 0);
        g.drawLine(0, 0, 0, height);

        g.setColor(10066329);
        g.drawLine(0, height - 1, width - 1, height - 1);
        g.drawLine(width - 1, 1, width - 1, height - 1);

        g.drawImage(AppState.getNormalIcon(iconIndex), width - 16, 4, 20);

        paintLines(g, 0, 0);
        swapBuffers();
    }

    public final void paintLines(Graphics g, int offsetX, int offsetY) {
        if (lines == null) {
            return;
        }

        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        // The caller's clip is saved above and restored at the end, so clipping to the text area
        // doesn't leak out.
        g.setClip(offsetX + originX(), offsetY + originY(), getTextWidth(), getTextHeight());
        // Row i is drawn at contentY + i * lineSpacing; the first empty row ends the text, so
        // painting stops there.
        for (int i = 0; i < visibleLines; i++) {
            int idx = (topIndex + i) % ringSize;

            if (lines[idx] == null) {
                break;
            }

            // The caret row is painted with caretChar first, then painted normally over it.
            if (caretVisible && AppState.isCrossSearchEnabled() && i == caretLine) {
                lines[idx].paint(g, caretChar,
                        offsetX + contentX,
                        offsetY + contentY + i * lineSpacing);
            }

            lines[idx].paint(g, offsetX + contentX,
                    offsetY + contentY + i * lineSpacing);
        }

        g.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * One-shot: true once per finished render, and only after the worker has cleared rendering.
     */
    public final boolean takeReadyFlag() {
        if (ready && !rendering) {
            ready = false;
            return true;
        }
        return false;
    }

    /**
     * Both images match the view's size; the worker runs at minimum priority so layout gives way
     * to input and painting.
     */
    private void createBuffers() {
        frontImage = Image.createImage(getWidth(), getHeight());
        backImage = Image.createImage(getWidth(), getHeight());
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Polls every 50 ms and starts a render only when one is requested, none is running and no
     * wait image shows.
     */
    public final void run() {
        while (true) {
            try {
                while (true) {
                    // Only the thread stored in worker proceeds past this check.
                    if (Thread.currentThread() != worker) {
                        continue;
                    }
                    // rendering marks a render in progress (cancelRender acts only then).
                    // locked blocks caret moves that would touch the ring during layout.
                    if (refreshPending && !rendering && !AppState.getScreen().waitImage.active) {
                        cancelled = false;
                        rendering = true;
                        locked = true;
                        refreshPending = false;

                        renderAll();

                        // locked is cleared before moveCaretDown, which would otherwise return at
                        // once; rendering stays set until the caret is placed, so takeReadyFlag
                        // cannot report the frame earlier.
                        locked = false;
                        if (AppState.isCrossSearchEnabled()) {
                            moveCaretDown();
                        }
                        rendering = false;
                        cancelled = false;

                        // Asks the screen to repaint so the swapped front image is shown.
                        AppState.getScreen().repaint();
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (Exception e) {
                // The exception is printed, the failed render's flags are cleared, and the outer
                // loop keeps the worker polling.
                e.printStackTrace();
                locked = false;
                rendering = false;
            }
        }
    }

    /**
     * Sets cancelled only while a render runs, since a set flag also blocks caret moves and taps
     * until the worker clears it at the next render.
     */
    public final void cancelRender() {
        if (rendering) {
            cancelled = true;
        }
    }

    /**
     * source picks the source to read; the worker does the layout later.
     */
    public final void startRender(byte source) {
        cancelRender();
        // ready is cleared at once, so takeReadyFlag reports nothing until this render finishes.
        ready = false;
        sourceIndex = source;
        refreshPending = true;
    }

    // lays out the visible lines from the current source position
    public final void renderAll() {
        // Releases and clears every slot, so scrolling starts again from an empty ring.
        for (int i = 0; i < ringSize; i++) {
            if (lines[i] != null) {
                lines[i].release();
            }
            lines[i] = null;
        }

        topIndex = 0;
        caretLine = topIndex;
        caretChar = 0;
        // -1 means no line yet; the first startLine makes it 0.
        currentLine = -1;

        byte[] buf = sources[sourceIndex].buffer;
        int start = sources[sourceIndex].position;
        int lineStart = start;
        resumePos = lineStart;

        // Stops once a line has been written at row visibleLines, just below the window, or at the
        // end byte -1, after one buffer length, or on cancel; the entry crossing the window's
        // bottom is laid out in full.
        for (int i = 0; i < AppState.doubleBufferSize && currentLine < visibleLines && !cancelled; i++) {
            int pos = (start + i) % AppState.doubleBufferSize;

            if (buf[pos] == -128 || buf[pos] == -1) {
                layoutBytes(buf, lineStart, (pos - lineStart + AppState.doubleBufferSize) % AppState.doubleBufferSize, 0);
                // An entry that produced no line leaves lineStart unchanged, so its bytes are laid
                // out again with the next entry; at the end marker there is none.
                if (currentLine < 0) {
                    if (buf[pos] == -1) {
                        break;
                    }
                    continue;
                }

                // lineStart moves past the terminator, and the entry's last line records resumePos
                // for scrollUp.
                lineStart = (pos + 1);
                resumePos = lineStart;
                lines[currentLine].sourcePos = resumePos;
            }

            if (buf[pos] == -1) {
                break;
            }

            Thread.yield();
        }

        // A cancelled render neither draws nor sets ready; scrolledLines is reset either way.
        if (!cancelled) {
            renderFrame(backImage.getGraphics());
            ready = true;
        }

        System.gc();
        scrolledLines = 0;
    }

    public final String currentText() {
        // The caret row must hold a line; the word at caretChar is returned.
        return lines[(topIndex + caretLine) % ringSize].wordText(caretChar);
    }

    public final void redraw() {
        renderFrame(backImage.getGraphics());
    }

    public final boolean handlePointer(int px, int py) {
        // Ignored, as the caret moves are, while a render runs or the wait image shows.
        if (cancelled || locked || AppState.getScreen().waitImage.active) {
            return false;
        }

        // Rows are tested top to bottom from getY() + contentY, each lineSpacing high with both
        // ends included, so a y on a shared edge picks the upper row. Example: getY() 10, contentY
        // 2, lineSpacing 14: py 30 misses row 0 (12 to 26) and hits row 1 (26 to 40).
        int lineIdx = 0;
        int currentY = getY() + contentY;

        while (lineIdx < visibleLines) {
            int idx = (topIndex + lineIdx) % ringSize;

            // An empty row ends the text, so a tap below it hits nothing.
            if (lines[idx] == null) {
                return false;
            }

            if (py >= currentY && py <= currentY + lineSpacing) {
                // wordAt gets x relative to the text content; a negative result means no word
                // there and the tap is not consumed.
                int charIdx = lines[idx].wordAt(px - x - contentX);
                if (charIdx < 0) {
                    return false;
                }
                caretLine = lineIdx;
                caretChar = charIdx;
                renderFrame(backImage.getGraphics());
                return true;
            }

            currentY += lineSpacing;
            lineIdx++;
        }

        return false;
    }
}
