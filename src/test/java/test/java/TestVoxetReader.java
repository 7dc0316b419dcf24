/*
 * Checks that a voxet read from a CSV file matches the same voxet read from a GOCAD file. The
 * output directory is created once before the tests and deleted after them, so every test in the
 * class writes into it. The test reads both inputs and writes the CSV voxet back out in both
 * formats. It then counts the files produced and compares grid spacing, dimensions, origin and
 * each property's values within a tolerance.
 */
package test.java;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetValidate;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.exceptions.ValidationException;
import tno.geoenergy.util.FileUtil;

public class TestVoxetReader {
	private static final String testClassDirectoryInput = "src//test//resources//TestVoxetIO//Input";
	private static final String testClassDirectoryOutput = "src//test//resources//TestVoxetIO//Output";

	@Rule
	public ExpectedException ex = ExpectedException.none();

	@BeforeClass
	public static void beforeClass() throws IOException {
		FileUtil.createDirectory(testClassDirectoryOutput);
	}

	@AfterClass
	public static void afterClass() throws IOException {
		FileUtil.deleteDirectory(testClassDirectoryOutput);
	}

	@Test
	public void TestVoxetReadFromCsv() throws ValidationException {
		String csvFile = testClassDirectoryInput + "//basin3Dpreprocesslores.csv";

		Voxet voxetGocad = VoxetReader.read(testClassDirectoryInput + "//basin3Dpreprocesslores.vo");
		Voxet voxetCsv = VoxetReader.readCsv(csvFile);
		// Points the writer at the output directory, which the class teardown deletes.
		voxetCsv.setFileName(testClassDirectoryOutput + "//voxetCsv");
		VoxetWriter.write(voxetCsv);
		VoxetWriter.SaveFileCSV(voxetCsv, testClassDirectoryOutput + "//voxetCsv.csv");

		Set<String> fileNames = new HashSet<String>(new ArrayList<String>(Arrays.asList(new File(testClassDirectoryOutput).list())));
		// Counts the names listed in the output directory after both writes, so an extra or
		// missing output file fails the test.
		Assert.assertEquals(14 + 4, fileNames.size());

		VoxetValidate.validateVoxetDxDyDzMatch(voxetCsv, "csv", voxetGocad, "gocad");
		VoxetValidate.validateVoxetNxNyNzMatch(voxetCsv, "csv", voxetGocad, "gocad");
		VoxetValidate.validateVoxetOriginMatch(voxetCsv, "csv", voxetGocad, "gocad");

		// Test property values equal enough:
		Object[] csvPropertyKeys = voxetCsv.getPropertyList().keySet().toArray();
		Object[] gocadPropertyKeys = voxetGocad.getPropertyList().keySet().toArray();
		Assert.assertEquals(csvPropertyKeys.length, gocadPropertyKeys.length);
		// Properties are paired by position in each key set, so the test relies on both property
		// maps giving their keys in the same order.
		for (int p = 0; p < csvPropertyKeys.length; p++) {
			voxetCsv.setActiveProperty((String) csvPropertyKeys[p]);
			voxetGocad.setActiveProperty((String) gocadPropertyKeys[p]);
			VoxetValidate.validateVoxetAllValuesCloseEnough(voxetCsv, "csv " + csvPropertyKeys[p], voxetGocad, "gocad " + csvPropertyKeys[p], 1e-5);
		}
	}
}
