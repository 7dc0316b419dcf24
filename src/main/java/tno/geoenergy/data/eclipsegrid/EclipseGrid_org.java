package tno.geoenergy.data.eclipsegrid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.vecmath.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.util.EclipseAsciiStream;

/**
 * Handles Eclipse ascii grid files.
 *
 */
public class EclipseGrid_org {
	
	private static final Logger logger = LoggerFactory.getLogger(EclipseGrid_org.class);
	
	public static String TOPGRID = "TOPGRID";
	public static String THICKNESS = "THICKNESS";
	public static String ACTNUM = "ACTNUM";

	public double originx, originy, originz;

	private double mapx;
	private double mapy;

	public int nx=0;
	public int ny=0;
	public int nz=0;

	public double dx, dy, dz;
	
	CoordLine coordLine[][] = null;
	ZcornLine zcornLine[][] = null;

	int actnum[][][] = null;
	float actnum_f[][][] = null;
	float topgrid_f[][] = null;
	float thickness_f[][][] = null;	

	public String filename;
	public Vector<String> keywords;

	private boolean start_property_section = false;
	
	/**
	 * Constructor 
	 * @param filename Eclipse grid file (.GRDECL)
	 */
	public EclipseGrid_org(String filename) {
		this.filename = filename;
		// read_geometry must run first, because calcdxdyandtopgrid reads coordLine, zcornLine and
		// actnum.
		read_geometry();
		calcdxdyandtopgrid();
		
	}

	/**
	 * Constructor.
	 * @param filename Eclipse grid file (.GRDECL)
 	 * @param readonlygeom only read geometry
	 */
	public EclipseGrid_org(String filename, boolean readonlygeom) {
		this.filename = filename;
		
		// Without calcdxdyandtopgrid, dx and dy stay 0 and topgrid_f and thickness_f stay null, so
		// getTopGrid and the THICKNESS voxet carry no values.
		read_geometry();
		//only read geometry, no topgrid / thickness
	}
	
	/**
	 * Get the top grid.
	 * @return the top grid
	 */

	public Grid getTopGrid() {
		Grid g = new Grid();
		g.nx = nx;
		g.ny = ny;

		// The origin is the center of a corner cell: half a cell east of mapx and ny-0.5 cells
		// south of mapy. For example, ny 10 and dy 50 give mapy - 475.
		g.originx = (float) (mapx + 0.5 * dx);
		g.originy = (float) (mapy - ((ny - .5) * dy));

		g.dx = (float) dx;
		g.dy = (float) dy;
		g.unknown = -999.25f;
		g.values = topgrid_f;
		return g;
	}

	/**
	 * Get a property voxet, e.g. thickness.
	 * 
	 * @param propertyKey
	 *            the name of the property, e.g. THICKNESS
	 * @return the property voxet
	 */
	public Voxet getPropertyVoxet(String propertyKey) {

		Voxet v = new Voxet();
		v.setNx(nx);
		v.setNy(ny);
		v.setNz(nz);

		v.setOriginx((float) (mapx + 0.5 * dx));
		v.setOriginy((float) (mapy - ((ny - .5) * dy)));
		v.setOriginz(0f);

		v.setDx((float) (dx));
		v.setDy((float) (dy));
		v.setDz(1f);

		// The all-zero array stays when the key is null. An unknown key is read from the file, and
		// a key that is not in the file yields zeros.
		v.setValues(new float[nz][ny][nx]);
		if (propertyKey != null) {

			v.setPropName(propertyKey);
			if (propertyKey.equals(EclipseGrid_org.THICKNESS)) {
				v.setValues(thickness_f);
			} else if (propertyKey.equals(EclipseGrid_org.ACTNUM)) {
				v.setValues(actnum_f);
			}
			
			else {
				v.setValues(readSingleProperty(propertyKey));
			}

		}

		return v;
	}

	
	/**
	 * Get geometry voxet, dz set to 1f and all values 0.
	 * @return geometry voxet
	 */
	public Voxet getGeomVoxet() {
		return getPropertyVoxet(null);
	}
	
	
	/**
	 * Read the geometry keywords of the grid file.
	 */
	private void read_geometry() {

		keywords = new Vector<String>();

		InputStream inputStream = null;
		try {
			logger.debug("reading eclipse file "+filename);
			inputStream = new FileInputStream(filename);

			EclipseAsciiStream ast = new EclipseAsciiStream(inputStream, 4096+2);
			ast.setCommentType("--");
			ast.skipTag("NOECHO");
			ast.skipTag("/");
			String keyword = ast.readString();
			// Keywords are read until ECHO. Each keyword's data ends at "/", which is skipped
			// after the keyword is processed.
			while (!keyword.equalsIgnoreCase("ECHO")) {

				if (keyword.equals("INCLUDE")) {
					String path = ast.readString();

					try {
						
						//relative file name
						File f = new File(filename);
						// The first and last characters of the path (the quotes) are removed, and
						// the path is resolved against the directory of the main file. Only the
						// first keyword of the included file is processed.
						InputStream inputStream2 = new FileInputStream(new File(f.getParentFile(), path.substring(1, path.length()-1)));
						try {
							EclipseAsciiStream ast2 = new EclipseAsciiStream(inputStream2, 4096+2);
							ast2.setCommentType("--");
							String keyword2 = ast2.readString();
							process_keywords(keyword2,ast2);
							ast2.close();
						} finally {
							inputStream2.close();
						}
					} catch (FileNotFoundException e) {
						logger.debug(path+" not found");
					}
				} else {
					process_keywords(keyword,ast);
				}
				ast.skipTag("/");
				keyword = ast.readString();
			}

			ast.close();
			

		} catch (Exception e) {
			// Any exception ends reading, and fields read up to that point keep their values.
			logger.error("Ex", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("Ex", e);
				}
			}
		}

	}

	private void process_keywords(String keyword, EclipseAsciiStream ast) throws IOException {

		if (keyword.equals("MAPAXIS")) {

			// The second pair read overwrites the first, so mapx and mapy hold the second point.
			mapx = ast.readFloat();
			mapy = ast.readFloat();
			mapx = ast.readFloat();
			mapy = ast.readFloat();

		}
		if (keyword.equals("SPECGRID")) {
			// SPECGRID must come before COORD, ZCORN and ACTNUM, because those size their arrays
			// from nx, ny and nz.
			nx = Math.round(ast.readFloat());
			ny = Math.round(ast.readFloat());
			nz = Math.round(ast.readFloat());
		}

		
		if (keyword.equals("COORD")) {
			
			// There are (nx+1)*(ny+1) lines with i fastest, each given as six values: top x y z,
			// then bottom x y z.
			coordLine = new CoordLine[nx +1][ny +1];
			
			for (int j = 0; j < ny+1; j++) {
				for (int i = 0; i < nx+1; i++) {
					double x1 = ast.readFloat();
					double y1 = ast.readFloat();
					double z1 = ast.readFloat();
					double x2 = ast.readFloat();
					double y2 = ast.readFloat();
					double z2 = ast.readFloat();

					coordLine[i][j] = new CoordLine(x1, y1, z1, x2, y2, z2);
				}
			}
		}

		if (keyword.equals("ZCORN")) {
				
			//per cel
			//2 x 2 lijnen per cel 
			//2 x 2 punten per lijn

			double h;

			zcornLine = new ZcornLine[nx][ny];

			// ZCORN holds 2nx*2ny*2nz depths, with i fastest, then j, then k. The corners of cell
			// (i,j) are at (2i,2j), (2i+1,2j), (2i,2j+1) and (2i+1,2j+1).
			double zcorn[][][] = new double[nx*2][ny*2][nz*2];


			for (int k = 0; k < 2 * nz; k++) {
				for (int j = 0; j < 2 * ny; j++) {
					for (int i = 0; i < 2 * nx; i++) {
						h = ast.readFloat();
						zcorn[i][j][k] = h;
					}
				}
			}
			
			//convert to four lines intersecting in grid with four vertices per grid
			
			for (int j=0;j<ny;j++) {
				for (int i=0;i<nx;i++) {
					// Each corner array has 2*nz entries: 2k is the top of layer k and 2k+1 its
					// bottom. The arrays are passed by reference into zcorn.
					zcornLine[i][j]= new ZcornLine(nz, zcorn[2*i][2*j],zcorn[2*i+1][2*j], zcorn[2*i][2*j+1],zcorn[2*i+1][2*j+1]);
				}
			}
			
		}

		if (keyword.equals(ACTNUM)) {

			// Every keyword after ACTNUM is listed in keywords as a property name.
			start_property_section = true;
			actnum = new int[nx][ny][nz];
			// actnum is indexed [i][j][k], while actnum_f is indexed [k][j][i] to match the voxet
			// layout.
			actnum_f = new float[nz][ny][nx];
			for (int k = 0; k < nz; k++)
				for (int j = 0; j < ny; j++)
					for (int i = 0; i < nx; i++) {
						float v = ast.readFloat();
						actnum[i][j][k] = Math.round(v);
						actnum_f[k][j][i] = v;
					}
			keywords.add(ACTNUM);
		} else {
			if (start_property_section)
				keywords.add(keyword);
		}

	}
	
	//eclipse zcorn input only
	private void calcdxdyandtopgrid() {
		Vector3f t;

		
		CoordLine zc0 = coordLine[0][0];
		CoordLine zcx = coordLine[nx][0];
		CoordLine zcy = coordLine[0][ny];
		
		t = new Vector3f(zcx.p1);
		t.sub(new Vector3f(zc0.p1));
		// For example, top points 1000 apart with nx 20 give dx = 50.
		dx = t.length() / (1.0 * nx);
		
		t = new Vector3f(zcy.p1);
		t.sub(new Vector3f(zc0.p1));
		dy= t.length() / (1.0 * ny);


		topgrid_f = new float[nx][ny];
		thickness_f = new float[nz][ny][nx];

		double z1=0,z2=0;
		
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				
				// This repair pass runs before the thickness pass, so the thicknesses are computed
				// from the repaired corners.
				for (int k = 0; k < nz; k++) {
					//mean z of plane
					z1 = 0.25 * (zcornLine[i][j].zc1[2*k] + zcornLine[i][j].zc2[2*k] + zcornLine[i][j].zc3[2*k]
							+ zcornLine[i][j].zc4[2*k]);
					z2 = 0.25 * (zcornLine[i][j].zc1[2*k+1] + zcornLine[i][j].zc2[2*k+1] + zcornLine[i][j].zc3[2*k+1]
							+ zcornLine[i][j].zc4[2*k+1]);
					double th = (z2 - z1);
					
					if (th < 0) {
						
						//negative thickness in an inactive cell: repair the zcorn lines
						
						if (actnum[i][j][k] == 0) {
							double[] zc1 = zcornLine[i][j].zc1;
						
							double[] zc2 = zcornLine[i][j].zc2;
								
							double[] zc3 = zcornLine[i][j].zc3;
							double[] zc4 = zcornLine[i][j].zc4;
								
							checkLine(zc1,i,j);
								
							checkLine(zc2,i,j);
								
							checkLine(zc3,i,j);
								
							checkLine(zc4,i,j);
								
						} else {
							logger.debug("error illegal thickness for cell : " + th + "    i " + i + "  j " + j + "  k "
									+ k);
						}
					}
				}
			}
		}
	
		
		//determine top grid (top face)
		
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				// The top grid is the mean of the four corners at index 0, the top of layer 0. It
				// is indexed [i][j].
				topgrid_f[i][j] = (float) (0.25 * (zcornLine[i][j].zc1[0] + zcornLine[i][j].zc2[0]
						+ zcornLine[i][j].zc3[0] + zcornLine[i][j].zc4[0]));
				
				for (int k = 0; k < nz; k++) {
					
					//mean z of plane
					 z1 = 0.25 * (zcornLine[i][j].zc1[2*k] + zcornLine[i][j].zc2[2*k] + zcornLine[i][j].zc3[2*k]
							+ zcornLine[i][j].zc4[2*k]);
					 z2 = 0.25 * (zcornLine[i][j].zc1[2*k+1] + zcornLine[i][j].zc2[2*k+1] + zcornLine[i][j].zc3[2*k+1]
								+ zcornLine[i][j].zc4[2*k+1]);
					
					thickness_f[k][j][i] = (float) (z2 - z1);
				}
			}
		}

		// THICKNESS is listed as a property even though the file has no such keyword;
		// getPropertyVoxet serves it from thickness_f.
		keywords.add(THICKNESS);

	}

	/**
	 * Checks the z values of a grid line and connects inactive cells to the z values of neighbouring cells
	 * 
	 * 
	 * @param zc1 grid cell zcorn line
	 * @param i column
	 * @param j row
	 */
	private void checkLine(double zc1[], int i, int j) {
		boolean found = false;

		boolean connecttotop = true;

		// For each run of inactive layers, the first layer's bottom is moved to the top of the
		// nearest active layer below it, or to layer nz-1 if none is active. The following layers
		// in the run collapse to zero thickness. For example, nz 4 with actnum 1,0,0,1: layer 1
		// ends at the top of layer 3, and layer 2 becomes flat at that depth.
		for (int k = 0; k < nz; k++) {
			if (actnum[i][j][k] == 0) {
				if (connecttotop) {
					//search for the nearest active cell below
					int ifound = nz - 1;
					int ki=k;
					while (ki < (nz - 1)) {
						ki += 1;
						if (actnum[i][j][ki] == 1) {
							ifound = ki;
							break;
						}
					}
					zc1[2 * k + 1] = zc1[2 * ifound];
					connecttotop = false;
				} else {
					zc1[2 * k] = zc1[2 * (k - 1) + 1];
					zc1[2 * k + 1] = zc1[2 * k];
				}

				found = true;
			} else {
				connecttotop = true;
			}

		}
		int ks=2;

	}

	/**
	 * The whole file is re-read, and values are stored [k][j][i] with i fastest. Layers not found
	 * stay 0, and an exception leaves the array partly filled.
	 */
	private float[][][] readSingleProperty(String key) {

		float propertyValues[][][] = new float[nz][ny][nx];

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filename);

			EclipseAsciiStream ast = new EclipseAsciiStream(inputStream, 4096+2);
			ast.setCommentType("--");
			ast.skipTag("NOECHO");
			ast.skipTag("/");
			String keyword = ast.readString();
			while (!keyword.equalsIgnoreCase("ECHO")) {

				if (keyword.equals("INCLUDE")) {
					String path = ast.readString();

					try {
						
						//relative file name
						File f = new File(filename);
						InputStream inputStream2 = new FileInputStream(new File(f.getParentFile(), path.substring(1, path.length()-1)));
						try {
							EclipseAsciiStream ast2 = new EclipseAsciiStream(inputStream2, 4096+2);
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
						} finally {
							inputStream2.close();
						}
					} catch (FileNotFoundException e) {
						logger.debug(path+" not found");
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
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("Ex", e);
				}
			}
		}

		return propertyValues;
	}

	public static void main(String[] args) {

		String f = "R:\\_user\\pinch_out.GRDECL";
		EclipseGrid egr = new EclipseGrid(f);
		

		Vector<String> kws = egr.keywords;

		logger.debug(String.valueOf(kws));
		
		for (String kw : kws) {
			Voxet v = egr.getPropertyVoxet(kw);

			v.setFileName("R:\\_user\\" + kw);
			v.setUnknown(-999.25f);
			VoxetWriter.write(v);
			
		}
		

	}

	public CoordLine[][] getCoordLine() {
		return coordLine;
	}
	
	public ZcornLine[][] getZcornLine() {
		return zcornLine;
	}

}
