/*
 * Turns a list of names, each either a number or the name of a SmartGrid in grids, into values at
 * a point. setGrids must come before initGridOrValue, which fills isgrid and values; both
 * getGridOrValue methods then read those arrays. Grid samples that are not defined come back as
 * UNDEFINED. write_clippedinput writes each grid, masked by an active grid, to its own file.
 */
package tno.geoenergy.data.grid;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.SmartGrid;

public class GridFunctions  {
	private static final Logger logger = LoggerFactory.getLogger(GridFunctions.class);
	/**
	 * Sentinel returned where a grid has no defined value at the point.
	 */
	public static final double UNDEFINED=-1.23450000158515412e37;

	public SmartGrid[] grids=null;
	/**
	 * Parallel to the names: index into grids, or -1 to use values at the same position.
	 */
	public int isgrid[]=null;
	double values[]=null;

	public GridFunctions () {}

	public String[] initGridOrValue(String name[],boolean ignore_error) throws Exception {
		String s[] = new String[name.length];
		int nnames=name.length;

		// Only logs; a name that is not a number still needs grids for the lookup below.
		if (grids==null) logger.debug("grids should be filled with all available grids");


		// The arrays are reused when the count is unchanged.
		if (isgrid==null || isgrid.length!=nnames) {
			isgrid = new int[nnames];
			values = new double[nnames];
		}

		for (int i=0;i<nnames;i++) {
			try {
				// A name such as "3.5" parses and becomes a constant; anything else falls to the
				// grid lookup.
				values[i] = Double.parseDouble(name[i]);
				s[i]=null;
				isgrid[i]=-1;
			}
			catch (Exception e){
				isgrid[i]=-1;
				isgrid[i]=gridsIndexOf(grids,name[i]);
				s[i]=null;
				// With ignore_error, the unresolved name is returned at its position; resolved
				// entries stay null.
				if (isgrid[i]<0) {
					if (!ignore_error) throw new Exception("GridFunctions   checkGridOrValue  could not find name : "+name[i]+"\n"+
							" in the list of grid names");
					else s[i] = name[i];
				}
			}
		}
		return s;
	}
	

	/**
	 * Linear scan; the first exact name match wins.
	 */
	private static int gridsIndexOf(SmartGrid[] grids,String name) {
		for (int i=0;i<grids.length;i++) {
			if (grids[i].getName().equals(name)) return i;
		}
		return -1;
	}

	public double[] getGridOrValue(double x,double y) {
		double ret;
		double retval[]=new double[isgrid.length];

		for (int k=0;k<isgrid.length;k++) {
			// return one value in case it is a value
			if (isgrid[k]<0)   ret = values[k];
			else {

				// retrieve from grid
				SmartGrid g= grids[isgrid[k]];

				ret = g.m_Grid.getValueAtxy((float)x, (float)y);
				// Each entry is checked on its own, so one undefined grid does not affect the
				// others.
				boolean isUndefined = !grids[isgrid[k]].m_Grid.defined((float) ret);
				if (isUndefined) {
					ret =  UNDEFINED;
				}
			}

			retval[k]=ret;
		}


		return retval;

	}


	/**
	 * Once one grid is undefined, rejectwell stays true and later entries repeat UNDEFINED. With
	 * names 2.0, A, B and A undefined at the point, the result is 2.0, UNDEFINED, UNDEFINED.
	 */
	public double[] getGridOrValue(double x,double y,boolean clip) {

		double ret=0.1;
		boolean rejectwell=false;

		double retval[]=new double[isgrid.length];

		for (int k=0;k<isgrid.length;k++) {

			if (!rejectwell) {
				// return one value in case it is a value
				if (isgrid[k]<0)   ret = values[k];
				else {

					// retrieve from grid
					SmartGrid g= grids[isgrid[k]];

					ret = g.m_Grid.getValueAtxy((float)x, (float)y, clip);


					rejectwell = !grids[isgrid[k]].m_Grid.defined((float) ret);
					if (rejectwell) {
						ret =  UNDEFINED;
					}
				}

			}

			retval[k]=ret;
		}
		return retval;
	}

	public static void writeAsciiGrids(SmartGrid grid, String powername) {
		Grid outputgrid = grid.getAsGrid();
		outputgrid.determine_low_high();

		outputgrid.setDataFormat("SURFER");

		outputgrid.setFileName(powername+".grd");

		try {
			// The output goes to powername plus .zmap; exceptions are only logged.
			GridParser.writeGridToFile(outputgrid,powername+".zmap");	
		} catch (Exception e) {
			logger.error("Ex",e);
		}

	}

	public void write_clippedinput(String clippeddir,SmartGrid gclip,SmartGrid active ) {

		SmartGrid g=null;
		logger.debug(" number of grids "+ isgrid.length);
		for (int k=0;k<grids.length;k++) {
			g= grids[k];



			// gclip is reused for every grid, so each pass overwrites its values and unknown
			// marker.
			gclip.unknown=g.m_Grid.unknown;
			for (int i=0;i<gclip.nx;i++) {
				for (int j=0;j<gclip.ny;j++) {
					float x = gclip.originx+i*gclip.dx;
					float y = gclip.originy+j*gclip.dy;

					// Only cells where active is 1, within 0.001, take the grid's value; the rest
					// get unknown. active must cover nx by ny.
					if ( Math.abs(active.values[i][j] - (float)1.0 )<0.001f ) {
						float v = g.m_Grid.getValueAtxy(x, y);
						if (g.m_Grid.defined(v)) {
							gclip.values[i][j] = g.m_Grid.getValueAtxy(x, y);
						} else {
							gclip.values[i][j]= gclip.unknown;
							logger.debug("WRITE CLIPPED GRIDS UNEXPECTED UNDEFINED VALUE FOR "+g.getName());
						}

					}
					else gclip.values[i][j] = gclip.unknown;
				}

			}
			String fname1 = g.getName();


			File f = new File(fname1);
			String fname = f.getName();

			// Keeps the base name up to its first dot, so "/data/top.grd" is written as
			// clippeddir/top. A name starting with a dot is kept whole.
			int ioff = fname.indexOf(".");

			if (ioff >0) {
				fname=fname.substring(0,ioff);
			}


			writeAsciiGrids(gclip,clippeddir+"/"+fname);

		}

	}
	public SmartGrid[] getGrids() {
		return grids;
	}
	public void setGrids(SmartGrid[] grids) {
		this.grids = grids;
	}

}
