package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

/**
 * Открытый ключ.
 */
public class PubKey {
	
	/** parameters */
	final Prms prms;
	
	/** значение */
	private ECurvePfPoint y;
	
	/**
	 * Constructor.
	 * 
	 * @param prms параметры
	 * @param Y значение открытого ключа в виде точки кривой
	 */
	PubKey(Prms prms, ECurvePfPoint Y) {
		
		this.prms = prms;
		// Curves are compared by reference, so Y must come from the very curve object held by this
		// Prms.
		if( Y.getCurve() != this.prms.getCurve() ) {
			throw new IllegalArgumentException("Key the curves do not match.");
		}
		
	    // The key holds its own point object rather than the caller's Y.
	    y = Y.getCurve().newPoint();
	    y.assign(Y);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param prms параметры
	 * @param y значение открытого ключа
	 */
	public PubKey(Prms prms, byte[] y) {
	
		this.prms = prms;
		if( prms.getPubKeySize() != y.length ) {
			throw new IllegalArgumentException("Can't create public key, len=" + y.length + ", must be " + prms.getPubKeySize() + "." );
		}
		
		int sz = prms.getCurve().getPf().getElemBytes();
		// Layout is X then Y, each sz bytes little-endian. newPoint returns null for a point not
		// on the curve.
		this.y = prms.getCurve().newPoint( Arrays.copyOf(y, sz), Arrays.copyOfRange(y, sz, sz * 2));
		
		if(this.y == null) {
			throw new IllegalArgumentException("Can't create public key, the point is not on the curve. (" + HexBytesCvt.bytes2Hex(y) + ")." );
		}
	}
	
	/**
	 * Значение открытого ключа.
	 * 
	 * @return значение открытого ключа
	 */
	public final ECurvePfPoint getValue() {
		return y;
	}
	
	/**
	 * Значение открытого ключа.
	 * 
	 * @return значение открытого ключа
	 */
	public final byte[] getLeBytes() {
		
		// The result is X then Y, each getElemBytes long. For l = 128 that is 32 + 32 = 64 bytes.
		byte[] res = new byte[prms.getPubKeySize()];
		y.getX().copyLeBytes(res, 0);
		y.getY().copyLeBytes(res, y.getCurve().getPf().getElemBytes());
		
		return res;
	}
	
	/**
	 * Параметры.
	 * 
	 * @return параметры
	 */
	public final Prms getPrms() {
		return prms;
	}
	
}
