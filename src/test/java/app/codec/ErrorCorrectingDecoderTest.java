/*
 * Builds MaxiCode module grids by hand and checks that ErrorCorrectingDecoder recovers their text.
 * symbol() Reed-Solomon-encodes primary and secondary codewords over ZXing's 64-element field and
 * places their bits with ZXing's own module table. setA() turns text into code set A values. One
 * test covers a standard message with damaged codewords, the other a mode 2 structured carrier
 * message.
 */
package app.codec;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class ErrorCorrectingDecoderTest {

    private static final ReedSolomonEncoder RS = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);

    /** Encodes 10 primary and 84 secondary data codewords into a 30x33 symbol, ZXing's module layout. */
    private static BitMatrix symbol(int[] primary, int[] secondary, int... damaged) throws Exception {
        // The symbol holds 144 codewords: 20 primary (10 data, 10 check) and two interleaved
        // secondary halves of 62 (42 data, 20 check), so 20 + 2 × 62 = 144.
        int[] codewords = new int[144];
        int[] block = Arrays.copyOf(primary, 20);
        RS.encode(block, 10);
        System.arraycopy(block, 0, codewords, 0, 20);
        // Half 0 takes the even secondary values and half 1 the odd ones, and each half's check
        // words go back at the same stride; secondary value 83 is half 1, i 41, so it lands in
        // codeword 20 + 82 + 1 = 103.
        for (int half = 0; half < 2; half++) {
            block = new int[62];
            for (int i = 0; i < 42; i++)
                block[i] = secondary[2 * i + half];
            RS.encode(block, 20);
            for (int i = 0; i < 62; i++)
                codewords[20 + 2 * i + half] = block[i];
        }
        // XOR with 0x15 flips bits of each listed codeword. In the test, 3 and 7 hit the primary
        // block, 30 and 120 hit secondary half 0 and 61 hits half 1, few enough per block for its
        // check words to repair.
        for (int i : damaged)
            codewords[i] ^= 0x15;
        // The table gives each module of the 30x33 grid a bit number, negative where the module
        // carries no data bit; it is read by reflection with access forced, so the grid follows
        // ZXing's layout exactly.
        Field f = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        f.setAccessible(true);
        int[][] bitnr = (int[][]) f.get(null);
        BitMatrix matrix = new BitMatrix(30, 33);
        for (int y = 0; y < 33; y++)
            for (int x = 0; x < 30; x++)
                if (bitnr[y][x] >= 0 && (codewords[bitnr[y][x] / 6] & (32 >> (bitnr[y][x] % 6))) != 0)
                    matrix.set(x, y);
        return matrix;
    }

    /** Code set A values of capitals, digits and spaces, padded to n codewords. */
    private static int[] setA(String text, int n) {
        int[] values = new int[n];
        Arrays.fill(values, 33);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A space is 32, digit d is 48 + d, and capitals run from 1 for A, so 'C' gives 3.
            values[i] = c == ' ' ? 32 : c <= '9' ? 48 + c - '0' : c - 'A' + 1;
        }
        return values;
    }

    @Test
    public void decodesAStandardSymbolAndCorrectsDamagedCodewords() throws Exception {
        int[] message = setA(" TOPUP 630 ORDER 42", 94);
        // Codeword 0 is overwritten with mode 4, so the leading space only fills that slot and the
        // decoded text starts at T.
        message[0] = 4;
        BitMatrix symbol = symbol(Arrays.copyOf(message, 10), Arrays.copyOfRange(message, 10, 94), 3, 7, 30, 61, 120);
        assertEquals("TOPUP 630 ORDER 42", new ErrorCorrectingDecoder().decode(symbol, null).getText());
    }

    @Test
    public void decodesTheStructuredCarrierMessageOfMode2() throws Exception {
        // mode 2, postcode 12345 of 5 digits, country 840, service class 1
        long value = 2 | 12345L << 4 | 5L << 34 | 840L << 40 | 1L << 50;
        int[] primary = new int[10];
        // Splits the 60 bits into ten 6-bit codewords, lowest bits first, so codeword 0 holds the
        // mode and the low two postcode bits.
        for (int i = 0; i < 10; i++)
            primary[i] = (int) (value >> (6 * i)) & 0x3F;
        BitMatrix symbol = symbol(primary, setA("HI", 84));
        // The decoder joins postcode, country and a three-digit class with group separators ahead
        // of the secondary text, so class 1 reads 001.
        assertEquals("12345\u001d840\u001d001\u001dHI", new ErrorCorrectingDecoder().decode(symbol, null).getText());
    }
}
