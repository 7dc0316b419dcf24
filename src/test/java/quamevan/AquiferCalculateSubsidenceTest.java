/*
 * Fills six aquifer properties with uniform 21 by 21 grids, lowers the model pressure of one cell
 * by 100 bar and runs the 2D subsidence calculation. It then checks the bowl against Geertsma's
 * point-source estimate. The properties are shared static state held by PropertyFactory. The
 * elastic constants are static fields of AquiferCalculateSubsidence, set before calculate2D reads
 * them.
 */
package quamevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import properties.AquiferProperties;
import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.properties.PropertyFactory;

public class AquiferCalculateSubsidenceTest {

	/** A depleted block gives a subsidence bowl centred above it, of Geertsma's size. */
	@Test
	public void bowlAboveDepletedBlock() throws Exception {
		AquiferProperties.instantiateProperties(2);
		int n = 21;
		int[] props = {AquiferProperties.IMODELPRESSURE, AquiferProperties.IMODELTEMPERATURE,
				AquiferProperties.IINITIALTEMPERATURE, AquiferProperties.IAQUIFERDEPTH, AquiferProperties.ITHICKNESS,
				AquiferProperties.ISUBSIDENCE};
		double[] vals = {0, 65, 65, 1500, 100, 0};
		for (int p = 0; p < props.length; p++) {
			double[][] v = new double[n][n];
			for (double[] r : v)
				Arrays.fill(r, vals[p]);
			((Grid2DProperty) PropertyFactory.getProperty(props[p])).setValues(v);
		}
		double[][] pres = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE));
		// Only cell (12, 8) departs from the uniform pressure of 0, so it is the single source and
		// the bowl's lowest point should lie there.
		pres[12][8] = -100; // bar
		AquiferCalculateSubsidence.E = 1e10;
		AquiferCalculateSubsidence.v = 0.25;
		AquiferCalculateSubsidence.cm = 1e-5;
		File src = File.createTempFile("sources", ".txt");
		src.deleteOnExit();
		AquiferCalculateSubsidence.calculate2D(0, 0, 100, 100, 1, src.getPath());
		double[][] s = AquiferCalculateSubsidence.subsidence;
		// The search starts at (0, 0) and moves only on a strictly lower value, so on a tie the
		// earlier cell is kept.
		int bi = 0, bj = 0;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (s[i][j] < s[bi][bj]) { bi = i; bj = j; }
		assertEquals(12, bi);
		assertEquals(8, bj);
		// Geertsma: (1-v)/pi * cm dp V / D^2, D = 1550 m (mid-layer), in mm
		double geertsma = 1000 * 0.75 / Math.PI * 1e-5 * -100 * 100 * 100 * 100 / (1550 * 1550);
		assertEquals(geertsma, s[12][8], 1e-3 * Math.abs(geertsma));
		// Along column 8 the subsidence shrinks from the source row 12 through row 16 to the edge
		// row 20, and it is still negative there.
		assertTrue(s[12][8] < s[16][8] && s[16][8] < s[20][8] && s[20][8] < 0);
	}
}
