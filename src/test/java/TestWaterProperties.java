/*
 * Tests the static water and brine property functions: density, viscosity under two modes, heat
 * capacity and three helpers of TnoWaterProperties, plus viscosity, density and compressibility of
 * TnoBrineProperties. TnoWaterProperties reads global unit switches for pressure, salinity and
 * viscosity output. Each unit case repeats a default-unit case with converted input and expects
 * the same result.
 */
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import tno.geoenergy.TnoBrineProperties;
import tno.geoenergy.TnoWaterProperties;
import tno.geoenergy.ViscosityMode;

public class TestWaterProperties {

    /**
     * Absolute tolerance for most comparisons; the cases asserting with 0 expect exact values.
     */
    private final double delta = 1e-5;

    @Before
    public void resetTnoWaterProperties() {
        TnoWaterProperties.presInputInBar = false;
        TnoWaterProperties.salinityInputInPpm = false;
        TnoWaterProperties.viscosityOutputInCp = false;
    }


    @Test
    public void testDensityValidInput() {
        double density = TnoWaterProperties.Density(101.325, 20, 0.001);
        Assert.assertEquals(997.76522, density, delta);
    }

    @Test
    public void testDensityAlternativeInput() {
        TnoWaterProperties.presInputInBar = true;
        TnoWaterProperties.salinityInputInPpm = true;
        // With the switches on, the inputs convert back to the default-unit case's values:
        // 0.00101325 times 1e5 gives 101.325, and 1000 times 1e-6 gives 0.001.
        double alternativeInputDensity = TnoWaterProperties.Density(0.00101325, 20, 1000.0000000000001);
        Assert.assertEquals(997.76522, alternativeInputDensity, delta);
    }

    @Test
    public void testDensityInvalidInput() {
        double expectedDensity = 1000;

        // Negative pressure, temperature and salinity give the 1000 fallback within delta rather
        // than a computed density.
        double density = TnoWaterProperties.Density(-100, -100, -100);
        Assert.assertEquals(expectedDensity, density, delta);
    }

    @Test
    public void testKestinViscosityValidInput() {
        double viscosity = TnoWaterProperties.viscosity(ViscosityMode.KESTIN, 101.325, 20, 0.001);
        Assert.assertEquals(0.00100331557, viscosity, delta);
    }

    @Test
    public void testKestinViscosityValidInputCpOutput() {
        double expectedCpViscosity = 1.00331557;
        // With cP output the same input gives 1000 times the default result: 0.00100331557 becomes
        // 1.00331557.
        TnoWaterProperties.viscosityOutputInCp = true;

        double cpViscosity = TnoWaterProperties.viscosity(ViscosityMode.KESTIN, 101.325, 20, 0.001);
        Assert.assertEquals(expectedCpViscosity, cpViscosity, delta);
    }

    @Test
    public void testKestinViscosityAlternativeInput() {
        TnoWaterProperties.presInputInBar = true;
        TnoWaterProperties.salinityInputInPpm = true;
        double viscosity = TnoWaterProperties.viscosity(ViscosityMode.KESTIN, 0.00101325, 20, 1000);
        Assert.assertEquals(0.00100331557, viscosity, delta);
    }

    @Test
    public void testKestinViscosityInvalidInput() {
        double expectedValue = 0.001793127017;

        double viscosity = TnoWaterProperties.viscosity(ViscosityMode.KESTIN, 0.00, -10, -10);
        Assert.assertEquals(expectedValue, viscosity, delta);
    }

    @Test
    public void testBatzlewangViscosityValidInput() {
        double viscosity = TnoWaterProperties.viscosity(ViscosityMode.BATZLEWANG, 101.325, 20, 0.001);
        Assert.assertEquals(0.0009865902490495324, viscosity, delta);
    }

    @Test
    public void testBatzlewangViscosityValidInputCpOutput() {
        double expectedCpViscosity = 0.9865902490495324;
        TnoWaterProperties.viscosityOutputInCp = true;

        double cpViscosity = TnoWaterProperties.viscosity(ViscosityMode.BATZLEWANG, 101.325, 20, 0.001);
        Assert.assertEquals(expectedCpViscosity, cpViscosity, delta);
    }

    @Test
    public void testBatzlewangViscosityAlternativeInput() {
        TnoWaterProperties.presInputInBar = true;
        TnoWaterProperties.salinityInputInPpm = true;
        double viscosity = TnoWaterProperties.viscosity(ViscosityMode.BATZLEWANG, 0.00101325, 20, 1000);
        Assert.assertEquals(0.0009865902490495324, viscosity, delta);
    }

    @Test
    public void testBatzlewangViscosityInvalidInput() {
        double expectedValue = 0.00175;

        double viscosity = TnoWaterProperties.viscosity(ViscosityMode.BATZLEWANG, -100, -100, -100);
        // Out-of-range input gives exactly 0.00175, checked with zero tolerance.
        Assert.assertEquals(expectedValue, viscosity, 0);
    }

    @Test
    public void testHeatCapacity() {
        double heatCapacity = TnoWaterProperties.HeatCapacity(20, 0.001);
        Assert.assertEquals(4183.702538991179, heatCapacity, 0);
    }

    @Test
    public void testHeatCapacityAlternativeInput() {
        // Only the salinity switch matters here, as HeatCapacity takes no pressure; 1000 ppm
        // matches the 0.001 of the case above.
        TnoWaterProperties.salinityInputInPpm = true;
        double heatCapacity = TnoWaterProperties.HeatCapacity(20, 1000);
        Assert.assertEquals(4183.702538991179, heatCapacity, 0);
    }

    /**
     * The three helper tests below pin exact outputs for small integer inputs, so any change to
     * their constants shows up here.
     */
    @Test
    public void testGetMixedLithologyConductivity() {
        double expectedValue = -1;

        double mixedLithologyConductivity = TnoWaterProperties.getMixedLithologyConductivity(1, 2, 3);
        Assert.assertEquals(expectedValue, mixedLithologyConductivity, 0);
    }

    @Test
    public void testGetSalinity() {
        double expectedValue = 7e-6;

        double salinity = TnoWaterProperties.getSalinity(1, 2, 3);
        Assert.assertEquals(expectedValue, salinity, 0);
    }

    @Test
    public void testGetHydrostaticPressure() {
        double expectedValue = 111135;

        double hydrostaticPressure = TnoWaterProperties.getHydrostaticPressure(1);
        Assert.assertEquals(expectedValue, hydrostaticPressure, 0);
    }

    /** Brine with no salt has the viscosity of water, falling with temperature. */
    @Test
    public void testBrineViscosityOfPureWater() {
        // The tolerance is an absolute 1e-5, about 3.5% of the 100 C value; viscosity drops by a
        // factor of about 3.5 from 20 C to 100 C.
        Assert.assertEquals(1.000e-3, TnoBrineProperties.Viscosity(20, 0.1, 0), delta);
        Assert.assertEquals(4.67e-4, TnoBrineProperties.Viscosity(60, 0.1, 0), delta);
        Assert.assertEquals(2.84e-4, TnoBrineProperties.Viscosity(100, 0.1, 0), delta);
    }

    /** Brine compressibility is the pressure slope of the log density; water at 20 C gives about 4.6e-4 per MPa. */
    @Test
    public void testBrineCompressibilityIsLogDensitySlope() {
        // For salinity 0 and 1, the difference of ln density between pressures 19 and 21 at 60 C,
        // divided by the step of 2, approximates the slope at 20. Compressibility must match it
        // within 0.1% of that slope.
        for (double m : new double[] {0, 1}) {
            double slope = (Math.log(TnoBrineProperties.Density(60, 21, m)) - Math.log(TnoBrineProperties.Density(60, 19, m))) / 2;
            Assert.assertEquals(slope, TnoBrineProperties.Compressibility(60, 20, m), 1e-3 * slope);
        }
        // Tolerance 0.1e-4 accepts values from 4.5e-4 to 4.7e-4.
        Assert.assertEquals(4.6e-4, TnoBrineProperties.Compressibility(20, 0.1, 0), 0.1e-4);
    }
}
