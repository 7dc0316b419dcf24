/*
 * Models a normal distribution set by mean and standard deviation. The CDF standardizes x and
 * evaluates the standard normal CDF. getProbabilityDensityFunctionValue turns a probability into
 * the matching quantile. calculateProbabilityValue returns an exceedance quantile for a
 * percentage, optionally exponentiated for a lognormal reading. Samples are Gaussian draws from
 * the rng, scaled and shifted. The domain has no bounds, so getMin and getMax throw.
 */
package tno.geoenergy.stochastic;

import cern.jet.stat.Probability;

import org.apache.commons.math3.special.Erf;

public class NormalDistribution implements Distribution
{
  /*
   * Mean and SD distribution parameters
   */
  private final double mean;
  private final double standardDeviation;

  /*
   * Fields for calculation or generating purposes
   */
  private final RandomNumberGenerator rng;

  public NormalDistribution( double mean, double standardDeviation, RandomNumberGenerator rng )
  {
    this.mean = mean;
    this.standardDeviation = standardDeviation;
    this.rng = rng;
  }
  
  
  @Override
  public double getCumulativeDistributionFunctionValue( double x )
  {    
    return Probability.normal((x-mean)/standardDeviation);
  }

  /**
   * p is a percentage in [1, 99] counted from the top, and q = (100 − p)/100 is the non-exceedance
   * probability. mean + sd·√2·erfInv(2q − 1) is the normal quantile at q. For example, p = 10
   * gives q = 0.9 and erfInv(0.8) ≈ 0.906, so the result is mean + 1.2816·sd; p = 50 gives the
   * mean.
   */
  public double calculateProbabilityValue(double p, boolean isLogNormal){
    if(p<1 || p>99) throw new IllegalArgumentException("Probability value must be between 1.0 and 99.0");
    
    if(isLogNormal) {
      // √(2·sd²) equals sd·√2, so this is the same quantile taken in log space and mapped back
      // with exp.
      return Math.exp( mean+Math.sqrt(2*Math.pow(standardDeviation, 2))*Erf.erfInv( 2*((100-p)/100)-1 ) );
    }else {
      return mean+standardDeviation*Math.sqrt(2)*Erf.erfInv( 2*((100-p)/100)-1 );
    }
    
  }
  
  
  @Override
  public double getProbabilityDensityFunctionValue(double s)
  {
    double TINY = 1.00E-08;
    double x;
    // Probabilities within 1e-8 of 0 or 1 are clamped so that the inverse stays finite.
    if (1-s < TINY) 
      x = Probability.normalInverse(.99999999);
    else if (s< TINY)
      x = Probability.normalInverse(TINY);
    else 
      x = Probability.normalInverse(s);

    return mean+x*standardDeviation;
  }

  
  @Override
  public double[] generateSamples( int numSamples )
  {
    double[] samples = new double[numSamples];

    for ( int i = 0; i < numSamples; i++ )
    {
      samples[i] = generateSample();
    }

    return samples;
  }
  
  @Override
  public double getMin()
  {
    throw new UnsupportedOperationException("Normal distribution does not have a minimum value");
  }
  
  @Override
  public double getMedian()
  {
    return mean;
  }
  
  @Override
  public double getMax()
  {
    throw new UnsupportedOperationException("Normal distribution does not have a minimum value");
  }
  
  
  private double generateSample() 
  {
    double gaussianSample = rng.getGaussian();
    
    // Each draw is scaled by standardDeviation and shifted by mean.
    return gaussianSample * standardDeviation + mean;
  }


  
  /******************************************
   * Getters and Setters of this object 
   ******************************************/
  public double getMean()
  {
    return mean;
  }
}
