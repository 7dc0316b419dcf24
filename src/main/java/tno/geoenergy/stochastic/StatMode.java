/*
 * Integer codes name the statistics a stochastic input can be summarised by, and getStatmodeName
 * gives each code's label. Codes outside 0–6 get "NOTFOUND".
 * StochasticVariable.calcStandardStatistic dispatches on the same codes.
 */
package tno.geoenergy.stochastic;

public class StatMode
{
  /**
   * Statistic methods for stochastic input
   */
  public static final int MEAN = 0;
  public static final int SD = 1;
  public static final int P10 = 2;
  public static final int P30 = 3;
  public static final int P50 = 4;
  public static final int P70 = 5;
  public static final int P90 = 6;
  
  public static String getStatmodeName(int statmode){
    String s;
    switch (statmode) {
    case MEAN:
      s = "MEAN";
      break;
    case SD:
      s = "SD";
      break;
    case P10:
      s = "P10";
      break;
    case P30:
      s = "P30";
      break;
    case P50:
      s = "P50";
      break;
    case P70:
      s = "P70";
      break;
    case P90:
      s = "P90";
      break;
    default:
      s = "NOTFOUND";
    }
    return s;
  }


}
