package tno.geoenergy.data;

import javax.vecmath.Vector3d;

/**
 * A 2D line segment from (x1,y1) to (x2,y2).
 */
public class LineSegment {

	/** Distance within which a point counts as on the segment. */
	static final double TINY = 1e-6;

	private final double x1, y1, x2, y2;

	public LineSegment(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public double getX2() {
		return x2;
	}

	public double getY2() {
		return y2;
	}

	/** True when x, y lies on the segment, ends included. */
	public boolean isOnLine(double x, double y) {
		double dx = x2 - x1, dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / len2;
		if (t < 0 || t > 1)
			return Math.hypot(x - x1, y - y1) < TINY || Math.hypot(x - x2, y - y2) < TINY;
		return Math.hypot(x1 + t * dx - x, y1 + t * dy - y) < TINY;
	}

	/**
	 * The point (z = 0) where this segment crosses the other one, or null when they do not cross
	 * or are parallel.
	 */
	public Vector3d lineLineIntersection(LineSegment o) {
		double dx = x2 - x1, dy = y2 - y1;
		double ox = o.x2 - o.x1, oy = o.y2 - o.y1;
		double den = dx * oy - dy * ox;
		if (Math.abs(den) < 1e-12)
			return null;
		double t = ((o.x1 - x1) * oy - (o.y1 - y1) * ox) / den;
		double s = ((o.x1 - x1) * dy - (o.y1 - y1) * dx) / den;
		if (t < -TINY || t > 1 + TINY || s < -TINY || s > 1 + TINY)
			return null;
		return new Vector3d(x1 + t * dx, y1 + t * dy, 0);
	}
}
