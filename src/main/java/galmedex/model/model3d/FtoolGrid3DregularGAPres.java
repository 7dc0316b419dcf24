package galmedex.model.model3d;

import galmedex.integration.M3rk;
import galmedex.integration.M3rkDyn;
import galmedex.integration.Step;
import galmedex.model.CellBC;
import galmedex.model.GAPropertiesPres;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelComponentContainer;
import galmedex.model.Tran;
import galmedex.model.WellPerforation;
import galmedex.model.model2d.FtoolGrid2DregularGAPres;
import galmedex.model.model2d.Grid2Dregular;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.PCG3DBand;
import pcg.PCG3DBandEclipse;

import properties.AquiferProperties;
import properties.DynamicAquiferProperties;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.ViscosityMode;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.properties.BaseModelGrid;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Pressure component (icomponent 1) on a 3D regular grid. With usepcg the pressure is solved as a
 * steady state by a preconditioned conjugate gradient (PCG) solver and the derivative handed to
 * the integrator is zero; without it f() builds an explicit finite-difference derivative from fy.
 */
public class FtoolGrid3DregularGAPres extends FtoolGrid3DregularGATemp {
	private static final Logger logger = LoggerFactory.getLogger(FtoolGrid3DregularGAPres.class);
	public ViscosityMode viscosityMode=ViscosityMode.BATZLEWANG;
	/**
	 * The square root of a ratio of 1 makes RATIOPERMX and RATIOPERMY both 1.
	 */
	static final double RATIOPERMXY=1,RATIOPERMX=Math.sqrt(RATIOPERMXY),RATIOPERMY=Math.sqrt(RATIOPERMXY),REFDENSITY=1000;
	// dimension are dimensioned to grid size of this model
	boolean useWPpressure=false;
	/**
	 * Per-cell multiplier on conductances. Reset to 1 at the start of every conductance update.
	 */
	double[][][] ranFactors=null;
	/**
	 * Taken from g.getValues()[icomponent] in prepf; f() writes the derivative into it.
	 */
	double[][][] pres=null;		//pressure for non-steady state calculation
	// geometry
	CellBC[][][] cellBC=null;
	// property model
	GAPropertiesPres gpp;
	// step variables
	double c_pres=1.0e-9;
	double[][][] overc_pres=null;
	double[][][] permx=null,permy=null,permz=null; //permeability
	double[][][] massbal=null;
	double[][][] actnum=null; //0 inactive , 1 active
	double[][][] ng=null;
	double[][][] hconductancei=null; //conductance
	double[][][] hconductancej=null; //conductance
	double[][][] hconductancek=null; //conductance
	double[][][] hconductanceij=null; //conductance
	double[][][] hconductanceik=null; //conductance
	double[][][] hconductancejk=null; //conductance
	double[][][] connectxmin=null;			//connectivity in -i direction
	double[][][] connectxplus=null;			//connectivity in +i direction
	double[][][] connectymin=null;			//connectivity in -j direction
	double[][][] connectyplus=null;			//connectivity in +j direction
	double[][][] connectzmin=null;			//connectivity in -k direction
	double[][][] connectzplus=null;			//connectivity in +k direction
	// active flow cells
	double[][][] actnumflow=null; //0 inactive , 1 active
	double[][][] connectxmin_temp=null;			//connectivity in -i direction in temparture calculation 
	double[][][] connectxplus_temp=null;		//connectivity in +i direction
	double[][][] connectymin_temp=null;			//connectivity in -j direction
	double[][][] connectyplus_temp=null;		//connectivity in +j direction
	double[][][] connectzmin_temp=null;			//connectivity in -k direction
	double[][][] connectzplus_temp=null;		//connectivity in +k direction
	double[][][] porosity=null;
	double[][][] h=null;
	double[][][] dxarray=null;
	double[][][] dyarray=null;
	double[][] topdepth=null;  //2D array
	double[][][] reftemp=null;
	public double[][][] viscosity=null;
	public double[][][] density=null;
	public double[][][] densityPseudoSourcei=null;
	public double[][][] densityPseudoSourcej=null;
	public double[][][] densityPseudoSourcek=null;
	public double refDensity;
	public double[][][] rightHandSide;
	// array for depth
	public double[][][] depth;
	//steady state calculation variables
	public double[][][] initialtemp=null;
	public double[][][] initAbsPres=null;		//initial pressure in bar (=100000 Pa)
	public double[][][] totalpres=null;			//totalpres in bar; if initAbsPres is set then equal to initAbsPres+prespcg
	public double[][][] init3DRefDensity=null;	//to compensate for non-zero divergence of velocity field
	double[][][] prespcg=null;				//relative pressure in case of steady state calculations
	/**
	 * Static: shared by every instance of this class.
	 */
	static double[][][] modelpres=null;
	public double[][][] salinity=null;
	boolean update_viscosity=true;
	/**
	 * 1 for pressure mode, 2 for production mode; set in pcgpres.
	 */
	private int calcmode;
	private int icomponent=1;
	private final double LMULTFD=1;
	private final double LMULTPCG=1;
	boolean firstpassafterprepf=false;
	boolean usepcg=true;
	/**
	 * Static, and shared by every instance of this class.
	 */
	static double x_axisrotationangle;
	static double y_axisrotationangle;
	static double z_axisrotationangle;
	/**
	 * Methods test m3rkDyn==null to choose the integrator, and dynamicProps==null to choose
	 * between the PropertyFactory registry and the given property set.
	 */
	public FtoolGrid3DregularGAPres(M3rkDyn m3rkDyn, DynamicAquiferProperties dynamicProps){
		super(m3rkDyn);
		this.id="grid3dregular_pres";
		this.m3rkDyn=m3rkDyn;
		this.dynamicProps=dynamicProps;
	}
    public FtoolGrid3DregularGAPres(M3rk m3rk) {
        super(m3rk);
        this.id = "grid3dregular_pres";
        this.m3rk = m3rk;
    }
	//scales overc_pres of the boundary cells with LMULT (LMULTPCG if usepcg)
	private void scaleOvercpres() {
		double LMULT=1;
		if(usepcg){
			LMULT=LMULTPCG;
		}
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					// Cells on both an i and a j boundary (the corners) match both tests and get
					// LMULT applied twice, i.e. LMULT squared. The k boundaries are never scaled.
					if(i==0||i==NX-1){
						overc_pres[i][j][k]*=LMULT;
					}
					if(j==0||j==NY-1){
						overc_pres[i][j][k]*=LMULT;
					}
				}
			}
		}

	}
	public double[][][] getRanFactors(){
	    if (ranFactors==null){
	        ranFactors=new double[NX][NY][NZ];
	    }
		Random ran=new Random();
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					ranFactors[i][j][k]=1;
				}
			}
		}
		// Only interior columns get random values; the i and j boundary planes keep the 1 set
		// above. All k layers of an interior column are randomised.
		for (int i = 1; i < NX-1; i++) {
			for (int j = 1; j < NY-1; j++) {
				for (int k = 0; k < NZ; k++) {
					// Exponent 3u-2 with u in [0,1) lies in [-2,1), giving 0.01 up to just under
					// 10. Capping at 1 leaves the range [0.01,1], and about one third of interior
					// cells (u > 2/3) end up at exactly 1. The Random is unseeded, so each call
					// gives a different field.
					ranFactors[i][j][k]=Math.pow(10,ran.nextDouble()*3-2);
					if(ranFactors[i][j][k]>1)ranFactors[i][j][k]=1;
				}
			}
		}	
		return ranFactors;
	}

    /* This method sets a rectangular area of the 3D array ranFactors to a given value
     * The range of indices is defined by ii, nX, jj, nY, kk, and nZ, where:
     * ii is the start index in the X direction
     * nX is the end index in the X direction
     * jj is the start index in the Y direction
     * nY is the end index in the Y direction
     * kk is the start index in the Z direction
     * nZ is the end index in the Z direction
     * d is the value to set the elements to
     * returns 3D array with modified values
       */
	private double[][][] getRanFactors(double d,int ii, int nX,int jj, int nY, int kk, int nZ){
        // End indices are exclusive, so (1,0,NX,0,NY,0,NZ) sets every cell. Indices are not
        // checked against the grid size.
        if (ranFactors==null){
            ranFactors=new double[NX][NY][NZ];
        }
        for (int i = ii; i < nX; i++) {
            for (int j = jj; j < nY; j++) {
                for (int k = kk; k < nZ; k++) {
                	ranFactors[i][j][k]=d;
                }
            }
        }
        return ranFactors;
	}
	// reset geometry models and pres-permeability, overc, poro, cellBC,
	@Override
	public void prepf(){
		// gpp and g must be set before getBC and super.prepf, which use them. The flag makes the
		// next f() call do the one-off pressure solve.
		if(m3rkDyn==null){		
			gpp=(GAPropertiesPres) m3rk.getGeom().getGpContainer().getModelComponent(icomponent);
			g=(Grid3Dregular) m3rk.getGeom();
		}
		else{
			gpp=(GAPropertiesPres) m3rkDyn.getGeom().getGpContainer().getModelComponent(icomponent);
			g=(Grid3Dregular) m3rkDyn.getGeom();
		}
		cellBC=g.getBC(gpp);
		super.prepf(cellBC);
		firstpassafterprepf=true;
		pres=g.getValues()[icomponent];

		// get properties
		if(dynamicProps==null){
			double switch_use_pcg=PropertyFactory.getProperty(AquiferProperties.ISWITCH_STEADYSTATE).getDefaultValue();
			usepcg=(switch_use_pcg>0);
			overc_pres=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_OVERC), overc_pres);
			porosity=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY), porosity);
			dxarray=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDXARRAY), dxarray);
			dyarray=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDYARRAY), dyarray);
			h=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS), h);
			ng=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ING), ng);
			ranFactors=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_RANFACTORS), ranFactors);
			actnum=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IACTNUM), actnum);
			actnumflow=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IACTNUMFLOW), actnumflow);  //flow cell info e.g. inactive cells due to zonation
			connectxmin=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXMIN), connectxmin);
			connectxplus=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXPLUS), connectxplus);
			connectymin=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYMIN), connectymin);
			connectyplus=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYPLUS), connectyplus);
			connectzmin=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZMIN), connectzmin);
			connectzplus=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZPLUS), connectzplus);
			connectxmin_temp=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXMINTEMP), connectxmin_temp);
			connectxplus_temp=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXPLUSTEMP), connectxplus_temp);
			connectymin_temp=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYMINTEMP), connectymin_temp);
			connectyplus_temp=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYPLUSTEMP), connectyplus_temp);
			connectzmin_temp=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZMINTEMP), connectzmin_temp);
			connectzplus_temp=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZPLUSTEMP), connectzplus_temp);
			totalpres=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_TOTALPRES), totalpres);
			topdepth=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH));
		}else{
			double switch_use_pcg=dynamicProps.steadyStateCalcProp.getDefaultValue();
			usepcg=(switch_use_pcg>0);
			overc_pres=PropertyFactory.getValues(dynamicProps.recipStorageCapacity, overc_pres);
			porosity=PropertyFactory.getValues(dynamicProps.porosityProp, porosity);
			dxarray=PropertyFactory.getValues(dynamicProps.dxArrayProp, dxarray);
			dyarray=PropertyFactory.getValues(dynamicProps.dyArrayProp, dyarray);
			h=PropertyFactory.getValues(dynamicProps.thicknessProp, h);
			ng=PropertyFactory.getValues(dynamicProps.ntgProp, ng);
			ranFactors=PropertyFactory.getValues(dynamicProps.permMultiplierProp, ranFactors);
			actnum=PropertyFactory.getValues(dynamicProps.actnumProp, actnum);
			actnumflow=PropertyFactory.getValues(dynamicProps.actnumflowProp, actnumflow);  //flow cell info e.g. inactive cells due to zonation
			connectxmin=PropertyFactory.getValues(dynamicProps.connectxminProp, connectxmin);
            connectxplus=PropertyFactory.getValues(dynamicProps.connectxplusProp, connectxplus);
            connectymin=PropertyFactory.getValues(dynamicProps.connectyminProp, connectymin);
            connectyplus=PropertyFactory.getValues(dynamicProps.connectyplusProp, connectyplus);
            connectzmin=PropertyFactory.getValues(dynamicProps.connectzminProp, connectzmin);
            connectzplus=PropertyFactory.getValues(dynamicProps.connectzplusProp, connectzplus);
			connectxmin_temp=PropertyFactory.getValues(dynamicProps.connectxmin_tempProp, connectxmin_temp);
			connectxplus_temp=PropertyFactory.getValues(dynamicProps.connectxplus_tempProp, connectxplus_temp);
			connectymin_temp=PropertyFactory.getValues(dynamicProps.connectymin_tempProp, connectymin_temp);
			connectyplus_temp=PropertyFactory.getValues(dynamicProps.connectyplus_tempProp, connectyplus_temp);
			connectzmin_temp=PropertyFactory.getValues(dynamicProps.connectzmin_tempProp, connectzmin_temp);
			connectzplus_temp=PropertyFactory.getValues(dynamicProps.connectzplus_tempProp, connectzplus_temp);
			totalpres=PropertyFactory.getValues(dynamicProps.totalPresProp, totalpres);
			topdepth=PropertyFactory.getValues(dynamicProps.depthProp);
		}
		//copy top depth of the boundary cells from their inner neighbours
		for (int i=0; i<NX; i++) {
			for(int j=0; j<NY; j++) {
			// The j rules run after the i rules, so corner cells end up with their j neighbour.
			// That neighbour is read before this loop reaches and overwrites it. With NX or NY
			// equal to 1 nothing is copied in that direction.
			if (i==0 && NX>1) topdepth[i][j]=topdepth[i+1][j];
			if (i==NX-1 && NX>1) topdepth[i][j]=topdepth[i-1][j];
            if (j==0 && NY>1) topdepth[i][j]=topdepth[i][j+1];
            if (j==NY-1 && NY>1) topdepth[i][j]=topdepth[i][j-1];
			}
		}
		//dynamic values
		if(dynamicProps==null){
			salinity=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY), salinity);
			initialtemp=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE), initialtemp);
			reftemp=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE), reftemp);
			viscosity=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IVISCOSITY),viscosity);
			density=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITY),density);
			refDensity=PropertyFactory.getProperty(AquiferProperties.IREFDENSITY).getDefaultValue();
			rightHandSide=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IRHS), rightHandSide);
			densityPseudoSourcei=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITYPSEUDOSOURCEI),densityPseudoSourcei);
			densityPseudoSourcej=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITYPSEUDOSOURCEJ),densityPseudoSourcej);
			densityPseudoSourcek=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITYPSEUDOSOURCEK),densityPseudoSourcek);
			hconductancei=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEI),hconductancei);
			hconductancej=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEJ),hconductancej);
			hconductancek=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEK),hconductancek);
		}else{
			salinity=PropertyFactory.getValues(dynamicProps.salinityProp, salinity);
			initialtemp=PropertyFactory.getValues(dynamicProps.initTempProp, initialtemp);
			reftemp=PropertyFactory.getValues(dynamicProps.modelTempProp, reftemp);
			viscosity=PropertyFactory.getValues(dynamicProps.viscoInjectionProp,viscosity);
			density=PropertyFactory.getValues(dynamicProps.waterDensityProp,density);
			refDensity=dynamicProps.refDensityProp.getDefaultValue();
			rightHandSide=PropertyFactory.getValues(dynamicProps.rightHandSideProp,rightHandSide);
			densityPseudoSourcei=PropertyFactory.getValues(dynamicProps.densPseudoIProp,densityPseudoSourcei);
			densityPseudoSourcej=PropertyFactory.getValues(dynamicProps.densPseudoJProp,densityPseudoSourcej);
			densityPseudoSourcek=PropertyFactory.getValues(dynamicProps.densPseudoKProp,densityPseudoSourcek);
			hconductancei=PropertyFactory.getValues(dynamicProps.presCondIDirProp,hconductancei);
			hconductancej=PropertyFactory.getValues(dynamicProps.presCondJDirProp,hconductancej);
			hconductancek=PropertyFactory.getValues(dynamicProps.presCondKDirProp,hconductancek);
			reftemp=PropertyFactory.getValues(dynamicProps.modelTempProp, reftemp);
		}
		// some pre-calculations, unchanged during evolution calculation
		for (int i=0;i<NX;i++)	{
			for (int j=0;j<NY;j++) {
				for (int k=0;k<NZ;k++) {
					// Overwrites whatever the property load returned. Example: c_pres 1e-9,
					// porosity 0.2, h 10, dx = dy = 100 gives 1e-9*0.2*1e5 = 2e-5, times a volume
					// of 1e5 = 2, so overc_pres = 0.5. A zero porosity or thickness gives
					// Infinity.
					overc_pres[i][j][k]=1/(c_pres*porosity[i][j][k]*1.0e5*h[i][j][k]*g.getDx(i,j,k)*g.getDy(i,j,k));
				}
			}
		}
		// Must follow the fill above, because the scaling multiplies the freshly computed values.
		scaleOvercpres();
		if (dynamicProps==null) {
			permx=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI), permx);
			permy=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ), permy);
			permz=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYK), permz);
	    	//calculate output arrays	
            massbal=PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IOUTPUTMASSBAL), massbal);  //For recording mass balance
		}else{
			permx=PropertyFactory.getValues(dynamicProps.permXProp,permx);
			permy=PropertyFactory.getValues(dynamicProps.permYProp,permy);
			permz=PropertyFactory.getValues(dynamicProps.permzProp,permz);
	    	//calculate output arrays	
            massbal=PropertyFactory.getValues(dynamicProps.massBalanceProp, massbal);  //For recording mass balance
		}
		//Fill pseudo arrays (for wells etc.) with zeroes
		for (int i=0;i<NX;i++)	{
			for (int j=0;j<NY;j++) {
				for (int k=0;k<NZ;k++) {
					densityPseudoSourcei[i][j][k]=0;
					densityPseudoSourcej[i][j][k]=0;
					densityPseudoSourcek[i][j][k]=0;
				}
			}
		}
		//get velocity from grid-geometry
			if (g.isUseVelocities()){
				velx=g.getVelx();
				vely=g.getVely();
				velz=g.getVelz();
			}
		// depth
		setDepth();
		// refDensities
		setRefDensity();
	}
	/**
	 * Horizontal conductance includes net-to-gross; getConducZ below does not. Both are scaled by
	 * ranFactors, which is all ones after a conductance update.
	 */
	private double getConducXY(int i,int j,int k,double[][][] perm){
		return ranFactors[i][j][k]*perm[i][j][k]*ng[i][j][k]*100000.0/(1.0132502738308866E15*viscosity[i][j][k]);
	}
	private double getConducZ(int i,int j,int k,double[][][] perm){
		return ranFactors[i][j][k]*perm[i][j][k]*100000.0/(1.0132502738308866E15*viscosity[i][j][k]);
	}
	public double[][][] updateConducViscosity27Point(double[] fy){
		//first reset ranFactors
		ranFactors=getRanFactors(1,0,NX,0,NY,0,NZ);   //ranfactors here
		boolean updateviscosity,updateDensity;
		if(dynamicProps==null){
			updateviscosity=PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY).getDefaultValue()==1.0;
			updateDensity=PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue()==1.0;
		}else{
			updateviscosity=dynamicProps.viscosityModeProp.getDefaultValue()==1.0;
			updateDensity=dynamicProps.includeGravityProp.getDefaultValue()==1.0;
		}
		double visc,dens;
		getPres(fy);
		for (int i=0;i<NX;i++){
			for (int j=0;j<NY;j++){
				// Same depth rule as setDepth. Here totalpres always uses the depth term, even
				// when initAbsPres is set.
				double depth=topdepth[i][j]-0.5*h[i][j][0];	
				for (int k=0;k<NZ;k++){
					depth+=h[i][j][k];
					int ncount = g.getM3rkIndex(icomponent,i,j,k);
					//set new values in array
					totalpres[i][j][k]=depth*0.0981+fy[ncount];
					//update viscosity
					//Note that units need to be adjusted-- to be consistent with transmissibilities
					if(updateviscosity){
						visc=TnoWaterProperties.viscosity(viscosityMode,totalpres[i][j][k]*100000.0,reftemp[i][j][k],salinity[i][j][k]*1.0e-6);		
						viscosity[i][j][k]=visc;
					}
					//update density
					if(updateDensity){
						dens=TnoWaterProperties.Density(totalpres[i][j][k]*100000.0,reftemp[i][j][k],salinity[i][j][k]*1.0e-6);
					}else{
						dens=TnoWaterProperties.Density(totalpres[i][j][k]*100000.0,initialtemp[i][j][k],salinity[i][j][k]*1.0e-6);
					}
					density[i][j][k]=dens;
				}
			}
		}
		for (int i=0;i<NX;i++){
			for (int j=0;j<NY;j++){
				for (int k=0;k<NZ;k++){
					hconductancei[i][j][k]=getConducXY(i,j,k,permx)*h[i][j][k];
					hconductancej[i][j][k]=getConducXY(i,j,k,permy)*h[i][j][k];
					// Vertical conductance is multiplied by the grid dx, while the horizontal ones
					// use the layer thickness.
					hconductancek[i][j][k]=getConducZ(i,j,k,permz)*g.getDx();
				}
			}
		}
		//--calc conductance and transmissibility in 27 point stencils;
		//z rotation angle from the properties, converted to radians
 		if(dynamicProps==null){
 			// Only the z angle is read from the properties, as degrees converted to radians. The x
 			// and y angles are static fields that this class never assigns, so they stay at their
 			// default of zero unless set elsewhere.
 			z_axisrotationangle=PropertyFactory.getProperty(AquiferProperties.ITENSORROTATIONZAXIS).getDefaultValue()*Math.PI/180;
 		}else{
 			z_axisrotationangle=dynamicProps.tensorRotationProp.getDefaultValue()*Math.PI/180;
 		}
 		
		//rotate Kij Kjk KiK components of Kmatrix
		rotateKMatrix(hconductancei, hconductancej, hconductancek, 
				x_axisrotationangle, y_axisrotationangle, z_axisrotationangle);
		//normalize Ki, Kj , Kk
		NormalizeK();

		if (usepcg){
			prespcg=pcgpres27Point();
		}
		return prespcg;
	}
	
	// Kmatrix rotation
	public void rotateKMatrix(double[][][] kx, double[][][] ky, double[][][] kz,  
			double AngleX, double AngleY, double AngleZ) 
	{
		// traditional rotation matrix
		// [ cosAngleZ cosAngleY    cosAngleZ sinAngleY sinAngleX -sinAngleZ cosAngleX   cosAngleZ sinAngleY cosAngleX + sinAngleZ sinAngleX]
		// [ sinAngleZ cosAngleY    sinAngleZ sinAngleY sinAngleX + cosAngleZ cosAngleX  sinAngleZ sinAngleY cosAngleX - cosAngleZ sinAngleX]
		// [-sinAngleY              cosAngleY sinAngleX                                   cosAngleY cosAngleX                               ]
		double[][] A=new double[3][3];
		double[][] RX=new double[3][3];
		double[][] RY=new double[3][3];
		double[][] RZ=new double[3][3];	
		double[][] R=new double[3][3];
		double[][] RXY=new double[3][3];
		double[][] B=new double[3][3];  // B=AR^T
		double[][] C=new double[3][3];  // C=RB  or C=RAR^T
		// for cell dependent rotational matrix
		hconductanceij=new double[NX][NY][NZ];
		hconductanceik=new double[NX][NY][NZ];
		hconductancejk=new double[NX][NY][NZ];
	
 		RX[0][0]=1;
  		RX[0][1]=0;
  		RX[0][2]=0;
  		RX[1][0]=0;
  		RX[1][1]=Math.cos(AngleX);
  		RX[1][2]=-Math.sin(AngleX);
  		RX[2][0]=0;
  		RX[2][1]=Math.sin(AngleX);
  		RX[2][2]=Math.cos(AngleX);
  		
  		RY[0][0]=Math.cos(AngleY);
  		RY[0][1]=0;
  		RY[0][2]=Math.sin(AngleY);
  		RY[1][0]=0;
  		RY[1][1]=1;
  		RY[1][2]=0;
  		RY[2][0]=-Math.sin(AngleY);
  		RY[2][1]=0;
  		RY[2][2]=Math.cos(AngleY);
  		
  		RZ[0][0]=Math.cos(AngleZ);
   		RZ[0][1]=-Math.sin(AngleZ);
   		RZ[0][2]=0;
   		RZ[1][0]=Math.sin(AngleZ);
   		RZ[1][1]=Math.cos(AngleZ);
   		RZ[1][2]=0;
   		RZ[2][0]=0;
   		RZ[2][1]=0;
   		RZ[2][2]=1;
 		        
   		// R is built as RZ*(RX*RY). RXY and R are summed with += and rely on new double[3][3]
   		// starting at zero, so they must stay freshly allocated on each call.
   		for(int i = 0; i < 3; ++i) {
		 for(int j = 0; j < 3; ++j) {
		   for(int k = 0; k < 3; ++k) {
		     RXY[i][j] += RX[i][k] * RY[k][j];  //matrix product
		   }
		 }
   		}
   		for(int i = 0; i < 3; ++i) {
		 for(int j = 0; j < 3; ++j) {
		   for(int k = 0; k < 3; ++k) {
		     R[i][j] += RZ[i][k] * RXY[k][j];  //matrix product
		   }
		 }
   		}  
		
        for (int i=0; i<NX; i++) {
        	 for (int j=0; j<NY; j++) {
        		 for (int k=0; k<NZ; k++) {
       	             hconductanceij[i][j][k]=0;
            	     hconductanceik[i][j][k]=0;
          	         hconductancejk[i][j][k]=0;		
        			A[0][0]=kx[i][j][k];
        			A[0][1]=0;
        			A[0][2]=0;
        			A[1][0]=0;
        			A[1][1]=ky[i][j][k];
        			A[1][2]=0;
        			A[2][0]=0;
        			A[2][1]=0;
        			A[2][2]=kz[i][j][k];
        					
           			// C = R*A*R^T with A diagonal, so C is symmetric and only its upper triangle
           			// is stored. With all angles zero R is the identity, C equals A and the three
           			// off-diagonal arrays stay zero.
           			for(int l = 0; l < 3; ++l) {
       		 		  for(int m = 0; m < 3; ++m) {
       		 		    B[l][m] = 0;
       		 		    for(int n = 0; n < 3; ++n) {
       		 		      B[l][m] += A[l][n] * R[m][n];  //matrix product, notice the transpose of R m[m] -> R^T[n].   
       		 		    }
       		 		  }
           			}
           			
           			for(int l = 0; l < 3; ++l) {
       		 		  for(int m = 0; m < 3; ++m) {
       		 		    C[l][m] = 0;
       		 		    for(int n = 0; n < 3; ++n) {
       		 		      C[l][m] += R[l][n] * B[n][m];  //matrix product  
       		 		    }
       		 		  }
           			}
        			
           			//first write the diagonal elements, which is the simple case. 
                	hconductancei[i][j][k]=C[0][0]; //diagonal element 
                    hconductancej[i][j][k]=C[1][1]; //diagonal element 
                    hconductancek[i][j][k]=C[2][2]; //diagonal element 
                    
                    //off-diagonal elements
                    hconductanceij[i][j][k]=C[0][1];
                    hconductanceik[i][j][k]=C[0][2];
                    hconductancejk[i][j][k]=C[1][2];
        		}  
        	 }
 		} 
        logger.debug("Rotation is done");
	}
	
	//Normalization and calculation of transmissibility
	public void NormalizeK()
	{
		//hconductancei=hconductancei*(DY/h)/detK
		//hconductancej=hconductancej*(DX/h)/detK
		//hconductancek=hconductancek*(DX/DY)/detK
		//hconductanceij=hconductanceij/detK
		//hconductanceik=hconductanceik/detK
		//hconductancejk=hconductancejk/detK
		// hconductancei-j-k are transmissibilities in different directions as coded in Tran.get_OldTran
		for (int i=0; i<NX; i++) {
       	 for (int j=0; j<NY; j++) {
       		 for (int k=0; k<NZ; k++) {  		
       			 // The divisor is computed from the six components before any of them is
       			 // overwritten below, so all six share one value; a zero divisor gives Infinity or
       			 // NaN in every component of the cell.
       			 double detK=hconductancei[i][j][k]*(hconductancej[i][j][k]*hconductancek[i][j][k]-Math.pow(hconductanceik[i][j][k],2))-
       					 hconductanceij[i][j][k]*(hconductanceij[i][j][k]*hconductancek[i][j][k]-hconductanceik[i][j][k]*hconductancejk[i][j][k])+
       					 hconductanceik[i][j][k]*(hconductanceij[i][j][k]*hconductancejk[i][j][k]-hconductanceik[i][j][k]*hconductancej[i][j][k]);
               	    hconductancei[i][j][k]=hconductancei[i][j][k]*(g.getDy()/h[i][j][k])/detK;
               	    hconductancej[i][j][k]=hconductancej[i][j][k]*(g.getDx()/h[i][j][k])/detK;
               	    hconductancek[i][j][k]=hconductancek[i][j][k]*(g.getDx()/g.getDy())/detK;
              	    hconductanceij[i][j][k]=hconductanceij[i][j][k]/detK;
               	    hconductanceik[i][j][k]=hconductanceik[i][j][k]/detK;
               	    hconductancejk[i][j][k]=hconductancejk[i][j][k]/detK;
       		 }
       	 }
		}
	}
	
	
	
	public double[][][] updateConducViscosity(double[] fy){
		boolean isEclipseGridInput;
		if(dynamicProps==null){
			isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue() == 1.0;
		}else{
			isEclipseGridInput = dynamicProps.geometryMaskProp.getDefaultValue() == 1.0;
		}
		boolean Use27Point;
		// TODO controleren of dit wel of niet een default-optie moet zijn. Nog niet aanwezig.
		Use27Point = false;
		// With Use27Point false this always goes to the two-point version below.
		if (Use27Point) {
			return updateConducViscosity27Point(fy);
		}
		return updateConducViscosity(fy,isEclipseGridInput);
	}
	
	
	public double[][][] updateConducViscosity(double[] fy,boolean isEclipseGridInput) {
		//first reset ranFactors
		ranFactors=getRanFactors(1,0,NX,0,NY,0,NZ);
		boolean updateviscosity,updateDensity;
		if(dynamicProps==null){
			updateviscosity=PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY).getDefaultValue()==1.0;
			updateDensity=PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue()==1.0;	
		}else{
			updateviscosity=dynamicProps.viscosityModeProp.getDefaultValue()==1.0;
			updateDensity=dynamicProps.includeGravityProp.getDefaultValue()==1.0;
		}
		double visc,dens;
		double[][][] depthz = new double[NX][NY][NZ];
		getPres(fy);
	
		//first update totalpres, viscosity and density
		for (int i=0;i<NX;i++){
			for (int j=0;j<NY;j++){
				double depth=topdepth[i][j]-0.5*h[i][j][0];
				for (int k=0;k<NZ;k++){
					depth+=h[i][j][k];
					// depthz is depth minus half the layer thickness. For topdepth 1000 and
					// uniform h = 10 this gives 1000, 1010, 1020, … It goes to the grid through
					// setDeptharray; totalpres uses the unshifted depth.
					depthz[i][j][k]=depth-0.5*h[i][j][k];
					int ncount = g.getM3rkIndex(icomponent,i,j,k);
					// total pressure from depth, or from the initial absolute pressure if that is given
					if(initAbsPres==null){
						// 0.0981 bar per metre of depth: at depth 1000 this term is 98.1 bar, and
						// fy adds the relative pressure on top.
						totalpres[i][j][k]=depth*0.0981+fy[ncount];
					}else{
						// When initAbsPres is set it replaces the depth term entirely, and
						// totalpres is then initAbsPres plus the relative pressure.
						totalpres[i][j][k]=initAbsPres[i][j][k]+fy[ncount];
					}
					if(updateviscosity){
						visc=TnoWaterProperties.viscosity(viscosityMode,totalpres[i][j][k]*100000.0,reftemp[i][j][k],salinity[i][j][k]*1.0e-6);		
						viscosity[i][j][k]=visc;
					}
					if(updateDensity){
						dens=TnoWaterProperties.Density(totalpres[i][j][k]*100000.0,reftemp[i][j][k],salinity[i][j][k]*1.0e-6);
					}else{
						// Without the density switch, density is held 1 part in 10^4 above
						// refDensity for every cell, so it never equals refDensity exactly.
						dens=refDensity*1.0001; 
					}
					density[i][j][k]=dens;
				}
			}
		}
		//Directly get conductivities, LMULT is the scaling for a PCG run
		double LMULT=1.0;
		if(usepcg)LMULT=LMULTPCG;
		double[][][] conducx= new double[NX][NY][NZ];
		double[][][] conducy= new double[NX][NY][NZ];
		double[][][] conducz= new double[NX][NY][NZ];
	    double[][][] transx=new double[NX][NY][NZ];
		double[][][] transy = new double[NX][NY][NZ];
		double[][][] transz = new double[NX][NY][NZ];
		for (int i=0;i<NX;i++){
			for (int j=0;j<NY;j++){
				for (int k=0;k<NZ;k++){					
				    transx[i][j][k]=1;  //transmissibilities at each interface, set to default value =1
				    transy[i][j][k]=1;
				    transz[i][j][k]=1;
					conducx[i][j][k]=Tran.getConduc_Perm(permx[i][j][k],ng[i][j][k],viscosity[i][j][k]);
					conducy[i][j][k]=Tran.getConduc_Perm(permy[i][j][k],ng[i][j][k],viscosity[i][j][k]);
					// Vertical conductance is computed with a net-to-gross of 1.0, while the two
					// horizontal ones use ng.
					conducz[i][j][k]=Tran.getConduc_Perm(permz[i][j][k],1.0,viscosity[i][j][k]);   //vertical direction, no ntg effect
				}
			}
		}
		//calc transmissibilities (hconductance)
		double[][][] connectz=connectzplus;
		// Only Eclipse-type input passes the z connectivity to Tran.get_OldTran; for a plain
		// regular grid connectz is null.
		if (!isEclipseGridInput){
			connectz = null;
		}else{
			// TODO use connectivity in z direction! 
			g.setDxarray(dxarray);
			g.setDyarray(dyarray);
		}
		// The cell thicknesses and depths are set on g before g is handed to Tran.get_OldTran
		// below.
		g.setDzarray(h);
		g.setDeptharray(depthz);
		// Fills hconductancei/j/k in place. The transx/y/z arrays are all 1 here.
		Tran.get_OldTran(g, LMULT,connectz,transx, transy, transz, conducx, conducy, conducz, hconductancei,hconductancej,hconductancek);
		//get pressure by PCG approach
		if (usepcg){
			prespcg=pcgpres();
		}
		return prespcg;
	}
	//Use connectivity information
	private boolean checkConnect(int i,int j, int k,int i2,int j2, int k2){
		// A neighbour beyond the i or j range counts as connected whenever the own cell is active.
		// A neighbour beyond the k range never counts as connected. Negative indices are not
		// checked.
		if(i2<=NX-1&&j2<=NY-1){
			if(k2>NZ-1)return false;
			return actnum[i][j][k]>0&&actnum[i2][j2][k2]>0;
		}
		return actnum[i][j][k]>0;
	}
	/**
	 * fy is flat, indexed through getM3rkIndex; prespcg is allocated only once and then
	 * overwritten in place.
	 */
	private void getPres(double[] fy) {
		//prespcg must be copied from fy 
		if(prespcg==null){
			prespcg=new double[NX][NY][NZ];
		}
		for (int i=0;i<NX;i++) {
			for (int j=0;j<NY;j++) {
				for (int k=0;k<NZ;k++) {
					prespcg[i][j][k]=fy[g.getM3rkIndex(icomponent,i,j,k)];
				}
			}
		}
	}
	/**
	 * Called last in prepf, so after prepf refDensity is always REFDENSITY (1000), whatever value
	 * was read from the properties earlier in prepf.
	 */
	private void setRefDensity() {
		refDensity=REFDENSITY;
	}
	/**
	 * depth starts half a top-layer thickness above topdepth and adds each layer's full thickness.
	 * For topdepth 1000 and h = 10 in every layer this gives 1005, 1015, 1025, …; with varying h
	 * the values are no longer midway through each layer.
	 */
	private void setDepth() {
		double d=0;
		// create grid and get depth from topdepth and vertical increment while iterating through k
		if(depth==null) {
			depth=new double[NX][NY][NZ];
		}		
		for (int i=0;i<NX;i++) {
			for (int j=0;j<NY;j++) {		
				d=topdepth[i][j]-0.5*h[i][j][0];		
				for (int k=0;k<NZ;k++) {
					d+=h[i][j][k];
					depth[i][j][k]=d;
				}			
			}
		}
	}
	private double[][][] pcgpres(){
		boolean isEclipseGridInput;
		if(dynamicProps==null){
			isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue() == 1.0;
		}else{
			isEclipseGridInput = dynamicProps.geometryMaskProp.getDefaultValue() == 1.0;
		}
		PCG3DBand pcg;		
		double UNKNOWN=1.2345E38;	
	    if (isEclipseGridInput) { 
	    	//in case of Eclipse input!
			pcg = new PCG3DBandEclipse();		
			// DIAGSCALE and DIRICHMULT are static on PCG3DBand, so setting them here affects every
			// solver instance, not only this one.
			PCG3DBand.DIAGSCALE=1.0;
			PCG3DBand.DIRICHMULT=1.0;
	    	//instanciate NEW initializeGeometryEclipse
			((PCG3DBandEclipse) pcg).initGeometryProp(g.getNx(), g.getNy(), g.getNz(),g.getDx(), g.getDy(), g.getDxarray(), g.getDyarray(), g.getOrx(), g.getOry(), hconductancei, hconductancej, hconductancek, UNKNOWN, refDensity,topdepth,h,actnum, overc_pres, density,densityPseudoSourcei, densityPseudoSourcej, densityPseudoSourcek, rightHandSide, connectxmin, connectxplus, connectymin, connectyplus, connectzmin, connectzplus, actnumflow, connectxmin_temp, connectxplus_temp, connectymin_temp, connectyplus_temp, connectzmin_temp, connectzplus_temp, actnumtemp);
	    	// Built once and then reused. It needs initAbsPres and initialtemp to be filled; with
	    	// initAbsPres null the build throws a NullPointerException.
	    	if(init3DRefDensity==null) {
	    		initialize3DRefDensity();
	    	}
	    	// reference density to deal with non zero divergence field
	    	((PCG3DBandEclipse) pcg).set3DRefDensity(init3DRefDensity);
	    }
	    //default Cartesian geometry
	    else{
	    	pcg = new PCG3DBand();
			PCG3DBand.DIAGSCALE=1.0;
			PCG3DBand.DIRICHMULT=1.0;
	    	//instanciate NEW initializeGeometry
	    	pcg.initGeometryProp(g.getNx(), g.getNy(), g.getNz(),g.getDx(), g.getDy(), g.getOrx(), g.getOry(), hconductancei, hconductancej, hconductancek, UNKNOWN, refDensity,topdepth,h,actnum, overc_pres, density,densityPseudoSourcei, densityPseudoSourcej, densityPseudoSourcek, rightHandSide);	
	    }
		//is this a PTS simulation or normal PCG
		if(dynamicProps==null){
			pcg.setPtsDensity(PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue()==1.0);
		}else{
			pcg.setPtsDensity(dynamicProps.includeGravityProp.getDefaultValue()==1.0);
		}
		//get PRESSURE parameters
		boolean useConstantPres;
		if(dynamicProps==null){
			useConstantPres=PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC).getDefaultValue()==0.0;  //0 for constant pressure and 1 for no flow BC
		}else{
			useConstantPres=dynamicProps.noFlowBCProp.getDefaultValue()==0.0;  //0 for constant pressure and 1 for no flow BC
		}
		if(useConstantPres){
			pcg.initializeValPressure(1);
		}else{
			pcg.initializeValPressure2(1);
		}
		pcg.setDefaultvalue(0.0);
		//get well-production data if available from WellPerforation in modelcontainer.
    	boolean checkinactive=g.getWpContainer().checkInactive();
		// Discharge mode: 2 when the pressure-calc switch is 0, 1 otherwise, and 3 when
		// checkInactive reports the wells as inactive.
		if(!checkinactive){
			//dynamic values
			boolean flowConstraint;
			if(dynamicProps==null){
				flowConstraint=PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC).getDefaultValue()==0.0;  //0 for production mode and 1 for pressure mode
			}else{
				flowConstraint=dynamicProps.pressureModeProp.getDefaultValue()==0.0;  //0 for production mode and 1 for pressure mode
			}
			// if this is pressure calc mode then well-perforations are defined by a pressure boundary condition
			if(flowConstraint)	calcmode=2;	// production mode
			else	calcmode=1;	//pressure mode
			// set discharge mode
			g.getWpContainer().setDischargeMode(calcmode);
		}else{
			// set discharge mode
			g.getWpContainer().setDischargeMode(3);
    	}
		// Cleared before initializeWellBC so that repeated solves do not pile up well boundary
		// conditions from earlier calls.
		gpp.getBcContainer().clear();
		g.getWpContainer().initializeWellBC(gpp,NZ);
		pcg.initBCPressure(gpp.getBcContainer());
		pcg.initializeDirichlet(null,useConstantPres); 
	    //Set defaultValue to default value
	    pcg.initializeDefaultValue();
	    pcg.setDefaultvalue(0.0);
	    //starting value for continuous well calculation
	    pcg.setupstartvalue(prespcg);
	    // Starts from the previous prespcg, set just above, so later solves begin at the last
	    // solution.
	    pcg.doPCGAlwaysConv(10000,1);
	    logger.debug("ready");
	    prespcg=pcg.getValues(false,prespcg);
	    pcg.getCalculatedWellData(gpp.getBcContainer(), g.getWpContainer(), prespcg);
		
		return prespcg;
	}
	
	private void initialize3DRefDensity() {
		init3DRefDensity=new double[NX][NY][NZ];
		// make small random difference in order to provide non-zero divergence
		for (int i=0;i<NX;i++)	{
			for (int j=0;j<NY;j++) {
				for (int k=0;k<NZ;k++) {
					// 1 per 1000
					double random=1+0.001*(Math.random()-0.5);
					// Every cell uses its own salinity. The factor lies in [0.9995,
					// 1.0005) and comes from Math.random, so two runs do not give the same field.
					init3DRefDensity[i][j][k]=random*TnoWaterProperties.Density(initAbsPres[i][j][k]*100000.0,initialtemp[i][j][k],salinity[i][j][k]*1.0e-6);
				}
			}
		}
	}
	
	private double[][][] pcgpres27Point() {
		boolean isEclipseGridInput;
		if(dynamicProps==null){
			isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue() == 1.0;
		}else{
			isEclipseGridInput = dynamicProps.geometryMaskProp.getDefaultValue() == 1.0;
		}
		PCG3DBand pcg;		
		double UNKNOWN=1.2345E38;		
	    if (isEclipseGridInput) { 
	    	//in case of Eclipse input!
			pcg = new PCG3DBandEclipse();		
			PCG3DBand.DIAGSCALE=1.0;
			PCG3DBand.DIRICHMULT=1.0;
	    	//instanciate NEW initializeGeometryEclipse
			((PCG3DBandEclipse) pcg).initGeometryProp(g.getNx(), g.getNy(), g.getNz(),g.getDx(), g.getDy(), g.getDxarray(), g.getDyarray(), g.getOrx(), g.getOry(), hconductancei, hconductancej, hconductancek, UNKNOWN, refDensity,topdepth,h,actnum, overc_pres, density,densityPseudoSourcei, densityPseudoSourcej, densityPseudoSourcek, rightHandSide, connectxmin, connectxplus, connectymin, connectyplus, connectzmin, connectzplus, actnumflow, connectxmin_temp, connectxplus_temp, connectymin_temp, connectyplus_temp, connectzmin_temp, connectzplus_temp, actnumtemp);
	    	}
	    //default Cartesian geometry
	    else{
	    	pcg = new PCG3DBand();
			PCG3DBand.DIAGSCALE=1.0;
			PCG3DBand.DIRICHMULT=1.0;
	    	//instanciate NEW initializeGeometry
	    	pcg.initGeometryProp(g.getNx(), g.getNy(), g.getNz(),g.getDx(), g.getDy(), g.getOrx(), g.getOry(), hconductancei, hconductancej, hconductancek, UNKNOWN, refDensity,topdepth,h,actnum, overc_pres, density,densityPseudoSourcei, densityPseudoSourcej, densityPseudoSourcek, rightHandSide);	
	    }
		//get PRESSURE parameters
		boolean useConstantPres;
		if(dynamicProps==null){
			useConstantPres=PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC).getDefaultValue()==0.0;  //0 for constant pressure and 1 for no flow BC
		}else{
			useConstantPres=dynamicProps.noFlowBCProp.getDefaultValue()==0.0;  //0 for constant pressure and 1 for no flow BC
		}
		if(useConstantPres){
			pcg.initializeValPressure(1);
		}else{
			pcg.initializeValPressure2(1);
		}
		pcg.setDefaultvalue(0.0);
		//get well-production data if available from WellPerforation in modelcontainer.
    	boolean checkinactive=g.getWpContainer().checkInactive();
		// When checkInactive is true the discharge mode is not set here and keeps its earlier
		// value.
		if(!checkinactive){
			//dynamic values
			boolean flowConstraint;
			if(dynamicProps==null){
				flowConstraint=PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC).getDefaultValue()==0.0;  //0 for production mode and 1 for pressure mode
			}else{
				flowConstraint=dynamicProps.pressureModeProp.getDefaultValue()==0.0;  //0 for production mode and 1 for pressure mode
			}
			// if this is pressure calc mode then well-perforations are defined by a pressure boundary condition
			if(flowConstraint)	calcmode=2;	// production mode
			else	calcmode=1;	//pressure mode
			// set discharge mode
			g.getWpContainer().setDischargeMode(calcmode);
		}
		gpp.getBcContainer().clear();
		g.getWpContainer().initializeWellBC(gpp,NZ);
		pcg.initBCPressure(gpp.getBcContainer());
		// end Dirichlet application with prescribed values for pressure boundary conditions
	    pcg.initializeDirichlet(null,useConstantPres); 
	    pcg.initializeDefaultValue();
	    pcg.setDefaultvalue(0.0);
	    //starting value for continous well calculation
	    pcg.setupstartvalue(prespcg);
	    pcg.doPCG(1000,1);
 		logger.debug("ready"); 
	    prespcg=pcg.getValues(false,prespcg);
	    pcg.getCalculatedWellData(gpp.getBcContainer(), g.getWpContainer(), prespcg);
		
		return prespcg;
	
	
	}

	
	private void updatevel(double[] fy) {
		boolean isEclipseGridInput;
		if(dynamicProps==null){
			isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue() == 1.0;
		}else{
			isEclipseGridInput = dynamicProps.geometryMaskProp.getDefaultValue() == 1.0;
		}
		if(isEclipseGridInput) updatefluxRegular(fy,true);
		else	updatefluxRegular(fy,false);
		return;
	}
	private void updatefluxRegular(double[] fy, boolean eclipseGrid) {
		velx=g.getVelx();
		vely=g.getVely();
		velz=g.getVelz();
		double velzsum=0;
		for (int i=0;i<NX;i++) {
			for (int j=0;j<NY;j++) {
				for (int k=0;k<NZ;k++){
					velx[i][j][k]=0;vely[i][j][k]=0;velz[i][j][k]=0;massbal[i][j][k]=0;
					double t;
					boolean ok=actnum[i][j][k]>0;
					// For Eclipse-type input the flow mask actnumflow decides activity instead of
					// actnum.
					if(eclipseGrid)ok=actnumflow[i][j][k]>0;
					if(ok){
						double txf,tyf,tzf;
						// Without PCG the faces use fy directly and massbal stays zero. A face
						// past the last cell takes the cell's own value, so its pressure
						// difference is zero.
						if(!usepcg){
							t=fy[g.getM3rkIndex(icomponent,i,j,k)];
							if (i<NX-1) txf=fy[g.getM3rkIndex(icomponent,i+1,j,k)];
							else txf=t;
							if (j<NY-1) tyf=fy[g.getM3rkIndex(icomponent,i,j+1,k)];
							else tyf=t;
							if (k!=NZ-1) tzf=fy[g.getM3rkIndex(icomponent,i,j,k+1)];
							else tzf=t;
							
						}else{
							t=prespcg[i][j][k];
							double txb=t,tyb=t,tzb=t;
							tyf=t;txf=t;tzf=t;
							// Forward faces use this cell's conductance and subtract the density
							// pseudo-source; backward faces below use the neighbour's conductance
							// and add it, so one face gets the same term from both sides with
							// opposite sign.
							if (i<NX-1) {
								txf=prespcg[i+1][j][k];
								// - drho/dx*dx
								massbal[i][j][k]+=hconductancei[i][j][k]*(txf-densityPseudoSourcei[i][j][k]-t);
							}
							if (j<NY-1) {
								tyf=prespcg[i][j+1][k];
								// - drho/dy*dy
								massbal[i][j][k]+=hconductancej[i][j][k]*(tyf-densityPseudoSourcej[i][j][k]-t);
							}
							if (k<NZ-1) {
								int kPlusOne=k+1;
								// In Eclipse grids connectzplus holds the neighbour k as a double.
								// A value of 0 or less means no upward neighbour, and then no
								// vertical term is added.
								if(eclipseGrid) kPlusOne=(int) connectzplus[i][j][k];
								if(kPlusOne>0){
									tzf=prespcg[i][j][kPlusOne];
									// - drho/dz*dz
									massbal[i][j][k]+=hconductancek[i][j][k]*(tzf-densityPseudoSourcek[i][j][k]-t);
								}
							}
							if (i>0) {
								txb=prespcg[i-1][j][k];
								//looking back
								massbal[i][j][k]+=hconductancei[i-1][j][k]*(txb+densityPseudoSourcei[i-1][j][k]-t);
							}
							if (j>0) {
								tyb=prespcg[i][j-1][k];
								// - drho/dy*dy
								massbal[i][j][k]+=hconductancej[i][j-1][k]*(tyb+densityPseudoSourcej[i][j-1][k]-t);
							}							
							if (k>0) {
								int kMinOne=k-1;
								// connectzmin likewise holds the lower neighbour's k; negative
								// means none. Index 0 is a valid neighbour here.
								if(eclipseGrid) kMinOne=(int) connectzmin[i][j][k];
								if(kMinOne>=0){
									tzb=prespcg[i][j][kMinOne];
									//Here the order of K is to same order as the pressure k
									massbal[i][j][k]+=hconductancek[i][j][kMinOne]*(tzb+densityPseudoSourcek[i][j][kMinOne]-t);
								}
							}
							// The summed face flows are multiplied by 3600 before being stored.
							massbal[i][j][k]*=3600;
						}
							velx[i][j][k]=0;
							// Face values are kept at the lower-index cell: velx[i] belongs to the
							// face between i and i+1.
							if (ok)	velx[i][j][k]=-(hconductancei[i][j][k]*(txf-densityPseudoSourcei[i][j][k]-t));
							vely[i][j][k]=0;
							if (ok)	vely[i][j][k]=-(hconductancej[i][j][k]*(tyf-densityPseudoSourcej[i][j][k]-t));
							velz[i][j][k]=0;
							// The top layer keeps velz zero. The sum is only written to the debug
							// log.
							if (k<NZ-1) {
								if (ok)	velz[i][j][k]=-(hconductancek[i][j][k]*(tzf-densityPseudoSourcek[i][j][k]-t));
							}
							velzsum+=velz[i][j][k];
					}
				}
			}
		}
		g.setVelx(velx);
		g.setVely(vely);
		g.setVelz(velz);
		logger.debug("-------------------- VELZ SUM -------------"+velzsum);

		return;
	}
	
	
	@Override
	public void f(double[] fy){
		
		//IF first call, get viscosity and pressure
		if(firstpassafterprepf) {
			double[] temperatureM3rk;
			// The geom's geotherm array is indexed with getM3rkIndex like fy; finfinish writes the
			// solved pressure back into it for this component.
			if(m3rkDyn==null){
				temperatureM3rk=m3rk.getGeom().geotherm;
			}else{
				temperatureM3rk=m3rkDyn.getGeom().geotherm;
			}
			//get constant temperatures and  prepare thermal models
			super.updateModelledTemperature(temperatureM3rk);
			// update viscosity and conductivies and pressure
			prespcg=updateConducViscosity(temperatureM3rk);
			// Clearing the flag means the pressure solve in this block runs only once after each
			// prepf. updatevel comes after it because it reads the prespcg and conductances just
			// computed.
			firstpassafterprepf=false;
			//update velocities instead of doing this in prepf
			updatevel(temperatureM3rk);
		}
		//get outflux or influx from boundary conditions from ftool grid, includes injection wells
		super.f(fy);

		//special treatment on centered regular grids
		for (int i=0;i<NX;i++){
			for (int j=0;j<NY;j++){
				for (int k=0;k<NZ;k++){
					// pres is cleared on every call and only the !usepcg branch fills it, so in
					// PCG mode fy and ty come back all zero and the integrated pressure does not
					// move; the solved field lives in prespcg instead.
					pres[i][j][k]=0;
				}
			}
		}
		double rxf,rxb,ryf,ryb; //only 2 dimensions
		rxf=1;
		rxb=1;
		ryf=1;
		ryb=1;
		CellBC cbc=null;
		
		if(!usepcg){
			for (int i=0;i<NX;i++){
				for (int j=0;j<NY;j++){
					for (int k=0;k<NZ;k++){
						cbc=cellBC[i][j][k];
						int ncount = g.getM3rkIndex(icomponent,i,j,k);
						double t=fy[ncount];
						// Neighbours outside the grid default to gpp's default value, and ib/jb
						// are clamped so that at i=0 or j=0 the backward term uses the cell's own
						// conductance.
						double txf=gpp.getDefaultvalue(),txb=gpp.getDefaultvalue(),tyf=gpp.getDefaultvalue(),tyb=gpp.getDefaultvalue();
						int ib=Math.max(0, i-1);
						int jb=Math.max(0, j-1);
						if (i!=0)  {
							txb=fy[g.getM3rkIndex(icomponent,i-1,j,k)];
						}
						if (j!=0)  {
							tyb=fy[g.getM3rkIndex(icomponent,i,j-1,k)];
						}
						if (i!=NX-1) {
							txf=fy[g.getM3rkIndex(icomponent,i+1,j,k)];
						}
						if (j!=NY-1) {
							tyf=fy[g.getM3rkIndex(icomponent,i,j+1,k)];
						}
						if(cbc!=null) {
							//using TopBot, i.e. fluxes not explicitly in Ftool-values
							if(cbc.getTypes()[0]!=null)	{
								// A type-0 condition fixes the cell: its derivative is zero and
								// the other types are not looked at.
								pres[i][j][k]=0;
							}	else {
								//update boundary fluxes with x-dependent BC
								if(cbc.getTypes()[1]!=null)	{
									// A flux condition is turned into a ghost neighbour value: t
									// plus flux times DX over the conductance. rxb and RATIOPERMX
									// are both 1, so only the conductance scales it.
									txb=t+cbc.getTypes()[1].getValue()*DX/(RATIOPERMX*getConducXY(i,j,k,permx)*rxb);
								}
								if(cbc.getTypes()[3]!=null)	{
									tyb=t+cbc.getTypes()[3].getValue()*DY/(RATIOPERMY*getConducXY(i,j,k,permy)*ryb);
								}
								if(cbc.getTypes()[2]!=null)	{
									txf=t+cbc.getTypes()[2].getValue()*DX/(RATIOPERMX*getConducXY(i,j,k,permx)*rxf);
								}
								if(cbc.getTypes()[4]!=null)	{
									tyf=t+cbc.getTypes()[4].getValue()*DY/(RATIOPERMY*getConducXY(i,j,k,permy)*ryf);
								}
								pres[i][j][k]=overc_pres[i][j][k]*(hconductancei[i][j][k]*(txf-t)-hconductancei[ib][j][k]*(t-txb)
									+hconductancej[i][j][k]*(tyf-t)-hconductancej[i][jb][k]*(t-tyb));
								//top and bottom management, NO flux from above and below z-direction implicitly no flow
								if(cbc.getTypes()[7]!=null)	{
									//unit is BAR;
									double q= cbc.getTypes()[7].getValue();
									//overc_pres prepared to be used directly on q in BAR.
									q*=h[i][j][k]*g.getDx()*g.getDy();
									// The source is scaled by the cell volume h*dx*dy before
									// overc_pres is applied, matching the volume in overc_pres'
									// denominator.
									pres[i][j][k]+=overc_pres[i][j][k]*q;
								}	
								// Type 8 is checked last and zeroes the derivative, even after a
								// source was added.
								if(cbc.getTypes()[8]!=null)	{
									pres[i][j][k]=0;
								}
							}
						} else {
							pres[i][j][k]=overc_pres[i][j][k]*(hconductancei[i][j][k]*(txf-t)-hconductancei[ib][j][k]*(t-txb)
								+hconductancej[i][j][k]*(tyf-t)-hconductancej[i][jb][k]*(t-tyb));
						}
					}
				}
			}
		}
		
		// ty is cleared in step with fy; it is M3rk's static array or m3rkDyn's instance array,
		// depending on the integrator.
		for (int i=0;i<NX;i++)	{
			for (int j=0;j<NY;j++) {
				for (int k=0;k<NZ;k++) {
					int ncount = g.getM3rkIndex(icomponent,i,j,k);
					if(m3rkDyn==null){
						M3rk.ty[ncount]=0.0;
					}else{
						m3rkDyn.ty[ncount]=0.0;
					}	//progress variable 
					fy[ncount]=0;
				}
			}
		}
		double maxdt=0;
		for (int i=0;i<NX;i++)	{
			for (int j=0;j<NY;j++) {
				for (int k=0;k<NZ;k++) {
					if(Math.abs(pres[i][j][k])>maxdt) {
						maxdt=Math.abs(pres[i][j][k]);
					}
					int ncount = g.getM3rkIndex(icomponent,i,j,k);// index in 1D array
			   		fy[ncount]=pres[i][j][k];
			   		if(m3rkDyn==null){
			   			M3rk.ty[ncount]=fy[ncount];	//progress variable
			   		}else{
			   			m3rkDyn.ty[ncount]=fy[ncount];
			   		}	//progress variable 
					
				}
			}
		}
		if(m3rkDyn==null){
			// The log line and the NaN check on x run only when info[4] is a multiple of 100. Both
			// branches read the static M3rk.info.
			if (M3rk.info[4] % 100 == 0) {
				logger.debug(" f(   PRESSURE)  + time " + m3rk.x / m3rk.fys + "  " + fy.length
						+ "  " + m3rk.getGeom().maxnodes  +"   max DTdt : " + maxdt);
				if (Double.isNaN(m3rk.x)) {
					throw new RuntimeException(
							"Value m3rk.x is NAN in finite difference calculation");
				}
			}
		}else{
			if (M3rk.info[4] % 100 == 0) {
				logger.debug(" f(   PRESSURE)  + time " + m3rkDyn.x / m3rkDyn.fys + "  " + fy.length
						+ "  " + m3rkDyn.getGeom().maxnodes  +"   max DTdt : " + maxdt);
				if (Double.isNaN(m3rkDyn.x)) {
					throw new RuntimeException(
							"Value m3rkDyn.x is NAN in finite difference calculation");
				}
			}
		}
	}
	
	@Override
	public void updategeom(double timepres, double dtsec){
	}
	
	@Override
	public void updategeomm3rk(double timepres, double dtsec){
	}

	public double[][][] finvelx=null,finvely=null,finvelz=null;
	@Override
	public void finfinish() {
		//only in case of PCG
		if(usepcg){
			// Only in PCG mode: pressure, viscosity and conductances are recomputed once more from
			// the final state and then published.
			super.finfinish();
			double[] temperatureM3rk;
			if(m3rkDyn==null){
				temperatureM3rk=m3rk.getGeom().geotherm;
			}else{
				temperatureM3rk=m3rkDyn.getGeom().geotherm;
			}
			// update viscosity and conductivies
			prespcg=updateConducViscosity(temperatureM3rk);
			//update output model pressure
			if(dynamicProps==null){
				modelpres = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE), modelpres);
			}else{
				modelpres = PropertyFactory.getValues(dynamicProps.modelPresProp, modelpres);
			}
			//update final horizontal velocities
			if(finvelx==null) finvelx=new double[NX][NY][NZ];
			if(finvely==null) finvely=new double[NX][NY][NZ];
			if(finvelz==null) finvelz=new double[NX][NY][NZ];
			// modelpres is static, so the pressure published here is shared by all instances of
			// this class.
			for (int i=0;i<NX;i++) {
				for (int j=0;j<NY;j++) {
					for (int k=0;k<NZ;k++) {
						int ncount = g.getM3rkIndex(icomponent,i,j,k);
						if(m3rkDyn==null){
							m3rk.getGeom().geotherm[ncount]=prespcg[i][j][k];
						}else{
							m3rkDyn.getGeom().geotherm[ncount]=prespcg[i][j][k];
						}					
						modelpres[i][j][k]=prespcg[i][j][k];
						//set temperature of production wells
						g.setProductionTemperatureFromPressure(prespcg,hconductancei,hconductancej, actnum, gpp.getBcContainer());
					}
				}
			}			
			// Each cell-centre value is the mean of the two adjacent face values, divided by h of
			// the lower-index cell (for x and y) or by DY (for z). Index 0 gets nothing from this
			// loop.
			for (int i=NX-1;i>=0;i--){
				for (int j=NY-1;j>=0;j--){
					for (int k=NZ-1;k>=0;k--){
						//smear out face velocity and divide by cell size to obtain cell-centre velocities
						if(i<NX-1) finvelx[i+1][j][k]=0.5*(velx[i+1][j][k]+velx[i][j][k])/h[i][j][k];
						if(j<NY-1) finvely[i][j+1][k]=0.5*(vely[i][j+1][k]+vely[i][j][k])/h[i][j][k];
						if(k<NZ-1) finvelz[i][j][k+1]=0.5*(velz[i][j][k+1]+velz[i][j][k])/DY;
					}
				}
			}
			// Every cell of the i=0 plane (for x) and of the j=0 plane (for y) is copied
			// from its neighbour.
			for (int k=NZ-1;k>=0;k--){
				for (int j=0;j<NY;j++) if(NX>1) finvelx[0][j][k]=finvelx[1][j][k];
				for (int i=0;i<NX;i++) if(NY>1) finvely[i][0][k]=finvely[i][1][k];
			}
			// With a single layer there is no k=1 to copy from, so the bottom vertical velocity is
			// set to zero.
			for (int i=NX-1;i>=0;i--){
				for (int j=NY-1;j>=0;j--){
					if(NZ==1)finvelz[i][j][0]=0;
					else finvelz[i][j][0]=finvelz[i][j][1];
				}
			}
			
		}

	}	
	public static void outputProp(String dir, BaseModelGrid g,int iformat){
		//aquifer
		PropertyFactory.write(AquiferProperties.IAQUIFERDEPTH, dir, "topdepth", g, iformat);
		PropertyFactory.write(AquiferProperties.IACTNUM, dir, "actnum", g, iformat);
		PropertyFactory.write(AquiferProperties.ITHICKNESS, dir, "thickness", g, iformat);
		PropertyFactory.write(AquiferProperties.IPOROSITY, dir, "porosity", g, iformat);
		PropertyFactory.write(AquiferProperties.ING, dir, "ng", g, iformat);
		PropertyFactory.write(AquiferProperties.IINITIALTEMPERATURE, dir, "temp_init", g, iformat);
		PropertyFactory.write(AquiferProperties.ICALC_RANFACTORS, dir, "ranfactors", g, iformat);
		PropertyFactory.write(AquiferProperties.IPERMEABILITYI, dir, "permx", g, iformat);
		PropertyFactory.write(AquiferProperties.IPERMEABILITYJ, dir, "permy", g, iformat);
		PropertyFactory.write(AquiferProperties.IPERMEABILITYK, dir, "permz", g, iformat);
	}

	public static void calculate2D(){
		M3rk m=new M3rk(0.001);
		FtoolGrid2DregularGAPres ftool=new FtoolGrid2DregularGAPres(m);
		String dir="C:\\Users\\Public\\wees\\data\\tests\\aquifer\\";
		double temperature=65;
		double starttime=0;
		int IMODELGEOM=2;
		AquiferProperties.instantiateProperties(IMODELGEOM);
		Property pmodel=PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
		pmodel.setDefaultValue(temperature);
		Property pinitial=PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
		pinitial.setDefaultValue(temperature);
		GAPropertiesTemp gp=new GAPropertiesTemp(pmodel, pinitial);
		//take pressure from defaults for GAPressure
		pmodel=PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE);
		pmodel.setDefaultValue(0);
		pinitial=PropertyFactory.getProperty(AquiferProperties.IINITIALPRESSURE);
		pinitial.setDefaultValue(0);
		GAPropertiesPres gpp= new GAPropertiesPres(pmodel, pinitial);
		ModelComponentContainer mcc=new ModelComponentContainer();
		mcc.add(gp);
		mcc.add(gpp);
		//regard a single layered model
		double thickness=PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getDefaultValue();
		int nlayers=1;
		double layerthickness=thickness/nlayers;
		//create a regular grid
		Grid2Dregular g=new Grid2Dregular(mcc,starttime,0,0,100,100,50,50,1);
		//reset thickness to layerthickness as this value is used to calculate boundaryconditions
		PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).setDefaultValue(layerthickness);
		PropertyFactory.updateGeometry(g);
		g.initializeValues();

		WellPerforation wp1=new WellPerforation(1500,2500,80/1800.,30,60,0.08960000000000001, g);
		WellPerforation wp2=new WellPerforation(3000,2500,-80/1800.,-1, -40, 0.08960000000000001, g);
		g.addWellPerforation(wp1);
		g.addWellPerforation(wp2);	

		//initialize boundary conditions
		g.getWpContainer().initializeWellBC(gp, g.getNz());
		g.calculateVelfromWP(1);	
		g.initializeBC();
		g.setUseVelocities(true);

		m.addftool(ftool);
		Step s=new Step();
		// Runs 41 steps, it = 0, 5, …, 200.
		for(int it=0;it<=200;it+=5){
			s.update(g,g.timepres,it,it,ftool.id);
			m.dostepForward(s, g);
			g.output(0, it==0,dir+"temp"+it,0);
			g.output(1, it==0,dir+"pres"+it,0);
			g.outputWells(mcc.size(), (it==0), it, ftool.viscosity, ftool.salinity, ftool.totalpres);
		}
		g.outputWells2File(dir);
		outputProp(dir, g,0);
	}	

	public static void calculate3D(){
		M3rk m=new M3rk(0.001);
		FtoolGrid3DregularGAPres ftool=new FtoolGrid3DregularGAPres(m);
		String dir="C:\\Users\\modeller\\Documents\\Test";
		double temperature=65;
		double starttime=0;
		int IMODELGEOM=3;
		AquiferProperties.instantiateProperties(IMODELGEOM);
		Property pmodel=PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
		pmodel.setDefaultValue(temperature);
		Property pinitial=PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
		pinitial.setDefaultValue(temperature);
		GAPropertiesTemp gp=new GAPropertiesTemp(pmodel, pinitial);
		//take pressure from defaults for GAPressure
		pmodel=PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE);
		pmodel.setDefaultValue(0);
		pinitial=PropertyFactory.getProperty(AquiferProperties.IINITIALPRESSURE);
		pinitial.setDefaultValue(0);
		GAPropertiesPres gpp= new GAPropertiesPres(pmodel, pinitial);
		ModelComponentContainer mcc=new ModelComponentContainer();
		mcc.add(gp);
		mcc.add(gpp);
		//regard a 10 layered model
		double thickness=PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getDefaultValue();
		int nlayers=10;
		// Each of the 10 layers is half of the default thickness, so the model is five times that
		// thickness; for example, 100 gives 10 layers of 50 and a total of 500.
		double layerthickness=5*thickness/nlayers;
		//create a regular grid
		Grid3Dregular g=new Grid3Dregular(mcc,starttime,0,0,0,100,100,nlayers,50,50,layerthickness);
		//reset thickness to layerthickness as this value is used to calculate boundaryconditions
		PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).setDefaultValue(layerthickness);
		PropertyFactory.updateGeometry(g);
		g.initializeValues();
		WellPerforation wp1=new WellPerforation(1500,2500,80/1800.,30,60,0.08960000000000001, g,null);
		wp1.setKstart(4);wp1.setKend(6);
		WellPerforation wp2=new WellPerforation(3000,2500,-80/1800.,-1, -40, 0.08960000000000001, g,null);
		wp2.setKstart(4);wp2.setKend(6);
		g.addWellPerforation(wp1);
		g.addWellPerforation(wp2);	
		//initialize boundary conditions
		g.getWpContainer().initializeWellBC(gp, g.getNz());
		g.getWpContainer().initializeWellBC(gpp, g.getNz());
		g.calculateVelfromWP(1);	
		g.initializeBC();
		g.setUseVelocities(true);

		m.addftool(ftool);
		Step s=new Step();
		Voxet v;
		double[][][] val=null;
		// Runs for it = 0, 5 and 10, i.e. three steps.
		for(int it=0;it<=10;it+=5){
			logger.debug("it: "+it);
			s.update(g,g.timepres,it,it,ftool.id);
			m.dostepForward(s, g);
			v=PropertyFactory.getVoxet(dir, "temp"+it, g, g.getVoxetValues(false,0,val));
			VoxetWriter.write(v);
			v=PropertyFactory.getVoxet(dir, "pres"+it, g, g.getVoxetValues(false,ftool.icomponent,val));
			VoxetWriter.write(v);
			// The velocity voxets use fixed names, so every step writes under the same names.
			v=PropertyFactory.getVoxet(dir, "velx", g,g.getVelx());
			VoxetWriter.write(v);
			v=PropertyFactory.getVoxet(dir, "vely", g,g.getVely());
			VoxetWriter.write(v);
			v=PropertyFactory.getVoxet(dir, "velz", g,g.getVelz());
			VoxetWriter.write(v);
			double[][][] tempgrid=null;
			tempgrid= PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE),tempgrid);
			g.outputWellsTempPres(mcc.size(), (it==0), it, gpp.getBcContainer(),ftool.viscosity,ftool.density, ftool.salinity,tempgrid, ftool.totalpres,null);
		}
		g.outputWells2File(dir);
		outputProp(dir, g,0);
		
		
	}
	public static void main(String[] args) {
		calculate3D();
	}
}
