/*
 * Pairs any object with a display color. When the object is a Grid, its x and y extents come from
 * the grid origin plus cell count times cell size; otherwise each extent getter returns 0. The
 * static helpers skip element 0 and build colors or grid file names from the rest.
 */
package tno.geoenergy.data;

import java.awt.Color;

import tno.geoenergy.data.grid.Grid;

public class ColoredObject {
	final Color color;
	final Object object;

	public ColoredObject(Object object, Color color) {
		this.object = object;
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	public Object getObject() {
		return object;
	}

	public Grid getGrid() {
		return (Grid) object;
	}

	public float getXmin() {
		if (object instanceof Grid) {
			return ((Grid)object).originx;
		} else {
			return 0.f;
		}

	}

	public float getYmin() {
		if (object instanceof Grid) {
			return ((Grid)object).originy;
		} else {
			return 0.f;
		}
	}

	public float getXmax() {
		if (object instanceof Grid) {
			Grid g = (Grid) object;
			// For example, originx 100, nx 10 and dx 25 give 350.
			return g.originx + g.nx * g.dx;
		} else {
			return 0.f;
		}
	}

	public float getYmax() {
		if (object instanceof Grid) {
			Grid g = (Grid) object;
			return g.originy + g.ny * g.dy;
		} else {
			return 0.f;
		}
	}

	public static Color[] getColorsArray(ColoredObject[] grids) {
		// Needs at least one element, because the result is one shorter than the input.
		Color[] cols = new Color[grids.length - 1];
		for (int i = 1; i < grids.length; i++) {
			cols[i - 1] = grids[i].getColor();
		}
		return cols;
	}

	public static String[] getLegendtexts(ColoredObject[] grids) {
		String[] s = new String[grids.length - 1];
		for (int i = 1; i < grids.length; i++) {
			s[i - 1] = ((Grid) grids[i].getObject()).getFileName();
		}
		return s;
	}
}
