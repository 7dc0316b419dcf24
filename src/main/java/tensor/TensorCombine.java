package tensor;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * Weighted sum of two tensors; the first gets weight cos^2 of the angle between n and v, the
 * second the rest.
 */
public class TensorCombine {
	double w;

	public TensorCombine(Vector3d n, Vector3d v) {
		double c = n.dot(v) / (n.length() * v.length());
		w = c * c;
	}

	public Matrix3d getWeightedSumTensor(Matrix3d a, Matrix3d b) {
		Matrix3d r = new Matrix3d(a);
		r.mul(w);
		Matrix3d s = new Matrix3d(b);
		s.mul(1 - w);
		r.add(s);
		return r;
	}
}
