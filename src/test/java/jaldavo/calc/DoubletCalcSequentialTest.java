package jaldavo.calc;

import org.junit.Assert;
import org.junit.Test;

import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.util.MockJaldavoData;

public class DoubletCalcSequentialTest {

  /** a reversed step, calculated again with the same rates, gives the same well results */
  @Test
  public void testReverseTimeSteps() throws Exception {
    JaldavoData jaldavoData = MockJaldavoData.getObject();
    DoubletCalc doubletCalc = new DoubletCalc(new ProgressTrackerConsole(), true);
    doubletCalc.initializeSequential(jaldavoData);
    double[] flows = {300.0, -300.0}, temps = {30.0, -1.0};
    doubletCalc.setFlowsTempsNextSeqTimeStep(flows, temps, 24 * 365);
    doubletCalc.calcNextSeqTimeStep();
    double[] t1 = doubletCalc.getTempsLastSeqTimeStep(), p1 = doubletCalc.getPressuresLastSeqTimeStep();
    doubletCalc.calcNextSeqTimeStep();
    Assert.assertNotEquals(t1[0], doubletCalc.getTempsLastSeqTimeStep()[0], 1e-6);

    doubletCalc.reverseTimeSteps(1);
    Assert.assertArrayEquals(t1, doubletCalc.getTempsLastSeqTimeStep(), 0.0);
    // back to the initial state, then the first step again
    doubletCalc.reverseTimeSteps(1);
    doubletCalc.calcNextSeqTimeStep();
    Assert.assertArrayEquals(t1, doubletCalc.getTempsLastSeqTimeStep(), 1e-6);
    Assert.assertArrayEquals(p1, doubletCalc.getPressuresLastSeqTimeStep(), 1e-6);

    // only the initial state and one step are held now
    try {
      doubletCalc.reverseTimeSteps(2);
      Assert.fail("reversed past the initial state");
    } catch (Exception e) {
      Assert.assertTrue(e.getMessage().contains("Cannot reverse"));
    }
  }
}
