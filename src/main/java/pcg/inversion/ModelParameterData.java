/*
 * Untyped Vector of model parameters, read back by index with a cast to ModelParameter.
 */
package pcg.inversion;

import java.util.Vector;

public class ModelParameterData  extends Vector {

	public ModelParameterData(){
		 
	}
	
	public ModelParameter getModelParameter(int i){
		return (ModelParameter) get(i);
		
	}
	

	public static void main(String[] args) {

	}

}
