package galmedex.model;

import galmedex.model.model3d.Grid3Dregular;

/**
 * Face transmissibilities of a 3D grid from cell conductivities.
 */
public class Tran {

    /**
     * Hydraulic conductivity [1/(bar s) per m] from a permeability in mD, net-to-gross and a
     * viscosity in Pa.s.
     */
    public static double getConduc_Perm(double perm, double ng, double visc) {
        return perm * ng * 1.0e5 / (1.0132502738308866E15 * visc);
    }

    /**
     * Fills hcondI/J/K with the transmissibility of the face between cell (i,j,k) and its +i, +j
     * and +k neighbour: the two half cells in series over the face area, times trans. The cell
     * thicknesses are the grid's dz array. The lengths of the outer cells in i and j are
     * multiplied by LMULT. The last cell in a direction uses its own conductivity for the
     * missing neighbour. connectz, if given, disconnects cells whose value is 0 from the cell
     * below.
     */
    public static void get_OldTran(Grid3Dregular g, double LMULT, double[][][] connectz,
                                   double[][][] transx, double[][][] transy, double[][][] transz,
                                   double[][][] conducx, double[][][] conducy, double[][][] conducz,
                                   double[][][] hcondI, double[][][] hcondJ, double[][][] hcondK) {
        int nx = g.getNx(), ny = g.getNy(), nz = g.getNz();
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    double h = g.getDz(i, j, k);
                    // i direction, face area dy*h
                    double kh1 = conducx[i][j][k] * h;
                    double dl1 = g.getDx(i, j, k);
                    if (i == 0 || i == nx - 1) dl1 *= LMULT;
                    double kh2 = kh1, dl2 = dl1;
                    if (i < nx - 1) {
                        kh2 = conducx[i + 1][j][k] * g.getDz(i + 1, j, k);
                        dl2 = g.getDx(i + 1, j, k);
                        if (i == nx - 2) dl2 *= LMULT;
                    }
                    hcondI[i][j][k] = transx[i][j][k] * series(g.getDy(i, j, k), kh1, dl1, kh2, dl2);
                    // j direction, face area dx*h
                    kh1 = conducy[i][j][k] * h;
                    dl1 = g.getDy(i, j, k);
                    if (j == 0 || j == ny - 1) dl1 *= LMULT;
                    kh2 = kh1;
                    dl2 = dl1;
                    if (j < ny - 1) {
                        kh2 = conducy[i][j + 1][k] * g.getDz(i, j + 1, k);
                        dl2 = g.getDy(i, j + 1, k);
                        if (j == ny - 2) dl2 *= LMULT;
                    }
                    hcondJ[i][j][k] = transy[i][j][k] * series(g.getDx(i, j, k), kh1, dl1, kh2, dl2);
                    // k direction, face area dx*dy
                    double k1 = conducz[i][j][k];
                    double k2 = k1, h2 = h;
                    if (k < nz - 1) {
                        k2 = conducz[i][j][k + 1];
                        h2 = g.getDz(i, j, k + 1);
                    }
                    double area = g.getDx(i, j, k) * g.getDy(i, j, k);
                    hcondK[i][j][k] = transz[i][j][k] * series(area, k1, h, k2, h2);
                    if (connectz != null && connectz[i][j][k] == 0.0) hcondK[i][j][k] = 0.0;
                }
            }
        }
    }

    /** two half cells of lengths dl1/2, dl2/2 and conductivities c1, c2 in series, times width */
    private static double series(double width, double c1, double dl1, double c2, double dl2) {
        double d = c2 * dl1 + c1 * dl2;
        return d > 0.0 ? 2.0 * width * c1 * c2 / d : 0.0;
    }
}
