/*
 * Runs a 2D spectral simulation with a spherical variogram and reads the written realisation back
 * to check its size and spread. It also checks the covariance of an anisotropic variogram
 * structure at two lags. A third check confirms that Gaussian smoothing of a single spike keeps
 * the grid's total.
 */
package test.java;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

import tno.geoenergy.data.VariogramModel;
import tno.geoenergy.data.VariogramStructure;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.fft.GaussSmooth2D;
import tno.geoenergy.fft.SpectralSimulation2D;
import tno.geoenergy.stochastic.RandomNumberGenerator;

public class TestSpectralSimulation {

    @Test
    public void testSimulationWritesGrids() throws IOException {
        SpectralSimulation2D sim = new SpectralSimulation2D(40, 30, 10, 10, new RandomNumberGenerator());
        sim.setVariogram(new VariogramModel(new VariogramStructure(VariogramStructure.SPHERICAL, 100, 0, 1, 1)));
        sim.setNumSamples(1);
        sim.runSimulations();
        File dir = new File(System.getProperty("java.io.tmpdir"));
        sim.writeRealisationsToGrid("sim", "asc", "ARC", dir.getPath() + File.separator, 100, 2, false);
        // The first realisation is written as the base name with its index in brackets.
        File file = new File(dir, "sim[0].asc");
        Grid grid = GridParser.readGridFromFile(file.getPath());
        file.delete();
        Assert.assertEquals(40, grid.nx);
        Assert.assertEquals(30, grid.ny);
        // mean 100, standard deviation 2: the values lie around 100
        Assert.assertEquals(100, grid.getAverage(), 2);
        Assert.assertTrue(grid.zhigh - grid.zlow > 1);
    }

    @Test
    public void testVariogramAnisotropy() {
        // range 100 towards the east (azimuth 90), 50 towards the north
        VariogramStructure vs = new VariogramStructure(VariogramStructure.SPHERICAL, 100, 90, 0.5, 2);
        Assert.assertEquals(2, vs.getCovariance(0), 1e-12);
        Assert.assertEquals(100, new VariogramModel(vs).maxrange, 1e-12);
        // lag 50 to the east and lag 25 to the north are both half the range
        double[][] lags = { { 50, 0 }, { 0, 25 } };
        for (double[] d : lags) {
            // The lag is turned through caa, cac and cab into a distance at which both test lags
            // lie halfway to the range.
            double hx = d[0] * vs.caa + d[1] * vs.cac;
            double hy = d[0] * vs.cac + d[1] * vs.cab;
            // Spherical covariance is sill * (1 - 1.5 h/a + 0.5 (h/a)^3); at h/a = 0.5 that is 2 *
            // (1 - 0.75 + 0.0625) = 0.625.
            Assert.assertEquals(2 * (1 - 0.75 + 0.0625), vs.getCovariance(Math.hypot(hx, hy)), 1e-9);
        }
    }

    @Test
    public void testGaussSmoothKeepsMass() {
        Grid grid = new Grid(0, 0, 0, 10, 10, 32, 32, -999.25f);
        // Every cell starts at 0, so the only mass is the 100 placed in the centre cell.
        grid.setAllUnknownToValue(0);
        grid.values[16][16] = 100;
        GaussSmooth2D smooth = new GaussSmooth2D(grid);
        smooth.smooth(20);
        Grid result = smooth.asGrid();
        double sum = 0;
        for (float[] column : result.values)
            for (float v : column) sum += v;
        // The total must stay within 0.1 of 100, while a centre value below 50 shows that the
        // spike has spread.
        Assert.assertEquals(100, sum, 0.1);
        Assert.assertTrue(result.values[16][16] < 50);
    }
}
