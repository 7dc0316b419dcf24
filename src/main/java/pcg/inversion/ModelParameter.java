package pcg.inversion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.PCG3DBand;

/**
 * Base for a block of size consecutive parameters starting at nmOffset in m0, mper, cm and the
 * columns of g.
 */
public abstract class ModelParameter {

	
	private final static Logger logger = LoggerFactory.getLogger(ModelParameter.class);
	
	protected int nmOffset = 0;
	protected int size = 0;
	
	public static int POTENTIAL = 0;
	public static int SOURCE = 1;
	/**
	 * Response changes at or below this give a zero gradient entry.
	 */
	public static double TINY = 0.001;

	protected PCG3DBand pcg = null;
	
	public void ModelParameter(PCG3DBand pcg){
       this.pcg = pcg;
	}
	
     /**
      * must set up m0 with boundary conditions
      * 
      * @param m0
      * @param fillM0 set to true if setting the m0 values & bcstamp arrays
      * is desired - false if only the stamps (& bc's) need to be reset
      */
    public abstract void initBC(double[]m0, boolean fillM0);
	
	/**
	 * must set the boundary condition of model parameter key to val
	 * @param key index of the model parameter
	 * @param val new value (double)
	 */
	protected abstract boolean perturbBC(int key, double val);
	
	
	
	public void setNmOffset(int nm){nmOffset = nm;}
	
	public void outputM0(double[] m0){
		logger.debug("i" + ",   m0");
		int nm=0;
		for (int n = 0; n < size; n++){
		  nm = n + nmOffset;
		  logger.debug(nm + ",   " + m0[nm]);
		}
		
	}
	

    public int getSize(){return size;}
    
	
   /**
    * must set up initial perturbations and cm
    * 
    */
    public abstract void constructM(double[]m0, double[][]cm, double[]mper);
	
    
    /**
     *  set up g[][]  Gradients off-diagonal elements are used to account for influence of
     *  parameter n on observation i
     * @param od observations
     * @param m0
     * @param mper
     * @param g
     */
    public void constructG(ObservationData od, double[]m0, double[]mper, double[][]g){
    	int nm = nmOffset;
    	int n = nm;  //note for models, n cycles over the sub-models
    	double mnew = 0.0;
    	double dif = 0.0;
    	// Once any perturbBC returns true, rA stays true for all later solves and restores.
    	boolean rA = false;  //ruinAll
    	for (int im = 0; im < size; im++){
    		n = nm + im;
    	    // Forward difference against gm0; each parameter costs one full solve.
    	    mnew = m0[n] + mper[n];
    	    rA = perturbBC(n, mnew) || rA;  //changes the bc value (to new val)
    		
    		logger.debug("solving pcg  for im " + im + " of size  " + size);
    		logger.debug(" mnew " + mnew + " m0 " + m0[n]);
    	    pcg.doPCGrestart( KalmanFilterPCG3DBand.PCGmaxiter, KalmanFilterPCG3DBand.PCGminiter, rA, true, true);

    	    //now go over all the observations   to get G*m0
    		for (int i = 0; i < od.size(); i++){
    			
    			Observation op = od.getObservation(i);
    		    double mod = op.getModeledValue(pcg);
    		    op.setGmchange(mod);
    		    dif = op.getGmchange() - op.getGm0();
    		    
    		    if (Math.abs(dif) > TINY){ 
    		         // Example: a change of 0.5 from a perturbation of -0.001 gives -500.
    		         g[i][n] = dif / (mnew - m0[n]);
    		    	   logger.debug(" mod (changed), mod(orig), mnew-m0, dg/dm " + op.getGmchange() + "," 
		    		    		   + op.getGm0() + ", " + (mnew-m0[n]) + " " + g[i][n]);
    		    } else {
    		    	g[i][n] = 0.0;
    		    }
    		}
    		//restore the modelparameter
         rA = perturbBC(n, m0[n]) || rA;
    	}
    }
    
    
}
