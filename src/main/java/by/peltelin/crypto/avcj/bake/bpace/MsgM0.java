package by.peltelin.crypto.avcj.bake.bpace;

/**
 * BPACE message M0, A to B: A's hello.
 */
public class MsgM0 {
	private final byte[] helloA;

	public MsgM0(byte[] helloA) {
		this.helloA = helloA;
	}

	public byte[] getHelloA() {
		return helloA;
	}
}
