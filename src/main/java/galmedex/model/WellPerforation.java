/*
 * Turns one well perforation (location, rate or pressure, injection temperature, radius and skin)
 * into boundary conditions for the temperature and pressure model components, then records the
 * well's results at each output time. A constructor or init ties the well to a grid, snaps it to a
 * cell centre and computes the wetted well area and wellbore velocity. getBC, getBCnz, getBCAXI
 * and getBCAXIRest then build per-layer ModelBCs through the weight, source, hwell and hydrostatic
 * helpers, adding each one to the component and to this well's own containers. setOutputTime must
 * run before the setOutput calls of the same step, because it advances the row index that they
 * fill. The pressure-BC containers carry state from BC creation to output weighting. Every
 * property read goes either to PropertyFactory or to dynamicProps.
 */
package galmedex.model;

import galmedex.model.model1d.Grid1D;
import galmedex.model.model2d.Grid2Dregular;
import galmedex.model.model3d.Grid3Daxi;
import galmedex.model.model3d.Grid3Dregular;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AquiferProperties;
import properties.DynamicAquiferProperties;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.ViscosityMode;
import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.jaldavo.CompdatLine;
import tno.geoenergy.data.jaldavo.JaldavoWell;
import tno.geoenergy.data.jaldavo.WiCalc;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.WellStringProperty;

/**
 * Converts well perforation production and injection to boundary conditions (BC) of the model components.
 */

public class WellPerforation {

    private static final Logger logger = LoggerFactory.getLogger(WellPerforation.class);
    /**
     * Well label used in the output file name and in the ATES summary names.
     */
    String wellName;
    /**
     * Well coordinates; the grid-aware constructors and init replace them with the centre of the
     * cell that contains them.
     */
    double x, y;
    /**
     * Identifier written as the first argument of every ModelBC this well creates.
     */
    int id;

    /**
     * Temperature BCs added by this well in the latest BC pass; getBC clears it at the start of
     * each pass.
     */
    ModelBCContainer bcTempContainer = new ModelBCContainer();
    /**
     * Pressure BCs from the latest pass. setOutput weights cell values by these BCs, and getBC
     * rescales their values by their cwc shares.
     */
    ModelBCContainer bcPresContainer = new ModelBCContainer();
    /**
     * The previous non-empty set of pressure BCs. setOutput falls back to it when the current set
     * is empty, for example when no pressure BC was created in the latest pass.
     */
    ModelBCContainer bcReferencePresContainer = new ModelBCContainer();
    /**
     * When null, properties are read from the PropertyFactory global properties; otherwise from
     * this object. The 2D, 1D and axisymmetric constructors and getHwellBCAxi read PropertyFactory
     * in either case.
     */
    DynamicAquiferProperties dynamicProps = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    // location in the grid
    int icell = 0, jcell = 0;
    /**
     * pwell is the prescribed well pressure, times scale, for HWELL (type 8) and getPresBC (type
     * 0) BCs. skin goes into the well-index calculation.
     */
    double pwell = 0., skin = 0.;
    /**
     * Q is the volumetric rate. Positive Q counts as injection: temperature BCs need Q > 0, and
     * getNiceWellname labels Q >= 0 as "[inj]". scale multiplies every rate and pressure value
     * written into a BC. areawell and vwellbore feed getStreamlineVelocity.
     */
    double rwell = 0., vwellbore = 0., areawell = 0., Q = 0., scale = 1.0;
    // The top and bottom layer number can be provided by the user (kstart and kend) or calculated ('nz'-dependent)
    int kstart = -1, kend = -1;

    public double getNewPcell() {
        return newPcell;
    }

    public void setPwell(double pwell) {
        this.pwell = pwell;
    }

    /**
     * newPcell holds -1 until setNewPcell is called. Q_calculated and pwell_calculated are set
     * from outside; they feed output columns 4 and 6 and the absolute-pressure list.
     */
    double newPcell = -1.0, Q_calculated = 0.0, pwell_calculated = 0.0;

    public double getQ() {
        return Q;
    }

    /**
     * Temperature BCs are created only while this is above 0.
     */
    double injectiontemp = 0.0;
    /**
     * Grid the well lives in; its cell sizes and axisymmetric flag drive the BC formulas.
     */
    ModelGrid g = null;
    /**
     * Row capacity of outputVal. A call to setOutputTime that reaches row NOUTPUTMAX throws
     * ArrayIndexOutOfBoundsException.
     */
    final int NOUTPUTMAX = 10000;
    /**
     * Discharge modes: HWELL gives type 8 fixed-pressure BCs, SOURCE gives type 7 rate BCs, and
     * INACTIVE makes getBCnz and getBCAXI add no pressure BC.
     */
    public final static int HWELL=1, SOURCE=2, INACTIVE=3;
    /**
     * Number of output columns added on top of the grid component count: time and well results.
     */
    private final static int NCATAGORIES = 9;
    /**
     * Rate that getBC uses instead of Q for an INACTIVE well, so that the weighting still has a
     * non-zero flow.
     */
    public final static double TINYFLOW=1e-8;
    /**
     * Every constructor and init resets this to SOURCE, so call setDischargemode after them.
     */
    int dischargemode=SOURCE;

    public int getDischargemode() {
        return dischargemode;
    }

    public void setDischargemode(int dischargemode) {
        this.dischargemode = dischargemode;
    }

    /**
     * Smallest distance seen by getPressure. It only ever decreases, so from its initial 0 it
     * stays 0 unless setMindist raises it.
     */
    double mindist = 0.0;
    /**
     * Current output row. It stays -1 until the first setOutputTime call.
     */
    int noutput = -1;
    /**
     * One row per output time. Column 0 is the time, columns 1–10 hold temperature, relative
     * pressure, pwell, pwell_calculated, Q and Q_calculated in m3/h, viscosity, density, cp and
     * salinity.
     */
    double [][] outputVal = null;
    /**
     * Set true only by the Grid3Daxi constructor; the BC methods branch on g.axisymmetricmodel
     * instead.
     */
    boolean axisymmetricmodel = false;
    /**
     * Hydrostatic pressure in bar per cell. Only the Grid3Daxi constructor fills it, and
     * getPresBCHydrostatic reads it, so the hydrostatic BCs need that constructor.
     */
    double [][][] hydrostaticpressure;

    // Flow rate, temperature and absolute pressure per output time step
    public List<Double> timeStepFlowRates = new ArrayList<>();
    public List<Double> timeStepTemperatures = new ArrayList<>();
    public List<Double> timeStepAbsPressures = new ArrayList<>();

    public void setWellName(String wellName) {
        this.wellName = wellName;
    }

    /**
     * Stores the well data without a grid. One of the init methods must run before any BC or
     * output call, because g, icell, jcell and outputVal are set there.
     */
    public WellPerforation(double x, double y, double volrate, double pwell, double rwell, double skin){
        this.x=x;
        this.y=y;
        this.rwell=rwell;
        this.skin=skin;
        this.Q=volrate;
        this.pwell=pwell;

        timeStepFlowRates = new ArrayList<>();
        timeStepTemperatures = new ArrayList<>();
        timeStepAbsPressures = new ArrayList<>();
    }

    /**
     * Ties the well to a 2D grid. The well area uses the porosity and thickness of the single cell
     * that contains the well.
     */
    public void init(double injectiontemp, Grid2Dregular g) {
        this.g = g;
        icell=g.getIcell(x);
        jcell=g.getJcell(y);
        x = g.getX(icell);
        y = g.getY(jcell);

        logger.debug("modified well location "+x+" "+y);
        double [][] porosity;
        double [][] h;
        if (this.dynamicProps == null) {
            porosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY));
            h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS));
        } else {
            porosity = PropertyFactory.getValues(this.dynamicProps.porosityProp);
            h = PropertyFactory.getValues(this.dynamicProps.thicknessProp);
        }

        // Wetted well area is 2π·rwell·porosity·thickness. For example, rwell 0.1, porosity 0.2
        // and h 50 give 2π ≈ 6.283 m², and Q = 0.01 then gives vwellbore ≈ 0.00159.
        areawell = 2.*Math.PI*rwell*porosity[icell][jcell]
                *h[icell][jcell];
        vwellbore = Q/areawell;
        this.injectiontemp = injectiontemp;
        dischargemode = SOURCE;
        // One column per grid component plus NCATAGORIES, so the column layout that setOutput uses
        // fits.
        outputVal = new double[NOUTPUTMAX][g.getGpContainer().size()+NCATAGORIES];
    }

    // init_Obsolete: as init, but using Grid3Dregular-specific per-layer values getValue(icell,jcell,k)
    public void init_Obsolete(double injectiontemp, Grid3Dregular g){

        // Same role as the 2D init, but the well area sums over every layer of the well's column.
        this.g = g;
        icell=g.getIcell(x);
        jcell=g.getJcell(y);
        x = g.getX(icell);
        y = g.getY(jcell);
        logger.debug("modified well location " + x + " " + y);
        int nz = g.getNz();
        double[] porosity = new double[nz];
        double[] h = new double [nz];
        double[] actnum = new double[nz];
        double hsum=0.0;
        areawell=0;
        for (int k=0;k < nz; k++){
            if (this.dynamicProps == null) {
                porosity[k] = PropertyFactory.getProperty(AquiferProperties.IPOROSITY).getValue(icell, jcell, k);
                h[k] = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell, k);
                actnum[k] = PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);
            } else {
                porosity[k] = this.dynamicProps.porosityProp.getValue(icell, jcell, k);
                h[k] = this.dynamicProps.thicknessProp.getValue(icell, jcell, k);
                actnum[k] = this.dynamicProps.actnumProp.getValue(icell, jcell, k);
            }
            // Inactive layers (actnum <= 0) add nothing to the well area.
            if (actnum[k] > 0.0) {
                hsum +=h[k];
                areawell += 2.*Math.PI*rwell*porosity[k]*h[k];
            }
        }

        // Uses the Q stored earlier, so Q must be set before this call.
        vwellbore = Q/areawell;
        this.injectiontemp = injectiontemp;
        dischargemode = SOURCE;
        outputVal = new double[NOUTPUTMAX][g.getGpContainer().size()+NCATAGORIES];
    }

    /**
     * Only Q and the injection temperature change here. areawell and vwellbore keep the values
     * computed at construction or init, so getStreamlineVelocity still uses the earlier rate.
     */
    public void updateWellPerforation(double volrate, double injectiontemp) {
        this.Q=volrate;
        this.injectiontemp = injectiontemp;
    }

    /**
     * Grid-aware 2D constructor with zero skin. Porosity and thickness always come from
     * PropertyFactory.
     */
    public WellPerforation(double x, double y, double volrate,double injectiontemp, double pwell, double rwell, Grid2Dregular g){

        this.x=x;
        this.y=y;
        this.rwell=rwell;
        this.skin=0.0;
        this.Q=volrate;
        this.pwell=pwell;

        this.g = g;
        icell=g.getIcell(x);
        jcell=g.getJcell(y);
        this.x = g.getX(icell);
        this.y = g.getY(jcell);
        logger.debug("modified well location "+x+" "+y);
        double [][] porosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY));
        double [][] h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS));
        areawell = 2.*Math.PI*rwell*porosity[icell][jcell]*h[icell][jcell];
        vwellbore = volrate/areawell;
        this.injectiontemp = injectiontemp;
        dischargemode = SOURCE;
        outputVal = new double[NOUTPUTMAX][g.getGpContainer().size()+NCATAGORIES];
    }

    /**
     * As the previous constructor, but with a given skin. The debug log also prints the cell
     * indices.
     */
    public WellPerforation(double x, double y, double volrate,double injectiontemp, double pwell, double rwell, double skin, Grid2Dregular g){
        this.x=x;
        this.y=y;
        this.rwell=rwell;
        this.skin=skin;
        this.Q=volrate;
        this.pwell=pwell;

        this.g = g;
        icell=g.getIcell(x);
        jcell=g.getJcell(y);
        this.x = g.getX(icell);
        this.y = g.getY(jcell);
        logger.debug("modified well location "+this.x+" "+this.y+" ("+icell+" "+jcell+")");
        double [][] porosity = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY));
        double [][] h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS));
        areawell = 2.*Math.PI*rwell*porosity[icell][jcell]*h[icell][jcell];
        vwellbore = volrate/areawell;
        this.injectiontemp = injectiontemp;
        dischargemode = SOURCE;
        outputVal = new double[NOUTPUTMAX][g.getGpContainer().size()+NCATAGORIES];
    }

    /**
     * Axisymmetric constructor: the well sits in column 0. The aquifer start and stop cells of the
     * grid bound the perforated interval.
     */
    public WellPerforation(double volrate, double injectiontemp, double pwell, double rwell, Grid3Daxi g){
        this.g = g;
        this.axisymmetricmodel=true;
        this.rwell = rwell;
        this.pwell=pwell;

        icell = 0; // center of the well as in the Grid3Daxi
        jcell = 0;
        // These bounds become the middle band of getBCAXI and the equal-split range of
        // getSourceBCAxi.
        kstart = g.getAquiferStartCell();
        kend   = g.getAquiferStopCell();
        // Location is not taken from a grid lookup here; x is half the well radius and y is 0.5.
        x=this.rwell/2.;
        y=0.5;
        logger.debug("modified well location "+x+" "+y+" ("+icell+" "+jcell+")");
        int nx = g.getNx();
        int ny = g.getNy();
        int nz = g.getNz();
        double[] porosity = new double[nz];
        double[] h = new double [nz];
        double[] actnum = new double[nz];
        double hsum = 0.0;
        areawell = 0.0;
        for (int k=0;k < nz; k++){
            // Here, axisymmetric model, Grid3Daxi-specific method getValue(i,j,k):
            porosity[k] = PropertyFactory.getProperty(AquiferProperties.IPOROSITY).getValue(icell, jcell,k);
            h[k] = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell,k);
            actnum[k] = PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell,k);

            if (actnum[k] > 0.0 && k >= kstart && k < kend) { // only layers from kstart up to kend
                hsum += h[k];
                areawell += 2.*Math.PI*this.rwell*porosity[k]*h[k];
            }
        }
        // vwellbore is not computed in this constructor.
        this.Q = volrate;
        this.injectiontemp = injectiontemp;
        dischargemode = SOURCE;
        outputVal = new double[NOUTPUTMAX][g.getGpContainer().size()+NCATAGORIES];
        // Filling hydrostaticpressure for all cells (also inactive cells):
        this.hydrostaticpressure = new double[nx][ny][nz];
        // The value depends only on k, so every column gets the same profile. For example, a
        // mid-depth of 1000 m gives 98.1 bar.
        for (int i=0; i<nx;i++){
            for (int j=0; j<ny;j++) {
                for (int k = 0; k < nz; k++){
                    hydrostaticpressure[i][j][k] = g.getAxicellmiddepth(k)*0.0981;// multiply with 1000.*9.81/10^5 (bar)
                }
            }
        }
    }

    /**
     * 3D regular-grid constructor. It stores dynamicProps first, so the layer loop below already
     * reads from it when it is given.
     */
    public WellPerforation(double x, double y, double volrate,double injectiontemp, double pwell, double rwell, Grid3Dregular g,DynamicAquiferProperties dynamicProps){
        this.dynamicProps = dynamicProps;
        this.x=x;
        this.y=y;
        this.rwell=rwell;
        this.pwell=pwell;

        this.g = g;
        this.icell=g.getIcell(x);
        this.jcell=g.getJcell(y);
        this.x = g.getX(icell);
        this.y = g.getY(jcell);
        logger.debug("modified well location "+this.x+" "+this.y+" ("+icell+" "+jcell+")");
        int nz = g.getNz();
        double[] porosity = new double[nz];
        double[] h = new double [nz];
        double[] actnum = new double[nz];
        double hsum = 0.0;
        areawell = 0.0;
        // The well area sums porosity·thickness over the active layers of the well's column.
        for (int k=0;k < nz; k++){
            if (this.dynamicProps == null) {
                porosity[k] = PropertyFactory.getProperty(AquiferProperties.IPOROSITY).getValue(icell, jcell,k);
                h[k] = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell,k);
                actnum[k] = PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell,k);
            } else {
                porosity[k] = this.dynamicProps.porosityProp.getValue(icell, jcell,k);
                h[k] = this.dynamicProps.thicknessProp.getValue(icell, jcell,k);
                actnum[k] = this.dynamicProps.actnumProp.getValue(icell, jcell,k);
            }
            if (actnum[k] > 0.0) {
                hsum +=h[k];
                areawell += 2.*Math.PI*rwell*porosity[k]*h[k];
            }
        }

        this.vwellbore = volrate/areawell;
        this.Q = volrate;
        this.injectiontemp = injectiontemp;
        dischargemode = SOURCE;
        outputVal = new double[NOUTPUTMAX][g.getGpContainer().size()+NCATAGORIES];

        // Fresh result lists for this well instance.
        timeStepFlowRates = new ArrayList<>();
        timeStepTemperatures = new ArrayList<>();
        timeStepAbsPressures = new ArrayList<>();
    }

    /**
     * 1D constructor: the well is at cell (0,0), and its area sums over every active layer.
     */
    public WellPerforation(double volrate,double injectiontemp, double pwell, double rwell, Grid1D g) {
        this.x=0.0;
        this.y=0.0;
        this.rwell=rwell;
        this.pwell=pwell;

        this.g = g;
        icell=0;
        jcell=0;
        int nz = g.getNz();
        double[] porosity = new double[nz];
        double[] h = new double [nz];
        double[] actnum = new double[nz];
        double hsum=0.0;

        areawell = 0.0;
        for (int k=0;k < nz; k++){
            porosity[k] = PropertyFactory.getProperty(AquiferProperties.IPOROSITY).getValue(icell, jcell,k);
            h[k] = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell,k);
            actnum[k] = PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell,k);
            if (actnum[k] > 0.0) {
                hsum +=h[k];
                areawell += 2.*Math.PI*rwell*porosity[k]*h[k];
            }
        }

        vwellbore = volrate/areawell;
        this.Q = volrate;
        this.injectiontemp = injectiontemp;
        dischargemode = SOURCE;
        outputVal = new double[NOUTPUTMAX][g.getGpContainer().size()+NCATAGORIES];
    }

    /**
     * Re-ties a well to a 1D grid at cell (0,0), reading from dynamicProps when set. vwellbore
     * uses the Q already stored.
     */
    public void init(double injectiontemp, Grid1D g) {
        this.g = g;
        x=0.0;
        y=0.0;
        icell=0;
        jcell=0;
        int nz = g.getNz();
        double[] porosity = new double[nz];
        double[] h = new double [nz];
        double[] actnum = new double[nz];
        double hsum=0.0;

        areawell = 0.0;
        for (int k=0;k < nz; k++){
            if (this.dynamicProps == null) {
                porosity[k] = PropertyFactory.getProperty(AquiferProperties.IPOROSITY).getValue(icell, jcell,k);
                h[k] = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell,k);
                actnum[k] = PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell,k);
            } else {
                porosity[k] = this.dynamicProps.porosityProp.getValue(icell, jcell,k);
                h[k] = this.dynamicProps.thicknessProp.getValue(icell, jcell,k);
                actnum[k] = this.dynamicProps.actnumProp.getValue(icell, jcell,k);
            }
            if (actnum[k] > 0.0) {
                hsum +=h[k];
                areawell += 2.*Math.PI*rwell*porosity[k]*h[k];
            }
        }

        vwellbore = Q/areawell;
        this.injectiontemp = injectiontemp;
        dischargemode = SOURCE;
        outputVal = new double[NOUTPUTMAX][g.getGpContainer().size()+NCATAGORIES];
    }

    /**
     * Fixed-temperature (type 0) BC for layer k, or null.
     */
    public ModelBC getTemperatureBC(int k, double[] weights) {
        ModelBC mbc = null;
        double actnum;

        if (this.dynamicProps == null) {
            actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);
        } else {
            actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, k);
        }

        // A BC is made only for an active cell, a positive injection temperature and a positive
        // weighted rate. For example, Q = 0.01 with weights[k] = 0 gives no BC.
        if (actnum > 0.0 && injectiontemp > 0.0 && Q*weights[k] > 0.0 ) {
            mbc = new ModelBC(this.id,0,injectiontemp,icell,icell,jcell,jcell,k,k);
        }

        return mbc;
    }

    /**
     * As the weighted version, but it tests only the sign of Q; the axisymmetric BC loops use it.
     */
    public ModelBC getTemperatureBC(int k) {
        ModelBC mbc = null;
        double actnum;

        if (this.dynamicProps == null) {
            actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);
        } else {
            actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, k);
        }

        if (actnum > 0.0 && injectiontemp > 0.0 && Q > 0.0) {
            mbc = new ModelBC(this.id,0,injectiontemp,icell,icell,jcell,jcell,k,k);
        }

        return mbc;
    }

    /**
     * Per-layer flow weights that sum to 1. Each active layer's raw weight is sqrt(permx·permy)·h,
     * and layers below a 0.1% share are dropped.
     */
    public double[] getWeightsSources(int nz) {
        double[] weights = new double [nz];
        // Relative share below which a layer gets no flow.
        double TINY_FLOW=0.001;
        double sumweight = 0.0;

        // define well weights
        for (int k=0;k < nz; k++) {
            int actnum;
            double h, permx,permy;

            if (this.dynamicProps == null) {
                actnum=(int) PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell,k);
            } else {
                actnum=(int)this.dynamicProps.actnumProp.getValue(icell, jcell,k);
            }

            if (actnum > 0) {
                if (this.dynamicProps == null) {
                    h = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell, k);
                    permx = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI).getValue(icell, jcell, k);
                    permy = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ).getValue(icell, jcell, k);
                } else {
                    h = this.dynamicProps.thicknessProp.getValue(icell, jcell, k);
                    permx = this.dynamicProps.permXProp.getValue(icell, jcell, k);
                    permy = this.dynamicProps.permYProp.getValue(icell, jcell, k);
                }

                // Geometric mean of the horizontal permeabilities times the layer thickness, so
                // thicker and more permeable layers take more flow.
                weights[k] = Math.sqrt(permx*permy)*h;
                sumweight += weights[k];
            }
        }
        // renormalise
        double sumcopy = sumweight;
        sumweight = 0.0;
        for (int k=0;k < nz; k++){
            int actnum;
            if (this.dynamicProps == null) {
                actnum=(int) PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell,k);
            } else {
                actnum=(int)this.dynamicProps.actnumProp.getValue(icell, jcell,k);
            }
            // For example, raw weights 100, 0.05 and 899.95 sum to 1000. The middle share is
            // 0.00005, under 0.001, so it becomes 0, and the others renormalise to about 0.100005
            // and 0.899995.
            if (actnum > 0 && weights[k]/sumcopy < TINY_FLOW) {
                weights[k] = 0.0;
            }
            sumweight += weights[k];
        }

        // Dividing by the total after the drop makes the remaining weights sum to 1. Inactive
        // layers keep the 0 the array started with.
        for (int k=0;k < nz; k++){
            weights[k] /= sumweight;
        }

        return weights;
    }

    /**
     * Rate (type 7) BC for layer k, given as volume rate per cell volume, with a well index set as
     * cwc.
     */
    public ModelBC getSourceBC(ModelComponent mc, double[] weight, int k, int nz) {
        ModelBC mbc=null;
        double actnum, ng;

        if (this.dynamicProps == null) {
            actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);
        } else {
            actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, k);
        }

        // Layers zeroed by getWeightsSources get no BC.
        if (actnum > 0.0 && weight[k] > 1.e-10) {
            double h, visc, permx, permy, ranfactor;
            double cwc;
            if (this.dynamicProps == null) {
                h = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell, k);
                visc = PropertyFactory.getProperty(AquiferProperties.IVISCOSITY).getValue(icell, jcell, k);
                permx = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI).getValue(icell, jcell, k);
                permy = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ).getValue(icell, jcell, k);
                ranfactor = PropertyFactory.getProperty(AquiferProperties.ICALC_RANFACTORS).getValue(icell, jcell, k);
                ng = PropertyFactory.getProperty(AquiferProperties.ING).getValue(icell, jcell, k);
            } else {
                h = this.dynamicProps.thicknessProp.getValue(icell, jcell, k);
                visc = this.dynamicProps.viscoInjectionProp.getValue(icell, jcell, k);
                permx = this.dynamicProps.permXProp.getValue(icell, jcell, k);
                permy = this.dynamicProps.permYProp.getValue(icell, jcell, k);
                ranfactor = this.dynamicProps.permMultiplierProp.getValue(icell, jcell, k);
                ng = this.dynamicProps.ntgProp.getValue(icell, jcell, k);
            }
            // Value is Q·weight·scale/(h·dx·dy). For example, Q 0.01, weight 0.5, scale 1, h 10
            // and dx = dy = 50 give 0.005/25000 = 2e-7.
            mbc = new ModelBC(this.id,7,Q*weight[k]*scale/(h*g.getDx()*g.getDy()),icell,icell,jcell,jcell,k,k);

            // A viscosity near zero is replaced by 1e-4 so that the division below stays finite.
            if (visc < 1.e-10) {
                visc = 1e-4;
            }

            // permeabilities are in mD, conversion factor k*(e-12m2/Pas) = 1/(bar) * rho*g/(visc)
            // so permeabilities are converted to 1/(bar*s)
            double kx, ky, Tx, Ty;
            // Mobility from permeability, permeability multiplier and net-to-gross; the existing
            // comment gives the units.
            kx = ranfactor * permx * ng * 1e5/(1.0132502738308866E15*visc);
            ky = ranfactor * permy * ng * 1e5/(1.0132502738308866E15*visc);
            Tx = kx * h;
            Ty = ky * h;
            // Floor value kept when the transmissibility is too small to feed the well-index
            // formula.
            cwc=1.e-38;
            if (Tx > 1.e-38) {
                cwc= WiCalc.calcCWC(g.getDx(), g.getDy(), rwell, Tx, Ty, skin);
            }
            mbc.setCwc(cwc);
        }

        return mbc;
    }

    /**
     * Axisymmetric rate BC. The rate is split equally over the active layers between kstart and
     * kend rather than by permeability weights.
     */
    public ModelBC getSourceBCAxi(ModelComponent mc, int k, int nz){
        ModelBC mbc=null;
        double actnum;
        int actnum_count;
        double permx, permy, ranfactor;
        if (this.dynamicProps == null) {
            actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);
            actnum_count = 0;
            // Sum of the actnum values over kstart..kend-1; each value is cast to int before it is
            // added.
            for (int i=kstart;i < kend; i++){
                actnum_count = actnum_count + (int) PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, i);
            }
        } else {
            actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, k);
            actnum_count = 0;
            for (int i=kstart;i < kend; i++){
                actnum_count = actnum_count + (int) this.dynamicProps.actnumProp.getValue(icell, jcell, i);
            }
        }

        if (actnum >0.0){
            double h, visc, ng;
            if (this.dynamicProps == null) {
                h = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell, k);
                visc = PropertyFactory.getProperty(AquiferProperties.IVISCOSITY).getValue(icell, jcell, k);
                permx = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI).getValue(icell, jcell, k);
                permy = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ).getValue(icell, jcell, k);
                ranfactor = PropertyFactory.getProperty(AquiferProperties.ICALC_RANFACTORS).getValue(icell, jcell, k);
                ng = PropertyFactory.getProperty(AquiferProperties.ING).getValue(icell, jcell, k);
            } else {
                h = this.dynamicProps.thicknessProp.getValue(icell, jcell, k);
                visc = this.dynamicProps.viscoInjectionProp.getValue(icell, jcell, k);
                permx = this.dynamicProps.permXProp.getValue(icell, jcell, k);
                permy = this.dynamicProps.permYProp.getValue(icell, jcell, k);
                ranfactor = this.dynamicProps.permMultiplierProp.getValue(icell, jcell, k);
                ng = this.dynamicProps.ntgProp.getValue(icell, jcell, k);
            }

            if (g.axisymmetricmodel) {
                // Cell volume here is h·π·dx²·dy of ring icell. For example, Q 0.02, h 5, four
                // active layers, dx 0.1 and dy 1 give 0.02/0.628 ≈ 0.0318.
                mbc = new ModelBC(this.id, 7, Q * scale / (h * actnum_count *Math.PI* g.getAxidx(icell)* g.getAxidx(icell) * g.getDy()), icell, icell, jcell, jcell, k, k);
            } else {
                mbc = new ModelBC(this.id, 7, Q * scale / (h * actnum_count * g.getDx() * g.getDy()), icell, icell, jcell, jcell, k, k);
            }
            if (visc < 1.e-10) {
                visc = 1e-4;
            }

            double cwc;
            // permeabilities are in mD, conversion factor k*(e-12m2/Pas) = 1/(bar) * rho*g/(visc)
            // so permeabilities are converted to 1/(bar*s)
            double axiTx, axiTy;
            double kx, ky, Tx, Ty;
            kx=ranfactor*permx*ng*1.e5/(1.0132502738308866E15*visc);
            ky=ranfactor*permy*ng*1.e5/(1.0132502738308866E15*visc);
            axiTx = kx * g.axifactor[icell] * g.axidz;
            axiTy = ky * g.axifactor[icell] * g.axidz;

            Tx=kx*h;
            Ty=ky*h;

            cwc =1.e-38;

            if (Tx>1.e-38) {
                // The planar calcCWC result is only logged; the value kept comes from calcCWCAxi.
                // Only when Tx is at most 1e-38 does the planar formula with getDx() and rwell
                // decide the value. The well (ring 0) connects to ring 1, whose pressure the
                // solver reports.
                cwc=WiCalc.calcCWC(g.getAxidx(icell), g.getAxidy(), g.getAxiRwell(), Tx, Ty, skin);
                logger.debug("CWC calculated normally = " + cwc);
                cwc = WellFunctions.calcCWCAxi(g.getDx(1,0,0), g.getDy(), g.getAxiRwell(), Tx, Ty, skin, g, k);
                logger.debug("CWC calculated AXI      = " + cwc);
            }
            else {
                cwc= WiCalc.calcCWC(g.getDx(), g.getDy(), rwell, Tx, Ty, skin);
            }

            mbc.setCwc(cwc);
        }

        return mbc;
    }

    /**
     * Fixed-pressure well (type 8) BC for layer k: the value is pwell·scale, with the well index
     * as cwc.
     */
    public ModelBC getHwellBC(ModelComponent mc, int k) {
        ModelBC mbc=null;
        double actnum;

        if (this.dynamicProps == null) {
            actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);
        } else {
            actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, k);
        }

        if (actnum > 0.0) {

            double h, visc, permx, permy, ranfactor, ng;
            if (this.dynamicProps == null) {
                h = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell, k);
                visc = PropertyFactory.getProperty(AquiferProperties.IVISCOSITY).getValue(icell, jcell, k);
                permx = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI).getValue(icell, jcell, k);
                permy = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ).getValue(icell, jcell, k);
                ranfactor = PropertyFactory.getProperty(AquiferProperties.ICALC_RANFACTORS).getValue(icell, jcell, k);
                ng = PropertyFactory.getProperty(AquiferProperties.ING).getValue(icell, jcell, k);
            } else {
                h = this.dynamicProps.thicknessProp.getValue(icell, jcell, k);
                visc = this.dynamicProps.viscoInjectionProp.getValue(icell, jcell, k);
                permx = this.dynamicProps.permXProp.getValue(icell, jcell, k);
                permy = this.dynamicProps.permYProp.getValue(icell, jcell, k);
                ranfactor = this.dynamicProps.permMultiplierProp.getValue(icell, jcell, k);
                ng = this.dynamicProps.ntgProp.getValue(icell, jcell, k);
            }
            if (visc < 1.e-10) {
                visc = 1e-4;
            }

            double cwc;
            // permeabilities are in mD, conversion factor k*(e-12m2/Pas) = 1/(bar) * rho*g/(visc)
            // so permeabilities are converted to 1/(bar*s)
            double kx, ky, Tx, Ty;
            // Same mobility and transmissibility steps as in getSourceBC, so both well types
            // connect to the cell with the same well index.
            kx=ranfactor*permx*ng*1.e5/(1.0132502738308866E15*visc);
            ky=ranfactor*permy*ng*1.e5/(1.0132502738308866E15*visc);
            Tx = kx * h;
            Ty = ky * h;
            cwc=1.e-38;

            if (Tx>1.e-38) {
                cwc= WiCalc.calcCWC(g.getDx(), g.getDy() , rwell, Tx, Ty, skin);
            }
            // Created for every active layer, even when the cwc floor of 1e-38 applies.
            mbc = new ModelBC(this.id,8,pwell*scale,icell,icell,jcell,jcell,k,k);
            mbc.setCwc(cwc);
        }

        return mbc;
    }

    /**
     * Axisymmetric fixed-pressure BC. It always reads PropertyFactory and takes the well index
     * from calcCWCAxi with the dx of ring 1.
     */
    public ModelBC getHwellBCAxi(ModelComponent mc, int k) {
        ModelBC mbc=null;
        double actnum= PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);

        if (actnum > 0.0) {
            double visc, permx, permy, ranfactor, ng;
            visc = PropertyFactory.getProperty(AquiferProperties.IVISCOSITY).getValue(icell, jcell, k);
            permx = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI).getValue(icell, jcell, k);
            permy = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYJ).getValue(icell, jcell, k);
            ranfactor = PropertyFactory.getProperty(AquiferProperties.ICALC_RANFACTORS).getValue(icell, jcell, k);
            ng = PropertyFactory.getProperty(AquiferProperties.ING).getValue(icell, jcell, k);

            double cwc;
            if (visc < 1.e-10) {
                visc = 1e-4;
            }

            // permeabilities are in mD, conversion factor k*(e-12m2/Pas) = 1/(bar) * rho*g/(visc)
            // so permeabilities are converted to 1/(bar*s)
            double kx, ky, Tx, Ty;
            kx=ranfactor*permx*ng*1.e5/(1.0132502738308866E15*visc);
            ky=ranfactor*permy*ng*1.e5/(1.0132502738308866E15*visc);
            double h= PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell, k);

            Tx = kx * h;
            Ty = ky * h;
            cwc=1.e-38;

            if (Tx>1.e-38) {
                cwc= WellFunctions.calcCWCAxi(g.getDx(1,0,0), g.getDy() , rwell, Tx, Ty, skin, g, k);
            }

            mbc = new ModelBC(this.id,8,pwell*scale,icell,icell,jcell,jcell,k,k);
            mbc.setCwc(cwc);
        }

        return mbc;
    }

    /**
     * Fixed-value (type 0) BC of pwell·scale on layer 0 of the well's cell, made only when that
     * layer is active.
     */
    public ModelBC getPresBC(ModelComponent mc){
        ModelBC mbc=null;
        double actnum;

        if (this.dynamicProps == null) {
            actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, 0);
        } else {
            actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, 0);
        }

        if (actnum > 0.0) {
            mbc = new ModelBC(this.id,0,pwell*scale,icell,icell,jcell,jcell,0,0);
        }

        return mbc;
    }

    /**
     * Fixed-value BC on layer k with that layer's hydrostatic pressure times scale. The active
     * check reads layer 0, not layer k.
     */
    public ModelBC getPresBCHydrostatic(ModelComponent mc, int k, int nz){
        ModelBC mbc=null;
        double actnum;

        if (this.dynamicProps == null) {
            actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, 0);
        } else {
            actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, 0);
        }

        double hydroP = hydrostaticpressure[icell][jcell][k];
        if (actnum > 0.0) {
            mbc = new ModelBC(this.id, 0, hydroP * scale, icell, icell, jcell, jcell, k, k);
        }

        return mbc;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Radial velocity at (xx,yy): the wellbore velocity shrinks as rwell/r. For example, rwell 0.1
     * at r = 10 gives 1% of vwellbore, pointing away from the well for positive Q.
     */
    public double[] getStreamlineVelocity(double xx, double yy) {
        double r = Math.pow((Math.pow(xx-x,2.)+Math.pow(yy-y,2.)),0.5);
        double dx = (xx-x)/r;
        double dy = (yy-y)/r;
        double areafac = rwell/r;

        double [] vel = new double[2];
        vel[0] = areafac*vwellbore*dx;
        vel[1] = areafac*vwellbore*dy;

        return vel;
    }

    /**
     * Analytic pressure change Q/(4π·kh)·(ln(4·(kh/ch)·t/r²) − 0.5772), with tyrs years turned
     * into seconds using 365-day years.
     */
    public double getPressure(double xx, double yy, double kh, double ch, double tyrs) {
        double ts = tyrs*365.*3600.*24.;
        double r = Math.pow((Math.pow(xx-x,2.)+Math.pow(yy-y,2.)),0.5);
        // Clamping r to the well radius keeps the logarithm finite at and inside the well.
        if (r < rwell) r = rwell;
        if (r < mindist) mindist = r;

        double p = Q/(4. * Math.PI * kh) *
                (Math.log(4.*(kh/ch)*ts/Math.pow(r,2.))-0.5772);
        return p;
    }

    public int getIcell() {
        return icell;
    }

    public int getJcell() {
        return jcell;
    }

    /**
     * Builds this well's BCs for one component. It rotates the pressure containers, dispatches on
     * whether a completion table exists, and in SOURCE or INACTIVE mode rescales the pressure BCs
     * by their cwc shares.
     */
    public void getBC(ModelComponent mc, JaldavoWell jaldavoWell, int nz, double [][][] lastpres) {

        // An empty new set leaves the old reference in place, so setOutput still has the last set
        // of pressure cells to fall back on.
        if (bcPresContainer.size() > 0) {
            bcReferencePresContainer.clear();
            bcReferencePresContainer = bcPresContainer;
        }

        bcTempContainer.clear();
        bcPresContainer = new ModelBCContainer();

        // A well with COMPDAT lines uses their cells and layers; otherwise the well's own column
        // and getBCnz are used.
        if (jaldavoWell != null) {
            getBCcompdatlines(mc, jaldavoWell);
        } else {
            getBCnz(mc,nz);
        }

        if (dischargemode == SOURCE || dischargemode == INACTIVE) {

            //adjust that weights for all the compdatlines sum up to 1
            double sumcwc=0.0;
            // The cwc total makes the rate split follow each connection's well index.
            for (int i=0;i< bcPresContainer.size(); i++) {
                ModelBC mbc = bcPresContainer.getModelBoundaryCondition(i);
                sumcwc += mbc.getCwc();
            }

            double sumval=0.0;
            for (int i=0;i< bcPresContainer.size(); i++) {
                ModelBC mbc = bcPresContainer.getModelBoundaryCondition(i);
                // For example, cwc values 1 and 3 give shares 0.25 and 0.75. With Q 0.01, h 10 and
                // dx = dy = 50, the values become 1e-7 and 3e-7.
                double weight = mbc.getCwc() / sumcwc;

                double h;
                if (this.dynamicProps == null) {
                    h = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(mbc.ilow, mbc.jlow, mbc.klow);
                } else {
                    h = this.dynamicProps.thicknessProp.getValue(mbc.ilow, mbc.jlow, mbc.klow);
                }

                double flowscale = 1.;
                if (dischargemode == INACTIVE) {
                    sumval += TINYFLOW*weight*scale;
                } else {
                    sumval += Q*weight*scale;
                }
                // Cell sizes are read per BC cell, because COMPDAT connections can lie in
                // different columns.
                double dx = g.getDx(mbc.ilow,mbc.jlow,mbc.klow);
                double dy = g.getDy(mbc.ilow,mbc.jlow,mbc.klow);

                if (dischargemode == INACTIVE) {
                    mbc.value = TINYFLOW*weight*scale/(h * dx * dy);
                } else {
                    mbc.value = Q*weight*scale/(h * dx * dy);
                }
            }

            logger.debug("WellPerforation::getBC sum of source values [m3/s]: " + sumval);
        }

    }

    /**
     * @param mc: ModelComponent (ModelComponentTemp, ModelComponentPres)
     * @param opmWell: JaldavoWell
     */
    private void getBCcompdatlines(ModelComponent mc, JaldavoWell opmWell) {
        // The switch uses only the property's default value, not a per-cell value. It decides
        // between type 0 and type 9 temperature BCs.
        int iswitch_welltempgradual;
        if (this.dynamicProps == null) {
            iswitch_welltempgradual = (int) PropertyFactory.getProperty(AquiferProperties.ISWITCH_WELLTEMPGRADUAL).getDefaultValue();
        } else {
            iswitch_welltempgradual = (int) this.dynamicProps.wellTempGradualProp.getDefaultValue();
        }

        // Marks only the first pressure BC of the whole well, across all COMPDAT lines. setOutput
        // takes the initial pressure from that cell.
        boolean firstPerfCell = true;
        // Loop over well completions (COMPDAT lines)
        for (CompdatLine compdat : opmWell.compdatLines) {
            // Note: compdat.i,j count cell numbers starting with 1, not 0!:
            int icell = compdat.i-1;
            int jcell = compdat.j-1;
            // First layer index (koffset = k1-1) and the krange == range of k-cells connected to the well:
            int koffset = compdat.k1-1;
            // k1 and k2 are 1-based and inclusive. For example, k1 = 3 and k2 = 6 give layers 2..5
            // and krange 4.
            int krange = compdat.k2 - compdat.k1 + 1;
            double[] weights = new double [krange];
            // Each layer of a COMPDAT line gets an equal share; the final split comes from the cwc
            // shares in getBC.
            for (int i=0;i < krange; i++){
                weights[i] = 1./krange;
            }
            //Temperature BC:
            for (int k=koffset; k < koffset + krange; k++) {
                double actnum;
                ModelBC mbc = null;

                if (this.dynamicProps == null) {
                    actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);
                } else {
                    actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, k);
                }

                // A temperature BC is set only for injection (positive Q), a positive injection
                // temperature and a well that is not INACTIVE; producing layers get none. A switch
                // value of 0 gives a type 0 BC, any other value a type 9 BC. Only the temperature
                // component takes them.
                if (mc instanceof GAPropertiesTemp && actnum > 0.0 && injectiontemp > 0.0 && dischargemode != INACTIVE && Q*weights[k-koffset] > 0.0 ) {
                    if (iswitch_welltempgradual == 0) {
                        mbc = new ModelBC(this.id, 0, injectiontemp, icell, icell, jcell, jcell, k, k);
                    } else {
                        // define temperature as type 9
                        mbc = new ModelBC(this.id,9,injectiontemp,icell,icell,jcell,jcell,k,k);
                    }
                    if (mbc!=null){
                        mc.getBcContainer().add(mbc);
                        bcTempContainer.add(mbc);
                    }
                }
            }
            //Pressure BC:
            for (int k=koffset; k < koffset + krange; k++) {
                double actnum;

                if (this.dynamicProps == null) {
                    actnum=PropertyFactory.getProperty(AquiferProperties.IACTNUM).getValue(icell, jcell, k);
                } else {
                    actnum=this.dynamicProps.actnumProp.getValue(icell, jcell, k);
                }
                // Only the pressure component takes the well's pressure or rate BCs.
                if (mc instanceof GAPropertiesPres && actnum > 0.0) {
                    ModelBC mbc=null;
                    // HWELL mode builds a type 8 BC; SOURCE below builds a type 7 BC. In INACTIVE
                    // mode mbc stays null, so no pressure BC is added.
                    if (dischargemode == HWELL) {
                        mbc = new ModelBC(this.id,8,pwell*scale,icell,icell,jcell,jcell,k,k);
                    }
                    double h, visc;
                    if (this.dynamicProps == null) {
                        h = PropertyFactory.getProperty(AquiferProperties.ITHICKNESS).getValue(icell, jcell, k);
                        visc = PropertyFactory.getProperty(AquiferProperties.IVISCOSITY).getValue(icell, jcell, k);
                    } else {
                        h = this.dynamicProps.thicknessProp.getValue(icell, jcell, k);
                        visc = this.dynamicProps.viscoInjectionProp.getValue(icell, jcell, k);
                    }

                    if (dischargemode == SOURCE) {
                        double dx = g.getDx(icell,jcell,k);
                        double dy = g.getDy(icell,jcell,k);
                        // Uses the per-cell sizes of the COMPDAT cell rather than the grid's
                        // uniform dx and dy.
                        mbc = new ModelBC(this.id, 7, Q * weights[k-koffset] * scale / (h * dx * dy), icell, icell, jcell, jcell, k, k);
                    }
                    if (visc < 1.e-10) {
                        visc = 1e-4;
                    }

                    if (mbc!=null){
                        // The connection factor of the COMPDAT line, scaled by dayfac and divided
                        // by 1000·visc, becomes the cwc that getBC and setOutput weight by.
                        double cwc2=compdat.conFact;
                        double dayfac=1.15740740740740740740740740741e-5;
                        cwc2 = cwc2 * dayfac;
                        cwc2 = cwc2/(1000.0*visc);
                        mbc.setCwc(cwc2);

                        //flag to see if the cell is located in the top perforation (in case the irregular number of layers)
                        if (firstPerfCell) {
                            mbc.isFirstPerfCell = true;
                            firstPerfCell = false;
                        }
                        mc.getBcContainer().add(mbc);
                        bcPresContainer.add(mbc);
                    }
                }
            }
        }
    }

    /**
     * @param mc: ModelComponent (ModelComponentTemp, ModelComponentPres)
     * @param nz: int
     */
    public void getBCnz(ModelComponent mc, int nz) {
        // Each pressure call starts a new set of the well's pressure BCs, as getBC does, so
        // setOutput weights by the current rates and not by those of all earlier solves.
        if (mc instanceof GAPropertiesPres) {
            if (bcPresContainer.size() > 0) {
                bcReferencePresContainer = bcPresContainer;
            }
            bcPresContainer = new ModelBCContainer();
        }
        ModelBC mbc = null;
        // By default every layer from 0 to nz−1 is used.
        int ks=0, ke=nz;
        int ksaxi=ks, keaxi=ke;
        // In an axisymmetric grid, kstart and kend replace the defaults; the earlier assignments
        // of 1 and nz−1 are overwritten.
        if (g.axisymmetricmodel){
            //TODO: the first and last cell of the layer in the axisymmetric model is inactive, unless all the vertical layers are connect to the well
            //this may result in error since the well can only be connect to one single layer and only even number of layers can be applied
            ksaxi=1;
            keaxi=nz-1;
            //Modify ks and ke for axisymmetricmodel
            ksaxi=kstart;
            keaxi=kend;
            ks=1*ksaxi;
            ke=1*keaxi;
        }
        // Clamps user bounds to the grid. For example, nz = 10, kstart = 3 and kend = 12 give
        // layers 3..9.
        if (kstart != -1 && kend != -1) {

            ks = Math.min(kstart, nz - 1);
            ke = Math.min(kend, nz);
        }
        double[] weights = null;
        if (weights == null) {
            // Renormalised over the perforated layers ks..ke, so that the whole rate enters there.
            weights = getWeightsSources(nz);
            double sumperf = 0.0;
            // For example, weights 0.1, 0.2, 0.3, 0.2 and 0.2 with ks = 1 and ke = 3 sum to 0.5
            // over the range and become 0.4 and 0.6.
            for (int k=ks; k < ke; k++) sumperf += weights[k];
            for (int k=ks; k < ke; k++) weights[k] /= sumperf;
        }
        // The component type decides which BCs are built; any other component gets none.
        for (int k=ks; k < ke; k++) {

            if (mc instanceof GAPropertiesTemp) {
                mbc = getTemperatureBC(k, weights);
                if (mbc != null){
                    mc.getBcContainer().add(mbc);
                    bcTempContainer.add(mbc);
                }
            } else if (mc instanceof GAPropertiesPres) {
                // Axisymmetric grids split the rate equally per active layer; regular grids use
                // the permeability weights.
                if (dischargemode == SOURCE) {
                    if (g.axisymmetricmodel) {
                        mbc = getSourceBCAxi(mc, k, nz);
                    } else {
                        mbc = getSourceBC(mc, weights, k, nz);
                    }
                } else if (dischargemode == HWELL) {
                    if (g.axisymmetricmodel) {
                        mbc = getHwellBCAxi(mc, k);
                    } else {
                        mbc = getHwellBC(mc, k);
                    }
                }  else { //dischargemode == INACTIVE:
                    if (dischargemode == INACTIVE) {
                        // no new pressure BC for an inactive well
                    }
                }
                if (mbc!= null){
                    mc.getBcContainer().add(mbc);
                    bcPresContainer.add(mbc);
                }
            }
        }
    }

    /**
     * Axisymmetric BC pass in three bands. Layers above kstart get hydrostatic pressure BCs,
     * kstart..kend−1 get the well BCs, and layers from kend down get hydrostatic BCs again.
     */
    public void getBCAXI(ModelComponent mc, int nz) {
        // Each pressure call starts a new set of the well's pressure BCs, as getBC does, so
        // setOutput weights by the current rates and not by those of all earlier solves.
        if (mc instanceof GAPropertiesPres) {
            if (bcPresContainer.size() > 0) {
                bcReferencePresContainer = bcPresContainer;
            }
            bcPresContainer = new ModelBCContainer();
        }
        ModelBC mbc = null;
        int ks=0, ke=nz;
        // These band bounds are kstart and kend as stored, not clamped like ks and ke.
        int ksaxi=kstart, keaxi=kend;

        if (kstart != -1 && kend != -1) {
            ks = Math.min(kstart, nz - 1);
            ke = Math.min(kend, nz);
        }
        // Upper band: these hydrostatic BCs also go into bcPresContainer, so setOutput weights
        // them together with the well BCs.
        for (int k=0; k < ksaxi; k++) {
            if (mc instanceof GAPropertiesTemp) {
                mbc = getTemperatureBC(k);
                if (mbc != null){
                    mc.getBcContainer().add(mbc);
                    bcTempContainer.add(mbc);
                }
            } else if (mc instanceof GAPropertiesPres) {
                mbc = getPresBCHydrostatic(mc,k, nz);
                if (mbc!= null){
                    mc.getBcContainer().add(mbc);
                    bcPresContainer.add(mbc);
                }
            }
        }
        double[] weights = null;

        for (int k=ksaxi; k <keaxi; k++) {
            if (mc instanceof GAPropertiesTemp) {
                mbc = getTemperatureBC(k);
                if (mbc != null){
                    mc.getBcContainer().add(mbc);
                    bcTempContainer.add(mbc);
                }
            } else if (mc instanceof GAPropertiesPres) {
                if (weights == null) {
                    // Weights are computed once per call, and only for the pressure component.
                    weights = getWeightsSources(nz);
                }
                if (dischargemode == SOURCE) {
                    if (g.axisymmetricmodel) {
                        mbc = getSourceBCAxi(mc, k, nz);
                    } else {
                        mbc = getSourceBC(mc, weights, k, nz);
                    }
                } else if (dischargemode == HWELL) {
                    if (g.axisymmetricmodel) {
                        mbc = getHwellBCAxi(mc, k);
                    } else {
                        mbc = getHwellBC(mc, k);
                    }
                }  else { //dischargemode == INACTIVE:
                    if (dischargemode == INACTIVE) {
                        // no new pressure BC for an inactive well
                    }
                }
                if (mbc!= null){
                    mc.getBcContainer().add(mbc);
                    bcPresContainer.add(mbc);
                }
            }
        }

        // Lower band: the hydrostatic BCs are added to the component but not to bcPresContainer,
        // so setOutput never sees them.
        for (int k=keaxi; k < nz; k++) {
            if (mc instanceof GAPropertiesTemp) {
                mbc = getTemperatureBC(k);
                if (mbc != null){
                    mc.getBcContainer().add(mbc);
                    bcTempContainer.add(mbc);
                }
            } else if (mc instanceof GAPropertiesPres) {
                mbc = getPresBCHydrostatic(mc,k,nz);
                if (mbc!= null){
                    mc.getBcContainer().add(mbc);
                }
            }
        }
    }

    /**
     * Gives every layer a temperature BC, if one applies, and a hydrostatic pressure BC. Nothing
     * is recorded in the well's containers, so output weighting is not affected.
     */
    public void getBCAXIRest(ModelComponent mc, int nz) {
        ModelBC mbc = null;
        int ks=0, ke=nz;
        if (kstart != -1 && kend != -1) {
            ks = Math.min(kstart, nz - 1);
            ke = Math.min(kend, nz);
        }
        for (int k=0; k < nz; k++) {
            if (mc instanceof GAPropertiesTemp) {
                mbc = getTemperatureBC(k);
                if (mbc != null){
                    mc.getBcContainer().add(mbc);
                }
            } else if (mc instanceof GAPropertiesPres) {
                mbc = getPresBCHydrostatic(mc, k, nz);
                if (mbc!= null)	mc.getBcContainer().add(mbc);
            }
        }
    }

    public double getMindist() {
        return mindist;
    }

    public void setMindist(double mindist) {
        this.mindist = mindist;
    }

    public double getPwell() {
        return pwell;
    }

    /**
     * Writes well pressures, rates in m3/h and water properties into the current row. The
     * properties are computed from the temperature already in column "component" and the given
     * total pressure.
     */
    public void setOutputPresQViscRhoCp(int component, double viscosity, double salinity, double totalcellpressure) {
        outputVal[noutput][component+2] = getPwell();
        outputVal[noutput][component+3] = getPwell_calculated();
        outputVal[noutput][component+4] = getQ()*3600.;
        outputVal[noutput][component+5] = getQ_calculated()*3600.; // in m3/h
        // This temperature was written by the setOutput call for component 0, so that call must
        // come first within the same output step.
        double temp = outputVal[noutput][component];
        double pres = totalcellpressure;
        // Pressure goes from bar to Pa and salinity is scaled by 1e-6 before the water-property
        // calls.
        double visc = TnoWaterProperties.viscosity(ViscosityMode.BATZLEWANG, pres*1e5, temp, salinity*1.e-6);
        double dens = TnoWaterProperties.Density(pres*1e5, temp, salinity*1.e-6);
        double cp   = TnoWaterProperties.HeatCapacity(pres*1e5, temp, salinity*1.e-6);
        outputVal[noutput][component+6] = visc;
        outputVal[noutput][component+7] = dens;
        outputVal[noutput][component+8] = cp;
        outputVal[noutput][component+9] = salinity;
    }

    /**
     * 2D output: reads the component value at the well cell, or the mean of its four neighbours.
     */
    public void setOutput(int component, SmartGrid grid, boolean average, double[][] viscosity, double salinity, double[][] hydrostaticpressure) {

        if (average) {
            // Averaging reads the cells at icell±1 and jcell±1, so the well cell must not lie on
            // the grid edge.
            outputVal[noutput][component+1] = 0.25 * (grid.values[icell+1][jcell]+grid.values[icell-1][jcell] + grid.values[icell][jcell+1]+grid.values[icell][jcell-1]);
        } else {
            outputVal[noutput][component+1] = grid.values[icell][jcell];
        }
        // pressure: get new viscosity etc.
        if (component == 1) {
            setOutputPresQViscRhoCp(component, viscosity[icell][jcell], salinity, hydrostaticpressure[icell][jcell]);
        }
    }

    /**
     * @param tempgrid: double[][][]
     * @param viscosity: double[][][]
     * @param density: double[][][]
     * @param salinity: double[][][]
     * @param relpressure: double[][][]
     * @param initpressure: double[][][]
     */
    public void setOutput(double [][][] tempgrid, double[][][] viscosity, double[][][] density, double salinity[][][], double relpressure[][][], double initpressure[][][]) {
        double visc=0.0, dens=0.0, sal=0.0, pres=0.0, initPres=0.0, temp=0.0;
        boolean noflow = false;
        // Cell values are weighted by each pressure BC's share of the calculated flow, so the
        // cells that produce or take the most water dominate the well result.
        ModelBCContainer prescontainer=bcPresContainer;

        // With no current pressure BCs, the previous set is used with cwc weights, and both rates
        // are set to 0.
        if (prescontainer.size()==0) {
            prescontainer = bcReferencePresContainer;
            noflow = true;
            this.setQ_calculated(0.0);
            this.Q = 0.0;
        }

        if (prescontainer.size() > 0) {
            int nmbc = prescontainer.size();
            double sumq=0.0;
            // For example, calculated rates of 0.002 and 0.006 give shares of 0.25 and 0.75 of
            // each cell value.
            for (int i=0;i<nmbc;i++) {
                ModelBC mbc = prescontainer.getModelBoundaryCondition(i);
                if (!noflow) {
                    sumq += mbc.getQ_calculated();
                } else {
                    sumq += mbc.getCwc(); // no flow: weighted according the compdatlines
                }
            }

            for (int i=0;i<nmbc;i++) {
                ModelBC mbc = prescontainer.getModelBoundaryCondition(i);
                int ii = mbc.ilow;
                int jj = mbc.jlow;
                int kk = mbc.klow;
                double weight = mbc.getQ_calculated()/sumq;
                if (noflow) { weight = mbc.getCwc()/sumq; } // want weighted result!

                double t = tempgrid[ii][jj][kk];
                temp += weight*t;
                visc += weight*viscosity[ii][jj][kk];
                dens += weight*density[ii][jj][kk];
                sal  += weight*salinity[ii][jj][kk];
                // Pressure and initial pressure are taken only when there is flow. With no flow,
                // the relative pressure stays 0.
                if (!noflow) {
                    pres += weight * relpressure[ii][jj][kk];
                    // initial pressure is taken from the first perforated cell
                    if (initpressure != null && mbc.isFirstPerfCell) {
                        initPres = initpressure[ii][jj][kk];
                        logger.debug("abspres: "+(relpressure[ii][jj][kk]+initpressure[ii][jj][kk])+", initpres: "+initpressure[ii][jj][kk]+", totalpres: "+relpressure[ii][jj][kk]);
                    }
                }
            }
        } else {
            logger.debug("In  WellPerforation.setoutput no bcPresContainer");
        }
        // Heat capacity is computed from the weighted pressure, temperature and salinity, with the
        // same unit scaling as setOutputPresQViscRhoCp.
        double cp   = TnoWaterProperties.HeatCapacity(pres*1e5, temp, sal*1.e-6);
        // Fills columns 1–10 of the row chosen by the last setOutputTime call.
        outputVal[noutput][1] =  temp;                      // weighted well temperature
        outputVal[noutput][2] =  pres;                      // relative pressure
        outputVal[noutput][3] = getPwell();
        outputVal[noutput][4] = getPwell_calculated();
        outputVal[noutput][5] = getQ()*3600.;
        outputVal[noutput][6] = getQ_calculated()*3600.; // in m3/h
        outputVal[noutput][7] = visc;
        outputVal[noutput][8] = dens;
        outputVal[noutput][9] = cp;
        outputVal[noutput][10] = sal;

        // One entry per call. The absolute pressure is the calculated well pressure plus the
        // initial pressure of the first perforated cell, or plus 0 when none was found.
        timeStepFlowRates.add(Q);
        timeStepTemperatures.add(temp);
        //Get the pwell (relative pressure) + the initial pressure
        timeStepAbsPressures.add(this.getPwell_calculated() + initPres);
    }

    /**
     * Returns the live array, not a copy.
     */
    public double [][] getOutputVal() {
        return outputVal;
    }

    /**
     * Must be called once per output step, before the setOutput calls, since noutput starts at -1.
     */
    public void setOutputTime(double time) {
        noutput++;
        outputVal[noutput][0] = time;
    }

    public int getNoutput(){
        return noutput;
    }

    /**
     * Writes rows 0..noutput to "<wellName>_i<icell>j<jcell>.txt" in dirname, one space-separated
     * line per row. Any exception is logged instead of thrown.
     */
    public void outputWells2File(String dirname) {
        PrintStream pos=null;
        try {
            pos = new PrintStream(new BufferedOutputStream(new FileOutputStream(dirname + File.separator + wellName+"_i"+icell+"j"+jcell+".txt")));
            // The header names the first eleven columns; rows print every column of outputVal.
            pos.println("timestep cell_T cell_P well_P well_Pcalc well_Q well_Qcalc viscosity density cp salinity");
            for (int i=0;i<=noutput;i++) {
                for (int j=0; j<outputVal[i].length;j++){
                    if (j > 0) pos.print(" ");
                    pos.print(""+outputVal[i][j]);
                }
                pos.println();
            }
            pos.close();
        } catch (Exception e) {
            logger.error("Ex",e);
        }
    }

    /**
     * Adds one name and one table per call. Each row holds temperature, ATES temperature, flow in
     * m3/h, power in MW and energy in MWh.
     */
    public void addATESSummary(List<String> wellNames, List<double[][]> wellsATESData, double hoursInTimeStep) {
        wellNames.add(wellName + "_i"+icell+"j"+jcell);

        double[][] atesData = new double [noutput+1][5]; // temperature, ATES temperature, flow, ATES power, energy

        for (int i=0;i<=noutput;i++) {
            atesData[i][0] = outputVal[i][1];

            // After a row with positive temperature, a step without injection uses the mean of the
            // two temperatures. For example, 40 and 30 give 35.
            if (i>0 && outputVal[i-1][1] > 0.0 && outputVal[i][5] <= 0.0) {
                atesData[i][1] = Math.abs(outputVal[i-1][1]+outputVal[i][1])/2.0; // average temperature during shut in injection well 
            } else {
                atesData[i][1] = outputVal[i][1];
            }
            atesData[i][2] = outputVal[i][5]; // flow [m3/h]
            // ATES power [MW] := -(temperature+273.15) * Q[m3/h]/3600 * density * cp / 10^6
            atesData[i][3] = -(atesData[i][1]+273.15)*(outputVal[i][5]/3600.)*outputVal[i][8]*outputVal[i][9]*1e-6;
            // ATES energy [MWh]
            atesData[i][4] = atesData[i][3]*hoursInTimeStep;
        }

        wellsATESData.add(atesData);
    }

    /**
     * Transposes the filled rows: the result is indexed by column first, then by output step, for
     * charting each quantity over time.
     */
    public double[][] outputWell2Chart() {
        double [][] res = new double[outputVal[0].length][noutput+1];
        for (int i=0; i<outputVal[0].length; i++){
            for (int j=0; j <= noutput; j++){
                res[i][j] = outputVal[j][i];
            }
        }
        return res;
    }

    /**
     * Looks up the name at index in the property's well-name list and adds "[prod]" for negative
     * Q, otherwise "[inj]".
     */
    public String getNiceWellname(int index){
        String [] wellNames;
        if (this.dynamicProps == null) {
            wellNames = ((WellStringProperty) PropertyFactory.getProperty(AquiferProperties.IWELLNAME)).getValues();
        } else {
            wellNames = ((WellStringProperty)this.dynamicProps.wellNameProp).getValues();
        }

        String wellname;
        if (getQ() < 0.0) {
            wellname = wellNames[index] + " [prod]";
        } else {
            wellname = wellNames[index]+" [inj]";
        }
        return wellname;
    }

    public double getQ_calculated() {
        return Q_calculated;
    }

    public void setQ_calculated(double qCalculated) {
        Q_calculated = qCalculated;
    }

    public double getPwell_calculated() {
        return pwell_calculated;
    }

    public void setPwell_calculated(double pwellCalculated) {
        pwell_calculated = pwellCalculated;
    }

    public int getKstart() {
        return kstart;
    }

    public void setKstart(int kstart) {
        this.kstart = kstart;
    }

    public int getKend() {
        return kend;
    }

    public void setKend(int kend) {
        this.kend = kend;
    }

    public void setNewPcell(double p) {
        newPcell = p;
    }

    public double getRwell() {
        return rwell;
    }

    public void setRwell(double rwell) {
        this.rwell = rwell;
    }
}
