package tno.geoenergy.data.grid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Reads and writes grids in NetCDF (GMT/CF layout): a float variable over the dimensions (y, x),
 * with 1D coordinate variables x and y holding the node positions. The unknown value is stored as
 * _FillValue; on reading, fill, missing_value and NaN cells become the grid's unknown value.
 */
public class netcdfGridIO implements GridIO {

	/** name of the data variable when none is given, as in GMT grids */
	public static final String DEFAULT_VARIABLE = "z";

	/** unknown value for files without a usable _FillValue or missing_value */
	private static final float DEFAULT_UNKNOWN = -99999f;

	public netcdfGridIO() {

	}

	@Override
	public void writeGridToFile(Grid gridToWrite, String fileName) throws IOException {
		writeGridToNetCDF(gridToWrite, fileName, null, true);
	}

	@Override
	public Grid readGridFromFile(String fileName) throws IOException {
		return readNetCDFToGrid(fileName, null);
	}

	/**
	 * Reads the grid stored under the variable gridName, or, when gridName is null, the single
	 * grid variable of the file (any variable of rank 2 or more that is not a coordinate variable).
	 */
	public Grid readNetCDFToGrid(String file, String gridName) throws IOException {
		try (NetcdfFile nc = NetcdfFile.open(file)) {
			Variable v = null;
			if (gridName != null) {
				v = nc.findVariable(gridName);
				if (v == null) throw new IOException("No grid '" + gridName + "' in " + file);
			} else {
				List<String> names = new ArrayList<String>();
				for (Variable c : nc.getVariables()) {
					if (c.getRank() >= 2 && !c.isCoordinateVariable()) {
						v = c;
						names.add(c.getShortName());
					}
				}
				if (names.size() != 1) throw new IOException("Expected one grid in " + file + ", found " + names);
			}
			int rank = v.getRank();
			if (rank < 2) throw new IOException("Variable '" + v.getShortName() + "' is not a grid");
			double[] x = readCoordinate(nc, v.getDimension(rank - 1));
			double[] y = readCoordinate(nc, v.getDimension(rank - 2));
			int nx = x.length, ny = y.length;
			Array a = v.read().reshape(new int[] { ny, nx });

			float unknown = DEFAULT_UNKNOWN;
			float fill = Float.NaN, missing = Float.NaN;
			Attribute att = v.findAttribute("_FillValue");
			if (att != null) fill = att.getNumericValue().floatValue();
			att = v.findAttribute("missing_value");
			if (att != null) missing = att.getNumericValue().floatValue();
			if (!Float.isNaN(fill)) unknown = fill;
			else if (!Float.isNaN(missing)) unknown = missing;

			// Coordinates may run in either direction; the grid's origin is the lowest node.
			boolean flipx = nx > 1 && x[1] < x[0];
			boolean flipy = ny > 1 && y[1] < y[0];
			float originx = (float) (flipx ? x[nx - 1] : x[0]);
			float originy = (float) (flipy ? y[ny - 1] : y[0]);
			float dx = nx > 1 ? (float) Math.abs(x[1] - x[0]) : 0f;
			float dy = ny > 1 ? (float) Math.abs(y[1] - y[0]) : 0f;

			Grid grid = new Grid(originx, originy, 0f, dx, dy, nx, ny, unknown);
			grid.checkDimension(nx, ny);
			Index ix = a.getIndex();
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					float value = (float) a.getDouble(ix.set(j, i));
					if (Float.isNaN(value) || value == fill || value == missing) value = unknown;
					grid.values[flipx ? nx - 1 - i : i][flipy ? ny - 1 - j : j] = value;
				}
			}
			grid.setFileName(file);
			return grid;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Error reading in grid: " + file + ": " + e.getMessage(), e);
		}
	}

	private static double[] readCoordinate(NetcdfFile nc, Dimension dim) throws IOException {
		Variable c = nc.findVariable(dim.getShortName());
		if (c == null || !c.isCoordinateVariable())
			throw new IOException("No coordinate variable for dimension '" + dim.getShortName() + "'");
		return (double[]) c.read().get1DJavaArray(double.class);
	}

	/**
	 * Writes one grid under the variable name gridName (null: "z").
	 *
	 * @param overwrite if false, an existing file is an error
	 */
	public static void writeGridToNetCDF(Grid grid, String file, String gridName, boolean overwrite) throws IOException {
		writeMultipleGridsToNetCDF(Collections.singletonList(grid),
				Collections.singletonList(gridName == null ? DEFAULT_VARIABLE : gridName), file, overwrite, true);
	}

	/**
	 * Writes the grids into one file, each under the name at the same list index.
	 *
	 * @param overwrite if false, an existing file is an error
	 * @param sameGeometry if true, all grids share the coordinates x and y and must have the
	 *        first grid's geometry; if false, each grid gets its own coordinates x_name and y_name
	 */
	public static void writeMultipleGridsToNetCDF(List<Grid> grids, List<String> gridNames, String file,
			boolean overwrite, boolean sameGeometry) throws IOException {
		if (grids.size() != gridNames.size())
			throw new IOException(grids.size() + " grids but " + gridNames.size() + " names");
		if (!overwrite && new File(file).exists()) throw new IOException("File exists: " + file);

		NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file);
		try {
			List<Variable[]> vars = new ArrayList<Variable[]>();
			for (int k = 0; k < grids.size(); k++) {
				Grid g = grids.get(k);
				String name = gridNames.get(k);
				String xname = "x", yname = "y";
				Variable xv, yv;
				if (!sameGeometry) {
					xname = "x_" + name;
					yname = "y_" + name;
				} else if (k > 0) {
					if (!GridOperations.assertGridsHaveTheSameGeometry(grids.get(0), g))
						throw new IOException("Grid '" + name + "' differs in geometry from grid '" + gridNames.get(0) + "'");
				}
				if (!sameGeometry || k == 0) {
					writer.addDimension(null, xname, g.nx);
					writer.addDimension(null, yname, g.ny);
					xv = writer.addVariable(null, xname, DataType.DOUBLE, xname);
					yv = writer.addVariable(null, yname, DataType.DOUBLE, yname);
					writer.addVariableAttribute(xv, new Attribute("standard_name", "projection_x_coordinate"));
					writer.addVariableAttribute(yv, new Attribute("standard_name", "projection_y_coordinate"));
				} else {
					xv = vars.get(0)[0];
					yv = vars.get(0)[1];
				}
				Variable zv = writer.addVariable(null, name, DataType.FLOAT, yname + " " + xname);
				writer.addVariableAttribute(zv, new Attribute("_FillValue", g.unknown));
				vars.add(new Variable[] { xv, yv, zv });
			}
			writer.create();
			for (int k = 0; k < grids.size(); k++) {
				Grid g = grids.get(k);
				Variable[] v = vars.get(k);
				if (!sameGeometry || k == 0) {
					ArrayDouble.D1 xa = new ArrayDouble.D1(g.nx);
					ArrayDouble.D1 ya = new ArrayDouble.D1(g.ny);
					for (int i = 0; i < g.nx; i++) xa.set(i, (double) g.originx + i * (double) g.dx);
					for (int j = 0; j < g.ny; j++) ya.set(j, (double) g.originy + j * (double) g.dy);
					writer.write(v[0], xa);
					writer.write(v[1], ya);
				}
				ArrayFloat.D2 za = new ArrayFloat.D2(g.ny, g.nx);
				for (int j = 0; j < g.ny; j++)
					for (int i = 0; i < g.nx; i++)
						za.set(j, i, g.defined(i, j) ? g.values[i][j] : g.unknown);
				writer.write(v[2], za);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Error writing grid: " + file + ": " + e.getMessage(), e);
		} finally {
			writer.close();
		}
	}

}
