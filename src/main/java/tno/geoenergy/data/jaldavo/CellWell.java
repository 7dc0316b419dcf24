/*
 * Holds one cell (i, j, k), a start point xs and an end point xe, a flag for each point saying
 * whether it lies on a boundary, and a sort key compoundt. updateXsXe merges another point pair
 * into the stored pair. It first flips the new pair when it runs the opposite way, then keeps
 * points flagged as boundary, and otherwise keeps whichever point makes the segment longer.
 * compareTo orders cells by compoundt, and sortValues uses that ordering to rebuild a map in
 * ascending order.
 */
package tno.geoenergy.data.jaldavo;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

public class CellWell implements Comparable {
	private int i, j, k = -1;
	private Vector3d xs=null, xe=null;
	private boolean xsboundary=false, xeboundary=false;
	/**
	 * compoundt is read only by compareTo and is the sole sort key.
	 */
	private double compoundt;

	public CellWell(int i, int j, int k, Vector3d xs, boolean xsboundary, Vector3d xe, boolean xeboundary, double compoundt) {
		this.i = i;
		this.j = j;
		this.k = k;
		this.compoundt = compoundt;
		this.xs = xs;
		this.xe = xe;
		this.xsboundary = xsboundary;
		this.xeboundary = xeboundary;
	}

	/*
	 * Update xs xe according to new coordinates, first taking boundary points, then the one
	 * that increases well length.
	 */
	public void updateXsXe(Vector3d xs, boolean xsboundary, Vector3d xe, boolean xeboundary) {

		/*
		 * Check for placing top, base correctly
		 */
		Vector3d t = new Vector3d(this.xs);
		// If the stored xs lies within 0.01 of the new xe, or the stored xe within 0.01 of the new
		// xs, the new pair runs the opposite way. It is then swapped together with its flags so
		// that xs lines up with xs.
		t.sub(xe);
		Vector3d t2 = new Vector3d(this.xe);
		t2.sub(xs);
		double TINY = 0.01;
		if (t.length() < TINY || t2.length() < TINY) {
			t = xs;
			boolean tok = xsboundary;
			xs = xe;
			xsboundary = xeboundary;
			xe = t;
			xeboundary = tok;
		}

		// An end already flagged as boundary is never replaced, and an unflagged end is replaced
		// at once by a boundary point.
		if (! this.xsboundary) {
			if (xsboundary) {
				this.xsboundary = true;
				this.xs = xs;
			}
			else {
				// A non-boundary start point is taken only if its distance to the stored xe
				// exceeds the current length.
				double length = getLength();
				Vector3d ddnew = new Vector3d(xs);
				ddnew.sub(this.xe);
				if (ddnew.length() > length) {
					this.xs = xs;
				}
			}
		}
		if (! this.xeboundary) {
			if (xeboundary) {
				this.xeboundary = true;
				this.xe = xe;
			}
			else {
				// The length here includes any change just made to xs, so the end-point test is
				// measured against the updated start point.
				double length = getLength();
				Vector3d ddnew = new Vector3d(xe);
				ddnew.sub(this.xs);
				if (ddnew.length() > length) {
					this.xe = xe;
				}
			}
		}

	}
	
	public static double distance(Vector3d v1, Vector3d v2) {
		Vector3d s = new Vector3d(v1);
		s.sub(v2);
		return s.length();
	}

	/*
	 * Return true if this has equal xs, xe
	 */
	public boolean equalsXsXe(CellWell cw) {
		double TINY = 0.01;
		// Points count as equal within 0.01, and the pair matches in either orientation.
		if(distance(xs, cw.xs)<TINY) {
			if(distance(xe, cw.xe)<TINY) {
				return true;
			}
		}
		if(distance(xs, cw.xe)<TINY && distance(xe, cw.xs)<TINY) {
			return true;
		}
		return false;
	}

	public double getLength() {
		Vector3d dd = new Vector3d(xe);
		dd.sub(xs);
		return dd.length();
	}
	
	public int getI() {
		return i;
	}
	public int getJ() {
		return j;
	}
	public int getK() {
		return k;
	}

	public Vector3d getXs() {
		return xs;
	}

	public Vector3d getXe() {
		return xe;
	}

	/**
	 * The argument is cast to CellWell. Equal compoundt values return 0.
	 */
	@Override public int compareTo(Object o) {
		if ( this.compoundt < ((CellWell)o).compoundt ) {
			return -1;
		}
		else if (this.compoundt > ((CellWell)o).compoundt) {
			return 1;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * The input map is left unchanged. Entries are sorted by value with compareTo;
	 * Collections.sort is stable, so entries with equal compoundt keep the input map's iteration
	 * order. The result is a LinkedHashMap, so iterating it yields ascending compoundt.
	 */
	public static Map<Integer, CellWell> sortValues(Map<Integer, CellWell> cellWells) { 
        
	    // Create a list from elements of HashMap 
	    List list = 
	           new LinkedList(cellWells.entrySet());
	  
	    // Sort the list 
	    Collections.sort(list, new Comparator() { 
	        @Override
	        public int compare(Object o1, Object o2) { 
	            return ( (Comparable)( (Map.Entry)(o1)).getValue()  ).compareTo( ( (Map.Entry)(o2)).getValue() ); 
	        }
	    }); 
	      
	    // put data from sorted list to HashMap  
	    HashMap sortedHashMap = new LinkedHashMap(); 
	    for (Iterator it = list.iterator(); it.hasNext();) { 
	        Map.Entry entry = (Map.Entry) it.next(); 
	        sortedHashMap.put(entry.getKey(), entry.getValue()); 
	    }  
	      
	    return sortedHashMap; 
	}




}
