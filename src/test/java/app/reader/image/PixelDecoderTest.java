package app.reader.image;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Rect;

import androidx.media3.common.util.ParsableBitArray;

import org.junit.Test;

public class PixelDecoderTest {
    @Test(timeout = 5000)
    public void dataThatEndsBeforeTheFieldIsFullLeavesTheRestUnfilled() {
        PixelDecoder decoder = new PixelDecoder();
        decoder.colors[1] = 7;
        int[] dest = new int[8];
        // 0x9 is a run of two pixels of color 1: the first row of the field, then the data ends.
        decoder.decodePixels(new ParsableBitArray(new byte[] {(byte) 0x90}), true, new Rect(0, 0, 2, 4), dest);
        assertArrayEquals(new int[] {7, 7, 0, 0, 0, 0, 0, 0}, dest);
    }
}
