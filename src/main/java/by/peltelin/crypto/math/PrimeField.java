/*
 * Describes a prime field by its modulus, which each constructor checks for primality, and creates
 * the PrimeFieldElem values that belong to it, including the field's own ZERO and ONE. It also
 * holds the static helpers that convert between BigInteger and unsigned byte arrays without a sign
 * byte.
 */
package by.peltelin.crypto.math;

import by.peltelin.crypto.math.utils.BytesCvt;

import java.math.BigInteger;
import java.util.Arrays;

public class PrimeField {
  private static final byte[] oneb = { 1 }; 
  private BigInteger p;
  public PrimeFieldElem ZERO;
  public PrimeFieldElem ONE;
  
  public PrimeField(BigInteger P) {
    p = P;
    // isProbablePrime(80) lets a composite pass with probability at most 2^-80; a modulus that
    // fails raises IllegalArgumentException.
    if (!p.isProbablePrime(80)) {
      throw new IllegalArgumentException("Error. "+p.toString(16)
                                           + " is not prime");
    }
    ZERO = new PrimeFieldElem(this);
    ONE = new PrimeFieldElem(this); 
    ONE.fromLeBytes(oneb);
  }
  
  /**
   * Drops the sign byte that toByteArray adds: 128 comes back as {0x00, 0x80} and is returned as
   * {0x80}, and zero returns an empty array.
   */
  public static final byte[] toUByteArray(BigInteger val) {
    byte[] res = val.toByteArray();
    if (res[0] == 0) {
      return Arrays.copyOfRange(res, 1, res.length);
    }
    return res;
  }
  
  /**
   * A negative leading byte gets a zero byte put in front so the value is read as unsigned, so
   * {0x80} gives 128, not -128. b must not be empty, because b[0] is read.
   */
  public static final BigInteger fromUByteArray(byte[] b) {
    if (b[0] < 0) {
      byte[] tmp = new byte[b.length+1];
      tmp[0] = 0;
      System.arraycopy(b, 0, tmp, 1, b.length);
      return new BigInteger(tmp);
    }
    return new BigInteger(b);
  }
  
  public PrimeField(byte[] bp) {
    // Works on a clone so revBytes never touches the caller's array.
    p = fromUByteArray(BytesCvt.revBytes(bp.clone()));
    if (!p.isProbablePrime(100)) {
      throw new IllegalArgumentException("Error."
                                           +p.toString(16) + " is not frime");
    }
    ZERO = new PrimeFieldElem(this);
    ONE = new PrimeFieldElem(this);
    ONE.fromLeBytes(oneb);
  }
  
  public BigInteger getP() {
    return p;
  }
  
  /**
   * Bytes needed for one element, with bits rounded up: a 255- or 256-bit p needs 32.
   */
  public int getElemBytes() {
    return (p.bitLength()+7)/8;
  }
    
  public PrimeFieldElem newElem(){
    return new PrimeFieldElem(this);
  }
  
  public PrimeFieldElem newElem(byte[] b){
    return newElem().fromLeBytes(b);
  }
  
  public PrimeFieldElem newElem(String s){
    return newElem().fromLeString(s);
  }
  
  public PrimeFieldElem newElem(PrimeFieldElem a){
    return newElem().assign(a);
  }
}
