package galmedex.integration;

import galmedex.model.ModelRealisation;

/**
 * Allocates the work arrays of the integrators; each call returns a new array.
 */
public class M3rkarrays {

    /** a state vector, 1-based up to ModelRealisation.MAXNODES */
    public static double[] getM3rkGeotar() {
        return new double[ModelRealisation.MAXNODES + 1];
    }

    /** two values, 1-based */
    public static double[] getM3rk2ar() {
        return new double[3];
    }

    /** fifteen values, 1-based */
    public static double[] getM3rk15ar() {
        return new double[16];
    }

    /** fifteen flags, 1-based */
    public static int[] getM3rkiar() {
        return new int[16];
    }
}
