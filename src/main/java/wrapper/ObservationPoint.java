package wrapper;

import boris.HexSource;
import boris.StressParameters;
import boris.TetSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import selrabex.DC3D0;
import selrabex.DCCON0;
import selrabex.SelrabexDC3DPointNonStatic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.FaultPillar;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;

/**
 * Observationpoints are points in space where engineers are interested in the result of a modeling job. They will calculate displacements, deformation and stresses.
 */
public class ObservationPoint
{
    private static final Logger logger = LoggerFactory.getLogger(ObservationPoint.class);
    /**
     * Indices into outputs, EXTENSION and SUBSCRIPT. The three arrays must stay in the same order,
     * because the writers build column and file names from them.
     */
    public static final int IX = 0; public static final int IU = 1; public static final int IEDIAG = 2; public static final int IEDEV = 3;
    public static final int ISDIAG = 4; public static final int ISDEV = 5; public static final int IPF = 6; public static final int IFINALU = 7;
    public static final int ITRACTION = 8; public static final int ISNSS = 9;//Normal and shear stress

    /**
     * Modes for calculate. Only CUMULATE adds the source result into this point; any other value
     * still evaluates the source but leaves u, eii, eij, sii, sij and stress_change unchanged.
     */
    public static final int CUMULATE = 0; public static final int NOTHING = 1; public static final int CLEAR = 2;
    
    /**
     * Every point has ten entries; the CSV writers read the count from the first grid point only.
     */
    public Vector3d outputs[] = new Vector3d[10];
    public static final String EXTENSION[] = {"X", "U", "EII", "EIJ", "SII", "SIJ", "pf", "DISPL", "TRACTION", "SSN"};
    public static final String SUBSCRIPT[][] = {{"X", "Y", "Z"}, {"X", "Y", "Z"}, {"II", "JJ", "KK"}, {"IJ", "IK", "JK"},
        {"II", "JJ", "KK"}, {"IJ", "IK", "JK"}, {"PF", "PRESSURE", "DCS"}, {"U", "V", "W"}, {"U", "V", "W"}, {"SN", "SS", "PRESMIN"}};
    public Vector3d x; //x,y,z

	public static enum PressureScenario {Impermeable, Strongest, Average}

    public int pillarid = -1;
    
    public int hw_k = -1; //old facies: 0= UnderBurden 1= Reservoir 2= OverBurden
    public int fw_k = -1; //old facies: 0= UnderBurden 1= Reservoir 2= OverBurden
    public Vector3d u = new Vector3d();
    public Vector3d eii = new Vector3d();
    public Vector3d eij = new Vector3d();
    public Vector3d sii = new Vector3d();
    public Vector3d sij = new Vector3d();
    private double pf = -1234; //old pw
    double sn = 0; //normal stress in Pa
    double ss = 0; //shear stress in Pa
    Vector3d t_ref; //Initial total stress vector with hydrostatic pore pressure
    Vector3d t_dpini; //Stress change due to pressure depletion between initial reservoir pressure and hydrostatic pore pressure (i.e. dp_ini_hw and dp_ini_fw gradient)
    Vector3d t_compaction; //Stress change compaction
    public double snref = 0; //reference normal stress in Pa
    public double dcsref; //empirical coulomb shear stress on the fault in Pa
    public double ssref; //reference shear stress in Pa
    Vector3d final_u = new Vector3d();
    public Matrix3d stress_change= new Matrix3d(); //in Pa
    public double cs = 1e38; //in Pa
    public int faultid;
    public int obsid;
    public double fsc; //friction safety coefficient (= 1 at failure)
    public double fscini; //friction safety coefficient on beginning day of production phase.
    double stressdrop; //stress change between interseismical and coseismic mu /= fsc stress change
    public boolean is_salt = false; //point moves with salt, no stress, no displacement
    public boolean is_aseismic = false; //deformation without seismic event
    double fault_dp_ini;//Pressure difference between footwall and hanging wall dependent on salt,impermeability,IsAboveZero,growthfaults and pressure scenario.
    double fault_dp;//Pressure difference between footwall and hanging wall dependent on salt,impermeability,IsAboveZero,growthfaults and pressure scenario.
    PressureScenario fault_pressure_scenario = PressureScenario.Strongest;
    public double dp_ini_hw;//initial pressure in hanging wall above instantaneous equilibrium pressure at observationpoint depth
    public double dp_ini_fw;//initial pressure in footwall above instantaneous equilibrium pressure at observationpoint depth
    public double dp_hw;//pressure depletion in hanging wall
    public double dp_fw;//pressure depletion in footwall
    public double eratio; //Youngs modulus ratio depending on pressure depletion ratio and footwall-hanging wall modulus contrast
    PressureScenario pressure_scenario_hw = PressureScenario.Strongest;
    PressureScenario pressure_scenario_fw = PressureScenario.Strongest;
    int stressScenario_zone_id = InitialStressRatio.DEFAULT;//Footwall zone_id for initial stress ratio scenario
    public double fault_dt = 0;//temperature change
    /**
     * Plane choices for initializeStepXY and writeOutputGrid. IDIRNORMAL is handled in
     * writeOutputGrid through the spacing between points instead of a coordinate plane.
     */
    public static final int IDIRXZ = 0;
    public static final int IDIRYZ = 1;
    public static final int IDIRXY = 2;
    public static final int IDIRNORMAL = 3;

    List<TetSource> tet2calculate = new ArrayList<TetSource>();
    public int zone_fw; //zone_id only, NOT dependent on VoxetZones4Impermeability or VoxetZones2Absorb or zone_stressscenario
    public int zone_hw; //zone_id only, NOT dependent on VoxetZones4Impermeability or VoxetZones2Absorb or zone_stressscenario

    public Vector3d getX() {
		return x;
	}

	/**
     * For a correct modeling any reservoir has to have pressure parameters. One is pressure depletion, which is a general parameter apart from impermeability.
     * ObservationPoint.setPressure() has to be called for all reservoir observationpoints to be initialized with the pressure depletion parameter.
     * @return Fault pressure
     */
    public double getPressure() {
		return fault_dp;
	}

    /**
     * For a correct modeling any reservoir has to have pressure parameters. One is temperature change, which is a general parameter apart from impermeability.
     * ObservationPoint.setTemperature() has to be called for all reservoir observationpoints to be initialized with the temperature change parameter.
     * @param temperature Normally any applied temperature value will be uniform for then whole reservoir
     */
    public void setTemperature(double temperature) {
		this.fault_dt = temperature;
	}
    
    
    /**
     * For a correct modeling any reservoir has to have pressure parameters. One is pressure depletion, which is a general parameter apart from impermeability.
     * ObservationPoint.setPressure() has to be called for all reservoir observationpoints to be initialized with the pressure depletion parameter.
     * @param pressure Normally depletion values will be identical for footwall and hanging wall
     */
    public void setPressure(double pressure) {
		// Writes fault_dp directly; the next calcFaultPressure overwrites it with the value of the
		// chosen wall.
		this.fault_dp = pressure;
	}

    /**
     * Only stores the depletions. fault_dp is not updated until calcFaultPressure runs, through
     * setPressureScenario, the six-argument setPressure or the getDcs methods.
     */
    public void setPressure(double depletion_hw, double depletion_fw) { this.dp_hw = depletion_hw;this.dp_fw = depletion_fw; }
    
    public void setPressure(double depletion_hw, double depletion_fw, double inipressure_hw, double inipressure_fw, PressureScenario scenario_hw, PressureScenario scenario_fw) {
    	this.dp_hw = depletion_hw;this.dp_fw = depletion_fw;    	
        this.pressure_scenario_hw = scenario_hw;this.pressure_scenario_fw = scenario_fw;    	
        // A non-positive initial pressure leaves the earlier dp_ini value unchanged. A positive
        // one is shifted by TectonicStress.HYDROSTAT times the z of this point.
        if (inipressure_hw > 0) this.dp_ini_hw = inipressure_hw + TectonicStress.HYDROSTAT * x.z;
        if (inipressure_fw > 0) this.dp_ini_fw = inipressure_fw + TectonicStress.HYDROSTAT * x.z;
        calcFaultPressure();
    }
    
    public void setPressureScenario(PressureScenario scenario_hw, PressureScenario scenario_fw) {
        this.pressure_scenario_hw = scenario_hw;this.pressure_scenario_fw = scenario_fw;    	
        calcFaultPressure();
    }
    
    private void calcFaultPressure() {
    	// The enum order decides the fault scenario. The wall with the lower ordinal wins, so
    	// Impermeable on either wall overrides Strongest, and Average is used only when both walls
    	// are Average. Reordering PressureScenario changes this choice.
    	fault_pressure_scenario = PressureScenario.values()[Math.min(pressure_scenario_hw.ordinal(),pressure_scenario_fw.ordinal())];
    	if (fault_pressure_scenario == PressureScenario.Average) {
    	    this.fault_dp_ini = (dp_ini_hw + dp_ini_fw) / 2; this.fault_dp = (dp_hw + dp_fw) / 2;//hydrostatic or depleted may be chosen    			
    	}
    	if (fault_pressure_scenario == PressureScenario.Strongest) {
    		// The wall with the smaller dp value supplies both the initial and the current
    		// pressure. On a tie the footwall is used.
    		if (dp_hw < dp_fw) { this.fault_dp_ini = dp_ini_hw; this.fault_dp = dp_hw; }//Strongest because most depletion, better for of induced seismicity  
    		else { this.fault_dp_ini = dp_ini_fw; this.fault_dp = dp_fw; }//Ditto
    	}
    	if (fault_pressure_scenario == PressureScenario.Impermeable) {
    		// The wall with the larger sum of initial pressure and depletion supplies the contact
    		// pressure. On a tie the footwall is used.
    		if (dp_ini_hw + dp_hw> dp_ini_fw + dp_fw) { this.fault_dp_ini = dp_ini_hw; this.fault_dp = dp_hw; }//Contact pressure taken from hanging wall 
    		else { this.fault_dp_ini = dp_ini_fw; this.fault_dp = dp_fw; }//Ditto
    	}
    }

    public double getPf() {
        return pf;
    }

    /*
     * Constructor creating output array also
     */
    public ObservationPoint(Vector3d x) {
        this.x = x;
        // outputs holds the same vector objects as x, u, eii, eij, sii, sij and final_u, so
        // in-place changes to them show up in the outputs. Assigning a new vector to one of these
        // fields would break that link. The vector passed in is stored, not copied.
        outputs[IX] = x;
        outputs[IU] = u;
        outputs[IEDIAG] = eii;
        outputs[IEDEV] = eij;
        outputs[ISDIAG] = sii;
        outputs[ISDEV] = sij;
        // The IPF entry is a separate vector built from the values at construction, and it changes
        // only through setPf.
        outputs[IPF] = new Vector3d(pf, fault_dp, pf);
        outputs[IFINALU] = final_u;
        outputs[ITRACTION] = new Vector3d(0,0,0);
        outputs[ISNSS] = new Vector3d(0,0,0);
    }
    
    public void setSNSS(double sn, double ss) {
    	this.sn = sn;
    	this.ss = ss;
        outputs[ISNSS].x = sn;
        outputs[ISNSS].y = ss;
        outputs[ISNSS].z = fault_dp_ini;
    }
    
    public void setPf(double pf, double pressure, double dcs) {
    	this.pf = pf;
        outputs[IPF].x = pf;
        outputs[IPF].y = fault_dp; //Delta P. In ABSOLUTE Pascal.
        outputs[IPF].z = dcs;
    }
    
    public void clearOutput() {
        // Values are reset in place so that outputs keeps referring to these vectors. final_u, the
        // IPF, TRACTION and SNSS entries and pf are not cleared.
        u.set(0, 0, 0);
        eii.set(0, 0, 0);
        eij.set(0, 0, 0);
        sii.set(0, 0, 0);
        sij.set(0, 0, 0);
        stress_change.mul(0);
    }
    
    public void calculate(StressSource ss, int cumulationmode) {
        ss.ActivateSource();
        ss.calculateAtObservation(x);
        ss.rotateOutputGetStressChangeTensor();
        ss.copyStressChange();//copy umulative stress change in arrays into observation points
        if (cumulationmode == CUMULATE) {
            ss.getCumulativeOutput(u, eii, eij, sii, sij, stress_change);
        }
    }
    
    public SelrabexDC3DPointNonStatic calculate(StressSource ss, SelrabexDC3DPointNonStatic selrabex, int cumulationmode, double distance) {
        ss.ActivateSource();
        if (ss instanceof PointSource) {
        	// The returned Selrabex object may differ from the one passed in, so callers must use the
        	// return value. For other sources the argument is returned unchanged.
        	selrabex = ((PointSource)ss).calculateAtObservation(x, selrabex, distance);
        }
        else { ss.calculateAtObservation(x); }
        ss.rotateOutputGetStressChangeTensor();
        ss.copyStressChange();//copy cumulative stress change in arrays into observation points
        if (cumulationmode == CUMULATE) {
            ss.getCumulativeOutput(u, eii, eij, sii, sij, stress_change);
        }
        return selrabex;
    }
    
    private Vector3d scaleInCopy(Vector3d v, double scale) {
    	// Works on a copy so the other point's vectors stay unchanged.
    	Vector3d temp = new Vector3d(v);
    	temp.scale(scale);
    	return temp;
    }
    private Matrix3d scaleInCopy(Matrix3d v, double scale) {
    	Matrix3d temp = new Matrix3d(v);
    	temp.mul(scale);
    	return temp;
    }
    public void incrementStressChange(ObservationPoint op, double scale) {
        u.add(scaleInCopy(op.u, scale));
        eii.add(scaleInCopy(op.eii, scale));
        eij.add(scaleInCopy(op.eij, scale));
        sii.add(scaleInCopy(op.sii, scale));
        sij.add(scaleInCopy(op.sij, scale));
        // stress_change is rebuilt as a symmetric tensor from the accumulated sii and sij: the
        // diagonal comes from sii, xy from sij.x, xz from sij.y and yz from sij.z. Anything
        // previously held in stress_change is replaced.
        stress_change.m00 = sii.x; stress_change.m11 = sii.y; stress_change.m22 = sii.z;
        stress_change.m01 = stress_change.m10 = sij.x; stress_change.m02 = stress_change.m20 = sij.y; stress_change.m12 = stress_change.m21 = sij.z;
    }
    public void incrementStressChange(Matrix3d deltastress, double scale) {
        Matrix3d delta = scaleInCopy(deltastress, scale);
        stress_change.add(delta);
        // Uses the same component mapping as the other overload: m10 to sij.x, m20 to sij.y, m21
        // to sij.z.
        this.sii.x += delta.m00;this.sii.y += delta.m11;this.sii.z += delta.m22;;
        this.sij.x += delta.m10;this.sij.y += delta.m20;this.sij.z += delta.m21;
    }
    public void calculate(StressSource ss) {
        calculate(ss, CUMULATE);
    }
    public SelrabexDC3DPointNonStatic calculate(StressSource ss, SelrabexDC3DPointNonStatic selrabex, double distance) {
    	return calculate(ss, selrabex, CUMULATE, distance);
    }
    
    public void output() {
        logger.debug(x.x + " " + x.y + " " + x.z + " " + u.z + " " + eii.z + " " + sii.z);
    }

    /**
     * Create a grid of observation points, that can be copied into the observationpoint data. The y is kept the same
     * as the starting position. This method always returns all points in the grid, also those that are already present
     * in the database. This may result into duplicate points in the datastructure.
     *
     * @param xx The starting position; the points in X-direction are centered around it.
     * @param length The length in X-direction.
     * @param NX Number of points in X-direction.
     * @param NY Number of points in Y-direction (or better: Z-direction), running from the startpoint up to depth zero.
     * @param opd The observation point datastructure. The points are copied into this structure.
     * @return Array of observation points with outer dimensions (x,z).
     */
    public static ObservationPoint[][] getObservationPointArrayXZ(final Vector3d xx, final double length,
                                                                int NX, int NY, ObservationPointData opd) {
        // Example: length 1000 and NX 4 give dx 250 and x offsets -500, -250, 0, 250 from xx.x, so
        // the last point lies one step short of +length/2.
        double dx = length / NX;
        // Depth runs from xx.z up to zero in NY points, so NY must be at least 2. Example: xx.z
        // -3000 and NY 4 give z -3000, -2000, -1000, 0.
        double dz = -xx.z / (NY - 1);
        double sx = xx.x - 0.5 * NX * dx;
        double sz = xx.z;
        ObservationPoint gop[][] = new ObservationPoint[NX][NY];
        for (int i=0; i<NX; i++) {
            for (int j=0; j<NY; j++) {
                Vector3d x = new Vector3d();
                x.x = sx + i * dx;
                x.y = xx.y;
                x.z = sz + j * dz;
                ObservationPoint op = new ObservationPoint(x);
                opd.add(op);
                gop[i][j] = op;
            }
        }
        return gop;
    }
    
    /**
     * Create a grid of observation points between two opposite corners, that are copied into the observationpoint data.
     *
     * @param xxs The first position.
     * @param xxe The opposite corner.
     * @param IDIR 0 xz plane; 1 yz plane; 2 xy-plane.
     * @param NX Number of points in first direction.
     * @param NY Number of points in second direction.
     * @param opd The observation point datastructure. The points are copied into this structure.
     * @return Array of observation points with outer dimensions (first direction, second direction).
     */
    public static ObservationPoint[][] getObservationPointArray(final Vector3d xxs, final Vector3d xxe,
    		int IDIR, int NX, int NY, ObservationPointData opd) {
    	final double[] dxdy = new double[2]; final double[] sxsy = new double[2];
    	final Vector3d stepX = new Vector3d(); final Vector3d stepY = new Vector3d();
    	initializeStepXY(xxs, xxe, IDIR, NX, NY, stepX, stepY, sxsy, dxdy);
        ObservationPoint gop[][] = new ObservationPoint[NX][NY];
        for (int i=0; i<NX; i++) {
            for (int j=0; j<NY; j++) {
                Vector3d x = new Vector3d();
                x.x = xxs.x + i * stepX.x + j * stepY.x;
                x.y = xxs.y + i * stepX.y + j * stepY.y;
                x.z = xxs.z + i * stepX.z + j * stepY.z;
                ObservationPoint op = new ObservationPoint(x);
                opd.add(op);
                gop[i][j] = op;
            }
        }
        return gop;
    }

	public static void initializeStepXY(final Vector3d xxs, final Vector3d xxe, int IDIR, int NX, int NY,
			final Vector3d stepX, final Vector3d stepY, final double[] sxsy, final double[] dxdy) {
		// Both steps start as the full diagonal xxe - xxs, and each then keeps only its own axis
		// of the chosen plane. Any other IDIR leaves both steps on the full diagonal and leaves
		// sxsy and dxdy untouched.
		stepX.scale(0); stepX.add(xxe); stepX.sub(xxs);
    	stepY.scale(0); stepY.add(stepX);
    	if (IDIR == ObservationPoint.IDIRXZ) {
    		stepX.y = 0; stepX.z = 0; stepY.x = 0; stepY.y = 0;
    		sxsy[0] = xxs.x; sxsy[1] = xxs.z;
    	} else if (IDIR == ObservationPoint.IDIRYZ) {
    		stepX.x = 0; stepX.z = 0; stepY.x = 0; stepY.y = 0;
    		sxsy[0] = xxs.y; sxsy[1] = xxs.z;
    	} else if (IDIR == ObservationPoint.IDIRXY) {
    		stepX.y = 0; stepX.z = 0; stepY.x = 0; stepY.z = 0;
    		sxsy[0] = xxs.x; sxsy[1] = xxs.y;
    	}
    	// Dividing by N-1 makes index N-1 land exactly on xxe, so NX and NY must be at least 2.
    	// Example: x from 0 to 1000 with NX 11 gives a step of 100.
    	stepX.scale(1d/(NX-1));stepY.scale(1d/(NY-1));
    	if (IDIR == ObservationPoint.IDIRXZ) {dxdy[0] = stepX.x;dxdy[1] = stepY.z;
    	} else if (IDIR == ObservationPoint.IDIRYZ) {dxdy[0] = stepX.y;dxdy[1] = stepY.z;
    	} else if (IDIR == ObservationPoint.IDIRXY) {dxdy[0] = stepX.x;dxdy[1] = stepY.y;}
	}
    
    /*
     * Write a slice of a grid of observationpoints.
     */
    public static void writeOutputGridCSV(ObservationPoint[][] gop, String basename, int loadnumber) {
        int NX = gop.length;
        int NY = gop[0].length;
        int noutputs = gop[0][0].outputs.length;
        PrintStream pos = null;
        // The basename directory must already exist, because this overload does not create it. A
        // failure is only logged.
        String filename = basename + "/rupturesurface" + loadnumber + ".csv";
        try {
            pos = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));
        	// Each row has three position columns followed by three per output. The position
        	// appears twice, as X, Y, Z and again as X_X, X_Y, X_Z, so the header and the rows
        	// line up.
        	for (int kloop = -1 ; kloop < noutputs ; kloop++) {
        		if (kloop == -1) pos.print("X, Y, Z");
        		else for (int kk = 0 ; kk < 3 ; kk++) {
        			int k = kloop; String v = EXTENSION[k] + "_" + SUBSCRIPT[k][kk]; if (kloop != -1 || kk != 0) pos.print(", ");pos.print(v);
        		}
        	}
        	pos.println();
        	Vector3d v = new Vector3d();
        	double[] vd = new double[3];
            for (int i=0; i<NX; i++) {
                for (int j=0; j<NY; j++) {
                	for (int kloop = -1 ; kloop < noutputs ; kloop++) {
                		// kloop -1 maps to output 0 so the position columns come first. Only the
                		// first value of a row has no leading comma.
                		int k = kloop;if (k<0) k = 0;
                		gop[i][j].outputs[k].get(v);vd[0]=v.x;vd[1]=v.y;vd[2]=v.z;
                		for (int kk = 0 ; kk < 3 ; kk++) {
                			if (kloop != -1 || kk != 0) pos.print(", ");
                			pos.print(vd[kk]);
                		}
                	}
                	pos.println();
                }
            }
            pos.close();
        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }
    /*
     * Write a slice of a grid of observationpoints.
     */
    public static void writeOutputGridCSV(ObservationPoint[][] gop, String basename, int loadnumber,
    		int[] outputs, int[] outputs_index) {
        int NX = gop.length;
        int NY = gop[0].length;
        int noutputs = gop[0][0].outputs.length;
        PrintStream pos = null;
        String dir = basename;
        File file = new File(dir);
        // mkdir creates only the last directory level.
        if (!file.exists()) file.mkdir();
        String filename = basename + "/rupturesurface" + loadnumber + ".csv";
        try {
            pos = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));
        	for (int kloop = -1 ; kloop < outputs.length ; kloop++) {
        		if (kloop == -1) pos.print("X, Y, Z");
        		else {
        			// outputs and outputs_index are read pairwise and must have the same length.
        			// outputs_index picks component 0 to 2 within the chosen output.
        			int k = outputs[kloop];int kk = outputs_index[kloop];
        			String v = EXTENSION[k] + "_" + SUBSCRIPT[k][kk]; pos.print(", ");pos.print(v);
        		}
        	}
        	pos.println();
        	Vector3d v = new Vector3d();
        	double[] vd = new double[3];
            for (int i=0; i<NX; i++) {
                for (int j=0; j<NY; j++) {
                	// Each row starts with the position from outputs[IX], matching the X, Y, Z
                	// header.
                	gop[i][j].outputs[0].get(v);vd[0]=v.x;vd[1]=v.y;vd[2]=v.z;
                	pos.print(vd[0] + "," + vd[1] + "," + vd[2]);
                	for (int kloop = 0 ; kloop < outputs.length ; kloop++) {
                		int k = outputs[kloop];int kk = outputs_index[kloop];
                		gop[i][j].outputs[k].get(v);vd[0]=v.x;vd[1]=v.y;vd[2]=v.z;
            			pos.print(", ");pos.print(vd[kk]);
                	}
                	pos.println();
                }
            }
            pos.close();
        } catch (Exception e) {
            logger.error("Ex", e);
        } finally {
            if (pos != null) pos.close();
        }
    }
    
    /*
     * Write a slice of a grid of observationpoints.
     */
    public static void writeOutputGrid(ObservationPoint[][] gop, String basename, int IDIR,
    		int output, int xyz, int loadnumber) {
        int NX = gop.length;
        int NY = gop[0].length;
        ObservationPoint llx = gop[0][0];
        ObservationPoint urx = gop[NX-1][NY-1];
        final Vector3d stepX = new Vector3d(); final Vector3d stepY = new Vector3d();
        final double[] dxdy = new double[2]; final double[] sxsy = new double[2];
        Grid g = null;
        // For the coordinate planes, origin and spacing come from the corner points. Otherwise the
        // grid starts at 0,0 with spacings measured between neighbouring points, and it is stored
        // transposed (NY by NX), hence values[j][i] below. Both cases need NX and NY of at least
        // 2.
        if (IDIR < 3) {
	        initializeStepXY(llx.x, urx.x, IDIR, NX, NY, stepX, stepY, sxsy, dxdy);
	        g = DC3D0.getGrid(sxsy[0], sxsy[1], dxdy[0], dxdy[1], NX, NY, basename);
        }
        else {
			Vector3d x = new Vector3d(gop[0][1].x);x.sub(gop[0][0].x);
			double dy = x.length();
			x = new Vector3d(gop[1][0].x);x.sub(gop[0][0].x);
			double dx = x.length();
        	g = DC3D0.getGrid(0, 0, dy, dx, NY, NX, basename);        	
        }
        double[] v = new double[3];
    	for (int i=0; i<NX; i++) {
            for (int j=0; j<NY; j++) {
            	gop[i][j].outputs[output].get(v);
            	if (IDIR < 3) g.values[i][j] = (float)v[xyz];
            	else g.values[j][i] = (float)v[xyz];
            }
        }
        try {
            // Example: loadnumber 3, IDIR 0, output IU and xyz 2 give basename +
            // "/3_IDIR0_U_Z.grd".
            GridParser.writeGridToFile(g, basename + "/" + loadnumber + "_IDIR" + IDIR + "_" + EXTENSION[output]
            		+ "_" + SUBSCRIPT[output][xyz] + ".grd");
            float a = g.getAverage();
            logger.debug("GRID " + g.getFileName());
            logger.debug("GRID AVERAGE " + a);
        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /*
     * Write a slice of a grid of observationpoints.
     */
    public static void writeOutputGridXZ(ObservationPoint[][] gop, String basename, int output, int xyz) {
        int NX = gop.length;
        int NY = gop[0].length;
        ObservationPoint llx = gop[0][0];
        double sx = llx.x.x;
        double sy = llx.x.z;
        ObservationPoint urx = gop[NX-1][NY-1];
        double ex = urx.x.x;
        double ey = urx.x.z;
        double dx = (ex-sx)/(NX-1);
        double dy = (ey-sy)/(NY-1);
        Grid g = DC3D0.getGrid(sx, sy, dx, dy, NX, NY, basename);
        double[] v = new double[3];
    	for (int i=0; i<NX; i++) {
            for (int j=0; j<NY; j++) {
            	gop[i][j].outputs[output].get(v);
            	g.values[i][j] = (float)v[xyz];
            }
        }
        try {
        	String extension = ".zmap";
            g.setDataFormat("SURFER");
            g.unknown = 123456;
            g.determine_low_high();
            // Example: output ISDIAG and xyz 2 give basename + "/SII_KK.zmap".
            GridParser.writeGridToFile(g, basename + "/" + EXTENSION[output] + "_" + SUBSCRIPT[output][xyz] + extension);
        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /**
     * Create a grid of observationpoints. This procedure is used in patch objects to create an observation point
     * array that is exactly as large as the surface of this patch.
     * @param xx Center of the patch
     * @param length The length in X-direction.
     * @param width The length in Y-direction.
     * @param NX
     * @param NY
     * @param opd The observationpoint database. The observation points are copied into this structure.
     * @return Grid of observationpoints.
     */
    public static ObservationPoint[][] getOPArraySameAsSP(Vector3d xx, double length, double width, int NX, int NY, ObservationPointData opd) {
        // Points are cell centres. Example: length 100 and NX 4 give dx 25 and offsets -37.5,
        // -12.5, 12.5, 37.5 from xx.x.
        double startx = xx.x - 0.5 * length;
        double starty = xx.y - 0.5 * width;
        double dx = length / NX;
        double dy = width / NY;
        double depth = xx.z; 
        ObservationPoint[][] gop = new ObservationPoint [NX][NY];
        // checkOP only feeds the debug log.
        Vector3d[][] checkOP = new Vector3d [NX][NY];
        for (int i=0; i<NX; i++) {
            for (int j=0; j<NY; j++) {
                Vector3d x = new Vector3d();
                x.x = startx + (i+.5) * dx;
                x.y = starty + (j+.5) * dy;
                x.z = -depth;//xx.z is in fuzzy xoz grid file z is always negative
                ObservationPoint op = new ObservationPoint(x);
                opd.add(op);
                gop[i][j] = op;
                checkOP[i][j] = x;
                logger.debug("Observation point same as source location   " + checkOP[i][j]); 
            }
        }
        return gop;
    }
    
    /**
     * Sets the initial pressures of hanging wall and footwall relative to the hydrostatic pressure at the depth of this point.
     * @param pil Link to faultpillar giving the grid indices of hanging wall and footwall
     * @param vzone Voxet with zone ids (optional)
     * @param impermeable_zones Zones that get no initial pressure
     * @param p0 Grid with the initial pressure (optional)
     * @param gwc Grid with the gas-water contact depth (optional)
     * @param rhofluid Rho oil or rho water, used below the fluid contact
     * @param rhogas Rho gas, used above the fluid contact
     */
    public void getDPiniP0GWC(FaultPillar pil, Voxet vzone, List<Integer> impermeable_zones,
    		Grid p0, Grid gwc, double rhofluid, double rhogas) {
		// Nothing is set when pil is null, so dp_ini_hw and dp_ini_fw keep their earlier values.
		if (pil != null) {
			// p0 and gwc are sampled at the hanging wall cell here and at the footwall cell below,
			// so the two walls can get different initial pressures.
			int ih = pil.ih;int jh = pil.jh;int kh = hw_k;
			int ifw = pil.ift;int jfw = pil.jft;int kfw = fw_k;
	    	float p0val = 0;
	    	float gwcval = 0;
			if (p0 != null) {p0val = p0.values[ih][jh];}
			if (gwc != null) {gwcval = gwc.values[ih][jh];}
	        // The reference is a pure fluid column from zero to the depth of this point, so dp_ini
	        // is the excess over that column. Example: depth 3000 and rhofluid 1000 give 294.3
	        // bar. getPini works in bar; the factor 100000 converts to Pa.
	        double pref = getPini(-x.z, 0, 0, rhofluid, rhofluid);
            if (kh == FaultPillar.IABOVE) {
                dp_ini_hw = 0;
            } 
            else if (kh == FaultPillar.IBELOW) {
            	//GWC Classical case: Above WC gas line, below WC oil/water line
                dp_ini_hw = 100000.0 * (getPini(-x.z, gwcval, p0val, rhofluid, rhogas) - pref);
            }
			else if (vzone != null) {
            	// The voxet is indexed [k][j][i]. Points in impermeable zones get no initial
            	// pressure.
            	int ihzone = (int)vzone.getValues()[kh][jh][ih]; 
				if (impermeable_zones.contains(ihzone)) {
					dp_ini_hw = 0; //no pressure
				} else {
                	//GWC Classical case: Above WC gas line, below WC oil/water line
                    dp_ini_hw = 100000.0 * (getPini(-x.z, gwcval, p0val, rhofluid, rhogas) - pref);
				}
			}
			else {
            	//GWC Classical case: Above WC gas line, below WC oil/water line
                dp_ini_hw = 100000.0 * (getPini(-x.z, gwcval, p0val, rhofluid, rhogas) - pref);
			}
			//////////////////////////////
        	p0val = 0;
        	gwcval = 0;
			// Both samples were reset to zero above, so a missing grid does not carry hanging wall
			// values into the footwall.
			if (p0 != null) {p0val = p0.values[ifw][jfw];}
			if (gwc != null) {gwcval = gwc.values[ifw][jfw];}
            if (kfw == FaultPillar.IABOVE) {
                dp_ini_fw = 0;
            } 
            else if (kfw == FaultPillar.IBELOW) {
            	//GWC Classical case: Above WC gas line, below WC oil/water line
                dp_ini_fw = 100000.0 * (getPini(-x.z, gwcval, p0val, rhofluid, rhogas) - pref);//use p0 and gwc
            }
			else if (vzone != null) {
            	int ihzone = (int)vzone.getValues()[kfw][jfw][ifw]; 
				if (impermeable_zones.contains(ihzone)) {
					dp_ini_fw = 0; //no pressure
				} else {
                	//GWC Classical case: Above WC gas line, below WC oil/water line
                    dp_ini_fw = 100000.0 * (getPini(-x.z, gwcval, p0val, rhofluid, rhogas) - pref);
				}
			}
			else {
            	//GWC Classical case: Above WC gas line, below WC oil/water line
                dp_ini_fw = 100000.0 * (getPini(-x.z, gwcval, p0val, rhofluid, rhogas) - pref);
			}//footwall
		}
   }//endfunction

    
    /**
     * Procedure to get the hydrostatic, tectonic and tribology modeled output of this observation point.
     * @param azim Azimuth of the stress field.
     * @param dip Dip of the stress field.
     * @param frictionangle
     * @param frictionangledrop Drop in frictionangle in degrees
     * @param insitustressgradient In-situ stress gradient, scaled by the depth of this point
     */
    void getDcs(double azim, double dip, double frictionangle, double frictionangledrop,
            Matrix3d insitustressgradient, FaultPillar pil, boolean use_e_contrast,
            Voxet vcm, double e_reservoir, double e_overburden,
            double e_underburden, double v, Voxet vzone, List<Integer> impermeable_zones,
            List<Integer> stressabsorb_zones) {
        Matrix3d insitustress = new Matrix3d(insitustressgradient);
        double depth = -getX().z;
        // The in-situ stress is the gradient times the positive depth taken from -z.
        insitustress.mul(depth);
        // eratio stays 1 unless both pil and use_e_contrast are given.
        eratio = 1;//Youngs modulus ratio initially zero FW/Top and after initial production depends on pressure depletion ratio also
    	if (pil != null) {
			int ih = pil.ih;int jh = pil.jh;int kh = hw_k;
			int ifw = pil.ift;int jfw = pil.jft;int kfw = fw_k;
			// Above and below markers are stored as the zone id itself. Other points take their
			// zone from the voxet, and without a voxet zone_hw keeps its earlier value.
			if (kh == FaultPillar.IABOVE || kh == FaultPillar.IBELOW) zone_hw = kh;
			else if (vzone != null) {zone_hw = (int)vzone.getValues()[kh][jh][ih];}
			if (kfw == FaultPillar.IABOVE || kfw == FaultPillar.IBELOW) zone_fw = kfw;
			else if (vzone != null) {zone_fw = (int)vzone.getValues()[kfw][jfw][ifw];}
            if (use_e_contrast) {
        		double E_fw;
    			if (kfw == FaultPillar.IABOVE)E_fw = e_overburden;
    			else if (kfw == FaultPillar.IBELOW)E_fw = e_underburden;
    			else if (impermeable_zones.contains(zone_fw)) E_fw = e_overburden;
    			else if (vcm == null) E_fw = e_reservoir;
                else E_fw = vcm.getValues()[kfw][jfw][ifw];
        		double E_hw;
    			if (kh == FaultPillar.IABOVE)E_hw = e_overburden;
    			else if (kh == FaultPillar.IBELOW)E_hw = e_underburden;
    			else if (impermeable_zones.contains(zone_hw)) E_hw = e_overburden;
    			else if (vcm == null) E_hw = e_reservoir;
                else E_hw = vcm.getValues()[kh][jh][ih];
    			// eratio compares the wall with the larger dp value against the other wall. A
    			// ratio above 1 is scaled by the depletion contrast. Example: a modulus ratio of 2
    			// with dp_hw 10e6 and dp_fw 30e6 gives (2-1)*20e6/40e6+1 = 1.5. Equal depletions
    			// give 1, and a zero depletion on one wall keeps 2. Ratios of 1 or less are kept
    			// unscaled.
    			if (dp_fw >= dp_hw) eratio = E_fw / E_hw; //taller blocks is fw * percentual pressure difference
                else eratio = E_hw / E_fw; //taller blocks is hw
    			// The sum check skips the scaling when both depletions are zero, where the
    			// fraction would be 0/0.
    			if (eratio > 1 && dp_hw + dp_fw != 0) //footwall is lower than hanging wall (initial modulus change)
                eratio = (eratio - 1) * Math.abs(dp_hw - dp_fw) / (Math.abs(dp_hw) + Math.abs(dp_fw)) + 1;
            }
		}//pillar
        // Only salt clears the stress change. Points in absorbing zones keep theirs but are still
        // marked aseismic, and is_aseismic is never set back to false here.
        if (is_salt || stressabsorb_zones.contains(zone_hw) || stressabsorb_zones.contains(zone_fw)) {//includes salt
        	if (is_salt) stress_change.mul(0);
        	//Points in this zone are uncritical and stress change will stay zero for them(since it carries the displacement)
        	is_aseismic = true;//Always absorb tectonic changes from aseismic points (bare or in absorber)
        }
    	// The impermeable overrides must precede calcFaultPressure so that the impermeable branch
    	// is chosen.
    	if (impermeable_zones.contains(zone_hw)) this.pressure_scenario_hw = PressureScenario.Impermeable;
    	if (impermeable_zones.contains(zone_fw)) this.pressure_scenario_fw = PressureScenario.Impermeable;
    	calcFaultPressure();//Set this.fault_dp_ini and this.fault_dp
        double[] dcs = TectonicStress.getDcs(stress_change, fault_dp, fault_dp_ini, this.fault_dt, azim, dip, frictionangle,
                frictionangledrop, insitustress, eratio);
        // Layout of the returned array as used here: 0 dcsref, 1 the dcs output passed to setPf, 2
        // snref, 3 ssref, 4 stressdrop, 5 to 7 sii, 8 to 10 sij, 11 sn, 12 ss.
        this.ss = dcs[12];
        this.sn = dcs[11];
        this.dcsref = dcs[0];
        this.snref = dcs[2];
        ssref = dcs[3];
        stressdrop = dcs[4];
        // Copies so that this point does not share the static vectors of TectonicStress.
        t_ref = new Vector3d(TectonicStress.t_ref);//Vector3ds copied from TectonicStress.java after getStress();
        t_dpini = new Vector3d(TectonicStress.t_dpini);
        t_compaction = new Vector3d(TectonicStress.t_compaction);
        // The friction angle is in degrees and is converted to radians for tan. Example: 30
        // degrees gives mu of about 0.577.
        fsc = (ss + ssref) / (Math.tan(frictionangle * Math.PI / 180) * (snref + sn));//critical coulombstress at a sensible observationpoint when == 1
        fscini = ssref / (Math.tan(frictionangle * Math.PI / 180) * snref);//Initial fields required for this formula must always be given!!
        setPf(this.fault_dp, frictionangle, dcs[1]);
        setSNSS(sn, ss);
        // sii and sij are overwritten here, replacing what calculate accumulated.
        this.sii.x = dcs[5];this.sii.y = dcs[6];this.sii.z = dcs[7];//sii
        this.sij.x = dcs[8];this.sij.y = dcs[9];this.sij.z = dcs[10];//sij
    }
    
    
    
    /**
     * Sets the reference traction on the plane with the given normal from the in-situ stress at the depth of this point.
     * @param norm Normal of the plane
     * @param insitustressgradient In-situ stress gradient, scaled by the depth of this point
     */
    void getTRef(Vector3d norm,
            Matrix3d insitustressgradient) {
        Matrix3d insitustress = new Matrix3d(insitustressgradient);
        double depth = -getX().z;
        insitustress.mul(depth);
        this.t_ref = TectonicStress.getTRef(norm, insitustress);
    }
    
    
    
    /**
     * Procedure to get the hydrostatic, tectonic, tribology and trend modeled output of this observation point.
     * @param stressScenarios Initial stress ratio scenarios by zone id
     * @param frictionangle
     * @param frictionangledrop Drop in frictionangle in degrees when failure occurs
     * @param normin Normal of the fault plane; it is copied and not modified
     * @param default_scenario Pressure scenario for hanging wall and footwall before zones are taken into account
     */
    public void getDcsFromStressScenario(LinkedHashMap<Integer, InitialStressRatio> stressScenarios,
            double frictionangle, double frictionangledrop, Vector3d normin, FaultPillar pil, boolean use_e_contrast,
            Voxet vcm, double e_reservoir, double e_overburden,
            double e_underburden, double v, Voxet vzone, List<Integer> impermeable_zones,
            List<Integer> stressabsorb_zones, PressureScenario default_scenario) {
        // Both walls are reset to the default scenario first, so an Impermeable setting from an
        // earlier call does not carry over. The zone overrides below must come after this reset
        // and before calcFaultPressure.
        setPressureScenario(default_scenario, default_scenario);
        Vector3d norm = new Vector3d(normin);//Prevent normal inversion from affecting original
        double CMMINIMAL = 1e-7;
        double depth = -getX().z;
        InitialStressRatio stressScenario = null;
        eratio = 1;//Youngs modulus ratio initially zero FW/Top and after initial production depends on pressure depletion ratio also
    	if (pil != null) {
			int ih = pil.ih;int jh = pil.jh;int kh = hw_k;
			int ifw = pil.ift;int jfw = pil.jft;int kfw = fw_k;
			if (kh == FaultPillar.IABOVE || kh == FaultPillar.IBELOW) zone_hw = kh;
			else if (vzone != null) {zone_hw = (int)vzone.getValues()[kh][jh][ih];}
			if (kfw == FaultPillar.IABOVE || kfw == FaultPillar.IBELOW) zone_fw = kfw;
			else if (vzone != null) {zone_fw = (int)vzone.getValues()[kfw][jfw][ifw];}
            if (use_e_contrast) {
        		double E_fw;
    			if (kfw == FaultPillar.IABOVE)E_fw = e_overburden;
    			else if (kfw == FaultPillar.IBELOW)E_fw = e_underburden;
    			else if (impermeable_zones.contains(zone_fw)) E_fw = e_overburden;
    			else if (vcm == null) E_fw = e_reservoir;
                else E_fw = vcm.getValues()[kfw][jfw][ifw];
        		double E_hw;
    			if (kh == FaultPillar.IABOVE)E_hw = e_overburden;
    			else if (kh == FaultPillar.IBELOW)E_hw = e_underburden;
    			else if (impermeable_zones.contains(zone_hw)) E_hw = e_overburden;
    			else if (vcm == null) E_hw = e_reservoir;
                else E_hw = vcm.getValues()[kh][jh][ih];
    			if (dp_fw >= dp_hw) eratio = E_fw / E_hw; //taller blocks is fw * percentual pressure difference
                else eratio = E_hw / E_fw; //taller blocks is hw
    			//possible elevation difference E_fw / E_hw scaled by depletion
    			if (eratio > 1 && dp_hw + dp_fw != 0) //footwall is lower than hanging wall (initial modulus change)
                eratio = (eratio - 1) * Math.abs(dp_hw - dp_fw) / (Math.abs(dp_hw) + Math.abs(dp_fw)) + 1;
            }
		}//pillar
        if (is_salt || stressabsorb_zones.contains(zone_hw) || stressabsorb_zones.contains(zone_fw)) {//includes salt
        	if (is_salt) stress_change.mul(0);
        	//Points in this zone are uncritical and stress change will stay zero for them(since it carries the displacement)
        	is_aseismic = true;//Always absorb tectonic changes from aseismic points (bare or in absorber)
        }
        // Keys are walked in the insertion order of the LinkedHashMap, and for each key the
        // hanging wall zone is tested before the footwall zone. If neither zone has a scenario,
        // the id from an earlier call is kept (initially InitialStressRatio.DEFAULT), so the map
        // must contain that id.
        if (stressScenarios.containsKey(zone_hw) || stressScenarios.containsKey(zone_fw)) {
        	//The first scenario key matching the hanging wall or footwall zone is used
        	for (Integer zone_id : stressScenarios.keySet()) {
        		if (zone_id == zone_hw) {stressScenario_zone_id = zone_hw;break;}
        		if (zone_id == zone_fw) {stressScenario_zone_id = zone_fw;break;}
        	}
        }//Set the correct initial stress ratio for hanging wall or footwall
    	if (impermeable_zones.contains(zone_hw)) this.pressure_scenario_hw = PressureScenario.Impermeable;
    	if (impermeable_zones.contains(zone_fw)) this.pressure_scenario_fw = PressureScenario.Impermeable;
    	calcFaultPressure();//Set this.fault_dp_ini and this.fault_dp
        // stressScenario is null when the map lacks stressScenario_zone_id, and the next statement
        // then fails.
        stressScenario = stressScenarios.get(stressScenario_zone_id);
        double mu = Math.tan(frictionangle * Math.PI / 180);
        /////////////////////////////////////////////////////////////////////////////////////////////////
        Matrix3d insitustress = new Matrix3d(stressScenario.stressgradient);
        insitustress.mul(depth);
        t_ref = stressScenario.getTref(depth);
        Matrix3d dpinistress = new Matrix3d();
        // The initial pressure enters as an isotropic stress -fault_dp_ini on the diagonal, and
        // t_dpini is derived from it for the plane normal.
        dpinistress.m00 = -fault_dp_ini; dpinistress.m11 = -fault_dp_ini; dpinistress.m22 = -fault_dp_ini;//dp_ini conversion
        if (Math.abs(fault_dp_ini) > 1) fault_dp_ini += 0;
        t_dpini = TectonicStress.getStress(norm, dpinistress, t_dpini);
        //t_dpini is only stress due to the hydrostatic/initial pressure
        t_ref.add(t_dpini);
        snref = t_ref.dot(norm);
        if (snref < 0) { //flip the normal so that the reference normal stress is positive
            norm.scale(-1);
            snref = t_ref.dot(norm);
        }
        Vector3d vperp = new Vector3d();
        Vector3d vparalel = new Vector3d();
        // vperp is the normal part of the traction and vparalel the remainder. ssref is the length
        // of the in-plane part, so it is never negative.
        vperp.scale(snref, norm); vparalel.sub(t_ref, vperp);
        ssref = vparalel.length();
        // dcsref is negative while the reference shear stress is below mu times the reference
        // normal stress.
        this.dcsref = ssref - mu * snref;
        t_compaction = TectonicStress.getTcompaction(insitustress, stress_change, eratio, v, t_ref, norm);
        Vector3d t = new Vector3d();
        t.add(t_ref, t_compaction);
        // The thermal traction is added only for a nonzero temperature change.
        if (Math.abs(fault_dt) > 0) {
        	Vector3d t_thermal = TectonicStress.getTthermalStress(fault_dt, e_reservoir, v, TectonicStress.TEMPALFA, norm);
        	t.add(t_thermal);
        }
        sn = t.dot(norm);
        vperp.scale(sn, norm); vparalel.sub(t, vperp);
        ss = vparalel.length();
        // Both pressure terms are removed so that sn is the effective normal stress for the
        // friction terms. snref was taken before this and still holds the t_dpini part.
        sn -= fault_dp;//no pressure for tribology calcs
        sn -= fault_dp_ini;//Also remove initial depletion from calculation
        double dcs = ss - mu * sn;

        double csini = -dcsref;
        // alfa is the fraction of the Coulomb stress change from dcsref to dcs at which dcs
        // crosses zero, clamped to [0, 1]. Example: dcsref -2e6 and dcs 2e6 give alfa = 2e6 / 4e6
        // = 0.5.
        double alfa = Math.max(0, (csini / (dcs - dcsref)));
        alfa = Math.min(alfa, 1);
        this.fscini = ssref / (mu * snref);
        // The normal stress at failure is interpolated between snref and the current effective sn
        // with alfa. It is then scaled by the drop in friction coefficient from frictionangle to
        // frictionangle - frictionangledrop.
        this.stressdrop = (mu - Math.tan((frictionangle-frictionangledrop)*Math.PI/180)) * (snref + (sn - this.snref) * alfa );
        this.fsc = ss / (mu * sn);
        // From here on sn and ss are changes relative to the reference state. stressdrop and fsc
        // above need the totals, so this subtraction must stay after them.
        sn -= snref; ss -= ssref;
        setPf(fault_dp, frictionangle, dcs - dcsref);
        setSNSS(sn, ss);
    }//endfunction

    
    
    /**
     * Recalculates the stresses of this observation point from its stress scenario, using the stored initial pressure
     * and compaction tractions.
     * @param stressScenarios Initial stress ratio scenarios by zone id
     * @param e_reservoir Youngs modulus of the reservoir
     * @param v Poisson ratio
     * @param frictionangle
     * @param frictionangledrop Drop in frictionangle in degrees when failure occurs
     * @param norm Normal of the fault plane; it is flipped in place if the reference normal stress is negative
     */
    public void getDcsFromEndPointsStressScenario(Map<Integer, InitialStressRatio> stressScenarios, double e_reservoir,
    		double v, double frictionangle, double frictionangledrop, Vector3d norm) {
        // Relies on t_dpini, t_compaction and stressScenario_zone_id left by an earlier
        // getDcsFromStressScenario or getDcs on this point. It does not recompute the fault
        // pressure, so a pressure change must go through calcFaultPressure first
        // (setPressureScenario or the six-argument setPressure).
        double depth = -getX().z;
        InitialStressRatio stressScenario = stressScenarios.get(stressScenario_zone_id);
        double mu = Math.tan(frictionangle * Math.PI / 180);
        /////////////////////////////////////////////////////////////////////////////////////////////////
        t_ref = stressScenario.getTref(depth);
        t_ref.add(t_dpini);
        snref = t_ref.dot(norm);
        if (snref < 0) {//flip the normal so that the reference normal stress is positive
            norm.scale(-1);snref = t_ref.dot(norm);
        }
        Vector3d vperp = new Vector3d();
        Vector3d vparalel = new Vector3d();
        vperp.scale(snref, norm);vparalel.sub(t_ref, vperp); this.ssref = vparalel.length();
        this.dcsref = this.ssref - mu * snref;
        Vector3d t = new Vector3d();
        t.add(t_ref, t_compaction);
        if (Math.abs(fault_dt) > 0) {
        	Vector3d t_thermal = TectonicStress.getTthermalStress(fault_dt, e_reservoir, v, TectonicStress.TEMPALFA, norm);
        	t.add(t_thermal);
        }
        this.sn = t.dot(norm);
        vperp.scale(sn, norm); vparalel.sub(t, vperp);
        this.ss = vparalel.length();
        sn -= fault_dp;//no pressure for tribology calcs
        sn -= fault_dp_ini;//Also remove initial depletion from calculation
        double dcs = ss - mu * sn;
        double csini = -dcsref;
        double alfa = Math.max(0, (csini / (dcs - dcsref)));
        alfa = Math.min(alfa, 1);
        this.stressdrop = (mu - Math.tan((frictionangle-frictionangledrop)*Math.PI/180)) * (snref + (sn - this.snref) * alfa );
        this.fsc = ss / (mu * sn);
        sn -= snref;
        ss -= ssref;
        // fscini uses only reference values, so computing it after the shift of sn and ss does not
        // change it.
        this.fscini = ssref / (mu * snref);
        setPf(fault_dp, frictionangle, dcs - dcsref);
        setSNSS(sn, ss);
    }//endfunction

    public void setPillarid(int pillarid) {
		this.pillarid = pillarid;
	}
    
    public void setKindex(int hw_k, int fw_k) {
        this.hw_k = hw_k; this.fw_k = fw_k;
    }

    public void setFaultid(int faultid) { this.faultid = faultid; }
    
    public void setIs_salt(boolean is_salt) { this.is_salt = is_salt; }

    /**
     * Pressure in bar at depth z for a contact at depth gwcz: p0 plus a fluid column down to the
     * contact, then fluid below the contact and gas above it. Example: p0 300, gwcz 2800, fluid
     * 1000, gas 200 and z 3000 give 300 + 274.68 + 19.62 = 594.3 bar.
     */
    public static double getPini(double z, float gwcz, float p0, double fluidrho, double gasrho) {
        double val = 0;
        double gwcpv = p0 + fluidrho * gwcz * 9.81 / 1.e5;
        if (z > gwcz) {//below the contact: fluid
            val = gwcpv + fluidrho * (z - gwcz) * 9.81 / 1.e5;
        } else //above the contact: gas
            val = gwcpv + gasrho * (z - gwcz) * 9.81 / 1.e5;
        return val;
    }

    public void addTet2calculate(TetSource tetSource) {
        this.tet2calculate.add(tetSource);
    }
    
    public void calculateTet(double tempalfa) {
        Matrix3d phi = new Matrix3d();
        StressParameters sp = new StressParameters(DCCON0.E, DCCON0.v, tempalfa);
        // z is flipped to the sign used by the tet sources. phi is accumulated over all sources
        // through the argument and the return value.
        Vector3d pobs = new Vector3d(getX());//Copy to prevent mutation
        pobs.z *= -1;
        // checkShift runs on the flipped point before any source is evaluated.
        TetSource.checkShift(pobs, tet2calculate);
        for (TetSource tet : tet2calculate) {
            if (!(tet instanceof HexSource))
            phi = tet.calcphi_ij(pobs, false, phi);
        	else
            phi = ((HexSource)tet).calcphi_ij(pobs, true, phi);
        }
        //Subtract the isotropic thermal and pseudo-thermal strain from phi_ij
        double dtfromdp = TectonicStress.getPseudoThermalPressure(DCCON0.E, DCCON0.v, tempalfa, (float)fault_dp);
        // The temperature change and its pressure equivalent are combined into one strain that is
        // taken off each diagonal entry. Example: fault_dt 10, no pressure term and tempalfa 3e-5
        // give 1e-4.
        double dtstrain = (fault_dt + dtfromdp) * tempalfa / 3;
        // Without tets nothing is added to this point, not even the thermal strain.
        if (tet2calculate.size() > 0) {
        	if (Math.abs(dtstrain) > 0) {
                phi.m00 -= dtstrain;phi.m11 -= dtstrain;phi.m22 -= dtstrain;
        		}
	        sp.calc_strainstress(phi);
	        sp.addIntoObservationPoint(this);
        }
    }//end

}//END OBSERVATIONPOINT
