/*
 * Builds and solves a symmetric banded linear system on a grid whose cell-to-cell links come from
 * per-cell neighbour index arrays, not from stepping i±1, j±1 and k±1. initGeometryProp loads the
 * geometry, the activity flags and the connection arrays. getOK turns these into per-face validity
 * flags, and every later pass recomputes them. initializeDirichlet turns open faces into
 * fixed-value cells and numbers the remaining cells as equations. APrepare then runs twice, first
 * to lay out the band and then to fill the coefficients, and the RHS methods add boundary,
 * heat-source and density terms. A cell gets an equation only when its original index is
 * non-negative, its actnumflow is positive and its bccodes is not 1.
 */
package pcg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.InputXyzPropData;

/**
 * Reuses the grid, boundary and band fields of PCG3DBand. Every neighbour lookup goes through the
 * connect* arrays, so a link can skip layers or columns as the input describes.
 */
public class PCG3DBandEclipse extends PCG3DBand {

    /**
     * Debug output only: gaps in row numbering, the coefficient in array slot 1, the final
     * diagonal count, the equation count and the summed density term.
     */
    private static final  Logger logger = LoggerFactory.getLogger(PCG3DBandEclipse.class);



    /**
     * connectivity to neigh. cells not using -1 convention
     */
    boolean[][][] okconnectcells = null;
    /**
     * Neighbour indices along one axis, stored as doubles and cast to int on use. connectxmin and
     * connectxplus give an i index, connectymin and connectyplus a j index, and connectzmin and
     * connectzplus a k index; the other two coordinates stay those of the current cell. A negative
     * value means no link. getOK, APrepare and initialize_DirichletInternal also treat a plus
     * value of 0 as no link.
     */
    double[][][] connectxmin = null;
    double[][][] connectxplus = null;
    double[][][] connectymin = null;
    double[][][] connectyplus = null;
    double[][][] connectzmin = null;
    double[][][] connectzplus = null;
    /**
     * check for ACTNUM when doing flow
     */
    double[][][] actnumflow = null;
    /**
     * counterpart to flux element
     */
    double[][][] connectxmin_temp = null;
    double[][][] connectxplus_temp = null;
    double[][][] connectymin_temp = null;
    double[][][] connectyplus_temp = null;
    double[][][] connectzmin_temp = null;
    double[][][] connectzplus_temp = null;
    double[][][] actnumtemp = null;

    /**
     * Reallocates the shared grid arrays only when h is missing or smaller than NX, NY or NZ in
     * any dimension. A grid that shrinks therefore keeps its larger arrays, and the loop below
     * resets only the leading NX by NY by NZ block.
     */
    private void initializeArrays() {
        boolean okallocate = super.h == null || super.h.length < super.NX || super.h[0].length < super.NY
                    || super.h[0][0].length < super.NZ;
        if (okallocate) {
            super.topdepth = new double[super.NX][super.NY];
            super.h = new double[super.NX][super.NY][super.NZ];
            super.z = new double[super.NX][super.NY][super.NZ];
            super.indexYstart = new int[super.NX][super.NY];
            super.conductancei = new double[super.NX][super.NY][super.NZ];
            super.conductancej = new double[super.NX][super.NY][super.NZ];
            super.conductancek = new double[super.NX][super.NY][super.NZ];
            super.overcpdxdydz = new double[super.NX][super.NY][super.NZ];
            super.density = new double[super.NX][super.NY][super.NZ];
            super.densitypseudosourcei = new double[super.NX][super.NY][super.NZ];
            super.densitypseudosourcej = new double[super.NX][super.NY][super.NZ];
            super.densitypseudosourcek = new double[super.NX][super.NY][super.NZ];
            super.rightHandSide = new double[super.NX][super.NY][super.NZ];
            // initGeometryProp calls initializeConnectivityMatrices after this method, which
            // replaces these references with the caller's arrays.
            connectxmin = new double[super.NX][super.NY][super.NZ];
            connectxplus = new double[super.NX][super.NY][super.NZ];
            connectymin = new double[super.NX][super.NY][super.NZ];
            connectyplus = new double[super.NX][super.NY][super.NZ];
            connectzmin = new double[super.NX][super.NY][super.NZ];
            connectzplus = new double[super.NX][super.NY][super.NZ];
            actnumflow = new double[super.NX][super.NY][super.NZ];
            connectxplus_temp = new double[super.NX][super.NY][super.NZ];
            connectymin_temp = new double[super.NX][super.NY][super.NZ];
            connectyplus_temp = new double[super.NX][super.NY][super.NZ];
            connectzmin_temp = new double[super.NX][super.NY][super.NZ];
            connectzplus_temp = new double[super.NX][super.NY][super.NZ];
            actnumtemp = new double[super.NX][super.NY][super.NZ];
            super.bccodes = new int[super.NX][super.NY][super.NZ];
            super.bcval = new double[super.NX][super.NY][super.NZ];
            super.CWC = new double[super.NX][super.NY][super.NZ];
            super.heatprodA = new double[super.NX][super.NY][super.NZ];
            super.okconnect = new boolean[super.NX][super.NY][5];
            // Seven flags per column: index 0 for the cell itself, then 1 to 6 for x-, x+, y-, y+,
            // z- and z+ as getOK fills them. There is no k dimension, so each getOK call for
            // another layer overwrites the column's flags.
            okconnectcells = new boolean[super.NX][super.NY][7];
            super.index = new int[super.NX][super.NY][super.NZ];
            super.actnum = new int[super.NX][super.NY][super.NZ];
        }
        // Every cell starts active (actnum 1) and without a boundary code (bccodes 0). topdepth
        // and indexYstart are two-dimensional, so they are rewritten NZ times per column with the
        // same value.
        for (int i = 0; i < super.NX; i++) {
            for (int j = 0; j < super.NY; j++) {
                for (int k = 0; k < super.NZ; k++) {
                    super.actnum[i][j][k] = 1;
                    super.topdepth[i][j] = 0.0;
                    super.h[i][j][k] = 0.0;
                    super.z[i][j][k] = 0.0;
                    super.indexYstart[i][j] = 0;
                    super.conductancei[i][j][k] = 0.0;
                    super.conductancej[i][j][k] = 0.0;
                    super.conductancek[i][j][k] = 0.0;
                    super.density[i][j][k] = 0.0;

                    super.bccodes[i][j][k] = 0;
                    super.bcval[i][j][k] = 0.0;
                    super.index[i][j][k] = 0;
                    super.CWC[i][j][k] = 0.0;
                    super.heatprodA[i][j][k] = 0.0;
                }
            }
        }
    }
    /**
     * Stores references to the caller's arrays, not copies. Later writes by the caller change the
     * connectivity that getOK, APrepare and the RHS methods read.
     */
    private void initializeConnectivityMatrices(double[][][] connectxminVal, double[][][] connectxplusVal, double[][][] connectyminVal, double[][][] connectyplusVal, double[][][] connectzminVal, double[][][] connectzplusVal,
                                                double[][][] actnumflowVal, double[][][] connectxminTempVal, double[][][] connectxplusTempVal, double[][][] connectyminTempVal, double[][][] connectyplusTempVal, double[][][] connectzminTempVal,
                                                double[][][] connectzplusTempVal, double[][][] actnumtempVal) {
        this.connectxmin = connectxminVal;
        this.connectxplus = connectxplusVal;
        this.connectymin = connectyminVal;
        this.connectyplus = connectyplusVal;
        this.connectzmin = connectzminVal;
        this.connectzplus = connectzplusVal;
        this.actnumflow = actnumflowVal;
        this.connectxmin_temp = connectxminTempVal;
        this.connectxplus_temp = connectxplusTempVal;
        this.connectymin_temp = connectyminTempVal;
        this.connectyplus_temp = connectyplusTempVal;
        this.connectzmin_temp = connectzminTempVal;
        this.connectzplus_temp = connectzplusTempVal;
        this.actnumtemp = actnumtempVal;

    }



    // geometry and property setup for 3D with unstructured grid
    public void initGeometryProp(int nx, int ny, int nz, double dx, double dy, double[][][] dxarray,
                                 double[][][] dyarray, double orx, double ory, double[][][] iconductancei, double[][][] iconductancej,
                                 double[][][] iconductancek, double unknown, double refDensityVal, double[][] itopdepth,
                                 double[][][] ih,
                                 double[][][] iactnum, double[][][] overrhocp, double[][][] densityVal,
                                 double[][][] densityPseudoSourcei, double[][][] densityPseudoSourcej, double[][][] densityPseudoSourcek,
                                 double[][][] rhsforoutput,

                                 double[][][] connectxminVal, double[][][] connectxplusVal, double[][][] connectyminVal,
                                 double[][][] connectyplusVal, double[][][] connectzminVal, double[][][] connectzplusVal,
                                 double[][][] actnumflowVal,
                                 double[][][] connectxminTempVal, double[][][] connectxplusTempVal, double[][][] connectyminTempVal,
                                 double[][][] connectyplusTempVal, double[][][] connectzminTempVal, double[][][] connectzplusTempVal,
                                 double[][][] actnumtempVal

    ) {


        // NX, NY and NZ must be set before initializeDxDy and initializeArrays, because both size
        // their work from them. originz is fixed at 0, so topdepth below equals the input top
        // depth.
        this.rhocpscale=1.0;
        this.NX = nx;
        this.NY = ny;
        this.NZ = nz;
        this.originx = orx;
        this.originy = ory;
        this.originz = 0.0;

        this.initializeDxDy(dx, dy, dxarray, dyarray);
        this.initializeArrays();


        // set top depth, h and z matrices
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                // The input arrays are copied element by element into the freshly reset fields, so
                // later changes to itopdepth or ih are not seen here.
                this.topdepth[i][j] = this.originz + itopdepth[i][j];
                for (int k = 0; k < this.NZ; k++) {
                    this.h[i][j][k] = ih[i][j][k];
                }
            }
        }
        generateZarray();

        //actnum and init index matrix
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // iactnum holds doubles and the int cast truncates toward zero, so a value
                    // such as 0.9 becomes inactive 0.
                    this.actnum[i][j][k] = (int) iactnum[i][j][k];
                }
            }
        }

        // Runs before initializeOK because getOK filters both the cell and its neighbours through
        // getOrigIndex.
        nx = this.initializeOrigIndex(itopdepth, unknown);
        // The connection arrays must be in place before initializeOK, because getOK reads one of
        // them for every face.
        this.initializeConnectivityMatrices(connectxminVal, connectxplusVal, connectyminVal,
                connectyplusVal, connectzminVal, connectzplusVal, actnumflowVal,
                connectxminTempVal, connectxplusTempVal, connectyminTempVal,
                connectyplusTempVal, connectzminTempVal, connectzplusTempVal,
                actnumtempVal);

        this.initializeOK(this.okconnectcells);
        // A constant overcpdxdydz of 1.0 makes every coefficient and RHS term that multiplies by
        // it use the raw conductances and sources.
        this.initializeOvercpdxdydzConstant(1.0);
        this.initializeConductance(iconductancei, iconductancej, iconductancek);
        this.initializeDensity(densityVal);
        this.initializeDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej,
                densityPseudoSourcek);
        this.initializeRefDensity(refDensityVal);

        this.initializeRhsForOutput(rhsforoutput);
    }



    /**
     * fills ok with the activity of cell (i,j,k) at index 0 and the validity of its six
     * neighbour connections at indices 1..6
     */
    private void getOK(boolean[] ok, int i, int j, int k) {
        // A cell counts as active only if it has an original index and a positive actnumflow. When
        // it does not, entries 1 to 6 keep their values from the previous call on the same column
        // buffer, so callers read them only after checking ok[0].
        int n = this.getOrigIndex(i, j, k);
        ok[0] = n >= 0 && this.actnumflow[i][j][k] > 0.0;
        if (ok[0]) {
            // active_cell says whether the current face has a stored link; n is reused for the
            // neighbour's original index.
            boolean active_cell;

            // set okconnect for neighbour cells

            if (i == 0) {
                n = -100000000;// will never be a valid cell index at i-1, make use
                // easier with if below
                active_cell = false;
            } else {
                // connectxmin gives the i index of the x-minus neighbour, with j and k taken from
                // this cell. An index of 0 is a valid minus neighbour.
                int xmin = (int) this.connectxmin[i][j][k];
                active_cell = xmin >= 0;
                if (active_cell) {
                    n = this.getOrigIndex(xmin, j, k);
                }
            }
            // On the edge branch active_cell is false, so the flag is false whatever sentinel n
            // holds.
            ok[1] = (n > -1) && active_cell;
            if (i == this.NX - 1) {
                n = -100000000;// will never be a valid cell index, make
                // use easier with if below
                active_cell = false;
            } else {
                int xplus = (int) this.connectxplus[i][j][k];
                // On plus faces a stored 0 counts as no link, while minus faces accept 0.
                active_cell = xplus > 0;
                if (active_cell) {
                    n = this.getOrigIndex(xplus, j, k);
                }
            }
            // The x+ face requires the neighbour's original index to be above 0; the other five
            // faces accept 0.
            ok[2] = (n > 0) && active_cell;
            if (j == 0) {
                n = -100000000;// will never be a valid cell index, make
                // use easier with if below
                active_cell = false;
            } else {
                // Same rule as the x- face, but connectymin replaces only j.
                int ymin = (int) this.connectymin[i][j][k];
                active_cell = ymin >= 0;
                if (active_cell) {
                    n = this.getOrigIndex(i, ymin, k);
                }
            }
            ok[3] = (n > -1) && active_cell;
            if (j == this.NY - 1) {
                n = -100000000;// will never be a valid cell index, make
                // use easier with if below
                active_cell = false;
            } else {
                int yplus = (int) this.connectyplus[i][j][k];
                active_cell = yplus > 0;
                if (active_cell) {
                    n = this.getOrigIndex(i, yplus, k);
                }
            }
            ok[4] = (n > -1) && active_cell;
            if (k == 0) {
                n = -100000000;// will never be a valid cell index, make
                // use easier with if below
                active_cell = false;
            } else {
                // Vertical links replace only k, so a zmin of 3 for cell (i,j,5) points at
                // (i,j,3), which need not be layer 4.
                int zmin = (int) this.connectzmin[i][j][k];
                active_cell = zmin >= 0;
                if (active_cell) {
                    n = this.getOrigIndex(i, j, zmin);
                }
            }
            ok[5] = (n > -1) && active_cell;
            if (k == this.NZ - 1) {
                n = -100000000;// will never be a valid cell index, make
                // use easier with if below
                active_cell = false;
            } else {
                // On the z+ face, as on the other plus faces, the stored index must be above 0 to
                // count as a link.
                int zplus = (int) this.connectzplus[i][j][k];
                active_cell = zplus > 0;
                if (active_cell) {
                    n = this.getOrigIndex(i, j, zplus);
                }
            }
            ok[6] = (n > -1) && active_cell;

        }

    }


    /**
     * prepare the banded matrix: mode 0 builds the band structure (fill count and
     * diagonal positions), mode 1 fills the coefficients
     *
     * @param iprepmode preparation mode
     */
    @Override
    public void APrepare(int iprepmode) {
        // Mode 0 must run before mode 1, because mode 1 reads the idiag and nfill values that mode
        // 0 lays down. Both modes visit cells and faces in the same order, so the counts from mode
        // 0 match the slots that mode 1 writes.
        boolean[] ok = null;
        int idiagcount = 0;
        int ioffset = -1;
        int ioffset0 = -1;
        int icount_i = -1;
        int nold = -1;
        // Mode 0 restarts the fill count. Mode 1 zeroes only the existing nfill coefficients
        // before adding into them, so calling it again rebuilds the values without double
        // counting.
        if (iprepmode == 0) {
            this.symband.nfill = 0;
        }
        if (iprepmode == 1) {
            for (int i = 0; i < this.symband.nfill; i++) {
                this.symband.a[i] = 0.0;
            }
        }
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // getOK is recomputed for each cell because okconnectcells holds one column
                    // buffer that is reused across k.
                    this.getOK(this.okconnectcells[i][j], i, j, k);
                    ok = this.okconnectcells[i][j];
                    if (ok[0]) {
                        // getIndex gives -1 to cells with bccodes 1, so a cell can pass ok[0] yet
                        // be skipped here.
                        int n = this.getIndex(i, j, k);
                        if (n >= 0 && this.actnumflow[i][j][k] > 0.0) {
                            double t = this.x[n];
                            if (iprepmode == 0) {
                                // Rows are expected to be numbered 0, 1, 2 and so on in visiting
                                // order. In mode 1, icount_i relies on the nth visited row being
                                // row n; a gap is only logged, not corrected.
                                if (n != nold + 1) {
                                    logger.debug(" ordering of valid nodes not increasing from 0.. nnodes: node n" + n
                                            + "  nold " + nold);
                                }
                                nold = n;
                                this.symband.nfill++;
                                // idiag[row] records where the row starts. The diagonal is the
                                // first slot of each row, and its stored neighbours follow in face
                                // order x+, y+, x-, y-, z+, z-.
                                this.symband.idiag[idiagcount] = this.symband.nfill - 1;
                                idiagcount++;
                            }
                            if (iprepmode == 1) {
                                // ioffset0 stays on the diagonal slot while ioffset advances
                                // through the row's off-diagonal slots. ix holds the column index
                                // of each slot.
                                icount_i++;
                                ioffset = this.symband.idiag[icount_i];
                                ioffset0 = ioffset;
                                this.symband.ix[ioffset] = n;
                                // Cells with bccodes 3 add -CWC times overcpdxdydz to the diagonal
                                // on top of the conductance terms. initializeConstantDensityRHS
                                // scales bcval by CWC for these cells.
                                if (this.bccodes[i][j][k] == 3) {
                                    double cwc = this.CWC[i][j][k];
                                    this.symband.a[ioffset0] += -cwc * this.overcpdxdydz[i][j][k];
                                }
                            }
                            // dd gathers conductance times (neighbour value minus own value) and
                            // is passed through applyBCside. adiag sums the conductances of all
                            // linked faces.
                            double dd = 0.0;
                            this.adiag = 0.0;

                            // x plus connection
                            int xplus = (int) this.connectxplus[i][j][k];
                            // Only neighbours with an index at or above this row are stored, which
                            // gives the upper triangle; lower neighbours are stored from their own
                            // rows. Example for a 2×1×1 grid with conductancei[0]=c, overcpdxdydz
                            // 1, no other links and applyBCside ignored: mode 0 gives idiag
                            // {0,2,3} and nfill 3, and mode 1 gives a={-c,+c,-c} with ix={0,1,1}.
                            if (xplus > 0) {
                                int n2 = this.getIndex(xplus, j, k);
                                double txf = 0.0;
                                // A Dirichlet neighbour has getIndex -1 and fails n2 >= n. It adds
                                // no slot and txf stays 0, but its conductance still goes onto the
                                // diagonal; initialize_DirichletInternal puts its known value on
                                // the RHS.
                                if (n2 >= n) {
                                    txf = this.x[n2];
                                    if (iprepmode == 0) {
                                        this.symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        this.symband.ix[ioffset] = n2;
                                    }
                                }
                                // The diagonal gets minus the face conductance and the stored
                                // upper slot gets plus the same amount, so each row's coefficients
                                // for linked neighbours sum to zero apart from boundary terms.
                                dd += this.conductancei[i][j][k] * (txf - t);
                                if (iprepmode == 1) {
                                    this.symband.a[ioffset0] += -this.conductancei[i][j][k] * this.overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        // Logs the value written into array slot 1, which is row
                                        // 0's first off-diagonal slot.
                                        if (ioffset == 1) {
                                            logger.debug(" a[1] " + this.conductancei[i][j][k] * this.overcpdxdydz[i][j][k]);
                                        }
                                        this.symband.a[ioffset] += this.conductancei[i][j][k] * this.overcpdxdydz[i][j][k];
                                    }
                                }
                                this.adiag += this.conductancei[i][j][k];
                            } else {
                                // The face codes passed to applyBCside follow getOK's numbering: 1
                                // x-, 2 x+, 3 y-, 4 y+, 5 z-, 6 z+.
                                dd = this.applyBCside(dd, i, j, k, 2, ioffset0);
                            }

                            // y plus connection
                            int yplus = (int) this.connectyplus[i][j][k];
                            // Same pattern as x+, using this cell's conductancej for the link to
                            // its y+ neighbour.
                            if (yplus > 0) {
                                int n2 = this.getIndex(i, yplus, k);
                                double tyf = 0.0;
                                if (n2 >= n) {
                                    tyf = this.x[n2];
                                    if (iprepmode == 0) {
                                        this.symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        this.symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += this.conductancej[i][j][k] * (tyf - t);
                                if (iprepmode == 1) {
                                    this.symband.a[ioffset0] += -this.conductancej[i][j][k] * this.overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        this.symband.a[ioffset] += this.conductancej[i][j][k] * this.overcpdxdydz[i][j][k];
                                    }
                                }
                                this.adiag += this.conductancej[i][j][k];
                            } else {
                                dd = this.applyBCside(dd, i, j, k, 4, ioffset0);
                            }

                            // x minus connection
                            int xmin = (int) this.connectxmin[i][j][k];
                            // Minus faces use the neighbour's conductance, conductancei[xmin].
                            // When that neighbour's connectxplus points back here, its x+ face
                            // uses the same value, so both rows see one coefficient and the matrix
                            // stays symmetric.
                            if (xmin >= 0) {
                                int n2 = this.getIndex(xmin, j, k);
                                double txb = 0.0;
                                if (n2 >= n) {
                                    txb = this.x[n2];
                                    if (iprepmode == 0) {
                                        this.symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        this.symband.ix[ioffset] = n2;
                                    }
                                }
                                // If n2 is below n, txb stays 0 and no slot is written, but the
                                // diagonal below still gets this link's conductance.
                                dd += this.conductancei[xmin][j][k] * (txb - t);
                                if (iprepmode == 1) {
                                    this.symband.a[ioffset0] += -this.conductancei[xmin][j][k] * this.overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        this.symband.a[ioffset] += this.conductancei[xmin][j][k] * this.overcpdxdydz[i][j][k];
                                    }
                                }
                                this.adiag += this.conductancei[xmin][j][k];
                            } else {
                                dd = this.applyBCside(dd, i, j, k, 1, ioffset0);
                            }

                            // y minus connection
                            int ymin = (int) this.connectymin[i][j][k];
                            if (ymin >= 0) {
                                int n2 = this.getIndex(i, ymin, k);
                                double tyb = 0.0;
                                if (n2 >= n) {
                                    tyb = this.x[n2];
                                    if (iprepmode == 0) {
                                        this.symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        this.symband.ix[ioffset] = n2;
                                    }
                                }
                                // The y- face reads conductancej from the neighbour cell at ymin,
                                // matching that neighbour's y+ face.
                                dd += this.conductancej[i][ymin][k] * (tyb - t);
                                if (iprepmode == 1) {
                                    this.symband.a[ioffset0] += -this.conductancej[i][ymin][k] * this.overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        this.symband.a[ioffset] += this.conductancej[i][ymin][k] * this.overcpdxdydz[i][j][k];
                                    }
                                }
                                this.adiag += this.conductancej[i][ymin][k];
                            } else {
                                dd = this.applyBCside(dd, i, j, k, 3, ioffset0);
                            }

                            // z plus connection
                            int zplus = (int) this.connectzplus[i][j][k];
                            // The z+ face uses this cell's conductancek and the z- face uses
                            // conductancek[i][j][zmin], following the same convention as the
                            // lateral faces.
                            if (zplus > 0) {
                                int n2 = this.getIndex(i, j, zplus);
                                double tzf = 0.0;
                                if (n2 >= n) {
                                    tzf = this.x[n2];
                                    if (iprepmode == 0) {
                                        this.symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        this.symband.ix[ioffset] = n2;
                                    }
                                }
                                dd += this.conductancek[i][j][k] * (tzf - t);
                                if (iprepmode == 1) {
                                    this.symband.a[ioffset0] += -this.conductancek[i][j][k] * this.overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        this.symband.a[ioffset] += this.conductancek[i][j][k] * this.overcpdxdydz[i][j][k];
                                    }
                                }
                                this.adiag += this.conductancek[i][j][k];
                            } else {
                                dd = this.applyBCside(dd, i, j, k, 6, ioffset0);
                            }

                            // z minus connection
                            int zmin = (int) this.connectzmin[i][j][k];
                            if (zmin >= 0) {
                                int n2 = this.getIndex(i, j, zmin);
                                double tzb = 0.0;
                                if (n2 >= n) {
                                    tzb = this.x[n2];
                                    if (iprepmode == 0) {
                                        this.symband.nfill++;
                                    }
                                    if (iprepmode == 1) {
                                        ioffset++;
                                        this.symband.ix[ioffset] = n2;
                                    }
                                }
                                // As on the other faces, the value used is the conductance stored
                                // in the cell on the minus side of the link.
                                dd += this.conductancek[i][j][zmin] * (tzb - t);
                                if (iprepmode == 1) {
                                    this.symband.a[ioffset0] += -this.conductancek[i][j][zmin] * this.overcpdxdydz[i][j][k];
                                    if (n2 >= n) {
                                        this.symband.a[ioffset] += this.conductancek[i][j][zmin] * this.overcpdxdydz[i][j][k];
                                    }
                                }
                                this.adiag += this.conductancek[i][j][zmin];
                            } else {
                                dd = this.applyBCside(dd, i, j, k, 5, ioffset0);
                            }
                        }
                    }
                }
            }
        }
        // A closing idiag entry equal to nfill lets row n span idiag[n] to idiag[n+1]-1, including
        // the last row. idiag therefore needs one more entry than there are rows.
        if (iprepmode == 0) {
            logger.debug(" surplue diagonal entry at " + idiagcount);
            this.symband.idiag[idiagcount] = this.symband.nfill;
        }
    }


    /**
     * scale overcdxdydz with constant
     *
     * @param idiag
     * @param a
     * @param b
     */
    @Override
    void scaleOvercdxdydz(int[] idiag, double[] a, double[] b) {
        // With scale fixed at 1.0, the divisions leave a and b unchanged. The row bounds come from
        // the idiag layout written by APrepare mode 0.
        double scale = 1.0;


        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    int n = this.getIndex(i, j, k);
                    if (n >= 0 && this.actnumflow[i][j][k] > 0) {
                        for (int in = idiag[n]; in < idiag[n + 1]; in++) {
                            a[in] = a[in] / scale;
                            b[n] = b[n] / scale;
                        }
                    }
                }
            }
        }
    }


    /**
     * initialize index array
     *
     * @return number of equations
     */
    private int initializeIndex() {
        // Numbers cells in i, j, k order with k fastest, giving the consecutive equation indices
        // APrepare expects. Cells without an original index, with bccodes 1 or with actnumflow not
        // positive get -1. Example: a 1×1×3 column whose middle cell has bccodes 1 gets indices 0,
        // -1, 1 and returns 2.
        int lastindex = 0;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.index[i][j][k] = -1;
                    if (this.getOrigIndex(i, j, k) >= 0 && this.bccodes[i][j][k] != 1 && this.actnumflow[i][j][k] > 0.0) {
                        this.index[i][j][k] = lastindex;
                        lastindex++;
                    }
                }
            }
        }

        return lastindex;

    }

    // *********************************************************
    // initialize dirichlet

    /*
    * initialize Dirichlet boundary
     */

    @Override
    public void initializeDirichlet(InputXyzPropData bcd, boolean constantpres) {
        boolean fixedyet = false;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    if (this.actnum[i][j][k] == 1) {
                        if (this.bccodes[i][j][k] == 1 || this.bccodes[i][j][k] == 3) {
                            fixedyet = true;
                        }
                    }
                }
            }
        }
        fixedyet = true;
        // In every active cell, each lateral face (1 to 4) without a valid link that is neither
        // heat-flow nor infinite turns the cell into a fixed-value cell: bccodes 1 with bcval
        // taken from potentialval of that face, unless a code is already set. The first such face
        // wins, so a corner cell open on faces 1 and 3 takes potentialval[1].
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // getOK reads actnumflow and the connection arrays, so initGeometryProp must
                    // have run before this.
                    this.getOK(this.okconnectcells[i][j], i, j, k);
                    boolean[] ok = this.okconnectcells[i][j];
                    if (ok[0]) {
                        for (int ik = 1; ik < 5; ik++) {
                            // if not an internal cell
                            if (!ok[ik]) {
                                // if not flux, then must be potential
                                if (this.heatflow[ik] || this.infinite[ik]) {
                                    // For heat-flow faces with constantpres false and fixedyet
                                    // false, the whole layer k 0 is set to bccodes 1 with value
                                    // 0.0 and fixedyet is set.
                                    if (heatflow[ik]) {
                                        // make sure we have a potential boundary
                                        // condition somewhere, so equation can be
                                        // solved .. not needed for constant
                                        // pressure boundary (infinite)
                                        if (!constantpres) {
                                            if (this.actnum[i][j][k] == 1) {
                                                if (!fixedyet) {
                                                    for (int ii = 0; ii < this.NX; ii++) {
                                                        for (int jj = 0; jj < this.NY; jj++) {
                                                            // fix all of top layer
                                                            this.bccodes[ii][jj][0] = 1;
                                                            this.bcval[ii][jj][0] = 0.0;
                                                        }
                                                    }
                                                    fixedyet = true;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // not set yet
                                    if (this.bccodes[i][j][k] == 0) {
                                        // A code already present, such as 2 or 3 from earlier
                                        // input, is left untouched.
                                        this.bccodes[i][j][k] = 1;
                                        this.bcval[i][j][k] = potentialval[ik];
                                    }
                                }
                            }
                        }
                        // look for dirichlet at K faces
                        int ik = -1;
                        // Vertical faces are chosen by layer position, not by ok[5] and ok[6].
                        // Layer 0 is face 5 and layer NZ-1 is face 6; with NZ 1 only face 5 is
                        // checked.
                        if (k == 0) {
                            ik = 5;
                        } else if (k == this.NZ - 1) {
                            ik = 6;
                        }
                        if (ik > 0) {
                            if (!this.heatflow[ik] && !this.infinite[ik]) {
                                // not set yet
                                if (this.bccodes[i][j][k] == 0) {
                                    this.bccodes[i][j][k] = 1;
                                    this.bcval[i][j][k] = potentialval[ik];
                                }
                            }
                        }
                    }

                }
            }
        }


        // Data-driven conditions are applied after the face defaults above, and before the
        // numbering.
        if (bcd != null) {
            //set bc values from data
            this.setBCfromdata(bcd);

        }

        // Numbering must come after every change to bccodes, because bccodes 1 cells drop out of
        // the equations. The count goes into the field nx, which sizes the RHS in
        // initialize_dirichlet and x0 in setupstartvalue.
        nx = this.initializeIndex();

        logger.debug("number of equations " + nx);


    }


    @Override
    public void initializeOK(boolean[][][] ok) {

        // Because ok is indexed by column only, each ok[i][j] holds the flags of layer NZ-1 after
        // the loop; later passes call getOK again for each cell.
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {

                    this.getOK(ok[i][j], i, j, k);
                }
            }
        }

    }

    // ************************************************
    /**
     * initialize RHS vector
     *
     * @param b
     */
    @Override
    public void initializeConstantDensityRHS(double[] b) {
        // Only numbered cells with positive actnumflow are cleared here; entries of b for any
        // other index keep whatever they held.
        int n = 0;
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    n = this.getIndex(i, j, k);
                    // if n==-1 then not an internal cell
                    if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                        // force contributions e.g. source term
                        b[n] = 0.0;
                    }
                }
            }
        }


        // initialize_dirichlet clears and fills the array returned by getB() with infinite-face
        // and Dirichlet-neighbour terms, while the terms below go into b.
        this.initialize_dirichlet();

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // Heat production applies only to bccodes 2 cells: minus heatprodA times the
                    // cell volume dx·dy·h. Example: heatprodA 2e-6, dx=dy=100, h=10 and
                    // overcpdxdydz 1 add -2e-6·1e5·DIAGSCALE = -0.2·DIAGSCALE.
                    if (this.bccodes[i][j][k] == 2) {
                        n = this.getIndex(i, j, k);
                        if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                            b[n] += -this.heatprodA[i][j][k] * (this.dx[i] * this.dy[j] * this.h[i][j][k]) * DIAGSCALE
                                        * this.overcpdxdydz[i][j][k];
                        }
                    }
                }
            }
        }


        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    if (this.bccodes[i][j][k] == 2) {
                        // inflow
                        n = this.getIndex(i, j, k);
                        // bccodes 2 adds bcval directly as an imposed flux; cells that cannot flow
                        // get nothing.
                        if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                            // only impose influx if cell can flow, other cases not
                            // covered in flow
                            b[n] += -this.bcval[i][j][k] * DIAGSCALE * this.overcpdxdydz[i][j][k];
                        }
                    }
                    if (this.bccodes[i][j][k] == 3) {
                        // inflow
                        n = this.getIndex(i, j, k);

                        // bccodes 3 scales bcval by CWC, in step with the -CWC diagonal term that
                        // APrepare adds for these cells.
                        if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                            b[n] +=
                                        -this.bcval[i][j][k] * this.CWC[i][j][k] * DIAGSCALE
                                                    * this.overcpdxdydz[i][j][k];
                            // only impose influx of heat if cell can flow, other
                            // cases not covered in flow
                        }


                    }
                }
            }
        }

        // linear heat flow conditions
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {

                    // Heat flow through horizontal faces is applied over the area dx·dy, and only
                    // in columns flagged active. Layer NZ-1 uses face 6 and layer 0 uses face 5,
                    // so with NZ 1 one cell can get both. Example: heatflowval[6]=0.06, dx=dy=100
                    // and overcpdxdydz 1 give -600·DIAGSCALE.
                    if (this.active[i][j]) {
                        boolean ok = k == this.NZ - 1;
                        if (ok) {
                            if (this.heatflow[6]) {
                                n = this.getIndex(i, j, k);
                                if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                                    b[n] += -this.heatflowval[6] * (this.dx[i] * this.dy[j]) * DIAGSCALE
                                                * this.overcpdxdydz[i][j][k];
                                }
                            }
                        }
                        // bot
                        ok = k == 0;
                        if (ok) {
                            if (this.heatflow[5]) {
                                n = this.getIndex(i, j, k);
                                if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                                    b[n] += -this.heatflowval[5] * (this.dx[i] * this.dy[j]) * DIAGSCALE
                                                * this.overcpdxdydz[i][j][k];
                                }
                            }
                        }
                    }
                }
            }
        }

    }


    @Override
    public void initializeVariableDensityRHS(double[] b) {
        int n = 0;

        // Unlike the constant-density version, initialize_dirichlet runs before b is cleared row
        // by row below.
        this.initialize_dirichlet();

        // Holds each cell's density term only so it can be summed for the debug log.
        double[][][] densitypseudosource2 = new double[this.NX][this.NY][this.NZ];


        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    n = this.getIndex(i, j, k);
                    // if n==-1 then not an internal cell
                    if (n > -1 && this.actnumflow[i][j][k] > 0.0) {

                        // Negative values mark missing links in this method, so a stored plus
                        // value of 0 counts as a link here.
                        int xplus = (int) this.connectxplus[i][j][k];
                        int xmin = (int) this.connectxmin[i][j][k];
                        int yplus = (int) this.connectyplus[i][j][k];
                        int ymin = (int) this.connectymin[i][j][k];
                        int zplus = (int) this.connectzplus[i][j][k];
                        int zmin = (int) this.connectzmin[i][j][k];

                        // force contributions e.g. source term
                        b[n] = 0.0;

                        // set flowboundary condition to true if one flow connection
                        // is not available

                        // contribution due to fluid density
                        boolean upflowboundary = (k == 0) || (zmin < 0);
                        boolean downflowboundary = (k == this.NZ - 1) || (zplus < 0);

                        boolean jlflowboundary = (j == 0) || (ymin < 0);
                        boolean jrflowboundary = (j == this.NY - 1) || (yplus < 0);
                        boolean ilflowboundary = (i == 0) || (xmin < 0);
                        boolean irflowboundary = (i == this.NX - 1) || (xplus < 0);

                        //pressure terms

                        int iplus = xplus;
                        int jplus = yplus;
                        int kplus = zplus;
                        int imin = xmin;
                        int jmin = ymin;
                        int kmin = zmin;

                        // At a boundary face the neighbour index falls back to the cell itself.
                        // This keeps the array reads in range and makes that face's dz zero; with
                        // NZ 1 both vertical indices collapse to k.
                        if (this.NZ == 1) {
                            //2D case.. z index does not matter
                            kplus = k;
                            kmin = k;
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

                        // part of current cell
                        double condcPlus = this.conductancei[i][j][k];
                        double condrPlus = this.conductancej[i][j][k];
                        double condvPlus = this.conductancek[i][j][k];

                        // Each dz is the change in z from this cell to the neighbour along one
                        // link, and it is 0 on a boundary face.
                        double dziPlus = (this.z[iplus][j][k] - this.z[i][j][k]);
                        double dzjPlus = (this.z[i][jplus][k] - this.z[i][j][k]);
                        double dzkPlus = (this.z[i][j][kplus] - this.z[i][j][k]);
                        // density variation in x plus direction
                        double densityiPlus = 0.5 * (this.density[i][j][k] + this.density[iplus][j][k]);
                        // density variation in y plus direction
                        double densityjPlus = 0.5 * (this.density[i][j][k] + this.density[i][jplus][k]);
                        // The vertical face density is weighted by thickness: (rho_k·h_k/2 +
                        // rho_up·h_up/2)/dz. Example: rho 1000 and 1100 with h 10 and 20 and dz 15
                        // give (5000+11000)/15 ≈ 1066.7. A dz at or below 1e-10, as when kplus
                        // equals k, falls back to 1e-10 instead of dividing by zero.
                        double densitykPlus;
                        if (dzkPlus > 1.0e-10) {
                            densitykPlus = (this.density[i][j][k] * 0.5 * this.h[i][j][k]
                                        + this.density[i][j][kplus] * 0.5 * this.h[i][j][kplus]) / dzkPlus;
                            // density variation in z plus direction
                        } else {
                            densitykPlus = 1e-10;
                        }

                        // The minus-side conductances come from the neighbour cell, as in
                        // APrepare, so both cells of a link use one value.
                        double condcMinus = this.conductancei[imin][j][k];
                        double condrMinus = this.conductancej[i][jmin][k];
                        double condvMinus = this.conductancek[i][j][kmin];
                        double dziMinus = (this.z[imin][j][k] - this.z[i][j][k]);
                        double dzjMinus = (this.z[i][jmin][k] - this.z[i][j][k]);
                        // dzkMinus is z[kmin] minus z[k], so it is negated in the test and the
                        // divisor. Its fallback density is 1e-5 rather than 1e-10.
                        double dzkMinus = -(this.z[i][j][k] - this.z[i][j][kmin]);
                        // density variation in x minus direction
                        double densityiMinus = 0.5 * (this.density[imin][j][k] + this.density[i][j][k]);
                        // density variation in y minus direction
                        double densityjMinus = 0.5 * (this.density[i][jmin][k] + this.density[i][j][k]);



                        double densitykMinus;
                        if (-dzkMinus > 1.0e-10) {
                            densitykMinus = (this.density[i][j][kmin] * 0.5 * this.h[i][j][kmin]
                                        + this.density[i][j][k] * 0.5 * this.h[i][j][k]) / (-dzkMinus);// density
                            // variation
                            // in
                            // z
                            // minus
                            // direction
                        } else {
                            densitykMinus = 1.0e-5;
                        }

                        // Zeroed conductances drop boundary faces, and with NZ 1 all vertical
                        // faces, from the sum below. The fallback densities then only multiply a
                        // zero.
                        if (this.NZ == 1) {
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


                        //define initial density in each cell
                        double cellInitDens;
                        double initDensIPlus;
                        double initDensIMinus;
                        double initDensJPlus;
                        double initDensJMinus;
                        double initDensKPlus;
                        double initDensKMinus;

                        // Without initDensity3D every reference density is refDensity. With it,
                        // face values use the same averaging as the current densities, so a
                        // density field equal to the initial one gives zero terms.
                        if (this.initDensity3D == null) {
                            //all cells have same initial phase average density (rho0)
                            cellInitDens = this.refDensity;
                            initDensIPlus = this.refDensity;
                            initDensIMinus = this.refDensity;
                            initDensJPlus = this.refDensity;
                            initDensJMinus = this.refDensity;
                            initDensKPlus = this.refDensity;
                            initDensKMinus = this.refDensity;
                        } else {
                            //initial density is averaged between neighboring cells
                            cellInitDens = this.initDensity3D[i][j][k];
                            initDensIPlus = 0.5 * (this.initDensity3D[i][j][k] + this.initDensity3D[iplus][j][k]);
                            initDensIMinus = 0.5 * (this.initDensity3D[imin][j][k] + this.initDensity3D[i][j][k]);
                            initDensJPlus = 0.5 * (this.initDensity3D[i][j][k] + this.initDensity3D[i][jplus][k]);
                            initDensJMinus = 0.5 * (this.initDensity3D[i][jmin][k] + this.initDensity3D[i][j][k]);
                            if (dzkPlus > 1.0e-10) {
                                initDensKPlus = (this.initDensity3D[i][j][k] * 0.5 * this.h[i][j][k]
                                            + this.initDensity3D[i][j][kplus] * 0.5 * this.h[i][j][kplus]) / dzkPlus;
                                // density variation in z plus direction
                            } else {
                                initDensKPlus = 1e-10;
                            }
                            if (-dzkMinus > 1.0e-10) {
                                initDensKMinus = (this.initDensity3D[i][j][kmin] * 0.5 * this.h[i][j][kmin]
                                            + this.initDensity3D[i][j][k] * 0.5 * this.h[i][j][k]) / (-dzkMinus);// density
                                // variation
                                // in
                                // z
                                // minus
                                // direction
                            } else {
                                initDensKMinus = 1.0e-5;
                            }
                        }

                        // Each face term is correction·conductance·(rho_face −
                        // rho0_face)·dz/rho0_face, with correction = 9.81·rho0_cell·1e-5. Example:
                        // rho0 1000, face density 1010, dz 10 and conductance 2 give
                        // 0.0981·2·(10·10/1000) = 0.01962.
                        double correction = 9.81 * cellInitDens * 1e-5;
                        // in i, j and k direction
                        double rhs =
                                    correction * condcPlus * ((densityiPlus - initDensIPlus) * dziPlus / initDensIPlus)
                                                + correction * condcMinus * ((densityiMinus - initDensIMinus) * dziMinus / initDensIMinus)
                                                + correction * condrPlus * ((densityjPlus - initDensJPlus) * dzjPlus / initDensJPlus)
                                                + correction * condrMinus * ((densityjMinus - initDensJMinus) * dzjMinus / initDensJMinus)
                                                + correction * condvPlus * ((densitykPlus - initDensKPlus) * dzkPlus / initDensKPlus)
                                                + correction * condvMinus * ((densitykMinus - initDensKMinus) * dzkMinus / initDensKMinus);
                        densitypseudosource2[i][j][k] = rhs;
                        // density pseudo source terms per direction
                        this.densitypseudosourcei[i][j][k] = dziPlus * 9.81 * (densityiPlus - initDensIPlus) * 1.0e-5;
                        this.densitypseudosourcej[i][j][k] = dzjPlus * 9.81 * (densityjPlus - initDensJPlus) * 1.0e-5;
                        this.densitypseudosourcek[i][j][k] = dzkPlus * 9.81 * (densitykPlus - initDensKPlus) * 1e-5;
                        // The summed face terms go into b scaled by DIAGSCALE but not by
                        // overcpdxdydz, unlike the source and boundary terms.
                        b[n] += DIAGSCALE * rhs;
                    }
                }
            }
        }

        double sumeff = 0.0;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // Sums over the whole grid, including cells that were skipped and hold 0; the
                    // result is only logged.
                    sumeff += -densitypseudosource2[i][j][k];
                }
            }
        }

        logger.debug("RHS density  terms concvection " + sumeff);

        // heat source terms
        for (int i = 0; i < this.NX; i++) {
            // Same heat-production term as in initializeConstantDensityRHS, for bccodes 2 cells
            // only.
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    if (this.bccodes[i][j][k] == 2) {
                        n = this.getIndex(i, j, k);
                        if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                            b[n] += -this.heatprodA[i][j][k] * (this.dx[i] * this.dy[j] * this.h[i][j][k]) * DIAGSCALE
                                        * this.overcpdxdydz[i][j][k];
                        }

                    }
                }
            }
        }


        // CORRECT equation for the initial density distribution


        //calculate mid depth
        double[][] middepth = new double[this.NX][this.NY];
        double[][] correctionpseudo = new double[this.NX][this.NY];
        //get middepth
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                double zsum = 0.0;
                int ncount = 0;
                // z starts half a top-layer thickness above topdepth and grows by each layer's h
                // before use, so with equal thicknesses it visits layer centres. middepth is the
                // mean of these positions over layers with actnum > 0.
                double z = this.topdepth[i][j] - 0.5 * this.h[i][j][0];
                for (int k = 0; k < this.NZ; k++) {
                    z += this.h[i][j][k];
                    if (this.actnum[i][j][k] >0) {
                        zsum += z;
                        ncount++;
                    }
                }

                // A column with no layer having actnum > 0 divides 0.0 by 0 and gets NaN.
                middepth[i][j] = zsum / ncount;


                //calculate one sided integral of pseudofluxes
                z = this.topdepth[i][j] - 0.5 * this.h[i][j][0];
                boolean found = false;
                for (int k = 0; k < this.NZ; k++) {
                    z += this.h[i][j][k];
                    if (!found) {
                        correctionpseudo[i][j] += this.densitypseudosourcek[i][j][k];
                        if (z > middepth[i][j]) {
                            found = true;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                // sumcorrection grows layer by layer down the column, so at a bccodes 3 cell it
                // holds the pseudo sources from the top through that layer.
                double correction = 0.0;

                double sumcorrection = 0.0;

                for (int k = 0; k < this.NZ; k++) {


                    if (this.bccodes[i][j][k] == 2) {
                        // inflow
                        n = this.getIndex(i, j, k);
                        if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                            // The same bccodes 2 inflow term as in the constant-density version.
                            b[n] = b[n] - this.bcval[i][j][k] * DIAGSCALE * this.overcpdxdydz[i][j][k];
                        }
                    }
                    // sum pseudo density source terms
                    sumcorrection += this.densitypseudosourcek[i][j][k];

                    if (this.bccodes[i][j][k] == 3) {
                        // inflow
                        n = this.getIndex(i, j, k);
                        if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                            b[n] -= this.bcval[i][j][k] * this.CWC[i][j][k] * DIAGSCALE
                                        * this.overcpdxdydz[i][j][k];

                            // The bccodes 3 adjustment is the negated difference between the
                            // running sum and the mid-depth sum, scaled by CWC like the bcval term
                            // just above. Cells above the mid-depth layer get a negative
                            // difference and cells below a positive one.
                            correction = -(sumcorrection - correctionpseudo[i][j]);

                            // adjust rhs for density correction
                            b[n] += correction * this.CWC[i][j][k] * DIAGSCALE * this.overcpdxdydz[i][j][k];
                        }
                    }
                }
            }
        }

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {

                    // The same horizontal-face heat flow as in the constant-density version.
                    if (this.active[i][j]) {
                        boolean ok = k == this.NZ - 1;
                        if (ok) {
                            if (this.heatflow[6]) {
                                n = this.getIndex(i, j, k);
                                if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                                    b[n] += -this.heatflowval[6] * (this.dx[i] * this.dy[j]) * DIAGSCALE
                                                * this.overcpdxdydz[i][j][k];
                                }
                            }
                        }
                        // bot
                        ok = k == 0;
                        if (ok) {
                            if (this.heatflow[5]) {
                                n = this.getIndex(i, j, k);
                                if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                                    b[n] += -this.heatflowval[5] * (this.dx[i] * this.dy[j]) * DIAGSCALE
                                                * this.overcpdxdydz[i][j][k];
                                }
                            }
                        }
                    }
                }
            }
        }

        // Copies the assembled b back onto the grid so rightHandSide can be output per cell; cells
        // without an equation keep their earlier values.
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    n = this.getIndex(i, j, k);
                    if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                        this.rightHandSide[i][j][k] = b[n];
                    }
                }
            }
        }


    }


    // **************************************


    /**
     * defines the initial dirichlet pressure at "missing" connections
     */
    @Override
    public void initialize_dirichlet() {

        boolean[] ok = null;

        // The RHS is sized from the field nx, so initializeDirichlet must have numbered the
        // equations first. An existing array is reused, and only its first nx entries are cleared.
        if (this.getB() == null) {
            this.setB(new double[this.nx]);
        }
        for (int i = 0; i < this.nx; i++) {
            this.getB()[i] = 0.0;
        }
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.getOK(this.okconnectcells[i][j], i, j, k);
                    ok = this.okconnectcells[i][j];
                    if (ok[0]) {
                        int n = this.getIndex(i, j, k);
                        if (n >= 0 && this.actnumflow[i][j][k] > 0.0) {
                            // else dirichlet boundary, add to rhs

                            for (int ik = 1; ik < 5; ik++) {
                                // Lateral faces are tested with !ok[ik], so grid edges and missing
                                // internal links both count; only faces flagged infinite add a
                                // term.
                                if (!ok[ik]) {
                                    // cell outside flow.. but still 'infinite' potential
                                    if (this.infinite[ik]) {
                                        // Faces 1 and 2 use conductancei of this cell and faces 3
                                        // and 4 use conductancej. Both are divided by lmult of the
                                        // face and multiplied by the default potential.
                                        if (ik < 3) {
                                            this.getB()[n] += -this.DIAGSCALE * this.overcpdxdydz[i][j][k]
                                                        * this.conductancei[i][j][k] / lmult[ik]
                                                        * this.getDefaultPotential(ik, i, j, k);
                                        } else {
                                            this.getB()[n] += -this.DIAGSCALE * this.overcpdxdydz[i][j][k]
                                                        * this.conductancej[i][j][k] / lmult[ik]
                                                        * this.getDefaultPotential(ik, i, j, k);
                                        }

                                    }
                                }
                            }

                            // Vertical faces are chosen by layer position again: layer 0 is face
                            // 5, and otherwise layer NZ-1 is face 6. Both use this cell's
                            // conductancek, and with NZ 1 only face 5 applies.
                            boolean okKMIN = k > 0;
                            boolean okKPLUS = k < this.NZ - 1;
                            int ik = -1;
                            if (!okKMIN) {
                                ik = 5;
                            } else if (!okKPLUS) {
                                ik = 6;
                            }
                            if (ik > 0) {
                                if (this.infinite[ik]) {
                                    this.getB()[n] += -this.DIAGSCALE * this.overcpdxdydz[i][j][k]
                                                * this.conductancek[i][j][k] / lmult[ik]
                                                * this.getDefaultPotential(ik, i, j, k);
                                }
                            }
                        }
                    }
                }
            }
        }

        // then as normal
        this.initialize_DirichletInternal();
    }


    /**
     * check connectivity data to Dirichlet boundary and add this to RHS vector
     */
    @Override
    public void initialize_DirichletInternal() {

        // For each linked neighbour that has no equation and has bccodes 1, moves its known bcval
        // to the RHS as b -= conductance·bcval·overcpdxdydz. This pairs with APrepare, which puts
        // that conductance on the diagonal but stores no off-diagonal slot for a neighbour with
        // index -1.
        boolean[] ok = null;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.getOK(this.okconnectcells[i][j], i, j, k);
                    ok = this.okconnectcells[i][j];
                    if (ok[0]) {
                        int n = this.getIndex(i, j, k);
                        if (n >= 0 && this.actnumflow[i][j][k] > 0.0) {
                            if (ok[2]) {
                                int xplus = (int) this.connectxplus[i][j][k];
                                if (xplus > 0) {
                                    int n2 = this.getIndex(xplus, j, k);
                                    // n2 < 0 together with bccodes 1 marks a Dirichlet neighbour;
                                    // ok[2] already required it to have a valid original index and
                                    // a positive actnumflow.
                                    if (n2 < 0 && bccodes[xplus][j][k] == 1) {
                                        double txf = this.bcval[xplus][j][k];
                                        this.getB()[n] -=
                                                    this.conductancei[i][j][k] * txf * this.overcpdxdydz[i][j][k];
                                    }
                                }
                            }
                            if (ok[4]) {
                                int yplus = (int) this.connectyplus[i][j][k];
                                if (yplus > 0) {
                                    int n2 = this.getIndex(i, yplus, k);
                                    if (n2 < 0 && bccodes[i][yplus][k] == 1) {
                                        double tyf = this.bcval[i][yplus][k];
                                        this.getB()[n] -=
                                                    this.conductancej[i][j][k] * tyf * this.overcpdxdydz[i][j][k];
                                    }
                                }
                            }

                            if (ok[1]) {
                                int xmin = (int) this.connectxmin[i][j][k];
                                if (xmin >= 0) {
                                    int n2 = this.getIndex(xmin, j, k);
                                    if (n2 < 0 && bccodes[xmin][j][k] == 1) {
                                        double txb = this.bcval[xmin][j][k];
                                        // Minus faces use the neighbour's conductance, the same
                                        // value APrepare put on the diagonal for this link.
                                        this.getB()[n] -=
                                                    this.conductancei[xmin][j][k] * txb * this.overcpdxdydz[i][j][k];
                                    }
                                }
                            }

                            if (ok[3]) {
                                int ymin = (int) this.connectymin[i][j][k];

                                if (ymin >= 0) {
                                    int n2 = this.getIndex(i, ymin, k);
                                    if (n2 < 0 && bccodes[i][ymin][k] == 1) {
                                        double tyb = this.bcval[i][ymin][k];
                                        this.getB()[n] -=
                                                    this.conductancej[i][ymin][k] * tyb * this.overcpdxdydz[i][j][k];
                                    }
                                }
                            }

                            // The vertical links follow the same rule, with the z+ face using this
                            // cell's conductancek and the z- face using conductancek of the cell
                            // at zmin.
                            if (ok[6]) {
                                int zplus = (int) this.connectzplus[i][j][k];
                                if (zplus > 0) {
                                    int n2 = this.getIndex(i, j, zplus);
                                    if (n2 < 0 && bccodes[i][j][zplus] == 1) {
                                        double tzf = this.bcval[i][j][zplus];
                                        this.getB()[n] -=
                                                    this.conductancek[i][j][k] * tzf * this.overcpdxdydz[i][j][k];
                                    }
                                }
                            }

                            if (ok[5]) {
                                int zmin = (int) this.connectzmin[i][j][k];
                                if (zmin >= 0) {
                                    int n2 = this.getIndex(i, j, zmin);
                                    if (n2 < 0 && bccodes[i][j][zmin] == 1) {
                                        double tzb = this.bcval[i][j][zmin];
                                        this.getB()[n] -=
                                                    this.conductancek[i][j][zmin] * tzb * this.overcpdxdydz[i][j][k];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // *********************



    /**
     * @param k    layer
     * @param init true gives initial values
     * @return values of layer k
     */
    @Override
    public double[][] getValues(int k, boolean init) {

        // Cells with an equation report x0 or x; Dirichlet cells report their fixed bcval, and
        // every other cell reports -999.25.
        double[][] v = new double[this.NX][this.NY];

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                int n = this.getIndex(i, j, k);
                if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                    if (init) {
                        v[i][j] = this.x0[n];
                    } else {
                        v[i][j] = this.x[n];
                    }
                } else {
                    if (bccodes[i][j][k] == 1) {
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
     * @param init inital values
     * @param i    x node
     * @param j    y node
     * @param k    z node
     * @return value of the node
     */
    @Override
    public double getValues(boolean init, int i, int j, int k) {

        // Unlike the layer version, this returns -999.25 for Dirichlet cells too, because they
        // have no equation index.
        double v;
        int n = this.getIndex(i, j, k);
        if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
            if (init) {
                v = this.x0[n];
            } else {
                v = this.x[n];
            }
        } else {
            return -999.25;
        }

        return v;
    }

    @Override
    public void setupstartvalue() {

        // x0 is sized by the field nx, so the equations must be numbered first; each numbered cell
        // starts at getDefaultvalue().
        this.x0 = new double[this.nx];
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    int n = this.getIndex(i, j, k);
                    if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                        this.x0[n] = this.getDefaultvalue();
                    }
                }
            }
        }
        // Infinite top and bottom faces then override layer 0 with potentialval[5] and layer NZ-1
        // with potentialval[6]. With NZ 1 the face 6 value is written last and wins.
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.getOK(this.okconnectcells[i][j], i, j, k);

                    boolean[] ok = this.okconnectcells[i][j];
                    if (ok[0]) {
                        // set startvalues at top ..use similar arrangment for initialized values
                        if (this.infinite[5] && k == 0) {
                            int n = this.getIndex(i, j, k);
                            if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                                this.x0[n] = this.potentialval[5];
                            }
                        }
                        if (this.infinite[6] && k == this.NZ - 1) {
                            int n = this.getIndex(i, j, k);
                            if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                                this.x0[n] = this.potentialval[6];
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * @param v set start value
     */
    @Override
    public void setupstartvalue(double[][] v) {
        // After the defaults, every numbered cell takes v[i][j], the same value in all layers of a
        // column; this also replaces the infinite-face overrides.
        this.setupstartvalue();


        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {

                    int n = this.getIndex(i, j, k);
                    if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                        this.x0[n] = v[i][j];
                    }
                }
            }
        }
    }


    @Override
    public void setupstartvalue(double[][][] v) {
        // Same as the two-dimensional version but with one value per cell, so v must cover NX by
        // NY by NZ.
        this.setupstartvalue();

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {

                    int n = this.getIndex(i, j, k);
                    if (n > -1 && this.actnumflow[i][j][k] > 0.0) {
                        this.x0[n] = v[i][j][k];
                    }
                }
            }
        }
    }


}
