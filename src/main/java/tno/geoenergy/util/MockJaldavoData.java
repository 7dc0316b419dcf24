/*
 * Builds one fixed JaldavoData case with two wells, either on a generated 60 by 60 grid of 50 m
 * cells or on a supplied GRDECL file. The three public overloads all delegate to the private
 * builder and fill in defaults: no file means a generated grid, a refine target of 0 and a refine
 * range of 3. The builder sets the model inputs and then the wells. It then runs the derived
 * calculations in a fixed order: perforation coordinates, the grid (generated case only), initial
 * pressures, and finally the well calculations.
 */
package tno.geoenergy.util;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.data.jaldavo.JaldavoWell;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.properties.Grid2DProperty;

/**
 * Builds a fixed JaldavoData case for tests: two wells on either a generated or a supplied grid.
 */
public class MockJaldavoData {

    /**
     * create a JaldavoData data object to be used in testing.
     */
    public static JaldavoData getObject() throws Exception
    {
        // A null file selects the generated grid, and 0 and 3 are passed as the refine target and
        // range for both wells.
        return getObject(null, 0, 3);
    }

    public static JaldavoData getObject(File customGrdeclFile) throws Exception
    {
        return getObject(customGrdeclFile, 0, 3);
    }

    public static JaldavoData getObject(double wellRefineTarget, int wellRefineRange) throws Exception
    {
        return getObject(null, wellRefineTarget, wellRefineRange);
    }

    /**
     * Only the wells receive wellRefineTarget and wellRefineRange; every other setting is
     * identical across all three overloads.
     */
    private static JaldavoData getObject(File customGrdeclFile, double wellRefineTarget, int wellRefineRange) throws Exception {
        JaldavoData jaldavoData = new JaldavoData(new ProgressTrackerConsole());

        jaldavoData.licenseShapeFile = null;
        // The same flag later decides whether buildEclipseGrid runs, so a supplied file is loaded
        // here and never rebuilt.
        jaldavoData.useCustomGrdecl = (customGrdeclFile!=null);
        if (jaldavoData.useCustomGrdecl){
            jaldavoData.addCustomGrdeclFile(customGrdeclFile);
        }else {
            jaldavoData.originX = 0; //m
            jaldavoData.originY = 0; //m
            jaldavoData.dx = 50.0;
            jaldavoData.dy = 50.0;
            // With 50 m cells the generated grid spans 60 × 50 = 3000 m in x and in y from origin
            // (0,0).
            jaldavoData.nx = 60;
            jaldavoData.ny = 60;
            jaldavoData.modelTopDepthProperty = new Grid2DProperty("model top depth", "m", null, 2000.0, -999999.25, true);
            // top, default and bottom layer:
            List<List<String>> modelLayersLists = Arrays.asList(
                    Arrays.asList("top layer","7","thickness","175","1","11","34","0.12","0.9","20","20","2","4.0","0.6","70000","1000","2700"),
                    Arrays.asList("default layer","20","thickness","100","1","11","34","0.12","0.9","400","400","40","4.0","0.6","70000","1000","2700"),
                    Arrays.asList("bottom layer","7","thickness","175","1","11","34","0.12","0.9","20","20","2","4.0","0.6","70000","1000","2700")
            );
            // Layers are added in list order, so the top layer goes first and the bottom layer
            // last.
            for (List<String> modelLayerParamsList : modelLayersLists) {
                jaldavoData.addModelLayer(modelLayerParamsList);
            }
        }
        jaldavoData.initRefDepth = 2200;  // m
        jaldavoData.initRefPres = 220; //bar
        jaldavoData.waterViscTempDep = true;
        jaldavoData.waterDensTempDep = true;
        jaldavoData.noFlowBoundary = true;
        jaldavoData.tempTopBottomOption = false;
        jaldavoData.includeWall = false;
        jaldavoData.useWicalcVerticalWells = false;
        jaldavoData.wellCellsInjTemp = false; // todo test true and state false

        jaldavoData.dcNrOfCalcIntervals = 1;
        jaldavoData.calcSubsidence = false;
        jaldavoData.force9point = false;
        jaldavoData.dcAdditionalOutput = false;

        jaldavoData.startDate = LocalDate.ofEpochDay(18262);
        jaldavoData.endDate = LocalDate.ofEpochDay(29220);
        jaldavoData.reportStepTimeUnit = 0;
        jaldavoData.reportStepIncr = 1;
        // two wells, for the purpose of doublet
        JaldavoWell well1 = jaldavoData.addWell("well_1","G1",1025,1525,0.0,8.5,0.0, wellRefineTarget, wellRefineRange);
        // Both deviation points have zero x and y offsets, so the path runs straight down to 3000
        // m.
        well1.addDeviationPoint(0.0, 0, 0);
        well1.addDeviationPoint(3000.0, 0.0, 0.0);
        well1.openSectionOption = 1; // zones
        well1.topOpenSectionDepths = Arrays.asList(new Double[]{(2200.0)});
        well1.baseOpenSectionDepths =  Arrays.asList(new Double[]{(2250.0)});
        well1.addFlowConstraintChange(LocalDate.of(2020, 1, 1), 300.0, (double) 260, 30.0);
        JaldavoWell well2 = jaldavoData.addWell("well_2","G1",1975,1525,0.0,8.5,0.0, wellRefineTarget, wellRefineRange);
        well2.addDeviationPoint(0.0, 0, 0);
        well2.addDeviationPoint(3000.0, 0.0, 0.0);
        well2.openSectionOption = 1;
        well2.topOpenSectionDepths = Arrays.asList(new Double[]{(2200.0)});
        well2.baseOpenSectionDepths =  Arrays.asList(new Double[]{(2250.0)});
        // Same date, but the rate has the opposite sign to well_1 (-300 against 300), with a
        // different second value and -1.0 as the last argument.
        well2.addFlowConstraintChange(LocalDate.of(2020, 1, 1), -300.0, (double) 175, -1.0);

        // Perforation coordinates are computed before the grid, pressures and well calculations
        // that follow.
        jaldavoData.calcXYZMdPerfs();
        if (!jaldavoData.useCustomGrdecl){
            jaldavoData.buildEclipseGrid();
        }

        // 1. Add initial pressure data
        jaldavoData.calcInitPressures();

        // 2. Add well data
        jaldavoData.wiCalcAllWells();
        // This is set after all calculations, so it only affects later use of the returned object.
        jaldavoData.sequentialNrOfTimeStepsInMemory = 5;
        return jaldavoData;
    }
}
