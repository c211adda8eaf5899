package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.math.AvmBig;

/**
 * Закрытый ключ.
 */
public class PrvKey {
	
	/** parameters */
	private final Prms prms;
	
	/** значение */
	private final AvmBig d;
	
	/**
	 * Constructor.
	 * 
	 * @param prms параметры
	 * @param d значение закрыого ключа
	 */
	PrvKey(Prms prms, AvmBig d) {
		
		// Valid private values satisfy 1 ≤ d < q. Anything else throws IllegalArgumentException.
		if( d.isZero() ) {
			throw new IllegalArgumentException("Private key can't be zero.");
		} else if( d.compareTo(prms.getQ()) >= 0 ) {
			throw new IllegalArgumentException("Private key value must be less then Q.");
		}
		
		this.prms = prms;
	    this.d = new AvmBig(d);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param prms параметры
	 * @param d значение закрыого ключа
	 */
	public PrvKey(Prms prms, byte[] d) {
		
		this.prms = prms;
		this.d = new AvmBig();
		// Bytes are read little-endian, and the same 1..q-1 range is enforced.
		this.d.fromLeBytes(d);
		if( this.d.compareTo(this.prms.getQ()) >= 0 || this.d.isZero() ) {
			throw new IllegalArgumentException("Invalid length key value.");
		}
	}
	
	/**
	 * Значение закрытого ключа.
	 * 
	 * @return значение 
	 */
	public final byte[] getLeBytes() {
		return d.toLeBytes();
	}
	
	/**
	 * Значение закрытого ключа.
	 * 
	 * @return значение 
	 */
	public final AvmBig getValue() {
		// The stored object itself is returned, not a copy, so mutating it changes this key.
		return d;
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
