/*
 * Tests shapefile queries against grid cells. One query gives the overlap area between a polygon
 * outline and a square cell. The other tells whether a line shapefile crosses a cell given by its
 * four corners. Each shapefile is initialized before it is queried, with "line" passed for the
 * line file.
 */
package test.java;

import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import tno.geoenergy.data.shapefile.ShapeFile;
import tno.geoenergy.data.shapefile.ShapeFileOverlap;

public class TestShapeFile {
    private static final String testClassDirectoryInput = "src//test//resources//TestShapeFiles//";
    /**
     * The tolerance of 0.01 is applied to overlap areas in square units.
     */
    private static final double DELTA = 0.01;

    @Test
    public void testPolygonShapeFileOverlapGridCell() throws Exception {
        ShapeFile shapeFile = new ShapeFile(testClassDirectoryInput + "license_outline.shp", null, "output_filename");
        shapeFile.initialize();

        // The cells are 200 by 200, so a fully covered cell totals 200*200 = 40000 and one outside
        // the outline totals 0. The crossing cell comes to 10002.01, about a quarter of the cell.
        ShapeFileOverlap cellOutside = shapeFile.gridCellOverlap(200, 200, 200, 200);
        double overlapOutside = cellOutside.getTotalOverlap();
        ShapeFileOverlap cellInside = shapeFile.gridCellOverlap(1600, 1600, 200, 200);
        double overlapInside = cellInside.getTotalOverlap();
        ShapeFileOverlap shapeCrossing = shapeFile.gridCellOverlap(1000, 1000, 200, 200);
        double overlapCrossing = shapeCrossing.getTotalOverlap();

        Assert.assertEquals(0, overlapOutside , DELTA);
        Assert.assertEquals(40000, overlapInside, DELTA);
        Assert.assertEquals(10002.01, overlapCrossing, DELTA);
    }

    @Test
    public void testMultiLineShapeFileOverlapGridCell() throws Exception {
        ShapeFile shapeFile = new ShapeFile(testClassDirectoryInput + "fault2.shp");
        shapeFile.initialize("line");


        // The corners are listed in order around each square, all at z=0.
        Vector3d[] vectorsNoOverlap = {new Vector3d(1200,1200,0), new Vector3d(1400,1200,0), new Vector3d(1400,1400,0), new Vector3d(1200,1400,0)};
        boolean cellNoOverlapCrossing = shapeFile.crossesGridCell(vectorsNoOverlap);

        Vector3d[] vectorsOverlap = {new Vector3d(1600,1600,0), new Vector3d(1800,1600,0), new Vector3d(1800,1800,0), new Vector3d(1600,1800,0)};
        boolean cellOverlapCrossing = shapeFile.crossesGridCell(vectorsOverlap);

        Assert.assertFalse(cellNoOverlapCrossing);
        Assert.assertTrue(cellOverlapCrossing);
    }

}
