package wrapper;

import javax.vecmath.Vector3d;

import selrabex.DC3D0;
import selrabex.DCCON0;
import selrabex.SelrabexDC3DPointNonStatic;

/**
 * Nucleus of strain in an elastic half-space (Okada 1992 point source, inflation potency). The
 * potency is volstrain times length, width and height, i.e. the isotropic moment divided by MYU.
 * The slip u of a point source does not enter.
 */
public class PointSource extends StressSource {

	public PointSource(Vector3d x, double azim, double dip, double length, double width, Vector3d u, double volstrain,
			boolean checkDist) {
		this(x, azim, dip, length, width, length, u, volstrain, checkDist);
	}

	public PointSource(Vector3d x, double azim, double dip, double length, double width, double height, Vector3d u,
			double volstrain, boolean checkDist) {
		super(x, azim, dip, length, width, height, u, volstrain, checkDist);
		// the isotropic source is computed in global axes
		toGlobal.setIdentity();
	}

	public static void setStressParameters(double E, double v) {
		DCCON0.E = E;
		DCCON0.v = v;
		DCCON0.LAMBDA = E * v / ((1 + v) * (1 - 2 * v));
		DCCON0.MYU = E / (2 * (1 + v));
	}

	double getPotency() {
		return volstrain * length * width * height;
	}

	static double getAlpha() {
		return (DCCON0.LAMBDA + DCCON0.MYU) / (DCCON0.LAMBDA + 2 * DCCON0.MYU);
	}

	@Override
	public void calculateAtObservation(Vector3d xobs) {
		double[] d = DC3D0.inflation(getAlpha(), xobs.x - x.x, xobs.y - x.y, xobs.z, -x.z, getPotency());
		output_u.set(d[0], d[1], d[2]);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				grad.setElement(i, j, d[3 + 3 * j + i]);
	}

	/**
	 * Within distance of the source the calculator s (created when null) gives the result;
	 * farther away the half-space solution above does.
	 */
	public SelrabexDC3DPointNonStatic calculateAtObservation(Vector3d xobs, SelrabexDC3DPointNonStatic s, double distance) {
		Vector3d dv = new Vector3d(xobs);
		dv.sub(x);
		if (dv.length() > distance) {
			calculateAtObservation(xobs);
			return s;
		}
		if (s == null)
			s = new SelrabexDC3DPointNonStatic();
		s.calculateAtObservation(dv.x, dv.y, xobs.z, -x.z, 0, 0, 0, getPotency(), getAlpha(), DCCON0.E, DCCON0.v);
		output_u.set(s.UX, s.UY, s.UZ);
		// strain from the stress (Hooke inverted), kept as the symmetric gradient
		double E = DCCON0.E, v = DCCON0.v;
		double tr = s.Sxx + s.Syy + s.Szz;
		grad.m00 = ((1 + v) * s.Sxx - v * tr) / E;
		grad.m11 = ((1 + v) * s.Syy - v * tr) / E;
		grad.m22 = ((1 + v) * s.Szz - v * tr) / E;
		grad.m01 = grad.m10 = (1 + v) * s.Sxy / E;
		grad.m02 = grad.m20 = (1 + v) * s.Sxz / E;
		grad.m12 = grad.m21 = (1 + v) * s.Syz / E;
		return s;
	}
}
