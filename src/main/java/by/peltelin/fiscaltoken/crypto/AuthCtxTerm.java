/*
 * Drives the terminal side of a four-step password-authenticated key exchange in the BpaceA role,
 * one step per initSecContext call. Each call passes the device's previous reply through
 * AuthMsgFmt into the BpaceCtx engine. It returns the next outgoing message wrapped in a LoginCmd
 * whose sub-command is the message number (0, 2, 4). The state field records progress, setPass and
 * clean reset it to INIT, and the session keys are readable only once it reaches DONE.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceA;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.crypto.math.PrimeField;

class AuthCtxTerm implements AuthCtx {
	enum States {
		INIT,
		M0DONE,
		M2DONE,
		M4DONE,
		DONE
	}

	/**
	 * The curve parameters are fixed at construction, while the password and random source arrive
	 * later through setPass and setRng.
	 */
	private BpaceCtx ctx = new BpaceCtx();
	private AuthMsgFmt authMsgFmt = new AuthMsgFmt(128);
	//User config
	private byte userId = -1;
	//Context state
	private States state = States.INIT;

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

	//Auth context init processing
	private class BpaceCtx extends BpaceA {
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

	//Do initSecContext
	@Override
	public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws IncorrectPinException, IllegalMesssageException {
		if (state == States.DONE) {
			throw new IllegalStateException();
		}
		byte msg[] = null;
		byte[] res;
		// msg stays null when there is nothing to send, as in the M4DONE step.
		switch(state) {
		case INIT:
			res = authMsgFmt.wrapM0(ctx.getMsgM0());
			if (res != null) {
				LoginCmd lCmd = new LoginCmd(userId, (byte) 0, res);
				msg = lCmd.getData();
				state = States.M0DONE;
			}
			break;
		case M0DONE:
			// At level 128 the device's M1 must be exactly 16 bytes or unwrapM1 throws, and the M2
			// sent back is 80 bytes.
			res = authMsgFmt.wrapM2(ctx.getMsgM2(authMsgFmt.unwrapM1(inputBuf, offset, len)));
			if (res != null) {
				LoginCmd lCmd = new LoginCmd(userId, (byte) 2, res);
				msg = lCmd.getData();
				state = States.M2DONE;
			}
			break;
		case M2DONE:
			MsgM3 m3 = authMsgFmt.unwrapM3(inputBuf, offset, len);
			MsgM4 m4 = ctx.getMsgM4(m3);
			// A null M4 from the engine means the device's M3 failed verification, which is
			// reported as a wrong PIN.
			if (m4 == null) throw new IncorrectPinException("Error. Incorrect pin.");
			res = authMsgFmt.wrapM4(m4);
			if (res != null) {
				LoginCmd lCmd = new LoginCmd(userId, (byte) 4, res);
				msg = lCmd.getData();
				state = States.M4DONE;
			}
			break;
		case M4DONE:
			// Only an empty final reply completes the exchange; any other input leaves the state
			// at M4DONE.
			if (len == 0) {
				state = States.DONE;
			}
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
}
