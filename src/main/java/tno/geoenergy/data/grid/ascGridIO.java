package tno.geoenergy.data.grid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Reads and writes grids in ESRI ASCII (Arc) layout: a header of "key value" lines (ncols, nrows,
 * xllcorner or xllcenter, yllcorner or yllcenter, cellsize or dx/dy, optional NODATA_value), then
 * the rows from north to south. A Grid's origin is a node, so a corner lies half a cell lower.
 */
public class ascGridIO implements GridIO {

	/** ESRI's default when the header has no NODATA_value */
	private static final float DEFAULT_NODATA = -9999f;

	public ascGridIO() {

	}

	@Override
	public void writeGridToFile(Grid grid, String fileName) throws IOException {
		try (PrintWriter pos = new PrintWriter(new BufferedWriter(new FileWriter(fileName)))) {
			pos.println("ncols " + grid.nx);
			pos.println("nrows " + grid.ny);
			// Computed in double so the corner reads back to exactly the same float origin.
			pos.println("xllcorner " + ((double) grid.originx - 0.5 * grid.dx));
			pos.println("yllcorner " + ((double) grid.originy - 0.5 * grid.dy));
			if (grid.dx == grid.dy) {
				pos.println("cellsize " + grid.dx);
			} else {
				pos.println("dx " + grid.dx);
				pos.println("dy " + grid.dy);
			}
			pos.println("NODATA_value " + grid.unknown);
			StringBuilder line = new StringBuilder();
			for (int j = grid.ny - 1; j >= 0; j--) {
				line.setLength(0);
				for (int i = 0; i < grid.nx; i++) {
					if (i > 0) line.append(' ');
					line.append(grid.defined(i, j) ? grid.values[i][j] : grid.unknown);
				}
				pos.println(line);
			}
			if (pos.checkError()) throw new IOException("Error writing grid: " + fileName);
		}
	}

	@Override
	public Grid readGridFromFile(String fileName) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			int nx = 0, ny = 0;
			double xll = 0, yll = 0, dx = 0, dy = 0;
			boolean xcenter = false, ycenter = false;
			float unknown = DEFAULT_NODATA;
			String[] tokens;
			// Header lines start with a keyword; the first line starting with a number is data.
			while (true) {
				String s = in.readLine();
				if (s == null) throw new IOException("No grid values");
				tokens = s.trim().split("\\s+");
				if (tokens[0].isEmpty()) continue;
				if (!Character.isLetter(tokens[0].charAt(0))) break;
				String key = tokens[0].toLowerCase();
				double v = Double.parseDouble(tokens[1]);
				switch (key) {
				case "ncols": nx = (int) v; break;
				case "nrows": ny = (int) v; break;
				case "xllcorner": xll = v; break;
				case "yllcorner": yll = v; break;
				case "xllcenter": xll = v; xcenter = true; break;
				case "yllcenter": yll = v; ycenter = true; break;
				case "cellsize": dx = v; dy = v; break;
				case "dx": dx = v; break;
				case "dy": dy = v; break;
				case "nodata_value": unknown = (float) v; break;
				default: throw new IOException("Unknown header keyword " + tokens[0]);
				}
			}
			float originx = (float) (xcenter ? xll : xll + 0.5 * dx);
			float originy = (float) (ycenter ? yll : yll + 0.5 * dy);
			Grid grid = new Grid(originx, originy, 0f, (float) dx, (float) dy, nx, ny, unknown);
			grid.checkDimension(nx, ny);
			int n = 0, it = 0;
			while (n < nx * ny) {
				if (it == tokens.length) {
					String s = in.readLine();
					if (s == null) throw new IOException("Expected " + nx * ny + " values, found " + n);
					tokens = s.trim().split("\\s+");
					it = 0;
					if (tokens[0].isEmpty()) it = tokens.length;
					continue;
				}
				grid.values[n % nx][ny - 1 - n / nx] = Float.parseFloat(tokens[it++]);
				n++;
			}
			grid.setFileName(fileName);
			grid.setDataFormat("ARC");
			return grid;
		} catch (Exception e) {
			throw new IOException("Error reading in grid: " + fileName + ": " + e.getMessage(), e);
		}
	}

}
