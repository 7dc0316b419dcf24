package wrapper;

import java.util.ArrayDeque;

/** Work list of patch indices still to be checked in a rupture; a patch is on it at most once. */
public class PatchStack {
	public int NSTACK = 0, NTOTALADDED = 0;
	private final ArrayDeque<Integer> stack = new ArrayDeque<Integer>();

	public void add2Stack(StressSource ss, int index) {
		if (stack.contains(index))
			return;
		stack.addLast(index);
		NSTACK = stack.size();
		NTOTALADDED++;
	}

	/** @param remove take the index off the list (else only look at it) @return -1 when empty */
	public int getNextIndexFromStack(boolean remove) {
		Integer i = remove ? stack.pollFirst() : stack.peekFirst();
		NSTACK = stack.size();
		return i == null ? -1 : i;
	}

	public void forcedCleanStack() {
		stack.clear();
		NSTACK = 0;
	}
}
