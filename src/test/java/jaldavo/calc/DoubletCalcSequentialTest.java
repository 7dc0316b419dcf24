/*
 * Checks the sequential doublet calculation one time step at a time. The first test drives
 * DoubletCalc directly: it initializes the calculation, sets the rates, calculates steps and then
 * steps back, comparing temperatures and pressures after each move. The second test edits the
 * sample settings into a three-well project and runs it through JaldavoSequential. It checks that
 * rates summing to zero with rounding error pass the net-flow check and that a real imbalance does
 * not.
 */
package jaldavo.calc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.event.Level;

import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.util.MockJaldavoData;

public class DoubletCalcSequentialTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** a reversed step, calculated again with the same rates, gives the same well results */
  @Test
  public void testReverseTimeSteps() throws Exception {
    JaldavoData jaldavoData = MockJaldavoData.getObject();
    DoubletCalc doubletCalc = new DoubletCalc(new ProgressTrackerConsole(), true);
    // initializeSequential has to come before any step; the rates set next are used by both
    // following calcNextSeqTimeStep calls.
    doubletCalc.initializeSequential(jaldavoData);
    double[] flows = {300.0, -300.0}, temps = {30.0, -1.0};
    // 24 * 365 = 8760 is the step length for every step in this test.
    doubletCalc.setFlowsTempsNextSeqTimeStep(flows, temps, 24 * 365);
    doubletCalc.calcNextSeqTimeStep();
    // The first step's results are kept for comparison after the reversals.
    double[] t1 = doubletCalc.getTempsLastSeqTimeStep(), p1 = doubletCalc.getPressuresLastSeqTimeStep();
    doubletCalc.calcNextSeqTimeStep();
    // The second step must move the temperature, or the equality checks below would pass without
    // any reversal.
    Assert.assertNotEquals(t1[0], doubletCalc.getTempsLastSeqTimeStep()[0], 1e-6);

    doubletCalc.reverseTimeSteps(1);
    // The tolerance is zero, so the stored first step must come back exactly and not be
    // recalculated.
    Assert.assertArrayEquals(t1, doubletCalc.getTempsLastSeqTimeStep(), 0.0);
    // back to the initial state, then the first step again
    doubletCalc.reverseTimeSteps(1);
    doubletCalc.calcNextSeqTimeStep();
    // A recalculated first step only has to match within 1e-6.
    Assert.assertArrayEquals(t1, doubletCalc.getTempsLastSeqTimeStep(), 1e-6);
    Assert.assertArrayEquals(p1, doubletCalc.getPressuresLastSeqTimeStep(), 1e-6);

    // only the initial state and one step are held now
    try {
      // The history holds the initial state and one step, so going back two steps overruns it.
      doubletCalc.reverseTimeSteps(2);
      Assert.fail("reversed past the initial state");
    } catch (Exception e) {
      Assert.assertTrue(e.getMessage().contains("Cannot reverse"));
    }
  }

  /** balanced rates of three wells whose floating point sum is not exactly 0 (120.7 + 180.6 - 301.3) */
  @Test
  public void balancedDecimalRatesAreAccepted() throws Exception {
    // the sample project with a third well, a copy of well_2 at x 1500
    String xml = new String(Files.readAllBytes(Paths.get("samples/jaldavo_settings.xml")), StandardCharsets.UTF_8)
        .replace("wells=\"2\"", "wells=\"3\"").replace("value=\".\"", "value=\"" + tmp.getRoot() + "\"")
        .replaceAll("value=\"([^\";]*);([^\";]*)\"", "value=\"$1;$2;$2\"")
        .replace("well_2;well_2", "well_2;well_3").replace("1975.0;1975.0", "1975.0;1500.0")
        .replaceAll("(<well>(?:(?!</well>)[\\s\\S])*</well>)(\\s*</property>)", "$1$1$2");
    // JaldavoSequential reads its project from a File, so the edited XML is written out first.
    File project = tmp.newFile("three_wells.xml");
    Files.write(project.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    JaldavoSequential seq = new JaldavoSequential(project, Level.ERROR);
    // Three wells here confirm that the regex edits took effect.
    Assert.assertEquals(3, seq.getJaldavoData().wells.size());

    // In double arithmetic, 120.7 + 180.6 - 301.3 is not exactly 0, yet the step must be accepted.
    double[] temps = seq.calcTimeStepAndGetTemps(new double[] {120.7, 180.6, -301.3}, new double[] {30.0, 30.0, -1.0}, 24);
    Assert.assertEquals(3, temps.length);
    try {
      // A net flow of +1.0 must be refused with exactly this message.
      seq.calcTimeStep(new double[] {120.7, 180.6, -300.3}, new double[] {30.0, 30.0, -1.0}, 24);
      Assert.fail("accepted a net flow of 1 m3/h");
    } catch (Exception e) {
      Assert.assertEquals("Non-zero net flow", e.getMessage());
    }
  }
}
