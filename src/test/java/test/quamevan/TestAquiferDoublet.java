package test.quamevan;

import galmedex.model.WellPerforationContainer;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import properties.AquiferProperties;
import quamevan.AquiferProject;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.WellProperty;

public class TestAquiferDoublet {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void set(int iprop, double v) {
    PropertyFactory.getProperty(iprop).setDefaultValue(v);
  }

  private static void setWells(int iprop, double... v) {
    ((WellProperty) PropertyFactory.getProperty(iprop)).setValues(v);
  }

  /**
   * A small 2D doublet: after ten years the producer has cooled, the injector's pressure lies
   * above the producer's, and temperature and pressure maps are written for every year.
   */
  @Test
  public void testDoublet2D() throws Exception {
    AquiferProject project = new AquiferProject(2);
    set(AquiferProperties.INX, 20);
    set(AquiferProperties.INY, 20);
    set(AquiferProperties.IMAXX, 2000);
    set(AquiferProperties.IMAXY, 2000);
    set(AquiferProperties.ILIFETIMEPROD, 10);
    set(AquiferProperties.ILIFETIMECALC, 10);
    setWells(AquiferProperties.IWELLX, 800, 1200);
    setWells(AquiferProperties.IWELLY, 1000, 1000);
    setWells(AquiferProperties.IWELLFLOWRATE, 100, -100);
    setWells(AquiferProperties.IWELLTEMP, 30, -1);
    File dir = tmp.getRoot();
    project.calculate(dir.getPath(), null);

    WellPerforationContainer wells = project.getWellresults();
    Assert.assertEquals(2, wells.size());
    double[][] inj = wells.getWellPerforation(0).outputWell2Chart();
    double[][] prod = wells.getWellPerforation(1).outputWell2Chart();
    int last = prod[0].length - 1;
    Assert.assertEquals(10.0, prod[0][last], 1e-6);
    // column 1 is the cell temperature, column 2 the cell pressure
    Assert.assertTrue("producer cools: " + prod[1][last], prod[1][last] < prod[1][0] - 1.0);
    Assert.assertTrue("injector pressure above producer's", inj[2][last] > prod[2][last]);
    Assert.assertEquals(11, project.getGridresults().getTimeSteps("temperature").size());
    Assert.assertTrue(new File(project.getGridresults().getMap("pressure", 10).getFilePath()).exists());
  }
}
