package tno.geoenergy.data;

import javax.vecmath.Vector3d;

/**
 * Maps points between two frames. Each frame is given by an origin and two points: the first
 * sets the first axis, the second the plane of the first two axes; the third axis is normal to
 * that plane. Point v1 maps on w1, the direction v1-v2 on w1-w2, and so on.
 */
public class ProjectionCoordinates {

	private final Vector3d vo, wo;
	private final Vector3d[] ve, we;

	public ProjectionCoordinates(Vector3d v1, Vector3d v2, Vector3d v3, Vector3d w1, Vector3d w2, Vector3d w3) {
		vo = new Vector3d(v1);
		wo = new Vector3d(w1);
		ve = frame(v1, v2, v3);
		we = frame(w1, w2, w3);
	}

	/** Orthonormal axes of the frame o, a, b. */
	private static Vector3d[] frame(Vector3d o, Vector3d a, Vector3d b) {
		Vector3d e1 = new Vector3d(a);
		e1.sub(o);
		e1.normalize();
		Vector3d e2 = new Vector3d(b);
		e2.sub(o);
		Vector3d e3 = new Vector3d();
		e3.cross(e1, e2);
		e3.normalize();
		e2.cross(e3, e1);
		return new Vector3d[] { e1, e2, e3 };
	}

	/**
	 * Transforms x in place, from the v frame to the w frame when vToW, else back.
	 */
	public void transformVector(Vector3d x, boolean vToW) {
		Vector3d from = vToW ? vo : wo, to = vToW ? wo : vo;
		Vector3d[] fe = vToW ? ve : we, te = vToW ? we : ve;
		Vector3d d = new Vector3d(x);
		d.sub(from);
		x.set(to);
		for (int i = 0; i < 3; i++)
			x.scaleAdd(d.dot(fe[i]), te[i], x);
	}
}
