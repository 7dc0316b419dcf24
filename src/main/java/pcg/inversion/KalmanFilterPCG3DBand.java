package pcg.inversion;

import java.util.Arrays;

import Jama.Matrix;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.PCG3DBand;

import tno.geoenergy.data.InputXyzPropData;

/**
 * KalmanFilterPCG3DBand
 * use in conjunction with PCG3DBand
 *
 */

public class KalmanFilterPCG3DBand extends KalmanFilter {

	/**
	 * Logger for the debug dumps and the parse errors below.
	 */
	private final static Logger logger = LoggerFactory.getLogger(KalmanFilterPCG3DBand.class);
	
	PCG3DBand pcg = null;
	/**
	 * Counts observations; each added observation takes the next row of d0, cd and g.
	 */
	int nd = 0; //will be calculated if observations should change
	/**
	 * Sum of the sizes of added model parameters; each parameter owns a contiguous block of
	 * columns starting at its offset.
	 */
	int nm = 0;  //will be calculated if observations should change

	private int nmMAX = 20000;
	private int ndMAX = 5000;
	
	public static int PCGminiter = 1;
	public static int PCGmaxiter = 1000;
	
	ObservationData od = new ObservationData();
	ModelParameterData mpd = new ModelParameterData();
	
	double[] d0 = null;  //initial data
    double[] cd = null;  //data uncertainty variance
    double[] m0 = null;  //initial model
    public double[] getM0(){return m0;}
    double[][]cm = null;  //model parameter uncertainty variance-covariance
    double[][]g = null;   //Gradients
    double[]mper = null;   //Model parameter perturbations

	public KalmanFilterPCG3DBand(PCG3DBand pcg){
		this.pcg = pcg;
		    nd = 0;
		    nm = 0;
	}
	
	public void resetModelParamatersObservations(){
		nd = 0;
		nm = 0;
		od.clear();
		mpd.clear();
	}
	
	public void addObservation(Observation o){
		// The offset is taken before the increment, so the first observation gets row 0 and rows
		// follow insertion order.
		o.setNdOffset(nd);
		nd++;	
		od.add(o);

	}
	
	public void addModelParameter(ModelParameter m){
		// Example: parameters of sizes 4 then 6 get offsets 0 and 4, and nm ends at 10.
		m.setNmOffset(nm);
		nm += m.getSize();
		mpd.add(m);

	}
	
	/**
	 * sets up the kalman arrays and allocates appropriate memory
	 * must be called after all observations and model parameters have been added
	 * 
	 */
	public void setUpKalmanArrays(){
		boolean okg = false;
		// Arrays are only reallocated when too small; larger arrays from an earlier run are reused,
		// with cm cleared before reuse.
		if ( (d0 == null) || (d0.length < nd)){
			d0= new double[nd];
			cd=new double[nd]; 
			okg = true;
		}
		if ( (m0 == null) || (m0.length < nm)){
			m0= new double[nm];
			cm=new double[nm][nm]; 
			mper=new double[nm];
			okg = true;
		} else {
			for (double[] row : cm) Arrays.fill(row, 0.0);
		}
	    // g depends on both nd and nm, so it is rebuilt whenever either vector was reallocated.
	    if (okg){
            g= new double[nd][nm];		    	
	    }
	}
	

    private void findOffset(){

   	   //let run PCG with initial BC  for m0
       //get the results back and store them as offsets of the observations
    	
	  for (int i = 0; i < mpd.size(); i++){
	      ModelParameter mp = mpd.getModelParameter(i);
		  // Writes the boundary values currently held in m0 without refilling m0 from the priors.
		  mp.initBC(m0, false);  //need to initialize pcg arrays before pcg-run
		}
		
		// The resulting modelled values become each observation's offset, which constructD
		// subtracts from the observed value.
		pcg.doPCGrestart( PCGmaxiter, PCGminiter, true, true, true);

		for (int i = 0; i < od.size(); i++){
		   Observation op = od.getObservation(i);
		   double mod = op.getModeledValue(pcg);
		   op.setDoffset(mod);
		}	
    }
    
    /**
     *  set up  d0, cd: 1-D vector of observations second order statistic
     */
    private void constructD(){
		for (int i = 0; i < od.size(); i++){
		    Observation op = od.getObservation(i);
            // Must run after findOffset, since d0 holds the observed value minus the offset.
            op.constructD(d0, cd);
		}
    	
    }
    
	
	private void constructG(){

		for (int i = 0; i < mpd.size(); i++){
			ModelParameter mp = mpd.getModelParameter(i);
			// With fillm0 true this overwrites m0 with the prior values, so m0 gets its prior
			// here.
			mp.initBC(m0, true);  //set and extend the new boundary condition
			mp.constructM(m0, cm, mper);  //set up mper and cm
		}

		//let run PCG with the prior BC (m0)
	    //get the results back as base modelled values of the observations
		pcg.doPCGrestart( PCGmaxiter, PCGminiter, false, true, true);

		for (int i = 0; i < od.size(); i++){
			Observation op = od.getObservation(i);
			double mod = op.getModeledValue(pcg);
			op.setGm0(mod);
		}	
		  	
		// With no observations g has no rows, so the per-parameter solves are skipped.
		if (od.size() > 0){
			for (int i = 0; i < mpd.size(); i++){
		      ModelParameter mp = mpd.getModelParameter(i);
        	mp.constructG( od, m0, mper, g); //getGm0 and m0 needed
		  }
		}

	}

    public void setObservationsfromdata(InputXyzPropData bcd, double uncertainty,
    		boolean morethanone, int imindist, double gradient){
    	//set up observations object if it does not exist yet
        if (od == null){
			od = new ObservationData();
		}
		
    	try{
   
       // Columns are taken by position: the first four are x, y, z and the property value.
       double x[] = bcd.parseDouble(bcd.getColNames()[0], true);
       double y[] = bcd.parseDouble(bcd.getColNames()[1], true);
       double z[] = bcd.parseDouble(bcd.getColNames()[2], true);
       double p[] = bcd.parseDouble(bcd.getColNames()[3], true);
	
       //add the values  (the rects matching to BC's)
       for (int ii = 0; ii < x.length; ii++){
    	   int i = pcg.getI(x[ii]);
    	   int j = pcg.getJ(y[ii]);
    	   int k = pcg.getK(i,j,z[ii]);
    	   double zres = pcg.getZres(i,j,k, z[ii]);
    	   // Example: zres 50 with gradient 0.03 subtracts 1.5 from the observed value.
    	   double offset = zres * gradient;
    	   // Points with a negative i or j are dropped; k is not checked.
    	   if ((i > -1) && (j > -1)){
    		  boolean ok2add = true;    		   
    		   if (!morethanone){  //skip the point if another point is already in the neighborhood
    			   
    			   // With morethanone false, the first point read in a neighbourhood wins and
    			   // later ones are skipped.
    			   if (od.contains(i,j,k,imindist)){
    				   ok2add = false;
    			   }
    		   }
    		   if (ok2add){
    			   Vector3d location = new Vector3d(x[ii], y[ii], z[ii]);
    		       // k1 equals k2, so the observation is a single cell value.
    		       Observation o = new Observation(i, j, k, k, Observation.POTENTIAL, p[ii]-offset, uncertainty, location);
    		       addObservation(o);
               }
    	   }
       }  
    	}catch (Exception e){logger.error("Ex",e);}

    }
	
   public void doKalman(boolean outputConsole){
	   setUpKalmanArrays();
	   // The order is fixed: each step reads what the previous one wrote.
	   findOffset();
	   constructD();
	   
       constructG();  //calculates model parameter bc, mper, cm, m0 (initial with change) observation gm0, location and g[][]
       
    	  KalmanFilter.doKalmanFilter(nd, nm, d0, cd, m0, cm, g);
		
    	  //let run PCG with new BC to calculate new values

    	  for (int i = 0; i < mpd.size(); i++){
    		  ModelParameter mp = mpd.getModelParameter(i);
    		  // The following solve uses whatever m0 holds after the filter call.
    		  mp.initBC(m0, false);  //need to initialize pcg arrays before pcg-run
    		}


	  	pcg.doPCGrestart( PCGmaxiter, PCGminiter, false, true, true);
	  	//new values should be put in observations
	  	for (int i = 0; i < od.size(); i++){
	  		 Observation op = od.getObservation(i);
	            double mod = op.getModeledValue(pcg);
	            // gm0 now holds the updated response, so getModMisfit reports the misfit after the
	            // update.
	            op.setGm0(mod);
	  	}
	  	

		if (outputConsole) {
			outputVector("m0 ", m0);
            double []v = od.getValues();
			double []res = od.getModMisfit();
		    Vector3d []locs = od.getLocations();
			outputVector("dmod-dobs ", locs, v, res);
			double sum = 0.0; 
			double ave = 0.0;
			// With no observations both averages are 0/0 and log NaN.
			for (int i = 0; i < res.length; i++) {
				ave += res[i];
				sum += res[i] * res[i];
			}
			logger.debug("RMS (mod-data) " + Math.pow(sum / res.length, 0.5));
			logger.debug("average (mod-data) " + ave / res.length);
            v = od.getDoffset();
		}	

   }

    public void outputMatrix2(Matrix m){
    	for (int i = 0; i < m.getRowDimension(); i++)  {
    		  for (int j = 0; j < m.getColumnDimension(); j++)  {
    	        logger.debug(" " + m.get(i, j)); 
    		  }
    	}  
   }
   
   public void outputMatrix(String name, double[][]g){
 	   Matrix m = new Matrix(g);
   	   logger.debug("matrix " + name);
       outputMatrix2(m);
   }
   
   public void outputVector(String name, double[]v){
	   double[][] g = new double[v.length][1];
	   for (int i = 0; i < v.length; i++){
		   g[i][0] = v[i];
	   }
	   Matrix m = new Matrix(g);
	   logger.debug("matrix " + name);
       outputMatrix2(m);
   }
   
   public void outputVector(String name, Vector3d[]locs, double[]v, double[]res){
	   // Columns: x, y, z, observed value, modelled minus observed.
	   double[][] g = new double[v.length][5];
	   for (int i = 0; i < v.length; i++){
		   g[i][0] = locs[i].x;
		   g[i][1] = locs[i].y;
		   g[i][2] = locs[i].z;
		   g[i][3] = v[i];
		   g[i][4] = res[i];
	   }
	   Matrix m = new Matrix(g);
	   logger.debug("matrix " + name);
       outputMatrix2(m);
   }

}
