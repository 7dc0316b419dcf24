package tno.geoenergy.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A layered model grid for VTK output: columns of nx by ny cells of size dx by dy from (orx,ory),
 * the top of column (i,j) at depth top[i][j] and its layers h[i][j][k] thick below it. Cell
 * properties are indexed like h; nodata values are written as they are.
 */
public class VTKgrid {

    final double[][] top;
    final double dx, dy, orx, ory;
    final double[][][] h;
    final String file;
    final Map<String, double[][][]> properties = new LinkedHashMap<>();

    public VTKgrid(double[][] top, double dx, double dy, double orx, double ory, double[][][] h, String file) {
        this.top = top;
        this.dx = dx;
        this.dy = dy;
        this.orx = orx;
        this.ory = ory;
        this.h = h;
        this.file = file;
    }

    /** a single layer of thickness h[i][j] */
    public VTKgrid(double[][] top, double dx, double dy, double orx, double ory, double[][] h, String file) {
        this(top, dx, dy, orx, ory, toLayer(h), file);
    }

    public void addProperty(double[][][] values, double nodatavalue, String name) {
        properties.put(name, values);
    }

    public void addProperty(double[][] values, double nodatavalue, String name) {
        addProperty(toLayer(values), nodatavalue, name);
    }

    private static double[][][] toLayer(double[][] v) {
        double[][][] r = new double[v.length][][];
        for (int i = 0; i < v.length; i++) {
            r[i] = new double[v[i].length][1];
            for (int j = 0; j < v[i].length; j++) r[i][j][0] = v[i][j];
        }
        return r;
    }
}
