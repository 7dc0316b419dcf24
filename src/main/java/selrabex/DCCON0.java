package selrabex;

/**
 * Elastic constants of the medium for the point sources (set by PointSource.setStressParameters).
 */
public class DCCON0 {
	public static double E = 1.8e10;
	public static double v = 0.2;
	public static double LAMBDA = E * v / ((1 + v) * (1 - 2 * v));
	public static double MYU = E / (2 * (1 + v));
}
