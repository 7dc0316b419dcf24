package selrabex;

/**
 * Elastic constants of the medium for the rectangular sources (set by RectangularSource.setStressParameters).
 */
public class DCCON2 {
	public static double LAMBDA = DCCON0.LAMBDA;
	public static double MYU = DCCON0.MYU;
}
