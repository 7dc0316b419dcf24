/*
 * Holds the realisations of one stochastic variable in its own units; unitFactorToSI converts to
 * and from SI in the SI getters and setters. Realisations come from a constructor or setter, or
 * the attached distribution generates them when index 0 is read through nextValue or NextSIValue.
 * A caller walking indices from 0 upward therefore gets a fresh set on each pass. Mean, population
 * variance and P-values read the same array, and calcStandardStatistic picks one by StatMode code.
 * calcPStrValue and getStrValue format numbers with round as the maximum number of decimals.
 */
package tno.geoenergy.stochastic;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class can hold metainformation and realisations of 1 stochasticvariable. <br>
 * <br>
 */
public class StochasticVariable extends StochasticObject
{

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  protected int numSamples;
  
  public Distribution distribution;
  
  protected double[] realisations;
  
  private boolean optional;

  /**
   * Sorts a copy and narrows it to float. numSamples, not the array length, sets how many values
   * are copied, so the two must agree.
   */
  public float[] getSortedRealisationsAsFloat()
  {
    double[] sortedRealisations = this.sort();
    float[] v = new float[numSamples];
    for (int i = 0; i < numSamples; i++)
      v[i] = (float) sortedRealisations[i];
    return (v);
  }

  /**
   * Divides each SI value by unitFactorToSI into a new array; for example, factor 1000 stores 2500
   * as 2.5. numSamples is left unchanged.
   */
  public void setSIRealisations(double[] realisations)
  {
    double[] r = new double[realisations.length];
    for (int i = 0; i < realisations.length; i++)
    {
      r[i] = scaleFromSI(realisations[i]);
    }
    this.realisations = r;
  }

  public void setSamplesAndDist(int nSamples, TriangularDistribution dist)
  {
    this.numSamples= nSamples;
    this.distribution = dist;
  }
  /**
   * real number to return if index is i
   * 
   * @param i
   * @return
   */
  public double nextValue(int i)
  {
    // Index 0 regenerates the whole array, so realisations must already exist before any other
    // index is read. Reading 0 again discards the previous set.
    if (i==0) buildRealisations(); //if first call to nextValue(0), then lazily construct the realisations
    return realisations[i];
  } // nextValue
  /**
   * real number in SI units to return if index is i
   * 
   * @param i
   * @return
   */
  public double NextSIValue(int i)
  {
    if (i==0) buildRealisations(); //if first call to NextSIValue(0), then lazily construct the realisations

    return (scaleToSI(realisations[i]));
  } // NextSIValue
  
  public StochasticVariable()
  {
  }
  
  /**
   * Note that the given array is used as is, not copied
   */
  public StochasticVariable(double[] samples)
  {
    this.realisations = samples;
    this.numSamples = samples.length;
    
  }

  
  public StochasticVariable(int nSamples)
  {
    this.numSamples = nSamples; 
    // Starts with numSamples zeros.
    createEmptyRealisations();

  }
  
  public StochasticVariable(String name, String units)
  {
    super(name, units);
    // The right-hand numSamples is the field itself, here and in the other constructors without a
    // count parameter. numSamples therefore stays 0 until setNumSamples or setSamplesAndDist sets
    // it.
    this.numSamples = numSamples; 
    this.distribution = null;
  }
  public StochasticVariable(String name, String units, int numSamples)
  {
    super(name, units);
    this.numSamples = numSamples; 
    this.distribution = null;
  }

  public StochasticVariable(String name, String units, double unitFactor, int round)
  {
    super(name, units);
    this.numSamples = numSamples; 
    this.distribution = null;
    this.unitFactorToSI = unitFactor;
    this.round = round;
  }
  public StochasticVariable(String name, String units, double unitFactor, int round, int numSamples)
  {
    super(name, units);
    this.numSamples = numSamples;
    this.distribution = null;
    this.unitFactorToSI = unitFactor;
    this.round = round;
  }
  public StochasticVariable(String name, String units, double unitFactor, int round, boolean optional)
  {
    super(name, units);
    this.numSamples = numSamples;
    this.distribution = null;
    this.unitFactorToSI = unitFactor;
    this.round = round;
    this.optional = optional;
  }
  
  
  
  public void buildRealisations()
  {
    /*
     * If there is no distribution, just create the empty realisations container 
     */
    if ( distribution!=null )
    {
      // Replaces the array with numSamples fresh draws, in whatever order the distribution
      // produces.
      realisations = distribution.generateSamples( numSamples );
    }
    else 
    {
      createEmptyRealisations();
    }
    
  }

  /**
   * sets given SI value to given id
   * 
   * @param i
   * @param v
   */
  public void setSISample(int i, double v)
  {
    // Stores the value in own units by dividing by unitFactorToSI; i must lie within the current
    // array.
    realisations[i] = scaleFromSI(v);
  } // setSISample
  
  /**
   * Statistical methods<br>
   * <br>
   */


  public final double calcMean()
  {
    double total = 0;
    for (int i = 0; i < this.size(); i++)
    {
      total += realisations[i];
    }

    // size() is a double, so an empty or absent array gives 0/0.0, which is NaN, rather than an
    // exception.
    return (total / this.size());
  }

  public final double calcStandardDeviation()
  {
    return Math.sqrt(calcVariance());
  }

    
  
  
  
  public final double calcVariance()
  {
    double total = 0;
    for (int i = 0; i < this.size(); i++)
    {
      total += realisations[i] * realisations[i];
    }
    // A zero sum of squares means every value is 0 or there are none, so 0 is returned without
    // computing the mean.
    if (total == 0)
      return (0);

    final double mean = calcMean();
    // Population variance is the mean of the squares minus the squared mean; for example, {1, 3}
    // gives 10/2 − 2² = 1. abs keeps rounding from producing a tiny negative value.
    return Math.abs(((total / this.size()) - (mean * mean)));
  }
  
  /**
   * calculates P10-90 (value 10'th realisation) regardless of ascending or descending definition of p
   * @param chance 
   * @return
   */
  public final double calcPValue(double chance)
  {
    if ((chance > 100)||(chance < 0)){
      logger.error("Invalid chance given : P"+chance);
      throw new RuntimeException("Invalid chance given : P"+chance);
    }

    // P-values count from the top: P10 is exceeded by only 10% of the realisations
    chance = 100 - chance;
    final int sampleCount = realisations.length;
    // With one realisation, every percentile is that value.
    if (sampleCount == 1)
    {
        return (realisations[0]);
    }
    final double[] sortedRealisations = this.sort();
    // The index into the ascending copy is floor(n·(100 − chance)/100). With 10 realisations, P10
    // picks index 9 (the largest), P90 picks index 1, and P0 gives index 10, which the next check
    // clamps to the last element.
    final int chosenRealisation = (int) ((sampleCount * chance) / 100d);
    if (chosenRealisation >= sampleCount)
      return (sortedRealisations[sampleCount - 1]);
    else
    return (sortedRealisations[chosenRealisation]);
     
  }
  
  public final double calcStandardStatistic(int statmode)
  {
    if (statmode == StatMode.MEAN)
    {
      return calcMean();
    }
    else if (statmode == StatMode.SD)
    {
      return calcStandardDeviation();
    }
    else if (statmode == StatMode.P10)
    {
      return calcPValue(10);
    }
    else if (statmode == StatMode.P30)
    {
      return calcPValue(30);
    }
    else if (statmode == StatMode.P50)
    {
      return calcPValue(50);
    }
    else if (statmode == StatMode.P70)
    {
      return calcPValue(70);
    }
    else if (statmode == StatMode.P90)
    {
      return calcPValue(90);
    }
    // -1234 marks an unknown statmode code.
    return (-1234);
    
  }
  

  public final String calcPStrValue(double chance)
  {
    // Locale.UK fixes '.' as the decimal separator, and grouping is switched off. At most round
    // fraction digits are kept, so round 2 turns 3.14159 into "3.14".
    DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance(Locale.UK);
    nf.setGroupingUsed(false);
    nf.setMaximumFractionDigits(round);
    double pvalue = calcPValue(chance);
    return nf.format(pvalue);
  } // calcPStrValue
  
  public final String getStrValue(double value)
  {
    DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance(Locale.UK);
    nf.setGroupingUsed(false);
    nf.setMaximumFractionDigits(round);
    return nf.format(value);
  } // getStrValue
  


  public void createEmptyRealisations()
  {
    // Reallocates only when the array is missing or its length differs from numSamples. A reused
    // array is zeroed in place, which also clears it for anyone holding it from getRealisations.
    if (realisations==null)
    realisations = new double[numSamples];
    else if (numSamples!=realisations.length) 
    realisations = new double[numSamples];
    
    Arrays.fill( realisations, 0);
  }
  protected double[] sort()
  {
    return (sort(realisations));
  }

  protected double[] sort(double[] original)
  {
    // Arrays of length 0 or 1 come back as the same instance, not a copy, so callers must not
    // modify the result.
    if (original.length > 1)
    {
      double[] sorted = new double[original.length];
      System.arraycopy(original, 0, sorted, 0, original.length);
      Arrays.sort(sorted);
      return (sorted);
    }
    else
      return (original);
  }

  /**
   * Number of realisations, 0 if there are none
   */
  private double size()
  {
    if (realisations != null) return (double) realisations.length;
    else
      return 0.0;
  }

  
  /*************************
   * Getters, Setters
   **************************/
  
  public void setNumSamples( int numSamples )
  {
    this.numSamples = numSamples;
  }
  
  public void setDistribution( Distribution distribution )
  {
    this.distribution = distribution;
  }

  public Distribution getDistribution()
  {
    return distribution;
  }
  public double[] getRealisations()
  {
    // Returns the internal array itself, so changes to it are seen by the statistics methods.
    return realisations;
  }
  
  public void setRealisations(double[] realisations) 
  {
    // Stores the reference as given and leaves numSamples unchanged.
    this.realisations = realisations;
  }

public boolean isOptional()
{
  return optional;
}

  
  
} // StochasticVariable
