package tno.geoenergy.data;

/**
 * Class to create grid cells for faults using Bresenham algorithm
 * 
 */
public class Bresenham {

	/**
	 * For directions between -45 and +45 degrees
	 * 
	 * @param ix1
	 * @param iy1
	 * @param ix2
	 * @param iy2
	 * @param yinc
	 * @param id
	 * @param faults
	 */
	
	public static void bresX(int ix1, int iy1, int ix2, int iy2, int yinc, int id,
			int[][] faults) {
		// Only cells with 0 < x < nx and 0 < y < ny are written.
		int nx = faults.length;
		int ny = faults[0].length;
		int dx = ix2 - ix1;
		int dy = iy2 - iy1;
		// Starting error at -dx/2 makes y step near the midpoint. Requires ix1 <= ix2 and yinc
		// equal to the sign of dy. E.g. (0,0) to (4,2): cells (0,0),(1,1),(2,1),(3,2),(4,2).
		int error = -(dx / 2);
		int x = ix1;
		int y = iy1;

		if (x > 0 && x < nx && y > 0 && y < ny)
			faults[x][y] = id;

		while (x < ix2) {
			error += yinc * dy;
			if (error >= 0) {
				y += yinc;
				error -= dx;
			}
			x++;

			if (x > 0 && x < nx && y > 0 && y < ny)
				faults[x][y] = id;
		}

	}

	/**
	 * For directions between 45 and -45 + 180 degrees
	 * 
	 * @param ix1
	 * @param iy1
	 * @param ix2
	 * @param iy2
	 * @param xinc
	 * @param id
	 * @param faults
	 */
	
	public static void bresY(int ix1, int iy1, int ix2, int iy2, int xinc, int id,
			int[][] faults) {
		int nx = faults.length;
		int ny = faults[0].length;
		int dx = ix2 - ix1;
		int dy = iy2 - iy1;
		// Same scheme with the axes swapped: requires iy1 <= iy2 and xinc equal to the sign of dx.
		int error = -(dy / 2);
		int x = ix1;
		int y = iy1;

		if (x > 0 && x < nx && y > 0 && y < ny)
			faults[x][y] = id;

		while (y < iy2) {
			error += xinc * dx;
			if (error >= 0) {
				x += xinc;
				error -= dy;
			}
			y++;

			if (x > 0 && x < nx && y > 0 && y < ny)
				faults[x][y] = id;
		}

	}
}
