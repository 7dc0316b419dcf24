/*
 * Checks grid arithmetic and padding removal on grids read from files under src/test/resources.
 * The addition and subtraction tests rely on gridA changing in place and compare its maximum. The
 * .nc grid is compared with its compressed copy on the defined data.
 */
import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import tno.geoenergy.data.grid.Grid;
import tno.geoenergy.data.grid.GridOperations;
import tno.geoenergy.data.grid.GridParser;

public class TestGridOperations {



    String gridAFilePath = "src/test/resources/TestGrids/gridA.zmap";
    String gridBFilePath = "src/test/resources/TestGrids/gridB.zmap";
    String gridcFilePath = "src/test/resources/TestGrids/SLDNA__h_P50.nc";

    Grid gridA;
    Grid gridB;
    Grid gridC;

    /**
     * Reloads all three grids before every test, since the addition and subtraction tests modify
     * gridA and would otherwise affect one another.
     */
    @Before
    public void setUp() throws IOException {

        gridA = GridParser.readGridFromFile(gridAFilePath);
        gridB = GridParser.readGridFromFile(gridBFilePath);
        gridC = GridParser.readGridFromFile(gridcFilePath);

    }

    @Test
    public void testGridAddition() {
        gridA.addTwoGrids(gridB);

        Assert.assertEquals(15.0, gridA.getMaxValue(), 0);
    }
    @Test
    public void testGridSubtraction(){
        gridA.subtract(gridB);

        Assert.assertEquals(5.0, gridA.getMaxValue(), 0);
    }
    @Test
    public void testGridCompression(){
        Grid gridCCompressed = GridOperations.removePadding(gridC);

        Assert.assertTrue(GridOperations.verifyThatGridsContainTheSameDefinedData(gridC, gridCCompressed));
    }


}
