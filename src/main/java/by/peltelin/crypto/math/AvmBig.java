/*
 * Holds a big integer for scalars and exponents that sub keeps from going negative, and converts
 * it to and from byte arrays and hex strings through BytesCvt.revBytes and HexBytesCvt. Every
 * arithmetic method changes the object's own value and returns this, so calls chain. A caller that
 * must keep a value copies it first with the copy constructor or assign. ZERO, ONE and TWO are
 * shared instances built from one-byte arrays.
 */
package by.peltelin.crypto.math;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.utils.BytesCvt;

import java.math.BigInteger;
import java.util.Arrays;

public class AvmBig {
  private BigInteger val;
  private final static byte[] zero_bytes = { 0 };
  public final static AvmBig ZERO = new AvmBig(zero_bytes);
  private final static byte[] one_bytes = { 1 };
  public final static AvmBig ONE = new AvmBig(one_bytes);
  private final static byte[] two_bytes = { 2 };
  public final static AvmBig TWO = new AvmBig(two_bytes);
  
  public AvmBig() {
    val = new BigInteger("0");
  }

  public AvmBig(AvmBig v) {
    this();
    assign(v);
  }
  
  public AvmBig(byte[] v) {
    fromLeBytes(v);
  }
  
  public void clean() {
    val = new BigInteger("0");
  }
  
  public boolean isZero() {
    return val.signum() == 0;
  }
  
  /**
   * The input is cloned and passed through BytesCvt.revBytes, then read as an unsigned number, so
   * a set top bit in the leading byte never gives a negative value.
   */
  public AvmBig fromLeBytes(byte[] v) {
    val = PrimeField.fromUByteArray(BytesCvt.revBytes(v.clone()));
    return this;
  }

  /**
   * Only v[pos, pos+len) is read; Arrays.copyOfRange pads with zeros when pos+len runs past the
   * end.
   */
  public AvmBig fromLeBytes(byte[] v, int pos, int len) {
    val = PrimeField.fromUByteArray(BytesCvt.revBytes(
              Arrays.copyOfRange(v, pos, pos+len)));
    return this;
  }
  
  public byte[] toLeBytes() {
    byte[] res = val.toByteArray();
    // toByteArray adds a leading zero byte when the top bit is set, and it returns zero as {0};
    // dropping that byte means zero yields an empty array.
    if (res[0] == 0) {
      return BytesCvt.revBytes(Arrays.copyOfRange(res, 1, res.length));
    }
    return BytesCvt.revBytes(res);
  }
  
  /**
   * The bytes are written into to at pos, which must have room for them, then the temporary copy
   * is wiped; the return value is the number of bytes written, which is 0 for zero.
   */
  public int copyToLeBytes(byte[] to, int pos) {
    byte[] res = toLeBytes();
    System.arraycopy(res, 0, to, pos, res.length);
    Arrays.fill(res, (byte)0);
    return res.length;
  }
  
  /**
   * A one-character string is padded to two digits, so "a" is read the same as "0a".
   */
  public AvmBig fromLeString(String s) {
    byte[] b = HexBytesCvt.hexStringToByteArray(
        s.length() == 1 ? "0" + s : s);
    return fromLeBytes(b);
  }
  
  public String toLeString() {
    String res = HexBytesCvt.bytes2Hex(toLeBytes());
    // Zero gives an empty byte array, so it is shown as "0"; a single byte such as "0a" is
    // shortened to "a", which matches what fromLeString accepts.
    if (res.length() == 0) return "0";
    if (res.length() == 2 && res.subSequence(0, 1).equals("0")) {
      return res.substring(1);
    }
    return res;
  }

  public BigInteger asBigInteger() {
    return val;
  }
  
  public AvmBig assign(AvmBig v) {
    // Builds a new BigInteger from the decimal text of v.
    val = new BigInteger(v.val.toString());
    return this;
  }
  
  public AvmBig assign(BigInteger v) {
    val = new BigInteger(v.toString());
    return this;
  }
  
  public AvmBig mod(AvmBig p) {
    val = val.mod(p.val);
    return this;
  }

  public int bitLength() {
    return val.bitLength();
  }
  
  public boolean testBit(int i) {
    return val.testBit(i);
  }
  
  public AvmBig shr(int bits) {
    val = val.shiftRight(bits);
    return this;
  }

  public int compareTo(AvmBig b) {
    return val.compareTo(b.val);
  }

  public int compareTo(BigInteger b) {
    return val.compareTo(b);
  }
  
  public AvmBig add(AvmBig b) {
    val = val.add(b.val);
    return this;
  }

  /**
   * Adds 2 to the power l; for example, l = 3 adds 8.
   */
  public AvmBig add2b(int l) {
    BigInteger tmp = new BigInteger("1");
    val = val.add(tmp.shiftLeft(l));
    return this;
  }
  
  public AvmBig sub(AvmBig b) {
    // A subtraction that would go below zero is refused with IllegalArgumentException instead of
    // producing a negative value.
    if (val.compareTo(b.val) < 0) {
      throw new IllegalArgumentException("AvmBig Error. Вifference less than zero");
    }
    val = val.subtract(b.val);
    return this;
  }

  public AvmBig mul(AvmBig b) {
    val = val.multiply(b.val);
    return this;
  }
}
