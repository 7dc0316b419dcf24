/*
 * Turns a displacement gradient into symmetric strain and linear-elastic isotropic stress, then
 * adds both into an observation point's accumulators; calc_strainstress must run first, since
 * addIntoObservationPoint reads the fields it overwrites.
 */
package boris;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import wrapper.ObservationPoint;

/** Strain and stress (Hooke, tension positive) from a displacement gradient phi. */
public class StressParameters {
	double E, v, alfa;
	Matrix3d strain = new Matrix3d(), stress = new Matrix3d();

	public StressParameters(double E, double v, double alfa) {
		this.E = E;
		this.v = v;
		this.alfa = alfa;
	}

	public void calc_strainstress(Matrix3d phi) {
		strain.transpose(phi);
		strain.add(phi);
		strain.mul(0.5);
		// lambda and myu are the Lamé constants; for example E=2, v=0.25 gives lambda=0.8,
		// myu=0.8.
		double lambda = E * v / ((1 + v) * (1 - 2 * v)), myu = E / (2 * (1 + v));
		double vol = strain.m00 + strain.m11 + strain.m22;
		stress.set(strain);
		stress.mul(2 * myu);
		stress.m00 += lambda * vol; stress.m11 += lambda * vol; stress.m22 += lambda * vol;
	}

	public void addIntoObservationPoint(ObservationPoint op) {
		// Only the upper off-diagonal terms are added, since strain and stress are symmetric.
		op.eii.add(new Vector3d(strain.m00, strain.m11, strain.m22));
		op.eij.add(new Vector3d(strain.m01, strain.m02, strain.m12));
		op.sii.add(new Vector3d(stress.m00, stress.m11, stress.m22));
		op.sij.add(new Vector3d(stress.m01, stress.m02, stress.m12));
		op.stress_change.add(stress);
	}
}
