/*
 * Computes the time derivative of temperature on each cell of a single-layer regular 2D grid, for
 * the integrator held in m3rk. prepf must run first: it reads the grid and aquifer properties, and
 * builds bulk heat capacities, inverse cell capacities, water-to-bulk heat capacity ratios, face
 * conductances and, if the grid uses velocities, starting face volume fluxes. f then combines
 * three terms per cell: conduction through the conductances, upwind advection along two axis and
 * two diagonal flux fields, and an optional heat flux from the host rock. f writes the result into
 * M3rk_fy and m3rk.ty. finfinish copies the integrated geotherm into the model-temperature
 * outputs.
 */
package galmedex.model.model2d;

import galmedex.integration.Ftool;
import galmedex.integration.M3rk;
import galmedex.integration.Step;
import galmedex.model.CellBC;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelComponentContainer;
import galmedex.model.WellPerforation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AquiferProperties;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Registered under the id "grid2dregular_temp". Its fields are filled by prepf and then read on
 * every call to f, so f must not be called on a fresh instance.
 */
public class FtoolGrid2DregularGATemp extends Ftool {
	private static final Logger logger = LoggerFactory.getLogger(FtoolGrid2DregularGATemp.class);

	final static int NZ = 1;

	/**
	 * Lower bound on the time used in the penetration length sqrt(diffusivity*t/pi), so the length
	 * is not zero at t = 0 and the wall flux does not divide by zero.
	 */
	public static double INFINITE_MINTIME = 500;//seconds
	final static double MULTPERMXYLOCAL = 1;	//factor to enhance the permeabilities for local verticals
	final static int jpermlocalmin = 10;
	final static int jpermlocalmax = 110;
	final static int ipermlocalmin = 43;
	final static int ipermlocalmax = 43;

	/**
	 * A cell's cooling wall starts once its geotherm departs from the initial geotherm by more
	 * than this many degrees.
	 */
	final static private double COOLINGWALLTEMPTRESHOLD=1;
	private GAPropertiesTemp gp = null;
	
	Grid2Dregular g = null;
	
	int NX = 0;
	int NY = 0;
	double DX = 0;
	double DY = 0;
	/**
	 * DX2 to OVERDY2 are derived from DX and DY in prepf; the advection terms use OVERDX*OVERDY.
	 */
	double DX2 = 0;
	double DY2 = 0;
	double OVERDX = 0;
	double OVERDX2 = 0;
	double OVERDY = 0;
	double OVERDY2 = 0;

	/**
	 * prepf points this at the grid's first value array, so the rates f writes here also land in
	 * that grid array.
	 */
	private double temp[][] = null;
	double velx[][] = null;
	double vely[][] = null;
	private CellBC[][] cellBC = null;
	private double[][] initialtemperature = null;
	private double[][] conduc = null;  
	private double[][] conductancei = null;
	private double[][] conductancej = null;

	/**
	 * Volume fluxes through the +i face, the +j face and the two diagonal directions. They stay
	 * null until setVolumeflux is called, and f skips all advection while Vfluxip is null.
	 */
	double Vfluxip[][] = null;
	double Vfluxjp[][] = null;
	double Vfluxipjp[][] = null;
	double Vfluximjp[][] = null;

	/**
	 * Static, so every instance shares these arrays; prepf reallocates them only when the grid
	 * dimensions change.
	 */
	private static double velxscale[][] = null;
	private static double velyscale[][] = null;
	
	double porosity[][];
	double c[][];
	double overc[][];

  /**
   * Volumetric heat capacity of water divided by the bulk value of the cell; it scales advective
   * rates.
   */
  double ratiowaterrhocp[][];
	
	double h[][];
	double ng[][];

	double[][] topdepth;
	
	double energyflux[][] = null;

	private int icomponent = 0;
	boolean firstpassafterprepf = false;
	

	double basetime = 0;
	boolean includewall = false;
	double rockdiffusivity = 1e-6; 	//[m2/s]
	double rockconductivity = 2; 	//[W/m/K]
	
	/**
	 * Per cell, whether its cooling wall has started and at which scaled time; allocated on the
	 * first setCoolingWall with includewall on.
	 */
	private boolean[][] includewallstarted;
	private double[][] includewalltime;

	public FtoolGrid2DregularGATemp(M3rk m3rk) {
		super(m3rk);
		this.id = "grid2dregular_temp";
		this.m3rk = m3rk;
	}

	/**
	 * Every scale factor the loops reach is set to 1, and overc is not modified. Rows up to and
	 * including j == NY-1 are reached, so no scale factor stays 0.
	 */
	private void modify_forfaults(double[][] overc,	double[][] velxscale,double[][] velyscale) {
		g.getFaultCells();
		g.getFaultPermeability();
		g.getFaultThickness();
		for (int i = 0; i < NX - 1; i++) {
			for (int j = 0; j < NY; j++) {
				velxscale[i][j] = 1;
				velyscale[i][j] = 1;
				velxscale[i + 1][j] = 1;
				velyscale[i + 1][j] = 1;
			}
		}
	}

	@Override
	public void prepf() {
		// The component at index icomponent supplies the boundary conditions and initial values
		// used below.
		gp = (GAPropertiesTemp) m3rk.getGeom().getGpContainer().getModelComponent(icomponent);

		this.g = (Grid2Dregular) m3rk.getGeom();
		temp = g.getValues()[0];
		cellBC = g.getBC(gp);
		NY = g.getNy();
		NX = g.getNx();
		DY = g.getDy();
		DX = g.getDx();
		DX2 = DX * DX;
		DY2 = DY * DY;
		OVERDX = 1.0 / DX;
		OVERDX2 = 1.0 / DX2;
		OVERDY = 1.0 / DY;
		OVERDY2 = 1.0 / DY2;
		// c, overc and ratiowaterrhocp are overwritten per cell in the next loop; their stored
		// values are not used.
		c = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_C));
		overc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_OVERC));
		ratiowaterrhocp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_RATIORHOCP));
		porosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY));
		
		h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS));
		ng = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ING));
		topdepth = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH));

		
		//initial temperatures
		initialtemperature= PropertyFactory.getValues(gp.getInitialvalues());

		
		// calculate heat capacity of rock and water
		
		double rhorock= PropertyFactory.getProperty(AquiferProperties.IROCKDENSITY).getDefaultValue();
		double crock = PropertyFactory.getProperty(AquiferProperties.IROCKHEATCAPACITY).getDefaultValue();
		//cp = ctot = (1-cellporosity)*rho_rock*c_rock + cellporosity*rhowater*cwater;
		double rhocprock = rhorock*crock;
		
		double salinity = PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY).getDefaultValue();		

		energyflux = new double[NX][NY];		
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				// Pressure at mid-aquifer in bar, taken as 0.1 bar per metre of depth, and
				// multiplied by 1e5 below to get pascal. Example: top 2000 m and thickness 100 m
				// give 205 bar, that is 2.05e7 Pa.
				double pres = (topdepth[i][j]+0.5*h[i][j])*0.1;
				double rhowater = TnoWaterProperties.Density(pres * 1e5,temp[i][j], salinity * 1e-6);
				double cwater = TnoWaterProperties.HeatCapacity(pres * 1e5, temp[i][j], salinity * 1e-6);
				// Bulk volumetric heat capacity. Example: porosity 0.2, water 4.0e6 and rock 2.4e6
				// give 0.8e6 + 1.92e6 = 2.72e6.
				c[i][j] = porosity[i][j]*rhowater*cwater+  (1.0-porosity[i][j])*rhocprock;
				if (i == 0 && j == 0) {
					logger.debug("crock " + crock);
					logger.debug("rhowater " + rhowater);
					logger.debug("cwater" + cwater);
					logger.debug("c[0][0] = " + c[i][j]);
				
				}

				//inverse heat capacity of the cell volume
				overc[i][j] = 1.0 / (c[i][j] * h[i][j] * g.getDx()	* g.getDy());
				
				//ratio temperature increase dtemp/dt = ratiowaterrhocp*velocity*T /dl
				//thus 	ratiowaterrhocp =   rho_w * c_w/ (c_rock * (1-p)+ rho_w*c_w*p) 
				ratiowaterrhocp[i][j] = rhowater*cwater / c[i][j];

			}
		}

		conduc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUC));
		conductancei = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUCTANCEI));
		conductancej = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUCTANCEJ));


	  double rockconduc = PropertyFactory.getProperty(AquiferProperties.IROCKCONDUCTIVITY).getDefaultValue();
	  double waterconduc = PropertyFactory.getProperty(AquiferProperties.IWATERCONDUCTIVITY).getDefaultValue();
		// A null array or a different grid size triggers a fresh allocation; otherwise the shared
		// arrays are reused.
		if (velxscale == null	|| velxscale.length != NX	|| velxscale[0].length != NY) {
			velxscale = new double[NX][NY];
			velyscale = new double[NX][NY];
		}
		modify_forfaults(overc, velxscale, velyscale);

		//initialise conductivity
		rockconductivity = 0;
		// rockconductivity becomes the mean of the mixed water/rock conductivity over all NX*NY
		// cells. That mean sets both the wall flux and the diffusivity.
		for (int i = 0; i < NX ; i++) {
			for (int j = 0; j < NY ; j++) {				
        conduc[i][j] =  TnoWaterProperties.getMixedLithologyConductivity(waterconduc, rockconduc, porosity[i][j]);
        rockconductivity += conduc[i][j]; 
			}
		}
		rockconductivity /= (NX*NY);
		logger.debug("conductivity of rock wall " + rockconductivity);
	
		// basetime is the grid's present time times fys; f adds the integrator's m3rk.x to it.
		basetime = g.timepres * g.fys;
		// The wall term is on only when the switch's default value is 1, within 0.001.
		includewall = Math.abs(PropertyFactory.getProperty(AquiferProperties.ISWITCH_INCLUDEWALL).getDefaultValue() -1) < 0.001;

		// Diffusivity uses the mean conductivity but the rock-only heat capacity, not the bulk
		// one.
		rockdiffusivity = rockconductivity / rhocprock;
			//set conductance arrays φi and φj. 
					// φi = 2dy ki', where ki' is the weighted harmonic average of the conductivity of two neighbouring nodes in the i-direction as 
					//φi + 1/2=2ki / (Δxi+Δxi+1ki+1)  (index 1/2 stands for i-direction, index i-1/2 for the i-1 -direction, and index i+1/2 for the i+1 direction)
					//the same for the j-direction φj for a 2D problem. 
		double length_infinite = Math.sqrt(rockdiffusivity *  Math.max(basetime , INFINITE_MINTIME) / Math.PI);
		// This q feeds only the debug message.
		double q = 0.5 * rockconductivity * 50 / length_infinite; //hostrock  cooling
		// With no braces, the condition guards only the debug line after it.
		if (includewall)
		logger.debug("time [days] " + (basetime / 24 / 3600) + " infinite length " + length_infinite + " hf " + q);

		for (int i = 0; i < NX ; i++){
				for (int j = 0; j < NY; j++){
					// conductancei[i][j] is the face between cells i and i+1:
					// 2*DY*kh1*kh2/(DX*(kh1+kh2)), the harmonic mean of h*k times DY/DX. Example:
					// kh1 = 200 and kh2 = 300 with DX = DY give 240. In the last column kh2 = kh1,
					// so the value is kh1*DY/DX.
					double kh1 = h[i][j] * conduc[i][j];
					double dl1 = g.getDx();
					double kh2 = kh1;
					if (i < NX-1) kh2 = h[i+1][j] * conduc[i+1][j];
					double dl2=  g.getDx();
					double c = 2*g.getDy()*kh1*kh2/(kh1*dl1+kh2*dl2);
     	  	conductancei[i][j] = c;

					// The same construction in j: conductancej[i][j] links cells j and j+1, with
					// DX as the face width.
					kh1 = h[i][j] * conduc[i][j];
					dl1 = g.getDy();
					kh2 = kh1;
					if (j < NY-1) kh2 = h[i][j+1] * conduc[i][j+1];
					dl2=  g.getDy();
					c = 2*g.getDx()*kh1*kh2/(kh1*dl1+kh2*dl2);
        	conductancej[i][j] = c;
				}
			}
				
			// The grid's cell velocities are turned into face fluxes for f. The diagonal fields
			// start as zero arrays.
			if (g.isUseVelocities()) {
				velx = g.getVelx();
				vely = g.getVely();
				// The grid's (pore) velocities become the face volume fluxes f advects with; the
				// pressure tool replaces them with its own in each f.
				double[][] fi = new double[NX][NY], fj = new double[NX][NY];
				for (int i = 0; i < NX; i++)
					for (int j = 0; j < NY; j++) {
						// Face flux = the mean of the two neighbouring cell velocities times face
						// width, thickness and porosity; the last column or row uses the cell's
						// own velocity. Example: velx values of 1e-6 and 3e-6 give
						// 2e-6*DY*h*porosity.
						fi[i][j] = (i < NX - 1 ? 0.5 * (velx[i][j] + velx[i + 1][j]) : velx[i][j]) * DY * h[i][j] * porosity[i][j];
						fj[i][j] = (j < NY - 1 ? 0.5 * (vely[i][j] + vely[i][j + 1]) : vely[i][j]) * DX * h[i][j] * porosity[i][j];
					}
				setVolumeflux(fi, fj, new double[NX][NY], new double[NX][NY]);
			}
		logger.debug("ratiowaterrhocp " + ratiowaterrhocp);
		firstpassafterprepf = true;
		
		// Runs last, because it needs includewall, which is set above.
		setCoolingWall();
		
	}
	
	/*
	 * Marks the cells whose temperature departs from the initial geotherm
	 * and stores the time at which their cooling wall starts.
	 */
	private void setCoolingWall() {
		//set start of coolingwall 
		if (includewall) {			
			//cooling wall as boundary condition
			if (includewallstarted == null) {
				// Allocated only once, so later calls to prepf keep the flags and start times
				// already set.
				includewallstarted = new boolean[NX][NY];
				includewalltime = new double[NX][NY];
			}
			for (int i = 0; i < this.NX; i++) {
				for (int j = 0; j < this.NY; j++) {
	        int n = g.getM3rkIndex(icomponent,i,j);
					if (n>0) {
		        // A cell starts at most once; its start time is the grid's scaled present time and
		        // is never reset here.
		        if ((!includewallstarted[i][j]) && (Math.abs(g.inigeotherm[n] -	g.geotherm[n]) > COOLINGWALLTEMPTRESHOLD)) {
		        	includewallstarted[i][j] = true;
		        	includewalltime[i][j] = g.timepres * g.fys;
				    }
	        }
				}
			}
			
		}
	}

	/*
	 * update the output arrays after setting G.setTemperatureM3rk 
	 */
	protected void updateModelledTemperature(double[] temperatureM3rk) {
		// Fills the modelled temperature and its difference from the initial temperature, reading
		// each cell through its M3rk index.
		double[][] reftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE));
		double[][] diftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELDIFTEMPERATURE));
		for (int i = 0; i < this.NX; i++) {
			for (int j = 0; j < this.NY; j++) {
	      double t = temperatureM3rk[g.getM3rkIndex(icomponent,i,j)];
	     	reftemp[i][j] = t;
	     	diftemp[i][j] = reftemp[i][j]-initialtemperature[i][j];
			}
		}

	}
	
	@Override
	public void f(double M3rk_fy[]) {
		
		// With the no-flow switch at 0, the outer ring of cells is left out of the loop below.
		// Their rates stay 0, so their temperatures stay fixed.
		boolean fixtempsides=PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC).getDefaultValue() == 0;
		//calculate infinite length source
		double inf_time = Math.max(basetime + m3rk.x ,INFINITE_MINTIME);
		double length_infinite = Math.pow(rockdiffusivity * inf_time / Math.PI, 0.5);

		{
			// Zeroing first means that any cell the main loop skips reports a zero rate.
			for (int i = 0; i < NX; i++) {
				for (int j = 0; j < NY; j++) {
					temp[i][j] = 0;
				}
			}

			if (g.isUseVelocities()) {
				velx = g.getVelx();
				vely = g.getVely();
			}
			boolean trymassflux = true;

			PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY).getDefaultValue();
			PropertyFactory.getProperty(AquiferProperties.IROCKDENSITY).getDefaultValue();
			PropertyFactory.getProperty(AquiferProperties.IROCKHEATCAPACITY).getDefaultValue();
			
			
			double countTemp = 0;
			double countTemp1 = 0;
			
			int iilow = 0;
			int iihigh = this.NX; 
			int ijlow = 0;
			int ijhigh = this.NY; 
			// Shrinks each loop range by one at both ends.
			if (fixtempsides) {
				iilow++; iihigh--;ijlow++; ijhigh--;
			}

			for (int i = iilow; i < iihigh; i++) {
				for (int j = ijlow; j < ijhigh; j++) {
					CellBC cbc = cellBC[i][j];
					double t;
					int ncount = g.getM3rkIndex(icomponent,i,j);
					t = M3rk_fy[ncount];
					// Neighbours default to the cell's own value, so a missing neighbour at the
					// grid edge gives a zero difference, and no heat passes through the outer
					// edge.
					double txbyf=t,txb=t,txfyf=t,txf=t;
					double tyb=t,txbyb=t,txfyb=t,tyf=t;
					if (i < NX - 1) {
						txf = M3rk_fy[g.getM3rkIndex(icomponent,i+1, j)];
						if (j < NY - 1) txfyf = M3rk_fy[g.getM3rkIndex(icomponent,i+1, j+1)];
					}
					if (j < NY - 1) 
					tyf = M3rk_fy[g.getM3rkIndex(icomponent,i, j+1)];
					if (i > 0) {
						txb = M3rk_fy[g.getM3rkIndex(icomponent,i-1, j)];
						if (j < NY - 1) txbyf = M3rk_fy[g.getM3rkIndex(icomponent,i-1, j+1)];
					}
					if (j > 0) {
						tyb = M3rk_fy[g.getM3rkIndex(icomponent,i, j-1)];
						if (i < NX - 1) txfyb = M3rk_fy[g.getM3rkIndex(icomponent,i+1, j-1)];
						if (i > 0) txbyb = M3rk_fy[g.getM3rkIndex(icomponent,i-1, j-1)];
					}

					if (t > 57.6) {
						countTemp = t;
						if (countTemp > countTemp1) {
							countTemp1 = countTemp;
						}
					}

					// A cell with a boundary type in the first slot gets a zero rate and keeps its
					// value.
					if (cbc != null && cbc.getTypes()[0] != null) {
						temp[i][j] = 0; // set to zero to prevent gradient
														// diffusion
					} else {
						//standard form 
						//NB with conductance arrays
						int imin = Math.max(0,i-1);
						int jmin = Math.max(0,j-1);
						temp[i][j]= 
							overc[i][j] * ( conductancei[i][j] * (txf - t)
								-  conductancei[imin][j] *(t - txb)
								+  conductancej[i][j] * (tyf - t) 
								-  conductancej[i][jmin] *(t - tyb)
								);
						
						//Using upwind method for advection
						if (g.isUseVelocities() && trymassflux
								&& this.Vfluxip != null
								) {
							int ikj =0;
							if (txb < 50) ikj = 2;
							// Each weight is 0.5, and becomes 1.0 when its flux is below 1e-15 in
							// size, when the cell is at the low edge, or when the flux on the
							// previous face in that direction has the opposite sign. Example:
							// Vfluxip[i-1][j] = 2e-3 and Vfluxip[i][j] = -1e-3 give a negative
							// ratio, so facx = 1.
							double facx = 0.5;
							double facy = 0.5;
							double facxfyf = 0.5;
							double facxbyf = 0.5;
							if (i > 0 && Vfluxip != null
									&& Math.abs(Vfluxip[i][j]) > 1e-15) {
								if (Vfluxip[i - 1][j] / Vfluxip[i][j] < 0)
									facx = 1.0;
							} else {
								facx = 1.0;
							}
							if (j > 0 && Vfluxjp != null
									&& Math.abs(Vfluxjp[i][j]) > 1e-15) {
								if (Vfluxjp[i][j - 1] / Vfluxjp[i][j] < 0)
									facy = 1.0;
							} else {
								facy = 1.0;
							}
							if (i > 0 && j > 0 && Vfluxipjp != null
									&& Math.abs(Vfluxipjp[i][j]) > 1e-15) {
								if (Vfluxipjp[i - 1][j - 1] / Vfluxipjp[i][j] < 0)
									facxfyf = 1.0;
							} else {
								facxfyf = 1.0;
							}
							if (i < NX - 1 && j > 0 && Vfluximjp != null
									&& Math.abs(Vfluximjp[i][j]) > 1e-15) {
								if (Vfluximjp[i + 1][j - 1] / Vfluximjp[i][j] < 0)
									facxbyf = 1.0;
							} else {
								facxbyf = 1.0;
							}

							// Incoming face on the low side: a positive flux takes the upwind
							// difference t - txb, otherwise txf - t. Each term is
							// -fac*difference*flux*scale*ng*ratio/(DX*DY*h). Example: flux 1e-3,
							// DX = DY = 25, h = 100, ratio 0.6, difference 2, fac 0.5 give
							// -9.6e-9.
							if (Vfluxip != null && i > 0)
								if (Vfluxip[i - 1][j] > 0)
									temp[i][j] += 	-facx * (t - txb) 
													*Vfluxip[(i-1)][j] * velxscale[i][j] *ng[i][j] 
													* ratiowaterrhocp[i][j]
													* OVERDY * OVERDX
													/ h[i][j];
								else
									temp[i][j] += 	-facx * (txf - t) 
													*Vfluxip[i - 1][j] * velxscale[i][j]*ng[i][j]
													* ratiowaterrhocp[i][j]
													* OVERDY * OVERDX
													/ h[i][j];
							if (Vfluxjp != null && j > 0)
								if (Vfluxjp[i][j - 1] > 0)
									temp[i][j] += 	-facy * (t - tyb)	
													* Vfluxjp[i][j-1] * velyscale[i][j]*ng[i][j] 
													* ratiowaterrhocp[i][j]
													* OVERDY * OVERDX
													/ h[i][j];
								else
									temp[i][j] += 	-facy * (tyf - t)	
													* Vfluxjp[i][j - 1] * velyscale[i][j]*ng[i][j] 
	                        * ratiowaterrhocp[i][j]
													* OVERDY * OVERDX
													/ h[i][j];
							// The diagonal fluxes use the corner neighbours: Vfluxipjp pairs txbyb
							// with txfyf, and Vfluximjp pairs txfyb with txbyf.
							if (Vfluxipjp != null && i > 0 && j > 0)
								if (Vfluxipjp[i - 1][j - 1] > 0)
									temp[i][j] += 	-facxfyf * (t - txbyb)	
													* Vfluxipjp[i - 1][j - 1] * velxscale[i][j] *ng[i][j] 
	                        * ratiowaterrhocp[i][j]
													* OVERDY * OVERDX
													/ h[i][j];
								else
									temp[i][j] += 	-facxfyf * (txfyf - t)	
										* Vfluxipjp[i - 1][j - 1]* velxscale[i][j] *ng[i][j] 
                    	* ratiowaterrhocp[i][j]
						                * OVERDY * OVERDX
 													/ h[i][j];
							
							if (Vfluximjp != null && i < NX - 1 && j > 0)
								if (Vfluximjp[i + 1][j - 1] > 0)
									temp[i][j] += 	-facxbyf * (t - txfyb)	
										* Vfluximjp[i + 1][j - 1]*velyscale[i][j] *ng[i][j] 
                    * ratiowaterrhocp[i][j]
						                * OVERDY * OVERDX
	 												/ h[i][j];
								else
									temp[i][j] += 	-facxbyf * (txbyf - t)	
										* Vfluximjp[i + 1][j - 1]*velyscale[i][j] *ng[i][j] 
											    *  ratiowaterrhocp[i][j]
													* OVERDY * OVERDX
  												/ h[i][j];
							// The faces on the cell's own high side follow the same upwind rule,
							// using this cell's flux entries.
							if (Vfluxip[i][j] > 0)
								temp[i][j] += 	-facx * (t - txb)	
									* Vfluxip[i][j]*velxscale[i][j] *ng[i][j] 
											    *  ratiowaterrhocp[i][j]
									* OVERDY * OVERDX
									/ h[i][j];							
							else
								temp[i][j] += 	-facx * (txf - t)	
									* Vfluxip[i][j]*velxscale[i][j] *ng[i][j] 
											    * ratiowaterrhocp[i][j]
									* OVERDY * OVERDX
									/ h[i][j];
							if (Vfluxjp[i][j] > 0)
								temp[i][j] += 	-facy * (t - tyb)	
									* Vfluxjp[i][j]*velyscale[i][j] *ng[i][j] 
											    * ratiowaterrhocp[i][j]
									* OVERDY * OVERDX
									/ h[i][j];
							else
								temp[i][j] += 	-facy * (tyf - t)	
									* Vfluxjp[i][j]*velyscale[i][j] *ng[i][j] 
	                       * ratiowaterrhocp[i][j]
									* OVERDY * OVERDX
									/ h[i][j];
							if (Vfluxipjp[i][j] > 0)
								temp[i][j] += 	-facxfyf * (t - txbyb)	
									* Vfluxipjp[i][j]*velxscale[i][j] *ng[i][j] 
                         * ratiowaterrhocp[i][j]
									* OVERDY * OVERDX
									/ h[i][j];
							else
								temp[i][j] += 	-facxfyf * (txfyf - t)	
									* Vfluxipjp[i][j]*velxscale[i][j] *ng[i][j] 
											    * ratiowaterrhocp[i][j]
									* OVERDY * OVERDX
									/ h[i][j];
							if (Vfluximjp[i][j] > 0)
								temp[i][j] += 	-facxbyf * (t - txfyb)	
									* Vfluximjp[i][j]*velyscale[i][j] *ng[i][j]
											    * ratiowaterrhocp[i][j]
									* OVERDY * OVERDX
									/ h[i][j];
							else
								temp[i][j] += 	-facxbyf * (txbyf - t)	
									* Vfluximjp[i][j]*velyscale[i][j] *ng[i][j] 
											    * ratiowaterrhocp[i][j]
									* OVERDY * OVERDX
									/ h[i][j];

						}
						
						
						//cooling wall as boundary condition
						//add wall temp as boundary condition
 	          if (includewall) {
								// Host-rock flux q = conductivity*(initial - current
								// temperature)/penetration length. When start times exist, q is
								// zero until the cell's wall has started, and the length then
								// grows from that start.
								ncount = g.getM3rkIndex(icomponent,i,j);										
								double initialtemperature2 = initialtemperature[i][j];
								 //hostrock cooling
								 	double q = rockconductivity * (initialtemperature2 - t) / length_infinite;
								if (includewalltime != null) {
									q = 0;
				        	if (includewallstarted[i][j]) { //cooling since start of the wall
									 double inf_time2 = Math.max(basetime + m3rk.x 
						         		- includewalltime[i][j] ,INFINITE_MINTIME);
									 double length_infinite2 = Math.pow(rockdiffusivity
								       		 * inf_time2 / Math.PI, 0.5);
								 	//hostrock cooling
									 q = rockconductivity * (initialtemperature2 - t) / length_infinite2;
									}
								}

								//convert to rates with geometry
								q *= overc[i][j] * DX * DY;
								temp[i][j] += q; 

						}
						
					}
				}
			}
			
			// Every cell's entry is cleared in both the output and m3rk.ty before the rates are
			// copied in, so both hold the same values.
			for (int i = 0; i < NX; i++) {
				for (int j = 0; j < NY; j++) {
					int ncount = g.getM3rkIndex(icomponent,i,j);
					m3rk.ty[ncount] = 0.0;
					M3rk_fy[ncount] = 0;
				}
			}
			
			// maxdt, the largest absolute rate, is used only in the log message.
			double maxdt = 0;
			for (int i = 0; i < NX; i++) {
				for (int j = 0; j < NY; j++) {
					if (Math.abs(temp[i][j]) > maxdt) {
						maxdt = Math.abs(temp[i][j]);
					}
					int ncount = g.getM3rkIndex(icomponent,i,j);
					M3rk_fy[ncount] = temp[i][j];
					m3rk.ty[ncount] = M3rk_fy[ncount];
				}
			}


			// Logs only when m3rk.info[4] is a multiple of 100.
			if ((m3rk.info[4] % 100) == 0) {
				logger.debug(" f(TEMPERATURE)  + " + 
						"time " +  m3rk.x / m3rk.fys
						+ "  " + M3rk_fy.length + "  "
						+ m3rk.getGeom().maxnodes + "   max DTdt : " + maxdt);
										
			         		 
			         	if (Double.isNaN(m3rk.x)) logger.debug("shoould not reach this");
			}

		}

	}

	/**
	 * Stores the array references as given, so changes the caller makes later are seen by f.
	 * Passing a null Vfluxip turns advection off.
	 */
	public void setVolumeflux(double[][] Vfluxip,
			double[][] Vfluxjp,  double[][] Vfluxipjp,  double[][] Vfluximjp) {

		this.Vfluxip = Vfluxip;
		this.Vfluxjp = Vfluxjp;
		this.Vfluxipjp = Vfluxipjp;
		this.Vfluximjp = Vfluximjp;

	}
	
	/**
	 * This tool has no geometry to update.
	 */
	@Override
	public void updategeom(double timepres, double dtsec) {}
	@Override
	public void updategeomm3rk(double timepres, double dtsec) {}

	@Override
	public void finfinish() {
		// Reads the integrated geotherm, indexed the same way as M3rk_fy, and passes it to the
		// output arrays.
		double temperatureM3rk[] = m3rk.getGeom().geotherm;
		updateModelledTemperature(temperatureM3rk);	
	}
	
  /**
   * Sets up a test run: properties for a single-layer grid, model and initial temperatures of 65,
   * and two well perforations with rates of opposite sign. It computes velocities, then steps and
   * writes the temperature field at it = 0, 5, ..., 50, which is eleven outputs.
   */
  public static void main(String[] args) throws IOException {
  	String dir= "C:\\Users\\modeller\\geothermal\\thermalmodels\\pcgtest\\aquifer";
  	double dt = 1.0e-3;
		M3rk m = new M3rk(dt);
		
		FtoolGrid2DregularGATemp ftool = new FtoolGrid2DregularGATemp(m);
	
		double temperature = 65;
		double starttime = 0;
		AquiferProperties.instantiateProperties(2);
		Property pmodel = PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
		pmodel.setDefaultValue(temperature);
		Property pinitial = PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
		pinitial.setDefaultValue(temperature);
		GAPropertiesTemp gp = new GAPropertiesTemp(pmodel, pinitial);
		ModelComponentContainer mcc = new ModelComponentContainer();
		mcc.add(gp);
	
	
		Grid2Dregular g = new Grid2Dregular(mcc, starttime, 0, 0, 200, 200, 25,
				25, 100);
	
		PropertyFactory.updateGeometry(g);

		WellPerforation wp1= new WellPerforation(1500.0, 2500.0, 0.044444444444444446, 30, 10,
	  		0.08960000000000001,g);    
	 	WellPerforation wp2= new WellPerforation(3500.0, 2500.0, -0.044444444444444446, -1, 10,
	  		0.08960000000000001,g); 
	
		g.addWellPerforation(wp1);
		g.addWellPerforation(wp2);
		g.getWpContainer().initializeWellBC(gp , 1);	

		  // Velocities must exist before BC setup and before the tool reads them through
		  // isUseVelocities.
		  g.calculateVelfromWP(0); 
	
		  g.outputVel(0, dir+"velx", 0);
		  g.outputVel(1, dir+"vely", 0);
	
		g.initializeBC();
		g.setUseVelocities(true);
		m.addftool(ftool);
	
		Step s = new Step();
		int IVELMODE = 0; 
	
		for (int it = 0; it <= 50; it += 5) {
			s.update(g, g.timepres, it, it, ftool.id);
	      // Velocities are recomputed from the wells before each forward step.
	      g.calculateVelfromWP(IVELMODE); 
			m.dostepForward(s, g);
			logger.debug("TEMP at time : " + (it));
			//WRITE DATA PERIODICALLY
			g.output(0, it == 0, dir+"temp"+(it), 0);
		}
	
	}

}
