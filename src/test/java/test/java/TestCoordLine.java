/*
 * Tests splitting one straight coordinate line at a depth value into the part above and the part
 * below. Each test checks how many sections come back, how they are labelled and where the split
 * point falls. A fresh line is built before every test, so no test sees another's changes.
 */
package test.java;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import tno.geoenergy.data.eclipsegrid.CoordLine;

public class TestCoordLine {
    private CoordLine line;
    /**
     * A tolerance of 1E-5 absorbs floating-point rounding in the interpolated split point, such as
     * at 1900.1.
     */
    private static final double DELTA = 1E-5;
    
    @Before
    public void createCoordLine() {
        // The assertions fit a line running from (0,0,1000) to (1000,500,2000): z goes from 1000
        // to 2000 while x goes from 0 to 1000 and y from 0 to 500.
        line = new CoordLine(0, 0, 1000, 1000, 500, 2000);
    }
    
    @Test
    public void testGetAboveAndBelowValueSectionsCrossing() {
        // At 1900 the split lies (1900-1000)/(2000-1000) = 0.9 along the line, giving x=900 and
        // y=450. The first section ends there and the second starts there.
        List<CoordLine> sections = line.getAboveAndBelowValueSections(1900);
        Assert.assertEquals(2, sections.size());
        Assert.assertEquals(CoordLine.Position.ABOVE, sections.get(0).position);
        Assert.assertEquals(CoordLine.Position.BELOW, sections.get(1).position);
        Assert.assertEquals(900, sections.get(0).p2.x, DELTA);
        Assert.assertEquals(1900, sections.get(0).p2.z, DELTA);
        Assert.assertEquals(900, sections.get(1).p1.x, DELTA);
        Assert.assertEquals(450, sections.get(1).p1.y, DELTA);
    }
    
    @Test
    public void testGetAboveAndBelowValueSectionsCrossingAtDecimalDepth() {
        // 1900.1 has no exact float value; the split point is still at that depth, 0.9001 along
        List<CoordLine> sections = line.getAboveAndBelowValueSections(1900.1);
        Assert.assertEquals(2, sections.size());
        Assert.assertEquals(1900.1, sections.get(0).p2.z, DELTA);
        Assert.assertEquals(900.1, sections.get(1).p1.x, DELTA);
        Assert.assertEquals(450.05, sections.get(1).p1.y, DELTA);
    }
    
    @Test
    public void testGetAboveAndBelowValueSectionsAbove() {
        // 2200 lies beyond the deeper end at 2000, so the line never crosses it and comes back
        // whole, as a single ABOVE section from x=0 to z=2000.
        List<CoordLine> sections = line.getAboveAndBelowValueSections(2200);
        Assert.assertEquals(1, sections.size());
        Assert.assertEquals(CoordLine.Position.ABOVE, sections.get(0).position);
        Assert.assertEquals(0, sections.get(0).p1.x, DELTA);
        Assert.assertEquals(2000, sections.get(0).p2.z, DELTA);
    }
}
