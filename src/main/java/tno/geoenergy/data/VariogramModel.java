package tno.geoenergy.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A variogram model: the sum of its nested structures.
 */
public class VariogramModel {

	public final List<VariogramStructure> structures = new ArrayList<VariogramStructure>();

	/** sum of the sills of the structures */
	public double totalsill;

	/** largest range of the structures, in any direction */
	public double maxrange;

	public VariogramModel(VariogramStructure... structs) {
		for (VariogramStructure vs : structs) {
			structures.add(vs);
			totalsill += vs.sill;
			maxrange = Math.max(maxrange, vs.getMaxRange());
		}
	}
}
