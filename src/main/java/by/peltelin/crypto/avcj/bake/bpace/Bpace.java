package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.kdf;
import by.peltelin.crypto.avcj.belt.BeltBlock;
import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyWrap;
import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.avcj.belt.BeltMac;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePf;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeField;
import by.peltelin.crypto.math.PrimeFieldElem;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * What both sides of BPACE (STB 34.101.66) share: the curve, the password key K2 = belt-hash(P),
 * the point W = bake-swu(Ra || Rb), the session keys K0 and K1 and the key confirmation tags.
 * A subclass supplies its hello and its random bytes.
 */
abstract class Bpace {
	private PrimeField pf;
	private ECurvePf curve;
	private AvmBig q;
	/** Bytes of a field element; the randoms Ra and Rb take half of it. */
	int no;
	private final int[] k2 = new int[8];
	byte[] k0;
	byte[] k1;

	protected void init(PrimeField pf, byte[] a, byte[] b, byte[] q) {
		this.pf = pf;
		curve = new ECurvePf(pf, a, b);
		this.q = new AvmBig(q);
		no = pf.getElemBytes();
	}

	public abstract byte[] getHello();

	public abstract void genRandTo(byte[] to);

	/**
	 * Sets the password P.
	 */
	public void setP(byte[] p) {
		BeltMD md = new BeltMD();
		md.update(p);
		byte[] h = md.getDigest();
		BeltKey key = new BeltKey(h);
		key.copyEncoded(k2);
		key.clean();
		Arrays.fill(h, (byte) 0);
	}

	public byte[] getK0() {
		return k0;
	}

	public byte[] getK1() {
		return k1;
	}

	public void clean() {
		Arrays.fill(k2, 0);
		dropKeys();
	}

	final void dropKeys() {
		if (k0 != null) {
			Arrays.fill(k0, (byte) 0);
			Arrays.fill(k1, (byte) 0);
		}
		k0 = null;
		k1 = null;
	}

	final byte[] hello(byte[] h) {
		return h == null ? new byte[0] : h;
	}

	final byte[] rand(int len) {
		byte[] r = new byte[len];
		genRandTo(r);
		return r;
	}

	/**
	 * A random u in 1..q-1, drawn again until it falls there.
	 */
	final AvmBig randU() {
		byte[] r = new byte[no];
		AvmBig u;
		do {
			genRandTo(r);
			u = new AvmBig(r);
		} while (u.isZero() || u.compareTo(q) >= 0);
		Arrays.fill(r, (byte) 0);
		return u;
	}

	/**
	 * belt-ecb under K2 over whole blocks, encrypting or decrypting a copy of r.
	 */
	final byte[] ecb(byte[] r, boolean encrypt) throws IllegalMesssageException {
		if (r == null || r.length != no / 2 || r.length % 16 != 0) {
			throw new IllegalMesssageException("Incorrect random length.");
		}
		byte[] res = new byte[r.length];
		byte[] block = new byte[16];
		for (int i = 0; i < r.length; i += 16) {
			System.arraycopy(r, i, block, 0, 16);
			if (encrypt) {
				BeltBlock.enc(block, k2);
			} else {
				BeltBlock.dec(block, k2);
			}
			System.arraycopy(block, 0, res, i, 16);
		}
		return res;
	}

	/**
	 * The peer's point from its little-endian coordinates; it must lie on the curve and not be O.
	 */
	final ECurvePfPoint peerPoint(byte[] x, byte[] y) throws IllegalMesssageException {
		if (x == null || y == null || x.length != no || y.length != no
				|| new AvmBig(x).compareTo(pf.getP()) >= 0 || new AvmBig(y).compareTo(pf.getP()) >= 0) {
			throw new IllegalMesssageException("Incorrect point encoding.");
		}
		ECurvePfPoint v = curve.newPoint(x, y);
		if (v == null || v.isInf()) {
			throw new IllegalMesssageException("The point is not on the curve.");
		}
		return v;
	}

	final byte[] coord(PrimeFieldElem e) {
		return e.toLeBytes(no);
	}

	final ECurvePfPoint mul(ECurvePfPoint p, AvmBig u) {
		return curve.newPoint().assign(p).multiply(u);
	}

	/**
	 * bake-swu: H = belt-wbl(Ra || Rb || 0^128) under the zero key, s = H mod p, then the point
	 * of the standard's mapping of s.
	 */
	final ECurvePfPoint swu(byte[] ra, byte[] rb) {
		byte[] x = new byte[ra.length + rb.length];
		System.arraycopy(ra, 0, x, 0, ra.length);
		System.arraycopy(rb, 0, x, ra.length, rb.length);
		BeltKeyWrap wbl = new BeltKeyWrap();
		wbl.init(new BeltKey(new byte[32]), new byte[16]);
		byte[] h = wbl.Wrap(x);
		wbl.clean();
		PrimeFieldElem s = pf.newElem(h);
		Arrays.fill(x, (byte) 0);
		Arrays.fill(h, (byte) 0);

		BigInteger p = pf.getP();
		// t = -s^2
		PrimeFieldElem t = pf.newElem(s).sqr().neg();
		// x1 = -b (1 + t + t^2) (a (t + t^2))^(p - 2)
		PrimeFieldElem tt = pf.newElem(t).sqr().add(t);
		PrimeFieldElem x1 = pf.newElem(tt).mul(curve.getA())
				.pow(new AvmBig().assign(p.subtract(BigInteger.valueOf(2))));
		x1.mul(pf.newElem(tt).add(pf.ONE)).mul(curve.getB()).neg();
		// y = x1^3 + a x1 + b
		PrimeFieldElem y = pf.newElem(x1).sqr().add(curve.getA()).mul(x1).add(curve.getB());
		PrimeFieldElem x2 = pf.newElem(x1).mul(t);
		// e = y^(p - 1 - (p + 1) / 4)
		PrimeFieldElem e = pf.newElem(y).pow(new AvmBig().assign(
				p.subtract(BigInteger.ONE).subtract(p.add(BigInteger.ONE).shiftRight(2))));
		PrimeFieldElem check = pf.newElem(e).sqr().mul(y);
		if (check.isOne()) {
			return curve.newPoint(x1, e.mul(y));
		}
		// s^3 y
		PrimeFieldElem s3y = pf.newElem(s).sqr().mul(s).mul(y);
		return curve.newPoint(x2, e.mul(s3y));
	}

	/**
	 * K0 and K1 from belt-hash(<K>x || <Va>x || <Vb>x || helloA || helloB), with belt-keyrep under
	 * level 1^96 and headers 0 and 1.
	 */
	final void deriveKeys(ECurvePfPoint k, byte[] vaX, byte[] vbX, byte[] helloA, byte[] helloB) {
		kdf d = new kdf();
		byte[] kx = coord(k.getX());
		d.update(kx);
		d.update(vaX);
		d.update(vbX);
		d.update(helloA);
		d.update(helloB);
		k0 = d.keyRep(0);
		k1 = d.keyRep(1);
		d.clean();
		Arrays.fill(kx, (byte) 0);
	}

	/**
	 * belt-mac under K1 of the block of 16 equal bytes: 0xFF gives Tb, 0x00 gives Ta.
	 */
	final byte[] tag(byte fill) {
		byte[] block = new byte[16];
		Arrays.fill(block, fill);
		BeltMac mac = new BeltMac();
		BeltKey key = new BeltKey(k1);
		mac.init(key);
		key.clean();
		mac.update(block);
		byte[] res = mac.getHmac();
		mac.clean();
		return res;
	}
}
