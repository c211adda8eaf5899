/*
 * Hashes all input fed by update with BeltMD and expands the digest into 32-byte keys through
 * BeltKeyRep. The first keyRep call fixes the digest as the key; after that, update throws until
 * reset is called.
 */
package by.peltelin.crypto.avcj.bake;

import by.peltelin.crypto.avcj.belt.BeltKeyRep;
import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

import java.util.Arrays;

public class kdf {
    BeltMD digest = new BeltMD();
    byte[] key = null;
    /**
     * A fixed 12-byte argument passed to every BeltKeyRep.rep call.
     */
    private static final byte[] one_96 = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    public kdf() {
        super();
        reset();
    }

    public final void reset() {
        // The old key bytes are zeroed before the reference is dropped.
        if (key != null)
            Arrays.fill(key, (byte) 0);
        key = null;
        digest.reset();
    }

    public final void clean() {
        reset();
    }

    public final void update(byte[] in) {
        if (key != null)
            throw new IllegalStateException();
        digest.update(in, 0, in.length);
    }

    public final void keyRep(int no, byte[] to, int pos) {
        byte[] c = new byte[16];
        // The key number fills the start of a 16-byte block whose other bytes stay zero.
        IntsBytesCvt.copyIntToBytes(no, c, 0);
        if (key == null)
            key = digest.getDigest();
        // Requests 256 bits, so the target needs 32 bytes free from pos.
        BeltKeyRep.rep(key, one_96, c, 256, to, pos);
    }

    public final byte[] keyRep(int no) {
        byte[] res = new byte[32];
        keyRep(no, res, 0);
        return res;
    }

}
