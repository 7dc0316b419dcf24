/*
 * Collects SeismicEvent objects and writes them out as a string table in the column order of
 * colNames. add returns each event's index. convert2Data rebuilds all rows, shifting the event and
 * centroid x and y by a reference point, and hands them to setData.
 */
package wrapper;

import java.util.Vector;

import tno.geoenergy.tableutil.TableFD;

public class SeismicEventData extends TableFD {
	/**
	 * Eleven columns, in the same order convert2Data writes each row.
	 */
	static String colNames[] = {"X", "Y", "Z", "TIME", "MOMENT", "MW", "AREA", "D", "CX", "CY", "CZ"};
	Vector<SeismicEvent> events = new Vector<SeismicEvent>();

	@Override
	public String[] getColNames() { return colNames; }

	/** @return the index of the added event */
	public int add(SeismicEvent se) {
		events.add(se);
		return events.size() - 1;
	}

	public SeismicEvent get(int i) { return events.get(i); }

	public Vector<SeismicEvent> getSeismicEventContainer() { return events; }

	/** Table rows with x and y relative to refx, refy. */
	public void convert2Data(float refx, float refy) {
		String[][] s = new String[events.size()][];
		// An empty list gives a table with zero rows. The float refx and refy are widened to
		// double before subtracting.
		for (int i = 0; i < s.length; i++) {
			SeismicEvent e = events.get(i);
			s[i] = new String[] {"" + (e.x - refx), "" + (e.y - refy), "" + e.z, "" + e.time, "" + e.moment, "" + e.MW,
					"" + e.area, "" + e.D, "" + (e.ruptureCentroid.x - refx), "" + (e.ruptureCentroid.y - refy), "" + e.ruptureCentroid.z};
		}
		setData(s);
	}
}
