/*
 * Builds nine-point coupling coefficients for a grid of NX by NY nodes whose sizes, connection
 * flags and conductance fields come from a PCG2D9PointBand. The methods must run in this order,
 * because each one reads what the one before it produced: initializeVariables, setK, BPrepare,
 * CPrepare, TPrepare. In that chain, the per-node K values from p fill one 4×4 matrix per grid
 * cell, which is inverted. Each inverse is then spread into four 16-entry blocks at every node
 * around the cell. Finally, selected block entries are combined into one value per link, and each
 * active node's existing links are summed into Tij. The p.okconnect flags decide which nodes take
 * part, which block entries are zeroed and which link values are recomputed. The getters only read
 * the finished arrays.
 */
package pcg;

import Jama.Matrix;

public class PrepareFullTensor {

    /**
     * Source of NX, NY, nx, okconnect and the conductance arrays; the code below only reads from
     * it.
     */
    PCG2D9PointBand p;
    int NX, NY, nx;
    /**
     * Per-node K values that setK fills and BPrepare reads.
     */
    double[][] Kx = null;
    double[][] Ky = null;
    double[][] Kc = null;
    /**
     * Scratch space for the current cell's 4×4 matrix in row-major order, overwritten for every
     * cell in BPrepare.
     */
    double[] a = null;
    double[] b1 = null;
    double[] A = null;
    /**
     * One 16-slot block per node at offset ijcount[i][j], holding the row-major inverse for the
     * cell spanning nodes i..i+1 and j..j+1; blocks with i == NX-1 or j == NY-1 are never written
     * and stay 0.
     */
    double[] B = null;
    /**
     * Four 16-slot blocks per node at the same offsets, built from the B block of the cell (i,j)
     * for C1, (i-1,j) for C2, (i-1,j-1) for C3 and (i,j-1) for C4.
     */
    double[] C1 = null;
    double[] C2 = null;
    double[] C3 = null;
    double[] C4 = null;
    /**
     * Start offset of node (i,j)'s 16-slot block inside B and C1..C4.
     */
    int[][] ijcount = null;
    /**
     * Each link is stored once. TIplus[i][j] joins (i,j) to (i+1,j), TJplus[i][j] joins (i,j) to
     * (i,j+1), TIplusJplus[i][j] joins (i,j) to (i+1,j+1) and TIminJplus[i][j] joins (i,j) to
     * (i-1,j+1); this is the layout the Tij sum in TPrepare relies on.
     */
    double[][] TIplus = null;
    double[][] TJplus = null;
    double[][] TIplusJplus = null;
    double[][] TIminJplus = null;
    double[][] Tij = null;

    /**
     * Only keeps the reference: all arrays stay null and NX and NY stay 0 until
     * initializeVariables runs, so setK called first throws a NullPointerException on Kx.
     */
    public PrepareFullTensor(PCG2D9PointBand pcg1) {
        this.p = pcg1;
    }

    /**
     * Reads the sizes from p at call time and allocates fresh zero-filled arrays, so calling it
     * again discards all earlier results; each flat array holds 16 slots for every node, NX*NY*16
     * in total.
     */
    public void initializeVariables() {
        NX = this.p.NX;
        NY = this.p.NY;
        nx = this.p.nx;
        a = new double[16];
        b1 = new double[16];
        A = new double[NX * NY * 16];
        B = new double[NX * NY * 16];
        C1 = new double[NX * NY * 16];
        C2 = new double[NX * NY * 16];
        C3 = new double[NX * NY * 16];
        C4 = new double[NX * NY * 16];
        ijcount = new int[NX][NY];
        Kx = new double[NX][NY];
        Ky = new double[NX][NY];
        Kc = new double[NX][NY];
        TIplus = new double[NX][NY];
        TJplus = new double[NX][NY];
        TIplusJplus = new double[NX][NY];
        TIminJplus = new double[NX][NY];
        Tij = new double[NX][NY];

        int countd = 0;
        boolean[] ok = null;
        int count = 0;

        // Offsets advance with i fastest, so ijcount[i][j] = (j*NX + i)*16; for example, with NX =
        // 3, node (1,2) starts at (2*3+1)*16 = 112.
        for (int j = 0; j < NY; j++) {
            for (int i = 0; i < NX; i++) {
                ok = this.p.okconnect[i][j];
                ijcount[i][j] = count;
                count = count + 16;
            }
        }
    }

    /**
     * Copies only the first component of the last dimension of each conductance array. Kx comes
     * from conductancej and Ky from conductancei, and BPrepare uses them under those names.
     */
    public void setK() {
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                this.Kx[i][j] = p.conductancej[i][j][0];
                this.Ky[i][j] = p.conductancei[i][j][0];
                this.Kc[i][j] = p.conductancec[i][j][0];
            }
        }
    }

    /**
     * Needs CPrepare first. It works in four separate passes: clear Tij, set default link values,
     * override them at edges, near corners and gaps, then sum the links into Tij.
     */
    public void TPrepare() {
        boolean[] ok = null;
        // Tij must start at zero because the last pass adds to it with +=; the link arrays are not
        // cleared, so entries that no branch writes keep their earlier values.
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                this.Tij[i][j] = 0.0;
            }
        }

        // For each active node, gives each of its four stored links a default value built from its
        // own C blocks. For example, with C1+1 = 0.5, C1+13 = 0.25, C4+14 = 0.1 and C4+10 = 0.3,
        // TIplus = 0.5 + 0.25 - 0.1 + 0.3 = 0.95.
        for (int j = 0; j < NY; j++) {
            for (int i = 0; i < NX; i++) {
                ok = p.okconnect[i][j];
                if (ok[0] == true) {
                    TIplus[i][j] = C1[ijcount[i][j] + 1] + C1[ijcount[i][j] + 13] - C4[ijcount[i][j] + 14] + C4[ijcount[i][j] + 10];
                    TJplus[i][j] = C1[ijcount[i][j] + 3] + C1[ijcount[i][j] + 15] - C2[ijcount[i][j] + 2] + C2[ijcount[i][j] + 6];
                    TIplusJplus[i][j] = C1[ijcount[i][j] + 2] + C1[ijcount[i][j] + 14];
                    TIminJplus[i][j] = -C2[ijcount[i][j] + 3] + C2[ijcount[i][j] + 7];
                }  //end if ok[0]//
            }//end for i//
        }//end for j//

        // Kept as a separate loop so that values written here into a neighbour's entries cannot be
        // replaced by the default pass of a node visited later. Within this pass, later branches
        // overwrite earlier ones, and the ok-flag branches come last. Every neighbour entry a node
        // writes belongs to a node visited earlier in this j-outer, i-inner order, so when both
        // ends set a link, the later-visited end's value stands.
        for (int j = 0; j < NY; j++) {
            for (int i = 0; i < NX; i++) {
                ok = p.okconnect[i][j];
                if (ok[0] == true) {
                    // On an edge, each link is set to twice the sum of its block terms. With the
                    // numbers from the default example, TIplus at i == 0 becomes 2*0.95 = 1.9. C2
                    // and C3 are zero at i == 0, so they are left out of the sums.
                    if (i == 0 && j != 0 && j != NY - 1) {
                        TIplus[i][j] = 2.0 * (C1[ijcount[i][j] + 1] + C1[ijcount[i][j] + 13] - C4[ijcount[i][j] + 14] + C4[ijcount[i][j] + 10]);
                        TJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 3] + C1[ijcount[i][j] + 15]);
                        TJplus[i][j - 1] = 2.0 * (-C4[ijcount[i][j] + 12] + C4[ijcount[i][j] + 8]);
                        TIplusJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 2] + C1[ijcount[i][j] + 14]);
                        TIminJplus[i + 1][j - 1] = 2.0 * (C4[ijcount[i][j] + 9] - C4[ijcount[i][j] + 13]);
                    }
                    if (j == 0 && i != 0 && i != NX - 1) {
                        TIplus[i][j] = 2.0 * (C1[ijcount[i][j] + 1] + C1[ijcount[i][j] + 13]);
                        TIplus[i - 1][j] = 2.0 * (C2[ijcount[i][j] + 4] - C2[ijcount[i][j] + 0]);
                        TJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 3] + C1[ijcount[i][j] + 15] - C2[ijcount[i][j] + 2] + C2[ijcount[i][j] + 6]);
                        TIplusJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 2] + C1[ijcount[i][j] + 14]);
                        TIminJplus[i][j] = 2.0 * (-C2[ijcount[i][j] + 3] + C2[ijcount[i][j] + 7]);
                    }
                    if (i == NX - 1 && j != 0 && j != NY - 1) {
                        TIplus[i - 1][j] = 2.0 * (C2[ijcount[i][j] + 4] - C2[ijcount[i][j] + 0] - C3[ijcount[i][j] + 11] - C3[ijcount[i][j] + 7]);
                        TJplus[i][j] = 2.0 * (-C2[ijcount[i][j] + 2] + C2[ijcount[i][j] + 6]);
                        TJplus[i][j - 1] = 2.0 * (-C3[ijcount[i][j] + 5] - C3[ijcount[i][j] + 9]);
                        TIminJplus[i][j] = 2.0 * (-C2[ijcount[i][j] + 3] + C2[ijcount[i][j] + 7]);
                        TIplusJplus[i - 1][j - 1] = 2.0 * (-C3[ijcount[i][j] + 4] - C3[ijcount[i][j] + 8]);
                    }
                    if (j == NY - 1 && i != 0 && i != NX - 1) {
                        TIplus[i][j] = 2.0 * (-C4[ijcount[i][j] + 14] + C4[ijcount[i][j] + 10]);
                        TIplus[i - 1][j] = 2.0 * (-C3[ijcount[i][j] + 11] - C3[ijcount[i][j] + 7]);
                        TJplus[i][j - 1] = 2.0 * (-C3[ijcount[i][j] + 5] - C3[ijcount[i][j] + 9] - C4[ijcount[i][j] + 12] + C4[ijcount[i][j] + 8]);
                        TIplusJplus[i - 1][j - 1] = 2.0 * (-C3[ijcount[i][j] + 4] - C3[ijcount[i][j] + 8]);
                        TIminJplus[i + 1][j - 1] = 2.0 * (C4[ijcount[i][j] + 9] - C4[ijcount[i][j] + 13]);
                    }
                    // At the four grid corners, only the links that reach into the grid are set,
                    // each doubled.
                    if (i == 0 && j == 0) {
                        TIplus[i][j] = 2.0 * (C1[ijcount[i][j] + 1] + C1[ijcount[i][j] + 13]);
                        TJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 3] + C1[ijcount[i][j] + 15]);
                        TIplusJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 2] + C1[ijcount[i][j] + 14]);
                    }
                    if (j == 0 && i == NX - 1) {
                        TIplus[i - 1][j] = 2.0 * (C2[ijcount[i][j] + 4] - C2[ijcount[i][j] + 0]);
                        TJplus[i][j] = 2.0 * (-C2[ijcount[i][j] + 2] + C2[ijcount[i][j] + 6]);
                        TIminJplus[i][j] = 2.0 * (-C2[ijcount[i][j] + 3] + C2[ijcount[i][j] + 7]);
                    }
                    if (j == NY - 1 && i == 0) {
                        TIplus[i][j] = 2.0 * (-C4[ijcount[i][j] + 14] + C4[ijcount[i][j] + 10]);
                        TJplus[i][j - 1] = 2.0 * (-C4[ijcount[i][j] + 12] + C4[ijcount[i][j] + 8]);
                        TIminJplus[i + 1][j - 1] = 2.0 * (C4[ijcount[i][j] + 9] - C4[ijcount[i][j] + 13]);
                    }
                    if (j == NY - 1 && i == NX - 1) {
                        TIplus[i - 1][j] = 2.0 * (-C3[ijcount[i][j] + 11] - C3[ijcount[i][j] + 7]);
                        TJplus[i][j - 1] = 2.0 * (-C3[ijcount[i][j] + 5] - C3[ijcount[i][j] + 9]);
                        TIplusJplus[i - 1][j - 1] = 2.0 * (-C3[ijcount[i][j] + 4] - C3[ijcount[i][j] + 8]);
                    }
                    // These four nodes sit diagonally next to the corners, and each one sets, at
                    // double value, the diagonal link it shares with its corner node.
                    if (j == NY - 2 && i == 1) {
                        TIminJplus[i][j] = 2.0 * (-C2[ijcount[i][j] + 3] + C2[ijcount[i][j] + 7]);
                    }
                    if (j == 1 && i == NX - 2) {
                        TIminJplus[i + 1][j - 1] = 2.0 * (C4[ijcount[i][j] + 9] - C4[ijcount[i][j] + 13]);
                    }
                    if (j == 1 && i == 1) {
                        TIplusJplus[i - 1][j - 1] = 2.0 * (-C3[ijcount[i][j] + 4] - C3[ijcount[i][j] + 8]);
                    }
                    if (j == NY - 2 && i == NX - 2) {
                        TIplusJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 2] + C1[ijcount[i][j] + 14]);
                    }
                    // When a link on one side is absent, the link on the opposite side of the node
                    // is recomputed at double value. The axis cases check i > 0 or j > 0, and the
                    // diagonal cases apply only when the opposite diagonal exists.
                    if (ok[2] == false && i > 0) {
                        TIplus[i - 1][j] = 2.0 * (C2[ijcount[i][j] + 4] - C2[ijcount[i][j] + 0] - C3[ijcount[i][j] + 11] - C3[ijcount[i][j] + 7]);
                    }
                    if (ok[1] == false) {
                        TIplus[i][j] = 2.0 * (C1[ijcount[i][j] + 1] + C1[ijcount[i][j] + 13] - C4[ijcount[i][j] + 14] + C4[ijcount[i][j] + 10]);
                    }
                    if (ok[4] == false && j > 0) {
                        TJplus[i][j - 1] = 2.0 * (-C3[ijcount[i][j] + 5] - C3[ijcount[i][j] + 9] - C4[ijcount[i][j] + 12] + C4[ijcount[i][j] + 8]);
                    }
                    if (ok[3] == false) {
                        TJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 3] + C1[ijcount[i][j] + 15] - C2[ijcount[i][j] + 2] + C2[ijcount[i][j] + 6]);
                    }
                    if (ok[8] == false && ok[5] == true) {
                        TIplusJplus[i - 1][j - 1] = 2.0 * (-C3[ijcount[i][j] + 4] - C3[ijcount[i][j] + 8]);
                    }
                    if (ok[6] == false && ok[7] == true) {
                        TIminJplus[i + 1][j - 1] = 2.0 * (C4[ijcount[i][j] + 9] - C4[ijcount[i][j] + 13]);
                    }
                    if (ok[5] == false && ok[8] == true) {
                        TIplusJplus[i][j] = 2.0 * (C1[ijcount[i][j] + 2] + C1[ijcount[i][j] + 14]);
                    }
                    if (ok[7] == false && ok[6] == true) {
                        TIminJplus[i][j] = 2.0 * (-C2[ijcount[i][j] + 3] + C2[ijcount[i][j] + 7]);
                    }
                }//end if ok[0]//
            }//end for i//
        }//end for j//

        // Adds each link that ok marks as existing. Links toward higher indices are stored at this
        // node, and those toward lower indices are read from the neighbour that owns them.
        for (int j = 0; j < NY; j++) {
            for (int i = 0; i < NX; i++) {
                ok = p.okconnect[i][j];
                if (ok[0] == true) {
                    if (ok[2]) {
                        Tij[i][j] = Tij[i][j] + TIplus[i][j];
                    }
                    if (ok[4]) {
                        Tij[i][j] = Tij[i][j] + TJplus[i][j];
                    }
                    if (ok[8]) {
                        Tij[i][j] = Tij[i][j] + TIplusJplus[i][j];
                    }
                    if (ok[6]) {
                        Tij[i][j] = Tij[i][j] + TIminJplus[i][j];
                    }
                    // ok[1], ok[3], ok[5] and ok[7] read the copies stored at (i-1,j), (i,j-1),
                    // (i-1,j-1) and (i+1,j-1).
                    if (ok[1]) {
                        Tij[i][j] = Tij[i][j] + TIplus[i - 1][j];
                    }
                    if (ok[3]) {
                        Tij[i][j] = Tij[i][j] + TJplus[i][j - 1];
                    }
                    if (ok[5]) {
                        Tij[i][j] = Tij[i][j] + TIplusJplus[i - 1][j - 1];
                    }
                    if (ok[7]) {
                        Tij[i][j] = Tij[i][j] + TIminJplus[i + 1][j - 1];
                    }
                }
            }
        }

    }

    /**
     * Runs only over the (NX-1)*(NY-1) cells with i < NX-1 and j < NY-1, reading the K values at
     * the cell's four nodes; it needs setK to have run.
     */
    public void BPrepare() {

        for (int i = 0; i < NX - 1; i++) {
            for (int j = 0; j < NY - 1; j++) {
                // Row r of the matrix has a K sum on the diagonal, minus a Kc at the two cyclic
                // neighbours r-1 and r+1 (mod 4), and 0 opposite, so the matrix is symmetric. For
                // example, with every Kx and Ky equal to 2 and every Kc equal to 1, each row is 4
                // on the diagonal, -1 twice and 0 once, and row 0 of the inverse is [7/24, 1/12,
                // 1/24, 1/12].
                a[0] = Kx[i][j] + Kx[i][j + 1];
                a[1] = -Kc[i][j + 1];
                a[2] = 0.0;
                a[3] = -Kc[i][j];
                a[4] = -Kc[i][j + 1];
                a[5] = Ky[i][j + 1] + Ky[i + 1][j + 1];
                a[6] = -Kc[i + 1][j + 1];
                a[7] = 0.0;
                a[8] = 0.0;
                a[9] = -Kc[i + 1][j + 1];
                a[10] = Kx[i + 1][j + 1] + Kx[i + 1][j];
                a[11] = -Kc[i + 1][j];
                a[12] = -Kc[i][j];
                a[13] = 0.0;
                a[14] = -Kc[i + 1][j];
                a[15] = Ky[i][j] + Ky[i + 1][j];

                int index = 0;

                double[][] f = new double[4][4];
                for (int k = 0; k < 4; k++) {
                    for (int l = 0; l < 4; l++) {
                        f[k][l] = a[index];
                        index++;
                    }
                }

                Matrix F = new Matrix(f);
                // Jama inverts a square matrix through LU decomposition and throws a
                // RuntimeException if the matrix is singular, which ends the whole pass.
                Matrix G = F.inverse();
                double[] b = new double[16];
                index = 0;
                for (int k = 0; k < 4; k++) {
                    for (int l = 0; l < 4; l++) {
                        b[index] = G.get(k, l);
                        index++;
                    }
                }

                // Entry (r,c) of the inverse lands at offset ijcount[i][j] + 4r + c, the layout
                // that CPrepare indexes.
                B[ijcount[i][j]] = b[0];
                B[ijcount[i][j] + 1] = b[1];
                B[ijcount[i][j] + 2] = b[2];
                B[ijcount[i][j] + 3] = b[3];
                B[ijcount[i][j] + 4] = b[4];
                B[ijcount[i][j] + 5] = b[5];
                B[ijcount[i][j] + 6] = b[6];
                B[ijcount[i][j] + 7] = b[7];
                B[ijcount[i][j] + 8] = b[8];
                B[ijcount[i][j] + 9] = b[9];
                B[ijcount[i][j] + 10] = b[10];
                B[ijcount[i][j] + 11] = b[11];
                B[ijcount[i][j] + 12] = b[12];
                B[ijcount[i][j] + 13] = b[13];
                B[ijcount[i][j] + 14] = b[14];
                B[ijcount[i][j] + 15] = b[15];

            }//end for j//
        }//end for i//
    }//end BPrepare//

    /**
     * Needs BPrepare first. The guards below make sure each block reads only B blocks that
     * BPrepare filled; every other block is set to zero, so results from a previous call never
     * linger.
     */
    public void CPrepare() {
        boolean[] ok = null;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                ok = p.okconnect[i][j];
                // Entry k of a block sits in row k/4, column k%4. For C1, column 0 is 0, column 1
                // = B[r][0]-B[r][1], column 2 = B[r][1]+B[r][2] and column 3 = B[r][3]-B[r][2].
                // With the example inverse row [7/24, 1/12, 1/24, 1/12], row 0 of C1 becomes [0,
                // 5/24, 1/8, 1/24].
                if (i < NX - 1 && j < NY - 1) {
                    C1[ijcount[i][j]] = 0.0;
                    C1[ijcount[i][j] + 1] = B[ijcount[i][j]] - B[ijcount[i][j] + 1];
                    C1[ijcount[i][j] + 2] = B[ijcount[i][j] + 1] + B[ijcount[i][j] + 2];
                    C1[ijcount[i][j] + 3] = B[ijcount[i][j] + 3] - B[ijcount[i][j] + 2];
                    C1[ijcount[i][j] + 4] = 0.0;
                    C1[ijcount[i][j] + 5] = B[ijcount[i][j] + 4] - B[ijcount[i][j] + 5];
                    C1[ijcount[i][j] + 6] = B[ijcount[i][j] + 5] + B[ijcount[i][j] + 6];
                    C1[ijcount[i][j] + 7] = B[ijcount[i][j] + 7] - B[ijcount[i][j] + 6];
                    C1[ijcount[i][j] + 8] = 0.0;
                    C1[ijcount[i][j] + 9] = B[ijcount[i][j] + 8] - B[ijcount[i][j] + 9];
                    C1[ijcount[i][j] + 10] = B[ijcount[i][j] + 9] + B[ijcount[i][j] + 10];
                    C1[ijcount[i][j] + 11] = B[ijcount[i][j] + 11] - B[ijcount[i][j] + 10];
                    C1[ijcount[i][j] + 12] = 0.0;
                    C1[ijcount[i][j] + 13] = B[ijcount[i][j] + 12] - B[ijcount[i][j] + 13];
                    C1[ijcount[i][j] + 14] = B[ijcount[i][j] + 13] + B[ijcount[i][j] + 14];
                    C1[ijcount[i][j] + 15] = B[ijcount[i][j] + 15] - B[ijcount[i][j] + 14];
                } else {
                    for (int k = 0; k < 16; k++) {
                        C1[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if else i, j//

                // Built from cell (i-1,j): column 0 = -B[r][0]-B[r][3], column 1 is 0, and columns
                // 2 and 3 follow the C1 rules.
                if (i > 0 && j < NY - 1) {
                    C2[ijcount[i][j]] = -B[ijcount[i - 1][j]] - B[ijcount[i - 1][j] + 3];
                    C2[ijcount[i][j] + 1] = 0.0;
                    C2[ijcount[i][j] + 2] = B[ijcount[i - 1][j] + 1] + B[ijcount[i - 1][j] + 2];
                    C2[ijcount[i][j] + 3] = B[ijcount[i - 1][j] + 3] - B[ijcount[i - 1][j] + 2];
                    C2[ijcount[i][j] + 4] = -B[ijcount[i - 1][j] + 4] - B[ijcount[i - 1][j] + 7];
                    C2[ijcount[i][j] + 5] = 0.0;
                    C2[ijcount[i][j] + 6] = B[ijcount[i - 1][j] + 5] + B[ijcount[i - 1][j] + 6];
                    C2[ijcount[i][j] + 7] = B[ijcount[i - 1][j] + 7] - B[ijcount[i - 1][j] + 6];
                    C2[ijcount[i][j] + 8] = -B[ijcount[i - 1][j] + 8] - B[ijcount[i - 1][j] + 11];
                    C2[ijcount[i][j] + 9] = 0.0;
                    C2[ijcount[i][j] + 10] = B[ijcount[i - 1][j] + 9] + B[ijcount[i - 1][j] + 10];
                    C2[ijcount[i][j] + 11] = B[ijcount[i - 1][j] + 11] - B[ijcount[i - 1][j] + 10];
                    C2[ijcount[i][j] + 12] = -B[ijcount[i - 1][j] + 12] - B[ijcount[i - 1][j] + 15];
                    C2[ijcount[i][j] + 13] = 0.0;
                    C2[ijcount[i][j] + 14] = B[ijcount[i - 1][j] + 13] + B[ijcount[i - 1][j] + 14];
                    C2[ijcount[i][j] + 15] = B[ijcount[i - 1][j] + 15] - B[ijcount[i - 1][j] + 14];
                } else {
                    for (int k = 0; k < 16; k++) {
                        C2[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if else i, j

                // Built from cell (i-1,j-1): column 2 is 0, column 0 = -B[r][0]-B[r][3], column 1
                // = B[r][0]-B[r][1] and column 3 = B[r][3]-B[r][2].
                if (i > 0 && j > 0) {
                    C3[ijcount[i][j]] = -B[ijcount[i - 1][j - 1]] - B[ijcount[i - 1][j - 1] + 3];
                    C3[ijcount[i][j] + 1] = B[ijcount[i - 1][j - 1]] - B[ijcount[i - 1][j - 1] + 1];
                    C3[ijcount[i][j] + 2] = 0.0;
                    C3[ijcount[i][j] + 3] = B[ijcount[i - 1][j - 1] + 3] - B[ijcount[i - 1][j - 1] + 2];
                    C3[ijcount[i][j] + 4] = -B[ijcount[i - 1][j - 1] + 4] - B[ijcount[i - 1][j - 1] + 7];
                    C3[ijcount[i][j] + 5] = B[ijcount[i - 1][j - 1] + 4] - B[ijcount[i - 1][j - 1] + 5];
                    C3[ijcount[i][j] + 6] = 0.0;
                    C3[ijcount[i][j] + 7] = B[ijcount[i - 1][j - 1] + 7] - B[ijcount[i - 1][j - 1] + 6];
                    C3[ijcount[i][j] + 8] = -B[ijcount[i - 1][j - 1] + 8] - B[ijcount[i - 1][j - 1] + 11];
                    C3[ijcount[i][j] + 9] = B[ijcount[i - 1][j - 1] + 8] - B[ijcount[i - 1][j - 1] + 9];
                    C3[ijcount[i][j] + 10] = 0.0;
                    C3[ijcount[i][j] + 11] = B[ijcount[i - 1][j - 1] + 11] - B[ijcount[i - 1][j - 1] + 10];
                    C3[ijcount[i][j] + 12] = -B[ijcount[i - 1][j - 1] + 12] - B[ijcount[i - 1][j - 1] + 15];
                    C3[ijcount[i][j] + 13] = B[ijcount[i - 1][j - 1] + 12] - B[ijcount[i - 1][j - 1] + 13];
                    C3[ijcount[i][j] + 14] = 0.0;
                    C3[ijcount[i][j] + 15] = B[ijcount[i - 1][j - 1] + 15] - B[ijcount[i - 1][j - 1] + 14];
                } else {
                    for (int k = 0; k < 16; k++) {
                        C3[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if else i j//

                // Built from cell (i,j-1): column 3 is 0, and columns 0 to 2 follow the same sum
                // and difference rules as in the blocks above.
                if (i < NX - 1 && j > 0) {
                    C4[ijcount[i][j]] = -B[ijcount[i][j - 1]] - B[ijcount[i][j - 1] + 3];
                    C4[ijcount[i][j] + 1] = B[ijcount[i][j - 1]] - B[ijcount[i][j - 1] + 1];
                    C4[ijcount[i][j] + 2] = B[ijcount[i][j - 1] + 1] + B[ijcount[i][j - 1] + 2];
                    C4[ijcount[i][j] + 3] = 0.0;
                    C4[ijcount[i][j] + 4] = -B[ijcount[i][j - 1] + 4] - B[ijcount[i][j - 1] + 7];
                    C4[ijcount[i][j] + 5] = B[ijcount[i][j - 1] + 4] - B[ijcount[i][j - 1] + 5];
                    C4[ijcount[i][j] + 6] = B[ijcount[i][j - 1] + 5] + B[ijcount[i][j - 1] + 6];
                    C4[ijcount[i][j] + 7] = 0.0;
                    C4[ijcount[i][j] + 8] = -B[ijcount[i][j - 1] + 8] - B[ijcount[i][j - 1] + 11];
                    C4[ijcount[i][j] + 9] = B[ijcount[i][j - 1] + 8] - B[ijcount[i][j - 1] + 9];
                    C4[ijcount[i][j] + 10] = B[ijcount[i][j - 1] + 9] + B[ijcount[i][j - 1] + 10];
                    C4[ijcount[i][j] + 11] = 0.0;
                    C4[ijcount[i][j] + 12] = -B[ijcount[i][j - 1] + 12] - B[ijcount[i][j - 1] + 15];
                    C4[ijcount[i][j] + 13] = B[ijcount[i][j - 1] + 12] - B[ijcount[i][j - 1] + 13];
                    C4[ijcount[i][j] + 14] = B[ijcount[i][j - 1] + 13] + B[ijcount[i][j - 1] + 14];
                    C4[ijcount[i][j] + 15] = 0.0;
                } else {
                    for (int k = 0; k < 16; k++) {
                        C4[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if else i j//

                // Each edge and corner case clears blocks that the guards above already set to
                // zero for that position, such as C2 and C3 at i == 0, which need i > 0; the
                // values stay as they were.
                if (i == 0 && j != 0 && j != NY - 1) {
                    for (int k = 0; k < 16; k++) {
                        C2[ijcount[i][j] + k] = 0.0;
                        C3[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if i j//
                if (j == 0 && i != 0 && i != NX - 1) {
                    for (int k = 0; k < 16; k++) {
                        C3[ijcount[i][j] + k] = 0.0;
                        C4[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if i j//
                if (i == NX - 1 && j != 0 && j != NY - 1) {
                    for (int k = 0; k < 16; k++) {
                        C1[ijcount[i][j] + k] = 0.0;
                        C4[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if i j//
                if (j == NY - 1 && i != 0 && i != NX - 1) {
                    for (int k = 0; k < 16; k++) {
                        C1[ijcount[i][j] + k] = 0.0;
                        C2[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if i j //
                if (i == 0 && j == 0) {
                    for (int k = 0; k < 16; k++) {
                        C2[ijcount[i][j] + k] = 0.0;
                        C3[ijcount[i][j] + k] = 0.0;
                        C4[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if i j//
                if (j == 0 & i == NX - 1) {
                    for (int k = 0; k < 16; k++) {
                        C1[ijcount[i][j] + k] = 0.0;
                        C3[ijcount[i][j] + k] = 0.0;
                        C4[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if i j//
                if (i == 0 && j == NY - 1) {
                    for (int k = 0; k < 16; k++) {
                        C1[ijcount[i][j] + k] = 0.0;
                        C2[ijcount[i][j] + k] = 0.0;
                        C3[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if i j
                if (i == NX - 1 && j == NY - 1) {
                    for (int k = 0; k < 16; k++) {
                        C1[ijcount[i][j] + k] = 0.0;
                        C2[ijcount[i][j] + k] = 0.0;
                        C4[ijcount[i][j] + k] = 0.0;
                    }//end for k//
                }//end if i j//

                // Runs after all block building, so a missing link zeroes entries whatever the
                // position. Each false flag clears every block term that TPrepare combines for
                // that link. For example, ok[2] false clears C1+1, C1+13, C4+14 and C4+10, the
                // four terms of TIplus, as well as some entries used by other links.
                if (ok[2] == false) {
                    C1[ijcount[i][j] + 1] = 0.0;
                    C1[ijcount[i][j] + 2] = 0.0;
                    C1[ijcount[i][j] + 3] = 0.0;
                    C1[ijcount[i][j] + 13] = 0.0;

                    C4[ijcount[i][j] + 8] = 0.0;
                    C4[ijcount[i][j] + 9] = 0.0;
                    C4[ijcount[i][j] + 10] = 0.0;
                    C4[ijcount[i][j] + 14] = 0.0;
                }//end if false ok[2] //
                if (ok[8] == false) {
                    C1[ijcount[i][j] + 2] = 0.0;
                    C1[ijcount[i][j] + 5] = 0.0;
                    C1[ijcount[i][j] + 6] = 0.0;
                    C1[ijcount[i][j] + 7] = 0.0;
                    C1[ijcount[i][j] + 9] = 0.0;
                    C1[ijcount[i][j] + 10] = 0.0;
                    C1[ijcount[i][j] + 11] = 0.0;
                    C1[ijcount[i][j] + 14] = 0.0;
                }//end if false ok[8]//
                if (ok[4] == false) {
                    C1[ijcount[i][j] + 3] = 0.0;
                    C1[ijcount[i][j] + 13] = 0.0;
                    C1[ijcount[i][j] + 14] = 0.0;
                    C1[ijcount[i][j] + 15] = 0.0;
                    C2[ijcount[i][j] + 2] = 0.0;
                    C2[ijcount[i][j] + 4] = 0.0;
                    C2[ijcount[i][j] + 6] = 0.0;
                    C2[ijcount[i][j] + 7] = 0.0;
                }//end false ok[4]//

                if (ok[6] == false) {
                    C2[ijcount[i][j] + 3] = 0.0;
                    C2[ijcount[i][j] + 7] = 0.0;
                    C2[ijcount[i][j] + 8] = 0.0;
                    C2[ijcount[i][j] + 10] = 0.0;
                    C2[ijcount[i][j] + 11] = 0.0;
                    C2[ijcount[i][j] + 12] = 0.0;
                    C2[ijcount[i][j] + 14] = 0.0;
                    C2[ijcount[i][j] + 15] = 0.0;
                }//end if false ok[6]//
                if (ok[1] == false) {
                    C2[ijcount[i][j] + 0] = 0.0;
                    C2[ijcount[i][j] + 2] = 0.0;
                    C2[ijcount[i][j] + 3] = 0.0;
                    C2[ijcount[i][j] + 4] = 0.0;
                    C3[ijcount[i][j] + 7] = 0.0;
                    C3[ijcount[i][j] + 8] = 0.0;
                    C3[ijcount[i][j] + 9] = 0.0;
                    C3[ijcount[i][j] + 11] = 0.0;
                }//end false ok[1]//
                if (ok[5] == false) {
                    C3[ijcount[i][j] + 0] = 0.0;
                    C3[ijcount[i][j] + 1] = 0.0;
                    C3[ijcount[i][j] + 3] = 0.0;
                    C3[ijcount[i][j] + 4] = 0.0;
                    C3[ijcount[i][j] + 8] = 0.0;
                    C3[ijcount[i][j] + 12] = 0.0;
                    C3[ijcount[i][j] + 13] = 0.0;
                    C3[ijcount[i][j] + 15] = 0.0;
                }//end if false ok[5]//
                if (ok[3] == false) {
                    C3[ijcount[i][j] + 4] = 0.0;
                    C3[ijcount[i][j] + 5] = 0.0;
                    C3[ijcount[i][j] + 7] = 0.0;
                    C3[ijcount[i][j] + 9] = 0.0;
                    C4[ijcount[i][j] + 8] = 0.0;
                    C4[ijcount[i][j] + 12] = 0.0;
                    C4[ijcount[i][j] + 13] = 0.0;
                    C4[ijcount[i][j] + 14] = 0.0;
                }//end if false ok[3]//
                if (ok[7] == false) {
                    C4[ijcount[i][j] + 0] = 0.0;
                    C4[ijcount[i][j] + 1] = 0.0;
                    C4[ijcount[i][j] + 2] = 0.0;
                    C4[ijcount[i][j] + 4] = 0.0;
                    C4[ijcount[i][j] + 5] = 0.0;
                    C4[ijcount[i][j] + 6] = 0.0;
                    C4[ijcount[i][j] + 9] = 0.0;
                    C4[ijcount[i][j] + 13] = 0.0;
                }//end if false ok[7]//
            }//end for j//
        }//end for i//
    }//end CPrepare//

    /**
     * Returns true only when every A[i][j] equals A[j][i] under exact ==, so any rounding
     * difference or a NaN gives false. An empty array returns true.
     */
    public static boolean checkSym(double A[][]) {
        boolean Sym = true;
        for (int i = 0; i < A.length; i++) {
            for (int j = 0; j < A[0].length; j++) {
                // Once Sym turns false it stays false for the remaining entries.
                if (Sym == true && A[i][j] == A[j][i]) {
                    Sym = true;
                } else {
                    Sym = false;
                }
            }//end for j//
        }//end for i//

        return Sym;
    }//end of checkSym//

    /**
     * The link getters return the stored value as it stands, so the result is meaningful only
     * after TPrepare; TIminJplus[i][j] is the link between (i,j) and (i-1,j+1).
     */
    public double getConducIplus(int i, int j) {
        return this.TIplus[i][j];
    }

    public double getConducIplusJplus(int i, int j) {
        return this.TIplusJplus[i][j];
    }

    public double getConducJplus(int i, int j) {
        return this.TJplus[i][j];
    }

    public double getConducIminJplus(int i, int j) {
        return this.TIminJplus[i][j];
    }

    /**
     * Tij is 0 for inactive nodes and for any node before TPrepare runs.
     */
    public double getConducIJ(int i, int j) {
        return this.Tij[i][j];
    }

}//end of PrepareFullTensor//
