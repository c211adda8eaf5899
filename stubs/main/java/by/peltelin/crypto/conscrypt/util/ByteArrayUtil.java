// Stand-in for the native provider: its byte array helper.
package by.peltelin.crypto.conscrypt.util;

public final class ByteArrayUtil {

    private ByteArrayUtil() {
    }

    /** Lower-case hex, two digits a byte. */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
