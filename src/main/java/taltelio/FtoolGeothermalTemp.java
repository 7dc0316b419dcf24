/*
 * Integrates the radial temperature of a 1-D axisymmetric grid as an ODE tool that M3rk drives.
 * prepf runs first: it reads property defaults, evaluates water density and heat capacity once,
 * and allocates every per-cell array from the grid's cell count, so f must not run before it. Each
 * call of f copies temperatures out of the solver vector and gets each interior cell's rate from
 * calcDTdtdr. That rate adds conduction through log-radius conductances, upwind convection when
 * grid velocities exist, and optional exchange with rock over a growing infinite length. The rates
 * are written back to fy and M3rk.ty. finfinish moves the grid clock on, and the run methods set
 * up two injection cases and hand the result to ThermalStress.
 */
package taltelio;

import galmedex.integration.Ftool;
import galmedex.integration.M3rk;
import galmedex.integration.Step;
import galmedex.model.GAPropertiesTemp;
import galmedex.model.ModelComponentContainer;
import galmedex.model.WellPerforation;
import galmedex.model.model1d.Grid1D;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.util.ProcessException;

import elvinor.Elvinor;

/**
 * 
 * Find temperature distribution in an axis-symmetric wellbore.
 * 
 * - assumes density, heatcapacity and thermal conductivity constant in r-direction
 * 
 * - optionally includes heat exchange with the surrounding rock through an infinite length model
 *
 */
public class FtoolGeothermalTemp extends Ftool 
{

	
   	private static final Logger logger = LoggerFactory.getLogger(FtoolGeothermalTemp.class);

	
    
	/**
	 * Cell temperatures, refilled from the solver vector at the start of every f call.
	 */
	double[] temp = null;
	double[] k = null;
	/**
	 * Reciprocal of water rho*c per cell; fixed after prepf, so it does not follow later
	 * temperature changes.
	 */
	double[] overrcp = null;
	double[] dTdt = null;
	double[] r = null;
	double[] overDr2 = null;
	/**
	 * Inverse spacing to the outer neighbour; the last cell reuses its inner spacing, just as cell
	 * 0 reuses its outer spacing in overDrBak.
	 */
	double[] overDrFor = null;
	double[] overDrBak = null;
	/**
	 * Inverse of the mean of the inner and outer spacings; it scales both the conduction and the
	 * convection terms.
	 */
	double[] overDrMid = null;
	boolean[] usenormal = null;	
	/**
	 * Conductances to the outer and inner neighbour, each built as two ln(r2/r1)/kh resistances in
	 * series that meet at the midpoint between cell centres.
	 */
	double[] jrplus = null;
	double[] jrmin = null;
	/**
	 * Conductivity times layer thickness per cell.
	 */
	double[] kh = null;
	double[] h = null;	
	/**
	 * Stays null unless the grid uses velocities when prepf runs; null turns the convective term
	 * off.
	 */
	double[] velx = null;
	
	public static double VELHOR = -1.0;
	
	/**
	 *  minimum time [s] used for the length of the infinite length model
	 */
	public static double INFINITE_MINTIME = 500.0;
	
	
	private int icomponent = 0;
	
	/**
	 * The id "taltelio" is what the run methods pass to Step.update to pick this tool.
	 */
	public FtoolGeothermalTemp(M3rk _m3rk)
	{
		super(_m3rk);
		id = "taltelio";		
		m3rk = _m3rk;		
		
  }
	
    
    /**
     * Overwritten in prepf with the grid's cell count; every array is sized from it.
     */
    int NR = 100;
    /**
     * Grid time at prepf converted to seconds with Grid1D.fys; f adds the solver position m3rk.x
     * to it.
     */
    double basetime = 0;
    double initialtemperature = 0;
    double rockdiffusivity = 1e-6;
    double rockconductivity = 3.0;
    boolean includewall = false;
    
	/**
	 * One hour expressed in 365-day years, used to turn step end times into grid time units.
	 */
	private static final double HOUR2YEAR = 1.0/(365*24);
	// multiply with seconds to get time in years
	private static final double SECONDS2YEAR = 1.0/(365*24*3600);
	private static final double SECONDS2HOUR = 1.0/3600;
    
	/**
	  * Called at the start of M3rk, initialization of all data
	  *
	 */
    @Override
    public void prepf()
    {
      
       int icomponent = 0;

       Grid1D g = (Grid1D)m3rk.getGeom();
       g.getGpContainer().getModelComponent(icomponent);
       g.storeOldTemp();
       
       // All arrays below take this length, so the grid must already be built when prepf is
       // called.
       NR = g.getNx();

       
       double thickness = PropertyFactory.getProperty(FractureProperties.ITHICKNESS).getDefaultValue();
       double topdepth = PropertyFactory.getProperty(FractureProperties.IAQUIFERDEPTH).getDefaultValue();
       initialtemperature = PropertyFactory.getProperty(FractureProperties.IINITIALTEMPERATURE).getDefaultValue();
       
       double rhorock = PropertyFactory.getProperty(FractureProperties.IROCKDENSITY).getDefaultValue();
       double crock = PropertyFactory.getProperty(FractureProperties.IROCKHEATCAPACITY).getDefaultValue();
       rockconductivity = PropertyFactory.getProperty(FractureProperties.IROCKCONDUCTIVITY).getDefaultValue();
       double rhocprock = rhorock * crock;
       
       double salinity = PropertyFactory.getProperty(FractureProperties.IWATERSALINITY).getDefaultValue();
       
       basetime = g.timepres * Grid1D.fys;
       
       // The switch counts as on only when its default lies within 0.001 of 1.0.
       includewall = Math.abs( PropertyFactory.getProperty(FractureProperties.ISWITCH_INCLUDEWALL).getDefaultValue()- 1.0 )<0.001;
       
       // trying to incorporate infinite length model here artificially
       rockdiffusivity = rockconductivity / rhocprock;
       // Penetration length sqrt(alpha*t/pi) with t floored at INFINITE_MINTIME; for alpha=1e-6
       // and t=500 s it gives sqrt(1.59e-4), about 0.0126 m.
       double length = Math.sqrt( rockdiffusivity * Math.max(basetime,INFINITE_MINTIME) / Math.PI );
       
       double q = 0.5 * rockconductivity * 150.0 / length;
       
       if( includewall )
         logger.debug("time [days] "+basetime/86400.0 + " infinite length "+length + " hf "+q);
       
       
 
       // get the physical water properties here
       double pres = topdepth * 0.1;
       // Water properties are evaluated once, at top depth and initial temperature, and applied to
       // every cell.
       double rhowater = tno.geoenergy.TnoWaterProperties.Density(100000.0*pres, initialtemperature, 0.000001*salinity);
       double cwater = tno.geoenergy.TnoWaterProperties.HeatCapacity(100000.0*pres, initialtemperature, 0.000001*salinity);
       // One constant water conductivity is used for all cells.
       double kwater = 0.7;
       
       
       temp = new double[NR];
       k = new double[NR];
       kh = new double[NR];
       overrcp = new double[NR];
       dTdt = new double[NR];
       jrplus = new double[NR];
       jrmin = new double[NR];
       overDrFor = new double[NR];
       overDrBak = new double[NR];
       overDrMid = new double[NR];
       
       // Radii come from the grid; they are not allocated here.
       r = g.getR();
       overDr2 = new double[NR];
       usenormal = new boolean[NR];
       h = new double[NR];
        
       for (int ir = 0; ir < NR; ir++) 
       {
    	   k[ir] = kwater;
           overrcp[ir] = 1.0/(rhowater*cwater);
           h[ir] = thickness;
                 
       }
       
       for (int ir = 0; ir < NR; ir++) 
       {
    	   // Cell 0 has no inner neighbour, so its backward spacing copies the first forward
    	   // spacing.
    	   if( ir == 0 )
    	     overDrBak[ir] = 1.0/(r[1]-r[0]);
    	   else
    	     overDrBak[ir] = 1.0/(r[ir] - r[ir - 1]);
       
       		if( ir  < NR-1 )
       	      overDrFor[ir] = 1.0 /( r[ir + 1] - r[ir]);
       		else
       	      overDrFor[ir] = 1.0 /(r[ir] - r[ir-1]); // same as backward	 
       }
                   
       // note that in convective/diffusive flux var. diffusivity is put at the mid of interfaces not at the block center!
       for( int ir = 0; ir < NR; ir++ )
       {
		  kh[ir]=k[ir]*h[ir];	      
       }
         
       
       // Stops at NR-2, so the last cell's conductances stay 0. With equal kh the two logs
       // telescope, e.g. r0=0.1 and r1=0.6 give jrplus[0]=kh/ln(6), about kh/1.79.
       for( int ir = 0; ir < NR-1; ir++ )
       {       
	      jrplus[ir]=1.0/(Math.log(r[ir+1]/(r[ir+1]-0.5/overDrFor[ir]))/kh[ir+1]+Math.log((r[ir+1]-0.5/overDrFor[ir])/r[ir])/kh[ir]);     
	      // For ir>0 this is the same construction over [r[ir-1], r[ir]], so jrmin[ir] equals
	      // jrplus[ir-1] when the spacings agree. Cell 0 copies jrplus.
	      if( ir > 0 )	      
	         jrmin[ir]=1.0/(Math.log(r[ir]/(r[ir]-0.5/overDrBak[ir]))/kh[ir]+Math.log((r[ir]-0.5/overDrBak[ir])/r[ir-1])/kh[ir-1]);
	      else
	         jrmin[ir]=jrplus[ir];
		      
       }
              
       for( int ir = 0; ir < NR; ir++ )
       {
    	  usenormal[ir] = false; 
    		  
		  // Example: inner spacing 0.5 and outer 0.55 give 1/0.525.
		  overDrMid[ir] = 1.0/( 0.5 *  ( 1.0/overDrFor[ir] +  1.0/overDrBak[ir] ) );
	      overDr2[ir]=overDrFor[ir]*overDrBak[ir];      
	      
	      if( ir > 0 && ir < NR-1 )
	      {
	        // Only logs when the outer spacing of ir-1 and the inner spacing of ir disagree;
	        // nothing is changed.
	        if( Math.abs(overDrFor[ir-1] - overDrBak[ir]) > 1e-8 )
	        {
	        	logger.debug(" overdrFor!= for ir : "+ir);	        	
	        	
	        }
	      }
		        
       }	                     

        // The flag must be set before prepf runs for convection to take part.
        if( g.isUseVelocities() )
            velx= g.getVelx();
       
 
       // temporary, pass on the thermal conductivity and diffusivity to the stress module
       Elvinor.setConductivity(rockconductivity);
       Elvinor.setK( rockdiffusivity );


    }
  
    
    /**
     * Derivative callback. It reads state from fy, computes the rates, and overwrites the same fy
     * slots and M3rk.ty with them.
     */
    @Override
 	public void f(double[] fy)
    {
 	
        Grid1D g = (Grid1D)m3rk.getGeom();
        int icomponent = 0;
        
        int ncount= 0;
        

        for(int ir=0;ir<NR;ir++)
        {
          // Maps component and cell to its position in the solver vector.
          ncount = g.getM3rkIndex( icomponent, ir );  
          
          temp[ir] = fy[ncount];
          
          dTdt[ir] = 0.0;
        
        }
        
        
        int istart = 0;

        // Same length formula as in prepf, but at absolute time, so the rock resistance grows as
        // the run goes on.
        double inf_time = Math.max(basetime + m3rk.x,INFINITE_MINTIME);
    	double length_infinite = Math.pow(rockdiffusivity * inf_time/Math.PI,0.5);

          
        // Only interior cells get a rate. Cells 0 and NR-1 keep the zero set above, so their
        // returned rate is zero.
        for( int ir = 1; ir < NR - 1 ; ir++)
          {                                
              
            int irbak = ir-1;
            int irfor = ir+1;
            
            if( ir == 0 )
         	    irbak = 0; 
            
	        if( irfor > NR-1 )
		        irfor = NR-1; 
	        
            dTdt[ir]=calcDTdtdr( ir, irfor, irbak, r[ir], overDrBak[ir], overDrFor[ir], overDrMid[ir], includewall,length_infinite, initialtemperature, rockconductivity );
	    
          }
                 

       // set all residuals to zero
       // note: only needs to be done for those inside the domain
       for( int i = 0; i < NR; i++ )
       {
 	      ncount = g.getM3rkIndex( icomponent, i );
 	      
 	      M3rk.ty[ncount] = 0.0;
 	      fy[ncount] = 0.0;
       }
      
       ncount = 0;
       double maxdt = 0.0;
       
       // set the residuals (based on the flux)
       for( int ir = 0; ir < NR; ir++ )
       {
     	  ncount = g.getM3rkIndex( icomponent, ir);											
 
     	  if( Math.abs(dTdt[ir] ) > maxdt )
     		  maxdt = Math.abs(dTdt[ir]);
     	  
     	  // fluxes set to M3rk
           
           M3rk.ty[ncount] = dTdt[ir];     
           // Each of the NR slots is written, after the loop above zeroed them.
           fy[ncount] = dTdt[ir]; 
           
       }
 
       if( M3rk.info[4] % 5000 ==0 )
       {
       }
        
    }
           
 
 
    /**
     * temperature change in a radial cell from conduction, convection and optionally the heat exchange with the rock
     * 
     * @param ir
     * @param irfor 
     * @param irbak
     * @param radius
     * @param OVERDRBAK
     * @param OVERDRFOR
     * @param OVERDRMID
     * @param includewall
     * @param length
     * @param walltemperature
     * @param rockconductivity
     * @return
     */
    private double calcDTdtdr( int ir, int irfor, int irbak, double radius, double OVERDRBAK, double OVERDRFOR, double OVERDRMID, boolean includewall, double length, double walltemperature, double rockconductivity )
 	{
 		                               
         double Kr = kh[ir];
         double Kr1 = kh[irfor], Kr2=kh[irbak];        
 
      
 		 double Tr = temp[ir], Tr1 = temp[irfor], Tr2 = temp[irbak];
 		 
 		 // Sum of three terms. First, conduction: the net interface flux (dt1*jrplus - dt2*jrmin)
 		 // times overDrMid, divided by rho*c*h*r. Second, upwind convection, which uses the inner
 		 // difference when velx>0 and the outer one otherwise. Third, the optional wall exchange.
 		 double res=0.0;
 		
           // Outer and inner temperature differences; at the outer edge irfor is clamped, so dt1
           // would be 0 there.
           double dt1= temp[irfor] - temp[ir];
 		 double dt2= temp[ir] - temp[irbak];
 		 
 		 // conduction across the interfaces with ir-1 and ir+1
 		res += overrcp[ir]/(h[ir]*radius) * ( dt1*jrplus[ir]-dt2*jrmin[ir] ) * OVERDRMID;
           

 		// convective term
          if( velx != null )
          {
        	  // flow term in r-direction
	          if( velx[ir] > 0.0 )
	             res +=  -velx[ir] * (dt2) * OVERDRMID;
	          else
	        	 res +=  -velx[ir] * (dt1) * OVERDRMID;
	        	  
          }

          // heat exchange with the rock over the infinite length
          if( includewall )
          {
          
        	  // Conductive flux over the infinite length; e.g. k=3, walltemperature 120, Tr 20 and
        	  // length 0.0126 give about 23800.
        	  double q = rockconductivity * (walltemperature - Tr ) /  length;
        	  
        	  // Dividing by rho*c*h turns the flux into a rate for the whole layer thickness.
        	  res += q * overrcp[ir] / h[ir];
            
          }

          
       	 return res;
          
 		
 	} 
    
    
    
 	/**
 	 * Both geometry hooks leave the grid unchanged.
 	 */
 	@Override
 	public void updategeom( double timepres, double dtsec )
 	{
 	}
 	
	@Override
	public void updategeomm3rk( double timepres, double dtsec )
	{
	}
	 
   
	/**
	 * After integration the grid time becomes basetime plus the M3rk end value xe, so the next
	 * prepf starts from there.
	 */
	@Override
	public void finfinish()
	{
	  Grid1D g = (Grid1D)m3rk.getGeom();
	  
	  /// the timepres needs to be updated to the final time in the m3rk module
	  double newtime = m3rk.xe + basetime;
	   
	  g.updatePQ(newtime);

	}
   
	 
	/**
	 * Built with a null M3rk; start creates its own solver for each case.
	 */
	public static void main(String[] argv) throws ProcessException, IOException
	{
		
		
		FtoolGeothermalTemp app = new FtoolGeothermalTemp(null);		
		
		app.start();


	}
       
	/**
	 * Runs two cases in sequence; each one resets properties and builds a fresh grid, well and
	 * solver.
	 */
	public void start() throws ProcessException, IOException
	{     

		 run50hours(); 

		 run3months();
		 
	}
	
	
	
	/**
	 * run the temperature program for a single geothermal well during 50 hours of injection
	 * and output the corresponding temperatures and thermal stresses
	 */
	public void run50hours()
	{
    
       int NZ=0;
       
       String dir = "C:\\Users\\Public\\wees\\data\\tests\\fracture\\temperature\\";
       
	   // initialization of the properties for the propertfactory class
		      
	   M3rk m = new M3rk(1.0e-4);      
	   FtoolGeothermalTemp ftool = new FtoolGeothermalTemp(m);
	     
	 
	   // 120 is used for both model and initial temperature and matches ThermalStress.REFTEMP, so
	   // undisturbed rock gives zero thermal strain.
	   double temperature = 120.0;
	   double starttime = 0.0;
	   
	      
	   // Has to come before the getProperty calls below.
	   FractureProperties.instantiateProperties(1);
	   
	   
       Property pmodel = PropertyFactory.getProperty(FractureProperties.IMODELTEMPERATURE);
       pmodel.setDefaultValue(temperature);
       Property pinitial = PropertyFactory.getProperty(FractureProperties.IINITIALTEMPERATURE);
       pinitial.setDefaultValue(temperature);
  
	   GAPropertiesTemp gp = new GAPropertiesTemp(pmodel, pinitial);
	   
	   ModelComponentContainer mcc = new ModelComponentContainer();
	   mcc.add(gp);
	   
	   int nx = 80;
	   double startradius = 0.1;
	   double stepradius = 0.5;
	   double incradius = 1.1;
	   double drmax = 20.0;  
	   
	   Grid1D g = new Grid1D( mcc, starttime, nx, startradius, stepradius, incradius, drmax );    
       // The grid is registered with PropertyFactory before the well is attached.
       PropertyFactory.updateGeometry(g);
       
		double volrate = 1500.0;
		double injectionpres = 30.0;
		double skin = 0.0;
		// volrate divided by 3600, e.g. 1500 becomes about 0.417 per second.
		WellPerforation wp1 = new WellPerforation(0.0, 0.0, volrate/3600.0, injectionpres, startradius, skin);
        wp1.setKstart(0);
        wp1.setKend(1);
        g.addWellPerforation(wp1);
		double injectiontemp = 20.0;
		wp1.init(injectiontemp, g);

		g.getWpContainer().initializeWellBC(gp, NZ);
		
		// Velocities come from the well; setUseVelocities below lets prepf pick them up as velx.
		g.calculateVelfromWP(0);

   	    
       g.initializeBC();

       
       g.setUseVelocities(true);
              


	   m.addftool(ftool);

      
	   
	   // stepping  
	   Step s = new Step(); 
	   
	   // Set before the first step so prepf sees the wall switch as on.
	   PropertyFactory.getProperty(FractureProperties.ISWITCH_INCLUDEWALL).setDefaultValue(1.0);
	      
	   int NHOURS = 50;
	   	   
	   double lasthour = 0;
	   
	   // Step it ends at it hours, converted to years; the grid is written only after the last
	   // step.
	   for( int it = 1; it<=NHOURS; it++ )
	   {
			lasthour = g.timepres / HOUR2YEAR;
			
			s.update( g, g.timepres, it*HOUR2YEAR, it*HOUR2YEAR,  ftool.id);											
							            
	        m.dostepForward(s, g);   

	        if( it == NHOURS)
	        {
	    	   logger.debug("TEMP at time [hours] : "+it);		   
	          	   
	    	   g.output(0, it==0, dir+"temp"+it );
	        }

	   }
	   
	   
	   
       // temperature strains
       int nnx,nnz;
       nnx = 100; nnz= 80;
       double dx = 8, dz = 0.2, depth = 2000.0, dip = 0.0, kexpansion = ThermalStress.THERMALEXPANSION, offset = -2000.0;
       

       // Passes the final temperatures and stress grid geometry to the stress step.
       ThermalStress.getThermalStress( g, nnx, nnz, startradius, dx, dz, depth, dip, kexpansion, dir, offset );
       

	   int inode = 0;

	        
	}
	 
	public void run3months()
	{
    
       int NZ=0;
       
       String dir = "C:\\Users\\Public\\wees\\data\\tests\\fracture\\temperature3months\\";
       
	   // initialization of the properties for the propertfactory class
		      
	   M3rk m = new M3rk(1.0e-4);      
	   FtoolGeothermalTemp ftool = new FtoolGeothermalTemp(m);
	     
	 
	   double temperature = 120.0;
	   double starttime = 0.0;
	   
	      
	   FractureProperties.instantiateProperties(1);
	   
	   
       Property pmodel = PropertyFactory.getProperty(FractureProperties.IMODELTEMPERATURE);
       pmodel.setDefaultValue(temperature);
       Property pinitial = PropertyFactory.getProperty(FractureProperties.IINITIALTEMPERATURE);
       pinitial.setDefaultValue(temperature);
  
	   GAPropertiesTemp gp = new GAPropertiesTemp(pmodel, pinitial);
	   
	   ModelComponentContainer mcc = new ModelComponentContainer();
	   mcc.add(gp);
	   
	   // Twice the cells of the 50-hour case on the same radial parameters.
	   int nx = 160;
	   double startradius = 0.1;
	   double stepradius = 0.5;
	   double incradius = 1.1;
	   
	   double drmax = 20.0;  
	   
	   Grid1D g = new Grid1D( mcc, starttime, nx, startradius, stepradius, incradius, drmax );    
       PropertyFactory.updateGeometry(g);
       
		double volrate = 1500.0;
		double injectionpres = 30.0;
		double skin = 0.0;
		WellPerforation wp1 = new WellPerforation(0.0, 0.0, volrate/3600.0, injectionpres, startradius, skin);
        wp1.setKstart(0);
        wp1.setKend(1);
        g.addWellPerforation(wp1);
		double injectiontemp = 20.0;
		wp1.init(injectiontemp, g);

		g.getWpContainer().initializeWellBC(gp, NZ);
		
		g.calculateVelfromWP(0);

   	    
       g.initializeBC();

       
       g.setUseVelocities(true);
              


	   m.addftool(ftool);

      
	   
	   // stepping  
	   Step s = new Step(); 
	   
	   PropertyFactory.getProperty(FractureProperties.ISWITCH_INCLUDEWALL).setDefaultValue(1.0);
	      
	   // 60 days
	   int NDAYS = 60;
	   
   
	   
	   double lasthour = 0;
	   
	   // Each step ends at it*24 hours in years, which gives one step per day over 60 days.
	   for( int it = 1; it<=NDAYS; it++ )
	   {
			lasthour = g.timepres / HOUR2YEAR;
			
			s.update( g, g.timepres, it*24*HOUR2YEAR,it*24*HOUR2YEAR,  ftool.id);											
							            
	        m.dostepForward(s, g);   

	        if( it == NDAYS)
	        {
	    	   logger.debug("TEMP at time [hours] : "+it);		   
	    	   
	    	   g.output(0, it==0, dir+"temp"+it );
	        }
	    	   
	    	  
	        
	   }
	   
	   
	   
       // temperature strains		      
       int nnx,nnz;
       nnx = 100; nnz= 80;
       double dx = 8, dz = 0.2, depth = 2000.0, dip = 0.0, kexpansion = ThermalStress.THERMALEXPANSION, offset = -2000.0;

       // Same stress grid as the 50-hour case, written to this case's directory.
       ThermalStress.getThermalStress( g, nnx, nnz, startradius, dx, dz, depth, dip, kexpansion, dir, offset );

	   int inode = 0;

	        
	}
	
	
	
}
