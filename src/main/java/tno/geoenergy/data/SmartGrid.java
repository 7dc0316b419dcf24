package tno.geoenergy.data;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;

/**
 * A named Grid, read from any file GridParser reads. m_Grid is this grid itself, so values and
 * geometry set on either name are the same.
 */
public class SmartGrid extends Grid {

	private static final Logger logger = LoggerFactory.getLogger(SmartGrid.class);

	/** never null: this grid */
	public Grid m_Grid = this;

	private String name;

	public SmartGrid() {
		// empty grid; callers set the geometry and values
	}

	/**
	 * Reads the grid file; a read failure is logged and leaves an empty grid.
	 */
	public SmartGrid(String file, String name) {
		this.name = name;
		try {
			read(file);
		} catch (IOException e) {
			logger.error("Unable to read grid " + file, e);
		}
	}

	/**
	 * Reads the grid file; with throwError a read failure is thrown, otherwise it is logged and
	 * leaves an empty grid.
	 */
	public SmartGrid(String file, String name, boolean throwError) throws IOException {
		this.name = name;
		try {
			read(file);
		} catch (IOException e) {
			if (throwError) throw e;
			logger.error("Unable to read grid " + file, e);
		}
	}

	private void read(String file) throws IOException {
		Grid g = GridParser.readGridFromFile(file);
		originx = g.originx;
		originy = g.originy;
		dx = g.dx;
		dy = g.dy;
		nx = g.nx;
		ny = g.ny;
		unknown = g.unknown;
		values = g.values;
		if (g.getUseAzimuth()) setAzimuth(g.azimuth);
		setFileName(g.getFileName() != null ? g.getFileName() : file);
		setDataFormat(g.getDataFormat());
		determine_low_high();
	}

	public String getName() {
		return name;
	}

	public Grid getAsGrid() {
		return m_Grid;
	}
}
