/*
 * Produces random bytes and lowercase hex strings from SecureRandom.
 */
package by.peltelin.softwarecashdesk.util;

import java.security.SecureRandom;

public class CryptoUtil {
    private CryptoUtil() { }

    public static byte[] genRandomBytes(int lenBytes) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[lenBytes];
        random.nextBytes(bytes); // Always secure random generator
        return bytes;
    }

    public static String genRandomHexString(int lenChars) {
        // Integer division drops an odd length: 7 chars asks for 3 bytes and yields 6 hex
        // characters.
        byte[] bytes = genRandomBytes(lenChars / 2);
        return Hex.bytesToHexString(bytes);
    }
}
