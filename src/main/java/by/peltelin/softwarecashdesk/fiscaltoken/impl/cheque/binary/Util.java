package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

/**
 * Byte helpers for the binary encodings.
 */
final class Util {
    private Util() { }

    /**
     * The low len bytes of x, most significant first: 0x1234 with len 4 gives 00 00 12 34.
     */
    static byte[] longToBytes(long x, int len) {
        byte[] bytes = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            bytes[i] = (byte) x;
            x >>>= 8;
        }
        return bytes;
    }
}
