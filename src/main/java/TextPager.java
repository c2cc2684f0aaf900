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
	public byte lines[][] = null;
	/**
	 * Number of stored lines, capped at 127 by advanceLineCount().
	 */
	private short lineCount = 0;

	///
	/// Maximum line width, via constructor:
	///
	private int maxWidth = 0;

	/**
	 * Text is loaded and wrapped at once, so the normal font must already be loaded.
	 */
	public TextPager(String resourcePath, int maxWidth_) {

		this.maxWidth = maxWidth_;

		lines = new byte[127][];
		lineCount = 0;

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

	private void advanceLineCount() {

		if (lineCount >= 127) { return; }

		lineCount++;
	}

	private void storeLine(byte src[], int startIndex, int numBytes) {

		if ((lineCount < 0) || (lineCount > 127)) { return; }

		// The count is advanced before storing, so the newest line goes in slot lineCount - 1.
		lines[lineCount - 1] = new byte[numBytes];

		for (int k = 0; k < numBytes; k++) {

			lines[lineCount - 1][k] = src[k + startIndex];
		}
	}

	private void paginate(String s) {

		int totalWidth = 0, lineStart = 0;

		// -1 until the paragraph's first split byte, so a first word wider than the line stays whole.
		int lastSplitIndex = -1, splitWidth = 0;

		BitmapFont font = AppState.getNormalFont();
		byte encoded[] = font.encode(s);
		
		for (int i = 0; i < encoded.length; i++) {

			// Lines break only at spaces (code 62). Example: with maxWidth 100, a split at width
			// 60 and the next split at 110, the line ends at the first split and 50 is carried
			// over.
			if (encoded[i] == 62) {

				if (totalWidth > maxWidth && lastSplitIndex >= 0) {

					///
					/// Note that the split character is not 
					/// stored at the beginning of the next page.
					///
					advanceLineCount();
					if (lineCount >= 127) { break; }

					storeLine(encoded, lineStart, lastSplitIndex - lineStart);

					lineStart = lastSplitIndex + 1;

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

			advanceLineCount();
			storeLine(encoded, lineStart, lastSplitIndex - lineStart);

			lineStart = lastSplitIndex + 1;
		}

		advanceLineCount();
		storeLine(encoded, lineStart, encoded.length - lineStart);
	}

	public final byte[] getLine(int i) { return (i >= lines.length) ? null : lines[i]; }
	public final byte getLineCount() { return (byte) lineCount; }
}
