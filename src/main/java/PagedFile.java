import java.io.IOException;
import java.io.InputStream;

/**
 * Page cache over a set of resource files, searched through a binary tree of per-page keys; bytes
 * -128 mark word starts and -1 marks the end of the data.
 */
public final class PagedFile {
  public String baseName = null;                      // Base name of the paged file
  public short pageCount = 0;                         // Number of pages
  public byte[][] pageIndex = null;                   // Index keys
  public byte[] buffer = null;                        // Page caching buffer
  public int position = 0;                            // Logical seek position
  public byte chunkSize = 0;                          // Preferred chunk size to read
  /**
   * -1 in either slot means no page has been loaded into that half yet.
   */
  public int firstLoadedPage = -1;                    // Page number loaded into the first half of the buffer
  public int secondLoadedPage = -1;                   // Page number loaded into the second half of the buffer


  public PagedFile(String baseName) {
    this.baseName = baseName;

    // Load the index file
    loadIndex();

    // Allocate the double buffer
    buffer = new byte[AppState.doubleBufferSize];
  }


  /**
   * Logical page n lives in file baseName + n / sizeFactor at byte offset (n % sizeFactor) *
   * bufferSize; with sizeFactor 4, page 9 is file "2" at offset bufferSize.
   */
  private int loadFirstHalf(int pageNum) throws IOException {
    // A cached page is not reread and reports a full half.
    if (firstLoadedPage == pageNum) return AppState.bufferSize;

    int bytesRead = 0;
    // The page number is recorded even when out of range; the half is then left untouched and 0 is
    // returned.
    firstLoadedPage = pageNum;

    int physicalPageNum = pageNum / AppState.sizeFactor;
    int fragment = pageNum % AppState.sizeFactor;

    if (pageNum >= 0 && pageNum < pageCount) {
      InputStream is = getClass().getResourceAsStream(baseName + physicalPageNum);
      is.skip(fragment * AppState.bufferSize);
      bytesRead = is.read(buffer, 0, AppState.bufferSize);
      is.close();

      // Fill any possibly nonread data with hard buffer boundary markers
      if (bytesRead < AppState.bufferSize) {
        for (int i = bytesRead; i < AppState.bufferSize; i++) buffer[i] = -1;
      }
    }

    return bytesRead;
  }


  private int loadSecondHalf(int pageNum) throws IOException {
    if (secondLoadedPage == pageNum) return AppState.bufferSize;

    int bytesRead = 0;
    secondLoadedPage = pageNum;

    int physicalPageNum = pageNum / AppState.sizeFactor;
    int fragment = pageNum % AppState.sizeFactor;

    if (pageNum >= 0 && pageNum < pageCount) {
      InputStream is = getClass().getResourceAsStream(baseName + physicalPageNum);
      is.skip(fragment * AppState.bufferSize);
      // Fill in the second half of the double-buffer
      bytesRead = is.read(buffer, AppState.bufferSize, AppState.bufferSize);
      is.close();

      if (bytesRead < AppState.bufferSize) {
        for (int i = AppState.bufferSize + bytesRead; i < AppState.doubleBufferSize; i++) buffer[i] = -1;
      }
    }

    return bytesRead;
  }


  // Read a chunk of data from the files
  public final byte readChunk(int markAddress, byte[] chunk) {
    // Address of the chunk
    int a = markAddress + 1;

    // Physical page number
    int physicalPageNum = a / (AppState.bufferSize * AppState.sizeFactor);

    // Fragment number
    int fragment = a % (AppState.bufferSize * AppState.sizeFactor);

    // Chunk length
    int actualChunkSize = 0;

    // Try to read first file
    try {
      // Open the first file and read the data (its first bytes)
      InputStream is = getClass().getResourceAsStream(baseName + physicalPageNum);
      is.skip(fragment);

      // Read the stored data
      actualChunkSize = is.read(chunk, 0, chunkSize);
      is.close();

      // Read data from the next page if it is present in case there was no enough data at the end of the current one
      if ((actualChunkSize < chunkSize) && (physicalPageNum < pageCount - 1)) {
        is = getClass().getResourceAsStream(baseName + (physicalPageNum + 1));
        if (is != null) {
          actualChunkSize += is.read(chunk, actualChunkSize, chunkSize - actualChunkSize);
          is.close();
        }
      }
    } catch (IOException e) {}

    // Cut the chunk at the first byte that is not a character code
    for (int i = 0; i < chunkSize; i++) {
      if ((chunk[i] > 124) || (chunk[i] < 0)) {
        actualChunkSize = i;
        break;
      }
    }

    // chunkSize is a byte, so the length always fits.
    return (byte)actualChunkSize;
  }


  // Seek forward to the next word mark
  public final void seekForward() {
    try {
      for (int i = 0; i < AppState.doubleBufferSize; i++) {
        // Try to find the beginning of the next word
        int p;
        if ((p = i + position) >= AppState.doubleBufferSize) p -= AppState.doubleBufferSize;
        // At the end of the data, position stays where it was.
        if (buffer[p] == -1) return;
        if ((p >= 0) && (p < AppState.bufferSize)) loadSecondHalf(firstLoadedPage + 1);
        else                                      loadFirstHalf(secondLoadedPage + 1);
        if (buffer[p] == -128) {
          position = p + 1;
          return;
        }
      }
    } catch (IOException e) {}
  }


  // Seek backward to the previous word mark
  public final boolean seekBackward() {
    try {
      // Starts at 2 to skip the mark right before the current word, since position points just
      // past it.
      for (int i = 2; i < AppState.doubleBufferSize; i++) {
        // Try to find the beginning of the previous word
        int p;
        if ((p = position - i) < 0) {
          // Wrapping below the buffer start is only allowed when an earlier page exists.
          if (firstLoadedPage - 1 < 0) return false;
          p += AppState.doubleBufferSize;
        }
        if(buffer[p] == -1) return false;
        if      (p == 0)                     loadSecondHalf(firstLoadedPage - 1);
        else if (p == AppState.bufferSize)    loadFirstHalf(secondLoadedPage - 1);
        if (buffer[p] == -128) {
          position = p + 1;
          return true;
        }
      }
    } catch (IOException e) {}
    // Also reached when the whole buffer holds no mark.
    return true;
  }


  // Find a specified item in an indexed file and fetch the data into a prefetch cache buffer
  public final boolean find(String key, CancelFlag cf) {
    // Encode indexing byte format
    byte[] bKey = AppState.getNormalFont().encode(key);

    int a = 0;
    // 1 is the spot just past a mark at buffer start; a larger value means a lesser entry was
    // passed.
    int lastLesserEntry = 1;
    int node = 0;

    // Search range indexes
    int l = 0;
    int r = pageCount - 1;
    int m = 0;

    // Search the key
    do {
      // Middle of the current search range
      m = (l + r) / 2;

      if ((node < pageIndex.length) && (pageIndex[node] != null)) {
        if (cf.cancelled) return false;

        // Compare node key with the search key
        int offset;
        if ((offset = AppState.compareStrings(bKey, pageIndex[node])) != 0) {
          // Continue further based on the result of comparation
          if (offset < 0) {
            // Lower, look in the lower half of the document
            r = m - 1;
            // Children of node n are 2n + 1 and 2n + 2.
            node = 2 * (node + 1) - 1;
          } else {
            // Higher, look in the higher part of the document
            a = m;
            l = m + 1;
            node = 2 * (node + 1);
          }
          // The loop repeats only here; every other path returns.
          continue;
        } else {
          // Match, use the page of this node
          a = m;
        }
      }

      // Load the appropriate cache file (first page)
      int readLen = 0;
      try {
        readLen = loadFirstHalf(a);
        // Yielding lets other threads run and set cf.cancelled between the slow loads.
        Thread.yield();
        if (cf.cancelled) return false;

        // Load the second cache file (the second page)
        if (a + 1 < pageCount) {
          readLen += loadSecondHalf(a + 1);
          Thread.yield();
          if (cf.cancelled) return false;
        }

        // Switch to search mode and try to find the key
        position = 0;
        while (position < readLen) {
          if(cf.cancelled) return false;

          // Start with the line separator
          if (buffer[position] == -128) {
            // Compare the key in the buffer directly
            boolean keyMatches = true;

            // Move right behind the line separator
            position++;

            // Compare particular characters of the key in the buffer
            for (int i = 0; i < bKey.length; i++) {
              if (AppState.toSortKey(buffer[(position + i)%AppState.doubleBufferSize]) < AppState.toSortKey(bKey[i])) {
                keyMatches = false;
                break;
              } else if (AppState.toSortKey(buffer[(position + i)%AppState.doubleBufferSize]) > AppState.toSortKey(bKey[i])) {
                // Entries are sorted, so a greater word means the key is absent; the position goes
                // back to the last lesser entry.
                if (lastLesserEntry > 1) position = lastLesserEntry;
                return false;
              }
            }

            // Finish search if the key matches with the word in the buffer
            if (keyMatches) return true;

            // Remember the position that potentially might be the match in the buffer
            lastLesserEntry = position;
          }

          // Move right through the text buffer
          position++;
        }

        // Return to the last entry passed before the end of the loaded data
        position = lastLesserEntry;
        return false;

      } catch (IOException e) {
        System.out.println(e.toString());
        return false;
      }
    } while (true);
  }


  // Compute the highest node index used by the binary index tree
  private short highestNode(byte[][] array, short d, short l, short r) {
    if (l > r) return 0;

    // The current node index
    short max = d;
    short m = (short)((l + r) / 2);

    // Compare with descendant node indexes
    short index;
    if ((index = highestNode(array, (short)(2 * (d + 1) - 1), l, (short)(m - 1))) > max) max = index;
    if ((index = highestNode(array, (short)(2 * (d + 1)), (short)(m + 1), r)) > max) max = index;
    return max;
  }


  // Build a binary index tree
  private void buildTree(byte[][] array, short d, short l, short r) {
    // Leaf node check
    if (l > r) return;

    // Specify the mean and build a smallest binary tree for the rest of the array
    short m = (short)((l + r)/2);
    pageIndex[d] = array[m];

    // Continue building on the left
    buildTree(array, (short)(2 * (d + 1) - 1), l, (short)(m - 1));

    // Continue building on the right
    buildTree(array, (short)(2 * (d + 1)), (short)(m + 1), r);
  }


  // Load index data into memory
  private void loadIndex() {
    // Read the complete index
    InputStream is = getClass().getResourceAsStream(baseName + ".idx");
    try {
      // Index layout: these header fields, a short page count, then per page one length byte and
      // that many key bytes.
      AppState.setBufferSize(StreamReader.readShort(is), StreamReader.readByte(is));
      chunkSize = StreamReader.readByte(is);

      // Read the page count
      pageCount = StreamReader.readShort(is);

      // Prepare a temporary storage
      byte[][] indexNodes = new byte[pageCount][];

      // Create the final index storage
      int highestNode = highestNode(indexNodes, (short)0, (short)0, (short)(indexNodes.length - 1));

      // Allocate the array with potential size for the complete binary tree
      pageIndex = new byte[1 + highestNode][];

      // Read given amount of strings
      for (int i = 0; i < pageCount; i++) {
        indexNodes[i] = new byte[is.read()];
        is.read(indexNodes[i]);
      }

      is.close();

      // Build up the binary tree
      buildTree(indexNodes, (short)0, (short)0, (short)(indexNodes.length - 1));
    } catch (IOException e) {}
  }
}
