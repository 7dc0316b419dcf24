package tno.geoenergy.data;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pillars are kept in insertion order; pillarid comes from a counter that add increments and
 * remove decrements.
 */
public class FaultGeometry implements Iterable<FaultPillar> {
	private static final Logger logger = LoggerFactory.getLogger(FaultGeometry.class);
	
	public int faultid;
	int pillarcounter;
	public String name;
	private ArrayList<FaultPillar> pillars;

	public FaultGeometry() {
		pillarcounter = 0;
		pillars = new ArrayList<FaultPillar>();
	}

	@Override
	public Iterator<FaultPillar> iterator() {
		return pillars.iterator();
	}

	/**
	 * Add fault pillar
	 * 
	 * @param f
	 * @return
	 */

	public boolean add(FaultPillar f) {
		return add(f, true);
	}

	/**
	 * Add fault pillar
	 * 
	 * @param f
	 * @param checkduplicate
	 *            check for duplicate fault pillars
	 * @return
	 */

	public boolean add(FaultPillar f, boolean checkduplicate) {
		// On a duplicate, an UpperIndex pillar is rejected and the existing one kept; otherwise
		// the existing one is dropped and the new one appended with a fresh id. This removal does
		// not renumber other pillars.
		if (checkduplicate) {
			int i = isDuplicate(f);
			if (i > -1) {
				if (f.faultfaceposition == FaultPillar.UpperIndex) {
					return false;
				}

				pillars.remove(i);
			}
		}
		f.pillarid = pillarcounter++;
		return pillars.add(f);
	}

	/**
	 * remove fault pillar
	 * 
	 * @param index
	 * @return
	 */

	public FaultPillar remove(int index) {

		// Ids of later pillars shift down by one, keeping them aligned with list positions if they
		// already were.
		for (int i = index + 1; i < pillars.size(); i++) {
			pillars.get(i).pillarid--;
		}

		pillarcounter--;

		return pillars.remove(index);
	}

	/** 
	 * Finds if there is a duplicate pillar in the fault geometry
	 * @param f
	 * @return
	 */
	
	private int isDuplicate(FaultPillar f) {
		for (int i = 0; i < pillars.size(); i++) {
			FaultPillar fp = pillars.get(i);
			if (isduplicatepillar(f, fp)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Check whether two points practically coincide
	 */

	@SuppressWarnings("unused")
	private boolean isduplicatepoint(Point3d p1, Point3d p2) {
		// D is a squared distance, so the 1e-5 threshold means points closer than about 0.0032.
		double D = Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2)
				+ Math.pow(p1.z - p2.z, 2);
		return (D < 1.e-5);
	}

	/**
	 * Check if the two pillars are parallel and coordinates are the same
	 */
	private boolean isduplicatepillar(FaultPillar f1, FaultPillar f2) {

		// Duplicates are pillars whose normalized vectors lie within about 0.81 degrees of
		// parallel or antiparallel (|cos| > 0.9999).
		Vector3d vf2 = new Vector3d(f2.top);
		vf2.sub(f2.base);
		vf2.normalize();

		Vector3d vf1 = new Vector3d(f1.top);
		vf1.sub(f2.base);
		vf1.normalize();
		// Math.abs so that opposite parallel vectors also count
		return (Math.abs(vf1.dot(vf2)) > 0.9999);
	}

	/**
	 * Average spacing between pillars along the fault
	 * 
	 * @return
	 */

	public double getPillarSpacing() {
		// Chord length divided by pillar count, not by gaps: 3 pillars spanning 200 give 66.7. An
		// empty geometry throws from getFaultLength.
		double spacing = getFaultLength() / pillars.size();
		return spacing;
	}

	/**
	 * Calculate dip, strike and radius of fault pillars
	 */

	public void calcPillarStrikeDip() {
		// Every pillar gets the same radius, half the mean spacing.
		double radius = getPillarSpacing() / 2.;
		for (int i = 0; i < pillars.size(); i++) {
			FaultPillar f = pillars.get(i);
			Vector3d azimuth = getPillarAzimuth(i);
			f.calcStrikeDip(azimuth);
			f.setPillarRadius(radius);
		}
	}

	/**
	 * Compute azimuth vector for fault pillar
	 * 
	 * @param index
	 * @return
	 */

	public Vector3d getPillarAzimuth(int index) {
		// Interior pillars use their two neighbours; end pillars use themselves as one neighbour.
		// The vector points from the next pillar to the previous.
		int imin = Math.max(0, index - 1);
		int iplus = Math.min(pillars.size() - 1, index + 1);
		FaultPillar p1 = pillars.get(imin);
		FaultPillar p2 = pillars.get(iplus);
		Vector3d pmin = new Vector3d(p1.mid);
		Vector3d pplus = new Vector3d(p2.mid);
		pmin.sub(pplus);
		// Short spans are only logged; a single pillar gives a zero vector that is still
		// normalized.
		if (pmin.length() < 1.) {
			logger.debug (name + ": length is 0 for consecutive pillars  " + p1.pillarid + "-"
					+ p2.pillarid);
		}
		pmin.normalize();
		return pmin;
	}

	/**
	 * Get length along fault
	 * 
	 * @return
	 */

	public double getFaultLength() {

		// Straight distance between first and last pillar midpoints, not the path through all
		// pillars.
		Point3d midfirst = new Point3d(pillars.get(0).mid);
		Point3d midlast = new Point3d(pillars.get(pillars.size() - 1).mid);

		midlast.sub(midfirst);
		Vector3d lengthvector = new Vector3d(midlast);

		return lengthvector.length();
	}

	/**
	 * Save Fault geometry for use in Z map
	 * 
	 * @param fname
	 *            File name
	 */

	public void writeFaultZmap(String fname) {
		PrintStream ps = null;
		int pillarcount = 0;
		try {

			// ".dat" is appended; each pillar writes top then base, numbered from 1 by list order
			// rather than pillarid, with z negated.
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(
					fname + ".dat")));
			for (FaultPillar f : pillars) {
				pillarcount++;
				ps.println(f.top.x + " " + f.top.y + " " + pillarcount + " "
						+ (-1.) * f.top.z);
				ps.println(f.base.x + " " + f.base.y + " " + pillarcount + " "
						+ (-1.) * f.base.z);
			}
			ps.close();
		} catch (FileNotFoundException e) {			
			logger.error("Ex", e);
		}
	}

	/**
	 * Write info about Fault pillar system
	 * 
	 * @param basedirname
	 *            Base directory name for metadatafiles
	 */

	public void writeMetaData(String basedirname) {
		PrintStream ps = null;
		String header = "pillar_id, i_f, j_f, i_h, j_h, top_x, top_y, top_z, base_x, base_y, base_z, normal_x, normal_y, normal_z";
		String SEP = ", ";
		try {
			// basedirname is prefixed as is, so it must end with a separator to name a directory.
			// Row fields follow the header order.
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(
					basedirname + "f" + faultid + ".csv")));
			ps.println(header);

			for (FaultPillar f : pillars) {
				ps.println(f.pillarid + SEP + f.ift + SEP + f.jft + SEP + f.ih + SEP + f.jh + SEP
						+ f.top.x + SEP + f.top.y + SEP + f.top.z + SEP + f.base.x + SEP + f.base.y
						+ SEP + f.base.z + SEP + f.normal.x + SEP + f.normal.y + SEP + f.normal.z);
			}
			ps.close();
		} catch (FileNotFoundException e) {
			logger.error("Ex", e);
		}
	}

	/**
	 * Number of pillars
	 * 
	 * @return
	 */

	public int size() {
		return pillars.size();
	}

	/**
	 * Pillar at given index
	 * 
	 * @param i
	 * @return
	 */

	public FaultPillar get(int i) {
		return pillars.get(i);
	}

	/**
	 * Get bounding box
	 * 
	 * @return
	 */

	public BoundingBox getBoundingBox() {

		// Two points per pillar; an empty geometry gives a box with all bounds at 0.
		Point3d[] bb = new Point3d[pillars.size() * 2];
		for (int i = 0; i < pillars.size(); i++) {
			FaultPillar p = pillars.get(i);
			bb[2 * i] = p.top;
			bb[2 * i + 1] = p.base;
		}
		return new BoundingBox(bb);
	}
}
