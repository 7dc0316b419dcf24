package tno.geoenergy.data;

/**
 * One nested structure of a variogram model: type, range along the azimuth, anisotropy and sill.
 * The public coefficients caa, cab, cac map a 2D lag (dx, dy) to an isotropic lag
 * (dx*caa + dy*cac, dx*cac + dy*cab) measured in units of the range along the azimuth.
 */
public class VariogramStructure {

	public static final int SPHERICAL = 1;

	public final int type;
	public final double range;
	public final double azimuth;
	public final double anisotropy;
	public final double sill;

	/** anisotropy transform coefficients */
	public double caa, cab, cac;

	/**
	 * @param type SPHERICAL
	 * @param range range along the azimuth direction
	 * @param azimuth direction of the range, degrees clockwise from north (y)
	 * @param anisotropy range across the azimuth divided by the range along it
	 * @param sill sill (variance contribution) of this structure
	 */
	public VariogramStructure(int type, double range, double azimuth, double anisotropy, double sill) {
		if (type != SPHERICAL) throw new IllegalArgumentException("Unknown variogram type " + type);
		this.type = type;
		this.range = range;
		this.azimuth = azimuth;
		this.anisotropy = anisotropy;
		this.sill = sill;
		// symmetric square root of the metric R^T diag(1, 1/anisotropy^2) R, with R rotating
		// the azimuth direction onto the first axis
		double a = Math.toRadians(azimuth);
		double s = Math.sin(a), c = Math.cos(a);
		double r = 1.0 / anisotropy;
		caa = s * s + r * c * c;
		cab = c * c + r * s * s;
		cac = s * c * (1.0 - r);
	}

	/** largest range of this structure, in any direction */
	public double getMaxRange() {
		return range * Math.max(1.0, anisotropy);
	}

	/** covariance at the (isotropic) lag h: sill minus the variogram */
	public double getCovariance(double h) {
		double hr = Math.abs(h) / range;
		if (hr >= 1.0) return 0.0;
		return sill * (1.0 - 1.5 * hr + 0.5 * hr * hr * hr);
	}
}
