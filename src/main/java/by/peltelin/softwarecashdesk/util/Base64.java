package by.peltelin.softwarecashdesk.util;

/**
 * Base64 as the fiscal server's documents use it (standard alphabet, padded).
 */
public class Base64 {
    private Base64() { }

    public static byte[] decodeBase64(String value) {
        return java.util.Base64.getDecoder().decode(value);
    }

    public static String encodeBase64String(byte[] value) {
        return java.util.Base64.getEncoder().encodeToString(value);
    }
}
