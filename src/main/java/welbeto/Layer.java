package welbeto;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines the properties of a single stratigraphic layer. The
 * properties such as porosity and conductivity are based on the weight fractions of
 * the Lithologies and the values for individual Lithologies in the Catalogue
 */
public class Layer {
    
    private static final Logger logger = LoggerFactory.getLogger(Layer.class);
    public ArrayList<LithologyLayer> lithLayer = new ArrayList<LithologyLayer>();

    protected String name;
    protected double top;
    protected double bottom;
    double temperatureBase = 0; // at base layer
    double temperatureTop = 0; // at top Layer
    protected double kx = 2;
    protected double kz = 2;
    protected double kzmix = 2;
    protected double KzRM = 2; // Ritter-Meissner estimate for Kz
    protected double KxRM = 2; // Ritter-Meissner estimate for Kx

    protected double KW = 0.65; // Wohlenberg thermal conductivity
    protected double PHI = 0.5;
    protected double A = 0.000001; // internal heat generation
    protected double Ptot = 10;
    /**
     * Default constructor (ALL in WEIGHT%)
     * 
     * @param name Name of the layer
     * @param top Top depth of the layer
     * @param bottom Bottom depth of the layer
     * @param layerNum Layer number (not used)
     * @param shale Shale
     * @param sst Sandstone
     * @param coal Coal
     * @param silt Silt
     * @param chalk Chalk
     * @param marl Marl
     * @param LST Limestone
     * @param salt Salt
     */
    public Layer(String name, double top, double bottom, int layerNum, double shale, double sst, double coal,
                    double silt, double chalk, double marl, double LST, double salt) {
        this.name = name;
        this.top = top;
        this.bottom = bottom;
        // The array is sized from the catalogue, which must hold at least 8 entries before a layer
        // is built. With fewer entries the assignments below throw.
        double fractions[] = new double[LC.size()];
        // Inputs are percentages: 40 becomes 0.4. Slot i is passed on as the catalogue index of
        // that lithology.
        fractions[0] = shale/100;
        fractions[1] = sst/100;
        fractions[2] = coal/100;
        fractions[3] = silt/100;
        fractions[4] = chalk/100;
        fractions[5] = marl/100;
        fractions[6] = LST/100;
        fractions[7] = salt/100;
        initNonZeroLayers(fractions);
    }

    private void initNonZeroLayers(double fractions[]) {
        for(int i=0; i<fractions.length; i++) {
            // Only strictly positive fractions create a sublayer. Zero or negative inputs leave no
            // entry, so they add nothing to any average.
            if(fractions[i] > 0){
                LithologyLayer ll = new LithologyLayer(fractions[i], i);
                lithLayer.add(ll);
            }
        }
    }

    /**
     * Weighted arithmetic average of the porosities of the lithologies.
     */
    public void calculatePhi() {
        double phi[] = new double[lithLayer.size()];
        PHI = 0.0;
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            phi[i] = ll.calculatePHI(top, bottom);
            PHI += ll.fraction * phi[i];
        }
    }

    /**
     * Weighted harmonic average for the vertical kz; weighted arithmetic
     * average for the horizontal kx; weighted geometric mean for kzmix.
     */
    public void calculateConductivities() {

        double kzsub[] = new double[lithLayer.size()];
        double kxsub[] = new double[lithLayer.size()];
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            kxsub[i] = ll.calculateKx(top, bottom, temperatureTop, temperatureBase);
            kzsub[i] = ll.calculateKz(top, bottom, temperatureTop, temperatureBase);
        }

        // If at least one of the vertical conductivities is zero, this layer
        // also gets vertical conductivity zero
        kx = 0.0;
        // Example with two lithologies at fraction 0.5 each and conductivities 2 and 4: kz =
        // 1/(0.25+0.125) ≈ 2.67, kx = 3, kzmix = √8 ≈ 2.83. With no sublayers, kz becomes
        // Infinity, kx 0 and kzmix 1.
        kz = 0.0;
        kzmix = 1.0;
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            // A zero sub-conductivity makes this term Infinity, and 1/Infinity then gives 0.
            kz += ll.fraction / kzsub[i];
            kx += ll.fraction * kxsub[i];
            kzmix *= Math.pow(kzsub[i], ll.fraction);
        }
        kz = 1. / kz;
    }
    
    public double getKzmix(){
        return kzmix;
    }

    /***
     * Weighted harmonic average of the Ritter-Meissner vertical conductivities.
     */
    public void calculateKzRM() {
        double KzRMsub[] = new double[lithLayer.size()];
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            KzRMsub[i] = ll.calculateKzRM(top, bottom, temperatureTop, temperatureBase);
        }
        KzRM = 0.0;
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            KzRM += ll.fraction / KzRMsub[i];
        }
        // With no sublayers this is 1/0, so KzRM is Infinity.
        KzRM = 1. / KzRM;

    }

    public void calculateKxRM() {
        double KxRMsub[] = new double[lithLayer.size()];
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            KxRMsub[i] = ll.calculateKxRM(top, bottom, temperatureTop, temperatureBase);
        }
        KxRM = 0.0;
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            KxRM += ll.fraction * KxRMsub[i];
        }
    }

    /**
     * Weighted arithmetic average of the Wohlenberg conductivities.
     */
    public void calculateKW() {
        double KWsub[] = new double[lithLayer.size()];
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            KWsub[i] = ll.calculateKW(temperatureBase, temperatureTop);
        }
        KW = 0.;
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            KW += ll.fraction * KWsub[i];
        }
    }

    /**
     * Weighted arithmetic average of P of the lithologies.
     */
    public void calculateP() {
        double Psub[] = new double[lithLayer.size()];
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            Psub[i] = ll.calculateP(top, bottom);
        }
        Ptot = 0.;
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            Ptot += ll.fraction * Psub[i];
        }
    }

    /**
     * calculates the radiogenic heat production as the weighted average of
     * the lithologies
     */
    public void calculateRHP() {
        double Qsub[] = new double[lithLayer.size()];

        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            Qsub[i] = ll.calculateRHP(top, bottom);
        }

        A = 0.0;
        for(int i=0; i<lithLayer.size(); i++) {
            LithologyLayer ll = lithLayer.get(i);
            A += ll.fraction * Qsub[i];
        }
    }

    // Getters and setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public void printCharacteristics() {
        logger.debug(name + "\t"+temperatureTop+"\t"+temperatureBase+"\t"+0.5*(temperatureBase + temperatureTop)+"\t"+kz+"\t"+kx+"\t"+PHI+"\t"+top+"\t"+bottom+"\t"+KzRM+"\t"+KxRM+"\t"+A);
    }
    
    public void printCharacteristics2(){
        logger.debug(name + "\t"+temperatureTop+"\t"+temperatureBase+"\t"+kz+"\t"+kx+"\t"+PHI+"\t"+bottom+"\t"+KzRM+"\t"+KxRM+"\t"+A);
    }

    /**
     * kz and A must already be computed (calculateConductivities, calculateRHP), and top and
     * bottom must be set. Otherwise the field defaults are used.
     */
    public double calculateTemperature(double qtop, double ttop) {
        temperatureTop = ttop;
        double thick = (bottom - top);
        // Conduction with uniform heat production. For qtop=0.06, ttop=10, thickness 1000, kz=2
        // and A=1e-6: 10 + 30 - 0.25 = 39.75.
        temperatureBase = ttop + qtop * thick / kz - 0.5 * A * (thick * thick) / kz;
        // Subtracts the heat produced over the thickness. With the same numbers: 0.06 -
        // 0.001 = 0.059.
        return qtop - A * thick;
    }

    public void printLayerSpecs() {
        logger.debug("Layer " + name);
        logger.debug("top    " + top );
        logger.debug("bottom " + bottom );
        logger.debug("temperatureTop    " + temperatureTop );
        logger.debug("temperatureBase " + temperatureBase );
        logger.debug("horizontal conductivity KX    " + kx );
        logger.debug("vertical   conductivity KZ    " + kz );
        logger.debug("heat production    " + A );

    }
}
