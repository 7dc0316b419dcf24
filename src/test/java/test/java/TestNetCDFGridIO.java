/*
 * Round-trips grids through NetCDF. In the first test a zmap grid is written to its own file and
 * read back. In the second, two grids are written to one file under names and then read back by
 * name. Each result is compared with its original. The output folder is created once before all
 * tests and deleted once after them, so both tests share it and write to different file names.
 */
package test.java;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridOperations;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.data.grid.netcdfGridIO;
import tno.geoenergy.util.FileUtil;

/**
 * Test reading and writing of grids in NetCDF format.
 */
public class TestNetCDFGridIO {
    private static final String testClassDirectoryInput = "src//test//resources//TestGrids//";
    private static final String testClassDirectoryOutput = "src//test//resources//netcdfIO_Output//";

    @Rule
    public ExpectedException ex = ExpectedException.none();

    @BeforeClass
    public static void beforeClass() throws IOException {
        FileUtil.createDirectory(testClassDirectoryOutput);
    }

    @AfterClass
    public static void afterClass() throws IOException {
        FileUtil.deleteDirectory(testClassDirectoryOutput);
    }
    
    @Test
    public void TestWriteAndReadOneGridToNetCDF() throws Exception {
        Grid originalGrid = GridParser.readGridFromFile(testClassDirectoryInput + "gridC.zmap");

        netcdfGridIO gridParser = new netcdfGridIO();
        // writeGridToNetCDF is called through the class even though an instance exists; only the
        // read below uses that instance.
        netcdfGridIO.writeGridToNetCDF(originalGrid, testClassDirectoryOutput + "gridC.nc", null, true);

        // Reading with a null name, the single-grid counterpart of reading by name in the next
        // test, must return the grid just written.
        Grid parsedGrid = gridParser.readNetCDFToGrid(testClassDirectoryOutput + "gridC.nc", null);
        GridOperations.assertGridsAreSame(parsedGrid, originalGrid);
    }

    @Test
    public void TestWriteAndReadMultipleGridsToNetCDF() throws Exception {
        // Set up grids to write
        ArrayList<Grid> grids = new ArrayList<Grid>();
        grids.add(GridParser.readGridFromFile(testClassDirectoryInput + "gridC.zmap"));
        grids.add(GridParser.readGridFromFile(testClassDirectoryInput + "gridB.zmap"));

        // Set up grid names with same order as grids
        ArrayList<String> gridNames = new ArrayList<String>();
        gridNames.add("gridC");
        gridNames.add("gridB");

        // Write grids to NetCDF
        netcdfGridIO gridParser = new netcdfGridIO();
        // The names must follow the same order as the grids, since gridNames.get(i) is what labels
        // grids.get(i) in the file.
        netcdfGridIO.writeMultipleGridsToNetCDF(grids, gridNames, testClassDirectoryOutput + "testMultipleGrids.nc", true, true);

        // Read grids from NetCDF and compare with original grids
        ArrayList<Grid> parsedGrids = new ArrayList<Grid>();

        for (int i = 0 ; i < grids.size(); i++ ) {
            // Each read opens the same file and picks out one grid by name. parsedGrids therefore
            // follows the order of gridNames, which lets index i be compared with grids index i
            // below.
            parsedGrids.add(gridParser.readNetCDFToGrid(testClassDirectoryOutput + "testMultipleGrids.nc", gridNames.get(i)));
        }

        for (int i = 0 ; i < grids.size(); i++ ) {
            GridOperations.assertGridsAreSame(grids.get(i), parsedGrids.get(i));
        }
    }
}
