package tno.geoenergy.data.jaldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tno.geoenergy.data.eclbin.EclBinIO;
import tno.geoenergy.data.eclbin.EclBinKeywordContainer;
import tno.geoenergy.data.eclipsegrid.EclipseGridWriter;
import tno.geoenergy.data.eclipsegrid.OpmDeckWriter;
import tno.geoenergy.util.MockJaldavoData;

public class StaticModelDeckTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mockDecks() throws Exception {
		JaldavoData d = MockJaldavoData.getObject();
		File dir = tmp.getRoot();
		File grdecl = new File(dir, "S_OPM_FLOW.GRDECL");
		new EclipseGridWriter(grdecl.getAbsolutePath(), d.eclipseGrid, 1, null);
		File deck = new File(dir, "S_OPM_FLOW.DATA");
		new OpmDeckWriter(deck.getAbsolutePath(), grdecl.getName(), d, "JALDAVO").writeFile(0, 1);
		File egrid = new File(dir, "S_STATIC_MODEL.EGRID");
		d.writeEgrid(egrid);
		System.out.println(d.eclipseGrid.nx + " " + d.eclipseGrid.ny + " " + d.eclipseGrid.nz);
		System.out.println(new String(Files.readAllBytes(deck.toPath())));
		EclBinKeywordContainer c = new EclBinKeywordContainer();
		EclBinIO.readAllEclFiles(egrid, c);
		EclBinIO.printAllKeywords(c, 100, 10, 2, null);
		for (File f : dir.listFiles()) System.out.println(f + " " + f.length());
	}
}
