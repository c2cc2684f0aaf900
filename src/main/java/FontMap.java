import java.io.IOException;

/**
 * The BitmapFont of the pronunciation font.
 */
public final class FontMap extends BitmapFont {

    public FontMap(String fontFile) throws IOException {
        super(fontFile);
    }

    /**
     * Shares the arrays and the image of the given font, as BitmapFont's copy does.
     */
    public FontMap(BitmapFont font) {
        super(font);
    }
}
