/*
 * Checks that a saved aquifer project restores every input property. The test gives all registry
 * properties distinct values, switches one property to a grid file and takes a text snapshot of
 * the inputs. It then saves to a temporary XML file and builds a type-2 project to show that the
 * registry really changed. Finally it loads the file and compares the geometry type, the vector
 * type and the snapshot. PropertyFactory holds this state statically, so each AquiferProject
 * constructor rewrites the same shared registry that snapshot reads.
 */
package test.quamevan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import properties.AquiferProperties;
import quamevan.AquiferProject;
import tno.geoenergy.properties.Grid3DProperty;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.StringProperty;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellStringProperty;

public class TestAquiferProjectFile {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The text of every input property, in registry order. */
  private static List<String> snapshot() {
    List<String> s = new ArrayList<>();
    // Only input properties count, and each line joins the property text with its grid flag and
    // file name, so a lost usegrid flag or file name also shows up as a difference.
    for (Property p : PropertyFactory.getALLPROPERTIES())
      if (p.isInput())
        s.add(p.toString() + " usegrid=" + p.isUsegrid() + " file=" + p.getFileName());
    return s;
  }

  /**
   * A 3D project with three wells and every value changed is saved and read back: geometry, well
   * count and all properties come back.
   */
  @Test
  public void testSaveThenLoad() throws Exception {
    AquiferProject project = new AquiferProject(3);
    PropertyFactory.setITYPEVECTOR(3);
    PropertyFactory.updateVector();
    // n counts properties in registry order, so every property gets a different value: the fifth
    // property, if a WellProperty, gets {5, 5.5, -5}, and a plain property gets its default plus
    // 5.25.
    int n = 0;
    for (Property p : PropertyFactory.getALLPROPERTIES()) {
      n++;
      if (p instanceof WellStringProperty)
        ((WellStringProperty) p).setValues(new String[] { "inj", "prod", "w" + n });
      else if (p instanceof WellProperty)
        ((WellProperty) p).setValues(new double[] { n, n + 0.5, -n });
      else if (p instanceof StringProperty)
        ((StringProperty) p).setInput("file" + n + ".csv");
      else
        p.setDefaultValue(p.getDefaultValue() + n + 0.25);
    }
    Property perm = PropertyFactory.getProperty(AquiferProperties.IPERMEABILITYI);
    perm.setUsegrid(true);
    ((Grid3DProperty) perm).setFileName("perm.vo");
    List<String> saved = snapshot();
    File file = tmp.newFile("project.xml");
    project.saveProject(file.getPath(), (java.awt.Frame) null);

    // Building a type-2 project rewrites the shared registry, and the assertion proves that the
    // load below has something to restore rather than passing on leftover values.
    new AquiferProject(2);
    Assert.assertNotEquals(saved, snapshot());

    new AquiferProject(file);
    Assert.assertEquals(3, PropertyFactory.getITYPEGEOM());
    Assert.assertEquals(3, PropertyFactory.getITYPEVECTOR());
    Assert.assertEquals(saved, snapshot());
  }
}
