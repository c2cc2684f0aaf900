/*
 * Tests the program end to end by calling GameScreen's key and pointer handlers and checking the
 * screen, the result view and AppState. In keyPressed, -1 to -5 are Up, Down, Left, Right and
 * Fire, -6 and -7 the left and right soft keys, and -8 clear. The tests share one screen and
 * AppState's saved settings, so each test puts changed settings back and saves them where later
 * tests depend on them. Program.settle waits for a background search or render thread to finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * One test a job, each driving the program through GameScreen's key and pointer handlers.
 */
public class JobsTest {

    /**
     * Puts the shared screen back on the main screen with the given dictionary, auto and cross
     * search on and the first UI language. The font size and the typed word are left as they are.
     */
    private static GameScreen mainScreen(byte dictionary) {
        GameScreen screen = Program.screen();
        screen.mode = GameScreen.MAIN;
        screen.active = dictionary;
        AppState.setAutoSearchEnabled(true);
        AppState.setCrossSearchEnabled(true);
        AppState.setLanguageIndex((byte) 0);
        return screen;
    }

    @Test
    public void startShowsTheFirstEntriesAndTheBar() {
        GameScreen old = Program.screen();
        GameScreen screen = Program.restart();

        assertNotSame(old, screen);
        assertEquals(GameScreen.MAIN, screen.mode);
        assertEquals(screen.getWidth(), AppState.getCanvasWidth());
        assertEquals(screen.getHeight(), AppState.getCanvasHeight());
        assertEquals(0, AppState.getKeyLayout());
        assertEquals("Menu", AppState.getUiString(screen.bars[0].slots[0].textIndex));
        assertEquals("Reverse", AppState.getUiString(screen.bars[0].slots[2].textIndex));
        assertEquals("Quit", AppState.getUiString(screen.bars[0].slots[4].textIndex));
        assertEquals(AppState.CZECH, screen.view.iconIndex);
        assertEquals(0, screen.view.lines[0].boundary);
        assertEquals("car", screen.view.currentText());
    }

    @Test
    public void typingLooksTheWordUp() {
        GameScreen screen = mainScreen(AppState.CZECH);

        assertEquals("dog", Program.type("pes").view.currentText());
        // A render that fails on a file it can't read leaves the next search working.
        PagedFile other = screen.view.sources[1];
        other.baseName = "/data/none";
        screen.keyPressed(-5);
        long end = System.currentTimeMillis() + 2000;
        while ((screen.view.lines[3] != null || screen.view.rendering) && System.currentTimeMillis() < end) {
            Program.pause();
        }
        other.baseName = AppState.DATA_FILES[1];
        assertEquals("horse", Program.type("kůň").view.currentText());
        // Absent: the nearest entry before it, bílý.
        assertEquals("white", Program.type("bob").view.currentText());

        // Three clears remove bob. With auto search on, the empty word shows the first entry, car,
        // again.
        screen.keyPressed(-8);
        screen.keyPressed(-8);
        screen.keyPressed(-8);
        Program.settle();
        assertEquals("", screen.word.toString());
        assertEquals("car", screen.view.currentText());
    }

    @Test
    public void downAndUpBrowseAcrossPages() {
        GameScreen screen = mainScreen(AppState.CZECH);
        Program.type("auto");
        PagedFile file = screen.view.sources[0];
        Vector words = new Vector();
        // The caret word is recorded before each Down until the first loaded page reaches 2. The
        // loop is capped at 500 presses so a paging failure ends the loop.
        while (file.firstLoadedPage < 2 && words.size() < 500) {
            words.addElement(screen.view.currentText());
            screen.keyPressed(-2);
        }
        assertEquals(2, file.firstLoadedPage);
        assertEquals("car", words.elementAt(0));
        assertEquals("boat", words.elementAt(1));
        assertEquals("book", words.elementAt(2));
        assertEquals("white", words.elementAt(3));

        // Up must retrace the recorded words in reverse order, and one more Up at the first entry
        // stays on car with page 0 loaded again.
        for (int i = words.size() - 1; i >= 0; i--) {
            screen.keyPressed(-1);
            assertEquals(words.elementAt(i), screen.view.currentText());
        }
        screen.keyPressed(-1);
        assertEquals("car", screen.view.currentText());
        assertEquals(0, file.firstLoadedPage);

        // With cross search off, each Down or Up must move topIndex by one line. The finally block
        // turns cross search back on even if an assertion fails.
        AppState.setCrossSearchEnabled(false);
        try {
            screen.keyPressed(-2);
            screen.keyPressed(-2);
            assertEquals(2, screen.view.topIndex);
            screen.keyPressed(-1);
            assertEquals(1, screen.view.topIndex);
        } finally {
            AppState.setCrossSearchEnabled(true);
        }
    }

    @Test
    public void rightLooksTheCaretWordUpInTheOtherDictionary() {
        GameScreen screen = mainScreen(AppState.CZECH);
        Program.type("pes");

        // Right takes the caret word, dog, as the new word, switches to English and finds pes.
        screen.keyPressed(-4);
        Program.settle();
        assertEquals(AppState.ENGLISH, screen.active);
        assertEquals(AppState.ENGLISH, screen.view.iconIndex);
        assertEquals("dog", screen.word.toString());
        assertEquals("pes", screen.view.currentText());
    }

    @Test
    public void leftReversesTheDictionary() {
        GameScreen screen = mainScreen(AppState.CZECH);
        Program.type("dog");

        // Left keeps the word dog and looks it up in English.
        screen.keyPressed(-3);
        Program.settle();
        assertEquals(AppState.ENGLISH, screen.active);
        assertEquals(AppState.ENGLISH, screen.view.iconIndex);
        assertEquals("pes", screen.view.currentText());
    }

    @Test
    public void pointerMovesTheCaretAndWorksTheBar() {
        GameScreen screen = mainScreen(AppState.CZECH);
        Program.type("pes");
        PagedTextView view = screen.view;

        // The first word of the cross references, on the entry's third line.
        screen.pointerPressed(view.x + view.contentX + 12, view.getY() + view.contentY + 2 * view.lineSpacing + 2);
        // The press lands 12 pixels into the text area on the third line, so the caret moves to
        // that line's first caret run.
        assertEquals(2, view.caretLine);
        assertEquals(view.lines[2].nextWord(-1), view.caretChar);

        SlotPanel bar = screen.bars[0];
        // Dragging over the middle of the bar highlights slot 2, Reverse. Releasing there clears
        // the highlight and switches the dictionary.
        screen.pointerDragged(screen.getWidth() / 2, bar.y + 2);
        assertTrue(bar.slots[2].focused);
        assertFalse(bar.slots[0].focused);
        screen.pointerReleased(screen.getWidth() / 2, bar.y + 2);
        Program.settle();
        assertFalse(bar.slots[2].focused);
        assertEquals(AppState.ENGLISH, screen.active);
    }

    @Test
    public void menuChangesAndSavesTheSettings() {
        GameScreen screen = mainScreen(AppState.CZECH);
        // The line count at the small font, to compare after the font toggles.
        int smallLines = screen.view.visibleLines;
        screen.keyPressed(-6);
        assertEquals(GameScreen.MENU, screen.mode);
        assertTrue(screen.toggles[0].focused);

        screen.keyPressed(-5);
        assertFalse(AppState.isCrossSearchEnabled());
        // Down must skip the Placeholder and focus the second toggle.
        screen.keyPressed(-2);
        assertTrue(screen.toggles[1].focused);
        screen.keyPressed(-4);
        assertFalse(AppState.isAutoSearchEnabled());
        ToggleItem font = screen.toggles[2];
        // A tap focuses the font toggle and flips it. The settle waits for the render started by
        // the new font, which fits fewer lines.
        screen.pointerPressed(font.x + 2, font.y + 2);
        Program.settle();
        assertTrue(font.focused);
        assertEquals(1, AppState.FONT_SIZE);
        assertTrue(screen.view.visibleLines < smallLines);
        screen.keyPressed(-2);
        screen.keyPressed(-6);
        assertEquals(1, AppState.getLanguageIndex());
        assertEquals("Zpět", AppState.getUiString(screen.bars[1].slots[4].textIndex));

        // The in-memory settings are overwritten, and loadSettings must bring back the saved
        // values that the toggles wrote.
        AppState.setCrossSearchEnabled(true);
        AppState.setAutoSearchEnabled(true);
        AppState.setFontSize((byte) 0);
        AppState.setLanguageIndex((byte) 0);
        AppState.loadSettings();
        assertFalse(AppState.isCrossSearchEnabled());
        assertFalse(AppState.isAutoSearchEnabled());
        assertEquals(1, AppState.FONT_SIZE);
        assertEquals(1, AppState.getLanguageIndex());

        // Back to the defaults, with instant search off: typing waits for Fire.
        int[] order = {0, 1, 3, 2, 1};
        // Flips cross search, auto search, language and font back, then auto search off again. The
        // font toggle is the only one here that starts a render to settle.
        for (int i = 0; i < order.length; i++) {
            for (int j = 0; j < 4; j++) {
                screen.toggles[j].setFocused(j == order[i]);
            }
            screen.keyPressed(-5);
            if (order[i] == 2) {
                Program.settle();
            }
        }
        screen.keyPressed(-7);
        assertEquals(GameScreen.MAIN, screen.mode);
        // With auto search off, typing x starts no search, so the wait image stays off until Fire.
        screen.keyPressed('x');
        assertFalse(screen.waitImage.active);
        screen.keyPressed(-5);
        Program.settle();
        AppState.setAutoSearchEnabled(true);
        AppState.saveSettings();
        assertEquals(0, AppState.FONT_SIZE);
        assertEquals(smallLines, screen.view.visibleLines);
    }

    /**
     * Collects the caret-run words of the visible lines, reading the ring of lines modulo ringSize
     * and stopping at the first empty slot.
     */
    private static Vector shownWords(PagedTextView view) {
        Vector words = new Vector();
        for (int i = 0; i < view.visibleLines && view.lines[(view.topIndex + i) % view.ringSize] != null; i++) {
            TextLine line = view.lines[(view.topIndex + i) % view.ringSize];
            for (int c = line.nextWord(-1); c >= 0; c = line.nextWord(c)) {
                words.addElement(line.wordText(c));
            }
        }
        return words;
    }

    @Test
    public void fontChangeLaysOutAgainFromTheTopEntryAcrossTheBufferEnd() {
        GameScreen screen = mainScreen(AppState.CZECH);
        Program.type("auto");
        PagedFile file = screen.view.sources[0];
        // Moves down until the file position is within 60 bytes of the buffer size, so the shown
        // entries sit near the wrap of the ring buffer.
        while (file.position < AppState.doubleBufferSize - 60) {
            screen.keyPressed(-2);
        }
        Vector before = shownWords(screen.view);

        screen.keyPressed(-6);
        // Fire on the font toggle switches to the large font, and the second Fire switches back
        // before -7 returns to the main screen.
        screen.toggles[0].setFocused(false);
        screen.toggles[2].setFocused(true);
        screen.keyPressed(-5);
        Program.settle();
        Vector after = shownWords(screen.view);
        screen.keyPressed(-5);
        Program.settle();
        screen.keyPressed(-7);

        // The large font shows fewer lines, but they must begin with the same words as before, so
        // the layout restarted from the same top entry.
        assertTrue(after.size() > 6);
        for (int i = 0; i < after.size(); i++) {
            assertEquals(before.elementAt(i), after.elementAt(i));
        }
    }

    @Test
    public void aboutShowsAndScrollsThePages() {
        GameScreen screen = mainScreen(AppState.CZECH);
        screen.keyPressed(-6);
        // Left on the menu opens the about pages at topIndex 0.
        screen.keyPressed(-3);
        assertEquals(GameScreen.ABOUT, screen.mode);
        AboutView about = screen.aboutView;
        assertTrue(AppState.getAboutPage().getLineCount() > about.visibleLines);

        screen.keyPressed(-2);
        assertEquals(1, about.topIndex);
        // The second Up finds topIndex already at 0 and leaves it there.
        screen.keyPressed(-1);
        screen.keyPressed(-1);
        assertEquals(0, about.topIndex);
        screen.keyPressed(-7);
        assertEquals(GameScreen.MENU, screen.mode);
    }

    @Test
    public void quitSavesTheSettingsForTheNextStart() throws Exception {
        GameScreen screen = mainScreen(AppState.CZECH);
        AppState.setAutoSearchEnabled(false);
        // Quit saves the settings, so loading them and restarting both see auto search off. The
        // last lines restore it to on and save it for later tests.
        screen.keyPressed(-7);

        AppState.setAutoSearchEnabled(true);
        AppState.loadSettings();
        assertFalse(AppState.isAutoSearchEnabled());
        AppState.setAutoSearchEnabled(true);
        Program.restart();
        assertFalse(AppState.isAutoSearchEnabled());
        AppState.setAutoSearchEnabled(true);
        AppState.saveSettings();
    }
}
