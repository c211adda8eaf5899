/*
 * Recovers a key from a header x-coordinate followed by belt-wrapped data. The x-coordinate is
 * lifted to a curve point and multiplied by the private key set in init, and 32 bytes of the
 * product's x-coordinate key the belt unwrap. init must run before UnWrap, which reads pk and iv.
 */
package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyUnWrap;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeFieldElem;

import java.math.BigInteger;

/**
 * Расшифровка ключей (транспорт).
 */
public class KeyUnWrap {
	
	/** iv */
	private final byte[] iv = new byte[BeltKeyUnWrap.IV_SIZE];
	
	/** parameters */
	private final Prms prms;
	
	/** pk */
	private PrvKey pk;
	
	/**
	 * Constructor.
	 * 
	 * @param prms параметры
	 */
	public KeyUnWrap(Prms prms) {
		this.prms = prms;
	}
	
	/**
	 * Подготовить к расшифровке.
	 * 
	 * @param d значение закрытого ключа
	 * @param iv iv
	 */
	public void init(byte[] d, byte[] iv) {
		pk = new PrvKey(prms, d);
		System.arraycopy(iv, 0, this.iv, 0, BeltKeyUnWrap.IV_SIZE);
	}
	
	/**
	 * Расшифровать.
	 * 
	 * @param y зашифрованный ключ
	 * @return ключ
	 */
	public final byte[] UnWrap(byte[] y) {

		int sz2l = prms.getCurve().getPf().getElemBytes();
		
		// The input needs the coordinate plus at least 32 wrapped bytes, so the output, 16 bytes
		// shorter than the wrapped part, is never empty.
		if( y.length < sz2l + 32 ) {
			return null;
		}
		
		AvmBig X = new AvmBig().fromLeBytes(y,  0, sz2l);
		if( X.compareTo(prms.getCurve().getPf().getP()) >= 0 ) {
			return null;
		}
		
		PrimeFieldElem Xr = prms.getCurve().getPf().newElem().assign(X);
		PrimeFieldElem Yr = prms.getCurve().getPf().newElem();
		Yr.assign(Xr).sqr().add(prms.getCurve().getA()).mul(Xr).add(prms.getCurve().getB());
		// Raising x^3+ax+b to (p+1)/4 gives a square root when p ≡ 3 mod 4. Either root works,
		// because only the x-coordinate of d·R is used, and d·(−R) shares it.
		X.assign(prms.getCurve().getPf().getP().add(BigInteger.ONE).shiftRight(2));
		Yr.pow(X);
		
		ECurvePfPoint R = prms.getCurve().newPoint(Xr, Yr);		
		if( R == null ) {
			return null;
		}
		R.multiply(pk.getValue());
		byte[] theta = R.getX().toLeBytes(32);
		
		BeltKey th;
		th = new BeltKey(theta);
		BeltKeyUnWrap uwrp = new BeltKeyUnWrap();
		uwrp.init(th, iv);
		
		int len = y.length - sz2l;
		// The wrapped part is 16 bytes longer than the key; for example, 48 wrapped bytes give a
		// 32-byte key.
		byte[] y1 = new byte[len - 16];
		if( uwrp.UnWrapTo(y, sz2l, len, y1, 0) ) {
			uwrp.clean();
			return y1;
		}
		uwrp.clean();
		return null;
	}
}
