package tno.geoenergy.stochastic;

/**
 * Central interface to generate all types of counts necessary in the algorithms<br>
 * <ul>
 * <li> Uniform real between 0.0 (incl) and 1.0 (exc)
 * <li> Gaussian real number
 * <li> Real between 0 (inclusive) and 0.9999 (exclusive) <br>
 * </ul>
 * <br>
 */

public interface NumberGenerator {

  /**
   * Returns a Gaussian real number. The interface fixes no mean or spread; callers scale the
   * result themselves.
   */
  public abstract double getGaussian();

  /**
   * @return an uniform real number in the [0,1) boundaries
   */
  public abstract double getUniform();

  /**
   * @return real between 0 (inclusive) and 0.9999 (exclusive) <br>
   */
  public abstract double getRandomPhase();
  
}
