/*
 * Builds a random permutation of indices from a RandomNumberGenerator and makes copies of 1- and
 * 3-dimensional arrays in which no inner array is shared with the source.
 */
package tno.geoenergy.util;

import tno.geoenergy.stochastic.RandomNumberGenerator;

/**
 * Array helpers: a random permutation of indices and deep copies.
 */
public class ArrayUtil {

	/**
	 * @return a random permutation of 0..n-1 (Fisher-Yates shuffle)
	 */
	public static int[] createRandomIndexArray(int n, RandomNumberGenerator rng) {
		int[] index = new int[n];
		for (int i = 0; i < n; i++) index[i] = i;
		for (int i = n - 1; i > 0; i--) {
			// The uniform draw in [0,1) times i+1 floors to 0..i, and Math.min keeps j at most i
			// even if the product rounds up. For example, i=4 with draw 0.93 gives floor(4.65)=4.
			int j = Math.min(i, (int) Math.floor(rng.getUniform() * (i + 1)));
			int swap = index[i];
			index[i] = index[j];
			index[j] = swap;
		}
		return index;
	}

	public static double[] copyOf1Dim(double[] a) {
		return a.clone();
	}

	public static int[][][] copyOf3Dim(int[][][] a) {
		int[][][] c = new int[a.length][][];
		for (int i = 0; i < a.length; i++) {
			// Each row keeps its own length, so ragged arrays copy as they are.
			c[i] = new int[a[i].length][];
			for (int j = 0; j < a[i].length; j++) c[i][j] = a[i][j].clone();
		}
		return c;
	}

	public static double[][][] copyOf3Dim(double[][][] a) {
		double[][][] c = new double[a.length][][];
		for (int i = 0; i < a.length; i++) {
			c[i] = new double[a[i].length][];
			for (int j = 0; j < a[i].length; j++) c[i][j] = a[i][j].clone();
		}
		return c;
	}
}
