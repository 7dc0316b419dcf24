package tno.geoenergy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TnoWaterProperties
{
   private static final Logger logger = LoggerFactory.getLogger(TnoWaterProperties.class);

   /**
    * These static flags apply to every caller in the process. Density and both viscosity methods
    * read all three, while HeatCapacity reads only the salinity flag.
    */
   public static boolean presInputInBar = false;
   public static boolean salinityInputInPpm = false;
   public static boolean viscosityOutputInCp = false;

   /**
    * Returns kg/m^3. With T = 0, S = 0 and P clamped to 1 Pa, the result is about 1000 kg/m^3.
    */
   public static double Density(double P, double T, double S) {
      if (presInputInBar)
         P *= 1.0e5; // Change bar to Pa

      if (salinityInputInPpm)
         S *= 1.0e-6; // Change ppm to mass fraction

      // The clamps run after the unit conversions. This keeps negative inputs out of the
      // polynomials, and pressure is held at least at 1 Pa.
      P = Math.max(P,1.0);
      T = Math.max(T,0);
      S = Math.max(S,0);

      // Pa to MPa. The correlation below expects MPa.
      P *= 1.0e-6;

      // From Kestin et al. [1981]
      double densityFresh = 1.0 + 1.0e-6 * (
              -80.0 * T
              -3.3 * T * T
              +0.00175 * T * T * T
              +489.0 * P
              -2.0 * T * P
              +0.016 * T * T * P
              -0.000013 * T * T * T * P
              -0.333 * P * P
              -0.002 * T * P * P
      );

      // From Rowe et al. [1970]
      double density = densityFresh + S * ( 0.668 + 0.44 * S
              + 1.0e-6 * (
                        300 * P
                        - 2400 * P * S
                        + T * (
                                  80.0
                                  + 3.0 * T
                                  - 3300.0 * S
                                  - 13.0 * P
                                  + 47.0 * P * S
                        )
              )
      );

      /** 
      Rowe, A. M. J. and Chou, J. C. S.:
      1970. Pressure-Volume-Temperature-Concentration Relation of Aqueous NaCl Solutions.
      J. Chem. Eng. Data, 15, 61-66.
       */

      // Scale to density in kg/m^3
      density *= 1000.0;

      return density;
   }

   public static double viscosity(ViscosityMode viscosityMode, double P, double T, double S) {
      double viscosity = 0.0;

      // A mode not matched here leaves the result at 0.0. A null mode throws NullPointerException
      // at the switch.
      switch(viscosityMode) {
      case KESTIN :
         viscosity = ViscosityKestin(P,T,S);
         break;
      case BATZLEWANG :
         viscosity = ViscosityBatzleWang(P,T,S);
         break;
      }

      return viscosity;
   }

   private static double ViscosityBatzleWang(double P, double T, double S) {
      if (presInputInBar)
         P *= 1.0e5; // Change bar to Pa

      if (salinityInputInPpm)
         S *= 1.0e-6; // Change ppm to mass fraction

      T = Math.max(T,0);
      S = Math.max(S,0);

      // The correlation yields centipoise, with T in °C and S as a mass fraction.
      double viscosity = 0.1 + 0.333 * S
              + (1.65 + 91.9 * S * S * S)
              * Math.exp(-(0.42 * Math.pow((Math.pow(S, 0.8) - 0.17), 2) + 0.045) * Math.pow(T, 0.8));

      // Convert centipoise [cP; where 1 cP = 0.001 Pa.s] to Pascal seconds [Pa.s]
      if (!viscosityOutputInCp)
         viscosity *= 0.001;

      /**
      From Batzle, M., and Z. Wang [1992], Seismic properties of pore fluids,
      Geophysics, 57(11), 1396-1408.
       */

      return viscosity;
   }

   private static double ViscosityKestin(double P, double T, double S) {
      if (presInputInBar)
         P *= 1.0e5; // Change bar to Pa

      if (salinityInputInPpm)
         S *= 1.0e-6; // Change ppm to mass fraction

      P = Math.max(P,1.0);
      T = Math.max(T,0);
      S = Math.max(S,0);

      // Change Pascal to MegaPascal
      P *= 1.0e-6;

      /**
       * Convert mass fraction S (kg/kg) to S_m (mol/kg) using the NaCl molar mass of 0.05844 kg/mol
       */
      double S_m = S/0.05844;

      // A and B use molality. For example, S = 0.05844 gives S_m = 1.
      double A = 0.03324 * S_m + 0.003624 * Math.pow(S_m, 2) - 0.0001879 * Math.pow(S_m, 3);
      double B = -0.0396 * S_m + 0.0102 * Math.pow(S_m, 2) - 0.000702 * Math.pow(S_m, 3);

      // This is log10 of the viscosity relative to 20 °C. At T = 20 it is 0, so mu_w_p0 is exactly
      // 0.001002 Pa.s.
      double log_mu0 = (1.2378 * (20 - T) - 0.001303 * Math.pow((20 - T), 2) + 0.00000306 * Math.pow((20 - T), 3) + 2.55e-8 * Math.pow((20 - T), 4)) / (96 + T);
      double mu_w_p0_20c = 0.001002; // [Pa.s]
      double mu_w_p0 = Math.pow(10, (log_mu0+Math.log10(mu_w_p0_20c)));

      // With S_m = 0, A and B are 0, so mu_p0 equals the pure-water value.
      double mu_p0 = Math.pow(10, (A + B*log_mu0)) * mu_w_p0;

      /**
      Applied beta-coefficient version of modified pressure coefficient a = 0.001 β
      y = 1 + aP = 1 + 0.001 β P
      [P] = bar
      -->
      y = 1 + 10^(-6) β P [P] = Pa
      y = 1 + 10^(-3) β P [P] = MPa
       */

      double beta_w = -1.297 + 0.0574 * T - 0.000697 * Math.pow(T, 2) + 0.00000447 * Math.pow(T, 3) - 0.0000000105 * Math.pow(T, 4);
      double beta_E = 0.545 + 0.0028 * T - beta_w;
      // beta_star takes the mass fraction S, not the molality S_m.
      double beta_star = 2.5*S - 2*Math.pow(S, 2) + 0.5*Math.pow(S, 3);
      double beta = beta_E*beta_star + beta_w;

      // P is in MPa here, which is why the factor is 0.001 per the note above.
      double mu_p0_p = mu_p0*(1 + 0.001*beta*P);

      if (viscosityOutputInCp)
         mu_p0_p *= 1.0e3; // Change Pa.s to centipoise (cp), where 1 cp = 10^(-3) Pa.s

      return mu_p0_p;
   }
   
 public static double HeatCapacity(double T, double S) {
      // Pressure is passed as 0.0, and the three-argument version clamps it to 1.0.
      return HeatCapacity(0.0,T,S); 
 }
         
   /* This method returns the specific heat capacity of low-enthalpy NaCl brine at 
    * a given pressure, temperature, and salinity.  
    * 
    * It is based on the data from: 
    * 
    * Das, B. & P.K. Nayak, 2010. Heat capacity of electrolyte solutions. 
    * International Journal of Chemical and Environmental Engineering, 1, 
    * pp 63-76.
    * 
    * @param P pressure (bar)
    * @param T temperature (degrees Celsius)
    * @param S salinity (mass fraction, or ppm when salinityInputInPpm is set)
    * 
    * @return Specific heat capacity of brine (J/kg.K)
    */
public static double HeatCapacity(double P, double T, double S) {
      
      if (salinityInputInPpm)
         S *= 1.0e-6; // Change ppm to mass fraction

      P = Math.max(P,1.0);
      T = Math.max(T,0);
      S = Math.max(S,0);
      
      // First, convert temperature to Kelvin and mass fraction to grams/kg
      T += 273.15;
      // The correlation expects Kelvin and grams per kg. For example, S = 0.035 becomes 35 g/kg.
      // It yields J/(g·K).
      S *= 1000.0;
      
      double heatCapacity = 5.328 + -9.76e-2 * S + 4.040e-4 * S * S + 
              (-0.006913000000000001 +     7.351e-4 * S + -3.150e-6 * S * S) * T +
              ( 9.600e-6 + -1.927e-6 * S +  8.230e-9 * S * S) * T * T +
              ( 2.500e-9 +  1.666e-9 * S + -7.125e-12 * S * S) * T * T * T;

      // Convert from J/g.K to J/kg.K
      heatCapacity *= 1000;
      return heatCapacity;
   }
        
   /**
    * Weighted average of the water and rock conductivities by the fraction f.
    * 
    * @param kw
    * @param kr
    * @param f
    */
	public static double getMixedLithologyConductivity(double kw, double kr, double f){
		// f is the water fraction: f = 0 gives kr and f = 1 gives kw. f is not clamped.
		return kr*(1-f)+kw*f;
	}
	
	/**
	 * Salinity as mass fraction, linear in depth from the given surface salinity and gradient (in ppm).
	 */
	public static double getSalinity(double surfaceSalinity, double gradient, double depth){
	    // Inputs are in ppm and ppm per unit depth. For example, (20000 + 100 × 1000) / 1e6 =
	    // 0.12.
	    return (surfaceSalinity + gradient*depth)/1e6;
	}
	/**
	 * @param depth Depth below ground level
	 * @return Pascals
	 */
	public static double getHydrostaticPressure(double depth){
            // 1000 kg/m^3 × 9.81 m/s^2 gives 9810 Pa per metre of depth, plus 101325 Pa of
            // atmosphere. A depth of 1000 m gives 9911325 Pa.
            return 9810*depth + 101325;
	}

}
