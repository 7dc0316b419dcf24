/*
 * Runs a small aquifer simulation on mock data and checks temperatures and pressures against
 * reference values. Static flags are set before the project is built, and they stay set for any
 * later code in the same JVM. Each test first calculates the starting state. Then, for each step,
 * it sets flow rates and temperatures for a ten-year step and calculates again, saving results
 * after every calculation. List index 0 therefore holds the state before any step and index n the
 * state after step n. The second test builds its mock data with extra arguments and runs one step.
 */
package test.quamevan;

import quamevan.AquiferProject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import pcg.SymBandMatrix;

import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.util.MockJaldavoData;

public class TestAquiferProject {

  @Test
  public void testSimulationJaldavoDefault() throws Exception {
    /**
     * Load the Jaldavo Data.
     */
    JaldavoData jaldavoData = MockJaldavoData.getObject();
    // For direct loading of the JaldavoData
    AquiferProject.useDynamicProps = true;
    EclipseGrid.directLoadGlobalCoords = true;
    SymBandMatrix.SINGLECORE = true;
    
    AquiferProject aquiferProject = new AquiferProject(3);
    aquiferProject.initiateAquiferProperties(jaldavoData, null, null);
    
    List<double[]> timeStepTemps = new ArrayList<>();
    List<double[]> timeStepPressures = new ArrayList<>();
    
    // Time step properties
    int nrOfTimeSteps = 3;
    // 24 * 365 * 10 = 87600 hours, ten years of 365 days each.
    int nrOfHoursInTimeStep = 24 * 365 * 10;
    
    // flowRates and temps are paired by index: entry 0 gets 300.0 at 30.0 and entry 1 gets -300.0
    // at -1.0.
    double[] flowRates = {300.0, -300.0};
    double[] temps = {30.0, -1.0};
    
    // run the timesteps
    for(int iStep=0; iStep<=nrOfTimeSteps; iStep++)
    {
        // Skipping the update at step 0 makes the first calculation the starting state. With
        // nrOfTimeSteps = 3 the loop runs four times, so each list ends with four entries.
        if(iStep >0)
        {
            // Update the flow rates and temperatures
            aquiferProject.setFlowTempNextSeqTimeStep(flowRates, temps, nrOfHoursInTimeStep);
        }
        // Perform the simulation
        aquiferProject.calculate3D(null, null, null, null, true);

        timeStepTemps.add( aquiferProject.getTempsLastSeqTimeStep());
        timeStepPressures.add ( aquiferProject.getPressuresLastSeqTimeStep());
    }

    /**
     * Evaluate the results
     */
    // Temperatures
    Assert.assertEquals(86.67, timeStepTemps.get(1)[1], 0.05);
    // The reference temperatures use a tolerance of 0.05, and entry 1 is checked after steps one,
    // two and three; index 0 of the list is never checked.
    Assert.assertEquals(86.09, timeStepTemps.get(2)[1], 0.05);
    Assert.assertEquals(83.42, timeStepTemps.get(3)[1], 0.05);
    
    // Pressures
    Assert.assertEquals(268.05, timeStepPressures.get(3)[0], 0.05);
    Assert.assertEquals(197.94, timeStepPressures.get(3)[1], 0.05);
  }
  
  @Test
  public void testSimulationJaldavoWellRefinement() throws Exception {

    /**
     * Load the Jaldavo Data,
     * with well refinement.
     */
    JaldavoData jaldavoData = MockJaldavoData.getObject(10.0, 2);
    // For direct loading of the JaldavoData
    AquiferProject.useDynamicProps = true;
    EclipseGrid.directLoadGlobalCoords = true;
    SymBandMatrix.SINGLECORE = true;
    
    AquiferProject aquiferProject = new AquiferProject(3);
    aquiferProject.initiateAquiferProperties(jaldavoData, null, null);
    
    List<double[]> timeStepTemps = new ArrayList<>();
    List<double[]> timeStepPressures = new ArrayList<>();
    
    // Time step properties
    int nrOfTimeSteps = 1;
    int nrOfHoursInTimeStep = 24 * 365 * 10;
    
    double[] flowRates = {300.0, -300.0};
    double[] temps = {30.0, -1.0};
    
    // run the timesteps
    for(int iStep=0; iStep<=nrOfTimeSteps; iStep++)
    {
        // With nrOfTimeSteps = 1 the loop runs twice, so index 1 holds the only result after a
        // step.
        if(iStep >0)
        {
            // Update the flow rates and temperatures
            aquiferProject.setFlowTempNextSeqTimeStep(flowRates, temps, nrOfHoursInTimeStep);
        }
        // Perform the simulation
        aquiferProject.calculate3D(null, null, null, null, true);

        timeStepTemps.add( aquiferProject.getTempsLastSeqTimeStep());
        timeStepPressures.add ( aquiferProject.getPressuresLastSeqTimeStep());
    }

    /**
     * Evaluate the results
     */
    // Temperatures
    Assert.assertEquals(86.67, timeStepTemps.get(1)[1], 0.05);

    
    // Pressures
    Assert.assertEquals(267.24, timeStepPressures.get(1)[0], 0.05);
    // These reference values apply only to the mock data built with the extra arguments, and they
    // use the same tolerance of 0.05 as the default test.
    Assert.assertEquals(198.61, timeStepPressures.get(1)[1], 0.05);
  }
}
