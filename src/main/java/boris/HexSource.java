package boris;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * Hexahedron (corners 0-3 bottom, 4-7 top, in the same order) with a uniform isotropic
 * eigenstrain, split into five tetrahedra.
 */
public class HexSource extends TetSource {
	private static final int[][] TETS = {{0, 1, 3, 4}, {1, 2, 3, 6}, {1, 4, 5, 6}, {3, 4, 6, 7}, {1, 3, 4, 6}};

	public HexSource(Vector3d[] corners, double volstrain, double v) {
		super(corners[0], corners[1], corners[2], corners[3], volstrain, v);
		p = corners;
	}

	@Override
	public Matrix3d calcphi_ij(Vector3d pobs, boolean hex, Matrix3d phiAcc) {
		if (phiAcc == null)
			phiAcc = new Matrix3d();
		double c = (1 + v) * volstrain / (12 * Math.PI * (1 - v));
		for (int[] t : TETS)
			add(p[t[0]], p[t[1]], p[t[2]], p[t[3]], pobs, c, 0, phiAcc);
		return phiAcc;
	}
}
