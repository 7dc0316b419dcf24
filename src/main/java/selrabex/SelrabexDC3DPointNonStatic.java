package selrabex;

/**
 * Point source calculator keeping its last result in the instance: displacement and stress (Pa,
 * tension positive) of a half-space point source, as in DC3D0. Only the inflation potency POT4 is
 * modelled; POT1 to POT3 (slip potencies) do not enter.
 */
public class SelrabexDC3DPointNonStatic {
	public double UX, UY, UZ;
	public double Sxx, Syy, Szz, Sxy, Syx, Sxz, Szx, Syz, Szy;

	public void calculateAtObservation(double x, double y, double z, double depth, double POT1, double POT2, double POT3,
			double POT4, double ALPHA, double YOUNG, double POIS) {
		double[] d = DC3D0.inflation(ALPHA, x, y, z, depth, POT4);
		double lambda = YOUNG * POIS / ((1 + POIS) * (1 - 2 * POIS));
		double myu = YOUNG / (2 * (1 + POIS));
		UX = d[0]; UY = d[1]; UZ = d[2];
		double vol = d[3] + d[7] + d[11];
		Sxx = lambda * vol + 2 * myu * d[3];
		Syy = lambda * vol + 2 * myu * d[7];
		Szz = lambda * vol + 2 * myu * d[11];
		Sxy = Syx = myu * (d[4] + d[6]);
		Sxz = Szx = myu * (d[5] + d[9]);
		Syz = Szy = myu * (d[8] + d[10]);
	}
}
