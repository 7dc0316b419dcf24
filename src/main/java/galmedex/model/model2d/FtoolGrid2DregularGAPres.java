package galmedex.model.model2d;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import galmedex.integration.M3rk;
import galmedex.integration.Step;
import galmedex.model.CellBC;
import galmedex.model.FaultLine;
import galmedex.model.GAPropertiesPres;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelComponentContainer;
import galmedex.model.WellPerforation;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.PCG2D9PointBand;
import pcg.PCG3DBand;
import pcg.PrepareFullTensor;

import properties.AquiferProperties;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.ViscosityMode;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

/**
 * The 2D model for the pressure on a regular grid, coupled with the temperature model
 * 
 */
public class FtoolGrid2DregularGAPres extends FtoolGrid2DregularGATemp {

	private static final Logger logger = LoggerFactory.getLogger(FtoolGrid2DregularGAPres.class);
	/** The mode used for calculating the viscosity */
	static ViscosityMode viscosityMode = ViscosityMode.BATZLEWANG;//DOUBLECHECK

	/** Number of grid cells in vertical direction */
	final static int NZ = 1;

	/** ratio of permeabilities */
	static final double RATIOPERMXY = 1.0, RATIOPERMX = Math.sqrt(RATIOPERMXY), RATIOPERMY = Math.sqrt(RATIOPERMXY);

	/** Switch to use the pressure that has been calculated by the WP module */
	boolean useWPpressure = false;
	/** Switch to include faults to the nine point stencil */
	boolean includefaults9spot = false;
	/** Randomfactors used for testing */
	double ranFactors[][] = null;

	/** The pressure grid that is needed for the output */
	double[][] pres = null;

	/** The total pressure, used for the viscosity update */
	public double[][] totalpres = null;
	/** Inlet boundary condition */

	CellBC[][] cellBC = null;
	/** General Aquifer properties of the problem */
	GAPropertiesPres gpp;

	/** Storage coefficient [1 / 1e-5 bar] */
	double c_pres = 1e-9;

	/** The angle of the main axis along the grid axis */
	static double angleprincipalaxis;

	/** The determinant between the a&b tensor and the grid matrix */
	double[][] detK = null;
	/** The angle of the permeability matrix with the Z-axis */
	double permangle_zaxis[][] = null;
	/** Overcp in the two dimensional array */
	double[][] overc_pres = null;
	/** permeability in the i and j direction */
	double[][] permx = null, permy = null;

	/** the mass balance */
	double[][] massbal = null;
	/** Volume fluxes */
	double[][] Vfluxip = null, Vfluxjp = null, Vfluxipjp = null, Vfluximjp = null;

	/** The actnum cell value, possitive value means active cell */
	double[][] actnum = null;

	/** The gas volume conversion */
	double[][] ng = null;

	/** conductancei, conductance in the I and J are normally the same */
	double[][] conductancei = null, conductancej = null, conductancec = null;
	/** Face conductances calculated with the full tensor */
	double[][] iconductancei = null, iconductancej = null, iconductanceip_jp = null, iconductanceim_jp = null,
			iconductanceij = null;
	/** Porosity */
	double[][] porosity = null;
	/** Aquifer thickness */
	double[][] h = null;
	/** The grid setting for the topdepth */
	double[][] topdepth = null;
	/** The temperature in the pressure grid (in oC), the temperature used for the viscosity calculation */
	double[][] reftemp = null;
	/** The temperature in the pressure grid (in oC), the temperature used for the density calculation */
	double[][] temp = null;
	/** The initial temperature used for the viscosity calculation */
	public double[][] initialtemp = null;
	/** The viscosity grid property [Poise = g / (cm * s) = 1e-4 Pa.s] */
	public double[][] viscosity = null;

	/** The density properties */
	public double[][] density = null;

	/** The constant multiple [kg/m2.s]for every cell */
	public double[][] rightHandSide = null;

	/** The density properties */
	public double[][] densityPseudoSourcei = null;

	/** The density properties */
	public double[][] densityPseudoSourcej = null;

	/** When density is used, the reference density (in case of constant density fluid)*/
	public double refDensity;

	/** When density is used, the reference density */
	static final double REFDENSITY = 1000.0;

	/** The depth (middle of the grid cell) */
	public double[][] depth;

	/** The pressure from the pcg results */
	double[][] prespcg = null;

	/** Some grid cells might have unphysized permeabilities, this map keeps track of that */
	boolean[][] modifiedpermeability = null;

	/** Salinity of the water carrier */
	public double salinity;

	/** Switch to update the viscosity */
	boolean update_viscosity = true;

	/** Component index **/
	private int icomponent = 1;

	/** Well calculation mode **/
	private int calcmode;

	/** Mulitplication factor for the fixed boundary conditions. This may be needed for the finite difference method **/
	private final double LMULTFD = 1.0;
	/** Mulitplication factor for the fixed boundary conditions. This may be needed for the pcg method **/
	private final double LMULTPCG = 1.0;
	/** After the call of prepf */
	boolean firstpassafterprepf = false;

	boolean usepcg = false;
	boolean use9point = false;
	boolean updatefaultperm = true;

	/**
	 * Constructor
	 * 
	 * @param m3rk
	 *            The main class
	 */
	public FtoolGrid2DregularGAPres(M3rk m3rk) {
		super(m3rk);
		id = "grid2dregular_pres";
		this.m3rk = m3rk;
	}

	/**
	 * Scales the value of overc pressure in the boundary cells
	 */
	private void scaleOvercpres() {
		double LMULT = LMULTFD;
		if (usepcg)
			LMULT = LMULTPCG;
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				// Corner cells satisfy both tests and are scaled twice. With LMULT = 2 an edge
				// cell is doubled and a corner cell is quadrupled.
				if (i == 0 || i == NX - 1)
					overc_pres[i][j] *= LMULT;
				if (j == 0 || j == NY - 1)
					overc_pres[i][j] *= LMULT;
			}
		}
	}

	/**
	 * Sets the value of the rectangular SW cell
	 * 
	 * @param d
	 *            The value to set
	 * @param ii
	 *            lowest i index
	 * @param nX
	 *            highest i index
	 * @param jj
	 *            lowest j index
	 * @param nY
	 *            highest j index
	 */
	private void scaleActnum(double d, int ii, int nX, int jj, int nY) {
		// The upper bounds are exclusive: cells from ii to nX - 1 and from jj to nY - 1 are set.
		for (int i = ii; i < nX; i++) {
			for (int j = jj; j < nY; j++)
				actnum[i][j] = d;
		}
	}

	/**
	 * Creates randomfactors between 0.01 and 1
	 * 
	 * @return The factors, double array
	 */
	public double[][] getRanFactors() {
		if (ranFactors == null)
			ranFactors = new double[NX][NY];

		Random ran = new Random();

		for (int i = 0; i < NX; ++i) {
			for (int j = 0; j < NY; ++j) {
				ranFactors[i][j] = 1.0;
			}
		}
		for (int i = 1; i < NX - 1; ++i) {
			for (int j = 1; j < NY - 1; ++j) {
				// The exponent lies in [-2, 1), so raw values lie in [0.01, 10). About a third of
				// the draws are clipped to 1.0. For example, a draw of 0.5 gives 10^-0.5 ≈ 0.32.
				// Border cells always stay at 1.0.
				ranFactors[i][j] = Math.pow(10.0, ran.nextDouble() * 3.0 - 2.0);
				if (ranFactors[i][j] > 1.0)
					ranFactors[i][j] = 1.0;
			}
		}
		return ranFactors;
	}

	/**
	 * Sets a constant multiplication factor for the calculation of the conductivity for the cells between lowest and highest indices in
	 * i and j
	 * 
	 * @param d
	 *            the value of the factor [-]
	 * @param ii
	 *            The lowest i index of the grid cells where this constant multiplication is used
	 * @param nX
	 *            highest i index
	 * @param jj
	 *            lowest j index
	 * @param nY
	 *            highest j index
	 * @return The factors, double array
	 */
	private double[][] getRanFactors(double d, int ii, int nX, int jj, int nY) {
		// Fills the index range [ii, nX) x [jj, nY) with d; the upper bounds are exclusive. Cells
		// outside keep their previous factor.
		if (ranFactors == null)
			ranFactors = new double[NX][NY];

		for (int i = ii; i < nX; ++i) {
			for (int j = jj; j < nY; ++j) {
				ranFactors[i][j] = d;
			}
		}
		return ranFactors;
	}

	@Override
	public void prepf() {
		super.prepf();
		// Makes the next f call rebuild the conductances once.
		firstpassafterprepf = true;
		gpp = (GAPropertiesPres) m3rk.getGeom().getGpContainer().getModelComponent(icomponent);
		g = (Grid2Dregular) m3rk.getGeom();
		pres = g.getValues()[icomponent];

		cellBC = g.getBC(gpp);

		// Any switch value above 1e-3 selects the steady-state solver.
		double switch_use_pcg = PropertyFactory.getProperty(AquiferProperties.ISWITCH_STEADYSTATE).getDefaultValue();
		// Component 1 holds pressure and component 0 holds temperature; getPres and getTemp read
		// these slots.
		usepcg = switch_use_pcg > 1.0e-3;
		logger.debug("USEPCG" + usepcg);
		// The overc loop below uses this property value, not the field of the same name.
		double c_pres = PropertyFactory.getProperty(AquiferProperties.ISTORAGECAPACITY).getDefaultValue();
		overc_pres = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_OVERC));
		porosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY));
		h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS));
		ng = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ING));
		totalpres = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_TOTALPRES));
		actnum = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IACTNUM));
		topdepth = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH));

		/* Copy the topdepth of the boundary cells from their inner neighbours to prevent errors in the viscosity*/
		for (int i = 0; i < NX; ++i) {
			for (int j = 0; j < NY; ++j) {
				if (i == 0)
					topdepth[i][j] = topdepth[i + 1][j];
				if (i == NX - 1)
					topdepth[i][j] = topdepth[i - 1][j];
				if (j == 0)
					topdepth[i][j] = topdepth[i][j + 1];
				if (j == NY - 1)
					topdepth[i][j] = topdepth[i][j - 1];
			}
		}
		salinity = PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY).getDefaultValue();
		reftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE));
		initialtemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE), initialtemp);
		viscosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IVISCOSITY));
		density = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITY));

		rightHandSide = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IRHS));
		densityPseudoSourcei = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITYPSEUDOSOURCEI));
		densityPseudoSourcej = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITYPSEUDOSOURCEJ));

		conductancei = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEI));

		conductancej = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEJ));

		/*
		 * In meters, unit of overc in bar-1 used by GA, change to meters, by dividing by 1e-5 This is later corrected after
		 * solution, because multiplication is faster than division
		 */
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				// For c = 1e-4, porosity 0.2, h = 70 and dx = dy = 20, this gives 1 / (1e-4 * 0.2
				// * 1e5 * 70 * 400) = 1 / 56000 ≈ 1.8e-5. Zero porosity or thickness gives
				// infinity.
				overc_pres[i][j] = 1.0 / (c_pres * porosity[i][j] * 1.0e5 * h[i][j] * g.getDx() * g.getDy());
			}
		}

		/* TODO: replace PermeabilityIJ with the x,y,z directions */
		permx = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI));

		permy = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ));

		permangle_zaxis = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITENSORROTATIONZAXIS));

		massbal = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IOUTPUTMASSBAL), massbal);

		if (modifiedpermeability == null)
			modifiedpermeability = new boolean[NX][NY];
		includefaults9spot = Math.abs(PropertyFactory.getProperty(AquiferProperties.ISWITCH_FORCE9POINT).getDefaultValue()) > 0.0;

		if (g.getFlContainer().size() > 0) {
			// The reduction is applied only on the first prepf that finds faults, because the flag
			// is cleared afterwards.
			if (updatefaultperm)
				modifypermxy_forfaults(permx, permy, overc_pres, includefaults9spot);
			updatefaultperm = false;
		}

		/** Scale the overc pressure in the boundary cells */
		scaleOvercpres();

		if (g.isUseVelocities()) {
			velx = g.getVelx();
			vely = g.getVely();
		}

		// Runs after the boundary depths are copied, so boundary cells get their neighbour's
		// depth.
		setDepth();

		setRefDensity();

	}

	/**
	 * This function hardcodes faults in the grid 
	 */
	private void hardcodefaults() {
		FaultLine fl1 = new FaultLine(2000.0, 2000.0, 2000.0, 3000.0, 104000.0, 0.006);
		g.getFlContainer().addFaultLine(fl1);

		fl1 = new FaultLine(3000.0, 2000.0, 3000.0, 3000.0, 104000.0, 0.006);
		g.getFlContainer().addFaultLine(fl1);

	}

	/**
	 * This functions hardcodes a fracture
	 */
	private void hardcodefaultsFracture() {
		FaultLine fl1 = new FaultLine(1000.0, 0.0, 2500.0, 0.0, 10000.0, 1.0);
		g.getFlContainer().addFaultLine(fl1);

	}

	/**
	 * Modifies the permeabilty values in x and y for each cell that is close to a fault (only tested on vertical faults)
	 */
	private void modifypermxy_forfaults(double[][] permx, double[][] permy, double[][] overcpres, boolean includefaults9spot) {
		g.getFlContainer().initializeFaults(g);
		int[][] faults = g.getFaultCells();
		double faultper = g.getFaultPermeability();
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				// A non-negative entry is the index of the fault line crossing the cell.
				// Permeability is divided by 1e4, so 500 mD becomes 0.05 mD. A neighbour that is
				// itself a fault cell is reduced twice.
				if (faults[i][j] >= 0) {
					FaultLine fl = g.getFlContainer().getFaultLine(faults[i][j]);
					double strike = fl.getStrike();
					permx[i][j] *= 1.0e-4;
					permy[i][j] *= 1.0e-4;
					if (includefaults9spot) {
						permangle_zaxis[i][j] = 90.0 - strike;
						// A strike whose sine exceeds sin 45 degrees selects the i + 1 neighbour,
						// otherwise the j + 1 neighbour. Fault cells therefore must not lie on the
						// last column or row.
						if (Math.abs(Math.sin(strike * Math.PI / 180.0)) > Math.sin(45.0 / 180.0 * Math.PI)) {
							permx[i + 1][j] *= 1.0e-4;
							permangle_zaxis[i + 1][j] = 90.0 - strike;
						} else {
							permx[i][j + 1] *= 1.0e-4;
							permangle_zaxis[i][j + 1] = 90.0 - strike;
						}
					}
				}
			}
		}

	}

	/**
	 * Calculates the conductance for flux between 2 cells k is multiply by h in order to do a 2D approach with a 3D assumption
	 * 
	 * @param i
	 *            first i index
	 * @param j
	 *            first j index
	 * @param perm
	 *            the permeability grid [md]
	 * @return The conductance in the flow direction of the given permeability grid
	 */
	private double getConduc(int i, int j, double[][] perm) {
		//viscosity is in Poise -> these are gram/cm.s -> 1e-1 Pa.s
		//permeability is in 1e-3 *1e-12 m2, and ng was conversion from 1e5 bar-> Pascal so put 1e15 instead of 1e12 
		return ranFactors[i][j] * perm[i][j] * ng[i][j] * 1.0e5 / (1.0132502738308866E15 * viscosity[i][j]);
	}

	/**
	 * Fills and returns conductance matrices For the geometry mentioned in the class header conductance current cell and its neighbour to
	 * the west can be stored in Cw[i+1][j] conductance in current cell and its neighbour to the east can be stored in Ce[i][j] so Cw[i+1][j]
	 * and Ce[i][j] must be equal the unknown1-array is used to store which conductances are prescribed equal to zero this is the case when two
	 * neighbouring grid cells are disconnected. if true the unknown will be set to zero by the PCG module
	 * 
	 * @param fy
	 *            The state array with the temperature and the pressure
	 * @return The pcg pressure
	 */
	public double[][] updateConducViscosity(double[] fy) {
		// Resets every factor to 1.0, so random factors never reach the conductances here.
		ranFactors = getRanFactors(1.0, 0, NX, 0, NY);

		boolean updateviscosity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY).getDefaultValue() == 1.0;
		boolean updateDensity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue() == 1.0;

		/** The pressure to be used here is the previous pressure solution, prior to the first call to PCG in the current time step */
		getPres(fy);
		// Must run before the loop below, which reads temp for the density.
		getTemp(fy);
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				double depth = topdepth[i][j] + 0.5 * h[i][j];
				int ncount = g.getM3rkIndex(icomponent, i, j);
				// 0.1 bar per metre of depth is added to the model pressure. For example, a depth
				// of 2000 m gives 200 bar plus the overpressure. It is converted to Pa with 1e5
				// for the property calls, and salinity is scaled by 1e-6.
				totalpres[i][j] = depth * 0.1 + fy[ncount];

				if (updateviscosity) {
					double visc = TnoWaterProperties.viscosity(viscosityMode, totalpres[i][j] * 1e5, reftemp[i][j], salinity * 1e-6);
					viscosity[i][j] = visc;
				}
				if (updateDensity) {
					double dens = TnoWaterProperties.Density(totalpres[i][j] * 1e5, temp[i][j], salinity * 1e-6);
					density[i][j] = dens;
				}
			}
		}

		/** This needs to be put outside the major look because the the big loop is for the conductivities  and the conductivities 
		 * are points to be calculated at the outsids faces.... this means that viscosity needs to be known for i and i+1*/

		/** Some special treatment of the boundary conditions is needed (this is currently deactivated) */
		double LMULT = LMULTFD;
		if (usepcg)
			LMULT = LMULTPCG;

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {

				/** Based on the connectivity: Check if the cells are connected */
				boolean ok = checkConnect(i, j, i + 1, j);

				if (ok) {
					double conduc = getConduc(i, j, permx);
					double kh1 = h[i][j] * conduc;
					double dl1 = g.getDx();
					/* Correct the length for the boundary conditions */
					if (i == 0 || i == NX - 1)
						dl1 *= LMULT;
					double dl2 = g.getDx();
					double kh2;
					if (i < NX - 1) {
						conduc = getConduc(i + 1, j, permx);
						/** The thickness: this is now set to the thickness of the grid cell at  i + 1, j */
						kh2 = h[i + 1][j] * conduc;
						/* Correct the length for the boundary conditions */
						if (i == NX - 2)
							dl2 *= LMULT;
					} else
						kh2 = kh1;
					// Series combination of the two half cells. With equal kh and dl = dx it
					// reduces to kh * dy / dx. For kh1 = 1, kh2 = 3 and dx = dy = 20 it gives 2 *
					// 20 * 3 / (20 + 60) = 1.5, where the arithmetic mean would be 2. It is 0 if
					// either kh is 0, and NaN if both are.
					double c2 = 2.0 * g.getDy() * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
					conductancei[i][j] = c2;
				} else
					conductancei[i][j] = 0.0;

				/** Check the connectivity in j direction */
				ok = checkConnect(i, j, i, j + 1);

				if (ok) {
					double conduc = getConduc(i, j, permy);
					double kh1 = h[i][j] * conduc;
					double dl1 = g.getDy();
					if (j == 0 || j == NY - 1)
						dl1 *= LMULT;
					double dl2 = g.getDy();
					double kh2;
					if (j < NY - 1) {
						conduc = getConduc(i, j + 1, permy);
						/**Last thickness version */
						kh2 = h[i][j + 1] * conduc;
						/* Correct for the boundary conditions */
						if (i == NY - 2)
							dl2 *= LMULT;
					} else
						kh2 = kh1;
					double c2 = 2.0 * g.getDx() * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
					conductancej[i][j] = c2;
				} else
					conductancej[i][j] = 0.0;
			}
		}

		// Without the solver, prespcg keeps the pressure copied from fy by getPres.
		if (usepcg)
			prespcg = pcgpres();

		return prespcg;
	}

	/**
	 * Fills and returns conductance matrices For the geometry mentioned in the class header conductance between the current cells and the
	 * neighbouring cells is stored in Cw[i+1][j], Ce[i+1][j], Cn[i][j], Cs[i][j], Cc[i+1][j+1],Cd[i+1][j], Cu[i+1][j+1],Cf[i][j+1]
	 * 
	 * @param fy
	 *            The state array with the temperature and the pressure
	 * @return The pcg pressure
	 */
	public double[][] updateConducViscosity9Point(double[] fy) {

		ranFactors = getRanFactors(1.0, 0, NX, 0, NY);
		/** At this point, the viscosity grid is updated (DOUBLECHECK) */
		boolean updateviscosity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY).getDefaultValue() == 1.0;
		boolean updateDensity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue() == 1.0;

		/** The pressure to be used here is the previous pressure solution, prior to the first call to PCG in the current time step */
		getPres(fy);
		getTemp(fy);

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				double depth = topdepth[i][j] + 0.5 * h[i][j];
				int ncount = g.getM3rkIndex(icomponent, i, j);
				totalpres[i][j] = depth * 0.1 + fy[ncount];

				if (updateviscosity) {
					double visc = TnoWaterProperties.viscosity(viscosityMode, totalpres[i][j] * 1e5, reftemp[i][j], salinity * 1e-6);
					viscosity[i][j] = visc;
				}
				if (updateDensity) {
					double dens = TnoWaterProperties.Density(totalpres[i][j] * 1e5, temp[i][j], salinity * 1e-6);
					density[i][j] = dens;
				}
			}
		}

		/*
		 * TODO: The multiplication of the transmissibility with 2 face cells does not depend on whether one uses a 5 point or a 9 point
		 * approach. if it does weh ave to put it inside the loop The pressure on the boundary, should the multiplication of the
		 * transmissibility with two be done only once? I think we will find out after we can add a constant pressure boundary condition
		 */
		double LMULT = LMULTFD;

		if (usepcg)
			LMULT = LMULTPCG;

		detK = new double[NX][NY];
		conductancec = new double[NX][NY];

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {

				conductancei[i][j] = getConduc(i, j, permx) * h[i][j];
				conductancej[i][j] = getConduc(i, j, permy) * h[i][j];
				conductancec[i][j] = 0.0;
				/** default is 180.0 : DOUBLECHECK: rotations was here not in NormalizeK(), why? */

				if (permangle_zaxis[i][j] == 0)
					permangle_zaxis[i][j] = 180.0;

			}
		}
		/** Rotate the tensor*/
		rotateKMatrix(conductancei, conductancej, permangle_zaxis);

		/** Calculations without h*k*scale with dl */
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				conductancei[i][j] = conductancei[i][j];
				conductancej[i][j] = conductancej[i][j];
				conductancec[i][j] = conductancec[i][j];

			}
		}
		/** The normalized K-matrix*/
		NormalizeK();

		/** Get the steady state solution*/
		if (usepcg) {
			prespcg = pcgpres9point();
		}

		return prespcg;
	}

	/**
	 * Rotate the transmissibility matrix
	 * 
	 * @param kx
	 *            properties in x direction
	 * @param ky
	 *            properties in y direction
	 * @param Angle
	 *            rotation angle in degrees
	 */
	public void rotateKMatrix(double[][] kx, double[][] ky, double[][] Angle) {
		boolean[][] unknown1 = new boolean[NX][NY];
		double[][] Kx = new double[NX][NY];
		double[][] Ky = new double[NX][NY];
		double[][] Kc = new double[NX][NY];
		double[][] A = new double[2][2];
		double[][] B = new double[2][2];
		double[][] Q = new double[2][2];
		double[][] C = new double[2][2];
		double[][] D = new double[2][2];

		conductancec = new double[NX][NY];

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				conductancec[i][j] = 0;
				Kx[i][j] = kx[i][j];
				Ky[i][j] = ky[i][j];
				Kc[i][j] = conductancec[i][j];
			}
		}

		/** Start rotation*/
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < 2; k++) {
					for (int l = 0; l < 2; l++) {
						C[k][l] = 0.0;
						D[k][l] = 0.0;
					}
				}
				// C = Q * A * Q^T with Q = [[cos, sin], [-sin, cos]]. The determinant kx * ky is
				// unchanged. For kx = 500, ky = 200 at 45 degrees, C = [[350, -150], [-150, 350]]
				// with determinant 100000. At 90 degrees kx and ky swap.
				Q[0][0] = Math.cos(Angle[i][j] * Math.PI / 180.0);
				Q[0][1] = Math.sin(Angle[i][j] * Math.PI / 180.0);
				Q[1][0] = -Math.sin(Angle[i][j] * Math.PI / 180.0);
				Q[1][1] = Math.cos(Angle[i][j] * Math.PI / 180.0);

				A[0][0] = kx[i][j];
				A[0][1] = 0.0;
				A[1][0] = 0.0;
				A[1][1] = ky[i][j];

				for (int k = 0; k < 2; k++) {
					for (int l = 0; l < 2; l++) {
						B[k][l] = Q[l][k];
					}
				}
				for (int k = 0; k < 2; k++) {
					for (int l = 0; l < 2; l++) {
						for (int m = 0; m < 2; m++) {
							for (int n = 0; n < 2; n++) {
								C[k][l] = C[k][l] + (Q[k][m] * A[m][n] * B[n][l]);
							}
						}
					}
				}

				Matrix F = new Matrix(C);
				EigenvalueDecomposition E = F.eig();
				E.getV();

				double det1 = Q[0][0] * Q[1][1] - Q[1][0] * Q[0][1];
				double theta = 0.9599310885968813;
				conductancei[i][j] = C[0][0];
				conductancej[i][j] = C[1][1];
				conductancec[i][j] = C[1][0];
				double det2 = conductancei[i][j] * conductancej[i][j] - conductancec[i][j] * conductancec[i][j];
			}
		}
		logger.debug("Rotation is done");

	}

	/**
	 * Normalize tensor: Kxx = Kxx*deltaY/deltaX Kyy = Kyy*deltaX/deltaY
	 */
	public void NormalizeK() {

		double detK1 = 0.0;
		double scaleRatio = Math.abs(Math.cos(permangle_zaxis[0][0] / 180.0 * Math.PI));
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				//Kxx
				detK1 = conductancei[i][j] * conductancej[i][j] - conductancec[i][j] * conductancec[i][j];
				// Divides by the cell determinant, which rotation does not change. With no
				// rotation and dx = dy, Kxx becomes 1 / ky, for example 500 / (500 * 200) = 0.005.
				// A cell with zero permeability gives a zero determinant and an infinite or NaN
				// entry. This must run after rotateKMatrix because it reads conductancec.
				conductancei[i][j] = conductancei[i][j] * (g.getDy() / g.getDx()) / detK1;
				//Kyy
				conductancej[i][j] = conductancej[i][j] * (g.getDx() / g.getDy()) / detK1;
				//Kxy
				conductancec[i][j] = conductancec[i][j] / detK1;
			}
		}
	}

	/**
	 * Checks the connection if two cells are neighbours (only relative locations at this stage)
	 * 
	 * @param i
	 *            first i index
	 * @param j
	 *            first j index
	 * @param iNeighbour
	 *            iNeighbour index
	 * @param jNeighbour
	 *            jNeighbour index
	 * @return true if the cells are connected, false if not
	 */
	private boolean checkConnect(int i, int j, int iNeighbour, int jNeighbour) {

		/** TODO: Here, one could include the boundary conditions (if the conductivity is 0, the calculation will go faster) DOUBLECHECK*/
		if (iNeighbour <= NX - 1 && jNeighbour <= NY - 1)
			return actnum[i][j] > 0 && actnum[iNeighbour][jNeighbour] > 0;
		else
			return actnum[i][j] > 0;
	}

	/**
	 * Copies the pressure from the state array into prespcg
	 * 
	 * @param fy
	 *            State array
	 */
	private void getPres(double[] fy) {
		if (prespcg == null)
			prespcg = new double[NX][NY];
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				prespcg[i][j] = fy[g.getM3rkIndex(icomponent, i, j)];
			}
		}
	}

	/**
	 * Copies the temperature from the state array into temp
	 * 
	 * @param fy
	 *            State array
	 */
	private void getTemp(double[] fy) {

		if (temp == null)
			temp = new double[NX][NY];

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				temp[i][j] = fy[g.getM3rkIndex(0, i, j)];
			}
		}
	}

	/**
	 * Sets the reference density
	 */
	private void setRefDensity() {
		refDensity = REFDENSITY;
	}

	/**
	 * Sets the depth (middle of the grid cell) array
	 */
	private void setDepth() {
		if (depth == null)
			this.depth = new double[NX][NY];
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				depth[i][j] = this.topdepth[i][j] + 0.5 * this.h[i][j];
			}
		}
	}

	/**
	 * Calculates the steady state solution using the precondition conjugate gradient method
	 * 
	 * @return The pressure solution
	 */
	private double[][] pcgpres() {

		/** Calculate directly with the PCG*/
		PCG3DBand pcg1 = new PCG3DBand();
		/** set if the pcg solution should me multiplied with the overcompressibility to yield the overpressure */
		PCG3DBand.DIAGSCALE = 1.0;
		PCG3DBand.DIRICHMULT = 1.0;
		double UNKNOWN = 123450000000000000000000000000000000000.0;
		/** CAREFUL IN THIS FUNCTION WE ADD -overc and j1geom.setConductanceMatrices(); 
		 	We need to multiply with -h and not with -overcpres -h (h is aquifer thickness)
			Making the wrong multiplication (i.e. with overc) will lead to negative pressures in the corners this is a BUG*/
		 
		pcg1.initGeometryProp(g.getNx(), g.getNy(), g.getDx(), g.getDy(), g.getOrx(), g.getOry(), conductancei, conductancej, UNKNOWN,
				refDensity, this.topdepth, this.h, actnum, overc_pres,density,densityPseudoSourcei,densityPseudoSourcej,rightHandSide);	
	
		// A switch value of exactly 0 selects the constant-pressure boundary.
		boolean USECONSTANTPRES = PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC).getDefaultValue() == 0.0;
		/*
		* USECONSTANTPRES = true; means all inactive cells (i.e., cells with actnum = 0) are set to UNKNOWN and can be assigned a
		* dirichlet boundary condition. USECONSTANTPRES = false means that the cells inactive in the array may have connections to
		* neighbouring cells. If these connections don't have a dirichlet boundary condition it will cause 0 flux == no flow boundary, if
		* they do have a dirichlet boundary condition and are "used" in the calculation, it will cause the bnlock flux to be included in the
		* solution (constant pressure boundary).
		*/

		if (USECONSTANTPRES)
			pcg1.initializeValPressure(LMULTPCG);
		else
			pcg1.initializeValPressure2(LMULTPCG);
		pcg1.setDefaultvalue(0.0);

		/** Check whether the wells are inactive */
		boolean checkinactive = g.getWpContainer().checkInactive();

		/** Production mode, default is 1 (constant rate), you can activate the constant pressure (2)*/ 
		if (!checkinactive) {

			// The discharge mode is set only when some well is active.
			if (PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC).getDefaultValue() == 0.0) {
				calcmode = 2;
			} else {
				calcmode = 1;
			}
			g.getWpContainer().setDischargeMode(calcmode);
		}
		// Clearing first keeps well conditions from an earlier solve from piling up with the new
		// ones.
		gpp.getBcContainer().clear();
		/* Set the wells, the first grid cell +1 in Z-direction (this is not for planar flow)*/
		g.getWpContainer().initializeWellBC(gpp, NZ);

		pcg1.initBCPressure(gpp.getBcContainer());

		pcg1.initializeDirichlet(null, USECONSTANTPRES);
		logger.debug(" number of equations after setting dirichlet :" + g.getNx());
		pcg1.initializeDefaultValue();
		pcg1.setDefaultvalue(0.0);

		// The solver starts from the last pressure, which getPres copied from the state array.
		pcg1.setupstartvalue(this.prespcg);
		/* Solve the problem*/
		pcg1.doPCG(1000, 1);

		logger.debug("ready");

		/* Get value of pressure*/
		double[][] p = pcg1.getValues(0, false);

		double[][][] prespcg = null;
		prespcg = pcg1.getValues(false, prespcg);

		pcg1.getCalculatedWellData(gpp.getBcContainer(), g.getWpContainer(), prespcg);
		
		// Writes the pseudo sources back into the arrays that updatevel reads for the fluxes.
		pcg1.get2DDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej);
		
		logger.debug("ready");

		return p;
	}

	/**
	 * Calculates the steady state solution using the precondition conjugate gradient method with a 9 point stencil.
	 * 
	 * @return The pressure solution
	 */
	private double[][] pcgpres9point() {

		/* Calculate directly with the PCG*/
		PCG2D9PointBand pcg1 = new PCG2D9PointBand();
		/** set if the pcg solution should me multiplied with the overcompressibility to yield the overpressure */
		PCG2D9PointBand.DIAGSCALE = 1.0;
		PCG2D9PointBand.DIRICHMULT = 1.0;
		double UNKNOWN = 123450000000000000000000000000000000000.0;

		pcg1.initGeometryProp(g.getNx(), g.getNy(), g.getDx(), g.getDy(), g.getOrx(), g.getOry(), conductancei, conductancej, conductancec,
				UNKNOWN, refDensity, this.topdepth, this.h, actnum, overc_pres,density,densityPseudoSourcei,densityPseudoSourcej,rightHandSide);

		boolean USECONSTANTPRES = PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC).getDefaultValue() == 0.0;
		/*
		* USECONSTANTPRES = true; means all inactive cells (i.e., cells with actnum = 0) are set to UNKNOWN and can be assigned a
		* dirichlet boundary condition. USECONSTANTPRES = false means that the cells inactive in the array may have connections to
		* neighbouring cells. If these connections don't have a dirichlet boundary condition it will cause 0 flux == no flow boundary, if
		* they do have a dirichlet boundary condition and are "used" in the calculation, it will cause the bnlock flux to be included in the
		* solution (constant pressure boundary).
		*/

		if (USECONSTANTPRES)
			pcg1.initializeValPressure(LMULTPCG);
		else
			pcg1.initializeValPressure2(LMULTPCG);
		pcg1.setDefaultvalue(0.0);

		boolean checkinactive = g.getWpContainer().checkInactive();

		/** Production mode, default is 1 (constant rate), you can activate the constant pressure (2)*/ 
		if (!checkinactive) {
			if (PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC).getDefaultValue() == 0.0) {
				calcmode = 2;
			} else {
				calcmode = 1;
			}
			g.getWpContainer().setDischargeMode(calcmode);
		}
		gpp.getBcContainer().clear();
		g.getWpContainer().initializeWellBC(gpp, NZ);

		pcg1.initBCPressure(gpp.getBcContainer());

		pcg1.initializeDirichlet(null, USECONSTANTPRES);
		logger.debug(" number of equations after setting dirichlet :" + g.getNx());
		pcg1.initializeDefaultValue();
		pcg1.setDefaultvalue(0.0);

		/** Start with the last pressuresolution*/
		pcg1.setupstartvalue(this.prespcg);

		/**
		 * For testing: the pcg solution is split in two parts: 1 the calculation of the 9pointstencil (tensors, underlined) 2 the
		 * calculation of the flow  (tensor rotated with the grid axis, non underlined)
		 */
		PrepareFullTensor fillA = new PrepareFullTensor(pcg1);
		// The tensor preparation steps run in this order before the face conductances are read.
		fillA.initializeVariables();
		fillA.setK();
		fillA.BPrepare();
		fillA.CPrepare();
		fillA.TPrepare();

		/** These are the face conductivities (calculated with the tensor) */
		iconductancei = new double[PCG2D9PointBand.NX][PCG2D9PointBand.NY];
		iconductancej = new double[PCG2D9PointBand.NX][PCG2D9PointBand.NY];
		iconductanceip_jp = new double[PCG2D9PointBand.NX][PCG2D9PointBand.NY];
		iconductanceim_jp = new double[PCG2D9PointBand.NX][PCG2D9PointBand.NY];
		iconductanceij = new double[PCG2D9PointBand.NX][PCG2D9PointBand.NY];
		for (int i = 0; i < PCG2D9PointBand.NX; i++) {
			for (int j = 0; j < PCG2D9PointBand.NY; j++) {
				iconductancei[i][j] = fillA.getConducIplus(i, j);
				iconductancej[i][j] = fillA.getConducJplus(i, j);
				iconductanceip_jp[i][j] = fillA.getConducIplusJplus(i, j);
				iconductanceim_jp[i][j] = fillA.getConducIminJplus(i, j);
				iconductanceij[i][j] = fillA.getConducIJ(i, j);
			}
		}
		pcg1.updateConductance(iconductancei, iconductancej, iconductanceip_jp, iconductanceim_jp, iconductanceij);

		/** Solve the problem */
		pcg1.doPCGFullTensor(1000, 1);
		logger.debug("ready");

		/* Get value of pressure*/
		double[][] p = pcg1.getValues(0, false);

		double[][][] prespcg = null;
		prespcg = pcg1.getValues(false, prespcg);

		pcg1.getCalculatedWellData(gpp.getBcContainer(), g.getWpContainer(), prespcg);
		
		pcg1.get2DDensityPseudoSource(densityPseudoSourcei, densityPseudoSourcej);
		
		logger.debug("ready");
		// Logged only on grids of at least 8 by 10 cells.
		if (logger.isDebugEnabled() && p.length > 7 && p[7].length > 9)
			logger.debug("The pressure at i7j9 = " + p[7][9]);

		return p;
	}

	/**
	 * Update the velocities so they can be used in the temperature calculation
	 */
	public void iterateVelSteadyState() {
		velx = g.getVelx();
		vely = g.getVely();
		for (int i = 1; i < NX - 1; i++) {
			for (int j = 1; j < NY - 1; j++) {
				double txb, tyb, txf, tyf;
				txb = pres[i - 1][j];
				tyb = pres[i][j - 1];
				txf = pres[i + 1][j];
				tyf = pres[i][j + 1];
				// Central difference over two cells, hence the 0.5. Border cells are left
				// unchanged.
				velx[i][j] = -0.5 * OVERDX * getConduc(i, j, permx) * (txf - txb) * (1.0 / (porosity[i][j] * ng[i][j]));
				vely[i][j] = -0.5 * OVERDY * getConduc(i, j, permy) * (tyf - tyb) * (1.0 / (porosity[i][j] * ng[i][j]));
			}
		}
		g.setVelx(velx);
		g.setVely(vely);
	}

	/**
	 * Update the velocities and volume fluxes so they can be used in the temperature calculation
	 */
	private void updatevel(double[] fy) {
		velx = g.getVelx();
		vely = g.getVely();

		Vfluxip = new double[NX][NY];
		Vfluxjp = new double[NX][NY];
		Vfluxipjp = new double[NX][NY];
		Vfluximjp = new double[NX][NY];

		/** If the viscosity calculation for the steady state is different then that for the time dependent problem:
		 * the conducancesi and j needs to be updated  --> this needs be tested with 5 point stencil, 9point (SWITCH_PTS_VISCOSITY
		 * would be 1 then FIXVISC)
		 */
		double salinity = PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY).getDefaultValue();
		
		/** Check if some value of the tensors is not 0.0*/
		boolean Use9pointOK = Math.abs(PropertyFactory.getProperty(AquiferProperties.ITENSORROTATIONZAXIS).getDefaultValue()) > 0.0;

		//TODO: a factor of delta has been forgotten DOUBLECHECK
		boolean Use9pointOKWithGrid = Math.abs(PropertyFactory.getProperty(AquiferProperties.ITENSORROTATIONZAXIS).getValue(0, 0, 0)) > 0.0;

		// Replaces the 5-point conductances with the tensor face conductances. iconductancei and
		// iconductancej must already have been filled by pcgpres9point.
		if (usepcg && (Use9pointOK || Use9pointOKWithGrid)) {
			for (int i = 0; i < NX; i++) {
				for (int j = 0; j < NY; j++) {
					conductancei[i][j] = iconductancei[i][j];
					conductancej[i][j] = iconductancej[i][j];
				}
			}
		}

		/** Save pressure values grid: this is the total pressure and is required for the 2dgrid to calculate the pressure in mM3rk for
		 * the temperature calculation*/
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				velx[i][j] = 0.0;
				vely[i][j] = 0.0;
				massbal[i][j] = 0.0;
				Vfluxip[i][j] = 0.0;
				Vfluxjp[i][j] = 0.0;
				Vfluxipjp[i][j] = 0.0;
				Vfluximjp[i][j] = 0.0;
				boolean ok = true;
				/** Check if the cells are active */
				ok = actnum[i][j] > 0;

				/** This part should be put outside, this should be put inside check ok */
				if (ok) {

					/** TODO: t,txf and tyf need correction */
					if (!usepcg) {
						double t = fy[g.getM3rkIndex(icomponent, i, j)];
						double txf, tyf;

						if (i < NX - 1)
							txf = fy[g.getM3rkIndex(icomponent, i + 1, j)];
						else
							txf = t;
						if (j < NY - 1)
							tyf = fy[g.getM3rkIndex(icomponent, i, j + 1)];
						else
							tyf = t;

					} else {
						double t = prespcg[i][j];
						double txf = t, tyf = t, txb = t, tyb = t, txfyf = t, txfyb = t, txbyf = t, txbyb = t;

						/** For testing: Check the mass balance */
						if (i < NX - 1) {
							txf = prespcg[i + 1][j];
							// The forward face uses (p_next - source - p) and the backward face
							// uses (p_prev + source - p) with the same face conductance. A face
							// therefore adds equal and opposite amounts to its two cells, and the
							// balance sums to zero over the grid apart from boundary faces. The
							// sum is then scaled by 3600, per second to per hour.
							massbal[i][j] = massbal[i][j] + conductancei[i][j] * (txf - densityPseudoSourcei[i][j] - t);
						}
						if (j < NY - 1) {
							tyf = prespcg[i][j + 1];
							massbal[i][j] = massbal[i][j] + conductancej[i][j] * (tyf - densityPseudoSourcej[i][j] - t);
						}
						if (i > 0) {
							txb = prespcg[i - 1][j];
							massbal[i][j] = massbal[i][j] + conductancei[i - 1][j] * (txb + densityPseudoSourcei[i - 1][j] - t);
						}
						if (j > 0) {
							tyb = prespcg[i][j - 1];
							massbal[i][j] = massbal[i][j] + conductancej[i][j - 1] * (tyb + densityPseudoSourcej[i][j - 1] - t);
						}
						massbal[i][j] = massbal[i][j] * 3600.0;

						velx[i][j] = 0.0;
						if (ok)
							velx[i][j] = -(conductancei[i][j] * (txf - densityPseudoSourcei[i][j] - t)) / (DY * porosity[i][j] * ng[i][j]);
						// In the last column txf equals t, so only the density pseudo source
						// drives the outer flux. Velocity divides by the face width, porosity and
						// ng; the volume flux divides by ng only.
						Vfluxip[i][j] = -(conductancei[i][j] * (txf - densityPseudoSourcei[i][j] - t)) / ng[i][j];

						vely[i][j] = 0.0;
						if (ok)
							vely[i][j] = -(conductancej[i][j] * (tyf - densityPseudoSourcej[i][j] - t)) / (DX * porosity[i][j] * ng[i][j]);
						Vfluxjp[i][j] = -(conductancej[i][j] * (tyf - densityPseudoSourcej[i][j] - t)) / ng[i][j];

						if (Use9pointOK || Use9pointOKWithGrid) {

							/** Check for the boundary conditions : if this is large enough*/

							if (ok && i < NX - 1 && j < NY - 1) {
								txfyf = prespcg[i + 1][j + 1];
								Vfluxipjp[i][j] = -(iconductanceip_jp[i][j] * (txfyf - densityPseudoSourcei[i][j] - t)) / ng[i][j];
							}

							if (ok && i > 0 && j < NY - 1) {
								txbyf = prespcg[i - 1][j + 1];
								Vfluximjp[i][j] = -(iconductanceim_jp[i][j] * (txbyf - densityPseudoSourcej[i][j] - t)) / ng[i][j];
							}
						}
					}
				}
			}
		}

		checkMassFlux(Vfluxip, Vfluxjp, density);

		logger.debug("There is a mass flux balance");
		/** Update velocity grid in geom2D (this grid is required for the temperature calculation) */
		g.setVelx(velx);
		g.setVely(vely);

		setVolumeflux(Vfluxip, Vfluxjp, Vfluxipjp, Vfluximjp);
	}

	/**
	 * Check the mass flux balance (for 1 layer)
	 * 
	 * @param Fluxi
	 *            Mass flux in x direction, units [10^3 m3/s]
	 * @param Fluxj
	 *            Mass flux in y direction, units [10^3 m3/s]
	 * @param density
	 *            [kg / m3]
	 * @return massbalance (true or false)
	 */
	public boolean checkMassFlux(double[][] Fluxi, double[][] Fluxj, double[][] density) {
		boolean SumIsZero = false;
		double sumi = 0.0;
		double sumj = 0.0;

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				sumi += Fluxi[i][j];
				sumj += Fluxj[i][j];
			}
		}
		// Exact comparison: any rounding left in the sums gives false.
		if (sumi + sumj == 0)
			SumIsZero = true;
		return SumIsZero;
	}

	/**
	 * The function to solve the pressure
	 */
	@Override
	public void f(double[] fy) {

		// Conductances, viscosity and the start pressure are rebuilt once after each prepf, from
		// the geotherm state rather than from fy. The 9-point path is taken if any cell has a
		// rotation angle, or if faults use the 9-spot.
		if (firstpassafterprepf) {
			double temperatureM3rk[] = this.m3rk.getGeom().geotherm;
			super.updateModelledTemperature(temperatureM3rk);
			//updates the conductancei, j and the prespcg after re-initialization
			boolean Use9pointOK = Math.abs(PropertyFactory.getProperty(AquiferProperties.ITENSORROTATIONZAXIS).getDefaultValue()) > 0.0;
			boolean Use9pointOKWithGrid = false;
			for (int i = 0; i < NX; i++) {
				for (int j = 0; j < NY; j++) {
					for (int k = 0; k < NZ; k++) {
						if (Math.abs(PropertyFactory.getProperty(AquiferProperties.ITENSORROTATIONZAXIS).getValue(i, j, k)) > 0)
							Use9pointOKWithGrid = true;
					}
				}
			}
			if (Use9pointOK || Use9pointOKWithGrid || includefaults9spot)
				prespcg = updateConducViscosity9Point(temperatureM3rk);
			else
				prespcg = updateConducViscosity(temperatureM3rk);
			firstpassafterprepf = false;
		}

		/* update the velocities*/
		updatevel(fy);

		super.f(fy);

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				pres[i][j] = 0.0;

			}
		}

		/** Define variables for different situations */
		int ib, jb;
		double rxf = 1.0, rxb = 1.0, ryf = 1.0, ryb = 1.0;
		double t, txf, txb, tyf, tyb;

		g.getFaultCells();

		CellBC cbc = null;

		/** Start to calculate resisiduals */
		if (!usepcg) {
			for (int i = 0; i < NX; i++) {
				for (int j = 0; j < NY; j++) {

					/** Extract the boundary condition for the pressure */
					cbc = cellBC[i][j];
					/** Using i and j now, should be changed for 3D to index */
					int ncount = g.getM3rkIndex(icomponent, i, j);
					/** Get the pressure from the fy */
					t = fy[ncount];

					/** Save/allocate the pressures of the neighbouring cells */
					txf = gpp.getDefaultvalue();
					txb = gpp.getDefaultvalue();
					tyf = gpp.getDefaultvalue();
					tyb = gpp.getDefaultvalue();

					// At i = 0 or j = 0 the backward index is clamped to 0. The backward term then
					// uses the cell's own forward conductance and the default pressure in place of
					// a neighbour.
					ib = Math.max(0, i - 1);
					jb = Math.max(0, j - 1);
					/** Set the neighbouring pressures from the state array */
					if (i != 0)
						txb = fy[g.getM3rkIndex(icomponent, i - 1, j)];
					if (j != 0)
						tyb = fy[g.getM3rkIndex(icomponent, i, j - 1)];
					if (i != NX - 1)
						txf = fy[g.getM3rkIndex(icomponent, i + 1, j)];
					if (j != NY - 1)
						tyf = fy[g.getM3rkIndex(icomponent, i, j + 1)];

					/** Scale conductance if cells are blocks but have contact surface TODO: we could also use transmissibility (t,xf) */
					if (cbc != null) {

						// A type 0 condition fixes the pressure, so its derivative is zero. A type
						// 8 condition below does the same after the fluxes have been computed.
						if (cbc.getTypes()[0] != null) {

							/** Pressure can also be constant, with existing conductances */
							pres[i][j] = 0.0;

						} else {

							/** In case of dirichlet conditions we use transmissibilities */
							/** Using LMULT (default = 1.0) instead might be similar... */
							if (cbc.getTypes()[1] != null)
								txb = t + cbc.getTypes()[1].getValue() * DX / (RATIOPERMX * getConduc(i, j, permx) * rxb);
							if (cbc.getTypes()[3] != null)
								tyb = t + cbc.getTypes()[3].getValue() * DY / (RATIOPERMY * getConduc(i, j, permy) * ryb);
							if (cbc.getTypes()[2] != null)
								txf = t + cbc.getTypes()[2].getValue() * DX / (RATIOPERMX * getConduc(i, j, permx) * rxf);
							if (cbc.getTypes()[4] != null)
								tyf = t + cbc.getTypes()[4].getValue() * DY / (RATIOPERMY * getConduc(i, j, permy) * ryf);

							pres[i][j] = overc_pres[i][j] * (conductancei[i][j] * (txf - t) - conductancei[ib][j] * (t - txb)
									+ conductancej[i][j] * (tyf - t) - conductancej[i][jb] * (t - tyb));

							/** In case of well boundary condition */
							if (cbc.getTypes()[7] != null) {
								/** Add the inflow rate TODO: get multiplication of overc correct */
								double q = cbc.getTypes()[7].getValue();

								// The well rate is scaled by the cell volume h * dx * dy before
								// the same overc factor is applied as for the fluxes.
								q *= h[i][j] * g.getDx() * g.getDy();
								pres[i][j] += overc_pres[i][j] * q;
							}

							/** In case of well boundary condition */
							if (cbc.getTypes()[8] != null) {

								/** Pressure can be dependent on specific conductance */
								pres[i][j] = 0.0;
							}

						}
					} else {

						pres[i][j] = overc_pres[i][j] * (conductancei[i][j] * (txf - t) - conductancei[ib][j] * (t - txb) + conductancej[i][j]
								* (tyf - t) - conductancej[i][jb] * (t - tyb));
					}
				}
			}
		}
		/** Set the differential to zero, for the rest of the grid that are not connected */
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				int ncount = g.getM3rkIndex(icomponent, i, j);
				// Every pressure derivative is zeroed before being overwritten from pres. When
				// usepcg is set, pres stays all zero, so the integrator never changes pressure and
				// the solved pressure comes from the steady-state solver instead.
				M3rk.ty[ncount] = 0.0;
				fy[ncount] = 0.0;
			}
		}

		double maxdt = 0.0;
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				if (Math.abs(pres[i][j]) > maxdt)
					maxdt = Math.abs(pres[i][j]);
				int ncount = g.getM3rkIndex(icomponent, i, j);
				fy[ncount] = pres[i][j];
				M3rk.ty[ncount] = fy[ncount];
			}
		}

		// Logs only on every hundredth step counted by info[4].
		if (M3rk.info[4] % 100 == 0) {

			logger.debug(" f(   PRESSURE)  + time " + this.m3rk.x / this.m3rk.fys + "  " + fy.length + "  " + this.m3rk.getGeom().maxnodes
					+ "   max DTdt : " + maxdt);

			if (Double.isNaN(this.m3rk.x))
				logger.debug("shoould not reach this");

		}
	}

	/**
	 * Update the xsi in 2dgrid with the results
	 */
	@Override
	public void updategeom(double timepres, double dtsec) {
	}

	/**
	 * Update the values in g3dregular (already available xsi)
	 */
	@Override
	public void updategeomm3rk(double timepres, double dtsec) {
		/** Nothing necessary to do for the pressure component */
		return;
	}

	@Override
	public void finfinish() {
		
		double[] temperatureM3rk = m3rk.getGeom().geotherm;
		prespcg = updateConducViscosity(temperatureM3rk); //this is the total pressure required for the viscosity calculation
		
		double[][] modelpres = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE));
		int ncount;
		// Only with the steady-state solver is the solved pressure written into the state and the
		// model pressure grid.
		if (usepcg) {
			/* Get value of pressure and save in M3D*/
			super.finfinish();
			for (int i = 0; i < NX; i++) {
				for (int j = 0; j < NY; j++) {
					ncount = g.getM3rkIndex(icomponent, i, j);
					m3rk.getGeom().geotherm[ncount] = prespcg[i][j];
					modelpres[i][j] = prespcg[i][j];
				}
			}
			// Runs from the high end down so that when velx[i + 1][j] is averaged with velx[i][j],
			// the lower cell still holds its unaveraged value; it is only rewritten later, at i -
			// 1. Row and column 0 are never rewritten. For example, 2 and 4 with h = 70 give 0.5 *
			// 6 / 70 ≈ 0.043.
			for (int i = NX - 1; i >= 0; i--) {
				for (int j = NY - 1; j >= 0; j--) {
					if (i < NX - 1)
						velx[i + 1][j] = 0.5 * (velx[i + 1][j] + velx[i][j]) / h[i][j];
					if (j < NY - 1)
						vely[i][j + 1] = 0.5 * (vely[i][j + 1] + vely[i][j]) / h[i][j];

				}
			}

		}
	}

	/**
	 * @param args
	 *            empty
	 */
	public static void main(String[] args) {
		/** The settings for the FT tool */
		M3rk m = new M3rk(0.001);
		FtoolGrid2DregularGAPres ftool = new FtoolGrid2DregularGAPres(m);
		ftool.use9point = true;

		/* Settings for the reservoir */
		double thickness = 70.0;
		
		/** Settings for the grid and . if testing MaxNodes in M3RK: in any case, set maximum [i][j] to be smaller than M3rk.MaxNodes) */
		int nx = 100, ny = 100;

		/** Dimensions of grid */
		double dx = 20.0, dy = 20.0, xorig = 0.0, yorig = 0.0;

		/** Coordinates of wells */
		double w1x = 0.3 * nx * dx + xorig, w1y = 0.3 * ny * dy + yorig;
		// Wells sit at 30% and 70% of the extent: 0.3 * 100 * 20 = 600 m and 1400 m from the
		// origin.
		double w2x = 0.7 * nx * dx + xorig, w2y = 0.7 * ny * dy + yorig;

		/** Background temperature and temperature of injected water */

		double temperature = 57.6;
		double temperatureinjection = 30.1;

		/** Start time */
		double starttime = 0.0;

		/** Set initial pressure [bar, minus hydrostatic]*/
		double initialpressure = 0.0;

		double angle = 0.0; /** Set the angle (0.0, 30.0, 45.0, 60.0)*/
		// Stored in radians, so 45 degrees becomes about 0.785.
		angleprincipalaxis = angle * Math.PI / 180.0;

		String Dimension = "(" + nx + "X" + ny + ")";
		String dir = "";
		String stencil;

		if (ftool.use9point) {
			dir = "C:\\Users\\modeller\\Documents\\pcgtest\\Test1\\";
			stencil = "_9pt" + Dimension;
			if (angle != 0.0) {
				String Anglename = String.valueOf(angle);
				stencil = "_9pt" + Dimension + "_Angle=" + Anglename + "_";
			}
		} else {
			dir = "C:\\Users\\modeller\\Documents\\pcgtest\\Test2\\";
			stencil = "_5pt" + Dimension;
		}

		// Properties must exist before any lookup below.
		AquiferProperties.instantiateProperties(2);

		/* Define the GAProperties, for temperature and GAPropertiesPressure*/
		Property pmodel = PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
		pmodel.setDefaultValue(temperature);
		Property pinitial = PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
		pinitial.setDefaultValue(temperature);
		GAPropertiesTemp gp = new GAPropertiesTemp(pmodel, pinitial);

		pmodel = PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE);
		pmodel.setDefaultValue(initialpressure);
		pinitial = PropertyFactory.getProperty(AquiferProperties.IINITIALPRESSURE);
		pinitial.setDefaultValue(initialpressure);

		/** Set the anisotropy permeabilities */
		/** Permeabilities in mDarcy so 1e-3D, Zpermeability is not used in 2D cases */
		double Ypermeability = 200.0, Xpermeability = 500.0, Zpermeability = 500.0;

		Property perm = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI);
		perm.setDefaultValue(Xpermeability);
		perm = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ);
		perm.setDefaultValue(Ypermeability);
		perm = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYK);
		perm.setDefaultValue(Zpermeability);

		GAPropertiesPres gpp = new GAPropertiesPres(pmodel, pinitial);
		ModelComponentContainer mcc = new ModelComponentContainer();
		mcc.add(gp);
		mcc.add(gpp);
		/* 	Define the grid, flow to the west */

		Grid2Dregular g = new Grid2Dregular(mcc, starttime, xorig, yorig, nx, ny, dx, dy, thickness);
		PropertyFactory.updateGeometry(g);
		g.initializeValues();
		/** Define the wells and connect them with the main class (well1=injection)*/
		double volrate = 137.5; //[m3/h]
		double welldiam = 8.0; //[inch]
		// A positive rate injects and a negative rate produces. 137.5 / 3600 ≈ 0.038 per second.
		// The radius argument is 0.5 * 8 * 2.56 * 0.01 = 0.1024.
		WellPerforation wp1 = new WellPerforation(w1x, w1y, volrate / 3600.0, temperatureinjection, 60.0, 0.5 * welldiam * 2.56 * 0.01, g);
		WellPerforation wp2 = new WellPerforation(w2x, w2y, -volrate / 3600.0, -1.0, -40.0, 0.5 * welldiam * 2.56 * 0.01, g);

		WellPerforation wp3 = new WellPerforation(w1x, w1y, volrate / 3600.0, temperatureinjection, 60.0, 0.5 * welldiam * 2.56 * 0.01, g);
		WellPerforation wp4 = new WellPerforation(w2x, w2y, -volrate / 3600.0, -1.0, -40.0, 0.5 * welldiam * 2.56 * 0.01, g);

		g.addWellPerforation(wp1);
		g.addWellPerforation(wp2);
		/** Either done automatically or  explicitly*/
		g.getWpContainer().initializeWellBC(gp, g.getNz());
		g.getWpContainer().initializeWellBC(gpp, g.getNz());

		/** Important DONT FORGET THIS!!!!*/
		g.calculateVelfromWP(1);

		g.initializeBC();

		g.setUseVelocities(true);

		m.addftool(ftool);

		// Start M3rk and take the time steps
		Step s = new Step();
		// Runs 21 steps. The first step opens the output files fresh, and an exception is logged
		// without stopping the loop.
		for (int it = 0; it <= 20; it++) {
			s.update(g, g.timepres, it, it, ftool.id);
			try {
				m.dostepForward(s, g);
			} catch (Exception e) {
				logger.error("Ex", e);
			}
			logger.debug("PRES at time : " + it);

			/** Output the results */
			g.output(0, it == 0, dir + "temp" + stencil + it, 0);
			g.output(ftool.icomponent, it == 0, dir + "pres" + stencil + it, 0);
			g.outputWells(mcc.size(), it == 0, it, ftool.viscosity, ftool.salinity, ftool.totalpres);
			PropertyFactory.outputGrid(PropertyFactory.getProperty(AquiferProperties.IVISCOSITY), dir, "viscosity" + it, 0);
			PropertyFactory.outputGrid(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEI), dir, "conductancei" + it, 0);
		}
		g.outputWells2File(dir);
		double depth = PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH).getDefaultValue() + 0.5 * thickness;
		double presProp = depth * 0.1;
		double salinity = PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY).getDefaultValue();
		double visc = TnoWaterProperties.viscosity(viscosityMode, presProp * 1e5, temperature, salinity * 1e-6);
		logger.debug("--------------------------");
		logger.debug("production pressure[bar], salinity[ppm], visocity [Poise] : " + presProp + ", " + salinity + ", " + visc);
		visc = TnoWaterProperties.viscosity(viscosityMode, presProp * 1e5, temperatureinjection, salinity * 1e-6);
		logger.debug("injection pressure[bar], salinity[ppm], visocity [Poise] : " + presProp + ", " + salinity + ", " + visc);
		logger.debug("--------------------------");

	}
}
