/*
 * Encodes a text with ZXing's DataMatrixWriter and redraws it into a larger bitmap with a margin
 * and enlarged modules. It then checks that DataMatrixDetector finds four corner points, and that
 * ZXing's Decoder reads the original text back from the bits the detector sampled.
 */
package qrcode.detect;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.decoder.Decoder;

import org.junit.Test;

public class DataMatrixDetectorTest {

    @Test
    public void detectsADataMatrixSymbol() throws Exception {
        BitMatrix symbol = new DataMatrixWriter().encode("Invoice 630-0042", BarcodeFormat.DATA_MATRIX, 0, 0);
        // A quiet zone of four modules around the symbol, each module 4x4 pixels.
        BitMatrix image = new BitMatrix((symbol.getWidth() + 8) * 4, (symbol.getHeight() + 8) * 4);
        // A set module at (x, y) becomes the 4x4 block starting at ((x+4)*4, (y+4)*4); for
        // example, module (0, 0) fills pixels 16 to 19 on both axes.
        for (int y = 0; y < symbol.getHeight(); y++)
            for (int x = 0; x < symbol.getWidth(); x++)
                if (symbol.get(x, y))
                    image.setRegion((x + 4) * 4, (y + 4) * 4, 4, 4);
        DetectorResult result = new DataMatrixDetector(image).detect();
        assertEquals(4, result.getPoints().length);
        assertEquals("Invoice 630-0042", new Decoder().decode(result.getBits()).getText());
    }
}
