package wrapper;

/** A patch whose slip did not converge: index, position, time and traction. */
public class PatchProblem {
	int patch;
	double x, y, z, time, tx, ty, tz;

	public PatchProblem(int patch, double x, double y, double z, double time, double tx, double ty, double tz) {
		this.patch = patch; this.x = x; this.y = y; this.z = z; this.time = time; this.tx = tx; this.ty = ty; this.tz = tz;
	}
}
