/*
 * Encodes bytes as lowercase hex, two characters per byte, high nibble first.
 */
package by.peltelin.softwarecashdesk.util;

public class Hex {
    private Hex() { }

    public static String bytesToHexString(byte[] bytes){
        StringBuilder buf = new StringBuilder();

        for (byte b : bytes) {
            // Runs twice, high nibble then low; the mask strips sign extension, so byte 0xAF gives
            // 'a' then 'f'.
            for (int halfbyte = (b >>> 4) & 0x0F, two_halfs = 0; two_halfs++ < 2; halfbyte = b & 0x0F) {
                if (halfbyte >= 0 && halfbyte <= 9) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
            }
        }
        return buf.toString();
    }
}
