/*
 * Sets up and solves a linear system for a potential, either pressure or temperature, on a grid of
 * NX by NY columns with NZ layers. Each cell is coupled to up to four axis and four diagonal
 * neighbours through face conductances. The initGeometryProp overloads set the grid size,
 * thicknesses, column activity, okconnect flags and conductances. An initializeVal* method then
 * chooses each side's treatment, and initializeDirichlet marks fixed cells and numbers the rest as
 * equations. APrepare counts (mode 0) and then fills (mode 1) the symmetric band storage,
 * initializeRHS builds the right-hand side, and getValues and outputAsGrids map the solution back
 * to the grid. NX, NY and NZ are static, so every instance shares them, and the calls depend on
 * this order.
 */
package pcg;

import Jama.Matrix;

import galmedex.model.ModelBC;
import galmedex.model.ModelBCContainer;
import galmedex.model.WellPerforation;
import galmedex.model.WellPerforationContainer;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AquiferProperties;

import tno.geoenergy.data.InputXyzPropData;
import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Solves the Poisson equation in 2-D using a PCG solver with a 9-point finite difference discretization
 */

public class PCG2D9PointBand extends PCGBand {
    private static final Logger logger = LoggerFactory.getLogger(PCG2D9PointBand.class);

    /**
     * Format codes used as indexes into GRIDEXTENSION and GRIDDATAFORMAT; ARCINFO = 1 selects
     * ".asc" with "ARC", the format outputAsGrids writes.
     */
    public final static int SURFER = 0;
    public final static int ARCINFO = 1;
    public final static int ZYCOR = 2;
    static public double[][][] values = null;

    /**
     * Static, so all instances share the grid size; every initGeometryProp overwrites these, and
     * array allocation and every loop bound read them.
     */
    public static int NX = 10; /* default grid dimensions */
    public static int NY = 10;
    public static int NZ = 10;

    /**
     * Per-column flag set by initializeOrigIndex. A true column gets a block of NZ original
     * indices, and the right-hand side adds top and base flux only in true columns.
     */
    protected boolean[][] active = null;
    /**
     * Start of each column's block of NZ original indices, or -10000000 for an inactive column, so
     * getOrigIndex stays negative for any k below NZ.
     */
    protected int[][] indexYstart = null;

    /**
     * Slots 0 to 8 of each okconnect row and of the per-side boundary arrays. In the boundary
     * arrays, slots 5 (IMINJMIN) and 6 (IMINJPLUS) also serve as the top side (k == 0) and base
     * side (k == NZ-1), as initializeDirichlet, setupstartvalue and the flux terms show.
     */
    final static public int IJ = 0;
    final static public int IMIN = 1; /* negative i direction */
    final static public int IPLUS = 2; /* positive i direction */
    final static public int JMIN = 3; /* negative j direction */
    final static public int JPLUS = 4; /* positive j direction */
    final static public int IMINJMIN = 5; /* negative i and j direction */
    final static public int IMINJPLUS = 6;
    final static public int IPLUSJMIN = 7;
    final static public int IPLUSJPLUS = 8;

    /**
     * Values of bccodes. DIRICHLET cells get no equation number. SOURCE and HWELL cells keep one
     * and add right-hand-side terms, and HWELL also adds -CWC to the diagonal in APrepare.
     */
    final static public int DIRICHLET = 1; /* type of boundary conditions */
    final static public int SOURCE = 2;
    final static public int HWELL = 3; /* well with connection coefficient CWC */
    final static public int UNDEFINED = 0;

    /**
     * Lateral cell sizes; cell (i,j) spans from originx + i*dx to originx + (i+1)*dx, which
     * matches the floor in getI.
     */
    public double dx, dy; // grid resolutions
    double topdepth[][]; /* depth at top */
    double h[][][]; /* thickness (=dz) of gridcels */
    /**
     * Cell-centre depths from generateZarray; depth grows downward from topdepth.
     */
    double z[][][];
    double originx; /* origin in map coordinates */
    double originy;
    double originz;
    /**
     * Face conductance between cell (i,j,k) and its i+1 neighbour. The face toward i-1 is read
     * from the i-1 cell's entry, so each face is stored once and both rows use the same value.
     */
    double conductancei[][][] = null; /* dy*dz/dx*K_i==Cond_i */
    double conductancej[][][] = null; /* dx*dz/dy*K_j==Cond_j */
    double conductancec[][][] = null;
    /**
     * Diagonal face conductances toward (i+1,j+1) and (i-1,j+1). The faces toward (i-1,j-1) and
     * (i+1,j-1) are read from those neighbours' entries. Only updateConductance fills these, and
     * initializeArrays leaves them at zero.
     */
    double conductanceip_jp[][][] = null; /* diagonal conductances */
    double conductanceim_jp[][][] = null;
    double conductanceij[][][] = null;
    double conductancek[][][] = null;
    /**
     * Every initialization path in this class sets this to 1.0 through
     * initializeOvercpdxdydzConstant.
     */
    double overcpdxdydz[][][] = null; /* scaling factor applied to matrix rows and right hand side */

    /**
     * Density per cell, read only by the variable-density right-hand side, which also writes
     * per-face buoyancy terms into the densitypseudosource arrays.
     */
    double density[][][] = null;
    double refDensity;
    double densitypseudosourcei[][][] = null;
    double densitypseudosourcej[][][] = null;
    double densitypseudosourcek[][][] = null;

    double rightHandSide[][][] = null;
    /**
     * Boundary code per cell with its value in bcval. For HWELL, bcval is the well potential and
     * CWC is the connection coefficient. For SOURCE, bcval is the cell rate.
     */
    public int bccodes[][][] = null;
    public double bcval[][][] = null;
    double CWC[][][] = null; // well connection coefficients
    /**
     * Heat production per cell. The constant-density right-hand side multiplies it by dx*dy, and
     * the variable-density one by dx*dy*h, in SOURCE cells only.
     */
    double heatprodA[][][] = null; /* heat production stored as source term */
    /**
     * Nine flags per column from getOK. Slot IJ says the column's top cell exists and is active;
     * the others say the same for each neighbour column. All layers of a column share these flags.
     */
    boolean okconnect[][][] = null; /* direction in which cell is connected to another cell   */
    /**
     * Per-side settings indexed by the direction constants. An infinite side links the cell to
     * potentialval through conductance divided by lmult. A side that is neither infinite nor a
     * flux side turns its cells into Dirichlet cells at potentialval. A flux set for top (5) or
     * base (6) adds heatflowval times dx*dy.
     */
    boolean infinite[] = new boolean[9]; /* boundary side treated with an infinite-distance multiplier */
    boolean heatflow[] = new boolean[9];
    double heatflowval[] = new double[9];
    double potentialval[] = new double[9];
    double lmult[] = new double[9]; /* use for both heat flow and potential infinite multiplier */
    /**
     * Set by each initializeVal* method; the pressure set-ups copy it into every lmult slot they
     * use.
     */
    double LMULT = 1000; /* use for both heat flow and potential boundaries */
    /**
     * Start value of every unknown in setupstartvalue; initializeDefaultValue can raise it to the
     * largest fixed magnitude.
     */
    double defaultvalue = 1.0;
    double rhocpscale = 1.0;

    /**
     * Dense column-to-row map and matrices read by initialize_dirichletInternal; they must be
     * filled before that method runs.
     */
    int AIndex[][] = null;
    double Amatrix[][] = null;
    double Anew_matrix[][] = null;

    int[][][] index = null; // maps grid cells to equation index, -1 where no equation

    /**
     * Activity per cell, active when above 0. getOK reads only layer 0 of each column, while
     * initializeIndex reads every cell.
     */
    int[][][] actnum = null;

    /* grid file extensions and format names indexed by output format */
    public final static String GRIDEXTENSION[] = {".grd", ".asc", ".dat", ".gmt", ".csv"};
    /**
     * Both arrays are indexed by the same format code: 0 to 2 by the named constants, and 3 and 4
     * for the last two entries.
     */
    public final static String GRIDDATAFORMAT[] = {"SURFER", "ARC", "ZYCOR", "GMT", "CSV"};

    /**
     * Running sum of the current row's neighbour conductances in APrepare plus infinite-side terms
     * from applyBCside. It is reset for each row and only accumulated.
     */
    double adiag;
    SymBandMatrix amatrix;
    int mx;

    /**
     * Returns the lower cell edge, origin plus i*dx, so i = 3 with dx = 10 from origin 0 gives 30.
     * The j argument is not read.
     */
    public double getX(int i, int j) {
        return originx + i * dx;
    }

    public double getY(int i, int j) {
        return originy + j * dy;
    }

    /**
     * Example: for an active column whose block starts at 20, k = 2 gives 22.
     */
    public int getOrigIndex(int i, int j, int k) {
        return indexYstart[i][j] + k; // gives index in grid dimensions, strongly negative for inactive columns
    }

    /**
     * Equation number from initializeIndex, or -1 for Dirichlet, inactive or empty-column cells.
     * It is meaningful only after initializeDirichlet has numbered the cells.
     */
    public int getIndex(int i, int j, int k) {
        return index[i][j][k];
    }

    /**
     * Math.floor rounds down, so a point up to one cell before the origin, for example at -0.5
     * cells, maps to -1.
     */
    public int getI(double x) {
        int i = (int) Math.floor((x - originx) / dx);
        // The upper test catches points at or past originx + NX*dx; with originx 0, dx = 10 and NX
        // = 10, x = 100 floors to 10 and returns -1.
        if ((i < 0) || (i > NX - 1)) {
            i = -1;
        }
        return i;
    }

    /**
     * Same mapping in y: floor of (y - originy) / dy, and -1 outside rows 0 to NY-1.
     */
    public int getJ(double y) {
        int i = (int) Math.floor((y - originy) / dy);
        if ((i < 0) || (i > NY - 1)) {
            i = -1;
        }
        return i;
    }

    /**
     * Walks down the column from topdepth, subtracting each thickness until the remainder falls
     * inside a layer. Example: top 100, thicknesses 10 and 20, z = 125: zz = 25 is not below 10,
     * leaving 15, which is below 20, so k = 1.
     */
    public int getK(int ii, int jj, double z) {
        if ((ii == -1) || (jj == -1)) {
            return -1; // in case i or j is outside the grid domain
        }
        double zz = z - topdepth[ii][jj];
        if (zz < 0.0) {
            return -1; // no cell positioned above topdepth
        }
        for (int kk = 0; kk < NZ; kk++) {
            if (zz < h[ii][jj][kk]) {
                return kk;
            }
            zz -= h[ii][jj][kk];
        }
        return -1; // if z outside domain
    }

    /**
     * Same walk as getK but only over layers above kk, returning the offset from the centre of the
     * layer holding z. With top 100, thicknesses 10 and 20, z = 125 and kk = 2, the remainder 15
     * in layer 1 gives 15 - 10 = 5.
     */
    public double getZres(int ii, int jj, int kk, double z) {
        if ((ii == -1) || (jj == -1)) {
            return -1.0; // in case i or j is outside the grid domain
        }
        double zz = z - topdepth[ii][jj];
        if (zz < 0.0) {
            return -1.0; // no cell positioned above topdepth
        }
        for (int k = 0; k < kk; k++) {
            if (zz < h[ii][jj][k]) {
                return zz - 0.5 * h[ii][jj][k];
            }
            zz -= h[ii][jj][k];
        }
        return -1.0;
    }

    /**
     * Returns the cell-centre depth with a negative sign. With top 100 and thicknesses 10 and 20,
     * k = 1 gives -100 - 10 - 10 = -120, so values fall with depth, unlike z from generateZarray.
     */
    public double getZmid(int ii, int jj, int kk) {
        if ((ii == -1) || (jj == -1) || (kk == -1)) {
            return -1.0; // in case i or j is outside the grid domain
        }
        double zz = -topdepth[ii][jj];
        for (int k = 0; k < kk; k++) {
            zz -= h[ii][jj][k];
        }
        zz -= 0.5 * h[ii][jj][kk];
        return zz;
    }

    /**
     * Voxet values are indexed [k][j][i] while solver arrays are [i][j][k]; each value is narrowed
     * to float. The voxet must already be sized for the grid.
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

    /**
     * Only layer 0 of each column is tested, so one flag set serves all its layers. A neighbour is
     * missing when it lies off the grid, its column is inactive (negative original index) or its
     * top cell has actnum 0. Neighbour slots are written only when the cell itself is valid;
     * otherwise they keep earlier values.
     */
    private void getOK(boolean[] ok, int i, int j) {
        int n, active;
        // first cell volume connectivity then the connectivity to the neighbouring cells
        n = getOrigIndex(i, j, 0);
        active = actnum[i][j][0];
        ok[IJ] = ((n >= 0) && (active > 0)); // valid cell volume
        if (ok[IJ]) {
            if (i == 0) {
                // Sentinel far below any real original index, so an off-grid neighbour fails the
                // same tests as an inactive column.
                n = -100000000;
                active = 0;
            } else {
                n = getOrigIndex(i - 1, j, 0);
                active = actnum[i - 1][j][0];
            }
            // i Direction negative
            ok[IMIN] = ((n > -1) && (active > 0));
            if (i == (NX - 1)) {
                n = -100000000;
                active = 0;
            } else {
                n = getOrigIndex(i + 1, j, 0);
                active = actnum[i + 1][j][0];
            }
            //  i Direction positive
            ok[IPLUS] = ((n >= -1) && (active > 0));
            if (j == 0) {
                n = -100000000;
                active = 0;
            } else {
                n = getOrigIndex(i, j - 1, 0);
                active = actnum[i][j - 1][0];
            }
            //  j Direction negative
            ok[JMIN] = ((n > -1) && (active > 0));
            if (j == (NY - 1)) {
                n = -100000000;
                active = 0;
            } else {
                n = getOrigIndex(i, j + 1, 0);
                active = actnum[i][j + 1][0];
            }
            //  j Direction positive
            ok[JPLUS] = ((n > -1) && (active > 0));
            // diagonal
            if ((i == 0) || (j == 0)) {
                n = -100000000;
                active = 0;
            } else {
                n = getOrigIndex(i - 1, j - 1, 0);
                active = actnum[i - 1][j - 1][0];
            }
            ok[IMINJMIN] = ((n > -1) && (active > 0));
            if ((i == 0) || (j == (NY - 1))) {
                n = -100000000;
                active = 0;
            } else {
                n = getOrigIndex(i - 1, j + 1, 0);
                active = actnum[i - 1][j + 1][0];
            }
            ok[IMINJPLUS] = ((n > -1) && (active > 0));
            if ((i == (NX - 1)) || (j == 0)) {
                n = -100000000;
                active = 0;
            } else {
                n = getOrigIndex(i + 1, j - 1, 0);
                active = actnum[i + 1][j - 1][0];
            }
            ok[IPLUSJMIN] = ((n > -1) && (active > 0));
            if ((i == (NX - 1)) || (j == (NY - 1))) {
                n = -100000000;
                active = 0;
            } else {
                n = getOrigIndex(i + 1, j + 1, 0);
                active = actnum[i + 1][j + 1][0];
            }
            ok[IPLUSJPLUS] = ((n > -1) && (active > 0));
        }
    }

    @Override
    double getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(double defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    /**
     * Reads the first four columns as x, y, depth and value. Each point inside the grid turns the
     * cell holding it into a Dirichlet cell with that value, and points outside any cell are
     * skipped. Any exception is logged and ends the loop; cells already set keep their codes. It
     * must run before initializeIndex so those cells get no equation.
     */
    protected void setBCfromdata(InputXyzPropData bcd) {
        try {
            double[] x = bcd.parseDouble(bcd.getColNames()[0], true);
            double[] y = bcd.parseDouble(bcd.getColNames()[1], true);
            double[] z = bcd.parseDouble(bcd.getColNames()[2], true);
            double[] p = bcd.parseDouble(bcd.getColNames()[3], true);
            for (int ii = 0; ii < x.length; ii++) {
                int i = getI(x[ii]);
                int j = getJ(y[ii]);
                // getK already returns -1 when i or j is -1, so one test covers all three.
                int k = getK(i, j, z[ii]);
                if ((i > -1) && (j > -1) && (k > -1)) {
                    bccodes[i][j][k] = DIRICHLET;
                    bcval[i][j][k] = p[ii];
                }
            }
        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /**
     * Visits each equation row's band entries from idiag[n] up to idiag[n+1] and divides
     * coefficients and b[n] by a factor of 1.0, so the arrays keep their values.
     */
    void scaleOvercdxdydz(int[] idiag, double[] a, double[] b) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    int n = getIndex(i, j, k);
                    if (n >= 0) {
                        for (int in = idiag[n]; in < idiag[n + 1]; in++) {
                            a[in] /= 1.0; /* scaling factor fixed at 1.0 */
                            b[n] /= 1.0; /* correct b accordingly */
                        }
                    }
                }
            }
        }
    }

    /*
     * Calculates well pressures and rates from the solved pressure field
     */
    public void getCalculatedWellData(ModelBCContainer bcContainer, WellPerforationContainer wpc, double[][][] pres) {
        // Totals are zeroed first because the loop below adds each cell's rate to its perforation.
        for (int i = 0; i < wpc.size(); i++) {
            WellPerforation wp = wpc.getWellPerforation(i);
            wp.setPwell_calculated(0.0);
            wp.setQ_calculated(0.0);
        }
        for (int i = 0; i < bcContainer.size(); i++) {
            ModelBC bc = bcContainer.getModelBoundaryCondition(i);
            // Each boundary condition addresses one cell through its low indices. The perforation
            // is looked up by well id, which must be a valid position in wpc.
            int ii = bc.getIlow(), jj = bc.getJlow(), kk = bc.getKlow();
            WellPerforation wp = wpc.getWellPerforation(bc.getWellid());
            // Source type: the cell rate is the value times cell volume, e.g. 0.5 * 2 * 10 * 10 =
            // 100. The well potential is the cell potential plus rate over CWC, e.g. 5 + 100 / 50
            // = 7.
            if (bc.getType() == 7) { // source type
                // calculate the flow per perforation
                double qcell = bc.getValue() * h[ii][jj][kk] * dx * dy;
                double pp = pres[ii][jj][kk];
                double p = (qcell + bc.getCwc() * pp) / bc.getCwc();
                bc.setQ_calculated(qcell);
                wp.setPwell_calculated(p);
                wp.setQ_calculated(wp.getQ_calculated() + qcell);
            } else if (bc.getType() == 8) { // well type
                // calculate the flow per perforation
                double qcell = (bc.getValue() - pres[ii][jj][kk]) * bc.getCwc();
                double p = (qcell + bc.getCwc() * pres[ii][jj][kk]) / bc.getCwc();
                wp.setPwell_calculated(p);
                bc.setQ_calculated(qcell);
                wp.setQ_calculated(wp.getQ_calculated() + qcell);
            }
        }
    }

    /**
     * The protected 3-D setters store the caller's array itself, so later changes made through
     * either reference are shared.
     */
    protected void initializeDensity(double[][][] densityVal) {
        density = densityVal;
    }

    protected void initializeRhsForOutput(double[][][] rhsforoutput) {
        rightHandSide = rhsforoutput;
    }

    protected void initializeDensityPseudoSource(double[][][] densityPseudoSourcei, double[][][] densityPseudoSourcej,
            double[][][] densityPseudoSourcek) {
        densitypseudosourcei = densityPseudoSourcei;
        densitypseudosourcej = densityPseudoSourcej;
        densitypseudosourcek = densityPseudoSourcek;
    }

    /**
     * Copies a 2-D map into every layer. The target array must already be NX by NY by NZ, as
     * initializeArrays allocates it.
     */
    private void initializeDensity(double[][] densityVal) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    density[i][j][k] = densityVal[i][j];
                }
            }
        }
    }

    private void initializeRhsForOutput(double[][] rhsforoutput) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    rightHandSide[i][j][k] = rhsforoutput[i][j];
                }
            }
        }
    }

    /**
     * The vertical term is zeroed because a 2-D input has no vertical component.
     */
    private void initializeDensityPseudoSource(double[][] densityPseudoSourcei, double[][] densityPseudoSourcej) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    densitypseudosourcei[i][j][k] = densityPseudoSourcei[i][j];
                    densitypseudosourcej[i][j][k] = densityPseudoSourcej[i][j];
                    densitypseudosourcek[i][j][k] = 0.0;
                }
            }
        }
    }

    /**
     * Copies layer 0 back into caller-supplied arrays, which must be at least NX by NY.
     */
    public void get2DDensityPseudoSource(double[][] densityPseudoSourcei, double[][] densityPseudoSourcej) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                densityPseudoSourcei[i][j] = densitypseudosourcei[i][j][0];
                densityPseudoSourcej[i][j] = densitypseudosourcej[i][j][0];
            }
        }
    }

    protected void initializeRefDensity(double refDensityVal) {
        refDensity = refDensityVal;
    }

    /**
     * Face conductances toward the plus neighbours, as a harmonic mean of thickness times
     * permeability. Example in i with dx = dy = 10, kh1 = 2 and kh2 = 8: 2*10*2*8/(2*10+8*10) =
     * 3.2. Where the plus neighbour is missing, as at the last row or column, kh2 = kh1, which
     * reduces to dy*kh1/dx. Inactive columns keep the voxet unknown value.
     */
    private void initializeConductance(Voxet kx, Voxet ky, Voxet kz) {
        // first initialize with the unknown values
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    conductancei[i][j][k] = kx.getUnknown();
                    conductancej[i][j][k] = ky.getUnknown();
                    conductancek[i][j][k] = kz.getUnknown();
                }
            }
        }

        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                boolean[] ok = okconnect[i][j];
                if (ok[IJ]) {
                    for (int k = 0; k < NZ; k++) {
                        double kh1, kh2, dl1, dl2, c2;
                        if (ok[IJ]) {
                            // Lateral i face: kh is thickness times kx, read from the voxet at
                            // [k][j][i]; the j face below does the same with ky.
                            kh1 = h[i][j][k] * kx.getValues()[k][j][i];
                            dl1 = dx;
                            if (ok[IPLUS]) {
                                kh2 = h[i + 1][j][k] * kx.getValues()[k][j][i + 1];
                            } else {
                                kh2 = kh1;
                            }
                            dl2 = dx;
                            c2 = 2.0 * dy * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
                            conductancei[i][j][k] = c2;
                        }
                        if (ok[IJ]) {
                            kh1 = h[i][j][k] * ky.getValues()[k][j][i];
                            dl1 = dy;
                            if (ok[JPLUS]) {
                                kh2 = h[i][j + 1][k] * ky.getValues()[k][j + 1][i];
                            } else {
                                kh2 = kh1;
                            }
                            dl2 = dy;
                            c2 = 2.0 * dx * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
                            conductancej[i][j][k] = c2;
                        }
                        // Vertical face toward k+1: thickness is the distance and dx*kz the
                        // weight, c = 2*dy*kh1*kh2/(kh1*dl2 + kh2*dl1). Example with dx = dy = 10,
                        // kz = 1 and 4, h = 2 and 8: kh1 = 10, kh2 = 40, c = 8000/160 = 50. The
                        // last layer reuses its own values.
                        kh1 = dx * kz.getValues()[k][j][i];
                        dl1 = h[i][j][k];
                        if (k < (NZ - 1)) {
                            kh2 = dx * kz.getValues()[k + 1][j][i];
                            dl2 = h[i][j][k + 1];
                        } else {
                            kh2 = kh1;
                            dl2 = dl1;
                        }
                        c2 = 2.0 * dy * kh1 * kh2 / (kh1 * dl2 + kh2 * dl1);
                        conductancek[i][j][k] = c2;
                    }
                }
            }
        }
    }

    /**
     * Copies 2-D maps into every layer and sets the vertical conductance to zero, so layers do not
     * exchange flow.
     */
    private void initializeConductance(double[][] iconductancei, double[][] iconductancej, double[][] iconductancec) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    conductancei[i][j][k] = iconductancei[i][j];
                    conductancej[i][j][k] = iconductancej[i][j];
                    conductancek[i][j][k] = 0.0;
                    conductancec[i][j][k] = iconductancec[i][j];
                }
            }
        }
    }

    /**
     * Stores the caller's arrays directly; the diagonal conductances stay as initializeArrays or
     * updateConductance left them.
     */
    protected void initializeConductance(double[][][] iconductancei, double[][][] iconductancej, double[][][] iconductancek) {
        conductancei = iconductancei;
        conductancej = iconductancej;
        conductancek = iconductancek;
    }

    /**
     * Temperature set-up: the four lateral sides are zero-flux sides. Top (slot 5) and base (slot
     * 6) are neither flux nor infinite, so initializeDirichlet fixes top cells at 0 and base cells
     * at basetemp. Slots 7 and 8 keep their earlier values.
     */
    public void initializeValTemperatureLITH(double basetemp) {
        infinite[IMIN] = false;
        infinite[IPLUS] = false;
        infinite[JPLUS] = false;
        infinite[JMIN] = false;
        infinite[6] = false;
        infinite[5] = false;
        lmult[IMIN] = 10000.0;
        lmult[IPLUS] = 10000.0;
        lmult[JPLUS] = 10000.0;
        lmult[JMIN] = 10000.0;
        lmult[6] = 0.1;
        lmult[5] = 0.1;
        LMULT = 1.0;
        // no flow at lateral boundaries
        heatflow[IMIN] = true;
        heatflow[IPLUS] = true;
        heatflow[JPLUS] = true;
        heatflow[JMIN] = true;
        heatflow[6] = false;
        heatflow[5] = false;
        heatflowval[IMIN] = 0.0;
        heatflowval[IPLUS] = 0.0;
        heatflowval[JPLUS] = 0.0;
        heatflowval[JMIN] = 0.0;
        heatflowval[6] = 0.0;
        heatflowval[5] = 0.0;
        potentialval[IMIN] = 0.0;
        potentialval[IPLUS] = 0.0;
        potentialval[JPLUS] = 0.0;
        potentialval[JMIN] = 0.0;
        potentialval[6] = basetemp;
        potentialval[5] = 0.0;
    }

    /**
     * Same as the LITH set-up except that the base (slot 6) is a zero-flux side, so only top cells
     * become fixed, at 0.
     */
    public void initializeValTemperatureBCD() {
        infinite[IMIN] = false;
        infinite[IPLUS] = false;
        infinite[JPLUS] = false;
        infinite[JMIN] = false;
        infinite[6] = false;
        infinite[5] = false;
        lmult[IMIN] = 10000.0;
        lmult[IPLUS] = 10000.0;
        lmult[JPLUS] = 10000.0;
        lmult[JMIN] = 10000.0;
        lmult[6] = 10000.0;
        lmult[5] = 0.1;
        LMULT = 1.0;
        // no flow at lateral boundaries
        heatflow[IMIN] = true;
        heatflow[IPLUS] = true;
        heatflow[JPLUS] = true;
        heatflow[JMIN] = true;
        heatflow[6] = true;
        heatflow[5] = false;
        heatflowval[IMIN] = 0.0;
        heatflowval[IPLUS] = 0.0;
        heatflowval[JPLUS] = 0.0;
        heatflowval[JMIN] = 0.0;
        heatflowval[6] = 0.0;
        heatflowval[5] = 0.0;
        potentialval[IMIN] = 0.0;
        potentialval[IPLUS] = 0.0;
        potentialval[JPLUS] = 0.0;
        potentialval[JMIN] = 0.0;
        potentialval[6] = 0.0;
        potentialval[5] = 0.0;
    }

    /**
     * Starts from the BCD set-up, then gives the base a flux of 0.06, added to each base equation
     * as -0.06*dx*dy, and fixes top cells at 10.
     */
    public void initializeValTemperatureBCDNEW() {
        initializeValTemperatureBCD();
        heatflowval[6] = 0.06; // default initial heat flow
        heatflow[6] = true;
        infinite[6] = false;
        lmult[6] = 10000.0;
        potentialval[5] = 10.0;
    }

    /**
     * Makes the top a flux side, so initializeDirichlet no longer fixes top cells and the
     * right-hand side adds -v*dx*dy to each top equation. It must be called before
     * initializeDirichlet.
     */
    public void setHFtop(double v) {
        heatflow[5] = true;
        infinite[5] = false; /* heatflow based */
        heatflowval[5] = v;
    }

    /**
     * Same for the base: base cells stay free and get -v*dx*dy in their equations.
     */
    public void setHFbase(double v) {
        heatflow[6] = true;
        infinite[6] = false; /* heatflow based */
        heatflowval[6] = v;
    }

    /**
     * Same as the BCDNEW set-up but with zero base flux, so the base is closed and top cells are
     * fixed at 10.
     */
    public void initializeValTemperatureBASEHF0() {
        initializeValTemperatureBCD();
        heatflowval[6] = 0.0; // default initial heat flow
        heatflow[6] = true;
        infinite[6] = false;
        lmult[6] = 10000.0;
        potentialval[5] = 10.0;
    }

    /**
     * Pressure set-up: every side is marked both infinite and flux, all at potential 0. No
     * boundary cell becomes Dirichlet, and each missing axis neighbour adds conductance/lmult to
     * the diagonal through applyBCside, e.g. 5 / 100 = 0.05. The diagonal slots set here have no
     * effect there, since applyBCside handles only axis sides.
     */
    public void initializeValPressure(double infinel) {
        infinite[IMIN] = true;
        infinite[IPLUS] = true;
        infinite[JPLUS] = true;
        infinite[JMIN] = true;
        infinite[IPLUSJPLUS] = true;
        infinite[6] = true;
        infinite[IPLUSJMIN] = true;
        infinite[5] = true;

        LMULT = infinel;
        lmult[IMIN] = LMULT;
        lmult[IPLUS] = LMULT;
        lmult[JPLUS] = LMULT;
        lmult[JMIN] = LMULT;
        lmult[IPLUSJPLUS] = LMULT;
        lmult[6] = LMULT;
        lmult[IPLUSJMIN] = LMULT;
        lmult[5] = LMULT;
        // no flow all boundaries
        heatflow[IMIN] = true;
        heatflow[IPLUS] = true;
        heatflow[JPLUS] = true;
        heatflow[JMIN] = true;
        heatflow[IPLUSJPLUS] = true;
        heatflow[6] = true;
        heatflow[IPLUSJMIN] = true;
        heatflow[5] = true;
        heatflowval[IMIN] = 0.0;
        heatflowval[IPLUS] = 0.0;
        heatflowval[JPLUS] = 0.0;
        heatflowval[JMIN] = 0.0;
        heatflowval[IPLUSJPLUS] = 0.0;
        heatflowval[6] = 0.0;
        heatflowval[IPLUSJMIN] = 0.0;
        heatflowval[5] = 0.0;

        potentialval[IMIN] = 0.0;
        potentialval[IPLUS] = 0.0;
        potentialval[JPLUS] = 0.0;
        potentialval[JMIN] = 0.0;
        potentialval[IPLUSJPLUS] = 0.0;
        potentialval[6] = 0.0;
        potentialval[IPLUSJMIN] = 0.0;
        potentialval[5] = 0.0;
    }

    /**
     * All six slots are zero-flux and not infinite. No boundary cell is fixed and applyBCside adds
     * nothing, and the lmult values are read only on infinite sides.
     */
    public void initializeValPressure2(double infinel) {
        infinite[IMIN] = false;
        infinite[IPLUS] = false;
        infinite[JPLUS] = false;
        infinite[JMIN] = false;
        infinite[6] = false;
        infinite[5] = false;

        LMULT = infinel;
        lmult[IMIN] = LMULT;
        lmult[IPLUS] = LMULT;
        lmult[JPLUS] = LMULT;
        lmult[JMIN] = LMULT;
        lmult[6] = LMULT;
        lmult[5] = LMULT;
        // no flow all boundaries
        heatflow[IMIN] = true;
        heatflow[IPLUS] = true;
        heatflow[JPLUS] = true;
        heatflow[JMIN] = true;
        heatflow[6] = true;
        heatflow[5] = true;
        heatflowval[IMIN] = 0.0;
        heatflowval[IPLUS] = 0.0;
        heatflowval[JPLUS] = 0.0;
        heatflowval[JMIN] = 0.0;
        heatflowval[6] = 0.0;
        heatflowval[5] = 0.0;
        potentialval[IMIN] = 0.0;
        potentialval[IPLUS] = 0.0;
        potentialval[JPLUS] = 0.0;
        potentialval[JMIN] = 0.0;
        potentialval[6] = 0.0;
        potentialval[5] = 0.0;
    }

    /*
     * allocates the grid arrays when needed and resets them
     */
    private void initializeArrays() {
        // Reallocates only when h is missing or smaller than the new size on any axis. A smaller
        // grid reuses the larger arrays, and loops bounded by NX, NY and NZ touch only their
        // leading part.
        boolean okallocate = (h == null) || (h.length < NX) || (h[0].length < NY) || (h[0][0].length < NZ);
        if (okallocate) {
            topdepth = new double[NX][NY];
            h = new double[NX][NY][NZ];
            z = new double[NX][NY][NZ];
            indexYstart = new int[NX][NY];

            conductancei = new double[NX][NY][NZ];
            conductancej = new double[NX][NY][NZ];
            conductancek = new double[NX][NY][NZ];
            conductancec = new double[NX][NY][NZ];
            conductanceip_jp = new double[NX][NY][NZ];
            conductanceim_jp = new double[NX][NY][NZ];
            conductanceij = new double[NX][NY][NZ];

            overcpdxdydz = new double[NX][NY][NZ];

            density = new double[NX][NY][NZ];
            densitypseudosourcei = new double[NX][NY][NZ];
            densitypseudosourcej = new double[NX][NY][NZ];
            densitypseudosourcek = new double[NX][NY][NZ];

            rightHandSide = new double[NX][NY][NZ];

            bccodes = new int[NX][NY][NZ];
            bcval = new double[NX][NY][NZ];
            CWC = new double[NX][NY][NZ];

            heatprodA = new double[NX][NY][NZ];

            index = new int[NX][NY][NZ];
            actnum = new int[NX][NY][NZ];
        }
        int count = 0;
        boolean[] ok = null;

        // The reset covers geometry, conductances, density, codes and indices. overcpdxdydz, the
        // pseudo-source arrays and rightHandSide keep old values until a caller sets them.
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    actnum[i][j][k] = 1; // active
                    topdepth[i][j] = 0.0;
                    h[i][j][k] = 0.0;
                    z[i][j][k] = 0.0;
                    indexYstart[i][j] = 0;
                    conductancei[i][j][k] = 0.0;
                    conductancej[i][j][k] = 0.0;
                    conductancek[i][j][k] = 0.0;
                    conductancec[i][j][k] = 0.0;
                    conductanceip_jp[i][j][k] = 0.0;
                    conductanceim_jp[i][j][k] = 0.0;
                    conductanceij[i][j][k] = 0.0;

                    density[i][j][k] = 0.0;
                    bccodes[i][j][k] = UNDEFINED;
                    bcval[i][j][k] = 0.0;
                    index[i][j][k] = 0;
                    CWC[i][j][k] = 0.0;
                    heatprodA[i][j][k] = 0.0;
                }
            }
        }
    }

    /**
     * Fills the row scale factor; every caller in this class passes 1.0.
     */
    protected void initializeOvercpdxdydzConstant(double v) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    overcpdxdydz[i][j][k] = v;
                }
            }
        }
    }

    /**
     * Numbers equations in i, then j, then k order, skipping cells in inactive columns, Dirichlet
     * cells and cells with actnum 0. Example: a three-layer column whose middle cell is Dirichlet
     * gets 0, -1, 1. APrepare relies on this increasing order.
     */
    private int initializeIndex() {
        int lastindex = 0;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    index[i][j][k] = -1; // default to be non existing
                    if ((getOrigIndex(i, j, k) >= 0) && (bccodes[i][j][k] != DIRICHLET) && (actnum[i][j][k] > 0)) {
                        index[i][j][k] = lastindex;
                        lastindex++;
                    }
                }
            }
        }
        return lastindex;
    }

    /**
     * A column is active when the voxet's layer-0 value is defined, that is, not its unknown
     * value. The active field is replaced.
     */
    private int initializeOrigIndex(Voxet kk) { // needs to be initialized before the other members
        active = new boolean[NX][NY];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (kk.defined(kk.getValues()[0][j][i])) {
                    active[i][j] = true;
                }
            }
        }
        return initializeOrigIndex(active);
    }

    /**
     * Same test from a 2-D map compared with the given unknown value, both narrowed to float.
     */
    protected int initializeOrigIndex(double[][] kk, double unknown) { // needs to be initialized before the other
                                                                       // members
        active = new boolean[NX][NY];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (Grid.defined((float) kk[i][j], (float) unknown)) {
                    active[i][j] = true;
                }
            }
        }
        return initializeOrigIndex(active);
    }

    /**
     * Gives each active column a block of NZ consecutive original indices in i-then-j order and
     * returns NZ times the active column count. Example: NZ = 4 with the first two columns active
     * gives starts 0 and 4 and a total of 8.
     */
    private int initializeOrigIndex(boolean[][] active) {
        int lastindex = 0;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (active[i][j]) {
                    indexYstart[i][j] = lastindex;
                    lastindex = lastindex + NZ;
                } else {
                    indexYstart[i][j] = -10000000; // inactive cells get low value
                }
            }
        }
        return lastindex;
    }

    /**
     * Centre depth per cell; topdepth and h must be set first. For top 100 and thicknesses 10 and
     * 20: z0 = 105 and z1 = 105 + 5 + 10 = 120.
     */
    void generateZarray() {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    if (k == 0) {
                        z[i][j][k] = topdepth[i][j] + 0.5 * h[i][j][k];
                    } else {
                        z[i][j][k] = z[i][j][k - 1] + 0.5 * h[i][j][k - 1] + 0.5 * h[i][j][k];
                    }
                }
            }
        }
    }

    /**
     * Initialize the properties of the model geometry
     */

    public void initGeometryProp(int nx, int ny, double dx, double dy, double orx, double ory, double[][] iconductancei, double[][] iconductancej,
            double[][] iconductancec, double unknown, double[][] itopdepth, double[][] ih, double[][] iactnum, double[][] overrhocp) {
        // Single-layer set-up from 2-D maps. Arrays are allocated first, column activity comes
        // from ih against unknown, and actnum is copied before okconnect is built, because getOK
        // reads both actnum and indexYstart.
        rhocpscale = 1.0;
        NX = nx;
        NY = ny;
        NZ = 1; /* single layer */
        originx = orx;
        originy = ory;
        originz = 0;
        this.dx = dx;
        this.dy = dy;

        initializeArrays();
        // The original-index total lands in the local nx; the equation count field nx is set later
        // by initializeDirichlet.
        nx = initializeOrigIndex(ih, unknown); // determines original index depending on geometry, needs
                                               // to be initialized prior
        okconnect = new boolean[NX][NY][9];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                topdepth[i][j] = originz + itopdepth[i][j];
                for (int k = 0; k < NZ; k++) {
                    h[i][j][k] = ih[i][j];
                }
            }
        }
        generateZarray();
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    actnum[i][j][k] = (int) iactnum[i][j];
                }
            }
        }
        // Needs actnum and indexYstart, both filled above.
        initializeOK(okconnect);
        initializeOvercpdxdydzConstant(1.0);
        initializeConductance(iconductancei, iconductancej, iconductancec);
    }

    public void initGeometryProp(int nx, int ny, double dx, double dy, double orx, double ory, double[][] iconductancei, double[][] iconductancej,
            double[][] iconductancec, double unknown, double refDensityVal, double[][] itopdepth, double[][] ih, double[][] iactnum,
            double[][] overrhocp, double[][] densityVal, double[][] densityPseudoSourcei, double[][] densityPseudoSourcej,
            double[][] rhsforoutput) {
        // Like the plain single-layer set-up, but it also copies density, pseudo-source, reference
        // density and output right-hand-side maps into the arrays initializeArrays allocated.
        rhocpscale = 1.0;
        NX = nx;
        NY = ny;
        NZ = 1; /* single layer */
        originx = orx;
        originy = ory;
        originz = 0;
        this.dx = dx;
        this.dy = dy;
        indexYstart = new int[NX][NY];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                indexYstart[i][j] = 0;
            }
        }
        initializeArrays();
        // Here the original-index total goes into the field nx, which initializeDirichlet later
        // overwrites with the equation count.
        this.nx = initializeOrigIndex(ih, unknown); // determines original index depending on
                                                    // geometry, needs to be initialized prior
        okconnect = new boolean[NX][NY][9];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                topdepth[i][j] = originz + itopdepth[i][j];
                for (int k = 0; k < NZ; k++) {
                    h[i][j][k] = ih[i][j];
                }
            }
        }
        generateZarray();
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    actnum[i][j][k] = (int) iactnum[i][j];
                }
            }
        }
        initializeOK(okconnect);
        initializeOvercpdxdydzConstant(1.0);
        initializeConductance(iconductancei, iconductancej, iconductancec);

        initializeDensity(densityVal);
        initializeDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej);
        initializeRefDensity(refDensityVal);
        initializeRhsForOutput(rhsforoutput);
    }

    public void initGeometryProp(int nx, int ny, int nz, double dx, double dy, double orx, double ory, double[][][] iconductancei,
            double[][][] iconductancej, double[][][] iconductancek, double unknown, double[][] itopdepth, double[][][] ih, double[][][] iactnum,
            double[][][] overrhocp) {
        // Multi-layer set-up from 3-D arrays. Column activity is taken from itopdepth against
        // unknown, and the conductance arrays passed in are stored by reference.
        rhocpscale = 1.0;
        NX = nx;
        NY = ny;
        NZ = nz;
        originx = orx;
        originy = ory;
        originz = 0;
        this.dx = dx;
        this.dy = dy;

        initializeArrays();
        nx = initializeOrigIndex(itopdepth, unknown); // determines original index depending on geometry,
                                                      // needs to be initialized prior
        okconnect = new boolean[NX][NY][9];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                topdepth[i][j] = originz + itopdepth[i][j];
                for (int k = 0; k < NZ; k++) {
                    h[i][j][k] = ih[i][j][k];
                }
            }
        }
        generateZarray();
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    actnum[i][j][k] = (int) iactnum[i][j][k];
                }
            }
        }
        initializeOK(okconnect);
        initializeOvercpdxdydzConstant(1.0);
        initializeConductance(iconductancei, iconductancej, iconductancek);
    }

    public void initGeometryProp(int nx, int ny, int nz, double dx, double dy, double orx, double ory, double[][][] iconductancei,
            double[][][] iconductancej, double[][][] iconductancek, double unknown, double refDensityVal, double[][] itopdepth, double[][][] ih,
            double[][][] iactnum, double[][][] overrhocp, double[][][] densityVal, double[][][] densityPseudoSourcei,
            double[][][] densityPseudoSourcej, double[][][] densityPseudoSourcek, double[][][] rhsforoutput) {
        // Multi-layer set-up that also stores the caller's density, pseudo-source and
        // right-hand-side arrays by reference rather than copying them.
        rhocpscale = 1.0;
        NX = nx;
        NY = ny;
        NZ = nz;
        originx = orx;
        originy = ory;
        originz = 0;
        this.dx = dx;
        this.dy = dy;

        initializeArrays();
        nx = initializeOrigIndex(itopdepth, unknown); // determines original index depending on geometry,
                                                      // needs to be initialized prior
        okconnect = new boolean[NX][NY][9];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                topdepth[i][j] = originz + itopdepth[i][j];
                for (int k = 0; k < NZ; k++) {
                    h[i][j][k] = ih[i][j][k];
                }
            }
        }
        generateZarray();
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    actnum[i][j][k] = (int) iactnum[i][j][k];
                }
            }
        }

        initializeOK(okconnect);
        initializeOvercpdxdydzConstant(1.0);
        initializeConductance(iconductancei, iconductancej, iconductancek);

        initializeDensity(densityVal);
        initializeDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej, densityPseudoSourcek);
        initializeRefDensity(refDensityVal);
        initializeRhsForOutput(rhsforoutput);

    }

    /**
     * Initialize the properties of the model geometry
     */
    public void initGeometryProp(Voxet Z, Voxet kx, Voxet ky, Voxet kz, Voxet A, double rhocpscale, double rhocp, int nclipz, boolean output) {
        rhocp = rhocpscale * rhocp;
        this.rhocpscale = rhocpscale;
        NX = Z.getNx();
        NY = Z.getNy();
        // nclipz caps the layer count: NZ = min(voxet layers, nclipz).
        NZ = Math.min(Z.getNz(), nclipz);
        originx = Z.getOriginx();
        originy = Z.getOriginy();
        originz = 0;
        dx = Z.getDx();
        dy = Z.getDy();
        initializeArrays();
        // Z holds cell-centre depths and thicknesses are rebuilt from their spacing. With centres
        // 5, 15, 30, 50: h0 = 10, h1 = 2*(10 - 5) = 10, h2 = 2*(15 - 5) = 20, the last h = 50 - 30
        // = 20, and the top depth is 5 - 5 = 0.
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (Z.defined(Z.getValues()[0][j][i])) {
                    for (int k = 0; k < NZ; k++) {
                        h[i][j][k] = 0.0;
                        if ((k == 0) || (k == (NZ - 1))) {
                            if (k == 0) {
                                h[i][j][k] = (Z.getNz() > 1) ? Z.getValues()[k + 1][j][i] - Z.getValues()[k][j][i] : Z.getDz();
                            }
                            if ((k == (NZ - 1)) && (k > 0)) {
                                h[i][j][k] = Z.getValues()[k][j][i] - Z.getValues()[k - 1][j][i];
                            }
                        } else {
                            h[i][j][k] = 2.0 * (Z.getValues()[k][j][i] - Z.getValues()[k - 1][j][i] - 0.5 * h[i][j][k - 1]);
                        }
                    }
                    // find top depth
                    topdepth[i][j] = Z.getValues()[0][j][i] - 0.5 * h[i][j][0];
                } else {
                    // Undefined columns get uniform voxet dz thickness and keep top depth 0 from
                    // initializeArrays.
                    for (int k = 0; k < NZ; k++) {
                        h[i][j][k] = Z.getDz();
                    }
                }
            }
        }
        logger.debug("kx unknow : " + kx.getUnknown());

        // Column activity comes from kx's layer 0, not from Z.
        nx = initializeOrigIndex(kx); // determines original index depending on geometry, needs to be
                                      // initialized prior

        okconnect = new boolean[NX][NY][9];
        initializeOK(okconnect);
        initializeOvercpdxdydzConstant(1.0);
        initializeConductance(kx, ky, kz);
        // Only layer 0 of A is read and added to every layer; heatprodA was zeroed by
        // initializeArrays, so the sum starts from 0.
        if (A != null) {
            for (int i = 0; i < NX; i++) {
                for (int j = 0; j < NY; j++) {
                    for (int k = 0; k < NZ; k++) {
                        heatprodA[i][j][k] += (double) A.getValues()[0][j][i];
                    }
                }
            }
        }
        // Writes the conductances and the scale factor as voxets kxx, kyy, kzz and cp beside kx's
        // file, each copying the geometry of kx, ky or kz.
        if (output) {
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
    }

    /**
     * Initialize the properties of the model geometry variant if no Z is input
     */
    public void initGeometryProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, double rhocpscale, double rhocp, int NZ1, double DZ2, int nclipz,
            boolean output) {
        rhocp = rhocpscale * rhocp;
        this.rhocpscale = rhocpscale;

        NX = kx.getNx();
        NY = kx.getNy();
        NZ = Math.min(kx.getNz(), nclipz);
        originx = kx.getOriginx();
        originy = kx.getOriginy();
        originz = kx.getOriginz();
        dx = kx.getDx();
        dy = kx.getDy();
        initializeArrays();
        // Flat layers starting at kx's origin z: the first NZ1 layers take the voxet dz and the
        // rest DZ2. With NZ = 5, NZ1 = 3, dz = 10 and DZ2 = 50 the thicknesses are 10, 10, 10, 50,
        // 50.
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                topdepth[i][j] = originz;
                for (int k = 0; k < NZ1; k++) { // first NZ1 layers use the voxet cell size
                    if (k < NZ) {
                        h[i][j][k] = kx.getDz();
                    }
                }
                for (int k = NZ1; k < NZ; k++) {
                    h[i][j][k] = DZ2; // remaining layers use DZ2
                }
            }
        }
        logger.debug("kx unknow : " + kx.getUnknown());
        nx = initializeOrigIndex(kx); // determines original index depending on
                                      // geometry, needs to be initialized
                                      // prior

        okconnect = new boolean[NX][NY][9];
        initializeOK(okconnect);
        initializeOvercpdxdydzConstant(1.0);
        initializeConductance(kx, ky, kz);
        if (A != null) {
            for (int i = 0; i < NX; i++) {
                for (int j = 0; j < NY; j++) {
                    for (int k = 0; k < NZ; k++) {
                        // Unlike the Z-based set-up, each layer takes A from its own voxet layer.
                        heatprodA[i][j][k] = A.getValues()[k][j][i];
                    }
                }
            }
        }
        if (output) {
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
    }

    /**
     * Same set-up with conductance and scale voxets written out.
     */
    public void initGeometryProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, double rhocpscale, double rhocp, int NZ1, double DZ2, int nclipz) {
        initGeometryProp(kx, ky, kz, A, rhocpscale, rhocp, NZ1, DZ2, nclipz, true);
    }

    /**
     * Recomputes conductances and heat production on the current geometry; an initGeometryProp
     * call must have set NX, NY, NZ, h and okconnect first.
     */
    public void updateProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, double rhocpscale, double rhocp, boolean output, boolean transferA0) {
        rhocp = rhocpscale * rhocp;
        this.rhocpscale = rhocpscale;
        initializeOvercpdxdydzConstant(1.0);
        initializeConductance(kx, ky, kz);
        if (A != null) {
            for (int i = 0; i < NX; i++) {
                for (int j = 0; j < NY; j++) {
                    for (int k = 0; k < NZ; k++) {
                        // With transferA0, layer 0 keeps its previous value and half the surface
                        // value moves into layer 1. Surface A = 4 and layer-1 A = 2 give
                        // heatprodA[1] = 2 + 2 = 4.
                        if (transferA0) {
                            // the surface value (k==0) is not used in its own layer;
                            // half of it is added to the layer below

                            if (k > 0) {
                                heatprodA[i][j][k] = A.getValues()[k][j][i];
                            }
                            if (k == 1) {
                                heatprodA[i][j][k] += 0.5 * A.getValues()[0][j][i];
                            }
                        } else {
                            heatprodA[i][j][k] = A.getValues()[k][j][i];
                        }
                    }
                }
            }
        }
        if (output) {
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
    }

    public void initGeometryProp(Voxet kx, Voxet ky, Voxet kz, Voxet A, double rhocpscale, double rhocp, int nclipz) {
        // Passes nclipz as NZ1, so every kept layer uses the voxet dz and DZ2 does not apply.
        initGeometryProp(kx, ky, kz, A, rhocpscale, rhocpscale, nclipz, 0.0, nclipz);
    }

    public void initializeDirichlet(InputXyzPropData bcd) {
        // Uses the variant with constantpres false.
        initializeDirichlet(bcd, false);
    }

    /*
     * sets the Dirichlet boundary codes and builds the equation index
     */
    public void initializeDirichlet(InputXyzPropData bcd, boolean constantpres) {
        int i, j, k;
        boolean fixedyet = false;
        for (i = 0; i < NX; i++) { // check whether a fixed point already exists
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    if ((actnum[i][j][k] == 1) && ((bccodes[i][j][k] == DIRICHLET) || (bccodes[i][j][k] == HWELL))) {
                        fixedyet = true;
                    }
                }
            }
        }
        fixedyet = true; // disables the automatic fixed layer below
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                // For each valid column, each missing axis neighbour that is neither a flux side
                // nor infinite makes every cell of the column Dirichlet at that side's
                // potentialval. Only UNDEFINED cells change, so wells, sources and the first
                // matching side in IMIN, IPLUS, JMIN, JPLUS order win.
                boolean[] ok = okconnect[i][j];
                if (ok[IJ]) {
                    for (k = 0; k < NZ; k++) {
                        for (int ik = IMIN; ik < JPLUS + 1; ik++) {
                            if (!ok[ik]) {
                                if ((!heatflow[ik]) && (!infinite[ik])) { // insert fixed boundary value
                                    if (bccodes[i][j][k] == UNDEFINED) {
                                        bccodes[i][j][k] = DIRICHLET;
                                        bcval[i][j][k] = potentialval[ik];
                                    }
                                } else if (((heatflow[ik]) && (!constantpres)) && (actnum[i][j][k] == 1) && (!fixedyet)) {
                                    for (int ii = 0; ii < NX; ii++) { // fix the top layer at zero
                                        for (int jj = 0; jj < NY; jj++) {
                                            bccodes[ii][jj][0] = DIRICHLET;
                                            bcval[ii][jj][0] = 0.0;
                                        }
                                    }
                                    fixedyet = true;
                                }
                            }
                        }
                        // The top layer checks slot 5 and the bottom layer slot 6; with NZ = 1
                        // only slot 5 applies, since k == 0 is tested first.
                        int ik = -1;
                        if (k == 0) {
                            ik = 5;
                        } else if (k == (NZ - 1)) {
                            ik = 6;
                        }
                        if ((ik > 0) && (!heatflow[ik]) && (!infinite[ik])) {
                            if (bccodes[i][j][k] == UNDEFINED) {
                                bccodes[i][j][k] = DIRICHLET;
                                bcval[i][j][k] = potentialval[ik];
                            }
                        }
                    }
                }
            }
        }
        // Data points come after the side rules and override their codes and values. Numbering
        // comes last, so every fixed cell drops out of the equations.
        if (bcd != null) {
            setBCfromdata(bcd);
        }
        // nx becomes the equation count that sizes b, x0 and the band rows.
        nx = initializeIndex();
        logger.debug("number of equations " + nx);
    }

    /**
     * ok must be at least NX by NY by 9; each column's flags are recomputed from actnum and
     * indexYstart.
     */
    public void initializeOK(boolean[][][] ok) {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                getOK(ok[i][j], i, j);
            }
        }
    }

    public void updateConductance(double[][] iconductanceiplus, double[][] iconductancejplus, double[][] iconductanceiplusjplus,
            double[][] iconductanceiminjplus, double[][] iconductanceij) {

        // Only layer 0 is overwritten, fitting the single-layer set-up; deeper layers keep their
        // conductances.
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                conductancei[i][j][0] = iconductanceiplus[i][j];
                conductancej[i][j][0] = iconductancejplus[i][j];
                conductanceip_jp[i][j][0] = iconductanceiplusjplus[i][j];
                conductanceim_jp[i][j][0] = iconductanceiminjplus[i][j];
                conductanceij[i][j][0] = iconductanceij[i][j];
            }
        }
    }

    @Override
    public void initializeRHS(double[] b) {
        // The switch comes from a global property. Only a default value of exactly 1.0 selects the
        // variable-density right-hand side, and a missing property selects constant density.
        boolean updateDensity = false;
        if (PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY) != null) {
            updateDensity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue() == 1.0;
        }

        if (updateDensity) {
            initializeVariableDensityRHS(b);
        } else {
            initializeConstantDensityRHS(b);
        }
    }

    /**
     * Zeroes the equation entries of b. initialize_dirichlet then writes infinite-side and
     * Dirichlet-neighbour terms through getB(), while heat production, sources and fluxes below go
     * into the b argument.
     */
    public void initializeConstantDensityRHS(double[] b) {
        int i, j, k, n;
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    n = getIndex(i, j, k);
                    if (n > -1) {
                        b[n] = 0.0;
                    }
                }
            }
        }
        initialize_dirichlet();
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    n = getIndex(i, j, k);
                    if (n > -1) {
                        if (n < 0) {
                            logger.debug(" ERROR bccodes (" + i + "," + j + "," + k + ") + refers to non-active cell in A matrix");
                        }
                        // added with scaling to diagonal element
                        b[n] += (-heatprodA[i][j][k] * (dx * dy)) * DIAGSCALE * overcpdxdydz[i][j][k];
                    }
                }
            }
        }
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    // Source and well cells overwrite their row instead of adding: a source gets
                    // -bcval and a well -bcval*CWC, scaled. With well value 12 and CWC 50 this
                    // gives -600, matching the -CWC that APrepare puts on the diagonal.
                    if (bccodes[i][j][k] == SOURCE) {
                        n = getIndex(i, j, k);
                        b[n] = -bcval[i][j][k] * DIAGSCALE * overcpdxdydz[i][j][k];
                    }
                    if (bccodes[i][j][k] == HWELL) {
                        n = getIndex(i, j, k);
                        b[n] = -bcval[i][j][k] * CWC[i][j][k] * DIAGSCALE * overcpdxdydz[i][j][k];
                    }
                }
            }
        }
        // Base cells add -heatflowval[6]*dx*dy and top cells -heatflowval[5]*dx*dy when those
        // slots are flux sides, and a single-layer cell can get both. A flux of 0.06 with dx = dy
        // = 1000 gives -60000.
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    if (active[i][j]) {
                        boolean ok = (k == (NZ - 1));
                        if (ok && heatflow[6]) { // add heat flow at bottom
                            n = getIndex(i, j, k);
                            if (n > -1) {
                                b[n] += -heatflowval[6] * (dx * dy)
                                        * DIAGSCALE
                                        * overcpdxdydz[i][j][k];
                            }
                        }
                        ok = (k == 0);
                        if (ok && heatflow[5]) { // add heat flow at surface
                            n = getIndex(i, j, k);
                            if (n > -1) {
                                b[n] += -heatflowval[5] * (dx * dy) * DIAGSCALE * overcpdxdydz[i][j][k];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets b to zero, allocating nx entries if it does not exist yet. Each missing axis side
     * marked infinite then adds -conductance / lmult * potential, scaled by DIAGSCALE and
     * overcpdxdydz. Dirichlet neighbour values are applied last.
     */
    @Override
    public void initialize_dirichlet() {
        boolean[] ok = null;
        int i, j, n;
        // An existing b is reused, so it must already hold at least nx entries.
        if (getB() == null) {
            setB(new double[nx]);
        }
        for (i = 0; i < nx; i++) {
            getB()[i] = 0.0;
        }
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                ok = okconnect[i][j];
                if (ok[IJ]) {
                    for (int k = 0; k < NZ; k++) {
                        n = getIndex(i, j, k);
                        if (n >= 0) {
                            for (int ik = IMIN; ik < (JPLUS + 1); ik++) {
                                if ((!ok[ik]) && (infinite[ik])) { // add only for infinite sides
                                    if (ik < JMIN) {
                                        getB()[n] += (-DIAGSCALE * overcpdxdydz[i][j][k] * conductancei[i][j][k] / lmult[ik] * getDefaultPotential(ik, i,
                                                j, k));
                                    } else {
                                        getB()[n] += (-DIAGSCALE * overcpdxdydz[i][j][k] * conductancej[i][j][k] / lmult[ik] * getDefaultPotential(ik, i,
                                                j, k));
                                    }
                                }
                            }
                            // Vertical term: cells below the top use slot 5, and the top cell uses
                            // slot 6 only when a layer lies below it. A single-layer grid takes
                            // neither. This term multiplies the conductance by lmult, while the
                            // lateral terms divide by it.
                            boolean okKMIN = k > 0;
                            boolean okKPLUS = k < (NZ - 1);
                            int ik = -1;
                            if (okKMIN) {
                                ik = 5;
                            } else if (okKPLUS) {
                                ik = 6;
                            }
                            if ((ik > 0) && (infinite[ik])) { // add only for infinite sides
                                getB()[n] += (-DIAGSCALE * overcpdxdydz[i][j][k] * conductancek[i][j][k] * lmult[ik] * getDefaultPotential(ik, i, j, k));
                            }
                        }
                    }
                }
            }
        }
        initialize_DirichletInternal();
    }

    /**
     * Works on dense matrices. Each Dirichlet cell's row subtracts its own diagonal from b, and
     * Anew_matrix receives Amatrix without Dirichlet rows and columns. AIndex must map each column
     * to its row, and Amatrix must be at least nx + 1 square.
     */
    public void initialize_dirichletInternal() {
        boolean[] ok = null;
        boolean[] ok2 = new boolean[nx];
        int m = 0;
        int l = 0;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                ok = okconnect[i][j];
                if (ok[IJ]) {
                    for (int k = 0; k < NZ; k++) {
                        if (bccodes[i][j][k] == DIRICHLET) {
                            m = i;
                            l = j;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                ok = okconnect[i][j];
                if (ok[IJ]) {
                    for (int k = 0; k < NZ; k++) {
                        getIndex(i, j, k);
                        ok2[AIndex[i][j]] = true;
                        if (bccodes[i][j][k] == DIRICHLET) {
                            getB()[AIndex[i][j]] -= Amatrix[AIndex[i][j]][AIndex[i][j]];
                            ok2[AIndex[i][j]] = false;
                        }
                    }
                }
            }
        }
        int count = 0;
        int count1 = 0;
        // Copies row i's kept columns into row count1 and advances count1 only after a kept row,
        // so the next kept row overwrites any dropped row.
        for (int i = 0; i < (nx + 1); i++) { // apply minor of matrix to A
            for (int j = 0; j < (nx + 1); j++) {
                if (ok2[j]) {
                    Anew_matrix[count1][count] = Amatrix[i][j];
                    count++;
                }
            }
            if (ok2[i]) {
                count1++;
            }
            count = 0;
        }

        Matrix a10 = new Matrix(Anew_matrix); // print the reduced matrix
        logger.debug("Applying minor of matrix A done");
        logger.debug("Matrix A is:");
        // Jama's print writes to standard output, with width 5 and one decimal, not through the
        // logger.
        a10.print(5, 1);
        logger.debug("---------------------------------------------");
    }

    /**
     * For each equation row, each existing neighbour that is a Dirichlet cell moves conductance
     * times its fixed value to the right-hand side: b -= c*value*scale. With c = 3, a neighbour
     * fixed at 20 and scale 1, b drops by 60. Faces toward minus neighbours read the neighbour's
     * stored conductance.
     */
    public void initialize_DirichletInternal() {
        boolean[] ok = null;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                ok = okconnect[i][j];
                if (ok[IJ]) {
                    for (int k = 0; k < NZ; k++) {
                        int n = getIndex(i, j, k);
                        if (n >= 0) { // only where an equation exists
                            if (ok[IPLUS]) {
                                int n2 = getIndex(i + 1, j, k); // adjust for dirichlet
                                if ((n2 < 0) && (bccodes[i + 1][j][k] == DIRICHLET)) {
                                    double txf = bcval[i + 1][j][k]; // adjust rhs
                                    getB()[n] -= (conductancei[i][j][k] * txf * overcpdxdydz[i][j][k]);
                                }
                            }
                            if (ok[JPLUS]) {
                                int n2 = getIndex(i, j + 1, k); // adjust for dirichlet
                                if ((n2 < 0) && (bccodes[i][j + 1][k] == DIRICHLET)) {
                                    double tyf = bcval[i][j + 1][k]; // adjust rhs
                                    getB()[n] -= (conductancej[i][j][k] * tyf * overcpdxdydz[i][j][k]);
                                }
                            }
                            if (ok[IMIN]) {
                                int n2 = getIndex(i - 1, j, k); // adjust for dirichlet
                                if ((n2 < 0) && (bccodes[i - 1][j][k] == DIRICHLET)) {
                                    double txb = bcval[i - 1][j][k];
                                    getB()[n] -= (conductancei[i - 1][j][k] * txb * overcpdxdydz[i][j][k]);
                                }
                            }
                            if (ok[JMIN]) {
                                int n2 = getIndex(i, j - 1, k); // adjust for dirichlet
                                if ((n2 < 0) && (bccodes[i][j - 1][k] == DIRICHLET)) {
                                    double tyb = bcval[i][j - 1][k];
                                    getB()[n] -= (conductancej[i][j - 1][k] * tyb * overcpdxdydz[i][j][k]);
                                }
                            }
                            if (ok[IPLUSJPLUS]) { // diagonal
                                int n2 = getIndex(i + 1, j + 1, k); // adjust for dirichlet
                                if ((n2 < 0) && (bccodes[i + 1][j + 1][k] == DIRICHLET)) {
                                    double tdijf = bcval[i + 1][j + 1][k];
                                    getB()[n] -= (conductanceip_jp[i][j][k] * tdijf * overcpdxdydz[i][j][k]);
                                }
                            }
                            if (ok[IMINJPLUS]) { // diagonal
                                int n2 = getIndex(i - 1, j + 1, k); // adjust for dirichlet
                                if ((n2 < 0) && (bccodes[i - 1][j + 1][k] == DIRICHLET)) {
                                    double tdjif = bcval[i - 1][j + 1][k];
                                    getB()[n] -= (conductanceim_jp[i][j][k] * tdjif * overcpdxdydz[i][j][k]);
                                }
                            }
                            // The minus-minus face reads the plus-plus conductance stored at
                            // (i-1,j-1), and the plus-minus face reads the minus-plus one at
                            // (i+1,j-1), the same entries APrepare uses.
                            if (ok[IMINJMIN]) { // diagonal
                                int n2 = getIndex(i - 1, j - 1, k); // adjust for dirichlet
                                if ((n2 < 0) && (bccodes[i - 1][j - 1][k] == DIRICHLET)) {
                                    double tdijb = bcval[i - 1][j - 1][k];
                                    getB()[n] -= (conductanceip_jp[i - 1][j - 1][k] * tdijb * overcpdxdydz[i][j][k]);
                                }
                            }
                            if (ok[IPLUSJMIN]) { // diagonal
                                int n2 = getIndex(i + 1, j - 1, k); // adjust for dirichlet
                                if ((n2 < 0) && (bccodes[i + 1][j - 1][k] == DIRICHLET)) {
                                    double tdjib = bcval[i + 1][j - 1][k];
                                    getB()[n] -= (conductanceim_jp[i + 1][j - 1][k] * tdjib * overcpdxdydz[i][j][k]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls initialize_dirichlet for the solver's b, then builds buoyancy terms in b. For each
     * equation cell, a neighbour beyond a grid edge, or vertically beyond an inactive cell,
     * collapses onto the cell itself and gets zero conductance, so only real faces add terms.
     */
    public void initializeVariableDensityRHS(double[] b) {
        int i, j, k, n;
        n = 0;
        initialize_dirichlet();

        // initialization of RHS for density gradients, expects normal direction z
        double[][][] densitypseudosource2 = new double[NX][NY][NZ];
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    n = getIndex(i, j, k);
                    if (n > -1) {
                        b[n] = 0.0;
                        // The || short-circuits, so k-1 and k+1 are read only inside the column.
                        boolean upflowboundary = ((k == 0) || (actnum[i][j][k - 1] != 1));
                        boolean downflowboundary = ((k == (NZ - 1)) || (actnum[i][j][k + 1] != 1));
                        boolean jlflowboundary = (j == 0);
                        boolean jrflowboundary = (j == (NY - 1));
                        boolean ilflowboundary = (i == 0);
                        boolean irflowboundary = (i == (NX - 1));
                        int iplus = i + 1;
                        int jplus = j + 1;
                        int kplus = k + 1;
                        int imin = i - 1;
                        int jmin = j - 1;
                        int kmin = k - 1;
                        if (NZ == 1) {
                            kplus = k;
                            kmin = k; /* single layer: no vertical neighbours */
                        }
                        if (upflowboundary) {
                            kmin = k;
                        }
                        if (downflowboundary) {
                            kplus = k;
                        }
                        if (jlflowboundary) {
                            jmin = j;
                        }
                        if (jrflowboundary) {
                            jplus = j;
                        }
                        if (ilflowboundary) {
                            imin = i;
                        }
                        if (irflowboundary) {
                            iplus = i;
                        }
                        double condcPlus = conductancei[i][j][k];
                        double condrPlus = conductancej[i][j][k];
                        double condvPlus = conductancek[i][j][k];
                        double dziPlus = z[iplus][j][k] - z[i][j][k];
                        double dzjPlus = z[i][jplus][k] - z[i][j][k];
                        double dzkPlus = z[i][j][kplus] - z[i][j][k];

                        // Lateral face density is the plain mean. Vertical face density weights
                        // each half thickness over the centre spacing: densities 1000 and 1100
                        // with h = 10 and 20 give (5000 + 11000) / 15 ≈ 1066.7. A tiny spacing
                        // only arises for a collapsed face, whose conductance is zeroed below.
                        double densityiPlus = (density[i][j][k] + density[iplus][j][k]) / 2.0;
                        double densityjPlus = (density[i][j][k] + density[i][jplus][k]) / 2.0;
                        double densitykPlus;
                        if (dzkPlus > 1.0E-10) {
                            densitykPlus = (density[i][j][k] * 0.5 * h[i][j][k] + density[i][j][kplus] * 0.5 * h[i][j][kplus]) / dzkPlus;
                        } else {
                            densitykPlus = 1.0E-10;
                        }

                        double condcMinus = conductancei[imin][j][k];
                        double condrMinus = conductancej[i][jmin][k];
                        double condvMinus = conductancek[i][j][kmin];
                        double dziMinus = z[imin][j][k] - z[i][j][k];
                        double dzjMinus = z[i][jmin][k] - z[i][j][k];
                        double dzkMinus = -(z[i][j][k] - z[i][j][kmin]);
                        double densityiMinus = (density[imin][j][k] + density[i][j][k]) / 2.0;
                        double densityjMinus = (density[i][jmin][k] + density[i][j][k]) / 2.0;
                        double densitykMinus;
                        if (-dzkMinus > 1.0E-10) {
                            densitykMinus = ((density[i][j][kmin] * 0.5 * h[i][j][kmin] + density[i][j][k] * 0.5 * h[i][j][k]) / (-dzkMinus));
                        } else {
                            densitykMinus = 1.0E-5;
                        }

                        if (NZ == 1) {
                            condvPlus = 0.0;
                            condvMinus = 0.0;
                        }

                        if (upflowboundary) {
                            condvMinus = 0.0;
                        }
                        if (downflowboundary) {
                            condvPlus = 0.0;
                        }
                        if (jlflowboundary) {
                            condrMinus = 0.0;
                        }
                        if (jrflowboundary) {
                            condrPlus = 0.0;
                        }
                        if (ilflowboundary) {
                            condcMinus = 0.0;
                        }
                        if (irflowboundary) {
                            condcPlus = 0.0;
                        }

                        // The term per face is 9.81e-5 * c * (rho_face - refDensity) * dz, since
                        // refDensity cancels. Example: c = 2, rho_face = 1100, refDensity = 1000,
                        // dz = 10 gives 0.1962.
                        double correction = 9.81 * refDensity * 1.0E-5; // gravity times reference density, scaled by 1e-5

                        double rhs = correction * condcPlus * (((densityiPlus - refDensity) * dziPlus) / refDensity)
                                + correction * condcMinus * (((densityiMinus - refDensity) * dziMinus) / refDensity)
                                + correction * condrPlus * (((densityjPlus - refDensity) * dzjPlus) / refDensity)
                                + correction * condrMinus * (((densityjMinus - refDensity) * dzjMinus) / refDensity)
                                + correction * condvPlus * (((densitykPlus - refDensity) * dzkPlus) / refDensity)
                                + correction * condvMinus * (((densitykMinus - refDensity) * dzkMinus) / refDensity);

                        densitypseudosource2[i][j][k] = rhs;

                        // Per-face pseudo-sources toward the plus neighbours, using the same
                        // 9.81e-5 factor without conductance; the well correction below sums the
                        // vertical ones.
                        densitypseudosourcei[i][j][k] = dziPlus * 9.81 * (densityiPlus - refDensity) * 1.0E-5;
                        densitypseudosourcej[i][j][k] = dzjPlus * 9.81 * (densityjPlus - refDensity) * 1.0E-5;
                        densitypseudosourcek[i][j][k] = dzkPlus * 9.81 * (densitykPlus - refDensity) * 1.0E-5;

                        b[n] += (DIAGSCALE * rhs);
                    }
                }
            }
        }
        // summation
        double sumeff = 0.0;
        // The summed buoyancy terms are only logged.
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    sumeff += -densitypseudosource2[i][j][k];
                }
            }
        }

        logger.debug("RHS density  terms concvection " + sumeff);

        // Here SOURCE cells add heat production times cell volume dx*dy*h, unlike the
        // constant-density path, which uses dx*dy in every cell.
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    if (bccodes[i][j][k] == SOURCE) {
                        n = getIndex(i, j, k);
                        if (n < 0) {
                            logger.debug(" ERROR bccodes (" + i + "," + j + "," + k + ") + refers to non-active cell in A matrix");
                        }
                        // added with scaling to diagonal element
                        b[n] += (-heatprodA[i][j][k] * (dx * dy * h[i][j][k])) * DIAGSCALE * overcpdxdydz[i][j][k];
                    }
                }
            }
        }

        // hydrostatic correction relative to the mid depth of the active cells in each column
        double[][] middepth = new double[NX][NY];
        // middepth averages, over active cells, a running depth that starts at top - h0/2 and
        // grows by each thickness. correctionpseudo sums vertical pseudo-sources from the top
        // through the first cell past that depth. With top 0, three active cells of 10 the depths
        // are 5, 15, 25, the mean is 15, and all three cells are summed.
        double[][] correctionpseudo = new double[NX][NY];
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                double zsum = 0.0;
                int ncount = 0;
                double z = topdepth[i][j] - 0.5 * h[i][j][0];
                for (k = 0; k < NZ; k++) {
                    z += h[i][j][k];

                    if (actnum[i][j][k] > 0) {
                        zsum += z;
                        ncount += 1;
                    }
                }
                middepth[i][j] = zsum / ncount;
                z = topdepth[i][j] - 0.5 * h[i][j][0];
                boolean found = false;
                for (k = 0; k < NZ; k++) {
                    z += h[i][j][k];
                    if (!found) {
                        correctionpseudo[i][j] += densitypseudosourcek[i][j][k];
                        if (z > middepth[i][j]) {
                            found = true;
                        }
                    }
                }
            }
        }

        // For each well cell, sumcorrection holds vertical pseudo-sources from the top through
        // that cell, and its difference from correctionpseudo, times CWC, is added. Example: 0.3
        // at the well, 0.1 at mid depth and CWC 50 give correction -0.2 and b += -10. Sources also
        // add -bcval here.
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                double correction = 0.0;
                double sumcorrection = 0.0;
                for (k = 0; k < NZ; k++) {
                    if (bccodes[i][j][k] == SOURCE) {
                        n = getIndex(i, j, k);
                        b[n] += (-bcval[i][j][k]) * DIAGSCALE * overcpdxdydz[i][j][k]; // source at cell location
                    }
                    sumcorrection += densitypseudosourcek[i][j][k];
                    if (bccodes[i][j][k] == HWELL) {
                        n = getIndex(i, j, k);
                        b[n] += (-bcval[i][j][k] * CWC[i][j][k]) * DIAGSCALE * overcpdxdydz[i][j][k];
                        correction = -(sumcorrection - correctionpseudo[i][j]);
                        b[n] += (correction * CWC[i][j][k]) * DIAGSCALE * overcpdxdydz[i][j][k];
                        logger.debug("xxxxxxx corr " + correction + " sumcorr " + sumcorrection + " pseudo " + correctionpseudo[i][j] + " ij " + i + " " + j);
                    }

                }
            }
        }

        // Same top and base flux terms as the constant-density path.
        for (i = 0; i < NX; i++) {
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    if (active[i][j]) {
                        boolean ok = (k == (NZ - 1));
                        if (ok && heatflow[6]) { // add heat flow at bottom
                            n = getIndex(i, j, k);
                            if (n > -1) {
                                b[n] += -heatflowval[6] * (dx * dy)
                                        * DIAGSCALE
                                        * overcpdxdydz[i][j][k];
                            }
                        }
                        ok = (k == 0);
                        if (ok && heatflow[5]) { // add heat flow at surface
                            n = getIndex(i, j, k);
                            if (n > -1) {
                                b[n] += -heatflowval[5] * (dx * dy) * DIAGSCALE * overcpdxdydz[i][j][k];
                            }
                        }
                    }
                }
            }
        }

        // Only equation cells are copied for output; fixed cells keep what rightHandSide held
        // before.
        for (i = 0; i < NX; i++) { // store right hand side for output
            for (j = 0; j < NY; j++) {
                for (k = 0; k < NZ; k++) {
                    n = getIndex(i, j, k);
                    if (n > -1) {
                        rightHandSide[i][j][k] = b[n];
                    }
                }
            }
        }
    }

    /**
     * Raises defaultvalue to the fixed value or side potential of largest magnitude, keeping its
     * sign. Slots 0 to 6 are checked. Example: default 1, a fixed cell at -30 and potentialval[6]
     * = 20 give -30.
     */
    public void initializeDefaultValue() {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    if ((bccodes[i][j][k] == DIRICHLET) && (Math.abs(bcval[i][j][k]) > Math.abs(getDefaultvalue()))) {
                        setDefaultvalue(bcval[i][j][k]);
                    }
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            if (Math.abs(potentialval[i]) > Math.abs(getDefaultvalue())) {
                setDefaultvalue(potentialval[i]);
            }
        }
    }

    /**
     * Returns the side's potentialval; the cell indices are not read here.
     */
    protected double getDefaultPotential(int BCSIDE, int i, int j, int k) {
        return potentialval[BCSIDE];
    }

    /**
     * Builds a grid for one layer with inactive columns at -999.25. The same settings and the same
     * values array are mirrored into m_Grid, which output writes.
     */
    public SmartGrid getGridValues(boolean[][] active, double[][] values) {
        SmartGrid grid = new SmartGrid();
        float unknown = -999.25f;
        grid.values = new float[NX][NY];
        grid.originx = (float) originx;
        grid.originy = (float) originy;
        grid.dx = (float) dx;
        grid.dy = (float) dy;
        grid.nx = NX;
        grid.ny = NY;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (active[i][j]) {
                    grid.values[i][j] = (float) values[i][j];
                } else {
                    grid.values[i][j] = unknown;
                }
            }
        }
        grid.m_Grid.originx = grid.originx;
        grid.m_Grid.originy = grid.originy;
        grid.m_Grid.dx = grid.dx;
        grid.m_Grid.dy = grid.dy;
        grid.m_Grid.nx = grid.nx;
        grid.m_Grid.ny = grid.ny;
        grid.m_Grid.values = grid.values;
        grid.m_Grid.unknown = -999.25f;
        return grid;
    }

    /**
     * The format code picks both the extension appended to fname and the format name; valid codes
     * are 0 to 4. A write failure is logged, not thrown.
     */
    public void output(boolean[][] active, double[][] values, String fname, int format) {
        String ffname = fname;
        SmartGrid grid = getGridValues(active, values);
        grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]); // format of filetype
        try {
            GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);
        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /**
     * Writes each layer as a grid file named by the cumulative thickness of column (0,0), e.g.
     * thicknesses 10 and 20 give potential_run_10 and potential_run_30. It then writes all layers
     * as one voxet with kk's geometry. init selects x0 rather than x.
     */
    public Voxet outputAsGrids(Voxet kk, boolean init) {
        String fbase = new File(kk.getFileName()).getParent();
        String stage = "init";
        if (!init) {
            stage = "run";
        }
        Voxet vtemp = null;
        if (init) {
            vtemp = new Voxet(kk, fbase + "/temp_init", "initial_temperature");
        } else {
            vtemp = new Voxet(kk, fbase + "/temp_result", "calculated_temperature");
        }
        vtemp.setNz(NZ);
        vtemp.setUnknown(-999.25f);
        double zz = 0.0;
        for (int k = 0; k < NZ; k++) {
            double[][] values = getValues(k, init);
            for (int i = 0; i < NX; i++) {
                for (int j = 0; j < NY; j++) {
                    vtemp.getValues()[k][j][i] = (float) values[i][j];
                }
            }
            zz += h[0][0][k];
            output(active, values, fbase + "/potential_" + stage + "_" + (int) (zz), ARCINFO);
        }
        vtemp.getMinMax();
        VoxetWriter.write(vtemp);
        return vtemp;
    }

    /**
     * Equation cells read x0 or x by equation number, fixed cells return their fixed value, and
     * all other cells -999.25.
     */
    public double[][] getValues(int k, boolean init) {
        double[][] v = new double[NX][NY];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                int n = getIndex(i, j, k);
                if (n > -1) {
                    if (init) {
                        v[i][j] = x0[n];
                    } else {
                        v[i][j] = x[n];
                    }
                } else {
                    if (bccodes[i][j][k] == DIRICHLET) {
                        v[i][j] = bcval[i][j][k];
                    } else {
                        v[i][j] = -999.25;
                    }
                }
            }
        }
        return v;
    }

    /**
     * Unlike the layer version, fixed cells return -999.25 here too.
     */
    public double getValues(boolean init, int i, int j, int k) {
        int n = getIndex(i, j, k);
        if (n > -1) {
            if (init) {
                return x0[n];
            } else {
                return x[n];
            }
        } else {
            return -999.25;
        }
    }

    public boolean defined(int i, int j, int k) {
        return getIndex(i, j, k) > -1;
    }

    /**
     * Reuses v only when its dimensions match NX, NY and NZ exactly; otherwise a new array is
     * returned, so callers must use the returned reference.
     */
    public double[][][] getValues(boolean init, double v[][][]) {
        if ((v == null) || (v.length != NX) || (v[0].length != NY) || (v[0][0].length != NZ)) {
            v = new double[NX][NY][NZ];
        }
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    int n = getIndex(i, j, k);
                    if (n > -1) {
                        if (init) {
                            v[i][j][k] = x0[n];
                        } else {
                            v[i][j][k] = x[n];
                        }
                    } else {
                        if (bccodes[i][j][k] == DIRICHLET) {
                            v[i][j][k] = bcval[i][j][k];
                        } else {
                            v[i][j][k] = -999.25;
                        }
                    }
                }
            }
        }
        return v;
    }

    @Override
    public void setupstartvalue() {
        x0 = new double[nx];
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    int n = getIndex(i, j, k);
                    if (n > -1) {
                        x0[n] = getDefaultvalue();
                    }
                }
            }
        }
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    boolean[] ok = okconnect[i][j];
                    if (ok[IJ]) {
                        if (infinite[5] && (k == 0)) {
                            int n = getIndex(i, j, k);
                            if (n > -1) {
                                x0[n] = potentialval[5];
                            }
                        }
                        if (infinite[6] && (k == (NZ - 1))) {
                            int n = getIndex(i, j, k);
                            if (n > -1) {
                                x0[n] = potentialval[6];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the start vector with a 2-D map copied into every layer, overwriting the side
     * values set by the base version.
     */
    public void setupstartvalue(double[][] v) {
        setupstartvalue();
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    int n = getIndex(i, j, k);
                    if (n > -1) {
                        x0[n] = v[i][j];
                    }
                }
            }
        }
    }

    public void setupstartvalue(double[][][] v) {
        setupstartvalue();
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                for (int k = 0; k < NZ; k++) {
                    int n = getIndex(i, j, k);
                    if (n > -1) {
                        x0[n] = v[i][j][k];
                    }
                }
            }
        }
    }

    /**
     * Type 7 becomes SOURCE with bcval = value times cell volume, e.g. 0.5 * 2 * 10 * 10 = 100.
     * Type 8 becomes HWELL with the well value and CWC, and other types are ignored. Run it before
     * initializeDirichlet: the side rules only set cells still UNDEFINED, so these codes survive.
     */
    public void initBCPressure(ModelBCContainer bcContainer) {
        for (int i = 0; i < bcContainer.size(); i++) {
            ModelBC bc = bcContainer.getModelBoundaryCondition(i);
            int ii = bc.getIlow(), jj = bc.getJlow(), kk = bc.getKlow();
            if (bc.getType() == 7) { // source type
                bccodes[ii][jj][kk] = SOURCE;
                bcval[ii][jj][kk] = bc.getValue() * h[ii][jj][kk] * dx * dy;
                logger.debug("( " + ii + "," + jj + "," + kk + "  SOURCE " + bc.getValue());
            } else if (bc.getType() == 8) { // well type
                bccodes[ii][jj][kk] = HWELL;
                bcval[ii][jj][kk] = bc.getValue();
                CWC[ii][jj][kk] = bc.getCwc();
                logger.debug("( " + ii + "," + jj + "," + kk + "  CWC " + CWC[ii][jj][kk]);
            }
        }
    }

    /**
     * Places a sink of -10000 in column (30,30) and a source of 20000 in column (30,50) in every
     * layer except the top and bottom; the grid must be at least 31 by 51.
     */
    private void initBCPressure() {
        double source = 10000.0;
        for (int k = 1; k < (NZ - 1); k++) {
            bccodes[30][30][k] = SOURCE;
            bcval[30][30][k] = -source;
            bccodes[30][50][k] = SOURCE;
            bcval[30][50][k] = 2.0 * source;
        }
    }

    /**
     * Pressure test run: reads permeability voxets, builds up to 30 layers, uses infinite
     * zero-potential sides with lmult 100 and places the two test sources. It then numbers the
     * equations, sets start values, writes initial grids, calls doPCG and writes the result.
     */
    public static void mainPRES() {
        PCG2D9PointBand g = new PCG2D9PointBand();
        String dir = "C:/Users/Public/modeler/data/papers/thermalmodel3D/pcgtest";
        Voxet kx = VoxetReader.read(dir + "/KH.vo");
        Voxet ky = VoxetReader.read(dir + "/KH.vo");
        Voxet kz = VoxetReader.read(dir + "/KV.vo");
        Voxet A = null;
        new InputXyzPropData(dir + "/residuals_bcd.txt");
        double rhocp = 2.7E6;
        double rhocpscale = 1.0;
        DIAGSCALE = 1.0;
        DIRICHMULT = 1.0;
        g.initGeometryProp(kx, ky, kz, null, rhocpscale, rhocp, 30);
        g.initializeValPressure(100);
        // The default value must be set before initializeDirichlet, since side potentials are read
        // while fixing cells.
        g.setDefaultvalue(1.0); // has to be done before applying dirichlet value because used in setting default potential
        g.initBCPressure();
        g.initializeDirichlet(null);
        logger.debug(" number of equations after setting dirichlet :" + g.nx);

        g.initializeDefaultValue();
        // Overrides the value initializeDefaultValue just found, so every unknown starts at 0.
        g.setDefaultvalue(0.0); /* Surface potential */
        g.setupstartvalue();
        g.outputAsGrids(kx, true);
        g.doPCG(1000, 1);
        logger.debug("ready");
        g.outputAsGrids(kx, false);
    }

    public static void main(String[] args) {
        mainPRES();
    }

    /**
     * For an infinite axis side, adds -conductance/lmult (scaled) to the diagonal entry at ioffset
     * and the unscaled value to adiag. Both i sides use the cell's own conductancei and both j
     * sides its conductancej. Diagonal slots add nothing, and dd is returned unchanged. Example:
     * conductance 5 and lmult 100 give -0.05.
     */
    protected double applyBCside(double dd, int i, int j, int k, int BCSIDE, int ioffset) {
        double mult = 1.0;
        // only infinite boundaries add a contribution here
        if (infinite[BCSIDE]) {
            if (infinite[BCSIDE]) {
                mult = 1.0 / lmult[BCSIDE];
            }
            if ((BCSIDE == IMIN) || (BCSIDE == IPLUS)) {
                if (ioffset > -1) {
                    symband.a[ioffset] += (-conductancei[i][j][k] * mult * overcpdxdydz[i][j][k]);
                }
                adiag += (conductancei[i][j][k] * mult);
            }
            if ((BCSIDE == JMIN) || (BCSIDE == JPLUS)) {
                if (ioffset > -1) {
                    symband.a[ioffset] += (-conductancej[i][j][k] * mult * overcpdxdydz[i][j][k]);
                }
                adiag += (conductancej[i][j][k] * mult);
            }
        }
        return dd;
    }

    @Override
    public void APrepare(int iprepmode) { // iprepmode 0 counts the band structure, iprepmode 1 fills the coefficients
        // Mode 0 visits equations in order, counting one diagonal plus one entry per neighbour
        // whose equation number is at least the row's, and records each row's start in idiag. Mode
        // 1 zeroes a, then writes column numbers into ix and coefficients into a. Both passes must
        // visit neighbours in the same order so the offsets line up.
        boolean[] ok = null;
        int idiagcount = 0;
        int ioffset = -1;
        int ioffset0 = -1;
        int icount_i = -1;
        int nold = -1; /* previous node index */
        if (iprepmode == 0) {
            symband.nfill = 0;
        }
        if (iprepmode == 1) {
            /* first make all 0 */
            for (int i = 0; i < symband.nfill; i++) {
                symband.a[i] = 0.0;
            }
        }
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                ok = okconnect[i][j];
                if (ok[IJ]) {
                    for (int k = 0; k < NZ; k++) {
                        int n = getIndex(i, j, k);
                        if (n >= 0) {
                            // x must already hold at least nx entries, since each row reads its
                            // current value.
                            double t = x[n];
                            if (iprepmode == 0) {
                                // Rows must arrive as 0, 1, 2, ... as initializeIndex numbers
                                // them; a gap is only logged.
                                if (n != (nold + 1)) {
                                    logger.debug(" ordering of valid nodes not increasing from 0.. nnodes: node " + "n" + n + "  nold " + nold);
                                }
                                nold = n;
                                symband.nfill = symband.nfill + 1;
                                // idiag[r] is the band position of row r's diagonal, and row r's
                                // entries run up to idiag[r+1], which the closing entry after the
                                // loop supplies for the last row.
                                symband.idiag[idiagcount] = symband.nfill - 1;
                                idiagcount++;
                            }
                            if (iprepmode == 1) {
                                icount_i++;
                                ioffset = symband.idiag[icount_i];
                                ioffset0 = ioffset;
                                symband.ix[ioffset] = n;
                                if (bccodes[i][j][k] == HWELL) {
                                    double cwc = CWC[i][j][k];
                                    // The -CWC on the diagonal pairs with the -bcval*CWC term that
                                    // initializeRHS puts in this row.
                                    symband.a[ioffset0] += -cwc * overcpdxdydz[i][j][k];
                                }
                            }
                            double dd = 0.0;
                            adiag = 0.0;
                            if (ok[IPLUS]) {
                                int n2 = getIndex(i + 1, j, k);
                                double txf = 0;
                                // Only neighbours numbered at or above the row are stored, giving
                                // the upper triangle. A neighbour without an equation (-1) is not
                                // stored, but its conductance still lowers the diagonal, and its
                                // fixed value reaches b through initialize_DirichletInternal.
                                // Example: row 4 with neighbours 5 and 3 stores only 5.
                                if (n2 >= n) {
                                    txf = x[n2];
                                    if (iprepmode == 0) {
                                        symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += conductancei[i][j][k] * (txf - t);
                                if (iprepmode == 1) {
                                    symband.a[ioffset0] += -conductancei[i][j][k] * overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        if (ioffset == 1) {
                                            logger.debug(" a[1] " + conductancei[i][j][k] * overcpdxdydz[i][j][k]);
                                        }
                                        symband.a[ioffset] += conductancei[i][j][k] * overcpdxdydz[i][j][k];
                                    }
                                }
                                adiag += conductancei[i][j][k];
                            } else {
                                dd = applyBCside(dd, i, j, k, IPLUS, ioffset0);
                            }
                            if (ok[JPLUS]) {
                                int n2 = getIndex(i, j + 1, k);
                                double tyf = 0;
                                if (n2 >= n) {
                                    tyf = x[n2];
                                    if (iprepmode == 0) {
                                        symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += conductancej[i][j][k] * (tyf - t);
                                if (iprepmode == 1) {
                                    symband.a[ioffset0] += -conductancej[i][j][k] * overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        symband.a[ioffset] += conductancej[i][j][k] * overcpdxdydz[i][j][k];
                                    }
                                }
                                adiag += conductancej[i][j][k];
                            } else {
                                dd = applyBCside(dd, i, j, k, JPLUS, ioffset0);
                            }
                            if (ok[IMIN]) {
                                int n2 = getIndex(i - 1, j, k);
                                double txb = 0;
                                if (n2 >= n) {
                                    txb = x[n2];
                                    if (iprepmode == 0) {
                                        symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += conductancei[i - 1][j][k] * (txb - t);
                                if (iprepmode == 1) {
                                    symband.a[ioffset0] += -conductancei[i - 1][j][k] * overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        symband.a[ioffset] += conductancei[i - 1][j][k] * overcpdxdydz[i][j][k];
                                    }
                                }
                                adiag += conductancei[i - 1][j][k];
                            } else {
                                dd = applyBCside(dd, i, j, k, IMIN, ioffset0);
                            }
                            if (ok[JMIN]) {
                                int n2 = getIndex(i, j - 1, k);
                                double tyb = 0;
                                if (n2 >= n) {
                                    tyb = x[n2];
                                    if (iprepmode == 0) {
                                        symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += conductancej[i][j - 1][k] * (tyb - t);
                                if (iprepmode == 1) {
                                    symband.a[ioffset0] += -conductancej[i][j - 1][k] * overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        symband.a[ioffset] += conductancej[i][j - 1][k] * overcpdxdydz[i][j][k];
                                    }
                                }
                                adiag += conductancej[i][j - 1][k];
                            } else {
                                dd = applyBCside(dd, i, j, k, JMIN, ioffset0);
                            }
                            if (ok[IPLUSJPLUS]) {
                                int n2 = getIndex(i + 1, j + 1, k);
                                double txfyf = 0;
                                if (n2 >= n) {
                                    txfyf = x[n2];
                                    if (iprepmode == 0) {
                                        symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += conductanceip_jp[i][j][k] * (txfyf - t);
                                if (iprepmode == 1) {
                                    symband.a[ioffset0] += -conductanceip_jp[i][j][k] * overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        if (ioffset == 1) {
                                            logger.debug(" a[1] " + conductanceip_jp[i][j][k] * overcpdxdydz[i][j][k]);
                                        }
                                        symband.a[ioffset] += conductanceip_jp[i][j][k] * overcpdxdydz[i][j][k];
                                    }
                                }
                                adiag += conductanceip_jp[i][j][k];
                            } else {
                                dd = applyBCside(dd, i, j, k, IPLUSJPLUS, ioffset0);
                            }
                            if (ok[IMINJPLUS]) {
                                int n2 = getIndex(i - 1, j + 1, k);
                                double txbyf = 0;
                                if (n2 >= n) {
                                    txbyf = x[n2];
                                    if (iprepmode == 0) {
                                        symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += conductanceim_jp[i][j][k] * (txbyf - t);
                                if (iprepmode == 1) {
                                    symband.a[ioffset0] += -conductanceim_jp[i][j][k] * overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        symband.a[ioffset] += conductanceim_jp[i][j][k] * overcpdxdydz[i][j][k];
                                    }
                                }
                                adiag += conductanceim_jp[i][j][k];
                            } else {
                                dd = applyBCside(dd, i, j, k, IMINJPLUS, ioffset0);
                            }
                            if (ok[IMINJMIN]) {
                                int n2 = getIndex(i - 1, j - 1, k);
                                double txbyb = 0;
                                if (n2 >= n) {
                                    txbyb = x[n2];
                                    if (iprepmode == 0) {
                                        symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        symband.ix[ioffset] = n2;
                                    }
                                }
                                // The minus-minus face reads the plus-plus conductance stored at
                                // (i-1,j-1), so each diagonal face has one value shared by both
                                // rows.
                                dd += conductanceip_jp[i - 1][j - 1][k] * (txbyb - t);
                                if (iprepmode == 1) {
                                    symband.a[ioffset0] += -conductanceip_jp[i - 1][j - 1][k] * overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        symband.a[ioffset] += conductanceip_jp[i - 1][j - 1][k] * overcpdxdydz[i][j][k];
                                    }
                                }
                                adiag += conductanceip_jp[i - 1][j - 1][k];
                            } else {
                                dd = applyBCside(dd, i, j, k, IMINJMIN, ioffset0);
                            }
                            if (ok[IPLUSJMIN]) {
                                int n2 = getIndex(i + 1, j - 1, k);
                                double txfyb = 0;
                                if (n2 >= n) {
                                    txfyb = x[n2];
                                    if (iprepmode == 0) {
                                        symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += conductanceim_jp[i + 1][j - 1][k] * (txfyb - t);
                                if (iprepmode == 1) {
                                    symband.a[ioffset0] += -conductanceim_jp[i + 1][j - 1][k] * overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        symband.a[ioffset] += conductanceim_jp[i + 1][j - 1][k] * overcpdxdydz[i][j][k];
                                    }
                                }
                                adiag += conductanceim_jp[i + 1][j - 1][k];
                            } else {
                                dd = applyBCside(dd, i, j, k, IPLUSJMIN, ioffset0);
                            }
                        }
                    }
                }
            }
        }
        // Closing entry: idiag[rows] = total fill, ending the last row's range; idiag must hold nx
        // + 1 entries.
        if (iprepmode == 0) {
            logger.debug(" surplue diagonal entry at " + idiagcount);
            symband.idiag[idiagcount] = symband.nfill;
        }
    }

    /**
     * No action here; the row scale stays as initializeOvercpdxdydzConstant set it.
     */
    @Override
    void calculateOverVrhocp() {
    }
}
