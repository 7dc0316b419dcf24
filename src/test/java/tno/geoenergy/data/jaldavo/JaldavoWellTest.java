/*
 * Checks open-interval clipping on a deviated well: calcXYZMDs turns the deviation points into
 * positions, and the open section is limited to 2150-2250 m depth. calcOpenIntervals must then
 * return one interval of four points.
 */
package tno.geoenergy.data.jaldavo;

import static org.junit.Assert.assertArrayEquals;

import java.util.List;

import org.junit.Test;

import tno.geoenergy.gui.ProgressTrackerConsole;

public class JaldavoWellTest {

	/** a horizontal stretch at 2200 m inside the open section 2150-2250 m (TVDSS) stays open, with its MD */
	@Test
	public void horizontalSegmentInDepthOpenSection() throws Exception {
		JaldavoWell well = new JaldavoWell("w", "G", 0, 0, 0, 8.5, 0, 0, 3, new ProgressTrackerConsole());
		well.addDeviationPoint(0, 0, 0);
		well.addDeviationPoint(2200, 0, 0);
		well.addDeviationPoint(2200, 100, 0);
		well.addDeviationPoint(2300, 0, 0);
		well.calcXYZMDs();
		well.setOpenSections(JaldavoWell.OPEN_SECTION_TVDSS, null, null, "2150", "2250", null, null, null);
		well.calcOpenIntervals();

		List<List<WellDeviationPoint>> intervals = well.openIntervals;
		double[][] xzmd = intervals.stream().flatMap(List::stream).map(p -> new double[] { p.x, p.z, p.md }).toArray(double[][]::new);
		// MD runs ahead of depth by the 100 m sideways stretch: at its far end z is 2200 but MD is
		// 2300, and the section's base at z 2250 has MD 2350.
		assertArrayEquals(new double[][] { { 0, 2150, 2150 }, { 0, 2200, 2200 }, { 100, 2200, 2300 }, { 100, 2250, 2350 } }, xzmd);
		assertArrayEquals(new int[] { 4 }, intervals.stream().mapToInt(List::size).toArray());
	}
}
