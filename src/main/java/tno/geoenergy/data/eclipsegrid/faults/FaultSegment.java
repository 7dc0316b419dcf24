/*
 * Plain holder for one fault record's i and j range and face within a single layer; Fault creates
 * one for each k in a record's layer range.
 */
package tno.geoenergy.data.eclipsegrid.faults;

public class FaultSegment {
	public int i1, i2, j1, j2;
	public String face;

	public FaultSegment() {
	}

	public FaultSegment(int i1, int i2, int j1, int j2, String face) {
		this.i1 = i1;
		this.i2 = i2;
		this.j1 = j1;
		this.j2 = j2;
		this.face = face;
	}

}
