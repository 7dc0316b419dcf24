package wrapper;

import tno.geoenergy.Units;

/**
 * Pressure build-up around an injecting well in an infinite reservoir (Theis line source):
 * dp = q visc/(4 pi k h) E1(r^2 phi visc ct/(4 k t)).
 */
public class PressureWell {
	double permeability = 1e-14; // m2
	double viscosity = 1e-3; // Pa s
	double thickness = 100; // m
	double porosity = 0.15;
	double compressibility = 1e-9; // 1/Pa

	/**
	 * @param time seconds since the start of injection
	 * @param radius distance to the well [m]
	 * @param qwell rate [m3/s]
	 * @return pressure change [bar]
	 */
	public double getPressure(double time, double radius, double qwell) {
		if (time <= 0)
			return 0;
		double u = radius * radius * porosity * viscosity * compressibility / (4 * permeability * time);
		return qwell * viscosity / (4 * Math.PI * permeability * thickness) * e1(u) / Units.BAR_SI;
	}

	/** Exponential integral E1 (series for u < 1, continued fraction otherwise). */
	static double e1(double u) {
		if (u < 1) {
			double sum = -Units.EULER_CONSTANT - Math.log(u), term = 1;
			for (int k = 1; k < 60; k++) {
				term *= -u / k;
				sum -= term / k;
			}
			return sum;
		}
		double f = 0;
		for (int k = 60; k >= 1; k--)
			f = k / (1 + k / (u + f));
		return Math.exp(-u) / (u + f);
	}
}
