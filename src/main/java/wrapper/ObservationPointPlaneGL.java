/*
 * Replaces the plane's regular observation grid by n by n Gauss-Legendre nodes with weights, so a
 * nearby source's displacement, strain and stress are averaged over the plane. The constructor
 * places the nodes and weights, gauleg finds them by Newton iteration on the Legendre polynomial,
 * and calculate sums the weighted outputs in osum before copying them back into the source.
 */
package wrapper;

import javax.vecmath.Vector3d;

/**
 * Observation plane averaging over n by n Gauss-Legendre points of the plane instead of the
 * regular grid of ObservationPointPlane.
 */
public class ObservationPointPlaneGL extends ObservationPointPlane {
	double[] weights;

	public ObservationPointPlaneGL(Vector3d x, double azim, double dip, double length, double width, int n) {
		super(x, azim, dip, length, width, n);
		// With n of 1 or less, weights stays null and calculate falls back to the parent class.
		if (n <= 1)
			return;
		double[] t = new double[n], w = new double[n];
		gauleg(n, t, w);
		oparray = new ObservationPoint[n * n];
		weights = new double[n * n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				// The nodes lie in [-1,1], so half the length and half the width scale them onto
				// the plane in local axes before ct transforms them.
				Vector3d xobs = new Vector3d(0.5 * length * t[i], 0.5 * width * t[j], 0);
				ct.transformVector(true, xobs);
				oparray[j * n + i] = new ObservationPoint(xobs);
				// Each set of w sums to 2 on [-1,1], so the factor 0.25 makes all n*n weights sum
				// to 1. For n=2 every weight is 0.25.
				weights[j * n + i] = 0.25 * w[i] * w[j];
			}
	}

	/** Nodes and weights of Gauss-Legendre quadrature on [-1,1]. */
	static void gauleg(int n, double[] t, double[] w) {
		for (int i = 0; i < n; i++) {
			// Starting guess for the i-th root; the roots come out in descending order.
			double z = Math.cos(Math.PI * (i + 0.75) / (n + 0.5)), dp = 1;
			for (int it = 0; it < 100; it++) {
				double p1 = 1, p2 = 0;
				// The recurrence k P_k = (2k-1) z P_{k-1} - (k-1) P_{k-2} leaves p1 = P_n(z) and
				// p2 = P_{n-1}(z).
				for (int k = 1; k <= n; k++) {
					double p3 = p2;
					p2 = p1;
					p1 = ((2 * k - 1) * z * p2 - (k - 1) * p3) / k;
				}
				// dp is P_n'(z) derived from P_n and P_{n-1}; the Newton step divides by it.
				dp = n * (z * p1 - p2) / (z * z - 1);
				double z1 = z;
				z = z1 - p1 / dp;
				if (Math.abs(z - z1) < 1e-15)
					break;
			}
			t[i] = z;
			w[i] = 2 / ((1 - z * z) * dp * dp);
		}
	}

	@Override
	public void calculate(StressSource ss, int cumulationmode) {
		if (weights == null) {
			super.calculate(ss, cumulationmode);
			return;
		}
		ss.ActivateSource();
		Vector3d dv = new Vector3d(ss.x);
		dv.sub(x);
		// A source closer than 1.1 times the square root of its area uses the fault-plane kernel
		// when it has one. Within four times that distance, the weighted node sum is used; farther
		// away, the centre alone.
		double distkern = Math.sqrt(ss.length * ss.width) * 1.1;
		if (dv.length() < distkern && ss instanceof PointSourceFaultKernel) {
			((PointSourceFaultKernel) ss).calculateForFaultPlane(x, length, width);
		} else if (dv.length() < 4 * distkern) {
			for (int i = 0; i < oparray.length; i++) {
				ss.calculateAtObservation(oparray[i].x);
				ss.rotateOutputGetStressChangeTensor();
				ss.copyStressChange();
				ss.output_u.scale(weights[i]); ss.output_eii.scale(weights[i]); ss.output_eij.scale(weights[i]);
				ss.output_sii.scale(weights[i]); ss.output_sij.scale(weights[i]); ss.stress_change.mul(weights[i]);
				ss.getCumulativeOutput(osum.u, osum.eii, osum.eij, osum.sii, osum.sij, osum.stress_change);
			}
			// osum is copied back and then cleared, so the next call sums from zero.
			ss.output_u.set(osum.u); ss.output_eii.set(osum.eii); ss.output_eij.set(osum.eij);
			ss.output_sii.set(osum.sii); ss.output_sij.set(osum.sij); ss.stress_change.set(osum.stress_change);
			osum.clearOutput();
		} else {
			ss.calculateAtObservation(x);
			ss.rotateOutputGetStressChangeTensor();
			ss.copyStressChange();
		}
		if (cumulationmode == CUMULATE)
			ss.getCumulativeOutput(u, eii, eij, sii, sij, stress_change);
	}
}
