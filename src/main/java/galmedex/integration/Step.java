package galmedex.integration;

import galmedex.model.ModelRealisation;

/**
 * One integration request, times in years: from starttime to endtime in steps of steptime, with
 * the tool idftool. The integrator sets finish when endtime is reached.
 */
public class Step {

    public double starttime, endtime, steptime;
    public String idftool;
    public boolean finish = false;

    public void update(ModelRealisation g, double start, double end, double step, String id) {
        starttime = start;
        endtime = end;
        steptime = step;
        idftool = id;
        finish = false;
    }
}
