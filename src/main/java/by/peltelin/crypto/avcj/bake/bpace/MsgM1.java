package by.peltelin.crypto.avcj.bake.bpace;

/**
 * BPACE message M1, B to A: B's hello and Yb, B's random encrypted under the password
 * key.
 */
public class MsgM1 {
	private final byte[] helloB;
	private final byte[] yb;

	public MsgM1(byte[] helloB, byte[] yb) {
		this.helloB = helloB;
		this.yb = yb;
	}

	public byte[] getHelloB() {
		return helloB;
	}

	public byte[] getYb() {
		return yb;
	}
}
