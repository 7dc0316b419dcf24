package tno.geoenergy.data;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A class to compute and manipulate bounding boxes for a collection of point
 * 
 */
public class BoundingBox {
	/**
	 * Index 0 is x, 1 is y, 2 is z; min and max are inclusive bounds.
	 */
	double min[]; // x,y,z
	double max[]; // x,y,z
	Vector3d center; // x,y,z

	/**
	 * All bounds start at zero and center stays null, so distanceFromBoundingBox cannot be used on
	 * a box built this way.
	 */
	public BoundingBox() {
		min = new double[3];
		max = new double[3];
		center = null;
	}

	/**
	 * Buid a bounding box around the points
	 * 
	 * @param xi
	 *            points
	 */
	public BoundingBox(Point3d xi[]) {
		min = new double[3];
		max = new double[3];
		center = null;
		// The first point seeds both min and max, so no sentinel values are needed; an empty array
		// leaves all bounds at 0 and center at the origin.
		for (int k = 0; k < xi.length; k++) {
			if (k == 0) {
				min[0] = max[0] = xi[k].x;
				min[1] = max[1] = xi[k].y;
				min[2] = max[2] = xi[k].z;
			} else {
				min[0] = Math.min(xi[k].x, min[0]);
				min[1] = Math.min(xi[k].y, min[1]);
				min[2] = Math.min(xi[k].z, min[2]);

				max[0] = Math.max(xi[k].x, max[0]);
				max[1] = Math.max(xi[k].y, max[1]);
				max[2] = Math.max(xi[k].z, max[2]);
			}
		}
		center = new Vector3d(0.5 * (min[0] + max[0]),
				0.5 * (min[1] + max[1]), 0.5 * (min[2] + max[2]));
	}

	/**
	 * Update the bounding based on input bounding box
	 * 
	 * @param bb
	 */

	public void mergeBoundingBox(BoundingBox bb) {

		// Only the bounds change; center keeps its earlier value.
		min[0] = Math.min(bb.min[0], min[0]);
		min[1] = Math.min(bb.min[1], min[1]);
		min[2] = Math.min(bb.min[2], min[2]);

		max[0] = Math.max(bb.max[0], max[0]);
		max[1] = Math.max(bb.max[1], max[1]);
		max[2] = Math.max(bb.max[2], max[2]);
	}

	/**
	 * Add a buffer all around the bounding box
	 * 
	 * @param buffer
	 *            size of buffer
	 */

	public void addBuffer(double buffer) {
		// A negative buffer shrinks the box and can leave min above max.
		min[0] -= buffer;
		min[1] -= buffer;
		min[2] -= buffer;
		max[0] += buffer;
		max[1] += buffer;
		max[2] += buffer;
	}

	/**
	 * Add a buffer all around the bounding box
	 * 
	 * @param buffer
	 *            size of buffer
	 */
	
	public void addBuffer(double[] buffer) {
		min[0] -= buffer[0];
		min[1] -= buffer[1];
		min[2] -= buffer[2];
		max[0] += buffer[0];
		max[1] += buffer[1];
		max[2] += buffer[2];
	}

	/**
	 * Check whether point is inside bounding box
	 * 
	 * @param x
	 * @param zinside check depth
	 * @return
	 */

	public boolean inBoundingBox(Vector3d x, boolean zinside) {

		// Points exactly on a face count as inside; with zinside false only x and y are checked.
		if (x.x < min[0] || x.x > max[0])
			return false;
		if (x.y < min[1] || x.y > max[1])
			return false;
		if (zinside && (x.z < min[2] || x.z > max[2]))
			return false;

		return true;
	}

	/**
	 * Check whether point is inside bounding box
	 * 
	 * @param x
	 * @return
	 */

	public boolean inBoundingBox(Point3d x) {

		if (x.x < min[0] || x.x > max[0])
			return false;
		if (x.y < min[1] || x.y > max[1])
			return false;
		if (x.z < min[2] || x.z > max[2])
			return false;

		return true;
	}

	/**
	 * Check whether each side of the bounding box (input) is inside the
	 * bounding box
	 * 
	 * @param bb
	 * @return
	 */

	public boolean inBoundingBox(BoundingBox bb) {

		if (bb.min[0] < min[0] || bb.max[0] > max[0])
			return false;
		if (bb.min[1] < min[1] || bb.max[1] > max[1])
			return false;
		if (bb.min[2] < min[2] || bb.max[2] > max[2])
			return false;

		return true;
	}

	/**
	 * Check if two bounding boxes touch each other
	 * 
	 * @param bb
	 * @return
	 */

	public boolean touchesBoundingBox(BoundingBox bb) {
		for (int i = 0; i < 3; i++) {
			// Per axis, bb is rejected only if it lies wholly below or wholly above this box;
			// boxes sharing a face count as touching.
			if (bb.min[i] < min[i] && bb.max[i] < min[i])
				return false;
			if (bb.min[i] > max[i] && bb.max[i] > max[i])
				return false;
		}
		return true;
	}

	/**
	 * Compute horizontal distance from center of bounding box (0 if inside)
	 * 
	 * @param x
	 * @return
	 */

	public double distanceFromBoundingBox(Vector3d x) {
		// Measured horizontally to the center, not to the nearest face. E.g. center (0,0,5), point
		// (3,4,100) outside: distance 5.
		if (inBoundingBox(x, false))
			return 0.;
		Vector3d xbox = new Vector3d(center);
		xbox.sub(x);
		xbox.z = 0.0;
		return xbox.length();
	}
}
