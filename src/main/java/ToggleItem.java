/*
 * A focusable on/off switch: a bold-font label beside one of two icons loaded from
 * AppState.switchImages, where toggled picks the icon. handleKey flips toggled on a few keys while
 * the item is enabled and focused, and paint marks the label focused only for its own draw. Width
 * and height come from the label and the first icon.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleItem extends Widget {

    public LabelView label;
    public Image[] icons;
    public boolean toggled;

    public ToggleItem(Widget parent, int x, int y, int width, int height) {
        // Height 0 is passed up; the given height goes to the label, and getHeight reports the
        // label's height.
        super(parent, x, y, width, 0);
        icons = new Image[]{null, null};
        toggled = false;
        enabled = true;
        setFocused(false);
        label = new LabelView(this, 0, 0, height, AppState.getBoldFont());

        try {
            icons[0] = Image.createImage(AppState.switchImages[0]);
            icons[1] = Image.createImage(AppState.switchImages[1]);
        } catch (IOException e) {
            icons[0] = null;
            icons[1] = null;
        }
    }

    public final boolean handleKey(int keyCode) {
        if (!isActive()) {
            return false;
        }

        // Only the listed key and action codes flip the state. Up or Down on a negative key code
        // drops focus and consumes the key.
        if (AppState.normalizeKeyCode(keyCode) != -5
                && AppState.normalizeKeyCode(keyCode) != -6
                && AppState.getGameActionCode(keyCode) != Canvas.RIGHT
                && AppState.getGameActionCode(keyCode) != Canvas.FIRE) {
            // Up or Down only drop focus for negative key codes; other keys are left unconsumed.
            if (keyCode < 0 && (AppState.getGameActionCode(keyCode) == Canvas.UP
                    || AppState.getGameActionCode(keyCode) == Canvas.DOWN)) {
                setFocused(false);
                return true;
            }
            return false;
        }

        // Each of the four accepted keys flips the state and is consumed.
        toggled = !toggled;
        return true;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (isActive()) {
            label.focused = true;
        }

        int iconIdx = toggled ? 1 : 0;
        // The label starts 4 pixels right of the icon, and the icon is drawn 2 pixels below the
        // top.
        label.paint(g, offsetX + x + icons[iconIdx].getWidth() + 4, offsetY + getY());
        g.drawImage(icons[iconIdx], offsetX + x, offsetY + getY() + 2, 20);
        // Reset after drawing, so the label's flag only reflects this paint.
        label.focused = false;
    }

    public final int getWidth() {
        return label.getWidth() + 6 + icons[0].getWidth();
    }

    public final void setSize(int width) {
        // The label gets the width left after the item's x offset, the icon and the 4-pixel gap
        // that paint leaves.
        label.setSize(width - x - icons[0].getWidth() - 4);
    }

    public final int getHeight() {
        return label.getHeight();
    }
}
