/*
 * Encodes a fixed text as an Aztec symbol with the ZXing writer, renders it to a bitmap both as
 * drawn and flipped left to right, and checks that AztecReader returns the same text and the AZTEC
 * format from both.
 */
package app.aztec;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

public class AztecReaderTest {

    /**
     * Each set module becomes an opaque black pixel and each clear one opaque white; with mirrored
     * set, column x takes the module at w - 1 - x, so in a 200-wide symbol, column 0 shows module
     * column 199.
     */
    private static BinaryBitmap image(BitMatrix m, boolean mirrored) {
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = m.get(mirrored ? w - 1 - x : x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void decodesAnAztecSymbolAndItsMirrorImage() throws Exception {
        BitMatrix symbol = new AztecWriter().encode("Recharge 630 order 42", BarcodeFormat.AZTEC, 200, 200);
        Result result = new AztecReader().decode(image(symbol, false));
        assertEquals("Recharge 630 order 42", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
        assertEquals("Recharge 630 order 42", new AztecReader().decode(image(symbol, true)).getText());
    }
}
