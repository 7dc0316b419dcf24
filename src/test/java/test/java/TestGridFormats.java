/*
 * Reads grids made by other tools through GridParser and writes NetCDF and Surfer grids. One test
 * checks that NaN cells read as undefined. Another checks that grids of different geometry are
 * refused when they must share coordinates but are stored side by side when they need not. The
 * Surfer round trip must keep the origin, spacing and blanked nodes. Input files come from
 * src/test/resources/TestGrids.
 */
package test.java;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridOperations;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.data.grid.netcdfGridIO;

/**
 * Grid files written by other tools (GDAL) and NetCDF files with several grids.
 */
public class TestGridFormats {
    private static final String input = "src/test/resources/TestGrids/";

    @Test
    public void testNetcdfNanCellsBecomeUnknown() throws IOException {
        // GDAL copy of a 3 by 3 grid, corner (0,0), cells of 25, NaN on the diagonal from top left
        Grid grid = GridParser.readGridFromFile(input + "SLDND_ntg_nanvalues.nc");
        // The origin is 12.5, half of a 25 wide cell from the corner at 0, so it is the centre of
        // the first cell.
        Assert.assertEquals(12.5f, grid.originx, 0f);
        Assert.assertEquals(12.5f, grid.originy, 0f);
        // The NaN diagonal from the top left is (0, 2), (1, 1), (2, 0), so j = 2 is the top row
        // and j counts up from the bottom.
        Assert.assertFalse(grid.defined(0, 2));
        Assert.assertFalse(grid.defined(1, 1));
        Assert.assertFalse(grid.defined(2, 0));
        Assert.assertEquals(0.5f, grid.values[1][2], 0f);
        Assert.assertEquals(0.125f, grid.values[0][0], 0f);
    }

    @Test
    public void testNetcdfGridsOfOtherGeometryInOneFile() throws IOException {
        Grid gridA = GridParser.readGridFromFile(input + "gridA.zmap");
        Grid gridC = GridParser.readGridFromFile(input + "gridC.zmap");
        File file = File.createTempFile("grids", ".nc");
        try {
            try {
                // With the last argument true the grids would share one set of coordinates, and
                // the differing geometry must raise an IOException saying so.
                netcdfGridIO.writeMultipleGridsToNetCDF(Arrays.asList(gridA, gridC), Arrays.asList("a", "c"), file.getPath(), true, true);
                Assert.fail("grids of other geometry cannot share coordinates");
            } catch (IOException e) {
                Assert.assertTrue(e.getMessage().contains("differs in geometry"));
            }
            netcdfGridIO.writeMultipleGridsToNetCDF(Arrays.asList(gridA, gridC), Arrays.asList("a", "c"), file.getPath(), true, false);
            // Each grid is read back by the variable name it was written under.
            GridOperations.assertGridsAreSame(gridA, new netcdfGridIO().readNetCDFToGrid(file.getPath(), "a"));
            GridOperations.assertGridsAreSame(gridC, new netcdfGridIO().readNetCDFToGrid(file.getPath(), "c"));
        } finally {
            file.delete();
        }
    }

    @Test
    public void testSurferGridKeepsNodesAndBlanks() throws IOException {
        Grid grid = GridParser.readGridFromFile(input + "gridC.zmap");
        // Setting a node to the grid's unknown value blanks it; it must still read as undefined
        // after the round trip.
        grid.values[1][2] = grid.unknown;
        File file = File.createTempFile("grid", ".grd");
        try {
            GridParser.writeGridToFile(grid, file.getPath());
            Grid back = GridParser.readGridFromFile(file.getPath());
            Assert.assertEquals(grid.originx, back.originx, 1e-3);
            Assert.assertEquals(grid.originy, back.originy, 1e-3);
            Assert.assertEquals(grid.dy, back.dy, 1e-3);
            Assert.assertFalse(back.defined(1, 2));
            for (int i = 0; i < grid.nx; i++)
                for (int j = 0; j < grid.ny; j++)
                    if (grid.defined(i, j)) Assert.assertEquals(grid.values[i][j], back.values[i][j], 0f);
        } finally {
            file.delete();
        }
    }
}
