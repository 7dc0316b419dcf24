/*
 * Builds and solves a finite-difference diffusion problem on a regular 3D grid taken from voxets,
 * keeping unknowns only for columns whose top value is defined. initGeometryProp reads the
 * geometry, numbers the active columns, derives connectivity, the per-cell factor 1/(rhocp·volume)
 * and harmonic-mean face conductances, and writes the latter back as voxets. A boundary-setup
 * method then fills the per-side arrays that initializeDirichlet, initialize_dirichlet, AtimesV
 * and initializeRHS read, so it must run before them. initializeDefaultValue and setupstartvalue
 * build the start vector x0. The matrix is never stored: AtimesV applies it to a vector for doPCG,
 * and outputAsGrids writes x0 or x layer by layer.
 */
package pcg;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.InputXyzPropData;
import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.grid.GridParser;

/**
 * Class to solve 3D heat flow equations. It can also be set up for the 3D Darcy (pressure) equation.
 */
public class PCG3D extends PCGbase {

    private final static Logger logger = LoggerFactory.getLogger(PCG3D.class);
    /**
     * Format codes index both GRIDEXTENSION and GRIDDATAFORMAT, so SURFER (0) pairs with .grd,
     * ARCINFO (1) with .asc and ZYCOR (2) with .dat; output() depends on the two arrays keeping
     * that shared order.
     */
    public final static int SURFER = 0;
    public final static int ARCINFO = 1;
    public final static int ZYCOR = 2;

    public final static String[] GRIDEXTENSION = {".grd", ".asc", ".dat"};
    public final static String[] GRIDDATAFORMAT = {"SURFER", "ARC", "ZYCOR"};

    /**
     * number of cells in X direction
     */
    public int NX = 10;
    /**
     * number of cells in Y direction
     */
    public int NY = 10;
    /**
     * number of cells in Z direction
     */
    public int NZ = 10;

    protected boolean active[][] = null;        // is the column active
    /**
     * Inactive columns hold -10000000, so getIndex(i,j,k) = start + k stays negative for every
     * layer, which the n > -1 tests throughout depend on.
     */
    protected int indexYstart[][] = null;        // start index of each column in the unknown vector, negative if inactive

    /**
     * Side codes index the seven-slot boundary arrays; IMIN..JPLUS (1..4) equal the okconnect
     * slots, so the side loops use one index for both the connectivity flag and the side settings.
     */
    public static final int IJ = 0;
    public static final int IMIN = 1;
    public static final int IPLUS = 2;
    public static final int JMIN = 3;
    public static final int JPLUS = 4;
    public static final int KMIN = 5;
    public static final int KPLUS = 6;

    /**
     * Values stored in bccodes; a cell whose code is neither (the array default 0) is an ordinary
     * unknown.
     */
    private final static int DIRICHLET = 1;
    private final static int SOURCE = 2;
    public final static float UNKNOWN = -999.25f;

    /**
     * Copied from the kx voxet in initGeometryProp; getX/getY/getI/getJ/getK convert between
     * coordinates and cell indices with them.
     */
    double dx, dy, dz;
    double originx, originy, originz;

    double rhocpscale = 1;

    // used in calculation
    double[][][] conductancei = null;
    /**
     * conductancei[i][j][k] holds the conductance of the face between cell i and i+1 (likewise
     * j/j+1 and k/k+1); a face with no neighbour keeps the voxet's unknown value set in
     * initializeConductance.
     */
    double[][][] conductancej = null;
    double[][][] conductancek = null;
    /**
     * 1/(rhocp·dx·dy·dz), the same for every cell; multiplying a net face flow by it gives the
     * rate of change of the cell value.
     */
    double[][][] overcpdxdydz = null;

    /**
     * Per-cell condition: for DIRICHLET bcval is the fixed potential, for SOURCE it is the source
     * strength used in initializeRHS.
     */
    int[][][] bccodes = null;
    double[][][] bcval = null;

    /**
     * Filled by initializeOK, which reads indexYstart, so it is valid only after initializeIndex
     * has run.
     */
    boolean[][][] okconnect = null;        // [0]: column active, [1..4]: column connects to the neighbour on that side

    /**
     * Per-side settings: an infinite side couples the cell to potentialval through its conductance
     * divided by lmult; a heatflow side carries a prescribed flux (only the KMIN and KPLUS values
     * enter the right-hand side); a side that is neither becomes Dirichlet at potentialval in
     * initializeDirichlet.
     */
    boolean[] infinite = new boolean[7];
    boolean[] heatflow = new boolean[7];
    double[] heatflowval = new double[7];
    double[] potentialval = new double[7];
    double[] lmult = new double[7];
    double LMULT = 1000;

    /**
     * Start value for all unknowns; initializeDefaultValue may replace it with the boundary value
     * of largest magnitude.
     */
    double defaultvalue = 1;
    /**
     * Scratch sum of the conductances touching the current cell, shared between AtimesV and
     * applyBCside; it is valid only while one cell is being processed.
     */
    double adiag;

    /**
     * Returns the lower edge of cell i, matching getI's floor convention; j is not used.
     */
    public double getX(int i, int j) {
        return originx + i * dx;
    }
    public double getY(int i, int j) {
        return originy + j * dy;
    }

    public void initGeometryProp(Voxet kx, Voxet ky, Voxet kz, Voxet A,
                                 double rhocpscale, double rhocp, int nclipz) {
        // The rhocp parameter is replaced by the scaled product, e.g. 2.7e6 · 1e-5 = 27 in main.
        rhocp = rhocpscale * rhocp;
        this.rhocpscale = rhocpscale;
        NX = kx.getNx();
        NY = kx.getNy();
        // Layers beyond nclipz are ignored: a 50-layer voxet with nclipz 30 gives NZ = 30, while
        // NX and NY follow kx alone.
        NZ = Math.min(kx.getNz(), nclipz);

        originx = kx.getOriginx();
        originy = kx.getOriginy();
        originz = kx.getOriginz();
        dx = kx.getDx();
        dy = kx.getDy();
        dz = kx.getDz();

        // The order is required: the arrays must exist before initializeIndex fills indexYstart,
        // initializeOK reads indexYstart through getIndex, and initializeConductance reads
        // okconnect. nx becomes the number of unknowns, active columns times NZ.
        initializeArrays();
        nx = initializeIndex(kx);
        initializeOK(okconnect);
        initializeOvercpdxdydz(rhocp);
        initializeConductance(kx, ky, kz);

        // The derived fields go to the directory of the kx file; File.getParent returns null for a
        // bare name, which would turn the paths into "null/kxx" and so on.
        String fbase = new File(kx.getFileName()).getParent();
        Voxet kxx = new Voxet(kx, fbase + "/kxx", "kxx");
        copyValuesToVoxet(kxx, conductancei);
        VoxetWriter.write(kxx);

        Voxet kyy = new Voxet(ky, fbase + "/kyy", "kyy");
        copyValuesToVoxet(kyy, conductancej);
        VoxetWriter.write(kyy);

        Voxet kzz = new Voxet(kz, fbase + "/kzz", "kzz");
        copyValuesToVoxet(kzz, conductancek);
        VoxetWriter.write(kzz);

        Voxet cp = new Voxet(kx, fbase + "/cp", "cp");
        copyValuesToVoxet(cp, overcpdxdydz);
        VoxetWriter.write(cp);
    }


    /**
     * Transposes the solver's [i][j][k] layout into the voxet's [k][j][i] layout, narrowing to
     * float; only the first NZ layers are written.
     */
    private void copyValuesToVoxet(Voxet kx, double[][][] v) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    kx.getValues()[k][j][i] = (float) v[i][j][k];
                }
            }
        }

    }


    private void initializeConductance(Voxet kx, Voxet ky, Voxet kz) {

        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    // Pre-fills every face with the voxet's unknown value, so faces without a
                    // neighbour do not read as zero conductance.
                    this.conductancei[i][j][k] = kx.getUnknown();
                    this.conductancej[i][j][k] = ky.getUnknown();
                    this.conductancek[i][j][k] = kz.getUnknown();
                }
            }
        }
        // harmonic mean of the conductivities of neighbouring cells
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                boolean[] ok = okconnect[i][j];
                if (ok[0]) {		// active columns

                    for (int k = 0; k < NZ; k++) {
                        // Each face uses the harmonic mean of the two cell values times area over
                        // distance. Example: kx of 2 and 4 gives 1/(0.25 + 0.125) = 2.667, times
                        // dz·dy/dx = 100 for 100 m cells gives 266.7. A zero value makes 1/0
                        // infinite and the face conductance 0. The i+1 value is read only when
                        // ok[2] holds, so the index stays in range.
                        if (ok[2]) this.conductancei[i][j][k] = dz * dy / dx * 1. / (0.5 * (1 / kx.getValues()[k][j][i]) + 0.5 * (1 / kx.getValues()[k][j][i + 1]));
                        if (ok[4]) this.conductancej[i][j][k] = dz * dx / dy * 1. / (0.5 * (1 / ky.getValues()[k][j][i]) + 0.5 * (1 / ky.getValues()[k][j + 1][i]));
                        // Every layer of an active column is active, so the vertical face needs
                        // only the k < NZ-1 check and no connectivity flag.
                        if (k < NZ - 1) this.conductancek[i][j][k] = dx * dy / dz * 1. / (0.5 * (1 / kz.getValues()[k][j][i]) + 0.5 * (1 / kz.getValues()[k + 1][j][i]));
                    }
                }
            }
        }


    }



	/*
	 * 3D side order:
	 *
	 * J
	 * ^ K
	 * |./
	 * |/
	 * +-------> I
	 *
	 *    4
	 * 1	2   6
	 *    3
	 *
	 *
	 */


    // --------------------------------------------------------------
    //	Boundary conditions section
    // --------------------------------------------------------------


    private void initializeValTemperatureLITH(double basetemp) {
        // TEMPERATURE boundary conditions.
        //
        infinite[IMIN] = false;
        // With these settings KMIN is coupled to potential 0, the four lateral sides carry zero
        // flux, and KPLUS is neither, so initializeDirichlet fixes the KPLUS layer at basetemp.
        infinite[IPLUS] = false;
        infinite[JMIN] = false;
        infinite[JPLUS] = false;
        infinite[KPLUS] = false;
        infinite[KMIN] = true;


        // applyBCside uses 1/lmult, so 0.1 makes the coupling ten times the cell conductance and
        // 10000 weakens it ten-thousandfold; a value only matters on a side marked infinite.
        lmult[IMIN] = 10000;
        lmult[IPLUS] = 10000;
        lmult[JMIN] = 10000;
        lmult[JPLUS] = 10000;
        lmult[KMIN] = .1;
        lmult[KPLUS] = .1;

        // --------------------------------------------------------------
        LMULT = 1;
        //∂T/∂x=0
        heatflow[IMIN] = true;
        heatflow[IPLUS] = true;
        heatflow[JMIN] = true;
        heatflow[JPLUS] = true;
        heatflow[KMIN] = false;
        heatflow[KPLUS] = false;

        // ∂T/∂z=q/k
        heatflowval[IMIN] = 0;
        heatflowval[IPLUS] = 0;
        heatflowval[JMIN] = 0;
        heatflowval[JPLUS] = 0;
        heatflowval[KMIN] = 0;

        heatflowval[KPLUS] = 0;

        // --------------------------------------------------------------
        // values for material boundaries only.
        double dt = 0;
        potentialval[IMIN] = 0;
        potentialval[IPLUS] = 0;
        potentialval[JMIN] = 0;
        potentialval[JPLUS] = 0;
        // potentialval is used both as the Dirichlet value of non-flux, non-infinite sides and as
        // the far value of infinite sides (here 0 at KMIN).
        potentialval[KPLUS] = basetemp + dt;
        potentialval[KMIN] = 0;


    }

    /**
     * for pure thermal calculation
     */
    public void initializeValTemperatureBCD() {
        // TEMPERATURE boundary conditions.
        //
        infinite[IMIN] = false;
        // KMIN is coupled to potential 0 with tenfold conductance, and every other side carries
        // zero flux. Because no side is left as Dirichlet, fixed values come only from data points
        // passed to initializeDirichlet.
        infinite[IPLUS] = false;
        infinite[JMIN] = false;
        infinite[JPLUS] = false;
        infinite[KPLUS] = false;
        infinite[KMIN] = true;


        lmult[IMIN] = 10000;
        lmult[IPLUS] = 10000;
        lmult[JMIN] = 10000;
        lmult[JPLUS] = 10000;
        lmult[KPLUS] = 10000;
        lmult[KMIN] = .1;

        // --------------------------------------------------------------
        LMULT = 1;
        //∂T/∂x=0
        heatflow[IMIN] = true;
        heatflow[IPLUS] = true;
        heatflow[JMIN] = true;
        heatflow[JPLUS] = true;
        // A heatflow side with value 0 adds nothing to the right-hand side and nothing to AtimesV,
        // which makes it a no-flux side.
        heatflow[KPLUS] = true;
        heatflow[KMIN] = false;

        // ∂T/∂z=q/k
        heatflowval[IMIN] = 0;
        heatflowval[IPLUS] = 0;
        heatflowval[JMIN] = 0;
        heatflowval[JPLUS] = 0;
        heatflowval[KMIN] = 0;

        heatflowval[KPLUS] = 0;

        // --------------------------------------------------------------
        // values for material boundaries only.
        potentialval[IMIN] = 0;
        potentialval[IPLUS] = 0;
        potentialval[JMIN] = 0;
        potentialval[JPLUS] = 0;
        potentialval[KMIN] = 0;
        potentialval[KPLUS] = 0;


    }

    /**
     * Lateral sides are coupled weakly (1/10000) to potential 0, and top and bottom carry zero
     * flux, so no side produces Dirichlet cells.
     */
    private void initializeValPressure() {

        // pressure only
        //
        infinite[IMIN] = true;
        infinite[IPLUS] = true;
        infinite[JMIN] = true;
        infinite[JPLUS] = true;
        infinite[KMIN] = false;
        infinite[KPLUS] = false;

        LMULT = 1000 * 10;
        lmult[IMIN] = 10000;
        lmult[IPLUS] = 10000;
        lmult[JMIN] = 10000;
        lmult[JPLUS] = 10000;
        lmult[KMIN] = 10000;
        lmult[KPLUS] = 10000;

        heatflow[IMIN] = false;
        heatflow[IPLUS] = false;
        heatflow[JMIN] = false;
        heatflow[JPLUS] = false;
        heatflow[KMIN] = true;
        heatflow[KPLUS] = true;

        heatflowval[IMIN] = 0;
        heatflowval[IPLUS] = 0;
        heatflowval[JMIN] = 0;
        heatflowval[JPLUS] = 0;
        heatflowval[KMIN] = 0;
        heatflowval[KPLUS] = 0;

        // --------------------------------------------------------------
        // values for material boundaries only.
        potentialval[IMIN] = 0;
        potentialval[IPLUS] = 0;
        potentialval[JMIN] = 0;
        potentialval[JPLUS] = 0;
        potentialval[KMIN] = 0;
        potentialval[KPLUS] = 0;

    }

    /**
     * Sizes come from NX, NY and NZ, so this must run after they are set; okconnect gets five
     * flags per column, slot 0 for active and 1..4 for the lateral sides.
     */
    private void initializeArrays() {
        indexYstart = new int[NX][NY];
        conductancei = new double[NX][NY][NZ];
        conductancej = new double[NX][NY][NZ];
        conductancek = new double[NX][NY][NZ];
        overcpdxdydz = new double[NX][NY][NZ];

        bccodes = new int[NX][NY][NZ];
        bcval = new double[NX][NY][NZ];


        okconnect = new boolean[NX][NY][5];
    }


    private void initializeOvercpdxdydz(double rhocp) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    // Example: rhocp 27 and 100 m cells give 1/(27 · 1e6) ≈ 3.7e-8 for every cell.
                    this.overcpdxdydz[i][j][k] = 1. / (rhocp * dx * dy * dz);
                }
            }
        }
    }

    private int initializeIndex(Voxet kk) {
        // a column is active when its top value is defined

        active = new boolean[NX][NY];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                // Only the top layer values[0] is tested; deeper undefined values do not make a
                // column inactive.
                if (kk.defined(kk.getValues()[0][j][i])) active[i][j] = true;
            }
        }

        return initializeIndex(active);
    }

    /**
     * set which column is usable - which values are undefined
     *
     * @param active
     * @return number of unknowns
     */
    private int initializeIndex(boolean[][] active) {
        // Columns are numbered i-major then j, each taking NZ consecutive indices. With NZ = 30,
        // the first active column gets 0..29 and the next gets 30..59; the return value is the
        // total count of unknowns.
        int lastindex = 0;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (active[i][j]) {
                    indexYstart[i][j] = lastindex;
                    lastindex += NZ;
                } else {
                    indexYstart[i][j] = -10000000;
                }
            }
        }

        return lastindex;
    }


    /**
     * No bounds check: the caller must pass valid i, j and k, and an inactive column yields a
     * large negative index.
     */
    public int getIndex(int i, int j, int k) {
        return indexYstart[i][j] + k;
    }


    // can be NEGATIVE
    public int getI(double x) {
        // Math.floor rounds down, so a point less than one cell below the origin maps to -1.
        // Example: (x - originx)/dx = -0.5 gives -1.
        int i = (int) Math.floor((x - originx) / dx);
        if (i < 0 || i > NX - 1) i = -1;
        return i;
    }

    // can be NEGATIVE
    public int getJ(double y) {
        // Same mapping as getI: floor of the offset over dy, with -1 for anything outside 0..NY-1.
        int i = (int) Math.floor((y - originy) / dy);
        if (i < 0 || i > NY - 1) i = -1;
        return i;
    }

    /**
     * can be NEGATIVE
     *
     * @param z
     * @return
     */
    public int getK(double z) {
        // Example: originz 0, dz 100 and z = 250 give floor(2.5) = 2; z = NZ·dz maps to NZ and is
        // returned as -1.
        int i = (int) Math.floor((z - originz) / dz);
        if (i < 0 || i > NZ - 1) i = -1;
        return i;
    }


    /**
     * Sets Dirichlet boundary codes and values
     *
     * @param bcd
     */
    public void initializeDirichlet(InputXyzPropData bcd) {
        // Reads heatflow and infinite, so a boundary-setup method must run first; only active
        // columns are marked.
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                boolean[] ok = okconnect[i][j];
                if (ok[0]) { // if the top is defined
                    for (int k = 0; k < NZ; k++) {
                        int n = getIndex(i, j, k);
                        // A cell on several Dirichlet sides keeps the value of the last matching
                        // side, and the Z check below overrides any lateral value.
                        for (int ik = 1; ik < 5; ik++) { // for all sides
                            if (!ok[ik] && (!heatflow[ik] && !infinite[ik])) {
                                this.bccodes[i][j][k] = DIRICHLET;
                                this.bcval[i][j][k] = potentialval[ik];
                            }
                        }

                        int ik = -1;        // Z boundaries
                        // With NZ = 1 the single layer is treated only as KMIN.
                        if (k == 0) ik = KMIN;
                        else if (k == NZ - 1) ik = KPLUS;
                        if (ik > 0) {
                            if (!heatflow[ik] && !infinite[ik]) {
                                this.bccodes[i][j][k] = DIRICHLET;
                                this.bcval[i][j][k] = potentialval[ik];
                            }
                        }
                    }
                }
            }
        }

        // Data points are applied last, so they override side values in the cells they hit.
        if (bcd != null) setBCfromdata(bcd);
    }

    private void setBCfromdata(InputXyzPropData bcd) {
        try {
            // The first four columns are taken as x, y, z and the fixed value, whatever their
            // names.
            double[] x = bcd.parseDouble(bcd.getColNames()[0], true);
            double[] y = bcd.parseDouble(bcd.getColNames()[1], true);
            double[] z = bcd.parseDouble(bcd.getColNames()[2], true);

            double[] p = bcd.parseDouble(bcd.getColNames()[3], true);
            for (int ii = 0; ii < x.length; ii++) {
                // points where the potential is set
                int i = getI(x[ii]);
                int j = getJ(y[ii]);
                int k = getK(z[ii]);
                // Points outside the grid are skipped. Points in inactive columns are still
                // marked, although AtimesV and setupstartvalue ignore those cells; if several
                // points fall in one cell, the last one wins.
                if (i > -1 && j > -1 && k > -1) {
                    bccodes[i][j][k] = DIRICHLET;
                    bcval[i][j][k] = p[ii];
                }
            }
        } catch (Exception e) {
            // An exception stops processing of the remaining points; cells already written keep
            // their values.
            logger.error("Ex", e);
        }
    }

    /**
     * computes the connectivity flags of every column
     */
    public void initializeOK(boolean okconnect[][][]) {
        // Needs indexYstart from initializeIndex.
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                getOK(okconnect[i][j], i, j);
            }
        }
    }

    /**
     * test if 1 column connects with another column
     */
    private void getOK(boolean[] ok, int i, int j) {
        int n = getIndex(i, j, 0);
        ok[0] = n > -1;        // active cell

        if (ok[0]) {        // if defined here
            if (i == 0) {
                // A grid edge is given a negative index so it reads as "no neighbour", the same as
                // an inactive column.
                n = -100000000;
            } else {
                n = getIndex(i - 1, j, 0);
            }
            ok[1] = (n > -1);

            if (i == NX - 1) {
                n = -100000000;
            } else {
                n = getIndex(i + 1, j, 0);
            }
            // A column at i+1 is numbered after the active column (i,j), so its start index is at
            // least NZ, and > 0 gives the same result as > -1. For inactive columns, slots 1..4
            // keep their default false.
            ok[2] = (n > 0);

            if (j == 0) {
                n = -100000000;
            } else {
                n = getIndex(i, j - 1, 0);
            }
            ok[3] = (n > -1);

            if (j == NY - 1) {
                n = -100000000;
            } else {
                n = getIndex(i, j + 1, 0);
            }
            ok[4] = (n > -1);
        }
    }

    @Override
    double getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(double defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    /*
     * right hand side contributions of the infinite (Cauchy) sides
     */
    @Override
    public void initialize_dirichlet() {

        // Rebuilds the right-hand-side terms of infinite sides in the array from getB, creating it
        // with nx entries if absent. The term -G/lmult·P is the counterpart of the G/lmult·(-t)
        // term that applyBCside puts into AtimesV, so the coupled side pulls the cell towards P.
        boolean[] ok = null;
        if (this.getB() == null) this.setB(new double[this.nx]);
        // nx is # of active indexes
        double[] b = this.getB();

        for (int i = 0; i < this.nx; i++) b[i] = 0;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                ok = this.okconnect[i][j];
                if (ok[0]) { // if the top is defined
                    for (int k = 0; k < this.NZ; k++) {
                        int n = this.getIndex(i, j, k);
                        for (int ik = 1; ik < 5; ik++) { // for all sides
                            if (!ok[ik] && (infinite[ik])) {
                                // Sides 1 and 2 (IMIN, IPLUS) use conductancei and sides 3 and 4
                                // use conductancej, the same choice applyBCside makes.
                                if (ik < 3)
                                    b[n] += -DIAGSCALE * overcpdxdydz[i][j][k] * conductancei[i][j][k] / lmult[ik] * this.getDefaultPotential(ik, i, j, k);
                                else
                                    b[n] += -DIAGSCALE * overcpdxdydz[i][j][k] * conductancej[i][j][k] / lmult[ik] * this.getDefaultPotential(ik, i, j, k);
                            }
                        }

                        boolean okKMIN = (k > 0);
                        boolean okKPLUS = (k < NZ - 1);

                        {
                            int ik = -1;
                            // Only one vertical side is applied per cell, with KMIN taking
                            // precedence; when NZ = 1 the KPLUS side is not considered here.
                            if (!okKMIN) ik = KMIN;
                            else if (!okKPLUS) ik = KPLUS;

                            if (ik > 0) {
                                if (infinite[ik]) {
                                    b[n] += -DIAGSCALE * overcpdxdydz[i][j][k] * conductancek[i][j][k] / lmult[ik] * this.getDefaultPotential(ik, i, j, k);
                                }

                            }
                        }
                    }
                }
            }
        }
    }


    // Finite difference part of the equation
    @Override
    public void AtimesV(double[] ax, double[] diag, double[] x) {
        boolean[] ok = null;


        // Every active cell's entry is assigned below, so this zeroing matters only for entries
        // with no cell.
        for (int i = 0; i < this.nx; i++) {
            ax[i] = 0;
        }  //initialize

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                ok = this.okconnect[i][j];
                if (ok[0]) { // if the top is defined

                    for (int k = 0; k < this.NZ; k++) {

                        int n = this.getIndex(i, j, k);
                        double t = x[n];

                        double dd = 0;
                        // Reset per cell; applyBCside adds to it, so it must be called after this
                        // reset and before the scaling at the end.
                        this.adiag = 0;
                        // forward
                        if (ok[2]) {
                            int n2 = this.getIndex(i + 1, j, k);
                            double txf = (x[n2]);
                            // Adds G·(x_neighbour − x_cell) for each connected face; a missing
                            // face goes to applyBCside, which adds a term only for infinite sides.
                            dd += this.conductancei[i][j][k] * (txf - t);
                            this.adiag += this.conductancei[i][j][k];
                        } else dd = this.applyBCside(dd, i, j, k, IPLUS, t);

                        if (ok[4]) {
                            int n2 = this.getIndex(i, j + 1, k);
                            double tyf = (x[n2]);
                            dd += this.conductancej[i][j][k] * (tyf - t);
                            this.adiag += this.conductancej[i][j][k];
                        } else dd = this.applyBCside(dd, i, j, k, JPLUS, t);


                        // backward
                        if (ok[1]) {
                            int n2 = this.getIndex(i - 1, j, k);
                            double txb = x[n2];
                            // The backward face uses the neighbour's stored value, the same number
                            // the neighbour used for its forward face, so each pair of cells
                            // shares one coefficient and the operator stays symmetric.
                            dd += this.conductancei[i - 1][j][k] * (txb - t);
                            this.adiag += this.conductancei[i - 1][j][k];
                        } else dd = this.applyBCside(dd, i, j, k, IMIN, t);


                        if (ok[3]) {
                            int n2 = this.getIndex(i, j - 1, k);
                            double tyb = x[n2];
                            dd += this.conductancej[i][j - 1][k] * (tyb - t);
                            this.adiag += this.conductancej[i][j - 1][k];
                        } else dd = this.applyBCside(dd, i, j, k, JMIN, t);

                        {
                            boolean okKMIN = (k > 0);
                            boolean okKPLUS = (k < NZ - 1);
                            if (okKPLUS) {
                                int n2 = this.getIndex(i, j, k + 1);
                                double tzf = x[n2];
                                dd += this.conductancek[i][j][k] * (tzf - t);
                                this.adiag += this.conductancek[i][j][k];
                            } else dd = this.applyBCside(dd, i, j, k, KPLUS, t);


                            if (okKMIN) {
                                int n2 = this.getIndex(i, j, k - 1);
                                double tzb = x[n2];
                                dd += this.conductancek[i][j][k - 1] * (tzb - t);
                                this.adiag += this.conductancek[i][j][k - 1];
                            } else dd = this.applyBCside(dd, i, j, k, KMIN, t);

                            double premult = 1;
                            // Only the off-diagonal sum of Dirichlet cells is divided by
                            // DIRICHMULT; adiag is not.
                            if (bccodes[i][j][k] == DIRICHLET) premult = 1.0 / DIRICHMULT;

                            dd *= overcpdxdydz[i][j][k] * premult;
                            this.adiag *= overcpdxdydz[i][j][k];
                            ax[n] = DIAGSCALE * (dd);
                            // Returns the reciprocal of the scaled diagonal for preconditioning; a
                            // cell with no faces and no infinite side has adiag 0 and gets an
                            // infinite entry.
                            diag[n] = DIAGSCALE / adiag;        // inverse of the diagonal


                        }


                    }
                }
            }

        }
    }


    /**
     * applies Cauchy effect on every side
     */
    private double applyBCside(double dd, int i, int j, int k, int BCSIDE, double t) {

        // Non-infinite sides leave dd and adiag unchanged. Example: lmult 0.1 gives mult 10, so a
        // KMIN cell with conductancek 5 adds -50·t to dd and 50 to adiag.
        double mult = 1;

        if (infinite[BCSIDE]) {
            if (infinite[BCSIDE]) mult = 1 / lmult[BCSIDE];

            if (BCSIDE == KMIN || BCSIDE == KPLUS) {
                dd += conductancek[i][j][k] * mult * (-t);
                this.adiag += conductancek[i][j][k] * mult;
            }

            if (BCSIDE == IMIN || BCSIDE == IPLUS) {
                dd += conductancei[i][j][k] * mult * (-t);
                this.adiag += conductancei[i][j][k] * mult;
            }
            if (BCSIDE == JMIN || BCSIDE == JPLUS) {
                dd += conductancej[i][j][k] * mult * (-t);
                this.adiag += conductancej[i][j][k] * mult;
            }
        }
        return dd;
    }

    private double getDefaultPotential(int BCSIDE, int i, int j, int k) {
        // The cell position is not used; each side has one uniform potential.
        return potentialval[BCSIDE];
    }



    @Override
    public void initializeRHS(double[] b) {
        // Only active cells are zeroed. initialize_dirichlet then writes into the array from getB,
        // so its terms reach b only when the caller passes that same array.
        int n = 0;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    n = this.getIndex(i, j, k);
                    if (n > -1) b[n] = 0;
                }
            }
        }

        this.initialize_dirichlet();

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    if (this.bccodes[i][j][k] == SOURCE) {
                        n = this.getIndex(i, j, k);
                        // Assigned rather than added, so this replaces any infinite-side term
                        // initialize_dirichlet left in that entry.
                        b[n] = -this.bcval[i][j][k] * DIAGSCALE * this.overcpdxdydz[i][j][k];

                    }
                }
            }
        }

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {

                    // heat flux as given in the BC
                    if (active[i][j]) {
                        boolean ok = (k == NZ - 1);
                        if (ok && (this.heatflow[KPLUS])) {
                            n = this.getIndex(i, j, k);
                            // Flux times face area dx·dy gives a flow, and the cell factor turns
                            // it into a rate. Example: q = 0.06, 100 m cells and the factor 3.7e-8
                            // give -0.06 · 1e4 · 3.7e-8 ≈ -2.2e-5 when DIAGSCALE is 1.
                            b[n] += -this.heatflowval[KPLUS] * (this.dx * dy) * DIAGSCALE * this.overcpdxdydz[i][j][k];
                        }

                        ok = (k == 0);
                        if (ok && (this.heatflow[KMIN])) {
                            n = this.getIndex(i, j, k);
                            b[n] += -this.heatflowval[KMIN] * (this.dx * dy) * DIAGSCALE * this.overcpdxdydz[i][j][k];
                        }
                    }
                }
            }
        }

    }

    /**
     * Input: calculated values on the originx,y,dx,dy raster.
     * Copy them to a grid
     *
     * @param active
     * @param values
     * @return
     */
    public SmartGrid getGridValues(boolean[][] active, double[][] values) {
        // Builds an NX×NY grid on the solver origin and spacing, writing UNKNOWN in inactive
        // columns.
        SmartGrid grid = new SmartGrid();
        float unknown = UNKNOWN;
        grid.values = new float[NX][NY];
        grid.originx = (float) originx;
        grid.originy = (float) originy;
        grid.dx = (float) dx;
        grid.dy = (float) dy;
        grid.nx = NX;
        grid.ny = NY;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (active[i][j]) grid.values[i][j] = (float) values[i][j];
                else grid.values[i][j] = unknown;
            }
        }
        grid.m_Grid.originx = grid.originx;
        grid.m_Grid.originy = grid.originy;
        grid.m_Grid.dx = grid.dx;
        grid.m_Grid.dy = grid.dy;
        grid.m_Grid.nx = grid.nx;
        grid.m_Grid.ny = grid.ny;
        // m_Grid receives a reference to the same values array, not a copy.
        grid.m_Grid.values = grid.values;
        grid.m_Grid.unknown = unknown;

        return grid;
    }

    public void output(boolean[][] active, double[][] values, String fname, int format) {
        String ffname = (fname);

        SmartGrid grid = this.getGridValues(active, values);
        // The format index is used here, outside the try, so a value other than 0..2 throws
        // instead of being logged.
        grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);
        try {
            GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);


        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /**
     * This also writes a Voxet
     *
     * @param kk : some voxet with the same z,x,y layout
     * @param init
     */
    public void outputAsGrids(Voxet kk, boolean init) {

        // Files go to the directory of kk's file; init selects x0 and the temp_init voxet,
        // otherwise x and temp_result.
        String fbase = new File(kk.getFileName()).getParent();
        String stage = "init";
        if (!init) stage = "run";

        Voxet vtemp = null;
        if (init) vtemp = new Voxet(kk, fbase + "/temp_init", "initial_temperature");
        else
            vtemp = new Voxet(kk, fbase + "/temp_result", "calculated_temperature");
        // Needed because NZ may be clipped below the template voxet's layer count.
        vtemp.setNz(NZ);

        for (int k = 0; k < NZ; k++) {
            double[][] values = getValues(k, init);

            for (int i = 0; i < NX; i++) {
                for (int j = 0; j < NY; j++) {
                    vtemp.getValues()[k][j][i] = (float) values[i][j];

                }

            }
            // Each layer is also written as an ARC grid named by k·dz, measured from the first
            // layer without originz; e.g. k = 3 with dz = 100 gives "potential_run_300.0".
            output(active, values, fbase + "/potential_" + stage + "_" + (k * dz), ARCINFO);
        }

        // save as voxet
        VoxetWriter.write(vtemp);


    }

    /**
     * get values at given level (x0 or x)
     *
     * @param k
     * @param init
     * @return
     */
    private double[][] getValues(int k, boolean init) {

        // Inactive columns get UNKNOWN (-999.25); active cells read x0 or x at getIndex(i,j,k).
        double[][] v = new double[NX][NY];

        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                int n = getIndex(i, j, k);
                if (n > -1) {
                    if (init) v[i][j] = x0[n];
                    else
                        v[i][j] = x[n];
                } else {
                    v[i][j] = UNKNOWN;
                }
            }
        }

        return v;
    }

    /**
     * also choose the right start value
     */
    public void initializeDefaultValue() {
        // find max values of the Dirichlet values
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {

                    // The strict > keeps the first of equal magnitudes. Example: start 0,
                    // Dirichlet values 12 and -40, side potential 15 gives -40. Cells in inactive
                    // columns are included, so data points there can still change the default.
                    if (this.bccodes[i][j][k] == DIRICHLET
                            && (Math.abs(this.bcval[i][j][k]) > Math.abs(this.getDefaultvalue()))) {
                        this.setDefaultvalue(this.bcval[i][j][k]);
                    }
                }
            }
        }
        // side potentials
        for (int i = 0; i < 7; i++) {
            // All seven slots are checked; a slot never set holds 0 and cannot win.
            if (Math.abs(this.potentialval[i]) > Math.abs(this.getDefaultvalue())) {
                this.setDefaultvalue(this.potentialval[i]);
            }

        }

    }


    @Override
    public void setupstartvalue() {
        //default and dirichlet
        x0 = new double[this.nx];


        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    int n = this.getIndex(i, j, k);
                    // x0 is allocated anew on every call with nx entries; every active cell first
                    // gets the default value.
                    if (n > -1) x0[n] = this.getDefaultvalue();
                }
            }
        }

        // for Dirichlet points
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    if (this.bccodes[i][j][k] == DIRICHLET) {
                        int n = this.getIndex(i, j, k);
                        // The n > -1 check skips Dirichlet marks in inactive columns.
                        if (n > -1) x0[n] = this.bcval[i][j][k];
                    }
                }
            }
        }


        // infinite values

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    boolean[] ok = this.okconnect[i][j];
                    if (ok[0]) {


                        // Applied after the Dirichlet loop, so the bottom or top layer of an
                        // infinite vertical side is started at potentialval even where it was
                        // marked Dirichlet.
                        if (infinite[KMIN] && k == 0) {
                            int n = this.getIndex(i, j, k);
                            x0[n] = potentialval[KMIN];
                        }
                        if (infinite[KPLUS] && k == NZ - 1) {
                            int n = this.getIndex(i, j, k);
                            x0[n] = potentialval[KPLUS];
                        }

                    }
                }
            }
        }

    }


    private void initBCPressure() {
        // SOURCE boundary conditons.
        double source = 10000;
        // Uses fixed cells (30,30) and (30,50), so NX must exceed 30 and NY must exceed 50; the
        // pair has opposite signs over all layers except the first and last.
        for (int k = 1; k < NZ - 1; k++) {
            bccodes[30][30][k] = SOURCE;
            bcval[30][30][k] = -source;

            bccodes[30][50][k] = SOURCE;
            bcval[30][50][k] = source;
        }
    }

    private void initBCTemperature() {
        double source = 10;
        // Uses layers 5..19, so NZ must be at least 20 besides the NX > 30 and NY > 50 needed for
        // the fixed cells.
        for (int k = 5; k < 10; k++) {
            bccodes[30][30][k] = DIRICHLET;
            bcval[30][30][k] = -source;

            bccodes[30][30][k + 10] = DIRICHLET;
            bcval[30][30][k + 10] = source;

            bccodes[30][50][k] = DIRICHLET;
            bcval[30][50][k] = source;

            bccodes[30][50][k + 10] = DIRICHLET;
            bcval[30][50][k + 10] = -source;
        }
    }

    public static void main(String[] args) {

        PCG3D g = new PCG3D();

        String dir = "D:/papers/thermalmodel3D/pcgtest";
        Voxet kx = VoxetReader.read(dir + "/KH.vo");

        // ky is read from the same horizontal file as kx, so both lateral directions get the same
        // conductivities.
        Voxet ky = VoxetReader.read(dir + "/KH.vo");
        Voxet kz = VoxetReader.read(dir + "/KV.vo");
        Voxet A = null;

        InputXyzPropData bcd = new InputXyzPropData(dir + "/residuals_bcd.txt");

        double rhocp = 2.7e6;
        double rhocpscale = 1e-5;
        g.DIAGSCALE = 1;

        // Effective rhocp becomes 27, and the model is clipped to 30 layers.
        g.initGeometryProp(kx, ky, kz, null, rhocpscale, rhocp, 30);

        // Must precede initializeDirichlet, which reads the heatflow and infinite flags this sets.
        g.initializeValTemperatureBCD();

        g.setDefaultvalue(0);

        g.initializeDirichlet(bcd);

        // Default value first, then the start vector that uses it; outputAsGrids(kx, true) below
        // writes that start vector.
        g.initializeDefaultValue();
        g.setupstartvalue();

        g.outputAsGrids(kx, true);        // starting values

        int maxit = 1000;
        int tol = 1;
        g.doPCG(maxit, tol);

        g.outputAsGrids(kx, false);

    }
}
