package pcg;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tno.geoenergy.data.Voxet;

/**
 * Steady conduction through a uniform conductivity: with fixed temperatures at two opposite
 * sides and no flow through the others, the temperature is linear between the fixed cells.
 */
public class TestPCGSolvers {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Voxet uniform(int nx, int ny, int nz) {
		Voxet k = new Voxet(nx, ny, nz, 10f, tmp.getRoot() + "/K", "K", -999f);
		for (float[][] p : k.getValues())
			for (float[] r : p)
				Arrays.fill(r, 2.5f);
		k.setValues(k.getValues());
		return k;
	}

	/** Holds the top cells at 0 and the base cells at 100, solves, and returns the temperatures. */
	private static double[][][] solveTopAt0BaseAt100(PCG3DBand g) {
		g.initializeValTemperatureLITH(100);
		g.setDefaultvalue(0);
		g.initializeDirichlet(null);
		g.initializeDefaultValue();
		g.setDefaultvalue(0);
		g.setupstartvalue();
		g.doPCG(1000, 1);
		return g.getValues(false, null);
	}

	@Test
	public void pcg3DBandTopBaseTemperatureGivesLinearProfile() {
		int nz = 6;
		Voxet k = uniform(3, 3, nz);
		PCG3DBand g = new PCG3DBand();
		g.initGeometryProp(k, k, k, null, null, 1, 2.7e6, nz);
		double[][][] t = solveTopAt0BaseAt100(g);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				for (int kk = 0; kk < nz; kk++)
					Assert.assertEquals(100. * kk / (nz - 1), t[i][j][kk], 1e-3);
	}

	@Test
	public void pcg3DBandLeakyBoundariesAreSymmetric() {
		// a source in the middle column of a grid with leaky (infinite) sides on all four
		// lateral faces: the last column and row leak like the first
		Voxet k = uniform(5, 5, 3);
		PCG3DBand g = new PCG3DBand();
		g.initGeometryProp(k, k, k, null, null, 1, 2.7e6, 3);
		g.initializeValPressure(100);
		g.setDefaultvalue(0);
		g.bccodes[2][2][1] = PCG3DBand.SOURCE;
		g.bcval[2][2][1] = 1000;
		g.initializeDirichlet(null);
		g.setupstartvalue();
		g.doPCG(1000, 1);
		double[][][] t = g.getValues(false, null);
		Assert.assertTrue(t[2][2][1] > t[1][2][1]);
		Assert.assertEquals(t[0][2][1], t[4][2][1], 1e-6 * Math.abs(t[0][2][1]));
		Assert.assertEquals(t[2][0][1], t[2][4][1], 1e-6 * Math.abs(t[2][0][1]));
	}

	@Test
	public void pcg2D9PointBandFixedSidesGiveLinearProfile() {
		int nx = 6;
		Voxet k = uniform(nx, 4, 1);
		PCG2D9PointBand g = new PCG2D9PointBand();
		g.initGeometryProp(k, k, k, null, 1, 2.7e6, 1);
		assertLinearInIBetweenHeldSides(g, nx, 4);
	}

	/** Holds the i sides at 0 and 100 with no flow through the others, solves, and checks the linear profile. */
	private static void assertLinearInIBetweenHeldSides(PCG2D9PointBand g, int nx, int ny) {
		for (int s = 1; s < 9; s++) {
			g.infinite[s] = false;
			g.heatflow[s] = true;
		}
		g.heatflow[PCG2D9PointBand.IMIN] = false;
		g.heatflow[PCG2D9PointBand.IPLUS] = false;
		g.potentialval[PCG2D9PointBand.IPLUS] = 100;
		g.setDefaultvalue(0);
		g.initializeDirichlet(null);
		g.setupstartvalue();
		g.doPCG(1000, 1);
		double[][][] t = g.getValues(false, null);
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++)
				Assert.assertEquals(100. * i / (nx - 1), t[i][j][0], 1e-3);
	}

	@Test
	public void pcg3DBandLayersOfEqualResistanceGiveLinearProfile() {
		// thickness over kz is 10 in every layer, so each half cell has the same resistance and
		// the temperature is linear from the top cells at 0 to the base cells at 100
		double[] depth = {5, 15, 30, 50, 65, 75}; // cell centres of layers 10, 10, 20, 20, 10, 10 thick
		float[] kz = {1, 1, 2, 2, 1, 1};
		int nz = depth.length;
		Voxet z = uniform(3, 3, nz);
		Voxet k = uniform(3, 3, nz);
		for (int kk = 0; kk < nz; kk++) {
			for (float[] r : z.getValues()[kk])
				Arrays.fill(r, (float) depth[kk]);
			for (float[] r : k.getValues()[kk])
				Arrays.fill(r, kz[kk]);
		}
		PCG3DBand g = new PCG3DBand();
		g.initGeometryProp(z, k, k, k, null, null, 1, 2.7e6, nz, false);
		double[][][] t = solveTopAt0BaseAt100(g);
		for (int kk = 0; kk < nz; kk++)
			Assert.assertEquals(100. * kk / (nz - 1), t[1][1][kk], 1e-3);
	}

	@Test
	public void pcg2D9PointBandGridArraysOnNewSolverGiveLinearProfile() {
		// geometry and conductances handed over as 2-D arrays to a solver that has none yet
		int nx = 6, ny = 4;
		double[][] one = new double[nx][ny], zero = new double[nx][ny];
		for (double[] r : one)
			Arrays.fill(r, 1.0);
		PCG2D9PointBand g = new PCG2D9PointBand();
		g.initGeometryProp(nx, ny, 10, 10, 0, 0, one, one, zero, -999, zero, one, one, one);
		assertLinearInIBetweenHeldSides(g, nx, ny);
	}

	@Test
	public void cgRunPastConvergenceStaysConverged() {
		// converges within five steps, then goes on to miniter 12, past the tenth-step residual rebuild
		PCGbase g = new PCGbase();
		g.initParameters(5);
		g.initializetrans();
		g.doCG(15, 12);
		Assert.assertTrue(g.dnew < PCGbase.TINY * PCGbase.TINY);
		double[] ax = new double[5];
		g.AtimesV(ax, new double[5], g.getX());
		Assert.assertArrayEquals(g.getB(), ax, 1e-6);
	}
}
