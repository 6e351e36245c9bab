package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * SpriteGroup — Container for a group of indexed image frames loaded from a
 * compact binary resource file.
 *
 * ───────────────────────────────────────────────────────────
 * Binary file format:
 * ┌──────────────────────────────────────────────────────┐
 * │ Byte 0 : key byte subtracted from the values below   │
 * │ Bytes 1–2 : count (unsigned short, entry count)      │
 * │ Bytes 3–.. : offsets[] each entry = 4‑byte int       │
 * │ Remaining : raw image data for all frames concatenated│
 * └──────────────────────────────────────────────────────┘
 * ───────────────────────────────────────────────────────────
 *
 * Features:
 * - LRU cache (configurable size) of decoded Java ME Image objects
 * - Optional theme / tint transformation at decode time
 * - Only decodes the frame currently requested
 * - Cache-hit tracking keyed on frame + theme + scale
 */
public final class SpriteGroup {

    /* ═══════ Public fields exposed to callers ═══════ */

    public byte[] data; // Raw image data read after the header
    public int index; // Frame index whose offset gives the length of data
    public int[] offsets; // Byte offsets of each frame within the data
    public Image current; // The decoded Image for the most recently requested frame

    /* ═══════ Private internal state ═══════ */

    private String fileName; // Resource path to the file
    private int count; // Total number of frames
    private int position; // Tracking variable for iteration
    private int key; // Key byte read from the header
    private DataInputStream stream; // Java ME stream for reading the file

    /* ---------- Caching ---------- */
    private short cacheSize; // Maximum number of entries in the LRU cache
    private Image[] cache; // Cached decoded images
    private short[] cacheFrame; // Frame index each cache slot holds (for hit detection)
    private short[] cacheAge; // Access ages for LRU eviction (0 = oldest)
    private byte[] cacheTheme; // Theme index each cache slot was created with
    private int[] cacheScale; // Scale factor each cache slot was created with

    /* ═══════ Constructor ═══════ */

    /**
     * Opens the binary sprite file and parses its header.
     *
     * @param name  File resource name
     * @param index Frame index whose offset gives the number of data bytes to read; 0 or less reads no data
     * @param size  LRU cache size; 0 disables caching
     */
    public SpriteGroup(String name, int index, int size) {

        fileName = name;
        count = 0;
        this.index = index;
        key = 0;
        cacheSize = 0;

        // Cache holds up to size frames
        cacheSize = (short) size;

        // Open the file from the application JAR/resources
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));

        // Read header, offset table and frame data
        readHeader();
    }

    /* ═══════ Header parsing ═══════ */

    /**
     * Reads the binary file header:
     *   - 1 byte  : key byte (subtracted from count, offsets and data)
     *   - 2 bytes : frame count (unsigned short)
     *   - N × 4 bytes : offset table (each offset is 4‑byte int, normalized)
     * then the frame data, if index is greater than 0.
     */
    private void readHeader() {
        try {
            position = 0;
            // The key byte k is subtracted from the count, from every offset (times its index) and
            // from every data byte; for example, k = 3 and a stored count of 13 give 10 frames.
            key = stream.readUnsignedByte(); // key byte

            // Count = total entries - key byte
            count = stream.readUnsignedShort() - key;

            offsets = new int[count];

            // Read each frame's byte offset, normalizing by subtracting i * key byte
            for (int i = 0; i < count; i++) {
                // Entry i carries i * k extra, so with k = 3 a stored 106 at i = 2 becomes offset
                // 100.
                offsets[i] = stream.readInt() - key * i;
            }

            // With index <= 0, data and the cache arrays stay null and position stays 0; frames can
            // only be decoded after constructing with index > 0.
            if (index <= 0) {
                return;
            }

            // offsets[index] is the byte count read, so data holds frames 0 to index-1; index must
            // be below count.
            data = new byte[offsets[index]];
            stream.readFully(data);

            // Normalize frame data by subtracting the key byte
            for (int j = 0; j < data.length; j++) {
                // Byte subtraction wraps modulo 256, so any stored byte value decodes.
                data[j] -= key;
            }

            // Allocate cache arrays if caching is enabled
            if (cacheSize > 0) {
                cache = new Image[cacheSize];
                cacheFrame = new short[cacheSize];
                cacheAge = new short[cacheSize];
                cacheTheme = new byte[cacheSize];
                cacheScale = new int[cacheSize];
                releaseImages();
            }
            // position is set only once the whole header and data have been read.
            position = index;
        } catch (Throwable ex) {
            // Passes IOException and other checked exceptions out of the constructor without
            // declaring them.
            throw rethrow(ex);
        }
    }

    /* ═══════ Stream management ═══════ */

    /**
     * Re-opens the underlying file stream and skips past the header
     * to the beginning of the frame at {@code frame}.
     *
     * Header size = 3 (key byte + count) + (count × 4) offset bytes.
     *
     * @param frame Frame index to seek to
     * @return The DataInputStream positioned at the requested frame
     */
    public final DataInputStream openEntry(int frame) throws IOException {
        // Resource streams cannot seek backwards, so every seek reopens the file from its start.
        close();
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + fileName));

        // Skip forward: (count * 4) offset bytes + 3 header bytes + frame offset. skip may move
        // past fewer bytes than asked, so it repeats; where it moves past none, one byte is read
        // (EOFException at the end of the file).
        long left = (count << 2) + 3 + offsets[frame];
        while (left > 0) {
            long skipped = stream.skip(left);
            if (skipped <= 0) {
                stream.readByte();
                skipped = 1;
            }
            left -= skipped;
        }
        position = frame;
        return stream;
    }

    /**
     * Safely closes the current stream, ignoring any exception.
     */
    public final void close() {
        // A null stream throws inside the try and is ignored, so close() may be called again after
        // a previous close.
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
    }

    /**
     * Advances the frame counter and returns the same stream (positioned
     * for the next sequential read).
     */
    public final DataInputStream getInput() {
        // Only the counter moves; the stream position is whatever the caller's last read left.
        position++;
        return stream;
    }

    /* ═══════ Cache management ═══════ */

    /**
     * Wipes the entire LRU cache, setting all slots to "unused".
     * Called during initialization.
     */
    public final void releaseImages() {

        current = null;
        for (short i = 0; i < cacheSize; i++) {

            // Frame -1 and scale -1 keep an empty slot from ever matching; theme -1 alone would
            // not, since getImage(frame) asks for theme -1.
            cacheFrame[i] = -1;
            // Ages always form a permutation of 0 to cacheSize-1, and age 0 marks the slot evicted
            // next.
            cacheAge[i] = i;   // Initial ages are identity so no two slots tie
            cacheTheme[i] = -1;
            cacheScale[i] = -1;
            cache[i] = null;
        }
    }

    /* ═══════ Image loading ═══════ */

    /**
     * Loads frame {@code frame} with default settings (no theme, scale 100).
     */
    public final Image getImage(int frame) {
        return getImage(frame, (byte) -1, 100);
    }

    /**
     * Loads frame {@code frame} with the given theme and scale parameters.
     *
     * Cache logic:
     *   - Search cache[] for a hit (same frame, theme, and scale).
     *   - If no hit, find the LRU slot (age == 0), evict it, decode a new one.
     *   - Update age tiers to reflect the access (LRU update).
     *   - Copy the result to {@code this.current} for external access.
     *
     * @param frame Frame index to load
     * @param theme Theme index (-1 = raw, 100 = default decode,
     *              other = decode defined by GameScreen.themes[])
     * @param scale Scale factor (100 = unchanged)
     * @return The decoded Image (also stored in this.current)
     */
    public Image getImage(int frame, byte theme, int scale) {
        current = null;

        if (cacheSize > 0) {

            // ---- Phase 1: Search cache for a matching slot ----
            short slot = -1;

            for (short i = 0; i < cacheSize; i++) {
                // A hit needs frame, theme and scale all equal; the same frame at another scale or
                // theme takes its own slot.
                if (cacheFrame[i] != frame ||
                    cacheTheme[i] != theme ||
                    cacheScale[i] != scale)
                    continue;
                slot = i;
                break;
            }

            if (slot < 0) {
                // ---- Cache miss: decode a new image and place it in the LRU slot ----
                // Age 0 is the least recently used slot and is overwritten on a miss.
                for (short j = 0; j < cacheSize; j++) {
                    if (cacheAge[j] != 0) continue;
                    slot = j;
                    break;
                }

                if (slot < 0) {
                    // Fallback: use slot 0 if no slot has age 0
                    slot = 0;
                }

                // Decode and store in the found/evicted slot
                cache[slot] = decodeImage(frame, theme, scale);
                cacheFrame[slot] = (short) frame;
                cacheTheme[slot] = theme;
                cacheScale[slot] = scale;
            }

            // ---- Phase 2: LRU age update ----
            // Set the accessed slot's age to cacheSize, then decrement ages of all
            // slots whose age is greater than the accessed slot's previous age.
            short lastAge = cacheAge[slot];
            // The used slot goes to cacheSize, then every age above its old value drops by one,
            // itself included; with size 3 and ages [0,1,2], using slot 0 gives [3,1,2] and then
            // [2,0,1].
            cacheAge[slot] = cacheSize;

            for (short s = 0; s < cacheSize; s++) {
                if (cacheAge[s] > lastAge) cacheAge[s]--;
            }

            // A null decode result is cached too, so a failed frame stays null until its slot is
            // evicted.
            current = cache[slot];
        } else {
            // No caching: decode directly
            current = decodeImage(frame, theme, scale);
        }
        return current;
    }

    /**
     * Decodes a single frame into a Java ME Image with optional theme filtering.
     *
     * @param frame Frame index
     * @param theme Theme index:
     *             -1  → raw Image.createImage() (no custom processing)
     *             100 → ImageDecoder.decode(byte[])
     *             other→ decode chosen by GameScreen.themes[theme].mode:
     *                      case 0: ImageDecoder.decodeWithColor(data, 0, 0)
     *                      case 1: ImageDecoder.decodeWithColor(data, color, alpha)
     *                      case 2: ImageDecoder.decodeWithMode(data, 0)
     * @param scale Scale value (100 = unchanged)
     * @return The decoded Image, or null on failure
     */
    private Image decodeImage(int frame, byte theme, int scale) {
        Image result = null;

        try {
            // Determine data slice for this frame
            int start = offsets[frame];
            // The length is the gap to offsets[frame + 1], so that entry must exist, and only
            // frames below index lie inside data; equal offsets return null.
            int length;

            // Frame length = next offset - current offset
            if ((length = offsets[frame + 1] - offsets[frame]) == 0) return null;

            // Negative themes decode straight from the shared buffer; the other decoders take a
            // whole array, so the frame is copied out first.
            if (theme < 0) {
                // Raw creation — no custom filtering
                result = Image.createImage(data, start, length);
            } else {
                // Copy frame data into a dedicated buffer
                byte[] bytes = new byte[length];
                System.arraycopy(data, start, bytes, 0, length);

                // 100 is tested before the table lookup, so it never indexes GameScreen.themes.
                if (theme == 100) {
                    // Default decode path
                    result = ImageDecoder.decode(bytes);
                } else {
                    // Theme-based decode
                    switch (GameScreen.themes[theme].mode) {
                        // A theme mode other than 0, 1 or 2 leaves result null.
                        case 0:
                            result = ImageDecoder.decodeWithColor(bytes, 0, 0);
                            break;
                        case 1:
                            result = ImageDecoder.decodeWithColor(bytes, GameScreen.themes[theme].color,
                                    GameScreen.themes[theme].alpha);
                            break;
                        case 2:
                            result = ImageDecoder.decodeWithMode(bytes, 0);
                            break;
                    }
                }
            }

            // Apply the tint transformation if scale is not 100
            if (scale != 100)
                result = ImageTint.apply(result, scale);

        } catch (Exception ex) {
        }
        // After an exception, result keeps what was assigned before it: null if decoding failed,
        // the untinted image if only the tint failed.
        return result;
    }

    /** Rethrows any throwable unchanged without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable leaves as is; the RuntimeException return
        // type lets callers write "throw rethrow(ex)".
        throw (T) thrown;
    }
}
