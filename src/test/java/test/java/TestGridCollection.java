/*
 * Tests a named collection of grids, built three ways: one grid at a time, from paired arrays of
 * grids and names, and from paired arrays of file paths and names. It then checks whether all
 * members share one geometry, and that resampling them onto one grid makes them match. Before each
 * test the input folder is copied to a uniquely named output folder and four grids are read from
 * that copy. After each test the copy is deleted, so the input files are never touched.
 */
package test.java;

import java.io.IOException;
import java.util.UUID;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridCollection;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.util.FileUtil;

public class TestGridCollection {

    private static final String testClassDirectoryInput = "src/test/resources/TestGrids";
    /**
     * The random UUID suffix is chosen once, when the class loads. Every test in this class reuses
     * the name, which works because the folder is deleted after each test and copied again before
     * the next. The suffix also keeps this folder apart from the one TestGridIO uses under the
     * same prefix.
     */
    private static final String testClassDirectoryOutput = "src/test/resources/testoutput/TestGridIO" + UUID.randomUUID();

    /**
     * These paths point into the copied folder, which exists only between beforeTest and
     * afterTest. The last two name the same base grid stored in two formats.
     */
    String[] gridFileNames = {testClassDirectoryOutput + "/gridA.zmap",
            testClassDirectoryOutput + "/gridB.zmap",
            testClassDirectoryOutput + "/gridC.asc",
            testClassDirectoryOutput + "/gridC.nc"};

    Grid grid1;
    Grid grid2;
    Grid grid3;
    Grid grid4;

    @Rule
    public ExpectedException ex = ExpectedException.none();

    @Before
    public void beforeTest() throws IOException {
        // The copy must come before the reads below, because every path used here points into the
        // output folder.
        FileUtil.copyDirectory(testClassDirectoryInput, testClassDirectoryOutput);

        grid1 = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridA.zmap");
        grid2 = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridB.zmap");
        grid3 = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.asc");
        grid4 = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.nc");

    }

    @After
    public void afterTest() throws IOException {
        FileUtil.deleteDirectory(testClassDirectoryOutput);
    }

    @Test
    public void testGridCollectionInitialize() {
        GridCollection testCollection = new GridCollection();
        testCollection.addGrid(grid1, "grid1");
        testCollection.addGrid(grid2, "grid2");
        testCollection.addGrid(grid3, "grid3");
        testCollection.addGrid(grid4, "grid4");
        // Nothing is asserted: the test passes if lookup by name returns a grid and printInfo does
        // not throw.
        testCollection.getGrid("grid1").printInfo();
    }

    @Test
    public void testGridCollectionInitialiseFromListOfGrids(){

        Grid[] gridList = {grid1, grid2, grid3, grid4};
        String[] gridnames = {"grid1", "grid2", "grid3", "grid4"};

        GridCollection testCollection = new GridCollection(gridList, gridnames);

        testCollection.getGrid("grid1").printInfo();

    }

    @Test
    public void testGridCollectionInitialiseFromListOfFileNames() throws IOException {
        String[] gridnames = {"grid1", "grid2", "grid3", "grid4"};
        // Files and names are paired by array index, so both arrays must have the same length and
        // order.
        GridCollection testCollection = new GridCollection(gridFileNames, gridnames);

        testCollection.getGrid("grid1").printInfo();

    }

    @Test
    public void testGridCollectionAssertAllSameGeometry(){
        Grid[] gridList = {grid1, grid2, grid3, grid4};
        String[] gridnames = {"grid1", "grid2", "grid3", "grid4"};

        GridCollection testCollection = new GridCollection(gridList, gridnames);

        // The four grids come from different files and do not all share one geometry, so the check
        // is expected to return false.
        Assert.assertFalse(testCollection.AssertAllGridsHaveTheSameGeometry());

        // The same grid object stored under two names has to count as a single shared geometry.
        Grid[] gridList2 = {grid1, grid1};
        String[] gridnames2 = {"grid1",  "grid2"};

        GridCollection testCollection2 = new GridCollection(gridList2, gridnames2);

        Assert.assertTrue(testCollection2.AssertAllGridsHaveTheSameGeometry());
    }

    @Test
    public  void testGridCollectionResample(){
        Grid[] gridList = {grid1, grid2, grid3, grid4};
        String[] gridnames = {"grid1", "grid2", "grid3", "grid4"};

        GridCollection testCollection = new GridCollection(gridList, gridnames);

        Assert.assertFalse(testCollection.AssertAllGridsHaveTheSameGeometry());

        // Resampling every member onto grid1's geometry is what turns the same-geometry check from
        // false to true.
        testCollection.ResampleGrids(grid1);

        Assert.assertTrue(testCollection.AssertAllGridsHaveTheSameGeometry());
    }


}
