/*
 * Reads test shapefiles and checks polygon queries: containment with a hole, the area a grid cell
 * shares with the polygons, filtering by an attribute list, and an IOException for a polyline file
 * or an absent file. Each test builds its own ShapeFile and calls initialize before querying.
 */
package tno.geoenergy.data.shapefile;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * license_outline.shp (written by ogr2ogr) is the square 1000..3000 with the hole 2200..2800, name
 * "licence A", aquifers "aq1, Aq2"; fault2.shp holds a polyline.
 */
public class ShapeFileTest {
    private static final String DIR = "src/test/resources/TestShapeFiles/";

    @Test
    public void polygonAnswersPointsAndCellShare() throws Exception {
        ShapeFile shapeFile = new ShapeFile(DIR + "license_outline.shp");
        shapeFile.initialize();
        Assert.assertTrue(shapeFile.containsPoint(2000, 2000));
        Assert.assertFalse(shapeFile.containsPoint(500, 500));
        Assert.assertFalse(shapeFile.containsPoint(2500, 2500));   // in the hole
        // The 200 by 200 cell centred at (1000, 2000) straddles the outline's left edge, so half
        // of its 40000 lies inside and the ratio is 0.5.
        Assert.assertEquals(0.5, shapeFile.gridCellOverlap(1000, 2000, 200, 200).getTotalOverlap() / 40000, 1e-3);
    }

    @Test
    public void featureInsideCellCountsWhole() throws Exception {
        ShapeFile shapeFile = new ShapeFile(DIR + "license_outline.shp");
        shapeFile.initialize();
        // the 4000 by 4000 cell holds the whole outline, 2000 * 2000 less the 600 * 600 hole
        Assert.assertEquals(3640000, shapeFile.gridCellOverlap(2000, 2000, 4000, 4000).getTotalOverlap(), 200);
    }

    @Test
    public void featureFilterMatchesSecondaryAttributeList() throws Exception {
        ShapeFile shapeFile = new ShapeFile(DIR + "license_outline.shp", "NAME", null, "AQUIFERS");
        shapeFile.initialize();
        // The cell at 1600 lies wholly inside the outline, so its full 40000 counts under the NAME
        // value. The filter AQ2 matches the list entry Aq2 although the case differs, while AQ3
        // matches no entry and leaves the map empty.
        Assert.assertEquals(40000, shapeFile.gridCellOverlap(1600, 1600, 200, 200, "AQ2").getOverlaps().get("licence A"), 0.01);
        Assert.assertTrue(shapeFile.gridCellOverlap(1600, 1600, 200, 200, "AQ3").getOverlaps().isEmpty());
    }

    @Test(expected = IOException.class)
    public void lineFileIsRejectedAsPolygon() throws Exception {
        new ShapeFile(DIR + "fault2.shp").initialize();
    }

    @Test(expected = IOException.class)
    public void missingCompanionFileIsRejected() throws Exception {
        new ShapeFile(DIR + "no_such_outline.shp").initialize();
    }
}
