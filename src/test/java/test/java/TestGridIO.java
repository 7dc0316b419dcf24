/*
 * Tests grid reading and writing through the format-specific readers and writers (zmap, asc,
 * GeoTIFF) and through GridParser, which chooses a format from the file extension. Round-trip
 * tests write a grid, read it back and compare the two with GridOperations.assertGridsAreSame.
 * Cross-format tests do the same, passing through a second format. Each test works on a fresh copy
 * of the input folder in a uniquely named output folder, which is deleted afterwards, so writes
 * never change the inputs. The error tests check exact messages through the ExpectedException
 * rule.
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

import tno.geoenergy.data.grid.GeotiffGridIO;
import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridOperations;
import tno.geoenergy.data.grid.GridParser;
import tno.geoenergy.data.grid.ascGridIO;
import tno.geoenergy.data.grid.zmapGridIO;
import tno.geoenergy.util.FileUtil;

public class TestGridIO {
    private static final String testClassDirectoryInput = "src/test/resources/TestGrids";
    private static final String testClassDirectoryOutput = "src/test/resources/testoutput/TestGridIO" + UUID.randomUUID();

    /**
     * The rule expects nothing by default. A test that calls expect passes only if a later call
     * throws an IOException whose message contains the given text.
     */
    @Rule
    public ExpectedException ex = ExpectedException.none();

    @Before
    public void beforeTest() throws IOException {
        FileUtil.copyDirectory(testClassDirectoryInput, testClassDirectoryOutput);
    }

    @After
    public void afterTest() throws IOException {
        FileUtil.deleteDirectory(testClassDirectoryOutput);
    }

    @Test
    public void testGridParseRasterWithNonStandardDataVariable() throws IOException {
        // The read of this NetCDF file must finish without an IOException.
        Grid gridReadFromNc = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridE.nc");
        GridOperations.assertGridsAreSame(gridReadFromNc, gridReadFromNc);
    }


    @Test
    public void testZmapGridIO() throws IOException {
        zmapGridIO gridParser = new zmapGridIO();
        Grid grid = gridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.zmap");
        // Writing under a new _out name leaves the source file as it was, so the re-read is
        // compared against the grid parsed from the original.
        gridParser.writeGridToFile(grid, testClassDirectoryOutput + "/gridC_out.zmap");
        Grid grid2 = gridParser.readGridFromFile(testClassDirectoryOutput + "/gridC_out.zmap");
        GridOperations.assertGridsAreSame(grid, grid2);
    }

    @Test
    public void testAscGridIO() throws IOException {
        ascGridIO gridParser = new ascGridIO();
        Grid grid = gridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.asc");
        gridParser.writeGridToFile(grid, testClassDirectoryOutput + "/gridC_out.asc");
        Grid grid2 = gridParser.readGridFromFile(testClassDirectoryOutput + "/gridC_out.asc");
        GridOperations.assertGridsAreSame(grid, grid2);
    }

    @Test
    public void testAscToZmapGridIO() throws IOException {
        ascGridIO ascGridParser = new ascGridIO();
        Grid gridReadFromAsc = ascGridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.asc");

        zmapGridIO zmapGridParser = new zmapGridIO();
        // Converting asc to zmap must keep the grid unchanged, as far as assertGridsAreSame can
        // tell.
        zmapGridParser.writeGridToFile(gridReadFromAsc, testClassDirectoryOutput + "/gridC_out.zmap");
        Grid gridReadFromZmap = zmapGridParser.readGridFromFile(testClassDirectoryOutput + "/gridC_out.zmap");
        GridOperations.assertGridsAreSame(gridReadFromAsc, gridReadFromZmap);
    }

    @Test
    public void testZmapToAscGridIO() throws IOException {
        zmapGridIO zmapGridParser = new zmapGridIO();
        Grid gridReadFromZmap = zmapGridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.zmap");

        ascGridIO ascGridParser = new ascGridIO();
        ascGridParser.writeGridToFile(gridReadFromZmap, testClassDirectoryOutput + "/gridC_out.asc");
        Grid gridReadFromAsc = ascGridParser.readGridFromFile(testClassDirectoryOutput + "/gridC_out.asc");
        GridOperations.assertGridsAreSame(gridReadFromZmap, gridReadFromAsc);
    }

    @Test
    public void testGridParserReadHappy() throws IOException {
        // All four files hold gridC in different formats. Each must parse to a grid equal to the
        // asc version, and .arc is read as well.
        Grid gridReadFromAsc = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.asc");
        Grid gridReadFromArc = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.arc");
        Grid gridReadFromZmap = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.zmap");
        Grid gridReadFromNc = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.nc");
        GridOperations.assertGridsAreSame(gridReadFromAsc, gridReadFromArc);
        GridOperations.assertGridsAreSame(gridReadFromAsc, gridReadFromZmap);
        GridOperations.assertGridsAreSame(gridReadFromAsc, gridReadFromNc);
    }

    @Test
    public void testGridParserWriteHappy() throws IOException {
        Grid grid = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.asc");
        // This overwrites only the copied gridC.nc in the output folder, and its content is not
        // checked afterwards.
        GridParser.writeGridToFile(grid, testClassDirectoryOutput + "/gridC.nc");

        GridParser.writeGridToFile(grid, testClassDirectoryOutput + "/dummy.asc");
        GridParser.writeGridToFile(grid, testClassDirectoryOutput + "/dummy.zmap");
        // For these two writes only the existence of the file is checked, not its content.
        Assert.assertTrue(FileUtil.fileExists(testClassDirectoryOutput + "/dummy.asc"));
        Assert.assertTrue(FileUtil.fileExists(testClassDirectoryOutput + "/dummy.zmap"));
    }

    @Test
    public void testGridParserReadFormatNotRecognised() throws IOException {
        ex.expect(IOException.class);
        // expectMessage matches on a substring, so the thrown message must contain this whole list
        // of extensions accepted for reading.
        ex.expectMessage("Grid file format not recognised. Grid formats currently accepted for reading grids: .zmap, .asc, .nc, .tif");

        GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.dummy");
    }

    @Test
    public void testGridParserNetcdfWithNans() throws IOException {
        // A NetCDF grid containing NaN values must be read without throwing.
        GridParser.readGridFromFile(testClassDirectoryOutput + "/SLDND_ntg_nanvalues.nc");
    }

    @Test
    public void testGeotiffGridRead() throws IOException {
        GeotiffGridIO geotiffGridParser = new GeotiffGridIO();
        Grid gridReadFromGeotiff = geotiffGridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.tif");
        zmapGridIO zmapGridParser = new zmapGridIO();
        Grid gridReadFromZmap = zmapGridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.zmap");
        // The GeoTIFF and zmap versions of gridC must parse to the same grid.
        GridOperations.assertGridsAreSame(gridReadFromGeotiff, gridReadFromZmap);
    }

    @Test
    public void testGeotiffGridWrite() throws IOException {
        ex.expect(IOException.class);
        // Reading .tif is supported, so the read below must succeed and the expected exception has
        // to come from the write.
        ex.expectMessage(".tiff and .tif Grid file format not supported for writing, Grid formats currently accepted for writing grids: .zmap, .asc, .nc");

        Grid gridReadFromGeotiff = GridParser.readGridFromFile(testClassDirectoryOutput + "/gridC.tif");
        GridParser.writeGridToFile(gridReadFromGeotiff, testClassDirectoryOutput + "/dummy.tif");
    }
}
