package tno.geoenergy.stochastic;

import java.util.Random;

/**
 * Number generator on java.util.Random: uniform in [0,1), standard Gaussian, and a random phase
 * in radians, uniform in [0,2&pi;), as the spectral simulations feed it to cos and sin.
 */
public class RandomNumberGenerator implements NumberGenerator {

	private final Random random;

	public RandomNumberGenerator() {
		random = new Random();
	}

	@Override
	public double getGaussian() {
		return random.nextGaussian();
	}

	@Override
	public double getUniform() {
		return random.nextDouble();
	}

	@Override
	public double getRandomPhase() {
		return 2 * Math.PI * random.nextDouble();
	}
}
