package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

/**
 * The belt block cipher of STB 34.101.31: 128-bit blocks under a 256-bit key given as eight
 * little-endian words.
 */
public class BeltBlock {

	/** The substitution H of the standard. */
	static final byte[] H = HexBytesCvt.hexStringToByteArray(
			"B194BAC80A08F53B366D008E584A5DE4" + "8504FA9D1BB6C7AC252E72C202FDCE0D"
			+ "5BE3D61217B96181FE6786AD716B890B" + "5CB0C0FF33C356B835C405AED8E07F99"
			+ "E12BDC1AE28257EC703FCCF095EE8DF1" + "C1AB76389FE678CAF7C6F860D5BB9C4F"
			+ "F33C657B637C306ADD4EA7799EB23D31" + "3E98B56E27D3BCCF591E181F4C5AB793"
			+ "E9DEE72C8F0C0FA62DDB49F46F739647" + "06075316ED247A3739CBA38303A98BF6"
			+ "92BD9B1CE5D141015445FBC95E4D0EF2" + "682080AA227D642F2687F93490405511"
			+ "BE32971343FC9A48A02A885F194B09A1" + "7ECDA4D01544AF8CA58450BF66D2E88A"
			+ "A2D7465242A8DFB36974C551EB232921" + "D4EFD9B43A622875911410EA776CDA1D");

	/** G_r: H applied to each byte of u, then the word rotated r bits towards the high end. */
	private static int g(int u, int r) {
		int v = (H[u & 0xFF] & 0xFF) | (H[(u >>> 8) & 0xFF] & 0xFF) << 8
				| (H[(u >>> 16) & 0xFF] & 0xFF) << 16 | (H[u >>> 24] & 0xFF) << 24;
		return Integer.rotateLeft(v, r);
	}

	/**
	 * Encrypts the four words of block in place.
	 */
	public static void enc(int[] block, int[] key) {
		int a = block[0], b = block[1], c = block[2], d = block[3], e;
		for (int i = 1; i <= 8; i++) {
			int k = 7 * (i - 1);
			b ^= g(a + key[k % 8], 5);
			c ^= g(d + key[(k + 1) % 8], 21);
			a -= g(b + key[(k + 2) % 8], 13);
			e = g(b + c + key[(k + 3) % 8], 21) ^ i;
			b += e;
			c -= e;
			d += g(c + key[(k + 4) % 8], 13);
			b ^= g(a + key[(k + 5) % 8], 21);
			c ^= g(d + key[(k + 6) % 8], 5);
			e = a; a = b; b = e;
			e = c; c = d; d = e;
			e = b; b = c; c = e;
		}
		block[0] = b;
		block[1] = d;
		block[2] = a;
		block[3] = c;
	}

	/**
	 * Decrypts the four words of block in place.
	 */
	public static void dec(int[] block, int[] key) {
		int a = block[0], b = block[1], c = block[2], d = block[3], e;
		for (int i = 8; i >= 1; i--) {
			int k = 7 * i - 1;
			b ^= g(a + key[k % 8], 5);
			c ^= g(d + key[(k - 1) % 8], 21);
			a -= g(b + key[(k - 2) % 8], 13);
			e = g(b + c + key[(k - 3) % 8], 21) ^ i;
			b += e;
			c -= e;
			d += g(c + key[(k - 4) % 8], 13);
			b ^= g(a + key[(k - 5) % 8], 21);
			c ^= g(d + key[(k - 6) % 8], 5);
			e = a; a = b; b = e;
			e = c; c = d; d = e;
			e = a; a = d; d = e;
		}
		block[0] = c;
		block[1] = a;
		block[2] = d;
		block[3] = b;
	}

	/**
	 * Encrypts the first 16 bytes of block in place.
	 */
	public static void enc(byte[] block, int[] key) {
		int[] w = new int[4];
		copyBytesToInts(block, w);
		enc(w, key);
		copyIntsToBytes(w, block);
	}

	/**
	 * Decrypts the first 16 bytes of block in place.
	 */
	public static void dec(byte[] block, int[] key) {
		int[] w = new int[4];
		copyBytesToInts(block, w);
		dec(w, key);
		copyIntsToBytes(w, block);
	}

	/**
	 * Fills all of to from the first 4 * to.length bytes of from.
	 */
	public static void copyBytesToInts(byte[] from, int[] to) {
		IntsBytesCvt.copyBytesToInts(from, to, 0, to.length);
	}

	/**
	 * Writes all words of from to the start of to.
	 */
	public static void copyIntsToBytes(int[] from, byte[] to) {
		IntsBytesCvt.copyIntsToBytes(from, to, from.length * 4);
	}
}
