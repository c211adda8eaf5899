package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyWrap;
import by.peltelin.crypto.math.ECurvePfPoint;

/**
 * Шифрование ключей (транспорт).
 */
public class KeyWrap {
	
	/** iv */
	private final byte[] iv = new byte[BeltKeyWrap.IV_SIZE];
	
	/** parameters */
	private final Prms prms;
	
	/** Q */
	private PubKey Q;
	
	/**
	 * Constructor.
	 * 
	 * @param prms параметры
	 */
	public KeyWrap(Prms prms) {
		this.prms = prms;
	}
	
	/**
	 * Подготовка к шифрованию ключей.
	 * 
	 * @param q open key (point)
	 * @param iv iv
	 */
	public final void init(byte[] q, byte[] iv) {
		System.arraycopy(iv, 0, this.iv, 0, BeltKeyWrap.IV_SIZE);
		Q = new PubKey(prms, q);
	}
	
	/**
	 * Шифровать ключ.
	 * 
	 * @param rnd источник случайных чисел
	 * @param x ключ
	 * @return зашифрованый ключ
	 */
	public final byte[] Wrap(byte[] rnd, byte[] x) {
		
		KeyPairGenerator kpg = new KeyPairGenerator(prms);
		
		// rnd becomes the one-time private value k. If it is zero or not below q, null is
		// returned.
		KeyPair kp = kpg.generateKeyPair(rnd);
		if( kp == null ) {
			return null;
		}
		
		PubKey R = kp.getPublic();
		ECurvePfPoint KQ;
		// The shared point is k·Q. Its X coordinate, as 32 little-endian bytes, is the Belt key
		// theta, and KeyUnWrap derives the same point as d·R.
		KQ = prms.getCurve().newPoint().assign(Q.getValue()).multiply(kp.getPrivate().getValue());

		byte[] theta = KQ.getX().toLeBytes(32);
		
		int es;
		es = prms.getCurve().getPf().getElemBytes();
		// Output layout is X of R = k·G (es bytes), then the wrapped key and a 16-byte tag. For es
		// = 32 and a 32-byte key, y is 80 bytes.
		byte[] y = new byte[x.length + es + 16];
		
		R.getValue().getX().copyLeBytes(y, 0);
		
		BeltKey key = new BeltKey(theta);
		BeltKeyWrap kw = new BeltKeyWrap();
		kw.init(key, iv);
		kw.WrapTo(x, null, y, es);
		kw.clean();
		
		return y;
	}
}
