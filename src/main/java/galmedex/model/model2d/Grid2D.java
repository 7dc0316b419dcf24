/*
 * Maps the components of a single-layer grid of cells onto the flat state vector inherited from
 * ModelGrid, and fills that vector. getM3rkIndex gives the slot of each component and cell. The
 * initializers write the same value into geotherm and into its starting copy inigeotherm.
 * getValues reads geotherm back, cell by cell, into a reused array. The velocity arrays are
 * allocated in the constructor and can be replaced through their setters.
 */
package galmedex.model.model2d;

import galmedex.model.CellBC;
import galmedex.model.FaultLineContainer;
import galmedex.model.ModelBC;
import galmedex.model.ModelComponentContainer;
import galmedex.model.ModelGrid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

/**
 * A single-layer grid of nx by ny cells. Component c of cell (i,j) is entry
 * c*nx*ny + i*ny + j + 1 of the state vector.
 */
public class Grid2D extends ModelGrid {

    private static final Logger logger = LoggerFactory.getLogger(Grid2D.class);

    /**
     * nz stays 1, so getNz always reports a single layer.
     */
    protected int nx, ny, nz = 1;
    protected double orx, ory;
    protected double dx, dy, dz;
    protected double[][] velx, vely;
    private final FaultLineContainer flContainer = new FaultLineContainer();
    /**
     * Cache for getValues, allocated on its first call with the component count of that moment.
     */
    private double[][][] values;

    public Grid2D(ModelComponentContainer gp, double starttime, double orx, double ory, int nx, int ny) {
        super(gp, starttime);
        this.orx = orx;
        this.ory = ory;
        this.nx = nx;
        this.ny = ny;
        velx = new double[nx][ny];
        vely = new double[nx][ny];
        // Counts the state entries over all components and cells. Going over MAXNODES only logs an
        // error, and the grid is still built.
        maxnodes = gp.size() * nx * ny;
        if (maxnodes > MAXNODES) {
            logger.error("nx*ny*ncomponents (" + maxnodes + ") > ModelRealisation.MAXNODES (" + MAXNODES + ")");
        }
    }

    /**
     * Component blocks come first, then rows of ny cells. The +1 keeps every result for
     * non-negative arguments at 1 or above. With nx = 3, ny = 4, component 1 and cell (2,3): 1*12
     * + 2*4 + 3 + 1 = 24.
     */
    public int getM3rkIndex(int component, int i, int j) {
        return component * nx * ny + i * ny + j + 1;
    }

    /**
     * The present values, [component][i][j]; the same array is refilled on each call.
     */
    public double[][][] getValues() {
        int nc = getGpContainer().size();
        // A caller that keeps the returned array sees it overwritten by the next call.
        if (values == null) values = new double[nc][nx][ny];
        for (int c = 0; c < nc; c++)
            for (int i = 0; i < nx; i++)
                for (int j = 0; j < ny; j++)
                    values[c][i][j] = geotherm[getM3rkIndex(c, i, j)];
        return values;
    }

    public void initializeValues(int component, double value) {
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++) {
                // Writing inigeotherm as well makes this value the starting state as well as the
                // present one.
                geotherm[getM3rkIndex(component, i, j)] = value;
                inigeotherm[getM3rkIndex(component, i, j)] = value;
            }
    }

    public void initializeValues(int component, Property p) {
        // The array is indexed [i][j] and must span at least nx by ny.
        double[][] v = PropertyFactory.getValues(p);
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++) {
                geotherm[getM3rkIndex(component, i, j)] = v[i][j];
                inigeotherm[getM3rkIndex(component, i, j)] = v[i][j];
            }
    }

    /**
     * Cells with a fixed-value condition (type 0) take its value, now and initially.
     */
    public void initializeBCValues(int component, CellBC[][] cellBC) {
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++) {
                CellBC cbc = cellBC[i][j];
                // Only slot 0 of the types is read here. A null cell or an empty slot 0 keeps
                // whatever value the cell already had.
                if (cbc != null && cbc.getTypes()[0] != null) {
                    ModelBC mbc = cbc.getTypes()[0];
                    geotherm[getM3rkIndex(component, i, j)] = mbc.getValue();
                    inigeotherm[getM3rkIndex(component, i, j)] = mbc.getValue();
                }
            }
    }

    @Override
    public int getNx() { return nx; }
    @Override
    public int getNy() { return ny; }
    @Override
    public int getNz() { return nz; }
    public double getOrx() { return orx; }
    public double getOry() { return ory; }
    @Override
    public double getDx() { return dx; }
    @Override
    public double getDy() { return dy; }
    public double getDz() { return dz; }
    public double[][] getVelx() { return velx; }
    public void setVelx(double[][] velx) { this.velx = velx; }
    public double[][] getVely() { return vely; }
    public void setVely(double[][] vely) { this.vely = vely; }

    public FaultLineContainer getFlContainer() {
        return flContainer;
    }
}
