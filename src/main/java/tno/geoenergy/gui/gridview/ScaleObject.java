package tno.geoenergy.gui.gridview;

/**
 * Tick marks for an axis from min to max: nGrids ticks from GridMin to GridMax, GridInt apart.
 * With round set, the ends are rounded outward to a multiple of a 1, 2 or 5 step; otherwise they
 * are min and max with four intervals between.
 */
public class ScaleObject {

	public double GridMin, GridMax, GridInt;
	public int nGrids;

	public ScaleObject(double min, double max, boolean round) {
		if (max < min) {
			double t = max;
			max = min;
			min = t;
		}
		if (max == min) max = min + 1;
		if (!round) {
			GridMin = min;
			GridMax = max;
			GridInt = (max - min) / 4;
			nGrids = 5;
			return;
		}
		double raw = (max - min) / 5;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / mag;
		GridInt = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * mag;
		GridMin = Math.floor(min / GridInt) * GridInt;
		GridMax = Math.ceil(max / GridInt) * GridInt;
		nGrids = (int) Math.round((GridMax - GridMin) / GridInt) + 1;
	}
}
