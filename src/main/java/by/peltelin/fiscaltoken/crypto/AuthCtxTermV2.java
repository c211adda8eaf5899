/*
 * Runs the BpaceB role of the same exchange, so the terminal answers rather than opens. The first
 * step sends an empty LoginCmd with sub-command 0, and the device replies with a protocol-version
 * byte followed by its M0. Later steps return M1 and M3 as sub-commands 1 and 3, and the final
 * step checks the device's M4 without producing output. The protected ctx, state and checkProtoVer
 * let AuthCtxTermV3 reuse this sequence while changing the expected version and the key
 * derivation.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceB;
import by.peltelin.crypto.math.PrimeField;

class AuthCtxTermV2 implements AuthCtx {
	enum States {
		INIT,
		T0DONE,
		M1DONE,
		M3DONE,
		DONE
	}

	protected BpaceCtx ctx = new BpaceCtx();
	private AuthMsgFmt authMsgFmt = new AuthMsgFmt(128);
	//User config
	private byte userId = -1;
	//Context state
	protected States state = States.INIT;

	//Input with User Config
	@Override
	public void setPass(byte[] pass) {
		ctx.clean();
		ctx.setP(pass);
		state = States.INIT;
	}
	@Override
	public void setRng(Rng r) {
		ctx.setRng(r);
	}
	@Override
	public void setUserId(int uid) {
		if (uid<0 || uid > 255) {
			throw new IllegalArgumentException("UserId expected in 0..255 range, real:" + uid);
		}
		userId = (byte) uid;
	}

	/**
	 * The reply to step zero must be exactly one byte equal to 2, so with len 1 the later unwrapM0
	 * call receives zero bytes.
	 */
	protected boolean checkProtoVer(byte[] inputBuf, int offset, int len) {
		return len == 1 && inputBuf[offset] == 2;
	}
	
	//Do initSecContext
	@Override
	public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws IncorrectPinException, IllegalMesssageException {
		if (state == States.DONE) {
			throw new IllegalStateException();
		}
		byte msg[] = null;
		byte[] res;
		switch(state) {
		case INIT:
			// Produces three bytes: userId, 0 and a zero length; if setUserId was never called,
			// the first byte is 0xFF.
			msg = (new LoginCmd(userId, (byte) 0, new byte[0])).getData();
			state = States.T0DONE;
			break;
		case T0DONE:
			if (!checkProtoVer(inputBuf, offset, len)) {
				throw new IllegalMesssageException("Error. Wrong Auth protocol.");
			}
			res = authMsgFmt.wrapM1(ctx.getMsgM1(authMsgFmt.unwrapM0(inputBuf, offset + 1, len - 1)));
			if (res != null) {
				LoginCmd lCmd = new LoginCmd(userId, (byte) 1, res);
				msg = lCmd.getData();
				state = States.M1DONE;
			}
			break;
		case M1DONE:
			res = authMsgFmt.wrapM3(ctx.getMsgM3(authMsgFmt.unwrapM2(inputBuf, offset, len)));
			if (res != null) {
				LoginCmd lCmd = new LoginCmd(userId, (byte) 3, res);
				msg = lCmd.getData();
				state = States.M3DONE;
			}
			break;
		case M3DONE:
			// No message is returned here, and the state becomes DONE once checkM4 returns.
			ctx.checkM4(authMsgFmt.unwrapM4(inputBuf, offset, len));
			state = States.DONE;
			break;
		default:	
		}
		return msg;
	}
	@Override
	public boolean isDone() {
		return state == States.DONE;
	}
	@Override
	public byte[] getK0() {
		if (state != States.DONE) {
			throw new IllegalStateException();
		}
		return ctx.getK0();
	}
	@Override
	public byte[] getK1() {
		if (state != States.DONE) {
			throw new IllegalStateException();
		}
		return ctx.getK1();
	}
	@Override
	public void clean() {
		ctx.clean();
		state = States.INIT;
	}

	//Auth context init processing
	protected class BpaceCtx extends BpaceB {
		private Rng rng;
		BpaceCtx() {
			init(new PrimeField(AuthCtxParams.curve_p_lebytes),
					AuthCtxParams.curve_a_lebytes,
					AuthCtxParams.curve_b_lebytes,
					AuthCtxParams.curve_q_lebytes
					);
		}
		public void setRng(Rng r) {
			rng = r;
		}
		
		@Override
		public byte[] getHello() {
			return new byte[0];
		}
		
		@Override
		public void genRandTo(byte[] to) {
			rng.copyTo(to, 0, to.length);
		}
	}



}
