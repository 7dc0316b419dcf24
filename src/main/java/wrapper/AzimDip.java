package wrapper;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class to define an azimuth/dip coordinate system
 * 
 */
public class AzimDip {

	// class to define orientation in space
	// by azimuth and dip angles

	static private final Logger logger = LoggerFactory.getLogger(AzimDip.class);

	private double azim = 0; // in degrees clock wise from n_dir
	private double dip = 0;  // in degrees

	public final static double TINY = 1.e-10;
	public final static double RADGR = 57.29577951308232; 	// 180 / pi
	public final static double GRRAD = 0.017453292519943295; 	// pi / 180

	public AzimDip(double a, double d) {
		azim = a;
		dip = d;
	}

	/**
	 * Keeps the sign but raises the magnitude to at least TINY; exactly 0 becomes +TINY.
	 */
	public static double checkTiny(double x) {
		if (Math.abs(x) < TINY) {
			if (x < 0)
				return -TINY;
			else
				return TINY;
		}
		return x;
	}

	/**
	 * transforms azimuth / dip to a direction vector
	 * azimuth is clockwise !!
	 * 
	 * @param ad
	 *            azimuth/dip
	 * @param n
	 *            vector to fill, or null to create a new one
	 */
	public static Vector3d azimdip2Vector(AzimDip ad, Vector3d n) {
		if (n == null)
			n = new Vector3d(0, 0, 0);
		// x is east, y north, z up: azim 90 with dip 0 gives (1,0,0), and dip 90 gives (0,0,1).
		double dr = ad.dip * GRRAD;
		double ar = ad.azim * GRRAD;
		double ch = Math.cos(dr);
		n.x = ch * Math.sin(ar);
		n.y = ch * Math.cos(ar);
		n.z = Math.sin(dr);
		return n;
	}

	/**
	 * Same as azimdip2Vector with the dip lowered by 90, so a horizontal plane (dip 0) gives
	 * (0,0,-1).
	 */
	public static Vector3d azimdip2normal(AzimDip ad, Vector3d n) {
		if (n == null)
			n = new Vector3d(0, 0, 0);
		double dr = (ad.dip - 90) * GRRAD;
		double ar = ad.azim * GRRAD;
		double ch = Math.cos(dr);
		n.x = ch * Math.sin(ar);
		n.y = ch * Math.cos(ar);
		n.z = Math.sin(dr);
		return n;
	}

	/**
	 * Normalizes and clamps n in place, so the caller's vector changes. Returns azim in [0,360)
	 * and dip strictly inside (-90,90).
	 */
	public static AzimDip vector2AzimDip(Vector3d n, AzimDip ad) {
		// n.x and n.y are reference systems vectors
		// n.x is east or south, n.y is north !
		n.normalize();
		if (ad == null)
			ad = new AzimDip(0, 0);

		// keep z away from 0 and +-1
		n.z = checkTiny(n.z);
		// Keeps 1 - z^2 above 0 so the square root below is never a zero divisor.
		if (Math.abs(1 - Math.pow(n.z, 2)) < TINY) {
			if (n.z > 0)
				n.z -= TINY;
			else
				n.z += TINY;
		}
		ad.dip = Math.atan(n.z / Math.sqrt(1 - Math.pow(n.z, 2))) * RADGR;

		// clockwise from north, atan2 takes east first here !
		ad.azim = Math.atan2(n.x, n.y) * RADGR;
		if (ad.azim < 0)
			ad.azim += 360.;

		return ad;
	}

	/**
	 * For a plane normal it turns the azimuth by 180 and returns 90 - dip; like vector2AzimDip, it
	 * changes n in place.
	 */
	public static AzimDip normal2AzimDip(Vector3d n, AzimDip ad) {
		// n.x and n.y are reference systems vectors
		// n.x is east or south, n.y is north !
		n.normalize();
		if (ad == null)
			ad = new AzimDip(0, 0);

		// keep z away from 0 and +-1
		n.z = checkTiny(n.z);
		if (Math.abs(1 - Math.pow(n.z, 2)) < TINY) {
			if (n.z > 0)
				n.z -= TINY;
			else
				n.z += TINY;
		}
		ad.dip = Math.atan(n.z / Math.sqrt(1 - Math.pow(n.z, 2))) * RADGR;
		// clockwise from north, atan2 takes east first here !
		ad.azim = Math.atan2(n.x, n.y) * RADGR;
		ad.azim += -180;
		ad.dip = 90 - ad.dip;
		while (ad.azim < 0)
			ad.azim += 360.;
		return ad;
	}

	@Override
	public String toString() {
		return "" + azim + "/" + dip;
	}

	public double getAzim() {
		return azim;
	}

	public void setAzim(double azim) {
		this.azim = azim;
	}

	public double getDip() {
		return dip;
	}

	public void setDip(double dip) {
		this.dip = dip;
	}

	/**
	 * convert azim/dip of a normal to azim/dip of the plane
	 */
	public void convertNormal2AzimDip() {
		dip = 90 - dip;
		azim += 180;
		// A dip above 90 gives a negative complement; it is mirrored and the azimuth turned by a
		// further 180.
		if (dip < 0) {
			azim += 180;
			dip = -dip;
		}
		// Only one 360 is subtracted and only above 360, so a result of exactly 360 is not wrapped
		// to 0.
		if (azim > 360.0)
			azim -= 360;
	}

	/**
	 * Round trip: v is normalized by the first call and rebuilt from azim/dip, so both lines
	 * should show the same unit vector.
	 */
	public static void procesV(Vector3d v) {
		AzimDip ad = vector2AzimDip(v, null);
		logger.debug("vector azim and dip " + v.x + " " + v.y + " " + v.z + "  " + ad.azim + " "
				+ ad.dip);
		v = azimdip2Vector(ad, v);
		logger.debug("vector azim and dip " + v.x + " " + v.y + " " + v.z + "  " + ad.azim + " "
				+ ad.dip);
	}

	public static void main(String args[]) {
		Vector3d v;

		v = new Vector3d(0, 1, -2);
		procesV(v);
		v = new Vector3d(1, -.1, 2);
		procesV(v);
		v = new Vector3d(-1, 0, 2);
		procesV(v);
		v = new Vector3d(-1, -1, 2);
		procesV(v);

	}
}
