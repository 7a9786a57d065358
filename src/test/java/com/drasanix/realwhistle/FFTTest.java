/*
 * Checks the transform on a 128-sample sine with five cycles and phase 1: the mirrored bins 5 and
 * 123 must each hold magnitude n/2 = 64, and every other bin must be zero within 1e-9.
 */
package com.drasanix.realwhistle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {

	@Test
	public void pureToneLandsInItsOwnBin() {
		int n = 128;
		double[] re = new double[n], im = new double[n];
		for (int t = 0; t < n; t++) re[t] = Math.sin(2 * Math.PI * 5 * t / n + 1);
		new FFT(n).fft(re, im);
		for (int k = 0; k < n; k++) {
			double magnitude = Math.sqrt(re[k] * re[k] + im[k] * im[k]);
			assertEquals("bin " + k, k == 5 || k == n - 5 ? n / 2.0 : 0, magnitude, 1e-9);
		}
	}
}
