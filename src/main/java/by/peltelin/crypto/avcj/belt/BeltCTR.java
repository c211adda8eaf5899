package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

import java.util.Arrays;

/**
 * Counter mode belt-ctr of STB 34.101.31. Encryption and decryption are the same in-place XOR
 * with the gamma belt-block(s + i) where s = belt-block(iv); a message may come in several
 * updates.
 */
public class BeltCTR {

	private final int[] keyValue = new int[8];
	private final int[] s = new int[4];
	private final int[] gamma = new int[4];
	private final byte[] gammaBytes = new byte[16];
	private int used = 16;

	public void init(BeltKey key) {
		key.copyEncoded(keyValue);
	}

	public void reset(byte[] iv) {
		reset(iv, 0);
	}

	/**
	 * Starts a message with the 16-byte iv at pos.
	 */
	public void reset(byte[] iv, int pos) {
		for (int i = 0; i < 4; i++) {
			s[i] = IntsBytesCvt.bytesToInt(iv, pos + 4 * i);
		}
		BeltBlock.enc(s, keyValue);
		used = 16;
	}

	public void update(byte[] buf) {
		update(buf, 0, buf.length);
	}

	public void update(byte[] buf, int pos, int len) {
		for (int i = 0; i < len; i++) {
			if (used == 16) {
				// s + 1 modulo 2^128, words least significant first
				for (int w = 0; w < 4 && ++s[w] == 0; w++) {
				}
				System.arraycopy(s, 0, gamma, 0, 4);
				BeltBlock.enc(gamma, keyValue);
				BeltBlock.copyIntsToBytes(gamma, gammaBytes);
				used = 0;
			}
			buf[pos + i] ^= gammaBytes[used++];
		}
	}

	public void clean() {
		Arrays.fill(keyValue, 0);
		Arrays.fill(s, 0);
		Arrays.fill(gamma, 0);
		Arrays.fill(gammaBytes, (byte) 0);
		used = 16;
	}
}
