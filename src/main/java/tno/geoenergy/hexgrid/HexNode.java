package tno.geoenergy.hexgrid;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

/**
 * A node of a HexGrid2d (or of a fault polyline): its position, the grid line it lies on (whose id
 * is its i index) and its j index along that line. Nodes are compared by identity; equal() compares
 * positions.
 */
public class HexNode {

	/** Distance (in x and y) within which two positions count as the same. */
	public static final double TOLERANCE = 1e-4;

	public Vector3d x;
	public int jnode;
	PolyLine line;
	private boolean snapped = false;
	/** the fault polylines this node belongs to */
	private final ArrayList<PolyLine> connectedPolyLines = new ArrayList<>();

	public HexNode(Vector3d x) {
		this.x = x;
	}

	public HexNode(Vector3d x, PolyLine line, int jnode) {
		this.x = x;
		this.line = line;
		this.jnode = jnode;
	}

	/** {i, j}: the id of the grid line and the index along it. */
	public int[] getIjpair() {
		return new int[] { line == null ? -1 : line.getId(), jnode };
	}

	/** Whether the node lies at the position (in x and y). */
	public boolean equal(Vector3d v) {
		return Math.abs(x.x - v.x) < TOLERANCE && Math.abs(x.y - v.y) < TOLERANCE;
	}

	public boolean isSnapped() {
		return snapped;
	}

	public void setSnapped(boolean snapped) {
		this.snapped = snapped;
	}

	public ArrayList<PolyLine> getConnectedPolyLine() {
		return connectedPolyLines;
	}

	@Override
	public String toString() {
		return "HexNode " + x + " ij " + line + "," + jnode;
	}
}
