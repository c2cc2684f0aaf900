/*
 * Draws one UI string, looked up by textIndex in the current language, in its own font. While
 * focused, it fills a highlight behind the text. Its width is the text width or the width given to
 * setSize, whichever is larger, and its height is one font line.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One UI string in the given font, highlighted while focused.
 */
public final class LabelView extends Widget {

    public int textIndex;
    public BitmapFont font;

    public LabelView(Widget parent, int x, int y, int textIndex, BitmapFont font) {
        super(parent, x, y, 0, 0);
        this.textIndex = textIndex;
        this.font = font;
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (focused) {
            g.setColor(0xA0C8F0);
            // The highlight reaches one pixel beyond the text on each side and covers the full
            // line height.
            g.fillRect(offsetX + x - 1, offsetY + y, getWidth() + 2, getHeight());
        }
        font.drawBytes(g, AppState.getEncodedString(textIndex), offsetX + x, offsetY + y);
    }

    public final int getWidth() {
        // After setSize(40), a 25-pixel label reports 40 and a 60-pixel label reports 60.
        return Math.max(width, font.bytesWidth(AppState.getEncodedString(textIndex)));
    }

    public final void setSize(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return font.lineHeight;
    }
}
