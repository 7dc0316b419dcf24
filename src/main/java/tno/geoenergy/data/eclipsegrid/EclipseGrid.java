package tno.geoenergy.data.eclipsegrid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.BoundingBox;
import tno.geoenergy.data.FaultGeometry;
import tno.geoenergy.data.FaultPillar;
import tno.geoenergy.data.ProjectionCoordinates;
import tno.geoenergy.data.Quadrangle;
import tno.geoenergy.data.Tetrahedron;
import tno.geoenergy.data.Triangle;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.eclbin.EclBinIO;
import tno.geoenergy.data.eclbin.EclBinKeyword;
import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.properties.Grid3DProperty;
import tno.geoenergy.staircase.FaultCorners;
import tno.geoenergy.staircase.FaultFacesCorner;
import tno.geoenergy.staircase.FindandSmoothFaults;
import tno.geoenergy.staircase.ProcessStairCaseCorners;
import tno.geoenergy.util.CsvWriter;
import tno.geoenergy.util.EclipseAsciiStream;

/**
 * Instances are mutable and every step writes shared fields, so calls must follow the order the
 * constructors use. The static distortion factors and directLoadGlobalCoords are shared by all
 * instances and are read only while parsing or building voxets, so they must be set before a grid
 * is loaded.
 */
public class EclipseGrid {

	private static final Logger logger = LoggerFactory.getLogger(EclipseGrid.class);

	/**
	 * When true, the constructors and readGeomFromEGRID set global_input_coordinates.
	 * getPropertyVoxet then takes its origin from pillar [0][0], sets origin z to the pillar top
	 * plus half dz, and uses the real dz. When false it uses pillar [0][ny], origin z 0 and a unit
	 * dz.
	 */
	public static boolean directLoadGlobalCoords = false;

	public static final String TOPGRID = "TOPGRID";
	public static final String THICKNESS = "THICKNESS";
	public static final String DX = "DX";
	public static final String DY = "DY";

	public static final String CENTERX = "CENTERX";
	public static final String CENTERY = "CENTERY";
	public static final String CENTERZ = "CENTERZ";
	public static final String ACTNUM = "ACTNUM";

	/**
	 * Scale applied to every z read from COORD and ZCORN, with DISTORTIONOFFSETZ subtracted
	 * afterwards: z' = z * DISTORTIONZ - DISTORTIONOFFSETZ. With factor 2 and offset 100, a depth
	 * of 1500 becomes 2900. The scale is applied only at parse time, and is also applied to a
	 * BULKVOLUME property read lazily from the ASCII file.
	 */
	static float DISTORTIONZ = 1.0f;

	public static float getDISTORTIONZ() {
		return DISTORTIONZ;
	}

	public static void setDISTORTIONZ(float dISTORTIONZ) {
		DISTORTIONZ = dISTORTIONZ;
	}

	public static float getDISTORTIONOFFSETZ() {
		return DISTORTIONOFFSETZ;
	}

	public static void setDISTORTIONOFFSETZ(float dISTORTIONOFFSETZ) {
		DISTORTIONOFFSETZ = dISTORTIONOFFSETZ;
	}

	/**
	 * Offset subtracted after the DISTORTIONZ scaling. It is read only while COORD and ZCORN
	 * values are parsed, so changing it afterwards does not move an already loaded grid.
	 */
	static float DISTORTIONOFFSETZ = 0.0f;

	public static final String CONNECTXMIN = "CONNECTXMIN";
	public static final String CONNECTXPLUS = "CONNECTXPLUS";
	public static final String CONNECTYMIN = "CONNECTYMIN";
	public static final String CONNECTYPLUS = "CONNECTYPLUS";
	public static final String CONNECTZMIN = "CONNECTZMIN";
	public static final String CONNECTZPLUS = "CONNECTZPLUS";
	public static final String ACTNUMFLOW = "ACTNUMFLOW";

	public static final String CONNECTXMINTEMP = "CONNECTXMINTEMP";
	public static final String CONNECTXPLUSTEMP = "CONNECTXPLUSTEMP";
	public static final String CONNECTYMINTEMP = "CONNECTYMINTEMP";
	public static final String CONNECTYPLUSTEMP = "CONNECTYPLUSTEMP";
	public static final String CONNECTZMINTEMP = "CONNECTZMINTEMP";
	public static final String CONNECTZPLUSTEMP = "CONNECTZPLUSTEMP";
	public static final String ACTNUMTEMP = "ACTNUMTEMP";

	public static final String BULKVOLUME = "BULKVOLUME";
	public static final String NTG = "NTG";
	public static final String PORO = "PORO";
	public static final String PERMX = "PERMX";
	public static final String PERMY = "PERMY";
	public static final String PERMZ = "PERMZ";
	public static final String TEMPI = "TEMPI";
	public static final String THCWATER = "THCWATER";
	public static final String THCROCK = "THCROCK";
	public static final String SALINITY = "SALINITY";
	public static final String HEATCR = "HEATCR";
	public static final String ROCKDENSITY = "ROCKDENSITY";

// PROPERTIES                  SATNUM PVTNUM OPERNUM
	public static final String SATNUM = "SATNUM";
	public static final String PVTNUM = "PVTNUM";
	public static final String OPERNUM = "OPERNUM";

	public static final String PRESSURE = "PRESSURE";
	public static final String TEMP = "TEMP";
	public static final String SWAT = "SWAT";
	public static final String SGAS = "SGAS";
// END OF PROPERTIES

	public static final double THICKTRESHOLD = 0.09;

	public boolean alignFaultPillarDirection = false;

	/**
	 * Map position of the midpoint of the reference pillar (iref, jref), both set by
	 * calcdxdyandtopgrid. findCell and findIJinKlayer turn (x - x_ijref) / dx into a first index
	 * guess measured from iref.
	 */
	public double x_ijref;
	public double y_ijref;
	public int iref;
	public int jref;

	/**
	 * Set only by setMapAxes when the MAPAXES values pass its determinant test. While it is set,
	 * every COORD x,y pair is passed through xyMapAxesTransform as it is read, so MAPAXES must
	 * come before COORD in the input.
	 */
	public boolean use_mapaxes = false;
	public double[] mapaxes_origin = new double[2];
	public double[] mapaxes_unit_x = new double[2];
	public double[] mapaxes_unit_y = new double[2];
	/**
	 * Set when GRIDUNIT holds MAP, or when directLoadGlobalCoords is on at construction time;
	 * setGlobal_input_coordinates can also change it.
	 */
	protected boolean global_input_coordinates = false;

	public double azimuth;

	public int nx;
	public int ny;
	public int nz;

	/**
	 * Nominal cell sizes. dx and dy are the reference pillar spans divided by the cell count, and
	 * dz is the length of pillar [0][0] in z divided by nz, not an actual layer thickness.
	 */
	public double dx;
	public double dy;
	public double dz;
	/**
	 * Cleared by calcdxdyandtopgrid when the end pillar lies at smaller x (I) or smaller y (J)
	 * than the reference pillar. getTopGrid and getPropertyVoxet then flip axes or negate the cell
	 * size.
	 */
	public boolean origin_J_0 = true;
	public boolean origin_I_0 = true;
	/**
	 * Set by readPropertyFromEGRID from element 14 of the LOGIHEAD flags.
	 */
	public boolean dual_porosity_grid = false;

	/**
	 * coordLine is sized [nx+1][ny+1], one pillar per column corner. zcornLine is [nx][ny], one
	 * per column, holding four corner depth lines of 2*nz values each: even index 2k is the top of
	 * layer k, odd 2k+1 its base.
	 */
	public CoordLine[][] coordLine = null;
	public ZcornLine[][] zcornLine = null;
	/**
	 * actnum is the integer copy, indexed [i][j][k]; actnum_f holds the same flags as floats
	 * indexed [k][j][i]. initActnumInt rebuilds the int copy from the float one, and the EGRID
	 * reader fills both.
	 */
	int[][][] actnum = null;
	protected float[][][] actnum_f = null;

	/**
	 * topgrid_f is [nx][ny], holding the mean top depth of layer 0 or unknown when that cell is
	 * inactive. The thickness and width arrays are [nz][ny][nx] and are all filled by
	 * calcdxdyandtopgrid.
	 */
	float[][] topgrid_f = null;
	float[][][] thickness_f = null;
	float[][][] dx_f = null;
	float[][][] dy_f = null;

	protected float[][][] bulkvolume_f = null;

	public float[][][] getBulkvolume_f() {
		return bulkvolume_f;
	}

	public void setBulkvolume_f(float[][][] bulkvolume_f) {
		this.bulkvolume_f = bulkvolume_f;
	}

	float[][][] centerx_f = null;
	float[][][] centery_f = null;
	float[][][] centerz_f = null;

	public float[][][] getActnum_f() {
		return actnum_f;
	}

	public float[][][] getCenterx_f() {
		return centerx_f;
	}

	public float[][][] getCentery_f() {
		return centery_f;
	}

	public float[][][] getCenterz_f() {
		return centerz_f;
	}

	// connection up/down +/-
	double[][][] connectxmin = null;
	double[][][] connectxplus = null;
	double[][][] connectymin = null;
	double[][][] connectyplus = null;
	double[][][] connectzmin = null;
	double[][][] connectzplus = null;

	double[][][] actnumflow = null;
	float[][][] connectxmin_f = null;
	float[][][] connectxplus_f = null;
	float[][][] connectymin_f = null;
	float[][][] connectyplus_f = null;
	float[][][] connectzmin_f = null;
	float[][][] connectzplus_f = null;
	float[][][] actnumflow_f = null;

	/**
	 * Same neighbour indices as above, but a cell counts when its thickness exceeds THICKTRESHOLD,
	 * whatever its ACTNUM.
	 */
	double[][][] connectxmin_temp = null;
	double[][][] connectxplus_temp = null;
	double[][][] connectymin_temp = null;
	double[][][] connectyplus_temp = null;
	double[][][] connectzmin_temp = null;
	double[][][] connectzplus_temp = null;
	double[][][] actnumtemp = null;
	float[][][] connectxmin_temp_f = null;
	float[][][] connectxplus_temp_f = null;
	float[][][] connectymin_temp_f = null;
	float[][][] connectyplus_temp_f = null;
	float[][][] connectzmin_temp_f = null;
	float[][][] connectzplus_temp_f = null;
	float[][][] actnumtemp_f = null;
	/**
	 * Filled only by initBoundingBox. findCell and findIJinKlayer index these arrays directly, so
	 * that method must run before either search.
	 */
	public BoundingBox[][][] boundbox = null;
	public BoundingBox[][] boundboxPillar = null;

	/**
	 * Voxet holding every named property. The code stores a property by calling setValues and then
	 * addPropertyToList(name), and reads it back with setActiveProperty(name) and getValues.
	 */
	Voxet vprops = null;

	/**
	 * Source of the random jitter that findCell adds to each search step, so repeated searches for
	 * the same point can follow different paths.
	 */
	Random ran = new Random();

	public String filename;
	/**
	 * Names the grid can supply. Derived geometry names such as CENTERX and THICKNESS are appended
	 * on every calculation without a duplicate check, while property names are checked with
	 * contains before they are added.
	 */
	public Vector<String> keywords;

	private EclipseFaults eclipseFaults = new EclipseFaults();

	/**
	 * Turned on by the ACTNUM keyword. From then on, process_keywords records every unrecognised
	 * keyword name as a property whose values are read later on demand.
	 */
	private boolean start_property_section = false;

	private double defaultFaultExtend = 20;
	/**
	 * Sentinel for missing values. It marks inactive top cells in topgrid_f, is skipped as input
	 * by setIJValues, and is the voxet unknown value set by getPropertyVoxet.
	 */
	private float unknown = -999.25f;

	/**
	 * One row per restart sequence entry: {row index, SEQNUM value, date as yyyyMMdd}. It is built
	 * by readSequencePropertyFromEGRID and used by getSequenceNrFromDate, getNrOfDigits and
	 * saveXYZ.
	 */
	List<String[]> full_sequence_header;

	/**
	 * Built only when calcdxdyandtopgrid finds a zero span between reference pillars. It flags
	 * columns with any corner pillar sitting on pillar [0][0], and those columns are skipped by
	 * calc_centers, initBoundingBox and findCellTry.
	 */
	public boolean[][] untrustyPillars = null;

	public boolean[][] getUntrustyPillars() {
		return untrustyPillars;
	}

	/**
	 * Leaves every array null and nx, ny, nz at zero. A caller must fill the geometry and then run
	 * the derived calculations before any other method can be used.
	 */
	public EclipseGrid() {

	}

	public EclipseGrid(String filename) {

		this.filename = filename;

		// Geometry must be parsed before initVprops, because the geometry voxet takes nx, ny, nz
		// and its origin from the pillars read here.
		read_geometry();
		initVprops();

		if (directLoadGlobalCoords) {
			global_input_coordinates = true;
		}

		// Order matters: calcdxdyandtopgrid fills thickness_f and the reference pillars,
		// constructActnumFlow needs thickness_f and actnum_f, and constructConnectivityMatrices
		// walks the actnumflow array built just before it.
		calcdxdyandtopgrid();
		calc_centers();
		constructActnumFlow();
		constructConnectivityMatrices();
	}

	/**
	 * Reads the ASCII geometry and can stop there. Even with readonlygeometry false it never
	 * builds the flow and connectivity arrays, so those stay null in this path.
	 */
	public EclipseGrid(String filename, boolean readonlygeometry) {

		this.filename = filename;

		read_geometry();
		initVprops();

		if (readonlygeometry) {
			// In this mode, only the geometry is read
		} else {
			calcdxdyandtopgrid();
			calc_centers();
		}
	}

	public void readGeomFromEGRID(String egridFile) throws IOException {
		EclBinKeywordContainer eclKeywordContainer = new EclBinKeywordContainer();
		EclBinIO.readEclFile(new File(egridFile), eclKeywordContainer);
		this.readGeomFromEGRID(eclKeywordContainer);
	}

	/**
	 * Pulls MAPAXES, GRIDUNIT, GRIDHEAD, COORD, ZCORN and ACTNUM from the EGRID section. Only
	 * MAPAXES is checked for absence; the other lookups are dereferenced directly. Afterwards it
	 * runs the same derived steps as the one-argument constructor.
	 */
	public void readGeomFromEGRID(EclBinKeywordContainer eclKeywordContainer) throws IOException {

		keywords = new Vector<String>();

		// local map axes
		EclBinKeyword mapAxesKeyword = eclKeywordContainer.findKeyword("MAPAXES", "EGRID");
		// Map axes must be set before COORD is converted, because the pillar loop below reads
		// use_mapaxes.
		if (mapAxesKeyword != null) {
			setMapAxes(eclKeywordContainer.findKeyword("MAPAXES", "EGRID").valuesFloat.get(0));
		}

		// global map
		String gridUnits = eclKeywordContainer.findKeyword("GRIDUNIT", "EGRID").valuesString.get(0)[0];
		if (gridUnits.startsWith("MAP")) {
			global_input_coordinates = true;
			logger.debug("MAP keyword: COORD referenced to global");
		}

		// Elements 1 to 3 of GRIDHEAD give nx, ny and nz. Every array below is sized from them.
		int[] specgridValues = eclKeywordContainer.findKeyword("GRIDHEAD", "EGRID").valuesInteger.get(0);
		nx = specgridValues[1];
		ny = specgridValues[2];
		nz = specgridValues[3];

		float[] coordValues = eclKeywordContainer.findKeyword("COORD", "EGRID").valuesFloat.get(0);

		//
		// COORDINATES
		//
		coordLine = new CoordLine[nx + 1][ny + 1];
		for (int j = 0; j < ny + 1; j++) {
			for (int i = 0; i < nx + 1; i++) {
				// Each pillar takes six floats (x1 y1 z1 x2 y2 z2), with i running fastest. With
				// nx = 3, pillar (i = 2, j = 1) starts at ((1 * 4) + 2) * 6 = 36.
				int startCoordLine = (j * (nx + 1) + i) * 6;
				double x1 = coordValues[startCoordLine];
				double y1 = coordValues[startCoordLine + 1];
				double z1 = (double) coordValues[startCoordLine + 2] * DISTORTIONZ - DISTORTIONOFFSETZ;
				double x2 = coordValues[startCoordLine + 3];
				double y2 = coordValues[startCoordLine + 4];
				double z2 = (double) coordValues[startCoordLine + 5] * DISTORTIONZ - DISTORTIONOFFSETZ;

				if (use_mapaxes) {
					double[] p1 = xyMapAxesTransform(x1, y1);
					double[] p2 = xyMapAxesTransform(x2, y2);
					coordLine[i][j] = new CoordLine(p1[0], p1[1], z1, p2[0], p2[1], z2);
				} else {
					coordLine[i][j] = new CoordLine(x1, y1, z1, x2, y2, z2);
				}
			}
		}

		//
		// ZCORN
		//
		float[] zcornValues = eclKeywordContainer.findKeyword("ZCORN", "EGRID").valuesFloat.get(0);

		zcornLine = new ZcornLine[nx][ny];
		// ZCORN runs i fastest over 2*nx, then j over 2*ny, then k over 2*nz. With nx = 2 and ny =
		// 1, entry (i = 3, j = 1, k = 2) sits at 2*2*4 + 1*4 + 3 = 23.
		double[][][] zcorn = new double[2 * nx][2 * ny][2 * nz];

		for (int k = 0; k < 2 * nz; k++) {
			for (int j = 0; j < 2 * ny; j++) {
				for (int i = 0; i < 2 * nx; i++) {
					zcorn[i][j][k] = (double) zcornValues[k * 2 * ny * 2 * nx + j * 2 * nx + i] * DISTORTIONZ
							- DISTORTIONOFFSETZ;
				}
			}
		}
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				// Column (i, j) takes its four corner lines from the even and odd positions (2i,
				// 2j), (2i+1, 2j), (2i, 2j+1) and (2i+1, 2j+1). Each line keeps the top and base
				// depth of every layer.
				zcornLine[i][j] = new ZcornLine(nz, zcorn[2 * i][2 * j], zcorn[2 * i + 1][2 * j],
						zcorn[2 * i][2 * j + 1], zcorn[2 * i + 1][2 * j + 1]);
			}
		}

		//
		// ACTNUM
		//
		int[] actnumValues = eclKeywordContainer.findKeyword("ACTNUM", "EGRID").valuesInteger.get(0);
		// ACTNUM fills both layouts in one pass, so here there is no need for initActnumInt.
		actnum = new int[nx][ny][nz];
		actnum_f = new float[nz][ny][nx];

		for (int k = 0; k < nz; k++) {
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					float v = (float) actnumValues[k * ny * nx + j * nx + i];
					getActnum()[i][j][k] = Math.round(v);
					actnum_f[k][j][i] = v;
				}
			}
		}
		keywords.add(ACTNUM);

		// Rebuilds the geometry voxet now that nx, ny, nz and the pillars are known; any
		// properties stored in the earlier voxet are dropped.
		initVprops();

		if (directLoadGlobalCoords) {
			global_input_coordinates = true;
		}

		calcdxdyandtopgrid();
		calc_centers();
		constructActnumFlow();
		constructConnectivityMatrices();

	}

	public void check_handiness() {
		CoordLine c0 = coordLine[1][1];
		Point3d origin = c0.getP1();
		CoordLine ip1 = coordLine[2][1];
		Point3d i_plus = ip1.getP1();
		CoordLine jp1 = coordLine[1][2];
		Point3d j_plus = jp1.getP1();

		Point3d i_diff = new Point3d(i_plus);
		Point3d j_diff = new Point3d(j_plus);
		i_diff.sub(origin);
		j_diff.sub(origin);

		double[] zc = this.zcornLine[0][0].zc1;

		logger.debug(i_diff.x + " " + i_diff.y + " " + i_plus.x + " " + i_plus.y);
		logger.debug(j_diff.x + " " + j_diff.y + " " + j_plus.x + " " + j_plus.y);

		for (int z = 0; z < zc.length; z++) {
			logger.debug(String.valueOf(zc[z]));
		}

	}

	public void readGridPropsFromBin(String file, String[] keywordNames) throws IOException {
		readGridPropsFromBin(file, keywordNames, 0);
	}

	public void readGridPropsFromBin(String file, String[] keywordNames, int reportStep) throws IOException {
		readGridPropsFromBin(file, keywordNames, reportStep, null);
	}

	/**
	 * The file suffix picks which section is searched, and an unmatched suffix leaves the lookup
	 * null, which ends in the IOException below. Values are packed for active cells only, and
	 * outputKeywordNames, when given, renames each stored property position by position.
	 */
	public void readGridPropsFromBin(String file, String[] keywordNames, int reportStep, String[] outputKeywordNames)
			throws IOException {
		EclBinKeywordContainer eclKeywordContainer = new EclBinKeywordContainer();
		EclBinIO.readEclFile(new File(file), eclKeywordContainer);

		for (int iKeyword = 0; iKeyword < keywordNames.length; ++iKeyword) {

			EclBinKeyword eclBinKeyword = null;
			if (file.endsWith("UNRST")) {
				eclBinKeyword = eclKeywordContainer.findKeyword(keywordNames[iKeyword], "UNRST");
			} else if (file.endsWith("UNSMRY")) {
				eclBinKeyword = eclKeywordContainer.findKeyword(keywordNames[iKeyword], "UNSMRY");
			} else if (file.endsWith("SMSPEC")) {
				eclBinKeyword = eclKeywordContainer.findKeyword(keywordNames[iKeyword], "SMSPEC");
			} else if (file.endsWith("INIT")) {
				eclBinKeyword = eclKeywordContainer.findKeyword(keywordNames[iKeyword], "INIT");
			}

			if (eclBinKeyword == null) {
				throw new IOException("'" + keywordNames[iKeyword] + "' not found in: " + file);
			}

			//
			// PROPERTY
			//
			float[][][] vals = new float[nz][ny][nx];
			float v;

			int indexval = 0;
			for (int k = 0; k < nz; k++) {
				for (int j = 0; j < ny; j++) {
					for (int i = 0; i < nx; i++) {
						// When the keyword holds no float values, the property stays all zero.
						if (eclBinKeyword.valuesFloat != null) {
							// The packed index advances only on cells with actnum_f > 0, so value
							// n belongs to the n-th active cell in k, j, i order. For example,
							// with cells 0 and 3 of four active, cell 3 takes value 1.
							if (actnum_f[k][j][i] > 0) { // TODO: check if the keyword is ACTNUM or not (!)
								v = eclBinKeyword.valuesFloat.get(reportStep)[indexval];
								vals[k][j][i] = v;
								indexval++;
							}
						}

					}
				}
			}

			String outputName;
			if (outputKeywordNames == null) {
				outputName = keywordNames[iKeyword];
			} else {
				outputName = outputKeywordNames[iKeyword];
			}

			vprops.setValues(vals);
			vprops.addPropertyToList(outputName);
			if (!keywords.contains(outputName)) {
				keywords.add(outputName);
			}
		}
	}

	/**
	 * A null name list converts every INIT keyword; otherwise each named one is converted and
	 * missing names are only logged. LOGIHEAD is dereferenced without a null check, so it must be
	 * present.
	 */
	public void readPropertyFromEGRID(EclBinKeywordContainer eclkeywords, String[] keywordNames) throws IOException {

		if (keywordNames == null) {
			for (EclBinKeyword kw : eclkeywords.getKeywords("INIT")) {
				addKeyWordData(kw);
			}
		} else {
			for (String kw_name : keywordNames) {
				EclBinKeyword kw = eclkeywords.findKeyword(kw_name, "INIT");
				if (kw == null) {
					logger.warn("WARNING '" + kw_name + "' keyword not found");
				} else {
					addKeyWordData(kw);
				}
			}
		}

		EclBinKeyword header = eclkeywords.findKeyword("LOGIHEAD", "INIT");
		boolean[] h = header.valuesBoolean.get(0);
		if (h[14]) {
			logger.debug("DUAL POROSITY detected");
			dual_porosity_grid = true;
		}
	}

	public void readSequencePropertyFromEGRID(EclBinKeywordContainer eclkeywords, String[] keywordNames,
			boolean convert_to_diff_property) throws IOException {

		EclBinKeyword seq = eclkeywords.findKeyword("SEQNUM", "UNRST");
		EclBinKeyword dateheader = eclkeywords.findKeyword("DOUBHEAD", "UNRST");
		EclBinKeyword header = eclkeywords.findKeyword("INTEHEAD", "UNRST");

		int[] h = header.valuesInteger.get(0);
		// INTEHEAD elements 64, 65 and 66 are read as day, month and year of the run start date.
		LocalDate startdate = LocalDate.of(h[66], h[65], h[64]);

		// Every chosen keyword is expanded into one property per SEQNUM entry. Names equal to
		// "none" in any case are skipped.
		if (keywordNames == null) {
			for (EclBinKeyword kw : eclkeywords.getKeywords("UNRST")) {
				addSeqKeyWordData(kw, seq, dateheader, startdate, convert_to_diff_property);
			}
		} else {
			for (String kw_name : keywordNames) {
				if (!kw_name.equalsIgnoreCase("none")) {
					EclBinKeyword kw = eclkeywords.findKeyword(kw_name, "UNRST");
					if (kw == null) {
						logger.warn("WARNING '" + kw_name + "' keyword not found");
					} else {
						addSeqKeyWordData(kw, seq, dateheader, startdate, convert_to_diff_property);
					}
				}
			}
		}
		// Built after the properties so that getSequenceNrFromDate, getNrOfDigits and saveXYZ see
		// the dates of this read.
		full_sequence_header = this.getSeqHeaderData(seq, dateheader, startdate);
	}

	/**
	 * Each date is the start date plus the whole days in the first DOUBHEAD value of that step;
	 * 31.7 days after 2000-01-01 gives 20000201. Steps that fail are logged and skipped, so the
	 * list can be shorter than SEQNUM.
	 */
	private List<String[]> getSeqHeaderData(EclBinKeyword seq, EclBinKeyword dateheader, LocalDate startdate) {
		List<String[]> headerdata = new ArrayList<String[]>();

		logger.debug("Sequence Date Header");

		for (int i = 0; i < seq.valuesInteger.size(); i++) {
			try {
				int seqencenr = seq.valuesInteger.get(i)[0];
				int time_days = (int) dateheader.valuesDouble.get(i)[0];
				LocalDate seqdate = startdate.plus(time_days, ChronoUnit.DAYS);
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
				String[] row = { Integer.toString(i), Integer.toString(seqencenr), seqdate.format(formatter) };
				logger.debug(i + " " + seqencenr + " " + seqdate.toString());
				headerdata.add(row);
			} catch (Exception e) {
				logger.debug("Error reading sequence header data " + i + " : " + e.toString());
			}
		}

		return headerdata;
	}

	private void addSeqKeyWordData(EclBinKeyword kw, EclBinKeyword seq, EclBinKeyword dateheader, LocalDate startdate,
			boolean convert_to_diff_property) {
		logger.debug("converting " + kw.name + " " + kw.format.toString() + " " + kw.numOfValues);
		// The suffix width comes from the highest step index. Twelve steps give "11", so width 2
		// and names such as PRESSURE_00 to PRESSURE_11.
		int nr_of_digits = Integer.toString(seq.valuesInteger.size() - 1).length();

		for (int i = 0; i < seq.valuesInteger.size(); i++) {
			String name = kw.name.trim() + "_" + String.format("%0" + nr_of_digits + "d", i);
			addKeyWordData(kw, i, name, convert_to_diff_property);
		}
	}

	/**
	 * Needs full_sequence_header to be set. It uses the same width rule as the step names, based
	 * on the header row count.
	 */
	public int getNrOfDigits() {
		int nr_of_digits = Integer.toString(full_sequence_header.size() - 1).length();
		return nr_of_digits;
	}

	/**
	 * Returns the header row index from column 0, not the SEQNUM value. "RSV" returns 0, and a
	 * date with no matching row returns -1.
	 */
	public int getSequenceNrFromDate(String dateId) {
		int index = -1;

		if (this.full_sequence_header == null) {
			logger.debug("Not supported option. Set timestep manualy");
			// An IllegalStateException is thrown when no sequence header has been read.
			throw new IllegalStateException("Not supported option. Set timestep manualy");
		}

		if (dateId.equalsIgnoreCase("RSV")) {
			return 0;
		}

		for (String[] step : this.full_sequence_header) {
			if (step[2].equalsIgnoreCase(dateId)) {
				return Integer.valueOf(step[0]);
			}
		}

		logger.debug("No matching timestep found for " + dateId);
		return index;
	}

	private void addKeyWordData(EclBinKeyword kw) {
		logger.debug("converting " + kw.name + " " + kw.format.toString() + " " + kw.numOfValues);
		addKeyWordData(kw, 0, kw.name.trim(), false);
	}

	/**
	 * Keywords in the container's nonPropertyKeywords set are skipped. With fewer values than
	 * nx*ny*nz, the values are taken as packed for cells with int actnum > 0, so actnum must be
	 * filled. With convert_to_diff, step 0 is subtracted, which makes step 0 itself all zero.
	 */
	private void addKeyWordData(EclBinKeyword kw, int step, String name, boolean convert_to_diff) {
		if (EclBinKeywordContainer.nonPropertyKeywords.contains(kw.name.trim())) {
			return;
		}

		int egr_size = nx * ny * nz;
		int count = 0;
		float[][][] vals = new float[nz][ny][nx];
		for (int k = 0; k < nz; k++) {
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {

					// For example, in a 10 x 10 x 5 grid with 400 active cells, a 400-value
					// keyword takes the packed branch, and a 500-value one is indexed directly as
					// k*ny*nx + j*nx + i.
					if (kw.numOfValues < egr_size) {
						if (actnum[i][j][k] > 0) {
							if (convert_to_diff) {
								vals[k][j][i] = kw.getValuesAsFloat(step)[count] - kw.getValuesAsFloat(0)[count];
							} else {
								vals[k][j][i] = kw.getValuesAsFloat(step)[count];
							}
							count++;
						}
					} else {
						if (convert_to_diff) {
							vals[k][j][i] = kw.getValuesAsFloat(step)[k * ny * nx + j * nx + i]
									- kw.getValuesAsFloat(0)[k * ny * nx + j * nx + i];
						} else {
							vals[k][j][i] = kw.getValuesAsFloat(step)[k * ny * nx + j * nx + i];
						}
					}
				}
			}
		}

		vprops.setValues(vals);
		vprops.addPropertyToList(name);
		if (!keywords.contains(name)) {
			keywords.add(name);
		}
	}

	/**
	 * Stores DP_0, DP_1 and so on as PRESSURE minus its first report step. Each step is read as a
	 * full grid, so nx*ny*nz values per step are expected.
	 */
	public void readDPsFromRestart(String restartFile) throws IOException {
		String keywordName = "PRESSURE";

		EclBinKeywordContainer eclKeywordContainer = new EclBinKeywordContainer();
		EclBinIO.readEclFile(new File(restartFile), eclKeywordContainer);

		EclBinKeyword eclBinKeyword = eclKeywordContainer.findKeyword(keywordName, "UNRST");

		if (eclBinKeyword == null) {
			throw new IOException("'" + keywordName + "' not found in: " + restartFile);
		}

		//
		// PROPERTY
		//
		float[][][] vals0 = new float[nz][ny][nx];

		for (int iReportStep = 0; iReportStep < eclBinKeyword.valuesFloat.size(); ++iReportStep) {

			float[][][] vals = new float[nz][ny][nx];
			for (int k = 0; k < nz; k++) {
				for (int j = 0; j < ny; j++) {
					for (int i = 0; i < nx; i++) {
						if (eclBinKeyword.valuesFloat != null) {
							// vals0 is filled in the step-0 pass just before the subtraction in
							// the same iteration, which is why DP_0 comes out all zero.
							if (iReportStep == 0) {
								vals0[k][j][i] = eclBinKeyword.valuesFloat.get(iReportStep)[k * ny * nx + j * nx + i];
							}
							vals[k][j][i] = eclBinKeyword.valuesFloat.get(iReportStep)[k * ny * nx + j * nx + i]
									- vals0[k][j][i];
						}
					}
				}
			}
			String iKeywordName = "DP_" + iReportStep;
			vprops.setValues(vals);
			vprops.addPropertyToList(iKeywordName);
			if (!keywords.contains(iKeywordName)) {
				keywords.add(iKeywordName);
			}
		}
	}

	/**
	 * Replaces vprops with a fresh geometry voxet, so every property added before this call is
	 * lost.
	 */
	public void initVprops() {
		vprops = this.getGeomVoxet();
	}

	/**
	 * Reorders its arguments into the general synthetic constructor: grid spacing dxdy serves as
	 * both dx and dy, the origin is 0,0, resthrow becomes the fault throw, and the top depth is
	 * the constant resdepth.
	 */
	public EclipseGrid(double faultdip, double resdip, double resdepth, double resthrow, double dxdy, int nx, int ifault,
			int ny, double dz, int nz) {
		this(nx, ny, nz, dxdy, dxdy, dz, 0.0, 0.0, new Grid2DProperty(resdepth), resdip, ifault, faultdip, resthrow);

	}

	/**
	 * Builds an all-active layered block whose layers dip at resXDip degrees in the x-z plane.
	 * Pillars are tilted at faultDip degrees, and every column from iFault on is shifted down by
	 * faultThrow. The j-axis is flat and starts at j = 0.
	 */
	public EclipseGrid(int nx, int ny, int nz, double dx, double dy, double dz, double originX, double originY,
			Grid2DProperty depthProp, double resXDip, int iFault, double faultDip, double faultThrow) {
		use_mapaxes = false;
		this.keywords = new Vector<String>();
		this.nx = nx;
		this.ny = ny;
		this.nz = nz;

		int jmid = 0;

		// make a simple reservoir
		// with a fault
		//
		int i;
		int j;
		int k;
		double resDepth;

		// Unit vectors in the x-z plane: pillarUnit points along the pillars and resUnit along the
		// layer dip. Angles are in degrees.
		Vector3d pillarUnit = new Vector3d(Math.cos(faultDip * Math.PI / 180.0), 0, Math.sin(faultDip * Math.PI / 180));

		Vector3d resUnit = new Vector3d(Math.cos(resXDip * Math.PI / 180.0), 0, Math.sin(resXDip * Math.PI / 180));
		Vector3d resUnitN;
		Vector3d dp;

		double lengthpillar = nz * dz + faultThrow;
		double plength;

		Vector3d[][] xytop = new Vector3d[nx + 1][ny + 1];
		for (j = 0; j < ny + 1; j++) {
			for (i = 0; i < nx + 1; i++) {
				Vector3d x = new Vector3d();
				// Top points are placed along the layer direction measured from the fault column.
				// With dx = 50, iFault = 4 and resXDip = 0, column 6 sits at x = 100 with z equal
				// to the depth.
				x.x = (i - iFault) * dx * resUnit.x;
				x.y = (j - jmid) * dy;
				if (depthProp.getInput() == null) {
					resDepth = depthProp.getDefaultValue();
				} else {
					resDepth = depthProp.getInput().m_Grid.getValueAtxy((float) x.x, (float) x.y);
				}
				x.z = resDepth + (i - iFault) * dx * resUnit.z;
				xytop[i][j] = x;
			}
		}

		coordLine = new CoordLine[nx + 1][ny + 1];
		for (j = 0; j < ny + 1; j++) {
			for (i = 0; i < nx + 1; i++) {
				Vector3d p1 = new Vector3d(xytop[i][j]);
				dp = new Vector3d(pillarUnit);
				// Each pillar runs from half a pillar length above the top point to one and a half
				// below it along pillarUnit, so it spans every layer plus the throw.
				dp.scale(-0.5 * lengthpillar);
				p1.add(dp);
				Vector3d p2 = new Vector3d(xytop[i][j]);
				dp = new Vector3d(pillarUnit);
				dp.scale(1.5 * lengthpillar);
				p2.add(dp);
				coordLine[i][j] = new CoordLine(p1.x + originX, p1.y + originY, p1.z, p2.x + originX, p2.y + originY,
						p2.z);
			}
		}

		zcornLine = new ZcornLine[nx][ny];
		double[][][] zcorn = new double[2 * nx][2 * ny][2 * nz];

		// now distort dz so the cells go along with the zcornline segments
		resUnitN = new Vector3d();
		resUnitN.x = resUnit.z;
		resUnitN.y = 0.0;
		resUnitN.z = -resUnit.x;
		double ll = resUnitN.dot(pillarUnit);
		plength = Math.abs(1 / ll);
		double dzz = dz * plength * pillarUnit.z;
		for (j = 0; j < ny; j++) {
			for (i = 0; i < nx; i++) {
				for (k = 0; k < nz; k++) {
					int ioff = i * 2;
					int joff = j * 2;
					int koff = k * 2;

					double z = xytop[i][j].z + k * dzz;
					// Columns with i >= iFault drop by faultThrow. The corners on the lower-i side
					// of column iFault therefore differ from those of column iFault - 1 on the
					// same pillar, which forms the fault offset.
					if (i >= iFault) {
						z += faultThrow;
					}
					zcorn[ioff][joff][koff] = z;
					zcorn[ioff][joff + 1][koff] = zcorn[ioff][joff][koff];
					// Both j corners of a column share depths, and the i+1 corners are offset by
					// the layer slope over one cell width (resUnit.z * dx).
					zcorn[ioff + 1][joff][koff] = z + resUnit.z * dx;
					zcorn[ioff + 1][joff + 1][koff] = zcorn[ioff + 1][joff][koff];

					// Each base is its top plus dzz, and the next layer's top is (k+1)*dzz, so
					// layers stack without gaps.
					zcorn[ioff][joff][koff + 1] = zcorn[ioff][joff][koff] + dzz;
					zcorn[ioff][joff + 1][koff + 1] = zcorn[ioff][joff + 1][koff] + dzz;
					zcorn[ioff + 1][joff][koff + 1] = zcorn[ioff + 1][joff][koff] + dzz;
					zcorn[ioff + 1][joff + 1][koff + 1] = zcorn[ioff + 1][joff + 1][koff] + dzz;
				}
			}
		}

		for (j = 0; j < ny; j++) {
			for (i = 0; i < nx; i++) {
				zcornLine[i][j] = new ZcornLine(nz, zcorn[2 * i][2 * j], zcorn[2 * i + 1][2 * j],
						zcorn[2 * i][2 * j + 1], zcorn[2 * i + 1][2 * j + 1]);
			}
		}

		// Only the float flags are set here; the int actnum array is left null.
		actnum_f = new float[nz][ny][nx];
		for (j = 0; j < ny; j++) {
			for (i = 0; i < nx; i++) {
				for (k = 0; k < nz; k++) {
					actnum_f[k][j][i] = 1.0f;
				}
			}
		}
		// listed like a read ACTNUM, so the writer writes it
		keywords.add(ACTNUM);

		// Bulk volume is the nominal box dx*dy*dz and ignores the dip.
		bulkvolume_f = new float[nz][ny][nx];
		for (j = 0; j < ny; j++) {
			for (i = 0; i < nx; i++) {
				for (k = 0; k < nz; k++) {
					bulkvolume_f[k][j][i] = (float) (dx * dy * dz);
				}
			}
		}

		// Unlike the file readers, this path builds no flow or connectivity arrays.
		initVprops();
		calcdxdyandtopgrid();
		calc_centers();
	}

	public void addPropConstant(String propertyname, float val) {
		addPropConstant(propertyname, val, 1, -1, -1);
	}

	/**
	 * kFirst == -1 selects every layer, and kLast is then ignored. An existing property is updated
	 * in place, so layers outside the range keep their old values, while a new property starts at
	 * zero. Example: val 0.2, factor 1, layers 0 to 2 set, other layers 0.
	 */
	public void addPropConstant(String propertyName, float val, float factor, int kFirst, int kLast) {

		if (kFirst == -1) {
			kFirst = 0;
			kLast = nz - 1;
		}

		float[][][] vals;
		if (vprops.setActiveProperty(propertyName)) {
			vals = vprops.getValues();
		} else {
			vals = new float[nz][ny][nx];
		}

		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = kFirst; k <= kLast; k++) {
					vals[k][j][i] = val * factor;
				}
			}
		}
		vprops.setValues(vals);
		vprops.addPropertyToList(propertyName);

		if (keywords == null) {
			keywords = new Vector<String>();
		}
		if (!keywords.contains(propertyName)) {
			keywords.add(propertyName);
		}

	}

	public void addPropFrom2DGridProperty(String propertyName, float[][] values, float factor, int kMin, int kMax)
			throws Exception {
		addPropFrom2DGridProperty(propertyName, null, values, factor, kMin, kMax);
	}

	public void addPropFrom2DGridProperty(String propertyName, Grid2DProperty gridProp, float factor, int kMin,
			int kMax) throws Exception {
		addPropFrom2DGridProperty(propertyName, gridProp, null, factor, kMin, kMax);
	}

	/**
	 * The array path copies values[i][j] unscaled, while the grid path samples the 2D property at
	 * each cell centre and multiplies by factor. Cell centres must already be computed.
	 */
	private void addPropFrom2DGridProperty(String propertyName, Grid2DProperty gridProp, float[][] values, float factor,
			int kFirst, int kLast) throws Exception {

		if (kFirst == -1) {
			kFirst = 0;
			kLast = nz - 1;
		}
		float[][][] vals;
		if (vprops.setActiveProperty(propertyName)) {
			vals = vprops.getValues();
		} else {
			vals = new float[nz][ny][nx];
		}

		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = kFirst; k <= kLast; k++) {
					float x = centerx_f[k][j][i];
					float y = centery_f[k][j][i];

					if (gridProp == null) {
						vals[k][j][i] = values[i][j];
					} else {
						vals[k][j][i] = getGridValue(gridProp, x, y) * factor;
					}
				}
			}
		}
		vprops.setValues(vals);
		vprops.addPropertyToList(propertyName);

		if (keywords == null) {
			keywords = new Vector<String>();
		}
		if (!keywords.contains(propertyName)) {
			keywords.add(propertyName);
		}
	}

	/**
	 * Cells whose (i, j) input equals unknown keep their previous value in every layer of the
	 * range.
	 */
	public void setIJValues(String propertyName, float[][] ijValues, int kFirst, int kLast) {

		if (kFirst == -1) {
			kFirst = 0;
			kLast = nz - 1;
		}
		float[][][] vals;
		if (vprops.setActiveProperty(propertyName)) {
			vals = vprops.getValues();
		} else {
			vals = new float[nz][ny][nx];
		}

		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				if (ijValues[i][j] != unknown) {
					for (int k = kFirst; k <= kLast; k++) {
						vals[k][j][i] = ijValues[i][j];
					}
				}
			}
		}

		vprops.setValues(vals);
		vprops.addPropertyToList(propertyName);

		if (keywords == null) {
			keywords = new Vector<String>();
		}
		if (!keywords.contains(propertyName)) {
			keywords.add(propertyName);
		}
	}

	public void addPropFrom3DGridProperty(String propertyName, float[][][] values, float factor, int kMin, int kMax)
			throws Exception {
		addPropFrom3DGridProperty(propertyName, null, values, factor, kMin, kMax);
	}

	public void addPropFrom3DGridProperty(String propertyName, Grid3DProperty gridProp, float factor, int kMin, int kMax)
			throws Exception {
		addPropFrom3DGridProperty(propertyName, gridProp, null, factor, kMin, kMax);
	}

	/**
	 * The array path copies values[k][j][i] unscaled, while the grid path uses
	 * gridProp.getValue(i, j, k) times factor.
	 */
	private void addPropFrom3DGridProperty(String propertyName, Grid3DProperty gridProp, float[][][] values,
			float factor, int kFirst, int kLast) throws Exception {

		if (kFirst == -1) {
			kFirst = 0;
			kLast = nz - 1;
		}

		float[][][] vals;
		if (vprops.setActiveProperty(propertyName)) {
			vals = vprops.getValues();
		} else {
			vals = new float[nz][ny][nx];
		}

		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = kFirst; k <= kLast; k++) {

					if (gridProp == null) {
						vals[k][j][i] = values[k][j][i];
					} else {
						vals[k][j][i] = (float) gridProp.getValue(i, j, k) * factor;
					}
				}
			}
		}
		vprops.setValues(vals);
		vprops.addPropertyToList(propertyName);

		if (keywords == null) {
			keywords = new Vector<String>();
		}
		if (!keywords.contains(propertyName)) {
			keywords.add(propertyName);
		}
	}

	/**
	 * Copies the chosen layers from another stored property. The return value of the first
	 * setActiveProperty is ignored, so otherPropertyName must already exist.
	 */
	public void copyValuesFromOtherProp(String propertyName, String otherPropertyName, int kFirst, int kLast) {

		if (kFirst == -1) {
			kFirst = 0;
			kLast = nz - 1;
		}

		vprops.setActiveProperty(otherPropertyName);
		final float[][][] otherVals = vprops.getValues();

		float[][][] vals;
		if (vprops.setActiveProperty(propertyName)) {
			vals = vprops.getValues();
		} else {
			vals = new float[nz][ny][nx];
		}

		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = kFirst; k <= kLast; k++) {
					vals[k][j][i] = otherVals[k][j][i];
				}
			}
		}
		vprops.setValues(vals);
		vprops.addPropertyToList(propertyName);

		if (keywords == null) {
			keywords = new Vector<String>();
		}
		if (!keywords.contains(propertyName)) {
			keywords.add(propertyName);
		}
	}

	/**
	 * Sets TEMPI as surface temperature plus depth times gradient / 1000. At a surface value of
	 * 10, a gradient of 31 and centre z 2000, this gives 10 + 62 = 72.
	 */
	public void addTemperatureProperty(Grid2DProperty tempSurfaceProp, Grid2DProperty tempGradientProp, int kMin,
			int kMax) throws Exception {
		if (kMin == -1) {
			kMin = 0;
			kMax = nz - 1;
		}
		float[][][] vals;
		if (vprops.setActiveProperty(EclipseGrid.TEMPI)) {
			vals = vprops.getValues();
		} else {
			vals = new float[nz][ny][nx];
		}

		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = kMin; k <= kMax; k++) {
					float x = centerx_f[k][j][i];
					float y = centery_f[k][j][i];

					vals[k][j][i] = getGridValue(tempSurfaceProp, x, y)
							+ centerz_f[k][j][i] * getGridValue(tempGradientProp, x, y) / 1000;
				}
			}
		}
		vprops.setValues(vals);
		vprops.addPropertyToList(EclipseGrid.TEMPI);

		if (keywords == null) {
			keywords = new Vector<String>();
		}
		if (!keywords.contains(EclipseGrid.TEMPI)) {
			keywords.add(EclipseGrid.TEMPI);
		}
	}

	/**
	 * With a grid input, the value at (x, y) must be defined or an Exception naming the property
	 * is thrown; without one, the property's default value is used.
	 */
	private float getGridValue(Grid2DProperty grid2dProperty, float x, float y) throws Exception {
		float value;

		if (grid2dProperty.isUsegrid()) {
			if (grid2dProperty.getInput().m_Grid.defined(grid2dProperty.getInput().m_Grid.getValueAtxy(x, y))) {
				value = grid2dProperty.getInput().m_Grid.getValueAtxy(x, y);
			} else {
				throw new Exception(
						"'" + grid2dProperty.getName() + "' is not defined at x: " + x + " and y: " + y);
			}
		} else {
			value = (float) grid2dProperty.getDefaultValue();
		}

		return value;
	}

	/**
	 * Reads the voxet from the voxetname file and transforms each cell centre with pc. It then
	 * averages the defined voxet samples at NINT^3 points spaced (-GL + n*2*GL) * 2.5 around that
	 * centre. NINT = 1 samples the centre only, and NINT = 2 uses offsets of about +-1.44.
	 * reflevel is subtracted from the average, and cells with no defined sample get the unknown
	 * argument.
	 */
	public void addPropMapped(String propertyname, ProjectionCoordinates pc, String voxetname, float unknown,
			float reflevel, Voxet h, double refdepth, int NINT) {
		Voxet v = VoxetReader.read(voxetname);
		float[][][] vals = new float[nz][ny][nx];
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = 0; k < nz; k++) {
					double x = centerx_f[k][j][i];
					double y = centery_f[k][j][i];
					double z = centerz_f[k][j][i];
					Vector3d w = new Vector3d(x, y, z);
					pc.transformVector(w, true);
					// Logs only the middle row of columns in the middle layer, as a spot check of
					// the transform.
					if (k == nz / 2 && j == ny / 2) {
						logger.debug("i,j,k, x,y,z, w.x, w.y, w.z " + i + "," + j + "," + k + "," + x + "," + y + ","
								+ z + "," + w.x + "," + w.y + "," + w.z);
					}
					float valsum = 0;
					final double HALFDXDYDZ = 2.5;
					double GL = .57735;
					if (NINT == 1) {
						GL = 0;
					}
					int ncount = 0;
					for (int ii = 0; ii < NINT; ii++) {
						for (int jj = 0; jj < NINT; jj++) {
							for (int kk = 0; kk < NINT; kk++) {
								double dx = (-GL + ii * 2 * GL) * HALFDXDYDZ;
								double dy = (-GL + jj * 2 * GL) * HALFDXDYDZ;
								double dz = (-GL + kk * 2 * GL) * HALFDXDYDZ;
								float val = (float) v.getCellValueXyzConstantXYZPrecise(w.x + dx, w.y + dy, w.z + dz, h,
										refdepth);
								if (v.defined(val)) {
									valsum += val;
									ncount += 1;
								}
							}
						}
					}
					float val = v.getUnknown();
					if (ncount > 0) {
						val = valsum / ncount;
					}
					if (v.defined(val)) {
						vals[k][j][i] = val - reflevel;
					} else {
						vals[k][j][i] = unknown;
					}
				}
			}
		}
		vprops.setValues(vals);
		vprops.addPropertyToList(propertyname);
		if (keywords == null) {
			keywords = new Vector<String>();
		}
		if (!keywords.contains(propertyname)) {
			keywords.add(propertyname);
		}
	}

	/**
	 * Stores vals as given under label; their shape must be [nz][ny][nx].
	 */
	public void addPropMapped(String label, float[][][] vals) {

		vprops.setValues(vals);
		vprops.addPropertyToList(label);
		if (keywords == null) {
			keywords = new Vector<String>();
		}
		if (!keywords.contains(label)) {
			keywords.add(label);
		}
	}

	public Grid getTopGrid() {
		Grid g = new Grid();
		g.nx = this.nx;
		g.ny = this.ny;
		CoordLine originpillar = this.getCoordLine()[0][0];
		g.originx = (float) (0.5 * (originpillar.p1.x + originpillar.p2.x) + 0.5 * this.dx);
		g.originy = (float) (0.5 * (originpillar.p1.y + originpillar.p2.y) + 0.5 * this.dy);
		g.dx = (float) this.dx;
		g.dy = (float) this.dy;
		if (!this.origin_I_0) {
			g.originx = (float) (g.originx - this.dx * this.nx);
		}
		if (!this.origin_J_0) {
			g.originy = (float) (g.originy - this.dy * this.ny);
		}
		g.unknown = -999.25f;
		g.values = flipaxis(topgrid_f, !origin_I_0, !origin_J_0);
		g.setAzimuth(-this.azimuth);
		return g;
	}

	/**
	 * Adds the thickness of layers 0 to kValue to each node of a copy of topGrid, including nodes
	 * holding the unknown value.
	 */
	public Grid getBaseKLayerGrid(Grid topGrid, int kValue) {
		Grid g = new Grid(topGrid);

		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = 0; k <= kValue; k++) {
					g.values[i][j] += thickness_f[k][j][i];
				}
			}
		}

		return g;
	}

	public Grid getBaseGrid(Grid topGrid) {
		return getBaseKLayerGrid(topGrid, nz - 1);
	}

	public Voxet getPropertyVoxet(String propertyKey) {

		return getPropertyVoxet(propertyKey, false);

	}

	/**
	 * Checks derived geometry names first. ACTNUM uses the grid's own flags unless actnumFromProp
	 * is set, then comes a stored property, and last a read from the ASCII file named by filename.
	 * The file result is stored, so the next call for that name takes the stored branch.
	 */
	public Voxet getPropertyVoxet(String propertyKey, boolean actnumFromProp) {

		Voxet v = new Voxet();
		v.setNx(nx);
		v.setNy(ny);
		v.setNz(nz);

		CoordLine originpillar;

		if (EclipseGrid.directLoadGlobalCoords) {
			originpillar = this.getCoordLine()[0][0];
		} else {
			// Without direct loading, the origin comes from pillar [0][ny], the far end of the J
			// axis.
			originpillar = this.getCoordLine()[0][ny];
		}

		v.setOriginx((float) (0.5 * (originpillar.p1.x + originpillar.p2.x) + 0.5 * dx));
		v.setOriginy((float) (0.5 * (originpillar.p1.y + originpillar.p2.y) + 0.5 * dy));

		if (EclipseGrid.directLoadGlobalCoords) {
			v.setOriginz((float) (originpillar.p1.z + 0.5 * dz));
		} else {
			v.setOriginz(0.0f);
		}

		v.setAzimuth(this.azimuth);

		// Negative dx or dy tells the voxet that the axis runs backwards, as found by
		// calcdxdyandtopgrid.
		if (origin_I_0) {
			v.setDx((float) this.dx);
		} else {
			v.setDx((float) -this.dx);
		}

		if (origin_J_0) {
			v.setDy((float) this.dy);
		} else {
			v.setDy((float) -this.dy);
		}

		if (EclipseGrid.directLoadGlobalCoords) {
			v.setDz((float) this.dz);
		} else {
			v.setDz(1.f);
		}

		v.setValues(new float[nz][ny][nx]);

		// A null key gives a geometry-only voxet whose values are all zero; initVprops uses it
		// this way.
		if (propertyKey != null) {
			v.setPropName(propertyKey);
			v.setUnknown(this.unknown);
			if (propertyKey.equals("THICKNESS")) {
				v.setValues(thickness_f);
			} else if (propertyKey.equals(DX)) {
				v.setValues(dx_f);
			} else if (propertyKey.equals(DY)) {
				v.setValues(dy_f);
			} else if (propertyKey.equals(CENTERX)) {
				v.setValues(centerx_f);
			} else if (propertyKey.equals(CENTERY)) {
				v.setValues(centery_f);
			} else if (propertyKey.equals(CENTERZ)) {
				v.setValues(centerz_f);
			} else if (propertyKey.equals(ACTNUM) && !actnumFromProp) {
				v.setValues(actnum_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTXMIN)) {
				v.setValues(connectxmin_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTYMIN)) {
				v.setValues(connectymin_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTZMIN)) {
				v.setValues(connectzmin_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTXPLUS)) {
				v.setValues(connectxplus_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTYPLUS)) {
				v.setValues(connectyplus_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTZPLUS)) {
				v.setValues(connectzplus_f);
			} else if (propertyKey.equals(EclipseGrid.ACTNUMFLOW)) {
				v.setValues(actnumflow_f);
			} else if (propertyKey.equals(EclipseGrid.ACTNUMTEMP)) {
				v.setValues(actnumtemp_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTXMINTEMP)) {
				v.setValues(connectxmin_temp_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTYMINTEMP)) {
				v.setValues(connectymin_temp_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTZMINTEMP)) {
				v.setValues(connectzmin_temp_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTXPLUSTEMP)) {
				v.setValues(connectxplus_temp_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTYPLUSTEMP)) {
				v.setValues(connectyplus_temp_f);
			} else if (propertyKey.equals(EclipseGrid.CONNECTZPLUSTEMP)) {
				v.setValues(connectzplus_temp_f);
			} else if (propertyKey.equals(EclipseGrid.BULKVOLUME) && bulkvolume_f != null) {
				v.setValues(bulkvolume_f);
			} else if (vprops.getPropertyList().containsKey(propertyKey)) {
				vprops.setActiveProperty(propertyKey);
				v.setValues(vprops.getValues());
			} else {
				vprops.setValues(readSingleProperty(propertyKey));
				vprops.addPropertyToList(propertyKey);
				v.setValues(vprops.getValues());

				// Only a BULKVOLUME freshly read from the file is scaled; a stored or computed one
				// is returned unscaled.
				if (propertyKey.equals(EclipseGrid.BULKVOLUME)) {
					logger.debug("scaling BULKVOLUME by :" + DISTORTIONZ);
					v.scaleValues(DISTORTIONZ);
				}
			}
		}

		return v;
	}

	public boolean containsPropertyVoxet(String propertyKey) {
		return vprops.getPropertyList().containsKey(propertyKey);
	}

	/**
	 * Returns false and changes nothing when no property of that name is stored.
	 */
	public boolean removePropertyVoxet(String propertyKey) {
		boolean removed = false;
		if (containsPropertyVoxet(propertyKey)) {
			vprops.getPropertyList().remove(propertyKey);
			removed = true;
		}

		return removed;
	}

	public float getUnknown() {
		return unknown;
	}

	public void setUnknown(float unknown) {
		this.unknown = unknown;
	}

	public Voxet getGeomVoxet() {
		return getPropertyVoxet(null);
	}

	/**
	 * For every cell and axis, records the nearest index on each side that qualifies, skipping
	 * cells that do not. With actnumflow along i of 1,0,0,1, cell 3 gets xmin 0 and cell 0 gets
	 * xplus 3, while cells 1 and 2 get -1 both ways. It needs actnumflow and thickness_f, and
	 * appends its twelve names on each call.
	 */
	protected void constructConnectivityMatrices() {

		boolean iMinFound = false;
		boolean iPlusFound = false;
		boolean jMinFound = false;
		boolean jPlusFound = false;
		boolean kMinFound = false;
		boolean kPlusFound = false;

		boolean iMinFoundTemp = false;
		boolean iPlusFoundTemp = false;
		boolean jMinFoundTemp = false;
		boolean jPlusFoundTemp = false;
		boolean kMinFoundTemp = false;
		boolean kPlusFoundTemp = false;

		float iMin = -1f;
		float iPlus = -1f;
		float jMin = -1f;
		float jPlus = -1f;
		float kMin = -1f;
		float kPlus = -1f;

		float iMinTemp = -1f;
		float iPlusTemp = -1f;
		float jMinTemp = -1f;
		float jPlusTemp = -1f;
		float kMinTemp = -1f;
		float kPlusTemp = -1f;

		connectxmin = new double[nx][ny][nz];
		connectxplus = new double[nx][ny][nz];
		connectymin = new double[nx][ny][nz];
		connectyplus = new double[nx][ny][nz];
		connectzmin = new double[nx][ny][nz];
		connectzplus = new double[nx][ny][nz];

		connectxmin_f = new float[nz][ny][nx];
		connectxplus_f = new float[nz][ny][nx];
		connectymin_f = new float[nz][ny][nx];
		connectyplus_f = new float[nz][ny][nx];
		connectzmin_f = new float[nz][ny][nx];
		connectzplus_f = new float[nz][ny][nx];

		connectxmin_temp = new double[nx][ny][nz];
		connectxplus_temp = new double[nx][ny][nz];
		connectymin_temp = new double[nx][ny][nz];
		connectyplus_temp = new double[nx][ny][nz];
		connectzmin_temp = new double[nx][ny][nz];
		connectzplus_temp = new double[nx][ny][nz];

		connectxmin_temp_f = new float[nz][ny][nx];
		connectxplus_temp_f = new float[nz][ny][nx];
		connectymin_temp_f = new float[nz][ny][nx];
		connectyplus_temp_f = new float[nz][ny][nx];
		connectzmin_temp_f = new float[nz][ny][nx];
		connectzplus_temp_f = new float[nz][ny][nx];

		for (int k = 0; k < nz; k++) {
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {

					// Determine connection list in x-direction negative
					int iBackward = i - 1;
					iMinFound = false;
					iMin = -1f;
					// A cell that is not flow-active keeps -1. Otherwise the walk steps back over
					// zero cells until it meets a value of exactly 1.
					if (actnumflow[i][j][k] > 0 && i > 0) {
						while (iMinFound == false && iBackward >= 0) {
							if (actnumflow[iBackward][j][k] == 1) {
								iMin = iBackward;
								iMinFound = true;
							}
							iBackward--;
						}
					}
					connectxmin[i][j][k] = iMin;
					connectxmin_f[k][j][i] = (float) connectxmin[i][j][k];

					int iBackwardTemp = i - 1;
					iMinFoundTemp = false;
					iMinTemp = -1f;
					// The thermal variant ignores ACTNUM: both the cell and its neighbour only
					// need thickness above THICKTRESHOLD.
					if (thickness_f[k][j][i] > THICKTRESHOLD && i > 0) {
						while (iMinFoundTemp == false && iBackwardTemp >= 0) {
							if (thickness_f[k][j][iBackwardTemp] > THICKTRESHOLD) {
								iMinTemp = iBackwardTemp;
								iMinFoundTemp = true;
							}
							iBackwardTemp--;
						}
					}
					connectxmin_temp[i][j][k] = iMinTemp;
					connectxmin_temp_f[k][j][i] = (float) connectxmin_temp[i][j][k];

					// Determine connection list in x-direction positive
					int iForward = i + 1;
					iPlusFound = false;
					iPlus = -1f;
					if (actnumflow[i][j][k] > 0 && i < nx - 1) {
						while (iPlusFound == false && iForward < nx) {
							if (actnumflow[iForward][j][k] == 1) {
								iPlus = iForward;
								iPlusFound = true;
							}
							iForward++;
						}
					}
					connectxplus[i][j][k] = iPlus;
					connectxplus_f[k][j][i] = (float) connectxplus[i][j][k];

					int iForwardTemp = i + 1;
					iPlusFoundTemp = false;
					iPlusTemp = -1f;
					if (thickness_f[k][j][i] > THICKTRESHOLD && i < nx - 1) {
						while (iPlusFoundTemp == false && iForwardTemp < nx) {
							if (thickness_f[k][j][iForwardTemp] > THICKTRESHOLD) {
								iPlusTemp = iForwardTemp;
								iPlusFoundTemp = true;
							}
							iForwardTemp++;
						}
					}
					connectxplus_temp[i][j][k] = iPlusTemp;
					connectxplus_temp_f[k][j][i] = (float) connectxplus_temp[i][j][k];

					// Determine connection list in y-direction negative
					int jBackward = j - 1;
					jMinFound = false;
					jMin = -1f;
					if (actnumflow[i][j][k] > 0 && j > 0) {
						while (jMinFound == false && jBackward >= 0) {
							if (actnumflow[i][jBackward][k] == 1) {
								jMin = jBackward;
								jMinFound = true;
							}
							jBackward--;
						}
					}
					connectymin[i][j][k] = jMin;
					connectymin_f[k][j][i] = (float) connectymin[i][j][k];

					int jBackwardTemp = j - 1;
					jMinFoundTemp = false;
					jMinTemp = -1f;
					if (thickness_f[k][j][i] > THICKTRESHOLD && j > 0) {
						while (jMinFoundTemp == false && jBackwardTemp >= 0) {
							if (thickness_f[k][jBackwardTemp][i] > THICKTRESHOLD) {
								jMinTemp = jBackwardTemp;
								jMinFoundTemp = true;
							}
							jBackwardTemp--;
						}
					}
					connectymin_temp[i][j][k] = jMinTemp;
					connectymin_temp_f[k][j][i] = (float) connectymin_temp[i][j][k];

					// Determine connection list in y-direction positive
					int jForward = j + 1;
					jPlusFound = false;
					jPlus = -1f;
					if (actnumflow[i][j][k] > 0 && j < ny - 1) {
						while (jPlusFound == false && jForward < ny) {
							if (actnumflow[i][jForward][k] == 1) {
								jPlus = jForward;
								jPlusFound = true;
							}
							jForward++;
						}
					}
					connectyplus[i][j][k] = jPlus;
					connectyplus_f[k][j][i] = (float) connectyplus[i][j][k];

					int jForwardTemp = j + 1;
					jPlusFoundTemp = false;
					jPlusTemp = -1f;
					if (thickness_f[k][j][i] > THICKTRESHOLD && j < ny - 1) {
						while (jPlusFoundTemp == false && jForwardTemp < ny) {
							if (thickness_f[k][jForwardTemp][i] > THICKTRESHOLD) {
								jPlusTemp = jForwardTemp;
								jPlusFoundTemp = true;
							}
							jForwardTemp++;
						}
					}
					connectyplus_temp[i][j][k] = jPlusTemp;
					connectyplus_temp_f[k][j][i] = (float) connectyplus_temp[i][j][k];

					// Determine connection list in z-direction negative
					int kBackward = k - 1;
					kMinFound = false;
					kMin = -1f;
					if (actnumflow[i][j][k] > 0 && k > 0) {
						while (kMinFound == false && kBackward >= 0) {
							if (actnumflow[i][j][kBackward] == 1) {
								kMin = kBackward;
								kMinFound = true;
							}
							kBackward--;
						}
					}
					connectzmin[i][j][k] = kMin;
					connectzmin_f[k][j][i] = (float) connectzmin[i][j][k];

					int kBackwardTemp = k - 1;
					kMinFoundTemp = false;
					kMinTemp = -1f;
					if (thickness_f[k][j][i] > THICKTRESHOLD && k > 0) {
						while (kMinFoundTemp == false && kBackwardTemp >= 0) {
							if (thickness_f[kBackwardTemp][j][i] > THICKTRESHOLD) {
								kMinTemp = kBackwardTemp;
								kMinFoundTemp = true;
							}
							kBackwardTemp--;
						}
					}
					connectzmin_temp[i][j][k] = kMinTemp;
					connectzmin_temp_f[k][j][i] = (float) connectzmin_temp[i][j][k];

					// Determine connection list in z-direction positive
					int kForward = k + 1;
					kPlusFound = false;
					kPlus = -1f;
					if (actnumflow[i][j][k] > 0 && k < nz - 1) {
						while (kPlusFound == false && kForward < nz) {
							if (actnumflow[i][j][kForward] == 1) {
								kPlus = kForward;
								kPlusFound = true;
							}
							kForward++;
						}
					}
					connectzplus[i][j][k] = kPlus;
					connectzplus_f[k][j][i] = (float) connectzplus[i][j][k];

					int kForwardTemp = k + 1;
					kPlusFoundTemp = false;
					kPlusTemp = -1f;
					if (thickness_f[k][j][i] > THICKTRESHOLD && k < nz - 1) {
						while (kPlusFoundTemp == false && kForwardTemp < nz) {
							if (thickness_f[kForwardTemp][j][i] > THICKTRESHOLD) {
								kPlusTemp = kForwardTemp;
								kPlusFoundTemp = true;
							}
							kForwardTemp++;
						}
					}
					connectzplus_temp[i][j][k] = kPlusTemp;
					connectzplus_temp_f[k][j][i] = (float) connectzplus_temp[i][j][k];

				}
			}
		}

		keywords.add(CONNECTXMIN);
		keywords.add(CONNECTXPLUS);
		keywords.add(CONNECTYMIN);
		keywords.add(CONNECTYPLUS);
		keywords.add(CONNECTZMIN);
		keywords.add(CONNECTZPLUS);

		keywords.add(CONNECTXMINTEMP);
		keywords.add(CONNECTXPLUSTEMP);
		keywords.add(CONNECTYMINTEMP);
		keywords.add(CONNECTYPLUSTEMP);
		keywords.add(CONNECTZMINTEMP);
		keywords.add(CONNECTZPLUSTEMP);

	}

	/**
	 * A cell is flow-active when its thickness exceeds THICKTRESHOLD (0.09) and actnum_f is
	 * positive, and thermally active on thickness alone. An active cell 0.05 thick is 0 in both;
	 * an inactive cell 2.0 thick is 0 for flow and 1 for temperature.
	 */
	protected void constructActnumFlow() {

		actnumflow = new double[nx][ny][nz];
		actnumflow_f = new float[nz][ny][nx];

		actnumtemp = new double[nx][ny][nz];
		actnumtemp_f = new float[nz][ny][nx];

		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				for (int k = 0; k < nz; k++) {
					if (thickness_f[k][j][i] > THICKTRESHOLD && actnum_f[k][j][i] > 0) {
						actnumflow[i][j][k] = 1;
						actnumflow_f[k][j][i] = (float) actnumflow[i][j][k];
					} else {
						actnumflow[i][j][k] = 0;
						actnumflow_f[k][j][i] = (float) actnumflow[i][j][k];
					}
				}
			}
		}
		keywords.add(ACTNUMFLOW);

		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				for (int k = 0; k < nz; k++) {
					if (thickness_f[k][j][i] > THICKTRESHOLD) {
						actnumtemp[i][j][k] = 1;
						actnumtemp_f[k][j][i] = (float) actnumtemp[i][j][k];
					} else {
						actnumtemp[i][j][k] = 0;
						actnumtemp_f[k][j][i] = (float) actnumtemp[i][j][k];
					}
				}
			}
		}
		keywords.add(ACTNUMTEMP);

	}

	/**
	 * Reads the file token by token with "--" comments and skips ECHO. An INCLUDE path is opened
	 * next to the main file after dropping its first and last character, so 'grid.inc' becomes
	 * grid.inc. Any exception is logged rather than thrown, which can leave the geometry partly
	 * filled.
	 */
	private void read_geometry() {
		keywords = new Vector<String>();
		logger.debug("reading eclipse file " + filename);
		try (InputStream inputStream = new FileInputStream(filename)) {
			EclipseAsciiStream ast = new EclipseAsciiStream(inputStream, 4096);

			ast.setCommentType("--");
			String keyword = ast.readString();

			while (keyword != null) {
				if (!keyword.equals("ECHO")) {
					if (keyword.equals("INCLUDE")) {
						String path = ast.readString();
						InputStream inputStream2 = null;
						try {
							File f = new File(filename);
							File pathparent = f.getParentFile();
							inputStream2 = new FileInputStream(
									new File(pathparent, path.substring(1, path.length() - 1)));
							EclipseAsciiStream ast2 = new EclipseAsciiStream(inputStream2, 4096);
							ast2.setCommentType("--");
							String keyword2 = ast2.readString();
							// Only the first keyword of an included file is processed. An include
							// that holds several keywords contributes just that first one.
							process_keywords(keyword2, ast2);
							ast2.close();
						} catch (FileNotFoundException e) {
							logger.debug(path + " xx not found");
						} finally {
							if (inputStream2 != null) {
								inputStream2.close();
							}
						}
					} else {
						process_keywords(keyword, ast);
					}
					// Skips to the closing slash of the record, so data of keywords not parsed
					// above is passed over.
					ast.skipTag("/");
				}
				keyword = ast.readString();
			}
			ast.close();
		} catch (Exception e) {
			logger.error("Ex", e);
		}

	}

	/**
	 * SPECGRID must come before COORD, ZCORN and ACTNUM, since their arrays are sized from nx, ny
	 * and nz, and MAPAXES must come before COORD.
	 */
	private void process_keywords(String keyword, EclipseAsciiStream ast) throws IOException {
		if (keyword.equals("MAPAXES")) {
			float[] kw_data = new float[6];
			for (int i = 0; i < 6; i++) {
				kw_data[i] = ast.readFloat();
			}
			setMapAxes(kw_data);
		} else if (keyword.equals("GRIDUNIT")) {
			// The first GRIDUNIT token is discarded; only the next one, up to the slash, is
			// compared with MAP.
			ast.readString();
			String global = ast.readStringExclude("/");
			if (global.equals("MAP")) {
				logger.debug("MAP keyword: COORD referenced to global");
				global_input_coordinates = true;
			}
		}

		else if (keyword.equals("SPECGRID")) {
			// Dimensions are read as floats and rounded, so 10.0 gives 10.
			nx = Math.round(ast.readFloat());
			ny = Math.round(ast.readFloat());
			nz = Math.round(ast.readFloat());
		} else if (keyword.equals("COORD")) {
			coordLine = new CoordLine[nx + 1][ny + 1];
			for (int j = 0; j < ny + 1; j++) {
				for (int i = 0; i < nx + 1; i++) {
					double x1 = ast.readFloat();
					double y1 = ast.readFloat();
					double z1 = (double) ast.readFloat() * DISTORTIONZ - DISTORTIONOFFSETZ;
					double x2 = ast.readFloat();
					double y2 = ast.readFloat();
					double z2 = (double) ast.readFloat() * DISTORTIONZ - DISTORTIONOFFSETZ;

					if (use_mapaxes) {
						double[] p1 = xyMapAxesTransform(x1, y1);
						double[] p2 = xyMapAxesTransform(x2, y2);
						coordLine[i][j] = new CoordLine(p1[0], p1[1], z1, p2[0], p2[1], z2);
					} else {
						coordLine[i][j] = new CoordLine(x1, y1, z1, x2, y2, z2);
					}
				}
			}

		}

		else if (keyword.equals("ZCORN")) {
			zcornLine = new ZcornLine[nx][ny];
			double[][][] zcorn = new double[2 * nx][2 * ny][2 * nz];

			for (int k = 0; k < 2 * nz; k++) {
				for (int j = 0; j < 2 * ny; j++) {
					for (int i = 0; i < 2 * nx; i++) {
						zcorn[i][j][k] = (double) ast.readFloat() * DISTORTIONZ - DISTORTIONOFFSETZ;
					}
				}
			}
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					zcornLine[i][j] = new ZcornLine(nz, zcorn[2 * i][2 * j], zcorn[2 * i + 1][2 * j],
							zcorn[2 * i][2 * j + 1], zcorn[2 * i + 1][2 * j + 1]);
				}
			}
		}

		else if (keyword.equals("ACTNUM")) {
			// From this keyword on, unknown keywords are recorded as properties.
			start_property_section = true;
			actnum_f = new float[nz][ny][nx];
			for (int k = 0; k < nz; k++) {
				for (int j = 0; j < ny; j++) {
					for (int i = 0; i < nx; i++) {
						float v = ast.readFloat();
						actnum_f[k][j][i] = v;
					}
				}
			}
			initActnumInt();
			keywords.add(ACTNUM);
		}

		else {
			// Only the name is kept here; its values are read later by readSingleProperty when
			// getPropertyVoxet asks for it.
			if (start_property_section) {
				keywords.add(keyword);
			}
		}
	}

	/**
	 * Rounds each float flag, so 0.4 becomes 0 and 0.6 becomes 1.
	 */
	protected void initActnumInt() {
		actnum = new int[nx][ny][nz];
		for (int k = 0; k < nz; k++) {
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					actnum[i][j][k] = Math.round(actnum_f[k][j][i]);
				}
			}
		}
	}

	/**
	 * Uses the midpoint of the middle pillar with z negated. For nx = 5 that pillar has index 2.
	 */
	public Point3d getCenterPoint() {
		CoordLine zcc = coordLine[nx / 2][ny / 2];
		Point3d center = new Point3d(0.5 * (zcc.p1.x + zcc.p2.x), 0.5 * (zcc.p1.y + zcc.p2.y),
				-0.5 * (zcc.p1.z + zcc.p2.z));
		return center;
	}

	public double getMaxDimension() {
		return Math.max(dx * nx, dy * ny);
	}

	/**
	 * Builds a per-pillar offset of +-perturb: mode 0 alternates in a checkerboard, mode 1 by j,
	 * mode 2 by i, and any other mode uses +perturb everywhere. With mode 0, pillar (1,0) gets
	 * -perturb and (1,1) gets +perturb.
	 */
	public void perturbCoord(double perturb, int mode) {
		double[][] zc = new double[4][];
		int ii[] = { 0, 1, 0, 1 };
		int jj[] = { 0, 0, 1, 1 };
		double[][] per = new double[nx + 1][ny + 1];
		for (int j = 0; j <= ny; j++) {
			for (int i = 0; i <= nx; i++) {
				int sign = 1;
				if (mode == 0) {
					sign *= (i % 2 == 0) ? 1 : -1;
					sign *= (j % 2 == 0) ? 1 : -1;
				} else if (mode == 1) {
					sign *= (j % 2 == 0) ? 1 : -1;
				} else if (mode == 2) {
					sign *= (i % 2 == 0) ? 1 : -1;
				}
				per[i][j] = sign * perturb;
			}
		}
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				zc = this.zcornLine[i][j].getZData(zc);
				// Steps k = 1, 3, 5 and so on below nz - 1, moving the top of layer k (index 2k)
				// and the base of layer k-1 (index 2k-1) together, so the two layers stay in
				// contact.
				for (int k = 1; k < nz - 1; k += 2) {
					for (int iz = 0; iz < 4; iz++) {
						// Only logged: it tells whether the two layers were already apart before
						// the shift.
						double d = Math.abs(zc[iz][2 * (k - 1) + 1] - zc[iz][2 * k]);
						if (d > 0.001) {
							logger.debug("difference between base of k and top of k-1 cell");
						}
						zc[iz][2 * k] += per[i + ii[iz]][j + jj[iz]];
						zc[iz][2 * (k - 1) + 1] = zc[iz][2 * k];
					}
				}
			}
		}
	}

	/**
	 * inspected is the reusable search mask of findCell2D. xfaults[i][j] flags the face between
	 * columns i and i+1, and yfaults[i][j] the face between j and j+1.
	 */
	private boolean[][] inspected = null;
	private boolean[][] xfaults = null;
	private boolean[][] yfaults = null;

	/**
	 * Each centre is the trilinear map at local (0,0,0), which is the mean of the eight corners.
	 * Columns flagged untrusty get 0,0,0. The averaged pillar mid is used here only for NaN
	 * logging.
	 */
	public void calc_centers() {

		int[] kminmax = { 0, 1 };

		centerx_f = new float[nz][ny][nx];
		centery_f = new float[nz][ny][nx];
		centerz_f = new float[nz][ny][nx];
		CoordLine[] cl = new CoordLine[4];
		CoordLine mid = new CoordLine(0, 0, 0, 0, 0, 0);
		double[][] zc = new double[4][];
		int pillarcount = 0;
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {

				if (this.untrustyPillars != null && this.untrustyPillars[i][j]) {
					pillarcount++;
					logger.debug(" untrusty pillar i,j " + i + ", " + j);
					for (int k = 0; k < nz; k++) {
						centerx_f[k][j][i] = 0.f;
						centery_f[k][j][i] = 0.f;
						centerz_f[k][j][i] = 0.f;
					}
				} else {
					cl = CoordLine.getCellCoordLines(i, j, coordLine, cl);
					zc = zcornLine[i][j].getZData(zc);
					mid.p1.set(0, 0, 0);
					mid.p2.set(0, 0, 0);
					for (int ic = 0; ic < 4; ic++) {
						mid.p1.x += cl[ic].p1.x;
						mid.p1.y += cl[ic].p1.y;
						mid.p1.z += cl[ic].p1.z;

						mid.p2.x += cl[ic].p2.x;
						mid.p2.y += cl[ic].p2.y;
						mid.p2.z += cl[ic].p2.z;

						if (Double.isNaN(mid.p1.x) || Double.isNaN(mid.p1.y) || Double.isNaN(mid.p1.z)
								|| Double.isNaN(mid.p2.x) || Double.isNaN(mid.p2.y) || Double.isNaN(mid.p2.z)) {
							logger.debug("eclipse grid corner line NaN " + i + "," + j + mid.p1 + " " + mid.p2);
						}
					}
					mid.p1.scale(0.25);
					mid.p2.scale(0.25);
					for (int k = 0; k < nz; k++) {

						int[] centerijk = new int[3];
						centerijk[0] = i;
						centerijk[1] = j;
						centerijk[2] = k;
						double[] cxyz = new double[3];
						Vector3d x2 = new Vector3d();
						// With cxyz all zero, every corner weight is 1/8, so the result is the
						// plain corner average.
						calcXYZfromIsoparametric(centerijk, kminmax, cxyz, x2);
						centerx_f[k][j][i] = (float) x2.x;
						centery_f[k][j][i] = (float) x2.y;
						centerz_f[k][j][i] = (float) x2.z;

						if (Float.isNaN(centerx_f[k][j][i]) || Float.isNaN(centery_f[k][j][i])
								|| Float.isNaN(centerz_f[k][j][i])) {
							logger.debug(" center NaN " + x2);

						}
					}
				}
			}
		}

		keywords.add(CENTERX);
		keywords.add(CENTERY);
		keywords.add(CENTERZ);
		logger.debug("total untrusty pillars: " + pillarcount + " of total: " + (nx * ny));
	}

	/**
	 * Measures the grid from the midpoints of pillars [0][0], [nx][0] and [0][ny]. If either span
	 * is exactly zero, it marks untrusty pillars and picks reference pillars in the middle row
	 * instead. Then it derives dx, dy, dz and the azimuth, repairs inverted inactive cells, and
	 * fills topgrid_f, thickness_f, dx_f and dy_f.
	 */
	protected void calcdxdyandtopgrid() {
		int NX_I = nx;
		int NY_J = ny;

		iref = 0;
		jref = 0;
		CoordLine zc0 = coordLine[0][0];
		CoordLine zcx = coordLine[nx][0];
		CoordLine zcy = coordLine[0][ny];

		// cldx compares only the x of the two midpoints and cldy only their y; either being
		// exactly zero sends the code into the branch that finds the untrusty pillars.
		double cldx = 0.5 * (zcx.p1.x + zcx.p2.x) - 0.5 * (zc0.p1.x + zc0.p2.x);
		double cldy = 0.5 * (zcy.p1.y + zcy.p2.y) - 0.5 * (zc0.p1.y + zc0.p2.y);

		if ((cldx == 0.0) || (cldy == 0.0)) {
			untrustyPillars = new boolean[nx][ny];

			boolean[][] untrustyCL = new boolean[nx + 1][ny + 1];
			Vector3d pdif1 = new Vector3d();
			Vector3d pdif2 = new Vector3d();
			for (int i = 0; i < nx + 1; i++) {
				for (int j = 0; j < ny + 1; j++) {
					pdif1.sub(zc0.p1, coordLine[i][j].p1);
					pdif2.sub(zc0.p2, coordLine[i][j].p2);
					// A pillar counts as untrusty when the distances of its two ends from the ends
					// of pillar [0][0] sum to under 1e-5; pillar [0][0] itself always counts.
					untrustyCL[i][j] = pdif1.length() + pdif2.length() < 1e-5;
				}
			}

			for (int i = 0; i < nx; i++) {
				for (int j = 0; j < ny; j++) {
					// A column is untrusty when any of its four corner pillars is.
					untrustyPillars[i][j] = untrustyCL[i][j] || untrustyCL[i + 1][j] || untrustyCL[i][j + 1]
							|| untrustyCL[i + 1][j + 1];
				}
			}

			// The reference row is ny/2. imin is the first i from 1 whose pillar i+1 is trusty,
			// and imax the last one found scanning down. With nx = 10 and all pillars trusty, imin
			// = 1, imax = 9 and iminmax = 5.
			int jminmax = ny / 2;
			int imin = -1;
			int imax = -1;
			int jmax = -1;

			for (int i = 1; i < nx; i++) {
				if (untrustyCL[i + 1][jminmax] == false && imin < 0) {
					imin = i;
				}
			}

			for (int i = nx - 1; i >= 0; i--) {
				if (untrustyCL[i + 1][jminmax] == false && imax < 0) {
					imax = i;
				}
			}

			int iminmax = (imax + imin) / 2;

			for (int j = ny; j >= 0; j--) {
				if (untrustyCL[iminmax][j] == false && jmax < 0) {
					jmax = j;
				}
			}

			zc0 = coordLine[iminmax][jminmax];
			zcx = coordLine[imax][jminmax];
			zcy = coordLine[iminmax][jmax];
			iref = iminmax;
			jref = jminmax;

			cldx = 0.5 * (zcx.p1.x + zcx.p2.x) - 0.5 * (zc0.p1.x + zc0.p2.x);
			cldy = 0.5 * (zcx.p1.y + zcx.p2.y) - 0.5 * (zc0.p1.y + zc0.p2.y);
			NX_I = imax - iminmax - 1;
			NY_J = jmax - jminmax - 1;
		}
		x_ijref = 0.5 * (zc0.p1.x + zc0.p2.x);
		y_ijref = 0.5 * (zc0.p1.y + zc0.p2.y);

		if (zcx.p1.x < zc0.p1.x) {
			origin_I_0 = false;
		}
		if (zcy.p1.y < zc0.p1.y) {
			origin_J_0 = false;
		}
		Point3d zcxp = new Point3d(zcx.p1);
		zcxp.sub(zc0.p1);
		Vector3f t = new Vector3f(zcxp);

		// Full 3D distance between the top ends over the cell count: top ends 1000 apart with 20
		// cells give dx = 50.
		dx = t.length() / (1.0 * NX_I);
		Point3d zcyp = new Point3d(zcy.p1);
		zcyp.sub(zc0.p1);
		Vector3f t2 = new Vector3f(zcyp);

		dy = t2.length() / (1.0 * NY_J);

		// dz is always taken from the first coordinate line
		zc0 = coordLine[0][0];

		// For example, a pillar from z 0 to 3000 with nz = 30 gives dz = 100.
		dz = (zc0.p2.z - zc0.p1.z) / (1.0 * nz);

		topgrid_f = new float[nx][ny];
		thickness_f = new float[nz][ny][nx];
		dx_f = new float[nz][ny][nx];
		dy_f = new float[nz][ny][nx];
		Vector3f nh = new Vector3f(1, 0, 0);
		azimuth = (float) (nh.angle(t) * 180.f / Math.PI);
		if (!origin_I_0) {
			azimuth = 180.0 - azimuth;
		}

		double z1 = 0;
		double z2 = 0;
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				for (int k = 0; k < nz; k++) {
					// Thickness is the mean base minus the mean top over the four corners. A
					// negative value is repaired through checkLine only for cells with int actnum
					// 0, and only logged for active cells. This pass runs before the second loop,
					// so thickness_f sees the repaired depths.
					z1 = 0.25 * (zcornLine[i][j].zc1[2 * k] + zcornLine[i][j].zc2[2 * k] + zcornLine[i][j].zc3[2 * k]
							+ zcornLine[i][j].zc4[2 * k]);
					z2 = 0.25 * (zcornLine[i][j].zc1[2 * k + 1] + zcornLine[i][j].zc2[2 * k + 1]
							+ zcornLine[i][j].zc3[2 * k + 1] + zcornLine[i][j].zc4[2 * k + 1]);
					double th = z2 - z1;
					if (th < 0) {
						if (getActnum()[i][j][k] == 0) {
							double[] zc1 = zcornLine[i][j].zc1;
							double[] zc2 = zcornLine[i][j].zc2;
							double[] zc3 = zcornLine[i][j].zc3;
							double[] zc4 = zcornLine[i][j].zc4;
							checkLine(zc1, i, j);
							checkLine(zc2, i, j);
							checkLine(zc3, i, j);
							checkLine(zc4, i, j);
						} else {
							logger.debug("error illegal thickness for cell : " + th + "    i " + i + "  j " + j
									+ "  k " + k);
						}
					}
				}
			}
		}

		Vector3d p1 = new Vector3d();
		Vector3d p2 = new Vector3d();
		int[] centerijk = { 0, 0, 0 };
		int[] kminmax = { 0, 1 };
		double[] cxyz = { 0, 0, 0 };
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				// The top grid depends only on layer 0: an inactive top cell gives unknown even
				// when cells below it are active.
				if (actnum_f[0][j][i] == 0) {
					topgrid_f[i][j] = this.unknown;
				} else {
					topgrid_f[i][j] = (float) (0.25 * (zcornLine[i][j].zc1[0] + zcornLine[i][j].zc2[0]
							+ zcornLine[i][j].zc3[0] + zcornLine[i][j].zc4[0]));
				}
				centerijk[0] = i;
				centerijk[1] = j;
				for (int k = 0; k < nz; k++) {
					z1 = 0.25 * (zcornLine[i][j].zc1[2 * k] + zcornLine[i][j].zc2[2 * k] + zcornLine[i][j].zc3[2 * k]
							+ zcornLine[i][j].zc4[2 * k]);
					z2 = 0.25 * (zcornLine[i][j].zc1[2 * k + 1] + zcornLine[i][j].zc2[2 * k + 1]
							+ zcornLine[i][j].zc3[2 * k + 1] + zcornLine[i][j].zc4[2 * k + 1]);
					thickness_f[k][j][i] = (float) (z2 - z1);

					// dx_f is the distance between the points at local x -1 and +1 through the
					// cell centre, which is 100 for a box 100 wide; dy_f does the same along local
					// y.
					cxyz[0] = -1;
					calcXYZfromIsoparametric(centerijk, kminmax, cxyz, p1);
					cxyz[0] = 1;
					calcXYZfromIsoparametric(centerijk, kminmax, cxyz, p2);
					p1.sub(p2);
					dx_f[k][j][i] = (float) p1.length();

					cxyz[0] = 0;
					cxyz[1] = -1;
					calcXYZfromIsoparametric(centerijk, kminmax, cxyz, p1);
					cxyz[1] = 1;
					calcXYZfromIsoparametric(centerijk, kminmax, cxyz, p2);
					p1.sub(p2);
					dy_f[k][j][i] = (float) p1.length();
				}
			}
		}
		keywords.add(THICKNESS);
	}

	/**
	 * Rewrites one corner line of column i,j in place. The first inactive cell of each run gets
	 * its base moved to the top of the nearest active cell below it, or to the top of layer nz-1
	 * when none is active. Every later inactive cell in the run is collapsed to zero thickness at
	 * the base of the previous cell.
	 */
	private void checkLine(double[] zc1, int i, int j) {
		boolean found = false;

		boolean connecttotop = true;
		for (int k = 0; k < nz; k++) {
			if (getActnum()[i][j][k] == 0) {
				if (connecttotop) {
					// With nz = 4 and actnum 1,0,0,1: k = 1 finds ifound = 3, so its base (index
					// 3) takes the top of k = 3 (index 6). k = 2 then collapses to the base of k =
					// 1. ifound stays nz - 1 when no active cell lies below.
					int ifound = nz - 1;
					int ki = k;
					while (ki < nz - 1) {
						ki++;
						if (getActnum()[i][j][ki] == 1) {
							ifound = ki;
							break;
						}
					}
					// Only the base of the first inactive cell moves; its top keeps its original
					// depth.
					zc1[2 * k + 1] = zc1[2 * ifound];
					connecttotop = false;
				} else {
					// Later cells in the same inactive run get zero thickness at the base of the
					// cell above, which keeps the line monotonic.
					zc1[2 * k] = zc1[2 * (k - 1) + 1];
					zc1[2 * k + 1] = zc1[2 * k];
				}
				found = true;
			} else {
				connecttotop = true;
			}
		}
		int ks = 2;
	}

	/**
	 * Scans the main file, and the first keyword of each include, for key, and reads nz*ny*nx
	 * floats in k, j, i order. If the key is never found the array stays all zero, and errors are
	 * only logged.
	 */
	private float[][][] readSingleProperty(String key) {
		float[][][] propertyValues = new float[nz][ny][nx];
		try (InputStream inputStream = new FileInputStream(filename)) {
			EclipseAsciiStream ast = new EclipseAsciiStream(inputStream, 4096);

			ast.setCommentType("--");
			String keyword = ast.readString();

			while (keyword != null) {
				if (keyword.equals("INCLUDE")) {
					String path = ast.readString();
					InputStream inputStream2 = null;
					try {
						File f = new File(filename);
						File pathparent = f.getParentFile();
						inputStream2 = new FileInputStream(
								new File(pathparent, path.substring(1, path.length() - 1)));
						EclipseAsciiStream ast2 = new EclipseAsciiStream(inputStream2, 4096);
						ast2.setCommentType("--");
						String keyword2 = ast2.readString();
						if (keyword2.equals(key)) {
							for (int k = 0; k < nz; k++) {
								for (int j = 0; j < ny; j++) {
									for (int i = 0; i < nx; i++) {
										propertyValues[k][j][i] = ast2.readFloat();
									}
								}
							}
						}
						ast2.close();
					} catch (FileNotFoundException e) {
						logger.debug(path + " not found");
					} finally {
						if (inputStream2 != null) {
							inputStream2.close();
						}
					}
				} else {
					if (keyword.equals(key)) {
						for (int k = 0; k < nz; k++) {
							for (int j = 0; j < ny; j++) {
								for (int i = 0; i < nx; i++) {
									propertyValues[k][j][i] = ast.readFloat();
								}
							}
						}
					}
				}
				ast.skipTag("/");
				keyword = ast.readString();
			}
			ast.close();
		} catch (Exception e) {
			logger.error("Ex", e);
		}

		return propertyValues;
	}

	/**
	 * Writes an ARC-format grid with 1 for an x fault, 2 for a y fault, 3 for both and the unknown
	 * value otherwise. The face arrays must exist, which means a fault read or detection has been
	 * run.
	 */
	public void gridOutputXYfault(String path) {
		Grid out = new Grid(0, 0, 0, 1, 1, xfaults.length, xfaults[0].length, -999.25f);
		out.setDataFormat("ARC");
		out.setFileName(path);
		for (int i = 0; i < xfaults.length; i++) {
			for (int j = 0; j < xfaults[0].length; j++) {

				float val = out.unknown;
				if (xfaults[i][j]) {
					val = 1.f;
				}
				if (yfaults[i][j]) {
					val = (val == out.unknown) ? 2.f : val + 2.f;
				}
				out.values[i][j] = val;

			}
		}
		try {
			GridParser.writeGridToFile(out, path);
		} catch (Exception e) {
			logger.error("Ex", e);
		}
	}

	/**
	 * Sets ifault in every layer of each column that has either face flag; other cells of
	 * v_fault_id are left as they are.
	 */
	public void blendwithXYFaults(Voxet v_fault_id, int ifault) {
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = 0; k < nz; k++) {
					if (xfaults[i][j] || yfaults[i][j]) {
						v_fault_id.getValues()[k][j][i] = ifault;
					}
				}
			}
		}
	}

	/**
	 * Ensures the face arrays exist, runs detection, and then pulls fault corner chains until
	 * findFault returns null. With smoothing, chains longer than one node are split and each piece
	 * is processed. Bulk volumes are then recomputed, the chains are converted to FaultGeometry
	 * and added, and strike and dip are recomputed for every fault held, including ones read
	 * earlier.
	 */
	public void autodetectFaults(boolean smooth_faults) {

		this.initReadFaults();

		boolean LIMITFAULTSACTNUM = false;
		FindandSmoothFaults findfaults = new FindandSmoothFaults();
		findfaults.detectFaults(this, LIMITFAULTSACTNUM);

		// collect all detected faults
		FaultFacesCorner.clearTraverse();
		ArrayList<FaultCorners> flist = new ArrayList<FaultCorners>();
		FaultCorners ff = FaultFacesCorner.findFault();
		if (ff != null) {
			flist.add(ff);
		}
		while (ff != null) {
			ff = FaultFacesCorner.findFault();
			if (ff != null) {
				flist.add(ff);
			}
		}

		if (smooth_faults) {

			int MAXNODESINSEGMENT = 5;
			logger.debug("Smoothing detected (stairstep) faults in egrid");
			for (FaultCorners f : flist) {
				if (f.size() > 1) {
					ArrayList<FaultCorners> fsplit = f.splitFault(MAXNODESINSEGMENT);
					for (FaultCorners fs : fsplit) {
						new ProcessStairCaseCorners(fs, this);
					}
				}
			}
		}
		FindandSmoothFaults.calcBulkVolmes(this);
		ArrayList<FaultGeometry> fflist = FindandSmoothFaults.FaultCornersToGeometry(flist, this);

		for (FaultGeometry f : fflist) {
			eclipseFaults.add(f);
		}

		logger.debug("Nr of faults detected in egrid: " + eclipseFaults.size());

		for (FaultGeometry f : eclipseFaults) {
			f.calcPillarStrikeDip();
		}

	}

	/**
	 * Duplicate checking is on by default.
	 */
	public boolean readFaults(String file) {
		return readFaults(file, true);
	}

	public boolean readFaults(String file, boolean checkduplicate) {
		return readFaultsCheckDuplicate(file, checkduplicate);
	}

	/**
	 * Allocates the face arrays only once, so later reads and detections add to the flags already
	 * set.
	 */
	public void initReadFaults() {
		if (xfaults == null) {
			xfaults = new boolean[nx][ny];
			yfaults = new boolean[nx][ny];
		}
	}

	/**
	 * Parses FAULTS records of the form name i1 i2 j1 j2 k1 k2 'type' /. Only i1, j1, k1 and k2
	 * are used, each made zero-based. Other keyword sections are skipped line by line up to a lone
	 * slash. A bad record is logged and the loop goes on; false is returned only when the file
	 * read itself fails.
	 */
	public boolean readFaultsCheckDuplicate(String file, boolean checkduplicate) {

		int icount = 0;

		initReadFaults();

		logger.debug("reading Eclipse Fault file " + file);
		try (InputStream inputStream = new FileInputStream(file)) {
			EclipseAsciiStream ast = new EclipseAsciiStream(inputStream, 8192);

			ast.setCommentType("--");
			String keyword = ast.readString();

			boolean endofkeywordsection = false;
			while (keyword != null) {
				if (keyword.equals("FAULTS")) {
					endofkeywordsection = false;
					String oldname = "not a sensible name";
					FaultGeometry active = null;
					while (endofkeywordsection == false) {
						try {
							String name = ast.readString();
							if (name == null || name.equals("/")) {
								logger.debug("Records on faultpillars read: " + icount);
								endofkeywordsection = true;
								break;
							}
							int i1 = Math.round(ast.readFloat());
							ast.readFloat(); // i2, unused
							int j1 = Math.round(ast.readFloat());
							ast.readFloat(); // j2, unused
							int k1 = Math.round(ast.readFloat());
							int k2 = Math.round(ast.readFloat());
							ast.skipTag("'");
							// Reads the face type between the quotes, then skips the closing quote
							// and the record's slash.
							String type = ast.readString(1, true);
							ast.skipTag("'");
							ast.skipTag("/");
							// Consecutive records with the same name join one FaultGeometry; a
							// name that returns after another name starts a new one.
							if (name.equals(oldname) == false) {
								active = new FaultGeometry();
								active.name = name;
								this.getEclipseFaults().add(active);
								oldname = name;
							}
							// Record 'F1' 3 3 5 5 1 10 'X' becomes a pillar at column (2,4) over
							// layers 0 to 9. The last argument is true only for the first pillar
							// of a fault.
							active.add(new FaultPillar(i1 - 1, j1 - 1, k1 - 1, k2 - 1, type, this, defaultFaultExtend,
									active.size() == 0), checkduplicate);
							icount++;
						} catch (Exception ee) {
							logger.error("Ex", ee);
						}
					}
				} else {
					endofkeywordsection = false;
					while (endofkeywordsection == false) {
						String name = ast.readString();
						if (name.equals("/")) {
							endofkeywordsection = true;
							break;
						}
						ast.skipTag("\n");
					}
				}
				// After a completed section the final slash has already been consumed, so the
				// extra skip is needed only when a section ended another way.
				if (endofkeywordsection == false) {
					ast.skipTag("/");
				}
				keyword = ast.readString();
			}
			ast.close();
		} catch (Exception e) {
			logger.error("Ex", e);
			return false;
		}

		for (FaultGeometry f : getEclipseFaults()) {
			f.calcPillarStrikeDip();
		}

		// mark collapsed cell faces as faults
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				// Collapse is tested on the middle layer only. Two corners of the cell closer than
				// 0.001 mark the face they bound as a fault toward the neighbouring column, as the
				// Y-, X+, Y+ and X- labels in the log show.
				int k = nz / 2;
				int[] centerijk = { i, j, k };
				int[] kminmax = { 0, 1 };
				Point3d[] xi = determineXi(centerijk, kminmax);
				if (xi[0].distance(xi[1]) < 0.001) {
					if (j > 0) {
						logger.debug("Y- i,j collapsed - traced) " + i + "," + j + "-" + yfaults[i][j - 1]);
						yfaults[i][j - 1] = true;
					}
				}
				if (xi[1].distance(xi[2]) < 0.001) {
					if (i < nx - 1) {
						logger.debug("X+ i,j collapsed - traced) " + i + "," + j + "-" + xfaults[i][j]);
						xfaults[i][j] = true;
					}
				}
				if (xi[2].distance(xi[3]) < 0.001) {
					if (j < ny - 1) {
						logger.debug("Y+ i,j collapsed - traced) " + i + "," + j + "-" + yfaults[i][j]);
						yfaults[i][j] = true;
					}
				}
				if (xi[3].distance(xi[0]) < 0.001) {
					if (i > 0) {
						logger.debug("X-  i,j collapsed - traced) " + i + "," + j + "-" + xfaults[i - 1][j]);
						xfaults[i - 1][j] = true;
					}
				}
			}
		}
		return true;
	}

	public void setDefaultFaultExtend(double defaultFaultExtend) {
		this.defaultFaultExtend = defaultFaultExtend;
	}

	public double getDefaultFaultExtend() {
		return defaultFaultExtend;
	}

	public CoordLine[][] getCoordLine() {
		return coordLine;
	}

	public ZcornLine[][] getZcornLine() {
		return zcornLine;
	}

	/**
	 * Reads a grid from a fixed path with derived geometry, logs its size, cell sizes and azimuth,
	 * and writes the top grid next to it.
	 */
	public static void main(String[] args) throws Exception {
		String ff = "D:\\Projects\\ERP-Complexity\\gullfaks\\model\\Gulfaks_Geo_5.grdecl";

		EclipseGrid egr = new EclipseGrid(ff, false);
		Vector<String> kws = egr.keywords;
		logger.debug(String.valueOf(kws));
		logger.debug(egr.nx + " " + egr.ny + " " + egr.nz);
		logger.debug(egr.dx + " " + egr.dy);
		logger.debug(String.valueOf(egr.azimuth));
		Grid top = egr.getTopGrid();
		GridParser.writeGridToFile(top, "D:\\Projects\\ERP-Complexity\\gullfaks\\model\\topgrid.dat");
	}

	/**
	 * The six values are read as: a point on the y axis (0,1), the origin (2,3) and a point on the
	 * x axis (4,5). The axes are applied only when values[2]*values[5] - values[4]*values[3] is
	 * non-zero; otherwise the method returns and use_mapaxes keeps its value. Both axes are
	 * normalised, so the transform never scales.
	 */
	private void setMapAxes(float[] mapaxes_kw_values) {
		if (mapaxes_kw_values[2] * mapaxes_kw_values[5] - mapaxes_kw_values[4] * mapaxes_kw_values[3] != 0) {
			use_mapaxes = true;
		} else {
			return;
		}

		mapaxes_origin[0] = mapaxes_kw_values[2];
		mapaxes_origin[1] = mapaxes_kw_values[3];

		mapaxes_unit_y[0] = mapaxes_kw_values[0] - mapaxes_kw_values[2];
		mapaxes_unit_y[1] = mapaxes_kw_values[1] - mapaxes_kw_values[3];

		mapaxes_unit_x[0] = mapaxes_kw_values[4] - mapaxes_kw_values[2];
		mapaxes_unit_x[1] = mapaxes_kw_values[5] - mapaxes_kw_values[3];

		double norm_x = 1.0 / Math.sqrt(mapaxes_unit_x[0] * mapaxes_unit_x[0] + mapaxes_unit_x[1] * mapaxes_unit_x[1]);
		double norm_y = 1.0 / Math.sqrt(mapaxes_unit_y[0] * mapaxes_unit_y[0] + mapaxes_unit_y[1] * mapaxes_unit_y[1]);

		mapaxes_unit_x[0] *= norm_x;
		mapaxes_unit_x[1] *= norm_x;

		mapaxes_unit_y[0] *= norm_y;
		mapaxes_unit_y[1] *= norm_y;

	}

	/**
	 * Maps local to map coordinates: origin + x*unit_x + y*unit_y. With origin (1000,2000) and
	 * unit axes (1,0) and (0,1), the point (10,20) becomes (1010,2020).
	 */
	double[] xyMapAxesTransform(double x, double y) {
		double[] xy = new double[2];
		xy[0] = mapaxes_origin[0] + x * mapaxes_unit_x[0] + y * mapaxes_unit_y[0];
		xy[1] = mapaxes_origin[1] + x * mapaxes_unit_x[1] + y * mapaxes_unit_y[1];
		return xy;
	}

	/**
	 * Solves the 2x2 axis system by Cramer's rule: with the example axes, (1010,2020) maps back to
	 * (10,20). Parallel axes would make the determinant zero.
	 */
	double[] xyMapAxesInvTransform(double x, double y) {
		double[] xy = new double[2];
		double norm = 1.0 / (mapaxes_unit_x[0] * mapaxes_unit_y[1] - mapaxes_unit_x[1] * mapaxes_unit_y[0]);
		double dx = x - mapaxes_origin[0];
		double dy = y - mapaxes_origin[1];
		xy[0] = norm * (dx * mapaxes_unit_y[1] - dy * mapaxes_unit_y[0]);
		xy[1] = norm * (-dx * mapaxes_unit_x[1] + dy * mapaxes_unit_x[0]);
		return xy;
	}

	public EclipseFaults getEclipseFaults() {
		return eclipseFaults;
	}

	/**
	 * Local sign of each corner along the three axes. Corners 0 to 3 have third sign -1 and match
	 * xi[0..3], which determineXi takes from the top of the cell; corners 4 to 7 are the base.
	 */
	public static double[][] isoparsign = {
			// a1,a2,a3 (ijk might be more proper!)
			{ -1, -1, -1 }, { 1, -1, -1 }, { 1, 1, -1 }, { -1, 1, -1 }, { -1, -1, 1 }, { 1, -1, 1 }, { 1, 1, 1 },
			{ -1, 1, 1 } };

	/**
	 * For each corner, which element of the ijminmax argument of determineXc2 is added to i and to
	 * j.
	 */
	public static int[][] ijminmaxuse = {
			// the i/j pattern repeats for the top and bottom four corners
			{ 1, 1 }, { 0, 1 }, { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { 0, 0 }, { 1, 0 } };

	/**
	 * Per-cell boxes come from each cell's eight corners; the per-column box runs from the top of
	 * layer 0 to the base of layer nz-1, since {0, nz} clamps to that range. Untrusty columns get
	 * default-constructed boxes.
	 */
	public void initBoundingBox() {
		int[] kminmax = { 0, 1 };
		int[] kminmaxAll = { 0, nz };
		int[] centerijk = new int[3];
		boundbox = new BoundingBox[nx][ny][nz];
		boundboxPillar = new BoundingBox[nx][ny];
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				if (this.untrustyPillars != null && this.untrustyPillars[i][j]) {
					for (int k = 0; k < nz; k++) {
						boundbox[i][j][k] = new BoundingBox();
					}
					boundboxPillar[i][j] = new BoundingBox();
				} else {
					for (int k = 0; k < nz; k++) {

						centerijk[0] = i;
						centerijk[1] = j;
						centerijk[2] = k;
						Point3d[] xi = determineXi(centerijk, kminmax);
						boundbox[i][j][k] = new BoundingBox(xi);
						if (k == 0) {
							Point3d[] xi2 = determineXi(centerijk, kminmaxAll);
							boundboxPillar[i][j] = new BoundingBox(xi2);
						}
					}
				}
			}
		}
	}

	/**
	 * i varies slowest and k fastest. With ny = 3 and nz = 4, (2,1,3) gives 2*12 + 1*4 + 3 = 31.
	 */
	public int getCompoundIndex(int i, int j, int k) {
		return (i * this.ny * this.nz + j * this.nz + k);
	}

	/**
	 * Reverses getCompoundIndex: 31 gives i = 31/12 = 2, j = (31 % 12) / 4 = 1 and k = 31 % 4 = 3.
	 */
	public int[] getCompoundIndexReverse(int ijk) {
		int i = ijk / (this.ny * this.nz);
		int j = (ijk % (this.ny * this.nz)) / this.nz;
		int k = ijk % this.nz; // remainder only
		int[] ijkar = { i, j, k };
		return ijkar;
	}

	/**
	 * The top corners use the top depth of layer max(0, k + kminmax[0]) and the base corners the
	 * base depth of layer min(nz-1, k + kminmax[1] - 1), each intersected with its corner pillar.
	 * {0,1} gives the single cell k, and {0,nz} from k = 0 gives the whole column. New points are
	 * returned on every call.
	 */
	public Point3d[] determineXi(int[] centerijk, int[] kminmax) {
		Point3d[] xi = null;
		CoordLine[] cl = new CoordLine[4];
		double[][] zc = new double[4][];

		if (xi == null) {
			xi = new Point3d[8];
			for (int i = 0; i < 8; i++) {
				xi[i] = new Point3d();
			}
		}

		cl = CoordLine.getCellCoordLines(centerijk[0], centerijk[1], this.getCoordLine(), cl);
		zc = this.getZcornLine()[centerijk[0]][centerijk[1]].getZData(zc);
		int[] kref = new int[2];
		kref[0] = Math.max(0, centerijk[2] + kminmax[0]);
		kref[1] = Math.min(this.nz - 1, centerijk[2] + kminmax[1] - 1);

		for (int i = 0; i < 4; i++) {
			for (int k = 0; k < 2; k++) {
				double z = zc[i][2 * kref[k] + k];
				xi[k * 4 + i] = cl[i].getCoordLineIntersection(z, xi[k * 4 + i]);
				if (Double.isNaN(xi[k * 4 + i].x) || Double.isNaN(xi[k * 4 + i].y) || Double.isNaN(xi[k * 4 + i].z)) {
					logger.debug(" determine Xi NaN of coordinate " + xi[k * 4 + i]);
				}
			}
		}
		return xi;
	}

	/**
	 * Returns six faces: top, base, and the four sides, each through two top and two base corners.
	 */
	public Quadrangle[] getQuadrangles(int[] centerijk, int[] kminmax) {
		Point3d[] xi = determineXi(centerijk, kminmax);
		Quadrangle q1 = new Quadrangle(xi[0], xi[1], xi[2], xi[3]);
		Quadrangle q2 = new Quadrangle(xi[4], xi[5], xi[6], xi[7]);
		Quadrangle q3 = new Quadrangle(xi[0], xi[4], xi[5], xi[1]);
		Quadrangle q4 = new Quadrangle(xi[3], xi[7], xi[6], xi[2]);
		Quadrangle q5 = new Quadrangle(xi[3], xi[7], xi[4], xi[0]);
		Quadrangle q6 = new Quadrangle(xi[2], xi[6], xi[5], xi[1]);
		Quadrangle[] qs = { q1, q2, q3, q4, q5, q6 };
		return qs;
	}

	/**
	 * Rows of the Jacobian at the cell centre are the local-axis derivatives; doubling them turns
	 * half-widths into full edge vectors. For a box 100 long in x, row 0 is (50,0,0) and becomes
	 * (100,0,0).
	 */
	public Vector3d[] getBaseVec(int i, int j, int k) {
		int[] centerijk = { i, j, k };
		int[] kminmax = { 0, 1 };
		Point3d[] xi = determineXi(centerijk, kminmax);
		Matrix3d J = new Matrix3d();
		double[] cxyz = { 0, 0, 0 };
		calcJfromIsoparametric(centerijk, kminmax, cxyz, J, xi);
		Vector3d[] basevec = new Vector3d[3];
		for (int ib = 0; ib < 3; ib++) {
			basevec[ib] = new Vector3d();
			J.getRow(ib, basevec[ib]);
			basevec[ib].scale(2);
		}
		return basevec;
	}

	/**
	 * Splits each of the six faces into two triangles along one diagonal, giving twelve triangles.
	 */
	public Triangle[] getTriangles(int[] centerijk, int[] kminmax) {
		Point3d[] xi = determineXi(centerijk, kminmax);
		Triangle[] triangles = new Triangle[12];
		int[][] ti = { { 4, 5, 6 }, { 4, 6, 7 }, { 3, 0, 4 }, { 3, 4, 7 }, { 0, 1, 5 }, { 0, 5, 4 }, { 1, 2, 6 },
				{ 1, 6, 5 }, { 2, 3, 7 }, { 2, 7, 6 }, { 0, 2, 1 }, { 0, 3, 2 } };
		for (int i = 0; i < 12; i++) {
			triangles[i] = new Triangle(xi[ti[i][0]], xi[ti[i][1]], xi[ti[i][2]]);
		}
		return triangles;
	}

	/**
	 * Splits the hexahedron into six tetrahedra. Which split is used follows the diagonal that
	 * isDividenormal reports for the top quadrangle, so the split stays consistent with how that
	 * face is divided.
	 */
	public Tetrahedron[] getTetrahedrons(int[] centerijk, int[] kminmax) {

		Point3d[] xi = determineXi(centerijk, kminmax);
		Quadrangle q = new Quadrangle(xi[0], xi[1], xi[2], xi[3]);
		if (!q.isDividenormal()) {
			Tetrahedron q1 = new Tetrahedron(xi[0], xi[1], xi[5], xi[6]);
			Tetrahedron q2 = new Tetrahedron(xi[0], xi[4], xi[5], xi[6]);
			Tetrahedron q3 = new Tetrahedron(xi[0], xi[1], xi[2], xi[6]);
			Tetrahedron q4 = new Tetrahedron(xi[0], xi[4], xi[7], xi[6]);
			Tetrahedron q5 = new Tetrahedron(xi[0], xi[6], xi[3], xi[7]);
			Tetrahedron q6 = new Tetrahedron(xi[0], xi[2], xi[6], xi[3]);
			Tetrahedron[] qs = { q1, q2, q3, q4, q5, q6 };
			return qs;

		} else {
			Tetrahedron q1 = new Tetrahedron(xi[0], xi[1], xi[5], xi[7]);
			Tetrahedron q2 = new Tetrahedron(xi[0], xi[1], xi[3], xi[7]);
			Tetrahedron q3 = new Tetrahedron(xi[0], xi[4], xi[5], xi[7]);
			Tetrahedron q4 = new Tetrahedron(xi[1], xi[2], xi[6], xi[3]);
			Tetrahedron q5 = new Tetrahedron(xi[1], xi[5], xi[6], xi[7]);
			Tetrahedron q6 = new Tetrahedron(xi[1], xi[3], xi[7], xi[6]);
			Tetrahedron[] qs = { q1, q2, q3, q4, q5, q6 };
			return qs;

		}

	}

	/**
	 * Starts from an index guess relative to the reference point and tries columns in growing
	 * squares of offsets. A column matches when z lies between a pair of intersections of its
	 * faces with the vertical at (x,y); the layer is then found the same way. Returns {i, j, k,
	 * ring} or null.
	 */
	public int[] findCell2D(double x, double y, double z, int irmax) {
		int ioff = (int) ((x - x_ijref) / dx);
		int joff = (int) ((y - y_ijref) / dy);

		if (inspected == null || inspected.length != irmax * 2) {
			inspected = new boolean[irmax * 2][irmax * 2];
		} else {
			for (int i = 0; i < 2 * irmax; i++) {
				for (int j = 0; j < 2 * irmax; j++) {
					inspected[i][j] = false;
				}
			}
		}

		int[] kminmaxAll = { 0, nz };
		int[] ijk = new int[] { ioff, joff, 0, 0 };
		boolean ok = false;
		int ir = 0;
		while (ok == false && ir < Math.max(nx, ny) && ir < irmax) {
			// Offsets run from -ir up to ir-1, so ring 0 tries nothing and ring 2 covers a 4 x 4
			// block. Targets are clamped to the grid and the mask stops any offset from being
			// tested twice.
			for (int i = -ir; i < ir; i++) {
				for (int j = -ir; j < ir; j++) {
					if ((ok == false) & (inspected[irmax + i][irmax + j] == false)) {
						int itarget = Math.min(Math.max(0, ioff + i), nx - 1);
						int jtarget = Math.min(Math.max(0, joff + j), ny - 1);
						ijk[0] = itarget;
						ijk[1] = jtarget;
						ijk[2] = 0;
						Quadrangle[] pillarQuads = getQuadrangles(ijk, kminmaxAll);
						double[] zint = Quadrangle.intersections(pillarQuads, x, y);
						if (zint != null) {
							for (int il = 0; il < zint.length / 2; il++) {
								if (ok == false) {
									ok = (z >= zint[il * 2]) && (z <= zint[il * 2 + 1]);
									if (ok) {
										ijk[3] = ir;
									}
								}
							}
						}
						inspected[irmax + i][irmax + j] = true;
					}
				}
			}
			if (ok == false) {
				ir++;
			}
		}
		if (ok == false) {
			return null;
		}

		int[] kminmax = { 0, 1 };
		ok = false;
		int k = 0;
		while (ok == false && k < this.nz) {
			ijk[2] = k;
			Quadrangle[] pillarQuads = getQuadrangles(ijk, kminmax);
			double[] zint = Quadrangle.intersections(pillarQuads, x, y);
			if (zint != null) {
				for (int il = 0; il < zint.length / 2; il++) {
					if (ok == false) {
						ok = (z >= zint[il * 2]) && (z <= zint[il * 2 + 1]);
					}
				}
			}
			// If no layer matches, ijk[2] keeps the last layer tried, nz - 1, and the array is
			// still returned.
			if (ok == false) {
				k++;
			}
		}

		if (ok == false) {
			logger.debug("EclpiseGrid.findcell(x,y,z) this should not happen ");
		}

		return ijk;

	}

	/**
	 * Rotates in the x-y plane and leaves z at 0. With cos 0 and sin 1, (1,0) becomes (0,1).
	 */
	Vector3d rotateCoordinates(Vector3d x, double cos_angle, double sin_angle) {
		Vector3d rot = new Vector3d();
		rot.x = cos_angle * x.x - sin_angle * x.y;
		rot.y = sin_angle * x.x + cos_angle * x.y;
		return rot;
	}

	/**
	 * Scans every column of layer k for a cell whose box holds (x, y, centre z of that cell), then
	 * tests its six tetrahedra with tolerance 0.01 and returns {i, j, k, 0} on the first hit or
	 * null. The rotated index guess is only the first content of ijk, and the scan overwrites it.
	 */
	public int[] findIJinKlayer(double gx, double gy, int k) {
		double x = gx;
		double y = gy;
		double c = 1;
		double s = 0;
		int ioff;
		int joff;

		int[] kminmax = { 0, 1 };
		boolean ok = false;

		if ((this.azimuth == 0.0)) {
			ioff = this.iref + (int) ((x - x_ijref) / this.dx);
			joff = this.jref + (int) ((y - y_ijref) / this.dy);
		} else {
			c = Math.cos(-azimuth * Math.PI / 180.0);
			s = Math.sin(-azimuth * Math.PI / 180.0);
			Vector3d xrot = rotateCoordinates(new Vector3d(x - x_ijref, -(y - y_ijref), 0), c, s);
			double sign = -1.0;
			if (azimuth > 90) {
				sign = 1.0;
			}
			ioff = this.iref + (int) (xrot.x / this.dx);
			joff = this.jref + (int) (xrot.y / (sign * this.dy));
		}

		int[] ijk = new int[] { ioff, joff, k, 0 };
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				BoundingBox bb = boundbox[i][j][k];
				ijk[0] = i;
				ijk[1] = j;
				Vector3d xyz = new Vector3d(x, y, centerz_f[k][j][i]);
				if (bb.inBoundingBox(xyz, true)) {
					Tetrahedron[] tets = getTetrahedrons(ijk, kminmax);
					for (int ik = 0; ik < tets.length; ik++) {
						if (ok == false) {
							ok = tets[ik].inside3D(xyz, 0.01);
							if (ok) {
								return ijk;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Negative ii and jj together give their absolute values as the starting column; otherwise the
	 * start is estimated from the reference point. Each try tests one column box and then its
	 * layers. A miss moves by the rotated misfit between the column centre and the point, and a 9
	 * x 9 block is searched when ir reaches irmax - 2. Returns {i, j, k, tries} or null, and needs
	 * initBoundingBox first.
	 */
	public int[] findCell(double gx, double gy, double z, int irmax, int ii, int jj) {
		int[] kminmaxAll = { 0, nz };
		double x = gx;
		double y = gy;
		double c = 1;
		double s = 0;
		int ioff;
		int joff;
		if ((ii < 0) & (jj < 0)) { // sign value triggers direct input
			ioff = -ii;
			ii = -ii;
			joff = -jj;
			jj = -jj;
		} else if ((this.azimuth == 0.0)) {
			ioff = this.iref + (int) ((x - x_ijref) / this.dx);
			joff = this.jref + (int) ((y - y_ijref) / this.dy);
		} else {
			c = Math.cos(-azimuth * Math.PI / 180.0);
			s = Math.sin(-azimuth * Math.PI / 180.0);
			Vector3d xrot = rotateCoordinates(new Vector3d(x - x_ijref, -(y - y_ijref), 0), c, s);
			double sign = 1.0;
			ioff = this.iref + (int) (xrot.x / this.dx);
			joff = this.jref + (int) (xrot.y / (sign * this.dy));
		}

		int[] ijk = new int[] { ioff, joff, 0, 0 };
		Vector3d xyz = new Vector3d(x, y, z);
		boolean ok = false;
		int ir = 0;
		int istep = 0;
		int jstep = 0;
		double misfitx = 0;
		double misfity = 0;

		ok = findCellTryNewton(xyz, ijk);

		ioff = ijk[0];
		joff = ijk[1];

		while (ok == false && ir < irmax) {
			ir++;
			ok = findCellTry(ioff + istep, joff + jstep, xyz, ijk);
			if (ok) {
				ijk[3] = ir;
			}
			if (ok) {
				int[] kminmax = { 0, 1 };
				ok = false;
				int k = 0;
				while (ok == false && k < this.nz) {
					ijk[2] = k;

					BoundingBox bb = boundbox[ijk[0]][ijk[1]][ijk[2]];
					if (bb.inBoundingBox(xyz, true)) {

						Tetrahedron[] tets = getTetrahedrons(ijk, kminmax);

						for (int ik = 0; ik < tets.length; ik++) {
							if (ok == false) {
								ok = tets[ik].inside3D(xyz, 0.01);
							}
						}

					}
					if (ok == false) {
						k++;
					}
				}
			}

			if (ok == false) {
				Vector3d center;

				// An untrusty column has no usable centre, so the misfit is taken as zero and only
				// the jitter moves the search.
				if ((untrustyPillars != null) && untrustyPillars[ijk[0]][ijk[1]]) {
					misfitx = 0;
					misfity = 0;
				} else {
					center = new Vector3d(0.0, 0.0, 0.0);
					double[] cxyz = { 0, 0, 0 };
					calcXYZfromIsoparametric(ijk, kminmaxAll, cxyz, center);
					misfitx = center.x - x;
					misfity = center.y - y;
				}

				// step towards the target with a small random jitter
				Vector3d xrot = rotateCoordinates(new Vector3d(misfitx, -misfity, 0), c, s);

				double sign = -1.0;
				// The step moves back by the misfit in whole cells plus a jitter in [-1, 1) and is
				// truncated. With misfit x 120, dx 50 and a draw of 0.3: 2 + (-0.4) = 1.6, so
				// istep goes from 0 to -1.
				istep = (int) (istep - ((int) (xrot.x / this.dx) + ran.nextFloat() * 2 - 1));
				jstep = (int) (jstep - ((int) (xrot.y / (sign * this.dy)) + ran.nextFloat() * 2 - 1));

				// Once, near the end of the budget, a 9 x 9 block around the current guess is
				// searched exhaustively.
				if (ir == irmax - 2) {
					for (int i = -4; i < 5; i++) {
						for (int j = -4; j < 5; j++) {

							if (ok == false) {
								ok = findCellTry(ioff + istep + i, joff + jstep + j, xyz, ijk);
								if (ok) {
									ijk[3] = ir;
								}
							}

							if (ok) {
								int[] kminmax = { 0, 1 };
								ok = false;
								int k = 0;
								while (ok == false && k < this.nz) {
									ijk[2] = k;

									BoundingBox bb = boundbox[ijk[0]][ijk[1]][ijk[2]];
									if (bb.inBoundingBox(xyz, true)) {

										Tetrahedron[] tets = getTetrahedrons(ijk, kminmax);

										for (int ik = 0; ik < tets.length; ik++) {
											if (ok == false) {
												ok = tets[ik].inside3D(xyz, 0.01);
											}
										}

									}
									if (ok == false) {
										k++;
									}
								}
							}

						}
					}

					if (ok == false) {

						logger.debug("cell NOT FOUND");
						logger.debug(
								"misfitx, misfity, istep, jstep " + misfitx + "," + misfity + ", " + istep + "," + jstep);
						logger.debug("ii jj (itry-ii) (jtry-jj) x y z " + ii + "," + jj + "," + (ioff + istep - ii)
								+ "," + (joff + jstep - jj) + "," + x + ", " + y + "," + z);

						// These repeated tries at ii, jj only feed the log; ok is then forced to
						// false, so this path ends in null.
						ok = findCellTry(ii, jj, xyz, ijk);

						center = new Vector3d(0.0, 0.0, 0.0);
						double[] cxyz = { 0, 0, 0 };
						calcXYZfromIsoparametric(ijk, kminmaxAll, cxyz, center);
						ok = findCellTry(ii, jj, xyz, ijk);
						logger.debug(String.valueOf(ok));
						ok = false;

					}

				}
			}
		}

		if (ok == false) {
			return null;
		}

		return ijk;

	}

	// Newton search is not implemented; findCell falls back to its stepwise search
	private boolean findCellTryNewton(Vector3d xyz, int[] ijk) {
		return false;
	}

	/**
	 * Clamps i and j to the grid, writes them into ijk and resets k to 0, so a caller sees the
	 * clamped column. It returns false for untrusty columns, and otherwise tests the column box.
	 */
	private boolean findCellTry(int i, int j, Vector3d xyz, int[] ijk) {

		boolean ok = false;

		int itarget = Math.min(Math.max(0, i), this.nx - 1);
		int jtarget = Math.min(Math.max(0, j), this.ny - 1);
		ijk[0] = itarget;
		ijk[1] = jtarget;
		ijk[2] = 0;

		if ((untrustyPillars != null) && untrustyPillars[ijk[0]][ijk[1]]) {
			return ok;
		}

		return this.boundboxPillar[itarget][jtarget].inBoundingBox(xyz, true);
	}

	/**
	 * Evaluates one isoparametric point at cxyz with z negated and copies it into all eight
	 * entries.
	 */
	public Vector3d[] determineXc(int[] centerijk, int[] kminmax, double[] cxyz, double[] halfwidthcx) {
		Vector3d[] xc = null;
		if (xc == null) {
			xc = new Vector3d[8];
			for (int i = 0; i < 8; i++) {
				xc[i] = new Vector3d();
			}
		}
		double[] cxyznew = new double[3];
		for (int i = 0; i < 8; i++) {

			if (i == 0) {
				this.calcXYZfromIsoparametric(centerijk, kminmax, cxyz, xc[i]);
				xc[i].z = -xc[i].z;
			} else {
				xc[i].x = xc[i - 1].x;
				xc[i].y = xc[i - 1].y;
				xc[i].z = xc[i - 1].z;
			}
		}
		return xc;
	}

	/**
	 * Corner n sits at cxyz plus halfwidthcx times that corner's signs, with z negated. When
	 * ijminmax is given, the corner is evaluated in a neighbouring column shifted by the ijminmax
	 * entry that ijminmaxuse picks, clamped to the grid.
	 */
	public Vector3d[] determineXc2(int[] centerijk, int[] ijminmax, int[] kminmax, double[] cxyz,
			double[] halfwidthcx) {
		Vector3d[] xc = null;
		if (xc == null) {
			xc = new Vector3d[8];
			for (int i = 0; i < 8; i++) {
				xc[i] = new Vector3d();
			}
		}
		double[] cxyznew = new double[3];
		for (int i = 0; i < 8; i++) {

			int[] centerijkmodified = new int[3];
			for (int ic = 0; ic < 3; ic++) {
				centerijkmodified[ic] = centerijk[ic];
			}

			cxyznew[0] = cxyz[0] + halfwidthcx[0] * isoparsign[i][0];
			cxyznew[1] = cxyz[1] + halfwidthcx[1] * isoparsign[i][1];
			cxyznew[2] = cxyz[2] + halfwidthcx[2] * isoparsign[i][2];

			if (ijminmax != null) {

				for (int ij = 0; ij < 2; ij++) {
					centerijkmodified[ij] += ijminmax[ijminmaxuse[i][ij]];
					int nxy = this.nx - 1;
					if (ij == 1) {
						nxy = this.ny - 1;
					}
					centerijkmodified[ij] = Math.min(nxy, centerijkmodified[ij]);
					centerijkmodified[ij] = Math.max(0, centerijkmodified[ij]);
				}

			}

			this.calcXYZfromIsoparametric(centerijkmodified, kminmax, cxyznew, xc[i]);
			xc[i].z = -xc[i].z;
		}
		return xc;

	}

	// cxyz values between -1 and 1 for corners
	public Point3d[] calcXYZfromIsoparametric(int[] centerijk, int[] kminmax, double[] cxyz, Vector3d center) {
		Point3d[] xi = this.determineXi(centerijk, kminmax);
		center.x = 0;
		center.y = 0;
		center.z = 0;

		for (int i = 0; i < 8; i++) {
			double scale = 0.125;
			for (int j = 0; j < 3; j++) {
				scale = scale * (1 - isoparsign[i][j] * cxyz[j]);
			}
			center.x += scale * xi[i].x;
			center.y += scale * xi[i].y;
			center.z += scale * xi[i].z;
		}

		return xi;
	}

	/**
	 * Averages the 24 vertices of the six tetrahedra; corners shared by several tetrahedra count
	 * more, so this differs from the corner mean.
	 */
	public void calcmidXYZfromTets(int[] centerijk, int[] kminmax, Vector3d center) {

		Tetrahedron[] tets = getTetrahedrons(centerijk, kminmax);
		center.set(0, 0, 0);
		Tetrahedron t;
		for (int ik = 0; ik < tets.length; ik++) {
			t = tets[ik];
			center.add(t.p0);
			center.add(t.p1);
			center.add(t.p2);
			center.add(t.p3);
		}
		double scale = 1.0 / (tets.length * 4.0);
		center.scale((scale));
	}

	/**
	 * Cell volume by 2x2x2 Gauss quadrature at local points plus or minus 1/sqrt(3), with unit weights,
	 * summing the absolute Jacobian determinant. For a box of 100 x 100 x 5, each of the 8 points
	 * gives 50000/8, which sums to 50000. Inactive cells stay 0. The array replaces bulkvolume_f
	 * before it is filled.
	 */
	public void calcBulkVolmes() {
		int[][][] actnum = this.getActnum();

		float[][][] bulkvolume = new float[nz][ny][nx];
		this.setBulkvolume_f(bulkvolume);

		int[] KMINMAXREF = { 0, 1 };
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				for (int k = 0; k < nz; k++) {
					if (actnum[i][j][k] > 0) {

						Matrix3d J = new Matrix3d();
						int[] centerijk = new int[3];
						centerijk[0] = i;
						centerijk[1] = j;
						centerijk[2] = k;

						int[] halfwidthk = { 0, 0, 0 };
						float volume = 0;
						Point3d[] xi = determineXi(centerijk, KMINMAXREF);
						double[] gweight = { -1. / Math.sqrt(3.), 1. / Math.sqrt(3.) };

						for (int ii = 0; ii < 2; ii++) {
							for (int jj = 0; jj < 2; jj++) {
								for (int kk = 0; kk < 2; kk++) {
									double[] cxyz = new double[3];
									cxyz[0] = gweight[ii];
									cxyz[1] = gweight[jj];
									cxyz[2] = gweight[kk];

									// calcJfromIsoparametric builds J from the corners xi alone;
									// the array passed in the kminmax position is not used there.
									calcJfromIsoparametric(centerijk, halfwidthk, cxyz, J, xi);
									volume += Math.abs(J.determinant());
								}
							}
						}
						bulkvolume[k][j][i] = volume;
					}
				}
			}
		}
	}

	// cxyz values between -1 and 1 for corners
	public void calcJfromIsoparametric(int[] centerijk, int[] kminmax, double[] cxyz, Matrix3d J, Point3d[] useexistingxi) {
		Point3d[] xi = useexistingxi;
		J.set(0.0);
		for (int iJacobian = 0; iJacobian < 3; iJacobian++) {
			for (int i = 0; i < 8; i++) {
				double scale = 0.125;
				for (int j = 0; j < 3; j++) {
					if (j == iJacobian) {
						scale = scale * (isoparsign[i][j]);
					} else {
						scale = scale * (1 - isoparsign[i][j] * cxyz[j]);
					}
				}
				switch (iJacobian) { // 0,1,2
				case 0:
					J.m00 += xi[i].x * scale;
					J.m01 += xi[i].y * scale;
					J.m02 += xi[i].z * scale;
					break;
				case 1:
					J.m10 += xi[i].x * scale;
					J.m11 += xi[i].y * scale;
					J.m12 += xi[i].z * scale;
					break;
				case 2:
					J.m20 += xi[i].x * scale;
					J.m21 += xi[i].y * scale;
					J.m22 += xi[i].z * scale;
					break;
				default:
					break;
				}
			}
		}
	}

	public boolean[][] getXfaults() {
		return xfaults;
	}

	public boolean[][] getYfaults() {
		return yfaults;
	}

	public void setGlobal_input_coordinates(boolean global_input_coordinates) {
		this.global_input_coordinates = global_input_coordinates;
	}

	/**
	 * Writes into a new array. With three rows and flipI, row 0 takes row 2 and row 2 takes row 0;
	 * a[0] sets the column count, so a must not be empty.
	 */
	public static float[][] flipaxis(float[][] a, boolean flipI, boolean flipJ) {
		float[][] flipa = new float[a.length][a[0].length];
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[0].length; j++) {
				int ii = i;
				int jj = j;
				if (flipI) {
					ii = a.length - 1 - i;
				}
				if (flipJ) {
					jj = a[0].length - 1 - j;
				}
				flipa[i][j] = a[ii][jj];
			}
		}
		return flipa;
	}

	/**
	 * Writes one tab-separated row per cell, in k, j, i order, with its centre and indices.
	 */
	public void saveXYZ(String fname) {
		StringBuffer sb = new StringBuffer();
		String SEP = "\t";
		sb.append("x" + SEP + "y" + SEP + "z" + SEP + "i" + SEP + "j" + SEP + "k" + "\n");
		for (int k = 0; k < nz; k++) {
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					sb.append(centerx_f[k][j][i] + SEP + centery_f[k][j][i] + SEP + centerz_f[k][j][i] + SEP + i + SEP
							+ j + SEP + k + "\n");
				}
			}
		}

		CsvWriter.write(fname, sb);
	}

	/**
	 * Writes the cell centers with the given static and dynamic properties.
	 *
	 * @param fname
	 * @param staticproperties
	 * @param dynamicproperties
	 */
	public void saveXYZ(String fname, String[] staticproperties, String[] dynamicproperties) {
		StringBuffer sb = new StringBuffer();
		String SEP = ",";
		sb.append("x" + SEP + "y" + SEP + "z" + SEP + "i" + SEP + "j" + SEP + "k");

		// add static properties
		for (String s : staticproperties) {
			sb.append(SEP + s);
		}

		for (String s : dynamicproperties) {
			for (String[] sh : full_sequence_header) {
				sb.append(SEP + s + "_" + sh[2]);
			}
		}

		sb.append("\n");

		List<float[][][]> properties = new ArrayList<>();

		for (String s : staticproperties) {
			properties.add(vprops.getPropertyValues(s));
		}

		for (String s : dynamicproperties) {
			for (String[] sh : full_sequence_header) {
				properties.add(vprops.getPropertyValues(s + "_" + sh[0]));
			}
		}

		for (int k = 0; k < nz; k++) {
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					sb.append(centerx_f[k][j][i] + SEP + centery_f[k][j][i] + SEP + centerz_f[k][j][i] + SEP + i + SEP
							+ j + SEP + k);

					// values of all collected properties
					for (float[][][] prop : properties) {
						sb.append(SEP + prop[k][j][i]);
					}

					sb.append("\n");
				}
			}
		}
		CsvWriter.write(fname, sb);
	}

	/**
	 * Writes two rows per pillar, its top and base ends, for pillars 0 to nx-1 by 0 to ny-1.
	 */
	public void saveXYZcl(String fname) {
		StringBuffer sb = new StringBuffer();
		String SEP = "\t";
		sb.append("x" + SEP + "y" + SEP + "z" + SEP + "i" + SEP + "j" + "\n");
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				CoordLine cl = coordLine[i][j];
				sb.append(cl.p1.x + SEP + cl.p1.y + SEP + cl.p1.z + SEP + i + SEP + j + SEP + "\n");
				sb.append(cl.p2.x + SEP + cl.p2.y + SEP + cl.p2.z + SEP + i + SEP + j + SEP + "\n");
			}
		}
		CsvWriter.write(fname, sb);
	}

	public int[][][] getActnum() {
		return actnum;
	}

	/**
	 * Counts cells whose float flag is positive, so fractional flags also count.
	 */
	public int getNactnum() {
		int nactnum = 0;
		for (int k = 0; k < nz; k++) {
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					if (actnum_f[k][j][i] > 0) {
						nactnum += 1;
					}
				}
			}
		}
		return nactnum;
	}

}
