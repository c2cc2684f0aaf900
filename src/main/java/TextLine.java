import javax.microedition.lcdui.Graphics;

/**
 * One laid-out line of the result view: runs of text drawn one after another, each in its own
 * font. Runs that the caret may stop on are found by their first character's index in the line.
 */
public final class TextLine {

    /**
     * Pixels taken so far, the indent included.
     */
    public int width;
    public int charCount;
    /**
     * 0 on an entry's first line, 2 on its last, 1 between.
     */
    public int boundary;
    public int sourcePos;

    private int indent;
    private int runCount;
    private BitmapFont[] fonts;
    private byte[][] texts;
    private int[] widths;
    private int[] starts;
    private boolean[] stops;

    public TextLine(int capacity) {
        width = 0;
        charCount = 0;
        boundary = 1;
        sourcePos = 0;
        indent = 0;
        runCount = 0;
        fonts = new BitmapFont[capacity];
        texts = new byte[capacity][];
        widths = new int[capacity];
        starts = new int[capacity];
        stops = new boolean[capacity];
    }

    public void setIndent(int n) {
        width += n - indent;
        indent = n;
    }

    public void appendString(BitmapFont font, String s, int w, boolean stop) {
        append(font, font.encode(s), w, stop);
    }

    /**
     * Copies len bytes from start on out of raw, a ring of AppState.doubleBufferSize bytes.
     */
    public void appendBytes(BitmapFont font, byte[] raw, int start, int len, int w, boolean stop) {
        if (len <= 0) {
            return;
        }
        byte[] copy = new byte[len];
        for (int i = 0; i < len; i++) {
            copy[i] = raw[(start + i) % AppState.doubleBufferSize];
        }
        append(font, copy, w, stop);
    }

    private void append(BitmapFont font, byte[] text, int w, boolean stop) {
        if (text.length == 0) {
            return;
        }
        if (runCount == texts.length) {
            int capacity = 2 * runCount;
            BitmapFont[] newFonts = new BitmapFont[capacity];
            byte[][] newTexts = new byte[capacity][];
            int[] newWidths = new int[capacity];
            int[] newStarts = new int[capacity];
            boolean[] newStops = new boolean[capacity];
            System.arraycopy(fonts, 0, newFonts, 0, runCount);
            System.arraycopy(texts, 0, newTexts, 0, runCount);
            System.arraycopy(widths, 0, newWidths, 0, runCount);
            System.arraycopy(starts, 0, newStarts, 0, runCount);
            System.arraycopy(stops, 0, newStops, 0, runCount);
            fonts = newFonts;
            texts = newTexts;
            widths = newWidths;
            starts = newStarts;
            stops = newStops;
        }
        fonts[runCount] = font;
        texts[runCount] = text;
        widths[runCount] = w;
        starts[runCount] = charCount;
        stops[runCount] = stop;
        runCount++;
        width += w;
        charCount += text.length;
    }

    /**
     * Index of the first caret run that starts after c (-1 searches from the start), or -1.
     */
    public int nextWord(int c) {
        for (int i = 0; i < runCount; i++) {
            if (stops[i] && starts[i] > c) {
                return starts[i];
            }
        }
        return -1;
    }

    /**
     * Index of the last caret run that starts before c, or -1.
     */
    public int previousWord(int c) {
        for (int i = runCount - 1; i >= 0; i--) {
            if (stops[i] && starts[i] < c) {
                return starts[i];
            }
        }
        return -1;
    }

    public String wordText(int c) {
        int i = runAt(c);
        return (i < 0) ? "" : fonts[i].decodeBytes(texts[i], 0, texts[i].length);
    }

    /**
     * Index of the caret run under x, measured from the start of the line's text, or -1.
     */
    public int wordAt(int x) {
        int left = indent;
        for (int i = 0; i < runCount; i++) {
            if (stops[i] && x >= left && x < left + widths[i]) {
                return starts[i];
            }
            left += widths[i];
        }
        return -1;
    }

    public void paint(Graphics g, int x, int y) {
        int left = x + indent;
        for (int i = 0; i < runCount; i++) {
            fonts[i].drawBytes(g, texts[i], left, y);
            left += widths[i];
        }
    }

    /**
     * Highlights the caret run that starts at c.
     */
    public void paint(Graphics g, int c, int x, int y) {
        int i = runAt(c);
        if (i < 0) {
            return;
        }
        int left = x + indent;
        for (int j = 0; j < i; j++) {
            left += widths[j];
        }
        g.setColor(0xA0C8F0);
        g.fillRect(left - 1, y, widths[i] + 2, fonts[i].lineHeight);
    }

    private int runAt(int c) {
        for (int i = 0; i < runCount; i++) {
            if (stops[i] && starts[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Releases the runs.
     */
    public void release() {
        runCount = 0;
        fonts = null;
        texts = null;
    }
}
