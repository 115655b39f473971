/*
 * Encrypts bytes to an uppercase hex string and decrypts such hex back to bytes with the JCE "DES"
 * cipher. The key comes from the key string's bytes in the platform default charset. bytesToHex
 * and hexToBytes are matching encodings, so encryptToHex output is valid decryptHex input under
 * the same key. Both public methods print the stack trace and return null on any failure, such as
 * a key shorter than eight bytes or bad padding.
 */
package app.helpers;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {

    public static String encryptToHex(byte[] buf, String key) {
        try {
            SecureRandom sr = new SecureRandom();
            // DESKeySpec uses only the first eight bytes of the key.
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
            // The hex string is twice as long as the ciphertext.
            return bytesToHex(cipher.doFinal(buf));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decryptHex(String hex, String key) {
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
            return cipher.doFinal(hexToBytes(hex));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuffer hexStr = new StringBuffer();
        int num;
        for (int i = 0; i < bytes.length; i++) {
            num = bytes[i];
            // Maps a signed byte to 0..255, e.g. -1 becomes 255 and then "FF".
            if (bytes[i] < 0) {
                num = 256 + bytes[i];
            }
            String tmp = Integer.toHexString(num);
            // Pads single digits so every byte takes two characters, e.g. 10 gives "a", then "0A".
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            hexStr.append(tmp.toUpperCase());
        }
        return hexStr.toString();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] b;
        // Empty input yields null.
        if (hex.length() < 1){
            return null;
        }
        // Halving the length drops a trailing odd character; a non-hex character throws
        // NumberFormatException, which decryptHex catches.
        b = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            int high = Integer.parseInt(hex.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(hex.substring(i * 2 + 1, i * 2 + 2), 16);
            // Example: "A3" gives 10*16+3 = 163, stored as byte -93.
            b[i] = (byte) (high * 16 + low);
        }
        return b;
    }


}
