package tno.geoenergy.hexgrid;

import java.util.List;

import javax.vecmath.Vector3d;

/**
 * A grid node that could be moved onto a target point, with the quality of that move: the distance
 * moved relative to the size of the smallest cell around the node (lower is better; candidates sort
 * best first). QUALITYWORST marks a move that would fold a cell or move the node more than half a
 * cell.
 */
public class CandNode implements Comparable<CandNode> {

	public static final double QUALITYWORST = Double.MAX_VALUE;
	/** largest move, relative to the cell size, that is accepted */
	static final double MAXRELATIVEMOVE = 0.5;

	private final HexNode node;
	private final double quality;
	private HexNode snapto;
	private int iedge = -1;

	public CandNode(HexNode node, double quality) {
		this.node = node;
		this.quality = quality;
	}

	public CandNode(HexNode node, double quality, HexNode snapto, int iedge) {
		this(node, quality);
		this.snapto = snapto;
		this.iedge = iedge;
	}

	public HexNode getHexNode() {
		return node;
	}

	public HexNode getSnapto() {
		return snapto;
	}

	public int getIedge() {
		return iedge;
	}

	public double getQuality() {
		return quality;
	}

	/**
	 * The quality of moving node to target, given the cells around the node.
	 */
	public static double getQuality(HexNode node, Vector3d target, List<HexGrid2dCell> cells) {
		double dist = Math.hypot(target.x - node.x.x, target.y - node.x.y);
		double minArea = Double.MAX_VALUE;
		for (HexGrid2dCell cell : cells) {
			double before = cell.signedArea(node.x, node);
			double after = cell.signedArea(target, node);
			if (Math.abs(before) <= HexGrid2d.MIN_AREA)
				continue; // a cell collapsed onto an edge stays so
			// the cell would fold over, collapse or become concave
			if (after * before <= 0 || !cell.isConvex(target, node))
				return QUALITYWORST;
			minArea = Math.min(minArea, Math.abs(before));
		}
		if (minArea == Double.MAX_VALUE)
			return dist == 0 ? 0 : QUALITYWORST;
		double rel = dist / Math.sqrt(minArea);
		return rel > MAXRELATIVEMOVE ? QUALITYWORST : rel;
	}

	@Override
	public int compareTo(CandNode o) {
		return Double.compare(quality, o.quality);
	}
}
