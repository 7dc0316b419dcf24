/*
 * Smooths a Grid by convolving it with a normalised Gaussian kernel through a two-dimensional real
 * FFT. The constructor copies size, spacing and the unknown marker from the grid. smooth pads the
 * values with zeros to power-of-two sizes and transforms both field and kernel. It then reduces
 * the kernel coefficients to magnitudes, multiplies the two and inverse transforms the product
 * into fftresult. asGrid reads fftresult, so it needs a prior call to smooth, and copies the
 * top-left nx by ny block into a copy of the input grid.
 */
package tno.geoenergy.fft;

import org.jtransforms.fft.DoubleFFT_2D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.grid.Grid;

public class GaussSmooth2D
{
    private static final Logger logger = LoggerFactory
            .getLogger(GaussSmooth2D.class);

    private static int nthread = 1;

    private static int threadsBegin3D = 1;

    Grid mask;

    /**
     * Kernel standard deviation in the same units as dx; smooth overwrites it with its argument.
     */
    double sigma = 2000; // m

    /**
     * Padded nxs by nys arrays filled by smooth: the transformed input, the transformed kernel
     * and, after the inverse transform, the smoothed field.
     */
    double[][] fftarray, fftkernel, fftresult;

    /**
     * nx and ny are the grid size; nxs and nys are the power-of-two padded size set by
     * generateNrOfSimulationsPoints.
     */
    int nx, ny, nxs, nys;

    double dx, dy;

    /**
     * Replaces cells equal to the grid's unknown marker; it starts as that marker, so such cells
     * pass through unchanged unless setUnknown is called first.
     */
    double unknown;

    public GaussSmooth2D(Grid g)
    {
        // preset the gausssmoot object
        mask = g; // input grid, also used for size and dimensions of the output
        nx = g.nx;
        ny = g.ny;
        dx = g.dx;
        dy = g.dy;
        unknown = g.unknown;

    }

    public void setUnknown(double v)
    {
        unknown = v;
    }

    public void smooth(double sigma)
    {
        init();
        generateNrOfSimulationsPoints();

        this.sigma = sigma;

        // padd field with zeros up to the power of 2 size
        double sumin = 0.0;
        // Cells with i >= nx or j >= ny keep the zero from allocation, which is the padding; sumin
        // also counts substituted unknown values.
        fftarray = new double[nxs][nys];
        for (int j = 0; j < nys; j++)
        {
            for (int i = 0; i < nxs; i++)
            {
                if (i < nx && j < ny)
                {
                    double val = mask.values[i][j];
                    if (val == mask.unknown)
                        val = unknown;

                    fftarray[i][j] = val;

                    sumin += val;

                }
            }

        }

        DoubleFFT_2D fft2 = new DoubleFFT_2D(nxs, nys);
        fft2.realForward(fftarray);

        // sigma in grid cells
        double sigmak = sigma / dx;

        // Create Gaussian kernel on this domain
        fftkernel = new double[nxs][nys];
        // The kernel is centred at (nxs/2, nys/2) and measured in cells of dx only, so it is
        // isotropic in cells; sigma 2000 with dx 500 gives a standard deviation of 4 cells.
        for (int i = 0; i < nxs; i++)
        {

            for (int j = 0; j < nys; j++)
            {
                // on padded grid
                fftkernel[i][j] = gauss2d(i - nxs / 2, j - nys / 2, sigmak);
            }
        }

        fft2.realForward(fftkernel);

        // replace each coefficient pair by its magnitude
        for (int i = 0; i < nxs; i++)
        {
            // Using the magnitude drops the phase caused by the kernel's off-centre position, so
            // the result is not shifted by half the padded grid. Copying it into both slots scales
            // each field coefficient by one real factor; pair (0,0) is left as stored.
            for (int j = 0; j < nys / 2; j++)
            {
                if (i != 0 || j != 0)
                {
                    fftkernel[i][j * 2] = Math.sqrt(Math.pow(
                            fftkernel[i][j * 2], 2)
                            + Math.pow(fftkernel[i][j * 2 + 1], 2));
                    fftkernel[i][j * 2 + 1] = fftkernel[i][j * 2];
                }
            }
        }

        fftresult = new double[nxs][nys];
        // multiplication
        for (int i = 0; i < nxs; i++)
        {
            for (int j = 0; j < nys; j++)
            {
                // on padded grid
                fftresult[i][j] = fftarray[i][j] * fftkernel[i][j];
            }
        }

        // The scaled inverse makes the output sum equal fftarray(0,0) times fftkernel(0,0), that
        // is sumin times the kernel's summed weight, which drops below 1 when the kernel is cut
        // off by the padded grid.
        fft2.realInverse(fftresult, true);

        // check weight
        double sumout = 0.0;

        for (int i = 0; i < nxs; i++)
        {
            for (int j = 0; j < nys; j++)
            {
                sumout += fftresult[i][j];
            }
        }

        // With sumin 0 the ratio is NaN (nothing logged) or infinite (logged).
        if (Math.abs((sumout - sumin) / sumin) > 1E-3)
        {
            logger.debug("Warning smooth distance of "
                    + sigma
                    + " to large, consider smaller value");
            logger.debug("in " + sumin + " out " + sumout + " diff "
                    + (sumout - sumin));
        }

    }

    public double getSigma()
    {
        return sigma;
    }

    public void setSigma(double sigma)
    {
        this.sigma = sigma;
    }

    public int getNx()
    {
        return nx;
    }

    public int getNy()
    {
        return ny;
    }

    public Grid asGrid()
    {
        // make output grid
        Grid g = new Grid(mask);

        for (int j = 0; j < ny; j++)
        {
            for (int i = 0; i < nx; i++)
            {
                // Values are narrowed to float, and the padding beyond nx and ny is dropped.
                float r = (float) fftresult[i][j];
                g.values[i][j] = r;
            }
        }
        return g;

    }

    protected void init()
    {
    }

    protected void generateNrOfSimulationsPoints()
    {
        // For example, nx 100 gives 128, nx 128 gives 128 and nx 0 gives 0.
        nxs = getPower2Value(this.nx);
        nys = getPower2Value(this.ny);
    }

    private int getPower2Value(int v)
    {
        if (v > 0)
        {
            // find first higher power 2
            int n = 0;
            double num = 0;
            // For v 5 the loop sets num to 1, 2, 4 and then 8 and returns 8; for v 1 it stops at
            // 1.
            while (v > num)
            {
                num = Math.pow(2, n);
                n++;
            }
            return (int) num;
        } else
        {
            return 0;
        }
    }

    private double gauss2d(double x, double y, double std)
    {
        return ((1 / (2 * Math.PI * std * std)) * Math.exp(-((x * x + y * y) / (2 * std * std))));
    }

}
