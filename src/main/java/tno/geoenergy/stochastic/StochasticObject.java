package tno.geoenergy.stochastic;

/**
 * This class maintains meta information of a stochastic object <br>
 * Meta information is built on :<br>
 * <ul>
 * <li> Round factor
 * <li> Unit
 * <li> Conversion factor to SI-unit
 * </ul><br>
 */
public abstract class StochasticObject
{

  protected String name = "none";

  protected String units = "-";

  protected int round;

  protected double unitFactorToSI = 1.0;
  

  protected StochasticObject()
  {
    
  }
  
  protected StochasticObject(String name,String units){
    this.name = name;
    this.units = units;
  }

  /**
   * Returns the name, without parts enclosed in dots, followed by the units in parentheses
   */
  public String getTitle()
  {
    // Each shortest span from one dot to the next is removed. Example: name "perm.x.eff" with
    // units "mD" gives "permeff (mD)".
    return (name.replaceAll("\\.(.*?)\\.", "") + " (" + units + ")");
  }

  /**
   * Values are kept in the object's own units, and multiplying by unitFactorToSI gives SI.
   * Example: 1000 with factor 0.001 gives 1.
   */
  protected double scaleToSI(double value)
  {
    value *= unitFactorToSI;
    return (value);
  }

  protected double scaleFromSI(double value)
  {
    value /= unitFactorToSI;
    return (value);
  }

  public String getName()
  {
    return name;
  }

  public String getUnits()
  {
    return units;
  }

  public int getRound()
  {
    return round;
  }

  public double getUnitFactorToSI()
  {
    return unitFactorToSI;
  }

  
  
}
