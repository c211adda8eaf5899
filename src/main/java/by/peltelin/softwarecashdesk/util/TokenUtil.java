/*
 * Provides state checks for values being assigned, uppercase hex encoding, and parsing of decimal
 * strings limited to the unsigned 32-bit range.
 */
package by.peltelin.softwarecashdesk.util;

import java.util.List;

public class TokenUtil {
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Equals 4294967295, the low 32 bits set, computed in long arithmetic to avoid int overflow.
     */
    private static final long INT_MASK = (long) Integer.MAX_VALUE - Integer.MIN_VALUE;

    private TokenUtil() { }

    /**
     * Throws when the value is already non-null, so a field can be set only once.
     */
    public static void checkAlreadySet(Object value, String name) {
        if (value != null) {
            throw new IllegalStateException(name + " has been already set");
        }
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalStateException(name + " should be already set");
        }
    }

    public static void checkNotEmpty(List list, String name) {
        if (list == null || list.isEmpty()) {
            throw new IllegalStateException(name + " should be already set");
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for(int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255 before indexing, so byte -1
            // becomes FF.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static long stringToUnsignedInt(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " can't be empty");
        }
        long longValue;
        try {
            longValue = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " value \"" + value + "\" should be a number");
        }

        checkUnsignedInt(longValue, name);

        return longValue;
    }

    public static void checkUnsignedInt(long value, String name) {
        // Masking keeps only the low 32 bits, so a value survives only in 0..4294967295; -1 and
        // 4294967296 both fail.
        if ((INT_MASK & value) != value) {
            throw new IllegalArgumentException(
                    String.format("%s value (%s) is outside for an unsigned integer value", name, value));
        }
    }

}
