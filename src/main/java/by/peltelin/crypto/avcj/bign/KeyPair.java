package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

/**
 * Bign ключевая пара.
 */
public class KeyPair {
	
	/** private key */
	private final PrvKey prvKey;
	
	/** public key */
	private final PubKey pubKey;
	
	/** parameters */
	private final Prms prms;
	
	/**
	 * Constructor.
	 * 
	 * @param prms параметры
	 * @param d значение закрытого ключа
	 * @param Y значение открытого ключа
	 */
	KeyPair(Prms prms, AvmBig d, ECurvePfPoint Y) {
		// Both keys share this one Prms; the PrvKey constructor throws IllegalArgumentException
		// when d is zero or not below q.
		this.prms = prms;
		prvKey = new PrvKey(this.prms, d);
		pubKey = new PubKey(this.prms, Y);
	}
	
	/**
	 * Открытый ключ.
	 * 
	 * @return открытый ключ
	 */
	public final PubKey getPublic() {
		return pubKey;
	}
	
	/**
	 * Закрытый ключ.
	 * 
	 * @return закрытый ключ
	 */
	public final PrvKey getPrivate() {
		return prvKey;
	}
	
}
