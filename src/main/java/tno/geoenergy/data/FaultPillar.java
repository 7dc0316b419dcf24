package tno.geoenergy.data;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tno.geoenergy.data.eclipsegrid.CoordLine;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;

/**
 * One record of an Eclipse FAULTS keyword: the face of cell (i,j) on the side named by the
 * connection type ("X", "X+", "X-", "Y", "Y+" or "Y-"; no sign means +) over layers k1..k2, all
 * 0-based. ift, jft is that cell and ih, jh the cell across the face. Built with a grid, the
 * pillar also gets its geometry: the corner line at the lower (i or j) end of the face, from the
 * shallowest top of layer k1 to the deepest base of layer k2 on either side, lengthened by extend
 * at both ends.
 */
public class FaultPillar {

	/** faultfaceposition of a pillar at the lower end of a face along the fault. */
	public static int LowerIndex = 0;
	/** faultfaceposition of a pillar added at the upper end of the last face. */
	public static int UpperIndex = 1;
	/** Layer codes of observation points above and below the grid layers. */
	public static int IABOVE = -2;
	public static int IBELOW = -3;

	public Point3d top = new Point3d();
	public Point3d base = new Point3d();
	public Point3d mid = new Point3d();
	/** Normal of the fault plane, set by calcStrikeDip. */
	public Vector3d normal = new Vector3d();
	public int pillarid;
	public int ift, jft, ih, jh;
	public int faultfaceposition = LowerIndex;
	public String connectiontype;
	/** Strike (degrees clockwise from +y) and dip (degrees from horizontal), set by calcStrikeDip. */
	public double strike, dip;
	public double radius;

	int k1, k2;

	public FaultPillar(int i, int j, int k1, int k2, String type) {
		this.ift = i;
		this.jft = j;
		this.k1 = k1;
		this.k2 = k2;
		this.connectiontype = type;
		String t = type.trim().toUpperCase();
		int sign = t.endsWith("-") ? -1 : 1;
		ih = i;
		jh = j;
		if (t.startsWith("X")) {
			ih += sign;
			normal.set(sign, 0, 0);
		} else {
			jh += sign;
			normal.set(0, sign, 0);
		}
	}

	/**
	 * firstOfFault marks the first pillar of a fault; it does not change the pillar.
	 */
	public FaultPillar(int i, int j, int k1, int k2, String type, EclipseGrid grid, double extend, boolean firstOfFault) {
		this(i, j, k1, k2, type);
		// corner line at the lower end of the face
		int ci = Math.max(ift, ih);
		int cj = Math.max(jft, jh);
		int ka = Math.max(0, Math.min(k1, grid.nz - 1));
		int kb = Math.max(0, Math.min(k2, grid.nz - 1));
		double ztop = Double.MAX_VALUE, zbase = -Double.MAX_VALUE;
		int[][] cells = { { ift, jft }, { ih, jh } };
		for (int[] c : cells) {
			if (c[0] < 0 || c[1] < 0 || c[0] >= grid.nx || c[1] >= grid.ny)
				continue;
			double[] zc = grid.getZcornLine()[c[0]][c[1]].zc[grid.getZcornLine()[c[0]][c[1]].getZcIndex(ci - c[0], cj - c[1])];
			ztop = Math.min(ztop, zc[2 * ka]);
			zbase = Math.max(zbase, zc[2 * kb + 1]);
		}
		CoordLine cl = grid.getCoordLine()[ci][cj];
		cl.getCoordLineIntersection(ztop, top);
		cl.getCoordLineIntersection(zbase, base);
		Vector3d d = new Vector3d(cl.p2);
		d.sub(cl.p1);
		if (d.z < 0)
			d.negate();
		if (d.length() > 0) {
			d.normalize();
			top.scaleAdd(-extend, d, top);
			base.scaleAdd(extend, d, base);
		}
		mid.interpolate(top, base, 0.5);
	}

	public FaultPillar(int i, int j, int k1, int k2, String type, EclipseGrid grid, double extend, boolean firstOfFault,
			int faultfaceposition) {
		this(i, j, k1, k2, type, grid, extend, firstOfFault);
		this.faultfaceposition = faultfaceposition;
	}

	/**
	 * Sets the normal to the plane through the pillar and the horizontal direction along the
	 * fault, and strike and dip from it. A zero azimuth (a fault of one pillar) leaves them.
	 */
	public void calcStrikeDip(Vector3d azimuth) {
		Vector3d d = new Vector3d(base);
		d.sub(top);
		Vector3d n = new Vector3d();
		n.cross(azimuth, d);
		if (!(n.length() > 0))
			return;
		n.normalize();
		normal = n;
		strike = (Math.toDegrees(Math.atan2(azimuth.x, azimuth.y)) + 360.) % 360.;
		dip = Math.toDegrees(Math.acos(Math.min(1., Math.abs(n.z))));
	}

	public void setPillarRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * The FAULTS record indices, 1-based: i1 i2 j1 j2 k1 k2.
	 */
	public int[] getoriginalindex() {
		return new int[] { ift + 1, ift + 1, jft + 1, jft + 1, k1 + 1, k2 + 1 };
	}
}
