/*
 * Computes the pressure part of a coupled temperature and pressure aquifer model, on top of the
 * temperature tool it extends. prepf loads per-cell properties through PropertyFactory and derives
 * storage multipliers. On the first f call after prepf, the tool refreshes viscosity and density
 * from the current state and builds face conductances with the scheme chosen in
 * updateConducViscosity. When the steady-state switch is on, it also solves the pressure field
 * with a PCG3DBand solver. Each f call then turns that pressure into velocities and mass balances,
 * runs the inherited temperature step and writes pressure derivatives for the integrator.
 * finfinish copies the solved pressure back to the grid and averages velocities onto cell faces.
 */
package galmedex.model.model3d;

import galmedex.integration.M3rk;
import galmedex.integration.Step;
import galmedex.model.CellBC;
import galmedex.model.GAPropertiesPres;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelComponentContainer;
import galmedex.model.WellPerforation;

import java.io.IOException;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.PCG3DBand;
import pcg.PCG3DBandEclipse;

import properties.AquiferProperties;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.ViscosityMode;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.properties.BaseModelGrid;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.util.ProcessException;

/**
 * Pressure tool registered under the id "grid3dregular_pres". It reads the temperature component
 * (index 0) and owns the pressure component (index 1) of the integrator state vector.
 */
public class FtoolGrid3DaxiGAPres extends FtoolGrid3DaxiGATemp {

    private static final Logger logger = LoggerFactory.getLogger(FtoolGrid3DaxiGAPres.class);



    /**
     * Permeability anisotropy ratio. Its square roots divide the conductance when f turns a flux
     * boundary value into a ghost pressure; with 1 they leave it unchanged.
     */
    static final double RATIOPERMXY = 1;
    static final double RATIOPERMX = Math.sqrt(RATIOPERMXY);
    static final double RATIOPERMY = Math.sqrt(RATIOPERMXY);

    /**
     * Correlation selector passed to TnoWaterProperties.viscosity whenever viscosity is recomputed
     * from pressure, temperature and salinity.
     */
    final ViscosityMode viscosityCalculationMode = ViscosityMode.BATZLEWANG;
    /**
     * Value that setRefDensity writes into refDensity at the end of prepf. It replaces the
     * IREFDENSITY default read earlier in the same method.
     */
    static final double REFDENSITY = 1020;



    // class data

    boolean useWPpressure = false;

    /**
     * Per-cell multiplier applied to every conductance in getConducXY and getConducZ. Each
     * updateConducViscosity variant resets it to 1 before use.
     */
    double ranfactors[][][] = null;
    /**
     * Pressure time derivative per cell, rebuilt on every f call and copied into the pressure
     * slots of fy.
     */
    double pres[][][] = null;
    /**
     * Boundary-condition descriptor per cell; a null entry means an interior cell with plain
     * neighbour differences in f.
     */
    CellBC cellBC[][][] = null;
    /**
     * Pressure component settings, taken from the model container at index icomponent. Its BC
     * container is cleared and refilled with well conditions before every PCG solve.
     */
    GAPropertiesPres gpp;


    /**
     * Field initial value only; prepf computes overc_pres with a local value read from
     * ISTORAGECAPACITY.
     */
    double c_pres = 1e-9; // compressibility fluid
    /**
     * Multiplies the net face flux in f to give dP/dt. It is also handed to the PCG solver as the
     * storage term.
     */
    double overc_pres[][][] = null; // overall storage multiplier = 1/(c*poros*h*dx*dy)
    double permx[][][] = null; // permeability x [mD];
    double permy[][][] = null; // permeability in y [mD];
    double permz[][][] = null; // permeability in z [mD];
    /**
     * Filled only on the PCG path of the velocity updates: the sum of all face fluxes into a cell,
     * multiplied by 3600.
     */
    double massbal[][][] = null; // mass balance per cell [m3/hr]
    /**
     * A cell counts as active when its value is greater than 0; checkConnect and the regular
     * velocity update both test this.
     */
    double actnum[][][] = null; // active cell flag
    double ng[][][] = null; // net-to-gross i.e. fraction of sandy volume

    /**
     * Meaning depends on the scheme. Regular and connection-list grids store the face conductance
     * to the i+1 neighbour, the axisymmetric grid stores radial transmissibility, and the 27-point
     * scheme stores the normalised tensor diagonal.
     */
    double hconductancei[][][] = null;
    double hconductancej[][][] = null;
    double hconductancek[][][] = null;

    //  Tensor K
    double hconductanceij[][][] = null;
    /**
     * Off-diagonal tensor terms. Only rotateKMatrix allocates them, and NormalizeK divides them by
     * the same detK as the diagonal.
     */
    double hconductanceik[][][] = null;
    double hconductancejk[][][] = null;

    /**
     * Neighbour index arrays for the connection-list grid, stored as doubles and cast to int on
     * use. Forward entries must be greater than 0 to count as a link; backward entries must be 0
     * or more.
     */
    double connectxmin[][][] = null; // per grid cell (-1) > ix volume for conductivity computation
    double connectxplus[][][] = null; // per grid cell > ix volume for conductivity computation
    double connectymin[][][] = null; // per grid cell (-1) > iy volume for conductivity computation
    double connectyplus[][][] = null; // per grid cell > iy volume for conductivity computation
    double connectzmin[][][] = null; // per grid cell (-1) > iz volume for conductivity computation
    double connectzplus[][][] = null; // per grid cell > iz volume for conductivity computation
    /**
     * Activity mask used instead of actnum by the connection-list velocity update; it is also
     * passed to PCG3DBandEclipse.
     */
    double actnumflow[][][] = null;

    /**
     * Connection arrays for the temperature field. This class only forwards them to the
     * PCG3DBandEclipse solver.
     */
    double connectxmin_temp[][][] = null; // per grid cell (-1) > ix volume for conductivity computation
    double connectxplus_temp[][][] = null; // per grid cell > ix volume for conductivity computation
    double connectymin_temp[][][] = null; // per grid cell (-1) > iy volume for conductivity computation
    double connectyplus_temp[][][] = null; // per grid cell > iy volume for conductivity computation
    double connectzmin_temp[][][] = null; // per grid cell (-1) > iz volume for conductivity computation
    double connectzplus_temp[][][] = null; // per grid cell > iz volume for conductivity computation

    double porosity[][][] = null; // porosity [-]
    double h[][][] = null; // thickness of aquifer layer [m]
    /**
     * Read fresh in prepf. Its first and last i columns are then overwritten with their inner
     * neighbours.
     */
    double topdepth[][]=null; // depth top layer
    double reftemp[][][] = null; // reference temperature
    double temp[][][] = null; // modelled temperature
    public double viscosity[][][] = null; // viscosity
    public double density[][][] = null; // density
    /**
     * Per-face pressure offsets. prepf sets them to 0; the velocity updates subtract them on
     * forward faces and add them on backward faces.
     */
    public double densityPseudoSourcei[][][] = null; //per grid cell
    public double densityPseudoSourcej[][][] = null; //per grid cell
    public double densityPseudoSourcek[][][] = null; //per grid cell
    public double refDensity; // reference density
    /**
     * Right-hand-side values read in prepf and forwarded unchanged to the PCG solver.
     */
    public double rightHandSide[][][];
    public double salinity[][][];
    public double depth[][][];
    public double initialtemp[][][] = null;
    /**
     * Pressure plus a depth term, recomputed in every updateConducViscosity variant. It is the
     * pressure fed to the viscosity and density correlations.
     */
    public double totalpres[][][] = null;
    /**
     * Pressure grid shared by the solver and the velocity updates. getPres fills it from fy, the
     * PCG solve uses it as start value, and the solve's result replaces it.
     */
    double prespcg[][][] = null;
    /**
     * Static, so every instance shares it. finfinish fills it with the final PCG pressure through
     * the IMODELPRESSURE property.
     */
    static double modelpres[][][] = null;

    boolean update_viscosity = true;
    private int calcmode;
    private int icomponent = 1; // 0 = temperature 1=pressure

    /**
     * Boundary length multipliers for the finite-difference and PCG modes. Both are 1, so the
     * boundary scalings that use them leave values as they are.
     */
    private final double LMULTFD = 1;
    private final double LMULTPCG = 1 ; // edge multiplier when the pcg solver is used
    /**
     * Set by prepf and cleared by the first f call. Conductances and the PCG solve are therefore
     * rebuilt once per prepf, not once per derivative evaluation.
     */
    boolean firstpassafterprepf = false;
    /**
     * Chosen in prepf from ISWITCH_STEADYSTATE > 0. When true, pressure comes from the PCG solve
     * and f writes zero pressure derivatives.
     */
    boolean usepcg = true;

    /**
     * Tensor rotation angles in radians, shared across instances. Only the z angle is set here,
     * from ITENSORROTATIONZAXIS in updateConducViscosity27Point; x and y are passed to
     * rotateKMatrix as held.
     */
    static double x_axisrotationangle;
    static double y_axisrotationangle;
    static double z_axisrotationangle;


    /**
     * Volume fluxes without the porosity and width divisors. Only updatevelAxi allocates and fills
     * them before passing them to setVolumeflux.
     */
    double[][][] Vfluxx;
    double[][][] Vfluxy;
    double[][][] Vfluxz;

    /**
     * Assigns m3rk again after the parent constructor, so this field refers to the same integrator
     * passed in.
     */
    public FtoolGrid3DaxiGAPres(M3rk m3rk) {
        super(m3rk);
        this.id = "grid3dregular_pres";
        this.m3rk = m3rk;

    }

    /**
     * Multiplies storage in the first and last i and j columns. A corner cell gets the multiplier
     * twice, since both tests can apply.
     */
    private void scaleOvercpres() {
        double LMULT = LMULTFD;
        if (this.usepcg) {
            LMULT = LMULTPCG;
        }
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // With LMULT = 1 a cell keeps its value; with LMULT = 2 a corner such as
                    // (0,0,k) would end up at 4 times its value.
                    if (i == 0 || i == this.NX - 1) this.overc_pres[i][j][k] *= LMULT; // to have coninuous results
                    if (j == 0 || j == this.NY - 1) this.overc_pres[i][j][k] *= LMULT; // to have coninuous results
                }
            }
        }
    }

    /**
     * Builds a fresh random field without reading the stored values. Outer columns (i = 0, NX-1, j
     * = 0, NY-1) stay 1, and interior cells get 10^(3u-2) for a uniform u in [0,1), capped at 1.
     */
    public double[][][] getRanFactors() {
        if (this.ranfactors == null) this.ranfactors = new double[this.NX][this.NY][this.NZ];
        Random ran = new Random();
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.ranfactors[i][j][k] = 1;
                }
            }
        }

        // Example: u = 0.5 gives 10^-0.5 ≈ 0.316, while u = 0.9 gives 10^0.7 ≈ 5.01, which the cap
        // lowers to 1, so interior values end in [0.01, 1].
        for (int i = 1; i < this.NX - 1; i++) {
            for (int j = 1; j < this.NY - 1; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.ranfactors[i][j][k] = Math.pow(10.0, ran.nextDouble() * 3 - 2); // ranges from 1e-2 to 1e1
                    if (this.ranfactors[i][j][k] > 1) this.ranfactors[i][j][k] = 1;
                }
            }
        }
        return this.ranfactors;
    }

    /**
     * Writes the constant d into the box [ii,nX) × [jj,nY) × [kk,nZ), with upper bounds exclusive.
     * It allocates a full NX×NY×NZ array first if none exists.
     */
    private double[][][] getRanFactors(double d, int ii, int nX, int jj, int nY, int kk, int nZ) {
        if (this.ranfactors == null) this.ranfactors = new double[this.NX][this.NY][this.NZ];
        for (int i = ii; i < nX; i++) {
            for (int j = jj; j < nY; j++) {
                for (int k = kk; k < nZ; k++) {
                    this.ranfactors[i][j][k] = d;

                }
            }
        }

        return this.ranfactors;
    }


    /**
     * Loads all inputs before anything that combines them. super.prepf runs first so NX, NY, NZ
     * and the parent state are set before these arrays are sized or read.
     */
    @Override
    public void prepf() {
        super.prepf();
        this.firstpassafterprepf = true;
        // The cast relies on the container holding GAPropertiesPres at index 1.
        this.gpp = (GAPropertiesPres) this.m3rk.getGeom().getGpContainer().getModelComponent(this.icomponent);
        this.g = (Grid3Daxi) this.m3rk.getGeom();
        this.pres = this.g.getValues()[this.icomponent];
        this.cellBC = this.g.getBC(this.gpp);
        // The steady-state switch picks PCG mode; any value above 0 enables it.
        double switch_use_pcg = PropertyFactory.getProperty(AquiferProperties.ISWITCH_STEADYSTATE).getDefaultValue();
        this.usepcg= switch_use_pcg > 0;

        // This local value, not the c_pres field, goes into the overc_pres formula below.
        double c_pres = PropertyFactory.getProperty(AquiferProperties.ISTORAGECAPACITY).getDefaultValue();
        this.overc_pres = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_OVERC), this.overc_pres);
        this.porosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY), this.porosity);
        this.h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS), this.h);
        this.ng = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ING), this.ng);
        // Property values loaded here are replaced by the all-ones fill at the start of each
        // updateConducViscosity variant.
        this.ranfactors = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_RANFACTORS), this.ranfactors);
        this.actnum = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IACTNUM), this.actnum);
        //Pressure or flow actnum
        this.actnumflow = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IACTNUMFLOW), this.actnumflow);

        this.connectxmin = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXMIN), this.connectxmin);
        this.connectxplus = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXPLUS), this.connectxplus);
        this.connectymin = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYMIN), this.connectymin);
        this.connectyplus = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYPLUS), this.connectyplus);
        this.connectzmin = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZMIN), this.connectzmin);
        this.connectzplus = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZPLUS), this.connectzplus);

        //for temperature connects
        this.connectxmin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXMINTEMP), this.connectxmin_temp);
        this.connectxplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTXPLUSTEMP), this.connectxplus_temp);
        this.connectymin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYMINTEMP), this.connectymin_temp);
        this.connectyplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTYPLUSTEMP), this.connectyplus_temp);
        this.connectzmin_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZMINTEMP), this.connectzmin_temp);
        this.connectzplus_temp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICONNECTZPLUSTEMP), this.connectzplus_temp);

	this.totalpres = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_TOTALPRES), this.totalpres);


        // Read without a reuse array, so each prepf gets new top-depth values.
        this.topdepth = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH));

        // Copies the edge columns from their inner neighbours. NX must be at least 2, or the i+1
        // or i-1 index falls outside the array.
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                if (i == 0) this.topdepth[i][j] = this.topdepth[i + 1][j];
                if (i == this.NX - 1) this.topdepth[i][j] = this.topdepth[i - 1][j];
            }
        }

        this.salinity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IWATERSALINITY), this.salinity);
        this.initialtemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE), this.initialtemp);
        this.reftemp = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE), this.reftemp);
        this.viscosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IVISCOSITY), this.viscosity);
        this.density = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITY), this.density);
        this.refDensity = PropertyFactory.getProperty(AquiferProperties.IREFDENSITY).getDefaultValue();
        this.rightHandSide = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IRHS), this.rightHandSide);
        this.densityPseudoSourcei = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITYPSEUDOSOURCEI), this.densityPseudoSourcei);
        this.densityPseudoSourcej = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITYPSEUDOSOURCEJ), this.densityPseudoSourcej);
        this.densityPseudoSourcek = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITYPSEUDOSOURCEK), this.densityPseudoSourcek);

        this.hconductancei = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEI), this.hconductancei);
        this.hconductancej = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEJ), this.hconductancej);
        this.hconductancek = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_P_CONDUCTANCEK), this.hconductancek);




        // Example for the regular grid: c = 1e-9, porosity 0.2, h 10, dx = dy = 100 gives a
        // denominator of 1e-9·0.2·1e5·10·100·100 = 2, so overc_pres = 0.5.
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    if(this.g.axisymmetricmodel==false) {
                        this.overc_pres[i][j][k] = 1.0 / (c_pres * porosity[i][j][k] * 1e5 * h[i][j][k] * g.getDx(i, j, k) * g.getDy());
                    }else if(this.g.axisymmetricmodel==true) {
                        // The axisymmetric case uses the ring top area from getAxitoparea(i)
                        // instead of dx·dy.
                        this.overc_pres[i][j][k] = 1.0 / (c_pres * porosity[i][j][k] * 1e5 * g.getAxitoparea(i) * h[i][j][k]); //axi-symmetyric
                    }
                }
            }
        }
        // Must follow the loop above, because the loop assigns every overc_pres entry and would
        // undo an earlier scaling.
        scaleOvercpres();

        this.permx = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI), this.permx);
        this.permy = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ), this.permy);
        this.permz = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYK), this.permz);
        this.massbal = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IOUTPUTMASSBAL), this.massbal);


            // Sets all three pseudo-source arrays to 0, so the property values loaded for them
            // above are not used in later differences.
            for (int i = 0; i < this.NX; i++) {
                for (int j = 0; j < this.NY; j++) {
                    for (int k = 0; k < this.NZ; k++) {
                        this.densityPseudoSourcei[i][j][k] = 0;
                        this.densityPseudoSourcej[i][j][k] = 0;
                        this.densityPseudoSourcek[i][j][k] = 0;

                    }

                }
            }



        // Takes the grid's velocity arrays only when velocity use is enabled; the velocity updates
        // fetch them again themselves.
        if (this.g.isUseVelocities()) {
            this.velx = this.g.getVelx();
            this.vely = this.g.getVely();
            this.velz = this.g.getVelz();
        }
        // setDepth needs topdepth and h loaded above.
        setDepth();
        setRefDensity();

    }


    /**
     * Cell conductivity for a horizontal direction: ranfactor times permeability times
     * net-to-gross, scaled by 1e5 and divided by the fixed constant times viscosity. Doubling
     * viscosity halves the result.
     */
    private double getConducXY(int i, int j, int k, final double[][][] perm) {
        return this.ranfactors[i][j][k] * perm[i][j][k] * this.ng[i][j][k] * 1e5 / (1.0132502738308866E+15 * this.viscosity[i][j][k]);
    }

    /**
     * Same as getConducXY but without the net-to-gross factor.
     */
    private double getConducZ(int i, int j, int k, final double[][][] perm) {
        return this.ranfactors[i][j][k] * perm[i][j][k] * 1e5 / (1.0132502738308866E+15 * this.viscosity[i][j][k]);
    }

    /**
     * Choose the conductance scheme in this order: the connection-list grid (IMASKGEOM == 1)
     * first, then the 27-point scheme, then the axisymmetric grid, then the regular grid. Each
     * returns prespcg.
     */
    public double[][][] updateConducViscosity(final double[] fy) {

        boolean isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue()==1;
        // Local constant, so the 27-point branch is taken only if this literal is changed to true.
        boolean Use27Point = false; //choose

        if (isEclipseGridInput) {
            return updateConducViscosityEclipse(fy);
        }else if (Use27Point){
            return updateConducViscosity27Point(fy);
        }else if(this.g.axisymmetricmodel==true){
            logger.debug("3D Update ConducViscosity axisymmetric is used");
            return updateConducViscosityAxisymmetric(fy);
        } else {
            return updateConducViscosityRegular(fy);
        }
    }
        /**
         * Regular-grid conductances. It first refreshes prespcg, temp, totalpres and optionally
         * viscosity and density from fy. It then stores, for each cell, a harmonic-mean
         * conductance to the +i, +j and +k neighbours, and solves with PCG when enabled.
         */
        public double[][][] updateConducViscosityRegular(final double[] fy) {
        this.ranfactors = getRanFactors(1, 0, this.NX, 0, this.NY, 0, this.NZ);
        boolean updateviscosity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY).getDefaultValue() == 1;
        boolean updateDensity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue() == 1;

        // getPres and getTemp must run before the loop below, which reads this.temp for density.
        getPres(fy);
        getTemp(fy);
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                // Starts half a top layer above the top and adds each layer's thickness. With a
                // top of 1000 and h = 10 in every layer this gives 1005, 1015, 1025; it matches
                // the layer centres only when thicknesses are equal.
                double depth= this.topdepth[i][j]-0.5*this.h[i][j][0];//depth initial model
                for (int k = 0; k < this.NZ; k++) {
                    depth += this.h[i][j][k];
                    int ncount = this.g.getM3rkIndex(this.icomponent, i, j, k);
                    // Example: depth 1005 and fy = 2 give 1005·0.0981 + 2 = 100.59.
                    this.totalpres[i][j][k]= depth*0.0981 + fy[ncount];
                    if (updateviscosity) {
                        // Viscosity uses the reference temperature and totalpres·1e5, with
                        // salinity scaled by 1e-6.
                        double visc = TnoWaterProperties.viscosity(this.viscosityCalculationMode,this.totalpres[i][j][k] * 1e5, this.reftemp[i][j][k], this.salinity[i][j][k] * 1e-6);
                        this.viscosity[i][j][k] = visc;
                    }
                    if (updateDensity) {
                        // Density, unlike viscosity, uses the modelled temperature this.temp.
                        double dens = TnoWaterProperties.Density(this.totalpres[i][j][k] * 1e5,this.temp[i][j][k], this.salinity[i][j][k] * 1e-6);
                        this.density[i][j][k] = dens;
                    }

                }
            }
        }




        double LMULT = LMULTFD;
        if (this.usepcg) {
            LMULT = LMULTPCG;
        }
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // convert to steady state diff scheme code
                    boolean ok = this.checkConnect( i, j, k, i + 1, j, k);
                    if (ok) {
                        double conduc =getConducXY(i, j, k, this.permx);
                        double kh1 = h[i][j][k] * conduc;
                        double dl1 = this.g.getDx() ;
                        if (i == 0 || i == this.NX - 1) dl1 *= LMULT;
                        double dl2 =this.g.getDx();
                        double kh2;
                        if (i < this.NX - 1) {
                            conduc =getConducXY(i + 1, j, k, this.permx);
                            kh2 = h[i + 1][j][k] * conduc;
                            if (i == this.NX - 2) dl2 *= LMULT;
                        } else {
                            // In the last column there is no i+1 cell, so the cell pairs with
                            // itself and c2 reduces to dy·kh1/dx when dl1 = dl2 = dx.
                            kh2 = kh1; // boundary cell
                        }
                        // Series (harmonic) combination of the two half-cells. Example: kh1 = 2,
                        // kh2 = 6, dl1 = dl2 = 100, dy = 100 gives 2·100·12/(200+600) = 3.
                        double c2 = 2.0 * this.g.getDy() * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
                        this.hconductancei[i][j][k] = c2;
                    } else {
                        this.hconductancei[i][j][k] = 0;
                    }

                    ok = this.checkConnect( i, j, k, i, j + 1, k);
                    if (ok) {
                        double conduc =getConducXY(i, j, k, this.permy);
                        double kh1 = h[i][j][k] * conduc;
                        double dl1 = this.g.getDy() ;
                        if (j == 0 || j == this.NY - 1) dl1 *= LMULT;
                        double dl2 = this.g.getDy() ;
                        double kh2;
                        if (j < this.NY - 1) {
                            conduc =getConducXY(i, j + 1, k, this.permy);
                            kh2 = h[i][j + 1][k] * conduc;
                            if (j == this.NY - 2) dl2 *= LMULT;
                        } else {
                            kh2 = kh1; // boundary cell
                        }
                        double c2 = 2.0 * this.g.getDx() * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
                        this.hconductancej[i][j][k] = c2;
                    } else {
                        this.hconductancej[i][j][k] = 0;
                    }

                    double kh1;
                    double dl1;
                    ok = this.checkConnect( i, j, k, i, j, k + 1);

                    if (ok) {
                        // For vertical faces, dx·conductivity plays the role of kh and the layer
                        // thickness is the flow length. The dy factor in c2 then completes the
                        // dx·dy face area.
                        kh1 = this.g.getDx() * getConducZ(i, j, k, this.permz); // permz is due to layering
                        dl1 = h[i][j][k] ;
                        double kh2;
                        double dl2;
                        if (k < this.NZ - 1) {
                            kh2= this.g.getDx() * getConducZ(i, j, k + 1, this.permz); // permz is due to layering
                            dl2 = h[i][j][k+1] ;
                        }
                        else {
                            // In the top layer the cell pairs with itself, so c2 =
                            // dx·dy·conductivity/h; checkConnect already returns false there, so
                            // this branch runs only if that test changes.
                            kh2 = kh1; // boundary or last cell
                            dl2 =dl1;
                        }

                        // Example: dx = dy = 100, conductivities 1e-3 and 3e-3, h = 10 in both
                        // layers gives kh 0.1 and 0.3, so c2 = 2·100·0.03/(1+3) = 1.5.
                        double c2 = 2.0 * this.g.getDy() * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
                        this.hconductancek[i][j][k] = c2;
                    } else {
                        this.hconductancek[i][j][k] = 0;
                    }


                }
            }
        }
        // Without PCG, prespcg keeps the values getPres copied from fy.
        if (this.usepcg)   this.prespcg  = pcgpres();
        return this.prespcg;

    }

    /**
     * Axisymmetric conductances. After the same property refresh it computes radial and vertical
     * transmissibilities, scales layers outside the aquifer interval and hands the arrays to the
     * grid.
     */
    public double[][][] updateConducViscosityAxisymmetric(final double[] fy) {
        this.ranfactors = getRanFactors(1, 0, this.NX, 0, this.NY, 0, this.NZ);
        boolean updateviscosity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY).getDefaultValue() == 1;
        boolean updateDensity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue() == 1;

        getPres(fy);
        getTemp(fy);
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                double depth= this.topdepth[i][j]-0.5*this.h[i][j][0];//depth initial model
                for (int k = 0; k < this.NZ; k++) {
                    depth += this.h[i][j][k];
                    int ncount = this.g.getM3rkIndex(this.icomponent, i, j, k);
                    this.totalpres[i][j][k]= depth*0.0981 + fy[ncount];
                    if (updateviscosity) {
                        double visc = TnoWaterProperties.viscosity(this.viscosityCalculationMode,this.totalpres[i][j][k] * 1e5, this.reftemp[i][j][k], this.salinity[i][j][k] * 1e-6);
                        this.viscosity[i][j][k] = visc;
                    }
                    if (updateDensity) {
                        double dens = TnoWaterProperties.Density(this.totalpres[i][j][k] * 1e5,this.temp[i][j][k], this.salinity[i][j][k] * 1e-6);
                        this.density[i][j][k] = dens;
                    }
                }
            }
        }

        double LMULT = LMULTFD;
        if (this.usepcg) {
            LMULT = LMULTPCG;
        }

        // KV, KH and KHY hold the current cell's conductivities; KVarray keeps every KV so
        // vertical faces can combine two layers.
        double KV;
        double KH;
        double KHY;

        double[][][] KVarray;
        KVarray = new double[NX] [NY] [NZ];

        double[][][] CX;
        CX = new double[NX] [NY] [NZ];

        double[][][] CY;
        CY = new double[NX] [NY] [NZ];


        double[][][] CZ;
        CZ = new double[NX] [NY] [NZ];

        //Calculating transmissibility
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    KH = getConducXY(i, j, k, this.permx);
                    KHY = getConducXY(i, j, k, this.permy);
                    KV = getConducZ(i, j, k, this.permz);
                    KVarray[i][j][k]=KV;

                    // Radial transmissibility 2π·K·dz/ln(r_{i+1}/r_i). Example: a ring ratio of
                    // 1.1 gives ln 1.1 ≈ 0.0953, so the result is about 65.9·K·dz.
                    if (i <= NX-2 ){
                        //Transmissibility in the x-direction
                        CX[i][j][k] = 2*Math.PI*KH*g.getAxidz()/Math.log(g.getAxicellmid(i+1)/g.getAxicellmid(i));
                        CY[i][j][k] = 2*Math.PI*KHY*g.getAxidz()/Math.log(g.getAxicellmid(i+1)/g.getAxicellmid(i));
                    }else if (i==NX-1){
                        CX[i][j][k] = CX[i-1][j][k];
                        CY[i][j][k] = CY[i-1][j][k];
                    }
                    //Transmissibility in the z-direction
                    if (k > 0) {
                         // Written one layer behind, once KVarray for layer k exists: top area
                         // over the sum of the two half-layer resistances. Example: area 10, dz 2,
                         // K 1 and 3 gives 10/(1+1/3) = 7.5.
                         CZ[i][j][k-1] = g.getAxitoparea(i)/(0.5 * g.getAxidz()/KVarray[i][j][k-1] + 0.5 * g.getAxidz()/KVarray[i][j][k]);
                    }
                    // The top layer copies the face below it, so NZ must be at least 2 for k-1 to
                    // exist.
                    if (k == NZ-1){
                        CZ[i][j][k] = CZ[i][j][k-1];
                    }
                }
            }
        }

        // scale transmissibility outside the aquifer layers by the permeability fraction
        int kstart = g.getAquiferStartCell();
        int kend = g.getAquiferStopCell();
        double factor = g.getPermeabilityFraction();
        // Every face stored for a layer below getAquiferStartCell or at or above
        // getAquiferStopCell is multiplied by the permeability fraction. With a fraction of 0.01,
        // a 7.5 face becomes 0.075.
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    if (k < kstart || k >= kend) {
                        CX[i][j][k] = CX[i][j][k] * factor;
                        CY[i][j][k] = CY[i][j][k] * factor;
                        CZ[i][j][k] = CZ[i][j][k] * factor;
                    }
                }
            }
        }

        // The conductance fields now refer to the newly allocated arrays, not the ones loaded from
        // PropertyFactory in prepf.
        this.hconductancei = CX;
        this.hconductancej = CY;
        this.hconductancek = CZ;

        // The grid receives the same arrays, so it sees these transmissibilities for as long as
        // they are not reassigned.
        g.setAxiCX(this.hconductancei);
        g.setAxiCY(this.hconductancej);
        g.setAxiCZ(this.hconductancek);


       // Uses the axisymmetric solver setup.
       if (this.usepcg)   this.prespcg  = pcgpresaxi();
        return this.prespcg;

    }

    /**
     * Conductances for the connection-list grid. Neighbours come from connectxplus, connectyplus
     * and connectzplus instead of i+1, j+1, k+1. Each cell's faces start at 0 and get a value only
     * when a link exists.
     */
    public double[][][] updateConducViscosityEclipse(final double[] fy) {
        // for eclipse grids
        this.ranfactors = getRanFactors(1, 0, this.NX, 0, this.NY, 0, this.NZ);
        boolean updateviscosity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY).getDefaultValue() == 1;
        boolean updateDensity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue() == 1;

        getPres(fy);
        getTemp(fy);
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                double depth= this.topdepth[i][j]-0.5*this.h[i][j][0];//depth initial model
                for (int k = 0; k < this.NZ; k++) {
                    depth += this.h[i][j][k];
                    int ncount = this.g.getM3rkIndex(this.icomponent, i, j, k);
                    this.totalpres[i][j][k]= depth*0.0981 + fy[ncount];
                    if (updateviscosity) {
                        double visc = TnoWaterProperties.viscosity(this.viscosityCalculationMode,this.totalpres[i][j][k] * 1e5, this.reftemp[i][j][k], this.salinity[i][j][k] * 1e-6);
                        this.viscosity[i][j][k] = visc;
                    }
                    if (updateDensity) {
                        double dens = TnoWaterProperties.Density(this.totalpres[i][j][k] * 1e5,this.temp[i][j][k], this.salinity[i][j][k] * 1e-6);
                        this.density[i][j][k] = dens;
                    }

                }
            }
        }


        double LMULT = LMULTFD;
        if (this.usepcg) {
            LMULT = LMULTPCG;
        }
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.hconductancei[i][j][k] = 0;
                    this.hconductancej[i][j][k] = 0;
                    this.hconductancek[i][j][k] = 0;
                    if(k==20){
                        int i1=1;
                    }
                    //update connects through actnumflow and connectplus
                    int iPlusOne = (int)connectxplus[i][j][k];
                        if (iPlusOne > 0) {
                            double conduc = getConducXY(i, j, k, this.permx);
                            double kh1 = h[i][j][k] * conduc;
                            double dl1 = this.g.getDx();
                        if (i == 0 || i == this.NX - 1) dl1 *= LMULT;
                            double dl2 = this.g.getDx();
                            double kh2;
                            // The boundary test still uses i, not the linked index, to decide
                            // whether a second cell exists.
                            if (i < this.NX - 1) {
                            conduc = getConducXY(iPlusOne, j, k, this.permx);
                                kh2 = h[iPlusOne][j][k] * conduc;
                                if (i == this.NX - 2) dl2 *= LMULT;
                            } else {
                                kh2 = kh1; // boundary cell
                            }
                            // Same harmonic combination as the regular grid, with the second
                            // half-cell taken from the linked column.
                            double c2 = 2.0 * this.g.getDy() * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
                            this.hconductancei[i][j][k] = c2;
                        }
                    int jPlusOne = (int)connectyplus[i][j][k];
                        if (jPlusOne > 0) {
                            double conduc = getConducXY(i, j, k, this.permy);
                            double kh1 = h[i][j][k] * conduc;
                            double dl1 = this.g.getDy();
                        if (j == 0 || j == this.NY - 1) dl1 *= LMULT;
                            double dl2 = this.g.getDy();
                            double kh2;
                            if (j < this.NY - 1) {
                            conduc = getConducXY(i, jPlusOne, k, this.permy);
                                kh2 = h[i][jPlusOne][k] * conduc;
                                if (j == this.NY - 2) dl2 *= LMULT;
                            } else {
                                kh2 = kh1; // boundary cell
                            }
                            double c2 = 2.0 * this.g.getDx() * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
                            this.hconductancej[i][j][k] = c2;
                        }
                    // Vertical links follow connectzplus, so a cell can be tied to a non-adjacent
                    // layer; h of that layer is the second flow length.
                    int kPlusOne = (int)connectzplus[i][j][k];

                    double kh1;
                    double dl1;

                        if (kPlusOne > 0 ) {

                            kh1 = this.g.getDx() * getConducZ(i, j, k, this.permz); // permz is due to layering
                            dl1 = h[i][j][k] ;
                            double kh2;
                            double dl2;
                            if (k < this.NZ - 1) {
                            kh2= this.g.getDx() * getConducZ(i, j, kPlusOne, this.permz); // permz is due to layering
                            dl2 = h[i][j][kPlusOne] ;
                            }
                        else {
                            kh2 = kh1; // boundary or last cell
                            dl2 =dl1;
                        }

                            double c2 = 2.0 * this.g.getDy() * kh1 * kh2 / (kh1 * dl1 + kh2 * dl2);
                            this.hconductancek[i][j][k] = c2;
                        }
                }
            }
        }
        if (this.usepcg)   this.prespcg  = pcgpres();
        return this.prespcg;

    }

    /**
     * Tensor variant. Each cell gets its own conductivity times h (or times dx vertically) instead
     * of a face value. The diagonal tensor is then rotated about the z axis and normalised before
     * the solve.
     */
    public double[][][] updateConducViscosity27Point(final double[] fy) {
        // for the 27 point scheme
        this.ranfactors = getRanFactors(1, 0, this.NX, 0, this.NY, 0, this.NZ);
        boolean updateviscosity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_VISCOSITY).getDefaultValue() == 1;
        boolean updateDensity = PropertyFactory.getProperty(AquiferProperties.ISWITCH_PTS_DENSITY).getDefaultValue() == 1;

        getPres(fy);
        getTemp(fy);
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                double depth= this.topdepth[i][j]-0.5*this.h[i][j][0];//depth initial model
                for (int k = 0; k < this.NZ; k++) {
                    depth += this.h[i][j][k];
                    int ncount = this.g.getM3rkIndex(this.icomponent, i, j, k);
                    this.totalpres[i][j][k]= depth*0.0981 + fy[ncount];
                    if (updateviscosity) {
                        double visc = TnoWaterProperties.viscosity(this.viscosityCalculationMode,this.totalpres[i][j][k] * 1e5, this.reftemp[i][j][k], this.salinity[i][j][k] * 1e-6);
                        this.viscosity[i][j][k] = visc;
                    }
                    if (updateDensity) {
                        double dens = TnoWaterProperties.Density(this.totalpres[i][j][k] * 1e5,this.temp[i][j][k], this.salinity[i][j][k] * 1e-6);
                        this.density[i][j][k] = dens;
                    }

                }
            }
        }


        double LMULT = LMULTFD;
        if (this.usepcg) {
            LMULT = LMULTPCG;
        }
        // hconductancei, hconductancej, hconductancek are K matrix in x,y and z direction
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // These are per-cell tensor components, not face conductances, until
                    // NormalizeK rescales them.
                    this.hconductancei[i][j][k] = getConducXY(i, j, k, this.permx) * h[i][j][k];
                    this.hconductancej[i][j][k] = getConducXY(i, j, k, this.permy) * h[i][j][k];
                    this.hconductancek[i][j][k] = getConducZ(i, j, k, this.permz) * this.g.getDx(); // Kz
                }
            }
        }

        // Degrees to radians; 30 becomes about 0.5236.
        z_axisrotationangle=PropertyFactory.getProperty(AquiferProperties.ITENSORROTATIONZAXIS).getDefaultValue()*Math.PI/180;

        // Passes the fields both as input and as the target arrays that rotateKMatrix writes.
        rotateKMatrix(this.hconductancei, this.hconductancej, this.hconductancek, x_axisrotationangle, y_axisrotationangle, z_axisrotationangle);
        // Must follow the rotation, since it needs the off-diagonal arrays that rotateKMatrix
        // allocates.
        NormalizeK();



        if (this.usepcg)   this.prespcg  = pcgpres27Point();
        return this.prespcg;

    }

    /**
     * Rotates a diagonal conductivity tensor per cell as C = R·A·Rᵀ, with R = RZ·RX·RY built once.
     * Results are written to the hconductance fields, not to the kx, ky, kz parameters. Each
     * cell's A is read before that cell is overwritten.
     */
    public void rotateKMatrix(double[][][] kx, double[][][] ky, double[][][] kz, double AngleX, double AngleY, double AngleZ){
        double[][] A= new double[3][3];
        double[][] RX= new double[3][3];
        double[][] RY= new double[3][3];
        double[][] RZ= new double[3][3];
        double[][] R= new double[3][3];
        double[][] RXY= new double[3][3];
        double[][] B= new double[3][3];
        double[][] C= new double[3][3];

        // Off-diagonal arrays are reallocated on each call, so earlier tensor terms are discarded.
        this.hconductanceij = new double[NX][NY][NZ];
        this.hconductanceik = new double[NX][NY][NZ];
        this.hconductancejk = new double[NX][NY][NZ];

        //RX
        RX[0][0]=1;
        // Standard right-handed rotation matrices about x, y and z follow.
        RX[0][1]=0;
        RX[0][2]=0;
        RX[1][0]=0;
        RX[1][1]=Math.cos(AngleX);
        RX[1][2]=-Math.sin(AngleX);
        RX[2][0]=0;
        RX[2][1]=Math.sin(AngleX);
        RX[2][2]=Math.cos(AngleX);

        //RY
        RY[0][0]=Math.cos(AngleY);
        RY[0][1]=0;
        RY[0][2]=Math.sin(AngleY);
        RY[1][0]=0;
        RY[1][1]=1;
        RY[1][2]=0;
        RY[2][0]=-Math.sin(AngleY);
        RY[2][1]=0;
        RY[2][2]=Math.cos(AngleY);

        //RZ
        RZ[0][0]=Math.cos(AngleZ);
        RZ[0][1]=-Math.sin(AngleZ);
        RZ[0][2]=0;
        RZ[1][0]=Math.sin(AngleZ);
        RZ[1][1]=Math.cos(AngleZ);
        RZ[1][2]=0;
        RZ[2][0]=0;
        RZ[2][1]=0;
        RZ[2][2]=1;

        //R=RZ.RX.RY
        for (int i = 0; i < 3; i++) {
            // RXY and R are new zero arrays, which the += accumulation below needs.
            for (int j = 0; j < 3 ; j++) {
                for (int k = 0; k < 3; k++) {
                    RXY[i][j]+= RX[i][k]*RY[k][j];
                }
            }
        }

        // R = RZ·(RX·RY), so the y rotation is applied to a vector first and the z rotation last.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3 ; j++) {
                for (int k = 0; k < 3; k++) {
                    R[i][j]+=RZ[i][k]*RXY[k][j];
                }
            }
        }

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.hconductanceij[i][j][k] = 0;
                    this.hconductanceik[i][j][k] = 0;
                    this.hconductancejk[i][j][k] = 0;

                    // A is diagonal, holding the cell's unrotated conductivities.
                    A[0][0]=kx[i][j][k];
                    A[0][1]=0;
                    A[0][2]=0;

                    A[1][0]=0;
                    A[1][1]=ky[i][j][k];
                    A[1][2]=0;

                    A[2][0]=0;
                    A[2][1]=0;
                    A[2][2]=kz[i][j][k];

                    // start each cell with empty products
                    for (int l = 0; l < 3; l++) {
                        for (int m = 0; m < 3; m++) {
                            B[l][m]=0;
                            C[l][m]=0;
                        }
                    }

                    //A*R^T
                    for (int l = 0; l < 3; l++) {
                        // B = A·Rᵀ, formed by reading R with swapped indices instead of building a
                        // transpose.
                        for (int m = 0; m < 3; m++) {
                            for (int n = 0; n < 3; n++) {
                                B[l][m]+=A[l][n]*R[m][n];
                            }
                        }
                    }

                    //C= R*A*R^T
                    for (int l = 0; l < 3; l++) {
                        // C = R·B is symmetric because A is, so six values describe it.
                        for (int m = 0; m < 3; m++) {
                            for (int n = 0; n < 3; n++) {
                                C[l][m]+=R[l][n]*B[n][m];
                            }
                        }
                    }
                    // Example: a z angle of 90° with kx = 2, ky = 1, kz = 1 gives C00 = 1, C11 =
                    // 2, C01 = 0, which swaps the x and y conductivities.
                    this.hconductancei[i][j][k]= C[0][0];
                    this.hconductancej[i][j][k]= C[1][1];
                    this.hconductancek[i][j][k]= C[2][2];
                    this.hconductanceij[i][j][k]= C[0][1];
                    this.hconductanceik[i][j][k]= C[0][2];
                    this.hconductancejk[i][j][k]= C[1][2];
                }
            }
        }
        logger.debug("Rotation is done");
    }
    /**
     * Scales each cell's tensor. Diagonal terms get geometric ratios (dy/h, dx/h, dx/dy), and all
     * six terms are divided by detK built from the rotated components.
     */
    public void NormalizeK(){
        // Normalizing the K matrix
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // A detK of 0, such as a cell with all components 0, turns every entry of that
                    // cell into an infinite or NaN value.
                    double detK = this.hconductancei[i][j][k]*
                            ((this.hconductancej[i][j][k]*this.hconductancek[i][j][k]) - (Math.pow(this.hconductanceik[i][j][k],2)))
                            - this.hconductanceij[i][j][k] * ((this.hconductanceij[i][j][k]*this.hconductancek[i][j][k])
                                    - (this.hconductanceik[i][j][k]*this.hconductancejk[i][j][k]))
                            + this.hconductanceik[i][j][k] * ((this.hconductanceij[i][j][k]*this.hconductancejk[i][j][k])
                                    - (this.hconductanceik[i][j][k]*this.hconductancej[i][j][k]));

                    // Example: a component of 4 with dy = 100, h = 10 and detK = 8 becomes 4·10/8
                    // = 5.
                    this.hconductancei[i][j][k]=(this.hconductancei[i][j][k]*(this.g.getDy()/this.h[i][j][k]))/detK;
                    this.hconductancej[i][j][k]=(this.hconductancej[i][j][k]*(this.g.getDx()/this.h[i][j][k]))/detK;
                    this.hconductancek[i][j][k]=(this.hconductancek[i][j][k]*(this.g.getDx()/this.g.getDy()))/detK;

                    // Off-diagonal terms get no geometric ratio, only the detK division.
                    this.hconductanceij[i][j][k]= (this.hconductanceij[i][j][k])/detK;
                    this.hconductanceik[i][j][k]= (this.hconductanceik[i][j][k])/detK;
                    this.hconductancejk[i][j][k]= (this.hconductancejk[i][j][k])/detK;
                }
            }
        }
    }

    /**
     * Tells whether a face from cell (i,j,k) to (i2,j2,k2) carries flow. Callers only pass a
     * neighbour one step ahead in i, j or k.
     */
    private boolean checkConnect( int i, int j, int k, int i2, int j2, int k2) {
        // The neighbour lies inside the grid in x and y, so both cells must be active unless it is
        // above the top layer.
        if (i2<=this.NX-1 && j2<=this.NY-1) {
            if (k2 > NZ - 1) {
                return false; //this is required to solve problems at boundaries of arrays
            }
            return this.actnum[i][j][k] > 0 && this.actnum[i2][j2][k2] > 0;
        }else{
            // A neighbour beyond the last i or j column: only the cell itself is tested, giving it
            // a boundary face.
            return this.actnum[i][j][k] > 0;
        }
    }


    /**
     * Copies the pressure slots of fy into prespcg, allocating it on first use; the PCG start
     * value and the non-PCG conductance return both depend on it.
     */
    private void getPres(final double[] fy) {
        if (this.prespcg == null)  this.prespcg = new double[this.NX][this.NY][this.NZ];


        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                          for (int k = 0; k < this.NZ; k++) {
                              this.prespcg[i][j][k] = fy[this.g.getM3rkIndex(this.icomponent, i, j, k)];

                }
            }
        }

    }

    /**
     * Copies the temperature slots (component 0) of fy into temp. It logs the mean deviation from
     * 65, e.g. cells at 70 and 66 log 3.
     */
    private void getTemp(final double[] fy) {
        final double reftemp = 65;
        double sumdt= 0;
        if (this.temp == null)  this.temp = new double[this.NX][this.NY][this.NZ];
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.temp[i][j][k] = fy[this.g.getM3rkIndex(0, i, j, k)];
                    // Accumulates the deviation only to feed the log line below.
                    sumdt += this.temp[i][j][k]-reftemp;

                }
            }
        }
        // Divides by the cell count, so an empty grid would divide by 0.
        logger.debug("XXXX---------- SUMDT -------XXXX" +sumdt/(this.NX*this.NY*this.NZ));
    }

    /**
     * Called last in prepf, so refDensity is always REFDENSITY after prepf.
     */
    private void setRefDensity() {
        this.refDensity=REFDENSITY;
    }

    /**
     * Stores the same per-layer depths that the updateConducViscosity loops recompute. It
     * allocates depth only once.
     */
    private void setDepth() {
       double d = 0;
       if(this.depth==null) this.depth = new double[NX][NY][NZ];


        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                // Restarts for each column at half the top layer above topdepth.
                d=this.topdepth[i][j]-0.5*this.h[i][j][0];
                for (int k=0; k<this.NZ;k++) {
                    d += this.h[i][j][k];
                    this.depth[i][j][k] = d;
                }
            }
        }

    }



    /**
     * Builds and runs a PCG3DBand solve on the current conductances. It picks the connection-list
     * solver when IMASKGEOM is 1, sets boundary and well conditions, warm-starts from prespcg,
     * then stores the result and well data.
     */
    private double[][][] pcgpres() {
        boolean isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue()==1;
        // Passed to the solver as its marker value for unknown cells.
        final double UNKNOWN = 1.2345E38;
        PCG3DBand pcg;

        // The connection-list solver also gets cell size arrays and all connection and activity
        // arrays.
        if (isEclipseGridInput) {
            pcg = new PCG3DBandEclipse();
            // These are static solver settings, so every later solver instance sees them too.
            PCG3DBand.DIAGSCALE = 1.0;
            PCG3DBand.DIRICHMULT = 1.0;
            PCG3DBandEclipse pcge = (PCG3DBandEclipse)pcg;

            pcge.initGeometryProp(this.g.getNx(), this.g.getNy(), this.g.getNz(),
                    this.g.getDx(), this.g.getDy(), this.g.getDxarray(), this.g.getDyarray(),this.g.getOrx(), this.g.getOry(),
                    this.hconductancei, this.hconductancej, this.hconductancek, UNKNOWN, this.refDensity,
                    this.topdepth,this.h, this.actnum, this.overc_pres, this.density, this.densityPseudoSourcei, this.densityPseudoSourcej,
                    this.densityPseudoSourcek, this.rightHandSide,
                    this.connectxmin, this.connectxplus, this.connectymin, this.connectyplus, this.connectzmin, this.connectzplus, this.actnumflow
                    , this.connectxmin_temp, this.connectxplus_temp, this.connectymin_temp, this.connectyplus_temp, this.connectzmin_temp, this.connectzplus_temp,this.actnumtemp);

        } else {
            pcg = new PCG3DBand();
            PCG3DBand.DIAGSCALE = 1.0;
            PCG3DBand.DIRICHMULT = 1.0;


            pcg.initGeometryProp(this.g.getNx(), this.g.getNy(), this.g.getNz(), this.g.getDx(), this.g.getDy(), this.g.getOrx(), this.g.getOry(),
                    this.hconductancei, this.hconductancej, this.hconductancek, UNKNOWN, this.refDensity,
                    this.topdepth,this.h, this.actnum, this.overc_pres, this.density, this.densityPseudoSourcei, this.densityPseudoSourcej,
                    this.densityPseudoSourcek, this.rightHandSide);
        }

        // ISWITCH_NOFLOWBC equal to 0 selects fixed-pressure initialisation; any other value
        // selects the second initialiser.
        boolean USECONSTANTPRES = PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC).getDefaultValue() == 0;


        if (USECONSTANTPRES) {
            pcg.initializeValPressure(1.0);
        }else{
            pcg.initializeValPressure2(1.0);
        }

        pcg.setDefaultvalue(0.0);
        // The discharge mode is set only when checkInactive returns false. ISWITCH_PRESSURE_CALC =
        // 0 gives mode 2, otherwise mode 1.
        boolean checkinactive=g.getWpContainer().checkInactive();
        if(!checkinactive) {
            if (PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC).getDefaultValue() == 0) {
                this.calcmode = 2;
            } else {
                this.calcmode = 1;
            }
            this.g.getWpContainer().setDischargeMode(calcmode);
        }
        // Clearing before initializeWellBC means each solve starts with only the current well
        // conditions, not those of earlier calls.
        this.gpp.getBcContainer().clear();
        this.g.getWpContainer().initializeWellBC(this.gpp, this.NZ); // add qwells to bc_container (cellbc)
        // Must follow initializeWellBC, since the solver copies the BCs present at this point.
        pcg.initBCPressure(this.gpp.getBcContainer()); // add BC


        // Dirichlet setup runs after the BCs are registered, using the same constant-pressure flag
        // as the initialiser.
        pcg.initializeDirichlet(null, USECONSTANTPRES);
        pcg.initializeDefaultValue();
        pcg.setDefaultvalue(0.0);
        // The previous pressure serves as start value; on the first solve it is the fy copy from
        // getPres.
        pcg.setupstartvalue(this.prespcg);
        pcg.doPCG(1000, 1);
        logger.debug("ready");
        // The result is written into prespcg, which later steps read.
        this.prespcg = pcg.getValues(false, this.prespcg);
        // output pressures
        pcg.getCalculatedWellData(this.gpp.getBcContainer(), this.g.getWpContainer(), this.prespcg);
        return this.prespcg;

    }

    /**
     * Axisymmetric version of pcgpres. It uses the Axi geometry setters and the Axi well data
     * routine; the IMASKGEOM value read here does not change what runs.
     */
    private double[][][] pcgpresaxi() {
        boolean isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue()==1;
        final double UNKNOWN = 1.2345E38;
        PCG3DBand pcg;
            pcg = new PCG3DBand();
            PCG3DBand.DIAGSCALE = 1.0;
            PCG3DBand.DIRICHMULT = 1.0;
            pcg.initGeometryPropAxi(this.g.getAxinx(), this.g.getAxiny(), this.g.getAxinz(),
                    this.g.getAxidx() ,this.g.getAxidy(), this.g.getAxidz(),this.g.getAxiorx(), this.g.getAxiory(),this.g.getAxiorz(),
                    this.hconductancei, this.hconductancej, this.hconductancek, UNKNOWN, this.refDensity,
                    this.topdepth,this.h, this.actnum, this.overc_pres, this.density, this.densityPseudoSourcei, this.densityPseudoSourcej,
                    this.densityPseudoSourcek, this.rightHandSide);

        boolean USECONSTANTPRES = PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC).getDefaultValue() == 0;
        // Overrides the switch, so this solve always takes the constant-pressure initialiser.
        if (!USECONSTANTPRES) USECONSTANTPRES = true;

        boolean checkinactive=g.getWpContainer().checkInactive();
        if (USECONSTANTPRES) {
            pcg.initializeValPressureAxi(1.0);
        }else{
            pcg.initializeValPressure2(1.0);
        }

        pcg.setDefaultvalue(0.0);

        // The same discharge-mode rule as pcgpres.
        if(!checkinactive) { //only when wells are being used
            if (PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC).getDefaultValue() == 0) {
                this.calcmode = 2;
            } else {
                this.calcmode = 1;
            }
            this.g.getWpContainer().setDischargeMode(calcmode);
        }
        this.gpp.getBcContainer().clear();
        this.g.getWpContainer().initializeWellBC(this.gpp, this.NZ); // add qwells to bc_container (cellbc)
        pcg.initBCPressure(this.gpp.getBcContainer()); // add BC
        pcg.initializeDirichlet(null, USECONSTANTPRES);
        pcg.initializeDefaultValue();
        pcg.setDefaultvalue(0.0);
        pcg.setupstartvalue(this.prespcg);
        logger.debug("Start doPCG..");
        pcg.doPCG(1000, 1);
        logger.debug("ready");
        this.prespcg = pcg.getValues(false, this.prespcg);
        // output pressures

        pcg.getCalculatedWellDataAxi(this.gpp.getBcContainer(), this.g.getWpContainer(), this.prespcg);
        return this.prespcg;

    }

    /**
     * Makes the same solver calls as pcgpres, in the same order, on the normalised tensor diagonal
     * left by NormalizeK.
     */
    private double[][][] pcgpres27Point() {
        boolean isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue()==1;
        final double UNKNOWN = 1.2345E38;
        PCG3DBand pcg;
        if (isEclipseGridInput) {
            pcg = new PCG3DBandEclipse();
            PCG3DBand.DIAGSCALE = 1.0;
            PCG3DBand.DIRICHMULT = 1.0;
            PCG3DBandEclipse pcge = (PCG3DBandEclipse)pcg;

            pcge.initGeometryProp(this.g.getNx(), this.g.getNy(), this.g.getNz(),
                    this.g.getDx(), this.g.getDy(), this.g.getDxarray(), this.g.getDyarray(),this.g.getOrx(), this.g.getOry(),
                    this.hconductancei, this.hconductancej, this.hconductancek, UNKNOWN, this.refDensity,
                    this.topdepth,this.h, this.actnum, this.overc_pres, this.density, this.densityPseudoSourcei, this.densityPseudoSourcej,
                    this.densityPseudoSourcek, this.rightHandSide,
                    this.connectxmin, this.connectxplus, this.connectymin, this.connectyplus, this.connectzmin, this.connectzplus, this.actnumflow
                    , this.connectxmin_temp, this.connectxplus_temp, this.connectymin_temp, this.connectyplus_temp, this.connectzmin_temp, this.connectzplus_temp,this.actnumtemp);


        } else {
            pcg = new PCG3DBand();
            PCG3DBand.DIAGSCALE = 1.0;
            PCG3DBand.DIRICHMULT = 1.0;

            pcg.initGeometryProp(this.g.getNx(), this.g.getNy(), this.g.getNz(), this.g.getDx(), this.g.getDy(), this.g.getOrx(), this.g.getOry(),
                    this.hconductancei, this.hconductancej, this.hconductancek, UNKNOWN, this.refDensity,
                    this.topdepth,this.h, this.actnum, this.overc_pres, this.density, this.densityPseudoSourcei, this.densityPseudoSourcej,
                    this.densityPseudoSourcek, this.rightHandSide);
        }

        boolean USECONSTANTPRES = PropertyFactory.getProperty(AquiferProperties.ISWITCH_NOFLOWBC).getDefaultValue() == 0; //pressure constant or no flow BC


        if (USECONSTANTPRES) {
            pcg.initializeValPressure(1.0);
        }else{
            pcg.initializeValPressure2(1.0);
        }


        pcg.setDefaultvalue(0.0);
        boolean checkinactive=g.getWpContainer().checkInactive();
        if(!checkinactive) { //only when wells are being used
            if (PropertyFactory.getProperty(AquiferProperties.ISWITCH_PRESSURE_CALC).getDefaultValue() == 0) {
                this.calcmode = 2;
            } else {
                this.calcmode = 1;
            }
            this.g.getWpContainer().setDischargeMode(calcmode);
        }

        this.gpp.getBcContainer().clear();
        this.g.getWpContainer().initializeWellBC(this.gpp, this.NZ); // add qwells to bc_container (cellbc)
        pcg.initBCPressure(this.gpp.getBcContainer()); // add BC


        pcg.initializeDirichlet(null, USECONSTANTPRES);
        pcg.initializeDefaultValue();
        pcg.setDefaultvalue(0.0);
        pcg.setupstartvalue(this.prespcg);



        pcg.doPCG(1000, 1);
        logger.debug("ready");
        this.prespcg = pcg.getValues(false, this.prespcg);
        // output pressures
        pcg.getCalculatedWellData(this.gpp.getBcContainer(), this.g.getWpContainer(), this.prespcg);
        return this.prespcg;

    }




    /**
     * Picks the velocity routine in the same order as updateConducViscosity: connection-list grid,
     * then axisymmetric, then regular.
     */
    private void updatevel(final double[] fy) {
        boolean isEclipseGridInput = PropertyFactory.getProperty(AquiferProperties.IMASKGEOM).getDefaultValue()==1;

        if (isEclipseGridInput) {
            updatevelEclipse(fy);
        }else if (this.g.axisymmetricmodel==true){
            updatevelAxi(fy);
        } else {
            updatevelRegular(fy);
        }
    }

    /**
     * Regular-grid velocities from forward pressure differences. On the PCG path it also sums the
     * six face fluxes of each cell into massbal. It resets all outputs first, so inactive cells
     * end with 0 velocity and 0 balance.
     */
    private void updatevelRegular(final double[] fy) {
        this.velx = this.g.getVelx();
        this.vely = this.g.getVely();
        this.velz = this.g.getVelz();

        // Sum of vertical velocities, used only for the debug log.
        double velzsum = 0.0;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.velx[i][j][k] = 0;
                    this.vely[i][j][k] = 0;
                    this.velz[i][j][k] = 0;
                    this.massbal[i][j][k] = 0;

                    // v = -Kh/f * k * dPres/dl (f=viscosity in cP)
                    //hconductance = k*h
                    if (actnum[i][j][k] > 0) {
                        // Fixed true here and below, so only actnum and the layer test decide the
                        // branches.
                        boolean ok = true;

                        double t;
                        double txf;
                        double tyf;
                        double tzf;
                        // Without PCG, neighbours come straight from fy and massbal stays 0.
                        if (this.usepcg == false) {
                            t = fy[g.getM3rkIndex(this.icomponent, i, j, k)];
                            if (i < this.NX - 1) {
                                txf = fy[g.getM3rkIndex(this.icomponent, i + 1, j, k)];
                            } else {
                                txf = t;
                            }
                            if (j < this.NY - 1) {
                                tyf = fy[g.getM3rkIndex(this.icomponent, i, j + 1, k)];
                            } else {
                                tyf = t;
                            }
                            tzf = t;
                            if (k != (this.NZ - 1)) {
                                tzf = fy[g.getM3rkIndex(this.icomponent, i, j, k + 1)];
                            }
                        } else {
                            // On the last column or row, forward values stay equal to t, giving 0
                            // velocity on that face.
                            t = this.prespcg[i][j][k];
                            tyf = t;
                            txf = t;
                            double txb = t;
                            double tyb = t;
                            double tzb = t;
                            tzf = t;
                            if (i < this.NX - 1 ) {
                                txf = this.prespcg[i + 1][j][k];
                                // Forward faces use the face's own conductance minus the pseudo
                                // source; backward faces use the neighbour's face and add the
                                // source. Each face therefore counts with opposite sign in its two
                                // cells.
                                this.massbal[i][j][k] += this.hconductancei[i][j][k] * (txf - densityPseudoSourcei[i][j][k] - t);
                            }
                            if (j <  this.NY- 1 ) {
                                tyf = this.prespcg[i][j + 1][k];
                                this.massbal[i][j][k] += this.hconductancej[i][j][k] * (tyf - densityPseudoSourcej[i][j][k] - t);
                            }
                            if (k < this.NZ - 1 ) {
                                tzf = this.prespcg[i][j][k + 1];
                                this.massbal[i][j][k] += this.hconductancek[i][j][k] * (tzf - densityPseudoSourcek[i][j][k] - t);
                            }
                            if(i > 0) {
                                txb = this.prespcg[i-1][j][k];
                                this.massbal[i][j][k] += this.hconductancei[i-1][j][k] * ( txb + densityPseudoSourcei[i-1][j][k] - t);
                            }
                            if(j > 0) {
                                tyb = this.prespcg[i][j-1][k];
                                this.massbal[i][j][k] += this.hconductancej[i][j-1][k] * ( tyb + densityPseudoSourcej[i][j-1][k] - t);
                            }
                            if(k > 0) {
                                tzb = this.prespcg[i][j][k-1];
                                this.massbal[i][j][k] += this.hconductancek[i][j][k-1] * ( tzb + densityPseudoSourcek[i][j][k-1] - t);
                            }
                            // Example: a net inflow of 0.001 per second becomes 3.6 per hour.
                            this.massbal[i][j][k] = 3600.0 * this.massbal[i][j][k] ; // m3/s -> m3/hr

                        }

                        ok = true;

                        if (actnum[i][j][k] > 0 && ok) {

                            // Flux over the face width DY and the pore fraction. Example:
                            // conductance 2, difference -0.5, DY 100, porosity 0.2, ng 1 gives
                            // 1/20 = 0.05.
                            this.velx[i][j][k] = -(this.hconductancei[i][j][k] * (txf -densityPseudoSourcei[i][j][k] - t)) / (this.DY *this.porosity[i][j][k] * this.ng[i][j][k]);
                        } else {
                            this.velx[i][j][k] = 0;
                        }
                        if (actnum[i][j][k] > 0 && ok) {
                            // The j-face velocity divides by DX, the face width in that direction.
                            this.vely[i][j][k] = -(this.hconductancej[i][j][k] * (tyf -densityPseudoSourcej[i][j][k] - t)) / (this.DX *this.porosity[i][j][k] * this.ng[i][j][k]);
                        } else {
                            this.vely[i][j][k] = 0;
                        }
                        // The top layer gets 0 vertical velocity, since it has no k+1 face.
                        if (k < this.NZ - 1 && actnum[i][j][k] > 0) {
                            this.velz[i][j][k] = -(this.hconductancek[i][j][k] * (tzf -densityPseudoSourcek[i][j][k] - t) )/ (this.DX *this.porosity[i][j][k] * this.ng[i][j][k]);
                        } else {
                            this.velz[i][j][k] = 0;
                        }
                        velzsum += this.velz[i][j][k];

                    }
                }
            }
        }
        // Pushes the arrays back to the grid.
        this.g.setVelx(this.velx);
        this.g.setVely(this.vely);
        this.g.setVelz(this.velz);
        logger.debug("-------------------- VELZ SUM -------------" + velzsum);

    }

    /**
     * Axisymmetric velocities. DX becomes the ring width per cell and DY is 1. Mass balance uses
     * only radial and vertical faces, and volume fluxes skip the porosity and width divisors.
     */
    private void updatevelAxi(final double[] fy) {
        this.velx = this.g.getVelx();
        this.vely = this.g.getVely();
        this.velz = this.g.getVelz();
        Vfluxx = new double[NX][NY][NZ];
        Vfluxy = new double[NX][NY][NZ];
        Vfluxz = new double[NX][NY][NZ];

        double velzsum = 0.0;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    // DX and DY are inherited fields, so after this loop they hold the last cell's
                    // values for any later reader.
                    this.DX = this.g.getDx(i, j, k);
                    this.DY = 1.0;
                    this.velx[i][j][k] = 0;
                    this.vely[i][j][k] = 0;
                    this.velz[i][j][k] = 0;
                    this.Vfluxx[i][j][k] = 0;
                    this.Vfluxy[i][j][k] = 0;
                    this.Vfluxz[i][j][k] = 0;
                    this.massbal[i][j][k] = 0;

                    // v = -Kh/f * k * dPres/dl (f=viscosity in cP)
                    //hconductance = k*h
                    if (actnum[i][j][k] > 0) {
                        boolean ok = true;

                        double t;
                        double txf;
                        double tyf;
                        double tzf;
                        if (this.usepcg == false) {
                            t = fy[g.getM3rkIndex(this.icomponent, i, j, k)];
                            if (i < this.NX - 1) {
                                txf = fy[g.getM3rkIndex(this.icomponent, i + 1, j, k)];
                            } else {
                                txf = t;
                            }
                            if (j < this.NY - 1) {
                                tyf = fy[g.getM3rkIndex(this.icomponent, i, j + 1, k)];
                            } else {
                                tyf = t;
                            }
                            tzf = t;
                            if (k != (this.NZ - 1)) {
                                tzf = fy[g.getM3rkIndex(this.icomponent, i, j, k + 1)];
                            }
                        } else {
                            t = this.prespcg[i][j][k];
                            tyf = t;
                            txf = t;
                            double txb = t;
                            double tyb = t;
                            double tzb = t;
                            tzf = t;
                            // No j-direction fluxes enter massbal here.
                            if (i < this.NX - 1 ) {
                                txf = this.prespcg[i + 1][j][k];
                                this.massbal[i][j][k] += this.hconductancei[i][j][k] * (txf - densityPseudoSourcei[i][j][k] - t);
                            }
                            if (k < this.NZ - 1 ) {
                                tzf = this.prespcg[i][j][k + 1];
                                this.massbal[i][j][k] += this.hconductancek[i][j][k] * (tzf - densityPseudoSourcek[i][j][k] - t);
                            }
                            if(i > 0) {
                                txb = this.prespcg[i-1][j][k];
                                this.massbal[i][j][k] += this.hconductancei[i-1][j][k] * ( txb + densityPseudoSourcei[i-1][j][k] - t);
                            }
                            if(k > 0) {
                                tzb = this.prespcg[i][j][k-1];
                                this.massbal[i][j][k] += this.hconductancek[i][j][k-1] * ( tzb + densityPseudoSourcek[i][j][k-1] - t);
                            }
                            this.massbal[i][j][k] = 3600.0 * this.massbal[i][j][k] ; // m3/s -> m3/hr

                        }

                        ok = true;

                        if (actnum[i][j][k] > 0) {
                            if (ok){
                            this.velx[i][j][k] = -(this.hconductancei[i][j][k] * (txf -densityPseudoSourcei[i][j][k]  - t)) / (this.DY*this.porosity[i][j][k] * this.ng[i][j][k]);
                            }
                            // Volume flux keeps the conductance times the difference, divided only
                            // by net-to-gross.
                            this.Vfluxx[i][j][k] = -(this.hconductancei[i][j][k] * (txf -densityPseudoSourcei[i][j][k] - t)) / (this.ng[i][j][k]);
                        }
                        if (actnum[i][j][k] > 0) {
                            if (ok) {
                                this.vely[i][j][k] = -(this.hconductancej[i][j][k] * (tyf - densityPseudoSourcej[i][j][k] - t)) / (this.DX * this.porosity[i][j][k] * this.ng[i][j][k]);

                            }
                            // The tangential volume flux is always 0 in this model.
                            this.Vfluxy[i][j][k]=0;
                        }

                        if (k < this.NZ - 1 && actnum[i][j][k] > 0) {
                            this.velz[i][j][k] = -(this.hconductancek[i][j][k] * (tzf - densityPseudoSourcek[i][j][k] - t) )/ (this.DX *this.porosity[i][j][k] * this.ng[i][j][k]);
                            // Only cells below the top layer get a vertical volume flux; the top
                            // layer keeps the 0 from the reset.
                            this.Vfluxz[i][j][k] = -(this.hconductancek[i][j][k] * (tzf - densityPseudoSourcek[i][j][k] - t) )/(this.ng[i][j][k]);

                        }
                        velzsum += this.velz[i][j][k];

                    }
                }
            }
        }
        this.g.setVelx(this.velx);
        this.g.setVely(this.vely);
        this.g.setVelz(this.velz);
        logger.debug("-------------------- VELZ SUM -------------" + velzsum);
        // Hands the three flux arrays to the inherited setVolumeflux after all cells are done.
        setVolumeflux(this.Vfluxx, this.Vfluxy, this.Vfluxz);

    }





    /**
     * Connection-list velocities. It uses actnumflow as the activity mask and the connect arrays
     * for neighbour indices. Forward links count only when greater than 0, backward links when 0
     * or more.
     */
    private void updatevelEclipse(final double[] fy) {
        this.velx = this.g.getVelx();
        this.vely = this.g.getVely();
        this.velz = this.g.getVelz();

        double velzsum = 0.0;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.velx[i][j][k] = 0;
                    this.vely[i][j][k] = 0;
                    this.velz[i][j][k] = 0;
                    this.massbal[i][j][k] = 0;


                    // v = -Kh/f * k * dPres/dl (f=viscosity in cP)
                    //hconductance = k*h



                    if (actnumflow[i][j][k] > 0) {
                        boolean ok = true;

                        double t;
                        double txf;
                        double tyf;
                        double tzf;
                        // The non-PCG path uses the connect indices without the link test, so they
                        // must be valid array indices there.
                        if (this.usepcg == false) {
                            t = fy[g.getM3rkIndex(this.icomponent, i, j, k)];
                            if (i < this.NX - 1) {
                                int iPlusOne = (int)connectxplus[i][j][k];
                                txf = fy[g.getM3rkIndex(this.icomponent, iPlusOne, j, k)];
                            } else {
                                txf = t;
                            }
                            if (j < this.NY - 1) {
                                int jPlusOne = (int)connectyplus[i][j][k];
                                tyf = fy[g.getM3rkIndex(this.icomponent, i, jPlusOne, k)];
                            } else {
                                tyf = t;
                            }
                            tzf = t;
                            if (k != (this.NZ - 1)) {
                                int kPlusOne = (int)connectzplus[i][j][k];
                                tzf = fy[g.getM3rkIndex(this.icomponent, i, j, kPlusOne)];
                            }
                        } else {
                            t = this.prespcg[i][j][k];
                            tyf = t;
                            txf = t;
                            double txb = t;
                            double tyb = t;
                            double tzb = t;
                            tzf = t;

                            // A missing forward link leaves txf = t, so that face adds nothing to
                            // massbal or velx.
                            if (i < this.NX - 1) {
                                int iPlusOne = (int)connectxplus[i][j][k];
                                if (iPlusOne > 0) {
                                    txf = this.prespcg[iPlusOne][j][k];
                                    this.massbal[i][j][k] += this.hconductancei[i][j][k] * (txf - densityPseudoSourcei[i][j][k] - t);}
                            }
                            if (j < this.NY - 1) {
                                int jPlusOne = (int)connectyplus[i][j][k];
                                if (jPlusOne > 0) {
                                    tyf = this.prespcg[i][jPlusOne][k];
                                    this.massbal[i][j][k] += this.hconductancej[i][j][k] * (tyf - densityPseudoSourcej[i][j][k] - t);
                                }}
                            if (k < this.NZ - 1) {
                                int kPlusOne = (int)connectzplus[i][j][k];
                                if (kPlusOne > 0) {
                                    tzf = this.prespcg[i][j][kPlusOne];
                                    this.massbal[i][j][k] += this.hconductancek[i][j][k] * (tzf - densityPseudoSourcek[i][j][k] - t);
                                }}
                            // Backward faces read the conductance stored at the linked cell,
                            // matching where the forward pass stored it.
                            if(i > 0) {
                                int iMinOne = (int)connectxmin[i][j][k];
                                if (iMinOne >= 0) {
                                    txb = this.prespcg[iMinOne][j][k];
                                    this.massbal[i][j][k] += this.hconductancei[iMinOne][j][k] * ( txb + densityPseudoSourcei[iMinOne][j][k] - t);
                                }}
                            if(j > 0) {
                                int jMinOne = (int)connectymin[i][j][k];
                                if (jMinOne >= 0) {
                                    tyb = this.prespcg[i][jMinOne][k];
                                    this.massbal[i][j][k] += this.hconductancej[i][jMinOne][k] * ( tyb + densityPseudoSourcej[i][jMinOne][k] - t);
                                }}
                            if(k > 0) {
                                int kMinOne = (int)connectzmin[i][j][k];
                                if (kMinOne >= 0) {
                                    tzb = this.prespcg[i][j][kMinOne];
                                    this.massbal[i][j][k] += this.hconductancek[i][j][kMinOne] * ( tzb + densityPseudoSourcek[i][j][kMinOne] - t);
                                }}
                            this.massbal[i][j][k] = 3600.0 * this.massbal[i][j][k] ; // m3/s -> m3/hr
                        }

                        ok = true;

                        // Same velocity formulas as the regular grid, with the linked neighbour
                        // values chosen above.
                        if (actnumflow[i][j][k] > 0 && ok) {
                            this.velx[i][j][k] = -(this.hconductancei[i][j][k] * (txf -densityPseudoSourcei[i][j][k] - t)) / (this.DY *this.porosity[i][j][k] * this.ng[i][j][k]);
                        } else {
                            this.velx[i][j][k] = 0;
                        }
                        if (actnumflow[i][j][k] > 0 && ok) {
                            this.vely[i][j][k] = -(this.hconductancej[i][j][k] * (tyf -densityPseudoSourcej[i][j][k] - t)) / (this.DX *this.porosity[i][j][k] * this.ng[i][j][k]);
                        } else {
                            this.vely[i][j][k] = 0;
                        }
                        if (k < this.NZ - 1 && actnumflow[i][j][k] > 0) {
                            this.velz[i][j][k] = -(this.hconductancek[i][j][k] * (tzf -densityPseudoSourcek[i][j][k] - t) )/ (this.DX *this.porosity[i][j][k] * this.ng[i][j][k]);

                        } else {
                            this.velz[i][j][k] = 0;
                        }
                        velzsum += this.velz[i][j][k];


                    }
                }
            }
        }
        this.g.setVelx(this.velx);
        this.g.setVely(this.vely);
        this.g.setVelz(this.velz);
        logger.debug("-------------------- VELZ SUM -------------" + velzsum);

    }


    /**
     * Derivative evaluation called by the integrator. It fills the pressure slots of fy with
     * dP/dt, and in PCG mode these are all 0.
     */
    @Override
    public void f(double[] fy) {
        // Temperature, properties, conductances and the PCG solve are refreshed only on the first
        // call after prepf.
        if (this.firstpassafterprepf) {
            super.updateModelledTemperature(fy);
            this.prespcg = updateConducViscosity(fy);
            this.firstpassafterprepf = false;
        }

        // Velocities must be current before super.f, since the temperature step reads them.
        updatevel(fy);
        // The parent fills the temperature slots of fy; the loops below touch only the pressure
        // slots.
        super.f(fy);
        // Clears the derivative buffer; in PCG mode it stays 0.
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    this.pres[i][j][k] = 0.0;
                }
            }
        }

        double rxf = 1;
        double rxb = 1;
        double ryf = 1;
        double ryb = 1;
        CellBC cbc = null;

        // Explicit finite-difference pressure derivative, used only when the steady-state PCG mode
        // is off.
        if (this.usepcg == false) {
            for (int i = 0; i < this.NX; i++) {
                for (int j = 0; j < this.NY; j++) {
                    for (int k = 0; k < this.NZ; k++) {

                        cbc = this.cellBC[i][j][k]; // status of this cell

                        int ncount = this.g.getM3rkIndex(this.icomponent, i, j, k);
                        double t = fy[ncount];
                        // Outside the grid, neighbours default to the component's default value,
                        // which the clamped ib and jb faces then use.
                        double txf = this.gpp.getDefaultvalue();
                        double txb = this.gpp.getDefaultvalue();
                        double tyf = this.gpp.getDefaultvalue();
                        double tyb = this.gpp.getDefaultvalue();

                        // At i = 0 or j = 0 the backward face reuses the cell's own conductance,
                        // paired with the default neighbour value.
                        int ib = Math.max(0, i - 1);
                        int jb = Math.max(0, j - 1);
                        if (i != 0) txb = fy[g.getM3rkIndex(this.icomponent, i - 1, j, k)];
                        if (j != 0) tyb = fy[g.getM3rkIndex(this.icomponent, i, j - 1, k)];
                        if (i != this.NX - 1) txf = fy[g.getM3rkIndex(this.icomponent, i + 1, j, k)];
                        if (j != this.NY - 1) tyf = fy[g.getM3rkIndex(this.icomponent, i, j + 1, k)];

                        // BC slots used here: 0 fixes the cell, 1 to 4 set flux on the x-back,
                        // x-front, y-back and y-front faces, 7 adds a source and 8 also fixes the
                        // cell.
                        if (cbc != null) {

                            // A slot-0 condition gives dP/dt = 0, so the cell keeps its pressure.
                            if (cbc.getTypes()[0] != null) {
                                this.pres[i][j][k] = 0.0;
                            } else {
                                if (cbc.getTypes()[1] != null) {
                                    // Turns a flux into a ghost neighbour value. Example: flux
                                    // 0.01, DX 100, conductivity 2 gives txb = t + 0.5.
                                    txb = t + cbc.getTypes()[1].getValue() * this.DX / (RATIOPERMX * getConducXY(i, j, k, this.permx) * rxb);
                                }
                                if (cbc.getTypes()[3] != null) {
                                    tyb = t + cbc.getTypes()[3].getValue() * this.DY / (RATIOPERMY * getConducXY(i, j, k, this.permy) * ryb);

                                }
                                if (cbc.getTypes()[2] != null) {
                                    txf = t + cbc.getTypes()[2].getValue() * this.DX / (RATIOPERMX * getConducXY(i, j, k, this.permx) * rxf);

                                }
                                if (cbc.getTypes()[4] != null) {
                                    tyf = t + cbc.getTypes()[4].getValue() * this.DY / (RATIOPERMY * getConducXY(i, j, k, this.permy) * ryf);

                                }
                                // dP/dt is storage times the net flux from the four horizontal
                                // faces; vertical faces are not part of this explicit scheme.
                                this.pres[i][j][k] = this.overc_pres[i][j][k] *
                                        (this.hconductancei[i][j][k] * (txf - t) - this.hconductancei[ib][j][k] * (t - txb) +
                                                this.hconductancej[i][j][k] * (tyf - t) - this.hconductancej[i][jb][k] * (t - tyb)
                                        );



                                // The slot-7 value is multiplied by h·dx·dy to give a volume rate
                                // before storage scaling.
                                if (cbc.getTypes()[7] != null) {
                                        double q = cbc.getTypes()[7].getValue();
                                        q *= this.h[i][j][k] * this.g.getDx()* this.g.getDy();
                                        this.pres[i][j][k] += this.overc_pres[i][j][k] * q;
                                }
                                // Evaluated last, so a slot-8 condition overrides the flux and
                                // source terms above.
                                if (cbc.getTypes()[8] != null) {

                                      this.pres[i][j][k] = 0.0;

                                }



                            }
                        } else {
                            // An interior cell with no BC gets the same four-face balance.
                            this.pres[i][j][k] = this.overc_pres[i][j][k] *
                                    (this.hconductancei[i][j][k] * (txf - t) - this.hconductancei[ib][j][k] * (t - txb) +
                                            this.hconductancej[i][j][k] * (tyf - t) - this.hconductancej[i][jb][k] * (t - tyb)
                                    );


                        }


                    }
                }
            }
        }

        // Clears the pressure slots in both fy and M3rk.ty before writing, so no stale value
        // remains for any cell.
        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    final int ncount = this.g.getM3rkIndex(this.icomponent, i, j, k);
                    M3rk.ty[ncount] = 0.0;
                    fy[ncount] = 0.0;
                }
            }
        }


        // Largest absolute pressure derivative, used only for the periodic log.
        double maxdt = 0.0;

        for (int i = 0; i < this.NX; i++) {
            for (int j = 0; j < this.NY; j++) {
                for (int k = 0; k < this.NZ; k++) {
                    if (Math.abs(this.pres[i][j][k]) > maxdt) maxdt = Math.abs(this.pres[i][j][k]);
                    final int ncount = this.g.getM3rkIndex(this.icomponent, i, j, k);
                    // M3rk.ty mirrors fy for the pressure component.
                    fy[ncount] = this.pres[i][j][k];
                    M3rk.ty[ncount] = fy[ncount];
                }
            }
        }


        // Logs every 100th step count in M3rk.info[4].
        if (M3rk.info[4] % 100 == 0) {
            logger.debug(" f(   PRESSURE)  + time " + this.m3rk.x / this.m3rk.fys + "  " + fy.length + "  " + this.m3rk.getGeom().maxnodes + "   max DTdt : " + maxdt );
            if (Double.isNaN(this.m3rk.x)) {
                logger.debug("shoould not reach this");
            }
        }

    }

    /**
     * Empty override, so this tool changes no geometry per step.
     */
    @Override
    public void updategeom(double timepres, double dtsec) {
    }

    /**
     * Empty override, like updategeom.
     */
    @Override
    public void updategeomm3rk(double timepres, double dtsec) {
    }




    /**
     * Face-averaged velocities shared across instances, filled by finfinish.
     */
    static public double[][][] finvelx = null;
    static public double[][][] finvely = null;
    static public double[][][] finvelz = null;



    /**
     * End-of-step output in PCG mode. It publishes the solved pressure to the grid and to
     * IMODELPRESSURE, then replaces the velocities with face averages.
     */
    @Override
    public void finfinish() {
        // Nothing happens without PCG, so velocities keep their cell values.
        if (this.usepcg){
            // Fetches the IMODELPRESSURE values so they can be overwritten with prespcg below.
            modelpres = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE), modelpres);
            finvelx = new double[NX][NY][NZ];
            finvely = new double[NX][NY][NZ];
            finvelz = new double[NX][NY][NZ];
            for (int i = 0; i < this.NX; i++) {
                for (int j = 0; j < this.NY; j++) {
                           for (int k = 0; k < this.NZ; k++) {
                               final int ncount = this.g.getM3rkIndex(this.icomponent, i, j, k);
                                // The solved pressure goes into the geotherm slot of each cell's
                                // integrator index.
                                this.m3rk.getGeom().geotherm[ncount] = this.prespcg[i][j][k];
                                modelpres[i][j][k] = this.prespcg[i][j][k];
                               this.g.setProductionTemperatureFromPressure(this.prespcg, this.hconductancei, this.hconductancej, this.actnum, this.gpp.getBcContainer());

                         }
                }

            }

            // Each face value averages the two adjacent cell velocities and divides by a length.
            // The source and target arrays differ, so the loop direction does not change the
            // result.
            for (int i = this.NX-1; i >=0 ; i--) {
                for (int j = this.NY-1; j >=0; j--) {
                    for (int k = this.NZ-1; k >=0 ; k--) {


                            // Example: velx 0.4 and 0.2 with h 10 gives 0.5·0.6/10 = 0.03.
                            if ( i < this.NX-1 ) finvelx[i + 1][j][k] = 0.5 * (this.velx[i + 1][j][k] + this.velx[i][j][k]) / h[i][j][k];
                            if ( j < this.NY-1 ) finvely[i][j+1][k] = 0.5* (this.vely[i][j+1][k]+this.vely[i][j][k]) / h[i][j][k];
                            // The vertical average divides by DY instead of h.
                            if ( k < this.NZ-1 ) finvelz[i][j][k+1] = 0.5* (this.velz[i][j][k+1]+this.velz[i][j][k]) / this.DY;
                        }
                    }
                }
        // Every cell of the i=0 plane (for x) and of the j=0 plane (for y) is copied from index 1.
        // When NX or NY is 1 it keeps the 0 from allocation.
        for (int k = this.NZ-1; k >=0; k--) {
            for (int j = 0; j < this.NY; j++) if ( this.NX>1 ) finvelx[0][j][k] = finvelx[1][j][k] ;
            for (int i = 0; i < this.NX; i++) if ( this.NY>1 ) finvely[i][0][k] = finvely[i][1][k] ;
        }
        // The bottom plane copies layer 1; a single-layer grid gets 0.
        for (int i = this.NX-1; i >=0; i--) {
            for (int j = this.NY-1; j >=0; j--) {
                if (this.NZ==1) finvelz[i][j][0] = 0;
                else finvelz[i][j][0] = finvelz[i][j][1] ;
            }
        }
        // Copies the face averages back into the velocity arrays, so later readers of velx, vely
        // and velz see averaged values.
        for (int i = this.NX-1; i >=0 ; i--) {
            for (int j = this.NY-1; j >=0; j--) {
                for (int k = this.NZ-1; k >=0 ; k--) {
                    this.velx[i][j][k]=finvelx[i][j][k];
                    this.vely[i][j][k]=finvely[i][j][k];
                    this.velz[i][j][k]=finvelz[i][j][k];
                }
            }
        }

        } // of usepcg

    }


    /**
     * Writes the input property grids to dir under fixed base names, in the format chosen by
     * iformat.
     */
    public static void outputProp(String dir, BaseModelGrid g, int iformat) {
        PropertyFactory.write(AquiferProperties.IAQUIFERDEPTH,dir, "topdepth", g, iformat);
        PropertyFactory.write(AquiferProperties.IACTNUM,dir, "actnum", g, iformat);
        PropertyFactory.write(AquiferProperties.ITHICKNESS,dir, "thickness", g, iformat);
        PropertyFactory.write(AquiferProperties.IPOROSITY,dir, "porosity", g, iformat);
        PropertyFactory.write(AquiferProperties.ING,dir, "ng", g, iformat);
        PropertyFactory.write(AquiferProperties.IINITIALTEMPERATURE, dir, "temp_init", g, iformat);
        PropertyFactory.write(AquiferProperties.ICALC_RANFACTORS, dir, "ranfactors", g, iformat);
        PropertyFactory.write(AquiferProperties.IPERMEABILITYI, dir, "permx", g, iformat);
        PropertyFactory.write(AquiferProperties.IPERMEABILITYJ, dir, "permy", g, iformat);
        PropertyFactory.write(AquiferProperties.IPERMEABILITYK, dir, "permz", g, iformat);

    }

    /**
     * Standalone run on an axisymmetric grid with 10 layers around one well. Properties must
     * be instantiated before any getProperty call.
     */
    public static void calculate3D() throws ProcessException, IOException {

        // The integrator is built first, since the tool's constructor needs it.
        M3rk m = new M3rk(0.001);

        FtoolGrid3DaxiGAPres ftool = new FtoolGrid3DaxiGAPres(m);


        String dir = "C:\\Users\\Public\\wees\\data\\tests\\aquifer\\";


        // Both the model and initial temperatures default to this value.
        double temperature = 65;
        double starttime = 0.0;
        int IMODELGEOM = 3;
        // Geometry code 3 is passed to instantiateProperties before any property lookup below.
        AquiferProperties.instantiateProperties(IMODELGEOM);

        Property pmodel = PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE);
        pmodel.setDefaultValue(temperature);
        Property pinitial = PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE);
        pinitial.setDefaultValue(temperature);
        // Temperature component; it is added to the container first, so it takes index 0, which
        // getTemp reads.
        GAPropertiesTemp gp = new GAPropertiesTemp(pmodel,pinitial);

        pmodel = PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE);
        pmodel.setDefaultValue(0);
        pinitial = PropertyFactory.getProperty(AquiferProperties.IINITIALPRESSURE);
        pinitial.setDefaultValue(0);
        // Pressure component with zero defaults, added second, so it takes index 1 as icomponent
        // expects.
        GAPropertiesPres gpp = new GAPropertiesPres(pmodel,pinitial);






        ModelComponentContainer mcc = new ModelComponentContainer();

        mcc.add(gp);
        mcc.add(gpp);

        double thickness = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getDefaultValue();
        final int nlayers = 10;
        // Example: a thickness default of 100 gives 5·100/10 = 50 per layer.
        double layerthickness = 5.0*thickness / nlayers;



        // 100 rings around a single well, widths 1 m growing by 1.1 up to 50 m; the aquifer is
        // layers 4 and 5.
        Grid3Daxi g = new Grid3Daxi(mcc, starttime, 100, nlayers, 0.08960000000000001, 1.0, 1.1, 50.0, layerthickness, 4, 6, 1.0);

       // The layer thickness replaces the default, so per-cell h reads as one layer.
       PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).setDefaultValue(layerthickness);


        // The geometry is registered before values are initialised.
        PropertyFactory.updateGeometry(g);
        g.initializeValues();



        // The injector carries 40/900 m3/s into the aquifer layers 4 and 5.
        WellPerforation wp1 = new WellPerforation(40.0/9e2,30,60,0.08960000000000001,g);

        g.addWellPerforation(wp1);

        // Well BCs are set for both components, temperature first.
        g.getWpContainer().initializeWellBC(gp, g.getNz());
        g.getWpContainer().initializeWellBC(gpp, g.getNz());
        g.calculateVelfromWP(1);


        // BCs and velocity use are set before the tool is added and steps run.
        g.initializeBC();
        g.setUseVelocities(true);

        m.addftool(ftool);

        Step s = new Step();
        double[][][] val = null;



        // Runs 11 steps at it = 0, 5, …, 50, passing it as both step bounds.
        for (int it = 0; it <= 50 ; it += 5){
            s.update(g, g.timepres, it, it, ftool.id);
            m.dostepForward(s, g);


        // Temperature and pressure files carry the step in their name; velocity files keep fixed
        // names and are overwritten each step.
        Voxet v = PropertyFactory.getVoxet(dir, "temp" + it, g, g.getVoxetValues(false, 0, val));
        VoxetWriter.write(v);
        v = PropertyFactory.getVoxet(dir, "pres" + it, g, g.getVoxetValues(false, ftool.icomponent, val));
        VoxetWriter.write(v);
        v = PropertyFactory.getVoxet(dir, "velx",  g,  g.getVelx());
        VoxetWriter.write(v);
        v = PropertyFactory.getVoxet(dir, "vely",  g,  g.getVely());
        VoxetWriter.write(v);
        v = PropertyFactory.getVoxet(dir, "velz",  g,  g.getVelz());
        VoxetWriter.write(v);
            // Reads the current model temperatures for the well output below.
            double[][][] tempgrid = null;
            tempgrid = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE), tempgrid);


            // it == 0 marks the first write, and the tool's public property arrays supply the well
            // values.
            g.outputWellsTempPres(mcc.size(), it == 0, it, gpp.getBcContainer(), ftool.viscosity, ftool.density, ftool.salinity,tempgrid,ftool.totalpres, null);
        }
        // Writes the collected well records once, after all steps.
        g.outputWells2File(dir);




        // Also writes the input properties in format 0.
        outputProp(dir, g,0);

    }

    public static void main(String[] args) {
        try{
            calculate3D();
        } catch (Exception e) {
            // Wraps checked exceptions so main can rethrow them unchecked.
            throw new RuntimeException(e);
        }
    }



}
