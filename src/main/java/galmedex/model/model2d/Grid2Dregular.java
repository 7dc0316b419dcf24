/*
 * Holds a single-layer regular grid defined by an origin, cell counts and spacing, and converts
 * between world coordinates and cell indices by rounding to the nearest node. Two integer marker
 * grids record fault cells and licence-boundary cells. Fault cells come from line segments drawn
 * by Bresenham stepping. Boundary cells come from either those segments or polygon edges sampled
 * at sub-cell spacing. Well perforations feed analytic velocity and pressure fields, summed over
 * all wells at every cell node. Each output method takes a SmartGrid built from component values,
 * overwrites its values where needed, and writes it through GridParser in a format picked by index
 * into two parallel tables.
 */
package galmedex.model.model2d;

import galmedex.model.CellBC;
import galmedex.model.ModelBC;
import galmedex.model.ModelComponent;
import galmedex.model.ModelComponentContainer;
import galmedex.model.WellPerforation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AquiferProperties;

import tno.geoenergy.data.Bresenham;
import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.VTKgrid;
import tno.geoenergy.data.VTKgridWriter;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.properties.PropertyFactory;

/**
 * The Grid2Dregular has an underlying regular distributed grid.
 */
public class Grid2Dregular extends Grid2D
{
    private final static Logger logger = LoggerFactory.getLogger(Grid2Dregular.class);

    /**
     * Format codes index both GRIDEXTENSION and GRIDDATAFORMAT, so ARCINFO (1) writes a ".asc"
     * file tagged "ARC"; a code outside 0..4 throws ArrayIndexOutOfBoundsException in the output
     * methods.
     */
    public static final int SURFER = 0, ARCINFO = 1, ZYCOR = 2, GMT = 3, CSV = 4;
    public static final String GRIDEXTENSION[] = new String[]{".grd", ".asc", ".dat", ".txt", ".csv"};
    public static final String GRIDDATAFORMAT[] = new String[]{"SURFER", "ARC", "ZYCOR", "GMT", "CSV"};

    /**
     * A fault cell holds its id and any other cell holds -1, so outputFaults treats id 0 as a
     * fault; licBoundary keeps Java's default 0 and only ids above 0 count as marked.
     */
    protected int faults[][] = null;
    protected int licBoundary[][] = null;

    private double faultPermeability = 10000, faultThickness = 1;

    public void setFaultPermeability(double fp)
    {
        faultPermeability = fp;
    }

    public double getFaultPermeability()
    {
        return faultPermeability;
    }

    public double getFaultThickness()
    {
        return faultThickness;
    }

    public void setFaultThickness(double faultThickness)
    {
        this.faultThickness = faultThickness;
    }

    /**
     * Constructs a Grid2Dregular with an underlying regular distributed grid.
     */
    public Grid2Dregular(ModelComponentContainer gp, double starttime, double orx, double ory, int nx, int ny, double dx, double dy, double dz)
    {
        super(gp, starttime, orx, ory, nx, ny);
        // The markers are sized from the constructor arguments, while initFaultsmin1 loops over
        // the nx and ny fields, so those fields must not exceed these counts.
        faults = new int[nx][ny];
        licBoundary = new int[nx][ny];
        initFaultsmin1();

        // Spacing is assigned before initializeValuesConstant and before any index conversion,
        // since getIcell and getJcell divide by dx and dy.
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        nz      = 1;
        initializeValuesConstant();
    }

    /**
     * Initialize the values within the grid to default values.
     */
    public void initializeValuesConstant()
    {
        for (int i = 0; i < getGpContainer().size(); i++)
        {
            // Component index i pairs each component in the container with its own value slot,
            // filled with that component's default value.
            initializeValues(i, getGpContainer().getModelComponent(i).getDefaultvalue());
        }
    }

    /**
     * Initialize the values within the grid to initial values.
     */
    public void initializeValues()
    {
        for (int i = 0; i < getGpContainer().size(); i++)
        {
            // Same loop as initializeValuesConstant but uses each component's initial values, so
            // calling it later replaces the defaults.
            initializeValues(i, getGpContainer().getModelComponent(i).getInitialvalues());
        }
    }

    /**
     * Initialize the values within the fault grid to given value.
     */
    public void initializeFault(double x1, double y1, double x2, double y2, int id)
    {
        initializeLineSections(x1, y1, x2, y2, id, faults);
    }

    /**
     * Initialize the values within the licboundary grid to given value.
     */
    public void initializeBoundarySection(double x1, double y1, double x2, double y2, int id)
    {
        initializeLineSections(x1, y1, x2, y2, id, licBoundary);
    }

    /**
     * Converts both endpoints to node indices and then walks along the axis with the larger index
     * span. Endpoints are swapped so that the walk always runs in increasing order along that
     * axis. The sign of the step on the other axis is passed along with id, which is written into
     * idValues. Example: cells (5,2) to (0,0) give dx=-5, so the endpoints swap to (0,0)-(5,2),
     * yinc=1 and bresX is called.
     */
    public void initializeLineSections(double x1, double y1, double x2, double y2, int id, int idValues[][])
    {
        int ix1 = getIcell(x1);
        int iy1 = getJcell(y1);
        int ix2 = getIcell(x2);
        int iy2 = getJcell(y2);
        int dx = ix2 - ix1;
        int dy = iy2 - iy1;
        // The comparison is strict, so an exact diagonal such as dx=3, dy=3 takes the bresY
        // branch.
        if (java.lang.Math.abs(dx) > java.lang.Math.abs(dy))
        {
            if (dx < 0)
            { // line in opposite direction
                int t = ix1;
                ix1 = ix2;
                ix2 = t;
                t = iy1;
                iy1 = iy2;
                iy2 = t;
            }

            int yinc = 1;
            // An equal minor coordinate also yields -1, so a flat line passes a negative
            // increment.
            if (iy2 <= iy1)
            {
                yinc = -1;
            }

            Bresenham.bresX(ix1, iy1, ix2, iy2, yinc, id, idValues);
        } else
        {
            if (dy < 0)
            { // line in opposite direction
                int t = ix1;
                ix1 = ix2;
                ix2 = t;
                t = iy1;
                iy1 = iy2;
                iy2 = t;
            }

            int xinc = 1;
            // As with yinc, equal x indices give xinc=-1; a zero-length segment ends up here with
            // dx=dy=0.
            if (ix2 <= ix1)
            {
                xinc = -1;
            }

            Bresenham.bresY(ix1, iy1, ix2, iy2, xinc, id, idValues);
        }
    }

    /**
     * Only the outline is marked: each edge is sampled into points, and the cell of each point
     * gets id in licBoundary whatever idValues-style target a caller might expect. The interior is
     * left untouched. Points outside 0..nx-1 or 0..ny-1 are skipped, so polygons may extend beyond
     * the grid.
     */
    public void identifyPolygon(double x[], double y[], double nFactor, int id)
    {
        List<double[]> lineXYs = new ArrayList<double[]>();

        for (int i = 0; i < x.length; i++)
        {
            // The last vertex links back to the first, closing the ring without a repeated vertex
            // in the input.
            int iNext = i == x.length - 1 ? 0 : i + 1;
            addLineXYPoints(x[i], y[i], x[iNext], y[iNext], nFactor, lineXYs);
        }

        int i = 0;
        while (i < lineXYs.size())
        {
            double[] xy = lineXYs.get(i);
            int iCell = getIcell(xy[0]);
            int jCell = getJcell(xy[1]);
            if (iCell >= 0 && iCell < nx && jCell >= 0 && jCell < ny)
            {
                licBoundary[iCell][jCell] = id;
            }
            i++;
        }

    }

    /**
     * Samples start at (x1,y1) and stop short of (x2,y2); the end point is covered as the start of
     * the next edge. The step count is edge length over the smaller spacing, times nFactor.
     * Example: dx=100, dy=50, edge (0,0)-(300,0), nFactor 2 gives 300/50*2 = 12 steps of 25, so x
     * = 0, 25, ..., 275.
     */
    public void addLineXYPoints(double x1, double y1, double x2, double y2, double nFactor, List<double[]> lineXYs)
    {
        double smallestIncr = dx < dy ? dx : dy;
        double nSteps = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)) / smallestIncr;// at least the largest number of cell increments, adjust some with factor nFactor
        nSteps *= nFactor;

        double xincr = (x2 - x1) / nSteps;
        double yincr = (y2 - y1) / nSteps;
        int i = 0;
        // A vertical edge needs its own loop because xincr is 0, and the x-based condition 0 < 0
        // would add no points. A zero-length edge or nFactor 0 makes the increments NaN, and the
        // loop conditions then fail at once, so nothing is added.
        if (x1 == x2)
        { // vertical
            while (Math.abs(i * yincr) < Math.abs(y2 - y1))
            {
                lineXYs.add(new double[]{x1, y1 + i * yincr});
                i++;
            }
        } else
        {
            while (Math.abs(i * xincr) < Math.abs(x2 - x1))
            {
                lineXYs.add(new double[]{x1 + i * xincr, y1 + i * yincr});  // no set to the cell since there is still fractional part for interpolation
                i++;
            }
        }
    }

    /**
     * Set or initialize the boundary values for the model components
     */
    public void initializeBC()
    {
        for (int i = 0; i < getGpContainer().size(); i++)
        {
            // A fresh cell array is built per component, so conditions from one component never
            // leak into another.
            CellBC cellBC[][] = getBC(getGpContainer().getModelComponent(i));
            initializeBCValues(i, cellBC);
        }
    }

    /**
     * Each cell node receives the sum of every well's streamline velocity evaluated at its
     * coordinates. A well whose perforation lies in that very cell is left out of that cell's sum,
     * which avoids evaluating the analytic field at its own source point.
     */
    private void calculateVelAnalytical(double vel[][][])
    {
        for (int i = 0; i < nx; i++)
        {
            for (int j = 0; j < ny; j++)
            {
                boolean celliswell = false;
                for (int iw = 0; iw < getWpContainer().size(); iw++)
                {
                    WellPerforation wp = getWpContainer().getWellPerforation(iw);
                    if (i == wp.getIcell() && j == wp.getJcell())
                    {
                        celliswell = true;

                    } else
                    {
                        double xx = getX(i);
                        double yy = getY(j);
                        double val[] = wp.getStreamlineVelocity(xx, yy);
                        vel[0][i][j] += val[0];
                        vel[1][i][j] += val[1];
                    }
                }
                if (celliswell)
                {
                    vel[0][i][j] += 0.0;
                    vel[1][i][j] += 0.0;
                }
            }
        }
    }

    /**
     * calculate velocities due the wells
     */
    public void calculateVelfromWP(int mode)
    {
        // These locals shadow the fields with the getter values, so the array size follows getNx
        // and getNy.
        int nx = getNx();
        int ny = getNy();
        // The array starts at zero on each call, so velocities are recomputed rather than
        // accumulated. Any mode other than 0 leaves velx and vely all zero.
        double vel[][][] = new double[2][nx][ny];
        if (mode == 0)
        {
            calculateVelAnalytical(vel);
        }
        velx = vel[0];
        vely = vel[1];
    }

    /**
     * Copies the grid geometry into the SmartGrid and its m_Grid. It takes values from the initial
     * or current field for one component through getM3rkIndex. m_Grid.values is the same array as
     * grid.values, so later writes through either affect both. -999.25 is the no-data marker for
     * the written grid.
     */
    public SmartGrid getGridValues(boolean initial, int component)
    {
        SmartGrid grid = new SmartGrid();
        grid.values = new float[nx][ny];
        grid.originx = (float) orx;
        grid.originy = (float) ory;
        grid.dx = (float) dx;
        grid.dy = (float) dy;
        grid.nx = nx;
        grid.ny = ny;
        for (int i = 0; i < nx; i++)
        {
            for (int j = 0; j < ny; j++)
            {
                if (initial)
                {
                    grid.values[i][j] = (float) inigeotherm[getM3rkIndex(component, i, j)];
                } else
                {
                    grid.values[i][j] = (float) geotherm[getM3rkIndex(component, i, j)];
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
        grid.m_Grid.unknown = -999.25f;
        return grid;
    }

    public int getIcell(double x)
    {
        // Adding 0.5 and truncating rounds to the nearest node for points at or after the origin.
        // Example: with orx=0 and dx=100, x=149 gives 1 and x=150 gives 2. Because the cast
        // truncates toward zero, x=-80 also gives 0, while x=-160 gives -1.
        int i = (int) (((x - orx) / dx) + 0.5);
        return i;
    }

    /**
     * Convert y to j index
     */
    public int getJcell(double y)
    {
        int i = (int) (((y - ory) / dy) + 0.5);
        return i;
    }

    /**
     * get the x value at location i, based on origin and dx
     */
    public double getX(int i)
    {
        return orx + i * dx;
    }

    /**
     * get the y value at location j, based on origin and dy
     */
    public double getY(int j)
    {
        return ory + j * dy;
    }

    public CellBC[][] getBC(ModelComponent mc)
    {
        // Cells that no boundary condition writes into stay null.
        CellBC r[][] = new CellBC[nx][ny];
        for (int i = 0; i < mc.getBcContainer().size(); i++)
        {
            ModelBC mbc = mc.getBcContainer().getModelBoundaryCondition(i);
            mbc.convert2CellBC(r);
        }
        return r;
    }

    /**
     * the wells contains a default output file format
     */
    public void outputWells(int ncomp, boolean initial, double time, double viscosity[][], double refsalinity, double totalpressure[][])
    {
        // The time is set once before the per-component output, so every component is stamped with
        // the same time.
        getWpContainer().setOutputTime(time);
        for (int component = 0; component < ncomp; component++)
        {
            SmartGrid grid = getGridValues(initial, component);
            getWpContainer().setOutput(component, grid, viscosity, refsalinity, totalpressure);
        }
    }

    /**
     * Stores the minimum and maximum of tempValues over cells whose licBoundary id is above 0, in
     * slot itCount of each array. The first marked cell seeds both values. Example: marked cells
     * at 60, 55 and 72 store 55 and 72. With no marked cells, both stay 0.
     */
    public void outputPolygonTemp(int itCount, double polyMinTemp[], double polyMaxTemp[], float tempValues[][])
    {
        double minTemp = 0;
        double maxTemp = 0;
        boolean firstTemp = true;
        for (int i = 0; i < getNx(); i++)
        {
            for (int j = 0; j < getNy(); j++)
            {
                if (licBoundary[i][j] > 0)
                {
                    if (firstTemp)
                    {
                        minTemp = tempValues[i][j];
                        maxTemp = tempValues[i][j];
                        firstTemp = false;
                    } else
                    {
                        minTemp = minTemp > tempValues[i][j] ? tempValues[i][j] : minTemp;
                        maxTemp = maxTemp < tempValues[i][j] ? tempValues[i][j] : maxTemp;
                    }
                }
            }
        }
        polyMinTemp[itCount] = minTemp;
        polyMaxTemp[itCount] = maxTemp;
    }

    /**
     * output of the grid values of a component
     */
    public void output(int component, boolean initial, String fname, int format)
    {
        // Write errors are logged and swallowed, so callers get no signal that the file is
        // missing.
        SmartGrid grid = getGridValues(initial, component);
        grid.m_Grid.setFileName(fname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);
        try
        {
            GridParser.writeGridToFile(grid.m_Grid, fname + GRIDEXTENSION[format]);
        } catch (Exception e)
        {
            logger.error("Ex", e);
        }
    }

    /**
     * output of velocities
     */
    public void outputVel(int xy, String fname, int format)
    {
        // The component grid serves only as a geometry template; its values are fully replaced by
        // velocities. xy 0 selects the x component, and any other value selects the y component.
        SmartGrid grid = getGridValues(true, 0);
        grid.m_Grid.setFileName(fname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);
        if (xy == 0)
        {
            for (int i = 0; i < nx; i++)
            {
                for (int j = 0; j < ny; j++)
                {
                    grid.m_Grid.values[i][j] = (float) getVelx()[i][j];
                }
            }
        } else
        {
            for (int i = 0; i < nx; i++)
            {
                for (int j = 0; j < ny; j++)
                {
                    grid.m_Grid.values[i][j] = (float) getVely()[i][j];
                }
            }
        }
        try
        {
            GridParser.writeGridToFile(grid.m_Grid, fname + GRIDEXTENSION[format]);
        } catch (Exception e)
        {
            logger.error("Ex", e);
        }
    }

    /**
     * output of the fault cells
     */
    public void outputFaults(String fname, int format)
    {
        SmartGrid grid = getGridValues(true, 0);
        grid.m_Grid.setFileName(fname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);
        int nx = getNx();
        int ny = getNy();
        for (int i = 0; i < nx; i++)
        {
            for (int j = 0; j < ny; j++)
            {
                grid.m_Grid.values[i][j] = 0;
                // Default -1 marks no fault, so any id of 0 or more becomes 1 and all others
                // become 0.
                if (faults[i][j] >= 0)
                {
                    grid.m_Grid.values[i][j] = 1;
                }
            }
        }

        try
        {
            GridParser.writeGridToFile(grid.m_Grid, fname + GRIDEXTENSION[format]);
        } catch (Exception e)
        {
            logger.error("Ex", e);
        }
    }

    /**
     * output of the licensed area boundary
     */
    public void outputLicBoundary(String fname, int format)
    {
        SmartGrid grid = getGridValues(true, 0);
        grid.m_Grid.setFileName(fname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);
        int nx = getNx();
        int ny = getNy();
        for (int i = 0; i < nx; i++)
        {
            for (int j = 0; j < ny; j++)
            {
                grid.m_Grid.values[i][j] = 0;
                // Uses the same above-zero test as outputPolygonTemp, so the written mask shows
                // exactly the cells that method scans.
                if (licBoundary[i][j] > 0)
                {
                    grid.m_Grid.values[i][j] = 1;
                }
            }
        }

        try
        {
            GridParser.writeGridToFile(grid.m_Grid, fname + GRIDEXTENSION[format]);
        } catch (Exception e)
        {
            logger.error("Ex", e);
        }
    }

    public void outputVTKformat(String fileName)
    {
        PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IPOROSITY));
        double[][] h = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ITHICKNESS));
        PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ING));
        double[][] topdepth = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IAQUIFERDEPTH));
        PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IINITIALTEMPERATURE));
        double[][] modeltemperature = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE));
        PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_TOTALPRES));
        double[][] modelpressure = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE));
        double[][] conduc = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUC));
        PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE));
        double[][] density = PropertyFactory.getValues(PropertyFactory.getProperty(AquiferProperties.IDENSITY));

        // Geometry comes from top depth and thickness. Four property fields are attached under
        // their property names, each with -999999.25 as the missing-value marker.
        VTKgrid vtkg = new VTKgrid(topdepth, dx, dy, orx, ory, h, fileName);
        vtkg.addProperty(modeltemperature, -999999.25, PropertyFactory.getProperty(AquiferProperties.IMODELTEMPERATURE).getName());
        vtkg.addProperty(modelpressure, -999999.25, PropertyFactory.getProperty(AquiferProperties.IMODELPRESSURE).getName());
        vtkg.addProperty(conduc, -999999.25, PropertyFactory.getProperty(AquiferProperties.ICALC_T_CONDUC).getName());
        vtkg.addProperty(density, -999999.25, PropertyFactory.getProperty(AquiferProperties.IDENSITY).getName());
        VTKgridWriter.writeVTK(vtkg);
    }

    /**
     * output of (virtual) pressure
     * One well and corresponding pressure is taken as the virtual well from which the pressure response is derived
     */
    public void outputPres(String fname, int timeyrs, int format)
    {
        // Superposes a pressure at each cell node from all wells. The result is written in the
        // same way as the other grid outputs.
        SmartGrid grid = getGridValues(true, 0);
        grid.m_Grid.setFileName(fname + GRIDEXTENSION[format]);
        grid.m_Grid.setDataFormat(GRIDDATAFORMAT[format]);
        int nx = getNx();
        int ny = getNy();

        WellPerforation wp1 = getWpContainer().getWellPerforation(0);
        // Only the first well is changed here, so the container must hold at least one well.
        wp1.setMindist(1.e30);

        double perm = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI).getDefaultValue();
        double viscosity = PropertyFactory.getProperty(AquiferProperties.IVISCOSITY).getDefaultValue();
        double porosity = PropertyFactory.getProperty(AquiferProperties.IPOROSITY).getDefaultValue();
        // kh and ch use the properties' default values, not per-cell grids, so the field assumes
        // uniform permeability, viscosity, porosity and storage capacity.
        double kh = perm * 100000.0 / (1.0132502738308866E15 * viscosity);
        double ch = PropertyFactory.getProperty(AquiferProperties.ISTORAGECAPACITY).getDefaultValue() * 100000.0 * porosity;

        for (int i = 0; i < nx; i++)
        {
            for (int j = 0; j < ny; j++)
            {
                grid.m_Grid.values[i][j] = 0;
                for (int iw = 0; iw < getWpContainer().size(); iw++)
                {
                    WellPerforation wp = getWpContainer().getWellPerforation(iw);
                    // In a well's own cell its well pressure is added instead of the analytic
                    // value, which is evaluated only away from the perforation.
                    if (i == wp.getIcell() && j == wp.getJcell())
                    {
                        grid.m_Grid.values[i][j] += wp.getPwell();
                    } else
                    {
                        double xx = getX(i);
                        double yy = getY(j);
                        double pp = wp.getPressure(xx, yy, kh, ch, timeyrs);
                        grid.m_Grid.values[i][j] += (float) pp;
                    }
                }
            }
        }

        try
        {
            GridParser.writeGridToFile(grid.m_Grid, fname + GRIDEXTENSION[format]);
        } catch (Exception e)
        {
            logger.error("Ex", e);
        }
    }

    public void outputWells2File(String dirname)
    {
        getWpContainer().outputWells2File(dirname);
    }

    /**
     * fill the faults array with the value -1
     */
    public void initFaultsmin1()
    {
        for (int i = 0; i < nx; i++)
        {
            for (int j = 0; j < ny; j++)
            {
                faults[i][j] = -1;
            }
        }
    }

    /**
     * get the cells corresponding to the faults
     */
    public int[][] getFaultCells()
    {
        // The constructor already allocates faults, so this path only applies if the field has
        // been set to null; a new array then comes back with every cell at -1.
        if (faults == null)
        {
            faults = new int[nx][ny];
            initFaultsmin1();
        }
        return faults;
    }
}
