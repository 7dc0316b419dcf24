package tno.geoenergy.stochastic;

import org.junit.Assert;
import org.junit.Test;

/**
 * The CDF of a triangular distribution kept in log space takes values in the original units and
 * gives probabilities.
 */
public class TriangularDistributionTest {

    @Test
    public void logSpaceCdfGivesProbabilities() {
        TriangularDistribution d = new TriangularDistribution(1, 10, 100, null, true);
        Assert.assertEquals(0.0, d.getCumulativeDistributionFunctionValue(0.5), 1e-12);
        Assert.assertEquals(0.125, d.getCumulativeDistributionFunctionValue(Math.sqrt(10)), 1e-12);
        Assert.assertEquals(0.5, d.getCumulativeDistributionFunctionValue(10), 1e-12);
        Assert.assertEquals(1.0, d.getCumulativeDistributionFunctionValue(200), 1e-12);
    }
}
