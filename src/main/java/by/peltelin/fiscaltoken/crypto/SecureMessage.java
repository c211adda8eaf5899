/*
 * Protects messages with two keys: k0 keys a BeltCTR cipher and k1 keys a BeltMac. wrap builds
 * random IV, ciphertext and an 8-byte MAC over IV plus ciphertext, and unwrap checks that MAC
 * before decrypting. init must run before either, and wrap also needs setRng.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.belt.BeltCTR;
import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltMac;

public class SecureMessage {

	private boolean ready = false;
	private BeltCTR enc_ctx = new BeltCTR();
	private BeltMac hmac_ctx = new BeltMac();
	private Rng rng;

	SecureMessage() {
	}
	;

	public SecureMessage(byte[] k0, byte[] k1) {
		init(k0, k1);
	}

	/**
	 * The BeltKey wrappers are cleaned once each context holds its key, and ready is set only
	 * after both are initialised.
	 */
	public void init(byte[] k0, byte[] k1) {
		BeltKey kenc = new BeltKey(k0);
		enc_ctx.init(kenc);
		kenc.clean();
		BeltKey khmac = new BeltKey(k1);
		hmac_ctx.init(khmac);
		khmac.clean();
		ready = true;
	}

	public void clean() {
		ready = false;
		enc_ctx.clean();
		hmac_ctx.clean();
	}

	public boolean isReady() {
		return ready;
	}

	public void setRng(Rng newrng) {
		rng = newrng;
	}

	/* message layout: 16-byte random IV, encrypted data, 8-byte MAC */
	public byte[] wrap(byte[] in, int pos, int len) {
		if (rng == null) {
			throw new IllegalStateException("Wrap wrap eror. RNG not set.");
		}
		// A 10-byte input gives 34 bytes: IV at 0–15, ciphertext at 16–25, MAC at 26–33.
		int outlen = len + 16 + 8;
		byte[] res = new byte[outlen];
		rng.copyTo(res, 0, 16);
		System.arraycopy(in, pos, res, 16, len);
		// The counter is started from the IV at the front of res, then the copied data is
		// encrypted in place.
		enc_ctx.reset(res);
		enc_ctx.update(res, 16, len);
		hmac_ctx.reset();
		hmac_ctx.update(res, 0, len + 16);
		hmac_ctx.hmacCopy(res, len + 16);

		return res;
	}

	public byte[] unwrap(byte[] in, int pos, int len) {
		// A 34-byte message gives 10 bytes of output; anything under 24 bytes is rejected.
		int outlen = len - 16 - 8;
		if (outlen < 0) {
			throw new IllegalArgumentException("Error. Input data to short");
		}

		hmac_ctx.reset();
		hmac_ctx.update(in, pos, len - 8);
		if (hmac_ctx.hmacEquals(in, pos + len - 8) == false) {
			throw new SecurityException("Error. Message not authenticated");
		}
		byte[] res = new byte[outlen];
		System.arraycopy(in, pos + 16, res, 0, outlen);
		// The IV is read from the first 16 bytes of the input, as wrap placed it.
		enc_ctx.reset(in, pos);
		enc_ctx.update(res);
		
		return res;
	}

}
