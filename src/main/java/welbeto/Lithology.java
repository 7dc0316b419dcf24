/*
 * Computes physical properties of one rock or sediment layer from its top and bottom depths and,
 * where needed, its top and base temperatures: porosity, bulk density, lithostatic pressure,
 * radiogenic heat production, vertical and horizontal thermal conductivity, and strength under
 * three brittle factors. Most results start from calculatePHI or calculateP, both taken at the
 * layer midpoint, and conductivity and strength then branch on the layer name ("CSSalt" or the
 * prefixes "KmUC", "KmLC", "KmLM"). Which constructor is used decides whether heat production
 * comes from U, Th and K or from H, and whether f and RHEOID are set. calculateKz and calculateKx
 * also overwrite the shared field kw as a side effect.
 */
package welbeto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lithology properties used for porosity, thermal conductivity, radiogenic
 * heat production, density and strength calculations.
 */
public class Lithology {

    /**
     * Only debug messages from the two matrix conductivity methods go through this logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(Lithology.class);
    /**
     * Porosity at zero depth: calculatePHI returns exactly PHI0 when top and bottom are both 0.
     */
    protected double PHI0;
    /**
     * Porosity approached with depth: when k is positive, calculatePHI decays from PHI0 toward
     * this value.
     */
    protected double PHI1;
    /**
     * Anisotropy factor: calculateKxRM uses it to derive horizontal matrix conductivity, and
     * multiplies the salt result by it.
     */
    protected double a;
    /**
     * Porosity decay rate, applied to the midpoint depth times 0.001, so k counts per thousand
     * depth units.
     */
    protected double k;
    /**
     * Matrix conductivity that the compaction correction starts from; returned unchanged when f is
     * 1.
     */
    protected double LAMBDA20;
    /**
     * U, Th and K feed heat production only when useH is false, with weights 9.52, 2.56 and 3.48.
     */
    protected double U;
    protected double Th;
    protected double K;
    /**
     * Heat production used as given when useH is true; the first constructor leaves it at 0.
     */
    protected double H;
    /**
     * Grain density; it drives bulk density, pressure and U/Th/K heat production.
     */
    protected double RHO;
    protected String name;
    /**
     * Pore-water conductivity; calculateKz and calculateKx replace this starting value with
     * calculateKW of the base temperature on each call.
     */
    protected double kw = 0.65;
    /**
     * Base of the compaction power law: 1 turns the correction off, and -1 skips the sediment
     * formula and logs a debug message instead.
     */
    protected double f;
    /**
     * True only with the second constructor, where heat production is taken from H.
     */
    protected boolean useH = false;
    /**
     * Flow-law selector returned by getRheoIdFromTable: 21, 22, 23 apply to "KmUC" names and 31,
     * 32, 33 to "KmLC" names; other values leave the ductile strength at its default.
     */
    protected int RHEOID;
    /**
     * Stays -1 until setIlayerincatalogue is called; no calculation here reads it.
     */
    protected int ilayerincatalogue = -1;


    /**
     * @param LAMBDA20
     * @param a
     * @param U
     * @param Th
     * @param K
     * @param RHO  (grain density)
     * @param PHI0 (initial porosity)
     * @param PHI1 (rebound porosity)
     * @param k    (porosity decay)
     * @param name
     */
    public Lithology(double LAMBDA20, double a,
                     double U, double Th, double K,
                     double RHO, double PHI0, double PHI1, double k,
                     String name) {

        // H, f and RHEOID are not set here, so they keep 0; no strength flow-law branch matches a
        // RHEOID of 0.
        this.LAMBDA20 = LAMBDA20;
        this.a = a;
        this.U = U;
        this.Th = Th;
        this.K = K;
        this.RHO = RHO;
        this.PHI0 = PHI0;
        this.PHI1 = PHI1;
        this.k = k;
        this.name = name;

        useH = false;
    }

    /**
     * U, Th and K stay 0 with this constructor; heat production uses H only, and f and RHEOID are
     * set.
     */
    public Lithology(double LAMBDA20, double a, double H, double RHO, double PHI0, double PHI1,
                     double k, double f, String name, int RHEOID) {
        this.LAMBDA20 = LAMBDA20;
        this.a = a;
        this.RHO = RHO;
        this.PHI0 = PHI0;
        this.PHI1 = PHI1;
        this.k = k;
        this.name = name;
        this.H = H;
        this.useH = true; // heat production H is given directly
        this.RHEOID = RHEOID;
        this.f = f;
    }
    
    ///// getters and setters
    public double getk() {
        return k;
    }

    public void setk(double k) {
        this.k = k;
    }

    public double getRHO() {
        return RHO;
    }

    public void setRHO(double RHO) {
        this.RHO = RHO;
    }

    public void setPHI0(double PHI0) {
        this.PHI0 = PHI0;
    }

    public double getH() {
        return H;
    }

    public void setH(double H) {
        this.H = H;
    }

    public void setBottom(double bottom) {
    }

    public String getName() {
        return name;
    }

    public double calculatePHI(double top, double bottom) {
        // Porosity at the midpoint depth. Example: PHI0 0.5, PHI1 0.05, k 0.5, top 1000, bottom
        // 3000 gives midpoint 2000, times 0.001 is 2, exp(-1) is 0.368, and 0.05 + 0.45 * 0.368 is
        // about 0.215.
        double PHI = PHI1 + ((PHI0 - PHI1) * Math.exp(-k * (((bottom + top) * 0.5) * 0.001)));
        return PHI;
    }

    public double calculateKCompCorr(double top, double bottom) {
        // An f of 1 would make the power below 1 anyway; returning early skips the porosity
        // calculation.
        if (f == 1.0) {
            return LAMBDA20;
        }

        double PHI = calculatePHI(top, bottom);
        double PHIfactor;
        // A zero PHI0 is replaced by 1e-9 to avoid dividing by zero, which makes the exponent very
        // large.
        if (PHI0 != 0.0) {
            PHIfactor = (PHI / PHI0);
        } else {
            PHIfactor = (PHI / 1e-09);
        }
        // The exponent is the porosity ratio, which is 1 at the surface and falls with depth.
        // Example: f 0.8, ratio 0.5, LAMBDA20 3 gives 3 * 0.8^0.5, about 2.68.
        return LAMBDA20 * Math.pow(f, PHIfactor);
    }

    /**
     * Returns vertical matrix conductivity: the sediment formula runs first, then any name match
     * replaces its result; later matches win, and 1.6 is kept only if f is -1 and no name matches.
     */
    public double calculateKzRM(double top, double bottom, double temperatureTop, double temperatureBase) {
        double KzRM = 1.6; //a default value
        double tempAverage = 0.5 * (temperatureTop + temperatureBase);
        double P = calculateP(top, bottom);

        if (f != -1) {
            double Lv_phi_20 = calculateKCompCorr(top, bottom);
            // Temperature correction of the compaction-corrected value, with temperature in
            // Celsius turned into Kelvin. Example: Lv_phi_20 3.0, average 27 gives 1.1861 * 358 *
            // 0.002653 + 1.840, about 2.97.
            KzRM = 1.840 + 358 * (1.0227 * Lv_phi_20 - 1.882) * (1.0 / (tempAverage + 273.0) - 0.00068);
        } else {
            logger.debug(" Error: Basement lithology used for sediments");
        }

        if (name.equals("CSSalt")) {
            // Capping the average just below 100 keeps the salt polynomial inside its range; the
            // horizontal method logs instead above 100.
            tempAverage = Math.min(tempAverage, 99.99);
            KzRM = 6.58E-5 * tempAverage * (tempAverage) - 0.0230 * tempAverage + 6.930;
        }

        if (name.startsWith("KmUC")) {
            double k0 = 3.0;
            double blc = 0.0015;
            double c = 0.000053;
            // Crustal conductivity rises with pressure P in MPa and falls with the average
            // temperature.
            KzRM = k0 * (1 + c * P) / (1 + blc * tempAverage);
        }

        if (name.startsWith("KmLC")) {
            double k0 = 2.6;
            double blc = 0.00010;
            double c = 0.000053;
            KzRM = k0 * (1 + c * P) / (1 + blc * tempAverage);
        }

        if (name.startsWith("KmLM")) {
            double k0 = 4.13;
            // Lattice part scales with the square root of 298 over the absolute temperature and
            // rises slightly with pressure; the radiative part grows with the cube of the absolute
            // temperature.
            double klat = k0 * Math.pow(298 / (tempAverage + 273.0), 0.5) * (1 + 0.032 * P * 0.001);
            double krad = (0.368 * Math.pow(10, -9)) * Math.pow((tempAverage + 273.0), 3);
            double keff = klat + krad;
            KzRM = keff; // lattice plus radiative conductivity
        }
        return KzRM;
    }

    /**
     * Horizontal counterpart of calculateKzRM, with the same defaults, name overrides and order.
     */
    public double calculateKxRM(double top, double bottom, double temperatureTop, double temperatureBase) {
        double KxRM = 1.6; //a reasonable default       
        double tempAverage = 0.5 * (temperatureTop + temperatureBase);
        double P = calculateP(top, bottom);

        if (f != -1) {
            double Lv_phi_20 = calculateKCompCorr(top, bottom);
            // Horizontal matrix value from LAMBDA20, a and the vertical value. Example: with f 1
            // the vertical value is LAMBDA20, so a of 1 gives 0.5 * (3 * LAMBDA20 - LAMBDA20),
            // which is LAMBDA20 again.
            double Lh_phi_20 = 0.5 * (LAMBDA20 + 2 * LAMBDA20 * a - Lv_phi_20);
            KxRM = 358 * (1.0227 * Lh_phi_20 - 1.882) * (1.0 / (tempAverage + 273.0) - 0.00068) + 1.840;
        } else {
            logger.debug(" Error: Basement lithology used for sediments");
        }

        if (name.equals("CSSalt")) {
            // At or above 100 degrees the salt formula is skipped, so the sediment result or 1.6
            // default is returned.
            if (tempAverage < 100.0) {
                KxRM = (6.58E-5 * tempAverage * (tempAverage) - 0.0230 * tempAverage + 6.930) * a;
            } else {
                logger.debug("Error: no accurate conductivity calculation on Salt");
            }
        }

        if (name.startsWith("KmUC")) {
            double k0 = 3.0;
            double blc = 0.0015;
            double c = 0.000053;
            KxRM = k0 * (1 + c * P) / (1 + blc * tempAverage);
        }

        if (name.startsWith("KmLC")) {
            double k0 = 2.6;
            double blc = 0.00010;
            double c = 0.000053;
            KxRM = k0 * (1 + c * P) / (1 + blc * tempAverage);
        }

        if (name.startsWith("KmLM")) {
            double k0 = 4.13;
            double klat = k0 * Math.pow(298 / (tempAverage + 273.0), 0.5) * (1 + 0.032 * P * 0.001);
            double krad = (0.368 * Math.pow(10, -9)) * Math.pow((tempAverage + 273.0), 3);
            double keff = klat + krad;
            KxRM = keff; // lattice plus radiative conductivity
        }

        return KxRM;
    }

    public double calculateKW(double temperatureBase) {
        double KW = 0.0;

        // Example: an input of 150 becomes 120, and the first polynomial then gives (5.62 + 2.426
        // - 1.185) * 0.1, about 0.686.
        temperatureBase = Math.min(temperatureBase, 120.0); //a water/pore fluid valid temperature range limit                

        if (temperatureBase < 137.0) {
            KW = (5.62 + 0.02022 * temperatureBase - 0.0000823 * (temperatureBase * temperatureBase)) * 0.1;
        } else {
            KW = 0.602 - 0.0013100000000000002 * temperatureBase - 5.139999999999999e-06 * ((temperatureBase) * temperatureBase);
        }

        return KW;
    }

//uses the temperature at the base of the layer to determine the conductivity of water for the whole layer
    public double calculateKz(double top, double bottom, double temperatureTop, double temperatureBase) {

        // Only the matrix part uses the average temperature; water uses the base temperature.
        double KzRM = calculateKzRM(top, bottom, temperatureTop, temperatureBase);
        // Writes the shared field, so kw afterwards holds the value from the most recent
        // calculateKz or calculateKx call.
        kw = calculateKW(temperatureBase);
        double PHI = calculatePHI(top, bottom);
        double PHIrev = 1 - PHI;

///// Z DIRECTION /////////
        double kz = Math.pow(KzRM, (PHIrev)) * Math.pow(kw, PHI);
        return kz; //in W/m * Kelvin
    }

    public double calculateKx(double top, double bottom, double temperatureTop, double temperatureBase) {

        // Same mixing as calculateKz but with the horizontal matrix value; it also overwrites kw.
        double KxRM = calculateKxRM(top, bottom, temperatureTop, temperatureBase);
        kw = calculateKW(temperatureBase);
        double PHI = calculatePHI(top, bottom);
        double PHIrev = 1 - PHI;

/////// X DIRECTION /////////
        double kx = Math.pow(KxRM, (PHIrev)) * Math.pow(kw, PHI);
        return kx; //in W/m * Kelvin        
    }

//// pressure at the middle of the layer
//// this value is necessary for calculations of Kxx and Kzz
    public double calculateP(double top, double bottom) {
        double reflevel = 0.5 * (top + bottom);
        // Grain density times g times midpoint depth, divided by 1e6 so kg/m^3 and metres give
        // MPa. Example: RHO 2700, midpoint 1000 gives 26.49.
        double P = ((RHO) * (reflevel * 9.81)) / 1e6;
        return P;
    }

//returns radiogenic heat production (corrected for porosity)        
    public double calculateRHP(double top, double bottom) {

        // Heat production comes from H when it was given directly, otherwise from U, Th and K.
        double Q;
        if (useH == false) {
            // Example: RHO 2700, U 2, Th 10, K 2 gives 1e-5 * 2700 * (19.04 + 25.6 + 6.96), about
            // 1.393.
            Q = 1e-5 * RHO * ((9.52 * U + 2.56 * Th + 3.48 * K));
        } else {
            Q = H;
        }

        double PHI = calculatePHI(top, bottom);
        // Only the solid fraction produces heat, and the 1e6 divisor also applies to H given
        // directly. Example: Q 1.393, PHI 0.2 gives about 1.11e-6.
        double A = (Q * (1 - PHI)) / 1e6;
        return A; //returns heat production for the grains in porous sediments or rocks.        
    }

    public double calculateDensity(double top, double bottom) {
// bulk density from grain density and porosity

        double f = 0.0; //calculate Density
        double r = 0.0; //calculate Density

        double PHImud = 1066.0;
        double PHI = calculatePHI(top, bottom);
        f = PHI; // PHI is fraction of porosity VERSUS SOLIDS - value between 0 and 1
        // Porosity-weighted mix of grain density and a fixed pore-fluid density of 1066. Example:
        // RHO 2700, PHI 0.2 gives 2160 + 213.2, or 2373.2.
        r = (1 - f) * (RHO) + (f * (PHImud));
        return r; //is in kg/m^3
    }

    /**
     * Strength in MPa as the smaller of a brittle value from pressure and a ductile flow-law
     * value; calculateStrengthSS and calculateStrengthEX repeat these steps and differ only in the
     * brittle factor and, for "KmUC", in which RHEOID values match.
     */
    public double calculateStrengthComp(double top, double bottom, double temperatureTop, double temperatureBase) {

        double RGAS = 8.3144621e-3;
        double Lambda = 0.4;

        double FCC = 3.0;

        double N_UC_QUARTZ = 2.72; //=134
        double N_UC_GRAN = 3.3; //=186
        double N_LC_MGRAN = 4.2; // = 445
        double N_LC_DIO = 2.4; //=212
        double N_LC_DIAB = 3.04; //=276
        double N_LM_OL = 3.0; //=510 kJ per mol then divide by 1000 = 0.510

        double EP_UC_QUARTZ = 134.0; //=134
        double EP_UC_GRAN = 186.0; //=186
        double EP_LC_MGRAN = 445.0; // = 445
        double EP_LC_DIO = 212.0; //=212
        double EP_LC_DIAB = 276.0; //=276
        double EP_LM_OL = 510.0; //=510 kJ per mol then divide by 1000 = 0.510
        double ED_LM_OL = 535.0; // = 0.535
        double ED_LM_OL_NEW = 450.0;

        double AP_UC_QUARTZ = 6.0299999999999995e-24; //=134
        double AP_UC_GRAN = 3.16e-26; //= 186
        double AP_LC_MGRAN = 8.83e-22; // = 445
        double AP_LC_DIO = 1.26e-16; //=212
        double AP_LC_DIAB = 6.309999999999999e-20; //=276
        double AP_LM_OL = 7e-14; // = 0.510
        double AD_LM_OL = 5.7e11; // = 0.535
        double AD_LM_OL_NEW = 1e6;
        double SD_LM_OL = 8.5e9;
        double SD_LM_OL_NEW = 1.5e10;

        double epsilon = 1e-14;

        double tempAverage = 0.5 * (temperatureTop + temperatureBase);
        double P = calculateP(top, bottom);

        double Pcomp = 0.0;
        double sbrittle = 0.0;
        // Names with no matching branch and unmatched RHEOID values keep this large value, so the
        // brittle value decides the result.
        double sductile = 99999.0;

        // values in MPa
        double slitho = P; // =  Vertical stress SigmaVertical but written here as Lithostatic stress             
        calculateDensity(top, bottom);
        double reflevel = 0.5 * (top + bottom);

        // Returns RHEOID whatever the depths are.
        int rheoid = getRheoIdFromTable(top, bottom);

        if (name.startsWith("KmUC")) {
            slitho = P;
            if (rheoid == 21) { //quartz diorite crustal rheology selection from flow law
                double AP_UC = AP_UC_QUARTZ;
                double N_UC = N_UC_QUARTZ;
                double EP_UC = EP_UC_QUARTZ;
                // Power-law creep at strain rate epsilon, stress (epsilon/A)^(1/n) * exp(E/(nRT)),
                // in Pa before the 1e6 divisor. Example for granite constants at 400 degrees:
                // exponent about 8.02 + 10.07, giving about 72 MPa.
                sductile = (Math.pow((epsilon / AP_UC), 1.0 / N_UC) * Math.exp(EP_UC / (N_UC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 22) { //granite
                double AP_UC = AP_UC_GRAN;
                double N_UC = N_UC_GRAN;
                double EP_UC = EP_UC_GRAN;
                sductile = (Math.pow((epsilon / AP_UC), 1.0 / N_UC) * Math.exp(EP_UC / (N_UC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            // Here a "KmUC" layer can take the diabase constants; the shear and excess methods
            // have no branch for 23.
            if (rheoid == 23) { // diabase
                double AP_UC = AP_LC_DIAB;
                double N_UC = N_LC_DIAB;
                double EP_UC = EP_LC_DIAB;
                sductile = (Math.pow((epsilon / AP_UC), 1.0 / N_UC) * Math.exp(EP_UC / (N_UC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

        }

        if (name.startsWith("KmLC")) {
            slitho = P;
            if (rheoid == 31) { // MGRAN flow law
                double AP_LC = AP_LC_MGRAN;
                double N_LC = N_LC_MGRAN;
                double EP_LC = EP_LC_MGRAN;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 32) { // diorite
                double AP_LC = AP_LC_DIO;
                double N_LC = N_LC_DIO;
                double EP_LC = EP_LC_DIO;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 33) { // diabase
                double AP_LC = AP_LC_DIAB;
                double N_LC = N_LC_DIAB;
                double EP_LC = EP_LC_DIAB;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }
        }

        if (name.startsWith("KmLM")) {
            slitho = P;

            // Olivine power law, the same form as the crustal branches, with its result turned
            // into MPa.
            double ma = (Math.pow((epsilon / AP_LM_OL), 1.0 / N_LM_OL) * Math.exp(EP_LM_OL / (N_LM_OL * RGAS * (tempAverage + 273))));
            ma = ma / 1e6;

            double madorn = 0.0;
            if (tempAverage < 846.3) { //to bind the inner part of the log term to low values
                // Below the cut-off the square-root term is evaluated with the second set of
                // constants; at or above 846.3 degrees average temperature the value jumps to
                // zero.
                madorn = (SD_LM_OL_NEW * Math.pow(1 - Math.sqrt(-((RGAS * (tempAverage + 273) / ED_LM_OL_NEW) * (Math.log(epsilon / AD_LM_OL_NEW)))), 2));
                madorn = madorn / 1e6;
            } else {
                madorn = 0.0; // zero strength in the lithospheric mantle at high temperature
            }

            double mamin = Math.min(ma, madorn);

            // Negative values are clamped so the mantle strength is never below zero.
            if (mamin < 0.0) {
                mamin = 0.0;
            }

            sductile = mamin;
        }

        // Brittle strength is pressure times (1 - 0.4) times 3, or 1.8 P. Example: P 26.49 gives
        // about 47.7, below the 72 MPa granite value at 400 degrees, so 47.7 is returned.
        sbrittle = slitho * (1 - Lambda) * FCC; // for crust and mantle we use FCC
        Pcomp = Math.min(sbrittle, sductile); // sductile keeps its large default unless a flow law applies

        return Pcomp;
    }

    /**
     * Same steps as calculateStrengthComp with brittle factor 1.2; for "KmUC" only RHEOID 21 and
     * 22 select a flow law.
     */
    public double calculateStrengthSS(double top, double bottom, double temperatureTop, double temperatureBase) {

        double RGAS = 8.3144621e-3;
        double Lambda = 0.4;

        double FCSS = 1.2;

        double N_UC_QUARTZ = 2.72; //=134
        double N_UC_GRAN = 3.3; //=186
        double N_LC_MGRAN = 4.2; // = 445
        double N_LC_DIO = 2.4; //=212
        double N_LC_DIAB = 3.04; //=276
        double N_LM_OL = 3.0; //=510 kJ per mol then divide by 1000 = 0.510

        double EP_UC_QUARTZ = 134.0; //=134
        double EP_UC_GRAN = 186.0; //=186
        double EP_LC_MGRAN = 445.0; // = 445
        double EP_LC_DIO = 212.0; //=212
        double EP_LC_DIAB = 276.0; //=276
        double EP_LM_OL = 510.0; //=510 kJ per mol then divide by 1000 = 0.510
        double ED_LM_OL = 535.0; // = 0.535
        double ED_LM_OL_NEW = 450.0;

        double AP_UC_QUARTZ = 6.0299999999999995e-24; //=134
        double AP_UC_GRAN = 3.16e-26; //= 186
        double AP_LC_MGRAN = 8.83e-22; // = 445
        double AP_LC_DIO = 1.26e-16; //=212
        double AP_LC_DIAB = 6.309999999999999e-20; //=276
        double AP_LM_OL = 7e-14; // = 0.510
        double AD_LM_OL = 5.7e11; // = 0.535
        double AD_LM_OL_NEW = 1e6;
        double SD_LM_OL = 8.5e9;
        double SD_LM_OL_NEW = 1.5e10;

        double epsilon = 1e-14;

        double tempAverage = 0.5 * (temperatureTop + temperatureBase);
        double P = calculateP(top, bottom);

        double Pss = 0.0;
        double sbrittle = 0.0;
        double sductile = 99999.0;

        // values in MPa
        double slitho = P; // =  Vertical stress SigmaVertical but written here as Lithostatic stress                                 
        calculateDensity(top, bottom);
        double reflevel = 0.5 * (top + bottom);

        int rheoid = getRheoIdFromTable(top, bottom);

        if (name.startsWith("KmUC")) {
            slitho = P;
            if (rheoid == 21) { //quartz diorite crustal rheology selection from flow law
                double AP_UC = AP_UC_QUARTZ;
                double N_UC = N_UC_QUARTZ;
                double EP_UC = EP_UC_QUARTZ;
                sductile = (Math.pow((epsilon / AP_UC), 1.0 / N_UC) * Math.exp(EP_UC / (N_UC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 22) { //granite
                double AP_UC = AP_UC_GRAN;
                double N_UC = N_UC_GRAN;
                double EP_UC = EP_UC_GRAN;
                sductile = (Math.pow((epsilon / AP_UC), 1.0 / N_UC) * Math.exp(EP_UC / (N_UC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

        }

        if (name.startsWith("KmLC")) {
            slitho = P;
            if (rheoid == 31) { // MGRAN flow law
                double AP_LC = AP_LC_MGRAN;
                double N_LC = N_LC_MGRAN;
                double EP_LC = EP_LC_MGRAN;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 32) { // diorite
                double AP_LC = AP_LC_DIO;
                double N_LC = N_LC_DIO;
                double EP_LC = EP_LC_DIO;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 33) { // diabase
                double AP_LC = AP_LC_DIAB;
                double N_LC = N_LC_DIAB;
                double EP_LC = EP_LC_DIAB;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }
        }

        if (name.startsWith("KmLM")) {
            slitho = P;

            double ma = (Math.pow((epsilon / AP_LM_OL), 1.0 / N_LM_OL) * Math.exp(EP_LM_OL / (N_LM_OL * RGAS * (tempAverage + 273))));
            ma = ma / 1e6;

            double madorn = 0.0;
            if (tempAverage < 846.3) { //to bind the inner part of the log term to low values
                madorn = (SD_LM_OL_NEW * Math.pow(1 - Math.sqrt(-((RGAS * (tempAverage + 273) / ED_LM_OL_NEW) * (Math.log(epsilon / AD_LM_OL_NEW)))), 2));
                madorn = madorn / 1e6;
            } else {
                madorn = 0.0; // zero strength in the lithospheric mantle at high temperature
            }

            double mamin = Math.min(ma, madorn);

            if (mamin < 0.0) {
                mamin = 0.0;
            }

            sductile = mamin;
        }

        // Brittle strength is 0.72 P here. Example: P 26.49 gives about 19.1.
        sbrittle = slitho * (1 - Lambda) * FCSS;  // for crust and mantle we use FCSS
        Pss = Math.min(sbrittle, sductile); // sductile keeps its large default unless a flow law applies

        return Pss;
    }

    /**
     * Same steps as calculateStrengthSS but with brittle factor 0.75.
     */
    public double calculateStrengthEX(double top, double bottom, double temperatureTop, double temperatureBase) {
        double RGAS = 8.3144621e-3; //ideal gas constant in KJoules
        double Lambda = 0.4;
        double FCE = 0.75;

        double N_UC_QUARTZ = 2.72; //=134
        double N_UC_GRAN = 3.3; //=186
        double N_LC_MGRAN = 4.2; // = 445
        double N_LC_DIO = 2.4; //=212
        double N_LC_DIAB = 3.04; //=276
        double N_LM_OL = 3.0; //=510 kJ per mol then divide by 1000 = 0.510

        double EP_UC_QUARTZ = 134.0; //=134
        double EP_UC_GRAN = 186.0; //=186
        double EP_LC_MGRAN = 445.0; // = 445
        double EP_LC_DIO = 212.0; //=212
        double EP_LC_DIAB = 276.0; //=276
        double EP_LM_OL = 510.0; //=510 kJ per mol then divide by 1000 = 0.510
        double ED_LM_OL = 535.0; // = 0.535
        double ED_LM_OL_NEW = 450.0;

        double AP_UC_QUARTZ = 6.0299999999999995e-24; //=134
        double AP_UC_GRAN = 3.16e-26; //= 186
        double AP_LC_MGRAN = 8.83e-22; // = 445
        double AP_LC_DIO = 1.26e-16; //=212
        double AP_LC_DIAB = 6.309999999999999e-20; //=276
        double AP_LM_OL = 7e-14; // = 0.510
        double AD_LM_OL = 5.7e11; // = 0.535
        double AD_LM_OL_NEW = 1e6;
        double SD_LM_OL = 8.5e9;
        double SD_LM_OL_NEW = 1.5e10;

        double epsilon = 1e-14; // strain rate, the same number is used for all flow laws

        double tempAverage = 0.5 * (temperatureTop + temperatureBase);
        double P = calculateP(top, bottom);

        double Pcomp = 0.0;
        double sbrittle = 0.0;
        double sductile = 99999.0;

        // values in MPa
        double slitho = P; // =  Vertical stress SigmaVertical but written here as Lithostatic stress                             
        calculateDensity(top, bottom);
        double reflevel = 0.5 * (top + bottom);

        int rheoid = getRheoIdFromTable(top, bottom);

        if (name.startsWith("KmUC")) {
            slitho = P;
            if (rheoid == 21) { //quartz diorite crustal rheology selection from flow law
                double AP_UC = AP_UC_QUARTZ;
                double N_UC = N_UC_QUARTZ;
                double EP_UC = EP_UC_QUARTZ;
                sductile = (Math.pow((epsilon / AP_UC), 1.0 / N_UC) * Math.exp(EP_UC / (N_UC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 22) { //granite
                double AP_UC = AP_UC_GRAN;
                double N_UC = N_UC_GRAN;
                double EP_UC = EP_UC_GRAN;
                sductile = (Math.pow((epsilon / AP_UC), 1.0 / N_UC) * Math.exp(EP_UC / (N_UC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

        }

        if (name.startsWith("KmLC")) {
            slitho = P;
            if (rheoid == 31) { // MGRAN flow law
                double AP_LC = AP_LC_MGRAN;
                double N_LC = N_LC_MGRAN;
                double EP_LC = EP_LC_MGRAN;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 32) { // diorite
                double AP_LC = AP_LC_DIO;
                double N_LC = N_LC_DIO;
                double EP_LC = EP_LC_DIO;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }

            if (rheoid == 33) { // diabase
                double AP_LC = AP_LC_DIAB;
                double N_LC = N_LC_DIAB;
                double EP_LC = EP_LC_DIAB;
                sductile = (Math.pow((epsilon / AP_LC), 1.0 / N_LC) * Math.exp(EP_LC / (N_LC * RGAS * (tempAverage + 273))));
                sductile = sductile / 1e6;
            }
        }

        if (name.startsWith("KmLM")) {
            slitho = P;

            double ma = (Math.pow((epsilon / AP_LM_OL), 1.0 / N_LM_OL) * Math.exp(EP_LM_OL / (N_LM_OL * RGAS * (tempAverage + 273))));
            ma = ma / 1e6;

            double madorn = 0.0;
            if (tempAverage < 846.3) { //to bind the inner part of the log term to low values
                madorn = (SD_LM_OL_NEW * Math.pow(1 - Math.sqrt(-((RGAS * (tempAverage + 273) / ED_LM_OL_NEW) * (Math.log(epsilon / AD_LM_OL_NEW)))), 2));
                madorn = madorn / 1e6;
            } else {
                madorn = 0.0; // zero strength in the lithospheric mantle at high temperature
            }

            double mamin = Math.min(ma, madorn);

            if (mamin < 0.0) {
                mamin = 0.0;
            }

            sductile = mamin;
        }

        // Brittle strength is 0.45 P here. Example: P 26.49 gives about 11.9.
        sbrittle = slitho * (1 - Lambda) * FCE; // for crust and mantle using excess pressure we use FCE  
        Pcomp = Math.min(sbrittle, sductile); // sductile keeps its large default unless a flow law applies

        return Pcomp;
    }

    public int getRheoIdFromTable(double top, double bottom) {
        
        // The depth arguments are ignored; the value is the RHEOID set by the second constructor,
        // or 0 with the first.
        return RHEOID;
    }

    public void setIlayerincatalogue(int ilayerincatalogue) {
        this.ilayerincatalogue = ilayerincatalogue;
    }

    public int getIlayerincatalogue() {
        return ilayerincatalogue;
    }
}
