/*
 * Simulates numSamples one-dimensional random fields with a given variogram by the spectral
 * method. runSimulations fills the padded array with the covariance at lag i*dx - xshift,
 * transforms it once and scales it. For each sample it then copies that spectrum, sets each
 * coefficient to the square root of its magnitude at a random phase, and inverse transforms the
 * result. setVariogram must come before runSimulations, and getRealisations afterwards maps the
 * first nx values of each sample through sd and mean.
 */
package tno.geoenergy.fft;

import org.jtransforms.fft.DoubleFFT_1D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.VariogramModel;
import tno.geoenergy.data.VariogramStructure;
import tno.geoenergy.stochastic.RandomNumberGenerator;

public class SpectralSimulation1D extends SpectralSimulation
{

    private static final Logger logger = LoggerFactory
            .getLogger(SpectralSimulation1D.class);

    /**
     * realisations holds numSamples rows of nxs values; fftarray is the scaled spectrum shared by
     * all samples; samplearray is the sample that randomphasespectum edits in place.
     */
    double realisations[][], fftarray[], samplearray[];

    public SpectralSimulation1D(int nx, double dx, RandomNumberGenerator rng)
    {
        super(rng);
        this.nx = nx;
        this.dx = dx;
    }

    public void runSimulations()
    {
        init();
        generateNrOfSimulationsPoints();
        // numSamples is read here, so changing it later does not resize the stored samples.
        realisations = new double[numSamples][nxs];

        fftarray = new double[nxs];

        DoubleFFT_1D fft1 = new DoubleFFT_1D(nxs);

        logger.debug("fft size: " + nxs + " realisations: " + numSamples);

        fillCovariance();

        // Make FFT of covariance into frequency domain
        // (Fourier Transform of covariance = power spectrum)

        // This should only be done once for the covariance.
        fft1.realForward(fftarray);

        scaleShiftFrequency();
        // A fresh plan is built per sample; clearing the reference and requesting collection do
        // not change the numbers.
        fft1 = null;

        System.gc();

        for (int r = 0; r < numSamples; r++)
        {
            fft1 = new DoubleFFT_1D(nxs);

            samplearray = new double[nxs];

            // copy initial spectrum
            for (int i = 0; i < nxs; i++)
            {
                // The copy is needed because randomphasespectum overwrites samplearray, and
                // fftarray must stay intact for the next sample.
                samplearray[i] = fftarray[i];
            }

            randomphasespectum();

            // use fft library, transform to realisation in physical domain
            fft1.realInverse(samplearray, false);

            // Each sample gets its own new array, so stored rows never alias one another.
            realisations[r] = samplearray;

            fft1 = null;

            System.gc();
        }
    }

    public static void outputDebug(double a[], String header)
    {

        // An empty array gives 0/0, so the logged mean is NaN.
        double mean = 0;
        logger.debug(header);
        for (int i = 0; i < a.length; i++)
        {
            mean += a[i];
        }
        mean /= a.length;
        logger.debug("mean of covar " + mean);
    }

    private void scaleShiftFrequency()
    {
        // Scale and shift in the frequency domain
        final double scale_fac = 0.25;
        for (int i = 0; i < nxs; i++)
        {
            // For example, nxs 2048 divides each coefficient by 512.
            fftarray[i] /= scale_fac * nxs;
        }
    }

    private void fillCovariance()
    {
        double covarmean = 0;
        for (int i = 0; i < nxs; i++)
        {
            // Lags run from -xshift to (nxs-1)*dx - xshift, putting zero lag near index nxshift;
            // negative h is passed unchanged to getCovariance.
            final double h = (i * dx) - xshift;
            double cov = 0.0;
            for (VariogramStructure vs : variogramModel.structures)
            {
                cov += vs.getCovariance(h);
            }
            fftarray[i] = cov;
            covarmean += cov;
        }
        // adjust covariance by substracting mean and add total sill
        covarmean /= nxs;

        // rescale so the covariance at zero distance equals the total sill
        final double scale = variogramModel.totalsill
                / (variogramModel.totalsill - covarmean);
        for (int i = 0; i < nxs; i++)
        {
            // Subtracting the mean zeroes the zero-frequency term, and the scale restores a peak
            // equal to totalsill. For example, totalsill 1 and mean 0.2 give (1-0.2)*1.25 = 1. If
            // covarmean equals totalsill, the divisor is 0.
            fftarray[i] = (fftarray[i] - covarmean) * scale;
        }
    }

    private void randomphasespectum()
    {
        // Pair i 0 holds the real zero-frequency and Nyquist terms in the packed layout; each
        // becomes sqrt(|2*value|) times the cosine of its own phase.
        for (int i = 0; i < nxs / 2; i++)
        {
            // create a random phase shift
            double phi = getRandomPhase();

            // and apply to make random spectrum
            if (i == 0)
            {
                double amplitude = Math.pow(Math.abs(2. * samplearray[i]), 0.5);
                samplearray[i] = amplitude * Math.cos(phi);

                phi = getRandomPhase();
                amplitude = Math.pow(Math.abs(2. * samplearray[i + 1]), 0.5);
                samplearray[i + 1] = amplitude * Math.cos(phi);
            } else
            {
                // The fourth root of Re²+Im² is the square root of the magnitude, which is then
                // placed at the random angle.
                double amplitude = Math.pow((Math.pow(samplearray[2 * i], 2) + Math
                        .pow(samplearray[2 * i + 1], 2)), 0.25);
                samplearray[2 * i] = amplitude * Math.cos(phi);
                samplearray[2 * i + 1] = -amplitude * Math.sin(phi);

            }
        }

    }

    /**
     * Needs runSimulations first, and keeps only the first nx of nxs values per sample.
     */
    public double[][] getRealisations(double mean, double sd)
    {
        double[][] results = new double[numSamples][nx];

        for (int r = 0; r < numSamples; r++)
        {
            for (int i = 0; i < nx; i++)
            {
                results[r][i] = realisations[r][i] * sd + mean;
            }
        }
        return results;
    }

    /**
     * Logs the overall, per-sample and per-position means and population variances. real must be
     * non-empty, and every row is read up to real[0].length.
     */
    public static void SimulationStatistic(double real[][])
    {
        // calulate the mean of all realisations for every position

        double mean = 0, var = 0;
        double meanr[] = new double[real.length];
        double varr[] = new double[real.length];

        double meanl[] = new double[real[0].length];
        double varl[] = new double[real[0].length];

        for (int i = 0; i < real.length; i++)
        {
            for (int k = 0; k < real[0].length; k++)
            {
                mean += real[i][k];
                meanr[i] += real[i][k];
                meanl[k] += real[i][k];
            }
            meanr[i] /= real[0].length;
        }
        mean /= real.length * real[0].length;

        for (int k = 0; k < real[0].length; k++)
            meanl[k] /= real.length;

        for (int i = 0; i < real.length; i++)
        {
            for (int k = 0; k < real[0].length; k++)
            {
                var += Math.pow((mean - real[i][k]), 2);
                varr[i] += Math.pow((meanr[i] - real[i][k]), 2);
                varl[k] += Math.pow((meanl[k] - real[i][k]), 2);
            }
            varr[i] /= real[0].length;
        }
        var /= (real.length * real[0].length);

        for (int k = 0; k < real[0].length; k++)
            varl[k] /= real.length;

        logger.debug("all realisations mean " + mean + " variance " + var);
        for (int i = 0; i < meanr.length; i++)
            logger.debug("realisation " + i + " mean " + meanr[i]
                    + " variance " + varr[i]);

        for (int i = 0; i < meanl.length; i++)
            logger.debug("position " + i + " realisation mean " + meanl[i]
                    + " realisation variance " + varl[i]);
    }

    /**
     * Times one run of 100 samples on 1024 cells; the results are not written out.
     */
    public static void main(String[] args)
    {
        long startTime = System.currentTimeMillis();
        int P = 10;
        int nx = (int) Math.pow(2, P);

        // make example grid programmatically
        SpectralSimulation1D app = new SpectralSimulation1D(nx, 1.0,
                new RandomNumberGenerator());
        // create variogram
        VariogramModel vm = new VariogramModel(new VariogramStructure(
                VariogramStructure.SPHERICAL, 50.0, 0.0, 2.0, 1.0));

        app.setVariogram(vm);
        app.setNumSamples(100);

        app.runSimulations();

        long estimatedTime = System.currentTimeMillis() - startTime;
        logger.debug(estimatedTime + " ms");
    }

}
