package tno.geoenergy.properties;

import java.util.Vector;

import tno.geoenergy.data.Voxet;

/**
 * A property of the 3D model: a constant (the default value) or, when the use-grid switch is on,
 * a voxet (the input). On a model grid the cell values are held as [i][j][k].
 */
public class Grid3DProperty extends Property {

	/**
	 * The 3D input: a voxet of values, or an Eclipse grid file that gives only the geometry (then
	 * the names of its properties can be chosen from).
	 */
	public static class Input {
		private final Voxet voxet;
		private final String fileName;
		private final boolean geometry_only;
		private final Vector<String> voxetPropertyNames;

		public Input(String fileName, Voxet voxet, boolean geometryOnly, Vector<String> voxetPropertyNames) {
			this.fileName = fileName;
			this.voxet = voxet;
			this.geometry_only = geometryOnly;
			this.voxetPropertyNames = voxetPropertyNames;
		}

		public Voxet getVoxet() {
			return voxet;
		}

		public boolean isGeometry_only() {
			return geometry_only;
		}

		public Vector<String> getVoxetProperyNames() {
			return voxetPropertyNames;
		}

		@Override
		public String toString() {
			return fileName;
		}
	}

	protected double[][][] values;
	protected String fileName = "none";

	public Grid3DProperty(String name, String units, Input input, double defaultValue, boolean isInput) {
		super(name, units, input, defaultValue, isInput);
		geomType = 3;
	}

	@Override
	public Input getInput() {
		return (Input) input;
	}

	public void setInput(Input input) {
		this.input = input;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	/** Sets the voxet or Eclipse grid file; the input must be read again (setInput). */
	public void setFileName(String fileName) {
		if (fileName == null || !fileName.equals(this.fileName))
			input = null;
		this.fileName = fileName;
	}

	/**
	 * Fills the cell values: the voxet value (voxet indexed [k][j][i], same cell layout as the
	 * model) where the voxet is used and defined, else the default value.
	 */
	@Override
	public void updateGeometry(BaseModelGrid g) {
		super.updateGeometry(g);
		int nx = g.getNx(), ny = g.getNy(), nz = g.getNz();
		values = new double[nx][ny][nz];
		Voxet v = usegrid && getInput() != null ? getInput().getVoxet() : null;
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				for (int k = 0; k < nz; k++) {
					values[i][j][k] = defaultValue;
					if (v != null && i < v.getNx() && j < v.getNy() && k < v.getNz()
							&& v.defined(v.getValues()[k][j][i]))
						values[i][j][k] = v.getValues()[k][j][i];
				}
	}

	@Override
	public double getValue(int i, int j, int k) {
		return values == null ? defaultValue : values[i][j][k];
	}

	@Override
	public double[][][] getValues3D(double[][][] buf) {
		if (values == null)
			values = super.getValues3D(null);
		return values;
	}

	/** The live cell values [i][j][k]. */
	public double[][][] getValues() {
		return getValues3D(null);
	}

	public void setValues(double[][][] values) {
		this.values = values;
	}
}
