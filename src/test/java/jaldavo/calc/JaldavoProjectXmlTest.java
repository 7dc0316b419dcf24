/*
 * Round-trips the project settings file through JaldavoProject. state() records the well count
 * plus every property's toString, and setAllProperties moves each property off its default with
 * three wells. The tests compare those records before a save and after a load. The tests cover a
 * full save and reload, a save restricted to input-deck parameters, and a truncated file that must
 * raise an IOException naming the file and leave the properties untouched. Property state is
 * static in PropertyFactory, so each test starts with new JaldavoProject().
 */
package jaldavo.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jaldavo.gui.JaldavoProperties;

import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.SpreadsheetProperty;
import tno.geoenergy.properties.StringProperty;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellSpreadsheetProperty;
import tno.geoenergy.properties.WellStringProperty;

/**
 * The project settings file: every property survives a write and a read, and a file that does not
 * parse leaves the properties as they were.
 */
public class JaldavoProjectXmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The number of wells is static: back to the two of a new project for other tests. */
	@After
	public void resetWells() {
		// Runs even when a test fails, so the three-well count set by setAllProperties never
		// reaches later tests.
		PropertyFactory.setITYPEVECTOR(2);
	}

	/**
	 * Entry 0 is the well count, and property k sits at index k + 1; the deck-only test depends on
	 * that offset.
	 */
	private static List<String> state() {
		List<String> s = new ArrayList<>();
		s.add("wells " + PropertyFactory.getITYPEVECTOR());
		for (Property p : PropertyFactory.getALLPROPERTIES())
			s.add(p.toString());
		return s;
	}

	/**
	 * Each cell is seed + 10 * row + column, so seed 4, row 1, column 2 gives "16"; different
	 * seeds keep the tables of different properties apart.
	 */
	private static List<List<String>> table(int nRows, int nCols, int seed) {
		List<List<String>> rows = new ArrayList<>();
		for (int r = 0; r < nRows; r++) {
			List<String> row = new ArrayList<>();
			for (int c = 0; c < nCols; c++)
				row.add(Integer.toString(seed + 10 * r + c));
			rows.add(row);
		}
		return rows;
	}

	/** Gives every property a value other than its default, with 3 wells. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void setAllProperties() {
		// The well count is raised and applied through updateVector before any well property is
		// filled, so the three-entry arrays below fit.
		PropertyFactory.setITYPEVECTOR(3);
		PropertyFactory.updateVector();
		int i = 0;
		for (Property p : PropertyFactory.getALLPROPERTIES()) {
			i++;
			if (p instanceof StringProperty)
				((StringProperty) p).setInput("text " + i + " & <b>");
			else if (p instanceof WellStringProperty)
				((WellStringProperty) p).setValues(new String[] { "a" + i, "", "c " + i });
			else if (p instanceof WellProperty)
				((WellProperty) p).setValues(new double[] { i + 0.5, -i, 1e-7 * i });
			else if (p instanceof WellSpreadsheetProperty) {
				// Well w gets a table of w + 1 rows, so the three wells also differ in size.
				List wells = new Vector();
				for (int w = 0; w < 3; w++)
					wells.add(table(w + 1, 5, i + w));
				((WellSpreadsheetProperty) p).setValues(wells);
			} else if (p instanceof SpreadsheetProperty)
				((SpreadsheetProperty) p).setValues(table(2, 17, i));
			else {
				// Each remaining property gets a fractional value tied to its position; grid
				// properties are also switched to a grid file whose path contains spaces.
				p.setDefaultValue(i + 0.25);
				if (p instanceof Grid2DProperty) {
					p.setUsegrid(true);
					((Grid2DProperty) p).setFileName("/data/top depth " + i + ".asc");
				}
			}
		}
	}

	@Test
	public void everyPropertySurvivesSaveAndLoad() throws IOException {
		JaldavoProject project = new JaldavoProject();
		List<String> defaults = state();
		setAllProperties();
		project.updateAutoProperties();
		List<String> saved = state();
		File file = tmp.newFile("project.xml");
		project.saveProject(file.getPath(), JaldavoProject.applicationInfo);

		new JaldavoProject(); // back to the defaults of a new project
		// new JaldavoProject() alone does not reset the well count, so it is set back to two here.
		PropertyFactory.setITYPEVECTOR(2);
		PropertyFactory.updateVector();
		// This proves the reload below has something to restore.
		assertNotEquals(saved, state());

		new JaldavoProject(file);
		assertEquals(saved, state());
		// Starting at 1 skips the well count, and each property must differ from its default, or
		// the round trip would prove nothing for it.
		for (int k = 1; k < saved.size(); k++)
			assertNotEquals("unchanged by the test: " + saved.get(k), defaults.get(k), saved.get(k));
		// The well count of three is restored from the file, not kept from the earlier setting.
		assertEquals(3, PropertyFactory.getITYPEVECTOR());
	}

	@Test
	public void inputDeckOnlyFileKeepsOtherProperties() throws IOException {
		JaldavoProject project = new JaldavoProject();
		setAllProperties();
		project.updateAutoProperties();
		List<String> saved = state();
		File file = tmp.newFile("deck.xml");
		// The flag is static, so the finally block resets it and later saves write every property
		// again.
		JaldavoProject.saveInputDeckParamsOnly = true;
		try {
			project.saveProject(file.getPath(), JaldavoProject.applicationInfo);
		} finally {
			JaldavoProject.saveInputDeckParamsOnly = false;
		}
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Property names appear in quotes in the XML, which is how presence and absence are
		// checked.
		assertTrue(xml.contains("\"" + PropertyFactory.getProperty(JaldavoProperties.IWELLDEVIATION).getName() + "\""));
		assertTrue(!xml.contains("\"" + PropertyFactory.getProperty(JaldavoProperties.IFLOWSIMULATOROPTION).getName() + "\""));

		new JaldavoProject(file);
		// The + 1 skips the well count entry at index 0 of state().
		int iDeck = JaldavoProperties.IWELLDEVIATION + 1;
		assertEquals(saved.get(iDeck), state().get(iDeck));
		// not in the file: the default of a new project
		assertEquals(0.0, PropertyFactory.getProperty(JaldavoProperties.IFLOWSIMULATOROPTION).getDefaultValue(), 0.0);
	}

	@Test
	public void unreadableFileIsRefusedAndLeavesProperties() throws IOException {
		new JaldavoProject();
		Property first = PropertyFactory.getProperty(0);
		List<String> before = state();
		File file = tmp.newFile("broken.xml");
		// The element is cut off mid-tag, so the file cannot parse.
		Files.write(file.toPath(), Arrays.asList("<project><property name=\"x\""));
		try {
			new JaldavoProject(file);
			fail("no exception");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(file.getAbsolutePath()));
		}
		// The same object at index 0 shows that the failed load did not replace the property list.
		assertSame(first, PropertyFactory.getProperty(0));
		assertEquals(before, state());
	}
}
