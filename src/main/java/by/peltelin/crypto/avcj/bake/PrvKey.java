/*
 * Wraps a private scalar that is required to lie in the range 1..Q-1 for its Prms.
 */
package by.peltelin.crypto.avcj.bake;

import by.peltelin.crypto.math.AvmBig;

public class PrvKey {
    private final Prms prms;
    // Private key value.
    private final AvmBig privateValue;

    /**
     * Rejects zero and values of at least Q before storing, throwing IllegalArgumentException.
     */
    PrvKey(Prms params, AvmBig d) {
        if (d.isZero())
            throw new IllegalArgumentException("Private key can't be zero.");
        if (d.compareTo(params.getQ()) >= 0)
            throw new IllegalArgumentException("Private key value must be less then Q.");
        prms = params;
        privateValue = new AvmBig(d);
    }

    /**
     * Decodes d from little-endian bytes, then applies the same 1..Q-1 rule.
     */
    public PrvKey(Prms params, byte[] d) {
        prms = params;
        this.privateValue = new AvmBig();
        privateValue.fromLeBytes(d);
        if (this.privateValue.compareTo(prms.getQ()) >= 0 || this.privateValue.isZero())
            throw new IllegalArgumentException("Invalid length key value.");
    }

    /**
     * Little-endian encoding, the same order the byte constructor reads.
     */
    public final byte[] getLeBytes() {
        return privateValue.toLeBytes();
    }

    public final AvmBig getValue() {
        return privateValue;
    }

    public final Prms getPrms() {
        return prms;
    }
}
