/*
 * Reads codewords from a bit matrix, repairs them with Reed-Solomon over ZXing's 64-element field,
 * and passes the data codewords to ResultFactory. decode first corrects a fixed 20-codeword
 * primary block and reads the mode from its first codeword. It then corrects the remaining
 * codewords as two interleaved halves, with sizes set by that mode.
 */
package app.codec;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;

import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class ErrorCorrectingDecoder {

    private final ReedSolomonDecoder rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

    // index 0 corrects every codeword, 1 and 2 only the even or odd ones
    private void correctBlock(byte[] bytes, int offset, int data, int ecc, int index) throws ChecksumException {
        // For index 1 or 2 each half is half the size; with 84 data and 40 ecc, each holds 62
        // codewords.
        int[] values = new int[((data + ecc) / (index == 0 ? 1 : 2))];

        //de-interleave
        for (int i = 0; i < data + ecc; i++) {
            if (index == 0 || (i % 2 == index - 1)) {
                // i / 2 packs one parity of positions densely, so for index 1 offset+0, +2, +4
                // land in slots 0, 1, 2.
                values[i / (index == 0 ? 1 : 2)] = bytes[i + offset] & 0xFF;
            }
        }

        try {
            rsDecoder.decode(values, ecc / (index == 0 ? 1 : 2));
        } catch (ReedSolomonException e) {
            // An uncorrectable block is reported as ZXing's checksum failure rather than a
            // Reed-Solomon error.
            throw ChecksumException.getChecksumInstance();
        }

        // Only data positions are written back; the corrected ecc codewords are not used later.
        for (int i = 0; i < data; i++) {
            if (index == 0 || (i % 2 == index - 1)) {
                bytes[i + offset] = (byte) values[i / (index == 0 ? 1 : 2)];
            }
        }
    }

    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException {
        BitMatrixReader parser = new BitMatrixReader(bits);

        byte[] codewords = parser.readCodewords();

        correctBlock(codewords, 0, 10, 10, 0);

        // The mode is the low nibble of the corrected first codeword; only 2 to 5 are accepted.
        int mode = codewords[0] & 0x0F;
        int dataLen;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                correctBlock(codewords, 20, 84, 40, 1);
                correctBlock(codewords, 20, 84, 40, 2);
                dataLen = 94;// 10保护的 + 84
                break;
            case 5:
                correctBlock(codewords, 20, 68, 56, 1);
                correctBlock(codewords, 20, 68, 56, 2);
                dataLen = 78;
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        // Separate into data blocks
        byte[] resultBytes = new byte[dataLen];
        System.arraycopy(codewords, 0, resultBytes, 0, 10);
        // Codewords 10 to 19 are the primary block's ecc and are skipped; data resumes at offset
        // 20.
        System.arraycopy(codewords, 20, resultBytes, 10, resultBytes.length-10);

        return ResultFactory.decode(resultBytes, mode);
    }
}
