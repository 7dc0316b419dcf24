package tno.geoenergy.data;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * A triangle in 3D.
 */
public class Triangle {

	public Point3d p0, p1, p2;

	public Triangle(Tuple3d p0, Tuple3d p1, Tuple3d p2) {
		this.p0 = new Point3d(p0);
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	/**
	 * Intersects the line o + t*dir with the triangle (Moller-Trumbore) and returns t, which may
	 * be negative, or null when the line misses the triangle or runs parallel to it. With
	 * cullBackface only a line entering against the normal (p1-p0)x(p2-p0) counts.
	 */
	public Double intersectRay(Vector3d o, Vector3d dir, boolean cullBackface) {
		final double EPS = 1e-12;
		Vector3d e1 = new Vector3d();
		e1.sub(p1, p0);
		Vector3d e2 = new Vector3d();
		e2.sub(p2, p0);
		Vector3d pv = new Vector3d();
		pv.cross(dir, e2);
		double det = e1.dot(pv);
		if (cullBackface ? det < EPS : Math.abs(det) < EPS)
			return null;
		Vector3d tv = new Vector3d(o);
		tv.sub(p0);
		double u = tv.dot(pv) / det;
		if (u < 0 || u > 1)
			return null;
		Vector3d qv = new Vector3d();
		qv.cross(tv, e1);
		double v = dir.dot(qv) / det;
		if (v < 0 || u + v > 1)
			return null;
		return e2.dot(qv) / det;
	}

	public double getArea() {
		Vector3d e1 = new Vector3d();
		e1.sub(p1, p0);
		Vector3d e2 = new Vector3d();
		e2.sub(p2, p0);
		Vector3d n = new Vector3d();
		n.cross(e1, e2);
		return 0.5 * n.length();
	}
}
