package tno.geoenergy.data.eclipsegrid;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

import javax.vecmath.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.util.EclipseAsciiStream;

/**
 * Reads core grid information from an ECLIPSE 100 .GRDECL file. Main input
 * variable is a Zcorn field.
 */
public class EclipseGridReader {
	private static final Logger logger = LoggerFactory
			.getLogger(EclipseGridReader.class);

	/**
	 * Each pair is read twice, so mapx and mapy end up holding the third and fourth MAPAXES
	 * numbers.
	 */
	double mapx = 0., mapy = 0.;
	int nx = 0, ny = 0, nz = 0;
	CoordLine[][] coordLine = null;
	ZcornLine[][] zcornLine = null;
	double[][] topgrid = null;
	float[][] topgrid_f = null;
	double[][][] thickness = null;
	float[][][] thickness_f = null;
	int[][][] actnum = null;
	float[][][] actnum_f = null;
	HashMap<String, float[][][]> properties = new HashMap<String, float[][][]>();
	private double dx;
	private double dy;

	public Set getPropertyNames() {
		return properties.keySet();
	}

	public Grid getTopGrid() {
		Grid g = new Grid();
		g.nx = nx;
		g.ny = ny;
		// The origin is at a cell centre. With mapx 0 and dx 100, x is 50; with mapy 1000, ny 10
		// and dy 100, y is 1000 - 950 = 50.
		g.originx = (float) (mapx + 0.5 * dx);
		g.originy = (float) (mapy - (ny - 0.5) * dy);
		g.dx = (float) dx;
		g.dy = (float) dy;
		g.unknown = -999.25f;

		// The reader's array is shared, not copied, and indexed [i][j].
		g.values = topgrid_f;
		return g;
	}

	public Voxet getThickness() {
		return getPropertyVoxet("THICKNESS");
	}
	public Voxet getActnum() {
		return getPropertyVoxet("ACTNUM");
	}

	public Voxet getPropertyVoxet(String propertyKey) {
		Voxet v = new Voxet();
		v.setNx(nx);
		v.setNy(ny);
		v.setNz(nz);
		v.setOriginx((float) (mapx + 0.5 * dx));
		v.setOriginy((float) (mapy - (ny - 0.5) * dy));
		v.setOriginz(0f);
		v.setDx((float) (dx));
		v.setDy((float) (dy));
		// Layers are indexed by k with unit spacing rather than by depth.
		v.setDz(1f);
		
		// start empty
		v.setValues(new float[nz][ny][nx]);
		
		// A null key leaves the zero-filled array. An unknown key sets the values to null, since
		// the map has no entry for it.
		if (propertyKey!=null){
			v.setPropName(propertyKey);
			v.setFileName("*"+propertyKey);
			v.setValues(properties.get(propertyKey));
		}
		
		return v;
	}

	public Voxet getGeomVoxet() {
		return getPropertyVoxet(null);
	}
	
	public EclipseGridReader(String filename) {
		InputStream inputStream = null;
		try {
			logger.debug("reading eclipse file " + filename);

			// first read the mapaxis
			inputStream = new FileInputStream(filename);
			EclipseAsciiStream ast = new EclipseAsciiStream(inputStream, 4098);
			ast.setCommentType("--");
			// Keywords are looked up in this order on one stream, so the file must keep MAPAXES,
			// SPECGRID, COORD, ZCORN, ACTNUM, the properties and then ECHO in that order.
			ast.skipTag("MAPAXES");
			mapx = ast.readFloat();
			mapy = ast.readFloat();
			mapx = ast.readFloat();
			mapy = ast.readFloat();
			// skip the rest;

			ast.skipTag("SPECGRID");
			// Sizes are read as floats and rounded.
			nx = Math.round(ast.readFloat());
			ny = Math.round(ast.readFloat());
			nz = Math.round(ast.readFloat());
			// There is one pillar per cell corner, hence (nx+1) by (ny+1).
			coordLine = new CoordLine[nx + 1][ny + 1];
			ast.skipTag("COORD");
			ast.skipTag("COORD");
			// In the file i varies fastest, then j.
			for (int j = 0; j < ny + 1; ++j) {
				for (int i = 0; i < nx + 1; ++i) {
					double x1 = ast.readFloat();
					double y1 = ast.readFloat();
					double z1 = ast.readFloat();
					double x2 = ast.readFloat();
					double y2 = ast.readFloat();
					double z2 = ast.readFloat();
					coordLine[i][j] = new CoordLine(x1, y1, z1, x2, y2, z2);
				}
			}
			ast.skipTag("ZCORN");
			zcornLine = new ZcornLine[nx][ny];
			// first read all zcorn values from the file
			double[][][] zcorn = new double[nx * 2][ny * 2][nz * 2];
			for (int k = 0; k < 2 * nz; ++k) {
				for (int j = 0; j < 2 * ny; ++j) {
					for (int i = 0; i < 2 * nx; ++i) {
						zcorn[i][j][k] = ast.readFloat();
					}
				}
			}
			for (int j = 0; j < ny; ++j) {
				// Each column takes the four corner series zcorn[2i][2j], [2i+1][2j], [2i][2j+1]
				// and [2i+1][2j+1].
				for (int i = 0; i < nx; ++i) {
					// create the zcornline object and store it in the grid.
					zcornLine[i][j] = new ZcornLine(nz, zcorn[2 * i][2 * j],
							zcorn[2 * i + 1][2 * j], zcorn[2 * i][2 * j + 1],
							zcorn[2 * i + 1][2 * j + 1]);
				}
			}
			// read the actnum
			ast.skipTag("ACTNUM");
			// Two layouts are kept: actnum is [i][j][k], while actnum_f is [k][j][i] as used by
			// Voxet.
			actnum = new int[nx][ny][nz];
			actnum_f = new float[nz][ny][nx];
			for (int k = 0; k < nz; ++k) {
				for (int j = 0; j < ny; ++j) {
					for (int i = 0; i < nx; ++i) {
						float v = ast.readFloat();
						actnum[i][j][k] = Math.round(v);
						actnum_f[k][j][i] = v;
					}
				}
			}
			properties.put("ACTNUM", actnum_f);
			// Each keyword's data ends with "/".
			ast.skipTag("/");
			// read other properties until the ECHO keyword

			String propertyName = ast.readString();

			// Every property until ECHO must supply nx*ny*nz values. The ECHO comparison ignores
			// case.
			while (!propertyName.equalsIgnoreCase("ECHO")) {

				float[][][] propertyValues = new float[nz][ny][nx];
				for (int k = 0; k < nz; ++k) {
					for (int j = 0; j < ny; ++j) {
						for (int i = 0; i < nx; ++i) {
							propertyValues[k][j][i] = ast.readFloat();
						}
					}
				}

				properties.put(propertyName, propertyValues);
				ast.skipTag("/");
				propertyName = ast.readString();
			}
			ast.close();
			
			// Needs coordLine, zcornLine and actnum, so it must run after all reading.
			getdxdyandtopgrid();

		} catch (Exception e) {
			// A missing or unreadable file, or one cut short, leaves no usable reader.
			throw new IllegalStateException("reading eclipse file " + filename, e);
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

	private void getdxdyandtopgrid() {
		CoordLine zc0 = coordLine[0][0];
		CoordLine zcx = coordLine[nx][0];
		CoordLine zcy = coordLine[0][ny];
		// getP1 returns the stored point, so the subtraction is done on a copy.
		Vector3f t = new Vector3f(zcx.getP1());
		t.sub(new Vector3f(zc0.getP1()));
		// Cell size is the pillar distance divided by the cell count, e.g. 1000 over 10 cells
		// gives 100.
		dx = t.length() / (1.0*nx);
		t = new Vector3f(zcy.getP1());
		t.sub(new Vector3f(zc0.getP1()));
		dy = t.length() / (1.0*ny);

		topgrid = new double[nx][ny];
		topgrid_f = new float[nx][ny];
		thickness = new double[nx][ny][nz];
		thickness_f = new float[nz][ny][nx];
		double z1 = 0, z2 = 0;
		
		// check for negative thickness in the grid
		for (int j = 0; j < ny; ++j) {
			for (int i = 0; i < nx; ++i) {
				for (int k = 0; k < nz; ++k) {
					//get the 4 z values
		            z1 = .25 * (zcornLine[i][j].zc1[2 * k]
		                    + zcornLine[i][j].zc2[2 * k] + zcornLine[i][j].zc3[2 * k]
		                    + zcornLine[i][j].zc4[2 * k]);
		            // z1 is the mean of the cell's four top corners and z2 the mean of its four
		            // bottom corners.
		            z2 =.25*(zcornLine[i][j].zc1[2*k+1] + zcornLine[i][j].zc2[2*k+1]+zcornLine[i][j].zc3[2*k+1]+zcornLine[i][j].zc4[2*k+1]);
		            double th = z2-z1;
		            if (th < 0 ){
		            	// if actnum[i][j][k] is not 0 than the reported zcorn value is correct, but is not geometrical correct
		            	if (actnum[i][j][k]==0){
		            		double [] zc1 = zcornLine[i][j].zc1; 
		            		double [] zc2 = zcornLine[i][j].zc2; 
		            		double [] zc3 = zcornLine[i][j].zc3; 
		            		double [] zc4 = zcornLine[i][j].zc4; 
		            	    checkLine(zc1,i,j);
		            	    checkLine(zc2,i,j);
		            	    checkLine(zc3,i,j);
		            	    checkLine(zc4,i,j);
		            	} else {
		            		logger.debug("error illegal thickness for cell : "+th+"    i "+i+"  j "+j+"  k "+k);  
		            	}
		            }
				}
			}
		}
		
		for (int j = 0; j < ny; ++j) {
			for (int i = 0; i < nx; ++i) {
				// The top is the mean first corner value, which is the top of layer 0.
				topgrid[i][j] = .25
						* (zcornLine[i][j].zc1[0] + zcornLine[i][j].zc2[0]
								+ zcornLine[i][j].zc3[0] + zcornLine[i][j].zc4[0]);
				topgrid_f[i][j] = (float) (.25 * (zcornLine[i][j].zc1[0]
						+ zcornLine[i][j].zc2[0] + zcornLine[i][j].zc3[0] + zcornLine[i][j].zc4[0]));
				for (int k = 0; k < nz; ++k) {
		            z1 = .25 * (zcornLine[i][j].zc1[2 * k]
		                    + zcornLine[i][j].zc2[2 * k] + zcornLine[i][j].zc3[2 * k]
		                    + zcornLine[i][j].zc4[2 * k]);
		            z2 =.25*(zcornLine[i][j].zc1[2*k+1] + zcornLine[i][j].zc2[2*k+1]+zcornLine[i][j].zc3[2*k+1]+zcornLine[i][j].zc4[2*k+1]);					
		            thickness[i][j][k] = z2 - z1;
		            // Uses the [k][j][i] layout to match the Voxet values.
		            thickness_f[k][j][i] = (float)(z2-z1);
				}
			}
		}
		properties.put("THICKNESS", thickness_f);
	}

	/**
	 * Edits the corner array in place. The first inactive cell of a run gets as its bottom the top
	 * of the nearest active cell below it, or of nz-1 when there is none. The rest of the run
	 * collapses to zero thickness at that depth. With actnum 1,0,0,1, cell 1's bottom becomes cell
	 * 3's top, and cell 2 takes cell 1's bottom as both top and bottom.
	 */
	private void checkLine(double[] zc1, int i, int j) {
		// this method can be used to correct the negative thickness issue in eclipse files
		boolean found = false;
		boolean connecttotop = true;
		for (int k = 0; k < nz; ++k) {
			if (actnum[i][j][k]==0){
				if (connecttotop){
				// action required. search lower for an active cell
					int ifound = nz-1;
					int ki = k;
					while (ki<nz-1){
						ki++;
						if (actnum[i][j][ki]==1) {
							ifound = ki;
							break;
						}
					}
					zc1[2 * k +1 ] = zc1[2 * ifound];
					connecttotop = false;
				} else {
					zc1[2*k]   = zc1[2 * (k-1) +1];
					zc1[2*k+1] = zc1[2*k];
				}
				found = true;
			} else {
				connecttotop = true;				
			}
		}
		int ks = 2;
	}

	public void getGrid3D() {
	}

	public EclipseGridReader() {
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String f = "D:\\Projects\\DC2D3D\\export\\berkel_simple2.GRDECL";
		EclipseGridReader egr = new EclipseGridReader(f);
		logger.debug(String.valueOf(egr.getPropertyNames()));
		logger.debug(egr.nx + " " + egr.ny + " " + egr.nz);
		logger.debug(egr.dx + " " + egr.dy);
		double ox = egr.mapx + .5 * egr.dx;
		double oy = egr.mapy - (egr.ny-  .5) * egr.dy;
		double mx = (ox + egr.dx * egr.nx);
		double my = (oy + egr.dy * egr.ny);
		logger.debug(ox + " " + oy);
		logger.debug(mx + " " + my);
	}

}
