package galmedex.integration;

import galmedex.model.ModelRealisation;

/**
 * Common base of the Runge-Kutta integrators M3rk (static work arrays) and M3rkDyn (per
 * instance). Times of a Step are in years; fys converts them to seconds.
 */
public abstract class M3rkParent {

    /** seconds per year */
    public double fys = ModelRealisation.fys;

    public abstract void reInitialize();

    public abstract void dostepForward(Step stepcont, ModelRealisation geot);

    public abstract void addftool(Ftool htool);

    public abstract ModelRealisation getGeom();
}
