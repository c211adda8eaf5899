package by.peltelin.crypto.math;

import org.junit.Test;

import java.math.BigInteger;

import static org.junit.Assert.assertTrue;

/**
 * Field and point arithmetic on y^2 = x^3 + x + 1 over GF(23).
 */
public class ECurvePfTest {

	private final PrimeField pf = new PrimeField(BigInteger.valueOf(23));
	private final ECurvePf curve = new ECurvePf(pf, new byte[] {1}, new byte[] {1});

	@Test
	public void negatedZeroIsZero() {
		assertTrue(pf.newElem().neg().isZero());
	}

	@Test
	public void doubledPointIsOnCurve() {
		// 2 (3, 10) = (7, 12), kept with z = 20
		assertTrue(curve.newPoint(new byte[] {3}, new byte[] {10}).dbl().isOnCurve());
	}
}
