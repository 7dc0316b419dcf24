/*
 * Maps the components of an nx by ny by nz grid onto the flat state vector inherited from
 * ModelGrid, and fills that vector the same way as the single-layer grid, with an added layer
 * index k. getM3rkIndex places each component and cell. The initializers write both geotherm and
 * inigeotherm. getValues copies geotherm into a reused four-dimensional array. Cell sizes come
 * from the per-cell arrays when those are set and from the uniform dx, dy, dz otherwise. Three
 * velocity arrays are allocated at construction.
 */
package galmedex.model.model3d;

import galmedex.model.CellBC;
import galmedex.model.ModelBC;
import galmedex.model.ModelComponentContainer;
import galmedex.model.ModelGrid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.properties.Property;

/**
 * A grid of nx by ny by nz cells, all active. Component c of cell (i,j,k) is entry
 * c*nx*ny*nz + (i*ny + j)*nz + k + 1 of the state vector. Cell sizes are dx, dy, dz unless the
 * per-cell arrays are set.
 */
public class Grid3D extends ModelGrid {

    private static final Logger logger = LoggerFactory.getLogger(Grid3D.class);

    protected int nx, ny, nz;
    protected double orx, ory, orz;
    protected double dx, dy, dz;
    protected double[][][] velx, vely, velz;
    protected double[][][] dxarray, dyarray, dzarray, deptharray;
    /**
     * Cache for getValues, sized on its first call with the component count of that moment.
     */
    private double[][][][] values;

    public Grid3D(ModelComponentContainer gp, double starttime, double orx, double ory, double orz, int nx, int ny, int nz) {
        super(gp, starttime);
        this.orx = orx;
        this.ory = ory;
        this.orz = orz;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        velx = new double[nx][ny][nz];
        vely = new double[nx][ny][nz];
        velz = new double[nx][ny][nz];
        // Counts every state entry. Beyond MAXNODES an error is logged, but construction goes on.
        maxnodes = gp.size() * nx * ny * nz;
        if (maxnodes > MAXNODES) {
            logger.error("nx*ny*nz*ncomponents (" + maxnodes + ") > ModelRealisation.MAXNODES (" + MAXNODES + ")");
        }
    }

    /**
     * k varies fastest, then j, then i, then the component. With nx = 2, ny = 3, nz = 4, component
     * 1 and cell (1,2,3): 1*24 + (1*3 + 2)*4 + 3 + 1 = 48.
     */
    public int getM3rkIndex(int component, int i, int j, int k) {
        return component * nx * ny * nz + (i * ny + j) * nz + k + 1;
    }

    /**
     * The present values, [component][i][j][k]; the same array is refilled on each call.
     */
    public double[][][][] getValues() {
        int nc = getGpContainer().size();
        // Callers holding an earlier result see it overwritten by each later call.
        if (values == null) values = new double[nc][nx][ny][nz];
        for (int c = 0; c < nc; c++)
            for (int i = 0; i < nx; i++)
                for (int j = 0; j < ny; j++)
                    for (int k = 0; k < nz; k++)
                        values[c][i][j][k] = geotherm[getM3rkIndex(c, i, j, k)];
        return values;
    }

    public void initializeValues(int component, double value) {
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++) {
                    geotherm[getM3rkIndex(component, i, j, k)] = value;
                    // Setting inigeotherm as well makes the value the initial state too.
                    inigeotherm[getM3rkIndex(component, i, j, k)] = value;
                }
    }

    public void initializeValues(int component, Property p) {
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++) {
                    // The property is asked cell by cell, so it must answer for every index below
                    // nx, ny and nz.
                    double v = p.getValue(i, j, k);
                    geotherm[getM3rkIndex(component, i, j, k)] = v;
                    inigeotherm[getM3rkIndex(component, i, j, k)] = v;
                }
    }

    /**
     * Cells with a fixed-value condition (type 0) take its value, now and initially.
     */
    public void initializeBCValues(int component, CellBC[][][] cellBC) {
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++) {
                    CellBC cbc = cellBC[i][j][k];
                    // Only the type in slot 0 fixes a value. Cells with no condition, or with an
                    // empty slot 0, keep their earlier value.
                    if (cbc != null && cbc.getTypes()[0] != null) {
                        ModelBC mbc = cbc.getTypes()[0];
                        geotherm[getM3rkIndex(component, i, j, k)] = mbc.getValue();
                        inigeotherm[getM3rkIndex(component, i, j, k)] = mbc.getValue();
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
    public double getOrz() { return orz; }
    @Override
    public double getDx() { return dx; }
    @Override
    public double getDy() { return dy; }
    public double getDz() { return dz; }

    @Override
    public double getDx(int i, int j, int k) {
        // Falls back to the uniform dx while no per-cell array is set. Once an array is set, it
        // must cover all nx by ny by nz cells.
        return dxarray == null ? dx : dxarray[i][j][k];
    }

    @Override
    public double getDy(int i, int j, int k) {
        // Same fallback for the y size, with dyarray and dy.
        return dyarray == null ? dy : dyarray[i][j][k];
    }

    public double getDz(int i, int j, int k) {
        // Same fallback for the z size, with dzarray and dz.
        return dzarray == null ? dz : dzarray[i][j][k];
    }

    public double[][][] getDxarray() { return dxarray; }
    /**
     * Passing null restores the uniform dx for getDx(i, j, k); the y and z setters below work the
     * same way.
     */
    public void setDxarray(double[][][] dxarray) { this.dxarray = dxarray; }
    public double[][][] getDyarray() { return dyarray; }
    public void setDyarray(double[][][] dyarray) { this.dyarray = dyarray; }
    public double[][][] getDzarray() { return dzarray; }
    public void setDzarray(double[][][] dzarray) { this.dzarray = dzarray; }
    public double[][][] getDeptharray() { return deptharray; }
    public void setDeptharray(double[][][] deptharray) { this.deptharray = deptharray; }
    public double[][][] getVelx() { return velx; }
    public void setVelx(double[][][] velx) { this.velx = velx; }
    public double[][][] getVely() { return vely; }
    public void setVely(double[][][] vely) { this.vely = vely; }
    public double[][][] getVelz() { return velz; }
    public void setVelz(double[][][] velz) { this.velz = velz; }
}
