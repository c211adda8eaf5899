package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

/**
 * Генератор ключевых пар.
 */
public class KeyPairGenerator {
	
	/** parameters */
	private final Prms prms;
	
	/**
	 * Constructor.
	 * 
	 * @param prms параметры
	 */
	public KeyPairGenerator(Prms prms) {
		this.prms = prms;
	}
	
	/**
	 * Сгенерировать ключевую пару.
	 * 
	 * @param random источник случайных чисел
	 * @return ключевая пара
	 */
	public KeyPair generateKeyPair(byte[] random) {

		// The random bytes become d directly. A zero value or one not below q gives null, not a
		// retry, so callers must supply fresh bytes.
		AvmBig d = new AvmBig(random);
		if( d.compareTo(prms.getQ()) < 0 && !d.isZero() ) {
			ECurvePfPoint Y = prms.getCurve().newPoint();
			Y.assign( prms.getG() ).multiply(d);
			return new KeyPair(prms, d, Y);
		}
		
		return null;
	}
	
}
