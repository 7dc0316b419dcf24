/*
 * Holds StressST records and turns them into a table of 21 string columns in the order of
 * colNames, with the inherited read/write mode set to ASCII.
 */
package wrapper;

import java.util.Vector;

import tno.geoenergy.tableutil.TableFD;

public class StressSTData extends TableFD {
	static String colNames[] = {"I", "J", "K", "X", "Y", "Z", "TIME", "S1", "S2", "S3", "P1X", "P1Y", "P1Z", "P2X", "P2Y",
			"P2Z", "P3X", "P3Y", "P3Z", "ST_NORMAL", "ST_FAV"};
	Vector<StressST> list = new Vector<StressST>();

	public StressSTData() {
		readwritemode = ASCII;
	}

	@Override
	public String[] getColNames() { return colNames; }

	public void add(StressST st) { list.add(st); }

	/**
	 * Rebuilds every row from the list, so records added after a call only appear in the table
	 * after the next call.
	 */
	public void convert2Data() {
		String[][] s = new String[list.size()][];
		for (int n = 0; n < s.length; n++) {
			StressST t = list.get(n);
			// Each vector expands into its x, y and z columns, for example p1 into P1X, P1Y and
			// P1Z.
			s[n] = new String[] {"" + t.i, "" + t.j, "" + t.k, "" + t.x.x, "" + t.x.y, "" + t.x.z, "" + t.time,
					"" + t.principal.x, "" + t.principal.y, "" + t.principal.z, "" + t.p1.x, "" + t.p1.y, "" + t.p1.z,
					"" + t.p2.x, "" + t.p2.y, "" + t.p2.z, "" + t.p3.x, "" + t.p3.y, "" + t.p3.z, "" + t.stNormal, "" + t.stFav};
		}
		setData(s);
	}
}
