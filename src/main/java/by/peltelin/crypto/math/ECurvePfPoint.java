/*
 * Represents points of the curve y^2 = x^3 + a·x + b over a prime field (the relation isOnCurve
 * tests) in Jacobian coordinates, and provides doubling, addition and scalar multiplication on
 * them. Each operation overwrites this point and returns it, using fresh PrimeFieldElem
 * temporaries from the curve's field. The point at infinity is stored as x = y = 0, z = 1, so a
 * point given as (0, 0) becomes infinity. Reading coordinates through getX, getY or isOnCurve
 * normalizes the point to z = 1 in place.
 */
package by.peltelin.crypto.math;

public class ECurvePfPoint {
  private ECurvePf curve;
  // jacobi coordinates for point on curve
  // x = x / z^2;  y = y / z^3
  private PrimeFieldElem x;
  private PrimeFieldElem y;
  private PrimeFieldElem z;
  
  public ECurvePfPoint(ECurvePf c, String X, String Y) {
    this(c, c.getPf().newElem(X), c.getPf().newElem(Y));
  }
  
  public ECurvePf getCurve() {
    return curve;
  }
  
  public ECurvePfPoint assign(ECurvePfPoint b) {
    curve = b.curve;
    x.assign(b.x);
    y.assign(b.y);
    z.assign(b.z);
    return this;
  }
  
  public ECurvePfPoint(ECurvePf c, PrimeFieldElem X, PrimeFieldElem Y) {
    curve = c;
    x = c.getPf().newElem();
    y = c.getPf().newElem();
    z = c.getPf().newElem();
    
    if (X.isZero() && Y.isZero()) {
      setInf();
      return;
    }
    x.assign(X);
    y.assign(Y);
    z.assign(c.getPf().ONE);
  }
  
  public boolean isOnCurve() {
    ECurvePf c = curve;
    if(isInf())
      return true;
    // Normalizing first lets the affine equation be checked directly on x and y.
    normalize();
    
    PrimeFieldElem tmpr = c.getPf().newElem();
    tmpr.assign(x).sqr().add(curve.getA()).mul(x).add(curve.getB());

    PrimeFieldElem tmpl = c.getPf().newElem();
    tmpl.assign(y).sqr();
    return tmpr.isEqual(tmpl);
  }
  
  /**
   * Turns (x, y, z) into the affine (x/z^2, y/z^3, 1) with one inversion of z, and does no work
   * when z is already one.
   */
  private void normalize() {
    if (z.isOne())
      return;
    PrimeFieldElem z1 = curve.getPf().newElem();
    PrimeFieldElem z2 = curve.getPf().newElem();
    z1.assign(z).inv();
    z2.assign(z1).sqr();
    x.mul(z2);
    z2.mul(z1);
    y.mul(z2);
    z.assign(curve.getPf().ONE);
  }
  
  public String getXstr() {
    return getX().toLeString();
  }
  
  public String getYstr() {
    return getY().toLeString();
  }
  
  public PrimeFieldElem getX() {
    normalize();
    return x;
  }

  public PrimeFieldElem getY() {
    normalize();
    return y;
  }

  public boolean isInf() {
    return (x.isZero() && y.isZero());
  }
  
  public ECurvePfPoint setInf() {
    PrimeField f = curve.getPf();
    x.assign(f.ZERO); y.assign(f.ZERO); z.assign(f.ONE);
    return this;
  }
  
  public ECurvePfPoint dbl() {
    PrimeField pf = curve.getPf();

    if (isInf()) {
      return this;
    }
    // A point with y = 0 equals its own negative, so doubling it gives infinity.
    if (y.isZero()) {
      setInf();
      return this;
    }

    PrimeFieldElem t1 = pf.newElem();
    PrimeFieldElem t2 = pf.newElem();
    PrimeFieldElem t3 = pf.newElem();
    PrimeFieldElem x3 = pf.newElem();
    PrimeFieldElem y3 = pf.newElem();
    PrimeFieldElem z3 = pf.newElem();

    // t1 becomes a·z^4, and then t2 becomes 3x^2 + a·z^4, the slope numerator in Jacobian form.
    t1.assign(z).sqr();
    t1.sqr();
    t1.mul(curve.getA());

    t2.assign(x).sqr();
    t3.assign(t2).add(t2);
    t2.add(t3);
    t2.add(t1);
    
    // z3 = 2yz, then y3 becomes 4y^2 and t3 = 4xy^2.
    y3.assign(y).add(y);
    z3.assign(y3).mul(z);
    y3.sqr();
    t3.assign(y3).mul(x);

    // y3 = 16y^4 halved, that is 8y^4.
    y3.sqr();
    y3.div2();

    // x3 = t2^2 - 2·t3.
    x3.assign(t2).sqr();
    t1.assign(t3).add(t3);
    x3.sub(t1);

    t1.assign(t3).sub(x3);
    t1.mul(t2);

    // y3 = t2·(t3 - x3) - 8y^4; the results stay apart from x, y and z until here because the
    // formulas still read the old coordinates.
    y3.neg().add(t1);

    x.assign(x3);
    y.assign(y3);
    z.assign(z3);
    return this;
  }

  public ECurvePfPoint add(ECurvePfPoint b) {
    PrimeField pf = curve.getPf();
    
    if (b.isInf()) {
      return this;
    }
    if (this.isInf()) {
      this.assign(b);
      return this;
    }

    PrimeFieldElem l1 = pf.newElem();
    PrimeFieldElem l2 = pf.newElem();
    PrimeFieldElem l3 = pf.newElem();
    PrimeFieldElem l4 = pf.newElem();
    PrimeFieldElem l5 = pf.newElem();
    PrimeFieldElem l6 = pf.newElem();

    // l3 and l4 become x1·z2^2 and x2·z1^2, l5 their difference and l6 their sum; then l3 and l4
    // are reused for y1·z2^3 and y2·z1^3, and l1 for their difference.
    l1.assign(z).sqr();
    l2.assign(b.z).sqr();
    l3.assign(l2).mul(x);
    l4.assign(l1).mul(b.x);
    l5.assign(l3).sub(l4);
    l6.assign(l3).add(l4);
    l3.assign(l2).mul(y).mul(b.z);
    l4.assign(l1).mul(b.y).mul(z);
    l1.assign(l3).sub(l4);
    // Equal scaled x and equal scaled y mean both operands are the same point, which these
    // formulas cannot handle, so doubling is used instead.
    if (l5.isZero() && l1.isZero()) {
      return dbl();
    }
    l2.assign(l3).add(l4);
    
    // Equal x with y values that sum to zero means b is the negative of this point, so the sum is
    // infinity.
    if (l5.isZero() && l2.isZero()) {
      setInf();
      return this;
    }

    // The new coordinates go into a separate point so x, y and z stay intact while they are still
    // read: x3 = l1^2 - l6·l5^2, z3 = l5·z1·z2 and y3 = (l1·(l6·l5^2 - 2·x3) - l2·l5^3)/2.
    ECurvePfPoint res = curve.newPoint();
    l3.assign(l5).sqr();
    l4.assign(l3).mul(l6);
    res.x.assign(l1).sqr();
    res.x.sub(l4);
    res.z.assign(l5).mul(z);
    res.z.mul(b.z);
    l6.assign(l4).sub(res.x);
    l6.sub(res.x);
    res.y.assign(l1).mul(l6);
    l4.assign(l2).mul(l3);
    l4.mul(l5);
    res.y.sub(l4);
    res.y.div2();
    assign(res);
    return this;
  }
  
  /**
   * Left-to-right double-and-add over the bits of exp. For exp = 5 (binary 101) the accumulator is
   * doubled and gets this added, then doubled, then doubled and added again, which gives 5·P when
   * it starts at infinity. An exp of zero skips the loop and leaves this equal to what
   * curve.newPoint() returns.
   */
  public ECurvePfPoint multiply(AvmBig exp) {
    int bl = exp.bitLength();
    ECurvePfPoint res = curve.newPoint();
    for (int i = bl; i > 0; i--) {
      res.dbl();
      if (exp.testBit(i-1)) {
        res.add(this);
      }
    }
    assign(res);
    return this;
  }
}
