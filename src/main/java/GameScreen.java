import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program's canvas and its three screens: the main screen (the typed word, the result view
 * and the soft-key bar), the menu of settings, and the about pages.
 */
public final class GameScreen extends Canvas {

    /**
     * Active while a search looks its word up; the result view then shows AppState's wait image.
     */
    public static final class WaitImage {
        public volatile boolean active = false;
    }

    public static final int MAIN = 0, MENU = 1, ABOUT = 2;

    public final WaitImage waitImage = new WaitImage();
    public int mode = MAIN;
    /**
     * The active dictionary, an index into AppState.DATA_FILES.
     */
    public byte active = AppState.CZECH;
    public final StringBuffer word = new StringBuffer();

    public PagedTextView view;
    public AboutView aboutView;
    /**
     * The soft-key bar of each screen, indexed by mode.
     */
    public SlotPanel[] bars;
    /**
     * "Cross search", "Search", "Font size" and "UI language".
     */
    public ToggleItem[] toggles;
    public Widget[] menuWidgets;

    private final MIDlet midlet;
    private final Object searchLock = new Object();
    private CancelFlag searchFlag = null;

    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * Builds the parts of the screens once AppState is initialized, then shows the first entries.
     */
    public void build() {
        int margin = AppState.MARGIN;
        int lineHeight = AppState.getBoldFont().lineHeight + 2 * AppState.ITEM_SPACING;
        int barY = getHeight() - lineHeight;

        bars = new SlotPanel[] {
            bar(barY, lineHeight, 1, 0, 2), bar(barY, lineHeight, -1, 11, 4), bar(barY, lineHeight, -1, -1, 4)
        };
        view = new PagedTextView(margin, lineHeight, getWidth() - 2 * margin, barY - lineHeight - 2,
                new PagedFile[] { new PagedFile(AppState.DATA_FILES[0]), new PagedFile(AppState.DATA_FILES[1]) });
        aboutView = new AboutView(margin, margin, getWidth() - 2 * margin, barY - 2 * margin);

        toggles = new ToggleItem[] {
            new ToggleItem(null, 0, 0, 0, 10), new ToggleItem(null, 0, 0, 0, 15),
            new ToggleItem(null, 0, 0, 0, 21), new ToggleItem(null, 0, 0, 0, 6)
        };
        int gap = 2 * AppState.ITEM_SPACING;
        menuWidgets = new Widget[] {
            toggles[0], new Placeholder(gap), toggles[1], new Placeholder(gap), toggles[2], new Placeholder(gap), toggles[3]
        };
        search();
    }

    private SlotPanel bar(int y, int height, int left, int middle, int right) {
        SlotPanel bar = new SlotPanel(0, y, getWidth(), height);
        if (left >= 0) {
            bar.setSlot0(new MenuItem(bar, left), 0);
        }
        if (middle >= 0) {
            bar.setSlot2(new MenuItem(bar, middle), 2);
        }
        bar.setSlot4(new MenuItem(bar, right), 4);
        return bar;
    }

    /**
     * Looks the typed word up in the active dictionary on a thread of its own, stopping the
     * search before it; the result view then shows the entry found or the nearest ones.
     */
    public void search() {
        render(true);
    }

    /**
     * Stops the search before and the render under way, then, on a thread of its own, looks the
     * word up (or lays the result view out again for a new font) and renders the result view.
     */
    private void render(final boolean find) {
        final CancelFlag flag = new CancelFlag();
        final String key = word.toString();
        final byte dictionary = active;
        synchronized (waitImage) {
            if (searchFlag != null) {
                searchFlag.cancelled = true;
            }
            searchFlag = flag;
            waitImage.active = true;
        }
        view.iconIndex = dictionary;
        repaint();

        new Thread() {
            public void run() {
                synchronized (searchLock) {
                    // A search that a later one overtook for the lock leaves the view to it.
                    if (find && flag.cancelled) {
                        return;
                    }
                    view.cancelRender();
                    while (view.rendering) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (find) {
                        view.sources[dictionary].find(key, flag);
                    } else {
                        view.relayout();
                    }
                    // A new layout is rendered even when a later search has begun, which may
                    // have taken the lock first.
                    if (find && flag.cancelled) {
                        return;
                    }
                    view.startRender(dictionary);
                    synchronized (waitImage) {
                        if (flag.cancelled) {
                            return;
                        }
                        waitImage.active = false;
                    }
                }
                repaint();
            }
        }.start();
    }

    private void wordChanged() {
        if (AppState.isAutoSearchEnabled()) {
            search();
        }
    }

    private void reverse() {
        active = (byte) (1 - active);
        search();
    }

    /**
     * Looks the word under the caret up in the other dictionary.
     */
    private void crossSearch() {
        if (!AppState.isCrossSearchEnabled() || waitImage.active || view.rendering) {
            return;
        }
        String text = view.currentText();
        if (text.length() > 0) {
            word.setLength(0);
            word.append(text);
            reverse();
        }
    }

    /**
     * What a soft key or a click on the bar item of that slot does on the current screen.
     */
    private void softKey(int slot) {
        if (mode == MAIN) {
            if (slot == 0) {
                openMenu();
            } else if (slot == 2) {
                reverse();
            } else if (slot == 4) {
                AppState.saveSettings();
                midlet.notifyDestroyed();
            }
        } else if (mode == MENU) {
            if (slot == 2) {
                aboutView.topIndex = 0;
                mode = ABOUT;
            } else if (slot == 4) {
                mode = MAIN;
            }
        } else if (slot == 4) {
            mode = MENU;
        }
        repaint();
    }

    private void openMenu() {
        toggles[0].toggled = AppState.isCrossSearchEnabled();
        toggles[1].toggled = AppState.isAutoSearchEnabled();
        toggles[2].toggled = AppState.FONT_SIZE != 0;
        toggles[3].toggled = AppState.getLanguageIndex() == 1;
        for (int i = 0; i < toggles.length; i++) {
            toggles[i].setFocused(i == 0);
        }
        layoutMenu();
        mode = MENU;
    }

    /**
     * Stacks the menu's widgets below the title, across AppState's content area.
     */
    private void layoutMenu() {
        int y = AppState.MARGIN + AppState.getBoldFont().lineHeight + AppState.MARGIN;
        for (int i = 0; i < menuWidgets.length; i++) {
            menuWidgets[i].x = AppState.getContentOffsetX();
            menuWidgets[i].y = y;
            y += menuWidgets[i].getHeight();
        }
    }

    /**
     * Applies a toggled setting to AppState and saves the settings.
     */
    private void apply(ToggleItem item) {
        if (item == toggles[0]) {
            AppState.setCrossSearchEnabled(item.toggled);
            view.redraw();
        } else if (item == toggles[1]) {
            AppState.setAutoSearchEnabled(item.toggled);
        } else if (item == toggles[2]) {
            AppState.setFontSize((byte) (item.toggled ? 1 : 0));
            try {
                AppState.loadFonts();
                // Updates the content width and wraps the about pages again for the new font.
                AppState.initialize(this);
            } catch (IOException e) {
            }
            aboutView.relayout();
            layoutMenu();
            render(false);
        } else {
            AppState.setLanguageIndex((byte) (item.toggled ? 1 : 0));
            for (int i = 0; i < bars.length; i++) {
                bars[i].updateSlots();
            }
        }
        AppState.saveSettings();
    }

    private void menuKey(int keyCode, int code, int action) {
        int focus = 0;
        while (focus < menuWidgets.length - 1 && !menuWidgets[focus].focused) {
            focus++;
        }
        Widget item = menuWidgets[focus];

        if (item.handleKey(keyCode)) {
            if (item.focused) {
                apply((ToggleItem) item);
            } else {
                // The item gave the focus up on Up or Down: pass it on that way.
                int step = (action == Canvas.UP) ? -1 : 1;
                do {
                    focus = (focus + step + menuWidgets.length) % menuWidgets.length;
                } while (!menuWidgets[focus].enabled);
                menuWidgets[focus].setFocused(true);
            }
        } else if (code == -7) {
            softKey(4);
        } else if (code == -3 || action == Canvas.LEFT) {
            softKey(2);
        }
    }

    protected void keyPressed(int keyCode) {
        int code = AppState.normalizeKeyCode(keyCode);
        int action = AppState.getGameActionCode(keyCode);

        if (mode == MENU) {
            menuKey(keyCode, code, action);
        } else if (code == -6) {
            softKey(0);
        } else if (code == -7) {
            softKey(4);
        } else if (mode == ABOUT) {
            aboutView.handleKey(keyCode);
        } else if (code == -8) {
            if (word.length() > 0) {
                word.setLength(word.length() - 1);
                wordChanged();
            }
        } else if (code == -1 || action == Canvas.UP) {
            view.moveCaretUp();
        } else if (code == -2 || action == Canvas.DOWN) {
            view.moveCaretDown();
        } else if (code == -3 || action == Canvas.LEFT) {
            reverse();
        } else if (code == -4 || action == Canvas.RIGHT) {
            crossSearch();
        } else if (code == -5 || action == Canvas.FIRE) {
            search();
        } else if (keyCode > 0 && !AppState.isDialKey(keyCode)
                && (AppState.getBoldFont().charToCode((char) keyCode) != 62 || keyCode == ' ')) {
            word.append((char) keyCode);
            wordChanged();
        }
        repaint();
    }

    protected void pointerPressed(int px, int py) {
        bars[mode].pointerDrag(px, py);
        if (mode == MAIN && py >= view.getY() && py < view.getY() + view.getHeight()) {
            view.handlePointer(px, py);
        } else if (mode == MENU) {
            for (int i = 0; i < menuWidgets.length; i++) {
                if (menuWidgets[i].enabled && menuWidgets[i].contains(px, py)) {
                    for (int j = 0; j < menuWidgets.length; j++) {
                        menuWidgets[j].setFocused(i == j);
                    }
                    ToggleItem item = (ToggleItem) menuWidgets[i];
                    item.toggled = !item.toggled;
                    apply(item);
                }
            }
        }
        repaint();
    }

    protected void pointerDragged(int px, int py) {
        bars[mode].pointerDrag(px, py);
        repaint();
    }

    protected void pointerReleased(int px, int py) {
        SlotPanel bar = bars[mode];
        bar.pointerDrag(-1, -1);
        for (int i = 0; i < bar.slots.length; i++) {
            if (bar.slots[i] != null && bar.slots[i].contains(px, py)) {
                softKey(bar.slots[i].slot);
                return;
            }
        }
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (mode == MAIN) {
            AppState.getBoldFont().drawString(g, word.toString(), AppState.MARGIN + AppState.PADDING,
                    AppState.ITEM_SPACING);
            view.paint(g, 0, 0);
        } else if (mode == MENU) {
            byte[] title = AppState.getEncodedString(9);
            AppState.getBoldFont().drawBytes(g, title,
                    (getWidth() - AppState.getBoldFont().bytesWidth(title)) / 2, AppState.MARGIN);
            for (int i = 0; i < menuWidgets.length; i++) {
                menuWidgets[i].paint(g, 0, 0);
            }
        } else {
            aboutView.paint(g, 0, 0);
        }
        bars[mode].paint(g, 0, 0);
    }
}
