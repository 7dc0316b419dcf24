/*
 * Walks the columns of a VTKgrid in i then j order and each column's layers from its top down,
 * turning every layer into one eight-corner cell. For each cell it appends one value per property,
 * so every list in data matches the cell list index for index. Both lists then go to
 * VTKwriter.saveFloatProp.
 */
package tno.geoenergy.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

/**
 * Writes a VTKgrid as hexahedral cells (z = -depth) through VTKwriter.
 */
public class VTKgridWriter {

    public static void writeVTK(VTKgrid g) {
        List<Vector3d[]> cells = new ArrayList<>();
        HashMap<String, List<Float>> data = new HashMap<>();
        for (String name : g.properties.keySet()) data.put(name, new ArrayList<>());
        for (int i = 0; i < g.h.length; i++) {
            for (int j = 0; j < g.h[i].length; j++) {
                double x0 = g.orx + i * g.dx, x1 = x0 + g.dx;
                double y0 = g.ory + j * g.dy, y1 = y0 + g.dy;
                double depth = g.top[i][j];
                for (int k = 0; k < g.h[i][j].length; k++) {
                    // Depth grows downward and z is its negative, so z1 is the layer top and z0
                    // its base; with top 100 and h 20, z1 = -100, z0 = -120, and the next layer
                    // starts at depth 120.
                    double z1 = -depth, z0 = -(depth + g.h[i][j][k]);
                    depth += g.h[i][j][k];
                    cells.add(new Vector3d[]{
                            new Vector3d(x0, y0, z0), new Vector3d(x1, y0, z0), new Vector3d(x1, y1, z0), new Vector3d(x0, y1, z0),
                            new Vector3d(x0, y0, z1), new Vector3d(x1, y0, z1), new Vector3d(x1, y1, z1), new Vector3d(x0, y1, z1)});
                    for (Map.Entry<String, double[][][]> p : g.properties.entrySet()) {
                        data.get(p.getKey()).add((float) p.getValue()[i][j][k]);
                    }
                }
            }
        }
        VTKwriter.saveFloatProp(g.file, cells, data);
    }
}
