/*
 * Holds the application's shared static state: fonts, flag icons, the UI strings in two languages
 * with their bold-font encodings, layout metrics, key-code translation and persisted settings.
 * Fonts must be loaded first. buildEncodedStrings() and the about-page pagers read them through
 * getBoldFont() and getNormalFont(). The canvas width must also be set before initialize(),
 * because updateContentWidth() reads it. detectKeyLayout() sets keyLayout, which
 * normalizeKeyCode(), isDialKey() and getGameActionCode() then branch on. saveSettings() and
 * loadSettings() write and read one record in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

///
///     AppState.java
///
///     Application-wide utilities. Strings. Various constants. Image caching.
///
public abstract class AppState {

	///
	/// Fonts are created once and reloaded in place when the font size changes.
	///
	private static BitmapFont normalFont = null, boldFont = null;
	private static FontMap pronunciationFont = null, boldPronunciationFont = null;

	public static BitmapFont getNormalFont() { return normalFont; }
	public static BitmapFont getBoldFont() { return boldFont; }

	/**
	 * The getter's return type only compiles because FontMap is assignable to BitmapFont.
	 */
	public static BitmapFont getPronunciationFont() { return pronunciationFont; }
	public static BitmapFont getBoldPronunciationFont() { return boldPronunciationFont; }

	///
	/// Language flag icons, normal and highlighted:
	///
	private static Image normalIcons[] = null, redIcons[] = null;
	/**
	 * Both icon arrays stay null until initialize() fills them, and they are indexed by the CZECH
	 * and ENGLISH constants.
	 */
	public static Image getNormalIcon(int i) { return normalIcons[i]; }
	public static Image getRedIcon(int i) { return redIcons[i]; }

	///
	/// Data buffer size, adjustable through setBufferSize():
	///
	public static short bufferSize = 5120;
	/**
	 * Computed once at class load, giving 10240. Only setBufferSize() recomputes it, and the short
	 * cast wraps for sizes above 16383.
	 */
	public static short doubleBufferSize = (short) (bufferSize * 2);
	public static final String DATA_FILES[] = { "/data/A", "/data/B" };

	/**
	 * A FONT_SIZE of 0 picks the small font files, and any other value picks the "l"-prefixed
	 * large ones. The first call constructs the fonts. Later calls load into the same objects, so
	 * references already handed out by the getters keep pointing at the current fonts.
	 */
	public static void loadFonts() throws IOException {

		if (FONT_SIZE == 0) {
			if (normalFont == null) {

				normalFont = new BitmapFont("/font/n.dat");
				boldFont = new BitmapFont("/font/b.dat");

				pronunciationFont = new FontMap("/font/p.dat");
				// The bold pronunciation font shares the pronunciation font's data, which is copied
				// again on every reload.
				boldPronunciationFont = new FontMap(pronunciationFont);

			} else {

				normalFont.load("/font/n.dat");
				boldFont.load("/font/b.dat");

				pronunciationFont.load("/font/p.dat");
				boldPronunciationFont.copyFrom(pronunciationFont);
			}
		} else {

			if (normalFont == null) {

				normalFont = new BitmapFont("/font/ln.dat");
				boldFont = new BitmapFont("/font/lb.dat");

				pronunciationFont = new FontMap("/font/lp.dat");
				boldPronunciationFont = new FontMap(pronunciationFont);

			} else {

				normalFont.load("/font/ln.dat");
				boldFont.load("/font/lb.dat");

				pronunciationFont.load("/font/lp.dat");
				boldPronunciationFont.copyFrom(pronunciationFont);
			}
		}
	}

	///
	/// Which key layout the device uses, as detected by detectKeyLayout().
	/// -1 means no known layout was recognized.
	///
	private static int keyLayout = 0;

	public static int getKeyLayout() { return keyLayout; }

	/**
	 * The three probes run in the order 0, 2, 1, and each match overwrites keyLayout. If several
	 * layouts match, layout 1 beats 2, and 2 beats 0. A probe that throws is simply skipped.
	 */
	public static void detectKeyLayout(Canvas c) {

		///
		/// Each known layout is probed by checking the game actions
		/// of its key codes; unsupported codes throw IllegalArgumentException.
		///

		keyLayout = -1;

		try {
			if ((c.getGameAction(-5) == Canvas.FIRE) && (c.getGameAction(-1) == Canvas.UP)
					&& (c.getGameAction(-2) == Canvas.DOWN) && (c.getGameAction(-3) == Canvas.LEFT)
					&& (c.getGameAction(-4) == Canvas.RIGHT)) {

				keyLayout = 0;
			}
		} catch (IllegalArgumentException e) {
		}

		try {
			if ((c.getGameAction(-20) == Canvas.FIRE) && (c.getGameAction(-1) == Canvas.UP)
					&& (c.getGameAction(-6) == Canvas.DOWN) && (c.getGameAction(-2) == Canvas.LEFT)
					&& (c.getGameAction(-5) == Canvas.RIGHT)) {

				keyLayout = 2;
			}
		} catch (IllegalArgumentException e) {
		}

		try {
			if ((c.getGameAction(-26) == Canvas.FIRE)
					&& (c.getGameAction(-59) == Canvas.UP)
					&& (c.getGameAction(-60) == Canvas.DOWN)
					&& (c.getGameAction(-61) == Canvas.LEFT)
					&& (c.getGameAction(-62) == Canvas.RIGHT)) {

				keyLayout = 1;
			}
		} catch (IllegalArgumentException e) {
		}
	}

	///
	/// Image shown while waiting.
	///
	private static Image waitImage = null;

	///
	/// The application's main canvas:
	///
	public static GameScreen screen = null;

	///
	/// Loads images, encodes the UI strings and builds the about pages.
	/// Returns the detected key layout.
	///
	public static int initialize(GameScreen _screen) throws IOException {

		// Icons are indexed by language constant, so CZECH (0) and ENGLISH (1) each get a normal
		// and a highlighted image.
		normalIcons = new Image[LANGUAGE_COUNT];
		normalIcons[CZECH] = Image.createImage(czImagePaths[0]);
		normalIcons[ENGLISH] = Image.createImage(gbImagePaths[0]);

		redIcons = new Image[LANGUAGE_COUNT];
		redIcons[CZECH] = Image.createImage(czImagePaths[1]);
		redIcons[ENGLISH] = Image.createImage(gbImagePaths[1]);

		waitImage = Image.createImage("/images/wait.png");


		// Reads getCanvasWidth(), so setCanvasWidth() must already have been called.
		AppState.updateContentWidth();


		///
		/// Keep this one alive always:
		///
		screen = _screen;

		// Needs the bold font from loadFonts(), or getBoldFont() returns null and encoding fails.
		buildEncodedStrings(CZECH);
		buildEncodedStrings(ENGLISH);

		///
		/// One pager per language is kept alive.
		///

		aboutPages[0] = new TextPager(ABOUT_FILES[0], screen.getWidth() - 2 * (AboutView.EDGE_WIDTH + PADDING + MARGIN));
		// Each pager reads and encodes a whole resource, so collection is requested between the
		// two builds to limit peak memory.
		System.gc();

		aboutPages[1] = new TextPager(ABOUT_FILES[1], screen.getWidth() - 2 * (AboutView.EDGE_WIDTH + PADDING + MARGIN));
		System.gc();

		// Returns keyLayout as it currently stands, which is 0 unless detectKeyLayout() ran
		// earlier.
		return keyLayout;
	}

	///
	/// Returns the pager containing current language.
	///
	public static final String ABOUT_FILES[] = { "/about.en", "/about.cz" };
	/**
	 * Indexed by the language index and null until initialize() runs.
	 */
	private static TextPager aboutPages[] = { null, null };

	public static TextPager getAboutPage() { return aboutPages[getLanguageIndex()]; }

	public static Image getWaitImage() { return waitImage; }

	/**
	 * Both rows must keep the same length and order, because getUiString() and getEncodedString()
	 * use one index for either language.
	 */
	public static final String[][] uiStrings = {
		{
			"Reverse", "Menu", "Quit", "Ok", "Back",
			"Menu", "UI language", "English", "\u010cesky",
			"MENU", "Cross search", "About",

			"Options", "OPTIONS", "Active dictionary",
			"Search", "Search type", "Instant", "Delayed", "On demand",

			"Licence", "Font size", "Small", "Large"
		},
		{
			"Otoč", "Menu", "Konec", "Ok", "Zpět",
			"Menu", "Jazyk prostředí", "English", "\u010cesky",
			"MENU", "Křížové hledání", "O KODi CE",
			
			"Nastavení", "NASTAVENÍ", "Aktivní slovník",
			"Hledej", "Hledání", "Průběžné", "Opožděné", "Na vyžádání",

			"Licence", "Velikost písma", "Malé", "Velké"
		}
	};

	/**
	 * After initialize(), encodedStrings[lang][j] holds the bold-font bytes of uiStrings[lang][j].
	 */
	public static byte encodedStrings[][][] =		{ null, null };

	private static void buildEncodedStrings(int lang) {

		encodedStrings[lang] = new byte[AppState.uiStrings[lang].length][];

		for (int j = 0; j < AppState.uiStrings[lang].length; j++) {

			encodedStrings[lang][j] = getBoldFont().encode(AppState.uiStrings[lang][j]);
		}
	}

	public static GameScreen getScreen() { return screen; }

	/**
	 * The only path that keeps doubleBufferSize equal to twice bufferSize.
	 */
	public static void setBufferSize(short size, byte _sizeFactor) {

		AppState.bufferSize = size;
		AppState.sizeFactor = _sizeFactor;
		AppState.doubleBufferSize = (short) (AppState.bufferSize * 2);
	}

	public static short sizeFactor = 1;

	/**
	 * Codes 52 to 61 map to keys 0 to 9, so they sort first. Codes below 26 are shifted up by 26
	 * so they share a range with 26 to 51. After folding, any code of 54 or above collapses to key
	 * 0, and the rest gain 26. For example, 3 becomes 29 and then 55, while 110 folds to 26 and
	 * then 52.
	 */
	public static byte toSortKey(byte b) {

		if ((b >= 26 + 26) && (b < 26 + 36)) {

			return (byte) (b - 26 - 26);
		}

		if (b < 26) { b += 26; }

		///
		/// Fold accented letters onto their base letters.
		///
		switch (b) {

			case 95:
			case 110: b = 26; break;

			case 96:
			case 103:
			case 111:
			case 118: b = 30; break;

			case 97:
			case 112: b = 34; break;

			case 98:
			case 113: b = 40; break;

			case 99:
			case 108:
			case 114:
			case 123: b = 46; break;

			case 100:
			case 115: b = 50; break;

			case 101:
			case 116: b = 28; break;

			case 102:
			case 117: b = 29; break;

			case 104:
			case 119: b = 39; break;

			case 105:
			case 120: b = 43; break;

			case 106:
			case 121: b = 44; break;

			case 107:
			case 122: b = 45; break;

			case 109:
			case 124: b = 51; break;

			default:
		}

		if (b >= 54) { return 0; }

		return (byte) (b + 26);
	}

	/**
	 * Compares byte by byte on sort keys. The first differing key decides, and if one array is a
	 * prefix of the other, the shorter sorts first. For example, {3} against {3, 0} ties on the
	 * first byte and returns -1. Folded codes compare equal.
	 */
	public static int compareStrings(byte a[], byte b[]) {

		int minLength = a.length;
		if (b.length < a.length) { minLength = b.length; }

		for (int i = 0; i < minLength; i++) {

			if (toSortKey(a[i]) < toSortKey(b[i])) {

				return -1;

			} else if (toSortKey(a[i]) > toSortKey(b[i])) {

				return 1;
			}
		}

		if (a.length < b.length) { 
			
			return -1;

		} else if (a.length > b.length) {

			return 1;

		} else {

			return 0;
		}
	}

	///
	/// Maps device-specific key codes onto the generic negative codes
	/// used by the rest of the application. Unknown keys give Integer.MAX_VALUE.
	///
	public static int normalizeKeyCode(int keyCode) {

		int code = Integer.MAX_VALUE;

		switch (keyCode) {

			// Backspace and newline or carriage return are mapped the same way under every layout.
			case 8:
			return -8;

			case '\n': 
			case '\r':

			return -4;

			default:
		}

		// The generic codes follow layout 0: -1 up, -2 down, -3 left, -4 right, -5 fire. Each
		// layout maps the codes it probed onto these, so under layout 1 the code -59 becomes -1
		// and -26 becomes -5. Any code not listed stays at Integer.MAX_VALUE.
		if (getKeyLayout() == 0) {

			switch (keyCode) {

				case -14: case -5: code = -5; break;
				case -15: case -4: code = -4; break;

				case -202: case -6: code = -6; break;
				case -203: case -7: code = -7; break;

				case -1: code = -1; break;
				case -2: code = -2; break;
				case -3: code = -3; break;
				case -11: code = -11; break;

				case -204: case -16: case -8: code = -8; break;
			}

		} else if (getKeyLayout() == 1) {

			switch (keyCode) {

				case -26: code = -5; break;
				case -4: code = -7; break;

				case -1: code = -6; break;

				case -59: code = -1; break;
				case -60: code = -2; break;
				case -61: code = -3; break;
				case -62: code = -4; break;
			}

		} else if (getKeyLayout() == 2) {

			switch (keyCode) {

				case -22: case 22: code = -7; break;
				case -5: code = -4; break;

				case -21: case 21: code = -6; break;
				case -6: code = -2; break;

				case -20: code = -5; break;
				case -2: code = -3; break;

				case -1: code = -1; break;
			}

		} else {

			///
			/// Unknown key layout:
			///
			if (keyCode == -255) { 

				code = -5;

			} else if (keyCode == -254) {

				code = -7;
			}
		}

		return code;
	}

	public static boolean isDialKey(int keyCode) {

		switch (keyCode) {

			case 10:
			case 13:
			case 1000:
			case 1001:
			case 1002:

			return true;

			case -14:
			case -15:

			if (getKeyLayout() == 0) { return true; }
		}

		char c = (char) keyCode;

		if (((c >= '0') && (c <= '9')) || (c == '*') || (c == '#')) {

			return true;
		}

		return false;
	}

	public static byte[] getEncodedString(int index) {

		return encodedStrings[getLanguageIndex()][index];
	}

	public static String getUiString(int index) {

		return uiStrings[getLanguageIndex()][index];
	}

	/**
	 * Must be 0 or 1, because the string, encoding and pager getters index two-element arrays with
	 * it.
	 */
	private static byte languageIndex = 0;

	public static void setLanguageIndex(byte _index) { languageIndex = _index; }

	public static byte getLanguageIndex() { return languageIndex; }

	public static final byte ENGLISH = 1, CZECH = 0;

	private static final byte LANGUAGE_COUNT = 2;

	private static final String czImagePaths[] = {
		"/images/cz.png", "/images/cz_red.png"
	};

	private static final String gbImagePaths[] = {
		"/images/gb.png", "/images/gb_red.png"
	};

	public static final String switchImages[] = { 
		"/images/switch.png", "/images/rswitch.png"
	};

	public static final String toolImages[] = {
		"/images/rubber.png", "/images/find.png"
	};

	public static final String scrollbarImages[] = {
		"/images/sb_empty.png", "/images/sb_full.png"
	};

	private static int contentWidth = 200;
	public static int PADDING = 5;
	public static int ITEM_SPACING = 3;
	public static int MARGIN = 6, BORDER_WIDTH = 6;

	/**
	 * Holds PADDING only until updateContentWidth() first runs.
	 */
	private static int contentOffsetX = PADDING;

	public static void updateContentWidth() {

		// The width is 128 for small fonts and 170 for large ones, capped at the canvas width
		// minus both margins and then centered. For example, a 176-wide canvas with large fonts
		// caps 170 at 164, giving an offset of (176 - 164) / 2 = 6.
		contentWidth = (FONT_SIZE == 0) ? 128 : 170;

		if (contentWidth > (getCanvasWidth() - (MARGIN * 2))) {

			contentWidth = getCanvasWidth() - (MARGIN * 2);
		}

		updateContentOffset();
	}

	private static void updateContentOffset() {

		contentOffsetX = (getCanvasWidth() - contentWidth) / 2;
	}

	public static int getContentOffsetX() {
		
		return contentOffsetX;
	}

	public static int getContentWidth() {

		return contentWidth;
	}

	///
	/// Whether to auto-search for unmatched entries.
	///
	public static boolean autoSearchEnabled = true;

	public static void setAutoSearchEnabled(boolean b) {

		autoSearchEnabled = b;
	}

	public static boolean isAutoSearchEnabled() {

		return autoSearchEnabled;
	}

	///
	/// Use the RecordStore facility to load/save state.
	///
	public static void saveSettings() {

		RecordStore settings = null;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		byte array[] = null;

		try {
			// The field order written here must match the read order in loadSettings(). The
			// constant 4 is a marker that loadSettings() checks.
			settings = RecordStore.openRecordStore("KODi CE", true);

			output.writeByte(getLanguageIndex());
			output.writeBoolean(isAutoSearchEnabled());
			output.writeByte(style);
			output.writeBoolean(isCrossSearchEnabled());
			output.writeBoolean(isStateChanged());
			output.writeByte(4);
			output.writeByte(FONT_SIZE);

			array = buffer.toByteArray();

			// On a store with no record 1 yet, this throws InvalidRecordIDException. The handler
			// then adds the record instead, and the first record added to a store gets ID 1.
			settings.setRecord(1, array, 0, array.length);
			settings.closeRecordStore();
			
		} catch (InvalidRecordIDException e) {			

			try {
				// array is already filled here, because setRecord() is only reached after
				// toByteArray().
				settings.addRecord(array, 0, array.length);
				settings.closeRecordStore();

			} catch (RecordStoreException e2) { }

		} catch (RecordStoreException e) { } // Nothing to do here.

		  catch (IOException e2)
		{ }
	}

	///
	/// Restores the settings written by saveSettings(), or creates them if missing.
	///
	public static void loadSettings() {

		RecordStore settings = null;
		DataInputStream input = null;
		ByteArrayInputStream buffer = null;
		byte array[] = null;

		try {
			// With create set to false, a missing store throws a RecordStoreException. The handler
			// then writes the current defaults as the first saved settings.
			settings = RecordStore.openRecordStore("KODi CE", false);

			array = settings.getRecord(1);
			settings.closeRecordStore();

			buffer = new ByteArrayInputStream(array);
			input = new DataInputStream(buffer);
			
			setLanguageIndex(input.readByte());
			setAutoSearchEnabled(input.readBoolean());
			setStyle(input.readByte());
			setCrossSearchEnabled(input.readBoolean());
			setStateChanged(input.readBoolean());

			// A marker other than 4 keeps the other values read but resets stateChanged.
			if (input.readByte() != 4) { setStateChanged(false); }

			{
				// Only the field is set, so loadFonts() must run afterwards for the size to take
				// effect. If the record ends early, the IOException is swallowed and the fields
				// read so far keep their new values.
				FONT_SIZE = input.readByte();
			}
			
		} catch (RecordStoreException e) {

			saveSettings();

		} catch (IOException e2) { }
	}

	///
	/// Font-size.
	///
	public static byte FONT_SIZE = 0;
	public static void setFontSize(byte _f) { FONT_SIZE = _f;	}

	public static boolean stateChanged = false;

	public static void setStateChanged(boolean b) { stateChanged = b; }
	public static boolean isStateChanged() { return stateChanged; }

	///
	/// Returns a raw game action code from the Canvas class:
	///
	public static int getGameActionCode(int keyCode) {

		// For -14 outside layout 0, control falls into the -15 check and breaks out, as -15 itself
		// does, so both codes go on to the range test below.
		switch (keyCode) {

			case -14: if (keyLayout == 0) { return Canvas.RIGHT; }

			case -15: if (keyLayout == 0) { return Canvas.FIRE; }

			break;

			case '\n':
			case '\r':
			case 1002: 
		
			return Canvas.RIGHT;

			case 1000: return Canvas.LEFT;

			case 1001: return Canvas.FIRE;
		}

		try { 
			
			// Non-negative codes, such as character key codes, and codes below -127 get the
			// sentinel -127 without asking the canvas. An exception from getGameAction() yields
			// 127.
			if ((keyCode < -127) || (keyCode >= 0)) {

				return -127;
			}

			return screen.getGameAction(keyCode);

		} catch (Exception e) { return 127; }
	}

	///
	/// Canvas dimensions.
	///
	private static int canvasWidth = 0, canvasHeight = 0;

	public static int getCanvasWidth() { return canvasWidth; }
	public static void setCanvasWidth(int w) { canvasWidth = w; }

	public static int getCanvasHeight() { return canvasHeight; }
	/**
	 * Both dimensions must be set before updateContentWidth() runs, since they start at 0.
	 */
	public static void setCanvasHeight(int h) { canvasHeight = h; }

	public static byte defaultStyle = 2;

	/**
	 * Compares the current style with defaultStyle, which is 2.
	 */
	public static boolean isStyleChanged() {
		
		if (style != defaultStyle) { 
				
			return true;
			
		} else {
			
			return false;
		}
	}

	///
	/// Display style.
	///
	public static byte styleMode = 0;

	/**
	 * Copies styleMode's value once at class load, so later writes to styleMode do not change
	 * style.
	 */
	private static byte style = styleMode;
	private static boolean crossSearchEnabled = true;

	public static void setStyle(byte val) { style = val; }
	public static byte getStyle() { return style; }

	public static boolean isCrossSearchEnabled() { return crossSearchEnabled; }
	public static void setCrossSearchEnabled(boolean b) { crossSearchEnabled = b; } 

	public static boolean hintsVisible = true;
}
