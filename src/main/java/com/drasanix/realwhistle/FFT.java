/*
 * Computes an unscaled discrete Fourier transform in place for complex blocks of one fixed
 * power-of-two length n. The constructor fills a table of n/2 twiddle factors once. fft then
 * reorders both arrays into bit-reversed index order and runs log2 n passes of butterflies that
 * read that table, so one instance serves every block of length n.
 */
package com.drasanix.realwhistle;

/**
 * In-place radix-2 FFT of a block whose length n is a power of two. The result is not scaled:
 * bin k holds sum over t of x[t] * e^(-2 pi i k t / n).
 */
public class FFT {

	int n;
	double[] cos, sin;

	public FFT(int n) {
		this.n = n;
		cos = new double[n / 2];
		sin = new double[n / 2];
		for (int i = 0; i < n / 2; i++) {
			cos[i] = Math.cos(-2 * Math.PI * i / n);
			sin[i] = Math.sin(-2 * Math.PI * i / n);
		}
	}

	/** Transforms re and im, the real and imaginary parts, in place. */
	public void fft(double[] re, double[] im) {
		// Bit-reversed order first, so the butterflies can work in place.
		for (int i = 0, j = 0; i < n; i++) {
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
			// Adds one to j as a bit-reversed counter, carrying from the top bit down: with n=8,
			// j=6 clears 4 and 2 and sets 1, giving 1, the reverse of i=4.
			int bit = n >> 1;
			while ((j & bit) != 0) {
				j ^= bit;
				bit >>= 1;
			}
			j |= bit;
		}
		for (int size = 2; size <= n; size <<= 1) {
			// The table stride makes cos[k*step] the angle -2*pi*k/size; with n=8, size=4 and k=1
			// the index is 2, an angle of -pi/2.
			int step = n / size;
			for (int start = 0; start < n; start += size) {
				for (int k = 0; k < size / 2; k++) {
					int a = start + k, b = a + size / 2;
					double c = cos[k * step], s = sin[k * step];
					double tr = re[b] * c - im[b] * s;
					double ti = re[b] * s + im[b] * c;
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
	}
}
