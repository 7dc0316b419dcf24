package tno.geoenergy.fft;

import org.jtransforms.fft.DoubleFFT_1D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple example program to demonstrate the smoothing of a 1D dataset.
 * 
 * 1. Pad the input with a number of zeros to fit a size that is a power of 2.
 * 2. Create a Gaussian window.
 * 3. Convolve the signal with the Gaussian window using FFT.
 */
public class GaussSmooth1D
{
    private static final Logger logger = LoggerFactory
            .getLogger(GaussSmooth1D.class);

    public static void main(String[] args)
    {

        // 1. Pad the input with a number of zeros to fit a size that is a power
        // of 2.
        final int NSIZE = 128; // size of the input data array

        // distance between points,must make sense in terms of the real data
        double DX = 10.0;

        // std deviation of gaussian filter, smoothin in meter not grid cell.
        // Make sense in terms of DX&DY
        double SIGMA = 300.0;

        // Create input value array
        double[] realval = new double[NSIZE];

        // A single unit spike at index 32 makes the smoothed output show the window's shape
        // directly.
        realval[NSIZE / 4] = 1.0; // signal spike

        // The copy is needed because realForward overwrites realval in place with its spectrum.
        double[] origval = new double[NSIZE];
        for (int i = 0; i < NSIZE; i++)
        {
            origval[i] = realval[i];
        }

        // 2. Create Gaussian window.
        double[] gausswinfft = new double[NSIZE];
        // In the packed realForward layout, slot 2k holds the real part of coefficient k and slot
        // 2k+1 the imaginary part. Both get the same real weight, exp(-k²·DX²/(2·SIGMA²)). With DX
        // 10 and SIGMA 300 the divisor is 1800, so k = 30 gives exp(-0.5).
        for (int i = 0; i < NSIZE / 2; i++)
        {
            double wavenumber = i;
            gausswinfft[i * 2] = (Math.exp((-wavenumber * wavenumber)
                    / (2.0 * SIGMA * SIGMA / (DX * DX))));
            // Slot 1 holds the Nyquist coefficient rather than the imaginary part of coefficient
            // 0, so it gets its own wavenumber.
            if (i == 0)
            {
                /* Calculate Nyquist frequency */
                wavenumber = Math.PI * 2 * NSIZE * 0.5;
            }
            gausswinfft[i * 2 + 1] = (Math.exp((-wavenumber * wavenumber)
                    / (2.0 * SIGMA * SIGMA / (DX * DX))));
        }

        // going to try to go via gauswin to see if the real part of the result
        // follows it
        double[] gausswin = new double[NSIZE];
        for (int i = 0; i < NSIZE; i++)
        {
            gausswin[i] = gausswinfft[i];
        }

        // possibly use a assymetric window
        boolean FROMGAUSSWIN = true;
        // When true, the spectral window built above is replaced by a spatial Gaussian centred at
        // NSIZE/2. Its stdev is 127/16, about 7.9 cells, and scale gives it unit area.
        if (FROMGAUSSWIN)
        {
            // Generate signal of asymmetric window with symmetric(in space)
            // FFT.
            for (int i = 0; i < NSIZE; i++)
            {
                // Calculate the appropriate std deviation
                double n = (double) (i - NSIZE / 2);
                double alpha = 8.0;
                double stdev = (double) (NSIZE - 1) / (2.0 * alpha);
                double scale = 1.0 / (stdev * Math.sqrt(2.0 * Math.PI));
                gausswin[i] = scale * Math.exp(-0.5 * Math.pow((n / stdev), 2));
            }

            // Copy the gausian window into the array to be transformed
            for (int i = 0; i < NSIZE; i++)
            {
                gausswinfft[i] = gausswin[i];
            }
        }

        // Calc the fft for the signal
        DoubleFFT_1D fft = new DoubleFFT_1D(NSIZE);
        fft.realForward(realval);

        // 3. Convolve the signal with the Gaussian window using FFT.
        if (FROMGAUSSWIN)
        {
            // Calc the fft for the gausian window
            fft.realForward(gausswinfft);

            // get components values: gausswin[2*i],gausswin[2*i+1]
            double scale = 1.0 / gausswinfft[0];
            // Each pair is replaced by its modulus, which drops the phase caused by centring the
            // window at NSIZE/2. Otherwise the result would be shifted by half the array. Slots 0
            // and 1 (DC and Nyquist) keep their transformed values.
            for (int i = 1; i < NSIZE / 2; i++)
            {
                gausswinfft[i * 2] = Math.sqrt(Math.pow(gausswinfft[i * 2], 2)
                        + Math.pow(gausswinfft[i * 2 + 1], 2));
                gausswinfft[i * 2 + 1] = gausswinfft[i * 2];
            }
        } else
        {
            fft.realInverse(gausswin, true);
        }

        // Apply the window on the fft for the signal
        for (int i = 0; i < NSIZE; i++)
        {
            // A plain element-wise product is valid only because each coefficient's real and
            // imaginary slots carry the same real weight.
            realval[i] *= gausswinfft[i];
        }

        // Now do an inverse transform
        fft.realInverse(realval, true);

        // Output results
        logger.debug("x,gausswinfft,gausswin, signal,smoothed");
        for (int i = 0; i < NSIZE; i++)
        {
            logger.debug(i * DX + "," + gausswinfft[i] + "," + gausswin[i]
                    + ", " + origval[i] + "," + realval[i]);
        }

    }
}
