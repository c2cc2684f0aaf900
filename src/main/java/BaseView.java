/**
 * Framed text view: a frame EDGE_WIDTH pixels wide, AppState.PADDING inside it, and as many rows
 * of the normal font as the text area holds.
 */
public abstract class BaseView extends Widget {

    public static final int EDGE_WIDTH = 2;

    public byte ringSize;
    public int topIndex;
    public int visibleLines;
    public int lineSpacing;
    public int contentX;
    public int contentY;
    public int iconIndex;
    public int extraRender;

    public BaseView(Widget parent, int x, int y, int width, int height) {
        super(parent, x, y, width, height);
        measure();
    }

    /**
     * Sizes the text area again, after a font change.
     */
    public void relayout() {
        measure();
    }

    private void measure() {
        contentX = EDGE_WIDTH + AppState.PADDING;
        contentY = EDGE_WIDTH + AppState.PADDING;
        lineSpacing = AppState.getNormalFont().lineHeight;
        visibleLines = getTextHeight() / lineSpacing;
    }

    public int getTextWidth() {
        return width - 2 * contentX;
    }

    public int getTextHeight() {
        return height - 2 * contentY;
    }

    /**
     * The text area's corner, relative to the view.
     */
    public int originX() {
        return contentX;
    }

    public int originY() {
        return contentY;
    }

    public boolean handleKey(int keyCode) {
        return false;
    }
}
