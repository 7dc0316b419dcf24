/*
 * Finds fault traces in a corner-point grid, writes them as a fault keyword text file and computes
 * the bulk volume of each cell. main either scans the grid for depth jumps between neighbouring
 * positions with detectFaults or reads faults from a file and builds a FaultFace for each of their
 * pillars. It then clears FaultFacesCorner's traverse state and pulls corner lists from
 * FaultFacesCorner.findFault until it returns null. With smoothing on, each list is split into
 * segments and each segment is handed to ProcessStairCaseCorners, which changes the grid's lines
 * and depths in place. The static helpers turn the corner lists into face records, FAULT_n
 * geometries or text, and all of them walk each list pair by pair of consecutive corners.
 */
package tno.geoenergy.staircase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.FaultGeometry;
import tno.geoenergy.data.FaultPillar;
import tno.geoenergy.data.eclipsegrid.EclipseFaults;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.eclipsegrid.EclipseGridWriter;
import tno.geoenergy.data.eclipsegrid.ZcornLine;

public class FindandSmoothFaults {
    private static final Logger logger = LoggerFactory.getLogger(FindandSmoothFaults.class );

    public static void main(String[] args) {
        String dir = "C:\\Users\\jdoe\\rosimrun03\\sampleproject\\test.jaldavo";

        String eclipse_grid = dir+"/test_DOUBLETCALC.GRDECL";
        String eclipse_faults = dir+"/Fault_DETECT.grdecl";

        EclipseGrid egr= new EclipseGrid(eclipse_grid, false);
        float unk = -999.25f;
        egr.setUnknown(unk);

        // DETECT chooses between scanning the loaded grid for faults and reading them from the
        // fault file; LIMITFAULTSACTNUM, when true, makes detection ignore layers where either of
        // the two neighbouring cells is inactive.
        boolean DETECT = true;
        boolean LIMITFAULTSACTNUM = false;

        if (DETECT) {
            FindandSmoothFaults findfaults = new FindandSmoothFaults();
            findfaults.detectFaults(egr, LIMITFAULTSACTNUM);
        }
        else
        {
            // Reading path: every pillar of every fault read from the file is wrapped in a
            // FaultFace.
            egr.readFaults(eclipse_faults, false);
            EclipseFaults eclf = egr.getEclipseFaults();

            for (FaultGeometry f: eclf) {
               for ( FaultPillar fp : f) {

                   FaultFace ff = new FaultFace(fp);

               }
            }
        }

        // Segment length passed to splitFault when smoothing.
        int MAXNODESINSEGMENT = 5;


        // The traverse state is cleared first, then findFault is called until its first null; each
        // non-null result becomes one fault's corner list, kept in the order returned.
        FaultFacesCorner.clearTraverse();
        ArrayList<FaultCorners> flist = new ArrayList<>();
        FaultCorners ff= FaultFacesCorner.findFault();
        if (ff != null) {
            flist.add(ff);
        }
        while (ff != null ) {
            ff = FaultFacesCorner.findFault();
            if (ff != null) {
                flist.add(ff);
            }
        }

        boolean smooth = false;

        if (smooth) {
            int icount = 0;
            for (FaultCorners f: flist) {
                icount++;

                if (f.size() > 1) // faults with one element not possible to smooth
                {
                      // Each segment gets its own ProcessStairCaseCorners, whose constructor does
                      // all the work and changes egr in place, so later segments see the depth
                      // changes of earlier ones.
                      ArrayList<FaultCorners> fsplit = f.splitFault(MAXNODESINSEGMENT);
                    for (FaultCorners fs : fsplit) {
                        logger.debug("fault ( number, pillarsize)" + icount + "," + fs.size());
                        for (int fp : fs) {
                            // convertIndex2CornerLine decodes a stored corner index into its (i,j)
                            // corner-line pair, logged here for tracing.
                            int[] ij = FaultCorners.convertIndex2CornerLine(fp);

                            logger.debug(" fp (i,j)   " + ij[0] + "," + ij[1]);
                        }
                        ProcessStairCaseCorners processStairCaseCorners = new ProcessStairCaseCorners(fs, egr);
                    }
                }

            }

        }

        // The fault file is written only for detected faults, so a fault file that was read as
        // input is not overwritten.
        if (DETECT)
        {
            writefaults(eclipse_faults,egr,flist);
        }

        // Bulk volumes are computed after any smoothing, so they reflect moved lines and depths.
        calcBulkVolmes(egr);
        if (smooth) {
            String fnew = dir+"/SYNT2_smooth.GRDECL";
            EclipseGridWriter gw = new EclipseGridWriter(fnew, egr);
        }
    }

    /**
     * Turns each corner list into one face record per pair of consecutive corners, named FAULT_n
     * with n the list's position; a list with fewer than two corners adds nothing but still uses
     * up its number. Each record takes the 1-based i and j of the face's pillar, nz as layer
     * count, and type 0 when the face string equals 'X' with its quotes, otherwise 1.
     */
    public static  ArrayList<tno.geoenergy.data.eclipsegrid.faults.FaultFace>  FaultCornersToFaces(ArrayList<FaultCorners> corners, int nz) {
        ArrayList<tno.geoenergy.data.eclipsegrid.faults.FaultFace> faults = new ArrayList<>();
        int icount = 0;
        for (FaultCorners fcorns : corners) {
            String faultname = "FAULT_" + icount;

            for (int indexf = 1; indexf < fcorns.size(); indexf++) {
                int[] ijmin = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf - 1));
                int[] ijmid = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf));


                FaultFace fault = new FaultFace(ijmin, ijmid, 1);
                FaultPillar fp = fault.fp;

                int type = "'X'".equals(fault.getStringtype()) ? 0 : 1;
               tno.geoenergy.data.eclipsegrid.faults.FaultFace opmfault = new tno.geoenergy.data.eclipsegrid.faults.FaultFace(faultname,fp.ift+1, fp.jft+1, nz, type);
               faults.add(opmfault);


            }
            icount++;
        }
        return faults;
    }

    /**
     * Builds one FaultGeometry per corner list: it first gathers the distinct pillar positions
     * touched by each face, then creates a FaultPillar for each, spanning layers 0 to nz-1 with
     * the grid's default fault extent; only the first pillar of a list gets the true flag.
     */
    public static  ArrayList<FaultGeometry>  FaultCornersToGeometry(ArrayList<FaultCorners> corners, EclipseGrid egr) {
        ArrayList<FaultGeometry> faults = new ArrayList<>();
        int icount = 0;
        if (icount == 53)
            logger.debug("stop");
        for (FaultCorners fcorns : corners) {
            FaultGeometry fault = new FaultGeometry();
            fault.name = "FAULT_" + icount;
            // pillars, type and pos are parallel lists: every add and remove touches all three,
            // keeping entry i's position, face type and lower or upper role together.
            List<int[]> pillars = new ArrayList<>();
            List<String> type = new ArrayList<>();
            List<Integer> pos = new ArrayList<>();

            for (int indexf = 1; indexf < fcorns.size(); indexf++) { // first all faultpillars
                int[] ijmin = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf - 1));
                int[] ijmid = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf));
                FaultFace faultface = new FaultFace(ijmin, ijmid, 1);
                // The lower pillar takes the smaller i and the smaller j of the face's two pillar
                // positions; an X face ends one step further in j and a Y face one step further in
                // i, e.g. an X face with lower (4,7) gives upper (4,8).
                int ij_lower[] = {Math.min(faultface.fp.ih, faultface.fp.ift), Math.min(faultface.fp.jh, faultface.fp.jft)};
                int ij_upper[] = {0, 0};
                if (faultface.getStringtypeRaw().equalsIgnoreCase("X")) ij_upper[1] = 1;

                if (faultface.getStringtypeRaw().equalsIgnoreCase("Y")) ij_upper[0] = 1;

                ij_upper[0] += ij_lower[0];
                ij_upper[1] += ij_lower[1];
                // A pillar already listed is removed and re-added at the end with this face's type
                // and the lower role, so each position appears once, placed where it was last met
                // as a lower pillar.
                int il = lastIndexOfPillar(pillars, ij_lower);
                if (il >= 0) {
                    pillars.remove(il);
                    type.remove(il);
                    pos.remove(il);
                }
                pillars.add(ij_lower);
                type.add(faultface.getStringtypeRaw());
                pos.add(FaultPillar.LowerIndex);


                int iu = lastIndexOfPillar(pillars, ij_upper);
                // An upper pillar is added only if not yet listed and strictly below nx-1 in i and
                // ny-1 in j; an existing entry keeps its type and role.
                if (iu == -1 && ij_upper[0] < egr.nx - 1 && ij_upper[1] < egr.ny - 1) {
                    pillars.add(ij_upper);
                    type.add(faultface.getStringtypeRaw());
                    pos.add(FaultPillar.UpperIndex);
                }
            }

            for (int i = 0; i < pillars.size(); i++) {
                int[] pi = pillars.get(i);

                FaultPillar fp = new FaultPillar(pi[0], pi[1], 0, egr.nz - 1,
                        type.get(i), egr, egr.getDefaultFaultExtend(), i == 0, pos.get(i));

                fault.add(fp);

            }
              faults.add(fault);
            icount++;
        }
        return faults;
    }

    /**
     * Scans from the end and compares by content with Arrays.equals, returning the highest
     * matching index or -1 when absent; identity comparison would not match because every position
     * is a new array.
     */
    private static int lastIndexOfPillar(List<int[]> pillars, int[] ij) {
        for (int n = pillars.size() - 1; n >= 0; n--) {
            if (Arrays.equals(pillars.get(n), ij)) return n;
        }
        return -1;
    }

    /**
     * Bulk volume of each active cell: the sum of |det J| over 2x2x2 points at ±1/√3 (about
     * ±0.577) in each local direction, each with weight 1. Inactive cells keep volume 0.
     */
    public static void calcBulkVolmes(EclipseGrid egr) {
        int[][][] actnum = egr.getActnum();
        // Indexed [k][j][i], the reverse of actnum's [i][j][k] order.
        float[][][] bulkvolume = new float[egr.nz][egr.ny][egr.nx];
        egr.setBulkvolume_f (bulkvolume);

        int[] KMINMAXREF = {0, 1};
        for (int j = 0; j < egr.ny; j++) {
            for (int i = 0; i < egr.nx; i++) {
                for (int k = 0; k < egr.nz; k++) {
                    if (actnum[i][j][k] > 0) {
                        Matrix3d J = new Matrix3d();
                        int[] centerijk = new int[3];
                        centerijk[0] = i;
                        centerijk[1] = j;
                        centerijk[2] = k;
                        int halfwidthk[] = {0, 0, 0};

                        float volume = 0;

                        Point3d xi[] = egr.determineXi(centerijk, KMINMAXREF); //corners of the box

                        // gweight holds the two Gauss points, not weights; each weight is 1, so
                        // the eight |det J| values are simply summed. E.g. if J maps a reference
                        // cube of side 2 onto a 2 by 2 by 2 box, det J is 1 at every point and the
                        // cell volume is 8.
                        double gweight[] = {-1. / Math.sqrt(3.), 1. / Math.sqrt(3.)}; //gauss support points
                        for (int ii = 0; ii < 2; ii++) {
                            for (int jj = 0; jj < 2; jj++) {
                                for (int kk = 0; kk < 2; kk++) {
                                    double[] cxyz = new double[3];
                                    cxyz[0] = gweight[ii];
                                    cxyz[1] = gweight[jj];
                                    cxyz[2] = gweight[kk];
                                    egr.calcJfromIsoparametric(centerijk, halfwidthk, cxyz, J, xi);

                                    // The absolute value keeps the volume positive when the cell's
                                    // corner ordering gives a negative Jacobian; each term is
                                    // narrowed to float as it is added.
                                    volume += Math.abs(J.determinant());
                                }
                            }
                        }
                        bulkvolume[k][j][i] = volume;
                    }
                }
            }
        }

    }


    /**
     * Writes header comment lines, the FAULTS keyword, then for each fault a column comment line
     * and one record per pair of consecutive corners, a blank line after each fault and a closing
     * slash. The file is opened before any text is built; open and write errors are logged and
     * rethrown unchecked, while a close error is only logged.
     */
    public static void writefaults(String filename, EclipseGrid egr, ArrayList<FaultCorners> flist) {

        FileOutputStream StreamOut = null;
        StringBuffer strBuff = null;
        logger.debug("writing grdecl file " + filename);
        try {
            StreamOut = new FileOutputStream(filename);
        } catch (IOException e) {
            logger.error("Error opening output file: " + filename, e);
            throw new UncheckedIOException("Error opening output file: " + filename, e);
        }

        strBuff = new StringBuffer();

        // The zone is attached because the FULL style prints a zone name, which a LocalDateTime
        // does not carry.
        DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL)
                .withZone(ZoneId.systemDefault());
        strBuff.append("-- Format      : ECLIPSE fault data (ASCII) \r\n");
        strBuff.append("-- Exported by : JAVA MACRIS grid generator \r\n");
        strBuff.append("-- User name   : " + "jdoe" + " \r\n");
        strBuff.append("-- Date        : " + dtf.format(LocalDateTime.now()) + "\r\n");
        strBuff.append("-- Generated ] \r\n");
        strBuff.append("\r\n");
        strBuff.append("FAULTS \r\n");

        int icount = 0;
        for (FaultCorners fcorns : flist) {
            strBuff.append("-- NAME          IX1  IX2     IY1  IY2     IZ1  IZ2    FACE\r\n");

            //.      'F1'              47   47     24   24      1   20    'X'       /

            String faultname = "FAULT_" + icount;

            for (int indexf = 1; indexf < fcorns.size(); indexf++) {
                int[] ijmin = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf - 1));
                int[] ijmid = FaultCorners.convertIndex2CornerLine(fcorns.get(indexf));


                FaultFace fault = new FaultFace(ijmin, ijmid, 1);
                FaultPillar fp = fault.fp;

                String namefault = "'" + faultname + "'";
                String stringtype = fault.getStringtype();
                // Each record covers one position: ix1 equals ix2 and iy1 equals iy2, taken from
                // the face pillar's 0-based indices plus 1, over all layers 1 to nz; e.g. ift 9,
                // jft 3 and nz 12 give 10 10 4 4 1 12.
                int ix1 = fp.ift + 1;
                int ix2 = fp.ift + 1;
                int iy1 = fp.jft + 1;
                int iy2 = fp.jft + 1;
                int iz1 = 1;
                int iz2 = egr.nz;
                strBuff.append(namefault + " " + ix1 + " " + ix2 + " " + iy1 + " " + iy2 + " " + iz1 + " " + iz2 + " " + stringtype + " /\r\n");


            }
            strBuff.append("\r\n");

            icount++;
        }

        strBuff.append(" /\r\n");


        String Str = strBuff.toString();
        // getBytes uses the platform default charset, which matters only for non-ASCII characters
        // such as a localized date may contain.
        byte[] byteDataOut = Str.getBytes();

        try {
            StreamOut.write(byteDataOut);

        } catch (IOException e) {
            logger.error("Error writing to output file " + filename, e);
            throw new UncheckedIOException("Error writing to output file " + filename, e);
        }

        strBuff = new StringBuffer();

        try {
            StreamOut.close();
        } catch (IOException e) {
            logger.error( "Ex" , e );
        }
    }

    /**
     * Marks a fault between position (i,j) and its +i neighbour (face 0) and its +j neighbour
     * (face 1) when any layer's facing depths differ by more than 1e-5; i and j stop at nx-2 and
     * ny-2 so both neighbours exist. For each fault a FaultPillar and FaultFace of type X+ or Y+
     * are built.
     */
    public void detectFaults(EclipseGrid egr, boolean checkactnum) {
        double tiny = 1.e-5;
        int[][][] actnum = egr.getActnum();

        for (int i = 0; i < egr.nx - 1; i++) {
            for (int j = 0; j < egr.ny - 1; j++) {
                ZcornLine zcl1 = egr.getZcornLine()[i][j];
                for (int face = 0; face < 2; face++) {
                    boolean okfault = false;
                    int inext = i + 1;
                    int jnext = j;
                    // index picks which zc entries face each other: for face 0, entries 1 and 3 of
                    // (i,j) against 0 and 2 of (i+1,j); face 1 uses entries 2 and 3 of (i,j)
                    // against 0 and 1 of (i,j+1).
                    int index[][] = {{1, 3}, {0, 2}};

                    // zcl2 defaults to the +i neighbour and is replaced for face 1.
                    ZcornLine zcl2 = egr.getZcornLine()[inext][j];
                    if (face == 1) {
                        inext = i;
                        jnext = j + 1;
                        index[0][0] = 2;
                        index[0][1] = 3;
                        index[1][0] = 0;
                        index[1][1] = 1;
                        zcl2 = egr.getZcornLine()[i][jnext];
                    }

                    double[][][] zcorn = new double[2][2][];
                    for (int ii = 0; ii < 2; ii++) {
                        for (int jj = 0; jj < 2; jj++) {
                            if (ii == 0)
                                zcorn[ii][jj] = zcl1.zc[index[ii][jj]];
                            else zcorn[ii][jj] = zcl2.zc[index[ii][jj]];
                        }
                    }

                    // Entries 2k and 2k+1 hold the two depths of layer k; a single difference such
                    // as 0.5 in one layer marks the fault even if all others match. && binds
                    // tighter than ||, so the actnum test is skipped entirely when checkactnum is
                    // false.
                    for (int k = 0; k < egr.nz; k++) {
                        if (!checkactnum || actnum[i][j][k] > 0 && actnum[inext][jnext][k] > 0) { // active cells
                            okfault = okfault || Math.abs(zcorn[0][0][k * 2] - zcorn[1][0][k * 2]) > tiny
                                    || Math.abs(zcorn[0][1][k * 2] - zcorn[1][1][k * 2]) > tiny
                                    || Math.abs(zcorn[0][0][k * 2 + 1] - zcorn[1][0][k * 2 + 1]) > tiny
                                    || Math.abs(zcorn[0][1][k * 2 + 1] - zcorn[1][1][k * 2 + 1]) > tiny;
                        }
                    }
                    if (okfault) {
                        if (face == 0) {
                            FaultPillar fp = new FaultPillar(i, j, 0, egr.nz, "X+");
                            FaultFace ff = new FaultFace(fp);
                            // The j loop stops at ny-2, so a face on that row is also built one
                            // step further in j.
                            if (j == egr.ny - 2) {
                                FaultPillar fp_end = new FaultPillar(i, j + 1, 0, egr.nz, "X+");
                                ff = new FaultFace(fp_end);
                            }

                        } else {
                            FaultPillar fp = new FaultPillar(i, j, 0, egr.nz, "Y+");
                            FaultFace ff = new FaultFace(fp);

                            // Likewise the i loop stops at nx-2, so a face there is also built one
                            // step further in i.
                            if (i == egr.nx - 2) {
                                FaultPillar fp_end = new FaultPillar(i + 1, j, 0, egr.nz, "Y+");
                                ff = new FaultFace(fp_end);
                            }
                        }
                    }
                }
            }
        }
    }

}
