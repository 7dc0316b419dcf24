package galmedex.model;

/**
 * Well connection factors for axisymmetric grids.
 */
public class WellFunctions {

    /**
     * Radial inflow between a well of radius rw and the centre of the first ring of width dx
     * around it: 2 pi sqrt(Tx Ty) / (ln(r0/rw) + skin), r0 = rw + dx/2. dy, g and k do not enter:
     * in an axisymmetric grid the well is the inner boundary of every layer.
     */
    public static double calcCWCAxi(double dx, double dy, double rw, double Tx, double Ty, double skin, ModelGrid g, int k) {
        double r0 = rw + 0.5 * dx;
        return 2.0 * Math.PI * Math.sqrt(Tx * Ty) / (Math.log(r0 / rw) + skin);
    }
}
