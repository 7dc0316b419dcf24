package tno.geoenergy.properties;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * The registry of all properties of the current project. A property is created and registered by
 * Properties.generateProperty, which returns the index callers look it up with. Also holds the
 * project's geometry type (2 for a 2D model, 3 for 3D), the number of wells and of fracture sets.
 */
public class PropertyFactory {

	private static final Logger logger = LoggerFactory.getLogger(PropertyFactory.class);

	/** Options of the time step unit (index = ITIMESTEPUNIT value). */
	public static final String[] TIMESTEPUNIT = { "year", "month", "week", "day" };
	/** Options of the output grid format (index = IFILEFORMAT value); extensions in GRIDEXTENSION. */
	public static final String[] GRIDDATAFORMAT = { "SURFER", "ARC", "ZYCOR", "GMT", "CSV" };
	public static final String[] GRIDEXTENSION = { ".grd", ".asc", ".dat", ".txt", ".csv" };

	private static final Vector<Property> ALLPROPERTIES = new Vector<>();
	private static String XMLSEPARATOR = ";";
	private static int ITYPEGEOM = 2;
	private static int ITYPEVECTOR = 2;
	private static int ITYPEFRAC = 1;

	static int addProperty(Property p) {
		ALLPROPERTIES.add(p);
		return ALLPROPERTIES.size() - 1;
	}

	/**
	 * @return the property registered under this index, or null for an index that no property
	 *         has (such as the -1 of a property the current program does not register)
	 */
	public static Property getProperty(int index) {
		return index >= 0 && index < ALLPROPERTIES.size() ? ALLPROPERTIES.get(index) : null;
	}

	public static Vector<Property> getALLPROPERTIES() {
		return ALLPROPERTIES;
	}

	public static void clearAllProperties() {
		ALLPROPERTIES.clear();
	}

	public static void printAllProperties() {
		for (int i = 0; i < ALLPROPERTIES.size(); i++)
			logger.info(i + ": " + ALLPROPERTIES.get(i));
	}

	public static String getXMLSEPARATOR() {
		return XMLSEPARATOR;
	}

	public static void setXMLSEPARATOR(String separator) {
		XMLSEPARATOR = separator;
	}

	public static int getITYPEGEOM() {
		return ITYPEGEOM;
	}

	public static void setITYPEGEOM(int itypegeom) {
		ITYPEGEOM = itypegeom;
	}

	/** The number of wells. */
	public static int getITYPEVECTOR() {
		return ITYPEVECTOR;
	}

	public static void setITYPEVECTOR(int nwells) {
		ITYPEVECTOR = nwells;
	}

	/** The number of fracture sets. */
	public static int getITYPEFRAC() {
		return ITYPEFRAC;
	}

	public static void setITYPEFRAC(int nfrac) {
		ITYPEFRAC = nfrac;
	}

	/** Resizes every per-well property to the number of wells. */
	public static void updateVector() {
		for (Property p : ALLPROPERTIES)
			p.updatewp();
	}

	/** Resizes every per-fracture-set property to the number of sets. */
	public static void updateFrac() {
		for (Property p : ALLPROPERTIES)
			p.updatefrac();
	}

	/** Lays every property out on the model grid. */
	public static void updateGeometry(BaseModelGrid g) {
		for (Property p : ALLPROPERTIES)
			p.updateGeometry(g);
	}

	/** The cell values [i][j]; for a 2D grid property the live array. */
	public static double[][] getValues(Property p) {
		return p.getValues2D(null);
	}

	/** As getValues(p); other than a 2D grid property fills buf (allocated when null). */
	public static double[][] getValues(Property p, double[][] buf) {
		return p.getValues2D(buf);
	}

	/** The cell values [i][j][k]; for a 3D grid property the live array, else filled into buf. */
	public static double[][][] getValues(Property p, double[][][] buf) {
		return p.getValues3D(buf);
	}

	/** Copies the values shown in a GUI component into the property. */
	public static void setGuiProperty(Property p, GuiProperty gp) {
		gp.updatePropertyFromGui();
		gp.updateProperty(p);
	}

	/**
	 * Writes property iprop: a 3D grid property as a voxet dir+name, else as a 2D grid file
	 * dir+name+GRIDEXTENSION[format].
	 */
	public static void write(int iprop, String dir, String name, BaseModelGrid g, int format) {
		Property p = getProperty(iprop);
		if (p.getGrid() == null)
			p.updateGeometry(g);
		if (p instanceof Grid3DProperty)
			VoxetWriter.write(getVoxet(dir, name, g, p.getValues3D(null)));
		else
			outputGrid(p, dir, name, format);
	}

	/** Writes the [i][j] values of a property to the 2D grid file dir+name+GRIDEXTENSION[format]. */
	public static void outputGrid(Property p, String dir, String name, int format) {
		BaseModelGrid g = p.getGrid();
		double[][] values = p.getValues2D(null);
		Grid grid = new Grid((float) (g == null ? 0 : g.getOrx()), (float) (g == null ? 0 : g.getOry()), 0f,
				(float) (g == null ? 1 : g.getDx()), (float) (g == null ? 1 : g.getDy()), values.length,
				values[0].length, -999.25f);
		for (int i = 0; i < grid.nx; i++)
			for (int j = 0; j < grid.ny; j++)
				grid.values[i][j] = (float) values[i][j];
		String file = dir + name + GRIDEXTENSION[format];
		grid.setFileName(file);
		grid.setDataFormat(GRIDDATAFORMAT[format]);
		try {
			GridParser.writeGridToFile(grid, file);
		} catch (Exception e) {
			logger.error("Could not write grid file " + file, e);
			throw new IllegalStateException("Could not write grid file " + file, e);
		}
	}

	/** A voxet dir+name (property name) of values [i][j][k] on the model grid. */
	public static Voxet getVoxet(String dir, String name, BaseModelGrid g, double[][][] values) {
		int nx = g.getNx(), ny = g.getNy(), nz = g.getNz();
		Voxet v = new Voxet();
		v.setNx(nx);
		v.setNy(ny);
		v.setNz(nz);
		v.setOriginx((float) g.getOrx());
		v.setOriginy((float) g.getOry());
		v.setOriginz((float) g.getOrz());
		v.setDx((float) g.getDx());
		v.setDy((float) g.getDy());
		v.setDz((float) g.getDz());
		v.setFileName(dir + name);
		v.setPropName(name);
		v.setUnknown(Voxet.UNKNOWN);
		float[][][] vals = new float[nz][ny][nx];
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				for (int k = 0; k < nz; k++)
					vals[k][j][i] = (float) values[i][j][k];
		v.setValues(vals);
		v.addPropertyToList();
		return v;
	}
}
