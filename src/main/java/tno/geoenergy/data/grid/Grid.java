/*
 * Regular 2D grid of float values on nx by ny nodes, with origin, cell size, an optional azimuth
 * rotation and a marker value for undefined cells. Coordinates map to indices through getI/getJ
 * or, for interpolated values, getValueAtxy, which rotates the point about the origin when
 * rotation is on, finds the enclosing cell and calls bilinearAtXy. Grid-to-grid operations
 * (sample, mask, addTwoGrids, subtract) go through the other grid's getValueAtxy at this grid's
 * node positions, so the two grids may differ in layout. Every test for an undefined value goes
 * through defined, which compares against unknown with a tolerance.
 */
package tno.geoenergy.data.grid;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import tno.geoenergy.util.ProcessException;

/**
 * 2D grid data structure
 */
public class Grid {

	/**
	 * Rotation is used only after setAzimuth; the constructor that takes an azimuth stores it
	 * without turning rotation on.
	 */
	private boolean useAzimuth = false;

	/** the number of unknown cells allowed in bilinear sampling */
	private int unknownCellsAllowed = 0;

	/** the name of this Grid */
	String name = "No Name Given";

	/** the origin of the xy coordinate */
	public float originx;
	public float originy;

	/** the rotation of the grid in degrees */
	public float azimuth;

	/** lengths of cell in x and y direction */
	public float dx;
	public float dy;

	/** number of steps in x and y direction */
	public int nx, ny;

	/** Value for unknown data */
	public float unknown;

	/** the values in a multidim float vector */
	public float[][] values;

	/** the cornerpoints */
	public float xlow, xhigh, ylow, yhigh, zlow, zhigh;

	private String fileName;
	private String dataFormat;

	/**
	 * set the number of unknwon (undefined) values that are allowed when bilinear
	 * sampling; 0 for not allowed, 1 for one unknwon cell allowed, 2 for 2 unknown
	 * cells allowed, 3 up to 3 allowed
	 *
	 * @param unknownCellsAllowed
	 */
	public void setUnknownCellsAllowed(int unknownCellsAllowed) {
		// Clamped to 0..3, so 5 becomes 3 and -2 becomes 0.
		this.unknownCellsAllowed = unknownCellsAllowed > 3 ? 3 : (unknownCellsAllowed < 0 ? 0 : unknownCellsAllowed);
	}
	
	/**
	 * Drops everything from the last dot, so top.zmap gives top; a name without a dot is returned
	 * unchanged.
	 */
	public String getFileNameNoExtension() {
		String gridname = fileName;
		int index = gridname.lastIndexOf(".");
		if (index >= 0) {
			gridname = gridname.substring(0, index);
		}
		return gridname;
	}

	public Point3f maxXyz() {
		Point3f result = new Point3f(xhigh, yhigh, zhigh);
		return result;
	}

	public Grid() {
		// nothing
	}
	
	/**
	 * Allocates values and fills every node with unknown, so a new grid starts fully undefined.
	 */
	public Grid(float originx, float originy, float azimuth, float dx, float dy, int nx, int ny, float unknown) {
		this.originx = originx;
		this.originy = originy;
		this.azimuth = azimuth;
		this.dx = dx;
		this.dy = dy;
		this.nx = nx;
		this.ny = ny;
		this.unknown = unknown;
		this.values = new float[nx][ny];
		setAllValuesToUnknown();
	}

	/**
	 * Copies geometry, settings and a separate values array; name and fileName are not copied, so
	 * the copy keeps the default name and a null file name.
	 */
	public Grid(Grid other) {
		this.dataFormat = other.dataFormat;
		this.useAzimuth = other.useAzimuth;
		originx = other.originx;
		originy = other.originy;
		azimuth = other.azimuth;
		dx = other.dx;
		dy = other.dy;
		nx = other.nx;
		ny = other.ny;
		unknown = other.unknown;
		xlow = other.xlow;
		xhigh = other.xhigh;
		ylow = other.ylow;
		yhigh = other.yhigh;
		zlow = other.zlow;
		zhigh = other.zhigh;
		values = new float[nx][ny];
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				values[i][j] = other.values[i][j];
			}
		}
		this.unknownCellsAllowed = other.unknownCellsAllowed;
	}

	/**
	 * xlow to yhigh print as 0 or stale values until determine_low_high has run.
	 */
	public void printInfo() {
		System.out.println("Grid Info: " + name);
		System.out.println("nx: " + nx + ", ny: " + ny);
		System.out.println("dx: " + dx + ", dy: " + dy);
		System.out.println("xlow: " + xlow + ", ylow: " + ylow);
		System.out.println("xhigh: " + xhigh + ", yhigh: " + yhigh);
		System.out.println("origin: " + originx + ", " + originy);

		int NNan = 0;
		int NNotNan = 0;
		for (int j = 0; j < ny; j++)
			for (int i = 0; i < nx; i++)
				if (defined(i, j))
					NNotNan++;
				else
					NNan++;

		System.out.println("Total Number of cells: " + nx * ny);
		System.out.println("Number of NaN values: " + NNan);
		System.out.println("Number of not-NaN values: " + NNotNan);
	}

	/**
	 * get the i location from x
	 * 
	 * @param x
	 * @return
	 */
	public int getI(double x) {
		// The cast truncates toward zero: with originx 0 and dx 10, x = 25 gives 2, x = -5 also
		// gives 0, and an index past nx - 1 gives -1.
		int i = (int) ((x - originx) / dx);
		if (i < 0 || i > nx - 1)
			i = -1;
		return i;
	}

	/**
	 * get the j location from y
	 * 
	 * @param y
	 * @return
	 */
	public int getJ(double y) {
		int i = (int) ((y - originy) / dy);
		if (i < 0 || i > ny - 1)
			i = -1;
		return i;
	}

	/**
	 * When rotation is on, x is rotated about the origin before the plain lookup, so the result
	 * depends on y as well.
	 */
	public int getI(double x, double y) {
		if (this.useAzimuth) {
			double c = Math.cos(azimuth * Math.PI / 180.0);
			double s = Math.sin(azimuth * Math.PI / 180.0);
			x -= originx;
			y -= originy;
			Vector3d xrot = this.rotateCoordinates(new Vector3d(x, y, 0.0d), c, s);

			x = (float) (xrot.x + originx);
		}
		return getI(x);
	}

	public int getJ(double x, double y) {
		if (this.useAzimuth) {
			double c = Math.cos(azimuth * Math.PI / 180.0);
			double s = Math.sin(azimuth * Math.PI / 180.0);
			x -= originx;
			y -= originy;
			Vector3d xrot = this.rotateCoordinates(new Vector3d(x, y, 0.0d), c, s);
			y = (float) (xrot.y + originy);
		}
		return getJ(y);
	}

	/**
	 * Rotates counterclockwise in the xy plane using the given cosine c and sine s; z of the
	 * result stays 0.
	 */
	public Vector3d rotateCoordinates(Vector3d x, double c, double s) {
		Vector3d xrot = new Vector3d();
		xrot.x = c * x.x - s * x.y;
		xrot.y = s * x.x + c * x.y;
		return xrot;
	}

	/**
	 * Unrotated node coordinate: node i lies at originx + i·dx even when an azimuth is set.
	 */
	public float getx(int i) {
		return originx + i * dx;
	}

	public float gety(int j) {
		return originy + j * dy;
	}

	/**
	 * The x/y extent spans node positions, so nx = 11 and dx = 10 gives xhigh = xlow + 100. If no
	 * cell is defined, zlow stays Float.MAX_VALUE and zhigh stays -Float.MAX_VALUE.
	 */
	public void determine_low_high() {
		zlow = Float.MAX_VALUE;
		zhigh = -Float.MAX_VALUE;
		xlow = originx;
		ylow = originy;
		xhigh = xlow + dx * (nx - 1);
		yhigh = ylow + dy * (ny - 1);
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				if (defined(i, j)) {
					if (values[i][j] < zlow) {
						zlow = values[i][j];
					}
					if (values[i][j] > zhigh) {
						zhigh = values[i][j];
					}
				}
			}
		}
	}

	public boolean getUseAzimuth() {
		return useAzimuth;
	}

	/**
	 * Stores the angle in degrees and turns rotation on for all later coordinate lookups.
	 */
	public void setAzimuth(double angle) {
		azimuth = (float) angle;
		useAzimuth = true;
	}

	/**
	 * Maps (x, y) into local coordinates r and s, running from -1 at index ioff/joff to 1 at
	 * iplus/jplus, and weights the four corners with the bilinear shape functions (1 ± r)(1 ± s),
	 * which sum to 4. Corners are taken as (ioff, joff), (iplus, joff), (iplus, jplus), (ioff,
	 * jplus). Undefined corners are left out and the rest renormalised; at the cell centre all
	 * four weights are 1, so the result is the mean of the defined corners.
	 */
	public float bilinearAtXy(int ioff, int joff, int iplus, int jplus, float x, float y) {
		int nrOfUnknownCells = 0;

		float r = 2.0f * (((x - originx) / dx - (float) ioff) / (float) (iplus - ioff)) - 1.0f;
		float s = 2.0f * (((y - originy) / dy - (float) joff) / (float) (jplus - joff)) - 1.0f;

		// be relaxed about tiny errors
		if (r < -1.001)
			r = -1.0f;
		if (r > 1.001)
			r = 1.0f;
		if (s < -1.001)
			s = -1.0f;
		if (s > 1.001)
			s = 1.0f;

		// Index 0 of rr and ss is unused; entries 1 to 4 hold the corner signs in the corner order
		// used below.
		float[] rr = new float[] { 0.0f, -1.0f, 1.0f, 1.0f, -1.0f };
		float[] ss = new float[] { 0.0f, -1.0f, -1.0f, 1.0f, 1.0f };
		float[] weights = new float[4];

		// clamp the local coordinates to [-1, 1]
		if (r < -1.0f)
			r = -1.0f;
		else if (r > 1.0f)
			r = 1.0f;
		if (s < -1.0f)
			s = -1.0f;
		else if (s > 1.0f)
			s = 1.0f;

		weights[0] = (1.0f + rr[1] * r) * (1.0f + ss[1] * s);
		weights[1] = (1.0f + rr[2] * r) * (1.0f + ss[2] * s);
		weights[2] = (1.0f + rr[3] * r) * (1.0f + ss[3] * s);
		weights[3] = (1.0f + rr[4] * r) * (1.0f + ss[4] * s);

		float value = 0.0f;
		float totalWeight = 0.0f;

		// Running weighted mean: after each defined corner, value equals the sum of weight times
		// value divided by the total weight so far. Corners with weight up to 0.001 are ignored
		// even when undefined, so a point lying exactly on a defined corner is not spoiled by
		// undefined neighbours.
		if ((weights[0] > 0.001) && defined(ioff, joff)) {
			value = (value * totalWeight + values[ioff][joff] * weights[0]) / (totalWeight + weights[0]);
			totalWeight += weights[0];
		} else if (weights[0] > 0.001)
			nrOfUnknownCells++;
		if ((weights[1] > 0.001) && defined(iplus, joff)) {
			value = (value * totalWeight + values[iplus][joff] * weights[1]) / (totalWeight + weights[1]);
			totalWeight += weights[1];
		} else if (weights[1] > 0.001)
			nrOfUnknownCells++;
		if ((weights[2] > 0.001) && defined(iplus, jplus)) {
			value = (value * totalWeight + values[iplus][jplus] * weights[2]) / (totalWeight + weights[2]);
			totalWeight += weights[2];
		} else if (weights[2] > 0.001)
			nrOfUnknownCells++;
		if ((weights[3] > 0.001) && defined(ioff, jplus)) {
			value = (value * totalWeight + values[ioff][jplus] * weights[3]) / (totalWeight + weights[3]);
			totalWeight += weights[3];
		} else if (weights[3] > 0.001)
			nrOfUnknownCells++;

		// Undefined if more weighted corners are undefined than allowed, or if no defined corner
		// contributed.
		return (nrOfUnknownCells > unknownCellsAllowed) || (totalWeight == 0.0f) ? unknown : value;
	}

	/**
	 * Indices come from floor, not truncation. A point up to one cell outside the grid is moved
	 * onto the edge cell, and r/s clamping then gives it edge values; further out returns unknown.
	 * With nx = 10, ioff = -1 becomes 0, ioff = 9 becomes 8 so that iplus is the last node, and
	 * ioff = 10 returns unknown.
	 */
	public float getValueAtxy(float x, float y) {
		if (this.useAzimuth) {
			double c = Math.cos(azimuth * Math.PI / 180.0);
			double s = Math.sin(azimuth * Math.PI / 180.0);
			x -= originx;
			y -= originy;
			Vector3d xrot = this.rotateCoordinates(new Vector3d(x, y, 0.0d), c, s);

			x = (float) (xrot.x + originx);
			y = (float) (xrot.y + originy);
		}

		int ioff = (int) Math.floor((x - originx) / dx);
		int joff = (int) Math.floor((y - originy) / dy);

		if (ioff < 0) {
			if (ioff < -1)
				return unknown;
			ioff = 0;
		} else if (ioff > nx - 2) {
			if (ioff > nx - 1)
				return unknown;
			ioff = nx - 2;
		}

		if (joff < 0) {
			if (joff < -1)
				return unknown;
			joff = 0;
		} else if (joff > ny - 2) {
			if (joff > ny - 1)
				return unknown;
			joff = ny - 2;
		}
		return bilinearAtXy(ioff, joff, ioff + 1, joff + 1, x, y);
	}

	/**
	 * With clip true, every index is clamped onto the grid, so points at any distance outside get
	 * values from the nearest edge cell instead of unknown.
	 */
	public float getValueAtxy(float x, float y, boolean clip) {
		if (!clip)
			return this.getValueAtxy(x, y);

		if (this.useAzimuth) {
			double c = Math.cos(azimuth * Math.PI / 180.0);
			double s = Math.sin(azimuth * Math.PI / 180.0);
			x -= originx;
			y -= originy;
			Vector3d xrot = this.rotateCoordinates(new Vector3d(x, y, 0.0d), c, s);

			x = (float) (xrot.x + originx);
			y = (float) (xrot.y + originy);
		}

		int ioff = (int) Math.floor((x - originx) / dx);
		int joff = (int) Math.floor((y - originy) / dy);

		if (ioff < 0)
			ioff = 0;
		else if (ioff > nx - 2)
			ioff = nx - 2;
		if (joff < 0)
			joff = 0;
		else if (joff > ny - 2)
			joff = ny - 2;
		return bilinearAtXy(ioff, joff, ioff + 1, joff + 1, x, y);
	}

	/**
	 * Sums as float over defined cells only; with no defined cell this is 0/0 and returns NaN.
	 */
	public float getAverage() {
		float sum = 0.0f;
		int n = 0;
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				if (defined(i, j)) {
					sum += values[i][j];
					n++;
				}
		return sum / n;
	}

	/* find the maximum value in the grid */
	public double getMaxValue() {
		double max = unknown;
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				if (values[i][j] != unknown) {
					if (max == unknown || values[i][j] > max)
						max = values[i][j];
				}
		return max;
	}

	/* find the maximum absolute value in the grid */
	public double getMaxAbsValue() {
		// Every cell counts, unknown ones included, and an all-zero grid returns 0.
		double max = 0.0;
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				if (Math.abs(values[i][j]) > max)
					max = Math.abs(values[i][j]);
		return max;
	}

	/* find the minimum value in the grid */
	public double getMinValue() {
		double min = unknown;
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				if (values[i][j] != unknown) {
					if (min == unknown || values[i][j] < min)
						min = values[i][j];
				}
		return min;
	}

	/**
	 * Indices outside 0..nx-1 or 0..ny-1 count as undefined instead of throwing.
	 */
	public boolean defined(int i, int j) {
		if (i >= nx)
			return false;
		if (i < 0)
			return false;
		if (j >= ny)
			return false;
		if (j < 0)
			return false;
		return this.defined(values[i][j]);
	}

	/**
	 * For a marker below 10 in magnitude the test is absolute with tolerance 1e-7; otherwise it is
	 * relative with tolerance 1e-4. With unknown = -99999, the value -99990 gives a ratio of about
	 * 0.99991, a difference of 0.00009, and so counts as undefined.
	 */
	public boolean defined(float value) {
		if (Math.abs(unknown) < 10.0f)
			return (Math.abs(value - unknown) > 0.0000001);
		float test = Math.abs(value / unknown - 1.0f);
		return (test > 0.0001);
	}

	/**
	 * Same rule for any marker, but the absolute branch uses the looser tolerance 1e-4.
	 */
	public static boolean defined(float value, float unknown) {
		if (Math.abs(unknown) < 10.0f)
			return (Math.abs(value - unknown) > 0.0001);
		float test = Math.abs(value / unknown - 1.0f);
		return (test > 0.0001);
	}

	/**
	 * Each dimension is capped at 10000 nodes, checked separately.
	 */
	protected void checkDimension(int nx, int ny) throws ProcessException {
		if (nx > 10000 || ny > 10000) {
			throw new ProcessException("Maximum grid dimension exceeded");
		}
	}

	public void setAllValuesToUnknown() {
		for (int j = 0; j < ny; j++)
			for (int i = 0; i < nx; i++)
				values[i][j] = unknown;
	}

	public void setAllUnknownToValue(float val) {
		for (int j = 0; j < ny; j++)
			for (int i = 0; i < nx; i++) {
				if (!this.defined(values[i][j]))
					values[i][j] = val;
			}
	}

	/**
	 * Fills only cells that are undefined here, from the source at this grid's node positions;
	 * already defined cells are kept, and points where the source is undefined by its own marker
	 * get this grid's marker.
	 */
	public void sample(Grid source) {
		for (int j = 0; j < ny; j++)
			for (int i = 0; i < nx; i++) {
				if (!this.defined(i, j)) {
					float value = source.getValueAtxy(getx(i), gety(j));
					if (!defined(value, source.unknown))
						values[i][j] = unknown;
					else
						values[i][j] = value;
				}
			}
	}

	/**
	 * Blanks defined cells wherever the source has no value at the same node position; cells that
	 * are undefined here stay untouched.
	 */
	public void mask(Grid source) {
		for (int j = 0; j < ny; j++)
			for (int i = 0; i < nx; i++) {
				// alleen de waarden veranderen als deze gedefinieerd worden
				// genoemd
				if (!this.defined(i, j))
					continue;

				float v = source.getValueAtxy(getx(i), gety(j));
				if (!source.defined(v))
					values[i][j] = unknown;
			}
	}

	/**
	 * Adds the source value resampled at each node; cells undefined here and points where the
	 * source is undefined are left unchanged.
	 */
	public void addTwoGrids(Grid additionGrid) {
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++) {
				// alleen de waarden veranderen als deze gedefinieerd worden
				// genoemd
				if (!this.defined(i, j))
					continue;

				float v = additionGrid.getValueAtxy(getx(i), gety(j));
				if (additionGrid.defined(v)) {
					values[i][j] += v;
				}
			}
	}

	/**
	 * Mirror of addTwoGrids with subtraction and the same skipping rules.
	 */
	public void subtract(Grid subtractionGrid) {
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++) {
				// alleen de waarden veranderen als deze gedefinieerd worden
				// genoemd
				if (!this.defined(i, j))
					continue;

				float v = subtractionGrid.getValueAtxy(getx(i), gety(j));
				if (subtractionGrid.defined(v)) {
					values[i][j] -= v;
				}
			}
	}

	public void scale(double scale) {
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++) {
				// alleen de waarden veranderen als deze gedefinieerd worden
				// genoemd
				if (!this.defined(i, j))
					continue;
				values[i][j] *= (float) scale;
			}
	}

	/**
	 * Change of base: ln(v)/ln(base). Math.log gives NaN for negative values and -Infinity for 0.
	 */
	public void logValuesInGrid(double base) {
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++) {
				// alleen de waarden veranderen als deze gedefinieerd worden
				if (!this.defined(i, j))
					continue;
				values[i][j] = (float) (Math.log((double) values[i][j]) / Math.log(base));
			}
	}

	public int getUnknownCellsAllowed() {
		return unknownCellsAllowed;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}
}
