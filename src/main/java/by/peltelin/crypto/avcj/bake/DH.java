/*
 * Runs an elliptic-curve Diffie–Hellman exchange over the curve in Prms. Calls must go in this
 * order: init, then getV to send the own public point, then setPeerV with the peer's bytes, and
 * only then getCS or getCSK. The shared point's coordinates are kept in sharedX and sharedY for
 * those last two calls.
 */
package by.peltelin.crypto.avcj.bake;

import by.peltelin.crypto.math.ECurvePfPoint;

public class DH {
    private final Prms prms;
    private KeyPair keyPair = null;
    private byte[] sharedX = null, sharedY = null;

    public DH(Prms prms) {
        this.prms = prms;
    }

    /**
     * Returns false when the random bytes give a scalar that is zero or not below Q; keyPair then
     * stays null, and the later calls cannot proceed.
     */
    public final boolean init(byte[] rnd) {
        KeyPairGenerator kg = new KeyPairGenerator(prms);
        keyPair = kg.generateKeyPair(rnd);
        return keyPair != null;
    }

    public final byte[] getV() {
        return keyPair.getPublic().getLeBytes();
    }

    public final void setPeerV(byte[] peerV) {
        PubKey v = new PubKey(prms, peerV);

        ECurvePfPoint cp = prms.getCurve().newPoint();
        cp.assign(v.getValue());
        // Multiplies the peer's point by the own private scalar, so both sides reach the same
        // shared point.
        cp.multiply(keyPair.getPrivate().getValue());

        sharedX = new byte[prms.getCurve().getPf().getElemBytes()];
        cp.getX().copyLeBytes(sharedX, 0);

        sharedY = new byte[prms.getCurve().getPf().getElemBytes()];
        cp.getY().copyLeBytes(sharedY, 0);
    }

    public final byte[] getCS() {
        int el = prms.getCurve().getPf().getElemBytes();
        // X and then Y, each getElemBytes long; with 32-byte elements the result is 64 bytes.
        byte[] res = new byte[el * 2];
        System.arraycopy(sharedX, 0, res, 0, el);
        System.arraycopy(sharedY, 0, res, el, el);
        return res;
    }

    /**
     * Only the X coordinate is hashed; the result is the 32-byte key number 0.
     */
    public final byte[] getCSK() {
        kdf k = new kdf();
        k.update(sharedX);
        return k.keyRep(0);
    }
}
