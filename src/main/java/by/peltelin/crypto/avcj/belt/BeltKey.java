package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * A belt key of 16, 24 or 32 bytes, kept expanded to eight little-endian words as the standard
 * extends shorter keys.
 */
public class BeltKey {

	private final int[] encoded = new int[8];

	public BeltKey(byte[] key) {
		if (key.length != 16 && key.length != 24 && key.length != 32) {
			throw new IllegalArgumentException("Belt key must be 16, 24 or 32 bytes, real: " + key.length);
		}
		int[] w = new int[key.length / 4];
		BeltBlock.copyBytesToInts(key, w);
		System.arraycopy(w, 0, encoded, 0, w.length);
		if (key.length == 16) {
			System.arraycopy(w, 0, encoded, 4, 4);
		} else if (key.length == 24) {
			encoded[6] = w[0] ^ w[1] ^ w[2];
			encoded[7] = w[3] ^ w[4] ^ w[5];
		}
		Arrays.fill(w, 0);
	}

	public void copyEncoded(int[] to) {
		System.arraycopy(encoded, 0, to, 0, 8);
	}

	public void clean() {
		Arrays.fill(encoded, 0);
	}
}
