package tno.geoenergy.hexgrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.LineSegment;
import tno.geoenergy.data.VTKwriter;
import tno.geoenergy.data.eclipsegrid.CoordLine;
import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.grid.Grid;

/**
 * Structured 2d grid. Nodes are kept as N_x polylines of M_y nodes each, and cells as an (N_x-1) x
 * (M_y-1) array that is rebuilt after every change in topology.
 */
public class HexGrid2d {
	private final static Logger logger = LoggerFactory
			.getLogger(HexGrid2d.class);
	public int N_x = 0;// number of nodes along i
	public int M_y = 0;// number of nodes along j
	public static final double MIN_AREA = 0.009;

	/**
	 * Entry i is the grid line for node index i. Two neighbouring positions may hold the same
	 * HexNode object where an edge is collapsed.
	 */
	ArrayList<PolyLine> grid2d = new ArrayList<>();
	ArrayList<ArrayList<HexGrid2dCell>> hgc = null;// grid of cells

	/**
	 * Bilinear interpolation between the four corners P[0][0], P[0][1], P[1][0] and P[1][1]. N and
	 * M must be at least 2, otherwise the weights divide by zero. Example: with N=M=3, node (1,1)
	 * gets weight 0.25 from each corner.
	 */
	public HexGrid2d(Vector3d[][] P, int N, int M) {
		N_x = N;
		M_y = M;
		double scale = 0;
		for (int i = 0; i < N; i++)
			for (int j = 0; j < M; j++) {
				if (j == 0) {
					PolyLine gridLine = new PolyLine(PolyLine.GRIDLINE, i);
					grid2d.add(gridLine);
				}
				Vector3d v = new Vector3d();
				Vector3d v1 = new Vector3d(P[0][0]);
				scale = ((1 - (i * 1.) / (N - 1.))
						* (1. - (j * 1.) / (M - 1.)));
				v1.scale(scale);
				v.add(v1);

				v1.set(P[0][1]);
				scale = ((1 - (i * 1.) / (N - 1.)) * ((j * 1.) / (M - 1.)));
				v1.scale(scale);
				v.add(v1);

				v1.set(P[1][0]);
				scale = (((i * 1.) / (N - 1.)) * (1. - (j * 1.) / (M - 1.)));
				v1.scale(scale);
				v.add(v1);

				v1.set(P[1][1]);
				scale = ((i * 1.) / (N - 1.)) * ((j * 1.) / (M - 1.));
				v1.scale(scale);
				v.add(v1);
				HexNode addNode = new HexNode(v, grid2d.get(i), j);// add vertex to current polyline
				grid2d.get(i).add(addNode);
			}
		buildHgc();
	}

	/**
	 * constructs a hexagonal 2d grid from the top layer or target k-layer (k>0)
	 * of an eclipse 3d grid
	 */
	public HexGrid2d(EclipseGrid eg, int ktarget, Vector3d orxyz) {
		// Node counts are cell counts plus one.
		N_x = eg.nx + 1;
		M_y = eg.ny + 1;
		Grid topGrid = eg.getTopGrid();
		Grid topLayerGrid = eg.getBaseKLayerGrid(topGrid, ktarget - 1);
		double scale = 0;
		for (int i = 0; i < N_x; i++)
			for (int j = 0; j < M_y; j++) {
				if (j == 0) {
					PolyLine gridLine = new PolyLine(PolyLine.GRIDLINE, i);
					grid2d.add(gridLine);
				}
				Vector3d v = new Vector3d();

				CoordLine cl = eg.coordLine[i][j];
				// Nodes on row or column 0 and 1 both read the depth of cell 0, because cell
				// indices are clamped at zero.
				int ii = Math.max(0, i - 1);
				int jj = Math.max(0, j - 1);
				double zcorn = topLayerGrid.values[ii][jj];

				v = new Vector3d(cl.getCoordLineIntersection(zcorn));
				// Shifts the node into coordinates relative to orxyz.
				if (orxyz != null)
					v.sub(orxyz);
				HexNode addNode = new HexNode(v, grid2d.get(i), j);// add vertex to current polyline
				grid2d.get(i).add(addNode);
			}
		buildHgc();
	}

	/**
	 * Creates new cell objects, so cells obtained before a row or column insertion no longer
	 * belong to the grid.
	 */
	private void buildHgc() {
		hgc = new ArrayList<ArrayList<HexGrid2dCell>>();// empty hgc
		for (int i = 0; i < N_x - 1; i++)
			for (int j = 0; j < M_y - 1; j++) {
				if (j == 0) {
					ArrayList<HexGrid2dCell> hgcrow = new ArrayList<>();
					hgc.add(hgcrow);
				}
				HexGrid2dCell c = new HexGrid2dCell(i, j, this);
				hgc.get(i).add(c);
			}
	}

	/**
	 * Inserts a grid line between old lines i-1 and i. This needs 1 <= i <= N_x-1; out-of-range
	 * values are only logged.
	 */
	public void addRow(int i) {
		// adapt topology of the hexgrid structure
		if (i <= 0)
			logger.debug("error i<=0  i: " + i);// should not happen
		if (i > N_x - 1)
			logger.debug("error i>N-1  (i: " + i);// should not happen
		PolyLine gridLine = new PolyLine(PolyLine.GRIDLINE, i);
		grid2d.add(i, gridLine);
		N_x++;
		// Shifts the ids of the lines that follow, so that they match their new index.
		for (int ii = i + 1; ii < N_x; ii++) {
			grid2d.get(ii).id++;
		}

		for (int j = 0; j < M_y; j++) {
			HexNode h1 = grid2d.get(i + 1).get(j);
			HexNode h2 = grid2d.get(i - 1).get(j);
			// A node shared by both neighbours is shared by the new line as well, which keeps the
			// collapsed edge collapsed.
			if (h1 == h2) {
				// mixed side constraint
				grid2d.get(i).add(h1);

			} else {// add vertex to current polyline
				Vector3d v = new Vector3d();
				v.add(h1.x, h2.x);
				v.scale(0.5);
				grid2d.get(i).add(new HexNode(v, grid2d.get(i), j));
			}
		}

		buildHgc();
	}

	/**
	 * Inserts a node column between old columns j-1 and j in every polyline. This needs 1 <= j <=
	 * M_y-1.
	 */
	public void addColumn(int j) {
		// adapt topology of the hexgrid structure
		if (j <= 0)
			logger.debug("error i<=0  j: " + j);// should not happen
		if (j > M_y - 1)
			logger.debug("error i>N-1  j: " + j);// should not happen

		for (int i = 0; i < N_x; i++) {
			HexNode h1 = grid2d.get(i).get(j);
			HexNode h2 = grid2d.get(i).get(j - 1);
			if (h1 == h2) {
				// mixed side constraint
				grid2d.get(i).add(j, h1);

			} else {// add vertex to current polyline
				Vector3d v = new Vector3d();
				v.add(h1.x, h2.x);
				v.scale(0.5);
				grid2d.get(i).add(j, new HexNode(v, grid2d.get(i), j));
			}
			// set new j index to rest of that polyline
			for (int jj = j; jj <= M_y; jj++)
				grid2d.get(i).get(jj).jnode = jj;
		}
		// Incremented only after the loop, because the renumbering loop uses the old M_y as the
		// last index of the longer polyline.
		M_y++;
		buildHgc();
	}

	/**
	 * Corners in the order (i,j), (i+1,j), (i+1,j+1), (i,j+1). These are the node vectors
	 * themselves, so changing one moves the node. Returns null for an index outside the cells.
	 */
	public Vector3d[] getCellVectors(int i, int j) {
		Vector3d v[] = new Vector3d[4];
		if (i < 0 || i > N_x - 2 || j < 0 || j > M_y - 2)
			return null;
		v[0] = (grid2d.get(i).get(j).x);
		v[1] = (grid2d.get(i + 1).get(j).x);
		v[2] = (grid2d.get(i + 1).get(j + 1).x);
		v[3] = (grid2d.get(i).get(j + 1).x);
		return v;
	}

	/**
	 * writes the grid as hex cells in vtk
	 */
	public void writeVTK(final String filename) {
		// setup property map to display
		HashMap<String, List<Float>> iprop = new HashMap<String, List<Float>>();
		// One value per cell, in the same order as the cell list: the cell's i index.
		List<Float> ip = new ArrayList<>();
		iprop.put("i", ip);

		logger.debug("saving pillarsVTK to " + filename);
		List<Vector3d[]> n = new ArrayList<>();
		for (int i = 0; i < N_x - 1; i++)
			for (int j = 0; j < M_y - 1; j++) {
				Vector3d[] v = getCellVectors(i, j);
				n.add(v);
				ip.add(0.f + i); // add the cell grid index
			}// for j
		VTKwriter.saveFloatProp(filename, n, iprop);

	}

	/**
	 * Snaps grid nodes onto the fault polyline extremities, then snaps grid
	 * nodes to the intersections of each fault polyline with the grid,
	 * choosing the candidate vertex with the best quality. After snapping, a
	 * diagonal check is performed on all new grid segments to check if
	 * additional snapping is required.
	 */
	public PolyLines pillarGrid(PolyLines faults) {
		PolyLines gridfaultlines = new PolyLines();
		HashMap<HexNode, Integer> extremities = faults.getExtremities();
		// sort the fault extremities by value, ascending
		HashMap<HexNode, Integer> extremitiesSorted = sortByValues(extremities);
		HexNodeLink nodelink = new HexNodeLink();
		// snap to extremities and store the affected grid Nodes
		logger.debug("snapping to extremities and storing affected grid Nodes");
		for (Iterator<Map.Entry<HexNode, Integer>> iterator = extremitiesSorted
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<HexNode, Integer> me = iterator.next();
			logger.debug(me.getValue() + "");
			HexNode faultnode = me.getKey();
			// An extremity shared by several fault lines is snapped only once.
			if (!nodelink.containsKey(faultnode)) {
				HexNode gridnode = snap2Nearest(faultnode);
				nodelink.put(faultnode, gridnode);
			}
		}

		// snap all other grid nodes to closest intersection
		for (Iterator<Map.Entry<HexNode, Integer>> iterator = extremitiesSorted
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<HexNode, Integer> me = iterator.next();
			HexNode faultnode = me.getKey();

			// snap to intersections starting from these extremities and process
			// each polyline
			for (PolyLine faultline : faultnode.getConnectedPolyLine()) {
				if (!faultline.pillarprocessed) {
					PolyLine gridfaultline = processSnapping(faultline,
							faultnode, nodelink);
					faultline.pillarprocessed = true;
					gridfaultlines.add(gridfaultline);
				}
				// TODO special case when the polygon finds one of the
				// extremities but is still not finished
			}
		}
		// snap grid segments that run diagonally through a cell
		for (PolyLine gridfaultline : gridfaultlines) {
			processDiagonalSnapping(gridfaultline);
		}
		return gridfaultlines;
	}

	private void processDiagonalSnapping(PolyLine gridfaultline) {
		for (int i=0; i<gridfaultline.size()-1; i++) {
			HexNode h1 = gridfaultline.get(i);
			HexNode h2 = gridfaultline.get(i+1);
			boolean diagonal = isDiagonal(h1,h2);
			if (diagonal) {
				snapDiagonal(h1,h2);
			}			
		}
	}

	/**
	 * The cell holding both nodes has the smallest i and the smallest j of the two nodes as its
	 * index.
	 */
	private HexNode snapDiagonal(HexNode h1, HexNode h2) {
		HexNode n = null;
		//compute lowest ijpair
		int [] ij1 = h1.getIjpair();
		int [] ij2 = h2.getIjpair();
		int [] iijj = new int[2];
		for (int i=0; i<2; i++) {
			if (ij1[i] < ij2[i])
				iijj[i] = ij1[i];
			else
				iijj[i] = ij2[i];
		}
		//get cell shared by h1 and h2
		HexGrid2dCell cell = hgc.get(iijj[0]).get(iijj[1]);
		if(cell.icel ==21)
			cell.print();
		//get indices of h1 and h2 within their common cell
		int [] verts2consider = new int [2];//vertices that may be moved
		int [] vcandsnapto = new int [2];//vertices that may be snapped to
		ArrayList<HexNode> cellNodes = cell.getNodes(-1);
		// Finds which diagonal the nodes lie on. If corner 0 matches, the snap targets are corners
		// 0 and 2 and the movable corners are 1 and 3. If corner 1 matches, it is the other way
		// round.
		for (int i=0; i<2; i++) {
			if (cellNodes.get(i).equals(h1) ||  cellNodes.get(i).equals(h2)) {
				vcandsnapto[0] = i;
				vcandsnapto[1] = (i+2)%4;//opposite node
				verts2consider[0] = i+1;
				verts2consider[1] = (i+3)%4;
			}
		}
		//generate candidate vertices for snapping
		ArrayList<CandNode> cand = new ArrayList<>();
		for (int isnapto = 0; isnapto<2; isnapto++) {
			for (int jvert=0; jvert<2; jvert++) {
				HexNode vert = cellNodes.get(verts2consider[jvert]);
				HexNode snapto = cellNodes.get(vcandsnapto[isnapto]);
				int iedge = verts2consider[jvert];
				if (((vcandsnapto[isnapto]+1) % 4) == verts2consider[jvert])
					iedge = (verts2consider[jvert]+1) % 4;
				double quality = CandNode.getQuality(vert, snapto.x, getIncidentCells(vert));
				if (quality != CandNode.QUALITYWORST)
					cand.add(new CandNode(vert, quality,snapto, iedge));
			}				
		}
		// After sorting, the first candidate is used.
		Collections.sort(cand);
		if (cand.size() == 0) {// no good intersections found, refine grid
			int iedge = 0;
			if (iedge%2 == 0) 
				addRow(cell.icel + 1);
			else
				addColumn(cell.jcel + 1);	
			n = (iedge % 2 == 0) ? grid2d.get(cell.icel + 1).get(cell.jcel) : grid2d.get(cell.icel).get(cell.jcel + 1);
		} else {
			n = cand.get(0).getHexNode();
			n.x = cand.get(0).getSnapto().x; //move the vertex onto the snap target
		}
		n.setSnapped(true);
		return n;
	}

	/**
	 * A segment is diagonal when the nodes differ in both i and j. It is not diagonal when the
	 * cell has two consecutive corners at the same position.
	 */
	private boolean isDiagonal(HexNode h1, HexNode h2) {
		boolean diagonal = true;
		// check if nodes differ in both indices
		int [] ij1 = h1.getIjpair();
		int [] ij2 = h2.getIjpair();
		for (int i=0; i<2; i++) {
			if (diagonal == true)
				diagonal = ( Math.abs(ij1[i]-ij2[i]) > 0);
		}
		// not diagonal if the cell has a collapsed edge
		if (diagonal == true) {
			//compute lowest ijpair
			int [] iijj = {Math.min(ij1[0], ij2[0]), Math.min(ij1[1], ij2[1])};
			HexGrid2dCell cell = hgc.get(iijj[0]).get(iijj[1]);
			for (int i=0; i<4; i++) {
				if (cell.h[i].equal(cell.h[(i+1)%4].x))
					diagonal = false;
			}
		}
		return diagonal;
	}

	/**
	 * processes a fault line and snaps the grid nodes along it
	 * 
	 * @return the snapped grid nodes along the fault line
	 */
	private PolyLine processSnapping(PolyLine faultline,
			HexNode startnodefault, HexNodeLink nodelink) {
		PolyLine snappedGridNodes = new PolyLine(PolyLine.SNAPPEDGRID,
				faultline.getId());

		// The fault line is turned around so that it always runs away from the start node.
		if (faultline.isEnd(startnodefault)) {
			faultline.revertNodes();
		}
		HexNode currentNode = nodelink.get(startnodefault);
		snappedGridNodes.add(currentNode);
		HexNode nextNode = null;
		HexNode n = null;
		ArrayList<HexGrid2dCell> cellsToVisit = null;
		ArrayList<HexGrid2dCell> cellsToExclude = null;
		int ilinesegment = 0;
		LineSegment currentSegment = null;

		cellsToVisit = getIncidentCells(currentNode);
		cellsToExclude = new ArrayList<>();

		// loop over all line segments and process interactions of the polyline
		// with the grid
		while (ilinesegment < faultline.size() - 1) {
			currentSegment = faultline.getLineSegment(ilinesegment);
			nextNode = faultline.get(ilinesegment + 1);

			// check if nextNode lies on one of the edges of this
			// grid line segment or in one of the diagonals
			n = isEdgeOrDiagonal(nextNode, cellsToVisit, cellsToExclude);
			if (n != null) {
				n.setSnapped(true);
				snappedGridNodes.add(n);
				modifyCells(n);
				// Returns once the fault line's end vertex has been reached.
				if (nextNode == faultline.getEnd())// nextNode is extremity
				{
					return snappedGridNodes;
				}
				ilinesegment++;

			} else {
				// calculate intersection(s) of this line segment w/ grid
				// candidatenodes snapped onto the intersection by means of
				// quality. Also vertices may be added to avoid high aspect
				// ratios

				n = getInterSection(currentSegment, currentNode, cellsToVisit,
						cellsToExclude);
				if (n != null) {
					n.setSnapped(true);
					snappedGridNodes.add(n);
					modifyCells(n);
				} else {
					// no intersection found continue with next segment
					ilinesegment++;
				}
			}
			if (n != null) {
				// update data structure
				currentNode = n;
				cellsToVisit = getIncidentCells(currentNode);
				continue;
			}
			printCells(cellsToVisit);
			// The exclusion list is cleared only when a pass snapped no node.
			cellsToExclude.clear();
		}
		return snappedGridNodes;
	}

	/**
	 * reinitialises the vertices of all cells incident to n
	 */
	private void modifyCells(HexNode n) {
		ArrayList<HexGrid2dCell> cellsToVisit = getIncidentCells(n);
		for (HexGrid2dCell cell : cellsToVisit) {
			cell.initVertices(this);
		}
	}

	private void printCells(ArrayList<HexGrid2dCell> cellsToVisit) {
		logger.debug("cells: ");
		for (HexGrid2dCell cell : cellsToVisit) {
			logger.debug("cell: " + cell.icel + " , " + cell.jcel);
		}
	}

	private ArrayList<HexGrid2dCell> getCellContainingNode(HexNode h,
			ArrayList<HexGrid2dCell> cellsToVisit) {
		ArrayList<HexGrid2dCell> result = new ArrayList<>();
		for (HexGrid2dCell cell : cellsToVisit) {
			cell.print();
			if (cell.inside(h.x))
				result.add(cell);
		}
		return result;
	}

	private ArrayList<HexGrid2dCell> getExclusionCells(HexNode gnode,
			HexNode faultnode, boolean onlydiagonal) {
		ArrayList<HexGrid2dCell> cellsToVisit = getIncidentCells(gnode);
		ArrayList<HexGrid2dCell> cellsToExclude = new ArrayList<>();
		for (HexGrid2dCell cell : cellsToVisit) {
			boolean added = false;
			// The added flag keeps a cell from being excluded twice when several of its corners
			// match faultnode.
			for (int i = 0; i < 4; i++) {
				if (cell.h[i].equal(faultnode.x)) {
					// with onlydiagonal, only cells where gnode is opposite
					// to faultnode are excluded
					if ((onlydiagonal == false || (cell.h[(i + 2) % 4].equal(gnode.x)))
						&&	added == false) {
						added = true;
						cellsToExclude.add(cell);
					}
				}
			}
		}
		return cellsToExclude;
	}

	/**
	 * find vertex closest to current fault line segment, that is on the grid
	 * and has a valid intersection there is a chance that no valid intersection
	 * can be found in the current configuration, then the mesh will be refined
	 * close to this grid cell to create an additional vertex
	 */
	private HexNode getInterSection(LineSegment segment, HexNode currentNode,
			ArrayList<HexGrid2dCell> cellsToVisit,
			ArrayList<HexGrid2dCell> cellsToExclude) {
		HexNode n = null;
		ArrayList<CandNode> cand = null;
		LineSegment currentSegment = null;

		// If the current node lies on the segment, the segment is cut to start there, so that
		// intersections behind it are not found again.
		if (segment.isOnLine(currentNode.x.x, currentNode.x.y)) {
			// currentNode lies on the segment, start from there
			currentSegment = new LineSegment(currentNode.x.x, currentNode.x.y,
					segment.getX2(), segment.getY2());
		} else {
			currentSegment = segment;
		}

		cand = new ArrayList<>();
		// try to find snapping points

		for (HexGrid2dCell cell : cellsToVisit) {
			if (cellsToExclude.contains(cell))
				continue;
			// skip cells that are too small for snapping
			if (!(cell.area() > 1))
				continue;
			for (int iedge = 0; iedge < 4; iedge++) {
				LineSegment edge = cell.getLineSegment(iedge);
				Vector3d vcand = edge.lineLineIntersection(currentSegment);
				if (vcand != null) {
					// An intersection at the current node would snap the same node again.
					if (currentNode.equal(vcand)) {
						continue;
					}

					ArrayList<HexNode> verts = cell.getNodes(iedge);
					for (HexNode vert : verts) {
						ArrayList<HexGrid2dCell> cellsq = new ArrayList<>();
						cellsq = getIncidentCells(vert);
						double quality = CandNode.getQuality(vert, vcand,
								cellsq);
						if (quality != CandNode.QUALITYWORST)
							cand.add(new CandNode(vert, quality));
						Collections.sort(cand);
					}
					// No vertex is good enough, so the grid is refined. An even edge gets a new
					// row and an odd edge a new column inside this cell. The new node on edge
					// iedge is then moved onto the intersection.
					if (cand.size() == 0) {// no good vertices found, refine
											// grid

						if (iedge % 2 == 0) {
							addRow(cell.icel + 1);
						} else {
							addColumn(cell.jcel + 1);
						}
						n = grid2d.get(cell.icel + (iedge == 3 ? 0 : 1)).get(cell.jcel + (iedge == 0 ? 0 : 1));
					} else {
						n = cand.get(0).getHexNode();
					}
					n.setSnapped(true);
					n.x = vcand;
					// Returns at the first edge that intersects the segment; later edges are not
					// compared.
					return n;
				}
			}
		}
		return n;
	}

	private HexNode isEdgeOrDiagonal(HexNode nextNode,
			ArrayList<HexGrid2dCell> cellsToVisit,
			ArrayList<HexGrid2dCell> cellsToExclude) {
		// returns the vertex of the visited, non-excluded cells that
		// coincides with nextNode
		HexNode n = null;
		// Matches by position, not by identity. If several vertices match, the last one found
		// wins.
		for (HexGrid2dCell cell : cellsToVisit) {
			if (cellsToExclude.contains(cell))
				continue;
			for (int i = 0; i < 4; i++) {
				if (cell.h[i].equal(nextNode.x)) {// check if nextNode is part
													// of edge
					n = cell.h[i];
				}
			}
		}
		return n;
	}

	/**
	 * returns the cells sharing the vertex pnode
	 */
	private ArrayList<HexGrid2dCell> getIncidentCells(HexNode pnode) {
		ArrayList<HexGrid2dCell> incidentCells = new ArrayList<>();
		int[] ijpair = pnode.getIjpair();
		int ic = ijpair[0];
		int jc = ijpair[1];
		// Node (i,j) touches cells i-1..i by j-1..j. Cells off the grid are skipped, so corner
		// node (0,0) has only one incident cell.
		int[] ijrange = { -1, 0 };
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++) {
				int ii = ic + ijrange[i];
				int jj = jc + ijrange[j];
				if (ii < 0 || jj < 0 || ii >= N_x - 1 || jj >= M_y - 1)
					continue;
				HexGrid2dCell hc = hgc.get(ii).get(jj);
				incidentCells.add(hc);
			}
		return incidentCells;
	}

	private HexNode snap2Nearest(HexNode faultextremity) {
		HexNode nsnapped = null;
		int ij = 0;
		// Each failed snap inserts a column, then a row, alternating. The method gives up with
		// null after 100 insertions.
		while (nsnapped == null && ij < 100) {
			// find cell enclosing the node or having a very small area
			HexGrid2dCell cell = findCell(faultextremity);
			if (cell == null)
				return null;
			nsnapped = cell.SnapNode(faultextremity.x, -1, this);
			if (nsnapped != null) {
				// Copies the coordinates instead of sharing the extremity's vector.
				nsnapped.x.set(faultextremity.x.x, faultextremity.x.y, faultextremity.x.z);
				nsnapped.setSnapped(true);
				return nsnapped;
			} else {
				// add row or column alternatively as many times as required
				if (ij % 2 == 0) {
					addColumn(cell.jcel + 1);
				} else {
					addRow(cell.icel + 1);
				}
				ij++;
			}
		}
		return null;
	}

	/**
	 * Returns the first cell, in row-major order, that contains the point or whose area is below
	 * MIN_AREA. Such a small cell is returned even when it does not contain the point. Returns
	 * null if no cell qualifies.
	 */
	public HexGrid2dCell findCell(HexNode faultextremity) {
		for (int i = 0; i < N_x - 1; i++)
			for (int j = 0; j < M_y - 1; j++) {
				HexGrid2dCell cell = hgc.get(i).get(j);
				{
					if (cell.inside(faultextremity.x) == true
							|| cell.area() < HexGrid2d.MIN_AREA) {
						return cell;
					}
				}
			}
		return null;
	}

	@SuppressWarnings("unused")
	private HexGrid2dCell findCellFromHigh(HexNode faultextremity) {
		for (int i = N_x - 2; i >= 0; i--)
			for (int j = M_y - 2; j >= 0; j--) {

				HexGrid2dCell cell = hgc.get(i).get(j);
				{
					if (cell.inside(faultextremity.x) == true
							|| cell.area() < HexGrid2d.MIN_AREA) {
						return cell;
					}
				}
			}
		return null;
	}

	// sort on value
	private static HashMap<HexNode, Integer> sortByValues(
			HashMap<HexNode, Integer> map) {
		List list = new LinkedList(map.entrySet());
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o1)).getValue())
						.compareTo(((Map.Entry) (o2)).getValue());
			}
		});
		// A LinkedHashMap keeps the sorted order. Collections.sort is stable, so equal values keep
		// the input map's order.
		HashMap<HexNode, Integer> sortedHashMap = new LinkedHashMap<>();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry<HexNode, Integer> entry = (Map.Entry<HexNode, Integer>) it
					.next();
			sortedHashMap.put(entry.getKey(), entry.getValue());
		}
		return sortedHashMap;
	}

	public HexNode getVertex(int i, int j) {
		return grid2d.get(i).get(j);
	}

	public HexGrid2dCell getCell(int i, int j) {
		return hgc.get(i).get(j);
	}

	/**
	 * The two nodes then share one vector, so later in-place changes to either move both.
	 */
	public void snapNodeHorizontal(int i, int j) {
		// the active node gets the position of the neighbour
		getVertex(i, j).x = getVertex(i + 1, j).x;
	}

	public void refineOld(double[] x, double[] y, double targetres,
			double defaultres, double range) {
		// populate Node with Nodes from input
		ArrayList<HexNode> xy = new ArrayList<>();
		for (int i = 0; i < x.length; i++) {
			xy.add(new HexNode(new Vector3d(x[i], y[i], 0)));
		}
		for (HexNode h : xy) {
			boolean morerefine = true;
			while (morerefine) {
				morerefine = false;
				HexGrid2dCell scell = findCell(h);
				if (scell == null) {
					continue;
				}
				addRow(scell.icel);
				addColumn(scell.jcel);
			}
		}
	}

	/**
	 * refines multiple locations as specified in the arrays
	 */
	public void refine(double[] x, double[] y, double targetres[],
			double defaultres, double range[]) {
		// populate Node with Nodes from input
		ArrayList<HexNode> xy = new ArrayList<>();
		for (int i = 0; i < x.length; i++) {
			xy.add(new HexNode(new Vector3d(x[i], y[i], 0)));
		}
		boolean dorow = true;
		int iHexNode = 0;
		for (HexNode h : xy) {
			if (targetres[iHexNode] > 0) {
				boolean morerefine = true;
				// Example: range 300 and defaultres 100 give ijrange 9, so 19 cells are checked in
				// each direction.
				int ijrange = (int) (range[iHexNode] / defaultres);
				ijrange *= 3;
				while (morerefine) {// repeat in both i and j until the
									// resolution is reached locally
					morerefine = false;
					HexGrid2dCell scell = findCell(h);
					if (scell == null)
						continue;
					// Runs from high to low index. addRow(icel+1) only shifts cells above icel, so
					// the cells still to be checked keep their indices.
					for (int i = ijrange; i >= -ijrange; i--) {
						int icel = scell.icel + i;
						int jcel = scell.jcel;
						if (icel >= N_x - 1 || icel < 0 || jcel >= M_y - 1
								|| jcel < 0)
							continue;
						boolean okrefine = tryrefine(icel, jcel, h,
								targetres[iHexNode], defaultres,
								range[iHexNode], dorow);
						if (okrefine) {
							findCell(h);
							morerefine = true;
						}
					}
					scell = findCell(h);
					if (scell == null)
						continue;
					for (int j = ijrange; j >= -ijrange; j--) {
						int icel = scell.icel;
						int jcel = scell.jcel + j;
						if (icel >= N_x - 1 || icel < 0 || jcel >= M_y - 1
								|| jcel < 0)
							continue;
						boolean okrefine = tryrefine(icel, jcel, h,
								targetres[iHexNode], defaultres,
								range[iHexNode], !dorow);
						if (okrefine)
							morerefine = true;
					}
				}
			}
			iHexNode++;
		}
	}

	private boolean tryrefine(int icel, int jcel, HexNode h, double targetres,
			double defaultres, double range, boolean dorow) {
		// This local variable hides the field hgc.
		HexGrid2dCell hgc = getCell(icel, jcel);
		Vector3d d = new Vector3d(hgc.c);
		d.sub(h.x);
		d.z = 0;
		// The target size blends from targetres at h toward defaultres with distance. Example:
		// targetres 10, defaultres 100, range 500 and distance 250 give w2 0.5 and solres 5+50=55.
		// w2 is not clamped in the second term, so beyond the range solres exceeds defaultres.
		double w2 = d.length() / range;
		double w = Math.min(1, w2);
		double solres = targetres * (1 - w) + w2 * defaultres;
		double resolution = 0;
		if (dorow) {
			// The cell size is the distance between the midpoint of p0 and p3 and the midpoint of
			// p1 and p2. The cell is split when this is larger than solres.
			Vector3d p1 = new Vector3d(hgc.p[0]);
			p1.add(hgc.p[3]);
			Vector3d p2 = new Vector3d(hgc.p[1]);
			p2.add(hgc.p[2]);
			p1.sub(p2);
			p1.scale(0.5);
			resolution = p1.length();

			if (resolution > solres) {
				addRow(icel + 1);
				return true;
			}
		} else {
			Vector3d p1 = new Vector3d(hgc.p[0]);
			p1.add(hgc.p[1]);
			Vector3d p2 = new Vector3d(hgc.p[2]);
			p2.add(hgc.p[3]);
			p1.sub(p2);
			p1.scale(0.5);
			resolution = p1.length();

			if (resolution > solres) {
				addColumn(jcel + 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Average node spacing along the middle grid lines. Example: a line of length 1000 across
	 * N_x=11 nodes gives dx=100.
	 */
	public double getResolution() {
		HexNode n1 = getVertex(N_x - 1, M_y / 2);
		HexNode n2 = getVertex(0, M_y / 2);
		Vector3d d = new Vector3d(n1.x);
		d.sub(n2.x);
		double dx = d.length() / (N_x - 1);
		n1 = getVertex(N_x / 2, 0);
		n2 = getVertex(N_x / 2, M_y - 1);
		d = new Vector3d(n1.x);
		d.sub(n2.x);
		double dy = d.length() / (M_y - 1);
		return (0.5 * (dx + dy));

	}

	/**
	 * Maps each cell of this grid to the cell of hexGridorig that contains it. Every corner of
	 * hexGridorig along j=0 and along i=0 must exist at the same position in this grid. Example:
	 * if original cell 0 was split into 3, cellsmapx[0..2]=0 and the offset becomes 2.
	 */
	public HexGrid2dCell[][] getMatchingCells(HexGrid2d hexGridorig) {
		HexGrid2dCell[][] cellsmap = new HexGrid2dCell[N_x - 1][M_y - 1];
		int[] cellsmapx = new int[N_x - 1];
		int[] cellsmapy = new int[M_y - 1];

		int ioff = 0;
		for (int i = 0; i < hexGridorig.N_x - 1; i++) {
			int jref = 0;// startpoint for searching, just use i axis
			int ioffshift = 1;
			// sync two grids in x direction, by searching the corner value of
			// the original grid
			HexNode horig = hexGridorig.getVertex(i + ioffshift, jref);
			HexNode h = getVertex(i + ioff + ioffshift, jref);
			while (!h.equal(horig.x)) {
				ioffshift++;
				h = getVertex(i + ioff + ioffshift, jref);
			}
			for (int irange = 0; irange < ioffshift; irange++) {
				cellsmapx[i + ioff + irange] = i;
			}
			ioff = ioff + (ioffshift - 1);
		}
		int joff = 0;
		for (int j = 0; j < hexGridorig.M_y - 1; j++) {
			int iref = 0;// startpoint for searching, just use j axis
			int joffshift = 1;
			// sync two grids in y direction, by searching the corner value of
			// the original grid
			HexNode horig = hexGridorig.getVertex(iref, j + joffshift);
			HexNode h = getVertex(iref, j + joff + joffshift);
			while (!h.equal(horig.x)) {
				joffshift++;
				h = getVertex(iref, j + joff + joffshift);
			}
			for (int jrange = 0; jrange < joffshift; jrange++)
				cellsmapy[j + joff + jrange] = j;
			joff = joff + (joffshift - 1);
		}
		for (int i = 0; i < N_x - 1; i++) {
			for (int j = 0; j < M_y - 1; j++) {
				cellsmap[i][j] = hexGridorig.getCell(cellsmapx[i], cellsmapy[j]);
			}
		}
		return cellsmap;

	}
}
