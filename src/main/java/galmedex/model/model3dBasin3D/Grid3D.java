/*
 * Maps a grid of nx by ny columns, each nz layers deep, with some columns switched off, onto one
 * flat slot numbering shared by all model components. It then fills and reads the inherited value
 * arrays through that numbering. The constructor must run first: it gives each active column of
 * each component a run of nz consecutive slots and marks inactive columns with a large negative
 * start. getM3rkIndex turns (component, i, j, k) into a slot, and the fill and neighbour methods
 * treat a positive result as proof that the cell exists. Starting values come from a constant or
 * from boundary-condition cells, and are written into both geotherm and inigeotherm.
 */
package galmedex.model.model3dBasin3D;

import galmedex.model.CellBC;
import galmedex.model.ModelBC;
import galmedex.model.ModelComponentContainer;
import galmedex.model.ModelRealisation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Grid3D extends ModelRealisation {

    private static final Logger logger = LoggerFactory.getLogger(Grid3D.class);


    /**
     * Positions in the five-entry array filled by getOK: the column itself, then its neighbours at
     * i-1, i+1, j-1 and j+1.
     */
    public final static int IJ = 0;
    public final static int IMIN = 1;
    public final static int IPLUS = 2;
    public final static int JMIN = 3;
    public final static int JPLUS = 4;


    protected  int nx = 0;
    protected  int ny = 0;
    protected  int nz = 0;

    protected double orx = 0;
    protected double ory = 0;
    protected double orz = 0;

    /**
     * Next free slot while the constructor assigns columns; afterwards, the total number of slots
     * over all components.
     */
    protected int lastindex = 0;

    protected  boolean[][] active = null;
    /**
     * Indexed [component][i][j]: the first slot of a column, or -10000000 when the column is
     * inactive.
     */
    protected  int[][][] indexYstart = null;

    /**
     * Static, so every instance shares it; getValues points it at the current geotherm array.
     */
    protected static double[] values = null;

    /**
     * Static and taken once, when the class loads, from ModelRealisation.getGeotar(); setVelz
     * replaces it for every instance at once.
     */
    protected  static double[] velz = ModelRealisation.getGeotar();

    /**
     * Allocated by the constructor as nx by ny zeros; nothing in this class fills it.
     */
    protected int[][] klowbound = null;

    protected boolean useVelocities = false;


    public Grid3D(ModelComponentContainer gp,
                  double starttime,
                  double orx,
                  double ory,
                  double orz,
                  int nx,
                  int ny,
                  int nz,
                  boolean [][] active) {
        super(gp, starttime);
        this.orx = orx;
        this.ory = ory;
        this.orz = orz;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;

        this.active = active;

        indexYstart = new int[gp.getNcomponents()][nx][ny];
        klowbound = new int[nx][ny];

        // Components form the outer loop, so all of component 0's columns come before component
        // 1's. Example: nz=10 with 3 active columns per component gives component 0 starts 0, 10,
        // 20 and component 1 starts 30, 40, 50.
        for (int n = 0; n < gp.getNcomponents(); n++) {
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {

                    if (active[i][j]) {
                        indexYstart[n][i][j] = lastindex;
                        lastindex += nz;
                    } else {
                        indexYstart[n][i][j] = -10000000;
                    }
                }
            }
        }
        maxnodes = lastindex;
        // Too many nodes is only logged; construction still completes.
        if (maxnodes  > MAXNODES) {
            logger.error("active nx*ny*nz  (" + maxnodes + ")  > Modelrealistion.maxnodes (" + MAXNODES + ") ");
        }
    }

    public int getNx () { return nx;}
    public int getNy () { return ny;}
    public int getNz () { return nz;}
    public double getOrx () { return orx;}
    public double getOry () { return ory;}
    public double getOrz () { return orz;}

    public double[] getValues() {
        // Assigns the reference, so the returned array is the live geotherm array, not a copy.
        values = geotherm;
        return values;
    }


    public boolean isUseVelocities() {
        return useVelocities;
    }

    public void setUseVelocities(boolean useVelocities) {
        this.useVelocities = useVelocities;
    }

    /**
     * Writes the value into both the current and the initial array, on every layer of every active
     * column of one component; inactive columns are left untouched.
     */
    public void initializeValues(int component, double value) {
        for (int i = 0; i < getNx(); i++) {
            for (int j = 0; j < getNy(); j++) {
                for (int k = 0; k < getNz(); k++) {
                    if (getM3rkIndex(component, i, j, k) > 0){
                        geotherm[getM3rkIndex(component, i, j, k)] = value;
                        inigeotherm[getM3rkIndex(component, i, j, k)] =  value;
                    }
                }
            }
        }
    }


    /**
     * cellBC is indexed [k][i][j]. Only the first type of each non-null cell is used, and its
     * value goes into both arrays at active cells; null cells and cells without a first type keep
     * their values.
     */
    public void initializeBCValues(int component,  CellBC[][][] cellBC) {

        for (int k = 0; k < getNz(); k++) {
            for (int i = 0; i < getNx(); i++) {
                for (int j = 0; j < getNy(); j++) {
                    CellBC cbc = cellBC[k][i][j];
                    if (cbc != null) {
                        if (cbc.getTypes()[0] != null) {
                            ModelBC mbc = cbc.getTypes()[0];
                            if (this.getM3rkIndex(component,i,j,k) > 0) {
                                geotherm[getM3rkIndex(component, i, j, k)] = mbc.getValue();
                                inigeotherm[getM3rkIndex(component, i, j, k)] = mbc.getValue();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The +1 keeps an active cell from ever giving 0, so active slots run from 1 to lastindex.
     * Example: start 20 and k=4 give 25. For an inactive column the result is -10000000+k+1, which
     * is negative for every k below 9999999, so callers test result > 0.
     */
    public int getM3rkIndex(int component, int i, int j, int k) {
        return indexYstart[component][i][j]+k+1;
    }


    /**
     * ok is indexed [i][j][slot], and each inner array needs at least five entries.
     */
    public void initializeOK(boolean[][][] ok, int icomp) {

        for (int i=0; i< getNx(); i++) {
            for (int j=0; j< getNy(); j++) {
                getOK(ok[i][j], icomp, i, j);
            }
        }
    }

    /**
     * Layer 0 stands for the whole column, because a column is either active at every layer or at
     * none. Neighbours beyond the grid edge get a large negative index so they read as false. When
     * the column itself is inactive, ok[1] to ok[4] are not written and keep their old values.
     */
    private void getOK(boolean[] ok, int icomp, int i, int j){
        int n = this.getM3rkIndex(icomp, i, j, 0);
        ok[0] = (n > 0);

        if (ok[0]) {
            if (i == 0) {
                n = -100000000;
            } else {
                n = this.getM3rkIndex(icomp, i-1, j, 0);
            }
            ok[1] = n > 0;

            if (i == nx-1) {
                n = -100000000;
            } else {
                n = this.getM3rkIndex(icomp, i+1, j, 0);
            }
            ok[2] = n > 0;

            if (j == 0 ) {
                n = -100000000;
            } else {
                n = this.getM3rkIndex(icomp, i, j - 1, 0);
            }
            ok[3] = n > 0;

            if ( j == ny-1) {
                n = -100000000;
            } else {
                n = this.getM3rkIndex(icomp, i, j + 1, 0);
            }
            ok[4] = n > 0;
        }
    }


    public double[] getVelz() {
        return velz;
    }


    public void setVelz(double[] velz) {
        Grid3D.velz = velz;
    }


    public int getLastindex() {
        return lastindex;
    }


    public void setLastindex(int lastindex) {
        this.lastindex = lastindex;
    }


    public int[][] getKlowbound() {
        return klowbound;
    }


    public void setKlowbound(int[][] klowbound) {
        this.klowbound = klowbound;
    }


    public boolean[][] getActive() {
        return active;
    }
}
