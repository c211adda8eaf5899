package by.peltelin.crypto.avcj.utils;

/**
 * Hex strings to bytes and back, in the given byte order.
 */
public class HexBytesCvt {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Two hex digits a byte, e.g. "0AFF" gives {0x0A, 0xFF}.
	 */
	public static byte[] hexStringToByteArray(String s) {
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd hex string length: " + s.length());
		}
		byte[] res = new byte[s.length() / 2];
		for (int i = 0; i < res.length; i++) {
			res[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return res;
	}

	public static String bytes2Hex(byte[] b) {
		char[] res = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			res[2 * i] = DIGITS[(b[i] >> 4) & 0x0F];
			res[2 * i + 1] = DIGITS[b[i] & 0x0F];
		}
		return new String(res);
	}
}
