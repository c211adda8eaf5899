/*
 * Turns caller-supplied random bytes into a KeyPair by taking them as scalar d and computing the
 * public point d·G.
 */
package by.peltelin.crypto.avcj.bake;

import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

public class KeyPairGenerator {
    private final Prms prms;

    public KeyPairGenerator(Prms params) {
        prms = params;
    }

    public KeyPair generateKeyPair(byte[] random) {
        AvmBig d = new AvmBig(random);
        // A d that is zero or not below Q gives null rather than an exception, so callers must
        // check the result.
        if (d.compareTo(prms.getQ()) >= 0 || d.isZero()) {
            return null;
        }
        ECurvePfPoint Y = prms.getCurve().newPoint();
        Y.assign(prms.getG()).multiply(d);
        return new KeyPair(prms, d, Y);
    }

}
