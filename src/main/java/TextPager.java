import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

///
///     TextPager.java
///
///     String-paging class used by the "about" pages.
///
public final class TextPager {

	///
	/// Encoded page lines, at most 127:
	///
	public byte pages[][] = null;
	/**
	 * Number of stored lines, capped at 127 by advancePageCount().
	 */
	private short pageCount = 0;

	///
	/// Maximum line width, via constructor:
	///
	private int maxWidth = 0;

	/**
	 * Text is loaded and wrapped at once, so the normal font must already be loaded.
	 */
	public TextPager(String resourcePath, int maxWidth_) {

		this.maxWidth = maxWidth_;

		pages = new byte[127][];
		pageCount = 0;

		loadText(resourcePath);
	}

	private void loadText(String resourcePath) {

		try {

		    InputStream is = this.getClass().getResourceAsStream(resourcePath);
		    InputStreamReader isr = new InputStreamReader(is, "UTF-8");

			int b = 0;
			String current = "";

			// Each '\n' ends a paragraph that is wrapped on its own; the text after the last one
			// is wrapped at end of input.
			while (b != -1) {

				if ((b = isr.read()) != -1) {

					if ((char) b == '\n') {

						paginate(current);

						current = "";

					} else {

						current = current + (char) b;
					}
				}	
			}

			paginate(current);
			isr.close();

		} catch (IOException e) { }
	}

	private void advancePageCount() {

		if (pageCount >= 127) { return; }

		pageCount++;
	}

	private void storePage(byte src[], int startIndex, int numBytes) {

		if ((pageCount < 0) || (pageCount > 127)) { return; }

		// The count is advanced before storing, so the newest line goes in slot pageCount - 1.
		pages[pageCount - 1] = new byte[numBytes];

		for (int k = 0; k < numBytes; k++) {

			pages[pageCount - 1][k] = src[k + startIndex];
		}
	}

	private void paginate(String s) {

		int totalWidth = 0, pageStart = 0;

		// -1 until the paragraph's first split byte, so a first word wider than the line stays whole.
		int lastSplitIndex = -1, splitWidth = 0;

		BitmapFont font = AppState.getNormalFont();
		byte encoded[] = font.encode(s);
		
		for (int i = 0; i < encoded.length; i++) {

			// Lines break only at bytes equal to '>'. Example: with maxWidth 100, a split at width
			// 60 and the next split at 110, the line ends at the first split and 50 is carried
			// over.
			if (encoded[i] == '>') {

				if (totalWidth > maxWidth && lastSplitIndex >= 0) {

					///
					/// Note that the split character is not 
					/// stored at the beginning of the next page.
					///
					advancePageCount();
					if (pageCount >= 127) { break; }

					storePage(encoded, pageStart, lastSplitIndex - pageStart);

					pageStart = lastSplitIndex + 1;

					totalWidth -= splitWidth;
					splitWidth = totalWidth;

					lastSplitIndex = i;
					continue;
				}

				lastSplitIndex = i;
				splitWidth = totalWidth;
			}

			totalWidth += font.advance(encoded[i]);
		}

		// Trailing text that is too wide is broken once more at the last split point.
		if (totalWidth > maxWidth && lastSplitIndex >= 0) {

			advancePageCount();
			storePage(encoded, pageStart, lastSplitIndex - pageStart);

			pageStart = lastSplitIndex + 1;
		}

		advancePageCount();
		storePage(encoded, pageStart, encoded.length - pageStart);
	}

	public final byte[] getPage(int i) { return (i >= pages.length) ? null : pages[i]; }
	public final byte getPageCount() { return (byte) pageCount; }
}
