package tno.geoenergy.hexgrid;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.LineSegment;

/**
 * Cell (icel, jcel) of a HexGrid2d: the quadrilateral of the nodes (i,j), (i+1,j), (i+1,j+1),
 * (i,j+1), in that order. h holds the nodes, p their positions and c the centre. Edge k runs from
 * corner k to corner k+1, so edges 0 and 2 run along i and edges 1 and 3 along j.
 */
public class HexGrid2dCell {

	private static final Logger logger = LoggerFactory.getLogger(HexGrid2dCell.class);

	public int icel;
	public int jcel;
	public HexNode[] h = new HexNode[4];
	public Vector3d[] p = new Vector3d[4];
	public Vector3d c = new Vector3d();

	public HexGrid2dCell(int i, int j, HexGrid2d g) {
		icel = i;
		jcel = j;
		initVertices(g);
	}

	/** Takes the corner nodes and positions from the grid again (after nodes moved). */
	public void initVertices(HexGrid2d g) {
		h[0] = g.getVertex(icel, jcel);
		h[1] = g.getVertex(icel + 1, jcel);
		h[2] = g.getVertex(icel + 1, jcel + 1);
		h[3] = g.getVertex(icel, jcel + 1);
		c = new Vector3d();
		for (int k = 0; k < 4; k++) {
			p[k] = h[k].x;
			c.add(p[k]);
		}
		c.scale(0.25);
	}

	/** Position of corner k, or pos when corner k is the given node. */
	private Vector3d corner(int k, Vector3d pos, HexNode node) {
		return h[k] == node ? pos : h[k].x;
	}

	/** Signed area (positive when the corners run anti-clockwise), corner node placed at pos. */
	double signedArea(Vector3d pos, HexNode node) {
		double a = 0;
		for (int k = 0; k < 4; k++) {
			Vector3d p1 = corner(k, pos, node), p2 = corner((k + 1) % 4, pos, node);
			a += p1.x * p2.y - p2.x * p1.y;
		}
		return 0.5 * a;
	}

	/** Whether the cell is convex (collapsed edges allowed), corner node placed at pos. */
	boolean isConvex(Vector3d pos, HexNode node) {
		int sign = 0;
		for (int k = 0; k < 4; k++) {
			Vector3d a = corner(k, pos, node), b = corner((k + 1) % 4, pos, node), d = corner((k + 2) % 4, pos, node);
			double cross = (b.x - a.x) * (d.y - b.y) - (b.y - a.y) * (d.x - b.x);
			if (Math.abs(cross) < 1e-9)
				continue;
			int s = cross > 0 ? 1 : -1;
			if (sign != 0 && s != sign)
				return false;
			sign = s;
		}
		return true;
	}

	public double area() {
		return Math.abs(signedArea(null, null));
	}

	/** Whether the point lies in the cell (in x and y), edges included. */
	public boolean inside(Vector3d v) {
		int sign = 0;
		for (int k = 0; k < 4; k++) {
			Vector3d a = h[k].x, b = h[(k + 1) % 4].x;
			double len = Math.hypot(b.x - a.x, b.y - a.y);
			if (len < HexNode.TOLERANCE)
				continue;
			double cross = ((b.x - a.x) * (v.y - a.y) - (b.y - a.y) * (v.x - a.x)) / len;
			if (Math.abs(cross) < HexNode.TOLERANCE)
				continue;
			int s = cross > 0 ? 1 : -1;
			if (sign != 0 && s != sign)
				return false;
			sign = s;
		}
		return true;
	}

	public LineSegment getLineSegment(int iedge) {
		Vector3d a = h[iedge].x, b = h[(iedge + 1) % 4].x;
		return new LineSegment(a.x, a.y, b.x, b.y);
	}

	/** The two nodes of edge iedge, or all four corners for iedge -1. */
	public ArrayList<HexNode> getNodes(int iedge) {
		ArrayList<HexNode> nodes = new ArrayList<>();
		if (iedge < 0) {
			for (int k = 0; k < 4; k++)
				nodes.add(h[k]);
		} else {
			nodes.add(h[iedge]);
			nodes.add(h[(iedge + 1) % 4]);
		}
		return nodes;
	}

	/**
	 * The corner node (of edge iedge, or any corner for -1) that can best be moved onto x without
	 * spoiling the cells around it, or null when none can.
	 */
	public HexNode SnapNode(Vector3d x, int iedge, HexGrid2d g) {
		CandNode best = null;
		for (HexNode n : getNodes(iedge)) {
			double q = CandNode.getQuality(n, x, incidentCells(n, g));
			if (q != CandNode.QUALITYWORST && (best == null || q < best.getQuality()))
				best = new CandNode(n, q);
		}
		return best == null ? null : best.getHexNode();
	}

	/** The cells sharing node n. */
	static ArrayList<HexGrid2dCell> incidentCells(HexNode n, HexGrid2d g) {
		ArrayList<HexGrid2dCell> cells = new ArrayList<>();
		int[] ij = n.getIjpair();
		for (int ii = ij[0] - 1; ii <= ij[0]; ii++)
			for (int jj = ij[1] - 1; jj <= ij[1]; jj++)
				if (ii >= 0 && jj >= 0 && ii < g.N_x - 1 && jj < g.M_y - 1)
					cells.add(g.getCell(ii, jj));
		return cells;
	}

	/**
	 * Bilinear weights of the four corners (in corner order) for the point v: the weights that
	 * interpolate the corner positions to v. They sum to 1 and lie in [0,1] inside the cell.
	 */
	public double[] getCellWeights(Vector3d v) {
		// solve v = sum w_k(s,t) p_k for (s,t) by Newton iteration
		double s = 0.5, t = 0.5;
		Vector3d[] q = { h[0].x, h[1].x, h[2].x, h[3].x };
		for (int it = 0; it < 50; it++) {
			double[] w = weights(s, t);
			double fx = -v.x, fy = -v.y;
			for (int k = 0; k < 4; k++) {
				fx += w[k] * q[k].x;
				fy += w[k] * q[k].y;
			}
			// derivatives of the position to s and t
			double xs = (1 - t) * (q[1].x - q[0].x) + t * (q[2].x - q[3].x);
			double ys = (1 - t) * (q[1].y - q[0].y) + t * (q[2].y - q[3].y);
			double xt = (1 - s) * (q[3].x - q[0].x) + s * (q[2].x - q[1].x);
			double yt = (1 - s) * (q[3].y - q[0].y) + s * (q[2].y - q[1].y);
			double det = xs * yt - xt * ys;
			if (Math.abs(det) < 1e-20)
				break;
			double ds = (fx * yt - xt * fy) / det;
			double dt = (xs * fy - fx * ys) / det;
			s -= ds;
			t -= dt;
			if (Math.abs(ds) < 1e-12 && Math.abs(dt) < 1e-12)
				break;
		}
		return weights(s, t);
	}

	private static double[] weights(double s, double t) {
		return new double[] { (1 - s) * (1 - t), s * (1 - t), s * t, (1 - s) * t };
	}

	public void print() {
		logger.debug("cell " + icel + "," + jcel + ": " + p[0] + " " + p[1] + " " + p[2] + " " + p[3]);
	}
}
