package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePfPoint;

import java.util.Arrays;

/**
 * Side B of BPACE: answers M0 with M1 and M2 with M3, then checks M4. A subclass calls init with
 * the curve and supplies getHello and genRandTo.
 */
public abstract class BpaceB extends Bpace {
	private byte[] helloA;
	private byte[] helloB;
	private byte[] rb;

	/**
	 * A fresh Rb; gives B's hello and Yb = belt-ecb-encr(Rb).
	 */
	public MsgM1 getMsgM1(MsgM0 m0) throws IllegalMesssageException {
		helloA = hello(m0.getHelloA());
		helloB = hello(getHello());
		rb = rand(no / 2);
		return new MsgM1(helloB, ecb(rb, true));
	}

	/**
	 * Ra = belt-ecb-decr(Ya), W = bake-swu(Ra || Rb), Vb = ub W and K = ub Va give K0, K1 and
	 * Tb.
	 */
	public MsgM3 getMsgM3(MsgM2 m2) throws IllegalMesssageException {
		if (rb == null) {
			throw new IllegalMesssageException("M2 before M1.");
		}
		ECurvePfPoint va = peerPoint(m2.getVaX(), m2.getVaY());
		byte[] ra = ecb(m2.getYa(), false);
		ECurvePfPoint w = swu(ra, rb);
		Arrays.fill(ra, (byte) 0);
		Arrays.fill(rb, (byte) 0);
		rb = null;
		AvmBig ub = randU();
		ECurvePfPoint vb = mul(w, ub);
		byte[] vbX = coord(vb.getX());
		deriveKeys(mul(va, ub), coord(va.getX()), vbX, helloA, helloB);
		ub.clean();
		return new MsgM3(vbX, coord(vb.getY()), tag((byte) 0xFF));
	}

	/**
	 * Ta must match, otherwise the passwords differ and the keys are dropped.
	 */
	public void checkM4(MsgM4 m4) throws IncorrectPinException {
		if (getK1() == null || !Arrays.equals(tag((byte) 0), m4.getTa())) {
			dropKeys();
			throw new IncorrectPinException("Error. Incorrect pin.");
		}
	}

	@Override
	public void clean() {
		super.clean();
		if (rb != null) {
			Arrays.fill(rb, (byte) 0);
		}
		rb = null;
		helloA = null;
		helloB = null;
	}
}
