/*
 * Builds a small synthetic faulted corner-point grid before each test and checks round trips
 * through GRDECL text with a FAULTS file, binary EGRID/INIT and UNSMRY files. Other checks cover
 * fault detection from the grid's corners, cell lookup by position and PORV that does not depend
 * on a map offset. They also cover a well connection factor in a dipping cell and a GRDECL file
 * that is cut short and must be refused. assertSameCorners is the shared check; it compares every
 * cell's eight corners with those of the grid built in makeGrid.
 */
package test.java;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tno.geoenergy.data.FaultGeometry;
import tno.geoenergy.data.FaultPillar;
import tno.geoenergy.data.eclbin.EclBinIO;
import tno.geoenergy.data.eclbin.EclBinIO.IOType;
import tno.geoenergy.data.eclbin.EclBinKeyword;
import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.data.eclbin.EclKeywordCreator;
import tno.geoenergy.data.eclipsegrid.CoordLine;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.eclipsegrid.EclipseGridReader;
import tno.geoenergy.data.eclipsegrid.EclipseGridWriter;
import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.data.jaldavo.WiCalc;
import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.staircase.FaultCorners;
import tno.geoenergy.staircase.FaultFacesCorner;
import tno.geoenergy.staircase.FindandSmoothFaults;

/**
 * The synthetic faulted grid of EclipseGridWriter.main (smaller): written as GRDECL with its
 * FAULTS, and as EGRID/INIT, it reads back with the same cells and corners; its fault is found
 * again from the ZCORN jumps.
 */
public class TestEclipseGridIO {
	/**
	 * IFAULT is handed to the grid as the fault's corner line, and the detected fault chain is
	 * expected on that same line.
	 */
	static final int NX = 6, NY = 4, NZ = 3, IFAULT = 3;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	EclipseGrid egr;

	@Before
	public void makeGrid() {
		// A new grid is built for each test. Its last three arguments, IFAULT, 45 and 200, give
		// the fault line, dip and throw that the fault-pillar assertions work from.
		egr = new EclipseGrid(NX, NY, NZ, 100, 100, 100, 5000, 60000, new Grid2DProperty(1200.), 0.0, IFAULT, 45, 200);
	}

	/**
	 * Dimensions are compared first, so the corner loop can index the read-back grid with the
	 * written grid's NX, NY and NZ.
	 */
	private void assertSameCorners(EclipseGrid back) {
		Assert.assertArrayEquals(new int[] { NX, NY, NZ }, new int[] { back.nx, back.ny, back.nz });
		for (int i = 0; i < NX; i++)
			for (int j = 0; j < NY; j++)
				for (int k = 0; k < NZ; k++) {
					Point3d[] p = egr.determineXi(new int[] { i, j, k }, new int[] { 0, 1 });
					Point3d[] q = back.determineXi(new int[] { i, j, k }, new int[] { 0, 1 });
					for (int c = 0; c < 8; c++)
						Assert.assertEquals(0, p[c].distance(q[c]), 1e-3);
				}
	}

	@Test
	public void grdeclWithFaultsReadsBackAndFaultIsDetected() {
		String grdecl = tmp.getRoot() + "/g.GRDECL", faults = tmp.getRoot() + "/g_faults.txt";
		// The writer's constructor writes the GRDECL file on its own, as the reader test also
		// relies on; writefault adds the FAULTS file for corner line IFAULT.
		new EclipseGridWriter(grdecl, egr).writefault(faults, IFAULT, NY, NZ);
		EclipseGrid back = new EclipseGrid(grdecl);
		assertSameCorners(back);

		// The fault read back is expected to be a single fault with one pillar per row j, so NY
		// pillars in all.
		Assert.assertTrue(back.readFaults(faults));
		Assert.assertEquals(1, back.getEclipseFaults().size());
		FaultGeometry f = back.getEclipseFaults().get(0);
		Assert.assertEquals(NY, f.size());
		FaultPillar fp = f.get(0);
		// on corner line IFAULT: the 45 degree pillar from the footwall top (1200) to the
		// hanging wall base (1200 + 200 throw + 300), lengthened by 20 m at both ends
		Assert.assertEquals(1200 - 20 / Math.sqrt(2), fp.top.z, 1e-3);
		// 20 / sqrt(2) is about 14.142, so the top is expected near 1185.858 and the base near
		// 1714.142.
		Assert.assertEquals(1700 + 20 / Math.sqrt(2), fp.base.z, 1e-3);
		Assert.assertEquals(45, fp.dip, 1e-3);

		// cells found by position go through the quadrangle and tetrahedron split of the cells
		back.initBoundingBox();
		Point3d m = new Point3d();
		// scaleAdd sets m to 0.125 * p + m, so after the eight corners m is the mean corner, the
		// centre of cell (4, 2, 1).
		for (Point3d p : back.determineXi(new int[] { 4, 2, 1 }, new int[] { 0, 1 }))
			m.scaleAdd(0.125, p, m);
		// Only the first three entries of each result, the i, j and k indices, are compared.
		Assert.assertArrayEquals(new int[] { 4, 2, 1 }, java.util.Arrays.copyOf(back.findCell2D(m.x, m.y, m.z, 6), 3));
		Assert.assertArrayEquals(new int[] { 4, 2, 1 }, java.util.Arrays.copyOf(back.findIJinKlayer(m.x, m.y, 1), 3));

		// detectFaults leaves its result in static state read by FaultFacesCorner. clearTraverse
		// resets the traversal, the first findFault returns the chain and a second returns null
		// because the grid has only one fault.
		new FindandSmoothFaults().detectFaults(back, false);
		FaultFacesCorner.clearTraverse();
		FaultCorners chain = FaultFacesCorner.findFault();
		Assert.assertNull(FaultFacesCorner.findFault());
		// A fault along NY cells passes NY + 1 corner lines, one for each j from 0 to NY, all at i
		// = IFAULT.
		Assert.assertEquals(NY + 1, chain.size());
		for (int j = 0; j <= NY; j++)
			Assert.assertArrayEquals(new int[] { IFAULT, j }, FaultCorners.convertIndex2CornerLine(chain.get(j)));

		// the detected fault written as FAULTS names the same cell faces as the input
		ArrayList<FaultCorners> flist = new ArrayList<>();
		flist.add(chain);
		// The detected chain is written as FAULTS and read into a fresh grid from the same GRDECL,
		// and then compared pillar by pillar with the input fault's original indices.
		FindandSmoothFaults.writefaults(tmp.getRoot() + "/detected.grdecl", back, flist);
		EclipseGrid again = new EclipseGrid(grdecl);
		again.readFaults(tmp.getRoot() + "/detected.grdecl");
		for (int j = 0; j < NY; j++)
			Assert.assertArrayEquals(f.get(j).getoriginalindex(), again.getEclipseFaults().get(0).get(j).getoriginalindex());
	}

	/**
	 * %-8s pads the name with blanks to the 8 characters of a keyword name, for example "PORO"
	 * becomes "PORO" followed by four blanks.
	 */
	private static EclBinKeyword kw(String name, IOType type, int n) {
		return new EclBinKeyword(String.format("%-8s", name), type, n);
	}

	@Test
	public void egridInitWriteAndReadBack() throws Exception {
		EclBinKeywordContainer c = new EclBinKeywordContainer();
		EclBinKeyword unit = kw("GRIDUNIT", IOType.CHAR, 2);
		unit.addValue("METRES  ", 0, 0);
		unit.addValue("        ", 0, 1);
		// Entry 0 is set to 1 and entries 1 to 3 to NX, NY and NZ; the other entries of the 100
		// are not set here.
		EclBinKeyword head = kw("GRIDHEAD", IOType.INTE, 100);
		head.addValue(1, 0, 0);
		head.addValue(NX, 0, 1);
		head.addValue(NY, 0, 2);
		head.addValue(NZ, 0, 3);
		// One line per pillar, (NX + 1) * (NY + 1) of them, each as six floats: the top point's x,
		// y, z, then the bottom point's. i runs fastest.
		EclBinKeyword coord = kw("COORD", IOType.REAL, (NX + 1) * (NY + 1) * 6);
		int n = 0;
		for (int j = 0; j <= NY; j++)
			for (int i = 0; i <= NX; i++) {
				CoordLine cl = egr.getCoordLine()[i][j];
				for (double v : new double[] { cl.p1.x, cl.p1.y, cl.p1.z, cl.p2.x, cl.p2.y, cl.p2.z })
					coord.addValue((float) v, 0, n++);
			}
		// ZCORN holds 2NX by 2NY by 2NZ depths with i fastest, and the corner inside a pillar is i
		// % 2 + 2 * (j % 2). For example i = 3, j = 2, k = 1 reads pillar [1][1], corner 1, and is
		// stored at (1 * 8 + 2) * 12 + 3 = 123.
		EclBinKeyword zcorn = kw("ZCORN", IOType.REAL, 8 * NX * NY * NZ);
		for (int k = 0; k < 2 * NZ; k++)
			for (int j = 0; j < 2 * NY; j++)
				for (int i = 0; i < 2 * NX; i++)
					zcorn.addValue((float) egr.getZcornLine()[i / 2][j / 2].zc[i % 2 + 2 * (j % 2)][k], 0, (k * 2 * NY + j) * 2 * NX + i);
		EclBinKeyword actnum = kw("ACTNUM", IOType.INTE, NX * NY * NZ);
		EclBinKeyword poro = kw("PORO", IOType.REAL, NX * NY * NZ);
		for (int m = 0; m < NX * NY * NZ; m++) {
			actnum.addValue(1, 0, m);
			// PORO is 0.1 + 0.001 * m, so each value gives away the cell's linear index m.
			poro.addValue(0.1f + m * 0.001f, 0, m);
		}
		for (EclBinKeyword k : new EclBinKeyword[] { unit, head, coord, zcorn, actnum })
			c.addKeyword(k, EclBinKeywordContainer.EGRID, 0);
		c.addKeyword(kw("LOGIHEAD", IOType.LOGI, 20), EclBinKeywordContainer.INIT, 0);
		c.addKeyword(poro, EclBinKeywordContainer.INIT, 0);
		// Given the EGRID path, writeAllEclFiles also writes the INIT part as T.INIT beside it,
		// which the next line checks.
		EclBinIO.writeAllEclFiles(new File(tmp.getRoot(), "T.EGRID"), c);
		Assert.assertTrue(new File(tmp.getRoot(), "T.INIT").exists());

		EclBinKeywordContainer r = EclBinIO.readFullEgrid(tmp.getRoot() + "/T.EGRID");
		EclipseGrid back = new EclipseGrid();
		// Geometry and PORO are both read from the one container loaded from T.EGRID.
		back.readGeomFromEGRID(r);
		back.readPropertyFromEGRID(r, new String[] { "PORO" });
		assertSameCorners(back);
		// PORO of cell i=5, j=3, k=2 is entry (2*NY+3)*NX+5 = 71
		Assert.assertEquals(0.171f, back.getPropertyVoxet("PORO").getValues()[2][3][5], 1e-6);
	}

	/**
	 * Wraps the grid in a JaldavoData and returns the first PORV array of the INIT keywords that
	 * EclKeywordCreator builds.
	 */
	private static float[] porv(EclipseGrid eg) throws Exception {
		JaldavoData d = new JaldavoData(null);
		d.eclipseGrid = eg;
		return new EclKeywordCreator(d).getKeywordContainer().findKeyword("PORV", EclBinKeywordContainer.INIT).valuesFloat.get(0);
	}

	@Test
	public void porvOfGridInMapCoordinatesIsTheSameAsAtTheOrigin() throws Exception {
		// the same grid placed at the origin and at projected map coordinates (150 km, 450 km)
		float[] near = porv(new EclipseGrid(NX, NY, NZ, 100, 100, 100, 0, 0, new Grid2DProperty(1200.), 0.0, IFAULT, 45, 200));
		float[] map = porv(new EclipseGrid(NX, NY, NZ, 100, 100, 100, 150000, 450000, new Grid2DProperty(1200.), 0.0, IFAULT, 45, 200));
		// Each pore volume must agree to 0.01 percent. Floats near 450000 are spaced about 0.03
		// apart, so volumes taken from map coordinates in single precision could miss that margin.
		for (int n = 0; n < near.length; n++)
			Assert.assertEquals(near[n], map[n], 1e-4 * near[n]);
	}

	@Test
	public void unsmryWithOneSeqhdrForTwoMinistepsReadsBack() throws Exception {
		// as flow writes a report of two ministeps: SEQHDR, MINISTEP, PARAMS, MINISTEP, PARAMS
		EclBinKeywordContainer c = new EclBinKeywordContainer();
		// One SEQHDR at step 0 heads both ministeps; each MINISTEP and its PARAMS are stored at
		// their own step, 0 or 1.
		EclBinKeyword seqhdr = kw("SEQHDR", IOType.INTE, 1);
		seqhdr.addValue(7, 0, 0);
		c.addKeyword(seqhdr, EclBinKeywordContainer.UNSMRY, 0);
		for (int step = 0; step < 2; step++) {
			EclBinKeyword ministep = kw("MINISTEP", IOType.INTE, 1);
			ministep.addValue(step, 0, 0);
			EclBinKeyword params = kw("PARAMS", IOType.REAL, 1);
			params.addValue(10f + step, 0, 0);
			c.addKeyword(ministep, EclBinKeywordContainer.UNSMRY, step);
			c.addKeyword(params, EclBinKeywordContainer.UNSMRY, step);
		}
		File file = new File(tmp.getRoot(), "T.UNSMRY");
		EclBinIO.writeEclFile(file, c);
		EclBinKeywordContainer r = new EclBinKeywordContainer();
		EclBinIO.readEclFile(file, r);
		// valuesFloat.get(1) is the second ministep's PARAMS, 10 + 1 = 11.
		Assert.assertEquals(11f, r.findKeyword("PARAMS", EclBinKeywordContainer.UNSMRY).valuesFloat.get(1)[0], 0f);
	}

	@Test
	public void unsmryOfTwoReportsKeepsItsReportSteps() throws Exception {
		// as the reader stores flow's SEQHDR, MINISTEP, MINISTEP, SEQHDR, MINISTEP: SEQHDR at steps 0 and 2
		EclBinKeywordContainer c = new EclBinKeywordContainer();
		for (int step = 0; step < 3; step++) {
			// Step 1 gets no SEQHDR, so only steps 0 and 2 start a report.
			if (step != 1) {
				EclBinKeyword seqhdr = kw("SEQHDR", IOType.INTE, 1);
				seqhdr.addValue(step + 1, 0, 0);
				c.addKeyword(seqhdr, EclBinKeywordContainer.UNSMRY, step);
			}
			EclBinKeyword ministep = kw("MINISTEP", IOType.INTE, 1);
			ministep.addValue(step, 0, 0);
			c.addKeyword(ministep, EclBinKeywordContainer.UNSMRY, step);
		}
		File file = new File(tmp.getRoot(), "T.UNSMRY");
		EclBinIO.writeEclFile(file, c);
		// Splitting on "SEQHDR" gives one more piece than there are occurrences, because the file
		// ends in data and not in that name, so 3 means exactly two SEQHDR were written.
		Assert.assertEquals(3, new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).split("SEQHDR").length);
		EclBinKeywordContainer r = new EclBinKeywordContainer();
		EclBinIO.readEclFile(file, r);
		Assert.assertEquals(3, r.findKeyword("MINISTEP", EclBinKeywordContainer.UNSMRY).valuesInteger.size());
	}

	@Test
	public void verticalWellConnectionFactorInDippingCellIsNearTheFlatOne() {
		// cells 100 m wide and 10 m thick on vertical pillars, flat or rising 20 m across each cell
		double[] cf = new double[2];
		for (int d = 0; d < 2; d++) {
			// With d = 1 the dip is asin(0.2), about 11.5 degrees, so the cell rises 20 m over its
			// 100 m width; with d = 0 it is flat.
			EclipseGrid eg = new EclipseGrid(3, 1, 1, 100, 100, 10, 0, 0, new Grid2DProperty(2000.),
					Math.toDegrees(Math.asin(0.2 * d)), 0, 90, 0);
			Point3d[] xi = eg.determineXi(new int[] { 1, 0, 0 }, new int[] { 0, 1 });
			double h = 0;
			// h is the mean of the four vertical differences between corners c and c + 4, the
			// cell's average thickness along the pillars.
			for (int c = 0; c < 4; c++)
				h += (xi[c + 4].z - xi[c].z) / 4;
			// The well is a vertical vector h long through cell (1, 0, 0), with permeability 100
			// on all three axes.
			cf[d] = WiCalc.transmFactorPetrel(eg.getBaseVec(1, 0, 0), 1, new Vector3d(0, 0, h),
					new double[] { 100, 100, 100 }, 0.2, 0);
		}
		// The dipping cell's factor must lie within 5 percent of the flat one.
		Assert.assertEquals(cf[0], cf[1], 0.05 * cf[0]);
	}

	@Test
	public void grdeclReaderReadsTheWrittenGridAndRefusesAFileCutShort() throws Exception {
		File grdecl = new File(tmp.getRoot(), "g.GRDECL");
		new EclipseGridWriter(grdecl.getPath(), egr);
		// Thickness values are indexed [k][j][i], and the last cell is expected to be the 100
		// given to the grid.
		Assert.assertEquals(100, new EclipseGridReader(grdecl.getPath()).getThickness().getValues()[NZ - 1][NY - 1][NX - 1], 1e-3);
		String text = new String(Files.readAllBytes(grdecl.toPath()), StandardCharsets.ISO_8859_1);
		File cut = new File(tmp.getRoot(), "cut.GRDECL");
		// Keeps the text up to, but not including, the first "ACTNUM".
		Files.write(cut.toPath(), text.substring(0, text.indexOf("ACTNUM")).getBytes(StandardCharsets.ISO_8859_1));
		try {
			new EclipseGridReader(cut.getPath());
			Assert.fail("a grid file cut before ACTNUM was read");
		} catch (IllegalStateException expected) {
		}
	}
}
