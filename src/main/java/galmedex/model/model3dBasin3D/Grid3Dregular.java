/*
 * Adds regular horizontal spacing dx, dy and per-layer thicknesses dz to the indexed grid, and
 * turns model values into 2D grids that are written to files. The constructor derives the layer
 * depths z and the mid-spacings dzz from dz. initializeBC collects each component's boundary
 * conditions into a [k][i][j] cell array through getBC and writes them into the value arrays. The
 * getGridValues family builds a SmartGrid for each layer or 2D map and marks missing cells with
 * 123456 as the unknown value. The output methods name those grids and write them through
 * GridParser in one of five formats, logging any write error instead of throwing.
 */
package galmedex.model.model3dBasin3D;

import galmedex.model.CellBC;
import galmedex.model.ModelBC;
import galmedex.model.ModelComponent;
import galmedex.model.ModelComponentContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.grid.GridParser;

public class Grid3Dregular extends  Grid3D {

    private static final Logger logger = LoggerFactory.getLogger(Grid3Dregular.class);

    /**
     * Each format code is the index into both GRIDEXTENSION and GRIDDATAFORMAT, so the two arrays
     * must stay in the same order.
     */
    public final static int SURFER = 0;
    public final static int ARCINFO = 1;
    public final static int ZYCOR = 2;
    public final static int GMT = 3;
    public final static int CSV = 4;
    public final static String GRIDEXTENSION[]
            = new String[]{".grd", ".asc", ".dat", ".gmt", ".csv"};
    public final static String GRIDDATAFORMAT[]
            = new String[]{"SURFER", "ARC", "ZYCOR", "GMT", "CSV"};

    double dx = 0;
    double dy = 0;
    double[] dz = null;
    /**
     * The mean of a layer's thickness and the thickness of the layer before it; see the
     * constructor.
     */
    double[] dzz = null;
    /**
     * Running sum of dz before each layer, starting at 0 rather than at orz; used in output file
     * names.
     */
    double[] z = null;

    public Grid3Dregular(ModelComponentContainer gp,
                         double starttime,
                         double orx,
                         double ory,
                         double orz,
                         int nx,
                         int ny,
                         int nz,
                         double dx, double dy,
                         double[] dz,
                         boolean [][] active) {
        super(gp,starttime, orx, ory, orz, nx, ny, nz, active);

        this.dx = dx;
        this.dy = dy;
        this.dz = dz;

        z = new double[nz];
        dzz = new double[nz];

        // dz needs at least nz-1 entries. Example: dz={10,20,30} gives z={0,10,30}, dzz[0]=5 (half
        // the first layer) and dzz[1]=15 (half of 10+20).
        z[0] = 0;
        for (int i = 0; i < nz-1; i++) {
            z[i+1] = z[i] + dz[i];
            if (i > 0) {
                dzz[i] = 0.5 * (dz[i] + dz[i - 1]);
            } else {
                dzz[i] = 0.5 * dz[i];
            }
        }
    }

    public void initializeBC() {
        // The loop index is used both as the position in the container and as the component index
        // in getM3rkIndex.
        for (int i = 0; i < getGpContainer().size(); i++) {
            CellBC[][][] cellBC = getBC(getGpContainer().getModelComponent(i));
            initializeBCValues(i, cellBC);
        }
    }


    /**
     * values is indexed [i][j] and read only at active columns. format picks both the extension
     * and the data format, and the extension is appended to fname. Write errors are logged and the
     * method returns normally.
     */
    public void output( boolean[][] active, double[][] values, String fname
            , int format) {
        String ffname = fname;

        SmartGrid grid = getGridValues(active, values);
        grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);

        try {
            GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);
        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }


    /**
     * Writes the mask itself: 1 for active columns and the unknown value everywhere else.
     */
    public void output( boolean[][] active, String fname
            , int format) {
        String ffname = fname;

        SmartGrid grid = getGridValues(active);
        grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);

        try {
            GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);
        } catch (Exception e) {
            logger.error("Ex", e);
        }
    }


    public SmartGrid getGridValues( boolean[][] active) {


        SmartGrid grid = new SmartGrid();
        // 123456 is both the fill for inactive columns and the grid's unknown marker, so writers
        // can tell missing cells apart.
        float unknown = 123456;

        grid.values = new float[nx][ny];
        grid.originx = (float)orx;
        grid.originy = (float)ory;
        grid.dx = (float)dx;
        grid.dy = (float)dy;
        grid.nx = nx;
        grid.ny = ny;

        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (active[i][j]) {
                    grid.values[i][j] = 1 ;
                } else {
                    grid.values[i][j] = unknown;
                }
            }
        }
        // The header and values are copied onto m_Grid because that is the object the output
        // methods pass to GridParser; the values array is shared by reference.
        grid.m_Grid.originx = grid.originx;
        grid.m_Grid.originy = grid.originy;
        grid.m_Grid.dx = grid.dx;
        grid.m_Grid.dy = grid.dy;
        grid.m_Grid.nx = grid.nx;
        grid.m_Grid.ny = grid.ny;
        grid.m_Grid.values = grid.values;
        grid.m_Grid.unknown = unknown;


        return grid;
    }

    /**
     * Same layout as the mask version, with the float cast of values[i][j] at active columns.
     */
    private SmartGrid getGridValues(boolean[][] active, double[][] values) {
        SmartGrid grid = new SmartGrid();
        float unknown = 123456;

        grid.values = new float[nx][ny];
        grid.originx = (float)orx;
        grid.originy = (float)ory;
        grid.dx = (float)dx;
        grid.dy = (float)dy;
        grid.nx = nx;
        grid.ny = ny;

        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (active[i][j]) {
                    grid.values[i][j] = (float)values[i][j] ;
                } else {
                    grid.values[i][j] = unknown;
                }
            }
        }
        grid.m_Grid.originx = grid.originx;
        grid.m_Grid.originy = grid.originy;
        grid.m_Grid.dx = grid.dx;
        grid.m_Grid.dy = grid.dy;
        grid.m_Grid.nx = grid.nx;
        grid.m_Grid.ny = grid.ny;
        grid.m_Grid.values = grid.values;
        grid.m_Grid.unknown = unknown;


        return grid;
    }


    /**
     * Takes layer k of one component, from inigeotherm when initial is true and from geotherm
     * otherwise.
     */
    public SmartGrid getGridValues( boolean initial, int component, int k) {
        SmartGrid grid = new SmartGrid();
        float unknown = 123456;

        grid.values = new float[nx][ny];
        grid.originx = (float)orx;
        grid.originy = (float)ory;
        grid.dx = (float)dx;
        grid.dy = (float)dy;
        grid.nx = nx;
        grid.ny = ny;

        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (getM3rkIndex(component, i, j, k) > 0){
                    if (initial) {
                        grid.values[i][j] = (float) inigeotherm[getM3rkIndex(component, i, j, k)];
                    } else {
                        grid.values[i][j] = (float) geotherm[getM3rkIndex(component, i, j, k)];
                    }
                } else {
                    grid.values[i][j] = unknown ;
                }
            }
        }
        grid.m_Grid.originx = grid.originx;
        grid.m_Grid.originy = grid.originy;
        grid.m_Grid.dx = grid.dx;
        grid.m_Grid.dy = grid.dy;
        grid.m_Grid.nx = grid.nx;
        grid.m_Grid.ny = grid.ny;
        grid.m_Grid.values = grid.values;
        grid.m_Grid.unknown = unknown;

        return grid;
    }


    /**
     * Change since initialisation at layer k: the current value minus the initial one, each cast
     * to float before subtracting. Example: 85.5 now and 60.0 at the start give 25.5.
     */
    public SmartGrid getGridValuesTempDif( int component, int k) {
        SmartGrid grid = new SmartGrid();
        float unknown = 123456;

        grid.values = new float[nx][ny];
        grid.originx = (float)orx;
        grid.originy = (float)ory;
        grid.dx = (float)dx;
        grid.dy = (float)dy;
        grid.nx = nx;
        grid.ny = ny;

        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (getM3rkIndex(component, i, j, k) > 0){
                    grid.values[i][j] = (float) geotherm[getM3rkIndex(component, i, j, k)]
                            - (float) inigeotherm[getM3rkIndex(component, i, j, k)];
                } else {
                    grid.values[i][j] = unknown ;
                }
            }
        }
        grid.m_Grid.originx = grid.originx;
        grid.m_Grid.originy = grid.originy;
        grid.m_Grid.dx = grid.dx;
        grid.m_Grid.dy = grid.dy;
        grid.m_Grid.nx = grid.nx;
        grid.m_Grid.ny = grid.ny;
        grid.m_Grid.values = grid.values;
        grid.m_Grid.unknown = unknown;

        return grid;
    }


    /**
     * values is read through the slot numbering, so it must follow the same layout as geotherm and
     * be longer than lastindex.
     */
    public SmartGrid getGridValues( int component, double[] values, int k) {
        SmartGrid grid = new SmartGrid();
        float unknown = 123456;

        grid.values = new float[nx][ny];
        grid.originx = (float)orx;
        grid.originy = (float)ory;
        grid.dx = (float)dx;
        grid.dy = (float)dy;
        grid.nx = nx;
        grid.ny = ny;



        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (getM3rkIndex(component, i, j, k) > 0){
                    grid.values[i][j] = (float)values[getM3rkIndex(component, i, j, k)];
                } else {
                    grid.values[i][j] = unknown ;
                }
            }
        }
        grid.m_Grid.originx = grid.originx;
        grid.m_Grid.originy = grid.originy;
        grid.m_Grid.dx = grid.dx;
        grid.m_Grid.dy = grid.dy;
        grid.m_Grid.nx = grid.nx;
        grid.m_Grid.ny = grid.ny;
        grid.m_Grid.values = grid.values;
        grid.m_Grid.unknown = unknown;

        return grid;
    }


    /**
     * Same as the double version; int values convert to float exactly only up to 2^24 in
     * magnitude.
     */
    public SmartGrid getGridValues( int component, int[] values, int k) {
        SmartGrid grid = new SmartGrid();
        float unknown = 123456;

        grid.values = new float[nx][ny];
        grid.originx = (float)orx;
        grid.originy = (float)ory;
        grid.dx = (float)dx;
        grid.dy = (float)dy;
        grid.nx = nx;
        grid.ny = ny;



        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                if (getM3rkIndex(component, i, j, k) > 0){
                    grid.values[i][j] = values[getM3rkIndex(component, i, j, k)];
                } else {
                    grid.values[i][j] = unknown ;
                }
            }
        }
        grid.m_Grid.originx = grid.originx;
        grid.m_Grid.originy = grid.originy;
        grid.m_Grid.dx = grid.dx;
        grid.m_Grid.dy = grid.dy;
        grid.m_Grid.nx = grid.nx;
        grid.m_Grid.ny = grid.ny;
        grid.m_Grid.values = grid.values;
        grid.m_Grid.unknown = unknown;

        return grid;
    }



    public double getDx () { return dx;}
    public double getDy () { return dy;}
    public double[] getDz() { return dz;}


    /**
     * Cell index from a coordinate, truncated toward zero. Example with orx=0 and dx=100: x=250
     * gives 2, and x=-50 gives 0 rather than -1; the result is not clamped to 0..nx-1.
     */
    public int getIcell(double x) {
        int i = (int)((x-orx)/dx);
        return i;
    }

    public int getJcell(double y) {
        int i = (int)((y-ory)/dy);
        return i;
    }

    /**
     * Returns the cell edge, so it reverses getIcell: with orx=0 and dx=100, getX(2)=200 and
     * getIcell(200) gives 2 back.
     */
    public double  getX(int i) {
        return orx + i * dx;
    }

    public double  getY(int j) {
        return ory + j * dy;
    }

    /**
     * Unlike the z array, this starts at orz and includes dz[ik]. Example: orz=100 and
     * dz={10,20,30} give getZ(1)=130, while z[1]=10. ik must be below dz.length.
     */
    public double getZ(int ik) {
        double z = orz;
        for (int k = 0; k <= ik; k++) {
            z += dz[k];
        }
        return z;
    }



    public CellBC[][][] getBC(ModelComponent mc) {

        // The [nz][nx][ny] shape matches what initializeBCValues reads. Each boundary condition
        // marks its own cells through convert3CellBC; cells that no condition touches stay null
        // and are skipped later.
        CellBC[][][] r = new CellBC[nz][nx][ny];

        for (int i = 0; i < mc.getBcContainer().size(); i++) {
            ModelBC mbc = mc.getBcContainer().getModelBoundaryCondition(i);
            mbc.convert3CellBC(r);
        }
        return r;
    }


    /**
     * A write error on one layer is logged, and the loop goes on to the next layer.
     */
    public void output(int component, double[] values, String fname
            , int format) {
        String ffname = "";
        // Writes one file per layer. The name carries a zero-padded layer number and the depth
        // from z, cut to an int. Example: k=7 with z[7]=350.6 gives "_007_depth_350". From k=100
        // on the layer number is written without padding.
        for (int k = 0; k < getNz(); k++) {
            ffname = fname;
            if (k < 10) {
                ffname = ffname + "_00" + k + "_depth_" + (int)z[k];
            } else if (k < 100) {
                ffname = ffname + "_0" + k + "_depth_" + (int)z[k];
            } else {
                ffname = ffname + "_" + k + "_depth_" + (int)z[k];
            }

            SmartGrid grid = getGridValues(component, values, k);
            grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
            grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);

            try {
                GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);
            } catch (Exception e) {
                logger.error("Ex", e);
            }
        }
    }


    /**
     * Same per-layer naming and writing as the double version, for int arrays.
     */
    public void output(int component, int[] values, String fname
            , int format) {

        for (int k = 0; k < getNz(); k++) {
            String ffname = fname;
            if (k < 10) {
                ffname = ffname + "_00" + k + "_depth_" + (int)z[k];
            } else if (k < 100) {
                ffname = ffname + "_0" + k + "_depth_" + (int)z[k];
            } else {
                ffname = ffname + "_" + k + "_depth_" + (int)z[k];
            }

            SmartGrid grid = getGridValues(component, values, k);
            grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
            grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);

            try {
                GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);
            } catch (Exception e) {
                logger.error("Ex", e);
            }
        }
    }


    /**
     * Gives the same suffix as the output loops.
     */
    public String getNameDepth(int k) {
        String ffname = "";

            // Example: k=0 gives _000_depth_0, since z[0] is always 0; k=42 with z[42]=1250.9
            // gives _042_depth_1250.
            if (k < 10) {
                ffname = ffname + "_00" + k + "_depth_" + (int)z[k];
            } else if (k < 100) {
                ffname = ffname + "_0" + k + "_depth_" + (int)z[k];
            } else {
                ffname = ffname + "_" + k + "_depth_" + (int)z[k];
            }

        return ffname;
    }



    /**
     * Writes each layer from geotherm, or from inigeotherm when initial is true, with names built
     * by getNameDepth.
     */
    public void output(int component, boolean initial, String fname
            , int format) {

        for (int k = 0; k < getNz(); k++) {
            String ffname = fname + getNameDepth(k);


            SmartGrid grid = getGridValues(initial, component, k);
            grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
            grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);

            try {
                GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);
            } catch (Exception e) {
                logger.error("Ex", e);
            }
        }
    }



    public void outputTempDif(int component, String fname
            , int format) {

        for (int k = 0; k < getNz(); k++) {
            // DIF_ goes before the layer number: k=5 with z[5]=200 gives fname followed by
            // DIF_005_depth_200.
            String ffname = fname;
            if (k < 10) {
                ffname = ffname + "DIF_00" + k + "_depth_" + (int)z[k];
            } else if (k < 100) {
                ffname = ffname + "DIF_0" + k + "_depth_" + (int)z[k];
            }

            SmartGrid grid = getGridValuesTempDif(component, k);
            grid.m_Grid.setFileName(ffname + GRIDEXTENSION[format]);
            grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);

            try {
                GridParser.writeGridToFile(grid.m_Grid, ffname + GRIDEXTENSION[format]);
            } catch (Exception e) {
                logger.error("Ex", e);
            }
        }
    }



    public double[] getZ() {
        return z;
    }

    /**
     * Returns the grid's own array, so changes made by a caller change the grid.
     */
    public double[] getDzz() {
        return dzz;
    }
}
