package tno.geoenergy.data;

import edu.mines.jtk.dsp.Sampling;
import edu.mines.jtk.interp.Gridder2;
import edu.mines.jtk.interp.NearestGridder2;
import edu.mines.jtk.interp.SibsonGridder2;
import edu.mines.jtk.interp.SplinesGridder2;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.grid.Grid;

/**
 * A regular 3D grid of values, indexed as values[k][j][i], with one or more named properties.
 */
public class Voxet {

	private static final Logger logger = LoggerFactory.getLogger(Voxet.class);

	// this class contains a list with all properties as imported
	HashMap<String, VoxetProperty> propertyList = new HashMap<>();

	public HashMap<String, VoxetProperty> getPropertyList() {
		return propertyList;
	}

	public static final float UNKNOWN = 99999;
	private static final int IPLUS = 0;
	private static final int IMIN = 1;
	private static final int JPLUS = 2;
	private static final int JMIN = 3;
	private static final int KPLUS = 4;
	private static final int KMIN = 5;

	private int nx; // nr cells in x - direction
	private int ny; // nr cells in y - direction
	private int nz; // nr cells in z - direction

	private float originx;      // minx or max x, depending on DX sign
	private float originy;      // miny or max y, depending on DY sign 
	private float originz;      // minz

	private float dx;           // x node spacing
	private float dy;           // y node spacing
	private float dz;           // z node spacing

	private float azimuth;      // passed on to extracted grids

	private float unknown;      // value marking undefined cells
	private float[][][] values;

	private boolean USEAZIMUTH = false;

	private float min;
	private float max;

	public static int IDIR = 0;
	public static int JDIR = 1;
	public static int KDIR = 2;

	/**
	 * Threshold for the sign tests, so a product must be clearly positive to count as same sign.
	 */
	static float TINY = 1e-20F;

	String fileName;
	private String propName;

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileNamePath() {
		return fileName + ".vo";
	}

	public float getUnknown() {
		return unknown;
	}

	public void setUnknown(float unknown) {
		this.unknown = unknown;
	}

	public float[][][] getValues() {
		return values;
	}

	//for .egrid export
	//  flattened in k, j, i order (i fastest): see also this.getPropertyValues
	public float[] get1DFloatArrayValuesForEgrid() {
		// Position of cell (i,j,k) is (k*ny + j)*nx + i.
		float[] values1DFloat = new float[nx * ny * nz];

		int floatIndex = 0;
		for (int k = 0; k < nz; k++) {
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					values1DFloat[floatIndex] = values[k][j][i];
					floatIndex++;
				}
			}
		}
		return values1DFloat;
	}

	public void setValues(float[][][] values) {
		// The dimensions must already match the array, because getMinMax reads nz by ny by nx
		// cells from it.
		this.values = values;
		getMinMax();
	}

	public Voxet() {
	}

	public Voxet(Voxet v, String newfilename, String newpropname) {
		// make a copy of voxet v with a different
		// file name and propertyname
		setDz(v.dz);
		setFileName(newfilename);
		setOriginx(v.originx);
		setOriginy(v.originy);
		setOriginz(v.originz);

		setDx(v.dx);
		setDy(v.dy);

		setNx(v.nx);
		setNy(v.ny);
		setNz(v.nz);
		setUnknown(v.unknown);

		setPropName(newpropname);
		// setValues must come before the copy because getValues() below returns this new array.
		// The element copy leaves v's array unshared.
		float[][][] values = new float[v.getNz()][v.getNy()][v.getNx()];
		setValues(values);
		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNy(); j++) {
				for (int k = 0; k < getNz(); k++) {
					getValues()[k][j][i] = v.getValues()[k][j][i];
				}
			}
		}
		getMinMax();
		addPropertyToList();
	}


    /**
     * Fills undefined cells from their defined neighbours, without barriers.
     */
    public void fillHoles(int niter, int niter2, boolean copy, boolean doxy, boolean doz, int excludesign, boolean limitboundaries, boolean[][][] active, boolean[][][] filter) {

        fillHoles(niter, niter2, copy, doxy, doz, excludesign, limitboundaries, active,filter, null, null);
    }

    //	niter: number of iterations filling holes
    //	niter2: number of smoothing iterations over the filled cells
    //	copy: copy value from last found neighbor to hole instead of averaging
    //	doxy: do fill in interpolation of XY direction
    //	doz: do fill in interpolation in Z direction
    //	excludesign: 0 means take all values; 1 excludes positive, -1 excludes negative neighbour values
    //	limitboundaries: set values outside of the i,j area defined by the input (not filled) values to unknown
    //	active: optionally only the cells where active is true will be filled
    //	filter: optionally only neighbours where filter is true are used
    //	ibarrier, jbarrier: optional barriers (e.g. faults) between neighbours in i and j direction

    public void fillHoles(int niter, int niter2, boolean copy, boolean doxy, boolean doz, int excludesign,
                          boolean limitboundaries, boolean[][][] active, boolean[][][] filter, boolean[][] ibarrier, boolean[][] jbarrier) {

        int imin = nx;
        int imax = 0;
        int jmin = ny;
        int jmax = 0;
        // Returning here also skips the smoothing and boundary steps, so niter2 and
        // limitboundaries have no effect when niter <= 0.
        if (niter <= 0) {
            return;
        }
        // The masks here (defined, allowed, filter, active) are indexed [i][j][k], while values is
        // [k][j][i].
        boolean[][][] defined = new boolean[nx][ny][nz];
        boolean[][][] allowed = new boolean[nx][ny][nz];
        boolean fillfilter = false;

        // without a filter, all cells may be used
        if (filter == null) {
            filter = new boolean[nx][ny][nz];
            fillfilter = true;
        }

        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    // defined[] is a snapshot of the input, so the smoothing step below only
                    // changes cells that were undefined before filling.
                    defined[i][j][k] = defined(values[k][j][i]);
                    if (fillfilter) {
                        filter[i][j][k] = true;
                    }
                    // Track the i,j bounding box of input-defined cells over all layers;
                    // limitboundaries clears everything outside it.
                    if (defined[i][j][k]) {
                        imin = Math.min(imin, i);
                        imax = Math.max(imax, i);
                        jmin = Math.min(jmin, j);
                        jmax = Math.max(jmax, j);
                    }
                }
            }
        } // end loop over all cells

        //iterative procedure to fill holes from their neighbours
        for (int iter = 0; iter < niter; iter++) {

            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        // allowed: undefined and (no active mask or cell is active)
                        allowed[i][j][k] = (!defined(values[k][j][i])) && (active == null || active[i][j][k]);
                        if (allowed[i][j][k]) {
                            boolean ok = false;
                            if (doxy) { // check if there is a usable neighbour in one of the directions
                                if (!ok && i > 0) {
                                    ok = isOk(excludesign, filter,k,j,i,IMIN);
                                }
                                if (!ok && i < nx - 1) {
                                    ok = isOk(excludesign, filter,k,j,i,IPLUS);
                                }
                                if (!ok && j > 0) {
                                    ok = isOk(excludesign, filter,k,j,i,JMIN);
                                }
                                if (!ok && j < ny - 1) {
                                    ok = isOk(excludesign, filter,k,j,i,JPLUS);
                                }
                            }
                            if (doz) {
                                if (!ok && k > 0) {
                                    ok = isOk(excludesign, filter,k,j,i,KMIN);
                                }
                                if (!ok && k < nz - 1) {
                                    ok = isOk(excludesign, filter,k,j,i,KPLUS);
                                }
                            }
                            // isOk ignores barriers. An allowed cell whose only usable neighbours
                            // lie behind a barrier gets ncount 0 below and stays undefined.
                            allowed[i][j][k] = ok;
                        }// end loop over allowed
                    }
                }
            }

            // interpolation of data into the allowed hole cells

            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        // values are updated in place. A cell's average can include a neighbour
                        // filled earlier in this same sweep, so results depend on the i, j, k loop
                        // order.
                        if (allowed[i][j][k]) {// if allowed, sum the usable neighbours of this position (k,j,i)
                            int ncount = 0;
                            float sum = 0;
                            float v = 0;
                            if (doxy) {
                                if (possibleconnection(i,j,k,IPLUS,filter,ibarrier,jbarrier,excludesign)) {
                                    v = values[k][j][i + 1];
                                    sum += v;
                                    ncount += 1;
                                }
                                if (possibleconnection(i,j,k,JPLUS,filter,ibarrier,jbarrier,excludesign)) {
                                    v = values[k][j + 1][i];
                                    sum += v;
                                    ncount += 1;
                                }
                                if (possibleconnection(i,j,k,IMIN,filter,ibarrier,jbarrier,excludesign)) {
                                    v = values[k][j][i - 1];
                                    sum += v;
                                    ncount += 1;
                                }
                                if (possibleconnection(i,j,k,JMIN,filter,ibarrier,jbarrier,excludesign)) {
                                    v = values[k][j - 1][i];
                                    sum += v;
                                    ncount += 1;
                                }
                            }

                            if (doz) {
                                if (possibleconnection(i,j,k,KMIN,filter,ibarrier,jbarrier,excludesign)) {
                                    v = values[k - 1][j][i];
                                    sum += v;
                                    ncount += 1;
                                }
                                if (possibleconnection(i,j,k,KPLUS,filter,ibarrier,jbarrier,excludesign)) {
                                    v = values[k + 1][j][i];
                                    sum += v;
                                    ncount += 1;
                                }
                            }

                            if (ncount > 0) {
                                // fill if the hole cell has one or more usable neighbours
                                if (copy) {
                                    // v holds the last neighbour accepted, in the order IPLUS,
                                    // JPLUS, IMIN, JMIN, KMIN, KPLUS. If both IPLUS and KPLUS are
                                    // usable, the KPLUS value is copied.
                                    values[k][j][i] = v;
                                } else {
                                    values[k][j][i] = sum / ncount;
                                }
                            }
                        }
                    }
                }
            }

        }//end of loop with niter for filling holes


        //iterative procedure to smooth the cells that were NOT defined in the input but are filled now

        for (int iter = 0; iter < niter2; iter++) {

            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        // The smoothing uses the overload with excludesign 0, so sign exclusion
                        // does not apply here. Cells defined in the input are never changed.
                        if (!defined[i][j][k] && defined(values[k][j][i])) {// filled cell: average over its usable neighbours
                            int ncount = 0;
                            float sum = 0;
                            if (doxy) {
                                if (possibleconnection(i,j,k,IPLUS,filter,ibarrier,jbarrier)) {
                                    sum += values[k][j][i + 1];
                                    ncount += 1;
                                }
                                if (possibleconnection(i,j,k,JPLUS,filter,ibarrier,jbarrier)) {
                                    sum += values[k][j + 1][i];
                                    ncount += 1;
                                }
                                if (possibleconnection(i,j,k,IMIN,filter,ibarrier,jbarrier)) {
                                    sum += values[k][j][i - 1];
                                    ncount += 1;
                                }
                                if (possibleconnection(i,j,k,JMIN,filter,ibarrier,jbarrier)) {
                                    sum += values[k][j - 1][i];
                                    ncount += 1;
                                }
                            }

                            if (doz) {
                                if (possibleconnection(i,j,k,KMIN,filter,ibarrier,jbarrier)) {
                                    sum += values[k - 1][j][i];
                                    ncount += 1;
                                }
                                if (possibleconnection(i,j,k,KPLUS,filter,ibarrier,jbarrier)) {
                                    sum += values[k + 1][j][i];
                                    ncount += 1;
                                }
                            }

                            if (ncount > 0) {
                                values[k][j][i] = sum / ncount;
                            }
                        }
                    }// end loop k
                }//end loop j
            }//end loop i
        }

        if (!limitboundaries) {
            return;
        }

        // If the input had no defined cell, imin is still nx, so this loop sets the whole voxet to
        // unknown.
        for (int i = 0; i < imin; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    values[k][j][i] = unknown;
                }
            }
        }

        for (int i = imax + 1; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    values[k][j][i] = unknown;
                }
            }
        }

        for (int j = 0; j < jmin; j++) {
            for (int i = 0; i < nx; i++) {
                for (int k = 0; k < nz; k++) {
                    values[k][j][i] = unknown;
                }
            }
        }

        for (int j = jmax + 1; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                for (int k = 0; k < nz; k++) {
                    values[k][j][i] = unknown;
                }
            }
        }
    }


    private boolean isOk(int excludesign, boolean[][][] filter, int k, int j, int i, int IJKPLUSMIN) {

        // IJKPLUSMIN = 0 is IPLUSDIR IJKPLUSMIN = 1 is IMIN
        // IJKPLUSMIN = 2 is JPLUSDIR IJKPLUSMIN = 3 is JMIN
        // IJKPLUSMIN = 4 is KPLUSDIR IJKPLUSMIN = 5 is KMIN

        int[][] KJI = {{k, j, i + 1}, {k, j, i - 1}, {k, j + 1, i}, {k, j - 1, i}, {k + 1, j, i}, {k - 1, j, i}};


        int kk = KJI[IJKPLUSMIN][0];
        int jj = KJI[IJKPLUSMIN][1];
        int ii = KJI[IJKPLUSMIN][2];
        //check value is defined, its sign, and filter is true
        // excludesign is integer indicating the sign of the neighbour value that is NOT allowed

        return  (defined(values[kk][jj][ii]) && (values[kk][jj][ii] * excludesign < TINY) && filter[ii][jj][kk])?
                true: false;
    }


    private boolean possibleconnection(int i, int j, int k, int IJKPLUSMIN, boolean[][][] filter, boolean[][] ibarrier, boolean[][] jbarrier){

        return	possibleconnection(i, j, k, IJKPLUSMIN, filter, ibarrier, jbarrier, 0);
    }


    /**
     * Returns false at the voxet edge, so callers need no bounds check here, unlike isOk.
     */
    private boolean possibleconnection(int i, int j, int k, int IJKPLUSMIN, boolean[][][] filter, boolean[][] ibarrier, boolean[][] jbarrier, int excludesign){
        // IJKPLUSMIN = 0 is IPLUS IJKPLUSMIN = 1 is IMIN
        // IJKPLUSMIN = 2 is JPLUS IJKPLUSMIN = 3 is JMIN
        // IJKPLUSMIN = 4 is KPLUS IJKPLUSMIN = 5 is KMIN

        if ((IJKPLUSMIN==KPLUS)&&(k<nz -1)) {
            return  (( values[k+1][j][i] * excludesign < TINY)&&defined(values[k+1][j][i]) && filter[i][j][k+1]);
        }

        if ((IJKPLUSMIN==KMIN)&&(k>0)) {
            return  (( values[k-1][j][i] * excludesign < TINY)&&defined(values[k-1][j][i]) && filter[i][j][k-1]);
        }

        // ibarrier[i][j] separates column i from i+1, so the step to i-1 checks ibarrier[i-1][j].
        // jbarrier is indexed the same way along j.
        if ((IJKPLUSMIN==IPLUS)&&(i<nx -1)) {
            //possible to have a connection, check that no fault
            return  (( values[k][j][i+1] * excludesign < TINY)&&defined(values[k][j][i+1]) && filter[i+1][j][k]
                    && (ibarrier==null || !ibarrier[i][j]));
        }

        if ((IJKPLUSMIN==IMIN)&&(i>0)) {
            //possible to have a connection, check that no fault
            return  (( values[k][j][i-1] * excludesign < TINY)&&defined(values[k][j][i-1]) && filter[i-1][j][k]
                    && (ibarrier==null || !ibarrier[i-1][j]));
        }

        if ((IJKPLUSMIN==JPLUS)&&(j<ny -1)) {
            return  (( values[k][j+1][i] * excludesign < TINY)&&defined(values[k][j+1][i]) && filter[i][j+1][k]
                    && (jbarrier==null || !jbarrier[i][j]));
        }

        if ((IJKPLUSMIN==JMIN)&&(j>0)) {
            return  (( values[k][j-1][i] * excludesign < TINY)&&defined(values[k][j-1][i]) && filter[i][j-1][k]
                    && (jbarrier==null || !jbarrier[i][j-1]));
        }

        // no neighbour in this direction
        return false;
    }


    /**
     * No bounds check here. Callers must make sure the neighbour exists, because IMIN at i 0 would
     * index -1. Any other direction value returns true.
     */
    private boolean possibleconnection2D(int i, int j, int IJKPLUSMIN, boolean[][] ibarrier, boolean[][] jbarrier){
        // IJKPLUSMIN = 0 is IPLUS IJKPLUSMIN = 1 is IMIN
        // IJKPLUSMIN = 2 is JPLUS IJKPLUSMIN = 3 is JMIN
        // see private boolean possibleconnection for more notes

        if (IJKPLUSMIN==IPLUS) {
            //possible to have a connection, check that no fault
            return  ((ibarrier==null || !ibarrier[i][j]));
        }

        if ((IJKPLUSMIN==IMIN)) {
            //possible to have a connection, check that no fault
            return  ((ibarrier==null || !ibarrier[i-1][j]));
        }

        if ((IJKPLUSMIN==JPLUS)) {
            return  ((jbarrier==null || !jbarrier[i][j]));
        }

        if ((IJKPLUSMIN==JMIN)) {
            return  ((jbarrier==null || !jbarrier[i][j-1]));
        }

        return true;
    }


	
	  public float getAverageValue() {
	    	
	        return getAverageValue(0, nz-1);

	    }

	    /**
	     * Both layer bounds are inclusive. With no defined value the float division 0/0 returns
	     * NaN.
	     */
	    public float getAverageValue(int firstKLayer, int lastKLayer) {

		  float sum = 0;
		  int nValues = 0;
		  for (int i = 0; i < nx; i++) {
			  for (int j = 0; j < ny; j++) {
				  for (int k = firstKLayer; k <= lastKLayer; k++) {
					  if(defined(getValues()[k][j][i])) {						 
						  sum += values[k][j][i];
						  nValues++;
					  }
				  }
			  }

		  }
		

		  return sum/nValues;
	  }

	

	private float getXYdistance(int i, int j, int ii, int jj) {

		float xDist = getX(ii, jj) - getX(i, j);
		float yDist = getY(ii, jj) - getY(i, j);
		
		return (float) Math.sqrt(Math.pow(xDist, 2) + Math.pow(yDist, 2));
	}

	/**
	 * Interpolates each horizontal layer from its defined cells, using Sibson gridding.
	 * When minDepth differs from maxDepth, only layers whose depth in zVoxet lies in that range are done.
	 */
    public void interpolate2D(String method, Voxet zVoxet, double minDepth, double maxDepth) {
        logger.debug("Voxet 2D interpolation nx,ny: " + nx + "," + ny);

        float[] x1 = new float[nx * ny];
        float[] x2 = new float[nx * ny];
        float[] fValues = new float[nx * ny];
        float[][] interpGrid = new float[nx][ny];
        // Unit samplings from 0 put the gridding in index space, matching x1 = i and x2 = j.
        Sampling samplingX = new Sampling(nx);
        Sampling samplingY = new Sampling(ny);

       int[] activeIJ = zVoxet.getActiveIJ();
        int activeI = activeIJ[0];
        int activeJ = activeIJ[1];
        
        float z = 0;
        boolean useDepthRange = false;
        useDepthRange = (minDepth != maxDepth) ? true : false;
        
        int interpCount = 0;
        for (int k = 0; k < nz; k++) {
        	
        	// A layer's depth is read from zVoxet's active pillar only. Equal minDepth and
        	// maxDepth turn the depth range off.
        	z = (useDepthRange)? zVoxet.getValues()[k][activeJ][activeI] :  0;
        	
	        if (!useDepthRange || (z >= minDepth && z <= maxDepth)) {
	        	
	        	int index = -1;
	            for (int i = 0; i < nx; i++) {
	                for (int j = 0; j < ny; j++) {	                	
	                	
                        if (defined(values[k][j][i])) {
                            index++;
                            x1[index] = i;
                            x2[index] = j;
                            fValues[index] = values[k][j][i];
                        }	                	

	                }
	            }

		        float[] x1F = new float[index + 1];
		        float[] x2F = new float[index + 1];
		        float[] fValuesF = new float[index + 1];
		        for (int i = 0; i <= index; i++) {
		        		x1F[i] = x1[i];
		        		x2F[i] = x2[i];
		        		fValuesF[i] = fValues[i];
		        }
		        
	            // the result is always taken from Sibson gridding, whatever the method
	            Gridder2 gridder2;
	            switch(method)
	            {
                    case "nearest":
                        gridder2 = new NearestGridder2(fValuesF, x1F, x2F);
                    case "splines":
                        gridder2 = new SplinesGridder2(fValuesF, x1F, x2F);
	            }
	            
	            gridder2 = new SibsonGridder2(fValuesF, x1F, x2F);
	            
	            interpGrid = gridder2.grid(samplingX, samplingY);
	
	            for (int i = 0; i < nx; i++) {
	                for (int j = 0; j < ny; j++) {
	                    // The gridded array is indexed [j][i]. Every cell of the layer is
	                    // overwritten, including cells that were defined.
	                    values[k][j][i] = interpGrid[j][i];
	                }
	            }
	
	            interpCount++;
	            
	        }// end check on useDepthRange
        }//end loop over z layers
    }

    // collecting adjacent cells with targetvalues +- 0.001
    private void collectCells(float targetval, int i, int j, int k, Vector<int[]> ijkcells, boolean[][][] traversed) {

        boolean ok = (i < nx && j < ny && k < nz && i >= 0 && j >= 0 && k >= 0);
        if(! ok) return;

        if (!traversed[i][j][k]) {//not traversed yet
            traversed[i][j][k] = true;

            if (defined(values[k][j][i])) { // value exists at this location
                if (Math.abs(values[k][j][i] - targetval) < 0.001) {// nearby to target value
                    int[] ijk = {i, j, k};
                    ijkcells.add(ijk);

                    //call all 6 directions
                    collectCells(targetval, i + 1, j, k, ijkcells, traversed);
                    collectCells(targetval, i - 1, j, k, ijkcells, traversed);
                    collectCells(targetval, i, j - 1, k, ijkcells, traversed);
                    collectCells(targetval, i, j + 1, k, ijkcells, traversed);
                    collectCells(targetval, i, j, k - 1, ijkcells, traversed);
                    collectCells(targetval, i, j, k + 1, ijkcells, traversed);
                }

            }
        }
    }



	/**
	 * The test is strict, so zero never shares a sign and signsource 0 always gives false.
	 */
	public static boolean samesign(float f, int signsource) {
		return (f*signsource > TINY);
	}

	public void setAzimuth(double a) {

		azimuth = (float) a;

		// Until this is called, extracted grids get no azimuth.
		USEAZIMUTH = true;
	}

	public float getX(int i, int j, int k) {

		return  (originx + i * dx);
	}
	public float getY(int i, int j, int k) {

		return (originy + j * dy);
	}
	public float getZ(int i, int j, int k) {

		return  (originz + k * dz);
	}	

	public void getMinMax() {

		float val;
		min = (float) 1.0e38;
		max = (float) -1.0e38;
		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNy(); j++) {
				for (int k = 0; k < getNz(); k++) {
					val = getValues()[k][j][i];
					if (defined(val)) {
						if (val > max) {
							max = val;
						}
						if (val < min) {
							min = val;
						}
					}
				}
			}
		}

		// min and max are widened beyond the data range, so they are not the exact extremes.
		max += 0.1*(max - min);
		min -= 0.1*(max - min);
	}

	public void printValues() {
		logger.debug(" origin " +  originx + "  " + originy + "  " + originz);
		logger.debug(" nx,ny,nz " + nx + "  " + ny + "  " + nz);
		logger.debug(" dx,dy,dz " + dx + "  " + dy + "  " + dz);
		for (int i = 0; i < nz; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = 0; k < nx; k++) {
					logger.debug(originx + (k + 0.5)*(dx / (float) nx) + "  "
							+ (originy + (j + 0.5)*(dy / (float) ny)) + " "
							+ (originz + (i + 0.5)*(dz / (float) nz)) + "  "
							+ values[i][j][k]);
				}
			}
		}
		logger.debug(" origin " +  originx + "  " + originy + "  " + originz);
		logger.debug(" nx,ny,nz " + nx + "  " + ny + "  " + nz);
		logger.debug(" dx,dy,dz " + dx + "  " + dy + "  " + dz);
	}
	public boolean defined(float value) {
		// Values within a tolerance of unknown count as undefined. Near zero the tolerance is
		// absolute (1e-5). For a large marker it is relative, so with unknown 99999 any value
		// within about 1 of it, such as 99998.5, is undefined.
		if (Math.abs(unknown) < 100) {
			return (Math.abs(value - unknown) > 1e-5);
		} else { // relative comparison for large unknown values
			float test = Math.abs(value / unknown - 1.0f);
			return (test > 1e-5);
		}
	}

	public double getCellValueXyzConstantXYZPrecise(double x, double y, double z, Voxet h, double zref) {
		/**
    	 * Same as getCellValueXyzConstantXYZ
    	 * 
    	 * difference: in case of a thickness voxet, calculate k by the voxet boundaries in stead of just centers;
    	 * positions outside the voxet return unknown
    	 * */
		double val = 0;

		double kres = 0;
		double ires = 0;
		double jres = 0;

		int k = (int)((x - originx)/ dx);
		// do not interpolate in the xy-plane
		int k2 = Math.min(Math.max(0,k), nx-1);
		if (k2 != k) return unknown;

		int j = (int)((y - originy)/ dy);
		// do not interpolate in the xy-plane 
		int j2 = Math.min(Math.max(0,j), ny-1);
		if (j2 != j) return unknown;

		int i;
		if  (h == null){
			i = (int) ((z - originz)/ dz);
			// do not interpolate in the z-plane 
			int i2 = Math.min(Math.max(0,i), nz-1);
			if (i2 != i) return unknown;
		}else{
			// thickness voxet: start at the center layer
			i = nz/2;

			// then walk through the thickness voxels above or below until z is reached.
			// if it cannot be found, return unknown
			double zz = z - zref;
			boolean found = false;
			// The walk starts half a cell from zref in layer nz/2. With nz 5, thicknesses of 10
			// and z - zref 12, it leaves 7 after the half layer and -3 after layer 3, so i is 3.
			if (zz > 0){
				zz -= 0.5* h.values[i][j][k];
				found = (zz <= 0);        			
				while (!found && i < nz - 1){
					i++;
					zz -= h.values[i][j][k];
					found = (zz <= 0);
				}
			}else{
				zz += 0.5 * h.values[i][j][k];
				found = (zz > 0);
				while (!found && i > 0){
					i--;
					zz += h.values[i][j][k];
					found = (zz >= 0);
				}
			}
			if (!found) return unknown;
		}



		if (!defined(values[i][j][k]) ){
			val = unknown;}else{ val = values[i][j][k];
		}

		return val;
	}

	// value of the cell containing x,y,z, clamped to the voxet
	public double getCellValueXyzConstantXYZ(double x, double y, double z) {
		/**
    	 * Same as getCellValueXyzConstantXYZPrecise
    	 * 
    	 * difference: no thickness voxet, and positions outside the voxet are clamped to the nearest cell
    	 * */
		double val = 0;

		double kres = 0;
		double ires = 0;
		double jres = 0;

		// In these lookups k is the x index and i the z index, matching values[z][y][x]. The int
		// cast truncates toward zero, so an offset of -0.6 cell also gives index 0.
		int k = (int)((x - originx)/ dx);
		// do not interpolate in the xy-plane
		k  = Math.min(Math.max(0,k), nx-1);

		int j = (int)((y - originy)/ dy);
		// do not interpolate in the xy-plane 
		j = Math.min(Math.max(0, j), ny-1);

		int i = (int) ((z - originz)/ dz);
		// do not interpolate in the z-plane 
		i = Math.min(Math.max(0, i), nz-1);

		if (!defined(values[i][j][k]) ){
			val = unknown;
			}else{ val = values[i][j][k];
			}

		return val;
	}

    public double getCellValueXyzThicknessZ(double x, double y, double z, Voxet thick) {
		/**
    	 * returns the value interpolated between top and bottom
    	 * */
		int iplus = 0;
		double val = 0;
		double valplus = 0;
		double valmin = 0;
		int k = (int)((x - originx)/ dx);
		// do not interpolate in the xy-plane
		k  = Math.min(Math.max(0,k), nx-1);

		int j = (int)((y - originy)/ dy);
		// do not interpolate in the xy-plane 
		j = Math.min(Math.max(0, j), ny-1);

		double zthick = 0;
		double zresidual = 0;
		double zscale = 1.0;
		// accumulate the layer thicknesses until z is reached
		for (int i = 0; i < nz; i++) {
			if (z < zthick) {
				iplus = i;
				zresidual = zthick - z;
				zscale = zresidual / thick.getValues()[i][j][k];
				break;
			}
			zthick += thick.getValues()[i][j][k];
		}
		if (iplus == 0) return unknown;
		if (!defined(values[iplus-1][j][k]) ){
			valmin = unknown;}else{ valmin = values[iplus-1][j][k];
			}

		if (!defined(values[iplus][j][k]) ){
			valplus = unknown;}else{ valplus = values[iplus][j][k];
			}
		if (valplus != unknown && valmin != unknown){
			val = valmin + zscale * valplus;
		}
		return val;
	}

	public float[][] getValuesK(int kindex, float[][]  val, boolean inverseJ) {
		// plot mosaic coordinates go from top left, while voxet has origin top left (in some files bottom left)

		if (val==null)  val = new float[getNx()][getNy()];

		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNy(); j++) {
				int jj = j;
				if (inverseJ) jj = getNy()-j-1;
				val[i][jj] =  values[kindex][j][i];
			}
		}
		return val;
	}	

	public float[][] getValuesI(int iindex, float[][]  val, boolean inverseJ) {
		// plot mosaic coordinates go from top left, while voxet has origin top left (in some files bottom left)

		if (val==null)  val = new float[getNy()][getNz()];

		for (int i = 0; i < getNy(); i++) {
			for (int j = 0; j < getNz(); j++) {
				int jj = j;
				if (inverseJ) jj = getNz()-j-1;
				val[i][jj] =  values[j][i][iindex];
			}
		}
		return val;
	}	

	public float[][] getValuesJ(int jindex, float[][]  val, boolean inverseJ) {
		logger.debug("getValuesJ  jindex " + jindex);
		if (val==null)  val = new float[getNx()][getNz()];

		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNz(); j++) {
				int jj = j;
				if (inverseJ) jj = getNz()-j-1;
				val[i][jj] =  values[j][jindex][i];
			}
		}
		return val;
	}	

	public float[] getPillarValues(int iindex, int jindex) {
		float[] val = new float[getNz()];

		for (int k = 0; k < getNz(); k++) {
			val[k] =  values[k][jindex][iindex];
		}

		return val;
	}	

	public double getCellValueXyzConstantXY(double x, double y, double z) {
		/**
    	 * <p>
    	 * assuming the xy-coordinates to be constant, the z has to be interpolated
    	 * */
		double val = 0;

		double kres = 0;
		double ires = 0;
		double jres = 0;

		int k = (int)((x - originx)/ dx);
		// do not interpolate in the xy-plane
		k  = Math.min(Math.max(0,k), nx-1);

		int j = (int)((y - originy)/ dy);
		// do not interpolate in the xy-plane 
		j = Math.min(Math.max(0, j), ny-1);

		// Only z is interpolated. With z = originz + 3.4*dz the result is 0.6*v3 + 0.4*v4, and
		// both indices are clamped, so points outside get the edge layer.
		int i = (int)Math.floor((z - originz)/ dz);
		// linear interpolation in z
		ires= (z - originz - i*dz)/dz;
		int i2 = i+1;		

		i = Math.min(Math.max(0, i), nz-1);
		i2 = Math.min(Math.max(0, i2), nz-1);

		if ( (defined(values[i][j][k]) ) && (defined(values[i2][j][k]) ) ){
			val = (1.0 -ires) * values[i][j][k] + ires * values[i2][j][k];
		}else{ 
			val = unknown;
		}

		return val;
	}

    public double getCellValueXyz(double x, double y, double z){
		Voxet zVoxet = null;
		return getCellValueXyz(x, y, z, zVoxet);
	}

	public double getCellValueXyz(double x, double y, double z, Voxet zVoxet) {
		/**
    	 * <p>
    	 * returns the cell value in x,y,z coordinates, trilinearly interpolated
    	 * */
		double val = 0;

		double ires = 0;
		double jres = 0;
		double kres = 0;

		// The index is the floor of the offset and the remainder is the weight. With x = originx +
		// 2.25*dx this gives i 2, ires 0.25, i2 3.
		int i = (int)Math.floor((x - originx)/ dx);
		ires= (x - originx - i*dx)/dx;
		int i2 = i+1;		

		// Clamping after the weight is taken makes both indices equal outside the grid. A point
		// beyond the edge then gets the edge value.
		i = Math.min(Math.max(0, i), nx-1);
		i2 = Math.min(Math.max(0, i2), nx-1);

		int j = (int)Math.floor((y - originy)/ dy);
		jres= (y - originy - j*dy)/dy;
		int j2 = j+1;		

		j = Math.min(Math.max(0, j), ny-1);
		j2 = Math.min(Math.max(0, j2), ny-1);

		int k;
		int k2;
		if (zVoxet == null) {
			k = (int)Math.floor((z - originz)/ dz);
			kres= (z - originz - k*dz)/dz;

			k2 = k+1;		

			k = Math.min(Math.max(0, k), nz-1);
			k2 = Math.min(Math.max(0, k2), nz-1);
		} else {

			// Depths come from the single pillar given by getActiveIJ, whatever x and y are. They
			// must increase with k.
			int[] ActiveIJ = zVoxet.getActiveIJ();
			int activeI = ActiveIJ[0];
			int activeJ = ActiveIJ[1];

			// beginKs is how far z lies above layer 0, in units of the first spacing. With depths
			// 100 and 110 and z 95 it is 0.5. A value of 1 or more, or endKs of 1 or more, means z
			// is over a full spacing outside.
			double beginKs = (zVoxet.getValues()[0][activeJ][activeI]-z) /
					(zVoxet.getValues()[1][activeJ][activeI]-zVoxet.getValues()[0][activeJ][activeI]);
			double endKs = (z - zVoxet.getValues()[zVoxet.getNz()-1][activeJ][activeI]) /
					(zVoxet.getValues()[zVoxet.getNz()-1][activeJ][activeI]-zVoxet.getValues()[zVoxet.getNz()-2][activeJ][activeI]);

			if (beginKs >= 1 || endKs >= 1) {
				k=-1;
				k2=-1;
			} else if (beginKs >= 0) {
				k=-1;
				k2=0;

				kres = 1-beginKs;
			} else if (endKs >= 0) {
				k=zVoxet.getNz()-1;
				k2=-1;

				kres=1-endKs;
			} else {
				// The walk stops at the first layer deeper than z, and k is the layer just above.
				k2=0;
				k=0;
				while (zVoxet.getValues()[k2][activeJ][activeI] <= z) k2++;

				k = k2-1;

				kres = (z - zVoxet.getValues()[k][activeJ][activeI]) / 
						(zVoxet.getValues()[k2][activeJ][activeI]-zVoxet.getValues()[k][activeJ][activeI]);
			}
		}

		// All eight corners must be defined; otherwise the result is unknown.
		if (k >= 0 && k2 >= 0 &&
			defined(values[k][j][i]) && defined(values[k][j][i2]) &&
			defined(values[k2][j][i]) && defined(values[k2][j][i2]) &&
			defined(values[k][j2][i]) && defined(values[k][j2][i2]) &&
			defined(values[k2][j2][i]) && defined(values[k2][j2][i2])) {
			val = (1.0-kres) * (1.0-jres) * (1.0-ires) * values[k][j][i] + 
					(1.0-kres) * (1.0-jres) *    ires  * values[k][j][i2] +
					   kres    * (1.0-jres) * (1.0-ires)* values[k2][j][i] + 
					   kres    * (1.0-jres) *    ires   * values[k2][j][i2] +
					(1.0-kres) *    jres    * (1.0-ires)* values[k][j2][i] + 
					(1.0-kres) *    jres    *    ires   * values[k][j2][i2] +
					   kres    *    jres    * (1.0-ires)* values[k2][j2][i] + 
					   kres    *    jres    *    ires   *values[k2][j2][i2];
		} else{ 
			val = unknown;
		}

		return val;
	}

	public double getCellValueXyzExpand(double x, double y, double z) {
		Voxet zVoxet = null;
		return getCellValueXyzExpand(x, y, z, zVoxet);
	}


	public double getCellValueXyzExpand(double x, double y, double z, Voxet zVoxet) {
		/**
    	 * <p>
    	 * returns the cell value in x,y,z coordinates, interpolated over the defined corner cells only
    	 * */
		double val = 0;
		double fraction = 0;
		double ires = 0;
		double jres = 0;
		double kres = 0;

		int i = (int)Math.floor((x - originx)/ dx);
		ires= (x - originx - i*dx)/dx;
		int i2 = i+1;		

		i = Math.min(Math.max(0, i), nx-1);
		i2 = Math.min(Math.max(0, i2), nx-1);

		int j = (int)Math.floor((y - originy)/ dy);
		jres= (y - originy - j*dy)/dy;
		int j2 = j+1;		

		j = Math.min(Math.max(0, j), ny-1);
		j2 = Math.min(Math.max(0, j2), ny-1);

		int k;
		int k2;
		if (zVoxet == null) {
			k = (int)Math.floor((z - originz)/ dz);
			kres= (z - originz - k*dz)/dz;

			k2 = k+1;		

			k = Math.min(Math.max(0, k), nz-1);
			k2 = Math.min(Math.max(0, k2), nz-1);
		} else {

			int[] ActiveIJ = zVoxet.getActiveIJ();
			int activeI = ActiveIJ[0];
			int activeJ = ActiveIJ[1];

			double beginKs = (zVoxet.getValues()[0][activeJ][activeI]-z) /
					(zVoxet.getValues()[1][activeJ][activeI]-zVoxet.getValues()[0][activeJ][activeI]);
			double endKs = (z - zVoxet.getValues()[zVoxet.getNz()-1][activeJ][activeI]) /
					(zVoxet.getValues()[zVoxet.getNz()-1][activeJ][activeI]-zVoxet.getValues()[zVoxet.getNz()-2][activeJ][activeI]);

			// A k or k2 of -1 marks a missing layer. validIJK drops those corners below, so near
			// the top only layer 0 contributes.
			if (beginKs >= 1 || endKs >= 1) {
				k=-1;
				k2=-1;
			} else if (beginKs >= 0) {
				k=-1;
				k2=0;

				kres = 1-beginKs;
			} else if (endKs >= 0) {
				k=zVoxet.getNz()-1;
				k2=-1;

				kres=1-endKs;
			} else {
				k2=0;
				k=0;
				while (zVoxet.getValues()[k2][activeJ][activeI] <= z) k2++;

				k = k2-1;

				kres = (z - zVoxet.getValues()[k][activeJ][activeI]) / 
						(zVoxet.getValues()[k2][activeJ][activeI]-zVoxet.getValues()[k][activeJ][activeI]);
			}
		}

		// Weights of undefined or out-of-range corners are dropped and the rest renormalised. With
		// only two corners of weight 0.3 and 0.1, the result is (0.3a+0.1b)/0.4.
		if (validIJK(i,j,k) && defined(values[k][j][i])) {
			val += (1.0-kres) * (1.0-jres) * (1.0-ires) * values[k][j][i];
			fraction += (1.0-kres) * (1.0-jres) * (1.0-ires);
		}
		if (validIJK(i2,j,k) && defined(values[k][j][i2])) {
			val += (1.0-kres) * (1.0-jres) *    ires  * values[k][j][i2];
			fraction += (1.0-kres) * (1.0-jres) * (ires);
		}
		if (validIJK(i,j,k2) && defined(values[k2][j][i])) {
			val += kres   * (1.0-jres) * (1.0-ires)* values[k2][j][i];
			fraction += kres   * (1.0-jres) * (1.0-ires); 
		}
		if (validIJK(i2,j,k2) && defined(values[k2][j][i2])) {
			val += kres   * (1.0-jres) *    ires   * values[k2][j][i2];
			fraction += kres   * (1.0-jres) * (ires);
		}
		if (validIJK(i,j2,k) && defined(values[k][j2][i])) {
			val += (1.0-kres) *    jres    * (1.0-ires)* values[k][j2][i];
			fraction += (1.0-kres) *    jres    * (1.0-ires); 
		}
		if (validIJK(i2,j2,k) && defined(values[k][j2][i2])) {
			val += (1.0-kres) *    jres    *    ires   * values[k][j2][i2];
			fraction += (1.0-kres) *    jres    * (ires); 
		}
		if (validIJK(i,j2,k2) && defined(values[k2][j2][i])) {
			val += kres    *    jres    * (1.0-ires)* values[k2][j2][i];
			fraction += kres    *    jres    * (1.0-ires); 
		}
		if (validIJK(i2,j2,k2) && defined(values[k2][j2][i2])) {
			val += kres    *    jres    *    ires   *values[k2][j2][i2];
			fraction += kres    *    jres    * (ires); 
		}


		// UNKNOWN is returned when nothing contributes, whatever this voxet's unknown
		// is. fillFromVoxetCoarserGeom tests for exactly this value.
		return (fraction == 0) ? UNKNOWN : val / fraction;
	}

	private boolean validIJK(int i, int j, int k) {
		return i >= 0 && i < nx && j >= 0 && j < ny && k >= 0 && k < nz;
	}

	public Voxet(Grid gtvdtop, float zmin, float zmax,  float dz, float res, String newfilename, String propname) {

		setDx(res);
		setDy(res);

		// Keeps the grid's extent at the new resolution. 100 cells of 25 at res 50 give 2500/50 +
		// 1 = 51.
		setNx((int)(gtvdtop.nx*gtvdtop.dx / res +1.0f));
		setNy((int)(gtvdtop.ny*gtvdtop.dy / res +1.0f));
		setOriginx(gtvdtop.originx);
		setOriginy(gtvdtop.originy);
		setOriginz(zmin);
		setDz(dz);
		// The +1 counts both end nodes. zmin 0, zmax 1000 and dz 10 give 101 layers.
		int nz = (int)((zmax - zmin)/ dz + 1.0f);
		setNz(nz);
		setFileName(newfilename);

		setUnknown(UNKNOWN);
		setPropName(propname);

		float[][][] values = new float[getNz()][getNy()][getNx()];
		setValues(values);
		addPropertyToList();
		clear();

	}

    public Voxet(float xmin, float xmax, float ymin, float ymax, float zmin, float zmax,
                 int nx, int ny, int nz, String newfilename, String propname) {


	    //the dx, dy, dz parameters are not given in input, so do it this way
        dx=(xmax-xmin) / (nx-1);
        // xmin and xmax are the first and last node, so 0 to 1000 with nx 11 gives dx 100; y and z
        // work the same. Each count must be at least 2, or the spacing divides by zero.
        dy=(ymax-ymin) / (ny-1);
        dz=(zmax-zmin) / (nz-1);

        setDx(dx);
        setDy(dy);
        setDz(dz);

        setNx(nx);
        setNy(ny);
        setNz(nz);

        setOriginx(xmin);
        setOriginy(ymin);
        setOriginz(zmin);
        setFileName(newfilename);
        setUnknown(UNKNOWN);
        setPropName(propname);

	    float[][][] values = new float[getNz()][getNy()][getNx()];
	    setValues(values);
	    // This constructor does not call addPropertyToList, so setActiveProperty(propname) fails
	    // until that is done.
	    clear();
    }

	public Voxet(Voxet v) {
		// construct a new voxet as a copy of voxet v

		Voxet vc = v.cutVoxet(0, v.getNx(), 0, v.getNy(), v.getPropName());

		setDx(vc.dx);
		setDy(vc.dy);
		setDz(vc.dz);

		setNx(vc.nx);
		setNy(vc.ny);
		setNz(vc.nz);

		setOriginx(vc.originx);
		setOriginy(vc.originy);
		setOriginz(vc.originz);

		setFileName(vc.fileName);
		setUnknown(vc.unknown);
		setPropName(vc.getPropName());

		setValues(vc.getValues());
		addPropertyToList();
	}

	public Voxet(int nx, int ny, int nz, float dxdydz, String newfilename, String propname, float unknown) {

		setDx(dxdydz);
        setDy(dxdydz);
        setDz(dxdydz);

        setNx(nx);
        setNy(ny);
        setNz(nz);

        setOriginx(0.0f);
        setOriginy(0.0f);
        setOriginz(0.0f);

        setFileName(newfilename);
        setUnknown(unknown);
        setPropName(propname);


	    float[][][] values = new float[getNz()][getNy()][getNx()];
	    setValues(values);
	    addPropertyToList();
	    clear();
	}

	/**
	 * Uses the current unknown, so setUnknown must come first, as the constructors do.
	 */
	public void clear() {
		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNy(); j++) {
				for (int k = 0; k < getNz(); k++) {
					getValues()[k][j][i] = unknown;
				}
			}
		}
	}

	public Voxet cutVoxet(int imin, int imax, int jmin, int jmax, String name) {

		Voxet v = new Voxet();

		v.setDx(getDx());
		v.setDy(getDy());
		// imax and jmax are exclusive, and the origin moves by the cut. imin 10 with dx 50 shifts
		// originx by 500.
		v.setNx(imax - imin);
		v.setNy(jmax - jmin);
		v.setOriginx(originx +  imin*getDx());
		v.setOriginy(originy +  jmin*getDy());
		v.setOriginz(originz);

		v.setDz(dz);
		v.setNz(nz);

		v.setFileName(getFileName() + name);
		v.setUnknown(unknown);
		v.setPropName(propName);

		float[][][] values = new float[v.getNz()][v.getNy()][v.getNx()];
		v.setValues(values);
		v.clear(); // all values unknown

		logger.debug("cutting voxet to :" +  imin + ", " + imax + ", " + jmin + ", " + jmax );
		for (int i = 0; i < v.getNx(); i++) {
			for (int j = 0; j < v.getNy(); j++) {
				for (int k = 0; k < v.getNz(); k++) {

					// A source index outside this voxet throws and is skipped, so that cell keeps
					// the unknown set by clear() above.
					try {
						v.getValues()[k][j][i] = getValues()[k][j + jmin][i + imin];}catch(Exception e) {
							logger.debug(" i ,j,k " + i + ", " + j + ", " +k);

						}
				}
			}
		}

		return v;
	}	

	public Voxet upscaleVoxetXY(float dx, float dy, String name) {

		Voxet v = new Voxet();
		

		int samplerange = (int) (this.dx / dx);
		// Keeps the span from first to last node. 11 nodes at 100 resampled at 50 give 21.
		int nx = (int) ((this.nx - 1) * this.dx / dx) + 1;
		int ny = (int) ((this.ny - 1) * this.dy / dy) + 1;
		
		v.setNx(nx);
		v.setNy(ny);
		v.setDx(dx);
		v.setDy(dy);
		
		v.setOriginx(originx);
		v.setOriginy(originy);
		v.setOriginz(originz);

		v.setDz(dz);
		v.setNz(nz);

		v.setFileName(getFileName() + name);
		v.setUnknown(unknown);
		v.setPropName(propName);

		float[][][] values = new float[v.getNz()][v.getNy()][v.getNx()];
		v.setValues(values);
		
		for (int i = 0; i < v.getNx(); i++) {
			for (int j = 0; j < v.getNy(); j++) {
				for (int k = 0; k < v.getNz(); k++) {
					double x = v.getX(i,j,k);
					double y = v.getY(i,j,k);
					double z = v.getZ(i,j,k);
					v.getValues()[k][j][i] = (float) getCellValueXyz(x, y, z);

				}
			}
		}


		
		return v;
	}



	public int getI(double x ) {
		// Unlike the clamped lookups, this returns -1 outside the voxet. An offset of -0.2 cell
		// floors to -1.
		int i = (int) Math.floor((x - originx)/ dx);
		if (i < 0 || i > nx - 1) i = -1;
		return i;
	}
	public int getJ(double y) {
		int i = (int) Math.floor((y - originy)/ dy);
		if (i < 0 || i > ny - 1) i = -1;
		return i;
	}
	public int getK(double z) {
		int i = (int) Math.floor((z - originz)/ dz);
		if (i < 0 || i > nz - 1) i = -1;
		return i;
	}

	public float getDx() {
		return dx;
	}

	public void setDx(float dx) {
		this.dx = dx;
	}

	public float getDy() {
		return dy;
	}

	public void setDy(float dy) {
		this.dy = dy;
	}

	public float getDz() {
		return dz;
	}

	public void setDz(float dz) {
		this.dz = dz;
	}

	public int getNx() {
		return nx;
	}

	public void setNx(int nx) {
		this.nx = nx;
	}

	public int getNy() {
		return ny;
	}

	public void setNy(int ny) {
		this.ny = ny;
	}

	public int getNz() {
		return nz;
	}

	public void setNz(int nz) {
		this.nz = nz;
	}

	public int[] getActiveIJ() {
		/**
        * Find the first defined value in the top layer of the Z Voxet.
        *
        * @return  The I and J coordinate of the first defined value.
        */	
		int [] activeIJ = {-1, -1};

		// A cell counts as active when its top-layer value is not exactly UNKNOWN. If none is, the
		// result is {-1,-1}.
		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNy(); j++) {
				if (getValues()[0][j][i] != UNKNOWN) {
					activeIJ[0] = i;
					activeIJ[1] = j;
					return activeIJ;
				}
			}
		}

		return activeIJ;
	}

	public float getDZshallow() {
		// This switches the active property to "Z" and does not restore the previous one, so
		// values, min and max change for the caller.
		setActiveProperty("Z");
		int activeI = getActiveIJ()[0];
		int activeJ = getActiveIJ()[1];
		return getValues()[1][activeJ][activeI] - getValues()[0][activeJ][activeI];
	}

	public float getDZdeep() {
		setActiveProperty("Z");
		int activeI = getActiveIJ()[0];
		int activeJ = getActiveIJ()[1];
		return getValues()[getNz()-1][activeJ][activeI] - getValues()[getNz()-2][activeJ][activeI];
	}

	public float getMaxZ() {
		setActiveProperty("Z");
		int activeI = getActiveIJ()[0];
		int activeJ = getActiveIJ()[1];
		return getValues()[getNz()-1][activeJ][activeI] - getDZshallow()/2 + getDZdeep()/2;
	}


	public float getZHighRes() {
		setActiveProperty("Z");
		logger.debug("nz: " + getNz());
		float numerator = getNz()-1 - getMaxZ()/getDZdeep();
		// Equal shallow and deep spacings make this denominator zero.
		float denominator = (float) 1/getDZshallow() - (float) 1/getDZdeep();
		return Math.round(numerator / denominator);
	}

	public float getOriginx() {
		return originx;
	}

	public void setOriginx(float originx) {
		this.originx = originx;
	}

	public float getOriginy() {
		return originy;
	}

	public void setOriginy(float originy) {
		this.originy = originy;
	}

	public float getOriginz() {
		return originz;
	}

	public void setOriginz(float originz) {
		this.originz = originz;
	}


	public void setFileName(String fileName) {
		// Only a three-character extension is stripped, and getFileNamePath adds lowercase ".vo"
		// back, so "a.VO" becomes "a.vo". fileName must not be null.
		if (fileName.endsWith(".vo") || fileName.endsWith(".VO")) {
			fileName= fileName.substring(0, fileName.length()-3);
		}
		this.fileName = fileName;
	}


	public void changeDir( String newdir ) {
		boolean found = true;
		int pos;
		String s = new String (fileName);
		// Only '/' is treated as a separator. "data/in/model" with newdir "out" becomes
		// "out/model".
		pos = s.indexOf("/");
		while (pos>=0 ) {		
			if (pos>=0) s = s.substring(pos+1, s.length());
			pos = s.indexOf("/");  
		}
		fileName = newdir + "/" + s;
	}


	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	//	extract a 2D slice at index in the given direction
	public Grid getGrid(String gridname,  int IJKDIR, int index ) {
		Grid grid = new Grid();

		boolean k_is_depth = true;

		if (IJKDIR == Voxet.IDIR) {
			grid.nx = getNy();
			grid.ny = getNz();
			grid.originx = getOriginy();
			grid.originy = getOriginz();

			grid.dx = getDy();
			grid.dy = getDz();
			grid.values = getValuesI(index, null, k_is_depth);
		} else if 	(IJKDIR == Voxet.JDIR) {
			grid.nx = getNx();
			grid.ny = getNz();
			grid.originx = getOriginx();
			grid.originy = getOriginz();

			grid.dx = getDx();
			grid.dy = getDz();
			grid.values = getValuesJ(index, null, k_is_depth);
		} else if (IJKDIR == Voxet.KDIR) {
			grid.nx = getNx();
			grid.ny = getNy();
			grid.originx = getOriginx();
			grid.originy = getOriginy();

			grid.dx = getDx();
			grid.dy = getDy();
			grid.values = getValuesK(index, null, !k_is_depth);
		}

		grid.setDataFormat("ARC");
		grid.setFileName(gridname);
		grid.unknown = unknown;
		grid.determine_low_high();
		if (USEAZIMUTH) grid.setAzimuth(azimuth);

		return grid;
	}
	public void scaleValues(float scale) {

		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNy(); j++) {
				for (int k = 0; k < getNz(); k++) {
					// Undefined cells are skipped so the unknown marker stays recognisable after
					// scaling.
					if (defined(getValues()[k][j][i])) {
						getValues()[k][j][i] *= scale;
					}
				}
			}
		}
		getMinMax();
	}

	public float getX(int i) {
		return getX(i, 0);
	}

	public float getY(int j) {
		return getY(0, j);
	}
	
	public float getX(int i, int j) {
		return (originx + i * dx);
	}	
	
	public float getY(int i, int j) {
		return (originy + j * dy);
	}	

	
    public void fillFromVoxetCoarserGeom(Voxet zVoxet, Voxet otherVoxet, Voxet otherZVoxet,
    		double xmin, double xmax, double ymin, double ymax, double zmin, double zmax) {
	    /**
	    *For each x, y, z (inside the given bounds, this voxet and the otherVoxet) interpolate over
	    *otherVoxet, with depths from otherZVoxet, and put the resulting value in this voxet.
	    *The depths of this voxet are taken from zVoxet.
	    **/

    	double xminOtherVoxet = otherVoxet.getOriginx() - otherVoxet.getDx()/2.0f;
    	// The other voxet's origin is treated as a cell centre. Origin 1000, dx 100 and nx 10 give
    	// 950 to 1950. The z limits likewise add half the first and last spacing of its active
    	// pillar.
    	double xmaxOtherVoxet = xminOtherVoxet + otherVoxet.getDx()*otherVoxet.getNx();
    	double yminOtherVoxet = otherVoxet.getOriginy() - otherVoxet.getDy()/2.0f;
    	double ymaxOtherVoxet = yminOtherVoxet + otherVoxet.getDy()*otherVoxet.getNy();
    	int activeIother = otherZVoxet.getActiveIJ()[0];
    	int activeJother = otherZVoxet.getActiveIJ()[1];
    	double zminOtherVoxet = otherZVoxet.getValues()[0][activeJother][activeIother] - (otherZVoxet.getValues()[1][activeJother][activeIother] - otherZVoxet.getValues()[0][activeJother][activeIother])/2.0f;
    	double zmaxOtherVoxet = otherZVoxet.getValues()[otherZVoxet.getNz()-1][activeJother][activeIother]
    		 							  + (otherZVoxet.getValues()[otherZVoxet.getNz()-1][activeJother][activeIother] - otherZVoxet.getValues()[otherZVoxet.getNz()-2][activeJother][activeIother])/2.0f;
    	for (int i=0; i<nx;i++) {
    		double x = getX(i);
    		if (x >= xmin && x<=xmax && x>=xminOtherVoxet && x<=xmaxOtherVoxet) {
    			for (int j=0;j<ny;j++) {
    				double y = getY(j);
    				if (y >= ymin && y<=ymax && y>=yminOtherVoxet && y<=ymaxOtherVoxet) {
    					for (int k=0;k<nz;k++) {
    						double z = zVoxet.getValues()[k][j][i];
    						double xyzValue = otherVoxet.getCellValueXyzExpand(x,y,z,otherZVoxet);
    						// Cells failing any bound, or where interpolation returned UNKNOWN, keep
    						// their current value.
    						if (z >= zmin && z<=zmax && z>=zminOtherVoxet && z<=zmaxOtherVoxet && xyzValue != UNKNOWN) {
    							getValues()[k][j][i] = (float) xyzValue;
    						}
    					}
    				}
    			}
    		}
    	}
    }

	
	public void addPropertyToList() {
		VoxetProperty vp = new VoxetProperty(this, getPropName(), getValues(), min, max) ;
		// A property with the same name is replaced, and the new one becomes active.
		propertyList.put(vp.propname, vp);

		setActiveProperty(vp.propname);
	}
	
	public void addPropertyToList(String propertyname) {
			VoxetProperty vp = new VoxetProperty(this, propertyname, getValues(), min, max) ;
			propertyList.put(vp.propname, vp);

			setActiveProperty(vp.propname);
	}
		
	public boolean setActiveProperty(String propname) {
		// An unknown name returns false and leaves the active property unchanged.
		VoxetProperty vp = propertyList.get(propname);
		if (vp != null) {
			this.propName = vp.propname;
			this.values = vp.values;
			this.min = vp.min;
			this.max = vp.max;
		}
		return (vp != null);
	}

	public float[][][] getPropertyValues(String propname) {
		VoxetProperty vp = propertyList.get(propname);
		if (vp != null) {
			return vp.values;
		}
		return null;
	}

	public void setPropertyValues(String propname, float[][][] values) {
		// propname must name an existing property, because its min and max are updated below.
		VoxetProperty vp = propertyList.get(propname);
		if (vp != null) {
			vp.values = values;
		}
		setActiveProperty(propname);
		getMinMax();
		vp.min = min;
		vp.max = max;
	}
	
	public Grid gridFromVerticalMax(String gridfilename, String format, boolean divide_over_surfacearea, float scale, float zmaxsum) {
		// for each pillar, the maximum of the defined values with z <= zmaxsum

		float max;
		
		float z = 0;
		Grid g = getGrid(gridfilename, Voxet.KDIR, 0);    
		g.setDataFormat(format);

		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNy(); j++) {

				max = (float) -1.0e38;
				boolean ok = false;

				for (int k = 0; k < getNz(); k++) {
					// z comes from the regular origin and dz, not from a depth voxet.
					z = getZ(i,j,k);


					if (z <= zmaxsum)				// skip values beyond the zmaxsum cutoff
						if (defined(getValues()[k][j][i])) {    
							{
								ok = true;
								max = Math.max(getValues()[k][j][i], max); 
							}
						} 

				}

				// With dx = dy = 100 this divides by 10000, and it is applied before scale.
				if (divide_over_surfacearea) {
					max /= (getDx() * getDy()); 	// divide over square meter
				}

				max = max * scale;

				// Pillars with no usable value keep the layer-0 value that getGrid copied in.
				if (ok) {
					g.values[i][j] = max;
				}
			}
		}

		g.determine_low_high();
		return g;
	}

	public int getKZvoxet(int i, int j, double ztarget) {
		/**
    Voxet is irregular in depth. Find by binary search the k-index such that ztarget >= values[k][j][i], but for k+1 holds:  ztarget < values[k+1][j][i]
		 */ 
	
		int kstart = 0;
		int kend = nz-1;
		
		if (ztarget < values[kstart][j][i]) return 0;
		if (ztarget >= values[kend][j][i]) return kend;
		
		// Binary search assumes depths strictly increase along k in this pillar. The loop keeps
		// values[kstart] <= ztarget < values[kend]. With depths 0, 10, 20, 30 and ztarget 15 it
		// returns 1.
		int kmid = kstart + (kend - kstart)/2;
		
		while  ( !((ztarget >= values[kstart][j][i]) && (ztarget < values[kstart+1][j][i])) ) {
			kmid = kstart + (kend - kstart)/2;
			if (ztarget < values[kmid][j][i]) {
				kend = kmid;
			} else {
				kstart = kmid;
			}
		}
		return kstart;
			

	}
	    
    public void setUndefined(boolean[][][] filter) {
    	for (int i = 0; i < getNx(); i++) {
    		for (int j = 0; j < getNy(); j++) {
    			for (int k = 0; k < getNz(); k++) {
					if (filter[i][j][k]) {
						values[k][j][i] = getUnknown();
					}
				}
			}
		}
	}
	

	// groups laterally connected pillars into clusters and gives each cluster its dominant id
	public HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>> clusterXY(boolean[][][] active, boolean[][][] filter, int CLUSTERMODE,
																				   boolean[][] xfaults, boolean[][] yfaults, Voxet segments){

		HashMap<Integer, HashMap<Integer,  Integer>>  ids = new HashMap<Integer, HashMap<Integer, Integer>>();
		// fault-block ids are segment type specific!

		HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>   ids2 = new HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>();

		if (filter == null) {
			filter = new boolean[nx][ny][nz];
			for (int i = 0; i < nx; i++) {
				for (int j = 0; j < ny; j++) {
					for (int k = 0; k < nz; k++) {
						filter[i][j][k] = true;
					}
				}
			}
		}

		// With CLUSTERMODE 0 the voxet is left unchanged and an empty map is returned. With 2 the
		// values are rewritten but ids2 stays empty, so the result is also empty.
		if (CLUSTERMODE > 0)
		{	// not needed for CLUSTERMODE = 0

			int [][] faultid = new int [nx][ny];
			int [][] segmentid = new int [nx][ny];
			for (int i = 0; i < nx; i++) {
				for (int j = 0; j < ny; j++) {
					boolean inspected = false;
					faultid[i][j] = -1;
					segmentid [i][j] = -1;
					// The first layer that passes filter, definedness and active gives the pillar
					// its fault id and its segment id. segments must be non-null in this branch.
					for (int k = 0; k < getNz(); k++) {
						// first usable fault id along k is put in faultid
						if (filter[i][j][k])
							if (defined(values[k][j][i]))
								if (active == null || active[i][j][k])
									if (!inspected) {
										faultid[i][j] = (int)values[k][j][i];
										// add the segment belonging to this faultid!
										segmentid [i][j] = (int)segments.getValues()[k][j][i];
										inspected = true;
									}
					}
				}
			}

			boolean [][] inspected = new boolean [nx][ny];
			int icount = 0;

			for (int i = 0; i < nx; i++) {
				for (int j = 0; j < ny; j++) {
					if (!inspected[i][j]) {
						// A pillar with no usable fault id is set to unknown in every layer,
						// regardless of filter or active.
						if (faultid[i][j] < 0) {
							for (int k = 0; k < getNz(); k++) {
								values[k][j][i] = unknown;
							}
						} else {
							Vector <int[]> ijcells = new Vector<int[]>();
							collectFaultidCells(faultid, i, j, ijcells, inspected, xfaults, yfaults);	//including neighbours in IPLUS, IMIN, JPLUS and JMIN direction
							HashMap<Integer,  Integer> id = new HashMap<Integer,  Integer>(); // this ID can only occur once in the HashMap!	
							HashMap<Integer, Integer> s_id = new HashMap<Integer, Integer>(); // this segment can only occur once in the HashMap!

							// count the fault ids and segments in this cluster
							int idsegment = -1;
							for (int ic = 0; ic < ijcells.size(); ic++) {
								int[] ij = ijcells.get(ic);
								int ii = ij[0];
								int jj = ij[1];
								int idtarget = faultid[ii][jj];
								idsegment = segmentid[ii][jj];  			// idsegment always overwritten; must be same segment anyway

								if (id.containsKey(idtarget)) {
									int idvalue = id.get(idtarget);
									idvalue++;
									id.put(idtarget, idvalue);
								} else {
									id.put(idtarget, 1);
								}

								if (s_id.containsKey(idsegment)) {
									int sidvalue = s_id.get(idsegment);
									sidvalue++;
									s_id.put(idsegment, sidvalue);
								} else {
									s_id.put(idsegment, 1);
								}
							}  // end ic loop

							if (s_id.size() > 1) {
								logger.debug("should not happen");
							}

							// make selection of which one with the largest value to choose
							int idkey = -1;
							int idmaxnum = -1;
							// Only a strictly larger count replaces the current choice, so a tie
							// goes to whichever id the HashMap yields first.
							for(Map.Entry<Integer,  Integer> entry : id.entrySet()) {
								int idnum =  entry.getValue();
								if (idnum > idmaxnum) {
									idkey = entry.getKey();
									idmaxnum = idnum;
								}
							}

							//now set all values of cells inspected here as idkey
							if (idkey != -1) {
								icount++;

								if (CLUSTERMODE == 2) {
									// idkey becomes unique per cluster
									id.remove(idkey);
									id.put(idkey+icount, idmaxnum);
									ids.put(idkey+icount, id);
								} else {
									if (ids.containsKey(idkey)) {
										logger.debug(idkey + " already exists");
									}

									// A later cluster with the same dominant id replaces the
									// earlier entry in ids.
									ids.put(idkey, id);

									// store per fault block the counts of each segment
									if (ids2.containsKey(idkey)) {
										HashMap<Integer, HashMap<Integer, Integer>> s_idkey = ids2.get(idkey);
										s_idkey.put(idsegment, id);
										ids2.put(idkey, s_idkey);
									} else {
										HashMap<Integer, HashMap<Integer, Integer>> s_idkey = new  HashMap<Integer, HashMap<Integer, Integer>>();
										s_idkey.put(idsegment, id);
										ids2.put(idkey, s_idkey);
									}
								}

								for (int ic = 0; ic < ijcells.size(); ic++) {
									int[] ij = ijcells.get(ic);
									int ii = ij[0];
									int jj = ij[1];

									for (int k = 0; k < getNz(); k++) {
										if (filter[ii][jj][k])
											if (active == null || active[ii][jj][k]) {// for all Z positions
												if (CLUSTERMODE == 2) {
													values[k][jj][ii] = idkey+icount;
												} else {
													values[k][jj][ii] = idkey;
												}
											}
									}
								}	
								logger.debug(" cluster + i,j " + i +  "," + j  +  " idkey " + idkey + " maxnum " + idmaxnum);		
							}
						}
						inspected[i][j] = true;
					}
				}
			}
		}

		// remove from each fault block the ids that are fault blocks themselves or that have a bigger count elsewhere:
		for (Map.Entry<Integer, HashMap<Integer, HashMap<Integer, Integer>>> entry : ids2.entrySet()) {
			int idfaultblock = entry.getKey();
			for (Map.Entry<Integer, HashMap<Integer, Integer>> seg:  entry.getValue().entrySet()) {
				HashMap<Integer, Integer> id = seg.getValue();
				// Ids are gathered first and removed after the loop, because removing from id
				// while iterating its entrySet would fail.
				Vector<Integer> id2remove = new Vector<Integer>();
				for (Map.Entry<Integer, Integer> entryfb : id.entrySet()) {
					int idfault = entryfb.getKey();
					if (idfault != idfaultblock) {	// NOT also the big faultblock in this segment
						if (ids.containsKey(idfault)) {
							id2remove.add  (idfault);
						} else {
							int count = id.get(idfault);
							// now collect counts of this fault in other fault blocks
							for ( HashMap<Integer, HashMap<Integer, Integer>> seg2:  ids2.values()) {
								for (  HashMap<Integer, Integer> source_ids : seg2.values()) {
									if (source_ids.containsKey(idfault)) {
										if (source_ids.get(idfault) > count) {// is there a source bigger than this count?
											id2remove.add  (idfault);
										} 
									}
								}
							}
						}
					}
				}
				for (int i = 0; i < id2remove.size(); i++) {
					id.remove(id2remove.get(i));
				}

			}
		}

		return ids2;
	}


	
	
	/**
	 * filter must be non-null here, unlike in fillHoles and clusterXY. A pillar's majority id is
	 * written to all its filtered, active cells, including undefined ones.
	 */
	public void fillDominantVertical(boolean[][][] active, boolean[][][] filter){

		for (int i = 0; i < getNx(); i++) {
			for (int j = 0; j < getNy(); j++) {
				HashMap<Integer,  Integer> id = new HashMap<Integer,  Integer>();
				for (int k = 0; k < getNz(); k++) {

					if (filter[i][j][k])
						if (defined(values[k][j][i]))
							if (active == null || active[i][j][k]) {
								int idtarget = (int)values[k][j][i];
								if (id.containsKey(idtarget)) {
									int idvalue = id.get(idtarget);
									idvalue++;
									id.put(idtarget, idvalue);
								} else {
									id.put(idtarget, 1);
								}	
							}				
				}
				// make selection of which one with the largest value to choose
				int idkey = -1;
				int idmaxnum = -1;
				for(Map.Entry<Integer,  Integer> entry : id.entrySet()) {
					int idnum =  entry.getValue();
					if (idnum > idmaxnum) {
						idkey = entry.getKey();
						idmaxnum = idnum;
					}
				}

				//now set all values of a pillar inspected here as idkey
				if (idkey != -1) {

					for (int k = 0; k < getNz(); k++) {					
						if (filter[i][j][k])

							if (active == null || active[i][j][k]) {
								values[k][j][i] = idkey;
							}
					}



					logger.debug(" pillar + i,j " + i +  "," + j  +  " idkey " + idkey + " maxnum " + idmaxnum);				
				}
			}
		}
	}

	private void collectFaultidCells(int [][] faultid, int i, int j, Vector<int[]> ijcells, boolean[][] inspected, boolean[][] xfaults, boolean[][] yfaults) {

		boolean ok = (i >= 0 && i < nx && j >= 0 && j < ny);
		if(!ok) return;

		// Pillars join whatever their fault ids are. Only a negative id, an earlier visit or a
		// barrier stops the spread. Marking inspected before recursing keeps each pillar from
		// being added twice.
		ok = faultid[i][j] >= 0 && (!inspected[i][j]) ; // has a fault id and not inspected yet
		if (ok) {
			int[] ij = {i,j};
			ijcells.add(ij);
			inspected[i][j] = true;
			if (i < nx - 1 && possibleconnection2D(i,j,IPLUS,xfaults, yfaults)) collectFaultidCells(faultid, i+1, j, ijcells, inspected, xfaults, yfaults);

			if (i > 0 && possibleconnection2D(i,j,IMIN,xfaults, yfaults)) collectFaultidCells(faultid, i-1, j, ijcells, inspected,xfaults, yfaults);

			if (j < ny - 1 && possibleconnection2D(i,j,JPLUS,xfaults, yfaults)) collectFaultidCells(faultid, i, j+1, ijcells, inspected,xfaults, yfaults);

			if (j > 0 && possibleconnection2D(i,j,JMIN,xfaults, yfaults)) collectFaultidCells(faultid, i, j-1, ijcells, inspected, xfaults, yfaults);
		}
	}

}
