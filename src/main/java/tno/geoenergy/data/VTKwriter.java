package tno.geoenergy.data;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes cells as a legacy ASCII VTK unstructured grid with float cell data. A cell of 8 corners
 * is a VTK_HEXAHEDRON (corners 0-3 one face, 4-7 the opposite one), a cell of 4 corners a
 * VTK_QUAD.
 */
public class VTKwriter {
	private static final Logger logger = LoggerFactory.getLogger(VTKwriter.class);

	static final int VTK_QUAD = 9;
	static final int VTK_HEXAHEDRON = 12;

	/**
	 * Subtracts ox, oy from every corner, in place. Corners shared by several cells must be
	 * distinct objects, or they are shifted more than once.
	 */
	public static void shiftXY2origin(List<Vector3d[]> cells, double ox, double oy) {
		for (Vector3d[] c : cells)
			for (Vector3d p : c) {
				p.x -= ox;
				p.y -= oy;
			}
	}

	/**
	 * Each list in cellData holds one value per cell, in the order of cells. ".vtk" is added to
	 * the file name when missing. An error is logged.
	 */
	public static void saveFloatProp(String file, List<Vector3d[]> cells, HashMap<String, List<Float>> cellData) {
		if (!file.toLowerCase().endsWith(".vtk"))
			file = file + ".vtk";
		logger.debug("writing vtk " + file);
		int npoints = 0;
		for (Vector3d[] c : cells)
			npoints += c.length;
		try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)))) {
			pw.println("# vtk DataFile Version 3.0");
			pw.println("cells");
			pw.println("ASCII");
			pw.println("DATASET UNSTRUCTURED_GRID");
			pw.println("POINTS " + npoints + " float");
			for (Vector3d[] c : cells)
				for (Vector3d p : c)
					pw.println((float) p.x + " " + (float) p.y + " " + (float) p.z);
			pw.println("CELLS " + cells.size() + " " + (cells.size() + npoints));
			int ip = 0;
			for (Vector3d[] c : cells) {
				StringBuilder sb = new StringBuilder().append(c.length);
				for (int i = 0; i < c.length; i++)
					sb.append(' ').append(ip++);
				pw.println(sb);
			}
			pw.println("CELL_TYPES " + cells.size());
			for (Vector3d[] c : cells)
				pw.println(c.length == 8 ? VTK_HEXAHEDRON : VTK_QUAD);
			pw.println("CELL_DATA " + cells.size());
			for (Map.Entry<String, List<Float>> e : cellData.entrySet()) {
				pw.println("SCALARS " + e.getKey().replace(' ', '_') + " float 1");
				pw.println("LOOKUP_TABLE default");
				for (Float f : e.getValue())
					pw.println(f);
			}
		} catch (IOException e) {
			logger.error("Ex", e);
		}
	}
}
