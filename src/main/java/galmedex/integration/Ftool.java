package galmedex.integration;

/**
 * A tool the integrator steps in time: prepf prepares a run, f writes dy/dt of the 1-based state
 * y in place, updategeom/updategeomm3rk move the geometry, finfinish ends a run. The base tool
 * does nothing (dy/dt stays as it is). A tool registers itself through addftool of its
 * integrator, which may be null.
 */
public class Ftool {

    public String id = "default";
    /** length scale of the explicit scheme */
    public double dz = 1.0;
    public M3rk m3rk;
    public M3rkDyn m3rkDyn;

    public Ftool(M3rkParent m) {
        if (m instanceof M3rk) m3rk = (M3rk) m;
        if (m instanceof M3rkDyn) m3rkDyn = (M3rkDyn) m;
    }

    public void prepf() {
    }

    public void f(double[] y) {
    }

    public void updategeom(double t, double dtsec) {
    }

    public void updategeomm3rk(double t, double dtsec) {
    }

    public void finfinish() {
    }
}
