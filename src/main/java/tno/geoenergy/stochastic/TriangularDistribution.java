package tno.geoenergy.stochastic;

import tno.geoenergy.util.ArrayUtil;

/**
 * Two right triangles joined at median, each carrying half the probability. So median is the 50%
 * point even when the sides differ in width.
 */
public class TriangularDistribution implements Distribution
{
  /*
   * Distribution parameters
   */
  private double min;
  private final double median;
  private double max;

  /*
   * Fields for calculation or generating purposes
   */
  private final RandomNumberGenerator rng;

  /*
   * Whether the parameters are kept in log space
   */
  private final boolean distInLogSpace;

  public TriangularDistribution(double min, double median, double max, RandomNumberGenerator rng)
  {
    // Requires min ≤ median ≤ max. Equal values are allowed, and a zero-width half collapses to
    // its end point.
    if(min > median || median > max) throw new RuntimeException("Invalid parameters for triangular distribution");
    
    this.min = min;
    this.median = median;
    this.max = max;
    this.rng = rng;
    this.distInLogSpace = false;
  }

  public TriangularDistribution(double min, double median, double max, RandomNumberGenerator rng, boolean distInLogSpace)
  {
    if(min > median || median > max) throw new RuntimeException("Invalid parameters for triangular distribution");
    
    // Parameters are stored as natural logs, so all three must be positive. The order check above
    // still holds after log because log is increasing.
    this.min = distInLogSpace ? Math.log(min) : min;
    this.median = distInLogSpace ? Math.log(median) : median;
    this.max = distInLogSpace ? Math.log(max) : max;
    this.rng = rng;
    this.distInLogSpace = distInLogSpace;
  }

  @Override
  public double getMin()
  {
    if ( distInLogSpace )
    {
      return Math.exp(min);
    }
    else 
    {
      return min;
    }
  }

  @Override
  public double getMax()
  {
    if ( distInLogSpace )
    {
      return Math.exp(max);
    }
    else 
    {
      return max;
    }
  }


  /**
   * returns value of CDF evaluated at x
   * 
   * @param x value to evaluate cdf at
   * @return cdf value at x
   */

  
  
  @Override
  public double getCumulativeDistributionFunctionValue(double x)
  {
    double cdfValue;
    if ( distInLogSpace )
    {
      x = x > 0 ? Math.log(x) : Double.NEGATIVE_INFINITY;
    }
    if ( x < min )
    {
      cdfValue = 0;
    }
    else if ( x < median )
    {
      cdfValue = 0.5 * (x - min) * (x - min) / ((median - min) * (median - min));
    }
    else if ( x == median )
    {
      cdfValue = 0.5;
    }
    else if ( x < max )
    {
      cdfValue = 1.0 - 0.5 * (max - x) * (max - x) / ((max - median) * (max - median));
    }
    else
    {
      cdfValue = 1.0;
    }

    return cdfValue;
  }

  /**
   * return value of PDF at given s (0<s<1)
   * 
   * @param s value between 0 and 1
   * @return pdf value at s
   */
  @Override
  public double getProbabilityDensityFunctionValue( double s )
  {
    // Maps s in [0, 1] to a value. Example: min 0, median 2, max 6 and s = 0.125 give 0 + 2·√0.25
    // = 1. In log space the result is exponentiated back.
    double pdfValue;
    if ( s < 0.5 )
    {
      if ( (median - min) < 1e-20 )
      {
        pdfValue = min;
      }
      else
      {
        pdfValue = (min + (median - min) * Math.sqrt(2 * s));
      }
    }
    else if ( s == 0.5 )
    {
      pdfValue = median;
    }
    else
    {

      if ( (max - median) < 1e-20 )
      {
        pdfValue = median;
      }
      else
      {
        pdfValue = (max - (max - median) * Math.sqrt(2 * (1 - s)));
      }
    }

    if (distInLogSpace )
    {
      return Math.exp(pdfValue);
    }
    else
    {
      return pdfValue;
    }
  }

  /*******************************************************
   * Draws one sample using the uniform random number generator
   */
  public double NextValue()
  {
    // Same mapping as getProbabilityDensityFunctionValue, but the value stays in the stored space
    // and is not exponentiated.
    final double s = rng.getUniform();
    if ( s < 0.5 )
    {
      return (min + (median - min) * Math.sqrt(2 * s));
    }
    else if ( s == 0.5 )
    {
      return (median);
    }
    else 
    {
      return (max - (max - median) * Math.sqrt(2 * (1 - s)));
    }
  }

  /**
   * derive min and max from given P10-90 values
   */
  public void constructACFromP10P90(double p10, double p90)
  {
    // Overwrites min and max while keeping median. min is not allowed below zero.
    min = (p90 - median * Math.sqrt(0.2)) / (1 - Math.sqrt(0.2));
    min = Math.max(0, min);
    max = (p10 - median * Math.sqrt(0.2)) / (1 - Math.sqrt(0.2));

  }
  
 
  @Override
  public double getMedian()
  {
    if ( this.distInLogSpace )
    {
      return Math.exp(median);
    }
    else 
    {
      return median;
    }
  }

  /**
   * Same stratified, shuffled draw as the other distributions, with the index permutation from
   * ArrayUtil.
   */
  @Override
  public double[] generateSamples( int numSamples )
  {
    double[] samples = new double[numSamples];
    int r = 0;
    // put random index
    int[] shuffledIndex = new int[numSamples];

    // get index of shuffled sequence
    shuffledIndex = ArrayUtil.createRandomIndexArray(numSamples, rng);

    // get the first realisations at place according to shuffledIndex
    for (int comp = 0; comp < numSamples; comp++)
    {
      
      // equally between 0 and 1
      double sample = (comp + rng.getUniform()) / (numSamples * 1.0);
      // inverse from sample -> realisation on the value
      samples[shuffledIndex[r++]] = getProbabilityDensityFunctionValue(sample);
    }
    return samples;
  } // generateSamples
}
