package galmedex.model.model1d;

import galmedex.model.CellBC;
import galmedex.model.ModelBC;
import galmedex.model.ModelComponentContainer;
import galmedex.model.ModelGrid;
import galmedex.model.WellPerforation;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import taltelio.FractureProperties;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.properties.PropertyFactory;

/**
 * A radial grid of nx rings around a well at r = 0. Ring centre r[0] is r0; each next centre
 * lies dr*incFactor^i further out, the step capped at drmax. Component c of ring ir is entry
 * c*nx + ir + 1 of the state vector.
 */
public class Grid1D extends ModelGrid {

    private static final Logger logger = LoggerFactory.getLogger(Grid1D.class);

    private final int nx;
    private final double[] r;
    private double[] velx;
    private double[] oldtemp;
    /** time in seconds of the last updatePQ */
    private double timeSec = 0.0;

    public Grid1D(ModelComponentContainer gp, double starttime, int nx, double r0, double dr, double incFactor, double drmax) {
        super(gp, starttime);
        this.nx = nx;
        r = new double[nx];
        r[0] = r0;
        double step = dr;
        for (int i = 1; i < nx; i++) {
            r[i] = r[i - 1] + Math.min(step, drmax);
            step *= incFactor;
        }
        velx = new double[nx];
        maxnodes = gp.size() * nx;
        for (int c = 0; c < gp.size(); c++) {
            double v = gp.getModelComponent(c).getDefaultvalue();
            for (int i = 0; i < nx; i++) {
                geotherm[getM3rkIndex(c, i)] = v;
                inigeotherm[getM3rkIndex(c, i)] = v;
            }
        }
    }

    public int getM3rkIndex(int component, int ir) {
        return component * nx + ir + 1;
    }

    @Override
    public int getNx() { return nx; }
    @Override
    public int getNy() { return 1; }
    @Override
    public int getNz() { return 1; }
    /** width of the first ring */
    @Override
    public double getDx() { return getDx(0, 0, 0); }
    @Override
    public double getDy() { return 1.0; }

    /** distance between the centres of ring i and the next (the last ring repeats its inner step) */
    @Override
    public double getDx(int i, int j, int k) {
        return i < nx - 1 ? r[i + 1] - r[i] : r[i] - r[i - 1];
    }

    public double[] getR() { return r; }

    /** radial velocity [m/s] at the ring centres */
    public double[] getVelx() { return velx; }

    /**
     * Mode 0: the radial velocity Q/(2 pi r h) of the wells' rates in a fracture of the
     * FractureProperties thickness; any other mode sets it to zero.
     */
    public void calculateVelfromWP(int mode) {
        velx = new double[nx];
        if (mode != 0) return;
        double h = PropertyFactory.getProperty(FractureProperties.ITHICKNESS).getDefaultValue();
        for (int iw = 0; iw < getWpContainer().size(); iw++) {
            WellPerforation wp = getWpContainer().getWellPerforation(iw);
            for (int i = 0; i < nx; i++) velx[i] += wp.getQ() / (2.0 * Math.PI * r[i] * h);
        }
    }

    /** keeps a copy of the present values of component 0 */
    public void storeOldTemp() {
        oldtemp = new double[nx];
        for (int i = 0; i < nx; i++) oldtemp[i] = geotherm[getM3rkIndex(0, i)];
    }

    /** moves the grid to timeSec (seconds): the velocities follow the wells' present rates */
    public void updatePQ(double timeSec) {
        this.timeSec = timeSec;
        if (useVelocities) calculateVelfromWP(0);
    }

    /** cells with a fixed-value condition (type 0) of a well take its value */
    public void initializeBC() {
        for (int c = 0; c < getGpContainer().size(); c++) {
            CellBC[][] cells = new CellBC[nx][1];
            for (int n = 0; n < getGpContainer().getModelComponent(c).getBcContainer().size(); n++) {
                getGpContainer().getModelComponent(c).getBcContainer().getModelBoundaryCondition(n).convert2CellBC(cells);
            }
            for (int i = 0; i < nx; i++) {
                if (cells[i][0] != null && cells[i][0].getTypes()[0] != null) {
                    ModelBC mbc = cells[i][0].getTypes()[0];
                    geotherm[getM3rkIndex(c, i)] = mbc.getValue();
                    inigeotherm[getM3rkIndex(c, i)] = mbc.getValue();
                }
            }
        }
    }

    /** writes fname.txt: one line "r value" per ring */
    public void output(int component, boolean initial, String fname) {
        try (PrintStream ps = new PrintStream(fname + ".txt")) {
            ps.println("r value");
            for (int i = 0; i < nx; i++) {
                ps.println(r[i] + " " + (initial ? inigeotherm : geotherm)[getM3rkIndex(component, i)]);
            }
        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }

    /**
     * Fills every row of g (columns at originx + i*dx) with the temperature at that radius,
     * interpolated linearly between ring centres and held constant beyond the first and last.
     */
    public void getTemperature(Grid g) {
        for (int i = 0; i < g.nx; i++) {
            double rr = g.originx + i * g.dx;
            double t;
            if (rr <= r[0]) {
                t = geotherm[getM3rkIndex(0, 0)];
            } else if (rr >= r[nx - 1]) {
                t = geotherm[getM3rkIndex(0, nx - 1)];
            } else {
                int ir = 0;
                while (r[ir + 1] < rr) ir++;
                double w = (rr - r[ir]) / (r[ir + 1] - r[ir]);
                t = (1 - w) * geotherm[getM3rkIndex(0, ir)] + w * geotherm[getM3rkIndex(0, ir + 1)];
            }
            for (int j = 0; j < g.ny; j++) g.values[i][j] = (float) t;
        }
    }
}
