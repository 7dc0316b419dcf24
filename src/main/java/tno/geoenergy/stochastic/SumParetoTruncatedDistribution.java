package tno.geoenergy.stochastic;

import cern.jet.stat.Probability;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distribution of cumulative seismic moment. Its CDF follows a truncated Gutenberg-Richter law in
 * magnitude between a and c. Below quantile cutoffQ it is replaced by a scaled normal tail centred
 * at magnitude cutoffM.
 */
public class SumParetoTruncatedDistribution implements Distribution
{
  private static final Logger logger = LoggerFactory.getLogger(SumParetoTruncatedDistribution.class);
  /*
   * N(M) = (10**(-b*(M-a)) - 10**(-b*(c-a))) / (1 - 10**(-b*(c-a)))
   * a = min magnitude, c = max magnitude, b = Gutenberg-Richter b-value
   */

  private double a, b, c;

  /**
   * Example: moment 10^9.105 is magnitude 0, and 10^13.605 is magnitude 3.
   */
  public static final double CTOGETM = 9.105, DTOGETM =1.5; // m = (log10(M0) - CTOGETM)/DTOGETM
  
  private double cutoffQ = 0.2, cutoffM, cutoffScale = 0.8;
  private static final boolean CUTOFF_EXP_SCALE = false;
  /**
   * Lower bound for M05. 1e9 corresponds to magnitude (9 − 9.105)/1.5 = −0.07.
   */
  private static final double TINY_M0 = 1e9;

  private final RandomNumberGenerator rng;
  
  /**
   * constructor
   * 
   * @param M05 cumulative moment, moved upwards to TINY_M0 when below it
   * @param M0max cumulative moment max value
   * @param bval Gutenberg-Richter b-value
   * @param rng random number generator
   */
  public SumParetoTruncatedDistribution(double M05, double M0max, double bval, RandomNumberGenerator rng)
  {
    if ( M05 < TINY_M0 ) M05 = TINY_M0;
    b = bval;
    c = getMagnitude(M0max);
    // b and c must be set first, because this derives a from b and searches up to the moment at c.
    setM0minfromM05(M05);
    this.rng = rng;
  } // SumParetoTruncatedDistribution

  /**
   * constructor
   * 
   * @param M05 cumulative moment, moved upwards to TINY_M0 when below it
   * @param M0max cumulative moment max value
   * @param bval Gutenberg-Richter b-value
   * @param cutoffq quantile of the cutoff
   * @param cutoffscale magnitude scale of the cutoff
   * @param rng random number generator
   */
  public SumParetoTruncatedDistribution(double M05, double M0max, double bval, double cutoffq, double cutoffscale, RandomNumberGenerator rng)
  {
    // Set before setM0minfromM05, which reads cutoffQ.
    cutoffQ = cutoffq;
    cutoffScale = cutoffscale;
    if ( M05 < TINY_M0 ) M05 = TINY_M0;
    b = bval;
    c = getMagnitude(M0max);
    setM0minfromM05(M05);
    this.rng = rng;
  } // SumParetoTruncatedDistribution
  

  /**
   * Derives a from M05, then places cutoffM at quantile cutoffQ. cutoffQ is zeroed during the
   * search so the CDF used is the plain truncated law, and it is restored afterwards.
   */
  public void setM0minfromM05(double M05)
  {
    double m0 = getM0MinfromM0_05(M05,b);
    a = getMagnitude(m0);
    // make a value for the cutoff measuring the quantile where the cutoff should be
    double s = cutoffQ;
    cutoffQ = 0.0;
    cutoffM = getMagnitude(inverseCDF(s,0,getMoment(c),1e-6, 0));
    cutoffQ = s;
  } // setM0minfromM05
  
  //////////////////////////////////////////////////////////////////////////////////
  public static double getMagnitude(double moment)
  {
    return ((Math.log10(moment) - CTOGETM)/DTOGETM);
  } // getMagnitude
  
  public static double getMoment(double magnitude){
    return (Math.pow(10,magnitude*DTOGETM + CTOGETM));
  } // getMoment
  //////////////////////////////////////////////////////////////////////////////////
  
  public static double getM0MinfromM0_05(double M0_05, double bval){
    // beta = b/1.5 and M0min = 2^(−1/beta)·M05. Example: b = 1.5 gives M0min = M05/2.
    double beta = bval / DTOGETM;
    double r = Math.pow(2, -1/beta) * M0_05;
    return (r);
  } // getM0MinfromM0_05
  //////////////////////////////////////////////////////////////////////////////////

  
  /**
   * returns value of CDF evaluated at x
   * 
   * @param x value to evaluate cdf at
   * @return cdf value at x
   */

  public double getCumulativeDistributionFunctionValue(double x)
  {
    // x = moment
    double r = 0, xm = getMagnitude(x);
    if (xm <= c)
    {
      // n is the fraction above xm in the truncated law. It is 1 at xm = a (r = 0) and 0 at xm = c
      // (r = 1).
      double n =  (Math.pow(10,-b*(xm-a)) - Math.pow(10,-b*(c-a))) / (1-Math.pow(10,-b*(c-a)));
      r = 1.0 - n;
      if (r < cutoffQ) // below the cutoff quantile a scaled normal tail is used
      {
        double xx = (cutoffM-xm)/cutoffScale;
        xx = -xx;
        // At xm = cutoffM the normal term is 0.5, so r equals cutoffQ and joins the upper part
        // there. Further down it decays with width cutoffScale.
        r = cutoffQ*Probability.normal(xx)*2.0;
        r = Math.min(r,cutoffQ);
      }
    }
    else if (xm > c)
    {
      return (1);
    }
    return (r);

  }

  
  /**
   * return value of PDF at given s (0<s<1)
   * 
   * @param s value between 0 and 1
   * @return pdf value at s
   */
  public double getProbabilityDensityFunctionValue(double s)
  {  
    s = Math.min(TINY_M0,s);
    // Maps a probability to a moment by bisection over [0, 10 × moment at c] with tolerance 1e-9.
    double x = inverseCDF(s,0,getMoment(c)*10,1e-9, 0);
    return (x);

  }

  /**
   * helper function for binary chop search in getProbabilityDensityFunctionValue
   * 
   * @param s
   * @param min
   * @param max
   * @param tol
   * @param icount
   * @return
   */
  private double inverseCDF(double s,double min,double max,double tol, int icount)
  {
    // Bisection assumes the CDF does not decrease. After 1000 halvings it gives up and returns
    // 1e8.
    double mid = 0.5*(min+max);
    double t = getCumulativeDistributionFunctionValue(mid);
    icount++;
    if (icount > 1000){
      logger.debug("ERROR IN inverseCDF ICOUNT>1000 " + icount);
      return (100000000);
    }
    if (Math.abs(t-s) < tol){
      if (icount <=1) logger.debug("break");
    	return (mid);
    }
    else if (t > s){
      return (inverseCDF(s,min,mid,tol, icount++));
    }
    else{
      return (inverseCDF(s,mid,max,tol, icount++));
    }
  }

  
  @Override
  public double[] generateSamples( int numSamples )
  {
    // Stratified draw: the comp-th probability lies in [comp/n, (comp+1)/n). It is stored at a
    // shuffled index, so each stratum appears once in random order. Example: n = 4, comp = 1 draws
    // from [0.25, 0.5).
    double [] samples = new double[numSamples];
    int r = 0;
    // put random index
    int[] shuffledIndex = new int[numSamples];

    // get index of shuffled sequence
    shuffledIndex = createRandomIndexArray(numSamples);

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
  
  
  @Override
  public double getMin()
  {
    throw new UnsupportedOperationException("This method is not (yet?) implemented");
  }
  
  
  @Override
  public double getMedian()
  {
    throw new NotImplementedException("Method not implemented");
  }

  @Override
  public double getMax()
  {
    throw new UnsupportedOperationException("This method is not (yet?) implemented");
  }

  
  /**
   * Create a random index array for making a sequence <br>
   * It uses a two-swap method <br>
   * 
   * @param numSamples How long should the array be
   * @return
   */
  private int[] createRandomIndexArray( int numSamples )
  {
    // Two passes, forward then backward, each swapping every position with a uniformly chosen one.
    // The result is a permutation of 0..numSamples−1, and it is empty for 0.
    int randomIndex1, randomIndex2, swapValue;
    int[] index = new int[numSamples];

    for (int i = 0; i < numSamples; i++)
    {
      index[i] = i;
    }

    for (int i = 0; i < numSamples; i++)
    {
      // maak random index om te swappen
      randomIndex1 = i;
      randomIndex2 = (int) Math.floor( rng.getUniform() * numSamples );
      if ( randomIndex1 < 0 )
        randomIndex1 = 0;
      if ( randomIndex2 > numSamples )
        randomIndex2 = numSamples;

      // swap de random element met de beginpunten
      swapValue = index[randomIndex1];
      index[randomIndex1] = index[randomIndex2];
      index[randomIndex2] = swapValue;
    }

    for (int i = 0; i < numSamples; i++)
    {
      // maak random index om te swappen
      randomIndex1 = numSamples - i - 1;
      randomIndex2 = (int) Math.floor( rng.getUniform() * numSamples );
      if ( randomIndex1 < 0 )
        randomIndex1 = 0;
      if ( randomIndex2 > numSamples )
        randomIndex2 = numSamples;

      // swap de random element met de eindpunten
      swapValue = index[randomIndex1];
      index[randomIndex1] = index[randomIndex2];
      index[randomIndex2] = swapValue;
    }
    return (index);
  } // createRandomIndexArray
}
