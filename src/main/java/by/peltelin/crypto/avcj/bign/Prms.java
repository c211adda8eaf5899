package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePf;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeField;

/**
 * Параметры 1-го уровня.
 */
public class Prms {
	
	/** кривая */
	private final ECurvePf curve;
	
	/** значение q (порядок базовой точки) */
	AvmBig q;
	
	/** значение базовой точки */
	private final ECurvePfPoint g;
	
	/** уровень надежности */
	private final int l; 
	
	/** размер открытого ключа в байтах */
	private final int pubKeySize;
	
	/** размер закрытого клч в байтах */
	private final int prvKeySize;
	
	/**
	 * Constructor.
	 * 
	 * @param p
	 * @param a
	 * @param b
	 * @param q
	 * @param yg
	 */
	public Prms(String p, String a, String b, String q, String yg) {
		
		// The hex strings are converted to bytes and passed to the byte-array constructor, which
		// does all validation.
		this(	HexBytesCvt.hexStringToByteArray(p),
				HexBytesCvt.hexStringToByteArray(a),
				HexBytesCvt.hexStringToByteArray(b),
				HexBytesCvt.hexStringToByteArray(q),
				HexBytesCvt.hexStringToByteArray(yg) );
	}
	
	/**
	 * Constructor.
	 * 
	 * @param p byte[]
	 * @param a byte[]
	 * @param b byte[]
	 * @param q byte[]
	 * @param yg byte[]
	 */
	Prms(byte[] p, byte[] a, byte[] b, byte[] q, byte[] yg) {
		
	    PrimeField pf = new PrimeField(p);
	    curve = new ECurvePf(pf, a, b);
	    this.q = new AvmBig(q);
	    // G is built from yg with an empty x argument. A null result means the point is off the
	    // curve, and construction fails.
	    g = curve.newPoint(new byte[0], yg);
	    if( g == null ) {
	    	throw new IllegalArgumentException("Point G= (0," + HexBytesCvt.bytes2Hex(yg) + ") not on the curve."); 
	    }
	    
	    // The level l is half the bit length of p. A 256-bit p gives l = 128, with public keys of
	    // l/2 = 64 bytes and private keys of l/4 = 32 bytes.
	    l = pf.getP().bitLength() / 2;
	    pubKeySize = l / 2;
	    prvKeySize = l / 4;
	}
	
	/**
	 * @return l
	 */
	public final int getL() {
		return l;
	}
	
	/**
	 * @return public key size 
	 */
	public final int getPubKeySize() {
		return pubKeySize;
	}
	
	/**
	 * @return private key size 
	 */
	public final int getPrvKeySize() {
		return prvKeySize;
	}
	
	/**
	 * @return Q
	 */
	public final AvmBig getQ() {
		return q;
	}
	
	/**
	 * @return G
	 */
	public final ECurvePfPoint getG() {
		return g;
	}
	
	/**
	 * @return curve
	 */
	public final ECurvePf getCurve() {
		return curve;
	}
	
	/**
	 * Сигнатура.
	 * 
	 * @return размер сигнатуры в байтах
	 */
	public final int getSignSize() {
		// The signature is 3l bits rounded up to bytes: s0 takes l bits and s1 takes 2l bits. For
		// l = 128 that is 48 bytes.
		return (l * 3 + 7) / 8;
	}
	
}
