/*
 * Tracks a profile, theta + pc*x + qc*x*x times exp(-x/d), that is subtracted from a wall value;
 * its penetration depth d grows with the square root of time. Each updatePcQc call advances time
 * and the wall value theta, carries over the integral Ic of the old profile, and solves for new pc
 * and qc. calcHeatflow and getTemperature then read the current state. k and conductivity are
 * static, so every instance shares them.
 */
package elvinor;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Elvinor {
	static private final Logger logger = LoggerFactory.getLogger(Elvinor.class);

	private static double k = 1e-6;
	private static double conductivity = 3.;

	private double d = 0.;
	private double time = 0.;
	private double oldtime = time;

	double pc = 0;

	public double getPc() {
		return pc;
	}

	public double getQc() {
		return qc;
	}

	public double getIc() {
		return Ic;
	}

	double oldpc;
	double qc = 0.;
	double oldqc = qc;
	double theta = 0.;
	double oldtheta = theta;
	double Ic = 0.;
	double oldIc = Ic;

	/**
	 * With k = 1e-6 and time = 86400 (one day in seconds), d = 0.5*sqrt(0.0864), about 0.147.
	 */
	private void calcD() {
		d = Math.pow(k * time, 0.5) * 0.5;
	}

	/**
	 * This is conductivity times the slope of the profile term at x = 0, which works out to
	 * theta/d - pc. Before any time is set, d is 0, so this divides by zero.
	 */
	public double calcHeatflow() {
		double q = conductivity * (theta / d - pc);
		return q;
	}

	public void updatePcQc(double newtime, double newtheta) {
		double dtheta = newtheta - theta;
		double dtime = newtime - time;
		backup();
		// This is the integral from 0 to infinity of the current profile. It uses the old d,
		// because setTime runs after it.
		Ic = theta * d + pc * d * d + 2. * qc * d * d * d;
		setTime(newtime);
		theta = newtheta;
		double kk = k;
		// dtime must be nonzero, or the divisions by kk*dtime give infinities or NaN.
		pc = ((kk * dtime * theta / d + Ic - d * d * d * dtheta / (kk * dtime)) / (3. * d * d + kk * dtime));
		qc = (2. * pc * d - theta + d * d * dtheta / (kk * dtime)) / (2. * d * d);
	}

	private void backup() {
		oldtheta = theta;
		oldtime = time;
		oldIc = Ic;
		oldqc = qc;
		oldpc = pc;
	}

	private void restore() {
		theta = oldtheta;
		time = oldtime;
		Ic = oldIc;
		qc = oldqc;
		pc = oldpc;
		calcD();
	}

	public static void main(String[] args) {
		double tinit = 200;
		double twall = 50;

		Elvinor elvinor = new Elvinor();

		double startup = 10;
		double theta = tinit - twall;
		int ndays = 100;

		logger.debug("time [days], heat flow [W/m-2], pc, qc, Ic ");

		int Nmult = 1;
		double day = 0.1;
		double stepday = 0.1;
		Random r = new Random();
		for (int i = 1; i < 100 * Nmult; i++) {
			day += stepday;
			elvinor.updatePcQc(day * 24 * 3600 / Nmult, theta);
			if (i % Nmult == 0)
				logger.debug("" + day + " " + elvinor.calcHeatflow() + " " + elvinor.getPc() + " " + elvinor.getQc()
						+ " " + elvinor.getIc());
		}
		logger.debug("temperature profile for days : " + day);
		logger.debug("x[m]  temp[C] ");
		double step = .1;
		int nx = 50;
		double temp[] = elvinor.getTemperature(tinit, nx, step);
		for (int i = 0; i < nx; i++)
			logger.debug(i * step + " " + temp[i]);

	}

	public double[] getTemperature(double initialTemperatureWall, int nx, double step) {
		double temp[] = new double[nx];
		double x = 0;
		for (int i = 0; i < nx; i++) {
			x = i * step;
			temp[i] = getTemperature(initialTemperatureWall, x);
		}
		return temp;
	}

	public double getTemperature(double initialTemperatureWall, double x) {
		return initialTemperatureWall - (theta + pc * x + qc * x * x) * Math.exp(-x / d);
	}

	public static double getK() {
		return k;
	}

	public static void setK(double k) {
		Elvinor.k = k;
	}

	public static double getConductivity() {
		return conductivity;
	}

	public static void setConductivity(double conductivity) {
		Elvinor.conductivity = conductivity;
	}

	public double getD() {
		return d;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
		calcD();
	}

}
