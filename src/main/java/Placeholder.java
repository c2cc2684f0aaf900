/*
 * A widget that paints nothing and handles no keys, passing only its height to Widget.
 */
import javax.microedition.lcdui.Graphics;

public final class Placeholder extends Widget {
  public Placeholder(int height) {
    super(null, 0, 0, 0, height);
  }


  public final boolean handleKey(int keyCode) {
    return false;
  }


  public final void paint(Graphics g, int px, int py) {}
}
