/*
 * Holds the curve domain parameters: prime field p, coefficients a and b, group order q, and a
 * base point G given only by its Y coordinate. Key and signature sizes are derived from the bit
 * length of p. The other bake classes read the curve, Q and G from here.
 */
package by.peltelin.crypto.avcj.bake;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePf;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeField;

public class Prms {
    private final ECurvePf curve;
    // Order group values
    AvmBig order;
    // Base point generator.
    private final ECurvePfPoint basePoint;
    // Half of the field bit length and the key sizes derived from it.
    private final int halfBitLength, pubKeySize, prvKeySize;

    /**
     * Each hex string is converted to bytes before the byte-array constructor runs.
     */
    public Prms(String p, String a, String b, String q, String yg) {
        this(HexBytesCvt.hexStringToByteArray(p), HexBytesCvt.hexStringToByteArray(a),
                HexBytesCvt.hexStringToByteArray(b), HexBytesCvt.hexStringToByteArray(q),
                HexBytesCvt.hexStringToByteArray(yg));
    }

    Prms(byte[] p, byte[] a, byte[] b, byte[] q, byte[] yg) {
        PrimeField pf = new PrimeField(p);
        curve = new ECurvePf(pf, a, b);
        order = new AvmBig(q);
        // Empty X bytes make the X coordinate 0; newPoint returns null when that point is not on
        // the curve.
        basePoint = curve.newPoint(new byte[0], yg);
        if (basePoint == null)
            throw new IllegalArgumentException("Point G= (0," + HexBytesCvt.bytes2Hex(yg) + ") not on the curve.");
        // For a 256-bit p: halfBitLength is 128, pubKeySize is 64 bytes (two 32-byte coordinates),
        // and prvKeySize is 32.
        halfBitLength = pf.getP().bitLength() / 2;
        pubKeySize = halfBitLength / 2;
        prvKeySize = halfBitLength / 4;
    }

    public final int getL() {
        return halfBitLength;
    }

    public final int getPubKeySize() {
        return pubKeySize;
    }

    public final int getPrvKeySize() {
        return prvKeySize;
    }

    public final AvmBig getQ() {
        return order;
    }

    public final ECurvePfPoint getG() {
        return basePoint;
    }

    public final ECurvePf getCurve() {
        return curve;
    }

    // Length of the resulting signature
    public final int getSignSize() {
        // Rounds 3·halfBitLength bits up to whole bytes; for halfBitLength 128 this is (384+7)/8 =
        // 48 bytes.
        return ((halfBitLength * 3 + 7) / 8);
    }

}
