package tno.geoenergy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NOTE: all properties are based on pure water and salt content
 * 
 *
 */
public class TnoBrineProperties {

private static final Logger logger = LoggerFactory.getLogger(TnoBrineProperties.class);

    /**
     * Gas constant in J/(mol·K). Wherever it is used, it is multiplied by a temperature to give
     * molar volume terms.
     */
    public static double R = 8.314467;//    gas constant [J mol-1  K-1]
    
    /**
     * 
     * @param T  temperature [°C]
     * @param p  pressure[MPa]
     * @param m  molality [mol kg water-1]; in other words, mol NaCl per kg water
     * @return   density[kg m^-3]
     */
    public static double Density(double T, double p, double m){
        // m must be non-negative. The brine correlation takes m^0.5 and m^1.5, which give NaN for
        // negative molality.
        return rho_b_T_p_m (T, p, m);
    }

    /* Methane solubility in pure water */
    private static double m_ch4_w(double T, double p){
        // The parameter is reassigned to Kelvin, so everything below works in Kelvin. Tc and the
        // 22.064 factor are water's critical temperature in K and critical pressure in MPa, so
        // p_sigma is a pressure in MPa.
        T=273.15+T;
        double Tc=647.096;
        double nu=1-T/Tc;
        double p_sigma=22.064*Math.exp((Tc/T)*(-7.85951783*nu+1.84408259*Math.pow(nu,1.5)-11.7866497*Math.pow(nu,3)+22.6807411*Math.pow(nu,3.5)-15.9618719*Math.pow(nu,4)+1.80122502*Math.pow(nu,7.5)));
        double A_T=tdc(T,0.0,-0.004462,-0.06763,0.0,0.0);
        double B_T=tdc(T,-0.03602,0.18917,0.97242,0.0,0.0);
        double C_T=tdc(T,0.6855,-3.1992,-3.7968,0.07711,0.2229);
        // Requires p > p_sigma. At or below the saturation pressure the logarithm gives NaN or
        // -infinity.
        double m_ch4_w=Math.exp(A_T*Math.pow(Math.log(p-p_sigma),2)+B_T*Math.log(p-p_sigma)+C_T);
        return m_ch4_w;
    }

    /* Methane solubility brine */
    private static double m_ch4_b(double T, double p, double m){
        double m_ch4_w=m_ch4_w(T,p);
        double T_k=273.15+T;// [K]
        double labda_ch4_na=-0.80898+0.0010827*T_k+183.85/T_k+0.0003924*p-1.97/1000000*Math.pow(p,2);
        double xi_ch4_nacl=-0.00389;
        // Salting out: solubility in pure water is scaled down exponentially as molality rises.
        double m_ch4_b=m_ch4_w*Math.exp(-2*labda_ch4_na*m-xi_ch4_nacl*Math.pow(m,2));
        return m_ch4_b;
    }
    
    /**
     * 
     * @param T     temperature [°C]
     * @param p     pressure [MPa]
     * @param m     molality [mol kg water-1] (eq. to mol NaCl per kg water)
     * @return      gas water ratio
     */
    public static double GWR(double T, double p, double m){
        double R_sw = 0;  
        return R_sw;
    }
    
    /**
     * 
     * @param T  temperature [°C]
     * @param p  pressure[MPa]
     * @param m  molality [mol kg water-1]; in other words, mol NaCl per kg water
     * @return  compressibility [1/MPa]
     */
    public static double Compressibility (double T, double p, double m){
        return c_b_T_p_m(T,p,m);
    }
    
    /**
     * 
     * @param T  temperature [°C]
     * @param p  pressure[MPa]
     * @param m  molality [mol kg water-1]; in other words, mol NaCl per kg water
     * @return  viscosity [Pa.s]
     */
    public static double Viscosity (double T, double p, double m){
        return mu_b_T_p_m(T, p, m);
        
    }
   
    
    /**
     * 
     * @param T  temperature [°C]
     * @param p  pressure[MPa]
     * @return viscosity [Pa.s]
     */
     private static double mu_w_T_p(double T, double p){
        double rho_w_T_p=rho_w_T_p(T,p);
        // The first five coefficients multiply Tk^(i-3), so exponents run from -2 to 2. The last
        // five multiply rho·Tk^(i-8), so exponents again run from -2 to 2.
        double d[]={2885317.0, -11072.577, -9.0834095, 0.030925651, -0.0000274071, -1928385.1, 5621.6046, 13.82725, -0.047609523, 0.0000355450410};
        double ln_mu_w_T_p=0;
        double Tk = T + 273.15; // [K]
        // i is 1-based to match the exponent formulas, hence d[i-1].
        for(int i=1; i<=5; i++){
            ln_mu_w_T_p=ln_mu_w_T_p+d[i-1]*Math.pow(Tk, (i-3));
        }
        for (int i=6; i<=10; i++){
            ln_mu_w_T_p=ln_mu_w_T_p+rho_w_T_p*d[i-1]*Math.pow(Tk,(i-8));
        }
        double mu_w_T_p=Math.exp(ln_mu_w_T_p);
        return mu_w_T_p;
    }
     
    /**
     * 
     * @param T  temperature [°C]
     * @param p  pressure[MPa]
     * @param m  molality [mol kg water-1]; in other words, mol NaCl per kg water
     * @return  viscosity in [Pa.s]
     */
    private static double mu_b_T_p_m (double T, double p, double m){
        double mu_w_T_p=mu_w_T_p(T,p);
        double T_k=273.15+T;// [K]
        // A, B and C use Kelvin. ln of the relative viscosity is a cubic in m with no constant
        // term. With m = 0 it is exp(0) = 1, so brine viscosity equals pure-water viscosity.
        double A=-0.21319213+0.0013651589*T_k-1.2191756/1000000*Math.pow(T_k,2);
        double B=0.069161945-0.00027292263*T_k+0.00000020852448*Math.pow(T_k,2);
        double C=-0.0025988855+0.0000077989227*T_k;
        double ln_mu_r_T_m=A*m+B*Math.pow(m,2)+C*Math.pow(m,3);
        double mu_r_T_p=Math.exp(ln_mu_r_T_m);
        double mu_b_T_p_m=mu_r_T_p*mu_w_T_p;
        return mu_b_T_p_m;
    }
    
    /**
     * 
     * @param S mass fraction of mineral salts
     * @return molality [mol kg water-1] (eq. to mol NaCl per kg water)
     */
    public static double Salinity(double S){
       double M_nacl=58.4428;//[g mol -1]
       // Mass fraction to molality per kg of water. Example: S = 0.02779 gives 27.79 / (58.4428 ×
       // 0.97221) ≈ 0.489 mol/kg. S = 1 divides by zero.
       double m=1000*S/(M_nacl*(1-S));// [mol kg water-1]
       return m;        
    }
    
    

    /* Calculate Pure water properties: Hurter and Shankland (2007)*/
    
        
    /**
     *
     * @param T  [°C]
     * @param p     [MPa]
     * @return rho_w_T_p [kg·m-3]
     */
    private static double rho_w_T_p(double T, double p){

        // The value at the 70 MPa reference is scaled to p by the difference of the two log terms.
        // At p = 70 that difference is zero, so the reference value is returned unchanged.
        double rho_w_T_70MPa=tdc(T,-0.127213, 0.645486, 1.03265, -0.070291, 0.639589);     	
        double E_w_T=tdc(T, 4.221, -3.478, 6.221, 0.5182, -0.4405);     
        double F_w_T=tdc(T, -11.403, 29.932, 27.952,0.20684, 0.3768);           
        double I_w_T_70MPa=(1/E_w_T)*Math.log(E_w_T+F_w_T);
        // The log argument E·p/70 + F must be positive, or the result is NaN.
        double I_w_T_p=(1/E_w_T)*Math.log((E_w_T*p/70)+F_w_T);
        double rho_w_T_p=rho_w_T_70MPa*Math.exp(I_w_T_p-I_w_T_70MPa);
        return rho_w_T_p;
    }
    
    /**
    * @param T [°C]
    * @param p [MPa]
    * @return c_w_T_p [/MPa]
    */
    private static double c_w_T_p(double T, double p){

        double E_w_T=tdc(T, 4.221, -3.478, 6.221,0.5182, -0.4405);         
        double F_w_T=tdc(T, -11.403, 29.932, 27.952,0.20684, 0.3768);
        double c_w_T_p=(1.0/70)*(1/((E_w_T*p/70+F_w_T)));
 
        return c_w_T_p;
    }
    
    /* Calculate brine properties:  Hurter and Shankland (2007)*/

    
    /**
    * @param T temperature [°C]
    * @param p pressure [MPa]
    * @param m molality [mol kg water-1] (eq. to mol NaCl per kg water)
    * @return rho_b_T_p_[kg·m-3]
    */
    private static double rho_b_T_p_m (double T, double p, double m){
        
        // Apparent molar volume parameters: Hurter and Shankland(2007)
        double D_m_2_T=tdc(T,-0.00011149,0.00017105,-0.00043766,0.0,0.0);        
        double D_m_32_T=tdc(T,-0.0008878,-0.0001388,-0.00296318,0.0,0.51103);        
        double D_m_1_T=tdc(T,0.0021466,0.012427,0.042648,-0.081009,0.525417);        
        double D_m_12_T=tdc(T,0.0002356,-0.0003636,-0.0002278,0.0,0.0);
        double rho_w_T_70MPa=tdc(T, -0.127213, 0.645486, 1.03265, -0.070291, 0.639589);    	
        // Reference-pressure brine density is water density at 70 MPa plus salt terms in m^2,
        // m^1.5, m and m^0.5.
        double rho_b_T_70Mpa=rho_w_T_70MPa+D_m_2_T * Math.pow(m,2.0)+D_m_32_T*Math.pow(m,1.5)+D_m_1_T*m+D_m_12_T*Math.pow(m,0.5);
        
        //Density correction parameter; Hurter and Shankland(2007); equation 13
        double E_m_T=tdc(T,0.0, 0.0, 0.1249,0.0,0.0); 
        double F_m_32_T=tdc(T,-0.617,-0.747,-0.4339,0.0, 10.26); 
        double F_m_1_T=tdc(T,0.0,9.9170,5.1128,0.0,3.8920); 
        double F_m_12_T=tdc(T,0.0365,-0.0369,0.0,0.0,0.0); 
        double E_w_T=tdc(T, 4.221, -3.478, 6.221,0.5182, -0.4405);    
        double F_w_T=tdc(T, -11.403, 29.932, 27.952,0.20684, 0.3768); 
        double E_b_T_m=E_w_T+E_m_T;
        // Salt shifts E by a constant amount and F by powers of m. The pressure scaling below then
        // matches the water case.
        double F_b_T_m=F_w_T+F_m_32_T*Math.pow(m,1.5)+F_m_1_T*m+F_m_12_T*Math.pow(m,0.5);
        double I_b_T_70MPa_m=(1/E_b_T_m)*Math.log(E_b_T_m+F_b_T_m);
        double I_b_T_p_m=(1/E_b_T_m)*Math.log(E_b_T_m*p/70+F_b_T_m);
        // At p = 70 the exponent is zero and the 70 MPa brine density is returned.
        double rho_b_T_p_m=rho_b_T_70Mpa*Math.exp(I_b_T_p_m-I_b_T_70MPa_m);
        return rho_b_T_p_m;
    }
    
     private static double rho_b_T_p_m_nacl_m_ch4(double T, double p, double m){
       // Partial derivatives wrt temperature methane solubility constants
       double dp_mu_T_m=0.07698589-0.000050253331*T-30.092013/T-30.092013/Math.pow(T,2);
       double dp_labda_T_m=0.0003924+(-0.00000394*p);
       double dp_xi_T_m=0;
       double Vm_ch4_b=R*(273.15+T)*(dp_mu_T_m+2*m*dp_labda_T_m+Math.pow(m,2)*dp_xi_T_m);//Partial molar volume methane
       double v_b=(1/rho_b_T_p_m(T, p, m));
       double m_ch4_b=m_ch4_b(T,p,m);
       // The mass basis is 1000 g of water plus m mol NaCl at 58.4428 g/mol plus dissolved methane
       // at 16.043 g/mol. It is divided by the brine volume plus the methane partial molar volume.
       double rho_b_T_p_m_nacl_m_ch4=(1000+m*58.4428+m_ch4_b*16.043)/(((1000+m*58.4428)*v_b)+(m_ch4_b*Vm_ch4_b));
       return rho_b_T_p_m_nacl_m_ch4;
    }
	
    /**
    * @param T temperature [°C]
    * @param p pressure  [MPa]
    * @param m molality [mol kg water-1] (eq. to mol NaCl per kg water)
    * @return c_b_T_p_m [1/MPa]
    */
    private static double c_b_T_p_m (double T, double p, double m){
        //Density correction parameter; Hurter and Shankland(2007); equation 13
        double E_m_T=tdc(T,0.0, 0.0, 0.1249,0.0,0.0); 
        double F_m_32_T=tdc(T,-0.617,-0.747,-0.4339,0.0, 10.26); 
        double F_m_1_T=tdc(T,0.0,9.9170,5.1128,0.0,3.8920); 
        double F_m_12_T=tdc(T,0.0365,-0.0369,0.0,0.0,0.0); 
        double E_w_T=tdc(T, 4.221, -3.478, 6.221,0.5182, -0.4405);    
        double F_w_T=tdc(T, -11.403, 29.932, 27.952,0.20684, 0.3768); 
        double E_b_T_m=E_w_T+E_m_T;
        double F_b_T_m=F_w_T+F_m_32_T*Math.pow(m,1.5)+F_m_1_T*m+F_m_12_T*Math.pow(m,0.5);
        double c_b_T_p_m=(1.0/70)*(1/(E_b_T_m*p/70+F_b_T_m)); 
        return c_b_T_p_m;
    }

    /**
     * Compressibility pure water
     * @param T temperature [°C]
     * @param p pressure [MPa]
     * @param m molality [mol kg water-1] (eq. to mol NaCl per kg water)
     * @return c_wu compressibility [MPa-1]
     */
    private static double c_wu (double T, double p, double m){
        double T_k=273.15+T;
        double v_b=(1/rho_b_T_p_m(T, p, m));
        double dvdp_T_m=-v_b*c_b_T_p_m(T, p, m);//Partial molar volume water
        
        // Partial derivatives wrt pressure methane solubility constants
        double dp2_mu_T_m=0;
        double dp2_labda_T_m=-0.00000394;
        double dp2_xi_T_m=0;
        double dVm_ch4_b_T_m=R*T_k*(dp2_mu_T_m+2*m*dp2_labda_T_m+Math.pow(m,2)*dp2_xi_T_m);
        
        double m_ch4_b=m_ch4_b(T,p,m);
        
        // Partial derivatives wrt temperature methane solubility constants
        double dp_mu_T_m=0.07698589-0.000050253331*T-30.092013/T-30.092013/Math.pow(T,2);
        double dp_labda_T_m=0.0003924+(-0.00000394*p);
        double dp_xi_T_m=0;
        double Vm_ch4_b=R*T*(dp_mu_T_m+2*m*dp_labda_T_m+Math.pow(m,2)*dp_xi_T_m);//Partial molar volume methane
        
        double c_wu=-1*(((1000+m*58.4428)*dvdp_T_m)+(m_ch4_b*dVm_ch4_b_T_m))/(((1000+m*58.4428)*v_b)+(m_ch4_b*Vm_ch4_b));
        
        return c_wu;
    }
    
    /**
    * Compressibility pure water
    * @param T temperature [°C]
    * @param p pressure [MPa]
    * @param m molality [mol kg water-1] (eq. to mol NaCl per kg water)
    * @param z gas compressibility [-]
    * @return c_ws compressibility [MPa-1]
    */
    private static double c_ws (double T, double p, double m, double z){
        double T_k=273.15+T;
        double Tc=647.096;
        double nu=1-T_k/Tc;
        double p_sigma=22.064*Math.exp((Tc/T_k)*(-7.85951783*nu+1.84408259*Math.pow(nu,1.5)-11.7866497*Math.pow(nu,3)+22.6807411*Math.pow(nu,3.5)-15.9618719*Math.pow(nu,4)+1.80122502*Math.pow(nu,7.5)));
        
        // Methane solubility constant
        double A=-0.21319213+0.0013651589*T_k-1.2191756/1000000*Math.pow(T_k,2);
        double B=0.069161945-0.00027292263*T_k+0.00000020852448*Math.pow(T_k,2);
        
        //Salt Solubility
        double m_ch4_b=m_ch4_b(T,p,m);
        double dp_labda_T_m=0.0003924+(-0.00000394*p);
        double dm_ch4_dp_T_m=m_ch4_b*(((2*A*Math.log(p-p_sigma)+B)/(p-p_sigma))-(2*dp_labda_T_m*m));
        
        // Molar volume of methane gas
        double Vm_ch4_g=(z*R*T)/p;
        
        //Brine
        double v_b=(1/rho_b_T_p_m(T, p, m));
        double dvdp_T_m=-v_b*c_b_T_p_m(T, p, m);//Partial molar volume water
        
        // Partial derivatives wrt pressure methane solubility constants
        double dp2_mu_T_m=0;
        double dp2_labda_T_m=-0.00000394;
        double dp2_xi_T_m=0;
        double dVm_ch4_b_T_m=R*T_k*(dp2_mu_T_m+2*m*dp2_labda_T_m+Math.pow(m,2)*dp2_xi_T_m);
                
        // Partial derivatives wrt temperature methane solubility constants
        double dp_mu_T_m=0.07698589-0.000050253331*T-30.092013/T-30.092013/Math.pow(T,2);
        double dp_xi_T_m=0;
        double Vm_ch4_b=R*T*(dp_mu_T_m+2*m*dp_labda_T_m+Math.pow(m,2)*dp_xi_T_m);//Partial molar volume methane
        
        double c_ws=-1*(((1000+m*58.4428)*dvdp_T_m)+(m_ch4_b*dVm_ch4_b_T_m)+(dm_ch4_dp_T_m*(Vm_ch4_b-Vm_ch4_g)))/(((1000+m*58.4428)*v_b)+(m_ch4_b*Vm_ch4_b));

        
        return c_ws;
    }
    
    /**
    * Temperature dependent coefficient 
    * @param T temperature (°C) 
    * @param a1 coefficient
    * @param a2 coefficient
    * @param a3 coefficient
    * @param a4 coefficient
    * @param a5 coefficient
    */
    private static double tdc (double T, double a1, double a2, double a3, double a4, double a5){
        // Rational function in x = T/100: (a1·x² + a2·x + a3) / (a4·x² + a5·x + 1). At T = 0 it
        // returns a3. At T = 100 it returns (a1 + a2 + a3) / (a4 + a5 + 1).
        double a=(a1*Math.pow((T/100),2)+a2*(T/100)+a3)/(a4*Math.pow((T/100),2)+a5*(T/100)+1);
        return a;
      }     
    
    public static void main(String[] args) {
        double T = 18; // Temperature oC
        double p = 1; // Pressure MPa
        double s = 27790;// Salinity ppm
        double p2 = 24; // Pressure MPa
        double s2 = 130000;// Salinity ppm

        // Ppm is converted to a mass fraction first. For example, 27790 ppm becomes 0.02779, which
        // is about 0.489 mol/kg.
        double m = Salinity(s * 1.0e-6);
        double m2 = Salinity(s2 * 1.0e-6);
        double mu = Viscosity(T, p, m);
        Viscosity(T, p2, m2);
        // Viscosity is in Pa.s, so multiplying by 1e3 logs it in cP.
        logger.debug("mu cP: " + mu * 1.e3 + " - " + m);

    }
}
