/*
 * Collects the cell ranges of one named fault and splits each record into per-layer segments keyed
 * by the k index. addRecord, called by the fault-file reader, loops k from k1 to k2 and appends
 * the same i/j range and face to that layer's list, creating the list the first time a layer is
 * seen.
 */
package tno.geoenergy.data.eclipsegrid.faults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.eclipsegrid.EclipseGrid;

public class Fault {
	private static final Logger logger = LoggerFactory.getLogger(Fault.class);

	public static Set<String> faces = new HashSet<String>(Arrays.asList(
			new String[] { "X", "Y", "Z", "I", "J", "K", "X-", "Y-", "Z-", "I-", "J-", "K-" }));

	public int id;
	public String name;
	EclipseGrid grdecl;
	HashMap<Integer, List<FaultSegment>> layers = new HashMap<Integer, List<FaultSegment>>();

	public Fault(String name) {
		this.name = name;
	}

	public Fault(String name, EclipseGrid grdecl) {
		this.name = name;
		this.grdecl = grdecl;
	}

	public void addRecord(int i1, int i2, int j1, int j2, int k1, int k2, String face) {

		// The face and index checks only log at debug level, and the record is stored anyway; with
		// k1 > k2 the loop below simply adds nothing.
		if (!faces.contains(face)) {
			logger.debug("invalid face");
		}

		if (i1 > i2 || j1 > j2 || k1 > k2) {
			logger.debug("invalid index");
		}

		for (int k = k1; k <= k2; k++) {
			List<FaultSegment> l;
			if (layers.containsKey(k)) {
				l = layers.get(k);
			} else {
				l = new ArrayList<FaultSegment>();
				layers.put(k, l);
			}

			FaultSegment fs = new FaultSegment(i1, i2, j1, j2, face);
			l.add(fs);
		}

	}

}
