package tno.geoenergy.data.eclipsegrid.faults;

/**
 * One i/j range of a fault on a single layer, as built by Fault.addRecord.
 */
public class FaultSegment {

	public FaultSegment() {
	}

	public FaultSegment(int i1, int i2, int j1, int j2, String face) {
	}

}
