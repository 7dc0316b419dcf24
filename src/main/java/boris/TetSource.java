package boris;

import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * Tetrahedron with a uniform isotropic (volumetric) eigenstrain in an infinite elastic medium.
 * calcphi_ij adds its displacement gradient at an outside point: the volume integral of centres
 * of dilatation, u = C r/R^3 with C = (1+v) volstrain/(12 pi (1-v)) per unit volume, evaluated by
 * splitting the tetrahedron until its parts are small compared to their distance.
 */
public class TetSource {
	protected Vector3d[] p;
	double volstrain, v;
	static final int MAXLEVEL = 4;

	public TetSource(Vector3d a, Vector3d b, Vector3d c, Vector3d d, double volstrain, double v) {
		p = new Vector3d[] {a, b, c, d};
		this.volstrain = volstrain;
		this.v = v;
	}

	/** Moves pobs by a millionth of the source size off any vertex it coincides with. */
	public static void checkShift(Vector3d pobs, List<TetSource> tets) {
		for (TetSource t : tets) {
			double size = t.size();
			for (Vector3d q : t.p) {
				Vector3d d = new Vector3d(pobs);
				d.sub(q);
				if (d.length() < 1e-6 * size)
					pobs.add(new Vector3d(1e-6 * size, 1e-6 * size, 1e-6 * size));
			}
		}
	}

	double size() {
		double s = 0;
		for (int i = 0; i < p.length; i++)
			for (int j = i + 1; j < p.length; j++) {
				Vector3d d = new Vector3d(p[i]);
				d.sub(p[j]);
				s = Math.max(s, d.length());
			}
		return s;
	}

	/** @return phiAcc (created when null) plus this source's displacement gradient at pobs */
	public Matrix3d calcphi_ij(Vector3d pobs, boolean hex, Matrix3d phiAcc) {
		if (phiAcc == null)
			phiAcc = new Matrix3d();
		double c = (1 + v) * volstrain / (12 * Math.PI * (1 - v));
		add(p[0], p[1], p[2], p[3], pobs, c, 0, phiAcc);
		return phiAcc;
	}

	static void add(Vector3d a, Vector3d b, Vector3d c, Vector3d d, Vector3d pobs, double strength, int level, Matrix3d phi) {
		Vector3d ab = new Vector3d(), ac = new Vector3d(), ad = new Vector3d(), n = new Vector3d();
		ab.sub(b, a); ac.sub(c, a); ad.sub(d, a);
		n.cross(ab, ac);
		double vol = Math.abs(n.dot(ad)) / 6;
		Vector3d cen = new Vector3d(a);
		cen.add(b); cen.add(c); cen.add(d);
		cen.scale(0.25);
		double size = Math.max(ab.length(), Math.max(ac.length(), ad.length()));
		Vector3d r = new Vector3d(pobs);
		r.sub(cen);
		double R = r.length();
		if (R > 3 * size || level >= MAXLEVEL) {
			double R3 = R * R * R, R5 = R3 * R * R, f = strength * vol;
			double[] rr = {r.x, r.y, r.z};
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					phi.setElement(i, j, phi.getElement(i, j) + f * ((i == j ? 1 : 0) / R3 - 3 * rr[i] * rr[j] / R5));
			return;
		}
		// split into 8 tetrahedra through the edge midpoints
		Vector3d mab = mid(a, b), mac = mid(a, c), mad = mid(a, d), mbc = mid(b, c), mbd = mid(b, d), mcd = mid(c, d);
		add(a, mab, mac, mad, pobs, strength, level + 1, phi);
		add(mab, b, mbc, mbd, pobs, strength, level + 1, phi);
		add(mac, mbc, c, mcd, pobs, strength, level + 1, phi);
		add(mad, mbd, mcd, d, pobs, strength, level + 1, phi);
		add(mab, mac, mad, mbd, pobs, strength, level + 1, phi);
		add(mab, mac, mbc, mbd, pobs, strength, level + 1, phi);
		add(mac, mad, mbd, mcd, pobs, strength, level + 1, phi);
		add(mac, mbc, mbd, mcd, pobs, strength, level + 1, phi);
	}

	static Vector3d mid(Vector3d a, Vector3d b) {
		Vector3d m = new Vector3d(a);
		m.add(b);
		m.scale(0.5);
		return m;
	}
}
