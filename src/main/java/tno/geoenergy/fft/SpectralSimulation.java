/*
 * Holds the shared state for spectral simulation of random fields: grid size and spacing,
 * power-of-two padded sizes, variogram, sample count and random generator. Subclasses set nx and
 * dx in their constructors. setVariogram then turns the variogram's maxrange into a lag offset in
 * metres and in cells. generateNrOfSimulationsPoints adds those cells before rounding up to a
 * power of two, and init sets the JTransforms thread counts.
 */
package tno.geoenergy.fft;

import org.jtransforms.utils.ConcurrencyUtils;

import tno.geoenergy.data.VariogramModel;
import tno.geoenergy.stochastic.RandomNumberGenerator;

public class SpectralSimulation
{

    static private int nthread = 1;

    static private int threadsBegin3D = 1;

    int numSamples = 100;

    int nx, ny, nz;

    int nxs, nys, nzs;

    double dx, dy, dz;

    double xshift = 0.0, yshift = 0.0, zshift = 0.0;

    int nxshift = 0, nyshift = 0;

    VariogramModel variogramModel;

    protected final RandomNumberGenerator rng;

    public SpectralSimulation(RandomNumberGenerator rng)
    {
        this.rng = rng;
    }

    protected void init()
    {
        ConcurrencyUtils.setNumberOfThreads(nthread);
        ConcurrencyUtils.setThreadsBeginN_3D(threadsBegin3D);
    }

    protected void generateNrOfSimulationsPoints()
    {
        nxs = getPower2Value(nx + nxshift);
        nys = getPower2Value(ny + nyshift);
        nzs = getPower2Value(nz);
    }

    private int getPower2Value(int v)
    {
        if (v > 0)
        {
            // find first higher power 2
            int n = 0;
            double num = 0;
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

    protected double getRandomPhase()
    {
        return rng.getRandomPhase();
    }

    public void setVariogram(VariogramModel vm)
    {
        variogramModel = vm;

        xshift = vm.maxrange;
        yshift = vm.maxrange;

        // dx and dy must already be set, since they divide here; for example, maxrange 50 with dx
        // 1 gives nxshift 50, so nx 1024 pads 1074 up to 2048.
        nxshift = (int) (xshift / dx);
        nyshift = (int) (yshift / dy);
    }

    public int getNUMSAMPELS()
    {
        return numSamples;
    }

    public void setNumSamples(int numSamples)
    {
        this.numSamples = numSamples;
    }

}
