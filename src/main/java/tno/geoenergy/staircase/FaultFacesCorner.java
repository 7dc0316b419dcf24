package tno.geoenergy.staircase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Registry of the fault faces built from fault pillars, as links between corner lines, and the
 * walk that chains them into faults. findFault returns one chain per call, starting at a chain
 * end (or a junction) where there is one; once every face has been walked it empties the
 * registry and returns null, so the next detection starts afresh.
 */
public class FaultFacesCorner {

	/** corner line -> corner lines linked to it by a face */
	static Map<Integer, List<Integer>> links = new TreeMap<>();
	static Set<Long> visited = new HashSet<>();

	static long key(int a, int b) {
		return ((long) Math.min(a, b) << 32) | Math.max(a, b);
	}

	/** Adds the face between corner lines a and b; a face already known is kept once. */
	static void register(int a, int b) {
		List<Integer> la = links.computeIfAbsent(a, k -> new ArrayList<>());
		if (la.contains(b))
			return;
		la.add(b);
		links.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
	}

	public static void clearTraverse() {
		visited.clear();
	}

	public static FaultCorners findFault() {
		Integer start = null;
		for (Map.Entry<Integer, List<Integer>> e : links.entrySet()) {
			if (next(e.getKey()) == null)
				continue;
			if (start == null)
				start = e.getKey();
			if (e.getValue().size() != 2) {
				start = e.getKey();
				break;
			}
		}
		if (start == null) {
			links.clear();
			visited.clear();
			return null;
		}
		FaultCorners chain = new FaultCorners();
		chain.add(start);
		for (Integer cur = start, nxt; (nxt = next(cur)) != null; cur = nxt) {
			visited.add(key(cur, nxt));
			chain.add(nxt);
		}
		return chain;
	}

	/** A corner line linked to c by a face not walked yet, or null. */
	private static Integer next(int c) {
		for (Integer n : links.get(c))
			if (!visited.contains(key(c, n)))
				return n;
		return null;
	}
}
