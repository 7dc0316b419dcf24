package tensor;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/** Symmetric tensors stored as a diagonal (xx, yy, zz) and an off-diagonal (xy, xz, yz) vector. */
public class TensorUtils {
	public static Matrix3d symetricTensor(Vector3d diag, Vector3d offdiag) {
		return new Matrix3d(diag.x, offdiag.x, offdiag.y, offdiag.x, diag.y, offdiag.z, offdiag.y, offdiag.z, diag.z);
	}

	public static Vector3d[] symetricTensorAsVectors(Matrix3d m) {
		return new Vector3d[] {new Vector3d(m.m00, m.m11, m.m22), new Vector3d(m.m01, m.m02, m.m12)};
	}
}
