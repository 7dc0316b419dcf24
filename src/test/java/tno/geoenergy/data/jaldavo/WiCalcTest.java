package tno.geoenergy.data.jaldavo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WiCalcTest {

	/** with kx != ky, calcCWC times the Darcy constant is the Peaceman factor of transmFactorPetrel */
	@Test
	public void anisotropicConnectionFactorIsPeaceman() {
		double petrel = WiCalc.transmFactorPetrel(50, 50, 1, 1, 100, 400, 0.2, 0);
		assertEquals(petrel, 0.008527 * WiCalc.calcCWC(50, 50, 0.1, 100, 400, 0), petrel * 1e-9);
	}
}
