/*
 * Builds the coupling coefficients of a 3D cell grid from six per-cell conductance fields: three
 * axial and three cross terms, all taken from a PCG3DBand. The steps must run in the order
 * initializeVariables, setK, BPrepare, CPrepare, TPrepare, because each one reads arrays that the
 * one before it fills. BPrepare assembles and inverts a symmetric 12x12 matrix for every 2x2x2
 * block of cells. CPrepare turns those inverses into eight 12x8 blocks per cell, one for each
 * block the cell is a corner of, and zero where that block would leave the grid. TPrepare combines
 * entries of those blocks into thirteen neighbour couplings per cell, rewrites face, edge and
 * corner cells, and sums the connected couplings into a diagonal term that the getters read back
 * by cell index.
 */
package pcg;

import Jama.Matrix;

/**
 * All results live in fields rather than being returned, so the public steps share state and
 * depend on the call order. Because setK copies the conductances, new conductance values in pcg
 * are seen only after setK and every later step run again.
 */
public class PrepareFullTensor3D {

    /**
     * Source of the grid: initializeVariables reads its extents, setK reads its six conductance
     * arrays, and TPrepare reads its okconnect flags. Only the reference is kept, so each of those
     * arrays is read at the moment the method using it runs.
     */
    PCG3DBand pcg;
    /**
     * Grid extents copied by initializeVariables. They stay zero until that call, so any step run
     * before it loops zero times.
     */
    int NX, NY, NZ, nx;
    /**
     * Per-cell conductance copies, filled by setK and read only by BPrepare. There Kx, Ky and Kz
     * go on the diagonal of each block matrix, and Kxy, Kyz and Kxz go off the diagonal with a
     * minus sign.
     */
    double[][][] Kx = null;
    double[][][] Ky = null;
    double[][][] Kz = null;
    double[][][] Kxy = null;
    double[][][] Kyz = null;
    double[][][] Kxz = null;
    /**
     * Scratch 12x12 matrix, reused for every block in BPrepare and cleared before each one,
     * because a block writes only its nonzero pattern.
     */
    double[][] a = null;
    double[] A = null;
    public double[][] Amatrix = null;
    /**
     * Inverse of each block matrix, stored row-major as 144 doubles at ijkcount[i][j][k] for the
     * block whose lowest cell is (i,j,k). Cells with any index at its maximum start no block, so
     * their slots keep the zeros they got at allocation.
     */
    double[] B = null;
    /**
     * C1 to C8 each hold a 12x8 block per cell at Ccount[i][j][k], with row l, column c at l*8+c.
     * Cn comes from the inverse of the block in which this cell is corner n-1. Column c refers to
     * corner c of that block: (i,j,k), (i+1,j,k), (i+1,j+1,k), (i,j+1,k), then the same four at
     * k+1.
     */
    double[] C1 = null;
    double[] C2 = null;
    double[] C3 = null;
    double[] C4 = null;
    double[] C5 = null;
    double[] C6 = null;
    double[] C7 = null;
    double[] C8 = null;
    int[][] ijcount = null;
    /**
     * Start offset of each cell's 144-slot region in B.
     */
    int[][][] ijkcount = null;
    /**
     * Start offset of each cell's 96-slot region, shared by all eight C arrays.
     */
    int[][][] Ccount = null;
    /**
     * Position of row l, column c inside one 12x8 C block, so that every C read in TPrepare is
     * Ccount plus this value.
     */
    int[][] CmatrixCount = null;
    int[][] diagentry = null;
    int[][] Tcount = null;
    int[][] dij = null;
    double[] T = null;
    double[] Tsum = null;
    double[][] Anew_matrix = null;
    double[] b1 = null;

    /**
     * Coupling from cell (i,j,k) toward the neighbour named by the suffix: Iplus means i+1, Imin
     * means i-1, and Jplus, Kplus and Kmin work the same way. Each neighbour pair is stored once,
     * at the cell with the lower j, or the lower i when j is equal, or the lower k when only k
     * differs. TPrepare's last pass reads the neighbour's entry for the reverse direction.
     */
    double[][][] TIplus = null;
    double[][][] TJplus = null;
    double[][][] TKplus = null;
    double[][][] TIplusJplus = null;
    double[][][] TIminJplus = null;
    double[][][] TIplusKplus = null;
    double[][][] TIplusKmin = null;
    double[][][] TJplusKplus = null;
    double[][][] TJplusKmin = null;
    double[][][] TIplusJplusKplus = null;
    double[][][] TIplusJplusKmin = null;
    double[][][] TIminJplusKplus = null;
    double[][][] TIminJplusKmin = null;
    /**
     * Diagonal term for each cell: the sum of the couplings toward every neighbour whose okconnect
     * flag is set. Each TPrepare call rebuilds it from zero.
     */
    double[][][] Tijk = null;

    int[][] IndexA = null;

    /**
     * Only stores the reference. Extents stay zero and every array stays null until
     * initializeVariables runs.
     */
    public PrepareFullTensor3D(PCG3DBand pcg1) {
        pcg = pcg1;
    }

    /**
     * Allocates every array from pcg's extents and fills the offset tables. Calling it again
     * throws away all earlier results, because each array is replaced by a new zero-filled one.
     */
    public void initializeVariables() {

        // The extents are captured here, and all later loops run on these copies, so a later
        // change to pcg's extents has no effect until this method runs again.
        NX = pcg.NX;
        NY = pcg.NY;
        NZ = pcg.NZ;
        nx = pcg.nx;

        a = new double[12][12];
        b1 = new double[144];
        A = new double[NX * NY * 16];
        // 144 doubles per cell; with NX=3, NY=2 and NZ=4 that is 24*144 = 3456. The product is
        // computed as an int, so it overflows beyond about 14.9 million cells.
        B = new double[NX * NY * NZ * 144];
        // 96 doubles per cell in each of C1 to C8. This int product overflows beyond about 22.3
        // million cells.
        C1 = new double[NX * NY * NZ * 96];
        C2 = new double[NX * NY * NZ * 96];
        C3 = new double[NX * NY * NZ * 96];
        C4 = new double[NX * NY * NZ * 96];
        C5 = new double[NX * NY * NZ * 96];
        C6 = new double[NX * NY * NZ * 96];
        C7 = new double[NX * NY * NZ * 96];
        C8 = new double[NX * NY * NZ * 96];
        ijkcount = new int[NX][NY][NZ];
        Ccount = new int[NX][NY][NZ];
        CmatrixCount = new int[12][8];
        Kx = new double[NX][NY][NZ];
        Ky = new double[NX][NY][NZ];
        Kz = new double[NX][NY][NZ];
        Kxy = new double[NX][NY][NZ];
        Kyz = new double[NX][NY][NZ];
        Kxz = new double[NX][NY][NZ];

        TIplus = new double[NX][NY][NZ];
        TJplus = new double[NX][NY][NZ];
        TKplus = new double[NX][NY][NZ];
        TIplusJplus = new double[NX][NY][NZ];
        TIminJplus = new double[NX][NY][NZ];
        TIplusKplus = new double[NX][NY][NZ];
        TIplusKmin = new double[NX][NY][NZ];
        TJplusKplus = new double[NX][NY][NZ];
        TJplusKmin = new double[NX][NY][NZ];
        TIplusJplusKplus = new double[NX][NY][NZ];
        TIplusJplusKmin = new double[NX][NY][NZ];
        TIminJplusKplus = new double[NX][NY][NZ];
        TIminJplusKmin = new double[NX][NY][NZ];
        Tijk = new double[NX][NY][NZ];

        int countd = 0;

        boolean[] ok = null;

        int count = 0;
        int count2 = 0;

        // Fills CmatrixCount[l][c] = 8*l + c. For example, [8][1] is 65, [3][2] is 26 and [11][6]
        // is 94.
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 8; j++) {
                CmatrixCount[i][j] = count;
                count++;
            }
        }

        count = 0;

        // Offsets are laid out with j outermost, then i, then k, so the k neighbours of a cell are
        // adjacent. With NX=3 and NZ=4, cell (1,0,2) is cell number 0*12 + 1*4 + 2 = 6, which
        // gives ijkcount 864 and Ccount 576. Any change to this order must keep both tables in
        // step, since CPrepare and TPrepare reach blocks only through them.
        for (int j = 0; j < NY; j++) {
            for (int i = 0; i < NX; i++) {
                for (int k = 0; k < NZ; k++) {
                    ijkcount[i][j][k] = count;
                    Ccount[i][j][k] = count2; //Count for all C1-C8 is 96 doubles, need to index each individual matrix with 8 at a time.
                    count2 += 96;
                    count += 144;
                }
            }
        }

        count = 0;
        count2 = 0;

    }

    /**
     * Copies pcg's six conductance arrays cell by cell. initializeVariables must have run first,
     * or the K arrays are still null and the first store throws NullPointerException. Each pcg
     * array must span at least NX by NY by NZ.
     */
    public void setK() {

        for (int i = 0; i < NX; i++) {

            for (int j = 0; j < NY; j++) {

                for (int k = 0; k < NZ; k++) {
                    // Kx takes conductancej and Ky takes conductancei. BPrepare uses Kx for block
                    // rows that pair cells differing in i and Ky for rows that pair cells
                    // differing in j, so exchanging these two assignments would exchange those
                    // roles.
                    Kx[i][j][k] = pcg.conductancej[i][j][k];

                    Ky[i][j][k] = pcg.conductancei[i][j][k];

                    Kz[i][j][k] = pcg.conductancek[i][j][k];

                    Kxy[i][j][k] = pcg.conductanceij[i][j][k];

                    Kxz[i][j][k] = pcg.conductanceik[i][j][k];

                    Kyz[i][j][k] = pcg.conductancejk[i][j][k];
                }

            }

        }

    }

    /**
     * Computes the thirteen couplings of each active cell in three passes. The first applies an
     * interior formula to the cell's C blocks, the second rewrites face, edge and corner cells,
     * and the third adds connected couplings into Tijk. CPrepare must have run first, since every
     * term is a C entry. A cell whose okconnect[i][j][0] is false gets no couplings of its own and
     * keeps Tijk at zero.
     */
    public void TPrepare() {

        boolean[] ok = null;

        // Tijk is cleared for every cell, active or not, because the last pass only adds to it;
        // without the clear, a second call would double the diagonal.
        for (int i = 0; i < NX; i++) {

            for (int j = 0; j < NY; j++) {

                for (int k = 0; k < NZ; k++) {
                    Tijk[i][j][k] = 0;
                }
            }
        }

        // Interior formula. Each coupling adds up, over every 2x2x2 block that contains both the
        // cell and the neighbour, three rows of the matching Cn taken in the column of the
        // neighbour's corner. Four blocks share an axial neighbour, two share an in-plane diagonal
        // neighbour, and one shares a body-diagonal neighbour. At boundary cells, the missing
        // blocks were zeroed by CPrepare and add nothing.
        for (int j = 0; j < NY; j++) {

            for (int i = 0; i < NX; i++) {

                for (int k = 0; k < NZ; k++) {
                    // Flags are stored per (i,j) column, so the same array serves every k in that
                    // column.
                    ok = pcg.okconnect[i][j];

                    if (ok[0]) {
                        // The blocks containing both (i,j,k) and (i+1,j,k) start at (i,j,k),
                        // (i,j-1,k), (i,j,k-1) and (i,j-1,k-1), which gives C1, C4, C5 and C8. In
                        // those blocks the i+1 neighbour is corner 1, 2, 5 and 6, which sets the
                        // column indices. The three C1 terms read slots Ccount+1, Ccount+65 and
                        // Ccount+25.
                        TIplus[i][j][k] = C1[Ccount[i][j][k] + CmatrixCount[0][1]] + C1[Ccount[i][j][k] + CmatrixCount[8][1]] + C1[Ccount[i][j][k] + CmatrixCount[3][1]]
                                + C4[Ccount[i][j][k] + CmatrixCount[2][2]] - C4[Ccount[i][j][k] + CmatrixCount[3][2]] + C4[Ccount[i][j][k] + CmatrixCount[11][2]]
                                + C5[Ccount[i][j][k] + CmatrixCount[4][5]] + C5[Ccount[i][j][k] + CmatrixCount[7][5]] - C5[Ccount[i][j][k] + CmatrixCount[9][5]]
                                + C8[Ccount[i][j][k] + CmatrixCount[6][6]] - C8[Ccount[i][j][k] + CmatrixCount[11][6]] - C8[Ccount[i][j][k] + CmatrixCount[7][6]];

                        // The blocks containing (i,j,k) and (i,j+1,k) start at i or i-1 and at k
                        // or k-1, which gives C1, C2, C5 and C6. In those blocks the j+1 neighbour
                        // is corner 3, 2, 7 and 6.
                        TJplus[i][j][k] = C1[Ccount[i][j][k] + CmatrixCount[3][3]] + C1[Ccount[i][j][k] + CmatrixCount[0][3]] + C1[Ccount[i][j][k] + CmatrixCount[8][3]]
                                + C2[Ccount[i][j][k] + CmatrixCount[1][2]] + C2[Ccount[i][j][k] + CmatrixCount[9][2]] - C2[Ccount[i][j][k] + CmatrixCount[0][2]]
                                + C5[Ccount[i][j][k] + CmatrixCount[7][7]] + C5[Ccount[i][j][k] + CmatrixCount[4][7]] - C5[Ccount[i][j][k] + CmatrixCount[8][7]]
                                + C6[Ccount[i][j][k] + CmatrixCount[5][6]] - C6[Ccount[i][j][k] + CmatrixCount[4][6]] - C6[Ccount[i][j][k] + CmatrixCount[9][6]];

                        // The blocks containing (i,j,k) and (i,j,k+1) all start at layer k, which
                        // gives C1 to C4. In those blocks the k+1 neighbour is corner 4, 5, 6 and
                        // 7.
                        TKplus[i][j][k] = C1[Ccount[i][j][k] + CmatrixCount[3][4]] + C1[Ccount[i][j][k] + CmatrixCount[0][4]] + C1[Ccount[i][j][k] + CmatrixCount[8][4]]
                                + C2[Ccount[i][j][k] + CmatrixCount[9][5]] + C2[Ccount[i][j][k] + CmatrixCount[1][5]] - C2[Ccount[i][j][k] + CmatrixCount[0][5]]
                                + C3[Ccount[i][j][k] + CmatrixCount[10][6]] - C3[Ccount[i][j][k] + CmatrixCount[2][6]] - C3[Ccount[i][j][k] + CmatrixCount[1][6]]
                                + C4[Ccount[i][j][k] + CmatrixCount[11][7]] - C4[Ccount[i][j][k] + CmatrixCount[3][7]] + C4[Ccount[i][j][k] + CmatrixCount[2][7]];

                        // In-plane diagonals are shared by two blocks. The (i+1,j+1) neighbour
                        // lies in the blocks starting at layers k and k-1, C1 and C5, as corner 2
                        // and corner 6.
                        TIplusJplus[i][j][k] = C1[Ccount[i][j][k] + CmatrixCount[0][2]] + C1[Ccount[i][j][k] + CmatrixCount[3][2]] + C1[Ccount[i][j][k] + CmatrixCount[8][2]]
                                + C5[Ccount[i][j][k] + CmatrixCount[4][6]] + C5[Ccount[i][j][k] + CmatrixCount[7][6]] - C5[Ccount[i][j][k] + CmatrixCount[8][6]];

                        // The (i-1,j+1,k) neighbour lies only in the blocks starting at (i-1,j,k)
                        // and (i-1,j,k-1), C2 and C6, where it is corner 3 and corner 7.
                        TIminJplus[i][j][k] = C2[Ccount[i][j][k] + CmatrixCount[1][3]] - C2[Ccount[i][j][k] + CmatrixCount[0][3]] + C2[Ccount[i][j][k] + CmatrixCount[9][3]]
                                + C6[Ccount[i][j][k] + CmatrixCount[5][7]] - C6[Ccount[i][j][k] + CmatrixCount[4][7]] - C6[Ccount[i][j][k] + CmatrixCount[9][7]];

                        // The (i+1,j,k+1) neighbour is shared with the blocks starting at j and
                        // j-1, C1 and C4, where it is corner 5 and corner 6.
                        TIplusKplus[i][j][k] = C1[Ccount[i][j][k] + CmatrixCount[0][5]] + C1[Ccount[i][j][k] + CmatrixCount[3][5]] + C1[Ccount[i][j][k] + CmatrixCount[8][5]]
                                + C4[Ccount[i][j][k] + CmatrixCount[11][6]] - C4[Ccount[i][j][k] + CmatrixCount[3][6]] + C4[Ccount[i][j][k] + CmatrixCount[2][6]];

                        // The (i+1,j,k-1) neighbour lies in the blocks starting at layer k-1, C5
                        // and C8, where it is corner 1 and corner 2.
                        TIplusKmin[i][j][k] = C5[Ccount[i][j][k] + CmatrixCount[4][1]] + C5[Ccount[i][j][k] + CmatrixCount[7][1]] - C5[Ccount[i][j][k] + CmatrixCount[8][1]]
                                + C8[Ccount[i][j][k] + CmatrixCount[6][2]] - C8[Ccount[i][j][k] + CmatrixCount[11][2]] - C8[Ccount[i][j][k] + CmatrixCount[7][2]];

                        // The (i,j+1,k+1) neighbour is in C1 as corner 7 and in C2 as corner 6.
                        // The (i,j+1,k-1) neighbour below is in C5 as corner 3 and in C6 as corner
                        // 2.
                        TJplusKplus[i][j][k] = C1[Ccount[i][j][k] + CmatrixCount[0][7]] + C1[Ccount[i][j][k] + CmatrixCount[3][7]] + C1[Ccount[i][j][k] + CmatrixCount[8][7]]
                                + C2[Ccount[i][j][k] + CmatrixCount[1][6]] + C2[Ccount[i][j][k] + CmatrixCount[9][6]] - C2[Ccount[i][j][k] + CmatrixCount[0][6]];

                        TJplusKmin[i][j][k] = C5[Ccount[i][j][k] + CmatrixCount[4][3]] + C5[Ccount[i][j][k] + CmatrixCount[7][3]] - C5[Ccount[i][j][k] + CmatrixCount[8][3]]
                                + C6[Ccount[i][j][k] + CmatrixCount[5][2]] - C6[Ccount[i][j][k] + CmatrixCount[4][2]] - C6[Ccount[i][j][k] + CmatrixCount[9][2]];

                        // A body-diagonal neighbour shares exactly one block, so each of these
                        // four couplings reads a single Cn: C1 column 6, C5 column 2, C2 column 7
                        // and C6 column 3.
                        TIplusJplusKplus[i][j][k] = C1[Ccount[i][j][k] + CmatrixCount[0][6]] + C1[Ccount[i][j][k] + CmatrixCount[8][6]] + C1[Ccount[i][j][k] + CmatrixCount[3][6]];

                        TIplusJplusKmin[i][j][k] = C5[Ccount[i][j][k] + CmatrixCount[4][2]] + C5[Ccount[i][j][k] + CmatrixCount[7][2]] - C5[Ccount[i][j][k] + CmatrixCount[8][2]];

                        TIminJplusKplus[i][j][k] = C2[Ccount[i][j][k] + CmatrixCount[1][7]] - C2[Ccount[i][j][k] + CmatrixCount[0][7]] + C2[Ccount[i][j][k] + CmatrixCount[9][7]];

                        TIminJplusKmin[i][j][k] = C6[Ccount[i][j][k] + CmatrixCount[5][3]] - C6[Ccount[i][j][k] + CmatrixCount[4][3]] - C6[Ccount[i][j][k] + CmatrixCount[9][3]];
                    }

                }
            }

        }

        // Boundary pass. It must follow the complete first pass, because many branches double an
        // entry owned by a neighbouring cell, and doubling reads whatever that entry currently
        // holds. The branches cover six faces, twelve edges and eight corners. Faces exclude edge
        // and corner cells and edges exclude corners, so when every extent is at least 2 a cell
        // matches at most one branch. Rebuilt terms are multiplied by 2 and keep only the blocks
        // that exist at that position.
        for (int j = 0; j < NY; j++) {

            for (int i = 0; i < NX; i++) {

                for (int k = 0; k < NZ; k++) {
                    ok = pcg.okconnect[i][j];

                    if (ok[0]) {

                        /* --------------------- Domain Boundaries Conditions ---------------------------- */
                        if (i == 0 && (j != 0 && j != NY - 1) && (k != 0 && k != NZ - 1)) {
                            // On the i=0 face all four TIplus blocks exist, so TIplus is doubled
                            // in place. TJplus and TKplus are rebuilt without C2, C3 and C6, which
                            // CPrepare leaves zero at i=0 because their source blocks would start
                            // at i-1. Each rebuilt value therefore equals twice its first-pass
                            // value.
                            TIplus[i][j][k] = 2 * TIplus[i][j][k];

                            TJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][3]] + C1[Ccount[i][j][k] + CmatrixCount[0][3]] + C1[Ccount[i][j][k] + CmatrixCount[8][3]] + C5[Ccount[i][j][k] + CmatrixCount[7][7]] + C5[Ccount[i][j][k] + CmatrixCount[4][7]] - C5[Ccount[i][j][k] + CmatrixCount[8][7]]);
                            TKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][4]] + C1[Ccount[i][j][k] + CmatrixCount[0][4]] + C1[Ccount[i][j][k] + CmatrixCount[8][4]] + C4[Ccount[i][j][k] + CmatrixCount[11][7]] - C4[Ccount[i][j][k] + CmatrixCount[3][7]] + C4[Ccount[i][j][k] + CmatrixCount[2][7]]);

                            TIplusJplus[i][j][k] = 2 * TIplusJplus[i][j][k];
                            // The pair between this cell and (1,j-1,k) is stored at (1,j-1,k), so
                            // this doubling changes that neighbour's entry. The two body-diagonal
                            // writes below do the same at k-1 and k+1, which the face condition
                            // keeps inside the grid.
                            TIminJplus[i + 1][j - 1][k] = 2 * TIminJplus[i + 1][j - 1][k];
                            TIplusKplus[i][j][k] = 2 * TIplusKplus[i][j][k];
                            TIplusKmin[i][j][k] = 2 * TIplusKmin[i][j][k];

                            // The j-k diagonals keep only the block starting at this cell's i: C1
                            // for k+1 and C5 for k-1.
                            TJplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][7]] + C1[Ccount[i][j][k] + CmatrixCount[3][7]] + C1[Ccount[i][j][k] + CmatrixCount[8][7]]);
                            TJplusKmin[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][3]] + C5[Ccount[i][j][k] + CmatrixCount[7][3]] - C5[Ccount[i][j][k] + CmatrixCount[8][3]]);
                            TIplusJplusKplus[i][j][k] = 2 * TIplusJplusKplus[i][j][k];

                            TIplusJplusKmin[i][j][k] = 2 * TIplusJplusKmin[i][j][k];

                            TIminJplusKplus[i + 1][j - 1][k - 1] = 2 * TIminJplusKplus[i + 1][j - 1][k - 1];
                            TIminJplusKmin[i + 1][j - 1][k + 1] = 2 * TIminJplusKmin[i + 1][j - 1][k + 1];
                        }
                        // On the j=0 face TJplus keeps all four blocks and is doubled. TIplus
                        // drops C4 and C8, and TKplus drops C3 and C4, because those blocks would
                        // start at j-1. Every coupling stored here with a j+1 target is doubled at
                        // this cell, since j=0 is the lowest j and the cell owns those pairs.
                        if ((j == 0 && (i != 0 && i != NX - 1) && (k != 0 && k != NZ - 1))) {
                            TIplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][1]] + C1[Ccount[i][j][k] + CmatrixCount[8][1]] + C1[Ccount[i][j][k] + CmatrixCount[3][1]] + C5[Ccount[i][j][k] + CmatrixCount[4][5]] + C5[Ccount[i][j][k] + CmatrixCount[7][5]] - C5[Ccount[i][j][k] + CmatrixCount[9][5]]);
                            TJplus[i][j][k] = 2 * TJplus[i][j][k];
                            TKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][4]] + C1[Ccount[i][j][k] + CmatrixCount[0][4]] + C1[Ccount[i][j][k] + CmatrixCount[8][4]] + C2[Ccount[i][j][k] + CmatrixCount[9][5]] + C2[Ccount[i][j][k] + CmatrixCount[1][5]] - C2[Ccount[i][j][k] + CmatrixCount[0][5]]);

                            TIplusJplus[i][j][k] = 2 * TIplusJplus[i][j][k];
                            TIminJplus[i][j][k] = 2 * TIminJplus[i][j][k];
                            TIplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][5]] + C1[Ccount[i][j][k] + CmatrixCount[3][5]] + C1[Ccount[i][j][k] + CmatrixCount[8][5]]);
                            TIplusKmin[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][1]] + C5[Ccount[i][j][k] + CmatrixCount[7][1]] - C5[Ccount[i][j][k] + CmatrixCount[8][1]]);

                            TJplusKplus[i][j][k] = 2 * TJplusKplus[i][j][k];
                            TJplusKmin[i][j][k] = 2 * TJplusKmin[i][j][k];

                            TIplusJplusKplus[i][j][k] = 2 * TIplusJplusKplus[i][j][k];
                            TIplusJplusKmin[i][j][k] = 2 * TIplusJplusKmin[i][j][k];
                            TIminJplusKplus[i][j][k] = 2 * TIminJplusKplus[i][j][k];
                            TIminJplusKmin[i][j][k] = 2 * TIminJplusKmin[i][j][k];
                        }

                        // Pairs with the i-1 neighbour are stored at that neighbour. So TIplus,
                        // TIplusJplus, the i-k diagonals and the two i+1 body diagonals are
                        // doubled at i-1, shifted in j or k as each pair requires. TJplus, TKplus
                        // and the j-k diagonals are rebuilt from C2, C3 and C6, the blocks that
                        // still exist when i is at its maximum.
                        if (i == NX - 1 && (j != 0 && j != NY - 1) && (k != 0 && k != NZ - 1)) {
                            TIplus[i - 1][j][k] = 2 * TIplus[i - 1][j][k];

                            TJplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][2]] + C2[Ccount[i][j][k] + CmatrixCount[9][2]] - C2[Ccount[i][j][k] + CmatrixCount[0][2]] + C6[Ccount[i][j][k] + CmatrixCount[5][6]] - C6[Ccount[i][j][k] + CmatrixCount[4][6]] - C6[Ccount[i][j][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[9][5]] + C2[Ccount[i][j][k] + CmatrixCount[1][5]] - C2[Ccount[i][j][k] + CmatrixCount[0][5]] + C3[Ccount[i][j][k] + CmatrixCount[10][6]] - C3[Ccount[i][j][k] + CmatrixCount[2][6]] - C3[Ccount[i][j][k] + CmatrixCount[1][6]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * TIplusJplus[i - 1][j - 1][k];
                            TIminJplus[i][j][k] = 2 * TIminJplus[i][j][k];

                            TIplusKplus[i - 1][j][k - 1] = 2 * TIplusKplus[i - 1][j][k - 1];
                            TIplusKmin[i - 1][j][k + 1] = 2 * TIplusKmin[i - 1][j][k + 1];

                            TJplusKplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][6]] + C2[Ccount[i][j][k] + CmatrixCount[9][6]] - C2[Ccount[i][j][k] + CmatrixCount[0][6]]);
                            TJplusKmin[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][2]] - C6[Ccount[i][j][k] + CmatrixCount[4][2]] - C6[Ccount[i][j][k] + CmatrixCount[9][2]]);

                            TIplusJplusKplus[i - 1][j - 1][k - 1] = 2 * TIplusJplusKplus[i - 1][j - 1][k - 1];
                            TIplusJplusKmin[i - 1][j - 1][k + 1] = 2 * TIplusJplusKmin[i - 1][j - 1][k + 1];
                            TIminJplusKplus[i][j][k] = 2 * TIminJplusKplus[i][j][k];
                            TIminJplusKmin[i][j][k] = 2 * TIminJplusKmin[i][j][k];

                        }
                        // At the top j face every pair with a j-1 neighbour is owned by that
                        // neighbour and is doubled there. TIplus and the i-k diagonals are rebuilt
                        // from C4 and C8, and TKplus from C3 and C4, because blocks starting at j
                        // would need j+1.
                        if (j == NY - 1 && (i != 0 && i != NX - 1) && (k != 0 && k != NZ - 1)) {
                            TIplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[3][2]] + C4[Ccount[i][j][k] + CmatrixCount[2][2]] + C4[Ccount[i][j][k] + CmatrixCount[11][2]] + C8[Ccount[i][j][k] + CmatrixCount[6][6]] - C8[Ccount[i][j][k] + CmatrixCount[11][6]] - C8[Ccount[i][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j - 1][k] = 2 * TJplus[i][j - 1][k];
                            TKplus[i][j][k] = 2 * (C3[Ccount[i][j][k] + CmatrixCount[10][6]] - C3[Ccount[i][j][k] + CmatrixCount[2][6]] - C3[Ccount[i][j][k] + CmatrixCount[1][6]] + C4[Ccount[i][j][k] + CmatrixCount[11][7]] - C4[Ccount[i][j][k] + CmatrixCount[3][7]] + C4[Ccount[i][j][k] + CmatrixCount[2][7]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * TIplusJplus[i - 1][j - 1][k];
                            TIminJplus[i + 1][j - 1][k] = 2 * TIminJplus[i + 1][j - 1][k];
                            TIplusKplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[11][6]] - C4[Ccount[i][j][k] + CmatrixCount[3][6]] + C4[Ccount[i][j][k] + CmatrixCount[2][6]]);
                            TIplusKmin[i][j][k] = 2 * (C8[Ccount[i][j][k] + CmatrixCount[6][2]] - C8[Ccount[i][j][k] + CmatrixCount[11][2]] - C8[Ccount[i][j][k] + CmatrixCount[7][2]]);

                            TJplusKplus[i][j - 1][k - 1] = 2 * TJplusKplus[i][j - 1][k - 1];
                            TJplusKmin[i][j - 1][k + 1] = 2 * TJplusKmin[i][j - 1][k + 1];
                            TIplusJplusKplus[i - 1][j - 1][k - 1] = 2 * TIplusJplusKplus[i - 1][j - 1][k - 1];
                            TIplusJplusKmin[i - 1][j - 1][k + 1] = 2 * TIplusJplusKmin[i - 1][j - 1][k + 1];
                            TIminJplusKplus[i + 1][j - 1][k - 1] = 2 * TIminJplusKplus[i + 1][j - 1][k - 1];
                            TIminJplusKmin[i + 1][j - 1][k + 1] = 2 * TIminJplusKmin[i + 1][j - 1][k + 1];
                        }
                        // On the k=0 face TKplus, TIplusKplus, TJplusKplus and the two k+1 body
                        // diagonals keep all their blocks and are doubled here. TIplus and TJplus
                        // drop C5 to C8, the blocks starting at k-1. The k+1 pairs owned by
                        // neighbours at k+1 are doubled at those neighbours.
                        if (k == 0 && (i != 0 && i != NX - 1) && (j != 0 && j != NY - 1)) {
                            TIplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][1]] + C1[Ccount[i][j][k] + CmatrixCount[8][1]] + C1[Ccount[i][j][k] + CmatrixCount[3][1]] + C4[Ccount[i][j][k] + CmatrixCount[3][2]] + C4[Ccount[i][j][k] + CmatrixCount[2][2]] + C4[Ccount[i][j][k] + CmatrixCount[11][2]]);
                            TJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][3]] + C1[Ccount[i][j][k] + CmatrixCount[0][3]] + C1[Ccount[i][j][k] + CmatrixCount[8][3]] + C2[Ccount[i][j][k] + CmatrixCount[1][2]] + C2[Ccount[i][j][k] + CmatrixCount[9][2]] - C2[Ccount[i][j][k] + CmatrixCount[0][2]]);
                            TKplus[i][j][k] = 2 * TKplus[i][j][k];

                            TIplusJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][2]] + C1[Ccount[i][j][k] + CmatrixCount[3][2]] + C1[Ccount[i][j][k] + CmatrixCount[8][2]]);
                            TIminJplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][3]] - C2[Ccount[i][j][k] + CmatrixCount[0][3]] + C2[Ccount[i][j][k] + CmatrixCount[9][3]]);
                            TIplusKplus[i][j][k] = 2 * TIplusKplus[i][j][k];
                            TIplusKmin[i - 1][j][k + 1] = 2 * TIplusKmin[i - 1][j][k + 1];

                            TJplusKplus[i][j][k] = 2 * TJplusKplus[i][j][k];
                            TJplusKmin[i][j - 1][k + 1] = 2 * TJplusKmin[i][j - 1][k + 1];
                            TIplusJplusKplus[i][j][k] = 2 * TIplusJplusKplus[i][j][k];
                            TIplusJplusKmin[i - 1][j - 1][k + 1] = 2 * TIplusJplusKmin[i - 1][j - 1][k + 1];

                            TIminJplusKplus[i][j][k] = 2 * TIminJplusKplus[i][j][k];
                            TIminJplusKmin[i + 1][j - 1][k + 1] = 2 * TIminJplusKmin[i + 1][j - 1][k + 1];
                        }

                        // On the top k face TKplus and the k-1 diagonals are owned by cells at k-1
                        // and are doubled there. TIplus, TJplus and the two in-plane diagonals are
                        // rebuilt from C5 to C8 only, since blocks starting at this layer would
                        // need k+1.
                        if (k == NZ - 1 && (i != 0 && i != NX - 1) && (j != 0 && j != NY - 1)) {
                            TIplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][5]] + C5[Ccount[i][j][k] + CmatrixCount[7][5]] - C5[Ccount[i][j][k] + CmatrixCount[9][5]] + C8[Ccount[i][j][k] + CmatrixCount[6][6]] - C8[Ccount[i][j][k] + CmatrixCount[11][6]] - C8[Ccount[i][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[7][7]] + C5[Ccount[i][j][k] + CmatrixCount[4][7]] - C5[Ccount[i][j][k] + CmatrixCount[8][7]] + C6[Ccount[i][j][k] + CmatrixCount[5][6]] - C6[Ccount[i][j][k] + CmatrixCount[4][6]] - C6[Ccount[i][j][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k - 1] = 2 * TKplus[i][j][k - 1];

                            TIplusJplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][6]] + C5[Ccount[i][j][k] + CmatrixCount[7][6]] - C5[Ccount[i][j][k] + CmatrixCount[8][6]]);
                            TIminJplus[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][7]] - C6[Ccount[i][j][k] + CmatrixCount[4][7]] - C6[Ccount[i][j][k] + CmatrixCount[9][7]]);

                            TIplusKplus[i - 1][j][k - 1] = 2 * TIplusKplus[i - 1][j][k - 1];
                            TIplusKmin[i][j][k] = 2 * TIplusKmin[i][j][k];

                            TJplusKplus[i][j - 1][k - 1] = 2 * TJplusKplus[i][j - 1][k - 1];
                            TJplusKmin[i][j][k] = 2 * TJplusKmin[i][j][k];
                            TIplusJplusKplus[i - 1][j - 1][k - 1] = 2 * TIplusJplusKplus[i - 1][j - 1][k - 1];
                            TIplusJplusKmin[i][j][k] = 2 * TIplusJplusKmin[i][j][k];

                            TIminJplusKplus[i + 1][j - 1][k - 1] = 2 * TIminJplusKplus[i + 1][j - 1][k - 1];
                            TIminJplusKmin[i][j][k] = 2 * TIminJplusKmin[i][j][k];
                        }

                        /* ------------------------------- EDGES ---------------------------------------- */

                        /* ----------- Edges X-Y ----------   */
                        if (j == 0 && i == 0 && (k != 0 && k != NZ - 1)) //Bottom Left Vertical Edge
                        {
                            // On the i=0, j=0 edge only C1 and C5 are nonzero. TIplus and TJplus
                            // are rebuilt from those two and TKplus from C1 alone. The three
                            // couplings whose targets lie at i-1 are set to 0.
                            TIplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][1]] + C1[Ccount[i][j][k] + CmatrixCount[8][1]] + C1[Ccount[i][j][k] + CmatrixCount[3][1]] + C5[Ccount[i][j][k] + CmatrixCount[4][5]] + C5[Ccount[i][j][k] + CmatrixCount[7][5]] - C5[Ccount[i][j][k] + CmatrixCount[9][5]]);
                            TJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][3]] + C1[Ccount[i][j][k] + CmatrixCount[0][3]] + C1[Ccount[i][j][k] + CmatrixCount[8][3]] + C5[Ccount[i][j][k] + CmatrixCount[7][7]] + C5[Ccount[i][j][k] + CmatrixCount[4][7]] - C5[Ccount[i][j][k] + CmatrixCount[8][7]]);
                            TKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][4]] + C1[Ccount[i][j][k] + CmatrixCount[0][4]] + C1[Ccount[i][j][k] + CmatrixCount[8][4]]);

                            TIplusJplus[i][j][k] = 2 * TIplusJplus[i][j][k];
                            TIminJplus[i][j][k] = 0;

                            TIplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][5]] + C1[Ccount[i][j][k] + CmatrixCount[3][5]] + C1[Ccount[i][j][k] + CmatrixCount[8][5]]);
                            TIplusKmin[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][1]] + C5[Ccount[i][j][k] + CmatrixCount[7][1]] - C5[Ccount[i][j][k] + CmatrixCount[8][1]]);
                            TJplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][7]] + C1[Ccount[i][j][k] + CmatrixCount[3][7]] + C1[Ccount[i][j][k] + CmatrixCount[8][7]]);
                            TJplusKmin[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][3]] + C5[Ccount[i][j][k] + CmatrixCount[7][3]] - C5[Ccount[i][j][k] + CmatrixCount[8][3]]);
                            TIplusJplusKplus[i][j][k] = 2 * TIplusJplusKplus[i][j][k];
                            TIplusJplusKmin[i][j][k] = 2 * TIplusJplusKmin[i][j][k];
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i][j][k] = 0;
                        }
                        if (j == 0 && i == NX - 1 && (k != 0 && k != NZ - 1)) //Bottom Right Vertical Edge
                        {
                            // TIplus for this edge belongs to cell (i-1,0,k), so it is rebuilt
                            // from that cell's own C1 and C5 at Ccount[i-1][j][k]. The i-k
                            // diagonals are rebuilt from the C1 of cell (i-1,j,k-1) and the C5 of
                            // cell (i-1,j,k+1), the cells that own those pairs.
                            TIplus[i - 1][j][k] = 2 * (C1[Ccount[i - 1][j][k] + CmatrixCount[0][1]] + C1[Ccount[i - 1][j][k] + CmatrixCount[8][1]] + C1[Ccount[i - 1][j][k] + CmatrixCount[3][1]] + C5[Ccount[i - 1][j][k] + CmatrixCount[4][5]] + C5[Ccount[i - 1][j][k] + CmatrixCount[7][5]] - C5[Ccount[i - 1][j][k] + CmatrixCount[9][5]]);
                            TJplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][2]] + C2[Ccount[i][j][k] + CmatrixCount[9][2]] - C2[Ccount[i][j][k] + CmatrixCount[0][2]] + C6[Ccount[i][j][k] + CmatrixCount[5][6]] - C6[Ccount[i][j][k] + CmatrixCount[4][6]] - C6[Ccount[i][j][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[9][5]] + C2[Ccount[i][j][k] + CmatrixCount[1][5]] - C2[Ccount[i][j][k] + CmatrixCount[0][5]]);

                            // These three couplings would target i+1, which is outside the grid,
                            // so they are set to 0.
                            TIplusJplus[i][j][k] = 0;
                            TIminJplus[i][j][k] = 2 * TIminJplus[i][j][k];
                            TIplusKplus[i - 1][j][k - 1] = 2 * (C1[Ccount[i - 1][j][k - 1] + CmatrixCount[0][5]] + C1[Ccount[i - 1][j][k - 1] + CmatrixCount[3][5]] + C1[Ccount[i - 1][j][k - 1] + CmatrixCount[8][5]]);
                            TIplusKmin[i - 1][j][k + 1] = 2 * (C5[Ccount[i - 1][j][k + 1] + CmatrixCount[4][1]] + C5[Ccount[i - 1][j][k + 1] + CmatrixCount[7][1]] - C5[Ccount[i - 1][j][k + 1] + CmatrixCount[8][1]]);
                            TJplusKplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][6]] + C2[Ccount[i][j][k] + CmatrixCount[9][6]] - C2[Ccount[i][j][k] + CmatrixCount[0][6]]);
                            TJplusKmin[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][2]] - C6[Ccount[i][j][k] + CmatrixCount[4][2]] - C6[Ccount[i][j][k] + CmatrixCount[9][2]]);
                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i][j][k] = 2 * TIminJplusKplus[i][j][k];
                            TIminJplusKmin[i][j][k] = 2 * TIminJplusKmin[i][j][k];
                        }
                        if (j == NY - 1 && i == 0 && (k != 0 && k != NZ - 1)) //Top Left Vertical Edge
                        {
                            // On the i=0, top-j edge only C4 and C8 are nonzero. TJplus and the
                            // j-k diagonals toward this cell are owned by cells at j-1 and are
                            // rebuilt from those cells' C1 and C5. TIplusJplus and the i+1,j+1
                            // body diagonals would leave the grid and are set to 0.
                            TIplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[3][2]] + C4[Ccount[i][j][k] + CmatrixCount[2][2]] + C4[Ccount[i][j][k] + CmatrixCount[11][2]] + C8[Ccount[i][j][k] + CmatrixCount[6][6]] - C8[Ccount[i][j][k] + CmatrixCount[11][6]] - C8[Ccount[i][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j - 1][k] = 2 * (C1[Ccount[i][j - 1][k] + CmatrixCount[3][3]] + C1[Ccount[i][j - 1][k] + CmatrixCount[0][3]] + C1[Ccount[i][j - 1][k] + CmatrixCount[8][3]] + C5[Ccount[i][j - 1][k] + CmatrixCount[7][7]] + C5[Ccount[i][j - 1][k] + CmatrixCount[4][7]] - C5[Ccount[i][j - 1][k] + CmatrixCount[8][7]]);
                            TKplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[11][7]] - C4[Ccount[i][j][k] + CmatrixCount[3][7]] + C4[Ccount[i][j][k] + CmatrixCount[2][7]]);

                            TIplusJplus[i][j][k] = 0;
                            TIminJplus[i + 1][j - 1][k] = 2 * TIminJplus[i + 1][j - 1][k];
                            TIplusKplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[11][6]] - C4[Ccount[i][j][k] + CmatrixCount[3][6]] + C4[Ccount[i][j][k] + CmatrixCount[2][6]]);
                            TIplusKmin[i][j][k] = 2 * (C8[Ccount[i][j][k] + CmatrixCount[6][2]] - C8[Ccount[i][j][k] + CmatrixCount[11][2]] - C8[Ccount[i][j][k] + CmatrixCount[7][2]]);
                            TJplusKplus[i][j - 1][k - 1] = 2 * (C1[Ccount[i][j - 1][k - 1] + CmatrixCount[0][7]] + C1[Ccount[i][j - 1][k - 1] + CmatrixCount[3][7]] + C1[Ccount[i][j - 1][k - 1] + CmatrixCount[8][7]]);
                            TJplusKmin[i][j - 1][k + 1] = 2 * (C5[Ccount[i][j - 1][k + 1] + CmatrixCount[4][3]] + C5[Ccount[i][j - 1][k + 1] + CmatrixCount[7][3]] - C5[Ccount[i][j - 1][k + 1] + CmatrixCount[8][3]]);
                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i + 1][j - 1][k - 1] = 2 * TIminJplusKplus[i + 1][j - 1][k - 1];
                            TIminJplusKmin[i + 1][j - 1][k + 1] = 2 * TIminJplusKmin[i + 1][j - 1][k + 1];
                        }

                        if (j == NY - 1 && i == NX - 1 && (k != 0 && k != NZ - 1)) //Top Right Vertical Edge
                        {
                            // At the top-i, top-j edge only C3 remains for TKplus. Every pair with
                            // an i-1 or j-1 neighbour is rebuilt or doubled at the owning
                            // neighbour, reading that neighbour's C4, C8, C2 or C6 through its own
                            // Ccount.
                            TIplus[i - 1][j][k] = 2 * (C4[Ccount[i - 1][j][k] + CmatrixCount[3][2]] + C4[Ccount[i - 1][j][k] + CmatrixCount[2][2]] + C4[Ccount[i - 1][j][k] + CmatrixCount[11][2]] + C8[Ccount[i - 1][j][k] + CmatrixCount[6][6]] - C8[Ccount[i - 1][j][k] + CmatrixCount[11][6]] - C8[Ccount[i - 1][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j - 1][k] = 2 * (C2[Ccount[i][j - 1][k] + CmatrixCount[1][2]] + C2[Ccount[i][j - 1][k] + CmatrixCount[9][2]] - C2[Ccount[i][j - 1][k] + CmatrixCount[0][2]] + C6[Ccount[i][j - 1][k] + CmatrixCount[5][6]] - C6[Ccount[i][j - 1][k] + CmatrixCount[4][6]] - C6[Ccount[i][j - 1][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k] = 2 * (C3[Ccount[i][j][k] + CmatrixCount[10][6]] - C3[Ccount[i][j][k] + CmatrixCount[2][6]] - C3[Ccount[i][j][k] + CmatrixCount[1][6]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * TIplusJplus[i - 1][j - 1][k];
                            TIminJplus[i][j][k] = 0;
                            TIplusKplus[i - 1][j][k - 1] = 2 * (C4[Ccount[i - 1][j][k - 1] + CmatrixCount[11][6]] - C4[Ccount[i - 1][j][k - 1] + CmatrixCount[3][6]] + C4[Ccount[i - 1][j][k - 1] + CmatrixCount[2][6]]);
                            TIplusKmin[i - 1][j][k + 1] = 2 * (C8[Ccount[i - 1][j][k + 1] + CmatrixCount[6][2]] - C8[Ccount[i - 1][j][k + 1] + CmatrixCount[11][2]] - C8[Ccount[i - 1][j][k + 1] + CmatrixCount[7][2]]);
                            TJplusKplus[i][j - 1][k - 1] = 2 * (C2[Ccount[i][j - 1][k - 1] + CmatrixCount[1][6]] + C2[Ccount[i][j - 1][k - 1] + CmatrixCount[9][6]] - C2[Ccount[i][j - 1][k - 1] + CmatrixCount[0][6]]);
                            TJplusKmin[i][j - 1][k + 1] = 2 * (C6[Ccount[i][j - 1][k + 1] + CmatrixCount[5][2]] - C6[Ccount[i][j - 1][k + 1] + CmatrixCount[4][2]] - C6[Ccount[i][j - 1][k + 1] + CmatrixCount[9][2]]);
                            TIplusJplusKplus[i - 1][j - 1][k - 1] = 2 * TIplusJplusKplus[i - 1][j - 1][k - 1];
                            TIplusJplusKmin[i - 1][j - 1][k + 1] = 2 * TIplusJplusKmin[i - 1][j - 1][k + 1];
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i][j][k] = 0;
                        }

                        /* ----------- Edges X-Z ----------   */
                        if (i == 0 && k == 0 && (j != 0 && j != NY - 1)) //Front Left Horizontal Edge
                        {
                            // On the i=0, k=0 edge only C1 and C4 are nonzero. TIplus keeps the C4
                            // sign pattern of the first pass. TIminJplus toward this cell is owned
                            // by (1,j-1,0) and is rebuilt from that cell's C2. Couplings toward
                            // k-1 or i-1 that this cell owns are set to 0.
                            TIplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][1]] + C1[Ccount[i][j][k] + CmatrixCount[8][1]] + C1[Ccount[i][j][k] + CmatrixCount[3][1]] - C4[Ccount[i][j][k] + CmatrixCount[3][2]] + C4[Ccount[i][j][k] + CmatrixCount[2][2]] + C4[Ccount[i][j][k] + CmatrixCount[11][2]]);
                            TJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][3]] + C1[Ccount[i][j][k] + CmatrixCount[0][3]] + C1[Ccount[i][j][k] + CmatrixCount[8][3]]);
                            TKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][4]] + C1[Ccount[i][j][k] + CmatrixCount[0][4]] + C1[Ccount[i][j][k] + CmatrixCount[8][4]] + C4[Ccount[i][j][k] + CmatrixCount[11][7]] - C4[Ccount[i][j][k] + CmatrixCount[3][7]] + C4[Ccount[i][j][k] + CmatrixCount[2][7]]);

                            TIplusJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][2]] + C1[Ccount[i][j][k] + CmatrixCount[3][2]] + C1[Ccount[i][j][k] + CmatrixCount[8][2]]);
                            TIminJplus[i + 1][j - 1][k] = 2 * (C2[Ccount[i + 1][j - 1][k] + CmatrixCount[1][3]] - C2[Ccount[i + 1][j - 1][k] + CmatrixCount[0][3]] + C2[Ccount[i + 1][j - 1][k] + CmatrixCount[9][3]]);

                            TIplusKplus[i][j][k] = 2 * TIplusKplus[i][j][k];
                            // k-1 is outside the grid at k=0.
                            TIplusKmin[i][j][k] = 0;
                            TJplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][7]] + C1[Ccount[i][j][k] + CmatrixCount[3][7]] + C1[Ccount[i][j][k] + CmatrixCount[8][7]]);
                            TJplusKmin[i][j - 1][k + 1] = 2 * (C5[Ccount[i][j - 1][k + 1] + CmatrixCount[4][3]] + C5[Ccount[i][j - 1][k + 1] + CmatrixCount[7][3]] - C5[Ccount[i][j - 1][k + 1] + CmatrixCount[8][3]]);

                            TIplusJplusKplus[i][j][k] = 2 * TIplusJplusKplus[i][j][k];
                            TIplusJplusKmin[i][j][k] = 0;

                            TIminJplusKplus[i][j][k] = 0;

                            TIminJplusKmin[i + 1][j - 1][k + 1] = 2 * TIminJplusKmin[i + 1][j - 1][k + 1];
                        }
                        if (i == NX - 1 && k == 0 && (j != 0 && j != NY - 1)) //Front Right Horizontal Edge
                        {

                            // On the top-i, k=0 edge only C2 and C3 are nonzero. TIplus and
                            // TIplusJplus toward this cell are rebuilt from the C1 of their owners
                            // at i-1. Couplings from this cell toward i+1 or toward k-1 are set to
                            // 0.
                            TIplus[i - 1][j][k] = 2 * (C1[Ccount[i - 1][j][k] + CmatrixCount[0][1]] + C1[Ccount[i - 1][j][k] + CmatrixCount[8][1]] + C1[Ccount[i - 1][j][k] + CmatrixCount[3][1]] + C4[Ccount[i - 1][j][k] + CmatrixCount[2][2]] - C4[Ccount[i - 1][j][k] + CmatrixCount[3][2]] + C4[Ccount[i - 1][j][k] + CmatrixCount[11][2]]);
                            TJplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][2]] + C2[Ccount[i][j][k] + CmatrixCount[9][2]] - C2[Ccount[i][j][k] + CmatrixCount[0][2]]);
                            TKplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[9][5]] + C2[Ccount[i][j][k] + CmatrixCount[1][5]] - C2[Ccount[i][j][k] + CmatrixCount[0][5]] + C3[Ccount[i][j][k] + CmatrixCount[10][6]] - C3[Ccount[i][j][k] + CmatrixCount[2][6]] - C3[Ccount[i][j][k] + CmatrixCount[1][6]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * (C1[Ccount[i - 1][j - 1][k] + CmatrixCount[0][2]] + C1[Ccount[i - 1][j - 1][k] + CmatrixCount[3][2]] + C1[Ccount[i - 1][j - 1][k] + CmatrixCount[8][2]]);
                            TIminJplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][3]] - C2[Ccount[i][j][k] + CmatrixCount[0][3]] + C2[Ccount[i][j][k] + CmatrixCount[9][3]]);

                            TIplusKplus[i][j][k] = 0;
                            TIplusKmin[i - 1][j][k + 1] = 2 * TIplusKmin[i - 1][j][k + 1];
                            TJplusKplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][6]] + C2[Ccount[i][j][k] + CmatrixCount[9][6]] - C2[Ccount[i][j][k] + CmatrixCount[0][6]]);
                            TJplusKmin[i][j - 1][k + 1] = 2 * (C6[Ccount[i][j - 1][k + 1] + CmatrixCount[5][2]] - C6[Ccount[i][j - 1][k + 1] + CmatrixCount[4][2]] - C6[Ccount[i][j - 1][k + 1] + CmatrixCount[9][2]]);

                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i - 1][j - 1][k + 1] = 2 * TIplusJplusKmin[i - 1][j - 1][k + 1];
                            TIminJplusKplus[i][j][k] = 2 * TIminJplusKplus[i][j][k];

                            TIminJplusKmin[i][j][k] = 0;
                        }
                        if (i == 0 && k == NZ - 1 && (j != 0 && j != NY - 1)) //Back Left Horizontal Edge
                        {
                            // On the i=0, top-k edge only C5 and C8 are nonzero. TKplus toward
                            // this cell is owned by (0,j,k-1) and is rebuilt from that cell's C1
                            // and C4. Couplings toward k+1 or toward i-1 are set to 0.
                            TIplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][5]] + C5[Ccount[i][j][k] + CmatrixCount[7][5]] - C5[Ccount[i][j][k] + CmatrixCount[9][5]] + C8[Ccount[i][j][k] + CmatrixCount[6][6]] - C8[Ccount[i][j][k] + CmatrixCount[11][6]] - C8[Ccount[i][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[7][7]] + C5[Ccount[i][j][k] + CmatrixCount[4][7]] - C5[Ccount[i][j][k] + CmatrixCount[8][7]]);
                            TKplus[i][j][k - 1] = 2 * (C1[Ccount[i][j][k - 1] + CmatrixCount[3][4]] + C1[Ccount[i][j][k - 1] + CmatrixCount[0][4]] + C1[Ccount[i][j][k - 1] + CmatrixCount[8][4]] + C4[Ccount[i][j][k - 1] + CmatrixCount[11][7]] - C4[Ccount[i][j][k - 1] + CmatrixCount[3][7]] + C4[Ccount[i][j][k - 1] + CmatrixCount[2][7]]);

                            TIplusJplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][6]] + C5[Ccount[i][j][k] + CmatrixCount[7][6]] - C5[Ccount[i][j][k] + CmatrixCount[8][6]]);
                            TIminJplus[i + 1][j - 1][k] = 2 * (C6[Ccount[i + 1][j - 1][k] + CmatrixCount[5][7]] - C6[Ccount[i + 1][j - 1][k] + CmatrixCount[4][7]] - C6[Ccount[i + 1][j - 1][k] + CmatrixCount[9][7]]);

                            TIplusKplus[i][j][k] = 0;
                            TIplusKmin[i][j][k] = 2 * TIplusKmin[i][j][k];
                            TJplusKplus[i][j - 1][k - 1] = 2 * (C1[Ccount[i][j - 1][k - 1] + CmatrixCount[0][7]] + C1[Ccount[i][j - 1][k - 1] + CmatrixCount[3][7]] + C1[Ccount[i][j - 1][k - 1] + CmatrixCount[8][7]]);
                            TJplusKmin[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][3]] + C5[Ccount[i][j][k] + CmatrixCount[7][3]] - C5[Ccount[i][j][k] + CmatrixCount[8][3]]);
                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 2 * TIplusJplusKmin[i][j][k];

                            TIminJplusKplus[i + 1][j - 1][k - 1] = 2 * TIminJplusKplus[i + 1][j - 1][k - 1];
                            TIminJplusKmin[i][j][k] = 0;

                        }
                        if (i == NX - 1 && k == NZ - 1 && (j != 0 && j != NY - 1)) //Back Right Horizontal Edge
                        {
                            // On the top-i, top-k edge only C6 and C7 are nonzero. TJplus,
                            // TIminJplus and TJplusKmin are rebuilt from C6, and the pairs owned
                            // by cells at i-1 or k-1 are rebuilt from those cells' own blocks.
                            TIplus[i - 1][j][k] = 2 * (C5[Ccount[i - 1][j][k] + CmatrixCount[4][5]] + C5[Ccount[i - 1][j][k] + CmatrixCount[7][5]] - C5[Ccount[i - 1][j][k] + CmatrixCount[9][5]] + C8[Ccount[i - 1][j][k] + CmatrixCount[6][6]] - C8[Ccount[i - 1][j][k] + CmatrixCount[11][6]] - C8[Ccount[i - 1][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][6]] - C6[Ccount[i][j][k] + CmatrixCount[4][6]] - C6[Ccount[i][j][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k - 1] = 2 * (C2[Ccount[i][j][k - 1] + CmatrixCount[9][5]] + C2[Ccount[i][j][k - 1] + CmatrixCount[1][5]] - C2[Ccount[i][j][k - 1] + CmatrixCount[0][5]] + C3[Ccount[i][j][k - 1] + CmatrixCount[10][6]] - C3[Ccount[i][j][k - 1] + CmatrixCount[2][6]] - C3[Ccount[i][j][k - 1] + CmatrixCount[1][6]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * (C5[Ccount[i - 1][j - 1][k] + CmatrixCount[4][6]] + C5[Ccount[i - 1][j - 1][k] + CmatrixCount[7][6]] - C5[Ccount[i - 1][j - 1][k] + CmatrixCount[8][6]]);
                            TIminJplus[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][7]] - C6[Ccount[i][j][k] + CmatrixCount[4][7]] - C6[Ccount[i][j][k] + CmatrixCount[9][7]]);
                            TIplusKplus[i - 1][j][k - 1] = 2 * TIplusKplus[i - 1][j][k - 1];
                            TIplusKmin[i][j][k] = 0;

                            TJplusKplus[i][j - 1][k - 1] = 2 * (C2[Ccount[i][j - 1][k - 1] + CmatrixCount[1][6]] + C2[Ccount[i][j - 1][k - 1] + CmatrixCount[9][6]] - C2[Ccount[i][j - 1][k - 1] + CmatrixCount[0][6]]);
                            TJplusKmin[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][2]] - C6[Ccount[i][j][k] + CmatrixCount[4][2]] - C6[Ccount[i][j][k] + CmatrixCount[9][2]]);
                            TIplusJplusKplus[i - 1][j - 1][k - 1] = 2 * TIplusJplusKplus[i - 1][j - 1][k - 1];
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i][j][k] = 0;

                            TIminJplusKmin[i][j][k] = 2 * TIminJplusKmin[i][j][k];
                        }

                        /* ----------- Edges Y-Z ----------   */
                        if (j == 0 && k == 0 && (i != 0 && i != NX - 1)) {
                            // On the j=0, k=0 edge only C1 and C2 are nonzero. TIplus uses C1
                            // alone, and TJplus and TKplus use C1 and C2. The three couplings that
                            // would target k-1 are set to 0.
                            TIplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][1]] + C1[Ccount[i][j][k] + CmatrixCount[8][1]] + C1[Ccount[i][j][k] + CmatrixCount[3][1]]);
                            TJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][3]] + C1[Ccount[i][j][k] + CmatrixCount[0][3]] + C1[Ccount[i][j][k] + CmatrixCount[8][3]] + C2[Ccount[i][j][k] + CmatrixCount[1][2]] + C2[Ccount[i][j][k] + CmatrixCount[9][2]] - C2[Ccount[i][j][k] + CmatrixCount[0][2]]);
                            TKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][4]] + C1[Ccount[i][j][k] + CmatrixCount[0][4]] + C1[Ccount[i][j][k] + CmatrixCount[8][4]] + C2[Ccount[i][j][k] + CmatrixCount[9][5]] + C2[Ccount[i][j][k] + CmatrixCount[1][5]] - C2[Ccount[i][j][k] + CmatrixCount[0][5]]);

                            TIplusJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][2]] + C1[Ccount[i][j][k] + CmatrixCount[3][2]] + C1[Ccount[i][j][k] + CmatrixCount[8][2]]);
                            TIminJplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][3]] - C2[Ccount[i][j][k] + CmatrixCount[0][3]] + C2[Ccount[i][j][k] + CmatrixCount[9][3]]);
                            TIplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][5]] + C1[Ccount[i][j][k] + CmatrixCount[3][5]] + C1[Ccount[i][j][k] + CmatrixCount[8][5]]);
                            TIplusKmin[i - 1][j][k + 1] = 2 * (C5[Ccount[i - 1][j][k + 1] + CmatrixCount[4][1]] + C5[Ccount[i - 1][j][k + 1] + CmatrixCount[7][1]] - C5[Ccount[i - 1][j][k + 1] + CmatrixCount[8][1]]);

                            TJplusKplus[i][j][k] = 2 * TJplusKplus[i][j][k];
                            // k-1 is outside the grid at k=0.
                            TJplusKmin[i][j][k] = 0;
                            TIplusJplusKplus[i][j][k] = 2 * TIplusJplusKplus[i][j][k];
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i][j][k] = 2 * TIminJplusKplus[i][j][k];
                            TIminJplusKmin[i][j][k] = 0;
                        }
                        if (k == 0 && j == NY - 1 && (i != 0 && i != NX - 1)) {
                            // On the k=0, top-j edge only C3 and C4 are nonzero. TJplus and the
                            // in-plane diagonals toward this cell are rebuilt from the C1 or C2 of
                            // their owners at j-1. Couplings whose targets would be at j+1 are set
                            // to 0.
                            TIplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[2][2]] - C4[Ccount[i][j][k] + CmatrixCount[3][2]] + C4[Ccount[i][j][k] + CmatrixCount[11][2]]);
                            TJplus[i][j - 1][k] = 2 * (C1[Ccount[i][j - 1][k] + CmatrixCount[3][3]] + C1[Ccount[i][j - 1][k] + CmatrixCount[0][3]] + C1[Ccount[i][j - 1][k] + CmatrixCount[8][3]] + C2[Ccount[i][j - 1][k] + CmatrixCount[1][2]] + C2[Ccount[i][j - 1][k] + CmatrixCount[9][2]] - C2[Ccount[i][j - 1][k] + CmatrixCount[0][2]]);
                            TKplus[i][j][k] = 2 * (C3[Ccount[i][j][k] + CmatrixCount[10][6]] - C3[Ccount[i][j][k] + CmatrixCount[2][6]] - C3[Ccount[i][j][k] + CmatrixCount[1][6]] + C4[Ccount[i][j][k] + CmatrixCount[11][7]] - C4[Ccount[i][j][k] + CmatrixCount[3][7]] + C4[Ccount[i][j][k] + CmatrixCount[2][7]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * (C1[Ccount[i - 1][j - 1][k] + CmatrixCount[0][2]] + C1[Ccount[i - 1][j - 1][k] + CmatrixCount[3][2]] + C1[Ccount[i - 1][j - 1][k] + CmatrixCount[8][2]]);
                            TIminJplus[i + 1][j - 1][k] = 2 * (C2[Ccount[i + 1][j - 1][k] + CmatrixCount[1][3]] - C2[Ccount[i + 1][j - 1][k] + CmatrixCount[0][3]] + C2[Ccount[i + 1][j - 1][k] + CmatrixCount[9][3]]);
                            TIplusKplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[11][6]] - C4[Ccount[i][j][k] + CmatrixCount[3][6]] + C4[Ccount[i][j][k] + CmatrixCount[2][6]]);
                            TIplusKmin[i - 1][j][k + 1] = 2 * (C8[Ccount[i - 1][j][k + 1] + CmatrixCount[6][2]] - C8[Ccount[i - 1][j][k + 1] + CmatrixCount[11][2]] - C8[Ccount[i - 1][j][k + 1] + CmatrixCount[7][2]]);

                            TJplusKplus[i][j][k] = 0;
                            TJplusKmin[i][j - 1][k + 1] = 2 * TJplusKmin[i][j - 1][k + 1];
                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i - 1][j - 1][k + 1] = 2 * TIplusJplusKmin[i - 1][j - 1][k + 1];
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i + 1][j - 1][k + 1] = 2 * TIminJplusKmin[i + 1][j - 1][k + 1];
                        }
                        if (k == NZ - 1 && j == 0 && (i != 0 && i != NX - 1)) {
                            // On the top-k, j=0 edge only C5 and C6 are nonzero. TKplus and
                            // TIplusKplus toward this cell are rebuilt from the blocks of their
                            // owners at k-1. The three couplings targeting k+1 are set to 0.
                            TIplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][5]] + C5[Ccount[i][j][k] + CmatrixCount[7][5]] - C5[Ccount[i][j][k] + CmatrixCount[9][5]]);
                            TJplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[7][7]] + C5[Ccount[i][j][k] + CmatrixCount[4][7]] - C5[Ccount[i][j][k] + CmatrixCount[8][7]] + C6[Ccount[i][j][k] + CmatrixCount[5][6]] - C6[Ccount[i][j][k] + CmatrixCount[4][6]] - C6[Ccount[i][j][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k - 1] = 2 * (C1[Ccount[i][j][k - 1] + CmatrixCount[3][4]] + C1[Ccount[i][j][k - 1] + CmatrixCount[0][4]] + C1[Ccount[i][j][k - 1] + CmatrixCount[8][4]] + C2[Ccount[i][j][k - 1] + CmatrixCount[9][5]] + C2[Ccount[i][j][k - 1] + CmatrixCount[1][5]] - C2[Ccount[i][j][k - 1] + CmatrixCount[0][5]]);

                            TIplusJplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][6]] + C5[Ccount[i][j][k] + CmatrixCount[7][6]] - C5[Ccount[i][j][k] + CmatrixCount[8][6]]);
                            TIminJplus[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][7]] - C6[Ccount[i][j][k] + CmatrixCount[4][7]] - C6[Ccount[i][j][k] + CmatrixCount[9][7]]);
                            TIplusKplus[i - 1][j][k - 1] = 2 * (C1[Ccount[i - 1][j][k - 1] + CmatrixCount[0][5]] + C1[Ccount[i - 1][j][k - 1] + CmatrixCount[3][5]] + C1[Ccount[i - 1][j][k - 1] + CmatrixCount[8][5]]);
                            TIplusKmin[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][1]] + C5[Ccount[i][j][k] + CmatrixCount[7][1]] - C5[Ccount[i][j][k] + CmatrixCount[8][1]]);

                            TJplusKplus[i][j][k] = 0;
                            TJplusKmin[i][j][k] = 2 * TJplusKmin[i][j][k];
                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 2 * TIplusJplusKmin[i][j][k];
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i][j][k] = 2 * TIminJplusKmin[i][j][k];
                        }
                        if (k == NZ - 1 && j == NY - 1 && (i != 0 && i != NX - 1)) {
                            // On the top-k, top-j edge only C7 and C8 are nonzero, so TIplus and
                            // TIplusKmin come from C8 alone. Every pair with a j-1 or k-1
                            // neighbour is rebuilt or doubled at its owner.
                            TIplus[i][j][k] = 2 * (C8[Ccount[i][j][k] + CmatrixCount[6][6]] - C8[Ccount[i][j][k] + CmatrixCount[11][6]] - C8[Ccount[i][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j - 1][k] = 2 * (C5[Ccount[i][j - 1][k] + CmatrixCount[7][7]] + C5[Ccount[i][j - 1][k] + CmatrixCount[4][7]] - C5[Ccount[i][j - 1][k] + CmatrixCount[8][7]] + C6[Ccount[i][j - 1][k] + CmatrixCount[5][6]] - C6[Ccount[i][j - 1][k] + CmatrixCount[4][6]] - C6[Ccount[i][j - 1][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k - 1] = 2 * (C3[Ccount[i][j][k - 1] + CmatrixCount[10][6]] - C3[Ccount[i][j][k - 1] + CmatrixCount[2][6]] - C3[Ccount[i][j][k - 1] + CmatrixCount[1][6]] + C4[Ccount[i][j][k - 1] + CmatrixCount[11][7]] - C4[Ccount[i][j][k - 1] + CmatrixCount[3][7]] + C4[Ccount[i][j][k - 1] + CmatrixCount[2][7]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * (C5[Ccount[i - 1][j - 1][k] + CmatrixCount[4][6]] + C5[Ccount[i - 1][j - 1][k] + CmatrixCount[7][6]] - C5[Ccount[i - 1][j - 1][k] + CmatrixCount[8][6]]);
                            TIminJplus[i + 1][j - 1][k] = 2 * (C6[Ccount[i + 1][j - 1][k] + CmatrixCount[5][7]] - C6[Ccount[i + 1][j - 1][k] + CmatrixCount[4][7]] - C6[Ccount[i + 1][j - 1][k] + CmatrixCount[9][7]]);
                            TIplusKplus[i - 1][j][k - 1] = 2 * (C4[Ccount[i - 1][j][k - 1] + CmatrixCount[11][6]] - C4[Ccount[i - 1][j][k - 1] + CmatrixCount[3][6]] + C4[Ccount[i - 1][j][k - 1] + CmatrixCount[2][6]]);
                            TIplusKmin[i][j][k] = 2 * (C8[Ccount[i][j][k] + CmatrixCount[6][2]] - C8[Ccount[i][j][k] + CmatrixCount[11][2]] - C8[Ccount[i][j][k] + CmatrixCount[7][2]]);

                            TJplusKplus[i][j - 1][k - 1] = 2 * TJplusKplus[i][j - 1][k - 1];
                            TJplusKmin[i][j][k] = 0;
                            TIplusJplusKplus[i - 1][j - 1][k - 1] = 2 * TIplusJplusKplus[i - 1][j - 1][k - 1];
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i + 1][j - 1][k - 1] = 2 * TIminJplusKplus[i + 1][j - 1][k - 1];
                            TIminJplusKmin[i][j][k] = 0;
                        }

                        /* ----------- Corners X-Y-Z ----------   */
//         Diagonal points of domain
                        if (i == 0 && j == 0 && k == 0) {
                            // At the (0,0,0) corner only C1 exists, so each coupling with a target
                            // inside the grid is rebuilt from C1 alone. Those whose target would
                            // have a negative index are set to 0.
                            TIplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][1]] + C1[Ccount[i][j][k] + CmatrixCount[8][1]] + C1[Ccount[i][j][k] + CmatrixCount[3][1]]);
                            TJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][3]] + C1[Ccount[i][j][k] + CmatrixCount[0][3]] + C1[Ccount[i][j][k] + CmatrixCount[8][3]]);
                            TKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[3][4]] + C1[Ccount[i][j][k] + CmatrixCount[0][4]] + C1[Ccount[i][j][k] + CmatrixCount[8][4]]);

                            TIplusJplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][2]] + C1[Ccount[i][j][k] + CmatrixCount[3][2]] + C1[Ccount[i][j][k] + CmatrixCount[8][2]]);
                            TIminJplus[i][j][k] = 0;
                            TIplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][5]] + C1[Ccount[i][j][k] + CmatrixCount[3][5]] + C1[Ccount[i][j][k] + CmatrixCount[8][5]]);
                            TIplusKmin[i][j][k] = 0;
                            TJplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][7]] + C1[Ccount[i][j][k] + CmatrixCount[3][7]] + C1[Ccount[i][j][k] + CmatrixCount[8][7]]);
                            TJplusKmin[i][j][k] = 0;

                            TIplusJplusKplus[i][j][k] = 2 * (C1[Ccount[i][j][k] + CmatrixCount[0][6]] + C1[Ccount[i][j][k] + CmatrixCount[8][6]] + C1[Ccount[i][j][k] + CmatrixCount[3][6]]);
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i][j][k] = 0;
                        }
                        if (i == NX - 1 && j == 0 && k == 0) {
                            // At corner (NX-1,0,0) only C2 exists. TIplus, and TIplusKmin toward
                            // (i-1,0,1), are rebuilt from the C1 and C5 of their owning cells at
                            // i-1. Couplings toward i+1 or k-1 are set to 0.
                            TIplus[i - 1][j][k] = 2 * (C1[Ccount[i - 1][j][k] + CmatrixCount[0][1]] + C1[Ccount[i - 1][j][k] + CmatrixCount[8][1]] + C1[Ccount[i - 1][j][k] + CmatrixCount[3][1]]);
                            TJplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][2]] + C2[Ccount[i][j][k] + CmatrixCount[9][2]] - C2[Ccount[i][j][k] + CmatrixCount[0][2]]);
                            TKplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[9][5]] + C2[Ccount[i][j][k] + CmatrixCount[1][5]] - C2[Ccount[i][j][k] + CmatrixCount[0][5]]);

                            TIplusJplus[i][j][k] = 0;
                            TIminJplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][3]] - C2[Ccount[i][j][k] + CmatrixCount[0][3]] + C2[Ccount[i][j][k] + CmatrixCount[9][3]]);
                            TIplusKplus[i][j][k] = 0;
                            TIplusKmin[i - 1][j][k + 1] = 2 * (C5[Ccount[i - 1][j][k + 1] + CmatrixCount[4][1]] + C5[Ccount[i - 1][j][k + 1] + CmatrixCount[7][1]] - C5[Ccount[i - 1][j][k + 1] + CmatrixCount[8][1]]);
                            TJplusKplus[i][j][k] = 2 * (C2[Ccount[i][j][k] + CmatrixCount[1][6]] + C2[Ccount[i][j][k] + CmatrixCount[9][6]] - C2[Ccount[i][j][k] + CmatrixCount[0][6]]);
                            TJplusKmin[i][j][k] = 0;

                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i][j][k] = 2 * TIminJplusKplus[i][j][k];
                            TIminJplusKmin[i][j][k] = 0;

                        }
                        if (i == 0 && j == NY - 1 && k == 0) {
                            // At corner (0,NY-1,0) only C4 exists. The pairs with j-1 neighbours
                            // are rebuilt from those neighbours' C1, C2 or C5, and TIminJplusKmin
                            // at (1,NY-2,1) is doubled.
                            TIplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[2][2]] - C4[Ccount[i][j][k] + CmatrixCount[3][2]] + C4[Ccount[i][j][k] + CmatrixCount[11][2]]);
                            TJplus[i][j - 1][k] = 2 * (C1[Ccount[i][j - 1][k] + CmatrixCount[3][3]] + C1[Ccount[i][j - 1][k] + CmatrixCount[0][3]] + C1[Ccount[i][j - 1][k] + CmatrixCount[8][3]]);
                            TKplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[11][7]] - C4[Ccount[i][j][k] + CmatrixCount[3][7]] + C4[Ccount[i][j][k] + CmatrixCount[2][7]]);

                            TIplusJplus[i][j][k] = 0;
                            TIminJplus[i + 1][j - 1][k] = 2 * (C2[Ccount[i + 1][j - 1][k] + CmatrixCount[1][3]] - C2[Ccount[i + 1][j - 1][k] + CmatrixCount[0][3]] + C2[Ccount[i + 1][j - 1][k] + CmatrixCount[9][3]]);
                            TIplusKplus[i][j][k] = 2 * (C4[Ccount[i][j][k] + CmatrixCount[11][6]] - C4[Ccount[i][j][k] + CmatrixCount[3][6]] + C4[Ccount[i][j][k] + CmatrixCount[2][6]]);
                            TIplusKmin[i][j][k] = 0;

                            TJplusKplus[i][j][k] = 0;
                            TJplusKmin[i][j - 1][k + 1] = 2 * (C5[Ccount[i][j - 1][k + 1] + CmatrixCount[4][3]] + C5[Ccount[i][j - 1][k + 1] + CmatrixCount[7][3]] - C5[Ccount[i][j - 1][k + 1] + CmatrixCount[8][3]]);

                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i + 1][j - 1][k + 1] = 2 * TIminJplusKmin[i + 1][j - 1][k + 1];
                        }
                        if (i == NX - 1 && j == NY - 1 && k == 0) {
                            // At corner (NX-1,NY-1,0) only C3 exists, and it supplies TKplus
                            // alone. The other couplings toward this cell are rebuilt from the
                            // blocks of their owners at i-1 or j-1. Every coupling this corner
                            // owns toward i+1, j+1 or k-1 is set to 0.
                            TIplus[i - 1][j][k] = 2 * (C4[Ccount[i - 1][j][k] + CmatrixCount[2][2]] - C4[Ccount[i - 1][j][k] + CmatrixCount[3][2]] + C4[Ccount[i - 1][j][k] + CmatrixCount[11][2]]);
                            TJplus[i][j - 1][k] = 2 * (C2[Ccount[i][j - 1][k] + CmatrixCount[1][2]] + C2[Ccount[i][j - 1][k] + CmatrixCount[9][2]] - C2[Ccount[i][j - 1][k] + CmatrixCount[0][2]]);
                            TKplus[i][j][k] = 2 * (C3[Ccount[i][j][k] + CmatrixCount[10][6]] - C3[Ccount[i][j][k] + CmatrixCount[2][6]] - C3[Ccount[i][j][k] + CmatrixCount[1][6]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * (C1[Ccount[i - 1][j - 1][k] + CmatrixCount[0][2]] + C1[Ccount[i - 1][j - 1][k] + CmatrixCount[3][2]] + C1[Ccount[i - 1][j - 1][k] + CmatrixCount[8][2]]);
                            TIminJplus[i][j][k] = 0;
                            TIplusKplus[i][j][k] = 0;
                            TIplusKmin[i - 1][j][k + 1] = 2 * (C8[Ccount[i - 1][j][k + 1] + CmatrixCount[6][2]] - C8[Ccount[i - 1][j][k + 1] + CmatrixCount[11][2]] - C8[Ccount[i - 1][j][k + 1] + CmatrixCount[7][2]]);
                            TJplusKplus[i][j][k] = 0;
                            TJplusKmin[i][j - 1][k + 1] = 2 * (C6[Ccount[i][j - 1][k + 1] + CmatrixCount[5][2]] - C6[Ccount[i][j - 1][k + 1] + CmatrixCount[4][2]] - C6[Ccount[i][j - 1][k + 1] + CmatrixCount[9][2]]);

                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i - 1][j - 1][k + 1] = 2 * TIplusJplusKmin[i - 1][j - 1][k + 1];
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i][j][k] = 0;
                        }
                        if (i == 0 && j == 0 && k == NZ - 1) {
                            // At corner (0,0,NZ-1) only C5 exists. TKplus toward this cell is
                            // owned by (0,0,NZ-2) and is rebuilt from that cell's C1.
                            TIplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][5]] + C5[Ccount[i][j][k] + CmatrixCount[7][5]] - C5[Ccount[i][j][k] + CmatrixCount[9][5]]);
                            TJplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[7][7]] + C5[Ccount[i][j][k] + CmatrixCount[4][7]] - C5[Ccount[i][j][k] + CmatrixCount[8][7]]);
                            TKplus[i][j][k - 1] = 2 * (C1[Ccount[i][j][k - 1] + CmatrixCount[3][4]] + C1[Ccount[i][j][k - 1] + CmatrixCount[0][4]] + C1[Ccount[i][j][k - 1] + CmatrixCount[8][4]]);

                            TIplusJplus[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][6]] + C5[Ccount[i][j][k] + CmatrixCount[7][6]] - C5[Ccount[i][j][k] + CmatrixCount[8][6]]);
                            TIminJplus[i][j][k] = 0;
                            TIplusKplus[i][j][k] = 0;
                            TIplusKmin[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][1]] + C5[Ccount[i][j][k] + CmatrixCount[7][1]] - C5[Ccount[i][j][k] + CmatrixCount[8][1]]);
                            TJplusKplus[i][j][k] = 0;
                            TJplusKmin[i][j][k] = 2 * (C5[Ccount[i][j][k] + CmatrixCount[4][3]] + C5[Ccount[i][j][k] + CmatrixCount[7][3]] - C5[Ccount[i][j][k] + CmatrixCount[8][3]]);

                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 2 * TIplusJplusKmin[i][j][k];
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i][j][k] = 0;

                        }
                        if (i == NX - 1 && j == 0 && k == NZ - 1) {
                            // At corner (NX-1,0,NZ-1) only C6 exists. The couplings stored here
                            // are rebuilt from C6, and the pairs owned at i-1 or k-1 are rebuilt
                            // from those cells' C5, C2 or C1.
                            TIplus[i - 1][j][k] = 2 * (C5[Ccount[i - 1][j][k] + CmatrixCount[4][5]] + C5[Ccount[i - 1][j][k] + CmatrixCount[7][5]] - C5[Ccount[i - 1][j][k] + CmatrixCount[9][5]]);
                            TJplus[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][6]] - C6[Ccount[i][j][k] + CmatrixCount[4][6]] - C6[Ccount[i][j][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k - 1] = 2 * (C2[Ccount[i][j][k - 1] + CmatrixCount[9][5]] + C2[Ccount[i][j][k - 1] + CmatrixCount[1][5]] - C2[Ccount[i][j][k - 1] + CmatrixCount[0][5]]);

                            TIplusJplus[i][j][k] = 0;
                            TIminJplus[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][7]] - C6[Ccount[i][j][k] + CmatrixCount[4][7]] - C6[Ccount[i][j][k] + CmatrixCount[9][7]]);
                            TIplusKplus[i - 1][j][k - 1] = 2 * (C1[Ccount[i - 1][j][k - 1] + CmatrixCount[0][5]] + C1[Ccount[i - 1][j][k - 1] + CmatrixCount[3][5]] + C1[Ccount[i - 1][j][k - 1] + CmatrixCount[8][5]]);
                            TIplusKmin[i][j][k] = 0;

                            TJplusKplus[i][j][k] = 0;
                            TJplusKmin[i][j][k] = 2 * (C6[Ccount[i][j][k] + CmatrixCount[5][2]] - C6[Ccount[i][j][k] + CmatrixCount[4][2]] - C6[Ccount[i][j][k] + CmatrixCount[9][2]]);
                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i][j][k] = 2 * TIminJplusKmin[i][j][k];
                        }
                        if (i == 0 && j == NY - 1 && k == NZ - 1) {
                            // At corner (0,NY-1,NZ-1) only C8 exists. TIplus and TIplusKmin come
                            // from C8, and the rest are rebuilt or doubled at owners at j-1 or
                            // k-1.
                            TIplus[i][j][k] = 2 * (C8[Ccount[i][j][k] + CmatrixCount[6][6]] - C8[Ccount[i][j][k] + CmatrixCount[11][6]] - C8[Ccount[i][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j - 1][k] = 2 * (C5[Ccount[i][j - 1][k] + CmatrixCount[7][7]] + C5[Ccount[i][j - 1][k] + CmatrixCount[4][7]] - C5[Ccount[i][j - 1][k] + CmatrixCount[8][7]]);
                            TKplus[i][j][k - 1] = 2 * (C4[Ccount[i][j][k - 1] + CmatrixCount[11][7]] - C4[Ccount[i][j][k - 1] + CmatrixCount[3][7]] + C4[Ccount[i][j][k - 1] + CmatrixCount[2][7]]);

                            TIplusJplus[i][j][k] = 0;
                            TIminJplus[i + 1][j - 1][k] = 2 * (C6[Ccount[i + 1][j - 1][k] + CmatrixCount[5][7]] - C6[Ccount[i + 1][j - 1][k] + CmatrixCount[4][7]] - C6[Ccount[i + 1][j - 1][k] + CmatrixCount[9][7]]);
                            TIplusKplus[i][j][k] = 0;
                            TIplusKmin[i][j][k] = 2 * (C8[Ccount[i][j][k] + CmatrixCount[6][2]] - C8[Ccount[i][j][k] + CmatrixCount[11][2]] - C8[Ccount[i][j][k] + CmatrixCount[7][2]]);
                            TJplusKplus[i][j - 1][k - 1] = 2 * (C1[Ccount[i][j - 1][k - 1] + CmatrixCount[0][7]] + C1[Ccount[i][j - 1][k - 1] + CmatrixCount[3][7]] + C1[Ccount[i][j - 1][k - 1] + CmatrixCount[8][7]]);
                            TJplusKmin[i][j][k] = 0;
                            TIplusJplusKplus[i][j][k] = 0;
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i + 1][j - 1][k - 1] = 2 * TIminJplusKplus[i + 1][j - 1][k - 1];
                            TIminJplusKmin[i][j][k] = 0;
                        }

                        if (i == NX - 1 && j == NY - 1 && k == NZ - 1) {
                            // At the far corner only C7 exists, and every coupling this cell owns
                            // targets a position outside the grid. Those written to neighbours at
                            // i-1, j-1 or k-1 are rebuilt from those neighbours' blocks, and the
                            // ones stored here are set to 0.
                            TIplus[i - 1][j][k] = 2 * (C8[Ccount[i - 1][j][k] + CmatrixCount[6][6]] - C8[Ccount[i - 1][j][k] + CmatrixCount[11][6]] - C8[Ccount[i - 1][j][k] + CmatrixCount[7][6]]);
                            TJplus[i][j - 1][k] = 2 * (C6[Ccount[i][j - 1][k] + CmatrixCount[5][6]] - C6[Ccount[i][j - 1][k] + CmatrixCount[4][6]] - C6[Ccount[i][j - 1][k] + CmatrixCount[9][6]]);
                            TKplus[i][j][k - 1] = 2 * (C3[Ccount[i][j][k - 1] + CmatrixCount[10][6]] - C3[Ccount[i][j][k - 1] + CmatrixCount[2][6]] - C3[Ccount[i][j][k - 1] + CmatrixCount[1][6]]);

                            TIplusJplus[i - 1][j - 1][k] = 2 * (C5[Ccount[i - 1][j - 1][k] + CmatrixCount[4][6]] + C5[Ccount[i - 1][j - 1][k] + CmatrixCount[7][6]] - C5[Ccount[i - 1][j - 1][k] + CmatrixCount[8][6]]);
                            TIminJplus[i][j][k] = 0;
                            TIplusKplus[i - 1][j][k - 1] = 2 * (C4[Ccount[i - 1][j][k - 1] + CmatrixCount[11][6]] - C4[Ccount[i - 1][j][k - 1] + CmatrixCount[3][6]] + C4[Ccount[i - 1][j][k - 1] + CmatrixCount[2][6]]);
                            TIplusKmin[i][j][k] = 0;

                            TJplusKplus[i][j - 1][k - 1] = 2 * (C2[Ccount[i][j - 1][k - 1] + CmatrixCount[1][6]] + C2[Ccount[i][j - 1][k - 1] + CmatrixCount[9][6]] - C2[Ccount[i][j - 1][k - 1] + CmatrixCount[0][6]]);
                            TJplusKmin[i][j][k] = 0;
                            TIplusJplusKplus[i - 1][j - 1][k - 1] = 2 * TIplusJplusKplus[i - 1][j - 1][k - 1];
                            TIplusJplusKmin[i][j][k] = 0;
                            TIminJplusKplus[i][j][k] = 0;
                            TIminJplusKmin[i][j][k] = 0;
                        }

                    }

                }
            }

        }

        // Sum the transmissibilities of all connected neighbours into the diagonal term
        for (int j = 0; j < NY; j++) {

            // Each flag that leads to an entry at i-1, j-1, k-1, i+1 or k+1 must be false wherever
            // that index would leave the grid, or the read throws ArrayIndexOutOfBoundsException.
            // The flags come from okconnect[i][j], so one set applies at every k of the column.
            for (int i = 0; i < NX; i++) {

                for (int k = 0; k < NZ; k++) {
                    ok = pcg.okconnect[i][j];

                    if (ok[0]) {
                        // Flags 1 to 6 are the axial neighbours in the order i-1, i+1, j-1, j+1,
                        // k-1, k+1. Flags 7 to 10 are the in-plane i-j diagonals, 11 to 18 the i-k
                        // and j-k diagonals, and 19 to 26 the body diagonals.
                        if (ok[2]) {
                            Tijk[i][j][k] += TIplus[i][j][k];
                        }
                        if (ok[1]) {
                            // The i-1 pair is stored at the neighbour as its TIplus.
                            Tijk[i][j][k] += TIplus[i - 1][j][k];
                        }
                        if (ok[4]) {
                            Tijk[i][j][k] += TJplus[i][j][k];
                        }
                        if (ok[3]) {
                            Tijk[i][j][k] += TJplus[i][j - 1][k];
                        }
                        if (ok[5]) {
                            // Flag 5 is the k-1 neighbour, whose TKplus holds the pair. Flag 6,
                            // below it, reads this cell's own TKplus.
                            Tijk[i][j][k] += TKplus[i][j][k - 1];
                        }
                        if (ok[6]) {
                            Tijk[i][j][k] += TKplus[i][j][k];
                        }
                        if (ok[10]) {
                            Tijk[i][j][k] += TIplusJplus[i][j][k];
                        }
                        if (ok[9]) {
                            // Flag 9 targets (i-1,j+1,k), stored here. Flag 7 targets (i-1,j-1,k)
                            // and flag 8 targets (i+1,j-1,k), both read from those cells.
                            Tijk[i][j][k] += TIminJplus[i][j][k];
                        }
                        if (ok[7]) {
                            Tijk[i][j][k] += TIplusJplus[i - 1][j - 1][k];
                        }
                        if (ok[8]) {
                            Tijk[i][j][k] += TIminJplus[i + 1][j - 1][k];
                        }
                        // Flags 11 and 12 target the i-1 neighbours at k-1 and k+1, and flags 13
                        // and 14 target this cell's own i+1 pairs at k-1 and k+1.
                        if (ok[11]) {
                            Tijk[i][j][k] += TIplusKplus[i - 1][j][k - 1];
                        }
                        if (ok[12]) {
                            Tijk[i][j][k] += TIplusKmin[i - 1][j][k + 1];
                        }
                        if (ok[13]) {
                            Tijk[i][j][k] += TIplusKmin[i][j][k];
                        }
                        if (ok[14]) {
                            Tijk[i][j][k] += TIplusKplus[i][j][k];
                        }
                        // Flags 15 and 16 read the j-1 owners at k-1 and k+1, and flags 17 and 18
                        // read this cell's j+1 pairs at k-1 and k+1.
                        if (ok[15]) {
                            Tijk[i][j][k] += TJplusKplus[i][j - 1][k - 1];
                        }
                        if (ok[16]) {
                            Tijk[i][j][k] += TJplusKmin[i][j - 1][k + 1];
                        }
                        if (ok[17]) {
                            Tijk[i][j][k] += TJplusKmin[i][j][k];
                        }
                        if (ok[18]) {
                            Tijk[i][j][k] += TJplusKplus[i][j][k];
                        }
                        // Flags 19 to 22 read the body-diagonal pairs owned by the four cells at
                        // j-1, which sit at i-1 or i+1 and at k-1 or k+1.
                        if (ok[19]) {
                            Tijk[i][j][k] += TIplusJplusKplus[i - 1][j - 1][k - 1];
                        }
                        if (ok[20]) {
                            Tijk[i][j][k] += TIplusJplusKmin[i - 1][j - 1][k + 1];
                        }
                        if (ok[21]) {
                            Tijk[i][j][k] += TIminJplusKplus[i + 1][j - 1][k - 1];
                        }
                        if (ok[22]) {
                            Tijk[i][j][k] += TIminJplusKmin[i + 1][j - 1][k + 1];
                        }
                        // Flags 23 to 26 read the four body-diagonal couplings this cell owns
                        // toward j+1.
                        if (ok[23]) {
                            Tijk[i][j][k] += TIplusJplusKplus[i][j][k];
                        }
                        if (ok[24]) {
                            Tijk[i][j][k] += TIplusJplusKmin[i][j][k];
                        }
                        if (ok[25]) {
                            Tijk[i][j][k] += TIminJplusKplus[i][j][k];
                        }
                        if (ok[26]) {
                            Tijk[i][j][k] += TIminJplusKmin[i][j][k];
                        }
                    }
                }
            }
        }
    }

    /**
     * For each 2x2x2 block, named by its lowest cell (i,j,k), builds a symmetric 12x12 matrix from
     * the eight cells' conductances, inverts it with Jama, and stores the inverse in B. Rows 0 to
     * 3 pair neighbouring cells around layer k, rows 4 to 7 do the same for layer k+1, and rows 8
     * to 11 pair each vertical column of two cells. setK must have run first; with all-zero
     * conductances the matrix has no inverse.
     */
    public void BPrepare() {

        // Bounds stop one short because each block also reads index i+1, j+1 and k+1. An extent of
        // 1 in any direction produces no blocks at all.
        for (int i = 0; i < NX - 1; i++) {

            for (int j = 0; j < NY - 1; j++) {

                for (int k = 0; k < NZ - 1; k++) {

                    // Clears the scratch matrix, because only the nonzero pattern is written
                    // below, and otherwise values from the previous block would remain.
                    for (int m = 0; m < 12; m++) {
                        for (int l = 0; l < 12; l++) {
                            a[m][l] = 0.0;
                        }

                    }

                    // Row 0 pairs cells (i,j,k) and (i+1,j,k), and its diagonal is the sum of
                    // their Kx. Each off-diagonal entry is minus the cross conductance of the one
                    // cell shared with the other row, for example Kxy of (i+1,j,k) for row 1. With
                    // Kx values 2 and 3 and Kxy[i+1][j][k]=0.5, a[0][0]=5 and a[0][1]=-0.5.
                    a[0][0] = Kx[i][j][k] + Kx[i + 1][j][k];
                    a[0][1] = -Kxy[i + 1][j][k];
                    a[0][3] = -Kxy[i][j][k];
                    a[0][8] = -Kxz[i + 1][j][k];
                    a[0][9] = -Kxz[i][j][k];

                    a[1][0] = -Kxy[i + 1][j][k];
                    // Row 1 pairs (i+1,j,k) with (i+1,j+1,k) through Ky. It couples to rows 0 and
                    // 2, which share one of these cells, and to the vertical rows 8 and 10.
                    a[1][1] = Ky[i + 1][j][k] + Ky[i + 1][j + 1][k];
                    a[1][2] = -Kxy[i + 1][j + 1][k];
                    a[1][8] = -Kyz[i + 1][j][k];
                    a[1][10] = -Kyz[i + 1][j + 1][k];

                    a[2][1] = -Kxy[i + 1][j + 1][k];
                    // Row 2 pairs (i,j+1,k) with (i+1,j+1,k) through Kx, and row 3 below pairs
                    // (i,j,k) with (i,j+1,k) through Ky. Together the four rows go around the k
                    // layer of the block.
                    a[2][2] = Kx[i][j + 1][k] + Kx[i + 1][j + 1][k];
                    a[2][3] = -Kxy[i][j + 1][k];
                    a[2][10] = -Kxz[i + 1][j + 1][k];
                    a[2][11] = -Kxz[i][j + 1][k];

                    a[3][0] = -Kxy[i][j][k];
                    a[3][2] = -Kxy[i][j + 1][k];
                    a[3][3] = Ky[i][j][k] + Ky[i][j + 1][k];
                    a[3][9] = -Kyz[i][j][k];
                    a[3][11] = -Kyz[i][j + 1][k];

                    // Rows 4 to 7 repeat the pattern of rows 0 to 3 on layer k+1. They share the
                    // vertical rows 8 to 11 through the cross conductances of the k+1 cells.
                    a[4][4] = Kx[i][j][k + 1] + Kx[i + 1][j][k + 1];
                    a[4][5] = -Kxy[i + 1][j][k + 1];
                    a[4][7] = -Kxy[i][j][k + 1];
                    a[4][8] = -Kxz[i + 1][j][k + 1];
                    a[4][9] = -Kxz[i][j][k + 1];

                    a[5][4] = -Kxy[i + 1][j][k + 1];
                    a[5][5] = Ky[i + 1][j][k + 1] + Ky[i + 1][j + 1][k + 1];
                    a[5][6] = -Kxy[i + 1][j + 1][k + 1];
                    a[5][8] = -Kyz[i + 1][j][k + 1];
                    a[5][10] = -Kyz[i + 1][j + 1][k + 1];

                    a[6][5] = -Kxy[i + 1][j + 1][k + 1];
                    a[6][6] = Kx[i][j + 1][k + 1] + Kx[i + 1][j + 1][k + 1];
                    a[6][7] = -Kxy[i][j + 1][k + 1];
                    a[6][10] = -Kxz[i + 1][j + 1][k + 1];
                    a[6][11] = -Kxz[i][j + 1][k + 1];

                    a[7][4] = -Kxy[i][j][k + 1];
                    a[7][6] = -Kxy[i][j + 1][k + 1];
                    a[7][7] = Ky[i][j][k + 1] + Ky[i][j + 1][k + 1];
                    a[7][9] = -Kyz[i][j][k + 1];
                    a[7][11] = -Kyz[i][j + 1][k + 1];

                    // Rows 8 to 11 are the vertical pairs at (i+1,j), (i,j), (i+1,j+1) and
                    // (i,j+1). Their off-diagonal entries are copied from the mirror entries set
                    // above, so every matrix built here is symmetric and checkSym would return
                    // true for it.
                    a[8][0] = a[0][8];
                    a[8][1] = a[1][8];
                    a[8][4] = a[4][8];
                    a[8][5] = a[5][8];
                    a[8][8] = Kz[i + 1][j][k] + Kz[i + 1][j][k + 1];

                    a[9][0] = a[0][9];
                    a[9][3] = a[3][9];
                    a[9][4] = a[4][9];
                    a[9][7] = a[7][9];
                    a[9][9] = Kz[i][j][k] + Kz[i][j][k + 1];

                    a[10][1] = a[1][10];
                    a[10][2] = a[2][10];
                    a[10][5] = a[5][10];
                    a[10][6] = a[6][10];
                    a[10][10] = Kz[i + 1][j + 1][k] + Kz[i + 1][j + 1][k + 1];

                    a[11][2] = a[2][11];
                    a[11][3] = a[3][11];
                    a[11][6] = a[6][11];
                    a[11][7] = a[7][11];
                    a[11][11] = Kz[i][j + 1][k] + Kz[i][j + 1][k + 1];

                    Matrix SmallA = new Matrix(a);

                    // Jama inverts a square matrix by LU decomposition against the identity and
                    // throws a RuntimeException when the matrix is singular, which aborts the
                    // whole pass. A block whose eight cells all have zero conductance reaches that
                    // case.
                    Matrix SmallB = SmallA.inverse();

                    // The inverse is stored row-major, so entry (m,l) lands at ijkcount + 12*m +
                    // l; for example, (2,5) sits at offset 29. CPrepare steps through these rows
                    // 12 entries at a time.
                    int count = 0;

                    for (int m = 0; m < 12; m++) {
                        for (int l = 0; l < 12; l++) {
                            B[ijkcount[i][j][k] + count] = SmallB.get(m, l);
                            count++;
                        }
                    }

                }

            }

        }

    }

    /**
     * For each cell, builds C1 to C8 from the inverses of the eight blocks that have this cell as
     * a corner, then clears the blocks that the cell's boundary position rules out. Every branch
     * writes all 96 slots of its block, so rerunning after BPrepare needs no reset. The okconnect
     * flags read here do not affect the result.
     */
    public void CPrepare() {

        boolean[] ok = null;

        for (int i = 0; i < NX; i++) {

            for (int j = 0; j < NY; j++) {

                for (int k = 0; k < NZ; k++) {
                    ok = pcg.okconnect[i][j];

                    // C1 comes from the block that starts at this cell, which exists only when all
                    // three indices are below their maxima. Otherwise its 96 slots are zeroed.
                    if (i < NX - 1 && j < NY - 1 && k < NZ - 1) {
                        int row = 0;      //Setting up C1 matrix
                        int crow = 0;

                        // Each pass handles row l of the inverse: row steps by 12 through B, and
                        // crow steps by 8 through the C block. Column c combines the three B
                        // columns whose matrix rows contain corner c's conductance on the
                        // diagonal. Column 1, corner (i+1,j,k), uses B columns 0, 1 and 8, the
                        // rows built from that cell's Kx, Ky and Kz.
                        for (int l = 0; l < 12; l++, crow += 8) {

                            // Column 0 is this cell's own corner and is left at zero. Each Cn
                            // zeroes the column of the corner it is stored for: column 0 for C1,
                            // up to column 7 for C8.
                            C1[Ccount[i][j][k] + crow] = 0;

                            // For row 0 with B entries 0.4, 0.1 and 0.05 at offsets 0, 1 and 8,
                            // column 1 is 0.4 - 0.1 - 0.05 = 0.25. For row 1 the same formula
                            // reads offsets 12, 13 and 20 and writes slot 9.
                            C1[Ccount[i][j][k] + 1 + crow] = B[ijkcount[i][j][k] + 0 + row] - B[ijkcount[i][j][k] + 1 + row] - B[ijkcount[i][j][k] + 8 + row];

                            C1[Ccount[i][j][k] + 2 + crow] = B[ijkcount[i][j][k] + 1 + row] + B[ijkcount[i][j][k] + 2 + row] - B[ijkcount[i][j][k] + 10 + row];

                            C1[Ccount[i][j][k] + 3 + crow] = B[ijkcount[i][j][k] + 3 + row] - B[ijkcount[i][j][k] + 2 + row] - B[ijkcount[i][j][k] + 11 + row];

                            C1[Ccount[i][j][k] + 4 + crow] = B[ijkcount[i][j][k] + 9 + row] - B[ijkcount[i][j][k] + 7 + row] - B[ijkcount[i][j][k] + 4 + row];

                            C1[Ccount[i][j][k] + 5 + crow] = B[ijkcount[i][j][k] + 4 + row] - B[ijkcount[i][j][k] + 5 + row] + B[ijkcount[i][j][k] + 8 + row];

                            C1[Ccount[i][j][k] + 6 + crow] = B[ijkcount[i][j][k] + 5 + row] + B[ijkcount[i][j][k] + 6 + row] - B[ijkcount[i][j][k] + 10 + row];

                            C1[Ccount[i][j][k] + 7 + crow] = B[ijkcount[i][j][k] + 7 + row] - B[ijkcount[i][j][k] + 6 + row] - B[ijkcount[i][j][k] + 11 + row];

                            row += 12;

                        }
                    } else {
                        for (int m = 0; m < 96; m++) {
                            C1[Ccount[i][j][k] + m] = 0;
                        }
                    }

                    // C2 reads the block starting at (i-1,j,k), in which this cell is corner 1. It
                    // therefore needs i > 0 and j, k below their maxima, and its column 1 is the
                    // one zeroed.
                    if (i > 0 && j < NY - 1 && k < NZ - 1) {

                        int row = 0;  //Setting up C2 matrix
                        int crow = 0;

                        for (int l = 0; l < 12; l++, crow += 8) {

                            // Column 0 here is corner (i-1,j,k). Each column uses the same B
                            // combination in every Cn that fills it; only the source block and the
                            // zeroed column change from C1 to C8.
                            C2[Ccount[i][j][k] + crow] = -B[ijkcount[i - 1][j][k] + row] - B[ijkcount[i - 1][j][k] + 3 + row] - B[ijkcount[i - 1][j][k] + 9 + row];

                            C2[Ccount[i][j][k] + 1 + crow] = 0;

                            C2[Ccount[i][j][k] + 2 + crow] = B[ijkcount[i - 1][j][k] + 1 + row] + B[ijkcount[i - 1][j][k] + 2 + row] - B[ijkcount[i - 1][j][k] + 10 + row];

                            C2[Ccount[i][j][k] + 3 + crow] = B[ijkcount[i - 1][j][k] + 3 + row] - B[ijkcount[i - 1][j][k] + 2 + row] - B[ijkcount[i - 1][j][k] + 11 + row];

                            C2[Ccount[i][j][k] + 4 + crow] = B[ijkcount[i - 1][j][k] + 9 + row] - B[ijkcount[i - 1][j][k] + 7 + row] - B[ijkcount[i - 1][j][k] + 4 + row];

                            C2[Ccount[i][j][k] + 5 + crow] = B[ijkcount[i - 1][j][k] + 4 + row] - B[ijkcount[i - 1][j][k] + 5 + row] + B[ijkcount[i - 1][j][k] + 8 + row];

                            C2[Ccount[i][j][k] + 6 + crow] = B[ijkcount[i - 1][j][k] + 5 + row] + B[ijkcount[i - 1][j][k] + 6 + row] - B[ijkcount[i - 1][j][k] + 10 + row];

                            C2[Ccount[i][j][k] + 7 + crow] = B[ijkcount[i - 1][j][k] + 7 + row] - B[ijkcount[i - 1][j][k] + 6 + row] - B[ijkcount[i - 1][j][k] + 11 + row];

                            row += 12;

                        }
                    } else {
                        for (int m = 0; m < 96; m++) {
                            C2[Ccount[i][j][k] + m] = 0;
                        }
                    }

                    // C3 reads the block starting at (i-1,j-1,k), in which this cell is corner 2,
                    // so column 2 is zeroed.
                    if (i > 0 && j > 0 && k < NZ - 1) {
                        int row = 0;   //Setting up C3 matrix
                        int crow = 0;

                        for (int l = 0; l < 12; l++, crow += 8) {

                            C3[Ccount[i][j][k] + crow] = -B[ijkcount[i - 1][j - 1][k] + row] - B[ijkcount[i - 1][j - 1][k] + 3 + row] - B[ijkcount[i - 1][j - 1][k] + 9 + row];

                            C3[Ccount[i][j][k] + 1 + crow] = B[ijkcount[i - 1][j - 1][k] + row] - B[ijkcount[i - 1][j - 1][k] + 1 + row] - B[ijkcount[i - 1][j - 1][k] + 8 + row];

                            C3[Ccount[i][j][k] + 2 + crow] = 0;

                            C3[Ccount[i][j][k] + 3 + crow] = B[ijkcount[i - 1][j - 1][k] + 3 + row] - B[ijkcount[i - 1][j - 1][k] + 2 + row] - B[ijkcount[i - 1][j - 1][k] + 11 + row];

                            C3[Ccount[i][j][k] + 4 + crow] = B[ijkcount[i - 1][j - 1][k] + 9 + row] - B[ijkcount[i - 1][j - 1][k] + 7 + row] - B[ijkcount[i - 1][j - 1][k] + 4 + row];

                            C3[Ccount[i][j][k] + 5 + crow] = B[ijkcount[i - 1][j - 1][k] + 4 + row] - B[ijkcount[i - 1][j - 1][k] + 5 + row] + B[ijkcount[i - 1][j - 1][k] + 8 + row];

                            C3[Ccount[i][j][k] + 6 + crow] = B[ijkcount[i - 1][j - 1][k] + 5 + row] + B[ijkcount[i - 1][j - 1][k] + 6 + row] - B[ijkcount[i - 1][j - 1][k] + 10 + row];

                            C3[Ccount[i][j][k] + 7 + crow] = B[ijkcount[i - 1][j - 1][k] + 7 + row] - B[ijkcount[i - 1][j - 1][k] + 6 + row] - B[ijkcount[i - 1][j - 1][k] + 11 + row];

                            row += 12;

                        }
                    } else {
                        for (int m = 0; m < 96; m++) {
                            C3[Ccount[i][j][k] + m] = 0;
                        }
                    }

                    // C4 reads the block starting at (i,j-1,k), in which this cell is corner 3, so
                    // column 3 is zeroed.
                    if (i < NX - 1 && j > 0 && k < NZ - 1) {
                        int row = 0;   //Set up C4 matrix
                        int crow = 0;

                        for (int l = 0; l < 12; l++, crow += 8) {

                            C4[Ccount[i][j][k] + crow] = -B[ijkcount[i][j - 1][k] + row] - B[ijkcount[i][j - 1][k] + 3 + row] - B[ijkcount[i][j - 1][k] + 9 + row];

                            C4[Ccount[i][j][k] + 1 + crow] = B[ijkcount[i][j - 1][k] + row] - B[ijkcount[i][j - 1][k] + 1 + row] - B[ijkcount[i][j - 1][k] + 8 + row];

                            C4[Ccount[i][j][k] + 2 + crow] = B[ijkcount[i][j - 1][k] + 1 + row] + B[ijkcount[i][j - 1][k] + 2 + row] - B[ijkcount[i][j - 1][k] + 10 + row];

                            C4[Ccount[i][j][k] + 3 + crow] = 0;

                            C4[Ccount[i][j][k] + 4 + crow] = B[ijkcount[i][j - 1][k] + 9 + row] - B[ijkcount[i][j - 1][k] + 7 + row] - B[ijkcount[i][j - 1][k] + 4 + row];

                            C4[Ccount[i][j][k] + 5 + crow] = B[ijkcount[i][j - 1][k] + 4 + row] - B[ijkcount[i][j - 1][k] + 5 + row] + B[ijkcount[i][j - 1][k] + 8 + row];

                            C4[Ccount[i][j][k] + 6 + crow] = B[ijkcount[i][j - 1][k] + 5 + row] + B[ijkcount[i][j - 1][k] + 6 + row] - B[ijkcount[i][j - 1][k] + 10 + row];

                            C4[Ccount[i][j][k] + 7 + crow] = B[ijkcount[i][j - 1][k] + 7 + row] - B[ijkcount[i][j - 1][k] + 6 + row] - B[ijkcount[i][j - 1][k] + 11 + row];

                            row += 12;

                        }
                    } else {
                        for (int m = 0; m < 96; m++) {
                            C4[Ccount[i][j][k] + m] = 0;
                        }
                    }

                    // C5 reads the block starting at (i,j,k-1), in which this cell is corner 4, so
                    // column 4 is zeroed.
                    if (i < NX - 1 && j < NY - 1 && k > 0) {
                        int row = 0;   //Set up C5 matrix
                        int crow = 0;

                        for (int l = 0; l < 12; l++, crow += 8) {

                            C5[Ccount[i][j][k] + crow] = -B[ijkcount[i][j][k - 1] + row] - B[ijkcount[i][j][k - 1] + 3 + row] - B[ijkcount[i][j][k - 1] + 9 + row];

                            C5[Ccount[i][j][k] + 1 + crow] = B[ijkcount[i][j][k - 1] + row] - B[ijkcount[i][j][k - 1] + 1 + row] - B[ijkcount[i][j][k - 1] + 8 + row];

                            C5[Ccount[i][j][k] + 2 + crow] = B[ijkcount[i][j][k - 1] + 1 + row] + B[ijkcount[i][j][k - 1] + 2 + row] - B[ijkcount[i][j][k - 1] + 10 + row];

                            C5[Ccount[i][j][k] + 3 + crow] = B[ijkcount[i][j][k - 1] + 3 + row] - B[ijkcount[i][j][k - 1] + 2 + row] - B[ijkcount[i][j][k - 1] + 11 + row];

                            C5[Ccount[i][j][k] + 4 + crow] = 0;

                            C5[Ccount[i][j][k] + 5 + crow] = B[ijkcount[i][j][k - 1] + 4 + row] - B[ijkcount[i][j][k - 1] + 5 + row] + B[ijkcount[i][j][k - 1] + 8 + row];

                            C5[Ccount[i][j][k] + 6 + crow] = B[ijkcount[i][j][k - 1] + 5 + row] + B[ijkcount[i][j][k - 1] + 6 + row] - B[ijkcount[i][j][k - 1] + 10 + row];

                            C5[Ccount[i][j][k] + 7 + crow] = B[ijkcount[i][j][k - 1] + 7 + row] - B[ijkcount[i][j][k - 1] + 6 + row] - B[ijkcount[i][j][k - 1] + 11 + row];

                            row += 12;

                        }
                    } else {
                        for (int m = 0; m < 96; m++) {
                            C5[Ccount[i][j][k] + m] = 0;
                        }
                    }

                    // C6 reads the block starting at (i-1,j,k-1), in which this cell is corner 5,
                    // so column 5 is zeroed.
                    if (i > 0 && j < NY - 1 && k > 0) {
                        int row = 0; //Set up C6 matrix
                        int crow = 0;

                        for (int l = 0; l < 12; l++, crow += 8) {

                            C6[Ccount[i][j][k] + crow] = -B[ijkcount[i - 1][j][k - 1] + row] - B[ijkcount[i - 1][j][k - 1] + 3 + row] - B[ijkcount[i - 1][j][k - 1] + 9 + row];

                            C6[Ccount[i][j][k] + 1 + crow] = B[ijkcount[i - 1][j][k - 1] + row] - B[ijkcount[i - 1][j][k - 1] + 1 + row] - B[ijkcount[i - 1][j][k - 1] + 8 + row];

                            C6[Ccount[i][j][k] + 2 + crow] = B[ijkcount[i - 1][j][k - 1] + 1 + row] + B[ijkcount[i - 1][j][k - 1] + 2 + row] - B[ijkcount[i - 1][j][k - 1] + 10 + row];

                            C6[Ccount[i][j][k] + 3 + crow] = B[ijkcount[i - 1][j][k - 1] + 3 + row] - B[ijkcount[i - 1][j][k - 1] + 2 + row] - B[ijkcount[i - 1][j][k - 1] + 11 + row];

                            C6[Ccount[i][j][k] + 4 + crow] = B[ijkcount[i - 1][j][k - 1] + 9 + row] - B[ijkcount[i - 1][j][k - 1] + 7 + row] - B[ijkcount[i - 1][j][k - 1] + 4 + row];

                            C6[Ccount[i][j][k] + 5 + crow] = 0;

                            C6[Ccount[i][j][k] + 6 + crow] = B[ijkcount[i - 1][j][k - 1] + 5 + row] + B[ijkcount[i - 1][j][k - 1] + 6 + row] - B[ijkcount[i - 1][j][k - 1] + 10 + row];

                            C6[Ccount[i][j][k] + 7 + crow] = B[ijkcount[i - 1][j][k - 1] + 7 + row] - B[ijkcount[i - 1][j][k - 1] + 6 + row] - B[ijkcount[i - 1][j][k - 1] + 11 + row];

                            row += 12;

                        }
                    } else {
                        for (int m = 0; m < 96; m++) {
                            C6[Ccount[i][j][k] + m] = 0;
                        }
                    }

                    // C7 reads the block starting at (i-1,j-1,k-1), in which this cell is corner
                    // 6, so column 6 is zeroed.
                    if (i > 0 && j > 0 && k > 0) {
                        int row = 0;   //Set up C7 matrix
                        int crow = 0;

                        for (int l = 0; l < 12; l++, crow += 8) {

                            C7[Ccount[i][j][k] + crow] = -B[ijkcount[i - 1][j - 1][k - 1] + row] - B[ijkcount[i - 1][j - 1][k - 1] + 3 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 9 + row];

                            C7[Ccount[i][j][k] + 1 + crow] = B[ijkcount[i - 1][j - 1][k - 1] + row] - B[ijkcount[i - 1][j - 1][k - 1] + 1 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 8 + row];

                            C7[Ccount[i][j][k] + 2 + crow] = B[ijkcount[i - 1][j - 1][k - 1] + 1 + row] + B[ijkcount[i - 1][j - 1][k - 1] + 2 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 10 + row];

                            C7[Ccount[i][j][k] + 3 + crow] = B[ijkcount[i - 1][j - 1][k - 1] + 3 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 2 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 11 + row];

                            C7[Ccount[i][j][k] + 4 + crow] = B[ijkcount[i - 1][j - 1][k - 1] + 9 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 7 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 4 + row];

                            C7[Ccount[i][j][k] + 5 + crow] = B[ijkcount[i - 1][j - 1][k - 1] + 4 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 5 + row] + B[ijkcount[i - 1][j - 1][k - 1] + 8 + row];

                            C7[Ccount[i][j][k] + 6 + crow] = 0;

                            C7[Ccount[i][j][k] + 7 + crow] = B[ijkcount[i - 1][j - 1][k - 1] + 7 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 6 + row] - B[ijkcount[i - 1][j - 1][k - 1] + 11 + row];

                            row += 12;

                        }
                    } else {
                        for (int m = 0; m < 96; m++) {
                            C7[Ccount[i][j][k] + m] = 0;
                        }
                    }    //Set up C8 matrix

                    // C8 reads the block starting at (i,j-1,k-1), in which this cell is corner 7,
                    // so column 7 is zeroed.
                    if (i < NX - 1 && j > 0 && k > 0) {
                        int row = 0;
                        int crow = 0;

                        for (int l = 0; l < 12; l++, crow += 8) {

                            C8[Ccount[i][j][k] + crow] = -B[ijkcount[i][j - 1][k - 1] + row] - B[ijkcount[i][j - 1][k - 1] + 3 + row] - B[ijkcount[i][j - 1][k - 1] + 9 + row];

                            C8[Ccount[i][j][k] + 1 + crow] = B[ijkcount[i][j - 1][k - 1] + row] - B[ijkcount[i][j - 1][k - 1] + 1 + row] - B[ijkcount[i][j - 1][k - 1] + 8 + row];

                            C8[Ccount[i][j][k] + 2 + crow] = B[ijkcount[i][j - 1][k - 1] + 1 + row] + B[ijkcount[i][j - 1][k - 1] + 2 + row] - B[ijkcount[i][j - 1][k - 1] + 10 + row];

                            C8[Ccount[i][j][k] + 3 + crow] = B[ijkcount[i][j - 1][k - 1] + 3 + row] - B[ijkcount[i][j - 1][k - 1] + 2 + row] - B[ijkcount[i][j - 1][k - 1] + 11 + row];

                            C8[Ccount[i][j][k] + 4 + crow] = B[ijkcount[i][j - 1][k - 1] + 9 + row] - B[ijkcount[i][j - 1][k - 1] + 7 + row] - B[ijkcount[i][j - 1][k - 1] + 4 + row];

                            C8[Ccount[i][j][k] + 5 + crow] = B[ijkcount[i][j - 1][k - 1] + 4 + row] - B[ijkcount[i][j - 1][k - 1] + 5 + row] + B[ijkcount[i][j - 1][k - 1] + 8 + row];

                            C8[Ccount[i][j][k] + 6 + crow] = B[ijkcount[i][j - 1][k - 1] + 5 + row] + B[ijkcount[i][j - 1][k - 1] + 6 + row] - B[ijkcount[i][j - 1][k - 1] + 10 + row];

                            C8[Ccount[i][j][k] + 7 + crow] = 0;

                            row += 12;

                        }
                    } else {
                        for (int m = 0; m < 96; m++) {
                            C8[Ccount[i][j][k] + m] = 0;
                        }
                    }

// Setting Conditions for Boundary Conditions
                    for (int m = 0; m < 96; m++) {
                        // Clears, for each boundary position, the blocks whose source block would
                        // begin outside the grid or run past its far side. A face loses four
                        // blocks, an edge six and a corner seven. On the i=0 face the cleared
                        // blocks are C2, C3, C6 and C7, whose source blocks start at i-1. The loop
                        // only clears and never restores, so every other block keeps what the
                        // builders above wrote.
                        if (i == 0 && (j != 0 && j != NY - 1) && (k != 0 && k != NZ - 1)) {
                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                        }
                        // On the j=0 face, C3, C4, C7 and C8 are cleared, since their source
                        // blocks start at j-1.
                        if (j == 0 && (i != 0 && i != NX - 1) && (k != 0 && k != NZ - 1)) {
                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        // On the top i face, C1, C4, C5 and C8 are cleared, since their source
                        // blocks would start at this i and need i+1.
                        if (i == NX - 1 && (j != 0 && j != NY - 1) && (k != 0 && k != NZ - 1)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        // On the top j face, C1, C2, C5 and C6 are cleared, since their source
                        // blocks would need j+1.
                        if (j == NY - 1 && (i != 0 && i != NX - 1) && (k != 0 && k != NZ - 1)) {
                            C1[Ccount[i][j][k] + m] = 0.;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                        }
                        // On the k=0 face the four blocks starting at k-1, C5 to C8, are cleared.
                        // On the top k face below, C1 to C4, which would need k+1, are cleared.
                        if (k == 0 && (j != 0 && j != NY - 1) && (i != 0 && i != NX - 1)) {
                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (k == NZ - 1 && (j != 0 && j != NY - 1) && (i != 0 && i != NX - 1)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                        }
                        // At each corner only one block survives: C1 at (0,0,0), C2 at (NX-1,0,0),
                        // C4 at (0,NY-1,0), C3 at (NX-1,NY-1,0), C5 at (0,0,NZ-1), C6 at
                        // (NX-1,0,NZ-1), C8 at (0,NY-1,NZ-1), and C7 at the far corner.
                        if (i == 0 && j == 0 && k == 0) {
                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == NX - 1 && j == 0 && k == 0) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == 0 && j == NY - 1 && k == 0) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == NX - 1 && j == NY - 1 && k == 0) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == 0 && j == 0 && k == NZ - 1) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == NX - 1 && j == 0 && k == NZ - 1) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == 0 && j == NY - 1 && k == NZ - 1) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == NX - 1 && j == NY - 1 && k == NZ - 1) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        // On an edge two blocks survive. On the i=0, j=0 edge these are C1 and C5,
                        // the blocks starting at this i and j with k or k-1.
                        if (i == 0 && j == 0 && (k != NZ - 1 && k != 0)) {
                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == NX - 1 && j == 0 && (k != NZ - 1 && k != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == 0 && j == NY - 1 && (k != NZ - 1 && k != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (i == NX - 1 && j == NY - 1 && (k != NZ - 1 && k != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        // On the j=0, k=0 edge only C1 and C2 survive, the blocks at this layer
                        // that start at i or i-1.
                        if (k == 0 && j == 0 && (i != NX - 1 && i != 0)) {
                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (k == 0 && j == NY - 1 && (i != NX - 1 && i != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (k == NZ - 1 && j == 0 && (i != NX - 1 && i != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (k == NZ - 1 && j == NY - 1 && (i != NX - 1 && i != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (k == 0 && i == 0 && (j != NY - 1 && j != 0)) {
                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (k == 0 && i == NX - 1 && (j != NY - 1 && j != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (k == NZ - 1 && i == 0 && (j != NY - 1 && j != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C6[Ccount[i][j][k] + m] = 0.0;

                            C7[Ccount[i][j][k] + m] = 0.0;

                        }
                        if (k == NZ - 1 && i == NX - 1 && (j != NY - 1 && j != 0)) {
                            C1[Ccount[i][j][k] + m] = 0.0;

                            C2[Ccount[i][j][k] + m] = 0.0;

                            C3[Ccount[i][j][k] + m] = 0.0;

                            C4[Ccount[i][j][k] + m] = 0.0;

                            C5[Ccount[i][j][k] + m] = 0.0;

                            C8[Ccount[i][j][k] + m] = 0.0;

                        }

                    }

                }

            }

        }

    }

    /**
     * Tests exact symmetry by comparing A[i][j] with A[j][i] for every pair, with no tolerance, so
     * rounding differences or NaN entries make it return false. An empty outer array returns true
     * without touching A[0]. A rectangular non-square array throws ArrayIndexOutOfBoundsException.
     */
    public static boolean checkSym(double[][] A) {
        boolean Sym = true;

        for (int i = 0; i < A.length; i++) {
            for (int j = 0; j < A[0].length; j++) {
                // The && short-circuits, so after the first mismatch every later pair falls into
                // the else branch and the result stays false, although the scan still runs to the
                // end. For {{1,2},{3,1}} the pair at (0,1) compares 2 with 3 and makes the result
                // false.
                if (Sym && A[i][j] == A[j][i]) {
                    Sym = true;
                } else {
                    Sym = false;
                }
            }
        }
        return Sym;
    }

    /**
     * The getters read one stored coupling by its owning cell after TPrepare, with no bounds or
     * flag check, so indices outside the grid throw. For the reverse direction, read the
     * neighbour's entry: the i-1 coupling of (i,j,k) is getConducIplus(i-1,j,k).
     */
    public double getConducIplus(int i, int j, int k) {
        return TIplus[i][j][k];
    }

    public double getConducIplusJplus(int i, int j, int k) {
        return TIplusJplus[i][j][k];
    }

    public double getConducJplus(int i, int j, int k) {
        return TJplus[i][j][k];
    }

    /**
     * Coupling of (i,j,k) toward (i-1,j+1,k). Cell (i+1,j-1,k) holds the pair that targets (i,j,k)
     * itself.
     */
    public double getConducIminJplus(int i, int j, int k) {
        return TIminJplus[i][j][k];
    }

    /**
     * Diagonal sum built by TPrepare's last pass from the couplings of flagged neighbours only. It
     * is zero for cells whose main flag is false.
     */
    public double getConducIJK(int i, int j, int k) {
        return Tijk[i][j][k];
    }

    /**
     * Coupling toward k+1. The k-1 coupling of the same cell is stored at (i,j,k-1).
     */
    public double getConducKplus(int i, int j, int k) {
        return TKplus[i][j][k];
    }

    public double getConducIplusKplus(int i, int j, int k) {
        return TIplusKplus[i][j][k];
    }

    /**
     * Coupling toward (i+1,j,k-1). Its reverse, seen from (i+1,j,k-1), is this same entry.
     */
    public double getConducIplusKmin(int i, int j, int k) {
        return TIplusKmin[i][j][k];
    }

    public double getConducJplusKplus(int i, int j, int k) {
        return TJplusKplus[i][j][k];
    }

    /**
     * Coupling toward (i,j+1,k-1).
     */
    public double getConducJplusKmin(int i, int j, int k) {
        return TJplusKmin[i][j][k];
    }

    public double getConducIplusJplusKplus(int i, int j, int k) {
        return TIplusJplusKplus[i][j][k];
    }

    /**
     * Coupling toward (i+1,j+1,k-1), filled from the block that starts at k-1.
     */
    public double getConducIplusJplusKmin(int i, int j, int k) {
        return TIplusJplusKmin[i][j][k];
    }

    public double getConducIminJplusKplus(int i, int j, int k) {
        return TIminJplusKplus[i][j][k];
    }

    /**
     * Coupling toward (i-1,j+1,k-1), filled from the block that starts at (i-1,j,k-1).
     */
    public double getConducIminJplusKmin(int i, int j, int k) {
        return TIminJplusKmin[i][j][k];
    }

    /**
     * Returns the public Amatrix field itself rather than a copy, so writes through the result
     * change the array this object holds. It returns whatever was last assigned to the field,
     * which is null at first.
     */
    public double[][] getA() {
        return Amatrix;
    }

}
