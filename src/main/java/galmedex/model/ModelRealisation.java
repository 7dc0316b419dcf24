package galmedex.model;

/**
 * The state of a model: the values of all components in one 1-based vector geotherm
 * (1..maxnodes), its initial copy inigeotherm and the present time timepres in years.
 */
public class ModelRealisation {

    /** capacity of the state vectors */
    public static int MAXNODES = 1000000;
    /** seconds per year (365 days) */
    public static double fys = 365.0 * 24.0 * 3600.0;

    public double timepres;
    public double[] geotherm;
    public double[] inigeotherm;
    public int maxnodes = 0;

    private final ModelComponentContainer gpContainer;

    public ModelRealisation(ModelComponentContainer gp, double starttime) {
        this.gpContainer = gp;
        this.timepres = starttime;
        geotherm = getGeotar();
        inigeotherm = getGeotar();
    }

    /** a new array sized like geotherm */
    public static double[] getGeotar() {
        return new double[MAXNODES + 1];
    }

    public ModelComponentContainer getGpContainer() {
        return gpContainer;
    }
}
