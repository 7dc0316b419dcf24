/*
 * Simulates two-dimensional random fields on an nx by ny grid by the spectral method. The
 * covariance is filled on the padded grid with lags shifted by maxrange in x and y, transformed
 * once and scaled. Each sample is then built from random phases and an unscaled inverse FFT. Grid
 * files read each sample from the offset (nxshift, nyshift), while getRealisations and
 * getRealisations_flat read it from the origin. runCorrelatedSimulations instead fills each sample
 * with one Gaussian value.
 */
package tno.geoenergy.fft;

import org.jtransforms.fft.DoubleFFT_2D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.VariogramModel;
import tno.geoenergy.data.VariogramStructure;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.stochastic.RandomNumberGenerator;

public class SpectralSimulation2D extends SpectralSimulation
{

    private static final Logger logger = LoggerFactory
            .getLogger(SpectralSimulation2D.class);

    /**
     * When non-null, this grid is copied as the template for written grids.
     */
    Grid mask;

    double realisations[][][], fftarray[][], samplearray[][];

    public SpectralSimulation2D(int nx, int ny, double dx, double dy, RandomNumberGenerator rng)
    {
        super(rng);
        this.nx = nx;
        this.ny = ny;
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Skips init, the covariance and the FFT; every cell of sample k gets the same rng.getGaussian
     * value, so only samples differ from one another.
     */
    public void runCorrelatedSimulations()
    {
        generateNrOfSimulationsPoints();
        realisations = new double[numSamples][nxs][nys];

        for (int k = 0; k < numSamples; k++)
        {
            double s = rng.getGaussian();
            for (int i = 0; i < nxs; i++)
            {
                for (int j = 0; j < nys; j++)
                {
                    realisations[k][i][j] = s;
                }
            }
        }
    }

    public void runSimulations()
    {
        init();
        generateNrOfSimulationsPoints();
        realisations = new double[numSamples][nxs][nys];

        fftarray = new double[nxs][nys];

        DoubleFFT_2D fft2 = new DoubleFFT_2D(nxs, nys);

        fillCovariance();

        // Make FFT of covariance into frequency domain
        // (Fourier Transform of covariance = power spectrum)

        // This should only be done once for the covariance.
        fft2.realForward(fftarray);

        scaleShiftFrequency();
        fft2 = null;

        System.gc();

        for (int r = 0; r < numSamples; r++)
        {
            fft2 = new DoubleFFT_2D(nxs, nys);

            // A fresh copy is needed because randomphasespectum overwrites samplearray while
            // fftarray must serve every sample.
            samplearray = new double[nxs][nys];

            // copy initial spectrum
            for (int i = 0; i < nxs; i++)
            {
                for (int j = 0; j < nys; j++)
                {
                    samplearray[i][j] = fftarray[i][j];
                }
            }

            randomphasespectum();

            // use fft library, transform to realisation in physical domain
            fft2.realInverse(samplearray, false);

            realisations[r] = samplearray;

            fft2 = null;

            System.gc();
        }

    }

    private void randomphasespectum()
    {
        for (int i = 0; i < this.nxs; i++)
        {
            for (int j = 0; j < this.nys / 2; j++)
            {
                // create a random phase shift
                double phi = getRandomPhase();

                // Only entry (0,0) takes this branch, without the factor 2 used in the 1D case;
                // every other pair, including the rest of row 0, gets the square root of its
                // magnitude at a random angle.
                if (i == 0 && j == 0)
                {
                    double amplitude = Math.pow(
                            Math.abs(samplearray[i][0]), .5);
                    samplearray[i][0] = amplitude * Math.cos(phi);

                    phi = getRandomPhase();
                    amplitude = Math.pow(Math.abs(samplearray[i][1]), .5);
                    samplearray[i][1] = amplitude * Math.cos(phi);

                } else
                {
                    double amplitude = Math.pow((Math.pow(samplearray[i][2 * j],
                            2) + Math.pow(samplearray[i][2 * j + 1], 2)), .25);
                    samplearray[i][2 * j] = amplitude * Math.cos(phi);
                    samplearray[i][2 * j + 1] = -amplitude * Math.sin(phi);
                }
            }
        }
    }

    private void scaleShiftFrequency()
    {
        // Scale and shift in the frequency domain
        double scale_fac = 0.25;
        for (int i = 0; i < nxs; i++)
        {
            for (int j = 0; j < nys; j++)
            {
                // For example, a 2048 by 2048 padding divides each coefficient by 1048576.
                fftarray[i][j] /= (scale_fac * nxs * nys);
            }
        }
    }

    private void fillCovariance()
    {
        double covarmean = 0;
        for (int i = 0; i < nxs; i++)
        {
            for (int j = 0; j < nys; j++)
            {
                double dx_s = (i * dx) - xshift;
                double dy_s = (j * dy) - yshift;
                // compute the covariance directly
                // We create the large covariance matrix and rely
                // on FFT rather than a very large forward matrix solution.
                double cov = 0.0;
                for (VariogramStructure vs : variogramModel.structures)
                {
                    // point rotation to e1 e2 (names not important here)
                    double dx_sa = dx_s * vs.caa + dy_s * vs.cac;
                    double dy_sa = dx_s * vs.cac + dy_s * vs.cab;
                    // distanc
                    double h = Math.sqrt(Math.pow(dx_sa, 2) + Math.pow(dy_sa, 2));
                    cov += vs.getCovariance(h);
                }
                fftarray[i][j] = cov;
                covarmean += cov;
            }
        }
        // adjust covariance by substracting mean and add total sill
        covarmean /= (nxs * nys);

        // rescale so the covariance at zero distance equals the total sill
        double scale = variogramModel.totalsill
                / (variogramModel.totalsill - covarmean);

        for (int i = 0; i < nxs; i++)
        {
            for (int j = 0; j < nys; j++)
            {
                // As in 1D, the zero-frequency term becomes 0, and the peak returns to totalsill
                // if it equalled totalsill.
                fftarray[i][j] = (fftarray[i][j] - covarmean) * scale;
            }
        }
    }

    private void resampleToGrid(String path)
    {
        // Writes sample 0 in ARC format with mean 0, sd 1 and no exponent; the empty name makes
        // path the whole file name.
        resampleToGrid("", "ARC", path, 0, 0, 1, false);
    }

    public void writeRealisationsToGrid(String name, String ext, String format,
            String path, double mean, double sd, boolean log)
    {
        for (int r = 0; r < numSamples; r++)
        {
            // For example, name "perm", ext "asc" and r 3 give "perm[3].asc".
            String newName = name + "[" + r + "]." + ext;
            resampleToGrid(newName, format, path, r, mean, sd, log);
        }
    }

    private void resampleToGrid(String name, String format, String path,
            int r, double mean, double sd, boolean islog)
    {
        Grid g_out;

        // make output grid
        if (mask != null)
        {
            g_out = new Grid(mask);
        } else
        {
            g_out = new Grid(0.0f, 0.0f, 0.0f, (float) this.dx,
                    (float) this.dy, nx, ny, -999.25f);
        }

        for (int i = 0; i < nx; i++)
        {
            for (int j = 0; j < ny; j++)
            {
                if (islog)
                {
                    // Reading from the offset skips nxshift columns and nyshift rows; nxs >= nx +
                    // nxshift keeps the index in range. With islog, the stored value is exp(x*sd +
                    // mean).
                    g_out.values[i][j] = (float) Math
                            .exp(realisations[r][i + nxshift][j + nyshift]
                                    * sd + mean);
                } else
                {
                    g_out.values[i][j] = (float) (realisations[r][i + nxshift][j
                            + nyshift]
                            * sd + mean);
                }
            }

        }

        try
        {
            // A failed write is only logged, so the loop in writeRealisationsToGrid goes on with
            // the next sample.
            GridParser.writeGridToFile(g_out, path + name);
        } catch (Exception e)
        {
            logger.error("Ex", e);
        }
    }

    public double[][][] getRealisations(double mean, double sd)
    {
        double[][][] results = new double[numSamples][nx][ny];

        for (int r = 0; r < numSamples; r++)
        {
            for (int i = 0; i < nx; i++)
            {
                for (int j = 0; j < ny; j++)
                {
                    results[r][i][j] = realisations[r][i][j] * sd + mean;
                }
            }
        }
        return results;
    }

    public double[][] getRealisations_flat(double mean, double sd)
    {
        double[][] results = new double[numSamples][nx * ny];

        for (int r = 0; r < numSamples; r++)
        {
            for (int i = 0; i < nx; i++)
            {
                for (int j = 0; j < ny; j++)
                {
                    // The flat index is i*ny + j, so with ny 4 cell (2,1) lands at 9.
                    results[r][i * ny + j] = realisations[r][i][j] * sd + mean;
                }
            }
        }
        return results;
    }

    /**
     * Logs the pooled mean and population variance over all entries; every row is read up to
     * real[0].length.
     */
    public static void calcMeanVar(double real[][])
    {
        double mean = 0., var = 0.;
        for (int i = 0; i < real.length; i++)
        {
            for (int j = 0; j < real[0].length; j++)
            {
                mean += real[i][j];
            }
        }
        mean /= real.length * real[0].length;

        for (int i = 0; i < real.length; i++)
        {
            for (int j = 0; j < real[0].length; j++)
            {
                var += Math.pow((mean - real[i][j]), 2);
            }
        }

        var /= (real.length * real[0].length);
        logger.debug("mean " + mean + " variance " + var);
    }

    /**
     * Times one sample on a 1024 by 1024 grid with spacing 1, then writes it through
     * resampleToGrid.
     */
    public static void main(String[] args)
    {
        long startTime = System.currentTimeMillis();

        int range = 500;

        // make example grid programmatically
        SpectralSimulation2D app = new SpectralSimulation2D(1024, 1024, 1,
                1, new RandomNumberGenerator());
        // create variogram
        VariogramModel vm = new VariogramModel(new VariogramStructure(
                VariogramStructure.SPHERICAL, range, 0.0, 1.0, 1.0));

        app.setVariogram(vm);
        app.setNumSamples(1);

        app.runSimulations();

        app.resampleToGrid("C:\\Users\\exampleuser\\TMP\\spec2D" + range
                + ".asc");

        long estimatedTime = System.currentTimeMillis() - startTime;
        logger.debug(estimatedTime + " ms");

    }

}
