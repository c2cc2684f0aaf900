import javax.microedition.lcdui.Graphics;

/**
 * A soft-key bar label: one UI string in the bold font, placed along the bar by its align (0 at
 * the left edge, 2 in the middle, 4 at the right edge).
 */
public final class MenuItem extends Widget {

    public int textIndex;
    public byte slot;
    private byte[] text;

    public MenuItem(Widget bar, int textIndex) {
        super(bar, bar.x, bar.y, bar.width, bar.height);
        this.textIndex = textIndex;
        slot = 0;
        enabled = true;
        refresh();
    }

    public final void attach(byte slot, int align) {
        this.slot = slot;
        setAlign((byte) align);
    }

    /**
     * Takes the label again in the current UI language.
     */
    public final void refresh() {
        text = AppState.getEncodedString(textIndex);
    }

    private int textWidth() {
        return AppState.getBoldFont().bytesWidth(text);
    }

    private int textX() {
        return x + AppState.PADDING + (width - 2 * AppState.PADDING - textWidth()) * align / 4;
    }

    public final boolean contains(int px, int py) {
        return px >= textX() - 2 && px <= textX() + textWidth() + 2 && py >= y && py <= y + height;
    }

    /**
     * Highlights the label while the pointer is over it.
     */
    public final void onPointer(int px, int py) {
        setFocused(contains(px, py));
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (focused) {
            g.setColor(0x7799CC);
            g.fillRect(offsetX + textX() - 2, offsetY + y, textWidth() + 4, height);
        }
        AppState.getBoldFont().drawBytes(g, text, offsetX + textX(),
                offsetY + y + (height - AppState.getBoldFont().lineHeight) / 2);
    }
}
