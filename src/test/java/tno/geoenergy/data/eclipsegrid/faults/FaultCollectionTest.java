package tno.geoenergy.data.eclipsegrid.faults;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A FAULTS keyword of two faults reads into one Fault per name, each keeping its records. */
public class FaultCollectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void twoFaultsKeepNamesAndRecords() throws Exception {
		File f = tmp.newFile("faults.grdecl");
		Files.writeString(f.toPath(), "FAULTS\n'F1' 3 3 1 4 1 2 'X' /\n'F1' 4 6 4 4 1 1 'Y' /\n'F2' 1 1 2 2 2 2 'X-' /\n/\n");
		FaultCollection fc = new FaultCollection(f.getPath());

		Assert.assertEquals(2, fc.size());
		Assert.assertEquals("F1", fc.get("F1").name);
		Assert.assertEquals("F2", fc.get("F2").name);
		// F1 layer 1 holds both records, layer 2 only the first
		Assert.assertEquals(2, fc.get("F1").layers.get(1).size());
		FaultSegment s = fc.get("F1").layers.get(2).get(0);
		Assert.assertArrayEquals(new int[] { 3, 3, 1, 4 }, new int[] { s.i1, s.i2, s.j1, s.j2 });
		Assert.assertEquals("X", s.face);
		FaultSegment t = fc.get("F2").layers.get(2).get(0);
		Assert.assertArrayEquals(new int[] { 1, 1, 2, 2 }, new int[] { t.i1, t.i2, t.j1, t.j2 });
		Assert.assertEquals("X-", t.face);
	}

	@Test(timeout = 10000)
	public void faultsSectionEndingAtEndOfFileIsRead() throws Exception {
		// the FAULTS section has no closing slash: the file ends after the last record
		File f = tmp.newFile("faults.grdecl");
		Files.writeString(f.toPath(), "FAULTS\n'F1' 3 3 1 4 1 2 'X' /\n'F2' 1 1 2 2 2 2 'X-' /\n");
		FaultCollection fc = new FaultCollection(f.getPath());

		Assert.assertEquals(2, fc.size());
		Assert.assertEquals("X-", fc.get("F2").layers.get(2).get(0).face);
	}
}
