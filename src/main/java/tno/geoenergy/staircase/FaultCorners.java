package tno.geoenergy.staircase;

import java.util.ArrayList;

/**
 * A chain of corner lines along a fault, each as a compound index of its (i,j). Cells are encoded
 * the same way.
 */
public class FaultCorners extends ArrayList<Integer> {
	private static final long serialVersionUID = 1L;

	/** Compound index of (i,j) is i*NJ + j. */
	static final int NJ = 100000;

	static int convertCornerLine2Index(int i, int j) {
		return i * NJ + j;
	}

	/** The {i,j} of a compound index. */
	public static int[] convertIndex2CornerLine(int index) {
		return new int[] { index / NJ, index % NJ };
	}

	/**
	 * Cuts the chain into pieces of at most maxNodes corners; consecutive pieces share their end
	 * corner, so 12 corners and maxNodes 5 give 0-4, 4-8 and 8-11.
	 */
	public ArrayList<FaultCorners> splitFault(int maxNodes) {
		ArrayList<FaultCorners> parts = new ArrayList<>();
		int start = 0;
		do {
			int end = Math.min(size(), start + maxNodes);
			FaultCorners part = new FaultCorners();
			part.addAll(subList(start, end));
			parts.add(part);
			start = end - 1;
		} while (start < size() - 1);
		return parts;
	}
}
