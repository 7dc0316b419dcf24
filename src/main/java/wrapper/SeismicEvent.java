package wrapper;

import javax.vecmath.Vector3d;

/**
 * One seismic event of the rupture model: hypocentre, time, seismic moment M0 [Nm], rupture area,
 * mean slip D and moment magnitude MW.
 */
public class SeismicEvent {
	public double x, y, z, time;
	public double MW;
	double moment, area, D;
	Vector3d ruptureCentroid = new Vector3d();

	public SeismicEvent(double x, double y, double z, double time, double moment, double MW) {
		this.x = x; this.y = y; this.z = z; this.time = time;
		this.moment = moment;
		this.MW = MW;
	}

	/** Moment magnitude from M0 in Nm (Hanks and Kanamori). */
	public void calculateSI_MW() {
		MW = (Math.log10(moment) - 9.1) / 1.5;
	}

	public double getMoment() { return moment; }
	public void setMoment(double moment) { this.moment = moment; }
	public void setArea(double area) { this.area = area; }
	public void setD(double d) { D = d; }
	public Vector3d getRuptureCentroid() { return ruptureCentroid; }
}
