package tno.geoenergy.properties;

/**
 * A named model input or result: a scalar value (the default value) in the base class, a grid,
 * string or per-well value in the subclasses. Every property has a geometry type code (see
 * {@link Properties#generateProperty}) and may be laid out on a model grid by updateGeometry.
 */
public class Property {

	protected String name;
	protected String units;
	protected double defaultValue;
	protected Object input;
	/** false for values the program computes (not asked from the user) */
	protected boolean isInput;
	protected boolean usegrid = false;
	protected int geomType = 0;
	protected BaseModelGrid grid;

	public Property(String name, String units, Object input, double defaultValue, boolean isInput) {
		this.name = name;
		this.units = units;
		this.input = input;
		this.defaultValue = defaultValue;
		this.isInput = isInput;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnits() {
		return units;
	}

	public double getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getInput() {
		return input;
	}

	public boolean isInput() {
		return isInput;
	}

	public int getGeomType() {
		return geomType;
	}

	public boolean isUsegrid() {
		return usegrid;
	}

	public void setUsegrid(boolean usegrid) {
		this.usegrid = usegrid;
	}

	/** Name of the input file; "none" when there is none. */
	public String getFileName() {
		return input == null ? "none" : input.toString();
	}

	public BaseModelGrid getGrid() {
		return grid;
	}

	/** Value in cell (i,j,k); a scalar has the same value everywhere. */
	public double getValue(int i, int j, int k) {
		return defaultValue;
	}

	/** Lays the property out on the model grid. */
	public void updateGeometry(BaseModelGrid grid) {
		this.grid = grid;
	}

	/** Resizes per-well values to the current number of wells (PropertyFactory ITYPEVECTOR). */
	public void updatewp() {
	}

	/** Resizes per-fracture-set values to the current number of sets (PropertyFactory ITYPEFRAC). */
	public void updatefrac() {
	}

	/** Cell values as [i][j]: the live array for a 2D grid property, else a filled copy in buf. */
	public double[][] getValues2D(double[][] buf) {
		int nx = grid == null ? 1 : grid.getNx(), ny = grid == null ? 1 : grid.getNy();
		if (buf == null || buf.length != nx || buf[0].length != ny)
			buf = new double[nx][ny];
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				buf[i][j] = getValue(i, j, 0);
		return buf;
	}

	/** Cell values as [i][j][k]: the live array for a 3D grid property, else a filled copy in buf. */
	public double[][][] getValues3D(double[][][] buf) {
		int nx = grid == null ? 1 : grid.getNx(), ny = grid == null ? 1 : grid.getNy(),
				nz = grid == null ? 1 : grid.getNz();
		if (buf == null || buf.length != nx || buf[0].length != ny || buf[0][0].length != nz)
			buf = new double[nx][ny][nz];
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				for (int k = 0; k < nz; k++)
					buf[i][j][k] = getValue(i, j, k);
		return buf;
	}

	@Override
	public String toString() {
		return name + " [" + units + "] = " + defaultValue + (usegrid ? " (grid " + getFileName() + ")" : "");
	}
}
