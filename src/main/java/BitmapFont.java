import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: one image holds all glyphs, located by per-code offsets; codes come from
 * charToCode.
 */
public class BitmapFont {
  // Public font data
  public byte[] charWidths = null;            // Width of each character
  public byte lineHeight = 0;                 // Height of a line
  public Image glyphImage = null;             // Character image
  public byte[] xOffsets = null;              // X offsets in the image
  public byte[] yOffsets = null;              // Y offsets in the image


  /**
   * Arrays and the image are shared with the source font, not copied.
   */
  public BitmapFont(BitmapFont font) {
    copyFrom(font);
  }


  public void copyFrom(BitmapFont font) {
    lineHeight = font.lineHeight;
    charWidths = font.charWidths;
    xOffsets = font.xOffsets;
    yOffsets = font.yOffsets;
    glyphImage = font.glyphImage;
  }


  // Load the font data
  public final void load(String font) throws IOException {
    // Open a file with bitmap font metadata specification
    InputStream is = getClass().getResourceAsStream(font);

    // Read the number of elements
    int l = is.read();
    charWidths = new byte[l];

    for (int i = 0; i < l; i++) charWidths[i] = (byte)is.read();

    // Read the line height
    lineHeight = (byte) is.read();

    int len = is.read();
    String name = "";
    for (int i = 0; i < len; i++) name += (char)is.read();

    // Load the image that carries the bitmap
    glyphImage = Image.createImage("/font" + name);

    // Compute X and Y position of each character in the image
    xOffsets = new byte[l];
    yOffsets = new byte[l];

    short x = 0;
    short y = 0;

    // Infer coordinates of every character in the mapping image
    for (int i = 0; i < l; i++) {
      if (x + charWidths[i] > glyphImage.getWidth()) {
        x = 0;
        y++;
      }

      // Offsets are stored as bytes; drawing takes x modulo 256 to read back values up to 255.
      xOffsets[i] = (byte)x;
      yOffsets[i] = (byte)(y * lineHeight);
      x += charWidths[i];
    }

    is.close();
  }


  // The constructor
  public BitmapFont(String fontFile) throws IOException {
    load(fontFile);
  }


  // Single character width
  public final int glyphWidth(byte b) {
    if ((b >= 0) && (b < charWidths.length)) return charWidths[b];
    return 0;
  }


  // X offset of the character in the mapping image
  private int xOffset(byte b) {
    if ((b >= 0) && (b < charWidths.length)) return xOffsets[b];
    return 0;
  }


  // Y offset for the alphabet character in the mapping image
  private int yOffset(byte b) {
    if ((b >= 0) && (b < charWidths.length)) return yOffsets[b];
    return 0;
  }


  // Calculate a width of a specified string
  public final int stringWidth(final String s) {
    if ((s == null) || (s.length() == 0)) return 0;

    int l = 0;
    for (int i = 0; i < s.length(); i++) {
      l += glyphWidth(charToCode(s.charAt(i))) + 1;
    }
    // Each glyph adds one pixel of spacing except the last; widths 3 and 4 give 8.
    return l - 1;
  }


  // Calculate a width of array of bytes
  public final int bytesWidth(byte[] s) {
    return bytesWidthRange(s, 0, s.length);
  }


  // Calculate a width of array of bytes from certain range of positions
  public final int bytesWidthRange(byte[] s, int offset, int length) {
    if ((s == null) || (s.length == 0)) return 0;
    int l = 0;

    // Add the length of all character glyphs in the byte data
    int a;
    // Indexes wrap at the double buffer size so a range over a PagedFile buffer can be measured.
    for (int i = 0; (i < length) && ((a = (i + offset) % AppState.doubleBufferSize) < s.length); i++) {
      l += glyphWidth(s[a]) + 1;
    }

    return l - 1;
  }


  // Single character width
  public final int charWidth(char c) {
    return glyphWidth(charToCode(c));
  }


  // Get the advance for a character
  public final int advance(byte b) {
    return glyphWidth(b) + 1;
  }


  // Translate supported character to a byte code
  public byte charToCode(char c) {
    if ((c >= 'a') && (c <= 'z')) return (byte)(c - 'a');
    if ((c >= 'A') && (c <= 'Z')) return (byte)(26 + c - 'A');
    if ((c >= '0') && (c <= '9')) return (byte)(52 + c - '0');
    if ((c >= ' ') && (c <= '/')) return (byte)(62 + c - ' ');
    if ((c >= ':') && (c <= '@')) return (byte)(78 + c - ':');
    if ((c >= '[') && (c <= '`')) return (byte)(85 + c - '[');
    if ((c >= '{') && (c <= '~')) return (byte)(91 + c - '{');

    // Convert special characters
    switch (c) {
      case 'Á': return 110;
      case 'É': return 111;
      case 'Í': return 112;
      case 'Ó': return 113;
      case 'Ú': return 114;
      case 'Ý': return 115;
      case 'á': return 95;
      case 'é': return 96;
      case 'í': return 97;
      case 'ó': return 98;
      case 'ú': return 99;
      case 'ý': return 100;
      case 'č': return 101;
      case 'Č': return 116;
      case 'ď': return 102;
      case 'Ď': return 117;
      case 'Ě': return 118;
      case 'ě': return 103;
      case 'Ň': return 119;
      case 'ň': return 104;
      case 'Ř': return 120;
      case 'ř': return 105;
      case 'Š': return 121;
      case 'š': return 106;
      case 'Ť': return 122;
      case 'ť': return 107;
      case 'Ů': return 123;
      case 'ů': return 108;
      case 'Ž': return 124;
      case 'ž': return 109;
      // Unsupported characters become 62, the space code.
      default: return 62;
    }
  }


  // Translate byte code to a character
  public static char codeToChar(byte code) {
    if ((code >= 0) && (code <= 'z' - 'a')) return (char)('a' + code);
    if ((code >= 26) && (code <= 'Z' - 'A' + 26)) return (char)('a' + code - 26);
    if ((code >= 52) && (code <= '9' - '0' + 52)) return (char)('0' + code - 52);
    if ((code >= 62) && (code <= '/' - ' ' + 62)) return (char)(' ' + code - 62);
    if ((code >= 78) && (code <= '@' - ':' + 78)) return (char)(':' + code - 78);
    if ((code >= 85) && (code <= '`' - '[' + 85)) return (char)('[' + code - 85);
    if ((code >= 91) && (code <= '~' - '{' + 91)) return (char)('{' + code - 91);

    switch (code) {
      case 110: return 'á';
      case 111: return 'é';
      case 112: return 'í';
      case 113: return 'ó';
      case 114: return 'ú';
      case 115: return 'ý';
      case 95:  return 'á';
      case 96:  return 'é';
      case 97:  return 'í';
      case 98:  return 'ó';
      case 99:  return 'ú';
      case 100: return 'ý';
      case 101: return 'č';
      case 116: return 'č';
      case 102: return 'ď';
      case 117: return 'ď';
      case 103: return 'ě';
      case 118: return 'ě';
      case 104: return 'ň';
      case 119: return 'ň';
      case 105: return 'ř';
      case 120: return 'ř';
      case 106: return 'š';
      case 121: return 'š';
      case 107: return 'ť';
      case 122: return 'ť';
      case 108: return 'ů';
      case 123: return 'ů';
      case 109: return 'ž';
      case 124: return 'ž';
    }

    return ' ';
  }


  // Translate byte array to a string
  public final String decodeBytes(byte[] bytes, int offset, int length) {
    String s = "";
    int i;
    for (i = 0; i < length; i++) {
      int a;
      if ((a = (offset + i) % AppState.doubleBufferSize) >= bytes.length) break;
      s += codeToChar(bytes[a]);
    }
    return s;
  }


  // Translate string to a byte representation
  public final byte[] encode(String s) {
    byte[] ret = new byte[s.length()];
    encodeInto(s, ret);
    return ret;
  }


  // Specify a fill-in of byte array
  public final int encodeInto(String s, byte[] b) {
    for (int i = 0; (i < s.length()) && (i < b.length); i++) {
      b[i] = charToCode(s.charAt(i));
    }
    // Returns the string length even when b is shorter and fewer bytes were written.
    return s.length();
  }


  // Draw a string with the font
  public final void drawString(Graphics g, final String s, final int x, final int y) {
    drawBytes(g, encode(s), x, y);
  }


  // Draw bytes with the font mapping the input byte data to characters
  public final void drawBytes(Graphics g, final byte[] b, final int x, final int y) {
    if (b == null) return;
    drawBytesScaled(g, b, 0, b.length, x, y, 10);
  }


  // Draw bytes; the scale argument is not used
  public final void drawBytesScaled(Graphics g, final byte[] b, final int offset, final int length, final int x, final int y, int scaleX) {
    // Draw the string
    drawBytesClipped(g, b, offset, length, x, y);
  }


  // Draw bytes with the font in the boundaries denoted by the clipping region of the graphics context
  public final void drawBytesClipped(Graphics g, final byte[] b, final int offset, final int length, final int x, final int y) {
    if (b == null) return;

    // Remember the original clipping region
    int pcx = g.getClipX();
    int pcy = g.getClipY();
    int pcw = g.getClipWidth();
    int pch = g.getClipHeight();

    // Default pointer
    int p = 0;

    // Draw the string
    int a;
    // Bytes outside the glyph table are skipped and take no space.
    for (int i = 0; i < length; i++) {
      if (((a = (i + offset) % AppState.doubleBufferSize) < b.length) && (b[a] <= charWidths.length - 1) && (b[a] >= 0)) {
        // Prepare coordinates for the glyph
        int xCoord = x + p;
        int width = glyphWidth(b[a]);
        int yCoord = y;
        int height = lineHeight;

        // Check if the glyph is out of the clipping region
        if (xCoord < pcx) { width -= (pcx - xCoord); xCoord = pcx; if (width < 0) width = 0; }
        if (yCoord < pcy) { height -= (pcy - yCoord); yCoord = pcy; if (height < 0) height = 0; }

        // Clip it also from bottom and right
        if (xCoord + width > pcx + pcw) {
          width = - xCoord + pcx + pcw;
        }

        if (yCoord + height > pcy + pch) {
          height = - yCoord + pcy + pch;
        }

        // Set the clipping accordingly
        g.setClip(xCoord, yCoord, width, height);

        // Draw the glyph
        g.drawImage(glyphImage, x - (256 + xOffset(b[a])) % 256 + p, y - yOffset(b[a]), Graphics.LEFT | Graphics.TOP);

        // Remember the position of the next attached character
        p += glyphWidth(b[a]) + 1;
      }
    }

    // Restore the original clipping region
    g.setClip(pcx, pcy, pcw, pch);
  }
}
