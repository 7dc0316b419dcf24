package tno.geoenergy.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A quadrangle p0-p1-p2-p3, split into two triangles along one of its diagonals.
 */
public class Quadrangle {

	public Point3d p0, p1, p2, p3;

	public Quadrangle(Point3d p0, Point3d p1, Point3d p2, Point3d p3) {
		this.p0 = p0;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	/**
	 * True when the quadrangle is split along p1-p3: the triangles p0-p1-p2 and p0-p2-p3 of the
	 * split along p0-p2 face opposite ways, so p0-p2 runs outside the quadrangle.
	 */
	public boolean isDividenormal() {
		Vector3d a = normal(p0, p1, p2);
		Vector3d b = normal(p0, p2, p3);
		return a.dot(b) < 0;
	}

	/** The two triangles of the split chosen by isDividenormal. */
	public Triangle[] getTriangles() {
		if (isDividenormal())
			return new Triangle[] { new Triangle(p0, p1, p3), new Triangle(p1, p2, p3) };
		return new Triangle[] { new Triangle(p0, p1, p2), new Triangle(p0, p2, p3) };
	}

	private static Vector3d normal(Point3d a, Point3d b, Point3d c) {
		Vector3d u = new Vector3d();
		u.sub(b, a);
		Vector3d v = new Vector3d();
		v.sub(c, a);
		Vector3d n = new Vector3d();
		n.cross(u, v);
		return n;
	}

	/**
	 * The depths where the vertical line through x, y crosses the faces, sorted, with crossings
	 * closer than 1e-6 (on a shared edge) counted once. They come as entry/exit pairs; an odd last
	 * crossing is dropped. Null when there is no pair.
	 */
	public static double[] intersections(Quadrangle[] faces, double x, double y) {
		Vector3d o = new Vector3d(x, y, 0);
		Vector3d dir = new Vector3d(0, 0, 1);
		List<Double> zs = new ArrayList<>();
		for (Quadrangle q : faces)
			for (Triangle t : q.getTriangles()) {
				Double z = t.intersectRay(o, dir, false);
				if (z != null)
					zs.add(z);
			}
		Collections.sort(zs);
		List<Double> clean = new ArrayList<>();
		for (Double z : zs)
			if (clean.isEmpty() || z - clean.get(clean.size() - 1) > 1e-6)
				clean.add(z);
		int n = clean.size() / 2 * 2;
		if (n == 0)
			return null;
		double[] r = new double[n];
		for (int i = 0; i < n; i++)
			r[i] = clean.get(i);
		return r;
	}
}
