package by.peltelin.crypto.avcj.bake.bpace;

/**
 * BPACE message M4, A to B: A's key confirmation Ta.
 */
public class MsgM4 {
	private final byte[] ta;

	public MsgM4(byte[] ta) {
		this.ta = ta;
	}

	public byte[] getTa() {
		return ta;
	}
}
