/*
 * Advances a model realisation's geotherm vector through one time slice per call, either forward
 * in model time (dostepForward) or backward (dostep). It uses a stabilised multistep Runge-Kutta
 * scheme whose stage count, the degree, follows a power-method estimate of the spectral radius of
 * the derivative, or plain forward Euler when the selected tool's id is "bdstretchm". The geotherm
 * is copied into the 1-based array y and integrated in x from 0 to xe, which is model time scaled
 * by fys, and the result comes back in yxe. Derivatives come from the selected Ftool, whose f
 * replaces the array it is given with the derivative at that point; updategeom runs before and
 * after each slice. The solution history, counters and flags live in static arrays, so every
 * instance shares them, and errors surface through iflag and ferror, which logs and then returns.
 */
package galmedex.integration;

import galmedex.model.ModelRealisation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fys, used throughout, is not declared here and is inherited.
 */
public class M3rk extends M3rkParent {

    private static final Logger logger = LoggerFactory.getLogger(M3rk.class);

    /**
     * dostepForward forces this to true; dostep sets it when timepres equals the step's start time
     * within 1e-5.
     */
    boolean newstart;  //initiate start of new integration
    double timestart;  // model time at the start of the integration
    /**
     * x runs from 0 at timestart, in model-time units multiplied by fys.
     */
    public double x;         // indep variable
    public double xe;        // final value of indep variable
    public int n;            // dimension of vector problems
    /**
     * newh writes this as a side effect, while shift advances x by hold rather than by h.
     */
    double h;         // step size
    /**
     * Set to the start step from hstart and lowered whenever a smaller step is tried.
     */
    double hmin;      // minimum stepsize encountered

    /**
     * sigma[1] is the spectral radius used for step bounds; sigma[2] is the power method's
     * reference value for its convergence test. A sigma[1] at or below 1e-60 is treated as having
     * no prior estimate.
     */
    double[] sigma = M3rkarrays.getM3rk2ar();     //spectral radius estimates

    /**
     * Used as both absolute and relative tolerance: estima and hstart form tol*(1 + rms of y).
     */
    double tol;    //tolerance in algorithm

    /**
     * Static, so all instances share this and the arrays below; components run 1..n and index 0 is
     * unused. y is the solution at x, y1 one step back, y2 two steps back.
     */
    static double[] y = M3rkarrays.getM3rkGeotar();
    static double[] y1 = M3rkarrays.getM3rkGeotar();
    static double[] y2 = M3rkarrays.getM3rkGeotar();
    /**
     * Also scratch for stage values inside step, hstart and powerm.
     */
    static double[] yxe = M3rkarrays.getM3rkGeotar();    // y at x=xe
    /**
     * Normally f(y), refreshed by shift; powerm uses it as scratch and restores it before
     * returning.
     */
    static double[] dy = M3rkarrays.getM3rkGeotar();    //help vector for y
    /**
     * Normally f(y1): shift hands it the old dy, and inter1 recomputes it.
     */
    static double[] dy1 = M3rkarrays.getM3rkGeotar();  //help vector for derivative y' of y
    public static double[] ty = M3rkarrays.getM3rkGeotar();   // help vector

    /**
     * 0 normal; 1 the f-evaluation budget info[3] was reached; 2 maxdeg found no degree for
     * tol/apr; 3 powerm did not converge in 100 iterations.
     */
    public int iflag;   // controls runge kutta algorithm
    /**
     * 1-based: [1] started flag, [2] value 1 skips powerm, [3] f-evaluation budget, [4] steps, [5]
     * rejections, [6] method reductions, [7] f evaluations, [8] those inside powerm, [9] degree m
     * (0 forces a new choice), [10] and [11] maximum degree for order 1 and 2, [12] order, [13]
     * steps since (re)start, [14] steps since the last step change, [15] steps since the last
     * powerm.
     */
    public static int[] info = M3rkarrays.getM3rkiar();    //set of flags for runge kutta algorithm
    /**
     * Set to 1e-14 by every constructor call: maxdeg compares tol/apr with its table, powerm
     * perturbs by 1e4*apr, and it keeps hstart's divisor and the spectral radius above zero.
     */
    static double apr;    // internal fixed variable of the algorithm

    /**
     * Tool chosen by selectftool; it supplies f, dz, prepf and the geometry updates.
     */
    Ftool ftool;
    FtoolCollection availftools;
    /**
     * Count of registered tools; ftools is filled from index 1 upward.
     */
    int nrftools;

    private ModelRealisation modelrealisation;
    public Step stepcon;
    Ran ran;
    M3rkBackupContainer mbackupc = new M3rkBackupContainer();
    public static int NUMBER_BACKUPS = 0;

    /**
     * tolin becomes tol, which together with apr fixes the maximum degrees found by maxdeg.
     */
    public M3rk(double tolin) {
        tol = tolin;
        apr = 1.E-14;
        newstart = true;
        availftools = new FtoolCollection();
        nrftools = 0;
        // Tool 1 is a plain Ftool bound to this integrator; selectftool finds it unless a later
        // tool repeats its id.
        Ftool htool = new Ftool(this);
        addftool(htool);
        // fys is read once from ModelRealisation's static field; setFys can replace it later.
        fys = ModelRealisation.fys;
        // powerm draws its perturbations from the static Ran.ran3, not from this instance.
        ran = new Ran();
    }

    @Override
    public void reInitialize() {
        // Fresh arrays replace the shared static vectors; the static info array keeps its values.
        y = M3rkarrays.getM3rkGeotar();
        y1 = M3rkarrays.getM3rkGeotar();
        y2 = M3rkarrays.getM3rkGeotar();
        yxe = M3rkarrays.getM3rkGeotar();    // y at x=xe
        dy = M3rkarrays.getM3rkGeotar();    //help vector for y
        dy1 = M3rkarrays.getM3rkGeotar();  //help vector for derivative y' of y
        ty = M3rkarrays.getM3rkGeotar();   // help vector
    }

    @Override
    public void dostepForward(Step stepcont, ModelRealisation geot) {

        stepcon = stepcont;
        modelrealisation = geot;
        // The next assignment overrides this test, so every call resets x and info[1] to 0 and
        // reloads y, making each slice a fresh integration from timestart.
        newstart = Math.abs(stepcont.starttime - geot.timepres) < 1e-08;
        newstart = true;
        if (newstart) {
            double dtma = stepcont.endtime - geot.timepres;
            // A negative remainder is only logged by ferror; the call goes on.
            if (dtma < 0.) ferror("dtma < 0");
            x = 0.;
            timestart = geot.timepres;
            xe = dtma * fys;
            n = geot.maxnodes;
            // info[1] = 0 makes m3rk_integration take its start-up branch, info[2] = 2 lets it
            // estimate the spectral radius with powerm, and info[3] caps f evaluations at
            // 10,000,000.
            info[1] = 0;
            info[2] = 2;
            info[3] = 10000000;
            for (int j = 4; j <= 15; j++) {
                info[j] = 0;
            }
            // The tool must be chosen before prepf and before any derivative is evaluated.
            selectftool(stepcont.idftool);
            for (int j = 1; j <= n; j++) {
                y[j] = geot.geotherm[j];
            }
            try {
                // Any exception from prepf aborts the call wrapped in a RuntimeException.
                ftool.prepf();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // xe restarts at 0 so the slice length added below is measured from timestart.
            xe = 0.;
        }
        double dtsec;
        // The last slice is clipped to end at endtime. Example with fys 1: timepres 9, steptime 2,
        // endtime 10 gives dtsec = 1 and xe = 1, so timepres becomes exactly 10.
        if (geot.timepres + stepcont.steptime > stepcont.endtime) {
            dtsec = (stepcont.endtime - geot.timepres) * fys;
            xe = dtsec;
        } else {
            dtsec = stepcont.steptime * fys;
            xe = xe + stepcont.steptime * fys;

        }
        // The geometry is moved to the slice midpoint before integrating and to the slice end
        // afterwards; the second argument is half the slice in x units.
        ftool.updategeom(geot.timepres + 0.5 * dtsec / fys, 0.5 * dtsec);
        m3rk();
        ftool.updategeom(geot.timepres + dtsec / fys, 0.5 * dtsec);
        ftool.updategeomm3rk(geot.timepres + dtsec / fys, 0.5 * dtsec);

        // A nonzero iflag is only logged; the geotherm is still overwritten with yxe below.
        if (m3rkerror()) ferror("fatal error iteration m3rk");

        // Model time is rebuilt from timestart and xe rather than accumulated, so repeated scaling
        // by fys adds no drift.
        geot.timepres = timestart + xe / fys;
        // Only logs the range of yxe at debug level.
        minmax(yxe);
        for (int j = 1; j <= n; j++)
            geot.geotherm[j] = yxe[j];
        // The 1e-6 tolerance absorbs rounding from the division by fys.
        stepcont.finish = Math.abs(geot.timepres - stepcont.endtime) <= 1E-6;

        if (stepcont.finish) {   // finish of integration
            ftool.finfinish();
        }

    }

    /**
     * Scans every entry, index 0 included; 1E38 and -1E38 seed the search.
     */
    private void minmax(double[] x) {
        double min = 1E38;
        double max = -1E38;
        for (double v : x) {
            min = Math.min(v, min);
            max = Math.max(v, max);
        }
        logger.debug("M3RK YXE min, max " + min + "," + max);
    }

    /**
     * Same flow as dostepForward, but model time runs backward from starttime toward endtime while
     * x still grows from 0.
     */
    public void dostep(Step stepcont, ModelRealisation geot) {

        stepcon = stepcont;
        modelrealisation = geot;

        // When timepres differs from starttime, x, the history arrays and the counters carry on
        // from the previous call, and m3rk_integration continues rather than restarts.
        newstart = Math.abs(stepcont.starttime - geot.timepres) < 1e-05;
        if (newstart) {
            // endtime lies earlier than timepres, so this remaining span must not be negative.
            double dtma = geot.timepres - stepcont.endtime;
            if (dtma < 0.) ferror("dtma < 0");
            x = 0.;
            timestart = geot.timepres;
            xe = dtma * fys;
            n = geot.maxnodes;
            info[1] = 0;
            info[2] = 2;
            info[3] = 10000000;
            for (int j = 4; j <= 15; j++) {
                info[j] = 0;
            }
            selectftool(stepcont.idftool);
            for (int j = 1; j <= n; j++) {
                y[j] = geot.geotherm[j];
            }
            ftool.prepf();
            xe = 0.;
        }

        double dtsec;
        // If a full slice would pass endtime, xe jumps to the whole span so the run ends exactly
        // there. Example with fys 1: starttime 100, endtime 0, timepres 3, steptime 5 gives dtsec
        // = 3, xe = 100, and timepres becomes 0.
        if (geot.timepres - stepcont.steptime < stepcont.endtime) {
            dtsec = (geot.timepres - stepcont.endtime) * fys;
            xe = (stepcont.starttime - stepcont.endtime) * fys;

        } else {
            dtsec = stepcont.steptime * fys;
            xe = xe + stepcont.steptime * fys;
        }

        // A failing midpoint update is logged and the step still runs.
        try {
            ftool.updategeom(geot.timepres - 0.5 * dtsec / fys, 0.5 * dtsec);
        } catch (Exception e) {
            logger.error("Ex", e);
            logger.error("ftool is null: requested model start is not part of surface temperature");
        }
        m3rk();
        ftool.updategeom(geot.timepres - dtsec / fys, 0.5 * dtsec);
        ftool.updategeomm3rk(geot.timepres - dtsec / fys, 0.5 * dtsec);

        if (m3rkerror()) ferror("fatal error iteration m3rk");

        // Derived from starttime and xe, not accumulated, so rounding does not build up across
        // slices.
        geot.timepres = stepcont.starttime - xe / fys;

        for (int j = 1; j <= n; j++) {
            geot.geotherm[j] = yxe[j];
        }

        // The tolerance here is 1e-5, looser than dostepForward's 1e-6.
        stepcont.finish = Math.abs(geot.timepres - stepcont.endtime) <= 1E-5;

        logger.debug("-------------------------------------------------------------");
        logger.debug("M3RK time pres " + geot.timepres + "  time end " + stepcont.endtime);
        logger.debug("--------------------------------------------------------------");
        if (stepcont.finish) {   // finish of integration
            logger.debug("-------------------------------------------------------------");
            logger.debug("FINFINISH");
            logger.debug("--------------------------------------------------------------");
            ftool.finfinish();
        }


    }

    /**
     * Throws and catches its own exception only to log a stack trace, then dumps info, iflag and
     * x, copies y back into the realisation's geotherm and returns, so execution continues after
     * the call.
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
            return;
        }
    }

    @Override
    public void addftool(Ftool htool) {
        nrftools++;
        if (nrftools > 20) {
            ferror("not enough toolspace to add tool");
        }
        availftools.ftools[nrftools] = htool;
    }

    /**
     * Searches from ftools[nrftools] down to ftools[1], so the most recently added tool wins when
     * ids repeat. With no match, ftool keeps its previous value and ferror logs.
     */
    public void selectftool(String id) {
        // Starts one past the last slot because the loop decrements before it tests.
        int i = nrftools + 1;
        boolean found = false;

        // search the toolbox from the last added tool downwards
        while ((!found) && (i > 1))
        {
            i = i - 1;
            found = id.equals(availftools.ftools[i].id);
        }

        if (found) {
            ftool = availftools.ftools[i];

        } else {
            ferror(" tool  " + id + " not found in toolbox ");
        }

    }

    /**
     * Any nonzero iflag counts: 1, 2 or 3 as set by the integration routines.
     */
    public boolean m3rkerror() {
        // error handling
        return iflag != 0;
    }

    void m3rk() {
        // the stretching tool uses an explicit scheme, all others the m3rk scheme
        if (ftool.id.equals("bdstretchm")) {
            explicit_integration();
        } else {
            m3rk_integration();
        }

        return;
    }

    static double powerab(double a, double b) {
        return Math.pow(a, b);
    }

    /**
     * Estimates the local error of the step just computed in yxe, before shift: order 1 uses the
     * second difference yxe - 2y + y1, order 2 the third difference yxe - 3y + 3y1 - y2. The rms
     * over 1..n, weighted by constant[order], is returned through the one-element out arrays
     * together with the tolerance eps. Example, n = 1, order 1: y1 = 1, y = 1, yxe = 1.1 gives
     * difference 0.1, error 0.285 and eps = 2*tol.
     */
    void estima(double[] epsOut, double[] errorOut) {
        double[] constant = {0.0, 2.85, 45.0};        // help array for values of constant c

        double eps;        // tolerance
        double error;      // estimated error

        // These replace the initializer values; index 0 is not read because the order is 1 or 2.
        constant[1] = 2.85;
        constant[2] = 0.49;
        double help1;
        int order = info[12];     // order
        eps = 0.;
        error = 0.;

        if (order != 2) {
            for (int i = 1; i <= n; i++) {
                help1 = y[i];
                eps = eps + help1 * help1;
                help1 = (y1[i]) - help1 - help1 + yxe[i];
                error = error + help1 * help1;
            }
        } else {
            for (int i = 1; i <= n; i++) {
                eps = eps + y[i] * y[i];
                help1 = -(y2[i]) + 3. * (y1[i] - y[i]) + yxe[i];
                error = error + help1 * help1;
            }
        }
        // eps mixes absolute and relative tolerance.
        eps = tol + tol * Math.sqrt(eps / n);  //tolerance

        // error in the step or order

        error = constant[order] * Math.sqrt(error / n);

        epsOut[0] = eps;
        errorOut[0] = error;

        return;
    }

    /**
     * Initial step from a finite-difference curvature estimate. With dy = f(y) on entry, it
     * evaluates f at y + dy/sigma1 into yxe, which is overwritten, and takes the rms change of f
     * divided by sigma1. Then hh = sqrt(eps/that)/sigma1/10 with eps = tol*(1 + rms of y), capped
     * at beta/sigma1, the largest step that the order-2 maximum degree info[11] stabilises during
     * start-up.
     */
    double hstart(double sigma1) {
        // Set the initial stepsize
        double hh;        // initial stepsize (output)

        double etat;    //norm (dy,y)
        double etae;    //norm for std
        double beta;    //longest secondary step
        double rmmax;   //maximal degree

        int i;
        for (i = 1; i <= n; i++) {
            yxe[i] = y[i] + dy[i] / sigma1;
        }
        ftool.f(yxe);
        info[7]++;         //# function evaluations

        etat = 0.;
        etae = 0.;
        double help;
        for (i = 1; i <= n; i++) {
            help = y[i];
            etat = etat + help * help;
            help = yxe[i] - dy[i];
            etae = etae + help * help;
        }
        etat = tol + tol * Math.sqrt(etat / n);
        // apr keeps the divisor positive when f does not change locally.
        etae = Math.sqrt(etae / n) / sigma1 + apr;
        hh = Math.sqrt(etat / etae) / sigma1 / 10.;

        rmmax = info[11];
        // Same start-up bound (0.03*m + 0.44)*m^2 that mindeg uses; for example info[11] = 5 gives
        // 0.59*25 = 14.75.
        beta = (0.03 * rmmax + 0.44) * rmmax * rmmax;

        if (hh > beta / sigma1)
            hh = beta / sigma1;

        if(Double.isNaN(hh)) {
            logger.warn("NaN step "+hh);
        }
        return hh;
    }

    /**
     * Rescales the history to a new step alfa*h by quadratic Lagrange interpolation through y2, y1
     * and y, taken as nodes nu = 0, 1 and 2. The new y1 sits at nu = 2 - alfa and the new y2 at nu
     * = 2 - 2*alfa, one and two new steps behind x. It then refreshes dy1 = f(y1) and zeroes
     * info[14], which makes newh refuse growth for the next steps.
     */
    void inter1(double alfa) {
        //     interpolate to new stepsize    x1,x2:=x1/a,x2/a^2
        //
        double nu;        // intermediate
        double c12, c11, c10, c22, c21, c20;     //interpolation coeffiens
        int i;
        // Old values are copied first because y1 and y2 are overwritten in the same pass.
        double cy0 = 0;        //some help reals to avoid overwrites
        double cy1,cy2;        //some help reals to avoid overwrites
        //.. interpolation coeffiens
        nu = 2. - alfa;
        // Example alfa = 0.5: nu = 1.5 gives c12 = -0.125, c11 = 0.75, c10 = 0.375, which sum to 1
        // as every set of these weights does.
        c12 = (nu - 1.) * (nu - 2.) / 2.;
        c11 = nu * (2. - nu);
        c10 = nu * (nu - 1.) / 2.;

        nu = 2. - 2. * alfa;
        c22 = (nu - 1.) * (nu - 2.) / 2.;
        c21 = nu * (2. - nu);
        c20 = nu * (nu - 1.) / 2.;
        //.. the interpolation process
        for (i = 1; i <= n; i++) {
            cy0 = y[i];
            cy1 = y1[i];
            cy2 = y2[i];
            y1[i] = c12 * cy2 + c11 * cy1 + c10 * cy0;
            dy1[i] = y1[i];
            y2[i] = c22 * cy2 + c21 * cy1 + c20 * cy0;
        }

        ftool.f(dy1);
        info[7]++;
        info[14] = 0;

        return;

    }

    /**
     * Uses the same quadratic as inter1 to put into yxe the solution a steps behind x. Callers
     * pass a = (x - xe)/hold after x passes xe, so yxe ends up at xe. For example x = 10, xe =
     * 9.5, hold = 1 gives nu = 1.5 and weights -0.125, 0.75, 0.375 on y2, y1 and y.
     */
    void inter2(double a) {
        //     interpolate to final step
        //
        double nu;        // intermediate
        double c12, c11, c10;        // interpolation coeffiens
        int i;

        //.. interpolation coeffiens
        nu = 2. - a;
        c12 = (nu - 1.) * (nu - 2.) / 2.;
        c11 = nu * (2. - nu);
        c10 = nu * (nu - 1.) / 2.;
        //.. the interpolation process
        for (i = 1; i <= n; i++) {
            yxe[i] = c12 * y2[i] + c11 * y1[i] + c10 * y[i];
        }
        return;

    }

    /**
     * Sets info[10] and info[11] from e = tol/apr by scanning q from the top index down. info[10]
     * is one more than the first index with q[j] <= e, and info[11] is one more than the first
     * index, from 10 down, with 100*q[j] <= e. If no index fits, iflag = 2. Example tol = 1e-4: e
     * = 1e10; q[11] = 1e9 fits, so info[10] = 12; 100*q[10] = 2e10 does not fit but 100*q[9] = 3e9
     * does, so info[11] = 10.
     */
    void maxdeg() {
        // determines maxima degree of the method
        double[] q = {0., 0.3E2, 0.1E3, 0.7E3, 0.4E4, 0.3E5, 0.2E6,
                0.9E6, 0.5E7, 0.3E8, 0.2E9, 0.1E10};
        double e;        // convergence parameter
        //
        int i, j;
        boolean finish;        //conditionals flow control

        e = tol / apr;
        i = 1;
        finish = false;
        do {
            i = i + 1;
            // j = 13 - i maps i = 2..12 onto q indices 11 down to 1.
            j = 13 - i;
            if (q[j] <= e) finish = true;
        } while ((!finish) && (i != 12));
        if (!finish)
            iflag = 2;       //  2 no sufficient maxdeg
        if (finish) {    //      maxdeg found
            info[10] = 14 - i;       //  10 minimal maxdeg

            finish = false;
            // Starting at i = 2 makes the first index tested 10, so info[11] stays at most 11.
            i = 2;

            do {
                i = i + 1;
                j = 13 - i;
                if (100. * q[j] <= e) finish = true;
            } while ((!finish) && (i != 12));

            if (!finish) {
                iflag = 2;
                return;
            }
            info[11] = 14 - i;
        }

        return;
    }

    /**
     * Chooses the smallest degree m >= 2 whose stability bound betac*m^2/sigma1 covers hh, capped
     * at the current order's maximum degree, and stores it in info[9]. During start-up betac =
     * 0.03*m + 0.44; afterwards it is 5.15 for order 1 and 2.29 for order 2, the constants hmax
     * uses. Example order 2 with hh*sigma1 = 50: 2.29*m^2 is 9.16, 20.6, 36.6 and 57.3 for m = 2
     * to 5, so m = 5.
     */
    void mindeg(double hh, double sigma1) {
        // Determine minimal degree for current stepsize

        double rm, betac;        // help doubles

        int m, mmax;        // help counters
        boolean start, finish;       // help logical

        // info[12] + 9 selects info[10] for order 1 and info[11] for order 2.
        int l=info[12] + 9;
        mmax = info[l];         //    maxdeg
        start = (info[13] < 2);    //    start of integration
        betac = 0.;
        if (!start) betac = 5.15 + 2.86 * (1.0 - info[12]);

        m = 1;
        finish = false;

        do {
            m = m + 1;
            rm = m;
            if (start) betac = 0.03 * rm + 0.44;

            if (hh <= betac * rm * rm / sigma1) finish = true;
        } while (!finish && (m < mmax));
        if (!finish) m = mmax;     //condition never fulfilled, take maximal degree
        info[9] = m;

        return;

    }

    /**
     * Returns alfa, the ratio of new to old step, and sets the field h whenever alfa is not 1. The
     * raw factor (eps/error)^(1/(order+1)) is divided by 2 for order 1 or by 1.6 for order 2.
     * Changes within 10 percent are ignored, and the result is clipped to [0.1, 3] and to
     * hmax[order]. Example order 2 with eps/error = 8: 8^(1/3) = 2, and 2/1.6 = 1.25, so h =
     * 1.25*hold.
     */
    double newh(double epserr, double hold, double[] hmax) {
        // Determine new stepsize
        double alfa ;        // factor determining new step
        int order;        // order of method

        alfa = 1.;

        // no step increase within the first steps after a change
        if ((info[14] < 3) && (epserr > 1.)) return alfa;

        order = info[12];
        // A zero error makes eps/error infinite, and the factor is then clipped to 3.
        alfa = powerab(epserr, 1. / (order + 1));

        alfa = alfa / (2. - (order - 1) * .4);

        if ((alfa > 0.9) && (alfa < 1.1)) alfa = 1.;
        if (alfa != 1.) {
            if (alfa > 3.) alfa = 3.; //not too big
            if (alfa < 0.1) alfa = 0.1; //, not too small
            h = hold * alfa;         //newstep
            if (h > hmax[order]) h = hmax[order];  //not bigger than maxest
            // alfa is recomputed so that callers rescaling the history with inter1 use the clipped
            // ratio.
            alfa = h / hold;
        }

        return alfa;
    }

    /**
     * Scratch slices copied from d, allocated on the first param call.
     */
    double[] p = null;
    double[] s = null;

    /**
     * Read by param in blocks, with index 0 unused: each set holds, for each degree m = 2..12, a
     * run of m + 1 values, 88 values per set. The sets start at 1, 89, 177, 265 and 353 and serve
     * p for order 1, s for order 1, p for order 2, s for order 2, and s for start-up.
     */
    final double d[] = {0., 0.54545454545454E+00, 0.32974222139503E+00,
            0.15874540963720E-01, 0.54545454545454E+00,
            0.32957779372404E+00, 0.18807742712872E-01,
            0.26931406295668E-03, 0.54545454545454E+00,
            0.32959633626966E+00, 0.19843848141588E-01,
            0.38370516974646E-03, 0.23214008199836E-05,
            0.54545454545454E+00, 0.32940480780399E+00,
            0.20289622974884E-01, 0.43922728369494E-03,
            0.38881393659393E-05, 0.12058633806519E-07,
            0.54545454545454E+00, 0.32915730747582E+00,
            0.20529934599533E-01, 0.47014565070180E-03,
            0.48729959290595E-05, 0.23293337843875E-07,
            0.41768893290961E-10, 0.54545454545454E+00,
            0.32940290556199E+00, 0.20695785946957E-01,
            0.48959305208277E-03, 0.55250561672575E-05,
            0.32042572866540E-07, 0.92217187087773E-10,
            0.10431596770258E-12, 0.54545454545454E+00,
            0.32904622047855E+00, 0.20769127247467E-01,
            0.50144873108237E-03, 0.59538312498493E-05,
            0.38413639404624E-07, 0.13735161731261E-09,
            0.25579038177072E-12, 0.19355325549260E-15,
            0.54545454545454E+00, 0.32902403825404E+00,
            0.20835887364795E-01, 0.51019371265378E-03,
            0.62671263848834E-05, 0.43273294211670E-07,
            0.17557956622083E-09, 0.41529099936815E-12,
            0.52977760638010E-15, 0.28162396623902E-18,
            0.54545454545454E+00, 0.32900701770523E+00,
            0.20847709891773E-01, 0.51474022625718E-03,
            0.64655444450446E-05, 0.46694681553560E-07,
            0.20545752812528E-09, 0.55985683650846E-12,
            0.92238940881933E-15, 0.84171480799272E-18,
            0.32655765072494E-21, 0.54545454545454E+00,
            0.32923047518706E+00, 0.20942105514450E-01,
            0.52155114179973E-03, 0.66698403229501E-05,
            0.49787290971999E-07, 0.23175109073032E-09,
            0.69290153772379E-12, 0.13309584971259E-14,
            0.15876152476718E-17, 0.10702794409632E-20,
            0.31159779644428E-24, 0.54545454545454E+00,
            0.32888824622955E+00, 0.20930564082556E-01,
            0.52398048369937E-03, 0.67865318951772E-05,
            0.51892263386503E-07, 0.25160762750795E-09,
            0.80319349035922E-12, 0.17105594522426E-14,
            0.24063258323529E-17, 0.21467888957759E-20,
            0.11002739569540E-23, 0.24672233557657E-27,
            0.45454545454545E+00, 0.39753050587769E+00,
            0.19106034236683E-01, 0.45454545454545E+00,
            0.39769493354868E+00, 0.22675100922608E-01,
            0.32438614977749E-03, 0.45454545454545E+00,
            0.39767639100306E+00, 0.23921246939481E-01,
            0.46221334545758E-03, 0.27945492539796E-05,
            0.45454545454545E+00, 0.39786791946874E+00,
            0.24509754044867E-01, 0.53071848010798E-03,
            0.47002589400275E-05, 0.14585303356181E-07,
            0.45454545454545E+00, 0.39811541979691E+00,
            0.24864589588956E-01, 0.56998860293388E-03,
            0.59138340603510E-05, 0.28300608926316E-07,
            0.50812598486162E-10, 0.45454545454545E+00,
            0.39786982171073E+00, 0.25000002282553E-01,
            0.59148858437864E-03, 0.66757562996758E-05,
            0.38720468964770E-07, 0.11144761163396E-09,
            0.12608153728000E-12, 0.45454545454545E+00,
            0.39822650679417E+00, 0.25183525013803E-01,
            0.60880314013113E-03, 0.72358433014328E-05,
            0.46725317100106E-07, 0.16719594503501E-09,
            0.31157527742621E-12, 0.23590370482110E-15,
            0.45454545454545E+00, 0.39824868901869E+00,
            0.25265819897767E-01, 0.61910411544859E-03,
            0.76074711148850E-05, 0.52536344101559E-07,
            0.21317642667569E-09, 0.50421345500406E-12,
            0.64317688539028E-15, 0.34187163161474E-18,
            0.45454545454545E+00, 0.39826570956750E+00,
            0.25287844091655E-01, 0.62494425734623E-03,
            0.78540296938450E-05, 0.56743151456408E-07,
            0.24973869169769E-09, 0.68066567167935E-12,
            0.11216260688042E-14, 0.10236802978533E-17,
            0.39720657964596E-21, 0.45454545454545E+00,
            0.39804225208567E+00, 0.25341708058167E-01,
            0.63151501325496E-03, 0.80807554649258E-05,
            0.60354664402269E-07, 0.28111642092611E-09,
            0.84106334638657E-12, 0.16167280397671E-14,
            0.19299941789907E-17, 0.13021732956413E-20,
            0.37944453664700E-24, 0.45454545454545E+00,
            0.39838448104318E+00, 0.25416762495946E-01,
            0.63697712076076E-03, 0.82551983508228E-05,
            0.63149729888770E-07, 0.30629858708888E-09,
            0.97808681916440E-12, 0.20836563130596E-14,
            0.29320679574331E-17, 0.26166497017204E-20,
            0.13415328284784E-23, 0.30092796196223E-27,
            -0.58064516129032E+00, -0.21559395174672E+00,
            -0.30544696579492E-01, -0.58064516129032E+00,
            -0.19115223031554E+00, -0.29473834786102E-01,
            -0.10066347258135E-02, -0.58064516129032E+00,
            -0.18233307297138E+00, -0.28236544473632E-01,
            -0.12030039601232E-02, -0.15208008334815E-04,
            -0.58064516129032E+00, -0.17833069941496E+00,
            -0.28475246894827E-01, -0.14606302030482E-02,
            -0.29964111364600E-04, -0.21343804115613E-06,
            -0.58064516129032E+00, -0.17610367098315E+00,
            -0.28260676645090E-01, -0.15322458810336E-02,
            -0.36586320114212E-04, -0.39867529427935E-06,
            -0.16226665135199E-08, -0.58064516129032E+00,
            -0.17483390114911E+00, -0.27741186226246E-01,
            -0.14815956989918E-02, -0.36301045393729E-04,
            -0.44685007550778E-06, -0.26875584507281E-08,
            -0.62831231083352E-11, -0.58064516129032E+00,
            -0.17396071288671E+00, -0.28684134226593E-01,
            -0.17432495919146E-02, -0.50845860092993E-04,
            -0.79137773126678E-06, -0.67374753547729E-08,
            -0.29589252318632E-10, -0.52416294063507E-13,
            -0.58064516129032E+00, -0.17339878373842E+00,
            -0.28044727272007E-01, -0.16253143532453E-02,
            -0.45810065724231E-04, -0.71155788003856E-06,
            -0.64049072748140E-08, -0.33259355915939E-10,
            -0.92392278190522E-13, -0.10625147968957E-15,
            -0.58064516129032E+00, -0.17144173377009E+00,
            -0.28015092938518E-01, -0.16157222373633E-02,
            -0.46227724829057E-04, -0.75479222345544E-06,
            -0.74894835017511E-08, -0.45979053535837E-10,
            -0.17060137796770E-12, -0.35056663086597E-15,
            -0.30628886618191E-18, -0.58064516129032E+00,
            -0.17300284166294E+00, -0.27328009024214E-01,
            -0.15056021545051E-02, -0.41367453292114E-04,
            -0.65884289780074E-06, -0.65536146317341E-08,
            -0.42091025159364E-10, -0.17479977056317E-12,
            -0.45368406820998E-15, -0.66928703208412E-18,
            -0.42844311155752E-21, -0.58064516129032E+00,
            -0.17229366960984E+00, -0.28800272381574E-01,
            -0.18596174430420E-02, -0.59976978730906E-04,
            -0.11090566945359E-05, -0.12745935692238E-07,
            -0.95158694657869E-10, -0.46969406476975E-12,
            -0.15218064136528E-14, -0.31130952108508E-17,
            -0.36466961532119E-20, -0.18644934368193E-23,
            0.15806451612903E+01, 0.15059165323919E+01,
            0.16978945451019E+00, 0.15806451612903E+01,
            0.14814748109607E+01, 0.19316031414798E+00,
            0.62334163398843E-02, 0.15806451612903E+01,
            0.14726556536165E+01, 0.20074218117966E+00,
            0.86336976630508E-02, 0.11558084587197E-03,
            0.15806451612903E+01, 0.14686532800601E+01,
            0.20498325715728E+00, 0.99938118863291E-02,
            0.19922348036296E-03, 0.13919201448922E-05,
            0.15806451612903E+01, 0.14664262516283E+01,
            0.20699571533935E+00, 0.10680275405545E-01,
            0.24933405067263E-03, 0.26855039111666E-05,
            0.10854850713601E-07, 0.15806451612903E+01,
            0.14651564817943E+01, 0.20774599475456E+00,
            0.10971861052267E-01, 0.27524368830002E-03,
            0.35403656934423E-05, 0.22575321236761E-07,
            0.56574487882585E-10, 0.15806451612903E+01,
            0.14642832935319E+01, 0.20956213101730E+00,
            0.11509566107375E-01, 0.31097988163828E-03,
            0.45630986133302E-05, 0.37079641130883E-07,
            0.15682590950194E-09, 0.26933430035588E-12,
            0.15806451612903E+01, 0.14637213643836E+01,
            0.20948465321101E+00, 0.11536416747709E-01,
            0.31784614870548E-03, 0.49116720047009E-05,
            0.44528196080481E-07, 0.23505328331393E-09,
            0.66870118493809E-12, 0.79239438466385E-15,
            0.15806451612903E+01, 0.14617643144152E+01,
            0.21141206884584E+00, 0.11805056288024E-01,
            0.33440743994479E-03, 0.54414235293880E-05,
            0.53918086434111E-07, 0.33075450191903E-09,
            0.12264057386754E-11, 0.25181064036724E-14,
            0.21977616072810E-17, 0.15806451612903E+01,
            0.14633254223081E+01, 0.20916387703869E+00,
            0.11579454550239E-01, 0.32857305529008E-03,
            0.54458388015784E-05, 0.56371977519294E-07,
            0.37545083692440E-09, 0.16091005950325E-11,
            0.42884398776166E-14, 0.64665832685414E-17,
            0.42148457924105E-20, 0.15806451612903E+01,
            0.14626162502550E+01, 0.21134531244915E+00,
            0.12108121568554E-01, 0.35894153745450E-03,
            0.62664422624671E-05, 0.69193362616297E-07,
            0.50195179261835E-09, 0.24253292036317E-11,
            0.77310365461803E-14, 0.15613921810526E-16,
            0.18102819599155E-19, 0.91776107476727E-23,
            0.10000000000000E+01, 0.10000000000000E+01,
            0.50000000000000E+00, 0.10000000000000E+01,
            0.10000000000000E+01, 0.50000000000000E+00,
            0.63304085000000E-01, 0.10000000000000E+01,
            0.10000000000000E+01, 0.50000000000000E+00,
            0.79027358000000E-01, 0.37089254000000E-02,
            0.10000000000000E+01, 0.10000000000000E+01,
            0.50000000000000E+00, 0.85605575000000E-01,
            0.56773923000000E-02, 0.12758716000000E-03,
            0.10000000000000E+01, 0.10000000000000E+01,
            0.50000000000000E+00, 0.89018496000000E-01,
            0.67947003000000E-02, 0.23143226000000E-03,
            0.28983880000000E-05, 0.10000000000000E+01,
            0.10000000000000E+01, 0.50000000000000E+00,
            0.91025408000000E-01, 0.74822425000000E-02,
            0.30567580000000E-03, 0.60720010000000E-05,
            0.46793230000000E-07, 0.10000000000000E+01,
            0.10000000000000E+01, 0.50000000000000E+00,
            0.92308224000000E-01, 0.79335426000000E-02,
            0.35849723000000E-03, 0.88001610000000E-05,
            0.11108474000000E-06, 0.56487790000000E-09,
            0.10000000000000E+01, 0.10000000000000E+01,
            0.50000000000000E+00, 0.93178948000000E-01,
            0.82451157000000E-02, 0.39680345000000E-03,
            0.11000301000000E-04, 0.17552367000000E-06,
            0.14976734000000E-08, 0.52933110000000E-11,
            0.10000000000000E+01, 0.10000000000000E+01,
            0.50000000000000E+00, 0.93797465000000E-01,
            0.84690176000000E-02, 0.42524183000000E-03,
            0.12746945000000E-04, 0.23355062000000E-06,
            0.25642831000000E-08, 0.15495967000000E-10,
            0.39628080000000E-13, 0.10000000000000E+01,
            0.10000000000000E+01, 0.50000000000000E+00,
            0.94252811000000E-01, 0.86352191000000E-02,
            0.44683802000000E-03, 0.14135170000000E-04,
            0.28359079000000E-06, 0.36242802000000E-08,
            0.28591262000000E-10, 0.12691526000000E-12,
            0.24249737000000E-15, 0.10000000000000E+01,
            0.10000000000000E+01, 0.50000000000000E+00,
            0.94597848000000E-01, 0.87619296000000E-02,
            0.46357872000000E-03, 0.15246910000000E-04,
            0.32599754000000E-06, 0.46107927000000E-08,
            0.42819928000000E-10, 0.25110371000000E-12,
            0.84319465000000E-15, 0.12357105000000E-17};

    /**
     * Fills c, la and b for degree m = info[9] and order info[12] from d. After start-up (info[13]
     * >= 2) it combines the p and s slices into multistep coefficients, including the history
     * weights b[1] and b[2]. During start-up it reads only the start-up slice and zeroes every c
     * and b, which turns step into a one-step scheme that ignores the history.
     */
    void param(double[] c, double[] la, double[] b) {
        if (p == null) {
            p = M3rkarrays.getM3rk15ar();
            s = M3rkarrays.getM3rk15ar();
        }
        int m1, m2, mm;
        int m1pj, m2pj;
        int j;
        int order;           //     order of method
        int mp1mj, mp2mj;       //  help integers
        double dd, e;
        //      INITIALIZE

        order = info[12];
        int m=info[9];
        if (info[13] >= 2) {
            //
            //  COMPUTE PARAMETERS  (first order)
            //
            //Position in corresponding D-array
            m1 = 176 * (order - 1) + m * (m + 1) / 2 - 3;
            m2 = 88 + m1;
            mm = m + 1;
            for (j = 1; j <= mm; j++) {
                m1pj = m1 + j;
                m2pj = m2 + j;
                p[j] = d[m1pj];
                s[j] = d[m2pj];
            }

            // Only three values were copied, so index 4 could still hold a larger degree's value;
            // it is cleared before e reads it.
            if (m <= 2) {
                p[4] = 0.;
                s[4] = 0.;
            }

            // dd equals the final-stage weight d used by step: 1.375 for order 1 and 0.775 for
            // order 2.
            dd = 5.5 / 4. - 3. / 5. * (order - 1);

            e = p[2] + 2. * (-p[3] + p[4] + s[4]);
            c[m] = (e / dd - Math.pow(((dd - 1.0 / 2.0) / dd), 2.0)) / (2. + e);

            la[m] = 1. / dd - c[m];
            la[m - 1] = s[3] / la[m];
            c[m - 1] = p[3] / la[m];
            b[1] = (p[2] - c[m]) / la[m];
            b[2] = p[1];
            if (m <= 2) return;
            mm = m - 2;
            // Stages 1..m-2 take ratios read from the top of the slice downward; for example m =
            // 4, j = 1 gives c[1] = p[5]/s[4] and la[1] = s[5]/s[4].
            for (j = 1; j <= mm; j++) {
                mp2mj = m + 2 - j;
                mp1mj = m + 1 - j;
                c[j] = p[mp2mj] / s[mp1mj];
                la[j] = s[mp2mj] / s[mp1mj];
            }

        } else {
            //
            //  COMPUTE PARAMETERS  (one high order processor)
            //
            m1 = 352 + m * (m + 1) / 2 - 3;
            mm = m + 1;
            for (j = 1; j <= mm; j++) {
                m2pj = m1 + j;
                s[j] = d[m2pj];
            }
            b[1] = 0.;
            b[2] = 0.;
            c[m] = 0.;
            // The last stage takes the slice's first entry; the earlier stages use ratios as in
            // the branch above.
            la[m] = s[1];
            //
            mm = m - 1;
            for (j = 1; j <= mm; j++) {
                mp2mj = m + 2 - j;
                mp1mj = m + 1 - j;
                la[j] = s[mp2mj] / s[mp1mj];
                c[j] = 0.;
            }
        }

        return;

    }

    /**
     * Nonlinear power iteration for the spectral radius of f's Jacobian near y. It starts from a
     * random relative perturbation of size tollip = 1e-10 (absolute for components below 1, so
     * decayed components still carry their stiff modes) and takes ratios of differences of f to
     * the distance norm0. Each new point steps norm0 from dy along the last difference of f. On
     * entry dy must hold f(y), which is copied to yxe.
     */
    void powerm() {
        // power method with coeffiens
        int maxit = 100;        // maximum number of power iterations
        boolean converged;    // iteration has converged type boolean
        double tollip;        // tolerance of the power method
        double sigm, sigm1;        // sigma spectral norm
        double ra, norm, s0, s1, norm0;      // help doubles
        int k, i;

        // A value of 3 becomes 1, which makes later callers skip the power method.
        if (info[2] == 3) info[2] = 1;
        converged = false;
        info[15] = 0;
        tollip = 10000. * apr;
        sigm = 0.;
        s0 = 0.;
        for (i = 1; i <= n; i++) {
            ra = 2. * Ran.ran3() - 1;
            // yxe keeps f(y), so the first ratio compares f at y with f at the perturbed point.
            yxe[i] = dy[i];
            if (Math.abs(y[i]) < 1.) dy[i] = y[i] + ra * tollip;
            else
                dy[i] = y[i] * (1. + tollip * ra);
            dy1[i] = dy[i];

            s0 = s0 + dy[i] * dy[i];
        }

        // norm0 is the distance assumed between compared points; the floor keeps it positive when
        // y is zero.
        norm0 = tollip * Math.sqrt(s0);
        if (norm0 < tollip) norm0 = tollip;
        //
        ftool.f(dy1);
        info[7]++;       //# function evaluations
        info[8]++;         //# function evaluations

        k = 0;
        do {
            ++k;
            if (k > maxit) {
                iflag = 3;
            } else {
                s0 = 0.;
                for (i = 1; i <= n; i++) {
                    s1 = yxe[i] - dy1[i];
                    s0 = s0 + s1 * s1;
                }
                norm = Math.sqrt(s0);

                sigm1 = sigm;
                sigm = norm / norm0;

                // With no prior estimate, the third iterate becomes the reference in sigma[2].
                // With one, an iterate at least 90 percent of the reference converges at once and
                // sigma[1] keeps its old value; otherwise the reference is lowered and the prior
                // estimate dropped.
                if ((k == 3) && (Math.abs(sigma[1]) <= 1E-60)) {
                    sigma[2] = sigm;
                }
                if ((k > 2) && !(Math.abs(sigma[1]) <= 1E-60)) {
                    if (sigm >= 0.9 * sigma[2]) {
                        converged = true;
                    } else {
                        sigma[2] = sigm;
                        sigma[1] = 0.;
                    }
                }

                // The negated test also passes when the quotient is NaN because sigm is 0. On
                // convergence sigma[1] gets a 10 percent margin: sigm = 200 gives 220.
                if (!converged && (k > 4) && !(Math.abs(sigm1 - sigm) / sigm > 1E-3)) {
                    // a system that does not change (all derivatives zero) has radius 0; apr keeps the
                    // step bounds, which divide by it, finite
                    sigma[1] = Math.max(1.1 * sigm, apr);
                    converged = true;
                } else {
                    for (i = 1; i <= n; i++) {
                        // The difference of f values is scaled by 1/sigm to length norm0 and added
                        // to the fixed point dy to give the next point.
                        yxe[i] = dy[i] + (yxe[i] - dy1[i]) / sigm;
                    }
                    ftool.f(yxe);
                    info[7] = info[7] + 1;
                    info[8] = info[8] + 1;
                }
            }

        } while (!((k > maxit) || converged));

        //       power method is converged or maxit its are possed
        for (i = 1; i <= n; i++) {
            // Restores dy = f(y), which step and hstart read, after the loop used dy as the
            // perturbed point.
            dy[i] = y[i];
        }
        ftool.f(dy);

        info[7]++;      //# function evaluations
        info[8]++;      //# function evaluations

        // When no step has been taken yet in this run, dy1 = f(y1) is refreshed too.
        if (info[13] == 0) {
            for (i = 1; i <= n; i++) {
                dy1[i] = y1[i];
            }

            ftool.f(dy1);

            info[7]++;   //# function evaluations
            info[8]++;   //# function evaluations
        }

        return;
    }

    /**
     * Callers pass hold, the step just taken. The new dy = f(y) is what the next step and hstart
     * read, and dy1 takes the old dy, that is f at the new y1.
     */
    void shift(double hh) {
        //    increment x by hh and shift the data array
        int i;

        for (i = 1; i <= n; i++) {
            y2[i] = y1[i];
            y1[i] = y[i];
            y[i] = yxe[i];
            dy1[i] = dy[i];
            dy[i] = y[i];

        }

        ftool.f(dy);

        info[7]++;       //# function evaluations
        x = x + hh;
        return;

    }

    /**
     * Computes into yxe one step of degree m = info[9], starting from dy = f(y). Stages 1..m-2 set
     * yxe = y + h*c[j]*f(y1) + h*la[j]*f(previous stage), and each is replaced by its f value;
     * stage m-1 adds the history weight b[1] on y1. The last stage blends y, y1 and y2, with
     * weight d on the new part and 1 - d on y2. It makes m - 1 f evaluations, and shift adds one
     * more.
     */
    void step(double[] c, double[] la, double[] b) {
        //
        // one integration step
        //
        double d, d1,bm1, bm11, hc, hla;        // help double
        int m, mm, i, j;

        m = info[9];    //    degree
        d = 1.375 - 3. / 5. * (info[12] - 1);
        // During start-up d = 1 drops the y2 term, and param has zeroed c and b, so the history,
        // zeros at first, is not used.
        if (info[13] < 2) d = 1.0;

        for (i = 1; i <= n; i++) {
            yxe[i] = dy[i];
        }

        // For m = 2 no inner stage runs, and stage m-1 works on f(y) directly.
        if (m != 2) {
            mm = m - 2;
            for (j = 1; j <= mm; j++) {
                hc = h * c[j];
                hla = h * la[j];
                for (i = 1; i <= n; i++) {
                    yxe[i] = y[i] + hc * dy1[i] + hla * yxe[i];
                }
                ftool.f(yxe);
                info[7]++;      //# function evaluations
            }
        }
        bm1 = b[1];
        bm11 = 1.0 - bm1;
        hc = h * c[m - 1];
        hla = h * la[m - 1];
        //      yxe=b1*y1+(1-b1)*y+hc*dy1+hla*yxe
        for (i = 1; i <= n; i++) {
            yxe[i] = bm11 * y[i] + bm1 * y1[i] + hc * dy1[i] + hla * yxe[i];
        }

        d1 = 1.0 - d;
        bm1 = b[2] * d;
        bm11 = (1.0 - b[2]) * d;
        hc = h * c[m] * d;
        hla = h * la[m] * d;
        ftool.f(yxe);
        //
        info[7] = info[7] + 1;       //# function evaluations

        // yxe here holds f of stage m-1, and each component is read before it is overwritten.
        for (i = 1; i <= n; i++) {
            yxe[i] = bm11 * y[i] + bm1 * y1[i] + d1 * y2[i] + hc * dy1[i] + hla * yxe[i];
        }
        return;
    }

    /**
     * Forward Euler for the stretching tool: each step evaluates dy = f(y) and chooses h so that
     * no component moves by more than 0.02*dz. The last step is cut to end at xe, and the loop
     * stops once x is within 10 units of xe; yxe then gets y at that x without interpolation. y1
     * and dy1 keep the previous point and its derivative.
     */
    void explicit_integration() {
        double dxrad = ftool.dz;
        int istep = 0;
        do {
            for (int i = 1; i <= n; i++) {
                dy[i] = y[i];
            }

            ftool.f(dy);

            // largest absolute derivative
            double radius = 0.;
            for (int i = 1; i <= n; i++) {
                if (Math.abs(dy[i]) > radius) {
                    radius = Math.abs(dy[i]);
                }
            }
            // Example: dz = 100 and a largest |dy| of 0.5 give h = 4. With every derivative zero
            // and dz positive, h is infinite, and the clipping below turns it into the rest of the
            // interval.
            h = 0.02 * dxrad / radius;


            double xend = x + h;
            if (xend > xe) {
                xend = xe;
                h = xend - x;
            }

            if ((istep % 1) == 0) {
                // Progress as the fraction x/xe, logged on every step at info level.
                logger.info("relative at: " + (x / xe) + " " + x + " " + xe + " with h" + h);
            }

            for (int i = 1; i <= n; i++) {
                y1[i] = y[i];
                y[i] = y[i] + dy[i] * h;
                dy1[i] = dy[i];
            }

            istep++;
            x = x + h;


        } while (!(x >= (xe - 10)));

        for (int i = 1; i <= n; i++) {
            yxe[i] = y[i];
        }
        return;
    }

    /**
     * Filled by param and kept across calls, so an unchanged degree reuses them.
     */
    double[] b = M3rkarrays.getM3rk2ar();
    /**
     * hmax[order] is the largest step the maximum degree of that order stabilises:
     * 5.15*info[10]^2/sigma[1] or 2.29*info[11]^2/sigma[1].
     */
    double[] hmax = M3rkarrays.getM3rk2ar();
    /**
     * One-element out-parameters for estima.
     */
    double[] epsArray=new double[1];
    double[] errorArray=new double[1];
    double[] c=M3rkarrays.getM3rk15ar();
    double[] la=M3rkarrays.getM3rk15ar();

    /**
     * On the first call it evaluates f(y), estimates the spectral radius with powerm and takes a
     * start step from hstart; later calls only refresh hmax. The first two steps build the y1/y2
     * history without error control, and from the third on estima decides whether shift accepts
     * the step or inter1 shrinks it. mindeg rechooses the degree whenever the step changes. It
     * returns once x passes xe, with yxe interpolated to xe, or when iflag becomes 1 or 2 or
     * powerm fails.
     */
    void m3rk_integration() {

        double hold; //old step size
        double alfa, eps, error;  //method dependent parameters
        boolean m3rkfail;
        int i;
        boolean test;
        hold = 0.0;
        int mold;
        eps = 0.0;
        error = 0.0;
        m3rkfail = false;
        //
        if ((info[1] == 0) || (x < xe)) {
            iflag = 0;
            maxdeg();

            if (iflag == 2) {   // no sufficient maxi degree
                return;
            }

            //     DEGREE CONTROL
            info[9] = 0;

            int reject;

            if (info[1] != 0) {      // integration already started
                reject = 0;
                hold = h;
                // A continuing run refreshes hmax from the stored sigma[1] without a new power
                // method.
                if ((Math.abs(sigma[1])) < 1.0E-60)
                    logger.warn("spetral radius very small "+sigma[1]);

                hmax[1] = 5.15 * info[10] * info[10] * 1.0 / sigma[1];
                hmax[2] = 2.29 * info[11] * info[11] * 1.0 / sigma[1];
            } else {        // start of integration
                info[1] = 1;
                reject = 0;
                for (i = 4; i <= 8; i++) {
                    info[i] = 0;
                }
                for (i = 13; i <= 15; i++) {
                    info[i] = 0;
                }
                // Start-up runs at order 2; order 1 is tried only when the step sticks at hmax[2].
                info[12] = 2;          //    start, first or second order

                //      INITIALIZATION
                for (i = 1; i <= n; i++) {
                    // y1, y2 and dy1 start as zeros; the start-up coefficients give them no
                    // weight.
                    dy[i] = y[i];
                    dy1[i] = 0.;
                    y1[i] = 0.;
                    y2[i] = 0.;
                }

                ftool.f(dy);

                info[7]++;              //# function evaluations

                // When info[2] is 1 there is no powerm call, and sigma[1] is used as it stands.
                test = info[2] == 1;  //Branch based on info(2)

                if (!test) {
                    sigma[1] = 0.0;
                    powerm();
                    if (iflag != 3) {
                        test = true;
                    } else {
                        // ferror only logs, so test stays false and h, hold and hmin are not set
                        // here.
                        ferror("something wrong in POWERM1");
                    }
                }

                if (test) {
                    hmax[1] = 5.15 * info[10] * info[10] * 1.0 / sigma[1];
                    hmax[2] = 2.29 * info[11] * info[11] * 1.0 / sigma[1];
                    hmin = hstart(sigma[1]);
                    h = hmin;
                    hold = h;
                }
            }

            do {
                // param runs only when the degree changed; info[9] = 0 elsewhere forces that.
                mold = info[9];
                mindeg(h, sigma[1]);

                if (info[9] != mold) param(c, la, b);

                boolean loopexception;

                // A LoopException from the accept branch repeats this loop and skips mindeg and
                // param when neither the step nor the degree changed.
                do {
                    try {
                        loopexception = false;
                        do {
                            //              ****TEST MAXIMUN FUNCTION EVAL.  *****
                            if (info[7] >= info[3]) iflag = 1;

                            // The run stops with y at the last accepted point and x short of xe.
                            if (iflag == 1) return;

                            if (h < hmin) hmin = h;

                            step(c, la, b);

                            // info[13] counts steps since (re)start; from the third on, each
                            // result goes to error control instead of being accepted.
                            info[13]++;
                            info[4]++;
                            // m3rkfail here means only that the step needs estima, not that it
                            // failed.
                            m3rkfail = (info[13] >= 3);
                            if (!m3rkfail) {
                                shift(hold);
                                info[14]++;
                                info[15]++;
                            }
                        } while (!m3rkfail && (info[13] == 1));

                        // After the two unchecked steps, info[9] = 0 makes param switch to the
                        // multistep coefficients.
                        if (!m3rkfail) info[9] = 0;
                        if ((x >= xe) && !m3rkfail) inter2((x - xe) / hold);

                        if (m3rkfail) {
                            epsArray[0]=eps;
                            errorArray[0]=error;
                            estima(epsArray, errorArray);
                            eps=epsArray[0];
                            error=errorArray[0];
                            m3rkfail = false;

                            // A failed first checked step means the start-up history is
                            // unreliable: x and y go back two steps to y2, h shrinks tenfold and
                            // start-up repeats. Example h = 1 at x = 2: x returns to 0 and h
                            // becomes 0.1.
                            if (!(eps >= error) && (info[13] == 3)) {
                                // restart the integration two steps back with a smaller step
                                info[6]++;           //# method reductions
                                // The two discarded start-up steps and this one are counted as
                                // three rejections.
                                info[5] = info[5] + 3;
                                info[9] = 0;
                                info[13] = 0;
                                info[14] = 0;
                                info[15] = 0;

                                x = x - 2.0 * h;
                                h = h / 10.;

                                for (i = 1; i <= n; i++) {
                                    y[i] = y2[i];
                                    dy[i] = y[i];
                                }
                                ftool.f(dy);
                                info[7]++;      //# function evaluations

                                m3rkfail = false;
                                // continue reaches the tests of both enclosing loops and so
                                // returns to the outer loop, where mindeg runs for the new h.
                                continue;
                            }

                            // A rejection may come from a stale spectral radius, so it is
                            // re-estimated unless no step was taken since the last estimate.
                            if ((info[2] != 1) && (info[15] != 0) && !(eps >= error)) {
                                sigma[1] = 0.0;
                                powerm();

                                if (iflag == 3) {
                                    m3rkfail = true;
                                    ferror("powerm2 failed");
                                }
                                else {
                                    hmax[1] = 5.15 * info[10] * info[10] * 1.0 / sigma[1];
                                    hmax[2] = 2.29 * info[11] * info[11] * 1.0 / sigma[1];
                                }
                            }

                            if (!m3rkfail) {
                                hold = h;
                                // newh may change h, while hold keeps the step just used, which
                                // shift and the interpolation at xe need.
                                alfa = newh(eps / error, hold, hmax);

                                // Order 1 is dropped when the new step falls below hmax[2];
                                // info[9] = 0 then restores order 2 on the next line and forces
                                // param.
                                if ((info[12] == 1) && (h < hmax[2])) {
                                    info[9] = 0;
                                }
                                if (info[9] == 0) info[12] = 2;

                                // A NaN error fails this test and counts as a rejection, as in the
                                // negated tests above.
                                if (eps >= error) {
                                    // step accepted
                                    if ((info[14] >= 3) && (info[12] != 1) && (hold == hmax[2]) && (h == hmax[2])) {

                                        // When the step has stayed at hmax[2] for three steps,
                                        // order 1 is tried, with its bound hmax[1] from 5.15 and
                                        // info[10]. The error is re-estimated as a second
                                        // difference, order 1 is kept only if newh allows growth,
                                        // and h resumes at hmax[2].
                                        info[12] = 1;
                                        epsArray[0]=eps;
                                        errorArray[0]=error;
                                        estima(epsArray, errorArray);
                                        eps=epsArray[0];
                                        error=errorArray[0];
                                        alfa = newh(eps / error, hold, hmax);

                                        if (!(alfa > 1.0)) info[12] = 2;
                                        h = hmax[2];
                                        // Set to -1 so the increment after shift makes info[14] 0,
                                        // restarting newh's hold-back count.
                                        info[14] = -1;

                                        if (info[12] != 2) info[9] = 0;
                                    }
                                    shift(hold);
                                    reject = 0;

                                    info[14]++;
                                    info[15]++;
                                    // The radius is refreshed every 25 steps counted from the last
                                    // powerm, which resets info[15]; sigma[1] is not cleared
                                    // first, so powerm may converge early against its previous
                                    // value.
                                    if ((info[2] != 1) && (info[15] == 25)) {
                                        powerm();
                                        if (iflag == 3) {
                                            m3rkfail = true;
                                            ferror("powerm3 failed");
                                        }
                                        else {
                                            hmax[1] = 5.15 * info[10] * info[10] * 1.0 / sigma[1];
                                            hmax[2] = 2.29 * info[11] * info[11] * 1.0 / sigma[1];
                                        }
                                    }

                                    if (!m3rkfail) {
                                        // Past xe, yxe is interpolated to xe, and the history is
                                        // still rescaled for a later call that continues from this
                                        // x.
                                        if (x >= xe) {
                                            inter2((x - xe) / hold);
                                            if (h != hold) {
                                                inter1(alfa);
                                            }
                                            // The outer test then ends the run because x >= xe.
                                            continue;
                                        }
                                        if (h != hold) {
                                            inter1(alfa);
                                        }
                                        // With the same step and a valid degree, LoopException
                                        // repeats the inner loop directly.
                                        if ((h == hold) && (info[9] != 0)) {
                                            // keep the current degree and take the next step directly
                                            throw new LoopException("continue");
                                        }
                                    }
                                    // Otherwise control returns through mindeg for the changed
                                    // step or the cleared degree.
                                    continue;
                                }

                                // step rejected
                                reject++;
                                // info[5] counts all rejections, while reject counts consecutive
                                // ones.
                                info[5]++;
                                // Three rejections in a row restart the scheme at order 2 with a
                                // fresh start-up step from hstart, keeping y at the last accepted
                                // point.
                                if (reject == 3) {
                                    reject = 0;
                                    info[6]++;
                                    info[9] = 0;
                                    info[12] = 2;
                                    info[13] = 0;
                                    info[14] = 0;
                                    h = hstart(sigma[1]);
                                    hold = h;
                                    continue;
                                }
                                // Here eps/error < 1, so alfa is below 1 and at least 0.1, and the
                                // history shrinks to the smaller step before the retry.
                                inter1(alfa);
                            }
                        }
                    } catch (LoopException e) {
                        loopexception = true;
                    }

                } while (loopexception);

            } while (!m3rkfail && !(x >= xe));
        }
        else {
            // x already passed xe in an earlier call, so only yxe is interpolated back to xe,
            // using the last step h.
            inter2((x - xe) / h);
        }

    }

    public static void main(String[] args){

    }

    /**
     * Returns the realisation from the last dostep or dostepForward call, or the one given to
     * setGeom.
     */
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

    /**
     * Changes the scale between model time and x for later calls.
     */
    public void setFys(double fys) {
        this.fys = fys;
    }

    /**
     * Returns the Step passed to the most recent dostep or dostepForward call.
     */
    public Step getStepcon() {
        return stepcon;
    }

}
