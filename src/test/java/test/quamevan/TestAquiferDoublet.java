package test.quamevan;

import galmedex.model.WellPerforationContainer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import properties.AquiferProperties;
import quamevan.AquiferProject;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.StringProperty;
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

  /**
   * A doublet of 10 by 10 cells in one layer, run for the given years with the given flow
   * profile, its results in dir.
   */
  private AquiferProject profileDoublet(int igeom, int years, String profile, File dir) throws Exception {
    AquiferProject project = new AquiferProject(igeom);
    set(AquiferProperties.INX, 10);
    set(AquiferProperties.INY, 10);
    set(AquiferProperties.INZ, 1);
    set(AquiferProperties.IMAXX, 1000);
    set(AquiferProperties.IMAXY, 1000);
    set(AquiferProperties.ILIFETIMEPROD, years);
    set(AquiferProperties.ILIFETIMECALC, years);
    setWells(AquiferProperties.IWELLX, 350, 650);
    setWells(AquiferProperties.IWELLY, 450, 450);
    setWells(AquiferProperties.IWELLFLOWRATE, 100, -100);
    setWells(AquiferProperties.IWELLTEMP, 30, -1);
    File file = tmp.newFile();
    Files.write(file.toPath(), profile.getBytes());
    set(AquiferProperties.IFLOW_VARIABLE, 1);
    ((StringProperty) PropertyFactory.getProperty(AquiferProperties.IPROFILE)).setInput(file.getPath());
    project.calculate(dir.getPath(), null);
    return project;
  }

  /**
   * A flow profile that raises the injection temperature from 30 to 40 C after the first year
   * raises the injector's temperature, in 2D and in 3D.
   */
  @Test
  public void testProfileInjectionTemperature() throws Exception {
    for (int igeom = 2; igeom <= 3; igeom++) {
      AquiferProject project = profileDoublet(igeom, 2, "time,q1,t1,q2,t2\n0,100,30,-100,-1\n1,100,40,-100,-1\n", tmp.newFolder());
      double[][] inj = project.getWellresults().getWellPerforation(0).outputWell2Chart();
      Assert.assertEquals(igeom + "D", 40.0, inj[1][inj[0].length - 1], 1e-6);
    }
  }

  /**
   * A 3D doublet whose wells swap roles after the first year: each well reports the temperature
   * of its own cell, not one mixed with the rates of earlier years.
   */
  @Test
  public void testProfileSwappingWellsReportsCellTemperature() throws Exception {
    File dir = tmp.newFolder();
    AquiferProject project = profileDoublet(3, 1, "time,q1,t1,q2,t2\n0,100,30,-100,-1\n1,-100,-1,100,30\n", dir);
    float[][][] t1 = VoxetReader.read(new File(dir, "temp1.vo").getPath()).getValues();
    double[][] first = project.getWellresults().getWellPerforation(0).outputWell2Chart();
    Assert.assertEquals(t1[0][4][3], first[1][1], 1e-3);
  }

  /**
   * The same doublet in a 9 m aquifer, in 2D and in 3D with three layers and the program's
   * defaults: the 3D producer cools as the 2D one does, and its well file holds the temperature
   * voxet's cells of the same time.
   */
  @Test
  public void testDoublet3DCoolsLike2D() throws Exception {
    double[][] producer = new double[4][];
    File dir = null;
    for (int igeom = 2; igeom <= 3; igeom++) {
      AquiferProject project = new AquiferProject(igeom);
      set(AquiferProperties.INX, 20);
      set(AquiferProperties.INY, 10);
      set(AquiferProperties.INZ, 3);
      set(AquiferProperties.IMAXX, 2000);
      set(AquiferProperties.IMAXY, 1000);
      set(AquiferProperties.IMAXZ, 9);
      set(AquiferProperties.ITHICKNESS, 9);
      set(AquiferProperties.ILIFETIMEPROD, 6);
      set(AquiferProperties.ILIFETIMECALC, 6);
      setWells(AquiferProperties.IWELLX, 750, 1250);
      setWells(AquiferProperties.IWELLY, 550, 550);
      setWells(AquiferProperties.IWELLFLOWRATE, 100, -100);
      setWells(AquiferProperties.IWELLTEMP, 30, -1);
      project.calculate((dir = tmp.newFolder()).getPath(), null);
      producer[igeom] = project.getWellresults().getWellPerforation(1).outputWell2Chart()[1];
    }
    Assert.assertTrue("2D producer cools: " + producer[2][6], producer[2][6] < 55);
    for (int t = 0; t <= 6; t++)
      Assert.assertEquals("year " + t, producer[2][t], producer[3][t], 2.0);
    float[][][] t5 = VoxetReader.read(new File(dir, "temp5.vo").getPath()).getValues();
    Assert.assertEquals((t5[0][5][12] + t5[1][5][12] + t5[2][5][12]) / 3, producer[3][5], 1e-3);
  }

  /**
   * An axisymmetric 3D model of a 9 m aquifer in three layers with the program's defaults, run
   * for the given years with the wall switch given, its results in dir.
   */
  private static void axisymmetricDoublet(int years, int wall, File dir) throws Exception {
    AquiferProject project = new AquiferProject(3);
    set(AquiferProperties.ISWITCH_AXIMODEL, 1);
    set(AquiferProperties.ISWITCH_INCLUDEWALL, wall);
    set(AquiferProperties.INX, 60);
    set(AquiferProperties.INZ, 3);
    set(AquiferProperties.IMAXX, 3000);
    set(AquiferProperties.IMAXZ, 9);
    set(AquiferProperties.IAQUIFERTOPDEPTH, 0);
    set(AquiferProperties.IAQUIFERBOTTOMDEPTH, 9);
    set(AquiferProperties.ILIFETIMEPROD, years);
    set(AquiferProperties.ILIFETIMECALC, years);
    setWells(AquiferProperties.IWELLFLOWRATE, 200, -200);
    setWells(AquiferProperties.IWELLTEMP, 30, -1);
    project.calculate(dir.getPath(), null);
  }

  /**
   * An axisymmetric 3D model of a 9 m aquifer with the program's defaults: the 47.5 C line
   * moves out with the injected volume, to about 300 m after one year and 600 m after four.
   */
  @Test
  public void testAxisymmetricFrontFollowsInjectedVolume() throws Exception {
    File dir = tmp.newFolder();
    axisymmetricDoublet(4, 0, dir);
    // ring i reaches from the well radius out by widths 0.5 * 1.1^(i-1), at most 50 m
    double[] r = new double[61];
    r[1] = 0.5 * 7 * 0.0254;
    for (int i = 1; i < 60; i++)
      r[i + 1] = r[i] + Math.min(0.5 * Math.pow(1.1, i - 1), 50);
    for (int year : new int[] { 1, 4 }) {
      float[][][] t = VoxetReader.read(new File(dir, "temp" + year + ".vo").getPath()).getValues();
      int i = 0;
      while (t[1][0][i] < 47.5)
        i++;
      double expected = 300 * Math.sqrt(year);
      Assert.assertEquals("year " + year, expected, r[i], 0.25 * expected);
    }
  }

  /**
   * The axisymmetric model with the wall switch on: rock above and below at the initial
   * temperature warms the top and bottom layers of the cooled zone.
   */
  @Test
  public void testAxisymmetricWallWarmsTopAndBottomLayers() throws Exception {
    float[][][][] t = new float[2][][][];
    for (int wall = 0; wall <= 1; wall++) {
      File dir = tmp.newFolder();
      axisymmetricDoublet(1, wall, dir);
      t[wall] = VoxetReader.read(new File(dir, "temp1.vo").getPath()).getValues();
    }
    // ring 30 lies about 80 m out, inside the 30 C zone after one year
    Assert.assertEquals(30.0, t[0][0][0][30], 0.01);
    Assert.assertTrue("top layer with wall: " + t[1][0][0][30], t[1][0][0][30] > 31);
    Assert.assertTrue("bottom layer with wall: " + t[1][2][0][30], t[1][2][0][30] > 31);
  }
}
