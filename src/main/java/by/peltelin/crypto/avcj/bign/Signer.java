/*
 * Signs a precomputed hash with the private key passed to the constructor, which accepts only
 * level 128. sign derives a one-time k from rnd. It takes s0 as the first l/8 bytes of a BeltMD
 * digest over the OID, the x-coordinate of kG and the hash, and appends s1 = k − hash − (adjusted
 * s0)·d mod q.
 */
package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

/**
 * Подпись.
 */
public class Signer {
	
	/** parameters */
	private Prms prms;
	
	/** d */
	private PrvKey prvKey;
	
	/** OID бажоной функции */
	private byte[] hOid;
	
	/** OID 128 */
	private static final byte[] hOid128 = {
      (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x70, (byte)0x00, (byte)0x02, 
      (byte)0x00, (byte)0x22, (byte)0x65, (byte)0x1f, (byte)0x51
	};
	
	/**
	 * Ключ подписи.
	 * 
	 * @param key закрытый ключ
	 */
	public Signer(PrvKey key) {
		
		prvKey = key;
		
		switch( prvKey.getPrms().getL() ) {
		case 128:
			hOid = hOid128;
			break;
		default: 
			throw new IllegalArgumentException("Illegal or unsupported level:" + prvKey.getPrms().getL() + ".");
		}
		
		prms = prvKey.getPrms();
	}
	
	/**
	 * Подпись.
	 * 
	 * @param rnd источник случайных чисел
	 * @param data хэш сообщения
	 * @return подпись
	 */
	public byte[] sign(byte[] rnd, byte[] data) {
		return sign(rnd, data, 0);
	}
	
	/**
	 * Подпись.
	 * 
	 * @param rnd источник случайных чисел
	 * @param data хэш сообщения
	 * @param pos начало данных
	 * @return подпись
	 */
	public byte[] sign(byte[] rnd, byte[] data, int pos) {
		
		int dlen = data.length - pos;
		// For l = 128, at least 32 bytes must follow pos; extra bytes are ignored.
		if( data.length - pos < (prms.getL() * 2 + 7) / 8 ) {
			throw new IllegalArgumentException("Invalid data length(" + dlen + ").  Must be no less then" + (prms.getL() * 2 + 7) / 8);
	    }
		
		AvmBig k;
		k = new AvmBig(rnd);
		
		// A k outside 1..q-1 yields null, so the caller must retry with new randomness.
		if( k.compareTo(prms.getQ()) < 0 && !k.isZero() ) {
			ECurvePfPoint r = prms.getCurve().newPoint();
			r.assign( prms.getG() ).multiply(k);
			
			byte[] S = new byte[prms.getSignSize()];
			int p = 0;
			byte[] r2l = r.getX().toLeBytes( prms.getCurve().getPf().getElemBytes() );
			
			// s0
			BeltMD md = new BeltMD();
			md.update(hOid, 0, hOid.length);
			md.update(r2l, 0, r2l.length);
			md.update(data, pos, (prms.getL() * 2 + 7) / 8);
			md.copyDigest(S);
			// The full digest lands in S, but only its first (l+7)/8 bytes stay as s0; s1 and the
			// padding overwrite the rest.
			p += (prms.getL() + 7) / 8;
			
			// s1
			AvmBig tmp = new AvmBig();
			tmp.fromLeBytes(S,  0, (prms.getL() + 7) / 8  );
			tmp.add2b(prms.getL());
			tmp.mul(prvKey.getValue());
			tmp.mod(prms.getQ());
			
			AvmBig tmp1 = new AvmBig();
			tmp1.fromLeBytes(data,  pos, prms.getL() / 4  );
            // Adding q before each subtraction keeps k non-negative yet congruent mod q: with toy
            // q = 11, k = 3 and hash 5, k becomes 14, then 9 ≡ −2.
            if( k.compareTo(tmp1) < 0 ) {
            	k.add(prms.getQ());
            }
            k.sub(tmp1);
			if( k.compareTo(tmp) < 0 ) {
				k.add(prms.getQ());
			}
			k.sub(tmp);
			
			p += k.copyToLeBytes(S, p);
			
			// Zeros pad a short s1 out to the fixed signature size.
			if( p < prms.getSignSize() ) {
				Arrays.fill(S, p, S.length, (byte)0);
			}
			return S;
		}
		
		return null;
	}
	
}
