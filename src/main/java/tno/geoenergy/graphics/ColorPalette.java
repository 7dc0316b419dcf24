package tno.geoenergy.graphics;

import java.awt.Color;

/**
 * Colour table for a value range: setMinz/setMaxz/setStepz give the range and step,
 * stretchScale() spreads the palette's anchor colours over (maxz - minz) / stepz entries.
 */
public class ColorPalette {

	/** Rainbow palette: blue, cyan, green, yellow, red. */
	public static final int COLORS = 0;
	/** Grey scale palette: black to white. */
	public static final int GRAYS = 1;

	private static final Color[][] ANCHORS = {
			{ new Color(0, 0, 160), Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.ORANGE, Color.RED, new Color(128, 0, 0) },
			{ Color.BLACK, Color.WHITE } };

	private final Color[] anchors;
	private float minz = 0, maxz = 1, stepz = 1;
	private Color[] table;

	public ColorPalette(int type) {
		anchors = ANCHORS[type == GRAYS ? GRAYS : COLORS];
		stretchScale();
	}

	public void setMinz(float minz) {
		this.minz = minz;
	}

	public void setMaxz(float maxz) {
		this.maxz = maxz;
	}

	public void setStepz(float stepz) {
		this.stepz = stepz;
	}

	/** Builds the colour table, linearly interpolated between the anchor colours. */
	public void stretchScale() {
		int n = Math.max(2, Math.round((maxz - minz) / stepz));
		table = new Color[n];
		for (int i = 0; i < n; i++) {
			double f = (double) i / (n - 1) * (anchors.length - 1);
			int a = Math.min((int) f, anchors.length - 2);
			double w = f - a;
			Color c0 = anchors[a], c1 = anchors[a + 1];
			table[i] = new Color((int) Math.round(c0.getRed() + w * (c1.getRed() - c0.getRed())),
					(int) Math.round(c0.getGreen() + w * (c1.getGreen() - c0.getGreen())),
					(int) Math.round(c0.getBlue() + w * (c1.getBlue() - c0.getBlue())));
		}
	}

	/**
	 * Colour of table entry i (clamped to the table); reverse counts from the other end.
	 */
	public Color getColor(int i, boolean reverse) {
		int k = Math.max(0, Math.min(table.length - 1, i));
		return table[reverse ? table.length - 1 - k : k];
	}
}
