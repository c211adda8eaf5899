/*
 * Reuses the AuthCtxTermV2 exchange but requires protocol version 3, and derives each session key
 * through BeltKeyRep.rep with a 256-bit output.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.belt.BeltKeyRep;

class AuthCtxTermV3 extends AuthCtxTermV2 {
	
	private static final byte[] zeroPad = new byte[96];
	
	@Override
	protected boolean checkProtoVer(byte[] inputBuf, int offset, int len) {
		return len == 1 && inputBuf[offset] == 3;
	}
	
	@Override
	public byte[] getK0() {
		if (state != States.DONE) {
			throw new IllegalStateException();
		}
		return BeltKeyRep.rep(ctx.getK0(), zeroPad,
				"smsg_belt_ctr___".getBytes(),
				256
				);
	}
	@Override
	public byte[] getK1() {
		if (state != States.DONE) {
			throw new IllegalStateException();
		}
		// Differs from getK0 only in the label string passed to BeltKeyRep.rep.
		return BeltKeyRep.rep(ctx.getK0(), zeroPad,
				"smsg_belt_mac___".getBytes(),
				256
				);
	}

	@Override
	public void clean() {
		ctx.clean();
		state = States.INIT;
	}
}
