package by.peltelin.crypto.avcj.utils;

/**
 * Little-endian conversions between 32-bit words and bytes, as belt reads them.
 */
public class IntsBytesCvt {

	public static int bytesToInt(byte[] b, int pos) {
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
	}

	public static void copyIntToBytes(int v, byte[] to, int pos) {
		to[pos] = (byte) v;
		to[pos + 1] = (byte) (v >>> 8);
		to[pos + 2] = (byte) (v >>> 16);
		to[pos + 3] = (byte) (v >>> 24);
	}

	/**
	 * Reads count words from the start of src into dest from destPos.
	 */
	public static void copyBytesToInts(byte[] src, int[] dest, int destPos, int count) {
		for (int i = 0; i < count; i++) {
			dest[destPos + i] = bytesToInt(src, 4 * i);
		}
	}

	/**
	 * Writes the first len bytes of the words in src, e.g. len 8 gives the first two words.
	 */
	public static void copyIntsToBytes(int[] src, byte[] to, int len) {
		for (int i = 0; i < len; i++) {
			to[i] = (byte) (src[i >> 2] >>> ((i & 3) << 3));
		}
	}
}
