package by.peltelin.crypto.avcj.belt;

/**
 * The compression function belt-compr of STB 34.101.31 over u = u1 || u2 || u3 || u4, sixteen
 * words: S1 gives sigma1(u), four words, and S2 gives sigma2(u), eight words.
 */
public class BeltSigma {

	/**
	 * t = belt-block(u3 ^ u4, u1 || u2) ^ u3 ^ u4.
	 */
	public static void S1(int[] u, int[] t) {
		int[] key = new int[8];
		System.arraycopy(u, 0, key, 0, 8);
		for (int i = 0; i < 4; i++) {
			t[i] = u[8 + i] ^ u[12 + i];
		}
		int[] x = t.clone();
		BeltBlock.enc(t, key);
		for (int i = 0; i < 4; i++) {
			t[i] ^= x[i];
		}
	}

	/**
	 * Given t = sigma1(u): y = belt-block(u1, t || u4) ^ u1 || belt-block(u2, ~t || u3) ^ u2.
	 */
	public static void S2(int[] u, int[] t, int[] y) {
		int[] key = new int[8];
		int[] x = new int[4];
		for (int i = 0; i < 4; i++) {
			key[i] = t[i];
			key[4 + i] = u[12 + i];
			x[i] = u[i];
		}
		BeltBlock.enc(x, key);
		for (int i = 0; i < 4; i++) {
			key[i] = ~t[i];
			key[4 + i] = u[8 + i];
			y[i] = x[i] ^ u[i];
			x[i] = u[4 + i];
		}
		BeltBlock.enc(x, key);
		for (int i = 0; i < 4; i++) {
			y[4 + i] = x[i] ^ u[4 + i];
		}
	}
}
