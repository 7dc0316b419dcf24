package tno.geoenergy.hexgrid;

import java.util.ArrayList;
import java.util.Collections;

import tno.geoenergy.data.LineSegment;

/**
 * An ordered list of nodes: a grid line of a HexGrid2d (its id is the i index of its nodes), a
 * fault trace, or the grid nodes snapped along a fault.
 */
public class PolyLine extends ArrayList<HexNode> {

	private static final long serialVersionUID = 1L;

	public static final int GRIDLINE = 0;
	public static final int FAULT = 1;
	public static final int SNAPPEDGRID = 2;

	public int id;
	public final int type;
	/** set once the fault has been snapped into the grid */
	public boolean pillarprocessed = false;

	public PolyLine(int type, int id) {
		this.type = type;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Adds a node; a fault line also registers itself with the node. */
	@Override
	public boolean add(HexNode n) {
		if (type == FAULT && !n.getConnectedPolyLine().contains(this))
			n.getConnectedPolyLine().add(this);
		return super.add(n);
	}

	public HexNode getStart() {
		return get(0);
	}

	public HexNode getEnd() {
		return get(size() - 1);
	}

	public boolean isEnd(HexNode n) {
		return !isEmpty() && getEnd() == n;
	}

	public void revertNodes() {
		Collections.reverse(this);
	}

	/** The segment from node i to node i+1. */
	public LineSegment getLineSegment(int i) {
		HexNode a = get(i), b = get(i + 1);
		return new LineSegment(a.x.x, a.x.y, b.x.x, b.x.y);
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return "PolyLine " + type + ":" + id;
	}
}
