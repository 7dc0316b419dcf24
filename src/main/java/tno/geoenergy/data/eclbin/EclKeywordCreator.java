/*
 * The caller builds it from a JaldavoData and calls getKeywordContainer. That method first sets
 * the shared actnum and nactive, then fills one container with the EGRID, INIT, summary and
 * restart keywords in turn. The add methods depend on that order, because every per-active-cell
 * array is sized by nactive. Each of those arrays walks cells with i fastest, then j, then k, so
 * they line up with one another.
 */
package tno.geoenergy.data.eclbin;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3f;

import tno.geoenergy.data.eclipsegrid.CoordLine;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.eclipsegrid.ZcornLine;
import tno.geoenergy.data.jaldavo.CompdatLine;
import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.data.jaldavo.JaldavoWell;

/**
 * Builds the Eclipse binary keywords of the static model of a JaldavoData: the grid (EGRID), the
 * cell properties (INIT), and the initial step of the restart (UNRST: PRESSURE, TEMP, SWAT) and
 * summary files (SMSPEC, UNSMRY: per well rates, totals, bottom hole pressure and temperature),
 * which the doublet calculation extends step by step.
 */
public class EclKeywordCreator {

	/** INIT properties written as integers */
	private static final List<String> INTEGER_PROPERTIES = List.of("SATNUM", "PVTNUM", "OPERNUM");
	/** grid keywords that are no INIT property (geometry, flow state, connectivity) */
	private static final List<String> NON_INIT_PREFIXES = List.of("ACTNUM", "CONNECT", "CENTER", "XCOORD", "YCOORD",
			"BULKVOLUME", "THICKNESS", "PRESSURE", "SWAT", "SGAS", "TEMP", "DX", "DY");
	/** summary vectors per well, in the order the doublet calculation looks them up */
	private static final String[] WELL_VECTORS = { "WWIR", "WWIT", "WWPR", "WWPT", "WBHP", "WTPCHEA" };
	/**
	 * Matched to WELL_VECTORS by index; WBHP at index 4 is in BARSA.
	 */
	private static final String[] WELL_UNITS = { "SM3/DAY", "SM3", "SM3/DAY", "SM3", "BARSA", "DEGC" };

	private final JaldavoData jaldavoData;
	private final EclipseGrid eg;
	private final int nx, ny, nz;
	/**
	 * Null means every cell counts as active.
	 */
	private float[][][] actnum;
	/**
	 * Number of active cells; it sizes every per-active-cell array and must be counted before any
	 * add method runs.
	 */
	private int nactive;

	public EclKeywordCreator(JaldavoData jaldavoData) {
		this.jaldavoData = jaldavoData;
		this.eg = jaldavoData.eclipseGrid;
		nx = eg.nx;
		ny = eg.ny;
		nz = eg.nz;
	}

	/**
	 * Uses the grid's own ACTNUM array, or else an ACTNUM property voxet; with neither, every cell
	 * is active. Each call recounts nactive and builds a new container.
	 */
	public EclBinKeywordContainer getKeywordContainer() throws IOException {
		actnum = eg.getActnum_f();
		if (actnum == null && eg.containsPropertyVoxet(EclipseGrid.ACTNUM))
			actnum = eg.getPropertyVoxet(EclipseGrid.ACTNUM).getValues();
		nactive = 0;
		for (int k = 0; k < nz; k++)
			for (int j = 0; j < ny; j++)
				for (int i = 0; i < nx; i++)
					if (active(i, j, k))
						nactive++;

		EclBinKeywordContainer c = new EclBinKeywordContainer();
		addEgrid(c);
		addInit(c);
		addSummary(c);
		addRestart(c);
		return c;
	}

	private boolean active(int i, int j, int k) {
		return actnum == null || actnum[k][j][i] > 0;
	}

	/**
	 * Left-justifies to at least eight characters, so "PORO" becomes "PORO    "; longer names are
	 * not cut.
	 */
	private static String pad(String s) {
		return String.format("%-8s", s);
	}

	/**
	 * Copies the values into the keyword's first array; ints("ENDGRID") makes an empty keyword.
	 */
	private static EclBinKeyword ints(String name, int... values) {
		EclBinKeyword kw = new EclBinKeyword(pad(name), EclBinIO.IOType.INTE, values.length);
		System.arraycopy(values, 0, kw.valuesInteger.get(0), 0, values.length);
		return kw;
	}

	/**
	 * Each value is padded too, so "" is written as eight blanks.
	 */
	private static EclBinKeyword chars(String name, String... values) {
		EclBinKeyword kw = new EclBinKeyword(pad(name), EclBinIO.IOType.CHAR, values.length);
		for (int i = 0; i < values.length; i++)
			kw.valuesString.get(0)[i] = pad(values[i]);
		return kw;
	}

	private static EclBinKeyword reals(String name, float[] values) {
		EclBinKeyword kw = new EclBinKeyword(pad(name), EclBinIO.IOType.REAL, values.length);
		System.arraycopy(values, 0, kw.valuesFloat.get(0), 0, values.length);
		return kw;
	}

	/** The header: grid size, active cells, metric units, water phase, start date, simulator. */
	private EclBinKeyword intehead() {
		// Entries not set here stay zero.
		int[] h = new int[411];
		h[2] = 1; // metric
		h[8] = nx;
		h[9] = ny;
		h[10] = nz;
		h[11] = nactive;
		h[14] = 2; // water
		// Without a start date the current date is used, so the output then depends on the day of
		// the run.
		LocalDate start = jaldavoData.startDate != null ? jaldavoData.startDate : LocalDate.now();
		h[64] = start.getDayOfMonth();
		h[65] = start.getMonthValue();
		h[66] = start.getYear();
		h[94] = 100; // simulator code
		return ints("INTEHEAD", h);
	}

	private void addEgrid(EclBinKeywordContainer c) throws IOException {
		int[] filehead = new int[100];
		filehead[0] = 3;
		filehead[1] = 2007;
		c.addKeyword(ints("FILEHEAD", filehead), EclBinKeywordContainer.EGRID, 0);
		c.addKeyword(chars("MAPUNITS", "METRES"), EclBinKeywordContainer.EGRID, 0);
		c.addKeyword(chars("GRIDUNIT", "METRES", ""), EclBinKeywordContainer.EGRID, 0);
		int[] gridhead = new int[100];
		gridhead[0] = 1; // corner point
		gridhead[1] = nx;
		gridhead[2] = ny;
		gridhead[3] = nz;
		gridhead[24] = 1;
		c.addKeyword(ints("GRIDHEAD", gridhead), EclBinKeywordContainer.EGRID, 0);

		// One pillar per grid node, (nx+1)*(ny+1) in all, each as the six floats of p1 then p2,
		// with i fastest; nx 2 and ny 1 give 6 pillars and 36 floats.
		float[] coord = new float[6 * (nx + 1) * (ny + 1)];
		int n = 0;
		for (int j = 0; j <= ny; j++)
			for (int i = 0; i <= nx; i++) {
				CoordLine cl = eg.coordLine[i][j];
				coord[n++] = (float) cl.p1.x;
				coord[n++] = (float) cl.p1.y;
				coord[n++] = (float) cl.p1.z;
				coord[n++] = (float) cl.p2.x;
				coord[n++] = (float) cl.p2.y;
				coord[n++] = (float) cl.p2.z;
			}
		c.addKeyword(reals("COORD", coord), EclBinKeywordContainer.EGRID, 0);

		// Eight corner depths per cell, written as 2nz levels of 2ny rows of 2nx values: ii 3 is
		// corner di 1 of column 1, and kk 5 is the base (2k+1) of layer 2.
		float[] zcorn = new float[8 * nx * ny * nz];
		n = 0;
		for (int kk = 0; kk < 2 * nz; kk++)
			for (int jj = 0; jj < 2 * ny; jj++)
				for (int ii = 0; ii < 2 * nx; ii++)
					zcorn[n++] = (float) zc(ii / 2, jj / 2, ii % 2, jj % 2, kk);
		c.addKeyword(reals("ZCORN", zcorn), EclBinKeywordContainer.EGRID, 0);

		// Holds every cell as 1 or 0, while the INIT and restart arrays hold only the active
		// cells.
		int[] act = new int[nx * ny * nz];
		n = 0;
		for (int k = 0; k < nz; k++)
			for (int j = 0; j < ny; j++)
				for (int i = 0; i < nx; i++)
					act[n++] = active(i, j, k) ? 1 : 0;
		c.addKeyword(ints("ACTNUM", act), EclBinKeywordContainer.EGRID, 0);
		c.addKeyword(ints("ENDGRID"), EclBinKeywordContainer.EGRID, 0);
	}

	/** Depth of corner (di, dj) of column (i, j) at corner level kk (2k top, 2k+1 base). */
	private double zc(int i, int j, int di, int dj, int kk) {
		// zc1 to zc4 are the corners (di,dj) = (0,0), (1,0), (0,1), (1,1), each indexed by the
		// corner level.
		ZcornLine zl = eg.zcornLine[i][j];
		double[] z = di == 0 ? (dj == 0 ? zl.zc1 : zl.zc3) : (dj == 0 ? zl.zc2 : zl.zc4);
		return z[kk];
	}

	/** Corner point (di, dj, dk) of cell (i, j, k). */
	private Point3f corner(int i, int j, int k, int di, int dj, int dk) {
		// Takes the pillar at node (i+di, j+dj) and passes the corner's depth to
		// getCoordLineIntersection.
		return eg.coordLine[i + di][j + dj].getCoordLineIntersection(zc(i, j, di, dj, 2 * k + dk));
	}

	private void addInit(EclBinKeywordContainer c) throws IOException {
		c.addKeyword(intehead(), EclBinKeywordContainer.INIT, 0);
		// LOGIHEAD and DOUBHEAD get only their sizes; their values are left as EclBinKeyword
		// creates them.
		EclBinKeyword logihead = new EclBinKeyword(pad("LOGIHEAD"), EclBinIO.IOType.LOGI, 121);
		c.addKeyword(logihead, EclBinKeywordContainer.INIT, 0);
		c.addKeyword(new EclBinKeyword(pad("DOUBHEAD"), EclBinIO.IOType.DOUB, 229), EclBinKeywordContainer.INIT, 0);

		float[][][] poroV = propertyOrNull("PORO"), ntgV = propertyOrNull("NTG");
		// PORV covers all cells and stays 0 for inactive ones, while dx, dy, dz and depth hold
		// only active cells; n counts every cell, a only the active ones.
		float[] porv = new float[nx * ny * nz];
		float[] dx = new float[nactive], dy = new float[nactive], dz = new float[nactive], depth = new float[nactive];
		int n = 0, a = 0;
		for (int k = 0; k < nz; k++)
			for (int j = 0; j < ny; j++)
				for (int i = 0; i < nx; i++, n++) {
					if (!active(i, j, k))
						continue;
					Point3f[][][] p = new Point3f[2][2][2];
					float zsum = 0;
					for (int di = 0; di < 2; di++)
						for (int dj = 0; dj < 2; dj++)
							for (int dk = 0; dk < 2; dk++) {
								p[di][dj][dk] = corner(i, j, k, di, dj, dk);
								zsum += p[di][dj][dk].z;
							}
					dx[a] = (float) faceDistance(p, 0);
					dy[a] = (float) faceDistance(p, 1);
					dz[a] = (float) faceDistance(p, 2);
					depth[a] = zsum / 8;
					// Mean of the top and base horizontal areas times the thickness; areas 100 and
					// 120 with dz 10 give 1100. A missing PORO or NTG counts as 1.
					double volume = 0.5 * (area(p, 0) + area(p, 1)) * dz[a];
					double pv = volume * (poroV == null ? 1 : poroV[k][j][i]) * (ntgV == null ? 1 : ntgV[k][j][i]);
					porv[n] = (float) pv;
					a++;
				}
		c.addKeyword(reals("PORV", porv), EclBinKeywordContainer.INIT, 0);
		c.addKeyword(reals("DX", dx), EclBinKeywordContainer.INIT, 0);
		c.addKeyword(reals("DY", dy), EclBinKeywordContainer.INIT, 0);
		c.addKeyword(reals("DZ", dz), EclBinKeywordContainer.INIT, 0);
		c.addKeyword(reals("DEPTH", depth), EclBinKeywordContainer.INIT, 0);

		if (eg.keywords == null)
			return;
		List<String> names = new ArrayList<>(eg.keywords);
		// Sorted, so the INIT keywords come out in name order.
		Collections.sort(names);
		for (String name : names) {
			// Skips names over eight characters, names with no property voxet, and names that
			// start with a listed prefix; the match is by prefix, so TEMPI is skipped through
			// TEMP.
			if (name.length() > 8 || NON_INIT_PREFIXES.stream().anyMatch(name::startsWith)
					|| !eg.containsPropertyVoxet(name))
				continue;
			float[] v = activeValues(eg.getPropertyVoxet(name).getValues());
			// These are rounded to the nearest integer, so 2.6 becomes 3.
			if (INTEGER_PROPERTIES.stream().anyMatch(name::startsWith)) {
				int[] iv = new int[v.length];
				for (int m = 0; m < v.length; m++)
					iv[m] = Math.round(v[m]);
				c.addKeyword(ints(name, iv), EclBinKeywordContainer.INIT, 0);
			} else {
				c.addKeyword(reals(name, v), EclBinKeywordContainer.INIT, 0);
			}
		}
	}

	/** Distance between the centres of the two faces of the cell across direction dir (0 i, 1 j, 2 k). */
	private static double faceDistance(Point3f[][][] p, int dir) {
		double[] c0 = new double[3], c1 = new double[3];
		for (int u = 0; u < 2; u++)
			for (int v = 0; v < 2; v++) {
				// For dir 0 the pair is the di 0 and di 1 faces; the other directions pick dj or
				// dk the same way.
				Point3f a = dir == 0 ? p[0][u][v] : dir == 1 ? p[u][0][v] : p[u][v][0];
				Point3f b = dir == 0 ? p[1][u][v] : dir == 1 ? p[u][1][v] : p[u][v][1];
				c0[0] += a.x / 4; c0[1] += a.y / 4; c0[2] += a.z / 4;
				c1[0] += b.x / 4; c1[1] += b.y / 4; c1[2] += b.z / 4;
			}
		// Straight-line distance between the two face centres, each the mean of four corners.
		return Math.sqrt(Math.pow(c1[0] - c0[0], 2) + Math.pow(c1[1] - c0[1], 2) + Math.pow(c1[2] - c0[2], 2));
	}

	/** Horizontal area of the top (dk 0) or base (dk 1) of the cell. */
	private static double area(Point3f[][][] p, int dk) {
		// The corners run around the face, so the shoelace sum gives its area in x and y; abs
		// makes the winding direction irrelevant.
		Point3f[] q = { p[0][0][dk], p[1][0][dk], p[1][1][dk], p[0][1][dk] };
		double s = 0;
		for (int m = 0; m < 4; m++)
			s += (double) q[m].x * q[(m + 1) % 4].y - (double) q[(m + 1) % 4].x * q[m].y;
		return Math.abs(0.5 * s);
	}

	/** The values of the active cells, i fastest, then j, then k. */
	private float[] activeValues(float[][][] values) {
		// A null values array yields zeros for every active cell, which addRestart relies on for
		// missing properties.
		float[] v = new float[nactive];
		int a = 0;
		for (int k = 0; k < nz; k++)
			for (int j = 0; j < ny; j++)
				for (int i = 0; i < nx; i++)
					if (active(i, j, k))
						v[a++] = values == null ? 0f : values[k][j][i];
		return v;
	}

	private float[][][] propertyOrNull(String name) {
		return eg.containsPropertyVoxet(name) ? eg.getPropertyVoxet(name).getValues() : null;
	}

	private void addSummary(EclBinKeywordContainer c) throws IOException {
		List<JaldavoWell> wells = jaldavoData.wells == null ? new ArrayList<>() : jaldavoData.wells;
		int nw = wells.size();
		// Two time vectors plus six per well; 2 wells give 14 parameters.
		int np = 2 + WELL_VECTORS.length * nw;
		String[] keywords = new String[np], wgnames = new String[np], units = new String[np];
		keywords[0] = "TIME";
		keywords[1] = "YEARS";
		wgnames[0] = wgnames[1] = ":+:+:+:+";
		units[0] = "DAYS";
		units[1] = "YEARS";
		float[] params = new float[np];
		float[][][] pressure = propertyOrNull("PRESSURE");
		for (int v = 0; v < WELL_VECTORS.length; v++)
			for (int w = 0; w < nw; w++) {
				// Grouped by vector, then by well: WBHP (v 4) of well 1 with nw 2 lands at 2 + 8 +
				// 1 = 11.
				int m = 2 + v * nw + w;
				keywords[m] = WELL_VECTORS[v];
				wgnames[m] = wells.get(w).name;
				units[m] = WELL_UNITS[v];
				// Only WBHP gets a starting value; every other parameter of step 0 stays 0.
				if (WELL_VECTORS[v].equals("WBHP"))
					params[m] = initialWellPressure(wells.get(w), pressure);
			}
		c.addKeyword(ints("INTEHEAD", 1, 100), EclBinKeywordContainer.SMSPEC, 0);
		c.addKeyword(chars("RESTART", "", "", "", "", "", "", "", "", ""), EclBinKeywordContainer.SMSPEC, 0);
		c.addKeyword(ints("DIMENS", np, nx, ny, nz, 0, -1), EclBinKeywordContainer.SMSPEC, 0);
		c.addKeyword(chars("KEYWORDS", keywords), EclBinKeywordContainer.SMSPEC, 0);
		c.addKeyword(chars("WGNAMES", wgnames), EclBinKeywordContainer.SMSPEC, 0);
		c.addKeyword(ints("NUMS", new int[np]), EclBinKeywordContainer.SMSPEC, 0);
		c.addKeyword(chars("UNITS", units), EclBinKeywordContainer.SMSPEC, 0);
		// Takes the date from a fresh INTEHEAD, so STARTDAT matches the header date.
		int[] start = intehead().valuesInteger.get(0);
		c.addKeyword(ints("STARTDAT", start[64], start[65], start[66], 0, 0, 0), EclBinKeywordContainer.SMSPEC, 0);

		c.addKeyword(ints(EclBinKeywordContainer.UNSMRY_SEQKEYWORD, 0), EclBinKeywordContainer.UNSMRY, 0);
		c.addKeyword(ints(EclBinKeywordContainer.UNSMRY_STEPKEYWORD, 0), EclBinKeywordContainer.UNSMRY, 0);
		c.addKeyword(reals("PARAMS", params), EclBinKeywordContainer.UNSMRY, 0);
	}

	/** The initial pressure in the first completed cell of the well (0 without completions). */
	private static float initialWellPressure(JaldavoWell well, float[][][] pressure) {
		if (pressure == null || well.compdatLines == null || well.compdatLines.isEmpty())
			return 0f;
		CompdatLine cl = well.compdatLines.get(0);
		// CompdatLine indices count from 1, hence the -1; the first line's k1 picks the cell.
		return pressure[cl.k1 - 1][cl.j - 1][cl.i - 1];
	}

	private void addRestart(EclBinKeywordContainer c) throws IOException {
		c.addKeyword(ints(EclBinKeywordContainer.UNRST_SEQKEYWORD, 0), EclBinKeywordContainer.UNRST, 0);
		c.addKeyword(intehead(), EclBinKeywordContainer.UNRST, 0);
		c.addKeyword(new EclBinKeyword(pad("LOGIHEAD"), EclBinIO.IOType.LOGI, 121), EclBinKeywordContainer.UNRST, 0);
		c.addKeyword(new EclBinKeyword(pad("DOUBHEAD"), EclBinIO.IOType.DOUB, 229), EclBinKeywordContainer.UNRST, 0);
		// STARTSOL and ENDSOL enclose the solution arrays between them.
		c.addKeyword(new EclBinKeyword(pad("STARTSOL"), EclBinIO.IOType.MESS, 0), EclBinKeywordContainer.UNRST, 0);
		// A missing PRESSURE is written as zeros.
		c.addKeyword(reals("PRESSURE", activeValues(propertyOrNull("PRESSURE"))), EclBinKeywordContainer.UNRST, 0);
		float[][][] temp = propertyOrNull("TEMP");
		// Falls back to TEMPI, and to zeros when that is missing too.
		c.addKeyword(reals("TEMP", activeValues(temp != null ? temp : propertyOrNull("TEMPI"))), EclBinKeywordContainer.UNRST, 0);
		float[] swat = activeValues(propertyOrNull("SWAT"));
		// Without SWAT every active cell is written as fully water saturated (1).
		if (propertyOrNull("SWAT") == null)
			Arrays.fill(swat, 1f);
		c.addKeyword(reals("SWAT", swat), EclBinKeywordContainer.UNRST, 0);
		c.addKeyword(new EclBinKeyword(pad("ENDSOL"), EclBinIO.IOType.MESS, 0), EclBinKeywordContainer.UNRST, 0);
	}
}
