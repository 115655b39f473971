package app.codec;

import com.google.zxing.common.DecoderResult;

/**
 * Turns the corrected data codewords of a MaxiCode symbol into text. Modes 2 and 3 begin with the
 * structured carrier message (postcode, country, service class) in codewords 0 to 9; modes 4 and
 * 5 carry a message only.
 */
final class ResultFactory {
    // Codewords that are no character, as they stand in the code set tables.
    private static final char ECI = '\uE000';
    private static final char NS = '\uE001';
    private static final char PAD = '\uE002';
    private static final char LATCH_A = '\uE003';
    private static final char LATCH_B = '\uE004';
    private static final char LOCK = '\uE005';
    private static final char TWO_SHIFT_A = '\uE006';
    private static final char THREE_SHIFT_A = '\uE007';
    // Shift A to Shift E, in set order.
    private static final char SHIFT_A = '\uE010';
    private static final char SHIFT_B = '\uE011';
    private static final char SHIFT_C = '\uE012';
    private static final char SHIFT_D = '\uE013';
    private static final char SHIFT_E = '\uE014';
    private static final char FS = '\u001C';
    private static final char GS = '\u001D';
    private static final char RS = '\u001E';

    // Code sets A to E, one character per codeword value 0 to 63.
    private static final String[] CODE_SETS = {
        "\rABCDEFGHIJKLMNOPQRSTUVWXYZ" + ECI + FS + GS + RS + NS + ' ' + PAD + "\"#$%&'()*+,-./0123456789:"
            + SHIFT_B + SHIFT_C + SHIFT_D + SHIFT_E + LATCH_B,
        "`abcdefghijklmnopqrstuvwxyz" + ECI + FS + GS + RS + NS + '{' + PAD + "}~\u007F;<=>?[\\]^_ ,./:@!|" + PAD
            + TWO_SHIFT_A + THREE_SHIFT_A + PAD + SHIFT_A + SHIFT_C + SHIFT_D + SHIFT_E + LATCH_A,
        range('\u00C0', '\u00DA') + ECI + FS + GS + RS + NS + range('\u00DB', '\u00DF')
            + "\u00AA\u00AC\u00B1\u00B2\u00B3\u00B5\u00B9\u00BA\u00BC\u00BD\u00BE" + range('\u0080', '\u0089')
            + LATCH_A + ' ' + LOCK + SHIFT_D + SHIFT_E + LATCH_B,
        range('\u00E0', '\u00FA') + ECI + FS + GS + RS + NS + range('\u00FB', '\u00FF')
            + "\u00A1\u00A8\u00AB\u00AF\u00B0\u00B4\u00B7\u00B8\u00BB\u00BF" + range('\u008A', '\u0094')
            + LATCH_A + ' ' + SHIFT_C + LOCK + SHIFT_E + LATCH_B,
        range('\u0000', '\u001A') + ECI + PAD + PAD + '\u001B' + NS + FS + GS + RS + '\u001F'
            + "\u009F\u00A0\u00A2\u00A3\u00A4\u00A5\u00A6\u00A7\u00A9\u00AD\u00AE\u00B6" + range('\u0095', '\u009E')
            + LATCH_A + ' ' + SHIFT_C + SHIFT_D + LOCK + LATCH_B
    };

    private ResultFactory() {
    }

    private static String range(char first, char last) {
        StringBuilder chars = new StringBuilder();
        for (char c = first; c <= last; c++) {
            chars.append(c);
        }
        return chars.toString();
    }

    static DecoderResult decode(byte[] bytes, int mode) {
        StringBuilder text = new StringBuilder();
        if (mode == 2 || mode == 3) {
            // The primary message is one 60-bit number, codeword 0 in its lowest six bits.
            long primary = 0;
            for (int i = 0; i < 10; i++) {
                primary |= (long) (bytes[i] & 0x3F) << (6 * i);
            }
            String postcode;
            if (mode == 2) {
                // A number of up to nine digits, zero-padded to the length that the symbol gives.
                postcode = String.format("%0" + Math.max(1, (int) (primary >> 34) & 0x3F) + "d", (primary >> 4) & 0x3FFFFFFF);
            } else {
                // Six characters of code set A, the first in the highest bits.
                StringBuilder chars = new StringBuilder();
                for (int shift = 34; shift >= 4; shift -= 6) {
                    chars.append(CODE_SETS[0].charAt((int) (primary >> shift) & 0x3F));
                }
                postcode = chars.toString();
            }
            String carrier = postcode + GS + String.format("%03d", (primary >> 40) & 0x3FF) + GS
                    + String.format("%03d", (primary >> 50) & 0x3FF) + GS;
            text.append(message(bytes, 10, 84));
            // A message in the "[)>" RS "01" GS format keeps that header in front.
            text.insert(text.toString().startsWith("[)>" + RS + "01" + GS) ? 9 : 0, carrier);
        } else if (mode == 4) {
            text.append(message(bytes, 1, 93));
        } else if (mode == 5) {
            text.append(message(bytes, 1, 77));
        }
        return new DecoderResult(bytes, text.toString(), null, null);
    }

    private static String message(byte[] bytes, int start, int length) {
        StringBuilder text = new StringBuilder();
        int set = 0;
        int shiftedFrom = 0;
        // Characters left before a shift ends; -1 when no shift is on.
        int shiftLeft = -1;
        for (int i = start; i < start + length; i++) {
            char c = CODE_SETS[set].charAt(bytes[i] & 0x3F);
            if (c >= SHIFT_A && c <= SHIFT_E || c == TWO_SHIFT_A || c == THREE_SHIFT_A) {
                shiftedFrom = set;
                set = c == TWO_SHIFT_A || c == THREE_SHIFT_A ? 0 : c - SHIFT_A;
                shiftLeft = c == TWO_SHIFT_A ? 2 : c == THREE_SHIFT_A ? 3 : 1;
                continue;
            }
            if (c == LATCH_A || c == LATCH_B) {
                set = c == LATCH_A ? 0 : 1;
                shiftLeft = -1;
                continue;
            }
            if (c == LOCK) {
                // Stays in the shifted set.
                shiftLeft = -1;
                continue;
            }
            if (c == NS) {
                // The next five codewords are one 30-bit number, written as nine digits.
                int number = 0;
                for (int k = 0; k < 5; k++) {
                    number = (number << 6) | (bytes[++i] & 0x3F);
                }
                text.append(String.format("%09d", number));
            } else if (c == ECI) {
                // The ECI number follows in one to four codewords, told by the first one's leading ones.
                int first = bytes[i + 1] & 0x3F;
                i += first < 0x20 ? 1 : first < 0x30 ? 2 : first < 0x38 ? 3 : 4;
            } else if (c != PAD) {
                text.append(c);
            }
            if (shiftLeft > 0 && --shiftLeft == 0) {
                set = shiftedFrom;
                shiftLeft = -1;
            }
        }
        return text.toString();
    }
}
