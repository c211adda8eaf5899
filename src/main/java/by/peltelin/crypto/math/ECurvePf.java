package by.peltelin.crypto.math;

/**
 * Curve y^2 = x^3 + a x + b over a prime field; a and b are given as little-endian bytes.
 */
public class ECurvePf {
  private final PrimeField pf;
  private final PrimeFieldElem a;
  private final PrimeFieldElem b;

  public ECurvePf(PrimeField pf, byte[] a, byte[] b) {
    this.pf = pf;
    this.a = pf.newElem(a);
    this.b = pf.newElem(b);
  }

  public PrimeField getPf() {
    return pf;
  }

  public PrimeFieldElem getA() {
    return a;
  }

  public PrimeFieldElem getB() {
    return b;
  }

  /**
   * A new point at infinity.
   */
  public ECurvePfPoint newPoint() {
    return new ECurvePfPoint(this, pf.ZERO, pf.ZERO);
  }

  /**
   * The point (X, Y), or null when it is not on the curve.
   */
  public ECurvePfPoint newPoint(PrimeFieldElem X, PrimeFieldElem Y) {
    ECurvePfPoint res = new ECurvePfPoint(this, X, Y);
    return res.isOnCurve() ? res : null;
  }

  /**
   * The point from little-endian coordinates, or null when it is not on the curve.
   */
  public ECurvePfPoint newPoint(byte[] X, byte[] Y) {
    return newPoint(pf.newElem(X), pf.newElem(Y));
  }
}
