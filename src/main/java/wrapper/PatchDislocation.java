package wrapper;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slip of one failing patch: the slip along the shear direction that brings the shear stress at the
 * patch down to dynamic friction (pf = tan(dfric)/tan(sfric) in terms of static friction).
 * DislocationTry1 sets up the trial; DislocationIterate solves for the slip size by secant steps
 * on the patch's own stress response and leaves the slip in ss.u.
 */
public class PatchDislocation {
	private static final Logger logger = LoggerFactory.getLogger(PatchDislocation.class);
	/** failure threshold on pf */
	public static double ITER_TRESHOLD = 1.0;
	static int MAXITER = 30;
	static double TOL = 1.0e-4;

	private static StressSource ss;
	/** unit slip in the source frame */
	private static Vector3d unit = new Vector3d();
	/** stress change (tension positive) per unit slip at the patch */
	private static Matrix3d dsUnit = new Matrix3d();
	private static Vector3d normal;

	/**
	 * @param trialShear shear direction to slip in; the patch's own shear traction SS when null
	 * @param rotangleDeg turn of that direction within the plane
	 */
	public static void DislocationTry1(StressSource s, Vector3d trialShear, double rotangleDeg, ObservationPoint op) {
		ss = s;
		normal = new Vector3d(s.vnormal);
		Vector3d d = new Vector3d(trialShear != null ? trialShear : s.SS);
		Vector3d nd = new Vector3d(normal);
		nd.scale(d.dot(normal));
		d.sub(nd);
		if (d.length() < 1e-30)
			d.set(s.vstrike);
		d.normalize();
		double a = rotangleDeg * Math.PI / 180;
		Vector3d c = new Vector3d();
		c.cross(normal, d);
		d.scale(Math.cos(a));
		c.scale(Math.sin(a));
		d.add(c);
		unit.set(d.dot(s.vstrike), d.dot(s.vdip), 0);
		Vector3d keep = new Vector3d(s.u);
		s.u.set(unit);
		ObservationPoint tmp = new ObservationPoint(new Vector3d(op.x));
		tmp.calculate(s, ObservationPoint.NOTHING);
		dsUnit.set(s.stress_change);
		s.u.set(keep);
	}

	private static double residual(double slip) {
		Matrix3d S = new Matrix3d(dsUnit);
		S.mul(slip * StressSourceDataRupture.OKADASTRESSSIGN);
		S.add(ss.stress_tensor_initial);
		TectonicStress.stressCalculation(ss.azim, ss.dip, S, ss.dfric, normal, ss.pressure, ss.stressdrop);
		return TectonicStress.pf - 1.0;
	}

	/** @return true when the slip did not converge */
	public static boolean DislocationIterate() {
		double s0 = 0, r0 = residual(s0);
		double s1 = Math.max(ss.length, ss.width) * 1e-5, r1 = residual(s1);
		for (int it = 0; it < MAXITER; it++) {
			if (Math.abs(r1) < TOL) {
				ss.u.set(unit);
				ss.u.scale(s1);
				return false;
			}
			if (r1 == r0 || Double.isNaN(r1))
				break;
			double s2 = s1 - r1 * (s1 - s0) / (r1 - r0);
			s0 = s1; r0 = r1;
			s1 = s2; r1 = residual(s1);
		}
		logger.debug("patch slip did not converge, residual " + r1);
		return true;
	}
}
