/*
 * Scales a rock heat capacity by a cubic temperature polynomial, with negative temperatures
 * clamped to zero.
 */
package tno.geoenergy;

public class TnoRockProperties {
   public static double HeatCapacity(double cpRock_20, double T) {
      T = Math.max(T,0);
      return cpRock_20 * (0.953 + 2.29*Math.pow(10, -3) * T - 2.835 *Math.pow(10, -6) * Math.pow(T,2) + 1.191 *Math.pow(10, -9) * Math.pow(T,3));
   }
}
