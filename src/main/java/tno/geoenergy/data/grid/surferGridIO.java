package tno.geoenergy.data.grid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Reads and writes grids in the SURFER ASCII layout (.grd): the line "DSAA", then nx ny,
 * xlo xhi, ylo yhi, zlo zhi, then the rows from south to north. x and y are node positions, as a
 * Grid's origin is; nodes at or above the blank value 1.70141e38 are undefined.
 */
public class surferGridIO implements GridIO {

	/** SURFER's value for a blanked node */
	private static final float BLANK = 1.70141e38f;

	public surferGridIO() {

	}

	@Override
	public void writeGridToFile(Grid grid, String fileName) throws IOException {
		grid.determine_low_high();
		boolean any = grid.zlow <= grid.zhigh;
		try (PrintWriter pos = new PrintWriter(new BufferedWriter(new FileWriter(fileName)))) {
			pos.println("DSAA");
			pos.println(grid.nx + " " + grid.ny);
			pos.println(grid.originx + " " + ((double) grid.originx + (double) grid.dx * (grid.nx - 1)));
			pos.println(grid.originy + " " + ((double) grid.originy + (double) grid.dy * (grid.ny - 1)));
			pos.println((any ? grid.zlow : 0f) + " " + (any ? grid.zhigh : 0f));
			StringBuilder line = new StringBuilder();
			for (int j = 0; j < grid.ny; j++) {
				line.setLength(0);
				for (int i = 0; i < grid.nx; i++) {
					if (i > 0) line.append(' ');
					line.append(grid.defined(i, j) ? grid.values[i][j] : BLANK);
				}
				pos.println(line);
			}
			if (pos.checkError()) throw new IOException("Error writing grid: " + fileName);
		}
	}

	@Override
	public Grid readGridFromFile(String fileName) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			String first = in.readLine();
			if (first == null || !first.trim().equals("DSAA"))
				throw new IOException("Not a SURFER ASCII grid (DSAA)");
			StringBuilder text = new StringBuilder();
			for (String s = in.readLine(); s != null; s = in.readLine()) text.append(s).append(' ');
			String[] tokens = text.toString().trim().split("\\s+");
			int nx = Integer.parseInt(tokens[0]), ny = Integer.parseInt(tokens[1]);
			double xlo = Double.parseDouble(tokens[2]), xhi = Double.parseDouble(tokens[3]);
			double ylo = Double.parseDouble(tokens[4]), yhi = Double.parseDouble(tokens[5]);
			if (tokens.length - 8 < nx * ny)
				throw new IOException("Expected " + nx * ny + " values, found " + (tokens.length - 8));
			float dx = nx > 1 ? (float) ((xhi - xlo) / (nx - 1)) : 1f;
			float dy = ny > 1 ? (float) ((yhi - ylo) / (ny - 1)) : 1f;
			Grid grid = new Grid((float) xlo, (float) ylo, 0f, dx, dy, nx, ny, BLANK);
			grid.checkDimension(nx, ny);
			for (int n = 0; n < nx * ny; n++) {
				float v = Float.parseFloat(tokens[8 + n]);
				grid.values[n % nx][n / nx] = v >= BLANK ? BLANK : v;
			}
			grid.setFileName(fileName);
			grid.setDataFormat("SURFER");
			return grid;
		} catch (Exception e) {
			throw new IOException("Error reading in grid: " + fileName + ": " + e.getMessage(), e);
		}
	}

}
