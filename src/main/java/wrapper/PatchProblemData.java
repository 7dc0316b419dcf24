/*
 * Collects PatchProblem records and writes them as an ASCII table with the columns of colNames,
 * one row per patch.
 */
package wrapper;

import java.util.Vector;

import tno.geoenergy.tableutil.TableFD;

public class PatchProblemData extends TableFD {
	static String colNames[] = {"PATCH", "X", "Y", "Z", "TIME", "TX", "TY", "TZ"};
	Vector<PatchProblem> problems = new Vector<PatchProblem>();

	public PatchProblemData() {
		readwritemode = ASCII;
	}

	@Override
	public String[] getColNames() { return colNames; }

	public void add(PatchProblem p) { problems.add(p); }

	/**
	 * The table is a snapshot: a record added afterwards only appears once this runs again.
	 */
	public void convert2Data() {
		String[][] s = new String[problems.size()][];
		for (int i = 0; i < s.length; i++) {
			PatchProblem p = problems.get(i);
			s[i] = new String[] {"" + p.patch, "" + p.x, "" + p.y, "" + p.z, "" + p.time, "" + p.tx, "" + p.ty, "" + p.tz};
		}
		setData(s);
	}
}
