/*
 * Expands run-length-coded two-bit pixel data from a bit reader into an ARGB int array, one
 * interlaced field at a time, looking up colours in a four-entry palette. Two small helpers read
 * an array with a fallback to its first entry and place a four-bit alpha in a colour's top byte.
 */
package app.reader.image;

import android.graphics.Rect;

import androidx.media3.common.util.ParsableBitArray;

import java.util.Arrays;

public final class PixelDecoder {
    /**
     * Indexed by the two low bits of each code, so it must be filled before decoding.
     */
    public final int[] colors = new int[4];

    public int columnCount;
    public Rect clipRect;
    public int rowCount;
    public int rowBuffer[];

    public boolean isOpaque;
    public boolean hasTransparency;
    public int pixelIntegerValue = -1;
    public int pixelBitLength = -1;

    /**
     * dest must hold at least the width times the height of fieldRect, stored row by row; each
     * call writes only the rows of one parity.
     */
    public void decodePixels(ParsableBitArray reader, boolean isEvenField, Rect fieldRect, int[] dest) {
        int width = fieldRect.width();
        int fieldHeight = fieldRect.height();

        // Interlaced data: the even field starts at row 0, the odd field at row 1
        int line = isEvenField ? 0 : 1;
        int dstPos = width * line;
        int lineCount = 0;
        while (true) {
            int runLength = 0;
            int colorCode = -1;

            int shift = 1;
            runLengthSearch:
            {
                // Variable-length code, read in 4-bit steps
                while (runLength < shift && shift <= 64) {
                    if (reader.bitsLeft() < 4) {
                        runLength = 0;
                        break runLengthSearch;
                    }
                    runLength = (runLength << 4) | reader.readBits(4);
                    shift <<= 2;
                }

                colorCode = runLength & 3;

                if (runLength >= 4) {
                    runLength >>= 2;
                } else {
                    // A zero run length fills the rest of the line
                    runLength = width;
                }
            }
            // Out of bits: the rows not yet filled stay as they are.
            if (colorCode < 0) {
                return;
            }

            // Caps the run at the pixels left in the row, so a fill never spills into the next
            // row.
            runLength = Math.min(runLength, width - lineCount);
            if (runLength > 0) {
                int endPos = dstPos + runLength;
                Arrays.fill(dest, dstPos, endPos, colors[colorCode]);
                dstPos = endPos;
                lineCount += runLength;
            }
            if (lineCount >= width) {
                lineCount = 0;
                line += 2;
                if (line >= fieldHeight) {
                    return;
                }
                dstPos = line * width;

                // Each row's codes start on a byte boundary, so the leftover bits of the finished
                // row are skipped.
                reader.byteAlign();
            }
        }
    }

    /**
     * An out-of-range position falls back to the first entry; an empty array still throws.
     */
    public static int elementAt(int[] array, int position) {
        if (position < 0 || position >= array.length) {
            return array[0];
        }
        return array[position];
    }

    public static int withAlpha(int baseColor, int alpha) {
        // Multiplying by 0x11 copies the four-bit alpha into both nibbles, so 0xF becomes 0xFF and
        // 0x8 becomes 0x88; the colour's own alpha byte is discarded.
        return (baseColor & 0x00ffffff) | (alpha * 0x11) << 24;
    }
}
