package tno.geoenergy.data.jaldavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tno.geoenergy.util.MockJaldavoData;

public class WiCalcTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** with kx != ky, calcCWC times the Darcy constant is the Peaceman factor of transmFactorPetrel */
	@Test
	public void anisotropicConnectionFactorIsPeaceman() {
		double petrel = WiCalc.transmFactorPetrel(50, 50, 1, 1, 100, 400, 0.2, 0);
		assertEquals(petrel, 0.008527 * WiCalc.calcCWC(50, 50, 0.1, 100, 400, 0), petrel * 1e-9);
	}

	/**
	 * well_1 open at z 2176 (cell 2175-2180 m), 2182 and 2183 (both in cell 2180-2185 m): the second
	 * segment is stretched to the cell's base and still starts where the first one ends
	 */
	@Test
	public void wellGeomSegmentsStayConnected() throws Exception {
		JaldavoData jaldavoData = MockJaldavoData.getObject();
		List<WellDeviationPoint> interval = new ArrayList<>();
		for (double z : new double[] { 2176, 2182, 2183 })
			interval.add(new WellDeviationPoint(1025, 1525, z, z));
		jaldavoData.wells.get(0).openIntervals = new ArrayList<>(Arrays.asList(interval));
		File file = new File(tmp.getRoot(), "wells.txt");
		new WicalcWellGeomWriter(file.getPath(), jaldavoData, jaldavoData.progressTracker).writeFile();

		// z1, z2, MD1, MD2 per segment of well_1
		List<double[]> segments = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath()))
			if (line.startsWith("well_1")) {
				String[] c = line.split("\t");
				segments.add(new double[] { Double.parseDouble(c[3]), Double.parseDouble(c[6]), Double.parseDouble(c[7]), Double.parseDouble(c[8]) });
			}
		assertEquals(2, segments.size());
		assertArrayEquals(new double[] { 2176, 2182, 2176, 2182 }, segments.get(0), 1e-4);
		assertArrayEquals(new double[] { 2182, 2185, 2182, 2185 }, segments.get(1), 1e-4);
	}
}
