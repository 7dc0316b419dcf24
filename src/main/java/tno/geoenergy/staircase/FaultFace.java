package tno.geoenergy.staircase;

import tno.geoenergy.data.FaultPillar;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.eclipsegrid.ZcornLine;

/**
 * The face between two neighbouring corner lines a and b (a the lower one), with the fault
 * pillar of the cell whose X+ or Y+ side it is.
 */
public class FaultFace {

	public FaultPillar fp;
	int[] a, b;

	/**
	 * The face of a fault pillar; it registers itself with FaultFacesCorner.
	 */
	public FaultFace(FaultPillar fp) {
		this.fp = fp;
		int ci = Math.max(fp.ift, fp.ih);
		int cj = Math.max(fp.jft, fp.jh);
		a = new int[] { ci, cj };
		b = isX() ? new int[] { ci, cj + 1 } : new int[] { ci + 1, cj };
		FaultFacesCorner.register(FaultCorners.convertCornerLine2Index(a[0], a[1]),
				FaultCorners.convertCornerLine2Index(b[0], b[1]));
	}

	/**
	 * The face between the adjacent corner lines ijA and ijB, in either order; its pillar spans
	 * layers 0..nlayers-1. It is not registered.
	 */
	public FaultFace(int[] ijA, int[] ijB, int nlayers) {
		boolean aFirst = ijA[0] + ijA[1] <= ijB[0] + ijB[1];
		a = aFirst ? ijA : ijB;
		b = aFirst ? ijB : ijA;
		if (a[0] == b[0])
			fp = new FaultPillar(a[0] - 1, a[1], 0, nlayers - 1, "X+");
		else
			fp = new FaultPillar(a[0], a[1] - 1, 0, nlayers - 1, "Y+");
	}

	private boolean isX() {
		return fp.ih != fp.ift;
	}

	public String getStringtype() {
		return "'" + getStringtypeRaw() + "'";
	}

	public String getStringtypeRaw() {
		return isX() ? "X" : "Y";
	}

	/** The compound indices of the two cells on either side of the face. */
	public int[] getNeighbouringCells() {
		return new int[] { FaultCorners.convertCornerLine2Index(fp.ift, fp.jft),
				FaultCorners.convertCornerLine2Index(fp.ih, fp.jh) };
	}

	/**
	 * Sets the ZCORNs of the given cell (compound index) at the face's two corner lines to their
	 * mean, or to avg when given, and returns the values set.
	 */
	public double[] averageZcorns(EclipseGrid egr, int cell, double[] avg) {
		int[] c = FaultCorners.convertIndex2CornerLine(cell);
		ZcornLine zl = egr.getZcornLine()[c[0]][c[1]];
		return zl.getZAverage(zl.getZcIndex(a[0] - c[0], a[1] - c[1]), zl.getZcIndex(b[0] - c[0], b[1] - c[1]), avg);
	}
}
