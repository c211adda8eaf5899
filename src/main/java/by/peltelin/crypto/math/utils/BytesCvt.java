package by.peltelin.crypto.math.utils;

/**
 * Byte order helpers.
 */
public class BytesCvt {

  /**
   * Reverses b in place and returns it.
   */
  public static byte[] revBytes(byte[] b) {
    for (int i = 0, j = b.length - 1; i < j; i++, j--) {
      byte t = b[i];
      b[i] = b[j];
      b[j] = t;
    }
    return b;
  }
}
