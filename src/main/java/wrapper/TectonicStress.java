package wrapper;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;
import selrabex.DCCON0;

/**
 * Stresses on planes: tractions, normal and shear stress, failure and in-situ stress. Unless a
 * method says otherwise, stresses here are compression positive (Pa); the stress change of the
 * sources (tension positive) is turned around where it enters. Results of the last call stay in
 * the static fields.
 */
public class TectonicStress {
	/** hydrostatic pressure gradient [Pa/m] */
	public static double HYDROSTAT = 1000 * 9.81;
	/** rock density [g/cm3] */
	public static double ROCKDENS = 2.3;
	/** azimuth of the minimum horizontal stress [degrees] */
	public static double ShminAzim = 0;
	/** linear thermal expansion coefficient [1/K] */
	public static double TEMPALFA = 1.0e-5;

	public static double pf, sn, ss;
	public static Vector3d vperp = new Vector3d(), vparalel = new Vector3d();
	public static Vector3d t_ref = new Vector3d(), t_dpini = new Vector3d(), t_compaction = new Vector3d();
	private static Vector3d t = new Vector3d();

	/** Hooke's law inverted with the elastic constants of DCCON0. */
	public static class Compliance {
		public Matrix3d getStrainFromStress(Matrix3d s) {
			double E = DCCON0.E, v = DCCON0.v;
			double tr = s.m00 + s.m11 + s.m22;
			Matrix3d e = new Matrix3d(s);
			e.mul((1 + v) / E);
			e.m00 -= v * tr / E; e.m11 -= v * tr / E; e.m22 -= v * tr / E;
			return e;
		}
	}
	public static Compliance SfoPR = new Compliance();

	/** Normal of the plane with this azimuth and dip (degrees), as AzimDip.azimdip2normal. */
	public static Vector3d getNormal(double azim, double dip) {
		return AzimDip.azimdip2normal(new AzimDip(azim, dip), null);
	}

	/** Traction t = S n; t is created when null. */
	public static Vector3d getStress(Vector3d n, Matrix3d S, Vector3d t) {
		if (t == null)
			t = new Vector3d();
		S.transform(n, t);
		return t;
	}

	/** Traction of the last stressCalculation. */
	public static Vector3d getT() {
		return new Vector3d(t);
	}

	public static Vector3d getTRef(Vector3d n, Matrix3d insitu) {
		return getStress(n, insitu, null);
	}

	/** Traction of the stress change dS (tension positive) scaled by eratio, compression positive. */
	public static Vector3d getTcompaction(Matrix3d insitu, Matrix3d dS, double eratio, double v, Vector3d tref, Vector3d n) {
		Matrix3d s = new Matrix3d(dS);
		s.mul(-eratio);
		return getStress(n, s, null);
	}

	/**
	 * Traction of the horizontal thermal stress of a laterally confined layer, E alfa dT/(1-v),
	 * compression positive for heating.
	 */
	public static Vector3d getTthermalStress(double dT, double E, double v, double alfa, Vector3d n) {
		double s = E * alfa * dT / (1 - v);
		return new Vector3d(s * n.x, s * n.y, 0);
	}

	/** Temperature change with the same volumetric strain as the pressure change dp. */
	public static double getPseudoThermalPressure(double E, double v, double alfa, float dp) {
		return 3 * (1 - 2 * v) * dp / (E * alfa);
	}

	/**
	 * Coulomb stress of a plane for the stress change dS (tension positive), pressures dp and
	 * dpini, temperature change dT and in-situ stress insitu.
	 * @return 0 dcsref, 1 dcs-dcsref, 2 snref, 3 ssref, 4 stressdrop, 5-7 sii, 8-10 sij, 11 sn-snref, 12 ss-ssref
	 */
	public static double[] getDcs(Matrix3d dS, double dp, double dpini, double dT, double azim, double dip, double fric,
			double fricDrop, Matrix3d insitu, double eratio) {
		double mu = Math.tan(fric * Math.PI / 180);
		Vector3d n = getNormal(azim, dip);
		n.scale(-1); // compression positive
		Matrix3d dpini_s = new Matrix3d();
		dpini_s.m00 = dpini_s.m11 = dpini_s.m22 = -dpini;
		t_ref = getTRef(n, insitu);
		t_dpini = getStress(n, dpini_s, null);
		t_ref.add(t_dpini);
		double snref = t_ref.dot(n);
		if (snref < 0) {
			n.scale(-1);
			snref = t_ref.dot(n);
		}
		Vector3d vp = new Vector3d(), vs = new Vector3d();
		vp.scale(snref, n); vs.sub(t_ref, vp);
		double ssref = vs.length();
		double dcsref = ssref - mu * snref;
		t_compaction = getTcompaction(insitu, dS, eratio, DCCON0.v, t_ref, n);
		Vector3d tt = new Vector3d();
		tt.add(t_ref, t_compaction);
		if (Math.abs(dT) > 0)
			tt.add(getTthermalStress(dT, DCCON0.E, DCCON0.v, TEMPALFA, n));
		double sn1 = tt.dot(n);
		vp.scale(sn1, n); vs.sub(tt, vp);
		double ss1 = vs.length();
		sn1 -= dp;
		double dcs = ss1 - mu * sn1;
		double alfa = Math.min(1, Math.max(0, -dcsref / (dcs - dcsref)));
		double drop = (mu - Math.tan((fric - fricDrop) * Math.PI / 180)) * (snref + (sn1 - snref) * alfa);
		return new double[] {dcsref, dcs - dcsref, snref, ssref, drop, dS.m00 * eratio, dS.m11 * eratio,
				dS.m22 * eratio, dS.m01 * eratio, dS.m02 * eratio, dS.m12 * eratio, sn1 - snref, ss1 - ssref};
	}

	/**
	 * Normal and shear stress on the plane with the given normal (from azim and dip when null),
	 * and pf = shear stress / (tan(fric) effective normal stress), failure at 1.
	 */
	public static void stressCalculation(double azim, double dip, Matrix3d S, double fric, Vector3d normal,
			double pressure, double stressdrop) {
		Vector3d n = normal != null ? normal : getNormal(azim, dip);
		getStress(n, S, t);
		sn = t.dot(n);
		vperp.scale(sn, n);
		vparalel.sub(t, vperp);
		ss = vparalel.length();
		pf = ss / (Math.tan(fric * Math.PI / 180) * (sn - pressure));
	}

	/**
	 * In-situ stress at depth: vertical from the rock density [g/cm3], horizontal sh and sH times
	 * the vertical, the minimum horizontal along azimuth shminAzim (degrees from north).
	 */
	public static Matrix3d TectStress(double sh, double sH, double shminAzim, double rockdens, double depth) {
		double sv = rockdens * 1000 * 9.81 * depth;
		double a = shminAzim * Math.PI / 180;
		double[] d = {Math.sin(a), Math.cos(a)};
		double[] e = {Math.cos(a), -Math.sin(a)};
		Matrix3d S = new Matrix3d();
		S.m00 = sh * sv * d[0] * d[0] + sH * sv * e[0] * e[0];
		S.m11 = sh * sv * d[1] * d[1] + sH * sv * e[1] * e[1];
		S.m01 = S.m10 = sh * sv * d[0] * d[1] + sH * sv * e[0] * e[1];
		S.m22 = sv;
		return S;
	}

	/**
	 * Slip tendency (shear / normal stress) on the plane normal, or when normal is null on the
	 * most favourable plane for friction angle fric: its normal lies in the plane of the largest and
	 * smallest principal stress at 45+fric/2 degrees from the largest, turned by sign (+1 or -1).
	 * outNormal receives the normal used.
	 */
	public static double getST(Matrix3d S, Vector3d normal, int sign, double fric, Vector3d outNormal) {
		Vector3d n;
		if (normal == null) {
			Vector3d p1 = new Vector3d(), p2 = new Vector3d(), p3 = new Vector3d(), val = new Vector3d();
			getEig(S, p1, p2, p3, val);
			double th = (45 + 0.5 * fric) * Math.PI / 180;
			n = new Vector3d();
			p1.scale(Math.cos(th));
			p3.scale(sign * Math.sin(th));
			n.add(p1, p3);
		} else
			n = new Vector3d(normal);
		n.normalize();
		if (outNormal != null)
			outNormal.set(n);
		Vector3d tt = getStress(n, S, null);
		double s = tt.dot(n);
		Vector3d vs = new Vector3d(n);
		vs.scale(-s);
		vs.add(tt);
		return vs.length() / s;
	}

	/** Principal stresses in values (largest first) and their directions p1, p2, p3. */
	public static void getEig(Matrix3d S, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d values) {
		Matrix m = new Matrix(3, 3);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m.set(i, j, S.getElement(i, j));
		EigenvalueDecomposition ed = m.eig();
		double[] ev = ed.getRealEigenvalues(); // ascending for symmetric matrices
		Matrix V = ed.getV();
		Vector3d[] p = {p1, p2, p3};
		for (int k = 0; k < 3; k++)
			p[k].set(V.get(0, 2 - k), V.get(1, 2 - k), V.get(2, 2 - k));
		values.set(ev[2], ev[1], ev[0]);
	}
}
