/*
 * Stores observations in an untyped Vector and builds per-observation arrays in insertion order;
 * each array method allocates size() entries, so an empty set yields empty arrays.
 */
package pcg.inversion;

import java.util.Vector;

import javax.vecmath.Vector3d;

public class ObservationData extends Vector {
	
    public ObservationData() {
        super();
  	}	

    public Observation getObservation(int i){
    	return (Observation) get(i);
    }

	public static void main(String[] args) {

	}

    public double[] getModMisfit(){
    	double[] v = new double[size()];
    	Observation o = null;
        for (int i = 0; i < v.length; i++){
        	o = getObservation(i);
        	// Positive means the model overestimates: gm0 20.5 and value 20.0 give 0.5.
        	v[i] = o.getGm0() - o.value;	
        }
 	    return v;	
    }

    public double[] getValues(){
    	double[] v = new double[size()];
    	Observation o = null;
        for (int i = 0; i < v.length; i++){
        	o = getObservation(i);
        	v[i] = o.value;	
        }
 	    return v;	
    }

    public double[] getDoffset(){
    	double[] v = new double[size()];
    	Observation o = null;
        for (int i = 0; i < v.length; i++){
        	o = getObservation(i);
        	v[i] = o.getDoffset();	
        }
 	    return v;	
    }
    
    public boolean contains(int i, int j, int k, int idist){
        //return true if the observations contain i,j within idist  (k is not used at the moment)
    	Observation o = null;
    	for (int ii = 0; ii < size(); ii++){
    	   o = getObservation(ii);
    	   // Square, inclusive neighbourhood in cell indices: with idist 1, a stored (3,3) matches
    	   // i and j from 2 to 4; k is ignored.
    	   if ((Math.abs(o.i-i) <= idist) &&
    	       (Math.abs(o.j-j) <= idist)){
    	      return true;	   
    	   }
    	}
    	return false;
    }
    
    /**
     * @return  the Vector3d locations for all observations
     */
    public Vector3d[] getLocations(){
    	Vector3d locs[] = new  Vector3d[size()];
    	for (int i = 0; i < size(); i++){
    		// The array holds the observations' own Vector3d references, not copies.
    		locs[i] = getObservation(i).location;
    	}
    	return locs;
    }
    
    
    
}
