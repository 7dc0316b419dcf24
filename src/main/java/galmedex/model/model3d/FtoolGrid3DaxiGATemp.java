/*
 * Computes the rate of change of temperature in each cell of a layered grid for a time integrator,
 * from heat conduction between neighbouring cells, optional advection by the flow and optional
 * heat exchange at the top and bottom layers with rock at the initial geotherm. prepf must run
 * before any f call: it takes the grid and its sizes, loads the mapped property arrays, derives
 * each cell's volumetric heat capacity and its inverse, averages the conductivity and sets the
 * conductances from the axisymmetric grid. Each f call reads the current temperatures from fy and
 * picks a connection-table, axisymmetric or regular scheme. The chosen scheme fills the shared
 * scratch array temp and copies it back into fy and M3rk.ty as derivatives. Either the top and
 * bottom layers or the outer ring are held at their temperature by leaving their derivative at
 * zero. A main method runs a single-well test case.
 */
package galmedex.model.model3d;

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
import tno.geoenergy.util.ProcessException;

/**
 * Integrator tool for the temperature component: prepf fills the per-cell arrays once, and one of
 * the f variants is then evaluated on every integrator stage, all of them reading and writing the
 * fields below.
 */
public class FtoolGrid3DaxiGATemp extends Ftool
{
	private static final Logger logger = LoggerFactory.getLogger(FtoolGrid3DaxiGATemp.class);
	/**
	 * Lower bound, in seconds, on the time used for the wall heat-exchange length; with a rock
	 * diffusivity of 1e-6 m2/s the length at this bound is sqrt(1e-6*50000/pi), about 0.126 m, so
	 * the length is never zero at the first step.
	 */
	public static double INFINITE_MINTIME=50000;
	/**
	 * Component properties looked up by icomponent in prepf; they select the cell boundary
	 * conditions and supply the initial temperatures.
	 */
	private GAPropertiesTemp gp = null;
	Grid3Daxi g = null;
	/**
	 * prepf first sets these from the regular grid and then overwrites them with the axisymmetric
	 * counts, so every loop runs over the axisymmetric grid; fAxi also rewrites DX and DY cell by
	 * cell.
	 */
	int NX = 0, NY = 0, NZ = 0;
	double DX = 0.0,DY = 0.0,DZ=0.0;
	double DX2 = 0.0, DY2 = 0.0,DZ2=0.0;
	/**
	 * Reciprocals of the spacings, used in the x and y advection terms.
	 */
	double OVERDX = 0.0, OVERDX2 = 0.0;
	double OVERDY = 0.0, OVERDY2 = 0.0;

	private final double LMULTFD=1.0;
	/**
	 * prepf reads this as the cell temperature for the water properties; each f pass resets it to
	 * zero and fills it with the rate of change before copying it into fy.
	 */
	private double[][][] temp = null;
	/**
	 * Face velocities from the grid, fetched again on every f pass when the grid uses velocities.
	 */
	double[][][] velx=null,vely=null,velz=null;
	/**
	 * A cell whose entry is non-null with a non-null first type gets no derivative, so its
	 * temperature stays as it is.
	 */
	private CellBC[][][] cellBC = null;
	/**
	 * Starting temperatures, used for diftemp and as the temperature beyond a fixed side.
	 */
	private double [][][] initialtemperature = null;
	private double[][][] conduc=null; 
	/**
	 * conductancei[i] belongs to the face between ring i and ring i+1, so the back face of cell i
	 * uses index i-1; j and k follow the same pattern.
	 */
	private double [][][] conductancei=null;
	private double [][][] conductancej=null;
	private double [][][] conductancek=null;
	double [][][] porosity;
	double[][][] c;
	double[][][] overc;
	double [][][] ratiowaterrhocp;
	double[][][] h;
	double[][][] ng;
	double [][] topdepth;
	/**
	 * Filled once, on the first f pass after prepf, from the temperatures then in fy.
	 */
	double[][][] reftemp = null;
	double[][][] diftemp = null;
	/**
	 * Neighbour indices stored as doubles and cast to int in fEclipse; a negative value means
	 * there is no connection on that side.
	 */
	double[][][] connectxmin_temp = null;
	double[][][] connectxplus_temp = null;
	double[][][] connectymin_temp = null;
	double[][][] connectyplus_temp = null;
	double[][][] connectzmin_temp = null;
	double[][][] connectzplus_temp = null;
	/**
	 * fEclipse only computes cells with a value above zero; all others keep a zero derivative.
	 */
	double [][][] actnumtemp = null;
	/** Component number */
	private int icomponent = 0;
	/**
	 * Set by prepf and cleared by the first f pass, so updateModelledTemperature runs once per
	 * prepf.
	 */
	boolean firstpassafterprepf = false;
	/**
	 * Start time of the run in seconds, added to m3rk.x for the wall heat-exchange length.
	 */
	double basetime = 0;
	/**
	 * True only when the property switch equals 1 within 0.001; it also turns off fixing of the
	 * outer ring.
	 */
	boolean fixtemptopbottom = false;
	boolean includewall = false;
	/**
	 * Rock diffusivity comes from the grid-averaged conductivity divided by the rock's volumetric
	 * heat capacity.
	 */
	double rockdiffusivity;
	double rockconductivity;
	/**
	 * Inverse heat capacity per ring, using the ring's top area instead of dx*dy.
	 */
	double[][][] overc_axi;


		/**
		 * Volume fluxes across cell faces, supplied by setVolumeflux; fAxi needs them whenever the
		 * grid uses velocities.
		 */
		double[][][] Vfluxx=null,Vfluxy=null,Vfluxz=null;


	/**
	 * Stores the integrator and sets the id, which main passes to Step.update.
	 */
	public FtoolGrid3DaxiGATemp(M3rk m3rk)
	{
		super(m3rk);
		id = "grid3dregular_temp";
		this.m3rk = m3rk;
	}

	/**
	 * Multiplies overc of the top layer (k==0) and the bottom layer (k==NZ-1) by the local factor
	 * LMULT; with NZ==1 the single layer is multiplied twice.
	 */
	private void scaleOverc()
	{
		double LMULT = 1.0;
		for (int i = 0; i< NX; i++){
			for (int j = 0; j< NY; j++){
				for (int k = 0; k< NZ; k++){
					if (k==0){
						overc[i][j][k]*=LMULT;
					}
					if (k==NZ-1){
						overc[i][j][k]*=LMULT;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the same top and bottom factor to overc_axi.
	 */
	private void scaleOvercAxi()
	{
		double LMULT = 1.0;
		for (int i = 0; i< NX; i++){
			for (int j = 0; j< NY; j++){
				for (int k = 0; k< NZ; k++){
					if (k==0){
						overc_axi[i][j][k]*=LMULT;
					}
					if (k==NZ-1){
						overc_axi[i][j][k]*=LMULT;
					}
				}
			}
		}
	}

	
	/**
	 * Called once before the f passes; it sets every array and scalar that f reads, and clears
	 * nothing that f needs afterwards.
	 */
	@Override
	public void prepf() 
	{

		// Load properties of this temperature grid ga
		gp = (GAPropertiesTemp) m3rk.getGeom().getGpContainer().getModelComponent(icomponent);

		// Load the geometries from the geometry object
		g =  (Grid3Daxi)m3rk.getGeom();
		// Aliases the grid's first value array; the loop below reads it as temperature before any
		// f pass writes derivatives into it.
		temp = g.getValues()[0];
		cellBC = g.getBC(gp);

		// Regular grid sizes and spacings, used only until the axisymmetric values below replace
		// them.
		NY = g.getNy();
		NX = g.getNx();
		NZ = g.getNz();
		DY = g.getDy();
		DX = g.getDx();

		// Grid spacing in the 4 directions: 
		DX2 = this.DX*this.DX;
		DY2 = this.DY* this.DY; 
		OVERDX = 1.0/DX; OVERDX2 = 1.0/DX2;
		OVERDY = 1.0/DY; OVERDY2 = 1.0/DY2;

		// Grid spacing in the 4 directions: 
		NY = g.getAxiny();
		// From here on NX, NY and NZ describe the axisymmetric grid, and every later loop and
		// array index depends on these values.
		NX = g.getAxinx();
		NZ = g.getAxinz();
		DY = g.getAxidy();
		DX = g.getDx(); // use the real delta x dimension for the axisymmetric model

		DX2 = this.DX*this.DX;
		DY2 = this.DY* this.DY; 
		OVERDX = 1.0/DX; OVERDX2 = 1.0/DX2;
		OVERDY = 1.0/DY; OVERDY2 = 1.0/DY2;

		c = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_C), c);
		overc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_OVERC), overc);

		ratiowaterrhocp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_RATIORHOCP), ratiowaterrhocp);

		// Get the temperature properties from the property factory (mapped values over the grid)
		porosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY), porosity);

		h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS), h);

		ng = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ING), ng);

		// depth of the aquifer layer
		topdepth = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH), topdepth);

		// Initial temperature
		initialtemperature = PropertyFactory.getValues(gp.getInitialvalues(), initialtemperature);

		// Allocated with the axisymmetric sizes just set, so it matches the loops below.
		overc_axi = new double[NX][NY][NZ];
		
    	double rhorock = PropertyFactory.getProperty(AquiferProperties.IROCKDENSITY).getDefaultValue();
    	double crock = PropertyFactory.getProperty(AquiferProperties.IROCKHEATCAPACITY).getDefaultValue();
    	// Volumetric heat capacity of the rock matrix, density times specific heat.
    	double rhocprock = rhorock*crock;
		
	    // Salinity is divided by 1e6 below, turning parts per million into a fraction.
	    double salinity = PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY).getDefaultValue(); // parts/million 
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				// Starting at minus half the first thickness puts depth at the centre of each
				// layer once its thickness is added: with 10 m layers, k=0 gives 5 m and k=1 gives
				// 15 m.
				double depth = -0.5*h[i][j][0]; // will be cumulative thickness later
				
				for (int k=0;k<NZ;k++)
				{
				    // pressure calculation at the cell centre depth
					 depth+=h[i][j][k];
		            // At 15 m this gives 1.5 bar, which the next line turns into 1.5e5 Pa.
		            double pres = depth*0.1;  // pressure in bar, 0.1 bar per metre depth
		            
		            // Water density and heat capacity depend on the cell's pressure, current
		            // temperature and salinity.
		            double rhowater =  TnoWaterProperties.Density(pres*1.0e5,temp[i][j][k],salinity*1.0e-6);
		            double cwater = TnoWaterProperties.HeatCapacity(pres*1.0e5,temp[i][j][k],salinity*1.0e-6);
					// Volumetric heat capacity of the cell: water fills the pore fraction and rock
					// the rest; with porosity 0.2 the rock part is 0.8*rhocprock.
					c[i][j][k]=(porosity[i][j][k]*rhowater*cwater)+((1-porosity[i][j][k])*rhocprock);
					// Inverse heat capacity of the whole cell, 1/(c*h*dx*dy), which turns a heat
					// flow in W into a temperature rate.
					overc[i][j][k]=1.0/(c[i][j][k]*h[i][j][k]*g.getDx()*g.getDy());
					// Share of the cell's heat capacity held by the water, which scales the
					// advection terms.
					ratiowaterrhocp[i][j][k] = rhowater*cwater/c[i][j][k];
					overc_axi[i][j][k] = 1. / ( c[i][j][k] *h[i][j][k] * g.getAxitoparea(i)); // axi grid with different area and volume per grid cell
					// For an axisymmetric model overc is replaced by the ring value, so every f
					// variant then uses the ring volume.
					if(g.axisymmetricmodel){overc[i][j][k]=overc_axi[i][j][k];}
				}
				
			}
		}

		// The top and bottom cells are scaled
		scaleOverc();
		// Runs after both arrays are filled, so the layer factors apply to the final values.
		scaleOvercAxi();

		// Get the conductivities from the property factory (mapped values over the grid)
		conduc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUC), conduc);

		// Conductivity grid
		conductancei = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUCTANCEI), conductancei);
		conductancej = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUCTANCEJ), conductancej);
		conductancek = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUCTANCEK), conductancek);	

		// Cell activity and connection tables, used only by fEclipse.
		actnumtemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IACTNUMTEMP), actnumtemp);
		connectxmin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXMINTEMP), connectxmin_temp);
		connectxplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXPLUSTEMP), connectxplus_temp);
		connectymin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYMINTEMP), connectymin_temp);
		connectyplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYPLUSTEMP), connectyplus_temp);
		connectzmin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZMINTEMP), connectzmin_temp);
		connectzplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZPLUSTEMP), connectzplus_temp);			
    	
    	// Single default conductivities for rock and water, mixed per cell by porosity below.
    	double rockconduc = PropertyFactory.getProperty(AquiferProperties.IROCKCONDUCTIVITY).getDefaultValue();
    	double waterconduc = PropertyFactory.getProperty(AquiferProperties.IWATERCONDUCTIVITY).getDefaultValue();
    	rockconductivity =0; 

    	for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					// Each cell's conductivity follows its own porosity; the sum feeds the grid
					// average.
					conduc[i][j][k] = TnoWaterProperties.getMixedLithologyConductivity(waterconduc, rockconduc, porosity[i][j][k]);
					rockconductivity+= conduc[i][j][k];
				}
			}
		}
		
    	// Average over all cells: for NX=100, NY=1, NZ=10 the sum is divided by 1000.
    	rockconductivity/=(NX*NY*NZ);
    	
    	double timepres = g.timepres;
    	// Start time of the geometry, multiplied by Grid3Daxi.fys to give seconds.
    	basetime = timepres* Grid3Daxi.fys; // s 
    	
    	// A switch counts as on only when its value is 1 within 0.001; any other value leaves it
    	// off.
    	includewall = Math.abs(PropertyFactory.getProperty(AquiferProperties.ISWITCH_INCLUDEWALL).getDefaultValue()-1.0) < .001;
    	fixtemptopbottom= Math.abs(PropertyFactory.getProperty(AquiferProperties.ISWITCH_FIXTEMPTOPBOTTOM).getDefaultValue()-1.0) < .001;

		// Uses the averaged mixed conductivity but only the rock heat capacity.
		rockdiffusivity = rockconductivity/(rhocprock);
		
		// Conductances from the axisymmetric grid
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					// The conductances depend only on the ring index i, so every layer and j
					// column of a ring gets the same values, replacing those loaded from the
					// property factory.
					conductancei[i][j][k] = g.getAxiTCX(i);
					conductancej[i][j][k] = g.getAxiTCY(i);
					conductancek[i][j][k] = g.getAxiTCZ(i);
				}
			}
		}

    	// Velocity arrays are needed only when the grid uses velocities; f fetches them again on
    	// each pass.
    	if (g.isUseVelocities())
    	{
    		velx=g.getVelx();
    		vely=g.getVely();
    		velz=g.getVelz(); // not divided by dz	
    	}
    	
		logger.debug("ratiowaterrhocp " +ratiowaterrhocp);
    	// Makes the next f pass store the modelled and difference temperatures first.
    	firstpassafterprepf = true;
	}


	/**
	 * Copies the temperatures in fy into reftemp and stores their difference from
	 * initialtemperature in diftemp, so the modelled state can be compared with measurements.
	 */
	protected void updateModelledTemperature(double[] fy)
	{
		// Modelled temperature reference values get stored
		reftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE), reftemp);
		diftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELDIFTEMPERATURE), reftemp);

		// Calculated temperature gets stored in reftemp so it can be compared with measured temperature
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					// getM3rkIndex maps a cell of this component to its position in the state
					// vector.
					double t = fy[g.getM3rkIndex(icomponent,i, j, k)];
					reftemp[i][j][k] = t;
					diftemp[i][j][k] = reftemp[i][j][k]-initialtemperature[i][j][k];
				}
			}
		}
	}


	/**
	 * Chooses the scheme on each call: a mask-geometry default of exactly 1 selects fEclipse,
	 * otherwise an axisymmetric grid selects fAxi, and anything else selects fRegular.
	 */
	@Override
	public void f(double[] fy)
	{
		boolean isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue()==1;
		if (isEclipseGridInput) {
			fEclipse(fy);
		}
		else if (g.axisymmetricmodel){
			fAxi(fy);
		}
		else {
			fRegular(fy);
		}
	}

	/**
	 * Regular-grid version: reads every temperature from fy into local values, builds each
	 * derivative in temp, and only after the whole loop overwrites fy, so all neighbour values
	 * still come from the input state.
	 */
	public void fRegular(double[] fy)
	{	
		// Time since the start in seconds, never below INFINITE_MINTIME.
		double inf_time = Math.max(this.basetime+m3rk.x,INFINITE_MINTIME); // time in s

		// Penetration length sqrt(diffusivity*time/pi) of a conducting half-space, used to scale
		// the wall heat flux.
		double length_infinite = Math.pow(this.rockdiffusivity*inf_time/Math.PI,.5);	
		
		// On the first pass fy still holds the temperatures at the start, which is the state that
		// gets recorded.
		if (firstpassafterprepf)
		{
			updateModelledTemperature(fy);
			firstpassafterprepf = false;
		}

		// Set the previous results to zero
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					// Cells skipped by the loops below, such as the fixed outer ring or the fixed
					// top and bottom layers, keep this zero and so keep their temperature.
					temp[i][j][k] = 0.0;
				}
			}

		}
		
		// Fetched again each pass so that velocities recomputed by the grid are used.
		if (g.isUseVelocities())
    	{
    		velx=g.getVelx();
    		vely=g.getVely();
    		velz=g.getVelz(); // not divided by dz	
    	}

		// note the special k indices for top, bottom, ...
		int iklow =0;
		int ikhigh=NZ;
		// With fixed top and bottom and NZ=10 the loop covers k=1..8; with NZ=1 the single layer
		// is still computed.
		if (fixtemptopbottom &&  NZ !=1 )
		{
			iklow++;
			ikhigh--;
		}

		// Exactly one kind of boundary is fixed. If top and bottom are not fixed, the outer ring
		// is skipped instead.
		boolean fixtempsides = !fixtemptopbottom;
		int iilow =0;
		int iihigh = NX;
		int ijlow =0;
		int ijhigh = NY;
		// Ring 0 is the well and the grid is one cell wide, so the outer ring is the only side.
		if(fixtempsides)
		{
			iihigh--;
		}
		
		for (int i=iilow;i<iihigh;i++)
		{
			for (int j=ijlow;j<ijhigh;j++)
			{	
				for (int k=iklow;k<ikhigh;k++)
				{

					CellBC cbc = cellBC[i][j][k];
					// Position of this cell in fy; t is its current temperature.
					int ncount = g.getM3rkIndex(icomponent,i,j,k);
					double t = fy[ncount];
					// A neighbour that is missing defaults to the cell itself, which gives a zero
					// difference on that side.
					double txf=t, txb=t, tyf=t, tyb=t, tzf=t, tzb=t;

					// Get temperatures from neighbouring cells when they are in the grid
					if (i!=NX-1){txf=fy[g.getM3rkIndex(icomponent,i+1, j, k)];}
					if (i!=0){txb=fy[g.getM3rkIndex(icomponent,i-1, j, k)];}
					// At the first and last index the missing neighbour copies the one on the
					// other side: at i==0 both i terms use conductancei[0], and the i part becomes
					// 2*conductancei[0]*(txf-t).
					if (i==0){txb=txf;}
					if (i==NX-1){txf=txb;}
					if (j!=NY-1){tyf=fy[g.getM3rkIndex(icomponent,i, j+1, k)];}
					if (j!=0){tyb=fy[g.getM3rkIndex(icomponent,i, j-1, k)];}
					if (j==0){tyb=tyf;}
					if (j==NY-1){tyf=tyb;}
					if (k!=NZ-1){tzf=fy[g.getM3rkIndex(icomponent,i, j, k+1)];}
					if (k!=0){tzb=fy[g.getM3rkIndex(icomponent,i, j, k-1)];}
					if (k==0){tzb=tzf;}
					if (k==NZ-1){tzf=tzb;}

					if(fixtempsides)
					{
						// Next to the fixed side the neighbour is the initial temperature of the
						// adjacent cell rather than its current value; with NY=1 the j tests never
						// match.
						if (i==NX-2){txf= this.initialtemperature[i+1][j][k];}
						if (j==NY-2){tyf= this.initialtemperature[i][j+1][k];}
						if (j==1){tyb= this.initialtemperature[i][j-1][k];}
					}
					//
					// Calculate the contribution in the s direction
					// s = lambda if the temperature in cell BC is not set
					// s = 0 if the temperature in cell BC is set
					//

					if (cbc == null || cbc.getTypes()[0] == null ) {

						// Back-face conductance index, clamped to 0 at the first cell, where the
						// mirrored neighbour already applies.
						int imin = Math.max(0, i-1);
						int jmin = Math.max(0, j-1);

						// Calculating central differences in all directions
							temp[i][j][k] = overc[i][j][k] * (
									+ conductancei[i][j][k] * (txf - t) - conductancei[imin][j][k] * (t - txb) // i direction
									+ conductancej[i][j][k] * (tyf - t) - conductancej[i][jmin][k] * (t - tyb) // j direction
									);

							// Without fixed top and bottom, the vertical faces are added only
							// where a layer above or below exists, so no conduction crosses the
							// outer faces of the stack.
							if (!fixtemptopbottom)
							{
							if (k != 0 ) {
								temp[i][j][k] -= overc[i][j][k] * (conductancek[i][j][k-1] * (t - tzb)); // NOTE - sign
							}
							if (k != NZ-1) {
								temp[i][j][k] += overc[i][j][k] * (conductancek[i][j][k] * (tzf - t));
							}
							}
							else{
								// fix top and bottom
								if (k!=0 && k!=NZ-1) // we only loop from 1 to NZ-2 except if it is NZ=1
								{
									// Only interior layers reach this branch when NZ > 1, since
									// the loop already skips the top and bottom.
									temp[i][j][k] -= overc[i][j][k] * (conductancek[i][j][k-1] * (t - tzb)); // NOTE - sign
									temp[i][j][k] += overc[i][j][k] * (conductancek[i][j][k] * (tzf - t));
								}							
							}
				

							// Each face term uses the upstream difference: a positive velocity
							// takes t minus the back neighbour, any other takes the forward
							// neighbour minus t.
							if (g.isUseVelocities()) // advection with upstream weighting
							{
								double facx=0.5;
								double facy=0.5;
								double facz=0.5;
								
								// The weight is 0.5, and becomes 1.0 when this cell's velocity is
								// below 1e-15 in size or changes sign from the previous cell;
								// velx[i-1]=2 and velx[i]=-1 give a ratio of -2, so facx is 1.0.
								if (Math.abs(velx[i][j][k]) > 1.0e-15) {
								    if (i>0)
								    {
								       if(velx[i-1][j][k]/velx[i][j][k] < 0.0) {
								            facx=1.0;
								       }
								    }
								 } else {
								    facx=1.0;
								 }

								 if (Math.abs(vely[i][j][k]) > 1.0e-15) {
								    if (j>0)
								    {
								       if(vely[i][j-1][k]/vely[i][j][k] < 0.0) {
								            facy=1.0;
								       }
								    }
								 } else {
								    facy=1.0;
								 }

								 if (Math.abs(velz[i][j][k]) > 1.0e-15) {
								    if (k>=1)
								    {
								       if(velz[i][j][k-1]/velz[i][j][k] < 0.0) {
									        facz=1.0;
									     }
								    }
								 } else {
								    facz=1.0;
								 }
								 

								 
								 // Back face of the cell, using the velocity of the previous cell;
								 // the first cell has none.
								 if (i>0) {
									 if(velx[i-1][j][k]>0.0) {
										 // Scaled by porosity, ng and the water heat-capacity
										 // share, divided by dx and the layer thickness.
										 temp[i][j][k]+=-facx*(t-txb)*velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
									 } else {
										 temp[i][j][k]+=-facx*(txf-t)*velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
									 }
								 }

								 if (j>0) {
									 if(vely[i][j-1][k]>0.0) {
										 temp[i][j][k]+= -facy*(t-tyb)*vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
									 } else {
										 temp[i][j][k]+= -facy*(tyf-t)*vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
									 }
								 }

								 if (k>0) {
									 // The vertical terms divide by DY times the mean thickness of
									 // the two layers; 10 m and 20 m layers give hh=15.
									 double hh=0.5*(h[i][j][k]+h[i][j][k-1]);
									 if(velz[i][j][k-1]>0.0) {
										 temp[i][j][k]+= -facz*(t-tzb)*velz[i][j][k-1]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 } else {
										 temp[i][j][k]+= -facz*(tzf-t)*velz[i][j][k-1]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/( DY *hh);
									 }
								 }

								 // Front face of the cell, using the cell's own velocity, applied
								 // for every i including the last.
								 if(velx[i][j][k]>0.0) {
									 temp[i][j][k]+=-facx*(t-txb)*velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
								 } else {
									 temp[i][j][k]+=-facx*(txf-t)*velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
								 }

								 if(vely[i][j][k]>0.0) {
									 temp[i][j][k]+=-facy*(t-tyb)*vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
								 } else {
									 temp[i][j][k]+=-facy*(tyf-t)*vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
								 }

								 if (k<NZ-1) {
									 double hh=0.5*(h[i][j][k]+h[i][j][k+1]);
									 if(velz[i][j][k]>0.0) {
										 temp[i][j][k]+=-facz*(t-tzb)*velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 } else {
										 temp[i][j][k]+=-facz*(tzf-t)*velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 }
								 }					
								 
								 // Wall heat exchange applies only when the top and bottom are not
								 // fixed and the switch is on.
								 if (!fixtemptopbottom && this.includewall)
								 {
									 if (k==0 || k==NZ-1) // top and bottom
									 {
										 ncount= g.getM3rkIndex(icomponent,i,j, k);
										 double initialtemperature = g.inigeotherm[ncount];
										 // Flux density 0.5*conductivity*(geotherm temperature -
										 // t)/length: with conductivity 2, a 10 degree difference
										 // and a length of 0.126 m this is about 79 W/m2.
										 double q = 0.5 *this.rockconductivity *(initialtemperature-t) / length_infinite;										 

										 // Multiplying by the cell's top area dx*dy and by overc
										 // turns the flux density into a temperature rate.
										 q*= overc[i][j][k] * DX* DY;

										 temp[i][j][k]+=q;
									 }
								 }

							}

					}
				}
			}
		}

		// Put all the yt values to zero
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					int ncount= g.getM3rkIndex(icomponent,i,j,k);
					// Clears this component's entries in both vectors before the derivatives are
					// written.
					M3rk.ty[ncount]=0.0;
					fy[ncount]=0.0;
				}
			}
		}
		
		// Put the local temperature derivatives (temp) in the global derivative vector fy
		double maxdt = 0.0;
		
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					// Largest absolute derivative, reported in the log only.
					if (Math.abs(temp[i][j][k])>maxdt) {maxdt = Math.abs(temp[i][j][k]);}
					int ncount= g.getM3rkIndex(icomponent,i,j,k);
					// fy now holds derivatives, and M3rk.ty mirrors them.
					fy[ncount]= temp[i][j][k];
					M3rk.ty[ncount]=fy[ncount];
				}
			}
		}

		// print some screen output
		if (M3rk.info[4] % 100 == 0) 
		{
			// Logs only when the integrator's counter info[4] is a multiple of 100.
			logger.debug( 		
					" f(TEMPERATURE)" +
							" + time " + m3rk.x/m3rk.fys + "  " + fy.length + "  " + m3rk.getGeom().maxnodes 
					+ "   max DTdt : "+ maxdt + "[" + m3rk.n +"]"
					);
			if (Double.isNaN(m3rk.x)) {
				logger.debug("shoould not reach this");
			}
		}

	}		

	/**
	 * Connection-table version: follows the same steps as fRegular, but neighbours, conductance
	 * indices and vertical faces come from the connect arrays, and inactive cells are skipped.
	 */
	public void fEclipse(double[] fy)
	{	

		double inf_time = Math.max(this.basetime+m3rk.x,INFINITE_MINTIME); // time in s

		double length_infinite = Math.pow(this.rockdiffusivity*inf_time/Math.PI,.5);	

		if (firstpassafterprepf)
		{
			updateModelledTemperature(fy);
			firstpassafterprepf = false;
		}


		// Set the previous results to zero
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					temp[i][j][k] = 0.0;
				}
			}

		}
		
		if (g.isUseVelocities())
    	{
    		velx=g.getVelx();
    		vely=g.getVely();
    		velz=g.getVelz(); // not divided by dz	
    	}

		// note the special k indices for top, bottom, ...
		int iklow =0;
		int ikhigh=NZ;
		if (fixtemptopbottom &&  NZ !=1 )
		{
			iklow++;
			ikhigh--;
		}

		boolean fixtempsides = !fixtemptopbottom;
		int iilow =0;
		int iihigh = NX;
		int ijlow =0;
		int ijhigh = NY;
		// Ring 0 is the well and the grid is one cell wide, so the outer ring is the only side.
		if(fixtempsides)
		{
			iihigh--;
		}

		for (int i=iilow;i<iihigh;i++)
		{
			for (int j=ijlow;j<ijhigh;j++)
			{	
				// Only cells whose actnumtemp is above zero are computed; all others keep the zero
				// derivative.
				for (int k=iklow;k<ikhigh;k++)
				{if (actnumtemp[i][j][k]>0.){
					CellBC cbc = cellBC[i][j][k];
					int ncount = g.getM3rkIndex(icomponent,i,j,k);
					double t = fy[ncount];
					double txf=t, txb=t, tyf=t, tyb=t, tzf=t, tzb=t;

					// Get temperatures from neighbouring cells through the cell connections
					int xplus = (int) connectxplus_temp[i][j][k];
					int xmin = (int) connectxmin_temp[i][j][k];
					int yplus  = (int) connectyplus_temp[i][j][k];
					int ymin = (int) connectymin_temp[i][j][k];
					int zplus = (int) connectzplus_temp[i][j][k];
					int zmin = (int) connectzmin_temp[i][j][k];
					
					// A forward connection counts only when it is above zero and a backward one
					// when it is zero or more; otherwise the neighbour is the cell itself and that
					// side adds nothing.
					if(xplus>0){txf=fy[g.getM3rkIndex(icomponent,xplus, j, k)];}else{txf=t;}
					if(xmin>=0){txb=fy[g.getM3rkIndex(icomponent,xmin, j, k)];}else{txb=t;}
					if(yplus>0){tyf=fy[g.getM3rkIndex(icomponent,i, yplus, k)];}else{tyf=t;}
					if(ymin>=0){tyb=fy[g.getM3rkIndex(icomponent,i, ymin, k)];}else{tyb=t;}
					// Vertical neighbours also need an interior layer on that side, so the
					// outermost layers never look past the stack.
					if (k!=NZ-1 && connectzplus_temp[i][j][k]>0.){zplus = (int) connectzplus_temp[i][j][k];tzf=fy[g.getM3rkIndex(icomponent,i, j, zplus)];}else{tzf=t;}
					if (k!=0 && connectzmin_temp[i][j][k]>=0.){zmin = (int) connectzmin_temp[i][j][k];tzb=fy[g.getM3rkIndex(icomponent,i, j, zmin)];}else{tzb=t;}

					if(fixtempsides)
					{
						// With fixed sides, the outer ring or a missing connection uses the initial
						// temperature of the adjacent ring.
						if (i==NX-2 || connectxplus_temp[i][j][k]<0.0){txf= this.initialtemperature[i+1][j][k];}
						// With fixed sides, a missing forward connection or the ring before the
						// last uses the initial temperature of ring i+1, and a missing backward
						// connection past the first ring uses that of ring i-1.
						if (i>0 && connectxmin_temp[i][j][k]<0.0){txb= this.initialtemperature[i-1][j][k];}
					}
					// Calculate the contribution in the s direction
					if (cbc == null || cbc.getTypes()[0] == null ) {

						// A missing backward connection (-1) is clamped to index 0 for the
						// conductance lookup, while txb equals t or the fixed value set above.
						int imin = Math.max(0, xmin);
						int jmin = Math.max(0, ymin);

						// Calculating central differences in all directions
							temp[i][j][k] = overc[i][j][k] * (
									+ conductancei[i][j][k] * (txf - t) - conductancei[imin][j][k] * (t - txb) // i direction
									+ conductancej[i][j][k] * (tyf - t) - conductancej[i][jmin][k] * (t - tyb) // j direction
									);

							if (!fixtemptopbottom)
							{					
							// Re-read so that the lower vertical face is added only when a lower
							// connection exists.
							zmin = (int) connectzmin_temp[i][j][k];
							if (zmin >= 0){
								if (k != 0 ) {
									// The lower face uses the conductance stored at the connected
									// cell's index.
									temp[i][j][k] -= overc[i][j][k] * (conductancek[i][j][zmin] * (t - tzb)); // NOTE - sign
								}
							}
							if (k != NZ-1) {
								temp[i][j][k] += overc[i][j][k] * (conductancek[i][j][k] * (tzf - t));
							}
							}
							else
							{
								// fix top and bottom
								if (k!=0 && k!=NZ-1) // we only loop from 1 to NZ-2 except if it is NZ=1
								{
									zmin = (int) connectzmin_temp[i][j][k];
									if (zmin >= 0){									
										temp[i][j][k] -= overc[i][j][k] * (conductancek[i][j][zmin] * (t - tzb)); // NOTE - sign
									}
									temp[i][j][k] += overc[i][j][k] * (conductancek[i][j][k] * (tzf - t));
								}							
							}				

							if (g.isUseVelocities()) // advection with upstream weighting
							{
								double facx=0.5;
								double facy=0.5;
								double facz=0.5;
								
								if (Math.abs(velx[i][j][k]) > 1.0e-15) {
								    if (i>0)
								    {
								       if(velx[i-1][j][k]/velx[i][j][k] < 0.0) {
								            facx=1.0;
								       }
								    }
								 } else {
								    facx=1.0;
								 }

								 if (Math.abs(vely[i][j][k]) > 1.0e-15) {
								    if (j>0)
								    {
								       if(vely[i][j-1][k]/vely[i][j][k] < 0.0) {
								            facy=1.0;
								       }
								    }
									 } else {
									    facy=1.0;
									 }

								 if (Math.abs(velz[i][j][k]) > 1.0e-15) {
								    if (k>=1)
								    {
								       if(velz[i][j][k-1]/velz[i][j][k] < 0.0) {
									        facz=1.0;
									     }
								    }
								 } else {
								    facz=1.0;
								 }
							 

								 
								 if (i>0) {
									 if(velx[i-1][j][k]>0.0) {
										 temp[i][j][k]+=-facx*(t-txb)*velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
									 } else {
										 temp[i][j][k]+=-facx*(txf-t)*velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
									 }
								 }

								 if (j>0) {
									 if(vely[i][j-1][k]>0.0) {
										 temp[i][j][k]+= -facy*(t-tyb)*vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
									 } else {
										 temp[i][j][k]+= -facy*(tyf-t)*vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
									 }
								 }

								 // The lower and upper vertical advection terms also require a
								 // lower or upper connection, and use the connected layer's
								 // thickness in the mean.
								 if (k>0 && zmin>=0) {
									 double hh=0.5*(h[i][j][k]+h[i][j][zmin]);
									 if(velz[i][j][zmin]>0.0) {
										 temp[i][j][k]+= -facz*(t-tzb)*velz[i][j][zmin]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 } else {
										 temp[i][j][k]+= -facz*(tzf-t)*velz[i][j][zmin]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/( DY *hh);
									 }
								 }

								 if(velx[i][j][k]>0.0) {
									 temp[i][j][k]+=-facx*(t-txb)*velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
								 } else {
									 temp[i][j][k]+=-facx*(txf-t)*velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
								 }

								 if(vely[i][j][k]>0.0) {
									 temp[i][j][k]+=-facy*(t-tyb)*vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
								 } else {
									 temp[i][j][k]+=-facy*(tyf-t)*vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
								 }

								 if (k<NZ-1 && zplus>0) {
									 double hh=0.5*(h[i][j][k]+h[i][j][zplus]);
									 if(velz[i][j][k]>0.0) {
										 temp[i][j][k]+=-facz*(t-tzb)*velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 } else {
										 temp[i][j][k]+=-facz*(tzf-t)*velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 }
								 }					
								 
								 if (!fixtemptopbottom && this.includewall)
								 {
									 if (k==0 || k==NZ-1) // top and bottom
									 {
										 ncount= g.getM3rkIndex(icomponent,i,j, k);
										 double initialtemperature = g.inigeotherm[ncount];
										 double q = 0.5 *this.rockconductivity *(initialtemperature-t) / length_infinite;										 

										 q*= overc[i][j][k] * DX* DY;

										 temp[i][j][k]+=q;
									 }
								 }

							}

					}
				}					
				}
			}
		}

		// Put all the yt values to zero
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					int ncount= g.getM3rkIndex(icomponent,i,j,k);
					M3rk.ty[ncount]=0.0;
					fy[ncount]=0.0;
				}
			}
		}

		// Put the local temperature derivatives (temp) in the global derivative vector fy
		double maxdt = 0.0;
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					if (Math.abs(temp[i][j][k])>maxdt) {maxdt = Math.abs(temp[i][j][k]);}
					int ncount= g.getM3rkIndex(icomponent,i,j,k);
					fy[ncount]= temp[i][j][k];
					M3rk.ty[ncount]=fy[ncount];
				}
			}
		}

		// print some screen output
		if (M3rk.info[4] % 100 == 0) 
		{
			logger.debug( 		
					" f(TEMPERATURE)" +
							" + time " + m3rk.x/m3rk.fys + "  " + fy.length + "  " + m3rk.getGeom().maxnodes 
					+ "   max DTdt : "+ maxdt + "[" + m3rk.n +"]"
					);
			if (Double.isNaN(m3rk.x)) {
				logger.debug("shoould not reach this");
			}
		}

	}
	
	
	
	/**
	 * Axisymmetric version: the rings run outward from the well, spacings are taken per cell, and
	 * when the grid uses velocities the advection comes from the volume fluxes set by
	 * setVolumeflux.
	 */
	public void fAxi(double[] fy) //axisymmetric grid version
	{	
		double inf_time = Math.max(this.basetime+m3rk.x,INFINITE_MINTIME); // time in s

		double length_infinite = Math.pow(this.rockdiffusivity*inf_time/Math.PI,.5);	
		
		if (firstpassafterprepf)
		{
			updateModelledTemperature(fy);
			firstpassafterprepf = false;
		}

		// Set the previous results to zero
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					temp[i][j][k] = 0.0;
				}
			}

		}
		
		if (g.isUseVelocities())
    	{
    		velx=g.getVelx();
    		vely=g.getVely();
    		velz=g.getVelz(); // not divided by dz	
    	}
		
		// Holds the current porosity array so that this.porosity points at it again after the
		// loops.
		double [][][] porositycopy = this.porosity;
		
		// note the special k indices for top, bottom, ...
		int iklow =0;
		int ikhigh=NZ;
		if (fixtemptopbottom &&  NZ !=1 )
		{
			iklow++;
			ikhigh--;
		}
		
		boolean fixtempsides = !fixtemptopbottom;
		int iilow =0;
		int iihigh = NX;
		int ijlow =0;
		int ijhigh = NY;
		// Ring 0 is the well and the grid is one cell wide, so the outer ring is the only side.
		if(fixtempsides)
		{
			iihigh--;
		}

		for (int i=iilow;i<iihigh;i++)
		{
			for (int j=ijlow;j<ijhigh;j++)
			{	
				for (int k=iklow;k<ikhigh;k++)
				{
					
					// Per-cell spacings from the grid; these writes replace the shared DX, DY,
					// OVERDX and OVERDY fields, which after the loop hold the last cell's values.
					DX = g.getDx(i,j,k);
					OVERDX = 1.0/DX;
					DY = g.getDy(i,j,k);
					OVERDY = 1.0/DY;

					CellBC cbc = cellBC[i][j][k];
					int ncount = g.getM3rkIndex(icomponent,i,j,k);
					double t = fy[ncount];
					double txf=t, txb=t, tyf=t, tyb=t, tzf=t, tzb=t;

					// Get temperatures from neighbouring cells when they are in the grid
					if (i!=NX-1){txf=fy[g.getM3rkIndex(icomponent,i+1, j, k)];}
					if (i!=0){txb=fy[g.getM3rkIndex(icomponent,i-1, j, k)];}
					if (i==0){txb=txf;}
					if (i==NX-1){txf=txb;}
					if (j!=NY-1){tyf=fy[g.getM3rkIndex(icomponent,i, j+1, k)];}
					if (j!=0){tyb=fy[g.getM3rkIndex(icomponent,i, j-1, k)];}
					if (j==0){tyb=tyf;}
					if (j==NY-1){tyf=tyb;}
					if (k!=NZ-1){tzf=fy[g.getM3rkIndex(icomponent,i, j, k+1)];}
					if (k!=0){tzb=fy[g.getM3rkIndex(icomponent,i, j, k-1)];}
					if (k==0){tzb=tzf;}
					if (k==NZ-1){tzf=tzb;}

					if(fixtempsides)
					{
						if (i==NX-2){txf= this.initialtemperature[i+1][j][k];}
						if (j==NY-2){tyf= this.initialtemperature[i][j+1][k];}
						if (j==1){tyb= this.initialtemperature[i][j-1][k];}
					}

					if (cbc == null || cbc.getTypes()[0] == null ) {

						int imin = Math.max(0, i-1);
						int jmin = Math.max(0, j-1);

						// Calculating central differences in all directions
							temp[i][j][k] = overc[i][j][k] * (
									+ conductancei[i][j][k] * (txf - t) - conductancei[imin][j][k] * (t - txb) // i direction
									+ conductancej[i][j][k] * (tyf - t) - conductancej[i][jmin][k] * (t - tyb) // j direction [in fact this can be zero]
									);

							if (!fixtemptopbottom)
							{
							if (k != 0 ) {
								temp[i][j][k] -= overc[i][j][k] * (conductancek[i][j][k-1] * (t - tzb)); // NOTE - sign
							}
							if (k != NZ-1) {
								temp[i][j][k] += overc[i][j][k] * (conductancek[i][j][k] * (tzf - t));
							}
							}
							else{
								// fix top and bottom
								if (k!=0 && k!=NZ-1) // we only loop from 1 to NZ-2 except if it is NZ=1
								{
									temp[i][j][k] -= overc[i][j][k] * (conductancek[i][j][k-1] * (t - tzb)); // NOTE - sign
									temp[i][j][k] += overc[i][j][k] * (conductancek[i][j][k] * (tzf - t));
								}							
							}


							// Always true here, so the volume-flux branch is the one taken
							// whenever the grid uses velocities.
							boolean useVolumeFlux = true;
							
							if (g.isUseVelocities() && useVolumeFlux==false) // advection with Darcy velocities
							{
								this.porosity[i][j][k] = g.getAxiPOR(i); // nonzero porosity for fluid advection in the axisymmetric model
								
								double facx=0.5;
								double facy=0.5;
								double facz=0.5;
								if (Math.abs(velx[i][j][k]) > 1.0e-15) {
								    if (i>0)
								    {
								       if(velx[i-1][j][k]/velx[i][j][k] < 0.0) {
								            facx=1.0;
								       }
								    }
								 } else {
								    facx=1.0;
								 }

								 if (Math.abs(vely[i][j][k]) > 1.0e-15) {
								    if (j>0)
								    {
								       if(vely[i][j-1][k]/vely[i][j][k] < 0.0) {
								            facy=1.0;
								       }
								    }
								 } else {
								    facy=1.0;
								 }

								 if (Math.abs(velz[i][j][k]) > 1.0e-15) {
								    if (k>=1)
								    {
								       if(velz[i][j][k-1]/velz[i][j][k] < 0.0) {
									        facz=1.0;
									     }
								    }
								 } else {
								    facz=1.0;
								 }
								 											 
								 if (i>0) {
									 if(velx[i-1][j][k]>0.0) {
										 temp[i][j][k]+=-facx*(t-txb)*velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
									 } else {
										 temp[i][j][k]+=-facx*(txf-t)*velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
									 }
								 }

								vely[i][j][k] = 0; //no flow in the azimuthal direction for axisym. grid
								 if (j>0) {
									 if(vely[i][j-1][k]>0.0) {
										 temp[i][j][k]+= -facy*(t-tyb)*vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
									 } else {
										 temp[i][j][k]+= -facy*(tyf-t)*vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
									 }
								 }

								 if (k>0) {
									 double hh=0.5*(h[i][j][k]+h[i][j][k-1]);
									 if(velz[i][j][k-1]>0.0) {
										 temp[i][j][k]+= -facz*(t-tzb)*velz[i][j][k-1]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 } else {
										 temp[i][j][k]+= -facz*(tzf-t)*velz[i][j][k-1]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/( DY *hh);
									 }
								 }

								 if(velx[i][j][k]>0.0) {
									 temp[i][j][k]+=-facx*(t-txb)*velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
								 } else {
									 temp[i][j][k]+=-facx*(txf-t)*velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDX/h[i][j][k];
								 }

								 if(vely[i][j][k]>0.0) {
									 temp[i][j][k]+=-facy*(t-tyb)*vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
								 } else {
									 temp[i][j][k]+=-facy*(tyf-t)*vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
								 }

								 if (k<NZ-1) {
									 double hh=0.5*(h[i][j][k]+h[i][j][k+1]);
									 if(velz[i][j][k]>0.0) {
										 temp[i][j][k]+=-facz*(t-tzb)*velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 } else {
										 temp[i][j][k]+=-facz*(tzf-t)*velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
									 }
								 }					
								 
								 if (!fixtemptopbottom && this.includewall)
								 {
									 if (k==0 || k==NZ-1) // top and bottom
									 {
										 ncount= g.getM3rkIndex(icomponent,i,j, k);
										 double initialtemperature = g.inigeotherm[ncount];
										 double q = 0.5 *this.rockconductivity *(initialtemperature-t) / length_infinite;										 

										 q*= overc[i][j][k] * DX* DY;

										 temp[i][j][k]+=q;
									 }
								 }

							}
							else if(g.isUseVelocities() && useVolumeFlux) //use actual volume flux instead of Darcy velocity
							{
										
								// Advection from volume fluxes: each face term is the flux times
								// the upstream temperature difference, times ng and the water
								// heat-capacity share, divided by the cell volume; porosity is not
								// applied, since the flux is already a volume per second.
								double facx=0.5;
								double facy=0.5;
								double facz=0.5;
								double cellvolume = g.getAxitoparea(i)*h[i][j][k];//TODO check if area*h or proper dx*dy*h 
								
								// Same weighting rule as the velocity branches: 0.5, or 1.0 when
								// the flux is below 1e-15 in size or changes sign from the
								// previous cell.
								if (Math.abs(Vfluxx[i][j][k]) > 1.0e-15) {
								    if (i>0)
								    {
								       if(Vfluxx[i-1][j][k]/Vfluxx[i][j][k] < 0.0) {
								            facx=1.0;
								       }
								    }
								 } else {
								    facx=1.0;
								 }

								 if (Math.abs(Vfluxy[i][j][k]) > 1.0e-15) {
								    if (j>0 && Vfluxy[i][j-1][k]/Vfluxy[i][j][k] < 0.0) {
								            facy=1.0;
								       }
								    
								 } else {
								    facy=1.0;
								 }

								 if (Math.abs(Vfluxz[i][j][k]) > 1.0e-15) {
							       if(k>0 && Vfluxz[i][j][k-1]/Vfluxz[i][j][k] < 0.0) {
							            facz=1.0;
							       }								    
								 } else {
								    facz=1.0;
								 }
								 // Setting facy to zero removes every y term below, whatever the y
								 // fluxes hold.
								 facy=0.0; // no advection in the out-of-plane direction
								 if (i>0) { // x-direction
									 if(Vfluxx[i-1][j][k]>0.0) {
										 // Back face along the radius: a positive flux from ring
										 // i-1 takes t minus the inner neighbour.
										 temp[i][j][k]+=-facx*(t-txb)*Vfluxx[i-1][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
									 } else {
										 temp[i][j][k]+=-facx*(txf-t)*Vfluxx[i-1][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
									 }
								 }

								 if (j>0) { // y-direction out of plane, not used for the axisymmetric model
									 if(Vfluxy[i][j-1][k]>0.0) {
										 temp[i][j][k]+= -facy*(t-tyb)*Vfluxy[i][j-1][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
									 } else {
										 temp[i][j][k]+= -facy*(tyf-t)*Vfluxy[i][j-1][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
									 }
								 }

								 // The lower vertical face uses the flux of the layer below.
								 if (k>0) { // z-direction
									 if(Vfluxz[i][j][k-1]>0.0) {
										 temp[i][j][k]+= -facz*(t-tzb)*Vfluxz[i][j][k-1]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(cellvolume);
									 } else {
										 temp[i][j][k]+= -facz*(tzf-t)*Vfluxz[i][j][k-1]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(cellvolume);
									 }
								 }

								 // Own faces in x, y and z, added for every cell including the
								 // last ring and the top layer.
								 if(Vfluxx[i][j][k]>0.0) {
									 temp[i][j][k]+=-facx*(t-txb)*Vfluxx[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
								 } else {
									 temp[i][j][k]+=-facx*(txf-t)*Vfluxx[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
								 }

								 if(Vfluxy[i][j][k]>0.0) {
									 temp[i][j][k]+=-facy*(t-tyb)*Vfluxy[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
								 } else {
									 temp[i][j][k]+=-facy*(tyf-t)*Vfluxy[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
								 }

								 if(Vfluxz[i][j][k]>0.0) {
									 temp[i][j][k]+=-facz*(t-tzb)*Vfluxz[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
								 } else {
									 temp[i][j][k]+=-facz*(tzf-t)*Vfluxz[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/cellvolume;
								 }

								 // Wall heat exchange at the top and bottom layers, as in the branch above. The
								 // flux density enters through the ring's top area, so with the axisymmetric
								 // overc the rate is q/(c*h).
								 if (!fixtemptopbottom && this.includewall)
								 {
									 if (k==0 || k==NZ-1) // top and bottom
									 {
										 ncount= g.getM3rkIndex(icomponent,i,j, k);
										 double initialtemperature = g.inigeotherm[ncount];
										 double q = 0.5 *this.rockconductivity *(initialtemperature-t) / length_infinite;

										 q*= overc[i][j][k] * g.getAxitoparea(i);

										 temp[i][j][k]+=q;
									 }
								 }
							}

					}
				}
			}
		}

		// Points this.porosity back at the array held before the loops.
		this.porosity = porositycopy;
		
		// Put all the yt values to zero
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					int ncount= g.getM3rkIndex(icomponent,i,j,k);
					M3rk.ty[ncount]=0.0;
					fy[ncount]=0.0;
				}
			}
		}
		
		// Put the local temperature derivatives (temp) in the global derivative vector fy
		double maxdt = 0.0;
		
		for (int i=0;i<NX;i++)
		{
			for (int j=0;j<NY;j++)
			{
				for (int k=0;k<NZ;k++)
				{
					if (Math.abs(temp[i][j][k])>maxdt) {maxdt = Math.abs(temp[i][j][k]);}
					int ncount= g.getM3rkIndex(icomponent,i,j,k);
					fy[ncount]= temp[i][j][k];
					M3rk.ty[ncount]=fy[ncount];
				}
			}
		}

		// print some screen output
		if (M3rk.info[4] % 100 == 0) 
		{
			logger.debug( 		
					" f(TEMPERATURE)" +
							" + time " + m3rk.x/m3rk.fys + "  " + fy.length + "  " + m3rk.getGeom().maxnodes 
					+ "   max DTdt : "+ maxdt + "[" + m3rk.n +"]"
					);
			if (Double.isNaN(m3rk.x)) {
				logger.debug("shoould not reach this");
			}
		}

	}		
	
	/**
	 * Stores the flux arrays by reference; it must be called before fAxi runs with velocities on,
	 * and the arrays must match the axisymmetric sizes.
	 */
	public void setVolumeflux(double[][][] iVfluxx, double[][][] iVfluxy, double[][][] iVfluxz){
		this.Vfluxx=iVfluxx;
		this.Vfluxy=iVfluxy;
		this.Vfluxz=iVfluxz;
	}
	
	
	/**
	 * Left empty, so the finish call does nothing for this tool.
	 */
	@Override
	public void finfinish() {}

	/**
	 * Left empty; the geometry update calls have no effect on this tool.
	 */
	@Override
	public void updategeom(double timepres, double dtsec)
	{}

	@Override
	public void updategeomm3rk(double timepres, double dtsec)
	{}


	/**
	 * Test run: builds a one-well axisymmetric grid at a uniform 65 degrees, sets a fixed radial
	 * volume flux and steps the integrator, writing temperature output at each step.
	 */
	public static void main(String[] args) throws ProcessException, IOException
	{
		String dir = "C:\\Users\\Public\\wees\\data\\tests\\aquifer\\";
		double dt_input=0.001;
		
		// Integrator built with the input time step.
		M3rk m = new M3rk(dt_input);
		FtoolGrid3DaxiGATemp ftool = new FtoolGrid3DaxiGATemp(m);
		double temperature = 65.0;
		double starttime=0.0;
		
		// Properties
		AquiferProperties.instantiateProperties(3);
		
		// Model and initial temperature defaults both set to 65, so diftemp starts at zero.
		Property pmodel =  PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
		pmodel.setDefaultValue(temperature);
		
		Property pinitial =  PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
		pinitial.setDefaultValue(temperature);
		
		// Component container holding only this temperature component, which the grid is built
		// with.
		GAPropertiesTemp gp = new GAPropertiesTemp(pmodel,pinitial);
		ModelComponentContainer mcc= new ModelComponentContainer();
		mcc.add(gp);
		int nlayers = 10; double layerthickness = 10.0;		
        // Test grid with 10 layers of 10 m, and the thickness property is set to match before the
        // geometry update.
        // One ring column per layer around a single well: 100 rings from the well radius,
        // widths 1 m growing by 1.1 up to 50 m; all layers are aquifer.
        Grid3Daxi g = new Grid3Daxi(mcc,starttime,100,nlayers,0.08960000000000001,1.0,1.1,50.0,layerthickness,0,nlayers,1.0);
        PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).setDefaultValue(layerthickness); // new height per grid discr (for axi grid lower...)
        // Maps the properties onto the new grid after the thickness default is set, so the mapped
        // thickness is 10 m.
        PropertyFactory.updateGeometry(g);

		WellPerforation wp1 = new WellPerforation(0.044444444444444446, 30.0, 10.0, 0.08960000000000001, g);
        g.addWellPerforation(wp1);
        // Sets the well boundary conditions for every layer of the temperature component.
        g.getWpContainer().initializeWellBC(gp, g.getNz());
        
        // Calculates the velocity field from the well perforations
        int IVELMODE =0;
        // Velocity field from the well perforation with mode 0, recomputed before each step below.
        g.calculateVelfromWP(IVELMODE);
        
        int koutput = 0;
        // Writes the x, y and z velocity fields at output layer 0.
        g.outputVel(0, dir+"velx",0,koutput); 
        g.outputVel(1, dir+"vely",0,koutput); 
        g.outputVel(2, dir+"velz",0,koutput); 
        g.initializeBC();
        // Turns on advection, which in fAxi needs the volume fluxes set just below.
        g.setUseVelocities(true);
        // Without the pressure tool the well's rate, spread over the layers, is the radial volume
        // flux through every ring.
        double[][][] vfluxr = new double[g.getNx()][g.getNy()][g.getNz()];
        // With 10 layers each layer gets a tenth of the well rate; only j=0 is filled, and the y
        // and z flux arrays stay zero.
        for (int i = 0; i < g.getNx(); i++) for (int k = 0; k < g.getNz(); k++) vfluxr[i][0][k] = wp1.getQ() / g.getNz();
        ftool.setVolumeflux(vfluxr, new double[g.getNx()][g.getNy()][g.getNz()], new double[g.getNx()][g.getNy()][g.getNz()]);
        
        // Registers the tool so that the integrator calls prepf and f on it.
        m.addftool(ftool); 
        Step s = new Step();
        
        int jwells= 0;
        int ntimesteps = 50; 
        int iout = 5;		
		// Steps through it = 0, 5, ..., 50, which is 11 passes.
		for (int it = 0;it<=ntimesteps;it+=iout){		

			// Updates the step with the geometry time, the current step number as both bounds, and
			// this tool's id.
			s.update(g, g.timepres, it, it, ftool.id);	

			g.calculateVelfromWP(IVELMODE);			
			// Advances the integrator, which evaluates f on the temperature state.
			m.dostepForward(s, g);		
			logger.debug("TEMP at time : "+it);
			// Writes the temperature field and a j-section at jwells for this step.
			g.output(0, it==0, dir+"temp"+it,0,koutput);
			g.outputJsection(0, it==0, dir+"temp"+it+"_j"+jwells,0,jwells);
		}

	}

}
