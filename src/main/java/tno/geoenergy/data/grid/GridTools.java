package tno.geoenergy.data.grid;

/**
 * The Class GridTools. Currently only containing getMinMax, to sample a grid along the edges of a polygon and get the minimum and maximum.
 * Each edge is sampled at a fixed number of points (NINT).
 */
public class GridTools {
	
	/** The number of sample points per polygon edge. Here a fixed number.*/
	final static public int		NINT=1000;
	
	/**
	 * Gets the min max string.
	 *
	 * @param inputGrid the input grid
	 * @param xpol the x coordinates of the polygon points defining the surface of interest
	 * @param ypol the y coordinates of the polygon points defining the surface of interest
	 * @return the min max string
	 */
	public static String getMinMaxString(final Grid inputGrid, final float[] xpol, final float[] ypol) {
		// Sentinels of plus and minus 1e38. If no defined sample falls on the polygon edges, the
		// returned string shows these values.
		float[] minmax= new float[2];
		minmax[0]=1E38F;
		minmax[1]=-1E38F;
		minmax=getMinMax(inputGrid, xpol, ypol, minmax);
        return "MIN: " +minmax[0]+"  MAX: "+minmax[1];
    }
	
	/**
	 * Gets the min max. Run over the polygon edges and determine min-max value. If the minmax variable has any value set, it will only be
	 * changed if a smaller resp. larger value exists
	 *
	 * @param inputGrid the input grid
	 * @param xpol the x coordinates of the polygon points defining the surface of interest
	 * @param ypol the y coordinates of the polygon points defining the surface of interest
	 * @param minmax the current min-max of the surface (given as array length 2, 0 min, 1 max)
	 * @return the updated min-max values
	 */
	public static float[] getMinMax(final Grid inputGrid,final float[] xpol, final float[] ypol, float[] minmax) {
		for(int i=0;i<xpol.length;i++){
			// The modulo wraps the last vertex back to the first, closing the polygon. An empty
			// polygon leaves minmax unchanged.
			int inext= (i+1)%xpol.length;
			minmax=getMinMax(inputGrid, xpol[i], ypol[i], xpol[inext], ypol[inext], minmax);
		}
		return minmax;
	}
	
	/**
	 * Gets the min max along a side of the polygon.
	 * Instead of looping over cells, the edge is sampled at NINT evenly spaced points.
	 *
	 * @param inputGrid the grid
	 * @param x1 x-coordinate of first end point of edge
	 * @param y1 y-coordinate of first end point of edge
	 * @param x2 x-coordinate of second end point of edge
	 * @param y2 y-coordinate of second end point of edge
	 * @param minmax the current values of min and max
	 * @return the minmax (the input array, updated in place)
	 */
	private static float[] getMinMax(final Grid inputGrid, final float x1,final float y1, final float x2,final float y2, float[] minmax) {
		
		// The edge is divided into NINT-1 intervals so that both end points are sampled. An edge
		// 999 long gives steps of 1.
		float dxstep= (x2-x1)/(NINT-1);
		float dystep= (y2-y1)/(NINT-1);
		float x;
		float y;
		float val;
		for(int i =0;i<NINT;i++){
			x=x1+i*dxstep;		
			y=y1+i*dystep;
			val = inputGrid.getValueAtxy(x, y);		

			// Samples at undefined values are skipped and do not affect min or max.
			if(inputGrid.defined(val)){	
				if(val<minmax[0]) {
					minmax[0]=val;
				}
				if(val>minmax[1]) {
					minmax[1]=val;
				}
			}
		}
		
		return minmax;
	}
}
