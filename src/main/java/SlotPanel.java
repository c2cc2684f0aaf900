/*
 * Holds up to five MenuItem slots in a fixed array, fills its area with one color and paints each
 * filled slot over it in slot order. Each setSlotN attaches the item with its slot number and the
 * given align, and paint then sets every item's align to its slot number before painting it.
 * Pointer drags go to every filled slot, and keys are never consumed.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotPanel extends Widget {

    public MenuItem[] slots;

    public SlotPanel(int x, int y, int width, int height) {
        super(null, x, y, width, height);
        // All five slots start empty; only filled slots are painted, refreshed or given drags.
        slots = new MenuItem[]{null, null, null, null, null};
    }

    public final void setSlot0(MenuItem item, int align) {
        item.attach((byte) 0, align);
        slots[0] = item;
    }

    public final void setSlot1(MenuItem item, int align) {
        item.attach((byte) 1, align);
        slots[1] = item;
    }

    public final void setSlot2(MenuItem item, int align) {
        item.attach((byte) 2, align);
        slots[2] = item;
    }

    public final void setSlot3(MenuItem item, int align) {
        item.attach((byte) 3, align);
        slots[3] = item;
    }

    public final void setSlot4(MenuItem item, int align) {
        item.attach((byte) 4, align);
        slots[4] = item;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        g.setColor(12303291);
        g.fillRect(x + offsetX, y + offsetY, getWidth(), getHeight());

        if (slots[0] != null) {
            slots[0].setAlign((byte) 0);
        }
        if (slots[1] != null) {
            slots[1].setAlign((byte) 1);
        }
        if (slots[2] != null) {
            slots[2].setAlign((byte) 2);
        }
        if (slots[3] != null) {
            slots[3].setAlign((byte) 3);
        }
        if (slots[4] != null) {
            slots[4].setAlign((byte) 4);
        }

        byte i = 0;
        while (i < 5) {
            if (slots[i] != null) {
                slots[i].paint(g, offsetX, offsetY);
            }
            i++;
        }
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final void pointerDrag(int mx, int my) {
        for (int i = 0; i < 5; i++) {
            if (slots[i] != null) {
                slots[i].onPointer(mx, my);
            }
        }
    }

    /**
     * Calls refresh on each filled slot in slot order.
     */
    public final void updateSlots() {
        for (int i = 0; i < 5; i++) {
            if (slots[i] != null) {
                slots[i].refresh();
            }
        }
    }
}
