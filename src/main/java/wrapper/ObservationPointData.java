/*
 * Holds an ordered list of ObservationPoint objects and moves them between memory, database rows,
 * CSV or binary tables handled by the TableFD base, and plain text streams. Points come from
 * stress sources, from a ResultSet or from a saved table. The per-point stress calculations are
 * then run over the whole list by this class. For saving, convert2Data flattens every point into
 * the 30 colNames columns, with stresses in MPa and displacement in cm, and the table readers undo
 * those scalings. Static helpers split the list into groups by fault and pillar, which works only
 * when each group's points are consecutive, and merge the groups back.
 */
package wrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tensor.TensorCombine;
import tensor.TensorUtils;

import tno.geoenergy.data.FaultPillar;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.tableutil.TableFD;

public class ObservationPointData extends TableFD
{
    private static final Logger logger = LoggerFactory.getLogger(ObservationPointData.class);

    /**
     * Order matters: spacing, end-point scenario ratios and the split helpers all read points by
     * index and treat neighbours in this Vector as neighbours along the line.
     */
    Vector<ObservationPoint> obsdatacontainer = new Vector<ObservationPoint>();

    public Vector<ObservationPoint> getObsdatacontainer() {
        return obsdatacontainer;
    }

    /**
     * One shared unseeded generator for every instance, so noisy stress increments differ from run
     * to run.
     */
    public static Random RAN = new Random();

    /**
     * These are the class's own mode codes for save and the file constructor. They are mapped onto
     * TableFD.CSV or BINARY before any read or write, and BOTH is only meaningful for save.
     */
    public static int CSV = 0;
    public static int BIN = 1;
    public static int BOTH = 2;

    /**
     * Caches filled by the getters below. Each array gets its length from the point count at its
     * first call and is then refilled in place, so points added later are not reflected in it.
     */
    public double[] csini = null;
    public double[] dcs = null;
    public double[] dxnew = null;
    public double[] dxnew_x = null;
    public double[] stressdrop = null;
    public boolean[] is_salt = null;
    public boolean[] is_aseismic = null;

    /**
     * Must be set before either scenario method runs, since both read its azimuth and dip to build
     * the fault normal.
     */
    public AzimDip ad = null;

    /**
     * Maps a scenario key to the ratio built from the first and last points. It is cleared and
     * rebuilt on each scenario call, and the LinkedHashMap keeps the key order of the input map.
     */
    public LinkedHashMap<Integer, InitialStressRatio> InitialStressScenario = new LinkedHashMap<Integer, InitialStressRatio>();


    public ObservationPointData() {
    }

    /**
     * Takes the first n points of opd as the same ObservationPoint objects, not copies, so
     * changing a point through either set changes it in both. n must not exceed opd.size().
     */
    public ObservationPointData(ObservationPointData opd, int n) {
        for (int i = 0; i < n; i++) {
            obsdatacontainer.add(opd.get(i));
        }
    }

    /**
     * Appends the other set's point objects by reference, after the points already held.
     */
    public void addAll(ObservationPointData opd) {
        obsdatacontainer.addAll(opd.getObsdatacontainer());
    }

    /**
     * Parallel to colTypes, and the index order matches the s[i][k] assignments in convert2Data.
     * Any new column needs an entry in all three places.
     */
    public static String colNames[] = new String[]{"X", "Y", "Z", "UZ[cm]", "SX[MPa]", "SY[MPa]", "SV[MPa]", "SXY[MPa]", "SXZ[MPa]", "SYZ[MPa]",
            "DCS[Mpa]", "CSINI[MPa]", "FAULT_DP[MPa]", "FAULT_DP_INI[MPa]", "SNEFF[MPa]", "SS[MPa]", "SNREF[MPa]", "SSREF[MPa]", "FSCINI[-]", "FSC[-]", "Pillar_ID", "Fault_ID", "Footwall-k", "Hangingwall-k", "SALT", "Footwall-dpini[MPa]", "Hangingwall-dpini[MPa]", "Footwall-dp[MPa]", "Hangingwall-dp[MPa]", "Eratio"};
    public static int colTypes[] = new int[]{DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE,
            DOUBLE, DOUBLE, INT, INT, INT, INT, BOOLEAN, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE};

    public int[] getColTypes() {
        return colTypes;
    }

    public String[] getColNames() {
        return colNames;
    }

    /**
     * Builds one string row per point, in colNames order, and hands the table to TableFD through
     * setData before save writes it. Stresses have their sign flipped and are divided by 1e6 to
     * give MPa.
     */
    public void convert2Data() {
        String[][] s = new String[obsdatacontainer.size()][getColNames().length];
        setData(s);
        for (int i = 0; i < obsdatacontainer.size(); i++) {
            ObservationPoint p = obsdatacontainer.get(i);
            s[i][0] = String.valueOf(p.x.x);
            s[i][1] = String.valueOf(p.x.y);
            s[i][2] = String.valueOf(p.x.z);
            // Example: u.z = 0.05 m becomes "5.0" in UZ[cm], and sii.x = -2.0e7 becomes "20.0" in
            // SX[MPa].
            s[i][3] = String.valueOf(p.u.z * 100.0);
            s[i][4] = String.valueOf(-p.sii.x / 1.0e6);
            s[i][5] = String.valueOf(-p.sii.y / 1.0e6);
            s[i][6] = String.valueOf(-p.sii.z / 1.0e6);
            s[i][7] = String.valueOf(-p.sij.x / 1.0e6);
            s[i][8] = String.valueOf(-p.sij.y / 1.0e6);
            s[i][9] = String.valueOf(-p.sij.z / 1.0e6);
            s[i][10] = String.valueOf(p.outputs[6].z / 1.0e6); //DCS
            s[i][11] = String.valueOf(-p.dcsref / 1.0e6); //CSini
            s[i][12] = String.valueOf(p.outputs[6].y / 1.0e6); //fault_dp
            s[i][13] = String.valueOf(p.outputs[9].z / 1.0e6); //fault_dpini
            s[i][14] = String.valueOf(p.outputs[9].x / 1.0e6); //sneff
            s[i][15] = String.valueOf(p.outputs[9].y / 1.0e6); //ss
            s[i][16] = String.valueOf(p.snref / 1.0e6); //SNREF
            s[i][17] = String.valueOf(p.ssref / 1.0e6); //SSREF
            s[i][18] = String.valueOf(p.fscini); // FSCINI
            s[i][19] = String.valueOf(p.fsc); // FSC
            s[i][20] = String.valueOf(p.pillarid); //Pillar_ID
            s[i][21] = String.valueOf(p.faultid); // Fault_ID
            // hw_k goes into the Footwall-k column and fw_k into Hangingwall-k. The file
            // constructor reads these columns back crosswise, so each field comes back to itself.
            s[i][22] = String.valueOf(p.hw_k);// Footwall-k
            s[i][23] = String.valueOf(p.fw_k);// Hangingwall-k
            s[i][24] = String.valueOf(p.is_salt); //SALT
            s[i][25] = String.valueOf(p.dp_ini_fw / 1.0e6); //Footwall-dpini[MPa]
            s[i][26] = String.valueOf(p.dp_ini_hw / 1.0e6); //Hangingwall-dpini[MPa]
            s[i][27] = String.valueOf(p.dp_fw / 1.0e6); //Footwall-dp[MPa]
            s[i][28] = String.valueOf(p.dp_hw / 1.0e6); //Hangingwall-dp[MPa]
            s[i][29] = String.valueOf(p.eratio);

        }


    }

    /**
     * Makes one observation per stress source, placed at the source position, and copies final_u
     * and SS into outputs slots 7 and 8.
     */
    public ObservationPointData(StressSourceData ssd, int nobs) {
        for (int i = 0; i < ssd.size(); i++) {
            StressSource ss = ssd.get(i);
            Vector3d vc = new Vector3d(ss.x);
            Vector3d updip = new Vector3d(ss.vdip);
            Vector3d upstrike = new Vector3d(ss.vstrike);
            Vector3d upnormal = new Vector3d(ss.vnormal);
            // Each offset vector is scaled by zero, so the three add calls leave vc equal to ss.x.
            updip.scale(ss.width * 0.0);
            upstrike.scale(ss.length * 0.0);
            upnormal.scale((ss.length + ss.width) * 0.0);
            vc.add(updip);
            vc.add(upstrike);
            vc.add(upnormal);

            // The sign of nobs picks the kind of point. Positive gives a plane with nobs points,
            // zero gives a single ObservationPoint, and negative gives a GL plane with -nobs
            // points. For example, nobs = -4 builds ObservationPointPlaneGL with 4.
            if (nobs > 0) {
                ObservationPointPlane op1 = new ObservationPointPlane(vc, ss.azim, ss.dip, ss.length, ss.width, nobs);
                obsdatacontainer.add(op1);
                op1.final_u = ss.final_u;
                op1.outputs[7] = op1.final_u;
                op1.outputs[8] = ss.SS;
                logger.debug("Plane observation from stress source  " + ss.x + "L" + ss.length + "W" + ss.width + " location " + op1.x);
            } else if (nobs == 0) {
                ObservationPoint op1 = new ObservationPoint(vc);
                obsdatacontainer.add(op1);
                op1.final_u = ss.final_u;
                op1.outputs[7] = op1.final_u;
                op1.outputs[8] = ss.SS;
            } else if (nobs < 0) {
                ObservationPointPlaneGL op1 = new ObservationPointPlaneGL(vc, ss.azim, ss.dip, ss.length, ss.width, -nobs);
                obsdatacontainer.add(op1);
                op1.final_u = ss.final_u;
                op1.outputs[7] = op1.final_u;
                op1.outputs[8] = ss.SS;
                logger.debug("PlaneGL observation from stress source  " + ss.x + "L" + ss.length + "W" + ss.width + " location " + op1.x);
            }


        }
    }

    /**
     * Reads rows in result order and converts MPa back to Pa, cm back to m, and flips the stress
     * sign. A SQLException is only logged, so the points read before the failure stay in the list.
     */
    public ObservationPointData(ResultSet rs, boolean keep_dp_ini, double rho_water_calc, double rho_water) {
        try {
            double lastdpini_fw = 0;
            double lastdpini_hw = 0;
            int lastpillarid = -1;
            int lastfaultid = -1;
            // A density difference under 0.001 counts as no change, so dpini values are then used
            // as stored.
            boolean need_correct = Math.abs(rho_water_calc - rho_water) > 0.001;

            // Rows must arrive grouped by pillar and fault, because the last non-zero dpini is
            // carried only through a consecutive run of the same pillarid and faultid.
            while (rs.next()) {
                ObservationPoint op = new ObservationPoint(new Vector3d(rs.getDouble("X"), rs.getDouble("Y"), rs.getDouble("Z")));
                // Example: UZ = 5 cm gives u.z = 0.05 m, and SX = 20 MPa gives m00 = -2.0e7 Pa.
                op.u.z = rs.getDouble("UZ") * 0.01;
                op.stress_change.m00 = rs.getDouble("SX") * -1.0e6;
                op.stress_change.m11 = rs.getDouble("SY") * -1.0e6;
                op.stress_change.m22 = rs.getDouble("SV") * -1.0e6;
                op.stress_change.m01 = rs.getDouble("SXY") * -1.0e6;
                op.stress_change.m02 = rs.getDouble("SXZ") * -1.0e6;
                op.stress_change.m12 = rs.getDouble("SYZ") * -1.0e6;
                // Only the upper triangle is stored in the table, so the lower triangle is
                // mirrored to keep the tensor symmetric.
                op.stress_change.m10 = op.stress_change.m01;
                op.stress_change.m20 = op.stress_change.m02;
                op.stress_change.m21 = op.stress_change.m12;

                // Fault_dT, OBS_ID and the strain columns are optional. A missing column throws,
                // the exception is swallowed, and the field keeps its default. Inside the strain
                // block, columns read before a failure are kept.
                try {
                    op.fault_dt = rs.getDouble("Fault_dT");
                } catch (Exception e) {
                }

                op.fault_dp = rs.getDouble("Fault_dp") * 1.0e6;
                op.fault_dp_ini = rs.getDouble("Fault_dpini") * 1.0e6;
                op.outputs[9].x = rs.getDouble("SNEFF"); //SigNEffect
                op.outputs[9].y = rs.getDouble("SS");   //ShearStress ini
                op.outputs[9].z = op.fault_dp_ini;
                op.outputs[6].y = op.fault_dp; //Fluid Pressure
                op.outputs[6].z = rs.getDouble("DCS") * 1.0e6; //Delta Coulomb Stress

                op.dcsref = rs.getDouble("CSINI") * -1.0e6; //CSINI in Pa

                op.sii.x = op.stress_change.m00;
                op.sii.y = op.stress_change.m11;
                op.sii.z = op.stress_change.m22;
                op.sij.x = op.stress_change.m01;
                op.sij.y = op.stress_change.m02;
                op.sij.z = op.stress_change.m12;

                op.pillarid = rs.getInt("PILLAR_ID");
                op.faultid = rs.getInt("FAULT_ID");

                try {
                    op.obsid = rs.getInt("OBS_ID");
                } catch (Exception e) {
                }

                try {
                    op.eii.x = rs.getDouble("EX");
                    op.eii.y = rs.getDouble("EY");
                    op.eii.z = rs.getDouble("EZ");
                    op.eij.x = rs.getDouble("EXY");
                    op.eij.y = rs.getDouble("EXZ");
                    op.eij.z = rs.getDouble("EYZ");
                } catch (Exception e) {
                }

                // A new pillar or fault starts a new run, so a below-layer point never inherits a
                // dpini from a different pillar.
                if (op.pillarid != lastpillarid || op.faultid != lastfaultid) {
                    lastdpini_fw = 0;
                    lastdpini_hw = 0;
                }
                op.fw_k = rs.getInt("Footwall_k");
                op.hw_k = rs.getInt("Hangingwall_k");
                op.is_salt = rs.getInt("Salt") > 0;
                op.dp_fw = rs.getDouble("Footwall_dp") * 1.0e6;
                op.dp_hw = rs.getDouble("Hangingwall_dp") * 1.0e6;

                // Without keep_dp_ini both initial pressures are zero, and the carry-over state is
                // left untouched.
                if (!keep_dp_ini) {
                    op.dp_ini_fw = 0;
                    op.dp_ini_hw = 0;
                } else {
                    // Correction example: rho_water = 1050, rho_water_calc = 1000, z = -2000 m
                    // gives -(50) * 9.81 * (-2000) = +981000 Pa added. A zero dpini is left at
                    // zero and is not corrected.
                    op.dp_ini_fw = rs.getDouble("Footwall_dpini") * 1.0e6;
                    op.dp_ini_hw = rs.getDouble("Hangingwall_dpini") * 1.0e6;

                    //If water density changed during the run, then update also the dpini
                    // correct only on correction in fluid density.
                    if (need_correct && op.dp_ini_fw != 0)
                        op.dp_ini_fw += -(rho_water - rho_water_calc) * 9.81 * op.x.z;
                    if (op.dp_ini_fw != 0) lastdpini_fw = op.dp_ini_fw;
                    if (need_correct && op.dp_ini_hw != 0)
                        op.dp_ini_hw += -(rho_water - rho_water_calc) * 9.81 * op.x.z;
                    if (op.dp_ini_hw != 0) lastdpini_hw = op.dp_ini_hw;
                    // below the layer, a missing dpini takes the last non-zero value of this pillar
                    if (op.fw_k == FaultPillar.IBELOW && op.dp_ini_fw == 0)
                        op.dp_ini_fw = lastdpini_fw;
                    if (op.hw_k == FaultPillar.IBELOW && op.dp_ini_hw == 0)
                        op.dp_ini_hw = lastdpini_hw;
                    // These ids are updated only in this branch, which is the only place they are
                    // compared with while carrying values forward.
                    lastpillarid = op.pillarid;
                    lastfaultid = op.faultid;
                }

                op.eratio = rs.getDouble("Eratio");
                // Eratio is required. A missing column throws SQLException, which ends reading at
                // this row.
                obsdatacontainer.add(op);


            }
        } catch (SQLException e) {
            logger.error("Ex", e);
        }
    }

    /**
     * Only CSV or BIN choose a file name here. The name is pillardatabin plus ".csv" or ".bin",
     * matching what save writes for the same base name.
     */
    public ObservationPointData(String pillardatabin, int readMode) {
        if (readMode == CSV) {
            setFilename(pillardatabin + ".csv");
            setReadwritemode(TableFD.CSV);
        }
        if (readMode == BIN) {
            setFilename(pillardatabin + ".bin");
            setReadwritemode(BINARY);
        }
        // After reading, columns are fetched by header name, so the file's column order does not
        // matter but the names must match colNames exactly, including "DCS[Mpa]".
        readdata();

        double x[] = null;
        double y[] = null;
        double z[] = null;

        double u[] = null;

        double m00[] = null;
        double m11[] = null;
        double m22[] = null;
        double m01[] = null;
        double m02[] = null;
        double m12[] = null;

        double dpinif[] = null;
        double dpf[] = null;
        double sn[] = null;
        double ss[] = null;

        //ObsData
        double dcsref[] = null;
        int faultid[] = null;
        int pillarid[] = null;
        int khang[] = null;
        int kfoot[] = null;
        double dcs[] = null;
        boolean isinsalt[] = null;
        double fdpini[] = null;
        double hdpini[] = null;
        double fdp[] = null;
        double hdp[] = null;
        double er[] = null;


        try {
            x = parseDouble(getColNames()[0], true);  //X
            y = parseDouble(getColNames()[1], true);  //Y
            z = parseDouble(getColNames()[2], true);  //Z

            u = parseDouble("UZ[cm]", true);//UZ[cm]

            m00 = parseDouble("SX[MPa]", true);
            m11 = parseDouble("SY[MPa]", true);
            m22 = parseDouble("SV[MPa]", true);
            m01 = parseDouble("SXY[MPa]", true);
            m02 = parseDouble("SXZ[MPa]", true);
            m12 = parseDouble("SYZ[MPa]", true);

            dpinif = parseDouble("FAULT_DP_INI[MPa]", true);
            dpf = parseDouble("FAULT_DP[MPa]", true);
            sn = parseDouble("SNEFF[MPa]", true);
            ss = parseDouble("SS[MPa]", true);


            // khang holds the Footwall-k column and ends up in hw_k, which is where convert2Data
            // took it from.
            khang = parseInt("Footwall-k", true);
            kfoot = parseInt("Hangingwall-k", true);

            faultid = parseInt("Fault_ID", true);
            pillarid = parseInt("Pillar_ID", true);
            dcs = parseDouble("DCS[Mpa]", true);
            dcsref = parseDouble("CSINI[MPa]", true);
            isinsalt = parseBoolean("SALT", true);

            fdpini = parseDouble("Footwall-dpini[MPa]", true);
            hdpini = parseDouble("Hangingwall-dpini[MPa]", true);
            fdp = parseDouble("Footwall-dp[MPa]", true);
            hdp = parseDouble("Hangingwall-dp[MPa]", true);
            er = parseDouble("Eratio", true);


        } catch (Exception e) {
            logger.error("Ex", e);
        }
        // The point count comes from the X column, and every other column array is indexed up to
        // the same length.
        int n = x.length;

        for (int i = 0; i < n; i++) {

            ObservationPoint op = new ObservationPoint(new Vector3d(x[i], y[i], z[i]));

            op.u.z = u[i] * 0.01; //cm->m
            op.stress_change.m00 = -m00[i] * 1.0e6;
            op.stress_change.m11 = -m11[i] * 1.0e6;
            op.stress_change.m22 = -m22[i] * 1.0e6;
            op.stress_change.m01 = -m01[i] * 1.0e6;
            op.stress_change.m02 = -m02[i] * 1.0e6;
            op.stress_change.m12 = -m12[i] * 1.0e6;
            op.stress_change.m10 = op.stress_change.m01;
            op.stress_change.m20 = op.stress_change.m02;
            op.stress_change.m21 = op.stress_change.m12;

            op.fault_dp = dpf[i] * 1.0e6;
            op.fault_dp_ini = dpinif[i] * 1.0e6;
            op.outputs[9].x = sn[i]; //SigNEffect
            op.outputs[9].y = ss[i];   //ShearStress
            op.outputs[9].z = op.fault_dp_ini;
            op.outputs[6].y = op.fault_dp; //Fluid Pressure
            op.outputs[6].z = dcs[i] * 1.0e6; //Calculated DCS
            op.dcsref = -dcsref[i] * 1.0e6; // don't forget the (-) sign!!!

            op.sii.x = op.stress_change.m00;
            op.sii.y = op.stress_change.m11;
            op.sii.z = op.stress_change.m22;
            op.sij.x = op.stress_change.m01;
            op.sij.y = op.stress_change.m02;
            op.sij.z = op.stress_change.m12;

            op.pillarid = pillarid[i];
            op.faultid = faultid[i];
            op.fw_k = kfoot[i];
            op.hw_k = khang[i];
            op.is_salt = isinsalt[i];

            op.dp_fw = fdp[i] * 1.0e6;
            op.dp_hw = hdp[i] * 1.0e6;
            op.dp_ini_fw = fdpini[i] * 1.0e6;
            op.dp_ini_hw = hdpini[i] * 1.0e6;
            op.eratio = er[i];


            obsdatacontainer.add(op);
        }
    }

    /**
     * Gives each point a length along the line: the mean of its two neighbour gaps, and the single
     * gap at each end. It needs at least two points and is computed only once, then kept.
     */
    public double[] getSpacings() {
        if (dxnew == null) {
            double[] dx = new double[obsdatacontainer.size() - 1];
            for (int i = 0; i < dx.length; i++) {

                Vector3d v = new Vector3d();
                v.sub(get(i + 1).x, get(i).x);
                dx[i] = v.length();
            }
            // Example: points at 0, 10 and 30 m give gaps [10, 20] and spacings [10, 15, 20], with
            // the middle one 0.5 * (10 + 20).
            dxnew = new double[obsdatacontainer.size()];
            dxnew[0] = dx[0];
            dxnew[dxnew.length - 1] = dx[dx.length - 1];
            for (int i = 1; i < dx.length; i++) {
                dxnew[i] = 0.5 * (dx[i - 1] + dx[i]);
            }
        }
        return dxnew;
    }

    /**
     * Positions of point centres along the line, summing half of each adjacent spacing. For
     * spacings [10, 15, 20] this gives [0, 12.5, 30]. It returns null until getSpacings has run.
     */
    public double[] getCumulativeSpacings() {
        if (dxnew != null) {
            if (dxnew_x == null) {
                dxnew_x = new double[obsdatacontainer.size()];
            }
            for (int i = 0; i < dxnew.length; i++) {
                if (i == 0) dxnew_x[i] = 0.0;
                else dxnew_x[i] = dxnew_x[i - 1] + 0.5 * dxnew[i - 1] + 0.5 * dxnew[i];
            }

            return dxnew_x;
        }
        else return null;
    }

    /**
     * Returns the stored delta Coulomb stress in Pa from outputs[6].z, not the MPa value written
     * to files.
     */
    public double[] getDcs() {
        if (dcs == null) {
            dcs = new double[obsdatacontainer.size()];
        }
        for (int i = 0; i < dcs.length; i++) {
            ObservationPoint op = get(i);
            dcs[i] = op.outputs[6].z;
        }
        return dcs;
    }

    public double[] getCsini() {
        if (csini == null) {
            csini = new double[obsdatacontainer.size()];
        }
        for (int i = 0; i < csini.length; i++) {
            ObservationPoint op = get(i);
            csini[i] = -op.dcsref;
        }
        return csini;
    }

    /**
     * Writes into the same csini array as the no-argument version, so calling either overwrites
     * the other's result. Example: dcsref = -3.0e6 with cohesion 1.0e6 gives 4.0e6.
     */
    public double[] getCsini(double cohesion) {
        if (csini == null) {
            csini = new double[obsdatacontainer.size()];
        }
        for (int i = 0; i < csini.length; i++) {
            ObservationPoint op = get(i);
            csini[i] = -op.dcsref+cohesion;
        }
        return csini;
    }

    public boolean[] getIsSalt() {
        if (is_salt == null) {
            is_salt = new boolean[obsdatacontainer.size()];
        }
        for (int i = 0; i < is_salt.length; i++) {
            ObservationPoint op = get(i);
            is_salt[i] = op.is_salt;
        }
        return is_salt;
    }

    public boolean[] getIsAseismic() {
        if (is_aseismic == null) {
            is_aseismic = new boolean[obsdatacontainer.size()];
        }
        for (int i = 0; i < is_aseismic.length; i++) {
            ObservationPoint op = get(i);
            is_aseismic[i] = op.is_aseismic;
        }
        return is_aseismic;
    }

    public ObservationPoint get(int i) {
        return obsdatacontainer.get(i);
    }

    public int size() {
        return obsdatacontainer.size();
    }

    public void add(ObservationPoint op) {
        obsdatacontainer.add(op);
    }

    public void clear() {
        obsdatacontainer.clear();
    }

    public void output() {
        logger.debug(" observation points [x,y,z,  uz, ez, sz ]");
        for (int i = 0; i < this.size(); i++) {
            ObservationPoint op = get(i);
            op.output();
        }
    }

    /**
     * Runs the per-point calculation with a null zone voxet, zero numeric arguments, and one empty
     * list passed for both list parameters. The overload below differs only in passing zone.
     */
    public void getDcs(double azim, double dip, double frictionangle, double frictionangledrop, Matrix3d insitustressgradient, FaultPillar pil) {
        List<Integer> empty = new ArrayList<Integer>();

        for (int i = 0; i < size(); i++) {
            ObservationPoint op = get(i);
            op.getDcs(azim, dip, frictionangle, frictionangledrop, insitustressgradient, pil, false, null, 0, 0, 0, 0, null, empty, empty);
        }
    }

    public void getDcs(double azim, double dip, double frictionangle, double frictionangledrop, Matrix3d insitustressgradient, FaultPillar pil, Voxet zone) {
        List<Integer> empty = new ArrayList<Integer>();

        for (int i = 0; i < size(); i++) {
            ObservationPoint op = get(i);
            op.getDcs(azim, dip, frictionangle, frictionangledrop, insitustressgradient, pil, false, null, 0, 0, 0, 0, zone, empty, empty);
        }
    }

    public double[] getStressdrop() {
        if (stressdrop == null) {
            stressdrop = new double[obsdatacontainer.size()];
        }
        for (int i = 0; i < stressdrop.length; i++) {
            ObservationPoint op = get(i);
            stressdrop[i] = op.stressdrop;
        }
        return this.stressdrop;
    }

    /**
     * Needs ad set and at least one point. With a single point, op0 and op1 are the same object.
     */
    public void getDcsFromStressScenario(double frictionangle, double frictionangledrop, LinkedHashMap<Integer, Matrix3d> insitustressgradient, FaultPillar pil, boolean use_e_contrast, Voxet vcm, double e_reservoir, double e_overburden, double e_underburden, double v, Voxet vzone, List<Integer> impermeable_zones, List<Integer> stressabsorb_zones, ObservationPoint.PressureScenario default_pressure_mode) {
        Vector3d norm = TectonicStress.getNormal(ad.getAzim(), ad.getDip());
        norm.scale(-1);
        InitialStressScenario.clear();
        // For each gradient, both end points are evaluated against the negated normal just before
        // the ratio is built from them, so each ratio is made from that gradient's end-point
        // state.
        for (Map.Entry<Integer, Matrix3d> entry : insitustressgradient.entrySet()) {
            ObservationPoint op0 = get(0);
            ObservationPoint op1 = get(size() - 1);

            op0.getTRef(norm, entry.getValue());
            op1.getTRef(norm, entry.getValue());
            InitialStressRatio isr = new InitialStressRatio(op0, op1, entry.getValue());
            InitialStressScenario.put(entry.getKey(), isr);

        }
        // The per-point pass comes after all scenario ratios exist, because each point receives
        // the complete map.
        for (int i = 0; i < size(); i++) {
            ObservationPoint op = get(i);
            op.getDcsFromStressScenario(InitialStressScenario, frictionangle, frictionangledrop, norm, pil, use_e_contrast, vcm, e_reservoir, e_overburden, e_underburden, v, vzone, impermeable_zones, stressabsorb_zones,default_pressure_mode);
        }
    }

    /**
     * Same end-point construction as getDcsFromStressScenario, but each point is then evaluated
     * with only the reservoir modulus, Poisson value and friction terms.
     */
    public void getDcsFromEndPointsStressScenario(double e_reservoir, double v, double frictionangle, double frictionangledrop, Map<Integer, Matrix3d> insitustressgradient) {
        Vector3d norm = TectonicStress.getNormal(ad.getAzim(), ad.getDip());
        norm.scale(-1); //from compression +

        //We assume the scenario keeps the stress ration at the reference point from endpoint to endpint.
        InitialStressScenario.clear();
        for (Map.Entry<Integer, Matrix3d> entry : insitustressgradient.entrySet()) {
            ObservationPoint op0 = get(0);
            ObservationPoint op1 = get(size() - 1);

            op0.getTRef(norm, entry.getValue());
            op1.getTRef(norm, entry.getValue());
            InitialStressRatio isr = new InitialStressRatio(op0, op1, entry.getValue());
            InitialStressScenario.put(entry.getKey(), isr);
        }
        //Interpolate along entire range
        for (int i = 0; i < size(); i++) {
            ObservationPoint op = get(i);
            op.getDcsFromEndPointsStressScenario(InitialStressScenario, e_reservoir, v, frictionangle, frictionangledrop, norm);
        }

    }


    /**
     * Pairs points by index with the along-strike set, which must hold at least size() points.
     * Stress is replaced by the TensorCombine weighted sum of both tensors.
     */
    public void mergeStressTensor(ObservationPointData observationPointDataAlongStrike, Vector3d n, Vector3d v) {
        TensorCombine tc = new TensorCombine(n, v);
        for (int i = 0; i < size(); i++) {

            ObservationPoint op = get(i);
            ObservationPoint op_s = observationPointDataAlongStrike.get(i);


            Matrix3d e_op = TensorUtils.symetricTensor(op.sii, op.sij);
            Matrix3d e_op_s = TensorUtils.symetricTensor(op_s.sii, op_s.sij);
            Matrix3d e = tc.getWeightedSumTensor(e_op, e_op_s);

            Vector3d merged[] = TensorUtils.symetricTensorAsVectors(e);

            op.sii = merged[0];
            op.sij = merged[1];

            //compute strain as well
            Matrix3d stressMatrix = TensorUtils.symetricTensor(op.sii, op.sij);
            // Strain is derived again from the merged stress and overwrites whatever eii and eij
            // held, so stress and strain stay consistent.
            Matrix3d strainMatrix = TectonicStress.SfoPR.getStrainFromStress(stressMatrix);
            Vector3d strain[] = TensorUtils.symetricTensorAsVectors(strainMatrix);
            op.eii = strain[0];
            op.eij = strain[1];
        }
    }

    /**
     * Points are paired by index with opd_rupture_copy, and each point draws its own random
     * factor.
     */
    public void incrementStressChange(ObservationPointData opd_rupture_copy, double scale, double noise) {
        for (int i = 0; i < size(); i++) {
            ObservationPoint op = get(i);
            ObservationPoint opcopy = opd_rupture_copy.get(i);
            // The factor is uniform in [scale * (1 - noise/2), scale * (1 + noise/2)). For
            // example, scale 1 and noise 0.2 give a value between 0.9 and 1.1. With noise 0 the
            // factor is exactly scale.
            op.incrementStressChange(opcopy, scale * (1.0 - 0.5 * noise + noise * RAN.nextDouble()));
        }
    }

    /**
     * Applies the same tensor and the same scale to every point, with no noise.
     */
    public void incrementTectonicStress(Matrix3d deltastress, double scale) {

        for (int i = 0; i < size(); i++) {
            ObservationPoint op = get(i);
            op.incrementStressChange(deltastress, scale);
        }
    }

    /**
     * mkdir creates only the last directory level, so basename must already exist. If it fails,
     * the writer is still called.
     */
    public static void outputPlaneCSV(ObservationPoint[][] gopXZ, String basename, String subdir, int loadnumber) {

        String dir = basename + subdir + "/";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        ObservationPoint.writeOutputGridCSV(gopXZ, dir, loadnumber);
    }

    /**
     * Writes one grid file for every combination of first index 0 to 8 and second index 0 to 2, 27
     * calls in all, into the same directory.
     */
    public static void outputPlane(ObservationPoint[][] gopXZ, int IDIR, String basename, String subdir, int loadnumber) {


        String dir = basename + subdir + "/";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 0, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 0, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 0, 2, loadnumber);

        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 1, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 1, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 1, 2, loadnumber);

        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 2, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 2, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 2, 2, loadnumber);

        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 3, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 3, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 3, 2, loadnumber);

        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 4, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 4, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 4, 2, loadnumber);

        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 5, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 5, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 5, 2, loadnumber);

        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 6, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 6, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 6, 2, loadnumber);

        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 7, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 7, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 7, 2, loadnumber);

        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 8, 0, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 8, 1, loadnumber);
        ObservationPoint.writeOutputGrid(gopXZ, dir, IDIR, 8, 2, loadnumber);
    }

    public void clearOutput() {
        for (int i = 0; i < size(); i++) {
            get(i).clearOutput();
        }
    }

    /**
     * Rebuilds the table from the current points before every save. With BOTH, the same rows go to
     * two files sharing a base name, and the filename and mode are left set to the last one
     * written.
     */
    public void save(String filename, int mode) {

        convert2Data();
        if (mode == CSV || mode == BOTH) {
            setFilename(filename + ".csv");
            setReadwritemode(TableFD.CSV);
            SaveFile();
        }
        if (mode == BIN || mode == BOTH) {
            setFilename(filename + ".bin");
            setReadwritemode(BINARY);
            SaveFile();
        }
    }

    /**
     * The header has the same 26 fields in the same order as each row from addOutputToStream, and
     * leaves out the four footwall and hangingwall dp columns. The caller owns the stream and
     * closes it.
     */
    public void addHeaderToStream(FileOutputStream StreamOut) {
        StringBuffer Strbuf = new StringBuffer();
        Strbuf.append("x[m],y[m],z[m],UZ[cm],SX[MPa],SY[MPa],SV[MPa],SXY[MPa],SXZ[MPa],SYZ[MPa]," +
                "DCS[MPa],CSINI[MPa],FAULT_DP[MPa],FAULT_DP_INI[MPa],SNEFF[MPa],SS[MPa],SNREF[MPa],SSREF[MPa],FSCINI[-],FSC[-]," +
                "Pillar_ID,Fault_ID,Footwall-k,Hangingwall-k,SALT," +
                "Eratio");
        Strbuf.append("\n");
        String Str = Strbuf.toString();
        byte[] byteDataOut = Str.getBytes();
        Strbuf = new StringBuffer();

        try {
            StreamOut.write(byteDataOut);
        } catch (IOException e) {
            logger.debug("Error writing to output file ");
        }
    }

    /**
     * All rows are built in one buffer and written in one call using the platform default charset.
     * A write error is logged at debug level only.
     */
    public void addOutputToStream(FileOutputStream StreamOut) {

        StringBuffer Strbuf = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            ObservationPoint p = get(i);
            Strbuf.append(p.x.x + "," + p.x.y + "," + p.x.z + "," + p.u.z * 100.0 + "," +
                    -p.sii.x / 1.0e6 + "," + -p.sii.y / 1.0e6 + "," + -p.sii.z / 1.0e6 + "," +
                    -p.sij.x / 1.0e6 + "," + -p.sij.y / 1.0e6 + "," + -p.sij.z / 1.0e6 + "," +
                    +p.outputs[6].z / 1.0e6 //DC
                    + "," + -p.dcsref / 1.0e6 //CSini
                    + "," + +p.outputs[6].y / 1.0e6 //fault_dp
                    + "," + +p.outputs[9].z / 1.0e6 //fault_dpini
                    + "," + +p.outputs[9].x / 1.0e6 //sneff
                    + "," + +p.outputs[9].y / 1.0e6 //ss
                    + "," + p.snref / 1.0e6 //SNREF
                    + "," + p.ssref / 1.0e6 //SSREF
                    + "," + p.fscini // FSCINI
                    + "," + p.fsc // FSC
                    + "," + p.pillarid // Pillar_ID
                    + "," + p.faultid // Fault_ID
                    + "," + p.hw_k// Footwall-k
                    + "," + p.fw_k// Hangingwall-k
                    + "," + p.is_salt //SALT
                    + "," + p.eratio);
            Strbuf.append("\n");
        }

        String Str = Strbuf.toString();
        byte[] byteDataOut = Str.getBytes();
        try {
            StreamOut.write(byteDataOut);
        } catch (IOException e) {
            logger.debug("Error writing to output file ");
        }
    }

    /**
     * Needs at least one point for the min and max calls and at least two for getSpacings. Slots 0
     * to 2 hold fsc min, max and mean. Slots 3 to 5 hold DCS min, max and mean of positive values,
     * in MPa. Slot 6 holds the minimum total pressure in MPa, and slot 7 the weighted DCS sum.
     */
    public double[] getStatistics() {
        double stat[] = new double[8];
        List<Double> dcs = new ArrayList<Double>();
        List<Double> fsc = new ArrayList<Double>();
        List<Double> press = new ArrayList<Double>();
        double spacing[] = getSpacings();

        double dcssum = 0;

        for (int i = 0; i < size(); i++) {
            ObservationPoint p = get(i);
            fsc.add(p.fsc);
            double dcsobs = p.outputs[6].z / 1.0e6;
            dcs.add(dcsobs);
            if (dcsobs > 0) {
                // Only positive DCS counts, weighted by the point's spacing. For example, 0.5 MPa
                // over 10 m adds 5.
                dcssum += dcsobs * spacing[i];
            }
            // Total pressure is the change plus the initial value, both in Pa. It is converted to
            // MPa only after the minimum is taken.
            press.add(p.fault_dp + p.fault_dp_ini);
        }
        stat[0] = Collections.min(fsc);
        stat[1] = Collections.max(fsc);
        stat[2] = getMean(fsc, false);
        stat[3] = Collections.min(dcs);
        stat[4] = Collections.max(dcs);
        stat[5] = getMean(dcs, true);

        stat[6] = Collections.min(press) / 1.0e6;
        stat[7] = dcssum; //Sum not mean

        return stat;
    }

    /**
     * With ignoreBelowZero, zero and negative values are skipped. For example, [-1, 2, 4] averages
     * to 3.
     */
    private double getMean(List<Double> l, boolean ignoreBelowZero) {
        int count = 0;
        double mean = 0;
        for (int i = 0; i < l.size(); i++) {
            if (ignoreBelowZero && l.get(i) <= 0) continue;
            mean += l.get(i);
            count++;
        }
        // Returns 0 instead of 0/0 when nothing was counted, for example when every DCS is
        // non-positive.
        if (mean == 0 && count == 0) return 0;
        return mean / count;
    }

    /**
     * Groups consecutive runs by pillarid only, sharing the point objects. A pillar id that
     * appears again after another id opens a fresh group that replaces the earlier one under the
     * same key.
     */
    public static Map<Integer, ObservationPointData> splitObservationPointData(ObservationPointData opds) {
        int currentid = -1;

        ObservationPointData opd = null;
        Map<Integer, ObservationPointData> pillarsperfault = new HashMap<Integer, ObservationPointData>();

        for (int i = 0; i < opds.size(); i++) {
            ObservationPoint op = opds.get(i);
            if (op.pillarid != currentid) {
                currentid = op.pillarid;
                opd = new ObservationPointData();
                pillarsperfault.put(currentid, opd);

            }
            opd.add(op);
        }
        return pillarsperfault;
    }

    /**
     * Nests groups by fault, then by pillar, again using consecutive runs. The start values -2 and
     * -1 make the first point open a fault map unless its faultid is -2, and a pillar group unless
     * its pillarid is -1. A newly opened fault map always starts a new pillar group.
     */
    public static Map<Integer, Map<Integer, ObservationPointData>> splitObservationPointDataYear(ObservationPointData opds) {
        int current_pid = -1;
        int current_fid = -2;
        ObservationPointData opd = null;
        Map<Integer, ObservationPointData> pillarsperfault = null;
        Map<Integer, Map<Integer, ObservationPointData>> pillarsperfaultperyear = new HashMap<Integer, Map<Integer, ObservationPointData>>();

        for (int i = 0; i < opds.size(); i++) {
            ObservationPoint op = opds.get(i);
            // A fault id that comes back after another fault gets a new inner map, which replaces
            // the earlier one in the outer map.
            if (op.faultid != current_fid) {
                current_fid = op.faultid;
                pillarsperfault = new HashMap<Integer, ObservationPointData>();
                pillarsperfaultperyear.put(current_fid, pillarsperfault);
            }
            if (op.pillarid != current_pid || pillarsperfault.isEmpty()) {
                current_pid = op.pillarid;
                opd = new ObservationPointData();
                pillarsperfault.put(current_pid, opd);

            }
            opd.add(op);
        }
        return pillarsperfaultperyear;
    }

    /**
     * Each set is keyed by its first point's fault and pillar ids, so every set needs at least one
     * point. A later set with the same pair replaces the earlier one.
     */
    public static Map<Integer, Map<Integer, ObservationPointData>> splitObservationPointDataYear(List<ObservationPointData> opds) {
        ObservationPointData opd = null;
        Map<Integer, ObservationPointData> pillarsperfault = null;
        Map<Integer, Map<Integer, ObservationPointData>> pillarsperfaultperyear = new HashMap<Integer, Map<Integer, ObservationPointData>>();

        for (int i = 0; i < opds.size(); i++) {
            opd = opds.get(i);
            ObservationPoint op = opd.get(0);
            if (pillarsperfaultperyear.containsKey(op.faultid)) {
                pillarsperfault = pillarsperfaultperyear.get(op.faultid);
            } else {
                pillarsperfault = new HashMap<Integer, ObservationPointData>();
                pillarsperfaultperyear.put(op.faultid, pillarsperfault);

            }

            pillarsperfault.put(op.pillarid, opd);
        }
        return pillarsperfaultperyear;
    }

    /**
     * Concatenates the sets in the map's own iteration order. For a HashMap this need not follow
     * key or point order, so callers that rely on position must supply an ordered map.
     */
    public static ObservationPointData mergeObservationPointData(Map<Integer, ObservationPointData> obdataset) {
        ObservationPointData opd = new ObservationPointData();
        for (ObservationPointData obs : obdataset.values()) {
            opd.addAll(obs);
        }
        return opd;
    }


}
