package tno.geoenergy.data.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Assert;

/**
 * The Class GridOperations, containing operations on regular x-y grids, like grid comparison,
 * fill holes, shrink grids, map points, etc.
 */
public class GridOperations {
	
	/**
	 * private constructor for class of only static methods.
	 */
	private GridOperations(){}

	/**
	 * Shrink grid by ntimes cells.
	 *
	 * @param grid the grid
	 * @param ntimes the number of cells to be shrunken
	 */
	public static void shrink(Grid grid, int ntimes) {

		// Each pass strips one ring of defined cells: any defined cell with an undefined
		// 4-neighbour is removed. ntimes of zero or less leaves the grid unchanged.
		while(ntimes>0) {
			// Cells are only marked in this pass and cleared afterwards, so a cell cleared now
			// does not expose its neighbours until the next pass.
			boolean[][] todelete = new boolean[grid.nx][grid.ny];

			for(int i=0; i<grid.nx; i++) {
				for(int j=0; j<grid.ny; j++) {
					//initialize
					todelete[i][j] = false;
				}
			}

			// Loops skip the outer rows and columns so the i±1, j±1 lookups stay inside the grid.
			// As a result, border cells are never removed.
			for(int i=1; i<grid.nx-1; i++) {
				for(int j=1; j<grid.ny-1; j++) {
					//mark nodes you want to delete
					if(grid.defined(i, j)) {
						if(!grid.defined(i+1, j) || !grid.defined(i-1, j)
								|| !grid.defined(i, j-1) || !grid.defined(i,j+1)) {
							todelete[i][j] = true;
						}
					}
				}
			}

			// Cells are cleared only after all marking is done, so the result does not depend on
			// scan order.
			for(int i=1; i<grid.nx-1; i++) {
				for(int j=1; j<grid.ny-1; j++) {
					if(todelete[i][j]) {
						grid.values[i][j] = grid.unknown;
					}
				}
			}
			ntimes--;
		}
	}


	/**
	 * Smooth the 'holes' in a grid using an average.
	 *
	 * @param grid the grid to be smoothened
	 * @param niter number of iterations (the large the number, the smoother the result)
	 * @param niter2 number of iterations to smooth holes originally undefined in grid
	 */
	public static void fillHoles(Grid grid, int niter, int niter2) {
		//approximate the holes using neighbouring points
		if(niter>0) {

			// Snapshot of which cells held data before filling. The second smoothing stage uses it
			// so that original data is never changed.
			boolean[][] defined = new boolean[grid.nx][grid.ny];
			boolean[][] allowed = new boolean[grid.nx][grid.ny];

			//keep track of originally defined entries
			for(int i=0; i<grid.nx; i++) {
				for(int j=0; j<grid.ny; j++) {
					defined[i][j] = grid.defined(i, j);
				}
			}

			//fill the holes in grid

			for (int iter = 0;iter<niter;iter++) {

				boolean ok = false;

				//decide in which cells of grid you allow to fill holes
				for(int i=0; i<grid.nx; i++) {
					for(int j=0; j<grid.ny; j++) {
						// A cell may be filled in this iteration only if it is undefined and has
						// at least one defined 4-neighbour. Each iteration therefore grows the
						// filled area by at least one ring.
						allowed[i][j] = !(grid.defined(i, j));

						if(allowed[i][j]) {

							ok = false;

							if(!ok && i>0) {
								ok = grid.defined(i-1,j);
							}
							if(!ok && i<grid.nx-1) {
								ok = grid.defined(i+1,j);
							}
							if(!ok && j>0) {
								ok = grid.defined(i,j-1);
							}
							if(!ok && j<grid.ny-1) {
								ok = grid.defined(i,j+1);
							}

							allowed[i][j] = ok;
						}
					}
				}

				// Values are written in place. A cell filled earlier in this same scan can feed a
				// later allowed neighbour, so results depend on row-major order.
				for(int i=0; i<grid.nx; i++) {
					for(int j=0; j<grid.ny; j++) {
						if(allowed[i][j]) {
							//determine new value by computing average over neighbours
							int ncount = 0;
							float sum = 0;

							if(i<grid.nx-1 && grid.defined(grid.values[i+1][j])) {
								sum += grid.values[i+1][j];
								ncount++;
							}
							if(j<grid.ny-1 && grid.defined(grid.values[i][j+1])) {
								sum += grid.values[i][j+1];
								ncount++;
							}
							if(i>0 && grid.defined(grid.values[i-1][j])) {
								sum += grid.values[i-1][j];
								ncount++;
							}
							if(j>0 && grid.defined(grid.values[i][j-1])) {
								sum += grid.values[i][j-1];
								ncount++;
							}

							if(ncount>0) {
								// Plain average of the defined 4-neighbours, e.g. neighbours 2, 4
								// and 6 give 4.
								grid.values[i][j] = sum / ncount;
							}
						}
					}
				}
			}

			//smoothen the cells that were filled (originally undefined)
			for (int iter = 0;iter<niter2;iter++) {

				for(int i=0; i<grid.nx; i++) {
					for(int j=0; j<grid.ny; j++) {

						// Only cells that were undefined at the start and are filled now get
						// re-averaged. Original data is kept. niter2 of zero skips this stage.
						if(!defined[i][j] && grid.defined(i, j)) {
							//determine new value by computing average over neighbours
							int ncount = 0;
							float sum = 0;

							if(i<grid.nx-1 && grid.defined(grid.values[i+1][j])) {
								sum += grid.values[i+1][j];
								ncount++;
							}
							if(j<grid.ny-1 && grid.defined(grid.values[i][j+1])) {
								sum += grid.values[i][j+1];
								ncount++;
							}
							if(i>0 && grid.defined(grid.values[i-1][j])) {
								sum += grid.values[i-1][j];
								ncount++;
							}
							if(j>0 && grid.defined(grid.values[i][j-1])) {
								sum += grid.values[i][j-1];
								ncount++;
							}

							if(ncount>0) {
								grid.values[i][j] = sum / ncount;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Smooth the 'holes' in a grid, without the extra smoothing of the filled cells.
	 *
	 * @param grid the grid to be smoothened
	 * @param niter number of iterations (the large the number, the smoother the result)
	 */
	public static void fillHoles(Grid grid, int niter) {
		//approximate the holes using neighbouring points
		if(niter>0) {
			int icountall = 0;

			boolean[][] defined = new boolean[grid.nx][grid.ny];
			boolean[][] allowed = new boolean[grid.nx][grid.ny];

			//keep track of originally undefined entries
			for(int i=0; i<grid.nx; i++) {
				for(int j=0; j<grid.ny; j++) {
					defined[i][j] = !grid.defined(i, j);
				}
			}

			//fill the holes in grid

			for (int iter = 0;iter<niter;iter++) {

				// Filling works as in fillHoles(grid, niter, 0): each iteration fills undefined
				// cells that touch a defined 4-neighbour with their neighbour average.
				boolean ok = false;

				//decide in which cells of grid you allow to fill holes
				for(int i=0; i<grid.nx; i++) {
					for(int j=0; j<grid.ny; j++) {
						allowed[i][j] = !(grid.defined(i, j));

						if(allowed[i][j]) {

							ok = false;

							if(!ok && i>0) {
								ok = grid.defined(i-1,j);
							}
							if(!ok && i<grid.nx-1) {
								ok = grid.defined(i+1,j);
							}
							if(!ok && j>0) {
								ok = grid.defined(i,j-1);
							}
							if(!ok && j<grid.ny-1) {
								ok = grid.defined(i,j+1);
							}

							allowed[i][j] = ok;
						}
					}
				}

				for(int i=0; i<grid.nx; i++) {
					for(int j=0; j<grid.ny; j++) {
						if(allowed[i][j]) {
							//determine new value by computing average over neighbours
							int ncount = 0;
							float sum = 0;

							if(i<grid.nx-1 && grid.defined(grid.values[i+1][j])) {
								sum += grid.values[i+1][j];
								ncount++;
							}
							if(j<grid.ny-1 && grid.defined(grid.values[i][j+1])) {
								sum += grid.values[i][j+1];
								ncount++;
							}
							if(i>0 && grid.defined(grid.values[i-1][j])) {
								sum += grid.values[i-1][j];
								ncount++;
							}
							if(j>0 && grid.defined(grid.values[i][j-1])) {
								sum += grid.values[i][j-1];
								ncount++;
							}

							if(ncount>0) {
								grid.values[i][j] = sum / ncount;

								//count the filled cells
								icountall++;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Map values at(x,y)-coordinates to rectangular grid.
	 *
	 * @param grid the grid
	 * @param xyvalues x and y coordinates and their data values
	 * @param defaultval the value given to grid when not defined by mapping
	 * @param sumduplicates when there are conflicts in the mapping, sum values?
	 */
	@SuppressWarnings("boxing")
	public static void mapXYValues(Grid grid, float[][] xyvalues, float defaultval, boolean sumduplicates) {
		//assumes a sparse matrix of values (otherwise averaging or summing makes little sense)
		Map<List<Integer>,ArrayList<Float>> values = new HashMap<List<Integer>,ArrayList<Float>>();

		// Each row must hold at least x, y and z, in that order.
		for (int v = 0;v<xyvalues.length;v++) {
			float x = xyvalues[v][0];
			float y = xyvalues[v][1];
			float z = xyvalues[v][2];

			int i = grid.getI(x, y);
			int j = grid.getJ(x, y);

			// Arrays.asList gives a list with value-based equals and hashCode. Points landing in
			// the same (i, j) therefore share one entry.
			List<Integer> index = Arrays.asList(i, j);

			if(i>=0 && j>=0) {
				//add value to the hashmap
				if(values.containsKey(index)) {
					values.get(index).add(z);
				} else {
					ArrayList<Float> data = new ArrayList<Float>();
					data.add(z);
					values.put(index,data);
				}
			}
		}

		//manage the hashmap by averaging/summing multiple mapped values
		for(List<Integer> ijindex : values.keySet()) {
			ArrayList<Float> val = values.get(ijindex);

			float mapvalue = 0;

			// Several values in one cell are summed, or averaged when sumduplicates is false. For
			// example, 1, 2 and 6 give 9 or 3.
			if(val.size()>1) {
				for(float mval : val) {
					mapvalue += mval;
				}

				//if average
				if(!sumduplicates) {
					mapvalue = mapvalue / val.size();
				}
			} else {
				mapvalue = val.get(0);
			}

			//assign values to grid
			grid.values[ijindex.get(0)][ijindex.get(1)] = mapvalue;
		}

		// Only cells still undefined after mapping get defaultval. Cells that held data before and
		// received no points keep their value. If defaultval equals grid.unknown, those cells stay
		// undefined.
		for(int ii=0; ii<grid.nx; ii++) {
			for(int jj=0; jj<grid.ny; jj++) {
				if(!grid.defined(ii,jj)) {
					grid.values[ii][jj] = defaultval;
				}
			}
		}
	}

	/**
	 * Asserts that two grids are the same in geometry and values (tolerance = 1e-20).
	 *
	 * @param grid1 first grid
	 * @param grid2 second grid
	 */
	public static void assertGridsAreSame(Grid grid1, Grid grid2) {
		// A tolerance of 1e-20 amounts to exact equality for ordinary values.
		assertGridsAreSame(grid1, grid2, 1e-20);
	}

	/**
	 * Asserts that two grids are the same in geometry and values (tolerance specified by user).
	 *
	 * @param grid1 first grid
	 * @param grid2 second grid
	 * @param tolerance tolerance for comparison of the values
	 */
	public static void assertGridsAreSame(Grid grid1, Grid grid2, double tolerance) {
		// Mismatches throw an AssertionError rather than returning. Cell sizes dx and dy are not
		// compared.
		Assert.assertEquals(grid1.nx,grid2.nx);
		Assert.assertEquals(grid1.ny,grid2.ny);
		Assert.assertEquals(grid1.originx,grid2.originx,1e-10);
		Assert.assertEquals(grid1.originy,grid2.originy,1e-10);
		Assert.assertEquals(grid1.unknown,grid2.unknown,1e-10); 

		// grid2's sizes are used for the loop; the asserts above have already made them equal to
		// grid1's.
		for(int i=0;i<grid2.nx;i++){
			for(int j=0;j<grid2.ny;j++){			
				Assert.assertEquals(grid1.values[i][j],grid2.values[i][j],tolerance);				
			}
		}
	}
	
	/**
	 * Assert that the geometry of two grids is exactly the same.
	 *
	 * @param grid1 the grid 1
	 * @param grid2 the grid 2
	 * @return true, if successful
	 */
	public static boolean assertGridsHaveTheSameGeometry(Grid grid1, Grid grid2){
		// Exact float comparison with no tolerance. Azimuth and the unknown value are not
		// compared.
		if(grid1.nx != grid2.nx) {
			return false;
		}
		if(grid1.ny != grid2.ny) {
			return false;
		}
		if(grid1.dx != grid2.dx) {
			return false;
		}
		if(grid1.dy != grid2.dy) {
			return false;			
		}
		if(grid1.originx != grid2.originx) {
			return false;
		}
		if(grid1.originy != grid2.originy) {
			return false;
		}		
		return true;
	}
	
	/**
	 * Assert all grids in both collections have the same geometry.
	 *
	 * @param grids1 the grids 1
	 * @param grids2 the grids 2
	 * @return true, if successful
	 */
	public static boolean assertGridCollectionsHaveTheSameGeometry(GridCollection grids1, GridCollection grids2){
		if(!grids1.AssertAllGridsHaveTheSameGeometry()) {
			return false;
		}
		
		if(!grids2.AssertAllGridsHaveTheSameGeometry()) {
			return false;
		}
		
		// Each collection is already internally consistent, so comparing grids2 against the first
		// grid of grids1 covers all pairs.
		if(!grids2.AssertAllGridsHaveTheSameGeometryAsThisGrid(grids1.getFirstGrid())) {
			return false;		
		}
		return true;
	}
	
	/**
	 * Remove padding around the original grid.
	 *
	 * @param gridIn the original grid
	 * @return a compressed version of the original grid
	 */
	public static Grid removePadding(Grid gridIn) {
		// After the scan, this holds one past the highest column containing any defined cell, i.e.
		// an exclusive bound.
		int lastDefinedI = 0;
		int j = 0;
		//select X indices to be included
		for(int i = 0; i <= gridIn.nx; i++) {
			j = 0;
			while( j<= gridIn.ny) {
				if (gridIn.defined(i, j)) {
					lastDefinedI = i + 1;
					break;
				}
				j++;
			}
		}
		int firstDefinedI = 0;
		// The scan runs downward, so the last assignment is the lowest column containing a defined
		// cell.
		for(int i = gridIn.nx; i >= 0 ; i--) {
			j = 0;
			while( j<= gridIn.ny) {
				if (gridIn.defined(i, j)) {
					firstDefinedI = i;
					break;
				}
				j++;
			}
		}
		
		int i = 0;
		int lastDefinedJ = 0;
		//Select Y indices to be included
		for(j = 0; j <= gridIn.ny; j++) {
			i = 0;
			while( i <= gridIn.nx) {
				if (gridIn.defined(i, j)) {
					lastDefinedJ = j + 1;
					break;
				}
				i++;
			}
		}
		int firstDefinedJ = 0;
		for(j = gridIn.ny; j >= 0 ; j--) {
			i = 0;
			while( i <= gridIn.nx) {
				if (gridIn.defined(i, j)) {
					firstDefinedJ = j;
					break;
				}
				i++;
			}
		}
		
		// The origin shifts by the number of dropped leading cells. For example, firstDefinedI 3
		// with dx 100 moves originx by 300.
		float newOriginx = gridIn.originx + gridIn.dx * firstDefinedI;
		float newOriginy = gridIn.originy + gridIn.dy * firstDefinedJ;
		
		// Exclusive bound minus first index gives the count: first 3 and last 8 give 5 columns.
		// With no defined cell, both bounds stay 0 and the result is 0 by 0.
		int newNx = lastDefinedI - firstDefinedI;
		int newNy = lastDefinedJ - firstDefinedJ;
		
		// The compressed grid always has azimuth 0.
		Grid compressedGrid = new Grid(newOriginx, newOriginy, 0, gridIn.dx, gridIn.dy, newNx, newNy, gridIn.unknown);
		for(j = 0; j < compressedGrid.ny; j++) {
			for(i = 0; i < compressedGrid.nx; i++) {
				compressedGrid.values[i][j] = gridIn.values[i+firstDefinedI][j+firstDefinedJ];
			}
		}
		
		return compressedGrid;
	}

	/**
	 * Method to verify that a compressed and original grid output from removePadding contain the same data.
	 *
	 * @param grid1 the grid 1
	 * @param grid2 the grid 2
	 * @return true, if successful
	 */
	public static boolean verifyThatGridsContainTheSameDefinedData(Grid grid1, Grid grid2) {
		Grid bigGrid = null;
		Grid smallGrid = null;
		// grid1 is taken as the small grid only when it is strictly smaller in both nx and ny.
		// Otherwise grid1 is the big one.
		if(grid1.nx<grid2.nx && grid1.ny<grid2.ny) {
			bigGrid = grid2;
			smallGrid = grid1;
		} else {
			bigGrid = grid1;
			smallGrid = grid2;
		}
		
		//Check that the origin of the big grid does not lie beyond the origin of the small grid
		if(bigGrid.originx>smallGrid.originx) {
			return false;
		}
		if(bigGrid.originy>smallGrid.originy) {
			return false;
		}
		//check that each point from the compressed grid can be related to a point in the uncompressed grid
		Assert.assertEquals(bigGrid.dx, smallGrid.dx,1e-10); //Check that the x and y cell sizes are the same
		Assert.assertEquals(bigGrid.dy, smallGrid.dy, 1e-10);
		
		
		
		float[] xArrayCompressed = new float[smallGrid.nx];
		float[] yArrayCompressed = new float[smallGrid.ny];
		
		for(int j = 0; j<smallGrid.ny;j++) {
			yArrayCompressed[j] = smallGrid.originy + smallGrid.dy * j;
		}
		for(int i = 0; i<smallGrid.nx;i++) {
			xArrayCompressed[i] = smallGrid.originx + smallGrid.dx * i;
		}
		float[] xArray = new float[bigGrid.nx];
		float[] yArray = new float[bigGrid.ny];
		
		for(int j = 0; j<bigGrid.ny;j++) {
			yArray[j] = bigGrid.originy + bigGrid.dy * j;
		}
		for(int i = 0; i<bigGrid.nx;i++) {
			xArray[i] = bigGrid.originx + bigGrid.dx * i;
		}
			
		//Check that the x,y values from the compressed grid are contained within the original grid
		for(int j=0; j<smallGrid.ny; j++) {
			// ArrayUtils.contains compares floats exactly. Coordinates recomputed as origin plus
			// cell size times index must match bit for bit.
			if(!ArrayUtils.contains(yArray, yArrayCompressed[j])) {
				return false;
			}
		}
		for(int i=0; i<smallGrid.nx; i++) {
			if(!ArrayUtils.contains(xArray, xArrayCompressed[i])) {
				return false;
			}
		}
		//Check that the original and compressed grids have the same number of defined cells
		int nDefinedCellsOriginal = 0;
		for(int j=0; j<bigGrid.ny;j++) {
			for(int i=0; i<bigGrid.nx; i++) {
				if(bigGrid.defined(i, j)) {
					nDefinedCellsOriginal ++;
				}
			}
		}
		int nDefinedCellsCompressed = 0;
		for(int j=0; j<smallGrid.ny;j++) {
			for(int i=0; i<smallGrid.nx; i++) {
				if(smallGrid.defined(i, j)) {
					nDefinedCellsCompressed ++;
				}
			}
		}
		// Equal counts mean no defined cell was lost or added. The loop below then checks each
		// value.
		if(nDefinedCellsCompressed != nDefinedCellsOriginal) {
			return false;
		}
		
		for(int j=0; j<bigGrid.ny; j++) {
			for(int i=0; i<bigGrid.nx;i++) {
				if(bigGrid.defined(i,j)) {
					//take the value from the original cell at each defined position
					float originalValue = bigGrid.values[i][j];
					//take the x,y coordinate for each cell from the original 
					float xval = bigGrid.getx(i);
					float yval = bigGrid.gety(j);
					//grab the i and j for the cell from the compressed grid from the x y values
					int iCompressed = smallGrid.getI(xval);
					int jCompressed = smallGrid.getJ(yval);
					//grab the corresponding data
					float compressedValue = smallGrid.values[iCompressed][jCompressed];
					//check that this value matches
					if(originalValue != compressedValue) {
						return false;
					}
				}
			}
		}
		return true;
	}
		
	/**
	 *  Render the grid rotated by its azimuth onto a new axis-aligned grid.
	 *
	 * @param grid the grid
	 * @return the rotated grid, or null if the grid does not use an azimuth
	 */
	public static Grid rotateGrid(Grid grid) {
		
		// With crop true, the bounds are extended only by the rotated positions of defined cells.
		boolean crop = true;

		if(grid.getUseAzimuth()) {
			// Rotation is by minus the azimuth, converted from degrees to radians. For azimuth 30,
			// c is about 0.866 and s is -0.5.
			double c = Math.cos(-grid.azimuth*Math.PI/180.0);
			double s = Math.sin(-grid.azimuth*Math.PI/180.0);
			
			float xmin = grid.xlow;
			float xmax = grid.xhigh;
			float ymin = grid.ylow;
			float ymax = grid.yhigh;

			float x,y;
			
			if(crop) {
				//extend the bounds with the rotated positions of the defined cells
				for(int ii=0; ii<grid.nx; ii++) {
					for(int jj=0; jj<grid.ny; jj++) {
						if(grid.defined(ii, jj)) {
							// Coordinates are taken relative to the origin, so rotation is about
							// the grid origin; the origin is added back after rotating.
							x = grid.getx(ii)-grid.originx;
							y = grid.gety(jj)-grid.originy;

							Vector3d rot = grid.rotateCoordinates(new Vector3d(x,y,0), c, s);

							float xnew = (float)rot.x + grid.originx;
							float ynew = (float)rot.y + grid.originy;

							xmin = Math.min(xmin, xnew);
							xmax = Math.max(xmax, xnew);
							ymin = Math.min(ymin, ynew);
							ymax = Math.max(ymax, ynew);
						}
					}					
				}
			} else {
				for(int ii=0; ii<2; ii++) {
					for(int jj=0; jj<2; jj++) {
						x = grid.getx(ii*grid.nx)-grid.originx;
						y = grid.gety(jj*grid.ny)-grid.originy;

						Vector3d rot = grid.rotateCoordinates(new Vector3d(x,y,0), c, s);

						float xnew = (float)rot.x + grid.originx;
						float ynew = (float)rot.y + grid.originy;

						xmin = Math.min(xmin, xnew);
						xmax = Math.max(xmax, xnew);
						ymin = Math.min(ymin, ynew);
						ymax = Math.max(ymax, ynew);
					}
				}
			}

			// Cell counts are truncated, and the cell size is recomputed as span divided by count
			// so the cells exactly cover the span. For example, span 1050 with dx 100 gives 10
			// cells of 105.
			int nx = (int) Math.abs((xmax-xmin)/grid.dx);
			int ny = (int) Math.abs((ymax-ymin)/grid.dy);

			// The output grid is axis-aligned, with azimuth 0.
			Grid rotated = new Grid(xmin,ymin,0,(xmax-xmin)/nx,(ymax-ymin)/ny,nx,ny, grid.unknown);

			Map<List<Integer>,ArrayList<Float>> valuesr = new HashMap<List<Integer>,ArrayList<Float>>();

			//fill valuesr
			for(int j = 0;j<grid.ny;j++) {
				for(int i =0;i<grid.nx;i++) {

					if(grid.defined(i, j)) {
						x = grid.getx(i)-grid.originx;
						y = grid.gety(j)-grid.originy;

						Vector3d xrot = grid.rotateCoordinates(new Vector3d(x,y,0), c, s);

						int ir = rotated.getI(xrot.x+grid.originx, xrot.y+grid.originy);
						int jr = rotated.getJ(xrot.x+grid.originx, xrot.y+grid.originy);

						List<Integer> index = Arrays.asList(ir, jr);

						// Rotated points with a negative index are dropped.
						if(ir>=0 && jr>=0) {
							//add value to the hashmap
							if(valuesr.containsKey(index)) {
								valuesr.get(index).add(grid.values[i][j]);
							} else {
								ArrayList<Float> data = new ArrayList<Float>();
								data.add(grid.values[i][j]);
								valuesr.put(index,data);
							}
						}
					}
				}
			}

			//manage the hashmap by averaging multiple mapped values
			for(List<Integer> ijindex : valuesr.keySet()) {
				ArrayList<Float> val = valuesr.get(ijindex);

				float mapvalue = 0;

				// Several source cells landing in one target cell are averaged.
				if(val.size()>1) {
					for(float mval : val) {
						mapvalue += mval;
					}

					//TODO: select the upscaling method for the data (e.g. average, sum, max, min, etc)
					mapvalue = mapvalue / val.size();

				} else {
					mapvalue = val.get(0);
				}

				//assign values to rotated grid
				rotated.values[ijindex.get(0)][ijindex.get(1)]  = mapvalue;

			}

			//further fill in the holes of rotated
			fillHoles(rotated, 1, 0);

			//assign grid properties that are not determined by its (rotated) geometry
			rotated.setDataFormat(grid.getDataFormat());
			rotated.setFileName(grid.getFileName());

			return rotated;
		}
		// Grids that do not use an azimuth give null, not a copy.
		return null;
	}

	/**
	 * Copy grid geometry from map.
	 *
	 * @param templateGrid grid to copy geometry from
	 * @return new grid with same geometry as input grid
	 */
	public static Grid copyGridGeometry(Grid templateGrid) {
		float originx = templateGrid.originx;
		float originy = templateGrid.originy;
		float dx = templateGrid.dx;
		float dy = templateGrid.dy;
		int nx = templateGrid.nx;
		int ny = templateGrid.ny;
		float unknown = templateGrid.unknown;
		// Only geometry, including azimuth, and the unknown value are taken over; no cell values
		// are copied.
		return new Grid(originx, originy, templateGrid.azimuth, dx, dy, nx, ny, unknown);
	}
	

}
