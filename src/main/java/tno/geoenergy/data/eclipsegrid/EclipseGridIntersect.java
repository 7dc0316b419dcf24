/*
 * Finds the grid cells a well path crosses and records each crossing as a CellWell keyed by the
 * grid's compound cell index. The public findintersect narrows the search to pillar columns whose
 * bounding box touches the segment's box, then intersects the segment with the triangles of every
 * layer in those columns and pairs the sorted hits into entry and exit points. Results build up in
 * cellWells across calls, one call per segment, and after each call short or repeated entries are
 * dropped. The constructor calls initBoundingBox on the grid ahead of any search that reads its
 * pillar boxes.
 */
package tno.geoenergy.data.eclipsegrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tno.geoenergy.data.BoundingBox;
import tno.geoenergy.data.Triangle;
import tno.geoenergy.data.jaldavo.CellWell;

/**
 * The Class EclipseGridIntersect.
 */
public class EclipseGridIntersect {

    private EclipseGrid eg;
    
    /** The cell wells. */
    Map<Integer, CellWell> cellWells = new HashMap<Integer, CellWell>();

    /**
     * Gets the cell wells.
     *
     * @return the cell wells
     */
    public Map<Integer, CellWell> getCellWells() {
		return cellWells;
	}

    /**
     * Least length a cell's piece of the path must have to be kept after filtering; being public
     * static, a change affects every instance.
     */
    public static double TINY = 0.01;
    
    /**
     * Instantiates a new eclipse grid intersect.
     *
     * @param eg the eclipse grid
     */
    public EclipseGridIntersect(EclipseGrid eg) {
    	this.eg = eg;
    	eg.initBoundingBox();
    }

    /**
     * Finds the cells intersected by the segment from xs to xe.
     *
     * @param xs the segment start
     * @param xe the segment end
     * @param iseg the segment index
     */
    public void findintersect(Vector3d xs,Vector3d xe,int iseg){
    	// Each vector carries column i in x and j in y, with z unused; the int casts are exact
    	// because the values were built from ints.
    	List<Vector3d> vlist = checkVij(xs,xe);
    	for (Vector3d ijd : vlist){
    		int i = (int)ijd.x;
    		int j = (int)ijd.y;
    		findintersect(i,j,xs,xe,iseg);
    	}
    	// keep cells with length, skipping duplicate segments
    	Map<Integer, CellWell> cellWells_copy = new HashMap<Integer,CellWell>();
    	// The filter fills a new map instead of removing entries while iterating; a cell whose end
    	// points match an already kept cell is dropped, so which twin survives follows HashMap
    	// order.
    	for (CellWell cw : cellWells.values()){
    		if (cw.getLength()> TINY ) {
    			int ijk = eg.getCompoundIndex(cw.getI(), cw.getJ(), cw.getK()); 
    			// check if xsxe double
    			boolean existxsxe = false;
    			// Once existxsxe is true it stays true; the remaining entries are visited but no
    			// longer compared.
    			for (CellWell cwc : cellWells_copy.values()) {
    				if (!existxsxe){
    					existxsxe = cw.equalsXsXe(cwc);
    				}
    			}
    			if (! existxsxe) {
    				cellWells_copy.put(ijk, cw);
    			}
    		}
    	}
    	cellWells = cellWells_copy;

    }
    
    /**
     * Coarse filter: one axis-aligned box around both end points is tested against every column,
     * so the cost grows with nx times ny, not with segment length.
     */
    public List<Vector3d> checkVij(Vector3d xs, Vector3d xe){
    	Point3d p1 = new Point3d(xs);
    	Point3d p2 = new Point3d(xe);
    	Point3d [] ps = {p1,p2};
    	List<Vector3d> vlist = new ArrayList<Vector3d>();
    	BoundingBox bbline = new BoundingBox(ps);
    	for (int i=0; i < eg.nx; i++){
    		for (int j=0; j < eg.ny; j++){
    			if (eg.boundboxPillar[i][j].touchesBoundingBox(bbline)){
    				Vector3d v = new Vector3d(i,j,0.0);
    				vlist.add(v);
    			}
    		}
    	}
    	return vlist;
    }

    /**
     * The ray is O + t*Dir with Dir = xe - xs, so t = 0 lands on xs, t = 1 on xe, and other t
     * values lie beyond the segment.
     */
    public void findintersect(int i, int j, Vector3d xs,Vector3d xe,int iseg){

    	Vector3d O = new Vector3d(xs);
    	Vector3d Dir = new Vector3d(xe);
    	Dir.sub(xs);
    	
        for (int k=0; k < eg.nz; k++){
            int [] centerijk = {i,j,k};
            int [] kminmax = {0,1};
            List<Double> ray_ts = new ArrayList<Double>();
            Triangle [] triangles = eg.getTriangles(centerijk, kminmax);
            // Exactly 12 triangles are read from the array returned for the cell.
            for (int it=0; it< 12; it++){
            	Double ts = triangles[it].intersectRay(O, Dir,false);
            	if (ts!=null){
            		ray_ts.add(new Double(ts.doubleValue()));
            	}
            }
            // After sorting, hits within 0.00001 of the last kept one are dropped, so 0.2,
            // 0.200001, 0.7 become 0.2, 0.7.
            Collections.sort(ray_ts);
            // clean the ray_ts of double values
            List <Double> ray_ts_clean = new ArrayList<Double>();
            double tiny = 0.00001;
            Double last_ts = null;
            for (Double ts : ray_ts){
            	boolean ok = (last_ts==null);
            	if (!ok){
            		ok = Math.abs(ts-last_ts.doubleValue())>tiny;
            	}
            	if (ok){
            		ray_ts_clean.add(ts);
            		last_ts = ts;
            	}
            }
            // process intersection info lines
            int ijkl = 1;
            // Consecutive hits pair up as entry and exit; integer division ignores an odd trailing
            // hit.
            for (int is = 0; is < ray_ts_clean.size()/2 ; is++){
            	double tss = ray_ts_clean.get(is*2);
            	double tse = ray_ts_clean.get(is*2+1);
            	// A pair counts when its interval overlaps [0,1]; an end outside stays at xs or xe
            	// with its flag false, so tss = -0.3, tse = 0.4 keeps xs and ends 0.4 along Dir.
            	if (tss <= 1 && tse >= 0 ){
            		boolean tssok = false, tseok = false;
            		if (tss>=0 && tss<=1.0){
            			tssok = true;
            		}
            		if (tse>=0 && tse<=1.0){
            			tseok = true;
            		}
            		Vector3d xsnew = new Vector3d(xs);
            		Vector3d xenew = new Vector3d(xe);
            		if (tssok){
            			xsnew = new Vector3d(Dir);
            			xsnew.scaleAdd(tss, O);
            		}
            		if (tseok){
            			xenew = new Vector3d(Dir);
            			xenew.scaleAdd(tse, O);
            		}
            		int ijk = eg.getCompoundIndex(i, j, k); 
            		CellWell cw = cellWells.get(ijk);
            		if (cw==null) {
            		    // The order key adds the entry parameter to the segment index, so segment
            		    // 3 entered at t = 0.25 gives 3.25.
            		    cw = new CellWell(i, j, k, xsnew, tssok, xenew, tseok,iseg+tss);
            		    cellWells.put(ijk, cw);
            		} else {
            			// A cell already hit by an earlier pair or segment has its end points
            			// updated instead of being replaced.
            			cw.updateXsXe(xsnew, tssok, xenew, tseok);
            		}
            	}
            }
        }
    }
    /**
     * @param args
     */
    public static void main(String[] args) {
    	String dir = "C:/Users/user/rosimrun03/test/testrun.jaldavo/";
    	String fname = "testrun_DOUBLETCALC.GRDECL";
    	String egname = dir+fname;
		EclipseGrid eg = new EclipseGrid(egname);
		@SuppressWarnings("unused")
		EclipseGridIntersect egi = new EclipseGridIntersect(eg);
	}

}
