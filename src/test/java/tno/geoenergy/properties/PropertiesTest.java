/*
 * Checks the property registry kept in PropertyFactory's static state. It covers the defaults that
 * JaldavoProperties and AquiferProperties put there, the resizing of per-well properties when the
 * well count changes, grid values sampled onto a model geometry, and arithmetic on 2D grid
 * properties. Each test first sets ITYPEVECTOR or instantiates a property set, because p() reads
 * whatever the registry last received. Updates such as updateVector, updateAutoProperties and
 * updateGeometry come after that.
 */
package tno.geoenergy.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jaldavo.gui.JaldavoProperties;
import properties.AquiferProperties;
import tno.geoenergy.data.SmartGrid;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridParser;

public class PropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the shared static registry by index, so it sees the set from the last
	 * instantiateProperties call in the same JVM. That is why every test builds its own set before
	 * reading.
	 */
	private static Property p(int index) {
		return PropertyFactory.getProperty(index);
	}

	@Test
	public void jaldavoDefaultsReadBack() {
		// ITYPEVECTOR has to be set before instantiateProperties. With 2, every well property
		// below is built with two entries.
		PropertyFactory.setITYPEVECTOR(2);
		new JaldavoProperties().instantiateProperties();
		assertEquals("scenario 1", p(JaldavoProperties.IOUTPUTSCENNAME).getInput().toString());
		assertEquals(60, p(JaldavoProperties.INX).getDefaultValue(), 0);
		assertEquals(18262, p(JaldavoProperties.ISTARTDATE).getDefaultValue(), 0);
		assertTrue(p(JaldavoProperties.IMODEL3DTOPDEPTH) instanceof Grid2DProperty);
		assertEquals(2000, p(JaldavoProperties.IMODEL3DTOPDEPTH).getDefaultValue(), 0);
		assertArrayEquals(new double[] { 1025, 1975 }, ((WellProperty) p(JaldavoProperties.IWELLHEADX)).getValues(), 0);
		assertArrayEquals(new double[] { 8.5, 8.5 }, ((WellProperty) p(JaldavoProperties.IWELLDIAMETER)).getValues(), 0);
		assertArrayEquals(new String[] { "G1", "G1" }, ((WellStringProperty) p(JaldavoProperties.IWELLGROUP)).getValues());
		assertArrayEquals(new String[] { "2250", "2250" },
				((WellStringProperty) p(JaldavoProperties.IWELLBASEOPENMDS)).getValues());
		// deviation: the zero top row, then the default row, in each well
		List<List<String>> dev = ((WellSpreadsheetProperty) p(JaldavoProperties.IWELLDEVIATION)).getValues().get(1);
		assertEquals(Arrays.asList(Arrays.asList("0", "0", "0", "0", "0"), Arrays.asList("3000", "0", "0", "3000", "3000")), dev);
		@SuppressWarnings("unchecked")
		List<List<String>> layers = ((SpreadsheetProperty<String>) p(JaldavoProperties.IMODEL3DLAYERS)).getValues();
		// Three default layers. Their second column holds the cell counts that
		// updateAutoProperties sums into INZ below.
		assertEquals(3, layers.size());
		// The third entry of inputDeckProperties is expected to be the very IUSECUSTOMGRDECL
		// property the factory holds, so the order of that list matters.
		assertEquals(JaldavoProperties.inputDeckProperties.get(2), p(JaldavoProperties.IUSECUSTOMGRDECL));

		// The derived values are read back through p(), so updateAutoProperties is expected to
		// work on the shared properties even when called on a fresh instance.
		new JaldavoProperties().updateAutoProperties();
		int nz = 0;
		for (List<String> layer : layers)
			nz += Integer.parseInt(layer.get(1));
		assertEquals(nz, p(JaldavoProperties.INZ).getDefaultValue(), 0);
		// Expected at 3600 cells per unit of INZ; for example, nz = 5 would give 18000.
		assertEquals(3600.0 * nz, p(JaldavoProperties.INUMBERGRIDCELLS).getDefaultValue(), 0);
		assertEquals(3000, p(JaldavoProperties.IYMAX).getDefaultValue(), 0);
	}

	@Test
	public void addingAndRemovingAWellResizesEveryWellProperty() {
		PropertyFactory.setITYPEVECTOR(2);
		JaldavoProperties jp = new JaldavoProperties();
		jp.instantiateProperties();
		List<List<String>> dev0 = ((WellSpreadsheetProperty) p(JaldavoProperties.IWELLDEVIATION)).getValues().get(0);

		// the "+" tab of the wells
		PropertyFactory.setITYPEVECTOR(3);
		// updateVector, called after ITYPEVECTOR is raised to 3, grows the well properties. The
		// loop checks every numeric, string and spreadsheet well property in the registry.
		PropertyFactory.updateVector();
		for (Property prop : PropertyFactory.getALLPROPERTIES()) {
			if (prop instanceof WellProperty)
				assertEquals(prop.getName(), 3, ((WellProperty) prop).getValues().length);
			if (prop instanceof WellStringProperty)
				assertEquals(prop.getName(), 3, ((WellStringProperty) prop).getValues().length);
			if (prop instanceof WellSpreadsheetProperty)
				assertEquals(prop.getName(), 3, ((WellSpreadsheetProperty) prop).getValues().size());
		}
		// The new well gets 0 for a numeric value, while its group string and deviation table
		// below repeat those of the first well.
		assertArrayEquals(new double[] { 1025, 1975, 0 }, ((WellProperty) p(JaldavoProperties.IWELLHEADX)).getValues(), 0);
		assertEquals("G1", ((WellStringProperty) p(JaldavoProperties.IWELLGROUP)).getValues()[2]);
		List<List<String>> dev2 = ((WellSpreadsheetProperty) p(JaldavoProperties.IWELLDEVIATION)).getValues().get(2);
		assertEquals(dev0, dev2);
		// Editing the new well's table leaves well 0 at 3000, so the added table is a deep copy
		// and shares no rows.
		dev2.get(1).set(0, "2500");
		assertEquals("3000", dev0.get(1).get(0));

		// closing a well tab, then the automatic update
		PropertyFactory.setITYPEVECTOR(2);
		// Here the shrink back to two wells comes from updateAutoProperties rather than
		// updateVector. It drops the last entry of numeric, spreadsheet and string well properties
		// alike.
		jp.updateAutoProperties();
		assertArrayEquals(new double[] { 1025, 1975 }, ((WellProperty) p(JaldavoProperties.IWELLHEADX)).getValues(), 0);
		assertEquals(2, ((WellSpreadsheetProperty) p(JaldavoProperties.IWELLFLOWPROFILE)).getValues().size());
		assertEquals(2, ((WellStringProperty) p(JaldavoProperties.IWELLOPENLAYERNAMES)).getValues().length);
	}

	@Test
	public void aquiferPropertiesFollowTheModelGeometry() {
		AquiferProperties.instantiateProperties(2);
		assertEquals(2, PropertyFactory.getITYPEVECTOR());
		assertTrue(p(AquiferProperties.IPOROSITY) instanceof Grid2DProperty);
		assertEquals(0.12, p(AquiferProperties.IPOROSITY).getDefaultValue(), 0);
		assertArrayEquals(new double[] { 160, 160 }, ((WellProperty) p(AquiferProperties.IWELLFLOWRATE)).getValues(), 0);
		assertEquals("none", p(AquiferProperties.IPOLYGONXY).getInput());
		int n2 = PropertyFactory.getALLPROPERTIES().size();

		// Instantiating again with 3 replaces properties in place, so the count stays n2. Porosity
		// switches to a 3D grid, while the aquifer depth stays 2D and the spacing becomes a
		// FracProperty.
		AquiferProperties.instantiateProperties(3);
		assertEquals(3, PropertyFactory.getITYPEGEOM());
		assertEquals(n2, PropertyFactory.getALLPROPERTIES().size());
		assertTrue(p(AquiferProperties.IPOROSITY) instanceof Grid3DProperty);
		assertEquals(200, p(AquiferProperties.IPERMEABILITYK).getDefaultValue(), 0);
		assertTrue(p(AquiferProperties.IAQUIFERDEPTH) instanceof Grid2DProperty);
		assertTrue(p(AquiferProperties.ISPACING) instanceof FracProperty);
		// A constant property gives its value for any cell index, here (1, 2, 3).
		assertEquals(70000, p(AquiferProperties.IWATERSALINITY).getValue(1, 2, 3), 0);
	}

	/** A 4x3 model grid of 10 m cells at (100, 200). */
	private static final BaseModelGrid MODEL = new BaseModelGrid() {
		public int getNx() { return 4; }
		public int getNy() { return 3; }
		// Two layers, so a full 3D buffer for this model is 4 by 3 by 2.
		public int getNz() { return 2; }
		public double getOrx() { return 100; }
		public double getOry() { return 200; }
		public double getDx() { return 10; }
		public double getDy() { return 10; }
	};

	/** A grid with value x + y/10 at node (x, y), nodes every 5 m from (100, 200). */
	private static SmartGrid rampGrid() {
		// 9 by 7 nodes every 5 m span x from 100 to 140 and y from 200 to 230. For example, node
		// (140, 230) holds 140 + 230/10 = 163.
		Grid g = new Grid(100f, 200f, 0f, 5f, 5f, 9, 7, -999.25f);
		for (int i = 0; i < g.nx; i++)
			for (int j = 0; j < g.ny; j++)
				g.values[i][j] = g.getx(i) + g.gety(j) / 10f;
		return Grid2DProperty.toSmartGrid(g);
	}

	@Test
	public void gridValuesOnTheModelAreLive() throws Exception {
		AquiferProperties.instantiateProperties(2);
		Grid2DProperty depth = (Grid2DProperty) p(AquiferProperties.IAQUIFERDEPTH);
		depth.setInput(rampGrid());
		depth.setUsegrid(true);
		// The geometry is set after the grid input, and the expected values assume cell (i, j) is
		// read at (100 + 10i, 200 + 10j).
		PropertyFactory.updateGeometry(MODEL);

		// cell (1,2) lies at (110, 220)
		assertEquals(110 + 22, depth.getValue(1, 2, 0), 1e-4);
		// getValues hands back the property's own array. Writing cell (3, 1) changes what getValue
		// reads, and a later call with a 4x3 buffer still returns that same array rather than the
		// buffer.
		double[][] visc = PropertyFactory.getValues(p(AquiferProperties.IVISCOSITY));
		visc[3][1] = 5e-4;
		assertEquals(5e-4, p(AquiferProperties.IVISCOSITY).getValue(3, 1, 0), 0);
		assertSame(visc, PropertyFactory.getValues(p(AquiferProperties.IVISCOSITY), new double[4][3]));
		// a scalar fills the buffer given
		double[][][] buf = new double[4][3][2];
		assertSame(buf, PropertyFactory.getValues(p(AquiferProperties.ISTORAGECAPACITY), buf));
		// Every cell of the buffer holds the storage-capacity constant 1e-9, down to the last
		// index [3][2][1].
		assertEquals(1e-9, buf[3][2][1], 0);

		// the debug output of a computed grid (ARC format) holds what was computed
		String dir = tmp.getRoot().getPath() + File.separator;
		// The file name is the given stem plus .asc inside dir, as the read below expects.
		PropertyFactory.outputGrid(p(AquiferProperties.IVISCOSITY), dir, "viscosity", 1);
		Grid out = GridParser.readGridFromFile(dir + "viscosity.asc");
		assertEquals(4, out.nx);
		// Point (130, 210) lies in cell (3, 1), set above to 5e-4. Point (100, 200) lies in cell
		// (0, 0), still at the viscosity default of 1e-3.
		assertEquals(5e-4, out.getValueAtxy(130f, 210f), 1e-9);
		assertEquals(1e-3, out.getValueAtxy(100f, 200f), 1e-9);
	}

	@Test
	public void thicknessFromBaseDepthAndNegativeRemoval() {
		// a layer given by its base (constant 240) below a top depth grid, as ModelLayer does it
		Grid2DProperty top = new Grid2DProperty(0);
		top.setInput(rampGrid());
		top.setUsegrid(true);
		Grid2DProperty thickness = new Grid2DProperty(240);
		// Computes thickness = 1 × 240 + (-1) × top at each node of top's grid. The result uses a
		// grid because the other operand does.
		thickness.setGridValuesToAtimesThisPropPlusBtimesOtherProp(1f, -1f, top);
		assertTrue(thickness.isUsegrid());
		// node (100, 200): 240 - 120 = 120; node (140, 230): 240 - 163 = 77
		assertEquals(120, thickness.getInput().m_Grid.getValueAtxy(100f, 200f), 1e-4);
		assertEquals(77, thickness.getInput().m_Grid.getValueAtxy(140f, 230f), 1e-4);
		// The smallest value is 240 - 163 = 77, so nothing is negative and the call returns false.
		assertFalse(thickness.removeNegativeGridValues(true));

		// copy() gets its own values array, so editing base below leaves top at 120.
		Grid2DProperty base = top.copy();
		// base = top + (-130), so at (100, 200) the value is 120 - 130 = -10.
		base.setGridValuesToAtimesThisPropPlusBtimesOtherProp(1f, 1f, new Grid2DProperty(-130));
		assertNotSame(top.getInput().m_Grid.values, base.getInput().m_Grid.values);
		assertEquals(-10, base.getInput().m_Grid.getValueAtxy(100f, 200f), 1e-4);
		// Returns true because a negative node was clamped to 0.
		assertTrue(base.removeNegativeGridValues(true));
		assertEquals(0, base.getInput().m_Grid.getValueAtxy(100f, 200f), 1e-4);
		assertEquals(120, top.getInput().m_Grid.getValueAtxy(100f, 200f), 1e-4);

		Grid2DProperty constant = new Grid2DProperty(50);
		// Both operands are scalars, so the result stays scalar: 50 - 80 = -30, which the removal
		// then clamps to a default of 0.
		constant.setGridValuesToAtimesThisPropPlusBtimesOtherProp(1f, -1f, new Grid2DProperty(80));
		assertFalse(constant.isUsegrid());
		assertTrue(constant.removeNegativeGridValues(true));
		assertEquals(0, constant.getDefaultValue(), 0);
	}
}
