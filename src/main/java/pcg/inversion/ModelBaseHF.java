package pcg.inversion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcg.PCG3DBand;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;

public class ModelBaseHF extends ModelParameter {

	private final static Logger logger = LoggerFactory.getLogger(ModelBaseHF.class);
	
    double[][]priorHF = null;
    /**
     * n is a local stamp index from 0 to size-1, not a global model index.
     */
    private int getI(int n){return bcStamp[n].getIstamp();}
    private int getJ(int n){return bcStamp[n].getJstamp();}
    
    BCStamp[]bcStamp = null;


	double uncertainty = 0.0;
	double distanceCoVar = 1000.0;
	int LOD = 1;  //level of detail -> size of bc Stamps
	
	/**
	 * Initialize the boundary conditions for this ModelParameter
	 * if fillm0 is true, then the bc's are set in both the bc arrays and in m0
	 * mper is not filled
	 */
	@Override 
	public void initBC(double[] m0, boolean fillm0){
		
		 int nm = 0;
		 int j = 0;
		
		 if (fillm0){
			 for (int n = 0; n < size; n++){
				 	       nm = nmOffset + n;
				 	       int i = getI(n);
				 	       j = getJ(n);
				 	       // Only the top layer NZ-1 receives the boundary value.
				 	       pcg.bccodes[i][j][pcg.NZ-1] = 2;
				 	       // Stored as flux times cell area; for example 0.06 W/m2 on a 1000 by
				 	       // 1000 cell gives 60000.
				 	       pcg.bcval[i][j][pcg.NZ-1] = priorHF[i][j] * pcg.dx[i] *  pcg.dy[j];  //sets the bc values in the top layer
				 	       bcStamp[n].extendBC(pcg);

				 	       // m0 holds the flux itself, not the area-scaled value.
				 	       m0[nm] = priorHF[i][j];
			 }
		 }else{
			 for (int n = 0; n < size; n++){
			 	nm = nmOffset + n;
			 	int i = getI(n);
			    j = getJ(n);
			 	pcg.bccodes[i][j][pcg.NZ-1] = 2;
			 	pcg.bcval[i][j][pcg.NZ-1] = m0[nm] * pcg.dx[i] * pcg.dy[j];  //sets the bc values in the top layer

			 	bcStamp[n].extendBC(pcg);
		     }
		 }
	}

	
	/**
	 *  Constructor: 
	 *   pcg: this PCG3DBand
	 *   valueHF: the value that is initially and globally assigned to the heat flow, unable to distinguish 2D spatial variability
	 *   gridHF: (optional) it will initially be assigned the value of gridHF (replacing valueHF)
	 *   set this to null if constant heat flow is used
	 *   set to LOD 1 if exactly 1 pcg grid cell is to be perturbed
	 */
	public ModelBaseHF(PCG3DBand pcg, double valueHF, Grid gridHF, double uncertainty, 
			double distanceCoVar, int LOD){
		this.pcg = pcg;
		int n = 0;  //counter for the model parameters m
		this.size = 0;
		this.LOD = LOD;
		BCStamp bc = null;
		int iref = 0;
		int jref = 0;
		//create new bcStamp
		this.bcStamp = new BCStamp[(pcg.NX+1) * (pcg.NY+1)];   //array of stamps
		//create the boundary conditions
		//go over x and y locations at the LOD
		for (int i = 0; i < pcg.NX/(LOD*2-1) + 2; i++){
    		for (int j = 0; j < pcg.NY/(LOD*2-1) + 2; j++){
    			// Stamps are spaced 2*LOD-1 cells apart and reach LOD-1 cells to each side; LOD 1
    			// gives single cells, and LOD 2 gives 3x3 stamps every 3 cells.
    			iref = i * (LOD*2-1);
    			jref = j * (LOD*2-1);
    			bc = new BCStamp(iref-(LOD-1), iref+(LOD-1), jref-(LOD-1), jref+(LOD-1), pcg.NZ-1, pcg.NZ-1, pcg);
   			
   			int[] ind = bc.getIJK(pcg);
   			
   			// Stamps for which getIJK returns null are dropped, so size counts only kept stamps,
   			// in i-then-j scan order.
   			if (ind != null){
   				bcStamp[size] = bc;
   			    size++;
   			}
    		}
    	}  	
		//define the prior heat flow (units = W/m2)
		priorHF = pcg.getValues(0, true);  //value is irrelevant
    
    this.uncertainty = uncertainty;
    this.distanceCoVar = distanceCoVar;
    

    for (int i = 0; i < pcg.NX; i++){
    	for (int j = 0; j < pcg.NY; j++){   		
    		//=constant value
    		if (gridHF == null){
    	   	    priorHF[i][j] = valueHF;	
    	     //from grid
    		} else {    		
    			priorHF[i][j] = gridHF.values[i][j];
    		}
        }
    }
	}
	
	/**
	 *  Constructor: 
	 *   pcg: this PCG3DBand
	 *   ginput: a grid containing the initial heat flow values (in mW/m2)
	 *    units = mW/m2
	 *   set to LOD 1 if exactly 1 pcg grid cell is to be perturbed
	 */
	public ModelBaseHF(PCG3DBand pcg, Grid ginput, double uncertainty, 
			double distanceCoVar, int LOD){
		this.pcg = pcg;
		int n = 0;  //counter for the model parameters m
		this.size = 0;
		this.LOD = LOD;
		BCStamp bc = null;
		int iref = 0;
		int jref = 0;
		//create new bcStamp
		this.bcStamp = new BCStamp[(pcg.NX+2) * (pcg.NY+2)];   //array of stamps
		//create the boundary conditions
		//go over x and y locations at the LOD
		for (int i = 0; i < pcg.NX/(LOD*2-1) + 2; i++){
    		for (int j = 0; j < pcg.NY/(LOD*2-1) + 2; j++){
    			iref = i * (LOD*2-1);
    			jref = j * (LOD*2-1);
    			bc = new BCStamp(iref-(LOD-1), iref+(LOD-1), jref-(LOD-1), jref+(LOD-1), pcg.NZ-1, pcg.NZ-1, pcg);
   			
   			int[] ind = bc.getIJK(pcg);
   			
   			if (ind != null){
   				bcStamp[size] = bc;
   			    size++;
   			}
    		}
    	}
		
		//define the prior heat flow (units = W/m2)
		priorHF = pcg.getValues(0, true);  //value is irrelevant
    
    this.uncertainty = uncertainty;
    this.distanceCoVar = distanceCoVar;
    
    //go over x and y locations of this pcg, then retrieve the values from ginput
    for (int i = 0; i < pcg.NX; i++){
    	for (int j = 0; j < pcg.NY; j++){   		
    		//interpolate from grid ginput
    		    float x = (float) pcg.getX(i,j);
    		    float y = (float) pcg.getY(i,j);
    		    float v = ginput.getValueAtxy(x,y);
    		    if (ginput.defined(v)){
			        // The grid is in mW/m2; for example 65 becomes 0.065.
			        priorHF[i][j] = v*0.001;  //transform from mW/m2 to W/m2
    		    } else {
			        // Undefined grid points give a prior heat flow of zero.
			        priorHF[i][j] = 0.0;
    		    }	    		
    		} 
    	}
	}	
	


	@Override 
	protected boolean perturbBC(int ibc, double val){
  	    //perturb one bcStamp, key = bc number, val, the new value
		//get the i, j indices corresponding to ibc
		int i = getI(ibc - nmOffset);
		int j = getJ(ibc - nmOffset);
  	    pcg.bcval[i][j][pcg.NZ-1] = val * pcg.dx[i] *  pcg.dy[j];
  	    bcStamp[ibc - nmOffset].extendBC(pcg);
  	    
  	    // Always false, so this parameter never sets the flag carried through constructG.
  	    return false;
	}


    @Override 
	public void constructM(double[] m0, double[][]cm, double[]mper){
		//this is for just one modelParameter
		int nm = 0;
		int j2 = 0;
		double variance = 0.0;
		double dist = 0.0;
		
		for (int n = 0; n < size; n++){  //loop over the starting points in  model parameter cm
		    nm = nmOffset + n;

		    // Minus a tenth of the uncertainty; for example uncertainty 0.01 gives -0.001.
		    mper[nm] = -this.uncertainty * 0.1;
		    variance = Math.pow(this.uncertainty, 2.0);
		    cm[nm][nm] = variance;	//on the diagonal
		    
		       int i1 = getI(n);
		       int j1 = getJ(n);

			    // Only pairs after nm are visited; both symmetric entries are written.
			    for (int in = nm + 1; in < (nmOffset + size); in++){
			    int i2 = getI(in - nmOffset);
			    j2 = getJ(in - nmOffset);
				// Uses the cell spacing at the first point; for example 3 and 4 cells of 1000 m
				// give 5000 m.
				dist = Math.pow(Math.pow((i2-i1) * pcg.dx[i1], 2.0) + Math.pow((j2 - j1) * pcg.dy[j1], 2.0),0.5);
				// At a distance equal to distanceCoVar the covariance falls to variance/e, about
				// 0.37 of the variance.
				cm[in][nm] = variance * Math.exp(-dist/this.distanceCoVar);
				cm[nm][in] = cm[in][nm];  //symmetry
			    }
		}
	}
    
    //fill the template grid over the extent of each bcStamp with its model parameter value (or index if m0 is null)
    public void outputGrid(String dir, String fname, Grid template, double[]m0) {
    	
	 for (int n = 0; n < this.size; n++){
		int nm = this.nmOffset + n;
		BCStamp bcStamp = this.bcStamp[n];
		int i1 = bcStamp.imin;
	    int j1 = bcStamp.jmin;
		// Stamp bounds are inclusive, hence the +1.
		int i2 = bcStamp.imax + 1;
	    int j2 = bcStamp.jmax + 1;
	    for (int i = i1; i < i2; i++){
	    	for (int j = j1; j < j2; j++){
		        // A null m0 writes the global parameter index instead of a value.
		        if (m0 != null) {
		        	template.values[i][j] = (float) m0[nm];
		        } else {
			        template.values[i][j] = nm;
		        }
	    	}
		}
	 }
	     template.setFileName(dir + "/" + fname);
	     template.setDataFormat("ARC");
	     try {
	    	logger.debug("writing model parameter file to : " + template.getFileName()); 
            GridParser.writeGridToFile(template, dir + "/" + fname);
        }  catch (Exception e) {
        	logger.error("Ex", e);}
    }
	
	
	public static void main(String args[]){

	}

}
