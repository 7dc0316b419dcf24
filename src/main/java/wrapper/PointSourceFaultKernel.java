package wrapper;

import javax.vecmath.Vector3d;

/**
 * Compaction point source next to a fault: on the fault plane nearby its field comes from the
 * numerical kernel of CompactionFaultKernel instead of the point-source solution.
 */
public class PointSourceFaultKernel extends PointSource {
	CompactionFaultKernel cfk;

	public PointSourceFaultKernel(Vector3d x, double azim, double dip, double length, double width, Vector3d u,
			double volstrain, CompactionFaultKernel cfk) {
		super(x, azim, dip, length, width, u, volstrain, true);
		this.cfk = cfk;
	}

	/**
	 * Result for the fault plane part of the given centre and size; where the kernel does not
	 * cover this source the point-source result at the centre is used.
	 */
	public void calculateForFaultPlane(Vector3d x, double length, double width) {
		if (cfk.getRange(this.x, x, length, width)) {
			cfk.integrateStressStrainDisp(this);
		} else {
			calculateAtObservation(x);
			rotateOutputGetStressChangeTensor();
			copyStressChange();
		}
	}
}
