/*
 * Runs checks against the live program: each test first calls Program.screen() directly or through
 * font(), so the emulator is started once and AppState's static state, font and record store exist
 * before use. The tests cover sort-key comparison, key-code normalization per detected layout,
 * loading of the settings record, BitmapFont width and decoding over a wrapping ring buffer,
 * TextPager wrapping, PagedFile search, stepping and chunk reads across file boundaries, and
 * TextLine word navigation. Tests that change shared AppState (key layout, settings) put it back
 * in finally blocks so later tests see the defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/**
 * The rules the jobs rest on, inside the running program.
 */
public class RulesTest {

    /**
     * AppState's normal font is only read after Program.screen() has started the program.
     */
    private static BitmapFont font() {
        Program.screen();
        return AppState.getNormalFont();
    }

    /**
     * Compares the strings as font codes, the form AppState.compareStrings works on; the tests
     * expect -1, 0 or 1.
     */
    private static int compare(String a, String b) {
        return AppState.compareStrings(font().encode(a), font().encode(b));
    }

    /**
     * Examples: "čaj" equals "CAJ" and "kůň" equals "kun", so accents and case fold away; "pes"
     * sorts before "pesek"; "9" before "a"; a space and "0" compare equal; codes 3 and 29 share
     * sort key 55.
     */
    @Test
    public void sortKeysFoldAccentsAndCaseAndPutDigitsAndPrefixesFirst() {
        assertEquals(0, compare("čaj", "CAJ"));
        assertEquals(0, compare("kůň", "kun"));
        assertEquals(-1, compare("pes", "pesek"));
        assertEquals(1, compare("pesek", "pes"));
        assertEquals(-1, compare("9", "a"));
        assertEquals(-1, compare("1", "2"));
        assertEquals(1, compare("b", "Á"));
        assertEquals(0, compare(" ", "0"));
        assertEquals(55, AppState.toSortKey((byte) 3));
        assertEquals(55, AppState.toSortKey((byte) 29));
    }

    /**
     * Stub canvas that answers getGameAction from two parallel arrays and throws
     * IllegalArgumentException for any code not listed, so detectKeyLayout can be fed a chosen set
     * of device codes.
     */
    private static Canvas canvas(final int[] codes, final int[] actions) {
        return new Canvas() {
            protected void paint(Graphics g) {
            }

            public int getGameAction(int keyCode) {
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i] == keyCode) {
                        return actions[i];
                    }
                }
                throw new IllegalArgumentException();
            }
        };
    }

    @Test
    public void keyCodesFollowTheDetectedLayout() {
        GameScreen screen = Program.screen();
        int[] actions = {Canvas.FIRE, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        int[] layout1 = {-26, -59, -60, -61, -62};
        int[] layout2 = {-20, -1, -6, -2, -5};
        // The finally block reruns detection against the real screen, so later tests again see
        // layout 0 whatever assertion fails here.
        try {
            AppState.detectKeyLayout(canvas(layout1, actions));
            assertEquals(1, AppState.getKeyLayout());
            // Under layout 1 its FIRE code -26 normalizes to -5, and -1, -4, -59 and the backspace
            // character 8 map as shown.
            assertEquals(-5, AppState.normalizeKeyCode(-26));
            assertEquals(-6, AppState.normalizeKeyCode(-1));
            assertEquals(-7, AppState.normalizeKeyCode(-4));
            assertEquals(-1, AppState.normalizeKeyCode(-59));
            assertEquals(-8, AppState.normalizeKeyCode(8));
            // Under layout 1, -14 is neither RIGHT nor a dial key; under layout 0 below it is
            // both.
            assertTrue(AppState.getGameActionCode(-14) != Canvas.RIGHT);
            assertFalse(AppState.isDialKey(-14));

            AppState.detectKeyLayout(canvas(layout2, actions));
            assertEquals(2, AppState.getKeyLayout());
            assertEquals(-7, AppState.normalizeKeyCode(22));
            assertEquals(-4, AppState.normalizeKeyCode(-5));
            assertEquals(-3, AppState.normalizeKeyCode(-2));

            // Both layouts' codes: layout 1, probed last, wins.
            int[] both = new int[10];
            int[] bothActions = new int[10];
            for (int i = 0; i < 5; i++) {
                both[i] = layout1[i];
                both[i + 5] = layout2[i];
                bothActions[i] = bothActions[i + 5] = actions[i];
            }
            // With both layouts' codes present the result is layout 1, not 2.
            AppState.detectKeyLayout(canvas(both, bothActions));
            assertEquals(1, AppState.getKeyLayout());

            // Empty arrays make every lookup throw; the expected result is layout -1, where -255
            // and -254 are mapped and the layout-2 code -5 falls through to Integer.MAX_VALUE, the
            // result for an unmapped code.
            AppState.detectKeyLayout(canvas(new int[0], new int[0]));
            assertEquals(-1, AppState.getKeyLayout());
            assertEquals(-5, AppState.normalizeKeyCode(-255));
            assertEquals(-7, AppState.normalizeKeyCode(-254));
            assertEquals(Integer.MAX_VALUE, AppState.normalizeKeyCode(-5));
        } finally {
            AppState.detectKeyLayout(screen);
        }
        assertEquals(0, AppState.getKeyLayout());
        assertEquals(-5, AppState.normalizeKeyCode(-14));
        assertEquals(-8, AppState.normalizeKeyCode(-204));
        assertEquals(-4, AppState.normalizeKeyCode('\n'));
        assertEquals(Integer.MAX_VALUE, AppState.normalizeKeyCode('a'));

        // getGameActionCode answers -127 for codes it does not map, such as 'a' and -200, while
        // 1000 gives LEFT and '\r' RIGHT.
        assertEquals(Canvas.RIGHT, AppState.getGameActionCode(-14));
        assertEquals(Canvas.FIRE, AppState.getGameActionCode(-15));
        assertEquals(Canvas.LEFT, AppState.getGameActionCode(1000));
        assertEquals(Canvas.RIGHT, AppState.getGameActionCode('\r'));
        assertEquals(Canvas.UP, AppState.getGameActionCode(-1));
        assertEquals(-127, AppState.getGameActionCode('a'));
        assertEquals(-127, AppState.getGameActionCode(-200));

        // Dial keys include digits, '#', '*' offset by 0x10000, the code 10 and, under layout 0,
        // -14.
        assertTrue(AppState.isDialKey('5'));
        assertTrue(AppState.isDialKey('#'));
        assertTrue(AppState.isDialKey(0x10000 + '*'));
        assertTrue(AppState.isDialKey(10));
        assertTrue(AppState.isDialKey(-14));
        assertFalse(AppState.isDialKey('a'));
    }

    /**
     * Overwrites record 1 of the named store, creating the store if absent; setRecord throws if
     * record 1 does not exist yet. The store is left open.
     */
    private static void writeRecord(String name, byte[] record) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.setRecord(1, record, 0, record.length);
    }

    @Test
    public void settingsSurviveAMissingStoreAMarkerAndAShortRecord() throws Exception {
        Program.screen();
        // The first listed store is taken as the settings store the program created on start.
        String name = RecordStore.listRecordStores()[0];
        try {
            // Close every opening of the store, then delete it.
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Each closeRecordStore undoes one opening; MIDP refuses to delete a store still
                // open, so closing repeats until RecordStoreNotOpenException says none remain.
                while (true) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            }
            RecordStore.deleteRecordStore(name);
            // listRecordStores returns null when no store exists.
            assertTrue(RecordStore.listRecordStores() == null);
            // With the store gone, loadSettings recreates it with a seven-byte record.
            AppState.loadSettings();
            assertEquals(7, RecordStore.openRecordStore(name, false).getRecord(1).length);

            // This record reads as language 1, auto and cross search off, state changed, font size
            // 1.
            writeRecord(name, new byte[] {1, 0, 0, 0, 1, 4, 1});
            AppState.loadSettings();
            assertEquals(1, AppState.getLanguageIndex());
            assertFalse(AppState.isAutoSearchEnabled());
            assertFalse(AppState.isCrossSearchEnabled());
            assertTrue(AppState.isStateChanged());
            assertEquals(1, AppState.FONT_SIZE);

            // Changing bytes 0, 1, 3 and 5 turns the changed flag off although byte 4 stays 1.
            writeRecord(name, new byte[] {0, 1, 0, 1, 1, 3, 1});
            AppState.loadSettings();
            assertFalse(AppState.isStateChanged());

            // Ends before the font size, which keeps its value.
            AppState.setFontSize((byte) 0);
            // Six bytes, one short of the full seven; the language byte is still read.
            writeRecord(name, new byte[] {1, 1, 0, 1, 0, 4});
            AppState.loadSettings();
            assertEquals(1, AppState.getLanguageIndex());
            assertEquals(0, AppState.FONT_SIZE);
        } finally {
            // Restores the defaults and saves them, so other tests and later runs start from a
            // known record.
            AppState.setLanguageIndex((byte) 0);
            AppState.setAutoSearchEnabled(true);
            AppState.setCrossSearchEnabled(true);
            AppState.setStateChanged(false);
            AppState.setFontSize((byte) 0);
            AppState.saveSettings();
        }
    }

    @Test
    public void fontMeasuresAndDecodesOverTheRing() {
        BitmapFont font = font();
        // String width is the glyph widths plus one pixel between adjacent characters.
        assertEquals(font.charWidth('a') + 1 + font.charWidth('m'), font.stringWidth("am"));
        assertTrue(font.charWidth('m') != font.charWidth('a'));

        // 'm' sits in the last slot and 'a' in slot 0, so a two-byte range starting at length - 1
        // wraps round and must still measure and decode as "ma".
        byte[] ring = new byte[AppState.doubleBufferSize];
        ring[ring.length - 1] = font.charToCode('m');
        ring[0] = font.charToCode('a');
        assertEquals(font.stringWidth("ma"), font.bytesWidthRange(ring, ring.length - 1, 2));
        assertEquals("ma", font.decodeBytes(ring, ring.length - 1, 2));

        // 'ž' and 'Ž' encode to different codes, yet decoding gives lowercase back, '€' returns as
        // a space and 'B' as 'b'.
        assertArrayEquals(new byte[] {109, 124, 62, 1}, font.encode("žŽ€b"));
        assertEquals("žž b", font.decodeBytes(font.encode("žŽ€B"), 0, 4));
    }

    @Test
    public void aboutTextWrapsAtSpacesWithinTheWidth() throws IOException {
        BitmapFont font = font();
        // Newlines become spaces so the text compares with the pager's lines joined by spaces.
        InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/about.en"), "UTF-8");
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append(c == '\n' ? ' ' : (char) c);
        }

        // Round-tripping through the font makes the expected text hold exactly the characters the
        // font can show.
        String expected = font.decodeBytes(font.encode(text.toString()), 0, text.length());

        // Widths 80 and 1; at 1 each word is wider than the line and stands whole on a line of its own.
        for (int width = 80; width > 0; width -= 79) {
            TextPager pager = new TextPager("/about.en", width);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < pager.getLineCount(); i++) {
                byte[] encoded = pager.getLine(i);
                String line = font.decodeBytes(encoded, 0, encoded.length);
                // A line may exceed the width only if it is a single word with no space.
                assertTrue(font.bytesWidth(encoded) <= width || line.indexOf(' ') < 0);
                joined.append(line).append(' ');
            }
            assertEquals(expected.trim(), joined.toString().trim());
            assertTrue(pager.getLineCount() > 4);
        }
    }

    /**
     * Reads the headword at file.position from the ring buffer, wrapping by doubleBufferSize,
     * until a negative byte ends it.
     */
    private static String headword(PagedFile file) {
        StringBuffer word = new StringBuffer();
        for (int i = file.position; file.buffer[i % AppState.doubleBufferSize] >= 0; i++) {
            word.append(BitmapFont.codeToChar(file.buffer[i % AppState.doubleBufferSize]));
        }
        return word.toString();
    }

    @Test
    public void findGivesTheEntryOrTheNearestOne() {
        font();
        PagedFile file = new PagedFile(AppState.DATA_FILES[0]);
        assertTrue(file.find("pes", new CancelFlag()));
        assertEquals("pes", headword(file));
        assertTrue(file.find("KUN", new CancelFlag()));
        assertEquals("kůň", headword(file));
        assertTrue(file.find("zmrzlina", new CancelFlag()));
        assertEquals("zmrzlina", headword(file));
        // A word past the last entry returns false and leaves the position on the last entry;
        // "bob", also absent, lands on the nearby "bílý".
        assertFalse(file.find("zz", new CancelFlag()));
        assertEquals("zmrzlina", headword(file));
        assertFalse(file.find("bob", new CancelFlag()));
        assertEquals("bílý", headword(file));
        // The empty word finds the first entry.
        assertTrue(file.find("", new CancelFlag()));
        assertEquals("auto", headword(file));

        CancelFlag cancelled = new CancelFlag();
        cancelled.cancelled = true;
        // A cancelled search returns false and keeps the position of the previous find.
        assertFalse(file.find("pes", cancelled));
        assertEquals("auto", headword(file));
    }

    /**
     * Concatenates the resources baseName0, baseName1 and so on until one is missing, giving the
     * data as one array across its files.
     */
    private static byte[] stream(String baseName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in;
        for (int i = 0; (in = RulesTest.class.getResourceAsStream(baseName + i)) != null; i++) {
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void seekWalksEveryEntryAcrossPagesAndStopsAtBothEnds() throws IOException {
        font();
        byte[] data = stream(AppState.DATA_FILES[1]);
        int entries = 0;
        for (int i = 0; i < data.length; i++) {
            // Each entry starts with the marker byte -128, so counting markers counts entries.
            entries += (data[i] == -128) ? 1 : 0;
        }
        PagedFile file = new PagedFile(AppState.DATA_FILES[1]);
        file.find("", new CancelFlag());
        assertFalse(file.seekBackward());
        assertEquals("apple", headword(file));

        Vector words = new Vector();
        int position;
        // seekForward at the last entry leaves the position unchanged, which ends the loop.
        do {
            words.addElement(headword(file));
            position = file.position;
            file.seekForward();
        } while (file.position != position);
        assertEquals(entries, words.size());
        for (int i = 1; i < words.size(); i++) {
            // Every neighbouring pair must sort strictly upward.
            assertEquals(-1, compare((String) words.elementAt(i - 1), (String) words.elementAt(i)));
        }

        for (int i = words.size() - 2; i >= 0; i--) {
            assertTrue(file.seekBackward());
            assertEquals(words.elementAt(i), headword(file));
        }
        assertFalse(file.seekBackward());
        assertEquals("apple", headword(file));
    }

    @Test
    public void readChunkReadsAHeadwordAcrossAFileEnd() throws IOException {
        font();
        PagedFile file = new PagedFile(AppState.DATA_FILES[0]);
        byte[] data = stream(AppState.DATA_FILES[0]);
        // Bytes per resource file, so dividing an offset by it gives the index of the file holding
        // that byte.
        int fileSize = AppState.bufferSize * AppState.sizeFactor;
        byte chunkSize = file.chunkSize;
        int checked = 0;
        for (int at = 0; at < data.length; at++) {
            int end = at + 1;
            // From a marker, end moves over the non-negative headword bytes to one past the
            // headword.
            while (data[at] == -128 && data[end] >= 0) {
                end++;
            }
            // Picks non-empty headwords that start in one file and end in the next. For a file
            // size of 100, a marker at 98 with headword bytes 99 to 101 gives end 102, and 98 /
            // 100 differs from 101 / 100.
            if (end - at > 1 && at / fileSize != (end - 1) / fileSize) {
                byte[] chunk = new byte[chunkSize];
                file.chunkSize = chunkSize;
                // readChunk returns the headword length, here 3 in that example, and copies the
                // bytes after the marker into the chunk.
                assertEquals(end - at - 1, file.readChunk(at, chunk));
                for (int i = at + 1; i < end; i++) {
                    assertEquals(data[i], chunk[i - at - 1]);
                }
                // A chunk as long as the headword holds no marker to end it.
                file.chunkSize = (byte) (end - at - 1);
                assertEquals(end - at - 1, file.readChunk(at, chunk));
                checked++;
            }
        }
        assertTrue(checked > 0);
    }

    @Test
    public void textLineCaretStopsOnlyOnMarkedRuns() {
        BitmapFont font = font();
        byte[] ring = new byte[AppState.doubleBufferSize];
        byte[] words = font.encode("dog cat");
        for (int i = 0; i < words.length; i++) {
            // "dog cat" starts two slots before the end, so "dog" wraps to slot 0 and "cat" lies
            // at slots 2 to 4.
            ring[(ring.length - 2 + i) % ring.length] = words[i];
        }
        int see = font.stringWidth("see ");
        int dog = font.stringWidth("dog");
        TextLine line = new TextLine(2);
        line.setIndent(10);
        line.appendString(font, "see ", see, false);
        line.appendBytes(font, ring, ring.length - 2, 3, dog, true);
        line.appendString(font, ", ", font.stringWidth(", "), false);
        line.appendBytes(font, ring, 2, 3, font.stringWidth("cat"), true);

        // 12 characters: "see " 4, "dog" 3, ", " 2, "cat" 3.
        assertEquals(12, line.charCount);
        assertEquals(10 + see + dog + font.stringWidth(", ") + font.stringWidth("cat"), line.width);
        // Only the marked runs "dog" (index 4) and "cat" (index 9) are stops; -1 means no further
        // stop in that direction.
        assertEquals(4, line.nextWord(-1));
        assertEquals(9, line.nextWord(4));
        assertEquals(-1, line.nextWord(9));
        assertEquals(9, line.previousWord(line.charCount));
        assertEquals(4, line.previousWord(9));
        assertEquals(-1, line.previousWord(4));
        assertEquals("dog", line.wordText(4));
        // Index 0 starts the unmarked "see ", so it has no word text.
        assertEquals("", line.wordText(0));
        // An x one pixel past the indent and "see " falls inside "dog"; points in the indent give
        // -1.
        assertEquals(4, line.wordAt(10 + see + 1));
        assertEquals(-1, line.wordAt(10 + 1));
        assertEquals(-1, line.wordAt(1));
    }
}
