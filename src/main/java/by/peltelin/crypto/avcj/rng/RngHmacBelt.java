/*
 * Generates a deterministic byte stream keyed through HmacBelt. The initial state is HMAC(seed).
 * Each block of HMAC_SIZE bytes comes from one _gen step and is handed out byte by byte until it
 * is used up.
 */
package by.peltelin.crypto.avcj.rng;

public class RngHmacBelt {
    private final byte[] seed;

    private final HmacBelt hmac;

    private final byte[] state;

    private final byte[] block;

    private int blockLen;

    public RngHmacBelt(byte[] key, byte[] s) {
        seed = s.clone();

        hmac = new HmacBelt(key);

        HmacBelt hmacR = new HmacBelt(hmac);
        hmacR.update(seed);
        state = hmacR.getHmac();
        hmacR.clean();

        block = new byte[HmacBelt.HMAC_SIZE];
        blockLen = HmacBelt.HMAC_SIZE;
    }

    private final void _gen() {
        // The keyed hmac is never updated, so it serves as a clean template for each step. The new
        // state is HMAC(old state). Because getHmac leaves the running hash intact, the output
        // block is HMAC(old state || seed).
        HmacBelt hmacR = new HmacBelt(hmac);
        hmacR.update(state);
        hmacR.copyHmacTo(state);
        hmacR.update(seed);
        hmacR.copyHmacTo(block);
        hmacR.clean();
        blockLen = 0;
    }

    public final void nextBytes(byte[] bytes) {
        nextBytesCopyTo(bytes, 0, bytes.length);
    }

    public final void nextBytesCopyTo(byte[] bytes, int offSet, int len) {
        while (len > 0) {
            if (blockLen == HmacBelt.HMAC_SIZE) {
                _gen();
            }
            bytes[offSet++] = block[blockLen++];
            len--;
        }
    }
}
