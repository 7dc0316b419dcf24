package tno.geoenergy.hexgrid;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A set of polylines (faults, or grid nodes snapped along faults).
 */
public class PolyLines extends ArrayList<PolyLine> {

	private static final long serialVersionUID = 1L;

	/** The end nodes of all polylines, each with the number of polylines ending there. */
	public HashMap<HexNode, Integer> getExtremities() {
		HashMap<HexNode, Integer> ends = new HashMap<>();
		for (PolyLine line : this) {
			if (line.isEmpty())
				continue;
			ends.merge(line.getStart(), 1, Integer::sum);
			if (line.size() > 1)
				ends.merge(line.getEnd(), 1, Integer::sum);
		}
		return ends;
	}
}
