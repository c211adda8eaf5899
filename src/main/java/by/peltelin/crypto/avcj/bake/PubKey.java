/*
 * Wraps a public curve point, either copied from a computed point or decoded from bytes laid out
 * as X followed by Y, each getElemBytes long. getLeBytes writes the same X-then-Y layout into
 * pubKeySize bytes.
 */
package by.peltelin.crypto.avcj.bake;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

public class PubKey {
    final Prms prms;
    private ECurvePfPoint point;

    PubKey(Prms params, ECurvePfPoint Y) {
        prms = params;
        // This compares object identity: the point must come from the very curve instance held by
        // prms.
        if (Y.getCurve() != prms.getCurve())
            throw new IllegalArgumentException("Key the curves do not match.");
        // A point with Y equal to zero is refused.
        if (Y.getY().isZero())
            throw new IllegalArgumentException("Impossible public key value. Y is zero.");
        point = Y.getCurve().newPoint();
        point.assign(Y);
    }

    public PubKey(Prms params, byte[] y) {
        prms = params;
        // Shorter input is allowed and zero-padded. With 32-byte elements and 40 input bytes, X
        // gets bytes 0..31, and Y gets bytes 32..39 followed by 24 zero bytes.
        if (prms.getPubKeySize() < y.length)
            throw new IllegalArgumentException(
                    "Can't create public key, len=" + y.length + ", must be " + prms.getPubKeySize() + ".");
        int sz = prms.getCurve().getPf().getElemBytes();
        point = prms.getCurve().newPoint(Arrays.copyOf(y, sz), Arrays.copyOfRange(y, sz, sz * 2));
        // newPoint returns null when the coordinates are not on the curve.
        if (point == null)
            throw new IllegalArgumentException(
                    "Impossible public key value, the point is not on the curve. (" + HexBytesCvt.bytes2Hex(y) + ").");
    }

    public final ECurvePfPoint getValue() {
        return point;
    }

    public final byte[] getLeBytes() {
        byte[] res = new byte[prms.getPubKeySize()];
        point.getX().copyLeBytes(res, 0);
        point.getY().copyLeBytes(res, point.getCurve().getPf().getElemBytes());
        return res;
    }

    public final Prms getPrms() {
        return prms;
    }

}
