package tno.geoenergy.stochastic;

/**
 * Standardized interface to enumerate different types of PDF's<br>
 * <br>
 */

public interface Distribution
{
  /**
   * Returns PDF value at x
   * @param x location
   * @return PDF value at x
   */
  public double getProbabilityDensityFunctionValue(double x);
  /**
   * Returns CDF value at x
   * @param x location
   * @return CDF value at x
   */
  public double getCumulativeDistributionFunctionValue(double x);
  /**
   * Generates a sampling of the distribution with numSamples
   * @param numRealisations
   * @return double array of samples
   */
  public double[] generateSamples(int numRealisations);
  
  /**
   * Return minimal starting value of the domain
   * @return
   */
  public double getMin();
  /**
   * Return maximal end value of the domain
   * @return
   */
  public double getMax();
  /**
   * Return the median of the distribution
   * @return
   */
  public double getMedian();
}
