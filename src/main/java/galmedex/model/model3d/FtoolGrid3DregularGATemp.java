/*
 * Computes per-cell temperature rates on a regular 3D grid for a step integrator. Inputs are heat
 * conduction between neighbours, optional advection with the grid's velocity fields,
 * well-temperature conditions, and heat exchange through the top and base layers. prepf must run
 * first: it loads every per-cell property, derives heat capacities, the reciprocal capacity overc,
 * a steady vertical heat flow and the face conductances, and caches sizes and switches in fields.
 * f (through fRegularFlux), fRegular and fEclipse then read temperatures from fy, build rates in
 * the shared dTemp array, and write them back into fy and the integrator's ty array. finfinish
 * copies the grid's geotherm into the modelled and difference temperature properties.
 */
package galmedex.model.model3d;

import galmedex.integration.Ftool;
import galmedex.integration.M3rk;
import galmedex.integration.M3rkDyn;
import galmedex.integration.Step;
import galmedex.model.CellBC;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelComponentContainer;
import galmedex.model.Tran;
import galmedex.model.WellPerforation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.PCG3DBand;

import properties.AquiferProperties;
import properties.DynamicAquiferProperties;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Per-cell arrays are fields so prepf fills them once and every rate call reuses them; all are
 * indexed [i][j][k], with k counting layers downward from topdepth, as the depth loop in prepf
 * adds each layer thickness as k grows.
 */
public class FtoolGrid3DregularGATemp extends Ftool {

	private static final Logger logger = LoggerFactory.getLogger(FtoolGrid3DregularGATemp.class);
	
	/**
	 * Lower bound on basetime + x when the semi-infinite conduction length is computed, so that
	 * length never drops below sqrt(rockdiffusivity * 50e3 / PI); with a diffusivity of 1e-6 that
	 * floor is about 0.126.
	 */
	public static double INFINITE_MINTIME = 50e3;

	/**
	 * Taken from the component container at index icomponent in prepf and cast to
	 * GAPropertiesTemp; its initial values fill initialtemperature and it is handed to g.getBC to
	 * build cellBC.
	 */
	private GAPropertiesTemp gp = null;
	Grid3Dregular g = null;

	/**
	 * Grid dimensions copied from the grid in prepf; every loop in the rate methods runs over
	 * these, so each per-cell array must have exactly this shape.
	 */
	int NX = 0;
	int NY = 0;
	int NZ = 0;
	/**
	 * Uniform spacings from the grid; the OVER* values are reciprocals worked out once in prepf so
	 * the advection terms multiply instead of divide. With DX = 50, OVERDX = 0.02 and OVERDX2 =
	 * 0.0004.
	 */
	double DX = 0;
	double DY = 0;
	double DZ = 0;
	double DX2 = 0;
	double DY2 = 0;
	double DZ2 = 0;
	double OVERDX = 0;
	double OVERDX2 = 0;
	double OVERDY = 0;
	double OVERDY2 = 0;
	private final double LMULTFD = 1.0;

	/**
	 * Rate of temperature change per cell; prepf sets it to the array returned by
	 * g.getValues()[0], and each rate method zeroes and refills it before copying into fy.
	 */
	private double[][][] dTemp = null;

	// used for velocity calculations.
	// TODO now assumption velocity of temperature is equal to velocity of pressure, may not be true.
	double velx[][][] = null;
	/**
	 * The three velocity components are fetched from the grid in prepf and again at the start of
	 * each rate call, and are read only when g.isUseVelocities() is true, so they may stay null
	 * otherwise.
	 */
	double vely[][][] = null;
	double velz[][][] = null;
	
	// TODO merge with dirichletFlux object
	// TODO now one blocked cell temp must be inserted for each dirichlet flux cell or temp will be affected.
	private CellBC cellBC[][][] = null;

	/**
	 * Initial temperature per cell from gp's initial values; it sets diftemp, picks water
	 * properties when density is not temperature dependent, sets the top-to-base difference behind
	 * heatflowvertical, and gives the outside neighbour temperature when side columns are fixed.
	 */
	protected double initialtemperature[][][] = null;

	/**
	 * conduc is overwritten in prepf with a mixed water/rock conductivity; in the rate loops
	 * conductancei[i] is the conductance of the face between i and i+1, so cell i uses
	 * conductancei[i] forward and conductancei[i-1] backward, and likewise for j and k.
	 */
	private double[][][] conduc = null;
	private double[][][] conductancei = null;
	private double[][][] conductancej = null;
	private double[][][] conductancek = null;

	// bulk heat capacity is Phi * Cf + (1-Phi) * Cr
	double[][][] porosity;
	/**
	 * Recomputed in prepf as porosity * rho_w * c_w + (1 - porosity) * rho_r * c_r.
	 */
	double[][][] c; // bulk heat capacity
	/**
	 * Set in prepf to 1 / (c * h * dx * dy), the reciprocal heat capacity of the whole cell, so a
	 * heat flow times overc is a temperature rate.
	 */
	double[][][] overc;
	/**
	 * Product rho_w * c_w per cell from the water-property routines; prepf reallocates it only
	 * when its shape no longer matches NX x NY x NZ.
	 */
	double[][][] rcwater;
	/**
	 * rho_w * c_w / c, which turns water-borne heat (wells, advection) into a bulk temperature
	 * rate. Example: porosity 0.2, rho_w c_w = 4.2e6 and rho_r c_r = 2.0e6 give c = 0.84e6 + 1.6e6
	 * = 2.44e6 and a ratio of about 1.72.
	 */
	double[][][] ratiowaterrhocp;
	double[][][] h; // height( z direction) defined from top to bottom of layer [m]
	/**
	 * Per-cell widths used for the face area of the wall and vertical heat-flow terms in
	 * fRegularFlux; prepf hands them to the grid only when isEclipseGridInput is true.
	 */
	double[][][] dxarray = null;
	double[][][] dyarray = null;
	// array with net-to-gross ([-], permeability calculations, zero for non
	// permeable layer)
	double[][][] ng;
	// depth of top of geotechnical layer defined from surface at top of (Nz=0) [m]
	// [nx][ny]

	double[][] topdepth;

	/**
	 * Modelled temperature property values: prepf uses them to pick water properties, the well
	 * condition uses them as the starting temperature of a well cell, and
	 * updateModelledTemperature overwrites them with the integrator's result; diftemp holds that
	 * result minus initialtemperature.
	 */
	double[][][] reftemp = null;
	double[][][] diftemp = null;

	/**
	 * Neighbour indices stored as doubles; fEclipse casts them to int, uses the x value as the
	 * neighbour's i index (y as j, z as k) and treats a negative value as no connection.
	 * connectzplus_temp also goes to Tran.get_OldTran when isEclipseGridInput is true.
	 */
	double[][][] connectxmin_temp = null;
	double[][][] connectxplus_temp = null;
	double[][][] connectymin_temp = null;
	double[][][] connectyplus_temp = null;
	double[][][] connectzmin_temp = null;
	double[][][] connectzplus_temp = null;
	/**
	 * fEclipse evaluates only cells whose value is above 0; the other rate methods ignore it.
	 */
	double[][][] actnumtemp = null;

	/**
	 * Component index used both to pick gp and in every getM3rkIndex call, so it must match the
	 * temperature component's position in the container.
	 */
	private int icomponent = 0;

	boolean firstpassafterprepf = false;

	/**
	 * basetime is g.timepres * g.fys captured in prepf and is added to x for the conduction
	 * length; deltatime is xe - x captured in prepf and bounds the well approach in
	 * tempfromgradualwellconditionNEW.
	 */
	double basetime = 0.0;
	double deltatime = 0.0;
	
	/**
	 * Each switch is read in prepf and is on when its property's default value lies within 0.001
	 * of 1. fixtemptopbottom drops the top and base layers from the rate loops, includewall adds
	 * exchange with rock beyond them, and includeheatflowvertical adds the steady vertical flow
	 * when includewall is off.
	 */
	boolean fixtemptopbottom = false;
	boolean includewall = false;
	boolean includeheatflowvertical = false;

	/**
	 * rockconductivity is the plain mean of conduc over all cells; rockdiffusivity divides it by
	 * the mean bulk rho*c, so 2.5 / 2.5e6 gives 1e-6.
	 */
	double rockdiffusivity;
	double rockconductivity;

	/**
	 * Rock density and heat capacity per cell, used only in prepf for c and the mean rho*c.
	 */
	double rhorock[][][] = null;
	double crock[][][] = null;

	double rockconduc[][][] = null;
	double waterconduc[][][] = null;
	double salinity[][][] = null;

	/**
	 * Flow boundary conditions given to prepf; when null, well cells in fRegularFlux keep a rate
	 * of 0 because the well condition is never evaluated.
	 */
	CellBC cellBCflow[][][] = null;
	/**
	 * Steady conducted heat flow per column from prepf; allocated on the first prepf call and then
	 * reused.
	 */
	double heatflowvertical[][] = null;

	/**
	 * When null, every property lookup goes through PropertyFactory with AquiferProperties
	 * indices; when set, its property fields are used instead. This class never assigns it, so
	 * only code that can reach a protected field can switch modes.
	 */
	protected DynamicAquiferProperties dynamicProps = null;

	/**
	 * Stores the M3rkDyn integrator; code throughout picks between m3rk and m3rkDyn by testing
	 * m3rkDyn for null, so this argument must be non-null.
	 */
	public FtoolGrid3DregularGATemp(M3rkDyn m3rkDyn) {
		super(m3rkDyn);

		id = "grid3dregular_temp";
		this.m3rkDyn = m3rkDyn;

	}
	
	/**
	 * Stores the M3rk integrator; with m3rkDyn left null every branch in this class uses m3rk.
	 */
	public FtoolGrid3DregularGATemp(M3rk m3rk) {
		super(m3rk);

		id = "grid3dregular_temp";
		this.m3rk = m3rk;

	}

	/**
	 * Multiplies overc of the top and base layers by LMULT; with LMULT at 1.0 the values are
	 * unchanged.
	 */
	private void scaleOverc() {
		// TODO provide possibility to 'move up' grid boundary
		double LMULT = 1.0;

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {

					if (k == 0) {
						overc[i][j][k] *= LMULT;
					}
					if (k == (NZ - 1)) {
						overc[i][j][k] *= LMULT;
					}

				}
			}
		}
	}

	/**
	 * Full setup without flow boundary conditions, so no well cell receives a temperature rate in
	 * fRegularFlux.
	 */
	@Override
	public void prepf() {
		prepf(null);

	}

	/**
	 * Must run before any rate call. Calling it again refreshes every cached value; each array is
	 * handed back to PropertyFactory.getValues together with its previous contents, so existing
	 * arrays may be reused rather than reallocated.
	 */
	public void prepf(CellBC cellBCflow[][][]) {

		this.cellBCflow = cellBCflow;

		// The geometry mask equal to 1 makes prepf give the per-cell dx/dy arrays to the grid and
		// pass the z connections to Tran.get_OldTran; f repeats the same test on every call.
		boolean isEclipseGridInput=false;
		if(dynamicProps==null) {
			isEclipseGridInput = (PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue() == 1);
		}else {
			isEclipseGridInput=( (dynamicProps.geometryMaskProp.getDefaultValue() == 1));
			
		}

		// Takes gp and the grid from whichever integrator was given; either cast throws
		// ClassCastException if the component or geometry is of another type.
		if (m3rkDyn == null) {
			gp = (GAPropertiesTemp) m3rk.getGeom().getGpContainer().getModelComponent(icomponent);
			g = (Grid3Dregular) m3rk.getGeom();
		} else {
			gp = (GAPropertiesTemp) m3rkDyn.getGeom().getGpContainer().getModelComponent(icomponent);
			g = (Grid3Dregular) m3rkDyn.getGeom();
		}

		dTemp = g.getValues()[0];
		
		if(dynamicProps==null) {
			reftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE), reftemp);
		} else {
			reftemp = PropertyFactory.getValues(dynamicProps.modelTempProp, reftemp);
		}

		// Per-cell boundary conditions: in the rate loops a non-null types[0] gives the cell rate
		// 0, and types[9] marks a well temperature.
		cellBC = g.getBC(gp);

		NY = g.getNy();
		NX = g.getNx();
		NZ = g.getNz();
		DY = g.getDy();
		DX = g.getDx();
		DX2 = DX * DX;
		DY2 = DY * DY;

		OVERDX = 1.0 / DX;
		OVERDX2 = 1.0 / DX2;
		OVERDY = 1.0 / DY;
		OVERDY2 = 1.0 / DY2;
		
		// Reallocates only on a shape change so repeated prepf calls keep the same array.
		if(rcwater==null || rcwater.length!=NX || rcwater[0].length!=NY || rcwater[0][0].length!=NZ) {
			rcwater= new double[NX][NY][NZ];
		}
		
		// Both branches load the same set of arrays, one from global AquiferProperties indices and
		// one from dynamicProps; c, overc and ratiowaterrhocp are overwritten below.
		if(dynamicProps==null) {
			c = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_C), c);
			overc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_OVERC), overc);
			ratiowaterrhocp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_RATIORHOCP), ratiowaterrhocp);
			
			porosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY), porosity);
			h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS), h);
			
			dxarray = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDXARRAY), dxarray);
			dyarray = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDYARRAY), dyarray);
			ng = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ING), ng);
			topdepth = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH), topdepth);
			initialtemperature = PropertyFactory.getValues(gp.getInitialvalues(), initialtemperature);

			
			rhorock = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IROCKDENSITY), rhorock);
			crock = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IROCKHEATCAPACITY), crock);

			salinity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY), salinity);
		}else {
			c = PropertyFactory.getValues(dynamicProps.bulkHeatCapacityProp, c);
			overc = PropertyFactory.getValues(dynamicProps.recipHeatCapacity, overc);
			ratiowaterrhocp = PropertyFactory.getValues(dynamicProps.ratioWaterResCpProp, ratiowaterrhocp);
			
			porosity = PropertyFactory.getValues(dynamicProps.porosityProp, porosity);
			h = PropertyFactory.getValues(dynamicProps.thicknessProp, h);
			dxarray = PropertyFactory.getValues(dynamicProps.dxArrayProp, dxarray);
			dyarray = PropertyFactory.getValues(dynamicProps.dyArrayProp, dyarray);
			ng = PropertyFactory.getValues(dynamicProps.ntgProp, ng);
			topdepth = PropertyFactory.getValues(dynamicProps.depthProp, topdepth);
			initialtemperature = PropertyFactory.getValues(gp.getInitialvalues(), initialtemperature);

			
			rhorock = PropertyFactory.getValues(dynamicProps.rockDensityProp, rhorock);
			crock = PropertyFactory.getValues(dynamicProps.rockHeatCapacityProp, crock);

			salinity = PropertyFactory.getValues(dynamicProps.salinityProp, salinity);
		}
		
		// Only with explicit geometry do per-cell widths replace the grid's own; layer thickness
		// is always pushed so the grid uses h.
		if(isEclipseGridInput) {
			g.setDxarray(dxarray);
			g.setDyarray(dyarray);
		}
		g.setDzarray(h);
		
		// calculate z depth & pres
		double[][][] depthz = new double[NX][NY][NZ];
		double[][][] pres = new double[NX][NY][NZ];
		double rhowater[][][]= new double[NX][NY][NZ];
		// Walks each column downward. Example with topdepth 1000 and 10 m layers: depth starts at
		// 995, k=0 makes depth 1005 and depthz 1000, k=1 makes 1015 and 1010. pres is depth*0.1,
		// and the extra 1e5 factor turns 100.5 into 1.005e7 for the water-property call, with
		// salinity scaled by 1e-6.
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				double depth = topdepth[i][j]-0.5*h[i][j][0];

				for (int k = 0; k < NZ; k++) {
					depth += h[i][j][k];
					depthz[i][j][k] = depth-0.5*h[i][j][k];
					pres[i][j][k] = depth * 0.1;
					
					double rhowaterCell;
					double cwater;
					boolean tempDepDensity;
					// The switch is global but read per cell; when on, water properties use the
					// modelled temperature reftemp, otherwise the initial temperature.
					if (dynamicProps==null) {
						tempDepDensity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue() == 1;
					}else {
						tempDepDensity = dynamicProps.includeGravityProp.getDefaultValue() == 1;
					}
					
					if (tempDepDensity) {

						rhowaterCell = TnoWaterProperties.Density(pres[i][j][k] * 1e5, reftemp[i][j][k],
								salinity[i][j][k] * 1e-6);
						cwater = TnoWaterProperties.HeatCapacity(pres[i][j][k] * 1e5, reftemp[i][j][k],
								salinity[i][j][k] * 1e-6);
					} else {
						rhowaterCell = TnoWaterProperties.Density(pres[i][j][k] * 1e5, initialtemperature[i][j][k],
								salinity[i][j][k] * 1e-6);
						cwater = TnoWaterProperties.HeatCapacity(pres[i][j][k] * 1e5, initialtemperature[i][j][k],
								salinity[i][j][k] * 1e-6);
					}
					
					rhowater[i][j][k] = rhowaterCell;
					rcwater[i][j][k] = rhowaterCell * cwater;
					
					// Bulk rho*c of the cell. Example: porosity 0.2, water 4.2e6, rock 2.0e6 gives
					// 2.44e6.
					c[i][j][k] = (porosity[i][j][k] * rhowaterCell * cwater
							+ (1 - porosity[i][j][k]) * rhorock[i][j][k] * crock[i][j][k]);
					// With c = 2.44e6, h = 10 and 50 m by 50 m, c*h*dx*dy = 6.1e10 and overc is
					// about 1.64e-11; a heat flow of 1e3 then gives 1.64e-8 per time unit.
					overc[i][j][k] = 1.0 / (c[i][j][k] * h[i][j][k] * g.getDx(i, j, k) * g.getDy(i, j, k));
					ratiowaterrhocp[i][j][k] = rhowaterCell * cwater / c[i][j][k];
				}
			}
		}
		// Runs after every overc value is set, since it rescales only the top and base layers in
		// place.
		scaleOverc();
		
		// Loads the conductivity and conductance arrays and, for explicit geometry, the active
		// flags and connection indices.
		if(dynamicProps==null) {
			conduc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUC), conduc);
			conductancei = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUCTANCEI), conductancei);
			conductancej = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUCTANCEJ), conductancej);
			conductancek = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUCTANCEK), conductancek);
			
			actnumtemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IACTNUMTEMP), actnumtemp);

			connectxmin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXMINTEMP), connectxmin_temp);
			connectxplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXPLUSTEMP), connectxplus_temp);
			connectymin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYMINTEMP), connectymin_temp);
			connectyplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYPLUSTEMP), connectyplus_temp);

			connectzmin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZMINTEMP), connectzmin_temp);
			connectzplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZPLUSTEMP), connectzplus_temp);
		
			rockconduc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IROCKCONDUCTIVITY), rockconduc);
			waterconduc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IWATERCONDUCTIVITY), waterconduc);
			
		}else {
			conduc = PropertyFactory.getValues(dynamicProps.bulkCondProp, conduc);
			conductancei = PropertyFactory.getValues(dynamicProps.tempCondIDirProp, conductancei);
			conductancej = PropertyFactory.getValues(dynamicProps.tempCondJDirProp, conductancej);
			conductancek = PropertyFactory.getValues(dynamicProps.tempCondKDirProp, conductancek);
			
			actnumtemp = PropertyFactory.getValues(dynamicProps.actnumTempProp, actnumtemp);


			connectxmin_temp = PropertyFactory.getValues(dynamicProps.connectxmin_tempProp, connectxmin_temp);
			connectxplus_temp = PropertyFactory.getValues(dynamicProps.connectxplus_tempProp, connectxplus_temp);
			connectymin_temp = PropertyFactory.getValues(dynamicProps.connectymin_tempProp, connectymin_temp);
			connectyplus_temp = PropertyFactory.getValues(dynamicProps.connectyplus_tempProp, connectyplus_temp);

			connectzmin_temp = PropertyFactory.getValues(dynamicProps.connectzmin_tempProp, connectzmin_temp);
			connectzplus_temp = PropertyFactory.getValues(dynamicProps.connectzplus_tempProp, connectzplus_temp);
		
			rockconduc = PropertyFactory.getValues(dynamicProps.rockConductivityProp, rockconduc);
			waterconduc = PropertyFactory.getValues(dynamicProps.waterConductivityProp, waterconduc);
			
		}
		// calculate bulk conductivity and the averages used for the wall heat loss
		rockconductivity = 0.0;
		double rhocprock = 0.0;
		// Replaces conduc per cell with the mixed water/rock conductivity and adds conduc and the
		// bulk rho*c to running sums for the grid-wide means.
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {

					// TODO maybe this can be properly calculated / incorporated a bit better ?
					// TODO anisotropy
					conduc[i][j][k] = TnoWaterProperties.getMixedLithologyConductivity(waterconduc[i][j][k],rockconduc[i][j][k],porosity[i][j][k]);

					rockconductivity += conduc[i][j][k];

					rhocprock += rhorock[i][j][k] * crock[i][j][k] * (1 - porosity[i][j][k])
							+ rcwater[i][j][k] * porosity[i][j][k];

				}
			}
		}
		// Divides by the total cell count, so inactive cells count toward the means as well.
		rockconductivity = rockconductivity / (double) (NX * NY * NZ);
		rhocprock = rhocprock / (double) (NX * NY * NZ);

		// TODO if conductivity deteminated with permeability the harmonic average
		// should be applied ?

		double[][] dtempini_topbase=new double[NX][NY];
		// Per-column harmonic conductivity, initial top-to-base temperature difference, and a flag
		// for whether the column has any active cell.
		double[][] conducaverage=new double[NX][NY];
		boolean[][] conducdefined=new boolean[NX][NY];

		
		if(heatflowvertical==null) {
			heatflowvertical=new double[NX][NY];
			
		}
		
		// calculate vertical heat flow based on difference in boundary temperatures.
		for (int i = 0; i < NX; i++) {
			// Finds the shallowest (ktop) and deepest (kbase) cells with a non-negative index and
			// sums dz and dz/conduc over them. Example: two 10 m layers with conductivity 2 and 3
			// give sumoverk = 5 + 3.333, sumdz = 20 and an average of 2.4; a 3-degree difference
			// then gives 2.4 * 3 / 20 = 0.36.
			for (int j = 0; j < NY; j++) {
				double dzcell =0.0;
				double sumoverk=0.0;
				double sumdz=0.0;
				int ktop=NZ-1;
				int kbase=0;
				for (int k = 0; k < NZ; k++) {
					
					int n = g.getM3rkIndex(icomponent, i, j, k);
					if (n >= 0) {
						if(k < ktop) {
							ktop=k;
						}
						if(k>kbase) {
							kbase=k;
						}
						dz = h[i][j][k];
						sumoverk+=dz/conduc[i][j][k];
						sumdz+=dz;
						
					}
				}

				// Columns without any active cell keep their previous heatflowvertical value (0
				// after allocation).
				conducdefined[i][j]=sumdz>0.0;
				
				if(conducdefined[i][j]) {
					dtempini_topbase[i][j]=initialtemperature[i][j][kbase]-initialtemperature[i][j][ktop];
					conducaverage[i][j]=1.0/(sumoverk/sumdz);
					heatflowvertical[i][j]=conducaverage[i][j]*dtempini_topbase[i][j]/sumdz;
				}
			}


		}
		
		// Captured once, so the conduction length in the rate methods grows only through x.
		basetime = g.timepres * g.fys;

		if(dynamicProps==null) {
			includewall = Math
					.abs(PropertyFactory.getProperty(AquiferProperties.ISWITCH_INCLUDEWALL).getDefaultValue() - 1) < 0.001;
			fixtemptopbottom = Math
					.abs(PropertyFactory.getProperty(AquiferProperties.ISWITCH_FIXTEMPTOPBOTTOM).getDefaultValue() - 1) < 0.001;
			includeheatflowvertical = Math
					.abs(PropertyFactory.getProperty(AquiferProperties.ISWITCH_INCLUDEHEATFLOWVERTICAL).getDefaultValue() - 1) < 0.001;
		}else {
			includewall = Math
					.abs(dynamicProps.includeWallProp.getDefaultValue() - 1) < 0.001;
			fixtemptopbottom = Math
					.abs(dynamicProps.fixTempTopBottomProp.getDefaultValue() - 1) < 0.001;
			includeheatflowvertical = Math
					.abs(dynamicProps.includeHeatflowverticalProp.getDefaultValue() - 1) < 0.001;
		}

		// Used only for the semi-infinite conduction length in the wall term.
		rockdiffusivity = rockconductivity / rhocprock;

		
		// The span xe - x at setup time; it is not refreshed by the rate calls.
		if (m3rkDyn == null) {
			deltatime = m3rk.xe - m3rk.x;//TODO time iterator could use dtsec
		} else {
			deltatime = m3rkDyn.xe - m3rkDyn.x;//TODO time iterator could use dtsec

		}
		
		// Set to 1.0 everywhere before Tran.get_OldTran; the same conduc array is passed for all
		// three directions.
		double[][][] transx = new double[NX][NY][NZ];
		double[][][] transy = new double[NX][NY][NZ];
		double[][][] transz = new double[NX][NY][NZ];

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {

					transx[i][j][k] = 1.0;
					transy[i][j][k] = 1.0;
					transz[i][j][k] = 1.0;
				}
			}
		}
		// The z connections are passed only for explicit geometry; otherwise Tran.get_OldTran
		// receives null.
		double[][][] connectz = connectzplus_temp;
		
		if(!isEclipseGridInput) {
			connectz=null;
		}
		
		// The depth array is pushed to the grid before the conductances are built.
		g.setDeptharray(depthz);
		Tran.get_OldTran(g, 1.0, connectz, transx, transy, transz, conduc, conduc, conduc, conductancei, conductancej,
				conductancek);

		if(g.isUseVelocities()) {

			velx = g.getVelx();
			vely = g.getVely();
			velz = g.getVelz();
		}
		
		
		logger.debug("ratiowaterrhocp " + ratiowaterrhocp);

		firstpassafterprepf = true;

	}

	
	/**
	 * Copies the integrator's temperatures into reftemp and sets diftemp to reftemp minus
	 * initialtemperature in every cell; temp must be indexed like getM3rkIndex and every cell
	 * needs a non-negative index, since none is skipped.
	 */
	protected void updateModelledTemperature(double[] temp) {

		if(dynamicProps==null) {
			reftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE), reftemp);
			diftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELDIFTEMPERATURE), reftemp);
		}else {
			reftemp = PropertyFactory.getValues(dynamicProps.modelTempProp, reftemp);
			diftemp  = PropertyFactory.getValues(dynamicProps.modelDiffTempProp, reftemp);
		}
		
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {

					double t = temp[g.getM3rkIndex(icomponent, i, j, k)];

					reftemp[i][j][k] = t;
					diftemp[i][j][k]=reftemp[i][j][k]-initialtemperature[i][j][k];

				}
			}
		}
		logger.debug("modelled temperature done");

	}

	/**
	 * Integrator entry point: recomputes the geometry-mask flag on each call and delegates to
	 * fRegularFlux, so fRegular and fEclipse are not reached through this method.
	 */
	@Override
	public void f(double fy[]) {

		boolean isEclipseGridInput=false;
		if(dynamicProps==null) {
			isEclipseGridInput = (PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue() == 1);
		}else {
			isEclipseGridInput=( (dynamicProps.geometryMaskProp.getDefaultValue() == 1));
			
		}
		
		fRegularFlux(fy,isEclipseGridInput);
	}

	
	/**
	 * Builds dT/dt for the whole grid: conduction in three directions, well conditions, wall or
	 * vertical heat flow at the outer layers, and then upwind advection through addflux when
	 * velocities are used. On entry fy holds temperatures indexed by getM3rkIndex; on exit it
	 * holds only the rates, also copied into ty.
	 */
	public void fRegularFlux(double fy[], boolean isEclipseGridInput) {

		double inf_time;

		if (m3rkDyn == null) {
			// Time for the semi-infinite conduction length, floored at INFINITE_MINTIME so an
			// early or zero time cannot make the length zero.
			inf_time = Math.max((basetime + m3rk.x), INFINITE_MINTIME);
		} else {
			inf_time = Math.max((basetime + m3rkDyn.x), INFINITE_MINTIME);
		}
		// sqrt(rockdiffusivity * time / PI); with 1e-6 and 50e3 this is about 0.126, and it grows
		// with the square root of time.
		double length_infinite = Math.pow(rockdiffusivity * inf_time / Math.PI, 0.5);

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {

					// Cleared first because the loops below may skip outer rows, columns and
					// layers, which must keep a rate of 0.
					dTemp[i][j][k] = 0;
				}
			}
		}

		if(g.isUseVelocities()) {


		velx = g.getVelx();

		vely = g.getVely();

		velz = g.getVelz();
		}

		// With fixed top and base and more than one layer, k runs from 1 to NZ-2, so the outer
		// layers keep rate 0 and a constant temperature; for NZ = 10 that is k = 1..8.
		boolean fixtempnow = fixtemptopbottom;
		int iklow = 0;
		int ikhigh = NZ;
		if (fixtempnow && (NZ != 1)) {
			iklow++;
			ikhigh--;
		}
		
		// Side columns are held only when neither fixed top/base nor vertical heat flow is on;
		// then i runs 1..NX-2 and j 1..NY-2, and those edge cells also keep rate 0.
		boolean fixtempsides=!fixtemptopbottom&&!includeheatflowvertical;
		
		// TODO side effects of this on calculation of velocity can be studied.
		int iilow=0;
		int iihigh=NX;
		int ijlow=0;
		int ijhigh=NY;
		if(fixtempsides) {
			iilow++;
			iihigh--;
			ijlow++;
			ijhigh--;
		}
		for (int i = iilow; i < iihigh; i++) {

			for (int j = ijlow; j < ijhigh; j++) {

				for (int k = iklow; k < ikhigh; k++) {

					CellBC cbc = cellBC[i][j][k];

					int ncount = g.getM3rkIndex(icomponent, i, j, k);
					
					double t = fy[ncount];

					// Neighbour temperatures start at the cell's own value, which means a zero
					// gradient when no neighbour exists.
					double txf = t;
					double txb = t;

					double tyf = t;
					double tyb = t;

					double tzf = t;
					double tzb = t;

					if (i != NX - 1) {

						txf = fy[g.getM3rkIndex(icomponent, i + 1, j, k)];
					}
					if (i != 0) {

						txb = fy[g.getM3rkIndex(icomponent, i - 1, j, k)];

					}
					// At an x edge the missing neighbour copies the one on the other side. At i =
					// 0 both faces use conductancei[0], so the conduction term becomes 2 *
					// conductancei[0] * (txf - t).
					if (i == 0) {
						txb = txf;
					}

					if (i == NX - 1) {
						txf = txb;
					}
					if (j != NY - 1) {

						tyf = fy[g.getM3rkIndex(icomponent, i, j + 1, k)];
					}
					if (j != 0) {

						tyb = fy[g.getM3rkIndex(icomponent, i, j - 1, k)];

					}
					if (j == 0) {
						tyb = tyf;
					}

					if (j == NY - 1) {
						tyf = tyb;
					}
					// Unlike x and y, z is not mirrored here; the z conduction terms below are
					// simply skipped at the outer layers.
					int zplus = k + 1;
					int zmin = k - 1;
					if (k != NZ - 1) {

						tzf = fy[g.getM3rkIndex(icomponent, i, j, zplus)];
					}
					if (k != 0) {

						
						tzb = fy[g.getM3rkIndex(icomponent, i, j, zmin)];

					}

					dTemp[i][j][k] = 0;

					// the well condition may switch off diffusion for this cell
					boolean allowdiffusion[] = new boolean[] {true};
					// The one-element array lets the well routine report back whether conduction
					// may still be added. A cell with a fixed-value or well condition starts at
					// rate 0, and only a well cell with flow conditions present gets the gradual
					// approach rate.
					if (cbc != null && (cbc.getTypes()[0]!=null || cbc.getTypes()[9]!=null)) {
						dTemp[i][j][k] = 0;
						if (cellBCflow != null && cbc.getTypes()[9]!=null) {
							CellBC cbcflow = cellBCflow[i][j][k];
							dTemp[i][j][k] = tempfromgradualwellconditionNEW(cbc, cbcflow, reftemp[i][j][k],t,ratiowaterrhocp[i][j][k],allowdiffusion);
						}
					}
					// Conduction is added unless the cell has a fixed-value condition or the well
					// routine turned it off. Example: conductancei of 1e3 on both faces, txf = 61,
					// t = 60, txb = 60 gives overc * 1e3.
					if(cbc==null||(cbc.getTypes()[0]==null&&allowdiffusion[0])) {

							// At i = 0 or j = 0 the backward face reuses the cell's own
							// conductance, matching the mirrored neighbour.
							int imin = Math.max(0, i - 1);
							int jmin = Math.max(0, j - 1);
							
// TODO adjust  density and specific heat capacity (1)added gravity (2)stresscalculations
							dTemp[i][j][k] += overc[i][j][k]
									* (conductancei[i][j][k] * (txf - t)
											- conductancei[imin][j][k] * (t - txb)
											+ (conductancej[i][j][k]) * (tyf - t)
											- (conductancej[i][jmin][k]) * (t - tyb));
											
							// TODO when head boundary heat conductivitiy z is ignored, finite flux boundary
							// considered with cbc da flux
							// TODO formula for heat conductivity in z direction (heat exchange with
							// environment) overrulling fixed temperatures. (dependent on speed of
							// operation, cold water can be pumped as heat exchange is relatively fast and
							// thus can only warm up around the well
							if (!fixtempnow) {
								// The face to k-1 uses conductancek[k-1] and the face to k+1 uses
								// conductancek[k]; the outer faces of layers 0 and NZ-1 get no
								// conduction here.
								if ((zmin >= 0) && (k != 0)) {
									dTemp[i][j][k] -= overc[i][j][k]
											* (conductancek[i][j][zmin] * (t - tzb));
								}

								if ((k != NZ - 1)) {

									dTemp[i][j][k] += overc[i][j][k]
											* (conductancek[i][j][k] * (tzf - t));
								}
							} else {

								// The loop already skips the outer layers when NZ > 1; with NZ = 1
								// this condition leaves out all z conduction.
								if ((k != 0) && (k != NZ - 1)) {

									if(zmin>=0) {
										dTemp[i][j][k] -= overc[i][j][k]
											* (conductancek[i][j][zmin] * (t - tzb));
									}
									
									dTemp[i][j][k] += overc[i][j][k]
											* (conductancek[i][j][k] * (tzf - t));
								}
							}
							// Outer-layer exchange applies only without fixed top and base;
							// includewall takes precedence over includeheatflowvertical.
							if(!fixtempnow) {
							if (includewall&&(((k == 0)||(k == NZ - 1)))) {

								ncount = g.getM3rkIndex(icomponent, i, j, k);
								
								// This local shadows the field and comes from the grid's
								// inigeotherm vector at the cell's integrator index.
								double initialtemperature = g.inigeotherm[ncount];
								// heat exchange with the surrounding rock through top and base
								double q = 0.5 * rockconductivity * (initialtemperature - t) / length_infinite;

								// q = 0.5 * rockconductivity * (T0 - T) / length per unit area,
								// times face area and overc. Example: 2.5, a 10-degree deficit and
								// length 0.126 give about 99.2 per square metre, pulling the cell
								// toward T0.
								q *= overc[i][j][k] *   dxarray[i][j][k] * dyarray[i][j][k] ;
								// TODO assign factor to autoscale test
								dTemp[i][j][k] += q;
							}else if(includeheatflowvertical&&((k == 0)|| (k == NZ - 1))) {

								ncount = g.getM3rkIndex(icomponent, i, j, k);
								
								// The steady column flow is subtracted at the top layer and added
								// at the base, so with a warmer base heat enters at the base and
								// leaves at the top; a single-layer grid takes only the
								// subtraction.
								double q =heatflowvertical[i][j] ;

								q *= overc[i][j][k] * dxarray[i][j][k] * dyarray[i][j][k] ;
								// TODO assign factor to autoscale test
								if(k==0) {
									dTemp[i][j][k] -= q;
								}else {
									dTemp[i][j][k] += q;
								}
							}
							}

						
					}
				}
			}
		}

		// Advection runs after conduction because addflux adds onto the dTemp values built above.
		if(g.isUseVelocities()) {

		double[][][][] fluxes = new double[3][][][];
		fluxes[0] = velx;
		fluxes[1] = vely;
		fluxes[2] = velz;
		addflux(fy,  rcwater, overc, dTemp,  fluxes,iklow,ikhigh, isEclipseGridInput);
		}

		// Every cell index is cleared before filling, so fy and ty end up holding only this call's
		// rates.
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					int ncount = g.getM3rkIndex(icomponent, i, j, k);

					// singular matrix if not set
					if(m3rkDyn==null){
						M3rk.ty[ncount] = 0.0;
					}else {
						m3rkDyn.ty[ncount] = 0.0;
					}
					fy[ncount] = 0.0;
				}
			}
		}
		// maxdt is used only in the debug message.
		double maxdt = 0.0;
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					if (Math.abs(dTemp[i][j][k]) > maxdt) {
						maxdt = Math.abs(dTemp[i][j][k]);
					}
					int ncount = g.getM3rkIndex(icomponent, i, j, k);
					fy[ncount] = dTemp[i][j][k];
					if(m3rkDyn==null){
						M3rk.ty[ncount] = fy[ncount];
					}else {
						m3rkDyn.ty[ncount] = fy[ncount];
					}
				}
			}
		}

		if(m3rkDyn==null){
			// Logs only when M3rk.info[4] is a multiple of 100; the m3rkDyn branch reads the same
			// static M3rk.info. The NaN check only writes a log line.
			if (M3rk.info[4] % 100 == 0) {
				logger.debug(
						" f(TEMPERATURE)  + time " + m3rk.x / m3rk.fys + "  " + fy.length + "  " + m3rk.getGeom().maxnodes + "   max DTdt : "
								+ maxdt + "[" + m3rk.n + "]");
				if(Double.isNaN(m3rk.x)) {
					logger.debug("shoould not reach this");
				}
			}
		} else {
			if (M3rk.info[4] % 100 == 0) {
				logger.debug(" f(TEMPERATURE)  + time " + m3rkDyn.x / m3rkDyn.fys + "  " + fy.length + "  "
						+ m3rkDyn.getGeom().maxnodes + "   max DTdt : " + maxdt + "[" + m3rkDyn.n + "]");
				if(Double.isNaN(m3rkDyn.x)) {
					logger.debug("shoould not reach this");
				}
			}

		}

	}

	private double tempfromgradualwellcondition(CellBC cbc, CellBC cbcflow, double reftemp, double t,double ratiowaterrhocp) {
//		logistic=L/(1+exp(-k(x-t50)))
//		L is curve's maximum value, k is steepness of curve
		
		double dTdt=0.0;
		if (cbcflow.getTypes()[7]!=null) {
			double twell=cbc.getTypes()[9].getValue();
			
			double q = cbcflow.getTypes()[7].getValue();
			
			if(q>0.0) {
						// presently the max twell is set, actual flow aproach to desired is determined on each
						// cell temp aproach to twell
						double DT1=twell-reftemp;
						if(Math.abs(DT1) > 0.01) {
							
							double DT=twell-t;
							if(DT/DT1 > 0.01) {

							//TODO limiters dT and q, replacement of dt based on dt simulation!

								double dTdtci = q*ratiowaterrhocp;
							
								double dTratio=DT/DT1;

								double dlogistic = 0.2;
								if (Math.abs(dTratio) < dlogistic ) {
									if (dTratio < dlogistic) {
										double L=2.0*(dlogistic);

										double t50 = (1 - dlogistic) / dTdtci;
										
										// kscale used for standard logistic function
										// slope at t50=0 (as normalized logistic) is k*L/4
										// with f(y)=y'*(L-y')
										double kscale = 4.0*dTdtci*0.5/dlogistic;
										
										double dscale=L*(1.0/(1.0+Math.exp(-kscale*(t-t50))));
										
										double dscalemin=L*(1.0/(1.0+Math.exp(-kscale*(t50-t))));
										
										double dscaleprime=DT1*dscale*dscalemin*kscale*0.5/dlogistic;
										
										dTdt = dscaleprime;
									
									}
								} else {

									dTdt = dTdtci * (DT1);
								}

							}
						}
			}
		}
		
		
		
		return dTdt;
		
	}
	
	/**
	 * Rate of temperature change of a well cell that moves toward the well temperature twell
	 * (types[9] of cbc) at flow q (types[7] of cbcflow). allowdiffusion[0] reports whether
	 * conduction may still be added. cbcflow is read without a null check; without a types[7]
	 * entry the rate is 0.
	 */
	private double tempfromgradualwellconditionNEW(CellBC cbc, CellBC cbcflow, double reftemp, double t,double ratiowaterrhocp, boolean[] allowdiffusion) {
//		logistic=L/(1+exp(-k(x-t50)))
		double endlogistic=0.999;
//		L is curve's maximum value, k is steepness of curve
		
		double dTdt=0.0;
		// A flow entry turns conduction off up front; it is turned back on below when the approach
		// is short compared with deltatime or the flow is not positive.
		if (cbcflow.getTypes()[7]!=null) {
			allowdiffusion[0]=false;
		} else {
			return dTdt;
		}
			
		// The caller evaluates this only for cells whose types[9] is non-null.
		double twell=cbc.getTypes()[9].getValue();
			
		double q = cbcflow.getTypes()[7].getValue();
			
		if(q>0.0) {
						// presently the max twell is set, actual flow aproach to desired is determined on each
						// cell temp aproach to twell
						double DT=twell-reftemp;

						//TODO limiters dT and q, replacement of dt based on dt simulation!

							double dTdtci = q*ratiowaterrhocp;
							// maxdtscale compares the approach rate with deltatime. Example: q =
							// 1e-6, ratio 1.72, deltatime 1e5 gives dTdtci = 1.72e-6 and
							// maxdtscale = 0.172, so DT shrinks to 17.2% and conduction is
							// allowed. In both branches dTdtci ends as 1/deltatime, because
							// maxdtscale >= 1 always exceeds 0.4.
							double maxdtscale=dTdtci*deltatime;
							if(maxdtscale<1.0) {
//								then diffusion can be allowed
								DT*=maxdtscale;
								dTdtci/=maxdtscale;
								allowdiffusion[0]=true;
							}else {
								dTdtci/=Math.max(0.4,maxdtscale);
							}
							
							// Approaches below 0.01 degrees leave the rate at 0.
							if(Math.abs(DT) > 0.01) {
								// ln(1/0.999 - 1) is about -6.907, so kscale is about 6.907 *
								// dTdtci; with deltatime 1e5 that is 6.9e-5.
								double kscale = -dTdtci * Math.log(1.0/endlogistic - 1);
								

								double tendlogistic=Math.min(1.0/dTdtci,deltatime);
								double m3rkX;
								if(m3rkDyn==null){
									m3rkX = m3rk.x;
								}else {
									m3rkX = m3rkDyn.x;
								}
								// Before tendlogistic the rate follows the slope of a logistic
								// curve centred at x = 0. L = 1/0.499 is about 2.004, so at x = 0
								// dscale * dscalemin is about 1.004 and the rate is about DT *
								// 0.502 * kscale.
								if(m3rkX<tendlogistic) {


//									logisticfactor=L/(1.0+exp(...))
									double L=1.0/(endlogistic-0.5);
									
									// kscale used for standard logistic function
									// slope at t50=0 (as normalized logistic) is k*L/4
									// with f(y)=y'*(L-y')
									double t50=0.0;
									
									double dscale=L*(1.0/(1.0+Math.exp(-kscale*(m3rkX-t50))));
									
									double dscalemin=L*(1.0/(1.0+Math.exp(-kscale*(t50-m3rkX))));
									
									double dscaleprime=dscale*dscalemin*kscale*0.5;
									
									dTdt = DT*dscaleprime;
								
								}else {
//									linear approach to the well temperature
									double dtime = Math.max(1.0, deltatime - m3rkX);
									dTdt=(twell-t)/(dtime);
								}

							}

		}else {
//			no positive flow: allow diffusion
			allowdiffusion[0]=true;
			
		}
		
		
		
		return dTdt;
		
	}

	
	private void addflux_OLD(double[] fy, double[][][] rcwater, double[][][] overc, double[][][] dTdt, double[][][][] fluxes, boolean isEclipseGridInput) {
		for (int ia = 0; ia < 3; ia++) {
			if (fluxes[ia] != null) {
				for (int i = 0; i < NX; i++) {
					for (int j = 0; j < NY; j++) {
						for (int k = 0; k < NZ; k++) {
							int n = g.getM3rkIndex(icomponent, i, j, k);
							if (n > -1) {
								int ii = i + PCG3DBand.IFLUXF[ia];
								int jj = j + PCG3DBand.JFLUXF[ia];
								int kk = k + PCG3DBand.KFLUXF[ia];

								if (ii < NX && jj < NY && kk < NZ) {
									int n2 = g.getM3rkIndex(icomponent, ii, jj, kk);
									if (n2 > -1) {
										double p1 = fy[n];
										double p2 = fy[n2];

										double dt = p1 - p2;
										double flux = fluxes[ia][i][j][k];
										// upstream weighting: the cell receiving the flow gets the change
										if (flux > 0) {
											dTdt[ii][jj][kk] += dt * flux * rcwater[ii][jj][kk] * overc[ii][jj][kk];
										} else {
											dTdt[i][j][k] += dt * flux * rcwater[i][j][k] * overc[i][j][k];
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * For each axis with a velocity array, pairs each cell with its forward neighbour from the
	 * PCG3DBand offsets and adds (T_cell - T_neighbour) * flux * rcwater * overc to the downstream
	 * cell. Example: temperatures 70 and 60, flux 1e-6, rcwater 4.2e6, overc 1.64e-11 give about
	 * 6.9e-10 added to the neighbour. Pairs where either index is negative or the neighbour is
	 * past the upper edge are skipped.
	 */
	private void addflux(double[] fy, double[][][] rcwater, double[][][] overc, double[][][] dTdt, double[][][][] fluxes,int iklow,int ikhigh, boolean isEclipseGridInput) {
		for (int ia = 0; ia < 3; ia++) {
			if (fluxes[ia] != null) {
				for (int i = 0; i < NX; i++) {
					for (int j = 0; j < NY; j++) {
						for (int k = 0; k < NZ; k++) {
							int n = g.getM3rkIndex(icomponent, i, j, k);
							if (n > -1) {
								int ii = i + PCG3DBand.IFLUXF[ia];
								int jj = j + PCG3DBand.JFLUXF[ia];
								int kk = k + PCG3DBand.KFLUXF[ia];

								if (ii < NX && jj < NY && kk < NZ) {
									int n2 = g.getM3rkIndex(icomponent, ii, jj, kk);
									if (n2 > -1) {
										double p1 = fy[n];
										double p2 = fy[n2];

										double dt = p1 - p2;
										double flux = fluxes[ia][i][j][k];
										// TODO ini-> setting dTkfree as basis, which contains info on thermal conductivity (molecular) vs velocity
										// cells outside the layer range [iklow, ikhigh) keep a fixed temperature
										if (flux > 0) {
											// Layers outside [iklow, ikhigh) are never changed, so
											// fixed top and base layers stay at rate 0.
											if ( kk >= iklow && kk < ikhigh) {
												dTdt[ii][jj][kk] += dt * flux * rcwater[ii][jj][kk] * overc[ii][jj][kk];
											}
										} else {
											// A negative flux runs from the neighbour into the
											// cell, so the cell itself receives the change; the
											// negative flux times T_cell - T_neighbour is positive
											// when the neighbour is warmer.
											if ( k >= iklow && k < ikhigh) {
												dTdt[i][j][k] += dt * flux * rcwater[i][j][k] * overc[i][j][k];
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Alternative rate builder that computes advection inline instead of through addflux and has
	 * no well condition. It also mirrors z neighbours at the outer layers, and it fixes the side
	 * columns whenever fixtemptopbottom is off.
	 */
	public void fRegular(double fy[]) {

		double inf_time;
		
		if (m3rkDyn == null) {
			inf_time = Math.max((basetime + m3rk.x), INFINITE_MINTIME);
		} else {
			inf_time = Math.max((basetime + m3rkDyn.x), INFINITE_MINTIME);
		}
		
		double length_infinite = Math.pow(rockdiffusivity * inf_time / Math.PI, 0.5);

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {

					dTemp[i][j][k] = 0;
				}
			}
		}

		if(g.isUseVelocities()) {
			velx = g.getVelx();

			vely = g.getVely();

			velz = g.getVelz();
		}


		boolean fixtempnow = fixtemptopbottom;
		
		int iklow = 0;
		int ikhigh = NZ;
		if (fixtempnow && (NZ != 1)) {
			iklow++;
			ikhigh--;
		}
		
		int iilow=0;
		int iihigh=NX;
		int ijlow=0;
		int ijhigh=NY;
		// Here the side columns depend only on fixtemptopbottom, unlike fRegularFlux, which also
		// checks includeheatflowvertical.
		boolean fixtempsides=!fixtemptopbottom;
		
		if(fixtempsides) {
			iilow++;
			iihigh--;
			ijlow++;
			ijhigh--;
		}
		for (int i = iilow; i < iihigh; i++) {

			for (int j = ijlow; j < ijhigh; j++) {

				for (int k = iklow; k < ikhigh; k++) {

					CellBC cbc = cellBC[i][j][k];

					int ncount = g.getM3rkIndex(icomponent, i, j, k);

					double t = fy[ncount];

					double txf = t;
					double txb = t;

					double tyf = t;
					double tyb = t;

					double tzf = t;
					double tzb = t;

					if (i != NX - 1) {

						txf = fy[g.getM3rkIndex(icomponent, i + 1, j, k)];
					}
					if (i != 0) {

						txb = fy[g.getM3rkIndex(icomponent, i - 1, j, k)];

					}
					if (i == 0) {
						txb = txf;
					}

					if (i == NX - 1) {
						txf = txb;
					}
					if (j != NY - 1) {

						tyf = fy[g.getM3rkIndex(icomponent, i, j + 1, k)];
					}
					if (j != 0) {

						tyb = fy[g.getM3rkIndex(icomponent, i, j - 1, k)];

					}
					if (j == 0) {
						tyb = tyf;
					}

					if (j == NY - 1) {
						tyf = tyb;
					}
					if (k != NZ - 1) {

						tzf = fy[g.getM3rkIndex(icomponent, i, j, k + 1)];
					}
					if (k != 0) {

						
						tzb = fy[g.getM3rkIndex(icomponent, i, j, k - 1)];

					}
					// z neighbours are mirrored like x and y; this matters for the advection
					// terms, which may read tzb at k = 0.
					if (k == 0) {
						tzb = tzf;
					}
					if (k == NZ - 1) {
						tzf = tzb;
					}
					
					// The cells next to the fixed edge columns see those columns' initial
					// temperature instead of their current value, so the edge acts as a
					// constant-temperature boundary.
					if(fixtempsides) {
						//preferably not used with well definitions
						if(i==NX-2) {
							txf=initialtemperature[i+1][j][k];
						}
						if(i==1) {
							txb=initialtemperature[i-1][j][k];
						}
						if(j==NY-2) {
							tyf=initialtemperature[i][j+1][k];
						}
						if(j==1) {
							tyb=initialtemperature[i][j-1][k];
						}
					}

					// A fixed-value condition keeps rate 0; otherwise conduction, advection and
					// wall terms are added in turn.
					if (cbc != null && cbc.getTypes()[0]!=null) {
						dTemp[i][j][k] = 0;
					} else {

						int imin = Math.max(0, i - 1);
						int jmin = Math.max(0, j - 1);

						// TODO check on multo overc, puts influence
						// of withrawal rates on critical delta T in doubt
						dTemp[i][j][k] = overc[i][j][k]
								* (conductancei[i][j][k] * (txf - t)
										- conductancei[imin][j][k] * (t - txb)
										+ (conductancej[i][j][k]) * (tyf - t)
										- (conductancej[i][jmin][k]) * (t - tyb));

						if (fixtempnow) {

							if ((k != 0) && (k != NZ - 1)) {

								dTemp[i][j][k] -= overc[i][j][k]
										* (conductancek[i][j][k - 1] * (t - tzb));

								dTemp[i][j][k] += overc[i][j][k]
										* (conductancek[i][j][k] * (tzf - t));
							}
						} else {

							if ((k != 0)) {

								dTemp[i][j][k] -= overc[i][j][k]
										* (conductancek[i][j][k - 1] * (t - tzb));
							}

							if ((k != NZ - 1)) {

								dTemp[i][j][k] += overc[i][j][k]
										* (conductancek[i][j][k] * (tzf - t));
							}
						}
						
						boolean bv=g.isUseVelocities();
						if(bv) {
							// advection can be positive or negative at each direction (i-1) direction positive
							// TODO if two fluxes are non zero (if the case??)  this is handled if 
							// flux in reverese to time is handled by other cell (ii);
							
							// full upwind weight where the velocity changes sign or is zero, half otherwise
							double facx=0.5;
							double facy=0.5;
							double facz=0.5;
							// Example: velx[i-1] = -2e-7 and velx[i] = 1e-7 give a negative ratio,
							// so facx becomes 1.
							if(Math.abs(velx[i][j][k])>1e-15) {
								if(i>0&&velx[i-1][j][k]/velx[i][j][k]<0.0) {
									facx=1.0;
					
								}
							}else {
								facx=1.0;
					
							}
							if(Math.abs(vely[i][j][k])>1e-15) {
								if(j>0&&vely[i][j-1][k]/vely[i][j][k]<0.0) {
									facy=1.0;
					
								}
							}else {
								facy=1.0;
					
							}
							if(Math.abs(velz[i][j][k])>1e-15) {
								if(k>=1&&velz[i][j][k-1]/velz[i][j][k]<0.0) {
									facz=1.0;
					
								}
							}else {
								facz=1.0;
					
							}
							// The inflow face (i-1) and the outflow face (i) both use the backward
							// difference for positive velocity and the forward one otherwise. With
							// the weight 0.5 on each, two faces at 2e-7 and 4e-7 act like one
							// velocity of 3e-7.
							if(i>0) {
								if(velx[i-1][j][k]>0) {
									dTemp[i][j][k] += -facx*(t-txb) * velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDX/h[i][j][k];
									
								} else {
									dTemp[i][j][k] += -facx*(txf-t) * velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDX/h[i][j][k];
								}
									
							}
							if(j>0) {
								if(vely[i][j-1][k]>0) {
									dTemp[i][j][k] += -facy*(t-tyb) * vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDY/h[i][j][k];
								} else {
									
									dTemp[i][j][k] += -facy*(tyf-t) * vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDY/h[i][j][k];
								}
								
							}
							// z terms divide by DY times the mean thickness of the two layers; 10
							// m and 20 m layers give hh = 15.
							if(k>0) {
								double hh=0.5*(h[i][j][k]+h[i][j][k-1]);
								if(velz[i][j][k-1]>0) {
									dTemp[i][j][k] += -facz*(t-tzb) * velz[i][j][k-1]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] /(DY*hh);
								} else {
									
									dTemp[i][j][k] += -facz*(tzf-t) * velz[i][j][k-1]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] /(DY*hh);
								}
								
							}
							if(velx[i][j][k]>0) {
								dTemp[i][j][k] += -facx*(t-txb) * velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDX/h[i][j][k];
							} else {
								
								dTemp[i][j][k] += -facx*(txf-t) * velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDX/h[i][j][k];
							}
							if(vely[i][j][k]>0) {
								dTemp[i][j][k] += -facy*(t-tyb) * vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDY/h[i][j][k];
							} else {
								
								dTemp[i][j][k] += -facy*(tyf-t) * vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
							}
							if(k<NZ-1) {
								double hh=0.5*(h[i][j][k]+h[i][j][k+1]);

							if(velz[i][j][k]>0) {
								dTemp[i][j][k] += -facz*(t-tzb) * velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] /(DY*hh);
							} else {
								
								dTemp[i][j][k] += -facz*(tzf-t) * velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
							}
							}
							// Same wall term as in fRegularFlux, but the face area is the uniform
							// DX * DY.
							if(!fixtempnow&&includewall&&((k == 0)||(k == NZ - 1))) {

								ncount = g.getM3rkIndex(icomponent, i, j, k);
								
								double initialtemperature = g.inigeotherm[ncount];
								// heat exchange with the surrounding rock through top and base
								double q = 0.5 * rockconductivity * (initialtemperature - t) / length_infinite;

								q *= overc[i][j][k] *   DX * DY ;
								// TODO assign factor to autoscale test
								dTemp[i][j][k] += q;
							}
						}

					
					}

				}
			}
		}

		// Every cell index is cleared before filling, as in fRegularFlux.
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					int ncount = g.getM3rkIndex(icomponent, i, j, k);

					// singular matrix if not set
					if(m3rkDyn==null){
						M3rk.ty[ncount] = 0.0;
					}else {
						m3rkDyn.ty[ncount] = 0.0;
					}
					fy[ncount] = 0.0;
				}
			}
		}
		double maxdt = 0.0;
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					if (Math.abs(dTemp[i][j][k]) > maxdt) {
						maxdt = Math.abs(dTemp[i][j][k]);
					}
					int ncount = g.getM3rkIndex(icomponent, i, j, k);
					fy[ncount] = dTemp[i][j][k];
					if(m3rkDyn==null){
						M3rk.ty[ncount] = fy[ncount];
					}else {
						m3rkDyn.ty[ncount] = fy[ncount];
					}
				}
			}
		}

		if(m3rkDyn==null){
			if (M3rk.info[4] % 100 == 0) {
				logger.debug(
						" f(TEMPERATURE)  + time " + m3rk.x / m3rk.fys + "  " + fy.length + "  " + m3rk.getGeom().maxnodes + "   max DTdt : "
								+ maxdt + "[" + m3rk.n + "]");
				if(Double.isNaN(m3rk.x)) {
					logger.debug("shoould not reach this");
				}
			}
		} else {
			if (M3rk.info[4] % 100 == 0) {
				logger.debug(" f(TEMPERATURE)  + time " + m3rkDyn.x / m3rkDyn.fys + "  " + fy.length + "  "
						+ m3rkDyn.getGeom().maxnodes + "   max DTdt : " + maxdt + "[" + m3rkDyn.n + "]");
				if(Double.isNaN(m3rkDyn.x)) {
					logger.debug("shoould not reach this");
				}
			}
					
		}

	}

	
	
	/**
	 * Rate builder driven by explicit connections. Only cells with actnumtemp > 0 are evaluated,
	 * and neighbour indices come from the connect*_temp arrays. A missing connection leaves the
	 * neighbour temperature at the cell's own (zero gradient) unless sides are fixed.
	 */
	public void fEclipse(double fy[]) {

		double inf_time;
		
		if (m3rkDyn == null) {
			inf_time = Math.max((basetime + m3rk.x), INFINITE_MINTIME);
		} else {
			inf_time = Math.max((basetime + m3rkDyn.x), INFINITE_MINTIME);
		}
		
		double length_infinite = Math.pow(rockdiffusivity * inf_time / Math.PI, 0.5);

		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {

					dTemp[i][j][k] = 0;
				}
			}
		}

		if(g.isUseVelocities()) {
			velx = g.getVelx();

			vely = g.getVely();

			velz = g.getVelz();
		}

		boolean fixtempnow = fixtemptopbottom;
		
		int iklow = 0;
		int ikhigh = NZ;
		if (fixtempnow && (NZ != 1)) {
			iklow++;
			ikhigh--;
		}
		
		int iilow=0;
		int iihigh=NX;
		int ijlow=0;
		int ijhigh=NY;
		boolean fixtempsides=!fixtemptopbottom;
		
		if(fixtempsides) {
			iilow++;
			iihigh--;
			ijlow++;
			ijhigh--;
		}
		for (int i = iilow; i < iihigh; i++) {

			for (int j = ijlow; j < ijhigh; j++) {

				for (int k = iklow; k < ikhigh; k++) {

				// only active cells
				if(this.actnumtemp[i][j][k]>0) {
					
					CellBC cbc = cellBC[i][j][k];

					int ncount = g.getM3rkIndex(icomponent, i, j, k);

					double t = fy[ncount];
					
					// neighbour indices, negative when there is no connection
					int xplus = (int)connectxplus_temp[i][j][k];
					int xmin = (int)connectxmin_temp[i][j][k];
					int yplus = (int)connectyplus_temp[i][j][k];
					int ymin = (int)connectymin_temp[i][j][k];
					int zplus = (int)connectzplus_temp[i][j][k];
					int zmin = (int)connectzmin_temp[i][j][k];
		
					double txf = t;
					double txb = t;

					double tyf = t;
					double tyb = t;

					double tzf = t;
					double tzb = t;

					// A forward neighbour needs an index above 0, while a backward one needs at
					// least 0.
					if (xplus>0) {

						txf = fy[g.getM3rkIndex(icomponent, xplus, j, k)];
					}
					if (xmin >= 0) {

						txb = fy[g.getM3rkIndex(icomponent, xmin, j, k)];

					}

					if (yplus > 0) {

						tyf = fy[g.getM3rkIndex(icomponent, i, yplus, k)];
					}
					if (ymin >=0) {

						tyb = fy[g.getM3rkIndex(icomponent, i, ymin, k)];

					}

					// The z neighbour is read only away from the outer layers and only with a
					// connection; zplus and zmin keep the cast values otherwise and are also used
					// by the advection terms below.
					if (k != NZ - 1 && connectzplus_temp[i][j][k] > 0) {
						zplus = (int)connectzplus_temp[i][j][k];
						tzf = fy[g.getM3rkIndex(icomponent, i, j, zplus)];
					}
					if (k != 0 && connectzmin_temp[i][j][k] >= 0) {
						zmin = (int)connectzmin_temp[i][j][k];
						tzb = fy[g.getM3rkIndex(icomponent, i, j, zmin)];

					}

					// On fixed sides a missing connection also falls back to the initial
					// temperature of the next cell along that axis, not only at the edge columns.
					if(fixtempsides) {
						//preferably not used with well definitions
						if(i==NX-2||connectxplus_temp[i][j][k]<0) {
							txf=initialtemperature[i+1][j][k];
						}
						if(i==1||connectxmin_temp[i][j][k]<0) {
							txb=initialtemperature[i-1][j][k];
						}
						if(j==NY-2||(connectyplus_temp[i][j][k]<0)) {
							tyf=initialtemperature[i][j+1][k];
						}
						if(j==1||connectymin_temp[i][j][k]<0) {
							tyb=initialtemperature[i][j-1][k];
						}
					}

					if (cbc != null && cbc.getTypes()[0]!=null) {
						dTemp[i][j][k] = 0;
					} else {

						// With no backward connection the face uses index 0, but txb then equals t
						// unless sides are fixed, so that term is zero.
						int imin = Math.max(0, xmin);
						int jmin = Math.max(0, ymin);

						// TODO check on multo overc, puts influence
						// of withrawal rates on critical delta T in doubt
						dTemp[i][j][k] = overc[i][j][k]
								* (conductancei[i][j][k] * (txf - t)
										- conductancei[imin][j][k] * (t - txb)
										+ (conductancej[i][j][k]) * (tyf - t)
										- (conductancej[i][jmin][k]) * (t - tyb));
						
						if (!fixtempnow) {
							
							// zmin is re-read because the branch above only updated it when k was
							// not 0.
							zmin = (int)connectzmin_temp[i][j][k];
							if (zmin >= 0 && (k != 0)) {
								dTemp[i][j][k] -= overc[i][j][k]
										* (conductancek[i][j][zmin] * (t - tzb));
							}

							if ((k != NZ - 1)) {

								dTemp[i][j][k] += overc[i][j][k]
										* (conductancek[i][j][k] * (tzf - t));
							}
						} else {

							if ((k != 0)&&(k != NZ - 1)) {
								zmin = (int)connectzmin_temp[i][j][k];
								if(zmin>=0) {
									dTemp[i][j][k] -= overc[i][j][k]
										* (conductancek[i][j][zmin] * (t - tzb));
								}
								
								dTemp[i][j][k] += overc[i][j][k]
											* (conductancek[i][j][k] * (tzf - t));
							}
						}
						
						if(g.isUseVelocities()) {
							// advection can be positive or negative at each direction (i-1) direction positive
							// TODO if two fluxes are non zero (if the case??)  this is handled if 
							// flux in reverese to time is handled by other cell (ii);
							
							// full upwind weight where the velocity changes sign or is zero, half otherwise
							double facx=0.5;
							double facy=0.5;
							double facz=0.5;
							if(Math.abs(velx[i][j][k])>1e-15) {
								if(i>0&&velx[i-1][j][k]/velx[i][j][k]<0.0) {
									facx=1.0;
					
								}
							}else {
								facx=1.0;
					
							}
							if(Math.abs(vely[i][j][k])>1e-15) {
								if(j>0&&vely[i][j-1][k]/vely[i][j][k]<0.0) {
									facy=1.0;
					
								}
							}else {
								facy=1.0;
					
							}
							if(Math.abs(velz[i][j][k])>1e-15) {
								if(k>=1&&velz[i][j][k-1]/velz[i][j][k]<0.0) {
									facz=1.0;
					
								}
							}else {
								facz=1.0;
					
							}
							if(i>0) {
								if(velx[i-1][j][k]>0) {
									dTemp[i][j][k] += -facx*(t-txb) * velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDX/h[i][j][k];
									
								} else {
									dTemp[i][j][k] += -facx*(txf-t) * velx[i-1][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDX/h[i][j][k];
								}
									
							}
							if(j>0) {
								if(vely[i][j-1][k]>0) {
									dTemp[i][j][k] += -facy*(t-tyb) * vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDY/h[i][j][k];
								} else {
									
									dTemp[i][j][k] += -facy*(tyf-t) * vely[i][j-1][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDY/h[i][j][k];
								}
								
							}
							// Vertical advection across a face is added only where a connection
							// exists; the mean thickness uses the connected layer.
							if(k>0 && zmin>=0) {
								double hh=0.5*(h[i][j][k]+h[i][j][zmin]);
								if(velz[i][j][zmin]>0) {
									dTemp[i][j][k] += -facz*(t-tzb) * velz[i][j][zmin]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] /(DY*hh);
								} else {
									
									dTemp[i][j][k] += -facz*(tzf-t) * velz[i][j][zmin]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] /(DY*hh);
								}
								
							}
							if(velx[i][j][k]>0) {
								dTemp[i][j][k] += -facx*(t-txb) * velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDX/h[i][j][k];
							} else {
								
								dTemp[i][j][k] += -facx*(txf-t) * velx[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDX/h[i][j][k];
							}
							if(vely[i][j][k]>0) {
								dTemp[i][j][k] += -facy*(t-tyb) * vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] * OVERDY/h[i][j][k];
							} else {
								
								dTemp[i][j][k] += -facy*(tyf-t) * vely[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]* OVERDY/h[i][j][k];
							}
							if(k<NZ-1 && zplus >0) {
								double hh=0.5*(h[i][j][k]+h[i][j][zplus]);

							if(velz[i][j][k]>0) {
								dTemp[i][j][k] += -facz*(t-tzb) * velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k] /(DY*hh);
							} else {
								
								dTemp[i][j][k] += -facz*(tzf-t) * velz[i][j][k]*porosity[i][j][k]*ng[i][j][k]*ratiowaterrhocp[i][j][k]/(DY*hh);
							}
							}
							// Same wall term as in fRegular, applied only to active cells in the
							// outer layers.
							if(!fixtempnow&&includewall&&((k == 0)||(k == NZ - 1))) {

								ncount = g.getM3rkIndex(icomponent, i, j, k);
								
								double initialtemperature = g.inigeotherm[ncount];
								// heat exchange with the surrounding rock through top and base
								double q = 0.5 * rockconductivity * (initialtemperature - t) / length_infinite;

								q *= overc[i][j][k] *   DX * DY ;
								// TODO assign factor to autoscale test
								dTemp[i][j][k] += q;
							}
						}

					
					}
					

				}
				}
			}
		}

		// Every cell index, active or not, is cleared before filling, so inactive cells end with
		// rate 0.
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					int ncount = g.getM3rkIndex(icomponent, i, j, k);

					// singular matrix if not set
					if(m3rkDyn==null){
						M3rk.ty[ncount] = 0.0;
					}else {
						m3rkDyn.ty[ncount] = 0.0;
					}
					fy[ncount] = 0.0;
				}
			}
		}
		double maxdt = 0.0;
		for (int i = 0; i < NX; i++) {
			for (int j = 0; j < NY; j++) {
				for (int k = 0; k < NZ; k++) {
					if (Math.abs(dTemp[i][j][k]) > maxdt) {
						maxdt = Math.abs(dTemp[i][j][k]);
					}
					int ncount = g.getM3rkIndex(icomponent, i, j, k);
					fy[ncount] = dTemp[i][j][k];
					if(m3rkDyn==null){
						M3rk.ty[ncount] = fy[ncount];
					}else {
						m3rkDyn.ty[ncount] = fy[ncount];
					}
				}
			}
		}

		if(m3rkDyn==null){
			if (M3rk.info[4] % 100 == 0) {
				logger.debug(
						" f(TEMPERATURE)  + time " + m3rk.x / m3rk.fys + "  " + fy.length + "  " + m3rk.getGeom().maxnodes + "   max DTdt : "
								+ maxdt + "[" + m3rk.n + "]");
				if(Double.isNaN(m3rk.x)) {
					logger.debug("shoould not reach this");
				}
			}
		} else {
			if (M3rk.info[4] % 100 == 0) {
				logger.debug(" f(TEMPERATURE)  + time " + m3rkDyn.x / m3rkDyn.fys + "  " + fy.length + "  "
						+ m3rkDyn.getGeom().maxnodes + "   max DTdt : " + maxdt + "[" + m3rkDyn.n + "]");
				if(Double.isNaN(m3rkDyn.x)) {
					logger.debug("shoould not reach this");
				}
			}
					
		}

	}

	/**
	 * Both geometry hooks do nothing for this tool.
	 */
	@Override
	public void updategeom(double t, double dtsec) {

	}

	@Override
	public void updategeomm3rk(double timepres, double dtsec) {
	
	}

	/**
	 * Pushes the grid's geotherm vector into the modelled and difference temperature properties
	 * through updateModelledTemperature.
	 */
	@Override
	public void finfinish() {
		
		double[] temp;
		if(m3rkDyn==null) {
			temp=	m3rk.getGeom().geotherm;
		}else {
			temp=	m3rkDyn.getGeom().geotherm;
		}
		updateModelledTemperature(temp);

	}

	
    /**
     * Example for the application of the functionality above ;)
     */
    public static void main(String[] args) throws IOException {

    	String dir = "C:\\Users\\example\\Documents\\Test";

		M3rk m = new M3rk(0.001);

		FtoolGrid3DregularGATemp  ftool = new FtoolGrid3DregularGATemp (m);

		double temperature = 65.0;
		double starttime=0.0;

		// Both temperature defaults are set to 65 before GAPropertiesTemp is built from them, so
		// the run starts from a uniform temperature.
		AquiferProperties.instantiateProperties(3);
		Property pmodel = PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
		pmodel.setDefaultValue(temperature);
		
		Property pinitial = PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
		pinitial.setDefaultValue(temperature);
		
		GAPropertiesTemp gp = new GAPropertiesTemp(pmodel, pinitial);

		ModelComponentContainer mcc=new ModelComponentContainer();
		
		mcc.add(gp);
		int nlayers = 10;
		double layerthickness =10.0;
		Grid3Dregular g = new Grid3Dregular(mcc, starttime, 0.0, 0.0, 0.0, 100,100, 10, 50.0, 50.0, nlayers);
		
		// Layer thickness must be set before updateGeometry so the grid picks up 10 m layers.
		PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).setDefaultValue(layerthickness);
		 PropertyFactory.updateGeometry(g);
		WellPerforation wp1 = new WellPerforation(1500.0, 2500.0, 0.044444444444444446, 30.0, 10.0, 0.08960000000000001, g,null);
		WellPerforation wp2 = new WellPerforation(3500.0, 2500.0, -0.044444444444444446, -1.0, 10.0, 0.08960000000000001, g,null);
		g.addWellPerforation(wp1);
		g.addWellPerforation(wp2);
		// Well boundary conditions and velocities are set up before initializeBC and before
		// velocities are switched on for the rate calls.
		g.getWpContainer().initializeWellBC(gp,g.getNz());
		g.calculateVelfromWP(0);
		 int koutput=0;
		 g.outputVel(0,dir+"velx", 0, koutput);
		 g.outputVel(1,dir+"vely", 0, koutput);
		 g.outputVel(2,dir+"velz", 0, koutput);
		g.initializeBC();
		
		g.setUseVelocities(true);

		// The tool is registered with the integrator, then eleven steps run for it = 0, 5, ...,
		// 50, each recomputing velocities, stepping forward and writing the temperature field plus
		// a section at j = 50.
		m.addftool(ftool);
		Step s = new Step();

		int IVELMODE = 0;
		
		int jwells=50;
		for (int it = 0 ; it <= 50; it = it + 5) {

			s.update( g, g.timepres,it,it, ftool.id);

			g.calculateVelfromWP(IVELMODE);
			
			m.dostepForward(s, g);

			logger.debug("TEMP at time : " + it);

			g.output(0,it==0,dir+"temp" + it,0,koutput);

			 g.outputJsection(0,it==0,dir+"temp" + it + "_j"+jwells,0,jwells);

		}
    	
    }
}
