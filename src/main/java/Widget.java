/*
 * Base for widgets with a position, size, align, parent and enabled and focused flags; subclasses
 * supply paint and handleKey. Focus can only be gained while enabled, and isActive needs both
 * flags.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public int x;
    public int y;
    public int width;
    public int height;
    public byte align;
    public boolean enabled;
    public boolean focused;
    public Widget parent;

    public Widget(Widget parent, int x, int y, int width, int height) {
        this.align = 0;
        this.enabled = false;
        this.focused = false;
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void paint(Graphics g, int offsetX, int offsetY);

    public abstract boolean handleKey(int keyCode);

    public void setSize(int h) {
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public final boolean isActive() {
        if (enabled && focused) {
            return true;
        }
        return false;
    }

    public final void setFocused(boolean state) {
        // A disabled widget can't take focus, and enabling it later doesn't restore focus by
        // itself.
        focused = enabled && state;
    }

    /**
     * The base ignores alignMode.
     */
    public void setFocusedAligned(boolean state, byte alignMode) {
        setFocused(state);
    }

    public void setAlign(byte alignMode) {
        this.align = alignMode;
    }

    /**
     * Horizontally the test covers the whole content area from AppState, not the widget's own x
     * and width; vertically it uses getY and getHeight, so subclass overrides apply.
     */
    public boolean contains(int px, int py) {
        if (px >= AppState.getContentOffsetX()
                && px <= AppState.getContentOffsetX() + AppState.getContentWidth()
                && py >= getY()
                && py <= getY() + getHeight()) {
            return true;
        }
        return false;
    }
}
