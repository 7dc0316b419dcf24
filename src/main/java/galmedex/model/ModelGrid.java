package galmedex.model;

import tno.geoenergy.properties.BaseModelGrid;

/**
 * A model realisation on a grid of nx by ny by nz cells, with wells. Axisymmetric grids set
 * axisymmetricmodel and the axi fields.
 */
public abstract class ModelGrid extends ModelRealisation implements BaseModelGrid {

    public boolean axisymmetricmodel = false;
    /** per ring: the factor turning a permeability times axidz into a transmissibility */
    public double[] axifactor;
    public double axidz;

    protected boolean useVelocities = false;
    private final WellPerforationContainer wpContainer = new WellPerforationContainer();

    public ModelGrid(ModelComponentContainer gp, double starttime) {
        super(gp, starttime);
    }

    public abstract int getNx();

    public abstract int getNy();

    public abstract int getNz();

    public abstract double getDx();

    public abstract double getDy();

    public double getDx(int i, int j, int k) {
        return getDx();
    }

    public double getDy(int i, int j, int k) {
        return getDy();
    }

    public double getAxidx(int i) {
        return getDx(i, 0, 0);
    }

    public double getAxidy() {
        return getDy();
    }

    public double getAxiRwell() {
        return 0.0;
    }

    public WellPerforationContainer getWpContainer() {
        return wpContainer;
    }

    public void addWellPerforation(WellPerforation wp) {
        wpContainer.add(wp);
    }

    public boolean isUseVelocities() {
        return useVelocities;
    }

    public void setUseVelocities(boolean useVelocities) {
        this.useVelocities = useVelocities;
    }
}
