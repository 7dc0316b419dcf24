package wrapper;

import javax.vecmath.Vector3d;

import selrabex.DCCON2;

/**
 * Rectangular dislocation patch (length along strike, width along dip, centred at x) with slip u
 * in its own frame (along length, along width, opening). The field is the sum of the point
 * dislocations of the patch integrated with Gauss-Legendre points, each with the moment
 * density LAMBDA (u.n) I + MYU (u n + n u); the point dislocations use the infinite-medium
 * (Kelvin) solution, so the free surface is not accounted for.
 */
public class RectangularSource extends StressSource {

	private static final double[] GP = {-0.8611363115940526, -0.3399810435848563, 0.3399810435848563, 0.8611363115940526};
	private static final double[] GW = {0.3478548451374538, 0.6521451548625461, 0.6521451548625461, 0.3478548451374538};

	public RectangularSource(Vector3d x, double azim, double dip, double length, double width, double height, Vector3d u) {
		super(x, azim, dip, length, width, height, u, 0, false);
	}

	public static void setStressParameters(double E, double v) {
		DCCON2.LAMBDA = E * v / ((1 + v) * (1 - 2 * v));
		DCCON2.MYU = E / (2 * (1 + v));
	}

	@Override
	double getLambda() { return DCCON2.LAMBDA; }
	@Override
	double getMyu() { return DCCON2.MYU; }

	@Override
	public void calculateAtObservation(Vector3d xobs) {
		output_u.set(0, 0, 0);
		grad.setZero();
		double lam = DCCON2.LAMBDA, myu = DCCON2.MYU;
		double nu = lam / (2 * (lam + myu));
		// observation point in the source frame
		Vector3d xl = new Vector3d(xobs);
		xl.sub(x);
		double[] p = new double[3];
		p[0] = xl.dot(vstrike); p[1] = xl.dot(vdip); p[2] = xl.dot(vnormal);
		// moment density, normal = local z
		double[][] m = new double[3][3];
		double[] du = {u.x, u.y, u.z};
		for (int j = 0; j < 3; j++) {
			m[j][j] += lam * du[2];
			m[j][2] += myu * du[j];
			m[2][j] += myu * du[j];
		}
		if (du[0] == 0 && du[1] == 0 && du[2] == 0)
			return;
		double c = 1 / (16 * Math.PI * myu * (1 - nu));
		double a = 3 - 4 * nu;
		double[] r = new double[3];
		double[] uu = new double[3];
		double[][] g = new double[3][3];
		for (int ia = 0; ia < GP.length; ia++) {
			for (int ib = 0; ib < GP.length; ib++) {
				double w = GW[ia] * GW[ib] * 0.25 * length * width;
				r[0] = p[0] - 0.5 * length * GP[ia];
				r[1] = p[1] - 0.5 * width * GP[ib];
				r[2] = p[2];
				double R = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
				double R3 = R * R * R, R5 = R3 * R * R, R7 = R5 * R * R;
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						for (int k = 0; k < 3; k++) {
							if (m[j][k] == 0)
								continue;
							double dij = i == j ? 1 : 0, dik = i == k ? 1 : 0, djk = j == k ? 1 : 0;
							// u_i = -M_jk dG_ij/dx_k (Kelvin G)
							double gk = -a * dij * r[k] / R3 + (dik * r[j] + djk * r[i]) / R3 - 3 * r[i] * r[j] * r[k] / R5;
							uu[i] -= w * m[j][k] * c * gk;
							for (int l = 0; l < 3; l++) {
								double dil = i == l ? 1 : 0, djl = j == l ? 1 : 0, dkl = k == l ? 1 : 0;
								double gkl = -a * dij * (dkl / R3 - 3 * r[k] * r[l] / R5)
										+ (dik * djl + djk * dil) / R3
										- 3 * (dik * r[j] + djk * r[i]) * r[l] / R5
										- 3 * (dil * r[j] * r[k] + djl * r[i] * r[k] + dkl * r[i] * r[j]) / R5
										+ 15 * r[i] * r[j] * r[k] * r[l] / R7;
								g[i][l] -= w * m[j][k] * c * gkl;
							}
						}
					}
				}
			}
		}
		output_u.set(uu[0], uu[1], uu[2]);
		for (int i = 0; i < 3; i++)
			for (int l = 0; l < 3; l++)
				grad.setElement(i, l, g[i][l]);
	}
}
