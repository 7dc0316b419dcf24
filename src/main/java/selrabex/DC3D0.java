package selrabex;

import tno.geoenergy.data.grid.Grid;

/**
 * Point source in an elastic half-space (z <= 0 below the free surface, z positive up), after
 * Okada (1992): a nucleus of strain, i.e. the inflation potency POT4 (intensity of the isotropic
 * moment divided by MYU), including its free-surface terms (Mindlin's image solution).
 */
public class DC3D0 {

	private static final float UNKNOWN = 1.0e30f;

	/**
	 * An empty grid of the given geometry; every value is unknown until the caller fills it.
	 */
	public static Grid getGrid(double orx, double ory, double dx, double dy, int nx, int ny, String fileName) {
		Grid g = new Grid((float) orx, (float) ory, 0, (float) dx, (float) dy, nx, ny, UNKNOWN);
		g.setFileName(fileName);
		return g;
	}

	/**
	 * Displacement and its derivatives at (x, y, z) for an inflation source at (0, 0, -depth).
	 * @param alpha (LAMBDA+MYU)/(LAMBDA+2 MYU)
	 * @return {UX, UY, UZ, UXX, UYX, UZX, UXY, UYY, UZY, UXZ, UYZ, UZZ}, UIJ = dUI/dJ
	 */
	public static double[] inflation(double alpha, double x, double y, double z, double depth, double pot4) {
		// nu from alpha: alpha = 1/(2(1-nu))
		double nu = 1 - 0.5 / alpha;
		// full-space field u = C r/R^3 with C = (1-alpha) POT4/(4 pi)
		double c0 = (1 - alpha) * pot4 / (4 * Math.PI);
		// work in depth coordinates x3 = -z; source at x3 = depth, image at x3 = -depth
		double x3 = -z;
		double[] r1 = {x, y, x3 - depth};
		double[] r2 = {x, y, x3 + depth};
		double d2 = r2[2];
		double R1 = Math.sqrt(r1[0] * r1[0] + r1[1] * r1[1] + r1[2] * r1[2]);
		double R2 = Math.sqrt(r2[0] * r2[0] + r2[1] * r2[1] + r2[2] * r2[2]);
		double R13 = R1 * R1 * R1, R15 = R13 * R1 * R1;
		double R23 = R2 * R2 * R2, R25 = R23 * R2 * R2, R27 = R25 * R2 * R2;
		double a = 3 - 4 * nu, b = 6 - 8 * nu;
		double[] u = new double[3];
		double[][] g = new double[3][3];
		// u_i/C = r1_i/R1^3 + a r2_i/R2^3 - 6 x3 d2 r2_i/R2^5 + d_i3 (2 x3 - b d2)/R2^3
		double t4 = (2 * x3 - b * d2) / R23;
		for (int i = 0; i < 3; i++) {
			u[i] = r1[i] / R13 + a * r2[i] / R23 - 6 * x3 * d2 * r2[i] / R25 + (i == 2 ? t4 : 0);
			for (int j = 0; j < 3; j++) {
				double dij = i == j ? 1 : 0, dj3 = j == 2 ? 1 : 0;
				double v = dij / R13 - 3 * r1[i] * r1[j] / R15
						+ a * (dij / R23 - 3 * r2[i] * r2[j] / R25)
						- 6 * (dj3 * d2 * r2[i] / R25 + x3 * dj3 * r2[i] / R25 + x3 * d2 * dij / R25
								- 5 * x3 * d2 * r2[i] * r2[j] / R27);
				if (i == 2)
					v += (2 - b) * dj3 / R23 - 3 * (2 * x3 - b * d2) * r2[j] / R25;
				g[i][j] = v;
			}
		}
		// back to z up: flip the sign of every third component
		double[] s = {1, 1, -1};
		double[] out = new double[12];
		for (int i = 0; i < 3; i++) {
			out[i] = c0 * s[i] * u[i];
			for (int j = 0; j < 3; j++)
				out[3 + 3 * j + i] = c0 * s[i] * s[j] * g[i][j];
		}
		return out;
	}
}
