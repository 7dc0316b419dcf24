/*
 * Models a continuous uniform distribution on [min, max], where the CDF rises linearly between the
 * bounds. getProbabilityDensityFunctionValue maps a probability s linearly to min + s·(max − min).
 * generateSamples feeds it stratified probabilities.
 */
package tno.geoenergy.stochastic;

import java.util.stream.IntStream;

public class UniformDistribution implements Distribution
{

  private final double min;
  private final double max;
  private final RandomNumberGenerator rng;

  public UniformDistribution( double min, double max, RandomNumberGenerator rng )
  {
    this.min = min;
    this.max = max;
    this.rng = rng;
  }

  
  @Override
  public double getCumulativeDistributionFunctionValue( double x )
  {
    double cdf;
    
    if ( x < min )
    {
      cdf = 0.0;
    }
    else if ( x > max )
    {
      cdf = 1.0;
    }
    else {
      cdf = (x - min) / (max - min);
    }
    
    return cdf;
  }

  
  @Override
  public double[] generateSamples( int numSamples )
  {
    return IntStream.range(0, numSamples)
    .mapToDouble(i -> {
      // Given a uniform draw in [0, 1), sample i falls inside stratum [i/n, (i+1)/n), so each
      // stratum is hit once and the output stays in stratum order. For example, n = 4, i = 2 and a
      // draw of 0.5 give s = 0.625.
      double sample = (i + rng.getUniform()) / (numSamples * 1.0);
      return getProbabilityDensityFunctionValue(sample);
    })
    .toArray();
  }


  @Override
  public double getMin()
  {
    return min;
  }

  
  @Override
  public double getMedian()
  {
    throw new UnsupportedOperationException("Method not implemented");
  }

  
  @Override
  public double getMax()
  {
    return max;
  }

  @Override
  public double getProbabilityDensityFunctionValue( double s )
  {
    return (min + s * (max - min));
  }

}
