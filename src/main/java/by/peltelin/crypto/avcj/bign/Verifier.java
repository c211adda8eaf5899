/*
 * Checks a signature against a precomputed hash using the public key given to the constructor,
 * which accepts only level 128. verify splits the signature into s0 and s1 and rebuilds R as (s1 +
 * hash)·G plus the adjusted s0 times the public point. It accepts only if the BeltMD digest of the
 * OID, x(R) and the hash starts with s0.
 */
package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

/**
 * Проверка подписи.
 */
public class Verifier {
	
	/** OID 128 */
	private static final byte[] hOid128 = {
      (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x70, (byte)0x00, (byte)0x02, 
      (byte)0x00, (byte)0x22, (byte)0x65, (byte)0x1f, (byte)0x51
    };
	
	/** parameters */
	private Prms prms;
	
	/** PubKey */
	private PubKey pubKey;
	
	/** Хэш-функция OID */
	private byte[] hOid;
	
	/**
	 * Конструктор.
	 * 
	 * @param key открытый ключ
	 */
	public Verifier(PubKey key) {
		
		pubKey = key;
		prms = pubKey.getPrms();
		
		switch( pubKey.getPrms().getL() ) {
		case 128:
			hOid = hOid128;
			break;
		default: 
			throw new IllegalArgumentException("Illegal or unsupported level:" + pubKey.getPrms().getL() + ".");
		}
		
	}
	
	/**
	 * Проверка подписи.
	 * 
	 * @param s сигнатура
	 * @param data хэш сообщения
	 * @return результат проверки
	 */
	public boolean verify(byte[] s, byte[] data) {
		return verify(s, data, 0);
	}
	
	/**
	 * Проверка подписи.
	 * 
	 * @param s сигнатура
	 * @param data хэш сообщения
	 * @param pos начало данных
	 * @return результат проверки
	 */
	public boolean verify(byte[] s, byte[] data, int pos) {
		
		int dlen = data.length - pos;
		if( data.length - pos < (prms.getL() * 2 + 7) / 8 ) {
			throw new IllegalArgumentException("Verifer.Verify: Invalid data length(" + dlen + ").  Must be no less then" + (prms.getL() * 2 + 7) / 8);
	    }
		
		AvmBig s0 = new AvmBig();
		s0.fromLeBytes(s, 0, (prms.getL() + 7) / 8);
		
		AvmBig s1 = new AvmBig();
		s1.fromLeBytes( s, (prms.getL() + 7) / 8, (prms.getL() * 2 + 7) / 8 );
		// s1 is rejected when it is q or more, before any reduction, so a value shifted by q
		// cannot pass.
		if( s1.compareTo(prms.getQ()) >= 0) {
			return false;
		}
		
		AvmBig h = new AvmBig();
		h.fromLeBytes( data, pos, (prms.getL() * 2 + 7) / 8 );
		// Undoes the hash subtraction made in sign, giving (s1 + hash) mod q as the multiplier of
		// G.
		s1.add(h).mod(prms.getQ());
		
		s0.add2b(prms.getL());
		
		ECurvePfPoint r = prms.getCurve().newPoint();
		r.assign( prms.getG() ).multiply(s1);
		ECurvePfPoint q = prms.getCurve().newPoint();
		q.assign(pubKey.getValue()).multiply(s0);
		r.add(q);
		
		// A point at infinity has no x-coordinate to hash, so the signature fails.
		if( r.isInf() ) {
			return false;
		}
		
		byte[] r2l = r.getX().toLeBytes( prms.getCurve().getPf().getElemBytes() );
		
		BeltMD md = new BeltMD();
		md.update(hOid, 0, hOid.length);
		md.update(r2l, 0, r2l.length);
		md.update(data, pos, (prms.getL() * 2 + 7) / 8);
		byte[] dg = md.getDigest();
		
		int i = 0;
		int len = (prms.getL() + 7) / 8;
		// Only the first (l+7)/8 digest bytes, 16 for l = 128, are compared with s0; any mismatch
		// stops the loop short of len.
		while( i < len && dg[i] == s[i]) {
			++i;
		}
		
		return i == len;
	}
	
}
