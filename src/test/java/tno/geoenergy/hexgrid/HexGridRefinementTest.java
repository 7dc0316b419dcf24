package tno.geoenergy.hexgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Vector3d;

import org.junit.Test;

import tno.geoenergy.data.jaldavo.CompdatLine;
import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.data.jaldavo.JaldavoWell;
import tno.geoenergy.util.MockJaldavoData;

public class HexGridRefinementTest {

	/** The mock doublet with a grid refined to 10 m around the wells (50 m elsewhere). */
	@Test
	public void gridIsRefinedAroundTheWellsOnly() throws Exception {
		JaldavoData d = MockJaldavoData.getObject(10, 3);
		HexGrid2d g = d.hexGrid2d;
		assertTrue(d.eclipseGrid.nx > 60 && d.eclipseGrid.ny > 60);
		assertEquals(g.N_x - 1, d.eclipseGrid.nx);

		for (JaldavoWell w : d.wells) {
			HexGrid2dCell c = g.findCell(new HexNode(new Vector3d(w.wellHeadX, w.wellHeadY, 0)));
			assertTrue(c.inside(new Vector3d(w.wellHeadX, w.wellHeadY, 0)));
			assertTrue(w.name, c.area() <= 10 * 10);
			// the well is completed in the column of a refined cell, over the 2200-2250 m open section
			assertEquals(10, w.compdatLines.size());
			for (CompdatLine l : w.compdatLines)
				assertTrue(g.getCell(l.i - 1, l.j - 1).area() <= 10 * 10);
		}
		// far from the wells the cells keep their 50 m size
		HexGrid2dCell corner = g.findCell(new HexNode(new Vector3d(10, 10, 0)));
		assertEquals(0, corner.icel);
		assertEquals(50 * 50, corner.area(), 1e-6);
		double[] w = corner.getCellWeights(new Vector3d(20, 40, 0));
		assertEquals(0.6 * 0.2, w[0], 1e-9);
		assertEquals(0.4 * 0.8, w[2], 1e-9);
	}
}
