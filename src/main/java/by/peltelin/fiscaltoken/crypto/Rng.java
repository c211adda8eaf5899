package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.rng.RngHmacBelt;

import java.security.SecureRandom;

/**
 * Random bytes for the handshake and the message IVs: brng-hmac over belt-hash, keyed and seeded
 * from the system's SecureRandom.
 */
public class Rng {
	private final RngHmacBelt rng;

	public Rng() {
		SecureRandom sr = new SecureRandom();
		byte[] key = new byte[32];
		byte[] seed = new byte[32];
		sr.nextBytes(key);
		sr.nextBytes(seed);
		rng = new RngHmacBelt(key, seed);
	}

	public void copyTo(byte[] to, int pos, int len) {
		rng.nextBytesCopyTo(to, pos, len);
	}
}
