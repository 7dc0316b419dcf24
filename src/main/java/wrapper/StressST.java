/*
 * Record of one patch (grid indices i, j, k) at one time: its position, principal stresses and
 * directions, and two slip tendencies.
 */
package wrapper;

import javax.vecmath.Vector3d;

/** Principal stresses and slip tendencies of one patch at one time. */
public class StressST {
	int i, j, k;
	Vector3d x, principal, p1, p2, p3;
	double time, stNormal, stFav;

	public StressST(int i, int j, int k, Vector3d x, double time, Vector3d principal, Vector3d p1, Vector3d p2, Vector3d p3,
			double stNormal, double stFav) {
		this.i = i; this.j = j; this.k = k;
		// Every vector is copied, so later changes to the caller's vectors leave the record
		// unchanged.
		this.x = new Vector3d(x); this.time = time;
		this.principal = new Vector3d(principal);
		this.p1 = new Vector3d(p1); this.p2 = new Vector3d(p2); this.p3 = new Vector3d(p3);
		this.stNormal = stNormal; this.stFav = stFav;
	}
}
