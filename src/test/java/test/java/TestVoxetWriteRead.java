package test.java;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tno.geoenergy.data.VTKgrid;
import tno.geoenergy.data.VTKgridWriter;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetValidate;
import tno.geoenergy.data.VoxetWriter;

/**
 * A voxet written by VoxetWriter reads back through VoxetReader with the same axes and values,
 * and saves as VTK with one hexahedron per defined cell; a VTKgrid saves as VTK hexahedra too.
 */
public class TestVoxetWriteRead {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeReadAndSaveVtk() throws Exception {
		Voxet v = new Voxet(4, 3, 2, 50f, tmp.getRoot() + "/vox", "TEMP", -999f);
		v.setOriginx(100);
		v.setOriginy(200);
		v.setOriginz(1000);
		for (int k = 0; k < 2; k++)
			for (int j = 0; j < 3; j++)
				for (int i = 0; i < 4; i++)
					v.getValues()[k][j][i] = i + 10 * j + 100 * k + 0.5f;
		v.getValues()[1][2][3] = -999f;
		v.setPropertyValues("TEMP", v.getValues());
		VoxetWriter.write(v);

		Voxet r = VoxetReader.read(tmp.getRoot() + "/vox.vo");
		VoxetValidate.validateVoxetNxNyNzMatch(v, "written", r, "read");
		VoxetValidate.validateVoxetOriginMatch(v, "written", r, "read");
		VoxetValidate.validateVoxetDxDyDzMatch(v, "written", r, "read");
		VoxetValidate.validateVoxetAllValuesCloseEnough(v, "written", r, "read", 0);
		Assert.assertEquals(-999f, r.getUnknown(), 0);
		Assert.assertEquals("[TEMP]", r.getPropertyList().keySet().toString());

		VoxetWriter.saveVTK(r, tmp.getRoot() + "/vox", 0, 0, false, null, null, null, null);
		String vtk = new String(Files.readAllBytes(new File(tmp.getRoot(), "vox.vtk").toPath()));
		Assert.assertTrue(vtk.contains("CELL_TYPES 23\n")); // 24 cells, one undefined
		// cells are dx wide: the first spans x 75..125 around its centre 100
		Assert.assertTrue(vtk.contains("\n75.0 175.0 -1025.0\n125.0 175.0 -1025.0\n"));
	}

	@Test
	public void saveVtkUsesEachColumnsDepths() throws Exception {
		// two columns with layer centres at depths 1000, 1010 and 2000, 2040
		Voxet v = new Voxet(2, 1, 2, 50f, tmp.getRoot() + "/vox", "TEMP", -999f);
		v.setPropName("Z");
		v.setValues(new float[][][] { { { 1000, 2000 } }, { { 1010, 2040 } } });
		v.addPropertyToList();

		VoxetWriter.saveVTK(v, tmp.getRoot() + "/vox", 0, 0, false, null, null, null, null);
		String vtk = new String(Files.readAllBytes(new File(tmp.getRoot(), "vox.vtk").toPath()));
		// the first cell of column 0 is 10 thick around 1000, that of column 1 40 thick around 2000
		Assert.assertTrue(vtk, vtk.contains("\n-25.0 -25.0 -1005.0\n25.0 -25.0 -1005.0\n"));
		Assert.assertTrue(vtk, vtk.contains("\n25.0 -25.0 -2020.0\n75.0 -25.0 -2020.0\n"));
	}

	@Test
	public void nameWithBlankReadsBack() throws Exception {
		Voxet v = new Voxet(2, 2, 1, 50f, tmp.getRoot() + "/my model", "TEMP", -999f);
		v.getValues()[0][1][1] = 7.5f;
		VoxetWriter.write(v);
		Voxet r = VoxetReader.read(tmp.getRoot() + "/my model.vo");
		VoxetValidate.validateVoxetAllValuesCloseEnough(v, "written", r, "read", 0);
	}

	@Test
	public void quotedNameReadsBack() throws Exception {
		Voxet v = new Voxet(2, 2, 1, 50f, tmp.getRoot() + "/my model", "TEMP", -999f);
		v.getValues()[0][1][1] = 7.5f;
		VoxetWriter.write(v);
		// as other programs write it: PROP_FILE 1 "my model_TEMP@@"
		Path vo = new File(tmp.getRoot(), "my model.vo").toPath();
		Files.write(vo, Files.readString(vo).replace(" my model_TEMP@@", " \"my model_TEMP@@\"").getBytes());
		VoxetValidate.validateVoxetAllValuesCloseEnough(v, "written", VoxetReader.read(vo.toString()), "read", 0);
	}

	@Test
	public void vtkGridCellsListBottomFaceFirst() throws Exception {
		VTKgrid g = new VTKgrid(new double[][] { { 1000 } }, 1, 1, 0, 0, new double[][] { { 10 } }, tmp.getRoot() + "/grid");
		VTKgridWriter.writeVTK(g);
		String vtk = new String(Files.readAllBytes(new File(tmp.getRoot(), "grid.vtk").toPath()));
		// VTK_HEXAHEDRON: corners 0-3 counterclockwise seen from above, then the face above them
		Assert.assertTrue(vtk, vtk.contains("POINTS 8 float\n0.0 0.0 -1010.0\n1.0 0.0 -1010.0\n1.0 1.0 -1010.0\n0.0 1.0 -1010.0\n0.0 0.0 -1000.0\n"));
	}
}
