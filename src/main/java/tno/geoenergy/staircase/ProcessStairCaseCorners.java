/*
 * Straightens one segment of a staircase fault in place: the coordinate lines of its corners are
 * moved onto the straight line between its first and last corner, then depths around coinciding
 * lines are averaged. The constructor runs initrange, getNewCornerLines and getNewZcorns in that
 * order, since the moves need the range and the depth passes compare the moved lines.
 * Interpolation reads a static copy of the coordinate lines taken on first construction, so every
 * segment is placed against the original positions even after earlier segments changed the grid.
 */
package tno.geoenergy.staircase;

import java.util.ArrayList;

import javax.vecmath.Point3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.eclipsegrid.CoordLine;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;

public class ProcessStairCaseCorners {
    private static final Logger logger = LoggerFactory.getLogger( ProcessStairCaseCorners.class );

    /**
     * Encoded corner indices of the segment in fault order; convertIndex2CornerLine turns each
     * into (i,j).
     */
    ArrayList<Integer> fcorns = null;
    EclipseGrid egr;

    /**
     * Corner-line (i,j) of the first and last corner, set by initrange.
     */
    int istart; int iend; int jstart; int jend;
    double inci; double incj;

    /**
     * True when the segment spans more i than j, so j is interpolated from i; otherwise i is
     * interpolated from j.
     */
    boolean followJ = false;
    /**
     * Shared by all instances and built only once, from the grid given first; later instances
     * reuse it.
     */
    public static CoordLine[][] clClone = null;
    public  ProcessStairCaseCorners(FaultCorners fcorns, EclipseGrid egr) {
        this.egr = egr;
        if (clClone == null)
            initClClone( egr);
        this.fcorns = fcorns;

        initrange();
        getNewCornerLines();
        getNewZcorns();
    }

    /**
     * Copies each coordinate line's two end points into new CoordLine objects over all (nx+1) by
     * (ny+1) lines, so later edits to the grid's lines do not reach the copy.
     */
    private static void initClClone( EclipseGrid egr) {
        clClone = new CoordLine[egr.nx+1][egr.ny+1];
        for (int i = 0; i < egr.nx + 1 ; i++) {
            for (int j = 0; j < egr.ny +1 ; j++) {
                CoordLine cl = egr.getCoordLine()[i][j];
                clClone[i][j] = new CoordLine(cl.p1.x,cl.p1.y,cl.p1.z,cl.p2.x,cl.p2.y,cl.p2.z);
            }
        }
    }

    public void initrange() {
        int icount = 0;
        boolean start = false;
        int ij[] = new int[2];


        ij = FaultCorners.convertIndex2CornerLine(fcorns.get(0));
        istart = ij[0]; jstart = ij[1];

        ij = FaultCorners.convertIndex2CornerLine(fcorns.get(fcorns.size()-1));
        iend = ij[0]; jend = ij[1];


        // E.g. first (2,3) and last (10,5) give inci 8 and incj 2, so followJ is true; equal spans
        // leave it false.
        inci = iend-istart;
        incj = jend-jstart;

        if (Math.abs(inci) > Math.abs(incj))
            followJ = true;

    }


    private  void getNewZcorns() {
        double tiny = 1.e-5;

        //  collaped line search
        boolean ihandled[] = new boolean[fcorns.size()];
        // First pass: consecutive corners whose coordinate lines coincide; pairs touching the
        // middle of a collapsed triple are left to the second pass. For each of the two cells next
        // to such a face averageZcorns is called with null.
        for (int indexf=1; indexf < fcorns.size(); indexf++) {
            if (! ihandled[indexf] && !isCollapsedTriple(indexf) && !isCollapsedTriple(indexf - 1)) {
                int[] ijmin = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf - 1));
                int[] ijmid = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf));

                CoordLine cl1 = egr.getCoordLine()[ijmin[0]][ijmin[1]];
                CoordLine cl2 = egr.getCoordLine()[ijmid[0]][ijmid[1]];

                if (cl1.equalsLine(cl2)) {
                    logger.debug("found collapsed line index (i,i+1) " + indexf + "," + (indexf + 1));

                    FaultFace collapsedface = new FaultFace(ijmin, ijmid, 1);
                    int[] seedcells = collapsedface.getNeighbouringCells();

                    for (int i = 0; i < 2; i++) {
                        int cellij[] = FaultCorners.convertIndex2CornerLine(seedcells[i]);
                        double[] zcornaverage = collapsedface.averageZcorns(egr, seedcells[i], null);
                    }
                }
            }
        }

        // double collapsed line search
        for (int indexf=1; indexf < fcorns.size()-1; indexf++) {

            // Second pass: windows of three consecutive corners, indexf being the middle one.
            int[] ijmin = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf - 1));
            int[] ijmid = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf));
            int[] ijmax = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf + 1));

            CoordLine cl1 = egr.getCoordLine()[ijmin[0]][ijmin[1]];
            CoordLine cl2 = egr.getCoordLine()[ijmid[0]][ijmid[1]];
            CoordLine cl3 = egr.getCoordLine()[ijmax[0]][ijmax[1]];
            // When all three share one line, the cells on each side of both faces get the
            // element-wise mean of the two faces' averages, e.g. 100.0 and 104.0 give 102.0, which
            // is passed back through averageZcorns.
            if (cl1.equalsLine(cl2) && cl1.equalsLine(cl3) && cl2.equalsLine(cl3)) {
                // Marks the middle and last corner of the triple.
                ihandled[indexf] = true;
                ihandled[indexf+1] = true;
                logger.debug("found double collapsed line index (i-1,i, i+1) " + (indexf-1) + "," + (indexf) + ","+ (indexf + 1));

                FaultFace collapsedfacemin = new FaultFace(ijmin, ijmid, 1);
                FaultFace collapsedfacemax = new FaultFace(ijmid, ijmax, 1);


                int[] seedcellsmin = collapsedfacemin.getNeighbouringCells();
                int[] seedcellsmax = collapsedfacemax.getNeighbouringCells();


                for (int i = 0; i < 2; i++) {
                    int cellij[] = FaultCorners.convertIndex2CornerLine(seedcellsmin[i]);
                    double[] zcornaveragemin = collapsedfacemin.averageZcorns(egr, seedcellsmin[i],null);

                    cellij = FaultCorners.convertIndex2CornerLine(seedcellsmax[i]);
                    double[] zcornaveragemax = collapsedfacemax.averageZcorns(egr, seedcellsmax[i],null);
                    double [] zcornaverage = new double[zcornaveragemax.length];

                    for (int k=0; k < zcornaverage.length; k++)
                        zcornaverage[k] = 0.5*(zcornaveragemin[k]+zcornaveragemax[k]);

                    collapsedfacemin.averageZcorns(egr, seedcellsmin[i],zcornaverage);
                    collapsedfacemax.averageZcorns(egr, seedcellsmax[i],zcornaverage);
                }
            }
        }
    }

    /**
     * Moves every corner's coordinate line, both end points, to a blend of two neighbouring
     * original lines: with followJ, the fractional j on the straight segment at this i picks lines
     * joff and joff+1 with weights 1-w and w. E.g. from (2,3) to (10,5), i=4 gives j 3.5, so the
     * line becomes the mean of original lines (4,3) and (4,4); i=6 gives 4.0, w 0, and original
     * line (6,4).
     */
    public void  getNewCornerLines() {
        double lastxy = -1.;
        double tinyshift = 0;

        for (int icorn : fcorns) {
            int ij[] = FaultCorners.convertIndex2CornerLine(icorn);

            int ift = ij[0];
            int jft = ij[1];

            if (followJ) {
                double yj = getJcoordinate((double) ift);
                int joff = (int) yj;
                double w = yj - joff;

                CoordLine clmodify = egr.getCoordLine()[ift][jft];
                CoordLine cl1 = clClone[ift][joff];
                // joff+1 is capped at ny, the last corner-line index in j.
                CoordLine cl2 = clClone[ift][Math.min(joff + 1, egr.ny)];

                Point3d p = new Point3d(cl1.p1);
                p.scale(1. - w);
                Point3d pother = new Point3d(cl2.p1);
                pother.scale(w);
                p.add(pother);
                clmodify.p1.set(p);


                p = new Point3d(cl1.p2);
                p.scale(1. - w);
                pother = new Point3d(cl2.p2);
                pother.scale(w);
                p.add(pother);
                clmodify.p2.set(p);

            } else {
                // Same blend along i with j fixed; ioff+1 is capped at nx.
                double xi = getIcoordinate((double) jft);
                int ioff = (int) xi;
                double w = xi - ioff;

                CoordLine clmodify = egr.getCoordLine()[ift][jft];
                CoordLine cl1 = clClone[ioff][jft];
                CoordLine cl2 = clClone[Math.min(ioff + 1, egr.nx)][jft];

                Point3d p = new Point3d(cl1.p1);
                p.scale(1.-w);
                Point3d pother = new Point3d(cl2.p1);
                pother.scale(w);
                p.add(pother);
                 clmodify.p1.set(p);


                p = new Point3d(cl1.p2);
                p.scale(1.-w);
                pother = new Point3d(cl2.p2);
                pother.scale(w);
                p.add(pother);
                clmodify.p2.set(p);

            }
        }
    }

    /**
     * Straight-line interpolation between the end corners; ift is a double, so the division keeps
     * its fraction.
     */
    private double getJcoordinate(double ift) {
        return jstart + (ift - istart)/(iend-istart)*(jend-jstart);
    }
    private double getIcoordinate(double jft) {
        return istart + (jft - jstart)/(jend-jstart)*(iend-istart);
    }

    /**
     * True only for an interior index whose line equals both neighbours' lines; the first and last
     * index lack a neighbour on one side and return false.
     */
    private boolean isCollapsedTriple(int indexf) {
        if (indexf < 1 || indexf >= fcorns.size() - 1)
            return false;
        CoordLine[][] cls = egr.getCoordLine();
        int[] a = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf - 1));
        int[] b = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf));
        int[] c = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf + 1));
        CoordLine cl1 = cls[a[0]][a[1]];
        CoordLine cl2 = cls[b[0]][b[1]];
        CoordLine cl3 = cls[c[0]][c[1]];
        return cl1.equalsLine(cl2) && cl1.equalsLine(cl3) && cl2.equalsLine(cl3);
    }
}
