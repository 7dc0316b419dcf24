package tno.geoenergy.data.eclipsegrid;

import java.util.ArrayList;

import tno.geoenergy.data.FaultGeometry;

/**
 * The Class EclipseFaults, an ArrayList of FaultGeometry.
 */
public class EclipseFaults extends ArrayList<FaultGeometry> {

    /**
     * Gets the eclipse fault.
     *
     * @param i the i
     * @return the eclipse fault
     */
    public FaultGeometry getEclipseFault(int i){
        return super.get(i);
    }

    /** 
     * sets the faultid to the number in the list
     *
     * @param f the f
     */
    @Override
    public boolean add(FaultGeometry f){
      // faultid equals the list index only for elements inserted through this method. Other
      // insertion methods and removals do not renumber.
      f.faultid = this.size();
      return super.add(f);
    }

}
