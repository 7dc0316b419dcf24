/*
 * Turns a radial temperature field into thermal strains and stresses. The 1-D temperatures are
 * sampled onto a rectangular r-z grid and written out, and each column's expected strain is
 * logged. Each radial ring between adjacent columns is then modelled as 72 point sources around
 * the axis, carrying a volumetric strain taken from the temperature departure from REFTEMP. An XZ
 * observation grid is evaluated through the shared static observationPointData, and the output
 * grids are written.
 */
package taltelio;

import galmedex.model.model1d.Grid1D;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;

import wrapper.ObservationPoint;
import wrapper.ObservationPointData;
import wrapper.PointSource;
import wrapper.SourceFactory;
import wrapper.StressSource;

/**
 * 
 * Thermal stress analysis.
 * 
 * 
 * E and poissons ratio to be initialized here
 *
 */
public class ThermalStress 
{
	  private static final Logger logger = LoggerFactory.getLogger(ThermalStress.class);

	/**
	 * Elastic modulus and Poisson ratio, handed to PointSource before the sources are built.
	 */
	static public double E = 1.0e5;
	static public double v = 0.35;
	static public double THERMALEXPANSION = 5.4e-6;	
	/**
	 * Zero-strain temperature; cells at this value add no strain.
	 */
	static public double REFTEMP = 120.0;	

	static ObservationPointData observationPointData = new ObservationPointData();

	/**
	 * 
	 * extract the stresses from the temperatures in a M!Rk Grid1D
	 * 
	 */
	public static void getThermalStress( Grid1D g, int NX, int NZ, double rwell, double dx, double dz, double depth, double dip, double kexpansion, String dir, double offset  )
	{		 
		
    
       float UNKNOWN = -999.25f;
       
       
       
       // Origin at the well radius, with NX columns of width dx and NZ rows of height dz.
       Grid gdisp = new Grid((float)rwell, 0.0f, 0.0f, (float)dx, (float)dz, NX, NZ, UNKNOWN);
       
       gdisp.setDataFormat("SURFER");
       gdisp.setFileName(dir+"displacement.grd");


       
       // Same geometry, filled from the 1-D temperatures just below.
       Grid gtemp = new Grid(gdisp);
       
       gtemp.setFileName(dir+"temp.grd");
       
       g.getTemperature( gtemp );   
       
       // The row spacing is scaled only for the written file; the finally block scales it back,
       // even when writing throws, so later steps use the original spacing.
       try
       {       
    	 
         //TODO: temporary test -- multiply with 10    	 
         gtemp.dy *= 10.0;
         GridParser.writeGridToFile(gtemp,dir+"temp.grd");
         
       }
       catch( Exception e )
       {
    	   logger.error("Ex", e);    	   	   
       }
       finally
       {
         gtemp.dy *= 0.1;
       }
              
       
       // Only logs the strains.
       outputStrains( gtemp, REFTEMP, THERMALEXPANSION );
  		
       PointSource.setStressParameters(E,v);
       
       setStressSources(gtemp, depth, dip, kexpansion);
 	             
       ObservationPoint[][] gopXZ = null;
       
       Vector3d xx = new Vector3d(0.0, 0.0, depth);
       
       // offset shifts the top level of the observation grid
       xx.x = 0.0;
       xx.y = 0.0;
       // With depth 2000 and offset -2000 the observation top sits at z=-4000, while the sources
       // sit at -2000.
       xx.z = -( depth - offset );
       
       // Spans NX*dx in x from the point xx.
       gopXZ = ObservationPoint.getObservationPointArrayXZ( xx, NX * dx, NX, NZ, observationPointData );

       
       wrapper.SourceFactory.getStressSourceData().calculateAll(observationPointData);
   
       
       ObservationPoint.writeOutputGridXZ(gopXZ, dir, 1, 2);
       ObservationPoint.writeOutputGridXZ(gopXZ, dir, 0, 0);
       ObservationPoint.writeOutputGridXZ(gopXZ, dir, 0, 2);
 
 
       ObservationPoint.writeOutputGridXZ(gopXZ, dir, 4, 0);
       ObservationPoint.writeOutputGridXZ(gopXZ, dir, 4, 1);
       ObservationPoint.writeOutputGridXZ(gopXZ, dir, 4, 2);
       
   
 
	}
	
	
    private static void outputStrains( Grid gtemp, double reftemp, double kexpansion )
    {
 	   
 	   // Per column, each cell adds -(reftemp-T)*alpha*dz. E.g. T=20, reftemp 120, alpha 5.4e-6
 	   // and dz 0.2 give -1.08e-4, negative for cooling. The column sum is doubled because the
 	   // strain is diametric.
 	   double dz = gtemp.dy;
 	   
 	   double ez=0.0;
 	   double[] e = new double[gtemp.nx];
 	   
 	   for( int i = 0; i < gtemp.nx; i++ )
 	   {
 		   ez = 0.0;
 		   for( int k =0 ; k < gtemp.ny; k++ )
		   {
 			  // total vertical expansion
  			  ez += -(reftemp - gtemp.values[i][k]) * kexpansion * dz;				  
		   }

 		   // radial strain is diametric
 		   e[i] = 2* ez;
 	   }
 	   
       logger.debug("expected strains [r e]");
       
 	  for( int i = 0; i < gtemp.nx; i++ )
	   {
 	     logger.debug(gtemp.originx+i*gtemp.dx+ " " +e[i]); 
	   } 
 	  
 	
 	
    }
	
 		
    private static void setObservationPoints( double orx, int nx, double dx, double depth )
    {
    	 
 	   // Places nx-1 points along x at one depth.
 	   for( int i = 0; i < nx-1; i++ )
 	   {
 	       
 	     Vector3d x = new Vector3d();
 	     
 	     x.x = orx + i*dx;
 	     x.y = 0.0;
 	     x.z = depth;
 	 	
 	     ObservationPoint op = new ObservationPoint(x);

 	     observationPointData.add(op);
 	   }
    }
    
 
	/**
	 * set all stress sources for this grid
	 * 
	 * @param gtemp
	 * @param depth
	 * @param dip
	 * @param kexpansion
	 */
	private static void setStressSources(Grid gtemp, double depth, double dip, double kexpansion)
	{
	    
		int nx = gtemp.nx;
		int nz = gtemp.ny;
    	double r0 = gtemp.originx;
    	double dx = gtemp.dx;
		double dy = gtemp.dy;
  
		double nsteps = 72;

		double height = gtemp.dy;
		
        // One ring per pair of adjacent columns, so nx-1 rings.
        for( int i = 0; i < nx-1; i++ )
        {
    	  double r1 = gtemp.originx + i*dx;
    	  double r2 = r1+dx;
       	  double rsource = 0.5 * (r1+r2);

    	  // area of piston source onto which displacement is set
    	  double areastep = Math.PI * (Math.pow(r2,2)- Math.pow(r1,2))/nsteps;
    	  // 72 steps give 5 degrees per source.
    	  double dangle = 2.0 * Math.PI / nsteps;
    	  double angle = 0.0;
 		  double length = r2-r1;
 		  

 		  // length*width equals the ring area over 72. For r1=0.1 and dx=8, the area of about
 		  // 206.1 over 72 gives 2.86, and the width is about 0.358.
 		  double width = areastep/length;
    	  for( int ia = 0; ia < nsteps; ia++ )
    	  {
    		angle = ia*dangle;
     		
    		Vector3d x = new Vector3d();
     		
    		x.x = rsource * Math.cos(angle);
    		x.y = rsource * Math.sin(angle);
    		
    		
    		// Converts the angle to degrees plus 90, which is tangent to the ring; angle 0 gives
    		// 90.
    		double azim = angle * 180/Math.PI + 90.0;
    		
    		
    		length = r2-r1;
    						    
 		    double volstrain = 0.0;
 		   
 		    // formula is negative for expansion..
 		    for( int j = 0; j < nz; j++ )
 		    {
 		    	// Uses the mean temperature of the two bounding columns at each row.
 		    	volstrain += -(REFTEMP- 0.5 * (gtemp.values[i][j]+gtemp.values[i+1][j]) ) * kexpansion;
 		    }
 		    
 		    double INTSTEP = 2; 
 		    // Multiplying by 2/nz gives twice the column-mean strain. A uniform 20 gives -5.4e-4
 		    // times 2, which is -1.08e-3.
 		    volstrain *= INTSTEP/nz;
 		    
    		// position of source
    		Vector3d xx = new Vector3d(x);
    		xx.z = -depth;
    		
    		Vector3d u = new Vector3d();
    		
    		// the displacement is zero, the volstrain is given
    		
			// Each source gets zero displacement, the temperature strain of its ring and the full
			// column height height*nz.
			wrapper.SourceFactory.createSource( wrapper.StressSource.SOURCE_POINT, xx, azim, dip, length, width, height*nz, u, volstrain, false );

			// Logged once per ring, at the first angle.
			if( ia == 0 )	
			{
				// The logged product is the strain times the column height.
				logger.debug("cumulative vol strain for rtarget "+0.5*(r1+r2)+" "+ volstrain*height*nz );	
			}
			
    	  }
 
		   
        }
		  
		
	}
	
}
