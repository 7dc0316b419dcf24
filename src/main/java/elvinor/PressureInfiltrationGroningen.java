/*
 * Reuses Elvinor's diffusion profile for a pressure drop at a wall. theta rises linearly toward
 * 130 over 50 years of daily steps, rises by another 80 over 10 years, then stays fixed for 40
 * more years. Every Nmult-th step it logs the time in years, the fraction of the drop felt at each
 * xinspect distance, and the drop itself.
 */
package elvinor;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PressureInfiltrationGroningen {
	static private final Logger logger = LoggerFactory.getLogger(PressureInfiltrationGroningen.class);

	public static void main(String[] args) {
		double tinit = 330;
		double tend1 = 200;
		double tend2 = 120;
		Elvinor elvinor = new Elvinor();

		elvinor.setK(1.e-6);
		elvinor.setConductivity(1.0);
		double startup = 10;

		int ndays = 60 * 365;
		int ndays1 = 50 * 365;
		int ndays2 = ndays - ndays1;
		ndays += 40 * 365;
		double dtheta1 = (tinit - tend1) / ndays1;
		double dtheta2 = (tend1 - tend2) / ndays2;

		int Nmult = 100;
		double xinspect[] = { 1, 2, 5, 10 };
		double day = 1;
		double stepday = 1;

		Random rand = new Random();
		logger.debug("time[y]");
		for (int i = 0; i < xinspect.length; i++)
			logger.debug("," + "DP@x_" + xinspect[i]);
		logger.debug("," + "DP");
		double theta = 0;

		for (int i = 1; i < ndays; i++) {
			day += stepday;
			if (i < ndays1) {
				theta += dtheta1;
			} else if (i < (ndays1 + ndays2)) {
				theta += dtheta2;
			}

			elvinor.updatePcQc(day * 24 * 3600 / Nmult, theta);
			if (i % Nmult == 0) {
				double DP = theta;
				double Pwall = tinit - DP;
				logger.debug("" + (day * 1. / 365));
				for (int j = 0; j < xinspect.length; j++) {
					// Since Pwall = tinit - DP, this equals the profile term at x divided by DP.
					logger.debug("," + (1 - (elvinor.getTemperature(tinit, xinspect[j]) - Pwall) / DP));
				}
				logger.debug("," + DP);
			}
		}
	}

}
