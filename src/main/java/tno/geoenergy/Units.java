/*
 * Holds physical constants, unit conversion factors and multiplier prefixes as static doubles. A
 * factor named X_SI is multiplied into a value in unit X to give SI, and SI_X goes back; for
 * example, 3 bar times BAR_SI gives 3e5 Pa.
 */
package tno.geoenergy;

public class Units
{

    /**
     * Constants
     */

    public final static double GRAV_CONSTANT = 9.80665;
    public final static double EULER_CONSTANT = 0.57721566490153286;
    /**
     * Computed once when the class loads, about 1.781.
     */
    public final static double EXP_EULER_CONSTANT = Math.exp(EULER_CONSTANT);
    
    
    /**
     * Unit conversion
     */

    public final static double SI_BAR = 1.e-5;
    public final static double BAR_SI = 1.e5;
    public final static double DARCY_SI = 9.869232667160128e-13;
    public final static double SI_DARCY = 1.01325e12;
    public final static double MDARCY_SI = 9.86923266716013e-16;
    public final static double SI_MDARCY = 1.01325e15;
    public final static double INCH_SI = 0.0254;
    public final static double SI_INCH = 39.37007874015748;
    /**
     * Equals 365.2425 days times 86400 seconds, the mean Gregorian year.
     */
    public final static double YEAR_2_SECONDS = 31556952;

    /**
     * Multiplier prefixes
     */

    public final static double T = 1.e12;
    public final static double G = 1.e9;
    public final static double k = 1.e3;
    public final static double c = 1.e-2;
    public final static double m = 1.e-3;
    public final static double mu = 1.e-6;
}
