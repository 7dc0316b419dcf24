/*
 * Advances the node values geot.geotherm of a ModelRealisation through time by integrating y' =
 * f(y), where f comes from the selected Ftool and ftool.f overwrites the array it is given with
 * the derivative. dostep runs backward from a Step's starttime toward its endtime, and
 * dostepForward runs forward. Each selects the tool, loads the profile into y and sets the target
 * xe in scaled time (model time times fys), then updates the tool's geometry around m3rk and
 * copies yxe back. m3rk uses forward Euler for the tool "bdstretchm" and otherwise a
 * variable-step, variable-degree multistage scheme. That scheme picks its degree from a
 * power-method spectral-radius estimate and controls error with differences of recent solutions.
 * All state lives in fields: solutions y, y1, y2, derivatives dy, dy1, clock x, step h,
 * coefficients c, la, b and the info counters, with arrays used from index 1 to n.
 */
package galmedex.integration;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import galmedex.model.ModelRealisation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.util.ProcessException;

/**
 * Large object, containing the M3RK algorithm;
 * Does the calculation, as well as contains (part of) the model settings
 * such as time limits.
 */
public class M3rkDyn extends M3rkParent {

    private static final Logger logger = LoggerFactory.getLogger(M3rkDyn.class);
    /**
     * True when a call begins a new run; the run then resets x and timestart, reloads y from the
     * profile and calls prepf on the tool.
     */
    boolean newstart;
    /**
     * Model time at the start of the current run; dostepForward rebuilds the present time as
     * timestart + xe / fys.
     */
    double timestart;
    /**
     * Integration clock in scaled units; shift and explicit_integration advance it, and it carries
     * over between dostep calls until a new run starts.
     */
    public double x;
    /**
     * Scaled time the current call integrates to; on return yxe holds the solution at this point.
     */
    public double xe;
    /**
     * Number of nodes; every work array is read and written from index 1 to n, so index 0 is never
     * part of the solution.
     */
    public int n;
    /**
     * Current step size in scaled units, set by hstart, newh, the restart branch of
     * m3rk_integration or explicit_integration.
     */
    double h;
    /**
     * Smallest step size used so far; m3rk_integration lowers it whenever h drops below it.
     */
    double hmin;
    /**
     * sigma[1] is the spectral-radius estimate used for degrees and hmax, and zero there means a
     * fresh estimate is requested. sigma[2] keeps the last raw power-method value for comparison.
     */
    double[] sigma = M3rkarrays.getM3rk2ar();
    /**
     * Error tolerance; estima and hstart turn it into tol * (1 + rms(y)), and maxdeg compares tol
     * / apr with a table to cap the degree.
     */
    double tol;
    /**
     * y is the solution at x, y1 the one at x - hold and y2 the one at x - 2 * hold; shift rotates
     * them after each accepted step.
     */
    double[] y = M3rkarrays.getM3rkGeotar();
    double[] y1 = M3rkarrays.getM3rkGeotar();
    double[] y2 = M3rkarrays.getM3rkGeotar();
    /**
     * Newest stage or candidate solution; after m3rk it holds the solution interpolated to xe.
     */
    double[] yxe = M3rkarrays.getM3rkGeotar();
    /**
     * dy normally holds f(y) and dy1 holds f(y1); powerm and hstart also use them as scratch
     * before restoring dy.
     */
    double[] dy = M3rkarrays.getM3rkGeotar();
    double[] dy1 = M3rkarrays.getM3rkGeotar();
    public double[] ty = M3rkarrays.getM3rkGeotar();
    /**
     * 0 means no error, 1 means the evaluation limit info[3] was reached, 2 means maxdeg found tol
     * too small against apr, 3 means powerm did not settle in 100 iterations.
     */
    public int iflag;
    /**
     * Settings and counters from index 1: [1] run started, [2] spectral-radius mode, [3]
     * evaluation cap, [4] steps, [5] rejections, [6] restarts, [7] f calls, [8] f calls in powerm,
     * [9] degree, [10]/[11] max degree for order 1/2, [12] order, [13] steps since restart, [14]
     * steps since the step size changed, [15] steps since the last powerm.
     */
    public int[] info = M3rkarrays.getM3rkiar();
    /**
     * Rounding floor of 1e-14: added to the denominator in hstart, it scales the perturbation in
     * powerm, and tol / apr bounds the degree in maxdeg.
     */
    double apr;
    /**
     * Tool currently used for f, geometry updates and the choice of integrator.
     */
    Ftool          ftool;
    /**
     * Registered tools, stored from slot 1 upward by addftool.
     */
    FtoolCollection availftools;
    /**
     * Count of registered tools and index of the highest filled slot.
     */
    int            nrftools;
    /**
     * Realisation being stepped; ferror writes y back into its geotherm.
     */
    private ModelRealisation modelrealisation;
    public Step          stepcon;
    Ran            ran;
    M3rkBackupContainer mbackupc = new M3rkBackupContainer();

    /**
     * Starts with one tool built on this object in slot 1, takes fys from ModelRealisation.fys and
     * sets a fresh-run state.
     */
    public M3rkDyn(double tolin) {
        availftools = new FtoolCollection();
        apr = 1.0e-14;
        tol = tolin;
        newstart = true;
        nrftools = 0;
        // The default tool takes slot 1, so selectftool, scanning downward, reaches it last.
        Ftool htool = new Ftool(this);
        addftool(htool);
        fys = ModelRealisation.fys;
        ran = new Ran();
    }

    /**
     * Replaces the solution and derivative arrays with new ones from M3rkarrays; sigma, info, the
     * coefficient arrays, hmax and the clock x are left as they are.
     */
    @Override
    public void reInitialize() {

        y = M3rkarrays.getM3rkGeotar();
        y1 = M3rkarrays.getM3rkGeotar();
        y2 = M3rkarrays.getM3rkGeotar();
        yxe = M3rkarrays.getM3rkGeotar();
        dy = M3rkarrays.getM3rkGeotar();
        dy1 = M3rkarrays.getM3rkGeotar();
        ty = M3rkarrays.getM3rkGeotar();

    }

    /**
     * Forward counterpart of dostep: moves geot from timepres toward stepcont.endtime by at most
     * one steptime per call.
     */
    @Override
    public void dostepForward(Step stepcont, ModelRealisation geot) {
        double dtma, dtsec, h1;
        stepcon = stepcont;
        modelrealisation = geot;
        newstart = (abs(stepcont.starttime - geot.timepres) < 1.0e-8);

        // With newstart forced true, every call starts a run: x and timestart are reset and y is
        // reloaded from geot.geotherm, so each call integrates only its own step from x = 0.
        newstart = true;
        if (newstart) {

            // Remaining model time; a negative value means endtime already lies behind timepres.
            dtma = stepcont.endtime - geot.timepres;
            if (dtma < 0.0) {
                ferror("dtma < 0");
            }
            x = 0;
            timestart = geot.timepres;
            xe = dtma * fys;
            n = geot.maxnodes;
            // info[1] = 0 makes m3rk_integration do its first-entry setup, info[2] = 2 asks powerm
            // for a spectral-radius estimate, info[3] caps the f calls, and info[4..15] are
            // zeroed.
            this.info[1] = 0;
            this.info[2] = 2;
            this.info[3] = 10000000;
            for (int j = 4; j <= 15; j++) {
                this.info[j] = 0;
            }

            // The tool is chosen before prepf and before any f call, since all of them go through
            // ftool.
            selectftool(stepcont.idftool);

            for (int j = 1; j <= n; j++) {
                y[j] = geot.geotherm[j];
            }
            ftool.prepf();
            // xe is zeroed so the branch below sets it from this call's step alone.
            xe = 0.0;
        }

        h1 = stepcont.steptime;

        // Example: timepres 10, steptime 2, endtime 11 gives dtsec = (11 - 10) * fys and xe =
        // dtsec, so timepres becomes 11 and finish is set; otherwise xe grows by steptime * fys.
        if ((geot.timepres + h1) > stepcont.endtime) {
            dtsec = (stepcont.endtime - geot.timepres) * fys;
            xe = dtsec;
        } else {
            dtsec = h1 * fys;
            xe += h1 * fys;
        }
        // Geometry is set at the middle of the step before integrating, then at its end
        // afterwards, each time with half the scaled step length.
        ftool.updategeom(geot.timepres + 0.5 * dtsec / fys, 0.5 * dtsec);
        m3rk();
        ftool.updategeom(geot.timepres + dtsec / fys, 0.5 * dtsec);
        ftool.updategeomm3rk(geot.timepres + (dtsec) / fys, 0.5 * dtsec);
        // A nonzero iflag is only logged by ferror; the profile is still overwritten with yxe
        // below.
        if (m3rkerror()) {
            ferror("fatal error iteration m3rk");
        }
        // timestart was set to the old timepres above, so this advances timepres by xe / fys.
        geot.timepres = timestart + xe / fys;

        // Logs the range of yxe for debugging; the values are not used further.
        minmax(yxe);
        for (int j = 1; j <= n; j++) {
            geot.geotherm[j] = yxe[j];
        }
        // The step ends once timepres is within 1e-6 of endtime, and finfinish is called on that
        // call only.
        stepcont.finish = abs(geot.timepres - stepcont.endtime) <= 1.0e-6;
        if (stepcont.finish) {
            ftool.finfinish();
        }
    }

    /**
     * Scans every entry of the array, index 0 included, and logs the smallest and largest; it
     * returns nothing.
     */
    private void minmax(double[] x) {
        double min = 1e+38;
        double max = -1e+38;
        for (double v : x) {
            min = min(v, min);
            max = max(v, max);
        }
        logger.debug("M3RK YXE min, max " + min + "," + max);
    }

    /**
     * Integrates backward in time from stepcont.starttime toward endtime, which must not be later
     * than timepres, by at most one steptime per call. Unlike dostepForward, x, xe and the
     * solution history carry over between calls of the same Step. Example with starttime 100,
     * endtime 90, steptime 4: the first call starts a run and reaches 96, the second reaches 92,
     * and the third clips to 90 and sets finish.
     */
    public void dostep(Step stepcont, ModelRealisation geot) throws ProcessException, IOException {
        double dtma, dtsec, h1;
        stepcon = stepcont;
        modelrealisation = geot;
        // Only a call made at the Step's starttime (within 1e-5) starts a new run; later calls
        // continue from the kept x and history arrays.
        newstart = (abs(stepcont.starttime - geot.timepres) < 1.0e-5);

        if (newstart) {

            // Time runs backward here, so endtime after timepres gives a negative dtma and is
            // reported.
            dtma = geot.timepres - stepcont.endtime;
            if (dtma < 0.0) {
                ferror("dtma < 0");
            }
            x = 0.0;
            timestart = geot.timepres;
            xe = dtma * fys;
            n = geot.maxnodes;
            /*
             * pass info
             */
            this.info[1] = 0;
            // Same first-entry settings as in dostepForward: setup on next m3rk call, power-method
            // estimate requested, evaluation cap, counters zeroed.
            this.info[2] = 2;
            this.info[3] = 10000000;
            for (int j = 4; j <= 15; j++) {
                this.info[j] = 0;
            }
            /*
             * select ftool
             */
            selectftool(stepcont.idftool);

            // The profile is loaded into y only when a run starts; later calls integrate on from
            // the y left by the previous call.
            for (int j = 1; j <= n; j++) {
                y[j] = geot.geotherm[j];
            }
            ftool.prepf();
            // xe restarts from zero; below it accumulates the scaled time elapsed since starttime.
            xe = 0.0;
        }
        h1 = stepcont.steptime;

        // If a full step would pass endtime, xe is set to the whole span (starttime - endtime) *
        // fys so the run lands exactly on endtime; otherwise one more steptime * fys is added.
        if ((geot.timepres - h1) < stepcont.endtime) {
            dtsec = (geot.timepres - stepcont.endtime) * fys;
            xe = (stepcont.starttime - stepcont.endtime) * fys;
        } else {
            dtsec = h1 * fys;
            xe += h1 * fys;
        }
        // A failing geometry update is only logged, and integration goes on with the previous
        // geometry.
        try {
            ftool.updategeom(geot.timepres - 0.5 * dtsec / fys, 0.5 * dtsec);
        } catch (Exception e) {
            logger.error("Ex", e);
            logger.error("ftool is null: requested model start is not part of surface temperature");
        }
        m3rk();
        // After m3rk the geometry is moved to the end of the step, again with half the scaled step
        // length.
        ftool.updategeom(geot.timepres - dtsec / fys, 0.5 * dtsec);
        ftool.updategeomm3rk(geot.timepres - (dtsec) / fys, 0.5 * dtsec);
        if (m3rkerror()) {
            ferror("fatal error iteration m3rk");
        }
        // set back
        geot.timepres = stepcont.starttime - xe / fys;
        // The solution at xe replaces the profile; with a nonzero iflag ferror has already logged
        // the failure.
        for (int j = 1; j <= n; j++) {
            geot.geotherm[j] = yxe[j];
        }

        // Finish uses the same 1e-5 tolerance as the newstart test.
        stepcont.finish = abs(geot.timepres - stepcont.endtime) <= 1.0e-5;
        logger.debug("-------------------------------------------------------------");
        logger.debug("M3RK time pres " + geot.timepres + "  time end " + stepcont.endtime);
        logger.debug("--------------------------------------------------------------");
        if (stepcont.finish) {
            logger.debug("-------------------------------------------------------------");
            logger.debug("FINFINISH");
            logger.debug("--------------------------------------------------------------");
            ftool.finfinish();
        }
    }

    /**
     * Logs the message with a stack trace, obtained by throwing and catching its own exception,
     * then dumps info[1..15], iflag, the present time, x and fys. It also copies y, the last
     * accepted solution, into modelrealisation.geotherm. Nothing is rethrown, so the caller
     * carries on after the call returns.
     */
    public void ferror(String bb) {

        try {
            logger.debug("ferror: " + bb);
            throw new Exception("ferror");
        } catch (Exception e) {
            logger.error("Ex", e);
            logger.error("fatal error in m3rkobj ");

            logger.error("message" + bb);
            for (int i = 1; i <= 15; i++) {
                logger.error("info" + i + "  : " + info[i]);
            }

            logger.error(" iflag " + iflag);
            logger.error("prestime" + modelrealisation.timepres);
            for (int i = 1; i <= n; i++) {
                modelrealisation.geotherm[i] = y[i];
            }
            logger.error(" x " + x);
            logger.error("fys " + fys);
            logger.error("end of progam");
        }
    }

    /**
     * Slots are filled from 1 upward; more than 20 tools is reported through ferror.
     */
    @Override
    public void addftool(Ftool htool) {

        nrftools++;
        if (nrftools > 20) {
            ferror("not enough toolspace to add tool");
        }
        availftools.ftools[nrftools] = htool;
    }

    /**
     * Searches from the highest slot down to slot 1, so the most recently added tool with a
     * matching id wins. If none matches, ferror is called and ftool keeps its previous value,
     * which is null before any selection.
     */
    public void selectftool(String id) {
        boolean found;
        int i;

        found = false;

        i = nrftools + 1;
        while ((!found) && (i > 1)) {
            i--;
            found = id.equals(availftools.ftools[i].id);
        }
        if (found) {
            ftool = availftools.ftools[i];
        } else {

            ferror(" tool  " + id + " not found in toolbox ");
        }
    }

    /**
     * True for any nonzero iflag, that is codes 1, 2 or 3.
     */
    public boolean m3rkerror() {
        return iflag != 0;
    } /*
       * m3rkerror
       */

    void m3rk() {
        // The tool named "bdstretchm" is integrated with fixed forward Euler steps, every other
        // tool with the adaptive multistage scheme.
        if (ftool.id.equals("bdstretchm")) {
            explicit_integration();
        } else {
            m3rk_integration();
        }

    }

    /**
     * Thin wrapper over Math.pow, used by newh.
     */
    static double powerab(double a, double b) {
        return pow(a, b);
    }

    /**
     * Returns through one-element arrays a tolerance eps and an error estimate for the current
     * order info[12]. eps is tol * (1 + rms(y)); the error is a scaled rms of a finite difference
     * over the latest solutions, with yxe as the newest candidate. Example: tol 1e-3 and rms(y)
     * 100 give eps 0.101.
     */
    void estima(double[] eps, double[] error) {
        double e;
        double[] constant = { 0.0, 2.85, 45.0 };
        // Index 0 is unused; entry 1 scales the order-1 error and entry 2 the order-2 error, both
        // set here over the initializer.
        constant[1] = 2.85;
        constant[2] = 0.49;

        int order = info[12];
        eps[0] = 0;
        error[0] = 0;
        if (order != 2) {
            for (int i = 1; i <= n; i++) {
                double yi = y[i];
                eps[0] += yi * yi;
                // Second difference yxe - 2y + y1 of three consecutive solutions, used for order
                // 1.
                e = y1[i] - yi - yi + yxe[i];
                error[0] += e * e;
            }
        } else {
            for (int i = 1; i <= n; i++) {
                eps[0] += y[i] * y[i];
                // Third difference yxe - 3y + 3y1 - y2 of four consecutive solutions, used for
                // order 2.
                e = -y2[i] + 3 * (y1[i] - y[i]) + yxe[i];
                error[0] += e * e;
            }
        }
        eps[0] = tol + tol * sqrt(eps[0] / n);
        // The error is an rms over n nodes, so it is comparable with eps whatever the node count.
        error[0] = constant[order] * sqrt(error[0] / n);

    }

    /**
     * Computes a starting step from the tolerance, the spectral radius sigma1 and the maximum
     * order-2 degree info[11]. It requires dy to hold f(y) on entry. f is evaluated at y + dy /
     * sigma1, and the change of f over that move estimates the solution's curvature. The step is a
     * tenth of sqrt(tolerance / curvature) / sigma1, capped by the stability bound of the largest
     * degree.
     */
    double hstart(double sigma1) {
        int i;
        for (i = 1; i <= n; i++) {
            // Probes the solution a distance 1/sigma1 along its own derivative; ftool.f then
            // overwrites yxe with f at that point.
            yxe[i] = y[i] + dy[i] / sigma1;
        }
        ftool.f(yxe);
        info[7] = info[7] + 1;
        double etat = 0;
        double etae = 0;
        for (i = 1; i <= n; i++) {
            etat += y[i] * y[i];
            // yxe - dy is the change of f across the probe.
            double e = yxe[i] - dy[i];
            etae += e * e;
        }
        etat = tol + tol * sqrt(etat / n);
        // apr keeps the denominator below from reaching zero when f does not change.
        etae = sqrt(etae / n) / sigma1 + apr;
        double hh = sqrt(etat / etae) / sigma1 / 10;
        double rmmax = info[11];
        // Example: info[11] = 10 gives beta = (0.3 + 0.44) * 100 = 74, so the step is at most 74 /
        // sigma1.
        double beta = (0.03 * rmmax + 0.44) * rmmax * rmmax;
        if (hh > beta / sigma1) {
            hh = beta / sigma1;
        }

        // A NaN step is only logged and is still returned.
        if (Double.isNaN(hh)) {
            logger.warn("NaN step " + hh);
        }
        return hh;
    }

    /**
     * Rebuilds the history for a new step alfa * hold after a step-size change. It uses the
     * quadratic through y2, y1 and y at positions 0, 1 and 2 old steps, and nu is measured from
     * y2. The new y1 sits at x - alfa * hold (nu = 2 - alfa) and the new y2 at x - 2 * alfa * hold
     * (nu = 2 - 2 * alfa). Example: alfa = 1 gives c11 = 1 and c10 = c12 = 0, leaving y1
     * unchanged. dy1 is then refreshed as f(new y1).
     */
    void inter1(double alfa) {
        double nu = 2 - alfa;
        double c12 = (nu - 1) * (nu - 2) / 2;
        double c11 = nu * (2 - nu);
        double c10 = nu * (nu - 1) / 2;
        // Same three Lagrange weights evaluated at nu = 2 - 2 * alfa for the new y2.
        nu = 2 - 2 * alfa;
        double c22 = (nu - 1) * (nu - 2) / 2;
        double c21 = nu * (2 - nu);
        double c20 = nu * (nu - 1) / 2;
        double cy0, cy1, cy2;

        for (int i = 1; i <= n; i++) {
            cy0 = y[i];
            cy1 = y1[i];
            cy2 = y2[i];
            y1[i] = c12 * cy2 + c11 * cy1 + c10 * cy0;
            dy1[i] = y1[i];
            y2[i] = c22 * cy2 + c21 * cy1 + c20 * cy0;
        }

        ftool.f(dy1);
        info[7] = info[7] + 1;
        // Resets the count of steps since the last step-size change, which newh needs to reach 3
        // before it may enlarge h again.
        info[14] = 0;
    }

    /**
     * Interpolates the solution at x - a * hold with the same quadratic through y2, y1 and y and
     * writes it into yxe. Callers pass a = (x - xe) / hold to land on xe. Example: a = 0 gives c10
     * = 1, so yxe = y.
     */
    void inter2(double a) {
        double nu = 2 - a;
        double c12 = (nu - 1) * (nu - 2) / 2;
        double c11 = nu * (2 - nu);
        double c10 = nu * (nu - 1) / 2;

        for (int i = 1; i <= n; i++) {
            yxe[i] = c12 * y2[i] + c11 * y1[i] + c10 * y[i];

        }
    }

    /**
     * Sets the largest degree allowed for order 1 (info[10]) and order 2 (info[11]) from e = tol /
     * apr. Each is one more than the highest table index j with q[j] <= e, or 100 * q[j] <= e for
     * order 2. Example: tol 1e-4 gives e = 1e10; q[11] = 1e9 passes, so info[10] = 12, and 100 *
     * q[9] = 3e9 is the first order-2 pass, so info[11] = 10. If no entry passes, iflag becomes 2.
     */
    void maxdeg() {
        boolean converged;
        int i, j;
        // q[0] is never read, since j runs from 11 down to 1.
        double[] q = { 0.0, 30.0, 100.0, 700.0, 4000.0, 30000.0, 200000.0, 900000.0, 5000000.0, 30000000.0, 200000000.0,
                1000000000.0 };

        double e = tol / apr;
        converged = false;
        i = 1;
        do {
            i = i + 1;
            // As i runs from 2 to 12, j runs from 11 down to 1, so the first hit is the largest
            // passing entry.
            j = 13 - i;
            if (q[j] <= e) {
                converged = true;
            }
        } while (!(converged || i == 12));
        if (!converged) {
            iflag = 2;

        }
        if (converged) {
            // 14 - i equals j + 1, so info[10] lies between 2 and 12.
            info[10] = 14 - i;
            converged = false;
            // The second scan begins at i = 3, so j starts at 10 and info[11] is at most 11.
            i = 2;
            do {
                i = i + 1;
                j = 13 - i;
                if (100 * q[j] <= e) {
                    converged = true;
                }
            } while (!(converged || i == 12));
            if (!converged) {
                iflag = 2;
                return;
            }
            info[11] = 14 - i;
            return;
        }
    }

    /**
     * Picks the smallest degree m >= 2 whose stability bound betac * m^2 / sigma1 covers the step
     * hh, capped at the order's maximum info[order + 9], and stores it in info[9]. Example with
     * order 2 after start (betac = 2.29) and hh * sigma1 = 20: m = 2 gives 9.16, m = 3 gives
     * 20.61, so m = 3.
     */
    void mindeg(double hh, double sigma1) {
        boolean start, converged;
        double betac, rm;
        int i, mmax, m;

        betac = 0.0;
        i = info[12] + 9;
        mmax = info[i];
        // During the first two steps after a (re)start, the start coefficients apply and betac
        // grows with m.
        start = info[13] < 2;
        if (!start) {
            // 5.15 for order 1 and 2.29 for order 2, the same factors used for hmax.
            betac = 5.15 + 2.86 * (1 - info[12]);
        }
        m = 1;
        converged = false;
        do {
            m = m + 1;
            rm = m;
            if (start) {
                betac = 0.03 * rm + 0.44;
            }
            if (hh <= betac * rm * rm / sigma1) {
                converged = true;
            }
        } while (!(converged || m >= mmax));
        // A step no allowed degree covers still runs with the maximum degree.
        if (!converged) {
            m = mmax;
        }
        info[9] = m;
    }

    /**
     * Returns the ratio new h / hold and, when it changes, stores the new step in h. The ratio is
     * (epserr)^(1/(order+1)) divided by 2 for order 1 or 1.6 for order 2, clamped to [0.1, 3], and
     * the step is capped at hmax[order]. Example for order 2 and epserr = 8: 8^(1/3) = 2 and 2 /
     * 1.6 = 1.25, so h = 1.25 * hold.
     */
    double newh(double epserr, double hold, double[] hmax) {
        double alfa;
        int order;
        alfa = 1.0;
        // The size changes only after three steps at the current size or when the error exceeds
        // the tolerance (epserr <= 1); otherwise the ratio stays 1.
        if (info[14] >= 3 || epserr <= 1.0) {
            order = info[12];
            alfa = powerab(epserr, 1.0 / (order + 1)) / (2.0 - (order - 1) * 0.4);
            // Ratios within 10% of 1 are ignored so the step and history are not rebuilt for small
            // gains.
            if (alfa > 0.9 && alfa < 1.1) {
                alfa = 1.0;
            }
            if (alfa != 1.0) {
                if (alfa > 3.0) {
                    alfa = 3.0;
                }
                if (alfa < 0.1) {
                    alfa = 0.1;
                }
                h = hold * alfa;
                if (h > hmax[order]) {
                    h = hmax[order];
                }
                // The returned ratio reflects the cap, so inter1 rebuilds the history for the step
                // actually taken.
                alfa = h / hold;
            }
        }
        return alfa;
    }

    /**
     * Per-degree coefficient rows copied out of d by param; allocated on first use.
     */
    double[] p = null;
    double[] s = null;

    /**
     * Coefficient table read by param, index 0 unused. Each section holds one block per degree m =
     * 2 to 12 with m + 1 entries, 88 entries in all. The sections are p and s for order 1 (1..88
     * and 89..176), then p and s for order 2 (177..264 and 265..352), then s for the start steps
     * (353..440).
     */
    final double[] d = { 0.0,
            0.54545454545454, 0.32974222139503, 0.01587454096372,                                                   // [   1 ..   3 ]
            0.54545454545454, 0.32957779372404, 0.018807742712872, 0.00026931406295668,                             // [   4 ..   7 ]
            0.54545454545454, 0.32959633626966, 0.019843848141588, 0.00038370516974646, 2.3214008199836e-06,        // [   8 ..  12 ]
            0.54545454545454, 0.32940480780399, 0.020289622974884, 0.00043922728369494, 3.8881393659393e-06,        // [  13 ..  17 ]
            1.2058633806519e-08,                                                                                    // [  18 ..  18 ]
            0.54545454545454, 0.32915730747582, 0.020529934599533, 0.0004701456507018, 4.8729959290595e-06,         // [  19 ..  23 ]
            2.3293337843875e-08, 4.1768893290961e-11,                                                               // [  24 ..  25 ]
            0.54545454545454, 0.32940290556199, 0.020695785946957, 0.00048959305208277, 5.5250561672575e-06,        // [  26 ..  30 ]
            3.204257286654e-08, 9.2217187087773e-11, 1.0431596770258e-13,                                           // [  31 ..  33 ]
            0.54545454545454, 0.32904622047855, 0.020769127247467, 0.00050144873108237, 5.9538312498493e-06,        // [  34 ..  38 ]
            3.8413639404624e-08, 1.3735161731261e-10, 2.5579038177072e-13, 1.935532554926e-16,                      // [  39 ..  42 ]
            0.54545454545454, 0.32902403825404, 0.020835887364795, 0.00051019371265378, 6.2671263848834e-06,        // [  43 ..  47 ]
            4.327329421167e-08, 1.7557956622083e-10, 4.1529099936815e-13, 5.297776063801e-16,                       // [  48 ..  51 ]
            2.8162396623902e-19,                                                                                    // [  52 ..  52 ]
            0.54545454545454, 0.32900701770523, 0.020847709891773, 0.00051474022625718, 6.4655444450446e-06,        // [  53 ..  57 ]
            4.669468155356e-08, 2.0545752812528e-10, 5.5985683650846e-13, 9.2238940881933e-16, 8.4171480799272e-19, // [  58 ..  62 ]
            3.2655765072494e-22,                                                                                    // [  63 ..  63 ]
            0.54545454545454, 0.32923047518706, 0.02094210551445, 0.00052155114179973, 6.6698403229501e-06,         // [  64 ..  68 ]
            4.9787290971999e-08, 2.3175109073032e-10, 6.9290153772379e-13, 1.3309584971259e-15, 1.5876152476718e-18, // [  69 ..  73 ]
            1.0702794409632e-21, 3.1159779644428e-25,                                                               // [  74 ..  75 ]
            0.54545454545454, 0.32888824622955, 0.020930564082556, 0.00052398048369937, 6.7865318951772e-06,        // [  76 ..  80 ]
            5.1892263386503e-08, 2.5160762750795e-10, 8.0319349035922e-13, 1.7105594522426e-15, 2.4063258323529e-18, // [  81 ..  85 ]
            2.1467888957759e-21, 1.100273956954e-24,                                                                // [  86 ..  87 ]
            2.4672233557657e-28,                                                                                    // [  88 ..  88 ]
            0.45454545454545, 0.39753050587769, 0.019106034236683,                                                  // [  89 ..  91 ]
            0.45454545454545, 0.39769493354868, 0.022675100922608, 0.00032438614977749,                             // [  92 ..  95 ]
            0.45454545454545, 0.39767639100306, 0.023921246939481, 0.00046221334545758, 2.7945492539796e-06,        // [  96 .. 100 ]
            0.45454545454545, 0.39786791946874, 0.024509754044867, 0.00053071848010798, 4.7002589400275e-06,        // [ 101 .. 105 ]
            1.4585303356181e-08,                                                                                    // [ 106 .. 106 ]
            0.45454545454545, 0.39811541979691, 0.024864589588956, 0.00056998860293388, 5.913834060351e-06,         // [ 107 .. 111 ]
            2.8300608926316e-08, 5.0812598486162e-11,                                                               // [ 112 .. 113 ]
            0.45454545454545, 0.39786982171073, 0.025000002282553, 0.00059148858437864, 6.6757562996758e-06,        // [ 114 .. 118 ]
            3.872046896477e-08, 1.1144761163396e-10, 1.2608153728e-13,                                              // [ 119 .. 121 ]
            0.45454545454545, 0.39822650679417, 0.025183525013803, 0.00060880314013113, 7.2358433014328e-06,        // [ 122 .. 126 ]
            4.6725317100106e-08, 1.6719594503501e-10, 3.1157527742621e-13, 2.359037048211e-16,                      // [ 127 .. 130 ]
            0.45454545454545, 0.39824868901869, 0.025265819897767, 0.00061910411544859, 7.607471114885e-06,         // [ 131 .. 135 ]
            5.2536344101559e-08, 2.1317642667569e-10, 5.0421345500406e-13, 6.4317688539028e-16, 3.4187163161474e-19, // [ 136 .. 140 ]
            0.45454545454545, 0.3982657095675, 0.025287844091655, 0.00062494425734623, 7.854029693845e-06,          // [ 141 .. 145 ]
            5.6743151456408e-08, 2.4973869169769e-10, 6.8066567167935e-13, 1.1216260688042e-15, 1.0236802978533e-18, // [ 146 .. 150 ]
            3.9720657964596e-22,                                                                                    // [ 151 .. 151 ]
            0.45454545454545, 0.39804225208567, 0.025341708058167, 0.00063151501325496, 8.0807554649258e-06,        // [ 152 .. 156 ]
            6.0354664402269e-08, 2.8111642092611e-10, 8.4106334638657e-13, 1.6167280397671e-15, 1.9299941789907e-18, // [ 157 .. 161 ]
            1.3021732956413e-21, 3.79444536647e-25,                                                                 // [ 162 .. 163 ]
            0.45454545454545, 0.39838448104318, 0.025416762495946, 0.00063697712076076, 8.2551983508228e-06,        // [ 164 .. 168 ]
            6.314972988877e-08, 3.0629858708888e-10, 9.780868191644e-13, 2.0836563130596e-15, 2.9320679574331e-18,  // [ 169 .. 173 ]
            2.6166497017204e-21, 1.3415328284784e-24,                                                               // [ 174 .. 175 ]
            3.0092796196223e-28,                                                                                    // [ 176 .. 176 ]
            -0.58064516129032, -0.21559395174672, -0.030544696579492,                                               // [ 177 .. 179 ]
            -0.58064516129032, -0.19115223031554, -0.029473834786102, -0.0010066347258135,                          // [ 180 .. 183 ]
            -0.58064516129032, -0.18233307297138, -0.028236544473632, -0.0012030039601232, -1.5208008334815e-05,    // [ 184 .. 188 ]
            -0.58064516129032, -0.17833069941496, -0.028475246894827, -0.0014606302030482, -2.99641113646e-05,     // [ 189 .. 193 ]
            -2.1343804115613e-07,                                                                                   // [ 194 .. 194 ]
            -0.58064516129032, -0.17610367098315, -0.02826067664509, -0.0015322458810336, -3.6586320114212e-05,    // [ 195 .. 199 ]
            -3.9867529427935e-07, -1.6226665135199e-09,                                                             // [ 200 .. 201 ]
            -0.58064516129032, -0.17483390114911, -0.027741186226246, -0.0014815956989918, -3.6301045393729e-05,   // [ 202 .. 206 ]
            -4.4685007550778e-07, -2.6875584507281e-09, -6.2831231083352e-12,                                       // [ 207 .. 209 ]
            -0.58064516129032, -0.17396071288671, -0.028684134226593, -0.0017432495919146, -5.0845860092993e-05,   // [ 210 .. 214 ]
            -7.9137773126678e-07, -6.7374753547729e-09, -2.9589252318632e-11, -5.2416294063507e-14,                 // [ 215 .. 218 ]
            -0.58064516129032, -0.17339878373842, -0.028044727272007, -0.0016253143532453, -4.5810065724231e-05,   // [ 219 .. 223 ]
            -7.1155788003856e-07, -6.404907274814e-09, -3.3259355915939e-11, -9.2392278190522e-14,                 // [ 224 .. 227 ]
            -1.0625147968957e-16,                                                                                   // [ 228 .. 228 ]
            -0.58064516129032, -0.17144173377009, -0.028015092938518, -0.0016157222373633, -4.6227724829057e-05,    // [ 229 .. 233 ]
            -7.5479222345544e-07, -7.4894835017511e-09, -4.5979053535837e-11, -1.706013779677e-13,                 // [ 234 .. 237 ]
            -3.5056663086597e-16, -3.0628886618191e-19,                                                             // [ 238 .. 239 ]
            -0.58064516129032, -0.17300284166294, -0.027328009024214, -0.0015056021545051, -4.1367453292114e-05,   // [ 240 .. 244 ]
            -6.5884289780074e-07, -6.5536146317341e-09, -4.2091025159364e-11, -1.7479977056317e-13,                // [ 245 .. 248 ]
            -4.5368406820998e-16, -6.6928703208412e-19, -4.2844311155752e-22,                                       // [ 249 .. 251 ]
            -0.58064516129032, -0.17229366960984, -0.028800272381574, -0.001859617443042, -5.9976978730906e-05,    // [ 252 .. 256 ]
            -1.1090566945359e-06, -1.2745935692238e-08, -9.5158694657869e-11, -4.6969406476975e-13,                // [ 257 .. 260 ]
            -1.5218064136528e-15, -3.1130952108508e-18, -3.6466961532119e-21, -1.8644934368193e-24,                 // [ 261 .. 264 ]
            1.5806451612903, 1.5059165323919, 0.16978945451019,                                                     // [ 265 .. 267 ]
            1.5806451612903, 1.4814748109607, 0.19316031414798, 0.0062334163398843,                                 // [ 268 .. 271 ]
            1.5806451612903, 1.4726556536165, 0.20074218117966, 0.0086336976630508, 0.00011558084587197,            // [ 272 .. 276 ]
            1.5806451612903, 1.4686532800601, 0.20498325715728, 0.0099938118863291, 0.00019922348036296,            // [ 277 .. 281 ]
            1.3919201448922e-06,                                                                                    // [ 282 .. 282 ]
            1.5806451612903, 1.4664262516283, 0.20699571533935, 0.010680275405545, 0.00024933405067263,             // [ 283 .. 287 ]
            2.6855039111666e-06, 1.0854850713601e-08,                                                               // [ 288 .. 289 ]
            1.5806451612903, 1.4651564817943, 0.20774599475456, 0.010971861052267, 0.00027524368830002,             // [ 290 .. 294 ]
            3.5403656934423e-06, 2.2575321236761e-08, 5.6574487882585e-11,                                          // [ 295 .. 297 ]
            1.5806451612903, 1.4642832935319, 0.2095621310173, 0.011509566107375, 0.00031097988163828,              // [ 298 .. 302 ]
            4.5630986133302e-06, 3.7079641130883e-08, 1.5682590950194e-10, 2.6933430035588e-13,                     // [ 303 .. 306 ]
            1.5806451612903, 1.4637213643836, 0.20948465321101, 0.011536416747709, 0.00031784614870548,             // [ 307 .. 311 ]
            4.9116720047009e-06, 4.4528196080481e-08, 2.3505328331393e-10, 6.6870118493809e-13, 7.9239438466385e-16, // [ 312 .. 316 ]
            1.5806451612903, 1.4617643144152, 0.21141206884584, 0.011805056288024, 0.00033440743994479,             // [ 317 .. 321 ]
            5.441423529388e-06, 5.3918086434111e-08, 3.3075450191903e-10, 1.2264057386754e-12, 2.5181064036724e-15, // [ 322 .. 326 ]
            2.197761607281e-18,                                                                                     // [ 327 .. 327 ]
            1.5806451612903, 1.4633254223081, 0.20916387703869, 0.011579454550239, 0.00032857305529008,              // [ 328 .. 332 ]
            5.4458388015784e-06, 5.6371977519294e-08, 3.754508369244e-10, 1.6091005950325e-12, 4.2884398776166e-15, // [ 333 .. 337 ]
            6.4665832685414e-18, 4.2148457924105e-21,                                                               // [ 338 .. 339 ]
            1.5806451612903, 1.462616250255, 0.21134531244915, 0.012108121568554, 0.0003589415374545,               // [ 340 .. 344 ]
            6.2664422624671e-06, 6.9193362616297e-08, 5.0195179261835e-10, 2.4253292036317e-12, 7.7310365461803e-15, // [ 345 .. 349 ]
            1.5613921810526e-17, 1.8102819599155e-20, 9.1776107476727e-24,                                          // [ 350 .. 352 ]
            1.0, 1.0, 0.5,
            1.0, 1.0, 0.5, 0.063304085,
            1.0, 1.0, 0.5, 0.079027358, 0.0037089254,
            1.0, 1.0, 0.5, 0.085605575, 0.0056773923, 0.00012758716,
            1.0, 1.0, 0.5, 0.089018496, 0.0067947003, 0.00023143226, 2.898388e-06,
            1.0, 1.0, 0.5, 0.091025408, 0.0074822425, 0.00030567580, 6.072001e-06, 4.679323e-08,
            1.0, 1.0, 0.5, 0.092308224, 0.0079335426, 0.00035849723, 8.800161e-06, 1.1108474e-07, 5.648779e-10,
            1.0, 1.0, 0.5, 0.093178948, 0.0082451157, 0.00039680345, 1.1000301e-05, 1.7552367e-07, 1.4976734e-09, 5.293311e-12,
            1.0, 1.0, 0.5, 0.093797465, 0.0084690176, 0.00042524183, 1.2746945e-05, 2.3355062e-07, 2.5642831e-09, 1.5495967e-11, 3.9628080e-14,
            1.0, 1.0, 0.5, 0.094252811, 0.0086352191, 0.00044683802, 1.4135170e-05, 2.8359079e-07, 3.6242802e-09, 2.8591262e-11, 1.2691526e-13, 2.4249737e-16,
            1.0, 1.0, 0.5, 0.094597848, 0.0087619296, 0.00046357872, 1.5246910e-05, 3.2599754e-07, 4.6107927e-09, 4.2819928e-11, 2.5110371e-13, 8.4319465e-16, 1.2357105e-18 };

    /**
     * Fills the stage coefficients c, la and the blending weights b for the degree info[9] and
     * order info[12]. After the start phase it derives them from the p and s rows of d with the
     * damping factor dd. During the first two steps it uses the start rows, with c and b zero and
     * la as ratios of consecutive s entries. Example start with m = 2: s = 1, 1, 0.5 gives la[2] =
     * 1 and la[1] = 0.5.
     */
    void param(double[] c, double[] la, double[] b) {
        int m, mm, j, m1, m2, m1pj, m2pj, mp2mj, mp1mj;
        double dd, e;

        if (p == null) {
            p = M3rkarrays.getM3rk15ar();
            s = M3rkarrays.getM3rk15ar();
        }

        int order = info[12];
        m = info[9];
        if (info[13] >= 2) {
            // Block offset: for m = 2 and order 1, m1 = 0 and m2 = 88, so p comes from d[1..3] and
            // s from d[89..91].
            m1 = (order - 1) * 176 + m * (m + 1) / 2 - 3;
            m2 = 88 + m1;
            mm = m + 1;
            for (j = 1; j <= mm; j++) {
                m1pj = m1 + j;
                m2pj = m2 + j;
                p[j] = d[m1pj];
                s[j] = d[m2pj];
            }
            // A degree-2 block has only three entries, so p[4] and s[4] are cleared rather than
            // left over from a larger degree.
            if (m <= 2) {
                p[4] = 0.0;
                s[4] = 0.0;
            }
            // 1.375 for order 1 and 0.775 for order 2; step uses the same value.
            dd = 1.375 - 0.6 * (order - 1);
            e = p[2] + 2 * (-p[3] + p[4] + s[4]);
            c[m] = (e / dd - pow((dd - 0.5) / dd, 2)) / (2 + e);
            la[m] = 1.0 / dd - c[m];
            // The last two stages are solved from the closing coefficients, and the earlier ones
            // follow from ratios of consecutive entries below.
            la[m - 1] = s[3] / la[m];
            c[m - 1] = p[3] / la[m];
            b[1] = (p[2] - c[m]) / la[m];
            b[2] = p[1];
            if (m > 2) {
                mm = m - 2;
                for (j = 1; j <= mm; j++) {
                    mp2mj = m + 2 - j;
                    mp1mj = m + 1 - j;
                    c[j] = p[mp2mj] / s[mp1mj];
                    la[j] = s[mp2mj] / s[mp1mj];
                }
            }
        } else {
            // Start rows begin after the four 88-entry sections, at d[353] for m = 2.
            m1 = 352 + m * (m + 1) / 2 - 3;
            mm = m + 1;
            for (j = 1; j <= mm; j++) {
                m1pj = m1 + j;
                s[j] = d[m1pj];
            }
            b[1] = 0.0;
            b[2] = 0.0;
            c[m] = 0.0;
            la[m] = s[1];
            mm = m - 1;
            for (j = 1; j <= mm; j++) {
                mp2mj = m + 2 - j;
                mp1mj = m + 1 - j;
                // Each la[j] is the ratio of consecutive s entries, read from the end of the row
                // toward its start.
                la[j] = s[mp2mj] / s[mp1mj];
                c[j] = 0.0;
            }
        }
    }

    /**
     * Estimates the spectral radius of f's Jacobian near y by a nonlinear power method and stores
     * it, enlarged by 10%, in sigma[1]. It requires dy to hold f(y). A slightly perturbed copy of
     * y is the base point, and the distance of the trial point from it stays norm0. Each pass
     * divides the difference of f values by norm0 and rescales the trial offset. After 100 passes
     * without settling, iflag is set to 3. On return dy is f(y) again, and at a start dy1 is f(y1)
     * as well.
     */
    void powerm() {

        int maxit = 100;
        // Mode 3 requests a single estimate: it is turned into mode 1, which m3rk_integration
        // treats as a fixed sigma[1].
        if (info[2] == 3) {
            info[2] = 1;
        }
        // Restarts the count of steps since the last estimate, which triggers a new estimate at
        // 25.
        info[15] = 0;
        // Perturbation size; with apr = 1e-14 this is 1e-10.
        double tollip = 10000.0 * apr;
        double sigm = 0;
        double ra;
        double s0 = 0.0;
        int i;
        for (i = 1; i <= n; i++) {
            // A random sign in [-1, 1) per component keeps the first perturbation off any special
            // direction. Components below 1 in size get an absolute perturbation instead of a
            // relative one, so decayed components still carry their stiff modes.
            ra = 2.0 * Ran.ran3() - 1.0;
            // yxe keeps f(y) while dy becomes the perturbed base point.
            yxe[i] = dy[i];

            if (Math.abs(y[i]) < 1.0) {
                dy[i] = y[i] + ra * tollip;
            } else {
                dy[i] = y[i] * (1.0 + tollip * ra);
            }
            dy1[i] = dy[i];
            s0 += dy[i] * dy[i];
        }
        // Length of the trial offset, floored at tollip so an all-zero y still gets a nonzero
        // offset.
        double norm0 = tollip * sqrt(s0);
        if (norm0 < tollip) {
            norm0 = tollip;
        }
        // dy1 holds f at the base point for all later differences.
        ftool.f(dy1);
        info[7] = info[7] + 1;
        info[8] = info[8] + 1;

        double sigm1;
        boolean converged = false;
        int k = 0;
        // Each pass: sigm = |f(trial) - f(base)| / norm0 is the current growth factor.
        do {
            k = k + 1;
            if (k <= maxit) {
                s0 = 0.0;
                for (i = 1; i <= n; i++) {
                    double s1 = yxe[i] - dy1[i];
                    s0 += s1 * s1;
                }
                double norm = sqrt(s0);
                sigm1 = sigm;
                sigm = norm / norm0;
                // For a fresh request (sigma[1] zero) the third value is kept in sigma[2] as the
                // reference for later passes.
                if ((k == 3) && (abs(sigma[1]) <= 1.0e-60)) {
                    sigma[2] = sigm;
                }
                // With an earlier estimate still in sigma[1], a value reaching 90% of the
                // reference ends the search; otherwise the reference is updated and sigma[1] is
                // cleared.
                if (k > 2) {
                    if (!(abs(sigma[1]) <= 1.0e-60)) {
                        if (sigm >= 0.9 * sigma[2]) {
                            converged = true;
                        } else {
                            sigma[2] = sigm;
                            sigma[1] = 0;
                        }
                    }
                }
                // From the fifth pass, a relative change of at most 0.001 settles the estimate.
                // Example: 199.9 then 200 changes by 0.0005, giving sigma[1] = 220.
                if (!converged && k > 4 && !(abs(sigm1 - sigm) / sigm > 0.001)) {
                    sigma[1] = 1.1 * sigm;
                    converged = true;
                } else {
                    for (i = 1; i <= n; i++) {
                        // The next trial point lies along the f difference, scaled back to length
                        // norm0 from the base point.
                        yxe[i] = dy[i] + (yxe[i] - dy1[i]) / sigm;
                    }
                    ftool.f(yxe);
                    info[7] = info[7] + 1;
                    info[8] = info[8] + 1;
                }
            } else {
                // No estimate after maxit passes; the loop exits and callers check for code 3.
                iflag = 3;
            }
        } while (!(k > maxit || converged));

        // Restores dy = f(y), since dy served as the perturbed base point.
        for (i = 1; i <= n; i++) {
            dy[i] = y[i];
        }
        ftool.f(dy);
        info[7] = info[7] + 1;
        info[8] = info[8] + 1;
        // At a start y1 is also used by the first step, so dy1 is refreshed from it.
        if (info[13] == 0) {
            for (i = 1; i <= n; i++) {
                dy1[i] = y1[i];
            }
            ftool.f(dy1);
            info[7] = info[7] + 1;
            info[8] = info[8] + 1;
        }
    }

    /**
     * Accepts yxe as the new solution: the history moves back one place, dy1 takes the old f(y),
     * dy becomes f(new y), and x advances by hh.
     */
    void shift(double hh) {
        int i;
        for (i = 1; i <= n; i++) {
            y2[i] = y1[i];
            y1[i] = y[i];
            y[i] = yxe[i];
            dy1[i] = dy[i];
            dy[i] = y[i];
        }
        ftool.f(dy);
        info[7] = info[7] + 1;
        x = x + hh;
    }

    /**
     * Computes one step of degree m = info[9] from y into yxe using the coefficients from param.
     * The first stage starts from dy = f(y). Each of the m - 2 inner stages evaluates f on y + h *
     * c[j] * f(y1) + h * la[j] * (previous stage's f). The last two stages also blend in y1 and y2
     * through b and d. Example at a start with m = 2: the result is y + h * f(y + 0.5 * h * f(y)).
     */
    void step(double[] c, double[] la, double[] b) {

        int m = info[9];

        // Damping factor shared with param; at a start it is 1, which gives y2 no weight in the
        // final blend.
        double d = 1.375 - 0.6 * (info[12] - 1);
        if (info[13] < 2) {
            d = 1;
        }
        int i;
        for (i = 1; i <= n; i++) {
            yxe[i] = dy[i];
        }
        double bm11, bm1, hc, hla;

        // Degree 2 has no inner stages.
        if (m != 2) {
            int mm = m - 2;
            for (int j = 1; j <= mm; j++) {
                hc = h * c[j];
                hla = h * la[j];
                for (i = 1; i <= n; i++) {
                    // ftool.f below overwrites yxe, so each stage feeds f of the previous stage
                    // into the next.
                    yxe[i] = y[i] + hc * dy1[i] + hla * yxe[i];
                }
                ftool.f(yxe);
                info[7] = info[7] + 1;
            }
        }
        // The stage before last mixes in y1 with weight b[1].
        bm1 = b[1];
        bm11 = 1.0 - bm1;
        hc = h * c[m - 1];
        hla = h * la[m - 1];
        for (i = 1; i <= n; i++) {
            yxe[i] = bm11 * y[i] + bm1 * y1[i] + hc * dy1[i] + hla * yxe[i];
        }
        // Final blend: y2 gets weight 1 - d, while y and y1 share d through b[2].
        double d1 = 1.0 - d;
        bm1 = b[2] * d;
        bm11 = (1.0 - b[2]) * d;
        hc = h * c[m] * d;
        hla = h * la[m] * d;
        // f of the stage before last is taken before the final blend, which reads it from yxe.
        ftool.f(yxe);
        info[7] = info[7] + 1;
        for (i = 1; i <= n; i++) {
            yxe[i] = bm11 * y[i] + bm1 * y1[i] + d1 * y2[i] + hc * dy1[i] + hla * yxe[i];
        }
    }

    /**
     * Forward Euler with a step tied to the tool's cell size: each pass evaluates f(y), takes h =
     * 0.02 * dz / max|f| and adds h * f(y) to y. The step is clipped so x lands on xe, and the
     * loop ends once x is within 10 scaled units of xe. The result is copied to yxe, and y1 and
     * dy1 keep the previous value and its derivative.
     */
    void explicit_integration() {

        int i;
        double dxrad;
        dxrad = ftool.dz;

        double radius, xend;
        int istep = 0;

        do {
            for (i = 1; i <= n; i++) {
                dy[i] = y[i];
            }
            ftool.f(dy);
            radius = 0.0;
            for (i = 1; i <= n; i++) {
                if (abs(dy[i]) > radius) {
                    radius = abs(dy[i]);
                }
            }

            // Example: dz = 100 and max|f| = 0.5 give h = 4.
            h = 0.02 * dxrad / radius;
            xend = x + h;

            // Clipping makes the last step end exactly at xe.
            if (xend > xe) {
                xend = xe;
                h = xend - x;
            }
            if (istep % 1 == 0) {
                logger.info("relative at: " + x / xe + " " + x + " " + xe + " with h" + h);
            }

            for (i = 1; i <= n; i++) {
                this.y1[i] = this.y[i];
                this.y[i] = this.y[i] + dy[i] * h;
                this.dy1[i] = dy[i];
            }

            istep++;
            x = x + h;
        } while (!(x >= xe - 10.0));
        for (i = 1; i <= n; i++) {
            yxe[i] = y[i];
        }

    }

    /**
     * b and hmax are indexed by order 1..2, c and la by stage 1..m; epsArray and errorArray carry
     * estima's two results.
     */
    double[] b = M3rkarrays.getM3rk2ar();
    double[] hmax = M3rkarrays.getM3rk2ar();
    double[] epsArray = new double[1];
    double[] errorArray = new double[1];
    double[] c = M3rkarrays.getM3rk15ar();
    double[] la = M3rkarrays.getM3rk15ar();

    /**
     * Adaptive integration from x to xe. On first entry it resets the counters, sets order 2,
     * computes f(y), estimates the spectral radius and picks a starting step. Each outer pass
     * chooses a degree, refreshing coefficients when it changes, then takes steps. The first two
     * steps after a (re)start are accepted unchecked, and later steps are tested with estima.
     * Accepted steps shift the history and may change step or order. A rejected step shrinks h,
     * and three rejections in a row restart from hstart. The solution at xe is interpolated into
     * yxe.
     */
    void m3rk_integration() {
        double hold = 0.0;
        double eps = 0.0;
        double error = 0.0;
        int reject = 0;
        int mold;
        boolean m3rkfail = false;

        // Work is needed on first entry or while x is short of xe; otherwise the history already
        // spans xe and is only interpolated.
        if (info[1] == 0 || x < xe) {
            iflag = 0;
            // maxdeg runs on every call, so a tolerance that is too small stops the call with
            // iflag 2.
            maxdeg();
            if (iflag == 2) {
                return;
            }
            // Clearing the degree makes the first mindeg differ from it, so param always runs
            // once.
            info[9] = 0;
            // Continuing run: the step and spectral radius from the previous call are reused.
            if (info[1] != 0) {
                reject = 0;
                hold = h;

                if (abs(sigma[1]) < 1.0e-60) {
                    logger.warn("spetral radius very small " + sigma[1]);
                }
                // hmax[order] is the step that the largest allowed degree just covers in mindeg's
                // bound. Example: info[11] = 10 and sigma[1] = 1000 give hmax[2] = 2.29 * 100 /
                // 1000 = 0.229.
                hmax[1] = 5.15 * info[10] * info[10] * 1.0 / sigma[1];
                hmax[2] = 2.29 * info[11] * info[11] * 1.0 / sigma[1];
            } else {
                // First entry: clears the counters, starts with order 2 and empty history, and
                // evaluates f(y).
                info[1] = 1;
                reject = 0;
                int i;
                for (i = 4; i <= 8; i++) {
                    info[i] = 0;
                }
                for (i = 13; i <= 15; i++) {
                    info[i] = 0;
                }

                // Order 2 is always the starting order.
                info[12] = 2;
                for (i = 1; i <= n; i++) {
                    dy[i] = y[i];
                    dy1[i] = 0.0;
                    y1[i] = 0.0;
                    y2[i] = 0.0;
                }
                // dy = f(y) is needed by powerm and hstart.
                ftool.f(dy);
                info[7] = info[7] + 1;

                // Mode 1 keeps the sigma[1] already set; other modes estimate it now.
                boolean test = info[2] == 1;
                if (!test) {
                    sigma[1] = 0.0;
                    powerm();
                    if (iflag != 3) {
                        test = true;
                    } else {
                        ferror("something wrong in POWERM1");
                    }
                }
                if (test) {
                    hmax[1] = 5.15 * info[10] * info[10] * 1.0 / sigma[1];
                    hmax[2] = 2.29 * info[11] * info[11] * 1.0 / sigma[1];
                    // The starting step also seeds hmin and hold.
                    hmin = hstart(sigma[1]);
                    h = hmin;
                    hold = h;
                }

            }

            // Each outer pass fixes the degree for the current step; the loop runs until x reaches
            // xe or a failure ends it.
            do {
                mold = info[9];
                mindeg(h, sigma[1]);
                // Coefficients are recomputed only when the degree differs from the one last used.
                if (info[9] != mold) {
                    param(c, la, b);
                }

                boolean loopexception;
                do {
                    try {
                        loopexception = false;
                        do {
                            // Reaching info[3] f calls stops the call with iflag 1, leaving yxe as
                            // last written.
                            if (info[7] >= info[3]) {
                                iflag = 1;
                            }
                            if (iflag == 1) {
                                return;
                            }
                            // hmin records the smallest step used.
                            if (h < hmin) {
                                hmin = h;
                            }
                            // Each attempt raises info[13]; the history shifts only while fewer
                            // than three steps exist since the restart.
                            step(c, la, b);
                            info[13] = info[13] + 1;
                            info[4] = info[4] + 1;
                            // From the third step on, the y2 history is filled and the step goes
                            // to the error test instead of being accepted directly.
                            m3rkfail = info[13] >= 3;
                            if (!m3rkfail) {
                                shift(hold);
                                info[14] = info[14] + 1;
                                info[15] = info[15] + 1;
                            }
                        } while (!(m3rkfail || info[13] != 1));

                        // After the two start steps the degree is cleared so the next pass uses
                        // the regular coefficients.
                        if (!m3rkfail) {
                            info[9] = 0;
                        }
                        // If the start steps already passed xe, the result is interpolated there.
                        if (x >= xe && !m3rkfail) {
                            inter2((x - xe) / hold);
                        }
                        // The error test runs only for steps from the third on.
                        if (m3rkfail) {

                            epsArray[0] = eps;
                            errorArray[0] = error;
                            estima(epsArray, errorArray);
                            eps = epsArray[0];
                            error = errorArray[0];
                            m3rkfail = false;
                            // The first tested step after a restart (info[13] = 3) must pass, or
                            // the else branch discards all three steps; later steps always enter
                            // here.
                            if (eps >= error || info[13] != 3) {
                                // On a rejection with an estimate in use and steps taken since it,
                                // the spectral radius is re-estimated.
                                if (info[2] != 1 && info[15] != 0 && !(eps >= error)) {
                                    sigma[1] = 0.0;
                                    powerm();
                                    if (iflag == 3) {
                                        m3rkfail = true;
                                        ferror("powerm2 failed");
                                    } else {
                                        hmax[1] = 5.15 * info[10] * info[10] * 1.0 / sigma[1];
                                        hmax[2] = 2.29 * info[11] * info[11] * 1.0 / sigma[1];
                                    }
                                }
                                if (!m3rkfail) {
                                    hold = h;
                                    // hold keeps the step just used, while newh may set a new h.
                                    double alfa = newh(eps / error, hold, hmax);
                                    // Order 1 below the order-2 limit switches back to order 2 by
                                    // clearing the degree.
                                    if (info[12] == 1 && h < hmax[2]) {
                                        info[9] = 0;
                                    }
                                    if (info[9] == 0) {
                                        info[12] = 2;
                                    }
                                    if (eps >= error) {
                                        // Once order 2 has run three steps at its limit hmax[2],
                                        // order 1 is tried: its error is estimated and kept only
                                        // if newh would enlarge the step.
                                        if (info[14] >= 3 && info[12] != 1) {
                                            if ((hold == hmax[2]) && (h == hmax[2])) {
                                                info[12] = 1;

                                                epsArray[0] = eps;
                                                errorArray[0] = error;
                                                estima(epsArray, errorArray);
                                                eps = epsArray[0];
                                                error = errorArray[0];
                                                // eps / error now measures the order-1 estimate.
                                                alfa = newh(eps / error, hold, hmax);
                                                if (alfa <= 1.0) {
                                                    info[12] = 2;
                                                }
                                                // The step stays at hmax[2] whichever order is kept.
                                                h = hmax[2];
                                                // Set to -1 so the increment below starts the count
                                                // at 0.
                                                info[14] = -1;
                                                if (info[12] != 2) {
                                                    info[9] = 0;
                                                }
                                            }
                                        }
                                        // Accepts the step, advancing x by the step just used.
                                        shift(hold);
                                        reject = 0;
                                        info[14] = info[14] + 1;
                                        info[15] = info[15] + 1;
                                        if (info[2] != 1) {
                                            // Every 25 accepted steps since the last estimate, the
                                            // spectral radius is refreshed and the step limits
                                            // follow.
                                            if (info[15] == 25) {
                                                powerm();
                                                if (iflag == 3) {
                                                    m3rkfail = true;
                                                    ferror("powerm3 failed");
                                                } else {
                                                    hmax[1] = 5.15 * info[10] * info[10] * 1.0 / sigma[1];
                                                    hmax[2] = 2.29 * info[11] * info[11] * 1.0 / sigma[1];
                                                }
                                            }
                                        }
                                        if (!m3rkfail) {
                                            // Past xe, the result is interpolated at xe and the
                                            // history is then rebuilt for the new step if it
                                            // changed.
                                            if (x >= xe) {
                                                inter2((x - xe) / hold);
                                                if (h != hold) {
                                                    inter1(alfa);
                                                }
                                            } else {
                                                // A changed step needs the history rebuilt at the
                                                // new spacing before the next step.
                                                if (h != hold) {
                                                    inter1(alfa);
                                                }
                                                if (h == hold && info[9] != 0) {
                                                    // repeat the steps without recomputing the degree
                                                    throw new LoopException("continue");
                                                }
                                            }
                                        }
                                    } else {
                                        // A rejected step is not shifted, so x and y stay where
                                        // they were and only the step shrinks.
                                        reject++;
                                        info[5] = info[5] + 1;
                                        // Three rejections in a row clear the degree, order and
                                        // counters and restart the step from hstart.
                                        if (reject == 3) {
                                            reject = 0;
                                            info[6] = info[6] + 1;
                                            info[9] = 0;
                                            info[12] = 2;
                                            info[13] = 0;
                                            info[14] = 0;
                                            // dy still holds f(y) from the last shift, as hstart
                                            // requires.
                                            h = hstart(sigma[1]);
                                            hold = h;
                                        } else {
                                            // The history is rebuilt for the smaller step chosen
                                            // by newh.
                                            inter1(alfa);
                                        }

                                    }
                                }

                            } else {
                                // restart from y2 with a tenfold smaller step
                                info[6] = info[6] + 1;
                                // All three start steps count as rejected.
                                info[5] = info[5] + 3;
                                info[9] = 0;
                                info[13] = 0;
                                info[14] = 0;
                                info[15] = 0;

                                // x moves back two steps to the point where y2 was stored, and y
                                // with dy = f(y) are reloaded from there.
                                x = x - 2 * h;
                                h = h / 10.0;
                                for (int i = 1; i <= n; i++) {
                                    y[i] = y2[i];
                                    dy[i] = y[i];
                                }
                                ftool.f(dy);
                                info[7] = info[7] + 1;
                                m3rkfail = false;
                                // continue goes to the loopexception test, which is false, so
                                // control falls to the outer loop and mindeg picks a degree for
                                // the smaller step.
                                continue;

                            }

                        }
                    } catch (LoopException e) {
                        // The thrown LoopException repeats the inner loop without running mindeg.
                        loopexception = true;
                    }
                } while (loopexception);

            } while (!m3rkfail && !(x >= xe));
        } else {
            // The history already reaches past xe, so the result is interpolated there with the
            // current step.
            inter2((x - xe) / h);
        }
    }

    @Override
    public ModelRealisation getGeom() {
        return modelrealisation;
    }

    public void setGeom(ModelRealisation geom) {
        this.modelrealisation = geom;
    }

    public double getFys() {
        return fys;
    }

    public void setFys(double fys) {
        this.fys = fys;
    }

    public Step getStepcon() {
        return stepcon;
    }

}
