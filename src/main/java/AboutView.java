/*
 * Shows the about text from AppState.getAboutPage() in a framed box and scrolls it one line per Up
 * or Down press. handleKey keeps topIndex between 0 and the page's line count minus visibleLines.
 * paint draws up to visibleLines lines from topIndex, clipped to the text area, and then puts the
 * caller's clip back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The about pages of the UI language in a frame, scrolled a line at a time by Up and Down.
 */
public final class AboutView extends BaseView {

    public AboutView(int x, int y, int width, int height) {
        super(null, x, y, width, height);
    }

    public final boolean handleKey(int keyCode) {
        int action = AppState.getGameActionCode(keyCode);
        // Up is consumed even when already at the top, so GameScreen gets true and nothing else
        // handles the key.
        if (AppState.normalizeKeyCode(keyCode) == -1 || action == Canvas.UP) {
            if (topIndex > 0) {
                topIndex--;
            }
            return true;
        }
        if (AppState.normalizeKeyCode(keyCode) == -2 || action == Canvas.DOWN) {
            // This stops the last line at the bottom of the box: with 30 lines and 8 visible,
            // topIndex stops at 22.
            if (topIndex + visibleLines < AppState.getAboutPage().getLineCount()) {
                topIndex++;
            }
            return true;
        }
        return false;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        int left = offsetX + x;
        int top = offsetY + getY();
        g.setColor(16777215);
        g.fillRect(left, top, width, height);
        g.setColor(4473924);
        // Subtracting one keeps the outline inside the filled width and height.
        g.drawRect(left, top, width - 1, height - 1);

        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        // Clipping to the text area keeps a line wider than getTextWidth() off the frame, and the
        // clip saved above is restored after the loop.
        g.setClip(left + originX(), top + originY(), getTextWidth(), getTextHeight());
        TextPager pager = AppState.getAboutPage();
        for (int i = 0; i < visibleLines && topIndex + i < pager.getLineCount(); i++) {
            AppState.getNormalFont().drawBytes(g, pager.getLine(topIndex + i),
                    left + contentX, top + contentY + i * lineSpacing);
        }
        g.setClip(savedX, savedY, savedW, savedH);
    }
}
