package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

/**
 * Side A of BPACE: sends M0 (its hello), answers M1 with M2 and M3 with M4. A subclass calls init
 * with the curve and supplies getHello and genRandTo.
 */
public abstract class BpaceA extends Bpace {
	private byte[] helloA;
	private byte[] helloB;
	private byte[] vaX;
	private AvmBig ua;

	public MsgM0 getMsgM0() {
		helloA = hello(getHello());
		return new MsgM0(helloA);
	}

	/**
	 * Rb = belt-ecb-decr(Yb), a fresh Ra, W = bake-swu(Ra || Rb), Va = ua W; gives Ya and Va.
	 */
	public MsgM2 getMsgM2(MsgM1 m1) throws IllegalMesssageException {
		if (helloA == null) {
			helloA = hello(getHello());
		}
		helloB = hello(m1.getHelloB());
		byte[] rb = ecb(m1.getYb(), false);
		byte[] ra = rand(no / 2);
		byte[] ya = ecb(ra, true);
		ECurvePfPoint w = swu(ra, rb);
		Arrays.fill(ra, (byte) 0);
		Arrays.fill(rb, (byte) 0);
		ua = randU();
		ECurvePfPoint va = mul(w, ua);
		vaX = coord(va.getX());
		return new MsgM2(ya, vaX.clone(), coord(va.getY()));
	}

	/**
	 * K = ua Vb gives K0 and K1. Returns M4 with Ta, or null when Tb does not match, which means
	 * the passwords differ.
	 */
	public MsgM4 getMsgM4(MsgM3 m3) throws IllegalMesssageException {
		if (ua == null) {
			throw new IllegalMesssageException("M3 before M2.");
		}
		ECurvePfPoint vb = peerPoint(m3.getVbX(), m3.getVbY());
		deriveKeys(mul(vb, ua), vaX, coord(vb.getX()), helloA, helloB);
		ua.clean();
		ua = null;
		if (!Arrays.equals(tag((byte) 0xFF), m3.getTb())) {
			dropKeys();
			return null;
		}
		return new MsgM4(tag((byte) 0));
	}

	@Override
	public void clean() {
		super.clean();
		if (ua != null) {
			ua.clean();
		}
		ua = null;
		helloA = null;
		helloB = null;
		vaX = null;
	}
}
