package tno.geoenergy.data;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * A tetrahedron of four corner points.
 */
public class Tetrahedron {

	public Point3d p0, p1, p2, p3;

	public Tetrahedron(Tuple3d p0, Tuple3d p1, Tuple3d p2, Tuple3d p3) {
		this.p0 = new Point3d(p0);
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
		this.p3 = new Point3d(p3);
	}

	/**
	 * True when all four barycentric coordinates of x are at least -tol, so tol widens the
	 * tetrahedron by that fraction of its size. A flat tetrahedron contains nothing.
	 */
	public boolean inside3D(Vector3d x, double tol) {
		double v = det(p0, p1, p2, p3);
		if (Math.abs(v) < 1e-12)
			return false;
		double[] b = { det(x, p1, p2, p3) / v, det(p0, x, p2, p3) / v, det(p0, p1, x, p3) / v,
				det(p0, p1, p2, x) / v };
		for (double bi : b)
			if (bi < -tol)
				return false;
		return true;
	}

	/** Six times the signed volume of a, b, c, d. */
	private static double det(Tuple3d a, Tuple3d b, Tuple3d c, Tuple3d d) {
		Vector3d u = new Vector3d(b);
		u.sub(a);
		Vector3d v = new Vector3d(c);
		v.sub(a);
		Vector3d w = new Vector3d(d);
		w.sub(a);
		Vector3d n = new Vector3d();
		n.cross(u, v);
		return n.dot(w);
	}
}
