package tno.geoenergy.properties;

import java.io.File;

import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.gui.ProgressTracker;

/**
 * A property on a 2D map: a constant (the default value) or, when the use-grid switch is on, a 2D
 * grid file (the input, read on first use). On a model grid the cell values are held as [i][j].
 */
public class Grid2DProperty extends Property {

	protected double nodata = -999999.25;
	protected String fileName = "none";
	protected double[][] values;

	public Grid2DProperty(double defaultValue) {
		this("", "", null, defaultValue, -999999.25, true);
	}

	public Grid2DProperty(String name, String units, SmartGrid input, double defaultValue, double nodata,
			boolean isInput) {
		super(name, units, input, defaultValue, isInput);
		this.nodata = nodata;
		geomType = 2;
	}

	/** The grid; read from the file name when the grid is used and not read yet (null if none). */
	@Override
	public SmartGrid getInput() {
		if (input == null && usegrid && fileName != null && !fileName.equals("none") && !fileName.isEmpty())
			input = new SmartGrid(fileName, new File(fileName).getName());
		return (SmartGrid) input;
	}

	public void setInput(SmartGrid grid) {
		input = grid;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	/** Sets the grid file; the grid is read again on next use. */
	public void setFileName(String fileName) {
		if (fileName == null || !fileName.equals(this.fileName))
			input = null;
		this.fileName = fileName;
	}

	public double getNodata() {
		return nodata;
	}

	/**
	 * Logs an error through the tracker (which aborts the run) when the grid is switched on but
	 * could not be read or holds no values.
	 */
	public void checkSmartGrid(ProgressTracker tracker) {
		if (!usegrid)
			return;
		SmartGrid g = null;
		try {
			g = getInput();
		} catch (RuntimeException e) {
			tracker.setLogError("Unable to read grid '" + name + "' (" + fileName + "): " + e.getMessage());
		}
		if (g == null || g.m_Grid == null || g.m_Grid.values == null || g.m_Grid.nx == 0 || g.m_Grid.ny == 0)
			tracker.setLogError("Unable to read grid '" + name + "'" + ("none".equals(fileName) ? "" : " (" + fileName + ")"));
	}

	/** A copy with its own grid values. */
	public Grid2DProperty copy() {
		Grid2DProperty c = new Grid2DProperty(name, units, null, defaultValue, nodata, isInput);
		c.usegrid = usegrid;
		c.fileName = fileName;
		SmartGrid g = (SmartGrid) input;
		if (g != null)
			c.input = toSmartGrid(new Grid(g.m_Grid));
		if (values != null) {
			c.grid = grid;
			c.values = new double[values.length][];
			for (int i = 0; i < values.length; i++)
				c.values[i] = values[i].clone();
		}
		return c;
	}

	/**
	 * Sets negative values (of the grid, or the constant) to zero when setToZero.
	 *
	 * @return whether a negative value was found
	 */
	public boolean removeNegativeGridValues(boolean setToZero) {
		boolean found = false;
		if (usegrid && getInput() != null) {
			Grid g = getInput().m_Grid;
			for (int i = 0; i < g.nx; i++)
				for (int j = 0; j < g.ny; j++)
					if (g.defined(g.values[i][j]) && g.values[i][j] < 0) {
						found = true;
						if (setToZero)
							g.values[i][j] = 0f;
					}
		} else if (defaultValue < 0) {
			found = true;
			if (setToZero)
				defaultValue = 0;
		}
		if (found && setToZero && grid != null)
			updateGeometry(grid);
		return found;
	}

	/**
	 * Sets this property to a*this + b*other. Constants give a constant; if either uses a grid the
	 * result is a grid on the geometry of this grid (or else of the other one), undefined where
	 * either is undefined.
	 */
	public void setGridValuesToAtimesThisPropPlusBtimesOtherProp(float a, float b, Grid2DProperty other) {
		boolean thisGrid = usegrid && getInput() != null;
		boolean otherGrid = other.usegrid && other.getInput() != null;
		if (!thisGrid && !otherGrid) {
			defaultValue = a * defaultValue + b * other.defaultValue;
			return;
		}
		Grid result = new Grid(thisGrid ? getInput().m_Grid : other.getInput().m_Grid);
		for (int i = 0; i < result.nx; i++)
			for (int j = 0; j < result.ny; j++) {
				float x = result.getx(i), y = result.gety(j);
				float v1 = thisGrid ? getInput().m_Grid.getValueAtxy(x, y) : (float) defaultValue;
				float v2 = otherGrid ? other.getInput().m_Grid.getValueAtxy(x, y) : (float) other.defaultValue;
				boolean def1 = !thisGrid || getInput().m_Grid.defined(v1);
				boolean def2 = !otherGrid || other.getInput().m_Grid.defined(v2);
				result.values[i][j] = def1 && def2 ? a * v1 + b * v2 : result.unknown;
			}
		input = toSmartGrid(result);
		usegrid = true;
		if (grid != null)
			updateGeometry(grid);
	}

	/** A SmartGrid sharing the geometry and values of the grid. */
	static SmartGrid toSmartGrid(Grid g) {
		SmartGrid s = new SmartGrid();
		s.m_Grid = g;
		s.values = g.values;
		s.originx = g.originx;
		s.originy = g.originy;
		s.dx = g.dx;
		s.dy = g.dy;
		s.nx = g.nx;
		s.ny = g.ny;
		s.unknown = g.unknown;
		return s;
	}

	/**
	 * Fills the cell values: the grid value at each cell (at origin + index * cell size) where the grid is used and defined
	 * there, else the default value.
	 */
	@Override
	public void updateGeometry(BaseModelGrid g) {
		super.updateGeometry(g);
		int nx = g.getNx(), ny = g.getNy();
		values = new double[nx][ny];
		SmartGrid sg = usegrid ? getInput() : null;
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++) {
				values[i][j] = defaultValue;
				if (sg != null) {
					float v = sg.m_Grid.getValueAtxy((float) (g.getOrx() + i * g.getDx()),
							(float) (g.getOry() + j * g.getDy()));
					if (sg.m_Grid.defined(v))
						values[i][j] = v;
				}
			}
	}

	@Override
	public double getValue(int i, int j, int k) {
		return values == null ? defaultValue : values[i][j];
	}

	@Override
	public double[][] getValues2D(double[][] buf) {
		if (values == null)
			values = super.getValues2D(null);
		return values;
	}

	public void setValues(double[][] values) {
		this.values = values;
	}
}
