package jaldavo.calc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jaldavo.gui.JaldavoProperties;
import jaldavo.gui.spreadsheet.PostProcUniStressPropsRow;
import tno.geoenergy.data.eclbin.EclBinIO;
import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.gui.ProgressTrackerConsole;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.SpreadsheetProperty;
import tno.geoenergy.properties.StringProperty;

/**
 * The static model of a new (default) project: 60x60 cells of 50 m, layers of 7x25 m, 20x5 m and
 * 7x25 m below 2000 m, two vertical wells open from 2200 to 2250 m.
 */
public class GenStaticModelDeckTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void defaultProject() {
		PropertyFactory.setITYPEVECTOR(2);
		new JaldavoProject();
		((StringProperty) PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR)).setInput(tmp.getRoot().getPath());
		((StringProperty) PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME)).setInput("t");
		PropertyFactory.getProperty(JaldavoProperties.IINPUTDECKRESIN).setDefaultValue(0);
	}

	@Test
	public void defaultProjectDecks() throws Exception {
		defaultProject();
		new GenStaticModelDeck(new ProgressTrackerConsole()).calculate();

		File scen = new File(tmp.getRoot(), "t.jaldavo");
		for (String f : new String[] { "t_OPM_FLOW.GRDECL", "t_DOUBLETCALC.GRDECL", "t_OPM_FLOW_ONEPHASE.DATA",
				"t_DOUBLETCALC.DCINPUT" })
			assertTrue(f, new File(scen, f).length() > 0);

		String grdecl = new String(Files.readAllBytes(new File(scen, "t_OPM_FLOW.GRDECL").toPath()));
		assertTrue(grdecl.contains("SPECGRID\r\n60 60 34 1 F"));
		assertEquals(60 * 60 * 34, PropertyFactory.getProperty(JaldavoProperties.INUMBERGRIDCELLS).getDefaultValue(), 0);

		// completions: cells of 5 m from 2175 m, so 2200-2250 m is k 13..22, in the cell column of each well head
		List<String> compdat = new ArrayList<>();
		boolean in = false;
		for (String line : Files.readAllLines(new File(scen, "t_OPM_FLOW.DATA").toPath())) {
			if (line.startsWith("COMPDAT"))
				in = true;
			else if (in && line.startsWith("/"))
				in = false;
			else if (in && line.startsWith("'"))
				compdat.add(line.substring(0, line.indexOf(" OPEN")));
		}
		List<String> expected = new ArrayList<>();
		for (String well : new String[] { "'well_1' 21 31", "'well_2' 40 31" })
			for (int k = 13; k <= 22; k++)
				expected.add(well + " " + k + " " + k);
		assertEquals(expected, compdat);

		// the static model EGRID / INIT
		EclBinKeywordContainer c = new EclBinKeywordContainer();
		EclBinIO.readAllEclFiles(new File(scen, "t_STATIC_MODEL/T_STATIC_MODEL.EGRID"), c);
		int[] gridhead = c.findKeyword("GRIDHEAD", EclBinKeywordContainer.EGRID).valuesInteger.get(0);
		assertArrayEquals(new int[] { 60, 60, 34 }, new int[] { gridhead[1], gridhead[2], gridhead[3] });
		assertEquals(60 * 60 * 34, c.findKeyword("PORO", EclBinKeywordContainer.INIT).numOfValues);
		// first cell: 50 x 50 x 25 m from 2000 m depth, porosity 0.12, net to gross 0.9
		assertEquals(2012.5, c.findKeyword("DEPTH", EclBinKeywordContainer.INIT).valuesFloat.get(0)[0], 1e-3);
		assertEquals(50 * 50 * 25 * 0.12 * 0.9, c.findKeyword("PORV", EclBinKeywordContainer.INIT).valuesFloat.get(0)[0], 1e-2);
	}

	/** a doublet calculation of one year, post processed (subsidence) from its EGRID, INIT and UNRST */
	@Test
	public void doubletCalcResultIsPostProcessed() throws Exception {
		defaultProject();
		PropertyFactory.getProperty(JaldavoProperties.IENDDATE).setDefaultValue(LocalDate.of(2021, 1, 1).toEpochDay());
		new GenStaticModelDeck(new ProgressTrackerConsole()).calculate();
		new DoubletCalc(new ProgressTrackerConsole()).calculate();

		PostProcSubsidenceCalc postProc = new PostProcSubsidenceCalc(new ProgressTrackerConsole());
		postProc.calculateBatch(tmp.getRoot() + "/t.jaldavo/t_DOUBLETCALC/T_DOUBLETCALC.EGRID", tmp.getRoot() + "/PP.EGRID");
		float[] subs = postProc.getEclKeywordContainer().findKeyword(PostProcSubsidenceCalc.SUBS, EclBinKeywordContainer.UNRST).valuesFloat.get(1);
		assertTrue(subs[0] < 0);

		// uniaxial stress (default rock in each of the 3 layers): the effective vertical stress
		// changes by the induced DSZ, once
		List<List<String>> rows = PostProcUniStressPropsRow.getNewProjectValues();
		rows.add(rows.get(0));
		rows.add(rows.get(0));
		((SpreadsheetProperty<?>) PropertyFactory.getProperty(JaldavoProperties.ILAYERPOSTPROCUNISTRESSPROPS)).setValues(rows);
		PostProcUniStressCalc stress = new PostProcUniStressCalc(new ProgressTrackerConsole());
		stress.calculateBatch(tmp.getRoot() + "/t.jaldavo/t_DOUBLETCALC/T_DOUBLETCALC.EGRID", tmp.getRoot() + "/PPS.EGRID");
		EclBinKeywordContainer c = stress.getEclKeywordContainer();
		float[] szz0 = c.findKeyword(PostProcUniStressCalc.SZZ, EclBinKeywordContainer.UNRST).valuesFloat.get(0);
		float[] szz1 = c.findKeyword(PostProcUniStressCalc.SZZ, EclBinKeywordContainer.UNRST).valuesFloat.get(1);
		float[] dsz1 = c.findKeyword(PostProcUniStressCalc.DSZ, EclBinKeywordContainer.UNRST).valuesFloat.get(1);
		int cell = 0;
		for (int i = 1; i < dsz1.length; i++)
			if (Math.abs(dsz1[i]) > Math.abs(dsz1[cell]))
				cell = i;
		assertTrue(dsz1[cell] != 0);
		assertEquals(szz0[cell] + dsz1[cell], szz1[cell], 1e-4);
	}

	/** without the static model step the doublet calculation has no serialized input to read */
	@Test(expected = FileNotFoundException.class)
	public void doubletCalcWithoutInputFileFails() throws Exception {
		defaultProject();
		new DoubletCalc(new ProgressTrackerConsole()).readPropertyValues();
	}
}
