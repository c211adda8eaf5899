/*
 * Holds the curve values curve_p, curve_a, curve_b and curve_q as little-endian byte arrays, each
 * parsed from hex once when the class is initialized.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;

/**
 * Curve of the token handshake: bign-curve256v1 of STB 34.101.45 (level 128), little-endian.
 */
public class AuthCtxParams {
	/**
	 * Byte 0 of each array is the least significant, so reverse the bytes before building a
	 * big-endian number such as a BigInteger.
	 */
	public static final byte[] curve_p_lebytes = HexBytesCvt.hexStringToByteArray(
			"43FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
	public static final byte[] curve_a_lebytes = HexBytesCvt.hexStringToByteArray(
			"40FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
	public static final byte[] curve_b_lebytes = HexBytesCvt.hexStringToByteArray(
			"F1039CD66B7D2EB253928B976950F54CBEFBD8E4AB3AC1D2EDA8F315156CCE77");
	public static final byte[] curve_q_lebytes = HexBytesCvt.hexStringToByteArray(
			"07663D2699BF5A7EFC4DFB0DD68E5CD9FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
}
