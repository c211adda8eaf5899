/*
 * Holds one element of a PrimeField as a BigInteger kept between 0 and p - 1, and does modular
 * arithmetic in place, each method changing this and returning it so calls chain. add and sub keep
 * that range with a single correction, so both operands must already be reduced; mul, neg, inv and
 * fromLeBytes reduce with mod. pow and div2 are built on mul, sqr and inv, and the byte and hex
 * forms behave like AvmBig's.
 */
package by.peltelin.crypto.math;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.utils.BytesCvt;

import java.math.BigInteger;
import java.util.Arrays;

public class PrimeFieldElem {
  private PrimeField field;
  private BigInteger val;
  
  public PrimeFieldElem(PrimeField f) {
    field = f;
    val =  new BigInteger("0");
  }
  
  public PrimeFieldElem assign(PrimeFieldElem b) {
    // Sharing the BigInteger is harmless because BigInteger is immutable.
    val = b.val;
    return this;
  }
  
  public PrimeFieldElem assign(AvmBig v) {
    val = v.asBigInteger();
    // A value of p or more is reduced so the element stays below p.
    if (val.compareTo( field.getP() ) >= 0) {
      val = val.mod(field.getP());
    }
    return this;
  }
  
  public boolean isOne() {
    return val.equals(BigInteger.ONE);
  }
  
  public boolean isZero() {
    return val.signum() == 0;
  }
  
  public boolean isEqual(PrimeFieldElem b) {
    return val.compareTo(b.val) == 0;
  }
  
  public PrimeFieldElem add(PrimeFieldElem b) {
    val = val.add(b.val);
    // Two values below p sum to less than 2p, so one subtraction brings the result back below p.
    if (val.compareTo( field.getP() ) >= 0) {
      val = val.subtract(  field.getP() );
    }
    return this;
  }
  
  public PrimeFieldElem sub(PrimeFieldElem b) {
    // Adding p first when val < b keeps the difference non-negative: with p = 7, 2 - 5 becomes 9 -
    // 5 = 4.
    if (val.compareTo(b.val) == -1) {
      val = val.add(field.getP());
    }
    val = val.subtract(b.val);
    return this;
  }
  
  public PrimeFieldElem neg() {
    // The outer mod maps zero to zero rather than to p.
    val = field.getP().subtract(val).mod( field.getP() );
    return this;
  }
  
  public PrimeFieldElem mul(PrimeFieldElem b) {
    val = val.multiply(b.val).mod( field.getP() );
    return this;
  }

  public PrimeFieldElem sqr() {
    return mul(this);
  }
  
  public PrimeFieldElem inv() {
    // modInverse throws ArithmeticException when val is zero, which has no inverse.
    val = val.modInverse(field.getP());
    return this;
  }
  
  public BigInteger asBigInteger() {
    return val;
  }
  
  public byte[] toLeBytes() {
    return BytesCvt.revBytes(PrimeField.toUByteArray(val));
  }

  public byte[] toLeBytes(int len) {
	// len must cover the field's byte size; the value's bytes go at the start of a zero-filled
	// array of length len, and the rest stay zero.
	int elemBytes = field.getElemBytes();
    if (len < elemBytes) {
      throw new IllegalArgumentException("Error. Expected length >= "+elemBytes+", real:"+len);
    }
	byte[] res = new byte[len];
	copyLeBytes(res, 0);
	return res;
  }
  
  public void copyLeBytes(byte[] to, int pos) {
	byte[] res = toLeBytes();
    System.arraycopy(res, 0, to, pos, res.length);
    Arrays.fill(res, (byte)0);
  }
  
  public PrimeFieldElem fromLeBytes(byte[] b) {
    // An empty array means zero, and it is handled here because fromUByteArray reads b[0].
    if (b.length == 0) {
      val = new BigInteger("0");
      return this;
    }
    val =  PrimeField.fromUByteArray( BytesCvt.revBytes(b.clone())).mod( field.getP() );
    return this;
  }

  public String toLeString() {
    String res = HexBytesCvt.bytes2Hex(toLeBytes());
    if (res.length() == 0) return "0";
    if (res.length() == 2 && res.subSequence(0, 1).equals("0")) {
      return res.substring(1);
    }
    return res;
  }
  
  public PrimeFieldElem fromLeString(String s) {
    byte[] b = HexBytesCvt.hexStringToByteArray(
        s.length() == 1 ? "0" + s : s);
    return fromLeBytes(b);
  }

  public PrimeFieldElem div2() {
    // Multiplies by the inverse of 2, which gives an exact half modulo p: with p = 7, 3 becomes
    // 3·4 = 12 mod 7 = 5, and 5·2 = 10 mod 7 = 3.
    return mul( field.newElem("2").inv() );
  }
  
  /**
   * Left-to-right square-and-multiply starting from ONE. For exp = 5 (binary 101), res goes to a,
   * then a^2, then a^4·a = a^5. An exp of zero leaves this equal to one.
   */
  public PrimeFieldElem pow(AvmBig exp) {
    int bl = exp.bitLength();
    PrimeFieldElem res = field.newElem();
    res.assign(field.ONE);
    for (int i = bl; i > 0; i--) {
      res.sqr();
      if (exp.testBit(i-1)) {
        res.mul(this);
      }
    }
    assign(res);
    return this;
  }
}
