/*
 * Pairs a private scalar d with its public point Y for one Prms; wrapping them runs the PrvKey and
 * PubKey checks at creation.
 */
package by.peltelin.crypto.avcj.bake;

import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

public class KeyPair {
    private final Prms prms;
    private final PrvKey prvKey;
    private final PubKey pubKey;

    KeyPair(Prms params, AvmBig d, ECurvePfPoint Y) {
        prms = params;
        prvKey = new PrvKey(prms, d);
        pubKey = new PubKey(prms, Y);
    }

    public final PubKey getPublic() {
        return pubKey;
    }

    public final PrvKey getPrivate() {
        return prvKey;
    }

}
