package galmedex.integration;

import java.util.Random;

/**
 * Uniform random numbers in [0,1) for the power method's start vector.
 */
public class Ran {

    private static final Random random = new Random(161803398L);

    public static double ran3() {
        return random.nextDouble();
    }
}
