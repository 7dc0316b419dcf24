package pcg.inversion;

import javax.vecmath.Vector3d;

import pcg.PCG3DBand;

/**
 * Observation:
 * each observation involves a gridcell i,j at layer k1 and k2 (same cell), k1[m]=k2[m] (same cell), 
 *    alternatively: source term between k1[m] and k2[m]
 *                   use potential otherwise (potential depends on where it is defined (k1[m] or k2[m])
 */
public class Observation {
	
	public static int POTENTIAL = 0;
	public static int SOURCE = 1;
	
	int i = 0;
	int j = 0;
	int k1 = 0;
	int k2 = 0;
	int type = 0;
	double value = 0.0;
	double uncertainty = 0.0;
	Vector3d location = null;
	
	/**
	 * Row index of this observation in d0, cd and g.
	 */
	int ndOffset = 0; //offset for d
	double doffset = 0.0; //base model offset in modelled value
	double gm0 = 0.0;
	double gmchange = 0.0;
	
	public Observation(int i, int j, int k1, int k2, int type, 
			double value, double uncertainty, Vector3d location){
		this.i = i;
		this.j = j;
	    this.k1 = k1;
	    this.k2 = k2;
	    this.type = type;
	    this.value = value;
	    this.doffset = 0.0;
	    this.uncertainty = uncertainty;
	    this.location = location;
	}

	
	/**
	 * @return the doffset
	 */
	public double getDoffset() {
		return doffset;
	}

	/**
	 * @param doffset the doffset to set
	 */
	public void setDoffset(double doffset) {
		this.doffset = doffset;
	}
	
	

	public int getNdOffset() {
		return ndOffset;
	}


	public void setNdOffset(int ndOffset) {
		this.ndOffset = ndOffset;
	}




	public void constructD(double[] d0, double[]cd){

			// The filter sees the observed value minus the base response stored by findOffset.
			d0[ndOffset] = value - this.doffset;
			cd[ndOffset] = Math.pow(uncertainty, 2.0);  //variance
	}



	/**
	 * @return the gm0
	 */
	public double getGm0() {
		return gm0;
	}


	/**
	 * @param gm0 the gm0 to set
	 */
	public void setGm0(double gm0) {
		this.gm0 = gm0;
	}


	/**
	 * @return the gmchange
	 */
	public double getGmchange() {
		return gmchange;
	}


	/**
	 * @param gmchange the gmchange to set
	 */
	public void setGmchange(double gmchange) {
		this.gmchange = gmchange;
	}


	public double getModeledValue(PCG3DBand pcg){
		double sum = 0.0;
		   // The range k1 to k2 is inclusive; with k1=2 and k2=4, three cells are read.
		   for (int k = k1; k < k2 + 1; k++) {
	        	sum += pcg.getValues(false, i, j, k);
	       }
	    // POTENTIAL averages the cells; any other type returns the sum.
	    if (type == POTENTIAL) {
	           sum /= (k2-k1+1);  //calculate the average for a potential variable
	    }
	    return sum;
	}
	
	
}
