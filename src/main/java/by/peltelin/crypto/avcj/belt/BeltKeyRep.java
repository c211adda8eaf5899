package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * Key repetition belt-keyrep of STB 34.101.31: a key of m bits from a key x, a 96-bit level d and
 * a 128-bit header i, as sigma2(r || d || i || x) cut to m bits.
 */
public class BeltKeyRep {

	/**
	 * The constant r for the key lengths n (16, 24, 32 bytes) and m (16, 24, 32 bytes), as the
	 * standard tables it: four bytes of H from 4 (n - 16) + 2 (m - 16).
	 */
	private static int r(int n, int m) {
		int pos = 4 * (n - 16) + 2 * (m - 16);
		return (BeltBlock.H[pos] & 0xFF) | (BeltBlock.H[pos + 1] & 0xFF) << 8
				| (BeltBlock.H[pos + 2] & 0xFF) << 16 | (BeltBlock.H[pos + 3] & 0xFF) << 24;
	}

	/**
	 * Writes m / 8 bytes at pos. Only the first 12 bytes of d are read, and the first 16 of i.
	 */
	public static void rep(byte[] x, byte[] d, byte[] i, int m, byte[] to, int pos) {
		int mBytes = m / 8;
		if (mBytes != 16 && mBytes != 24 && mBytes != 32 || mBytes > x.length) {
			throw new IllegalArgumentException("Illegal key repetition length " + m + " for a key of " + x.length + " bytes.");
		}
		byte[] block = new byte[32];
		System.arraycopy(d, 0, block, 4, 12);
		System.arraycopy(i, 0, block, 16, 16);
		int[] u = new int[16];
		int[] k = new int[8];
		BeltBlock.copyBytesToInts(block, k);
		System.arraycopy(k, 0, u, 0, 8);
		u[0] = r(x.length, mBytes);
		BeltKey key = new BeltKey(x);
		key.copyEncoded(k);
		key.clean();
		System.arraycopy(k, 0, u, 8, 8);
		int[] t = new int[4];
		BeltSigma.S1(u, t);
		BeltSigma.S2(u, t, k);
		BeltBlock.copyIntsToBytes(k, block);
		System.arraycopy(block, 0, to, pos, mBytes);
		Arrays.fill(block, (byte) 0);
		Arrays.fill(u, 0);
		Arrays.fill(k, 0);
	}

	public static byte[] rep(byte[] x, byte[] d, byte[] i, int m) {
		byte[] res = new byte[m / 8];
		rep(x, d, i, m, res, 0);
		return res;
	}
}
