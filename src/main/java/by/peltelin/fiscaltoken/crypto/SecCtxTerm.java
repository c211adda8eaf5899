/*
 * Runs the terminal side of a session handshake as a state machine, then protects traffic with a
 * SecureMessage. Each initSecContext call takes the peer's last reply and returns the next message
 * to send. The first call returns a login command. The reply to it picks an AuthCtx variant, which
 * produces the following messages until it reports done. Its two keys then set up smCtx. setPass,
 * setUserId and setRng should precede the first initSecContext, because their values are copied
 * into the AuthCtx and smCtx when those are set up.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;

import java.util.Arrays;

public class SecCtxTerm {

	/**
	 * Only initSecContext moves the state forward, in the order declared here, and clean sets it
	 * back to INIT.
	 */
	enum States {
		INIT, SELECT_AUTH_PROTO, AUTH_IN_PROGRESS, SECURED
	}

	byte[] pass;
	int userid = -1;
	private AuthCtx authCtx;
	private States state = States.INIT;
	private Rng rng;

	public void setRng(Rng newrng) {
		rng = newrng;
	}

	/**
	 * Calls clean first, so a new password drops any handshake or secure context and restarts at
	 * INIT; the caller's array is cloned, not kept.
	 */
	public void setPass(byte[] password) {
		clean();
		if (pass != null) {
			Arrays.fill(pass, (byte) 0);
		}
		pass = password.clone();
	}

	public void setUserId(int uid) {
		userid = uid;
	}

	/**
	 * Built once as the first message, and again to pass into the chosen AuthCtx.
	 */
	private byte[] getSelAuthProtoCmd() throws IllegalMesssageException {
		LoginCmd lCmd = new LoginCmd(userid, (byte) 0, new byte[0]);
		return lCmd.getData();
	}
	
	public byte[] initSecContext (byte[] inputBuf) throws IncorrectPinException, IllegalMesssageException {
		return initSecContext(inputBuf, 0, inputBuf.length);
	}

	/**
	 * Throws IllegalStateException once SECURED; callers should stop calling once isEstablished is
	 * true.
	 */
	public byte[] initSecContext (byte[] inputBuf, int offset, int len) throws IncorrectPinException, IllegalMesssageException {
		if (state == States.SECURED) {
			throw new IllegalStateException();
		}
		
		byte[] res = null;
		
		switch (state) {
			case INIT:
				/* Now we need to chose authentication protocol */
				res = getSelAuthProtoCmd();
				state = States.SELECT_AUTH_PROTO;
				break;
			case SELECT_AUTH_PROTO:
				/* protocol is chosen by the length and first byte of the response */
				if (len == 16) {
					authCtx = new AuthCtxTerm();
				} else if (len == 1 && inputBuf[offset] == 2) {
					authCtx = new AuthCtxTermV2();
				} else if (len == 1 && inputBuf[offset] == 3) {
					authCtx = new AuthCtxTermV3();
				} else { 
					throw new IllegalMesssageException("Error. Uncnown auth protocol.");			
				}
				authCtx.setPass(pass);
				authCtx.setUserId(userid);
				authCtx.setRng(rng);
				/* pass to fsm/userp in init state */
				authCtx.initSecContext(getSelAuthProtoCmd(), 0, 0);
				/* get response from fsm */
				res = authCtx.initSecContext(inputBuf, offset, len);						
				// If the AuthCtx returns null, the state stays SELECT_AUTH_PROTO, so the next call
				// picks the protocol again with a fresh AuthCtx.
				if (res != null) {
					state = States.AUTH_IN_PROGRESS;
				}
				break;
			case AUTH_IN_PROGRESS:
				res = authCtx.initSecContext(inputBuf, offset, len);
				// The keys are read and handed to initSmCtx before authCtx.clean runs.
				if (authCtx.isDone()) {
					state = States.SECURED;
					initSmCtx(authCtx.getK0(), authCtx.getK1());
					authCtx.clean();
					authCtx = null;
				}
				break;
			case SECURED:
				/* something wrong. initSecContext should not be invoked in secured state */
				throw new IllegalStateException();
		}
	
		return res;
	}

	public boolean isEstablished() {
		return smCtx.isReady();
	}

	/**
	 * Built at construction with the package-private constructor, so it is not ready until
	 * initSmCtx runs.
	 */
	SecureMessage smCtx = new SecureMessage();

	/**
	 * Cleans first to drop any earlier keys; the rng is passed on here because SecureMessage.wrap
	 * throws without one.
	 */
	protected void initSmCtx(byte[] k0, byte[] k1) {
		smCtx.clean();
		smCtx.init(k0, k1);
		smCtx.setRng(rng);
	}

	public byte[] wrap(byte[] in) {
		return wrap(in, 0, in.length);
	}

	public byte[] wrap(byte[] in, int pos, int len) { 
		if (smCtx.isReady() == false) {
			throw new IllegalStateException("Wrap error. Secure context is not initialized.");
		}
		return smCtx.wrap(in, pos, len);
	}

	public byte[] unwrap(byte[] in) {
		return unwrap(in, 0, in.length);
	}

	public byte[] unwrap(byte[] in, int pos, int len) {
		if (smCtx.isReady() == false) {
			throw new IllegalStateException("Unwrap error. Secure context is not initialized.");
		}
		return smCtx.unwrap(in, pos, len);
	}

	public void clean() {

		if (authCtx != null) {
			authCtx.clean();
			authCtx = null;
		}
		smCtx.clean();

		if (pass != null) {
			Arrays.fill(pass, (byte) 0);
		}

		state = States.INIT;

	}
}
