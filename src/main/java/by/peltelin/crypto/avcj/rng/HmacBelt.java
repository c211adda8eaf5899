/*
 * Computes an HMAC over the BeltMD hash. The key is padded or hashed to one block, XORed with ipad
 * and fed to md once, so md always holds the inner hash of that pad plus the data so far. getHmac
 * finishes its work on a copy of md, so data can keep streaming in and an HMAC can be read at any
 * point. The copy constructor clones this running state, so one keyed instance can serve as a
 * template.
 */
package by.peltelin.crypto.avcj.rng;

import by.peltelin.crypto.avcj.belt.BeltMD;

import java.util.Arrays;

/**
 * 
 * HMAC realization with Belt
 * 
 */
public class HmacBelt {
    private final static byte ipad = 0x36;

    private final static byte opad = 0x5C;

    public static int HMAC_SIZE = 32;

    private final BeltMD md;

    private final byte[] keyPad;

    public HmacBelt(byte[] key) {
        md = new BeltMD();
        keyPad = new byte[BeltMD.BLOCK_SIZE];

        reset(key);
    }

    public HmacBelt(HmacBelt hmacBelt) {
        md = new BeltMD(hmacBelt.md);
        keyPad = hmacBelt.keyPad.clone();
    }

    public void reset(final byte[] newKey) {

        Arrays.fill(keyPad, (byte) 0);
        // Keys up to one block are zero-padded to the block size; a longer key is replaced by its
        // BeltMD digest, and the rest of the block stays zero.
        if (newKey.length <= BeltMD.BLOCK_SIZE) {
            System.arraycopy(newKey, 0, keyPad, 0, newKey.length);
        } else {
            md.reset();
            md.update(newKey);
            md.copyDigest(keyPad);
        }

        for (int i = 0; i < keyPad.length; i++) {
            keyPad[i] ^= ipad;
        }

        md.reset();
        md.update(keyPad);
    }

    public final void update(final byte c) {
        md.update(c);
    }

    public final void update(byte[] data) {
        md.update(data);
    }

    public final void update(byte[] data, int pos, int len) {
        md.update(data, pos, len);
    }

    public final byte[] getHmac() {
        final byte[] tmp = keyPad.clone();
        // ipad XOR (opad XOR ipad) cancels to key XOR opad, the outer pad, without keeping the raw
        // key.
        for (int i = 0; i < keyPad.length; i++) {
            tmp[i] ^= (opad ^ ipad);
        }

        final BeltMD tmd = new BeltMD(md);
        final byte[] hmac = tmd.getDigest();

        tmd.reset();
        tmd.update(tmp);
        tmd.update(hmac);
        tmd.copyDigest(hmac);

        return hmac;
    }

    public final void copyHmacTo(byte[] dest, int destPos) {
        byte[] hmac = getHmac();
        System.arraycopy(hmac, 0, dest, destPos, hmac.length);
    }

    public final void copyHmacTo(byte[] dest) {
        copyHmacTo(dest, 0);
    }

    /**
     * Clear internal state
     */
    public void clean() {
        Arrays.fill(keyPad, (byte) 0);
        md.reset();
    }
}
